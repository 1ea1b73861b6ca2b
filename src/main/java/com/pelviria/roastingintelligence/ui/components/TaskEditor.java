/*
 * Form for editing one task's status and comment. init loads a WorkerTask and stores the loaded
 * values as a baseline, and Save stays disabled until the status or the comment changes and the
 * comment passes validation. Cancel and Save are reached only through getters, so callers attach
 * their own handlers and read the results with getStatus and getComment.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.DirtyListener;
import com.pelviria.roastingintelligence.ui.util.Validators;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.model.WorkerTask;

public class TaskEditor extends VBox {
    /**
     * Upper bound for both the comment validator and the remaining-characters label.
     */
    private static final int MAX_COMMENT_LENGTH = 200;

    @FXML
    private Label titleLabel;

    @FXML
    private Label availableChars;

    @FXML
    private ToggleGroup statusToggleGroup;

    @FXML
    private TextArea commentField;

    @FXML
    private Button cancelButton;

    @FXML
    private Button saveButton;

    private final DirtyListener<Toggle> statusDirty = new DirtyListener<>(null);
    private final DirtyListener<String> commentsDirty = new DirtyListener<>(null);

    public TaskEditor() {
        JavaFxUtil.loadComponent(this);

        final BooleanProperty dirty = new SimpleBooleanProperty();

        final Validators.Validator commentValidator = Validators.setValidator(commentField, 0, MAX_COMMENT_LENGTH);
        JavaFxUtil.createLengthOverrunProperty(MAX_COMMENT_LENGTH, commentField, availableChars);
        commentField.textProperty().addListener(commentsDirty);

        statusToggleGroup.selectedToggleProperty().addListener(statusDirty);
        //noinspection unchecked
        dirty.bind(statusDirty.or(commentsDirty));

        // Save is disabled while nothing has changed, or while the validator shows any highlight
        // other than NONE.
        saveButton.disableProperty().bind(Bindings.or(dirty.not(),
                commentValidator.highlightProperty().isNotEqualTo(Validators.Status.NONE)));
    }

    public void init(WorkerTask item) {
        titleLabel.setText(item.getName());
        titleLabel.setTooltip(new Tooltip(item.getName()));
        setStatus(item.getStatus());
        // Runs after setStatus, so the baseline is the toggle that setStatus has just selected.
        statusDirty.setOriginalValue(statusToggleGroup.getSelectedToggle());
        setComment(item.getComment());
        // A null comment becomes the empty string for the baseline.
        commentsDirty.setOriginalValue(StringUtils.defaultString(item.getComment()));
    }

    public WorkerTask.TaskStatus getStatus() {
        return (WorkerTask.TaskStatus) statusToggleGroup.getSelectedToggle().getUserData();
    }

    public void setStatus(final WorkerTask.TaskStatus status) {
        // Maps NOT_DONE to itself and every other status, null included, to DONE: TO_DO or
        // IN_PROGRESS selects the DONE toggle.
        JavaFxUtil.selectToggle(statusToggleGroup,
                WorkerTask.TaskStatus.NOT_DONE.equals(status) ? WorkerTask.TaskStatus.NOT_DONE : WorkerTask.TaskStatus.DONE);
    }

    public String getComment() {
        return commentField.getText();
    }

    public void setComment(final String comment) {
        commentField.setText(comment);
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public Button getSaveButton() {
        return saveButton;
    }
}
