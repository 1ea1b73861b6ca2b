/*
 * Builds a printable roast label as a single-column JavaFX grid. The static toData method reads
 * the user's print mapping, which maps slot keys such as "A" or "B.1" to component ids, and turns
 * it into a map of slot keys to rendered values. It also adds a QR URL under a top or bottom key.
 * The constructor then lays those slots out in fixed row groups: A with the top QR code, then B,
 * C, D beside E, and F with the bottom QR code. Each RoastLabelComponent constant registers itself
 * in a shared static registry when the class initializes. toData replaces the formatter of the
 * shared DATE instance in place, so that change outlives the call.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.util.text.DurationFormat;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import javafx.scene.Node;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.MeasureFormat;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * JavaFX control that lays out the values of a roast on a printable label, with an optional QR code at the top or
 * bottom.
 */
public class RoastLabel extends GridPane {

  /**
   * CSS for a 1px line along the top edge only (the widths are top, right, bottom, left); only
   * DAY_YYYYMMDD_DATE_TIME and MONTH_DAY_YEAR_DATE_TIME carry it as their style, and the other
   * constants have a null style.
   */
  private static final String BORDER_STYLE = "-fx-border-style: solid; -fx-border-width: 1px 0 0 0; "
      + "-fx-border-color: -fx-color-neutral-40; ";

  /**
   * toData puts the URL under "QR.TOP_LEFT" for TOP and under "QR.BOTTOM_RIGHT" for BOTTOM; for
   * HIDDEN or a null preference, no QR entry is added and init draws no code.
   */
  public enum QrCodePosition {
    TOP, BOTTOM, HIDDEN;
  }

  public enum RoastLabelStyle {
    DEFAULT, CARD;
  }

  /**
   * Date patterns that toData can apply to the DATE component; each constant formats
   * SAMPLE_DATE_TIME once when it is created, so the example string is fixed after that.
   */
  public enum DateFormatter {

    ISO_LOCAL_DATE_TIME(new SimpleDateFormat("yyyy-MM-dd HH:mm")),
    MMDDYYYY_DATE_TIME(new SimpleDateFormat("MM-dd-yyyy HH:mm")),
    DDMMYYYY_DATE_TIME(new SimpleDateFormat("dd-MM-yyyy HH:mm")),

    DAY_YYYYMMDD_DATE_TIME(new SimpleDateFormat("EEE, yyyy-MM-dd HH:mm"), BORDER_STYLE),
    DAY_MMDDYYYY_DATE_TIME(new SimpleDateFormat("EEE, MM-dd-yyyy HH:mm")),
    DAY_DDMMYYYY_DATE_TIME(new SimpleDateFormat("EEE, dd-MM-yyyy HH:mm")),

    MONTH_DAY_YEAR_DATE_TIME(new SimpleDateFormat("MMM d, yyyy HH:mm"), BORDER_STYLE),
    DAY_MONTH_YEAR_DATE_TIME(new SimpleDateFormat("d MMM, yyyy HH:mm"));

    private final DateFormat formatter;
    private final String example;
    private final String style;

    private DateFormatter(DateFormat formatter) {
      this(formatter, null);
    }

    private DateFormatter(DateFormat formatter, String style) {
      this.formatter = formatter;
      this.style = style;
      // The sample local time is read as UTC, but SimpleDateFormat prints in the JVM default zone,
      // so the example shifts by that zone's offset; for instance, under UTC+1 the sample 12:23
      // prints as 13:23.
      this.example = formatter.format(Date.from(SAMPLE_DATE_TIME.toInstant(ZoneOffset.UTC)));
    }

    public DateFormat getFormatter() {
      return formatter;
    }

    public String getExample() {
      return this.example;
    }

    public String getStyle() {
      return style;
    }
  }

  /**
   * The day (31) is larger than any month number, so the day and month positions can be told apart
   * in each example string.
   */
  private static final LocalDateTime SAMPLE_DATE_TIME = LocalDateTime.of(2020, 12, 31, 12, 23, 34);

