/*
 * Edits one Channel through a form whose controls write back into that channel and report each
 * change to the ChannelConfigurationListener. init stores the channel, fills the source list and
 * calls setSourceFactory, which writes the chosen source to the channel and then copies the
 * channel's values into every control. While that copy runs, updateListenersSuspended is true, so
 * the wrapped control listeners ignore the resulting change events. Two weak caches keyed by
 * channel remember the last valid source and the enable switch state, so switching a channel off
 * and on again restores its source.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.TranslatedListCell;
import com.pelviria.roastingintelligence.ui.util.Validators;
import com.pelviria.util.model.Unit;

import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.WeakHashMap;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.listener.ChannelConfigurationListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Configuration panel that configures a single channel.
 */
public class ChannelConfigurationPanel extends AbstractDraggableConfigurationPanel {

    /**
     * Colour shown in the picker when no source is selected; setSourceFactory starts from it and
     * replaces it only for a valid source.
     */
    private static final String DISABLED_COLOR = "#cacecf";
    /**
     * Top border drawn on a source list cell that starts a new factory group.
     */
    private static final String BORDER_STYLE =
            "-fx-border-style: solid; -fx-border-width: 1px 0 0 0; -fx-border-color: -fx-color-neutral-black";

    @FXML private Label dragRegion;

    @FXML private TitledPaneRight titledPanel;

    @FXML private ComboBox<MeasurementSourceFactory> sourceComboBox;
    @FXML private GridPane configurationPanel;
    @FXML private ComboBox<Integer> indexComboBox;
    @FXML private FormComponent indexLabel;
    @FXML private ComboBox<String> typeComboBox;
    @FXML private ColorPicker colorPicker;
    @FXML private CheckBox statusVisibleCheckbox;
    @FXML private CheckBox chartVisibleCheckbox;
    @FXML private MeasureEditor offsetEditor;
    @FXML private CheckBox rorCheckbox;
    @FXML private ToggleSwitch enableSwitch;

    @FXML private GridPane formContainer;
    @FXML private ToggleGroup primaryToggleGroup;
    @FXML private RadioButton primarySmallRadio;
    @FXML private RadioButton primaryLargeRadio;

    @FXML private MessageBox infoMessage;

    private final StringProperty channelName = new SimpleStringProperty();
    private final ObjectProperty<Unit> temperatureUnit = new SimpleObjectProperty<>();

    /** to suspend updates while re-initializing. */
    private final BooleanProperty updateListenersSuspended =
            new SimpleBooleanProperty(true);

    /** source factories available for this channel. */
    private final ObservableList<MeasurementSourceFactory> sourceFactories = FXCollections.observableArrayList();

    /** channel being configured. */
    private volatile Channel channel;

    /**
     * Parameter sets per factory class, read by setIndexLabel to decide whether the index means a
     * hub port; cleared by reset.
     */
    private Map<Class<? extends MeasurementSourceFactory>, Set<SourceParameter>> deviceParameters;

    private final ChannelConfigurationListener channelConfigurationListener;

    /**
     * Remembers the enable switch state per channel; weak keys let a channel that is no longer
     * used be dropped from the cache.
     */
    private final WeakHashMap<Channel, Boolean> enablementCache = new WeakHashMap<>();
    /**
     * Last valid source chosen for each channel, used to restore the selection when the enable
     * switch is turned back on.
     */
    private final WeakHashMap<Channel, MeasurementSourceFactory> sourceCache = new WeakHashMap<>();

    public ChannelConfigurationPanel(ChannelConfigurationListener channelConfigurationListener) {
        JavaFxUtil.loadComponent(this);
        this.channelConfigurationListener = channelConfigurationListener;
    }

