/*
 * Renders one card of a production list in JavaFX: either a finished roast or a scheduled roast,
 * after JavaFxUtil.loadComponent has injected the @FXML nodes from the matching layout. An init
 * overload fills the header (titles, weights, badges, profile) and builds a three-column GridPane
 * sub-section from sections for green inventory, blend contributions, goal counts and the roast
 * technician. Rows recycle the labels already in the grid: init snapshots the existing Label and
 * MeasureLabel children, the add helpers take from those pools front-first and reinsert at a
 * running child index, and init removes whatever is left unused. Five static flags, shared by
 * every card and toggled from the customizeInformation popover, decide which sections are built.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PopOver;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.BlendComponent;
import org.pelviria.roastingintelligence.model.ComponentLot;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.util.MeasureFormat;
import org.pelviria.roastingintelligence.util.Messages;
import org.girod.javafx.svgimage.SVGImage;

/**
 * A VBox whose children come from its FXML layout; the two Consumer arguments receive the edit and
 * menu button events.
 */
public class ProductionLabel extends VBox {

    private static final String ID_TAG_FORMAT = "[%s]";
    /**
     * Produces titles such as "[A12] Brazil" from an id tag and a name; ID_TAG_FORMAT gives only
     * "[A12]".
     */
    private static final String NAME_FORMAT = "[%s] %s";
    private static final String RESIDUAL_WEIGHT_FORMAT = "%s";

    /**
     * Shown as the left title while the roast's lot has no id tag yet; the listener in the
     * constructor compares against this exact string to pick the warning style.
     */
    private static final String SYNCING_TEXT = Messages.m_("Syncing ...");

    private static final String DARKER_STYLE = "darker";
    private static final String LIGHTER_STYLE = "lighter";
    private static final String CHECKBOX_STYLE = "-fx-font-size: 1.2em important;";

    /**
     * Static, so one flag is shared by every card; init reads them only while it builds, so a
     * change shows on a card only when its init runs again.
     */
    private static final BooleanProperty SHOW_ROAST_NOTES = new SimpleBooleanProperty(true);
    private static final BooleanProperty SHOW_GREEN_INVENTORY = new SimpleBooleanProperty(true);
    private static final BooleanProperty SHOW_BLEND_CONTRIBUTIONS = new SimpleBooleanProperty(true);
    private static final BooleanProperty SHOW_ROAST_GOALS = new SimpleBooleanProperty(true);
    private static final BooleanProperty SHOW_ROAST_TECHNICIAN = new SimpleBooleanProperty(true);

    @FXML
    private Button editButton;

    @FXML
    private Button menuButton;

    @FXML
    private Label notesLabel;

    @FXML
    private HBox profileBox;

    @FXML
    private Label titleLeftLabel;

    @FXML
    private Label titleRightLabel;

    @FXML
    private GridPane subSection;

    @FXML
    private HBox buttonsBar;

    @FXML
    private Label selectedBadge;

    @FXML
    private Label syncedBadge;

    @FXML
    private Label syncingBadge;

    @FXML
    private Label unsyncedBadge;

    @FXML
    private HBox headerTopArea;

    @FXML
    private Label profileLabel;

    @FXML
    private Label startWeightLabel;

    @FXML
    private HBox residualBox;

    @FXML
    private Label residualWeightLabel;

    @FXML
    private Separator headerSeparator;

    @FXML
    private HBox bodyBox;

    private final StringProperty titleLeft = new SimpleStringProperty();
    private final StringProperty titleRight = new SimpleStringProperty();
    private final StringProperty notes = new SimpleStringProperty();
    private final BooleanProperty selected = new SimpleBooleanProperty();
    private final MeasureFormat format = MeasureFormat.getInstance();
    /**
     * Configured in the constructor to whole percents in the default locale, so a fraction such as
     * 0.333 formats as 33%.
     */
    private final NumberFormat percentageFormat;

    private final Consumer<ActionEvent> menuAction;
    private final Consumer<ActionEvent> editAction;

    public static BooleanProperty showRoastNotesProperty() {
        return SHOW_ROAST_NOTES;
    }

