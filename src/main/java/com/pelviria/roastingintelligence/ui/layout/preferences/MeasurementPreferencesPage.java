/*
 * Preference page listing measurement channels inside an EmptyStateList, next to a warning panel
 * whose visibility the caller sets. Each time the page becomes visible, the channel list refreshes
 * so its cells show current values.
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

public class MeasurementPreferencesPage extends GridPane implements Initializable {

    @FXML
    private VBox warningPanel;
    @FXML
    private EmptyStateList<Channel> channelView;

    public MeasurementPreferencesPage() {
        JavaFxUtil.loadComponent(this);
    }

    /**
     * Returns the ListView inside the EmptyStateList, where callers set items and cells.
     */
    public ListView<Channel> getChannelView() {
        return channelView.getListView();
    }

    public EmptyStateList<Channel> getEmptyStateList() {
        return channelView;
    }

    public boolean isWarningPanelVisible() {
        return warningPanel.isVisible();
    }

    /**
     * Only toggles visibility; layout space is kept unless the panel's managed flag is also
     * changed.
     */
    public void setWarningPanelVisible(boolean visible) {
        warningPanel.setVisible(visible);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Acts only when visibility turns true, redrawing cells whose data changed while hidden.
        visibleProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                getChannelView().refresh();
            }
        });
    }
}
