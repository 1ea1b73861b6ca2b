/*
 * Shows a window that blends two or more roasts by following a stored blend profile, in which each
 * profile group takes a fixed share of the total weight. Opening the window first loads the
 * roasts' lots. It then fetches, in the background, the blend profiles for the selected machine's
 * group and keeps only those whose profile groups match the roasts' groups exactly. Picking a
 * profile rebuilds the grid with one header row per group, each followed by its roast rows. The
 * total-weight editor and each group's used weight are wired together, so editing either one
 * rescales the rest by the profile's ratios. Creating the blend sends the roast weights above zero
 * to the connection in a background task and reports the outcome on the notification bus.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.model.notification.NotificationType;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.ToastNotificationController;
import com.pelviria.roastingintelligence.ui.components.MeasureEditor;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.DirtyListener;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;
import com.pelviria.roastingintelligence.ui.util.RendererListCell;
import com.pelviria.roastingintelligence.ui.util.Validators;
import com.pelviria.util.model.Unit;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.BooleanPropertyBase;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.controlsfx.control.action.Action;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.model.BlendProfile;
import org.pelviria.roastingintelligence.model.BlendProfileComponent;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.ProfileGroup;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.Messages;

public class BlendWithProfilePanel extends AbstractBlendPanel {
	/**
	 * Window id passed to the base class and to hideWindow, so a new window replaces any open one
	 * with the same id.
	 */
	public static final String BLEND_WITH_PROFILE_WINDOW_ID = "BLEND_WITH_PROFILE_WINDOW_ID";
	/**
	 * Per-group state built by populateGroupRow: the profile component with its ratio, the summed
	 * lot weight of the group's roasts, a used weight bound to the sum of their editors, and the
	 * roast rows in grid order.
	 */
	protected record ProfileGroupSummary(BlendProfileComponent component, Measure availableGroupWeight, DoubleProperty usedWeight, List<RoastComponent> groupComponents) {}
	
	@FXML private MessageBox noProfileMessageBox;
	@FXML private ComboBox<BlendProfile> profileSelector;
	@FXML private Button addAllAvailableWeightButton;
	@FXML private MeasureEditor totalWeightEditor;
	@FXML private Label availableNoteChars;
	@FXML private TextArea noteEditor;
	@FXML private Button openDifferentBlendDialog;
	
	private final Log log = LogFactory.getLog(BlendWithProfilePanel.class);
	/**
	 * Bound in populateContentPanel to true only while every roast weight validator shows
	 * Status.NONE; it feeds the create button's disable rule.
	 */
	private final BooleanProperty weightsValid = new SimpleBooleanProperty();
	
	private Task<List<BlendProfile>> loadBlendProfilesTask;
	private Validators.Validator noteValidator;
	/**
	 * Highest total weight that the available lots allow under the selected profile's ratios. It
	 * is shared by the total-weight validator, that validator's error message and
	 * addAllAvailableWeight.
	 */
	private double maximumTotalWeightAllowed;
	
	
	public static void showWindow(Node owner, CsarConnection connection, List<Roast> roastsToBlend, AppModel appModel, Consumer<Lot> showBlendListView) {
		Objects.requireNonNull(connection, "Null 'connection' parameter");
		Objects.requireNonNull(roastsToBlend, "Null 'roastsToBlend' parameter");
		// A blend needs at least two roasts; one roast or none is rejected before any window is
		// built.
		if (roastsToBlend.size() < 2) { throw new IllegalArgumentException("At least two roasts are required to blend"); }
		Objects.requireNonNull(connection, "Null 'connection' parameter");
		Objects.requireNonNull(showBlendListView, "Null 'showBlendListView' parameter");
		
		// Hides any open blend-with-profile window before a new panel is built for these roasts.
		hideWindow();
		BlendWithProfilePanel blendPanel = new BlendWithProfilePanel(showBlendListView);
		blendPanel.setRoastsToBlend(connection, roastsToBlend, appModel);
		
		showWindow(
				Messages.m_("Blend with profile"),
				owner,
				blendPanel,
				(WindowEvent e) -> blendPanel.cancelLoadAndCloseWindow());
	}
	
	private static void hideWindow() {
		hideWindow(BLEND_WITH_PROFILE_WINDOW_ID);
	}
	
	
	public BlendWithProfilePanel(Consumer<Lot> showBlendListView) {
		super(showBlendListView, BLEND_WITH_PROFILE_WINDOW_ID);
		// Loads the FXML-defined children into this panel, so the @FXML fields are filled only
		// after this call.
		JavaFxUtil.loadComponent(this);
	}
	
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		super.initialize(location, resources);
		
		// Replaces the base class binding so the header also shows when the no-matching-profile
		// message is visible.
		headerPanel.visibleProperty().unbind();
		headerPanel.visibleProperty().bind(
				infoMessageBox.visibleProperty().or(
						warningMessageBox.visibleProperty().or(
								noProfileMessageBox.visibleProperty())));
		
		contentPanel.visibleProperty().unbind();
		// Content is visible only while none of the three message boxes is shown. It therefore
		// appears once showContentPane hides the info box, and stays hidden if either warning
		// appears.
		contentPanel.visibleProperty().bind(
				infoMessageBox.visibleProperty().not().and(
						warningMessageBox.visibleProperty().not()).and(
								noProfileMessageBox.visibleProperty().not()));
		
		noteValidator = Validators.setValidator(
				noteEditor,
				0,
				MAX_COMMENT_LENGTH);
		JavaFxUtil.createLengthOverrunProperty(
				MAX_COMMENT_LENGTH,
				noteEditor,
				availableNoteChars);
		
		Callback<ListView<BlendProfile>, ListCell<BlendProfile>> cellFactory =
				lv -> new RendererListCell<>(bp -> bp.getName());
		
		profileSelector.setCellFactory(cellFactory);
		// The button cell uses the same renderer as the drop-down, so the closed combo box also
		// shows the profile name.
		profileSelector.setButtonCell(cellFactory.call(null));
		
		JavaFxUtil.configureTooltips(this);
		JavaFxUtil.setLineSpacing(
				0.125,
				this);
	}
	
	@Override
	protected void cancelLoadTask() {
		super.cancelLoadTask();
		// Only a running profile task is cancelled; a task that has finished or was never created
		// is left alone.
		if ((loadBlendProfilesTask != null) && loadBlendProfilesTask.isRunning()) { loadBlendProfilesTask.cancel(); }
	}
	
	@Override
	protected void setRoastsToBlend(CsarConnection connection, List<Roast> roastsToBlend, AppModel appModel) {
		super.setRoastsToBlend(connection, roastsToBlend, appModel);
		// Profile loading is passed as the callback of the lot load, so profiles are only fetched
		// from there and not right away.
		loadLotsAsynchronously(
				connection,
				e -> loadBlendProfilesAsynchronously(connection));
	}
	
	private void loadBlendProfilesAsynchronously(CsarConnection connection) {
		loadBlendProfilesTask = new Task<List<BlendProfile>>() {
			@Override protected List<BlendProfile> call() throws Exception {
				// Created outside the try block so that a cancelled task can still return it from
				// the catch.
				List<BlendProfile> blendProfilesList = new ArrayList<>();
				try {
					Map<Long, Profile> profiles = appModel.getData().getProfiles();
					
					// Distinct profile-group ids of the roasts. A roast whose profile is unknown
					// or has no group adds no id.
					List<Long> groupsInRoasts =
							roastsToBlend
							.stream()
							.map(r -> profiles.get(r.getProfile()))
							.filter(Objects::nonNull)
							.map(Profile::getProfileGroup).filter(Objects::nonNull)
							.map(ProfileGroup::getId)
							.distinct()
							.toList();
					
					// Only profiles for the selected machine's group are fetched; the filtering
					// below then runs locally.
					Collection<BlendProfile> blendProfiles = connection.getBlendProfiles(appModel.getSelectedMachine().getGroup().getCode());
					
					for (BlendProfile bp : blendProfiles) {
						Collection<BlendProfileComponent> bpc = bp.getBlendProfileComponents();
						
						if ((bpc != null) && !bpc.isEmpty()) {
							List<Long> profileGroupIds =
									bpc
									.stream()
									.map(BlendProfileComponent::getProfileGroup).filter(Objects::nonNull)
									.map(ProfileGroup::getId).filter(Objects::nonNull)
									.distinct()
									.toList();
							
							// Equal sizes plus containment of distinct lists means the two id sets
							// are equal. For example, roast groups {3, 5} match components {5, 3},
							// but not {3, 5, 7} and not {3}. This also guarantees that every
							// component's group has at least one roast, which populateGroupRow
							// relies on.
							if ((groupsInRoasts.size() == profileGroupIds.size())
									&& groupsInRoasts.stream().allMatch(profileGroupIds::contains)) { blendProfilesList.add(bp); }
						}
					}
					
					// An empty result fails the task with this marker exception, so
					// showWarningMessageBox can show the no-profile box instead of the generic
					// warning.
					if (blendProfilesList.isEmpty()) { throw new NoMatchingProfileException(); }
					
					return blendProfilesList;
				} catch (Exception ex) {
					// After cancellation the error is swallowed, so onFailed does not fire; the
					// onCancelled handler closes the window instead.
					if (isCancelled()) { return blendProfilesList; }
					throw ex;
				}
			}
		};
		loadBlendProfilesTask.setOnCancelled(e -> cancelLoadAndCloseWindow(e));
		loadBlendProfilesTask.setOnFailed(e -> showWarningMessageBox(e));
		loadBlendProfilesTask.setOnSucceeded(e -> showContentPane(e));
		
		PlatformScheduler.executeBackgroundTask(loadBlendProfilesTask);
	}
	
	@Override
	protected void showWarningMessageBox(WorkerStateEvent e) {
		// Only the marker exception from the profile task selects the no-profile box. Any other
		// failure, including one passed up from the base class, shows the general warning and is
		// logged.
		if ((loadBlendProfilesTask != null) && (loadBlendProfilesTask.exceptionProperty().get() instanceof NoMatchingProfileException)) {
			noProfileMessageBox.setVisible(true);
		} else {
			warningMessageBox.setVisible(true);
			log.warn("Error loading blend profiles", e.getSource().getException());
		}
		
		infoMessageBox.setVisible(false);
		// Resizes the window because the visible header content has just changed.
		sizeWindowToScene();
	}
	
	private void showContentPane(WorkerStateEvent e) {
		// Reads the lot map from the lot task, which has finished by this point because profile
		// loading is started from its callback.
		populateChoiceBox(
				loadLotsTask.getValue(),
				loadBlendProfilesTask.getValue());
		
		infoMessageBox.setVisible(false);
		openDifferentBlendDialog.setVisible(true);
		
		// Selecting the first profile fires the combo box's action handler, which builds the grid
		// right away.
		profileSelector.getSelectionModel().selectFirst();
		profileSelector.requestFocus();
	}
	
	private void populateChoiceBox(
			Map<Roast, Lot> roastLotMap,
			List<BlendProfile> blendProfileList) {
		profileSelector.setItems(FXCollections.observableList(blendProfileList));
		profileSelector.setOnAction(event -> {
			// Clear all rows and components from the last selected blend profile
			for (int r = blendTable.getRowConstraints().size() - 1; r > 1; r--) {
				blendTable.getRowConstraints().remove(r);
			}
			
			for (int i = blendTable.getChildren().size() - 1; i > 3; i--) {
				blendTable.getChildren().remove(i);
			}
			
			// Populate the content panel for the selected profile
			BlendProfile selectedProfile = profileSelector.getSelectionModel().getSelectedItem();
			populateContentPanel(
					roastLotMap,
					selectedProfile);
			sizeWindowToScene();
		});
	}
	
	private void populateContentPanel(
			Map<Roast, Lot> roastLotMap,
			BlendProfile selectedProfile) {
		// Row 0 is left to the fixed header; groups, separators and roast rows are placed from row
		// 1 downward.
		int row = 1;
		
		DoubleProperty totalWeight = new SimpleDoubleProperty(0.0);
		
		Map<Long, Profile> profiles = appModel.getData().getProfiles();
		Collection<BlendProfileComponent> components = selectedProfile.getBlendProfileComponents();
		List<ProfileGroupSummary> profileGroupSummaries = new ArrayList<>(components.size());
		
		for (BlendProfileComponent component : components) {
			// A separator goes only between groups, never above the first one.
			if (row > 1) { populateSeparatorRow(row++); }
			
			// The group's header row number is reserved now but filled in after its roast rows.
			// populateGroupRow then inserts its row constraints at this index, above the roast
			// rows already added.
			int groupRow = row++;
			ProfileGroup profileGroup = component.getProfileGroup();
			List<RoastComponent> groupComponents = new ArrayList<>();
			
			for (Map.Entry<Roast, Lot> entry : roastLotMap.entrySet()) {
				Roast roast = entry.getKey();
				Profile profile = profiles.get(roast.getProfile());
				
				// A roast belongs to the component when its profile's group id equals the
				// component's group id. Roasts with an unknown profile or no group join no group.
				if ((profile != null) && (profile.getProfileGroup() != null) && profile.getProfileGroup().getId().equals(profileGroup.getId())) {
					Lot lot = entry.getValue();
					groupComponents.add(populateRow(row++, roast, lot, totalWeight));
				}
			}
			
			profileGroupSummaries.add(populateGroupRow(
						groupRow,
						component,
						groupComponents));
		}
		
		totalWeightEditor.setConsumeEnterKeyEvent(true);
		// The total starts at zero in the unit of the first roast editor.
		totalWeightEditor.setMeasure(new Measure(0.0, roastComponents.get(0).editor().getUnit()));
		
		maximumTotalWeightAllowed = getMaximumTotalWeight(profileGroupSummaries);
		
		Validators.Validator totalWeightValidator = Validators.setValidator(
				totalWeightEditor,
				maximumTotalWeightAllowed);
		
		// Message arguments: {0} is the maximum allowed total and {1} is the translated unit name.
		Supplier<String> errorMessageProvider = () -> Messages.m_(
				"Not enough weight available based on blend ratios. Maximum total weight permitted is {0} {1}.",
				maximumTotalWeightAllowed,
				Messages.m_(totalWeightEditor.getUnit()));
		
		totalWeightEditor.getProperties().put(
				"restoreOldValueOnError",
				Boolean.FALSE);
		
		totalWeightValidator.setErrorMessageProvider(errorMessageProvider);
		// While the editor has focus, the restoreOldValueOnError property is true and no error
		// message is provided. When focus leaves, the property turns false and the message with
		// the maximum weight is provided again.
		totalWeightEditor.getInput().focusedProperty().addListener((observable, oldValue, newValue) -> {
				if ((newValue != null) && newValue.booleanValue()) {
					totalWeightEditor.getProperties().put(
							"restoreOldValueOnError",
							Boolean.TRUE);
					totalWeightValidator.setErrorMessageProvider(null);
				} else {
					totalWeightEditor.getProperties().put(
							"restoreOldValueOnError",
							Boolean.FALSE);
					totalWeightValidator.setErrorMessageProvider(errorMessageProvider);
				}
			});
		
		// One lock shared by every listener below. Setting editor values inside computeValues
		// fires these same listeners again, and the lock makes those nested calls return at once
		// instead of recursing.
		final AtomicBoolean locked = new AtomicBoolean(false);
		
		// Index -1 marks a change to the total itself, so every group is redistributed.
		totalWeightEditor.valueProperty().addListener(
				(ChangeListener<Number>)
				(observable, oldValue, newValue) -> computeValues(
						newValue,
						profileGroupSummaries,
						-1,
						locked));
		
		for (int i = 0; i < profileGroupSummaries.size(); i++) {
			int groupIndex = i;
			ProfileGroupSummary pgs = profileGroupSummaries.get(groupIndex);
			// Editing any roast weight changes its group's bound used weight. The group index
			// tells computeValues to rescale the total from this group and leave the group's own
			// editors untouched.
			pgs.usedWeight().addListener(
					(ChangeListener<Number>)
					(observable, oldValue, newValue) -> computeValues(
							newValue,
							profileGroupSummaries,
							groupIndex,
							locked));
		}
		
		List<DirtyListener<String>> dirties =
				roastComponents
				.stream()
				.map(RoastComponent::dirtyListener)
				.toList();
		
		if (!dirties.isEmpty()) {
			// Marks the panel dirty only when more than one roast editor's dirty listener is true.
			dirty.bind(
					Bindings.createBooleanBinding(
							() -> dirties.stream().filter(BooleanPropertyBase::get).count() > 1,
							dirties.toArray(new SimpleBooleanProperty[0])));
		}
		
		List<Validators.Validator> validators =
				roastComponents
				.stream()
				.map(RoastComponent::validator)
				.toList();
		
		if (!validators.isEmpty()) {
			// Builds a single binding that is the AND of every validator being at Status.NONE.
			BooleanBinding equalTo = (validators.get(0).highlightProperty().isEqualTo(Validators.Status.NONE));
			for (int i = 1; i < validators.size(); i++) {
				equalTo = equalTo.and(validators.get(i).highlightProperty().isEqualTo(Validators.Status.NONE));
			}
			
			weightsValid.bind(equalTo);
		}
		
		// Create is enabled only when the panel is dirty, all roast weights are valid, and neither
		// the total weight nor the note is flagged by its validator.
		createButton.disableProperty().bind(
				dirty.not().or(
						weightsValid.not()).or(
								totalWeightValidator.highlightProperty().isNotEqualTo(Validators.Status.NONE)).or(
										noteValidator.highlightProperty().isNotEqualTo(Validators.Status.NONE)));
	}
	
	private void computeValues(
			Number newValue,
			List<ProfileGroupSummary> profileGroupSummaries,
			int groupIndex,
			AtomicBoolean locked) {
		Objects.requireNonNull(newValue, "Null 'newValue' parameter");
		// Valid indexes run from -1, meaning the total changed, to the last group index.
		Validate.inclusiveBetween(
				-1,
				profileGroupSummaries.size() - 1,
				groupIndex,
				"Invalid 'groupIndex' parameter: %d",
				groupIndex);
		
		// If the lock is already held, this change was caused by an update in progress and is
		// ignored. The finally block always releases the lock, even if setting a value throws.
		if (locked.compareAndSet(false, true)) {
			try {
				double newTotalWeight = newValue.doubleValue();
				
				if (groupIndex >= 0) {
					// Rescales a group's used weight to a total. For example, 10 used in a group
					// with ratio 0.4 gives a total of 25.
					newTotalWeight /= profileGroupSummaries
							.get(groupIndex)
							.component()
							.getPercentage()
							.doubleValue();
					
					// Updates the total editor to match; its listener fires but returns at once
					// because the lock is held.
					totalWeightEditor.setValue(newTotalWeight);
				}
				
				computeValues(
						newTotalWeight,
						groupIndex,
						profileGroupSummaries);
			} finally { locked.set(false); }
		}
	}
	
	private void computeValues(
			double newTotalWeight,
			int groupIndex,
			List<ProfileGroupSummary> profileGroupSummaries) {
		// Skips the group that triggered the change so the user's own entries are not overwritten.
		// For example, with a total of 25 a group with ratio 0.6 gets 15.
		for (int i = 0; i < profileGroupSummaries.size(); i++) {
			if (i != groupIndex) {
				ProfileGroupSummary pgs = profileGroupSummaries.get(i);
				double newUsedWeight =
						newTotalWeight
						* pgs.component().getPercentage().doubleValue();
				List<RoastComponent> roastComponents = pgs.groupComponents();
				
				for (RoastComponent rc : roastComponents) {
					// Fills the group's roasts in list order, each up to its lot's weight. For
					// example, 15 needed over lots of 8 and 10 gives 8 and 7, and any roast after
					// that gets 0. Anything beyond the group's total lot weight is left
					// unassigned.
					double availableWeight = rc.lot().getWeight().getAmount();
					double newWeight = Math.min(
							availableWeight,
							newUsedWeight);
					rc.editor().setValue(newWeight);
					newUsedWeight = Math.max(
							0.0,
							(newUsedWeight - newWeight));
				}
			}
		}
	}
	
	private double getMaximumTotalWeight(List<ProfileGroupSummary> profileGroupSummaries) {
		// Starting cap; a one-element array lets the lambda lower it. With no groups this value is
		// returned unchanged.
		final double[] maximumTotalWeight = new double[] { 9.999999999E06 };
		
		profileGroupSummaries.forEach(pgs -> {
				double availableWeight = pgs.availableGroupWeight().getAmount();
				double ratio = pgs.component().getPercentage().doubleValue();
				// Total the group's lots could support at its ratio. Example: 30 available at 0.6
				// gives 50, and 10 at 0.4 gives 25, so the maximum is 25. A ratio of 0 gives
				// infinity and never lowers the cap.
				double possibleTotalWeight = availableWeight / ratio;
				
				if (possibleTotalWeight < maximumTotalWeight[0]) { maximumTotalWeight[0] = possibleTotalWeight; }
			});
		
		return maximumTotalWeight[0];
	}
	
	private ProfileGroupSummary populateGroupRow(int row, BlendProfileComponent bpc, List<RoastComponent> groupComponents) {
		// Create row constraints
		RowConstraints rowConstraints = new RowConstraints();
		rowConstraints.setValignment(VPos.CENTER);
		rowConstraints.setVgrow(Priority.NEVER);
		
		// Inserted at the reserved index rather than appended, because this group's roast rows
		// were added to the grid first.
		blendTable.getRowConstraints().add(
				row,
				rowConstraints);
		
		// Populate group label
		Label groupLabel = new Label(bpc.getProfileGroup().getName());
		GridPane.setColumnIndex(
				groupLabel,
				0);
		GridPane.setRowIndex(
				groupLabel,
				row);
		
		blendTable.getChildren().add(groupLabel);
		
		// Populate ratio label
		Label ratioLabel = new Label(PERCENTAGE_FORMAT.format(bpc.getPercentage()));
		GridPane.setColumnIndex(
				ratioLabel,
				1);
		GridPane.setRowIndex(
				ratioLabel,
				row);
		
		blendTable.getChildren().add(ratioLabel);
		
		// Populate the available and used weights and store them in the group summary
		Unit unit = groupComponents.get(0).editor().getUnit();
		Measure availableGroupWeight =
				new Measure(
						groupComponents
						.stream()
						.map(rc -> rc.lot().getWeight())
						.mapToDouble(Measure::getAmount)
						.sum(),
						unit);
		
		Label availableWeightLabel = new Label(FORMAT.format(availableGroupWeight));
		GridPane.setColumnIndex(
				availableWeightLabel,
				2);
		GridPane.setRowIndex(
				availableWeightLabel,
				row);
		
		blendTable.getChildren().add(availableWeightLabel);
		
		DoubleProperty usedGroupWeight = new SimpleDoubleProperty(0.0);
		// Recomputed whenever any editor value in the group changes. This is the property
		// populateContentPanel listens to when rescaling the other groups.
		usedGroupWeight.bind(
				Bindings.createDoubleBinding(
						() ->
						groupComponents
						.stream()
						.mapToDouble(rc -> rc.editor().getMeasure().getAmount())
						.sum(),
						groupComponents
						.stream()
						.map(RoastComponent::editor)
						.map(MeasureEditor::valueProperty)
						.toArray(ObjectProperty[]::new)));
		
		Label usedWeightLabel = new Label();
		usedWeightLabel.textProperty().bind(
				Bindings.createStringBinding(
						() -> FORMAT.format(new Measure(usedGroupWeight.get(), unit)),
						usedGroupWeight));
		GridPane.setColumnIndex(
				usedWeightLabel,
				4);
		GridPane.setRowIndex(
				usedWeightLabel,
				row);
		
		blendTable.getChildren().add(usedWeightLabel);
		
		return new ProfileGroupSummary(bpc, availableGroupWeight, usedGroupWeight, groupComponents);
	}
	
	private void populateSeparatorRow(int row) {
		// Create row constraints
		RowConstraints rowConstraints = new RowConstraints(17.0, 17.0, 17.0, Priority.NEVER, VPos.CENTER, false);
		
		blendTable.getRowConstraints().add(
				row,
				rowConstraints);
		
		Separator separator = new Separator();
		
		GridPane.setColumnIndex(
				separator,
				0);
		// Spans four columns starting at column 0.
		GridPane.setColumnSpan(
				separator,
				4);
		GridPane.setRowIndex(
				separator,
				row);
		
		blendTable.getChildren().add(separator);
	}
	
	@Override
	protected void createBlend() {
		Task<Lot> createBlendTask = new Task<Lot>() {
			@Override protected Lot call() {
				// Sends the selected profile's id, the note, and one transaction per roast whose
				// weight is above zero; roasts set to zero are left out.
				return connection.createBlendWithProfile(
						profileSelector.getSelectionModel().getSelectedItem().getId(),
						noteEditor.getText(),
						roastComponents.stream()
						.filter(rc -> rc.editor().getValue().doubleValue() > 0.0)
						.map(rc -> new LotTransaction(
								rc.lot().getId(),
								rc.editor().getMeasure()))
						.toList());
			}
		};
		
		createBlendTask.setOnCancelled(e -> showCreationCancelledMessage(e));
		createBlendTask.setOnFailed(e -> showCreationFailedMessage(e));
		createBlendTask.setOnSucceeded(e -> showCreationSucceededMessage(e));
		
		PlatformScheduler.executeBackgroundTask(createBlendTask);
	}
	
	private void showCreationCancelledMessage(WorkerStateEvent workerStateEvent) {
		// With no notification bus registered, the outcome is not reported at all.
		NotificationBusService nbs = RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);
		
		if (nbs == null) { return; }
		
		Notification notification = Notification
				.builder(NotificationType.WARNING)
				.withTitle(Messages.m_("The blend could not be created"))
				.withMessage(Messages.m_(
						"Creation of blend with profile “{0}” cancelled: ",
						profileSelector.getSelectionModel().getSelectedItem().getName(),
						workerStateEvent.getSource().getException().getMessage()))
				.build();
		// All three outcome notifications are published under the same "blend-created" key.
		nbs.publish(notification, "blend-created");
	}
	
	private void showCreationFailedMessage(WorkerStateEvent workerStateEvent) {
		NotificationBusService nbs = RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);
		
		if (nbs == null) { return; }
		
		Notification notification = Notification
				.builder(NotificationType.ERROR)
				.withTitle(Messages.m_("The blend could not be created"))
				.withMessage(Messages.m_("Blend with profile “{0}” cannot be created: {1}",
						profileSelector.getSelectionModel().getSelectedItem().getName(),
						workerStateEvent.getSource().getException().getMessage()))
				.build();
		nbs.publish(notification, "blend-created");
	}
	
	private void showCreationSucceededMessage(WorkerStateEvent workerStateEvent) {
		NotificationBusService nbs = RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);
		
		if (nbs == null) { return; }
		
		// The task's value is the created blend lot, which the notification's action passes to
		// showBlendListView.
		Lot createdBlend = ((Task<Lot>) workerStateEvent.getSource()).getValue();
		Action showBlendAction =
				new ActionBuilder(
						Messages.m_("Show created blends"),
						e -> showBlendListView.accept(createdBlend)).build();
		
		Notification notification = Notification
				.builder(NotificationType.SUCCESS)
				.withTitle(Messages.m_("The blend was successfully created"))
				.withMessage(Messages.m_("The blend with profile “{0}” was created and uploaded to our servers",
						profileSelector.getSelectionModel().getSelectedItem().getName()))
				.withProperty("blend-lot", createdBlend)
				.withProperty("tag", "blends-tag")
				.withProperty("action", showBlendAction)
				.withProperty("hide-after", ToastNotificationController.TOAST_NOTIFICATION_DURATION)
				.build();
		nbs.publish(notification, "blend-created");
	}
	
	@Override
	protected void showWindowAgain(Node owner) {
		// Reopens the window with the same connection, roasts and callback, so it goes through
		// showWindow's checks and reloading again.
		showWindow(owner, connection, roastsToBlend, appModel, showBlendListView);
	}
	
	@FXML
	public void onBlendManually(ActionEvent ignoredEvent) {
		// The owner is stored in the window's properties under ORIGINAL_OWNER_KEY and is read
		// before this window closes, so the manual blend window opens for the same owner.
		Node owner = (Node) getScene().getWindow().getProperties().get(ORIGINAL_OWNER_KEY);
		
		cancelLoadAndCloseWindow();
		
		ManualBlendPanel.showWindow(
				owner,
				connection,
				roastsToBlend,
				appModel,
				showBlendListView);
	}
	
	@FXML
	public void onBlendManuallyWithName(ActionEvent ignoredEvent) {
		Node owner = (Node) getScene().getWindow().getProperties().get(ORIGINAL_OWNER_KEY);
		
		cancelLoadAndCloseWindow();
		
		// Same as onBlendManually, but the manual panel also receives the selected profile's name.
		ManualBlendPanel.showWindow(
				owner,
				connection,
				roastsToBlend,
				appModel,
				showBlendListView,
				profileSelector.getSelectionModel().getSelectedItem().getName());
	}
	
	@FXML private void addAllAvailableWeight() {
		// Setting the total to the maximum fires the total listener, which fills every group in
		// proportion.
		totalWeightEditor.setValue(maximumTotalWeightAllowed);
	}
	
	/**
	 * Marks a load that found no profile matching the roasts' groups, so it can be told apart from
	 * other load errors.
	 */
	private static class NoMatchingProfileException extends Exception {
		NoMatchingProfileException() {
			super("No matching post-roast blend profile found for the selected roasts.");
		}
	};
}
