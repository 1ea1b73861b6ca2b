/*
 * Attaches input validators to MeasureEditor, TimeEditor and plain text controls, keeping at most
 * one validator of each kind per control in the control's properties map, keyed by the validator
 * class. Each validator binds its highlight Status to a binding that is recomputed from the text
 * and any extra dependencies. It styles the container for ERROR or WARNING, shows a pop-over
 * message, and puts back an earlier value when input is invalid. setValidator replaces any
 * existing validator and then installs the new one, and removeValidator uninstalls it. For numeric
 * and time editors, bindRanges links a low and a high editor so that each one's value moves the
 * other's bound, and unbindRanges detaches those listeners.
 */
package com.pelviria.roastingintelligence.ui.util;

import com.pelviria.roastingintelligence.ui.WindowManager;
import com.pelviria.roastingintelligence.ui.components.MeasureEditor;
import com.pelviria.roastingintelligence.ui.components.PopOverBubble;
import com.pelviria.roastingintelligence.ui.components.TimeEditor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.Window;
import javafx.util.StringConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Holds only static helpers and nested validator types; the private constructor stops anyone from
 * creating instances.
 */
public final class Validators {

    /**
     * Key in an editor's properties map. Storing Boolean.FALSE under it stops the value listener
     * from putting back the previous value after an invalid change. A missing key or any
     * non-Boolean value leaves restoring on.
     */
    public static final String RESTORE_OLD_VALUE_ON_ERROR = "restoreOldValueOnError";

    /**
     * Key in an editor's properties map. Storing Boolean.FALSE under it keeps invalid text in
     * place when focus leaves the field. A missing key or any non-Boolean value leaves restoring
     * on.
     */
    public static final String RESTORE_OLD_VALUE_ON_FOCUS_LOST = "restoreOldValueOnFocusLost";

    /**
     * Widest numeric range any MeasureEditor validator may use. setValidator rejects a min or max
     * outside it, and getSafeValue clamps to it when no validator is installed.
     */
    public static final double ABSOLUTE_MIN_VALUE = -9_999_999.999;

    public static final double ABSOLUTE_MAX_VALUE = 9_999_999.999;

    /**
     * Widest time range in milliseconds, two hours either side of zero: -7,200,000 to 7,200,000.
     */
    public static final long ABSOLUTE_MIN_TIME = -Duration.ofHours(2).toMillis();

    public static final long ABSOLUTE_MAX_TIME = Duration.ofHours(2).toMillis();

    public static final double MAX_AIR = 10_000;

    public static final double MAX_GAS = 10_000;

    public static final double MAX_OFFSET = 10_000;

    public static final double MAX_PAGE_SIZE = 10_000;

    public static final double MAX_ROR = 1_000;

    public static final double MAX_TEMPERATURE = 10_000;

    public static final double MAX_TEMPERATURE_DROP = 1_000;

    public static final int MAX_SOUND_REPETITION = 100;

    public static final int MAX_GAS_CURVE_AS_COMMENTS_THRESHOLD = 1_000;

    private static final String NULL_EDITOR_MESSAGE = "Null 'editor' parameter";

    /**
     * Keys under which bindRanges stores its listeners in each editor's properties, so that
     * unbindRanges can find and remove them.
     */
    private static final String LO_VALUE_CHANGE_LISTENER_KEY = "loValueChangeListener";

    private static final String HI_VALUE_CHANGE_LISTENER_KEY = "hiValueChangeListener";

    /**
     * Window id given to every validation pop-over. Listeners look the window up by this id
     * through WindowManager to hide whichever message is showing before another one opens.
     */
    public static final String VALIDATOR_POPOVER_WINDOW_ID = "VALIDATOR_POPOVER_WINDOW_ID";

    /**
     * Uses the whole absolute range, so only unparsable text, or blank text on a non-nullable
     * editor, is an error.
     */
    public static Validator setValidator(MeasureEditor editor) {
        return setValidator(editor, ABSOLUTE_MIN_VALUE, ABSOLUTE_MAX_VALUE);
    }

    /**
     * The lower bound is fixed at zero; for example, setValidator(editor, 500) accepts 0 through
     * 500 inclusive.
     */
    public static Validator setValidator(MeasureEditor editor, Number max) {
        return setValidator(editor, (Number) 0.0d, max);
    }

    /**
     * Null bounds fall back to the absolute limits, so setValidator(editor, null, 10) accepts
     * -9,999,999.999 to 10.
     */
    public static Validator setValidator(MeasureEditor editor, Number min, Number max) {
        if (min == null) {
            min = ABSOLUTE_MIN_VALUE;
        }
        if (max == null) {
            max = ABSOLUTE_MAX_VALUE;
        }
        // Each check throws IllegalArgumentException; for example, min 600 with max 500 fails the
        // third check.
        Validate.isTrue(min.doubleValue() >= ABSOLUTE_MIN_VALUE,
                "'min' (%f) not greater than or equal to %f",
                min, ABSOLUTE_MIN_VALUE);
        Validate.isTrue(max.doubleValue() <= ABSOLUTE_MAX_VALUE,
                "'max' (%f) not less than or equal to %f",
                max, ABSOLUTE_MAX_VALUE);
        Validate.isTrue(max.doubleValue() >= min.doubleValue(),
                "'max' (%f) not greater than or equal to 'min' (%f)",
                max, min);

        // Any validator already stored is uninstalled and dropped first, so its listeners and
        // highlight binding do not stay attached alongside the new one.
        MeasureEditorRangeValidator validator = (MeasureEditorRangeValidator) getValidator(editor);
        if (validator != null) {
            removeValidator(editor);
        }
        validator = new MeasureEditorRangeValidator(editor, min, max);
        // install binds the highlight and adds the listeners before the validator is put in the
        // properties map.
        validator.install();

        editor.getProperties().put(MeasureEditorRangeValidator.class, validator);
        return validator;
    }

