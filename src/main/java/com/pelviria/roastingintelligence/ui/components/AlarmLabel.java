/*
 * Renders one alarm as a row with an on/off switch, feedback and direction icons, title and phase,
 * and passes user actions to callbacks supplied by the owner. The constructor loads the layout and
 * builds a single switch listener. init fills every control from an alarm and can be called again
 * to show another one. The listener is attached only inside init, which also stores the alarm the
 * listener reads. The alarm is never modified here: a toggle builds a new alarm and hands it to
 * the replacer callback.
 */
package com.pelviria.roastingintelligence.ui.components;

import static com.pelviria.roastingintelligence.model.alarms.Alarm.alarmBuilder;
import static com.pelviria.roastingintelligence.model.alarms.AlarmType.EVENT_BASED;
import static com.pelviria.roastingintelligence.model.alarms.AlarmType.MEASURE_BASED;
import static com.pelviria.roastingintelligence.ui.JavaFxController.STYLE_SHEET;
import static com.pelviria.roastingintelligence.ui.JavaFxUtil.colorFromAwt;
import static com.pelviria.roastingintelligence.ui.JavaFxUtil.loadComponent;
import static com.pelviria.roastingintelligence.ui.util.AlarmsUtil.hasDirection;
import static com.pelviria.roastingintelligence.ui.util.AlarmsUtil.iconForDirection;
import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.model.alarms.Alarm;

import java.util.function.Consumer;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;

public class AlarmLabel extends VBox {
  @FXML
  private Button menuButton;
  @FXML
  private ToggleSwitch enabledButton;
  @FXML
  private Label visibleIcon;
  @FXML
  private Label directionIcon;
  @FXML
  private Label audibleIcon;
  @FXML
  private Label titleLabel;
  @FXML
  private Label phaseLabel;
  @FXML
  private Circle visiblePreview;
  /**
   * Created once so that each init call can detach and reattach the same instance.
   */
  private final ChangeListener<Boolean> enabledListener;
  private final Consumer<ActionEvent> menuAction;
  /**
   * Alarm last passed to init; the switch listener reads its enabled state rather than the
   * switch's new value.
   */
  private Alarm alarm;

  public AlarmLabel(Consumer<ActionEvent> menuAction, Consumer<Alarm> alarmReplacer) {
    loadComponent(this);
    this.menuAction = menuAction;
    // Toggling the switch hands a copy of the current alarm with the enabled state flipped to the replacer
    enabledListener = (observable, oldValue, newValue) -> alarmReplacer.accept(alarmBuilder(alarm, true)
        .withEnabled(!alarm.isEnabled())
        .build());
    getStylesheets().add(STYLE_SHEET);
  }

  public void init(Alarm alarm) {
    this.alarm = alarm;
    // The tooltip text depends on both alarm type and target direction; a time-triggered event
    // alarm, or any other type, leaves it null so the icon gets no tooltip.
    String directionTooltipText = null;
    if (alarm.getType() == EVENT_BASED && !"time".equals(alarm.getTrigger())) {
      switch (alarm.getTargetDirection()) {
        case ANY:
          directionTooltipText = m_("Triggered before and after event");
          break;
        case HIGHER:
          directionTooltipText = m_("Triggered after event");
          break;
        case LOWER:
          directionTooltipText = m_("Triggered before event");
          break;
      }
    }
    else if (alarm.getType() == MEASURE_BASED) {
      switch (alarm.getTargetDirection()) {
        case ANY:
          directionTooltipText = m_("Triggered when increasing and decreasing");
          break;
        case HIGHER:
          directionTooltipText = m_("Triggered when decreasing");
          break;
        case LOWER:
          directionTooltipText = m_("Triggered when increasing");
          break;
      }
    }
    directionIcon.setTooltip(directionTooltipText != null ? new Tooltip(directionTooltipText) : null);
    directionIcon.setVisible(hasDirection(alarm));
    directionIcon.setGraphic(iconForDirection(alarm).load(0.75));
    visiblePreview.setFill(colorFromAwt(alarm.getVisualFeedbackColor()));
    visibleIcon.setVisible(alarm.isVisualFeedback());
    audibleIcon.setVisible(alarm.getAudibleFeedback() != null);
    titleLabel.setDisable(!Alarm.isSupported(alarm));
    titleLabel.setText(alarm.toString());
    titleLabel.setTooltip(new Tooltip(alarm.toString()));
    // The phase enum name serves as the message key for translation.
    phaseLabel.setText(m_(alarm.getTriggeringPhase().name()));
    phaseLabel.setTooltip(new Tooltip(m_(alarm.getTriggeringPhase().name())));
    // Detaching before setOn keeps this programmatic update from calling the replacer; on the
    // first call there is nothing registered yet.
    enabledButton.onProperty().removeListener(enabledListener);
    enabledButton.setOn(alarm.isEnabled());
    enabledButton.onProperty().addListener(enabledListener);
    enabledButton.setTooltip(new Tooltip(alarm.isEnabled() ? m_("Disable") : m_("Enable")));
  }

  public Button getMenuButton() {
    return menuButton;
  }

  /**
   * Wired from the layout; hands the click event to the owner's menu callback.
   */
  @FXML
  protected void showMenu(ActionEvent e) {
    menuAction.accept(e);
  }

}