    /**
     * Builds the choices 0 to numIndexes - 1, e.g. 3 gives {0, 1, 2} and 0 gives an empty array.
     */
    private Integer[] createIndexes(int numIndexes) {
        Integer[] indexes = new Integer[numIndexes];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = i;
        }
        return indexes;
    }

    /**
     * Creates a change listener that actually listens for changes, but disabled when panel is re-initializing.
     */
    private <T> ChangeListener<T> wrap(final ChangeListener<T> listener) {
        // Each wrapper binds its own flag to the shared one, so a single set on
        // updateListenersSuspended mutes every wrapped listener.
        return new SuspendableChangeListener<T>(listener, updateListenersSuspended);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Keeps the picker's background in step with the colour it holds.
        JavaFxUtil.bindStyleToColor("-fx-background-color", colorPicker.styleProperty(), colorPicker.valueProperty());

        // JavaFX colour components are doubles from 0 to 1, which the float constructor of
        // java.awt.Color accepts unchanged. Nothing is written while no source is selected.
        colorPicker.valueProperty().addListener(wrap((observable, oldValue, newValue) -> {
            if (sourceComboBox.getValue() != null) {
                channel.setColor(new java.awt.Color((float) newValue.getRed(), (float) newValue.getGreen(),
                        (float) newValue.getBlue(), (float) newValue.getOpacity()));
                channelConfigurationListener.settingsChanged(channel);
            }
        }));

        // The combo box shows a sorted view, so init only changes the backing list.
        sourceComboBox.setItems(new SortedList<>(sourceFactories, MeasurementSourceFactory.SOURCE_FACTORY_COMPARATOR));
        // Runs setSourceFactory, which suspends listeners while it reselects the same item, so
        // this handler does not run again from its own updates.
        sourceComboBox.getSelectionModel().selectedItemProperty().addListener(wrap((observable, oldValue, newValue) -> {
            setSourceFactory(newValue);
            channelConfigurationListener.settingsChanged(channel);
        }));
        sourceComboBox.setButtonCell(new TranslatedListCell<>(Messages.m_("Select source ...")));
        sourceComboBox.setCellFactory(listView -> new TranslatedListCell<MeasurementSourceFactory>(
                Messages.m_("Select source ..."))
                        .withStyleProvider((cell, item) -> {
                            ObservableList<MeasurementSourceFactory> items = cell.getListView().getItems();
                            int i = cell.getIndex();
                            // Adds a border when the item's group index is greater than the
                            // previous item's, e.g. group 0 followed by group 1. The first cell
                            // never gets one.
                            return (i <= 0 || MeasurementSourceFactory.groupIndexOf(item) <= MeasurementSourceFactory
                                    .groupIndexOf(items.get(i - 1))) ? null : BORDER_STYLE;
                        }));

        statusVisibleCheckbox.selectedProperty().addListener(wrap((observable, oldValue, newValue) -> {
            if (newValue) {
                channel.getVisibility().add(Channel.Visibility.STATUS);
            } else {
                channel.getVisibility().remove(Channel.Visibility.STATUS);
            }
            channelConfigurationListener.settingsChanged(channel);

        }));
        chartVisibleCheckbox.selectedProperty().addListener(wrap((observable, oldValue, newValue) -> {
            if (newValue) {
                channel.getVisibility().add(Channel.Visibility.CHART);
            } else {
                channel.getVisibility().remove(Channel.Visibility.CHART);
            }
            channelConfigurationListener.settingsChanged(channel);
        }));

        // A cleared selection is stored as index 0.
        indexComboBox.getSelectionModel().selectedItemProperty().addListener(wrap((observable, oldValue, newValue) -> {
            channel.setIndex(newValue != null ? newValue : 0);
            channelConfigurationListener.settingsChanged(channel);
        }));
        typeComboBox.getSelectionModel().selectedItemProperty().addListener(wrap((observable, oldValue, newValue) -> {
            channel.setProbeType(newValue);
            channelConfigurationListener.settingsChanged(channel);
        }));
        offsetEditor.unitProperty().bind(temperatureUnit);
        offsetEditor.valueProperty().addListener(wrap((observable, oldValue, newValue) -> {
            channel.setOffset(newValue.doubleValue());
            channelConfigurationListener.settingsChanged(channel);
        }));

        // Limits the offset to the range -10000 to 10000.
        Validators.setValidator(offsetEditor, -10000D, Double.valueOf(10000));

        rorCheckbox.selectedProperty().addListener(wrap((observable, oldValue, newValue) -> {
            channel.setRorEnabled(newValue);
            channelConfigurationListener.settingsChanged(channel);
        }));

        // This listener is not wrapped, so it also runs during init. Turning the switch off clears
        // the source, and turning it on restores the cached source. If there is none, the panel
        // opens so a source can be chosen.
        enableSwitch.setOn(true);
        enableSwitch.onProperty().addListener((observable, oldValue, newValue) -> {
            enablementCache.put(channel, newValue);
            sourceComboBox.setValue(newValue ? sourceCache.getOrDefault(channel, null) : null);
            if (newValue && sourceComboBox.getValue() == null) {
                titledPanel.setExpanded(true);
            }
        });

        // Appends the colon to the label text set by the layout.
        statusVisibleCheckbox.setText(statusVisibleCheckbox.getText() + ":");

        primarySmallRadio.setSelected(true);
        // Not wrapped, so it writes to the channel even while updates are suspended; choosing the
        // large radio marks the channel as primary.
        primaryToggleGroup.selectedToggleProperty().addListener((ChangeListener<Toggle>) (observable, oldValue,
                newValue) -> {
                    channel.setPrimary(newValue == primaryLargeRadio);
                });
    }

    /**
     * The index is titled "Hub port" when the factory class is a known hub port source, or when
     * its device parameters name a VINT hub. Otherwise it is titled "Channel".
     */
    private void setIndexLabel() {
        MeasurementSourceFactory sourceFactory = sourceComboBox.getSelectionModel().selectedItemProperty().get();
        if (sourceFactory != null && (Defaults.HUB_PORT_SOURCE_FACTORIES.contains(sourceFactory.getClass())
                || containsHubPortParameter(deviceParameters.get(sourceFactory.getClass())))) {
            indexLabel.setTitle(Messages.m_("Hub port"));
        } else {
            indexLabel.setTitle(Messages.m_("Channel"));
        }
    }

    /**
     * A null set counts as no hub port. A parameter matches only when its name is phidgetHub and
     * its value is "VINT Hub".
     */
    private boolean containsHubPortParameter(Set<SourceParameter> parameters) {
        if (parameters == null) {
            return false;
        }
        return parameters.stream().anyMatch(parameter -> {
            if ("phidgetHub".equals(parameter.getName())) {
                return "VINT Hub".equals(parameter.getValue());
            }

            return false;
        });
    }

    /**
     * Initializes with a channel, and a list of "possible" sources for this channel.
     * 
     * @param channel The channel
     * @param sourceFactories the list of source factories that are possible to use with this channel.
     */
    public void init(Channel channel, Collection<? extends MeasurementSourceFactory> sourceFactories,
            Map<Class<? extends MeasurementSourceFactory>, Set<SourceParameter>> deviceParameters) {
        // Checked only when assertions are enabled.
        assert Platform.isFxApplicationThread();

        this.channel = channel;
        channelName.set(Messages.m_(channel.getName()));
        this.deviceParameters = deviceParameters;

        // Listeners are suspended while the list is replaced, so that removing the selected item
        // does not reach setSourceFactory or the listener.
        updateListenersSuspended.set(true);
        this.sourceFactories.clear();
        // The leading null entry stands for "no source".
        this.sourceFactories.add(null);
        this.sourceFactories.addAll(sourceFactories);
        updateListenersSuspended.set(false);
        if (channel.getSourceFactory() != null) {
            // The channel stores only a class. The instance is looked up, and it is used only if
            // it is among the offered sources; otherwise the channel's source is cleared.
            MeasurementSourceFactory factory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());

            if (sourceComboBox.getItems().contains(factory)) {
                setSourceFactory(factory);
            } else {
                setSourceFactory(null);
            }

        } else {
            setSourceFactory(null);
        }
        if (channel != null && channel.isPrimary()) {
            primaryLargeRadio.setSelected(true);
        } else {
            primarySmallRadio.setSelected(true);
        }

        // Tests the parameter, not the field, because the field always holds the null entry. With
        // no sources offered, the switch is forced off and locked and the panel collapses.
        if (sourceFactories.isEmpty()) {
            enableSwitch.setOn(false);
            enableSwitch.setDisable(true);
            titledPanel.setExpanded(false);
        } else {
            enableSwitch.setDisable(false);
        }
    }

    @Override
    public void reset() {
        // After reset, init must run before any listener that reads the channel fires again.
        channel = null;
        channelName.set(null);
        deviceParameters = null;
    }

    /**
     * Writes the source to the channel and chooses the control states, then reloads every control
     * from the channel with listeners suspended so that none of them writes back. It ends by
     * setting the enable switch and the info message.
     */
    private void setSourceFactory(MeasurementSourceFactory sourceFactory) {
        String colorHex = DISABLED_COLOR;

        boolean validSourceFactory = sourceFactory != null;
        String infoMessageText = "";

        updateListenersSuspended.set(true);

        if (validSourceFactory) {
            // The probe type is reset to the source's first type only when the source class
            // changes, so choosing the same source again keeps the current type.
            if (!sourceFactory.getClass().equals(channel.getSourceFactory())) {
                channel.setSourceFactory(sourceFactory.getClass());
                channel.setProbeType(sourceFactory.getTypes()[0]);
            }

            // getRGB returns ARGB; masking drops alpha and the hex is padded to six digits, e.g.
            // 0x00ABCD becomes "abcd" and then "00abcd".
            colorHex = StringUtils.leftPad(Integer.toHexString((channel.getColor().getRGB() & 0xFFFFFF)), 6, "0");

            // Channels whose names end in "control" or "Control" keep a fixed colour, except
            // setTemperatureControl.
            colorPicker.setDisable(channel.getName().matches(".+[cC]ontrol")
                    && !"setTemperatureControl".equals(channel.getName()));
            // beanTemperature is always shown in the status and chart views, and the user cannot
            // change that.
            statusVisibleCheckbox.setDisable("beanTemperature".equals(channel.getName()));
            chartVisibleCheckbox.setDisable("beanTemperature".equals(channel.getName()));
            if ("beanTemperature".equals(channel.getName())) {
                statusVisibleCheckbox.setSelected(true);
                chartVisibleCheckbox.setSelected(true);
            }

            indexComboBox.getItems().setAll(createIndexes(sourceFactory.getChannelCount()));
            // A source with no channels leaves the index list empty and disabled.
            indexComboBox.setDisable(sourceFactory.getChannelCount() <= 0);
            typeComboBox.getItems().setAll(sourceFactory.getTypes());
            // A choice of type is offered only when the source has more than one.
            typeComboBox.setDisable(sourceFactory.getTypes().length <= 1);
            sourceCache.put(channel, sourceFactory);
            // When this channel is the source's auto-mode measurement and a manual counterpart
            // exists, the message names the measurement it replaces.
            if (sourceFactory.supportsAutoMode(channel.getName())
                    && channel.getName().equals(sourceFactory.getAutoModeMeasurement(channel.getName()))) {
                String manualModeMeasurement = sourceFactory.getManualModeMeasurement(channel.getName());
                if (manualModeMeasurement != null) {
                    infoMessageText = Messages.m_("When displayed, this control will take the place of {0}.",
                            Messages.m_(manualModeMeasurement));
                }
            }
        } else {
            channel.setSourceFactory(null);
        }

        // Panel is only shown if there is a source
        configurationPanel.setVisible(validSourceFactory);
        // The RoR option applies only to channels whose names end in "Temperature".
        rorCheckbox.setVisible(channel.getName().matches(".+Temperature"));

        // Update ui elements to match source
        sourceComboBox.getSelectionModel().select(sourceFactory);
        typeComboBox.getSelectionModel().select(channel.getProbeType());
        colorPicker.setValue(Color.valueOf(colorHex));
        // A stored index outside the source's range falls back to 0, e.g. index 5 on a 4-channel
        // source selects 0.
        indexComboBox.getSelectionModel()
                .select(sourceFactory != null && channel.getIndex() < sourceFactory.getChannelCount() ? channel
                        .getIndex() : 0);
        setIndexLabel();
        statusVisibleCheckbox.setSelected(channel.isVisible(Channel.Visibility.STATUS));
        chartVisibleCheckbox.setSelected(channel.isVisible(Channel.Visibility.CHART));
        offsetEditor.setValue(channel.getOffset());
        rorCheckbox.setSelected(channel.isRorEnabled());

        // The switch stays on while a source is selected. Otherwise it shows the last state
        // recorded for this channel, which defaults to off.
        enableSwitch.setOn(validSourceFactory || enablementCache.getOrDefault(channel, false));

        infoMessage.setTitle(null);
        infoMessage.setText(infoMessageText);
        // A blank message is hidden and unmanaged, so it takes no layout space.
        infoMessage.setVisible(StringUtils.isNotBlank(infoMessageText));
        infoMessage.setManaged(StringUtils.isNotBlank(infoMessageText));

        updateListenersSuspended.set(false);

    }

    @Override
    public Node getDragRegion() {
        return dragRegion;
    }

    /**
     * The live backing list; after init its first element is the null "no source" entry.
     */
    public ObservableList<MeasurementSourceFactory> getSourceFactories() {
        return sourceFactories;
    }

    public StringProperty channelNameProperty() {
        return channelName;
    }

    public String getChannelName() {
        return channelName.get();
    }

    public void setChannelName(String channelName) {
        this.channelName.set(channelName);
    }

    /**
     * @see MeasureEditor#unitProperty()
     */
    public ObjectProperty<Unit> offsetUnitProperty() {
        return offsetEditor.unitProperty();
    }

    /**
     * @see #offsetUnitProperty()
     */
    public Unit getOffsetUnit() {
        return offsetEditor.unitProperty().get();
    }

    /**
     * @see #offsetUnitProperty()
     */
    public void setOffsetUnit(Unit unit) {
        offsetEditor.unitProperty().set(unit);
    }

    public MessageBox getInfoMessage() {
        return infoMessage;
    }

    @Override
    public BooleanProperty expandedProperty() {
        // Exposes the titled pane's expanded state as the panel's own.
        return titledPanel.expandedProperty();
    }

    /**
     * Only propagates events from delegate if other is not suspended.
     */
    private class SuspendableChangeListener<T> implements ChangeListener<T> {

        private final ChangeListener<T> delegate;
        /**
         * Bound to the shared flag, so it follows every suspend and resume.
         */
        private final BooleanProperty suspended = new SimpleBooleanProperty();

        SuspendableChangeListener(ChangeListener<T> delegate,
                BooleanProperty suspended) {
            this.delegate = delegate;
            this.suspended.bind(suspended);
        }

        @Override
        public void changed(ObservableValue<? extends T> observable, T oldValue,
                T newValue) {
            // Events that arrive while suspended are dropped, not queued.
            if (suspended.get()) {
                return;
            }
            delegate.changed(observable, oldValue, newValue);
        }
    }
}