    /**
     * Returns the removed validator, or null when none was installed. The highlight keeps its last
     * value, because uninstall only unbinds it.
     */
    public static Validator removeValidator(MeasureEditor editor) {
        Validator validator = getValidator(editor);
        if (validator != null) {
            validator.uninstall();
            editor.getProperties().remove(MeasureEditorRangeValidator.class);
        }
        return validator;
    }

    /**
     * Throws NullPointerException for a null editor. The entry is keyed by the validator class, so
     * lookups for measure, time and text validators never see each other's entries.
     */
    public static Validator getValidator(MeasureEditor editor) {
        Objects.requireNonNull(editor, NULL_EDITOR_MESSAGE);
        return (Validator) editor.getProperties().get(MeasureEditorRangeValidator.class);
    }

    /**
     * Only Status.NONE counts as valid, so a WARNING from a custom status provider makes this
     * false. An editor without a validator always counts as valid.
     */
    public static boolean isValidValue(MeasureEditor editor) {
        MeasureEditorRangeValidator validator = (MeasureEditorRangeValidator) getValidator(editor);
        if (validator != null) {
            return (validator.highlightProperty().get() == Status.NONE);
        }
        return true;
    }

    /**
     * Clamps the editor's current value into the validator's range, or into the absolute range
     * when there is no validator. With min 0 and max 500, a value of 620 gives 500 and -3 gives 0.
     */
    public static Number getSafeValue(MeasureEditor editor) {
        MeasureEditorRangeValidator validator = (MeasureEditorRangeValidator) getValidator(editor);
        double value = editor.getValue().doubleValue();
        if (validator != null) {
            return Math.max(validator.min.doubleValue(),
                    Math.min(validator.max.doubleValue(), value));
        }
        return Math.max(ABSOLUTE_MIN_VALUE, Math.min(ABSOLUTE_MAX_VALUE, value));
    }

    /**
     * Both editors must already have a validator from setValidator, or IllegalArgumentException is
     * thrown. The listeners act only on later value changes, so no bound is adjusted at bind time.
     */
    public static void bindRanges(MeasureEditor loEditor, MeasureEditor hiEditor, Number offset) {
        Objects.requireNonNull(loEditor, "Null 'loEditor' parameter");
        Objects.requireNonNull(hiEditor, "Null 'hiEditor' parameter");
        Objects.requireNonNull(offset, "Null 'offset' parameter");

        double dOffset = offset.doubleValue();
        // Rejects NaN and infinities, then negatives, so the high minimum is never below the low
        // value and the low maximum never above the high value.
        Validate.finite(dOffset, "'offset' (%f) not finite", dOffset);
        Validate.isTrue(dOffset >= 0, "'offset' (%f) not greater than or equal to 0.0", dOffset);

        MeasureEditorRangeValidator loValidator =
                (MeasureEditorRangeValidator) loEditor.getProperties()
                        .get(MeasureEditorRangeValidator.class);
        if (loValidator == null) {
            throw new IllegalArgumentException("No validator found for 'loEditor' parameter");
        }
        MeasureEditorRangeValidator hiValidator =
                (MeasureEditorRangeValidator) hiEditor.getProperties()
                        .get(MeasureEditorRangeValidator.class);
        if (hiValidator == null) {
            throw new IllegalArgumentException("No validator found for 'hiValidator' parameter");
        }

        // Keeps the high editor's minimum at least 'offset' above the low editor's value
        ChangeListener<Number> loValueChangeListener = (s, o, n) -> {
            // Example with offset 5: the low editor moves to 100, the high minimum becomes 105,
            // and a high value of 102 is raised to 105. The low value is first clamped by
            // getSafeValue, so a low value outside its own range cannot carry the bound past that
            // range.
            if (n != null) {
                double lowValue = getSafeValue(loEditor).doubleValue();
                // min is a plain field, not a dependency of the highlight binding. The high
                // editor's status is therefore recomputed only on its next text change;
                // updateValue below raises its value to at least the new minimum.
                hiValidator.min = lowValue + dOffset;
                final Number hiValue = hiEditor.getValue();
                if (hiValue != null) {
                    hiValidator.updateValue(
                            Math.max(hiValue.doubleValue(), hiValidator.min.doubleValue()));
                }
            }
        };
        loEditor.valueProperty().addListener(loValueChangeListener);
        // Stored so that unbindRanges can remove exactly this listener later.
        loEditor.getProperties().put(LO_VALUE_CHANGE_LISTENER_KEY, loValueChangeListener);

        // Keeps the low editor's maximum at least 'offset' below the high editor's value
        ChangeListener<Number> hiValueChangeListener = (s, o, n) -> {
            if (n != null) {
                // Example with offset 5: the high editor moves to 200, the low maximum becomes
                // 195, and a low value of 198 is lowered to 195.
                double hiValue = getSafeValue(hiEditor).doubleValue();
                loValidator.max = hiValue - dOffset;
                final Number lowValue = loEditor.getValue();
                if (lowValue != null) {
                    loValidator.updateValue(
                            Math.min(lowValue.doubleValue(), loValidator.max.doubleValue()));
                }
            }
        };
        hiEditor.valueProperty().addListener(hiValueChangeListener);
        hiEditor.getProperties().put(HI_VALUE_CHANGE_LISTENER_KEY, hiValueChangeListener);
    }

