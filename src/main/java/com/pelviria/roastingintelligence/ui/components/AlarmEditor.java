/*
 * A form that edits one alarm. initialize wires the trigger, phase and sound selectors, the
 * validators and ten dirty listeners whose OR drives the dirty flag. init loads an alarm into the
 * controls and then records the controls' values as the dirty baseline. captureEditedAlarm reads
 * the controls back into a new Alarm, choosing a builder by whether the trigger changed. The
 * selected trigger decides which sub-form is shown: offset for events, a time reference for
 * "time", and a target value for measures.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.model.alarms.AlarmTargetDirection;
import com.pelviria.roastingintelligence.model.alarms.AlarmTriggeringPhase;
import com.pelviria.roastingintelligence.model.alarms.AlarmType;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.audio.Sound;
import com.pelviria.roastingintelligence.ui.audio.SoundManager;
import com.pelviria.roastingintelligence.ui.util.DirtyListener;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.TranslatedListCell;
import com.pelviria.roastingintelligence.ui.util.Validators;

import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.util.Measures;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Editor form for a single alarm.
 */
public class AlarmEditor extends VBox implements Initializable {

  /**
   * Draws a top border on one trigger list cell, which separates groups of triggers in the
   * dropdown.
   */
  private static final String BORDER_STYLE = "-fx-border-style: solid; -fx-border-width: 1px 0 0 0; -fx-border-color: -fx-color-neutral-30";
  /**
   * Prefix for error log messages when an AlarmType matches no case in a switch.
   */
  private static final String UNKNOWN_ALARM_TYPE = "Unknown alarm type: ";

  @FXML
  private Label titleLabel;

  @FXML
  private ToggleGroup eventDirectionToggleGroup;

  @FXML
  private ToggleGroup measureDirectionToggleGroup;

  @FXML
  private ComboBox<String> triggerSelector;

  @FXML
  private ComboBox<AlarmTriggeringPhase> phaseSelector;

  @FXML
  private VBox editorsBox;

  @FXML
  private FormComponent measureForm;

  @FXML
  private MeasureEditor targetValue;

  @FXML
  private FormComponent eventForm;

  @FXML
  private TimeEditor offsetValue;

  @FXML
  private Label offsetDirectionLabel;

  @FXML
  private FormComponent timeForm;

  @FXML
  private TimeEditor timeValue;

  @FXML
  private FormComponent phaseForm;

  @FXML
  private RadioButton visualFeedbackEnabler;

  @FXML
  private ColorPicker colorPicker;

  @FXML
  private ComboBox<Sound> soundSelector;

  @FXML
  private Button soundTestButton;

  @FXML
  private Button cancelButton;

  @FXML
  private Button saveButton;

  @FXML
  private FormComponent measureFormButtonsBar;

  @FXML
  private RadioToggleButton toggleButtonMeasureAbove;

  @FXML
  private RadioToggleButton toggleButtonMeasureBelow;

  @FXML
  private RadioToggleButton toggleButtonMeasureBoth;

  @FXML
  private FormComponent eventFormButtonsBar;

  @FXML
  private RadioToggleButton toggleButtonEventBefore;

  @FXML
  private RadioToggleButton toggleButtonEventAfter;

  @FXML
  private RadioToggleButton toggleButtonEventBoth;

  private final Log log = LogFactory.getLog(AlarmEditor.class);

