/*
 * Handles authorised form POSTs for export synchronisation. A path containing "sync" goes through
 * a shared throttle that caps concurrent sync work, then the request body is unpacked into job
 * statuses and passed with the session to the site export manager, whose response is returned. The
 * concurrency limit, timeout and queue size of the throttle come from the init settings. The
 * payload may carry either a list of statuses or a map keyed by site signature.
 */
package com.albenex.pss.manager.webserver.vds;

import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.rug.RugHandleContext;
import com.albenex.pss.rug.util.Patterns;
import com.albenex.pss.util.AccessThrottle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class VdsSyncHandler extends VdsRequestHandler {

    private static final String SYNC = "sync";
    public static final String URL_EXPORT_SYNC = "/vds/exports/sync/";

    public static final Pattern[] PATTERNS = Patterns.patterns(
            "^exports/sync/$"
    );

    private final AccessThrottle accessThrottle;

    public VdsSyncHandler(Logic logic) {
        super(logic);
        // One throttle per handler instance, so every sync request through this handler shares the
        // same concurrency count, queue limit and timeout.
        this.accessThrottle = new AccessThrottle(
            logic.getInitSettings().getSiteSyncConcurrentCount(),
            logic.getInitSettings().getSiteSyncTimeout() * 1000,
            logic.getInitSettings().getSiteSyncMaxQueue()
        );
    }

    @Override
    protected SessionRequirement getSessionRequirement() {
        return SessionRequirement.AUTHORIZED;
    }

    @Override
    protected VdsResponse handleFormPost(RugHandleContext ctx, VdsClientSession session) throws Throwable {
        var path = ctx.getRequest().getPathInfo();
        VdsResponse response = null;
        // The substring test matches "sync" anywhere in the path info. Any other path leaves the
        // response null.
        if (path.contains(SYNC)) {
            response = exportsSynchronisation(ctx, session);
        }
        return response;
    }

    private VdsResponse exportsSynchronisation(RugHandleContext ctx, VdsClientSession session) throws Throwable {
        // Try-with-resources closes the ticket on every exit, including the rate-control return
        // and exceptions from unpacking or the export manager.
        try(AccessThrottle.ThrottleTicket ticket = accessThrottle.getThrottleTicket()) {
            // Check that we are not getting too many sync requests; if so, ask the client to retry later.
            if (!ticket.acquire()) {
                // The retry delay is random in 5000 to just under 10000, for example 6500 when
                // Math.random() gives 0.3, so refused clients do not all retry together.
                return VdsResponse.rateControl(5000L + (long) (Math.random() * 5000L));
            }

            VdsResponse httpResponse;
            // POST /vds/exports/sync/
            VdsExportSyncRequest request = unpackPayload(ctx, VdsExportSyncRequest.class);
            // When the payload cannot be unpacked, the export manager is not called.
            if (request == null) {
                httpResponse = VdsResponse.badRequest("Couldn't unpack payload");
            } else {
                httpResponse = logic.vdsLogic().getSiteExportManager().synchroniseExports(session, request.getStatuses());
            }
            return httpResponse;
        }
    }

    public static class VdsExportSyncRequest {

        public List<VdsExportSyncJobStatus> statuses;

        // Alternative form keyed by site signature; converted to statuses by getStatuses()
        public HashMap<String, ExportJob.WebStreamStatus> map;

        public VdsExportSyncRequest() {
        }

        public VdsExportSyncRequest(List<VdsExportSyncJobStatus> statuses) {
            this.statuses = statuses;
        }

        /**
         * The list form takes precedence when both forms are present. Map entries are converted
         * once and cached in statuses, so later map changes are ignored, and vaultSignature stays
         * null for them. When both forms are null, this returns null.
         */
        public List<VdsExportSyncJobStatus> getStatuses() {
            if ((this.statuses == null) && (this.map != null)) {
                this.statuses = new ArrayList<>(this.map.size());
                for (Map.Entry<String, ExportJob.WebStreamStatus> entry : this.map.entrySet()) {
                    VdsExportSyncJobStatus status = new VdsExportSyncJobStatus();
                    status.siteSignature  = entry.getKey();
                    status.vaultSignature = null;
                    status.status         = entry.getValue();
                    this.statuses.add(status);
                }
            }
            return this.statuses;
        }

    }

    public static class VdsExportSyncJobStatus {

        public String siteSignature;
        public String vaultSignature;
        public ExportJob.WebStreamStatus status;

    }

}