    @SuppressWarnings("unchecked")
    public static void unbindRanges(MeasureEditor loEditor, MeasureEditor hiEditor) {
        if (loEditor == null || hiEditor == null) {
            return;
        }

        ChangeListener<Number> loValueChangeListener =
                (ChangeListener<Number>) loEditor.getProperties().remove(LO_VALUE_CHANGE_LISTENER_KEY);
        if (loValueChangeListener != null) {
            loEditor.valueProperty().removeListener(loValueChangeListener);
        }
        ChangeListener<Number> hiValueChangeListener =
                (ChangeListener<Number>) hiEditor.getProperties().remove(HI_VALUE_CHANGE_LISTENER_KEY);
        if (hiValueChangeListener != null) {
            hiEditor.valueProperty().removeListener(hiValueChangeListener);
        }
    }

    /**
     * Uses the full two-hour range on both sides of zero, which also lets the editor accept
     * negative times.
     */
    public static Validator setValidator(TimeEditor editor) {
        return setValidator(editor, ABSOLUTE_MIN_TIME, ABSOLUTE_MAX_TIME);
    }

    /**
     * The lower bound is fixed at zero; for example, a max of 60,000 accepts zero to one minute in
     * milliseconds, and negative input is turned off.
     */
    public static Validator setValidator(TimeEditor editor, Long max) {
        return setValidator(editor, 0L, max);
    }

    /**
     * Null bounds fall back to the absolute time limits; the three checks throw
     * IllegalArgumentException just as in the MeasureEditor version.
     */
    public static Validator setValidator(TimeEditor editor, Long min, Long max) {
        if (min == null) {
            min = ABSOLUTE_MIN_TIME;
        }
        if (max == null) {
            max = ABSOLUTE_MAX_TIME;
        }
        Validate.isTrue(min >= ABSOLUTE_MIN_TIME,
                "'min' (%d) not greater than or equal to %d",
                min, ABSOLUTE_MIN_TIME);
        Validate.isTrue(max <= ABSOLUTE_MAX_TIME,
                "'max' (%d) not less than or equal to %d",
                max, ABSOLUTE_MAX_TIME);
        Validate.isTrue(max >= min,
                "'max' (%d) not greater than or equal to 'min' (%d)",
                max, min);

        // Any existing time validator is uninstalled and removed before the new one is built and
        // installed.
        TimeEditorRangeValidator validator = (TimeEditorRangeValidator) getValidator(editor);
        if (validator != null) {
            removeValidator(editor);
        }
        validator = new TimeEditorRangeValidator(editor, min, max);
        validator.install();

        editor.getProperties().put(TimeEditorRangeValidator.class, validator);
        return validator;
    }

    public static Validator removeValidator(TimeEditor editor) {
        Validator validator = getValidator(editor);
        if (validator != null) {
            validator.uninstall();
            editor.getProperties().remove(TimeEditorRangeValidator.class);
        }
        return validator;
    }

    public static Validator getValidator(TimeEditor editor) {
        Objects.requireNonNull(editor, NULL_EDITOR_MESSAGE);
        return (Validator) editor.getProperties().get(TimeEditorRangeValidator.class);
    }

    public static boolean isValidValue(TimeEditor editor) {
        TimeEditorRangeValidator validator = (TimeEditorRangeValidator) getValidator(editor);
        if (validator != null) {
            return (validator.highlightProperty().get() == Status.NONE);
        }
        return true;
    }

    /**
     * Clamps on longs; with a range of 0 to 60,000, a value of 75,000 gives 60,000 and -500 gives
     * 0.
     */
    public static Number getSafeValue(TimeEditor editor) {
        TimeEditorRangeValidator validator = (TimeEditorRangeValidator) getValidator(editor);
        long value = editor.getValue();
        if (validator != null) {
            return Math.max(validator.min.longValue(),
                    Math.min(validator.max.longValue(), value));
        }
        return Math.max(ABSOLUTE_MIN_TIME, Math.min(ABSOLUTE_MAX_TIME, value));
    }

    /**
     * Same requirements as the MeasureEditor version: both editors need a TimeEditor validator
     * already, and the offset must not be negative.
     */
    public static void bindRanges(TimeEditor loEditor, TimeEditor hiEditor, Long offset) {
        Objects.requireNonNull(loEditor, "Null 'loEditor' parameter");
        Objects.requireNonNull(hiEditor, "Null 'hiEditor' parameter");
        Objects.requireNonNull(offset, "Null 'offset' parameter");

        long lOffset = offset.longValue();
        Validate.finite(lOffset, "'offset' (%f) not finite", lOffset);
        Validate.isTrue(lOffset >= 0, "'offset' (%f) not greater than or equal to 0.0", lOffset);

        TimeEditorRangeValidator loValidator =
                (TimeEditorRangeValidator) loEditor.getProperties()
                        .get(TimeEditorRangeValidator.class);
        if (loValidator == null) {
            throw new IllegalArgumentException("No validator found for 'loEditor' parameter");
        }
        TimeEditorRangeValidator hiValidator =
                (TimeEditorRangeValidator) hiEditor.getProperties()
                        .get(TimeEditorRangeValidator.class);
        if (hiValidator == null) {
            throw new IllegalArgumentException("No validator found for 'hiValidator' parameter");
        }

        // Works like the MeasureEditor version, in milliseconds: with an offset of 1,000, a low
        // value of 30,000 sets the high minimum to 31,000 and raises a high value of 30,500 to
        // 31,000.
        ChangeListener<Number> loValueChangeListener = (s, o, n) -> {
            if (n != null) {
                long lowValue = getSafeValue(loEditor).longValue();
                hiValidator.min = lowValue + lOffset;
                final Number hiValue = hiEditor.getValue();
                if (hiValue != null) {
                    hiValidator.updateValue(
                            Math.max(hiValue.longValue(), hiValidator.min.longValue()));
                }
            }
        };
        loEditor.valueProperty().addListener(loValueChangeListener);
        loEditor.getProperties().put(LO_VALUE_CHANGE_LISTENER_KEY, loValueChangeListener);

        // With an offset of 1,000, a high value of 90,000 sets the low maximum to 89,000 and
        // lowers a low value of 89,500 to it.
        ChangeListener<Number> hiValueChangeListener = (s, o, n) -> {
            if (n != null) {
                long hiValue = getSafeValue(hiEditor).longValue();
                loValidator.max = hiValue - lOffset;
                final Number lowValue = loEditor.getValue();
                if (lowValue != null) {
                    loValidator.updateValue(
                            Math.min(lowValue.longValue(), loValidator.max.longValue()));
                }
            }
        };
        hiEditor.valueProperty().addListener(hiValueChangeListener);
        hiEditor.getProperties().put(HI_VALUE_CHANGE_LISTENER_KEY, hiValueChangeListener);
    }