  /**
   * True while any one of the ten dirty listeners below reports a change; bound in initialize.
   */
  private final BooleanProperty dirty = new SimpleBooleanProperty();
  /**
   * Each listener is attached to one control in initialize and gets that control's starting value
   * in init.
   */
  private final DirtyListener<Color> colorDirty = new DirtyListener<>(null);
  private final DirtyListener<Toggle> eventDirectionDirty = new DirtyListener<>(null);
  private final DirtyListener<Toggle> measureDirectionDirty = new DirtyListener<>(null);
  private final DirtyListener<String> offsetValueDirty = new DirtyListener<>(null);
  private final DirtyListener<AlarmTriggeringPhase> phaseDirty = new DirtyListener<>(null);
  private final DirtyListener<Sound> soundDirty = new DirtyListener<>(null);
  private final DirtyListener<String> targetValueDirty = new DirtyListener<>(null);
  private final DirtyListener<String> timeValueDirty = new DirtyListener<>(null);
  private final DirtyListener<String> triggerDirty = new DirtyListener<>(null);
  private final DirtyListener<Boolean> visualFeedbackDirty = new DirtyListener<>(null);
  /**
   * Its properties map is checked for the "created-alarm" key, which keeps saving possible even
   * when nothing has been edited.
   */
  private final ListView<Alarm> alarmView;
  private Alarm alarm;

  /**
   * Plays the selected sound and waits in the background until playback ends, so the test button
   * can act as a start/stop toggle.
   */
  private Service<Void> testSoundService = new Service<Void>() {
    @Override
    protected Task<Void> createTask() {
      // createTask runs on the JavaFX thread when the service starts, so changing the icon and
      // starting playback here is done before the background task begins.
      soundTestButton.setGraphic(Icon.STOP.load());
      SoundManager.get().play(soundSelector.getValue());
      return new Task<Void>() {
        @Override
        protected Void call() throws Exception {
          // Polls every 100 ms. Whether the sound ends, is cancelled or fails, the service leaves
          // the running state and restore runs.
          while (SoundManager.get().isPlaying()) {
            Thread.sleep(100L);
          }
          return null;
        }
      };
    }

    @Override
    protected void succeeded() {
      restore();
    }

    @Override
    protected void cancelled() {
      restore();
    }

    @Override
    protected void failed() {
      restore();
    }

    // Every end state (success, cancel, failure) calls this, so playback is always stopped and the
    // start icon always comes back.
    private void restore() {
      SoundManager.get().stop();
      soundTestButton.setGraphic(Icon.START.load());
    }
  };

  public AlarmEditor(ListView<Alarm> alarmsView) {
    JavaFxUtil.loadComponent(this);

    alarmView = alarmsView;

    // Save is disabled only when nothing is dirty and the list view has no "created-alarm" key.
    // For example, an unedited alarm that is already stored gives a disabled button, and a newly
    // created alarm gives an enabled one. The binding also re-evaluates when the properties map
    // changes.
    saveButton.disableProperty().bind(
      dirty.not().and(Bindings.createBooleanBinding(() -> !alarmView.getProperties().containsKey("created-alarm"), alarmView.getProperties())));
  }

  @FXML
  public void updateEditors(ActionEvent e) {
    String selectedItem = triggerSelector.getValue();
    // A cleared selector gives null; the forms are then left as they are.
    if (selectedItem != null) {
      updateEditorsVisibility(Alarm.typeFromTrigger(selectedItem), selectedItem);
    }
  }

  @FXML
  public synchronized void testSound(ActionEvent e) {
    // A Service can only be started from the READY state, so reset comes before start to allow a
    // second test after an earlier one has ended.
    if (testSoundService.isRunning()) {
      testSoundService.cancel();
    } else {
      testSoundService.reset();
      testSoundService.start();
    }
  }

  @FXML
  public void stopAudioFeedback(ActionEvent e) {
    // Stops a running test only; if nothing is playing, this does nothing.
    if (testSoundService.isRunning()) {
      testSoundService.cancel();
    }
  }

  public Button getCancelButton() {
    return cancelButton;
  }

  public Button getSaveButton() {
    return saveButton;
  }

