/*
 * Holds the working state of a preferences window: the observable lists of channels, control-state
 * configurations and connected measurement source factories ("connectors"), plus the per-factory
 * parameter sets. The constructor collects the available factories and then wires the pages of a
 * PreferencesPanel to this state through JavaFX bindings and listeners. Adding or removing a
 * connector cascades: channels are disconnected, states are dropped, and warnings and views are
 * refreshed. Choosing a machine loads its stored preferences on a background thread and applies
 * them on the FX thread. Inner list cells render each item in a configuration panel and reorder
 * the lists by drag and drop.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.annotation.NotMutuallyExclusiveSource;
import com.pelviria.roastingintelligence.listener.ControlStateConfigurationListener;
import com.pelviria.roastingintelligence.model.ControlStateConfiguration;
import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.AbstractDraggableConfigurationPanel;
import com.pelviria.roastingintelligence.ui.components.ChannelConfigurationPanel;
import com.pelviria.roastingintelligence.ui.components.ConnectorPanel;
import com.pelviria.roastingintelligence.ui.components.ControlStateConfigurationPanel;
import com.pelviria.roastingintelligence.ui.components.DragAndDropPlaceholder;
import com.pelviria.roastingintelligence.ui.components.PopOverBubble;
import com.pelviria.roastingintelligence.ui.components.SearchableListView;
import com.pelviria.roastingintelligence.ui.layout.preferences.ChartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.ConfigurationPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.ControlSliderPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.ControlSwitchPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.MeasurementPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.PreferencesPanel;
import com.pelviria.roastingintelligence.ui.layout.preferences.RorPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.SmartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.UnitPreferencesPage;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.roastingintelligence.ui.util.SearchHighlightingListCell;
import com.pelviria.roastingintelligence.ui.util.Styles;
import com.pelviria.roastingintelligence.util.ChannelComparator;
import com.pelviria.roastingintelligence.util.RenamingThreadFactory;
import com.pelviria.util.model.Unit;

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.controlsfx.control.PopOver;
import org.controlsfx.control.action.Action;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.listener.ChannelConfigurationListener;
import org.pelviria.roastingintelligence.listener.ConnectorConfigurationListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.ControlState;
import org.pelviria.roastingintelligence.model.GroupMember;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.service.impl.JsonReader;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Implements the three configuration listener interfaces so that the panels created by its list
 * cells can report edits back. Each settingsChanged callback recomputes the derived flags and
 * refreshes the affected views.
 */
