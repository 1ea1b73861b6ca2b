/*
 * Holds the time and temperature editors that set when a comment applies, with only one of them
 * shown at a time. The time field's visibility is bound to the inverse of the temperature field's,
 * and each drops out of layout when hidden. initTempInput shows the temperature field when given a
 * unit, and otherwise the time field.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Validators;
import com.pelviria.util.model.Unit;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.model.RoastingComment;

public class CommentPopupHeader extends VBox implements Initializable {
    @FXML
    private TimeEditor timeInput;

    @FXML
    private MeasureEditor tempInput;

    public CommentPopupHeader() {
        JavaFxUtil.loadComponent(this);
        // These bindings rely on the FXML fields that loadComponent has just injected.
        timeInput.visibleProperty().bind(tempInput.visibleProperty().not());
        timeInput.managedProperty().bind(timeInput.visibleProperty());
        tempInput.managedProperty().bind(tempInput.visibleProperty());
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        HBox.setHgrow(timeInput.getInput(), Priority.ALWAYS);
        Validators.setValidator(timeInput);

        HBox.setHgrow(tempInput.getInput(), Priority.ALWAYS);
        Validators.setValidator(tempInput, 10_000d);
    }

    public void initTempInput(Unit unit) {
        tempInput.setVisible(unit != null);
        tempInput.setUnit(unit);
    }

    public TimeEditor getTimeInput() {
        return timeInput;
    }

    public MeasureEditor getTempInput() {
        return tempInput;
    }

    /**
     * Has the same method as CommentPopupContent.CommentValueProvider but is a separate type, so
     * the two are not interchangeable.
     */
    public interface CommentValueProvider {
        RoastingComment nextValue(String event);
    }
}
