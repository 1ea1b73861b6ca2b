/*
 * Edits one ControlStateConfiguration through JavaFX controls: an on/off switch, an optional
 * custom name, a separator position and an off-timer interval. The initialize method attaches
 * listeners that write each control change into the current configuration and then call
 * settingsChanged on the listener given to the constructor; the name, separator and timer
 * listeners do nothing while no configuration is set. init resets the controls, then copies a
 * configuration's values into them, and the listeners' own writes keep the configuration
 * consistent with the controls. The visible name and the switch label's secondary graphic are
 * bindings recomputed from the state name, the custom name controls and the switch.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.listener.ControlStateConfigurationListener;
import com.pelviria.roastingintelligence.model.ControlStateConfiguration;
import com.pelviria.roastingintelligence.model.SeparatorType;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.impl.simulation.DeviceSimulatorSourceFactory;
import org.pelviria.roastingintelligence.util.Messages;

public class ControlStateConfigurationPanel extends AbstractDraggableConfigurationPanel {

    @FXML
    private Label dragRegion;

    @FXML
    private ToggleSwitch enableSwitch;

    @FXML
    private TitledPaneRight titledPanel;

    @FXML
    private GridPane configurationPanel;

    @FXML
    private CheckBox customNameCheckbox;

    @FXML
    private TextField customNameField;

    @FXML
    private CheckBox separatorCheckbox;

    @FXML
    private ToggleGroup separatorToggleGroup;

    @FXML
    private RadioButton separatorAboveRadio;

    @FXML
    private RadioButton separatorBelowRadio;

    @FXML
    private CheckBox timerEnabledCheckbox;

    @FXML
    private TimeEditor timerIntervalEditor;

    /**
     * Translated name of the configured state; null after reset.
     */
    private final StringProperty stateName = new SimpleStringProperty();
    /**
     * Bound in initializeVisibleName, so it cannot be set directly.
     */
    private final StringProperty visibleName = new SimpleStringProperty();

    private final ControlStateConfigurationListener controlStateConfigurationListener;

    /**
     * Configuration being edited; null before init and after reset, which makes most listeners
     * skip their writes.
     */
    private ControlStateConfiguration stateConfiguration;

    /**
     * True only while init runs, so loading an enabled configuration does not expand the titled
     * pane.
     */
    private boolean initializing = false;

    public ControlStateConfigurationPanel(final ControlStateConfigurationListener controlStateConfigurationListener) {
        JavaFxUtil.loadComponent(this);
        this.controlStateConfigurationListener = controlStateConfigurationListener;
    }


    /**
     * Each initializer sets its control's default before adding the listener, so the defaults
     * trigger no writes or notifications.
     */
    public void initialize(final URL location, final ResourceBundle resources) {
        initializeEnableSwitch();
        initializeEnableSwitchText();
        initializeVisibleName();
        initializeCustomName();
        initializeSeparator();
        initializeTimerEnabled();
    }

    private void initializeTimerEnabled() {
        timerEnabledCheckbox.setSelected(false);
        // Clears the interval to 0 first, so unchecking, or checking while the editor is empty,
        // leaves the timer off; checking with 30000 in the editor stores 30000.
        timerEnabledCheckbox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (stateConfiguration != null) {
                stateConfiguration.setOffTimerInterval(0);
                if (newValue) {
                    final Long value = timerIntervalEditor.getValue();
                    if (value != null) {
                        stateConfiguration.setOffTimerInterval(value);
                    }
                }
                controlStateConfigurationListener.settingsChanged(stateConfiguration);
            }
        });

        // Editor changes are stored only while the timer checkbox is selected; otherwise the
        // interval stays 0.
        timerIntervalEditor.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (stateConfiguration != null) {
                stateConfiguration.setOffTimerInterval(0);
                if (timerEnabledCheckbox.isSelected() && newValue != null) {
                    stateConfiguration.setOffTimerInterval(newValue);
                }
                controlStateConfigurationListener.settingsChanged(stateConfiguration);
            }
        });
    }

    private void initializeSeparator() {
        separatorCheckbox.setSelected(false);
        separatorAboveRadio.setSelected(true);
        // The checkbox and the radio group both feed one update; a radio change passes whether any
        // toggle is selected.
        separatorCheckbox.selectedProperty().addListener(
            (observable, oldValue, newValue) -> updateSeparatorConfiguration(newValue));
        separatorToggleGroup.selectedToggleProperty().addListener(
            (observable, oldValue, newValue) -> updateSeparatorConfiguration(newValue != null));
    }

    /**
     * Starts from NONE and replaces it with ABOVE or BELOW from the selected radio; if neither
     * radio is selected, NONE remains.
     */
    private void updateSeparatorConfiguration(final boolean differentFromNone) {
        if (stateConfiguration != null) {
            stateConfiguration.setSeparator(SeparatorType.NONE);
            if (differentFromNone) {
                if (separatorAboveRadio.isSelected()) {
                    stateConfiguration.setSeparator(SeparatorType.ABOVE);
                } else if (separatorBelowRadio.isSelected()) {
                    stateConfiguration.setSeparator(SeparatorType.BELOW);
                }
            }
            controlStateConfigurationListener.settingsChanged(stateConfiguration);
        }
    }

    private void initializeCustomName() {
        customNameCheckbox.setSelected(false);

        // Stores the field text only when checked and non-blank, otherwise null; focusing the
        // field lets the user type right away.
        customNameCheckbox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (stateConfiguration != null) {
                final boolean selected = newValue;
                stateConfiguration.setCustomName(
                        selected && StringUtils.isNotBlank(customNameField.getText()) ? customNameField.getText() : null);
                if (selected) {
                    customNameField.requestFocus();
                }
                controlStateConfigurationListener.settingsChanged(stateConfiguration);
            }
        });

        // Stores the trimmed text, or null when blank, so "  Fan  " becomes "Fan".
        customNameField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (stateConfiguration != null) {
                stateConfiguration.setCustomName(StringUtils.trimToNull(newValue));
                controlStateConfigurationListener.settingsChanged(stateConfiguration);
            }
        });
    }

    private void initializeVisibleName() {
        // The custom text wins only when the switch is on, the checkbox is checked and the field
        // is non-blank; the listed properties are the binding's dependencies.
        visibleName.bind(Bindings.createStringBinding(() -> {
            if (enableSwitch.isOn() && customNameCheckbox.isSelected()
                    && StringUtils.isNotBlank(customNameField.getText())) {
                return customNameField.getText();
            } else {
                return stateName.get();
            }
        }, stateName, customNameCheckbox.selectedProperty(), customNameField.textProperty(), enableSwitch.onProperty()));
    }

    private void initializeEnableSwitchText() {
        final Label switchTextLabel = enableSwitch.getTextLabel();
        switchTextLabel.setGraphicTextGap(0);
        switchTextLabel.setContentDisplay(ContentDisplay.RIGHT);
        // With custom name "Fan" on a state named "Heater", the graphic reads " - Heater", plus "
        // [name]" for simulator sources; an empty result gives no graphic. The demo part reads
        // stateConfiguration, which is not a dependency, so it refreshes only when a listed
        // property changes.
        switchTextLabel.graphicProperty().bind(Bindings.createObjectBinding(() -> {

            String extraText = "";
            if (enableSwitch.isOn()
                    && customNameCheckbox.isSelected()
                    && StringUtils.isNotBlank(customNameField.getText())) {

                extraText = " - " + stateName.get();
            }

            final String demoSource = getDemoSourceName();
            if (demoSource != null) {
                extraText += " [" + demoSource + "]";
            }

            Label graphicContent = null;
            if (StringUtils.isNotBlank(extraText)) {
                graphicContent = new Label(extraText);
                graphicContent.getStyleClass().add("channel-secondary-title");
            }
            return graphicContent;
        }, stateName, customNameCheckbox.selectedProperty(), customNameField.textProperty(), enableSwitch.onProperty()));
    }

    private void initializeEnableSwitch() {
        enableSwitch.setOn(false);
        // Switching on expands a collapsed pane except during init; the listener is notified even
        // when no configuration is set, receiving null.
        enableSwitch.onProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                final boolean enabled = newValue;

                if (stateConfiguration != null) {
                    stateConfiguration.setEnabled(enabled);
                }

                if (!titledPanel.isExpanded() && enabled && !initializing) {
                    titledPanel.setExpanded(true);
                }
                controlStateConfigurationListener.settingsChanged(stateConfiguration);
            }
        });
    }

    /**
     * Must run on the FX thread. reset clears the old configuration first, and the new one is
     * assigned before the controls are set, so the listeners write the loaded values back into it.
     */
    public void init(final ControlStateConfiguration stateConfiguration) {
        assert Platform.isFxApplicationThread();
        initializing = true;
        try {
            reset();
            this.stateConfiguration = stateConfiguration;

            stateName.set(Messages.m_(stateConfiguration.getState().getName()));
            enableSwitch.setOn(stateConfiguration.isEnabled());
            if (StringUtils.isNotBlank(stateConfiguration.getCustomName())) {
                // The text is set before the checkbox, so the checkbox listener finds non-blank
                // text and keeps the name.
                customNameField.setText(stateConfiguration.getCustomName());
                customNameCheckbox.setSelected(true);
            }
            // NONE and any other value leave the separator checkbox cleared.
            switch (stateConfiguration.getSeparator()) {
                case ABOVE:
                    separatorCheckbox.setSelected(true);
                    separatorAboveRadio.setSelected(true);
                    break;
                case BELOW:
                    separatorCheckbox.setSelected(true);
                    separatorBelowRadio.setSelected(true);
                    break;
                default:
                    separatorCheckbox.setSelected(false);
                    break;
            }

            // The checkbox is selected before the editor value is set, so the editor listener sees
            // it checked and stores the interval; zero or negative shows 0.
            final long offTimerInterval = stateConfiguration.getOffTimerInterval();
            if (offTimerInterval > 0) {
                timerEnabledCheckbox.setSelected(true);
                timerIntervalEditor.setValue(offTimerInterval);
            } else {
                timerEnabledCheckbox.setSelected(false);
                timerIntervalEditor.setValue(0L);
            }

        } finally {
            initializing = false;
        }
    }

    @Override
    public void reset() {
        // Nulling the configuration first makes most listeners skip their writes as the controls
        // below are cleared; radios and timer are left for init to set.
        stateConfiguration = null;
        stateName.set(null);
        enableSwitch.setOn(false);
        customNameCheckbox.setSelected(false);
        customNameField.setText(null);
        separatorCheckbox.setSelected(false);
    }

    @Override
    public Node getDragRegion() {
        return dragRegion;
    }

    public ReadOnlyStringProperty stateNameProperty() {
        return stateName;
    }

    public String getStateName() {
        return stateName.get();
    }

    public ReadOnlyStringProperty visibleNameProperty() {
        return visibleName;
    }

    public String getVisibleName() {
        return visibleName.get();
    }

    @Override
    public BooleanProperty expandedProperty() {
        return titledPanel.expandedProperty();
    }

    /**
     * For simulator-backed states, returns the translated simulator name with parenthesised parts
     * removed, double spaces collapsed and ends trimmed, e.g. "A (b) C" gives "A C"; null
     * otherwise.
     */
    private String getDemoSourceName() {
        String demoSource = null;
        if (stateConfiguration != null
                && DeviceSimulatorSourceFactory.class.equals(stateConfiguration.getState().getSourceFactory())) {
            demoSource = Messages.m_(DeviceSimulatorSourceFactory.class.getSimpleName());
            demoSource = demoSource.replaceAll("\\((.*?)\\)", "");
            demoSource = demoSource.replace("  ", " ");
        }
        return demoSource != null ? demoSource.trim() : null;
    }
}
