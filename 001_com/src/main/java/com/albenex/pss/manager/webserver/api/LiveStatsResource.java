/*
 * Reports live statistics to callers with the live-stats permission, either polled through the two
 * GET endpoints or pushed through a feed subscription. All three endpoints answer 501 when the
 * tracker is disabled. A subscription joins a FeedController to a listener. The listener flags a
 * new sample whenever stats update and emits it on the next event request. It passes the previous
 * report's update time as since.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.livestats.LiveStatsTracker;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.LiveStatsReportAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.Date;

import org.springframework.stereotype.Controller;

@Controller
@Path("/stats")
@PssPermissionRequired(PssPermission.VIEW_LIVE_STATS)
public class LiveStatsResource extends PssRootResource {

    @GET
    public LiveStatsReportAdto getStats(@QueryParam("history") boolean history, @QueryParam("since") Long since) {
        LiveStatsTracker tracker = getLogic().getLiveStatsTracker();
        // When history is requested without since, since defaults to the last hour: 60 * 60 * 1000
        // = 3,600,000 ms before now. Otherwise since is only used when the client supplies it.
        if (history && since == null)
            since = System.currentTimeMillis() - (60 * 60 * 1000); // Last hour
        if (!tracker.isEnabled()) throw new WebApplicationException(Response.Status.NOT_IMPLEMENTED);
        return tracker.getLatestStats(since == null ? null : new Date(since));
    }

    @GET
    @Path("history")
    public LiveStatsReportAdto getStatsHistory(@QueryParam("since") Long since) {
        LiveStatsTracker tracker = getLogic().getLiveStatsTracker();
        if (!tracker.isEnabled()) throw new WebApplicationException(Response.Status.NOT_IMPLEMENTED);
        LiveStatsReportAdto result = tracker.getLatestStats(since == null ? null : new Date(since));
        // The history endpoint drops the latest sample. updateTime is taken from the last history
        // entry when there is one, and is otherwise left as the tracker set it.
        result.latest = null;
        if (!result.history.isEmpty()) result.updateTime = result.history.get(result.history.size() - 1).time;
        return result;
    }

    @POST
    @Path("subscribe")
    @Produces("application/json")
    public CreateSubscriptionResponseAdto subscribe(CreateSubscriptionRequestAdto data) {
        // A missing request body is rejected before the tracker check and the feed lookup.
        if (data == null) throw noData();
        if (!getLogic().getLiveStatsTracker().isEnabled()) throw new WebApplicationException(Response.Status.NOT_IMPLEMENTED);
        FeedController controller = getFeedController(data.feedId);
        LiveStatsSubscription subscription = new LiveStatsSubscription(controller, getLogic());
        // The subscription starts with sample set, so its first createEvent returns a report.
        controller.addSubscription(subscription);
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    static class LiveStatsSubscription extends FeedLogicSubscription implements PssServerListener.LiveStatsListener {
        private final Logic logic;
        /**
         * Set by the constructor and by each stats update, and cleared once a report is emitted.
         * Several updates between two events therefore produce a single report.
         */
        private boolean sample;
        /**
         * Starts at the epoch, so the first report asks the tracker for everything since time
         * zero. After that it holds the updateTime of the last emitted report.
         */
        private Date since = new Date(0);

        public LiveStatsSubscription(FeedController feed, Logic logic) {
            super(feed);
            this.logic = logic;
            sample = true;
        }

        @Override
        public FeedEventAdto createEvent() {
            if (sample) {
                sample = false;
                LiveStatsReportAdto r = logic.getLiveStatsTracker().getLatestStats(since);
                since = r.updateTime;
                return new FeedEventAdto.LiveStats(r);
            } else {
                // No event is produced when no stats update has arrived since the last report.
                return null;
            }
        }

        @Override
        public void liveStatsUpdated() {
            // The flag is set before triggerEvent, so the event created in response sees a pending
            // sample.
            sample = true;
            triggerEvent();
        }
    }

}
