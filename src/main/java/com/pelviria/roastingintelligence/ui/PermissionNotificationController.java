/*
 * Tracks which features the current user may use for the group of the selected machine and exposes
 * them as read-only properties. Static helpers check the RI permission for the selected machine or
 * for any group, and refresh the cached group members from the connection. Notifications on the
 * one supported topic are passed to the FX thread and handled by
 * NotificationHandler.updatePermittedFeatures. That method recomputes the four flags from the
 * cached permissions, refreshes the cache when needed, logs the first result and every change, and
 * reports to the callback. init must run before the first notification, or the handler throws.
 */
package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.model.notification.Notification;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Group;
import org.pelviria.roastingintelligence.model.GroupMember;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.remote.CsarConnection;

/**
 * Handles permission notifications.
 */
public class PermissionNotificationController extends AbstractNotificationController {
    private static final Log log = LogFactory.getLog(PermissionNotificationController.class);

    private final NotificationHandler handler = new NotificationHandler();

    /**
     * All four flags start true and hold until the first notification recomputes them.
     */
    private final BooleanProperty riPermissionGranted = new SimpleBooleanProperty(true);
    private final BooleanProperty markReferencePermissionGranted = new SimpleBooleanProperty(true);
    private final BooleanProperty blendPermissionGranted = new SimpleBooleanProperty(true);
    private final BooleanProperty taskModuleAvailable = new SimpleBooleanProperty(true);

    /**
     * Returns false for a null model, a machine without a group, or a group with no cached member.
     * updatePermittedFeatures instead treats a missing member as RI permitted.
     */
    public static boolean isRiPermissionGrantedForCurrentMachine(final AppModel appModel) {
        if (appModel == null) {
            return false;
        }

        String currentMachineGroupCode = null;
        final Machine selectedMachine = appModel.getSelectedMachine();
        if (selectedMachine != null && selectedMachine.getGroup() != null) {
            currentMachineGroupCode = selectedMachine.getGroup().getCode();
        }

        final GroupMember groupMember =
                currentMachineGroupCode != null ? appModel.getData().getGroupMembers().get(currentMachineGroupCode)
                        : null;
        if (groupMember != null) {
            return groupMember.getPermissions().contains("roastRoastingIntelligence");
        }

        return false;
    }

    /**
     * This checks if the current user has access to the RI module for any group he is a member of.
     *
     * @param appModel
     *            the current application model.
     * @param connection
     *            the connection to pelviria.
     * @return {@code true} if the current user is granted access to the RI for any of the groups he is a member of,
     *         or if the permissions could not be evaluated; {@code false} otherwise.
     */
    public static boolean isAnyRiPermissionGranted(final AppModel appModel, final CsarConnection connection) {
        // Groups with no cached member are skipped. Any exception, including one from a null
        // connection or model data, is logged and yields true.
        try {
            final Collection<Group> groups = connection.getGroups();
            if (groups.isEmpty()) {
                return false;
            } else {
                final Map<String, GroupMember> groupMembers = appModel.getData().getGroupMembers();
                return groups.stream().filter(group -> groupMembers.containsKey(group.getCode()))
                        .map(group -> groupMembers.get(group.getCode()))
                        .anyMatch(groupMember -> groupMember.getPermissions().contains("roastRoastingIntelligence"));
            }
        } catch (final Exception ex) {
            // just return true if we cannot determine anything useful
            log.warn("Problems evaluating permissions", ex);
            return true;
        }
    }

    /**
     * This replaces the cached group members with the current user's membership in each of his groups.
     *
     * @param appModel
     *            the current application model to update the members on.
     * @param connection
     *            the current connection to pelviria.
     */
    public static void updateGroupsMembers(final AppModel appModel, final CsarConnection connection) {
        // Replaces the whole map, keyed by group code, with one connection lookup per group.
        // Duplicate codes or a null member make toMap throw; the exception is caught and logged,
        // and the old cache stays. Nothing changes when getData() is null.
        try {
            final Collection<Group> groups = connection.getGroups();
            if (groups.isEmpty()) {
                log.warn("User does not belong to any group!");
            } else if (appModel.getData() != null) {
                // store the members of each granted group
                appModel.getData().setGroupMembers(groups.stream().map(Group::getCode)
                        .collect(Collectors.toMap(c -> c, connection::getCurrentUserGroupMember)));
            }
        } catch (final Exception ex) {
            // don't terminate the app for something like group membership sync but log
            log.warn("Problems syncing group members", ex);
        }
    }

    @Override
    protected Consumer<Notification> createConsumer(final String topic) {
        // Only this topic is supported; any other throws IllegalArgumentException when the
        // consumer is created.
        switch (topic) {
            case "system-status-data-received":
                final Consumer<Notification> consumer = handler::updatePermittedFeatures;
                // Callers on other threads return at once, and the notification is handled later
                // on the FX thread.
                return n -> Platform.runLater(() -> consumer.accept(n));
            default:
                throw new IllegalArgumentException("Unknown topic: " + topic);
        }
    }

