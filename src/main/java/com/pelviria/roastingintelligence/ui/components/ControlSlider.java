/*
 * A JavaFX vertical control that lets a user set one device measurement through a slider, a
 * numeric editor, plus/minus buttons and two columns of labelled value buttons. After FXML
 * initialize has wired the bindings, setSource must be called exactly once: it reads the range
 * from the MeasurementReaderWriter, converts it to the display unit where needed, sets up the
 * slider and builds the value buttons. Every slider change goes to writeToDevice, which snaps to a
 * valid control value, converts it to the source unit and writes it after one second of quiet.
 * setSliderWithoutDeviceWrite bypasses that path through the shared isUserInput flag, and
 * init(AppModel) later decides whether the control counts as configured.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;
import com.pelviria.roastingintelligence.ui.util.Styles;
import com.pelviria.roastingintelligence.ui.util.Validators;
import com.pelviria.util.model.Unit;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Skin;
import javafx.scene.control.Slider;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.Messages;

public class ControlSlider extends VBox implements Initializable {
    private static final Log log = LogFactory.getLog(ControlSlider.class);

    /**
     * Format for valueAsString: the default renders an integer followed by a literal percent sign,
     * and setSource rebuilds it from the chosen unit.
     */
    private String pattern = "%d%%";

    @FXML
    private Slider slider;

    @FXML
    private VBox sliderButtonWrapperLeft;

    @FXML
    private VBox sliderButtonWrapperRight;

    @FXML
    private HBox buttonContainer;

    @FXML
    private Button plusButton;

    @FXML
    private Button minusButton;

    @FXML
    private Label titleLabel;

    @FXML
    private VBox controlPanel;

    @FXML
    private ToggleSwitch autoModeToggle;

    @FXML
    private MeasureEditor valueEditor;

    @FXML
    private Label icon;

    @FXML
    private StackPane stackPanel;

    @FXML
    private BorderPane sliderContainer;

    @FXML
    private Label thumbValue;

    /**
     * Set only inside init, on the FX thread, from isVisible.
     */
    private final BooleanProperty configured = new SimpleBooleanProperty(false);

    private final BooleanProperty displayable = new SimpleBooleanProperty(false);

    private MeasurementReaderWriter measurementReaderWriter;

    private final StringProperty measurement = new SimpleStringProperty();

    /**
     * Raised by every user write and exposed through a getter; nothing in this class lowers it
     * again.
     */
    private final AtomicBoolean writeToDeviceIsPending = new AtomicBoolean(false);

    /**
     * True by default; setSliderWithoutDeviceWrite clears it around a programmatic change so the
     * value listener skips the device write, and writeToDevice's getAndSet(true) restores it.
     */
    private final AtomicBoolean isUserInput = new AtomicBoolean(true);

    /**
     * Rounded value in the source unit; the debounce handler reads it when the pause ends, so only
     * the last value wins.
     */
    private BigDecimal pendingValueToWrite = null;

    private final StringProperty valueAsString = new SimpleStringProperty();

    // Only write the value to the device after the user has stopped changing it for one second
    private final PauseTransition userInputDebouncePause = new PauseTransition(Duration.seconds(1));

    /**
     * Delay before a rejected slider value is moved back to the valid one.
     */
    private final PauseTransition resetPause = new PauseTransition(Duration.millis(500));

    /**
     * Buttons currently shown; initButtons rebuilds it and highlightButtons scans it on every
     * value change.
     */
    private final List<SliderButton> sliderButtons = new ArrayList<>();

    /**
     * These three flags together decide whether the floating thumb value label is visible.
     */
    private final BooleanProperty mousePressedOnThumb = new SimpleBooleanProperty(false);

    private final BooleanProperty mouseInsideThumb = new SimpleBooleanProperty(false);

    private final BooleanProperty mouseScrollingSlider = new SimpleBooleanProperty(false);

    /**
     * Unit the device reports in; every write is converted into it.
     */
    private Unit sourceUnit;

    private ControlSliderToggleButton toggle;

    /**
     * Acts only while the shortcut key is held: the value moves by deltaY / multiplierY in the
     * opposite direction, so a delta of -40 with multiplier 40 raises it by 1. Focus moves to the
     * slider so the keyboard follows. It is installed on both the slider and this control.
     */
    private final EventHandler<? super ScrollEvent> scrollHandler = event -> {
        if (event.isShortcutDown()) {
            slider.setValue(slider.getValue() - event.getDeltaY() / event.getMultiplierY());
            if (!slider.isFocused()) {
                slider.requestFocus();
            }
        }
    };

    /**
     * Grows freely, so the gaps between value buttons share the column height evenly.
     */
    private static Region createElasticSpacer() {
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        spacer.setPadding(Styles.INSETS_EMPTY);
        spacer.setMinHeight(0);
        spacer.setMaxHeight(Double.MAX_VALUE);
        spacer.setSnapToPixel(false);
        return spacer;
    }

    /**
     * Fixed at half the given button's height, and bound so it follows later height changes. The
     * right column starts and ends with one of these, which offsets its buttons by half a step
     * against the left column.
     */
    private static Region createRigidSpacer(SliderButton sliderButton) {
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.NEVER);
        spacer.setPadding(Styles.INSETS_EMPTY);
        spacer.setSnapToPixel(false);
        spacer.minHeightProperty().bind(sliderButton.heightProperty().divide(2));
        spacer.maxHeightProperty().bind(sliderButton.heightProperty().divide(2));
        return spacer;
    }

    public ControlSlider() {
        JavaFxUtil.loadComponent(this);
    }

    public MeasurementReaderWriter getSource() {
        return measurementReaderWriter;
    }

    /**
     * May be called only once; a second call throws IllegalStateException. The value listener is
     * added after initSliderAndEditor, so the initial range setup never writes to the device.
     */
    public void setSource(MeasurementReaderWriter source, String measurement, Unit unit) {
        if (measurementReaderWriter != null) {
            throw new IllegalStateException("Control already initialized!");
        }

        measurementReaderWriter = source;
        this.measurement.set(measurement);
        // Percent units get no space before the unit text, and any % in that text is doubled so
        // String.format prints it literally.
        pattern = "%d" + (Unit.PERCENT.equals(unit) ? "" : " ") + Messages.m_(unit).replace("%", "%%");
        Double minValue = measurementReaderWriter.getMinValue(getMeasurement());
        Double maxValue = measurementReaderWriter.getMaxValue(getMeasurement());
        setUnit(unit);
        sourceUnit = measurementReaderWriter.getFactory().getUnit(getMeasurement());

        // Limits are converted only for temperature-compatible units that differ from the device's
        // own unit; otherwise the raw limits are used, rounded to whole numbers below.
        if (unit.isCompatible(Unit.CELSIUS) && !unit.equals(sourceUnit)) {
            minValue = unit.from(BigDecimal.valueOf(minValue), sourceUnit).doubleValue();
            maxValue = unit.from(BigDecimal.valueOf(maxValue), sourceUnit).doubleValue();
        }

        initSliderAndEditor((int) Math.round(minValue), (int) Math.round(maxValue));
        // The device write runs before the button highlight on each change.
        slider.valueProperty().addListener((ChangeListener<? super Number>) (observable, oldValue, newValue) -> {
            writeToDevice(newValue);
            highlightButtons(newValue);
        });
        // setTemperatureControl has its own message key; other measurements drop "Control", so
        // "gasControl" looks up "gas".
        String titleText = "setTemperatureControl".equals(getMeasurement()) ? Messages
                .m_("setTemperatureControl") : Messages.m_(getMeasurement().replace("Control", ""));
        titleLabel.setText(titleText);
        titleLabel.setTooltip(new Tooltip(titleText));
        titleLabel.disableProperty().bind(controlPanel.disabledProperty());
        icon.setGraphic(createIconGraphics("icon--muted"));
        initButtons();
    }

    /**
     * Returns null while no measurement is set. Otherwise it picks the first match among a "gas"
     * prefix, exactly "setTemperatureControl" and a "drumSpeed" prefix, and falls back to the
     * airflow icon.
     */
    public Node createIconGraphics(String styleClass) {
        String m = getMeasurement();
        if (m != null) {
            if (m.startsWith("gas")) {
                return Icon.GAS.load(styleClass);
            }
            if ("setTemperatureControl".equals(m)) {
                return Icon.TEMPERATURE.load(styleClass);
            }
            if (m.startsWith("drumSpeed")) {
                return Icon.DRUM_SPEED.load(styleClass);
            } else {
                return Icon.AIRFLOW.load(styleClass);

            }
        } else {
            return null;
        }
    }

    public String getMeasurement() {
        return measurement.get();
    }

    public StringProperty measurementProperty() {
        return measurement;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Managed follows visible, so a hidden control takes no layout space.
        managedProperty().bind(visibleProperty());

        plusButton.setGraphic(Icon.ADD.load());
        minusButton.setGraphic(Icon.REMOVE.load());

        valueEditor.getInput().getStyleClass().add("control-slider__input");
        valueEditor.getInput().setAlignment(Pos.CENTER);
        valueEditor.getInput().setOnAction(e -> {
            // give focus back
            slider.requestFocus();
        });

        // The editor and slider share one value, so typing in the editor moves the slider and goes
        // through the same write path.
        valueEditor.valueProperty().bindBidirectional(slider.valueProperty());

        icon.getStyleClass().add("control-slider__icon");

        // The cast truncates, so a value of 42.7 shows as "42%" with the default pattern.
        valueAsString.bind(Bindings.createStringBinding(
                () -> String.format(pattern, (int) slider.getValue()), slider.valueProperty()));

        // Plus and minus are disabled at the range ends; this is checked only on changes, not for
        // the starting value.
        slider.valueProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {
            if (newValue != null) {
                double v = newValue.doubleValue();
                plusButton.setDisable(v == slider.getMax());
                minusButton.setDisable(v == slider.getMin());
            }
        });

        // The thumb label repeats the editor's text rather than formatting the value itself.
        thumbValue.textProperty().bind(valueEditor.getInput().textProperty());
        thumbValue.visibleProperty().bind(mouseInsideThumb.or(mousePressedOnThumb).or(mouseScrollingSlider));

        // Show value label while the slider is scrolled with the shortcut key held
        slider.addEventFilter(ScrollEvent.SCROLL_STARTED, event -> {
            mouseScrollingSlider.set(event.isShortcutDown());
        });
        slider.addEventFilter(ScrollEvent.SCROLL_FINISHED, event -> {
            mouseScrollingSlider.set(false);
        });

        // Track mouse on thumb and position value label above thumb
        slider.skinProperty().addListener((ChangeListener<Skin<?>>) (observable, oldValue, newValue) -> {
            if (newValue != null) {
                Region thumb = (Region) slider.getSkin().getNode().lookup(".thumb");
                thumb.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
                    mousePressedOnThumb.set(true);
                });
                thumb.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
                    mousePressedOnThumb.set(false);
                });
                thumb.addEventFilter(MouseEvent.MOUSE_ENTERED, event -> {
                    mouseInsideThumb.set(true);
                });
                thumb.addEventFilter(MouseEvent.MOUSE_EXITED, event -> {
                    mouseInsideThumb.set(false);
                });
                // Centres the label over the thumb in stackPanel coordinates, shifted 4 px further
                // left; the binding recomputes only when the thumb's layout position changes.
                thumbValue.translateXProperty().bind(Bindings.createDoubleBinding(() -> {
                    Bounds sBounds = stackPanel.sceneToLocal(thumb.localToScene(thumb.getBoundsInLocal()));
                    return sBounds.getCenterX() - thumbValue.getPrefWidth() / 2 - 4;
                }, thumb.layoutXProperty(), thumb.layoutYProperty()));
                // Places the label's bottom 8 px above the top of the thumb.
                thumbValue.translateYProperty().bind(Bindings.createDoubleBinding(() -> {
                    Bounds sBounds = stackPanel.sceneToLocal(thumb.localToScene(thumb.getBoundsInLocal()));
                    return sBounds.getMinY() - thumbValue.getPrefHeight() - 8;
                }, thumb.layoutXProperty(), thumb.layoutYProperty()));
            }
        });

    }

    /**
     * Clicking the button sets the slider to its value, which goes through the normal device write
     * and highlight path.
     */
    private SliderButton createSliderButton(int value) {
        String buttonLabel = String.valueOf(value);
        SliderButton sliderButton = new SliderButton(value);

        sliderButton.getButton().setText(buttonLabel);
        sliderButton.getButton().setOnAction(e -> slider.setValue(value));

        if (log.isDebugEnabled()) {
            sliderButton.addEventFilter(ActionEvent.ACTION, event -> {
                log.debug(String.format("Fired %s button %s", measurement.get(),
                        ((SliderButton) event.getSource()).getValue()));
            });
        }

        sliderButton.setSnapToPixel(false);

        return sliderButton;
    }

    /**
     * A control with no row span set, or a span of 2, counts as full size and gets more buttons.
     */
    public boolean isFullSized() {
        Integer rowSpan = GridPane.getRowSpan(this);
        return rowSpan == null || Integer.valueOf(2).equals(rowSpan);
    }

    /**
     * Each pair is (interval count, step size) with product equal to range, in both orders. For 12
     * that gives (1,12), (12,1), (2,6), (6,2), (3,4), (4,3); for a square such as 16, the set
     * keeps (4,4) once. For 0 the loop does not run and the set is empty.
     */
    Set<Pair<Integer, Integer>> findDivisors(int range) {
        Set<Pair<Integer, Integer>> divisors = new HashSet<>();
        for (int i = 1; i <= Math.sqrt(range); i++) {
            if (range % i == 0) {
                Pair<Integer, Integer> divisor = new ImmutablePair<>(i, range / i);
                divisors.add(divisor);

                // also add the pair with swapped operands
                Pair<Integer, Integer> divisorReversed = new ImmutablePair<>(divisor.getRight(), divisor.getLeft());
                divisors.add(divisorReversed);
            }
        }

        return divisors;
    }

    /**
     * Ranks the pairs by: a step divisible by 5 first, then an even interval count, then the
     * interval count closest to bestButtons. It returns the step of the first pair whose interval
     * count lies within the limits, or null if none does. For range 100 full size (5, 26, 20) it
     * ranks (20,5) first and returns 5; compact (4, 12, 10) returns 10. For range 13 compact only
     * (1,13) and (13,1) exist, both outside 4..12, so the result is null.
     */
    public Integer findStepSize(int range, int minButtons, int maxButtons, int bestButtons) {

        Set<Pair<Integer, Integer>> divisors = findDivisors(range);

        Comparator<Pair<Integer, Integer>> comparator = (p1, p2) -> {
            boolean p1DivisibleBy5 = p1.getRight() % 5 == 0;
            boolean p2DivisibleBy5 = p2.getRight() % 5 == 0;

            if (p1DivisibleBy5 && !p2DivisibleBy5) {
                return -1;
            }
            if (!p1DivisibleBy5 && p2DivisibleBy5) {
                return 1;
            }

            boolean p1DivisibleBy2 = p1.getLeft() % 2 == 0;
            boolean p2DivisibleBy2 = p2.getLeft() % 2 == 0;

            if (p1DivisibleBy2 && !p2DivisibleBy2) {
                return -1;
            }
            if (!p1DivisibleBy2 && p2DivisibleBy2) {
                return 1;
            }

            int p1Distance = Math.abs(p1.getLeft() - bestButtons);
            int p2Distance = Math.abs(p2.getLeft() - bestButtons);

            return p1Distance - p2Distance;
        };

        // The TreeSet treats pairs that tie on all three criteria as equal and keeps only one of
        // them.
        SortedSet<Pair<Integer, Integer>> sortedDivisors = new TreeSet<>(comparator);
        sortedDivisors.addAll(divisors);

        return sortedDivisors.stream().filter(p -> p.getLeft() >= minButtons && p.getLeft() <= maxButtons)
                .map(p -> p.getRight()).findFirst().orElse(null);
    }

    /**
     * A tick unit of 1 with snapping keeps the slider on whole numbers, and the block increment
     * makes each arrow key step 1.
     */
    private void initSliderAndEditor(int min, int max) {
        slider.setDisable(false);
        slider.setMin(min);
        slider.setMax(max);
        slider.setMajorTickUnit(1);
        slider.setMinorTickCount(0);
        slider.setBlockIncrement(1);
        slider.setSnapToTicks(true);
        slider.setOnScroll(scrollHandler);

        if (log.isDebugEnabled()) {
            // log event
            slider.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
                log.debug(String.format("Clicked %s slider", measurement.get()));
            });
            slider.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                log.debug(String.format("Pressed key %s on %s slider", event.getCode(), measurement.get()));
            });
        }

        Validators.setValidator(valueEditor, min, max);
        valueEditor.setValue(slider.getValue());

        // Also on the whole control, so a shortcut scroll anywhere over it moves the slider.
        setOnScroll(scrollHandler);
    }

    /**
     * Public so the buttons can be rebuilt, for example after the grid row span changes; the
     * columns and list are cleared first so nothing is left over.
     */
    public void initButtons() {
        sliderButtonWrapperLeft.getChildren().clear();
        sliderButtonWrapperRight.getChildren().clear();
        sliderButtons.clear();

        int min = (int) slider.getMin();
        int max = (int) slider.getMax();

        int range = max - min;

        int maxButtons = isFullSized() ? 26 : 12;
        int bestButtons = isFullSized() ? 20 : 10;
        int minButtons = isFullSized() ? 5 : 4;

        Integer stepSize = findStepSize(range, minButtons, maxButtons, bestButtons);

        // Without a whole step, the range is split into bestButtons fractional steps and the
        // values are rounded below.
        double diff = stepSize != null ? stepSize : (double) range / (double) bestButtons;

        // Columns alternate only when the interval count is even, so the top and bottom buttons
        // both end up in the left column.
        boolean buttonsLeftAndRight = ((range / diff) % 2) == 0;

        Map<Integer, NodeOrientation> sliderButtonValues = new LinkedHashMap<>();

        // Walks down from max, giving interval count + 1 buttons. For range 0..100 with step 5
        // that is 21 buttons: 100, 90, … 0 on the left and 95, 85, … 5 on the right. The
        // LinkedHashMap keeps that top-to-bottom order and merges values that round to the same
        // integer.
        for (int i = 0; i <= (int) ((max - min) / diff); i++) {
            int value = (int) Math.round(max - (i * diff));

            sliderButtonValues.put(value, buttonsLeftAndRight && i % 2 != 0 ? NodeOrientation.RIGHT_TO_LEFT
                    : NodeOrientation.LEFT_TO_RIGHT);
        }

        int i = 0;
        for (Map.Entry<Integer, NodeOrientation> e : sliderButtonValues.entrySet()) {
            int value = e.getKey();

            SliderButton sliderButton = createSliderButton(value);
            VBox.setVgrow(sliderButton, Priority.NEVER);

            if (NodeOrientation.RIGHT_TO_LEFT.equals(e.getValue())) {
                sliderButton.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                sliderButton.getStyleClass().add("nodeorientation-rtl");
            }

            sliderButtons.add(sliderButton);

            if (NodeOrientation.RIGHT_TO_LEFT.equals(e.getValue())) {
                sliderButtonWrapperRight.getChildren().add(sliderButton);
            } else {
                sliderButtonWrapperLeft.getChildren().add(sliderButton);
            }

            // Half-height rigid spacers at the top and bottom of the right column shift its
            // buttons by half a row, so they sit between the left ones.
            if (i == 0) {
                sliderButtonWrapperRight.getChildren().add(createRigidSpacer(sliderButton));
            }

            // Each column gets an elastic spacer after every button but the last, whichever column
            // that button went to, so both columns keep the same number of gaps.
            if (i < sliderButtonValues.size() - 1) {
                sliderButtonWrapperLeft.getChildren().add(createElasticSpacer());
                sliderButtonWrapperRight.getChildren().add(createElasticSpacer());
            }

            if (i == sliderButtonValues.size() - 1) {
                sliderButtonWrapperRight.getChildren().add(createRigidSpacer(sliderButton));
            }

            i++;
        }

        // The right column takes the left column's width so both columns match.
        sliderButtonWrapperRight.prefWidthProperty().bind(sliderButtonWrapperLeft.widthProperty());

        // -1 is Region.USE_COMPUTED_SIZE, so the minimum height follows the newly built content.
        setMinHeight(-1);

        // setOnAction replaces any earlier handler, so repeated rebuilds do not stack these
        // actions.
        plusButton.setOnAction((e) -> inc());
        minusButton.setOnAction((e) -> dec());

        if (log.isDebugEnabled()) {
            plusButton.addEventFilter(ActionEvent.ACTION, event -> {
                log.debug(String.format("Fired %s button %s", measurement.get(), plusButton.getText()));
            });
            minusButton.addEventFilter(ActionEvent.ACTION, event -> {
                log.debug(String.format("Fired %s button %s", measurement.get(), minusButton.getText()));
            });
        }
    }

    /**
     * Compares against the truncated integer value; the selected class is added at most once and
     * removed from every other button.
     */
    private void highlightButtons(Number newValue) {
        String selectedClass = "control-slider__btn-wrapper--selected";
        for (SliderButton sliderButton : sliderButtons) {
            if (sliderButton.getValue() == newValue.intValue()) {
                if (!sliderButton.getStyleClass().contains(selectedClass)) {
                    sliderButton.getStyleClass().add(selectedClass);
                }
            } else {
                sliderButton.getStyleClass().remove(selectedClass);
            }
        }
    }

    /**
     * Goes through the value listener like any user change, so it triggers a device write.
     */
    public void inc() {
        slider.setValue(slider.getValue() + 1);
    }

    public void dec() {
        slider.setValue(slider.getValue() - 1);
    }

    /**
     * getAndSet(true) both checks the flag and restores it, so a single programmatic change is
     * skipped and the next change counts as user input again.
     */
    public void writeToDevice(Number newValue) {
        if (!isUserInput.getAndSet(true)) {
            // This was NOT a user input
            return;
        }

        double newDoubleValue = newValue.doubleValue();
        // The reader/writer may replace the requested value with a permitted one; null is treated
        // as an error.
        Double newValidValue = measurementReaderWriter.getValidControlValue(getMeasurement(), newDoubleValue);

        if (newValidValue == null) {
            throw new IllegalStateException("null is not a valid value");
        }

        // Stopping first cancels a snap-back scheduled by an earlier change.
        resetPause.stop();
        // Move the slider back to the valid value shortly after an invalid one was chosen
        if (newValidValue != newDoubleValue) {
            // The device gets the valid value right away, while the slider shows the chosen value
            // for 500 ms before moving without a second write.
            resetPause.setOnFinished(event -> setSliderWithoutDeviceWrite(newValidValue));
            resetPause.playFromStart();
        }

        writeToDeviceIsPending.set(true);
        // Converts from the display unit to the device's unit and rounds half up to an integer, so
        // 42.5 becomes 43.
        pendingValueToWrite = round(sourceUnit.from(BigDecimal.valueOf(newValidValue), getUnit()));
        // Each call replaces the handler and restarts the one-second pause, so fast changes
        // collapse into one write of the last value.
        userInputDebouncePause.setOnFinished(event -> {
            if (measurementReaderWriter == null) {
                log.error("Cannot write as source is not set for " + measurement.get());
            } else {
                // Copied into a local before handing off, so the queued task is not affected by
                // later changes to the field.
                double value = pendingValueToWrite.doubleValue();
                PlatformScheduler.executeBackgroundTask(() -> {
                    log.info("Writing " + measurement.get() + ": " + value);
                    measurementReaderWriter.setValue(measurement.get(), value);
                });
            }
        });
        userInputDebouncePause.playFromStart();
    }

    /**
     * new BigDecimal(double) keeps the exact binary value, then it rounds half away from zero to
     * an integer: 2.5 gives 3 and -2.5 gives -3.
     */
    public static BigDecimal toBigDecimal(double value) {
        return new BigDecimal(value).setScale(0, RoundingMode.HALF_UP);
    }

    /**
     * Same rounding to zero decimals for a value that is already a BigDecimal.
     */
    public static BigDecimal round(BigDecimal value) {
        return value.setScale(0, RoundingMode.HALF_UP);
    }

    /**
     * The value listener still runs and updates the highlight, but writeToDevice returns early.
     * The flag is restored to true afterwards, even when the value did not change and no listener
     * fired.
     */
    public void setSliderWithoutDeviceWrite(double value) {
        isUserInput.set(false);
        slider.setValue(value);
        isUserInput.set(true);
    }

    /**
     * True only when the measurement is an active channel of the model, a source is set, and the
     * source lists it among its configured channels.
     */
    private boolean isVisible(AppModel appModel) {
        boolean visible = appModel.getActiveChannels().stream().anyMatch(c -> c.getName().equals(measurement.get()));
        if (getSource() != null && visible) {
            visible &= getSource().getConfiguredChannels().contains(measurement.get());
            return visible;
        } else {
            return false;
        }
    }

    public final ReadOnlyBooleanProperty configuredProperty() {
        return configured;
    }

    public boolean isConfigured() {
        return configured.get();
    }

    public final BooleanProperty displayableProperty() {
        return displayable;
    }

    public boolean isDisplayable() {
        return displayable.get();
    }

    public void setDisplayable(boolean displayable) {
        this.displayable.set(displayable);
    }

    /**
     * Sets the looked-up CSS colour -fx-color-channel to the channel colour in hex.
     */
    private String getChannelColorStyle(Color color) {
        return "-fx-color-channel: #" + JavaFxUtil.colorToHexString(JavaFxUtil.colorFromAwt(color));
    }

    public ControlSliderToggleButton getToggle() {
        return toggle;
    }

    void setToggle(ControlSliderToggleButton toggle) {
        this.toggle = toggle;
    }

    /**
     * Visibility and the channel are computed at once, but the property and style are applied
     * later on the FX thread through Platform.runLater; the toggle, if present, is initialised
     * right away.
     */
    public void init(AppModel appModel) {
        Channel channel = appModel.getChannel(measurement.get());
        boolean visible = isVisible(appModel);

        Platform.runLater(() -> {
            configured.setValue(visible);
            if (channel != null) {
                setStyle(getChannelColorStyle(channel.getColor()));
            }
        });

        if (toggle != null) {
            toggle.init(appModel);
        }
    }

    public StringProperty valueAsStringProperty() {
        return valueAsString;
    }

    public String getValueAsString() {
        return valueAsString.get();
    }

    public void setValueAsString(String valueAsString) {
        this.valueAsString.set(valueAsString);
    }

    public VBox getControlPanel() {
        return controlPanel;
    }

    public ToggleSwitch getAutoModeToggle() {
        return autoModeToggle;
    }

    public AtomicBoolean getIsUserInput() {
        return isUserInput;
    }

    public Slider getSlider() {
        return slider;
    }

    public AtomicBoolean getWriteToDeviceIsPending() {
        return writeToDeviceIsPending;
    }

    public BigDecimal getPendingValueToWrite() {
        return pendingValueToWrite;
    }

    public ObjectProperty<Unit> unitProperty() {
        return valueEditor.unitProperty();
    }

    public Unit getUnit() {
        return valueEditor.getUnit();
    }

    public void setUnit(Unit unit) {
        valueEditor.setUnit(unit);
    }

    public Unit getSourceUnit() {
        return sourceUnit;
    }

    public void setSourceUnit(Unit sourceUnit) {
        this.sourceUnit = sourceUnit;
    }

    public MeasureEditor getValueEditor() {
        return valueEditor;
    }

    public Label getTitleLabel() {
        return titleLabel;
    }

    /**
     * The container is removed before stackPanel's index is read, so that index is accurate. It is
     * then inserted just before stackPanel, or just after it when buttonsOnTop is false.
     */
    public void setButtonsOnTop(boolean buttonsOnTop) {
        controlPanel.getChildren().remove(buttonContainer);
        int position = controlPanel.getChildren().indexOf(stackPanel);
        if (!buttonsOnTop) {
            position++;
        }
        controlPanel.getChildren().add(position, buttonContainer);
    }
}
