/*
 * Routes two blend topics from the notification bus to the production sidebar. createConsumer
 * picks a handler method by topic name and wraps it so each notification is handed to the JavaFX
 * thread through Platform.runLater. control() must give the handler its sidebar before the first
 * notification is handled.
 */
package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.ui.layout.ProductionSidebar;

import java.util.Collection;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Lot;

public class BlendNotificationController extends AbstractNotificationController {

    private static final Log log = LogFactory.getLog(BlendNotificationController.class);

    private final NotificationHandler handler = new NotificationHandler();


    @Override
    protected Consumer<Notification> createConsumer(String topic) {
        // first find the notification consumer
        final Consumer<Notification> uiConsumer;
        // For example, "blend-created" maps to blendCreated, so a published blend lot is appended
        // to the sidebar's blend list on the JavaFX thread.
        switch (topic) {
            case "blend-created":
                uiConsumer = handler::blendCreated;
                break;
            case "blend-collection-downloaded":
                uiConsumer = handler::blendDownloaded;
                break;
            default:
                // When called from subscribe's computeIfAbsent, this exception propagates before
                // service.subscribe runs, so no subscription is recorded for that topic.
                throw new IllegalArgumentException("Unknown topic: " + topic);
        }
        // run the consumer on the JavaFX Application Thread
        return notification -> Platform.runLater(() -> uiConsumer.accept(notification));
    }

    public void control(ProductionSidebar productionSidebar) {
        handler.init(productionSidebar);
    }

    public NotificationHandler getHandler() {
        return handler;
    }

    /**
     * Methods of this class are executed on the JavaFX Application Thread.
     */
    public static final class NotificationHandler {

        /**
         * Set through init, via control; both handlers dereference it, so it must be set before
         * the first notification is handled.
         */
        private ProductionSidebar productionSidebar;


        /**
         * A notification without a "blend-lot" property is only logged, and the sidebar is left
         * unchanged.
         */
        public void blendCreated(Notification notification) {
            final Lot blendLot = notification.getProperty(Lot.class, "blend-lot");
            if (blendLot != null) {
                productionSidebar.addLotToBlendList(blendLot);
            } else {
                log.warn("Received blend created notification without blend lot: " + notification);
            }
        }

        public void blendDownloaded(Notification notification) {
            // The whole blend list is replaced with the downloaded lots; a missing property only
            // logs a warning.
            final Collection<Lot> blendLots = notification.getProperty(Collection.class, "blend-lot-collection");
            if (blendLots != null) {
                productionSidebar.setLotsToBlendList(blendLots);
            } else {
                log.warn("Received blends downloaded notification without blend lot list: " + notification);
            }
        }

        public void init(ProductionSidebar productionSidebar) {
            this.productionSidebar = productionSidebar;
        }

    }

}
