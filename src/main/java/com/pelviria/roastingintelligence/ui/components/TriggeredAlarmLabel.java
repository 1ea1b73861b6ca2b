/*
 * Shows one triggered alarm as a card. init copies the alarm's direction, feedback and timing
 * details from an AlarmController.TriggeredAlarmHolder into the FXML-bound controls. A listener on
 * the holder's progress property then keeps the card's active look in step. A progress above zero
 * shows the active badge, while zero or less dims the card with the "darker" style class. The
 * clear button's FXML action goes to the handler given to the constructor, so the owner decides
 * what clearing does.
 */
package com.pelviria.roastingintelligence.ui.components;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.listener.TriggeredAlarmEvent;
import com.pelviria.roastingintelligence.model.alarms.AlarmType;
import com.pelviria.roastingintelligence.ui.AlarmController;
import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.AlarmsUtil;

import java.text.MessageFormat;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;

public class TriggeredAlarmLabel extends VBox {

   private static final String DARKER_STYLE = "darker";

   private static final String TAG_TRANSPARENT_STYLE = "tag--transparent";

   private static final String TAG_WARNING_STYLE = "tag--warning";

   @FXML
   private Button clearButton;

   @FXML
   private Label pastBadge;

   @FXML
   private Label activeBadge;

   @FXML
   private Label directionIcon;

   @FXML
   private Label visibleIcon;

   @FXML
   private Label audibleIcon;

   @FXML
   private Label titleLabel;

   @FXML
   private Label timeLabel;

   @FXML
   private Circle visiblePreview;

   /**
    * Kept in a field because init registers it only through a WeakChangeListener. This strong
    * reference keeps the listener alive exactly as long as the card, so the holder's property does
    * not keep a discarded card reachable.
    */
   private final ChangeListener<Number> progressListener = (observable, oldValue, newValue) -> updateProgressRepresentation(newValue.doubleValue() > 0);

   private final EventHandler<ActionEvent> clearAction;

   private AlarmController.TriggeredAlarmHolder alarmHolder;

   /**
    * Loads the component layout first, then adds the shared application stylesheet to this node.
    */
   public TriggeredAlarmLabel(EventHandler<ActionEvent> clearAction) {
      JavaFxUtil.loadComponent(this);
      this.clearAction = clearAction;
      this.getStylesheets().add(JavaFxController.STYLE_SHEET);
   }

   public Button getClearButton() {
      return clearButton;
   }

   public AlarmController.TriggeredAlarmHolder getAlarmHolder() {
      return alarmHolder;
   }

   public void init(AlarmController.TriggeredAlarmHolder alarmHolder) {
      this.alarmHolder = alarmHolder;

      // The tooltip text depends on the alarm type and target direction. For example, an
      // event-based alarm with LOWER direction whose trigger is not "time" gets "Triggered before
      // event". A time trigger or any type other than the two handled leaves it null, and the icon
      // then gets no tooltip.
      String directionTooltipText = null;
      if (alarmHolder.getAlarm().getType() == AlarmType.EVENT_BASED && !"time".equals(alarmHolder.getAlarm().getTrigger())) {
         directionTooltipText = switch (alarmHolder.getAlarm().getTargetDirection()) {
            case ANY -> m_("Triggered before and after event");
            case HIGHER -> m_("Triggered after event");
            case LOWER -> m_("Triggered before event");
         };
      } else if (alarmHolder.getAlarm().getType() == AlarmType.MEASURE_BASED) {
         directionTooltipText = switch (alarmHolder.getAlarm().getTargetDirection()) {
            case ANY -> m_("Triggered when increasing and decreasing");
            case HIGHER -> m_("Triggered when decreasing");
            case LOWER -> m_("Triggered when increasing");
         };
      }
      directionIcon.setTooltip(directionTooltipText != null ? new Tooltip(directionTooltipText) : null);
      // Visibility comes from AlarmsUtil.hasDirection, independent of whether a tooltip text was
      // chosen above.
      directionIcon.setVisible(AlarmsUtil.hasDirection(alarmHolder.getAlarm()));
      directionIcon.setGraphic(AlarmsUtil.iconForDirection(alarmHolder.getAlarm()).load(0.75));
      visiblePreview.setFill(JavaFxUtil.colorFromAwt(alarmHolder.getAlarm().getVisualFeedbackColor()));
      visibleIcon.setVisible(alarmHolder.getAlarm().isVisualFeedback());
      audibleIcon.setVisible(alarmHolder.getAlarm().getAudibleFeedback() != null);

      // Sets the initial look from the current progress, because a change listener only reacts to
      // later changes.
      updateProgressRepresentation(alarmHolder.getProgress() > 0);

      alarmHolder.progressProperty().addListener(new WeakChangeListener<>(progressListener));

      titleLabel.setText(alarmHolder.getAlarm().toString());
      titleLabel.setTooltip(new Tooltip(titleLabel.getText()));

      TriggeredAlarmEvent event = alarmHolder.getTriggeredAlarmEvent();
      // Shows the trigger time as minutes:seconds, the actual clock time in brackets, then the
      // localized name of the trigger phase. The tooltip repeats the whole text.
      timeLabel.setText(MessageFormat.format("{0,time,mm:ss} ({1,time,HH:mm:ss}) {2}", event.getTriggerTime(), event.getActualTriggerTime(), m_(event.getTriggerPhase().name())));
      timeLabel.setTooltip(new Tooltip(timeLabel.getText()));
   }

   private void updateProgressRepresentation(boolean isInProgress) {
      activeBadge.setVisible(isInProgress);
      // Removing every "darker" entry first keeps the style class list free of duplicates when
      // progress toggles repeatedly.
      getStyleClass().removeAll(DARKER_STYLE);
      if (!isInProgress) {
         getStyleClass().add(DARKER_STYLE);
      }
   }

   @FXML
   protected void clear(ActionEvent e) {
      clearAction.handle(e);
   }

}
