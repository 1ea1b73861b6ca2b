/*
 * A notification value with final fields for type, title, message, date, an optional JavaFX
 * BooleanBinding, a prerequisite Runnable with its submission flag, and a string-keyed property
 * map. Instances are made only through NotificationBuilder. The static of(...) shortcuts and
 * builder() fill a builder, and build() hands it to the package-private constructor, which copies
 * each builder field once. The same builder can keep changing and be built again, because each
 * built Notification holds its own snapshot of the properties.
 */
package com.pelviria.roastingintelligence.model.notification;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javafx.beans.binding.BooleanBinding;

import org.apache.commons.collections4.IterableUtils;

public class Notification {

    /**
     * Uses NONE as the type, so of(message) and of(title, message) also produce NONE
     * notifications.
     */
    public static NotificationBuilder builder() {
        return builder(NotificationType.NONE);
    }

    public static NotificationBuilder builder(NotificationType type) {
        // A null type fails here, before any builder exists, so the type of a built Notification
        // is never null.
        Objects.requireNonNull(type, "Null 'type' parameter");
        return new NotificationBuilder(type);
    }

    public static Notification of(String message) {
        return builder().withMessage(message).build();
    }

    public static Notification of(NotificationType type, String message) {
        return builder(type).withMessage(message).build();
    }

    public static Notification of(String title, String message) {
        return builder().withTitle(title).withMessage(message).build();
    }

    public static Notification of(NotificationType type, String title, String message) {
        return builder(type).withTitle(title).withMessage(message).build();
    }

    private final BooleanBinding binding;
    private final Date date;
    private final String message;
    private final Runnable prerequisite;
    private final boolean prerequisiteOnSubmission;
    private final String title;
    private final NotificationType type;
    private final Map<String, Object> properties;

    /*
     ************************************************************************************
     ********************** Constructor *************************************************
     ************************************************************************************
     */

    Notification(NotificationBuilder builder) {
        type = builder.type;
        binding = builder.binding;
        date = builder.date;
        message = builder.message;
        prerequisite = builder.prerequisite;
        prerequisiteOnSubmission = builder.prerequisiteOnSubmission;
        title = builder.title;
        // Map.copyOf gives an unmodifiable snapshot, so later withProperty calls on the same
        // builder do not reach this instance. It throws NullPointerException if any key or value
        // is null, so withProperty(key, null) makes build() fail.
        properties = Map.copyOf(builder.properties);
    }

    /*
     ************************************************************************************
     ********************** Getters *****************************************************
     ************************************************************************************
     */

    public BooleanBinding getBinding() {
        return binding;
    }

    public Date getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }

    public Runnable getPrerequisite() {
        return prerequisite;
    }

    public boolean isPrerequisiteOnSubmission() {
        return prerequisiteOnSubmission;
    }

    /**
     * Returns the unmodifiable copy made in the constructor, so put or remove on it throws
     * UnsupportedOperationException.
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    public <T> T getProperty(Class<T> type, String key) {
        // Yields null when the key is absent and throws ClassCastException when the stored value
        // is not a T, for example getProperty(String.class, key) on a stored Integer.
        return type.cast(properties.get(key));
    }

    public <T> T getProperty(Class<T> type, String key, T defaultValue) {
        // The default is used only when the key is missing, never for a stored null, since the
        // copied map cannot hold nulls. The default goes through the same cast.
        return type.cast(properties.getOrDefault(key, defaultValue));
    }

    public String getTitle() {
        return title;
    }

    public NotificationType getType() {
        return type;
    }

    @Override
    public String toString() {
        // Lists only the property keys, not their values. Argument 3 is formatted twice, once as a
        // short date and once as a short time.
        return MessageFormat.format("Notification of type: {0}\n" +
                "\t     Title: {1}\n" +
                "\t   Message: {2}\n" +
                "\t      Date: {3,date,short} {3,time,short}\n" +
                "\tProperties: {4}",
                type, title, message, date, IterableUtils.toString(properties.keySet()));
    }

    /*
     ******************************************************************************
     ********************** Builder ***********************************************
     ******************************************************************************
     */

    public static class NotificationBuilder {

        private BooleanBinding binding;
        private final Map<String, Object> properties = new HashMap<>();
        /**
         * Set when the builder is created, not when build() runs, so a builder built five minutes
         * after creation keeps its creation time unless withDate overrides it.
         */
        private Date date = new Date();
        private String message;
        private Runnable prerequisite;
        private boolean prerequisiteOnSubmission = false;
        private String title;
        private final NotificationType type;

        NotificationBuilder(NotificationType type) {
            this.type = type;
        }

        public Notification build() {
            return new Notification(this);
        }

        public NotificationBuilder withBinding(BooleanBinding binding) {
            this.binding = binding;
            return this;
        }

        public NotificationBuilder withDate(Date date) {
            this.date = date;
            return this;
        }

        public NotificationBuilder withMessage(String message) {
            this.message = message;
            return this;
        }

        public NotificationBuilder withPrerequisite(Runnable prerequisite) {
            this.prerequisite = prerequisite;
            return this;
        }

        public NotificationBuilder withPrerequisiteOnSubmission(boolean onSubmission) {
            prerequisiteOnSubmission = onSubmission;
            return this;
        }

        public NotificationBuilder withProperty(String key, Object value) {
            // HashMap.put replaces an earlier value under the same key, so the last withProperty
            // call for a key wins.
            properties.put(key, value);
            return this;
        }

        public NotificationBuilder withTitle(String title) {
            this.title = title;
            return this;
        }
    }
}
