package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.model.notification.NotificationType;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.TitledValueLabel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.ProductionSidebar;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.AlarmsUtil;
import com.pelviria.roastingintelligence.ui.util.ProgressMonitor;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.roastingintelligence.util.RenamingThreadFactory;
import com.pelviria.util.model.Unit;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.layout.TilePane;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.util.Duration;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.controlsfx.control.action.Action;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.BetweenBatchManager;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.VersionChecker;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.ui.chart.AreaAnnotation;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.FileComparator;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.RoastFilters;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener,
        RoastingAnalyzerListener, SettingsListener, AutoStartListener {

    private final Log log = LogFactory.getLog(JavaFxController.class);

    private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("BlockingSync"));

    private final RoastingIntelligenceApp application;

    private final AppModel appModel;
    private final RoastingManager roastingManager;
    private BetweenBatchManager betweenBatchManager;

    private final CsarConnection connection;
    private final SyncService syncService;

    private final AlarmController alarmController = new AlarmController();

    private volatile RoastingModel roastingModel;

    private MainPanelController mainPanelController;

    private RoastChartWrapper roastChartWrapper;

    private final Map<String, AreaAnnotation> eventAnnotations = new HashMap<>();

    private Runnable shutdownHook;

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

        for (AreaAnnotation annotation : eventAnnotations.values()) {
            roastChartWrapper.getChart().removeAreaAnnotatation(annotation);
        }
        eventAnnotations.clear();
    }

    public void removeRoastingComment(RoastingComment roastingComment) {
        assert Platform.isFxApplicationThread();
        roastChartWrapper.getChart().removeComment(roastingComment, "beanTemperature");

        for (AreaAnnotation annotation : eventAnnotations.values()) {
            roastChartWrapper.getChart().removeAreaAnnotatation(annotation);
        }
        eventAnnotations.clear();
    }

    @Override
    public void setShutdownHook(Runnable shutdownHook) {
        this.shutdownHook = shutdownHook;
    }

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
                errorTitle = Messages.m_("Upload sync failed");
                syncService.uploadRoastsBlocking();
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
        syncExecutor.execute(syncTask);
    }

    public void syncData(ActionEvent event) {
        syncData();
    }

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

    private void syncTasksBlocking() {
        roastingManager.getExecutor().submit(new TaskUpdateMonitor(application.getStage(),
                syncTasks()));
    }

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

    private void syncAll() {
        syncData();
        syncTasks();
        syncBlends();
    }

    private void syncAll(ActionEvent actionEvent) {
        syncAll();
    }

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
        mainPanelController.getCommentsPanel().setVisible(roast != null);
        mainPanelController.getReferencePanel().setVisible(false);
        mainPanelController.getReferenceContentPanel().getChildren().clear();
        if (roast != null) {
            // Reference panel labels list
            List<TitledValueLabel> titledValueLabels = new ArrayList<>();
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

                Platform.runLater(() -> {
                    // Add the new labels and (re)adjust the number of columns
                    TilePane referenceContentPanel = mainPanelController.getReferenceContentPanel();
                    titledValueLabels.forEach(label -> referenceContentPanel.getChildren().add(label));
                    Platform.runLater(mainPanelController::updateReferencePanelHeight);
                });
            }
        }

        if (roast == null) {
            return;
        }

        CurveChart chart = roastChartWrapper.getChart();

        // Curves
        Map<String, Curve> curves = roast.getCurves(roastingModel.getChannels());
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
            for (RoastingComment comment : roast.getComments()) {
                if (appModel.isCommentEnabledInChart(comment)) {
                    chart.addComment(
                            comment,
                            Color.GRAY,
                            Defaults.COLOR_COMMENTS,
                            "Perfect " + Messages.m_("beanTemperature"));
                }
            }
        }
    }

    public RoastChartWrapper createChartWrapper() {
        // Prepare chart
        Font fxFont = Font.getDefault();
        java.awt.Font font = new java.awt.Font(fxFont.getName(), java.awt.Font.PLAIN, (int) Math.floor(fxFont.getSize()));
        CurveChart roastingChart = new CurveChart(2, font);
        roastingChart.setTimeAxisLabel(null);
        eventAnnotations.clear();

        RoastChartWrapper wrapper = new RoastChartWrapper();
        wrapper.init(roastingChart, isFlickPredictionPossible());

        // Setup reset action
        wrapper.setOnResetAction(action -> _lambda$createChartWrapper$136((ActionEvent) action));

        // Configure alarm border
        AlarmsUtil.addAlarmsBorderHandler(wrapper, alarmController);

        return wrapper;
    }

    public void updateRoastChart() {

        CurveChart roastingChart = roastChartWrapper != null ? roastChartWrapper.getChart() : null;

        // Update axes
        if (roastingChart != null) {
            Unit tempUnit = appModel.getPreferences().getPreferredUnit(Unit.CELSIUS);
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
            String modelName = "Perfect " + Messages.m_(curves.getKey());
            chart.removeCurveModel(modelName);
            chart.removeCurveModel(modelName + "RoR");
        }

        for (RoastingComment comment : reference.getComments()) {
            chart.removeComment(comment, "Perfect " + Messages.m_("beanTemperature"));
        }
        chart.resetMarkerOffset();
    }

    private void updateAnnotation(String key, Long currentTime, Long duration, Long reference, String annotation,
                                  Color color) {
        AreaAnnotation areaAnnotation = eventAnnotations.get(key);
        if (areaAnnotation != null) {
            if (areaAnnotation.getX1() == currentTime && areaAnnotation.getX2() == duration) {
                return;
            } else {
                eventAnnotations.remove(key);
                roastChartWrapper.getChart().removeAreaAnnotatation(areaAnnotation);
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

    public void updateModulationStages() {
        Long colorChange = roastingModel.getEventTime("colorChange");
        Long firstCrack = roastingModel.getEventTime("firstCrack");


        Map<String, Long> modulationStages = Collections.emptyMap();
        if (roastingModel.getCurrentReference() != null) {
            modulationStages = roastingModel.getCurrentReference().getModulationPhases();
        }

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

        Map<File, ZipEntry> files = new LinkedHashMap<>();

        // General files
        for (String include : includes) {
            File file = new File(appModel.getDataDirectory(), include);
            if (!file.exists()) {
                log.warn(file.getAbsolutePath() + " not found");
                continue;
            }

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
        dirs.add(new File("."));
        if (System.getProperty("java.io.tmpdir") != null && !StringUtils.isBlank(System.getProperty("java.io.tmpdir"))) {
            dirs.add(new File(System.getProperty("java.io.tmpdir")));
        }

        for (File dir : dirs) {
            File[] jvmFiles = dir.listFiles(f ->
                f.getName().startsWith("hs_err_pid") ||
                f.getName().startsWith("replay_pid")
            );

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
                if (file.getName().endsWith(".lck")) {
                    continue;
                }
                try {
                    out.putNextEntry(entry.getValue());
                } catch (ZipException ex) {
                    // Entries with duplicate names are skipped
                    // so the remaining files are still packed
                    log.error("Error adding file to archive", ex);
                    continue;
                }

                in = new FileInputStream(file);
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.closeEntry();
            }
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }
}