    @SuppressWarnings("unchecked")
    public static void unbindRanges(TimeEditor lowEditor, TimeEditor hiEditor) {
        if (lowEditor == null || hiEditor == null) {
            return;
        }

        ChangeListener<Number> loValueChangeListener =
                (ChangeListener<Number>) lowEditor.getProperties().remove(LO_VALUE_CHANGE_LISTENER_KEY);
        if (loValueChangeListener != null) {
            lowEditor.valueProperty().removeListener(loValueChangeListener);
        }
        ChangeListener<Number> hiValueChangeListener =
                (ChangeListener<Number>) hiEditor.getProperties().remove(HI_VALUE_CHANGE_LISTENER_KEY);
        if (hiValueChangeListener != null) {
            hiEditor.valueProperty().removeListener(hiValueChangeListener);
        }
    }

    /**
     * Allows both null and blank text, so only the length bounds apply; with minLength 1, an empty
     * string is still an error.
     */
    public static Validator setValidator(TextInputControl editor, int minLength, int maxLength) {
        return setValidator(editor, true, true, minLength, maxLength);
    }

    /**
     * minLength must be non-negative and maxLength at least minLength, or IllegalArgumentException
     * is thrown. An existing text validator is replaced as for the other editors.
     */
    public static Validator setValidator(TextInputControl editor, boolean nullAllowed,
            boolean blankAllowed, int minLength, int maxLength) {
        Validate.isTrue(minLength >= 0,
                "Negative 'minLength' parameter: %d",
                minLength);
        Validate.isTrue(maxLength >= minLength,
                "'maxLength' (%d) not greater than or equal to 'minLength' (%d)",
                maxLength, minLength);

        StringEditorValidator validator = (StringEditorValidator) getValidator(editor);
        if (validator != null) {
            removeValidator(editor);
        }
        validator = new StringEditorValidator(editor, nullAllowed, blankAllowed, minLength,
                maxLength);
        validator.install();

        editor.getProperties().put(StringEditorValidator.class, validator);
        return validator;
    }

    /**
     * Returns the removed text validator, or null when the control had none.
     */
    public static Validator removeValidator(TextInputControl editor) {
        Validator validator = getValidator(editor);
        if (validator != null) {
            validator.uninstall();
            editor.getProperties().remove(StringEditorValidator.class);
        }
        return validator;
    }

    /**
     * Throws NullPointerException for a null control and returns null when no text validator is
     * stored.
     */
    public static Validator getValidator(TextInputControl editor) {
        Objects.requireNonNull(editor, NULL_EDITOR_MESSAGE);
        return (Validator) editor.getProperties().get(StringEditorValidator.class);
    }

    /**
     * A control without a text validator counts as valid; otherwise only Status.NONE does.
     */
    public static boolean isValidValue(TextInputControl editor) {
        StringEditorValidator validator = (StringEditorValidator) getValidator(editor);
        if (validator != null) {
            return (validator.highlightProperty().get() == Status.NONE);
        }
        return true;
    }

    private Validators() {
    }

    /**
     * NONE means valid. ERROR and WARNING each add their own style class to the container and open
     * a pop-over with the matching message.
     */
    public enum Status {
        NONE,
        ERROR,
        WARNING
    }

    /**
     * Common handle returned by setValidator. Callers can swap the status check, add observables
     * that trigger re-evaluation, and set the message text for each status.
     */
    public interface Validator {

        /**
         * Replaces the built-in range or length check entirely. The binding is then recomputed
         * whenever the text or any given dependency changes.
         */
        void setStatusProvider(
                Function<TextInputControl, Status> statusProvider, Observable... dependencies);

        void setErrorMessageProvider(Supplier<String> messageProvider);

        void setWarningMessageProvider(Supplier<String> messageProvider);

        void install();

        void uninstall();

        ObjectProperty<Status> highlightProperty();

        default Status getHighlight() {
            return highlightProperty().get();
        }

        /**
         * While the validator is installed the highlight is bound, and JavaFX throws a
         * RuntimeException when a bound property is set, so this works only when not installed.
         */
        default void setHighlight(Status status) {
            highlightProperty().set(status);
        }

    }

    /**
     * Holds the shared machinery: a highlight property bound to the status provider, one message
     * supplier per non-NONE status, and focus and status listeners. Subclasses create those
     * listeners and register them through initListeners before install is called.
     */
    private static abstract class AbstractValidator implements Validator {

        /**
         * Used when no message supplier is given and a subclass does not provide a default of its
         * own.
         */
        protected static final Supplier<String> DEFAULT_MESSAGE_PROVIDER =
                () -> Messages.m_("Invalid value");

        /**
         * Holds ERROR and WARNING entries from construction on, because initMessages fills both.
         * The status listener relies on this when it calls get() on the entry.
         */
        protected final Map<Status, Supplier<String>> messageProviders
                = new EnumMap<>(Status.class);

        /**
         * Starts at NONE; install binds it to the status provider.
         */
        protected final ObjectProperty<Status> highlight
                = new SimpleObjectProperty<>(Status.NONE);

