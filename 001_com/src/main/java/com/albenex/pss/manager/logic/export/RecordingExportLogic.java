/*
 * Tracks device recordings as their videos arrive and drives their export as evidence. Each
 * incoming video creates or updates a recording record. Once the recording is ready, a
 * high-priority event job is queued, then one low-priority file job per video, and finally
 * metadata and annotations update jobs. Progress comes back through exportJobUpdated, which routes
 * by job profile type and moves the per-video and per-recording states forward, firing listener
 * events only after each commit. The enabled flag, the finalizer and the priority poller are
 * shared state set by the synchronized startStopAsRequired, and a scheduled poll raises the
 * priority of jobs for assets the remote service asks for first.
 */
package com.albenex.pss.manager.logic.export;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.export.CCVaultController;
import com.albenex.pss.manager.export.CCVaultExportFileType;
import com.albenex.pss.manager.export.ExportException;
import com.albenex.pss.manager.export.FileExport;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.ccvault.CCVaultMode;
import com.albenex.pss.manager.logic.ccvault.CCVaultUploadMetadata;
import com.albenex.pss.manager.logic.ccvault.UploadWithMetadata;
import com.albenex.pss.manager.logic.ccvault.exception.TerminalException;
import com.albenex.pss.manager.logic.ccvault.monitor.CCVaultServiceType;
import com.albenex.pss.manager.logic.ccvault2.request.EnumeratedTagIds;
import com.albenex.pss.manager.logic.ccvault2.request.FileData;
import com.albenex.pss.manager.logic.ccvault2.request.FileLocation;
import com.albenex.pss.manager.logic.ccvault2.request.FileMetadata;
import com.albenex.pss.manager.logic.ccvault2.request.FileTextualTag;
import com.albenex.pss.manager.logic.ccvault2.request.TimeSource;
import com.albenex.pss.manager.logic.evidence.dto.AnnotationsCreationRequestAdto;
import com.albenex.pss.manager.logic.evidence.dto.Device;
import com.albenex.pss.manager.logic.evidence.dto.EnumeratedTagPatchAdto;
import com.albenex.pss.manager.logic.evidence.dto.EventAnnotationRequestAdto;
import com.albenex.pss.manager.logic.evidence.dto.ExternalSystemInfoAdto;
import com.albenex.pss.manager.logic.evidence.dto.FileWithItemType;
import com.albenex.pss.manager.logic.evidence.dto.ItemType;
import com.albenex.pss.manager.logic.evidence.dto.ListAssetsWithPriorityAdto;
import com.albenex.pss.manager.logic.evidence.dto.MediaData;
import com.albenex.pss.manager.logic.evidence.dto.Origin;
import com.albenex.pss.manager.logic.evidence.dto.PatchAssetAdto;
import com.albenex.pss.manager.logic.evidence.dto.PatchCollectionAdto;
import com.albenex.pss.manager.logic.evidence.dto.PriorityAssetIdsAdto;
import com.albenex.pss.manager.logic.evidence.dto.SearchField;
import com.albenex.pss.manager.logic.evidence.dto.SearchFilterAdto;
import com.albenex.pss.manager.logic.evidence.dto.SearchPayloadAdto;
import com.albenex.pss.manager.logic.evidence.dto.SearchResponseAdto;
import com.albenex.pss.manager.logic.evidence.dto.SearchSingleOperation;
import com.albenex.pss.manager.logic.evidence.dto.SignatureMetadata;
import com.albenex.pss.manager.logic.evidence.dto.SinglePredicateAdto;
import com.albenex.pss.manager.logic.evidence.dto.Stream;
import com.albenex.pss.manager.logic.evidence.dto.TextualTagPatchAdto;
import com.albenex.pss.manager.logic.evidence.dto.UploadPayload;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportJob.ExportJobState;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.ExportRecording;
import com.albenex.pss.manager.model.ExportRecording.ExportRecordingState;
import com.albenex.pss.manager.model.ExportRecordingFilter;
import com.albenex.pss.manager.model.ExportRecordingVideoFile;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.VideoBookmarkConfig;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.assetFiles.AssetInfo;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.hibernate.Hibernate;

/**
 * configurationChanged re-evaluates enablement on V2 configuration changes, while
 * videoFilePropertiesUpdated returns at once unless recordings are being collated.
 */
