package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxApplicationState;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.BlendLabel;
import com.pelviria.roastingintelligence.ui.components.EmptyStateList;
import com.pelviria.roastingintelligence.ui.components.KeyCodeCombinationLabel;
import com.pelviria.roastingintelligence.ui.components.ProductionEditor;
import com.pelviria.roastingintelligence.ui.components.ProductionErrorLabel;
import com.pelviria.roastingintelligence.ui.components.ProductionLabel;
import com.pelviria.roastingintelligence.ui.components.RandomShortcutPane;
import com.pelviria.roastingintelligence.ui.util.AbstractListCell;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.beans.DefaultProperty;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;

import org.controlsfx.control.action.Action;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Shows the roasters batches in production and their corresponding blends.
 */
@DefaultProperty("toggleButtons")
public class ProductionSidebar extends DetachableSidebar implements Initializable {
	
	private static final String EMPTY_STATE_MESSAGE = Messages.m_("No roasts to display");
	
	@FXML
	private Region separatorSpacer;
	@FXML
	private HBox toggleButtonBar;
	@FXML
	private KeyCodeCombinationLabel doubleClickKeyCodeCombinationLabel, clickKeyCodeCombinationLabel;
	@FXML
	private EmptyStateList<Object> productionEmptyStateList;
	
	// Batch action bar buttons
	@FXML
	private Pane bulkActionBar;
	@FXML
	private Button batchSelectButton, batchMoreButton, blendSelectButton, blendMoreButton;
	
	// Toggle buttons
	@FXML
	private ToggleButton filterButtonAll, filterButtonRoasted, filterButtonScheduled;

	@FXML
	private ToggleButton toggleButtonBatches, toggleButtonBlends;
	
	@FXML
	private VBox productionListBox;
	
	@FXML
	private EmptyStateList<Lot> blendEmptyStateList;
	
	@FXML
	private Circle customizedIndicator;
	
	/**
	 * {@code false} if showing the production/batch list otherwise {@code true} if showing the blend list.
	 */
	private final BooleanProperty blendsSelected = new SimpleBooleanProperty(false);
	
	
	/**
	 * The count starts at zero and is rewritten by the selection listener in initialize.
	 */
	private final StringProperty numBatchSelected = new SimpleStringProperty(Messages.m_("{0} selected", 0));
	private final StringProperty numBlendSelected = new SimpleStringProperty(Messages.m_("{0} selected", 0));
	
	/**
	 * The production editor.
	 */
	private final ProductionEditor editor = new ProductionEditor();
	
	/**
	 * The filtered list containing all the roasting production items.
	 */
	private FilteredList<Object> filteredProductionList, roastList;
	
	/**
	 * The list containing all the roasts and schedules data.
	 */
	private ListView<Object> productionView;
	
	/**
	 * The list of blend lots.
	 */
	private ListView<Lot> blendView;
	
	/**
	 * Reference to the application model.
	 */
	private AppModel appModel;
	
	/**
	 * Reference to the application's state.
	 */
	private JavaFxApplicationState state;
	
	/**
	 * Reference to the {@link CsarConnection}.
	 */
	private CsarConnection connection;
	
	/**
	 * A {@link Consumer} that accepts the selected {@link Roast} from this sidebar and propagates the 'final' values to another node in the scene.
	 */
	private Consumer<Roast> finalValuesUpdater;
	
	/**
	 * A {@link Consumer} that accepts the selected {@link Roast} from this sidebar and propagates to another node in the scene
	 * the information about a roast batch.
	 */
	private Consumer<Roast> roastInfoUpdater;
	
	private Action editRoastAction,
				   blendManuallyAction,
				   blendWithProfileAction,
				   markRoastAsReferenceAction,
				   printRoastLabelAction,
				   printSelectedRoastLabelsAction,
				   printSelectedBlendLabelsAction,
				   openRoastOnlineAction,
				   showRoastInfoAction,
				   openBlendOnlineAction,
				   printBlendLabelAction;
	
	/**
	 * {@link Runnable} consumers used to print the labels of the selected roasts and blends.
	 */
	private Runnable printSelectedRoastLabelsConsumer, printSelectedBlendLabelsConsumer;
	
	
	/**
	 * Creates a new {@link ProductionSidebar} instance and loads the corresponding FXML component.
	 */
	public ProductionSidebar() {
		JavaFxUtil.loadComponent(this);
	}
	
	/**
	 * This method is invoked when the filter button 'Total' is toggled.
	 */
	@FXML
	public void filterAll() {
		// A null predicate makes the FilteredList pass every item.
		updateProductionListFilter(null, SelectionMode.SINGLE, Messages.m_("Your production is up to date"));
	}
	
	
	/**
	 * This method is invoked when the filter button 'Remaining' is toggled.
	 */
	@FXML
	public void filterScheduled() {
		updateProductionListFilter(Scheduled.class::isInstance, SelectionMode.SINGLE, EMPTY_STATE_MESSAGE);
	}
	
