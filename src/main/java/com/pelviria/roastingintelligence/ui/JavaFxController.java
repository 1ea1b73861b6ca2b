package com.pelviria.roastingintelligence.ui;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.SystemProperties;
import com.pelviria.roastingintelligence.listener.CurvePredictionListener;
import com.pelviria.roastingintelligence.listener.FirstCrackPredictionListener;
import com.pelviria.roastingintelligence.listener.FlickPredictionListener;
import com.pelviria.roastingintelligence.model.ControlStateConfiguration;
import com.pelviria.roastingintelligence.model.alarms.AlarmTriggeringPhase;
import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.model.notification.NotificationType;
import com.pelviria.roastingintelligence.remote.SegmentTracker;
import com.pelviria.roastingintelligence.service.AlarmService;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.service.StorageService;
import com.pelviria.roastingintelligence.system.SystemSupport;
import com.pelviria.roastingintelligence.task.RoastReplayer;
import com.pelviria.roastingintelligence.task.control.WriteCommand;
import com.pelviria.roastingintelligence.ui.JavaFxApplicationState.Phase;
import com.pelviria.roastingintelligence.ui.audio.SoundManager;
import com.pelviria.roastingintelligence.ui.chart.BetweenBatchChartWrapper;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.CommentLabel;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.CommentPopupHeader;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;
import com.pelviria.roastingintelligence.ui.components.ControlToggleBar;
import com.pelviria.roastingintelligence.ui.components.KeyCodeCombinationLabel;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.components.PredictionPanel;
import com.pelviria.roastingintelligence.ui.components.QrCodeRenderer;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.roastingintelligence.ui.components.SidebarButton;
import com.pelviria.roastingintelligence.ui.components.TitledValueLabel;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.components.UserPanel;
import com.pelviria.roastingintelligence.ui.components.skin.AccessibleListViewSkin;
import com.pelviria.roastingintelligence.ui.handler.measurement.ChannelStatusHandler;
import com.pelviria.roastingintelligence.ui.handler.measurement.ChannelStatusHandlerAutoMode;
import com.pelviria.roastingintelligence.ui.handler.measurement.ChannelStatusHandlerGiesen;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlHandlerAuto;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlHandlerBase;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlHandlerGiesenGas;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlHandlerGiesenGasControl;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlHandlerManual;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlHandlerManualMeasurement;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlHandlerMode;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlStateBarHandler;
import com.pelviria.roastingintelligence.ui.handler.measurement.HandlerChainManager;
import com.pelviria.roastingintelligence.ui.handler.measurement.MeasurementHandler;
import com.pelviria.roastingintelligence.ui.layout.AlarmsSidebar;
import com.pelviria.roastingintelligence.ui.layout.BetweenBatchPanel;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.LoginWindowController;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.roastingintelligence.ui.layout.ProductionSidebar;
import com.pelviria.roastingintelligence.ui.layout.SupportSidebar;
import com.pelviria.roastingintelligence.ui.layout.preferences.ChartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.ConfigurationPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.GeneralPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.InterfacePreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.MeasurementPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.PrintPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.RorPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.SmartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.UnitPreferencesPage;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.AlarmsUtil;
import com.pelviria.roastingintelligence.ui.util.DelegatingBuilderFactory;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import com.pelviria.roastingintelligence.ui.util.ProgressMonitor;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.roastingintelligence.ui.util.Tours;
import com.pelviria.roastingintelligence.ui.util.VeilSupport;
import com.pelviria.roastingintelligence.ui.whatsnew.WhatsNewDialog;
import com.pelviria.roastingintelligence.util.DataUtil;
import com.pelviria.roastingintelligence.util.MinusPlusIterator;
import com.pelviria.roastingintelligence.util.RenamingThreadFactory;
import com.pelviria.util.model.Unit;
import com.segment.analytics.Analytics;
import com.sun.javafx.print.PrintHelper;
import jakarta.ws.rs.WebApplicationException;
import java.awt.Color;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;
import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.PageRange;
import javafx.print.Paper;
import javafx.print.PrintQuality;
import javafx.print.PrintResolution;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Skin;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.controlsfx.control.action.Action;
import org.ocpsoft.prettytime.PrettyTime;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.BetweenBatchManager;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.VersionChecker;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.CheckableSource;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.measurement.impl.GiesenPlcSourceFactory;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.BlendComponent;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.ControlState;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.model.impl.CombinedCurveModel;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
import org.pelviria.roastingintelligence.model.impl.LinearInterpolationCurveModel;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.OverwriteCurveModel;
import org.pelviria.roastingintelligence.model.impl.RemoveDuplicatesCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.model.impl.SkipCurveModel;
import org.pelviria.roastingintelligence.model.impl.SnapshotCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.model.impl.TailCurveModel;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.ui.chart.AreaAnnotation;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.BoolMap;
import org.pelviria.roastingintelligence.util.DateUtil;
import org.pelviria.roastingintelligence.util.FileComparator;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.MultiResourceBundle;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.pelviria.roastingintelligence.util.RoastFilters;

/**
 * The JavaFX front end: login, main window, roast recording (start, stop, finish), preferences, printing and sync.
 */
