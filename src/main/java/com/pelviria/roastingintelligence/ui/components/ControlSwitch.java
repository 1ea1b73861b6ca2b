/*
 * A clickable on/off control for one device control state that writes changes to a
 * ControlStateSource and confirms them by reading back. A selection change calls writeToDevice,
 * which disables the toggle, writes in the background and then starts a five-second pause on the
 * FX thread, after which the state is read back and the toggle re-enabled.
 * setStateWithoutDeviceWrite applies values from outside: during a pending readback a matching
 * value ends the wait early, otherwise it changes the toggle without writing. Once an on state is
 * confirmed and an off interval is configured, a shared daemon timer counts down each second,
 * updating a label and ring border, then switches off.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.model.ControlStateConfiguration;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.AnimatedBorders;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;
import com.pelviria.util.text.DurationFormat;

import java.net.URL;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.CornerRadii;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.ControlStateSource;
import org.pelviria.roastingintelligence.measurement.impl.simulation.DeviceSimulatorSourceFactory;
import org.pelviria.roastingintelligence.model.ControlState;
import org.pelviria.roastingintelligence.util.Messages;

public class ControlSwitch extends BorderPane implements Initializable {

    private static final Log log = LogFactory.getLog(ControlSwitch.class);

    @FXML
    private ToggleButton stateSwitch;


    @FXML
    private Label stateCaption;

    @FXML
    private Label demoFlag;

    @FXML
    private Label countdownLabel;

    /**
     * Non-null only while a self turn-off countdown runs.
     */
    private TimerTask turnOffTask;
    /**
     * Remaining countdown in milliseconds; decremented inside runLater on the FX thread.
     */
    private long countdown = 0;
    /**
     * False only while setStateWithoutDeviceWrite changes the toggle, so writeToDevice skips the
     * write for that change.
     */
    private final AtomicBoolean isUserInput = new AtomicBoolean(true);
    private final PauseTransition waitingReadback = new PauseTransition(Duration.seconds(5));
    /**
     * True from the start of a write until its readback is settled.
     */
    private final AtomicBoolean isWaitingReadback = new AtomicBoolean(false);
    private final ControlStateSource source;
    private final ControlStateConfiguration stateConfiguration;
    /**
     * While true the toggle stays disabled and the waiting border animation is suppressed.
     */
    private final BooleanProperty showNoConnectionProperty = new SimpleBooleanProperty(false);

    public ControlSwitch(final ControlStateConfiguration stateConfiguration, final ControlStateSource source) {
        Objects.requireNonNull(stateConfiguration, "Null `stateConfiguration` parameter");
        Objects.requireNonNull(source, "Null `source` parameter");

        JavaFxUtil.loadComponent(this);
        this.stateConfiguration = stateConfiguration;
        this.source = source;
        // Needs the loaded labels and the configuration, so it runs after both are ready.
        updateSwitch();
    }

    @Override
    public void initialize(final URL location, final ResourceBundle resources) {

        // A hidden switch takes no layout space.
        managedProperty().bind(visibleProperty());

        // If the read state differs from the toggle, the flag is cleared first so
        // setStateWithoutDeviceWrite changes the toggle without writing; if equal, the flag stays
        // set, the readback counts as confirmed and an on state starts the off timer.
        waitingReadback.setOnFinished(event -> {
            stateSwitch.setDisable(false);

            if (source == null) {
                log.error("Cannot read as source is not set for " + getStateName());
                return;
            }
            final boolean readState = source.getState(getControlState());
            if (readState != stateSwitch.isSelected()) {
                isWaitingReadback.set(false);
            }
            setStateWithoutDeviceWrite(readState);
            isWaitingReadback.set(false);
        });

        // A disabled toggle shows the animated waiting border, and re-enabling restores the
        // original border.
        stateSwitch.disabledProperty().addListener((observable, oldValue, newValue) -> {
            if (!showNoConnectionProperty.get()) {
                if (newValue) {
                    AnimatedBorders.setAnimatedBorder(
                        stateSwitch,
                        AnimatedBorders.WAIT_SEGMENT_COLOR,
                        new CornerRadii(20),
                        AnimatedBorders.DEFAULT_BORDER_WIDTHS);
                } else {
                    AnimatedBorders.stopAndRestoreOriginalBorder(stateSwitch);
                }
            }
        });

        // Every selection change, including programmatic ones, goes through writeToDevice;
        // isUserInput decides whether it writes.
        stateSwitch.selectedProperty().addListener((observable, oldValue, newValue) -> {
            writeToDevice(newValue);
        });

        // The disabled listener skips while no-connection is shown, so any waiting animation is
        // stopped here before disabling.
        showNoConnectionProperty.addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                if (AnimatedBorders.isAnimatedBorderSet(stateSwitch)) {
                    AnimatedBorders.stopAndRestoreOriginalBorder(stateSwitch);
                }
                stateSwitch.setDisable(true);
            } else {
                stateSwitch.setDisable(false);
            }
        });
        // Clicking anywhere on the pane flips the toggle unless it is disabled.
        setOnMouseClicked(event -> {
            if (!stateSwitch.isDisabled()) {
                stateSwitch.setSelected(!stateSwitch.isSelected());
            }
        });
        setOnMouseEntered(event -> {
            if (!stateSwitch.isDisabled()) {
                getStyleClass().add("control-switch--hovered");
                stateSwitch.getStyleClass().add("button-push--hovered");
            }
        });
        setOnMouseExited(event -> {
            getStyleClass().remove("control-switch--hovered");
            stateSwitch.getStyleClass().remove("button-push--hovered");
        });
    }

    public ControlState getControlState() {
        return stateConfiguration.getState();
    }

    public ControlStateConfiguration getStateConfiguration() {
        return stateConfiguration;
    }

    public String getStateName() {
        return getControlState().getName();
    }

    public void writeToDevice(final boolean switchOn) {

        // Switching off cancels the countdown before the user-input check, so even a
        // device-reported off stops it.
        if (turnOffTask != null && !switchOn) {
            stopSelfTurnOffTimer();
        }

        // Consumes the flag: a programmatic change returns here, and the flag is back to true
        // either way.
        if (!isUserInput.getAndSet(true)) {
            return;
        }

        if (source == null) {
            log.error("Cannot write as source is not set for " + getStateName());
            return;
        }

        // From the selection listener, switchOn already equals the selection; a direct call with a
        // different value re-enters this method through the listener, and that inner call returns
        // at the flag check.
        final boolean oldState = stateSwitch.isSelected();

        stateSwitch.setDisable(true);
        if (switchOn != oldState) {
            setStateWithoutDeviceWrite(switchOn);
        }

        // Set before the background write, so values arriving meanwhile are treated as readback.
        isWaitingReadback.set(true);
        // The device write runs off the FX thread; the pause must be started back on it.
        PlatformScheduler.executeBackgroundTask(() -> {
            source.setState(getControlState(), switchOn);

            // readback
            Platform.runLater(waitingReadback::playFromStart);
        });
    }

    public void setStateWithoutDeviceWrite(final boolean value) {

        // During a readback wait only a value equal to the toggle counts, ending the wait early;
        // differing values are ignored until the pause ends.
        if (isWaitingReadback.get()) {
            if (value == stateSwitch.isSelected()) {
                // readback succeeded :-)
                waitingReadback.stop();
                stateSwitch.setDisable(false);
                isWaitingReadback.set(false);

                if (value) {
                    startSelfTurnOffTimer();
                }
            }
        } else if (stateSwitch.isSelected() != value) {
            isUserInput.set(false);
            stateSwitch.setSelected(value);
            isUserInput.set(true);
        }
    }

    public BooleanProperty showNoConnectionPropertyProperty() {
        return showNoConnectionProperty;
    }

    public boolean isShowNoConnection() {
        return showNoConnectionProperty.get();
    }

    public void setShowNoConnection(boolean show) {
        showNoConnectionProperty.set(show);
    }

    /**
     * Caption uses the non-blank custom name, otherwise the translated state name; the demo flag
     * shows for simulator sources.
     */
    public void updateSwitch() {
        stateCaption.setText(
            StringUtils.isNotBlank(stateConfiguration.getCustomName())
                ? stateConfiguration.getCustomName()
                : Messages.m_(stateConfiguration.getState().getName()));

        final String demoSource = getDemoSourceName();
        demoFlag.setVisible(demoSource != null);
    }

    private String getDemoSourceName() {
        String demoSource = null;
        if (stateConfiguration != null
            && DeviceSimulatorSourceFactory.class.equals(stateConfiguration.getState().getSourceFactory())) {
            demoSource = Messages.m_(DeviceSimulatorSourceFactory.class.getSimpleName());
            demoSource = demoSource.replaceAll("\\((.*?)\\)", "");
            demoSource = demoSource.replace("  ", " ");
        }
        return demoSource != null ? demoSource.trim() : null;
    }

    private void startSelfTurnOffTimer() {
        // Any running countdown is replaced; an interval of zero or less means no self turn-off.
        stopSelfTurnOffTimer();

        if (stateConfiguration.getOffTimerInterval() <= 0) {
            return;
        }
        turnOffTask = createTurnOffTask();
        final Timer selfTurnOffTimer = getSelfTurnOffTimer();
        // First tick after 11 ms, then every second, on a thread shared by all switches.
        selfTurnOffTimer.scheduleAtFixedRate(turnOffTask, 11, 1000);

        // Enforce purging.
        selfTurnOffTimer.purge();
    }

    private void stopSelfTurnOffTimer() {
        if (turnOffTask != null) {
            turnOffTask.cancel();
            turnOffTask = null;
            countdownLabel.setVisible(false);
            countdownLabel.setText(null);
            AnimatedBorders.stopAndRestoreOriginalBorder(stateSwitch);
        }
    }

    private TimerTask createTurnOffTask() {
        // The ring starts full (ratio 1).
        final long totalTime = stateConfiguration.getOffTimerInterval();
        countdown = totalTime;
        AnimatedBorders.setWaitRingBorder(stateSwitch, (double) countdown / totalTime);
        return new TimerTask() {
            @Override
            public void run() {
                // With a 3000 ms interval the ticks show 3s, 2s and 1s while the ring shrinks
                // through 2/3, 1/3 and 0; the next tick switches off, which goes through
                // writeToDevice and cancels this task. Values of a minute or more use the duration
                // format.
                if (countdown <= 0) {
                    Platform.runLater(() -> {
                        stateSwitch.setSelected(false);
                        AnimatedBorders.stopAndRestoreOriginalBorder(stateSwitch);
                    });
                } else {
                    Platform.runLater(() -> {
                        // update the countdown label
                        countdownLabel.setText(
                            countdown < TimeUnit.MINUTES.toMillis(1) ? countdown / 1000 + "s"
                                : SelfTurnOffTimerHolder.FORMAT.format(countdown));
                        countdownLabel.setVisible(true);

                        // The ring border decrease
                        countdown -= 1000;
                        AnimatedBorders.setWaitRingBorder(stateSwitch, (double) countdown / totalTime);
                    });
                }
            }
        };
    }

    private static Timer getSelfTurnOffTimer() {
        return SelfTurnOffTimerHolder.SELF_TURN_OFF_TIMER;
    }

    /**
     * Created on first use; the timer thread is a daemon, so it does not keep the JVM running.
     */
    private static final class SelfTurnOffTimerHolder {
        private static final Timer SELF_TURN_OFF_TIMER = new Timer("ControlSwitch-SelfTurnOffTimer", true);
        private static final DurationFormat FORMAT = DurationFormat.getDurationInstance();
    }
}
