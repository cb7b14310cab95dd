/*
 * Lets a web login or device caller create, delete and unsubscribe long-polling feeds, anonymous
 * callers included. Every operation goes through the caller's SessionFeedsManager. Create works
 * out the event time bounds and hands feed setup to the resulting FeedController. Delete and
 * unsubscribe do nothing when the feed ID is unknown.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.webserver.api.dto.CreateFeedRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateFeedResponseAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.SessionFeedsManager;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.springframework.stereotype.Controller;

@Controller
@Path("/feeds")
public class FeedsResource extends PssRootResource
{
    /**
     * Default upper event time in milliseconds, used when the request gives no maxEventTimeMs.
     */
    public static final int MAX_EVENT_TIME_MS = 60000;

    /**
     * Handles bodyless or octet-stream POSTs by creating a feed with all defaults.
     */
    @POST
    @PssPermissionRequired(anon = true, type = ApiAuthType.LOGIN_WEB_OR_DEVICE)
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    public CreateFeedResponseAdto create()
    {
        return create(null);
    }

    @POST
    @PssPermissionRequired(anon = true, type = ApiAuthType.LOGIN_WEB_OR_DEVICE)
    public CreateFeedResponseAdto create(CreateFeedRequestAdto request)
    {
        SessionFeedsManager subscriptionManager = getSubscriptionManager();
        // Without a session feeds manager, creating a feed is forbidden.
        if (subscriptionManager == null)
            throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).build());

        // A minimum below 1 becomes 1 (0 gives 1, 250 stays 250). A null maximum becomes 60000 and
        // is otherwise taken as given, without being compared to the minimum.
        int minEventTimeMs = ((request != null) && (request.minEventTimeMs >= 1)) ? request.minEventTimeMs : 1;
        int maxEventTimeMs = ((request != null) && (request.maxEventTimeMs != null)) ? request.maxEventTimeMs : MAX_EVENT_TIME_MS;

        FeedController feedController = subscriptionManager.createLongPollingFeed(minEventTimeMs, maxEventTimeMs);
        // When no feed can be created, the response carries the state "disposed" instead of feed
        // details.
        if (feedController == null)
            return new CreateFeedResponseAdto("disposed");

        // serverState is false when there is no request body.
        return feedController.setupFeed(((request != null) && request.serverState), getVisit());
    }

    @DELETE
    @PssPermissionRequired(anon = true, type = ApiAuthType.LOGIN_WEB_OR_DEVICE)
    @Path("/{feedid}")
    public void deleteFeed(@PathParam("feedid") String feedId)
    {
        // An unknown feed ID is silently ignored, so a repeated delete is harmless.
        FeedController feed = getFeedControllerIfExists(feedId);
        if (feed != null)
        {
            SessionFeedsManager subscriptionManager = getSubscriptionManager();
            subscriptionManager.deleteFeed(feed);
        }
    }

    @POST
    @PssPermissionRequired(anon = true, type = ApiAuthType.LOGIN_WEB_OR_DEVICE)
    @Path("/{feedid}/unsubscribe")
    public void unsubscribe(@PathParam("feedid") String feedId, List<Integer> subscriptionIds)
    {
        FeedController feed = getFeedControllerIfExists(feedId);
        // The subscription IDs from the body are removed from this feed only.
        if (feed != null)
            feed.removeSubscriptions(subscriptionIds);
    }
}
