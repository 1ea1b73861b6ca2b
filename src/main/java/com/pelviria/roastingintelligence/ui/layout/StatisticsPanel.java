/*
 * Builds a roast statistics view from two grids: measures and times go into the main grid, and
 * leftover goals go into a second grid. Callers call reset, then the add methods, which each fill
 * the next free row (y1 or y2) and advance it. Each measure row can show the range of a matching
 * goal. That goal is taken out of the shared goal queue, so addOtherGoals called last lists only
 * goals no earlier row used. The notes boxes are shown only while their text is non-empty.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.LinkToRoastLabel;
import com.pelviria.roastingintelligence.ui.components.MeasureLabel;
import com.pelviria.roastingintelligence.ui.components.TimeLabel;
import com.pelviria.roastingintelligence.ui.util.GridPaneZebraStyle;
import com.pelviria.util.model.Unit;
import com.pelviria.util.text.DurationFormat;

import java.net.URL;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.MeasureFormat;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * A panel that contains statistical information about roasting results.
 *
 */
public class StatisticsPanel extends VBox implements Initializable {

    /**
     * Row 0 is left untouched; generated rows start here, and reset removes only rows at or beyond
     * it.
     */
    private final static int START_Y = 1;

    @FXML
    private GridPane gridPane;

    @FXML
    private GridPane gridPaneOtherGoals;

    @FXML
    private VBox notesContainer;

    @FXML
    private VBox profileNotesContainer;

    @FXML
    private LinkToRoastLabel idTagLabel;

    @FXML
    private Label dateLabel;

    @FXML
    private Button previewChartButton;

    private final StringProperty notes = new SimpleStringProperty();

    private final StringProperty profileNotes = new SimpleStringProperty();

    /**
     * Next free row in gridPane; each added row increments it and reset sets it back to START_Y.
     */
    private int y1 = START_Y; // first gridpane

    /**
     * Next free row in gridPaneOtherGoals, handled the same way as y1.
     */
    private int y2 = START_Y; // second gridpane


    /**
     * Target unit for temperature measures, used by addStatisticMeasure.
     */
    private Unit tempUnit = Unit.CELSIUS;

    public StatisticsPanel() {
        JavaFxUtil.loadComponent(this);
        // The container fields are used right after loadComponent, so it must already have
        // injected them here.
        notesContainer.visibleProperty().bind(notes.isNotEmpty());
        profileNotesContainer.visibleProperty().bind(profileNotes.isNotEmpty());

        // The grid stays hidden while it holds at most one child. addOtherGoals adds two children
        // per goal, so one listed goal is enough to show it.
        gridPaneOtherGoals.visibleProperty().bind(
                Bindings.createBooleanBinding(() -> gridPaneOtherGoals.getChildren().size() > 1, gridPaneOtherGoals.getChildren()));

        // Odd rows get the neutral background and even rows none, giving zebra striping. Column 1,
        // the value column, is aligned top-right and all other columns top-left.
        GridPaneZebraStyle.apply(gridPane, (r,c) -> r % 2 == 0 ? "" : "-fx-background-color: -fx-color-neutral-20")
                .withAlignmentSelector((r, c) -> c == 1 ? Pos.TOP_RIGHT : Pos.TOP_LEFT)
                .applyToExisting();

        GridPaneZebraStyle.apply(gridPaneOtherGoals, (r,c) -> r % 2 == 0 ? "" : "-fx-background-color: -fx-color-neutral-20").applyToExisting();

    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        JavaFxUtil.setDefaultLineSpacing(this);

    }


    public StringProperty notesProperty() {
        return notes;
    }

    public String getNotes() {
        return notes.get();
    }

    public void setNotes(String notes) {
        this.notes.set(notes);
    }

    /**
     * Each call builds a new binding over notes rather than returning a shared instance.
     */
    public BooleanBinding notesVisibleProperty() {
        return notes.isNotEmpty();
    }

    public boolean isNotesVisible() {
        return notesVisibleProperty().get();
    }

    public StringProperty profileNotesProperty() {
        return profileNotes;
    }

    public String getProfileNotes() {
        return profileNotes.get();
    }

    public void setProfileNotes(String profileNotes) {
        this.profileNotes.set(profileNotes);
    }

    public BooleanBinding profileNotesVisibleProperty() {
        return profileNotes.isNotEmpty();
    }

    public Button getPreviewChartButton() {
        return previewChartButton;
    }

