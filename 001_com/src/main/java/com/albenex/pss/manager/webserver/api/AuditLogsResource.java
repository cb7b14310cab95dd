/*
 * Serves the audit-log REST API under /auditlogs: paged lists as JSON, CSV or PDF, a resumable
 * trail for reading the whole log, feed subscriptions, event-type and location lists, and posting
 * of middleware events. getAuditLogs and getAuditLogTrail both go through getAuditResponse, which
 * checks permissions, resolves the incident, video file and export job in a read-only context,
 * builds an AuditEntryFilter and records an audit entry about the search or download. The list
 * path then runs one query and renders it with the collection form of createResponse. The trail
 * path hands the filter and replication version numbers to the streaming createResponse, whose
 * readToken lets the client continue from where the last page ended. subscribe repeats the same
 * permission and filter steps but passes the filter to a feed subscription instead of querying.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.AuditUiBundle;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.manager.db.dao.AuditEntryDao;
import com.albenex.pss.manager.logic.ExportAllowedActions;
import com.albenex.pss.manager.logic.VideoFileAllowedActions;
import com.albenex.pss.manager.logic.pdf.auditlog.AuditLogInputData;
import com.albenex.pss.manager.logic.pdf.auditlog.AuditLogPdfFilterDto;
import com.albenex.pss.manager.logic.pdf.auditlog.PdfGeneratorLogic;
import com.albenex.pss.manager.logic.pdf.auditlog.PdfGeneratorLogicImpl;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntryFilter;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentReference;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.ReplicatableVersionNumber;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.manager.model.search.ReadToken;
import com.albenex.pss.manager.util.EventTypeUtil;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.api.dto.AuditLogAdto;
import com.albenex.pss.manager.webserver.api.dto.AuditLogTrailAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.DownloadLocationAdto;
import com.albenex.pss.manager.webserver.api.feed.AuditLogSubscriptionDataProvider;
import com.albenex.pss.manager.webserver.api.feed.AuditLogsSubscription;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.cxf.jaxrs.model.wadl.Description;
import org.springframework.stereotype.Controller;

/**
 * The class-level permission list names every permission that some path in getAuditResponse or
 * subscribe accepts; whether a caller with only a scoped video, incident or export permission may
 * actually see results is decided inside those methods against the requested object.
 */
@Controller
@IncludeInOpenApi
@Path("/auditlogs")
@Tag(name = "AuditLogs")
@PssPermissionRequired({PssPermission.AUDIT_VIEW_ALL, PssPermission.VIDEO_VIEW_AUDIT_LOG_ALL,
        PssPermission.VIDEO_VIEW_AUDIT_LOG_OWNED, PssPermission.VIDEO_VIEW_AUDIT_LOG_SHARED,
        PssPermission.VIDEO_VIEW_AUDIT_LOG_SUPERVISED, PssPermission.INCIDENT_VIEW_AUDIT_LOG_ALL,
        PssPermission.INCIDENT_VIEW_AUDIT_LOG_OWNED, PssPermission.INCIDENT_VIEW_AUDIT_LOG_SHARED,
        PssPermission.INCIDENT_VIEW_AUDIT_LOG_SUPERVISED, PssPermission.EXPORT_VIEW_AUDIT_LOG_ALL,
        PssPermission.EXPORT_VIEW_AUDIT_LOG_OWNED, PssPermission.EXPORT_VIEW_AUDIT_LOG_SUPERVISED})
@SecurityRequirements({
        // Declares the two API-key schemes this resource accepts in the generated OpenAPI
        // description.
        @SecurityRequirement(name = "Api-Key-Basic"),
        @SecurityRequirement(name = "Api-Key-Digest")
})
public class AuditLogsResource extends PssRootResource {

    // Used only by addEvents, to log a one-line summary of the entries it saved.
    private static final Log LOG = Log.makeLog();
    // One PDF generator per resource instance, used only when the PDF format is requested in the
    // collection form of createResponse.
    private final PdfGeneratorLogic auditLogPdfGeneratorLogicImpl = new PdfGeneratorLogicImpl();

    // Shared body of the list and trail endpoints; isStreamAudit is true only for the trail, which
    // also is the only caller passing readToken. The order is: coarse permission check, request
    // validation, object lookups and object-level permission checks inside one read-only context,
    // filter building, audit logging, then either a single paged query or a streamed trail
    // response.
    private Response getAuditResponse(boolean isStreamAudit, Long start, Long end, Long startDate, Long endDate,
                                      Integer historyDays, String deviceName, String deviceDid, String eventTypeStr, String username,
                                      String signatureOrUserText, String messageLikeText, String clientLikeText, String serverLikeText,
                                      Long incidentId, String videoFileUrn, Long exportJobId, Integer offset, Integer limit,
                                      String format, String location, String videoDigest, String readToken, String languageCode) {

        // The trail path needs AUDIT_VIEW_ALL outright; the scoped video, incident and export
        // permissions never open it.
        boolean haveViewAllPermission = hasPermission(PssPermission.AUDIT_VIEW_ALL);
        if (isStreamAudit && !haveViewAllPermission) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }

