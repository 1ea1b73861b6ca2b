/*
 * Reports app start and roast lifecycle events to Segment through an Analytics client. Each
 * reported callback builds a property map and enqueues a TrackMessage named appOpened,
 * roastStarted, roastAborted or roastFinished, with clientId as the anonymous id. The building and
 * enqueueing happen inside PlatformScheduler.executeBackgroundTask. Forced and stopped roasts,
 * uploads and received tasks produce no event, and dataReceived only replaces the stored Data.
 */
package com.pelviria.roastingintelligence.remote;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.SystemProperties;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;
import com.segment.analytics.Analytics;
import com.segment.analytics.messages.TrackMessage;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.model.WorkerTask;

public class SegmentTracker implements RoastingListener, CsarDataListener {
    private static final String MAIN_USER_ID = "mainUserId";
    private static final String VERSION = "appVersion";
    private static final String DURATION = "roastDuration";

    /**
     * Needs no tracker instance. Unlike the constructor, it accepts a null userId and then simply
     * leaves mainUserId out.
     */
    public static void appOpened(Analytics analytics, String clientId, String userId) {
        PlatformScheduler.executeBackgroundTask(() -> {
            Map<String, String> properties = new HashMap<>();
            // System.getProperty returns null when the version property is unset; HashMap accepts
            // that, so appVersion is then stored as null.
            properties.put(VERSION, System.getProperty(SystemProperties.PROPERTY_VERSION));
            if (userId != null) {
                properties.put(MAIN_USER_ID, userId);
            }

            analytics.enqueue(
                TrackMessage
                    .builder("appOpened")
                    .anonymousId(clientId)
                    .properties(properties)
            );
        });
    }

    private final Analytics analytics;
    private final String clientId;
    private final String userId;
    /**
     * Volatile, so a Data set by dataReceived on one thread is visible to reads on other threads.
     */
    private volatile Data data;

    public SegmentTracker(Analytics analytics, String clientId, String userId, Data data) {
        Objects.requireNonNull(analytics, "analytics must not be null");
        Objects.requireNonNull(clientId, "clientId must not be null");
        // userId is mandatory here because every roast event puts it under mainUserId.
        Objects.requireNonNull(userId, "userId must not be null");
        Objects.requireNonNull(data, "data must not be null");
        this.analytics = analytics;
        this.clientId = clientId;
        this.userId = userId;
        this.data = data;
    }

    private Map<String, Object> extractRoastProperties(RoastingModel roastingModel) {
        Map<String, Object> properties = new HashMap<>();
        // Base map for all roast events, holding only mainUserId. It is a fresh HashMap on each
        // call, so callers can add keys without affecting other events.
        properties.put(MAIN_USER_ID, userId);
        return properties;
    }

    private Map<String, Object> extractRoastProgressProperties(RoastingModel roastingModel) {
        Map<String, Object> properties = extractRoastProperties(roastingModel);
        // Divides the roast duration by 1000; with an integral duration, 754300 becomes 754. This
        // runs inside the background task, so the duration is read when the task executes, not
        // when the callback fired.
        properties.put(DURATION, roastingModel.getRoast().getDuration() / 1000);
        return properties;
    }

    @Override
    public void dataReceived(Data data) {
        this.data = data;
    }

    @Override
    public void roastingStarted(RoastingModel roastingModel) {
        // Both the map building and the enqueue happen inside the scheduled task, which holds on
        // to roastingModel until it runs.
        PlatformScheduler.executeBackgroundTask(() -> {
            Map<String, Object> properties = extractRoastProperties(roastingModel);

            analytics.enqueue(
                TrackMessage
                    .builder("roastStarted")
                    .anonymousId(clientId)
                    .properties(properties)
            );
        });
    }

    /**
     * No event is sent for a forced roast.
     */
    @Override
    public void roastingForced(RoastingModel roastingModel) {
    }

    @Override
    public void roastingAborted(RoastingModel roastingModel) {
        PlatformScheduler.executeBackgroundTask(() -> {
            Map<String, Object> properties = extractRoastProgressProperties(roastingModel);

            analytics.enqueue(
                TrackMessage
                    .builder("roastAborted")
                    .anonymousId(clientId)
                    .properties(properties)
            );
        });
    }

    @Override
    public void roastingStopped(RoastingModel roastingModel) {
    }

    @Override
    public void roastingFinalized(RoastingModel roastingModel) {
        PlatformScheduler.executeBackgroundTask(() -> {
            Map<String, Object> properties = extractRoastProgressProperties(roastingModel);

            analytics.enqueue(
                TrackMessage
                    .builder("roastFinished")
                    .anonymousId(clientId)
                    .properties(properties)
            );
        });
    }

    @Override
    public void roastsUploaded(int count, Throwable exception) {
    }

    @Override
    public void tasksReceived(Collection<WorkerTask> tasks) {
    }
}
