/*
 * Wraps an FXML-loaded ToggleButton as a summary tile for one ControlSlider: once setSlider runs,
 * its icon, name, value and unit labels follow the slider and its auto-mode switch stays in step
 * with the slider's. Selection and toggle-group calls are forwarded to the inner button, which is
 * how ControlSliderToggleBar puts tiles into its group.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * A component wrapping a {@link ToggleButton} that selects a {@link ControlSlider}
 */
@SuppressWarnings("unused")
public class ControlSliderToggleButton extends AnchorPane {
    private static final Insets NO_SWITCH_PADDING = new Insets(0);
    /**
     * Right padding keeps the name clear of the auto-mode switch while that switch is shown.
     */
    private static final Insets SWITCH_PADDING = new Insets(0, 28, 0, 0);
    @FXML
    private ToggleButton toggleButton;
    @FXML
    private GridPane contentPane;
    @FXML
    private Label iconLabel;
    @FXML
    private Label nameLabel;
    @FXML
    private Label unitLabel;
    @FXML
    private Label valueLabel;
    @FXML
    private ToggleSwitch autoModeToggle;
    /**
     * Starts false; exposed read-only through displayableProperty but writable through
     * setDisplayable.
     */
    private final BooleanProperty displayable = new SimpleBooleanProperty(false);
    /**
     * Null until setSlider is called.
     */
    private ControlSlider slider;

    /**
     * Loads the FXML of this component
     */
    public ControlSliderToggleButton() {
        JavaFxUtil.loadComponent(this);
    }

    /**
     * Apply the "channel" specific layout to the component.
     *
     * @param appModel The model containing components color information
     */
    public void init(AppModel appModel) {
        // setSlider must run first, since the slider's measurement selects the channel; with no
        // channel the icon keeps its default fill.
        Channel channel = appModel.getChannel(slider.getMeasurement());
        if (channel != null) {
            // Styling is deferred with Platform.runLater to a later run on the JavaFX application
            // thread; the channel's AWT color is converted to a JavaFX color and written as a hex
            // -fx-fill on the icon graphic.
            Platform.runLater(() -> JavaFxUtil.setStyleRecursively(
                    iconLabel.getGraphic(), "-fx-fill: #"
                            + JavaFxUtil.colorToHexString(JavaFxUtil.colorFromAwt(channel.getColor())) + ";"));
        }
    }

    public ControlSlider getSlider() {
        return slider;
    }

    public void setSlider(ControlSlider slider) {
        this.slider = slider;
        // Links the slider back to this tile so each side can reach the other.
        slider.setToggle(this);
        // The icon graphic is recreated with the muted style whenever the slider's measurement
        // changes.
        iconLabel.graphicProperty().bind(Bindings.createObjectBinding(
                () -> slider.createIconGraphics("icon--muted"), slider.measurementProperty()));
        // Labels are one-way mirrors of the slider's editor and title, while auto mode is
        // bidirectional so either switch updates the other.
        valueLabel.textProperty().bind(slider.getValueEditor().getInput().textProperty());
        unitLabel.textProperty().bind(slider.getValueEditor().getUnitLabel().textProperty());
        nameLabel.textProperty().bind(slider.getTitleLabel().textProperty());
        autoModeToggle.onProperty().bindBidirectional(slider.getAutoModeToggle().onProperty());
        // The listener is added before the binding so the value change caused by binding already
        // adjusts the name padding.
        autoModeToggle.visibleProperty().addListener(
                (observable, oldValue, newValue) ->
                        nameLabel.setPadding(newValue ? SWITCH_PADDING : NO_SWITCH_PADDING));
        autoModeToggle.visibleProperty().bind(slider.getAutoModeToggle().visibleProperty());
        // Only later changes of the slider switch's disabled state are copied; its state at the
        // time of this call is not.
        slider.getAutoModeToggle().disabledProperty().addListener(
                (observable, oldValue, newValue) -> autoModeToggle.setDisable(newValue));
    }

    public final BooleanProperty selectedProperty() {
        return toggleButton.selectedProperty();
    }

    public final boolean isSelected() {
        return toggleButton.isSelected();
    }

    public final void setSelected(boolean value) {
        toggleButton.setSelected(value);
    }

    public final ObjectProperty<ToggleGroup> toggleGroupProperty() {
        return toggleButton.toggleGroupProperty();
    }

    public final ToggleGroup getToggleGroup() {
        return toggleButton.getToggleGroup();
    }


    public final void setToggleGroup(ToggleGroup group) {
        toggleButton.setToggleGroup(group);
    }

    /**
     * The state of the displayed component associated with this toggle. When true, the controlled
     * component is to be displayed.
     *
     * @return The associated UI elements displayability
     */
    public final ReadOnlyBooleanProperty displayableProperty() {
        return displayable;
    }

    public boolean isDisplayable() {
        return displayable.get();
    }

    public void setDisplayable(boolean displayable) {
        this.displayable.set(displayable);
    }

    public ToggleSwitch getAutoModeToggle() {
        return autoModeToggle;
    }

    public ToggleButton getToggleButton() {
        return toggleButton;
    }

}
