/*
 * Serves export recordings over REST in three ways: a one-off filtered list, a subscription feed
 * that pushes changes, and a bulk retry. Query parameters or a request body go through
 * sanitizeExportRecordingFilter into an ExportRecordingFilter, which the listing, the subscription
 * and the retry all use. Each returned recording becomes an ADTO carrying a job-state summary
 * counted from its export jobs. ExportRecordingSubscription keeps three collections under its own
 * monitor. Listener callbacks record changes there and trigger an event, and createEvent drains
 * them into the next feed event, running a paged query only on its first call.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportJob.ExportJobState;
import com.albenex.pss.manager.model.ExportRecording;
import com.albenex.pss.manager.model.ExportRecordingFilter;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.ExportRecordingAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Controller;

@Controller
@Path("/exportRecordings")
@PssPermissionRequired(PssPermission.MANAGE_CCE_EXPORT_VIEW)
public class ExportRecordingsResource extends PssRootResource {
	private static final Log LOG = Log.makeLog();

	/**
	 * Sub-resource locator for a single recording; the id is passed through sanitizeUUID before
	 * use, and a null id yields no sub-resource.
	 */
	@Path("/{recordingId}")
	public ExportRecordingResource getExportRecordingResource(
			@PathParam("recordingId") String recordingId) {
		if (recordingId != null) {
			return new ExportRecordingResource(getResourceContext(),
					sanitizeUUID(recordingId));
		}

		return null;
	}

	/**
	 * Copies the query parameters into a subscription ADTO so that GET and subscribe share one
	 * sanitizing path; pageSize stays null because this overload of findExportRecordings takes no
	 * page size.
	 */
	@GET
	public List<ExportRecordingAdto> getExportRecordings(
			@QueryParam("recordingId") String recordingId,
			@QueryParam("evidenceId") String evidenceId,
			@QueryParam("exportRecordingState") String exportRecordingState,
			@QueryParam("recordingStartTimeFrom") Long recordingStartTimeFrom,
			@QueryParam("recordingStartTimeTo") Long recordingStartTimeTo) {
		ExportRecordingSubscriptionAdto adto = new ExportRecordingSubscriptionAdto();
		adto.recordingId = recordingId;
		adto.evidenceId = evidenceId;
		adto.exportRecordingState = exportRecordingState;
		adto.recordingStartTimeFrom = recordingStartTimeFrom;
		adto.recordingStartTimeTo = recordingStartTimeTo;

		ExportRecordingFilter filter = sanitizeExportRecordingFilter(adto);
		List<ExportRecording> exportRecordings = getLogic()
				.recordingExportLogic()
				.findExportRecordings(filter, false);
		return createExportRecordingListJson(getLogic(), exportRecordings);
	}

	/**
	 * Null or empty id strings leave their filter fields unset, evidenceId is trimmed, and times
	 * arrive as epoch milliseconds and become Dates.
	 */
	public static ExportRecordingFilter sanitizeExportRecordingFilter(
			ExportRecordingSubscriptionAdto data) {
		ExportRecordingFilter filter = new ExportRecordingFilter();
		if (StringUtil.isNotEmpty(data.recordingId)) {
			filter.recordingId = sanitizeUUID(data.recordingId);
		}

		if (StringUtil.isNotEmpty(data.evidenceId)) {
			filter.evidenceId = data.evidenceId.trim();
		}

		filter.exportRecordingState = ExportRecordingFilter
				.getStates(data.exportRecordingState);
		if (data.recordingStartTimeFrom != null) {
			filter.recordingStartTimeFrom = new Date(
					data.recordingStartTimeFrom);
		}
		if (data.recordingStartTimeTo != null) {
			filter.recordingStartTimeTo = new Date(data.recordingStartTimeTo);
		}

		// Rejects a range whose end is on or before its start, so equal bounds also fail:
		// from=1000 and to=1000 make isOnOrBefore(to, from) true and give a bad request.
		if (filter.recordingStartTimeFrom != null 
				&& filter.recordingStartTimeTo != null
				&& DateUtil.isOnOrBefore(filter.recordingStartTimeTo,
				filter.recordingStartTimeFrom)) {
			throw badRequest("To date should be greater than from date");
		}

		return filter;
	}

	/**
	 * Keeps the query order and always builds the non-detailed form.
	 */
	private static List<ExportRecordingAdto> createExportRecordingListJson(
			Logic logic, List<ExportRecording> exportRecordings) {
		List<ExportRecordingAdto> adtos = new ArrayList<>(exportRecordings.size());
		for (ExportRecording exportRecording : exportRecordings) {
			adtos.add(createExportRecordingJson(logic, exportRecording, false));
		}

		return adtos;
	}

	/**
	 * The ADTO conversion and the job summary are separate steps, and the summary opens its own
	 * read-only context.
	 */
	public static ExportRecordingAdto createExportRecordingJson(
			Logic logic, ExportRecording exportRecording, boolean detailed) {
		ExportRecordingAdto result = ExportRecordingAdto.from(exportRecording,
				detailed);
		result.jobState = summarizeExportJobState(logic, exportRecording);
		return result;
	}

	/**
	 * SUCCEEDED and AWAITING_CONFIRMATION both count as complete, UPLOADING as in progress and
	 * FAILED as failed, while any other state counts only in total. For example, jobs [SUCCEEDED,
	 * QUEUED, FAILED] give total 3, complete 1, inProgress 0, failed 1.
	 */
	private static ExportRecordingAdto.ExportRecordingJobState summarizeExportJobState(
			Logic logic, ExportRecording exportRecording) {
		ExportRecordingAdto.ExportRecordingJobState jobState = 
				new ExportRecordingAdto.ExportRecordingJobState();
		List<ExportJob> jobs;
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			jobs = ctxt.db.exportJobs.findJobForExportRecording(exportRecording);
		}
		jobState.total = jobs.size();
		for (ExportJob job : jobs) {
			if (job.getState() == ExportJobState.SUCCEEDED
					|| job.getState() == ExportJobState.AWAITING_CONFIRMATION) {
				jobState.complete++;
			} else if (job.getState() == ExportJobState.UPLOADING) {
				jobState.inProgress++;
			} else if (job.getState() == ExportJobState.FAILED) {
				jobState.failed++;
			}
		}

		return jobState;
	}

	/**
	 * Shared request shape for the GET, subscribe and retryAll paths; feedId comes from the parent
	 * type, and pageSize is read only by subscribe.
	 */
	public static class ExportRecordingSubscriptionAdto extends
			CreateSubscriptionRequestAdto {
		public String recordingId;
		public String evidenceId;
		public String exportRecordingState;
		public Long recordingStartTimeFrom;
		public Long recordingStartTimeTo;
		public Integer pageSize;
	}

	/**
	 * Creates a non-detailed subscription and returns the id assigned by the feed controller.
	 */
	@POST
	@Path("subscribe")
	public CreateSubscriptionResponseAdto subscribe(
			ExportRecordingSubscriptionAdto data) {
		if (data == null) {
			throw noData();
		}

		FeedController controller = getFeedController(data.feedId);
		ExportRecordingFilter filter = sanitizeExportRecordingFilter(data);
		ExportRecordingSubscription subscription = new ExportRecordingSubscription(
				controller, filter, getLogic(), false, data.pageSize);
		int subscriptionId = controller.addSubscription(subscription);
		return new CreateSubscriptionResponseAdto(subscriptionId);
	}
	
	/**
	 * The same sanitized filter narrows which recordings the retry logic is given; the audit
	 * session is passed along for logging.
	 */
	@POST
	@Path("retryAll")
	public void retryExportForAllFailedRecordings(
			ExportRecordingSubscriptionAdto data) {
		if (data == null) {
			throw noData();
		}

		ExportRecordingFilter filter = sanitizeExportRecordingFilter(data);
		getLogic().recordingExportLogic().retryExportRecordings(filter,
				getAuditSession());
	}

	static class ExportRecordingSubscription extends FeedLogicSubscription
			implements PssServerListener.ExportRecordingListener {
		private final Logic logic;
		private final ExportRecordingFilter filter; 
		/**
		 * Guarded by this object's monitor; it is read and cleared in one step so that only one
		 * createEvent call runs the query.
		 */
		private boolean requireQuery;
		private final boolean detailed;
		/**
		 * Defaults to 100 when the request gives no page size.
		 */
		private final int pageSize;
		/**
		 * The ids the client currently holds; the listener uses it to tell whether a recording
		 * that stops matching must be reported as removed.
		 */
		private final Set<Long> visibleExportRecordings = new HashSet<>();
		/**
		 * Pending removals and the latest pending version of each changed recording, drained by
		 * the next createEvent.
		 */
		private final Set<Long> removedExportRecordings = new HashSet<>();
		private final Map<Long, ExportRecording> modifiedExportRecordings =
				new HashMap<>();

		/**
		 * Convenience form using the default page size.
		 */
		public ExportRecordingSubscription(FeedController feed,
				ExportRecordingFilter filter, Logic logic, boolean detailed) {
			this(feed, filter, logic, detailed, null);
		}

		public ExportRecordingSubscription(FeedController feed,
				ExportRecordingFilter filter, Logic logic,
				boolean detailed, Integer pageSize) {
			super(feed);
			this.filter = filter;
			this.requireQuery = true;
			this.logic = logic;
			this.detailed = detailed;
			this.pageSize = pageSize != null ? pageSize : 100;
		}

		/**
		 * Builds one feed event from the optional initial query plus the changes queued since the
		 * last call, and returns null when there is nothing to send.
		 */
		@Override
		public FeedEventAdto createEvent() {
			LOG.trace("ExportRecordingSubscription.createEvent(); query:%s",
					this.requireQuery);

			boolean query;
			synchronized (this) {
				query = this.requireQuery;
				this.requireQuery = false;
			}

			List<ExportRecording> exportRecordings = new ArrayList<>();
			List<Long> removeExportRecordingIds = new ArrayList<>();
			Integer totalCount = null;

			// The database query runs outside the lock, so listener callbacks are not blocked
			// while it runs.
			if (query) {
				PagedSearchResults<ExportRecording> result = logic.recordingExportLogic()
						.findExportRecordings(filter, detailed, pageSize);
				exportRecordings.addAll(result.getResults());
				totalCount = result.getTotalResultCount();
			}

			synchronized (this) {
				// Queried recordings become visible and cancel any pending removal for the same
				// id.
				for (ExportRecording exportRecording : exportRecordings) {
					visibleExportRecordings.add(exportRecording.getId());
					removedExportRecordings.remove(exportRecording.getId());
				}

				// Prefer a newer modified version over the queried one
				if (!exportRecordings.isEmpty()
						&& !modifiedExportRecordings.isEmpty()) {
					// Each queried id is taken out of the modified map either way, and the newer
					// version wins. A queried version 3 with a modified version 5 sends version 5,
					// while a modified version 2 is discarded.
					for (int i = 0; i < exportRecordings.size(); i++) {
						ExportRecording exportRecording = exportRecordings.get(i);

						ExportRecording modifiedRecording = 
								modifiedExportRecordings.remove(exportRecording
										.getId());
						if (modifiedRecording != null
								&& modifiedRecording.getVersion() > exportRecording.getVersion()) {
							exportRecordings.set(i, modifiedRecording);
						}
					}
				}

				// Modified recordings that the query did not return are appended, so events after
				// the first call carry only listener changes.
				if (!modifiedExportRecordings.isEmpty()) {
					exportRecordings.addAll(modifiedExportRecordings.values());
					modifiedExportRecordings.clear();
				}
				if (!removedExportRecordings.isEmpty()) {
					removeExportRecordingIds.addAll(removedExportRecordings);
					removedExportRecordings.clear();
				}
			}

			// Detailed mode sends only the first recording and no removals; totalCount is non-null
			// only on the call that ran the query.
			if (detailed) {
				if (!exportRecordings.isEmpty()) {
					return new FeedEventAdto.DetailedExportRecording(
							ExportRecordingAdto.from(exportRecordings.get(0),
									true));
				}
			} else if (!exportRecordings.isEmpty() || 
					!removeExportRecordingIds.isEmpty()) {
				return new FeedEventAdto.ExportRecordingList(
						createExportRecordingListJson(logic, exportRecordings),
						removeExportRecordingIds,
						totalCount);
			}

			return null;
		}

		/**
		 * Called by the server listener for each changed recording, possibly while createEvent is
		 * running on another thread.
		 */
		@Override
		public void exportRecordingUpdated(ExportRecording recording) {
			// This listener reads and updates the sets under the same lock that createEvent
			// holds.
			boolean trigger = false;
			synchronized (this) {
				boolean isCurrentlyVisible = visibleExportRecordings.contains(recording.getId());

				// A match is marked visible, queued as the latest version and removed from pending
				// removals, so a remove followed by an update is sent as an update.
				if (filter.matches(recording)) {
					if (!isCurrentlyVisible) {
						visibleExportRecordings.add(recording.getId());
					}

					modifiedExportRecordings.put(recording.getId(), recording);
					removedExportRecordings.remove(recording.getId());
					trigger = true;
				} else {
					// A non-matching recording the client never held is ignored and triggers
					// nothing.
					if (isCurrentlyVisible) {
						// No longer matches the filter: report it as removed
						visibleExportRecordings.remove(recording.getId());
						modifiedExportRecordings.remove(recording.getId());
						removedExportRecordings.add(recording.getId());
						trigger = true;
					}
				}
			}

			// The event is triggered after the lock is released.
			if (trigger) {
				triggerEvent();
			}
		}
	}
}
