/*
 * Preference page listing switch control states inside an EmptyStateList. The list is refreshed
 * each time the page turns visible. PreferencesPanel binds its menu item's visibility to whether
 * this list is empty.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import com.pelviria.roastingintelligence.model.ControlStateConfiguration;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.EmptyStateList;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ListView;
import javafx.scene.layout.GridPane;

public class ControlSwitchPreferencesPage extends GridPane implements Initializable {

    @FXML
    private EmptyStateList<ControlStateConfiguration> switchControlStateView;

    public ControlSwitchPreferencesPage() {
        JavaFxUtil.loadComponent(this);
    }

    /**
     * Returns the ListView inside the EmptyStateList, where callers put items and cell factories.
     */
    public ListView<ControlStateConfiguration> getSwitchControlChannelView() {
        return switchControlStateView.getListView();
    }

    public EmptyStateList<ControlStateConfiguration> getSwitchControlsEmptyStateList() {
        return switchControlStateView;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Refreshes only when visibility turns true, so cells redraw data that changed while
        // hidden.
        visibleProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                getSwitchControlChannelView().refresh();
            }
        });
    }
}