	/**
	 * This method is invoked when the filter button 'Roasted' is toggled.
	 */
	@FXML
	public void filterRoasted() {
		// Roasted is the only filter that allows multiple selection, which the bulk action bar
		// relies on.
		updateProductionListFilter(Roast.class::isInstance, SelectionMode.MULTIPLE, EMPTY_STATE_MESSAGE);
	}

	/**
	 * This method is invoked when the toggle button 'Batches' is selected. It loads the batch list view.
	 */
	@FXML
	public void showBatches() {
		// Only the flag changes here. The list shown follows blendsSelected.
		setBlendsSelected(false);
	}
	
	
	/**
	 * This method is invoked when the toggle button 'Blends' is selected. It loads the blend list view.
	 */
	@FXML
	public void showBlends() {
		setBlendsSelected(true);
	}
	
	/**
	 * Called when a click event occurs on the 'More' button found in the batch selection action bar.
	 * 
	 * @param ae The action event to process.
	 */
	@FXML
	public void showBatchMoreMenu(ActionEvent ae) {
		var owner = (Node)ae.getSource();
		// The menu is created for the button that raised the event.
		var contextMenu = JavaFxUtil.createContextMenu(owner);
		contextMenu.getItems().add(ActionBuilder.menuItemFrom(printSelectedRoastLabelsAction));
		contextMenu.getItems().add(ActionBuilder.menuItemFrom(blendManuallyAction));
		contextMenu.getItems().add(ActionBuilder.menuItemFrom(blendWithProfileAction));
		// The menu opens just below the button that was clicked.
		contextMenu.show(owner, Side.BOTTOM, 0, 0);
	}
	
	/**
	 * Called when a click event occurs on the 'More' button found in the blend selection action bar.
	 * 
	 * @param ae The action event to process.
	 */
	@FXML
	public void showBlendMoreMenu(ActionEvent ae) {
		var owner = (Node)ae.getSource();
		var contextMenu = JavaFxUtil.createContextMenu(owner);
		contextMenu.getItems().add(ActionBuilder.menuItemFrom(printSelectedBlendLabelsAction));
		contextMenu.show(owner, Side.BOTTOM, 0, 0);
	}
	
	@FXML
	public void showCustomizeInformation(ActionEvent ae) {
		// The customize popup is tied to the production list and anchored to the clicked button.
		ProductionLabel.customizeInformation(productionView, (Button)ae.getSource());
	}
	
