package com.pelviria.roastingintelligence.ui.util;

import java.util.concurrent.TimeUnit;

import javafx.event.EventHandler;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Custom list cell that is able to edit its items "inline".
 * <p>
 *
 * The text property of the cell is always null; its content is shown as a graphic:
 * <ul>
 * <li>when the edit mode is not active, the graphic is set up by {@link #initViewer(Object)};</li>
 * <li>when the edit mode is on, the graphic is set up by {@link #initEditor(Object)}.</li>
 * </ul>
 *
 * @param <T> the type of each cell content.
 */
public abstract class AbstractListCell<T> extends ListCell<T> {

	/**
	 * Constructor.
	 */
	protected AbstractListCell() {
		// Ensure that the cell width is constrained to the list's view bounds.
		this.setPrefWidth(0);

		// Consume some mouse events while editing an item of the list.
		final EventHandler<MouseEvent> eventHandler = (event) -> {
			// Consume some events while editing
			if (getListView().isEditable() && getListView().getEditingIndex() >= 0) {
				// Any press on any cell is swallowed while an item of an editable list is being
				// edited, so clicking another row cannot start a new edit or change selection
				// mid-edit.
				event.consume();
			}
			// Consume some other event to avoid starting a new edit operation on a single click.
			if (this.isSelected() && event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 1) {
				// Swallowing single primary presses on the selected cell keeps them from starting
				// an edit; such a cell is edited by other means.
				event.consume();
			}
		};
		this.addEventHandler(MouseEvent.MOUSE_PRESSED, eventHandler);
	}

	/**
	 * Initializes the viewer representation of the cell given the specified item.
	 *
	 * @param item the item of the cell. Nonnull.
	 */
	protected abstract void initViewer(final T item);

	/**
	 * Initializes the edition componet of the cell given the specified item.
	 *
	 * @param item the item of the cell. Nonnull.
	 */
	protected abstract void initEditor(final T item);

	@Override
	public void startEdit() {
		final ListView<T> listView = getListView();
		// Before starting the edit mode the corresponding cell must be selected.
		if (!this.isSelected()) {
			// Selection happens even when the edit is then refused below.
			listView.getSelectionModel().select(this.getIndex());
		}
		// The edit mode is started only if both the cell and the list are editable.
		if (!this.isEditable() || !listView.isEditable()) {
			return;
		}
		super.startEdit();
		// super.startEdit() may leave the cell not editing, so the editor is only built when
		// editing really began.
		if (this.isEditing()) {
			// We create the editor component.
			initEditor(getItem());

			// We need to nullify the cell text to show its content only as a graphic.
			this.setText(null);

			// We delay a bit the check when the edit component is larger than the view port
			// and scroll the list to show entirely the editor to the user.
			PlatformScheduler.schedule(() -> {
				// The delay gives the new editor time to be laid out; the bounds are compared with
				// the list height to test whether it sticks out.
				double minY = getLayoutY() + getLayoutBounds().getMinY();
				double maxY = getLayoutY() + getLayoutBounds().getMaxY();
				if (minY < 0 || maxY > getListView().getHeight()) {
					getListView().scrollTo(AbstractListCell.this.getIndex());
				}
			}, 222, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public void cancelEdit() {
		super.cancelEdit();
		// The viewer replaces the editor graphic.
		initViewer(getItem());
		this.setText(null);
	}

	@Override
	protected void updateItem(final T item, final boolean empty) {
		super.updateItem(item, empty);
		// An empty cell and a null item both clear the graphic, so initViewer and initEditor never
		// get null.
		if (empty || item == null) {
			this.setGraphic(null);
		} else {
			if (this.isEditing()) {
				initEditor(item);
			} else {
				initViewer(item);
			}
		}
		// The text is cleared in every branch, so content appears only as the graphic.
		this.setText(null);
	}

}