    /**
     * Initialise the view with basic roast data.
     */
    public void init(Roast roast) {
        idTagLabel.init(roast);
        // Renders as "(date time)", with both parts taken from the roast's start date.
        dateLabel.setText(String.format("(%s %s)", JavaFxUtil.formatDate(roast.getStartDate()), JavaFxUtil.formatTime(roast.getStartDate())));
    }

    public void setTempUnit(Unit tempUnit) {
        this.tempUnit = tempUnit;
    }

    /**
     * Create a label representing the given goal.
     *
     * @param goals    the collection of goals that would match the goal's name
     * @param goalName the name of the goal for which a label should be created.
     * @return the label
     */
    private Label createGoalRangeLabel(Collection<Goal> goals, String goalName) {
        // Builds the range text for goals named goalName and removes each such goal from the
        // collection, so later calls and addOtherGoals no longer see it. If no goal matches, the
        // label keeps "-". If several match, each overwrites the text and the last one wins.
        NumberFormat durationFormat = DurationFormat.getDurationInstance(true);
        MeasureFormat measureFormat = MeasureFormat.getInstance(4);

        Label label = new Label("-");

        Iterator<Goal> it = goals.iterator();
        while (it.hasNext()) {
            Goal goal = it.next();
            if (goal.getName().equals(goalName)) {

                // The goal is consumed here. This removal is what lets the loop in addOtherGoals
                // come to an end.
                it.remove();

                String bounds = "";
                if (goal.getLowerBound() != null) {

                    if (goal.getLowerBound().getUnit().equals(Unit.DURATION)) {
                        // Duration amounts are multiplied by 1000 before duration formatting,
                        // while goal start and end times are passed in unscaled.
                        bounds += durationFormat.format(goal.getLowerBound().getAmount() * 1000);
                    } else if (goal.getUpperBound() != null && goal.getLowerBound().getUnit().equals(goal.getUpperBound().getUnit())) {
                        // Same unit: Just use the locale aware number formatter. (This prevents that e. g. 1kg/h and 0kg/h are rendered as '1kg/h / 0 kg/h')
                        bounds += measureFormat.getNumberFormat().format(goal.getLowerBound().getAmount());
                    } else {
                        // Reached when the upper bound is missing or has a different unit, so the
                        // lower bound is printed with its own unit.
                        bounds += measureFormat.format(goal.getLowerBound());
                    }
                }

                if (goal.getUpperBound() != null) {
                    // Absolute goals give "a - b", or "< b" when only an upper bound exists.
                    // Relative goals give "a/+b", or "+/- b" when the upper bound equals the
                    // absolute value of the lower. For example, lower -2 and upper 2 become "+/-
                    // 2".
                    if (goal.isAbsolute()) {
                        bounds += goal.getLowerBound() != null ? " - " : "< ";
                    } else {
                        if (goal.getLowerBound() != null && goal.getUpperBound().equals(goal.getLowerBound().abs())) {
                            // This replaces the lower-bound text already appended rather than
                            // adding to it.
                            bounds = "+/- ";
                        } else {
                            bounds += "/+";
                        }
                    }

                    if (goal.getUpperBound().getUnit().equals(Unit.DURATION)) {
                        bounds += durationFormat.format(goal.getUpperBound().getAmount() * 1000);
                    } else {
                        bounds += measureFormat.format(goal.getUpperBound());
                    }
                } else if (goal.getLowerBound() != null) {
                    // With only a lower bound, the text becomes "> a".
                    bounds = "> " + bounds;
                }

                String description = "";

                // If the goal has a time window, its start and end are appended after the bounds
                // in parentheses, for example " (1:00 - 2:30)".
                if (goal.getStartTime() != null) {
                    String time = durationFormat.format(goal.getStartTime());

                    time += " - ";

                    time += durationFormat.format(goal.getEndTime());

                    Matcher m = Pattern.compile(".+ \\((.+)\\)").matcher(description);
                    if (m.matches()) {
                        description = description.replace(m.group(1), time);
                    } else {
                        description = String.format(" (%s)", time);
                    }
                }

                label.setText(bounds + description);
            }
        }

        return label;
    }

    public void reset(Unit tempUnit) {
        // tempUnit must be set before reset. Otherwise the changed tempUnit would only be applied after first call
        this.tempUnit = tempUnit;

        Iterator<Node> it = gridPane.getChildren().iterator();
        while (it.hasNext()) {
            Node node = it.next();
            // A child with no row index counts as row 0 in a GridPane, so it is kept together with
            // the row-0 content.
            Integer rowIndex = GridPane.getRowIndex(node);

            if (rowIndex != null && rowIndex >= START_Y) {
                it.remove();
            }
        }

        y1 = START_Y;

        it = gridPaneOtherGoals.getChildren().iterator();
        while (it.hasNext()) {
            Node node = it.next();
            Integer rowIndex = GridPane.getRowIndex(node);

            if (rowIndex != null && rowIndex >= START_Y) {
                it.remove();
            }
        }

        y2 = START_Y;
    }


