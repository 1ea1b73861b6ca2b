/*
 * Keeps a JavaFX list that mirrors the alarm service's alarms, plus a log of triggered alarms, and
 * wires both into the alarms sidebar. initializeAlarmSystem loads alarms from local storage, falls
 * back to the server, and converts measure targets to the user's units. It imports them with dirty
 * notifications paused, then registers this controller as a listener; later dirty changes are
 * saved locally and uploaded. Service change events are replayed on the JavaFX thread into the
 * alarm list. Each trigger event becomes a TriggeredAlarmHolder that drives a countdown bar, a
 * shared visual-alarm flag and an unacknowledged counter, and may publish a toast on the "alarm"
 * topic.
 */
package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.listener.AlarmsChangeEvent;
import com.pelviria.roastingintelligence.listener.AlarmsChangeListener;
import com.pelviria.roastingintelligence.listener.TriggeredAlarmEvent;
import com.pelviria.roastingintelligence.listener.TriggeredAlarmListener;
import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.model.alarms.AlarmTriggeringPhase;
import com.pelviria.roastingintelligence.model.alarms.AlarmType;
import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.model.notification.NotificationType;
import com.pelviria.roastingintelligence.service.AlarmService;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.service.StorageService;
import com.pelviria.roastingintelligence.service.impl.AlarmServiceImpl;
import com.pelviria.roastingintelligence.ui.audio.SoundManager;
import com.pelviria.roastingintelligence.ui.components.EmptyStateList;
import com.pelviria.roastingintelligence.ui.layout.AlarmsSidebar;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ListView;
import javafx.util.Duration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.controlsfx.control.action.Action;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.service.impl.JsonReader;
import org.pelviria.roastingintelligence.util.Messages;

public class AlarmController implements AlarmsChangeListener, TriggeredAlarmListener {

    /**
     * Key put into the alarm ListView's properties when the Add button appends a new row, so the
     * cell editor can tell it is editing a fresh entry; both the commit and the cancel handler
     * remove it again.
     */
    public static final String CREATED_ALARM_PROPERTY = "created-alarm";
    /**
     * MessageFormat patterns where "#0" prints a whole number without grouping; with 5 alarms, 3
     * of them enabled, the manage footer reads "3 of 5 active alerts".
     */
    private static final String LOG_MESSAGE_FORMAT = "{0,number,#0} triggered alerts";
    private static final String MANAGE_MESSAGE_FORMAT = "{0,number,#0} of {1,number,#0} active alerts";
    /**
     * Used both as the toast's hide-after delay and as the length of each holder's progress
     * timeline, so the countdown bar empties as the toast disappears.
     */
    private static final Duration VISUAL_NOTIFICATION_DURATION = Duration.millis(10000);

    private static final Log LOG = LogFactory.getLog(AlarmController.class);

    /**
     * User-managed alarms triggered when roasting, kept in sync with the alarm service.
     */
    private final ObservableList<Alarm> alarms = FXCollections.observableArrayList();
    /**
     * Alarms that have been triggered while roasting.
     */
    private final ObservableList<TriggeredAlarmHolder> triggeredAlarms = FXCollections.observableArrayList();

    /**
     * Incremented once per holder in its constructor and decremented once when it is dismissed or
     * removed undismissed; clearTriggeredAlarms resets it to 0.
     */
    private final IntegerProperty unacknowledgedTriggeredAlarms = new SimpleIntegerProperty(0);

    private final BooleanProperty visualAlarmEngaged = new SimpleBooleanProperty(false);
    /**
     * Number of holders whose visual timeline has not finished yet; visualAlarmEngaged goes false
     * only when this drops back to 0.
     */
    private final AtomicInteger visualTriggeringAlarmsCount = new AtomicInteger(0);

    /**
     * While true, triggered alarms are still logged, but no toast is published.
     */
    private final BooleanProperty toastNotificationSuspended = new SimpleBooleanProperty(false);

    private final AlarmService alarmService = new AlarmServiceImpl();
    /**
     * Read in alarmTriggered without taking the lock; volatile makes writes from the synchronized
     * setter visible there.
     */
    private volatile boolean toastNotificationEnabled = true;
    /**
     * Read when each toast is built, so a new action applies only to toasts published afterwards.
     */
    private AtomicReference<Action> toastNotificationAction = new AtomicReference<>();

