/*
 * Renders a keyboard shortcut as a row of labels inside the keyList box: one label for each
 * pressed modifier, then one label for the main key. The key combination and an optional custom
 * key name are observable properties, and a change to either rebuilds the whole row through
 * update(), which reads both. When a custom key name is set, it replaces the text derived from the
 * combination's key code, but the combination still supplies the modifiers. Modifier text is
 * either a fixed symbol or a name from the Keyboard message context, and macOS shows a command
 * sign for the shortcut modifier.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.apache.commons.lang3.SystemUtils;

import static org.pelviria.roastingintelligence.util.Messages.c_;
import static org.pelviria.roastingintelligence.util.Messages.m_;

/**
 * Creates a custom label for keyboard shortcuts
 */
public class KeyCodeCombinationLabel extends GridPane {

    /**
     * Modifier getters in display order. Index i here must match index i in MODIFIER_SYMBOLS,
     * because update() walks both with one counter.
     */
    private final List<Function<KeyCodeCombination, KeyCombination.ModifierValue>> properties = Arrays
            .asList(KeyCodeCombination::getShortcut, KeyCodeCombination::getControl, KeyCodeCombination::getAlt,
                    KeyCodeCombination::getShift, KeyCodeCombination::getMeta);

    /**
     * Label text for each modifier, aligned with properties. On macOS the shortcut modifier shows
     * the command sign; elsewhere it shows the same localized Ctrl text as the control modifier.
     */
    private final static String[] MODIFIER_SYMBOLS = {
            SystemUtils.IS_OS_MAC ? "⌘" : c_("Keyboard", "Ctrl"),
            c_("Keyboard", "Ctrl"),
            c_("Keyboard", "Alt"),
            "\u21E7",
            c_("Keyboard", "Meta")
    };

    @FXML
    private HBox keyList;

    @FXML
    private Label titleLabel;

    private final StringProperty text = new SimpleStringProperty();

    private final ObjectProperty<KeyCodeCombination> keyCodeCombination = new SimpleObjectProperty<>();

    /**
     * Key name shown instead of the combination's key code. Null means the key text is derived
     * from the combination.
     */
    private final StringProperty customKeyCode = new SimpleStringProperty(null);

    /**
     * Both listeners call update(), so setting either property rebuilds the row. Nothing is
     * rendered until one of them changes.
     */
    public KeyCodeCombinationLabel() {
        JavaFxUtil.loadComponent(this);
        this.keyCodeCombination.addListener((observable, oldValue, newValue) -> update());
        this.customKeyCode.addListener((observable, oldValue, newValue) -> update());
    }

    /**
     * Compact form without a title: the title label is hidden, the first grid column may not grow
     * and the second may shrink to zero width. It reads column constraints 0 and 1, so the loaded
     * layout must define at least two columns.
     */
    public KeyCodeCombinationLabel(final KeyCodeCombination keyCodeCombination) {
        this();
        getColumnConstraints().get(0).setHgrow(Priority.NEVER);
        getColumnConstraints().get(1).setMinWidth(0);
        setKeyCodeCombination(keyCodeCombination);
        titleLabel.setVisible(false);
    }

    public KeyCodeCombinationLabel(final String text, final KeyCodeCombination keyCodeCombination) {
        this();
        setText(text);
        setKeyCodeCombination(keyCodeCombination);
    }

    /**
     * The text is the localized message for the shortcut's enum name. Custom shortcuts pass both
     * the custom key name and the combination, so the modifiers still come from the combination.
     */
    public KeyCodeCombinationLabel(final KeyboardShortcut shortcut) {
        this();
        setText(m_(shortcut.name()));
        if (shortcut.isCustom()) {
            setCustomKeyCode(shortcut.getCustomKeyCode(), shortcut.getKeyCodeCombination());
        } else {
            setKeyCodeCombination(shortcut.getKeyCodeCombination());
        }
    }

    public StringProperty textProperty() {
        return this.text;
    }

    public String getText() {
        return this.text.get();
    }

    public void setText(final String text) {
        this.text.set(text);
    }

    public ObjectProperty<KeyCodeCombination> keyCodeCombinationProperty() {
        return this.keyCodeCombination;
    }

    public KeyCodeCombination getKeyCodeCombination() {
        return this.keyCodeCombination.get();
    }

    /**
     * Clears any custom key name first, so the key text comes from the new combination. Each of
     * the two sets may trigger its own update(), and the last one sees both final values.
     */
    public void setKeyCodeCombination(final KeyCodeCombination keyCodeCombination) {
        this.customKeyCode.set(null);
        this.keyCodeCombination.set(keyCodeCombination);
    }

