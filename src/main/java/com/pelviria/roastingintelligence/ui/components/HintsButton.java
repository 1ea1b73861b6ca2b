/*
 * Provides an information button with an info icon that, when pressed, opens a pop-over with a
 * titled header, the supplied content nodes and an optional footer. Arrow location, title and
 * content padding are properties that are read each time the pop-over opens, while the small flag
 * only toggles a style class. The button disables itself while the pop-over is shown and turns
 * itself back on when it hides. It also registers listeners that throw on any later change to its
 * text or its action handler.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;

import java.util.stream.Stream;

import javafx.beans.DefaultProperty;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.controlsfx.control.PopOver.ArrowLocation;
import org.pelviria.roastingintelligence.util.Messages;

@DefaultProperty("content")
public class HintsButton extends Button {
    private final ObjectProperty<ArrowLocation> arrowLocation = new SimpleObjectProperty<>(ArrowLocation.TOP_CENTER);
    private final ObservableList<Node> content = FXCollections.observableArrayList();
    private final DoubleProperty contentExtraHorizontalPadding = new SimpleDoubleProperty(0);
    private final DoubleProperty contentExtraVerticalPadding = new SimpleDoubleProperty(0);
    private final VBox footer = new VBox();
    /**
     * invalidated runs only when the value actually changes, so setting true twice adds the class
     * once, and setting false removes it.
     */
    private final BooleanProperty small = new SimpleBooleanProperty(false) {
        @Override
        protected void invalidated() {
            if (get()) {
                getStyleClass().add("button--small-transparent");
            } else {
                getStyleClass().remove("button--small-transparent");
            }
        }
    };
    /**
     * Default header title, passed through Messages.m_; the two-argument constructor replaces it.
     */
    private final StringProperty title = new SimpleStringProperty(Messages.m_("About this feature"));

    public HintsButton() {
        setGraphic(Icon.INFO.load("icon--link"));
        getStyleClass().add("hints-button");
        if (small.get()) {
            getStyleClass().add("button--small-transparent");
        }
        setText(Messages.m_("Hints"));
        // Registered after setText, so only changes made after the initial label reach this
        // listener.
        textProperty().addListener(e -> {
            throw new IllegalStateException("Hints text cannot be changed.");
        });
        footer.setAlignment(Pos.TOP_LEFT);
        footer.setFillWidth(true);
        footer.setSpacing(8);

        setOnAction(event -> showHintsPopOver(event));
        // Added after the handler is set, for the same reason: installing the pop-over handler
        // itself must not reach this listener.
        onActionProperty().addListener(e -> {
            throw new IllegalStateException("On action callback cannot be changed.");
        });
    }

    /**
     * Runs the default setup first, then overrides the title and the arrow location.
     */
    public HintsButton(String title, ArrowLocation arrowLocation) {
        this();
        this.title.set(title);
        this.arrowLocation.set(arrowLocation);
    }

    public ObjectProperty<ArrowLocation> arrowLocationProperty() {
        return arrowLocation;
    }

    public DoubleProperty contentExtraHorizontalPaddingProperty() {
        return contentExtraHorizontalPadding;
    }

    public DoubleProperty contentExtraVerticalPaddingProperty() {
        return contentExtraVerticalPadding;
    }

    public ArrowLocation getArrowLocation() {
        return arrowLocation.get();
    }

    public ObservableList<Node> getContent() {
        return content;
    }

    public double getContentExtraHorizontalPadding() {
        return contentExtraHorizontalPadding.get();
    }

    public double getContentExtraVerticalPadding() {
        return contentExtraVerticalPadding.get();
    }

    public ObservableList<Node> getFooter() {
        return footer.getChildren();
    }

    public String getTitle() {
        return title.get();
    }

    public boolean isSmall() {
        return small.get();
    }

    public void setArrowLocation(ArrowLocation arrowLocation) {
        this.arrowLocation.set(arrowLocation);
    }

    public void setContentExtraHorizontalPadding(double contentExtraHorizontalPadding) {
        this.contentExtraHorizontalPadding.set(contentExtraHorizontalPadding);
    }

    public void setContentExtraVerticalPadding(double contentExtraVerticalPadding) {
        this.contentExtraVerticalPadding.set(contentExtraVerticalPadding);
    }

    public void setSmall(boolean small) {
        this.small.set(small);
    }

    public void setTitle(String title) {
        this.title.set(title);
    }

    public BooleanProperty smallProperty() {
        return small;
    }

    public StringProperty titleProperty() {
        return title;
    }

    private void showHintsPopOver(final ActionEvent event) {
        // Each press builds a new pop-over from the current property values, held between widths
        // 192 and 360 and not detachable.
        final PopOverBubble.Builder builder = PopOverBubble.builder()
                .detachable(false)
                .minimumWidth(192)
                .maximumWidth(360)
                .withHeader(getTitle(), Icon.INFO.load("icon--muted"));

        if (!getContent().isEmpty()) {
            // Each Text node is expanded into the nodes parsed from its string, and other nodes
            // pass through unchanged, in order. The extra padding is applied only when there is
            // content.
            builder.withContent(getContent().stream()
                    .flatMap(n -> n instanceof Text ? JavaFxUtil.parseHtmlToTextNodes(((Text) n).getText()).stream() : Stream.of(n))
                    .toArray(Node[]::new));
            builder.withContentExtraPadding(getContentExtraHorizontalPadding(), getContentExtraVerticalPadding());
        }
        if (!footer.getChildren().isEmpty()) {
            // The same footer VBox is reused for every pop-over, and each footer child is set to
            // grow vertically inside it.
            footer.getChildren().forEach(n -> VBox.setVgrow(n, Priority.ALWAYS));
            builder.withFooter(footer);
        }

        final PopOverBubble popover = builder.build();
        // Disabling the button blocks further presses while the pop-over is showing; the hiding
        // handler is set before showing and turns the button back on.
        popover.setOnHiding(hidingEvent -> setDisable(false));
        popover.showAt(this, getArrowLocation());
        setDisable(true);
    }
}
