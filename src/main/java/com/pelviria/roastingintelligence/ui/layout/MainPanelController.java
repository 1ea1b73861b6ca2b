/*
 * Controller for the main window: initialize wires bindings, listeners, animations and list views
 * among the FXML-injected nodes, and other code then reaches those nodes through the getters and
 * pushes data in through the populate methods, updateStatusPanels and settingsChanged. The
 * connected, connected-override, auto-start factory and auto-start-ready properties are shared
 * state. They feed the start panel's status text, the disabling of the start buttons and the
 * warning style of the player bar. populateStatusPanel rebuilds channelStatusPanels, the labels
 * that updateStatusPanels later reaches through measurementHandlerManager. setStartPanelReference
 * rebuilds the statistics view and the between-batch chart from the selected profile and reference
 * roast.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.model.CombinedMeasure;
import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.model.notification.NotificationType;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.ui.JavaFxApplicationState;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.PermissionNotificationController;
import com.pelviria.roastingintelligence.ui.ToastNotificationController;
import com.pelviria.roastingintelligence.ui.chart.BetweenBatchChartWrapper;
import com.pelviria.roastingintelligence.ui.components.ChannelStatusLabel;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;
import com.pelviria.roastingintelligence.ui.components.ControlSliderToggleBar;
import com.pelviria.roastingintelligence.ui.components.ControlStateBar;
import com.pelviria.roastingintelligence.ui.components.ControlToggleBar;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.components.PercentageLabel;
import com.pelviria.roastingintelligence.ui.components.PopOverBubble;
import com.pelviria.roastingintelligence.ui.components.RadioToggleButton;
import com.pelviria.roastingintelligence.ui.components.ReferenceInfoPanel;
import com.pelviria.roastingintelligence.ui.components.SidebarButton;
import com.pelviria.roastingintelligence.ui.components.StatusDot;
import com.pelviria.roastingintelligence.ui.components.TimerLabel;
import com.pelviria.roastingintelligence.ui.components.TitledPaneRight;
import com.pelviria.roastingintelligence.ui.components.ToggleSwitch;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.handler.measurement.HandlerChainManager;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.ChartUtils;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import com.pelviria.roastingintelligence.ui.util.SlidingAnimation;
import com.pelviria.roastingintelligence.ui.util.Styles;
import com.pelviria.util.model.Unit;

import java.net.URL;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.RotateTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.event.WeakEventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

import org.controlsfx.control.PopOver;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.BetweenBatchModel;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Analysis;
import org.pelviria.roastingintelligence.model.BetweenBatchLog;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.ControlState;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
import org.pelviria.roastingintelligence.model.impl.LinearInterpolationCurveModel;
import org.pelviria.roastingintelligence.model.impl.OffsetCurveModel;
import org.pelviria.roastingintelligence.model.impl.RemoveDuplicatesCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.model.impl.TailCurveModel;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.CollectionUtil;
import org.pelviria.roastingintelligence.util.Measures;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.NanoTime;

/**
 * As a SettingsListener, settingsChanged rebuilds the channel status panel, the start panel and
 * the machine controls from the AppModel while keeping the two splitters' divider positions.
 */
public class MainPanelController implements Initializable, SettingsListener {
    public static final String ACTIVE_SLIDER_PROPERTY = "active-slider";
    /**
     * Style class that updateAutoStartStyle puts on bottomPanel and controlToggleBar while an
     * auto-start source factory is set but auto start is not ready, and removes otherwise.
     */
    private static final String WARNING_PLAYER_BAR_STYLE = "player-bar--warning";
    /**
     * Subtracted both in the channel container's max-height binding and in
     * handleChannelsStatusScaling, so the height the container allows and the height the status
     * panel is scaled into stay the same.
     */
    private static final double BLUR_SHADOW_DIAMETER = 6;
    @FXML private AnchorPane mainContainer;
    @FXML private BorderPane contentPanel;
    @FXML private BorderPane playerbarContainer;
    @FXML private BorderPane centerPanel;
    @FXML private VBox messagePanel;
    @FXML private VBox statusPanel;
    @FXML private GridPane bottomPanel;
    @FXML private AnchorPane sidebarMenu;
    @FXML private Button systemSidebarButton;
    @FXML private Label systemNorificationTag;
    @FXML private Button commentsSidebarButton;
    @FXML private SidebarButton productionSidebarButton;
    @FXML private SidebarButton tasksSidebarButton;
    @FXML private Label tasksTodoTag;
    @FXML private Button alarmsSidebarButton;
    @FXML private Label unacknowledgedTriggeredAlarmsTag;
    @FXML private SlidingPanel slidingPanel;
    @FXML private SystemSidebar systemSidebar;
    @FXML private ProductionSidebar productionPanel;
    @FXML private CommentsSidebar commentsSlidingPanel;
    @FXML private SupportSidebar supportSlidingPanel;
    @FXML private ControlToggleBar controlToggleBar;
    @FXML private VBox syncPanel;
    @FXML private TasksSidebar tasksSlidingPanel;
    @FXML private PreparationPanel preparationPanel;
    @FXML private AlarmsSidebar alarmsSlidingPanel;
    @FXML private SlidingPanel rightSlidingPanel;
    @FXML private MachineControlSidebar machineControlSlidingPanel;
    @FXML private Tab chartTab;
    @FXML private TitledPaneRight commentsPanel;
    @FXML private Button supportButton;
    @FXML private Button syncButton;
    @FXML private Button preferencesButton;
    @FXML private Button primaryButton;
    @FXML private ToggleSwitch replaySwitch;
    @FXML private StatusDot replayStatusDot;
    @FXML private Label replayStatusLabel;
    @FXML private HBox replayStatusContainer;
    @FXML private Button secondaryButton;
    @FXML private HBox switchProfilePanel;
    @FXML private Button switchProfileButton;
    @FXML private Label profileLabel;
    @FXML private TextFlow statusLabel;
    @FXML private HBox timerPanel;
    @FXML private TimerLabel betweenBatchTimerLabel;
    @FXML private TimerLabel timerLabel;
    @FXML private TimerLabel secondaryTimerLabel;
    @FXML private PercentageLabel percentageLabel;
    @FXML private SplitPane startPanel;
    @FXML private BorderPane leftStartPanel;
    @FXML private BorderPane rightStartPanel;
    @FXML private ScrollPane profilePanel;
    @FXML private StatisticsPanel statisticsPanel;
    @FXML private QualityPanel qualityPanel;
    @FXML private CommentsGrid commentsPreviewPanel;
    @FXML private BetweenBatchPanel betweenBatchPanel;
    @FXML private StackPane channelContainer;
    @FXML private SplitPane referencesToChannelsSplitter;
    @FXML private BorderPane noMachineMessageContainer;
    @FXML private VBox referenceSidebar;
    @FXML private VBox compactReferenceSidebar;
    @FXML private VBox channelGroupContainer;
    @FXML private Button selectMachineButton;
    @FXML private TitledPaneRight referencePanel;
    @FXML private ScrollPane referenceScrollPanel;
    @FXML private TilePane referenceContentPanel;
    @FXML private Button commentConfigurationButton;
    @FXML private VBox upcomingCommentsPanel;
    @FXML private GridPane controlPanel;
    @FXML private ControlSliderToggleBar sliderContainer;
    @FXML private ControlStateBar controlStateContainer;
    @FXML private ControlSlider gasControl;
    @FXML private ControlSlider airflowControl;
    @FXML private ControlSlider speedControl;
    @FXML private ControlSlider setTemperatureControl;
    @FXML private Separator machineControlSeparator;
    @FXML private SplitPane centerToRightSplitter;
    @FXML private Group scalableContent;
    @FXML private Label autoStartReadyIcon;