	/**
	 * Sets up the shortcut labels, the batch and blend lists and their bindings.
	 * 
	 * @param location The location for resolving relative paths.
	 * @param resources The application's resources.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		super.initialize(location, resources);
		this.doubleClickKeyCodeCombinationLabel.setCustomKeyCode("Double-Click", new KeyCodeCombination(KeyCode.ALL_CANDIDATES));
		// The five modifier values are shift, control, alt, meta and shortcut, in that order. Only
		// shortcut is held, so "Click" is shown with the platform shortcut key. ALL_CANDIDATES is
		// a placeholder so the custom text is shown instead of a key.
		this.clickKeyCodeCombinationLabel.setCustomKeyCode("Click", new KeyCodeCombination(KeyCode.ALL_CANDIDATES,
																						   KeyCombination.ModifierValue.UP,
																						   KeyCombination.ModifierValue.UP,
																						   KeyCombination.ModifierValue.UP,
																						   KeyCombination.ModifierValue.UP,
																						   KeyCombination.ModifierValue.DOWN));
		
		// The spacer takes the toggle bar's place only while the bar is hidden.
		this.separatorSpacer.visibleProperty().bind(this.toggleButtonBar.visibleProperty().not());
		
		// Setup the roast list
		this.productionView = this.productionEmptyStateList.getListView();
		this.productionView.setCellFactory(lv -> new ProductionListCell());
		this.productionView.setEditable(true);
		this.batchSelectButton.setText(Messages.m_("Select all"));
		ListChangeListener<Object> roastSelectionChanged = c -> {
			var selectionSize = this.productionView.getSelectionModel().getSelectedIndices().size();
			this.numBatchSelected.set(Messages.m_("{0} selected", selectionSize));
			// "Unselect all" shows only when every visible item is selected.
			this.batchSelectButton.setText(selectionSize != this.productionView.getItems().size() ? Messages.m_("Select all") : Messages.m_("Unselect all")); 
			// Only synced roasts count as printable. Schedules and unsynced roasts in the
			// selection leave the print action disabled.
			long printableSize = this.productionView.getSelectionModel().getSelectedItems().stream().filter(i -> i instanceof Roast).map(Roast.class::cast).filter(r -> r.isSynced()).count();
			// This listener assumes initActions has already built the print action. A selection
			// change before then throws.
			this.printSelectedRoastLabelsAction.setDisabled(printableSize == 0);
		};
		this.productionView.getSelectionModel().getSelectedItems().addListener(roastSelectionChanged);
		this.batchSelectButton.setOnAction(e -> {
			// This toggles between selecting all visible items and clearing the selection.
			if (this.productionView.getSelectionModel().getSelectedIndices().size() != this.productionView.getItems().size()) {
				this.productionView.getSelectionModel().selectAll();
			} else {
				this.productionView.getSelectionModel().clearSelection();
			}
		});
		
		// Setup the blend list
		this.blendView = this.blendEmptyStateList.getListView();
		this.blendView.setCellFactory(lv -> new BlendListCell());
		this.blendView.setEditable(true);
		// Blends always allow multiple selection, unlike the batch list, whose mode depends on the
		// filter.
		this.blendView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		this.blendSelectButton.setText(Messages.m_("Select all"));
		ListChangeListener<Lot> blendSelectionChanged = c -> {
			var selectionSize = this.blendView.getSelectionModel().getSelectedIndices().size();
			this.numBlendSelected.set(Messages.m_("{0} selected", selectionSize));
			this.blendSelectButton.setText(selectionSize != this.blendView.getItems().size() ? Messages.m_("Select all") : Messages.m_("Unselect all")); 
			// Any selected blend is printable.
			this.printSelectedBlendLabelsAction.setDisabled(selectionSize == 0);
		};
		this.blendView.getSelectionModel().getSelectedItems().addListener(blendSelectionChanged);
		this.blendSelectButton.setOnAction(e -> {
			if (this.blendView.getSelectionModel().getSelectedIndices().size() != this.blendView.getItems().size()) {
				this.blendView.getSelectionModel().selectAll();
			} else {
				this.blendView.getSelectionModel().clearSelection();
			}
		});
		
		// The bar shows in the blend list at all times. In the batch list it shows only under the
		// Roasted filter, the one filter that allows multiple selection.
		this.bulkActionBar.visibleProperty().bind(this.blendsSelected.not().and(this.filterButtonRoasted.selectedProperty()).or(this.blendsSelected));
		// The dot shows whenever any of the five label details is switched off.
		this.customizedIndicator.visibleProperty().bind(ProductionLabel.showRoastNotesProperty().not()
			.or(ProductionLabel.showGreenInventoryProperty().not())
			.or(ProductionLabel.showBlendContributionsProperty().not())
			.or(ProductionLabel.showRoastGoalsProperty().not())
			.or(ProductionLabel.showRoastTechnicianProperty().not()));
		
		// Hide the Select and More buttons of the blend list header
		this.blendSelectButton.visibleProperty().unbind();
		this.blendSelectButton.setVisible(false);
		this.blendMoreButton.visibleProperty().unbind();
		this.blendMoreButton.setVisible(false);
	}
	
	/**
	 * @return The tool bar containing the {@link ToggleButton}s.
	 */
	public HBox getToggleButtonBar() {
		return this.toggleButtonBar;
	}
	
	/**
	 * @return The {@link Action} used to manually blend the selected {@link Roast}s.
	 */
	public Action getBlendManuallyAction() {
		return this.blendManuallyAction;
	}
	
	/**
	 * @return The {@link Action} used to blend the selected {@link Roast}s using the profile blending algorithm.
	 */
	public Action getBlendWithProfileAction() {
		return this.blendWithProfileAction;
	}
	
	/**
	 * @return The {@link Action} used to mark a {@link Roast} as a 'reference'.
	 */
	public Action getMarkRoastAsReferenceAction() {
		return this.markRoastAsReferenceAction;
	}
	
	/**
	 * Accesses the {@link BooleanProperty} that indicates whether the {@link ProductionSidebar} should show the blend list. By default it is {@code false}.
	 * 
	 * @return The {@link BooleanProperty}.
	 */
	public BooleanProperty blendsSelectedProperty() {
		return this.blendsSelected;
	}
	
	/**
	 * @return Whether to show the blend list. By default it is {@code false}.
	 */
	public boolean isBlendsSelected() {
		return this.blendsSelected.get();
	}
	
	/**
	 * Sets whether to show the blend list. By default it is {@code false}.
	 * 
	 * @param blendsSelected {@code true} to show the blend list otherwise {@code false} to show the production/roast list.
	 */
	public void setBlendsSelected(boolean blendsSelected) {
		this.blendsSelected.set(blendsSelected);
	}
	
	/**
	 * Accesses the {@link EmptyStateList} for the production list.
	 * 
	 * @return The {@link EmptyStateList} for the production list.
	 */
	public EmptyStateList<Object> getProductionEmptyStateList() {
		return this.productionEmptyStateList;
	}
	
	/**
	 * Accesses the {@link ListView} used to show the roasting production items.
	 * 
	 * @return The ListView containing all the roasts and their corresponding schedule items.
	 */
	public ListView<Object> getProductionView() {
		return this.productionView;
	}
	