    public static BooleanProperty showGreenInventoryProperty() {
        return SHOW_GREEN_INVENTORY;
    }

    public static BooleanProperty showBlendContributionsProperty() {
        return SHOW_BLEND_CONTRIBUTIONS;
    }

    public static BooleanProperty showRoastGoalsProperty() {
        return SHOW_ROAST_GOALS;
    }

    public static BooleanProperty showRoastTechnicianProperty() {
        return SHOW_ROAST_TECHNICIAN;
    }

    public ProductionLabel(
        Consumer<ActionEvent> menuAction,
        Consumer<ActionEvent> editAction
    ) {
        // Must run before any @FXML field is touched, since those fields stay null until the
        // layout is loaded.
        JavaFxUtil.loadComponent(this);

        this.menuAction = menuAction;
        this.editAction = editAction;

        percentageFormat = NumberFormat.getPercentInstance();
        percentageFormat.setMinimumFractionDigits(0);
        percentageFormat.setMaximumFractionDigits(0);

        // The notes label hides when notes is null or empty; setupNotes controls this by setting
        // or clearing the property.
        notesLabel.visibleProperty().bind(notes.isNotEmpty());
        notesLabel.textProperty().bind(notes);

        // A freshly built card shows only the syncing badge until an init overload or resetLabels
        // sets the badges.
        syncedBadge.setVisible(false);
        unsyncedBadge.setVisible(false);
        syncingBadge.setVisible(true);
        // The whole top strip hides when no badge and no button bar is visible, so a plain
        // scheduled card takes no header space.
        headerTopArea.visibleProperty().bind(syncedBadge.visibleProperty()
            .or(syncingBadge.visibleProperty())
            .or(unsyncedBadge.visibleProperty())
            .or(selectedBadge.visibleProperty())
            .or(buttonsBar.visibleProperty())
        );

        // Swaps the title style on each text change: the syncing placeholder gets the warning
        // style, any other text the bold style; both classes are removed first so exactly one
        // remains.
        titleLeftLabel.textProperty().addListener((observable, oldValue, newValue) -> {
            titleLeftLabel.getStyleClass().removeAll("header-title--bold", "header-title--warning-bold");
            titleLeftLabel.getStyleClass().add(SYNCING_TEXT.equals(newValue) ? "header-title--warning-bold" : "header-title--bold");
        });
    }

    /**
     * Opens a popover of five check boxes bound both ways to the static flags; each box also calls
     * refresh on the given ListView so the list is redrawn with the new flags.
     */
    public static void customizeInformation(
        final ListView<Object> productionView,
        final Button button
    ) {
        final CheckBox roastNotesCheckBox = new CheckBox(Messages.m_("Roast notes"));
        roastNotesCheckBox.setStyle(CHECKBOX_STYLE);
        roastNotesCheckBox.selectedProperty().bindBidirectional(SHOW_ROAST_NOTES);
        roastNotesCheckBox.setOnAction(event -> productionView.refresh());

        final CheckBox greenInventoryCheckBox = new CheckBox(Messages.m_("Green inventory"));
        greenInventoryCheckBox.setStyle(CHECKBOX_STYLE);
        greenInventoryCheckBox.selectedProperty().bindBidirectional(SHOW_GREEN_INVENTORY);
        greenInventoryCheckBox.setOnAction(event -> productionView.refresh());

        final CheckBox blendContributionsCheckBox = new CheckBox(Messages.m_("Blend contributions"));
        blendContributionsCheckBox.setStyle(CHECKBOX_STYLE);
        blendContributionsCheckBox.selectedProperty().bindBidirectional(SHOW_BLEND_CONTRIBUTIONS);
        blendContributionsCheckBox.setOnAction(event -> productionView.refresh());

        final CheckBox roastGoalsCheckBox = new CheckBox(Messages.m_("Roast goals"));
        roastGoalsCheckBox.setStyle(CHECKBOX_STYLE);
        roastGoalsCheckBox.selectedProperty().bindBidirectional(SHOW_ROAST_GOALS);
        roastGoalsCheckBox.setOnAction(event -> productionView.refresh());

        final CheckBox roastTechnicianCheckBox = new CheckBox(Messages.m_("Roast technician"));
        roastTechnicianCheckBox.setStyle(CHECKBOX_STYLE);
        roastTechnicianCheckBox.selectedProperty().bindBidirectional(SHOW_ROAST_TECHNICIAN);
        roastTechnicianCheckBox.setOnAction(event -> productionView.refresh());

        final VBox content = new VBox();
        content.setSpacing(8);
        content.getChildren().addAll(
            roastNotesCheckBox,
            greenInventoryCheckBox,
            blendContributionsCheckBox,
            roastGoalsCheckBox,
            roastTechnicianCheckBox
        );

        // The onClose callback re-enables the button that opened the popover.
        final PopOverBubble popover = PopOverBubble.builder()
            .arrowLocation(PopOver.ArrowLocation.LEFT_TOP)
            .closable(true)
            .detachable(false)
            .onClose(() -> button.setDisable(false))
            .withHeader(Messages.m_("Customize"))
            .withContent(content)
            .withDarkBackground()
            .build();

        popover.showAt(button);
        // Disabled while the popover is open so a second click cannot open another one.
        button.setDisable(true);
    }

