package com.pelviria.roastingintelligence.ui.components;

import java.net.URI;

import javafx.scene.control.Label;

import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;

/**
 * A Label that opens a document on click. The document is resolved against the default base URI.
 *
 * @param <T> type of the value used to initialize the label
 */
public abstract class AbstractLinkLabel<T> extends Label {

  private URI baseUri;

  /**
   * Path of the target document, resolved against the base URI.
   */
  protected String path;

  public AbstractLinkLabel() {
    getStyleClass().add("label--link");
    baseUri = Defaults.getBaseUri();
    // path is read when the label is clicked, not here, so init can set it after construction.
    setOnMouseClicked(e -> RoastingIntelligenceApp.showDocument(baseUri.resolve(path).toString()));
  }

  /**
   * Initialize the label with the given value.
   *
   * @param value custom value used to set the label's target path
   */
  public abstract void init(T value);

}