	/**
	 * Sets the list of items that are displayed in the {@linkplain #getProductionView() production list}.
	 * 
	 * @param items The list of items to display in the production list.
	 */
	public void setProductionViewItems(ObservableList<Object> items) {
		// A new FilteredList starts with a null predicate, so every item shows until one of the
		// filter methods runs again.
		this.filteredProductionList = new FilteredList<>(items);
		this.productionEmptyStateList.setListViewItems(this.filteredProductionList);
		
		// Unlike the counts below, this tracks the filtered list, so "Select all" is disabled when
		// the current filter leaves nothing to show.
		this.batchSelectButton.disableProperty().bind(Bindings.size(this.filteredProductionList).isEqualTo(0));
		// The counts come from the unfiltered items, so they do not change when a filter is
		// applied. For example, 5 items with 3 roasts and 2 schedules show "5 Total", "3 Roasted",
		// "2 Remaining" and "5 batches".
		this.filterButtonAll.textProperty().bind(Bindings.createStringBinding(() -> items.size() + " " + Messages.m_("Total"), items));
		this.filterButtonRoasted.textProperty().bind(Bindings.createStringBinding(() -> items.stream().filter(Roast.class::isInstance).count() + " " + Messages.m_("Roasted"), items));
		this.filterButtonScheduled.textProperty().bind(Bindings.createStringBinding(() -> items.stream().filter(Scheduled.class::isInstance).count() + " " + Messages.m_("Remaining"), items));
		this.toggleButtonBatches.textProperty().bind(Bindings.createStringBinding(() -> items.size() + " " + Messages.p_("batch", "batches", items.size()), items));
		// This live view of the roasts is handed to every blend cell. Blend cells read it, so this
		// method must run before blends are shown.
		this.roastList = new FilteredList<>(items, Roast.class::isInstance);
	}
	
	/**
	 * Accesses the {@link EmptyStateList} for the blend list.
	 * 
	 * @return The {@link EmptyStateList} for the blend list.
	 */
	public EmptyStateList<Lot> getBlendEmptyStateList() {
		return this.blendEmptyStateList;
	}
	
	/**
	 * Accesses the {@link ListView} used to show the available blends.
	 * 
	 * @return The ListView containing all the blends available.
	 */
	public ListView<Lot> getBlendView() {
		return this.blendView;
	}
	
	/**
	 * Sets the list of items that are displayed in the {@linkplain #getBlendView() blend list}.
	 * 
	 * @param items The list of items to display in the blend list.
	 */
	public void setBlendViewItems(ObservableList<Lot> items) {
		this.blendEmptyStateList.setListViewItems(items);
		this.blendSelectButton.disableProperty().bind(Bindings.size(this.blendView.getItems()).isEqualTo(0));
		// The label counts every blend in the list, singular for one and plural otherwise.
		this.toggleButtonBlends.textProperty().bind(Bindings.createStringBinding(() -> items.size() + " " + Messages.p_("blend", "blends", items.size()), items));
		// Production cells compute their blends only when they render, so any change in the blend
		// list forces them to be rebuilt.
		items.addListener((ListChangeListener.Change<? extends Lot> c) -> this.productionView.refresh());
	}
	
	/**
	 * Accesses the blend {@link ToggleButton}.
	 * 
	 * @return Returns the blend {@link ToggleButton}.
	 */
	public ToggleButton getToggleButtonBlends() {
		return this.toggleButtonBlends;
	}
	
	/**
	 * Accesses the {@link RandomShortcutPane} of the {@linkplain #getProductionEmptyStateList() production empty-state list}.
	 * 
	 * @return The {@link RandomShortcutPane}.
	 */
	public RandomShortcutPane getRandomShortcutPane() {
		return this.productionEmptyStateList.getRandomShortcutPane();
	}
	
	/**
	 * Provides read-only access to the {@link String} used to indicate the number of batches currently selected.
	 * 
	 * @return The {@link ReadOnlyStringProperty}.
	 */
	public ReadOnlyStringProperty numBatchSelectedProperty() {
		return this.numBatchSelected;
	}
	
	/**
	 * The {@link String} indicates the number of batches currently selected.
	 * 
	 * @return The number of batches selected as a {@link String}.
	 */
	public String getNumBatchSelected() {
		return this.numBatchSelected.get();
	}
	
	/**
	 * Provides read-only access to the {@link String} used to indicate the number of blends currently selected.
	 * 
	 * @return The {@link ReadOnlyStringProperty}.
	 */
	public ReadOnlyStringProperty numBlendSelectedProperty() {
		return this.numBlendSelected;
	}
	
	/**
	 * The {@link String} indicates the number of blends currently selected.
	 * 
	 * @return The number of blends selected as a {@link String}.
	 */
	public String getNumBlendSelected() {
		return this.numBlendSelected.get();
	}
	
	/**
	 * Accesses the {@link Action} for printing labels for all the {@link Roast}s that are currently selected. Its value should not be set manually, but
	 * a {@link Runnable} consumer should be set by {@link #setPrintSelectedRoastLabelsConsumer(Runnable)}.
	 * 
	 * @return The {@link Action} for printing all the labels for any selected {@link Roast}s.
	 */
	public Action getPrintSelectedRoastLabelsAction() {
		return this.printSelectedRoastLabelsAction;
	}
	
