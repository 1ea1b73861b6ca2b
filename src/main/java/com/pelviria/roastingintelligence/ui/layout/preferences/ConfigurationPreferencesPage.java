/*
 * Preference page for choosing a machine, listing measurement connectors and toggling time-lapse
 * and filter options, with an add-connector button and a warning box that outside code drives.
 * Apart from setting up cells in initialize, the page holds no logic: controllers fill and read
 * the controls through the getters. The @FXML fields are filled by the FXML loader, so they are
 * null until construction completes. Two boolean properties sit here for outside code to bind or
 * set: showDemoOptions and filterPossible.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.util.MachineListCell;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.GridPane;
import javafx.util.Callback;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Machine;

public class ConfigurationPreferencesPage extends GridPane implements Initializable {

    @FXML
    private MessageBox warningMessageBox;
    @FXML
    private ComboBox<Machine> machineComboBox;
    @FXML
    private CheckBox timeLapseCheckBox;
    @FXML
    private ListView<MeasurementSourceFactory> connectorView;
    @FXML
    private Button addConnectorButton;
    @FXML
    private CheckBox filterCheckbox;
    /**
     * Starts false, as a no-argument SimpleBooleanProperty does; nothing in this class reads it,
     * so any effect comes from whoever binds to showDemoOptionsProperty().
     */
    private final BooleanProperty showDemoOptions = new SimpleBooleanProperty();
    /**
     * Starts false and has no plain setter, so it can only change through
     * filterPossibleProperty(), for example by binding.
     */
    private final BooleanProperty filterPossible = new SimpleBooleanProperty(false);

    public ConfigurationPreferencesPage() {
        JavaFxUtil.loadComponent(this);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // One factory serves both the popup list and the button cell, so a machine looks the same
        // whether the combo is closed or open. The lambda ignores its ListView argument, so
        // call(null) is fine. The button cell gets its own instance because a cell node cannot be
        // shown in two places at once.
        Callback<ListView<Machine>, ListCell<Machine>> machineCellFactory = listView -> new MachineListCell();
        machineComboBox.setButtonCell(machineCellFactory.call(null));
        machineComboBox.setCellFactory(machineCellFactory);
        // Connector entries are shown read-only, so they cannot be edited in place.
        connectorView.setEditable(false);
    }

    public MessageBox getWarningMessageBox() {
        return warningMessageBox;
    }

    public ComboBox<Machine> getMachineComboBox() {
        return machineComboBox;
    }

    public ListView<MeasurementSourceFactory> getConnectorView() {
        return connectorView;
    }

    public Button getAddConnectorButton() {
        return addConnectorButton;
    }

    /**
     * Reads the checkbox directly; the page keeps no separate copy of this flag.
     */
    public boolean isTimeLapseEnabled() {
        return timeLapseCheckBox.isSelected();
    }

    public void setTimeLapseEnabled(boolean timeLapseEnabled) {
        timeLapseCheckBox.setSelected(timeLapseEnabled);
    }

    public BooleanProperty showDemoOptionsProperty() {
        return showDemoOptions;
    }

    public boolean isShowDemoOptions() {
        return showDemoOptions.get();
    }

    public void setShowDemoOptions(boolean showDemoOptions) {
        this.showDemoOptions.set(showDemoOptions);
    }

    /**
     * Returns the checkbox's own property, so a binding follows the user's clicks immediately.
     */
    public BooleanProperty filterCheckboxSelectedProperty() {
        return filterCheckbox.selectedProperty();
    }

    public BooleanProperty filterPossibleProperty() {
        return filterPossible;
    }

    public boolean isFilterPossible() {
        return filterPossible.get();
    }
}