        protected final TextInputControl textInputControl;

        /**
         * Extra observables that, besides the text, trigger a new status. Empty until
         * setStatusProvider supplies some.
         */
        protected Observable[] dependencies = new Observable[0];

        protected Function<TextInputControl, Status> statusProvider;

        protected ChangeListener<Boolean> focusChangeListener;

        protected ChangeListener<Status> statusChangeListener;

        /**
         * Skips an anchor that is not yet shown in a window, and skips blank messages, so nothing
         * opens for a detached control or an empty message.
         */
        private static void showPopOverMessage(Node anchorNode, String message,
                String messageStyleClass) {
            if (anchorNode == null || anchorNode.getScene() == null
                    || anchorNode.getScene().getWindow() == null) {
                return;
            }
            if (StringUtils.isBlank(message)) {
                return;
            }

            Text messageText = new Text(message);
            messageText.setTextAlignment(TextAlignment.CENTER);

            if (StringUtils.isNotBlank(message)) {
                messageText.getStyleClass().add(messageStyleClass);
            }

            // The bubble gets the shared window id, so later status changes and focus loss can
            // find and hide it.
            PopOverBubble bubble = PopOverBubble.builder()
                    .detachable(false)
                    .smallTextPadding(true)
                    .windowId(VALIDATOR_POPOVER_WINDOW_ID)
                    .withContent(List.of(messageText))
                    .build();
            // Auto-hide is off; the status and focus listeners in this class close the bubble
            // through the window-id lookup.
            bubble.setAutoHide(false);
            bubble.setArrowIndent(4);
            bubble.setArrowSize(8);
            bubble.setCornerRadius(4);
            bubble.showAt(anchorNode);
        }

        /**
         * Subclass fields are still unset when this runs, so the placeholder provider and messages
         * set here are replaced once the subclass has assigned its fields. On every highlight
         * change the style classes are cleared first and then set for the new status, so at most
         * one of the two is present.
         */
        AbstractValidator(TextInputControl textInputControl, Node container) {
            this.textInputControl = textInputControl;

            this.highlight.addListener((s, o, n) -> {
                restoreValidStatus(textInputControl, container);
                updateChangedStatus(textInputControl, container, n);
            });

            initStatusProvider((tf) -> Status.NONE);
            initMessages();
        }

        /**
         * Removes both classes whatever the old status was, which keeps the container in step even
         * when moving straight from ERROR to WARNING.
         */
        protected void restoreValidStatus(TextInputControl textInputControl, Node container) {
            container.getStyleClass().removeAll("validation-error", "validation-warning");
        }

        protected void updateChangedStatus(TextInputControl textInputControl, Node container,
                Status n) {
            switch (n) {
                case ERROR:
                    container.getStyleClass().add("validation-error");
                    break;
                case WARNING:
                    container.getStyleClass().add("validation-warning");
                    break;
                default:
                    break;
            }
        }

        /**
         * Passing null stores the default supplier for both statuses. Subclasses override that
         * default, so they call this again once their own fields exist.
         */
        protected final void initMessages() {
            setWarningMessageProvider(null);
            setErrorMessageProvider(null);
        }

        protected Supplier<String> getDefaultMessageProvider() {
            return DEFAULT_MESSAGE_PROVIDER;
        }

        protected Function<TextInputControl, Status> getStatusProvider() {
            return this.statusProvider;
        }

        protected void initStatusProvider(Function<TextInputControl, Status> statusProvider) {
            this.statusProvider = statusProvider;
        }

        /**
         * The order is uninstall, swap, install: the old binding and listeners are released before
         * the new binding is made. The validator ends up installed even if it was not before, and
         * the built-in range or length check is dropped.
         */
        @Override
        public void setStatusProvider(Function<TextInputControl, Status> statusProvider,
                Observable... dependencies) {
            uninstall();
            this.statusProvider = statusProvider;
            this.dependencies = dependencies;
            install();
        }

        protected void initListeners(ChangeListener<Boolean> focusChangeListener,
                ChangeListener<Status> statusChangeListener) {
            this.focusChangeListener = focusChangeListener;
            this.statusChangeListener = statusChangeListener;
        }

        protected abstract ChangeListener<Boolean> createFocusChangeListener();

        /**
         * Hides any pop-over left open by any validator, then shows the message for ERROR or
         * WARNING; NONE leaves nothing showing. The focus listeners call this directly with the
         * current status, so the message reappears when the field regains focus.
         */
        protected ChangeListener<Status> createStatusChangeListener() {
            return (s, o, n) -> {
                WindowManager.get().getWindow(VALIDATOR_POPOVER_WINDOW_ID).ifPresent(Window::hide);
                switch (n) {
                    case ERROR:
                        showPopOverMessage(textInputControl, messageProviders.get(n).get(),
                                "text--error");
                        break;
                    case WARNING:
                        showPopOverMessage(textInputControl, messageProviders.get(n).get(),
                                "text--warning");
                        break;
                    default:
                        break;
                }
            };
        }

        protected Observable[] getDependencies() {
            return dependencies;
        }

        @Override
        public ObjectProperty<Status> highlightProperty() {
            return highlight;
        }

        @Override
        public void setErrorMessageProvider(Supplier<String> messageProvider) {
            messageProviders.put(Status.ERROR,
                    (messageProvider == null) ? getDefaultMessageProvider() : messageProvider);
        }

        @Override
        public void setWarningMessageProvider(Supplier<String> messageProvider) {
            messageProviders.put(Status.WARNING,
                    (messageProvider == null) ? getDefaultMessageProvider() : messageProvider);
        }

