/*
 * Routes system notifications from the bus into the system sidebar and its toolbar button on the
 * JavaFX thread. createConsumer maps each topic to one method of a single shared handler and wraps
 * it in Platform.runLater. control must run before notifications arrive, because every update
 * method except updateUpdaterStatus dereferences systemSidebar without a null check. The handler
 * turns each notification into label text, icons and style classes, and keeps three flags
 * (disconnected, not synchronized, update detected). A binding folds those flags into one global
 * status, and each change of that status restyles the button and tag, retitles the sidebar and,
 * for ERROR, publishes a toast back onto the bus.
 */
package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.exception.TokenRefreshException;
import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.model.notification.NotificationType;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.layout.SystemSidebar;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;

import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.ProcessingException;
import jakarta.ws.rs.WebApplicationException;

import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.shape.Circle;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.controlsfx.control.action.Action;
import org.controlsfx.control.action.ActionUtils;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.util.Messages;
import org.girod.javafx.svgimage.SVGImage;

/**
 * Every topic's consumer calls the same handler instance, so all topics share its flags, widgets
 * and cached version text.
 */
public class SystemNotificationController extends AbstractNotificationController {

    private static final Log log = LogFactory.getLog(SystemNotificationController.class);

    /**
     * getHandler exposes this instance so other code can observe the global status it computes.
     */
    private final NotificationHandler handler = new NotificationHandler();

    /**
     * An unknown topic throws when the consumer is created, not when a notification is delivered.
     */
    @Override
    protected Consumer<Notification> createConsumer(String topic) {
        Consumer<Notification> consumer = switch (topic) {
            case "system-status-connection" -> handler::updateConnectionStatus;
            case "system-status-ambient-temperature" -> handler::updateAmbientTemperatureStatus;
            case "system-status-data-received" -> handler::updateSynchronizationStatusIcon;
            case "system-status-synchronization" -> handler::updateSynchronizationStatus;
            case "system-status-synchronization-date" -> handler::updateSynchronizationDateStatus;
            case "system-update" -> handler::updateUpdaterStatus;
            case "system-update-progress" -> handler::updateUpdaterProgressStatus;
            default -> throw new IllegalArgumentException("Unknown topic: " + topic);
        };

        // Bus threads never touch nodes directly: each notification is posted to the FX
        // application thread, and runLater executes posted runnables in the order they were
        // submitted.
        return n -> Platform.runLater(() -> consumer.accept(n));
    }

    /**
     * Only stores the widgets and wires bindings inside the handler; calling it twice would
     * register the listener and bindings again.
     */
    public void control(Button systemSidebarButton, Label systemNotificationTag, SystemSidebar systemSidebar,
                        Runnable checkForUpdate, String loggedInUser) {
        handler.init(systemSidebarButton, systemNotificationTag, systemSidebar, checkForUpdate, loggedInUser);
    }

    public NotificationHandler getHandler() {
        return handler;
    }

    public static final class NotificationHandler {

        private static final String STATUS_401 = Messages.m_("You are not authorized. Please restart the application and log in again.");
        private static final String STATUS_403 = Messages.m_("Permission denied. Contact your group administrator and verify that you have access to the group.");
        private static final String STATUS_500 = Messages.m_("The application cannot be synchronized. Please contact our support team.");
        private static final String STATUS_UNKNOWN_HOST = Messages.m_("The application cannot be synchronized as our servers are unreachable. Check your internet connection or try again later.");
        /**
         * Any HTTP status that is not 401, 403 or in the 5xx range reuses the 5xx text, for
         * example 404.
         */
        private static final String FAILOVER_STATUS = STATUS_500;

        private static final String AUTHORIZATION_FAILED_MESSAGE = Messages.m_("Authorization failed! Please try to login again.") + "\n\n" + Messages.m_("Hint: Credentials are the same as for the Pelviria web platform.");
        private static final String SESSION_EXPIRED_MESSAGE = Messages.m_("Your session has expired or is invalid!\nPlease log in again to restore connectivity.");

        private static final String ERROR_STYLE_CLASS = "error";
        private static final String INFO_STYLE_CLASS = "info";
        private static final String WARNING_STYLE_CLASS = "warning";
        private static final String HIGHLIGHTED_STYLE_CLASS = "highlighted";
        private static final String SEMI_TRANSPARENT_ICON_STYLE_CLASS = "icon--semi-transparent";

