/*
 * Runs the between-batch recording that follows each roast, keeping the app's current
 * BetweenBatchModel and UnsavedBetweenBatchLog (held in AppModel) in step with roast events.
 * initBetweenBatchModel registers a new model with the MeasurementHub so it receives samples,
 * mirrors its comments onto the between-batch chart and can attach the alarm service. When a roast
 * ends, syncBetweenBatchModel fills the model's curves from the roast. When the next roast starts,
 * switchBetweenBatchLog saves or discards the previous log and opens a new one, and
 * finishBetweenBatchModel detaches the model and stores it in that log. updateBetweenBatchTime
 * drives the timer and, past 15 minutes, stops recording and publishes a warning whose action
 * restarts it. The stopped flag in JavaFxApplicationState and the one on the model are set
 * together by the stop and reset paths.
 */
package org.pelviria.roastingintelligence;

import com.pelviria.roastingintelligence.model.alarms.AlarmTriggeringPhase;
import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.model.notification.NotificationType;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.ui.AlarmController;
import com.pelviria.roastingintelligence.ui.JavaFxApplicationState;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.ToastNotificationController;
import com.pelviria.roastingintelligence.ui.chart.BetweenBatchChartWrapper;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.CommentPopupHeader;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.AlarmsUtil;
import com.pelviria.roastingintelligence.ui.util.ChartUtils;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.SortedMap;
import java.util.function.Consumer;

import javafx.beans.InvalidationListener;
import javafx.event.ActionEvent;
import javafx.geometry.Point2D;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.model.impl.AbstractCurveModel;
import org.pelviria.roastingintelligence.model.impl.StartEndPointCurveModel;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.jfree.chart.fx.ChartViewer;

public class BetweenBatchManager {
    private final Log log = LogFactory.getLog(BetweenBatchManager.class);

