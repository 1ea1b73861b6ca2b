/*
 * Stacks children vertically beneath a title label and exposes that label's own text property as
 * the title, so getting or setting the title reads or writes the label text directly.
 */
package com.pelviria.roastingintelligence.ui.components;

import javafx.beans.property.StringProperty;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public abstract class AbstractTitled extends VBox {

  private final StringProperty title;
  private final Label titleLabel;

  public AbstractTitled() {
    getStyleClass().add("titled");
    titleLabel = new Label();
    // Binding managed to visible lets a hidden title give up its layout space instead of leaving
    // an empty gap above the content.
    titleLabel.managedProperty().bind(titleLabel.visibleProperty());
    titleLabel.getStyleClass().add("title");
    getChildren().add(titleLabel);
    title = titleLabel.textProperty();
  }

  public StringProperty titleProperty() {
    return title;
  }

  public String getTitle() {
    return title.get();
  }

  public void setTitle(String title) {
    this.title.set(title);
  }

  public void setTitleVisible(boolean visible) {
    titleLabel.setVisible(visible);
  }

}