    /**
     * Converts list of {@link Alarm} to current user units preferences
     * used in {@link Preferences}
     *
     * @param alarms list of alarms to convert
     * @param preferences user units preferences
     * @return list of alarms with user units preferences
     */
    private static List<Alarm> convertAlarmsUnit(List<Alarm> alarms, Preferences preferences) {
        // The result keeps the input order and length; only measure-based alarms whose saved unit
        // differs from the one preferences return are rebuilt, and every other alarm is passed
        // through as the same instance.
        List<Alarm> convertedAlarms = new ArrayList<>(alarms.size());
        for (Alarm alarm : alarms) {
            if (alarm.getType() == AlarmType.MEASURE_BASED) {
                Unit savedUnit = alarm.getTargetMeasure().getUnit();
                Unit userUnit = preferences.getUnit(savedUnit);
                // changed units?
                if (userUnit != savedUnit) {
                    // Copies the alarm through the builder and replaces only the target measure,
                    // which is converted to the user's unit.
                    convertedAlarms.add(
                        Alarm.alarmBuilder(alarm, true)
                            .withTargetMeasure(
                                alarm.getTargetMeasure().toUnit(userUnit)
                            )
                        .build()
                    );
                    // Skips the add below so the unconverted original is not also added.
                    continue;
                }
            }
            convertedAlarms.add(alarm);
        }
        return convertedAlarms;
    }

    /**
     * Loads alarms preferences from server.
     *
     * @param connection the server connection
     * @return the alarms loaded from server or {@code null}
     */
    private static List<Alarm> loadAlarmsFromServer(CsarConnection connection) {
        // Three outcomes: null when the server returns no JSON, the parsed list, or an
        // IllegalStateException wrapping any transfer or parse failure. The caller relies on this
        // to tell "nothing stored" apart from "server failed".
        List<Alarm> alarms = null;
        String json = null;
        try {
            json = connection.loadAlarmsPreferences();
        } catch (Exception ex) {
            LOG.error("Error loading alarms from server", ex);
            throw new IllegalStateException("Error loading alarms from server", ex);
        }
        if (json == null) {
            LOG.info("No alarms found on server");
        } else {
            final JsonReader jsonReader = new JsonReader();
            try {
                alarms = jsonReader.readAlarms(new StringReader(json));
                LOG.info("Alarms loaded from server");
            } catch (Exception ex) {
                LOG.error("Error reading alarms from server", ex);
                throw new IllegalStateException("Error reading alarms from server", ex);
            }
        }
        return alarms;
    }


    @Override
    public void alarmsChanged(AlarmsChangeEvent event) {
        // The event is applied inside runLater because the alarm list backs the sidebar's
        // ListView; the event's lists are read there, not on the firing thread.
        Platform.runLater(() ->
        {
            final List<Alarm> changedAlarms = event.getChangedAlarms();
            final List<Integer> changedAlarmsIndexes = event.getChangedAlarmsIndexes();
            switch (event.getChangeType()) {
                case ADD:
                    // Indexes pair with alarms by position, and each insertion applies its index
                    // to the list as it stands after the previous insertions.
                    for (int i = 0; i < changedAlarms.size(); i++) {
                        alarms.add(changedAlarmsIndexes.get(i), changedAlarms.get(i));
                    }
                    break;
                case REMOVE:
                    // Iterating backwards keeps ascending indexes valid: for indexes [1, 3],
                    // removing 3 first leaves index 1 untouched, whereas removing 1 first would
                    // shift the old index-3 element to 2.
                    for (int i = changedAlarms.size() - 1; i >= 0; i--) {
                        // intValue() selects remove(int); passing the Integer would call
                        // remove(Object) and search for an equal element instead.
                        alarms.remove(changedAlarmsIndexes.get(i).intValue());
                    }
                    break;
                // Any other change type empties the mirror.
                default:
                    alarms.clear();
                    break;
            }
        });
    }