  /**
   * Requires initialize to have wired the controls. Title, selectors and editors are filled first,
   * and the direction toggles are fired after that.
   */
  public void init(Alarm alarm) {
    this.alarm = alarm;
    // Alarms that Alarm.isSupported rejects keep a greyed-out title, but they stay editable.
    titleLabel.setDisable(!Alarm.isSupported(alarm));
    titleLabel.setText(alarm.toString());
    titleLabel.setTooltip(new Tooltip(alarm.toString()));
    triggerSelector.setValue(alarm.getTrigger());
    phaseSelector.setValue(alarm.getTriggeringPhase());
    targetValue.setMeasure(alarm.getTargetMeasure());
    offsetValue.setValue(alarm.getTimeOffset());
    timeValue.setValue(alarm.getTimeReference());
    // Runs after the trigger and target are set, so a measure alarm with no target measure gets
    // the value 0.0 and the right form shows.
    updateEditorsVisibility(alarm.getType(), alarm.getTrigger());
    soundSelector.setValue(alarm.getAudibleFeedback());
    visualFeedbackEnabler.setSelected(alarm.isVisualFeedback());
    colorPicker.setValue(JavaFxUtil.colorFromAwt(alarm.getVisualFeedbackColor()));
    // One target direction sets both toggle groups: HIGHER gives Above and After, LOWER gives
    // Below and Before, and any other value gives Both.
    switch (alarm.getTargetDirection()) {
      case HIGHER:
        toggleButtonMeasureAbove.fire();
        toggleButtonEventAfter.fire();
        break;
      case LOWER:
        toggleButtonMeasureBelow.fire();
        toggleButtonEventBefore.fire();
        break;
      default:
        toggleButtonMeasureBoth.fire();
        toggleButtonEventBoth.fire();
    }
    // Called directly because the toggle listener only fires when the selection actually changes,
    // and firing a button that is already selected changes nothing.
    updateOffsetDirectionLabel();
    // Set all dirty listeners' states
    colorDirty.setOriginalValue(colorPicker.getValue());
    // The baseline comes from the controls, not from the alarm, so it matches what the loaded
    // controls show, including formatted text field input.
    eventDirectionDirty.setOriginalValue(eventDirectionToggleGroup.getSelectedToggle());
    measureDirectionDirty.setOriginalValue(measureDirectionToggleGroup.getSelectedToggle());
    offsetValueDirty.setOriginalValue(offsetValue.getInput().getText());
    phaseDirty.setOriginalValue(phaseSelector.getValue());
    soundDirty.setOriginalValue(soundSelector.getValue());
    targetValueDirty.setOriginalValue(targetValue.getInput().getText());
    timeValueDirty.setOriginalValue(timeValue.getInput().getText());
    triggerDirty.setOriginalValue(triggerSelector.getValue());
    visualFeedbackDirty.setOriginalValue(visualFeedbackEnabler.isSelected());
  }

  private void updateOffsetDirectionLabel() {
    // The sign shows which way the offset is counted from the event: "+" for After, "-" for
    // Before, and "±" when neither is selected.
    String directionSign = "±";
    if (toggleButtonEventAfter.isSelected()) {
      directionSign = "+";
    } else if (toggleButtonEventBefore.isSelected()) {
      directionSign = "-";
    }
    offsetDirectionLabel.setText(directionSign);
  }

  @Override
  public void initialize(URL url, ResourceBundle resourceBundle) {
    // The list holds measures first, then events, then "time". For instance, measures [a, b] and
    // events [c, d] give a, b, c, d, time.
    ObservableList<String> items = FXCollections.observableArrayList();
    items.addAll(Alarm.MEASURES);
    items.addAll(Alarm.EVENTS);
    items.add("time");
    offsetValue.getInput().getStyleClass().add("offset-direction-input");
    Callback<ListView<String>, ListCell<String>> triggerCellFactory = listView -> new TranslatedListCell<String>() {
      @Override
      protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (item != null) {
          setText(Alarm.getTranslatedTriggerVisualName(item));
        }
      }
    }.withStyles(Map.of(Alarm.EVENTS.get(0), BORDER_STYLE, "time", BORDER_STYLE));

