/*
 * Manages the incident lifecycle: logically deleting and reinstating incidents with their audit
 * records, returning centre-controlled incidents to local control, and building incident video
 * clips from video files. Automatic creation starts in autoCreateIncidentFromVideoFile, which
 * builds clips through createNewClipsFromVideo and createNewClipsFromClipBufferForAllStreams under
 * a fixed permission set. It then checks settings, existing incident membership and an optional
 * expression, and passes the clips to createIncidentFromIncidentClips, which picks an owner,
 * copies agreeing video properties and saves the incident. Database work runs inside a
 * PssHibernateThreadContext opened in try-with-resources, and writes only take effect when commit
 * is reached. Clip-building failures surface as IncidentBuildError, which carries the urn of the
 * failing video and a code.
 */
package com.albenex.pss.manager.logic.incidents;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.incident.Expression;
import com.albenex.pss.manager.incident.ExpressionEvaluator;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.incident.ExpressionParser;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.PlayableClip;
import com.albenex.pss.manager.logic.SpecificActionPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.VideoFileAllowedActions;
import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.customFields.CustomFieldCoercer;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AutoIncidentCreationSettings;
import com.albenex.pss.manager.model.BurninDefaultVisibilityPolicy;
import com.albenex.pss.manager.model.ComputerAnalysisJob;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentChanges;
import com.albenex.pss.manager.model.IncidentControlState;
import com.albenex.pss.manager.model.IncidentSyncState;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.assetFiles.AssetInfo;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.CustomFieldHolder;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.monitor.DeletionThreadFailWarning;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.Silo;
import com.albenex.pss.manager.webserver.api.dto.IncidentCompositeVideoAdto;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Logic methods related to incidents.
 */
public class IncidentLogic extends BaseLogic {

    private final static Log LOG = Log.makeLog();

    public IncidentLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    public void start() {
    }

    public void initComplete() {
    }

    public void shutdown() {
    }

    /**
     * Apply deletion policy to incidents.
     */
    public DeletionThreadFailWarning applyIncidentDeletionPolicy(DeletionPolicy policy, AuditSession auditSession) {
        // A new IncidentAutoDeletionDelegate is built on each call and given this logic object, so
        // no delegate state carries over between policy runs.
        return new IncidentAutoDeletionDelegate(this).applyIncidentDeletionPolicy(policy, auditSession);
    }

