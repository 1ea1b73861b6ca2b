/*
 * Displays one roasting comment as a rounded row with its time, an optional temperature, a title
 * built from the event and text, and an event icon. A strip of up to three buttons slides in on
 * the right while the pointer is over the row. Each constructor loads the layout and wires the
 * shared rules: the corner radius drives the CSS radii and the skin's clip, and button visibility
 * decides both layout space and whether the strip is attached. The three button slots are reused:
 * the list-cell constructor turns them into edit and delete, while the five-argument init turns
 * them into mark-now, mark-on-time and mark-on-temperature actions on a RoastingModel. An init
 * overload fills the row, and reset clears it for reuse.
 */
package com.pelviria.roastingintelligence.ui.components;

import static com.pelviria.roastingintelligence.ui.util.Icon.CHECK_MARK;
import static com.pelviria.roastingintelligence.ui.util.Icon.TEMPERATURE;
import static com.pelviria.roastingintelligence.ui.util.Icon.TIME;
import static javafx.beans.binding.Bindings.createObjectBinding;
import static javafx.geometry.Side.RIGHT;
import static javafx.scene.control.ContentDisplay.GRAPHIC_ONLY;
import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.JavaFxApplicationState;
import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.layout.CommentsSidebar;
import com.pelviria.roastingintelligence.ui.util.Icon;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Skin;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.HiddenSidesPane;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.girod.javafx.svgimage.SVGImage;

public class CommentLabel extends HiddenSidesPane {
  /**
   * Picks a muted icon by event: null gets the user icon, "gas" and "airflow" get their own icons,
   * and every other event, including control events, gets the coffee bean.
   */
  public static Node iconForEvent(String event) {
    if (event != null) {
      if ("gas".equals(event)) {
        return Icon.GAS.load("icon--muted");
      } else if ("airflow".equals(event)) {
        return Icon.AIRFLOW.load("icon--muted");
      } else {
        return Icon.COFFEE_BEAN.load("icon--muted");
      }
    }
    return Icon.USER.load("icon--muted");
  }

  /**
   * Single radius source shared by the row CSS, the strip CSS and the clip arcs bound in
   * createDefaultSkin.
   */
  private final DoubleProperty cornerRadius = new SimpleDoubleProperty();

  /**
   * Per-label cache, so repeated five-argument init calls reuse the same check mark, time and
   * temperature images instead of loading new ones.
   */
  private final Map<Icon, SVGImage> iconsCache = new HashMap<>(3);

  /**
   * True while at least one of the three buttons is visible; its listener attaches or removes the
   * strip.
   */
  private final BooleanProperty sliderVisibleProperty = new SimpleBooleanProperty();

  @FXML private HBox commentLabel;

  @FXML private Label icon;

  @FXML private TimeLabel timeLabel;

  @FXML private MeasureLabel tempLabel;

  @FXML private Label titleLabel;

  /**
   * Strip placed on the pane's right side; only its right corners are rounded, so its left edge
   * meets the row flush.
   */
  @FXML private HBox sliderRightSide;

  @FXML private Button leftButton;

  @FXML private Button centerButton;

  @FXML private Button rightButton;

  /**
   * Comment from the latest init call; null before any init and after reset.
   */
  private RoastingComment comment;