    private final RoastingIntelligenceApp          application;
    private final AlarmController                  alarmController;
    private final MeasurementHub                   measurementHub;
    private final MainPanelController              mainPanelController;
    private final JavaFxApplicationState           state;
    private final AppModel                         appModel;
    private final ToastNotificationController      toastNotificationController;
    /**
     * Taken from the application-wide singleton registry when the manager is constructed, not
     * passed in like the other collaborators.
     */
    private final NotificationBusService           notificationBusService = RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);

    public BetweenBatchManager(RoastingIntelligenceApp application, 
                               AlarmController alarmController, 
                               MeasurementHub measurementHub, 
                               MainPanelController mainPanelController, 
                               JavaFxApplicationState state, 
                               AppModel appModel,
                               ToastNotificationController toastNotificationController) {
        this.application = application;
        this.alarmController = alarmController;
        this.measurementHub = measurementHub;
        this.mainPanelController = mainPanelController;
        this.state = state;
        this.appModel = appModel;
        this.toastNotificationController = toastNotificationController;
    }

    /**
     * Moves the model start to 1 s after the roast's effective end and reconciles each roast
     * channel's between-batch root curve with it. Example: roast ends at 600000 ms, so startTime
     * is 601000; if the between-batch curve starts at 605000, the roast tail from 601000 is merged
     * in, while if it starts at or before 600000, all keys up to 600000 are dropped. Requires the
     * between-batch model to have a curve for every roast channel name, because getCurveModel
     * looks curves up by name.
     */
    public void syncBetweenBatchModel(AppModel appModel, RoastingModel roastingModel) {
        BetweenBatchModel betweenBatchModel = appModel.getBetweenBatchModel();
        betweenBatchModel.setStartDate(new Date(roastingModel.getEffectiveEndDate().getTime() + 1000)); // +1s after roasting end
        for (Channel channel : roastingModel.getChannels()) {
            CurveModel roastCurve = roastingModel.getCurveModel(channel).getRootModel();
            CurveModel betweenBatchCurveModel = betweenBatchModel.getCurveModel(channel);
            CurveModel betweenBatchRootCurveModel = betweenBatchCurveModel.getRootModel();
            Long startTime = betweenBatchModel.getStartDate().getTime();
            // An empty between-batch curve skips both branches and can still receive a first point
            // at startTime further down.
            if (!betweenBatchRootCurveModel.getValues().isEmpty()) {
                if (startTime < betweenBatchRootCurveModel.getValues().firstKey()) {
                    betweenBatchRootCurveModel.getValues().putAll(roastCurve.tailCurve(startTime));
                    betweenBatchRootCurveModel.fireCurveChanged();
                } else if (roastingModel.getEffectiveEndDate().getTime() >= betweenBatchRootCurveModel.getValues().firstKey()) {
                    // remove all values up to and including the roasting end date
                    Iterator<Long> it = betweenBatchRootCurveModel.getValues().keySet().iterator();
                    // Removal goes through the iterator because changing the key set directly
                    // while iterating it would throw ConcurrentModificationException.
                    while (it.hasNext()) {
                        if (it.next() <= roastingModel.getEffectiveEndDate().getTime()) {
                            it.remove();
                        }
                    }
                    betweenBatchRootCurveModel.fireCurveChanged();
                }
            }
            // Only curves built with a StartEndPointCurveModel layer (interpolated temperature
            // channels in BetweenBatchModel) take this step; their start time is set to the roast
            // end, 1 s before startTime.
            Optional.ofNullable(betweenBatchCurveModel.getModel(StartEndPointCurveModel.class)).ifPresent(model -> {
                AbstractCurveModel.addLowerEntry(startTime, roastCurve.getValues(), betweenBatchRootCurveModel.getValues());
                model.setStartTime(roastingModel.getEffectiveEndDate().getTime());
            });
            // Fires even when neither branch above changed anything, so listeners always refresh.
            betweenBatchRootCurveModel.fireCurveChanged();
            // When no sample sits exactly at startTime, the roast value at the key
            // AbstractCurveModel.lowerKey returns for startTime is copied to startTime; nothing is
            // written if either lookup yields null.
            if (!betweenBatchCurveModel.getValues().containsKey(startTime)) {
                Optional.ofNullable(AbstractCurveModel.lowerKey(roastCurve.getValues(), startTime)).ifPresent(lowerKey -> {
                    Optional.ofNullable(roastCurve.getValue(lowerKey)).ifPresent(value -> {
                        betweenBatchRootCurveModel.getValues().put(startTime, value);
                        betweenBatchRootCurveModel.fireCurveChanged();
                    });
                });
            }
        }
    }

    
    /**
     * Closes the current log against the roast that is starting and replaces it with a fresh one.
     * The old log is saved only when its previous and next batch dates differ, it is not empty and
     * its duration is at most 15 minutes; otherwise it is logged and dropped. A new log is created
     * in every case, constructed with this roast's effective start and starting 1 s after its
     * effective end.
     */
    public void switchBetweenBatchLog(AppModel appModel, RoastingModel roastingModel) {
        UnsavedBetweenBatchLog currentBetweenBatchLog = appModel.getBetweenBatchLog();
        if (currentBetweenBatchLog != null) {
            // The next batch date is this roast's effective start, which the following equality
            // check compares against.
            currentBetweenBatchLog.setNextBatchDate(roastingModel.getEffectiveStartDate());
            if (!currentBetweenBatchLog.getPreviousBatchDate().equals(currentBetweenBatchLog.getNextBatchDate())) {
                BetweenBatchModel betweenBatchModel = currentBetweenBatchLog.getBetweenBatchModel();
                // A stopped model (time limit reached or stopped by the user) gets no top-up from
                // the roast data.
                if (!betweenBatchModel.isStopped()) {
                    // Save last values
                    betweenBatchModel.getChannels().forEach(channel -> {
                        // Get between batch curve model
                        CurveModel betweenBatchCurveModel = betweenBatchModel.getCurveModel(channel).getRootModel();
                        // Get roasting curve model
                        CurveModel roastingCurveModel = roastingModel.getCurves().get(channel.getName()).getRootModel();
                        // Return if no roasting curve exists
                        if (roastingCurveModel.getValues().isEmpty()) {
                            // Returning from the lambda only skips this channel; the remaining
                            // channels are still processed.
                            return;
                        }
                        // Find first value at or after the roasting start
                        SortedMap<Long, Double> roastingCurveAfterStart = roastingCurveModel.getValues().tailMap(roastingModel.getEffectiveStartDate().getTime());
                        if (roastingCurveAfterStart.isEmpty()) {
                            return;
                        }
                        Long nextKeyAfterStart = roastingCurveAfterStart.firstKey();
                        // Copy all values up to start
                        betweenBatchCurveModel.getValues().putAll(roastingCurveModel.getValues().headMap(nextKeyAfterStart + 1000));
                        betweenBatchCurveModel.fireCurveChanged();
                    });
                }
                // Normalize curves
                currentBetweenBatchLog.normalizeCurves(appModel);
                // Save log
                if (currentBetweenBatchLog.isEmpty() || currentBetweenBatchLog.getDuration() > 15 * 60 * 1000L) {
                    // Do not save empty or grace time exceeded logs
                    log.info("Discarding between batch log with duration " + currentBetweenBatchLog.getDuration());
                } else {
                    // A failed save is only logged, and the old log is replaced below regardless.
                    try {
                        appModel.getRoastPersister().saveBetweenBatchLog(currentBetweenBatchLog);
                    } catch (Exception ex) {
                        log.error("Error saving between batch log", ex);
                    }
                }
            } else {
                log.info("Discarding empty between batch log");
            }
        }
        Long betweenBatchLogStart = roastingModel.getEffectiveEndDate().getTime() + 1000; // +1s after roasting end
        currentBetweenBatchLog = new UnsavedBetweenBatchLog(roastingModel.getEffectiveStartDate());
        currentBetweenBatchLog.setStartDate(new Date(betweenBatchLogStart));
        appModel.setBetweenBatchLog(currentBetweenBatchLog);
    }

    /**
     * Stores the model's start date, the model itself and its comments in the log; the comments
     * are added to whatever the log already holds.
     */
    public void updateBetweenBatchLog(UnsavedBetweenBatchLog betweenBatchLog, BetweenBatchModel betweenBatchModel) {
        // Update between batch log
        betweenBatchLog.setStartDate(betweenBatchModel.getStartDate());
        betweenBatchLog.setBetweenBatchModel(betweenBatchModel);
        betweenBatchLog.getComments().addAll(betweenBatchModel.getComments());
    }

    
    /**
     * Creates the model for the active channels and enabled control states and registers it with
     * the MeasurementHub so incoming samples reach its put and putState. It then mirrors comment
     * changes onto the between-batch chart, clears the stopped flag and, only when the
     * sound-alarm-on-events preference is set, attaches the alarm service for the BETWEEN_BATCHES
     * phase.
     */
    public void initBetweenBatchModel(Date startDate) {
        // Initialize between batch model
        BetweenBatchModel betweenBatchModel = new BetweenBatchModel(appModel.getPreferences(), startDate, appModel.getActiveChannels(), appModel.getEnabledStates());
        appModel.setBetweenBatchModel(betweenBatchModel);
        measurementHub.addModel(betweenBatchModel);
        // Add comment listener
        betweenBatchModel.addCommentListener(new CommentListener() {
            @Override
            public void commentAdded(RoastingComment comment) {
                // Comments are anchored to the "beanTemperature" series, the same key
                // BetweenBatchModel uses for its primary curve.
                mainPanelController.getBetweenBatchChart().addComment(comment, "beanTemperature");
            }

            @Override
            public void commentUpdated(RoastingComment comment) {
                mainPanelController.getBetweenBatchChart().updateComment(comment);
            }

            @Override
            public void commentRemoved(RoastingComment comment) {
                mainPanelController.getBetweenBatchChart().removeComment(comment, "beanTemperature");
            }
        });
        // Update state
        state.setBetweenBatchStopped(false);
        // Start between batch alarm service if sound alarm on events feature is enabled
        if (appModel.getPreferences().isSoundAlarmOnEventsEnabled()) {
            alarmController.getAlarmService().attach(betweenBatchModel, AlarmTriggeringPhase.BETWEEN_BATCHES);
        }
    }

    /**
     * Removing the model from the hub ends its sample feed; it is copied into the current log only
     * if a log exists, then cleared from AppModel so abortRoasting or a later init can create a
     * new one.
     */
    public void finishBetweenBatchModel() {
        // Get between batch model
        BetweenBatchModel betweenBatchModel = appModel.getBetweenBatchModel();
        if (betweenBatchModel != null) {
            // Stop it
            measurementHub.removeModel(betweenBatchModel);
            // Store between batch model into the current log
            if (appModel.getBetweenBatchLog() != null) {
                updateBetweenBatchLog(appModel.getBetweenBatchLog(), betweenBatchModel);
            }
            // Unset model so a new one can be created
            appModel.setBetweenBatchModel(null);
        }
    }
    
    /**
     * While recording is running, the reset needs confirmation in a warning dialog whose OK button
     * reads "Reset timer"; once stopped, it resets straight away. The restart action of the
     * time-exceeded notification also lands here, and since the model is then stopped, that path
     * resets without asking.
     */
    public void resetBetweenBatchLog(ActionEvent ae) {
        if (!state.isBetweenBatchStopped()) {
            Alert alert = JavaFxUtil.createAlert(Alert.AlertType.WARNING, Messages.m_("Reset between batch timer"), Messages.m_("Are you sure you want to continue?\n\nThe timer will start again from 00:00 and the between batch data recorded so far will be lost."), "button--warning", ButtonType.CANCEL, ButtonType.OK);
            alert.getDialogPane().setMaxWidth(400);
            ((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(Messages.m_("Reset timer"));
            // The cast selects the InvalidationListener overload of addListener; the result
            // changes when the dialog closes, and only OK triggers the reset, so Cancel leaves the
            // data untouched.
            alert.resultProperty().addListener((InvalidationListener) e -> {
                if (ButtonType.OK.equals(alert.getResult())) {
                    resetBetweenBatchLog();
                }
            });
            JavaFxUtil.applyButtonStyles(alert, "button--warning");
            JavaFxUtil.center(application.getStage(), (Dialog) alert).showAndWait();
        } else {
            // No confirmation needed because the between batch protocol is already stopped
            resetBetweenBatchLog();
        }
    }

    /**
     * Requires a current between-batch model. BetweenBatchModel.reset clears its data, clears its
     * own stopped flag and moves its start to the next whole second; this method clears the state
     * flag, hides the time-exceeded toast by its tag and, if the preference is set, attaches the
     * alarm service again.
     */
    private void resetBetweenBatchLog() {
        appModel.getBetweenBatchModel().reset();
        state.setBetweenBatchStopped(false);
        toastNotificationController.hide("between-batch-tag");
        if (appModel.getPreferences().isSoundAlarmOnEventsEnabled()) {
            // Re-attach alarm service
            alarmController.getAlarmService().attach(appModel.getBetweenBatchModel(), AlarmTriggeringPhase.BETWEEN_BATCHES);
        }
    }

    public void stopBetweenBatchLog(ActionEvent ae) {
        stopBetweenBatchLog();
    }

    /**
     * Both flags are set; a stopped model ignores further put and putState calls, so recording
     * freezes while the data already collected is kept.
     */
    private void stopBetweenBatchLog() {
        state.setBetweenBatchStopped(true);
        appModel.getBetweenBatchModel().setStopped(true);
    }

    /**
     * Recording stops in every case, but the warning is published only when the between-batch
     * protocol preference is enabled. The "between-batch-tag" tag lets reset and
     * switchToProgressPanel hide this toast later.
     */
    private void stopBetweenBatchLogAndNotify() {
        stopBetweenBatchLog();
        if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
            notificationBusService.publish(
                Notification.builder(NotificationType.WARNING)
                    .withTitle(Messages.m_("Between batch time exceeded"))
                    .withMessage(Messages.m_("The recording limit of {0} minutes was exceeded and the between batch protocol is now stopped.", 15L))
                    .withProperty("tag", "between-batch-tag")
                    .withProperty("action", new ActionBuilder(Messages.m_("Restart between batch protocol"), (Consumer<ActionEvent>) this::resetBetweenBatchLog).build())
                    .build(),
                "between-batch");
        }
    }
    
    /**
     * Hides the time-exceeded toast and detaches the comments sliding panel from the model's
     * comment events; does nothing when there is no model.
     */
    public void switchToProgressPanel() {
        // Hide between batch time exceeded notification
        if (appModel.getBetweenBatchModel() != null) {
            toastNotificationController.hide("between-batch-tag");
            appModel.getBetweenBatchModel().removeCommentListener(mainPanelController.getCommentsSlidingPanel());
        }
    }

    /**
     * With a model present, builds a comment popup bound to it, whose handler opens through
     * showBetweenBatchCommentPopup, and points the comments panel at the model. The sidebar button
     * is shown only when the protocol is enabled and disabled while no model exists.
     */
    public void switchToStartPanel() {
        if (appModel.getBetweenBatchModel() != null) {
            // Init comment event pop over
            CommentPopupHeader header = new CommentPopupHeader();
            CommentPopupContent commentContent = new CommentPopupContent(appModel.getPreferences(), appModel.getBetweenBatchModel(), header);
            PopOverHandler<CommentPopupContent> betweenBatchEventHandler = new PopOverHandler<>(
                    header,
                    commentContent,
                    this::showBetweenBatchCommentPopup);
            mainPanelController.setBetweenBatchChartHandler(betweenBatchEventHandler);

            // Init comment event panel
            mainPanelController.getCommentsSlidingPanel().init(appModel.getBetweenBatchModel());
        }

        mainPanelController.getCommentsSidebarButton().setVisible(appModel.getPreferences().isBetweenBatchProtocolEnabled());
        mainPanelController.getCommentsSidebarButton().setDisable(appModel.getBetweenBatchModel() == null);
    }

    /**
     * Requires a current model, which holds because the popup handler is only created in
     * switchToStartPanel when one exists. The time field is prefilled with the model duration,
     * clamped to 0 because the duration is negative before the first sample. Event buttons are the
     * fixed list ["gas", "airflow"] intersected with the enabled popup events, keeping the fixed
     * order. Example: enabled {"airflow", "charge"} leaves ["airflow"].
     */
    public void showBetweenBatchCommentPopup(PopOverHandler<CommentPopupContent> popup, Point2D position) {
        long time = appModel.getBetweenBatchModel().getDuration();

        // Determine which buttons to show
        List<String> events = new ArrayList<String>(Arrays.asList("gas", "airflow"));
        // Filter events based on user settings
        events.retainAll(Arrays.asList(appModel.getPreferences().getEnabledEventsPopup()));

        CommentPopupContent commentPopupContent = popup.getContentNode();
        commentPopupContent.getTimeInput().setValue(time > 0 ? time : 0);
        commentPopupContent.updateEventButtons(events.toArray(new String[0]));
        commentPopupContent.toFront();

        popup.show(mainPanelController.getBetweenBatchPanel(), position);
    }

    /**
     * Elapsed time is hub time minus model start. Example: start 1000000 ms and hub time 1900001
     * ms give 900001, which exceeds 900000, so recording stops and the warning is sent. The
     * stopped flag then fails the outer check, so the message is not repeated.
     */
    public void updateBetweenBatchTime() {
        if (appModel.getBetweenBatchModel() != null && !state.isBetweenBatchStopped()) {
            long betweenBatchTime = measurementHub.getTime() - appModel.getBetweenBatchModel().getStartDate().getTime();
            
            // Update timer
            mainPanelController.getBetweenBatchTimerLabel().setTime(betweenBatchTime > 0 ? betweenBatchTime : 0);
            
            // only when between_batch_time grace time is exceeded stop between_batch_time recorder
            if (betweenBatchTime > 15 * 60 * 1000L && !state.isBetweenBatchStopped()) { // Display message only once
                stopBetweenBatchLogAndNotify();
            }
        }
    }
    
    /**
     * With the protocol enabled, the roast chart is widened to leave at least 4 minutes after the
     * roast and gets an annotation for the 15-minute window. Example: a 720000 ms roast gives an
     * upper bound of 720 + 240 = 960 (computed in seconds) and an annotation from 720000 to
     * 1620000 (in milliseconds).
     */
    public void roastingStopped(RoastChartWrapper roastChartWrapper, RoastingModel roastingModel) {
        if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
            long minBetweenBatchUpperBound = roastingModel.getDuration() / 1000 + 4 * 60;
            if (roastChartWrapper.getChart().getTimeRangeUpperBound() < minBetweenBatchUpperBound) {
                roastChartWrapper.getChart().setTimeRangeUpperBound(minBetweenBatchUpperBound);
            }
            roastChartWrapper.getChart().setBetweenBatchAnnotation(roastingModel.getDuration(), roastingModel.getDuration() + 15 * 60 * 1000L);
        }
    }

    /**
     * Handles two cases. With a model but no log, the model is finished without being stored,
     * since there is no log to hold it. With a log but no model, a new model starts at the next
     * whole second and the timer is shown or hidden according to the protocol preference. When
     * both are present or both absent, nothing happens.
     */
    public void abortRoasting() {
        if (appModel.getBetweenBatchLog() == null && appModel.getBetweenBatchModel() != null) {
            finishBetweenBatchModel();
        } else if (appModel.getBetweenBatchLog() != null && appModel.getBetweenBatchModel() == null) {
            // Initialize between batch model
            Date startDate = new Date(MathUtil.floorLong(NanoTime.currentTimeMillis() + 1000, 1000)); // Round to next second
            initBetweenBatchModel(startDate);
            // Start timer
            if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
                mainPanelController.showBetweenBatchTimer(0L);
            } else {
                mainPanelController.hideBetweenBatchTimer();
            }
        }
    }

    /**
     * Restores the between-batch chart zoom, doing nothing when the chart wrapper or its viewer is
     * not yet present.
     */
    public void resetChartAxes() {
        BetweenBatchChartWrapper wrapper = mainPanelController.getBetweenBatchPanel().getChartWrapper();
        if (wrapper != null) {
            ChartViewer viewer = wrapper.getChartViewer();
            if (viewer != null) {
                ChartUtils.restoreZoom(viewer);
            }
        }
    }

    /**
     * Works on the AppModel passed in rather than the field. The alarm border handler is added
     * only when a between-batch model exists and the protocol is enabled; nothing is removed
     * otherwise.
     */
    public void settingsChanged(AppModel appModel) {
        if (appModel.getBetweenBatchModel() != null && appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
            AlarmsUtil.addAlarmsBorderHandler(mainPanelController.getBetweenBatchPanel().getChartWrapper(), alarmController);
        }
    }
}
