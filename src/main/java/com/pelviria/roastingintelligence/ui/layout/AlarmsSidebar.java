/*
 * AlarmsSidebar switches between two views with the manageSelected property: a filterable alarm
 * list with an add button and per-row edit and delete actions, and a log of triggered alarms with
 * a clear button and per-row cleaning. The owner supplies the item lists and the remover, replacer
 * and cleaner callbacks through setters. The filter methods act on the FilteredList that
 * setAlarmViewItems creates, so items must be set before any filter runs. Cells record the row
 * being edited in currentAlarmViewCell, and refreshViews uses it to close that editor before
 * redrawing.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.model.alarms.AlarmType;
import com.pelviria.roastingintelligence.ui.AlarmController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.AlarmEditor;
import com.pelviria.roastingintelligence.ui.components.AlarmLabel;
import com.pelviria.roastingintelligence.ui.components.EmptyStateList;
import com.pelviria.roastingintelligence.ui.components.RadioToggleButton;
import com.pelviria.roastingintelligence.ui.components.RandomShortcutPane;
import com.pelviria.roastingintelligence.ui.components.TriggeredAlarmLabel;
import com.pelviria.roastingintelligence.ui.util.AbstractListCell;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.ReverseList;

import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;

import org.controlsfx.control.action.Action;
import org.pelviria.roastingintelligence.util.Messages;

public class AlarmsSidebar extends DetachableSidebar implements Initializable {

	/**
	 * Used by the narrower filters; filterAll supplies its own message for an empty alarm list.
	 */
	private static final String EMPTY_STATE_MESSAGE = Messages.m_("No alerts to display");

	@FXML
	private RadioToggleButton toggleButtonAlarmsLog;
	@FXML
	private RadioToggleButton toggleButtonAlarmsManage;
	@FXML
	private RadioToggleButton filterButtonAll;
	@FXML
	private VBox alarmsListBox;
	@FXML
	private EmptyStateList<Alarm> alarmEmptyStateList;
	@FXML
	private EmptyStateList<AlarmController.TriggeredAlarmHolder> triggeredAlarmEmptyStateList;
	@FXML
	private Label footerLabel;
	@FXML
	private Button clearButton;
	@FXML
	private Button addButton;
	/**
	 * Starts true, so the manage view shows first; initialize binds the alarm box, the add and
	 * clear buttons and the triggered list to it.
	 */
	private final BooleanProperty manageSelected = new SimpleBooleanProperty(true);
	private AlarmEditor editor;
	private ListView<Alarm> alarmsView;
	private ListView<AlarmController.TriggeredAlarmHolder> triggeredAlarmView;
	/**
	 * Set only when startEdit really enters editing and cleared on commit or cancel, so it holds
	 * the one cell with an open editor, or null.
	 */
	private AlarmListCell currentAlarmViewCell = null;
	private Consumer<AlarmController.TriggeredAlarmHolder> triggeredAlarmCleaner = null;
	private Consumer<Alarm> alarmRemover;
	private Consumer<Alarm> alarmReplacer;
	private FilteredList<Alarm> filteredAlarmList;
	/**
	 * Deletes whatever alarmsView has selected; showMenu selects the cell's alarm first so the row
	 * whose menu was opened is the one removed.
	 */
	private final Action deleteAction = new ActionBuilder(Messages.m_("Delete"), () -> alarmRemover.accept(alarmsView.getSelectionModel().getSelectedItem())).graphics(Icon.DELETE.load()).build();
	private final Action editAction = new ActionBuilder(Messages.m_("Edit"), () -> {
		alarmsView.edit(alarmsView.getSelectionModel().getSelectedIndex());
	}).graphics(Icon.EDIT.load()).build();
	/**
	 * Finds the visible cell at the selected index and cleans it; if no cell exists for that index
	 * the Optional is empty and nothing happens.
	 */
	private final Action cleanAction = new ActionBuilder(Messages.m_("Clean"), () -> {
		Optional.ofNullable(getTriggeredAlarmListCell(triggeredAlarmView.getSelectionModel().getSelectedIndex()))
				.ifPresent(TriggeredAlarmListCell::clean);
	}).graphics(Icon.CLEAN.load()).build();

	public AlarmsSidebar() {
		JavaFxUtil.loadComponent(this);
	}

	public RadioToggleButton getToggleButtonAlarmsLog() {
		return toggleButtonAlarmsLog;
	}

	public RadioToggleButton getToggleButtonAlarmsManage() {
		return toggleButtonAlarmsManage;
	}

	@FXML
	public void filterAll() {
		// A null predicate makes the FilteredList pass every alarm.
		updateAlarmListFilter(null, Messages.m_("No alerts have been created"));
	}

	@FXML
	public void filterMeasurements() {
		updateAlarmListFilter((a) -> a.getType() == AlarmType.MEASURE_BASED, EMPTY_STATE_MESSAGE);
	}

	@FXML
	public void filterEvents() {
		// Excluding the "time" trigger here, and requiring it in filterTime, splits EVENT_BASED
		// alarms between the two filters with no overlap.
		updateAlarmListFilter((a) -> a.getType() == AlarmType.EVENT_BASED && !"time".equals(a.getTrigger()), EMPTY_STATE_MESSAGE);
	}

	@FXML
	public void filterTime() {
		updateAlarmListFilter((a) -> a.getType() == AlarmType.EVENT_BASED && "time".equals(a.getTrigger()), EMPTY_STATE_MESSAGE);
	}

	@FXML
	public void showAlarmsLog() {
		setManageSelected(false);
	}

	@FXML
	public void showAlarmsManage() {
		setManageSelected(true);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		super.initialize(location, resources);

		alarmsView = alarmEmptyStateList.getListView();
		alarmsView.setEditable(true);
		// One editor serves every cell; a ListView edits a single index at a time, so it is never
		// needed in two rows at once.
		editor = new AlarmEditor(alarmsView);
		alarmsView.setCellFactory(listView -> new AlarmListCell());
		alarmsListBox.visibleProperty().bind(manageSelectedProperty());
		triggeredAlarmEmptyStateList.visibleProperty().bind(manageSelectedProperty().not());
		triggeredAlarmView = triggeredAlarmEmptyStateList.getListView();
		triggeredAlarmView.setCellFactory(listView -> new TriggeredAlarmListCell());
		// Editing index -1 means no row is being edited, so the add button is enabled only then.
		addButton.disableProperty().bind(Bindings.createBooleanBinding(() -> alarmsView.getEditingIndex() >= 0, alarmsView.editingIndexProperty()));
		addButton.visibleProperty().bind(manageSelectedProperty());
		clearButton.visibleProperty().bind(manageSelectedProperty().not());
	}

	public EmptyStateList<Alarm> getAlarmEmptyStateList() {
		return alarmEmptyStateList;
	}

	public ListView<Alarm> getAlarmView() {
		return alarmsView;
	}

	public void setAlarmViewItems(ObservableList<Alarm> items) {
		// Each call wraps the new source list in a fresh FilteredList with no predicate, so every
		// alarm shows until a filter method runs again.
		filteredAlarmList = new FilteredList<>(items);
		alarmEmptyStateList.setListViewItems(filteredAlarmList);
	}

	public EmptyStateList<AlarmController.TriggeredAlarmHolder> getTriggeredAlarmEmptyStateList() {
		return triggeredAlarmEmptyStateList;
	}

	public ListView<AlarmController.TriggeredAlarmHolder> getTriggeredAlarmView() {
		return triggeredAlarmView;
	}

	public void setTriggeredAlarmViewItems(ObservableList<AlarmController.TriggeredAlarmHolder> items) {
		// Items appear in the reverse of source order; with appended entries the latest is shown
		// at the top.
		triggeredAlarmEmptyStateList.setListViewItems(new ReverseList<>(items));
	}

	public void setTriggeredAlarmCleaner(Consumer<AlarmController.TriggeredAlarmHolder> triggeredAlarmCleaner) {
		this.triggeredAlarmCleaner = triggeredAlarmCleaner;
	}

	public RadioToggleButton getFilterButtonAll() {
		return filterButtonAll;
	}

	public Button getAddButton() {
		return addButton;
	}

	public Button getClearButton() {
		return clearButton;
	}

	public Label getFooterLabel() {
		return footerLabel;
	}

	public void setAlarmRemover(Consumer<Alarm> alarmRemover) {
		this.alarmRemover = alarmRemover;
	}

	public void setAlarmReplacer(Consumer<Alarm> alarmReplacer) {
		this.alarmReplacer = alarmReplacer;
	}

	public BooleanProperty manageSelectedProperty() {
		return manageSelected;
	}

	public boolean isManageSelected() {
		return manageSelected.get();
	}

	public void setManageSelected(boolean manageSelected) {
		this.manageSelected.set(manageSelected);
	}

	public void refreshViews() {
		// Cancelling through the cell ends the open edit and clears currentAlarmViewCell before
		// the cells are rebuilt.
		if (currentAlarmViewCell != null) {
			currentAlarmViewCell.cancelEdit();
		}

		alarmsView.refresh();
		triggeredAlarmView.refresh();
	}

	public RandomShortcutPane getAlarmsRandomShortcutPane() {
		return alarmEmptyStateList.getRandomShortcutPane();
	}

	public RandomShortcutPane getTriggeredAlarmsRandomShortcutPane() {
		return triggeredAlarmEmptyStateList.getRandomShortcutPane();
	}

	private void updateAlarmListFilter(Predicate<Alarm> filter, String emptyMessage) {
		// Closing any editor first keeps it from staying on a row the new predicate hides or
		// moves.
		cancelEdit();
		alarmsView.setDisable(true);
		filteredAlarmList.setPredicate(filter);
		alarmEmptyStateList.setEmptyStateMessage(emptyMessage);
		alarmsView.setDisable(false);
	}

	private void cancelEdit() {
		// ListView.edit(-1) ends editing; the call is skipped when no row is being edited.
		if (alarmsView.getEditingIndex() != -1) {
			alarmsView.edit(-1);
		}
	}

	private TriggeredAlarmListCell getTriggeredAlarmListCell(int index) {
		return (TriggeredAlarmListCell) JavaFxUtil.getListCell(triggeredAlarmView, index);
	}

	/**
	 * Shows an AlarmLabel normally and the shared AlarmEditor while editing, through the
	 * initViewer and initEditor hooks of AbstractListCell.
	 */
	public class AlarmListCell extends AbstractListCell<Alarm> {

		private final AlarmLabel viewer;

		public AlarmListCell() {
			editAction.disabledProperty().bind(editableProperty().not());
			// The row index is captured before the replacer changes the list, then reselected on a
			// later pulse; replacing the alarm in row 3 leaves row 3 selected.
			Consumer<Alarm> replacer = a -> {
				int index = getIndex();
				if (AlarmsSidebar.this.alarmReplacer != null) {
					AlarmsSidebar.this.alarmReplacer.accept(a);
				}

				Platform.runLater(() -> {
					getListView().getSelectionModel().select(index);
				});
			};
			viewer = new AlarmLabel(this::showMenu, replacer);
			// While any row is editing, every row's menu is disabled, so edit and delete cannot
			// start from another row.
			viewer.getMenuButton().disableProperty().bind(alarmsView.editingIndexProperty().greaterThanOrEqualTo(0));
			// A zero preferred width lets the cell take the ListView's width instead of growing to
			// fit its graphic.
			setPrefWidth(0);
		}

		@Override
		public void cancelEdit() {
			currentAlarmViewCell = null;
			super.cancelEdit();
		}

		@Override
		public void commitEdit(Alarm newAlarm) {
			currentAlarmViewCell = null;
			super.commitEdit(newAlarm);
		}

		@Override
		public void startEdit() {
			super.startEdit();
			// super.startEdit can decline, for example on a non-editable cell, so the cell is
			// recorded only once editing has begun.
			if (isEditing()) {
				currentAlarmViewCell = this;
			}
		}

		@Override
		protected void initViewer(Alarm item) {
			if (item != null) {
				viewer.init(item);
				setGraphic(viewer);
				// Alarms that Alarm.isSupported rejects cannot be edited; the constructor binds
				// editAction's disabled state to this flag.
				setEditable(Alarm.isSupported(getItem()));
			}
		}

		@Override
		protected void initEditor(Alarm alarm) {
			editor.init(alarm);
			// The shared editor's buttons are pointed at this cell each time it is attached, so
			// save and cancel act on the row being edited.
			editor.getCancelButton().setOnAction(event -> cancelEdit(event));
			editor.getSaveButton().setOnAction(event -> commitEdit(event));
			setGraphic(editor);
		}

		private void cancelEdit(ActionEvent e) {
			editor.stopAudioFeedback(e);
			cancelEdit();
		}

		private void commitEdit(ActionEvent e) {
			editor.stopAudioFeedback(e);
			// A null result from the editor is treated as a cancel, leaving the alarm unchanged.
			Alarm editedAlarm = editor.captureEditedAlarm();
			if (editedAlarm != null) {
				commitEdit(editedAlarm);
			} else {
				cancelEdit();
			}
		}

		private void showMenu(ActionEvent ae) {
			// Edit and delete read the list selection, so this row's alarm is selected before the
			// menu opens.
			alarmsView.getSelectionModel().select(getItem());
			Node owner = (Node) ae.getSource();
			ContextMenu contextMenu = JavaFxUtil.createContextMenu(owner);
			contextMenu.getItems().add(ActionBuilder.menuItemFrom(editAction));
			contextMenu.getItems().add(ActionBuilder.menuItemFrom(deleteAction));
			contextMenu.show(owner, Side.BOTTOM, 0, 0);
		}

	}

	public class TriggeredAlarmListCell extends AbstractListCell<AlarmController.TriggeredAlarmHolder> {

		/**
		 * The clear button selects this row and runs cleanAction, which finds the cell at the
		 * selected index and calls its clean method.
		 */
		private final TriggeredAlarmLabel viewer = new TriggeredAlarmLabel(event -> clearAlarm(event));

		public TriggeredAlarmListCell() {
			setPrefWidth(0);
		}

		@Override
		protected void initViewer(AlarmController.TriggeredAlarmHolder alarmHolder) {
			this.viewer.init(alarmHolder);
			setGraphic(viewer);
		}

		@Override
		protected void initEditor(AlarmController.TriggeredAlarmHolder item) {
		}

		public void clearAlarm(ActionEvent ae) {
			triggeredAlarmView.getSelectionModel().select(getItem());
			cleanAction.handle(ae);
		}

		private void clean() {
			if (triggeredAlarmCleaner != null) {
				// Passes the holder the viewer was last initialized with, which is the item this
				// cell currently shows.
				triggeredAlarmCleaner.accept(viewer.getAlarmHolder());
			}
		}

	}

}
