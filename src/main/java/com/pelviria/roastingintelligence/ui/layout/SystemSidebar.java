/*
 * Provides a detachable sidebar that shows connection, user, synchronization, ambient temperature,
 * error and warning status, plus an update section with version text, an action button, a progress
 * bar and two status tags. It fills none of these controls itself; the getters hand out the
 * injected controls so other code can set their content. When the sidebar becomes visible, it
 * hides the connection and synchronization toasts through the application's toast controller.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.ToastNotificationController;
import com.pelviria.roastingintelligence.ui.components.MessageBox;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.text.TextFlow;

import org.pelviria.roastingintelligence.RoastingIntelligenceApp;

public class SystemSidebar extends DetachableSidebar implements Initializable {

    @FXML
    private Label statusTitle;

    @FXML
    private Label connectionStatus;

    @FXML
    private Label loggedInUser;

    @FXML
    private Label synchronizationStatus;

    @FXML
    private Label ambientTemperatureStatus;

    @FXML
    private MessageBox errorStatusMessage;

    @FXML
    private MessageBox warningStatusMessage;

    @FXML
    private Label updateTitle;

    @FXML
    private TextFlow currentVersionTextFlow;

    @FXML
    private Label updateDescription;

    @FXML
    private Button updateActionButton;

    @FXML
    private ProgressBar progressBar;

    @FXML
    private HBox updateSuspendedTag;

    @FXML
    private HBox updateNotFoundTag;


    public SystemSidebar() {
        // initialize and the fields depend on the component loaded here.
        JavaFxUtil.loadComponent(this);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The parent's setup runs before the visibility listener and tooltips are added.
        super.initialize(location, resources);

        // once the system status becomes visible, hide the status toasts
        this.visibleProperty().addListener((observable, oldValue, newValue) -> {
            // Reacts only when the sidebar becomes visible; hiding it leaves the toasts unchanged.
            if (newValue) {
                ToastNotificationController tnc = RoastingIntelligenceApp.retrieveSingleton(ToastNotificationController.class);
                // The controller singleton may be unavailable, and in that case nothing is hidden.
                if (tnc != null) {
                    tnc.hide("system-status-connection-important-tag");
                    tnc.hide("synchronization-tag");
                }
            }
        });

        // configure tooltips
        JavaFxUtil.configureTooltips(this);
        JavaFxUtil.setDefaultLineSpacing(this);
    }

    /**
     * Each getter returns the live control, so changes callers make appear directly in the
     * sidebar.
     */
    public Label getConnectionStatus() {
        return connectionStatus;
    }

    public Label getAmbientTemperatureStatus() {
        return ambientTemperatureStatus;
    }

    public MessageBox getErrorStatusMessage() {
        return errorStatusMessage;
    }

    public Label getStatusTitle() {
        return statusTitle;
    }

    public Label getLoggedInUser() {
        return loggedInUser;
    }

    public Label getSynchronizationStatus() {
        return synchronizationStatus;
    }

    public MessageBox getWarningStatusMessage() {
        return warningStatusMessage;
    }

    public Label getUpdateTitle() {
        return updateTitle;
    }

    public TextFlow getCurrentVersionTextFlow() {
        return currentVersionTextFlow;
    }

    public Label getUpdateDescription() {
        return updateDescription;
    }

    public Button getUpdateActionButton() {
        return updateActionButton;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public HBox getUpdateSuspendedTag() {
        return updateSuspendedTag;
    }

    public HBox getUpdateNotFoundTag() {
        return updateNotFoundTag;
    }
}