        private static final String CONNECTION_HELP_URL = "https://help.vendor.example/en/knowledge/connecting-your-roast-machine";

        /**
         * Starts true, so once init binds globalStatus the first computed value is ERROR until a
         * non-error connection notification clears it.
         */
        private final BooleanProperty disconnected = new SimpleBooleanProperty(true);
        private final BooleanProperty notSynchronized = new SimpleBooleanProperty(false);
        private final BooleanProperty updateDetected = new SimpleBooleanProperty(false);

        /**
         * Stays NONE until init binds it; after that it is read-only in practice, and set() would
         * throw on a bound property.
         */
        private final ObjectProperty<NotificationType> globalStatus = new SimpleObjectProperty<>(NotificationType.NONE);

        /**
         * NONE yields null, so passing the result to setGraphic clears any previous icon.
         */
        private static Node createIcon(NotificationType type) {
            return switch (type) {
                case INFO -> Icon.INFO.load("icon--info");
                case SUCCESS -> Icon.SUCCESS.load("icon--success");
                case WARNING -> Icon.WARNING.load("icon--warning");
                case ERROR -> Icon.ERROR.load("icon--error");
                case NONE -> null;
            };
        }

        /**
         * Builds the small badge for the toolbar tag at 0.75 scale; SUCCESS and NONE return null,
         * which leaves the tag without a graphic.
         */
        private static Node createTagIcon(NotificationType type) {
            SVGImage icon = switch (type) {
                case INFO -> Icon.INFO.load("icon--info", .75);
                case WARNING -> Icon.WARNING.load("icon--warning", .75);
                case ERROR -> Icon.ERROR.load("icon--error", .75);
                case SUCCESS, NONE -> null;
            };

            if (icon != null) {
                // The circle has radius 10 and is centred on the Group's origin, so it spans -10
                // to 10 on each axis; shifting the icon by -8 on both axes pulls it up and left so
                // it overlaps the circle.
                Circle circle = new Circle(10);
                circle.getStyleClass().add("system-sidebar-tag");
                circle.getStyleClass().add(switch (type) {
                    case INFO -> NotificationHandler.INFO_STYLE_CLASS;
                    case WARNING -> NotificationHandler.WARNING_STYLE_CLASS;
                    case ERROR -> NotificationHandler.ERROR_STYLE_CLASS;
                    case SUCCESS, NONE -> "";
                });

                icon.setTranslateX(-8);
                icon.setTranslateY(-8);

                return new Group(circle, icon);
            }

            return null;
        }

        /**
         * These four are assigned once by init and read by every update method afterwards.
         */
        private Button systemSidebarButton;
        private Label systemNotificationTag;
        private SystemSidebar systemSidebar;
        private Runnable checkForUpdate;

        /**
         * Cached across notifications, so a later updater notification without version-current
         * still shows the last known version.
         */
        private String currentVersion;

        /**
         * Kept so that a newer updater notification can cancel a pending hide of the not-found tag
         * before scheduling its own.
         */
        private ScheduledFuture<?> hideUpdateNotFoundTagTask;

        /**
         * ERROR highlights the label and sets disconnected, which drives globalStatus to ERROR;
         * any other type removes one highlight class and clears the flag.
         */
        public void updateConnectionStatus(Notification n) {
            NotificationType type = n.getType();

            Label connectionStatus = systemSidebar.getConnectionStatus();
            connectionStatus.setGraphic(createIcon(type));
            connectionStatus.setText(n.getMessage());
            if (type == NotificationType.ERROR ) {
                connectionStatus.getStyleClass().add(HIGHLIGHTED_STYLE_CLASS);
            } else {
                connectionStatus.getStyleClass().remove(HIGHLIGHTED_STYLE_CLASS);
            }

            // The ambient reading is hidden on every connection change and shown again only by the
            // next ambient-temperature notification.
            systemSidebar.getAmbientTemperatureStatus().setVisible(false);

            disconnected.set(type == NotificationType.ERROR);
        }

        /**
         * Shows the latest reading text and makes the label visible again after a connection
         * change hid it.
         */
        public void updateAmbientTemperatureStatus(Notification n) {
            Label ambientTemperatureStatus = systemSidebar.getAmbientTemperatureStatus();
            ambientTemperatureStatus.setVisible(true);
            ambientTemperatureStatus.setText(n.getMessage());
        }