    /**
     * Delete the specified Incidents.
     *
     * @param incidentIds    The ids of the Incidents to delete.
     * @param newFieldValues Custom metadata to apply to the Incidents along with the deletion status.
     * @param auditSession   The user who deleted the Incident.
     * @param reason         The deletion reason. If the metadata of the incident changed, the audit records the
     *                       changes instead; otherwise, if this is null, the audit records that no reason was given.
     */
    public void deleteIncidents(List<Long> incidentIds, Map<CustomField, Variant> newFieldValues, AuditSession auditSession, String reason) {

        // One timestamp is taken before the loop so every incident deleted in this call gets the
        // same deletion time.
        final Date now = DateUtil.getNow();
        // A set gathers the videos from all deleted incidents, so a video shared by several
        // incidents is kept once; their update events are fired only after the commit.
        HashSet<VideoFile> allVideosFiles = new HashSet<>();
        Incident latestIncident;

        // All incidents are processed in one writable context; if any step throws, commit is not
        // reached and the video events and replication notice after the block do not run.
        try (PssHibernateThreadContext ctxt = getOuterContext(true)) {


            for (long incidentId : incidentIds) {

                latestIncident = ctxt.db.incidents.get(incidentId);

                // Dependent redaction projects and computer analysis jobs are removed before the
                // incident itself is marked deleted.
                logic.calipsaRedactionLogic().deleteProjectsFor(latestIncident, auditSession);

                List<ComputerAnalysisJob> jobs = ctxt.db.computerAnalysis.find(latestIncident, null);
                for (ComputerAnalysisJob job : jobs) {
                    logic.computerAnalysisLogic().deleteAnalysisJob(job, auditSession);
                }

                // Applies newFieldValues to the incident; the returned changes decide which audit
                // entry is written below.
                IncidentChanges changes = latestIncident.update(
                    (GeoLocation) null, // no location update.
                    null,
                    newFieldValues,
                    null);

                // Logical deletion at the shared timestamp; the marked incident is persisted by
                // the update that follows.
                latestIncident.delete(now);

                ctxt.db.incidents.update(latestIncident);

                // The videos gathered here feed both the per-video audit entries and the update
                // events fired after commit.
                List<VideoFile> videos = latestIncident.getAllVideoFiles(true);
                AuditEntryBuilder auditBuilder = AuditEntryBuilder
                    .create(auditSession)
                    .withAffectedIncident(latestIncident);
                // Three audit cases. If the metadata changed, the change list is logged as the
                // reason, even when a reason was passed. With no change and a null reason, the
                // no-reason template is used. Otherwise the given reason is logged, so reason
                // "duplicate" with unchanged fields records "duplicate".
                if (changes.isUpdated()) {
                    // log the change list:

                    getLogic().auditLogic().logAudit(auditBuilder, AuditTemplateType.INCIDENT_DELETE_REASON, latestIncident.getLogReference(), changes.toString());
                } else if (reason == null) {
                    // we don't actually need to have an entry for what changed, and we don't have a reason at all, so we'll set a no-reason flag:
                    getLogic().auditLogic().logAudit(auditBuilder, AuditTemplateType.INCIDENT_DELETE_NO_REASON, latestIncident.getLogReference());
                } else {
                    getLogic().auditLogic().logAudit(auditBuilder, AuditTemplateType.INCIDENT_DELETE_REASON, latestIncident.getLogReference(), reason);
                }

                // Writes one footage-removed audit entry for each video yielded by
                // CollectionUtil.unique, tagged with the video, the incident and the video's
                // device.
                for (VideoFile video : CollectionUtil.unique(videos)) {
                    logic.auditLogic().logAudit(
                        AuditEntryBuilder
                            .create(auditSession)
                            .withAffectedVideo(video)
                            .withAffectedIncident(latestIncident)
                            .withSafeAffectedDevice(video.getDevice()),
                        AuditTemplateType.FOOTAGE_REMOVED_FROM_INCIDENT_VIDEO_REMOVED,
                        video.getUrn(), latestIncident.getLogReference());
                }
                allVideosFiles.addAll(videos);

                // Listeners are notified per incident inside the loop, before the commit, with
                // true as the last argument.
                listeners.fireUpdateIncidentNotificationCount(latestIncident, null, null, null, null, true);

            }

            ctxt.commit();

        }

        // Runs only after a successful commit: one batch of update events for every video touched,
        // then one replication change record and vault notification for the whole call.
        logic.videoLogic().fireUpdateEventsForVideos(new ArrayList<>(allVideosFiles));

        logic.replicationLogic().recordNotifyableChangeAndNotifyVault();

    }

    /**
     * Reinstate incidents that have been logically deleted.
     *
     * @param deletedIncidentIds The id's for the incidents to reinstate.
     * @param auditSession The user who is performing the action.
     */
    public void reinstateIncidents(List<Long> deletedIncidentIds, AuditSession auditSession) {

        // Collects, across all incidents, the videos whose deletion was requested, so they can be
        // reinstated together in one call.
        HashSet<VideoFile> deletedVideos = new HashSet<>();
        try (PssHibernateThreadContext ctxt = getOuterContext(true)) {

            // Each incident returned for the given ids is reinstated and persisted first, then its
            // clips are scanned.
            for (Incident incident : ctxt.db.incidents.getIncidentsForReinstating(deletedIncidentIds)) {

                incident.reinstate();
                ctxt.db.incidents.update(incident);
                // A per-incident set, so each video gets one audit entry for this incident even
                // when several clips share it.
                HashSet<VideoFile> videosInIncident = new HashSet<>();
                for (IncidentVideoClip clip : incident.getClips()) {
                    for (VideoFile video : clip.getVideoFiles()) {
                        // Only videos with a pending deletion request are queued for
                        // reinstatement; every video in the clips still gets an audit entry below.
                        if (video.isDeletionRequested()) {
                            deletedVideos.add(video);
                        }
                    }
                    videosInIncident.addAll(clip.getVideoFiles());
                }

                for (VideoFile video : videosInIncident) {
                    getLogic().auditLogic().logAudit(AuditEntryBuilder.create(auditSession)
                            .withSafeAffectedDevice(video.getDevice()).withAffectedVideo(video).withAffectedIncident(incident),
                            AuditTemplateType.FOOTAGE_ADDED_TO_INCIDENT_REINSATETED, video.getUrn(), incident.getLogReference());
                }

                getLogic().auditLogic().logAudit(AuditEntryBuilder.create(auditSession).withAffectedIncident(incident),
                        AuditTemplateType.INCIDENT_REINSTATE, incident.getLogReference());

            }

            // Video reinstatement runs once for all collected videos, before the commit, with true
            // passed through to reinstateVideoFiles.
            logic.videoLogic().reinstateVideoFiles(new ArrayList<>(deletedVideos), true, auditSession);

            ctxt.commit();
        }

    }

