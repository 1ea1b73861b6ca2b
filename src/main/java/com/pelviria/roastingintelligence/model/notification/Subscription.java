/*
 * Two-method contract, dispose() and isDisposed(); no state or implementation is defined here.
 */
package com.pelviria.roastingintelligence.model.notification;

public interface Subscription {

    void dispose();

    boolean isDisposed();
}
