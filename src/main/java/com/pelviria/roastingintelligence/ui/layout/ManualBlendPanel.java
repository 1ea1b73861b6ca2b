/*
 * Lets the user blend two or more roasts by hand, giving a weight from each roast's lot. The
 * static `showWindow` checks its inputs and hides the window under `MANUAL_BLEND_WINDOW_ID`. It
 * then builds the panel and starts loading lots in the background. When loading finishes,
 * `showContentPane` builds one row per roast. It also binds the total weight, the `dirty` flag and
 * `weightsValid` to the rows. The create button stays disabled until changes, valid weights and a
 * valid name and note are all present. `createBlend` sends the non-zero weights to the connection
 * on a background task and reports the outcome as a notification.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.model.notification.NotificationType;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.ToastNotificationController;
import com.pelviria.roastingintelligence.ui.components.MeasureEditor;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.DirtyListener;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;
import com.pelviria.roastingintelligence.ui.util.Validators;
import com.pelviria.util.model.Unit;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.BooleanPropertyBase;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.action.Action;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.Messages;

public class ManualBlendPanel extends AbstractBlendPanel {

    /**
     * Window id this panel registers under; the static `hideWindow` uses it to find the open blend
     * window.
     */
    public static final String MANUAL_BLEND_WINDOW_ID = "MANUAL_BLEND_WINDOW_ID";

    @FXML
    private Label availableNameChars;
    @FXML
    private TextField nameEditor;
    @FXML
    private Button addAllAvailableWeightButton;
    @FXML
    private Label totalWeightLabel;
    @FXML
    private Label availableNoteChars;
    @FXML
    private TextArea noteEditor;
    @FXML
    private Button openDifferentBlendDialog;

    /**
     * Its original value is set in `initialize`, once the FXML has filled `nameEditor`.
     */
    private final DirtyListener<String> nameEditorDirty = new DirtyListener<>(null);
    /**
     * Stays false until `populateContentPanel` binds it, so the create button is disabled while
     * lots are loading.
     */
    private final BooleanProperty weightsValid = new SimpleBooleanProperty();

    public static void showWindow(Node owner, CsarConnection connection, List<Roast> roastsToBlend,
            AppModel appModel, Consumer<Lot> showBlendListView) {
        showWindow(owner, connection, roastsToBlend, appModel, showBlendListView, null);
    }

    public static void showWindow(Node owner, CsarConnection connection, List<Roast> roastsToBlend,
            AppModel appModel, Consumer<Lot> showBlendListView, String initialName) {
        Objects.requireNonNull(connection, "Null 'connection' parameter");
        Objects.requireNonNull(roastsToBlend, "Null 'roastsToBlend' parameter");
        // A blend needs at least two source roasts; one roast or an empty list is rejected before
        // any window work happens.
        if (roastsToBlend.size() < 2) {
            throw new IllegalArgumentException("At least two roasts are required to blend");
        }

        Objects.requireNonNull(connection, "Null 'connection' parameter");
        Objects.requireNonNull(showBlendListView, "Null 'showBlendListView' parameter");

        // Asks the base class to hide any window under `MANUAL_BLEND_WINDOW_ID` before a new panel
        // is built.
        hideWindow();

        ManualBlendPanel blendPanel = new ManualBlendPanel(showBlendListView);
        // This starts the asynchronous lot load. The initial name is set right after, so it is
        // already present when `showContentPane` runs, and that method only fills a blank name.
        blendPanel.setRoastsToBlend(connection, roastsToBlend, appModel);
        if (StringUtils.isNotBlank(initialName)) {
            blendPanel.setName(initialName);
        }

        // Closing the window cancels a lot load that is still running.
        showWindow(Messages.m_("Manually blend selected roasts"), owner, blendPanel,
                   event -> blendPanel.cancelLoadAndCloseWindow());
    }

    private static void hideWindow() {
        hideWindow(MANUAL_BLEND_WINDOW_ID);
    }

    public ManualBlendPanel(Consumer<Lot> showBlendListView) {
        super(showBlendListView, MANUAL_BLEND_WINDOW_ID);
        JavaFxUtil.loadComponent(this);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        nameEditor.getProperties().put("restoreOldValueOnError", Boolean.FALSE);
        // The 1 and 200 length bounds match the 200-character counter set up for
        // `availableNameChars` below.
        Validators.Validator nameValidator = Validators.setValidator(nameEditor, false, false, 1, 200);
        Validators.Validator noteValidator = Validators.setValidator(noteEditor, 0, MAX_COMMENT_LENGTH);

        JavaFxUtil.createLengthOverrunProperty(200, nameEditor, availableNameChars);
        JavaFxUtil.createLengthOverrunProperty(MAX_COMMENT_LENGTH, noteEditor, availableNoteChars);

        // Records the text as loaded from FXML, so `nameEditorDirty` reports changes relative to
        // that starting text.
        nameEditorDirty.setOriginalValue(nameEditor.getText());
        nameEditor.textProperty().addListener(nameEditorDirty);

        // The button is enabled only when all four hold: some change was made, every weight
        // validator is clear, and both the name and the note validators show `NONE`.
        createButton.disableProperty().bind(dirty.not().or(weightsValid.not())
                .or(nameValidator.highlightProperty().isNotEqualTo(Validators.Status.NONE))
                .or(noteValidator.highlightProperty().isNotEqualTo(Validators.Status.NONE)));

        JavaFxUtil.configureTooltips(this);
        JavaFxUtil.setLineSpacing(0.125, this);
    }

    @Override
    protected void showWindowAgain(Node owner) {
        showWindow(owner, connection, roastsToBlend, appModel, showBlendListView);
    }

    @Override
    protected void createBlend() {
        Task<Lot> createBlendTask = new Task<>() {
            @Override
            protected Lot call() {
                // Only rows with a weight above zero become transactions. For example, rows
                // weighing 2.0, 0 and 1.5 send two `LotTransaction`s, each pairing the lot id with
                // the editor's measure.
                return connection.createManualBlend(
                        nameEditor.getText(),
                        noteEditor.getText(),
                        roastComponents.stream()
                                .filter(rc -> rc.editor().getValue().doubleValue() > 0)
                                .map(rc -> new LotTransaction(rc.lot().getId(), rc.editor().getMeasure()))
                                .toList()
                );
            }
        };
        // JavaFX runs these `Task` state handlers on the FX application thread, so they can read
        // the editors and publish notifications.
        createBlendTask.setOnCancelled(this::showCreationCancelledMessage);
        createBlendTask.setOnFailed(this::showCreationFailedMessage);
        createBlendTask.setOnSucceeded(this::showCreationSucceededMessage);

        // The task runs off the FX thread, so the connection call does not block the UI.
        PlatformScheduler.executeBackgroundTask(createBlendTask);
    }

    private void showCreationCancelledMessage(WorkerStateEvent workerStateEvent) {
        // If no `NotificationBusService` singleton is available, the outcome is dropped without
        // any message.
        NotificationBusService nbs = RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);
        if (nbs == null) {
            return;
        }
        nbs.publish(
                Notification.builder(NotificationType.WARNING)
                        .withTitle(Messages.m_("The blend could not be created"))
                        .withMessage(Messages.m_("Creation of blend “{0}” cancelled: ", nameEditor.getText(), workerStateEvent.getSource().getException().getMessage()))
                        .build(),
                "blend-created"
        );
    }

    private void showCreationFailedMessage(WorkerStateEvent workerStateEvent) {
        NotificationBusService nbs = RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);
        if (nbs == null) {
            return;
        }
        nbs.publish(
                Notification.builder(NotificationType.ERROR)
                        .withTitle(Messages.m_("The blend could not be created"))
                        .withMessage(Messages.m_("Blend “{0}” cannot be created: {1}", nameEditor.getText(), workerStateEvent.getSource().getException().getMessage()))
                        .build(),
                "blend-created");
    }

    private void showCreationSucceededMessage(WorkerStateEvent workerStateEvent) {
        NotificationBusService nbs = RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);
        if (nbs == null) {
            return;
        }
        // The event source is the `createBlendTask` set up in `createBlend`, so its value is the
        // `Lot` returned by `createManualBlend`.
        Lot createdBlend = ((Task<Lot>) workerStateEvent.getSource()).getValue();
        // This action is attached to the success notification and hands the new lot to
        // `showBlendListView`.
        Action showBlendAction = new ActionBuilder(
                Messages.m_("Show created blends"),
                e -> showBlendListView.accept(createdBlend)
        ).build();
        nbs.publish(
                Notification.builder(NotificationType.SUCCESS)
                    .withTitle(Messages.m_("The blend was successfully created"))
                    .withMessage(Messages.m_("The blend “{0}” was created and uploaded to our servers", nameEditor.getText()))
                    .withProperty("blend-lot", createdBlend)
                    .withProperty("tag", "blends-tag")
                    .withProperty("action", showBlendAction)
                    .withProperty("hide-after", ToastNotificationController.TOAST_NOTIFICATION_DURATION)
                    .build(),
                "blend-created");
    }

    @Override
    protected void setRoastsToBlend(CsarConnection connection, List<Roast> roastsToBlend, AppModel appModel) {
        super.setRoastsToBlend(connection, roastsToBlend, appModel);
        // `showContentPane` is the completion callback for the lot load.
        loadLotsAsynchronously(connection, (WorkerStateEvent e) -> showContentPane(e));
    }

    private void setName(String name) {
        nameEditor.setText(name);
    }

    private void showContentPane(WorkerStateEvent e) {
        // The load result maps each roast to its lot and drives the row building below.
        Map<Roast, Lot> loadedLots = loadLotsTask.getValue();

        populateContentPanel(loadedLots);

        // Hides the info message box, shows the switch-dialog button and resizes the window to fit
        // the new rows.
        infoMessageBox.setVisible(false);
        openDifferentBlendDialog.setVisible(true);
        sizeWindowToScene();

        // If roasts with the same profile are to be blended and the blend has no name yet, use the profile name
        if (StringUtils.isBlank(nameEditor.getText())) {
            // Counts distinct profile ids. For example, roasts with profiles 7 and 7 give 1, so
            // the name comes from profile 7; profiles 7 and 8 give 2, so the name stays blank.
            long profiles = roastsToBlend.stream().mapToLong(Roast::getProfile).distinct().count();
            if (profiles == 1) {
                String profileName = appModel.getData().getProfiles()
                        .get(roastsToBlend.get(0).getProfile()).getName();
                nameEditor.setText(profileName);
            }
        }

        nameEditor.requestFocus();
    }

    private void populateContentPanel(Map<Roast, Lot> roastLotMap) {
        // Rows are numbered from 1, and each map entry gets the next number. Every row shares the
        // same `totalWeight` property.
        int row = 1;

        DoubleProperty totalWeight = new SimpleDoubleProperty(0);
        for (var entry : roastLotMap.entrySet()) {
            Roast roast = entry.getKey();
            Lot lot = entry.getValue();
            populateRow(row++, roast, lot, totalWeight);
        }

        // These lists are taken after every row has been populated, so the bindings below cover
        // all rows from `roastComponents`.
        List<MeasureEditor> editors = roastComponents.stream().map(RoastComponent::editor).toList();
        List<DirtyListener<String>> dirties = roastComponents.stream().map(RoastComponent::dirtyListener).toList();
        List<Validators.Validator> validators = roastComponents.stream().map(RoastComponent::validator).toList();

        // Sums the non-null editor values and recomputes whenever any editor's value property
        // changes. For example, 1.2 and 0.8 give 2.0.
        totalWeight.bind(Bindings.createDoubleBinding(
                () -> editors.stream().filter(e -> e.getValue() != null).mapToDouble(e -> e.getValue().doubleValue()).sum(),
                editors.stream().map(MeasureEditor::valueProperty).toArray(ObjectProperty[]::new)
        ));
        totalWeightLabel.textProperty().bind(Bindings.createStringBinding(
                () -> {
                    // The unit comes from the first lot's weight and is used to format the total.
                    Unit unit = roastLotMap.values().iterator().next().getWeight().getUnit();
                    double total = totalWeight.get();
                    // A total of zero or less shows a dash instead of a measure.
                    return total > 0 ? FORMAT.format(new Measure(total, unit)) : "–";
                },
                totalWeight
        ));

        // The guard skips binding `dirty` when there are no rows.
        if (!dirties.isEmpty()) {
            dirty.bind(Bindings.createBooleanBinding(
                    () -> dirties.stream().filter(BooleanPropertyBase::get).count() > 1,
                    dirties.toArray(SimpleBooleanProperty[]::new)));
        }

        if (!validators.isEmpty()) {
            // Chains one `isEqualTo(NONE)` check per row with `and`. For example, three validators
            // give NONE && NONE && NONE, so a single flagged row makes `weightsValid` false.
            BooleanBinding validAnd = validators.get(0).highlightProperty().isEqualTo(Validators.Status.NONE);
            for (int i = 1; i < validators.size(); i++) {
                validAnd = validAnd.and(validators.get(i).highlightProperty().isEqualTo(Validators.Status.NONE));
            }
            weightsValid.bind(validAnd);
        }
    }

    @FXML
    public void onBlendWithProfile(ActionEvent ignoredEvent) {
        // The original owner is read from the window's properties before
        // `cancelLoadAndCloseWindow` closes that window. It is then reused as the owner of the
        // profile blend window.
        Node owner = (Node) getScene().getWindow().getProperties().get(ORIGINAL_OWNER_KEY);
        cancelLoadAndCloseWindow();
        // Reopens the same roasts, connection and callback in the profile-based blend panel.
        BlendWithProfilePanel.showWindow(owner, connection, roastsToBlend, appModel, showBlendListView);
    }

    @FXML
    private void addAllAvailableWeight() {
        // Fires every row's add-available button, so each row applies its own handler, just as if
        // each button were clicked.
        roastComponents.stream().map(RoastComponent::addAvailableButton).forEach(Button::fire);
    }
}