    /**
     * Returns the card to a blank state; clearing every sub-section child means the next init
     * creates fresh labels instead of recycling.
     */
    public void resetLabels() {
        getStyleClass().remove(DARKER_STYLE);

        titleLeft.set(null);
        titleRight.set(null);
        subSection.getChildren().clear();
        notes.set(null);
        syncedBadge.setVisible(false);
        unsyncedBadge.setVisible(false);
        syncingBadge.setVisible(false);
        // The badge's visibility may still be bound from a scheduled init, and setting a bound
        // property throws, so it is unbound first.
        selectedBadge.visibleProperty().unbind();
        selectedBadge.setVisible(false);
        residualWeightLabel.setText(null);
        // Restores the bold class that setupResidualWeight removes from the right title.
        JavaFxUtil.addStyleIfNotPresent(titleRightLabel.getStyleClass(), "header-title--bold");
    }

    /**
     * Fills the card for a finished roast; blends are the lots to be scanned for sources taken
     * from this roast's lot, goalCount and errorCount feed the goals row.
     */
    public void init(
        final Roast roast,
        final int goalCount,
        final int errorCount,
        final AppModel appModel,
        final List<Lot> blends
    ) {
        JavaFxUtil.replaceStyles(
            getStyleClass(),
            DARKER_STYLE,
            LIGHTER_STYLE
        );
        // Exactly one of synced and unsynced is shown, and the edit and menu buttons appear only
        // for a synced roast.
        syncedBadge.setVisible(roast.isSynced());
        syncingBadge.setVisible(false);
        unsyncedBadge.setVisible(!roast.isSynced());
        selectedBadge.visibleProperty().unbind();
        selectedBadge.setVisible(false);
        buttonsBar.setVisible(roast.isSynced());

        updateRoastData(roast);
        // Looks the profile up by the roast's profile id; an unknown id gives null and the text
        // "No profile".
        final Profile profile = appModel.getData().getProfiles().get(roast.getProfile());
        profileBox.setVisible(true);
        profileLabel.setText(
            profile != null
                ? profile.getName()
                : Messages.m_("No profile")
        );

        // Pools of labels left from the previous init, in child order, for the add helpers to
        // reuse.
        final List<MeasureLabel> measures = getMeasureLabels();
        final List<Label> labels = getLabels();
        // index is the next insertion position among the grid's children, row is the next grid
        // row; each helper returns the advanced index.
        int index = 0;
        int row = 0;
        boolean addSeparator = false;
        final boolean notesVisible = setupNotes(roast);

        // One row per lot source, so row advances by the number of sources; addSeparator is set
        // even when there are none.
        if (SHOW_GREEN_INVENTORY.get()) {
            index = setupGreenInventory(roast, appModel, labels, measures, index, row);
            row += roast.getLot().getSources().size();
            addSeparator = true;
        }

        if (!blends.isEmpty()) {
            final Long id = roast.getLot().getId();
            if (SHOW_BLEND_CONTRIBUTIONS.get()) {
                // A blank full-width row is put between sections only when an earlier section was
                // added.
                if (addSeparator) {
                    index = addSubSectionLabel(labels, index, row++, null, null);
                }
                index = setupBlendContributions(blends, id, labels, measures, index, row);
                row += blends.size();
                addSeparator = true;
            }
            // Runs even when the contribution rows are hidden, so the residual weight shows
            // whenever there are blends.
            setupResidualWeight(blends, id, roast, format);
        } else {
            residualBox.setVisible(false);
        }

        // The goals row appears only when at least one goal exists.
        if (SHOW_ROAST_GOALS.get() && goalCount > 0) {
            if (addSeparator) {
                index = addSubSectionLabel(labels, index, row++, null, null);
            }
            index = addGoalsSubSectionLabels(labels, index, row++, goalCount, errorCount);
            addSeparator = true;
        }

        // The technician row is skipped when it is the current worker; its index result is not
        // kept because nothing is inserted after it.
        if (SHOW_ROAST_TECHNICIAN.get() && roast.getWorker() != null && !roast.getWorker().equals(appModel.getWorker())) {
            if (addSeparator) {
                index = addSubSectionLabel(labels, index, row++, null, null);
            }
            addSubSectionLabel(labels, index, row, Icon.EVALUATOR.load(), roast.getWorker());
            addSeparator = true;
        }

        // The divider and body show when either notes or at least one section is present.
        headerSeparator.setVisible(notesVisible || addSeparator);
        bodyBox.setVisible(notesVisible || addSeparator);

        // Drop recycled labels that were not reused
        measures.forEach(l -> subSection.getChildren().remove(l));
        labels.forEach(l -> subSection.getChildren().remove(l));
    }

