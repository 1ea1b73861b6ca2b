package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.model.ControlStateConfiguration;
import com.pelviria.roastingintelligence.service.StorageService;
import com.pelviria.roastingintelligence.ui.audio.SoundManager;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.layout.preferences.ChartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.ConfigurationPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.GeneralPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.InterfacePreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.PrintPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.RorPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.SmartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.UnitPreferencesPage;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.util.model.Unit;

import jakarta.ws.rs.WebApplicationException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.scene.control.Alert;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.stage.Stage;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.ControlState;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.util.Messages;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener,
        RoastingAnalyzerListener, SettingsListener, AutoStartListener {
    private final Log log = LogFactory.getLog(JavaFxController.class);
    private final RoastingIntelligenceApp application;
    private final JavaFxApplicationState state = new JavaFxApplicationState();
    private final PreferencesStore preferences;
    private final AppModel appModel;
    private final RoastingManager roastingManager;
    private final SyncService syncService;
    private Stage preferencesWindow;
    private PreferencesWindowController preferencesController;

    private boolean isRestartRequired(Channel channel, Channel previousChannel) {
        // Only probes can have changed
        if (channel.getSourceFactory() != null) {
            ConfigurationPreferencesPage configurationPage = preferencesController.getPage(
                    ConfigurationPreferencesPage.class);
            MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(
                    channel.getSourceFactory());

            // If time lapse was removed or added, restart is required
            if (appModel.getPreferences().isTimeLapseEnabled() != configurationPage.isTimeLapseEnabled()) {
                return true;
            }

            // New channel
            if (previousChannel == null) {
                return true;
            }

            // Source Factory changed
            if (channel.getSourceFactory() != previousChannel.getSourceFactory()) {
                return true;
            }

            // Device parameters changed
            if (!preferencesController.getDeviceParameters(channel.getSourceFactory()).equals(
                    sourceFactory.getParameters())) {
                return true;
            }
        }

        return false;
    }

    private void savePreferences() {
        appModel.setRestartRequired(isRestartRequired());

        Machine selectedMachine = appModel.getSelectedMachine();
        try {
            // Check for duplicate channels
            Set<Integer> hashCodes = new HashSet<>();
            Set<String> channelOrder = new LinkedHashSet<>();
            for (Channel channel : preferencesController.getChannels()) {
                channelOrder.add(channel.getName());

                // Ignore empty channels
                if (channel.getSourceFactory() == null) {
                    continue;
                }

                // Ignore objects in the list which won't be persisted
                MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(
                        channel.getSourceFactory());
                if (sourceFactory.getChannelCount() == 0) {
                    continue;
                }

                int hashCode = 31 + channel.getIndex();
                hashCode = 31 * hashCode + channel.getSourceFactory().hashCode();
                if (hashCodes.contains(hashCode)) {
                    JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                            Messages.m_("Error saving preferences"),
                            Messages.m_("{0}: Duplicate use of channel {1} of {2}!",
                                    Messages.m_(channel.getName()),
                                    channel.getIndex(),
                                    Messages.m_(channel.getSourceFactory().getSimpleName())));
                    return;
                }
                hashCodes.add(hashCode);
            }

            // Setup the required probes
            Set<MeasurementSourceFactory> alreadySetup = new HashSet<>();
            Map<String, Set<SourceParameter>> sourceConfigurations = new LinkedHashMap<>();
            for (Channel channel : preferencesController.getChannels()) {
                // Ignore empty channels
                if (channel.getSourceFactory() == null) {
                    continue;
                }

                MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(
                        channel.getSourceFactory());
                Channel previousChannel = appModel.getChannel(channel.getName());

                // Do we need to do a restart
                if (isRestartRequired(channel, previousChannel)) {
                    // Configure the channel
                    if (setup(sourceFactory)) {
                        alreadySetup.add(sourceFactory);
                    } else {
                        // Leave preferences open
                        return;
                    }
                }

                // Store source configuration
                sourceConfigurations.put(sourceFactory.getClass().getSimpleName(),
                        preferencesController.getDeviceParameters(sourceFactory.getClass()));
            }

            // Setup the required probes for control states
            for (ControlStateConfiguration stateConfiguration : preferencesController.getStates()) {
                ControlState controlState = stateConfiguration.getState();
                if (controlState.getSourceFactory() == null) {
                    continue;
                }
                MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(
                        controlState.getSourceFactory());

                if (alreadySetup.contains(sourceFactory)) {
                    continue;
                }

                // Configure the state
                if (!setup(sourceFactory)) {
                    // Leave preferences open
                    return;
                }

                // Store source configuration
                sourceConfigurations.put(sourceFactory.getClass().getSimpleName(),
                        preferencesController.getDeviceParameters(sourceFactory.getClass()));
            }


            // Update the model
            appModel.getPreferences().setSourceConfigurations(sourceConfigurations);

            if (preferencesController.getMachine() == null) {
                JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                        Messages.m_("Error saving preferences"),
                        Messages.m_("Please select a machine!")
                );
                return;
            }

            if (!preferencesController.getMachine().getId().equals(
                    appModel.getPreferences().getSelectedMachineId())) {
                Machine oldMachine = appModel.getSelectedMachine();
                appModel.setSelectedMachine(preferencesController.getMachine());
                // Show a blocking task while sync is executed
                ProgressTask<Void> syncTask = new ProgressTask<>(application.getStage()) {
                    @Override
                    protected Void call() throws Exception {
                        syncService.uploadRoastsBlocking();
                        syncService.syncDataBlocking();
                        return null;
                    }

                    @Override
                    protected void succeeded() {
                        log.info("Sync done");
                        updateAppModel();
                        closePreferences(appModel.isRestartRequired());
                    }

                    @Override
                    protected void cancelled() {
                        log.info("Syncing data cancelled");
                    }

                    @Override
                    protected void failed() {
                        try {
                            get(); // Rethrow the exception
                            log.info("Sync done");
                        } catch (CancellationException ex) {
                            log.info("Syncing data cancelled");
                        } catch (Exception ex) {
                            // Reset machine
                            appModel.setSelectedMachine(oldMachine);

                            if (log.isInfoEnabled()) {
                                log.info("Error syncing data: " + ex.getMessage());
                            } else if (log.isDebugEnabled()) {
                                log.debug("Error syncing data", ex);
                            }

                            // Find the root cause
                            Throwable cause = ex;
                            while (Objects.nonNull(cause.getCause())) {
                                cause = cause.getCause();
                            }

                            if (cause instanceof IOException) {
                                IOException ioException = (IOException) cause;

                                // Select correct error message
                                Class<?> clazz = ioException.getClass();
                                while (clazz != IOException.class && !clazz.getSuperclass().equals(IOException.class)) {
                                    clazz = clazz.getSuperclass();
                                }
                                if (clazz.getPackage().equals(SocketTimeoutException.class.getPackage())) {
                                    Platform.runLater(() ->
                                            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                                                    Messages.m_("Error saving preferences"),
                                                    Messages.m_("An active internet connection is required to change " +
                                                            "the machine preferences."
                                                    )));
                                } else {
                                    Platform.runLater(() ->
                                            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                                                    Messages.m_("Error saving preferences"),
                                                    Messages.m_("A corrupted roast file cannot be read!")));
                                }
                                return;
                            }

                            if (cause instanceof WebApplicationException) {
                                WebApplicationException webAppException = (WebApplicationException) cause;

                                switch (webAppException.getResponse().getStatus()) {
                                    case 403:
                                        Platform.runLater(() -> JavaFxUtil.showAlert(Alert.AlertType.ERROR,
                                                application.getStage(), Messages.m_("Error saving preferences"),
                                                Messages.m_("Access to group denied! Missing or invalid permissions.")));
                                        return;
                                    default:
                                        break;
                                }
                            }

                            Platform.runLater(() -> JavaFxUtil.showAlert(Alert.AlertType.ERROR,
                                    application.getStage(), Messages.m_("Error saving preferences"),
                                    Messages.m_("Unexpected error occurred! Contact support for help.")));
                        }
                    }
                };
                roastingManager.getExecutor().execute(syncTask);
            } else {
                updateAppModel();
                closePreferences(appModel.isRestartRequired());
            }
        } catch (Exception ex) {
            // Reset selected Machine
            appModel.setSelectedMachine(selectedMachine);

            log.error("Error saving preferences", ex);
            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                    Messages.m_("Error"), Messages.m_("Error saving preferences") + ": " + ex.getLocalizedMessage());
        }
    }

    private boolean setup(MeasurementSourceFactory sourceFactory) {
        try {
            sourceFactory.setup(preferencesController.getDeviceParameters(sourceFactory.getClass()));
        } catch (LinkageError e) {
            JavaFxUtil.showSetupAlert(application.getStage(), e);
            return false;
        } catch (UnknownHostException e) {
            JavaFxUtil.showSetupAlert(application.getStage(), sourceFactory.getClass(), e);
            return false;
        } catch (Exception ex) {
            JavaFxUtil.showSetupAlert(application.getStage(), sourceFactory.getClass(), ex);
            return false;
        }
        return true;
    }

    private void updateAppModel() {

        Preferences jsonPreferences = appModel.getPreferences();
        // Chart
        ChartPreferencesPage chartPage = preferencesController.getPage(ChartPreferencesPage.class);
        if (!JavaFxApplicationState.Phase.ROASTING.equals(state.getPhase())) {
            // Units
            UnitPreferencesPage unitPage = preferencesController.getPage(UnitPreferencesPage.class);

            // Reset sync time when the temperature unit changed
            if (!unitPage.getTemperatureUnit().equals(appModel.getPreferences().getPreferredUnit(Unit.CELSIUS))) {
                appModel.setSyncTime(0L);
            }

            // All others
            appModel.getUnconnectedConnectors().clear();
            appModel.getUnconnectedConnectors().addAll(preferencesController.getUnconnectedConnectors());

            ConfigurationPreferencesPage configurationPage = preferencesController.getPage(
                    ConfigurationPreferencesPage.class);
            appModel.mergeChannelOrder(preferencesController.getChannelOrder());

            GeneralPreferencesPage generalPage = preferencesController.getPage(GeneralPreferencesPage.class);
            Locale locale = generalPage.getLocale();
            jsonPreferences.setLocale(locale);
            if (locale != null) {
                preferences.getPreferences().put("locale", locale.toString());
            } else {
                preferences.getPreferences().remove("locale");
            }

            jsonPreferences.setPreferredUnit(unitPage.getTemperatureUnit());
            jsonPreferences.setPreferredUnit(unitPage.getPressureUnit());
            jsonPreferences.setWeightUnit(unitPage.getWeightUnit());
            jsonPreferences.setRoastValueUnit(unitPage.getRoastValueUnit());
            jsonPreferences.setRoastValue2Unit(unitPage.getRoastValue2Unit());

            InterfacePreferencesPage interfacePage = preferencesController.getPage(InterfacePreferencesPage.class);
            RorPreferencesPage rorPage = preferencesController.getPage(RorPreferencesPage.class);
            SmartPreferencesPage smartPage = preferencesController.getPage(SmartPreferencesPage.class);
            jsonPreferences.setCommentingByTemp(chartPage.isCommentingByTempEnabled());
            jsonPreferences.setTimerType(interfacePage.getTimerType());
            jsonPreferences.setStopRoastingConfirmationEnabled(interfacePage.isStopRoastingConfirmationEnabled());
            jsonPreferences.setSliderControlButtonsOnTop(interfacePage.isSliderControlButtonsOnTop());
            jsonPreferences.setCondensedChannelStatus(interfacePage.isCondensedChannelStatus());
            jsonPreferences.setCurvePredictionEnabled(smartPage.isCurvePredictionEnabled());
            jsonPreferences.setFirstCrackPredictionEnabled(smartPage.isFirstCrackPredictionEnabled());
            jsonPreferences.setFlickPredictionEnabled(smartPage.isFlickPredictionEnabled());
            jsonPreferences.setSoundAlarmOnEventsEnabled(smartPage.isSoundAlarmOnEventsEnabled());
            jsonPreferences.setAlarmsToastNotificationEnabled(smartPage.isAlarmsToastNotificationEnabled());
            jsonPreferences.setAlarmsSoundRepetitions(smartPage.getAlarmSoundRepetitions());
            jsonPreferences.setAlarmsSoundVolume(smartPage.getAlarmSoundVolume());
            SoundManager.get().setRepetitions(jsonPreferences.getAlarmsSoundRepetitions());
            SoundManager.get().setVolume(jsonPreferences.getAlarmsSoundVolume());
            jsonPreferences.setBetweenBatchProtocolEnabled(interfacePage.isBetweenBatchProtocolEnabled());
            jsonPreferences.setRorSmoothing(rorPage.getRorSmoothing());
            jsonPreferences.setRor(rorPage.getRor());
            jsonPreferences.setReplayEnabled(smartPage.isReplayEnabled());
            jsonPreferences.setResetGasThreshold(smartPage.getResetGasThreshold());
            jsonPreferences.setEventAutoMarking(chartPage.isEventAutoMarkingEnabled());
            jsonPreferences.setAutoDetectionEnabled(smartPage.isAutoDetectionEnabled());
            jsonPreferences.setAutoStartEnabled(smartPage.isAutoStartEnabled());
            jsonPreferences.setStartThreshold(smartPage.getStartThreshold());
            jsonPreferences.setEndThreshold(smartPage.getEndThreshold());
            appModel.updateAutoStartMode();
            jsonPreferences.setReferenceCommentHistoryHidden(chartPage.isReferenceCommentHistoryHidden());
            jsonPreferences.setGasCurveAsCommentsThreshold(chartPage.getGasCurveAsCommentsThreshold());
            jsonPreferences.setEnabledEventsChart(chartPage.getEnabledEventsChart());
            jsonPreferences.setEnabledEventsSidebar(chartPage.getEnabledEventsSidebar());
            jsonPreferences.setEnabledEventsPopup(chartPage.getEnabledEventsPopup());
            jsonPreferences.setPreFill("gas", chartPage.getPreFills().contains("gas"));
            jsonPreferences.setPreFill("airflow", chartPage.getPreFills().contains("airflow"));
            jsonPreferences.setTimeLapseEnabled(configurationPage.isTimeLapseEnabled());
            jsonPreferences.setChannels(preferencesController.getChannels());

            // Control states
            jsonPreferences.setStates(preferencesController.getStates().stream().filter(ControlStateConfiguration::isEnabled).toList());

            PrintPreferencesPage printPage = preferencesController.getPage(PrintPreferencesPage.class);
            jsonPreferences.setPrintFontSize(printPage.getPrintFontSize());
            jsonPreferences.setPrintQrCodePosition(printPage.getPrintLabelQrCodePosition());
            jsonPreferences.setPrintLabelStyle(printPage.getPrintLabelStyle());
            jsonPreferences.setPrintTitleVisible(printPage.isPrintTitleVisible());
            jsonPreferences.setPrintDateFormatter(printPage.getPrintDateFormatter());
            jsonPreferences.setPrintLabelMapping(printPage.getPrintLabelMapping());
        }

        jsonPreferences.setTime(chartPage.getChartXAxis());
        jsonPreferences.setMinTemp(chartPage.getChartYAxisMin());
        jsonPreferences.setMaxTemp(chartPage.getChartYAxisMax());
        jsonPreferences.setMinRiseRate(chartPage.getChartRorMin());
        jsonPreferences.setMaxRiseRate(chartPage.getChartRorMax());

        // Persist changes to the data store and upload the changes (errors are only logged)
        try {
            log.info("Saving preferences");
            StorageService storageService = RoastingIntelligenceApp.retrieveSingleton(StorageService.class);
            storageService.savePreferences(appModel.getPreferences());
            syncService.uploadRoasts();
        } catch (IOException ex) {
            log.error("Error storing preferences", ex);
        }
    }

    private void closePreferences(boolean restartRequired) {
        assert Platform.isFxApplicationThread();

        if (restartRequired) {
            // Stop running threads
            stopTimeline();

            // Inform the user that the application is closed
            JavaFxUtil.showAlert(Alert.AlertType.WARNING, application.getStage(),
                    Messages.m_("Restart application"),
                    Messages.m_(
                            "Some of the changes will only be applied after a restart of the " +
                            "Roasting intelligence application. The application is closed now."));
            preferencesWindow.hide();
            close();
        } else {
            preferencesWindow.hide();
            appModel.fireSettingsChanged();
        }
    }

    private MenuBar createMenuBar() {
        MenuBar menuBar = new MenuBar();
        menuBar.setUseSystemMenuBar(SystemUtils.IS_OS_MAC);

        // Account
        Menu menuAccount = new Menu(Messages.m_("_Account"));
        addMenuItem(menuAccount, Messages.m_("_Synchronize"), KeyboardShortcut.CTRL_S, this::synchronize)
                .disableProperty().bind(state.roastInProgressProperty());
        addMenuItem(menuAccount, Messages.m_("_Preferences"), KeyboardShortcut.CTRL_COMMA, this::openPreferences);
        addMenuItem(menuAccount, Messages.m_("_Logout"), this::logout);
        if (!SystemUtils.IS_OS_MAC) {
            addMenuItem(menuAccount, Messages.m_("_Exit"), this::exit);
        }
        menuBar.getMenus().addAll(menuAccount);
        // Links
        if (application.getHostServices() != null) {
            Menu menuLinks = new Menu(Messages.m_("_Links"));
            for (int i = 0; i < Defaults.LINK_URLS.length; i++) {
                URI uri = appModel.getUri().resolve(Defaults.LINK_URLS[i]);
                addMenuItem(menuLinks, Defaults.LINK_LABELS[i], event -> openLink(uri, event));
            }
            menuBar.getMenus().add(menuLinks);
        }

        // Help
        Menu menuHelp = new Menu(Messages.m_("_Help"));
        addMenuItem(menuHelp, Messages.m_("Keyboard shortcuts"), KeyboardShortcut.SHIFT_CTRL_COMMA, this::showKeyboardShortcuts);
        addMenuSeparator(menuHelp);
        addMenuItem(menuHelp, Messages.m_("Export log files"), KeyboardShortcut.CTRL_E, this::exportLogFiles);
        addMenuSeparator(menuHelp);
        addMenuItem(menuHelp, Messages.m_("Online help"), KeyboardShortcut.F1, this::openOnlineHelp);
        addMenuItem(menuHelp, Messages.m_("Interface Tour"), this::showInterfaceTour).disableProperty()
                .bind(Bindings.createBooleanBinding(
                        () -> state.getPhase() != JavaFxApplicationState.Phase.SETUP,
                        state.phaseProperty()));
        addMenuItem(menuHelp, Messages.m_("What's New?"), this::showWhatsNew).disableProperty()
                .bind(Bindings.createBooleanBinding(
                        () -> state.getPhase() != JavaFxApplicationState.Phase.SETUP,
                        state.phaseProperty()));
        addMenuSeparator(menuHelp);
        addMenuItem(menuHelp, Messages.m_("Release notes"), this::showReleaseNotes);
        menuBar.getMenus().add(menuHelp);

        return menuBar;
    }
}
