/*
 * A JavaFX form for editing one roast's end weight, two optional measures and notes. It shows the
 * start weight but does not let it be edited. startEditing fills the fields from a roast, records
 * each field's original text for change tracking, and sets up validators and the save handler, so
 * it must run before saving can work. Saving writes the form values into the roast and hands it to
 * the caller's updater in a ProgressTask. A failure shows an error toast and puts back the roast's
 * previous values; reset clears the form.
 */
package com.pelviria.roastingintelligence.ui.components;

import static com.pelviria.roastingintelligence.ui.JavaFxUtil.createLengthOverrunProperty;
import static com.pelviria.roastingintelligence.ui.JavaFxUtil.loadComponent;
import static com.pelviria.roastingintelligence.ui.JavaFxUtil.reverseButtonBars;
import static com.pelviria.roastingintelligence.ui.util.Validators.setValidator;
import static org.apache.commons.lang3.StringUtils.defaultString;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.pelviria.roastingintelligence.RoastingIntelligenceApp.retrieveSingleton;
import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.model.notification.NotificationType;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.ui.ToastNotificationController;
import com.pelviria.roastingintelligence.ui.util.DirtyListener;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.roastingintelligence.ui.util.Validators;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;

public class ProductionEditor extends VBox {
	/**
	 * One limit drives both the notes validator and the remaining-characters label.
	 */
	private static final int MAX_COMMENT_LENGTH = 200;

	@FXML private Label titleLabel;
	@FXML private MeasureEditor startWeightEditor;
	@FXML private MeasureEditor endWeightEditor;

	@FXML private MeasureEditor roastValue1Editor;
	@FXML private MeasureEditor roastValue2Editor;

	@FXML private Label availableChars;
	@FXML private TextArea notesEditor;
	@FXML private Button cancelButton;
	@FXML private Button saveButton;
	@FXML private Label updateLabel;

	private final Log log = LogFactory.getLog(ProductionEditor.class);
	/**
	 * Each listener watches one field's text and also acts as a boolean in the dirty binding. Its
	 * original value is set per roast in startEditing and cleared in reset.
	 */
	private final DirtyListener<String> roastValue1Dirty = new DirtyListener<>(null);
	private final DirtyListener<String> roastValue2Dirty = new DirtyListener<>(null);
	private final DirtyListener<String> notesDirty = new DirtyListener<>(null);
	private final DirtyListener<String> endWeightDirty = new DirtyListener<>(null);
	/**
	 * Bound in startEditing to the OR of the four field listeners, so it is true when any tracked
	 * field differs from its recorded original.
	 */
	private final BooleanProperty dirty = new SimpleBooleanProperty();
	/**
	 * Bound in startEditing rather than here, because the measure validators are created per
	 * roast; the end-weight limit depends on that roast's start weight.
	 */
	private final BooleanProperty measuresValid = new SimpleBooleanProperty();

	/**
	 * Null until the first startEditing call and again after reset.
	 */
	private Roast roast;


	/**
	 * Listeners and bindings that do not depend on a roast are attached once here, so startEditing
	 * only has to reset originals and rebind.
	 */
	public ProductionEditor() {
		loadComponent(this);
		reverseButtonBars(this);
		Validators.Validator notesValidator = setValidator(notesEditor, 0, MAX_COMMENT_LENGTH);
		createLengthOverrunProperty(MAX_COMMENT_LENGTH, notesEditor, availableChars);
		startWeightEditor.getInput().setEditable(false);

		endWeightEditor.getInput().textProperty().addListener(endWeightDirty);
		roastValue1Editor.getInput().textProperty().addListener(roastValue1Dirty);
		roastValue2Editor.getInput().textProperty().addListener(roastValue2Dirty);
		notesEditor.textProperty().addListener(notesDirty);

		// The update label takes no visible space for a message until text is set; reset clears it
		// with null.
		updateLabel.visibleProperty().bind(updateLabel.textProperty().isNotEmpty());

		// Save is enabled only when something changed, all measure validators report NONE, and the
		// notes validator reports NONE. For example, changed notes with a non-NONE notes highlight
		// keep it disabled.
		saveButton.disableProperty().bind(dirty.not().or(measuresValid.not())
			.or(notesValidator.highlightProperty().isNotEqualTo(Validators.Status.NONE)));
	}

