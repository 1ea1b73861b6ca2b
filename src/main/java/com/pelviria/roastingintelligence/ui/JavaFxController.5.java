package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.model.notification.NotificationType;
import com.pelviria.roastingintelligence.remote.SegmentTracker;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.system.SystemSupport;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;
import com.pelviria.roastingintelligence.ui.components.ControlToggleBar;
import com.pelviria.roastingintelligence.ui.handler.measurement.ChannelStatusHandlerAutoMode;
import com.pelviria.roastingintelligence.ui.handler.measurement.ChannelStatusHandlerGiesen;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlHandlerAuto;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlHandlerBase;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlHandlerGiesenGas;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlHandlerGiesenGasControl;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlHandlerManual;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlHandlerManualMeasurement;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlHandlerMode;
import com.pelviria.roastingintelligence.ui.handler.measurement.MeasurementHandler;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.ProductionSidebar;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;
import com.pelviria.roastingintelligence.ui.util.VeilSupport;
import com.segment.analytics.Analytics;
import java.io.IOException;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Alert;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GiesenPlcSourceFactory;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.Messages;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener,
        RoastingListener, RoastingAnalyzerListener, SettingsListener, AutoStartListener {

    private final Log log = LogFactory.getLog(JavaFxController.class);
    private final RoastingIntelligenceApp application;
    private final JavaFxApplicationState state = new JavaFxApplicationState();
    private final AppModel appModel;
    private final RoastingManager roastingManager;
    private final CsarConnection connection;
    private final ComponentManager componentManager;

    private final ToastNotificationController toastNotificationController = new ToastNotificationController();
    private final SystemNotificationController systemNotificationController = new SystemNotificationController();
    private final PermissionNotificationController permissionNotificationController = new PermissionNotificationController();
    private final BlendNotificationController blendNotificationController = new BlendNotificationController();
    private final NotificationBusService notificationBusService =
            RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);

    private MeasurementHub measurementHub;
    private MainPanelController mainPanelController;
    private AnchorPane mainPanel;

    private ChangeListener<Boolean> buttonsToggleButtonListener;
    private ChangeListener<Boolean> controlsToggleButtonListener;
    private ChangeListener<Boolean> slidersToggleButtonListener;

    private void initPermissionController() {
        permissionNotificationController.init(appModel, connection, this::notifyIfNotAuthorized);

        // Reference and blend actions depend on the granted permissions
        ProductionSidebar productionSidebar = mainPanelController.getProductionPanel();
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

        permissionNotificationController.taskModuleAvailableProperty()
                .addListener((observable, oldValue, newValue) ->
                        _lambda$initPermissionController$82(observable, oldValue, newValue));

        ControlToggleBar controlToggleBar = mainPanelController.getControlToggleBar();
        controlToggleBar.visibleProperty().bind(
                Bindings.or(permissionNotificationController.riPermissionGrantedProperty(),
                        state.roastInProgressProperty())
                        .and(controlToggleBar.getSlidersToggleButton().visibleProperty()
                                .or(controlToggleBar.getButtonsToggleButton().visibleProperty())));
        permissionNotificationController.riPermissionGrantedProperty()
                .addListener((observable, oldValue, newValue) ->
                        _lambda$initPermissionController$83(controlToggleBar, observable, oldValue, newValue));
    }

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
        VeilSupport veilSupport = (VeilSupport) mainPanel.getProperties().get("permissionVeil");
        if (veilSupport != null) {
            veilSupport.unveil();
        }
        VeilSupport.enableApplicationMenu(mainPanel.getScene());
        if (!authorized) {
            NotificationBusService nbs =
                    RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);
            if (nbs != null) {
                Machine machine = appModel.getSelectedMachine();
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
            Platform.runLater(this::closeMachineInvalidToast);
        }
    }

    private void closeMachineInvalidToast() {
        ToastNotificationController tnc = RoastingIntelligenceApp.retrieveSingleton(ToastNotificationController.class);
        if (tnc != null) {
            tnc.hide("system-status-machine-invalid-tag");
        }
    }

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
                Window window = application.getStage();
                window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST));
            }
            throw rex;
        }
    }

    private void startPeriodicUpdateCheck() {
        ServiceLoader<SystemSupport> serviceLoader = ServiceLoader.load(SystemSupport.class);
        SystemSupport systemSupport = serviceLoader.findFirst().orElse(null);
        if (systemSupport != null) {
            PlatformScheduler.schedulePeriodicBackgroundTask(application::checkForUpdate,
                    5L, 60L, TimeUnit.MINUTES);
        }
    }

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

    private void initSlidersLayout() {
        BooleanProperty singleColumnProperty = mainPanelController.getSliderContainer().singleColumnProperty();
        componentManager.restore(singleColumnProperty, "slidersContainer.singleColumn", true);
        singleColumnProperty.addListener((observable, oldValue, newValue) ->
                _lambda$initSlidersLayout$86(singleColumnProperty, observable, oldValue, newValue));

        ControlToggleBar controlToggleBar = mainPanelController.getControlToggleBar();
        ToggleButton slidersToggleButton = controlToggleBar.getSlidersToggleButton();
        if (slidersToggleButtonListener == null) {
            slidersToggleButtonListener = (observable, oldValue, newValue) ->
                _lambda$initSlidersLayout$87(slidersToggleButton, observable, oldValue, newValue);
        }
        ToggleButton buttonsToggleButton = controlToggleBar.getButtonsToggleButton();
        if (buttonsToggleButtonListener == null) {
            buttonsToggleButtonListener = (observable, oldValue, newValue) ->
                _lambda$initSlidersLayout$88(buttonsToggleButton, observable, oldValue, newValue);
        }
        ToggleButton controlsToggleButton = controlToggleBar.getControlsToggleButton();
        if (controlsToggleButtonListener == null) {
            controlsToggleButtonListener = (observable, oldValue, newValue) ->
                _lambda$initSlidersLayout$89(controlsToggleButton, observable, oldValue, newValue);
        }

        // Restore the toggle states with a delay, then start listening for changes
        PlatformScheduler.schedule(() -> {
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

    private void initSplittersPositionManagement() {
        SplitPane splitterReferencesToChannels = mainPanelController.getReferencesToChannelsSplitter();
        SplitPane splitterCenterToRight = mainPanelController.getCenterToRightSplitter();
        SplitPane splitterBbpToStart = mainPanelController.getStartPanel();

        ChangeListener<Number> splitterReferencesToChannelsPositionListener = (observable, oldValue, newValue) ->
                _lambda$initSplittersPositionManagement$91(splitterReferencesToChannels, observable, oldValue,
                        newValue);
        splitterReferencesToChannels.getDividers().get(0).positionProperty()
                .addListener(splitterReferencesToChannelsPositionListener);
        mainPanelController.getChannelGroupContainer().visibleProperty()
                .addListener((observable, oldValue, newValue) ->
                        _lambda$initSplittersPositionManagement$92(splitterReferencesToChannels,
                                splitterReferencesToChannelsPositionListener, observable, oldValue, newValue));

        ChangeListener<Number> splitterCenterToRightPositionListener = (observable, oldValue, newValue) ->
                _lambda$initSplittersPositionManagement$93(splitterCenterToRight, observable, oldValue, newValue);
        splitterCenterToRight.getDividers().get(0).positionProperty()
                .addListener(splitterCenterToRightPositionListener);

        ChangeListener<Number> splitterBbpToStartPositionListener = (observable, oldValue, newValue) ->
                _lambda$initSplittersPositionManagement$94(splitterBbpToStart, observable, oldValue, newValue);
        splitterBbpToStart.getDividers().get(0).positionProperty()
                .addListener(splitterBbpToStartPositionListener);

        componentManager.restore(splitterReferencesToChannels, "splitterReferencesToChannels", 0.0);

        PlatformScheduler.schedule(() -> {
            componentManager.restore(splitterCenterToRight, "splitterCenterToRight", 0.8);
            componentManager.restore(splitterBbpToStart, "splitterBbpToStart", 0.45);
        }, 111, TimeUnit.MILLISECONDS);
    }

    private void createMeasurementHandler(String controlMeasurement, ControlSlider control, AppModel appModel,
            Map<String, MeasurementHandler> controlHandlers,
            Map<String, MeasurementHandler> channelStatusHandlers) {
        MeasurementReaderWriter measurementReaderWriter = control.getSource();
        MeasurementSourceFactory sourceFactory = measurementReaderWriter.getFactory();
        if (GiesenPlcSourceFactory.class.equals(sourceFactory.getClass()) && "gasControl".equals(controlMeasurement)) {
            controlHandlers.put(controlMeasurement, new ControlHandlerGiesenGasControl(control));

            // See if we should also register gas from channel on control slider
            Channel measurementChannel = appModel.getChannel("gas");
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
                MeasurementHandler autoModeHandler = controlHandlers
                        .get(autoModeMeasurement);
                if (autoModeHandler != null) {
                    manualModeHandler.bind((ControlHandlerMode) autoModeHandler);
                }
                controlHandlers.put(controlMeasurement, manualModeHandler);

                // More complicated setup, if manual mode is actually changing a channel
                Channel measurementChannel = appModel.getChannel(controlMeasurement.replaceAll("Control", ""));
                if (measurementChannel != null && measurementChannel.isActive()) {
                    controlHandlers.put(measurementChannel.getName(),
                            new ControlHandlerManualMeasurement(measurementChannel.getName(), control));
                    ((ControlHandlerManual) manualModeHandler).setSliderFollowsControlMeasurement(false);
                }
            }

        }
    }
}