        /**
         * WARNING highlights the label and sets notSynchronized, which raises globalStatus to
         * WARNING unless disconnected is also set.
         */
        public void updateSynchronizationStatus(Notification n) {
            NotificationType type = n.getType();

            Label synchronizationStatus = systemSidebar.getSynchronizationStatus();
            synchronizationStatus.setGraphic(createIcon(type));
            if (type == NotificationType.WARNING ) {
                synchronizationStatus.getStyleClass().add(HIGHLIGHTED_STYLE_CLASS);
            } else {
                synchronizationStatus.getStyleClass().remove(HIGHLIGHTED_STYLE_CLASS);
            }

            // Without an exception property the warning box keeps its previous text; that box is
            // visible only while globalStatus is WARNING.
            Throwable t = n.getProperty(Throwable.class, "exception");
            if (t != null) {
                systemSidebar.getWarningStatusMessage().setText(messageFor(t));
            }

            notSynchronized.set(type == NotificationType.WARNING);
        }

        /**
         * Fired for received data: forces the SUCCESS icon whatever the notification type, without
         * changing the text or the notSynchronized flag.
         */
        public void updateSynchronizationStatusIcon(Notification n) {
            Label synchronizationStatus = systemSidebar.getSynchronizationStatus();
            synchronizationStatus.setGraphic(createIcon(NotificationType.SUCCESS));
        }

        /**
         * Changes only the text, leaving the icon set by the status or data-received topics.
         */
        public void updateSynchronizationDateStatus(Notification n) {
            Label synchronizationStatus = systemSidebar.getSynchronizationStatus();
            synchronizationStatus.setText(n.getMessage());
        }

        /**
         * Returns early because updater notifications can arrive before control has supplied the
         * sidebar.
         */
        public void updateUpdaterStatus(Notification n) {
            if (systemSidebar == null) {
                return;
            }

            NotificationType type = n.getType();

            Label updateTitle = systemSidebar.getUpdateTitle();
            updateTitle.setGraphic(createIcon(type));
            updateTitle.setText(n.getTitle());

            // Missing properties fall back to false here; version-current may be absent, in which
            // case the cached text is kept.
            boolean updateNotFound = n.getProperty(Boolean.class, "version-update-not-found", false);
            String version = n.getProperty(String.class, "version-current");
            if (version != null) {
                // With version-current "2.3 " the trimmed value is substituted, giving "Currently
                // on RI 2.3".
                currentVersion = Messages.m_("Currently on {0}", "RI " + version.trim());
            }
            TextFlow currentVersionTextFlow = systemSidebar.getCurrentVersionTextFlow();
            currentVersionTextFlow.setVisible(false);
            HBox updateNotFoundTag = systemSidebar.getUpdateNotFoundTag();

            Label updateDescription = systemSidebar.getUpdateDescription();
            updateDescription.setText(n.getMessage());
            updateDescription.setVisible(StringUtils.isNotBlank(n.getMessage()));

            Button updateActionButton = systemSidebar.getUpdateActionButton();
            // Hidden first, and shown again only when the notification carries an action.
            updateActionButton.setVisible(false);
            Action action = n.getProperty(Action.class, "action");
            if (action != null) {
                ActionBuilder.configureButton(action, updateActionButton, ActionUtils.ActionTextBehavior.SHOW);
                updateActionButton.setVisible(true);
            }

            // cancel(false) does not interrupt a hide that is already running; the tag is hidden
            // at once so an older notification's tag does not linger.
            if (hideUpdateNotFoundTagTask != null) {
                hideUpdateNotFoundTagTask.cancel(false);
                updateNotFoundTag.setVisible(false);
            }
            // A successful check that found no update shows the tag for 10 seconds, then hides it
            // and reveals the action button.
            if (type == NotificationType.SUCCESS && updateNotFound) {
                updateNotFoundTag.setVisible(true);
                hideUpdateNotFoundTagTask = PlatformScheduler.schedule(() -> {
                    updateNotFoundTag.setVisible(false);
                    updateActionButton.setVisible(true);
                }, 10, TimeUnit.SECONDS);
            }

            if (currentVersion != null) {
                currentVersionTextFlow.getChildren().clear();
                String availableVersion = n.getProperty(String.class, "version-available");
                String readyVersion = n.getProperty(String.class, "version-ready");
                // version-available takes precedence over version-ready when both are present. For
                // example, available "2.4" with cached current "Currently on RI 2.3" renders "RI
                // 2.4 available" followed by the muted text " (Currently on RI 2.3)".
                if (availableVersion != null || readyVersion != null) {
                    if (availableVersion != null) {
                        currentVersionTextFlow.getChildren().add(new Text(Messages.m_("RI {0} available", availableVersion)));
                    } else {
                        currentVersionTextFlow.getChildren().add(new Text(Messages.m_("RI {0} available", readyVersion)));
                    }

                    Text currentVersionText = new Text(" (" + currentVersion + ")");
                    currentVersionText.getStyleClass().add("text-muted");
                    currentVersionTextFlow.getChildren().add(currentVersionText);
                } else {
                    currentVersionTextFlow.getChildren().add(new Text(currentVersion));
                }
                currentVersionTextFlow.setVisible(true);
            }

            Boolean autoUpdateSuspended = n.getProperty(Boolean.class, "auto-update-suspended", false);
            // Suspension hides the action button even when an action was configured above, and
            // shows the suspended tag.
            if (autoUpdateSuspended != null && autoUpdateSuspended) {
                updateActionButton.setVisible(false);
                systemSidebar.getUpdateSuspendedTag().setVisible(true);
            }

            // Any status update hides the progress bar; progress notifications make it visible
            // again.
            systemSidebar.getProgressBar().setVisible(false);

            // Every type other than SUCCESS counts as a detected update, so globalStatus becomes
            // INFO when no higher flag is set.
            updateDetected.set(type != NotificationType.SUCCESS);
        }