        boolean mayHaveViewVideoPermission = false;
        boolean mayHaveViewIncidentPermission = false;
        boolean mayHaveViewExportPermission = false;
        // Format is checked before anything else, so a bad format gives 400 even for callers
        // lacking permission beyond the class-level check; null means the JSON list.
        AuditLogsPresentationType auditLogsPresentationType = validateExportedAuditLogsFileType(format);
        // A request may bound each side either by an instant or by a date, not both; mixing them
        // on one side is rejected with 400.
        validateDates(start, end, startDate, endDate);
        LocalDate startLocalDate = localDateFromUtcMidnightLong(startDate);
        LocalDate endLocalDate = localDateFromUtcMidnightLong(endDate);
        // historyDays only applies when no startDate is given, counting back from endDate or from
        // today in the JVM default zone. With end date D and historyDays 7, start becomes D minus
        // 7 days, and since the end date is later widened by one day the window spans eight
        // calendar days.
        if (startLocalDate == null && historyDays != null) {
            if (endLocalDate == null) {
                endLocalDate = LocalDate.now();
            }
            startLocalDate = endLocalDate.minusDays(historyDays);
        }
        // The normalized code is used for event-type parsing, the filter, CSV lines, PDF layout
        // and JSON entries alike.
        String localeCode = normalizeLanguageCode(languageCode);
        // A report signature exists only for PDF; it is printed into the file name and recorded in
        // the download audit entry.
        String reportSignature = auditLogsPresentationType.equals(AuditLogsPresentationType.PDF) ? StringUtil.generateSignature(5) : null;
        // Raw request values plus the computed local dates, used for the PDF header and the
        // download file name; it is built before any lookup so the early empty-result returns can
        // use it.
        AuditLogPdfFilterDto auditLogPdfFilterInput = AuditLogPdfFilterDto.builder().startDate(startDate).endDate(endDate).historyDays(historyDays)
                .deviceName(deviceName).eventTypeStr(eventTypeStr).username(username).signatureOrUserText(signatureOrUserText)
                .messageLikeText(messageLikeText).clientLikeText(clientLikeText).serverLikeText(serverLikeText).videoFileUrn(videoFileUrn)
                .location(location).videoDigest(videoDigest).startLocalDate(startLocalDate).endLocalDate(endLocalDate)
                .build();
        // Each scoped flag is set only when its matching id or URN parameter is present and the
        // caller holds one of that family's permissions; it only makes access possible, the
        // object-level check below decides.
        if (!haveViewAllPermission) {
            mayHaveViewVideoPermission = (videoFileUrn != null) && (hasPermission(PssPermission.VIDEO_VIEW_AUDIT_LOG_ALL)
                    || hasPermission(PssPermission.VIDEO_VIEW_AUDIT_LOG_OWNED)
                    || hasPermission(PssPermission.VIDEO_VIEW_AUDIT_LOG_SHARED)
                    || hasPermission(PssPermission.VIDEO_VIEW_AUDIT_LOG_SUPERVISED));

            mayHaveViewIncidentPermission = (incidentId != null) && (hasPermission(PssPermission.INCIDENT_VIEW_AUDIT_LOG_ALL)
                    || hasPermission(PssPermission.INCIDENT_VIEW_AUDIT_LOG_OWNED)
                    || hasPermission(PssPermission.INCIDENT_VIEW_AUDIT_LOG_SHARED)
                    || hasPermission(PssPermission.INCIDENT_VIEW_AUDIT_LOG_SUPERVISED));

            mayHaveViewExportPermission = (exportJobId != null) && (hasPermission(PssPermission.EXPORT_VIEW_AUDIT_LOG_ALL)
                    || hasPermission(PssPermission.EXPORT_VIEW_AUDIT_LOG_OWNED)
                    || hasPermission(PssPermission.EXPORT_VIEW_AUDIT_LOG_SUPERVISED));

        }
        // Fails before touching the database when no permission could possibly apply to this
        // request.
        if (!haveViewAllPermission
                && !mayHaveViewVideoPermission
                && !mayHaveViewIncidentPermission
                && !mayHaveViewExportPermission) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        // Starts as the view-all result and can only be raised to true by a successful
        // object-level check below.
        boolean havePermission = haveViewAllPermission;

        IncidentReference incidentRef = null;
        String exportSignature = null;
        AuditEntryFilter.Builder builder;
        // This context is used only for lookups and is closed before the query runs; the query
        // opens its own context.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {

            // The incident is looked up even for view-all callers because the filter needs its
            // reference, not just the id.
            if (incidentId != null) {
                Incident incident = ctxt.db.incidents.get(incidentId.longValue());
                if (incident == null) {
                    // A missing incident yields an empty result in the requested format rather
                    // than 404.
                    return createResponse(Collections.emptyList(), auditLogsPresentationType, auditLogPdfFilterInput, reportSignature, limit, localeCode);
                }
                incidentRef = new IncidentReference(incident);
                // The object-level check runs only when access is not yet granted and the scoped
                // incident permission is held.
                if (!isStreamAudit && !havePermission && mayHaveViewIncidentPermission) {
                    if (new IncidentAllowedActions(incident, getVisit(), IncidentAllowedActions.ClipEditMode.EXISTING, null)
                            .canViewAuditLog()) {
                        havePermission = true;
                    }
                }
            }

            // The video is looked up only when it might grant access; for view-all callers the URN
            // goes straight into the filter, so an unknown URN simply matches nothing.
            if (videoFileUrn != null && !isStreamAudit && !havePermission && mayHaveViewVideoPermission) {
                VideoFile vf = ctxt.db.videoFiles.getByUrn(videoFileUrn);
                if (vf == null) {
                    return createResponse(Collections.emptyList(), auditLogsPresentationType, auditLogPdfFilterInput, reportSignature, limit, localeCode);
                }
                if (new VideoFileAllowedActions(vf, getVisit()).canViewAuditLog()) {
                    havePermission = true;
                }
            }

