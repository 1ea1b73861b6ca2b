/*
 * Edits a number paired with a unit. The input field parses and formats its text through a
 * TextFormatter built from the default locale's number format, and the value property is that
 * formatter's own value property. The unit label shows the localized unit name, adds a tooltip for
 * longer names and can be hidden. While the field is not nullable, a focus listener restores the
 * earlier text if the field is left blank. When unit coupling is enabled, changing the unit
 * converts the current value into the new unit and rounds it to a whole number.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.TextFieldUtils;
import com.pelviria.roastingintelligence.ui.util.Validators;
import com.pelviria.util.model.Unit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.util.converter.NumberStringConverter;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.model.Measure;

import static com.pelviria.roastingintelligence.ui.JavaFxUtil.configureTooltip;
import static org.pelviria.roastingintelligence.util.Messages.m_;

public class MeasureEditor extends BorderPane implements Initializable {
    @FXML
    private TextField input;

    @FXML
    private Label unitLabel;

    /**
     * Restores blank input on focus loss. It is registered in initialize and removed again by
     * setNullable(true).
     */
    private final ChangeListener<Boolean> focusListener = new FocusListener();

    private final ObjectProperty<Unit> unit = new SimpleObjectProperty<>();

    /**
     * Not final, because setTextFormatter replaces it with the new formatter's value property.
     * Anything bound to an earlier valueProperty() stays on the old property.
     */
    private ObjectProperty<Number> value = new SimpleObjectProperty<>();

    private final BooleanProperty nullable = new SimpleBooleanProperty();

    private final BooleanProperty fractionEnabled = new SimpleBooleanProperty(true);

    private final BooleanProperty hideUnit = new SimpleBooleanProperty();

    /**
     * Text captured on focus gain and used to restore a blank field.
     */
    private String initialInput;

    /**
     * The default is 3 fraction digits. A value of -1 is replaced by the locale format's own
     * maximum on the next updateFormatter().
     */
    private int maximumFractionDigits = 3;

    /**
     * When true, ENTER key presses in the input are consumed here.
     */
    private boolean consumeEnterKeyEvent = false;

    public MeasureEditor() {
        JavaFxUtil.loadComponent(this);

    }

    public MeasureEditor(final Unit unit) {
        this();
        setUnit(unit);
    }

    /**
     * For locales whose minus sign is the Unicode minus, the sign is swapped for an ASCII hyphen,
     * so a typed "-5" matches the format's minus symbol.
     */
    private NumberFormat createFormat(final Locale locale) {
        // replace unicode minus sign with default minus sign
        final DecimalFormatSymbols formatSymbols = DecimalFormatSymbols.getInstance(locale);
        if (formatSymbols.getMinusSign() == '−') {
            formatSymbols.setMinusSign('-');
        }
        final DecimalFormat numberFormat = (DecimalFormat) NumberFormat.getInstance(locale);
        numberFormat.setDecimalFormatSymbols(formatSymbols);
        return numberFormat;
    }

    @Override
    public void initialize(final URL location, final ResourceBundle resources) {

        // Shows "?" when no unit is set.
        this.unitLabel.textProperty().bind(Bindings.createStringBinding(() -> this.unit.get() != null ? m_(this.unit.get()) : "?", this.unit));
        // A tooltip appears only when the localized unit name is longer than 3 characters. For
        // example, a 4-character name gets one and a 2-character name does not.
        this.unitLabel.tooltipProperty().bind(Bindings.createObjectBinding(
                () -> this.unit.get() != null && m_(this.unit.get()).length() > 3 ?
                        configureTooltip(new Tooltip(m_(this.unit.get()))) : null, this.unit));
        this.unitLabel.visibleProperty().bind(this.hideUnit.not());
        // Swaps value to the formatter's property. It runs again whenever fractionEnabled changes.
        updateFormatter();
        fractionEnabledProperty().addListener((observable, oldValue, newValue) -> updateFormatter());
        // On focus gain the current text becomes the prompt text, so the old value stays visible
        // as a hint if the user clears the field. A mouse click refreshes it the same way.
        this.input.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) this.input.setPromptText(this.input.getText());
        });
        this.input.focusedProperty().addListener(this.focusListener);
        this.input.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> this.input.setPromptText(this.input.getText()));
        // setOnKeyPressed replaces any earlier key-pressed handler on the field. Consuming ENTER
        // stops it from bubbling to handlers on parent nodes.
        this.input.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER && consumeEnterKeyEvent) {
                event.consume();
            }
        });
    }

    public boolean isConsumeEnterKeyEvent() {
        return consumeEnterKeyEvent;
    }

    public void setConsumeEnterKeyEvent(boolean consumeEnterKeyEvent) {
        this.consumeEnterKeyEvent = consumeEnterKeyEvent;
    }

    /**
     * Synchronizes current value with new Unit if unit is changed.
     * Unit has to supply a "from()" method to convert a value in another unit.
     */
    public void enableUnitValueCoupling(boolean relative) {
        // Each call adds another UnitListener, so calling it twice converts the value twice per
        // unit change. The relative flag selects fromRelative over from.
        this.unit.addListener(new UnitListener(relative));
    }

    public TextField getInput() {
        return this.input;
    }

    public Label getUnitLabel() {
        return this.unitLabel;
    }

    public ObjectProperty<Unit> unitProperty() {
        return this.unit;
    }

    public Unit getUnit() {
        return this.unit.get();
    }

    public void setUnit(final Unit unit) {
        this.unit.set(unit);
    }

    public ObjectProperty<Number> valueProperty() {
        return this.value;
    }

    public Number getValue() {
        return this.value.get();
    }

    public void setValue(final Number value) {
        this.value.set(value);
    }

    public BooleanProperty editableProperty() {
        return this.input.editableProperty();
    }

    public boolean isEditable() {
        return this.input.isEditable();
    }

    public void setEditable(final boolean editable) {
        this.input.setEditable(editable);
    }

    public BooleanProperty nullableProperty() {
        return this.nullable;
    }

    public boolean isNullable() {
        return this.nullable.get();
    }

    /**
     * Removing the listener lets a nullable field stay blank instead of reverting to its earlier
     * text.
     */
    public void setNullable(final boolean nullable) {
        this.nullable.set(nullable);
        if (nullable) {
            this.input.focusedProperty().removeListener(this.focusListener);
        } else {
            this.input.focusedProperty().addListener(this.focusListener);
        }
    }

    /**
     * Returns null unless both value and unit are set. The amount is taken as a double.
     */
    public Measure getMeasure() {
        if (this.value.get() != null && this.unit.get() != null) {
            return new Measure(this.value.get().doubleValue(), this.unit.get());
        } else {
            return null;
        }
    }

    /**
     * A null measure clears both value and unit.
     */
    public void setMeasure(final Measure measure) {
        if (measure != null) {
            this.value.set(measure.getAmount());
            this.unit.set(measure.getUnit());
        } else {
            this.value.set(null);
            this.unit.set(null);
        }

    }

    public boolean isFractionEnabled() {
        return this.fractionEnabled.get();
    }

    public BooleanProperty fractionEnabledProperty() {
        return this.fractionEnabled;
    }

    public void setFractionEnabled(final boolean fractionEnabled) {
        this.fractionEnabled.set(fractionEnabled);
    }

    public BooleanProperty hideUnitProperty() {
        return this.hideUnit;
    }

    public boolean isHideUnit() {
        return this.hideUnit.get();
    }

    public void setHideUnit(final boolean hideUnit) {
        this.hideUnit.set(hideUnit);
    }

    /**
     * The validator registered for this editor is uninstalled while the formatter is swapped and
     * installed again once the new formatter is in place.
     */
    public void setTextFormatter(final TextFormatter<?> formatter) {
        // uninstall the validator while the formatter is replaced
        Validators.Validator validator = Validators.getValidator(this);
        if (validator != null) {
            validator.uninstall();
        }
        TextFieldUtils.setTextFormatter(this.input, formatter);
        // Unchecked cast, so the formatter must produce Number values.
        this.value = (ObjectProperty<Number>) this.input.getTextFormatter().valueProperty();
        if (validator != null) {
            validator.install();
        }
    }

    /**
     * Builds a fresh locale format on each call. Fraction digits are capped at
     * maximumFractionDigits, or at 0 when fractions are disabled. Example in an English locale:
     * 1.23456 shows as "1.235", and with fractions disabled 2.5 shows as "2" because DecimalFormat
     * rounds half-even.
     */
    private void updateFormatter() {
        final NumberFormat format = createFormat(Locale.getDefault(Locale.Category.FORMAT));
        if (maximumFractionDigits == -1) {
            maximumFractionDigits = format.getMaximumFractionDigits();
        }
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(isFractionEnabled() ? maximumFractionDigits : 0);
        setTextFormatter(new TextFormatter<>(new NumberStringConverter(format)));
    }

    /**
     * Focus gain records the text. Focus loss with blank or whitespace-only text writes the
     * recorded text back.
     */
    private final class FocusListener implements ChangeListener<Boolean> {
        @Override
        public void changed(final ObservableValue<? extends Boolean> observable, final Boolean oldValue, final Boolean newValue) {
            // remember the value as the initial input
            if (newValue) {
                initialInput = MeasureEditor.this.input.getText();
            }
            // when lost the focus check for blank string and if the current input is blank, the current input will be reverted to the initial input
            else {
                if (StringUtils.isBlank(MeasureEditor.this.input.getText())) {
                    MeasureEditor.this.input.setText(MeasureEditor.this.initialInput);
                }
            }
        }
    }

    private class UnitListener implements ChangeListener<Unit> {
        private final boolean relative;

        UnitListener(boolean relative) {
            this.relative = relative;
        }

        @Override
        public void changed(final ObservableValue<? extends Unit> observable, final Unit oldValue, final Unit newValue) {
            // Skips conversion when there is no value or no previous unit, as on the first unit
            // assignment.
            if (getValue() != null && oldValue != null) {
                BigDecimal v = BigDecimal.valueOf(getValue().doubleValue());
                v = this.relative ? newValue.fromRelative(v, oldValue) : newValue.from(v, oldValue);
                // The converted value is rounded to a whole number, half-even: 12.5 becomes 12 and
                // 13.5 becomes 14.
                setValue(v.setScale(0, RoundingMode.HALF_EVEN).doubleValue());
            }
        }
    }
}
