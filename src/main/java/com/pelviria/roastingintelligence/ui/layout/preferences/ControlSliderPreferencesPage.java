/*
 * Preference page listing the channels used for slider controls, inside an EmptyStateList, next to
 * a warning panel whose visibility the caller sets. Each time the page turns visible, the list is
 * refreshed so its cells redraw.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.EmptyStateList;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ListView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.model.Channel;

public class ControlSliderPreferencesPage extends GridPane implements Initializable {

    @FXML
    private VBox sliderControlWarningPanel;
    @FXML
    private EmptyStateList<Channel> sliderControlChannelView;

    public ControlSliderPreferencesPage() {
        JavaFxUtil.loadComponent(this);
    }

    /**
     * Returns the ListView inside the EmptyStateList; callers set items and cells there.
     */
    public ListView<Channel> getSliderControlChannelView() {
        return sliderControlChannelView.getListView();
    }

    public EmptyStateList<Channel> getSliderControlsEmptyStateList() {
        return sliderControlChannelView;
    }

    public boolean isSliderControlWarningPanelVisible() {
        return sliderControlWarningPanel.isVisible();
    }

    /**
     * Only visibility changes; a hidden panel still takes layout space unless its managed flag is
     * also changed.
     */
    public void setSliderControlWarningPanelVisible(boolean visible) {
        sliderControlWarningPanel.setVisible(visible);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Refreshes only on a false-to-true change, so cells redraw values that changed while the
        // page was hidden.
        visibleProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                getSliderControlChannelView().refresh();
            }
        });
    }
}
