/*
 * On/off switch loaded from FXML: a caption label and a clickable switcher pane sit in this HBox.
 * Clicks on the switcher flip the on property, and its listener adds "toggle-switch--off" when the
 * switch turns off and removes it when it turns on. captionPosition reorders the two children to
 * put the caption left or right. tooltip is a property created on first use that installs its
 * Tooltip on the whole control.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.HorizontalDirection;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class ToggleSwitch extends HBox implements Initializable {
    @FXML
    private Label textLabel;

    @FXML
    private Pane switcher;

    private final StringProperty text = new SimpleStringProperty();
    private final BooleanProperty on = new SimpleBooleanProperty();
    /**
     * Assumes the label and the switcher are the HBox's two children. LEFT with the switcher first
     * moves index 1 to the front, so [switcher, label] becomes [label, switcher]. RIGHT with the
     * label first moves the label to the end. Otherwise the order already matches and nothing
     * changes.
     */
    private final ObjectProperty<HorizontalDirection> captionPosition = new SimpleObjectProperty<HorizontalDirection>(HorizontalDirection.LEFT) {
        @Override
        protected void invalidated() {
            final Node firstNode = getChildren().get(0);
            if (get() == HorizontalDirection.LEFT && !(firstNode instanceof Label)) {
                final Node label = getChildren().remove(1);
                getChildren().add(0, label);
            } else if (get() == HorizontalDirection.RIGHT && firstNode instanceof Label) {
                getChildren().remove(0);
                getChildren().add(firstNode);
            }
        }
    };
    /**
     * Created on the first call to tooltipProperty and null until then.
     */
    private ObjectProperty<Tooltip> tooltip;

    public ToggleSwitch() {
        JavaFxUtil.loadComponent(this);
    }

    @Override
    public void initialize(final URL location, final ResourceBundle resources) {
        // Only clicks on the switcher flip the state, not clicks on the caption.
        switcher.setOnMouseClicked(e -> on.set(!on.get()));

        on.addListener((observable, oldValue, newValue) -> {
            if (oldValue == newValue) {
                return;
            }

            if (newValue) {
                getStyleClass().remove("toggle-switch--off");
            } else {
                getStyleClass().add("toggle-switch--off");
            }
        });
    }

    public StringProperty textProperty() {
        return text;
    }

    public String getText() {
        return text.get();
    }

    public void setText(final String text) {
        this.text.set(text);
    }

    public Label getTextLabel() {
        return textLabel;
    }

    public BooleanProperty onProperty() {
        return on;
    }

    public boolean isOn() {
        return on.get();
    }

    public void setOn(final boolean on) {
        this.on.set(on);
    }

    public ObjectProperty<HorizontalDirection> captionPositionProperty() {
        return captionPosition;
    }

    public HorizontalDirection getCaptionPosition() {
        return captionPosition.get();
    }

    public void setCaptionPosition(final HorizontalDirection captionPosition) {
        this.captionPosition.set(captionPosition);
    }

    /**
     * Creates the property on first use. Its invalidation uninstalls the previous Tooltip and
     * installs the new one on this control, keeping the installed one in old. Setting the same
     * instance again changes nothing.
     */
    public final ObjectProperty<Tooltip> tooltipProperty() {
        if (tooltip == null) {
            tooltip = new ObjectPropertyBase<Tooltip>() {

                private Tooltip old = null;

                @Override
                protected void invalidated() {
                    Tooltip t = get();
                    // removed
                    if (t != old) {
                        if (old != null) {
                            Tooltip.uninstall(ToggleSwitch.this, old);
                        }
                        // added
                        if (t != null) {
                            Tooltip.install(ToggleSwitch.this, t);
                        }
                        old = t;
                    }
                }

                @Override
                public Object getBean() {
                    return ToggleSwitch.this;
                }

                @Override
                public String getName() {
                    return "tooltip";
                }
            };
        }

        return tooltip;
    }

    public final Tooltip getTooltip() {
        // Returns null without creating the property when no tooltip was ever set.
        return tooltip == null ? null : tooltip.getValue();
    }

    public final void setTooltip(Tooltip value) {
        tooltipProperty().setValue(value);
    }

    public Pane getSwitcher() {
        return switcher;
    }

    /**
     * Goes through setOn, so the style listener runs just as it does for a click.
     */
    public void toggle() {
        setOn(!isOn());
    }
}