public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, AutoStartListener {

        /**
         * Stylesheet applied to the application's windows, with a separate one on macOS.
         */
        public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";
        /**
         * Preference key holding the lot IDs chosen for the last started roast, stored as an array
         * by startRoasting. proceedLogin reads it back and falls back to an empty array when
         * nothing was stored. switchToStartPanel uses it to preselect the lot fields, and logout
         * clears it so the next user starts with no lots preselected.
         */
        public static final String PREF_SELECTED_LOTS = "RoastingStartPanel.selectedLots";
        public static final String PREF_NOTIFICATION_INDEX = "notificationIndex";
        /**
         * Preference key for the identifier of the newest What's New page the user has already
         * seen. Reads default to -1, which installWhatsNewHandler treats as "nothing seen yet" and
         * which therefore always shows the dialog once. The dialog builders get a getter and a
         * setter lambda over this key, so the dialog itself updates the stored value.
         */
        public static final String PREF_WHATS_NEW_IDENTIFIER = "whatsNewIdentifier";
        /**
         * Name under which reference comments are attached to the chart and later removed from it.
         * It follows the same pattern setRoastingReference and removeReference use for reference
         * curves: the prefix "Perfect " plus the localized curve name, here for bean temperature.
         * A change to the prefix must be made in all three places, or reference comments stay on
         * the chart.
         */
        public static final String REFERENCE_CURVE_NAME = "Perfect " + Messages.m_("beanTemperature");
        private static final int CHART_STROKE_WIDTH = 2;

        /**
         * IDs under which windows register with WindowManager. Each window here is shown only when
         * register returns true for its ID, so these strings must stay unique per window kind.
         */
        private static final String KEYBOARD_SHORTCUTS_WINDOW_ID = "KEYBOARD_SHORTCUTS_WINDOW_ID";
        private static final String PREFERENCES_WINDOW_ID = "PREFERENCES_WINDOW_ID";
        private static final String WHATS_NEW_WINDOW_ID = "WHATS_NEW_WINDOW_ID";
        private static final String RESTART_APPLICATION_TITLE = "Restart application";

        private final Log log = LogFactory.getLog(JavaFxController.class);
        /**
         * Turns the last sync time into relative wording for the status notification that
         * onTimelineTick publishes once per second.
         */
        private final PrettyTime prettyTime = new PrettyTime();
        /**
         * One background thread for the blocking upload and download in syncData. Because it is
         * single-threaded, a second manual sync queues behind the first instead of running at the
         * same time.
         */
        private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("BlockingSync"));
        /**
         * One thread that takes the write commands handed over by roast replayers, so writes to
         * the control hardware run one after another in the order they were submitted.
         */
        private final ExecutorService controlExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("Control"));

        /**
         * Replayers started by replayRoasting. A non-empty set is what makes suspendRoasting
         * cancel the replay and schedule control resets. The copy-on-write set lets pauseReplayers
         * and suspendRoasting iterate while other code adds or clears entries.
         */
        private final Set<RoastReplayer> replayers = new CopyOnWriteArraySet<>();
        /**
         * Futures of scheduled control writes and replayer runs. roastingStarted and
         * suspendRoasting cancel every entry with cancel(false) and then clear the set, so no
         * pending write reaches the roaster after those points. A running write is allowed to
         * finish.
         */
        private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<>();

        private final RoastingIntelligenceApp application;
        /**
         * Shared UI state: phase, roast-in-progress, replay flags, the current schedule and the
         * events already auto-marked. Many bindings made in proceedLogin and switchToProgressPanel
         * observe it, so a phase change here is what enables, disables or hides buttons and
         * panels.
         */
        private final JavaFxApplicationState state = new JavaFxApplicationState();
        /**
         * Whether Shift was down at the last key press or release in the main scene.
         * showPreferences reads it to decide whether to show the demo options and then resets it
         * to false.
         */
        private final AtomicBoolean shiftDown = new AtomicBoolean();

        private final PreferencesStore preferences;
        private final AppModel appModel;
        private final RoastingManager roastingManager;
        private BetweenBatchManager betweenBatchManager; // initialized in proceedLogin()
        private final CsarConnection connection;
        private final SyncService syncService;
        private final ComponentManager componentManager;

        /**
         * The notification controllers each subscribe to their own topics in
         * initNotificationControllers. alarmController also owns the AlarmService that is attached
         * to each roast and detached in suspendRoasting.
         */
        private final AlarmController alarmController = new AlarmController();
        private final ToastNotificationController toastNotificationController = new ToastNotificationController();
        private final SystemNotificationController systemNotificationController = new SystemNotificationController();
        private final PermissionNotificationController permissionNotificationController = new PermissionNotificationController();
        private final BlendNotificationController blendNotificationController = new BlendNotificationController();
        /**
         * Bus through which this class publishes sync, status, roasting and blend notifications by
         * topic name. Which controller displays a given topic is decided only by the subscriptions
         * made in initNotificationControllers.
         */
        private final NotificationBusService notificationBusService = RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);

        /**
         * Created in proceedLogin through createMeasurementHub. It holds the measurement sources
         * that feed curve models, the status panels and the control sliders, and the roasting
         * model is attached to it while a roast runs.
         */
        private MeasurementHub measurementHub;
        /**
         * Model of the roast in progress, or null in the setup phase. It is written only on the FX
         * thread, in startRoasting and switchToStartPanel. Callbacks such as autoStop read it
         * before handing work to runLater and may run on other threads, hence volatile.
         */
        private volatile RoastingModel roastingModel;

        /**
         * Timeline that calls onTimelineTick every second; created by startTimeline and stopped by
         * stopTimeline and shutdown.
         */
        private Timeline timeline;
        private MainPanelController mainPanelController;
        private RoastChartWrapper roastChartWrapper;

        /**
         * Phase area annotations on the roast chart, keyed by the event that ends each phase:
         * "colorChange" for drying, "firstCrack" for Maillard and "end" for development. The map
         * is cleared whenever a comment changes or a new chart is created, so
         * updateModulationStages redraws the areas on the next tick.
         */
        private final Map<String, AreaAnnotation> eventAnnotations = new HashMap<>();
        /**
         * Optional callback set through setShutdownHook; shutdown runs it as its last step.
         */
        private Runnable shutdownHook;
        /**
         * Panel for editing start and end time, weights, roast values and notes after a roast
         * stops. Listeners added in initComponents turn its time edits into model offsets and
         * chart markers.
         */
        private FinishPanel finishPanel;
        /**
         * One-shot timer that warns when a roast runs past the maximum roasting time. Every call
         * of startStopRoastingTimer stops and replaces it, and it is null while no timer is
         * pending.
         */
        private Timeline stopRoastingTimer;
        // the list of lot IDs selected before roasting started
        private Long[] selectedLotIds;
        private Stage preferencesWindow;
        private Stage printWindow;
        private ButtonBarWindow roastInfoWindow;
        private AnchorPane mainPanel;
        private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel();
        /**
         * Popup for adding comments on the chart. switchToProgressPanel creates one per roast, and
         * switchToStartPanel hides and drops it. This field holds the only strong reference,
         * because the chart registers it through weak handlers.
         */
        private PopOverHandler<CommentPopupContent> commentPopOver;
        private Popup profilePopup;
        private PreferencesWindowController preferencesController;
        private PrintWindowController printWindowController;
        /**
         * Enabled properties of the prediction listeners of the current roast, kept so
         * switchToStartPanel can unbind them from the prediction panel when the roast view is torn
         * down.
         */
        private BooleanProperty curvePredictionEnabledProperty;
        private BooleanProperty firstCrackPredictionEnabledProperty;
        private BooleanProperty flickPredictionEnabledProperty;

        /**
         * Warnings collected at application start and passed to start(). After login they are
         * shown together as one closable warning message.
         */
        private List<String> setupWarnings;
        private ButtonBarWindow keyboardShortcutsWindow;
        private WhatsNewDialog startUpWhatsNewDialog = null;

        /**
         * Listeners that store the toggle button states. Each is created once, the first time
         * initSlidersLayout runs, and kept in a field so doClose can remove exactly these
         * instances.
         */
        private ChangeListener<Boolean> buttonsToggleButtonListener;
        private ChangeListener<Boolean> controlsToggleButtonListener;
        private ChangeListener<Boolean> slidersToggleButtonListener;
        /**
         * Stores the collaborators passed in and derives the sync service and the component
         * manager from them. The windows, panels and the measurement hub are built later, in
         * proceedLogin, only after the login succeeds.
         */
        public JavaFxController(RoastingIntelligenceApp application, PreferencesStore preferences, AppModel appModel,
                        RoastingManager roastingManager, CsarConnection connection) {
                this.application = application;
                this.preferences = preferences;
                this.appModel = appModel;
                this.roastingManager = roastingManager;
                this.connection = connection;
                syncService = new SyncService(connection, appModel);
                componentManager = new ComponentManager(preferences.getPreferences());
        }


        /**
         * Loads an FXML template from the classpath relative to this class. The resource bundle
         * combines the general messages with unit names and is wrapped so missing keys do not fail
         * the load. Callers read the root node and the controller from the returned loader. An
         * IOException becomes a RuntimeException, which aborts the calling setup step.
         */
        private FXMLLoader loadPage(String templateFile) {
                try {
                        URL fxmlResource = getClass().getResource(templateFile);
                        var fxmlLoader = new FXMLLoader(fxmlResource,
                                        new JavaFxUtil.FailSafeResourceBundle(
                                                        new MultiResourceBundle(Messages.getBundle(),
                                                                        Messages.forEnum(Unit.class))));

                        // The builder factory must be set before load(), because FXMLLoader
                        // consults it while it creates each element of the template.
                        fxmlLoader.setBuilderFactory(new DelegatingBuilderFactory());
                        fxmlLoader.load();
                        return fxmlLoader;
                } catch (IOException ex) {
                        throw new RuntimeException("Error loading page", ex);
                }
        }

        // Places the comment at its own time or, if that second is taken, at the nearest free second around it.
        private void addAutoComment(RoastingComment comment) {
                // Tries the comment's own time first and then the offsets the iterator yields,
                // each multiplied by 1000 ms. The loop ends at the first second with no comment.
                // If every candidate is taken, nothing is added and the event is not recorded as
                // auto-marked, so onTimelineTick may try again on a later tick.
                MinusPlusIterator minusPlusIterator = new MinusPlusIterator(10);
                long targetTime = comment.getTime();

                while (minusPlusIterator.hasNext()) {
                        if (roastingModel.getComment(targetTime) == null) {
                                roastingModel.addComment(new RoastingComment(targetTime, comment.getEvent(), comment.getText()));
                                // Recording the event is what keeps the auto-marking loop in
                                // onTimelineTick from adding the same event again on every
                                // following tick.
                                state.getAutoMarkedEvents().add(comment.getEvent());
                                break;
                        } else {
                                targetTime = comment.getTime() + minusPlusIterator.next() * 1000L;
                        }
                }
        }

        /**
         * Stops any earlier timeline first, so repeated calls never leave two tick loops running.
         * The new timeline repeats without end and calls onTimelineTick once per second until
         * stopTimeline is called.
         */
        private void startTimeline() {
                stopTimeline();
                timeline = new Timeline(new KeyFrame(Duration.seconds(1), event -> onTimelineTick(event)));
                timeline.setCycleCount(Timeline.INDEFINITE);
                timeline.play();
        }

        public void stopTimeline() {
                if (timeline != null) {
                        timeline.stop();
                }
        }

        /**
         * Chooses how the Stop button reacts. With stop confirmation enabled it gets a
         * ConfirmStopHandler, which needs a second click during a short countdown. Otherwise a
         * single click stops the roast at once.
         */
        private EventHandler<ActionEvent> createStopHandler() {
                if (appModel.getPreferences().isStopRoastingConfirmationEnabled()) {
                        return new ConfirmStopHandler(event -> onStopClicked(event));
                }
                return event -> stopRoastingAction(event);
        }

        /**
         * Resizes the upcoming-comments box to exactly commentsCount labels. Surplus labels are
         * removed from the end, existing ones are reused and missing ones appended. Index 0 is
         * styled as the past comment, index 1 as the current one, and all later labels get neither
         * style. Example: four labels shown and a count of 2 drops the last two and restyles the
         * first two.
         */
        private void initUpcomingCommentsPanel(final int commentsCount) {
                ObservableList<Node> commentLabels = mainPanelController.getUpcomingCommentsPanel().getChildren();
                while (commentLabels.size() > commentsCount) {
                        commentLabels.remove(commentLabels.size() - 1);
                }
                for (int i = 0; i < commentsCount; i++) {
                        final CommentLabel commentLabel;
                        if (i < commentLabels.size()) {
                                commentLabel = (CommentLabel) commentLabels.get(i);
                        } else {
                                commentLabel = new CommentLabel();
                                commentLabels.add(commentLabel);
                        }
                        // Both styles are removed first because a reused label may still carry the
                        // style of the position it had on an earlier tick.
                        commentLabel.removeContentStyleClass("comment-label--past");
                        commentLabel.removeContentStyleClass("comment-label--current");
                        if (i == 0) {
                                commentLabel.addContentStyleClass("comment-label--past");
                        } else if (i == 1) {
                                commentLabel.addContentStyleClass("comment-label--current");
                        }
                }
        }

        /**
         * Creates a menu item with text and action, adds it to the menu and returns it so callers
         * can bind its disable property. A null key combination leaves the item without an
         * accelerator.
         */
        private MenuItem addMenuItem(final Menu menu, final String text,
                        final KeyCodeCombination keyCodeCombination, final EventHandler<ActionEvent> event) {
                MenuItem menuItem = new MenuItem(text);
                if (keyCodeCombination != null) {
                        menuItem.setAccelerator(keyCodeCombination);
                }
                menuItem.setOnAction(event);
                menu.getItems().add(menuItem);
                return menuItem;
        }

        private MenuItem addMenuItem(final Menu menu, final String text,
                        final KeyboardShortcut shortcut, final EventHandler<ActionEvent> event) {
                return addMenuItem(menu, text, shortcut.getKeyCodeCombination(), event);
        }

        /**
         * The cast selects the KeyCodeCombination overload; the KeyboardShortcut overload would
         * call getKeyCodeCombination on the null.
         */
        private MenuItem addMenuItem(final Menu menu, final String text, final EventHandler<ActionEvent> event) {
                return addMenuItem(menu, text, (KeyCodeCombination) null, event);
        }

        private MenuItem addMenuSeparator(final Menu menu) {
                SeparatorMenuItem separator = new SeparatorMenuItem();
                menu.getItems().add(separator);
                return separator;
        }


        private void showPreferences(ActionEvent e) {
                showPreferences();
        }

        /**
         * Copies every current preference into the pages of the preferences window and shows it.
         * Nothing is written back here; that happens only when the user saves, through
         * savePreferences. Must run on the FX thread.
         */
        private void showPreferences() {
                assert Platform.isFxApplicationThread();


                // Holding Shift while opening asks for the demo options, which require a roast
                // file named demo-roast.json in the user's home directory.
                boolean showDemo = shiftDown.get();
                File demoFile = new File(FileUtils.getUserDirectory(),
                                "demo-roast.json");

                // Without the demo file an error names the expected file and folder, the Shift
                // flag is cleared and the window is not opened at all.
                if (showDemo && !demoFile.exists()) {
                        shiftDown.set(false);
                        JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), "File not found", String
                                        .format("Demo file to  simulate roast curve not found!\nPut a roast file named \"%s\" in your home directory (%s).",
                                                        "demo-roast.json",
                                                        FileUtils.getUserDirectoryPath()));
                        return;
                }


                // Group member data is refreshed before it is handed to the machine list of the
                // preferences window below.
                PermissionNotificationController.updateGroupsMembers(appModel, connection);
                Preferences jsonPreferences = appModel.getPreferences();

                UnitPreferencesPage unitPage = preferencesController.getPage(UnitPreferencesPage.class);

                ConfigurationPreferencesPage configurationPage = preferencesController
                                .getPage(ConfigurationPreferencesPage.class);

                unitPage.reset();

                preferencesController.setChannelOrder(appModel.getPreferences().getChannelOrder());
                // Demo options appear when Shift was held or the application already runs in demo
                // mode.
                configurationPage.setShowDemoOptions(showDemo || appModel.isDemoMode());
                configurationPage.setTimeLapseEnabled(jsonPreferences.isTimeLapseEnabled());

                unitPage.setWeightUnit(jsonPreferences.getWeightUnit());
                // Preferred units are looked up by a representative unit of their quantity:
                // CELSIUS yields the chosen temperature unit and PASCAL the chosen pressure unit.
                // updateAppModel and isRestartRequired read them the same way.
                unitPage.setTemperatureUnit(jsonPreferences.getPreferredUnit(Unit.CELSIUS));
                unitPage.setPressureUnit(jsonPreferences.getPreferredUnit(Unit.PASCAL));
                unitPage.setRoastValueUnit(jsonPreferences.getRoastValueUnit());
                unitPage.setRoastValue2Unit(jsonPreferences.getRoastValue2Unit());

                GeneralPreferencesPage generalPage = preferencesController.getPage(GeneralPreferencesPage.class);
                generalPage.setLocale(jsonPreferences.getLocale());
                ChartPreferencesPage chartPage = preferencesController.getPage(ChartPreferencesPage.class);
                InterfacePreferencesPage interfacePage = preferencesController.getPage(InterfacePreferencesPage.class);
                SmartPreferencesPage smartPage = preferencesController.getPage(SmartPreferencesPage.class);
                RorPreferencesPage rorPage = preferencesController.getPage(RorPreferencesPage.class);
                chartPage.setCommentingByTempEnabled(jsonPreferences.isCommentingByTemp());

                interfacePage.setTimerType(jsonPreferences.getTimerType());
                interfacePage.setStopRoastingConfirmationEnabled(jsonPreferences.isStopRoastingConfirmationEnabled());
                interfacePage.setSliderControlButtonsOnTop(jsonPreferences.isSliderControlButtonsOnTop());
                interfacePage.setCondensedChannelStatus(jsonPreferences.isCondensedChannelStatus());


                smartPage.setCurvePredictionEnabled(jsonPreferences.isCurvePredictionEnabled());
                smartPage.setFirstCrackEnabled(jsonPreferences.isFirstCrackPredictionEnabled());
                smartPage.setFlickPredictionEnabled(jsonPreferences.isFlickPredictionEnabled());
                smartPage.setSoundAlarmOnEventsEnabled(jsonPreferences.isSoundAlarmOnEventsEnabled());
                smartPage.setAlarmsToastNotificationEnabled(jsonPreferences.isAlarmsToastNotificationEnabled());
                smartPage.setAlarmSoundRepetitions(jsonPreferences.getAlarmsSoundRepetitions());
                smartPage.setAlarmSoundVolume(jsonPreferences.getAlarmsSoundVolume());


                interfacePage.setBetweenBatchProtocolEnabled(jsonPreferences.isBetweenBatchProtocolEnabled());
                interfacePage.setBetweenBatchProtocolEnabled(jsonPreferences.isBetweenBatchProtocolEnabled());

                rorPage.setRorSmoothing(jsonPreferences.getRorSmoothing());
                rorPage.setRor(jsonPreferences.getRor());

                // The machine list and the group members are loaded before setMachine, so the
                // current machine can be selected from the list and marked with whether the user
                // holds the RI permission for it.
                preferencesController.setMachines(appModel.getData().getMachines().values(),
                                appModel.getData().getGroupMembers());
                preferencesController.setMachine(appModel.getSelectedMachine(),
                                PermissionNotificationController.isRiPermissionGrantedForCurrentMachine(appModel));
                preferencesController.applyPreferences(appModel.getSelectedMachine(), jsonPreferences);
                // Connectors not yet connected are appended to the window's observable list;
                // updateAppModel later replaces the model's list with the window's list.
                preferencesController.getObservableConnectors().addAll(appModel.getUnconnectedConnectors());
                smartPage.setReplayEnabled(jsonPreferences.isReplayEnabled());
                smartPage.setResetGasThreshold(jsonPreferences.getResetGasThreshold());
                chartPage.setEventAutoMarkingEnabled(jsonPreferences.isEventAutoMarking());
                smartPage.setAutoDetectionEnabled(jsonPreferences.isAutoDetectionEnabled());
                smartPage.setAutoStartEnabled(jsonPreferences.isAutoStartEnabled());
                // The thresholds and the chart limits are cast to int because these pages take
                // whole numbers, so any fraction in the stored value is dropped when shown.
                smartPage.setStartThreshold((int) jsonPreferences.getStartThreshold());
                smartPage.setEndThreshold((int) jsonPreferences.getEndThreshold());
                chartPage.setChartXAxis(jsonPreferences.getTime());
                chartPage.setChartYAxisMin((int) jsonPreferences.getMinTemp());
                chartPage.setChartYAxisMax((int) jsonPreferences.getMaxTemp());
                chartPage.setChartRorMin((int) jsonPreferences.getMinRiseRate());
                chartPage.setChartRorMax((int) jsonPreferences.getMaxRiseRate());
                chartPage.setReferenceCommentHistoryHidden(jsonPreferences.isReferenceCommentHistoryHidden());
                chartPage.setGasCurveAsCommentsThreshold(jsonPreferences.getGasCurveAsCommentsThreshold());
                chartPage.setEnabledEventsPopup(jsonPreferences.getEnabledEventsPopup());
                chartPage.setEnabledEventsSidebar(jsonPreferences.getEnabledEventsSidebar());
                chartPage.setEnabledEventsChart(jsonPreferences.getEnabledEventsChart());
                chartPage.setPreFills(jsonPreferences.getPreFills());
                PrintPreferencesPage printPage = preferencesController.getPage(PrintPreferencesPage.class);
                printPage.setPrintLabelFontSize(jsonPreferences.getPrintFontSize());
                printPage.setPrintLabelQrCodePosition(jsonPreferences.getPrintQrCodePosition());
                printPage.setPrintLabelStyle(jsonPreferences.getPrintLabelStyle());
                printPage.setPrintTitleVisible(jsonPreferences.isPrintTitleVisible());
                printPage.setPrintDateFormatter(jsonPreferences.getPrintDateFormatter());
                printPage.setPrintLabelMapping(jsonPreferences.getPrintLabelMapping());


                generalPage.setResetHintsHandler(event -> clearHints(event));
                preferencesController.setSaveHandler(event -> savePreferencesAction(event));
                preferencesController.setCancelHandler(event -> hidePreferencesWindow(event));
                // Outside the SETUP phase the window is only partly editable. updateAppModel
                // matches this: while roasting it writes back only the chart axes.
                preferencesController.setDisablePartially(!JavaFxApplicationState.Phase.SETUP.equals(state.getPhase()));
                preferencesController.resetChangeLabels();


                // The window is shown only when WindowManager accepts the registration under its
                // ID.
                if (WindowManager.get().register(preferencesWindow, PREFERENCES_WINDOW_ID)) {
                        JavaFxUtil.showSafeStage(preferencesWindow, 870.0, 700.0, 0.0, 0.0, 32.0);
                }


                // Clears the Shift flag so a later opening without Shift does not show the demo
                // options again.
                shiftDown.set(false);
        }

        /**
         * Selecting the chart page before showing makes the window open on it.
         */
        private void showChartPreferences() {
                preferencesController.selectPage(ChartPreferencesPage.class);
                showPreferences();
        }

        /**
         * Opens the measurement page when a machine is selected and the user holds the RI
         * permission for it. Otherwise it closes the invalid-machine toast and opens the
         * configuration page, where another machine can be chosen.
         */
        private void showMachinePreferences() {
                if (appModel.getSelectedMachine() != null
                                && PermissionNotificationController.isRiPermissionGrantedForCurrentMachine(appModel)) {
                        preferencesController.selectPage(MeasurementPreferencesPage.class);
                } else {
                        closeMachineInvalidToast();
                        preferencesController.selectPage(ConfigurationPreferencesPage.class);
                }
                showPreferences();
        }

        /**
         * The menu and button variant always opens the configuration page, whatever machine is
         * selected.
         */
        private void showMachinePreferences(ActionEvent e) {
                preferencesController.selectPage(ConfigurationPreferencesPage.class);
                showPreferences(e);
        }

        /**
         * Decides whether saving needs a restart. A restart is needed when the temperature,
         * pressure or weight unit changes, when the selected machine changes, when any probe
         * channel's configuration changes, or when an enabled control state is supported by no
         * running source. The page values are compared with the stored preferences, so this must
         * run before updateAppModel writes them.
         */
        private boolean isRestartRequired() {
                UnitPreferencesPage unitPage = preferencesController.getPage(UnitPreferencesPage.class);
                appModel.getPreferences();

                // Units are compared by identity, which is enough for enum-like constants.
                boolean unitsChanged = (appModel.getPreferences().getTemperatureUnit() != unitPage
                                .getTemperatureUnit()) ||
                                (appModel.getPreferences().getPressureUnit() != unitPage.getPressureUnit()) ||
                                (appModel.getPreferences().getWeightUnit() != unitPage.getWeightUnit());

                // A machine cleared in the window gives a null ID, which differs from any stored
                // ID, so it counts as a change unless no machine was stored either.
                Long machineId = preferencesController.getMachine() != null
                                ? preferencesController.getMachine().getId()
                                : null;

                boolean machineChanged = !Objects.equals(machineId,
                                appModel.getPreferences().getSelectedMachineId());

                // Only channels with a probe are checked, through the per-channel overload below.
                boolean channelsChanged = preferencesController.getChannels().stream()
                                .filter(c -> Objects.nonNull(c.getSourceFactory()))
                                .anyMatch(c -> isRestartRequired(c, appModel.getChannel(c.getName())));

                // an enabled control state that no current measurement source supports needs a restart
                boolean statesChanged = !preferencesController.getStates().stream().filter(ControlStateConfiguration::isEnabled)
                                .allMatch(csc -> measurementHub.getMeasurementSources().stream()
                                                .map(MeasurementSource::getFactory)
                                                .anyMatch(f -> List.of(f.getSupportedStates(f.getParameters()))
                                                                .contains(csc.getState())));
                // Example for the control states: a state enabled in the window whose factory is
                // not among the sources currently loaded in the hub makes allMatch false, so a
                // restart is required to load that source.
                return unitsChanged || machineChanged || channelsChanged || statesChanged;
        }

    /**
     * Per-channel check. previousChannel is the stored channel of the same name, or null for a new
     * one. A channel without a probe never requires a restart.
     */
    private boolean isRestartRequired(Channel channel, Channel previousChannel) {
        // Only probes can have changed
        if (channel.getSourceFactory() != null) {
            // The time-lapse flag is global, so toggling it makes every probe channel report a
            // restart, even one whose own settings did not change.
            ConfigurationPreferencesPage configurationPage = preferencesController.getPage(
                    ConfigurationPreferencesPage.class);
            MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(
                    channel.getSourceFactory());

            // If time lapse was removed or added, restart is required
            if (appModel.getPreferences().isTimeLapseEnabled() != configurationPage.isTimeLapseEnabled()) {
                return true;
            }

            // New channel
            if (previousChannel == null) {
                return true;
            }

            // Source Factory changed
            if (channel.getSourceFactory() != previousChannel.getSourceFactory()) {
                return true;
            }

            // Device parameters changed
            if (!preferencesController.getDeviceParameters(channel.getSourceFactory()).equals(
                    sourceFactory.getParameters())) {
                // The parameters edited in the window are compared with those the factory
                // singleton currently holds; any difference needs the probe to be set up again.
                return true;
            }
        }

        return false;
    }

    /**
     * Validates the channels edited in the preferences window, sets up every probe and
     * control-state source that needs it and records their parameters, then applies all other
     * settings through updateAppModel and closes the window. It returns early, leaving the window
     * open, on a duplicate channel, a failed setup or a missing machine. A changed machine first
     * runs a blocking sync, and the window closes only when that sync succeeds.
     */
    private void savePreferences() {
        // Computed first, while the stored preferences are still unchanged, because the check
        // compares against them.
        appModel.setRestartRequired(isRestartRequired());

        // Remembered so the catch block below can restore the machine after an unexpected failure.
        Machine selectedMachine = appModel.getSelectedMachine();
        try {
            // Check for duplicate channels
            Set<Integer> hashCodes = new HashSet<>();
            // Channel names are collected in order, and duplicates are removed by the set.
            Set<String> channelOrder = new LinkedHashSet<>();
            for (Channel channel : preferencesController.getChannels()) {
                channelOrder.add(channel.getName());

                // Ignore empty channels
                if (channel.getSourceFactory() == null) {
                    continue;
                }

                // Ignore objects in the list which won't be persisted
                MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(
                        channel.getSourceFactory());
                // Factories with no channels are not persisted, so they are left out of the
                // duplicate check.
                if (sourceFactory.getChannelCount() == 0) {
                    continue;
                }

                // Identifies a channel by its index and its factory class. Two channels giving the
                // same value are refused with an error naming the channel, index and probe.
                // Example: two curves both set to index 1 of the same probe type give equal
                // values, so saving stops and the window stays open.
                int hashCode = 31 + channel.getIndex();
                hashCode = 31 * hashCode + channel.getSourceFactory().hashCode();
                if (hashCodes.contains(hashCode)) {
                    JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                            Messages.m_("Error saving preferences"),
                            Messages.m_("{0}: Duplicate use of channel {1} of {2}!",
                                    Messages.m_(channel.getName()),
                                    channel.getIndex(),
                                    Messages.m_(channel.getSourceFactory().getSimpleName())));
                    return;
                }
                hashCodes.add(hashCode);
            }

            // Setup the required probes
            Set<MeasurementSourceFactory> alreadySetup = new HashSet<>();
            // Parameters per factory, in the order factories are met; this map replaces the stored
            // source configurations.
            Map<String, Set<SourceParameter>> sourceConfigurations = new LinkedHashMap<>();
            // Second pass: a probe is set up only when its channel needs a restart; unchanged
            // probes still get their parameters recorded. A setup failure returns at once and
            // leaves the window open.
            for (Channel channel : preferencesController.getChannels()) {
                // Ignore empty channels
                if (channel.getSourceFactory() == null) {
                    continue;
                }

                MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(
                        channel.getSourceFactory());
                // The stored channel of the same name, or null for a new channel.
                Channel previousChannel = appModel.getChannel(channel.getName());

                // Do we need to do a restart
                if (isRestartRequired(channel, previousChannel)) {
                    // Configure the channel
                    if (setup(sourceFactory)) {
                        // Remembered so the control-state loop below does not set up the same
                        // factory again.
                        alreadySetup.add(sourceFactory);
                    } else {
                        // Leave preferences open
                        return;
                    }
                }

                // Store source configuration
                sourceConfigurations.put(sourceFactory.getClass().getSimpleName(),
                        preferencesController.getDeviceParameters(sourceFactory.getClass()));
            }

            // Setup the required probes for control states
            for (ControlStateConfiguration stateConfiguration : preferencesController.getStates()) {
                // Control states with a source are set up unconditionally, unless the channel loop
                // already set up that factory. Their parameters are recorded under the factory's
                // simple class name, like the channels'.
                ControlState controlState = stateConfiguration.getState();
                if (controlState.getSourceFactory() == null) {
                    continue;
                }
                MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(
                        controlState.getSourceFactory());

                if (alreadySetup.contains(sourceFactory)) {
                    continue;
                }

                // Configure the state
                if (!setup(sourceFactory)) {
                    // Leave preferences open
                    return;
                }

                // Store source configuration
                sourceConfigurations.put(sourceFactory.getClass().getSimpleName(),
                        preferencesController.getDeviceParameters(sourceFactory.getClass()));
            }


            // Update the model
            appModel.getPreferences().setSourceConfigurations(sourceConfigurations);

            // This check comes after the sources were set up and their configurations stored.
            // Returning here leaves the window open with those configurations already in the
            // preferences object.
            if (preferencesController.getMachine() == null) {
                JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                        Messages.m_("Error saving preferences"),
                        Messages.m_("Please select a machine!")
                );
                return;
            }

            // A different machine needs a full re-sync. The new machine is selected at once, and
            // the failure handler restores the old one.
            if (!preferencesController.getMachine().getId().equals(
                    appModel.getPreferences().getSelectedMachineId())) {
                // Captured for the failure handler of the task below.
                Machine oldMachine = appModel.getSelectedMachine();
                appModel.setSelectedMachine(preferencesController.getMachine());
                // Show a blocking task while sync is executed
                ProgressTask<Void> syncTask = new ProgressTask<>(application.getStage()) {
                    @Override
                    protected Void call() throws Exception {
                        // Pending roasts are uploaded before the data for the new machine is
                        // downloaded.
                        syncService.uploadRoastsBlocking();
                        syncService.syncDataBlocking();
                        return null;
                    }

                    @Override
                    protected void succeeded() {
                        log.info("Sync done");
                        updateAppModel();
                        closePreferences(appModel.isRestartRequired());
                    }

                    @Override
                    protected void cancelled() {
                        log.info("Syncing data cancelled");
                    }

                    @Override
                    protected void failed() {
                        // get() rethrows the task's failure. A cancellation is only logged; any
                        // other exception restores the old machine and picks an error message from
                        // its root cause.
                        try {
                            get(); // Rethrow the exception
                            log.info("Sync done");
                        } catch (CancellationException ex) {
                            log.info("Syncing data cancelled");
                        } catch (Exception ex) {
                            // Reset machine
                            appModel.setSelectedMachine(oldMachine);

                            if (log.isInfoEnabled()) {
                                log.info("Error syncing data: " + ex.getMessage());
                            } else if (log.isDebugEnabled()) {
                                log.debug("Error syncing data", ex);
                            }

                            // Find the root cause
                            Throwable cause = ex;
                            // Follows the chain of causes down to the innermost exception.
                            while (Objects.nonNull(cause.getCause())) {
                                cause = cause.getCause();
                            }

                            if (cause instanceof IOException) {
                                IOException ioException = (IOException) cause;

                                // Select correct error message
                                Class<?> clazz = ioException.getClass();
                                // Climbs the class hierarchy to the class directly below
                                // IOException, or to IOException itself. If that class is in the
                                // java.net package, the failure is reported as a missing internet
                                // connection; any other IOException is reported as an unreadable
                                // roast file. Example: ConnectException extends SocketException
                                // extends IOException, so SocketException is found, which is in
                                // java.net.
                                while (clazz != IOException.class && !clazz.getSuperclass().equals(IOException.class)) {
                                    clazz = clazz.getSuperclass();
                                }
                                if (clazz.getPackage().equals(SocketTimeoutException.class.getPackage())) {
                                    Platform.runLater(() ->
                                            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                                                    Messages.m_("Error saving preferences"),
                                                    Messages.m_("An active internet connection is required to change " +
                                                            "the machine preferences."
                                                    )));
                                } else {
                                    Platform.runLater(() ->
                                            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                                                    Messages.m_("Error saving preferences"),
                                                    Messages.m_("A corrupted roast file cannot be read!")));
                                }
                                return;
                            }

                            // An HTTP error answer with status 403 gets a message about denied
                            // group access. Any other status falls through to the generic error
                            // below.
                            if (cause instanceof WebApplicationException) {
                                WebApplicationException webAppException = (WebApplicationException) cause;

                                switch (webAppException.getResponse().getStatus()) {
                                    case 403:
                                        Platform.runLater(() -> JavaFxUtil.showAlert(Alert.AlertType.ERROR,
                                                application.getStage(), Messages.m_("Error saving preferences"),
                                                Messages.m_("Access to group denied! Missing or invalid permissions.")));
                                        return;
                                    default:
                                        break;
                                }
                            }

                            Platform.runLater(() -> JavaFxUtil.showAlert(Alert.AlertType.ERROR,
                                    application.getStage(), Messages.m_("Error saving preferences"),
                                    Messages.m_("Unexpected error occurred! Contact support for help.")));
                        }
                    }
                };
                // The sync runs on the roasting manager's executor; the window stays open until
                // the task succeeds.
                roastingManager.getExecutor().execute(syncTask);
            } else {
                // The machine is unchanged, so no sync is needed: the settings are applied and the
                // window closed at once.
                updateAppModel();
                closePreferences(appModel.isRestartRequired());
            }
        } catch (Exception ex) {
            // Reset selected Machine
            appModel.setSelectedMachine(selectedMachine);

            // The machine selected before saving was already restored above; the error is logged
            // and shown with its localized message.
            log.error("Error saving preferences", ex);
            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                    Messages.m_("Error"), Messages.m_("Error saving preferences") + ": " + ex.getLocalizedMessage());
        }
    }

    /**
     * Applies the parameters edited in the window to a factory. Any failure is shown in a setup
     * alert and reported as false, so the caller leaves the preferences window open. LinkageError
     * is caught separately because it is an Error, which the Exception clause would not catch.
     */
    private boolean setup(MeasurementSourceFactory sourceFactory) {
        try {
            sourceFactory.setup(preferencesController.getDeviceParameters(sourceFactory.getClass()));
        } catch (LinkageError e) {
            JavaFxUtil.showSetupAlert(application.getStage(), e);
            return false;
        } catch (UnknownHostException e) {
            JavaFxUtil.showSetupAlert(application.getStage(), sourceFactory.getClass(), e);
            return false;
        } catch (Exception ex) {
            JavaFxUtil.showSetupAlert(application.getStage(), sourceFactory.getClass(), ex);
            return false;
        }
        return true;
    }

    /**
     * Writes the values of the preference pages into the JSON preferences and saves them. In the
     * ROASTING phase only the chart axes are written, so units, channels, sources and the smart
     * options cannot change in the middle of a roast. In every other phase, including DETECTING
     * and STOPPED, all pages are applied.
     */
    private void updateAppModel() {

        Preferences jsonPreferences = appModel.getPreferences();
        // Chart
        ChartPreferencesPage chartPage = preferencesController.getPage(ChartPreferencesPage.class);
        // Everything up to the chart axes is skipped while roasting.
        if (!JavaFxApplicationState.Phase.ROASTING.equals(state.getPhase())) {
            // Units
            UnitPreferencesPage unitPage = preferencesController.getPage(UnitPreferencesPage.class);

            // Reset sync time when the temperature unit changed
            if (!unitPage.getTemperatureUnit().equals(appModel.getPreferences().getPreferredUnit(Unit.CELSIUS))) {
                // A temperature unit change sets the sync time to 0, the value onTimelineTick
                // shows as "Never" synced.
                appModel.setSyncTime(0L);
            }

            // All others
            appModel.getUnconnectedConnectors().clear();
            // The model's list of unconnected connectors is replaced by the window's list, not
            // merged with it.
            appModel.getUnconnectedConnectors().addAll(preferencesController.getUnconnectedConnectors());

            ConfigurationPreferencesPage configurationPage = preferencesController.getPage(
                    ConfigurationPreferencesPage.class);
            // The channel order edited in the window is merged into the model's order.
            appModel.mergeChannelOrder(preferencesController.getChannelOrder());

            GeneralPreferencesPage generalPage = preferencesController.getPage(GeneralPreferencesPage.class);
            Locale locale = generalPage.getLocale();
            jsonPreferences.setLocale(locale);
            // The locale is also kept in the plain preference store under "locale", and removed
            // from it when no locale is chosen.
            if (locale != null) {
                preferences.getPreferences().put("locale", locale.toString());
            } else {
                preferences.getPreferences().remove("locale");
            }

            // Temperature and pressure units go through the same setter, which takes the unit
            // itself.
            jsonPreferences.setPreferredUnit(unitPage.getTemperatureUnit());
            jsonPreferences.setPreferredUnit(unitPage.getPressureUnit());
            jsonPreferences.setWeightUnit(unitPage.getWeightUnit());
            jsonPreferences.setRoastValueUnit(unitPage.getRoastValueUnit());
            jsonPreferences.setRoastValue2Unit(unitPage.getRoastValue2Unit());

            InterfacePreferencesPage interfacePage = preferencesController.getPage(InterfacePreferencesPage.class);
            RorPreferencesPage rorPage = preferencesController.getPage(RorPreferencesPage.class);
            SmartPreferencesPage smartPage = preferencesController.getPage(SmartPreferencesPage.class);
            jsonPreferences.setCommentingByTemp(chartPage.isCommentingByTempEnabled());
            jsonPreferences.setTimerType(interfacePage.getTimerType());
            jsonPreferences.setStopRoastingConfirmationEnabled(interfacePage.isStopRoastingConfirmationEnabled());
            jsonPreferences.setSliderControlButtonsOnTop(interfacePage.isSliderControlButtonsOnTop());
            jsonPreferences.setCondensedChannelStatus(interfacePage.isCondensedChannelStatus());
            jsonPreferences.setCurvePredictionEnabled(smartPage.isCurvePredictionEnabled());
            jsonPreferences.setFirstCrackPredictionEnabled(smartPage.isFirstCrackPredictionEnabled());
            jsonPreferences.setFlickPredictionEnabled(smartPage.isFlickPredictionEnabled());
            jsonPreferences.setSoundAlarmOnEventsEnabled(smartPage.isSoundAlarmOnEventsEnabled());
            jsonPreferences.setAlarmsToastNotificationEnabled(smartPage.isAlarmsToastNotificationEnabled());
            jsonPreferences.setAlarmsSoundRepetitions(smartPage.getAlarmSoundRepetitions());
            jsonPreferences.setAlarmsSoundVolume(smartPage.getAlarmSoundVolume());
            // The sound manager receives the new repetitions and volume right away;
            // settingsChanged applies them again later.
            SoundManager.get().setRepetitions(jsonPreferences.getAlarmsSoundRepetitions());
            SoundManager.get().setVolume(jsonPreferences.getAlarmsSoundVolume());
            // The between-batch protocol setting is written here and read by switchToFinishPanel
            // on the next stop.
            jsonPreferences.setBetweenBatchProtocolEnabled(interfacePage.isBetweenBatchProtocolEnabled());
            jsonPreferences.setRorSmoothing(rorPage.getRorSmoothing());
            jsonPreferences.setRor(rorPage.getRor());
            jsonPreferences.setReplayEnabled(smartPage.isReplayEnabled());
            jsonPreferences.setResetGasThreshold(smartPage.getResetGasThreshold());
            jsonPreferences.setEventAutoMarking(chartPage.isEventAutoMarkingEnabled());
            jsonPreferences.setAutoDetectionEnabled(smartPage.isAutoDetectionEnabled());
            jsonPreferences.setAutoStartEnabled(smartPage.isAutoStartEnabled());
            jsonPreferences.setStartThreshold(smartPage.getStartThreshold());
            jsonPreferences.setEndThreshold(smartPage.getEndThreshold());
            // Called only after the auto-detection, auto-start and threshold values above are
            // written, so it works from the new values.
            appModel.updateAutoStartMode();
            jsonPreferences.setReferenceCommentHistoryHidden(chartPage.isReferenceCommentHistoryHidden());
            jsonPreferences.setGasCurveAsCommentsThreshold(chartPage.getGasCurveAsCommentsThreshold());
            jsonPreferences.setEnabledEventsChart(chartPage.getEnabledEventsChart());
            jsonPreferences.setEnabledEventsSidebar(chartPage.getEnabledEventsSidebar());
            jsonPreferences.setEnabledEventsPopup(chartPage.getEnabledEventsPopup());
            // Pre-fills are stored as two flags, "gas" and "airflow"; other names in the page's
            // set are not stored.
            jsonPreferences.setPreFill("gas", chartPage.getPreFills().contains("gas"));
            jsonPreferences.setPreFill("airflow", chartPage.getPreFills().contains("airflow"));
            jsonPreferences.setTimeLapseEnabled(configurationPage.isTimeLapseEnabled());
            // The whole channel list of the window replaces the stored channels.
            jsonPreferences.setChannels(preferencesController.getChannels());

            // Control states
            jsonPreferences.setStates(preferencesController.getStates().stream().filter(ControlStateConfiguration::isEnabled).toList());

            // Print settings are written here too; printing code reads them back from the
            // preferences.
            PrintPreferencesPage printPage = preferencesController.getPage(PrintPreferencesPage.class);
            jsonPreferences.setPrintFontSize(printPage.getPrintFontSize());
            jsonPreferences.setPrintQrCodePosition(printPage.getPrintLabelQrCodePosition());
            jsonPreferences.setPrintLabelStyle(printPage.getPrintLabelStyle());
            jsonPreferences.setPrintTitleVisible(printPage.isPrintTitleVisible());
            jsonPreferences.setPrintDateFormatter(printPage.getPrintDateFormatter());
            jsonPreferences.setPrintLabelMapping(printPage.getPrintLabelMapping());
        }

        // The chart axes are applied in every phase, including while roasting.
        jsonPreferences.setTime(chartPage.getChartXAxis());
        jsonPreferences.setMinTemp(chartPage.getChartYAxisMin());
        jsonPreferences.setMaxTemp(chartPage.getChartYAxisMax());
        jsonPreferences.setMinRiseRate(chartPage.getChartRorMin());
        jsonPreferences.setMaxRiseRate(chartPage.getChartRorMax());

        // Persist changes to the data store and upload the changes (errors are only logged)
        try {
            // Saving goes through the StorageService singleton; an IOException is only logged and
            // the window still closes.
            log.info("Saving preferences");
            StorageService storageService = RoastingIntelligenceApp.retrieveSingleton(StorageService.class);
            storageService.savePreferences(appModel.getPreferences());
            // The non-blocking upload is used here, unlike the blocking one in the sync tasks.
            syncService.uploadRoasts();
        } catch (IOException ex) {
            log.error("Error storing preferences", ex);
        }
    }

    /**
     * Hides the preferences window. With a restart required, it first warns the user and then
     * calls close(), which still runs the close confirmation. Otherwise it notifies the settings
     * listeners, which run settingsChanged and refresh chart, alarms and sound. Must run on the FX
     * thread.
     */
    private void closePreferences(boolean restartRequired) {
        assert Platform.isFxApplicationThread();

        // The restart path is taken when the caller passes the model's restart flag, set at the
        // start of savePreferences.
        if (restartRequired) {
            // Stop running threads
            stopTimeline();

            // Inform the user that the application is closed
            JavaFxUtil.showAlert(Alert.AlertType.WARNING, application.getStage(),
                    Messages.m_("Restart application"),
                    Messages.m_(
                            "Some of the changes will only be applied after a restart of the " +
                            "Roasting intelligence application. The application is closed now."));
            // Hidden before close() so no modal window remains open while closing.
            preferencesWindow.hide();
            close();
        } else {
            preferencesWindow.hide();
            // Fired only on the non-restart path; on restart the application closes instead.
            appModel.fireSettingsChanged();
        }
    }

    /**
     * Builds the Account, Links and Help menus. On macOS the system menu bar is used and there is
     * no Exit item. Items that act on the setup are bound to the UI state so they disable
     * themselves while a roast runs.
     */
    private MenuBar createMenuBar() {
        MenuBar menuBar = new MenuBar();
        // On macOS the menu moves to the system menu bar.
        menuBar.setUseSystemMenuBar(SystemUtils.IS_OS_MAC);

        // Account
        Menu menuAccount = new Menu(Messages.m_("_Account"));
        // Synchronize is disabled while a roast is in progress.
        addMenuItem(menuAccount, Messages.m_("_Synchronize"), KeyboardShortcut.CTRL_S, this::syncAllAction)
                .disableProperty().bind(state.roastInProgressProperty());
        addMenuItem(menuAccount, Messages.m_("_Preferences"), KeyboardShortcut.CTRL_COMMA, this::showPreferencesAction);
        addMenuItem(menuAccount, Messages.m_("_Logout"), this::logoutAction);
        // Exit is added on every platform except macOS.
        if (!SystemUtils.IS_OS_MAC) {
            addMenuItem(menuAccount, Messages.m_("_Exit"), this::closeAction);
        }
        menuBar.getMenus().addAll(menuAccount);
        // Links
        if (application.getHostServices() != null) {
            // The Links menu is built only when the application has host services to open a
            // browser.
            Menu menuLinks = new Menu(Messages.m_("_Links"));
            for (int i = 0; i < Defaults.LINK_URLS.length; i++) {
                // Labels and paths come from two arrays of the defaults paired by index; each path
                // is resolved against the server URI.
                URI uri = appModel.getUri().resolve(Defaults.LINK_URLS[i]);
                addMenuItem(menuLinks, Defaults.LINK_LABELS[i], event -> openUri(uri, event));
            }
            menuBar.getMenus().add(menuLinks);
        }

        // Help
        Menu menuHelp = new Menu(Messages.m_("_Help"));
        addMenuItem(menuHelp, Messages.m_("Keyboard shortcuts"), KeyboardShortcut.SHIFT_CTRL_COMMA, this::showKeyboardShortcuts);
        addMenuSeparator(menuHelp);
        addMenuItem(menuHelp, Messages.m_("Export log files"), KeyboardShortcut.CTRL_E, this::exportFilesAction);
        addMenuSeparator(menuHelp);
        addMenuItem(menuHelp, Messages.m_("Online help"), KeyboardShortcut.F1, this::openHelp);
        // The interface tour and What's New are enabled only in the SETUP phase; the binding
        // follows every phase change.
        addMenuItem(menuHelp, Messages.m_("Interface Tour"), this::showInterfaceTour).disableProperty()
                .bind(Bindings.createBooleanBinding(
                        () -> state.getPhase() != JavaFxApplicationState.Phase.SETUP,
                        state.phaseProperty()));
        addMenuItem(menuHelp, Messages.m_("What's New?"), this::showWhatsNew).disableProperty()
                .bind(Bindings.createBooleanBinding(
                        () -> state.getPhase() != JavaFxApplicationState.Phase.SETUP,
                        state.phaseProperty()));
        addMenuSeparator(menuHelp);
        addMenuItem(menuHelp, Messages.m_("Release notes"), this::openReleaseNotes);
        menuBar.getMenus().add(menuHelp);

        return menuBar;
    }

    /**
     * Builds a comment at the current roast time whose text is the formatted value of the named
     * measurement's curve at that time. Returns empty when the roast has no channel or curve model
     * of that name; the shortcut handler then beeps instead of adding a comment.
     */
    private Optional<RoastingComment> commentForMeasure(String measure) {
        Channel channel = roastingModel.getChannel(measure);
        if (channel != null) {
            CurveModel curveModel = roastingModel.getCurveModel(channel);
            if (curveModel != null) {
                // The value is read at the current roast duration, the same time the comment is
                // placed at.
                long time = roastingModel.getDuration();
                return Optional.of(new RoastingComment(time, measure, CommentPopupContent.NUMBER_FORMAT.format(curveModel.getValue(time))));
            }
        }
        return Optional.empty();
    }

    /**
     * Registered as an event filter, so shortcuts are seen before the focused control can consume
     * the key.
     */
    private void setupKeyboardShortcuts(Scene scene) {
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            handleShortcut(event);
        });
    }

    /**
     * Fills the single roast info panel with the roast and brings its window to the front. When
     * the window is not yet showing, the size limits are applied before showing, or on Windows
     * only after showing.
     */
    private void showRoastInfo(Roast roast) {
        roastInfoPanel.init(appModel.getData(), roast);
        roastInfoWindow.setTitle(roast.getLot().getIdTag());
        roastInfoWindow.toFront();
        // Already showing windows keep their size; only the content and title change.
        if (!roastInfoWindow.isShowing()) {
            Runnable sizeSetter = () -> {
                roastInfoWindow.setMinWidth(600);
                roastInfoWindow.setMinHeight(300);
                roastInfoWindow.setMaxWidth(800);
                roastInfoWindow.setMaxHeight(600);
            };
            // set the size before showing the window, except on Windows
            if (!SystemUtils.IS_OS_WINDOWS) {
                sizeSetter.run();
            }
            roastInfoWindow.show();
            if (SystemUtils.IS_OS_WINDOWS) {
                // on Windows, set the size only after the window is displayed
                Platform.runLater(sizeSetter);
            }
        }
    }

    /**
     * Builds the keyboard shortcut window on first use and reuses it afterwards. The LinkedHashMap
     * keeps the sections in the order they are put. The window is shown only when WindowManager
     * accepts its registration. Must run on the FX thread.
     */
    public void showKeyboardShortcuts() {
        assert Platform.isFxApplicationThread();

        if (keyboardShortcutsWindow == null) {
            Map<String, Collection<KeyboardShortcut>> shortcuts = new LinkedHashMap<>();
            // The full-screen shortcut is listed as Ctrl+F11 on macOS and F11 elsewhere, the same
            // split handleShortcut uses.
            shortcuts.put(Messages.m_("General"), Arrays.asList(KeyboardShortcut.ESC, KeyboardShortcut.F1,
                    SystemUtils.IS_OS_MAC ? KeyboardShortcut.CTRL_F11 : KeyboardShortcut.F11,
                    KeyboardShortcut.CTRL_E, KeyboardShortcut.CTRL_P,
                    KeyboardShortcut.CTRL_S, KeyboardShortcut.CTRL_COMMA, KeyboardShortcut.SHIFT_CTRL_COMMA));
            shortcuts.put(Messages.m_("Roasting"), Arrays.asList(KeyboardShortcut.CTRL_ENTER, KeyboardShortcut.SHIFT_ENTER, KeyboardShortcut.SHIFT_CTRL_ENTER,
                    KeyboardShortcut.CTRL_ESC, KeyboardShortcut.SHIFT_CTRL_A));
            shortcuts.put(Messages.m_("Slider controls"), Arrays.asList(KeyboardShortcut.ADD, KeyboardShortcut.SUBTRACT, KeyboardShortcut.ARROW_UP,
                    KeyboardShortcut.ARROW_DOWN, KeyboardShortcut.CTRL_ARROW_LEFT, KeyboardShortcut.CTRL_ARROW_RIGHT, KeyboardShortcut.CTRL_WHEEL_SLIDER));
            shortcuts.put(Messages.m_("Charts"), Arrays.asList(KeyboardShortcut.CTRL_R, KeyboardShortcut.CTRL_WHEEL_CHART));
            shortcuts.put(Messages.m_("Comments"), Arrays.asList(KeyboardShortcut.CTRL_1, KeyboardShortcut.CTRL_2, KeyboardShortcut.CTRL_3,
                    KeyboardShortcut.CTRL_4, KeyboardShortcut.CTRL_5));

            // Each section is a heading label followed by one label per shortcut.
            VBox shortcutList = new VBox();
            shortcutList.getStyleClass().add("keyboard-shortcut-list");
            for (Map.Entry<String, Collection<KeyboardShortcut>> e : shortcuts.entrySet()) {
                Node headingLabel = new Label(e.getKey());
                headingLabel.getStyleClass().add("keyboard-shortcut-heading");
                shortcutList.getChildren().add(headingLabel);
                for (KeyboardShortcut shortcut : e.getValue()) {
                    shortcutList.getChildren().add(new KeyCodeCombinationLabel(shortcut));
                }
            }

            ScrollPane shortcutsContainer = new ScrollPane(shortcutList);
            shortcutsContainer.getStyleClass().add("keyboard-shortcut-container");

            // The Close button only closes the window; the window object stays in the field for
            // reuse.
            keyboardShortcutsWindow = new ButtonBarWindow().withButton(Messages.m_("Close"), true, true, event -> {
                closeKeyboardShortcuts(event);
            });
            keyboardShortcutsWindow.initOwner(application.getStage());
            keyboardShortcutsWindow.setMinWidth(520);
            keyboardShortcutsWindow.setMaxHeight(800);
            keyboardShortcutsWindow.setTitle(Messages.m_("Keyboard shortcuts"));
            keyboardShortcutsWindow.getRoot().setCenter(shortcutsContainer);
        }

        // Shown only when WindowManager accepts the registration.
        if (WindowManager.get().register(keyboardShortcutsWindow, KEYBOARD_SHORTCUTS_WINDOW_ID)) {
            JavaFxUtil.showSafeStage(keyboardShortcutsWindow, 520, 600, 0.0, 1.0, 32);
        }
    }

    public void showKeyboardShortcuts(ActionEvent e) {
        showKeyboardShortcuts();
    }

    public void showInterfaceTour(ActionEvent e) {
        Tours.onboardingTour(appModel.getPreferences()).show(mainPanel);
    }

    /**
     * Builds a new What's New dialog on every call. The two lambdas read and write the last seen
     * page identifier, so viewing pages here also affects whether installWhatsNewHandler shows the
     * dialog at startup.
     */
    public void showWhatsNew(ActionEvent e) {
        WhatsNewDialog whatsNewDialog = WhatsNewDialog.builder(
                () -> preferences.getPreferences().getInt(PREF_WHATS_NEW_IDENTIFIER, -1),
                i -> preferences.getPreferences().putInt(PREF_WHATS_NEW_IDENTIFIER, i)
        ).withTitle("Roasting Intelligence 5.0: What’s new?").centered(true).build()
        .lookupPages("com.pelviria.roastingintelligence.ui.whatsnew.pages");
        if (WindowManager.get().register(whatsNewDialog, WHATS_NEW_WINDOW_ID)) {
            whatsNewDialog.showAt(application.getStage().getScene());
        }
    }

    /**
     * Shows a modal preview of one label at page size, scaled to use at most 70% of the screen. In
     * portrait the label is width by height from the print window; in landscape the two are
     * swapped. The QR code scale grows by 0.01 per font point above 6: font size 10 gives 0.20 + 4
     * * 0.01 = 0.24.
     */
    private void previewRoast(Map<String, RoastLabel.RoastLabelData> data, Integer baseFontSize, boolean printTitleVisible) {

        boolean portraitMode = PageOrientation.PORTRAIT.equals(printWindowController.getOrientation());
        double pageWidth = portraitMode ? printWindowController.getWidth().doubleValue() : printWindowController.getHeight().doubleValue();
        double pageHeight = portraitMode ? printWindowController.getHeight().doubleValue() : printWindowController.getWidth().doubleValue();

        QrCodeRenderer qrCodeRenderer = new QrCodeRenderer(100, 100, 0.20 + (baseFontSize - 6) * 0.01);
        final RoastLabel roastLabel = new RoastLabel(data, qrCodeRenderer, printTitleVisible);
        roastLabel.setPrefWidth(pageWidth);
        roastLabel.setPrefHeight(pageHeight);

        // Reverse landscape is shown turned by 180 degrees around the page centre.
        if (PageOrientation.REVERSE_LANDSCAPE.equals(printWindowController.getOrientation())) {
            roastLabel.getTransforms().add(Rotate.rotate(180, pageWidth / 2, pageHeight / 2));
        }

        Group group = new Group(roastLabel);
        StackPane rootPane = new StackPane();
        rootPane.getChildren().add(group);

        Scene scene = new Scene(rootPane, pageWidth, pageHeight);
        // Both resize listeners scale with this ratio, so the label keeps its proportions when the
        // user resizes the preview.
        double aspectRatio = pageWidth / pageHeight;
        //shrink to fit
        scene.widthProperty().addListener((observable, oldValue, newValue) -> {
            scaleGroupByWidth(scene, group, aspectRatio, pageHeight, pageWidth, observable, oldValue, newValue);
        });

        scene.heightProperty().addListener((observable, oldValue, newValue) -> {
            scaleGroupByHeight(scene, group, aspectRatio, pageWidth, pageHeight, observable, oldValue, newValue);
        });

        Stage window = new Stage();
        window.initOwner(application.getStage());
        // Application-modal: the main window takes no input while the preview is open.
        window.initModality(Modality.APPLICATION_MODAL);
        window.setTitle(Messages.m_("Print preview"));
        window.setScene(scene);
        window.getScene().getStylesheets().add(STYLE_SHEET);
        window.getScene().getRoot().setStyle(String.format("-fx-font-size: %spt", baseFontSize * 0.29));
        // Escape closes the preview.
        window.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            closeWindowOnEscape(window, event);
        });
        // Shown at page size first, so the decoration sizes below can be measured.
        window.sizeToScene();
        window.show();

        //limit the window to 70% of the screen so that it is never too big
        Rectangle2D screenBounds = JavaFxUtil.getScreenBounds(window);
        double possibleWidth = screenBounds.getWidth() * 0.7;
        double possibleHeight = screenBounds.getHeight() * 0.7;

        // Window size minus scene size is the space taken by the window decoration.
        double windowBorderW = window.getWidth() - scene.getWidth(); // border width
        double windowBorderH = window.getHeight() - scene.getHeight(); // border height

        // Space available to the scene inside 70% of the screen.
        double ww = possibleWidth - windowBorderW;
        double wh = possibleHeight - windowBorderH;
        double gsx = 1;
        double gsy = 1;
        double gh = group.getBoundsInLocal().getHeight(); // group height
        // test if the scaled height fits
        double sy = ww / aspectRatio / pageHeight;
        // Tries to fill the available width first. Example: 1000 pixels of usable width and no
        // border give ww = 700. With a 100 x 50 page the ratio is 2, so sy = 700 / 2 / 50 = 7. A
        // group 50 high becomes 350, which fits 70% of an 800-pixel-high screen (560), so both
        // scales are 7 and the scene height is 350.
        if (gh * sy + windowBorderH <= possibleHeight) {
            gsx = ww / pageWidth;
            gsy = sy;
            wh = gh * sy;
        } else {
            // scaled height does not fit
            double gw = group.getBoundsInLocal().getWidth(); // group width
            // Height-first fallback: scale so the height fills the available space and check that
            // the width still fits.
            double sx = wh * aspectRatio / pageWidth;
            // test if the scaled width fits
            if (gw * sx + windowBorderW <= possibleWidth) {
                gsx = sx;
                gsy = wh / pageHeight;
                ww = gw * sx;
            }
        }
        // Both scales still at 1 means neither fit held, or the fit gave exactly 1; the window
        // then uses a 200-pixel-wide scene and a height from the page ratio.
        if ((gsx == 1) && (gsy == 1)) {
            // nothing fits, fall back to a fixed width
            window.setWidth(200 + windowBorderW);
            window.setHeight((200 / aspectRatio) + windowBorderH);
            //center after the size is set to re-calculate the window position
            window.centerOnScreen();
            // Scaling waits 333 ms so it applies after the window has taken its final size.
            PlatformScheduler.schedule(() -> {
                group.setScaleX(200 / pageWidth);
                group.setScaleY(200 / aspectRatio / pageHeight);
            }, 333, TimeUnit.MILLISECONDS);
        } else {
            // Sized to the fitted scene plus decoration, then centred.
            window.setWidth(ww + windowBorderW);
            window.setHeight(wh + windowBorderH);
            window.centerOnScreen();
            //wait for final screen before scale
            double finalGsx = gsx;
            double finalGsy = gsy;
            PlatformScheduler.schedule(() -> {
                group.setScaleX(finalGsx);
                group.setScaleY(finalGsy);
            }, 333, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Prints each region as one page on the roasting manager's executor, off the FX thread, and
     * ends the job after the last. A page that fails to print is skipped silently; only printed
     * pages are logged.
     */
    private void printRegions(PrinterJob printerJob, Region... regions) {
        roastingManager.getExecutor().submit(() -> {
            for (Region region : regions) {
                if (printerJob.printPage(region)) {
                    PrintResolution resolution = printerJob.getJobSettings().getPrintResolution();
                    PageLayout pageLayout = printerJob.getJobSettings().getPageLayout();
                    log.info(String.format("Printing %s %s x %s to %s %s x %s w/ print res %s x %s",
                            region.getClass().getSimpleName(),
                            region.getWidth(), region.getHeight(),
                            pageLayout.getPaper(),
                            pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight(),
                            resolution.getFeedResolution(), resolution.getCrossFeedResolution()));
                }
            }
            if (printerJob.endJob()) {
                log.info("Printing done");
            }
        });
    }

    /**
     * Prints through the system print dialog. The job is named after the first roast's lot tag,
     * with pages 1 to n and a custom paper from the print window preset, and labels are built only
     * for the pages the user keeps. Example: 3 roasts give "Roast TAG + 2"; keeping pages 2 to 3
     * prints roasts[1] and roasts[2].
     */
    private void printRoasts(AppModel model, Roast... roasts) {
        Platform.runLater(() -> {
            PrinterJob printerJob = PrinterJob.createPrinterJob();
            // Assumes at least one roast; roasts[0] names the job.
            String jobName = Messages.m_("Roast") + " " + roasts[0].getLot().getIdTag();
            if (roasts.length > 1) {
                jobName = jobName + " + " + (roasts.length - 1);
            }
            printerJob.getJobSettings().setJobName(jobName);
            printerJob.getJobSettings().setPageRanges(new PageRange[]{new PageRange(1, roasts.length)});

            // The custom paper takes the label size and unit entered in the print window.
            Paper paper = PrintHelper.createPaper("CustomLabel", printWindowController.getWidth().doubleValue(), printWindowController.getHeight().doubleValue(), JavaFxUtil.toPrintUnit(printWindowController.getUnit()));
            PageLayout pageLayout = printerJob.getPrinter().createPageLayout(paper, printWindowController.getOrientation(), 0, 0, 0, 0);
            printerJob.getJobSettings().setPageLayout(pageLayout);

            // Nothing is printed when the user cancels the dialog.
            if (printerJob.showPrintDialog(application.getStage())) {
                Preferences prefs = model.getPreferences();
                List<RoastLabel> labels = new ArrayList<>();
                // the page layout might have changed …
                pageLayout = printerJob.getJobSettings().getPageLayout();
                // The user may have changed the range, so the dialog's page ranges are read back
                // here.
                for (PageRange range : printerJob.getJobSettings().getPageRanges()) {
                    // Page numbers start at 1 and array indices at 0, hence the -1; the end page
                    // is inclusive, hence the < bound.
                    for (int i = range.getStartPage() - 1; i < range.getEndPage(); i++) {

                        Roast roast = roasts[i];
                        RoastLabel roastLabel = new RoastLabel(RoastLabel.toData(model, roast, prefs.getPrintDateFormatter()), new QrCodeRenderer(prefs.getPrintFontSize() * 30, prefs.getPrintFontSize() * 30, 0.25), prefs.isPrintTitleVisible());
                        roastLabel.setPrefWidth(pageLayout.getPrintableWidth());
                        roastLabel.setPrefHeight(pageLayout.getPrintableHeight());

                        // Each label gets the printable size of the chosen layout.
                        Scene scene = new Scene(new AnchorPane(roastLabel), pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight());
                        scene.getStylesheets().add(STYLE_SHEET);
                        scene.getRoot().setStyle(String.format("-fx-font-size: %spt", prefs.getPrintFontSize()));

                        Stage stage = new Stage();
                        stage.setScene(scene);

                        // The label is laid out in a temporary stage before printing, as in
                        // printRoastsFromDialog.
                        stage.show();
                        stage.hide();

                        labels.add(roastLabel);
                    }
                }

                // Printing itself happens on the executor in printRegions.
                printRegions(printerJob, labels.toArray(new Region[labels.size()]));
            }
        });
    }

    private void printRoastsCustom(Roast... roasts) {
        printRoastsCustom(appModel, roasts);
    }

    /**
     * Prepares and opens the application's own print window, blocking until it is closed. It
     * restores the saved orientation, printer and label size, and wires the preview, print and
     * system-dialog buttons. The saved printer falls back to the system default and then to any
     * installed printer; with none at all an error is shown and the window stays closed.
     */
    private void printRoastsCustom(AppModel model, Roast... roasts) {
        assert Platform.isFxApplicationThread();

        // The printer list is refreshed on every opening.
        printWindowController.init(Printer.getAllPrinters());

        PrinterJob defaultPrinterJob = null;
        // Orientation defaults to portrait when none is saved.
        String orientation = preferences.getPreferences().get("PrinterJob.orientation", PageOrientation.PORTRAIT.name());
        printWindowController.setOrientation(PageOrientation.valueOf(orientation));

        String printerName = preferences.getPreferences().get("PrinterJob.printer", null);

        // Find the printer which corresponds to the preference
        Printer defaultPrinter = Printer.getAllPrinters().stream().filter(p -> p.getName().equals(printerName)).findFirst().orElse(null);
        // A saved printer that no longer exists falls back to the default printer.
        if (defaultPrinter == null) {
            defaultPrinter = Printer.getDefaultPrinter();
        }
        if (defaultPrinter != null) {
            defaultPrinterJob = PrinterJob.createPrinterJob(defaultPrinter);
            printWindowController.setSelectedPrinter(defaultPrinter);
        }

        // No printer chosen so far: try a job on the system default, then on the first installed
        // printer.
        if (defaultPrinterJob == null) {
            defaultPrinterJob = PrinterJob.createPrinterJob();
            if (defaultPrinterJob == null) {
                defaultPrinterJob = Printer.getAllPrinters().stream().findFirst().map(PrinterJob::createPrinterJob).orElse(null);
                if (defaultPrinterJob == null) {
                    JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"), Messages.m_("No printer found!"));
                    //  the UI has no printer available where to print
                    return;
                }
            }
        }

        // Saved label size, -1 when never saved.
        double labelWidth = preferences.getPreferences().getDouble("PrintDialog.pageFormat.width", -1);
        double labelHeight = preferences.getPreferences().getDouble("PrintDialog.pageFormat.height", -1);

        // A saved size wins only when both sides are positive; otherwise the default paper of the
        // chosen printer is used. Example: Letter is 612 x 792 points, 8.5 x 11 inches after
        // dividing by 72, then converted into the window's unit and rounded half-even to whole
        // units.
        if (labelWidth > 0 && labelHeight > 0) {
            printWindowController.setWidth(labelWidth);
            printWindowController.setHeight(labelHeight);
        } else if (defaultPrinter != null) {
            Paper paper = defaultPrinter.getDefaultPageLayout().getPaper();
            Measure w = new Measure(paper.getWidth() / 72.0, Unit.IN);
            Measure h = new Measure(paper.getHeight() / 72.0, Unit.IN);
            printWindowController.setWidth(MathUtil.roundHalfToEven(w.toUnit(printWindowController.getUnit()).getAmount(), 0));
            printWindowController.setHeight(MathUtil.roundHalfToEven(h.toUnit(printWindowController.getUnit()).getAmount(), 0));
        }


        // The system-dialog button hides this window and continues in printRoasts.
        printWindowController.setOnSwitchToSystemDialogue(event -> {
            printRoastsAfterHide(model, roasts, event);
        });

        Preferences prefs = model.getPreferences();
        printWindowController.setOnPreview(event -> {
            previewFirstRoast(model, roasts, prefs, event);
        });

        printWindowController.setOnPrint(event -> {
            printRoastsFromDialog(roasts, model, prefs, event);
        });

        // showAndWait returns only after the print window is closed.
        printWindow.showAndWait();
    }

    private void printBlendsCustom(Lot... blends) {
        printBlendsCustom(appModel, blends);
    }

    private void printBlendsCustom(AppModel model, Lot... blends) {
    }

    /**
     * Opens the blend in the browser, using the roast path with the blend's ID resolved against
     * the server URI.
     */
    public void openBlendOnline(Lot blend) {
        String uri = appModel.getUri().resolve(String.format("/r/roast/%s", blend.getId())).toString();
        RoastingIntelligenceApp.showDocument(uri);
    }

  /** Marks a touch screen as detected on the first touch event and then removes itself. */
  private class TouchScreenDetector implements EventHandler<TouchEvent> {
    private final Scene scene;

    TouchScreenDetector(Scene scene) {
      this.scene = scene;
    }

    @Override
    public void handle(TouchEvent event) {
      // Sets the flag on the first touch and then removes this filter, so later touch events do
      // not reach it.
      JavaFxUtil.setTouchScreenDetected(true);
      scene.removeEventFilter(TouchEvent.ANY, this);
    }
  }

  /**
   * Creates the windows and panels that exist once per session: the finish panel, the preferences,
   * roast info and print windows, and the main panel from FXML with the alarm badge bindings and
   * the menu bar. proceedLogin calls it before any other code uses mainPanelController.
   */
  private void initComponents() {

    finishPanel = new FinishPanel();
    // Start and end begin at 0. The listeners added next move the model offsets and the chart
    // markers whenever the user edits these times.
    finishPanel.setStartTime(0L);
    finishPanel.setEndTime(0L);
    finishPanel.startTimeProperty().addListener((observable, oldValue, newValue) ->
        onStartTimeChanged(observable, oldValue, newValue));
    finishPanel.endTimeProperty().addListener((observable, oldValue, newValue) ->
        onEndTimeChanged(observable, oldValue, newValue));

    preferencesController = new PreferencesWindowController();
    preferencesController.setCsarConnection(syncService.getConnection());
    // Printing from the print preferences page uses the same custom print window.
    preferencesController
        .getPage(PrintPreferencesPage.class)
        .setPrintFunction((model, roasts) -> printRoastsCustom(model, roasts));
    preferencesWindow = new Stage();
    preferencesWindow.initOwner(application.getStage());
    preferencesWindow.initModality(Modality.APPLICATION_MODAL);
    preferencesWindow.setTitle(Messages.m_("Preferences"));
    preferencesWindow.setMinWidth(800);
    preferencesWindow.setMinHeight(600);
    preferencesWindow.setScene(new Scene(preferencesController.getPreferencesPanel()));
    preferencesWindow.getScene().getStylesheets().add(STYLE_SHEET);
    // Closing the preferences window stops a running test sound.
    preferencesWindow.setOnHiding(event -> stopTestSoundOnClose(event));

    // Non-modal, so roast info can stay open while the user works in the main window.
    roastInfoWindow =
        new ButtonBarWindow()
            .withButton(Messages.m_("Close"), event -> hideRoastInfoWindow(event));
    roastInfoWindow.initModality(Modality.NONE);
    roastInfoWindow.setAlwaysOnTop(false);
    roastInfoWindow.getRoot().setCenter(roastInfoPanel);
    JavaFxUtil.reverseButtonBars(roastInfoWindow.getRoot());

    // The print window and the main panel are both loaded from FXML, and their controllers are
    // kept.
    FXMLLoader fxmlLoader = loadPage("layout/PrintWindow.fxml");
    printWindowController = fxmlLoader.getController();
    printWindow = new Stage();
    printWindow.initOwner(application.getStage());
    printWindow.initModality(Modality.APPLICATION_MODAL);
    printWindow.setTitle(Messages.m_("Print"));
    printWindow.setResizable(false);
    printWindow.setScene(new Scene(fxmlLoader.getRoot()));
    printWindow.getScene().getStylesheets().add(STYLE_SHEET);

    FXMLLoader mainPanelLoader = loadPage("layout/MainPanel.fxml");
    mainPanelController = mainPanelLoader.getController();
    // This controller receives the main panel's messages through publishMessage.
    mainPanelController.setMessageListener(this);
    // The shortcut hint panes on several sidebars all open the keyboard shortcut window.
    mainPanelController
        .getProductionPanel()
        .getRandomShortcutPane()
        .setButtonEventHandler(event -> showKeyboardShortcuts(event));
    mainPanelController
        .getCommentsSlidingPanel()
        .getRandomShortcutPane()
        .setButtonEventHandler(event -> showKeyboardShortcuts(event));
    mainPanelController
        .getAlarmsSlidingPanel()
        .getAlarmsRandomShortcutPane()
        .setButtonEventHandler(event -> showKeyboardShortcuts(event));
    mainPanelController
        .getAlarmsSlidingPanel()
        .getTriggeredAlarmsRandomShortcutPane()
        .setButtonEventHandler(event -> showKeyboardShortcuts(event));

    // set context for alarms ui
    alarmController.initSidebar(mainPanelController.getAlarmsSlidingPanel());

    // display unacknowledged triggered alarm indicator in various places on the sliding panel
    mainPanelController
        .getUnacknowledgedTriggeredAlarmsTag()
        .visibleProperty()
        .bind(
            Bindings.createBooleanBinding(
                () ->
                    alarmController.getUnacknowledgedTriggeredAlarms() > 0
                        && (!mainPanelController.getAlarmsSlidingPanel().isVisible()
                            || mainPanelController
                                .getAlarmsSlidingPanel()
                                .isManageSelected()),
                alarmController.unacknowledgedTriggeredAlarmsProperty(),
                mainPanelController.getAlarmsSlidingPanel().visibleProperty(),
                mainPanelController.getAlarmsSlidingPanel().manageSelectedProperty()));
    // The badge is visible when at least one triggered alarm is unacknowledged and the alarms
    // panel is hidden or on its manage view, so whenever the triggered list is not on screen. Its
    // text is the count, or empty when the count is 0.
    mainPanelController
        .getUnacknowledgedTriggeredAlarmsTag()
        .textProperty()
        .bind(
            Bindings.createStringBinding(
                () -> {
                  String text = "";
                  if (alarmController.getUnacknowledgedTriggeredAlarms() > 0) {
                    text = String.valueOf(alarmController.getUnacknowledgedTriggeredAlarms());
                  }
                  return text;
                },
                alarmController.unacknowledgedTriggeredAlarmsProperty()));

    // load main panel
    mainPanel = (AnchorPane) mainPanelLoader.getRoot();

    // initialize menu bar
    mainPanelController.getContentPanel().setTop(createMenuBar());
  }

  /**
   * Sets up the main window, its components and the background services after a successful login.
   */
  public void proceedLogin() {
    // Saves the stored preferences before the main window is built.
    preferences.save();

    Stage stage = application.getStage();
    // The login stage is hidden and reused for the main window. Its stored main-frame bounds are
    // restored here and again after the scene switch in initScene.
    stage.hide();
    componentManager.restore(stage, "RoastingIntelligenceFrame");
    // Order matters here: the notification controllers subscribe before anything publishes, and
    // the measurement hub exists before it is registered as a settings listener and handed to the
    // between-batch manager.
    initNotificationControllers();
    startPeriodicUpdateCheck();
    createMeasurementHub();

    // The hub is also a settings listener, so it follows preference changes.
    appModel.addSettingsListener(this);
    appModel.addSettingsListener(measurementHub);

    appModel.addCsarDataListener(this);

    // This controller receives roasting events such as roastingStarted and roastingStopped.
    roastingManager.addRoastingListener(this);
    initSegment();

    // The alarm system needs the preferences, the sync service and the connection.
    alarmController.initializeAlarmSystem(appModel.getPreferences(), syncService, connection);

    // Components are created here; no code above this line touches mainPanelController.
    initComponents();
    // Toasts are positioned over the main panel.
    toastNotificationController.getHandler().setOwner(mainPanel);

    betweenBatchManager =
        new BetweenBatchManager(
            application,
            alarmController,
            measurementHub,
            mainPanelController,
            state,
            appModel,
            toastNotificationController);

    // Opening the system sidebar hides the important connection toast.
    mainPanelController
        .getSystemSidebar()
        .visibleProperty()
        .addListener(
            (observable, oldValue, newValue) ->
                hideImportantConnectionToast(observable, oldValue, newValue));
    // A global status that is not an error also hides that toast.
    systemNotificationController
        .getHandler()
        .globalStatusProperty()
        .addListener(
            (observable, oldValue, newValue) ->
                hideConnectionToast(
                    observable, oldValue, newValue));

    systemNotificationController.control(
        mainPanelController.getSystemSidebarButton(),
        mainPanelController.getSystemNotificationTag(),
        mainPanelController.getSystemSidebar(),
        application::checkForUpdate,
        appModel.getUserName());

    // Called with null only to compute the initial connector status; statusChanged ignores its
    // argument.
    statusChanged(null); // update status

    // Hidden at first; switchToStartPanel toggles the production sidebar open later.
    mainPanelController.getProductionPanel().setVisible(false);
    mainPanelController
        .getProductionPanel()
        .init(appModel, state, connection, this::updateFinalValues, this::updateRoastInfo);
    // Actions of the production sidebar: mark as reference, print, open online, show info, and the
    // same for blends.
    mainPanelController
        .getProductionPanel()
        .initActions(
            this::markRoastAsReference,
            m -> printRoastsCustom(m),
            this::openRoastOnline,
            this::showRoastInfo,
            b -> printBlendsCustom(b),
            this::openBlendOnline);

    // Prints the selected entries of the production list; with nothing selected nothing happens.
    mainPanelController
        .getProductionPanel()
        .setPrintSelectedRoastLabelsConsumer(
            () -> {
              if (!mainPanelController
                  .getProductionList()
                  .getSelectionModel()
                  .getSelectedIndices()
                  .isEmpty()) {
                Roast[] selectedRoasts =
                    mainPanelController
                        .getProductionList()
                        .getSelectionModel()
                        .getSelectedItems()
                        .stream()
                        .map(i -> (Roast) i)
                        .toArray(Roast[]::new);
                printRoastsCustom(selectedRoasts);
              }
            });

    // Same for the blend list.
    mainPanelController
        .getProductionPanel()
        .setPrintSelectedBlendLabelsConsumer(
            () -> {
              if (!mainPanelController
                  .getBlendList()
                  .getSelectionModel()
                  .getSelectedIndices()
                  .isEmpty()) {
                Lot[] selectedBlends = mainPanelController.getBlendList().getSelectionModel().
                        getSelectedItems().toArray(Lot[]::new);
                printBlendsCustom(selectedBlends);
              }
            });

    // Showing blends hides the blend toast.
    mainPanelController
        .getProductionPanel()
        .blendsSelectedProperty()
        .addListener(
            (observable, oldValue, newValue) ->
                hideBlendsToast(observable, oldValue, newValue));

    blendNotificationController.control(mainPanelController.getProductionPanel());

    // Permission bindings need the production sidebar set up above.
    initPermissionController();

    mainPanelController
        .getPreparationPanel()
        .getUserPanel()
        .workerProperty()
        .addListener(
            (observable, oldValue, newValue) ->
                onRoastingPersonChanged(observable, oldValue, newValue));

    // Selecting a scheduled entry while idle makes it the current schedule. Clearing a selection
    // that was the current schedule resets it. Changes are ignored while a roast runs or the list
    // is disabled, and non-scheduled entries are ignored.
    mainPanelController
        .getProductionList()
        .getSelectionModel()
        .selectedItemProperty()
        .addListener(
            (v, o, n) -> {
              if (state.getRoastInProgress()) {
                return;
              }
              if (mainPanelController.getProductionList().isDisabled()) {
                return;
              }
              if (n == null && o == appModel.getCurrentScheduled()) {
                // coming back to no selection
                resetSchedule();
                return;
              }
              if (!(n instanceof Scheduled)) {
                return;
              }
              Scheduled s = (Scheduled) n;
              log.info("Selected scheduled id " + s.getId());
              selectSchedule(s);
            });

    mainPanelController
        .getTasksSidebar()
        .getTaskView()
        .setOnEditCommit(event -> syncTasksOnEdit(event));
    appModel.addSettingsListener(mainPanelController);

    Map<String, MeasurementHandler> controlHandlers = new LinkedHashMap<>();
    Map<String, MeasurementHandler> channelStatusHandlers = new LinkedHashMap<>();

    // Only one air control is used: drum pressure when active, otherwise fan speed, otherwise
    // airflow.
    var airMeasurement =
        appModel.isChannelActive("drumPressureControl")
            ? "drumPressureControl"
            : appModel.isChannelActive("fanSpeedControl")
                ? "fanSpeedControl"
                : "airflowControl";
    String[] possibleControlMeasurements = {
      "gasControl",
      airMeasurement,
      "drumSpeedControl",
      "setTemperatureControl"
    };

    // For each active control channel, the first writable source that knows its unit and is the
    // channel's configured factory feeds the slider. Units compatible with Celsius are shown in
    // the preferred temperature unit; other units as the source reports them. Channels with no
    // such source get no slider source and no handler.
    for (String controlMeasurement : possibleControlMeasurements) {
      if (appModel.isChannelActive(controlMeasurement)) {
        ControlSlider control = mainPanelController.getControlSlider(controlMeasurement);
        measurementHub.getMeasurementSources().stream()
            .filter(
                s ->
                    s instanceof MeasurementReaderWriter
                        && s.getFactory().getUnit(controlMeasurement) != null
                        && appModel
                            .getChannel(controlMeasurement)
                            .getSourceFactory()
                            .equals(s.getFactory().getClass()))
            .findFirst()
            .ifPresent(
                s -> {
                  Unit unit = s.getFactory().getUnit(controlMeasurement);
                  control.setSource(
                      (MeasurementReaderWriter) s,
                      controlMeasurement,
                      unit.isCompatible(Unit.CELSIUS)
                          ? appModel.getPreferences().getPreferredUnit(Unit.CELSIUS)
                          : unit);
                  createMeasurementHandler(
                      controlMeasurement,
                      control,
                      appModel,
                      controlHandlers,
                      channelStatusHandlers);
                });
      }
    }

    // The control state bar gets all sources, not only writable ones.
    mainPanelController
        .getControlStateContainer()
        .setSources(measurementHub.getMeasurementSources());

    // The LinkedHashMaps keep the handlers in the order the controls were processed; the channel
    // status panels and the control state bar get handlers of their own.
    HandlerChainManager handlerManager =
        new HandlerChainManager(
            new ChannelStatusHandler(mainPanelController.getChannelStatusPanels()),
            controlHandlers.values(),
            channelStatusHandlers.values(),
            List.of(new ControlStateBarHandler(mainPanelController.getControlStateContainer())));
    mainPanelController.setMeasurementHandlerManager(handlerManager);

    // The profile button opens the profile popup anchored to the button.
    mainPanelController.getSwitchProfileButton().setOnAction(event -> showProfilePopupFromSource(event));
    // The replay switch is visible only while a replay has started and the roast is in progress.
    mainPanelController
        .getReplaySwitch()
        .visibleProperty()
        .bind(state.replayStartedProperty().and(state.roastInProgressProperty()));
    // Bidirectional: flipping the switch changes the replaying flag, which pauses or resumes the
    // replayers.
    mainPanelController.getReplaySwitch().onProperty().bindBidirectional(state.replayingProperty());
    // Replay is available when it is enabled in the preferences, a gas or set-temperature control
    // is configured, and the profile selected in the preparation panel has replay data. The start
    // buttons follow this flag.
    state
        .replayAvailableProperty()
        .bind(
            state
                .replayEnabledProperty()
                .and(
                    mainPanelController
                        .getGasControl()
                        .configuredProperty()
                        .or(mainPanelController.getSetTemperatureControl().configuredProperty()))
                // check for existence of replay data for the selected profile
                .and(
                    Bindings.createBooleanBinding(
                        () ->
                            appModel.isReplayAvailable(
                                mainPanelController
                                    .getPreparationPanel()
                                    .getProfileSearch()
                                    .selectedItemProperty()
                                    .get()),
                        mainPanelController
                            .getPreparationPanel()
                            .getProfileSearch()
                            .selectedItemProperty())));

    // The main scene replaces the login scene here.
    initScene(stage);

    // Lots of the last started roast; an absent preference gives an empty array.
    selectedLotIds = preferences.getArray(PREF_SELECTED_LOTS, Long[].class);
    if (selectedLotIds == null) {
      selectedLotIds = new Long[0];
    }

    // Selecting a profile refills the start panel and the lot fields.
    mainPanelController
        .getPreparationPanel()
        .getProfileSearch()
        .selectedItemProperty()
        .addListener(
            (observable, oldValue, newValue) ->
                onProfileSelected(observable, oldValue, newValue));

    SupportSidebar supportSlidingPanel = mainPanelController.getSupportSlidingPanel();
    supportSlidingPanel
        .getSubmitButton()
        .setOnAction(event -> submitSupportTicket(supportSlidingPanel, event));

    mainPanelController.getSyncButton().setOnAction(event -> syncAll(event));
    mainPanelController.getPreferencesButton().setOnAction(event -> showPreferences(event));

    // Auto-hiding popup that consumes the hiding click, so that click does not also reach the
    // window below.
    profilePopup = new Popup();
    profilePopup.getScene().getRoot().getStylesheets().add(STYLE_SHEET);
    profilePopup.setAnchorLocation(PopupWindow.AnchorLocation.WINDOW_BOTTOM_LEFT);
    profilePopup.setAutoHide(true);
    profilePopup.setConsumeAutoHidingEvents(true);
    profilePopup.setHideOnEscape(true);
    profilePopup.addEventFilter(KeyEvent.KEY_PRESSED, event -> hidePopupOnEscape(event));

    // The start panel is set up before the hub starts delivering values and before settings
    // listeners fire.
    switchToStartPanel();
    measurementHub.start();
    // Auto-start mode is computed again before the settings event below.
    appModel.updateAutoStartMode();
    appModel.fireSettingsChanged();
    syncService.addMessageListener(this);
    appModel.activate();
    // Shows the data already loaded before any sync delivers newer data.
    dataReceived(appModel.getData());

    // If logged in, sync data from CSAR
    if (appModel.areCredentialsSet() || appModel.isTokenSet()) {
      try {
        syncService.loadMachines();
        syncService.uploadRoasts();
        syncService.syncDataNonBlocking();
        syncTasks();
        syncBlends();
      } catch (Exception ex) {
        // A failure here aborts the login with an unchecked exception.
        throw new RuntimeException(ex);
      }
    }

    // Check for updates
    syncService.execute(new VersionChecker(this, appModel.getVersion()));
    // The UI tick starts only after all panels and the hub exist, because onTimelineTick uses
    // them.
    startTimeline();

    // The status line follows roast start and end.
    state
        .roastInProgressProperty()
        .addListener(
            (observable, oldValue, newValue) ->
                updateStatusForRoast(observable, oldValue, newValue));

    // Show setup warnings
    if (!setupWarnings.isEmpty()) {
      var closeButton = new Button();
      closeButton.setAlignment(Pos.TOP_LEFT);
      closeButton.setGraphic(Icon.CLOSE.load("icon--link"));
      closeButton.getStyleClass().add("button--transparent");

      // All warnings are joined below one heading, with blank lines between them; the close button
      // removes this message panel.
      MessageBox warningPanel =
          mainPanelController.showMessagePanel(
              Stream.concat(
                      Stream.of(Messages.m_("The following errors occurred on application startup:")),
                      setupWarnings.stream())
                  .collect(Collectors.joining("\n\n"))
                  .toString(),
              "info-message--warning",
              closeButton);

      warningPanel.setGraphic(Icon.WARNING.load("icon--warning"));
      closeButton.setOnAction(event -> removeWarningPanel(warningPanel, event));
    }

    // Replayers pause whenever the replay switch turns off.
    state
        .replayingProperty()
        .addListener(
            (observable, oldValue, newValue) ->
                pauseReplayers(observable, oldValue, newValue));

    mainPanelController
        .getAutoStartReadyIcon()
        .visibleProperty()
        .bind(
            // show the icon only when an auto-start source is set and no roast is in progress
            mainPanelController
                .autoStartSourceFactoryProperty()
                .isNotNull()
                .and(state.roastInProgressProperty().not()));
    // Managed follows visible so a hidden icon takes no space.
    mainPanelController
        .getAutoStartReadyIcon()
        .managedProperty()
        .bind(mainPanelController.getAutoStartReadyIcon().visibleProperty());

    // deferred initialization once the main window has been shown
    PlatformScheduler.schedule(
        () -> {
          // These run 777 ms after login, once the main window has been shown.
          initSplittersPositionManagement();
          installWhatsNewHandler();

          mainPanelController.getPreparationPanel().requestFocus();
          initSlidersLayout();
        },
        777,
        TimeUnit.MILLISECONDS);
  }

  private void initScene(Stage stage) {
    // The title is the version from the system properties ("0.0" when missing), with " - Demo" in
    // demo mode and an instance name when that property is set.
    String original =
        System.getProperty(SystemProperties.PROPERTY_VERSION, "0.0").trim()
            + (appModel.isDemoMode() ? " - Demo" : "");
    String instance = System.getProperty("org.pelviria.roastingintelligence.instance");
    if (instance != null) {
      original = original + " - " + instance;
    }
    // switchScene installs the main panel on the stage and titles it.
    Scene scene = application.switchScene(original, mainPanel);
    stage.show();

    stage.setResizable(true);
    stage.setMinWidth(ComponentManager.MINIMUM_WINDOW_WIDTH);
    stage.setMinHeight(ComponentManager.MINIMUM_WINDOW_HEIGHT);
    componentManager.restore(stage, "RoastingIntelligenceFrame");
    // The filter only detects a touch screen and then removes itself.
    scene.addEventFilter(TouchEvent.ANY, new TouchScreenDetector(scene));

    // Pressed and released keys track Shift for the demo options and the Ctrl+Alt or Ctrl+R
    // connection override.
    scene.setOnKeyPressed(k -> onSceneKeyPressed(k));

    scene.setOnKeyReleased(k -> onSceneKeyReleased(k));

    setupKeyboardShortcuts(scene);
  }

    /**
     * Ties actions and controls to the permission properties. Marking a reference needs that
     * permission. Both blend actions need the blend permission and at least two selected
     * productions. The control toggle bar shows when the RI permission is granted or a roast runs,
     * and at least one of its toggles is visible.
     */
    private void initPermissionController() {
        permissionNotificationController.init(appModel, connection, this::notifyIfNotAuthorized);

        // Reference and blend actions depend on the granted permissions
        ProductionSidebar productionSidebar = mainPanelController.getProductionPanel();
        // Bindings, so the actions follow permission changes at any time.
        productionSidebar.getMarkRoastAsReferenceAction().disabledProperty()
                .bind(permissionNotificationController.markReferencePermissionGrantedProperty().not());
        productionSidebar.getBlendManuallyAction().disabledProperty().bind(Bindings.or(
                permissionNotificationController.blendPermissionGrantedProperty().not(),
                Bindings.size(productionSidebar.getProductionView().getSelectionModel().getSelectedItems())
                        .lessThan(2)));
        productionSidebar.getBlendWithProfileAction().disabledProperty().bind(Bindings.or(
                permissionNotificationController.blendPermissionGrantedProperty().not(),
                Bindings.size(productionSidebar.getProductionView().getSelectionModel().getSelectedItems())
                        .lessThan(2)));

        productionSidebar.getToggleButtonBar().visibleProperty()
                .bind(permissionNotificationController.blendPermissionGrantedProperty());

        // The tasks sidebar follows the availability of the task module.
        permissionNotificationController.taskModuleAvailableProperty()
                .addListener((observable, oldValue, newValue) ->
                        updateTasksSidebarVisibility(observable, oldValue, newValue));

        ControlToggleBar controlToggleBar = mainPanelController.getControlToggleBar();
        controlToggleBar.visibleProperty().bind(
                Bindings.or(permissionNotificationController.riPermissionGrantedProperty(),
                        state.roastInProgressProperty())
                        .and(controlToggleBar.getSlidersToggleButton().visibleProperty()
                                .or(controlToggleBar.getButtonsToggleButton().visibleProperty())));
        // Losing the RI permission closes the control sidebar.
        permissionNotificationController.riPermissionGrantedProperty()
                .addListener((observable, oldValue, newValue) ->
                        closeSidebarWhenHidden(controlToggleBar, observable, oldValue, newValue));
    }

    /**
     * Callback from the permission controller. Without any RI permission the application is veiled
     * and a restart offered. Otherwise the veil is lifted, and authorized tells whether the
     * selected machine can still be used.
     */
    private void notifyIfNotAuthorized(boolean authorized) {
        mainPanelController.populateStatusPanel(appModel);
        // Without any RI permission the application is veiled
        if (!PermissionNotificationController.isAnyRiPermissionGranted(appModel, connection)) {
            notifyPermissionRevoked();
        } else {
            notifyInvalidMachine(authorized);
        }
    }

    private void notifyInvalidMachine(boolean authorized) {
        // The veil is stored in the main panel's properties under "permissionVeil" by
        // notifyPermissionRevoked.
        VeilSupport veilSupport = (VeilSupport) mainPanel.getProperties().get("permissionVeil");
        if (veilSupport != null) {
            veilSupport.unveil();
        }
        VeilSupport.enableApplicationMenu(mainPanel.getScene());
        // A machine the user may no longer use gets a warning whose action opens the preferences
        // to choose another machine.
        if (!authorized) {
            NotificationBusService nbs =
                    RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);
            if (nbs != null) {
                Machine machine = appModel.getSelectedMachine();
                // With no machine selected the message shows an en dash for the group name.
                String groupName = "<b>" + (machine == null ? "\u2013" : machine.getGroup().getName()) + "</b>";
                nbs.publish(Notification.builder(NotificationType.WARNING)
                        .withTitle(Messages.m_("User permissions have been changed"))
                        .withMessage(Messages.m_("The user permissions for the following group were modified: "
                                + "<b>{0}</b>", groupName))
                        .withPrerequisite(this::closeMachineInvalidToast)
                        .withProperty("tag", "system-status-machine-invalid-tag")
                        .withProperty("action", new ActionBuilder(Messages.m_("Select another machine"),
                                (Runnable) this::showMachinePreferences).build())
                        .build(), "system-message"
                );
            }
        } else {
            // An authorized machine closes a previous invalid-machine warning on the FX thread.
            Platform.runLater(this::closeMachineInvalidToast);
        }
    }

    private void closeMachineInvalidToast() {
        ToastNotificationController tnc = RoastingIntelligenceApp.retrieveSingleton(ToastNotificationController.class);
        if (tnc != null) {
            tnc.hide("system-status-machine-invalid-tag");
        }
    }

    /**
     * Publishes a warning whose close action marks a restart as required and shuts down. The main
     * action does nothing, so closing the toast is what restarts. Then disables the menu and veils
     * the main panel; the veil is created once and stored under "permissionVeil" so
     * notifyInvalidMachine can lift it.
     */
    private void notifyPermissionRevoked() {
        NotificationBusService nbs =
                RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);
        if (nbs != null) {
            Machine machine = appModel.getSelectedMachine();
            String groupName = "<b>" + (machine == null ? "\u2013" : machine.getGroup().getName()) + "</b>";
            nbs.publish(Notification.builder(NotificationType.WARNING)
                            .withTitle(Messages.m_("User permissions have been changed"))
                            .withMessage(Messages.m_("The user permissions for the following group were modified: "
                                    + "<b>{0}</b>", groupName))
                            .withPrerequisite(this::closePermissionDeniedToast)
                            .withProperty("tag", "system-status-permission-denied-tag")
                            .withProperty("action", new ActionBuilder(Messages.m_("Restart application"), () -> {
                                // Restart happens when the toast is closed
                            }).build())
                            .withProperty("action-close", new ActionBuilder(Messages.m_("Restart application"), () -> {
                                // With the restart flag set, confirmClose skips the question about
                                // unsynchronized files.
                                appModel.setRestartRequired(true);
                                startShutdown();
                            }).build())
                            .build(), "system-message"
                    );
        }
        VeilSupport.disableApplicationMenu(mainPanel.getScene());
        VeilSupport veilSupport = (VeilSupport) mainPanel.getProperties().get("permissionVeil");
        if (veilSupport == null) {
            veilSupport = new VeilSupport(false);
            mainPanel.getProperties().put("permissionVeil", veilSupport);
            veilSupport.setVeiledScene(mainPanel, false);
        }
    }

    private void closePermissionDeniedToast() {
        ToastNotificationController tnc = RoastingIntelligenceApp.retrieveSingleton(ToastNotificationController.class);
        if (tnc != null) {
            tnc.hide("system-status-permission-denied-tag");
        }
    }

    /**
     * Builds the hub from all registered source factories. A runtime failure whose message starts
     * with "Error loading " and ends with the demo file name means the demo file is missing. The
     * user is told where to put it, using the text after the prefix, and a close request is fired
     * on the main stage. The exception is rethrown in every case.
     */
    private void createMeasurementHub() {
        try {
            Set<MeasurementSourceFactory> sourceFactories =
                    RoastingIntelligenceApp.retrieveService(MeasurementSourceFactory.class);
            measurementHub = new MeasurementHub(roastingManager, appModel, sourceFactories,
                    JavaFxController.this, this);
        } catch (IOException ex) {
            throw new RuntimeException("Error setting up measurement sources", ex);
        } catch (RuntimeException rex) {
            String messagePrefix = "Error loading ";
            String message = rex.getMessage();
            if (StringUtils.isNotBlank(message) && message.startsWith(messagePrefix)
                    && message.endsWith("demo-roast.json")) {
                JavaFxUtil.showAlert(Alert.AlertType.WARNING, application.getStage(),
                        Messages.m_("Restart application"),
                        Messages.m_("No JSON file was found to start demo mode, so the application is now closed. Please"
                                + " add the missing file to the following folder and restart the application:\n\n{0}",
                                message.substring(messagePrefix.length())));
                // Fires a close request rather than exiting, so the close handler installed in
                // start() decides.
                Window window = application.getStage();
                window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST));
            }
            throw rex;
        }
    }

    /**
     * Schedules periodic update checks in the background, only when a SystemSupport service can be
     * loaded; 5 and 60 minutes are passed as the delay values.
     */
    private void startPeriodicUpdateCheck() {
        ServiceLoader<SystemSupport> serviceLoader = ServiceLoader.load(SystemSupport.class);
        SystemSupport systemSupport = serviceLoader.findFirst().orElse(null);
        if (systemSupport != null) {
            PlatformScheduler.schedulePeriodicBackgroundTask(application::checkForUpdate,
                    5L, 60L, TimeUnit.MINUTES);
        }
    }

    /**
     * Subscribes each notification controller to its topics. "system-status-synchronization" goes
     * to both the toasts and the system sidebar. The toast controller is then registered as a
     * service, which closeMachineInvalidToast and closePermissionDeniedToast look up.
     */
    private void initNotificationControllers() {
        // ToastNotification only for selected types
        toastNotificationController.subscribe(notificationBusService,
                "alarm",
                "between-batch",
                "blend-created",
                "blend-collection-downloaded",
                "roasting",
                "roast-batch-editing",
                "system-message",
                "system-status-connection-important",
                "system-status-synchronization"
        );

        // System notifications for system status and updates
        systemNotificationController.subscribe(notificationBusService,
                "system-status-connection",
                "system-status-ambient-temperature",
                "system-status-data-received",
                "system-status-synchronization",
                "system-status-synchronization-date",
                "system-update",
                "system-update-progress"
        );

        // Permission controller listens to received data
        permissionNotificationController.subscribe(notificationBusService,
                "system-status-data-received"
        );

        // Blend controller listens to created blends and downloaded blend collections
        blendNotificationController.subscribe(notificationBusService,
                "blend-created", "blend-collection-downloaded"
        );

        RoastingIntelligenceApp.registerService(ToastNotificationController.class, toastNotificationController);
    }

    /**
     * Attaches the analytics tracker as roasting and data listener when an Analytics singleton is
     * registered. Without one nothing happens; any failure is only logged, so login continues.
     */
    private void initSegment() {
        try {
            Analytics analytics = RoastingIntelligenceApp.retrieveSingleton(Analytics.class);
            if (analytics == null) {
                return;
            }
            SegmentTracker segmentTracker = new SegmentTracker(analytics, appModel.getClientId(),
                    appModel.getUserId(), appModel.getData());
            roastingManager.addRoastingListener(segmentTracker);
            appModel.addCsarDataListener(segmentTracker);
            RoastingIntelligenceApp.registerService(SegmentTracker.class, segmentTracker);
        } catch (Exception ex) {
            log.error("Error initializing Segment", ex);
        }
    }

    /**
     * Restores the single-column slider layout and the states of the three control toggles, then
     * stores every later change. The toggles are restored 555 ms later and only when visible.
     * Their listeners are added after the restore, so restoring does not write back to the store.
     */
    private void initSlidersLayout() {
        BooleanProperty singleColumnProperty = mainPanelController.getSliderContainer().singleColumnProperty();
        // The single-column layout defaults to true.
        componentManager.restore(singleColumnProperty, "slidersContainer.singleColumn", true);
        singleColumnProperty.addListener((observable, oldValue, newValue) ->
                storeSingleColumnSelected(singleColumnProperty, observable, oldValue, newValue));

        ControlToggleBar controlToggleBar = mainPanelController.getControlToggleBar();
        ToggleButton slidersToggleButton = controlToggleBar.getSlidersToggleButton();
        // Created only once and kept in fields, so doClose can remove these same instances.
        if (slidersToggleButtonListener == null) {
            slidersToggleButtonListener = (observable, oldValue, newValue) ->
                storeSlidersToggleSelected(slidersToggleButton, observable, oldValue, newValue);
        }
        ToggleButton buttonsToggleButton = controlToggleBar.getButtonsToggleButton();
        if (buttonsToggleButtonListener == null) {
            buttonsToggleButtonListener = (observable, oldValue, newValue) ->
                storeButtonsToggleSelected(buttonsToggleButton, observable, oldValue, newValue);
        }
        ToggleButton controlsToggleButton = controlToggleBar.getControlsToggleButton();
        if (controlsToggleButtonListener == null) {
            controlsToggleButtonListener = (observable, oldValue, newValue) ->
                storeControlsToggleSelected(controlsToggleButton, observable, oldValue, newValue);
        }

        // Restore the toggle states with a delay, then start listening for changes
        PlatformScheduler.schedule(() -> {
            // Hidden toggles keep their default state.
            if (slidersToggleButton.isVisible()) {
                componentManager.restore(slidersToggleButton.selectedProperty(),
                        "controlToggleBar.slidersToggleButton.selected", false);
            }
            slidersToggleButton.selectedProperty().addListener(slidersToggleButtonListener);
            if (buttonsToggleButton.isVisible()) {
                componentManager.restore(buttonsToggleButton.selectedProperty(),
                        "controlToggleBar.buttonsToggleButton.selected", false);
            }
            buttonsToggleButton.selectedProperty().addListener(buttonsToggleButtonListener);
            if (controlsToggleButton.isVisible()) {
                componentManager.restore(controlsToggleButton.selectedProperty(),
                        "controlToggleBar.controlsToggleButton.selected", false);
            }
            controlsToggleButton.selectedProperty().addListener(controlsToggleButtonListener);
        }, 555, TimeUnit.MILLISECONDS);
    }

    /**
     * Restores three split-pane dividers and stores every divider move. The references/channels
     * divider is restored again whenever the channel group becomes visible, and stops storing
     * while it is hidden. The other two are restored 111 ms later, defaulting to 0.8 and 0.45.
     */
    private void initSplittersPositionManagement() {
        SplitPane splitterReferencesToChannels = mainPanelController.getReferencesToChannelsSplitter();
        SplitPane splitterCenterToRight = mainPanelController.getCenterToRightSplitter();
        SplitPane splitterBbpToStart = mainPanelController.getStartPanel();

        ChangeListener<Number> splitterReferencesToChannelsPositionListener = (observable, oldValue, newValue) ->
                storeSplitterReferencesToChannels(splitterReferencesToChannels, observable, oldValue,
                        newValue);
        splitterReferencesToChannels.getDividers().get(0).positionProperty()
                .addListener(splitterReferencesToChannelsPositionListener);
        // Hiding the channel group removes the store listener, so the collapsed position is not
        // saved; showing it restores the saved position and listens again.
        mainPanelController.getChannelGroupContainer().visibleProperty()
                .addListener((observable, oldValue, newValue) ->
                        restoreSplitterReferencesToChannels(splitterReferencesToChannels,
                                splitterReferencesToChannelsPositionListener, observable, oldValue, newValue));

        ChangeListener<Number> splitterCenterToRightPositionListener = (observable, oldValue, newValue) ->
                storeSplitterCenterToRight(splitterCenterToRight, observable, oldValue, newValue);
        splitterCenterToRight.getDividers().get(0).positionProperty()
                .addListener(splitterCenterToRightPositionListener);

        ChangeListener<Number> splitterBbpToStartPositionListener = (observable, oldValue, newValue) ->
                storeSplitterBbpToStart(splitterBbpToStart, observable, oldValue, newValue);
        splitterBbpToStart.getDividers().get(0).positionProperty()
                .addListener(splitterBbpToStartPositionListener);

        // Restored after its listener is added, defaulting to 0.0.
        componentManager.restore(splitterReferencesToChannels, "splitterReferencesToChannels", 0.0);

        PlatformScheduler.schedule(() -> {
            componentManager.restore(splitterCenterToRight, "splitterCenterToRight", 0.8);
            componentManager.restore(splitterBbpToStart, "splitterBbpToStart", 0.45);
        }, 111, TimeUnit.MILLISECONDS);
    }

    /**
     * Chooses the handlers for one control slider by source type. The PLC source's gas control
     * gets its own handler, one more for an active "gas" channel, and a channel status handler. A
     * source without auto mode gets a plain handler. With auto mode, the auto and manual
     * measurements are two sliders whose handlers are bound together.
     */
    private void createMeasurementHandler(String controlMeasurement, ControlSlider control, AppModel appModel,
            Map<String, MeasurementHandler> controlHandlers,
            Map<String, MeasurementHandler> channelStatusHandlers) {
        // The slider's source was set in proceedLogin just before this call.
        MeasurementReaderWriter measurementReaderWriter = control.getSource();
        MeasurementSourceFactory sourceFactory = measurementReaderWriter.getFactory();
        if (GiesenPlcSourceFactory.class.equals(sourceFactory.getClass()) && "gasControl".equals(controlMeasurement)) {
            controlHandlers.put(controlMeasurement, new ControlHandlerGiesenGasControl(control));

            // See if we should also register gas from channel on control slider
            Channel measurementChannel = appModel.getChannel("gas");
            // The measured gas also drives the gas slider when its channel is active.
            if (measurementChannel != null && measurementChannel.isActive()) {
                controlHandlers.put(measurementChannel.getName(), new ControlHandlerGiesenGas(control));
            }

            // Also handle channel status
            channelStatusHandlers.put(controlMeasurement,
                    new ChannelStatusHandlerGiesen(mainPanelController.getChannelStatusPanels()));
        } else if (!sourceFactory.supportsAutoMode(controlMeasurement)) {
            // Create simple mode handler
            controlHandlers.put(controlMeasurement, new ControlHandlerBase(control));
        } else if (sourceFactory.supportsAutoMode(controlMeasurement)) {
            // Measurement mode handler
            String autoModeMeasurement = sourceFactory.getAutoModeMeasurement(controlMeasurement);
            String manualModeMeasurement = sourceFactory.getManualModeMeasurement(controlMeasurement);
            // This is the auto mode control
            if (controlMeasurement.equals(autoModeMeasurement)) {
                // Either slider of an auto/manual pair may be processed first, so each binds to
                // the other only if that one already exists.
                ControlHandlerMode autoModeHandler = new ControlHandlerAuto(control);
                // Slider could have been created already
                MeasurementHandler manualModeHandler = controlHandlers.get(manualModeMeasurement);
                if (manualModeHandler != null) {
                    autoModeHandler.bind((ControlHandlerMode) manualModeHandler);
                }
                controlHandlers.put(controlMeasurement, autoModeHandler);
            } else if (controlMeasurement.equals(manualModeMeasurement)) {
                // Also handle channel status
                channelStatusHandlers.put(controlMeasurement, new ChannelStatusHandlerAutoMode(controlMeasurement,
                        measurementReaderWriter, mainPanelController.getChannelStatusPanels()));

                // For manual mode we need to bind to the corresponding auto mode control
                // which may have not been created yet.
                ControlHandlerMode manualModeHandler = new ControlHandlerManual(control);
                // Same lookup from the manual side.
                MeasurementHandler autoModeHandler = controlHandlers
                        .get(autoModeMeasurement);
                if (autoModeHandler != null) {
                    manualModeHandler.bind((ControlHandlerMode) autoModeHandler);
                }
                controlHandlers.put(controlMeasurement, manualModeHandler);

                // More complicated setup, if manual mode is actually changing a channel
                Channel measurementChannel = appModel.getChannel(controlMeasurement.replaceAll("Control", ""));
                // The measured channel is the control name without "Control": "gasControl" becomes
                // "gas". When that channel is active its values drive a separate handler, and the
                // slider no longer follows the control measurement.
                if (measurementChannel != null && measurementChannel.isActive()) {
                    controlHandlers.put(measurementChannel.getName(),
                            new ControlHandlerManualMeasurement(measurementChannel.getName(), control));
                    ((ControlHandlerManual) manualModeHandler).setSliderFollowsControlMeasurement(false);
                }
            }

        }
    }

	/**
	 * Resets the UI to the start panel, releasing the current roasting model, chart and prediction bindings.
	 */
	private void switchToStartPanel() {
		assert Platform.isFxApplicationThread();
		// Detaches the roast from the hub; with no roast the call gets null.
		measurementHub.removeModel(roastingModel);

		if (commentPopOver != null) {
			commentPopOver.hide();
			commentPopOver = null;
		}

		// The comments sidebar stops listening to the old model.
		if (this.roastingModel != null) {
			this.roastingModel.removeCommentListener(mainPanelController.getCommentsSlidingPanel());
		}
		this.roastingModel = null;

		// Back to SETUP: start panel in the centre, messages shown, reference and comments hidden.
		state.setPhase(JavaFxApplicationState.Phase.SETUP);
		mainPanelController.getCenterPanel().setLeft(null);
		mainPanelController.getCenterPanel().setCenter(mainPanelController.getStartPanel());
		mainPanelController.getMessagePanel().setVisible(true);
		mainPanelController.getMessagePanel().setManaged(true);
		mainPanelController.getReferencePanel().setVisible(false);
		mainPanelController.getCommentsPanel().setVisible(false);
		// The chart is removed and disposed and the prediction properties unbound, so nothing from
		// the finished roast keeps following the prediction panel.
		if (roastChartWrapper != null) {
			mainPanelController.getCenterPanel().getChildren().removeAll(roastChartWrapper);
			roastChartWrapper.dispose();
			roastChartWrapper = null;
		}
		if (curvePredictionEnabledProperty != null) {
			curvePredictionEnabledProperty.unbind();
		}
		if (firstCrackPredictionEnabledProperty != null) {
			firstCrackPredictionEnabledProperty.unbind();
		}
		if (flickPredictionEnabledProperty != null) {
			flickPredictionEnabledProperty.unbind();
		}

		// The primary button shows Replay when replay is available and Start otherwise. The
		// secondary button is bound to the same flag with a plain Start action, so Start stays
		// reachable while the primary offers Replay.
		JavaFxUtil.bindButtonToBoolean(
				mainPanelController.getPrimaryButton(),
				state.replayAvailableProperty(),
				Icon.REPLAY.load(), Messages.m_("Replay"),
				event -> replayRoastingOnAction(event),
				null,
				Icon.START.load(), Messages.m_("Start"),
				event -> startRoastingOnClick(event),
				new Tooltip(Messages.m_("Start"), KeyboardShortcut.CTRL_ENTER));
		// The plain style added by switchToProgressPanel is removed again.
		mainPanelController.getSecondaryButton().getStyleClass().remove("button--plain");
		JavaFxUtil.bindButtonToBoolean(
				mainPanelController.getSecondaryButton(), state.replayAvailableProperty(),
				Icon.START.load(),
				Messages.m_("Start"),
				event -> startRoastingOnAction(event),
				new Tooltip(Messages.m_("Start"), KeyboardShortcut.CTRL_ENTER));
		// With the connection override held in the setup phase, a left click fires the primary
		// action itself.
		mainPanelController.getPrimaryButton().setOnMouseClicked(event -> onPrimaryClick(event));

		mainPanelController.getTimerPanel().setVisible(false);
		mainPanelController.getSecondaryTimerLabel().setVisible(false);
		mainPanelController.getPercentageLabel().setVisible(false);
		mainPanelController.getCommentConfigurationButton().setOnAction(event -> showChartPreferencesOnAction(event));
		mainPanelController.getSelectMachineButton().setOnAction(event -> showMachinePreferencesOnAction(event));

		// Reopens the production sidebar when hidden, on a later pulse.
		if (! mainPanelController.getProductionPanel().isVisible()) {
			Platform.runLater(() -> mainPanelController.getSlidingPanel().toggleSlidingPanel(mainPanelController.getProductionPanel()));
		}
		// The between-batch logic switches its view too.
		betweenBatchManager.switchToStartPanel();

		resetProfiles();
		// Lots are preselected from the IDs of the last started roast.
		mainPanelController.getPreparationPanel().resetLots(appModel, selectedLotIds);
	}

	/**
	 * Shows What's New once after startup when the newest page is newer than the last seen one, or
	 * none was seen. The check runs 777 ms later, and the dialog is shown only if no other managed
	 * window is open, the phase is still SETUP and WindowManager accepts it.
	 */
	private void installWhatsNewHandler() {
		final int lastSeenPageIdentifier = preferences.getPreferences().getInt(PREF_WHATS_NEW_IDENTIFIER, -1);

		WhatsNewDialog whatsNewDialog = WhatsNewDialog.builder(
				() -> preferences.getPreferences().getInt(PREF_WHATS_NEW_IDENTIFIER, -1),
				identifier -> preferences.getPreferences().putInt(PREF_WHATS_NEW_IDENTIFIER, identifier))
				.withTitle("Roasting Intelligence 5.0: What\u2019s new?")
				.centered(true)
				.build()
				.lookupPages("com.pelviria.roastingintelligence.ui.whatsnew.pages");

		// Example: last seen 3 and newest 5 shows the dialog; last seen 5 does not; -1 always
		// does.
		if (lastSeenPageIdentifier == -1 || lastSeenPageIdentifier < whatsNewDialog.lastPageIdentifier()) {
			// show the dialog with an initial delay
			Scene scene = application.getStage().getScene();
			PlatformScheduler.schedule(
					() -> {
						final WindowManager wm = WindowManager.get();
						if (   wm.showingWindows().isEmpty() // don't show if other dialogs are visible
								&& state.getPhase() == JavaFxApplicationState.Phase.SETUP // don't show while a roasting is running
								&& wm.register(whatsNewDialog, WHATS_NEW_WINDOW_ID))  // register ourselves with the WindowManager
						{
							whatsNewDialog.showAt(scene);
						}
					},
					777,
					TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * True only when first crack and flick predictions are both enabled and the roast records bean
	 * temperature and gas. It needs a roasting model, so it may be called only while a roast
	 * exists.
	 */
	private boolean isFlickPredictionPossible() {
		return    appModel.getPreferences().isFirstCrackPredictionEnabled()
				&& appModel.getPreferences().isFlickPredictionEnabled()
				&& roastingModel.getCurves().containsKey("beanTemperature")
				&& roastingModel.getCurves().containsKey("gas");
	}

	/**
	 * Sets up the roast chart, comment popup, predictions and buttons for a running roasting.
	 */
	private void switchToProgressPanel() {
		assert Platform.isFxApplicationThread();
		// The between-batch chart is disposed before the roast chart takes the centre.
		mainPanelController.disposeBetweenBatchChart();
		roastChartWrapper = createChartWrapper();

		CommentPopupHeader header = new CommentPopupHeader();
		// With commenting by temperature the popup also takes a temperature in the preferred unit.
		CommentPopupContent commentPopupContent = new CommentPopupContent(roastingModel.getPreferences(), roastingModel, header);
		if (roastingModel.getPreferences().isCommentingByTemp()) {
			commentPopupContent.initTempInput(roastingModel.getPreferences().getPreferredUnit(Unit.CELSIUS));
		}
		commentPopupContent.setCommentValueProvider(new CommentPopupContent.RoastingModelValueProvider(roastingModel));

		commentPopOver = new PopOverHandler<CommentPopupContent>(header, commentPopupContent, this::showCommentPopup);
		// Weak handlers, so the chart does not keep the popup alive; commentPopOver holds it until
		// switchToStartPanel drops it.
		roastChartWrapper.getChartViewer().addEventHandler(MouseEvent.MOUSE_PRESSED, new WeakEventHandler<>(commentPopOver));
		roastChartWrapper.getChartViewer().addEventHandler(MouseEvent.MOUSE_RELEASED, new WeakEventHandler<>(commentPopOver));

		PredictionPanel predictionPanel = roastChartWrapper.getPredictionPanel();
		predictionPanel.beanPredictionOnProperty().set(appModel.getPreferences().isCurvePredictionEnabled());
		predictionPanel.firstCrackPredictionOnProperty().set(appModel.getPreferences().isFirstCrackPredictionEnabled());
		// Flick prediction starts on only when first crack prediction is also enabled.
		predictionPanel.flickPredictionOnProperty().set(appModel.getPreferences().isFirstCrackPredictionEnabled() && appModel.getPreferences().isFlickPredictionEnabled());

		// Every channel visible on the chart gets its curve, and with rate of rise enabled a
		// brighter secondary curve.
		for (Channel channel : appModel.getVisibleChannels(Channel.Visibility.CHART)) {
			CurveModel curveModel = roastingModel.getCurveModel(channel);
			roastChartWrapper.getChart().putPrimaryCurveModel(curveModel, channel.getColor());
			CurveModel riseRateModel = null;
			if (channel.isRorEnabled()) {
				riseRateModel = roastingModel.getRorModel(channel);
				roastChartWrapper.getChart().putSecondaryCurveModel(riseRateModel, channel.getColor().brighter());
			}
			// Bean temperature prediction needs a positive request interval. The prediction curve
			// uses the channel's colour.
			if (   appModel.getPreferences().isCurvePredictionEnabled()
				&& appModel.getPreferences().getCurvePredictionRequestInterval() > 0
				&& curveModel.getName().equals("beanTemperature")) {
				roastChartWrapper.getChart().setPredictionColor(channel.getColor());
				StandardCurveModel predictionModel = new StandardCurveModel("beanTemperaturePrediction", curveModel.getUnit());
				CurveModel filterModel = roastingModel.getFilteredModels().get("beanTemperature");
				// When bean temperature has a filter with duplicate removal, predictions are fed a
				// mix of real values up to the last step and cached predictions after it. The
				// cache is cleared whenever the last step time moves, so old predictions are
				// dropped as soon as a new measurement arrives. Without such a filter the plain
				// curve is used.
				CurveModel sourceModel =
						Optional.ofNullable(filterModel)
								.map(filter -> filter.getModel(RemoveDuplicatesCurveModel.class))
								.map(duplicateRemover -> {
									// create a model for the cached predictions
									SnapshotCurveModel predictionCacheModel = new SnapshotCurveModel(predictionModel);
									// create a model that mixes real measurements with predictions so that we always have a curve of duplicate-removed values
									CurveModel overwriteCurveModel = new OverwriteCurveModel(filterModel,
											predictionCacheModel,
											() -> duplicateRemover.getValues().isEmpty() ? null : duplicateRemover.getLastStepTime() + 1,
											() -> duplicateRemover.getSource().getValues().isEmpty() ? null : duplicateRemover.getSource().getValues().lastKey());
									// make the cached prediction curve delete stale values when lastStepTime changes
									duplicateRemover.setLastStepTimeListener(lastStepTime -> predictionCacheModel.clear());
									return overwriteCurveModel;
								})
								.orElse(curveModel);

				CurvePredictionListener predictionListener = new CurvePredictionListener(
						roastingManager,
						roastingModel,
						predictionModel,
						sourceModel);
				// The interval is stored in seconds and given to the listener in milliseconds.
				predictionListener.setRequestInterval(appModel.getPreferences().getCurvePredictionRequestInterval() * 1000L);
				// The panel's toggle drives the listener; togglePredictionListener then attaches
				// or detaches it and clears old predictions.
				predictionListener.getEnabledProperty().bind(predictionPanel.beanPredictionOnProperty());
				sourceModel.addListener(predictionListener);
				roastChartWrapper.getChart().putPrimaryCurveModel(new SkipCurveModel(predictionModel), channel.getColor());
				predictionListener.getEnabledProperty().addListener((observable, oldValue, newValue) ->
						togglePredictionListener(curveModel, predictionListener, observable, oldValue, newValue));
				curvePredictionEnabledProperty = predictionListener.getEnabledProperty();

				// Predicted rate of rise is computed over measured plus predicted values with the
				// same smoothing, scaling and 4-point averaging as the measured one; the tail
				// model receives the first predicted time.
				if (channel.isRorEnabled()) {
					CombinedCurveModel combinedModel = new CombinedCurveModel(curveModel, predictionModel);
					predictionModel.addListener(combinedModel);

					CurveModel riseRatePredictionModel = new RorCurveModel(combinedModel, appModel.getPreferences().getRorSmoothing());
					riseRatePredictionModel = new ScalingCurveModel(riseRatePredictionModel, appModel.getPreferences().getRor());
					riseRatePredictionModel = new MovingAverageCurveModel(riseRatePredictionModel, 4);

					TailCurveModel tailCurveModel = new TailCurveModel(riseRatePredictionModel, () -> predictionModel.getValues().isEmpty() ? null : predictionModel.getValues().firstKey());
					roastChartWrapper.getChart().putSecondaryCurveModel(new SkipCurveModel(tailCurveModel), channel.getColor().brighter());
				}
			}
			// First crack prediction works on bean temperature with linear interpolation, added
			// only when the curve chain does not already contain it.
			if (appModel.getPreferences().isFirstCrackPredictionEnabled()
				&& curveModel.getName().equals("beanTemperature")) {
				// install linear interpolation unless the curve already has it
				final CurveModel filledCurve = curveModel.getModel(LinearInterpolationCurveModel.class) == null
						? new LinearInterpolationCurveModel(curveModel)
						: curveModel;
				FirstCrackPredictionListener firstCrackPredictionListener = new FirstCrackPredictionListener(roastingManager,
						roastingModel,
						roastChartWrapper.getChart(),
						filledCurve);
				filledCurve.addListener(firstCrackPredictionListener);
				firstCrackPredictionListener.getSmartPredictionsEnabledProperty().bind(predictionPanel.firstCrackPredictionOnProperty());
				firstCrackPredictionEnabledProperty = firstCrackPredictionListener.getSmartPredictionsEnabledProperty();

				// Flick prediction builds on the first crack listener; if setting it up throws
				// IllegalArgumentException, the error is logged and the roast continues without
				// it.
				if (isFlickPredictionPossible()) {
					try {
						FlickPredictionListener flickPredictionListener = new FlickPredictionListener(roastingManager,
								roastingModel,
								firstCrackPredictionListener,
								roastChartWrapper.getFlickPredictionPanel());
						filledCurve.addListener(flickPredictionListener);
						flickPredictionListener.getSmartPredictionsEnabledProperty().bind(predictionPanel.flickPredictionOnProperty());
						flickPredictionEnabledProperty = flickPredictionListener.getSmartPredictionsEnabledProperty();
					} catch (IllegalArgumentException e) {
						log.error("Error enabling flick prediction", e);
					}
				}
			}
		}

		updateRoastChart();
		roastChartWrapper.updateCrosshairs();

		// In auto-detection the time axis starts at -60 and a marker shows that detection runs.
		if (AppModel.AutoStartMode.AUTO_DETECTION.equals(appModel.getAutoStartMode())) {
			roastChartWrapper.getChart().setTimeRange(-60L, appModel.getPreferences().getTime());
			roastChartWrapper.getChart().setDetectingMarker();
		}

		// A reference already chosen for the roast is drawn now.
		if (roastingModel.getCurrentReference() != null) {
			setRoastingReference(roastingModel, roastingModel.getCurrentReference());
		}

		mainPanelController.getCenterPanel().setCenter(roastChartWrapper);
		mainPanelController.getMessagePanel().setVisible(false);
		mainPanelController.getCommentsPanel().setVisible(true);

		predictionPanel.beanPredictionVisibleProperty().set(appModel.getPreferences().isCurvePredictionEnabled());
		predictionPanel.firstCrackPredictionVisibleProperty().set(appModel.getPreferences().isFirstCrackPredictionEnabled());
		predictionPanel.flickPredictionVisibleProperty().set(appModel.getPreferences().isFirstCrackPredictionEnabled() && appModel.getPreferences().isFlickPredictionEnabled());

		// The prediction toggles are disabled once the phase is STOPPED.
		predictionPanel.beanPredictionDisableProperty().bind(state.phaseProperty().isEqualTo(JavaFxApplicationState.Phase.STOPPED));
		predictionPanel.firstCrackPredictionDisableProperty().bind(state.phaseProperty().isEqualTo(JavaFxApplicationState.Phase.STOPPED));
		predictionPanel.flickPredictionDisableProperty().bind(state.phaseProperty().isEqualTo(JavaFxApplicationState.Phase.STOPPED));

		// Bound properties cannot be set directly, so the start panel's bindings are removed
		// before plain values are set.
		mainPanelController.getPrimaryButton().disableProperty().unbind();
		mainPanelController.getPrimaryButton().graphicProperty().unbind();
		mainPanelController.getPrimaryButton().textProperty().unbind();
		mainPanelController.getPrimaryButton().tooltipProperty().unbind();
		mainPanelController.getPrimaryButton().onActionProperty().unbind();
		mainPanelController.getPrimaryButton().setDisable(false);

		// In auto-detection the primary button forces the start; otherwise it stops, possibly
		// through the confirmation countdown.
		if (AppModel.AutoStartMode.AUTO_DETECTION.equals(appModel.getAutoStartMode())) {
			mainPanelController.getPrimaryButton().setGraphic(Icon.FORCE_START.load());
			mainPanelController.getPrimaryButton().setText(Messages.m_("Force start"));
			mainPanelController.getPrimaryButton().setOnAction(event -> forceStartOnAction(event));
			mainPanelController.getPrimaryButton().setTooltip(new Tooltip(Messages.m_("Force start"), KeyboardShortcut.CTRL_ENTER));
		} else {
			mainPanelController.getPrimaryButton().setGraphic(Icon.STOP.load());
			mainPanelController.getPrimaryButton().setText(Messages.m_("Stop"));
			mainPanelController.getPrimaryButton().setOnAction(createStopHandler());
			mainPanelController.getPrimaryButton().setTooltip(new Tooltip(Messages.m_("Stop"), KeyboardShortcut.SHIFT_ENTER));
		}
		mainPanelController.getPrimaryButton().setOnMouseClicked(null);

		mainPanelController.getSecondaryButton().disableProperty().unbind();
		mainPanelController.getSecondaryButton().visibleProperty().unbind();
		mainPanelController.getSecondaryButton().graphicProperty().unbind();
		mainPanelController.getSecondaryButton().textProperty().unbind();
		mainPanelController.getSecondaryButton().tooltipProperty().unbind();
		mainPanelController.getSecondaryButton().onActionProperty().unbind();
		mainPanelController.getSecondaryButton().setGraphic(Icon.CLOSE.load());
		mainPanelController.getSecondaryButton().setText(Messages.m_("Abort"));
		mainPanelController.getSecondaryButton().setTooltip(new Tooltip(Messages.m_("Abort"), KeyboardShortcut.CTRL_ESC));
		// The plain style is removed again in switchToStartPanel.
		mainPanelController.getSecondaryButton().getStyleClass().add("button--plain");
		mainPanelController.getSecondaryButton().setOnAction(event -> abortRoastingOnAction(event));
		mainPanelController.getSecondaryButton().setDisable(false);
		mainPanelController.getSecondaryButton().setVisible(true);

		mainPanelController.getTimerPanel().setVisible(true);
		mainPanelController.getTimerLabel().setVisible(true);
		// The secondary timer shows "n/a" until an event gives it a time.
		mainPanelController.getSecondaryTimerLabel().setText(Messages.m_("n/a"));
		mainPanelController.getSecondaryTimerLabel().setTime(null);
		mainPanelController.getPercentageLabel().setText(Messages.m_("Dev. time ratio"));
		mainPanelController.getPercentageLabel().setPercentage(0.0);

		mainPanelController.initCommentsPanel(appModel.getHints());

		mainPanelController.hideBetweenBatchTimer();
		// A visible sliding panel is toggled closed.
		if (mainPanelController.getSlidingPanel().isVisible()) {
			mainPanelController.getSlidingPanel().toggleSlidingPanel(mainPanelController.getProductionPanel());
		}
		betweenBatchManager.switchToProgressPanel();

		mainPanelController.getCommentsSidebarButton().setVisible(true);
		mainPanelController.getCommentsSidebarButton().setDisable(false);
		mainPanelController.getCommentsSlidingPanel().init(roastingModel);
	}

	/**
	 * Fills the popup with the current roast time, never below 0, and the temperature at that
	 * time. The temperature field shows only when commenting by temperature and a value exists.
	 * Then opens the popup at the clicked point.
	 */
	private void showCommentPopup(PopOverHandler<CommentPopupContent> popup, Point2D location) {
		long time = roastingModel.getDuration();
		Measure temp = roastingModel.getTempAtTime(time);
		CommentPopupContent commentPopupContent = popup.getContentNode();
		commentPopupContent.getTimeInput().setValue(time > 0L ? time : 0L);
		commentPopupContent.getTempInput().setValue(temp != null ? Double.valueOf(temp.getAmount()) : null);
		commentPopupContent.getTempInput().setVisible(appModel.getPreferences().isCommentingByTemp() && temp != null);
		commentPopupContent.updateEventButtons(appModel.getPreferences().getEnabledEventsPopup());
		commentPopupContent.toFront();
		popup.show(roastChartWrapper.getChartViewer(), location);
	}

    /**
     * Shows or hides the profile list. A click while it is open closes it. Otherwise it lists all
     * profiles, selects the roast's current profile and switches profile when another one is
     * chosen.
     */
    private void showProfilePopup ( final Node node )
    {
        // We check if the popup is open first and close it. This way, the clicks on the profile name label will toggle the popup
        if ( profilePopup.isShowing () )
        {
            profilePopup.hide ();
            return;
        }

        // The accessible skin exposes the vertical scroll bar checked below.
        final ListView<Profile> profileView = new ListView<Profile> () {
            @Override
            protected Skin<?> createDefaultSkin ()
            {
                return new AccessibleListViewSkin<> ( this );
            }
        };

        profileView.getStyleClass ().add ( "selectable-list-view" );
        // Fixed 24-pixel rows make the height formula below exact. Example: 10 profiles give 10 *
        // 24 + 2 = 242 pixels; 20 would give 482, capped at 362.
        profileView.setFixedCellSize ( 24 );
        profileView.setPrefWidth ( 300 );

        // set the prefHeight so that it renders at most 15 items ( 15 * 24 + 2 px )
        profileView.setPrefHeight ( Math.min ( 362, 24 * roastingModel.getData ().getProfiles ().size () + 2 ) );

        for ( final Profile profile : roastingModel.getData ().getProfiles ().values () )
        {
            profileView.getItems ().add ( profile );

            if ( profile.getId ().equals ( roastingModel.getRoast ().getProfile () ) )
            {
                profileView.getSelectionModel ().select ( profile );
            }
        }

        // Added after the initial select, so preselecting the current profile does not trigger a
        // switch.
        profileView.getSelectionModel ().selectedItemProperty ().addListener ( ( observable, oldValue, newValue ) -> switchProfileIfChanged ( observable, oldValue, newValue ) );

        profilePopup.getContent ().add ( profileView );

        // always resize before showing it again
        profilePopup.sizeToScene ();

        // Offset by 2 px
        final Point2D p = node.localToScreen ( 0, -2 );

        // Shown at the node's screen position, offset 2 pixels up.
        profilePopup.show ( node, p.getX (), p.getY () );

        profileView.requestFocus ();

        int selectedIndex = profileView.getSelectionModel ().getSelectedIndex ();
        if ( selectedIndex >= 0 )
        {
            // scroll to the currently selected element if the scroll bar is visible
            boolean scrollVisible = ( (AccessibleListViewSkin<?>) profileView.getSkin () ).accessVbar ().isVisible ();
            // Scrolls to the selection only when the list scrolls at all.
            if ( scrollVisible )
            {
                profileView.scrollTo ( selectedIndex );
            }
        }
    }

    /**
     * Replaces the chart reference with the new profile's reference, if it has one, records the
     * profile on the roast, refreshes the status line and reloads the alarms. Synchronized, as
     * updateStatus is.
     */
    private synchronized void switchProfile ( final Profile profile )
    {
        log.info ( "Switching profile to " + profile );

        final Roast currentReference = roastingModel.getCurrentReference ();
        if ( currentReference != null )
        {
            removeReference ( currentReference );
        }

        roastingModel.getRoast ().setProfile ( profile.getId () );
        final Roast newReference = roastingModel.getData ().getReferences ().get ( profile.getId () );
        if ( newReference != null )
        {
            setRoastingReference ( roastingModel, newReference );
        }

        updateStatus ( profile );
        alarmController.getAlarmService ().refresh ();
    }

    /**
     * While a roast runs, shows the profile name and the source lots; otherwise clears the line
     * and hides the switch panel. A null profile shows "No profile". Must run on the FX thread.
     */
    private synchronized void updateStatus ( final Profile profile )
    {
        assert Platform.isFxApplicationThread ();

        mainPanelController.getStatusLabel ().getChildren ().clear ();

        mainPanelController.getSwitchProfilePanel ().setVisible ( state.getRoastInProgress () );
        if ( state.getRoastInProgress () )
        {
            mainPanelController.getProfileLabel ().setText ( profile != null ? profile.getName () : Messages.m_ ( "No profile" ) );

            final Text t = new Text ( DataUtil.formatSourceLotsInfo ( roastingModel.getData (), roastingModel.getRoast () ) );

            mainPanelController.getStatusLabel ().getChildren ().add ( t );
        }
    }

    /**
     * Turns the running view into the post-roast editor. It marks the end, starts the
     * between-batch timer at the time already elapsed, makes Save the primary action, and fills
     * the finish panel from the roast. Must run on the FX thread.
     */
    private void switchToFinishPanel ()
    {
        assert Platform.isFxApplicationThread ();

        // Cleared here; abortRoasting sets it back to true.
        state.setRoastConsistent ( false );

        roastChartWrapper.getChart ().setEndMarker ( roastingModel.getDuration () );

        // The between-batch timer starts at now minus the start date of the between-batch model,
        // in milliseconds.
        if ( appModel.getPreferences ().isBetweenBatchProtocolEnabled () )
        {
            // Initialize timer with the total time spent
            mainPanelController.showBetweenBatchTimer ( NanoTime.currentTimeMillis () - appModel.getBetweenBatchModel ().getStartDate ().getTime () );
        }
        else
        {
            mainPanelController.hideBetweenBatchTimer ();
        }

        mainPanelController.getPrimaryButton ().setGraphic ( Icon.UPLOAD.load () );
        mainPanelController.getPrimaryButton ().setText ( Messages.m_ ( "Save" ) );
        mainPanelController.getPrimaryButton ().setOnAction ( event -> finishRoastingOnAction ( event ) );
        mainPanelController.getPrimaryButton ()
                           .disableProperty ()
                           .bind ( finishPanel.startTimeProperty ()
                                              .isNull ()
                                              .or ( finishPanel.endTimeProperty ().isNull () )
                                              .or ( finishPanel.startWeightProperty ().isNull () )
                                              .or ( finishPanel.endWeightProperty ().isNull () ) );
        mainPanelController.getPrimaryButton ().setTooltip ( new Tooltip ( ( Messages.m_ ( "Save" ) ), KeyboardShortcut.SHIFT_CTRL_ENTER ) );

        // Validators limit the start weight to the model's maximum.
        finishPanel.installValidators ( roastingModel.getMaxStartWeight () );
        // Start at 0 and end at the recorded duration; the listeners from initComponents pass
        // every edit on to the model offsets and the markers.
        finishPanel.setStartTime ( 0L );
        finishPanel.setEndTime ( roastingModel.getDuration () );
        finishPanel.setUnit ( roastingModel.getRoast ().getStartWeight ().getUnit () );
        finishPanel.setStartWeight ( roastingModel.getRoast ().getStartWeight ().getAmount () );
        finishPanel.setEndWeight ( roastingModel.getRoast ().getEndWeight ().getAmount () );
        finishPanel.setRoastValue1 ( null );
        finishPanel.setRoastValue1Unit ( appModel.getPreferences ().getRoastValueUnit () );
        finishPanel.setRoastValue2 ( null );
        finishPanel.setRoastValue2Unit ( appModel.getPreferences ().getRoastValue2Unit () );
        finishPanel.setNotes ( null );

        // Each end-time edit sets the between-batch offset to the edited end minus the recorded
        // duration: ending at 610 000 ms on a 600 000 ms roast gives 10 000 ms.
        finishPanel.endTimeProperty ().addListener ( ( observable, oldValue, newValue ) -> updateBetweenBatchOffset ( observable, oldValue, newValue ) );

        mainPanelController.getCenterPanel ().setLeft ( finishPanel );

        // Restores the post-roast layout of visible panels after 500 ms, once the view switch has
        // settled.
        PlatformScheduler.schedule (
                () ->
                {
                    final TitledPane referencePanel = mainPanelController.getReferencePanel ();
                    if ( referencePanel.isVisible () )
                    {
                        componentManager.restore ( referencePanel, "PostRoastReferenceTitledPane" );
                    }

                    final TitledPane commentsPanel = mainPanelController.getCommentsPanel ();
                    if ( commentsPanel.isVisible () )
                    {
                        componentManager.restore ( commentsPanel, "PostRoastCommentsTitledPane" );
                    }
                },
                500, TimeUnit.MILLISECONDS
        );
    }

    /**
     * Resets the profile search and selects the currently selected profile again.
     */
    private void resetProfiles ()
    {
        final Long selectedProfileId = appModel.getSelectedProfileId ();

        mainPanelController.getPreparationPanel ()
                           .getProfileSearch ()
                           .reset ( appModel.getData ().getProfiles ().values () );
        // Reselected by ID from the refreshed profiles; an ID no longer present selects null.
        mainPanelController.getPreparationPanel ().getProfileSelect ().getSelectionModel ().select ( appModel.getData ().getProfiles ().get ( selectedProfileId ) );
    }

    /**
     * Makes the scheduled roast current in both the model and the UI state and fills the
     * preparation panel from it.
     */
    private void selectSchedule ( final Scheduled scheduled )
    {
        appModel.setCurrentScheduledId ( scheduled.getId () );
        state.setScheduled ( scheduled.getId () );

        mainPanelController.getPreparationPanel ().setSelectedScheduled ( scheduled, appModel );
    }

    private void resetSchedule ()
    {
        appModel.setCurrentScheduledId ( null );
        state.setScheduled ( null );
    }

    /**
     * Returns the first writable source, provided the roast has a curve for the measurement and
     * that curve has values or the source supports auto mode for it. Otherwise null. The curve
     * check does not depend on the source, so when it fails no source is returned at all.
     */
    private MeasurementReaderWriter findWritableSource ( final String measurementName )
    {
        for ( final MeasurementSource source : measurementHub.getMeasurementSources () )
        {
            if ( !( source instanceof MeasurementReaderWriter ) )
            {
                continue;
            }

            final CurveModel curve = roastingModel.getCurves ().get ( measurementName );
            final MeasurementReaderWriter measurementReaderWriter = (MeasurementReaderWriter) source;
            if ( curve == null )
            {
                continue;
            }

            if ( curve.getValues ().isEmpty () && !measurementReaderWriter.getFactory ().supportsAutoMode ( measurementName ) )
            {
                continue;
            }

            return measurementReaderWriter;
        }

        return null;
    }

    /**
     * Schedules a write of the reference roast's value at time 0 for one control measurement,
     * after the given delay in seconds. replayRoasting uses a delay of 0 to start the replay at
     * the reference's initial setting; suspendRoasting resets controls with a delay. A negative
     * delay or a missing reference does nothing.
     */
    private void initWritableSource (
            final String replayMeasurement,
            final String controlMeasurement,
            final Unit sourceUnit,
            final MeasurementReaderWriter writableSource,
            final long delayInSeconds
    )
    {
        if ( delayInSeconds < 0L )
        {
            return;
        }

        final Roast replayRoast = roastingModel.getData ().getReferences ().get ( appModel.getSelectedProfileId () );
        if ( replayRoast == null )
        {
            return;
        }

        // see if we are running in auto mode and the current channel we are trying to control is the active channel
        // if so, proceed as usual
        if ( writableSource.getFactory ().supportsAutoMode ( controlMeasurement ) )
        {
            // With auto mode supported, the write happens only when this measurement is the one
            // currently in effect.
            final Boolean autoMode = writableSource.getAutoMode ( controlMeasurement );
            // Example: auto mode on and the measurement equal to the auto measurement writes;
            // equal only to the manual one skips. An unknown mode (null) skips too.
            if ( autoMode == null
                 || ( autoMode
                         ? !controlMeasurement.equals ( writableSource.getFactory ().getAutoModeMeasurement ( controlMeasurement ) )
                         : !controlMeasurement.equals ( writableSource.getFactory ().getManualModeMeasurement ( controlMeasurement ) ) ) )
            {
                return;
            }
        }

        final Curve curve = replayRoast.getCurves ().get ( replayMeasurement );
        final Unit replayUnit = curve.getUnit ();
        // Only a reference curve that has a value at time 0 is written. Temperature-compatible
        // values are converted from the curve's unit into the source unit; other values are
        // written as recorded.
        if ( curve != null && curve.containsKey ( 0L ) )
        {
            // Convert the replay value into the source unit
            final Double value =
                    sourceUnit.isCompatible ( Unit.CELSIUS )
                    ? sourceUnit.from ( BigDecimal.valueOf ( curve.get ( 0L ).doubleValue () ), replayUnit ).doubleValue ()
                    : curve.get ( 0L ).doubleValue ();

            log.info ( String.format ( "Scheduling %s reset to %s after %s seconds", controlMeasurement, value, delayInSeconds ) );

            // Stored so roastingStarted or suspendRoasting can cancel it before it runs.
            controlFutures.add (
                    roastingManager.getExecutor ().schedule (
                            new WriteCommand ( writableSource, controlMeasurement, value ),
                            delayInSeconds, TimeUnit.SECONDS
                    )
            );
        }
    }

    /**
     * Recomputes the connector status from all sources; the argument is not used. Ready sources
     * that can be checked get a version check, and any message is shown as an error. The status
     * text is chosen from ready.getOr() in singular or plural form, with a count suffix when there
     * is more than one source.
     */
    @Override
    public void statusChanged ( final MeasurementSource source )
    {
        Platform.runLater (
                () ->
                {
                    final BoolMap<MeasurementSource> ready = new BoolMap<> ();

                    for ( final MeasurementSource measurementSource : measurementHub.getMeasurementSources () )
                    {
                        // Only ready sources are version-checked, against the channels configured
                        // for their factory.
                        if ( measurementSource.isReady () && measurementSource instanceof CheckableSource )
                        {
                            Set<Channel> channels = appModel.getChannelsBySource ( measurementSource.getFactory ().getClass () );
                            final String message = ( (CheckableSource) measurementSource ).checkVersion ( channels );
                            if ( message != null )
                            {
                                publishMessage ( MessageListener.MessageType.ERROR, message );
                            }
                        }

                        ready.put ( measurementSource, measurementSource.isReady () );
                    }

                    // Drives both the wording and whether the panel shows connected or
                    // disconnected.
                    final boolean connected = ready.getOr ();

                    String message = connected
                                     ? Messages.p_ ( "Connector operational", "Connectors operational", ready.size () )
                                     : Messages.p_ ( "Connector not operational", "Connectors not operational", ready.size () );

                    // Example: 2 of 3 sources ready adds " (2/3)"; a single source gets no count.
                    if ( ready.size () > 1 )
                    {
                        message += String.format ( " (%d/%d)", ready.getTrueCount (), ready.size () );
                    }

                    if ( connected )
                    {
                        mainPanelController.setConnected ( message );
                    }
                    else
                    {
                        mainPanelController.setDisconnected ( message );
                    }
                }
        );
    }

    /**
     * Entry point. Logs the default font and the screens, shows the login window and installs the
     * close handler on the main stage. A successful login calls proceedLogin; a stored token
     * starts auto-login right away.
     */
    @Override
    public void start ( final List<String> setupWarnings ) throws Throwable
    {
        this.setupWarnings = setupWarnings;

        log.info ( "Default font: " + Font.getDefault () );

        int i = 0;
        for ( final Screen screen : Screen.getScreens () )
        {
            log.info ( String.format ( "Screen %d: %s", i++, screen ) );
        }

        // Resolved once and used by the login window's password-forgotten link.
        final URI passwordForgottenUri = appModel.getUri ().resolve ( "/registration/passwordforgotten" );

        final FXMLLoader fxmlLoader = loadPage ( "layout/LoginWindow.fxml" );
        final Parent root = fxmlLoader.getRoot ();

        final LoginWindowController loginController = fxmlLoader.getController ();
        loginController.setAppModel ( appModel );
        loginController.setConnection ( connection );
        loginController.setSuccessAction ( this::proceedLogin );
        loginController.setPasswordForgottenAction ( event -> openPasswordForgottenPage ( passwordForgottenUri, event ) );

        // Every close request is consumed, so the stage never closes by itself; doClose decides.
        // The flag keeps a second request from running doClose while the first is still in its
        // dialogs, and the finally block clears it when doClose returns.
        application.getStage ().setOnCloseRequest ( new EventHandler<WindowEvent> () {
            private final AtomicBoolean quitting = new AtomicBoolean ();

            @Override
            public void handle ( final WindowEvent e )
            {
                // Ensure doClose() isn't called twice
                if ( quitting.compareAndSet ( false, true ) )
                {
                    try
                    {
                        doClose ();
                    }
                    finally
                    {
                        quitting.set ( false );
                    }
                }

                e.consume ();
            }
        } );

        application.switchScene ( Messages.m_ ( "Login" ), root );
        application.getStage ().show ();

        // Resizing is turned off on a later pulse, after the stage has been shown.
        Platform.runLater ( () -> application.getStage ().setResizable ( false ) );

        componentManager.restore ( application.getStage (), "LoginWindow" );

        // With a stored token the login happens without user input.
        if ( appModel.isTokenSet () )
        {
            loginController.handleAutoLogin ();
        }
    }

    /**
     * Starts a Roast.
     */
    @Override
    public boolean startRoasting ()
    {
        assert Platform.isFxApplicationThread ();

        // Only one roast at a time; a model left over is treated as a programming error.
        if ( roastingModel != null )
        {
            throw new IllegalStateException ( "Roasting model already set" );
        }

        NanoTime.sync ();

        // Remove old data
        for ( final Channel channel : appModel.getActiveChannels () )
        {
            // Old curve data is cleared and listeners notified before any validation, so even a
            // refused start empties the live curves.
            measurementHub.getCurveModel ( channel ).getRootModel ().getValues ().clear ();
            measurementHub.getCurveModel ( channel ).getRootModel ().fireCurveChanged ();
        }

        // Each refusal below reports a critical message and returns false, and nothing of the
        // roast is created.
        if ( appModel.getSelectedMachine () == null )
        {
            publishMessage ( MessageListener.MessageType.CRITICAL, Messages.m_ ( "Please select a machine first!" ) );
            return false;
        }

        final Map<Lot, Measure> lotComponents = mainPanelController.getPreparationPanel ().getLotComponents ();
        if ( lotComponents.isEmpty () )
        {
            publishMessage ( MessageListener.MessageType.CRITICAL, Messages.m_ ( "You have to select a lot for every component!" ) );
            return false;
        }

        // Check if at least one channel is enabled and displayed
        final BoolMap<Channel> channelsActive = new BoolMap<> ();
        for ( final Channel channel : appModel.getActiveChannels () )
        {
            // A channel counts only when it is visible both on the chart and in the status panel.
            channelsActive.put ( channel, channel.isVisible ( Channel.Visibility.CHART ) && channel.isVisible ( Channel.Visibility.STATUS ) );
        }

        if ( channelsActive.getTrueCount () == 0 )
        {
            publishMessage (
                    MessageListener.MessageType.CRITICAL,
                    Messages.m_ ( "Configure at least one channel to start roasting!\n" +
                                  "Open \"Preferences -> Machine\" and select a probe type, a curve name and enable visibility." )
            );

            return false;
        }

        int i = 0;
        // The chosen lots and the profile are saved so the next session preselects them.
        selectedLotIds = new Long[ lotComponents.size () ];

        for ( final Lot lot : lotComponents.keySet () )
        {
            selectedLotIds[ i++ ] = lot.getId ();
        }

        preferences.setArray ( PREF_SELECTED_LOTS, selectedLotIds );
        preferences.setId ( "selectedProfileId", appModel.getSelectedProfileId () );

        final Number startWeight = mainPanelController.getPreparationPanel ().getStartWeight ().doubleValue ();

        // We are going to roast:
        roastingModel = roastingManager.startRoasting ( appModel, measurementHub, startWeight, this );

        // Comment changes of the model are mirrored on the chart.
        roastingModel.addCommentListener ( new CommentListener () {
            @Override
            public void commentAdded ( final RoastingComment comment )
            {
                addRoastingComment ( comment );
            }

            @Override
            public void commentUpdated ( final RoastingComment comment )
            {
                updateRoastingComment ( comment );
            }

            @Override
            public void commentRemoved ( final RoastingComment comment )
            {
                removeRoastingComment ( comment );
            }
        } );

        for ( final Map.Entry<Lot, Measure> entry : lotComponents.entrySet () )
        {
            roastingModel.addSelectedLot ( entry.getKey (), entry.getValue () );

            if ( log.isInfoEnabled () )
            {
                log.info ( "Roasting " + entry.getKey () + " / " + entry.getValue () );
            }
        }

        // Transactions for the chosen lots become the sources of the new roast's lot;
        // finishRoasting later deducts them from the lot weights.
        roastingModel.getRoast ().getLot ().getSources ().addAll ( roastingModel.createTransactions () );

        // With auto-detection the phase waits in DETECTING until a start is detected or forced;
        // otherwise roasting starts at once.
        state.setPhase (
                AppModel.AutoStartMode.AUTO_DETECTION.equals ( appModel.getAutoStartMode () )
                ? JavaFxApplicationState.Phase.DETECTING
                : JavaFxApplicationState.Phase.ROASTING
        );

        // Seeds every channel still empty at time 0 with the current reading of its configured
        // source, rounded to one decimal and kept only when the source accepts the value. Each
        // source's values are read at most once.
        final Map<MeasurementSource, Map<String, Double>> valuesBySource = new HashMap<> ();
        for ( final Channel channel : roastingModel.getChannels () )
        {
            if ( roastingModel.getCurveModel ( channel ).getValue ( 0L ) != null )
            {
                // already there
                continue;
            }

            for ( final MeasurementSource source : measurementHub.getMeasurementSources () )
            {
                Map<String, Double> values = valuesBySource.get ( source );
                if ( values == null )
                {
                    values = source.getValues ();
                    valuesBySource.put ( source, values );
                }

                if ( !values.containsKey ( channel.getName () ) || !source.getFactory ().getClass ().equals ( channel.getSourceFactory () ) )
                {
                    continue;
                }

                final double initialValue = MathUtil.roundHalfToEven ( values.get ( channel.getName () ), 1 );
                if ( source.isValid ( channel.getName (), initialValue ) )
                {
                    roastingModel.put ( channel, roastingModel.getInitialDate (), initialValue );
                }
            }
        }

        // attach model
        measurementHub.addModel ( roastingModel );

        // Ambient temperature, when known, is stored on the roast in the preferred temperature
        // unit.
        final Measure ambientTemperature = measurementHub.getAmbientTemperature ();
        if ( ambientTemperature != null )
        {
            roastingModel.getRoast ()
                         .getMeasures ()
                         .put ( "ambientTemperature", ambientTemperature.toUnit ( appModel.getPreferences ().getPreferredUnit ( Unit.CELSIUS ) ) );
        }

        switchToProgressPanel ();

        // Alarms watch the roast only when event sounds are enabled; an open manage view switches
        // to the alarm log.
        if ( appModel.getPreferences ().isSoundAlarmOnEventsEnabled () )
        {
            alarmController.getAlarmService ().attach ( roastingModel, AlarmTriggeringPhase.ROASTING );

            if ( mainPanelController.getAlarmsSlidingPanel ().isManageSelected () )
            {
                mainPanelController.getToggleButtonAlarmsLog ().fire ();
            }
        }

        // Restore these GUI components after application switches its scene to progress panel
        PlatformScheduler.schedule (
                () ->
                {
                    componentManager.restore ( mainPanelController.getReferencePanel (), "RoastReferenceTitledPane" );
                    componentManager.restore ( mainPanelController.getCommentsPanel (), "RoastCommentsTitledPane" );
                },
                500, TimeUnit.MILLISECONDS
        );

        return true;
    }

    private Map<String, String> getReplayMeasurements (
            final Collection<Channel> channels,
            final Roast replayRoast
    )
    {
        final List<Channel> controlChannels = new ArrayList<> ();
        for ( final Channel channel : channels )
        {
            if ( channel.isActive () )
            {
                // Control channels are those whose name ends in "control" or "Control" after at
                // least one other character.
                if ( channel.getName ().matches ( ".+[cC]ontrol" ) )
                {
                    controlChannels.add ( channel );
                }
            }
        }

        final Map<String, String> replayControlMeasurement = new HashMap<> ();
        for ( final Channel controlChannel : controlChannels )
        {
            // compute the name of the replay measurement from the control measurement one
            if ( replayRoast.getCurves ().containsKey ( controlChannel.getName () ) )
            {
                replayControlMeasurement.put ( controlChannel.getName (), controlChannel.getName () );
            }
            else
            {
                // try calling factory to get the alias
                final MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton ( controlChannel.getSourceFactory () );
                if ( sourceFactory == null )
                {
                    continue;
                }

                // The alias is used only when it differs from the channel name and the reference
                // has that curve. Example: were "gasControl" missing from the reference while its
                // alias had a curve, the mapping would point to the alias.
                final String replayMeasurement = sourceFactory.getAlias ( controlChannel.getName () );
                if ( controlChannel.getName ().equals ( replayMeasurement ) )
                {
                    continue;
                }

                if ( replayRoast.getCurves ().containsKey ( replayMeasurement ) )
                {
                    replayControlMeasurement.put ( controlChannel.getName (), replayMeasurement );
                }
            }
        }

        return replayControlMeasurement;
    }

	private void replayRoasting() {
		assert Platform.isFxApplicationThread();
		Data data = this.appModel.getData();
		// Replay needs a selected profile that has a reference roast.
		if (this.appModel.getSelectedProfileId() == null
				|| !data.getReferences().containsKey(this.appModel.getSelectedProfileId())) {
			JavaFxUtil.showAlert(AlertType.ERROR, this.application.getStage(),
					Messages.m_("No profile"), Messages.m_("No profile loaded!"));
			return;
		}

		Roast replayRoast = data.getReferences().get(this.appModel.getSelectedProfileId());
		// The mapping is computed before startRoasting, which clears the live curves.
		Map<String, String> replayControlMeasurement = getReplayMeasurements(this.appModel.getActiveChannels(),
				replayRoast);

		// A refused start ends the replay attempt too.
		if (!startRoasting()) {
			return;
		}

		for (Entry<String, String> entry : replayControlMeasurement.entrySet()) {
			String controlMeasurement = entry.getKey();
			String replayMeasurement = entry.getValue();
			// Controls that are inactive or not named like controls are skipped.
			if (!controlMeasurement.matches(".+[cC]ontrol") || !this.appModel.isChannelActive(controlMeasurement)) {
				continue;
			}

			Unit sourceUnit = RoastingIntelligenceApp.retrieveSingleton(this.appModel
					.getChannel(controlMeasurement).getSourceFactory()).getUnit(controlMeasurement);
			MeasurementReaderWriter writableSource = findWritableSource(controlMeasurement);
			if (writableSource == null) {
				JavaFxUtil.showAlert(AlertType.WARNING, this.application.getStage(),
						Messages.m_("Error starting replay for {0}", Messages.m_(controlMeasurement)),
						Messages.m_("No writable source found to control!"));
				continue;
			}
			// Writes the reference's start value at once.
			initWritableSource(replayMeasurement, controlMeasurement, sourceUnit, writableSource, 0);

			// The replay flags are set once a writable control is found; the replay switch then
			// shows, turned on.
			this.state.setReplayStarted(true);
			this.state.setReplaying(true);

			long time = NanoTime.currentTimeMillis();

			// Aims the first run 250 ms before the next full second. Example: now at 12 345 ms
			// gives 12 000 + 1 000 - 12 345 - 250 = 405 ms.
			int initialDelay = (int) (time / 1000 * 1000 + 1000 - time - 250);
			// The replayer hands its writes to the single control thread.
			RoastReplayer replayer = new RoastReplayer(replayMeasurement, controlMeasurement, sourceUnit,
					writableSource, this.roastingModel, replayRoast, c -> this.controlExecutor.execute(c));
			this.replayers.add(replayer);
			// Runs every second; suspendRoasting and roastingStarted cancel it through
			// controlFutures.
			this.controlFutures.add(this.roastingManager.getExecutor().scheduleAtFixedRate(replayer,
					initialDelay, 1000, TimeUnit.MILLISECONDS));
		}
	}

	private void forceStart() {
		// Starts the detected roast now instead of waiting for detection.
		this.roastingManager.forceStart(this.roastingModel, DateUtil.newDateTruncated(3));
	}

	/**
	 * Common part of stop and abort. Stores the panel layout for the current phase, ends any
	 * replay and resets its controls, and detaches the alarms. After a replay, pending writes are
	 * cancelled and each control is written back to the reference's start value, with the reset
	 * gas threshold as the delay in seconds.
	 */
	private void suspendRoasting() {

		TitledPane referencePanel = this.mainPanelController.getReferencePanel();
		TitledPane commentsPanel = this.mainPanelController.getCommentsPanel();
		// Layouts are kept separately for roasting and post-roast views.
		if (this.state.getPhase() == Phase.ROASTING) {
			this.componentManager.store(referencePanel, "RoastReferenceTitledPane");
			this.componentManager.store(commentsPanel, "RoastCommentsTitledPane");
		} else if (this.state.getPhase() == Phase.STOPPED) {
			this.componentManager.store(referencePanel, "PostRoastReferenceTitledPane");
			this.componentManager.store(commentsPanel, "PostRoastCommentsTitledPane");
		}

		if (!this.replayers.isEmpty()) {
			// cancel(false) lets a write that is already running finish.
			this.controlFutures.forEach(f -> f.cancel(false));
			this.controlFutures.clear();

			this.replayers.clear();
			Roast replayRoast = this.roastingModel.getData().getReferences().get(this.appModel.getSelectedProfileId());
			Map<String, String> replayControlMeasurement = getReplayMeasurements(this.appModel.getActiveChannels(),
					replayRoast);

			for (Entry<String, String> entry : replayControlMeasurement.entrySet()) {
				String controlMeasurement = entry.getKey();
				String replayMeasurement = entry.getValue();

				Unit sourceUnit = RoastingIntelligenceApp.retrieveSingleton(this.appModel
						.getChannel(controlMeasurement).getSourceFactory()).getUnit(controlMeasurement);
				MeasurementReaderWriter writableSource = findWritableSource(controlMeasurement);
				if (writableSource == null) {
					continue;
				}
				// The reset write is stored in controlFutures too, so a new roast start cancels
				// it.
				initWritableSource(replayMeasurement, controlMeasurement, sourceUnit,
						writableSource, this.appModel.getPreferences().getResetGasThreshold());
			}
		}
		this.state.setReplaying(false);
		this.state.setReplayStarted(false);
		// Alarms stop watching the roast.
		this.alarmController.getAlarmService().detach();
	}

	/**
	 * Asks before discarding. On confirmation it resets a running stop countdown, suspends the
	 * roast, aborts it in the manager and the between-batch logic, and returns to the start panel.
	 * Throws when no roast exists. Must run on the FX thread.
	 */
	private void abortRoasting() {
		assert Platform.isFxApplicationThread();

		if (this.roastingModel == null) {
			throw new IllegalStateException("No roasting model set");
		}

		final Alert alert = JavaFxUtil.createAlert(AlertType.WARNING,
				Messages.m_("Abort roasting"),
				Messages.m_("Do you want to abort this roast and discard all recorded data?"),
				"button--warning",
				ButtonType.OK, ButtonType.CANCEL);
		Button okButton = (Button) alert.getDialogPane().lookupButton(ButtonType.OK);
		okButton.setText(Messages.m_("Discard"));

		Optional<ButtonType> result = JavaFxUtil.center(this.application.getStage(), alert).showAndWait();
		if (result.get() != ButtonType.OK) {
			return;
		}

		// A running confirmation countdown is reset so the button does not stay in its warning
		// state.
		if (this.mainPanelController.getPrimaryButton().getOnAction() instanceof ConfirmStopHandler) {
			ConfirmStopHandler stopHandler = (ConfirmStopHandler) this.mainPanelController.getPrimaryButton()
					.getOnAction();
			stopHandler.reset(this.mainPanelController.getPrimaryButton());
		}

		// Suspension comes before aborting, as in stopRoasting.
		suspendRoasting();
		this.roastingManager.abortRoasting(this.roastingModel);
		this.betweenBatchManager.abortRoasting();
		switchToStartPanel();
		this.state.setRoastConsistent(true);
	}

	@Override
	public void stopRoasting() {
		assert Platform.isFxApplicationThread();

		// Suspends the roast, stops the model, starts a between-batch log one second after the
		// roast's end, and shows the finish panel. Must run on the FX thread.
		suspendRoasting();
		this.roastingManager.stopRoasting(this.roastingModel);
		this.betweenBatchManager.initBetweenBatchModel(new Date(this.roastingModel.getEndDate().getTime() + 1000));
		switchToFinishPanel();
	}

	@Override
	public void finishRoasting() {
		assert Platform.isFxApplicationThread();

		// Saves the post-roast panel layout before validating.
		TitledPane referencePanel = this.mainPanelController.getReferencePanel();
		this.componentManager.store(referencePanel, "PostRoastReferenceTitledPane");
		TitledPane commentsPanel = this.mainPanelController.getCommentsPanel();
		this.componentManager.store(commentsPanel, "PostRoastCommentsTitledPane");

		double start = this.finishPanel.getStartWeight().doubleValue();
		double end = this.finishPanel.getEndWeight().doubleValue();

		// A negative end weight and a weight gain are both refused, leaving the finish panel open.
		if (end < 0) {
			JavaFxUtil.showAlert(AlertType.ERROR,
					this.application.getStage(),
					Messages.m_("Error"),
					Messages.m_("End weight is negative!"));
			return;
		}
		if (start < end) {
			JavaFxUtil.showAlert(AlertType.ERROR,
					this.application.getStage(),
					Messages.m_("Error"),
					Messages.m_("End weight is greater than start weight!"));
			return;
		}

		Roast roast = this.roastingModel.getRoast();

		// End offset is the edited end minus the recorded duration: recorded 600 000 ms and edited
		// 590 000 ms give -10 000. The start offset is the edited start time itself.
		this.roastingModel.setEndOffset(
				this.finishPanel.getEndTime()
						- (this.roastingModel.getEndDate().getTime() - this.roastingModel.getStartDate().getTime()));
		this.roastingModel.setStartOffset(
				this.finishPanel.getStartTime());

		// Only edited times can make curves reach past the duration, so the check runs only then,
		// and one question covers all curves.
		if (this.roastingModel.getStartOffset() != 0
				|| this.roastingModel.getEndOffset() != 0) {
			// ask once if any curve extends past the roast duration
			for (CurveModel curve : this.roastingModel.getCurves().values()) {
				if (!curve.getValues().isEmpty()
						&& curve.getValues().lastKey() > this.roastingModel.getDuration()) {
					final Alert alert = JavaFxUtil.createAlert(AlertType.WARNING,
							Messages.m_("Warning"),
							Messages.m_("Some curves range past the end time of the roast and will be cropped!\n"
									+ "Do you want to proceed and trim the curves?"),
							"button--warning",
							ButtonType.YES, ButtonType.NO);
					alert.getDialogPane().setMinWidth(600);
					Optional<ButtonType> result = JavaFxUtil.center(this.application.getStage(),
							alert).showAndWait();
					if (result.get() != ButtonType.YES) {
						return;
					}
					break;
				}
			}
		}
		// A size difference means some comments fall outside the cropped range.
		if (this.roastingModel.getCroppedComments().size() != this.roastingModel.getComments().size()) {
			final Alert alert = JavaFxUtil.createAlert(AlertType.WARNING,
					Messages.m_("Warning"),
					Messages.m_("One or more comments are out of the time range"
							+ " and will be removed if you don't adjust their times in the comments window!\n"
							+ "Or do you want to proceed and drop them?"),
					"button--warning",
					ButtonType.YES, ButtonType.NO);
			alert.getDialogPane().setMinWidth(600);
			Optional<ButtonType> result = JavaFxUtil.center(this.application.getStage(),
					alert).showAndWait();
			if (result.get() != ButtonType.YES) {
				return;
			}
		}

		// The start weight is stored in the preferred weight unit.
		this.roastingModel.getRoast().setStartWeight(new Measure(this.finishPanel.getStartWeight().doubleValue(),
				this.roastingModel.getPreferences().getWeightUnit()));

		Number roastValue1Amount = this.finishPanel.getRoastValue1();
		if (roastValue1Amount != null) {
			Measure roastValue = new Measure(roastValue1Amount.doubleValue(), this.finishPanel.getRoastValue1Unit());
			roast.getMeasures().put("roastValue", roastValue);
		}

		Number roastValue2Amount = this.finishPanel.getRoastValue2();
		if (roastValue2Amount != null) {
			Measure roastValue2 = new Measure(roastValue2Amount.doubleValue(), this.finishPanel.getRoastValue2Unit());
			roast.getMeasures().put("roastValue2", roastValue2);
		}

		// The manager returns the finalized roast, which replaces the local variable.
		roast = this.roastingManager.finalizeRoasting(this.appModel,
				this.roastingModel,
				this.finishPanel.getEndWeight().doubleValue(),
				this.finishPanel.getNotes());

		// Moves the between-batch log over to the finished roast.
		this.betweenBatchManager.switchBetweenBatchLog(this.appModel, this.roastingModel);
		this.appModel.addRecentRoast(roast);
		this.mainPanelController.populateProductionPanel(this.appModel.getRecentRoasts());

		// schedule Roast Uploading
		this.syncService.uploadRoasts();

		this.syncService.syncGroupMembers();

		// update Lot amounts
		for (LotTransaction transaction : this.roastingModel.getRoast().getLot().getSources()) {
			// Lots unknown to the data are skipped.
			Lot sourceLot = this.roastingModel.getData().getLots().get(transaction.getLot());
			if (sourceLot == null) {
				continue;
			}
			// Each source lot shrinks by its transaction weight converted into the lot's unit.
			// Example: 500 g taken from a 10 kg lot leaves 9.5 kg.
			sourceLot.setWeight(sourceLot.getWeight().subtract(transaction.getWeight().toUnit(sourceLot.getWeight()
					.getUnit())));
		}

		// With a schedule active, the first scheduled entry of the list is selected on a later
		// pulse, after the list is filled again below.
		if (this.appModel.getCurrentScheduledId() != null) {
			Platform.runLater(() -> this.mainPanelController.getProductionList().getItems().stream()
					.filter(e -> e instanceof Scheduled)
					.findFirst()
					.ifPresent(s -> selectSchedule((Scheduled) s)));
		}

		// Cleared before the production list is filled again.
		resetSchedule();
		this.mainPanelController.populateProductionPanel(this.appModel.getScheduledRoasts().values(), this.state);
		// Save's disable binding is removed before the start panel rebinds the button.
		this.mainPanelController.getPrimaryButton().disableProperty().unbind();

		// Synchronizes the between-batch data with the finished roast before returning to the
		// start panel.
		this.betweenBatchManager.syncBetweenBatchModel(this.appModel, this.roastingModel);

		switchToStartPanel();
	}

	private boolean confirmClose() {
		WindowManager wm = WindowManager.get();
		// Locks the window manager, hides every managed window and disables the menu while the
		// questions are open; the finally block always undoes this.
		wm.lock();
		new HashSet<>(wm.showingWindows())
				.forEach(w -> w.hide());
		if (this.mainPanel != null) {
			VeilSupport.disableApplicationMenu(this.mainPanel.getScene());
		}

		try {
			// A running roast needs a confirmation to close.
			if (this.state.getRoastInProgress()) {
				Alert alert = JavaFxUtil.createAlert(AlertType.WARNING,
						Messages.m_("Window closing"),
						Messages.m_("A roast is in progress! Do you really want to close the application?"),
						"button--warning",
						ButtonType.YES, ButtonType.NO);
				Optional<ButtonType> result = JavaFxUtil.center(this.application.getStage(), alert).showAndWait();
				if (result.get() != ButtonType.YES) {
					return false;
				}
			}

			File[] unsynchedFiles = this.appModel.getRoastPersister().getFilesToUpload(RoastFilters.FILE_FILTER);
			// Unsynchronized files need a confirmation too, except when a restart is required.
			if (!this.appModel.isRestartRequired() && unsynchedFiles != null && unsynchedFiles.length > 0) {
				Alert alert = JavaFxUtil.createAlert(AlertType.WARNING,
						Messages.m_("Synchronization pending"),
						Messages.p_("An unsynchronized file is still waiting for upload!",
								"{0} unsynchronized files are still waiting for upload!",
								unsynchedFiles.length)
								+ "\n" + Messages.m_("Do you really want to close the application?")
								+ "\n\n" + Messages.m_("Note: all data is stored locally on your computer and will be uploaded the next time you log on and are connected to the internet."),
						"button--warning",
						ButtonType.YES, ButtonType.NO);
				Optional<ButtonType> result = JavaFxUtil.center(this.application.getStage(), alert).showAndWait();
				if (result.get() != ButtonType.YES) {
					return false;
				}
			}
		} finally {
			if (this.mainPanel != null) {
				VeilSupport.enableApplicationMenu(this.mainPanel.getScene());
			}
			wm.unlock();
		}
		return true;
	}

	/**
	 * After confirming the close and the logout, drops the session and selection data, clears the
	 * stored profile and lots, and shuts down.
	 */
	public void logout() {
		if (!confirmClose()) {
			return;
		}

		Alert alert = JavaFxUtil.createAlert(AlertType.WARNING,
				Messages.m_("Logout"),
				Messages.m_(
						"By logging out personal data like user credentials and selected machine will be cleared!"
								+ " Do you want to proceed?"),
				"button--warning",
				ButtonType.CANCEL, ButtonType.OK);
		alert.getDialogPane().setPrefWidth(600);
		((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(Messages.m_("Logout"));
		Optional<ButtonType> result = JavaFxUtil.center(this.application.getStage(), alert).showAndWait();
		if (result.get() != ButtonType.OK) {
			return;
		}

		this.log.info("Clearing preferences");
		// The connection is invalidated first; the data is replaced by an empty Data object.
		this.connection.invalidate();
		this.appModel.setSyncTime(0);
		this.appModel.setUserName(null);
		this.appModel.setPassword(null);
		this.appModel.setRememberPassword(false);
		this.appModel.setRefreshToken(null);
		this.appModel.setRememberMe(false);
		this.appModel.setSelectedRoastingPerson(null);
		this.appModel.setSelectedMachine(null);
		this.appModel.setSelectedProfile(null);
		this.appModel.setData(new Data());

		this.preferences.setId("selectedProfileId", null);
		this.preferences.setArray(PREF_SELECTED_LOTS, null);
		startShutdown();
	}

	private void doClose() {
		if (confirmClose()) {
			if (this.mainPanelController != null) {
				// The toggle listeners are removed first, so closing the control panel below is
				// not stored as the user's choice.
				ControlToggleBar controlToggleBar = this.mainPanelController.getControlToggleBar();
				controlToggleBar.getSlidersToggleButton().selectedProperty()
						.removeListener(this.slidersToggleButtonListener);
				controlToggleBar.getButtonsToggleButton().selectedProperty()
						.removeListener(this.buttonsToggleButtonListener);
				controlToggleBar.getControlsToggleButton().selectedProperty()
						.removeListener(this.controlsToggleButtonListener);

				// With a control panel open, it is closed by firing its button and the shutdown
				// follows 777 ms later.
				if (controlToggleBar.isSlidingPanelVisible()) {
					controlToggleBar.getSelectedButton().fire();
					PlatformScheduler.schedule(this::startShutdown,
							777, TimeUnit.MILLISECONDS);
					return;
				}
			}
			startShutdown();
		}
	}

	@Override
	public void close() {
		Platform.runLater(this::doClose);
	}

	public synchronized void startShutdown() {
		// Runs shutdown on a new thread behind a progress display. Errors are logged and
		// Platform.exit runs in every case.
		Task<Void> shutdownTask = new ProgressTask<Void>(this.application.getStage(),
				Messages.m_("Shutting down ...")) {

			@Override
			protected Void call() throws Exception {
				try {
					JavaFxController.this.shutdown();
				} catch (Exception ex) {
					JavaFxController.this.log.error("Error shutting down", ex);
				} finally {
					Platform.exit();
				}
				return null;
			}
		};
		Thread thread = new Thread(shutdownTask, "Shutdown");
		thread.start();
	}

	protected synchronized void shutdown() throws Exception {
		// Stops the scheduler and executors and flushes analytics. Executors get shutdown(), so
		// tasks already queued may still complete.
		PlatformScheduler.shutdown();

		this.syncExecutor.shutdown();
		this.controlExecutor.shutdown();

		Analytics analytics = RoastingIntelligenceApp.retrieveSingleton(Analytics.class);
		if (analytics != null) {
			analytics.flush();
		}

		// The window-related steps run only when the main window was built, that is, after login.
		if (this.mainPanelController != null) {
			this.componentManager.store(this.application.getStage(), "RoastingIntelligenceFrame");
			stopTimeline();
			stopStopRoastingTimer();
			this.syncService.removeMessageListener(this);
			this.appModel.removeCsarDataListener(this);
			this.measurementHub.stop();
			this.syncService.shutdown();
		}

		// A failure closing the connection is logged and does not stop the hook.
		try {
			this.connection.close();
		} catch (Exception ex) {
			this.log.error("Error closing connection", ex);
		}

		if (this.shutdownHook != null) {
			this.shutdownHook.run();
		}
	}

	@Override
	public void publishMessage(final MessageListener.MessageType type, final String message) {
		Platform.runLater(() -> {
			// FATAL shows an error and then closes the application; SUCCESS uses a confirmation
			// alert; unknown types an information alert.
			switch (type) {
			case FATAL:
				JavaFxUtil.showAlert(AlertType.ERROR, this.application.getStage(), Messages.m_("Fatal error"),
						message);
				close();
				break;
			case CRITICAL:
				JavaFxUtil.showAlert(AlertType.ERROR, this.application.getStage(), Messages.m_("Critical Error"),
						message);
				break;
			case ERROR:
				JavaFxUtil.showAlert(AlertType.ERROR, this.application.getStage(), Messages.m_("Error"),
						message);
				break;
			case WARN:
				JavaFxUtil.showAlert(AlertType.WARNING, this.application.getStage(), Messages.m_("Warning"),
						message);
				break;
			case SUCCESS:
				JavaFxUtil.showAlert(AlertType.CONFIRMATION, this.application.getStage(),
						Messages.m_("Success"), message);
				break;
			default:
				JavaFxUtil.showAlert(AlertType.INFORMATION, this.application.getStage(),
						Messages.m_("Information"), message);
				break;
			}
		});
	}

	/**
	 * Opens the roast online by its lot ID.
	 */
	public void openRoastOnline(Roast roast) {
		String uri = this.appModel.getUri().resolve(
				String.format("/r/roast/%s", roast.getLot().getId()))
				.toString();
		RoastingIntelligenceApp.showDocument(uri);
	}

	/**
	 * Draws a new comment on the bean temperature curve. Must run on the FX thread.
	 */
	public void addRoastingComment(RoastingComment comment) {
		assert Platform.isFxApplicationThread();
		this.roastChartWrapper.getChart().addComment(comment, "beanTemperature");
	}

    /**
     * Reports a failed task synchronization with a log entry and an alert.
     */
    private class TaskUpdateMonitor extends ProgressMonitor<Collection<WorkerTask>> {

        TaskUpdateMonitor(Stage ownerStage, CompletableFuture<Collection<WorkerTask>> delegate) {
            super(ownerStage, delegate);
        }

        @Override
        public void failed() {
            log.error("Error updating tasks", getException());

            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                    Messages.m_("Error"),
                    Messages.m_("Error updating task:") + " " + getException().getMessage());
        }
    }

    public void updateRoastingComment(RoastingComment roastingComment) {
        assert Platform.isFxApplicationThread();
        roastChartWrapper.getChart().updateComment(roastingComment);

        // Every phase annotation is removed, so updateModulationStages draws them again on the
        // next tick from the changed events.
        for (AreaAnnotation annotation : eventAnnotations.values()) {
            roastChartWrapper.getChart().removeAreaAnnotation(annotation);
        }
        eventAnnotations.clear();
    }

    public void removeRoastingComment(RoastingComment roastingComment) {
        assert Platform.isFxApplicationThread();
        roastChartWrapper.getChart().removeComment(roastingComment, "beanTemperature");

        for (AreaAnnotation annotation : eventAnnotations.values()) {
            roastChartWrapper.getChart().removeAreaAnnotation(annotation);
        }
        eventAnnotations.clear();
    }

    @Override
    public void setShutdownHook(Runnable shutdownHook) {
        this.shutdownHook = shutdownHook;
    }

    /**
     * Uploads, then downloads, on the sync thread, stopping between steps when interrupted and
     * ending with a version check. errorTitle remembers which step was running, so a failure names
     * it. Without a machine the user is sent to the machine preferences instead.
     */
    private void syncData() {
        if (appModel.getSelectedMachine() == null) {
            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                    Messages.m_("Error"),
                    Messages.m_("Please select a machine first!"));
            showMachinePreferences();
            return;
        }

        ProgressTask<Void> syncTask = new ProgressTask<Void>(application.getStage(), mainPanelController.getSyncAnimation()) {

            private String errorTitle;

            @Override
            protected Void call() throws Exception {
                // Set before each step, so failed() reports the step that threw.
                errorTitle = Messages.m_("Upload sync failed");
                syncService.uploadRoastsBlocking();
                // Thread.interrupted() also clears the flag.
                if (Thread.interrupted()) {
                    return null;
                }

                errorTitle = Messages.m_("Download sync failed");
                syncService.syncDataBlocking();
                if (Thread.interrupted()) {
                    return null;
                }

                // Version check
                syncService.execute(new VersionChecker(JavaFxController.this, appModel.getVersion()));

                return null;
            }

            @Override
            protected void succeeded() {
                publishSynchronizationSuccessful(Messages.m_("Download sync successful"));
                log.info("Sync done");
            }

            @Override
            protected void cancelled() {
                log.info("Syncing data cancelled");
            }

            @Override
            protected void failed() {
                if (log.isInfoEnabled()) {
                    log.info("Error syncing data: " + getException().getMessage());
                } else if (log.isDebugEnabled()) {
                    log.debug("Error syncing data", getException());
                }

                publishSynchronizationFailed(errorTitle, getException());
            }
        };
        // Runs on the single sync thread, so runs never overlap.
        syncExecutor.execute(syncTask);
    }

    public void syncData(ActionEvent event) {
        syncData();
    }

    /**
     * Fetches tasks for the selected machine, sending the current list along. Success stores them
     * and fires a tasks event; failure is only logged. Without a machine an already completed
     * empty result is returned.
     */
    private CompletableFuture<Collection<WorkerTask>> syncTasks() {
        // Task list
        CompletableFuture<Collection<WorkerTask>> future = null;
        Machine machine = appModel.getSelectedMachine();
        if (machine != null) {
            future = syncService.syncTasksAsync(machine.getId(),
                    mainPanelController.getTasksList().toArray(new WorkerTask[]{}));
            future.whenComplete((result, t) -> {
               if (t != null) {
                   log.error("Error loading tasks", t);
               } else {
                   appModel.setTasks(result);
                   appModel.fireCsarTasksReceived();
               }
            });
        } else {
            future = CompletableFuture.completedFuture(Set.of());
        }

        return future;
    }

    /**
     * Wraps the task fetch in a progress monitor on the roasting executor.
     */
    private void syncTasksBlocking() {
        roastingManager.getExecutor().submit(new TaskUpdateMonitor(application.getStage(),
                syncTasks()));
    }

    /**
     * Loads blends for the group of the selected machine and the user. It announces the count,
     * warns when none remain while the view still lists some, and stays silent when both are
     * empty. Without a machine an already completed empty result is returned.
     */
    private CompletableFuture<Collection<Lot>> syncBlends() {
        // Loads blends asynchronously
        CompletableFuture<Collection<Lot>> future = null;
        Machine machine = appModel.getSelectedMachine();
        if (machine != null) {
            future = syncService.loadBlendsAsync(
                    machine.getGroup().getCode(),
                    appModel.getUserName());
            future.whenComplete((c, t) -> {
                if (t != null) {
                    log.error("Error loading blends", t);
                    publishSynchronizationFailed(Messages.m_("Blends download sync failed"), t);
                } else {
                    String title = Messages.m_("Blends list updated");
                    NotificationBusService ns =  RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);
                    ProductionSidebar productionPanel = mainPanelController.getProductionPanel();
                    // A singular and a plural message are picked by count; the action opens the
                    // blend view.
                    if (!c.isEmpty()) {
                        String message = c.size() == 1 ? Messages.m_("1 blend was downloaded from our servers") :
                                Messages.m_("{0,number,#0} blends were downloaded from our servers", c.size());
                        Action showBlendsAction = new ActionBuilder(Messages.m_("Show blends"),
                                e -> productionPanel.getToggleButtonBlends().fire()
                        ).build();
                        ns.publish(Notification.builder(NotificationType.SUCCESS)
                                .withTitle(title)
                                .withMessage(message)
                                .withProperty("blend-lot-collection", c)
                                .withProperty("tag", "blends-tag")
                                .withProperty("action", showBlendsAction)
                                .withProperty("hide-after", Duration.ZERO)
                                .build(),
                                "blend-collection-downloaded"
                        );
                    } else if (!productionPanel.getBlendView().getItems().isEmpty()) {
                        ns.publish(Notification.builder(NotificationType.WARNING)
                                .withTitle(title)
                                .withMessage(Messages.m_("Changes from the web platform (deletions or rollbacks) have been applied, and no blends remain."))
                                .withProperty("blend-lot-collection", c)
                                .withProperty("tag", "blends-tag")
                                .withProperty("hide-after", ToastNotificationController.TOAST_NOTIFICATION_DURATION)
                                .build(),
                                "blend-collection-downloaded"
                        );
                    }
                }
            });
        } else {
            future = CompletableFuture.completedFuture(Set.of());
        }

        return future;
    }

    /**
     * Runs the three syncs independently; each handles its own failures.
     */
    private void syncAll() {
        syncData();
        syncTasks();
        syncBlends();
    }

    private void syncAll(ActionEvent actionEvent) {
        syncAll();
    }

    /**
     * Accepts only synced roasts. Sends the roast to the server, reloads its checks, refreshes the
     * production list and persists the roast locally; a persistence error becomes unchecked.
     */
    public void updateFinalValues(Roast roast) {
        if (!roast.isSynced()) {
            throw new IllegalArgumentException("Roast not synced");
        }

        connection.update(roast);
        syncService.loadChecks(roast);

        // Make sure that changes in final values are reflected in production list
        Platform.runLater(() -> mainPanelController.getProductionList().refresh());

        try {
            appModel.persistRoast(roast);
        } catch (IOException ex) {
            throw new RuntimeException("Error persisting roast", ex);
        }
    }

    public void updateFinalValues(Double endWeight, Double roastValue1, Double roastValue2) {
    }

    /**
     * Sets the reference roast shown in the reference panel and in the chart.
     *
     * @param roastingModel the active roasting model
     * @param roast if {@code null}, clear reference panel, otherwise set reference to {@code roast}
     */
    public void setRoastingReference(RoastingModel roastingModel, Roast roast) {
        // The reference panel starts hidden and empty; it shows only when the summary yields
        // labels.
        mainPanelController.getCommentsPanel().setVisible(roast != null);
        mainPanelController.getReferencePanel().setVisible(false);
        mainPanelController.getReferenceContentPanel().getChildren().clear();
        if (roast != null) {
            // Reference panel labels list
            List<TitledValueLabel> titledValueLabels = new ArrayList<>();
            // Each summary line must read "title: value". Example: "Charge: 180" gives the title
            // "Charge" and the value "180". A line without ':' after at least one character, or
            // with nothing after the ':', is logged and skipped.
            for (String s : roast.toSummary()) {
                int sep = s.indexOf(':');
                if (sep <= 0) {
                    log.warn(String.format("Invalid reference string: missing ':' separator [%s].", s));
                } else if (sep == (s.length() - 1)) {
                    log.warn(String.format("Invalid reference string: missing value [%s].", s));
                } else {
                    String t = s.substring(0, sep).trim();
                    String v = s.substring(1 + sep).trim();
                    titledValueLabels.add(new TitledValueLabel(t, v));
                }
            }

            if (!titledValueLabels.isEmpty()) {
                mainPanelController.getReferencePanel().setVisible(true);

                // Labels are added on a later pulse and the height adjusted on the one after that,
                // so it measures the added labels.
                Platform.runLater(() -> {
                    // Add the new labels and (re)adjust the number of columns
                    TilePane referenceContentPanel = mainPanelController.getReferenceContentPanel();
                    titledValueLabels.forEach(label -> referenceContentPanel.getChildren().add(label));
                    Platform.runLater(mainPanelController::updateReferencePanelHeight);
                });
            }
        }

        // Without a reference nothing is drawn.
        if (roast == null) {
            return;
        }

        CurveChart chart = roastChartWrapper.getChart();

        // Curves
        Map<String, Curve> curves = roast.getCurves(roastingModel.getChannels());
        // Each reference curve is named "Perfect " plus the localized name, which removeReference
        // relies on, and converted to the preferred unit when one exists for its unit.
        for (Map.Entry<String, Curve> entry : curves.entrySet()) {
            String modelName = "Perfect " + Messages.m_(entry.getKey());
            CurveModel curveModel = new StandardCurveModel(modelName, roast.getStartDate(), entry.getValue().getUnit());
            curveModel.getValues().putAll(entry.getValue());

            Unit preferredUnit = roastingModel.getPreferences().getPreferredUnit(curveModel.getUnit());
            if (preferredUnit != null) {
                curveModel = new ConverterCurveModel(curveModel, preferredUnit);
            }

            // Add to chart
            Channel channel = roastingModel.getChannel(entry.getKey());
            // Only active channels visible on the chart are drawn, in grey, with a light grey rate
            // of rise when it is enabled.
            if (chart != null && channel != null && channel.isActive() && channel.isVisible(Channel.Visibility.CHART)) {
                chart.putPrimaryCurveModel(curveModel, Color.GRAY);

                if (channel.isRorEnabled()) {
                    // Calculate RoR curve
                    CurveModel rorCurve = new RorCurveModel(curveModel, roastingModel.getPreferences().getRorSmoothing());
                    rorCurve = new ScalingCurveModel(rorCurve, roastingModel.getPreferences().getRor());
                    rorCurve = new MovingAverageCurveModel(rorCurve, 4);
                    chart.putSecondaryCurveModel(rorCurve, Color.LIGHT_GRAY);
                }
            }
        }

        // Add comments to chart
        if (chart != null) {
            // Reference comments enabled for the chart are attached under the reference curve
            // name.
            for (RoastingComment comment : roast.getComments()) {
                if (appModel.isCommentEnabledInChart(comment)) {
                    chart.addComment(
                            comment,
                            Color.GRAY,
                            Defaults.COLOR_COMMENTS,
                            REFERENCE_CURVE_NAME);
                }
            }
        }
    }

    public RoastChartWrapper createChartWrapper() {
        // Prepare chart
        Font fxFont = Font.getDefault();
        // The JavaFX default font is turned into an AWT font, its size rounded down.
        java.awt.Font font = new java.awt.Font(fxFont.getName(), java.awt.Font.PLAIN, (int) Math.floor(fxFont.getSize()));
        CurveChart roastingChart = new CurveChart(2, font);
        roastingChart.setTimeAxisLabel(null);
        // Annotations belong to the old chart, so they are forgotten.
        eventAnnotations.clear();

        RoastChartWrapper wrapper = new RoastChartWrapper();
        // The wrapper shows the flick panel only when flick prediction is possible.
        wrapper.init(roastingChart, isFlickPredictionPossible());

        // Setup reset action
        wrapper.setOnResetAction(action -> resetAxesOnAction(action));

        // Configure alarm border
        AlarmsUtil.addAlarmsBorderHandler(wrapper, alarmController);

        return wrapper;
    }

    public void updateRoastChart() {

        CurveChart roastingChart = roastChartWrapper != null ? roastChartWrapper.getChart() : null;

        // Update axes
        if (roastingChart != null) {
            Unit tempUnit = appModel.getPreferences().getPreferredUnit(Unit.CELSIUS);
            // Auto-detection moves the time axis start to -60.
            final long minTime = appModel.getPreferences().isAutoDetectionEnabled() ? -60L : 0L;
            roastingChart.setTimeRange(minTime, appModel.getPreferences().getTime());
            roastingChart.setValueAxisLabel(tempUnit, Messages.m_(tempUnit));
            roastingChart.setValueAutoRange(true);
            roastingChart.setValueRange(tempUnit, appModel.getPreferences().getMinTemp(), appModel.getPreferences().getMaxTemp());
            roastingChart.setSecondaryValueRange(tempUnit, appModel.getPreferences().getMinRiseRate(), appModel.getPreferences().getMaxRiseRate());
        }
    }

    public void resetChartAxes() {
        updateRoastChart();
        betweenBatchManager.resetChartAxes();
    }

    /**
     * Removes a reference from the chart.
     *
     * @param reference the reference
     */
    public void removeReference(Roast reference) {
        CurveChart chart = roastChartWrapper.getChart();

        for (Map.Entry<String, Curve> curves : reference.getCurves().entrySet()) {
            // Removes the names setRoastingReference built, plus the same name with "RoR"
            // appended; the marker offset is reset afterwards.
            String modelName = "Perfect " + Messages.m_(curves.getKey());
            chart.removeCurveModel(modelName);
            chart.removeCurveModel(modelName + "RoR");
        }

        for (RoastingComment comment : reference.getComments()) {
            chart.removeComment(comment, REFERENCE_CURVE_NAME);
        }
        chart.resetMarkerOffset();
    }

    private void updateAnnotation(String key, Long currentTime, Long duration, Long reference, String annotation,
                                  Color color) {
        // One annotation per key: unchanged bounds leave it in place; otherwise the old one is
        // removed and a new one drawn. Chart errors become unchecked.
        AreaAnnotation areaAnnotation = eventAnnotations.get(key);
        if (areaAnnotation != null) {
            if (areaAnnotation.getX1() == currentTime && areaAnnotation.getX2() == duration) {
                return;
            } else {
                eventAnnotations.remove(key);
                roastChartWrapper.getChart().removeAreaAnnotation(areaAnnotation);
            }
        }
        try {
            areaAnnotation = roastChartWrapper.getChart().annotateArea(currentTime,
                    duration, reference, annotation, color);
            eventAnnotations.put(key, areaAnnotation);
        } catch (Exception ex) {
            throw new RuntimeException("Error adding annotation", ex);
        }
    }

    /**
     * Draws the drying, Maillard and development areas from the event times. Drying runs from 0 to
     * colour change, otherwise to first crack, otherwise to now. Maillard runs from colour change
     * to first crack or now; development from first crack to now. Example: colour change 300 s,
     * first crack 480 s and duration 540 s give 0-300, 300-480 and 480-540.
     */
    public void updateModulationStages() {
        Long colorChange = roastingModel.getEventTime("colorChange");
        Long firstCrack = roastingModel.getEventTime("firstCrack");


        // Phase values of the current reference are attached when one exists; otherwise the map
        // stays empty.
        Map<String, Long> modulationStages = Collections.emptyMap();
        if (roastingModel.getCurrentReference() != null) {
            modulationStages = roastingModel.getCurrentReference().getModulationPhases();
        }

        // Before both events only drying is drawn, up to now.
        if (colorChange == null && firstCrack == null) {
            // Drying
            Long reference = modulationStages.get("drying");
            updateAnnotation("colorChange", 0L, roastingModel.getDuration(), reference,
                    Messages.m_("Drying"), Defaults.COLOR_DRYING);
            return;
        }


        // DRYING
        if (colorChange != null) {
            // End Drying
            Long reference = modulationStages.get("drying");
            updateAnnotation("colorChange", 0L, colorChange, reference,
                        Messages.m_("Drying"), Defaults.COLOR_DRYING);
        } else if (firstCrack != null) {
            // End Drying
            Long reference = modulationStages.get("drying");
            updateAnnotation("colorChange",0L, firstCrack, reference,
                        Messages.m_("Drying"), Defaults.COLOR_DRYING);
        }

        // Maillard
        if (colorChange != null) {
            if (firstCrack != null) {
                Long reference = modulationStages.get("maillard");
                updateAnnotation("firstCrack", colorChange, firstCrack, reference,
                            Messages.m_("Maillard"), Defaults.COLOR_MAILLARD);
            } else {
                Long reference = modulationStages.get("maillard");
                updateAnnotation("firstCrack", colorChange, roastingModel.getDuration(), reference,
                            Messages.m_("Maillard"), Defaults.COLOR_MAILLARD);
            }
        }

        // Development
        if (firstCrack != null) {

            Long reference = modulationStages.get("development");
            updateAnnotation("end", firstCrack, roastingModel.getDuration(), reference,
                    Messages.m_("Development"), Defaults.COLOR_DEVELOPMENT);

        }
    }

    public void packFiles(File zipFile) throws IOException {
        // Files and folders
        String[] includes = new String[] {
                "logging.properties",
                "machine.json",
                "preferences.json",
                "cache",
                "log",
                "outbox",
        };

        // Files to pack in insertion order, each with its entry name.
        Map<File, ZipEntry> files = new LinkedHashMap<>();

        // General files
        for (String include : includes) {
            File file = new File(appModel.getDataDirectory(), include);
            if (!file.exists()) {
                log.warn(file.getAbsolutePath() + " not found");
                continue;
            }

            // Only direct child files of a folder are packed; subfolders are not walked.
            if (file.isDirectory()) {
                for (File child : file.listFiles()) {
                    if (child.isFile()) {
                        files.put(child, new ZipEntry(file.getName() + "/" + child.getName()));
                    }
                }
            } else {
                files.put(file, new ZipEntry(file.getName()));
            }
        }

        // Jvm dump and replay files
        List<File> dirs = new ArrayList<>();
        // JVM crash and replay files are looked for in the working directory and the temp
        // directory.
        dirs.add(new File("."));
        if (System.getProperty("java.io.tmpdir") != null && !StringUtils.isBlank(System.getProperty("java.io.tmpdir"))) {
            dirs.add(new File(System.getProperty("java.io.tmpdir")));
        }

        for (File dir : dirs) {
            File[] jvmFiles = dir.listFiles(f ->
                f.getName().startsWith("hs_err_pid") ||
                f.getName().startsWith("replay_pid")
            );

            // listFiles returns null when the directory cannot be read.
            if (jvmFiles == null) {
                log.warn("Could not resolve working directory " + dir.getAbsolutePath());
                continue;
            }

            for (File file : jvmFiles) {
                files.put(file, new ZipEntry(file.getName()));
            }
        }

        // Sent files
        File sentDir = new File(appModel.getDataDirectory(), "sent");
        if (sentDir.exists() && sentDir.isDirectory()) {
            File[] sentFiles = sentDir.listFiles(RoastFilters.FILE_FILTER);
            // Sorted in reverse FileComparator order, and the first five kept.
            Arrays.sort(sentFiles, Collections.reverseOrder(new FileComparator()));

            // Only include the first 5 files
            int numFiles = sentFiles.length < 5 ? sentFiles.length : 5;
            for (int i = 0; i < numFiles; i++) {
                files.put(sentFiles[i], new ZipEntry("sent/" + sentFiles[i].getName()));
            }
        }

        // Write zip file
        byte[] buf = new byte[1024];
        int len;
        FileInputStream in = null;
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zipFile));
            for (Map.Entry<File, ZipEntry> entry : files.entrySet()) {
                File file = entry.getKey();
                // Lock files are skipped.
                if (file.getName().endsWith(".lck")) {
                    continue;
                }
                // A duplicate entry name throws ZipException; that file is skipped and the rest
                // still packed.
                try {
                    out.putNextEntry(entry.getValue());
                } catch (ZipException ex) {
                    // Entries with duplicate names are skipped
                    // so the remaining files are still packed
                    log.error("Error adding file to archive", ex);
                    continue;
                }

                in = new FileInputStream(file);
                // Copies in 1 KB chunks.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.closeEntry();
            }
        } finally {
            // Closed here as well, in case the copy above failed midway.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    public void exportFiles() {
        try {
            // Asks for a location, defaulting to the home folder and "ri.log.zip"; cancelling
            // writes nothing.
            FileChooser fileChooser = new FileChooser();
            fileChooser.setInitialDirectory(FileUtils.getUserDirectory());
            fileChooser.setInitialFileName("ri.log.zip");
            fileChooser.setSelectedExtensionFilter(new FileChooser.ExtensionFilter(Messages.m_("ZIP files (.zip)"), "zip"));
            File zipFile = fileChooser.showSaveDialog(application.getStage());
            if (zipFile != null) {
                packFiles(zipFile);
            }
        } catch (Exception ex) {
            log.error("Error zipping files", ex);
            publishMessage(MessageListener.MessageType.CRITICAL, Messages.m_("Error packing files"));
        }
    }

    public void createSupportTicket(String subject, String description) {
        try {
            // Packs the diagnostics into a temp zip and sends it with the ticket.
            File tempZipFile = File.createTempFile("ri.log.", ".zip");
            packFiles(tempZipFile);
            URL ticketUrl = connection.createSupportTicket(subject, description, tempZipFile);
            // A null URL, like any exception, ends in the failure message below.
            if (ticketUrl != null) {
                log.info(String.format("Support ticket created: %s", ticketUrl));
                String ticketId = "?";
                // The ticket number is the trailing digits of the returned URL, or "?" if the URL
                // does not end that way. Example: a URL ending in "/4711" gives #4711.
                Matcher matcher = Pattern.compile(".+/(\\d+)").matcher(ticketUrl.toString());
                if (matcher.matches()) {
                    ticketId = matcher.group(1);
                }
                publishMessage(MessageListener.MessageType.INFO, Messages.m_("A support ticket (#{0}) has been created. A support representative will send you a personal response.\nWe have sent you a ticket confirmation email to {1}. If you want to add comments or an update, simply respond to the confirmation email.", ticketId, appModel.getUserName()));
                mainPanelController.getSupportSlidingPanel().reset();

                return;
            }
        } catch (Exception ex) {
            log.error("Error creating support ticket", ex);
        }
        publishMessage(MessageListener.MessageType.CRITICAL, Messages.m_("The support ticket could not be created!\nPlease try again or contact us directly\nby sending an email to support@pelviria.com."));
    }

    @Override
    public void settingsChanged(AppModel appModel) {
        // Applies changed settings on the FX thread.
        Platform.runLater(() -> {
            if (!state.getRoastInProgress()) {
            }
            state.setReplayEnabled(appModel.getPreferences().isReplayEnabled());
            if (Objects.nonNull(roastingModel)) {
                // Restarts the overrun warning with the time left. Example: 900 000 ms maximum and
                // 600 000 ms elapsed give 300 000 ms.
                startStopRoastingTimer(appModel.getPreferences().getMaxRoastingTime() - roastingModel.getDuration().intValue());
            }
            updateRoastChart();

            AlarmService alarmService = alarmController.getAlarmService();
            Button alarmsSidebarButton = mainPanelController.getAlarmsSidebarButton();
            AlarmsSidebar alarmsSlidingPanel = mainPanelController.getAlarmsSlidingPanel();

            boolean alarmsEnabled = appModel.getPreferences().isSoundAlarmOnEventsEnabled();
            // Turning alarms off first closes their panel by firing its button.
            if (!alarmsEnabled && alarmsSlidingPanel.isVisible()) {
                alarmsSidebarButton.fire();
            }
            alarmsSidebarButton.setVisible(alarmsEnabled);

            SoundManager soundManager = SoundManager.get();
            soundManager.setRepetitions(appModel.getPreferences().getAlarmsSoundRepetitions());
            soundManager.setVolume(appModel.getPreferences().getAlarmsSoundVolume());

            // Alarms are suspended rather than detached when disabled.
            if (alarmsEnabled) {
                alarmService.resume();
            } else {
                alarmService.suspend();
            }

            alarmController.setToastNotificationEnabled(appModel.getPreferences().isAlarmsToastNotificationEnabled());
            alarmController.setToastNotificationAction(new ActionBuilder(Messages.m_("Show alerts log"), event -> {
                alarmsSlidingPanel.setManageSelected(false);
                if (!alarmsSlidingPanel.isVisible()) {
                    alarmsSidebarButton.fire();
                }
            }).build());
            // Toasts for alarms are suspended while the alarms panel is visible.
            alarmController.toastNotificationSuspendedProperty().unbind();
            alarmController.toastNotificationSuspendedProperty().bind(alarmsSlidingPanel.visibleProperty());

            betweenBatchManager.settingsChanged(appModel);
        });
    }

    @Override
    public void tasksReceived(Collection<WorkerTask> tasks) {
        log.info(MessageFormat.format("{0} tasks received", tasks.size()));
        Platform.runLater(() -> mainPanelController.populateTasksPanel(tasks));
    }

    @Override
    public void dataReceived(Data data) {
        Platform.runLater(() -> {
            // Refreshes workers, productions, profiles and lots from new data on the FX thread,
            // keeping the current schedule. A schedule still present is selected again; one that
            // vanished is cleared, and when idle so is the profile selection.
            mainPanelController.getPreparationPanel().getUserPanel()
                    .populateWorkerSelection(
                            data.getWorkers(),
                            appModel.getSelectedRoastingPerson() != null
                                    ? appModel.getSelectedRoastingPerson()
                                    : UserPanel.CURRENT_USER_SELECTION
                    );
            Long[] lotIds;
            Long lastScheduleId = appModel.getCurrentScheduledId();
            Scheduled lastSchedule = appModel.getScheduledRoasts().get(lastScheduleId);
            boolean scheduledSelected = false;
            // A selected schedule is cleared before the list is filled again and selected again
            // afterwards.
            if (mainPanelController.getProductionList().getSelectionModel().getSelectedItem() instanceof Scheduled) {
                scheduledSelected = true;
                mainPanelController.getProductionList().getSelectionModel().clearSelection();
            }
            mainPanelController.populateProductionPanel(appModel.getScheduledRoasts().values(), state);
            // Lots and profiles are reset only while no roast runs; the current lot choices are
            // kept by ID.
            if (!state.getRoastInProgress()) {
                int i = 0;
                lotIds = new Long[mainPanelController.getPreparationPanel().getSelectedLots().length];
                for (Lot lot : mainPanelController.getPreparationPanel().getSelectedLots()) {
                    lotIds[i++] = (lot != null) ? lot.getId() : null;
                }
                resetProfiles();
                mainPanelController.getPreparationPanel().resetLots(appModel, lotIds);
            }
            if (lastSchedule != null) {
                if (scheduledSelected) {
                    mainPanelController.getProductionList().getSelectionModel().select(lastSchedule);
                }
                selectSchedule(lastSchedule);
            } else if (lastScheduleId != null){
                resetSchedule();
                if (!state.getRoastInProgress()) {
                    mainPanelController.getPreparationPanel().getProfileSelect().getSelectionModel().clearSelection();
                }
            }

            mainPanelController.getProductionList().refresh();

            // Published with a binding to "no roast in progress".
            Notification notification = Notification.builder(NotificationType.SUCCESS)
                    .withBinding(state.roastInProgressProperty().not())
                    .build();
            notificationBusService.publish(notification, "system-status-data-received");
        });
    }

    @Override
    public void roastsUploaded(int count, Throwable ex) {
        // A positive count reports success, a negative one failure, zero nothing; the recent
        // roasts list and tasks are refreshed in every case.
        if (count > 0) {
            publishSynchronizationSuccessful(Messages.m_("Upload sync successful"));
        } else if (count < 0) {
            publishSynchronizationFailed(Messages.m_("Upload sync failed"), ex);
        }
        Platform.runLater(() -> mainPanelController.populateProductionPanel(appModel.getRecentRoasts()));
        syncTasks();
    }

    private void publishSynchronizationSuccessful(String title) {
        // Both sync notifications share one tag and hide the previous one first, so only one shows
        // at a time.
        Notification notification = Notification.builder(NotificationType.SUCCESS)
                .withTitle(title)
                .withMessage(Messages.m_("Roasting Intelligence has been successfully synchronized with our servers."))
                .withPrerequisite(() -> toastNotificationController.hide("synchronization-tag"))
                .withProperty("hide-after", ToastNotificationController.TOAST_NOTIFICATION_DURATION)
                .withProperty("tag", "synchronization-tag")
                .build();
        notificationBusService.publish(notification, "system-status-synchronization");
    }

    private void publishSynchronizationFailed(String title, Throwable ex) {
        // Shown only when the system sidebar is hidden or detached, through the supplier below.
        Action action = new ActionBuilder(Messages.m_("Open the System sidebar"), mainPanelController.getSystemSidebarButton()::fire).build();
        Notification notification = Notification.builder(NotificationType.WARNING)
                .withTitle(title)
                .withMessage(Messages.m_("The synchronization could not be completed at the moment. Please, try again later or check for more information on the System sidebar."))
                .withPrerequisite(() -> toastNotificationController.hide("synchronization-tag"))
                .withProperty("hide-after", ToastNotificationController.TOAST_NOTIFICATION_DURATION)
                .withProperty("exception", ex)
                .withProperty("tag", "synchronization-tag")
                .withProperty("action", action)
                .withProperty("show-boolean-supplier", (BooleanSupplier) () -> !mainPanelController.getSystemSidebar().isVisible() || mainPanelController.getSystemSidebar().isDetached())
                .build();
        notificationBusService.publish(notification, "system-status-synchronization");
    }

    private void startStopRoastingTimer(int delay) {
        stopStopRoastingTimer();
        Duration duration = new Duration(delay);
        // A delay of zero or less sets no timer.
        if (duration.lessThanOrEqualTo(Duration.ZERO) || duration.equals(Duration.UNKNOWN)) {
            return;
        }
        stopRoastingTimer = new Timeline(new KeyFrame(duration, e -> {
                // Published only if a roast is still in progress when the timer fires.
                if (state.getRoastInProgress()) {
                    notificationBusService.publish(
                            Notification.of(
                                    NotificationType.INFO,
                                    Messages.m_("Roast duration exceeded"),
                                    Messages.m_("This roast seems to have run past the set time! You may want to stop roasting.")
                            ),
                            "roasting"
                    );
                }
        }));
        stopRoastingTimer.play();
    }

    private void stopStopRoastingTimer() {
        if (stopRoastingTimer != null) {
            stopRoastingTimer.stop();
            stopRoastingTimer = null;
        }
    }

    @Override
    public void roastingStarted(RoastingModel roastingModel) {
        // Auto-detection adds 60 000 ms, time spent detecting before the start.
        startStopRoastingTimer(
                appModel.getPreferences().getMaxRoastingTime() + (AppModel.AutoStartMode.AUTO_DETECTION.equals(appModel.getAutoStartMode()) ? 60000 : 0)
        );
        // Pending control writes are cancelled when the roast starts.
        controlFutures.stream().forEach(f -> f.cancel(false));
        controlFutures.clear();
    }

    @Override
    public void roastingForced(RoastingModel roastingModel) {
        assert Platform.isFxApplicationThread();
        // A detected or forced start switches to ROASTING, restarts the overrun timer with the
        // time left, turns Force start into Stop, marks the start and ends the between-batch log.
        startStopRoastingTimer(appModel.getPreferences().getMaxRoastingTime() - roastingModel.getDuration().intValue());
        mainPanelController.getPrimaryButton().setGraphic(Icon.STOP.load());
        mainPanelController.getPrimaryButton().setText(Messages.m_("Stop"));
        mainPanelController.getPrimaryButton().setOnAction(createStopHandler());
        mainPanelController.getPrimaryButton().setTooltip(new Tooltip(Messages.m_("Stop"), KeyboardShortcut.SHIFT_ENTER));
        roastChartWrapper.getChart().setStartMarker(roastingModel.getStartOffset());
        state.setPhase(JavaFxApplicationState.Phase.ROASTING);
        betweenBatchManager.finishBetweenBatchModel();
    }

    @Override
    public void roastingAborted(RoastingModel roastingModel) {
        stopStopRoastingTimer();
    }

    @Override
    public void roastingStopped(RoastingModel roastingModel) {
        assert (Platform.isFxApplicationThread());
        // Stopping marks the end, sets STOPPED and switches all predictions off.
        stopStopRoastingTimer();
        roastChartWrapper.getChart().setEndMarker(roastingModel.getDuration());
        state.setPhase(JavaFxApplicationState.Phase.STOPPED);
        betweenBatchManager.roastingStopped(roastChartWrapper, roastingModel);
        PredictionPanel predictionPanel = roastChartWrapper.getPredictionPanel();
        predictionPanel.beanPredictionOnProperty().set(Boolean.FALSE);
        predictionPanel.firstCrackPredictionOnProperty().set(Boolean.FALSE);
        predictionPanel.flickPredictionOnProperty().set(Boolean.FALSE);
    }

    @Override
    public void roastingFinalized(RoastingModel roastingModel) {

    }

    @Override
    public void startDetected(RoastingModel model, Date startDate) {
        roastingManager.forceStart(model, startDate);
    }

    @Override
    public void turningPointDetected(RoastingModel model, Date turningPointDate) {
        model.setTurningPoint(turningPointDate);
        // The turning point is marked at its offset from the roast start, in milliseconds.
        long time = turningPointDate.getTime() - model.getStartDate().getTime();
        Platform.runLater(() -> roastChartWrapper.getChart().addTimeMarker(time, Messages.m_("Turning point")));
    }

    @Override
    public void endDetected(RoastingModel model, Date endDate) {
        Platform.runLater(() -> {
            Alert alert = JavaFxUtil.createAlert(Alert.AlertType.WARNING, Messages.m_("Curve analyzer"), Messages.m_("End of roast detected! Do you want to stop roasting?"), "button--warning", ButtonType.YES, ButtonType.NO);
            // On Yes the detected date becomes the end date before stopRoasting runs.
            alert.resultProperty().addListener(e -> {
                if (ButtonType.YES.equals(alert.getResult())) {
                    model.setEndDate(endDate);
                    stopRoasting();
                }
            });
            JavaFxUtil.center(application.getStage(), alert).show();
        });
    }

    @Override
    public void autoStart() {
        // Ignored unless the panel reports auto-start readiness and no roast runs; then starts on
        // the FX thread.
        if (!mainPanelController.getAutoStartReady()) {
            return;
        }
        log.info("Roast Auto Start detected");
        if (state.getRoastInProgress()) {
            return;
        }

        Platform.runLater(() -> {
            mainPanelController.getPrimaryButton().requestFocus();
            startRoasting();
        });
    }

    @Override
    public void autoStop() {
        if (!mainPanelController.getAutoStartReady()) {
            return;
        }
        log.info("Roast Auto End detected");
        // Stops on the FX thread only when ready, a model exists and the phase is ROASTING.
        if (roastingModel != null && JavaFxApplicationState.Phase.ROASTING.equals(state.getPhase())) {
            Platform.runLater(this::stopRoasting);
            return;
        }
    }

    private void updateRoastInfo(Roast roast) {
        // The open info window is refreshed for the same roast; for another roast it is sent
        // behind other windows.
        if (roastInfoWindow.isShowing()) {
            if (roast.getLot().getIdTag().equals(roastInfoPanel.getIdTag())) {
                showRoastInfo(roast);
            } else {
                Platform.runLater(() -> roastInfoWindow.toBack());
            }
        }
    }

    private void markRoastAsReference(Roast roast) {
        roastingManager.getExecutor().submit(new ProgressTask<Void>(application.getStage()) {
            @Override
            protected Void call() throws Exception {
                // Marks the roast on the server, stamps the date and persists it off the FX
                // thread; success refreshes the info and syncs, failure shows an alert.
                Date markDate = new Date();
                connection.markReference(roast.getProfile(), roast.getLot().getId());
                roast.setMarkedAsReferenceDate(markDate);
                try {
                    appModel.persistRoast(roast);
                } catch (IOException ex) {
                    throw new RuntimeException("Error persisting roast", ex);
                }
                return null;
            }
            @Override
            protected void succeeded() {
                updateRoastInfo(roast);
                syncData();
            }
            @Override
            protected void failed() {
                log.error("Error marking reference", getException());
                JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"), Messages.m_("Error marking reference:") + " " + getException().getMessage());
            }
        });
    }

    private void resetAxesOnAction(ActionEvent e) {
        resetChartAxes();
    }

    private void openPasswordForgottenPage(URI passwordForgottenUri, ActionEvent e) {
        application.getHostServices().showDocument(passwordForgottenUri.toString());
    }

    private void updateBetweenBatchOffset(ObservableValue<? extends Long> observable, Long oldValue, Long newValue) {
        // Offset is the edited end minus the recorded duration.
        appModel.getBetweenBatchModel().setOffset(newValue - roastingModel.getDuration());
    }

    private void finishRoastingOnAction(ActionEvent e) {
        finishRoasting();
    }

    private void switchProfileIfChanged(ObservableValue<? extends Profile> observable, Profile oldValue, Profile newValue) {
        // The popup hides in any case; only a different profile, by identity, triggers a switch.
        if (oldValue != newValue) {
            switchProfile(newValue);
        }
        profilePopup.hide();
    }

    private void abortRoastingOnAction(ActionEvent e) {
        abortRoasting();
    }

    private void forceStartOnAction(ActionEvent e) {
        forceStart();
    }

    private void togglePredictionListener(CurveModel curveModel, CurvePredictionListener predictionListener, ObservableValue value, Boolean oldValue, Boolean newValue) {
        // Turning off detaches the listener, clears predictions and removes the prediction
        // annotation; turning on attaches it again.
        if (!newValue) {
            curveModel.removeListener(predictionListener);
            predictionListener.clear();
            roastChartWrapper.getChart().removePredictionAnnotation();
        } else {
            curveModel.addListener(predictionListener);
        }
    }

    private void showMachinePreferencesOnAction(ActionEvent e) {
        showMachinePreferences();
    }

    private void showChartPreferencesOnAction(ActionEvent e) {
        showChartPreferences();
    }

    private void onPrimaryClick(MouseEvent e) {
        if (e.getButton() == MouseButton.PRIMARY) {
            // Consumes the click and fires the action itself, only with the override held in
            // setup.
            if (mainPanelController.isConnectedOverride() && JavaFxApplicationState.Phase.SETUP.equals(state.getPhase())) {
                e.consume();
                mainPanelController.getPrimaryButton().fire();
            }
        }
    }

    private void startRoastingOnAction(ActionEvent e) {
        startRoasting();
    }

    private void startRoastingOnClick(ActionEvent e) {
        startRoasting();
    }

    private void replayRoastingOnAction(ActionEvent e) {
        replayRoasting();
    }

    private void storeSplitterBbpToStart(SplitPane splitterBbpToStart, ObservableValue observableValue, Number oldValue, Number newValue) {
        componentManager.store(splitterBbpToStart, "splitterBbpToStart");
    }

    private void storeSplitterCenterToRight(SplitPane splitterCenterToRight, ObservableValue observableValue, Number oldValue, Number newValue) {
        componentManager.store(splitterCenterToRight, "splitterCenterToRight");
    }

    private void restoreSplitterReferencesToChannels(SplitPane splitterReferencesToChannels, ChangeListener splitterReferencesToChannelsPositionListener, ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
        // Showing restores the position and resumes storing; hiding stops storing.
        if (newValue) {
            componentManager.restore(splitterReferencesToChannels, "splitterReferencesToChannels", 0.0);
            splitterReferencesToChannels.getDividers().get(0).positionProperty().addListener(splitterReferencesToChannelsPositionListener);
        } else {
            splitterReferencesToChannels.getDividers().get(0).positionProperty().removeListener(splitterReferencesToChannelsPositionListener);
        }
    }

    private void storeSplitterReferencesToChannels(SplitPane splitterReferencesToChannels, ObservableValue observableValue, Number oldValue, Number newValue) {
        componentManager.store(splitterReferencesToChannels, "splitterReferencesToChannels");
    }

	private void storeControlsToggleSelected(ToggleButton controlsToggleButton, ObservableValue<? extends Boolean> observable, Boolean old, Boolean v) {
		componentManager.store(controlsToggleButton.selectedProperty(), "controlToggleBar.controlsToggleButton.selected");
	}

	private void storeButtonsToggleSelected(ToggleButton buttonsToggleButton, ObservableValue<? extends Boolean> observable, Boolean old, Boolean v) {
		componentManager.store(buttonsToggleButton.selectedProperty(), "controlToggleBar.buttonsToggleButton.selected");
	}

	private void storeSlidersToggleSelected(ToggleButton slidersToggleButton, ObservableValue<? extends Boolean> observable, Boolean old, Boolean v) {
		componentManager.store(slidersToggleButton.selectedProperty(), "controlToggleBar.slidersToggleButton.selected");
	}

	private void storeSingleColumnSelected(BooleanProperty singleColumnProperty, ObservableValue<? extends Boolean> observable, Boolean old, Boolean v) {
		componentManager.store(singleColumnProperty, "slidersContainer.singleColumn");
	}

	private static void closeSidebarWhenHidden(ControlToggleBar controlToggleBar, ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		// Null counts as false.
		if (newValue == null || !newValue) {
			controlToggleBar.closeSidebar();
		}
	}

	private void updateTasksSidebarVisibility(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		SidebarButton tasksSidebarButton = mainPanelController.getTasksSidebarButton();
		// Hiding also closes an open tasks panel.
		if (newValue != null && newValue) {
			tasksSidebarButton.setVisible(true);
		} else {
			tasksSidebarButton.closePanel();
			tasksSidebarButton.setVisible(false);
		}
	}

	private void onSceneKeyReleased(KeyEvent k) {

		shiftDown.set(k.isShiftDown());

		// Clears the override unless Ctrl and Alt are both still held, and always when R is
		// released.
		if (!k.isControlDown() || !k.isAltDown() || KeyCode.R == k.getCode()) {
			mainPanelController.setConnectedOverride(false);
		}

	}

	private void onSceneKeyPressed(KeyEvent k) {
		shiftDown.set(k.isShiftDown());
		// Ctrl with Alt, or Ctrl+R, turns the override on.
		if (k.isControlDown() && (k.isAltDown() || KeyCode.R == k.getCode())) {
			mainPanelController.setConnectedOverride(true);
		}
	}

	private void pauseReplayers(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		// Replayers pause while replaying is switched off.
		replayers.forEach(r -> r.setPaused(!newValue));
	}

	private void removeWarningPanel(MessageBox warningPanel, ActionEvent event) {
		mainPanelController.removeMessagePanel(warningPanel);
	}

	private void updateStatusForRoast(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		// A roast starting shows its profile; any other change clears the status.
		if (!oldValue && newValue) {
			updateStatus(roastingModel.getData().getProfiles().get(roastingModel.getRoast().getProfile()));
		} else {
			updateStatus(null);
		}
	}

	private void hidePopupOnEscape(KeyEvent e) {
		if (e.getCode() == KeyCode.ESCAPE) {
			profilePopup.hide();
			e.consume();
		}
	}

	private void submitSupportTicket(SupportSidebar supportSlidingPanel, ActionEvent event) {
		createSupportTicket(supportSlidingPanel.getSubject(), supportSlidingPanel.getDescription());
	}

	private void onProfileSelected(ObservableValue<? extends Profile> observable, Profile oldValue, Profile newValue) {
		Profile profile = newValue;
		// Stores the profile, refills the start panel, takes the profile's batch size as start
		// weight and preselects one lot per component.
		appModel.setSelectedProfile(profile);

		mainPanelController.populateStartPanel(appModel, this::showMachinePreferences, permissionNotificationController.riPermissionGrantedProperty());
		final Long[] componentLotIds;
		if (profile != null) {
			if (profile.getBatchSize() != null) {
				mainPanelController.getPreparationPanel().setStartWeight(
						profile.getBatchSize().toUnit(appModel.getPreferences().getWeightUnit()).getAmount());
			}

			// At least one lot field, even for profiles with no components. Example: components
			// with lots {7}, {} and {9} give [7, 9, null], since only non-empty components advance
			// the index.
			componentLotIds = new Long[Math.max(1, profile.getComponents().size())];
			int i = 0;
			for (BlendComponent component : profile.getComponents()) {
				if (!component.getLotIds().isEmpty()) {
					componentLotIds[i++] = component.getLotIds().iterator().next();
				}
			}
		} else {
			componentLotIds = new Long[1];
		}

		mainPanelController.getPreparationPanel().resetLots(appModel, componentLotIds);

		mainPanelController.setStartPanelReference(profile, appModel);

		BetweenBatchPanel bbp = mainPanelController.getBetweenBatchPanel();
		BetweenBatchChartWrapper bbpcw = bbp.getChartWrapper();
		// The between-batch menu is wired only when its chart exists.
		if (bbpcw != null) {
			bbp.getRestartMenuItem().setOnAction(betweenBatchManager::resetBetweenBatchLog);
			bbp.getStopMenuItem().setOnAction(betweenBatchManager::stopBetweenBatchLog);
			bbp.dimmedProperty().bind(state.betweenBatchStoppedProperty());

			AlarmsUtil.addAlarmsBorderHandler(bbpcw, alarmController);
		}
	}

	private void showProfilePopupFromSource(ActionEvent event) {
		showProfilePopup((Node) event.getSource());
	}

	private void syncTasksOnEdit(ListView.EditEvent<?> e) {
		syncTasksBlocking();
	}

	private void onRoastingPersonChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
		// The current-user entry is compared by identity and stored as null.
		appModel.setSelectedRoastingPerson(UserPanel.CURRENT_USER_SELECTION == newValue ? null : newValue);
		mainPanelController.getPreparationPanel().getUserPanel().setUserInfo(appModel.getUserInfo());
		mainPanelController.getPreparationPanel().getUserPanel().setUserEmail(appModel.getUserName());
	}

	private void hideBlendsToast(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		if (newValue != null && newValue) {
			toastNotificationController.hide("blends-tag");
		}
	}

	private void hideConnectionToast(ObservableValue<? extends NotificationType> observable, NotificationType oldValue, NotificationType newValue) {
		// Any status other than error hides the important connection toast.
		if (newValue != null && newValue != NotificationType.ERROR) {
			toastNotificationController.hide("system-status-connection-important-tag");
		}
	}

	private void hideImportantConnectionToast(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean visible) {
		if (visible) {
			toastNotificationController.hide("system-status-connection-important-tag");
		}
	}

	private void hideRoastInfoWindow(ActionEvent event) {
		roastInfoWindow.hide();
	}

	private static void stopTestSoundOnClose(WindowEvent event) {
		SoundManager soundManager = SoundManager.get();
		if (soundManager.isPlaying("test-sound-identifier")) {
			soundManager.stop();
		}
	}

	private void onEndTimeChanged(ObservableValue<? extends Long> observable, Long oldValue, Long newValue) {
		Long endTime = newValue.longValue();
		// Edits before a roast exists only change the panel.
		if (roastingModel == null) {
			return;
		}

		// The edited end becomes the end offset against the recorded duration and the chart's end
		// marker.
		roastingModel.setEndOffset(endTime - (roastingModel.getEndDate().getTime() - roastingModel.getStartDate().getTime()));
		roastChartWrapper.getChart().setEndMarker(endTime);
	}

	private void onStartTimeChanged(ObservableValue<? extends Long> observable, Long oldValue, Long newValue) {
		Long startTime = newValue.longValue();
		if (roastingModel == null) {
			return;
		}

		// The start time is used as the start offset directly.
		roastingModel.setStartOffset(startTime);
		roastChartWrapper.getChart().setStartMarker(startTime);
	}

	private void printRoastsFromDialog(Roast[] roasts, AppModel model, Preferences prefs, ActionEvent event) {
		// Prints without the system dialog to the printer chosen in the print window, on the
		// custom paper, at high quality, one label per roast. The printer, orientation and size
		// are remembered for next time.
		printWindow.hide();

		Printer printer = printWindowController.getSelectedPrinter();

		PrinterJob printerJob = PrinterJob.createPrinterJob(printer);

		String jobName = Messages.m_("Roast") + " " + roasts[0].getLot().getIdTag();
		if (roasts.length > 1) {
			jobName += " + " + (roasts.length - 1);
		}

		printerJob.getJobSettings().setJobName(jobName);
		printerJob.getJobSettings().setPrintQuality(PrintQuality.HIGH);

		Paper paper = PrintHelper.createPaper("CustomLabel",
				printWindowController.getWidth().doubleValue(),
				printWindowController.getHeight().doubleValue(),
				JavaFxUtil.toPrintUnit(printWindowController.getUnit())
		);

		// Margins are 0, so the printable area is the whole label.
		PageLayout pageLayout = printer.createPageLayout(paper, printWindowController.getOrientation(), 0, 0, 0, 0);

		printerJob.getJobSettings().setPageLayout(pageLayout);

		log.info(String.format("Printing job %s to %s ", printerJob.getJobSettings().getJobName(), printerJob.getPrinter()));

		List<RoastLabel> labels = new ArrayList<>();

		for (Roast roast : roasts) {
			RoastLabel roastLabel = new RoastLabel(
					RoastLabel.toData(model, roast, prefs.getPrintDateFormatter()),
					new QrCodeRenderer(prefs.getPrintFontSize() * 30, prefs.getPrintFontSize() * 30, 0.25),
					prefs.isPrintTitleVisible()
			);

			roastLabel.setPrefWidth(pageLayout.getPrintableWidth());
			roastLabel.setPrefHeight(pageLayout.getPrintableHeight());

			Scene scene = new Scene(
					roastLabel,
					pageLayout.getPrintableWidth(),
					pageLayout.getPrintableHeight()
			);

			scene.getStylesheets().add(STYLE_SHEET);

			scene.getRoot().setStyle(String.format("-fx-font-size: %spt", prefs.getPrintFontSize()));

			// showing the stage once lays out and styles the label before printing
			Stage stage = new Stage();
			stage.setScene(scene);

			stage.show();
			stage.hide();

			labels.add(roastLabel);
		}

		// Saved so printRoastsCustom restores them next time.
		preferences.getPreferences().put("PrinterJob.printer", printerJob.getPrinter().getName());
		preferences.getPreferences().put("PrinterJob.orientation", pageLayout.getPageOrientation().name());
		preferences.getPreferences().putDouble("PrintDialog.pageFormat.width", printWindowController.getWidth().doubleValue());
		preferences.getPreferences().putDouble("PrintDialog.pageFormat.height", printWindowController.getHeight().doubleValue());

		printRegions(printerJob, labels.toArray(new Region[labels.size()]));
	}

	private void previewFirstRoast(AppModel model, Roast[] roasts, Preferences prefs, ActionEvent event) {
		// Previews only the first roast.
		previewRoast(RoastLabel.toData(model, roasts[0], prefs.getPrintDateFormatter()), prefs.getPrintFontSize(), prefs.isPrintTitleVisible());
	}

	private void printRoastsAfterHide(AppModel model, Roast[] roasts, ActionEvent event) {
		printWindow.hide();
		printRoasts(model, roasts);
	}

	private static void closeWindowOnEscape(Stage window, KeyEvent e) {
		if (e.getCode() == KeyCode.ESCAPE) {
			window.close();
			e.consume();
		}
	}

	/**
	 * Scales the group by height, if the resulting width of the group
	 * does not exceed the width of the scene.
	 */
	private static void scaleGroupByHeight(Scene scene, Group group, double aspectRatio, double pageWidth, double pageHeight,
	                                       ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
		double sh = scene.getHeight();
		double gw = group.getBoundsInLocal().getWidth();
		// Example: scene height 300, ratio 2 and page width 100 give sx = 300 * 2 / 100 = 6; the y
		// scale is 300 / pageHeight.
		double sx = sh * (aspectRatio) / pageWidth;
		if (gw * sx <= scene.getWidth()) {
			group.setScaleX(sx);
			group.setScaleY(sh / pageHeight);
		}
	}

	/**
	 * Scales the group by width, if the resulting height of the group
	 * does not exceed the height of the scene.
	 */
	private static void scaleGroupByWidth(Scene scene, Group group, double aspectRatio, double pageHeight, double pageWidth,
	                                      ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
		double sw = scene.getWidth();
		double gh = group.getBoundsInLocal().getHeight();
		// Example: scene width 700, ratio 2 and page height 50 give sy = 700 / 2 / 50 = 7; the x
		// scale is 700 / pageWidth.
		double sy = sw / aspectRatio / pageHeight;
		if (gh * sy <= scene.getHeight()) {
			group.setScaleX(sw / pageWidth);
			group.setScaleY(sy);
		}
	}

	private void closeKeyboardShortcuts(ActionEvent e) {
		keyboardShortcutsWindow.close();
	}

	private void handleShortcut(KeyEvent e) {
		// Ignored without the RI permission.
		if (!permissionNotificationController.riPermissionGrantedProperty().get()) {
			return;
		}
		if (state.getRoastInProgress()) {
			// Ctrl+Esc aborts in any roast phase.
			if (KeyboardShortcut.CTRL_ESC.match(e)) {
				abortRoasting();
				e.consume();
			} else if (state.getPhase().equals(JavaFxApplicationState.Phase.DETECTING)) {
				// Ctrl+Enter forces the start while detecting.
				if (KeyboardShortcut.CTRL_ENTER.match(e)) {
					forceStart();
					e.consume();
				}
			} else if (state.getPhase().equals(JavaFxApplicationState.Phase.ROASTING)) {
				// While roasting, Shift+Enter fires Stop and Ctrl+1 to 3 mark first crack, second
				// crack and colour change at the current time.
				if (KeyboardShortcut.SHIFT_ENTER.match(e)) {
					mainPanelController.getPrimaryButton().fire();
					e.consume();
				} else if (KeyboardShortcut.CTRL_1.match(e)) {
					roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "firstCrack", null));
				} else if (KeyboardShortcut.CTRL_2.match(e)) {
					roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "secondCrack", null));
				} else if (KeyboardShortcut.CTRL_3.match(e)) {
					roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "colorChange", null));
				} else if (KeyboardShortcut.CTRL_4.match(e)) {
					// Ctrl+4 and 5 comment the current gas or airflow value, or beep when it is
					// unavailable.
					commentForMeasure("gas")
							.ifPresentOrElse(
									comment -> roastingModel.addComment(comment),
									Toolkit.getDefaultToolkit()::beep
							);
				} else if (KeyboardShortcut.CTRL_5.match(e)) {
					commentForMeasure("airflow")
							.ifPresentOrElse(
									comment -> roastingModel.addComment(comment),
									Toolkit.getDefaultToolkit()::beep
							);
				}
			} else if (state.getPhase().equals(JavaFxApplicationState.Phase.STOPPED) && KeyboardShortcut.SHIFT_CTRL_ENTER.match(e)) {
				// Shift+Ctrl+Enter saves when stopped.
				mainPanelController.getPrimaryButton().requestFocus();
				finishRoasting();
				e.consume();
			}
			// Shift+Ctrl+A toggles the replay switch.
			if (state.isReplayStarted() && KeyboardShortcut.SHIFT_CTRL_A.match(e)) {
				mainPanelController.getReplaySwitch().toggle();
				e.consume();
			}
		} else if (KeyboardShortcut.CTRL_ENTER.match(e) && state.getPhase().equals(JavaFxApplicationState.Phase.SETUP)) {
			// When idle in setup, Ctrl+Enter fires Start.
			mainPanelController.getPrimaryButton().requestFocus();
			mainPanelController.getPrimaryButton().fire();
			e.consume();
		}
		// Esc stops a playing alarm sound and clears the visual feedback of the alarm with the
		// same identifier.
		if (KeyboardShortcut.ESC.match(e) && SoundManager.get().isPlaying()) {
			String soundId = SoundManager.get().getCurrentlyPlayingIdentifier();
			SoundManager.get().stop();
			if (soundId != null) {
				alarmController.getTriggeredAlarms()
						.stream()
						.filter(holder -> soundId.equals(holder.getIdentifier()))
						.findFirst()
						.ifPresent(holder -> holder.clearVisualFeedback());
			}
			e.consume();
		} else if (KeyboardShortcut.CTRL_P.match(e)) {
			// Ctrl+P prints the selected roast labels, passing null as the event.
			mainPanelController.getProductionPanel().getPrintSelectedRoastLabelsAction().handle(null);
		} else if (KeyboardShortcut.CTRL_R.match(e)) {
			resetChartAxes();
			e.consume();
		} else if (KeyboardShortcut.CTRL_ARROW_LEFT.match(e)) {
			mainPanelController.getControlToggleBar().togglePrevious();
			e.consume();
		} else if (KeyboardShortcut.CTRL_ARROW_RIGHT.match(e)) {
			mainPanelController.getControlToggleBar().toggleNext();
			e.consume();
		}

		// && binds tighter than ||: F11 toggles full screen except on macOS, Ctrl+F11 on macOS.
		if (!SystemUtils.IS_OS_MAC && KeyboardShortcut.F11.match(e) || SystemUtils.IS_OS_MAC && KeyboardShortcut.CTRL_F11.match(e)) {
			application.getStage().setFullScreen(!application.getStage().isFullScreen());
		}
		// Plus and minus change gas whenever the gas slider is visible; the arrow keys do so only
		// while roasting.
		if (mainPanelController.getGasControl().isVisible() &&
				(KeyboardShortcut.ADD.match(e) ||
						(JavaFxApplicationState.Phase.ROASTING.equals(state.getPhase()) && KeyboardShortcut.ARROW_UP.match(e))
				)) {
			if (log.isDebugEnabled()) {
				log.debug(String.format("Increasing gas manually by shortcut %s", e.getCode()));
			}
			e.consume();
			mainPanelController.getGasControl().inc();
		} else if (mainPanelController.getGasControl().isVisible() &&
				(KeyboardShortcut.SUBTRACT.match(e) ||
						(JavaFxApplicationState.Phase.ROASTING.equals(state.getPhase()) && KeyboardShortcut.ARROW_DOWN.match(e))
				)) {
			if (log.isDebugEnabled()) {
				log.debug(String.format("Decreasing gas manually by shortcut %s", e.getCode()));
			}
			e.consume();
			mainPanelController.getGasControl().dec();
		}
	}

	private void openReleaseNotes(ActionEvent event) {
		application.getHostServices().showDocument("https://www.roaster-vendor.example/product-updates/ri-release-notes/");
	}

	private void openHelp(ActionEvent event) {
		application.getHostServices().showDocument("https://help.roaster-vendor.example");
	}

	private void exportFilesAction(ActionEvent event) {
		exportFiles();
	}

	private void openUri(URI uri, ActionEvent event) {
		application.getHostServices().showDocument(uri.toString());
	}

	private void closeAction(ActionEvent event) {
		close();
	}

	private void logoutAction(ActionEvent event) {
		logout();
	}

	private void showPreferencesAction(ActionEvent event) {
		showPreferences(event);
	}

	private void syncAllAction(ActionEvent event) {
		syncAll();
	}

	private void hidePreferencesWindow(ActionEvent ce) {
		preferencesWindow.hide();
	}

	private void savePreferencesAction(ActionEvent se) {
		savePreferences();
	}

	private void clearHints(ActionEvent re) {
		appModel.getHints().clear();
	}

	private void stopRoastingAction(ActionEvent event) {
		stopRoasting();
	}

    // Status Updates

    private void onStopClicked(ActionEvent e) {
        stopRoasting();
    }


    private void onTimelineTick(ActionEvent e) {

        // Runs every second on the FX thread. It publishes the last sync time and the ambient
        // temperature, updates the status panels and the between-batch timer, and with a roast the
        // timers, upcoming comments, auto-marks and phase areas.
        String lastSynced = appModel.getSyncTime() > 0
                ? prettyTime.format(new Date(appModel.getSyncTime()))
                : m_("Never");
        notificationBusService.publish(Notification.of(m_("Last synced: {0}", lastSynced)), "system-status-synchronization-date");

        Measure ambientTemperature = measurementHub.getAmbientTemperature();
        if (ambientTemperature != null) {
            Measure measure = ambientTemperature.toUnit(appModel.getPreferences().getPreferredUnit(Unit.CELSIUS));
            String value = String.format("%s %.1f%s",
                    m_("Ambient temperature: "), measure.getAmount(), m_(measure.getUnit()));
            notificationBusService.publish(Notification.of(value), "system-status-ambient-temperature");
        }

        // Status comes from the roast until it ends, then from the hub.
        if (roastingModel != null && roastingModel.getEndDate() == null) {
            mainPanelController.updateStatusPanels(roastingModel);
        } else {
            mainPanelController.updateStatusPanels(measurementHub);
        }
        betweenBatchManager.updateBetweenBatchTime();

        if (roastingModel != null) {

            long duration;
            // After stopping, the timer shows the edited span, end minus start.
            if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
                duration = finishPanel.getEndTime() - finishPanel.getStartTime();
            } else {
                duration = roastingModel.getDuration();
            }
            mainPanelController.getTimerLabel().setTime(duration);

            final Roast reference = roastingModel.getData().getReferences().get(roastingModel.getRoast().getProfile());
            // Upcoming comments need a reference and a bean temperature curve.
            if (reference != null && roastingModel.getCurves().containsKey("beanTemperature")) {

                mainPanelController.getCommentsPanel().setVisible(true);
                // Display the upcoming comments plus the most recent past comment
                Collection<RoastingComment> comments = reference.getCommentsWithControl();
                List<RoastingComment> upcomingComments = comments.stream()
                        .filter(c -> appModel.isCommentEnabledInSidebar(c))
                        .filter(c -> c.getTime() >= duration)
                        .collect(Collectors.toList());
                // One label more than upcoming comments: label 0 is the latest past comment,
                // followed by the upcoming ones. Example: 3 upcoming give 4 labels.
                int expectedMaxComments = upcomingComments.size() + 1;
                initUpcomingCommentsPanel(expectedMaxComments);

                VBox commentsPanel = mainPanelController.getUpcomingCommentsPanel();
                Measure currentTemp = roastingModel.getTempAtTime(duration);
                CommentLabel pastCL = (CommentLabel) commentsPanel.getChildren().get(0);
                // The latest past comment fills label 0, or the label is reset when there is none.
                comments.stream()
                        .filter(c -> appModel.isCommentEnabledInSidebar(c))
                        .filter(c -> c.getTime() < duration)
                        .sorted(Collections.reverseOrder(new RoastingComment.TimeComparator()))
                        .limit(1)
                        .findFirst()
                        .ifPresentOrElse(c -> {
                            Measure commentTemperature1 = Optional.ofNullable(reference.getTempAtTime(c.getTime()))
                                    .map(m -> m.toUnit(appModel.getPreferences().getUnit(Unit.CELSIUS))).orElse(null);
                            pastCL.init(c, commentTemperature1, roastingModel, duration, state);
                        }, pastCL::reset);

                // Init the comments
                for (int i = expectedMaxComments - 1; i >= 1; i--) {
                    // Label i shows upcoming comment i - 1.
                    CommentLabel cLabel = (CommentLabel) commentsPanel.getChildren().get(i);
                    if (i <= upcomingComments.size()) {
                        RoastingComment comment = upcomingComments.get(i - 1);
                        Measure commentTemperature = Optional.ofNullable(reference.getTempAtTime(comment.getTime()))
                                .map(m -> m.toUnit(appModel.getPreferences().getUnit(Unit.CELSIUS))).orElse(null);
                        cLabel.init(comment, commentTemperature, roastingModel, duration, state);
                    } else if (i == 1 && upcomingComments.isEmpty()) {
                        cLabel.reset();
                    } else {
                        commentsPanel.getChildren().remove(i);
                    }
                }

                if (appModel.getPreferences().isEventAutoMarking()) {
                    // Auto mark comments
                    for (RoastingComment comment : reference.getComments()) {
                        // Skips comments without an event, events already marked, events absent
                        // from the auto-mark list and comments hidden on the chart; binarySearch
                        // needs that list sorted.
                        if (comment.getEvent() == null
                                || state.getAutoMarkedEvents().contains(comment.getEvent())
                                || Arrays.binarySearch(Defaults.EVENTS_AUTO_MARK, comment.getEvent()) < 0
                                || !appModel.isCommentEnabledInChart(comment)) {
                            continue;
                        }
                        // Only the first reference event not yet recorded is handled per tick; the
                        // break ends the loop whether or not it was marked.
                        if (roastingModel.getEventTime(comment.getEvent()) == null) {
                            // After the turning point, events are matched by temperature: once the
                            // current temperature reaches the reference's temperature at the
                            // event. With sampling slower than 1 s the time is looked up where the
                            // curve reached that temperature; otherwise the current time is used.
                            if (roastingModel.getTurningPoint() != null) {
                                Measure commentTemp = reference.getTempAtTime(comment.getTime());
                                if (commentTemp != null && currentTemp != null && currentTemp.getAmount() >= commentTemp.getAmount()) {
                                    MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(
                                            roastingModel.getChannel("beanTemperature").getSourceFactory());
                                    Long commentTime = sourceFactory.getSamplingInterval() > 1000
                                            ? roastingModel.getTimeForTemp(commentTemp.getAmount()) : duration;
                                    addAutoComment(new RoastingComment(commentTime != null ? commentTime : duration,
                                            comment.getEvent(), comment.getText()));
                                }
                            } else {
                                // Before the turning point the reference's own time is used.
                                if (duration >= comment.getTime()) {
                                    addAutoComment(comment.clone());
                                }
                            }
                            break;
                        }
                    }
                }

                // Remove passed reference comments from the chart
                if (appModel.getPreferences().isReferenceCommentHistoryHidden()) {
                    // Event comments stay. Others are removed once passed, by temperature after
                    // the turning point when commenting by temperature, otherwise by time.
                    Long tpTime = reference.getEventTimes().get("turningPoint");
                    for (RoastingComment comment : reference.getComments()) {
                        if (comment.getEvent() != null
                                && Arrays.binarySearch(Defaults.EVENTS, comment.getEvent()) >= 0) {
                            continue;
                        }
                        if (appModel.getPreferences().isCommentingByTemp()
                                && tpTime != null && duration > tpTime && comment.getTime() > tpTime) {
                            Measure commentTemp = reference.getTempAtTime(comment.getTime());
                            if (commentTemp != null && currentTemp != null
                                    && currentTemp.getAmount() > commentTemp.getAmount()) {
                                roastChartWrapper.getChart().removeComment(comment, REFERENCE_CURVE_NAME);
                            }
                        } else {
                            if (duration > comment.getTime()) {
                                roastChartWrapper.getChart().removeComment(comment, REFERENCE_CURVE_NAME);
                            }
                        }
                    }
                }
            } else {
                mainPanelController.getCommentsPanel().setVisible(false);
            }


            // Secondary timer: development time after first crack, or Maillard time after colour
            // change in modulation mode, otherwise "n/a". After stopping, the start offset is
            // added.
            AppModel.TimerType timerType = appModel.getPreferences().getTimerType();
            if (timerType != null && !AppModel.TimerType.NONE.equals(timerType)) {
                String text = m_("n/a");
                Long time = null;
                Long firstCrackTime = roastingModel.getEventTime("firstCrack");
                mainPanelController.getPercentageLabel().setVisible(firstCrackTime != null);
                if (firstCrackTime != null) {
                    text = m_("Development");
                    // Example: duration 540 000 and first crack 480 000 give 60 000 ms of
                    // development.
                    time = duration - firstCrackTime;
                    if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
                        time += finishPanel.getStartTime();
                    }
                    Measure developmentTimeRatio = roastingModel.calcDevelopmentTimeRatio(duration, time);
                    if (developmentTimeRatio != null) {
                        // The ratio arrives as a percentage and is shown as a fraction.
                        mainPanelController.getPercentageLabel().setPercentage(developmentTimeRatio.getAmount() / 100.0);
                    }
                } else if (AppModel.TimerType.MODULATION.equals(timerType)) {
                    Long colorChangeTime = roastingModel.getEventTime("colorChange");
                    if (colorChangeTime != null) {
                        text = m_("Maillard");
                        time = duration - colorChangeTime;
                        if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
                            time += finishPanel.getStartTime();
                        }
                    }
                }

                mainPanelController.getSecondaryTimerLabel().setVisible(time != null);
                if (time != null && time >= 0) {
                    mainPanelController.getSecondaryTimerLabel().setText(text);
                    mainPanelController.getSecondaryTimerLabel().setTime(time);
                }

                // Phase areas are drawn only for the modulation timer type.
                if (AppModel.TimerType.MODULATION.equals(timerType)) {
                    updateModulationStages();
                }
            }
        } else {
            mainPanelController.getCommentsPanel().setVisible(false);
        }
    }



    /**
     * Two-click stop. The first click records the end date, colours the button and counts 3, 2, 1
     * over about three seconds before restoring it. A second click within that time stops the
     * roast with the end date from the first click.
     */
    private class ConfirmStopHandler implements EventHandler<ActionEvent> {

        private final EventHandler<ActionEvent> delegate;

        private Animation animation;

        private String text;

        /**
         * End date taken at the first click, so the roast ends when stop was first requested
         * rather than at confirmation.
         */
        private Date stopDate;

        ConfirmStopHandler(EventHandler<ActionEvent> delegate) {
            this.delegate = delegate;
        }


        /**
         * Restores the text and style only while a countdown runs.
         */
        public void reset(Button button) {
            if (animation != null) {
                animation.stop();
                animation = null;

                button.setText(text);
                button.setStyle(null);
            }
        }

        @Override
        public void handle(ActionEvent event) {
            Button button = (Button) event.getSource();
            if (this.animation == null) {
                stopDate = roastingManager.getCurrentEndDate(roastingModel);

                // The original text is kept for reset.
                text = button.getText();
                button.setStyle("-fx-background-color: -fx-color-warning-50 !important");
                animation = new SequentialTransition(
                        new Timeline(new KeyFrame(Duration.ONE,
                                e -> button.setText(m_("Confirm in {0}", 3)))
                        ),
                        new Timeline(new KeyFrame(Duration.seconds(1),
                                e -> button.setText(m_("Confirm in {0}", 2)))
                        ),
                        new Timeline(new KeyFrame(Duration.seconds(1),
                                e -> button.setText(m_("Confirm in {0}", 1)))
                        ),
                        new Timeline(new KeyFrame(Duration.seconds(1),
                                e -> reset(button))
                        )
                );
                animation.play();
            } else {
                reset(button);

                // The end date from the first click is set before the delegate stops the roast.
                roastingModel.setEndDate(stopDate);
                delegate.handle(event);
            }
        }
    }
}