  public CommentLabel() {
    JavaFxUtil.loadComponent(this);
    getStylesheets().add(JavaFxController.STYLE_SHEET);

    // Rewrites both inline styles on each change. The pattern always prints at least one decimal,
    // so 8 becomes "8.0" and 3.25 stays "3.25". Strip radii are listed top-left, top-right,
    // bottom-right, bottom-left, so only the right corners are rounded.
    this.cornerRadius.addListener(
        (observable, oldValue, newValue) -> {
          commentLabel.setStyle(
              MessageFormat.format(
                  "-fx-border-radius: {0,number,#0.0#}; -fx-background-radius: {0,number,#0.0#};",
                  newValue));
          sliderRightSide.setStyle(
              MessageFormat.format(
                  "-fx-border-radius: 0 {0,number,#0.0#} {0,number,#0.0#} 0; -fx-background-radius: 0 {0,number,#0.0#} {0,number,#0.0#} 0;",
                  newValue));
        });
    // Set after the listener is added, so the change from the default 0 applies the styles at
    // once.
    this.cornerRadius.set(8);

    // Binding managed to visible makes hidden items give up their layout space instead of leaving
    // gaps.
    tempLabel.managedProperty().bind(tempLabel.visibleProperty());
    leftButton.managedProperty().bind(leftButton.visibleProperty());
    centerButton.managedProperty().bind(centerButton.visibleProperty());
    rightButton.managedProperty().bind(rightButton.visibleProperty());

    sliderVisibleProperty.bind(
        leftButton.visibleProperty().or(centerButton.visibleProperty()).or(rightButton.visibleProperty()));

    // Fires only on a change of the combined visibility, so the five-argument init also sets the
    // right side directly.
    sliderVisibleProperty.addListener(
        (observable, oldValue, newValue) -> {
          setRight(newValue ? sliderRightSide : null);
        });

    setTriggerDistance(-1);
    // The strip is driven by these enter and exit filters; the zero delay and half-millisecond
    // duration make it appear almost instantly.
    addEventFilter(MouseEvent.MOUSE_ENTERED, e -> show(RIGHT));
    addEventFilter(MouseEvent.MOUSE_EXITED, e -> hide());
    setAnimationDelay(Duration.ZERO);
    setAnimationDuration(Duration.millis(.5));

    // Hidden after the binding and listener exist, so if any button was visible the listener sees
    // the change and removes the strip; this constructor offers no actions.
    leftButton.setVisible(false);
    centerButton.setVisible(false);
    rightButton.setVisible(false);
  }

  public CommentLabel(CommentsSidebar.CommentListCell listCell) {
    JavaFxUtil.loadComponent(this);
    getStylesheets().add(JavaFxController.STYLE_SHEET);

    this.cornerRadius.addListener(
        (observable, oldValue, newValue) -> {
          commentLabel.setStyle(
              MessageFormat.format(
                  "-fx-border-radius: {0,number,#0.0#}; -fx-background-radius: {0,number,#0.0#};",
                  newValue));
          sliderRightSide.setStyle(
              MessageFormat.format(
                  "-fx-border-radius: 0 {0,number,#0.0#} {0,number,#0.0#} 0; -fx-background-radius: 0 {0,number,#0.0#} {0,number,#0.0#} 0;",
                  newValue));
        });
    this.cornerRadius.set(8);

    tempLabel.managedProperty().bind(tempLabel.visibleProperty());
    leftButton.managedProperty().bind(leftButton.visibleProperty());
    centerButton.managedProperty().bind(centerButton.visibleProperty());
    rightButton.managedProperty().bind(rightButton.visibleProperty());

    sliderVisibleProperty.bind(
        leftButton.visibleProperty().or(centerButton.visibleProperty()).or(rightButton.visibleProperty()));

    sliderVisibleProperty.addListener(
        (observable, oldValue, newValue) -> {
          setRight(newValue ? sliderRightSide : null);
        });

    setTriggerDistance(-1);
    addEventFilter(MouseEvent.MOUSE_ENTERED, e -> show(RIGHT));
    addEventFilter(MouseEvent.MOUSE_EXITED, e -> hide());
    setAnimationDelay(Duration.ZERO);
    setAnimationDuration(Duration.millis(.5));

    // The left and center slots become edit and delete actions on the owning list cell; the right
    // slot stays hidden, so the strip holds two buttons.
    leftButton.setOnAction(e -> listCell.startEdit());
    leftButton.setGraphic(Icon.EDIT_INLINE.load());
    leftButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    updateTooltip(leftButton, m_("Edit"));

    centerButton.setOnAction(e -> listCell.delete());
    centerButton.setGraphic(Icon.DELETE.load());
    centerButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    updateTooltip(centerButton, m_("Delete"));

    rightButton.setVisible(false);
  }

  /**
   * Fills the row from the comment alone, clearing and hiding the temperature. The other overloads
   * call this first and then build on it.
   */
  public void init(RoastingComment comment) {
    this.comment = comment;

    timeLabel.setTime(comment.getTime());

    tempLabel.setValue(null);
    tempLabel.setVisible(false);

    // Example: event "firstCrack" with text "loud" gives the translated event, then " - ", then
    // "loud". Event "gasControl" with text "50%" gives just "50%". A blank text leaves only the
    // event.
    String text = "";
    if (comment.getEvent() != null) {
      // We don't want to show internal event names such as customControl
      if (!comment.getEvent().matches(".+[cC]ontrol")) {
        text = m_(comment.getEvent());
      }
    }
    if (StringUtils.isNotBlank(comment.getText())) {
      // The separator is added only when an event part exists, so a suppressed or absent event
      // never leaves a leading " - ".
      if (StringUtils.isNotBlank(text)) {
        text += " - ";
      }
      text += comment.getText();
    }
    titleLabel.setText(text);

    icon.setGraphic(iconForEvent(comment.getEvent()));
  }

