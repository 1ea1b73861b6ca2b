package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.model.notification.Subscription;
import com.pelviria.roastingintelligence.service.NotificationBusService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.lang3.Validate;

public abstract class AbstractNotificationController {

    /**
     * Keyed by topic and holds at most one subscription per topic. The synchronized wrapper also
     * locks computeIfAbsent, so concurrent subscribe calls for one topic call service.subscribe
     * only once.
     */
    private final Map<String, Subscription> subscriptions = Collections.synchronizedMap(new HashMap<>());


    /**
     * Returns the {@link Subscription} associated to the topic
     * @param topic the topic
     * @return the subscription, or {@code null} if not subscribed
     */
    public Subscription getSubscription(final String topic) {
        return subscriptions.get(topic);
    }

    /**
     * Subscribe handler to all topics specified
     * @param service the {@link NotificationBusService} instance
     * @param topics the topics to subscribe to
     */
    public void subscribe(final NotificationBusService service, final String... topics) {
        Objects.requireNonNull(service, "Null 'service' parameter");
        // Null elements are rejected before any topic is subscribed, so a bad array never leaves
        // the controller partly subscribed.
        Validate.noNullElements(topics, "Null element in 'topics' array at position %d");
        NotificationBusService.validateNotEmpty(topics);
        // A topic that is already present, either repeated in the array or from an earlier call,
        // keeps its existing subscription and gets no second consumer.
        Arrays.stream(topics).forEach(topic -> subscriptions.computeIfAbsent(topic, t -> service.subscribe(t, createConsumer(t))));
    }

    /**
     * Creates a new {@link Consumer<Notification>} to handle notifications for the specified topic.
     *
     * @param topic the topic
     * @return a new Consumer<Notification> to handle notifications
     */
    protected abstract Consumer<Notification> createConsumer(String topic);

}
