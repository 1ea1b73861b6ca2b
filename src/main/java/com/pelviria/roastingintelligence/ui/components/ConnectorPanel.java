/*
 * Shows one measurement connector as a row with its name, a not-used label, and configure and
 * delete actions. The configuration dialog builds one input control per non-hidden parameter,
 * chosen by type: a check box for Boolean, formatted text fields for Integer and Double, a combo
 * box when options exist, and a plain text field otherwise. The controls are kept in
 * parameterComponents. On OK, or when a refresh button is pressed, the values are read back from
 * those controls into the parameters, and the listener is told the connector's settings changed.
 * init must run before the dialog is opened.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.ResourceBundleListCell;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.util.converter.DoubleStringConverter;
import javafx.util.converter.IntegerStringConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.pelviria.roastingintelligence.listener.ConnectorConfigurationListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.RefreshableSourceParameter;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.OverrideResourceBundle;

public class ConnectorPanel extends HBox {

    @FXML
    private Label connectorName;

    @FXML
    private Label connectorNotUsed;

    @FXML
    private Button configureButton;

    /**
     * Keyed by object identity, so parameters that are equal by equals() still get their own
     * control. Reopening the dialog replaces each parameter's entry with the new control.
     */
    private final Map<SourceParameter, Control> parameterComponents = new IdentityHashMap<>();

    private final ConnectorConfigurationListener connectorConfigurationListener;

    private MeasurementSourceFactory connector;

    private Set<SourceParameter> deviceParameters;

    private Runnable connectorRemover;

    public ConnectorPanel(ConnectorConfigurationListener connectorConfigurationListener) {
        JavaFxUtil.loadComponent(this);
        this.connectorConfigurationListener = connectorConfigurationListener;
    }

    /**
     * The assert only checks for the FX thread when assertions are enabled. Configure is disabled
     * based on connector.getParameters(), not on the deviceParameters set passed here.
     */
    public void init(MeasurementSourceFactory connector, Set<SourceParameter> deviceParameters, Runnable connectorRemover) {
        assert Platform.isFxApplicationThread();
        this.connector = connector;
        this.deviceParameters = deviceParameters;
        this.connectorRemover = connectorRemover;
        connectorName.setText(Messages.m_(connector.toString()));
        configureButton.setDisable(connector.getParameters().isEmpty());
    }

    @FXML
    public void deleteConnector(ActionEvent e) {
        // With no remover set, delete does nothing.
        if (connectorRemover != null)
            connectorRemover.run();
    }

    public void setNotUsedVisible(boolean visible) {
        connectorNotUsed.setVisible(visible);
    }

    @FXML
    public void showConnectorConfigurationDialog(ActionEvent e) {

        Dialog<Set<SourceParameter>> dialog = new Dialog<>();
        dialog.setTitle(Messages.m_("Parameters"));
        dialog.setHeaderText(Messages.m_(connector.getClass().getSimpleName()));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().getStylesheets().add(JavaFxController.STYLE_SHEET);

        dialog.getDialogPane().lookupButton(ButtonType.OK).getStyleClass().add("button--primary");
        dialog.getDialogPane().lookupButton(ButtonType.CANCEL).getStyleClass().add("button--plain");

        ColumnConstraints c1 = new ColumnConstraints();
        c1.setHalignment(HPos.RIGHT);
        c1.setMinWidth(Region.USE_PREF_SIZE);
        ColumnConstraints c2 = new ColumnConstraints();
        c2.setFillWidth(true);
        c2.setHgrow(Priority.ALWAYS);
        c2.setMinWidth(Region.USE_PREF_SIZE);

        GridPane gridPane = new GridPane();
        gridPane.setPadding(new Insets(10));
        gridPane.getColumnConstraints().addAll(c1, c2);
        gridPane.setHgap(10);
        gridPane.setVgap(10);

        int row = 0;
        // A refreshable parameter takes two rows, with its refresh button placed under its control
        // in column 1. Example: three plain and two refreshable parameters end with row 7, which
        // is above 5, so the grid goes inside a scroll pane.
        for (SourceParameter parameter : deviceParameters) {
            if (parameter.isHidden())
                continue;
            addParameterComponent(parameter, gridPane, row);
            if (parameter instanceof RefreshableSourceParameter rp) {
                Button refreshButton = new Button(Messages.m_("Update"), Icon.SYNC.load());
                // Refreshing first writes every control's current value back and notifies the
                // listener through updateDeviceParameters. It then replaces the combo box items
                // with the options returned for those values.
                refreshButton.setOnAction(event -> {
                    @SuppressWarnings("unchecked")
                    ComboBox<String> comboBox = (ComboBox<String>) parameterComponents.get(rp);
                    comboBox.getItems().setAll(rp.refresh(updateDeviceParameters()));
                });
                row++;
                gridPane.add(refreshButton, 1, row);
            }
            row++;
        }

        if (row > 5) {
            dialog.setResizable(true);
            ScrollPane scrollPane = new ScrollPane(gridPane);
            scrollPane.setFitToWidth(true);
            dialog.getDialogPane().setContent(scrollPane);
        } else {
            dialog.getDialogPane().setContent(gridPane);
        }

        // OK commits the values and notifies the listener. Cancel returns null, but values already
        // written by a refresh press stay on the parameters.
        dialog.setResultConverter(b -> {
            if (ButtonType.OK.equals(b)) {
                return updateDeviceParameters();
            }
            return null;
        });

        // show() returns without waiting for the user. The stage is sized afterwards, once the
        // dialog's window exists and has a size.
        dialog.show();

        if (row > 5) {
            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            JavaFxUtil.showSafeStage(stage, 300, 300, stage.getWidth(), stage.getHeight(), 32);
        }
    }

    @SuppressWarnings("unchecked")
    private void addParameterComponent(SourceParameter parameter, GridPane gridPane, int row) {

        // An explicit display name wins; otherwise the parameter name is looked up in the
        // messages.
        String label = parameter.getDisplayName() != null ? parameter.getDisplayName() : Messages.m_(parameter.getName());
        String value = parameter.getValue();

        // The check box carries its own label, so column 0 stays empty on this row. A null value
        // parses to false.
        if (Boolean.class.equals(parameter.getType())) {
            CheckBox checkbox = new CheckBox(label);
            checkbox.setSelected(Boolean.parseBoolean(value));
            gridPane.add(checkbox, 1, row);
            parameterComponents.put(parameter, checkbox);

        } else if (Integer.class.equals(parameter.getType())) {
            TextFormatter<Integer> formatter = new TextFormatter<>(new IntegerStringConverter());
            TextField textField = new TextField();
            textField.setTextFormatter(formatter);
            // A stored value that is not a valid integer makes Integer.valueOf throw a
            // NumberFormatException here, before the dialog is shown.
            formatter.setValue(value != null ? Integer.valueOf(value) : null);

            gridPane.add(new Label(label), 0, row);
            gridPane.add(textField, 1, row);
            parameterComponents.put(parameter, textField);

        } else if (Double.class.equals(parameter.getType())) {
            TextFormatter<Double> formatter = new TextFormatter<>(new DoubleStringConverter());
            TextField textField = new TextField();
            textField.setTextFormatter(formatter);
            formatter.setValue(value != null ? Double.valueOf(value) : null);

            gridPane.add(new Label(label), 0, row);
            gridPane.add(textField, 1, row);
            parameterComponents.put(parameter, textField);

        } else if (parameter.getOptions() != null) {

            // The options of a refreshable parameter are fetched again each time the dialog is
            // built, using a copy of the parameter set, and stored back on the parameter.
            if (parameter instanceof RefreshableSourceParameter rp) {
                String[] options = rp.refresh(new ArrayList<>(deviceParameters));
                rp.setOptions(options);
            }

            // Options that have a display name are shown through the overriding bundle; the rest
            // are shown through the plain message bundle.
            OverrideResourceBundle bundle = new OverrideResourceBundle(Messages.getBundle());
            Stream.of(parameter.getOptions())
                  .map(option -> Pair.of(option, parameter.getOptionDisplayName(option)))
                  .filter(p -> p.getRight() != null)
                  .forEach(p -> bundle.override(p.getLeft(), p.getRight()));

            ComboBox<String> comboBox = new ComboBox<>(FXCollections.observableArrayList(parameter.getOptions()));
            comboBox.setMaxWidth(Double.MAX_VALUE);
            comboBox.setButtonCell(new ResourceBundleListCell<>(bundle));
            comboBox.setCellFactory(v -> new ResourceBundleListCell<>(bundle));
            comboBox.getSelectionModel().select(value);

            gridPane.add(new Label(label), 0, row);
            gridPane.add(comboBox, 1, row);
            parameterComponents.put(parameter, comboBox);

        } else {

            gridPane.add(new Label(label), 0, row);

            TextField textField = new TextField(value);
            gridPane.add(textField, 1, row);
            parameterComponents.put(parameter, textField);
        }
    }

    /**
     * Skips hidden parameters, as the dialog did, so they keep their values. It notifies the
     * listener on every call and returns the same set it updated.
     */
    private Set<SourceParameter> updateDeviceParameters() {
        for (SourceParameter parameter : deviceParameters) {
            if (parameter.isHidden())
                continue;
            parameter.setValue(getParameterValue(parameter));
        }
        connectorConfigurationListener.settingsChanged(connector);
        return deviceParameters;
    }

    @SuppressWarnings("unchecked")
    private String getParameterValue(SourceParameter parameter) {
        if (Boolean.class.equals(parameter.getType())) {
            CheckBox checkbox = (CheckBox) parameterComponents.get(parameter);
            return Boolean.toString(checkbox.isSelected());

        } else if (Integer.class.equals(parameter.getType())) {
            TextField textField = (TextField) parameterComponents.get(parameter);
            TextFormatter<Integer> formatter = (TextFormatter<Integer>) textField.getTextFormatter();
            return formatter.getValue() != null ? formatter.getValue().toString() : null;

        } else if (Double.class.equals(parameter.getType())) {
            TextField textField = (TextField) parameterComponents.get(parameter);
            TextFormatter<Double> formatter = (TextFormatter<Double>) textField.getTextFormatter();
            return formatter.getValue() != null ? formatter.getValue().toString() : null;

        } else if (parameter.getOptions() != null) {
            ComboBox<String> comboBox = (ComboBox<String>) parameterComponents.get(parameter);
            return comboBox.getSelectionModel().getSelectedIndex() != -1 ? comboBox.getSelectionModel().getSelectedItem() : null;
        } else {
            TextField textField = (TextField) parameterComponents.get(parameter);
            return StringUtils.isNotBlank(textField.getText()) ? textField.getText() : null;
        }
    }

}