	/**
	 * This {@link Runnable} will be executed when the 'print' action is performed on one or more selected {@link Roast}s.
	 * 
	 * @param printSelectedRoastLabelsConsumer The consumer used to handle the {@link Action} to print labels for multiple {@link Roast}s.
	 */
	public void setPrintSelectedRoastLabelsConsumer(Runnable printSelectedRoastLabelsConsumer) {
		this.printSelectedRoastLabelsConsumer = printSelectedRoastLabelsConsumer;
	}
	
	/**
	 * Accesses the {@link Action} for printing labels for all the {@link Lot}s that are currently selected. Its value should not be set manually, but
	 * a {@link Runnable} consumer should be set by {@link #setPrintSelectedBlendLabelsConsumer(Runnable)}.
	 * 
	 * @return The {@link Action} for printing all the labels for any selected {@link Lot}s.
	 */
	public Action getPrintSelectedBlendLabelsAction() {
		return this.printSelectedBlendLabelsAction;
	}
	
	/**
	 * This {@link Runnable} will be executed when the 'print' action is performed on one or more selected {@link Lot}s.
	 * 
	 * @param printSelectedBlendLabelsConsumer The consumer used to handle the {@link Action} to print labels for multiple {@link Lot}s.
	 */
	public void setPrintSelectedBlendLabelsConsumer(Runnable printSelectedBlendLabelsConsumer) {
		this.printSelectedBlendLabelsConsumer = printSelectedBlendLabelsConsumer;
	}
	
	/**
	 * Changes the production list by the given filter, selection mode and empty-state message, cancelling any edit in progress.
	 * 
	 * @param filter The filter to be applied to the current list of roasting production items.
	 * @param selectionMode The selection mode of the production list.
	 * @param emptyMessage The message shown when no item passes the filter.
	 */
	private void updateProductionListFilter(Predicate<Object> filter, SelectionMode selectionMode, String emptyMessage) {
		// Cancel any edit operation currently in progress (e.g. a partial edit)
		cancelEdit();
		
		// Disable the list while the filter is updated
		this.productionView.setDisable(true);
		
		// Perform the actual filtering and update the selection mode
		this.filteredProductionList.setPredicate(filter);
		this.productionView.getSelectionModel().setSelectionMode(selectionMode);
		this.productionEmptyStateList.setEmptyStateMessage(emptyMessage);
		this.productionView.setDisable(false);
	}
	
	/**
	 * Cancels the edit operation currently in progress, if any.
	 */
	private void cancelEdit() {
		// An editing index of -1 means no cell is editing, and edit(-1) ends any current edit.
		if (this.productionView.getEditingIndex() != -1) {
			this.productionView.edit(-1);
		}
	}
	
	/**
	 * Initializes various references from the outer application.
	 * 
	 * @param appModel The model of the application.
	 * @param state Reference to the application's state.
	 * @param connection The CSAR connection object.
	 * @param finalValuesUpdater A {@link Consumer} that accepts the updated {@link Roast} values from this production sidebar and propagates the
	 * 							 values to a different component in the scene in order to reflect the updated values.
	 * @param roastInfoUpdater A {@link Consumer} that accepts a {@link Roast} from this production sidebar and propagates it to a different component in the scene
	 * 						   in order to update the roast batch information.
	 */
	public void init(AppModel appModel, JavaFxApplicationState state, CsarConnection connection, Consumer<Roast> finalValuesUpdater, Consumer<Roast> roastInfoUpdater) {
		this.appModel = appModel;
		this.state = state;
		this.connection = connection;
		this.finalValuesUpdater = finalValuesUpdater;
		this.roastInfoUpdater = roastInfoUpdater;
	}

