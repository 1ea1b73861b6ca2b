package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.model.ControlStateConfiguration;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.task.RoastReplayer;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.CommentLabel;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.roastingintelligence.ui.layout.preferences.ChartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.ConfigurationPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.GeneralPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.InterfacePreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.MeasurementPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.PrintPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.RorPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.SmartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.UnitPreferencesPage;
import com.pelviria.roastingintelligence.ui.util.DelegatingBuilderFactory;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import com.pelviria.roastingintelligence.ui.whatsnew.WhatsNewDialog;
import com.pelviria.roastingintelligence.util.MinusPlusIterator;
import com.pelviria.roastingintelligence.util.RenamingThreadFactory;
import com.pelviria.util.model.Unit;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.BetweenBatchManager;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.ui.chart.AreaAnnotation;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.MultiResourceBundle;
import org.ocpsoft.prettytime.PrettyTime;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, AutoStartListener {

        public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";
        public static final String PREF_SELECTED_LOTS = "RoastingStartPanel.selectedLots";
        public static final String PREF_NOTIFICATION_INDEX = "notificationIndex";
        public static final String PREF_WHATS_NEW_IDENTIFIER = "whatsNewIdentifier";
        public static final String REFERENCE_CURVE_NAME = "Perfect " + Messages.m_("beanTemperature");
        private static final int CHART_STORKE_WIDTH = 2;

        private static final String KEYBOARD_SHORTCUTS_WINDOW_ID = "KEYBOARD_SHORTCUTS_WINDOW_ID";
        private static final String PREFERENCES_WINDOW_ID = "PREFERENCES_WINDOW_ID";
        private static final String WHATS_NEW_WINDOW_ID = "WHATS_NEW_WINDOW_ID";
        private static final String RESTART_APPLICATION_TITLE = "Restart application";

        private final Log log = LogFactory.getLog(JavaFxController.class);
        private final PrettyTime prettyTime = new PrettyTime();
        private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("BlockingSync"));
        private final ExecutorService controlExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("Control"));

        private final Set<RoastReplayer> replayers = new CopyOnWriteArraySet<>();
        private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<>();

        private final RoastingIntelligenceApp application;
        private final JavaFxApplicationState state = new JavaFxApplicationState();
        private final AtomicBoolean shiftDown = new AtomicBoolean();

        private final PreferencesStore preferences;
        private final AppModel appModel;
        private final RoastingManager roastingManager;
        private BetweenBatchManager betweenBatchManager;
        private final CsarConnection connection;
        private final SyncService syncService;
        private final ComponentManager componentManager;

        private final AlarmController alarmController = new AlarmController();
        private final ToastNotificationController toastNotificationController = new ToastNotificationController();
        private final SystemNotificationController systemNotificationController = new SystemNotificationController();
        private final PermissionNotificationController permissionNotificationController = new PermissionNotificationController();
        private final BlendNotificationController blendNotificationController = new BlendNotificationController();
        private final NotificationBusService notificationBusService = RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);

        private MeasurementHub measurementHub;
        private volatile RoastingModel roastingModel;

        private Timeline timeline;
        private MainPanelController mainPanelController;
        private RoastChartWrapper roastChartWrapper;

        private final Map<String, AreaAnnotation> eventAnnotations = new HashMap<>();
        private Runnable shutdownHook;
        private FinishPanel finishPanel;
        private Timeline stopRoastingTimer;
        private Long[] selectedLotIds;
        private Stage preferencesWindow;
        private Stage printWindow;
        private ButtonBarWindow roastInfoWindow;
        private AnchorPane mainPanel;
        private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel();
        private PopOverHandler<CommentPopupContent> commentPopOver;
        private Popup profilePopup;
        private PreferencesWindowController preferencesController;
        private PrintWindowController printWindowController;
        private BooleanProperty curvePredictionEnabledProperty;
        private BooleanProperty firstCrackPredictionEnabledProperty;
        private BooleanProperty flickPredictionEnabledProperty;

        private List<String> setupWarnings;
        private ButtonBarWindow keyboardShortcutsWindow;
        private WhatsNewDialog startUpWhatsNewDialog = null;

        private ChangeListener<Boolean> buttonsToggleButtonListener;
        private ChangeListener<Boolean> controlsToggleButtonListener;
        private ChangeListener<Boolean> slidersToggleButtonListener;
        public JavaFxController(RoastingIntelligenceApp application, PreferencesStore preferences, AppModel appModel,
                        RoastingManager roastingManager, CsarConnection connection) {
                this.application = application;
                this.preferences = preferences;
                this.appModel = appModel;
                this.roastingManager = roastingManager;
                this.connection = connection;
                syncService = new SyncService(connection, appModel);
                componentManager = new ComponentManager(preferences.getPreferences());
        }


        private FXMLLoader loadPage(String templateFile) {
                try {
                        URL fxmlResource = getClass().getResource(templateFile);
                        var fxmlLoader = new FXMLLoader(fxmlResource,
                                        new JavaFxUtil.FailSafeResourceBundle(
                                                        new MultiResourceBundle(Messages.getBundle(),
                                                                        Messages.forEnum(Unit.class))));

                        DelegatingBuilderFactory delegatingBuilderFactory = new DelegatingBuilderFactory();
                        fxmlLoader.setBuilderFactory(delegatingBuilderFactory);
                        fxmlLoader.load();
                        return fxmlLoader;
                } catch (IOException ex) {
                        throw new RuntimeException("Error loading page", ex);
                }
        }

        // Places the comment at its own time or, if that second is taken, at the nearest free second around it.
        private void addAutoComment(RoastingComment comment) {
                MinusPlusIterator minusPlusIterator = new MinusPlusIterator(10);
                long targetTime = comment.getTime();

                while (minusPlusIterator.hasNext()) {
                        if (roastingModel.getComment(targetTime) == null) {
                                roastingModel.addComment(new RoastingComment(targetTime, comment.getEvent(), comment.getText()));
                                state.getAutoMarkedEvents().add(comment.getEvent());
                                break;
                        } else {
                                targetTime = comment.getTime() + minusPlusIterator.next() * 1000L;
                        }
                }
        }

        private void startTimeline() {
                stopTimeline();
                timeline = new Timeline(new KeyFrame(Duration.seconds(1), event -> _lambda$startTimeline$8(event)));
                timeline.setCycleCount(Timeline.INDEFINITE);
                timeline.play();
        }

        public void stopTimeline() {
                if (timeline != null) {
                        timeline.stop();
                }
        }

        private EventHandler<ActionEvent> createStopHandler() {
                if (appModel.getPreferences().isStopRoastingConfirmationEnabled()) {
                        return new ConfirmStopHandler(event -> _lambda$createStopHandler$9(event));
                }
                return event -> _lambda$createStopHandler$10(event);
        }

        private void initUpcomingCommentsPanel(final int commentsCount) {
                ObservableList<Node> commentLabels = mainPanelController.getUpcomingCommentsPanel().getChildren();
                while (commentLabels.size() > commentsCount) {
                        commentLabels.remove(commentLabels.size() - 1);
                }
                for (int i = 0; i < commentsCount; i++) {
                        final CommentLabel commentLabel;
                        if (i < commentLabels.size()) {
                                commentLabel = (CommentLabel) commentLabels.get(i);
                        } else {
                                commentLabel = new CommentLabel();
                                commentLabels.add(commentLabel);
                        }
                        commentLabel.removeContentStyleClass("comment-label--past");
                        commentLabel.removeContentStyleClass("comment-label--current");
                        if (i == 0) {
                                commentLabel.addContentStyleClass("comment-label--past");
                        } else if (i == 1) {
                                commentLabel.addContentStyleClass("comment-label--current");
                        }
                }
        }

        private MenuItem addMenuItem(final Menu menu, final String text,
                        final KeyCodeCombination keyCodeCombination, final EventHandler<ActionEvent> event) {
                MenuItem menuItem = new MenuItem(text);
                if (keyCodeCombination != null) {
                        menuItem.setAccelerator(keyCodeCombination);
                }
                menuItem.setOnAction(event);
                menu.getItems().add(menuItem);
                return menuItem;
        }

        private MenuItem addMenuItem(final Menu menu, final String text,
                        final KeyboardShortcut shortcut, final EventHandler<ActionEvent> event) {
                return addMenuItem(menu, text, shortcut.getKeyCodeCombination(), event);
        }

        private MenuItem addMenuItem(final Menu menu, final String text, final EventHandler<ActionEvent> event) {
                return addMenuItem(menu, text, (KeyCodeCombination) null, event);
        }

        private MenuItem addMenuSeparator(final Menu menu) {
                SeparatorMenuItem separator = new SeparatorMenuItem();
                menu.getItems().add(separator);
                return separator;
        }


        private void showPreferences(ActionEvent e) {
                showPreferences();
        }

        private void showPreferences() {
                assert Platform.isFxApplicationThread();


                boolean showDemo = shiftDown.get();
                File demoFile = new File(FileUtils.getUserDirectory(),
                                "demo-roast.json");

                if (showDemo && !demoFile.exists()) {
                        shiftDown.set(false);
                        JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), "File not found", String
                                        .format("Demo file to  simulate roast curve not found!\nPut a roast file named \"%s\" in your home directory (%s).",
                                                        "demo-roast.json",
                                                        FileUtils.getUserDirectoryPath()));
                        return;
                }


                PermissionNotificationController.updateGroupsMembers(appModel, connection);
                Preferences jsonPreferences = appModel.getPreferences();

                UnitPreferencesPage unitPage = preferencesController.getPage(UnitPreferencesPage.class);

                ConfigurationPreferencesPage configurationPage = preferencesController
                                .getPage(ConfigurationPreferencesPage.class);

                unitPage.reset();

                preferencesController.setChannelOrder(appModel.getPreferences().getChannelOrder());
                configurationPage.setShowDemoOptions(showDemo || appModel.isDemoMode());
                configurationPage.setTimeLapseEnabled(jsonPreferences.isTimeLapseEnabled());

                unitPage.setWeightUnit(jsonPreferences.getWeightUnit());
                unitPage.setTemperatureUnit(jsonPreferences.getPreferredUnit(Unit.CELSIUS));
                unitPage.setPressureUnit(jsonPreferences.getPreferredUnit(Unit.PASCAL));
                unitPage.setRoastValueUnit(jsonPreferences.getRoastValueUnit());
                unitPage.setRoastValue2Unit(jsonPreferences.getRoastValue2Unit());

                GeneralPreferencesPage generalPage = preferencesController.getPage(GeneralPreferencesPage.class);
                generalPage.setLocale(jsonPreferences.getLocale());
                ChartPreferencesPage chartPage = preferencesController.getPage(ChartPreferencesPage.class);
                InterfacePreferencesPage interfacePage = preferencesController.getPage(InterfacePreferencesPage.class);
                SmartPreferencesPage smartPage = preferencesController.getPage(SmartPreferencesPage.class);
                RorPreferencesPage rorPage = preferencesController.getPage(RorPreferencesPage.class);
                chartPage.setCommentingByTempEnabled(jsonPreferences.isCommentingByTemp());

                interfacePage.setTimerType(jsonPreferences.getTimerType());
                interfacePage.setStopRoastingConfirmationEnabled(jsonPreferences.isStopRoastingConfirmationEnabled());
                interfacePage.setSliderControlButtonsOnTop(jsonPreferences.isSliderControlButtonsOnTop());
                interfacePage.setCondensedChannelStatus(jsonPreferences.isCondensedChannelStatus());


                smartPage.setCurvePredictionEnabled(jsonPreferences.isCurvePredictionEnabled());
                smartPage.setFirstCrackEnabled(jsonPreferences.isFirstCrackPredictionEnabled());
                smartPage.setFlickPredictionEnabled(jsonPreferences.isFlickPredictionEnabled());
                smartPage.setSoundAlarmOnEventsEnabled(jsonPreferences.isSoundAlarmOnEventsEnabled());
                smartPage.setAlarmsToastNotificationEnabled(jsonPreferences.isAlarmsToastNotificationEnabled());
                smartPage.setAlarmSoundRepetitions(jsonPreferences.getAlarmsSoundRepetitions());
                smartPage.setAlarmSoundVolume(jsonPreferences.getAlarmsSoundVolume());


                interfacePage.setBetweenBatchProtocolEnabled(jsonPreferences.isBetweenBatchProtocolEnabled());
                interfacePage.setBetweenBatchProtocolEnabled(jsonPreferences.isBetweenBatchProtocolEnabled());

                rorPage.setRorSmoothing(jsonPreferences.getRorSmoothing());
                rorPage.setRor(jsonPreferences.getRor());

                preferencesController.setMachines(appModel.getData().getMachines().values(),
                                appModel.getData().getGroupMembers());
                preferencesController.setMachine(appModel.getSelectedMachine(),
                                PermissionNotificationController.isRiPermissionGrantedForCurrentMachine(appModel));
                preferencesController.applyPreferences(appModel.getSelectedMachine(), jsonPreferences);
                preferencesController.getObservableConnectors().addAll(appModel.getUnconnectedConnectors());
                smartPage.setReplayEnabled(jsonPreferences.isReplayEnabled());
                smartPage.setResetGasThreshold(jsonPreferences.getResetGasThreshold());
                chartPage.setEventAutoMarkingEnabled(jsonPreferences.isEventAutoMarking());
                smartPage.setAutoDetectionEnabled(jsonPreferences.isAutoDetectionEnabled());
                smartPage.setAutoStartEnabled(jsonPreferences.isAutoStartEnabled());
                smartPage.setStartThreshold((int) jsonPreferences.getStartThreshold());
                smartPage.setEndThreshold((int) jsonPreferences.getEndThreshold());
                chartPage.setChartXAxis(jsonPreferences.getTime());
                chartPage.setChartYAxisMin((int) jsonPreferences.getMinTemp());
                chartPage.setChartYAxisMax((int) jsonPreferences.getMaxTemp());
                chartPage.setChartRorMin((int) jsonPreferences.getMinRiseRate());
                chartPage.setChartRorMax((int) jsonPreferences.getMaxRiseRate());
                chartPage.setReferenceCommentHistoryHidden(jsonPreferences.isReferenceCommentHistoryHidden());
                chartPage.setGasCurveAsCommentsThreshold(jsonPreferences.getGasCurveAsCommentsThreshold());
                chartPage.setEnabledEventsPopup(jsonPreferences.getEnabledEventsPopup());
                chartPage.setEnabledEventsSidebar(jsonPreferences.getEnabledEventsSidebar());
                chartPage.setEnabledEventsChart(jsonPreferences.getEnabledEventsChart());
                chartPage.setPreFills(jsonPreferences.getPreFills());
                PrintPreferencesPage printPage = preferencesController.getPage(PrintPreferencesPage.class);
                printPage.setPrintLabelFontSize(jsonPreferences.getPrintFontSize());
                printPage.setPrintLabelQrCodePosition(jsonPreferences.getPrintQrCodePosition());
                printPage.setPrintLabelStyle(jsonPreferences.getPrintLabelStyle());
                printPage.setPrintTitleVisible(jsonPreferences.isPrintTitleVisible());
                printPage.setPrintDateFormatter(jsonPreferences.getPrintDateFormatter());
                printPage.setPrintLabelMapping(jsonPreferences.getPrintLabelMapping());


                generalPage.setResetHintsHandler(event -> _lambda$showPreferences$11(event));
                preferencesController.setSaveHandler(event -> _lambda$showPreferences$12(event));
                preferencesController.setCancelHandler(event -> _lambda$showPreferences$13(event));
                preferencesController.setDisablePartially(!JavaFxApplicationState.Phase.SETUP.equals(state.getPhase()));
                preferencesController.resetChangeLabels();


                if (WindowManager.get().register(preferencesWindow, PREFERENCES_WINDOW_ID)) {
                        JavaFxUtil.showSafeStage(preferencesWindow, 870.0, 700.0, 0.0, 0.0, 32.0);
                }


                shiftDown.set(false);
        }

        private void showChartPreferences() {
                preferencesController.selectPage(ChartPreferencesPage.class);
                showPreferences();
        }

        private void showMachinePreferences() {
                if (appModel.getSelectedMachine() != null
                                && PermissionNotificationController.isRiPermissionGrantedForCurrentMachine(appModel)) {
                        preferencesController.selectPage(MeasurementPreferencesPage.class);
                } else {
                        closeMachineInvalidToast();
                        preferencesController.selectPage(ConfigurationPreferencesPage.class);
                }
                showPreferences();
        }

        private void showMachinePreferences(ActionEvent e) {
                preferencesController.selectPage(ConfigurationPreferencesPage.class);
                showPreferences(e);
        }

        private boolean isRestartRequired() {
                UnitPreferencesPage unitPage = preferencesController.getPage(UnitPreferencesPage.class);
                appModel.getPreferences();

                boolean unitsChanged = (appModel.getPreferences().getTemperatureUnit() != unitPage
                                .getTemperatureUnit()) ||
                                (appModel.getPreferences().getPressureUnit() != unitPage.getPressureUnit()) ||
                                (appModel.getPreferences().getWeightUnit() != unitPage.getWeightUnit());

                Long machineId = preferencesController.getMachine() != null
                                ? preferencesController.getMachine().getId()
                                : null;

                boolean machineChanged = !Objects.equals(machineId,
                                appModel.getPreferences().getSelectedMachineId());

                boolean channelsChanged = preferencesController.getChannels().stream()
                                .filter(c -> Objects.nonNull(c.getSourceFactory()))
                                .anyMatch(c -> isRestartRequired(c, appModel.getChannel(c.getName())));

                // an enabled control state that no current measurement source supports needs a restart
                boolean statesChanged = !preferencesController.getStates().stream().filter(ControlStateConfiguration::isEnabled)
                                .allMatch(csc -> measurementHub.getMeasurementSources().stream()
                                                .map(MeasurementSource::getFactory)
                                                .anyMatch(f -> List.of(f.getSupportedStates(f.getParameters()))
                                                                .contains(csc.getState())));
                return unitsChanged || machineChanged || channelsChanged || statesChanged;
        }
}