        /**
         * The text property is always the first dependency, so every edit re-runs the status
         * provider. The listeners are added after the binding, so the status listener opens no
         * pop-over for the status computed at install time.
         */
        @Override
        public void install() {
            List<Observable> dependenciesList = new ArrayList<>(1 + getDependencies().length);
            dependenciesList.add(textInputControl.textProperty());
            dependenciesList.addAll(List.of(getDependencies()));

            highlightProperty().bind(Bindings.createObjectBinding(
                    () -> getStatusProvider().apply(textInputControl),
                    dependenciesList.toArray(Observable[]::new)));
            highlightProperty().addListener(statusChangeListener);

            textInputControl.focusedProperty().addListener(focusChangeListener);
        }

        /**
         * Removes both listeners and then unbinds. The highlight keeps its last value, and the
         * container keeps whatever style class that value gave it.
         */
        @Override
        public void uninstall() {
            textInputControl.focusedProperty().removeListener(focusChangeListener);
            highlightProperty().removeListener(statusChangeListener);
            highlightProperty().unbind();
        }

    }

    /**
     * Adds a listener on the editor's value and moves the text to the left while an error or
     * warning shows. The earlier alignment is saved in the text field's properties under Pos.class
     * and put back on the next status change.
     */
    private static abstract class AbstractValueValidator<T> extends AbstractValidator {

        protected ChangeListener<T> valueChangeListener;

        AbstractValueValidator(TextField textField, Node container) {
            super(textField, container);
        }

        protected void initListeners(ChangeListener<Boolean> focusChangeListener,
                ChangeListener<Status> statusChangeListener,
                ChangeListener<T> valueChangeListener) {
            initListeners(focusChangeListener, statusChangeListener);
            this.valueChangeListener = valueChangeListener;
        }

        @Override
        protected void restoreValidStatus(TextInputControl textInputControl, Node container) {
            super.restoreValidStatus(textInputControl, container);

            // Restores the alignment saved when the error or warning state was entered
            TextField textField = (TextField) textInputControl;
            Pos alignment = (Pos) textField.getProperties().get(Pos.class);
            if (alignment != null) {
                textField.setAlignment(alignment);
            }
        }

        @Override
        protected void updateChangedStatus(TextInputControl textInputControl, Node container,
                Status n) {
            // Example: a right-aligned field that turns ERROR saves RIGHT and switches to
            // CENTER_LEFT. Moving on to WARNING first restores RIGHT in restoreValidStatus, so
            // RIGHT is saved again rather than CENTER_LEFT.
            super.updateChangedStatus(textInputControl, container, n);

            TextField textField = (TextField) textInputControl;
            if (n == Status.ERROR || n == Status.WARNING) {
                textField.getProperties().put(Pos.class, textField.getAlignment());
                textField.setAlignment(Pos.CENTER_LEFT);
            }
        }

        protected abstract ChangeListener<T> createValueChangeListener();

    }

    /**
     * Checks a MeasureEditor's text against min and max, both inclusive; bindRanges may change
     * these bounds after install.
     */
    private static class MeasureEditorRangeValidator extends AbstractValueValidator<Number> {

        private final MeasureEditor editor;

        /**
         * Set while updateValue writes to the editor. It stops the value listener from overwriting
         * originalValue with that write, and it makes nested updateValue calls during the write be
         * dropped.
         */
        private final AtomicBoolean updatingValue = new AtomicBoolean(false);

        private Number min;

        private Number max;

        /**
         * The value that focus loss falls back to when the field is left invalid. The value
         * listener updates it on each change that does not come from updateValue.
         */
        private Number originalValue;

        /**
         * Passes the editor's inner input as the text control and the editor itself as the styled
         * container. The listeners and the range status provider are created here but take effect
         * only in install.
         */
        MeasureEditorRangeValidator(MeasureEditor editor, Number min, Number max) {
            super(editor.getInput(), editor);
            this.editor = editor;
            this.min = min;
            this.max = max;
            this.originalValue = editor.getValue();

            initListeners(createFocusChangeListener(),
                    createStatusChangeListener(),
                    createValueChangeListener());
            initStatusProvider(createStatusProvider());
            initMessages();
        }

        @Override
        protected ChangeListener<Boolean> createFocusChangeListener() {
            // On focus loss with invalid text, hides the pop-over and, unless
            // RESTORE_OLD_VALUE_ON_FOCUS_LOST is Boolean.FALSE, writes back originalValue, or null
            // on a nullable editor with no original. On focus gain it replays the current status
            // so its message shows again.
            return (s, o, n) -> {
                if (n == null) {
                    return;
                }
                if (!n && !Validators.isValidValue(editor)) {
                    WindowManager.get().getWindow(VALIDATOR_POPOVER_WINDOW_ID)
                            .ifPresent(Window::hide);

                    Object restoreOnFocusLost = editor.getProperties()
                            .getOrDefault(RESTORE_OLD_VALUE_ON_FOCUS_LOST, true);
                    if (restoreOnFocusLost instanceof Boolean restore) {
                        if (!restore) {
                            return;
                        }
                    }
                    if (originalValue != null) {
                        updateValue(originalValue);
                    } else if (editor.isNullable()) {
                        updateValue(null);
                    }
                }
                else if (n) {
                    statusChangeListener.changed(highlightProperty(), null, getHighlight());
                }
            };
        }

        @Override
        protected ChangeListener<Number> createValueChangeListener() {
            // Unless RESTORE_OLD_VALUE_ON_ERROR is Boolean.FALSE, records the old value and, when
            // the text is invalid, sets the value back to it, or to null on a nullable editor.
            // With the option off, originalValue is not tracked either.
            return (s, o, n) -> {
                Object restoreOnError = editor.getProperties()
                        .getOrDefault(RESTORE_OLD_VALUE_ON_ERROR, true);
                if (restoreOnError instanceof Boolean restore) {
                    if (!restore) {
                        return;
                    }
                }
                if (!updatingValue.get()) {
                    originalValue = o;
                }
                if (!Validators.isValidValue(editor)) {
                    if (o != null) {
                        updateValue(o);
                    } else if (editor.isNullable()) {
                        updateValue(null);
                    }
                }
            };
        }

