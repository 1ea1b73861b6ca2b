/*
 * Shows one WorkerTask as a card. init fills the labels from the task, picks the schedule text by
 * frequency type and leaves texts that do not apply as null. The constructor shows the date,
 * frequency and overdue labels only while their text is non-null, so init hides them just by
 * passing null. Status sets the card's darker style and the badge's tag classes. The editable flag
 * shows the action buttons, and their clicks go to the two consumers given at construction.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;

import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.util.MeasureFormat;
import org.pelviria.roastingintelligence.util.Messages;

public class TaskLabel extends VBox {
    /**
     * Added to the card for NOT_DONE, DONE and unlisted statuses, and removed for TO_DO and
     * IN_PROGRESS.
     */
    private static final String DARKER_STYLE = "darker";

    @FXML
    private HBox buttonsBar;

    @FXML
    private Button markButton;

    @FXML
    private Button menuButton;

    @FXML
    private Label missedBadge;

    @FXML
    private Label overdueBadge;

    @FXML
    private Label titleLabel;

    @FXML
    private Label dateLabel;

    @FXML
    private Label frequencyLabel;

    @FXML
    private Label overdueCountLabel;

    @FXML
    private Label assigneeLabel;

    @FXML
    private Label descriptionLabel;

    @FXML
    private Label commentLabel;

    @FXML
    private Label statusBadge;

    /**
     * Bound to the buttons bar's visibility in the constructor.
     */
    private final BooleanProperty editable = new SimpleBooleanProperty();

    private final Consumer<ActionEvent> menuAction;
    private final Consumer<ActionEvent> markWithCommentAction;

    private final MeasureFormat measureFormat = MeasureFormat.getInstance();

    public TaskLabel(final Consumer<ActionEvent> menuAction, Consumer<ActionEvent> markWithCommentAction) {
        JavaFxUtil.loadComponent(this);
        this.menuAction = menuAction;
        this.markWithCommentAction = markWithCommentAction;

        buttonsBar.visibleProperty().bind(editable);

        missedBadge.setGraphic(Icon.CLOSE.load("icon--error"));

        dateLabel.visibleProperty().bind(dateLabel.textProperty().isNotNull());
        frequencyLabel.visibleProperty().bind(frequencyLabel.textProperty().isNotNull());
        overdueCountLabel.visibleProperty().bind(overdueCountLabel.textProperty().isNotNull());
        // The overdue badge follows the count label, so it appears exactly when init supplies an
        // overdue text.
        overdueBadge.visibleProperty().bind(overdueCountLabel.visibleProperty());
    }

    public void init(final WorkerTask item) {
        titleLabel.setText(item.getName());
        // These stay null unless the chosen branch sets them, which keeps their labels hidden.
        String date = null;
        String frequency = null;
        String overdueCount = null;
        switch (item.getFrequency()) {
            // Production-based frequencies format the threshold as a measure. Overdue text appears
            // only for a non-null, non-zero due value and shows "+" with its absolute value, so
            // due amounts of -3 and 3 both read as +3 in the measure's format.
            case ROAST_VOLUME:
            case ROAST_DURATION:
                frequency = Messages.m_("Every {0} roasted", measureFormat.format(item.getProductionThreshold()));
                if (item.getDueProductionValue() != null && item.getDueProductionValue().getAmount() != 0) {
                    overdueCount = String.format("+%s", measureFormat.format(item.getDueProductionValue().abs()));
                }
                break;
            case ROAST_NUMBER:
                // The threshold amount is cast to int, which drops any fraction, and it selects
                // the singular or plural message. The overdue count also uses the absolute amount,
                // so -2 gives the "+{0} roasts" form with 2.
                frequency = Messages.p_("Every roast", "Every {0} roasts", (int) item.getProductionThreshold().getAmount());
                if (item.getDueProductionValue() != null && item.getDueProductionValue().getAmount() != 0) {
                    overdueCount = Messages.p_("+{0} roast", "+{0} roasts", (int) item.getDueProductionValue().abs().getAmount());
                }
                break;
            default:
                // Time-based frequencies: ONE_TIME shows no frequency text, other frequencies show
                // their translated toString, and overdue days appear only when the task reports
                // them.
                date = item.getDueDate() != null ? JavaFxUtil.formatDate(item.getDueDate()) : null;
                if (item.getFrequency() != WorkerTask.TaskFrequency.ONE_TIME) {
                    frequency = Messages.m_(item.getFrequency().toString());
                }
                overdueCount = item.getOverdueDays() != null ? Messages.p_("+{0} day", "+{0} days", item.getOverdueDays().intValue()) : null;
                break;
        }
        dateLabel.setText(date);
        frequencyLabel.setText(frequency);
        overdueCountLabel.setText(overdueCount);
        // A task with no assignee shows a translated "Anyone".
        assigneeLabel.setText(item.getAssignedTo() != null ? item.getAssignedTo().getFullName() : Messages.m_("Anyone"));
        descriptionLabel.setText(item.getDetail());
        // Hidden for null, empty or whitespace-only detail text. The comment label below follows
        // the same rule.
        descriptionLabel.setVisible(StringUtils.isNotBlank(item.getDetail()));
        commentLabel.setText(item.getComment());
        commentLabel.setVisible(StringUtils.isNotBlank(item.getComment()));

        // Exactly one of the two badges shows: the missed badge for a missed task, the status
        // badge otherwise.
        missedBadge.setVisible(item.isMissed());
        statusBadge.setVisible(!item.isMissed());
        statusBadge.setText(Messages.m_(item.getStatus().name()).toUpperCase());

        // Each branch sets or clears the darker class itself instead of assuming a fresh card, so
        // a reused label keeps no style from its previous task. IN_PROGRESS and unlisted statuses
        // leave the badge's tag classes as the last init set them.
        switch (item.getStatus()) {
            case TO_DO:
                getStyleClass().remove(DARKER_STYLE);
                JavaFxUtil.replaceStyles(statusBadge.getStyleClass(), "tag--info", "tag--success", "tag--transparent");
                break;
            case NOT_DONE:
                JavaFxUtil.addStyleIfNotPresent(getStyleClass(), DARKER_STYLE);
                JavaFxUtil.replaceStyles(statusBadge.getStyleClass(), "tag--transparent", "tag--info", "tag--success");
                break;
            case DONE:
                JavaFxUtil.addStyleIfNotPresent(getStyleClass(), DARKER_STYLE);
                JavaFxUtil.replaceStyles(statusBadge.getStyleClass(), "tag--success", "tag--info", "tag--transparent");
                break;
            case IN_PROGRESS:
                getStyleClass().remove(DARKER_STYLE);
                break;
            default:
                JavaFxUtil.addStyleIfNotPresent(getStyleClass(), DARKER_STYLE);
                break;
        }
    }

    public BooleanProperty editableProperty() {
        return editable;
    }

    public boolean isEditable() {
        return editable.get();
    }

    public void setEditable(boolean editable) {
        this.editable.set(editable);
    }

    public Button getMarkButton() {
        return markButton;
    }

    public Button getMenuButton() {
        return menuButton;
    }

    /**
     * FXML handler that passes the click event to the consumer given at construction.
     */
    @FXML
    protected void markWithComment(final ActionEvent e) {
        markWithCommentAction.accept(e);
    }

    /**
     * FXML handler that passes the click event to the menu consumer given at construction.
     */
    @FXML
    protected void showMenu(final ActionEvent e) {
        menuAction.accept(e);
    }
}