        /**
         * A notification without a progress value is ignored.
         */
        public void updateUpdaterProgressStatus(Notification n) {
            Double progress = n.getProperty(Double.class, "progress");
            if (progress == null) {  // safety null check
                return;
            }

            // Once the bar reaches 1.0, later values no longer change it.
            if (systemSidebar.getProgressBar().getProgress() < 1.0) {
                systemSidebar.getProgressBar().setProgress(progress);
                systemSidebar.getProgressBar().setVisible(true);
            }

            // Every notification at or above 1.0 schedules its own background run of the
            // checkForUpdate callback, one second later.
            if (progress >= 1.0) {
                PlatformScheduler.scheduleBackgroundTask(checkForUpdate, 1000, TimeUnit.MILLISECONDS);
            }
        }

        /**
         * Returns the property typed as read-only, so callers can listen to it but not set it.
         */
        public ReadOnlyObjectProperty<NotificationType> globalStatusProperty() {
            return globalStatus;
        }

        public NotificationType getGlobalStatus() {
            return globalStatus.get();
        }

        private void init(Button systemSidebarButton, Label systemNotificationTag, SystemSidebar systemSidebar, Runnable checkForUpdate, String loggedInUser) {
            this.systemSidebarButton = systemSidebarButton;
            this.systemNotificationTag = systemNotificationTag;
            this.systemSidebar = systemSidebar;
            this.checkForUpdate = checkForUpdate;

            // Removing the default "button" style class drops JavaFX's standard button styling
            // from the sidebar toggle.
            systemSidebarButton.getStyleClass().remove("button");

            MessageBox warningStatusMessage = systemSidebar.getWarningStatusMessage();
            warningStatusMessage.setGraphic(null);
            MessageBox errorStatusMessage = systemSidebar.getErrorStatusMessage();
            errorStatusMessage.setGraphic(null);
            errorStatusMessage.setText(Messages.m_("<b>Some troubleshooting steps</b>\n\nCheck the physical connection between the roasting machine and the computer.\n\nIf the problem persists, submit a ticket using the Support sidebar (log files will be attached automatically), or visit <a href=\"{0}\">the following link</a>.", CONNECTION_HELP_URL));

            // The listener is added before bind, so binding fires it right away with the initial
            // ERROR; the title, the button and the toast then reflect the starting state.
            globalStatus.addListener((observable, oldStatus, newStatus) -> {
                updateSystemStatusTitle(newStatus);
                updateSystemSidebarButton(newStatus);
                showToastNotification(newStatus);
            });

            // Priority is ERROR over WARNING over INFO over NONE. For example, disconnected false,
            // notSynchronized true and updateDetected true gives WARNING. SUCCESS is never
            // produced.
            globalStatus.bind(Bindings.<NotificationType>createObjectBinding(() -> {
                if (disconnected.get()) {
                    return NotificationType.ERROR;
                }
                if (notSynchronized.get()) {
                    return NotificationType.WARNING;
                }
                if (updateDetected.get()) {
                    return NotificationType.INFO;
                }
                return NotificationType.NONE;
            }, disconnected, notSynchronized, updateDetected));

            // Each message box shows only while the global status matches its severity, so only
            // one of them is visible at a time.
            errorStatusMessage.visibleProperty().bind(globalStatus.isEqualTo(NotificationType.ERROR));
            warningStatusMessage.visibleProperty().bind(globalStatus.isEqualTo(NotificationType.WARNING));

            systemSidebar.getLoggedInUser().setText(loggedInUser);
            systemSidebar.getLoggedInUser().setGraphic(JavaFxUtil.squareImage(Icon.USER.load()));
        }