    /**
     * Fills the card for a scheduled roast: darker style, no sync badges or buttons, and the
     * selected badge follows the selected property.
     */
    public void init(
        final Scheduled scheduled,
        final AppModel appModel
    ) {
        JavaFxUtil.replaceStyles(
            getStyleClass(),
            LIGHTER_STYLE,
            DARKER_STYLE
        );
        syncedBadge.setVisible(false);
        syncingBadge.setVisible(false);
        unsyncedBadge.setVisible(false);
        selectedBadge.visibleProperty().bind(selectedProperty());
        buttonsBar.setVisible(false);

        // A null profile still yields a title; it also makes every component fall back in
        // setupGreenInventory.
        final Profile profile = appModel.getData().getProfiles().get(scheduled.getProfileId());
        titleLeft.set(
            profile != null
                ? profile.getName()
                : Messages.m_("No profile")
        );
        titleRight.set(format.format(scheduled.getWeight()));
        residualBox.setVisible(false);
        profileBox.setVisible(false);

        final List<MeasureLabel> measures = getMeasureLabels();
        final List<Label> labels = getLabels();
        int index = 0;
        int row = 0;
        boolean addSeparator = false;
        final boolean notesVisible = setupNotes(scheduled);

        // One row per component lot, so row advances by that count.
        if (SHOW_GREEN_INVENTORY.get()) {
            index = setupGreenInventory(scheduled, profile, appModel, labels, measures, index, row);
            row += scheduled.getComponentLots().size();
            addSeparator = true;
        }

        if (SHOW_ROAST_TECHNICIAN.get() && scheduled.getRoastingPerson() != null && !scheduled.getRoastingPerson().equals(appModel.getWorker())) {
            if (addSeparator) {
                index = addSubSectionLabel(labels, index, row++, null, null);
            }
            addSubSectionLabel(labels, index, row, Icon.EVALUATOR.load(), scheduled.getRoastingPerson());
            addSeparator = true;
        }

        headerSeparator.setVisible(notesVisible || addSeparator);
        bodyBox.setVisible(notesVisible || addSeparator);

        // Drop recycled labels that were not reused
        measures.forEach(l -> subSection.getChildren().remove(l));
        labels.forEach(l -> subSection.getChildren().remove(l));
    }

    private boolean setupNotes(final Roast roast) {
        return setupNotes(roast.getNotes());
    }

    private boolean setupNotes(final Scheduled scheduled) {
        return setupNotes(scheduled.getNotes());
    }

