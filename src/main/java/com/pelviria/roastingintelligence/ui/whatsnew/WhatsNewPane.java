/*
 * Holds the controls of the what's-new popup, injected from an FXML layout, and exposes them
 * through getters so that WhatsNewDialog can fill in titles, content, images and navigation for
 * each page. The constructor loads the layout first and then adds a fixed, styled note to the
 * recommendation text flow.
 */
package com.pelviria.roastingintelligence.ui.whatsnew;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.text.MessageFormat;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.text.TextFlow;

import org.pelviria.roastingintelligence.util.Messages;

public class WhatsNewPane extends BorderPane {
  /**
   * A MessageFormat pattern whose {0} receives the localized note; the resulting span is parsed as
   * HTML into text nodes.
   */
  private static final String RECOMMENDATION_STYLE = "<span style=\"-fx-stroke: -fx-color-text-disabled; -fx-stroke-width: 0.222; \">{0}</span>";
  @FXML
  private Button actionButton;
  @FXML
  private Label bannerStatus;
  @FXML
  private Label bannerTitle;
  @FXML
  private BorderPane buttonsContainer;
  @FXML
  private Button closeButton;
  @FXML
  private TextFlow contentFlow;
  @FXML
  private CheckBox gotitCheckbox;
  @FXML
  private BorderPane headerContainer;
  @FXML
  private BorderPane imageContainer;
  @FXML
  private GridPane navigationButtonsContainer;
  @FXML
  private Button nextButton;
  @FXML
  private BorderPane notificationContainer;
  @FXML
  private Label notificationLabel;
  @FXML
  private Button previousButton;
  @FXML
  private TextFlow reccomendationTextFlow;
  @FXML
  private Label titleLabel;

  public WhatsNewPane() {
    // Load the FXML layout of this component.
    JavaFxUtil.loadComponent(this);
    // This must follow the layout loading, because reccomendationTextFlow is still null before
    // injection.
    reccomendationTextFlow.getChildren().addAll(
        JavaFxUtil.parseHtmlToTextNodes(
            MessageFormat.format(RECOMMENDATION_STYLE,
                Messages.m_("<b>Note:</b> You can access this window at any time via the “Help” menu"))));
  }

  public Button getActionButton() {
    return actionButton;
  }

  public Label getBannerStatus() {
    return bannerStatus;
  }

  public Label getBannerTitle() {
    return bannerTitle;
  }

  public BorderPane getButtonsContainer() {
    return buttonsContainer;
  }

  public Button getCloseButton() {
    return closeButton;
  }

  public TextFlow getContentFlow() {
    return contentFlow;
  }

  /**
   * The dialog's close handler reads this checkbox to decide whether to save the last page
   * identifier or reset it to -1.
   */
  public CheckBox getGotitCheckbox() {
    return gotitCheckbox;
  }

  public BorderPane getImageContainer() {
    return imageContainer;
  }

  /**
   * WhatsNewDialog replaces the action handler of this button, and of the previous button, each
   * time it shows a page.
   */
  public Button getNextButton() {
    return nextButton;
  }

  public BorderPane getNotificationContainer() {
    return notificationContainer;
  }

  public Label getNotificationLabel() {
    return notificationLabel;
  }

  public Button getPreviousButton() {
    return previousButton;
  }

  public TextFlow getRecommendationTextFlow() {
    return reccomendationTextFlow;
  }

  public Label getTitleLabel() {
    return titleLabel;
  }
}