        private Function<TextInputControl, Status> createStatusProvider() {
            // Blank text is valid only for a nullable editor; otherwise the text is parsed with
            // the field's formatter converter and checked inclusively. With min 0 and max 500,
            // "500" gives NONE, while "500.1", a null result or a converter exception gives ERROR.
            return textField -> {
                String text = textField.getText();
                if (StringUtils.isBlank(text)) {
                    return editor.isNullable() ? Status.NONE : Status.ERROR;
                } else {
                    try {
                        Number number = (Number) textField.getTextFormatter().getValueConverter()
                                .fromString(text);
                        if (number == null) {
                            return Status.ERROR;
                        }
                        double n = number.doubleValue();
                        return n >= min.doubleValue() && n <= max.doubleValue() ? Status.NONE
                                : Status.ERROR;
                    } catch (Exception e) {
                        return Status.ERROR;
                    }
                }
            };
        }

        @Override
        protected Supplier<String> getDefaultMessageProvider() {
            // Reads min and max when the message is built, so bounds moved by bindRanges appear in
            // the text.
            return () -> Messages.m_("Value must be between {0} and {1}", min, max);
        }

        @Override
        public void install() {
            super.install();
            editor.valueProperty().addListener(valueChangeListener);
        }

        @Override
        public void uninstall() {
            super.uninstall();
            editor.valueProperty().removeListener(valueChangeListener);
        }

        /**
         * Does nothing if this validator is already in the middle of an update.
         */
        public void updateValue(Number newValue) {
            if (updatingValue.compareAndSet(false, true)) {
                try {
                    editor.setValue(newValue);
                } finally {
                    updatingValue.set(false);
                }
            }
        }

    }

    /**
     * Time version of the range validator: bounds and values are longs, and the sign of min
     * decides whether the editor accepts negative input.
     */
    private static class TimeEditorRangeValidator extends AbstractValueValidator<Long> {

        private final TimeEditor editor;

        private final AtomicBoolean updatingValue = new AtomicBoolean(false);

        private Long min;
        private Long max;
        private Long originalValue;

        TimeEditorRangeValidator(TimeEditor editor, Long min, Long max) {
            super(editor.getInput(), editor);
            this.editor = editor;
            this.min = min;
            this.max = max;
            this.originalValue = editor.getValue();
            // With the default range, min is -7,200,000, so negatives are allowed; the zero-based
            // setValidator overloads turn them off.
            editor.setNegativeAllowed(min < 0);

            initListeners(createFocusChangeListener(),
                    createStatusChangeListener(),
                    createValueChangeListener());
            initStatusProvider(createStatusProvider());
            initMessages();
        }

        @Override
        protected ChangeListener<Boolean> createFocusChangeListener() {
            // Like the measure version, but with no null fallback: when originalValue is null, the
            // invalid text is left in place.
            return (s, o, n) -> {
                if (n == null) {
                    return;
                }
                if (!n && !Validators.isValidValue(editor)) {
                    WindowManager.get().getWindow(VALIDATOR_POPOVER_WINDOW_ID)
                            .ifPresent(Window::hide);

                    Object restoreOnFocusLost = editor.getProperties()
                            .getOrDefault(RESTORE_OLD_VALUE_ON_FOCUS_LOST, true);
                    if (restoreOnFocusLost instanceof Boolean restore) {
                        if (!restore) {
                            return;
                        }
                    }
                    if (originalValue != null) {
                        updateValue(originalValue);
                    }
                } else if (n) {
                    statusChangeListener.changed(highlightProperty(), null, getHighlight());
                }
            };
        }

        @Override
        protected ChangeListener<Long> createValueChangeListener() {
            // Reverts only to a non-null old value; a null old value leaves the invalid change in
            // place.
            return (s, o, n) -> {
                Object restoreOnError = editor.getProperties()
                        .getOrDefault(RESTORE_OLD_VALUE_ON_ERROR, true);
                if (restoreOnError instanceof Boolean restore) {
                    if (!restore) {
                        return;
                    }
                }
                if (!updatingValue.get()) {
                    originalValue = o;
                }
                if (!Validators.isValidValue(editor) && o != null) {
                    updateValue(o);
                }
            };
        }

        private Function<TextInputControl, Status> createStatusProvider() {
            // Blank text is always an error, because this validator has no nullable mode. With min
            // 0 and max 60,000, a parsed 60,000 passes and 60,001 fails.
            return textField -> {
                String text = textField.getText();
                if (StringUtils.isBlank(text)) {
                    return Status.ERROR;
                } else {
                    try {
                        Long number = (Long) textField.getTextFormatter().getValueConverter()
                                .fromString(text);
                        if (number == null) {
                            return Status.ERROR;
                        }
                        long n = number;
                        return n >= min && n <= max ? Status.NONE : Status.ERROR;
                    } catch (Exception e) {
                        return Status.ERROR;
                    }
                }
            };
        }

        @Override
        protected Supplier<String> getDefaultMessageProvider() {
            // Called from the super constructor before 'editor' is assigned
            if (editor == null) {
                return super.getDefaultMessageProvider();
            }
            // Formats the bounds with the editor's own converter, so the message shows them in the
            // same form the field uses.
            StringConverter<Long> valueConverter =
                    (StringConverter<Long>) editor.getInput().getTextFormatter().getValueConverter();
            return () -> Messages.m_("Value must be between {0} and {1}",
                    valueConverter.toString(min), valueConverter.toString(max));
        }