	/**
	 * Initializes the {@link Action}s of the production and blend lists.
	 * 
	 * @param markAsReferenceConsumer The {@link Consumer} for marking a {@link Roast} as reference.
	 * @param printRoastLabelConsumer The {@link Consumer} for printing a single roast batch label.
	 * @param openRoastOnlineConsumer The {@link Consumer} for opening a {@link Roast} online.
	 * @param showRoastInfoConsumer The {@link Consumer} for showing roast information.
	 * @param printBlendLabelConsumer The {@link Consumer} for printing a single blend label.
	 * @param openBlendOnlineConsumer The {@link Consumer} for opening a {@link Lot} online.
	 */
	@SuppressWarnings("unchecked")
	public void initActions(Consumer<Roast> markAsReferenceConsumer,
							Consumer<Roast> printRoastLabelConsumer,
							Consumer<Roast> openRoastOnlineConsumer,
							Consumer<Roast> showRoastInfoConsumer,
							Consumer<Lot> printBlendLabelConsumer,
							Consumer<Lot> openBlendOnlineConsumer) {
		
		// The cast assumes the selected item is a Roast. The action starts disabled and is only
		// enabled from outside this class.
		this.markRoastAsReferenceAction = new ActionBuilder(Messages.m_("Mark as reference"), e -> markAsReferenceConsumer.accept((Roast)this.productionView.getSelectionModel().getSelectedItem()))
			   .graphics(Icon.FAVOURITE.load())
			   .disabled(true).build();
		
		// Three actions share CTRL_P: single roast label, selected roast labels and blend label.
		this.printRoastLabelAction = new ActionBuilder(Messages.m_("Print roast label"), e -> printRoastLabelConsumer.accept((Roast)this.productionView.getSelectionModel().getSelectedItem()))
			   .accelerator(KeyboardShortcut.CTRL_P.getKeyCodeCombination())
			   .graphics(Icon.PRINT.load()).build();
		
		this.openRoastOnlineAction = new ActionBuilder(Messages.m_("Open in browser"), e -> openRoastOnlineConsumer.accept((Roast)this.productionView.getSelectionModel().getSelectedItem()))
			   .graphics(Icon.OPEN_OUT.load()).build();
		
		this.showRoastInfoAction = new ActionBuilder(Messages.m_("Expand batch information"), e -> showRoastInfoConsumer.accept((Roast)this.productionView.getSelectionModel().getSelectedItem()))
			   .graphics(Icon.EXPAND.load()).build();
		
		// This edits the selected index. The disabled binding below keeps it to at most one
		// selected item.
		this.editRoastAction = new ActionBuilder(Messages.m_("Edit roast"), () -> this.productionView.edit(this.productionView.getSelectionModel().getSelectedIndex()))
				   .graphics(Icon.EDIT.load()).build();
		// Editing is blocked while more than one item is selected or while a cell is already
		// editing.
		this.editRoastAction.disabledProperty().bind(Bindings.size(this.productionView.getSelectionModel().getSelectedItems()).greaterThan(1)
				   .or(this.productionView.editingIndexProperty().greaterThanOrEqualTo(0)));
		
		// Without a consumer set, the action does nothing.
		this.printSelectedRoastLabelsAction = new ActionBuilder(Messages.m_("Print roast label"), () -> {
				if (this.printSelectedRoastLabelsConsumer != null) {
					this.printSelectedRoastLabelsConsumer.run();
				}
			})
			.longText(Messages.m_("Print selected roast label"))
			.accelerator(KeyboardShortcut.CTRL_P.getKeyCodeCombination())
			.graphics(Icon.PRINT.load()).build();

		
		// Only the Roast items of the selection are passed to the panel, and schedules are
		// dropped. The callback fires the blends toggle the same way a click would, then selects
		// and reveals the new blend.
		this.blendManuallyAction = new ActionBuilder(Messages.m_("Blend manually"), e -> ManualBlendPanel.showWindow(this,
																													 this.connection,
																													 this.productionView.getSelectionModel()
																													 					.getSelectedItems()
																													 					.stream()
																													 					.filter(Roast.class::isInstance)
																													 					.map(Roast.class::cast)
																													 					.toList(),
																													 this.appModel,
																													 blend -> {
																														 this.toggleButtonBlends.fire();
																														 this.blendView.getSelectionModel().select(blend);
																														 this.blendView.scrollTo(blend);
																													 }))
				.graphics(Icon.MERGE.load())
				.disabled(true).build();

		// This uses the same roast-only selection and the same blend-list callback as manual
		// blending.
		this.blendWithProfileAction = new ActionBuilder(Messages.m_("Blend with profile"), e -> BlendWithProfilePanel.showWindow(this,
																																		this.connection,
																																	    this.productionView.getSelectionModel()
																																	    						   .getSelectedItems()
																																	    						   .stream()
																																	    						   .filter(Roast.class::isInstance)
																																	    						   .map(Roast.class::cast)
																																	    						   .toList(),
																																	    this.appModel,
																																	    blend -> {
																																	    	this.toggleButtonBlends.fire();
																													 												this.blendView.getSelectionModel().select(blend);
																													 												this.blendView.scrollTo(blend);
																																		}))
				.graphics(Icon.MERGE.load())
				.disabled(true).build();
			
		this.printBlendLabelAction = new ActionBuilder(Messages.m_("Print blend label"), e -> printBlendLabelConsumer.accept(this.blendView.getSelectionModel().getSelectedItem()))
							 .accelerator(KeyboardShortcut.CTRL_P.getKeyCodeCombination())
							 .graphics(Icon.PRINT.load()).build();

		this.openBlendOnlineAction = new ActionBuilder(Messages.m_("Open in browser"), e -> openBlendOnlineConsumer.accept(this.blendView.getSelectionModel().getSelectedItem()))
					 .graphics(Icon.OPEN_OUT.load()).build();
		
		// Without a consumer set, the action does nothing.
		this.printSelectedBlendLabelsAction = new ActionBuilder(Messages.m_("Print blend label"), () -> {
					if (this.printSelectedBlendLabelsConsumer != null) {
						this.printSelectedBlendLabelsConsumer.run();
					}
				})
				.longText(Messages.m_("Print selected blend label"))
				.accelerator(KeyboardShortcut.CTRL_P.getKeyCodeCombination())
				.graphics(Icon.PRINT.load()).build();

	}
	