  /**
   * Percent format with zero to three fraction digits, rounding half-even; in an English locale a
   * ratio of 0.15625 prints as "15.625%" and 0.2 prints as "20%".
   */
  private static NumberFormat percentFormat = NumberFormat.getPercentInstance();
  static {
    percentFormat.setMinimumFractionDigits(0);
    percentFormat.setMaximumFractionDigits(3);
    percentFormat.setRoundingMode(RoundingMode.HALF_EVEN);
  }
  private static DurationFormat durationFormat = DurationFormat.getDurationInstance();
  private static MeasureFormat measureFormat = MeasureFormat.getInstance();

  /**
   * Registry keyed by component id, filled by the RoastLabelComponent constructor; as a
   * LinkedHashMap it iterates in registration order, which here is the order the constants are
   * declared, and a repeated id replaces the value but keeps its first position.
   */
  private static Map<String, RoastLabelComponent> components = new LinkedHashMap<>();

  /**
   * Read-only view backed by the registry, so components registered later also appear in it.
   */
  public static Collection<RoastLabelComponent> getComponents() {
    return Collections.unmodifiableCollection(components.values());
  }

  /**
   * Returns null when no component has been registered under that id.
   */
  public static RoastLabel.RoastLabelComponent getComponent(String name) {
    return components.get(name);
  }

  /**
   * String.format joins the lot's ID-tag and name with a single space; a null part prints as
   * "null".
   */
  public static final RoastLabelComponent IDTAG_NAME = new RoastLabelComponent("idTagName", "ID-Tag / Name",
      (d, r) -> String.format("%s %s", r.getLot().getIdTag(), r.getLot().getName()));

  /**
   * This default formatter uses Defaults.DATE_FORMAT, and toData overwrites it with the caller's
   * chosen DateFormatter.
   */
  public static final RoastLabelComponent DATE = new RoastLabelComponent("date", Messages.m_("Date"),
      (d, r) -> Defaults.DATE_FORMAT.format(r.getStartDate()));

  /**
   * Produces one line per source transaction, as "<idTag> <name> | <weight> (<share>)". When the
   * lot id is missing from Data, "?" replaces the name part. The share is the transaction weight
   * divided by the roast's start weight, so 2.5 of 10 prints as "25%". With no sources the result
   * is "", which createTitled shows as "-" because this component uses the TEXT style.
   */
  public static final RoastLabelComponent GREEN_LOTS = new RoastLabelComponent("greenLots",
      Messages.m_("Green lots"), Messages.m_("Green lots (ID-Tag / Name)"), ComponentStyle.TEXT, (d, r) -> {
        String s = "";
        for (LotTransaction t : r.getLot().getSources()) {
          // The newline goes in before every entry except the first, because s is still empty only
          // before the first one is appended.
          if (!s.isBlank()) {
            s += "\n";
          }
          if (d.getLots().containsKey(t.getLot())) {
            Lot l = d.getLots().get(t.getLot());
            s += l.getIdTag() + " " + l.getName();
          } else {
            s += "?";
          }
          s += String.format(" | %s (%s)", measureFormat.format(t.getWeight()),
              percentFormat.format(t.getWeight().divide(r.getStartWeight())));
        }
        return s;
      });

  /**
   * Looks up the roast's machine id in Data's machine map and shows that machine's name.
   */
  public static final RoastLabelComponent MACHINE = new RoastLabelComponent("machine", Messages.m_("Machine"),
      (d, r) -> d.getMachines().get(r.getMachine()).getName());

  public static final RoastLabelComponent WORKER = new RoastLabelComponent("worker",
      Messages.m_("Roast technician"), (d, r) -> r.getWorker());

  /**
   * Returns null when the roast has no profile or the id is not in Data; createTitled then shows
   * "-", and in slot C the row is left out.
   */
  public static final RoastLabelComponent PROFILE = new RoastLabelComponent("profile", Messages.m_("Profile"),
      (d, r) -> r.getProfile() != null && d.getProfiles().containsKey(r.getProfile())
          ? d.getProfiles().get(r.getProfile()).getName()
          : null);

