package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.task.RoastReplayer;
import com.pelviria.roastingintelligence.ui.JavaFxApplicationState.Phase;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.ControlToggleBar;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.roastingintelligence.ui.util.VeilSupport;
import com.pelviria.roastingintelligence.util.RenamingThreadFactory;
import com.pelviria.util.model.Unit;
import com.segment.analytics.Analytics;
import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.AnchorPane;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.BetweenBatchManager;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.DateUtil;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.pelviria.roastingintelligence.util.RoastFilters;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener,
		RoastingListener, RoastingAnalyzerListener, SettingsListener, AutoStartListener {

	private final Log log = LogFactory.getLog(JavaFxController.class);

	private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("BlockingSync"));
	private final ExecutorService controlExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("Control"));

	private final Set<RoastReplayer> replayers = new CopyOnWriteArraySet<>();
	private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<>();

	private final RoastingIntelligenceApp application;
	private final JavaFxApplicationState state = new JavaFxApplicationState();

	private final PreferencesStore preferences;

	private final AppModel appModel;
	private final RoastingManager roastingManager;
	private BetweenBatchManager betweenBatchManager;

	private final CsarConnection connection;
	private final SyncService syncService;
	private final ComponentManager componentManager;
	private final AlarmController alarmController = new AlarmController();

	private MeasurementHub measurementHub;

	private volatile RoastingModel roastingModel;
	private MainPanelController mainPanelController;
	private RoastChartWrapper roastChartWrapper;

	private Runnable shutdownHook;

	private FinishPanel finishPanel;

	private AnchorPane mainPanel;

	private ChangeListener<Boolean> buttonsToggleButtonListener;
	private ChangeListener<Boolean> controlsToggleButtonListener;
	private ChangeListener<Boolean> slidersToggleButtonListener;

	private void replayRoasting() {
		assert Platform.isFxApplicationThread();
		Data data = this.appModel.getData();
		if (this.appModel.getSelectedProfileId() == null
				|| !data.getReferences().containsKey(this.appModel.getSelectedProfileId())) {
			JavaFxUtil.showAlert(AlertType.ERROR, this.application.getStage(),
					Messages.m_("No profile"), Messages.m_("No profile loaded!"));
			return;
		}

		Roast replayRoast = data.getReferences().get(this.appModel.getSelectedProfileId());
		Map<String, String> replayControlMeasurement = getReplayMeasurements(this.appModel.getActiveChannels(),
				replayRoast);

		if (!startRoasting()) {
			return;
		}

		for (Entry<String, String> entry : replayControlMeasurement.entrySet()) {
			String controlMeasurement = entry.getKey();
			String replayMeasurement = entry.getValue();
			if (!controlMeasurement.matches(".+[cC]ontrol") || !this.appModel.isChannelActive(controlMeasurement)) {
				continue;
			}

			Unit sourceUnit = ((MeasurementSourceFactory) RoastingIntelligenceApp.retrieveSingleton(this.appModel
					.getChannel(controlMeasurement).getSourceFactory())).getUnit(controlMeasurement);
			MeasurementReaderWriter writableSource = findWritableSource(controlMeasurement);
			if (writableSource == null) {
				JavaFxUtil.showAlert(AlertType.WARNING, this.application.getStage(),
						Messages.m_("Error starting replay for {0}", Messages.m_(controlMeasurement)),
						Messages.m_("No writable source found to control!"));
				continue;
			}
			initWritableSource(replayMeasurement, controlMeasurement, sourceUnit, writableSource, 0);

			this.state.setReplayStarted(true);
			this.state.setReplaying(true);

			long time = NanoTime.currentTimeMillis();

			int initialDelay = (int) (time / 1000 * 1000 + 1000 - time - 250);
			RoastReplayer replayer = new RoastReplayer(replayMeasurement, controlMeasurement, sourceUnit,
					writableSource, this.roastingModel, replayRoast, c -> this.controlExecutor.execute(c));
			this.replayers.add(replayer);
			this.controlFutures.add(this.roastingManager.getExecutor().scheduleAtFixedRate(replayer,
					initialDelay, 1000, TimeUnit.MILLISECONDS));
		}
	}

	private void forceStart() {
		this.roastingManager.forceStart(this.roastingModel, DateUtil.newDateTruncated(3));
	}

	private void suspendRoasting() {

		TitledPane referencePanel = this.mainPanelController.getReferencePanel();
		TitledPane commentsPanel = this.mainPanelController.getCommentsPanel();
		if (this.state.getPhase() == Phase.ROASTING) {
			this.componentManager.store(referencePanel, "RoastReferenceTitledPane");
			this.componentManager.store(commentsPanel, "RoastCommentsTitledPane");
		} else if (this.state.getPhase() == Phase.STOPPED) {
			this.componentManager.store(referencePanel, "PostRoastReferenceTitledPane");
			this.componentManager.store(commentsPanel, "PostRoastCommentsTitledPane");
		}

		if (!this.replayers.isEmpty()) {
			this.controlFutures.forEach(f -> f.cancel(false));
			this.controlFutures.clear();

			this.replayers.clear();
			Roast replayRoast = this.roastingModel.getData().getReferences().get(this.appModel.getSelectedProfileId());
			Map<String, String> replayControlMeasurement = getReplayMeasurements(this.appModel.getActiveChannels(),
					replayRoast);

			for (Entry<String, String> entry : replayControlMeasurement.entrySet()) {
				String controlMeasurement = entry.getKey();
				String replayMeasurement = entry.getValue();

				Unit sourceUnit = ((MeasurementSourceFactory) RoastingIntelligenceApp.retrieveSingleton(this.appModel
						.getChannel(controlMeasurement).getSourceFactory())).getUnit(controlMeasurement);
				initWritableSource(replayMeasurement, controlMeasurement, sourceUnit,
						findWritableSource(controlMeasurement), this.appModel.getPreferences().getResetGasThreshold());
			}
		}
		this.state.setReplaying(false);
		this.state.setReplayStarted(false);
		this.alarmController.getAlarmService().detach();
	}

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

		if (this.mainPanelController.getPrimaryButton().getOnAction() instanceof ConfirmStopHandler) {
			ConfirmStopHandler stopHandler = (ConfirmStopHandler) this.mainPanelController.getPrimaryButton()
					.getOnAction();
			stopHandler.reset(this.mainPanelController.getPrimaryButton());
		}

		suspendRoasting();
		this.roastingManager.abortRoasting(this.roastingModel);
		this.betweenBatchManager.abortRoasting();
		switchToStartPanel();
		this.state.setRoastConsistent(true);
	}

	@Override
	public void stopRoasting() {
		assert Platform.isFxApplicationThread();

		suspendRoasting();
		this.roastingManager.stopRoasting(this.roastingModel);
		this.betweenBatchManager.initBetweenBatchModel(new Date(this.roastingModel.getEndDate().getTime() + 1000));
		switchToFinishPanel();
	}

	@Override
	public void finishRoasting() {
		assert Platform.isFxApplicationThread();

		TitledPane referencePanel = this.mainPanelController.getReferencePanel();
		this.componentManager.store(referencePanel, "PostRoastReferenceTitledPane");
		TitledPane commentsPanel = this.mainPanelController.getCommentsPanel();
		this.componentManager.store(commentsPanel, "PostRoastCommentsTitledPane");

		double start = this.finishPanel.getStartWeight().doubleValue();
		double end = this.finishPanel.getEndWeight().doubleValue();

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

		this.roastingModel.setEndOffset(
				this.finishPanel.getEndTime()
						- (this.roastingModel.getEndDate().getTime() - this.roastingModel.getStartDate().getTime()));
		this.roastingModel.setStartOffset(
				this.finishPanel.getStartTime());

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

		roast = this.roastingManager.finalizeRoasting(this.appModel,
				this.roastingModel,
				this.finishPanel.getEndWeight().doubleValue(),
				this.finishPanel.getNotes());

		this.betweenBatchManager.switchBetweenBatchLog(this.appModel, this.roastingModel);
		this.appModel.addRecentRoast(roast);
		this.mainPanelController.populateProductionPanel(this.appModel.getRecentRoasts());

		// schedule Roast Uploading
		this.syncService.uploadRoasts();

		this.syncService.syncGroupMembers();

		// update Lot amounts
		for (LotTransaction transaction : this.roastingModel.getRoast().getLot().getSources()) {
			Lot sourceLot = this.roastingModel.getData().getLots().get(transaction.getLot());
			if (sourceLot == null) {
				continue;
			}
			sourceLot.setWeight(sourceLot.getWeight().subtract(transaction.getWeight().toUnit(sourceLot.getWeight()
					.getUnit())));
		}

		if (this.appModel.getCurrentScheduleId() != null) {
			Platform.runLater(() -> this.mainPanelController.getProductionList().getItems().stream()
					.filter(e -> e instanceof Scheduled)
					.findFirst()
					.ifPresent(s -> selectSchedule((Scheduled) s)));
		}

		resetSchedule();
		this.mainPanelController.populateProductionPanel(this.appModel.getScheduledRoasts().values(), this.state);
		this.mainPanelController.getPrimaryButton().disableProperty().unbind();

		this.betweenBatchManager.syncBetweenBatchModel(this.appModel, this.roastingModel);

		switchToStartPanel();
	}

	private boolean confirmClose() {
		WindowManager wm = WindowManager.get();
		wm.lock();
		new HashSet<>(wm.showingWindows())
				.forEach(w -> w.hide());
		if (this.mainPanel != null) {
			VeilSupport.disableApplicationMenu(this.mainPanel.getScene());
		}

		try {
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
		this.preferences.setArray("RoastingStartPanel.selectedLots", null);
		startShutdown();
	}

	private void doClose() {
		if (confirmClose()) {
			if (this.mainPanelController != null) {
				ControlToggleBar controlToggleBar = this.mainPanelController.getControlToggleBar();
				controlToggleBar.getSlidersToggleButton().selectedProperty()
						.removeListener(this.slidersToggleButtonListener);
				controlToggleBar.getButtonsToggleButton().selectedProperty()
						.removeListener(this.buttonsToggleButtonListener);
				controlToggleBar.getControlsToggleButton().selectedProperty()
						.removeListener(this.controlsToggleButtonListener);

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
		PlatformScheduler.shutdown();

		this.syncExecutor.shutdown();
		this.controlExecutor.shutdown();

		Analytics analytics = RoastingIntelligenceApp.retrieveSingleton(Analytics.class);
		if (analytics != null) {
			analytics.flush();
		}

		if (this.mainPanelController != null) {
			this.componentManager.store(this.application.getStage(), "RoastingIntelligenceFrame");
			stopTimeline();
			stopStopRoastingTimer();
			this.syncService.removeMessageListener(this);
			this.appModel.removeCsarDataListener(this);
			this.measurementHub.stop();
			this.syncService.shutdown();
		}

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

	public void openRoastOnline(Roast roast) {
		String uri = this.appModel.getUri().resolve(
				String.format("/r/roast/%s", roast.getLot().getId()))
				.toString();
		RoastingIntelligenceApp.showDocument(uri);
	}

	public void addRoastingComment(RoastingComment comment) {
		assert Platform.isFxApplicationThread();
		this.roastChartWrapper.getChart().addComment(comment, "beanTemperature");
	}

}
