/*
 * Provides the body of the popup used to add roast comments: numeric gas and airflow values, fixed
 * event markers (color change, first and second crack) and free-text notes. Each add action stores
 * a comment on the Commentable given to the constructor, then hides the popup window. The
 * comment's time comes from the header. When the header's temperature field is visible and filled,
 * the Commentable maps that temperature to a time; otherwise the header's time field is used.
 * updateEventButtons picks which rows are shown and renumbers the grid rows, and an optional
 * CommentValueProvider pre-fills the gas and airflow editors from a reference roast.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Validators;
import com.pelviria.util.model.Unit;

import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.Commentable;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;

public class CommentPopupContent extends GridPane implements Initializable {
    /**
     * Uses the default locale, so the text written by addGasComment and addAirComment is parsed
     * back by updateCommentsPanel with the same decimal separator.
     */
    public static final NumberFormat NUMBER_FORMAT = NumberFormat.getNumberInstance();
    @FXML
    private VBox buttonBox;

    @FXML
    private MeasureEditor gasEditor;

    @FXML
    private MeasureEditor airEditor;

    @FXML
    private Button gasButton;

    @FXML
    private Button airButton;

    @FXML
    private Button colorChangeButton;

    @FXML
    private Button firstCrackButton;

    @FXML
    private Button secondCrackButton;

    @FXML
    private Button textCommentButton;

    @FXML
    private TextArea noteInput;

    private Preferences preferences;
    private final Commentable commentable;
    private CommentValueProvider commentValueProvider;
    private final CommentPopupHeader header;

    /**
     * requireNonNull makes a missing header fail at construction with a NullPointerException.
     * Preferences and commentable are not checked and are first dereferenced when a pre-fill runs
     * or a comment is added.
     */
    public CommentPopupContent(Preferences preferences, Commentable commentable, CommentPopupHeader header) {
        JavaFxUtil.loadComponent(this);
        this.header = Objects.requireNonNull(header);
        this.preferences = preferences;
        this.commentable = commentable;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Binding managed to visible takes a hidden element out of the grid's layout, so it leaves
        // no empty gap.
        gasEditor.getParent().managedProperty().bind(gasEditor.getParent().visibleProperty());
        airEditor.getParent().managedProperty().bind(airEditor.getParent().visibleProperty());
        colorChangeButton.managedProperty().bind(colorChangeButton.visibleProperty());
        firstCrackButton.managedProperty().bind(firstCrackButton.visibleProperty());
        secondCrackButton.managedProperty().bind(secondCrackButton.visibleProperty());

        // The button stays disabled while the field is empty. Pressing Enter in the field fires
        // the button, and a disabled button ignores fire(), so Enter on an empty field adds
        // nothing.
        gasButton.disableProperty().bind(gasEditor.getInput().textProperty().isEmpty());
        gasEditor.setUnit(Unit.PERCENT);
        gasEditor.getInput().setOnAction(e -> {
            e.consume();
            gasButton.fire();
        });

        airButton.disableProperty().bind(airEditor.getInput().textProperty().isEmpty());
        airEditor.setUnit(Unit.PERCENT);
        airEditor.getInput().setOnAction(e -> {
            e.consume();
            airButton.fire();
        });

        textCommentButton.disableProperty().bind(noteInput.textProperty().isEmpty());

        Validators.setValidator(gasEditor, -10_000d, 10_000d);
        Validators.setValidator(airEditor, -10_000d, 10_000d);
    }

    public void initTempInput(Unit unit) {
        header.initTempInput(unit);
    }

    /**
     * The returned comment's text is parsed as the pre-fill number. A null result clears the
     * editor when pre-fill is enabled for that event.
     */
    public interface CommentValueProvider {
        RoastingComment nextValue(String event);
    }

    public static class RoastingModelValueProvider implements CommentValueProvider {
        private final RoastingModel roastingModel;
        /**
         * Holds, per event, the time of the last reference comment handed out. It starts at -1 so
         * a comment at time 0 still qualifies. Only the gas and airflow keys are seeded.
         */
        private final Map<String, Long> lastComments = new HashMap<>();


        public RoastingModelValueProvider(RoastingModel roastingModel) {
            this.roastingModel = roastingModel;
            lastComments.clear();
            lastComments.put("gas", -1L);
            lastComments.put("airflow", -1L);
        }

        @Override
        public RoastingComment nextValue(String event) {
            // Reads the preferences from the model rather than the panel's own Preferences. If
            // pre-fill is off for both events, nothing is returned and lastComments does not
            // advance.
            if (!roastingModel.getPreferences().isPreFillEnabled("gas") && !roastingModel.getPreferences().isPreFillEnabled("airflow"))
                return null;
            Roast reference = roastingModel.getCurrentReference();
            RoastingComment comment = null;
            if (reference != null) {
                // Takes the first comment in list order with the right event, non-blank text and a
                // time later than the last one returned. Example: gas comments at 30 and 90 give
                // 30 on the first call, 90 on the second and null on the third.
                comment = reference.getComments().stream()
                                   .filter(c -> event.equals(c.getEvent()) && StringUtils.isNotBlank(c.getText()) && c.getTime() > lastComments.get(c.getEvent()))
                                   .findFirst().orElse(null);
                if (comment != null) {
                    lastComments.put(comment.getEvent(), comment.getTime());
                }
            }
            return comment;
        }
    }

    /**
     * Setting a provider pre-fills both editors at once. A null provider makes updateCommentsPanel
     * return early and leaves the editors as they are.
     */
    public void setCommentValueProvider(CommentValueProvider commentValueProvider) {
        this.commentValueProvider = commentValueProvider;
        updateCommentsPanel("gas");
        updateCommentsPanel("airflow");
    }

    public TimeEditor getTimeInput() {
        return header.getTimeInput();
    }

    public MeasureEditor getTempInput() {
        return header.getTempInput();
    }

    public TextField getGasEditor() {
        return gasEditor.getInput();
    }

    public TextField getAirEditor() {
        return airEditor.getInput();
    }

    public TextArea getNoteInput() {
        return noteInput;
    }

    /**
     * Temperature wins over the time field whenever the temperature field is visible and holds a
     * value.
     */
    private Long getTime() {
        if (header.getTempInput().isVisible() && header.getTempInput().getValue() != null)
            return commentable.getTimeForTemp(header.getTempInput().getValue().doubleValue());
        return header.getTimeInput().getValue();
    }

    private void addComment(String event) {
        // trimToNull stores a blank note as null text. The note is cleared after adding, so the
        // next popup starts empty.
        RoastingComment comment = new RoastingComment(getTime(), event, StringUtils.trimToNull(noteInput.getText()));
        commentable.addComment(comment);
        noteInput.setText(null);
        closePopup();
    }

    @FXML
    protected void addGasComment(ActionEvent event) {
        Number value = gasEditor.getValue();
        commentable.addComment(new RoastingComment(getTime(), "gas", NUMBER_FORMAT.format(value)));

        // Clearing the field and loading the next pre-fill value happen on the FX thread 200 ms
        // later, while closePopup hides the window at once, so the reset takes place after the
        // popup is already hidden.
        Timeline timeline = new Timeline(new KeyFrame(Duration.millis(200), e -> {
            gasEditor.getInput().setText(null);
            updateCommentsPanel("gas");
        }));
        timeline.play();
        closePopup();
    }

    @FXML
    protected void addAirComment(ActionEvent event) {
        Number value = airEditor.getValue();
        commentable.addComment(new RoastingComment(getTime(), "airflow", NUMBER_FORMAT.format(value)));
        Timeline timeline = new Timeline(new KeyFrame(Duration.millis(200), e -> {
            airEditor.getInput().setText(null);
            updateCommentsPanel("airflow");
        }));
        timeline.play();
        closePopup();
    }

    @FXML
    void addColorChange() {
        addComment("colorChange");
    }

    @FXML
    void addFirstCrack() {
        addComment("firstCrack");
    }

    @FXML
    void addSecondCrack() {
        addComment("secondCrack");
    }

    @FXML
    void addTextComment() {
        addComment(null);
    }

    /**
     * Sorts the caller's array in place, because binarySearch requires sorted input. Rows are
     * always assigned in the fixed order gas, airflow, color change, cracks, note, text button.
     * Example: {"gas", "firstCrack"} puts gas at row 0, first crack at row 1 spanning both
     * columns, the note at row 2 and the text button at row 3.
     */
    public void updateEventButtons(String... events) {
        Arrays.sort(events);
        int row = 0;
        boolean gasVisible = Arrays.binarySearch(events, "gas") >= 0;
        gasEditor.setVisible(gasVisible);
        gasButton.setVisible(gasVisible);
        if (gasVisible) {
            GridPane.setRowIndex(gasEditor, row);
            GridPane.setRowIndex(gasButton, row);
            row++;
        }

        boolean airVisible = Arrays.binarySearch(events, "airflow") >= 0;
        airEditor.setVisible(airVisible);
        airButton.setVisible(airVisible);
        if (airVisible) {
            GridPane.setRowIndex(airEditor, row);
            GridPane.setRowIndex(airButton, row);
            row++;
        }

        boolean colorChangeVisible = Arrays.binarySearch(events, "colorChange") >= 0;
        colorChangeButton.setVisible(colorChangeVisible);
        if (colorChangeVisible) {
            GridPane.setRowIndex(colorChangeButton, row);
            row++;
        }

        boolean firstCrackVisible = Arrays.binarySearch(events, "firstCrack") >= 0;
        firstCrackButton.setVisible(firstCrackVisible);

        boolean secondCrackVisible = Arrays.binarySearch(events, "secondCrack") >= 0;
        secondCrackButton.setVisible(secondCrackVisible);

        // Both crack buttons share one row; a single visible crack button spans both columns.
        if (firstCrackVisible || secondCrackVisible) {
            GridPane.setRowIndex(firstCrackButton, row);
            GridPane.setRowIndex(secondCrackButton, row);
            row++;
            if (firstCrackVisible && secondCrackVisible) {
                GridPane.setColumnIndex(firstCrackButton, 0);
                GridPane.setColumnSpan(firstCrackButton, 1);
                GridPane.setColumnIndex(secondCrackButton, 1);
                GridPane.setColumnSpan(secondCrackButton, 1);
            } else if (firstCrackVisible) {
                GridPane.setColumnIndex(firstCrackButton, 0);
                GridPane.setColumnSpan(firstCrackButton, 2);
            } else {
                GridPane.setColumnIndex(secondCrackButton, 0);
                GridPane.setColumnSpan(secondCrackButton, 2);
            }
        }

        GridPane.setRowIndex(noteInput, row);
        row++;
        GridPane.setRowIndex(textCommentButton, row);
    }

    /**
     * Asks the provider for the next value even when pre-fill for this event is off in the panel's
     * preferences, which still advances the provider's position. Text "75" parses to 75.0;
     * unparsable text leaves d null, which clears the editor.
     */
    public void updateCommentsPanel(String event) {
        if (commentValueProvider == null)
            return;
        // check pre-fill
        Double d = null;
        RoastingComment comment = commentValueProvider.nextValue(event);
        if (comment != null) {
            try {
                d = NUMBER_FORMAT.parse(comment.getText()).doubleValue();
            } catch (ParseException e) {
                // ignore
            }
        }
        if ("gas".equals(event) && preferences.isPreFillEnabled("gas"))
            gasEditor.setValue(d);
        else if ("airflow".equals(event) && preferences.isPreFillEnabled("airflow"))
            airEditor.setValue(d);
    }

    public Button getColorChangeButton() {
        return colorChangeButton;
    }

    public Button getFirstCrackButton() {
        return firstCrackButton;
    }

    public Button getSecondCrackButton() {
        return secondCrackButton;
    }

    /**
     * Assumes the panel is attached to a scene whose window is shown.
     */
    private void closePopup() {
        getScene().getWindow().hide();
    }
}