	/**
	 * Adds a {@link Lot} representing a 'blend' to the {@linkplain #getBlendView() blend list}.
	 * 
	 * @param blendLot The blend lot to add to the list of blends.
	 */
	public void addLotToBlendList(Lot blendLot) {
		// Null is rejected up front instead of being added to the list.
		Objects.requireNonNull(blendLot, "Null 'blendLot' parameter");
		this.blendView.getItems().add(blendLot);
	}
	
	/**
	 * Accepts a {@link Collection} of {@link Lot} in order to display them in the {@linkplain #getBlendView() blend list}.
	 * 
	 * @param blendLots The {@link Collection} of blend lots to display.
	 */
	public void setLotsToBlendList(Collection<Lot> blendLots) {
		Objects.requireNonNull(blendLots, "Null 'blendLots' parameter");
		
		// setAll replaces the whole list. If this is the list passed to setBlendViewItems, the
		// change also refreshes the production list.
		this.blendView.getItems().setAll(blendLots);
	}
	
	
	/**
	 * Custom {@link ListCell} implementation for 'production' items.
	 */
	public class ProductionListCell extends AbstractListCell<Object> {
		
		private final ProductionLabel viewer;
		
		ProductionListCell() {
			this.viewer = new ProductionLabel(this::showMenu, this::edit);
			// The edit button shares editRoastAction's disabled state, so initActions must run
			// before any cell is created.
			this.viewer.getEditButton().disableProperty().bind(ProductionSidebar.this.editRoastAction.disabledProperty());
			// Menus are locked on every cell while any cell is editing.
			this.viewer.getMenuButton().disableProperty().bind(ProductionSidebar.this.productionView.editingIndexProperty().greaterThanOrEqualTo(0));
			
			// Do not allow cells to be greater than the ListView's width
			this.setPrefWidth(0);
		}
		
		@Override
		public void startEdit() {
			// All cells share one editor, so a pending edit of another roast is discarded here.
			// The list scrolls back to that roast first, so the user sees which edit is being
			// dropped.
			if (ProductionSidebar.this.editor.isDirty()) {
				ProductionSidebar.this.productionView.scrollTo(ProductionSidebar.this.editor.getRoast());
				ProductionSidebar.this.editor.reset();
			}
			super.startEdit();
		}
		
		@Override
		public void cancelEdit() {
			// The shared editor is reset before the cell leaves edit mode, so the next edit starts
			// clean.
			ProductionSidebar.this.editor.reset();
			super.cancelEdit();
		}
		
		@Override
		protected void initEditor(Object item) {
			// Only synced roasts open the editor. Schedules, unsynced roasts and empty cells fall
			// back to the viewer.
			if (item instanceof Roast && ((Roast)item).isSynced()) {
				Roast roast = (Roast)item;
				// The last argument is true only when no blend lists this roast's lot as a source.
				ProductionSidebar.this.editor.startEditing(roast, appModel, this::updateFinalValues, () -> onSuccessfulEdit(roast), blendsFor(roast).isEmpty());
				// The editor is shared, so its cancel button is pointed at the cell now editing
				// each time an edit starts.
				ProductionSidebar.this.editor.getCancelButton().setOnAction(e -> cancelEdit());
				this.setGraphic(ProductionSidebar.this.editor);
			} else {
				
				// Items that can't be edited are shown in the viewer
				initViewer(item);
			}
		}
		
