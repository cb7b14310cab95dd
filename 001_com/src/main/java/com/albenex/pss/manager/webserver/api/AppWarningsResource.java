/*
 * Publishes the application monitor's warnings over REST to callers with the system status view
 * permission. It offers a newest-first snapshot, marking one warning as read, and feed
 * subscriptions. Each subscription registers as a monitor update listener when built. Its first
 * createEvent sends a full query of current warnings, and later events carry only the changes
 * collected by listener callbacks. createEvent and processChangedTarget are synchronized on the
 * subscription, which guards its maps and flags, and count subscriptions send just the number of
 * visible warnings, and only when it changes.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.monitor.AppMonitorUpdateEvent;
import com.albenex.pss.manager.model.monitor.AppMonitorUpdateListener;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.webserver.api.dto.AppWarningAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Controller;

@Controller
@PssPermissionRequired(PssPermission.SYSTEM_STATUS_VIEW)
@Path("/warnings")
public class AppWarningsResource extends PssRootResource {
    private static final Log LOG = Log.makeLog();

    @GET
    public List<AppWarningAdto> getWarnings() {
        UiBundle.Accessor ui = getClientBundle();
        // The comparator passes w2 before w1, reversing the usual date order, so the most recently
        // raised warning comes first. The UI bundle is captured once before the stream and used to
        // convert every warning.
        return getLogic().getAppMonitor().getWarnings().stream()
                        .sorted(new Comparator<Warning>() {
                            @Override
                            public int compare(Warning w1, Warning w2) {
                                return DateUtil.compare(w2.getRaiseDate(), w1.getRaiseDate());
                            }
                        })
                        .map(w -> new AppWarningAdto(w, ui))
                        .collect(Collectors.toList());
    }

    @POST
    @Path("/{id:\\d+}/read")
    public void markAsRead(@PathParam("id") long id) {
        // An id with no matching warning is ignored, so the request succeeds without effect. The
        // path pattern already restricts the id to digits.
        Warning warning = getLogic().getAppMonitor().getWarning(id);
        if (warning != null) {
            getLogic().getAppMonitor().warningRead(warning);
        }
    }

    @POST
    @Path("subscribe")
    public CreateSubscriptionResponseAdto subscribe(CreateSubscriptionRequestAdto data) {
        if (data == null) {
            throw noData();
        }
        FeedController controller = getFeedController(data.feedId);
        // The false flag makes a full-list subscription that reports warning objects and deleted
        // ids. subscribeToCount below builds the same class with true to report only the count.
        AppWarningSubscription subscription = new AppWarningSubscription(controller, false, getLogic(), getVisit());
        controller.addSubscription(subscription);

        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    @POST
    @Path("count/subscribe")
    @Produces(MediaType.APPLICATION_JSON)
    public CreateSubscriptionResponseAdto subscribeToCount(CreateSubscriptionRequestAdto data) {
        if (data == null) {
            throw noData();
        }
        FeedController controller = getFeedController(data.feedId);
        AppWarningSubscription subscription = new AppWarningSubscription(controller, true, getLogic(), getVisit());
        controller.addSubscription(subscription);

        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    static class AppWarningSubscription extends FeedLogicSubscription implements AppMonitorUpdateListener {
        private final Logic logic;
        private final boolean countOnly;
        /**
         * Set only in the constructor and cleared by createEvent, so each subscription queries the
         * full warning list once.
         */
        private boolean requireQuery;
        /**
         * Stays false until the first createEvent, so monitor events before the initial query are
         * dropped. That query reads the current warnings and so already reflects them.
         */
        private boolean captureDeltas;
        private final HashMap<Long, AppWarningAdto> visibleTargets = new HashMap<>();
        private final HashSet<Long> deletedTargets = new HashSet<>();
        private final HashSet<Long> updatedTargets = new HashSet<>();
        /**
         * Last count sent. Starting at -1 means the first count event is always emitted, even when
         * there are zero warnings.
         */
        private int visibleTargetCount = -1;
        private final UiBundle.Accessor ui;

        public AppWarningSubscription(FeedController feed, boolean countOnly, Logic logic, PssVisit visit) {
            super(feed);
            this.countOnly = countOnly;
            this.requireQuery = true;
            this.logic = logic;
            this.ui = visit.getClientBundle();
            // Listening starts here, so appMonitorEvent can arrive before the first createEvent.
            // captureDeltas turns those early calls into no-ops.
            this.logic.getAppMonitor().addUpdateListener(this);
        }

        @Override
        public synchronized FeedEventAdto createEvent() {
            LOG.trace("createEvent(); query:%s", requireQuery);
            List<AppWarningAdto> targets = new ArrayList<>();
            List<Long> deletedTargetIds = new ArrayList<>();
            boolean query = requireQuery;
            requireQuery = false;
            captureDeltas = true;

            if (query) {
                // requery all warnings
                deletedTargets.addAll(visibleTargets.keySet());
                logic.getAppMonitor().getWarnings().forEach(warning -> {
                    AppWarningAdto adto = new AppWarningAdto(warning, ui);
                    targets.add(adto);
                    visibleTargets.put(warning.getId(), adto);
                    deletedTargets.remove(warning.getId());
                });
            }
            // Ids already in the queried list are dropped from the pending updates, so one warning
            // is not sent twice in the same event.
            for (AppWarningAdto target : targets) {
                updatedTargets.remove(target.id);
            }
            for (Long updatedTargetId : updatedTargets) {
                targets.add(visibleTargets.get(updatedTargetId));
            }
            updatedTargets.clear();
            deletedTargetIds.addAll(deletedTargets);
            deletedTargets.clear();

            // Example: after a first event sent a count of 3, a deletion drops visibleTargets to
            // 2, so 2 is sent and stored. A later update that keeps the size at 2 returns null,
            // meaning there is nothing to send.
            if (countOnly) {
                if (visibleTargets.size() != visibleTargetCount) {
                    return new FeedEventAdto.AppWarningCount(visibleTargetCount = visibleTargets.size());
                } else {
                    return null;
                }
            } else if (!targets.isEmpty() || !deletedTargetIds.isEmpty()) {
                return new FeedEventAdto.AppWarnings(targets, deletedTargetIds);
            } else {
                return null;
            }
        }

        @Override
        public void appMonitorEvent(AppMonitorUpdateEvent event) {
            // A WARNING_DELETED event counts as cleared. Every other event type is handled as an
            // add or update.
            processChangedTarget(event.warning, event.eventType == AppMonitorUpdateEvent.EventType.WARNING_DELETED);
        }

        synchronized void processChangedTarget(Warning target, boolean cleared) {
            LOG.trace("processChangedTarget - captureDeltas=%s", captureDeltas);
            if (!captureDeltas) {
                return;
            }
            Long identifier = target.getId();
            AppWarningAdto status = visibleTargets.get(identifier);
            AppWarningAdto newStatus = new AppWarningAdto(target, ui);

            // A deletion removes the id from the visible and pending-update sets and queues it for
            // the deleted list, then asks the feed for a new event.
            if (cleared && (status != null)) {
                visibleTargets.remove(identifier);
                updatedTargets.remove(identifier);
                deletedTargets.add(identifier);
                triggerEvent();
            } else if ((status == null) || !status.equals(newStatus)) {
                LOG.trace("Target status %s; triggering event %s", (status == null) ? "added" : "updated", newStatus);
                updatedTargets.add(identifier);
                visibleTargets.put(identifier, newStatus);
                triggerEvent();
            }
        }

    }
}
