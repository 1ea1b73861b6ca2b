package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.model.notification.NotificationType;
import com.pelviria.roastingintelligence.task.RoastReplayer;
import com.pelviria.roastingintelligence.ui.audio.SoundManager;
import com.pelviria.roastingintelligence.ui.chart.BetweenBatchChartWrapper;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.ControlToggleBar;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.components.QrCodeRenderer;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.roastingintelligence.ui.components.SidebarButton;
import com.pelviria.roastingintelligence.ui.components.UserPanel;
import com.pelviria.roastingintelligence.ui.layout.BetweenBatchPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.roastingintelligence.ui.layout.SupportSidebar;
import com.pelviria.roastingintelligence.ui.util.AlarmsUtil;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.sun.javafx.print.PrintHelper;
import java.awt.Toolkit;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.print.PageLayout;
import javafx.print.Paper;
import javafx.print.PrintQuality;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.BetweenBatchManager;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.BlendComponent;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.Messages;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener,
		RoastingListener, RoastingAnalyzerListener, SettingsListener, AutoStartListener {

	public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";

	private final Log log = LogFactory.getLog(JavaFxController.class);

	private final Set<RoastReplayer> replayers = new CopyOnWriteArraySet<>();

	private final RoastingIntelligenceApp application;

	private final JavaFxApplicationState state = new JavaFxApplicationState();

	private final AtomicBoolean shiftDown = new AtomicBoolean();

	private final PreferencesStore preferences;

	private final AppModel appModel;

	private BetweenBatchManager betweenBatchManager;

	private final ComponentManager componentManager;

	private final AlarmController alarmController = new AlarmController();
	private final ToastNotificationController toastNotificationController = new ToastNotificationController();
	private final PermissionNotificationController permissionNotificationController = new PermissionNotificationController();

	private volatile RoastingModel roastingModel;

	private MainPanelController mainPanelController;

	private RoastChartWrapper roastChartWrapper;

	private Stage preferencesWindow;

	private Stage printWindow;

	private ButtonBarWindow roastInfoWindow;

	private Popup profilePopup;

	private PrintWindowController printWindowController;

	private ButtonBarWindow keyboardShortcutsWindow;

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
		if (newValue == null || !newValue) {
			controlToggleBar.closeSidebar();
		}
	}

	private void updateTasksSidebarVisibility(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		SidebarButton tasksSidebarButton = mainPanelController.getTasksSidebarButton();
		if (newValue != null && newValue) {
			tasksSidebarButton.setVisible(true);
		} else {
			tasksSidebarButton.closePanel();
			tasksSidebarButton.setVisible(false);
		}
	}

	private void onSceneKeyReleased(KeyEvent k) {

		shiftDown.set(k.isShiftDown());

		if (!k.isControlDown() || !k.isAltDown() || KeyCode.R == k.getCode()) {
			mainPanelController.setConnectedOveride(false);
		}

	}

	private void onSceneKeyPressed(KeyEvent k) {
		shiftDown.set(k.isShiftDown());
		if (k.isControlDown() && (k.isAltDown() || KeyCode.R == k.getCode())) {
			mainPanelController.setConnectedOveride(true);
		}
	}

	private void pauseReplayers(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		replayers.forEach(r -> r.setPaused(!newValue));
	}

	private void removeWarningPanel(MessageBox warningPanel, ActionEvent event) {
		mainPanelController.removeMessagePanel(warningPanel);
	}

	private void updateStatusForRoast(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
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
		appModel.setSelectedProfile(profile);

		mainPanelController.populateStartPanel(appModel, this::showMachinePreferences, permissionNotificationController.riPermissionGrantedProperty());
		final Long[] componentLotIds;
		if (profile != null) {
			if (profile.getBatchSize() != null) {
				mainPanelController.getPreparationPanel().setStartWeight(
						profile.getBatchSize().toUnit(appModel.getPreferences().getWeightUnit()).getAmount());
			}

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
		appModel.setSelectedRoastingPerson(UserPanel.CURRENT_USER_SELECTION == newValue ? null : newValue);
		mainPanelController.getPreparationPanel().getUserPanel().setUserInfo(appModel.getUserInfo());
		mainPanelController.getPreparationPanel().getUserPanel().setUserEmail(appModel.getUserName());
	}

	private void hideBlendsToast(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		if (newValue != null && newValue) {
			toastNotificationController.hide("blends-tag");
		}
	}

	private void hideConnectionToast(ObservableValue<? extends NotificationType> observable, NotificationType old, NotificationType property) {
		if (property != null && property != NotificationType.ERROR) {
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
		if (roastingModel == null) {
			return;
		}

		roastingModel.setEndOffset(endTime - (roastingModel.getEndDate().getTime() - roastingModel.getStartDate().getTime()));
		roastChartWrapper.getChart().setEndMarker(endTime);
	}

	private void onStartTimeChanged(ObservableValue<? extends Long> observable, Long oldValue, Long newValue) {
		Long startTime = newValue.longValue();
		if (roastingModel == null) {
			return;
		}

		roastingModel.setStartOffset(startTime);
		roastChartWrapper.getChart().setStartMarker(startTime);
	}

	private void printRoastsFromDialog(Roast[] roasts, AppModel model, Preferences prefs, ActionEvent event) {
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

		preferences.getPreferences().put("PrinterJob.printer", printerJob.getPrinter().getName());
		preferences.getPreferences().put("PrinterJob.orientation", pageLayout.getPageOrientation().name());
		preferences.getPreferences().putDouble("PrintDialog.pageFormat.width", printWindowController.getWidth().doubleValue());
		preferences.getPreferences().putDouble("PrintDialog.pageFormat.height", printWindowController.getHeight().doubleValue());

		printRegions(printerJob, labels.toArray(new Region[labels.size()]));
	}

	private void previewFirstRoast(AppModel model, Roast[] roasts, Preferences prefs, ActionEvent event) {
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
		if (!permissionNotificationController.riPermissionGrantedProperty().get()) {
			return;
		}
		if (state.getRoastInProgress()) {
			if (KeyboardShortcut.CTRL_ESC.match(e)) {
				abortRoasting();
				e.consume();
			} else if (state.getPhase().equals(JavaFxApplicationState.Phase.DETECTING)) {
				if (KeyboardShortcut.CTRL_ENTER.match(e)) {
					forceStart();
					e.consume();
				}
			} else if (state.getPhase().equals(JavaFxApplicationState.Phase.ROASTING)) {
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
				mainPanelController.getPrimaryButton().requestFocus();
				finishRoasting();
				e.consume();
			}
			if (state.isReplayStarted() && KeyboardShortcut.SHIFT_CTRL_A.match(e)) {
				mainPanelController.getReplaySwitch().toggle();
				e.consume();
			}
		} else if (KeyboardShortcut.CTRL_ENTER.match(e) && state.getPhase().equals(JavaFxApplicationState.Phase.SETUP)) {
			mainPanelController.getPrimaryButton().requestFocus();
			mainPanelController.getPrimaryButton().fire();
			e.consume();
		}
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

		if (!SystemUtils.IS_OS_MAC && KeyboardShortcut.F11.match(e) || SystemUtils.IS_OS_MAC && KeyboardShortcut.CTRL_F11.match(e)) {
			application.getStage().setFullScreen(!application.getStage().isFullScreen());
		}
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
}