public class PreferencesWindowController
        implements ChannelConfigurationListener, ControlStateConfigurationListener, ConnectorConfigurationListener {

    /**
     * A top border drawn in the connector selection list on the first item of a new group. It is
     * chosen in the style provider of createConnectorCellFactory.
     */
    private static final String BORDER_STYLE =
            "-fx-border-style: solid; -fx-border-width: 1px 0 0 0; -fx-border-color: -fx-color-neutral-40; ";

    /**
     * Greys out connectors in the selection list that cannot be added because an exclusive source
     * is already connected.
     */
    private static final String DISABLED_TEXT_STYLE = "-fx-text-fill: -fx-color-text-disabled; ";

    private final Log log = LogFactory.getLog(PreferencesWindowController.class);
    /**
     * A single worker thread, so machine preference loads run one at a time, in submission order,
     * off the FX thread.
     */
    private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("PreferencesSync"));

    private final PreferencesPanel preferencesPanel;

    /**
     * True only when checkGasEnabled finds an active channel named "gas" that has a source
     * factory. It feeds the disable binding of the flick prediction checkbox on the smart page.
     */
    private final BooleanProperty flickPredictionPossible = new SimpleBooleanProperty(false);
    /**
     * ORed into most of the smart page disable bindings set up in init. It is changed through
     * setDisablePartially.
     */
    private final BooleanProperty partiallyDisabled = new SimpleBooleanProperty();
    /**
     * This and the next two unit properties are bound in init to the unit page toggle groups.
     * Calling set on them afterwards throws, because JavaFX rejects setting a bound property.
     */
    private final ObjectProperty<Unit> temperatureUnit = new SimpleObjectProperty<>();
    private final ObjectProperty<Unit> pressureUnit = new SimpleObjectProperty<>();
    private final ObjectProperty<Unit> weightUnit = new SimpleObjectProperty<>();
    /**
     * The first factory class found by findAutoStartSourceFactories, or null when there is none. A
     * listener in init uses it to choose which auto start pane the smart page shows.
     */
    private final SimpleObjectProperty<Class<? extends MeasurementSourceFactory>> autoStartSourceFactory =
            new SimpleObjectProperty<>();

    /**
     * Recomputed by checkFilterPossible whenever connectors change, and after settings edits. It
     * is bound into the configuration page.
     */
    private final BooleanProperty filterPossible = new SimpleBooleanProperty(false);

    /**
     * Every factory returned by the service lookup, in lookup order. The set form drops duplicates
     * by equals.
     */
    private final Collection<MeasurementSourceFactory> sourceFactories = new LinkedHashSet<>();
    /**
     * The factories the user has connected. Its listeners in init recompute filterPossible, and on
     * removal they disconnect channels and drop states.
     */
    private final ObservableList<MeasurementSourceFactory> connectors = FXCollections.observableArrayList();
    /**
     * A cache that only checkFilterPossible refills. setFiltered and isFiltered act on the set
     * from the last such call, not on the current connectors.
     */
    private final Set<MeasurementSourceFactory> filteredSourceFactories = new LinkedHashSet<>();

    /**
     * The master channel list. The measurement and slider pages show filtered views of it, split
     * by name suffix, but drag and drop reorders this list directly.
     */
    private final ObservableList<Channel> channels = FXCollections.observableArrayList();
    private final ObservableList<ControlStateConfiguration> states = FXCollections.observableArrayList();

    /**
     * Holds parameter sets per factory class. Factories with no parameters get no entry, so get
     * returns null for them. applyPreferences replaces entries with merged sets, and setFiltered
     * changes parameter values inside the stored sets.
     */
    private final Map<Class<? extends MeasurementSourceFactory>, Set<SourceParameter>> deviceParameters = new HashMap<>();

    private FilteredList<Channel> observableMeasurements;
    private FilteredList<Channel> observableSliderControls;
    /**
     * The channel name order used by ChannelComparator in applyPreferences. A channel drop
     * rewrites it.
     */
    private String[] channelOrder;

    /**
     * Keep each item's expanded state so it survives cell reuse. These are hash maps, so they
     * depend on the items' equals and hashCode.
     */
    private final HashMap<Channel, Boolean> channelExpandedMap = new HashMap<>();
    private final HashMap<ControlStateConfiguration, Boolean> stateExpandedMap = new HashMap<>();

    /**
     * One placeholder and one wrapper shared by every cell. A JavaFX node can have only one
     * parent, so showing the wrapper in one cell takes it out of any other.
     */
    private DragAndDropPlaceholder dragOverPlaceholder = new DragAndDropPlaceholder();
    private BorderPane dragOverWrapper = new BorderPane();
    /**
     * Shared by all cells of one list. The dragboard carries only the item's hashCode, so the drop
     * target reads the actual dragged item from here.
     */
    private AtomicReference<Channel> draggedChannelReference = new AtomicReference<>();
    private AtomicReference<ControlStateConfiguration> draggedStateReference = new AtomicReference<>();

    /**
     * The id of the machine whose preferences were last requested. switchMachine skips reloading
     * when the same id is selected again.
     */
    private Long machineId;
    /**
     * Must be set before a machine switch triggers loadPreferences, because the background task
     * calls it.
     */
    private CsarConnection csarConnection;

    /**
     * The panel is created before init runs, because init reaches every page through getPage,
     * which delegates to preferencesPanel.
     */
    public PreferencesWindowController() {
        for (MeasurementSourceFactory sourceFactory : RoastingIntelligenceApp
                .retrieveService(MeasurementSourceFactory.class)) {
            Set<SourceParameter> parameters = sourceFactory.getParameters();
            // Only non-empty parameter sets are stored. For other factories
            // getDeviceParameters(Class) returns an empty set and deviceParameters.get returns
            // null.
            if (!parameters.isEmpty()) {
                deviceParameters.put(sourceFactory.getClass(), parameters);
            }
            sourceFactories.add(sourceFactory);
        }
        preferencesPanel = new PreferencesPanel();
        init();
    }

    private void init() {
        // Any change to channels or states runs updateConnectors. That method only ever adds
        // connectors; removals happen elsewhere.
        channels.addListener((InvalidationListener) c -> {
            updateConnectors();
        });
        states.addListener((InvalidationListener) c -> {
            updateConnectors();
        });

        // matches needs the whole name to fit ".+[cC]ontrol", with at least one character before
        // the suffix. For example, "gasControl" goes to slider controls, while "control" alone and
        // "beanTemperature" go to measurements.
        observableMeasurements = channels.filtered(
                c -> !c.getName().matches(".+[cC]ontrol"));
        observableSliderControls = channels.filtered(
                c -> c.getName().matches(".+[cC]ontrol"));

        // Runs on every connector change, including the cascade removals done by the list change
        // listener registered at the end of init.
        connectors.addListener((InvalidationListener) c -> {
            filterPossible.set(checkFilterPossible());
        });

        // bind units to the unit preferences
        UnitPreferencesPage unitPage = getPage(UnitPreferencesPage.class);
        // Each binding calls the page getter again whenever the group's selected toggle changes.
        // The unit properties therefore always mirror the unit page.
        temperatureUnitProperty().bind(Bindings.createObjectBinding(unitPage::getTemperatureUnit,
                unitPage.getTemperatureUnitToggleGroup().selectedToggleProperty()));
        pressureUnitProperty().bind(Bindings.createObjectBinding(unitPage::getPressureUnit,
                unitPage.getPressureUnitToggleGroup().selectedToggleProperty()));
        weightUnitProperty().bind(Bindings.createObjectBinding(unitPage::getWeightUnit,
                unitPage.getWeightUnitToggleGroup().selectedToggleProperty()));

        RorPreferencesPage rorPreferencesPage = getPage(RorPreferencesPage.class);
        // Moves the ROR axis maximum along with the ROR value only while it still equals the
        // default derived from the old value; a custom maximum is left alone. For example, in
        // Celsius a ROR of 50 gives 50 * 0.94 = 47.0 and a default of 47. If the chart shows 47,
        // it follows the new value. The first change, which has a null old value, is ignored.
        rorPreferencesPage.rorValueProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue != null) {
                int oldDefault = getDefault(MathUtil.roundHalfToEven(oldValue * 0.94, 0), true);

                ChartPreferencesPage chartPreferencesPage = getPage(ChartPreferencesPage.class);
                if (chartPreferencesPage.getChartRorMax() == oldDefault) {
                    chartPreferencesPage.setChartRorMax(getDefault(MathUtil.roundHalfToEven(newValue * 0.94, 0), true));
                }
            }
        });

        // bind disable property
        SmartPreferencesPage smartPage = getPage(SmartPreferencesPage.class);
        // The flick checkbox is disabled when the window is partially disabled, when first crack
        // prediction is unselected, or when no active gas channel is connected.
        smartPage.temperatureUnitProperty().bind(temperatureUnitProperty());
        smartPage.flickPredictionCheckboxDisabledProperty()
                .bind(partiallyDisabledProperty()
                        .or(smartPage.firstCrackPredictionCheckboxSelectedProperty().not())
                        .or(flickPredictionPossibleProperty().not()));
        smartPage.autoStartPossibleProperty()
                .bind(autoStartSourceFactoryProperty().isNotNull());

        // With auto start possible, detection counts as disabled unless both the auto detection
        // radio button and the start/end checkbox are selected. Without auto start, only the auto
        // detection checkbox counts. For example, if auto start is possible, start/end is checked
        // and the auto start radio is chosen, detection is disabled, so the threshold fields are
        // disabled too.
        BooleanBinding autoDetectionDisabled = smartPage.autoStartPossibleProperty()
                .and(smartPage.autoDetectionRadiobuttonSelectedProperty().not()
                        .or(smartPage.startEndCheckboxSelectedProperty().not()))
                .or(smartPage.autoStartPossibleProperty().not()
                        .and(smartPage.autoDetectionCheckboxSelectedProperty().not()));

        // Both threshold fields share this rule and show values in the current temperature unit.
        smartPage.startThresholdFieldDisabledProperty()
                .bind(partiallyDisabledProperty().or(autoDetectionDisabled));
        smartPage.startThresholdFieldUnitProperty().bind(temperatureUnitProperty());
        smartPage.endThresholdFieldDisabledProperty()
                .bind(partiallyDisabledProperty().or(autoDetectionDisabled));
        smartPage.endThresholdFieldUnitProperty().bind(temperatureUnitProperty());

        // Each of these bindings is recalculated only when its own field value property changes.
        // The page's compare methods give the boolean.
        BooleanBinding startThresholdUnchanged = Bindings.createBooleanBinding(
                smartPage::compareStartThresholds, smartPage.startThresholdFieldValueProperty());
        BooleanBinding endThresholdUnchanged = Bindings.createBooleanBinding(
                smartPage::compareEndThresholds, smartPage.endThresholdFieldValueProperty());
        // The reset button becomes enabled as soon as either threshold differs, provided detection
        // is enabled and the window is not partially disabled.
        smartPage.resetThresholdButtonDisabledProperty()
                .bind(partiallyDisabledProperty().or(autoDetectionDisabled)
                        .or(Bindings.and(startThresholdUnchanged, endThresholdUnchanged)));
        // Both radio buttons need the start/end checkbox to be selected.
        smartPage.autoStartRadiobuttonDisableProperty()
                .bind(partiallyDisabledProperty()
                        .or(smartPage.startEndCheckboxSelectedProperty().not()));
        smartPage.autoDetectionRadiobuttonDisableProperty()
                .bind(partiallyDisabledProperty()
                        .or(smartPage.startEndCheckboxSelectedProperty().not()));

        // The listener reacts only to later changes. The check that follows it shows the pane that
        // matches the current value once, at construction.
        autoStartSourceFactoryProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                smartPage.showAutoStartPane(newValue);
            } else {
                smartPage.showNoAutoStartPane();
            }
        });

        // show either autostart pane or no autostart pane
        if (getAutoStartSourceFactory() == null) {
            smartPage.showNoAutoStartPane();
        } else {
            smartPage.showAutoStartPane();
        }

        ChartPreferencesPage chartPage = getPage(ChartPreferencesPage.class);
        // All four chart limit fields display their values in the current temperature unit.
        chartPage.chartYAxisMinUnitProperty().bind(temperatureUnitProperty());
        chartPage.chartYAxisMaxUnitProperty().bind(temperatureUnitProperty());
        chartPage.chartRorMinUnitProperty().bind(temperatureUnitProperty());
        chartPage.chartRorMaxUnitProperty().bind(temperatureUnitProperty());

        // The resetter is installed before resetChartAxes is called, so the first call already
        // applies the unit-dependent defaults from resetChartAxes.
        chartPage.setChartAxesResetter(() -> resetChartAxes(chartPage, rorPreferencesPage));
        chartPage.resetChartAxes();

        // The button is disabled exactly when every axis value equals its default. The binding is
        // recalculated only when one of the listed properties changes.
        chartPage.chartAxesResetButtonDisableProperty()
                .bind(Bindings.createBooleanBinding(
                        () -> isResetButtonDisabled(chartPage, rorPreferencesPage),
                        rorPreferencesPage.rorValueProperty(),
                        chartPage.chartXAxisProperty(),
                        chartPage.chartYAxisMinProperty(),
                        chartPage.chartYAxisMaxProperty(),
                        chartPage.chartRorMinProperty(),
                        chartPage.chartRorMaxProperty()));

        ConfigurationPreferencesPage configurationPage = getPage(ConfigurationPreferencesPage.class);
        // Opens the selection popover built in addConnector.
        configurationPage.getAddConnectorButton().setOnAction(this::addConnector);
        configurationPage.getConnectorView().setCellFactory(listView -> new ConnectorListCell());
        // The view shows a sorted view of connectors, so additions and removals appear without
        // resetting the items.
        configurationPage.getConnectorView().setItems(getObservableConnectors().sorted(
                MeasurementSourceFactory.SOURCE_FACTORY_COMPARATOR));
        // Toggling the checkbox writes the "filter" parameter of the cached filterable factories
        // through setFiltered.
        configurationPage.filterCheckboxSelectedProperty().addListener(
                (observable, oldValue, newValue) -> setFiltered(newValue));
        configurationPage.filterPossibleProperty().bind(filterPossibleProperty());

        MeasurementPreferencesPage measurementPage = getPage(MeasurementPreferencesPage.class);
        // The measurement and slider pages show the filtered channel views, while the switch page
        // shows the states list itself.
        measurementPage.getEmptyStateList().setListViewItems(observableMeasurements);
        measurementPage.getChannelView().setCellFactory(listView -> new ChannelListCell());

        ControlSliderPreferencesPage controlSliderPage = getPage(ControlSliderPreferencesPage.class);
        controlSliderPage.getSliderControlsEmptyStateList().setListViewItems(observableSliderControls);
        controlSliderPage.getSliderControlChannelView().setCellFactory(listView -> new ChannelListCell());

        ControlSwitchPreferencesPage controlSwitchPage = getPage(ControlSwitchPreferencesPage.class);
        controlSwitchPage.getSwitchControlsEmptyStateList().setListViewItems(states);
        controlSwitchPage.getSwitchControlChannelView().setCellFactory(listView -> new ControlStateConfigurationListCell());

        // display warning message if not all measurement channels could be connected
        connectors.addListener((ListChangeListener<MeasurementSourceFactory>) c -> {
            // Stepping through every change with next() is required before a change's removed
            // items can be read.
            while (c.next()) {
                if (c.wasRemoved()) {
                    // disconnect all measurement channels that belong to removed sourceFactory
                    c.getRemoved().forEach(connector -> observableMeasurements.stream()
                            .filter(channel -> channel.getSourceFactory() != null)
                            .filter(channel -> channel.getSourceFactory().equals(connector.getClass()))
                            .forEach(channel -> channel.setSourceFactory(null)));

                    // disconnect all slider controls that belong to removed sourceFactory
                    c.getRemoved().forEach(connector -> observableSliderControls.stream()
                            .filter(channel -> channel.getSourceFactory() != null)
                            .filter(channel -> channel.getSourceFactory().equals(connector.getClass()))
                            .forEach(channel -> channel.setSourceFactory(null)));

                    // remove all control state configurations that belong to removed sourceFactory
                    final Set<ControlStateConfiguration> toBeRemoved = new HashSet<>();
                    // Matches are collected first and removed in one call, because removing from
                    // states while streaming over it would fail. Channels are disconnected before
                    // this point. As a result, the updateConnectors call triggered by this removal
                    // no longer finds the removed factory on any channel.
                    c.getRemoved().forEach(
                            connector -> states.stream()
                                    .filter(state -> state.getState().getSourceFactory().equals(connector.getClass()))
                                    .forEach(toBeRemoved::add));
                    // This removal fires the states listener and therefore runs updateConnectors.
                    states.removeAll(toBeRemoved);
                }
            }

            // Runs after additions as well as removals, because a connector that has just been
            // added can make a channel connectable.
            measurementPage.setWarningPanelVisible(checkNotAllChannelsConnectable(
                    observableMeasurements));
            controlSliderPage.setSliderControlWarningPanelVisible(checkNotAllChannelsConnectable(
                    observableSliderControls));

            // Cells read connectors while rendering, so all three lists are redrawn to pick up the
            // new set.
            measurementPage.getChannelView().refresh();
            controlSliderPage.getSliderControlChannelView().refresh();
            controlSwitchPage.getSwitchControlChannelView().refresh();
        });
    }

    /**
     * Resolves each channel's factory class to the instance in sourceFactories with exactly that
     * class. Null classes and unknown classes are dropped, and instances that are already
     * connected are skipped. Each addition fires the connector listeners.
     */
    private void updateConnectors() {
        channels.stream()
                .map(Channel::getSourceFactory)
                .map(sfc -> getSourceFactories().stream()
                        .filter(sf -> sf.getClass().equals(sfc))
                        .findFirst().orElse(null))
                .filter(Objects::nonNull)
                .filter(sf -> !connectors.contains(sf))
                .forEach(connectors::add);
        // States are resolved the same way, so a stored state can bring its factory back into
        // connectors.
        states.stream()
                .map(csc -> csc.getState().getSourceFactory())
                .map(sfc -> getSourceFactories().stream()
                        .filter(sf -> sf.getClass().equals(sfc))
                        .findFirst().orElse(null))
                .filter(Objects::nonNull)
                .filter(sf -> !connectors.contains(sf))
                .forEach(connectors::add);
    }

    /**
     * True if at least one inactive channel has no connector that reports a unit for its name.
     * Demo connectors count only when demo options are shown. Active channels and an empty list
     * give false.
     */
    private boolean checkNotAllChannelsConnectable(ObservableList<Channel> channels) {
        boolean allowDemoSources = getPage(ConfigurationPreferencesPage.class).isShowDemoOptions();
        return channels.stream()
                .filter(c -> !c.isActive())
                .anyMatch(c -> connectors.stream()
                        .filter(sf -> (allowDemoSources || !(sf instanceof DemoSourceFactory)) &&
                                sf.getUnit(c.getName()) != null)
                        .toList()
                        .isEmpty());
    }

    private void addConnector(ActionEvent actionEvent) {
        ConfigurationPreferencesPage confPage = getPage(ConfigurationPreferencesPage.class);
        Button addConnectorButton = confPage.getAddConnectorButton();
        // Lists unconnected factories that know at least one channel name. The list is built once,
        // when the popover opens, and does not follow later changes.
        FilteredList<MeasurementSourceFactory> selectableConnectors =
                new FilteredList<>(createSelectableConnectors(confPage.isShowDemoOptions()));
        // The search field's text listener below replaces the filter predicate. Empty text shows
        // everything; any other text keeps factories whose localized name contains it, ignoring
        // case.
        SearchableListView<MeasurementSourceFactory> listView = new SearchableListView<>(selectableConnectors);

        listView.getStyleClass().add("connectors-selection-panel");
        listView.setCellFactory(createConnectorCellFactory(listView));

        // define select action
        Consumer<ActionEvent> applySelection = e -> {
            // Adds the chosen factory together with a new configuration for every state it
            // supports. It then asks the popover window to close by firing a close request.
            MeasurementSourceFactory selected = listView.getSelectionModel().getSelectedItem();
            if (selected != null) {
                connectors.add(selected);
                states.addAll(getConnectorStates(selected));
            }
            Event.fireEvent(e.getTarget(),
                    new WindowEvent(listView.getScene().getWindow(), WindowEvent.WINDOW_CLOSE_REQUEST));
        };
        // Starts disabled; the selection listener enables it once an item is selected and disables
        // it again when the selection is cleared.
        Action selectAction = new ActionBuilder(Messages.m_("Select"), applySelection)
                .disabled(true)
                .graphics(Icon.CHECK_MARK.load())
                .accelerator(new KeyCodeCombination(KeyCode.ENTER))
                .build();
        // disable select action while nothing is selected
        listView.getSelectionModel().selectedItemProperty()
                .addListener((ChangeListener<MeasurementSourceFactory>) (observable, oldValue,
                                                                         newValue) -> selectAction.setDisabled(newValue == null));
        // A double click on a selected item applies it in the same way as the footer action.
        listView.getListView().setOnMouseClicked(mouseEvent -> {
            if (mouseEvent.getClickCount() == 2 && listView.getSelectionModel().getSelectedItem() != null) {
                applySelection.accept(new ActionEvent(mouseEvent.getTarget(), mouseEvent.getTarget()));
            }
        });
        // Enter applies the selection and Escape closes the popover. Every released key is
        // consumed so it does not reach other handlers.
        listView.getListView().setOnKeyReleased(keyEvent -> {
            if (KeyCode.ENTER.equals(keyEvent.getCode()) &&
                    listView.getSelectionModel().getSelectedItem() != null) {
                applySelection.accept(new ActionEvent(keyEvent.getTarget(), keyEvent.getTarget()));
            } else if (KeyCode.ESCAPE.equals(keyEvent.getCode())) {
                Event.fireEvent(keyEvent.getTarget(),
                        new WindowEvent(listView.getScene().getWindow(), WindowEvent.WINDOW_CLOSE_REQUEST));
            }
            keyEvent.consume();
        });

        // set text field handler
        listView.getSearchTextField().textProperty()
                .addListener(
                        (ChangeListener<String>) (observable, oldValue, newValue) -> selectableConnectors.setPredicate(
                                sf -> StringUtils.isEmpty(newValue) || StringUtils.containsIgnoreCase(
                                        Messages.m_(sf.toString()), newValue)));
        // Closing the popover enables the add button again. The button is disabled right after
        // showing, so only one selection popover is open at a time.
        PopOverBubble popover = PopOverBubble.builder()
                .arrowLocation(PopOver.ArrowLocation.BOTTOM_CENTER)
                .closable(true)
                .detachable(true)
                .maximumWidth(500.0d)
                .onClose(() -> addConnectorButton.setDisable(false))
                .withHeader(Messages.m_("Available connectors"))
                .withContent(listView)
                .withDarkBackground()
                .withFooter(null, false, List.of(selectAction), true, true)
                .build();
        // Focus goes to the search field, so typing filters the list at once.
        popover.setOnShowing(windowEvent -> listView.getSearchTextField().requestFocus());
        popover.showAt(addConnectorButton);
        addConnectorButton.setDisable(true);
    }

    /**
     * Builds a new configuration for each state that the factory supports with its current
     * parameters. The parameters are null when the factory has no entry.
     */
    private List<ControlStateConfiguration> getConnectorStates(MeasurementSourceFactory sourceFactory) {
        return Arrays.stream(sourceFactory.getSupportedStates(deviceParameters.get((sourceFactory.getClass()))))
                .map(ControlStateConfiguration::new)
                .toList();
    }

    /**
     * Null is ignored. A confirmation is shown only if at least one channel, measurement or
     * control, uses the factory's class. When only states reference it, the factory is removed
     * without asking.
     */
    public void deleteConnector(MeasurementSourceFactory sourceFactory) {
        if (sourceFactory == null) {
            return;
        }

        // Counts through the observable channel list, including control channels.
        int channelsUsing = (int) getObservableChannels().stream()
                .filter(c -> sourceFactory.getClass().equals(c.getSourceFactory()))
                .count();

        if (channelsUsing > 0) {
            Alert alert = JavaFxUtil.createAlert(
                    Alert.AlertType.WARNING,
                    Messages.m_("Removing connector"),
                    Messages.p_("Measurements using this connector will be disconnected.",
                            "{0} measurements using this connector will be disconnected.", channelsUsing)
                            + "\n\n" + Messages.m_("Do you want to delete “{0}”?",
                            Messages.m_(sourceFactory.toString())),
                    "button--warning",
                    ButtonType.YES,
                    ButtonType.NO);

            alert.getDialogPane().setMinWidth(600.0d);
            // Centred on the preferences window, so the panel must already be showing in a stage.
            Optional<ButtonType> result = JavaFxUtil.center((Stage) preferencesPanel.getScene().getWindow(), alert)
                    .showAndWait();
            // Closing the dialog without choosing YES leaves the connector in place.
            if (result.isEmpty() || result.get() != ButtonType.YES) {
                return;
            }
        }

        // Removal triggers the cascade registered in init: channels are disconnected and the
        // factory's states are dropped.
        connectors.remove(sourceFactory);
    }

    private Callback<ListView<MeasurementSourceFactory>, ListCell<MeasurementSourceFactory>> createConnectorCellFactory(
            SearchableListView<MeasurementSourceFactory> listView) {
        return lv -> new SearchHighlightingListCell<MeasurementSourceFactory>(listView.getSearchTextField()
                .textProperty(), true)
                .withStyleProvider((cell, item) -> {
                    // Recomputed for every rendered item against the current connectors. For
                    // example, if connector A without the annotation is connected, candidate B
                    // without it is disabled, while an annotated candidate C stays selectable.
                    boolean connectorsContainExclusiveSources = connectors.stream()
                            .anyMatch(this::isExclusiveSource);
                    boolean disabled = connectorsContainExclusiveSources && isExclusiveSource(item);
                    String disabledStyle = disabled ? DISABLED_TEXT_STYLE : "";

                    // A disabled row takes no clicks and no focus, so it cannot be selected.
                    cell.setMouseTransparent(disabled);
                    cell.setFocusTraversable(!disabled);
                    cell.setDisable(disabled);

                    ObservableList<MeasurementSourceFactory> items = cell.getListView().getItems();
                    int i = cell.getIndex();
                    // A border is drawn where an item's group index is greater than the previous
                    // row's. For group indices 0, 0, 1, only the third row gets the border.
                    String separatorStyle = (i > 0) &&
                            MeasurementSourceFactory.groupIndexOf(item) > MeasurementSourceFactory.groupIndexOf(
                                    items.get(i - 1))
                            ? BORDER_STYLE
                            : "";

                    // The concatenation is never null, so this returns it as built, which is an
                    // empty string when neither style applies.
                    return StringUtils.defaultString(separatorStyle + disabledStyle, null);
                });
    }

    /**
     * The list is sorted with the same comparator as the connector view. It excludes demo
     * factories unless they are shown, factories that know no channel name, and factories that are
     * already connected.
     */
    private ObservableList<MeasurementSourceFactory> createSelectableConnectors(boolean showDemoSources) {
        return new SortedList<>(
                FXCollections.observableArrayList(getSourceFactories().stream()
                        .filter(sf -> showDemoSources || !(sf instanceof DemoSourceFactory))
                        .filter(this::containsChannelsUnit)
                        .filter(sf -> !connectors.contains(sf))
                        .toList()),
                MeasurementSourceFactory.SOURCE_FACTORY_COMPARATOR);
    }

    /**
     * Every source counts as exclusive unless its own class carries NotMutuallyExclusiveSource.
     * getDeclaredAnnotation ignores annotations inherited from a superclass.
     */
    private boolean isExclusiveSource(MeasurementSourceFactory sf) {
        return sf.getClass().getDeclaredAnnotation(NotMutuallyExclusiveSource.class) == null;
    }

    /**
     * Returns false when there are no channels, so with an empty machine no factory is offered.
     */
    private boolean containsChannelsUnit(MeasurementSourceFactory sf) {
        return getObservableChannels().stream()
                .map(Channel::getName)
                .anyMatch(channelName -> sf.getUnit(channelName) != null);
    }

    /**
     * Returns false at the first axis value that differs from its default. For example, in Celsius
     * with a ROR of 50, the values 1020, 45, 275, 0 and 47 disable the button.
     */
    private boolean isResetButtonDisabled(ChartPreferencesPage chartPage,
                                          RorPreferencesPage rorPreferencesPage) {
        if (1020L != chartPage.getChartXAxis()) {
            return false;
        }
        if (getDefault(45.0, false) != chartPage.getChartYAxisMin()) {
            return false;
        }
        if (getDefault(275.0, false) != chartPage.getChartYAxisMax()) {
            return false;
        }
        if (getDefault(0.0, true) != chartPage.getChartRorMin()) {
            return false;
        }

        // The ROR maximum default is derived from the current ROR value, as in the ROR listener
        // set up in init.
        int ror = rorPreferencesPage.getRor();
        int rorMaxDefault = getDefault(MathUtil.roundHalfToEven(ror * 0.94, 0), true);
        return rorMaxDefault == chartPage.getChartRorMax();
    }

    /**
     * Writes the same defaults that isResetButtonDisabled checks, so the reset button disables
     * itself right after a reset.
     */
    private void resetChartAxes(ChartPreferencesPage chartPage,
                                RorPreferencesPage rorPreferencesPage) {
        chartPage.setChartXAxis(1020L);
        chartPage.setChartYAxisMin(getDefault(45.0, false));
        chartPage.setChartYAxisMax(getDefault(275.0, false));
        chartPage.setChartRorMin(getDefault(0.0, true));
        chartPage.setChartRorMax(getDefault(MathUtil.roundHalfToEven(rorPreferencesPage.getRor() * 0.94, 0), true));
        // Shows the axes-changed label even when the values were already at their defaults.
        chartPage.setChartAxesChangedLabelVisible(true);
    }

    /**
     * Called when a channel panel reports an edit. Gas availability may have changed, so the flick
     * flag is recomputed first.
     */
    @Override
    public void settingsChanged(Channel channel) {
        ListView<Channel> channelView = getPage(MeasurementPreferencesPage.class).getChannelView();
        setFlickPredictionPossible(checkGasEnabled());
        // Only measurement channels pass their colour on. The matching control channel is found by
        // appending "Control", so "gas" pairs with "gasControl".
        if (!channel.getName().matches(".+[cC]ontrol")) {
            // The channel name is used as part of a regular expression here, so the match is on
            // the whole name.
            channels.stream()
                    .filter(c -> c.getName().matches(channel.getName() + "Control"))
                    .findFirst()
                    .ifPresent(c -> {
                        c.setColor(channel.getColor());
                        channelView.fireEvent(new ListView.EditEvent<>(channelView,
                                ListView.editCommitEvent(),
                                c,
                                channelView.getItems().indexOf(c)));
                    });
        }
        // A channel's active flag or factory can change which factory supports auto start or
        // filtering. The connector view is refreshed so its not-used markers update.
        checkAutoStartPossible();
        filterPossible.set(checkFilterPossible());
        getPage(ConfigurationPreferencesPage.class).getConnectorView().refresh();
    }

    /**
     * States do not affect filtering, so only gas, auto start and the connector markers are
     * refreshed.
     */
    @Override
    public void settingsChanged(ControlStateConfiguration stateConfiguration) {
        setFlickPredictionPossible(checkGasEnabled());
        checkAutoStartPossible();
        getPage(ConfigurationPreferencesPage.class).getConnectorView().refresh();
    }

    /**
     * A factory's parameters were edited. Its supported states can depend on them, so its states
     * are rebuilt in updateStates.
     */
    @Override
    public void settingsChanged(MeasurementSourceFactory sourceFactory) {
        setFlickPredictionPossible(checkGasEnabled());
        checkAutoStartPossible();
        filterPossible.set(checkFilterPossible());
        getPage(MeasurementPreferencesPage.class).getChannelView().refresh();
        updateStates(sourceFactory);
    }

    /**
     * Swaps the factory's configurations for the ones it supports under its current parameters.
     * Configurations that still match are kept as the same objects, so their settings survive.
     */
    private void updateStates(MeasurementSourceFactory sourceFactory) {
        List<ControlState> expectedStates = Stream.of(
                sourceFactory.getSupportedStates(deviceParameters.get(sourceFactory.getClass())))
                .toList();
        // Both the removal and the re-adding fire the states listener and run updateConnectors.
        List<ControlStateConfiguration> existingStateConfigurations = states.stream()
                .filter(csc -> csc.getState().getSourceFactory().equals(sourceFactory.getClass()))
                .toList();
        // remove all supported states managed by a given source factory
        states.removeAll(existingStateConfigurations);
        // add them again (order will be reconstructed!!)
        states.addAll(getConnectorStates(expectedStates, existingStateConfigurations));
        getPage(ControlSwitchPreferencesPage.class).getSwitchControlChannelView().refresh();
    }

    /**
     * Newly supported states come first, then the existing configurations in the factory's order.
     * Unsupported ones are dropped. For example, with expected [A, B, C] and existing [B, X], the
     * result is [new A, new C, existing B].
     */
    private List<ControlStateConfiguration> getConnectorStates(List<ControlState> expectedStates,
                                                               List<ControlStateConfiguration> existingStateConfigurations) {
        List<ControlStateConfiguration> toBeReturned = new ArrayList<>();
        expectedStates.stream()
                .filter(cs -> existingStateConfigurations.stream()
                        .noneMatch(csc -> csc.getState().equals(cs)))
                .map(ControlStateConfiguration::new)
                .forEach(toBeReturned::add);
        expectedStates.stream()
                .map(cs -> existingStateConfigurations.stream()
                        .filter(csc -> csc.getState().equals(cs))
                        .findFirst().orElse(null))
                .filter(csc -> csc != null)
                .forEach(toBeReturned::add);
        return toBeReturned;
    }

    public <T extends Node> T getPage(Class<T> pageClass) {
        return preferencesPanel.getPage(pageClass);
    }

    public void selectPage(Class<? extends Node> pageClass) {
        preferencesPanel.selectPage(pageClass);
    }

    /**
     * Updates the property used by the smart page bindings as well as the panel itself.
     */
    public void setDisablePartially(boolean disable) {
        setPartiallyDisabled(disable);
        preferencesPanel.setDisablePartially(disable);
    }

    public void resetChangeLabels() {
        preferencesPanel.resetChangeLabels();
    }

    public void setSaveHandler(EventHandler<ActionEvent> saveHandler) {
        preferencesPanel.setSaveHandler(saveHandler);
    }

    public void setCancelHandler(EventHandler<ActionEvent> cancelHandler) {
        preferencesPanel.setCancelHandler(cancelHandler);
    }

    public PreferencesPanel getPreferencesPanel() {
        return preferencesPanel;
    }

    public Machine getMachine() {
        return getPage(ConfigurationPreferencesPage.class)
                .getMachineComboBox().getSelectionModel().getSelectedItem();
    }

    /**
     * Selecting a value changes the combo box value, which fires the onAction handler installed by
     * setMachines and so runs switchMachine.
     */
    public void setMachine(Machine machine, boolean riPermissionGranted) {
        ConfigurationPreferencesPage configPage = getPage(ConfigurationPreferencesPage.class);
        // Without permission, the warning names the machine's group and the selection is cleared.
        if (!riPermissionGranted && machine != null) {
            configPage.getWarningMessageBox().setText(Messages.m_(
                    "The user’s permissions to access Roasting Intelligence for the following group and its " +
                            "associated machines were revoked: <b>{0}</b>.",
                    machine.getGroup().getName()));
            configPage.getWarningMessageBox().setVisible(true);
            machine = null;
        } else if (machine != null && !configPage.getMachineComboBox().getItems().contains(machine)) {
            // A machine missing from the combo items, for example one removed by the filter in
            // setMachines, is reported as deleted and the selection is cleared.
            configPage.getWarningMessageBox().setText(
                    Messages.m_("The following machine was deleted in the web platform: <b>{0}</b>.",
                            machine.getName()));
            configPage.getWarningMessageBox().setVisible(true);
            machine = null;
        } else {
            configPage.getWarningMessageBox().setVisible(false);
        }

        // Selecting null clears the current selection.
        configPage.getMachineComboBox().getSelectionModel().select(machine);
    }

    public void setMachines(Collection<Machine> machines, Map<String, GroupMember> groupMembers) {
        // Keeps machines whose group code appears in groupMembers and whose member permissions
        // contain the given permission name. Machines without a group are dropped before the map
        // lookup.
        List<Machine> validMachines = machines.stream()
                .filter(m -> m.getGroup() != null)
                .filter(m -> groupMembers.containsKey(m.getGroup().getCode()))
                .filter(m -> groupMembers.get(m.getGroup().getCode()).getPermissions()
                        .contains("roastRoastingIntelligence"))
                .toList();

        ComboBox<Machine> machineComboBox = getPage(ConfigurationPreferencesPage.class).getMachineComboBox();
        // The handler is removed while the items are replaced, so that a value change caused by
        // the new items does not start switchMachine. It is installed again afterwards.
        machineComboBox.setOnAction(null);
        machineComboBox.setItems(FXCollections.observableArrayList(validMachines));
        machineComboBox.setOnAction(e -> switchMachine(machineComboBox.getValue()));
    }

    /**
     * Returns an ordered copy that drops duplicates by equals. Callers that need live updates use
     * getObservableChannels instead.
     */
    public Collection<Channel> getChannels() {
        return new LinkedHashSet<>(channels);
    }

    public ObservableList<Channel> getObservableChannels() {
        return channels;
    }

    public Collection<ControlStateConfiguration> getStates() {
        return new LinkedHashSet<>(states);
    }

    public ObservableList<ControlStateConfiguration> getObservableStates() {
        return states;
    }

    public ObservableList<MeasurementSourceFactory> getObservableConnectors() {
        return connectors;
    }

    /**
     * A connector is unconnected when no channel uses its class and none of its states is enabled.
     * ConnectorListCell applies the same rule to its not-used marker.
     */
    public List<MeasurementSourceFactory> getUnconnectedConnectors() {
        return connectors.stream()
                .filter(sf -> getObservableChannels().stream()
                        .noneMatch(c -> sf.getClass().equals(c.getSourceFactory())))
                .filter(sf -> getObservableStates().stream()
                        .noneMatch(sc -> sf.getClass().equals(
                                sc.getState().getSourceFactory()) && sc.isEnabled()))
                .toList();
    }

    public void setCsarConnection(CsarConnection csarConnection) {
        this.csarConnection = csarConnection;
    }

    /**
     * The map view is read-only, but the parameter sets inside it are the ones stored here and
     * remain mutable.
     */
    public Map<Class<? extends MeasurementSourceFactory>, Set<SourceParameter>> getDeviceParameters() {
        return Collections.unmodifiableMap(deviceParameters);
    }

    public Set<SourceParameter> getDeviceParameters(
            Class<? extends MeasurementSourceFactory> sourceFactoryClass) {
        if (deviceParameters.containsKey(sourceFactoryClass)) {
            return deviceParameters.get(sourceFactoryClass);
        }
        return Collections.emptySet();
    }

    public void setDeviceParameters(Class<? extends MeasurementSourceFactory> sourceFactory,
                                    Set<SourceParameter> parameters) {
        deviceParameters.put(sourceFactory, parameters);
    }

    /**
     * A read-only view of the factories collected in the constructor.
     */
    public Collection<MeasurementSourceFactory> getSourceFactories() {
        return Collections.unmodifiableCollection(sourceFactories);
    }

    /**
     * Returns at the first active channel named exactly "gas" that has a factory, and false for an
     * empty list.
     */
    public boolean checkGasEnabled() {
        for (Channel channel : channels) {
            if (channel.isActive() &&
                    "gas".equals(channel.getName()) &&
                    channel.getSourceFactory() != null) {
                return true;
            }
        }
        return false;
    }

    public ObjectProperty<Unit> temperatureUnitProperty() {
        return temperatureUnit;
    }

    public Unit getTemperatureUnit() {
        return temperatureUnit.get();
    }

    public ObjectProperty<Unit> pressureUnitProperty() {
        return pressureUnit;
    }

    public Unit getPressureUnit() {
        return pressureUnit.get();
    }

    public ObjectProperty<Unit> weightUnitProperty() {
        return weightUnit;
    }

    public Unit getWeightUnit() {
        return weightUnit.get();
    }

    public BooleanProperty flickPredictionPossibleProperty() {
        return flickPredictionPossible;
    }

    public boolean isFlickPredictionPossible() {
        return flickPredictionPossible.get();
    }

    public void setFlickPredictionPossible(boolean flickPredictionPossible) {
        this.flickPredictionPossible.set(flickPredictionPossible);
    }

    public BooleanProperty partiallyDisabledProperty() {
        return partiallyDisabled;
    }

    public boolean isPartiallyDisabled() {
        return partiallyDisabled.get();
    }

    public void setPartiallyDisabled(boolean partiallyDisabled) {
        this.partiallyDisabled.set(partiallyDisabled);
    }

    public SimpleObjectProperty<Class<? extends MeasurementSourceFactory>> autoStartSourceFactoryProperty() {
        return autoStartSourceFactory;
    }

    public Class<? extends MeasurementSourceFactory> getAutoStartSourceFactory() {
        return autoStartSourceFactory.get();
    }

    public void setAutoStartSourceFactory(Class<? extends MeasurementSourceFactory> autoStartSourceFactory) {
        this.autoStartSourceFactory.set(autoStartSourceFactory);
    }

    /**
     * Picks the first match in channel order, or null. The property listener then switches the
     * smart page pane.
     */
    public void checkAutoStartPossible() {
        List<Class<? extends MeasurementSourceFactory>> autoStartSourceFactories = findAutoStartSourceFactories();
        setAutoStartSourceFactory(autoStartSourceFactories.isEmpty() ? null : autoStartSourceFactories.get(0));
    }

    /**
     * A factory class is listed once per active channel that uses it, so one class can appear
     * several times.
     */
    public List<Class<? extends MeasurementSourceFactory>> findAutoStartSourceFactories() {
        List<Class<? extends MeasurementSourceFactory>> autoStartSourceFactories = new ArrayList<>();

        for (Channel channel : channels) {
            if (channel.isActive() && channel.getSourceFactory() != null) {
                MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(
                        channel.getSourceFactory());
                // A factory without a parameter entry is never offered for auto start.
                Set<SourceParameter> parameters = deviceParameters.get(channel.getSourceFactory());
                if (parameters != null && sourceFactory.supportsAutoStart(parameters)) {
                    autoStartSourceFactories.add(channel.getSourceFactory());
                }
            }
        }

        return autoStartSourceFactories;
    }

    public BooleanProperty filterPossibleProperty() {
        return filterPossible;
    }

    public boolean isFilterPossible() {
        return filterPossible.get();
    }

    public void setFilterPossible(boolean filterPossible) {
        this.filterPossible.set(filterPossible);
    }

    public String[] getChannelOrder() {
        return channelOrder;
    }

    /**
     * The array reference is stored as given, so a later change by the caller to the array's
     * contents is visible here.
     */
    public void setChannelOrder(String[] channelOrder) {
        this.channelOrder = channelOrder;
    }

    /**
     * Applies the given preferences for the selected machine. Must be performed on the UI thread!
     */
    public void applyPreferences(Machine selectedMachine, Preferences preferences) {
        // The assertion is checked only when assertions are enabled. Otherwise, a call from
        // another thread is not detected.
        assert Platform.isFxApplicationThread();

        // Records the connectors present before applying. Those still unused by a channel or an
        // enabled state at the end are removed.
        Map<Class<? extends MeasurementSourceFactory>, MeasurementSourceFactory> toBeRemoved =
                connectors.stream()
                        .collect(Collectors.toMap(MeasurementSourceFactory::getClass, c1 -> c1));

        if (selectedMachine != null && selectedMachine.getChannels() != null) {
            int colorIndex = 0;
            int index = 0;
            List<Channel> mergedChannels = new LinkedList<>();

            // Keeps the machine's channel names in order. A stored channel is cloned; a missing
            // one is created with the next index after the last stored one. For example, with
            // names [a, b, c] and only b stored at index 5, a gets index 0 and colour 0, b keeps
            // index 5, and c gets index 6 and colour 2.
            for (String channelName : selectedMachine.getChannels()) {
                Channel channel = Optional.ofNullable(preferences).map(Preferences::getChannels)
                        .map(Collection::stream).orElse(Stream.empty())
                        .filter(cc -> channelName.equals(cc.getName()))
                        .findFirst().orElse(null);
                if (channel == null) { // create new channel
                    channel = createChannel(channelName, index++, colorIndex);
                } else { // update index of last configured channel
                    // Later new channels continue numbering after this stored index.
                    index = channel.getIndex() + 1;
                    // copy to avoid change of original object
                    channel = channel.clone();
                }
                mergedChannels.add(channel);

                // merge the stored parameters of the channel's source factory
                if (channel.getSourceFactory() != null) {
                    // Merges the stored parameters into this factory's entry, replacing what
                    // deviceParameters held for its class.
                    MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(
                            channel.getSourceFactory());
                    setDeviceParameters(channel.getSourceFactory(), preferences.merge(sourceFactory));
                }

                colorIndex++;
            }

            // Sorted before setAll, so listeners see a single change in the final order. This
            // change runs updateConnectors, which connects the stored channels' factories.
            mergedChannels.sort(new ChannelComparator(channelOrder));
            channels.setAll(mergedChannels);
            // Without stored preferences, the previous states are kept.
            if (preferences != null) {
                states.setAll(getAvailableStates(preferences));
            }
        } else {
            channels.clear();
            states.clear();
        }

        // Connectors added during this call are not in the map, so they stay. Removing the rest
        // triggers the disconnect cascade.
        channels.forEach(c -> toBeRemoved.remove(c.getSourceFactory()));
        states.stream()
                .filter(s -> s.isEnabled())
                .forEach(s -> toBeRemoved.remove(s.getState().getSourceFactory()));
        toBeRemoved.values()
                .forEach(connectors::remove);
        // Recomputes the derived flags. The filter checkbox is then set from the stored
        // parameters; if its value changes, its listener writes the value back through
        // setFiltered.
        setFlickPredictionPossible(checkGasEnabled());
        checkAutoStartPossible();
        filterPossible.set(checkFilterPossible());
        getPage(ConfigurationPreferencesPage.class).filterCheckboxSelectedProperty().set(isFiltered());
    }

    private Collection<ControlStateConfiguration> getAvailableStates(Preferences preferences) {
        // Starts from the current connectors, which the channels update has just refreshed, and
        // adds the factory singletons of stored states that are not yet included.
        List<MeasurementSourceFactory> factories = new ArrayList<>(getObservableConnectors());
        // retrieve all involved source factories
        preferences.getStates().forEach(configuration -> {
            Class<? extends MeasurementSourceFactory> factoryClass = configuration.getState().getSourceFactory();
            boolean alreadyExists = factories.stream()
                    .anyMatch(f -> f.getClass().equals(factoryClass));
            if (!alreadyExists) {
                factories.add(RoastingIntelligenceApp.retrieveSingleton(factoryClass));
            }
        });

        // retrieve all available states for involved source factories
        List<ControlStateConfiguration> availableStates = factories.stream()
                .flatMap(sf -> getConnectorStates(sf).stream())
                .collect(Collectors.toList());
        // Every supported state first appears as a new, disabled configuration.
        availableStates.forEach(s -> s.setEnabled(false));

        // replace existing states by configuration from stored preferences
        List<ControlStateConfiguration> toBeReplaced = new ArrayList<>();
        // Supported entries that a stored configuration matches are removed, so each matching
        // stored configuration takes their place.
        preferences.getStates().forEach(configuration -> availableStates.stream()
                .filter(c -> c.getState().equals(configuration.getState()))
                .findFirst()
                .ifPresent(toBeReplaced::add));
        availableStates.removeAll(toBeReplaced);

        // add all stored states, preserving their order
        preferences.getStates().forEach(s -> s.setEnabled(true));
        // Stored configurations are enabled and inserted at the front in stored order, but only if
        // the factory still supports them. For example, with supported [A, B, C] and stored [C,
        // A], the result is [stored C, stored A, new disabled B].
        int i = 0;
        for (ControlStateConfiguration state : preferences.getStates()) {
            MeasurementSourceFactory factory = factories.stream()
                    .filter(msf -> msf.getClass().equals(state.getState().getSourceFactory()))
                    .findFirst().orElse(null);
            if (factory == null) {
                continue;
            }
            // The stored objects themselves go into the list. Unlike channels, they are not
            // cloned.
            if (Stream.of(factory.getSupportedStates(deviceParameters.get(factory.getClass())))
                    .anyMatch(cs -> cs.equals(state.getState()))) {
                availableStates.add(i++, state);
            }
        }
        return availableStates;
    }

    /**
     * Reloads only when the machine has channels and differs from the last one requested. The id
     * is recorded at once, before the load finishes.
     */
    private void switchMachine(Machine selectedMachine) {
        if (selectedMachine != null) {
            if (selectedMachine.getChannels() != null && !selectedMachine.getId().equals(machineId)) {
                loadPreferences(selectedMachine);
                machineId = selectedMachine.getId();
            }
        } else {
            machineId = null;
        }
        // Clearing runs the removal cascade, so channels are disconnected and their states
        // dropped. applyPreferences later reconnects from the loaded preferences.
        connectors.clear();
    }

    private void loadPreferences(Machine selectedMachine) {
        log.info("Loading preferences for machine " + selectedMachine.getId());

        // call runs on the sync executor thread. The other hooks report the outcome and hand the
        // result to the FX thread.
        ProgressTask<Preferences> syncTask = new ProgressTask<Preferences>((Stage) preferencesPanel.getScene()
                .getWindow(),
                Messages.m_("Loading machine preferences ...")) {

            @Override
            protected Preferences call() throws Exception {
                // A null answer means nothing is stored. applyPreferences then creates fresh
                // channels and keeps the current states.
                String json = csarConnection.loadPreferences(selectedMachine.getId());

                if (json != null) {
                    log.info("Preferences loaded for machine " + selectedMachine.getId());
                    JsonReader jsonReader = new JsonReader();
                    return jsonReader.readPreferences(new StringReader(json));
                } else {
                    log.info("No preferences found for machine " + selectedMachine.getId());
                }

                return null;
            }

            // get rethrows a failure or a cancellation. In that case, empty Preferences are
            // applied instead, so the window still gets the machine's channels.
            @Override
            protected void done() {
                try {
                    Preferences preferences = get();
                    Platform.runLater(() -> applyPreferences(selectedMachine, preferences));
                } catch (Exception ex) {
                    log.error("Error loading preferences", ex);
                    Platform.runLater(() -> applyPreferences(selectedMachine, new Preferences()));
                }
                super.done();
            }

            @Override
            protected void succeeded() {
                log.info("Preferences loaded");
            }

            @Override
            protected void cancelled() {
                log.info("Preferences loading cancelled");
            }

            @Override
            protected void failed() {
                if (log.isInfoEnabled()) {
                    log.info("Error loading preferences: " + getException().getMessage());
                } else if (log.isDebugEnabled()) {
                    log.debug("Error loading preferences", getException());
                }
            }
        };
        syncExecutor.execute(syncTask);
    }

    /**
     * Gives a new channel its index, enables ROR for "beanTemperature", and limits control
     * channels to chart visibility.
     */
    private Channel createChannel(String channelName, int index, int colorIndex) {
        Channel channel = new Channel(channelName);
        channel.setIndex(index);
        if ("beanTemperature".equals(channelName)) {
            channel.setRorEnabled(true);
        } else if (channelName.matches(".+[cC]ontrol")) {
            channel.setVisibility(EnumSet.of(Channel.Visibility.CHART));
        }

        // Colours are assigned by position among the machine's channel names. Past the end of
        // Defaults.COLORS, the channel keeps the colour it was constructed with.
        if (colorIndex < Defaults.COLORS.length) {
            channel.setColor(Defaults.COLORS[colorIndex]);
        }
        return channel;
    }

    /**
     * Refreshes the filter cache as a side effect, which setFiltered and isFiltered then read.
     */
    public boolean checkFilterPossible() {
        filteredSourceFactories.clear();
        filteredSourceFactories.addAll(findFilteredSourceFactories());
        return !filteredSourceFactories.isEmpty();
    }

    /**
     * Writes "true" only when filtering is requested and the factory supports the option with its
     * current parameters. Otherwise it writes "false". Factories without a "filter" parameter are
     * left unchanged.
     */
    public void setFiltered(boolean isFiltered) {
        filteredSourceFactories.forEach(sourceFactory ->
                Optional.ofNullable(deviceParameters.get(sourceFactory.getClass()))
                        .ifPresent(parameters ->
                                parameters.stream()
                                        .filter(parameter -> "filter".equals(parameter.getName()))
                                        .findFirst()
                                        .ifPresent(parameter ->
                                                parameter.setValue(String.valueOf(isFiltered && sourceFactory.supportsFilterOption(
                                                        parameters))))));
    }

    /**
     * True when any cached factory supports filtering and its "filter" value parses as true.
     * Boolean.parseBoolean accepts "true" in any case and treats anything else, including null, as
     * false.
     */
    public boolean isFiltered() {
        return filteredSourceFactories.stream().anyMatch(sourceFactory ->
                Optional.ofNullable(deviceParameters.get(sourceFactory.getClass()))
                        .map(parameters ->
                                sourceFactory.supportsFilterOption(parameters) &&
                                        parameters.stream().anyMatch(parameter ->
                                                "filter".equals(parameter.getName()) &&
                                                        Boolean.parseBoolean(parameter.getValue())))
                        .orElse(false));
    }

    /**
     * Keeps connectors, in list order, that have a "filter" parameter and support the filter
     * option with their parameters.
     */
    public List<MeasurementSourceFactory> findFilteredSourceFactories() {
        return connectors.stream()
                .filter(sourceFactory ->
                        Optional.ofNullable(deviceParameters.get(sourceFactory.getClass()))
                                .map(parameters -> parameters.stream().anyMatch(p -> "filter".equals(p.getName()))
                                        && sourceFactory.supportsFilterOption(parameters))
                                .orElse(false))
                .collect(Collectors.toList());
    }

    /**
     * Defaults are given in Celsius. With Fahrenheit they are converted, passing the relative flag
     * to Unit.FAHRENHEIT.from, and rounded half-even to an integer. Any other unit just truncates,
     * so getDefault(45.0, false) returns 45.
     */
    private int getDefault(Double defaultValue, boolean relative) {
        return Unit.FAHRENHEIT.equals(temperatureUnit.get()) ? Unit.FAHRENHEIT
                .from(BigDecimal.valueOf(defaultValue), Unit.CELSIUS, null, relative)
                .setScale(0, RoundingMode.HALF_EVEN).intValue() : defaultValue.intValue();
    }

    /**
     * Serves both the measurement and the slider list. A drop reorders the master channel list and
     * records the new name order.
     */
    private final class ChannelListCell extends AbstractListCell<Channel, ChannelConfigurationPanel> {

        /**
         * Created once per class, because JavaFX rejects a second DataFormat with an identifier
         * that is already registered.
         */
        private static final DataFormat DATA_FORMAT = new DataFormat(ChannelListCell.class.getSimpleName());

        /**
         * Each cell owns one configuration panel, which is reused for every item the cell shows.
         */
        ChannelListCell() {
            super(DATA_FORMAT, new ChannelConfigurationPanel(PreferencesWindowController.this),
                    channelExpandedMap,
                    PreferencesWindowController.this.draggedChannelReference);
        }

        /**
         * Positions are taken in the master list. For example, dragging a onto the lower half of c
         * in [a, b, c, d] gives a target of 3. After removing a, the channel is inserted at 2,
         * which gives [b, c, a, d].
         */
        @Override
        protected boolean finalizeDragDropped(DragEvent e, Channel draggedChannel) {
            ObservableList<Channel> observableChannels = getObservableChannels();
            int oldIndex = observableChannels.indexOf(draggedChannel);
            int newIndex = observableChannels.indexOf(getItem());
            // Dropping on the lower half of the target inserts after it.
            if (e.getY() > getConfigurationPanel().getHeight() / 2.0d) {
                newIndex++;
            }

            // Removing first shifts later positions down by one, so a target after the old
            // position is reduced by one.
            observableChannels.remove(draggedChannel);
            if (newIndex > oldIndex) {
                observableChannels.add(newIndex - 1, draggedChannel);
            } else {
                observableChannels.add(newIndex, draggedChannel);
            }
            setChannelOrder(observableChannels.stream()
                    .map(Channel::getName)
                    .toArray(String[]::new));

            return true;
        }

        /**
         * The offset unit follows the unit preference whose toggles include the channel's unit;
         * otherwise it is fixed to that unit. The connector list is read here, so a refresh is
         * needed after connectors change.
         */
        @Override
        protected void updateItem(Channel item, boolean empty) {
            super.updateItem(item, empty);
            ChannelConfigurationPanel channelPanel = getConfigurationPanel();
            if (!empty && item != null) {
                UnitPreferencesPage unitPage = getPage(UnitPreferencesPage.class);
                boolean allowDemoSources = getPage(ConfigurationPreferencesPage.class).isShowDemoOptions();
                // Offers only connectors that report a unit for this channel name. Demo connectors
                // count only when demo options are shown.
                Collection<MeasurementSourceFactory> selectableSourceFactories = connectors.stream()
                        .filter(sf -> (allowDemoSources || !(sf instanceof DemoSourceFactory)) &&
                                sf.getUnit(item.getName()) != null)
                        .toList();

                // Temperature is checked first, then pressure, then weight.
                if (containsUnit(item, selectableSourceFactories, unitPage.getTemperatureUnitToggleGroup())) {
                    channelPanel.offsetUnitProperty().bind(temperatureUnitProperty());
                } else if (containsUnit(item, selectableSourceFactories, unitPage.getPressureUnitToggleGroup())) {
                    channelPanel.offsetUnitProperty().bind(pressureUnitProperty());
                } else {
                    if (containsUnit(item, selectableSourceFactories, unitPage.getWeightUnitToggleGroup())) {
                        channelPanel.offsetUnitProperty().bind(weightUnitProperty());
                    } else {
                        // A unit with no matching toggle group is bound as a fixed value. If no
                        // connector gives a unit, the offset unit is not rebound here.
                        selectableSourceFactories.stream()
                                .map(sf -> sf.getUnit(item.getName()))
                                .filter(Objects::nonNull)
                                .findFirst()
                                .ifPresent(u -> channelPanel.offsetUnitProperty()
                                        .bind(new SimpleObjectProperty<>(u)));
                    }
                }

                // Expanded state comes from the shared map and defaults to collapsed.
                channelPanel.init(item, selectableSourceFactories, getDeviceParameters());
                channelPanel.setExpanded(channelExpandedMap.getOrDefault(item, false));
                setGraphic(channelPanel);
            } else {
                // For an empty cell, the offset binding is released and the info message is
                // cleared and hidden. The base class removes the graphic.
                channelPanel.offsetUnitProperty().unbind();
                channelPanel.getInfoMessage().setText("");
                channelPanel.getInfoMessage().setVisible(false);
                channelPanel.getInfoMessage().setManaged(false);
            }
        }

        /**
         * Only the first non-null unit reported by the factories is checked. It matches when a
         * toggle's user data equals the unit's enum name.
         */
        private boolean containsUnit(Channel channel,
                                     Collection<? extends MeasurementSourceFactory> sourceFactories,
                                     ToggleGroup group) {
            Optional<Unit> optionalUnit = sourceFactories.stream()
                    .map(sf -> sf.getUnit(channel.getName()))
                    .filter(Objects::nonNull)
                    .findFirst();
            return optionalUnit.isPresent() && group.getToggles().stream()
                    .map(Toggle::getUserData)
                    .anyMatch(ud -> Objects.equals(ud, optionalUnit.get().name()));
        }
    }

    /**
     * Reorders the states list directly. Unlike channels, no separate order is recorded.
     */
    private final class ControlStateConfigurationListCell
            extends AbstractListCell<ControlStateConfiguration, ControlStateConfigurationPanel> {

        private static final DataFormat DATA_FORMAT =
                new DataFormat(ControlStateConfigurationListCell.class.getSimpleName());

        ControlStateConfigurationListCell() {
            super(DATA_FORMAT, new ControlStateConfigurationPanel(PreferencesWindowController.this),
                    stateExpandedMap,
                    PreferencesWindowController.this.draggedStateReference);
        }

        /**
         * Uses the same upper-half/lower-half placement and index correction as the channel cell.
         */
        @Override
        protected boolean finalizeDragDropped(DragEvent e, ControlStateConfiguration draggedState) {
            ObservableList<ControlStateConfiguration> observableStates = getObservableStates();
            int oldIndex = observableStates.indexOf(draggedState);
            int newIndex = observableStates.indexOf(getItem());
            if (e.getY() > getConfigurationPanel().getHeight() / 2.0d) {
                newIndex++;
            }

            observableStates.remove(draggedState);
            if (newIndex > oldIndex) {
                observableStates.add(newIndex - 1, draggedState);
            } else {
                observableStates.add(newIndex, draggedState);
            }

            return true;
        }

        /**
         * An empty cell is handled by the base class, which resets the panel and removes the
         * graphic.
         */
        @Override
        protected void updateItem(ControlStateConfiguration item, boolean empty) {
            super.updateItem(item, empty);

            ControlStateConfigurationPanel statePanel = getConfigurationPanel();
            if (!empty && item != null) {
                statePanel.init(item);
                statePanel.setExpanded(stateExpandedMap.getOrDefault(item, false));
                setGraphic(statePanel);
            }
        }
    }

    /**
     * Common drag-and-drop and expansion handling for a cell that shows one configuration panel.
     * Subclasses decide how a drop reorders their list.
     */
    private abstract class AbstractListCell<T, P extends AbstractDraggableConfigurationPanel> extends ListCell<T> {

        private final DataFormat dataFormat;
        private final P configurationPanel;
        private final AtomicReference<T> draggedItemReference;

        protected AbstractListCell(DataFormat dataFormat,
                                   P configurationPanel,
                                   HashMap<T, Boolean> expandedMap,
                                   AtomicReference<T> draggedItemReference) {
            this.dataFormat = dataFormat;
            this.configurationPanel = configurationPanel;
            this.draggedItemReference = draggedItemReference;

            // Each cell adds the application style sheet so the drag style classes apply.
            getStylesheets().add(JavaFxController.STYLE_SHEET);

            // A drag can start only from the panel's drag region, but drops are accepted anywhere
            // on the panel.
            configurationPanel.getDragRegion().setOnDragDetected(event -> onDragDetected(event));
            configurationPanel.setOnDragOver(event -> onDragOver(event));
            configurationPanel.setOnDragEntered(event -> onDragEntered(event));
            configurationPanel.setOnDragExited(event -> onDragExited(event));
            configurationPanel.setOnDragDropped(event -> onDragDropped(event));
            configurationPanel.setOnDragDone(event -> onDragDone(event));

            // Stores the expanded state under the item the cell shows at that moment, so it is
            // restored when the item is rendered again.
            configurationPanel.expandedProperty().addListener((observable, oldValue, newValue) -> {
                T item = getItem();
                if (item != null) {
                    expandedMap.put(item, newValue);
                }
            });

            // The drag image is sized from the panel's width and height, which remain zero until
            // the panel has been laid out.
            Platform.runLater(configurationPanel::layout);
        }

        public P getConfigurationPanel() {
            return configurationPanel;
        }

        /**
         * Starts a move gesture using a snapshot of the panel as the drag image, and records the
         * dragged item in the shared reference.
         */
        private void onDragDetected(MouseEvent e) {
            ClipboardContent content = new ClipboardContent();
            // Only the hashCode goes on the dragboard. It marks the gesture with this cell type's
            // format, while the shared reference carries the real item.
            content.put(dataFormat, getItem().hashCode());
            SnapshotParameters params = new SnapshotParameters();

            WritableImage dragImage =
                    new WritableImage((int) configurationPanel.getWidth(), (int) configurationPanel.getHeight());
            WritableImage snapshot = configurationPanel.snapshot(params, dragImage);

            Dragboard dragBoard = configurationPanel.startDragAndDrop(TransferMode.MOVE);
            dragBoard.setContent(content);
            // The offset puts the cursor at the horizontal centre of the image, half its height
            // above the top edge.
            dragBoard.setDragView(snapshot, snapshot.getWidth() / 2d, -snapshot.getHeight() / 2d);
            draggedItemReference.set(getItem());

            configurationPanel.getStyleClass().add("channel-configuration-panel--dragged");
            e.consume();
        }

        /**
         * Clears the dragboard and the shared reference only after a completed move. For any other
         * outcome, the reference keeps the last dragged item.
         */
        private void onDragDone(DragEvent e) {
            configurationPanel.getStyleClass().remove("channel-configuration-panel--dragged");

            if (e.getTransferMode() == TransferMode.MOVE) {
                e.getDragboard().clear();
                draggedItemReference.set(null);
            }

            e.consume();
        }

        /**
         * Empty cells ignore drops. Since the data formats differ per cell class, a channel drag
         * cannot be dropped on a state cell.
         */
        private void onDragDropped(DragEvent e) {
            if (getItem() == null) {
                return;
            }

            boolean success = false;

            Dragboard dragBoard = e.getDragboard();
            if (dragBoard.hasContent(dataFormat)) {
                success = finalizeDragDropped(e, draggedItemReference.get());
            }

            e.setDropCompleted(success);
            e.consume();
        }

        protected abstract boolean finalizeDragDropped(DragEvent e, T draggedItem);

        /**
         * Compares by identity, so the cell showing the dragged item is not highlighted.
         */
        private void onDragEntered(DragEvent e) {
            if (getItem() != draggedItemReference.get()) {
                getStyleClass().add("channel-configuration-panel--dragover");
            }
            e.consume();
        }

        /**
         * Empties the shared wrapper and puts the panel back as the graphic, so the placeholder
         * disappears once the pointer leaves.
         */
        private void onDragExited(DragEvent e) {
            dragOverWrapper.setTop(null);
            dragOverWrapper.setBottom(null);
            dragOverWrapper.setCenter(null);
            setGraphic(configurationPanel);

            getStyleClass().remove("channel-configuration-panel--dragover");
            e.consume();
        }

        /**
         * Accepts a move only for this cell type's format on a non-empty cell. The wrapper is
         * installed once per hover, because the graphic check skips repeats.
         */
        private void onDragOver(DragEvent e) {
            if ((e.getGestureSource() != this) &&
                    e.getDragboard().hasContent(dataFormat) &&
                    getItem() != null) {
                e.acceptTransferModes(TransferMode.MOVE);
                if (getGraphic() != dragOverWrapper) {
                    dragOverWrapper.setBottom(dragOverPlaceholder);
                    dragOverWrapper.setCenter(configurationPanel);
                    setGraphic(dragOverWrapper);
                }
            }
            e.consume();
        }

        /**
         * Content is shown only as a graphic, so text is always cleared. Empty cells reset their
         * panel.
         */
        @Override
        protected void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);

            setPadding(Styles.INSETS_EMPTY);
            if (empty || item == null) {
                getConfigurationPanel().reset();
                setGraphic(null);
            }
            setText(null);
        }
    }

    /**
     * Shows one connected factory in a ConnectorPanel, with a delete callback and a marker for
     * connectors that are not in use.
     */
    private final class ConnectorListCell extends com.pelviria.roastingintelligence.ui.util.AbstractListCell<MeasurementSourceFactory> {

        private final ConnectorPanel viewer;

        ConnectorListCell() {
            viewer = new ConnectorPanel(PreferencesWindowController.this);
            getStylesheets().add(JavaFxController.STYLE_SHEET);
        }

        @Override
        protected void initViewer(MeasurementSourceFactory item) {
            if (item != null) {
                // The callback goes through deleteConnector, so removing a connector still asks
                // for confirmation when channels use it. The parameters may be null when the
                // factory has no entry.
                viewer.init(
                        item,
                        deviceParameters.get(item.getClass()),
                        () -> deleteConnector(item));
                updateNotUsedVisibility();
                setGraphic(viewer);
                setEditable(false);
            }
        }

        @Override
        protected void initEditor(MeasurementSourceFactory item) {
            // nothing to do
        }

        /**
         * The not-used marker is recomputed on every update, because channels and states can
         * change without the connector itself changing.
         */
        @Override
        protected void updateItem(MeasurementSourceFactory item, boolean empty) {
            super.updateItem(item, empty);

            if (item != null) {
                updateNotUsedVisibility();
            }
        }

        /**
         * Not used means no channel references the factory's class and none of its states is
         * enabled, which is the same rule as in getUnconnectedConnectors.
         */
        private void updateNotUsedVisibility() {
            boolean notUsedInChannels = getObservableChannels().stream()
                    .noneMatch(channel -> getItem().getClass().equals(channel.getSourceFactory()));
            boolean notUsedInStates = getObservableStates().stream()
                    .noneMatch(sc -> getItem()
                                            .getClass()
                                            .equals(sc.getState().getSourceFactory())
                                            && sc.isEnabled());
            viewer.setNotUsedVisible(notUsedInChannels && notUsedInStates);
        }
    }
}
