/*
 * Shared string constants for notifications: property keys used with
 * NotificationBuilder.withProperty and Notification.getProperty, topic names, and tag names.
 * Nothing here holds state. The class can be neither instantiated nor subclassed, so the constants
 * are reached only statically.
 */
package com.pelviria.roastingintelligence.model.notification;

public final class Notifications {

    /*
     *******************************************************************************
     ********************* Notification Properties *********************************
     *******************************************************************************
     */

    public static final String PROPERTY_ACTION = "action";
    /**
     * Each key in this group, including the one above, names an entry in a Notification's property
     * map. Keys must differ from one another, because the builder's HashMap keeps only the last
     * value put under a key. Values stored under them cannot be null, since the Notification
     * constructor copies the map with Map.copyOf.
     */
    public static final String PROPERTY_ACTION_CLOSE = "action-close";
    public static final String PROPERTY_AUTO_UPDATED_SUSPENDED = "auto-update-suspended";
    public static final String PROPERTY_BLEND_LOT = "blend-lot";
    public static final String PROPERTY_BLEND_LOT_COLLECTION = "blend-lot-collection";
    public static final String PROPERTY_EXCEPTION = "exception";
    public static final String PROPERTY_HIDE_AFTER = "hide-after";
    public static final String PROPERTY_OWNER_SCREEN = "owner-screen";
    public static final String PROPERTY_OWNER_WINDOW = "owner-window";
    public static final String PROPERTY_POSITION = "position";
    public static final String PROPERTY_PROGRESS = "progress";
    public static final String PROPERTY_SHOW_BOOLEAN_SUPPLIER = "show-boolean-supplier";
    public static final String PROPERTY_TAG = "tag";
    public static final String PROPERTY_VERSION_AVAILABLE = "version-available";
    public static final String PROPERTY_VERSION_CURRENT = "version-current";
    public static final String PROPERTY_VERSION_READY = "version-ready";
    public static final String PROPERTY_VERSION_UPDATE_NOT_FOUND = "version-update-not-found";

    /*
     *******************************************************************************
     ********************* Notification Topics *************************************
     *******************************************************************************
     */

    public static final String TOPIC_ALARM = "alarm";
    /**
     * The Notification class itself reads none of these topic names.
     */
    public static final String TOPIC_BETWEEN_BATCH = "between-batch";
    public static final String TOPIC_BLEND_CREATED = "blend-created";
    public static final String TOPIC_BLEND_COLLECTION_DOWNLOADED = "blend-collection-downloaded";
    public static final String TOPIC_ROASTING = "roasting";
    public static final String TOPIC_ROAST_BATCH_EDITING = "roast-batch-editing";
    public static final String TOPIC_SYSTEM_MESSAGE = "system-message";
    public static final String TOPIC_SYSTEM_STATUS_AMBIENT_TEMPERATURE = "system-status-ambient-temperature";
    public static final String TOPIC_SYSTEM_STATUS_CONNECTION = "system-status-connection";
    /**
     * This topic has a matching tag constant, SYSTEM_STATUS_CONNECTION_IMPORTANT_TAG, whose string
     * differs from this one only by the -tag suffix.
     */
    public static final String TOPIC_SYSTEM_STATUS_CONNECTION_IMPORTANT = "system-status-connection-important";
    public static final String TOPIC_SYSTEM_STATUS_DATA_RECEIVED = "system-status-data-received";
    public static final String TOPIC_SYSTEM_STATUS_SYNCHRONIZATION = "system-status-synchronization";
    public static final String TOPIC_SYSTEM_STATUS_SYNCHRONIZATION_DATE = "system-status-synchronization-date";
    public static final String TOPIC_SYSTEM_UPDATE = "system-update";
    public static final String TOPIC_SYSTEM_UPDATE_PROGRESS = "system-update-progress";

    /*
     *******************************************************************************
     ********************* Notification Topic Tags *********************************
     *******************************************************************************
     */

    public static final String BETWEEN_BATCH_TAG = "between-batch-tag";
    /**
     * Every tag name ends in -tag, so none equals a topic or property key string defined above.
     */
    public static final String BLENDS_TAG = "blends-tag";
    public static final String SYNCHRONIZATION_TAG = "synchronization-tag";
    public static final String SYSTEM_STATUS_MACHINE_DELETED_TAG = "system-status-machine-deleted-tag";
    public static final String SYSTEM_STATUS_MACHINE_INVALID_TAG = "system-status-machine-invalid-tag";
    public static final String SYSTEM_STATUS_PERMISSION_DENIED_TAG = "system-status-permission-denied-tag";
    public static final String SYSTEM_STATUS_CONNECTION_IMPORTANT_TAG = "system-status-connection-important-tag";

    /**
     * Private, together with the final class modifier, so Notifications serves only as a holder of
     * static constants.
     */
    private Notifications() {
        // Ensure that this class cannot be instantiated
    }
}