    /**
     * Returns true only when notes are shown and not blank; when notes are hidden the property is
     * cleared so the label hides too.
     */
    private boolean setupNotes(final String notesText) {
        if (SHOW_ROAST_NOTES.get()) {
            notes.set(notesText);
            return StringUtils.isNotBlank(notesText);
        } else {
            notes.set(null);
            return false;
        }
    }

    /**
     * Copied into an ArrayList because stream toList is unmodifiable and the helpers call
     * remove(0) on the pool.
     */
    private List<MeasureLabel> getMeasureLabels() {
        return new ArrayList<>(subSection.getChildren().stream()
            .filter(MeasureLabel.class::isInstance)
            .map(MeasureLabel.class::cast)
            .toList()
        );
    }

    /**
     * Keeps plain labels apart from measure labels, so a measure cell is never reused as a text
     * cell or the reverse.
     */
    private List<Label> getLabels() {
        return new ArrayList<>(subSection.getChildren().stream()
            .filter(n -> n instanceof Label && !(n instanceof MeasureLabel))
            .map(Label.class::cast)
            .toList()
        );
    }

    private int setupGreenInventory(
        final Roast roast,
        final AppModel appModel,
        final List<Label> labels,
        final List<MeasureLabel> measures,
        int index,
        int row
    ) {
        // Only the first row carries the bean icon; later rows get the empty icon so the section
        // has a single marker.
        SVGImage icon = Icon.COFFEE_BEAN.load();
        for (LotTransaction transaction : roast.getLot().getSources()) {
            final Lot source = appModel.getData().getLots().get(transaction.getLot());
            // A source whose lot id is not in the lot map still gets a row with its weight,
            // labelled "Lot not available".
            String left = source != null
                ? String.format(NAME_FORMAT, source.getIdTag(), source.getName())
                : Messages.m_("Lot not available");
            index = addSubSectionLabels(labels, measures, index, row++, icon, left, transaction.getWeight());
            icon = Icon.EMPTY.load();
        }
        return index;
    }

    private int setupGreenInventory(
        final Scheduled scheduled,
        final Profile profile,
        final AppModel appModel,
        final List<Label> labels,
        final List<MeasureLabel> measures,
        int index,
        int row
    ) {
        SVGImage icon = Icon.COFFEE_BEAN.load();
        for (ComponentLot component : scheduled.getComponentLots()) {
            // Finds the profile component whose id matches this lot's component id; a null profile
            // becomes an empty stream and the result is null.
            final BlendComponent blendComponent = Optional.ofNullable(profile)
                .map(Profile::getComponents)
                .stream()
                .flatMap(Collection::stream)
                .filter(c -> c.getId().equals(component.getComponentId()))
                .findFirst()
                .orElse(null);

            final String lotName;

            // Name precedence: a known lot gives "[tag] name", else the component's own name, else
            // "Lot not available".
            if (component.getLotId() != null && appModel.getData().getLots().containsKey(component.getLotId())) {
                final Lot lot = appModel.getData().getLots().get(component.getLotId());
                lotName = String.format(NAME_FORMAT, lot.getIdTag(), lot.getName());
            } else if (blendComponent != null && blendComponent.getName() != null) {
                lotName = blendComponent.getName();
            } else {
                lotName = Messages.m_("Lot not available");
            }

            // Share and weight are shown only for a known component in a multi-component schedule;
            // for example 20 kg at 0.25 gives "25%" and 5 kg, the percentage being a fraction
            // because the percent formatter multiplies by 100.
            if (blendComponent != null && scheduled.getComponentLots().size() > 1) {
                final String percentage = percentageFormat.format(blendComponent.getPercentage().doubleValue());
                final Measure weight = scheduled.getWeight().multiply(blendComponent.getPercentage().doubleValue());
                index = addSubSectionLabels(labels, measures, index, row++, icon, lotName,
                    percentage, weight);
            } else {
                // Single-component or unmatched rows show only the name across all three columns.
                index = addSubSectionLabel(labels, index, row++, icon, lotName);
            }

            icon = Icon.EMPTY.load();
        }
        return index;
    }

