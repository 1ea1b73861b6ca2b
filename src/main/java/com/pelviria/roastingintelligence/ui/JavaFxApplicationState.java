/*
 * Holds observable UI state that controllers share: the current phase, replay flags,
 * roast-in-progress and consistency flags, a nullable scheduled value, a between-batch stop flag
 * and a set of auto-marked event names. Controllers bind to or listen on the exposed properties.
 * setPhase is the one method here that writes roastInProgress, deriving it from the phase, and the
 * one place that clears the auto-marked events. The other members are plain property accessors.
 */
package com.pelviria.roastingintelligence.ui;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Holds all state outside AppModel which is needed for communication between UI component controllers.
 */
public class JavaFxApplicationState {
    public enum Phase {
        STARTUP, SETUP, DETECTING, ROASTING, STOPPED
    }

    /**
     * Phases counted as a roast in progress, and used both to derive roastInProgress and to decide
     * when to clear autoMarkedEvents.
     */
    private final EnumSet<Phase> roastInProgressStates = EnumSet.of(Phase.DETECTING, Phase.ROASTING, Phase.STOPPED);
    /**
     * The current ui phase; DETECTING, ROASTING and STOPPED count as a roast in progress.
     */
    @SuppressWarnings("squid:S3344")
    private final ObjectProperty<Phase> phase = new SimpleObjectProperty<>(Phase.STARTUP);
    private final BooleanProperty replayAvailable = new SimpleBooleanProperty(false);
    private final BooleanProperty replayEnabled = new SimpleBooleanProperty(false);
    private final BooleanProperty replayStarted = new SimpleBooleanProperty(false);
    private final BooleanProperty replaying = new SimpleBooleanProperty(false);
    /**
     * Only setPhase writes this inside the class, keeping it equal to
     * roastInProgressStates.contains(phase).
     */
    private final BooleanProperty roastInProgress = new SimpleBooleanProperty(false);
    private final BooleanProperty roastConsistent = new SimpleBooleanProperty(false);
    /**
     * Starts null, and setScheduled accepts null.
     */
    private final ObjectProperty<Long> scheduled = new SimpleObjectProperty<>();
    private final BooleanProperty betweenBatchStopped = new SimpleBooleanProperty(false);
    /**
     * getAutoMarkedEvents hands out this live set for callers to modify, and its contents last
     * until the phase leaves the roast states.
     */
    private final Set<String> autoMarkedEvents = new HashSet<>();

    public ObjectProperty<Phase> phaseProperty() {
        return phase;
    }

    public Phase getPhase() {
        return phase.get();
    }

    public void setPhase(final Phase phase) {
        // Only checked when assertions are enabled; otherwise a null phase is stored and
        // roastInProgress becomes false.
        assert phase != null;
        // leaving a roast in progress clears the auto-marked events
        if (roastInProgressStates.contains(this.phase.get()) && !roastInProgressStates.contains(phase)) {
            autoMarkedEvents.clear();
        }
        // The phase is set before roastInProgress, so listeners on phase still see the old
        // roastInProgress value when they fire.
        this.phase.set(phase);
        roastInProgress.set(roastInProgressStates.contains(phase));
    }

    public BooleanProperty replayAvailableProperty() {
        return replayAvailable;
    }

    public boolean isReplayAvailable() {
        return replayAvailable.get();
    }

    public void setReplayAvailable(final boolean replayAvailable) {
        this.replayAvailable.set(replayAvailable);
    }

    public BooleanProperty replayEnabledProperty() {
        return replayEnabled;
    }

    public boolean isReplayEnabled() {
        return replayEnabled.get();
    }

    public void setReplayEnabled(final boolean replayEnabled) {
        this.replayEnabled.set(replayEnabled);
    }

    public BooleanProperty replayStartedProperty() {
        return replayStarted;
    }

    public boolean isReplayStarted() {
        return replayStarted.get();
    }

    public void setReplayStarted(final boolean replayStarted) {
        this.replayStarted.set(replayStarted);
    }

    public BooleanProperty replayingProperty() {
        return replaying;
    }

    public boolean isReplaying() {
        return replaying.get();
    }

    public void setReplaying(final boolean replaying) {
        this.replaying.set(replaying);
    }

    public BooleanProperty roastInProgressProperty() {
        return roastInProgress;
    }

    public boolean getRoastInProgress() {
        return roastInProgress.get();
    }

    public boolean getRoastConsistent() {
        return roastConsistent.get();
    }

    public void setRoastConsistent(final boolean roastConsistent) {
        this.roastConsistent.set(roastConsistent);
    }

    public BooleanProperty roastConsistentProperty() {
        return roastConsistent;
    }

    public ObjectProperty<Long> scheduledProperty() {
        return scheduled;
    }

    public Long getScheduled() {
        return scheduled.get();
    }

    public void setScheduled(final Long scheduled) {
        this.scheduled.set(scheduled);
    }

    public Set<String> getAutoMarkedEvents() {
        return autoMarkedEvents;
    }

    public BooleanProperty betweenBatchStoppedProperty() {
        return betweenBatchStopped;
    }

    public boolean isBetweenBatchStopped() {
        return betweenBatchStopped.get();
    }

    public void setBetweenBatchStopped(final boolean stopped) {
        betweenBatchStopped.set(stopped);
    }

}
