/*
 * Shows a message panel with an icon, an optional header and a body built from an HTML-like
 * string. The icon slot is the icon label's own graphic property; it starts as the info icon and
 * hides the label when set to null. Setting the title to null hides the header and takes it out of
 * layout. Setting the text rebuilds the body's text nodes.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

public class MessageBox extends HBox implements Initializable {
    @FXML
    private Label iconLabel;

    @FXML
    private VBox messageWrapper;

    @FXML
    private Text header;

    @FXML
    private TextFlow contents;

    private final ObjectProperty<Node> graphic;

    private final StringProperty title = new SimpleStringProperty();

    private final StringProperty text = new SimpleStringProperty();

    public MessageBox() {
        JavaFxUtil.loadComponent(this);
        // Takes the property from iconLabel, so loadComponent must have set iconLabel before this
        // line.
        this.graphic = this.iconLabel.graphicProperty();
        this.graphic.set(Icon.INFO.load("icon--info"));
        this.iconLabel.visibleProperty().bind(this.graphic.isNotNull());
        this.title.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                this.header.setText(newValue);
                this.header.setVisible(true);
                this.header.setManaged(true);
            } else {
                // The header is made unmanaged as well as invisible, so it takes no space in the
                // layout.
                this.header.setVisible(false);
                this.header.setManaged(false);
            }
        });
        this.text.addListener((observable, oldValue, newValue) -> updateContents(newValue));
    }

    private void updateContents(final String string) {
        // Clears before adding so repeated texts do not pile up. A null string leaves the body
        // empty.
        this.contents.getChildren().clear();
        if (string != null) {
            this.contents.getChildren().addAll(JavaFxUtil.parseHtmlToTextNodes(string));
        }
    }

    public ObjectProperty<Node> graphicProperty() {
        return this.graphic;
    }

    public Node getGraphic() {
        return this.graphic.get();
    }

    public void setGraphic(final Node graphic) {
        this.graphic.set(graphic);
    }

    public TextFlow getContents() {
        return this.contents;
    }

    public StringProperty titleProperty() {
        return this.title;
    }

    public String getTitle() {
        return this.title.get();
    }

    public void setTitle(final String title) {
        this.title.set(title);
    }

    public StringProperty textProperty() {
        return this.text;
    }

    public String getText() {
        return this.text.get();
    }

    public void setText(final String text) {
        this.text.set(text);
    }

    @Override
    public void initialize(final URL url, final ResourceBundle resourceBundle) {
        // Applies the shared default line spacing once the FXML fields are initialized.
        JavaFxUtil.setDefaultLineSpacing(this);
    }
}