    private int setupBlendContributions(
        final List<Lot> blends,
        final Long id,
        final List<Label> labels,
        final List<MeasureLabel> measures,
        int index,
        int row
    ) {
        // Adds one row per blend that draws from this lot; blends without such a source add no row
        // and leave the icon unchanged.
        SVGImage icon = Icon.SPLIT.load();
        for (Lot blend : blends) {
            final LotTransaction transaction = blend.getSources().stream()
                .filter(lt -> Objects.equals(lt.getLot(), id))
                .findFirst()
                .orElse(null);

            if (transaction != null) {
                // Blends that have a blend profile show only their tag; others show tag and name.
                String left = blend.getBlendProfile() != null
                    ? String.format(ID_TAG_FORMAT, blend.getIdTag())
                    : String.format(NAME_FORMAT, blend.getIdTag(), blend.getName());
                final Measure weight = transaction.getWeight();
                final double amount = weight.getAmount();
                // Share of the blend's total amount; for example 3 of 12 gives "25%". A zero blend
                // amount makes the double division yield infinity or NaN, which the formatter
                // prints as its symbol.
                final String percentage = percentageFormat.format(amount / blend.getWeight().getAmount());
                index = addSubSectionLabels(labels, measures, index, row++, icon, left, percentage, weight);
                icon = Icon.EMPTY.load();
            }
        }
        return index;
    }

    private void setupResidualWeight(
        final List<Lot> blends,
        final Long id,
        final Roast roast,
        final MeasureFormat format
    ) {
        // Adds the first matching source amount from each blend; blends with no source from this
        // lot contribute nothing.
        final double usedWeight = blends.stream()
            .map(blend -> blend.getSources().stream()
                .filter(lt -> Objects.equals(lt.getLot(), id))
                .findFirst()
                .orElse(null)
            )
            .filter(Objects::nonNull)
            .mapToDouble(t -> t.getWeight().getAmount())
            .sum();

        // Subtracts that sum from the end weight, labelled in the end weight's unit; for example
        // 10 kg less 3 and 2.5 leaves 4.5 kg.
        final Measure residualWeight = roast.getEndWeight().subtract(new Measure(usedWeight, roast.getEndWeight().getUnit()));
        residualWeightLabel.setText(String.format(RESIDUAL_WEIGHT_FORMAT, format.format(residualWeight)));
        residualBox.setVisible(true);
        // Drops the bold class from the right title while the residual box is shown; resetLabels
        // adds it back.
        titleRightLabel.getStyleClass().removeAll("header-title--bold");
    }

    /**
     * Builds the goals row: total with a pluralised word, successes as goalCount minus errorCount,
     * then errors; for example 5 goals and 2 errors show "5 goals", "3" and "2".
     */
    private int addGoalsSubSectionLabels(final List<Label> labels, int index, final int row, final int goalCount, final int errorCount) {
        Label leftLabel = !labels.isEmpty() ? labels.remove(0) : new Label();
        // Clearing the style classes drops leftovers such as "label--for" from a label's previous
        // use.
        leftLabel.getStyleClass().clear();
        leftLabel.setText(String.valueOf(goalCount) + " " + Messages.p_("goal", "goals", goalCount));
        leftLabel.setGraphic(JavaFxUtil.squareImage(Icon.GOAL.load(), 16d));
        leftLabel.setMaxWidth(Double.POSITIVE_INFINITY);
        leftLabel.setTextAlignment(TextAlignment.LEFT);
        GridPane.clearConstraints(leftLabel);
        GridPane.setConstraints(leftLabel, 0, row);
        GridPane.setHalignment(leftLabel, HPos.LEFT);
        // A recycled label is still a child, and JavaFX throws when a node appears twice in one
        // children list, so it is removed before being inserted at index.
        subSection.getChildren().remove(leftLabel);
        subSection.getChildren().add(index++, leftLabel);

        Label centerLabel = !labels.isEmpty() ? labels.remove(0) : new Label();
        centerLabel.getStyleClass().clear();
        centerLabel.setText(String.valueOf(goalCount - errorCount));
        centerLabel.setGraphic(Icon.SUCCESS.load("icon--success"));
        centerLabel.setMaxWidth(Double.NEGATIVE_INFINITY);
        centerLabel.setTextAlignment(TextAlignment.RIGHT);
        GridPane.clearConstraints(centerLabel);
        GridPane.setConstraints(centerLabel, 1, row);
        GridPane.setHalignment(centerLabel, HPos.RIGHT);
        subSection.getChildren().remove(centerLabel);
        subSection.getChildren().add(index++, centerLabel);

        Label rightLabel = !labels.isEmpty() ? labels.remove(0) : new Label();
        rightLabel.getStyleClass().clear();
        rightLabel.setText(String.valueOf(errorCount));
        rightLabel.setGraphic(Icon.ERROR.load("icon--error"));
        rightLabel.setMaxWidth(Double.NEGATIVE_INFINITY);
        rightLabel.setTextAlignment(TextAlignment.RIGHT);
        GridPane.clearConstraints(rightLabel);
        GridPane.setConstraints(rightLabel, 2, row);
        GridPane.setHalignment(rightLabel, HPos.RIGHT);
        subSection.getChildren().remove(rightLabel);
        subSection.getChildren().add(index++, rightLabel);

        return index;
    }