            // The export job is always looked up because the filter matches on its signature, not
            // on its id.
            if (exportJobId != null) {
                ExportJob ej = ctxt.db.exportJobs.findWithJoins(exportJobId);
                if (ej == null) {
                    return createResponse(Collections.emptyList(), auditLogsPresentationType, auditLogPdfFilterInput, reportSignature, limit, localeCode);
                }
                // exportSignature stays null when no exportJobId is given.
                exportSignature = ej.getSignature();
                if (!isStreamAudit && !havePermission && mayHaveViewExportPermission) {
                    if (new ExportAllowedActions(ej, getVisit()).canViewAuditLog()) {
                        havePermission = true;
                    }
                }
            }
            // Holding a scoped permission is not enough; at least one object check above must have
            // passed.
            if (!havePermission) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }

            Instant startInstance = null;
            if (start != null) {
                startInstance = Instant.ofEpochMilli(start);
            }
            Instant endInstance = null;
            if (end != null) {
                endInstance = Instant.ofEpochMilli(end);
            }

            // did takes precedence over the device name; only the first resolved device is used
            // and, if none resolve, null is passed to the filter.
            List<Device> devices = null;
            if (deviceDid != null) {
                devices =  sanitizeDevices(Collections.singletonList(deviceDid), false);
            } else if (deviceName != null) {
                devices = sanitizeDevices(Collections.singletonList(deviceName), true);
            }
            Device device = (devices == null || devices.isEmpty()) ? null : devices.get(0);

            // eventType is a comma-separated list of possibly translated names; an empty string or
            // a list where no name resolves returns an empty result at once, before any audit
            // entry is written.
            AuditEntry.EventType[] includeEventTypes = eventTypeStr == null ? null : parseEventTypeString(eventTypeStr, localeCode);
            if (includeEventTypes != null && includeEventTypes.length == 0) {
                // This early return passes null for both the report signature and the locale code.
                return createResponse(new ArrayList<>(), auditLogsPresentationType, auditLogPdfFilterInput, null, limit, null);

            }
            AuditFilterUser auditFilterUser = null;
            if (username != null) {
                // The user name is resolved to an AuditFilterUser through the logic layer before
                // going into the filter.
                auditFilterUser = getLogic().findAuditFilterUserByUsername(username);
            }
            // An empty or unparsable digest gives null.
            Digest digest = sanitizeDigest(videoDigest);

            // The end date is passed one day later and the end instant one second later; with
            // endDate D the filter receives D plus one day, matching the parameter description
            // that says on or before.
            builder = new AuditEntryFilter.Builder(getLogic().getServerBundle())
                    .setStartDate(startLocalDate)
                    .setEndDate(endLocalDate == null ? null : endLocalDate.plusDays(1))
                    .setStart(startInstance)
                    .setEnd(endInstance == null ? null : endInstance.plus(1, ChronoUnit.SECONDS))
                    .setBasestation(null)
                    .setDevice(device)
                    .setIncludeEventTypes(includeEventTypes)
                    .setVideoFileUrn(videoFileUrn)
                    .setImportExportJobSignature(exportSignature)
                    .setIncidentReference(incidentRef)
                    .setUser(auditFilterUser)
                    .setDigest(digest)
                    .setSignature(signatureOrUserText)
                    .setLikeText(messageLikeText)
                    .setClientLikeText(clientLikeText)
                    .setServerLikeText(serverLikeText)
                    .setLocation(location)
                    .setLocaleCode(localeCode);

        }

        // Built after the lookup context closed; the builder is kept because its createAuditString
        // text is logged below.
        AuditEntryFilter filter = builder.build();

        // Searches are audited with their criteria text and CSV or PDF downloads as an export
        // event; the trail also arrives here as UI presentation, so each trail page is audited as
        // a search. Logging happens before the query runs.
        switch (auditLogsPresentationType) {
            case UI_PRESENTATION:
                logAuditLogSearch(builder.createAuditString());
                break;
            case CSV:
            case PDF:
                logAuditLogDownload(auditLogsPresentationType, reportSignature);
                break;
            default:
        }

        //trying to simulate HTTP timeout
        InitSettings initSettings = getLogic().getInitSettings();
        // When the init setting is on, the request thread sleeps 22 seconds before querying; an
        // interrupt only ends the sleep early and is otherwise swallowed.
        if (initSettings.isAuditLogForceTimeout()) {
            try {
                Thread.sleep(22000);
            } catch (InterruptedException ie) {
                //ignore
            }
        }

        // List path: offset defaults to 0 and limit to 100, and results come newest first.
        if (!isStreamAudit) {
            if (offset == null) {
                offset = 0;
            }
            if (limit == null) {
                limit = 100;
            }

            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
                PagedSearchSpec pageSpec = new PagedSearchSpec(offset, limit);
                List<AuditEntry> auditEntries = ctxt.db.auditEntries.find(filter, AuditEntryDao.AuditOrder.TIME_DESC, pageSpec).getResults();
                // limit is also passed to the response so the PDF input data can carry it.
                return createResponse(auditEntries, auditLogsPresentationType, auditLogPdfFilterInput, reportSignature, limit, localeCode);
            }
        }

        // Trail defaults: without a token, reading starts at version 0 with an upper version taken
        // from the replication counter now.
        long versionNumber = 0;
        long nextVersionNumber = getLogic().getReplicationVersionNumberLessThanAllFutureVersionNumbers();
        Long startEntityId = null;
        // A one-part token carries only the version to start from; a three-part token carries
        // start version, upper version and the id of the last entry sent. Any other count is
        // rejected with 400.
        if (readToken != null) {
            String[] parsedNextPage = ReadToken.parse(readToken);
            if (parsedNextPage.length == 1) {
                versionNumber = Long.parseLong(parsedNextPage[0]);
            } else if (parsedNextPage.length == 3) {
                versionNumber = Long.parseLong(parsedNextPage[0]);
                nextVersionNumber = Long.parseLong(parsedNextPage[1]);
                startEntityId = Long.valueOf(parsedNextPage[2]);
            } else {
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
            }
        }
        // Both version bounds are set directly on the built filter, so they are absent from the
        // audited search text.
        filter.startVersionNumber = versionNumber;
        filter.nextVersionNumber = nextVersionNumber;

        // Paging is used only when a limit or a resume id is present; with a resume id but no
        // limit the page size becomes -1, and with neither the whole range is streamed with a null
        // page spec.
        PagedSearchSpec pageSpec = null;
        if (limit != null || startEntityId != null) {
            limit = limit == null  ? -1 : limit;
            pageSpec = new PagedSearchSpec(offset, limit);
            pageSpec.setStartEntityId(startEntityId);
        }

        return createResponse(filter, pageSpec, nextVersionNumber, localeCode);
    }

    // Maps the format parameter to a presentation type; null means the JSON list and any value
    // forValue does not recognize gives 400.
    private AuditLogsPresentationType validateExportedAuditLogsFileType(String format) {
        if (format == null) {
            return AuditLogsPresentationType.UI_PRESENTATION;
        }
        Optional<AuditLogsPresentationType> foundFormat =  AuditLogsPresentationType.forValue(format);
        if (foundFormat.isEmpty()) {
            throw badRequest("format can contain only 'csv' or 'pdf' values");
        }
        return foundFormat.get();
    }

    // Rejects only the two mixed cases; all four values may be null.
    private void validateDates(Long start, Long end, Long startDate, Long endDate) {
        if (startDate != null && start != null) {
            throw badRequest("Both start and startDate specified, specify only one");
        }
        if (endDate != null && end != null) {
            throw badRequest("Both end and endDate specified, specify only one");
        }
    }

    // List endpoint: delegates with isStreamAudit false and no read token, so paging is by offset
    // and limit.
    @GET
    @Operation(
            summary = "Returns a list of audit log entries. The entries are sorted by creation timestamp in descending order.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Returns a list of audit log entries",
                            content = @Content(mediaType = "application/json", schema = @Schema(implementation = AuditLogAdto.class))),
                    @ApiResponse(responseCode = "400", description = "Incomplete request"),
                    @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403", description = "Expired or invalid session token")
            })
    public Response getAuditLogs(
            @QueryParam("start") @Parameter(description = "Limit to audit logs generated on or after this time. "
                    + "Accepts number of milliseconds since Epoch") Long start,
            @QueryParam("end") @Parameter(description = "Limit to audit logs generated on or before this time. "
                    + "Accepts number of milliseconds since Epoch") Long end,
            @QueryParam("startDate") @Parameter(description = "Limit to audit logs generated on or after this date. "
                    + "Accepts number of milliseconds since Epoch") Long startDate,
            @QueryParam("endDate") @Parameter(description = "Limit to audit logs generated on or before this date. "
                    + "Accepts number of milliseconds since Epoch") Long endDate,
            @QueryParam("historyDays") @Parameter(description = "Limit to audit logs generated on or before this number of days") Integer historyDays,
            @QueryParam("device") @Parameter(description = "Limit to audit logs generated from this device") String deviceName,
            @QueryParam("did") @Parameter(description = "Limit to audit logs generated from this device DID") String deviceDid,
            @QueryParam("eventType") @Parameter(description = "Limit to audit logs generated from these events. "
                    + "Accepts the name of the event from AuditEntry.EventType enum") String eventTypeStr,
            @QueryParam("username") @Parameter(description = "Limit to audit logs generated from this user") String username,
            @QueryParam("signatureOrUserText") @Parameter(description = "Filter against user name, affected user name, old affected user name, video file urn,"
                    + " import/export job signature, incident signature, and report job signature") String signatureOrUserText,
            @QueryParam("messageLikeText") @Parameter(description = "Filter by messages like this value") String messageLikeText,
            @QueryParam("clientLikeText") @Parameter(description = "Filter by clients like this value") String clientLikeText,
            @QueryParam("serverLikeText") @Parameter(description = "Filter by servers like this value") String serverLikeText,
            @QueryParam("incidentId") @Parameter(description = "Limit to audit logs generated from this incident ID") Long incidentId,
            @QueryParam("videoFileUrn") @Parameter(description = "Limit to audit logs generated from this video URN") String videoFileUrn,
            @QueryParam("exportJobId") @Parameter(description = "Limit to audit logs generated from this export job ID") Long exportJobId,
            @QueryParam("offset") @Parameter(description = "Fetches the next page of audit log entries") Integer offset,
            @QueryParam("limit") @Parameter(description = "Maximum number of results to return") Integer limit,
            @QueryParam("format") @Parameter(description = "Export the audit logs entries into a CSV or PDF files. Accepts 'csv', 'pdf' as a value") String format,
            @QueryParam("location") @Parameter(description = "Limit to audit logs generated from this location. This indicates the server, "
                    + "dock controller or Wifi network where a device was located when an event occurred.") String location,
            @QueryParam("videoDigest") @Parameter(description = "Limit to audit logs generated from this video digest value") String videoDigest,
            @QueryParam("languageCode") @Parameter(description = "Language locale code for the audit log entries") String languageCode) {

        return getAuditResponse(false, start, end, startDate, endDate, historyDays, deviceName, deviceDid, eventTypeStr, username, signatureOrUserText,
                messageLikeText, clientLikeText, serverLikeText, incidentId, videoFileUrn, exportJobId, offset, limit, format, location,
                videoDigest, null, languageCode);
    }

    // Collection form of the response, choosing the body by presentation type. CSV is written
    // lazily while the container streams the body, PDF is rendered fully in memory before
    // returning, and the default builds a JSON list of AuditLogAdto objects.
    private Response createResponse(Collection<AuditEntry> entries, AuditLogsPresentationType auditLogsPresentationType,
            AuditLogPdfFilterDto auditLogPdfFilterDto, String reportSignature, Integer limit, String localeCode) {
        Response.ResponseBuilder builder;
        switch (auditLogsPresentationType) {
            case CSV:
                builder = Response.ok().type(new MediaType("text", "csv")).header("Content-Disposition",
                        generateContentDispositionForAuditLogs(auditLogsPresentationType, auditLogPdfFilterDto, reportSignature))
                        .entity((StreamingOutput) output -> {
                            // One UTF-8 line per entry in the given order; no header row is
                            // written here.
                            for (AuditEntry entry : entries) {
                                String line = entry.toCsv(localeCode) + "\n";
                                output.write(line.getBytes(StringUtil.UTF8));
                            }
                        });
                break;
            case PDF:
                // The generator receives a supplier so it can open its own read-only contexts
                // while rendering.
                Supplier<PssHibernateThreadContext> contextSupplier = () -> getLogic().getReadOnlyContext();
                String auditLogOrganizationName = getLogic().getSettings().get().getPdfAuditLogOrganizationName();
                AuditLogInputData auditLogInputData = new AuditLogInputData(auditLogOrganizationName, reportSignature, limit, localeCode);
                // The layout bundle follows the requested locale unless no audit locales exist.
                UiBundle.Accessor uiBundleForPdfLayout = getUiBundleForPdfLayout(localeCode);
                // The entire PDF is held in memory; the streaming lambda only copies the finished
                // bytes.
                ByteArrayOutputStream generatedPdf = auditLogPdfGeneratorLogicImpl.generatePdfForAuditLog(getVisit().getLoggedInUser(),
                        entries, auditLogPdfFilterDto, uiBundleForPdfLayout, contextSupplier, auditLogInputData, getLogic().fileStorageLogic());
                builder = Response.ok().type("application/pdf").header("Content-Disposition",
                        generateContentDispositionForAuditLogs(auditLogsPresentationType, auditLogPdfFilterDto, reportSignature))
                        .entity((StreamingOutput) output -> output.write(generatedPdf.toByteArray()));
                break;
            default:
                // The list is presized to the entry count; every entry becomes one AuditLogAdto in
                // the requested locale.
                List<AuditLogAdto> auditLogAdtos = new ArrayList<>(entries.size());
                for (AuditEntry auditEntry : entries) {
                    auditLogAdtos.add(new AuditLogAdto(auditEntry, localeCode));
                }
                builder = Response.ok().entity(auditLogAdtos);
        }
        return builder.build();
    }

    // Builds an attachment header of the form AuditLog, then host, start date, end date and
    // signature each prefixed by a dash when present, then the extension. Dates use ddMMyyyy, so
    // each one is eight digits.
    private String generateContentDispositionForAuditLogs(AuditLogsPresentationType auditLogsPresentationType, AuditLogPdfFilterDto auditLogPdfFilterDto,
                                                          String reportSignature) {
        StringBuilder sb = new StringBuilder();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("ddMMyyyy");
        String publicAddress = getPublicAddress();
        sb.append("attachment; filename=AuditLog");
        if (publicAddress != null) {
            sb.append("-").append(publicAddress);
        }
        if (auditLogPdfFilterDto.startLocalDate() != null) {
            sb.append("-").append(auditLogPdfFilterDto.startLocalDate().format(formatter));
        }
        if (auditLogPdfFilterDto.endLocalDate() != null) {
            sb.append("-").append(auditLogPdfFilterDto.endLocalDate().format(formatter));
        }
        if (reportSignature != null) {
            sb.append("-").append(reportSignature);
        }
        switch (auditLogsPresentationType) {
            case CSV:
                sb.append(".csv");
                return sb.toString();
            case PDF:
                sb.append(".pdf");
                return sb.toString();
            // Reached only for the JSON list, which never calls this method.
            default:
                return "";
        }
    }

    // Reduces the configured public web URL to a file-name fragment: both scheme prefixes are
    // removed and everything from the first colon on is cut, so a port disappears while a path
    // without a port stays. Null when no URL is configured.
    private String getPublicAddress() {
        PublicAddressConfig webPublicAddress = getLogic().getSettings().get().getWebServerConfig().getWebPublicAddress();
        if (webPublicAddress != null && webPublicAddress.getUrl() != null) {
            String url = webPublicAddress.getUrl();
            url = url.replace("https://", "").replace("http://", "");
            int portIndex = url.indexOf(":");
            if (portIndex != -1) {
                url = url.substring(0, portIndex);
            }
            return url;
        }
        return null;
    }

    // Falls back to the server bundle when no audit locale names are configured.
    private UiBundle.Accessor getUiBundleForPdfLayout(String localeCode) {
        if (CollectionUtil.isEmpty(AuditUiBundle.getAuditLocaleNames())) {
            return getLogic().getServerBundle();
        }
        return UiBundle.getAccessor(localeCode);
    }

    // Trail endpoint: always streams JSON with entries and a readToken, needs AUDIT_VIEW_ALL, and
    // ignores offset, format and historyDays.
    @GET
    @Path("trail")
    @Operation(
            summary = "Returns an object with the audit logs entries and a token to fetch more results. " +
                    "The entries are sorted by creation timestamp in descending order.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Object with the audit logs entries and a token to fetch more results",
                            content = @Content(mediaType = "application/json", schema = @Schema(implementation = AuditLogTrailAdto.class))),
                    @ApiResponse(responseCode = "400", description = "Incomplete request"),
                    @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403", description = "Expired or invalid session token")
            })
    public Response getAuditLogTrail(
            @QueryParam("start") @Parameter(description = "Limit to audit logs generated on or after this time. "
                    + "Accepts number of milliseconds since Epoch") Long start,
            @QueryParam("end") @Parameter(description = "Limit to audit logs generated on or before this time. "
                    + "Accepts number of milliseconds since Epoch") Long end,
            @QueryParam("startDate") @Parameter(description = "Limit to audit logs generated on or after this date. "
                    + "Accepts number of milliseconds since Epoch") Long startTime,
            @QueryParam("endDate") @Parameter(description = "Limit to audit logs generated on or before this date. "
                    + "Accepts number of milliseconds since Epoch") Long endTime,
            @QueryParam("device") @Parameter(description = "Limit to audit logs generated from this device") String deviceName,
            @QueryParam("did") @Parameter(description = "Limit to audit logs generated from this device DID") String deviceDid,
            @QueryParam("eventType") @Parameter(description = "Limit to audit logs generated from this event. " +
                    "Accepts the name of the event from AuditEntry.EventType enum") String eventTypeStr,
            @QueryParam("username") @Parameter(description = "Limit to audit logs generated from this user") String username,
            @QueryParam("signatureOrUserText") @Parameter(description = "Filter against user name, affected user name, old affected user name, video file urn,"
                    + " import/export job signature, incident signature, and report job signature") String signatureOrUserText,
            @QueryParam("messageLikeText") @Parameter(description = "Filter by messages like this value") String messageLikeText,
            @QueryParam("clientLikeText") @Parameter(description = "Filter by clients like this value") String clientLikeText,
            @QueryParam("serverLikeText") @Parameter(description = "Filter by servers like this value") String serverLikeText,
            @QueryParam("incidentId") @Parameter(description = "Limit to audit logs generated from this incident ID") Long incidentId,
            @QueryParam("videoFileUrn") @Parameter(description = "Limit to audit logs generated from this video URN") String videoFileUrn,
            @QueryParam("exportJobId") @Parameter(description = "Limit to audit logs generated from this export job ID") Long exportJobId,
            @QueryParam("limit") @Parameter(description = "Maximum number of results to return") Integer limit,
            @QueryParam("location") @Parameter(description = "Limit to audit logs generated from this location. This indicates the server, "
                    + "dock controller or Wifi network where a device was located when an event occurred") String location,
            @QueryParam("videoDigest") @Parameter(description = "Limit to audit logs generated from this video digest value") String videoDigest,
            @QueryParam("readToken") @Parameter(description = "Token to fetch the next results from the audit logs") String readToken,
            @QueryParam("languageCode") @Parameter(description = "Language locale code for the audit log entries") String languageCode) {

        // Called before getAuditResponse reads the replication version number that bounds this
        // page.
        ReplicatableVersionNumber.replicationWillHappenSoon(() -> getLogic().getContext());

        // offset is fixed at 0 because the trail resumes by entry id from the token, not by
        // offset.
        return getAuditResponse(true, start, end, startTime, endTime, null, deviceName, deviceDid, eventTypeStr, username,
                signatureOrUserText, messageLikeText, clientLikeText, serverLikeText, incidentId, videoFileUrn, exportJobId,
                0, limit, null, location, videoDigest, readToken, languageCode);
    }

    // Streaming form of the response: nothing is queried until the container writes the body, so
    // the query runs after this method returns.
    private Response createResponse(AuditEntryFilter filter, PagedSearchSpec pageSpec, long nextVersionNumber, String localeCode) {

        // The logic instance is fetched here and captured, so the lambda does not call getLogic
        // while streaming.
        Logic logic = getLogic();

        Response.ResponseBuilder builder = Response.ok()
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity((StreamingOutput) output -> {
                    // Closing the JsonWriter closes the wrapped writers and the output stream as
                    // well.
                    try (JsonWriter writer = new JsonWriter(new BufferedWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8)))) {
                        writer.setIndent(" ");
                        writer.setSerializeNulls(false);
                        writeAuditEntryData(logic, writer, filter, pageSpec, nextVersionNumber, localeCode);
                    }
                });

        return builder.build();
    }

    // Writes an object holding an entries array and a readToken string. Each entry is serialized
    // as the DAO hands it over, so entries are not collected in memory, and the last id and count
    // are tracked for the token.
    private void writeAuditEntryData(Logic logic, JsonWriter writer, AuditEntryFilter filter, PagedSearchSpec pageSpec, long nextVersionNumber, String localeCode)
            throws IOException {

        MutableLong lastEntryId = new MutableLong();
        MutableInt recordCount = new MutableInt();
        writer.beginObject();
        writer.name("entries");
        writer.beginArray();

        // The query context stays open for the whole entries array and closes before the token is
        // written.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            Gson gson = MetadataGsonBuilder.createRefGson();
            ctxt.db.auditEntries.process(filter, AuditEntryDao.AuditOrder.TIME_DESC, pageSpec, true, auditEntry -> {
                gson.toJson(new AuditLogAdto(auditEntry, localeCode), AuditLogAdto.class, writer);
                // Entries arrive newest first, so this ends as the id of the last entry written,
                // which a three-part token resumes after.
                lastEntryId.setValue(auditEntry.getId());
                recordCount.increment();
            });
        }

        writer.endArray();
        writer.name("readToken");
        String readToken;
        // A full page yields a continuation token with the same version bounds and the last id.
        // With limit 50 and 50 entries written, the token is start version, upper version and last
        // id; with 37 written it holds only the upper version, so the next call starts a new pass
        // from there. A page size of -1 never matches the count.
        if (pageSpec != null && pageSpec.getPageSize() == recordCount.getValue().intValue()) {
            readToken = ReadToken.build("" + filter.startVersionNumber, "" + nextVersionNumber, "" + lastEntryId.getValue());
        } else {
            readToken = ReadToken.build("" + nextVersionNumber);
        }
        writer.value(readToken);
        writer.endObject();
    }

    @GET
    @PssPermissionRequired
    @Path("/eventtypes")
    @Operation(
            summary = "Returns the list of all the available audit event types in default language selected in settings or provided in parameter.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "List of all the available audit event types in default language selected in "
                            + "settings or provided in parameter.",
                            content = @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = String.class)))),
                    @ApiResponse(responseCode = "400", description = "Incomplete request"),
                    @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403", description = "Expired or invalid session token")
            })
    public List<String> getEventTypes(@QueryParam("languageCode") @Parameter(description = "The language code to use for the event types. Accepts"
            + " the language code from the ISO 639-1 standard") String languageCode) {
        // English returns the raw enum names; any other normalized code returns the translated
        // names from the audit bundle.
        List<String> eventTypes = new ArrayList<>();
        String localeCode = normalizeLanguageCode(languageCode);
        if (!localeCode.equals("en")) {
            eventTypes.addAll(AuditUiBundle.getEventTypeTranslations(localeCode));
        } else {
            for (AuditEntry.EventType eventType : AuditEntry.EventType.values()) {
                eventTypes.add(eventType.name());
            }
        }
        return eventTypes;
    }

    @GET
    @PssPermissionRequired
    @Path("/download-locations")
    @Operation(
            summary = "Returns the list of all the locations where the audit logs were generated.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "List of all the locations where the audit logs were generated",
                            content = @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = DownloadLocationAdto.class)))),
                    @ApiResponse(responseCode = "400", description = "Incomplete request"),
                    @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403", description = "Expired or invalid session token")
            })
    public List<DownloadLocationAdto> getDownloadLocations() {
        // Each stored location may add up to two entries, its dock controller name and its base
        // station display name; duplicates are kept and the result is sorted by name.
        List<DownloadLocationAdto> downloadLocations = new ArrayList<>();
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            for (AuditLocation auditLocation : ctxt.db.auditLocation.findAll()) {
                if (auditLocation.getDockControllerName() != null) {
                    downloadLocations.add(new DownloadLocationAdto(auditLocation.getDockControllerName()));
                }
                if (auditLocation.getBasestation() != null && auditLocation.getBasestation().getDisplayName() != null) {
                    downloadLocations.add(new DownloadLocationAdto(auditLocation.getBasestation().getDisplayName()));
                }
            }
            downloadLocations.sort(Comparator.comparing(downloadLocation -> downloadLocation.name));
        }

        return downloadLocations;
    }

    @POST
    @PssPermissionRequired(PssPermission.AUDIT_ADD_MIDDLEWARE_EVENT)
    @Description(value = "Create one or more audit log entries, ignoring duplicates", target = "method")
    @Operation(summary = "Create one or more audit log entries, ignoring duplicates",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Audit log created"),
                    @ApiResponse(responseCode = "400", description = "Incomplete request"),
                    @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                    @ApiResponse(responseCode = "403", description = "Expired or invalid token or the user does not have sufficient permissions")
            })
    public void addEvents(List<AuditLogAdto> eventAdtos) {
        // A null or empty body is accepted and writes nothing.
        if (eventAdtos == null || eventAdtos.isEmpty()) {
            return;
        }

        // A writable context; commit is reached only after every item passed validation, so a bad
        // item anywhere ends the request before any save.
        try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(false)) {
            List<AuditEntry> events = new ArrayList<>();
            for (AuditLogAdto adto : eventAdtos) {
                // Items are validated in order; the first failure ends the request.
                if (adto.eventType == null) {
                    throw badRequest("event type missing");
                }
                if (adto.message == null) {
                    throw badRequest("message missing");
                }
                // Only the MIDDLEWARE_EVENT type may be posted; any other name, even a valid one,
                // gives 403.
                if (!StringUtil.areEqual(adto.eventType, AuditEntry.EventType.MIDDLEWARE_EVENT.name())) {
                    throw forbidden("you don't have permission to add this event type");
                }

                AuditEntry.EventType eventType = convertToEventType(adto.eventType);
                if (eventType == null) {
                    throw badRequest("not supported event type");
                }

                // Only the event type and message are taken from the body; the entry is built from
                // the caller's audit session and marked as local.
                AuditEntry entry = AuditLog.event(getAuditSession(), eventType, adto.message);
                entry.setBasestation(Basestation.LOCAL);
                events.add(entry);
            }
            // Returns how many entries were actually saved after duplicates are skipped. With
            // three saved, the log line shows the first event followed by "(and 2 more)".
            int auditedCount = ctxt.db.auditEntries.saveMultiIgnoringDuplicates(events, false);
            if (auditedCount > 0) {
                LOG.info("Audit: %s:%s%s", events.get(0).getEventType(), events.get(0).getText(),
                        auditedCount > 1 ? " (and " + (auditedCount-1) + " more)" : "");
            }
            ctxt.commit();
        }
    }

    // Returns null for names that are not enum constants instead of letting
    // IllegalArgumentException escape.
    private AuditEntry.EventType convertToEventType(String eventType) {
        try {
            return AuditEntry.EventType.valueOf(eventType);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // Audits a search with the no-filters template when the criteria text is empty and with the
    // filters template carrying the text otherwise.
    public void logAuditLogSearch(String searchCriteria) {
        if (StringUtil.isEmpty(searchCriteria)) {
            getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.AUDIT_SEARCH_NO_FILTERS);
        } else {
            getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.AUDIT_SEARCH_FILTERS, searchCriteria);
        }
    }

    // Subscription request body whose fields mirror the list endpoint's query parameters; the feed
    // id is inherited from the request base class.
    public static class AuditLogsSubscriptionAdto extends CreateSubscriptionRequestAdto {
        public Long start;
        public Long end;
        public Long startDate;
        public Long endDate;
        public Integer historyDays;
        public String deviceName;
        public String deviceDid;
        public String eventTypeStr;
        public String username;
        public String signatureOrUserText;
        public String messageLikeText;
        public String clientLikeText;
        public String serverLikeText;
        public Long incidentId;
        public String videoFileUrn;
        public Long exportJobId;
        public Integer offset;
        public Integer limit;
        public String format;
        public String location;
        public String videoDigest;

        public String languageCode;
    }

    // Creates a feed subscription from the same permission and filter rules as the list endpoint.
    // Missing referenced objects give 404 here instead of an empty result, and date validation
    // happens only after the lookups.
    @POST
    @Path("subscribe")
    @Produces(MediaType.APPLICATION_JSON)
    public CreateSubscriptionResponseAdto subscribe(AuditLogsSubscriptionAdto data) {
        if (data == null) {
            throw noData();
        }

        // The feed controller is resolved before any permission check.
        FeedController controller = getFeedController(data.feedId);

        boolean haveViewAllPermission = hasPermission(PssPermission.AUDIT_VIEW_ALL);
        boolean mayHaveViewVideoPermission = (data.videoFileUrn != null)
                && (hasPermission(PssPermission.VIDEO_VIEW_AUDIT_LOG_ALL)
                || hasPermission(PssPermission.VIDEO_VIEW_AUDIT_LOG_OWNED)
                || hasPermission(PssPermission.VIDEO_VIEW_AUDIT_LOG_SHARED)
                || hasPermission(PssPermission.VIDEO_VIEW_AUDIT_LOG_SUPERVISED));

        boolean mayHaveViewIncidentPermission = (data.incidentId != null)
                && (hasPermission(PssPermission.INCIDENT_VIEW_AUDIT_LOG_ALL)
                || hasPermission(PssPermission.INCIDENT_VIEW_AUDIT_LOG_OWNED)
                || hasPermission(PssPermission.INCIDENT_VIEW_AUDIT_LOG_SHARED)
                || hasPermission(PssPermission.INCIDENT_VIEW_AUDIT_LOG_SUPERVISED));

        boolean mayHaveViewExportPermission = (data.exportJobId != null)
                && (hasPermission(PssPermission.EXPORT_VIEW_AUDIT_LOG_ALL)
                || hasPermission(PssPermission.EXPORT_VIEW_AUDIT_LOG_OWNED)
                || hasPermission(PssPermission.EXPORT_VIEW_AUDIT_LOG_SUPERVISED));

        if (!haveViewAllPermission
                && !mayHaveViewVideoPermission
                && !mayHaveViewIncidentPermission
                && !mayHaveViewExportPermission) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }

        IncidentReference incidentRef = null;
        String exportSignature = null;

        boolean havePermission = haveViewAllPermission;

        // The read-only context covers only the lookups; the filter is built after it closes.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {

            if (data.incidentId != null) {
                Incident incident = ctxt.db.incidents.get(data.incidentId.longValue());
                if (incident == null) {
                    throw notFound("Incident does not exist");
                }
                incidentRef = new IncidentReference(incident);
                if (mayHaveViewIncidentPermission) {
                    if (new IncidentAllowedActions(incident, getVisit(), IncidentAllowedActions.ClipEditMode.EXISTING, null)
                            .canViewAuditLog()) {
                        havePermission = true;
                    }
                }
            }

            // As in the list path, the video is looked up only when it might grant access.
            if (data.videoFileUrn != null && mayHaveViewVideoPermission) {
                VideoFile vf = ctxt.db.videoFiles.getByUrn(data.videoFileUrn);
                if (vf == null) {
                    throw notFound("Video files does not exist");
                }

                if (new VideoFileAllowedActions(vf, getVisit()).canViewAuditLog()) {
                    havePermission = true;
                }
            }

            // The export job is always resolved because the filter needs its signature.
            if (data.exportJobId != null) {
                ExportJob ej = ctxt.db.exportJobs.findWithJoins(data.exportJobId);
                if (ej == null) {
                    throw notFound("Export job does not exist");
                }
                exportSignature = ej.getSignature();
                if (mayHaveViewExportPermission) {
                    if (new ExportAllowedActions(ej, getVisit()).canViewAuditLog()) {
                        havePermission = true;
                    }
                }
            }
        }

        if (!havePermission) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }

        if (data.startDate != null && data.start != null) {
            throw badRequest("Both start and startDate specified, specify only one");
        }
        if (data.endDate != null && data.end != null) {
            throw badRequest("Both end and endDate specified, specify only one");
        }

        LocalDate startLocalDate = localDateFromUtcMidnightLong(data.startDate);
        LocalDate endLocalDate = localDateFromUtcMidnightLong(data.endDate);

        if (startLocalDate == null && data.historyDays != null) {
            if (endLocalDate == null) {
                endLocalDate = LocalDate.now();
            }
            startLocalDate = endLocalDate.minusDays(data.historyDays);
        }

        Instant startInstance = data.start != null ? Instant.ofEpochMilli(data.start) : null;
        Instant endInstance = data.end != null ? Instant.ofEpochMilli(data.end) : null;

        List<Device> devices = null;
        if (data.deviceDid != null) {
            devices = sanitizeDevices(Collections.singletonList(data.deviceDid), false);
        } else if (data.deviceName != null) {
            devices = sanitizeDevices(Collections.singletonList(data.deviceName), true);
        }
        Device device = (devices == null || devices.isEmpty()) ? null : devices.get(0);

        AuditFilterUser auditFilterUser = data.username != null ? getLogic().findAuditFilterUserByUsername(data.username) : null;

        Digest digest = sanitizeDigest(data.videoDigest);

        String localeCode = normalizeLanguageCode(data.languageCode);

        // Unlike the list path, an empty result from parsing is passed to the filter rather than
        // returning early.
        AuditEntry.EventType[] includeEventTypes = data.eventTypeStr == null ? null : parseEventTypeString(data.eventTypeStr, localeCode);

        // Same filter as the list path, including the one-day and one-second widening of the end
        // bounds.
        AuditEntryFilter.Builder builder = new AuditEntryFilter.Builder(getLogic().getServerBundle())
                .setStartDate(startLocalDate)
                .setEndDate(endLocalDate == null ? null : endLocalDate.plusDays(1))
                .setStart(startInstance)
                .setEnd(endInstance == null ? null : endInstance.plus(1, ChronoUnit.SECONDS))
                .setBasestation(null)
                .setDevice(device)
                .setIncludeEventTypes(includeEventTypes)
                .setVideoFileUrn(data.videoFileUrn)
                .setImportExportJobSignature(exportSignature)
                .setIncidentReference(incidentRef)
                .setUser(auditFilterUser)
                .setDigest(digest)
                .setSignature(data.signatureOrUserText)
                .setLikeText(data.messageLikeText)
                .setClientLikeText(data.clientLikeText)
                .setServerLikeText(data.serverLikeText)
                .setLocation(data.location)
                .setLocaleCode(localeCode);

        AuditEntryFilter filter = builder.build();

        // offset defaults to 0 and limit to 0 here, not to 100 as in the list path; how the
        // provider treats 0 is its own concern.
        int offset = data.offset != null ? data.offset : 0;
        int limit = data.limit != null ? data.limit : 0;

        // The subscription is audited as a search with the same criteria text as a list request.
        logAuditLogSearch(builder.createAuditString());

        // The provider receives controller::triggerEvent as its callback for pushing events to the
        // feed.
        AuditLogSubscriptionDataProvider subscriptionDataProvider = new AuditLogSubscriptionDataProvider(getLogic(), filter, offset, limit,
                getAuditSession(), controller::triggerEvent);

        AuditLogsSubscription subscription = new AuditLogsSubscription(subscriptionDataProvider);

        controller.addSubscription(subscription);

        // The response carries only the new subscription's id.
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    // Splits on commas without trimming and maps each part through the translated-name lookup for
    // the locale, dropping parts that resolve to null. "A,B,unknown" with two known names yields
    // two types; an empty string yields an empty array.
    private AuditEntry.EventType[] parseEventTypeString(String eventTypeStr, String localeCode) {
        if (StringUtil.isEmpty(eventTypeStr)) {
            return new AuditEntry.EventType[0];
        }

        return Arrays.stream(eventTypeStr.split(",")).map(element -> EventTypeUtil.getEventTypeForTranslatedEventTypeName(localeCode, element))
                .filter(Objects::nonNull).toArray(AuditEntry.EventType[]::new);
    }

    // Builds a SHA-256 digest from the string; an Error thrown by the conversion is swallowed and
    // null returned, while exceptions are not caught here.
    private static Digest sanitizeDigest(String digestStr) {
        Digest digest = null;
        if (!StringUtil.isEmpty(digestStr)) {
            try {
                digest = new Digest(Digest.DigestType.SHA_256, DigestController.toByteArray(digestStr));
            } catch (Error e) {
                //ignore
            }
        }
        return digest;
    }

    // Records an EXPORT_AUDIT_LOG entry naming the lower-case format; for CSV the signature is
    // null, so the message ends with "csv".
    private void logAuditLogDownload(AuditLogsPresentationType auditLogsPresentationType, String signature) {
        String logMessage = "Audit Log downloaded in the format: " + auditLogsPresentationType.name().toLowerCase();
        if (signature != null) {
            logMessage += ", signature=" + signature;
        }
        getLogic().log(AuditLog.event(getAuditSession(), AuditEntry.EventType.EXPORT_AUDIT_LOG, logMessage));
    }
}