    @Override
    public void alarmTriggered(TriggeredAlarmEvent triggeredAlarmEvent) {
        // The holder is logged before the toast is built, because the toast's close action refers
        // to it.
        final TriggeredAlarmHolder holder = new TriggeredAlarmHolder(triggeredAlarmEvent);
        triggeredAlarms.add(holder);
        // Both switches must allow a toast: the enabled flag and the temporary suspension.
        if (toastNotificationEnabled && !isToastNotificationSuspended()) {
            // The close action stops this holder's countdown and sound, and the toast hides after
            // the same 10-second duration the countdown uses.
            RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class)
                .publish(
                    Notification.builder(NotificationType.INFO)
                        .withTitle(Messages.m_("Alert \"{0}\" triggered", triggeredAlarmEvent.getAlarm().toString()))
                        .withProperty("action", toastNotificationAction.get())
                        .withProperty("action-close", new ActionBuilder(event -> holder.clearVisualFeedback()).build())
                        .withProperty("hide-after", VISUAL_NOTIFICATION_DURATION)
                        .withProperty("position", Pos.TOP_RIGHT)
                    .build(),
                "alarm"
            );
        }
    }

    public void initializeAlarmSystem(final Preferences preferences, SyncService syncService, CsarConnection connection) {
        final StorageService storageService = RoastingIntelligenceApp.retrieveSingleton(StorageService.class);

        // Registered before the import, but dirty notifications are switched off during it, so
        // loading does not write the file back or upload it. Upload runs even when the local save
        // fails and the error alert is shown.
        alarmService.addPropertyChangeListener("dirty", e -> {
            boolean saveNeeded = (Boolean) e.getNewValue();
            if (saveNeeded) {
                // ok, store alarms
                try {
                    storageService.saveAlarms(alarmService.exportTo());
                } catch (IOException ioex) {
                    LOG.error("Unable to write alarms file", ioex);
                    JavaFxUtil.showAlert(
                        Alert.AlertType.ERROR,
                        null,
                        Messages.m_("Error saving alarms"),
                        Messages.m_("The alarms file could not be written.")
                    );
                }
                // upload alarms to server
                syncService.uploadAlarms();
            }
        });
        // disable dirty notifications while importing
        alarmService.setDirtyNotificationEnabled(false);
        // create the list of alarms
        boolean createDefaultAlarms = false;
        // Separates "server failed" from "server has nothing". After a failure, the empty list is
        // used but no default alarms are created.
        boolean serverLoadFailed = false;
        // load from local storage
        List<Alarm> alarms = storageService.loadAlarms();
        // not loaded?
        if (alarms == null) {
            // load from server
            List<Alarm> alarmsOnServer;
            try {
                alarmsOnServer = loadAlarmsFromServer(connection);
            } catch (IllegalStateException ex) {
                // The failure is already logged by loadAlarmsFromServer, so it is only recorded
                // here.
                alarmsOnServer = null;
                serverLoadFailed = true;
            }
            // not found on server?
            if (alarmsOnServer == null) {
                // do we have to create the default alarms?
                createDefaultAlarms = !serverLoadFailed && preferences.isSoundAlarmOnEventsEnabled();
                // ok, simply create with an empty list
                alarms = List.of();
            } else {
                // A list from the server replaces the missing local one and goes through the same
                // unit conversion and import below.
                alarms = alarmsOnServer;
            }
        }
        // An empty list skips conversion and import entirely.
        if (!alarms.isEmpty()) {
            // use current user preferences unit
            final List<Alarm> convertedAlarms = convertAlarmsUnit(alarms, preferences);
            // import alarms
            alarmService.importFrom(convertedAlarms);
        }
        // re-enable dirty notifications
        alarmService.setDirtyNotificationEnabled(true, alarms.isEmpty() && !serverLoadFailed);
        // Defaults are created only when local storage had no alarms, the server answered without
        // any, and sound alarms on events are enabled.
        if (createDefaultAlarms) {
            LOG.info("Creating default alarms");
            alarmService.createDefaultAlarms();
        }
        // synchronize alarms
        synchronized (alarmService) {
            // The snapshot copy and both listener registrations happen while holding the service's
            // monitor, as one step relative to any other code that locks the service.
            synchronizeAlarms();
            alarmService.addAlarmsChangeListener(this);
            alarmService.addTriggeredAlarmListener(this);
        }
        if (preferences.isSoundAlarmOnEventsEnabled()) {
            // The service is resumed only when the preference is on; otherwise its running state
            // is left untouched.
            alarmService.resume();
        }
    }

    public void initSidebar(AlarmsSidebar alarmsSidebar) {
        alarmsSidebar.setAlarmViewItems(alarms);
        final ListView<Alarm> alarmsView = alarmsSidebar.getAlarmView();
        alarmsView.scrollTo(0);
        // An alarm the service already holds is replaced; otherwise the local placeholder row is
        // dropped and an enabled copy is added to the service, whose ADD event puts it back into
        // the list. Reselection is queued after those queued list updates.
        alarmsView.setOnEditCommit(e -> {
            alarmsView.getProperties().remove(CREATED_ALARM_PROPERTY);
            int selectedIndex = e.getIndex();
            final Alarm editedAlarm = e.getNewValue();
            // the alarm has been edited or is a new one?
            if (alarmService.containsAlarm(editedAlarm)) {
                // replace
                alarmService.replaceAlarms(editedAlarm);
            } else {
                // remove the placeholder entry
                alarms.remove(selectedIndex);
                // add new alarm, immediately enabled
                alarmService.addAlarms(
                    Alarm.alarmBuilder(editedAlarm, true)
                        .withEnabled(true)
                    .build()
                );
            }
            // reselect the edited index
            Platform.runLater(() -> alarmsView.getSelectionModel().select(selectedIndex));
        });
        // A canceled row the service does not hold is the Add button's placeholder; its removal is
        // queued rather than done inside the cancel handler.
        alarmsView.setOnEditCancel(e -> {
            alarmsView.getProperties().remove(CREATED_ALARM_PROPERTY);
            Alarm canceledAlarm = alarmsView.getItems().get(e.getIndex());
            // if the alarm is not yet added, removes it
            if (!alarmService.containsAlarm(canceledAlarm)) {
                Platform.runLater(() -> alarms.remove(canceledAlarm));
            }
        });

        alarmsSidebar.setTriggeredAlarmViewItems(triggeredAlarms);

        final EmptyStateList<TriggeredAlarmHolder> triggeredAlarmEmptyStateList = alarmsSidebar.getTriggeredAlarmEmptyStateList();
        // Hiding the triggered list dismisses every holder, and each dismissal lowers the
        // unacknowledged counter.
        triggeredAlarmEmptyStateList.visibleProperty()
            .addListener((o, oldValue, newValue) -> {
            // dismiss triggered alerts when the triggered list gets hidden
            if (!newValue) {
                dismissTriggeredAlarms();
            }
        });

        // Hiding the sidebar leaves the child list's own visible property true, so this covers
        // closing the sidebar while the log is shown.
        alarmsSidebar.visibleProperty()
            .addListener((o, oldValue, newValue) -> {
                // if sidebar has been closed while in Log view
                if (!newValue && triggeredAlarmEmptyStateList.isVisible()) {
                    dismissTriggeredAlarms();
                }
            });

        // A live view of the enabled alarms, listed as a binding dependency so the footer count
        // follows it.
        final FilteredList<Alarm> enabledAlarms = alarms.filtered(Alarm::isEnabled);

        // footer text
        alarmsSidebar.getFooterLabel()
            .textProperty()
            .bind(Bindings.createStringBinding(
                () -> alarmsSidebar.isManageSelected() ?
                    Messages.m_(MANAGE_MESSAGE_FORMAT, enabledAlarms.size(), alarms.size()) :
                    Messages.m_(LOG_MESSAGE_FORMAT, triggeredAlarms.size()),
                alarmsSidebar.manageSelectedProperty(),
                alarms,
                enabledAlarms,
                triggeredAlarms
            ));
        // Switches to the "all" filter so the new row is visible. The disabled placeholder is
        // added only to the local list; the commit or cancel handler then decides whether it
        // reaches the service.
        alarmsSidebar.getAddButton()
            .setOnAction(e ->
            {
                if (!alarmsSidebar.getFilterButtonAll().isSelected()) {
                    // go back to manage view
                    alarmsSidebar.getFilterButtonAll().fire();
                }
                // create a new alarm, disabled and starting at 'Roasting' phase on 'Time' event
                alarms.add(Alarm.eventAlarmBuilder(AlarmTriggeringPhase.ROASTING, "time").withEnabled(false).build());
                // scrolls to the new alarm and starts editing it
                Platform.runLater(() ->
                {
                    // The scroll and the edit run in two successive runLater passes, so editing
                    // starts after the scroll has been queued and handled.
                    int lastItemIndex = alarms.size() - 1;
                    alarmsView.scrollTo(lastItemIndex);
                    // tell ListView to edit initial value in ListCell's editor
                    alarmsView.getProperties().put(CREATED_ALARM_PROPERTY, true);
                    Platform.runLater(() -> alarmsView.edit(lastItemIndex));
                });
            });
        // Removing a single log entry goes through clearTriggeredAlarm, so its counter and visual
        // feedback stay consistent.
        alarmsSidebar.setTriggeredAlarmCleaner(this::clearTriggeredAlarm);
        alarmsSidebar.getClearButton()
            .setOnAction(e -> clearTriggeredAlarms());
        // disable clear button when no triggered alarms
        alarmsSidebar.getClearButton()
            .disableProperty()
            .bind(Bindings.createBooleanBinding(triggeredAlarms::isEmpty, triggeredAlarms));
        // alarm remover
        alarmsSidebar.setAlarmRemover(
            alarmsToRemove -> alarmService.removeAlarms(alarmsToRemove)
        );
        // alarm replacer
        alarmsSidebar.setAlarmReplacer(
            alarmsToReplace -> alarmService.replaceAlarms(alarmsToReplace)
        );
    }

    /**
     * Returns the alarm service.
     * <p>Call {@link #synchronizeAlarms()} to bring {@link #getAlarms()}
     * in sync with the alarms of the service.
     *
     * @return the alarm service
     * @see #synchronizeAlarms()
     */
    public AlarmService getAlarmService() {
        return alarmService;
    }

    public ObservableList<Alarm> getAlarms() {
        return alarms;
    }

    public void synchronizeAlarms() {
        alarms.setAll(alarmService.getAlarms());
    }

    /**
     * Resets the counter to 0 whether or not entries were dismissed, since the whole log is gone.
     */
    public void clearTriggeredAlarms() {
        Platform.runLater(() -> {
            triggeredAlarms.clear();
            unacknowledgedTriggeredAlarms.set( 0 );
        });
    }

    /**
     * A null holder is ignored. The counter is lowered here only for undismissed holders, because
     * dismissal has already lowered it once.
     */
    public void clearTriggeredAlarm(TriggeredAlarmHolder triggeredAlarmHolder) {
        if (triggeredAlarmHolder != null) {
            Platform.runLater(() -> {
                triggeredAlarmHolder.clearVisualFeedback();
                triggeredAlarms.remove(triggeredAlarmHolder);
                if (!triggeredAlarmHolder.isDismissed()) {
                    unacknowledgedTriggeredAlarms.set( unacknowledgedTriggeredAlarms.get() - 1 );
                }
            });
        }
    }

    public ObservableList<TriggeredAlarmHolder> getTriggeredAlarms() {
        // Callers get a read-only view; changes go through the clear and dismiss methods.
        return FXCollections.unmodifiableObservableList(triggeredAlarms);
    }

    public ReadOnlyBooleanProperty visualAlarmEngagedProperty() {
        return visualAlarmEngaged;
    }

    public boolean isVisualAlarmEngaged() {
        return visualAlarmEngaged.get();
    }

    public synchronized boolean isToastNotificationEnabled() {
        return toastNotificationEnabled;
    }

    public synchronized void setToastNotificationEnabled(boolean toastNotificationEnabled) {
        this.toastNotificationEnabled = toastNotificationEnabled;
    }

    public BooleanProperty toastNotificationSuspendedProperty() {
        return toastNotificationSuspended;
    }

    public synchronized boolean isToastNotificationSuspended() {
        return toastNotificationSuspended.get();
    }

    public synchronized void resumeToastNotification() {
        toastNotificationSuspended.set(false);
    }

    public synchronized void suspendToastNotification() {
        toastNotificationSuspended.set(true);
    }

    public synchronized Action getToastNotificationAction() {
        return toastNotificationAction.get();
    }

    public synchronized void setToastNotificationAction(Action toastNotificationAction) {
        this.toastNotificationAction.set(toastNotificationAction);
    }

    /**
     * Holders already dismissed are skipped, so each one lowers the unacknowledged counter only
     * once.
     */
    public void dismissTriggeredAlarms() {
        // dismiss triggered alarms
        Platform.runLater(
            () -> triggeredAlarms.stream()
                .filter(tae -> !tae.isDismissed())
                .forEach(tah -> tah.dismiss())
        );
    }

    public IntegerProperty unacknowledgedTriggeredAlarmsProperty() {
        return unacknowledgedTriggeredAlarms;
    }

    public int getUnacknowledgedTriggeredAlarms() {
        return unacknowledgedTriggeredAlarms.get();
    }

    /**
     * Inner, non-static class, so each holder updates its controller's counters and visual-alarm
     * flag.
     */
    public class TriggeredAlarmHolder {

        private final TriggeredAlarmEvent triggeredAlarmEvent;
        /**
         * Runs when the value changes; since dismiss() only moves it from false to true, each
         * holder decrements the counter at most once.
         */
        private final BooleanProperty dismissed = new SimpleBooleanProperty(false) {
            @Override
            protected void invalidated() {
                unacknowledgedTriggeredAlarms.set(unacknowledgedTriggeredAlarms.get() - 1);
            }
        };
        private final DoubleProperty progress = new SimpleDoubleProperty();

        private Timeline timeline = null;

        /**
         * Only alarms with visual feedback get a countdown and join the visual count; every holder
         * increments the unacknowledged counter.
         */
        public TriggeredAlarmHolder(TriggeredAlarmEvent triggeredAlarmEvent) {
            this.triggeredAlarmEvent = triggeredAlarmEvent;
            if (triggeredAlarmEvent.getAlarm().isVisualFeedback()) {
                visualTriggeringAlarmsCount.incrementAndGet();
                visualAlarmEngaged.set(true);
                timeline = createProgressTimeline();
                timeline.setOnFinished(e -> doFinish());
                timeline.play();
            }
            unacknowledgedTriggeredAlarms.set( unacknowledgedTriggeredAlarms.get() + 1 );
        }

        /**
         * With KeyValue's default linear interpolation, progress falls from 1.0 to 0.0 over 10
         * seconds; for example, it is 0.75 after 2.5 seconds.
         */
        private Timeline createProgressTimeline() {
            KeyValue progressBegin = new KeyValue(progress, 1.0);
            KeyValue progressEnd = new KeyValue(progress, 0.0);
            KeyFrame kfBegin = new KeyFrame(Duration.ZERO, progressBegin);
            KeyFrame kfEnd = new KeyFrame(VISUAL_NOTIFICATION_DURATION, progressEnd);
            return new Timeline(kfBegin, kfEnd);
        }

        /**
         * Acts only while the timeline runs, and stop() does not fire onFinished, so doFinish runs
         * once per holder whether the countdown ends on its own or is cleared.
         */
        public void clearVisualFeedback() {
            if (timeline != null && timeline.getStatus() == Animation.Status.RUNNING) {
                timeline.stop();
                doFinish();
            }
        }

        /**
         * The last finishing holder turns off visualAlarmEngaged. Sound is stopped only if the
         * sound manager reports this event's identifier as playing.
         */
        private void doFinish() {
            progress.set(0);
            if (visualTriggeringAlarmsCount.decrementAndGet() == 0) {
                visualAlarmEngaged.set(false);
            }
            if (SoundManager.get().isPlaying(triggeredAlarmEvent.getIdentifier())) {
                SoundManager.get().stop();
            }
        }

        public Alarm getAlarm() {
            return triggeredAlarmEvent.getAlarm();
        }

        public String getIdentifier() {
            return triggeredAlarmEvent.getIdentifier();
        }

        public TriggeredAlarmEvent getTriggeredAlarmEvent() {
            return triggeredAlarmEvent;
        }

        public ReadOnlyBooleanProperty dismissedProperty() {
            return dismissed;
        }

        public boolean isDismissed() {
            return dismissed.get();
        }

        public void dismiss() {
            dismissed.set(true);
        }

        public ReadOnlyDoubleProperty progressProperty() {
            return progress;
        }

        public double getProgress() {
            return progress.get();
        }

    }

}