    /**
     * Three-cell row: icon and text in column 0, a right-aligned text with the "label--for" class
     * in column 1, and a measure in column 2.
     */
    private int addSubSectionLabels(final List<Label> labels, final List<MeasureLabel> measures, int index, final int row, final SVGImage icon, final String left, final String center, final Measure right) {
        Label leftLabel = !labels.isEmpty() ? labels.remove(0) : new Label();
        leftLabel.getStyleClass().clear();
        leftLabel.setText(left);
        leftLabel.setGraphic(JavaFxUtil.squareImage(icon, 16d));
        leftLabel.setMaxWidth(Double.POSITIVE_INFINITY);
        leftLabel.setTextAlignment(TextAlignment.LEFT);
        GridPane.clearConstraints(leftLabel);
        GridPane.setConstraints(leftLabel, 0, row);
        GridPane.setHalignment(leftLabel, HPos.LEFT);
        subSection.getChildren().remove(leftLabel);
        subSection.getChildren().add(index++, leftLabel);

        Label centerLabel = !labels.isEmpty() ? labels.remove(0) : new Label();
        centerLabel.getStyleClass().clear();
        centerLabel.setText(center);
        // Reused labels may still hold an icon from an earlier row, so the graphic is cleared.
        centerLabel.setGraphic(null);
        centerLabel.setMaxWidth(Double.NEGATIVE_INFINITY);
        centerLabel.setTextAlignment(TextAlignment.RIGHT);
        JavaFxUtil.addStyleIfNotPresent(centerLabel.getStyleClass(), "label--for");
        GridPane.clearConstraints(centerLabel);
        GridPane.setConstraints(centerLabel, 1, row);
        GridPane.setHalignment(centerLabel, HPos.RIGHT);
        subSection.getChildren().remove(centerLabel);
        subSection.getChildren().add(index++, centerLabel);

        // Measures come from their own pool so a MeasureLabel is reused where one is needed.
        MeasureLabel rightLabel = !measures.isEmpty() ? measures.remove(0) : new MeasureLabel();
        rightLabel.getStyleClass().clear();
        rightLabel.setValue(right);
        rightLabel.setGraphic(null);
        rightLabel.setMaxWidth(Double.NEGATIVE_INFINITY);
        rightLabel.setTextAlignment(TextAlignment.RIGHT);
        GridPane.clearConstraints(rightLabel);
        GridPane.setConstraints(rightLabel, 2, row);
        GridPane.setHalignment(rightLabel, HPos.RIGHT);
        subSection.getChildren().remove(rightLabel);
        subSection.getChildren().add(index++, rightLabel);

        return index;
    }