		@Override
		protected void initViewer(Object item) {
			// An edit still in progress is cancelled first, because the cell's graphic may still
			// be the shared editor.
			if (isEditing()) {
				cancelEdit();
			}
			// Cells start as not editable. Only a synced roast turns editing back on.
			this.setEditable(false);
			
			if (item instanceof Roast) {
				var roast = (Roast)item;
				this.setEditable(roast.isSynced());
				
				// A roast without a start weight couldn't be loaded from its file
				if (roast.getStartWeight() == null) {
					// The file name is built from the start date alone. %1$ reuses the one
					// argument for every field, giving year, month and day, an underscore, hours,
					// minutes and seconds, an underscore, then milliseconds and ".json".
					// getStartDate() must return a type the %t conversions accept.
					this.setGraphic(new ProductionErrorLabel(Messages.m_("Error loading file {0}", String.format("%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS_%1$tL.json", roast.getStartDate()))));
				} else {
					// Checks are keyed by the roast's lot id. With no entry, the result is null.
					var check = ProductionSidebar.this.appModel.getData().getChecks().get(roast.getLot().getId());
					
					// -1 tells the viewer that no check exists for this roast's lot. It is
					// different from a real count of zero.
					int checkCount = -1;
					int alertCount = -1;
					if (check != null) {
						checkCount = check.getCheckCount();
						alertCount = check.getAlerts().size();
					}
					this.viewer.init(roast, checkCount, alertCount, ProductionSidebar.this.appModel, blendsFor(roast));
					this.setGraphic(this.viewer);
				}
			} else if (item instanceof Scheduled) {
				var scheduled = (Scheduled)item;
				this.viewer.init(scheduled, ProductionSidebar.this.appModel);
				// The highlight follows the application state and is true only while its scheduled
				// id matches this item's id. bind replaces any earlier binding on the property.
				this.viewer.selectedProperty().bind(Bindings.createBooleanBinding(() -> Objects.equals(ProductionSidebar.this.state
																							.getScheduled(),
																						   scheduled.getId()),
																		   ProductionSidebar.this.state
																		   						 .scheduledProperty()));
				this.setGraphic(this.viewer);
			} else {
				// Empty or unknown items clear the viewer and show no graphic.
				this.viewer.resetLabels();
				this.setGraphic(null);
			}
		}
		
		
		/**
		 * This returns every blend that has a source whose lot equals this roast's lot id. It
		 * scans all blends for each cell it renders.
		 */
		private List<Lot> blendsFor(Roast roast) {
			var id = roast.getLot().getId();
			return ProductionSidebar.this.blendView.getItems()
												   .stream()
												   .filter(l -> l.getSources().stream().anyMatch(t -> Objects.equals(t.getLot(), id)))
												   .toList();
		}
		
		
		private void showMenu(ActionEvent ae) {
			// The actions read the list's selected item, so this cell's item is made the only
			// selection before the menu opens.
			JavaFxUtil.selectItemExclusively(ProductionSidebar.this.productionView, getItem());
			var owner = (Node)ae.getSource();
			var contextMenu = JavaFxUtil.createContextMenu(owner);
			contextMenu.getItems().add(ActionBuilder.menuItemFrom(ProductionSidebar.this.markRoastAsReferenceAction));
			contextMenu.getItems().add(ActionBuilder.menuItemFrom(ProductionSidebar.this.printRoastLabelAction));
			contextMenu.getItems().add(ActionBuilder.menuItemFrom(ProductionSidebar.this.openRoastOnlineAction));
			contextMenu.getItems().add(ActionBuilder.menuItemFrom(ProductionSidebar.this.showRoastInfoAction));
			contextMenu.getItems().add(ActionBuilder.menuItemFrom(ProductionSidebar.this.editRoastAction));
			contextMenu.show(owner, Side.BOTTOM, 0, 0);
		}
		
		private void edit(ActionEvent ae) {
			JavaFxUtil.selectItemExclusively(ProductionSidebar.this.productionView, getItem());
			ProductionSidebar.this.editRoastAction.handle(ae);
		}
		
		private void onSuccessfulEdit(Roast roast) {
			// Firing the cancel button runs the cell's cancelEdit, which resets the editor and
			// leaves edit mode before the viewer is updated.
			ProductionSidebar.this.editor.getCancelButton().fire();
			this.viewer.updateRoastData(roast);
			// Refreshing lets other cells that show the same lot or its blends pick up the change.
			ProductionSidebar.this.productionView.refresh();
			updateRoastInfo(roast);
		}
		
		private void updateFinalValues(Roast roast) {
			ProductionSidebar.this.finalValuesUpdater.accept(roast);
		}
		
		private void updateRoastInfo(Roast roast) {
			ProductionSidebar.this.roastInfoUpdater.accept(roast);
		}
		
	}
	
	/**
	 * Custom {@link ListCell} implementation for 'blend' items.
	 */
	public class BlendListCell extends AbstractListCell<Lot> {
		
		private final BlendLabel viewer;
		
		public BlendListCell() {
			this.viewer = new BlendLabel(this::printBlendLabelAction, this::openInBrowserAction);
			
			// We don't allow editing of blends at the moment
			this.setEditable(false);
			
			// Do not allow cells to be greater than the ListView's width
			this.setPrefWidth(0);
		}

		/**
		 * Blend cells are never editable, so there is no editor to set up.
		 */
		@Override
		protected void initEditor(Lot item) {}

		@Override
		protected void initViewer(Lot item) {
			if (item != null) {
				// Without setProductionViewItems, roastList is still null here.
				this.viewer.init(item, ProductionSidebar.this.roastList);
				this.setGraphic(this.viewer);
			} else {
				this.viewer.resetLabels();
				this.setGraphic(null);
			}
		}
		
		private void openInBrowserAction(ActionEvent ae) {
			// Selecting this lot exclusively makes the action, which reads the selected item, act
			// on this cell.
			JavaFxUtil.selectItemExclusively(ProductionSidebar.this.blendView, getItem());
			ProductionSidebar.this.openBlendOnlineAction.handle(ae);
		}
		
		private void printBlendLabelAction(ActionEvent ae) {
			// Same as above: the print action targets the selected lot.
			JavaFxUtil.selectItemExclusively(ProductionSidebar.this.blendView, getItem());
			ProductionSidebar.this.printBlendLabelAction.handle(ae);
		}
	}
}