    public StringProperty customKeyCodeProperty() {
        return this.customKeyCode;
    }

    public String getCustomKeyCode() {
        return this.customKeyCode.get();
    }

    public void setCustomKeyCode(final String customKeyCode) {
        this.customKeyCode.set(customKeyCode);
    }

    /**
     * Unlike setKeyCodeCombination, this keeps the custom name. The name is set before the
     * combination, so the final update() renders the combination's modifiers with the custom key
     * text.
     */
    public void setCustomKeyCode(final String customKeyCode, KeyCodeCombination keyCodeCombination) {
        this.customKeyCode.set(customKeyCode);
        this.keyCodeCombination.set(keyCodeCombination);
    }

    public HBox getKeyList() {
        return this.keyList;
    }

    /**
     * Rebuilds the row from scratch. It clears keyList, adds a label for every modifier the
     * combination reports as DOWN, then always adds exactly one key label. That key label is empty
     * when neither a combination nor a custom name is set. Example: Shortcut+Shift+S on Windows
     * gives the Ctrl text, the shift symbol, then "S".
     */
    private void update() {
        this.keyList.getChildren().clear();
        final KeyCodeCombination kcc = getKeyCodeCombination();
        if (kcc != null) {
            int i = 0;
            for (final Function<KeyCodeCombination, KeyCombination.ModifierValue> property : this.properties) {
                // Only DOWN gets a label; UP and ANY modifiers are skipped. The counter still
                // advances so the symbol index stays aligned.
                if (KeyCombination.ModifierValue.DOWN.equals(property.apply(kcc))) {
                    final Label label = new Label(MODIFIER_SYMBOLS[i]);
                    label.getStyleClass().add("keyboard-shortcut-label__modfier");
                    this.keyList.getChildren().add(label);
                }
                i++;
            }
        }
        // set last key
        String code = "";
        // A custom name takes precedence over the key code and is looked up in the Keyboard
        // message context.
        if (this.customKeyCode.get() != null) {
            code = c_("Keyboard", this.customKeyCode.get());
        } else if (kcc != null) {
            // Arrow, sign, function and a few named keys map to fixed symbols or localized names.
            switch (kcc.getCode()) {
                case ADD:
                    code = "+";
                    break;
                case DOWN:
                    code = "▼";
                    break;
                case ENTER:
                    code = c_("Keyboard", "Enter");
                    break;
                case ESCAPE:
                    code = c_("Keyboard", "Esc");
                    break;
                case F1:
                    code = "F1";
                    break;
                case F2:
                    code = "F2";
                    break;
                case F3:
                    code = "F3";
                    break;
                case F4:
                    code = "F4";
                    break;
                case F5:
                    code = "F5";
                    break;
                case F6:
                    code = "F6";
                    break;
                case F7:
                    code = "F7";
                    break;
                case F8:
                    code = "F8";
                    break;
                case F9:
                    code = "F9";
                    break;
                case F10:
                    code = "F10";
                    break;
                case F11:
                    code = "F11";
                    break;
                case F12:
                    code = "F12";
                    break;
                case F13:
                    code = "F13";
                    break;
                case F14:
                    code = "F14";
                    break;
                case F15:
                    code = "F15";
                    break;
                case F16:
                    code = "F16";
                    break;
                case F17:
                    code = "F17";
                    break;
                case F18:
                    code = "F18";
                    break;
                case F19:
                    code = "F19";
                    break;
                case F20:
                    code = "F20";
                    break;
                case F21:
                    code = "F21";
                    break;
                case F22:
                    code = "F22";
                    break;
                case F23:
                    code = "F23";
                    break;
                case F24:
                    code = "F24";
                    break;
                case LEFT:
                    code = "◀";
                    break;
                case RIGHT:
                    code = "▶";
                    break;
                case SPACE:
                    code = c_("Keyboard", "Space");
                    break;
                case SUBTRACT:
                    code = "-";
                    break;
                case UP:
                    code = "▲";
                    break;
                default:
                    // Any other key falls back to KeyCode.getChar(), for example "S" for
                    // KeyCode.S.
                    code = kcc.getCode().getChar();
                    break;
            }
        }
        // A separate style class lets CSS tell the main key apart from modifier labels.
        final Label label = new Label(code);
        label.getStyleClass().add("keyboard-shortcut-label__key");
        this.keyList.getChildren().add(label);
    }
}
