/*
 * Preference page for interface options: checkboxes for plain flags and two toggle groups for the
 * timer type and the slider button position. Each toggle's userData holds an enum constant name.
 * Getters turn the selected toggle's userData back into that enum with valueOf. Setters pass the
 * name to JavaFxUtil.selectToggle, which picks the toggle by that string.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.FormComponent;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Side;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.Defaults;

public class InterfacePreferencesPage extends GridPane implements Initializable {

    @FXML
    private CheckBox betweenBatchProtocolCheckbox;
    @FXML
    private ToggleGroup timerToggleGroup;
    @FXML
    private CheckBox stopRoastingConfirmationCheckbox;
    @FXML
    private CheckBox condensedCheckbox;
    @FXML
    private FormComponent sliderControlsForm;
    @FXML
    private ToggleGroup buttonsPositionToggleGroup;


    public InterfacePreferencesPage() {
        JavaFxUtil.loadComponent(this);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Prepends the arrow every time it runs, so it must run only once per page or the title
        // gets two arrows.
        PreferencesPanel.addTitleArrow(sliderControlsForm);
    }

    public boolean isBetweenBatchProtocolEnabled() {
        return betweenBatchProtocolCheckbox.isSelected();
    }

    public void setBetweenBatchProtocolEnabled(boolean betweenBatchProtocolEnabled) {
        betweenBatchProtocolCheckbox.setSelected(betweenBatchProtocolEnabled);
    }

    public AppModel.TimerType getTimerType() {
        // Needs a selected toggle whose userData equals a TimerType constant name; otherwise
        // valueOf throws.
        return AppModel.TimerType.valueOf(timerToggleGroup.getSelectedToggle().getUserData().toString());
    }

    public void setTimerType(AppModel.TimerType timerType) {
        // A null type selects the toggle for Defaults.TIMER_TYPE, so the group never stays unset
        // through this setter.
        JavaFxUtil.selectToggle(timerToggleGroup, timerType != null ? timerType.name() : Defaults.TIMER_TYPE.name());
    }

    public boolean isStopRoastingConfirmationEnabled() {
        return stopRoastingConfirmationCheckbox.isSelected();
    }

    public void setStopRoastingConfirmationEnabled(boolean stopRoastingConfirmationEnabled) {
        stopRoastingConfirmationCheckbox.setSelected(stopRoastingConfirmationEnabled);
    }

    public boolean isSliderControlButtonsOnTop() {
        // The selected toggle's userData must be a Side name; any side other than TOP reads as
        // false.
        Side side = Side.valueOf(buttonsPositionToggleGroup.getSelectedToggle().getUserData().toString());
        return side == Side.TOP;
    }

    public void setSliderControlButtonsOnTop(boolean sliderControlsButtonsOnTop) {
        // true selects the toggle whose userData is "TOP", false the one with "BOTTOM", mirroring
        // the getter.
        JavaFxUtil.selectToggle(buttonsPositionToggleGroup, sliderControlsButtonsOnTop ? Side.TOP.name() : Side.BOTTOM.name());
    }

    public boolean isCondensedChannelStatus() {
        return condensedCheckbox.isSelected();
    }

    public void setCondensedChannelStatus(boolean condensedChannelStatus) {
        condensedCheckbox.setSelected(condensedChannelStatus);
    }
}
