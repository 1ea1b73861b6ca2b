/*
 * Severity categories for Notification; builder() without a type uses NONE.
 */
package com.pelviria.roastingintelligence.model.notification;

public enum NotificationType {
    NONE, INFO, SUCCESS, WARNING, ERROR;

}
