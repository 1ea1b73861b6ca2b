/*
 * Shows worker tasks in an editable list inside a detachable sidebar, with toggle buttons that
 * filter by open or closed status and show live counts. setTaskViewItems must run after FXML
 * initialization and before any filter method, because it creates the FilteredList whose predicate
 * those methods replace. Each row is a TaskListCell that shows a TaskLabel, or the one shared
 * TaskEditor while editing. Marking done, marking won't do or saving a comment flags the task as
 * not synced and fires a commit event on the list. The context menu actions act on the selected
 * row, so a cell selects its own item before it shows the menu.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.EmptyStateList;
import com.pelviria.roastingintelligence.ui.components.KeyCodeCombinationLabel;
import com.pelviria.roastingintelligence.ui.components.TaskEditor;
import com.pelviria.roastingintelligence.ui.components.TaskLabel;
import com.pelviria.roastingintelligence.ui.util.AbstractListCell;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.Icon;

import java.net.URL;
import java.util.Date;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javafx.beans.DefaultProperty;
import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

import org.controlsfx.control.action.Action;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.util.Messages;

/** Sidebar listing worker tasks with open/closed filters */
@DefaultProperty("toggleButtons")
public class TasksSidebar extends DetachableSidebar implements Initializable {

   @FXML
   private KeyCodeCombinationLabel doubleClickKeyCodeCombinationLabel;
   @FXML
   private KeyCodeCombinationLabel clickKeyCodeCombinationLabel;
   @FXML
   private ToggleButton filterButtonTasksAll;
   @FXML
   private ToggleButton filterButtonTasksClosed;
   @FXML
   private ToggleButton filterButtonTasksOpen;
   @FXML
   private EmptyStateList<WorkerTask> taskEmptyStateList;
   @FXML
   private Label footerLabel;

   private ListView<WorkerTask> taskView;
   private FilteredList<WorkerTask> filteredTaskList;

   /**
    * A single editor instance serves every cell, which works because the cell buttons are disabled
    * while any row is editing.
    */
   private final TaskEditor editor = new TaskEditor();

   /**
    * Looks up the cell of the selected row; if no cell comes back for that index, the action does
    * nothing.
    */
   private final Action markDoneAction = new ActionBuilder(Messages.m_("Mark as done"),
         () -> Optional.ofNullable(getTaskListCell(taskView.getSelectionModel().getSelectedIndex()))
                           .ifPresent(TaskListCell::markDone))
               .graphics(Icon.CHECK_MARK.load())
               .build();

   private final Action markWontDoAction = new ActionBuilder(Messages.m_("Mark as Won't do"),
         () -> Optional.ofNullable(getTaskListCell(taskView.getSelectionModel().getSelectedIndex()))
                           .ifPresent(TaskListCell::markWontDo))
               .graphics(Icon.CLOSE.load())
               .build();

   /**
    * Starts editing the selected row; with nothing selected the index is -1, which ListView treats
    * as ending any edit.
    */
   private final Action editAction = new ActionBuilder(Messages.m_("Mark with a comment"),
         () -> taskView.edit(taskView.getSelectionModel().getSelectedIndex()))
               .graphics(Icon.COMMENT.load())
               .build();

   public TasksSidebar() {
      JavaFxUtil.loadComponent(this);
   }

   @FXML
   public void filterAll() {
      // A null predicate makes the FilteredList show every item.
      updateTaskListFilter(null);
   }

   @FXML
   public void filterOpen() {
      updateTaskListFilter(WorkerTask::isOpen);
   }

   @FXML
   public void filterClosed() {
      updateTaskListFilter(WorkerTask::isClosed);
   }

   @Override
   public void initialize(URL location, ResourceBundle resources) {
      super.initialize(location, resources);

      // Mouse gestures shown as custom key code labels
      doubleClickKeyCodeCombinationLabel.setCustomKeyCode("Double-Click", 
            new KeyCodeCombination(KeyCode.ALL_CANDIDATES));
      // The five modifiers are shift, control, alt, meta and shortcut in that order, so this label
      // reads as shortcut plus click.
      clickKeyCodeCombinationLabel.setCustomKeyCode("Click", new KeyCodeCombination(KeyCode.ALL_CANDIDATES,
            KeyCombination.ModifierValue.UP, KeyCombination.ModifierValue.UP, KeyCombination.ModifierValue.UP,
            KeyCombination.ModifierValue.UP, KeyCombination.ModifierValue.DOWN));

      taskView = taskEmptyStateList.getListView();
      taskView.setEditable(true);
      taskView.setCellFactory((listView) -> new TaskListCell());

      // Depends on the selected items list, so it recomputes on every selection change; one
      // selected row gives "1 task selected" and three give "3 tasks selected".
      footerLabel.textProperty().bind(Bindings.createStringBinding(() -> Messages.p_(
                  "{0,number,#0} task selected",
                  "{0,number,#0} tasks selected",
                  taskView.getSelectionModel().getSelectedItems().size()),
            taskView.getSelectionModel().getSelectedItems()));
   }

   public EmptyStateList<WorkerTask> getTaskEmptyStateList() {
      return taskEmptyStateList;
   }

