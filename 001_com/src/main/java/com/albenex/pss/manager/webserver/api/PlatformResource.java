/*
 * Platform endpoints: a status query, submission of a change request envelope, a download of the
 * results zip, and a feed subscription for change status. Submission works out the target device
 * serial from the query parameter and the envelope. When there is a target, it must match this
 * device's serial before the envelope goes to the platform logic. A non-null report from that call
 * is answered as a server error. A subscription keeps the latest report it was given and raises a
 * feed event whenever a new one arrives.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.PlatformChangeReportAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.platform.PlatformChangeRequestEnvelope;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;

import org.apache.cxf.jaxrs.model.wadl.Description;
import org.springframework.stereotype.Controller;

@Controller
@Path("platform")
public class PlatformResource extends PssRootResource {
    private static final Log LOG = Log.makeLog();
    
    @GET
    @Path("status")
    @PssPermissionRequired(PssPermission.DOWNLOAD_SYSTEM_LOG)
    public PlatformStatusAdto status() throws IOException {
        return new PlatformStatusAdto();
    }
    
    public static class PlatformStatusAdto {
        /**
         * The initialiser runs on each construction, so every status request reads the platform
         * status afresh.
         */
        public String status = OsUtil.getPlatformStatus();
    }
    
    @POST
    @Path("submitChangeRequest")
    @PssPermissionRequired(PssPermission.PLATFORM_CHANGE_REQUEST_SUBMIT)
    @Consumes({ MediaType.APPLICATION_JSON })
    @Description("Import a Platform Change Request file")
    public void submitChangeRequest(PlatformChangeRequestEnvelope crEnvelope,
            @QueryParam("targetDeviceSerialNumber") String targetDeviceSerialNumber) {
        if (crEnvelope == null) throw new WebApplicationException(
                Response.status(Response.Status.BAD_REQUEST).entity("No change request").build());
        
        // A blank or whitespace-only parameter becomes null, so it counts as absent.
        targetDeviceSerialNumber = StringUtil.trimToNull(targetDeviceSerialNumber);
        
        // It is a conflict only when both serials are given and differ, for example "A" in the
        // envelope and "B" in the query, which gives 400.
        if (crEnvelope.targetDeviceSerialNumber != null && targetDeviceSerialNumber != null
                && !crEnvelope.targetDeviceSerialNumber.equals(targetDeviceSerialNumber)) {
            throw new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST).entity(
                            "Change request is for " + crEnvelope.targetDeviceSerialNumber
                            + ", not " + targetDeviceSerialNumber).build());
        }
        
        // With no query serial, the envelope's target is used; if both are absent the target stays
        // null and the request is handled here.
        if (targetDeviceSerialNumber == null) {
            targetDeviceSerialNumber = crEnvelope.targetDeviceSerialNumber;
        }
        
        String ourSerialNumber;
        // A failed read is logged and treated as null, so any request with a target is then
        // refused, while untargeted requests still proceed.
        try {
            ourSerialNumber = OsUtil.getPlatformDeviceSerialNumber();
        } catch (IOException e) {
            LOG.error(e, "Error reading our serial number");
            ourSerialNumber = null;
        }
        
        // Only this device's own serial is accepted; a request for any other device is refused
        // with 400.
        if (targetDeviceSerialNumber != null 
                && !targetDeviceSerialNumber.equals(ourSerialNumber)) {
            throw new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST).entity("Cannot handle request for "
                            + targetDeviceSerialNumber + ": VDS submission not implemented").build());
        }
        
        PlatformChangeReportAdto report = getLogic().platformLogic().submitChangeRequest(
                crEnvelope, getAuditSession());
        
        // A non-null report from the submit is treated as a failure, and its resultMessage becomes
        // the 500 body; null means the request was accepted.
        if (report != null) {
            throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                            .entity(report.resultMessage).build());
        }
    }
    
    @GET
    @Path("downloadChangeResults")
    @PssPermissionRequired(PssPermission.PLATFORM_CHANGE_REQUEST_SUBMIT)
    @Produces({ MediaType.APPLICATION_OCTET_STREAM })
    public Response downloadChangeResults() throws IOException {
        PlatformChangeReportAdto report = getLogic().platformLogic().getPlatformChangeReport();
        
        // A download is offered only when a report exists, is complete and names an output zip;
        // anything else gives 400.
        if (report == null || !report.isComplete() || report.outputZip == null) {
            throw new WebApplicationException(
                    createFailedFileDownloadResponse(Response.Status.BAD_REQUEST));
        }
        
        // The file response is audited under the results-downloaded template.
        return createFileDownloadResponse(report.outputZip.toFile(), report.downloadFileName,
                AuditTemplateType.PLATFORM_CHANGE_RESULTS_DOWNLOADED);
        
    }
    
    @POST
    @PssPermissionRequired(PssPermission.PLATFORM_CHANGE_REQUEST_SUBMIT)
    @Path("subscribeToChangeRequest")
    @Produces("application/json")
    public CreateSubscriptionResponseAdto subscribe(CreateSubscriptionRequestAdto data) {
        if (data == null) {
            throw noData();
        }
        
        // The feed is chosen by the feedId sent in the request.
        FeedController controller = getFeedController(data.feedId);
        
        // The subscription starts with the current report, so its first event can show a status
        // that is already known.
        PlatformChangeSubscription subscription = new PlatformChangeSubscription(controller,
                getLogic().platformLogic().getPlatformChangeReport());
        controller.addSubscription(subscription);
        
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }
    
    /**
     * Holds the most recent change report for one feed subscriber and turns status updates into
     * feed events.
     */
    private static class PlatformChangeSubscription extends FeedLogicSubscription
            implements PssServerListener.PlatformChangeStatusListener {
        private PlatformChangeReportAdto report;

        public PlatformChangeSubscription(
                FeedController feed, PlatformChangeReportAdto currentStatus) {
            super(feed);
            this.report = currentStatus;
        }

        @Override
        public FeedEventAdto createEvent() {
            // No event is produced until some report is known.
            if (report != null) {
                return new FeedEventAdto.PlatformChangeStatus(report);
            }
            
            return null;
        }

        @Override
        public void platformChangeStatusUpdated(PlatformChangeReportAdto report) {
            // The report is stored before triggerEvent so that the event is built from the new
            // status.
            this.report = report;
            triggerEvent();
        }
    }
}
