package com.pelviria.roastingintelligence.ui.components;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.ScrollToEvent;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.controlsfx.control.textfield.TextFields;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * JavaFX control consisting of a searchable/clearable text field on top of a list view.
 * 
 * @param <T> The type of the elements in the collection this control holds.
 */
public class SearchableListView<T> extends VBox {

  private final ListView<T> listView;
  private final TextField searchTextField;

  /**
   * Creates an empty control.
   */
  public SearchableListView() {
    // The search field appears above the list because it is added to the VBox first.
    searchTextField = TextFields.createClearableTextField();
    searchTextField.setPromptText(Messages.m_("Select or type to search"));
    getChildren().add(searchTextField);

    listView = new ListView<>();
    listView.getStyleClass().addAll("selectable-list-view", "bordered-list");
    // The listener runs after the value has already changed, so it does not reset editable to
    // false; it only raises the exception.
    listView.editableProperty().addListener((observable, oldValue, newValue) -> {
      if (newValue) {
        throw new UnsupportedOperationException("The inner ListView cannot be editable");
      }
    });
    getChildren().add(listView);
  }

  /**
   * Creates a searchable list view for an {@code ObservableList}.
   * 
   * @param items the {@code ObservableList} containing the items to show in the list view
   * @see ListView#setItems(javafx.collections.ObservableList)
   */
  public SearchableListView(ObservableList<T> items) {
    // Builds the field and the list first, then sets the given list as the inner list view's
    // items.
    this();
    listView.setItems(items);
  }

  /**
   * Returns the inner {@code ListView}.
   * 
   * @return the inner {@code ListView} instance
   */
  public ListView<T> getListView() {
    return listView;
  }

  /**
   * Returns the searchable text field.
   * 
   * @return the text field instance.
   */
  public TextField getSearchTextField() {
    return searchTextField;
  }

  // region ListView properties mapper
  //@formatter:off
  /**
   * The {@code ObservableList} of items to display.
   * 
   * @property items (javafx.collections.ObservableList)
   * @see ListView#getItems()
   */
  public ObjectProperty<ObservableList<T>> itemsProperty() { return listView.itemsProperty(); }
  public ObservableList<T> getItems() { return listView.getItems(); }
  /**
   * The list is set on the inner view as given, so later changes to it show up in the list.
   */
  public void setItems(ObservableList<T> value) { listView.setItems(value); }

  /**
   * Places a node in the list view UI whenever the number of items in the list view is 0.
   * 
   * @property placeholder (Node)
   * @see ListView#getPlaceholder()
   */
  public ObjectProperty<Node> placeholderProperty() { return listView.placeholderProperty(); }
  public Node getPlaceholder() { return listView.getPlaceholder(); }
  public void setPlaceholder(Node value) { listView.setPlaceholder(value); }

  /**
   * Model used for the selection of multiple items in the list view.
   *
   * @property selectionModel (MultipleSelectionModel)
   * @see ListView#getSelectionModel()
   */
  public ObjectProperty<MultipleSelectionModel<T>> selectionModelProperty() { return listView.selectionModelProperty(); }
  public MultipleSelectionModel<T> getSelectionModel() { return listView.getSelectionModel(); }
  /**
   * Swaps the selection model on the inner list. Listeners registered on the old model do not
   * carry over.
   */
  public void setSelectionModel(MultipleSelectionModel<T> value) { listView.setSelectionModel(value); }

  /**
   * A function which produces a {@code ListCell} which renders the contents for a {@code ListView}.
   * 
   * @property cellFactory (Callback)
   * @see ListView#getCellFactory()
   */
  public ObjectProperty<Callback<ListView<T>, ListCell<T>>> cellFactoryProperty() { return listView.cellFactoryProperty(); }
  public Callback<ListView<T>, ListCell<T>> getCellFactory() { return listView.getCellFactory(); }
  public void setCellFactory(Callback<ListView<T>, ListCell<T>> value) { listView.setCellFactory(value); }

  /**
   * Property for enabling optimizations for sizing cells in the ListView.
   * 
   * @property fixedCellSize (double)
   * @see ListView#getFixedCellSize()
   */
  public final DoubleProperty fixedCellSizeProperty() { return listView.fixedCellSizeProperty(); }
  public final double getFixedCellSize() { return listView.getFixedCellSize(); }
  /**
   * A positive value gives every cell that height, while a value of zero or below turns fixed
   * sizing off.
   */
  public final void setFixedCellSize(double value) { listView.setFixedCellSize(value); }

  /**
   * Handler called when the inner ListView is asked to scroll an item into view.
   * 
   * @property onScrollTo (EventHandler<ScrollToEvent<Integer>>)
   * @see ListView#getOnScrollTo()
   */
  public ObjectProperty<EventHandler<ScrollToEvent<Integer>>> onScrollToProperty() { return listView.onScrollToProperty(); }
  public EventHandler<ScrollToEvent<Integer>> getOnScrollTo() { return listView.getOnScrollTo(); }
  public void setOnScrollTo(EventHandler<ScrollToEvent<Integer>> value) { listView.setOnScrollTo(value); }

  // endregion
  //@formatter:on

  /**
   * Scrolls the {@code ListView} so that the given index is visible within the viewport. This may cause a scene pulse as
   * the ListView recreates the visual bounds for each cell.
   *
   * @param index The index that should be made visible to the user.
   * @see ListView#scrollTo(int)
   */
  public void scrollTo(int index) {
    listView.scrollTo(index);
  }

  /**
   * Scrolls the {@code ListView} so that the given object is visible within the viewport. When the given item is not
   * found in the ListView, no scrolling will occur. This may cause a scene pulse as the ListView recreates the visual
   * bounds for each cell.
   *
   * @param object the object to scroll to
   * @see ListView#scrollTo(Object)
   */
  public void scrollTo(T object) {
    listView.scrollTo(object);
  }

  /**
   * Makes the inner {@code ListView} recreate and refill its visible cells.
   *
   * @see ListView#refresh()
   */
  public void refresh() {
    listView.refresh();
  }
}
