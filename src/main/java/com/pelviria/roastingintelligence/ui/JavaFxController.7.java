package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.model.alarms.AlarmTriggeringPhase;
import com.pelviria.roastingintelligence.task.control.WriteCommand;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.components.skin.AccessibleListViewSkin;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.LoginWindowController;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;
import com.pelviria.roastingintelligence.util.DataUtil;
import com.pelviria.util.model.Unit;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ListView;
import javafx.scene.control.Skin;
import javafx.scene.control.TitledPane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.stage.WindowEvent;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.CheckableSource;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.BoolMap;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.NanoTime;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, AutoStartListener
{
    private final Log log = LogFactory.getLog ( JavaFxController.class );

    private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<> ();

    private final RoastingIntelligenceApp application;
    private final JavaFxApplicationState state = new JavaFxApplicationState ();
    private final PreferencesStore preferences;
    private final AppModel appModel;
    private final RoastingManager roastingManager;
    private final CsarConnection connection;
    private final ComponentManager componentManager;

    private final AlarmController alarmController = new AlarmController ();

    private MeasurementHub measurementHub;

    private volatile RoastingModel roastingModel;

    private MainPanelController mainPanelController;
    private RoastChartWrapper roastChartWrapper;

    private FinishPanel finishPanel;

    // the list of lot IDs selected before roasting started
    private Long[] selectedLotIds;

    private Popup profilePopup;

    private List<String> setupWarnings;

    private void showProfilePopup ( final Node node )
    {
        // We check if the popup is open first and close it. This way, the clicks on the profile name label will toggle the popup
        if ( profilePopup.isShowing () )
        {
            profilePopup.hide ();
            return;
        }

        final ListView<Profile> profileView = new ListView<Profile> () {
            @Override
            protected Skin<?> createDefaultSkin ()
            {
                return new AccessibleListViewSkin<> ( this );
            }
        };

        profileView.getStyleClass ().add ( "selectable-list-view" );
        profileView.setFixedCellSize ( 24 );
        profileView.setPrefWidth ( 300 );

        // set the prefHeight so that it renders at most 15 items ( 15 * 24 + 2 px )
        profileView.setPrefHeight ( Math.min ( 362, 24 * roastingModel.getData ().getProfiles ().size () + 2 ) );

        for ( final Profile profile : roastingModel.getData ().getProfiles ().values () )
        {
            profileView.getItems ().add ( profile );

            if ( profile.getId ().equals ( roastingModel.getRoast ().getProfile () ) )
            {
                profileView.getSelectionModel ().select ( profile );
            }
        }

        profileView.getSelectionModel ().selectedItemProperty ().addListener ( ( observable, oldValue, newValue ) -> _lambda$showProfilePopup$115 ( observable, oldValue, newValue ) );

        profilePopup.getContent ().add ( profileView );

        // always resize before showing it again
        profilePopup.sizeToScene ();

        // Offset by 2 px
        final Point2D p = node.localToScreen ( 0, -2 );

        profilePopup.show ( node, p.getX (), p.getY () );

        profileView.requestFocus ();

        int selectedIndex = profileView.getSelectionModel ().getSelectedIndex ();
        if ( selectedIndex >= 0 )
        {
            // scroll to the currently selected element if the scroll bar is visible
            boolean scrollVisible = ( (AccessibleListViewSkin<?>) profileView.getSkin () ).accessVbar ().isVisible ();
            if ( scrollVisible )
            {
                profileView.scrollTo ( selectedIndex );
            }
        }
    }

    private synchronized void switchProfile ( final Profile profile )
    {
        log.info ( "Switching profile to " + profile );

        final Roast currentReference = roastingModel.getCurrentReference ();
        if ( currentReference != null )
        {
            removeReference ( currentReference );
        }

        roastingModel.getRoast ().setProfile ( profile.getId () );
        final Roast newReference = roastingModel.getData ().getReferences ().get ( profile.getId () );
        if ( newReference != null )
        {
            setRoastingReference ( roastingModel, newReference );
        }

        updateStatus ( profile );
        alarmController.getAlarmService ().refresh ();
    }

    private synchronized void updateStatus ( final Profile profile )
    {
        assert Platform.isFxApplicationThread ();

        mainPanelController.getStatusLabel ().getChildren ().clear ();

        mainPanelController.getSwitchProfilePanel ().setVisible ( state.getRoastInProgress () );
        if ( state.getRoastInProgress () )
        {
            mainPanelController.getProfileLabel ().setText ( profile != null ? profile.getName () : Messages.m_ ( "No profile" ) );

            final Text t = new Text ( DataUtil.formatSourceLotsInfo ( roastingModel.getData (), roastingModel.getRoast () ) );

            mainPanelController.getStatusLabel ().getChildren ().add ( t );
        }
    }

    private void switchToFinishPanel ()
    {
        assert Platform.isFxApplicationThread ();

        state.setRoastConsistent ( false );

        roastChartWrapper.getChart ().setEndMarker ( roastingModel.getDuration () );

        if ( appModel.getPreferences ().isBetweenBatchProtocolEnabled () )
        {
            // Initialize timer with the total time spent
            mainPanelController.showBetweenBatchTimer ( NanoTime.currentTimeMillis () - appModel.getBetweenBatchModel ().getStartDate ().getTime () );
        }
        else
        {
            mainPanelController.hideBetweenBatchTimer ();
        }

        mainPanelController.getPrimaryButton ().setGraphic ( Icon.UPLOAD.load () );
        mainPanelController.getPrimaryButton ().setText ( Messages.m_ ( "Save" ) );
        mainPanelController.getPrimaryButton ().setOnAction ( event -> _lambda$switchToFinishPanel$116 ( event ) );
        mainPanelController.getPrimaryButton ()
                           .disableProperty ()
                           .bind ( finishPanel.startTimeProperty ()
                                              .isNull ()
                                              .or ( finishPanel.endTimeProperty ().isNull () )
                                              .or ( finishPanel.startWeightProperty ().isNull () )
                                              .or ( finishPanel.endWeightProperty ().isNull () ) );
        mainPanelController.getPrimaryButton ().setTooltip ( new Tooltip ( ( Messages.m_ ( "Save" ) ), KeyboardShortcut.SHIFT_CTRL_ENTER ) );

        finishPanel.installValidators ( roastingModel.getMaxStartWeight () );
        finishPanel.setStartTime ( 0L );
        finishPanel.setEndTime ( roastingModel.getDuration () );
        finishPanel.setUnit ( roastingModel.getRoast ().getStartWeight ().getUnit () );
        finishPanel.setStartWeight ( roastingModel.getRoast ().getStartWeight ().getAmount () );
        finishPanel.setEndWeight ( roastingModel.getRoast ().getEndWeight ().getAmount () );
        finishPanel.setRoastValue1 ( null );
        finishPanel.setRoastValue1Unit ( appModel.getPreferences ().getRoastValueUnit () );
        finishPanel.setRoastValue2 ( null );
        finishPanel.setRoastValue2Unit ( appModel.getPreferences ().getRoastValue2Unit () );
        finishPanel.setNotes ( null );

        finishPanel.endTimeProperty ().addListener ( ( observable, oldValue, newValue ) -> _lambda$switchToFinishPanel$117 ( observable, oldValue, newValue ) );

        mainPanelController.getCenterPanel ().setLeft ( finishPanel );

        PlatformScheduler.schedule (
                () ->
                {
                    final TitledPane referencePanel = mainPanelController.getReferencePanel ();
                    if ( referencePanel.isVisible () )
                    {
                        componentManager.restore ( referencePanel, "PostRoastReferenceTitledPane" );
                    }

                    final TitledPane commentsPanel = mainPanelController.getCommentsPanel ();
                    if ( commentsPanel.isVisible () )
                    {
                        componentManager.restore ( commentsPanel, "PostRoastCommentsTitledPane" );
                    }
                },
                500, TimeUnit.MILLISECONDS
        );
    }

    /**
     * Resets the profile search and selects the currently selected profile again.
     */
    private void resetProfiles ()
    {
        final Long selectedProfileId = appModel.getSelectedProfileId ();

        mainPanelController.getPreparationPanel ()
                           .getProfileSearch ()
                           .reset ( appModel.getData ().getProfiles ().values () );
        mainPanelController.getPreparationPanel ().getProfileSelect ().getSelectionModel ().select ( appModel.getData ().getProfiles ().get ( selectedProfileId ) );
    }

    private void selectSchedule ( final Scheduled scheduled )
    {
        appModel.setCurrentScheduledId ( scheduled.getId () );
        state.setScheduled ( scheduled.getId () );

        mainPanelController.getPreparationPanel ().setSelectedScheduled ( scheduled, appModel );
    }

    private void resetSchedule ()
    {
        appModel.setCurrentScheduledId ( null );
        state.setScheduled ( null );
    }

    private MeasurementReaderWriter findWritableSource ( final String measurementName )
    {
        for ( final MeasurementSource source : measurementHub.getMeasurementSources () )
        {
            if ( !( source instanceof MeasurementReaderWriter ) )
            {
                continue;
            }

            final CurveModel curve = roastingModel.getCurves ().get ( measurementName );
            final MeasurementReaderWriter measurementReaderWriter = (MeasurementReaderWriter) source;
            if ( curve == null )
            {
                continue;
            }

            if ( curve.getValues ().isEmpty () && !measurementReaderWriter.getFactory ().supportsAutoMode ( measurementName ) )
            {
                continue;
            }

            return measurementReaderWriter;
        }

        return null;
    }

    private void initWritableSource (
            final String replayMeasurement,
            final String controlMeasurement,
            final Unit sourceUnit,
            final MeasurementReaderWriter writableSource,
            final long delayInSeconds
    )
    {
        if ( delayInSeconds < 0L )
        {
            return;
        }

        final Roast replayRoast = roastingModel.getData ().getReferences ().get ( appModel.getSelectedProfileId () );
        if ( replayRoast == null )
        {
            return;
        }

        // see if we are running in auto mode and the current channel we are trying to control is the active channel
        // if so, proceed as usual
        if ( writableSource.getFactory ().supportsAutoMode ( controlMeasurement ) )
        {
            final Boolean autoMode = writableSource.getAutoMode ( controlMeasurement );
            if ( autoMode == null
                 || ( autoMode
                         ? !controlMeasurement.equals ( writableSource.getFactory ().getAutoModeMeasurement ( controlMeasurement ) )
                         : !controlMeasurement.equals ( writableSource.getFactory ().getManualModeMeasurement ( controlMeasurement ) ) ) )
            {
                return;
            }
        }

        final Curve curve = replayRoast.getCurves ().get ( replayMeasurement );
        final Unit replayUnit = curve.getUnit ();
        if ( curve != null && curve.containsKey ( 0L ) )
        {
            // Convert the replay value into the source unit
            final Double value =
                    sourceUnit.isCompatible ( Unit.CELSIUS )
                    ? sourceUnit.from ( BigDecimal.valueOf ( curve.get ( 0L ).doubleValue () ), replayUnit ).doubleValue ()
                    : curve.get ( 0L ).doubleValue ();

            log.info ( String.format ( "Scheduling %s reset to %s after %s seconds", controlMeasurement, value, delayInSeconds ) );

            controlFutures.add (
                    roastingManager.getExecutor ().schedule (
                            new WriteCommand ( writableSource, controlMeasurement, value ),
                            delayInSeconds, TimeUnit.SECONDS
                    )
            );
        }
    }

    @Override
    public void statusChanged ( final MeasurementSource source )
    {
        Platform.runLater (
                () ->
                {
                    final BoolMap<MeasurementSource> ready = new BoolMap<> ();

                    for ( final MeasurementSource measurementSource : measurementHub.getMeasurementSources () )
                    {
                        if ( measurementSource.isReady () && measurementSource instanceof CheckableSource )
                        {
                            Set<Channel> channels = appModel.getChannelsBySource ( measurementSource.getFactory ().getClass () );
                            final String message = ( (CheckableSource) measurementSource ).checkVersion ( channels );
                            if ( message != null )
                            {
                                publishMessage ( MessageListener.MessageType.ERROR, message );
                            }
                        }

                        ready.put ( measurementSource, measurementSource.isReady () );
                    }

                    final boolean connected = ready.getOr ();

                    String message = connected
                                     ? Messages.p_ ( "Connector operational", "Connectors operational", ready.size () )
                                     : Messages.p_ ( "Connector not operational", "Connectors not operational", ready.size () );

                    if ( ready.size () > 1 )
                    {
                        message += String.format ( " (%d/%d)", ready.getTrueCount (), ready.size () );
                    }

                    if ( connected )
                    {
                        mainPanelController.setConnected ( message );
                    }
                    else
                    {
                        mainPanelController.setDisconnected ( message );
                    }
                }
        );
    }

    @Override
    public void start ( final List<String> setupWarnings ) throws Throwable
    {
        this.setupWarnings = setupWarnings;

        log.info ( "Default font: " + Font.getDefault () );

        int i = 0;
        for ( final Screen screen : Screen.getScreens () )
        {
            log.info ( String.format ( "Screen %d: %s", i++, screen ) );
        }

        final URI passwordForgottenUri = appModel.getUri ().resolve ( "/registration/passwordforgotten" );

        final FXMLLoader fxmlLoader = loadPage ( "layout/LoginWindow.fxml" );
        final Parent root = fxmlLoader.getRoot ();

        final LoginWindowController loginController = fxmlLoader.getController ();
        loginController.setAppModel ( appModel );
        loginController.setConnection ( connection );
        loginController.setSuccessAction ( this::proceedLogin );
        loginController.setPasswordForgottenAction ( event -> _lambda$start$120 ( passwordForgottenUri, event ) );

        application.getStage ().setOnCloseRequest ( new EventHandler<WindowEvent> () {
            private final AtomicBoolean quitting = new AtomicBoolean ();

            @Override
            public void handle ( final WindowEvent e )
            {
                // Ensure doClose() isn't called twice
                if ( quitting.compareAndSet ( false, true ) )
                {
                    try
                    {
                        doClose ();
                    }
                    finally
                    {
                        quitting.set ( false );
                    }
                }

                e.consume ();
            }
        } );

        application.switchScene ( Messages.m_ ( "Login" ), root );
        application.getStage ().show ();

        Platform.runLater ( () -> application.getStage ().setResizable ( false ) );

        componentManager.restore ( application.getStage (), "LoginWindow" );

        if ( appModel.isTokenSet () )
        {
            loginController.handleAutoLogin ();
        }
    }

    /**
     * Starts a Roast.
     */
    @Override
    public boolean startRoasting ()
    {
        assert Platform.isFxApplicationThread ();

        if ( roastingModel != null )
        {
            throw new IllegalStateException ( "Roasting model already set" );
        }

        NanoTime.sync ();

        // Remove old data
        for ( final Channel channel : appModel.getActiveChannels () )
        {
            measurementHub.getCurveModel ( channel ).getRootModel ().getValues ().clear ();
            measurementHub.getCurveModel ( channel ).getRootModel ().fireCurveChanged ();
        }

        if ( appModel.getSelectedMachine () == null )
        {
            publishMessage ( MessageListener.MessageType.CRITICAL, Messages.m_ ( "Please select a machine first!" ) );
            return false;
        }

        final Map<Lot, Measure> lotComponents = mainPanelController.getPreparationPanel ().getLotComponents ();
        if ( lotComponents.isEmpty () )
        {
            publishMessage ( MessageListener.MessageType.CRITICAL, Messages.m_ ( "You have to select a lot for every component!" ) );
            return false;
        }

        // Check if at least one channel is enabled and displayed
        final BoolMap<Channel> channelsActive = new BoolMap<> ();
        for ( final Channel channel : appModel.getActiveChannels () )
        {
            channelsActive.put ( channel, channel.isVisible ( Channel.Visibility.CHART ) && channel.isVisible ( Channel.Visibility.STATUS ) );
        }

        if ( channelsActive.getTrueCount () == 0 )
        {
            publishMessage (
                    MessageListener.MessageType.CRITICAL,
                    Messages.m_ ( "Configure at least one channel to start roasting!\n" +
                                  "Open \"Preferences -> Machine\" and select a probe type, a curve name and enable visibility." )
            );

            return false;
        }

        int i = 0;
        selectedLotIds = new Long[ lotComponents.size () ];

        for ( final Lot lot : lotComponents.keySet () )
        {
            selectedLotIds[ i++ ] = lot.getId ();
        }

        preferences.setArray ( "RoastingStartPanel.selectedLots", selectedLotIds );
        preferences.setId ( "selectedProfileId", appModel.getSelectedProfileId () );

        final Number startWeight = mainPanelController.getPreparationPanel ().getStartWeight ().doubleValue ();

        // We are going to roast:
        roastingModel = roastingManager.startRoasting ( appModel, measurementHub, startWeight, this );

        roastingModel.addCommentListener ( new CommentListener () {
            @Override
            public void commentAdded ( final RoastingComment comment )
            {
                addRoastingComment ( comment );
            }

            @Override
            public void commentUpdated ( final RoastingComment comment )
            {
                updateRoastingComment ( comment );
            }

            @Override
            public void commentRemoved ( final RoastingComment comment )
            {
                removeRoastingComment ( comment );
            }
        } );

        for ( final Map.Entry<Lot, Measure> entry : lotComponents.entrySet () )
        {
            roastingModel.addSelectedLot ( entry.getKey (), entry.getValue () );

            if ( log.isInfoEnabled () )
            {
                log.info ( "Roasting " + entry.getKey () + " / " + entry.getValue () );
            }
        }

        roastingModel.getRoast ().getLot ().getSources ().addAll ( roastingModel.createTransactions () );

        state.setPhase (
                AppModel.AutoStartMode.AUTO_DETECTION.equals ( appModel.getAutoStartMode () )
                ? JavaFxApplicationState.Phase.DETECTING
                : JavaFxApplicationState.Phase.ROASTING
        );

        final Map<MeasurementSource, Map<String, Double>> valuesBySource = new HashMap<> ();
        for ( final Channel channel : roastingModel.getChannels () )
        {
            if ( roastingModel.getCurveModel ( channel ).getValue ( 0L ) != null )
            {
                // already there
                continue;
            }

            for ( final MeasurementSource source : measurementHub.getMeasurementSources () )
            {
                Map<String, Double> values = valuesBySource.get ( source );
                if ( values == null )
                {
                    values = source.getValues ();
                    valuesBySource.put ( source, values );
                }

                if ( !values.containsKey ( channel.getName () ) || !source.getFactory ().getClass ().equals ( channel.getSourceFactory () ) )
                {
                    continue;
                }

                final double initialValue = MathUtil.roundHalfToEven ( values.get ( channel.getName () ), 1 );
                if ( source.isValid ( channel.getName (), initialValue ) )
                {
                    roastingModel.put ( channel, roastingModel.getInitialDate (), initialValue );
                }
            }
        }

        // attach model
        measurementHub.addModel ( roastingModel );

        final Measure ambientTemperature = measurementHub.getAmbientTemperature ();
        if ( ambientTemperature != null )
        {
            roastingModel.getRoast ()
                         .getMeasures ()
                         .put ( "ambientTemperature", ambientTemperature.toUnit ( appModel.getPreferences ().getPreferredUnit ( Unit.CELSIUS ) ) );
        }

        switchToProgressPanel ();

        if ( appModel.getPreferences ().isSoundAlarmOnEventsEnabled () )
        {
            alarmController.getAlarmService ().attach ( roastingModel, AlarmTriggeringPhase.ROASTING );

            if ( mainPanelController.getAlarmsSlidingPanel ().isManageSelected () )
            {
                mainPanelController.getToggleButtonAlarmsLog ().fire ();
            }
        }

        // Restore these GUI components after application switches its scene to progress panel
        PlatformScheduler.schedule (
                () ->
                {
                    componentManager.restore ( mainPanelController.getReferencePanel (), "RoastReferenceTitledPane" );
                    componentManager.restore ( mainPanelController.getCommentsPanel (), "RoastCommentsTitledPane" );
                },
                500, TimeUnit.MILLISECONDS
        );

        return true;
    }

    private Map<String, String> getReplayMeasurements (
            final Collection<Channel> channels,
            final Roast replayRoast
    )
    {
        final List<Channel> controlChannels = new ArrayList<> ();
        for ( final Channel channel : channels )
        {
            if ( channel.isActive () )
            {
                if ( channel.getName ().matches ( ".+[cC]ontrol" ) )
                {
                    controlChannels.add ( channel );
                }
            }
        }

        final Map<String, String> replayControlMeasurement = new HashMap<> ();
        for ( final Channel controlChannel : controlChannels )
        {
            // compute the name of the replay measurement from the control measurement one
            if ( replayRoast.getCurves ().containsKey ( controlChannel.getName () ) )
            {
                replayControlMeasurement.put ( controlChannel.getName (), controlChannel.getName () );
            }
            else
            {
                // try calling factory to get the alias
                final MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton ( controlChannel.getSourceFactory () );
                if ( sourceFactory == null )
                {
                    continue;
                }

                final String replayMeasurement = sourceFactory.getAlias ( controlChannel.getName () );
                if ( controlChannel.getName ().equals ( replayMeasurement ) )
                {
                    continue;
                }

                if ( replayRoast.getCurves ().containsKey ( replayMeasurement ) )
                {
                    replayControlMeasurement.put ( controlChannel.getName (), replayMeasurement );
                }
            }
        }

        return replayControlMeasurement;
    }

}
