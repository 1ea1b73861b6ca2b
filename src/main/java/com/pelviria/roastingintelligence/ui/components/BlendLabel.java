/*
 * Displays a blended lot: a badge or profile name, a title, the total weight, notes, and a grid
 * with one row per source lot giving its name, share of the blend and weight. init rebuilds the
 * grid by reusing the labels already in it. It passes each row to addSubSectionLabels and then
 * drops whatever was not reused. resetLabels empties everything, so the next init starts from new
 * labels. The print and browser buttons only forward their events to the callbacks given at
 * construction.
 */
package com.pelviria.roastingintelligence.ui.components;

import static com.pelviria.roastingintelligence.ui.JavaFxUtil.addStyleIfNotPresent;
import static com.pelviria.roastingintelligence.ui.JavaFxUtil.loadComponent;
import static com.pelviria.roastingintelligence.ui.JavaFxUtil.squareImage;
import static java.lang.String.format;
import static java.util.stream.Collectors.toMap;
import static javafx.scene.layout.GridPane.setConstraints;
import static javafx.scene.layout.GridPane.setHalignment;
import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.util.Icon;

import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.HPos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.MeasureFormat;
import org.girod.javafx.svgimage.SVGImage;

public class BlendLabel extends VBox implements Initializable {

  private static final String ID_TAG_FORMAT = "[%s]";
  private static final String NAME_FORMAT = "[%s] %s";
  private final MeasureFormat format = MeasureFormat.getInstance();
  @FXML
  private Label manualBadge;
  @FXML
  private Label profileLabel;
  @FXML
  private Button printButton;
  @FXML
  private Button openInBrowserButton;
  @FXML
  private Label titleLabel;
  @FXML
  private Label totalWeightLabel;
  @FXML
  private Label notesLabel;
  @FXML
  private GridPane subSection;
  private final Consumer<ActionEvent> openInBrowserAction;
  private final Consumer<ActionEvent> printAction;
  /**
   * Whole-number percentage format set up in the constructor, e.g. a ratio of 0.333 prints as 33%.
   */
  private final NumberFormat percentageFormat;

  private static boolean isProfileBlend(Lot lot) {
    return lot.getBlendProfile() != null;
  }

  private static String getProfileName(Lot lot) {
    return isProfileBlend(lot) ? lot.getBlendProfile().getName() : null;
  }

