/*
 * Serves TVM device events over REST, both as a one-off list and as a live feed subscription.
 * getEvents reads the shared TvmEventLog with a null sequence number and maps each TvmEvent to a
 * TvmEventAdto. subscribe picks the caller's feed controller by feedId, wraps the same event log
 * in a TvmEventSubscription and registers it with that controller. The subscription remembers the
 * sequence number of the last event it sent and hands it back to the log on each createEvent call.
 * tvmEventLogged only signals the feed to ask again.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.tvm.TvmEvent;
import com.albenex.pss.manager.logic.tvm.TvmEventLog;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.TvmEventAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Controller;

@Controller
@PssPermissionRequired(PssPermission.TVM_WALL_VIEW)
@Path("tvm/events")
@io.swagger.v3.oas.annotations.security.SecurityRequirements({
    @io.swagger.v3.oas.annotations.security.SecurityRequirement(name = "Api-Key-Basic"),
    @io.swagger.v3.oas.annotations.security.SecurityRequirement(name = "Api-Key-Digest")
})
public class TvmEventsResource extends PssRootResource {

    @GET
    @Operation(summary = "Lists up to 200 of the most recent TVM device events.",
        responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                responseCode = "200",
                description = "Listed the most recent events.",
                content = @io.swagger.v3.oas.annotations.media.Content(
                        mediaType = MediaType.APPLICATION_JSON,
                        array = @ArraySchema(
                            schema = @io.swagger.v3.oas.annotations.media.Schema(implementation = TvmEventAdto.class)
                        )
                )
            ),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "400", description = "Invalid request."),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "401", description = "Missing authentication header."),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "403", description = "Expired or invalid token."),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "408", description = "Request has timed out.")
       }
    )
    public List<TvmEventAdto> getEvents() {
        // Without the TVM optional feature the endpoint answers 404 Not Found, so it looks absent
        // rather than forbidden.
        if (!PssOptionalFeature.hasTvm()) {
            throw new NotFoundException();
        }
        // Passing null is the same call a new subscription makes on its first createEvent, because
        // lastSeqNo starts as null, so both read the log from the same starting point.
        return getLogic().tvmLogic().getEventLog().getEvents(null)
            .stream()
            .map(TvmEventAdto::new)
            .collect(Collectors.toList());
    }

    @POST
    @Path("subscribe")
    @Operation(summary = "Creates a subscription request to track TVM device events as they happen. " +
        "The initial request will be limited to 200 of the most recent events.",
        responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                responseCode = "200",
                description = "Created the subscription request.",
                content = @io.swagger.v3.oas.annotations.media.Content(
                        mediaType = MediaType.APPLICATION_JSON,
                        array = @ArraySchema(
                            schema = @io.swagger.v3.oas.annotations.media.Schema(implementation = CreateSubscriptionResponseAdto.class)
                        )
                )
            ),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "400", description = "Invalid request."),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "401", description = "Missing authentication header."),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "403", description = "Expired or invalid token."),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "408", description = "Request has timed out.")
       }
    )
    public CreateSubscriptionResponseAdto subscribe(CreateSubscriptionRequestAdto data) {
        if (!PssOptionalFeature.hasTvm()) {
            throw new NotFoundException();
        }
        // The body is checked before data.feedId is read, so a missing body fails through noData()
        // instead of a NullPointerException.
        if (data == null) {
            throw noData();
        }
        // The controller chosen by feedId is handed to the subscription's constructor and also
        // receives the subscription below.
        FeedController controller = getFeedController(data.feedId);
        TvmEventSubscription sub = new TvmEventSubscription(controller,getLogic().tvmLogic().getEventLog());
        // The subscription only becomes active once it is added to the controller; the response
        // hands back its id.
        controller.addSubscription(sub);
        return new CreateSubscriptionResponseAdto(sub.getId());
    }

    // Pull-style feed subscription: a notification only marks the feed as having news, and the
    // payload is read from the log when createEvent runs.
    private static class TvmEventSubscription extends FeedLogicSubscription implements PssServerListener.TvmEventLogListener {

        private final TvmEventLog eventLog;
        /**
         * Sequence number of the newest event already delivered; it stays null until the first
         * non-empty batch.
         */
        private Long lastSeqNo;

        TvmEventSubscription(FeedController controller, TvmEventLog eventLog) {
            super(controller);
            this.eventLog = eventLog;
        }

        @Override
        public FeedEventAdto createEvent() {
            // An empty list returns null and leaves lastSeqNo unchanged, so the next call repeats
            // the same query.
            List<TvmEvent> events = eventLog.getEvents(lastSeqNo);
            if (events.isEmpty()) {
                return null;
            }
            // The last element's sequence number is stored, so the code relies on the log
            // returning events oldest first; after a batch numbered 41, 42, 43 the next call
            // passes 43.
            lastSeqNo = events.get(events.size() - 1).getSeqNo();
            return new FeedEventAdto.TvmEvents(
                events
                    .stream()
                    .map(TvmEventAdto::new)
                    .collect(Collectors.toList())
            );
        }

        @Override
        public void tvmEventLogged(TvmEvent event) {
            // The logged event itself is ignored; triggerEvent leads back to createEvent, which
            // queries the log with lastSeqNo.
            super.triggerEvent();
        }
    }
}