        /**
         * Checks run in order and the first match wins. indexOfThrowable and throwableOfThrowable
         * search the whole cause chain but match only the exact class, not subclasses. Each result
         * is "<b>title</b>" followed by a blank line and the detail text.
         */
        private String messageFor(Throwable t) {
            String format = "<b>{0}</b>\n\n{1}";
            String title = Messages.m_("Synchronization failed");

            if (ExceptionUtils.indexOfThrowable(t, NotAuthorizedException.class) >= 0) {
                return MessageFormat.format(format, title, AUTHORIZATION_FAILED_MESSAGE);
            }

            if (ExceptionUtils.indexOfThrowable(t, TokenRefreshException.class) >= 0) {
                return MessageFormat.format(format, title, SESSION_EXPIRED_MESSAGE);
            }

            if (ExceptionUtils.indexOfThrowable(t, WebApplicationException.class) >= 0) {
                WebApplicationException waex = ExceptionUtils.throwableOfThrowable(t, WebApplicationException.class);
                // With a response, the status picks the text: 401 and 403 have their own texts,
                // 500 to 599 use the 5xx text, and anything else uses the fallback text.
                if (waex.getResponse() != null) {
                    int status = waex.getResponse().getStatus();
                    if (status == 401) {
                        return MessageFormat.format(format, title, STATUS_401);
                    } else if (status == 403) {
                        return MessageFormat.format(format, title, STATUS_403);
                    } else if (status >= 500 && status < 600) {
                        return MessageFormat.format(format, title, STATUS_500);
                    } else {
                        return MessageFormat.format(format, title, FAILOVER_STATUS);
                    }
                } else {
                    // Without a response there is no status to map, so the cause is logged and the
                    // exception's own localized message is shown.
                    logFailoverMessage(t);
                    return MessageFormat.format(format, title, waex.getLocalizedMessage());
                }
            }

            if (ExceptionUtils.indexOfThrowable(t, ProcessingException.class) >= 0) {
                // An UnknownHostException anywhere in the chain means the host could not be
                // resolved, and the unreachable-servers text is shown.
                if (ExceptionUtils.indexOfThrowable(t, UnknownHostException.class) >= 0) {
                    return MessageFormat.format(format, title, STATUS_UNKNOWN_HOST);
                } else {
                    logFailoverMessage(t);
                    return MessageFormat.format(format, title, t.getLocalizedMessage());
                }
            }

            // Anything unmatched is logged and shows the outermost throwable's localized message.
            logFailoverMessage(t);
            return MessageFormat.format(format, title, t.getLocalizedMessage());
        }

        /**
         * Logs the exception class, the direct cause's class (or "-" when there is none) and the
         * message at warn level, only on paths that have no fixed text.
         */
        private void logFailoverMessage(Throwable t) {
            log.warn(MessageFormat.format("Failover used for exception: {0} [cause: {1}, message: {2}]",
                    t.getClass().getName(), t.getCause() != null ? t.getCause().getClass().getName() : "-", t.getMessage()));
        }