        @Override
        public void install() {
            super.install();
            editor.valueProperty().addListener(valueChangeListener);
        }

        @Override
        public void uninstall() {
            super.uninstall();
            editor.valueProperty().removeListener(valueChangeListener);
        }

        /**
         * Does nothing if this validator is already in the middle of an update.
         */
        public void updateValue(Long newValue) {
            if (updatingValue.compareAndSet(false, true)) {
                try {
                    editor.setValue(newValue);
                } finally {
                    updatingValue.set(false);
                }
            }
        }

    }

    /**
     * Validates plain text by null, blank and length rules. The styled container is the control's
     * parent at construction time, and the value listener watches the text itself.
     */
    private static class StringEditorValidator extends AbstractValidator {

        private final boolean blankAllowed;
        private final int maxLength;
        private final int minLength;
        private final boolean nullAllowed;

        private final AtomicBoolean updatingValue = new AtomicBoolean(false);

        private final ChangeListener<String> valueChangeListener;

        /**
         * Taken from the text at construction, then replaced with the previous text on each change
         * while restoring is enabled.
         */
        private String originalValue;

        /**
         * The value listener is built here but attached only in install. initMessages runs again
         * after the flags are set, so the default message matches them.
         */
        StringEditorValidator(TextInputControl textInputControl,
                boolean nullAllowed, boolean blankAllowed, int minLength, int maxLength) {
            super(textInputControl, textInputControl.getParent());
            this.nullAllowed = nullAllowed;
            this.blankAllowed = blankAllowed;
            this.minLength = minLength;
            this.maxLength = maxLength;
            this.valueChangeListener = createValueChangeListener();
            this.originalValue = textInputControl.getText();

            initListeners(createFocusChangeListener(),
                    createStatusChangeListener());
            initStatusProvider(createStatusProvider());
            initMessages();
        }

        @Override
        protected ChangeListener<Boolean> createFocusChangeListener() {
            // Writes originalValue back on focus loss only if that value itself passes the null
            // and blank flags; for example, with blank not allowed, an original of "" is not
            // written back.
            return (s, o, n) -> {
                if (n == null) {
                    return;
                }
                if (!n && !Validators.isValidValue(textInputControl)) {
                    WindowManager.get().getWindow(VALIDATOR_POPOVER_WINDOW_ID)
                            .ifPresent(Window::hide);

                    Object restoreOnFocusLost = textInputControl.getProperties()
                            .getOrDefault(RESTORE_OLD_VALUE_ON_FOCUS_LOST, true);
                    if (restoreOnFocusLost instanceof Boolean restore) {
                        if (!restore) {
                            return;
                        }
                    }
                    if (!Validators.isValidValue(textInputControl)
                            && (originalValue != null || nullAllowed)
                            && (StringUtils.isNotBlank(originalValue) || blankAllowed)) {
                        updateValue(originalValue);
                    }
                } else if (n) {
                    statusChangeListener.changed(highlightProperty(), null, getHighlight());
                }
            };
        }

        private ChangeListener<String> createValueChangeListener() {
            // Puts back the previous text when the new text is invalid, as long as that previous
            // text passes the same null and blank test.
            return (s, o, n) -> {
                Object restoreOnError = textInputControl.getProperties()
                        .getOrDefault(RESTORE_OLD_VALUE_ON_ERROR, true);
                if (restoreOnError instanceof Boolean restore) {
                    if (!restore) {
                        return;
                    }
                }
                originalValue = o;
                if (!Validators.isValidValue(textInputControl)
                        && (o != null || nullAllowed)
                        && (StringUtils.isNotBlank(o) || blankAllowed)) {
                    updateValue(o);
                }
            };
        }

        private Function<TextInputControl, Status> createStatusProvider() {
            // Example with minLength 2, maxLength 5 and blank allowed: "abc" is NONE, "abcdef" is
            // ERROR, and "" is ERROR because its length 0 is under 2.
            return stringEditor -> {
                String text = stringEditor.getText();
                if (text == null) {
                    return nullAllowed ? Status.NONE : Status.ERROR;
                }
                if (StringUtils.isBlank(text) && !blankAllowed) {
                    return Status.ERROR;
                }
                int length = text.length();
                return length >= minLength && length <= maxLength ? Status.NONE : Status.ERROR;
            };
        }

        @Override
        protected Supplier<String> getDefaultMessageProvider() {
            if (textInputControl == null) {
                return super.getDefaultMessageProvider();
            }
            if (nullAllowed && blankAllowed) {
                return () -> Messages.m_(
                        "Value must be between {0} and {1} characters long",
                        minLength, maxLength);
            }
            if (nullAllowed) {
                return () -> Messages.m_(
                        "Value must not be blank and must be between {0} and {1} characters long",
                        minLength, maxLength);
            }
            if (blankAllowed) {
                return () -> Messages.m_(
                        "Value must be between {0} and {1} characters long",
                        minLength, maxLength);
            }
            return () -> Messages.m_(
                    "Value must not be null or blank,"
                            + " and must be between {0} and {1} characters long",
                    minLength, maxLength);
        }

        @Override
        public void install() {
            // Adds the text listener after the base install, which has already bound the highlight
            // to the same text property.
            super.install();
            textInputControl.textProperty().addListener(valueChangeListener);
        }

        @Override
        public void uninstall() {
            super.uninstall();
            textInputControl.textProperty().removeListener(valueChangeListener);
        }

        /**
         * Does nothing if this validator is already in the middle of an update.
         */
        public void updateValue(String newValue) {
            if (updatingValue.compareAndSet(false, true)) {
                try {
                    textInputControl.setText(newValue);
                } finally {
                    updatingValue.set(false);
                }
            }
        }

    }

}
