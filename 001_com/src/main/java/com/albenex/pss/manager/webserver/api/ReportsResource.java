/*
 * REST endpoints under /reports for report jobs. They list the report jobs the current visit may
 * see and hand single reports and scheduled reports to sub-resources. They also return defaults
 * for the create form, check and create one-time reports, and register feed subscriptions. Each
 * request reads data inside a read-only Hibernate thread context opened in try-with-resources, so
 * the context is closed on return or throw. The nested subscription sends one full snapshot the
 * first time it builds an event. After that it sends only the changes it collected from report
 * listener callbacks, and both sides share its maps under the instance lock.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.report.ReportAllowedActions;
import com.albenex.pss.manager.logic.report.ReportJobFactory;
import com.albenex.pss.manager.logic.report.ReportLogic;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.CustomReportSchedule;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportJobFilter;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.util.EventTypeUtil;
import com.albenex.pss.manager.webserver.api.dto.AuditEntryReportConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateReportOptionsAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomScheduleAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.ReportAutoFieldAdto;
import com.albenex.pss.manager.webserver.api.dto.ReportJobAdto;
import com.albenex.pss.manager.webserver.api.dto.ReportTypeAdto;
import com.albenex.pss.manager.webserver.api.dto.UserSummaryReportConfigAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.springframework.stereotype.Controller;

@Controller
@Path("/reports")
public class ReportsResource extends PssRootResource {
    private static final Log LOG = Log.makeLog();

    @GET
    @PssPermissionRequired({
    	PssPermission.REPORTS_VIEW,
		PssPermission.REPORTS_MANAGE,
    	PssPermission.SCHEDULED_REPORTS_VIEW,
    	PssPermission.SCHEDULED_REPORTS_MANAGE
	})
    public List<ReportJobAdto> getReports() {
        // The read-only context stays open while the loop runs because the filtering reads
        // entities from it.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            List<ReportJobAdto> reports = new ArrayList<>();
            for (ReportJob report : ctxt.db.reportJobs.find()) {
        		// Visibility is decided per job for the current visit, so two users can get
        		// different lists. The same allowed-actions string is sent with each entry.
        		ReportAllowedActions allowedActions = new ReportAllowedActions(report, getVisit());
        		if (allowedActions.isVisible()) {
        			reports.add(new ReportJobAdto(report, allowedActions.asString()));
        		}
            }
            return reports;
        }
    }

    /**
     * The regex accepts digits only, so negative or non-numeric ids never reach this method. An id
     * of 0 gets no sub-resource.
     */
    @Path("/{reportId:\\d+}")
    public ReportResource getReport(
            @PathParam("reportId") long reportId) {
        if (reportId != 0) {
            return new ReportResource(getResourceContext(), reportId);
        }
        return null;
    }
    
    @Path("/scheduled")
    public ScheduledReportsResource getScheduledReportsResource() {
        return new ScheduledReportsResource(getResourceContext());
    }

    @PssPermissionRequired({
		PssPermission.REPORTS_MANAGE,
    	PssPermission.SCHEDULED_REPORTS_MANAGE
	})
    @Path("create")
    @GET
    public CreateReportOptionsAdto getCreateReportOptions() {
        CreateReportOptionsAdto options = new CreateReportOptionsAdto();
        // Tells the client whether to show the auto-copy option, based on whether an active
        // auto-copy file space exists.
        options.showAutoCopyFileEnabled = getLogic().fileStorageLogic().doesActiveReportAutoCopyFileSpaceExist();
        // Only report types flagged as implemented are offered. Each is described using the
        // server's init settings.
        options.reportTypes = Arrays.stream(ReportType.values())
        		.filter(ReportType::isImplemented)
                .map(x -> new ReportTypeAdto(x, getLogic().getInitSettings()))
                .toList();
        LocalDate date = LocalDate.now();
        // The default range ends yesterday and starts one calendar month before yesterday. If
        // yesterday is the 31st and the earlier month is shorter, LocalDate.minusMonths clamps the
        // start to that month's last day.
        options.endDate = date.minusDays(1);
        options.startDate = date.minusDays(1).minusMonths(1);
        options.autoFields = new ArrayList<>();
        // Lists every auto-copy placeholder field with its name and description, so the client can
        // build file names from them.
        for (ReportLogic.ReportAutoCopyAutoField autoField : ReportLogic.ReportAutoCopyAutoField.values()) {
            ReportAutoFieldAdto field = new ReportAutoFieldAdto(autoField.getFieldName(), autoField.getDescription());
            options.autoFields.add(field);
        }
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			options.customSchedules = new ArrayList<>();
			for (CustomReportSchedule customSchedule : ctxt.db.customReportSchedules.findAll()) {
				// Schedules with a deletion timestamp are soft-deleted and are not offered.
				if (customSchedule.getDeletionTimestamp() != null) {
					continue;
				}
				options.customSchedules.add(new CustomScheduleAdto(customSchedule));
			}
		}
		// Filled in after the context closes because it is a constant and needs no database
		// access.
		options.defaultReportTime = ReportLogic.DEFAULT_REPORT_START_OF_DAY;
        return options;
    }

    @PssPermissionRequired(PssPermission.REPORTS_MANAGE)
    @Path("create")
    @POST
    public ReportJobAdto createReport(CreateReportOptionsAdto options) {
        if (options.reportType == null) {
            throw new PssWebApplicationException("Report type is invalid");
        }
        // Audit entry reports are the only type that may leave either date empty. Every other type
        // needs both dates.
        boolean canDatesBeNull = options.reportType == ReportType.AUDIT_ENTRIES;
        if ((!canDatesBeNull && options.endDate == null)) {
            throw new PssWebApplicationException("End date cannot be empty");
        }
        if ((!canDatesBeNull && options.startDate == null)) {
            throw new PssWebApplicationException("Start date cannot be empty");
        }
        // The order check runs only when both dates are present, and equal dates pass. For
        // example, a start of the 5th and an end of the 5th is accepted, but a start of the 6th
        // with an end of the 5th is rejected.
        if (options.startDate != null && options.endDate != null && options.startDate.isAfter(options.endDate)) {
            throw new PssWebApplicationException("Start date cannot be after end date.");
        }
		
		// Verify the given custom report config has valid fields for the report type.
		switch (options.reportType) {
		case USER_SUMMARY:
			if (options.config != null) {
				Gson GSON = MetadataGsonBuilder.createSimpleGson();
				// A username is checked only when one is given. An empty username passes and the
				// report is created without a user check.
				UserSummaryReportConfigAdto config = GSON.fromJson(options.config, UserSummaryReportConfigAdto.class);
				if (!StringUtil.isEmpty(config.username) && getLogic().userAndGroupLogic().findPssUser(config.username, true) == null) {
					throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "reportInvalidUsername", config.username);
				}
			}
			break;
		case AUDIT_ENTRIES:
			// An audit report without a config is rejected with a plain 400 before any permission
			// or field check.
			if (options.config == null) {
				throw new WebApplicationException(Response.Status.BAD_REQUEST);
			}
			validateAuditLogReportConfig(options.config);
			// Validation runs first, on the config as the client sent it. The language code is
			// added or corrected only after that succeeds, and this step rewrites options.config
			// before the factory reads it.
			addLanguageCodeIfNecessary(options);
			break;
		case USER_EXPORT:
			// User export reports only need a config to be present; its contents are not checked
			// here.
			if (options.config == null) {
				throw new WebApplicationException(Response.Status.BAD_REQUEST);
			}
			break;
		default:
			break;
		}		
		
		// The factory builds the job from the checked options. Passing it through reportLogic
		// stores it, and the stored job that comes back replaces the local one so the response
		// carries its saved state.
		ReportJob job = new ReportJobFactory().createOneTimeDayBasedReport(options, getLogic().getServerBundle());
        job = getLogic().reportLogic().addReportJob(job, null, getAuditSession());
		// Allowed actions are worked out from the stored job, so the response uses the same
		// visibility rules as the list endpoint.
		ReportAllowedActions allowedActions = new ReportAllowedActions(job, getVisit());
        return new ReportJobAdto(job, allowedActions.asString());
    }
    
	/**
	 * Subscription request that can narrow the feed to the jobs of one scheduled report. A null id
	 * is passed to the filter unchanged.
	 */
	public static class ReportsSubscriptionAdto extends CreateSubscriptionRequestAdto {
		public Long scheduledReportId;
    }
	
	@POST
    @PssPermissionRequired({
    	PssPermission.REPORTS_VIEW,
		PssPermission.REPORTS_MANAGE,
    	PssPermission.SCHEDULED_REPORTS_VIEW,
    	PssPermission.SCHEDULED_REPORTS_MANAGE
	})
    @Path("subscribe")
    public CreateSubscriptionResponseAdto subscribe(ReportsSubscriptionAdto data) {
        // A missing request body is rejected before any feed lookup.
        if (data == null)
            throw noData();

        FeedController controller = getFeedController(data.feedId);
        ReportJobFilter filter = new ReportJobFilter();
        filter.setScheduledReportId(data.scheduledReportId);

        // The subscription keeps the caller's visit and uses it to decide later which jobs this
        // subscriber may see.
        ReportsSubscription subscription = new ReportsSubscription(controller, filter, getLogic(), getVisit());
        controller.addSubscription(subscription);
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }
    
    
    /**
     * Receives report listener callbacks and turns them into feed events. Callbacks record changes
     * in the maps below, and createEvent drains them; both methods are synchronized so neither
     * sees the other half-done.
     */
    static class ReportsSubscription extends FeedLogicSubscription implements PssServerListener.ReportListener {
    	private final PssVisit visit;
    	private final Logic logic;
        private final ReportJobFilter filter;
        /**
         * Starts true so the first createEvent sends a full snapshot instead of deltas.
         */
        private boolean requireQuery;
        /**
         * Stays false until the first createEvent. Changes that arrive before then are ignored,
         * because that first snapshot queries every job anyway.
         */
        private boolean captureDeltas;

        /**
         * The last status sent or recorded for each job the subscriber can currently see, keyed by
         * job id.
         */
        private HashMap<Long, ReportJobAdto> visibleTargets = new HashMap<>();
        /**
         * Ids that became invisible or were filtered out since the last event.
         */
        private HashSet<Long> deletedTargets = new HashSet<>();
        /**
         * Ids whose status changed since the last event; their current status is read from
         * visibleTargets when the event is built.
         */
        private HashSet<Long> updatedTargets = new HashSet<>();

        public ReportsSubscription(FeedController feed, ReportJobFilter filter, Logic logic, PssVisit visit) {
            super(feed);
            this.filter = filter;
            this.requireQuery = true;
            this.logic = logic;
            this.visit = visit;
        }

        @Override
        public synchronized FeedEventAdto createEvent() {
            LOG.trace("createEvent(); query:%s", requireQuery);
            List<ReportJobAdto> targets = new ArrayList<>();
            List<Long> deletedTargetIds = new ArrayList<>();
            // The flag is read and cleared, and delta capture is switched on, before querying.
            // That way callbacks queued behind this lock are recorded as deltas rather than lost.
            boolean query = requireQuery;
            requireQuery = false;
            captureDeltas = true;
            if (query) {
                List<ReportJob> allTargets = logic.reportLogic().findReportJobs();
                for (ReportJob target : allTargets) {
    	            if (filter.matches(target)) {
	            		// If the user doesn't have the right AUDIT_VIEW_ALL permission and
	            		// the report is an audit one then just ignore it, and don't allow
	            		// the user to see it.
	            		if (target.getType() != ReportType.AUDIT_ENTRIES || visit.hasPermission(PssPermission.AUDIT_VIEW_ALL)) {
		            		ReportAllowedActions allowedActions = new ReportAllowedActions(target, visit);
		            		if (allowedActions.isVisible()) {
		            			ReportJobAdto adto = new ReportJobAdto(target, allowedActions.asString());
			                    targets.add(adto);
			                    visibleTargets.put(target.getId(), adto);
			                    // A job that shows up in the snapshot is no longer reported as
			                    // deleted, so one event never lists the same id as both present
			                    // and deleted.
			                    deletedTargets.remove(target.getId());
		            		}
	            		}
    	            }
                }
            }
            
            if (updatedTargets.size() > 0) {
                if (targets.size() > 0) {
                    // Don't add updated targets that were already added above.
                    for (ReportJobAdto target : targets) {
                        updatedTargets.remove(target.id);
                    }
                }
                for (Long updatedTargetId : updatedTargets) {
                    // The entries sent come from visibleTargets, so each one carries the latest
                    // status recorded by processChangedTarget, including progress.
                    targets.add(visibleTargets.get(updatedTargetId));
                }
                updatedTargets.clear();
            }
            
            if (deletedTargets.size() > 0) {
                deletedTargetIds.addAll(deletedTargets);
                deletedTargets.clear();
            }

            // Returns null when there is nothing to send, so an empty event is never produced.
            if (targets.size() > 0 || deletedTargetIds.size() > 0) {
                return new FeedEventAdto.Reports(targets, deletedTargetIds);
            } else {
                return null;
            }
        }

        @Override
        public void reportJobUpdated(ReportJob report) {
            processChangedTarget(report, null, null);
        }

        @Override
        public void reportJobProgress(ReportJob report, Integer percent, String message) {
            processChangedTarget(report, percent, message);
        }

        @Override
        public void reportJobAdded(ReportJob report) {
            processChangedTarget(report, null, null);
        }

        @Override
        public void reportJobDeleted(ReportJob report) {
            // Deletion uses the same path as other changes. The id is reported as deleted only if
            // the filter or the visibility check no longer accepts the job and it was visible
            // before.
            processChangedTarget(report, null, null);
        }
        
        /**
         * Changes to scheduled report definitions do not affect this feed.
         */
        @Override public void scheduledReportJobAdded(ScheduledReport job) {}
        @Override public void scheduledReportJobUpdated(ScheduledReport job) {}
        @Override public void scheduledReportJobDeleted(ScheduledReport job) {}

        synchronized void processChangedTarget(ReportJob target, Integer percentComplete, String message) {
            if (captureDeltas) {
                Long identifier = target.getId();
                ReportJobAdto newStatus = null;
                if (filter.matches(target)) {
                    ReportAllowedActions allowedActions = new ReportAllowedActions(target, visit);
            		if (allowedActions.isVisible()) {
            			// The status carries the progress percent and message when they come from
            			// a progress callback; the other callbacks pass null for both.
            			newStatus = ReportJobAdto.createStatus(target, percentComplete, message, allowedActions.asString());
            		}
                }

                if (newStatus != null) {
                    ReportJobAdto status = visibleTargets.get(identifier);
                    // A change triggers an event only if the new status differs from the stored
                    // one by equals. For example, a second progress callback with the same percent
                    // and message and an equal status adds nothing.
                    if (status == null || !status.equals(newStatus)) {
                        LOG.trace("Target status %s; triggering event %s",
                                (status == null ? "added" : "updated"),
                                newStatus);
                        updatedTargets.add(identifier);
                        visibleTargets.put(identifier, newStatus);
                        triggerEvent();
                    }
                } else {
                    // Only jobs that were visible produce a deletion. Any pending update for the
                    // id is dropped so the event does not send it as both updated and deleted.
                    if (visibleTargets.remove(identifier) != null) {
                        LOG.trace("Target removed; triggering event");
                        updatedTargets.remove(identifier);
                        deletedTargets.add(identifier);
                        triggerEvent();
                    }
                }
            }
        }
    }
    
	/**
	 * Verify the given JSON report configuration parameters are valid.
	 * If they aren't an exception will be thrown.
	 */
	private void validateAuditLogReportConfig(String jsonConfig) {
		// If the user doesn't have the required authorities then
		// we'll just throw an exception and no report will be
		// generated.  This is cruder that technically needed but
		// it works to prevent this person from seeing deleted devices
		// etc.
		if (!hasPermission(PssPermission.AUDIT_VIEW_ALL)) {
			// This check runs before any field lookup, so a user without the permission learns
			// nothing about which devices or incidents exist.
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
		
		// Verify the given custom report config has valid fields, if it is indeed
		// a Audit Log type report.
		Gson GSON = MetadataGsonBuilder.createSimpleGson();
		// Each field is checked only when present, and each must resolve to an existing record.
		// The first one that fails throws a 400 naming the bad value, and the checks after it do
		// not run.
		AuditEntryReportConfigAdto config = GSON.fromJson(
				jsonConfig, AuditEntryReportConfigAdto.class);
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {			
			if (!StringUtil.isEmpty(config.deviceName)) {
				// The device is matched by display id, and any number of matches above zero is
				// accepted.
				List<Device> devices = ctxt.db.devices.findByDisplayId(config.deviceName);
				if (devices.isEmpty()) {
					throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "reportInvalidDeviceDid", config.deviceName);
				}
			}
			
			if (config.incidentId != null) {
				Incident incident = ctxt.db.incidents.get(config.incidentId.longValue());
				if (incident == null) {
					throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "reportInvalidIncidentId", config.incidentId);
				}
			}
			
			if (!StringUtil.isEmpty(config.videoUrn)) {
				VideoFile vf = ctxt.db.videoFiles.getByUrn(config.videoUrn);
				if (vf == null) {
					throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "reportInvalidVideoUrn", config.videoUrn);
				}
			}
			
			if (config.exportJobId != null) {
				ExportJob ej = ctxt.db.exportJobs.findWithJoins(config.exportJobId);
				if (ej == null) {
					throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "reportInvalidExportJobId", config.exportJobId);
				}
			}
			
			if (config.eventTypes != null) {
				throwExceptionIfInvalidEventTypeNameGiven(config);
			}
			
			if (!StringUtil.isEmpty(config.videoDigest)) {
				// We will be parsing the digest here, which
				// will throw if it isn't valid and we'll return a
				// bad request.
				try {
					// Builds a SHA-256 digest from the string only to prove it parses. The object
					// is then discarded.
					new Digest(Digest.DigestType.SHA_256,
							DigestController.toByteArray(config.videoDigest));
				} catch (Error e) {
					throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "reportInvalidVideoDigest", config.videoDigest);
				}
			}
		}
	}

	private void throwExceptionIfInvalidEventTypeNameGiven(AuditEntryReportConfigAdto config) {
		// We control the valid range of event types, so all we need to
		// do is check that the given event type string exactly matches
		// one of the hard-coded translated names.
		for (String eventTypeName : config.eventTypes) {
			// The language is normalized here on its own, so this check does not depend on
			// addLanguageCodeIfNecessary having run first.
			AuditEntry.EventType eventType = EventTypeUtil.getEventTypeForTranslatedEventTypeName(
					normalizeLanguageCode(config.languageCode),
					eventTypeName);
			if (eventType == null) {
				throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "reportInvalidEventType");	
			}
		}
	}
	
	private void addLanguageCodeIfNecessary(CreateReportOptionsAdto options) {
		String languageCodeNodeName = "languageCode";
		
		Gson GSON = MetadataGsonBuilder.createSimpleGsonWithNulls();
		JsonObject json = GSON.fromJson(options.config, JsonObject.class);
		// A code given as a JSON primitive is normalized and written back only if normalizing
		// changed it. An unchanged code leaves options.config exactly as sent.
		if (json.has(languageCodeNodeName) && json.get(languageCodeNodeName).isJsonPrimitive()) {
			String givenLanguageCode = json.get(languageCodeNodeName).getAsString();
			String localeCode = normalizeLanguageCode(givenLanguageCode);
			if (!StringUtil.areEqual(givenLanguageCode, localeCode)) {
				// We provided the LanguageCode parameter,
				// but it isn't valid, so we'll override here.
				json.addProperty(languageCodeNodeName, localeCode);
				options.config = GSON.toJson(json);
			}
		} else {
			// We didn't provide the LanguageCode parameter, so we'll add it in here.
			json.addProperty(languageCodeNodeName, normalizeLanguageCode(null));
			options.config = GSON.toJson(json);
		}
	}
}