    /**
     * Returns a centre-controlled, non-deleted incident to local control and marks it as synced.
     */
    public void ccVaultRollbackCommit(Incident incident) {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            // Reloads the incident through this context so the state changes below apply to the
            // copy this context holds.
            incident = ctxt.db.incidents.get(incident);
            // Deleted incidents and incidents not under centre control are left as they are, but
            // commit still runs.
            if (!incident.isDeleted() && incident.getControlState() == IncidentControlState.CENTRE) {
                incident.setSyncState(IncidentSyncState.SYNCED);
                incident.setControlState(IncidentControlState.LOCAL);
            }
            ctxt.commit();
        }
    }

    public void accessGranted(Incident incident, String reason, AuditSession auditSession) {
        // The reason is appended after a space only when it is non-empty: reason "court order"
        // gives "Access granted court order", and an empty reason gives "Access granted".
        String message = "Access granted" + (StringUtil.isEmpty(reason) ? "" : " " + reason);
        log(AuditLog.incidentEvent(AuditEntry.EventType.INCIDENT_ACCESS_REASON, auditSession, incident, message));
    }

    /**
     * Permission source for automatic incident creation, which runs without a user. It grants only
     * the five listed video and incident permissions, grants no object-specific permission and
     * reports no logged-in user.
     */
    private static class AutoCreateIncidentPermissionProvider implements UserPermissionProvider {
        private final EnumSet<PssPermission> permissions =
            EnumSet.of(
                PssPermission.VIDEO_ACCESS_ALL,
                PssPermission.VIDEO_ADD_TO_INCIDENT_RESTRICTED,
                PssPermission.VIDEO_ADD_TO_INCIDENT_ALL,
                PssPermission.INCIDENT_USE_VIDEO_AS_EVIDENCE,
                PssPermission.INCIDENT_USE_RECORDING_AS_EVIDENCE
            );

        @Override
        public boolean hasPermission(PssPermission permission) {
            return permissions.contains(permission);
        }

        @Override
        public boolean hasSpecificPermission(SpecificActionPermission.ObjectType objectType, long id, SpecificActionPermission.ActionType action) {
            return false;
        }

        @Override
        public PssLoggedInUser getLoggedInUser() {
            return null;
        }
    }

    /**
     * Automatically creates an incident from a video file when the features, settings, recording
     * completeness, existing incident membership and optional expression all allow it.
     */
    public void autoCreateIncidentFromVideoFile(VideoFile videoFile) {
        // Both the media-properties and incidents optional features are required; without either
        // the method does nothing.
        if (!(PssOptionalFeature.hasMediaProps() && PssOptionalFeature.hasIncidents()))
            return;

        AutoIncidentCreationSettings autoSettings = logic.settingsLogic().getSettings().getAutoIncidentCreationSettings();
        // Disabled auto-creation or a routine recording ends the method before any database work.
        if (!autoSettings.enabled || videoFile.isRoutineRecording()) {
            return;
        }

        LOG.trace("Attempting to auto-create incident from video file. Video urn=%s", videoFile.getUrn());

        List<IncidentVideoClip> clips;
        boolean createIncident;
        // Clip building and the checks run in a read-only context; the incident itself is created
        // after this context closes, inside createIncidentFromIncidentClips's own context.
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            try {
                // Passing true for waitForAllVideos makes the builder return null while the
                // recording is incomplete; a build error is logged and abandons this attempt.
                clips = createNewClipsFromVideo(new IncidentLogic.AutoCreateIncidentPermissionProvider(), videoFile, autoSettings.wholeRecording, true);
            } catch (IncidentLogic.IncidentBuildError e) {
                LOG.error(e, "Failed to auto-create incident");
                return;
            }

            // for whole recordings, all files must be available before creating an incident
            if (clips == null) {
                LOG.trace("Waiting for files to download.");
                return;
            }

            // Distinct list of every video file across all clips; refreshing their incident counts
            // lets a file already in an incident block auto-creation.
            List<VideoFile> clipFiles = clips.stream()
                .flatMap(incidentVideoClip -> incidentVideoClip.getVideoFiles().stream())
                .distinct()
                .toList();
            ctxt.db.videoFiles.updateIncidentCounts(clipFiles);

            if (clipFiles.stream().anyMatch(vf -> vf.getIncidentCount() > 0)) {
                LOG.trace("No longer auto-creating incident. The video file is already in an incident.");
                return;
            }

            // With no expression the incident is always created. With an expression, creation
            // starts false and becomes true only when the expression evaluates to Boolean true
            // against the first clip. An empty clip list, a non-Boolean result or a parse error
            // all leave it false.
            boolean evaluateExpression = StringUtil.isNotEmpty(autoSettings.autoIncidentCreationExpression);
            createIncident = !evaluateExpression;
            if (evaluateExpression) {
                try {
                    // The expression is parsed against the media custom field set, and the filter
                    // accepts every field.
                    Expression expression = ExpressionParser.parse(autoSettings.autoIncidentCreationExpression,
                        logic.customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA),
                        customField -> true,
                        ExpressionParser.ProcessType.MEDIA_SEARCH,
                        null);

                    if (!clips.isEmpty()) {
                        IncidentVideoClip primaryClip = clips.get(0);
                        ExpressionEvaluator evaluator = new ExpressionEvaluator(primaryClip, logic.getServerBundle());

                        Object result = evaluator.evaluate(expression);
                        createIncident = (result instanceof Boolean b && b);
                    }
                } catch (ExpressionException e) {
                    LOG.error(e, "Invalid expression - Unable to parse the auto incident creation criteria expression");
                }
            }
        }

        // Can be reached with an empty clip list when no expression is set;
        // createIncidentFromIncidentClips then finds no owner and logs an error instead of
        // creating an incident.
        if (createIncident) {
            createIncidentFromIncidentClips(clips);
        } else {
            LOG.trace("The video file properties does not meet the requirements to auto-create an incident.");
        }
    }

    /**
     * Builds and saves a locally controlled incident from the clips: it picks an owner from the
     * clip files, optionally attaches a composite config, copies agreeing video properties, and
     * saves with shares derived from the owner.
     */
    private void createIncidentFromIncidentClips(List<IncidentVideoClip> clips) {
        PssUserOrGroup owner = null, operator = null;

        // The first file with an owner wins and ends both loops; until then, the first operator
        // seen is kept as a fallback. Example: files [A: operator X, no owner; B: owner Y] give
        // owner Y; if no file had an owner, the owner would be X.
        loop:
        for (IncidentVideoClip clip : clips) {
            for (VideoFile vf : clip.getVideoFiles()) {
                if (vf.getOwner() != null) {
                    owner = vf.getOwner();
                    break loop;
                } else if (vf.getOperator() != null && operator == null) {
                    operator = vf.getOperator();
                }
            }
        }

        if (owner == null) {
            owner = operator;
        }

        // With neither an owner nor an operator, which includes an empty clip list, nothing is
        // created.
        if (owner == null) {
            LOG.error("Unable to determine the owner of the incident");
            return;
        }

        Incident incident = new Incident(null, owner, null);
        incident.setControlState(IncidentControlState.LOCAL);
        clips.forEach(incident::addClip);
        // The first clip supplies the device for the save and the counts in the trace message; the
        // list is non-empty here because an empty list returned above.
        IncidentVideoClip primaryClip = clips.get(0);
        LOG.trace("Creating an incident with %s incident video clips composing of %d video files and a total duration of %s seconds.",
            clips.size(), primaryClip.getVideoFiles().size(), primaryClip.getDurationInSeconds());

        // A composite video config is stored only when the init setting is on, there are at least
        // two clips and the composite-clips feature is available; createCompositeConfigFromClips
        // relies on that two-clip minimum.
        if (getInitSettings().isMultifileAutoIncidentComposite()
            && clips.size() > 1
            && PssOptionalFeature.hasCreateCompositeClips()) {

            Gson gson = MetadataGsonBuilder.createSimpleGson();
            incident.setCompositeVideoConfig(gson.toJson(createCompositeConfigFromClips(clips)));
        }

        // Incident fields are filled from the clips' properties, coerced with the server locale;
        // fields on which the clips disagree are left unset.
        List<CustomField> customFields = logic.customFieldsLogic().getCustomFields(CustomFieldFamily.INCIDENT_ALL, false);
        Map<CustomField, Variant> properties = mapVideoPropertiesToIncident(customFields, clips, CFLocale.fromServerLocale(getSettings().getServerLocale()));
        incident.getProperties().putAll(properties);

        try (PssHibernateThreadContext ctxt = getContext()) {
            // Shares that are deleted, or whose silo is not visible from the owner's silo, are
            // dropped from the owner's create-incident share list.
            PssUserOrGroup finalOwner = ctxt.db.pssUsersAndGroups.get(owner); // Required to gets database session attributes.
            Set<PssUserOrGroup> createIncidentSharesFor = finalOwner.getCreateIncidentSharesFor().stream()
                .filter(sh -> !sh.isDeleted())
                .filter(sh -> Silo.isSiloVisible(sh.getSilo(), finalOwner.getSilo()))
                .collect(Collectors.toSet());

            // Saves through logic.updateIncident as the system session, with the first clip's
            // device and the filtered shares, then commits.
            logic.updateIncident(incident, null, AuditSession.SYSTEM, null, primaryClip.getDevice(), createIncidentSharesFor);
            ctxt.commit();
        }
    }

    /**
     * Builds one composite entry per clip, in clip order, holding that clip's start offset; the
     * second argument is true only for the first clip and the third is always true. The assert
     * states the precondition of at least two clips.
     */
    private static IncidentCompositeVideoAdto createCompositeConfigFromClips(List<IncidentVideoClip> clips) {
        assert clips.size() > 1;

        IncidentCompositeVideoAdto config = new IncidentCompositeVideoAdto();
        config.clips = new ArrayList<>();
        for (int i = 0; i < clips.size(); i++) {
            IncidentVideoClip clip = clips.get(i);
            double offset = getStartOffsetForClip(clip);

            config.clips.add(new IncidentCompositeVideoAdto.IncidentCompositeClipAdto(offset, (i == 0), true));
        }

        return config;
    }

    /**
     * Reads the offset of the clip's selected video stream from the first video file's asset info
     * and divides it by 1000, so 2500 becomes 2.5. Asset info that cannot be parsed gives 0. The
     * clip must hold at least one video file.
     */
    private static double getStartOffsetForClip(IncidentVideoClip clip) {
        VideoFile video = clip.getVideoFiles().get(0);
        AssetInfo assetInfo = AssetInfo.parse(video.getAssetInfo());
        if (assetInfo == null) {
            return 0;
        }
        return (double) assetInfo.getVideoStreamStartOffset(clip.getVideoStreamIndex()) / 1000.0;
    }

    /**
     * Creates a map of property to value mapping from the provided video property holders (ie. video files and devices).
     * If the property holders have different values for the same field, that field is left out.
     *
     * @param incidentCustomFields The custom field that the properties are destined for
     * @param propertyHolders      The property holders contain the properties
     * @param locale               The locale used when coercing the values.
     * @return A map of the std variant incident properties and its variant values.
     */
    public static Map<CustomField, Variant> mapVideoPropertiesToIncident(List<CustomField> incidentCustomFields,
        Collection<? extends CustomFieldHolder> propertyHolders, CFLocale locale) {
        // Index of incident fields by name; Collectors.toMap throws IllegalStateException if two
        // incident fields share a name. Entries are removed below, so the map also records which
        // fields have been ruled out.
        Map<String, CustomField> iFieldsByName = incidentCustomFields.stream()
            .collect(Collectors.toMap(CustomField::getName, Function.identity()));

        Map<CustomField, Variant> properties = new HashMap<>();

        CustomFieldCoercer coercer = new CustomFieldCoercer();

        // Scan the list of property holders. If multiple property holders with the "same" custom field have different values, remove the incident custom field
        // so that it is not filled in at all.
        for (CustomFieldHolder propertyHolder : propertyHolders) {

            propertyHolder.getProperties().forEach((vField, value) -> {

                // Empty values are skipped, so they neither set a field nor cause a conflict.
                if (vField.isEmpty(value)) return;

                // Video and incident fields are matched by name only; the value is then coerced to
                // the incident field using the locale.
                CustomField iField = iFieldsByName.get(vField.getName());
                if (iField == null) // We have no corresponding incident custom field.
                    return;

                Variant coerced = coercer.coerce(vField, value, iField, locale);
                if (coerced == null) // We can't coerce the custom field value to the incident custom field value.
                    return;

                // The first value is kept until a different one appears. Example: holder A has X
                // and holder B has Y, so on B the field is removed from both maps; a later holder
                // C with X finds no incident field and cannot restore it. Equal values from
                // several holders keep the field.
                Variant existing = properties.get(iField);
                if (existing == null) {
                    properties.put(iField, coerced);
                } else if (!existing.equals(coerced)) {
                    properties.remove(iField);
                    iFieldsByName.remove(iField.getName());
                }
            });

        }

        return properties;
    }


    /**
     * Creates new incident clips from the provided video file. If wholeRecording is set, the clips cover the other
     * videos in the same recording too.
     */
    public List<IncidentVideoClip> createNewClipsFromVideo(UserPermissionProvider permissionProvider, VideoFile videoFile, boolean wholeRecording) throws IncidentBuildError {
        // Delegates with waitForAllVideos false, so this form never returns null.
        return createNewClipsFromVideo(permissionProvider, videoFile, wholeRecording, false);
    }

    /**
     * Returns null if waitForAllVideos is set and not all videos of the recording are available yet.
     */
    public List<IncidentVideoClip> createNewClipsFromVideo(UserPermissionProvider permissionProvider, VideoFile videoFile, boolean wholeRecording, boolean waitForAllVideos) throws IncidentBuildError {

        // The starting video must have acceptable content and no deletion timestamp; each failure
        // throws with its urn before any context is opened.
        if (!videoFile.isContentOkay()) {
            throw IncidentBuildError.videoNotDownloaded(videoFile.getUrn());
        }

        if (videoFile.getDeletionTimeStamp() != null) {
            throw IncidentBuildError.videoDeleted(videoFile.getUrn());
        }


        List<IncidentVideoClip> clips = new ArrayList<>();
        // A read-only context is held while the buffer is built and the clips are made.
        try (PssHibernateThreadContext ignored = getReadOnlyContext()) {

            // Starts from a buffer over this file alone; it is widened to the whole recording only
            // when wholeRecording is set, the file has a recording identifier and the file is not
            // timeless.
            VideoFileClipBuffer clipBuffer = new VideoFileClipBuffer(videoFile, null, false);
            if (wholeRecording && videoFile.getRecordingIdentifier() != null && !videoFile.isTimeless()) {
                // Routine recordings in the same recording are excluded, matching the
                // routine-recording check in auto-creation.
                List<VideoFile> recordingVideoFile = logic.videoLogic().findVideoFilesInSameRecording(videoFile, false, true).stream()
                        .filter(vf -> !vf.isRoutineRecording())
                        .toList();
                if (waitForAllVideos) {
                    // Every remaining file must be available and have a recording start time; a
                    // single file that fails makes the method return null, which the auto-create
                    // caller treats as still waiting for downloads.
                    boolean isFullRecordingAvailable = recordingVideoFile.stream()
                        .allMatch(vf -> vf.isAvailable() && vf.getRecordingStartTimeStamp() != null);

                    if (!isFullRecordingAvailable) {
                         return null;
                    }
                }

                clipBuffer = clipBuffer.safeReplaceFiles(recordingVideoFile);
            }

            clips.addAll(createNewClipsFromClipBufferForAllStreams(permissionProvider, clipBuffer));

        }

        return clips;
    }

    /**
     * Builds clips from any list of files via VideoFileClipBuffer.of, without the single-file
     * checks; the per-file checks in createNewClipsFromClipBufferForAllStreams still apply.
     */
    public List<IncidentVideoClip> createNewClipsFromVideos(UserPermissionProvider permissionProvider, List<VideoFile> videoFiles) throws IncidentBuildError {

        return createNewClipsFromClipBufferForAllStreams(permissionProvider, VideoFileClipBuffer.of(videoFiles));
    }

    /**
     * Get a list of clips of the video files that will compose the incident video clip. This is a complex process
     * if the video file has non-uniform streams.
     * <p>
     * A clip is created for the streams that pass through the filter.
     *
     * @return A list of incident video clips.
     */
    public List<IncidentVideoClip> createNewClipsFromClipBufferForAllStreams(UserPermissionProvider permissionProvider, VideoFileClipBuffer clipBuffer) throws IncidentBuildError {
        // The clip is extended as far as possible first, so the checks below also cover files
        // pulled in by the extension, not only those the caller passed.
        PlayableClip playableClip = new PlayableClip(clipBuffer, null, null, false, false, false);
        playableClip.extendAsFarAsPossible(false);


        // Check that any extra files added to the clip can be added to the incident.
        List<VideoFile> vfs = playableClip.getBuffer().getVideoFiles(VideoFileClipBuffer.GetVideosMode.PART_OF_CLIP);
        // Every file in the clip must be downloaded and not deleted. Unless it is a pre-recording,
        // the given permission provider must also allow it to be added to an incident. The first
        // failing file aborts the build.
        for (VideoFile cvf : vfs) {

            if (!cvf.isContentOkay()) {
                throw IncidentBuildError.videoNotDownloaded(cvf.getUrn());
            }

            if (cvf.getDeletionTimeStamp() != null) {
                throw IncidentBuildError.videoDeleted(cvf.getUrn());
            }

            VideoFileAllowedActions allowedActions = new VideoFileAllowedActions(cvf, permissionProvider, false, null, null, false,
                logic.getSettings().getPlaybackReasonRequiredRecordingTimeThreshold());

            if (!cvf.isPreRecording() && !allowedActions.canAddToIncident()) {
                throw IncidentBuildError.videoCannotAddToIncident(cvf.getUrn());
            }
        }


        List<IncidentVideoClip> ivcs = new ArrayList<>();
        // The first file decides the clip layout; the list of clip files must be non-empty.
        VideoFile firstVf = vfs.get(0);
        // For multi-file videos, one clip is made for each video stream whose label matches the
        // configured stream filter, via changeStreams with that stream index, so no match yields
        // an empty list. Other videos yield exactly one clip over the whole buffer.
        if (firstVf.isMultiFile()) {

            AssetInfo assetInfo = firstVf.getParsedAssetInfo();
            assert assetInfo != null;

            MultiStreamClipFilter videoFilter = new MultiStreamClipFilter(getInitSettings().getMultifileAutoIncidentVideoStreams());

            VideoFileClipBuffer buffer = playableClip.getBuffer();

            for (int i = 0; i < assetInfo.videoStreams.size(); i++) {
                if (videoFilter.matches(assetInfo.getVideoStream(i).label)) {
                    ivcs.add(makeClip(buffer.changeStreams(i, 0)));
                }
            }

        } else {

            ivcs.add(makeClip(playableClip.getBuffer()));

        }

        return ivcs;

    }

    /**
     * Wraps the buffer in an IncidentVideoClip with its audio and video stream indices. For a
     * non-empty buffer it sets an annotation config, adding a default metadata annotation when the
     * burn-in policy shows metadata.
     */
    private IncidentVideoClip makeClip(VideoFileClipBuffer clipBuffer) {

        IncidentVideoClip ivc = new IncidentVideoClip(clipBuffer, getLogic().getServerBundle(), clipBuffer.getAudioStreamIndex(), clipBuffer.getVideoStreamIndex());

        if (!clipBuffer.isEmpty()) {

            Gson gson = MetadataGsonBuilder.createSimpleGson();

            VideoFile clipStartVf = clipBuffer.getClipStartVideo();

            BurninDefaultVisibilityPolicy burninPolicy = getInitSettings().getBurninVisibilityPolicy();
            // The burn-in policy is consulted for the clip's starting video only.
            boolean includeMetadata = burninPolicy.showMetadataByDefault(clipStartVf);

            // mixes in Metadata (if enabled) with any other annotations that might otherwise be in the video.
            AnnotationConfig annotationConfig = null;
            // An annotation config already on the buffer is parsed so the default can be merged
            // into it.
            if (clipBuffer.getAnnotationConfigString() != null) {
                annotationConfig = gson.fromJson(clipBuffer.getAnnotationConfigString(), AnnotationConfig.class);
            }

            if (includeMetadata) {
                // The default annotation is a rectangle with the METADATA redaction effect and a
                // single keyframe at time 0.
                AnnotationConfig.Annotation defaultMetadata = gson.fromJson("{\"type\":\"VIDEO_REDACTION\",\"shape\":\"RECTANGLE\",\"redactionEffect\":\"METADATA\", \"keyFrames\":[{\"time\":0,\"x\":0.01,\"y\":0.9299999999999999,\"width\":0.64,\"height\":0.05,\"isEased\":true,\"isTerminal\":false}]}",
                    AnnotationConfig.Annotation.class);
                // Merge rules: a config with no annotations gets only the default; one whose
                // annotations include none with METADATA gets the default appended at the end; one
                // that already has a METADATA annotation is left unchanged. With no config at all,
                // a new one holds only the default.
                if (annotationConfig != null) {
                    if (annotationConfig.annotations == null) {
                        annotationConfig.annotations = new AnnotationConfig.Annotation[]{defaultMetadata};
                    } else if (Arrays.stream(annotationConfig.annotations).noneMatch(annotation -> annotation.redactionEffect == AnnotationConfig.RedactionEffect.METADATA)) {
                        // insert the default metadata template annotation:
                        int newSize = annotationConfig.annotations.length + 1;
                        // Arrays.copyOf grows the array by one and leaves a null last slot, which
                        // the next line fills.
                        annotationConfig.annotations = Arrays.copyOf(annotationConfig.annotations, newSize);
                        annotationConfig.annotations[newSize - 1] = defaultMetadata;
                    }
                } else {
                    // just stick the default in
                    annotationConfig = new AnnotationConfig();
                    annotationConfig.annotations = new AnnotationConfig.Annotation[]{defaultMetadata};
                }
            }

            // With metadata off, an existing buffer config is still re-serialised onto the clip;
            // with no config at all, none is set.
            if (annotationConfig != null) {
                ivc.setAnnotationConfig(annotationConfig.toJson());
            }

        }
        return ivc;
    }

    /**
     * Checked failure from clip building, carrying the urn of the video that failed and one of
     * three error codes; instances are created only through the static factories.
     */
    public static class IncidentBuildError extends Exception {

        private static final long serialVersionUID = -4596576888808364059L;

        public enum IncidentBuildErrorCode {
            VIDEO_NOT_DOWNLOADED,
            VIDEO_DELETED,
            VIDEO_CANNOT_ADD_TO_INCIDENT,
        }

        public final String urn;
        public final IncidentBuildErrorCode errorCode;


        private IncidentBuildError(String urn, IncidentBuildErrorCode errorCode) {
            this.urn = urn;
            this.errorCode = errorCode;
        }

        public static IncidentBuildError videoNotDownloaded(String urn) {
            return new IncidentBuildError(urn, IncidentBuildErrorCode.VIDEO_NOT_DOWNLOADED);
        }

        public static IncidentBuildError videoDeleted(String urn) {
            return new IncidentBuildError(urn, IncidentBuildErrorCode.VIDEO_DELETED);
        }

        public static IncidentBuildError videoCannotAddToIncident(String urn) {
            return new IncidentBuildError(urn, IncidentBuildErrorCode.VIDEO_CANNOT_ADD_TO_INCIDENT);
        }

        /**
         * Each predicate compares the stored code, so exactly one of the three is true for any
         * instance.
         */
        public boolean isVideoNotDownloaded() {
            return errorCode == IncidentBuildErrorCode.VIDEO_NOT_DOWNLOADED;
        }

        public boolean isVideoDeleted() {
            return errorCode == IncidentBuildErrorCode.VIDEO_DELETED;
        }

        public boolean isVideoCannotAddToIncident() {
            return errorCode == IncidentBuildErrorCode.VIDEO_CANNOT_ADD_TO_INCIDENT;
        }

        @Override
        public String toString() {
            return "IncidentBuildError{" +
                "urn='" + urn + '\'' +
                ", videoNotDownloaded=" + isVideoNotDownloaded() +
                ", videoDeleted=" + isVideoDeleted() +
                ", videoCannotAddToIncident=" + isVideoCannotAddToIncident() +
                '}';
        }
    }

}
