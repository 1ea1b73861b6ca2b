package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.listener.CurvePredictionListener;
import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.model.notification.NotificationType;
import com.pelviria.roastingintelligence.service.AlarmService;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.ui.audio.SoundManager;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.PredictionPanel;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.components.UserPanel;
import com.pelviria.roastingintelligence.ui.layout.AlarmsSidebar;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.SplitPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.FileChooser;
import javafx.stage.Popup;
import javafx.util.Duration;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.controlsfx.control.action.Action;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.BetweenBatchManager;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.Messages;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener,
        SettingsListener, AutoStartListener {
    private final Log log = LogFactory.getLog(JavaFxController.class);
    private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<>();

    private final RoastingIntelligenceApp application;
    private final JavaFxApplicationState state = new JavaFxApplicationState();
    private final AppModel appModel;
    private final RoastingManager roastingManager;
    private BetweenBatchManager betweenBatchManager;
    private final CsarConnection connection;
    private final ComponentManager componentManager;
    private final AlarmController alarmController = new AlarmController();
    private final ToastNotificationController toastNotificationController = new ToastNotificationController();
    private final NotificationBusService notificationBusService = RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);

    private volatile RoastingModel roastingModel;

    private MainPanelController mainPanelController;

    private RoastChartWrapper roastChartWrapper;
    private Timeline stopRoastingTimer;

    private ButtonBarWindow roastInfoWindow;
    private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel();

    private Popup profilePopup;

    public void exportFiles() {
        try {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setInitialDirectory(FileUtils.getUserDirectory());
            fileChooser.setInitialFileName("ri.log.zip");
            fileChooser.setSelectedExtensionFilter(new FileChooser.ExtensionFilter(Messages.m_("ZIP files (.zip)"), "zip"));
            File zipFile = fileChooser.showSaveDialog(application.getStage());
            if (zipFile != null) {
                packFiles(zipFile);
            }
        } catch (Exception ex) {
            log.error("Error zipping files", ex);
            publishMessage(MessageListener.MessageType.CRITICAL, Messages.m_("Error packing files"));
        }
    }

    public void createSupportTicket(String subject, String description) {
        try {
            File tempZipFile = File.createTempFile("ri.log.", ".zip");
            packFiles(tempZipFile);
            URL ticketUrl = connection.createSupportTicket(subject, description, tempZipFile);
            if (ticketUrl != null) {
                log.info(String.format("Support ticket created: %s", ticketUrl));
                String ticketId = "?";
                Matcher matcher = Pattern.compile(".+/(\\d+)").matcher(ticketUrl.toString());
                if (matcher.matches()) {
                    ticketId = matcher.group(1);
                }
                publishMessage(MessageListener.MessageType.INFO, Messages.m_("A support ticket (#{0}) has been created. A support representative will send you a personal response.\nWe have sent you a ticket confirmation email to {1}. If you want to add comments or an update, simply respond to the confirmation email.", ticketId, appModel.getUserName()));
                mainPanelController.getSupportSlidingPanel().reset();

                return;
            }
        } catch (Exception ex) {
            log.error("Error creating support ticket", ex);
        }
        publishMessage(MessageListener.MessageType.CRITICAL, Messages.m_("The support ticket could not be created!\nPlease try again or contact us directly\nby sending an email to support@pelviria.com."));
    }

    @Override
    public void settingsChanged(AppModel appModel) {
        Platform.runLater(() -> {
            if (!state.getRoastInProgress()) {
            }
            state.setReplayEnabled(appModel.getPreferences().isReplayEnabled());
            if (Objects.nonNull(roastingModel)) {
                startStopRoastingTimer(appModel.getPreferences().getMaxRoastingTime() - roastingModel.getDuration().intValue());
            }
            updateRoastChart();

            AlarmService alarmService = alarmController.getAlarmService();
            Button alarmsSidebarButton = mainPanelController.getAlarmsSidebarButton();
            AlarmsSidebar alarmsSlidingPanel = mainPanelController.getAlarmsSlidingPanel();

            boolean alarmsEnabled = appModel.getPreferences().isSoundAlarmOnEventsEnabled();
            if (!alarmsEnabled && alarmsSlidingPanel.isVisible()) {
                alarmsSidebarButton.fire();
            }
            alarmsSidebarButton.setVisible(alarmsEnabled);

            SoundManager soundManager = SoundManager.get();
            soundManager.setRepetitions(appModel.getPreferences().getAlarmsSoundRepetitions());
            soundManager.setVolume(appModel.getPreferences().getAlarmsSoundVolume());

            if (alarmsEnabled) {
                alarmService.resume();
            } else {
                alarmService.suspend();
            }

            alarmController.setToastNotificationEnabled(appModel.getPreferences().isAlarmsToastNotificationEnabled());
            alarmController.setToastNotificationAction(new ActionBuilder(Messages.m_("Show alerts log"), event -> {
                alarmsSlidingPanel.setManageSelected(false);
                if (!alarmsSlidingPanel.isVisible()) {
                    alarmsSidebarButton.fire();
                }
            }).build());
            alarmController.toastNotificationSuspendedProperty().unbind();
            alarmController.toastNotificationSuspendedProperty().bind(alarmsSlidingPanel.visibleProperty());

            betweenBatchManager.settingsChanged(appModel);
        });
    }

    @Override
    public void tasksReceived(Collection<WorkerTask> tasks) {
        log.info(MessageFormat.format("{0} tasks received", tasks.size()));
        Platform.runLater(() -> mainPanelController.populateTasksPanel(tasks));
    }

    @Override
    public void dataReceived(Data data) {
        Platform.runLater(() -> {
            mainPanelController.getPreparationPanel().getUserPanel()
                    .populateWorkerSelection(
                            data.getWorkers(),
                            appModel.getSelectedRoastingPerson() != null
                                    ? appModel.getSelectedRoastingPerson()
                                    : UserPanel.CURRENT_USER_SELECTION
                    );
            Long[] lotIds;
            Long lastScheduleId = appModel.getCurrentScheduleId();
            Scheduled lastSchedule = appModel.getScheduledRoasts().get(lastScheduleId);
            boolean scheduledSelected = false;
            if (mainPanelController.getProductionList().getSelectionModel().getSelectedItem() instanceof Scheduled) {
                scheduledSelected = true;
                mainPanelController.getProductionList().getSelectionModel().clearSelection();
            }
            mainPanelController.populateProductionPanel(appModel.getScheduledRoasts().values(), state);
            if (!state.getRoastInProgress()) {
                int i = 0;
                lotIds = new Long[mainPanelController.getPreparationPanel().getSelectedLots().length];
                for (Lot lot : mainPanelController.getPreparationPanel().getSelectedLots()) {
                    lotIds[i++] = (lot != null) ? lot.getId() : null;
                }
                resetProfiles();
                mainPanelController.getPreparationPanel().resetLots(appModel, lotIds);
            }
            if (lastSchedule != null) {
                if (scheduledSelected) {
                    mainPanelController.getProductionList().getSelectionModel().select(lastSchedule);
                }
                selectSchedule(lastSchedule);
            } else if (lastScheduleId != null){
                resetSchedule();
                if (!state.getRoastInProgress()) {
                    mainPanelController.getPreparationPanel().getProfileSelect().getSelectionModel().clearSelection();
                }
            }

            mainPanelController.getProductionList().refresh();

            Notification notification = Notification.builder(NotificationType.SUCCESS)
                    .withBinding(state.roastInProgressProperty().not())
                    .build();
            notificationBusService.publish(notification, "system-status-data-received");
        });
    }

    @Override
    public void roastsUploaded(int count, Throwable ex) {
        if (count > 0) {
            publishSynchronizationSuccessful(Messages.m_("Upload sync successful"));
        } else if (count < 0) {
            publishSynchronizationFailed(Messages.m_("Upload sync failed"), ex);
        }
        Platform.runLater(() -> mainPanelController.populateProductionPanel(appModel.getRecentRoasts()));
        syncTasks();
    }

    private void publishSynchronizationSuccessful(String title) {
        Notification notification = Notification.builder(NotificationType.SUCCESS)
                .withTitle(title)
                .withMessage(Messages.m_("Roasting Intelligence has been successfully synchronized with our servers."))
                .withPrerequisite(() -> toastNotificationController.hide("synchronization-tag"))
                .withProperty("hide-after", ToastNotificationController.TOAST_NOTIFICATION_DURATION)
                .withProperty("tag", "synchronization-tag")
                .build();
        notificationBusService.publish(notification, "system-status-synchronization");
    }

    private void publishSynchronizationFailed(String title, Throwable ex) {
        Action action = new ActionBuilder(Messages.m_("Open the System sidebar"), mainPanelController.getSystemSidebarButton()::fire).build();
        Notification notification = Notification.builder(NotificationType.WARNING)
                .withTitle(title)
                .withMessage(Messages.m_("The synchronization could not be completed at the moment. Please, try again later or check for more information on the System sidebar."))
                .withPrerequisite(() -> toastNotificationController.hide("synchronization-tag"))
                .withProperty("hide-after", ToastNotificationController.TOAST_NOTIFICATION_DURATION)
                .withProperty("exception", ex)
                .withProperty("tag", "synchronization-tag")
                .withProperty("action", action)
                .withProperty("show-boolean-supplier", (BooleanSupplier) () -> !mainPanelController.getSystemSidebar().isVisible() || mainPanelController.getSystemSidebar().isDetached())
                .build();
        notificationBusService.publish(notification, "system-status-synchronization");
    }

    private void startStopRoastingTimer(int delay) {
        stopStopRoastingTimer();
        Duration duration = new Duration(delay);
        if (duration.lessThanOrEqualTo(Duration.ZERO) || duration.equals(Duration.UNKNOWN)) {
            return;
        }
        stopRoastingTimer = new Timeline(new KeyFrame(duration, e -> {
                if (state.getRoastInProgress()) {
                    notificationBusService.publish(
                            Notification.of(
                                    NotificationType.INFO,
                                    Messages.m_("Roast duration exceeded"),
                                    Messages.m_("This roast seems to have run past the set time! You may want to stop roasting.")
                            ),
                            "roasting"
                    );
                }
        }));
        stopRoastingTimer.play();
    }

    private void stopStopRoastingTimer() {
        if (stopRoastingTimer != null) {
            stopRoastingTimer.stop();
            stopRoastingTimer = null;
        }
    }

    @Override
    public void roastingStarted(RoastingModel roastingModel) {
        startStopRoastingTimer(
                appModel.getPreferences().getMaxRoastingTime() + (AppModel.AutoStartMode.AUTO_DETECTION.equals(appModel.getAutoStartMode()) ? 60000 : 0)
        );
        controlFutures.stream().forEach(f -> f.cancel(false));
        controlFutures.clear();
    }

    @Override
    public void roastingForced(RoastingModel roastingModel) {
        assert Platform.isFxApplicationThread();
        startStopRoastingTimer(appModel.getPreferences().getMaxRoastingTime() - roastingModel.getDuration().intValue());
        mainPanelController.getPrimaryButton().setGraphic(Icon.STOP.load());
        mainPanelController.getPrimaryButton().setText(Messages.m_("Stop"));
        mainPanelController.getPrimaryButton().setOnAction(createStopHandler());
        mainPanelController.getPrimaryButton().setTooltip(new Tooltip(Messages.m_("Stop"), KeyboardShortcut.SHIFT_ENTER));
        roastChartWrapper.getChart().setStartMarker(roastingModel.getStartOffset());
        state.setPhase(JavaFxApplicationState.Phase.ROASTING);
        betweenBatchManager.finishBetweenBatchModel();
    }

    @Override
    public void roastingAborted(RoastingModel roastingModel) {
        stopStopRoastingTimer();
    }

    @Override
    public void roastingStopped(RoastingModel roastingModel) {
        assert (Platform.isFxApplicationThread());
        stopStopRoastingTimer();
        roastChartWrapper.getChart().setEndMarker(roastingModel.getDuration());
        state.setPhase(JavaFxApplicationState.Phase.STOPPED);
        betweenBatchManager.roastingStopped(roastChartWrapper, roastingModel);
        PredictionPanel predictionPanel = roastChartWrapper.getPredictionPanel();
        predictionPanel.beanPredictionOnProperty().set(Boolean.FALSE);
        predictionPanel.firstCrackPredictionOnProperty().set(Boolean.FALSE);
        predictionPanel.flickPredictionOnProperty().set(Boolean.FALSE);
    }

    @Override
    public void roastingFinalized(RoastingModel roastingModel) {

    }

    @Override
    public void startDetected(RoastingModel model, Date startDate) {
        roastingManager.forceStart(model, startDate);
    }

    @Override
    public void truningPointDetected(RoastingModel model, Date turningPointDate) {
        model.setTurningPoint(turningPointDate);
        long time = turningPointDate.getTime() - model.getStartDate().getTime();
        Platform.runLater(() -> roastChartWrapper.getChart().addTimeMarker(time, Messages.m_("Turning point")));
    }

    @Override
    public void endDetected(RoastingModel model, Date endDate) {
        Platform.runLater(() -> {
            Alert alert = JavaFxUtil.createAlert(Alert.AlertType.WARNING, Messages.m_("Curve analyzer"), Messages.m_("End of roast detected! Do you want to stop roasting?"), "button--warning", ButtonType.YES, ButtonType.NO);
            alert.resultProperty().addListener(e -> {
                if (ButtonType.YES.equals(alert.getResult())) {
                    model.setEndDate(endDate);
                    stopRoasting();
                }
            });
            JavaFxUtil.center(application.getStage(), alert).show();
        });
    }

    @Override
    public void autoStart() {
        if (!mainPanelController.getAutoStartReady()) {
            return;
        }
        log.info("Roast Auto Start detected");
        if (state.getRoastInProgress()) {
            return;
        }

        Platform.runLater(() -> {
            mainPanelController.getPrimaryButton().requestFocus();
            startRoasting();
        });
    }

    @Override
    public void autoStop() {
        if (!mainPanelController.getAutoStartReady()) {
            return;
        }
        log.info("Roast Auto End detected");
        if (roastingModel != null && JavaFxApplicationState.Phase.ROASTING.equals(state.getPhase())) {
            Platform.runLater(this::stopRoasting);
            return;
        }
    }

    private void updateRoastInfo(Roast roast) {
        if (roastInfoWindow.isShowing()) {
            if (roast.getLot().getIdTag().equals(roastInfoPanel.getIdTag())) {
                showRoastInfo(roast);
            } else {
                Platform.runLater(() -> roastInfoWindow.toBack());
            }
        }
    }

    private void markRoastAsReference(Roast roast) {
        roastingManager.getExecutor().submit(new ProgressTask<Void>(application.getStage()) {
            @Override
            protected Void call() throws Exception {
                Date markDate = new Date();
                connection.markReference(roast.getProfile(), roast.getLot().getId());
                roast.setMarkedAsReferenceDate(markDate);
                try {
                    appModel.persistRoast(roast);
                } catch (IOException ex) {
                    throw new RuntimeException("Error persisting roast", ex);
                }
                return null;
            }
            @Override
            protected void succeeded() {
                updateRoastInfo(roast);
                syncData();
            }
            @Override
            protected void failed() {
                log.error("Error marking reference", getException());
                JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"), Messages.m_("Error marking reference:") + " " + getException().getMessage());
            }
        });
    }

    private void resetAxesOnAction(ActionEvent e) {
        resetChartAxes();
    }

    private void openPasswordForgottenPage(URI passwordForgottenUri, ActionEvent e) {
        application.getHostServices().showDocument(passwordForgottenUri.toString());
    }

    private void updateBetweenBatchOffset(ObservableValue<? extends Long> observable, Long oldValue, Long newValue) {
        appModel.getBetweenBatchModel().setOffset(newValue - roastingModel.getDuration());
    }

    private void finishRoastingOnAction(ActionEvent e) {
        finishRoasting();
    }

    private void switchProfileIfChanged(ObservableValue<? extends Profile> observable, Profile oldValue, Profile newValue) {
        if (oldValue != newValue) {
            switchProfile(newValue);
        }
        profilePopup.hide();
    }

    private void abortRoastingOnAction(ActionEvent e) {
        abortRoasting();
    }

    private void forceStartOnAction(ActionEvent e) {
        forceStart();
    }

    private void togglePredictionListener(CurveModel curveModel, CurvePredictionListener predictionListener, ObservableValue value, Boolean oldValue, Boolean newValue) {
        if (!newValue) {
            curveModel.removeListener(predictionListener);
            predictionListener.clear();
            roastChartWrapper.getChart().removePredictionAnnotation();
        } else {
            curveModel.addListener(predictionListener);
        }
    }

    private void showMachinePreferencesOnAction(ActionEvent e) {
        showMachinePreferences();
    }

    private void showChartPreferencesOnAction(ActionEvent e) {
        showChartPreferences();
    }

    private void onPrimaryClick(MouseEvent e) {
        if (e.getButton() == MouseButton.PRIMARY) {
            if (mainPanelController.isConnectedOveride() && JavaFxApplicationState.Phase.SETUP.equals(state.getPhase())) {
                e.consume();
                mainPanelController.getPrimaryButton().fire();
            }
        }
    }

    private void startRoastingOnAction(ActionEvent e) {
        startRoasting();
    }

    private void startRoastingOnClick(ActionEvent e) {
        startRoasting();
    }

    private void replayRoastingOnAction(ActionEvent e) {
        replayRoasting();
    }

    private void storeSplitterBbpToStart(SplitPane splitterBbpToStart, ObservableValue observableValue, Number oldValue, Number newValue) {
        componentManager.store(splitterBbpToStart, "splitterBbpToStart");
    }

    private void storeSplitterCenterToRight(SplitPane splitterCenterToRight, ObservableValue observableValue, Number oldValue, Number newValue) {
        componentManager.store(splitterCenterToRight, "splitterCenterToRight");
    }

    private void restoreSplitterReferencesToChannels(SplitPane splitterReferencesToChannels, ChangeListener splitterReferencesToChannelsPositionListener, ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
        if (newValue) {
            componentManager.restore(splitterReferencesToChannels, "splitterReferencesToChannels", 0.0);
            splitterReferencesToChannels.getDividers().get(0).positionProperty().addListener(splitterReferencesToChannelsPositionListener);
        } else {
            splitterReferencesToChannels.getDividers().get(0).positionProperty().removeListener(splitterReferencesToChannelsPositionListener);
        }
    }

    private void storeSplitterReferencesToChannels(SplitPane splitterReferencesToChannels, ObservableValue observableValue, Number oldValue, Number newValue) {
        componentManager.store(splitterReferencesToChannels, "splitterReferencesToChannels");
    }
}
