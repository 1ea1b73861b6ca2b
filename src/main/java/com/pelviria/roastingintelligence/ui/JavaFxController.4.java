package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.model.notification.NotificationType;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.handler.measurement.ChannelStatusHandler;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlStateBarHandler;
import com.pelviria.roastingintelligence.ui.handler.measurement.HandlerChainManager;
import com.pelviria.roastingintelligence.ui.handler.measurement.MeasurementHandler;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.roastingintelligence.ui.layout.SupportSidebar;
import com.pelviria.roastingintelligence.ui.layout.preferences.PrintPreferencesPage;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;
import com.pelviria.util.model.Unit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.BetweenBatchManager;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.VersionChecker;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.Messages;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener,
    RoastingAnalyzerListener, SettingsListener, AutoStartListener {

  /**
   * Stylesheet applied to the application's windows, with a separate one on macOS.
   */
  public static final String STYLE_SHEET =
      SystemUtils.IS_OS_MAC_OSX
          ? "/main-mac.css"
          : "/main.css";

  private final Log log = LogFactory.getLog(JavaFxController.class);
  private final RoastingIntelligenceApp application;
  private final JavaFxApplicationState state = new JavaFxApplicationState();
  private final PreferencesStore preferences;
  private final AppModel appModel;
  private final RoastingManager roastingManager;
  private BetweenBatchManager betweenBatchManager; // initialized in proceedLogin()
  private final CsarConnection connection;
  private final SyncService syncService;
  private final ComponentManager componentManager;
  private final AlarmController alarmController = new AlarmController();
  private final ToastNotificationController toastNotificationController =
      new ToastNotificationController();
  private final SystemNotificationController systemNotificationController =
      new SystemNotificationController();
  private final BlendNotificationController blendNotificationController =
      new BlendNotificationController();
  private MeasurementHub measurementHub;
  private MainPanelController mainPanelController;
  private FinishPanel finishPanel;
  private Long[] selectedLotIds;
  private Stage preferencesWindow;
  private Stage printWindow;
  private ButtonBarWindow roastInfoWindow;
  private AnchorPane mainPanel;
  private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel();
  private Popup profilePopup;
  private PreferencesWindowController preferencesController;
  private PrintWindowController printWindowController;
  private List<String> setupWarnings;

  /** Marks a touch screen as detected on the first touch event and then removes itself. */
  private class TouchScreenDetector implements EventHandler<TouchEvent> {
    private final Scene scene;

    TouchScreenDetector(Scene scene) {
      this.scene = scene;
    }

    @Override
    public void handle(TouchEvent event) {
      JavaFxUtil.setTouchScreenDetected(true);
      scene.removeEventFilter(TouchEvent.ANY, this);
    }
  }

  private void initComponents() {

    finishPanel = new FinishPanel();
    finishPanel.setStartTime(0L);
    finishPanel.setEndTime(0L);
    finishPanel.startTimeProperty().addListener((observable, oldValue, newValue) ->
        _lambda$initComponents$48(observable, (Long) oldValue, (Long) newValue));
    finishPanel.endTimeProperty().addListener((observable, oldValue, newValue) ->
        _lambda$initComponents$49(observable, (Long) oldValue, (Long) newValue));

    preferencesController = new PreferencesWindowController();
    preferencesController.setCsarConnection(syncService.getConnection());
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
    preferencesWindow.setOnHiding(event -> _lambda$initComponents$51(event));

    roastInfoWindow =
        new ButtonBarWindow()
            .withButton(Messages.m_("Close"), event -> _lambda$initComponents$52((ActionEvent) event));
    roastInfoWindow.initModality(Modality.NONE);
    roastInfoWindow.setAlwaysOnTop(false);
    roastInfoWindow.getRoot().setCenter(roastInfoPanel);
    JavaFxUtil.reverseButtonBars(roastInfoWindow.getRoot());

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
    mainPanelController.setMessageListener(this);
    mainPanelController
        .getProductionPanel()
        .getRandomShortcutPane()
        .setButtonEventHandler(event -> showKeyboardShortcuts((ActionEvent) event));
    mainPanelController
        .getCommentsSlidingPanel()
        .getRandomShortcutPane()
        .setButtonEventHandler(event -> showKeyboardShortcuts((ActionEvent) event));
    mainPanelController
        .getAlarmsSlidingPanel()
        .getAlarmsRandomShortcutPane()
        .setButtonEventHandler(event -> showKeyboardShortcuts((ActionEvent) event));
    mainPanelController
        .getAlarmsSlidingPanel()
        .getTriggeredAlarmsRandomShortcutPane()
        .setButtonEventHandler(event -> showKeyboardShortcuts((ActionEvent) event));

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
    preferences.save();

    Stage stage = application.getStage();
    stage.hide();
    componentManager.restore(stage, "RoastingIntelligenceFrame");
    initNotificationControllers();
    startPeriodicUpdateCheck();
    createMeasurementHub();

    appModel.addSettingsListener(this);
    appModel.addSettingsListener(measurementHub);

    appModel.addCsarDataListener(this);

    roastingManager.addRoastingListener(this);
    initSegment();

    alarmController.initializeAlarmSystem(appModel.getPreferences(), syncService, connection);

    initComponents();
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

    mainPanelController
        .getSystemSidebar()
        .visibleProperty()
        .addListener(
            (observable, oldValue, newValue) ->
                _lambda$proceedLogin$55(observable, (Boolean) oldValue, (Boolean) newValue));
    systemNotificationController
        .getHandler()
        .globalStatusProperty()
        .addListener(
            (observable, oldValue, newValue) ->
                _lambda$proceedLogin$56(
                    observable, (NotificationType) oldValue, (NotificationType) newValue));

    systemNotificationController.control(
        mainPanelController.getSystemSidebarButton(),
        mainPanelController.getSystemNorificationTag(),
        mainPanelController.getSystemSidebar(),
        application::checkForUpdate,
        appModel.getUserName());

    statusChanged(null); // update status

    mainPanelController.getProductionPanel().setVisible(false);
    mainPanelController
        .getProductionPanel()
        .init(appModel, state, connection, this::updateFinalValues, this::updateRoastInfo);
    mainPanelController
        .getProductionPanel()
        .initActions(
            this::markRoastAsReference,
            m -> printRoastsCustom(m),
            this::openRoastOnline,
            this::showRoastInfo,
            b -> printBlendsCustom(b),
            this::openBlendOnline);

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

    mainPanelController
        .getProductionPanel()
        .blendsSelectedProperty()
        .addListener(
            (observable, oldValue, newValue) ->
                _lambda$proceedLogin$64(observable, (Boolean) oldValue, (Boolean) newValue));

    blendNotificationController.control(mainPanelController.getProductionPanel());

    initPermissionController();

    mainPanelController
        .getPreparationPanel()
        .getUserPanel()
        .workerProperty()
        .addListener(
            (observable, oldValue, newValue) ->
                _lambda$proceedLogin$65(observable, (String) oldValue, (String) newValue));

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
        .setOnEditCommit(event -> _lambda$proceedLogin$67(event));
    appModel.addSettingsListener(mainPanelController);

    Map<String, MeasurementHandler> controlHandlers = new LinkedHashMap<>();
    Map<String, MeasurementHandler> channelStatusHandlers = new LinkedHashMap<>();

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

    mainPanelController
        .getControlStateContainer()
        .setSources(measurementHub.getMeasurementSources());

    HandlerChainManager handlerManager =
        new HandlerChainManager(
            new ChannelStatusHandler(mainPanelController.getChannelStatusPanels()),
            controlHandlers.values(),
            channelStatusHandlers.values(),
            List.of(new ControlStateBarHandler(mainPanelController.getControlStateContainer())));
    mainPanelController.setMeasurementHandlerManager(handlerManager);

    mainPanelController.getSwitchProfileButton().setOnAction(event -> _lambda$proceedLogin$70(event));
    mainPanelController
        .getReplaySwitch()
        .visibleProperty()
        .bind(state.replayStartedProperty().and(state.roastInProgressProperty()));
    mainPanelController.getReplaySwitch().onProperty().bindBidirectional(state.replayingProperty());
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
                                (Profile) mainPanelController
                                    .getPreparationPanel()
                                    .getProfileSearch()
                                    .selectedItemProperty()
                                    .get()),
                        mainPanelController
                            .getPreparationPanel()
                            .getProfileSearch()
                            .selectedItemProperty())));

    initScene(stage);

    selectedLotIds = preferences.getArray("RoastingStartPanel.selectedLots", Long[].class);
    if (selectedLotIds == null) {
      selectedLotIds = new Long[0];
    }

    mainPanelController
        .getPreparationPanel()
        .getProfileSearch()
        .selectedItemProperty()
        .addListener(
            (observable, oldValue, newValue) ->
                _lambda$proceedLogin$72(observable, (Profile) oldValue, (Profile) newValue));

    SupportSidebar supportSlidingPanel = mainPanelController.getSupportSlidingPanel();
    supportSlidingPanel
        .getSubmitButton()
        .setOnAction(event -> _lambda$proceedLogin$73(supportSlidingPanel, event));

    mainPanelController.getSyncButton().setOnAction(event -> syncAll(event));
    mainPanelController.getPreferencesButton().setOnAction(event -> showPreferences(event));

    profilePopup = new Popup();
    profilePopup.getScene().getRoot().getStylesheets().add(STYLE_SHEET);
    profilePopup.setAnchorLocation(PopupWindow.AnchorLocation.WINDOW_BOTTOM_LEFT);
    profilePopup.setAutoHide(true);
    profilePopup.setConsumeAutoHidingEvents(true);
    profilePopup.setHideOnEscape(true);
    profilePopup.addEventFilter(KeyEvent.KEY_PRESSED, event -> _lambda$proceedLogin$74(event));

    switchToStartPanel();
    measurementHub.start();
    appModel.updateAutoStartMode();
    appModel.fireSettingsChanged();
    syncService.addMessageListener(this);
    appModel.activate();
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
        throw new RuntimeException(ex);
      }
    }

    // Check for updates
    syncService.execute(new VersionChecker(this, appModel.getVersion()));
    startTimeline();

    state
        .roastInProgressProperty()
        .addListener(
            (observable, oldValue, newValue) ->
                _lambda$proceedLogin$75(observable, (Boolean) oldValue, (Boolean) newValue));

    // Show setup warnings
    if (!setupWarnings.isEmpty()) {
      var closeButton = new Button();
      closeButton.setAlignment(Pos.TOP_LEFT);
      closeButton.setGraphic(Icon.CLOSE.load("icon--link"));
      closeButton.getStyleClass().add("button--transparent");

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
      closeButton.setOnAction(event -> _lambda$proceedLogin$76(warningPanel, event));
    }

    state
        .replayingProperty()
        .addListener(
            (observable, oldValue, newValue) ->
                _lambda$proceedLogin$78(observable, (Boolean) oldValue, (Boolean) newValue));

    mainPanelController
        .getAutoStartReadyIcon()
        .visibleProperty()
        .bind(
            // show the icon only when an auto-start source is set and no roast is in progress
            mainPanelController
                .autoStartSourceFactoryProperty()
                .isNotNull()
                .and(state.roastInProgressProperty().not()));
    mainPanelController
        .getAutoStartReadyIcon()
        .managedProperty()
        .bind(mainPanelController.getAutoStartReadyIcon().visibleProperty());

    // deferred initialization once the main window has been shown
    PlatformScheduler.schedule(
        () -> {
          initSplittersPositionManagement();
          installWhatsNewHandler();

          mainPanelController.getPreparationPanel().requestFocus();
          initSlidersLayout();
        },
        777,
        TimeUnit.MILLISECONDS);
  }

  private void initScene(Stage stage) {
    String original =
        System.getProperty("org.pelviria.roastingintelligence.version", "0.0").trim()
            + (appModel.isDemoMode() ? " - Demo" : "");
    String instance = System.getProperty("org.pelviria.roastingintelligence.instance");
    if (instance != null) {
      original = original + " - " + instance;
    }
    Scene scene = application.switchScene(original, mainPanel);
    stage.show();

    stage.setResizable(true);
    stage.setMinWidth(700);
    stage.setMinHeight(590);
    componentManager.restore(stage, "RoastingIntelligenceFrame");
    scene.addEventFilter(TouchEvent.ANY, new TouchScreenDetector(scene));

    scene.setOnKeyPressed(k -> _lambda$initScene$80(k));

    scene.setOnKeyReleased(k -> _lambda$initScene$81(k));

    setupKeyboardShortcuts(scene);
  }
}