    /**
     * Add a measure to the statistics.
     */
    public void addStatisticMeasure(String measureName, Measure measure, Queue<Goal> goals, String label) {
        if (measure != null) {

            if (measure.getUnit().isCompatible(Unit.CELSIUS)) {
                measure = measure.toUnit(tempUnit);
            }

            gridPane.add(new Label(label), 0, y1);
            gridPane.add(new MeasureLabel(measure), 1, y1);

            if (goals != null) {
                // The goal cell spans all remaining columns.
                gridPane.add(createGoalRangeLabel(goals, measureName), 2, y1, Integer.MAX_VALUE, 1);
            } else {
                gridPane.add(new Label(""), 2, y1, Integer.MAX_VALUE, 1);
            }
            y1++;
        }
    }

    public void addStatisticMeasure(String measureName, Roast roast, Queue<Goal> goals, String label) {
        // This looks up the measure by name in the roast. A missing entry yields null, and then no
        // row is added.
        addStatisticMeasure(measureName, roast.getMeasures().get(measureName), goals, label);
    }

    public void addStatisticMeasure(String measureName, Roast roast, String label) {
        addStatisticMeasure(measureName, roast.getMeasures().get(measureName), null, label);
    }

    public void addStatisticMeasure(String measureName, Measure measure, Queue<Goal> goals) {
        // The row label is the localized measure name.
        addStatisticMeasure(measureName, measure, goals, Messages.m_(measureName));
    }

    public void addStatisticMeasure(String measureName, Roast roast) {
        addStatisticMeasure(measureName, roast.getMeasures().get(measureName), null, Messages.m_(measureName));
    }

    public void addStatisticMeasure(String measureName, Roast roast, Queue<Goal> goals) {
        addStatisticMeasure(measureName, roast.getMeasures().get(measureName), goals);
    }

    /**
     * Adds a row with the first value of the named curve, in the curve's own iteration order,
     * prefixed with the localized "Charge". A missing or empty curve adds no row.
     */
    public void addStatisticCurveStart(String measureName, Roast roast) {
        Curve curve = roast.getCurves().get(measureName);
        if (curve != null) {
            Map.Entry<Long, Double> first = curve.entrySet().stream().findFirst().orElse(null);
            if (first != null) {
                gridPane.add(new Label(Messages.m_("Charge") + " " + Messages.m_(measureName)), 0, y1);
                gridPane.add(new MeasureLabel(new Measure(first.getValue(), curve.getUnit())), 1, y1);
                gridPane.add(new Label(""), 2, y1, Integer.MAX_VALUE, 1);

                y1++;
            }
        }
    }

    /**
     * Always adds a row. goals must not be null, because createGoalRangeLabel iterates over it.
     */
    public void addTime(String name, long time, Queue<Goal> goals) {
        gridPane.add(new Label(Messages.m_(name)), 0, y1);
        gridPane.add(new TimeLabel(time), 1, y1);
        gridPane.add(createGoalRangeLabel(goals, name), 2, y1, Integer.MAX_VALUE, 1);

        y1++;
    }

    /**
     * Adds nothing when the roast lacks the named measure.
     */
    public void addTime(String measureName, Roast roast, Queue<Goal> goals) {
        Measure timeMeasure = roast.getMeasures().get(measureName);
        if (timeMeasure != null) {
            gridPane.add(new Label(Messages.m_(measureName)), 0, y1);
            gridPane.add(new TimeLabel(timeMeasure), 1, y1);
            gridPane.add(createGoalRangeLabel(goals, measureName), 2, y1, Integer.MAX_VALUE, 1);

            y1++;
        }
    }


    /**
     * Lists every goal still in the queue, each with its localized message and range. Peek does
     * not remove the head goal, but createGoalRangeLabel removes every goal with that name,
     * including the head itself. That is why the queue shrinks on each pass and the loop ends.
     */
    public void addOtherGoals(Queue<Goal> goals) {

        while (!goals.isEmpty()) {
            Goal goal = goals.peek();

            gridPaneOtherGoals.add(new Label(goal.getLocalizedMessage()), 0, y2);
            gridPaneOtherGoals.add(createGoalRangeLabel(goals, goal.getName()), 1, y2);

            y2++;
        }

    }

}