  public static final RoastLabelComponent DURATION = new RoastLabelComponent("duration", Messages.m_("Duration"),
      (d, r) -> durationFormat.format(r.getDuration()));

  /**
   * The third value is getWeightChange put through percentFormat, so a change of 0.15 prints as
   * "15%".
   */
  public static final RoastLabelComponent WEIGHTS = new RoastLabelComponent("weights",
      Messages.m_("Weight (Start / End / Loss)"),
      (d, r) -> String.format("%s / %s / %s", measureFormat.format(r.getStartWeight()),
          measureFormat.format(r.getEndWeight()), percentFormat.format(r.getWeightChange())));

  /**
   * Returns null when the "roastValue" measure is absent; ROAST_VALUE_12 below prints "-" for each
   * missing measure instead.
   */
  public static final RoastLabelComponent ROAST_VALUE_1 = new RoastLabelComponent("roastValue1",
      Messages.m_("Roast value 1"),
      (d, r) -> r.getMeasures().containsKey("roastValue")
          ? measureFormat.format(r.getMeasures().get("roastValue"))
          : null);

  public static final RoastLabelComponent ROAST_VALUE_12 = new RoastLabelComponent("roastValue12",
      Messages.m_("Roast value 1 / 2"), (d, r) -> String.format("%s / %s",
          r.getMeasures().containsKey("roastValue")
              ? measureFormat.format(r.getMeasures().get("roastValue"))
              : "-",
          r.getMeasures().containsKey("roastValue2")
              ? measureFormat.format(r.getMeasures().get("roastValue2"))
              : "-"));

  /**
   * TEXT style places the notes in a TextFlow; title and label are the same text.
   */
  public static final RoastLabelComponent NOTES = new RoastLabelComponent("notes", Messages.m_("Roast notes"),
      Messages.m_("Roast notes"), ComponentStyle.TEXT, (d, r) -> r.getNotes());

  /**
   * The rendered value of one slot, paired with the component that produced it. The public
   * constructor leaves the component null and is used for the QR URLs. init reads only getValue
   * from those QR entries, while createTitled reads the component's style and title.
   */
  public static final class RoastLabelData {

    private final RoastLabelComponent component;
    private final String value;

    private RoastLabelData(RoastLabelComponent component, String value) {
      this.component = component;
      this.value = value;
    }

    public RoastLabelData(String value) {
      this.component = null;
      this.value = value;
    }