  /**
   * Same as init(comment), but shows the given temperature; the label is made visible even when
   * temperature is null.
   */
  public void init(RoastingComment comment, Measure temperature) {
    init(comment);

    tempLabel.setValue(temperature);
    tempLabel.setVisible(true);
  }

  /**
   * Prepares the row for copying a reference comment into the current roast at elapsed time
   * duration. Its buttons add the copy now, at the reference's own time, or at the time the
   * reference temperature is reached.
   */
  public void init(
      final RoastingComment comment,
      final Measure commentTemperature,
      final RoastingModel roastingModel,
      final long duration,
      final JavaFxApplicationState state) {
    init(comment, commentTemperature);

    final String text = comment.getText();
    final String event = comment.getEvent();

    // For gas control comments, the title shows a replay icon whose style follows
    // state.replayingProperty: success while replaying, link otherwise.
    if ("gasControl".equals(event)) {
      graphicProperty()
          .bind(
              createObjectBinding(
                  () ->
                      state.isReplaying()
                          ? Icon.REPLAY.load("icon--success")
                          : Icon.REPLAY.load("icon--link"),
                  state.replayingProperty()));
    } else {
      // Unbind first, because the label may still carry the binding from an earlier gas control
      // comment, and JavaFX throws when a bound property is set directly.
      graphicProperty().unbind();
      setGraphic(null);
    }

    // Temperature of the current roast at duration, compared below with the reference temperature.
    final Measure currentTemperature = roastingModel.getTempAtTime(duration);

    // Blocks the time and temperature marks in two cases. The first is when the model already has
    // a comment at the reference's time. The second is when a turning point exists and the
    // reference temperature is above the current one; for example, a reference of 200 against a
    // current 180 disables them. Mark now ignores this flag.
    boolean buttonsDisabled =
        (roastingModel.getComment(comment.getTime()) != null)
            || (roastingModel.getTurningPoint() != null
                && commentTemperature != null
                && currentTemperature != null
                && commentTemperature.getAmount() > currentTemperature.getAmount());

    // Start, end, turning point and any control event get no buttons; a comment with no event does
    // get them.
    final boolean buttonsVisible =
        event == null
            || (!"start".equals(event)
                && !"end".equals(event)
                && !"turningPoint".equals(event)
                && !event.matches(".+[cC]ontrol"));

    final Button markNowButton = getMarkNowButton();
    // Re-enabled on each init because a click disables it and the button object is reused.
    markNowButton.setDisable(false);
    markNowButton.setVisible(buttonsVisible);
    // computeIfAbsent loads each icon once per label and returns the cached node on later calls.
    markNowButton.setGraphic(iconsCache.computeIfAbsent(CHECK_MARK, Icon::load));
    markNowButton.setContentDisplay(GRAPHIC_ONLY);
    markNowButton.setOnAction(
        e -> {
          // Disabling on click stops a second press from adding a duplicate. The new comment takes
          // duration together with the reference's event and text.
          markNowButton.setDisable(true);
          roastingModel.addComment(new RoastingComment(duration, event, text));
        });
    updateTooltip(markNowButton, m_("Mark now"));

    final Button markOnTimeButton = getMarkOnTimeButton();
    markOnTimeButton.setDisable(buttonsDisabled);
    markOnTimeButton.setVisible(buttonsVisible);
    markOnTimeButton.setGraphic(iconsCache.computeIfAbsent(TIME, Icon::load));
    markOnTimeButton.setContentDisplay(GRAPHIC_ONLY);
    markOnTimeButton.setOnAction(
        e -> {
          markOnTimeButton.setDisable(true);
          roastingModel.addComment(comment.clone());
        });
    updateTooltip(markOnTimeButton, m_("Mark on reference's time"));

    // Marking by temperature needs a turning point, a reference temperature and a non-null time
    // from getTimeForTemp, which is given the reference's time and temperature amount. If any of
    // these is missing, the button stays disabled.
    boolean enabled = roastingModel.getTurningPoint() != null && commentTemperature != null;
    final Long timeForTemperature =
        enabled
            ? roastingModel.getTimeForTemp(comment.getTime(), commentTemperature.getAmount())
            : null;
    enabled = enabled && (timeForTemperature != null);

    final Button markOnTemperatureButton = getMarkOnTemperatureButton();
    markOnTemperatureButton.setDisable(buttonsDisabled || !enabled);
    markOnTemperatureButton.setVisible(buttonsVisible);
    markOnTemperatureButton.setGraphic(iconsCache.computeIfAbsent(TEMPERATURE, Icon::load));
    markOnTemperatureButton.setContentDisplay(GRAPHIC_ONLY);
    markOnTemperatureButton.setOnAction(
        e -> {
          markOnTemperatureButton.setDisable(true);
          // Uses the time looked up when init ran, together with the reference's event and text.
          roastingModel.addComment(new RoastingComment(timeForTemperature, event, text));
        });
    updateTooltip(markOnTemperatureButton, m_("Mark on reference's temp."));

    // Set directly because the visibility listener runs only on changes and would not fire if the
    // buttons were already visible.
    setRight(buttonsVisible ? sliderRightSide : null);
  }