    /**
     * Stays null until setStartPanelReference builds a chart with the between-batch protocol on.
     * Each rebuild disposes the previous wrapper first, and disposeBetweenBatchChart resets the
     * field to null, which makes getBetweenBatchChart return null.
     */
    private BetweenBatchChartWrapper betweenBatchChartWrapper = null;
    /**
     * Attached to each new between-batch chart viewer through WeakEventHandler wrappers, so this
     * field is the strong reference that keeps the handler alive. It must be set before
     * setStartPanelReference for a newly built chart to receive the handler.
     */
    private PopOverHandler<CommentPopupContent> betweenBatchChartHandler = null;
    private RotateTransition syncAnimation;
    private MessageListener messageListener;
    /**
     * Set by setConnected and setDisconnected. Every start check in this class treats the machine
     * as reachable when either this or connectedOverrideProperty is true.
     */
    private final BooleanProperty connectedProperty = new SimpleBooleanProperty();
    private final BooleanProperty connectedOverrideProperty = new SimpleBooleanProperty();
    private String statusText;
    /**
     * Holds Scheduled and Roast objects side by side. Each populateProductionPanel overload
     * removes only entries of its own type, so one refresh never clears the other kind.
     */
    private final ObservableList<Object> observableProductionList = FXCollections.observableArrayList();
    private final ObservableList<Lot> observableBlendList = FXCollections.observableArrayList();
    private final ObservableList<WorkerTask> observableTasksList = FXCollections.observableArrayList();
    /**
     * Keyed by the untranslated channel name, in the order populateStatusPanel meets the visible
     * status channels. It is cleared on every rebuild.
     */
    private final Map<String, ChannelStatusLabel> channelStatusPanels = new LinkedHashMap<>();
    private double scalingResidualHeight = -1;
    /**
     * Non-null only while the auto-start mode is MACHINE_EVENT, because updateMachineControls sets
     * it to null in every other mode. Changes re-run updateAutoStartStyle and the start panel's
     * validation text.
     */
    private SimpleObjectProperty<Class<? extends MeasurementSourceFactory>> autoStartSourceFactory = new SimpleObjectProperty<>();
    /**
     * Bound in populateStartPanel to factory present and connected or overridden and preparation
     * valid. From then on setAutoStartReady throws, because JavaFX rejects set on a bound
     * property.
     */
    private SimpleBooleanProperty autoStartReady = new SimpleBooleanProperty();
    /**
     * Must be set through setMeasurementHandlerManager before updateStatusPanels runs, since that
     * method calls it for every channel and control state.
     */
    private HandlerChainManager measurementHandlerManager;

