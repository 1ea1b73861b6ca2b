/*
 * Lays out a vertical bar of sliders in one of two modes chosen by singleColumn. In single-column
 * mode each slider is a direct child of this VBox, placed ahead of togglesBox and gridPane, and
 * the toggles in togglesBox share one ToggleGroup whose selection decides, through each slider's
 * displayable binding, which slider is shown. In multi-column mode the sliders move into gridPane,
 * the toggle box hides, and visible sliders are placed in a grid of up to three columns. Listeners
 * on both lists and on each member's visible property route every change into the add/remove
 * methods, updateGridPaneLayout and updateToggles.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;

import javafx.beans.DefaultProperty;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

/**
 * A bar to hold {@link ControlSlider}s and synced {@link ControlSliderToggleButton}s
 */
@SuppressWarnings("unused")
@DefaultProperty("sliders")
public class ControlSliderToggleBar extends VBox {

    /**
     * Shared by every toggle added through addToggle, so selecting one toggle deselects the
     * others.
     */
    private final ToggleGroup slidersToggleGroup = new ToggleGroup();
    private final VBox togglesBox = new VBox();
    private final GridPane gridPane = new GridPane();
    private final ObservableList<ControlSlider> sliders = FXCollections.observableArrayList();
    private final ObservableList<ControlSliderToggleButton> toggles = FXCollections.observableArrayList();
    /**
     * Visible toggles in the order of the toggles list; rebuilt from scratch by updateToggles and
     * read by the togglesBox visibility binding.
     */
    private final ObservableList<ControlSliderToggleButton> visibleToggles = FXCollections.observableArrayList();
    /**
     * Read-only view over visibleToggles handed out by getVisibleToggles, so callers can observe
     * it without changing it.
     */
    private final ObservableList<ControlSliderToggleButton> readOnlyVisibleToggles =
            FXCollections.unmodifiableObservableList(visibleToggles);
    /**
     * Held as fields so the same listener instances can be detached again in removeToggle and
     * removeSlider.
     */
    private final ChangeListener<Boolean> toggleVisibilityChangeListener = (observable, oldValue, newValue) ->
            updateToggles();
    private final ChangeListener<Boolean> sliderVisibilityChangeListener = (observable, oldValue, newValue) ->
            updateGridPaneLayout();
    /**
     * Starts true, so a new bar stacks sliders in one column with the toggle box.
     */
    private final BooleanProperty singleColumn = new SimpleBooleanProperty(true);

    private static final String TOGGLE_TOP_STYLE = "toggle-button-group__top";
    private static final String TOGGLE_MIDDLE_STYLE = "toggle-button-group__middle";
    private static final String TOGGLE_BOTTOM_STYLE = "toggle-button-group__bottom";

