/*
 * Lays out a form field as a BorderPane with a title label, a note, a description and a row of
 * content nodes, all taken from the @FXML fields. The constructors fill in the title, note,
 * spacing, description and nodes. initialize sets up the visibility bindings and a listener on the
 * content row that lets a lone child stretch across the whole row. Title, note and description
 * each hide when they have nothing to show, and the note also follows text edits inside its
 * children. Children declared inside this component in FXML land in the content row through the
 * default property.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.DefaultProperty;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.apache.commons.lang3.StringUtils;

@DefaultProperty(value = "nodes")
public class FormComponent extends BorderPane implements Initializable {
    /**
     * Key in a child's node properties map that holds its max width while it is the row's only
     * child, so the width can be put back once a second child arrives.
     */
    private static final String ORIGINAL_MAXIMUM_WIDTH_PROPERTY_KEY = "originalMaximumWidthProperty";

    @FXML
    private HBox contentHBox;
    @FXML
    private TextFlow descriptionTextFlow;
    @FXML
    private TextFlow noteTextFlow;
    @FXML
    private Label titleLabel;
    @FXML
    private HBox decorations;
    private final BooleanProperty required = new SimpleBooleanProperty(false);

    public FormComponent() {
        // Delegates with spacing 0 and no title, note, description or nodes; every constructor
        // ends up in the five-argument one.
        this(null, null, null, 0);
    }

    public FormComponent(final Node... nodes) {
        this(null, null, null, 0, nodes);
    }

    public FormComponent(final String title, final Node... nodes) {
        this(title, null, null, 0, nodes);
    }

    public FormComponent(final String title, final String note, final Node... nodes) {
        this(title, note, null, 0, nodes);
    }

    public FormComponent(final String title, final String note, final String description, final Node... nodes) {
        this(title, note, description, 0, nodes);
    }

    public FormComponent(final double spacing) {
        this(null, null, null, spacing);
    }

    public FormComponent(final String title, final double spacing, final Node... nodes) {
        this(title, null, null, spacing, nodes);
    }

    public FormComponent(final String title, final String note, final double spacing, final Node... nodes) {
        this(title, note, null, spacing, nodes);
    }

    public FormComponent(final String title, final String note, final String description, final double spacing, final Node... nodes) {
        // Must come first, because the following lines dereference the @FXML fields, which stay
        // null until the component's FXML is loaded.
        JavaFxUtil.loadComponent(this);

        titleLabel.setText(title);

        // Called even with null, so the note flow starts with exactly one hint-styled Text; a null
        // or empty note is then hidden by the note visibility binding.
        setNote(note);

        contentHBox.setSpacing(spacing);

        // A null description leaves the flow empty, which keeps it hidden through the binding in
        // initialize.
        if (description != null) {
            descriptionTextFlow.getChildren().add(new Text(description));
        }

        if (nodes != null && nodes.length > 0) {
            contentHBox.getChildren().addAll(nodes);
        }
    }

    @Override
    public void initialize(final URL location, final ResourceBundle resources) {
        // a single child fills the available width; with several children the original maximum widths are restored
        contentHBox.getChildren().addListener((ListChangeListener<Node>) change -> {
            final ObservableList<? extends Node> children = change.getList();

            if (children.size() == 1) {
                final Node node = children.get(0);
                HBox.setHgrow(node, Priority.ALWAYS);

                // Only a Region has a max width to widen; other nodes get the growth priority
                // alone.
                if (node instanceof Region) {
                    final Region region = (Region) node;

                    node.getProperties().put(ORIGINAL_MAXIMUM_WIDTH_PROPERTY_KEY, region.getMaxWidth());
                    region.setMaxWidth(Double.MAX_VALUE);
                }
            } else {
                children.forEach(n -> {
                    if (n instanceof Region) {
                        final Region childRegion = (Region) n;

                        // Only a child that was stretched carries the key, so every other child
                        // keeps its own max width.
                        if (childRegion.getProperties().containsKey(ORIGINAL_MAXIMUM_WIDTH_PROPERTY_KEY)) {
                            childRegion.setMaxWidth((Double) childRegion.getProperties().get(ORIGINAL_MAXIMUM_WIDTH_PROPERTY_KEY));
                            childRegion.getProperties().remove(ORIGINAL_MAXIMUM_WIDTH_PROPERTY_KEY);
                        }
                    }

                    HBox.setHgrow(n, Priority.NEVER);
                });
            }
        });

        // The title label is hidden while its text is empty.
        titleLabel.visibleProperty().bind(Bindings.isNotEmpty(titleLabel.textProperty()));

        // The note is visible when there are two or more children, when the single child is some
        // other node type, or when the single Text or Labeled has non-empty text; an empty flow is
        // hidden. E.g. after setNote(null) the only child is a Text without text, so the note is
        // hidden.
        final BooleanBinding noteVisible = Bindings.createBooleanBinding(() -> {
            ObservableList<Node> notes = getNotes();
            if (notes.isEmpty()) {
                return false;
            }
            if (notes.size() != 1) {
                return true;
            }
            Node child = notes.get(0);
            if (child instanceof Text) {
                return StringUtils.isNotEmpty(((Text) child).getText());
            }
            if (child instanceof Labeled) {
                return StringUtils.isNotEmpty(((Labeled) child).getText());
            }
            return true;
        }, noteTextFlow.getChildren());
        // The binding depends only on the child list, so text edits inside a child would not
        // re-evaluate it; these listeners invalidate it on each text change, for the children
        // present now and for every child added later.
        noteTextFlow.getChildren().forEach(n -> invalidateOnTextChange(n, noteVisible));
        noteTextFlow.getChildren().addListener((ListChangeListener<Node>) change -> {
            while (change.next()) {
                change.getAddedSubList().forEach(n -> invalidateOnTextChange(n, noteVisible));
            }
        });
        noteTextFlow.visibleProperty().bind(noteVisible);

        // Shown as soon as the description flow has any child, whatever that child's text.
        descriptionTextFlow.visibleProperty().bind(Bindings.isNotEmpty(descriptionTextFlow.getChildren()));

        JavaFxUtil.setDefaultLineSpacing(this);
    }

    /**
     * Nodes that are neither Text nor Labeled get no listener, since the binding never reads their
     * content.
     */
    private static void invalidateOnTextChange(final Node node, final BooleanBinding binding) {
        if (node instanceof Text) {
            ((Text) node).textProperty().addListener(observable -> binding.invalidate());
        } else if (node instanceof Labeled) {
            ((Labeled) node).textProperty().addListener(observable -> binding.invalidate());
        }
    }

    /**
     * Backs the default property, so children declared inside this component in FXML go straight
     * into the content row.
     */
    public ObservableList<Node> getNodes() {
        return contentHBox.getChildren();
    }

    public ObservableList<Node> getDecorations() {
        return decorations.getChildren();
    }

    public ObservableList<Node> getDescription() {
        return descriptionTextFlow.getChildren();
    }

    public TextFlow getDescriptionTextFlow() {
        return descriptionTextFlow;
    }

    public HBox getNodesContainer() {
        return contentHBox;
    }

    public Label getTitleLabel() {
        return titleLabel;
    }

    public TextFlow getNoteTextFlow() {
        return noteTextFlow;
    }

    public ObservableList<Node> getNotes() {
        return noteTextFlow.getChildren();
    }

    /**
     * Returns the text property of the first note child only, and throws when the flow is empty or
     * that child is neither Text nor Labeled. A later setNote replaces that child, so a property
     * obtained earlier no longer drives the shown note.
     */
    public StringProperty noteProperty() {
        if (noteTextFlow.getChildren().isEmpty()) {
            throw new IllegalStateException("Empty 'noteTextFlow'.");
        }

        final Node firstChild = noteTextFlow.getChildren().get(0);
        if (firstChild instanceof Text) {
            return ((Text) firstChild).textProperty();
        }
        if (firstChild instanceof Labeled) {
            return ((Labeled) firstChild).textProperty();
        }
        throw new IllegalStateException("First child of 'noteTextFlow' is not a Text or Labeled element.");
    }

    /**
     * Uses the same lookup and exceptions as noteProperty, but returns the current text instead of
     * the property.
     */
    public String getNote() {
        if (noteTextFlow.getChildren().isEmpty()) {
            throw new IllegalStateException("Empty 'noteTextFlow'.");
        }

        final Node firstChild = noteTextFlow.getChildren().get(0);
        if (firstChild instanceof Text) {
            return ((Text) firstChild).getText();
        }
        if (firstChild instanceof Labeled) {
            return ((Labeled) firstChild).getText();
        }
        throw new IllegalStateException("First child of 'noteTextFlow' is not a Text or Labeled element.");
    }

    /**
     * Removes every note child, including any added through getNotes, and leaves one Text with
     * style class hint; this list change re-evaluates the note visibility binding.
     */
    public void setNote(final String note) {
        final Text noteText = new Text(note);
        noteText.getStyleClass().add("hint");

        final ObservableList<Node> notes = getNotes();
        notes.clear();
        notes.add(noteText);
    }

    public DoubleProperty spacingProperty() {
        return contentHBox.spacingProperty();
    }

    public double getSpacing() {
        return contentHBox.getSpacing();
    }

    public void setSpacing(final double spacing) {
        contentHBox.setSpacing(spacing);
    }

    public StringProperty titleProperty() {
        return titleLabel.textProperty();
    }

    public String getTitle() {
        return titleLabel.getText();
    }

    public void setTitle(final String title) {
        titleLabel.setText(title);
    }

    public BooleanProperty requiredProperty() {
        return required;
    }

    public boolean isRequired() {
        return required.get();
    }

    public void setRequired(final boolean required) {
        this.required.set(required);
    }
}