    /**
     * Called once by FXMLLoader after injection. It only wires the injected nodes to each other;
     * data arrives later through the populate methods and settingsChanged.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Keeps the content panel's bottom anchor equal to the player bar's height, so content
        // ends exactly where the bar begins; a bar that grows to 64 px anchors the content 64 px
        // above the bottom.
        playerbarContainer.heightProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                AnchorPane.setBottomAnchor(contentPanel, newValue.doubleValue());
            }
        });

        // Init tooltips for sidebar buttons
        sidebarMenu.lookupAll(".button").forEach((b) -> {
            // Buttons that already carry a tooltip keep it. Every other button gets one whose text
            // is bound to the button text, so a later text change also updates the tooltip.
            Button button = (Button) b;
            if (button.getTooltip() == null) {
                Tooltip tooltip = new Tooltip();
                tooltip.textProperty().bind(button.textProperty());
                button.setTooltip(tooltip);
            }
        });

        // Only pad the message panel while it shows a visible message
        messagePanel.paddingProperty().bind(Bindings.createObjectBinding(() -> {
            // Only the child list is a dependency, so the padding is recomputed when message boxes
            // are added or removed, such as by showMessagePanel and removeMessagePanel.
            return messagePanel.getChildren().stream().anyMatch(Node::isVisible) ? Styles.INSETS_SMALL : Styles.INSETS_EMPTY;
        }, messagePanel.getChildren()));

        // Build syncButton animation
        syncAnimation = new RotateTransition(Duration.millis(3500), syncButton.getGraphic());
        // Each cycle turns the sync icon by 350 degrees over 3.5 s and repeats without end.
        // Nothing here starts it; callers play and stop it through getSyncAnimation.
        syncAnimation.setCycleCount(Animation.INDEFINITE);
        syncAnimation.setByAngle(350);

        // Init production panel lists
        productionPanel.setProductionViewItems(observableProductionList);
        // The production sidebar shows these two lists directly, so the populate methods update
        // its views just by mutating them.
        productionPanel.setBlendViewItems(observableBlendList);

        // Init tasks panel lists
        tasksSlidingPanel.setTaskViewItems(observableTasksList);
        // Recounts open tasks on each list change: with five tasks of which two are open the tag
        // reads "2"; with none open it is hidden and keeps its last text.
        observableTasksList.addListener((ListChangeListener<WorkerTask>) c -> {
            long todoCount = observableTasksList.stream().filter(WorkerTask::isOpen).count();
            tasksTodoTag.setText(String.valueOf(todoCount));
            tasksTodoTag.setVisible(todoCount > 0);
        });

        // Binding managed to visible makes a hidden button give up its layout space, so the other
        // player bar items close the gap.
        primaryButton.managedProperty().bind(primaryButton.visibleProperty());
        secondaryButton.managedProperty().bind(secondaryButton.visibleProperty());

        // The supplier picks the mode from what centerPanel shows when it is asked: the sidebar
        // pushes the start panel aside but slides over any other center content.
        slidingPanel.setShrinkingPane(centerPanel, () -> {
            if (centerPanel.getCenter() == startPanel) {
                return SlidingAnimation.SlidingMode.SLIDE_AND_PUSH;
            } else {
                return SlidingAnimation.SlidingMode.SLIDE_OVER;
            }
        });

        // The right panel enters from the right and always pushes the center-to-right splitter
        // instead of covering it.
        rightSlidingPanel.setShrinkingPane(centerToRightSplitter, SlidingAnimation.SlidingDirection.RTL,
            () -> SlidingAnimation.SlidingMode.SLIDE_AND_PUSH);

        // The separator between sliders and state buttons only shows when both groups are visible.
        machineControlSeparator.visibleProperty().bind(sliderContainer.visibleProperty().and(controlStateContainer.visibleProperty()));

        controlToggleBar.setOnPreSliding(() -> {
            // Before the control bar slides, the splitter's current width is frozen by pinning min
            // and max width to it, and the original limits are stored in the splitter's own
            // property map.
            ObservableMap<Object, Object> properties = referencesToChannelsSplitter.getProperties();
            properties.put("minWidth", referencesToChannelsSplitter.getMinWidth());
            properties.put("maxWidth", referencesToChannelsSplitter.getMaxWidth());

            referencesToChannelsSplitter.setMinWidth(referencesToChannelsSplitter.getWidth());
            referencesToChannelsSplitter.setMaxWidth(referencesToChannelsSplitter.getWidth());
        });
        controlToggleBar.setOnPostSliding(() -> {
            // Restores the limits saved by the pre-sliding callback, so it depends on that
            // callback having run first for the same slide.
            ObservableMap<Object, Object> properties = referencesToChannelsSplitter.getProperties();

            referencesToChannelsSplitter.setMinWidth((double) properties.get("minWidth"));
            referencesToChannelsSplitter.setMaxWidth((double) properties.get("maxWidth"));
        });

        // The toggle bar gets the right sliding panel, the machine control sidebar and both
        // control containers to switch between.
        controlToggleBar.init(rightSlidingPanel, machineControlSlidingPanel, sliderContainer, controlStateContainer);

        switchProfileButton.setGraphic(Icon.EDIT.load());

        // The switch text and the separate status label show the same "Replay on" or "Replay off"
        // text, and the status dot follows the same on property.
        replaySwitch.managedProperty().bind(replaySwitch.visibleProperty());
        replaySwitch.textProperty().bind(Bindings.createStringBinding(() -> replaySwitch.isOn() ? Messages.m_("Replay on") : Messages.m_("Replay off"), replaySwitch.onProperty()));

        replayStatusContainer.visibleProperty().bind(replaySwitch.visibleProperty());

        replayStatusDot.statusProperty().bind(Bindings.createObjectBinding(() -> replaySwitch.isOn() ? StatusDot.Status.ON : StatusDot.Status.OFF, replaySwitch.onProperty()));

        replayStatusLabel.textProperty().bind(Bindings.createStringBinding(() -> replaySwitch.isOn() ? Messages.m_("Replay on") : Messages.m_("Replay off"), replaySwitch.onProperty()));

        // Each of these nodes frees its layout space when hidden, such as the secondary timer and
        // the upcoming comments panel.
        timerPanel.managedProperty().bind(timerPanel.visibleProperty());
        timerLabel.managedProperty().bind(timerLabel.visibleProperty());
        secondaryTimerLabel.managedProperty().bind(secondaryTimerLabel.visibleProperty());
        percentageLabel.managedProperty().bind(percentageLabel.visibleProperty());
        upcomingCommentsPanel.managedProperty().bind(upcomingCommentsPanel.visibleProperty());

        // Make compact reference sidebar visible when any titled pane is visible
        compactReferenceSidebar.visibleProperty().bind(referencePanel.visibleProperty().or(commentsPanel.visibleProperty()));

        // Update reference panel height and tile width when reference sidebar or content grid size is changed
        referenceSidebar.heightProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(this::updateReferencePanelHeight));
        // Tile width is (width - 1 - left and right padding - hgap × (columns - 1)) / columns. A
        // width of 401 with 8 px padding on each side, a 10 px gap and 2 preferred columns gives
        // (401 - 1 - 16 - 10) / 2 = 187. The update runs later on the FX thread instead of inside
        // the width change.
        referenceContentPanel.widthProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(() -> {
            Insets padding = referenceContentPanel.getPadding();
            double columnWidth = ((double) newValue - 1 -
                padding.getLeft() - padding.getRight() -
                referenceContentPanel.getHgap() * (referenceContentPanel.getPrefColumns() - 1)) / referenceContentPanel.getPrefColumns();
            referenceContentPanel.setPrefTileWidth(columnWidth);
        }));

        // Init custom tooltips for sidebar components
        JavaFxUtil.configureTooltips(sidebarMenu);
        // Sidebar menu and both sliding panels get the shared custom tooltip setup.
        JavaFxUtil.configureTooltips(slidingPanel);
        JavaFxUtil.configureTooltips(rightSlidingPanel);

        // Rescaling is deferred with runLater and skipped while no channels are shown, because
        // then the container holds the no-machine message instead.
        channelContainer.heightProperty().addListener((observable, oldValue, newValue) -> {
            if (channelGroupContainer.isVisible()) {
                Platform.runLater(this::handleChannelsStatusScaling);
            }
        });

        // With channels shown, the cap is the status panel's height plus the group's vertical
        // insets plus the replay row (spacing and height, if visible), minus the shadow diameter.
        // A 200 px status panel with 16 px insets and no replay row gives 210. Without channels
        // the container only needs the no-machine message's height. The listed dependencies do not
        // include the replay row's height or visibility.
        channelContainer.maxHeightProperty().bind(Bindings.createDoubleBinding(() -> {
            // shrink value by the BLUR_SHADOW_DIAMETER
            if (channelGroupContainer.isVisible()) {
                double snappedVerticalInsets = channelGroupContainer.snappedTopInset() + channelGroupContainer.snappedBottomInset();
                double replayStatusHeight = replayStatusContainer.isVisible() ? channelGroupContainer.getSpacing() + replayStatusContainer.getHeight() : 0;
                return statusPanel.getHeight() + snappedVerticalInsets + replayStatusHeight - BLUR_SHADOW_DIAMETER;
            }
            return noMachineMessageContainer.getHeight();
        }, statusPanel.heightProperty(), noMachineMessageContainer.heightProperty(), channelGroupContainer.visibleProperty()));

        // At least 80 px, or the group's own minimum if larger, while channels are shown;
        // otherwise exactly the no-machine message's height.
        channelContainer.minHeightProperty().bind(Bindings.createDoubleBinding(() -> channelGroupContainer.isVisible() ?
            Math.max(channelGroupContainer.getMinHeight(), 80) : noMachineMessageContainer.getHeight(), noMachineMessageContainer.heightProperty(), channelGroupContainer.minHeightProperty(), channelGroupContainer.visibleProperty()));

        // A freshly shown channel group is scaled on the next pulse, once its layout has been
        // computed.
        channelGroupContainer.visibleProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                Platform.runLater(this::handleChannelsStatusScaling);
            }
        });

        // Keep the channel group's minimum height in step with the status panel, capped at 240
        statusPanel.heightProperty().addListener((observable, oldValue, newValue) -> {
            // With a replay row, a 180 px status panel, 10 px spacing and a 30 px row give 220,
            // used as is; a 250 px status panel alone would be capped to 240.
            if (replayStatusContainer.isVisible()) {
                double h = statusPanel.getHeight() + /*boxes spacing*/ 10 + replayStatusContainer.getHeight();
                channelGroupContainer.setMinHeight(h < 240 ? h : 240);
            } else {
                channelGroupContainer.setMinHeight(statusPanel.getHeight() < 240 ? statusPanel.getHeight() : 240);
            }
        });

        // Double-clicking a divider resets it: the references pane collapses to 0, the right pane
        // closes at 1, and the start panel returns to a 45/55 split.
        JavaFxUtil.addDividerDoubleClickHandler(referencesToChannelsSplitter, 0, () -> referencesToChannelsSplitter.getDividers().get(0).setPosition(0));
        JavaFxUtil.addDividerDoubleClickHandler(centerToRightSplitter, 0, () -> centerToRightSplitter.getDividers().get(0).setPosition(1));
        JavaFxUtil.addDividerDoubleClickHandler(startPanel, 0, () -> startPanel.getDividers().get(0).setPosition(0.45));

        // The between-batch timer fades together with the between-batch chart, because it shares
        // the chart's opacity property.
        betweenBatchTimerLabel.opacityProperty().bind(betweenBatchPanel.chartOpacityProperty());
        JavaFxUtil.setDefaultLineSpacing(mainContainer);

        // Either auto-start property changing re-evaluates the warning style, as it depends on
        // both.
        autoStartReady.addListener((observable, oldValue, value) -> updateAutoStartStyle());
        autoStartSourceFactory.addListener((observable, oldValue, s) -> updateAutoStartStyle());

        // The icon follows autoStartReady only: a success icon while ready, a warning icon
        // otherwise.
        autoStartReadyIcon.graphicProperty().bind(Bindings.createObjectBinding(() ->
            getAutoStartReady() ? Icon.SUCCESS.load("icon--success") : Icon.WARNING.load("icon--warning"), autoStartReady));

        // The Ctrl+R accelerator that restores the between-batch chart zoom is registered only if,
        // when the scene is set, the left start panel has content and the between-batch panel has
        // a chart viewer. The viewer is looked up again when the key is pressed. Map.put replaces
        // any earlier action for that key combination in the scene.
        leftStartPanel.sceneProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && leftStartPanel.getCenter() != null && betweenBatchPanel.getChartViewer() != null) {
                newValue.getAccelerators().put(
                    KeyboardShortcut.CTRL_R.getKeyCodeCombination(),
                    () -> ChartUtils.restoreZoom(betweenBatchPanel.getChartViewer()));
            }
        });
    }


    /**
     * Works out the height left for the status panel inside the channel container: the container's
     * height minus the group's insets, the replay row and the shadow diameter. It shrinks the
     * panel to fit and never enlarges it.
     */
    private void handleChannelsStatusScaling() {
        double snappedVerticalInsets = channelGroupContainer.snappedTopInset() + channelGroupContainer.snappedBottomInset();
        double replayStatusHeight = replayStatusContainer.isVisible() ? channelGroupContainer.getSpacing() + replayStatusContainer.getHeight() : 0;

        // With a 220 px container, 16 px of insets and no replay row, 198 px remain; a 240 px
        // status panel is then scaled to 198/240 = 0.825.
        double newGroupHeight = channelContainer.getHeight() - snappedVerticalInsets - replayStatusHeight - BLUR_SHADOW_DIAMETER;

        // scale the status panel down to fit the available height, never up
        double scale = Math.min(1d, newGroupHeight / statusPanel.getHeight());

        // Scale transforms do not change a node's layout bounds, so statusPanel.getHeight() stays
        // the unscaled height and each call computes a fresh scale instead of compounding the last
        // one.
        statusPanel.setScaleX(scale);
        statusPanel.setScaleY(scale);
    }

    public RadioToggleButton getToggleButtonAlarmsManage() {
        return alarmsSlidingPanel.getToggleButtonAlarmsManage();
    }

    public RadioToggleButton getToggleButtonAlarmsLog() {
        return alarmsSlidingPanel.getToggleButtonAlarmsLog();
    }

    public BorderPane getContentPanel() {
        return contentPanel;
    }

    public GridPane getControlPanel() {
        return controlPanel;
    }

    public BorderPane getCenterPanel() {
        return centerPanel;
    }

    public VBox getMessagePanel() {
        return messagePanel;
    }

    public VBox getChannelStatusPanel() {
        return statusPanel;
    }

    public VBox getChannelGroupContainer() {
        return channelGroupContainer;
    }

    public SplitPane getStartPanel() {
        return startPanel;
    }

    public BetweenBatchPanel getBetweenBatchPanel() {
        return betweenBatchPanel;
    }

    public Button getSupportButton() {
        return supportButton;
    }

    public Button getSyncButton() {
        return syncButton;
    }

    public Button getPreferencesButton() {
        return preferencesButton;
    }

    public Button getPrimaryButton() {
        return primaryButton;
    }

    public Button getSecondaryButton() {
        return secondaryButton;
    }

    public Button getCommentsSidebarButton() {
        return commentsSidebarButton;
    }

    /**
     * Returns null when no between-batch chart exists, either before the first build or after
     * disposeBetweenBatchChart.
     */
    public CurveChart getBetweenBatchChart() {
        return (betweenBatchChartWrapper != null) ? betweenBatchChartWrapper.getChart() : null;
    }

    public SystemSidebar getSystemSidebar() {
        return systemSidebar;
    }

    public Button getSystemSidebarButton() {
        return systemSidebarButton;
    }

    public Label getSystemNotificationTag() {
        return systemNorificationTag;
    }

    public SlidingPanel getSlidingPanel() {
        return slidingPanel;
    }

    public ProductionSidebar getProductionPanel() {
        return productionPanel;
    }

    public CommentsSidebar getCommentsSlidingPanel() {
        return commentsSlidingPanel;
    }

    public AlarmsSidebar getAlarmsSlidingPanel() {
        return alarmsSlidingPanel;
    }

    public SupportSidebar getSupportSlidingPanel() {
        return supportSlidingPanel;
    }

    /**
     * Both lists come from the production sidebar's views, whose items were set in initialize to
     * this controller's observable lists.
     */
    public ListView<Object> getProductionList() {
        return productionPanel.getProductionView();
    }

    public ListView<Lot> getBlendList() {
        return productionPanel.getBlendView();
    }

    public TasksSidebar getTasksSidebar() {
        return tasksSlidingPanel;
    }

    /**
     * The live list shown in the tasks sidebar; changing it also updates the open-task tag through
     * the listener set up in initialize.
     */
    public ObservableList<WorkerTask> getTasksList() {
        return observableTasksList;
    }

    public SplitPane getCenterToRightSplitter() {
        return centerToRightSplitter;
    }

    public SplitPane getReferencesToChannelsSplitter() {
        return referencesToChannelsSplitter;
    }

    public TitledPane getReferencePanel() {
        return referencePanel;
    }

    public TilePane getReferenceContentPanel() {
        return referenceContentPanel;
    }

    public TitledPane getCommentsPanel() {
        return commentsPanel;
    }

    public Button getCommentConfigurationButton() {
        return commentConfigurationButton;
    }

    public VBox getUpcomingCommentsPanel() {
        return upcomingCommentsPanel;
    }

    /**
     * Built in initialize; callers decide when it plays or stops.
     */
    public Animation getSyncAnimation() {
        return syncAnimation;
    }

    public HBox getTimerPanel() {
        return timerPanel;
    }

    public Label getUnacknowledgedTriggeredAlarmsTag() {
        return unacknowledgedTriggeredAlarmsTag;
    }

    public Button getAlarmsSidebarButton() {
        return alarmsSidebarButton;
    }

    public SidebarButton getTasksSidebarButton() {
        return tasksSidebarButton;
    }

    public Button getSelectMachineButton() {
        return selectMachineButton;
    }

    /**
     * Over 500 ms, run in parallel, the timer panel shrinks to 80 %, slides from 120 px to a tenth
     * of its width (30 px for a 300 px panel), and the main timer fades to half opacity. The
     * between-batch label is managed at once, so layout reserves its space, but it becomes visible
     * only when the animation finishes.
     */
    public void showBetweenBatchTimer(long initialTime) {
        Duration duration = Duration.millis(500);
        ScaleTransition shrinkTransition = new ScaleTransition(duration, timerPanel);
        shrinkTransition.setToX(.8);
        shrinkTransition.setToY(.8);

        betweenBatchTimerLabel.setTime(initialTime);
        betweenBatchTimerLabel.setManaged(true);

        timerPanel.setTranslateX(120);
        TranslateTransition shiftTransition = new TranslateTransition(duration, timerPanel);
        shiftTransition.setToX(timerPanel.getWidth() * .1);
        FadeTransition fadeTransition = new FadeTransition(duration, timerLabel);
        fadeTransition.setToValue(.5);

        ParallelTransition parallelTransition = new ParallelTransition(shrinkTransition, shiftTransition, fadeTransition);
        parallelTransition.setOnFinished(event -> betweenBatchTimerLabel.setVisible(true));
        parallelTransition.play();
    }

    /**
     * Undoes right away, without animation, every property showBetweenBatchTimer changed, so a
     * later show starts again from scale 1, no shift and full opacity.
     */
    public void hideBetweenBatchTimer() {
        betweenBatchTimerLabel.setVisible(false);
        betweenBatchTimerLabel.setManaged(false);
        betweenBatchTimerLabel.setTime(0L);

        // Reset component properties
        timerPanel.setScaleX(1);
        timerPanel.setScaleY(1);
        timerPanel.setTranslateX(0);
        timerLabel.setOpacity(1);
    }

    public TimerLabel getBetweenBatchTimerLabel() {
        return betweenBatchTimerLabel;
    }

    public TimerLabel getTimerLabel() {
        return timerLabel;
    }

    public TimerLabel getSecondaryTimerLabel() {
        return secondaryTimerLabel;
    }

    public PercentageLabel getPercentageLabel() {
        return percentageLabel;
    }

    public HBox getSwitchProfilePanel() {
        return switchProfilePanel;
    }

    public Button getSwitchProfileButton() {
        return switchProfileButton;
    }

    public Label getProfileLabel() {
        return profileLabel;
    }

    public TextFlow getStatusLabel() {
        return statusLabel;
    }

    public ToggleSwitch getReplaySwitch() {
        return replaySwitch;
    }

    public ControlSlider getGasControl() {
        return gasControl;
    }

    public ControlSlider getAirflowControl() {
        return airflowControl;
    }

    public ControlSlider getSpeedControl() {
        return speedControl;
    }

    public ControlSliderToggleBar getSliderContainer() {
        return sliderContainer;
    }

    public ControlStateBar getControlStateContainer() {
        return controlStateContainer;
    }

    public ControlSlider getSetTemperatureControl() {
        return setTemperatureControl;
    }

    public PreparationPanel getPreparationPanel() {
        return preparationPanel;
    }

    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    public ControlToggleBar getControlToggleBar() {
        return controlToggleBar;
    }

    public void setConnected(String text) {
        connectedProperty.set(true);
        // Both connection methods publish under the same "system-status-connection" key, a success
        // notification on connect and an error on disconnect, and flip connectedProperty, which
        // the start panel bindings depend on.
        RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class).publish(Notification.of(NotificationType.SUCCESS, text), "system-status-connection");
    }

    public void setDisconnected(String text) {
        connectedProperty.set(false);
        RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class).publish(Notification.of(NotificationType.ERROR, text), "system-status-connection");
    }

    public boolean isConnectedOverride() {
        return connectedOverrideProperty.get();
    }

    /**
     * While set, the start buttons, the auto-start readiness and the validation text act as if the
     * machine were connected.
     */
    public void setConnectedOverride(boolean connectedOverride) {
        connectedOverrideProperty.set(connectedOverride);
    }

    public Label getAutoStartReadyIcon() {
        return autoStartReadyIcon;
    }

    public SimpleBooleanProperty autoStartReadyProperty() {
        return autoStartReady;
    }

    public boolean getAutoStartReady() {
        return autoStartReady.get();
    }

    /**
     * Only usable before populateStartPanel binds the property; after that JavaFX throws on set.
     */
    public void setAutoStartReady(boolean autoStartReady) {
        this.autoStartReady.set(autoStartReady);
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

    public Map<String, ChannelStatusLabel> getChannelStatusPanels() {
        return channelStatusPanels;
    }

    public ControlSlider getControlSlider(String controlMeasurement) {
        // The three airflow-type measurements share one slider, matching how updateMachineControls
        // decides its visibility. Every other name, "gasControl" and unknown ones alike, falls
        // back to the gas slider, and a null name throws NullPointerException as a switch on a
        // null String does.
        return switch (controlMeasurement) {
            case "airflowControl", "drumPressureControl", "fanSpeedControl" -> getAirflowControl();
            case "drumSpeedControl" -> getSpeedControl();
            case "setTemperatureControl" -> getSetTemperatureControl();
            default -> getGasControl();
        };
    }

    public HandlerChainManager getMeasurementHandlerManager() {
        return measurementHandlerManager;
    }

    public void setMeasurementHandlerManager(HandlerChainManager measurementHandlerManager) {
        this.measurementHandlerManager = measurementHandlerManager;
    }

    public void populateProductionPanel(Collection<Scheduled> scheduledRoasts, JavaFxApplicationState state) {
        // Replaces only the Scheduled entries and keeps roasts. Open schedules are appended in the
        // collection's order, plus the one whose id matches the state's scheduled id even if it is
        // done, so the schedule currently in use stays listed.
        observableProductionList.removeIf(Scheduled.class::isInstance);
        scheduledRoasts.stream()
            .filter(e -> !e.isDone() || e.getId().equals(state.getScheduled()))
            .forEach(observableProductionList::add);
    }

    public void populateProductionPanel(Collection<Roast> roasts) {
        // Midnight of today in the system time zone. Roasts that started at or after it are kept,
        // and so are unsynced roasts of any date.
        Instant midnight = LocalDate.now().atStartOfDay(ZoneOffset.systemDefault()).toInstant();
        observableProductionList.removeIf(Roast.class::isInstance);
        // Sorting by the reversed comparator and then inserting each roast at index 0 leaves the
        // roasts at the front in the comparator's own order: reversed order C, B, A becomes [C],
        // then [B, C], then [A, B, C], ahead of any scheduled entries.
        roasts.stream()
            .filter(e -> !e.getStartDate().toInstant().isBefore(midnight) || !e.isSynced())
            .sorted(Collections.reverseOrder(new Roast.DateComparator()))
            .forEach(e -> observableProductionList.add(0, e));
    }

    public void populateTasksPanel(Collection<WorkerTask> tasks) {
        // setAll replaces the whole content in one change, which fires the open-task count
        // listener once.
        observableTasksList.setAll(tasks);
    }

    /**
     * Wires the start panel: the preparation panel is initialized, the status text is bound to a
     * validation message, and the start buttons and autoStartReady are bound to connection,
     * validity and permission. Each call replaces the earlier bindings, because bind drops a
     * previous binding, and clears the status label before adding the new text node.
     */
    @SuppressWarnings("unchecked")
    public void populateStartPanel(AppModel appModel,
                                   Runnable showMachinePreferences,
                                   ReadOnlyBooleanProperty riPermissionGranted) {
        preparationPanel.autoStartSourceFactoryProperty().bind(autoStartSourceFactory);

        preparationPanel.init(appModel);
        ObservableValue<? extends String> preparationValidationMessage = preparationPanel.createValidationMessageBinding();

        Collection<Observable> dependencies = new ArrayList<>();
        dependencies.add(preparationValidationMessage);
        dependencies.add(autoStartReady);
        dependencies.add(autoStartSourceFactory);
        dependencies.add(connectedProperty);
        dependencies.add(connectedOverrideProperty);

        // Messages are checked in order: missing or deleted machine; then, without auto start,
        // "not connected" only when preparation is otherwise valid, else the preparation message,
        // which is empty when everything is valid. With auto start the order is a prefixed
        // preparation error, then "not connected", then "not ready", and finally the ready
        // message. The binding is recomputed only when one of the collected dependencies changes,
        // not when the selected machine changes.
        ObservableValue<? extends String> validationMessage = Bindings.createStringBinding(() -> {
            Machine machine = appModel.getSelectedMachine();
            boolean deletedMachine = machine != null && !appModel.getData().getMachines().containsKey(machine.getId());
            boolean noMachine = machine == null;
            if (deletedMachine || noMachine) {
                return Messages.m_("NoMachineAccess");
            }
            Class<? extends MeasurementSourceFactory> sourceFactory = getAutoStartSourceFactory();
            if (sourceFactory == null) {
                // without auto start, report a missing connection only if there is no validation error
                if (preparationValidationMessage.getValue().isEmpty() && !connectedProperty.get() && !connectedOverrideProperty.get()) {
                    return Messages.m_("MachineNotConnected");
                }
                return preparationValidationMessage.getValue();
            }

            if (!preparationValidationMessage.getValue().isEmpty()) {
                return Messages.m_("AutoStartNotReadyMessage") + ": " + preparationValidationMessage.getValue();
            }
            if (!connectedProperty.get() && !connectedOverrideProperty.get()) {
                return Messages.m_("MachineNotConnected");
            }

            if (!getAutoStartReady()) {
                return Messages.m_("AutoStartNotReadyMessage");
            }

            // after all error messages default message should be filled in
            String autoStartReadyMessage = Messages.m_("AutoStartReadyMessage", sourceFactory);
            // If formatting the ready message with the factory yields the same text as without it,
            // the argument added nothing and the plain message is shown; otherwise both are joined
            // as "plain: formatted".
            if (autoStartReadyMessage.equals(Messages.m_("AutoStartReadyMessage"))) {
                return Messages.m_("AutoStartReadyMessage");
            }
            return Messages.m_("AutoStartReadyMessage") + ": " + autoStartReadyMessage;
        }, dependencies.toArray(new Observable[0]));

        // Runs on every populateStartPanel call; the check inside skips the warning while a toast
        // with the same tag is still open.
        notifyIfDeletedMachine(appModel, showMachinePreferences);

        Text text = new Text();
        text.getStyleClass().add("heading");
        // The status text is bound, so it follows the validation binding without further calls.
        text.textProperty().bind(validationMessage);
        statusLabel.getChildren().clear();
        statusLabel.getChildren().add(text);

        // disable the start buttons when not connected or the preparation is invalid
        primaryButton.disableProperty().bind(Bindings.and(connectedProperty.not(), connectedOverrideProperty.not())
            .or(preparationPanel.createValidationBinding(appModel))
            .or(riPermissionGranted.not()));
        // Primary and secondary buttons are disabled when the machine is neither connected nor
        // overridden, or when the preparation validation binding is true, which therefore means
        // invalid. Only the primary button also requires the permission property to be granted.
        secondaryButton.disableProperty().bind(Bindings.and(connectedProperty.not(), connectedOverrideProperty.not())
            .or(preparationPanel.createValidationBinding(appModel)));
        // For example, factory set, override on and preparation valid gives ready even with no
        // connection; a null factory gives not ready whatever else holds.
        autoStartReady.bind(autoStartSourceFactory.isNotNull().and(Bindings.or(connectedProperty, connectedOverrideProperty))
            .and(preparationPanel.createValidationBinding(appModel).not()));
        preparationPanel.requestFocus();
    }

    /**
     * Publishes a warning with a "select another machine" action when the selected machine is no
     * longer among the loaded machines. It does not publish while a toast with the same tag is
     * open, or when either singleton lookup returns null.
     */
    private static void notifyIfDeletedMachine(AppModel appModel, Runnable showMachinePreferences) {
        boolean toastAlreadyOpen = false;
        ToastNotificationController tnc = RoastingIntelligenceApp.retrieveSingleton(ToastNotificationController.class);
        if (tnc != null) {
            toastAlreadyOpen = tnc.isOpen("system-status-machine-deleted-tag");
        }

        if (!toastAlreadyOpen) {
            Machine machine = appModel.getSelectedMachine();
            // The fallback dash never reaches the message, since a deleted machine requires a
            // non-null machine; the name is wrapped in bold markup for the message text.
            String mName = "<b>" + (machine == null ? "–" : machine.getName()) + "</b>";
            boolean deletedMachine = machine != null && !appModel.getData().getMachines().containsKey(machine.getId());
            if (deletedMachine) {
                NotificationBusService nbs = RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);
                if (nbs != null) {
                    nbs.publish(Notification.builder(NotificationType.WARNING)
                        .withTitle(Messages.m_("Machine deleted"))
                        .withMessage(Messages.m_("The following machine was deleted from the web platform: {0}", mName))
                        .withProperty("tag", "system-status-machine-deleted-tag")
                        .withProperty("action", new ActionBuilder(Messages.m_("Select another machine"), showMachinePreferences).build())
                        .build(), "system-message");
                }
            }
        }
    }

    /**
     * Rebuilds the channel status panel from the channels visible in STATUS mode, pairing plain
     * channels two per row, then decides whether the group shows at all and updates the select
     * button text.
     */
    public void populateStatusPanel(AppModel appModel) {
        channelStatusPanels.clear();
        statusPanel.getChildren().clear();
        boolean condensedChannelStatus = appModel.getPreferences().isCondensedChannelStatus();
        // Condensed mode halves the spacing, from 16 to 8, in both the status panel and its
        // container.
        statusPanel.setSpacing(condensedChannelStatus ? 8 : 16);
        channelGroupContainer.setSpacing(condensedChannelStatus ? 8 : 16);

        int items = 0;
        ChannelStatusLabel firstOfAPair = null;
        // For channels in order P (primary), a, b, c, R (ROR), the panel becomes P, then a grid of
        // a and b, then c, then R, with a separator between neighbours. A plain channel waits in
        // firstOfAPair until a second plain channel arrives or a primary or ROR channel flushes
        // it.
        for (Channel channel : appModel.getVisibleChannels(Channel.Visibility.STATUS)) {
            javafx.scene.paint.Color javaFxColor = javafx.scene.paint.Color.rgb(channel.getColor().getRed(), channel.getColor().getGreen(), channel.getColor().getBlue());
            final ChannelStatusLabel channelStatusPanel = new ChannelStatusLabel(condensedChannelStatus);
            channelStatusPanel.setName(Messages.m_(channel.getName()));
            channelStatusPanel.setValueColor(javaFxColor);
            channelStatusPanel.setPrimaryValue(channel.isPrimary());
            channelStatusPanel.setRorVisible(channel.isRorEnabled());
            if (channel.isRorEnabled()) {
                // use the channel's color for the ROR value too
                channelStatusPanel.setRorColor(javaFxColor);
            }

            // channels that are neither primary nor show a ROR are laid out in pairs
            if (!channel.isRorEnabled() && !channel.isPrimary()) {
                if (firstOfAPair == null) {
                    firstOfAPair = channelStatusPanel;
                }
                else {
                    // items counts the elements placed so far, so the first element gets no
                    // separator above it.
                    addChannelSeparator(items++);
                    statusPanel.getChildren().add(createChannelsGrid(firstOfAPair, channelStatusPanel));
                    firstOfAPair = null;
                }
            }
            else { // a pending unpaired channel is added on its own first
                addChannelSeparator(items++);
                if (firstOfAPair != null) {
                    statusPanel.getChildren().add(firstOfAPair);
                    addChannelSeparator(items++);
                    firstOfAPair = null;
                }
                statusPanel.getChildren().add(channelStatusPanel);
            }
            // A later channel with the same name replaces the earlier map entry, while both labels
            // stay in the panel.
            channelStatusPanels.put(channel.getName(), channelStatusPanel);
        }
        if (firstOfAPair != null) { // a remaining unpaired channel is added on its own
            // Reached when an odd number of plain channels come last, or the only channel is
            // plain, in which case items is 0 and no separator is added.
            addChannelSeparator(items);
            statusPanel.getChildren().add(firstOfAPair);
        }

        // Hide status panel when there are no channels or no permission
        boolean permissionGranted = PermissionNotificationController.isRiPermissionGrantedForCurrentMachine(appModel);
        // The group shows only if a machine is selected, it has at least one channel, at least one
        // status element was built, and the current machine's permission is granted.
        boolean showStatusPanel = appModel.getSelectedMachine() != null &&
            appModel.getSelectedMachine().getChannels() != null &&
            appModel.getSelectedMachine().getChannels().length > 0 &&
            !statusPanel.getChildren().isEmpty() &&
            permissionGranted;
        channelGroupContainer.setVisible(showStatusPanel);
        // The button reads "Select measurements" when a machine is selected and permitted, and
        // "Select machine" in every other case.
        selectMachineButton.setText(appModel.getSelectedMachine() != null && permissionGranted ?
            Messages.m_("Select measurements") : Messages.m_("Select machine"));

        String propertyKey = "condensed-channel-status";
        ObservableMap<Object, Object> properties = referencesToChannelsSplitter.getProperties();
        // The first call only records the condensed flag in the splitter's property map. When a
        // later call sees it switch, the references divider is collapsed to 0 on the next pulse
        // and the new flag is stored. When reached through settingsChanged, that method's restore
        // runnable is posted afterwards and so runs after this one.
        if (!properties.containsKey(propertyKey)) {
            properties.put(propertyKey, condensedChannelStatus);
        }
        else if ((boolean) properties.get(propertyKey) != condensedChannelStatus) {
            Platform.runLater(() -> referencesToChannelsSplitter.getDividers().get(0).setPosition(0));
            properties.put(propertyKey, condensedChannelStatus);
        }
    }

    /**
     * For each channel, finds the sample nearest the current elapsed time, plus its ROR value if
     * enabled, and hands both to the handler chain; then passes each control state's value on the
     * same way.
     */
    public void updateStatusPanels(MeasurementModel model) {
        for (Channel channel : model.getChannels()) {
            CurveModel curveModel = model.getCurveModel(channel);
            // Milliseconds since the curve's zero point: a zero point 90.5 s ago gives 90500.
            Long referenceTime = NanoTime.currentTimeMillis() - curveModel.getZeroPoint().getTime();

            MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
            // Passes twice the source's sampling interval as the window, 2000 for a 1000 ms
            // interval. A null key, or a key whose value is null, leaves measure null.
            Long proximateKey = CollectionUtil.getProximateKey(curveModel.getValues(), referenceTime, 2 * sourceFactory.getSamplingInterval());
            Measure measure = null;
            if (proximateKey != null && curveModel.getValue(proximateKey) != null) {
                Double amount = curveModel.getValue(proximateKey);
                measure = new Measure(amount, curveModel.getUnit());
            }

            Measure rorMeasure = null;
            if (measure != null && channel.isRorEnabled()) {
                CurveModel rorModel = model.getRorModel(channel);
                // Try to use the time of the last step if the ROR curve model contains a RemoveDuplicatesCurveModel
                proximateKey = Optional.ofNullable(rorModel.getModel(RemoveDuplicatesCurveModel.class))
                    .map(RemoveDuplicatesCurveModel::getLastStepTime)
                    .orElse(proximateKey);
                // ROR is looked up only when a main value exists, so proximateKey is non-null
                // here. If the ROR model wraps a RemoveDuplicatesCurveModel whose last step time
                // is non-null, that time replaces the key; otherwise the main sample's key is
                // reused.
                if (rorModel.getValue(proximateKey) != null) {
                    Double rorAmount = rorModel.getValue(proximateKey);
                    rorMeasure = new Measure(rorAmount, rorModel.getUnit());
                }
            }

            // Either part may be null: measure when no sample is close enough, ROR when disabled
            // or missing at that key.
            CombinedMeasure combinedMeasure = new CombinedMeasure(measure, rorMeasure);

            measurementHandlerManager.propagateValues(channel, combinedMeasure);
        }

        // in order to update control states
        for (ControlState controlState : model.getControlStates()) {
            // Control states are propagated after all channels, each with the model's current
            // state.
            measurementHandlerManager.propagateValues(controlState, model.getState(controlState));
        }
    }

    /**
     * The argument is the number of elements already placed, so no separator is added before the
     * first one.
     */
    private void addChannelSeparator(int itemsCount) {
        if (itemsCount > 0) {
            Separator separator = new Separator(Orientation.HORIZONTAL);
            separator.getStyleClass().add("temperature-box-separator");
            statusPanel.getChildren().add(separator);
        }
    }

    private GridPane createChannelsGrid(ChannelStatusLabel firstChannel, ChannelStatusLabel secondChannel) {
        // Builds one row with two equal 50 % columns and a 16 px gap, both right-aligned and
        // filling their cells. The grid takes over the first label's preferred width, and both
        // labels return to computed width so they fill their columns.
        firstChannel.makeValueSpanColumns();
        secondChannel.makeValueSpanColumns();
        GridPane gridpane = new GridPane();
        gridpane.setHgap(16);
        gridpane.setVgap(0);
        gridpane.setPadding(Styles.INSETS_EMPTY);

        ColumnConstraints col0, col1;
        // -1 is USE_COMPUTED_SIZE for min, pref and max; the percentage width then splits the row
        // evenly.
        col0 = new ColumnConstraints(-1, -1, -1, Priority.ALWAYS, HPos.RIGHT, true);
        col0.setPercentWidth(50d);
        col1 = new ColumnConstraints(-1, -1, -1, Priority.ALWAYS, HPos.RIGHT, true);
        col1.setPercentWidth(50d);
        gridpane.getColumnConstraints().addAll(col0, col1);

        RowConstraints row = new RowConstraints(-1, -1, -1, Priority.NEVER, VPos.CENTER, true);
        gridpane.getRowConstraints().add(row);

        gridpane.setPrefWidth(firstChannel.getPrefWidth());
        // -1 restores computed preferred width, so the labels no longer force the width the grid
        // now carries.
        firstChannel.setPrefWidth(-1);
        secondChannel.setPrefWidth(-1);

        gridpane.add(firstChannel, 0, 0);
        gridpane.add(secondChannel, 1, 0);

        return gridpane;
    }

    public void setBetweenBatchChartHandler(PopOverHandler<CommentPopupContent> betweenBatchChartHandler) {
        this.betweenBatchChartHandler = betweenBatchChartHandler;
    }

    public void setStartPanelReference(Profile profile, AppModel appModel) {
        // A null profile changes nothing, so the start panel keeps whatever it showed before.
        if (profile == null) {
            return;
        }

        // Clean start panels
        rightStartPanel.setTop(null);
        // Both start panel slots are emptied first, so each branch below places only its own
        // content.
        leftStartPanel.setCenter(null);

        Unit tempUnit = appModel.getPreferences().getPreferredUnit(Unit.CELSIUS);
        Roast roast = appModel.getCurrentReference();
        Queue<Goal> goals = new LinkedList<>();
        // The profile's goals are copied into a fresh queue, so the statistics calls receive a
        // copy rather than the stored collection. The same queue goes to each call and finally to
        // addOtherGoals.
        if (appModel.getData().getGoals().containsKey(profile.getId()))  {
            goals.addAll(appModel.getData().getGoals().get(profile.getId()));
        }
        BetweenBatchLog betweenBatchLog = null;
        BetweenBatchModel betweenBatchModel = appModel.getBetweenBatchModel();

        statisticsPanel.reset(tempUnit);
        if (roast != null) {
            // The between-batch log is only looked up when a reference roast exists, so a non-null
            // log further down always comes with a non-null roast.
            betweenBatchLog = appModel.getData().getBetweenBatchLogs().get(roast.getLot().getId());
            statisticsPanel.init(roast);
            statisticsPanel.setNotes(roast.getNotes());
            statisticsPanel.setProfileNotes(profile.getNotes());
            statisticsPanel.addStatisticMeasure("chargeTemperature", roast, goals, Messages.m_("Charge") + " " + Messages.m_("beanTemperature"));
            for (String curveName : roast.getCurves().keySet()) {
                String chargeTemp = "chargeTemperature-" + curveName;
                // Adds one charge row per curve, keyed as "chargeTemperature-" plus the curve
                // name, for example "chargeTemperature-beanTemperature".
                statisticsPanel.addStatisticMeasure(chargeTemp, roast, Messages.m_("Charge") + " " + Messages.m_(curveName));
            }
            statisticsPanel.addStatisticCurveStart("gas", roast);
            statisticsPanel.addStatisticCurveStart("airflow", roast);
            statisticsPanel.addStatisticMeasure("ambientTemperature", roast);
            // Only the first comment whose event is "firstCrack" counts; with none, the
            // first-crack row is left out.
            RoastingComment firstCrackComment = roast.getComments().stream()
                .filter(c -> "firstCrack".equals(c.getEvent()))
                .findFirst().orElse(null);
            if (firstCrackComment != null) {
                statisticsPanel.addTime("firstCrack", firstCrackComment.getTime(), goals);
            }
            statisticsPanel.addTime("developmentTime", roast, goals);
            statisticsPanel.addStatisticMeasure("developmentTimeRatio", roast, goals);
            statisticsPanel.addTime("duration", roast.getDuration().longValue(), goals);
            statisticsPanel.addStatisticMeasure("endTemperature", roast, goals, Messages.m_("End") + " " + Messages.m_("beanTemperature"));
            for (String curveName : roast.getCurves().keySet()) {
                String endTemp = "endTemperature-" + curveName;
                statisticsPanel.addStatisticMeasure(endTemp, roast, Messages.m_("End") + " " + Messages.m_(curveName));
            }
            statisticsPanel.addStatisticMeasure("startWeight", roast.getStartWeight(), goals);
            statisticsPanel.addStatisticMeasure("endWeight", roast.getEndWeight(), goals);
            // The weight change is a fraction turned into percent: 0.15 becomes a 15 PERCENT
            // measure.
            statisticsPanel.addStatisticMeasure("weightLoss", new Measure(roast.getWeightChange() * 100, Unit.PERCENT), goals);
            statisticsPanel.addStatisticMeasure("roastValue", roast, goals);
            statisticsPanel.addStatisticMeasure("roastValue2", roast, goals);
            statisticsPanel.addOtherGoals(goals);

            commentsPreviewPanel.setTemperatureUnit(appModel.getPreferences().getUnit(Unit.CELSIUS));
            commentsPreviewPanel.reset();
            // The comments preview shows only when the roast has comments, laid against its
            // beanTemperature curve.
            if (!roast.getComments().isEmpty()) {
                Curve curve = roast.getCurves().get("beanTemperature");
                commentsPreviewPanel.setComments(roast.getComments(), curve);
                commentsPreviewPanel.setVisible(true);
            } else {
                commentsPreviewPanel.setVisible(false);
            }

            // Analysis is keyed by the reference roast's lot id, like the between-batch log.
            Analysis analysis = appModel.getData().getAnalyses().get(roast.getLot().getId());
            qualityPanel.setAnalysis(analysis, roast);
            qualityPanel.setBlendComponents(profile.getComponents(), appModel.getData());

            // With a reference the prepared profile panel is shown; without one a new info panel
            // is created on each call.
            rightStartPanel.setCenter(profilePanel);

        } else {
            ReferenceInfoPanel referenceInfoPanel = new ReferenceInfoPanel();
            referenceInfoPanel.getStyleClass().add("padding-top-right");
            rightStartPanel.setCenter(referenceInfoPanel);
        }

        // The preview button shows only for a reference that has curves; otherwise the preview
        // window is hidden as well.
        if (roast != null && !roast.getCurves().isEmpty()) {
            ReferenceChartPanel.updateWindow(appModel, roast);
            Button previewButton = statisticsPanel.getPreviewChartButton();
            previewButton.setVisible(true);
            previewButton.setOnAction((event) -> ReferenceChartPanel.showWindow(appModel, roast, previewButton));
        } else {
            statisticsPanel.getPreviewChartButton().setVisible(false);
            ReferenceChartPanel.hideWindow();
        }

        // With the between-batch protocol on, the preparation panel moves to the top of the right
        // panel and the between-batch panel fills the left one; with it off, the preparation panel
        // fills the left panel. A node has one parent at a time, so placing it in one slot removes
        // it from any other.
        if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
            rightStartPanel.setTop(preparationPanel);

            if (betweenBatchModel != null) {
                if (betweenBatchChartWrapper != null) {
                    // The previous wrapper is disposed before being replaced, so only one
                    // between-batch chart is alive at a time.
                    betweenBatchChartWrapper.dispose();
                }
                CurveChart betweenBatchChart = new CurveChart(1, null);
                betweenBatchChart.setValueAxisLabel(tempUnit, Messages.m_(tempUnit));
                betweenBatchChartWrapper = new BetweenBatchChartWrapper();
                betweenBatchChartWrapper.init(betweenBatchChart);
                // The chart is visible only while a profile is selected.
                betweenBatchChartWrapper.setVisible(appModel.getSelectedProfile() != null);
                if (betweenBatchChartHandler != null) {
                    // Weak wrappers let the chart viewer drop the handler once nothing else holds
                    // it; the field betweenBatchChartHandler keeps it alive as long as this
                    // controller.
                    betweenBatchChartWrapper.getChartViewer().addEventHandler(MouseEvent.MOUSE_PRESSED, new WeakEventHandler<>(betweenBatchChartHandler));
                    betweenBatchChartWrapper.getChartViewer().addEventHandler(MouseEvent.MOUSE_RELEASED, new WeakEventHandler<>(betweenBatchChartHandler));
                }

                for (Channel channel : betweenBatchModel.getChannels()) {
                    // Channels hidden from the chart are skipped.
                    if (!channel.isVisible(Channel.Visibility.CHART)) {
                        continue;
                    }
                    CurveModel curveModel = betweenBatchModel.getCurveModel(channel);
                    if (curveModel.getModel(LinearInterpolationCurveModel.class) != null) {
                        // Models that contain linear interpolation are also wrapped in a
                        // TailCurveModel given a supplier of the between-batch start time.
                        curveModel = new TailCurveModel(curveModel, () -> betweenBatchModel.getStartDate().getTime());
                    }
                    // Shifts every time so the between-batch start is 0: with start S, a sample at
                    // S + 45000 is plotted at 45000. Both suppliers read the start date when
                    // called, not when built.
                    curveModel = new OffsetCurveModel(curveModel, t -> t - betweenBatchModel.getStartDate().getTime());
                    betweenBatchChart.putPrimaryCurveModel(curveModel, channel.getColor());
                }

                if (betweenBatchLog != null && !betweenBatchLog.isEmpty()) {
                    Map<String, Curve> bblCurves = betweenBatchLog.getCurves(appModel.getActiveChannels());
                    for (Map.Entry<String, Curve> entry : bblCurves.entrySet()) {
                        // The log's curves are drawn in gray under reference and between-batch
                        // curve names, starting at the reference roast's start date and converted
                        // to the preferred unit when one is set.
                        java.awt.Color color = java.awt.Color.GRAY;
                        StandardCurveModel rootModel = new StandardCurveModel(Measures.curveNameForReference(Measures.curveNameForBetweenBatch(entry.getKey())), roast.getStartDate(), entry.getValue().getUnit());
                        rootModel.setValues(entry.getValue());
                        CurveModel model = rootModel;
                        Unit preferredUnit = appModel.getPreferences().getPreferredUnit(rootModel.getUnit());
                        if (preferredUnit != null) {
                            model = new ConverterCurveModel(model, preferredUnit);
                        }
                        betweenBatchChart.putPrimaryCurveModel(model, color);
                    }
                    betweenBatchChart.setPrimaryCurveName(Measures.curveNameForReference(Measures.curveNameForBetweenBatch("beanTemperature")));
                    // Markers frame the log: end of roast at 0, the lowest temperature where
                    // recorded, and the start of roast at the log's duration.
                    betweenBatchChart.addTimeMarker(0L, Messages.m_("End of roast"));
                    if (betweenBatchLog.getLowestTemperatureTime() != null) {
                        betweenBatchChart.addTimeMarkerAtCenter(betweenBatchLog.getLowestTemperatureTime(), Messages.m_("Lowest temperature"));
                    }
                    betweenBatchChart.addTimeMarkerAtBottom(betweenBatchLog.getDuration(), Messages.m_("Start of roast"));
                    for (RoastingComment comment : betweenBatchLog.getComments()) {
                        betweenBatchChart.addComment(comment, Defaults.COLOR_COMMENTS, "beanTemperature");
                    }
                }

                // The timer starts from the time already elapsed, 90000 ms for a between-batch
                // period that began 90 s ago. Without a between-batch model no show call is made
                // and the timer keeps its state.
                showBetweenBatchTimer(NanoTime.currentTimeMillis() - appModel.getBetweenBatchModel().getStartDate().getTime());
                betweenBatchPanel.setChart(betweenBatchChartWrapper);
            } else {
                betweenBatchPanel.setChart(null);
            }
            leftStartPanel.setCenter(betweenBatchPanel);
        } else {
            // Turning the protocol off removes the between-batch timer immediately.
            hideBetweenBatchTimer();
            leftStartPanel.setCenter(preparationPanel);
        }
    }

    public void initCommentsPanel(EnumSet<AppModel.Hint> hints) {
        // The hint shows only until it is closed once: closing adds COMMENTS to the caller's hint
        // set, so later calls with that set skip it. Until then, every call shows another bubble.
        if (!hints.contains(AppModel.Hint.COMMENTS)) {

            // The anchor is the center panel's middle in screen coordinates, taken now, before the
            // bubble is shown later on the FX thread.
            Point2D anchor = centerPanel.localToScreen(centerPanel.getWidth() / 2, centerPanel.getHeight() / 2);
            Platform.runLater(() -> {
                PopOverBubble.builder().closable(true).detachable(false)
                    .onClose(() -> hints.add(AppModel.Hint.COMMENTS))
                    .maximumWidth(360)
                    .withHeader(Messages.m_("Click anywhere on the chart to add a comment"), Icon.TIP.load("icon--muted"))
                    .withContent(Messages.m_("To add a comment simply click on the chart. The comment will appear at the exact time where you clicked. You can of course change the time if you want!"))
                    .build()
                    .showAt(centerPanel, PopOver.ArrowLocation.BOTTOM_CENTER, anchor.getX(), anchor.getY());
            });
        }
    }

    /**
     * Lets the reference scroll pane's viewport grow to half the sidebar's inner height, or to the
     * panel's maximum height if smaller, minus the panel's non-viewport height. Skipped while the
     * reference content is hidden.
     */
    public void updateReferencePanelHeight() {
        if (!referenceContentPanel.isVisible()) {
            return;
        }
        // The old minimum is cleared first, so the heights read below are not held up by the
        // previous value.
        referenceScrollPanel.setMinViewportHeight(0);

        Insets padding = compactReferenceSidebar.getPadding();
        double refSidebarHalfHeight = (referenceSidebar.getHeight() - padding.getTop() - padding.getBottom()) / 2;
        double refPanelMaxHeight = referencePanel.computeMaxHeight();

        double nonViewportHeight = referencePanel.getHeight() - referenceScrollPanel.getViewportBounds().getHeight();
        // A 800 px sidebar with 10 px padding above and below gives half 390; with a 500 px panel
        // maximum the target is 390. A 300 px panel with a 260 px viewport has 40 px of chrome, so
        // the minimum viewport becomes 350.
        referenceScrollPanel.setMinViewportHeight(Math.min(refSidebarHalfHeight, refPanelMaxHeight) - nonViewportHeight);
    }

    /**
     * Rebuilds everything that depends on preferences: status panel, preparation panel units and
     * weight, start panel reference and machine controls. Divider positions are read before the
     * rebuild and put back afterwards.
     */
    @Override
    public void settingsChanged(AppModel appModel) {
        // retrieving previous positions of dividers
        double ctrPosition = centerToRightSplitter.getDividers().get(0).getPosition();
        double rtcPosition = referencesToChannelsSplitter.getDividers().get(0).getPosition();

        populateStatusPanel(appModel);

        // restore the stored divider positions later on the FX thread
        Platform.runLater(() -> {
            // Posted after any divider collapse that populateStatusPanel posted, so the stored
            // positions win.
            referencesToChannelsSplitter.getDividers().get(0).setPosition(rtcPosition);
            centerToRightSplitter.getDividers().get(0).setPosition(ctrPosition);
        });

        // The start weight comes from the profile's batch size if set, else from the machine's
        // capacity, converted to the preferred weight unit; with neither, the current value stays.
        Unit weightUnit = appModel.getPreferences().getWeightUnit();

        preparationPanel.setUnit(weightUnit);
        preparationPanel.updateLotLabels(appModel);
        Profile profile = appModel.getSelectedProfile();
        Machine machine = appModel.getSelectedMachine();
        if (profile != null && profile.getBatchSize() != null) {
            preparationPanel.setStartWeight(profile.getBatchSize().toUnit(weightUnit).getAmount());
        } else {
            if (machine != null && machine.getCapacity() != null) {
                preparationPanel.setStartWeight(machine.getCapacity().toUnit(weightUnit).getAmount());
            }
        }
        // Returns early without a selected profile, leaving the start panel as it was.
        setStartPanelReference(appModel.getSelectedProfile(), appModel);

        updateMachineControls(appModel);
    }

    private void updateMachineControls(AppModel appModel) {
        // Every slider is initialized, but each is displayable only when one of its channels is
        // active. The airflow slider covers three channel names, just as getControlSlider maps
        // them.
        gasControl.init(appModel);
        setTemperatureControl.init(appModel);
        airflowControl.init(appModel);
        speedControl.init(appModel);

        boolean gasControlVisible = appModel.isChannelActive("gasControl");
        boolean setTemperatureControlVisible = appModel.isChannelActive("setTemperatureControl");
        boolean airflowControlVisible = appModel.isChannelActive("airflowControl") || appModel.isChannelActive("drumPressureControl") || appModel.isChannelActive("fanSpeedControl");
        boolean speedControlVisible = appModel.isChannelActive("drumSpeedControl");
        boolean slidersVisible = gasControlVisible || setTemperatureControlVisible || airflowControlVisible || speedControlVisible;

        boolean buttonsVisible = controlStateContainer.updateControls(appModel);
        // The control bar is told whether any slider and any state button is available, the latter
        // reported by the state container's update.
        controlToggleBar.controlsChanged(slidersVisible, buttonsVisible);

        gasControl.getToggle().setDisplayable(gasControlVisible);
        setTemperatureControl.getToggle().setDisplayable(setTemperatureControlVisible);
        airflowControl.getToggle().setDisplayable(airflowControlVisible);
        speedControl.getToggle().setDisplayable(speedControlVisible);

        airflowControl.initButtons();
        speedControl.initButtons();

        // Outside MACHINE_EVENT mode the factory becomes null, which turns off the auto-start
        // warning style and sends the validation text back to its plain start messages.
        setAutoStartSourceFactory(AppModel.AutoStartMode.MACHINE_EVENT.equals(appModel.getAutoStartMode()) ? appModel.getAutoStartSourceFactory() : null);

        // One preference places the buttons on top for all four sliders alike.
        boolean buttonsOnTop = appModel.getPreferences().isSliderControlButtonsOnTop();
        gasControl.setButtonsOnTop(buttonsOnTop);
        setTemperatureControl.setButtonsOnTop(buttonsOnTop);
        airflowControl.setButtonsOnTop(buttonsOnTop);
        speedControl.setButtonsOnTop(buttonsOnTop);
    }

    /**
     * Shows a message box at the bottom of the message panel and returns it for
     * removeMessagePanel. An existing box with the same text is removed first, so repeating a
     * message moves it to the end instead of stacking duplicates.
     */
    public MessageBox showMessagePanel(String message, String styleClass, Button button) {
        Iterator<Node> it = messagePanel.getChildren().iterator();
        while (it.hasNext()) {
            Node node = it.next();
            if (!(node instanceof MessageBox)) {
                continue;
            }
            MessageBox messageBox = (MessageBox) node;
            if (!messageBox.getText().equals(message)) {
                continue;
            }
            it.remove();
        }
        MessageBox messageBox = new MessageBox();
        // The box's default style classes are replaced by "info-message" plus the caller's class.
        messageBox.getStyleClass().clear();
        messageBox.getStyleClass().add("info-message");
        messageBox.getStyleClass().add(styleClass);
        messageBox.setText(message);
        if (button != null) {
            // A growing spacer pushes the optional button to the right edge. NEGATIVE_INFINITY is
            // USE_PREF_SIZE, so the button is never squeezed below its preferred width.
            Region spacer = new Region();
            spacer.setMinWidth(10);
            spacer.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(spacer, Priority.ALWAYS);
            button.setMinWidth(Double.NEGATIVE_INFINITY);
            button.getStyleClass().add("button--plain");
            messageBox.getChildren().add(spacer);
            messageBox.getChildren().add(button);
        }
        messagePanel.getChildren().add(messageBox);
        return messageBox;
    }

    public void removeMessagePanel(Pane messageBox) {
        // Removing a box that is no longer in the panel does nothing.
        messagePanel.getChildren().remove(messageBox);
    }

    /**
     * The contains checks keep the warning class from being added twice, since a style class list
     * accepts duplicates.
     */
    private void updateAutoStartStyle() {
        if (getAutoStartSourceFactory() != null && !getAutoStartReady()) {
            if (!bottomPanel.getStyleClass().contains(WARNING_PLAYER_BAR_STYLE)) {
                bottomPanel.getStyleClass().add(WARNING_PLAYER_BAR_STYLE);
            }
            if (!controlToggleBar.getStyleClass().contains(WARNING_PLAYER_BAR_STYLE)) {
                controlToggleBar.getStyleClass().add(WARNING_PLAYER_BAR_STYLE);
            }
        } else {
            bottomPanel.getStyleClass().remove(WARNING_PLAYER_BAR_STYLE);
            controlToggleBar.getStyleClass().remove(WARNING_PLAYER_BAR_STYLE);
        }
    }

    /**
     * The chart is detached from the panel before disposal, and the field is cleared so
     * getBetweenBatchChart returns null and the next rebuild has nothing old to dispose.
     */
    public void disposeBetweenBatchChart() {
        if (betweenBatchChartWrapper != null) {
            betweenBatchPanel.setChart(null);
            betweenBatchChartWrapper.dispose();
            betweenBatchChartWrapper = null;
        }
    }
}