    /**
     * Two-cell row: the text spans columns 0 and 1 and the measure sits in column 2.
     */
    private int addSubSectionLabels(final List<Label> labels, final List<MeasureLabel> measures, int index, final int row, final SVGImage icon, final String left, final Measure right) {
        Label leftLabel = !labels.isEmpty() ? labels.remove(0) : new Label();
        leftLabel.getStyleClass().clear();
        leftLabel.setText(left);
        leftLabel.setGraphic(JavaFxUtil.squareImage(icon, 16d));
        leftLabel.setMaxWidth(Double.POSITIVE_INFINITY);
        leftLabel.setTextAlignment(TextAlignment.LEFT);
        GridPane.clearConstraints(leftLabel);
        GridPane.setConstraints(leftLabel, 0, row, 2, 1);
        GridPane.setHalignment(leftLabel, HPos.LEFT);
        subSection.getChildren().remove(leftLabel);
        subSection.getChildren().add(index++, leftLabel);

        MeasureLabel rightLabel = !measures.isEmpty() ? measures.remove(0) : new MeasureLabel();
        rightLabel.getStyleClass().clear();
        rightLabel.setValue(right);
        rightLabel.setGraphic(null);
        rightLabel.setMaxWidth(Double.NEGATIVE_INFINITY);
        rightLabel.setTextAlignment(TextAlignment.RIGHT);
        GridPane.clearConstraints(rightLabel);
        GridPane.setConstraints(rightLabel, 2, row);
        GridPane.setHalignment(rightLabel, HPos.RIGHT);
        subSection.getChildren().remove(rightLabel);
        subSection.getChildren().add(index++, rightLabel);

        return index;
    }

    /**
     * One label spanning all three columns; init calls it with a null icon and null text to make
     * the blank spacer rows.
     */
    private int addSubSectionLabel(final List<Label> labels, int index, final int row, final SVGImage icon, final String text) {
        Label leftLabel = !labels.isEmpty() ? labels.remove(0) : new Label();
        leftLabel.getStyleClass().clear();
        leftLabel.setText(text);
        leftLabel.setGraphic(JavaFxUtil.squareImage(icon, 16d));
        leftLabel.setMaxWidth(Double.POSITIVE_INFINITY);
        leftLabel.setTextAlignment(TextAlignment.LEFT);
        GridPane.clearConstraints(leftLabel);
        GridPane.setConstraints(leftLabel, 0, row, 3, 1);
        GridPane.setHalignment(leftLabel, HPos.LEFT);
        subSection.getChildren().remove(leftLabel);
        subSection.getChildren().add(index++, leftLabel);

        return index;
    }

    /**
     * Also called by init; the left title falls back to the syncing text while the lot has no id
     * tag, and the right title shows the end weight.
     */
    public void updateRoastData(final Roast roast) {
        if (roast.getLot().getIdTag() != null) {
            titleLeft.set(String.format(NAME_FORMAT, roast.getLot().getIdTag(), roast.getLot().getName()));
        } else {
            titleLeft.set(SYNCING_TEXT);
        }
        startWeightLabel.setText(format.format(roast.getStartWeight()));
        titleRight.set(format.format(roast.getEndWeight()));
    }

    public Button getEditButton() {
        return editButton;
    }

    public Button getMenuButton() {
        return menuButton;
    }

    public StringProperty titleLeftProperty() {
        return titleLeft;
    }

    public String getTitleLeft() {
        return titleLeft.get();
    }

    public void setTitleLeft(String titleLeft) {
        this.titleLeft.set(titleLeft);
    }

    public StringProperty titleRightProperty() {
        return titleRight;
    }

    public String getTitleRight() {
        return titleRight.get();
    }

    public void setTitleRight(String titleRight) {
        this.titleRight.set(titleRight);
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
     * Drives the selected badge only after the scheduled init binds it; the roast init unbinds and
     * hides the badge.
     */
    public BooleanProperty selectedProperty() {
        return selected;
    }

    public boolean isSelected() {
        return selected.get();
    }

    public void setSelected(boolean selected) {
        this.selected.set(selected);
    }

    /**
     * FXML handler that passes the event to the edit consumer given at construction.
     */
    @FXML
    protected void edit(ActionEvent e) {
        editAction.accept(e);
    }

    /**
     * FXML handler that passes the event to the menu consumer given at construction.
     */
    @FXML
    protected void showMenu(ActionEvent e) {
        menuAction.accept(e);
    }
}