public class RecordingExportLogic extends BaseLogic implements PssServerListener.ConfigChangeListener,
	PssServerListener.VideoPropertiesListener {

	private final static Log
		LOG = Log.makeLog();

	/**
	 * Margin in milliseconds handed to the geo fix query together with the recording's overall
	 * start and end times.
	 */
	private final static long
		LOCATIONS_MARGIN_MS = 100;

	/**
	 * Terminal recording states; property-change metadata jobs and priority upgrades both skip
	 * recordings in any of these.
	 */
	private final static EnumSet<ExportRecordingState>
		FINISHED_STATES = EnumSet.of(
			ExportRecordingState.EXPORT_COMPLETED,
			ExportRecordingState.EXPORT_FAILED,
			ExportRecordingState.EXPORT_CANCELLED
		);

	/**
	 * Matched with matches(), so the whole parent folder name must fit: Stream1 matches, while
	 * Stream12 and stream1 do not.
	 */
	public static Pattern
		STREAM_PATTERN = Pattern.compile("Stream([0-9])");
	/**
	 * Whole-name match for names ending in audio, one digit and .mp4, such as clip_audio1.mp4; for
	 * the M500 family such files go into the media data rather than a stream.
	 */
	public static Pattern
		AUDIO_FILE_PATTERN = Pattern.compile(".*audio[0-9][.]mp4");

	/**
	 * Result of the last startStopAsRequired evaluation; other threads read it through the
	 * synchronized isCollatingRecordings.
	 */
	private boolean
		enabled;

	/**
	 * Created and started when enablement turns on, shut down and set to null when it turns off;
	 * fileUploadExportJobUpdated reaches it after commit through getRecordingFinalizer.
	 */
	private ExportRecordingFinalizer
		recordingFinalizer;

	/**
	 * Single-thread scheduler running checkPriorities; each run schedules the next one on whatever
	 * poller this field holds at that moment.
	 */
	private ScheduledExecutorService
		priorityPoller;

	/**
	 * Request body for the priority poll, rebuilt from the site identifier on every enabled pass
	 * of startStopAsRequired.
	 */
	private ListAssetsWithPriorityAdto
		prioritiesPayload;

	/**
	 * Set once by shutdown() and never cleared; it forces enabled to false and stops
	 * checkPriorities from rescheduling itself.
	 */
	private boolean
		shutdown;

	/**
	 * Used as annotation text for bookmarks that have no name but do have a source; read once from
	 * init settings at construction.
	 */
	private final String defaultAnnotationText;

	public RecordingExportLogic(Logic logic, PssServerListenerSet listeners) {
		super(logic, listeners);

		defaultAnnotationText = logic.getInitSettings().getCCVaultDefaultBookmarkAnnotationText();
	}

	/**
	 * Registers this object for server events, then runs the first enable check, which may start
	 * the finalizer and the priority poller.
	 */
	public void initialise() {
		listeners.addServerListener(this);
		startStopAsRequired();
	}

	public void shutdown() {
		// Set before re-evaluating so startStopAsRequired computes enabled as false and stops both
		// workers.
		shutdown = true;
		listeners.removeServerListener(this);
		startStopAsRequired();
	}

	/**
	 * Recomputes enabled, then brings the workers in line: both are created on the first enabled
	 * pass and left running on later ones, and both are stopped and set to null when disabled.
	 * Being synchronized, a config change racing with shutdown cannot create two finalizers.
	 */
	synchronized private void startStopAsRequired() {
		// Each null check comes before the matching call, so a missing vault or grid logic simply
		// yields false; only V2 evidence-recordings mode, enabled, on a DB core counts.
		enabled = !shutdown
			&& logic.ccVaultLogic() != null
			&& logic.ccVaultLogic().getMode() == CCVaultMode.V2_EVIDENCE_RECORDINGS
			&& logic.ccVaultLogic().isEnabled()
			&& logic.gridLogic() != null
				&& logic.gridLogic().isDbCore();

		if (enabled) {
			if (recordingFinalizer == null) {
				// The finalizer gets its own single-thread executor, and run() starts it.
				recordingFinalizer = new ExportRecordingFinalizer(logic, createRecordingExportExecutor());
				recordingFinalizer.run();
			}
			// Refreshed on every enabled pass, so a changed site identifier reaches the next poll
			// without restarting the poller.
			updatePrioritiesPayload();
			if (priorityPoller == null) {
				priorityPoller = createRecordingExportPollerExecutor();
				// Only the first poll is scheduled here; checkPriorities schedules each later one
				// itself.
				priorityPoller.schedule(
					this::checkPriorities,
					logic.getInitSettings().getEvidenceExportPriorityPollingDelaySecs(),
					TimeUnit.SECONDS
				);
			}
		} else {
			if (recordingFinalizer != null) {
				recordingFinalizer.shutdown();
				recordingFinalizer = null;
			}
			if (priorityPoller != null) {
				priorityPoller.shutdownNow(); // we'll use the shutdown flag...
				// Setting the field to null also stops a poll still in progress from scheduling a
				// successor, because checkPriorities tests the field before rescheduling.
				priorityPoller = null;
				// maybe worth a timed wait here, just to be sure, though it could block...
			}
		}
	}

	/**
	 * Overridable factory for the finalizer's executor.
	 */
	protected ExecutorService createRecordingExportExecutor() {
		return ThreadUtil.newSingleThreadExecutor("recording-export", 0);
	}

	/**
	 * Overridable factory for the priority poller's scheduler.
	 */
	protected ScheduledExecutorService createRecordingExportPollerExecutor() {
		return ThreadUtil.newSingleThreadScheduledExecutor("recording-export-poller", 0, true, false);
	}

	/**
	 * True only while the last evaluation enabled the feature; the video and job callbacks check
	 * it before doing any work.
	 */
	public synchronized boolean isCollatingRecordings() {
		return enabled;
	}

	@Override
	public void configurationChanged(ConfigChangeInfo changes) {
		// Other configuration changes leave the workers as they are.
		if (changes.ccVaultV2ConfigUpdated) {
			LOG.info("Restarting RecordingExportLogic due to configuration change");
			startStopAsRequired();
		}
	}

	/**
	 * Videos without a recording identifier, or from device families that cannot be mapped to an
	 * evidence device type, are ignored. Non-video media goes down the single-file path, and video
	 * files are folded into their recording, which may then be queued for export. Runs in its own
	 * outer context and fires the recording-updated event only after commit.
	 */
	public void updateVideoFile(VideoFile videoFile) {
		if (!isCollatingRecordings() || videoFile.getRecordingIdentifier() == null) {
			return;
		}

		// Checked before any database work, because an unmappable family could never produce an
		// evidence device type for the payload.
		if (!exportableDeviceFamily(videoFile.getDevice().getDeviceType().getDeviceFamily())) {
			return;
		}

		if (!videoFile.getFileType().isVideoFile()) {
			// non-video media is exported as a single file
			if (videoFile.getFileType().isMedia()) {
				maybeCreateFileExportJob(videoFile);
			}
			// Files that are neither video nor media get no job at all.
			return;
		}

		try (PssHibernateThreadContext ctxt = getOuterContext()) {
			// Looks up the recording this video belongs to; a miss means this is the first video
			// seen for it.
			ExportRecording recording = ctxt.db.exportRecordings.find(videoFile, true);

			if (recording == null) {
				recording = new ExportRecording(videoFile);
			}

			// Captured before update() so a state transition caused by this video can be detected
			// and audited below.
			ExportRecordingState recordingState = recording.getState();
			recording.update(videoFile);

			// A transient recording has not been saved yet, so this is where it is first
			// persisted, and the created audit stands in for a state-change audit.
			if (recording.isTransient()) {
				// creating the first entry means a new recording is in progress
				getLogic().auditLogic().logAudit(
					AuditEntryBuilder.createWithoutSession().withAffectedDevice(recording.getDevice()),
					AuditTemplateType.EXPORT_RECORDING_CREATED,
					recording.getRecordingIdentifier()
				);

				ctxt.db.exportRecordings.save(recording);
			} else if (recordingState != recording.getState()) {
				logExportRecordingUpdate(recording, null, recordingState, recording.getState());
			}

			// Runs for new and existing recordings alike; it acts only when the recording has
			// become VIDEOS_READY_FOR_EXPORT.
			maybeQueueVideosForExport(recording, ctxt);

			// The lambda needs an effectively final copy because recording is reassigned above.
			ExportRecording finalRecording = recording;
			ctxt.onCommit(() -> listeners.fireExportRecordingUpdated(finalRecording));
			ctxt.commit();
		}
	}

	/**
	 * A family is exportable exactly when the evidence device type mapping accepts it; the mapping
	 * signals rejection with IllegalArgumentException, which is logged and turned into false.
	 */
	boolean exportableDeviceFamily(DeviceProfileFamily family) {
		try {
			Device.typeFromDeviceProfileFamily(family);
			return true;
		} catch (IllegalArgumentException e) {
			LOG.warn("%s recordings are not exportable", family);
		}
		return false;
	}

	/**
	 * A ready recording first gets an evidence event job, not video jobs; the video jobs are
	 * queued by evidenceEventExportJobUpdated once that event job succeeds.
	 */
	void maybeQueueVideosForExport(ExportRecording recording, PssHibernateThreadContext ctxt) {
		// once queued the state changes, so we don't queue again...
		if (recording.getState() != ExportRecording.ExportRecordingState.VIDEOS_READY_FOR_EXPORT) {
			return;
		}

		exportRecordingEvidenceEvent(recording, ctxt);
	}

	/**
	 * Queues a file job for each video still READY_FOR_EXPORT and moves the recording to
	 * VIDEOS_QUEUED_FOR_EXPORT. Example: with three ready videos where the first is multi-file,
	 * the first call marks both siblings queued too, so the loop skips them.
	 */
	private void exportVideosForRecording(ExportRecording recording, List<ExportRecordingVideoFile> videosForExport,
		PssHibernateThreadContext ctxt, AuditSession auditSession)
	{
		for (ExportRecordingVideoFile recordingVideo : videosForExport) {
			if (recordingVideo.getState() != ExportRecordingVideoFile.ExportRecordingFileState.READY_FOR_EXPORT) {
				continue; // already queued along with a multi-file sibling
			}
			exportRecordingVideoFile(ctxt, recordingVideo, recording, auditSession);
		}

		// Audited with the state before the transition; the set that follows is unconditional and
		// leaves an already queued recording unchanged.
		if (recording.getState() != ExportRecordingState.VIDEOS_QUEUED_FOR_EXPORT) {
			logExportRecordingUpdate(recording, null, recording.getState(), ExportRecordingState.VIDEOS_QUEUED_FOR_EXPORT);
		}

		recording.setState(ExportRecordingState.VIDEOS_QUEUED_FOR_EXPORT);
	}

	/**
	 * Creates the single high-priority event job for a recording and moves the recording to
	 * EVIDENCE_EVENT_QUEUED, the state buildUploadPayloadForRecording insists on. A missing
	 * profile throws an Error; any failure is logged and rethrown, so it leaves the caller before
	 * the caller commits.
	 */
	void exportRecordingEvidenceEvent(ExportRecording recording, PssHibernateThreadContext ctxt) {
		try {
			ExportProfile profile = ctxt.db.exportProfiles.getForType(ExportProfileType.CC_EVIDENCE_EVENT);

			if (profile == null) {
				throw new Error("ExportProfile " + ExportProfileType.CC_EVIDENCE_EVENT + " unavailable");
			}

			ExportJob job = new ExportJob(
				profile,
				null,
				"Recording: " +recording.getRecordingIdentifier(),
				"", "",
				null
			);

			job.setPriority(ExportJob.ExportJobPriority.HIGH);
			job.setExportRecording(recording);
			job.setAutomatic(true);

			LOG.info("Creating evidence event export job for recording %s", recording.getRecordingIdentifier());
			// Set before the job is handed over; buildUploadPayloadForRecording rejects any
			// recording not in this state unless its event already exists.
			recording.setState(ExportRecordingState.EVIDENCE_EVENT_QUEUED);

			logic.exportLogic().addExportJob(job, AuditSession.SYSTEM);

		} catch (Throwable e) {
			LOG.error(e, "Error creating evidence event export job for recording %s", recording.getRecordingIdentifier());
			throw e;
		}
	}

	/**
	 * Creates a low-priority file job for one recording video and marks it queued. For a
	 * multi-file video one job covers every sibling, so all siblings except unsupported ones are
	 * marked queued too. A video id that no longer resolves is skipped; job creation errors are
	 * logged with the video name and rethrown.
	 */
	void exportRecordingVideoFile(
		PssHibernateThreadContext ctxt,
		ExportRecordingVideoFile recordingVideo,
		ExportRecording recording,
		AuditSession auditSession)
	{
		VideoFile videoFile = ctxt.db.videoFiles.get(recordingVideo.getVideoFileId());

		if (videoFile != null) { // just checking, shouldn't ever be null
			try {
				ExportJob job = FileExport.createAutoFileExportJob(logic, videoFile, ExportProfileType.CC_EVIDENCE_FILE);

				job.setPriority(ExportJob.ExportJobPriority.LOW);
				job.setExportRecording(recording);
				logic.exportLogic().addExportJob(job, auditSession);

				recordingVideo.setState(ExportRecordingVideoFile.ExportRecordingFileState.QUEUED_FOR_EXPORT);

				if (recordingVideo.isMulti()) {
					recording.getVideoFiles().values().stream()
					.filter(f -> !f.equals(recordingVideo)
							&& f.getState() != ExportRecordingVideoFile.ExportRecordingFileState.EXPORT_UNSUPPORTED)
					.forEach(f -> f.setState(ExportRecordingVideoFile.ExportRecordingFileState.QUEUED_FOR_EXPORT));
				}
			} catch (Throwable e) {
				LOG.error(e, "Error creating recording file export job for video %s", videoFile.getName());
				throw e;
			}
		}
	}

	/**
	 * Only videos whose content is okay and that are held locally qualify; this gates the
	 * standalone media exports.
	 */
	public static boolean videoIsEligibleForExport(VideoFile videoFile) {
		// hmmm - are we sure we only want to upload if copied back to the Core/Control?
		return videoFile.isContentOkay() && videoFile.isLocal();
	}

	/**
	 * Standalone export for non-video media: one low-priority file job per file, skipped when a
	 * job already exists for it, so repeated updates for the same file add no duplicates. These
	 * jobs carry no export recording.
	 */
	void maybeCreateFileExportJob(VideoFile videoFile) {
		if (!videoIsEligibleForExport(videoFile)) {
			return;
		}

		try (PssHibernateThreadContext ctxt = getOuterContext()) {
			ExportJob job = ctxt.db.exportJobs.findJobForVideoFile(videoFile);

			if (job == null) { // no job for video, lets create one for single logical export job
				job = FileExport.createAutoFileExportJob(logic, videoFile, ExportProfileType.CC_EVIDENCE_FILE);
				job.setPriority(ExportJob.ExportJobPriority.LOW);
				logic.exportLogic().addExportJob(job, AuditSession.SYSTEM);
			}

			ctxt.commit();
		}
	}

	// called on every export job change; only the relevant profile types are handled.
	public void exportJobUpdated(ExportJob exportJob, AuditSession auditSession) {
		// Dispatch is by profile type; a null audit session falls back to the system session in
		// every branch, and other profile types are ignored.
		if (!isCollatingRecordings()) {
			return;
		}

		if (exportJob.getProfileType() == ExportProfileType.CC_EVIDENCE_FILE) {
			fileUploadExportJobUpdated(exportJob, auditSession != null
				? auditSession
				: AuditSession.SYSTEM
			);

		} else if (exportJob.getProfileType() == ExportProfileType.CC_EVIDENCE_EVENT) {
			evidenceEventExportJobUpdated(exportJob, auditSession != null
				? auditSession
				: AuditSession.SYSTEM
			);

		} else if (exportJob.getProfileType() == ExportProfileType.CC_EVIDENCE_METADATA_UPDATE
			|| exportJob.getProfileType() == ExportProfileType.CC_EVIDENCE_ANNOTATIONS_UPDATE)
		{
			evidencePostExportJobUpdated(exportJob, auditSession != null
				? auditSession
				: AuditSession.SYSTEM
			);
		}
	}

	/**
	 * Handles the metadata and annotations update jobs. A failed job marks the recording
	 * POST_PROCESS_FAILED; a succeeded or cancelled job completes it only when every other update
	 * job has also succeeded or been cancelled. Example: the metadata job succeeds while the
	 * annotations job is queued, so done stays false; when the annotations job later succeeds, the
	 * recording becomes EXPORT_COMPLETED with a completion time.
	 */
	void evidencePostExportJobUpdated(ExportJob exportJob, AuditSession auditSession) {
		try (PssHibernateThreadContext ctxt = getOuterContext()) {
			if (exportJob.getExportRecording() == null) {
				LOG.warn("Export job %s has no export recording associated with it "
					+ "even though it has a profile type (%s) that indicates is should. video urn = %s",
					exportJob.getSignature(),
					exportJob.getProfileType(),
					exportJob.getVideoFile() != null
						? exportJob.getVideoFile().getUrn()
						: "n/a"
				);
				ctxt.commit();
				return;
			}

			boolean recordingUpdated = false;

			// Re-read in this context rather than using the job's reference, so the state changes
			// below act on the current row.
			ExportRecording recording = ctxt.db.exportRecordings.getLocked(exportJob.getExportRecording());

			if (recording != null) {
				if (exportJob.getState() == ExportJob.ExportJobState.FAILED) {
					recording.setState(ExportRecordingState.POST_PROCESS_FAILED);
					recordingUpdated = true;

				} else if (exportJob.getState() == ExportJob.ExportJobState.SUCCEEDED
						|| exportJob.getState() == ExportJob.ExportJobState.CANCELLED)
				{
					EnumSet<ExportProfileType> profiles = EnumSet.of(
						ExportProfileType.CC_EVIDENCE_METADATA_UPDATE,
						ExportProfileType.CC_EVIDENCE_ANNOTATIONS_UPDATE
					);

					List<ExportJob> exportJobs = ctxt.db.exportJobs.findJobForExportRecording(recording, profiles);

					boolean done = true;
					for (ExportJob job : exportJobs) {
						// The reporting job is excluded because its own state was already checked
						// above.
						if (!exportJob.equals(job) && (job.getState() != ExportJob.ExportJobState.SUCCEEDED
								&& job.getState() != ExportJob.ExportJobState.CANCELLED))
						{
							done = false;
							break;
						}
					}

					if (done) {
						recording.setState(ExportRecordingState.EXPORT_COMPLETED);
						recording.setCompletionTimeStamp(DateUtil.getNow());
						recordingUpdated = true;
					}
				}
			}

			// Listeners hear only about real changes, and only after commit.
			if (recordingUpdated) {
				ctxt.onCommit(() -> listeners.fireExportRecordingUpdated(recording));
			}

			ctxt.commit();
		}
	}

	/**
	 * When the event job succeeds and eventUploaded has already set EVIDENCE_EVENT_CREATED, the
	 * recording's ready videos are queued as file jobs; cancelling or deleting the event job
	 * cancels the whole recording. Any other job state changes nothing.
	 */
	private void evidenceEventExportJobUpdated(ExportJob exportJob, AuditSession auditSession) {
		if (exportJob.getExportRecording() == null) {
			LOG.warn("Export job %s has no export recording associated with it "
				+ "even though it has a profile type (%s) that indicates is should. video urn = %s",
				exportJob.getSignature(),
				exportJob.getProfileType(),
				exportJob.getVideoFile() != null
					? exportJob.getVideoFile().getUrn()
					: "n/a"
			);
			return;
		}

		try (PssHibernateThreadContext ctxt = getOuterContext()) {
			boolean recordingUpdated = false;

			ExportRecording recording = ctxt.db.exportRecordings.getLocked(exportJob.getExportRecording());

			switch (exportJob.getState()) {
			case SUCCEEDED:
				// A repeated success notification after the videos are queued finds
				// VIDEOS_QUEUED_FOR_EXPORT and does nothing.
				if (recording.getState() == ExportRecordingState.EVIDENCE_EVENT_CREATED) {
					// now we need to queue up the videos to export
					List<ExportRecordingVideoFile> videosForExport = recording.getVideoFiles().values().stream()
						.filter(v -> v.getState() == ExportRecordingVideoFile.ExportRecordingFileState.READY_FOR_EXPORT)
						.collect(Collectors.toList());

					if (!videosForExport.isEmpty()) { // be cautious, should always be...
						exportVideosForRecording(recording, videosForExport, ctxt, auditSession);
						recordingUpdated = true;
					}
				}
				break;

			case CANCELLED:
			case DELETED:
				recording.setState(ExportRecording.ExportRecordingState.EXPORT_CANCELLED);
				recordingUpdated = true;
				break;

			default:
				break;
			}

			// Copy for the lambda; the callback is registered every time but fires the event only
			// when something changed.
			boolean finalRecordingUpdated = recordingUpdated;

			ctxt.onCommit(() -> {
				if (finalRecordingUpdated) {
					listeners.fireExportRecordingUpdated(recording);
				}
			});

			ctxt.commit();
		}
	}

	/**
	 * Maps a file job's state onto its recording video, then recomputes the recording state from
	 * all its videos. The recording is found through the job's video, so standalone media jobs
	 * find none and just commit. Completed or post-processing recordings, unknown videos and
	 * videos already EXPORTED are left alone, which makes EXPORTED final.
	 */
	private void fileUploadExportJobUpdated(ExportJob exportJob, AuditSession auditSession) {
		VideoFile videoFile = exportJob.getVideoFile();

		try (PssHibernateThreadContext ctxt = getOuterContext()) {
			boolean recordingUpdated = false;
			ExportRecording recording = ctxt.db.exportRecordings.find(videoFile, true);

			if (recording != null
					&& recording.getState() != ExportRecordingState.EXPORT_COMPLETED
					&& recording.getState() != ExportRecordingState.POST_PROCESSING)
			{
				ExportRecordingVideoFile
					recordingVideoFile = recording.getVideoFiles().get(videoFile.getId());

				// we consider an export to be final...
				if (recordingVideoFile != null
						&& recordingVideoFile.getState() != ExportRecordingVideoFile.ExportRecordingFileState.EXPORTED)
				{
					switch (exportJob.getState()) {
					// AWAITING_CONFIRMATION counts as exported for the recording.
					case SUCCEEDED:
					case AWAITING_CONFIRMATION:
						recordingVideoFile.setState(ExportRecordingVideoFile.ExportRecordingFileState.EXPORTED);
						recordingUpdated = true;
						break;

					// A queued job restores QUEUED_FOR_EXPORT from ready, queued or failed;
					// waiting, exported and unsupported videos are only logged as unexpected.
					case QUEUED:
						switch (recordingVideoFile.getState()) {
							case QUEUED_FOR_EXPORT:
							case READY_FOR_EXPORT:
							case EXPORT_FAILED:
								recordingVideoFile.setState(ExportRecordingVideoFile.ExportRecordingFileState.QUEUED_FOR_EXPORT);
								recordingUpdated = true;
								break;

							case WAITING_FOR_DATA:
							case EXPORTED:
							case EXPORT_UNSUPPORTED:
								LOG.warn("Export recording video in unexpected state (%s) export job update state : %s",
									recordingVideoFile.getState(), exportJob.getState());
								break;

							default:
								// do nothing
						}
						break;

					// Failure applies only to videos still waiting on this job; videos in any
					// other state keep it.
					case FAILED:
						switch (recordingVideoFile.getState()) {
							case QUEUED_FOR_EXPORT:
							case READY_FOR_EXPORT:
								recordingVideoFile.setState(ExportRecordingVideoFile.ExportRecordingFileState.EXPORT_FAILED);
								recordingUpdated = true;
								break;

							default:
								// do nothing
						}
						break;

					// Cancelling or deleting the job cancels the video from any of the four listed
					// states; other states are kept.
					case CANCELLED:
					case DELETED:
						switch (recordingVideoFile.getState()) {
							case QUEUED_FOR_EXPORT:
							case READY_FOR_EXPORT:
							case EXPORT_FAILED:
							case WAITING_FOR_DATA:
								recordingVideoFile.setState(ExportRecordingVideoFile.ExportRecordingFileState.EXPORT_CANCELLED);
								recordingUpdated = true;
								break;

							default:
								break;
						}
						break;

					default:
						break;
					}

					// Derived from all of the recording's videos rather than from this job alone,
					// so it changes only when the combined picture does.
					ExportRecording.ExportRecordingState latestState = recording.calculateExportState();

					if (latestState != recording.getState()) {
						logExportRecordingUpdate(recording, auditSession, recording.getState(), latestState);
						recordingUpdated = true;
					}

					// Once every video is exported the finalizer is asked to complete the
					// recording, but only after this commit, so it sees the saved video states.
					if (latestState == ExportRecordingState.EVIDENCE_VIDEOS_EXPORTED) {
						// might now need to complete the evidence event and then complete the recording processing
						ctxt.onCommit(() -> {
							getRecordingFinalizer().completeRecording(recording);
						});
						recordingUpdated = true;
					}

					// Set after the comparison above so the audit received the old and new states.
					recording.setState(latestState); // might not have changed.
				}
			}

			boolean finalRecordingUpdated = recordingUpdated;

			ctxt.onCommit(() -> {
				if (finalRecordingUpdated) {
					listeners.fireExportRecordingUpdated(recording);
				}
			});

			ctxt.commit();
		}
	}

	/**
	 * Returns null while the feature is disabled, because startStopAsRequired sets the finalizer
	 * to null.
	 */
	ExportRecordingFinalizer getRecordingFinalizer() {
		return recordingFinalizer;
	}

	/**
	 * Audit entry with the recording identifier, evidence id and both states; a null audit session
	 * is passed to AuditEntryBuilder.create as it is.
	 */
	void logExportRecordingUpdate(
		ExportRecording recording,
		AuditSession auditSession,
		ExportRecordingState oldState,
		ExportRecordingState newState)
	{
		getLogic().auditLogic().logAudit(
			AuditEntryBuilder.create(auditSession).withAffectedDevice(recording.getDevice()),
			AuditTemplateType.EXPORT_RECORDING_UPDATED,
			recording.getRecordingIdentifier(),
			recording.getEvidenceId(),
			oldState,
			newState
		);
	}

	// creating the UploadPayload object to send as the base CCV2 upload payload...
	public CCVaultUploadMetadata buildUploadPayloadForRecording(ExportJob job) throws Throwable {
		// Returns null when the job has no recording or the event already exists, and throws
		// unless the recording is EVIDENCE_EVENT_QUEUED. Lazy Hibernate data is initialised inside
		// the read-only context, so the payload can be built after the context closes.
		LOG.info("Building evidence upload payload for export job %s", job.getSignature());

		ExportRecording recording = job.getExportRecording();

		if (recording == null) {
			LOG.warn("Export job %s has no associated export recording. Unable to build upload payload.", job.getSignature());
			return null;
		}

		// A repeated event job finds the event already created and yields no payload instead of a
		// second event.
		if (recording.getState() == ExportRecordingState.EVIDENCE_EVENT_CREATED) {
			LOG.info("Export recording event already created.");
			return null;
		}

		if (recording.getState() != ExportRecordingState.EVIDENCE_EVENT_QUEUED) {
			throw new IllegalStateException("Export recording at wrong state : " + recording.getState());
		}

		// metadata.request is this payload, filled in below; metadata.user is set from the first
		// video.
		CCVaultUploadMetadata metadata = new CCVaultUploadMetadata();
		UploadPayload uploadPayload = new UploadPayload();
		metadata.request = uploadPayload;

		FileData
			fileData = new FileData();

		Date
			startTime = null,
			endTime = null;

		AuditLocation
			auditLocation = null;

		DeviceProfileFamily
			family = null;

		boolean
			multiFileRecording = false;

		List<VideoFile> videos;
		List<GeoFixEntry> locations;

		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			// Re-read in this context so its video map can be loaded.
			recording = ctxt.db.exportRecordings.get(recording);
			// all videos in the recording are included in the event - lets check for the earliest start / end times
			videos = ctxt.db.videoFiles.loadList(new ArrayList<>(recording.getVideoFiles().keySet())).stream()
			.sorted(Comparator.comparingInt(VideoFile::getIndex))
			.collect(Collectors.toList());

			// Videos are walked in index order, and the span is the earliest start and latest end:
			// videos running 10:00 to 10:05 and 10:04 to 10:09 give 10:00 to 10:09.
			for (VideoFile videoFile : videos) {
				if (startTime == null || DateUtil.isBefore(videoFile.getStartTimeStamp(), startTime)) {
					startTime = videoFile.getStartTimeStamp();
				}

				if (endTime == null || DateUtil.isAfter(videoFile.getEndTimeStamp(), endTime)) {
					endTime = videoFile.getEndTimeStamp();
				}

				// Initialised while the context is open because these collections are read after
				// it closes.
				Hibernate.initialize(videoFile.getProperties());
				Hibernate.initialize(videoFile.getDigests());
				Hibernate.initialize(videoFile.getDevice());

				// we only want to initialize full files object if we're going to be constructing stream data
				// so lazy loading won't load on
				if (videoFile.isMultiFile()) {
					// A single multi-file video switches the whole recording to the asset-based
					// stream layout below.
					multiFileRecording = true;
					Hibernate.initialize(videoFile.getFiles());
				}

				// get the user as we'll need that when building the payload...
				if (metadata.user == null) {
					// The upload user is taken from the first video only.
					logic.ccVaultLogic().setUploadUser(videoFile, job, metadata);
				}

				if (auditLocation == null) { // what happens if the video is moved?
					Hibernate.initialize(videoFile.getDownloadLocation());
					// The dock origin comes from the first video's download location.
					auditLocation = videoFile.getDownloadLocation();
				}

				if (family == null) {
					// The device family also comes from the first video and is used for every
					// video's streams.
					family = videoFile.getDevice().getDeviceType().getDeviceFamily(); // should be consistent?
				}

				if (startTime == null || DateUtil.isBefore(videoFile.getStartTimeStamp(), startTime)) {
					startTime = videoFile.getStartTimeStamp();
				}

				if (endTime == null || DateUtil.isAfter(videoFile.getEndTimeStamp(), endTime)) {
					endTime = videoFile.getEndTimeStamp();
				}
			}

			// Location fixes are fetched for the recording's device over the full span.
			locations = ctxt.db.geoFixEntries.find(
				recording.getDevice(),
				startTime,
				endTime,
				LOCATIONS_MARGIN_MS
			);

			fileData.name = recording.getRecordingIdentifier().toString();

			Device
				device = new Device();

			// The same mapping exportableDeviceFamily uses to admit a family.
			device.type = Device.typeFromDeviceProfileFamily(family);
			device.serialNumber = recording.getDevice().getSerialNumber();
			device.firmware = recording.getDevice().getFirmwareVersion();
			device.alias = recording.getDevice().getLongId();

			fileData.device = device;
		}

		MediaData mediaData = new MediaData();
		mediaData.files = new ArrayList<>();

		long size = 0;

		// Size accumulates across every video; for example, two videos of 100 and 150 bytes give a
		// file size of 250.
		if (multiFileRecording) {
			// multi-file recordings are built from the file assets of each video
			for (VideoFile videoFile : videos) {
				// Tags from every video are merged into the one payload.
				logic.ccVaultLogic().payloadAddTags(null, videoFile, uploadPayload, true);
				size += buildMultiFileStreams(mediaData, videoFile, family);
			}
		} else {
			// for the single file, its easy
			Stream stream = new Stream();
			// Single-file recordings put every video into one stream, in index order, under the
			// same stream id that annotations reference.
			stream.name = "Stream0";

			for (VideoFile videoFile : videos) {
				logic.ccVaultLogic().payloadAddTags(null, videoFile, uploadPayload, true);
				size += addVideoFileToStream(stream, videoFile);
			}

			mediaData.addStream(stream);
		}

		fileData.mimeType = "video/mp4";
		fileData.size = size;
		// Instant.toString renders ISO-8601 text in UTC.
		fileData.startTime = startTime.toInstant().toString();
		fileData.endTime = endTime.toInstant().toString();

		// The recording identifier doubles as the external id, which calculateEventMetadataPatch
		// later searches on.
		fileData.externalId = recording.getRecordingIdentifier().toString();

		fileData.origin = new Origin();
		// The site is the configured site identifier when connected to a server, otherwise
		// Central.
		fileData.origin.site = getSiteIdentifier();

		if (auditLocation != null) {
			fileData.origin.dockController = auditLocation.getDockControllerOrTransferStationDid();
			fileData.origin.dockControllerName = auditLocation.getDockControllerOrTransferStationName();
		}

		String externalLink;

		// A single video links to itself by urn; several videos link to a search by device short
		// id and recording identifier.
		if (videos.size() == 1) {
			externalLink = logic.getWebServerController().getServerUri(
			String.format("/app/videos/search?urn=%s&apply=true", videos.get(0).getUrn()));
		} else {
			externalLink = logic.getWebServerController().getServerUri(
			String.format("/app/videos/search?deviceName=%s&recordingUuid=%s&apply=true",
				recording.getDevice().getShortId(),
				recording.getRecordingIdentifier()));
		}

		fileData.externalSystemInfo = new ExternalSystemInfoAdto(externalLink, Brand.getProductName());

		fileData.mediaData = mediaData;

		for (GeoFixEntry geoFixEntry : locations) {
			fileData.addLocation(new FileLocation(geoFixEntry, TimeSource.GPS));
		}

		uploadPayload.file = fileData;

		LOG.info("Completed building evidence upload payload for export job %s", job.getSignature());

		return metadata;
	}

	/**
	 * Adds one video as a stream media item and returns its size for the caller's total. The
	 * duration sent is the stored duration divided by 90, so 900000 becomes 10000. A missing
	 * download time is sent as the epoch, so the field is never empty.
	 */
	long addVideoFileToStream(Stream stream, VideoFile videoFile) {
		FileWithItemType
			file = new FileWithItemType();

		file.size = videoFile.getSize();
		file.duration = videoFile.getDuration() / 90;
		file.name = videoFile.getName();
		file.itemType = ItemType.StreamMedia;
		file.mimeType = "video/mp4";
		// Order follows the video index, so files sit in the stream in recording order.
		file.order = videoFile.getIndex();

		if (videoFile.getDownloadTimeStamp() != null) {
			file.downloadedTime = videoFile.getDownloadTimeStamp().toInstant().toString();
		} else { // no download time, fall back to the epoch
			file.downloadedTime = Instant.EPOCH.toString();
		}

		file.signatureType = "albenexSig";
		file.signature = SignatureMetadata.from(videoFile, LOG);

		stream.addFile(file);

		return videoFile.getSize();
	}

	/**
	 * Also feeds the priorities payload, so both use the same site value.
	 */
	String getSiteIdentifier() {
		return logic.getSettings().getVdsConnectToServer()
			? logic.getSettings().getVdsSiteIdentifier()
			: "Central";
	}

	/**
	 * Records the evidence id returned for the event and moves the recording to
	 * EVIDENCE_EVENT_CREATED, the state evidenceEventExportJobUpdated needs before queueing
	 * videos. Uses getContext, not the outer context used elsewhere.
	 */
	public void eventUploaded(ExportRecording recording, String evidenceId) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			recording = ctxt.db.exportRecordings.getLocked(recording);
			recording.setCreatedInEvidenceTimeStamp(DateUtil.getNow());
			recording.setEvidenceId(evidenceId);
			recording.setState(ExportRecording.ExportRecordingState.EVIDENCE_EVENT_CREATED);

			ExportRecording finalRecording = recording;
			ctxt.onCommit(() -> listeners.fireExportRecordingUpdated(finalRecording));
			ctxt.commit();
		}
	}

	/**
	 * Marks the evidence side finished, enters POST_PROCESSING and queues the metadata and
	 * annotations update jobs; evidencePostExportJobUpdated completes the recording once both have
	 * finished. Each job is created in its own context by its create method.
	 */
	public void completeRecording(ExportRecording recording) {
		try (PssHibernateThreadContext ctxt = getOuterContext()) {
			recording = ctxt.db.exportRecordings.getLocked(recording);

			recording.setEvidenceCompletionTimeStamp(DateUtil.getNow());
			recording.setState(ExportRecording.ExportRecordingState.POST_PROCESSING);

			createMetadataUpdateExportJob(recording);
			createAnnotationsUpdateExportJob(recording);

			ExportRecording finalRecording = recording;
			ctxt.onCommit(() -> listeners.fireExportRecordingUpdated(finalRecording));

			ctxt.commit();
		}
	}

	/**
	 * Returns null when the recording is gone or has no evidence id yet; otherwise pairs the
	 * recording with the patch, whose own null means nothing differs. The device is initialised so
	 * the returned recording can be used outside the context.
	 */
	public Pair<ExportRecording, PatchAssetAdto> maybeCalculateEventMetadataPatch(ExportJob job) throws Throwable {
		ExportRecording recording;
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			recording = ctxt.db.exportRecordings.get(job.getExportRecording());
			if (recording != null) {
				Hibernate.initialize(recording.getDevice());
			}
		}

		if (recording == null) {
			return null;
		}

		if (recording.getEvidenceId() == null) {
			LOG.info("Export recording has not been created yet : %s", recording.getState());
			return null;
		}

		PatchAssetAdto patch = calculateEventMetadataPatch(recording);

		return Pair.of(recording, patch);
	}

	/**
	 * Builds the metadata the recording's videos would produce now, searches the service for the
	 * asset whose external id equals the recording identifier, and diffs the two. The search is
	 * asynchronous: await blocks until the callback reports, the first error is rethrown as
	 * ExportException, and the finally block unregisters and shuts down the controller.
	 */
	public PatchAssetAdto calculateEventMetadataPatch(ExportRecording recording) throws InterruptedException {
		AtomicReference<PatchAssetAdto>
			ref = new AtomicReference<>();

		// Anonymous subclass used only to collect tags through payloadAddTags.
		UploadWithMetadata uploadMetadata = new UploadWithMetadata() {};

		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			recording = ctxt.db.exportRecordings.get(recording);
			List<VideoFile> videos = ctxt.db.videoFiles.loadList(new ArrayList<>(recording.getVideoFiles().keySet())).stream()
			.sorted(Comparator.comparingInt(VideoFile::getIndex))
			.collect(Collectors.toList());

			for (VideoFile videoFile : videos) {
				// collects the tags of all the videos into the upload metadata...
				logic.ccVaultLogic().payloadAddTags(
					null,
					videoFile,
					uploadMetadata,
					true
				);
			}
		}

		FileMetadata
			currentMetadata = uploadMetadata.metadata == null ? new FileMetadata() : uploadMetadata.metadata;

		// now we have the current metadata - lets query what CCV has..

		SearchPayloadAdto
			search = new SearchPayloadAdto();

		// The external id is expected to match a single asset, so one result is enough.
		search.limit = 1;
		search.filter = new SearchFilterAdto();

		SinglePredicateAdto predicate = new SinglePredicateAdto();

		predicate.field = SearchField.externalId;
		predicate.operation = SearchSingleOperation.Eq;
		predicate.value = recording.getRecordingIdentifier().toString();

		search.filter.addPredicate(predicate);

		CCVaultController
			controller = new CCVaultController();

		logic.ccVaultLogic().registerController(controller);

		// Errors are collected on the callback side and rethrown here after await, on the calling
		// thread.
		List<Throwable> errors = new ArrayList<>();

		try {
			logic.ccVaultLogic().evidenceSearch(
				search,
				controller,
				result -> {
					if (result.failed()) {
						errors.add(result.cause());
						controller.failed(CCVaultServiceType.SEARCH, result.cause(), true);
					} else {
						SearchResponseAdto response = result.result();

						ref.set(calculateDifferences(currentMetadata, response));

						controller.success(CCVaultServiceType.SEARCH, DateUtil.getInstant());
					}
				}
			);

			controller.await();

			if (!errors.isEmpty()) {
				throw new ExportException(errors.get(0));
			}

		} finally {
			logic.ccVaultLogic().unregisterController(controller);
			controller.shutdown();
		}

		return ref.get();
	}

	/**
	 * When FileMetadata.with gives null, all three parts stay null and the method returns null.
	 */
	PatchAssetAdto calculateDifferences(FileMetadata currentMetadata, SearchResponseAdto response) {
		PatchAssetAdto
			patch = new PatchAssetAdto();

		FileMetadata evidenceMetadata = FileMetadata.with(response);

		if (evidenceMetadata != null) {
			patch.caseNumbers = calculateCaseNumberDifferences(currentMetadata, evidenceMetadata);
			patch.textualTags = calculateTextualTagDifferences(currentMetadata, evidenceMetadata);
			patch.enumeratedTags = calculateEnumeratedTagDifferences(currentMetadata, evidenceMetadata);
		}

		if (patch.caseNumbers == null && patch.textualTags == null && patch.enumeratedTags == null) {
			return null; // null, not an empty object to indicate no patch is required!
		}

		return patch;
	}

	/**
	 * Both sides are keyed by tag category id; a category id repeated within one list would make
	 * Collectors.toMap throw IllegalStateException.
	 */
	private PatchCollectionAdto<TextualTagPatchAdto> calculateTextualTagDifferences(
		FileMetadata currentMetadata,
		FileMetadata evidenceMetadata)
	{
		PatchCollectionAdto<TextualTagPatchAdto>
			tags = new PatchCollectionAdto<>();

		Map<String, FileTextualTag> evidenceTags = evidenceMetadata.textualTags == null
			? Collections.emptyMap()
			: evidenceMetadata.textualTags.stream()
				.collect(Collectors.toMap(FileTextualTag::getTagCategoryId, Function.identity()));

		Map<String, FileTextualTag> currentTags = currentMetadata.textualTags == null
			? Collections.emptyMap()
			: currentMetadata.textualTags.stream()
				.collect(Collectors.toMap(FileTextualTag::getTagCategoryId, Function.identity()));

		textualTagDifference(evidenceTags, currentTags, tags);

		if (tags.add == null && tags.remove == null) {
			return null;
		}

		return tags;
	}

	/**
	 * Removals are what the remote asset has that current metadata lacks; additions are the
	 * reverse. Empty lists leave the patch fields null, which the caller reads as no change.
	 */
	private void textualTagDifference(
		Map<String, FileTextualTag> evidenceTags,
		Map<String, FileTextualTag> currentTags,
		PatchCollectionAdto<TextualTagPatchAdto> tags) {

		List<TextualTagPatchAdto> tagsToRemove = new ArrayList<>();
		List<TextualTagPatchAdto> tagsToAdd = new ArrayList<>();

		getTextualTagChanges(evidenceTags, currentTags, tagsToRemove);

		getTextualTagChanges(currentTags, evidenceTags, tagsToAdd);

		if (!tagsToRemove.isEmpty()) {
			tags.remove = tagsToRemove;
		}

		if (!tagsToAdd.isEmpty()) {
			tags.add = tagsToAdd;
		}
	}

	/**
	 * For each category in the first map, emits the whole category when the second map lacks it,
	 * otherwise just the values the second map lacks. Example: first {A:[x,y]}, second {A:[y,z]}
	 * gives A:[x]; swapping the arguments gives A:[z].
	 */
	private void getTextualTagChanges(
		Map<String, FileTextualTag> evidenceTags,
		Map<String, FileTextualTag> currentTags,
		List<TextualTagPatchAdto> tagChanges)
	{
		evidenceTags.forEach((id, tag) -> {
			FileTextualTag current = currentTags.get(id);

			if (current == null) {
				tagChanges.add(TextualTagPatchAdto.from(id, tag.textValues));
			} else {
				List<String> valuesToRemove = new ArrayList<>();

				tag.textValues.forEach(v -> {
					if (!current.textValues.contains(v)) {
						valuesToRemove.add(v);
					}
				});

				if (!valuesToRemove.isEmpty()) {
					tagChanges.add(TextualTagPatchAdto.from(id, valuesToRemove));
				}
			}
		});
	}

	/**
	 * Same keying and null rules as the textual tags, applied to enumerated value ids.
	 */
	private PatchCollectionAdto<EnumeratedTagPatchAdto> calculateEnumeratedTagDifferences(
		FileMetadata currentMetadata,
		FileMetadata evidenceMetadata)
	{
		PatchCollectionAdto<EnumeratedTagPatchAdto>
			tags = new PatchCollectionAdto<>();

		Map<String, EnumeratedTagIds> evidenceTags = evidenceMetadata.enumeratedTagIds == null
			? Collections.emptyMap()
			: evidenceMetadata.enumeratedTagIds.stream()
				.collect(Collectors.toMap(EnumeratedTagIds::getTagCategoryId, Function.identity()));

		Map<String, EnumeratedTagIds> currentTags = currentMetadata.enumeratedTagIds == null
			? Collections.emptyMap()
			: currentMetadata.enumeratedTagIds.stream()
				.collect(Collectors.toMap(EnumeratedTagIds::getTagCategoryId, Function.identity()));

		enumeratedTagDifference(evidenceTags, currentTags, tags);

		if (tags.add == null && tags.remove == null) {
			return null;
		}

		return tags;
	}

	/**
	 * Removals are remote categories or value ids missing locally; additions are the reverse.
	 * Empty lists leave the fields null.
	 */
	private void enumeratedTagDifference(
		Map<String, EnumeratedTagIds> evidenceTags,
		Map<String, EnumeratedTagIds> currentTags,
		PatchCollectionAdto<EnumeratedTagPatchAdto> tags) {

		List<EnumeratedTagPatchAdto> tagsToRemove = new ArrayList<>();
		List<EnumeratedTagPatchAdto> tagsToAdd = new ArrayList<>();

		getEnumeratedTagChanges(evidenceTags, currentTags, tagsToRemove);

		getEnumeratedTagChanges(currentTags, evidenceTags, tagsToAdd);

		if (!tagsToRemove.isEmpty()) {
			tags.remove = tagsToRemove;
		}

		if (!tagsToAdd.isEmpty()) {
			tags.add = tagsToAdd;
		}
	}

	/**
	 * Same rule as getTextualTagChanges: a missing category is emitted whole, otherwise only the
	 * value ids absent from the second map.
	 */
	private void getEnumeratedTagChanges(
		Map<String, EnumeratedTagIds> evidenceTags,
		Map<String, EnumeratedTagIds> currentTags,
		List<EnumeratedTagPatchAdto> tagChanges)
	{
		evidenceTags.forEach((id, tag) -> {
			EnumeratedTagIds current = currentTags.get(id);

			if (current == null) {
				tagChanges.add(EnumeratedTagPatchAdto.from(id, tag.valueIds));
			} else {
				List<String> valuesToRemove = new ArrayList<>();

				tag.valueIds.forEach(v -> {
					if (!current.valueIds.contains(v)) {
						valuesToRemove.add(v);
					}
				});

				if (!valuesToRemove.isEmpty()) {
					tagChanges.add(EnumeratedTagPatchAdto.from(id, valuesToRemove));
				}
			}
		});
	}

	/**
	 * Example: remote [C1,C2] and current [C2,C3]; difference strips the shared C2, leaving C1 to
	 * remove and C3 to add.
	 */
	private PatchCollectionAdto<String> calculateCaseNumberDifferences(
		FileMetadata currentMetadata,
		FileMetadata evidenceMetadata)
	{
		PatchCollectionAdto<String>
			caseNumbers = new PatchCollectionAdto<>();

		// Copies are needed because difference mutates both lists.
		List<String> evidenceCaseNumbers = new ArrayList<>(evidenceMetadata.caseNumbers == null
			? Collections.emptyList()
			: evidenceMetadata.caseNumbers);

		List<String> currentCaseNumbers = new ArrayList<>(currentMetadata.caseNumbers == null
			? Collections.emptyList()
			: currentMetadata.caseNumbers);

		difference(evidenceCaseNumbers, currentCaseNumbers);

		// only things that need to be removed are left...
		evidenceCaseNumbers.forEach(caseNumbers::removeValue);

		currentCaseNumbers.forEach(caseNumbers::addValue);

		if (caseNumbers.remove == null && caseNumbers.add == null) {
			return null;
		}

		return caseNumbers;
	}

	/**
	 * Removes every value common to both lists from both, in place; removeAll drops every matching
	 * occurrence, so duplicates of a shared value go too.
	 */
	void difference(List<String> oldValues, List<String> newValues) {
		Set<String> common = new HashSet<String>(oldValues);

		common.retainAll(newValues);

		oldValues.removeAll(common);
		newValues.removeAll(common);
	}

	/**
	 * A video outside any recording is ignored. Every call for an unfinished recording adds a new
	 * metadata job, so repeated property updates queue repeated jobs.
	 */
	@Override
	public void videoFilePropertiesUpdated(VideoFile videoFile) {
		if (!isCollatingRecordings()) {
			return;
		}

		ExportRecording recording;

		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			recording = ctxt.db.exportRecordings.find(videoFile, false);
			if (recording == null) {
				return;
			}
		}
		// we make sure that the recording is not already exported or failed or cancelled :
		if (!FINISHED_STATES.contains(recording.getState())) {
			// disappointing, but we'll just create a metadata update job regardless if we have the recording at least being processed...
			// our job will then do its own checks for data changes.
			createMetadataUpdateExportJob(recording);
		}
	}

	/**
	 * Medium-priority job carrying the recording's evidence id; a missing profile throws an Error.
	 * From videoFilePropertiesUpdated the evidence id may still be null, and
	 * maybeCalculateEventMetadataPatch then returns null for the job.
	 */
	public void createMetadataUpdateExportJob(ExportRecording recording) {
		try (PssHibernateThreadContext ctxt = getOuterContext()) {
			ExportProfile profile = ctxt.db.exportProfiles.getForType(ExportProfileType.CC_EVIDENCE_METADATA_UPDATE);

			if (profile == null) {
				throw new Error("ExportProfile " + ExportProfileType.CC_EVIDENCE_METADATA_UPDATE + " unavailable");
			}

			ExportJob job = new ExportJob(
				profile,
				null,
				"Recording: " + recording.getRecordingIdentifier() + " Evidence: " + recording.getEvidenceId(),
				"", recording.getEvidenceId(),
				null
			);

			job.setPriority(ExportJob.ExportJobPriority.MEDIUM);
			job.setExportRecording(recording);
			job.setAutomatic(true);

			logic.exportLogic().addExportJob(job, AuditSession.SYSTEM);

			ctxt.commit();
		}
	}

	/**
	 * Same shape, priority and failure rule as the metadata job, using the annotations profile.
	 */
	public void createAnnotationsUpdateExportJob(ExportRecording recording) {
		try (PssHibernateThreadContext ctxt = getOuterContext()) {
			ExportProfile profile = ctxt.db.exportProfiles.getForType(ExportProfileType.CC_EVIDENCE_ANNOTATIONS_UPDATE);

			if (profile == null) {
				throw new Error("ExportProfile " + ExportProfileType.CC_EVIDENCE_ANNOTATIONS_UPDATE + " unavailable");
			}

			ExportJob job = new ExportJob(
				profile,
				null,
				"Recording: " + recording.getRecordingIdentifier() + " Evidence: " + recording.getEvidenceId(), "", recording.getEvidenceId(),
				null
			);

			job.setPriority(ExportJob.ExportJobPriority.MEDIUM);
			job.setExportRecording(recording);
			job.setAutomatic(true);

			logic.exportLogic().addExportJob(job, AuditSession.SYSTEM);

			ctxt.commit();
		}
	}

	/**
	 * Built from the site identifier alone.
	 */
	void updatePrioritiesPayload() {
		prioritiesPayload = ListAssetsWithPriorityAdto.with(
			getSiteIdentifier()
		);
	}

	// we'll poll evidence only if we have low priority export jobs in the queue...
	void checkPriorities() {
		// One poll cycle: a read-only check for low-priority upload jobs, an optional remote
		// priorities request awaited to completion, then rescheduling. Failures in the check and
		// the request are logged rather than thrown, so the cycle still reaches the rescheduling
		// step.
		boolean shouldPollEvidence = false;
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			shouldPollEvidence = ctxt.db.exportJobs.hasAnyLowPriorityExportRecordingUploadJobs();
		} catch (Throwable e) {
			LOG.error(e, "Error while checking for low priority export recording jobs.");
		}

		if (shouldPollEvidence) {
			CCVaultController
				controller = new CCVaultController();

			logic.ccVaultLogic().registerController(controller);

			try {
				logic.ccVaultLogic().getPriorities(
					prioritiesPayload,
					controller,
					result -> {
						if (result.failed()) {
							LOG.error("Error polling evidence for priorities : %s", result.cause().getMessage());
							controller.failed(CCVaultServiceType.SEARCH, result.cause(), true);
						} else {
							PriorityAssetIdsAdto assetIds = result.result();

							if (assetIds.assets != null && !assetIds.assets.isEmpty()) {

								// The asset ids are evidence ids, matched against recordings in
								// prioritiseExports.
								List<String> evidenceIds = assetIds.assets.stream()
									.map(a -> a.id)
									.collect(Collectors.toList());

								try {
									prioritiseExports(evidenceIds);
								} catch (Throwable ignored) {

								}
							}

							controller.success(CCVaultServiceType.SEARCH, DateUtil.getInstant());
						}
					}
				);

				controller.await();

			} catch (Throwable e) {
				LOG.error(e, "Error while attempting to poll evidence for priorities.");
			} finally {
				logic.ccVaultLogic().unregisterController(controller);
				controller.shutdown();
			}
		}

		// Reschedules only while not shut down and while a poller is installed; shutdown or
		// disabling ends the chain.
		if (!shutdown && priorityPoller != null) {
			priorityPoller.schedule(
				this::checkPriorities,
				logic.getInitSettings().getEvidenceExportPriorityPollingDelaySecs(),
				TimeUnit.SECONDS
			);
		}
	}

	/**
	 * For each evidence id, a locally known unfinished recording has its upgradable jobs raised to
	 * NORMAL and passed to updateExportJob. Unknown ids and finished recordings are skipped, and
	 * each lookup uses its own short read-only context, with the updates made outside it.
	 */
	void prioritiseExports(List<String> evidenceIds) {
		for (String id : evidenceIds) {
			ExportRecording recording;
			try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
				recording = ctxt.db.exportRecordings.find(id);
			}

			// hmmm, should we check if the recording is still IN_PROGRESS?
			if (recording == null || FINISHED_STATES.contains(recording.getState())) {
				continue; // not in PSS or done!
			}

			List<ExportJob> jobs;

			try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
				jobs = ctxt.db.exportJobs.fetchJobsForPriorityUpgrade(recording);
			}

			for (ExportJob job : jobs) {
				job.setPriority(ExportJob.ExportJobPriority.NORMAL);
				logic.exportLogic().updateExportJob(job, null);
			}

			if (!jobs.isEmpty()) {
				LOG.info("Upgraded %s export job priorities for recording %s", jobs.size(), recording.getRecordingIdentifier());
			}
		}
	}

	/**
	 * Deletes completed and cancelled recordings selected with the configured cleanup day count,
	 * first deleting or detaching their jobs. One context and one commit cover the whole batch, so
	 * an exception is logged and the commit is skipped.
	 */
	public void cleanExportedRecords() {
		try (PssHibernateThreadContext ctxt = logic.getContext()) {
			List<ExportRecording> recordings = ctxt.db.exportRecordings.findExportCompleteAndCancelledRecordings(
				logic.getInitSettings().getExportRecordingCleanupDays());
			if (recordings != null) {
				for (ExportRecording recording : recordings) {
					cleanupExportJobs(ctxt, recording);
					ctxt.db.exportRecordings.delete(recording);
					LOG.info("Deleting export recording entry : %s", recording.getRecordingIdentifier());
				}
			}
			ctxt.commit();
		} catch (Exception e) {
			LOG.error("Error while cleaning up the export recordings : %s", e);
		}
	}

	/**
	 * Jobs are deleted, or unlinked when job cleanup is off, before the recording row goes, so no
	 * job is left referring to it.
	 */
	private void cleanupExportJobs(PssHibernateThreadContext ctxt, ExportRecording recording) {
		List<ExportJob> exportJobs = ctxt.db.exportJobs.findJobForExportRecording(recording);
		if (exportJobs != null) {
			if (logic.getInitSettings().isCleanUpExportJobRecords()) {
				exportJobs.forEach(e -> ctxt.db.exportJobs.delete(e));
			} else {
				exportJobs.forEach(e -> {
					e.setExportRecording(null);
					ctxt.db.exportJobs.update(e);
				});
			}
		}
	}

	/**
	 * Unpaged variant: a null page size means no paging spec.
	 */
	public List<ExportRecording> findExportRecordings(ExportRecordingFilter filter, boolean initializeVideos) {
		return findExportRecordings(filter, initializeVideos, null).getResults();
	}

	/**
	 * With a page size, fetches the first page at offset 0 and asks for the total count as well.
	 */
	public PagedSearchResults<ExportRecording> findExportRecordings(ExportRecordingFilter filter, boolean initializeVideos, Integer pageSize) {
		PagedSearchSpec spec = null;
		if (pageSize != null) {
			spec = new PagedSearchSpec(0, pageSize);
			spec.setFetchTotalCount(true);
		}
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			return ctxt.db.exportRecordings.findByFilter(filter, initializeVideos, spec);
		}
	}

	/**
	 * Mirrors maybeCalculateEventMetadataPatch: null when the job has no recording, the recording
	 * is gone or it has no evidence id yet; the paired metadata is itself null when there are no
	 * usable bookmarks.
	 */
	public Pair<ExportRecording, CCVaultUploadMetadata> maybeBuildEventAnnotationsMetadata(ExportJob job) {
		ExportRecording recording;
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			if (job.getExportRecording() == null) {
				LOG.warn("Export job %s has no associated export recording. Unable to perform annotations update.", job.getSignature());
				return null;
			}

			recording = ctxt.db.exportRecordings.get(job.getExportRecording());
			if (recording != null) {
				Hibernate.initialize(recording.getDevice());
			}
		}

		if (recording == null) {
			return null;
		}

		if (recording.getEvidenceId() == null) {
			LOG.info("Export recording has not been created yet : %s", recording.getState());
			return null;
		}

		CCVaultUploadMetadata metadata = buildEventAnnotationsMetadata(recording, job);

		return Pair.of(recording, metadata);
	}

	/**
	 * Turns video bookmarks into annotations placed relative to the recording start, and returns
	 * null when none survive, so no request is built. Example: a video starting 30 s after the
	 * recording with a bookmark at offsetMs 5000 gives an annotation at 35000 ms, with start and
	 * end equal.
	 */
	public CCVaultUploadMetadata buildEventAnnotationsMetadata(ExportRecording recording, ExportJob job) {
		CCVaultUploadMetadata metadata = null;

		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			recording = ctxt.db.exportRecordings.get(recording);
			List<VideoFile> videos = ctxt.db.videoFiles.loadList(new ArrayList<>(recording.getVideoFiles().keySet())).stream()
			.sorted(Comparator.comparingInt(VideoFile::getIndex))
			.collect(Collectors.toList());

			for (VideoFile videoFile : videos) {
				List<VideoBookmarkConfig> bookmarks = null;

				if (!StringUtil.isEmpty(videoFile.getBookmarkConfig())) {
					// Parsed only for non-empty config; a parse failure propagates out of this
					// method.
					bookmarks = VideoBookmarkConfig.fromJson(videoFile.getBookmarkConfig()); // could throw exception
				}

				if (bookmarks != null) {
					Duration durationUntilStartOfVideo = Duration.between(
						recording.getRecordingStartTimeStamp().toInstant(),
						videoFile.getStartTimeStamp().toInstant());

					long videoFileRecordingStartOffsetMillis = durationUntilStartOfVideo.toMillis();

					for (VideoBookmarkConfig bookmark : bookmarks) {
						// post and recording bookmarks are skipped
						if (bookmark.post != null && bookmark.post
							|| bookmark.recording != null && bookmark.recording) {
							continue;
						}

						if (metadata == null) {
							metadata = new CCVaultUploadMetadata();
							metadata.request = new AnnotationsCreationRequestAdto();
						}

						// The upload user comes from the first video that yields an annotation.
						if (metadata.user == null) {
							logic.ccVaultLogic().setUploadUser(videoFile, job, metadata);
						}

						EventAnnotationRequestAdto annotation = new EventAnnotationRequestAdto();

						annotation.startMillisecond = videoFileRecordingStartOffsetMillis + bookmark.offsetMs;
						annotation.endMillisecond = videoFileRecordingStartOffsetMillis + bookmark.offsetMs;
						// Text falls back in order: the bookmark name, then User for a bookmark
						// with no source, then the configured default.
						String text = !StringUtil.isEmpty(bookmark.name)
							? bookmark.name
							: bookmark.source == null
								? "User"
								: defaultAnnotationText;

						// StringUtils.truncate caps the text at 5000 characters.
						annotation.text = StringUtils.truncate(text, 5000);
						annotation.videoStreamId = "Stream0";

						((AnnotationsCreationRequestAdto)metadata.request).addAnnotation(annotation);
					}
				}
			}
		}

		return metadata;
	}

	/**
	 * Groups a multi-file video's asset files into streams and returns their total size. A video
	 * without parsed stream info adds nothing and returns 0; one with no file space, or marked or
	 * timed for deletion, fails the export with TerminalException. Only non-empty streams reach
	 * the media data.
	 */
	long buildMultiFileStreams(MediaData mediaData, VideoFile videoFile, DeviceProfileFamily family) throws Throwable {
		AtomicLong
			size = new AtomicLong(0);

		AssetInfo
			assetInfo = videoFile.getParsedAssetInfo();

		if (assetInfo != null && assetInfo.videoStreams != null) {
			Map<String, Stream> streams = new HashMap<>();

			if (videoFile.getFileSpace() == null || videoFile.isDeletionRequested() || videoFile.getDeletionTimeStamp() != null) { // stop things when the video is marked for deletion
				throw new TerminalException(String.format("Export Failed - Video appears to have been deleted : %s", videoFile.getName()));
			}

			processAssetsViaVideoAssetFiles(mediaData, videoFile, family, size, streams);

			streams.values().stream().filter(s -> !s.isEmpty()).forEach(mediaData::addStream);
		}

		return size.get();
	}

	/**
	 * Every type except MPP_FILE is supported.
	 */
	public static boolean isFileTypeSupportedForExport(CCVaultExportFileType type) {
		switch (type) {
		case MPP_FILE:
			return false;

		default:
			return true;
		}
	}

	/**
	 * For each asset file, the parent folder name picks the stream: a StreamN folder selects or
	 * creates that stream, anything else falls back to Stream0. Example: Stream2/clip.mp4 goes to
	 * Stream2 and root.json to Stream0. An error on one file is logged and the rest are still
	 * processed.
	 */
	void processAssetsViaVideoAssetFiles(
		MediaData mediaData,
		VideoFile videoFile,
		DeviceProfileFamily family, AtomicLong size,
		Map<String, Stream> streams)
	{
		for (AssetFile file : videoFile.getFiles()) {
			try {
				String ext = FilenameUtils.getExtension(file.getName());
				CCVaultExportFileType type = CCVaultExportFileType.fromExt(ext);

				if (!isFileTypeSupportedForExport(type)) {
					LOG.warn("File %s is not supported for export, skipping.", file.getName());
					continue;
				}

				FileWithItemType
					mediaFile = new FileWithItemType();

				Path parentPath = Paths.get(file.getName()).getParent();
				String parent = parentPath != null
					? parentPath.getFileName().toString()
					: "";
				String filename = Paths.get(file.getName()).getFileName().toString();

				mediaFile.mimeType = mimeTypeFromExt(ext);
				mediaFile.name = filename;
				mediaFile.size = file.getSize();

				// Counted for every supported file, including manifests and vtt files that are
				// recorded only as stream sizes, and files of families that place nothing.
				size.addAndGet(mediaFile.size);

				Matcher matcher = STREAM_PATTERN.matcher(parent);
				String streamId = matcher.matches()
					? matcher.group()
					: null;

				boolean inStream = matcher.matches();

				Stream stream = inStream
					? streams.computeIfAbsent(streamId, v -> new Stream(streamId))
					: streams.computeIfAbsent("Stream0", v -> new Stream("Stream0"));

				// M500 keeps json and jpg in the stream when they sit in a StreamN folder and puts
				// audio mp4 at media level; V700 always puts mp4 in the stream and json and jpg at
				// media level. Other families add no files.
				switch (family) {
				case M500:
				{
					switch (ext) {
					case "mp4":
						boolean isAudio = AUDIO_FILE_PATTERN.matcher(filename).matches();

						mediaFile.itemType = ItemType.fromExt(ext, !isAudio);

						if (isAudio) {
							mediaData.addFile(mediaFile);
						} else {
							stream.addFile(mediaFile);
						}
						break;

					case "json":
					case "jpg":
						mediaFile.itemType = ItemType.fromExt(ext, inStream);
						if (inStream) {
							stream.addFile(mediaFile);
						} else {
							mediaData.addFile(mediaFile);
						}
						break;

					// Manifests are not added as items; only their size is stored on the stream,
					// as with vtt below.
					case "mpd":
						stream.mediaManifestSize = file.getSize();
						break;

					case "vtt":
						stream.vttSize = file.getSize();
						break;
					}
					break;
				}

				case V700:
					switch (ext) {
					case "mp4":
						mediaFile.itemType = ItemType.fromExt(ext, true);
						stream.addFile(mediaFile);
						break;

					case "json":
					case "jpg":
						mediaFile.itemType = ItemType.fromExt(ext, false);
						mediaData.addFile(mediaFile);
						break;

					case "mpd":
						stream.mediaManifestSize = file.getSize();
						break;

					case "vtt":
						stream.vttSize = file.getSize();
						break;
					}
					break;
				default:
					break;
				}
			} catch (Throwable e) {
				LOG.error(e, "error");
			}
		}
	}

	/**
	 * Null for any other extension, including mpd and vtt.
	 */
	String mimeTypeFromExt(String ext) {
		switch (ext) {
		case "mp4":
			return "video/mp4";
		case "json":
			return "application/json";
		case "jpg":
			return "image/jpg";
		}
		return null;
	}

	/**
	 * Only recordings that match the filter and are in a failed state are retried; each retry runs
	 * in its own context, and its errors are logged without stopping the others.
	 */
	public void retryExportRecordings (ExportRecordingFilter filter, AuditSession auditSession) {
		LOG.info("Retry of export recordings requested : " + filter);
		List<ExportRecording>
		result = findExportRecordings(
			filter.creteFilterWithState(ExportRecording.STATES_FAILED),
			false
		);
		if (result.isEmpty()) {
			LOG.info("No export recordings found.");
		}
		result.forEach(r -> retryExportRecording(r, auditSession));
	}

	/**
	 * After POST_PROCESS_FAILED, unfinished update jobs are retried and the recording returns to
	 * POST_PROCESSING, or goes to EXPORT_COMPLETED when every job was already succeeded or
	 * cancelled, including when there are none, since 0 equals 0. After EXPORT_FAILED or
	 * EXPORT_CANCELLED every job is cleaned up for retry, all videos are reset to ready and a
	 * fresh event job restarts the whole pipeline.
	 */
	void retryExportRecording(ExportRecording recording, AuditSession auditSession) {
		LOG.info("Retry of export recording requested : " + recording.getRecordingIdentifier());
		try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {
			ExportRecording updatedRecording = ctxt.db.exportRecordings.getLocked(recording);
			if (updatedRecording.getState() == ExportRecordingState.POST_PROCESS_FAILED) {

				List<ExportJob> exportJobs = ctxt.db.exportJobs.findJobForExportRecording(
					updatedRecording, EnumSet.of(ExportProfileType.CC_EVIDENCE_ANNOTATIONS_UPDATE,
						ExportProfileType.CC_EVIDENCE_METADATA_UPDATE));

				// Atomic holders because the lambda below needs effectively final counters.
				AtomicInteger jobsDone = new AtomicInteger();
				AtomicInteger count = new AtomicInteger();
				exportJobs.forEach(job -> {
					count.incrementAndGet();
					// We just need to retry failed jobs... no need to reset associated videofiles jobs .. as they might end up being in retry loop
					if (job.getState() != ExportJobState.SUCCEEDED && job.getState() != ExportJob.ExportJobState.CANCELLED) {
						logic.exportLogic().retryExportJob(job, auditSession, false);
					} else {
						jobsDone.incrementAndGet();
					}
				});

				ExportRecordingState newState = ExportRecordingState.POST_PROCESSING;
				if (jobsDone.get() == count.get()) {
					LOG.info("All jobs appear to be done for recording %s", updatedRecording.getRecordingIdentifier());
					newState = ExportRecordingState.EXPORT_COMPLETED;
					updatedRecording.setCompletionTimeStamp(DateUtil.getNow());
				}
				updatedRecording.setState(newState);
			} else if (updatedRecording.getState() == ExportRecordingState.EXPORT_FAILED
				|| updatedRecording.getState() == ExportRecordingState.EXPORT_CANCELLED)
			{
				List<ExportJob> exportJobs = ctxt.db.exportJobs.findJobForExportRecording(updatedRecording);
				LOG.info("Resetting export recording %s. Will try again.", updatedRecording.getRecordingIdentifier());
				exportJobs.forEach(job -> logic.exportLogic().cleanUpExportJobForExportRecordingForRetry(job, auditSession));

				updatedRecording.setState(ExportRecordingState.VIDEOS_READY_FOR_EXPORT);
				updatedRecording.getVideoFiles().values().forEach(video -> video.setState(ExportRecordingVideoFile.ExportRecordingFileState.READY_FOR_EXPORT));
				// This moves the state on to EVIDENCE_EVENT_QUEUED, so VIDEOS_READY_FOR_EXPORT
				// above lasts only until this call.
				exportRecordingEvidenceEvent(updatedRecording, ctxt);
			} else {
				LOG.info("Export recording %s is not in a state that can be retried : %s",
					updatedRecording.getRecordingIdentifier(), updatedRecording.getState());
			}
			// Fires after commit on every path, including when nothing could be retried.
			ctxt.onCommit(() -> listeners.fireExportRecordingUpdated(updatedRecording));
			ctxt.commit();
		} catch (Throwable e) {
			LOG.error(e, "Error while retry export recording %s", recording.getRecordingIdentifier());
		}

	}

	/**
	 * Cancels every job of the recording with a completion time, then cancels the recording
	 * itself. The caller supplies the context, and this method commits it.
	 */
	void cancelRecording(PssHibernateThreadContext ctxt, ExportRecording exportRecording) {
		ExportRecording recording = ctxt.db.exportRecordings.getLocked(exportRecording);
		List<ExportJob> exportJobs = ctxt.db.exportJobs.findJobForExportRecording(recording);
		exportJobs.forEach(job -> {
			job.setState(ExportJobState.CANCELLED);
			job.setJobCompletionTimeStamp(DateUtil.getNow());
			logic.exportLogic().doUpdateExportJob(job, null, false, false, "Update", false);
		});

		recording.setState(ExportRecordingState.EXPORT_CANCELLED);
		ctxt.db.exportRecordings.update(recording);

		ctxt.onCommit(() -> listeners.fireExportRecordingUpdated(recording));
		ctxt.commit();
	}
}