    public RoastLabelComponent getComponent() {
      return component;
    }

    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      // A null value prints as an empty string.
      return value != null ? value : "";
    }
  }

  /**
   * createTitled renders TEXT as a TitledText whose TextFlow holds the value, and LABEL as a
   * TitledLabel.
   */
  public enum ComponentStyle {
    LABEL, TEXT;
  }

  /**
   * A named, formattable label field: the id links it to the registry and to the print mapping,
   * the title is shown above the value, and the label is a longer name such as "Green lots (ID-Tag
   * / Name)". Creating one registers it under its id, so a second component with the same id
   * replaces the first in lookups.
   */
  public static final class RoastLabelComponent {

    private final String id;
    private final String title;
    private final String label;
    private final ComponentStyle style;

    /**
     * This field is not final so that setFormatter can replace it on the shared instance; toData
     * does this for DATE.
     */
    private BiFunction<Data, Roast, String> formatter;

    public RoastLabelComponent(String id, String title, String label, ComponentStyle style,
        BiFunction<Data, Roast, String> formatter) {
      this.id = id;
      this.title = title;
      this.label = label;
      this.style = style;
      this.formatter = formatter;
      components.put(id, this);
    }

    public RoastLabelComponent(String id, String title, BiFunction<Data, Roast, String> formatter) {
      this(id, title, title, ComponentStyle.LABEL, formatter);
    }

    public String getId() {
      return id;
    }

    public String getTitle() {
      return title;
    }

    public String getLabel() {
      return label;
    }

    public ComponentStyle getStyle() {
      return style;
    }

    public String format(Data data, Roast value) {
      // A null formatter yields "" rather than null.
      return formatter != null ? formatter.apply(data, value) : "";
    }

    public RoastLabelData forValue(Data data, Roast value) {
      // A null roast gives data with a null value and never runs the formatter; createTitled shows
      // that as "-".
      return new RoastLabelData(this, value != null ? format(data, value) : null);
    }

    public void setFormatter(BiFunction<Data, Roast, String> formatter) {
      this.formatter = formatter;
    }
  }

  /**
   * Each mapping entry goes from slot key to component id, and the result keeps the mapping's
   * order after any QR entry. The URL comes from resolving the absolute path "/r/roast/<lot id>"
   * against the model URI. That path replaces the base path, so a base ending in "/app/" still
   * resolves to "/r/roast/42" for lot 42.
   */
  public static Map<String, RoastLabelData> toData(AppModel model, Roast roast, DateFormatter dateFormatter) {
    final Map<String, String> labelMapping = model.getPreferences().getPrintLabelMapping();
    Map<String, RoastLabelData> data = new LinkedHashMap<>();

    // combine QR code with base URL
    final String url = model.getUri().resolve(String.format("/r/roast/%s", roast.getLot().getId())).toString();
    if (QrCodePosition.TOP.equals(model.getPreferences().getPrintQrCodePosition())) {
      data.put("QR.TOP_LEFT", new RoastLabelData(url));
    } else if (QrCodePosition.BOTTOM.equals(model.getPreferences().getPrintQrCodePosition())) {
      data.put("QR.BOTTOM_RIGHT", new RoastLabelData(url));
    }

    for (Map.Entry<String, String> e : labelMapping.entrySet()) {
      // update the date mapping
      RoastLabelComponent c = getComponent(e.getValue());
      if (Objects.equals(e.getValue(), DATE.getId())) {
        // The new lambda captures this call's dateFormatter and stays on the shared DATE instance
        // after the method returns; any later DATE.format call uses the last formatter passed
        // here.
        c.setFormatter((d, r) -> dateFormatter.getFormatter().format(r.getStartDate()));
      }

      data.put(e.getKey(), c.forValue(model.getData(), roast));
    }

    return data;
  }

  private final QrCodeRenderer qrCodeRenderer;

  /**
   * The layout is built once from the given map, so later changes to the map do not reach the
   * label.
   */
  public RoastLabel(Map<String, RoastLabelData> data, QrCodeRenderer qrCodeRenderer, boolean printTitleVisible) {
    this.qrCodeRenderer = qrCodeRenderer;
    init(data, printTitleVisible);
  }

  /**
   * For TEXT, a null, empty or blank value shows as "-"; for LABEL, only null shows as "-", so an
   * empty string stays empty. The same titleVisible flag applies to every slot.
   */
  private AbstractTitled createTitled(RoastLabelData data, boolean titleVisible) {
    final AbstractTitled titled;
    if (ComponentStyle.TEXT.equals(data.getComponent().getStyle())) {
      TitledText titledText = new TitledText();
      titledText.getTextFlow().getChildren()
          .add(new Text(StringUtils.isNotBlank(data.getValue()) ? data.getValue() : "-"));
      titled = titledText;
    } else {
      final TitledLabel titledLabel = new TitledLabel();
      titledLabel.setText(data.getValue() != null ? data.toString() : "-");
      titled = titledLabel;
    }
    titled.setTitle(data.getComponent().getTitle());
    titled.setTitleVisible(titleVisible);
    return titled;
  }

  /**
   * Builds up to five rows in a fixed order: A with the top QR code, B, C, D beside E, and F with
   * the bottom QR code. y advances only when a group is added, so empty groups leave no gap in the
   * row indices.
   */
  private void init(Map<String, RoastLabelData> data, boolean printTitleVisible) {
    getStyleClass().add("roast-label");

    final RoastLabelData qrTop = data.get("QR.TOP_LEFT");
    final RoastLabelData qrBottom = data.get("QR.BOTTOM_RIGHT");

    final RoastLabelData dataA = data.get("A");
    final RoastLabelData dataB1 = data.get("B.1");
    final RoastLabelData dataB2 = data.get("B.2");
    final RoastLabelData dataB3 = data.get("B.3");
    final RoastLabelData dataC = data.get("C");
    final RoastLabelData dataD1 = data.get("D.1");
    final RoastLabelData dataD2 = data.get("D.2");
    final RoastLabelData dataD3 = data.get("D.3");
    final RoastLabelData dataE1 = data.get("E.1");
    final RoastLabelData dataE2 = data.get("E.2");
    final RoastLabelData dataE3 = data.get("E.3");
    final RoastLabelData dataF = data.get("F");

    // A single column that fills and grows, so every row spans the label's full width.
    final ColumnConstraints cc = new ColumnConstraints();
    cc.setFillWidth(true);
    cc.setHgrow(Priority.ALWAYS);
    getColumnConstraints().add(cc);
    int y = 0;

    final HBox hboxA = new HBox();
    hboxA.getStyleClass().add("roast-label--padding");
    if (dataA != null) {
      final AbstractTitled titleLabelA = createTitled(dataA, printTitleVisible);
      titleLabelA.setMaxWidth(Double.POSITIVE_INFINITY);
      titleLabelA.getStyleClass().add("titled-label--h1");
      HBox.setHgrow(titleLabelA, Priority.ALWAYS);
      hboxA.getChildren().add(titleLabelA);
    }
    // The QR image is added after the A title, so it sits at the right end of the first row; a
    // blank URL is skipped.
    if (qrTop != null && StringUtils.isNotBlank(qrTop.getValue())) {
      hboxA.getChildren().add(qrCodeRenderer.renderImageView(qrTop.getValue()));
    }
    if (!hboxA.getChildren().isEmpty()) {
      GridPane.setRowIndex(hboxA, y++);
      GridPane.setFillWidth(hboxA, true);
      getChildren().add(hboxA);
    }

    final GridPane paneB = new GridPane();
    paneB.getStyleClass().add("roast-label--padding");
    if (dataB1 != null) {
      final AbstractTitled propertyLabelB1 = createTitled(dataB1, printTitleVisible);
      HBox.setHgrow(propertyLabelB1, Priority.ALWAYS);
      paneB.getChildren().add(propertyLabelB1);
    }
    if (dataB2 != null) {
      final AbstractTitled propertyLabelB2 = createTitled(dataB2, printTitleVisible);
      HBox.setHgrow(propertyLabelB2, Priority.ALWAYS);
      paneB.getChildren().add(propertyLabelB2);
    }
    if (dataB3 != null) {
      final AbstractTitled propertyLabelB3 = createTitled(dataB3, printTitleVisible);
      HBox.setHgrow(propertyLabelB3, Priority.ALWAYS);
      paneB.getChildren().add(propertyLabelB3);
    }
    if (!paneB.getChildren().isEmpty()) {
      // Splits the B row into equal columns, one per present item: with two items each column gets
      // 50%, with three each gets about 33.3%.
      for (int i = 0; i < paneB.getChildren().size(); i++) {
        GridPane.setColumnIndex(paneB.getChildren().get(i), i);
        final ColumnConstraints cc1 = new ColumnConstraints();
        cc1.setPercentWidth(100.0 / paneB.getChildren().size());
        paneB.getColumnConstraints().add(cc1);
      }
      GridPane.setRowIndex(paneB, y++);
      GridPane.setFillWidth(paneB, true);
      getChildren().add(paneB);
    }

    // Unlike most slots, C and D.1 are skipped when the value is null rather than shown as "-";
    // for example, PROFILE with no profile leaves out the whole C row.
    if (dataC != null && dataC.getValue() != null) {
      final AbstractTitled titleLabelC = createTitled(dataC, printTitleVisible);
      titleLabelC.setMaxWidth(Double.POSITIVE_INFINITY);
      titleLabelC.getStyleClass().add("titled-label--h2");
      titleLabelC.getStyleClass().add("roast-label--padding");
      GridPane.setRowIndex(titleLabelC, y++);
      getChildren().add(titleLabelC);
    }

    final GridPane paneDE = new GridPane();
    paneDE.getStyleClass().add("roast-label--padding");

    final VBox vboxD = new VBox();
    vboxD.getStyleClass().add("roast-label--spacing");
    if (dataD1 != null && dataD1.getValue() != null) {
      final AbstractTitled propertyLabelD1 = createTitled(dataD1, printTitleVisible);
      VBox.setVgrow(propertyLabelD1, Priority.ALWAYS);
      vboxD.getChildren().add(propertyLabelD1);
    }
    if (dataD2 != null) {
      final AbstractTitled propertyLabelD2 = createTitled(dataD2, printTitleVisible);
      VBox.setVgrow(propertyLabelD2, Priority.ALWAYS);
      vboxD.getChildren().add(propertyLabelD2);
    }
    if (dataD3 != null) {
      final AbstractTitled propertyLabelD3 = createTitled(dataD3, printTitleVisible);
      VBox.setVgrow(propertyLabelD3, Priority.ALWAYS);
      vboxD.getChildren().add(propertyLabelD3);
    }
    if (!vboxD.getChildren().isEmpty()) {
      GridPane.setHgrow(vboxD, Priority.ALWAYS);
      paneDE.getChildren().add(vboxD);
    }

    final VBox vboxE = new VBox();
    vboxE.getStyleClass().add("roast-label--spacing");
    if (dataE1 != null) {
      final AbstractTitled propertyLabelE1 = createTitled(dataE1, printTitleVisible);
      VBox.setVgrow(propertyLabelE1, Priority.ALWAYS);
      vboxE.getChildren().add(propertyLabelE1);
    }
    if (dataE2 != null) {
      final AbstractTitled propertyLabelE2 = createTitled(dataE2, printTitleVisible);
      VBox.setVgrow(propertyLabelE2, Priority.ALWAYS);
      vboxE.getChildren().add(propertyLabelE2);
    }
    if (dataE3 != null) {
      final AbstractTitled propertyLabelE3 = createTitled(dataE3, printTitleVisible);
      VBox.setVgrow(propertyLabelE3, Priority.ALWAYS);
      vboxE.getChildren().add(propertyLabelE3);
    }
    if (!vboxE.getChildren().isEmpty()) {
      // The two 50% columns are created only when both D and E have content; otherwise the single
      // box keeps column index 0 and grows across the pane.
      if (!vboxD.getChildren().isEmpty()) {
        GridPane.setColumnIndex(vboxE, 1);
        final ColumnConstraints cc1 = new ColumnConstraints();
        cc1.setPercentWidth(50);
        paneDE.getColumnConstraints().add(cc1);
        final ColumnConstraints cc2 = new ColumnConstraints();
        cc2.setPercentWidth(50);
        paneDE.getColumnConstraints().add(cc2);
      }
      GridPane.setHgrow(vboxE, Priority.ALWAYS);
      paneDE.getChildren().add(vboxE);
    }
    if (!paneDE.getChildren().isEmpty()) {
      GridPane.setRowIndex(paneDE, y++);
      getChildren().add(paneDE);
    }

    final HBox hboxF = new HBox();
    hboxF.getStyleClass().add("roast-label--padding");
    if (dataF != null) {
      final AbstractTitled propertyLabelF = createTitled(dataF, printTitleVisible);
      propertyLabelF.setMaxWidth(Double.MAX_VALUE);
      HBox.setHgrow(propertyLabelF, Priority.ALWAYS);
      hboxF.getChildren().add(propertyLabelF);
    }
    // Added after F, so the bottom QR code sits at the right end of the last row; a blank URL is
    // skipped.
    if (qrBottom != null && StringUtils.isNotBlank(qrBottom.getValue())) {
      hboxF.getChildren().add(qrCodeRenderer.renderImageView(qrBottom.getValue()));
    }
    if (!hboxF.getChildren().isEmpty()) {
      GridPane.setRowIndex(hboxF, y++);
      GridPane.setFillWidth(hboxF, true);
      getChildren().add(hboxF);
    }
  }
}
