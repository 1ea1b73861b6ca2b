package com.pelviria.roastingintelligence.ui;
import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.CommentLabel;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.ProgressMonitor;
import com.pelviria.util.model.Unit;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.BetweenBatchManager;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.ocpsoft.prettytime.PrettyTime;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener,
        RoastingAnalyzerListener, SettingsListener, AutoStartListener {

    public static final String REFERENCE_CURVE_NAME = "Perfect " + m_("beanTemperature");

    private final Log log = LogFactory.getLog(JavaFxController.class);
    private final PrettyTime prettyTime = new PrettyTime();
    private final RoastingIntelligenceApp application;
    private final JavaFxApplicationState state = new JavaFxApplicationState();

    private final AppModel appModel;
    private final RoastingManager roastingManager;
    private BetweenBatchManager betweenBatchManager;
    private final NotificationBusService notificationBusService = RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);

    private MeasurementHub measurementHub;

    private volatile RoastingModel roastingModel;

    private MainPanelController mainPanelController;
    private RoastChartWrapper roastChartWrapper;
    private FinishPanel finishPanel;

    // Status Updates

    private void onStopClicked(ActionEvent e) {
        stopRoasting();
    }


    private void onTimelineTick(ActionEvent e) {

        String lastSynced = appModel.getSyncTime() > 0
                ? prettyTime.format(new Date(appModel.getSyncTime()))
                : m_("Never");
        notificationBusService.publish(Notification.of(m_("Last synced: {0}", lastSynced)), "system-status-synchronization-date");

        Measure ambientTemperature = measurementHub.getAmbientTemperature();
        if (ambientTemperature != null) {
            Measure measure = ambientTemperature.toUnit(appModel.getPreferences().getPreferredUnit(Unit.CELSIUS));
            String value = String.format("%s %.1f%s",
                    m_("Ambient temperature: "), measure.getAmount(), m_(measure.getUnit()));
            notificationBusService.publish(Notification.of(value), "system-status-ambient-temperature");
        }

        if (roastingModel != null && roastingModel.getEndDate() == null) {
            mainPanelController.updateStatusPanels(roastingModel);
        } else {
            mainPanelController.updateStatusPanels(measurementHub);
        }
        betweenBatchManager.updateBetweenBatchTime();

        if (roastingModel != null) {

            long duration;
            if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
                duration = finishPanel.getEndTime() - finishPanel.getStartTime();
            } else {
                duration = roastingModel.getDuration();
            }
            mainPanelController.getTimerLabel().setTime(duration);

            final Roast reference = roastingModel.getData().getReferences().get(roastingModel.getRoast().getProfile());
            if (reference != null && roastingModel.getCurves().containsKey("beanTemperature")) {

                mainPanelController.getCommentsPanel().setVisible(true);
                // Display the upcoming comments plus the most recent past comment
                Collection<RoastingComment> comments = reference.getCommentsWithControl();
                List<RoastingComment> upcomingComments = comments.stream()
                        .filter(c -> appModel.isCommentEnabledInSidebar(c))
                        .filter(c -> c.getTime() >= duration)
                        .collect(Collectors.toList());
                int expectedMaxComments = upcomingComments.size() + 1;
                initUpcomingCommentsPanel(expectedMaxComments);

                VBox commentsPanel = mainPanelController.getUpcomingCommentsPanel();
                Measure currentTemp = roastingModel.getTempAtTime(duration);
                CommentLabel pastCL = (CommentLabel) commentsPanel.getChildren().get(0);
                comments.stream()
                        .filter(c -> appModel.isCommentEnabledInSidebar(c))
                        .filter(c -> c.getTime() < duration)
                        .sorted(Collections.reverseOrder(new RoastingComment.TimeComparator()))
                        .limit(1)
                        .findFirst()
                        .ifPresentOrElse(c -> {
                            Measure commentTemperature1 = Optional.ofNullable(reference.getTempAtTime(c.getTime()))
                                    .map(m -> m.toUnit(appModel.getPreferences().getUnit(Unit.CELSIUS))).orElse(null);
                            pastCL.init(c, commentTemperature1, roastingModel, duration, state);
                        }, pastCL::reset);

                // Init the comments
                for (int i = expectedMaxComments - 1; i >= 1; i--) {
                    CommentLabel cLabel = (CommentLabel) commentsPanel.getChildren().get(i);
                    if (i <= upcomingComments.size()) {
                        RoastingComment comment = upcomingComments.get(i - 1);
                        Measure commentTemperature = Optional.ofNullable(reference.getTempAtTime(comment.getTime()))
                                .map(m -> m.toUnit(appModel.getPreferences().getUnit(Unit.CELSIUS))).orElse(null);
                        cLabel.init(comment, commentTemperature, roastingModel, duration, state);
                    } else if (i == 1 && upcomingComments.isEmpty()) {
                        cLabel.reset();
                    } else {
                        commentsPanel.getChildren().remove(i);
                    }
                }

                if (appModel.getPreferences().isEventAutoMarking()) {
                    // Auto mark comments
                    for (RoastingComment comment : reference.getComments()) {
                        if (comment.getEvent() == null
                                || state.getAutoMarkedEvents().contains(comment.getEvent())
                                || Arrays.binarySearch(Defaults.EVENTS_AUTO_MARK, comment.getEvent()) < 0
                                || !appModel.isCommentEnabledInChart(comment)) {
                            continue;
                        }
                        if (roastingModel.getEventTime(comment.getEvent()) == null) {
                            if (roastingModel.getTurningPoint() != null) {
                                Measure commentTemp = reference.getTempAtTime(comment.getTime());
                                if (commentTemp != null && currentTemp.getAmount() >= commentTemp.getAmount()) {
                                    MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(
                                            roastingModel.getChannel("beanTemperature").getSourceFactory());
                                    Long commentTime = sourceFactory.getSamplingInterval() > 1000
                                            ? roastingModel.getTimeForTemp(commentTemp.getAmount()) : duration;
                                    addAutoComment(new RoastingComment(commentTime != null ? commentTime : duration,
                                            comment.getEvent(), comment.getText()));
                                }
                            } else {
                                if (duration >= comment.getTime()) {
                                    addAutoComment(comment.clone());
                                }
                            }
                            break;
                        }
                    }
                }

                // Remove passed reference comments from the chart
                if (appModel.getPreferences().isReferenceCommentHistoryHidden()) {
                    Long tpTime = reference.getEventTimes().get("turningPoint");
                    for (RoastingComment comment : reference.getComments()) {
                        if (comment.getEvent() != null
                                && Arrays.binarySearch(Defaults.EVENTS, comment.getEvent()) >= 0) {
                            continue;
                        }
                        if (appModel.getPreferences().isCommentingByTemp()
                                && tpTime != null && duration > tpTime && comment.getTime() > tpTime) {
                            Measure commentTemp = reference.getTempAtTime(comment.getTime());
                            if (commentTemp != null && currentTemp != null
                                    && currentTemp.getAmount() > commentTemp.getAmount()) {
                                roastChartWrapper.getChart().removeComment(comment, REFERENCE_CURVE_NAME);
                            }
                        } else {
                            if (duration > comment.getTime()) {
                                roastChartWrapper.getChart().removeComment(comment, REFERENCE_CURVE_NAME);
                            }
                        }
                    }
                }
            } else {
                mainPanelController.getCommentsPanel().setVisible(false);
            }


            AppModel.TimerType timerType = appModel.getPreferences().getTimerType();
            if (timerType != null && !AppModel.TimerType.NONE.equals(timerType)) {
                String text = m_("n/a");
                Long time = null;
                Long firstCrackTime = roastingModel.getEventTime("firstCrack");
                mainPanelController.getPercentageLabel().setVisible(firstCrackTime != null);
                if (firstCrackTime != null) {
                    text = m_("Development");
                    time = duration - firstCrackTime;
                    if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
                        time += finishPanel.getStartTime();
                    }
                    Measure developmentTimeRatio = roastingModel.calcDevelopmentTimeRatio(duration, time);
                    if (developmentTimeRatio != null) {
                        mainPanelController.getPercentageLabel().setPercentage(developmentTimeRatio.getAmount() / 100.0);
                    }
                } else if (AppModel.TimerType.MODULATION.equals(timerType)) {
                    Long colorChangeTime = roastingModel.getEventTime("colorChange");
                    if (colorChangeTime != null) {
                        text = m_("Maillard");
                        time = duration - colorChangeTime;
                        if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
                            time += finishPanel.getStartTime();
                        }
                    }
                }

                mainPanelController.getSecondaryTimerLabel().setVisible(time != null);
                if (time != null && time >= 0) {
                    mainPanelController.getSecondaryTimerLabel().setText(text);
                    mainPanelController.getSecondaryTimerLabel().setTime(time);
                }

                if (AppModel.TimerType.MODULATION.equals(timerType)) {
                    updateModulationStages();
                }
            }
        } else {
            mainPanelController.getCommentsPanel().setVisible(false);
        }
    }



    private class ConfirmStopHandler implements EventHandler<ActionEvent> {

        private final EventHandler<ActionEvent> delegate;

        private Animation animation;

        private String text;

        private Date stopDate;

        ConfirmStopHandler(EventHandler<ActionEvent> delegate) {
            this.delegate = delegate;
        }


        public void reset(Button button) {
            if (animation != null) {
                animation.stop();
                animation = null;

                button.setText(text);
                button.setStyle(null);
            }
        }

        @Override
        public void handle(ActionEvent event) {
            Button button = (Button) event.getSource();
            if (this.animation == null) {
                stopDate = roastingManager.getCurrentEndDate(roastingModel);

                text = button.getText();
                button.setStyle("-fx-background-color: -fx-color-warning-50 !important");
                animation = new SequentialTransition(
                        new Timeline(new KeyFrame(Duration.ONE,
                                e -> button.setText(m_("Confirm in {0}", 3)))
                        ),
                        new Timeline(new KeyFrame(Duration.seconds(1),
                                e -> button.setText(m_("Confirm in {0}", 2)))
                        ),
                        new Timeline(new KeyFrame(Duration.seconds(1),
                                e -> button.setText(m_("Confirm in {0}", 1)))
                        ),
                        new Timeline(new KeyFrame(Duration.seconds(1),
                                e -> reset(button))
                        )
                );
                animation.play();
            } else {
                reset(button);

                roastingModel.setEndDate(stopDate);
                delegate.handle(event);
            }
        }
    }

    private class TouchScreenDetector implements EventHandler<TouchEvent> {

        private final Scene scene;

        TouchScreenDetector(Scene scene) {
            this.scene = scene;
        }

        @Override
        public void handle(TouchEvent event) {
            JavaFxUtil.setTouchScreenDetected(true);

            scene.removeEventFilter(TouchEvent.ANY, this);
        }
    }

    private class TaskUpdateMonitor extends ProgressMonitor<Collection<WorkerTask>> {

        TaskUpdateMonitor(Stage stage, CompletableFuture<Collection<WorkerTask>> future) {
            super(stage, future);
        }

        @Override
        public void failed() {
            log.error("Error updating tasks", getException());
            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                    m_("Error"), m_("Error updating task:") + " " + getException().getMessage());
        }
    }
}