    triggerSelector.setCellFactory(triggerCellFactory);
    // The button cell comes from the same factory, so the closed combo box also shows the
    // translated name. The factory ignores its ListView argument, so null is passed.
    triggerSelector.setButtonCell(triggerCellFactory.call(null));
    triggerSelector.setItems(items);
    StringConverter<String> factoryConverter = triggerSelector.getConverter();
    // Wraps the default converter so that displayed text is translated through Messages.m_, while
    // parsing text back still uses the default.
    triggerSelector.setConverter(new StringConverter<String>() {
      @Override
      public String toString(String object) {
        return object != null ? Messages.m_(factoryConverter.toString(object)) : null;
      }

      @Override
      public String fromString(String string) {
        return factoryConverter.fromString(string);
      }
    });
    triggerSelector.valueProperty().addListener((observable, oldValue, newValue) -> {
      // The target unit is reset to that measure's default only when the trigger changes to a
      // measure. Switching to an event or to "time" keeps the current unit.
      if (newValue != null && Alarm.MEASURES.contains(newValue) && !newValue.equals(oldValue)) {
        targetValue.setUnit(Measures.getDefaultMeasureUnits().get(newValue));
      }
    });
    // An index of -1 means no trigger is selected. The editors and the save button are then
    // disabled.
    BooleanBinding disableBinding = triggerSelector.getSelectionModel().selectedIndexProperty().isEqualTo(-1);
    editorsBox.disableProperty().bind(disableBinding);
    saveButton.disableProperty().bind(disableBinding);

    Callback<ListView<AlarmTriggeringPhase>, ListCell<AlarmTriggeringPhase>> phaseCellFactory =
      listView -> new ListCell<AlarmTriggeringPhase>() {
        @Override
        protected void updateItem(AlarmTriggeringPhase item, boolean empty) {
          super.updateItem(item, empty);
          setText(item != null ? Messages.m_(item.name()) : null);
          // Cells are reused, so the graphic is cleared each time to avoid showing stale content.
          setGraphic(null);
        }
      };
    phaseSelector.setCellFactory(phaseCellFactory);
    phaseSelector.setButtonCell(phaseCellFactory.call(null));
    phaseSelector.setItems(FXCollections.observableArrayList(AlarmTriggeringPhase.values()));

    // Clicking the visual feedback toggle opens the color picker.
    visualFeedbackEnabler.setOnMouseClicked(e ->
                                              Platform.runLater(colorPicker::show)
    );
    // The picker's background follows the color it holds, so the chosen color stays visible.
    JavaFxUtil.bindStyleToColor("-fx-background-color", colorPicker.styleProperty(), colorPicker.valueProperty());
    // The filter sits on the editor, so it sees Escape before the color picker does. Consuming the
    // event stops it from going further, and focus moves to save.
    addEventFilter(KeyEvent.KEY_PRESSED,
                   e -> {
                     // Move focus away from the color picker when escape is pressed
                     if (KeyboardShortcut.ESC.match(e) && e.getTarget() == colorPicker) {
                       e.consume();
                       saveButton.requestFocus();
                     }
                   }
    );

    Callback<ListView<Sound>, ListCell<Sound>> soundCellFactory = listView -> new ListCell<Sound>() {
      @Override
      protected void updateItem(Sound item, boolean empty) {
        super.updateItem(item, empty);
        // The null item represents "no sound" and is shown as muted text, not as an empty cell.
        setText(item != null ? Messages.m_(item.getSoundName()) : Messages.m_("No sound selected (muted)"));
        setGraphic(null);
      }
    };
    soundSelector.setCellFactory(soundCellFactory);
    soundSelector.setButtonCell(soundCellFactory.call(null));
    ObservableList<Sound> sounds = FXCollections.observableArrayList(Sound.values());
    // Null sits at index 0 so that "no sound" is the first choice. While it is selected, the test
    // button is disabled.
    sounds.add(0, null);
    soundSelector.setItems(sounds);
    // Disable sound test button if sound is not selected.
    soundTestButton.disableProperty().bind(soundSelector.valueProperty().isNull());

    eventDirectionToggleGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> updateOffsetDirectionLabel());

    // Let the toggle buttons grow to fill their button bars
    measureFormButtonsBar.getNodes().forEach(n -> HBox.setHgrow(n, Priority.ALWAYS));
    eventFormButtonsBar.getNodes().forEach(n -> HBox.setHgrow(n, Priority.ALWAYS));

    // Configure trigger validators
    long maxTime = Duration.ofMinutes(59).plusSeconds(59).toMillis();
    Validators.setValidator(offsetValue, maxTime);
    Validators.setValidator(timeValue, maxTime);
    Validators.setValidator(targetValue, 10000.0);
    // Configure dirty listeners
    colorPicker.valueProperty().addListener(colorDirty);
    eventDirectionToggleGroup.selectedToggleProperty().addListener(eventDirectionDirty);
    measureDirectionToggleGroup.selectedToggleProperty().addListener(measureDirectionDirty);
    offsetValue.getInput().textProperty().addListener(offsetValueDirty);
    phaseSelector.valueProperty().addListener(phaseDirty);
    soundSelector.valueProperty().addListener(soundDirty);
    targetValue.getInput().textProperty().addListener(targetValueDirty);
    timeValue.getInput().textProperty().addListener(timeValueDirty);
    triggerSelector.valueProperty().addListener(triggerDirty);
    visualFeedbackEnabler.selectedProperty().addListener(visualFeedbackDirty);
    // dirty is true when any one of the ten listeners reports a change. Together with the
    // constructor binding, it controls the save button.
    dirty.bind(colorDirty
                 .or(eventDirectionDirty)
                 .or(measureDirectionDirty)
                 .or(offsetValueDirty)
                 .or(phaseDirty)
                 .or(soundDirty)
                 .or(targetValueDirty)
                 .or(timeValueDirty)
                 .or(triggerDirty)
                 .or(visualFeedbackDirty));
  }

  public void updateEditorsVisibility(AlarmType type, String trigger) {
    // Only visibility is changed here, and the entered values are kept. For EVENT_BASED, "time"
    // shows the time and phase forms, while any other event shows only the offset form.
    switch (type) {
      case EVENT_BASED:
        boolean timeTrigger = "time".equals(trigger);
        eventForm.setVisible(!timeTrigger);
        timeForm.setVisible(timeTrigger);
        measureForm.setVisible(false);
        phaseForm.setVisible(timeTrigger);
        break;
      case MEASURE_BASED:
        measureForm.setVisible(true);
        eventForm.setVisible(false);
        timeForm.setVisible(false);
        phaseForm.setVisible(true);
        // A measure form with no measure gets 0.0, so captureEditedAlarm has a value to read.
        if (targetValue.getMeasure() == null) {
          targetValue.setValue(0.0);
        }
        break;
      default:
        // An unmatched type is only logged, and the forms keep their earlier visibility.
        log.error(UNKNOWN_ALARM_TYPE + type);
    }
  }

  /**
   * Builds an alarm from the values entered in the editor.
   *
   * @return Alarm with field values entered in the AlarmEditor.
   */
  public Alarm captureEditedAlarm() {
    Alarm editedAlarm = null;
    Sound audioFeedback = soundSelector.getValue();
    boolean visualFeedback = visualFeedbackEnabler.isSelected();
    Color color = colorPicker.getValue();
    java.awt.Color visualFeedbackColor = JavaFxUtil.colorToAwt(color);
    String trigger = triggerSelector.getValue();
    // Requires init to have run and a trigger to be selected, which the disabled save button
    // enforces. With the same trigger, the original alarm is the base. With a different trigger, a
    // fresh alarm is built that keeps only the id.
    if (trigger.equals(alarm.getTrigger())) {
      editedAlarm = captureSameTriggerAlarm(trigger, audioFeedback, visualFeedback, visualFeedbackColor);
    } else {
      editedAlarm = captureDifferentTriggerAlarm(trigger, audioFeedback, visualFeedback, visualFeedbackColor);
    }
    return editedAlarm;
  }

  private Alarm captureSameTriggerAlarm(String trigger, Sound audioFeedback, boolean visualFeedback, java.awt.Color visualFeedbackColor) {
    // Starts from the existing alarm, so fields this editor does not set come from the original,
    // and the feedback fields are overwritten.
    Alarm.AlarmBuilder builder = Alarm.alarmBuilder(alarm, phaseSelector.getValue(), true)
      .withAudibleFeedback(audioFeedback)
      .withVisualFeedback(visualFeedback)
      .withVisualFeedbackColor(visualFeedbackColor);
    AlarmType type = Alarm.typeFromTrigger(trigger);
    switch (type) {
      case EVENT_BASED:
        // A "time" trigger sets only the time reference. Other events set the offset and use the
        // After/Before/Both toggles for direction.
        if ("time".equals(trigger)) {
          builder.withTimeReference(timeValue.getValue());
        } else {
          builder.withTimeOffset(offsetValue.getValue());
          builder.withTargetDirection(getEventDirection());
        }
        break;
      case MEASURE_BASED:
        builder.withTargetMeasure(targetValue.getMeasure());
        builder.withTargetDirection(getMeasureDirection());
        break;
      default:
        log.error(UNKNOWN_ALARM_TYPE + type);
    }
    return builder.build();
  }

  /**
   * Builds a new alarm for the new trigger type. Carrying over the original id keeps it as the
   * same alarm and not a new one.
   */
  private Alarm captureDifferentTriggerAlarm(String trigger, Sound audioFeedback, boolean visualFeedback, java.awt.Color visualFeedbackColor) {
    AlarmType type = Alarm.typeFromTrigger(trigger);
    switch (type) {
      case EVENT_BASED:
        Alarm.AlarmBuilder builder = Alarm.eventAlarmBuilder(phaseSelector.getValue(), trigger)
          .withId(alarm.getId())
          .withAudibleFeedback(audioFeedback)
          .withVisualFeedback(visualFeedback)
          .withVisualFeedbackColor(visualFeedbackColor);
        if ("time".equals(trigger)) {
          builder.withTimeReference(timeValue.getValue());
        } else {
          builder.withTimeOffset(offsetValue.getValue());
          builder.withTargetDirection(getEventDirection());
        }
        return builder.build();
      case MEASURE_BASED:
        return Alarm.measureAlarmBuilder(phaseSelector.getValue(), trigger, targetValue.getMeasure())
          .withId(alarm.getId())
          .withTargetDirection(getMeasureDirection())
          .withAudibleFeedback(audioFeedback)
          .withVisualFeedback(visualFeedback)
          .withVisualFeedbackColor(visualFeedbackColor)
          .build();
      default:
        log.error(UNKNOWN_ALARM_TYPE + type);
        // Callers receive null for an unmatched type.
        return null;
    }
  }

  /**
   * Maps the measure toggles back in reverse of init: Above gives HIGHER, Below gives LOWER, and
   * Both (or no selection) gives ANY.
   */
  private AlarmTargetDirection getMeasureDirection() {
    if (toggleButtonMeasureAbove.isSelected()) {
      return AlarmTargetDirection.HIGHER;
    }
    if (toggleButtonMeasureBelow.isSelected()) {
      return AlarmTargetDirection.LOWER;
    }
    return AlarmTargetDirection.ANY;
  }

  /**
   * Same mapping for the event toggles: After gives HIGHER and Before gives LOWER, matching the
   * "+"/"-" offset sign.
   */
  private AlarmTargetDirection getEventDirection() {
    if (toggleButtonEventAfter.isSelected()) {
      return AlarmTargetDirection.HIGHER;
    }
    if (toggleButtonEventBefore.isSelected()) {
      return AlarmTargetDirection.LOWER;
    }
    return AlarmTargetDirection.ANY;
  }
}