  /**
   * Edit and mark-now share the left slot, and delete and mark-on-time share the center one, so
   * which getter applies depends on the constructor and init used.
   */
  public Button getEditButton() {
    return leftButton;
  }

  public Button getDeleteButton() {
    return centerButton;
  }

  public Button getMarkNowButton() {
    return leftButton;
  }

  public Button getMarkOnTimeButton() {
    return centerButton;
  }

  public Button getMarkOnTemperatureButton() {
    return rightButton;
  }

  /**
   * These graphic accessors act on the title label's graphic, not on this pane.
   */
  public ObjectProperty<Node> graphicProperty() {
    return titleLabel.graphicProperty();
  }

  public Node getGraphic() {
    return titleLabel.getGraphic();
  }

  public void setGraphic(Node node) {
    titleLabel.setGraphic(node);
  }

  public RoastingComment getComment() {
    return comment;
  }

  /**
   * Hiding all three buttons turns the visibility binding false, which removes the strip. The
   * temperature label is only emptied; its visibility is left as it was.
   */
  public void reset() {
    this.comment = null;
    timeLabel.setTime((Long) null);
    tempLabel.setValue(null);
    titleLabel.setText("");

    leftButton.setOnAction(null);
    leftButton.setVisible(false);
    updateTooltip(leftButton, null);

    centerButton.setOnAction(null);
    centerButton.setVisible(false);
    updateTooltip(centerButton, null);

    rightButton.setOnAction(null);
    rightButton.setVisible(false);
    updateTooltip(rightButton, null);

    // Unbind before clearing, so a replay-icon binding from a gas control comment does not make
    // the set throw.
    graphicProperty().unbind();
    setGraphic(null);
  }

  /**
   * Adds the class to both the content and the strip so they share a look; adding the same class
   * twice stores it twice.
   */
  public void addContentStyleClass(String styleClass) {
    getContent().getStyleClass().add(styleClass);
    sliderRightSide.getStyleClass().add(styleClass);
  }

  public void removeContentStyleClass(final String styleClass) {
    // removeIf drops every copy, so one call undoes repeated adds.
    getContent().getStyleClass().removeIf(s -> styleClass.equals(s));
    sliderRightSide.getStyleClass().removeIf(s -> styleClass.equals(s));
  }

  public DoubleProperty cornerRadiusProperty() {
    return cornerRadius;
  }

  public double getCornerRadius() {
    return cornerRadiusProperty().get();
  }

  public void setCornerRadius(double cornerRadius) {
    cornerRadiusProperty().set(cornerRadius);
  }

  /**
   * The cast requires the clip set during super.createDefaultSkin() to be a Rectangle.
   */
  @Override
  protected Skin<?> createDefaultSkin() {
    Skin<?> skin = super.createDefaultSkin();

    final Rectangle clip = (Rectangle) getClip();
    // Arc sizes are diameters, so they are twice the radius: a radius of 8 gives 16, matching the
    // CSS corners.
    clip.arcWidthProperty().bind(cornerRadiusProperty().multiply(2));
    clip.arcHeightProperty().bind(cornerRadiusProperty().multiply(2));

    return skin;
  }

  /**
   * Null or blank text removes the tooltip. Otherwise a new Tooltip replaces the current one only
   * when the text differs, so repeated init calls keep the existing one.
   */
  private static void updateTooltip(Button button, String tooltipText) {
    if (StringUtils.isBlank(tooltipText)) {
      button.setTooltip(null);
    } else {
      final Tooltip currentTooltip = button.getTooltip();
      if (currentTooltip == null || !tooltipText.equals(currentTooltip.getText())) {
        button.setTooltip(new Tooltip(tooltipText));
      }
    }
  }
}