	public Label getUpdateLabel() {
		return updateLabel;
	}

	public Button getSaveButton() {
		return saveButton;
	}

	public Button getCancelButton() {
		return cancelButton;
	}

	public ReadOnlyBooleanProperty dirtyProperty() {
		return dirty;
	}

	public boolean isDirty() {
		return dirty.get();
	}

	public Roast getRoast() {
		return roast;
	}

	/**
	 * notUsedInBlends controls whether the end weight is editable. Every editable field is
	 * disabled while the roast is not synced.
	 */
	public void startEditing(Roast roast, AppModel appModel, Consumer<Roast> roastUpdater, Runnable onSuccessfulEdit,
	                         boolean notUsedInBlends) {
		this.roast = roast;

		// Unbound so it can be rebound below, once the new originals have been recorded.
		dirty.unbind();

		titleLabel.setText(String.format("[%s] %s", roast.getLot().getIdTag(), roast.getLot().getName()));
		titleLabel.setTooltip(new Tooltip(titleLabel.getText()));

		startWeightEditor.setValue(roast.getStartWeight().getAmount());
		startWeightEditor.setUnit(roast.getStartWeight().getUnit());

		// A missing key gives null, which leaves the editor blank and takes the unit from the
		// preferences instead.
		Measure roastValue = roast.getMeasures().get("roastValue");
		Measure roastValue2 = roast.getMeasures().get("roastValue2");

		endWeightEditor.setDisable(!roast.isSynced());
		endWeightEditor.getInput().setEditable(notUsedInBlends);
		endWeightEditor.setValue(roast.getEndWeight().getAmount());
		endWeightEditor.setUnit(roast.getEndWeight().getUnit());
		// The original is the editor's own rendered text, not the raw amount, so the listener
		// compares like with like.
		endWeightDirty.setOriginalValue(endWeightEditor.getInput().getText());
		// The start weight amount is passed to the end-weight validator as its extra argument.
		Validators.Validator endWeightValidator = Validators.setValidator(endWeightEditor, roast.getStartWeight().getAmount());

		roastValue1Editor.setDisable(!roast.isSynced());
		roastValue1Editor.setValue(roastValue != null ? roastValue.getAmount() : null);
		roastValue1Editor.setUnit(roastValue != null ? roastValue.getUnit() : appModel.getPreferences().getRoastValueUnit());
		roastValue1Dirty.setOriginalValue(roastValue1Editor.getInput().getText());
		Validators.Validator roastValue1Validator = setValidator(roastValue1Editor);

		roastValue2Editor.setDisable(!roast.isSynced());
		roastValue2Editor.setValue(roastValue2 != null ? roastValue2.getAmount() : null);
		roastValue2Editor.setUnit(roastValue2 != null ? roastValue2.getUnit() : appModel.getPreferences().getRoastValue2Unit());
		roastValue2Dirty.setOriginalValue(roastValue2Editor.getInput().getText());
		Validators.Validator roastValue2Validator = setValidator(roastValue2Editor);

		measuresValid.bind(endWeightValidator.highlightProperty().isEqualTo(Validators.Status.NONE)
			.and(roastValue1Validator.highlightProperty().isEqualTo(Validators.Status.NONE))
			.and(roastValue2Validator.highlightProperty().isEqualTo(Validators.Status.NONE)));

		notesEditor.setDisable(!roast.isSynced());
		notesEditor.setText(roast.getNotes());
		// A null note is recorded as an empty string, so an empty notes box does not count as a
		// change.
		notesDirty.setOriginalValue(defaultString(notesEditor.getText()));

		dirty.bind(endWeightDirty.or(roastValue1Dirty).or(roastValue2Dirty).or(notesDirty));

		// setOnAction replaces any earlier handler, so saving only acts on the roast from the
		// latest startEditing call.
		saveButton.setOnAction(e -> {
			// Values are captured before the roast is mutated so restoreOriginalValues can undo
			// this save on failure.
			Measure originalEndWeight = roast.getEndWeight();
			// A blank end weight leaves the stored one unchanged, and a new value keeps the
			// original unit rather than the editor's unit.
			if (endWeightEditor.getValue() != null) {
				double endWeight = endWeightEditor.getValue().doubleValue();
				roast.setEndWeight(new Measure(endWeight, originalEndWeight.getUnit()));
			}

			Measure originalValue = roast.getMeasures().get("roastValue");
			Number roastValueAmount = roastValue1Editor.getValue();
			// A blank measure removes its key rather than storing an empty measure.
			if (roastValueAmount != null) {
				roast.getMeasures().put("roastValue", new Measure(roastValueAmount.doubleValue(), roastValue1Editor.getUnit()));
			}
			else {
				roast.getMeasures().remove("roastValue");
			}

			Measure originalValue2 = roast.getMeasures().get("roastValue2");
			Number roastValue2Amount = roastValue2Editor.getValue();
			if (roastValue2Amount != null) {
				roast.getMeasures().put("roastValue2", new Measure(roastValue2Amount.doubleValue(), roastValue2Editor.getUnit()));
			}
			else {
				roast.getMeasures().remove("roastValue2");
			}

			String originalNotes = roast.getNotes();
			// Blank notes are stored as null; anything else is trimmed first.
			roast.setNotes(isBlank(notesEditor.getText()) ? null : StringUtils.trim(notesEditor.getText()));

			// The task is tied to this editor's window, so the editor must be inside a shown scene
			// when Save is pressed.
			ProgressTask<Void> task = new ProgressTask<Void>((Stage) getScene().getWindow()) {
				@Override
				protected Void call() {
					// The originals are re-recorded only if the updater returns normally, which
					// clears the dirty state. If the updater throws, they stay as they were and
					// failed() runs.
					roastUpdater.accept(roast);
					endWeightDirty.setOriginalValue(endWeightEditor.getInput().getText());
					roastValue1Dirty.setOriginalValue(roastValue1Editor.getInput().getText());
					roastValue2Dirty.setOriginalValue(roastValue2Editor.getInput().getText());
					notesDirty.setOriginalValue(notesEditor.getText());
					return null;
				}

				@Override
				protected void failed() {
					super.succeeded();
					log.error("Error updating roast", getException());

					// The error is published on the "roast-batch-editing" channel and auto-hides
					// after the standard toast duration.
					retrieveSingleton(NotificationBusService.class).publish(
						Notification.builder(NotificationType.ERROR)
							.withTitle(m_("Error updating roast \"{0}\"", titleLabel.getText()))
							.withProperty("hide-after", ToastNotificationController.TOAST_NOTIFICATION_DURATION)
							.build(),
						"roast-batch-editing");

					// The label and notes editor are UI controls, so they are updated through
					// Platform.runLater.
					Platform.runLater(() -> {
						updateLabel.setText(m_("Error updating roast: {0}", getException().getMessage()));
						restoreOriginalValues();
					});
				}

				@Override
				protected void succeeded() {
					// onSuccessfulEdit runs only after the updater completed without an exception.
					super.succeeded();
					onSuccessfulEdit.run();
				}

				// Puts the roast's end weight, both measures and notes back to their pre-save
				// values. Only the notes editor's text is reset here.
				private void restoreOriginalValues() {
					roast.setEndWeight(originalEndWeight);
					if (originalValue != null) {
						roast.getMeasures().put("roastValue", originalValue);
					}
					else {
						roast.getMeasures().remove("roastValue");
					}
					if (originalValue2 != null) {
						roast.getMeasures().put("roastValue2", originalValue2);
					}
					else {
						roast.getMeasures().remove("roastValue2");
					}
					notesEditor.setText(originalNotes);
				}
			};
			PlatformScheduler.executeBackgroundTask(task);
		});
	}

	/**
	 * The originals are cleared before the editors are emptied. dirty is unbound, so it keeps its
	 * last value until the next startEditing rebinds it.
	 */
	public void reset() {
		roast = null;
		dirty.unbind();
		endWeightDirty.setOriginalValue("");
		roastValue1Dirty.setOriginalValue("");
		roastValue2Dirty.setOriginalValue("");
		notesDirty.setOriginalValue("");
		updateLabel.setText(null);
		endWeightEditor.setValue(null);
		roastValue1Editor.setValue(null);
		roastValue2Editor.setValue(null);
		notesEditor.setText("");
	}
}