  public BlendLabel(Consumer<ActionEvent> printAction, Consumer<ActionEvent> openInBrowserAction) {
    loadComponent(this);
    this.printAction = printAction;
    this.openInBrowserAction = openInBrowserAction;
    percentageFormat = NumberFormat.getPercentInstance();
    percentageFormat.setMinimumFractionDigits(0);
    percentageFormat.setMaximumFractionDigits(0);
  }

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    // The notes label is shown only while it has text, so null or empty notes hide it.
    notesLabel.visibleProperty().bind(notesLabel.textProperty().isNotEmpty());
    printButton.setVisible(false);
  }

  /**
   * roastList must hold only Roast objects; their lots are used to name the blend's sources.
   */
  public void init(Lot item, List<Object> roastList) {
    boolean isProfileBlend = isProfileBlend(item);
    manualBadge.setVisible(!isProfileBlend);
    profileLabel.setVisible(isProfileBlend);
    // A lot with a blend profile shows the profile name and only the id tag as title; otherwise
    // the manual badge shows and the title is "[idTag] name".
    if (isProfileBlend) {
      profileLabel.setText(getProfileName(item));
      titleLabel.setText(format(ID_TAG_FORMAT, item.getIdTag()));
    }
    else {
      titleLabel.setText(format(NAME_FORMAT, item.getIdTag(), item.getName()));
    }
    totalWeightLabel.setText(format.format(item.getWeight()));
    notesLabel.setText(item.getNotes());
    // Existing grid children are split into weight labels and plain labels, so rows reuse them
    // instead of creating new nodes on every call.
    List<MeasureLabel> measures = new ArrayList<>(subSection.getChildren()
        .stream()
        .filter(MeasureLabel.class::isInstance)
        .map(MeasureLabel.class::cast)
        .toList());
    List<Label> labels = new ArrayList<>(subSection.getChildren()
        .stream()
        .filter(n -> n instanceof Label && !(n instanceof MeasureLabel))
        .map(Label.class::cast)
        .toList());
    int index = 0;
    int row = 0;
    SVGImage icon = Icon.ROAST.load();
    // Sources are looked up by lot id; Collectors.toMap throws if two roasts share a lot id.
    Map<Long, Lot> roastMap = roastList.stream()
        .map(Roast.class::cast)
        .collect(toMap(r -> r.getLot().getId(), Roast::getLot));
    for (LotTransaction transaction : item.getSources()) {
      // A source with no matching roast still gets a row, named with a placeholder.
      Lot source = roastMap.get(transaction.getLot());
      String lotName = source != null
          ? format(NAME_FORMAT, source.getIdTag(), source.getName())
          : m_("Lot not available");
      // Share is the transaction weight over the blend weight, e.g. 2.5 of 10 gives 0.25, shown as
      // 25%.
      String percentage = percentageFormat.format(transaction.getWeight().getAmount() / item.getWeight().getAmount());
      index = addSubSectionLabels(labels, measures, index, row++, icon, lotName, percentage, transaction.getWeight());
      // Only the first row carries the roast icon; every later row gets the empty icon.
      icon = Icon.EMPTY.load();
    }
    // Labels still left in the pools were not needed for any source row, so they come out of the
    // grid.
    subSection.getChildren().removeAll(labels);
    subSection.getChildren().removeAll(measures);
  }

  // Fills one grid row (name, share, weight), reusing existing labels where available
  private int addSubSectionLabels(List<Label> labels, List<MeasureLabel> measures, int index, int row, SVGImage icon, String left, String center, Measure right) {
    // Style classes and constraints are cleared because a reused label may still carry settings
    // from an earlier call.
    Label leftLabel = !labels.isEmpty() ? labels.remove(0) : new Label();
    leftLabel.getStyleClass().clear();
    leftLabel.setText(left);
    leftLabel.setGraphic(squareImage(icon, 16.));
    leftLabel.setMaxWidth(Double.POSITIVE_INFINITY);
    leftLabel.setTextAlignment(TextAlignment.LEFT);
    GridPane.clearConstraints(leftLabel);
    setConstraints(leftLabel, 0, row);
    setHalignment(leftLabel, HPos.LEFT);
    // Removing first avoids adding the same node twice, which JavaFX rejects. Inserting at index
    // keeps the children in row order. Each row advances index by three, e.g. row 0 fills
    // positions 0 to 2 and returns 3.
    subSection.getChildren().remove(leftLabel);
    subSection.getChildren().add(index++, leftLabel);


    Label centerLabel = !labels.isEmpty() ? labels.remove(0) : new Label();
    centerLabel.getStyleClass().clear();
    centerLabel.setText(center);
    centerLabel.setGraphic(null);
    // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so this column stays at its text width while
    // the name column can grow.
    centerLabel.setMaxWidth(Double.NEGATIVE_INFINITY);
    centerLabel.setTextAlignment(TextAlignment.RIGHT);
    // Added after the clear, so this is the only style class left on the share label.
    addStyleIfNotPresent(centerLabel.getStyleClass(), "label--for");
    GridPane.clearConstraints(centerLabel);
    setConstraints(centerLabel, 1, row);
    setHalignment(centerLabel, HPos.RIGHT);
    subSection.getChildren().remove(centerLabel);
    subSection.getChildren().add(index++, centerLabel);

    MeasureLabel rightLabel = !measures.isEmpty() ? measures.remove(0) : new MeasureLabel();
    rightLabel.getStyleClass().clear();
    rightLabel.setValue(right);
    rightLabel.setGraphic(null);
    rightLabel.setMaxWidth(Double.NEGATIVE_INFINITY);
    rightLabel.setTextAlignment(TextAlignment.RIGHT);
    GridPane.clearConstraints(rightLabel);
    setConstraints(rightLabel, 2, row);
    setHalignment(rightLabel, HPos.RIGHT);
    subSection.getChildren().remove(rightLabel);
    subSection.getChildren().add(index++, rightLabel);
    return index;
  }

  public void resetLabels() {
    manualBadge.setVisible(true);
    profileLabel.setVisible(false);
    profileLabel.setText(null);
    titleLabel.setText(null);
    totalWeightLabel.setText(null);
    notesLabel.setText(null);
    // Clearing the grid leaves no labels to reuse, so the next init creates every row from
    // scratch.
    subSection.getChildren().clear();
  }

  @FXML
  protected void openInBrowser(ActionEvent e) {
    openInBrowserAction.accept(e);
  }

  @FXML
  protected void print(ActionEvent e) {
    printAction.accept(e);
  }

}
