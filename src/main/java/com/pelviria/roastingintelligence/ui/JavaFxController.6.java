package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.listener.CurvePredictionListener;
import com.pelviria.roastingintelligence.listener.FirstCrackPredictionListener;
import com.pelviria.roastingintelligence.listener.FlickPredictionListener;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.CommentPopupHeader;
import com.pelviria.roastingintelligence.ui.components.PredictionPanel;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import com.pelviria.roastingintelligence.ui.whatsnew.WhatsNewDialog;
import com.pelviria.util.model.Unit;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.event.WeakEventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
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
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.impl.CombinedCurveModel;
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
import org.pelviria.roastingintelligence.util.Messages;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener,
		RoastingAnalyzerListener, SettingsListener, AutoStartListener {

	private final Log log = LogFactory.getLog(JavaFxController.class);

	private final RoastingIntelligenceApp application;

	private final JavaFxApplicationState state = new JavaFxApplicationState();

	private final PreferencesStore preferences;
	private final AppModel appModel;
	private final RoastingManager roastingManager;

	private BetweenBatchManager betweenBatchManager;
	private MeasurementHub measurementHub;

	private volatile RoastingModel roastingModel;

	private MainPanelController mainPanelController;
	private RoastChartWrapper roastChartWrapper;
	private Long[] selectedLotIds;

	private PopOverHandler<CommentPopupContent> commentPopOver;

	private BooleanProperty curvePredictionEnabledProperty;
	private BooleanProperty firstCrackPredictionEnabledProperty;
	private BooleanProperty flickPredictionEnabledProperty;

	/**
	 * Resets the UI to the start panel, releasing the current roasting model, chart and prediction bindings.
	 */
	private void switchToStartPanel() {
		assert Platform.isFxApplicationThread();
		measurementHub.removeModel(roastingModel);

		if (commentPopOver != null) {
			commentPopOver.hide();
			commentPopOver = null;
		}

		if (this.roastingModel != null) {
			this.roastingModel.removeCommentListener(mainPanelController.getCommentsSlidingPanel());
		}
		this.roastingModel = null;

		state.setPhase(JavaFxApplicationState.Phase.SETUP);
		mainPanelController.getCenterPanel().setLeft(null);
		mainPanelController.getCenterPanel().setCenter(mainPanelController.getStartPanel());
		mainPanelController.getMessagePanel().setVisible(true);
		mainPanelController.getMessagePanel().setManaged(true);
		mainPanelController.getReferencePanel().setVisible(false);
		mainPanelController.getCommentsPanel().setVisible(false);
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

		JavaFxUtil.bindButtonToBoolean(
				mainPanelController.getPrimaryButton(),
				state.replayAvailableProperty(),
				Icon.REPLAY.load(), Messages.m_("Replay"),
				event -> _lambda$switchToStartPanel$96(event),
				null,
				Icon.START.load(), Messages.m_("Start"),
				event -> _lambda$switchToStartPanel$97(event),
				new Tooltip(Messages.m_("Start"), KeyboardShortcut.CTRL_ENTER));
		mainPanelController.getSecondaryButton().getStyleClass().remove("button--plain");
		JavaFxUtil.bindButtonToBoolean(
				mainPanelController.getSecondaryButton(), state.replayAvailableProperty(),
				Icon.START.load(),
				Messages.m_("Start"),
				event -> _lambda$switchToStartPanel$98(event),
				new Tooltip(Messages.m_("Start"), KeyboardShortcut.CTRL_ENTER));
		mainPanelController.getPrimaryButton().setOnMouseClicked(event -> _lambda$switchToStartPanel$99(event));

		mainPanelController.getTimerPanel().setVisible(false);
		mainPanelController.getSecondaryTimerLabel().setVisible(false);
		mainPanelController.getPercentageLabel().setVisible(false);
		mainPanelController.getCommentConfigurationButton().setOnAction(event -> _lambda$switchToStartPanel$100(event));
		mainPanelController.getSelectMachineButton().setOnAction(event -> _lambda$switchToStartPanel$101(event));

		if (! mainPanelController.getProductionPanel().isVisible()) {
			Platform.runLater(() -> mainPanelController.getSlidingPanel().toggleSlidingPanel(mainPanelController.getProductionPanel()));
		}
		betweenBatchManager.switchToStartPanel();

		resetProfiles();
		mainPanelController.getPreparationPanel().resetLots(appModel, selectedLotIds);
	}

	private void installWhatsNewHandler() {
		final int lastSeenPageIdentifier = preferences.getPreferences().getInt("whatsNewIdentifier", -1);

		WhatsNewDialog whatsNewDialog = WhatsNewDialog.builder(
				() -> preferences.getPreferences().getInt("whatsNewIdentifier", -1),
				identifier -> preferences.getPreferences().putInt("whatsNewIdentifier", identifier))
				.withTitle("Roasting Intelligence 5.0: What\u2019s new?")
				.centered(true)
				.build()
				.lookupPages("com.pelviria.roastingintelligence.ui.whatsnew.pages");

		if (lastSeenPageIdentifier == -1 || lastSeenPageIdentifier < whatsNewDialog.lastPageIdentifier()) {
			// show the dialog with an initial delay
			Scene scene = application.getStage().getScene();
			PlatformScheduler.schedule(
					() -> {
						final WindowManager wm = WindowManager.get();
						if (   wm.showingWindows().isEmpty() // don't show if other dialogs are visible
								&& state.getPhase() == JavaFxApplicationState.Phase.SETUP // don't show while a roasting is running
								&& wm.register(whatsNewDialog, "WHATS_NEW_WINDOW_ID"))  // register ourselves with the WindowManager
						{
							whatsNewDialog.showAt(scene);
						}
					},
					777,
					TimeUnit.MILLISECONDS);
		}
	}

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
		mainPanelController.disposeBetweenBatchChart();
		roastChartWrapper = createChartWrapper();

		CommentPopupHeader header = new CommentPopupHeader();
		CommentPopupContent commentPopupContent = new CommentPopupContent(roastingModel.getPreferences(), roastingModel, header);
		if (roastingModel.getPreferences().isCommentingByTemp()) {
			commentPopupContent.initTempInput(roastingModel.getPreferences().getPreferredUnit(Unit.CELSIUS));
		}
		commentPopupContent.setCommentValueProvider(new CommentPopupContent.RoastingModelValueProvider(roastingModel));

		commentPopOver = new PopOverHandler<CommentPopupContent>(header, commentPopupContent, this::showCommentPopup);
		roastChartWrapper.getChartViewer().addEventHandler(MouseEvent.MOUSE_PRESSED, new WeakEventHandler<>(commentPopOver));
		roastChartWrapper.getChartViewer().addEventHandler(MouseEvent.MOUSE_RELEASED, new WeakEventHandler<>(commentPopOver));

		PredictionPanel predictionPanel = roastChartWrapper.getPredictionPanel();
		predictionPanel.beanPredictionOnProperty().set(appModel.getPreferences().isCurvePredictionEnabled());
		predictionPanel.firstCrackPredictionOnProperty().set(appModel.getPreferences().isFirstCrackPredictionEnabled());
		predictionPanel.flickPredictionOnProperty().set(appModel.getPreferences().isFirstCrackPredictionEnabled() && appModel.getPreferences().isFlickPredictionEnabled());

		for (Channel channel : appModel.getVisibleChannels(Channel.Visibility.CHART)) {
			CurveModel curveModel = roastingModel.getCurveModel(channel);
			roastChartWrapper.getChart().putPrimaryCurveModel(curveModel, channel.getColor());
			CurveModel riseRateModel = null;
			if (channel.isRorEnabled()) {
				riseRateModel = roastingModel.getRorModel(channel);
				roastChartWrapper.getChart().putSecondaryCurveModel(riseRateModel, channel.getColor().brighter());
			}
			if (   appModel.getPreferences().isCurvePredictionEnabled()
				&& appModel.getPreferences().getCurvePredictionRequestInterval() > 0
				&& curveModel.getName().equals("beanTemperature")) {
				roastChartWrapper.getChart().setPredictionColor(channel.getColor());
				StandardCurveModel predictionModel = new StandardCurveModel("beanTemperaturePrediction", curveModel.getUnit());
				CurveModel filterModel = roastingModel.getFilteredModels().get("beanTemperature");
				CurveModel sourceModel =
						Optional.ofNullable(filterModel)
								.map(filter -> (RemoveDuplicatesCurveModel) filter.getModel(RemoveDuplicatesCurveModel.class))
								.map(duplicateRemover -> {
									// create a model for the cached predictions
									SnapshotCurveModel predictionCacheModel = new SnapshotCurveModel(predictionModel);
									// create a model that mixes real measurements with predictions so that we always have a curve of duplicate-removed values
									OverwriteCurveModel overwriteCurveModel = new OverwriteCurveModel(filterModel,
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
				predictionListener.setRequestInterval(appModel.getPreferences().getCurvePredictionRequestInterval() * 1000L);
				predictionListener.getEnabledProperty().bind(predictionPanel.beanPredictionOnProperty());
				sourceModel.addListener(predictionListener);
				roastChartWrapper.getChart().putPrimaryCurveModel(new SkipCurveModel(predictionModel), channel.getColor());
				predictionListener.getEnabledProperty().addListener((observable, oldValue, newValue) ->
						_lambda$switchToProgressPanel$111(curveModel, predictionListener, observable, oldValue, newValue));
				curvePredictionEnabledProperty = predictionListener.getEnabledProperty();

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

		if (AppModel.AutoStartMode.AUTO_DETECTION.equals(appModel.getAutoStartMode())) {
			roastChartWrapper.getChart().setTimeRange(-60L, appModel.getPreferences().getTime());
			roastChartWrapper.getChart().setDetectingMarker();
		}

		if (roastingModel.getCurrentReference() != null) {
			setRoastingReference(roastingModel, roastingModel.getCurrentReference());
		}

		mainPanelController.getCenterPanel().setCenter(roastChartWrapper);
		mainPanelController.getMessagePanel().setVisible(false);
		mainPanelController.getCommentsPanel().setVisible(true);

		predictionPanel.beanPredictionVisibleProperty().set(appModel.getPreferences().isCurvePredictionEnabled());
		predictionPanel.firstCrackPredictionVisibleProperty().set(appModel.getPreferences().isFirstCrackPredictionEnabled());
		predictionPanel.flickPredictionVisibleProperty().set(appModel.getPreferences().isFirstCrackPredictionEnabled() && appModel.getPreferences().isFlickPredictionEnabled());

		predictionPanel.beanPredictionDisableProperty().bind(state.phaseProperty().isEqualTo(JavaFxApplicationState.Phase.STOPPED));
		predictionPanel.firstCrackPredictionDisableProperty().bind(state.phaseProperty().isEqualTo(JavaFxApplicationState.Phase.STOPPED));
		predictionPanel.flickPredictionDisableProperty().bind(state.phaseProperty().isEqualTo(JavaFxApplicationState.Phase.STOPPED));

		mainPanelController.getPrimaryButton().disableProperty().unbind();
		mainPanelController.getPrimaryButton().graphicProperty().unbind();
		mainPanelController.getPrimaryButton().textProperty().unbind();
		mainPanelController.getPrimaryButton().tooltipProperty().unbind();
		mainPanelController.getPrimaryButton().onActionProperty().unbind();
		mainPanelController.getPrimaryButton().setDisable(false);

		if (AppModel.AutoStartMode.AUTO_DETECTION.equals(appModel.getAutoStartMode())) {
			mainPanelController.getPrimaryButton().setGraphic(Icon.FORCE_START.load());
			mainPanelController.getPrimaryButton().setText(Messages.m_("Force start"));
			mainPanelController.getPrimaryButton().setOnAction(event -> _lambda$switchToProgressPanel$113(event));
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
		mainPanelController.getSecondaryButton().getStyleClass().add("button--plain");
		mainPanelController.getSecondaryButton().setOnAction(event -> _lambda$switchToProgressPanel$114(event));
		mainPanelController.getSecondaryButton().setDisable(false);
		mainPanelController.getSecondaryButton().setVisible(true);

		mainPanelController.getTimerPanel().setVisible(true);
		mainPanelController.getTimerLabel().setVisible(true);
		mainPanelController.getSecondaryTimerLabel().setText(Messages.m_("n/a"));
		mainPanelController.getSecondaryTimerLabel().setTime(null);
		mainPanelController.getPercentageLabel().setText(Messages.m_("Dev. time ratio"));
		mainPanelController.getPercentageLabel().setPercentage(0.0);

		mainPanelController.initCommentsPanel(appModel.getHints());

		mainPanelController.hideBetweenBatchTimer();
		if (mainPanelController.getSlidingPanel().isVisible()) {
			mainPanelController.getSlidingPanel().toggleSlidingPanel(mainPanelController.getProductionPanel());
		}
		betweenBatchManager.switchToProgressPanel();

		mainPanelController.getCommentsSidebarButton().setVisible(true);
		mainPanelController.getCommentsSidebarButton().setDisable(false);
		mainPanelController.getCommentsSlidingPanel().init(roastingModel);
	}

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
}
