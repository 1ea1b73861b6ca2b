/*
 * Base class for a modal window that builds a coffee blend from several roasts. showWindow wraps a
 * subclass panel in an application-modal stage, registers it with WindowManager under the panel's
 * window id, and shows it. setRoastsToBlend has to run before loadLotsAsynchronously and
 * populateRow, because both read the fields it sets. The background load fetches each roast's lot.
 * On success it hands the map to the subclass handler, on failure it shows the warning box, and on
 * cancellation it closes the window. populateRow adds one grid row per roast and records its
 * controls in roastComponents, which createBlend and the subclasses use to read the chosen
 * weights.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.WindowManager;
import com.pelviria.roastingintelligence.ui.components.MeasureEditor;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.util.DirtyListener;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;
import com.pelviria.roastingintelligence.ui.util.Validators;

import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.MeasureFormat;
import org.pelviria.roastingintelligence.util.Messages;

public abstract class AbstractBlendPanel extends BorderPane implements Initializable {

    /**
     * Key under which showWindow stores the owner node in the stage properties, so onTryAgain can
     * reopen the window against the same owner.
     */
    protected static final String ORIGINAL_OWNER_KEY = "original-owner";
    /**
     * Row title format: the lot's id tag in brackets, then its name, so tag T and name N give "[T]
     * N".
     */
    protected static final String NAME_FORMAT = "[%s] %s";
    protected static final int MAX_COMMENT_LENGTH = 200;

    protected static final MeasureFormat FORMAT = MeasureFormat.getInstance();
    /**
     * Whole-number percentages, so a ratio of 0.25 formats as "25%".
     */
    protected static final NumberFormat PERCENTAGE_FORMAT = NumberFormat.getPercentInstance();

    static {
        PERCENTAGE_FORMAT.setMinimumFractionDigits(0);
        PERCENTAGE_FORMAT.setMaximumFractionDigits(0);
    }

    @FXML
    protected VBox headerPanel;

    @FXML
    protected MessageBox infoMessageBox;

    @FXML
    protected MessageBox warningMessageBox;

    @FXML
    protected VBox contentPanel;

    @FXML
    protected GridPane blendTable;

    @FXML
    protected Button createButton;

    private final Log log = LogFactory.getLog(AbstractBlendPanel.class);

    protected final BooleanProperty dirty = new SimpleBooleanProperty();
    protected final Consumer<Lot> showBlendListView;
    /**
     * One entry per row added by populateRow, in the order the rows were added.
     */
    protected final List<RoastComponent> roastComponents = new ArrayList<>();

    protected AppModel appModel;
    protected CsarConnection connection;
    protected List<Roast> roastsToBlend;
    /**
     * Assigned by loadLotsAsynchronously; cancelLoadTask dereferences it, so a load must have been
     * started before any cancel or close path runs.
     */
    protected Task<Map<Roast, Lot>> loadLotsTask;
    /**
     * Id used to register the stage with WindowManager and later to look it up again for hiding.
     */
    private final String windowId;

    /**
     * The stage is owned by the owner node's window and blocks the whole application. Sizing and
     * showing are deferred to a later pulse so the scene has content to measure. The stage is only
     * shown if WindowManager.register returns true.
     */
    protected static void showWindow(String title, Node owner, AbstractBlendPanel blendPanel, EventHandler<WindowEvent> onCloseHandler) {
        Objects.requireNonNull(title, "Null 'title' parameter");
        Objects.requireNonNull(blendPanel, "Null 'blendPanel' parameter");
        Objects.requireNonNull(onCloseHandler, "Null 'onCloseHandler' parameter");

        final var blendWindow = new Stage();
        blendWindow.initOwner(owner.getScene().getWindow());
        blendWindow.initModality(Modality.APPLICATION_MODAL);
        blendWindow.setTitle(title);
        blendWindow.setScene(new Scene(blendPanel));
        blendWindow.getScene().getStylesheets().add(JavaFxController.STYLE_SHEET);
        // Esc calls hide directly, which does not fire a close request, so onCloseHandler runs
        // only when the user closes the window through its decoration.
        blendWindow.getScene().getAccelerators()
            .put(KeyboardShortcut.ESC.getKeyCodeCombination(), (Runnable) blendWindow::hide);
        blendWindow.setOnCloseRequest(onCloseHandler);
        blendWindow.getProperties().put(ORIGINAL_OWNER_KEY, owner);
        Platform.runLater(() -> {
            sizeWindowToScene(blendWindow);
            if (WindowManager.get().register(blendWindow, blendPanel.windowId)) {
                JavaFxUtil.showSafeStage(blendWindow, 560, 0, 560, -1, 32);
                blendWindow.requestFocus();
            }
        });
    }

    /**
     * Does nothing if no stage is registered under the id.
     */
    protected static void hideWindow(String windowId) {
        Objects.requireNonNull(windowId, "Null 'windowId' parameter");
        WindowManager.get().getWindow(windowId).ifPresent(Window::hide);
    }

    /**
     * Fixes the width to the scene's preferred width and caps the minimum height at 600. A
     * 450-high scene gives a non-resizable window with min and max height both 450. An 800-high
     * scene gives min height 600, max height equal to the safe height, and vertical resizing. The
     * isFinite checks skip sizes that are still NaN.
     */
    protected static void sizeWindowToScene(Stage window) {
        Objects.requireNonNull(window, "Null 'window' parameter");
        window.sizeToScene();
        window.setResizable(false);
        final var fixedWidth = window.getWidth();
        if (Double.isFinite(fixedWidth)) {
            window.setMinWidth(fixedWidth);
            window.setMaxWidth(fixedWidth);
            window.setWidth(fixedWidth);
        }
        final var fixedHeight = Math.min(window.getHeight(), 600);
        if (Double.isFinite(fixedHeight)) {
            final var safeHeight = JavaFxUtil.getSafeHeight(window.getHeight(), window, 32);
            // Only content taller than 600 makes the window resizable, and then only vertically up
            // to the safe height.
            final var verticallyResizable = window.getHeight() > 600;
            window.setResizable(verticallyResizable);
            window.setMinHeight(fixedHeight);
            window.setMaxHeight(verticallyResizable ? safeHeight : fixedHeight);
            window.setHeight(Math.max(fixedHeight, safeHeight));
        }
        JavaFxUtil.center(window);
    }

    protected AbstractBlendPanel(Consumer<Lot> showBlendListView, String windowId) {
        this.showBlendListView = showBlendListView;
        this.windowId = windowId;
    }

    /**
     * The header shows when either message box is visible. The content shows only when neither is,
     * so the two panels are never visible together.
     */
    public void initialize(URL location, ResourceBundle resources) {
        headerPanel.visibleProperty().bind(Bindings.or(infoMessageBox.visibleProperty(), warningMessageBox.visibleProperty()));
        contentPanel.visibleProperty().bind(
            Bindings.and(infoMessageBox.visibleProperty().not(), warningMessageBox.visibleProperty().not()));
    }

    @FXML
    public void onCancel(ActionEvent ignoredEvent) {
        cancelLoadAndCloseWindow();
    }

    @FXML
    public void onCreate(ActionEvent ignoredEvent) {
        // Moving focus to the button first takes focus away from any weight editor before
        // createBlend reads the values. The hide is queued so that it runs after the current event
        // finishes.
        createButton.requestFocus();
        createBlend();
        Platform.runLater(() -> hideWindow(windowId));
    }

    @FXML
    public void onTryAgain(ActionEvent ignoredEvent) {
        // The owner is read before closing, because reopening needs it and the close hides this
        // stage.
        final var owner = (Node) getScene().getWindow().getProperties().get(ORIGINAL_OWNER_KEY);
        cancelLoadAndCloseWindow();
        showWindowAgain(owner);
    }

    protected abstract void showWindowAgain(Node owner);

    protected abstract void createBlend();

    protected void cancelLoadAndCloseWindow() {
        cancelLoadAndCloseWindow(null);
    }

    /**
     * Takes a WorkerStateEvent so it can serve directly as the task's onCancelled handler; the
     * event is ignored.
     */
    protected void cancelLoadAndCloseWindow(WorkerStateEvent ignored) {
        cancelLoadTask();
        hideWindow(windowId);
    }

    /**
     * Cancels only a task that is still running; a finished or failed task is left as is.
     */
    protected void cancelLoadTask() {
        if (loadLotsTask.isRunning()) {
            loadLotsTask.cancel();
        }
    }

    protected void setRoastsToBlend(CsarConnection connection, List<Roast> roastsToBlend, AppModel appModel) {
        this.appModel = appModel;
        this.connection = connection;
        this.roastsToBlend = roastsToBlend;
    }

    /**
     * onFailed handler. It logs the task's exception and switches to the warning box, which
     * through the bindings from initialize hides the content. It then re-sizes the window because
     * the visible content changed.
     */
    protected void showWarningMessageBox(WorkerStateEvent event) {
        log.warn("Problems loading lots for roasts to blend", event.getSource().getException());
        warningMessageBox.setVisible(true);
        infoMessageBox.setVisible(false);
        sizeWindowToScene();
    }

    protected void sizeWindowToScene() {
        sizeWindowToScene((Stage) getScene().getWindow());
    }

    protected void loadLotsAsynchronously(CsarConnection connection, EventHandler<WorkerStateEvent> onLoadSucceeded) {
        loadLotsTask = new Task<>() {
            @Override
            protected Map<Roast, Lot> call() {
                // A LinkedHashMap keeps the order of roastsToBlend, so rows built from the map
                // follow the same order.
                final var roastLotMap = new LinkedHashMap<Roast, Lot>(roastsToBlend.size());
                try {
                    for (var roast : roastsToBlend) {
                        final var lot = connection.getLot(roast.getLot().getId());
                        // A roast whose lot lookup returns null is left out of the map without any
                        // message.
                        if (lot != null) {
                            roastLotMap.put(roast, lot);
                        }
                    }
                    return roastLotMap;
                } catch (Exception ex) {
                    // An exception thrown after cancellation returns the partial map instead of
                    // rethrowing, so a cancelled load never reaches the onFailed warning.
                    if (isCancelled()) {
                        return roastLotMap;
                    }
                    throw ex;
                }
            }
        };
        // Task handlers run on the JavaFX thread, so they can touch the UI directly.
        loadLotsTask.setOnCancelled(this::cancelLoadAndCloseWindow);
        loadLotsTask.setOnFailed(this::showWarningMessageBox);
        loadLotsTask.setOnSucceeded(onLoadSucceeded);
        PlatformScheduler.executeBackgroundTask(loadLotsTask);
    }

    /**
     * Builds row `row` of the blend table: labels, a fill button and an editor, and returns them
     * grouped. Row constraints are inserted at index `row`, so rows must be added in order
     * starting from 0.
     */
    protected RoastComponent populateRow(int row, Roast roast, Lot lot, DoubleProperty totalWeight) {
        final var rowConstraints = new RowConstraints();
        rowConstraints.setValignment(VPos.CENTER);
        rowConstraints.setVgrow(Priority.NEVER);
        blendTable.getRowConstraints().add(row, rowConstraints);

        // Add roast metadata to the first column in the row
        final var profile = appModel.getData().getProfiles().get(roast.getProfile());
        // A roast whose profile is not found in the app data gets a placeholder label.
        final var roastProfileLabel = new Label(profile != null ? profile.getName() : Messages.m_("No profile"));
        roastProfileLabel.getStyleClass().addAll("text-muted", "label--small");
        final var roastNameLabel = new Label(String.format(NAME_FORMAT, lot.getIdTag(), lot.getName()));
        final var roastBox = new VBox();
        roastBox.setSpacing(4);
        roastBox.getChildren().addAll(roastProfileLabel, roastNameLabel);
        GridPane.setColumnIndex(roastBox, 0);
        GridPane.setRowIndex(roastBox, row);
        blendTable.getChildren().add(roastBox);

        // Add weight-percentage-in-roast-blend to the second column in the row
        final var ratioLabel = new Label("–");
        GridPane.setColumnIndex(ratioLabel, 1);
        GridPane.setRowIndex(ratioLabel, row);
        blendTable.getChildren().add(ratioLabel);

        // Add available weight to the third column in the row
        final var availableWeightLabel = new Label(FORMAT.format(lot.getWeight()));
        GridPane.setColumnIndex(availableWeightLabel, 2);
        GridPane.setRowIndex(availableWeightLabel, row);
        blendTable.getChildren().add(availableWeightLabel);

        // Add a button that fills in the available weight to the fourth column in the row
        final var addAvailableWeightButton = new Button();
        addAvailableWeightButton.getStyleClass().add("button-icon");
        addAvailableWeightButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        addAvailableWeightButton.setGraphic(Icon.LOGIN.load("icon--muted", 0.75));
        GridPane.setColumnIndex(addAvailableWeightButton, 3);
        GridPane.setRowIndex(addAvailableWeightButton, row);
        blendTable.getChildren().add(addAvailableWeightButton);

        // Add a measure editor for the roast's used weight to the fifth column in the row
        final var usedWeightEditor = new MeasureEditor(lot.getWeight().getUnit());
        usedWeightEditor.setConsumeEnterKeyEvent(true);
        usedWeightEditor.setValue(0);
        // An editor for a lot with zero or negative available weight is disabled, so nothing can
        // be taken from it.
        usedWeightEditor.setDisable(lot.getWeight().getAmount() <= 0);
        usedWeightEditor.setPadding(new Insets(0, 0.5, 0, 0));
        GridPane.setColumnIndex(usedWeightEditor, 4);
        GridPane.setRowIndex(usedWeightEditor, row);
        blendTable.getChildren().add(usedWeightEditor);

        // Compute actual percentage-of-weight-used for the roast in the created blend
        ratioLabel.textProperty().bind(
            Bindings.createStringBinding(() -> {
                final var tw = totalWeight.get();
                final var usedWeight = usedWeightEditor.getValue() != null ? usedWeightEditor.getValue().doubleValue() : 0D;
                return (tw > 0 && lot.getWeight().getAmount() > 0 && usedWeight > 0) ?
                    PERCENTAGE_FORMAT.format(usedWeight / tw) : "–";
            }, totalWeight));

        // Set up dirty-listener for the roast's used weight
        final var weightEditorDirty = new DirtyListener<String>(null);
        weightEditorDirty.setOriginalValue(usedWeightEditor.getInput().getText());
        usedWeightEditor.getInput().textProperty().addListener(weightEditorDirty);

        // Set up validator for the roast's used weight
        final var validator = Validators.setValidator(usedWeightEditor, lot.getWeight().getAmount());

        final var roastComponent = new RoastComponent(
            roast, lot, addAvailableWeightButton, usedWeightEditor, weightEditorDirty, validator);
        roastComponents.add(roastComponent);

        // Fills the editor with the lot's whole available amount.
        addAvailableWeightButton.setOnAction(e -> usedWeightEditor.setValue(lot.getWeight().getAmount()));

        return roastComponent;
    }

    /**
     * Groups one row's roast, lot and controls so subclasses can read the entered weights, dirty
     * state and validation.
     */
    protected record RoastComponent(Roast roast,
                                    Lot lot,
                                    Button addAvailableButton,
                                    MeasureEditor editor,
                                    DirtyListener<String> dirtyListener,
                                    Validators.Validator validator) {

    }
}
