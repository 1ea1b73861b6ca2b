/*
 * Hosts the machine slider controls in a sidebar that can float as its own window. The constructor
 * loads the FXML, and `initialize` then sets the layout button's tooltip and puts `contentPanel`
 * in the centre; FXML children land in that panel through `getContent`. When the floating window
 * is shown, it is sized to its scene and its width is locked. When it is hidden, a style class
 * narrows it.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.Tooltip;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.DefaultProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.pelviria.roastingintelligence.util.Messages;

/**
 * Because "content" is the default property, child elements written inside this component in FXML
 * are added to `contentPanel`'s children through `getContent()`.
 */
@DefaultProperty("content")
public class MachineControlSidebar extends DetachableSidebar implements Initializable {

    @FXML
    protected Button layoutButton;

    /**
     * This panel exists before the FXML loads, so `getContent()` can take children straight away,
     * but it is only placed in the centre at the end of `initialize`.
     */
    private final VBox contentPanel = new VBox();

    public MachineControlSidebar() {
        JavaFxUtil.loadComponent(this);
    }

    public ObservableList<Node> getContent() {
        return contentPanel.getChildren();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        layoutButton.setTooltip(new Tooltip(Messages.m_("Toggle slider controls layout")));

        JavaFxUtil.configureTooltips(this);
        JavaFxUtil.setDefaultLineSpacing(this);

        setCenter(contentPanel);
    }

    @Override
    public void hideWindow() {
        super.hideWindow();
        // this makes the floating window collapse nicely to a thin line on the screen's right edge
        getStyleClass().add("pane--cutoff-right");
    }

    @Override
    public void showWindow() {
        getStyleClass().remove("pane--cutoff-right");
        super.showWindow();

        Stage w = getDetachedWindow();
        // Clearing both width bounds first lets `sizeToScene` use the scene's preferred width.
        // Pinning min and max to the result then stops the window from being resized sideways.
        w.setMinWidth(0);
        w.setMaxWidth(Double.MAX_VALUE);
        w.sizeToScene();
        w.setMinWidth(w.getWidth());
        w.setMaxWidth(w.getWidth());
    }

    @Override
    void detach() {
        // Detaching opens the window again right away
        showWindow();
    }

    public Button getLayoutButton() {
        return layoutButton;
    }

}