   public void setTaskViewItems(ObservableList<WorkerTask> items) {
      // Each call builds a fresh FilteredList with no predicate, so any earlier filter is not
      // carried over to the new items.
      filteredTaskList = new FilteredList<>(items);
      taskEmptyStateList.setListViewItems(filteredTaskList);

      // Bind button texts:
      filterButtonTasksAll.textProperty().bind(
            Bindings.createStringBinding(() -> items.size() + " " + Messages.m_("Total"), items));
      filterButtonTasksClosed.textProperty().bind(
            Bindings.createStringBinding(
                  () -> items.stream().filter(WorkerTask::isClosed).count() + " " + Messages.m_("Closed"), items));
      filterButtonTasksOpen.textProperty().bind(
            Bindings.createStringBinding(
                  () -> items.stream().filter(WorkerTask::isOpen).count() + " " + Messages.m_("Open"), items));
   }

   public ListView<WorkerTask> getTaskView() {
      return taskView;
   }

   private void updateTaskListFilter(Predicate<WorkerTask> filter) {
      // Ends any open edit first, so the editor is not left on a row that the new predicate may
      // hide.
      cancelEdit();
      taskView.setDisable(true);
      filteredTaskList.setPredicate(filter);
      taskView.setDisable(false);
   }

   private void cancelEdit() {
      // An editing index of -1 means no row is being edited.
      if (taskView.getEditingIndex() != -1) {
         //Cancel earlier edits:
         taskView.edit(-1);
      }
   }

   private TaskListCell getTaskListCell(int index) {
      return (TaskListCell) JavaFxUtil.getListCell(taskView, index);
   }

   public class TaskListCell extends AbstractListCell<WorkerTask> {
      /**
       * The label calls back into this cell for its menu button and its comment button.
       */
      private final TaskLabel viewer = new TaskLabel(this::showMenu, this::markWithCommentAction);

      public TaskListCell() {
         viewer.editableProperty().bind(editableProperty());
         // While any row is editing, the mark and menu buttons of every cell are disabled, so only
         // one edit runs at a time.
         viewer.getMarkButton().disableProperty().bind(taskView.editingIndexProperty().greaterThanOrEqualTo(0));
         viewer.getMenuButton().disableProperty().bind(taskView.editingIndexProperty().greaterThanOrEqualTo(0));
      }

      /**
       * The index is taken from taskView.getItems(), which is the filtered list, so it is the
       * row's position among the visible tasks.
       */
      private void fireEditEvent() {
         this.getItem().setSynced(false);
         taskView.fireEvent(new ListView.EditEvent<>(
               taskView,
               ListView.editCommitEvent(),
               getItem(),
               taskView.getItems().indexOf(getItem())));
      }

      /**
       * The completion date is set before the event fires, so commit handlers already see it;
       * viewer.init then redraws the row.
       */
      private void markDone() {
         getItem().setStatus(WorkerTask.TaskStatus.DONE);
         getItem().setCompletionDate(new Date());
         fireEditEvent();
         viewer.init(getItem());
      }

      /**
       * Unlike markDone, this leaves the completion date as it was.
       */
      private void markWontDo() {
         getItem().setStatus(WorkerTask.TaskStatus.NOT_DONE);
         fireEditEvent();
         viewer.init(getItem());
      }

      @Override
      public void commitEdit(WorkerTask newValue) {
         // Saving from the editor reaches here, so edits made through the editor are flagged as
         // unsynced too.
         newValue.setSynced(false);
         super.commitEdit(newValue);
      }

      private void showMenu(ActionEvent ae) {
         // Selecting this row first makes the menu actions, which read the selected index, act on
         // this task.
         taskView.getSelectionModel().select(this.getItem());
         Node owner = (Node) ae.getSource();
         ContextMenu contextMenu = JavaFxUtil.createContextMenu(owner);
         contextMenu.getItems().add(ActionBuilder.menuItemFrom(markDoneAction));
         contextMenu.getItems().add(ActionBuilder.menuItemFrom(markWontDoAction));
         contextMenu.getItems().add(ActionBuilder.menuItemFrom(editAction));
         contextMenu.show(owner, Side.BOTTOM, 0, 0);
      }

      private void markWithCommentAction(ActionEvent ae) {
         taskView.getSelectionModel().select(this.getItem());
         editAction.handle(ae);
      }

      @Override
      protected void initViewer(WorkerTask item) {
         // A row is editable if the task's frequency is not production based, if it is still
         // TO_DO, or if it is not yet synced; a production-based task that is DONE and synced is
         // read-only.
         this.editableProperty().set(!item.getFrequency().isProductionBased()
               || WorkerTask.TaskStatus.TO_DO.equals(item.getStatus()) || !item.isSynced());
         viewer.init(item);
         setGraphic(viewer);
      }

      @Override
      protected void initEditor(WorkerTask task) {
         editor.init(task);
         // Cancel calls edit(-1) on the list, which ends editing without committing.
         editor.getCancelButton().setOnAction(event -> cancelEdit());
         editor.getSaveButton().setOnAction(event -> {
            task.setStatus(editor.getStatus());
            task.setComment(editor.getComment());
            // A completion date is stamped only when the task is saved as DONE.
            if (task.getStatus().equals(WorkerTask.TaskStatus.DONE)) {
               getItem().setCompletionDate(new Date());
            }
            commitEdit(task);
         });
         setGraphic(editor);
      }
   }
}