    /**
     * Must be called before any notification arrives, since the handler throws while appModel is
     * null.
     */
    public void init(final AppModel appModel, final CsarConnection connection,
            final Consumer<Boolean> onPermissionChanged) {
        handler.init(appModel, connection, onPermissionChanged);
    }

    public ReadOnlyBooleanProperty blendPermissionGrantedProperty() {
        return blendPermissionGranted;
    }

    public ReadOnlyBooleanProperty markReferencePermissionGrantedProperty() {
        return markReferencePermissionGranted;
    }

    public ReadOnlyBooleanProperty riPermissionGrantedProperty() {
        return riPermissionGranted;
    }

    public ReadOnlyBooleanProperty taskModuleAvailableProperty() {
        return taskModuleAvailable;
    }

    public NotificationHandler getHandler() {
        return handler;
    }

    /**
     * Handles permission notifications.
     */
    public final class NotificationHandler {
        private AppModel appModel;
        private CsarConnection connection;
        private Consumer<Boolean> onPermissionChanged;
        private boolean initialized = false;

        public void updatePermittedFeatures(final Notification notification) {
            if (appModel == null) {
                throw new IllegalStateException("PermissionNotificationController was not initialized");
            }

            String currentMachineGroupCode = null;
            final Machine selectedMachine = appModel.getSelectedMachine();
            if (selectedMachine != null && selectedMachine.getGroup() != null) {
                currentMachineGroupCode = selectedMachine.getGroup().getCode();
            }

            // With no cached member, RI stays permitted and the other three stay denied. They are
            // granted only when RI is granted.
            boolean riPermitted = true;
            boolean markRoastAsReferencePermitted = false;
            boolean blendPermitted = false;
            boolean tasksPermitted = false;
            final GroupMember groupMember =
                    currentMachineGroupCode != null ? appModel.getData().getGroupMembers().get(currentMachineGroupCode)
                            : null;
            if (groupMember != null) {
                final Collection<String> permissions = groupMember.getPermissions();
                riPermitted = permissions.contains("roastRoastingIntelligence");
                if (riPermitted) {
                    markRoastAsReferencePermitted = permissions.contains("roastRoastingIntelligenceMarkReference");
                    blendPermitted = permissions.contains("roastRoastingIntelligenceBlend");
                    tasksPermitted = groupMember.getModules().contains("task");
                }
            }
            // A refresh here changes only the cache, so the flags computed above come from the old
            // data until the next notification.
            if (groupMember == null || !riPermitted) {
                // only update group members if we really need the information
                updateGroupsMembers(appModel, connection);
            }
            // The changes are computed before the setters run, because the sets overwrite the old
            // values.
            final boolean riPermissionChanged = riPermissionGranted.get() != riPermitted;
            final boolean markReferencePermissionChanged = markReferencePermissionGranted.get() != markRoastAsReferencePermitted;
            final boolean blendPermissionChanged = blendPermissionGranted.get() != blendPermitted;
            final boolean taskModuleChanged = taskModuleAvailable.get() != tasksPermitted;
            riPermissionGranted.set(riPermitted);
            markReferencePermissionGranted.set(markRoastAsReferencePermitted);
            blendPermissionGranted.set(blendPermitted);
            taskModuleAvailable.set(tasksPermitted);
            // Logs the first completed run and any run where at least one flag changed.
            if (!initialized || riPermissionChanged || markReferencePermissionChanged || blendPermissionChanged
                    || taskModuleChanged) {
                log.info(MessageFormat.format("Permissions for group {0} ({1}):\n"
                                + "\t     RI Access: {2}\n"
                                + "\tMark Reference: {3}\n"
                                + "\tBlend Creation: {4}\n"
                                + "\t   Task module: {5}",
                        currentMachineGroupCode,
                        groupMember != null ? groupMember.getUsername() : "unknown",
                        riPermitted ? "granted" : "denied",
                        markRoastAsReferencePermitted ? "granted" : "denied",
                        blendPermitted ? "granted" : "denied",
                        tasksPermitted ? "available" : "not available"));
            }
            // The callback fires on every notification with the RI flag, even when nothing
            // changed.
            if (onPermissionChanged != null) {
                onPermissionChanged.accept(riPermitted);
            }
            // Set only after a full run, so an exception earlier in the method keeps the next run
            // counted as the first.
            initialized = true;
        }

        private void init(final AppModel appModel, final CsarConnection connection,
                final Consumer<Boolean> onPermissionChanged) {
            this.appModel = appModel;
            this.connection = connection;
            this.onPermissionChanged = onPermissionChanged;
        }
    }
}
