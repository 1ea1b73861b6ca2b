/*
 * Drives a sidebar toggle button. The pane set through targetPane is what the button opens, its
 * parent SlidingPanel slides it in and out, and a DetachableSidebar target can live in its own
 * window instead. Listeners on the pane's visible and detached properties keep "button--selected"
 * on only while the pane is shown and attached. With no target, togglePanel and closePanel do
 * nothing.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.layout.DetachableSidebar;
import com.pelviria.roastingintelligence.ui.layout.SlidingPanel;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;

import java.util.concurrent.TimeUnit;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

public class SidebarButton extends Button {
    private final ObjectProperty<Pane> targetPane = new SimpleObjectProperty<>();

    /**
     * Parent of the current target, refreshed on each target change and null when there is none.
     */
    private SlidingPanel slidingPanel;

    /**
     * Selected only when the pane is visible and has just been reattached (newValue false).
     * removeAll drops every copy of the class, since add may have inserted it more than once.
     */
    private final ChangeListener<Boolean> detachListener = (observable, oldValue, newValue) -> {
        if (targetPane.get().isVisible() && !newValue) {
            getStyleClass().add("button--selected");
        } else {
            getStyleClass().removeAll("button--selected");
        }
    };

    /**
     * A pane that becomes visible while attached marks the button selected, and hiding it clears
     * the mark.
     */
    private final ChangeListener<Boolean> visibleListener = (observable, oldValue, newValue) -> {
        if (newValue && !isDetached()) {
            getStyleClass().add("button--selected");
        } else {
            getStyleClass().removeAll("button--selected");
        }
    };

    public SidebarButton() {
        // The old pane's listeners are removed before the new pane's are added, so a replaced pane
        // no longer restyles this button.
        targetPane.addListener((observable, oldPane, newPane) -> {
            if (oldPane != null) {
                oldPane.visibleProperty().removeListener(visibleListener);
            }

            if (newPane != null) {
                // The pane's parent must be a SlidingPanel, or this cast throws
                // ClassCastException.
                slidingPanel = (SlidingPanel) newPane.getParent();
                newPane.visibleProperty().addListener(visibleListener);
            } else {
                slidingPanel = null;
            }

            if (oldPane instanceof DetachableSidebar) {
                ((DetachableSidebar) oldPane).detachedProperty().removeListener(detachListener);
            }
            if (newPane instanceof DetachableSidebar) {
                ((DetachableSidebar) newPane).detachedProperty().addListener(detachListener);
            }
        });

        setOnAction(event -> togglePanel(event));
    }

    /**
     * False for a null target or for any pane that is not a DetachableSidebar.
     */
    private boolean isDetached() {
        boolean detached = false;
        if (targetPane.get() instanceof DetachableSidebar) {
            final DetachableSidebar sidebar = (DetachableSidebar) targetPane.get();
            detached = sidebar.isDetached();
        }
        return detached;
    }

    public ObjectProperty<Pane> targetPaneProperty() {
        return targetPane;
    }

    public Pane getTargetPane() {
        return targetPane.get();
    }

    public void setTargetPane(final Pane targetPane) {
        this.targetPane.set(targetPane);
    }

    /**
     * A detached target has its own window, so the click only brings that Stage to the front;
     * otherwise the parent panel toggles the pane.
     */
    public void togglePanel(final ActionEvent e) {
        if (isDetached()) {
            final Stage window = ((Stage) targetPane.get().getScene().getWindow());
            window.toFront();
        } else if (slidingPanel != null) {
            slidingPanel.toggleSlidingPanel(targetPane.get());
        }
    }

    /**
     * Returns early if the button itself is hidden. A detached window is hidden at once, while the
     * slide-in and style removal run 444 ms later, and only if the pane was visible when this was
     * called.
     */
    public void closePanel() {
        if (!isVisible()) {
            return;
        }

        if (isDetached()) {
            final DetachableSidebar sidebar = (DetachableSidebar) targetPane.get();
            sidebar.hideWindow();
        }
        if (targetPane.get() != null && targetPane.get().isVisible()) {
            PlatformScheduler.schedule(() -> {
                if (slidingPanel != null) {
                    slidingPanel.slideIn();
                }
                getStyleClass().removeAll("button--selected");
            }, 444, TimeUnit.MILLISECONDS);
        }
    }
}