    /**
     * Creates a vertical box to show the sliders and toggles
     */
    public ControlSliderToggleBar() {
        initializeToggleBox();
        getChildren().add(togglesBox);
        initializeGridPane();
        getChildren().add(gridPane);

        singleColumn.addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                for (int i = 0; i < sliders.size(); i++) {
                    ControlSlider slider = sliders.get(i);
                    gridPane.getChildren().remove(slider);
                    GridPane.clearConstraints(slider);
                    // Inserting at i keeps the sliders in list order ahead of togglesBox and
                    // gridPane, which the constructor added first and so sit after them.
                    if (!getChildren().contains(slider)) {
                        getChildren().add(i, slider);
                    }
                    // In single-column mode a slider is only displayable while its toggle is
                    // selected; the isBound check avoids binding twice.
                    if (!slider.displayableProperty().isBound()) {
                        slider.displayableProperty().bind(slider.getToggle().selectedProperty());
                    }
                }
                updateSliderButtons();
            } else {
                for (int i = 0; i < sliders.size(); i++) {
                    ControlSlider slider = sliders.get(i);
                    getChildren().remove(slider);
                    // In the grid all visible sliders show together, so displayable is released
                    // from the toggle and forced to true.
                    slider.displayableProperty().unbind();
                    slider.setDisplayable(true);
                }
                updateGridPaneLayout();
            }
        });
        ListChangeListener<ControlSlider> slidersChangeListener = change -> {
            // Removals are handled before additions in each change, so a replaced slider is
            // detached before its successor is attached.
            while (change.next()) {
                if (change.wasRemoved()) {
                    change.getRemoved().forEach(this::removeSlider);
                }
                if (change.wasAdded()) {
                    change.getAddedSubList().forEach(this::addSlider);
                }
            }
        };
        sliders.addListener(slidersChangeListener);
        ListChangeListener<ControlSliderToggleButton> togglesChangeListener = change -> {
            while (change.next()) {
                if (change.wasRemoved()) {
                    change.getRemoved().forEach(this::removeToggle);
                }
                if (change.wasAdded()) {
                    change.getAddedSubList().forEach(this::addToggle);
                }
            }
        };
        toggles.addListener(togglesChangeListener);

        JavaFxUtil.preventToggleGroupBeingUnselected(slidersToggleGroup);
        // Consumed in the capturing phase, up and down arrow presses never reach the sliders or
        // toggles inside the bar.
        addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (KeyboardShortcut.ARROW_UP.match(event) || KeyboardShortcut.ARROW_DOWN.match(event)) {
                event.consume();
            }
        });
    }

    private void initializeToggleBox() {
        togglesBox.getStyleClass().add("control-slider-toggle-bar__toggle-box");
        togglesBox.setId("toggleBox");
        // Binding managed to visible makes the hidden box take no space in the VBox.
        togglesBox.managedProperty().bind(togglesBox.visibleProperty());
        // The box only shows in single-column mode with at least two visible toggles; with one
        // there is nothing to choose.
        togglesBox.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> isSingleColumn() && visibleToggles.size() > 1, singleColumn, visibleToggles));
        VBox.setVgrow(togglesBox, Priority.NEVER);
        VBox.setMargin(togglesBox, new Insets(8, 0, 0, 0));
    }

    private void initializeGridPane() {
        gridPane.getStyleClass().add("control-slider-toggle-bar__grid-pane");
        gridPane.setId("gridPane");
        gridPane.managedProperty().bind(gridPane.visibleProperty());
        // The grid only shows in multi-column mode, so exactly one of the two layouts is ever
        // active.
        gridPane.visibleProperty().bind(singleColumn.not());
        VBox.setVgrow(gridPane, Priority.ALWAYS);
        RowConstraints rc0 = new RowConstraints();
        rc0.setVgrow(Priority.ALWAYS);
        RowConstraints rc1 = new RowConstraints();
        rc1.setVgrow(Priority.ALWAYS);
        gridPane.getRowConstraints().addAll(rc0, rc1);
        gridPane.getColumnConstraints().add(createColumnConstraints());
    }

    private ColumnConstraints createColumnConstraints() {
        // The 160 here matches the per-column width used by computeMinWidth.
        ColumnConstraints cc = new ColumnConstraints(160.d);
        cc.setHgrow(Priority.ALWAYS);
        cc.setHalignment(HPos.CENTER);
        return cc;
    }

    private void addSlider(ControlSlider slider) {
        // Sliders whose visibility is not bound elsewhere start hidden until something sets them
        // visible.
        if (!slider.visibleProperty().isBound()) {
            // Respect visible property
            slider.setVisible(false);
        }
        // Every later visibility change re-runs updateGridPaneLayout, which returns at once in
        // single-column mode.
        slider.visibleProperty().addListener(sliderVisibilityChangeListener);
        if (isSingleColumn()) {
            // Insert before the toggles box and the grid pane,
            // which are always the last two children.
            getChildren().add(getChildren().size() - 2, slider);
            slider.initButtons();
        } else {
            updateGridPaneLayout();
        }
    }

    private void removeSlider(ControlSlider slider) {
        slider.visibleProperty().removeListener(sliderVisibilityChangeListener);
        if (isSingleColumn()) {
            getChildren().remove(slider);
        } else {
            gridPane.getChildren().remove(slider);
            GridPane.clearConstraints(slider);
            updateGridPaneLayout();
        }
    }

    private void updateGridPaneLayout() {
        if (isSingleColumn()) {
            return;
        }
        // The grid is refilled from scratch with the visible sliders in list order, so hidden
        // sliders take no cell.
        gridPane.getChildren().clear();

        sliders.stream()
                .filter(Node::isVisible)
                .forEach(slider -> gridPane.getChildren().add(slider));
        int childrenCount = gridPane.getChildren().size();
        if (childrenCount == 0) {
            // With no visible slider, surplus column constraints are trimmed back to the single
            // one from initializeGridPane.
            while (gridPane.getColumnConstraints().size() > 1) {
                gridPane.getColumnConstraints().remove(0);
            }
            return;
        }
        // Slider 1 will span two rows in the first column.
        // Sliders 2+3 and 4+5 will occupy one row each in the second and third column.
        // This limits the current implementation to 5 sliders.
        int columns = columnsForSliders(childrenCount);

        // All column constraints are identical, so removing from the front or appending only
        // adjusts their count.
        while (gridPane.getColumnConstraints().size() > columns) {
            gridPane.getColumnConstraints().remove(0);
        }
        while (gridPane.getColumnConstraints().size() < columns) {
            gridPane.getColumnConstraints().add(createColumnConstraints());
        }
        // Example: with four visible sliders, slider 0 spans both rows of column 0, slider 1 spans
        // both rows of column 1, and sliders 2 and 3 stack in column 2.
        GridPane.setConstraints(gridPane.getChildren().get(0), 0, 0, 1, 2);
        switch (childrenCount) {
            case 2:
            case 4:
                GridPane.setConstraints(gridPane.getChildren().get(1), 1, 0, 1, 2);
                break;
            // With three or five sliders, column 1 holds two stacked sliders instead of one tall
            // one.
            case 3:
            case 5:
                GridPane.setConstraints(gridPane.getChildren().get(1), 1, 0, 1, 1);
                GridPane.setConstraints(gridPane.getChildren().get(2), 1, 1, 1, 1);
                break;
        }
        switch (childrenCount) {
            case 4:
                GridPane.setConstraints(gridPane.getChildren().get(2), 2, 0, 1, 1);
                GridPane.setConstraints(gridPane.getChildren().get(3), 2, 1, 1, 1);
                break;
            case 5:
                GridPane.setConstraints(gridPane.getChildren().get(3), 2, 0, 1, 1);
                GridPane.setConstraints(gridPane.getChildren().get(4), 2, 1, 1, 1);
                break;
        }

        updateSliderButtons();
    }

    private void updateSliderButtons() {
        sliders.forEach(slider -> {
            if (slider.isVisible()) {
                slider.initButtons();
            }
        });
    }

    private static int columnsForSliders(int sliders) {
        // One column for the first slider plus one per pair of the rest: 1→1, 2→2, 3→2, 4→3, 5→3;
        // for 0, ceil(-0.5) casts to 0, giving 1.
        return 1 + (int) Math.ceil((sliders - 1) / 2.0);
    }

    private void addToggle(ControlSliderToggleButton toggle) {
        if (!toggle.visibleProperty().isBound()) {
            // Respect visible property
            toggle.setVisible(false);
        }
        toggle.setToggleGroup(slidersToggleGroup);
        toggle.visibleProperty().addListener(toggleVisibilityChangeListener);

        togglesBox.getChildren().add(toggle);
        updateToggles();
    }

    private void removeToggle(ControlSliderToggleButton toggle) {
        toggle.visibleProperty().removeListener(toggleVisibilityChangeListener);
        toggle.setToggleGroup(null);
        togglesBox.getChildren().remove(toggle);
        updateToggles();
    }

    private void updateToggles() {
        visibleToggles.clear();
        // Style classes are stripped from every toggle first, so a toggle that was hidden or moved
        // keeps no stale top, middle or bottom class.
        toggles.forEach(t -> {
            t.getStyleClass().remove(TOGGLE_TOP_STYLE);
            t.getStyleClass().remove(TOGGLE_MIDDLE_STYLE);
            t.getStyleClass().remove(TOGGLE_BOTTOM_STYLE);
            if (t.isVisible()) {
                visibleToggles.add(t);
            }
        });

        // Only add special styles if we have multiple toggles
        if (visibleToggles.size() > 1) {
            // Example: with three visible toggles the first gets the top class, the third the
            // bottom class and the second the middle class.
            visibleToggles.get(0).getStyleClass().add(TOGGLE_TOP_STYLE);
            visibleToggles.get(visibleToggles.size() - 1).getStyleClass().add(TOGGLE_BOTTOM_STYLE);
            for (int i = 1; i < visibleToggles.size() - 1; i++) {
                visibleToggles.get(i).getStyleClass().add(TOGGLE_MIDDLE_STYLE);
            }
        }
        // The group holds the inner ToggleButton while visibleToggles holds the wrapping
        // components, hence the comparison uses the button's parent.
        ToggleButton selected = (ToggleButton) slidersToggleGroup.getSelectedToggle();
        // Move the selection to the first visible toggle if the selected one is hidden
        if (selected != null && !visibleToggles.isEmpty() && !visibleToggles.contains(selected.getParent())) {
            visibleToggles.get(0).setSelected(true);
        }
    }

    public ObservableList<ControlSlider> getSliders() {
        return sliders;
    }

    public ObservableList<ControlSliderToggleButton> getToggles() {
        return toggles;
    }

    public ObservableList<ControlSliderToggleButton> getVisibleToggles() {
        return readOnlyVisibleToggles;
    }

    public BooleanProperty singleColumnProperty() {
        return singleColumn;
    }

    public boolean isSingleColumn() {
        return singleColumn.get();
    }

    public void setSingleColumn(boolean singleColumn) {
        this.singleColumn.set(singleColumn);
    }

    public void switchLayout() {
        setSingleColumn(!isSingleColumn());
    }

    @Override
    protected double computePrefWidth(double height) {
        // Preferred width equals minimum width, so the bar asks for exactly what its current
        // layout needs.
        return computeMinWidth(height);
    }

    @Override
    protected double computeMinWidth(double height) {
        if (singleColumn.get()) {
            return 172;
        } else {
            // Example: three visible sliders give two columns, so the width is 320 plus one
            // horizontal gap plus 12; zero or one visible slider gives 172, the same as
            // single-column mode.
            long visibleSliders = sliders.stream().filter(Node::isVisible).count();
            int columns = columnsForSliders((int) visibleSliders);
            return
                    /*column width*/
                    160 * columns
                    /*columns padding*/
                    + (columns - 1) * gridPane.getHgap()
                    /*gridPane's padding*/
                    + 12;
        }
    }
}
