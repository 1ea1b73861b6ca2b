/*
 * Text field that edits a duration as a Long. A TextFormatter built on DurationFormat parses and
 * formats the text, and valueProperty is bound both ways to that formatter's value, so callers
 * read and write numbers rather than text. Changing negativeAllowed swaps in a new format and
 * formatter but keeps the current value. Focus handling shows the last text as a prompt and
 * restores it when the field is left blank.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.TextFieldUtils;
import com.pelviria.util.text.DurationFormat;

import java.net.URL;
import java.text.Format;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.util.converter.FormatStringConverter;

import org.apache.commons.lang3.StringUtils;

public class TimeEditor extends BorderPane implements Initializable {
    @FXML
    private TextField input;

    /**
     * The property callers hold. Its binding moves to each new formatter, so the object itself
     * never changes.
     */
    private final ObjectProperty<Long> valueProperty = new SimpleObjectProperty<>();

    /**
     * Rebuilds the formatter on each change. The value is saved first, because binding
     * valueProperty to a fresh formatter copies that formatter's value into it. The old binding is
     * removed before the formatter is replaced, while formatterValueProperty still returns the old
     * one.
     */
    private final BooleanProperty negativeAllowed = new SimpleBooleanProperty(true) {
        @Override
        protected void invalidated() {
            Long timeValue = TimeEditor.this.getValue();
            valueProperty.unbindBidirectional(formatterValueProperty());
            timeFormat = DurationFormat.getDurationInstance(get());
            initializeFormatter();
            TimeEditor.this.setValue(timeValue);
        }
    };

    private final ChangeListener<Boolean> focusListener = new FocusListener();

    /**
     * Initialised from negativeAllowed, which is declared above, so its default of true is already
     * set.
     */
    private Format timeFormat = DurationFormat.getDurationInstance(negativeAllowed.get());

    public TimeEditor() {
        JavaFxUtil.loadComponent(this);
    }

    @Override
    public void initialize(final URL location, final ResourceBundle resources) {
        initializeFormatter();
        // On focus gain the current text becomes the prompt, so it stays visible as a hint if the
        // user clears the field. A mouse click does the same.
        input.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                input.setPromptText(input.getText());
            }
        });
        input.focusedProperty().addListener(focusListener);
        input.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> input.setPromptText(input.getText()));
    }

    private void initializeFormatter() {
        TextFieldUtils.setTextFormatter(input, new TextFormatter<>(new FormatStringConverter<>(timeFormat)));
        valueProperty.bindBidirectional(formatterValueProperty());
    }

    /**
     * Reads whichever formatter is installed on input at the time of the call.
     */
    private ObjectProperty<Long> formatterValueProperty() {
        //noinspection unchecked
        return (ObjectProperty<Long>) ((TextFormatter) input.getTextFormatter()).valueProperty();
    }

    public TextField getInput() {
        return input;
    }

    public ObjectProperty<Long> valueProperty() {
        return valueProperty;
    }

    public Long getValue() {
        return valueProperty.get();
    }

    public void setValue(final Long value) {
        valueProperty.set(value);
    }

    public ReadOnlyBooleanProperty negativeAllowedProperty() {
        return negativeAllowed;
    }

    public boolean isNegativeAllowed() {
        return negativeAllowed.get();
    }

    public void setNegativeAllowed(final boolean negativeAllowed) {
        this.negativeAllowed.set(negativeAllowed);
    }

    /**
     * Remembers the text at focus gain and puts it back if the field is blank on focus loss, so
     * clearing the field and leaving it does not erase the value.
     */
    private final class FocusListener implements ChangeListener<Boolean> {
        private String initialInput;

        @Override
        public void changed(final ObservableValue<? extends Boolean> observable, final Boolean oldValue, final Boolean newValue) {
            if (newValue) {
                initialInput = input.getText();
            } else if (StringUtils.isBlank(input.getText())) {
                input.setText(initialInput);
            }
        }
    }
}