        /**
         * All three severity classes are removed and the tag is reset first, so only the new
         * status's styling remains.
         */
        private void updateSystemSidebarButton(NotificationType status) {
            systemSidebarButton.getStyleClass().remove(SystemNotificationController.NotificationHandler.ERROR_STYLE_CLASS);
            systemSidebarButton.getStyleClass().remove(SystemNotificationController.NotificationHandler.WARNING_STYLE_CLASS);
            systemSidebarButton.getStyleClass().remove(SystemNotificationController.NotificationHandler.INFO_STYLE_CLASS);

            systemNotificationTag.setText(null);
            systemNotificationTag.setGraphic(null);
            systemNotificationTag.setVisible(false);
            switch (status) {
                case INFO -> {
                    systemSidebarButton.getStyleClass().add(SystemNotificationController.NotificationHandler.INFO_STYLE_CLASS);
                    systemSidebarButton.setGraphic(Icon.LOGO_PELVIRIA_COLOR.load());
                    updateSystemNotificationTagIcon(status);
                }
                case WARNING -> {
                    systemSidebarButton.getStyleClass().add(SystemNotificationController.NotificationHandler.WARNING_STYLE_CLASS);
                    systemSidebarButton.setGraphic(Icon.LOGO_PELVIRIA.load(SystemNotificationController.NotificationHandler.SEMI_TRANSPARENT_ICON_STYLE_CLASS));
                    updateSystemNotificationTagIcon(status);
                }
                case ERROR -> {
                    systemSidebarButton.getStyleClass().add(SystemNotificationController.NotificationHandler.ERROR_STYLE_CLASS);
                    systemSidebarButton.setGraphic(Icon.LOGO_PELVIRIA.load(SystemNotificationController.NotificationHandler.SEMI_TRANSPARENT_ICON_STYLE_CLASS));
                    updateSystemNotificationTagIcon(status);
                }
                // NONE and SUCCESS fall through here: color logo, no severity class, and the tag
                // stays hidden.
                default -> {
                    systemSidebarButton.setGraphic(Icon.LOGO_PELVIRIA_COLOR.load());
                    updateSystemNotificationTagText(status);
                }
            }
        }

        private void updateSystemNotificationTagIcon(NotificationType status) {
            systemNotificationTag.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            systemNotificationTag.setGraphic(createTagIcon(status));
            systemNotificationTag.setVisible(true);
        }

        /**
         * Only switches the display mode; the caller has already cleared the text and graphic and
         * hidden the tag.
         */
        private void updateSystemNotificationTagText(NotificationType status) {
            systemNotificationTag.setContentDisplay(ContentDisplay.TEXT_ONLY);
        }

        private void updateSystemStatusTitle(NotificationType status) {
            switch (status) {
                case WARNING -> {
                    systemSidebar.getStatusTitle().setText(Messages.m_("Synchronization issues"));
                    systemSidebar.getStatusTitle().setGraphic(Icon.LOGO_PELVIRIA.load(SystemNotificationController.NotificationHandler.SEMI_TRANSPARENT_ICON_STYLE_CLASS));
                }
                case ERROR -> {
                    systemSidebar.getStatusTitle().setText(Messages.m_("Disruption encountered"));
                    systemSidebar.getStatusTitle().setGraphic(Icon.LOGO_PELVIRIA.load(SystemNotificationController.NotificationHandler.SEMI_TRANSPARENT_ICON_STYLE_CLASS));
                }
                // INFO, NONE and SUCCESS all show the operational title; a pending update does not
                // change it.
                default -> {
                    systemSidebar.getStatusTitle().setText(Messages.m_("Fully operational"));
                    systemSidebar.getStatusTitle().setGraphic(Icon.LOGO_PELVIRIA_COLOR.load());
                }
            }
        }

        /**
         * The listener fires only on a change of value, so one toast is published per transition
         * into ERROR.
         */
        private void showToastNotification(NotificationType status) {
            if (status == NotificationType.ERROR) {
                RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class).publish(
                        Notification.builder(NotificationType.ERROR)
                            .withTitle(Messages.m_("Machine connection lost"))
                            .withMessage(Messages.m_("Measurement readings cannot be displayed. Please check your machine hardware connection."))
                            .withProperty("tag", "system-status-connection-important-tag")
                            .withProperty("action", new ActionBuilder(Messages.m_("Open the System sidebar"), e -> {
                                    // The toast's action opens the sidebar by firing the same
                                    // button the user would click.
                                    systemSidebarButton.fire();
                                }).build())
                            .withProperty("show-boolean-supplier", (BooleanSupplier) () -> !systemSidebar.isVisible() || systemSidebar.isDetached())
                            .build(),
                        "system-status-connection-important");
            }
        }
    }
}
