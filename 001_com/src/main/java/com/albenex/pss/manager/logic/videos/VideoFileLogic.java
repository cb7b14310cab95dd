/*
 * Creates, updates and queries video file records as footage arrives from external agents,
 * recorders, imports, downloads and replicated site metadata, and applies user edits to
 * properties, bookmarks, security, transforms and location. Most writers synchronize on the
 * per-device monitor from ThreadLocker, open a Hibernate thread context, reload or mutate
 * entities, initialize their lazy associations through prepVideoFilesForListener, and commit.
 * Listener events, replication notices and follow-up jobs are queued with onCommit or fired after
 * the context closes, so they run after the changes are committed. Audit entries are written next
 * to each user-visible change, usually before the field is overwritten so the old value can still
 * be quoted.
 */
package com.albenex.pss.manager.logic.videos;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.export.ExportFailReason;
import com.albenex.pss.manager.export.FileExport;
import com.albenex.pss.manager.export.PreparationConfig;
import com.albenex.pss.manager.hibernate.HibernateContext;
import com.albenex.pss.manager.hibernate.HibernateContext.SuspendedHibernateContext;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.DownloadFileName;
import com.albenex.pss.manager.logic.audit.LogAuditComponents;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.download.DownloadSignatureVerifier;
import com.albenex.pss.manager.logic.download.SignatureVerificationResult;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.vds.VdsExportPostProcessingException;
import com.albenex.pss.manager.logic.vds.VdsMetaDataUploadController;
import com.albenex.pss.manager.metadata.AssetFileMetadata;
import com.albenex.pss.manager.metadata.CustomFieldMetadata;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.metadata.MetadataBuilder;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.metadata.VideoFileMetadata;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.AuditEntry.EventType;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.BookmarkInfo;
import com.albenex.pss.manager.model.DeleteVideosTask;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.Digest.DigestType;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.FileDigest.WhenCreated;
import com.albenex.pss.manager.model.GeoFix;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.GeoFixEntry.GeoLocationSource;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.ImportFileApprover;
import com.albenex.pss.manager.model.IncidentChanges;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.LongTask.LongTaskListener;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.QualityReport;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.ShareDetails;
import com.albenex.pss.manager.model.SignatureVerificationResultType;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.ThreadLocker;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoBookmarkConfig;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;
import com.albenex.pss.manager.model.VideoJwsSignatureWrapper;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.download.CsxVideoBookmark;
import com.albenex.pss.manager.model.lock.LockOwner;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.util.VideoFileUtils;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.manager.webserver.data.VdsVideoFileShim;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.MultiList;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.Ternary;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bouncycastle.util.Arrays;
import org.hibernate.Hibernate;

/**
 * Logic relating to {@link VideoFile} objects.
 */
public class VideoFileLogic extends BaseLogic {
    private static final Log LOG = Log.makeLog();

    /**
     * Supplies the per-device lock objects and the multi-device lock helper that serialize video
     * file creation and updates for a device; kept for the object's lifetime and never reassigned.
     */
    private ThreadLocker threadLocker;

    /**
     * The logic facade and listener set are handed to BaseLogic; only the ThreadLocker is held
     * here.
     */
    public VideoFileLogic(Logic logic, PssServerListenerSet listeners, ThreadLocker threadLocker) {
        super(logic, listeners);
        this.threadLocker = threadLocker;
    }

    /**
     * Saves the given object without taking the device lock, initializes its lazy associations
     * while the session is still open, and commits before any listener is told.
     */
    public VideoFile saveVideoFile(VideoFile videoFile) {
        try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
            LOG.info("Saving video file: %s", videoFile);
            ctxt.db.videoFiles.save(videoFile);
            prepVideoFileForListener(ctxt, videoFile);
            ctxt.commit();
        }
        // Fired after the try-with-resources block has closed the context, so listeners only ever
        // see a committed, fully initialized video.
        listeners.fireVideoFileUpdated(videoFile);
        return videoFile;
    }

    /**
     * Reloads every passed video in one context so listeners receive session-loaded copies rather
     * than the caller's possibly stale objects. Listener order follows the input order. An empty
     * list still opens and commits a context but fires nothing.
     */
    public void fireUpdateEventsForVideos(List<VideoFile> videoFiles) {
        List<VideoFile> videos = new ArrayList<>(videoFiles.size());
        try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
            for (VideoFile videoFile : videoFiles) {
                // Each video is fetched again by identity from this session; the fetched copy, not
                // the argument, is what gets prepared and fired.
                videos.add(ctxt.db.videoFiles.get(videoFile));
            }
            prepVideoFilesForListener(ctxt, videos);
            ctxt.commit();
        }
        for (VideoFile videoFile : videos) {
            listeners.fireVideoFileUpdated(videoFile);
        }
    }

    /**
     * Null arguments mean leave that attribute unchanged; a non-null customFields map replaces the
     * whole property map when it differs. Each real change writes an audit entry and marks the
     * video for replication. Incident auto-creation, listener preparation and the update event
     * happen on every call, even when nothing changed.
     */
    public void updateVideoFileProperties(VideoFile vf, final Device device, final PssUserOrGroup operator, final Date startTimestamp, final Map<CustomField, Variant> customFields, final AuditSession auditSession) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            // The old device is read from the caller's object before any locking, so it reflects
            // the state the caller last saw.
            Device oldDevice = vf.getDevice();
            List<Device> devices = new ArrayList<>();
            devices.add(oldDevice);
            // Moving a video to another device touches both devices' video sets, so both are
            // locked together; when the device is unchanged or null only the current device is
            // locked.
            if (device != null && !device.equals(oldDevice)) {
                devices.add(device);
            }
            threadLocker.withDeviceVideoFileLocks(devices, () -> {
                // Reloaded inside the lock so edits apply to the current database state, not the
                // caller's copy.
                VideoFile videoFile = ctxt.db.videoFiles.get(vf);
                boolean replicateChanges = false;
                if (device != null && !device.equals(oldDevice)) {
                    // crystaliseFolder is called while the old device is still set, before
                    // setDevice switches it.
                    videoFile.crystaliseFolder();
                    videoFile.setDevice(device);
                    log(AuditLog.videoEditEvent(EventType.FOOTAGE_EDIT_DEVICE, auditSession, videoFile, null, String.format("Edited video device to %s (was %s)", device, oldDevice)));
                    replicateChanges = true;
                }
                if (operator != null && !ObjectUtil.areEqual(videoFile.getOperator(), operator)) {
                    // The audit entry is built before setOperator so its "was" text still shows
                    // the previous operator; the same order is kept for the start time below.
                    log(AuditLog.videoEditEvent(EventType.FOOTAGE_EDIT_OPERATOR, auditSession, videoFile, null, String.format("Edited video operator to %s (was %s)", operator, videoFile.getOperator())));
                    videoFile.setOperator(operator);
                    replicateChanges = true;
                }
                if (startTimestamp != null && !DateUtil.areEqual(videoFile.getStartTimeStamp(), startTimestamp)) {
                    log(AuditLog.videoEditEvent(EventType.FOOTAGE_EDIT_TIMESTAMPS, auditSession, videoFile, null, String.format("Edited video start time to %s (was %s)", startTimestamp, videoFile.getStartTimeStamp())));
                    // Shifts end and recording-start times by the same amount as the start time.
                    // Example: start moves from 10:00:00 to 10:00:05, so delta is 5000 ms and an
                    // end of 10:05:00 becomes 10:05:05. With no previous start time the delta is 0
                    // and the other times stay as they were.
                    long delta = videoFile.getStartTimeStamp() == null ? 0 : startTimestamp.getTime() - videoFile.getStartTimeStamp().getTime();
                    if (videoFile.getEndTimeStamp() != null) {
                        videoFile.setEndTimeStamp(new Date(videoFile.getEndTimeStamp().getTime() + delta));
                    }
                    videoFile.setStartTimeStamp(startTimestamp);
                    if (videoFile.getRecordingStartTimeStamp() != null) {
                        videoFile.setRecordingStartTimeStamp(new Date(videoFile.getRecordingStartTimeStamp().getTime() + delta));
                    }
                    replicateChanges = true;
                }
                // Builds a change description before replacing the map: the first loop records
                // fields whose new value differs by the field's own equality rule, the second
                // records fields dropped from the new map that held a value, shown as cleared to
                // null. Example: old {A=1, B=2}, new {A=3} gives changes A 1→3 and B 2→null.
                if (customFields != null && !customFields.equals(videoFile.getProperties())) {
                    IncidentChanges changes = new IncidentChanges();
                    for (Entry<CustomField, Variant> entry : customFields.entrySet()) {
                        Variant currentValue = videoFile.getProperties().get(entry.getKey());
                        if (!entry.getKey().areEqual(entry.getValue(), currentValue)) {
                            changes.add(IncidentChanges.formatCustomField(entry.getKey(), currentValue, entry.getValue()));
                        }
                    }
                    for (Entry<CustomField, Variant> entry : videoFile.getProperties().entrySet()) {
                        if (!customFields.containsKey(entry.getKey()) && !entry.getKey().areEqual(entry.getValue(), null)) {
                            changes.add(IncidentChanges.formatCustomField(entry.getKey(), entry.getValue(), null));
                        }
                    }
                    log(AuditLog.videoEditEvent(EventType.FOOTAGE_EDIT_PROPERTIES, auditSession, videoFile, null, "Edited video properties "+changes));
                    // The new map replaces the old one wholesale, so any field missing from
                    // customFields is removed from the video.
                    videoFile.setProperties(customFields);
                    // The properties event is queued only when the map changed; the general update
                    // event below is queued in every case.
                    ctxt.onCommit(() -> listeners.fireVideoFilePropertiesUpdated(videoFile));
                    replicateChanges = true;
                }
                // One replication notification is queued no matter how many attributes changed,
                // and none when nothing changed.
                if (replicateChanges) {
                    ctxt.onCommit(() -> logic.replicationLogic().recordNotifyableChangeAndNotifyVault());
                }
                // Called on every update, so incident auto-creation sees the edited device,
                // operator, times and properties before commit.
                logic.incidentLogic().autoCreateIncidentFromVideoFile(videoFile);
                prepVideoFileForListener(ctxt, videoFile);
                ctxt.onCommit(() -> listeners.fireVideoFileUpdated(videoFile));
                // Commit runs inside the lock callback, so the device locks stay held until the
                // changes and onCommit actions are done.
                ctxt.commit();
            });
        }
    }

    /**
     * Finds the video by device and local name; when absent it is created from the agent's values,
     * when present only a missing bookmark flag may be added. Either way the recording export
     * logic is updated, lazy fields are initialized, and the committed video is returned.
     */
    public VideoFile saveVideoFileForExternalAgent(Device device, String localName, String originalName, boolean multiFile, PssUserOrGroup assignedOperator, DeviceOperatorMetadata fileOperator, Date startTimestamp, Date endTimestamp, Date recordingStartTimestamp, long durationInTicks, boolean prerecord, int prerecordSecs, UUID recordingId, int index, boolean recordingBookmarked, PssUserOrGroup overrideOwner, boolean routineRecording) {
        VideoFile video;
        synchronized(threadLocker.getLockForDeviceVideoFiles(device)) {
            try (PssHibernateThreadContext ctxt = getOuterContext()) {
                // The lookup runs inside the device monitor so two agent uploads for the same file
                // cannot both see null and both create a record.
                video = ctxt.db.videoFiles.find(device, localName, true, false);
                if (video == null) {
                    LOG.info("VidForAgent: Creating video: device=%s, name=%s", device.getDisplayId(), localName);
                    PssUserOrGroup operator;
                    // The file's own operator is only used when it differs from the assigned operator.
                    if (fileOperator != null && !fileOperator.isEquivalentTo(assignedOperator)) {
                        // The file's operator metadata is imported with a fresh cache, so no
                        // imports are shared with other calls.
                        operator = logic.importDeviceOperatorMetadata(fileOperator, new MetadataImportCache());
                    } else {
                        operator = assignedOperator;
                    }
                    // overrideOwner wins; otherwise the chosen operator also becomes the owner.
                    PssUserOrGroup owner = overrideOwner != null ? overrideOwner : operator;
                    // A bookmarked recording is stored as the BOOKMARKED_RECORDING marker;
                    // otherwise the bookmark config is left null.
                    String bookmarkConfig = recordingBookmarked ? VideoBookmarkConfig.BOOKMARKED_RECORDING : null;
                    video = new VideoFile(device, localName, originalName, startTimestamp, endTimestamp, operator, prerecord, recordingId, index, 0, owner);
                    video.setDuration(durationInTicks);
                    video.setPrerecordSecs(prerecordSecs);
                    video.setDownloadTimeStamp(new Date());
                    video.setBookmarkConfig(bookmarkConfig);
                    video.setMultiFile(multiFile);
                    video.setRecordingStartTimeStamp(recordingStartTimestamp);
                    video.setRoutineRecording(routineRecording);
                    ctxt.db.videoFiles.save(video);
                } else if (recordingBookmarked && video.getBookmarkConfig() == null) {
                    // An existing video only gains the bookmark marker when it has no bookmark
                    // config at all, so real bookmark lists are never overwritten. The update
                    // event is queued only if the content is already okay.
                    video.setBookmarkConfig(VideoBookmarkConfig.BOOKMARKED_RECORDING);
                    // Copied to a final local because video is reassigned earlier and cannot be
                    // captured by the lambda as it stands.
                    final VideoFile vf = video;
                    if (video.isContentOkay()) {
                        ctxt.onCommit(() -> listeners.fireVideoFileUpdated(vf));
                    }
                }
                // Runs for both new and existing videos, including ones whose record did not
                // change in this call.
                logic.recordingExportLogic().updateVideoFile(video);
                prepVideoFileForListener(ctxt, video);
                ctxt.commit();
            }
        }
        return video;
    }

    /**
     * Marks an existing video as part of a bookmarked recording, using the same marker and guard
     * as the agent path. An unknown file name or a video that already has bookmark config leaves
     * the record unchanged, though the context is still committed.
     */
    public void setVideoFileInBookmarkedRecording(Device device, String name) {
        synchronized(threadLocker.getLockForDeviceVideoFiles(device)) {
            try (PssHibernateThreadContext ctxt = getContext()) {
                // The device's file name is converted to the local name under which the record was
                // stored before lookup.
                String localName = DownloadFileName.fromDeviceFileName(name);
                VideoFile video = ctxt.db.videoFiles.find(device, localName, true, false);
                if (video != null && video.getBookmarkConfig() == null) {
                    video.setBookmarkConfig(VideoBookmarkConfig.BOOKMARKED_RECORDING);
                    if (video.isContentOkay()) {
                        prepVideoFileForListener(ctxt, video);
                        ctxt.onCommit(() -> listeners.fireVideoFileUpdated(video));
                    }
                }
                ctxt.commit();
            }
        }
    }


    /**
     * Creates a record for a recorder upload on first sight; an existing record is returned
     * untouched apart from lazy initialization. New records have no end time, are not
     * pre-recordings, and take the burn flags supplied.
     */
    public VideoFile saveVideoFileForIvrRecorder(Device device, String localName, String name, PssUserOrGroup operator, Date startTimestamp, Date recordingStartTimestamp, UUID recordingId, int index, byte burnFlags) {
        VideoFile video;
        synchronized(threadLocker.getLockForDeviceVideoFiles(device)) {
            try (PssHibernateThreadContext ctxt = getContext()) {
                video = ctxt.db.videoFiles.find(device, localName, true, false);
                if (video == null) {
                    LOG.info("VidForIvr: Creating video: device=%s, name=%s", device.getDisplayId(), localName);
                    // The operator is passed twice, once as operator and once as owner.
                    video = new VideoFile(device, localName, name, startTimestamp, null, operator, false, recordingId, index, 0, operator);
                    // The owner equals the operator.
                    video.setRecordingStartTimeStamp(recordingStartTimestamp);
                    video.setDownloadTimeStamp(new Date());
                    video.setBurnFlags(burnFlags);
                    ctxt.db.videoFiles.save(video);
                }
                prepVideoFileForListener(ctxt, video);
                ctxt.commit();
            }
        }
        return video;
    }


    /**
     * Creates or updates a record for an imported file, asking the approver before each write:
     * save of a new record, time, operator and pre-recording updates, the location fix, and
     * automatic shares. A new record the approver declines is not saved but is still prepared and
     * returned. Only updates to existing records fire a listener event.
     */
    public VideoFile saveOrUpdateVideoFileForImportedFile(Device device, String deviceFileName, PssUserOrGroup operator, Date startTimestamp, Date endTimestamp, Boolean preRecording, GeoLocation location, ImportFileApprover approver) {
        boolean updated = false;
        VideoFile video;
        synchronized(threadLocker.getLockForDeviceVideoFiles(device)) {
            try (PssHibernateThreadContext ctxt = getContext()) {
                // The device file name is normalized to the local name before lookup, as in the
                // bookmarked-recording path.
                String localName = DownloadFileName.fromDeviceFileName(deviceFileName);
                video = ctxt.db.videoFiles.find(device, localName, true, false);
                LOG.info("VidForImport: %s video: name=%s", video == null ? "Creating" : "Updating", localName);
                if (video == null) {
                    video = new VideoFile(device, localName, deviceFileName, startTimestamp, endTimestamp, operator, preRecording != null && preRecording, null, 0, 0, operator);
                    if (approver.proceedWithFileImport(video)) {
                        ctxt.db.videoFiles.save(video);
                    }
                } else if (approver.proceedWithFileImport(video)) {
                    // updateTimes reports whether any time changed; that result seeds the updated
                    // flag.
                    updated = video.updateTimes(null, startTimestamp, endTimestamp, false, null);
                    // A supplied operator always overwrites both operator and owner and marks the
                    // record updated, even if the values were already equal.
                    if (operator != null) {
                        video.setOperator(operator);
                        video.setOwner(operator);
                        updated = true;
                    }
                    // A null preRecording means unknown and leaves the flag alone; otherwise it is
                    // written only when it differs.
                    if (preRecording != null && preRecording != video.isPreRecording()) {
                        video.setPreRecording(preRecording);
                        updated = true;
                    }
                }
                // The imported location is merged as a single IMPORT-sourced fix.
                if (approver.proceedWithFileImport(video) && location != null) {
                    List<GeoFixEntry> entries = new ArrayList<>();
                    entries.add(new GeoFixEntry(GeoLocationSource.IMPORT, video, GeoFix.from(location)));
                    ctxt.db.geoFixEntries.mergeVideoFileEntries(video, entries);
                }
                // Automatic shares are created for the owner's share targets with no audit
                // session.
                if (approver.proceedWithFileImport(video) && video.getOwner() != null) {
                    createAutomaticVideoSharesForNew(video, null);
                }
                prepVideoFileForListener(ctxt, video);
                final VideoFile v = video;
                // New records never reach this event; only existing records whose times, operator
                // or pre-recording flag changed do.
                if (updated) {
                    ctxt.onCommit(() -> listeners.fireVideoFileUpdated(v));
                }
                ctxt.commit();
            }
        }
        return video;
    }

    /**
     * Merges camera bookmarks, grouped by file name, into each matching video's JSON bookmark
     * list. Files not found or without a start time are skipped with a log line. Incoming
     * bookmarks replace any existing bookmark at the same offset. The returned count is the number
     * of incoming bookmarks applied, not files updated.
     */
    public int applyCsxVideoBookmarks(Device device, MultiList<String, CsxVideoBookmark> csxBookmarks) {
        synchronized(threadLocker.getLockForDeviceVideoFiles(device)) {
            int updatedCount = 0;
            try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
                for(Entry<String, List<CsxVideoBookmark>> entry : csxBookmarks.groups()) {
                    String fileName = entry.getKey();
                    VideoFile vf = ctxt.db.videoFiles.find(device, fileName, true, false);
                    if (vf == null) {
                        LOG.info("applyCsxVideoBookmarks() : could not find file %s for device %s", fileName, device);
                    } else if (vf.getStartTimeStamp() == null) {
                        // Skipped because converting a camera bookmark is done against the video,
                        // which here has no start time.
                        LOG.info("applyCsxVideoBookmarks() : ignoring bookmarks; file %s for device %s has no start time", fileName, device);
                    } else {
                        List<VideoBookmarkConfig> bookmarks = null;
                        // Empty config, or JSON that parses to null, starts from a fresh list, so
                        // the first bookmark on a file never fails.
                        if (!StringUtil.isEmpty(vf.getBookmarkConfig())) {
                            bookmarks = VideoBookmarkConfig.fromJson(vf.getBookmarkConfig());
                        }
                        if (bookmarks == null) {
                            bookmarks = new ArrayList<>();
                        }
                        for (CsxVideoBookmark csxBookmark : entry.getValue()) {
                            VideoBookmarkConfig bookmark = csxBookmark.toVideoBookmark(vf);
                            // Example: existing offsets 1000 and 5000 ms, incoming 5000 and 9000
                            // give 1000, the new 5000 and 9000, and the count rises by 2.
                            bookmarks.removeIf(bm -> bm.offsetMs == bookmark.offsetMs);
                            bookmarks.add(bookmark);
                            updatedCount++;
                        }
                        vf.setBookmarkConfig(VideoBookmarkConfig.toJson(bookmarks));
                    }
                }
                ctxt.commit();
            }
            return updatedCount;
        }
    }

    /**
     * Each metadata key is imported as a media-family custom field through the shared cache;
     * values pass through unchanged. Collectors.toMap throws IllegalStateException if two keys
     * import to the same field, and NullPointerException on a null value.
     */
    private Map<CustomField, Variant> convertCustomFieldMetadataMap(Map<CustomFieldMetadata, Variant> customFieldMetadata, MetadataImportCache importCache) {
        return customFieldMetadata.entrySet().stream().collect(
                Collectors.toMap(
                    e -> logic.customFieldsLogic().importCustomFieldMetadata(e.getKey(), importCache, CustomFieldFamily.MEDIA),
                    Entry::getValue));
    }

    /**
     * NONE leaves the record alone; INCREMENTAL applies the field-by-field updates; FULL also
     * creates the record or refreshes it from the metadata, and relinks source videos, before
     * those updates.
     */
    enum MetadataApplyMode {NONE, FULL, INCREMENTAL}

    /**
     * Applies replicated metadata, matched by URN, under the device lock and one context. The
     * result has one entry per input in the same order, null where the metadata was ignored. New
     * or changed videos are saved, prepared and announced to listeners after the context closes.
     * With autoImportNewFiles, newly complete videos are queued for fetch from the site.
     */
    public List<VideoFile> importVideoFileMetadata(Device device, List<VideoFileMetadata> fileMetadata, MetadataImportCache importCache, boolean autoImportNewFiles) {
        List<VideoFile> updatedVideoFiles = new ArrayList<>();
        List<VideoFile> result = new ArrayList<>();
        synchronized(threadLocker.getLockForDeviceVideoFiles(device)) {
            try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
                for (VideoFileMetadata metadata : fileMetadata) {
                    VideoFile matchingFile = ctxt.db.videoFiles.getByUrn(metadata.getUrn());
                    boolean autoFetchFile = false;
                    boolean updated = false;
                    MetadataApplyMode updateMode;
                    // The important thing to watch out for is when one of the metadata's files is being downloaded!
                    // In which case, we need to 'lose'.
                    if (matchingFile != null && matchingFile.getFileSpace() != null) {
                        // Content held locally always wins, so no metadata is applied to it.
                        if (matchingFile.isContentLocal()) {
                            updateMode = MetadataApplyMode.NONE;
                        } else {
                            if (!metadata.isContentOkay()) {
                                // A fetched file has a file space, but wasn't complete at the site, so it is not
                                // updated from a partial file's metadata.
                                updateMode = MetadataApplyMode.NONE;
                            } else {
                                // File store deletion runs with the enclosing Hibernate context
                                // suspended; per the comment below, this leaves matchingFile
                                // detached, which is why it is reloaded afterwards.
                                try (SuspendedHibernateContext suspend = HibernateContext.suspendEnclosingContext()) {
                                    try {
                                        // Directory-stored videos and single-file videos are held
                                        // by different file store handles, but both are deleted
                                        // and released through try-with-resources.
                                        if (matchingFile.isStoredAsDirectory()) {
                                            try (ExclusiveFileStoreDir dir = logic.getExclusiveFileStoreDir(matchingFile)) {
                                                dir.deleteNow();
                                            }
                                        } else {
                                            try (ExclusiveFileStoreFile f = logic.getExclusiveFileStoreFile(matchingFile)) {
                                                f.deleteNow();
                                            }
                                        }
                                        // Space is unreserved only after the deletion succeeds; a
                                        // lock failure skips both.
                                        logic.unreserveDeviceFileSpace(matchingFile);
                                        updateMode = MetadataApplyMode.INCREMENTAL;
                                    } catch (FileStoreLockException x) {
                                        // TODO: cancel the grid download task queued to fetch this file?
                                        logic.getDownloadManager().getMothballer().releaseDownloadIfExists(matchingFile, "Download completed at site");
                                        // A lock failure means the file store entry is busy. The
                                        // pending download is released, the error is recorded in
                                        // the import cache for the caller, and this metadata entry
                                        // is ignored.
                                        importCache.addError(new VdsExportPostProcessingException(ExportFailReason.CANNOT_GET_FILE_LOCK, String.format("Ignoring metadata for video %s %s - download in progress?", device, metadata.getUrn()), x));
                                        updateMode = MetadataApplyMode.NONE;
                                    }
                                }
                                if (updateMode == MetadataApplyMode.INCREMENTAL) {
                                    // reattach to this session, after temporary detach caused by suspend above...
                                    ctxt.db.videoFiles.evict(matchingFile);
                                    matchingFile = ctxt.db.videoFiles.getByUrn(metadata.getUrn());
                                }
                            }
                        }
                    } else if (matchingFile != null && matchingFile.isContentOkay() && !metadata.isContentOkay()) {
                        // So we have a metadata update, but matchingFile has been fetched already, and this metadata describes an incomplete file...
                        // don't do anything
                        updateMode = MetadataApplyMode.NONE;
                        // Complete local records are never downgraded by incomplete metadata from
                        // a site.
                        LOG.info("Received incomplete metadata for video %s/%s which is complete somewhere else, not updating", matchingFile.getName(), matchingFile.getUrn());
                    } else {
                        // Covers a new URN, or an existing record with no file space that the
                        // checks above did not reject.
                        updateMode = MetadataApplyMode.INCREMENTAL;
                    }
                    if (updateMode == MetadataApplyMode.INCREMENTAL) {
                        // check if the operation changed from undownloaded to downloaded by this check
                        if (matchingFile == null || metadata.isContentOkay() && !matchingFile.isContentOkay()) {
                            updateMode = MetadataApplyMode.FULL;
                        }
                    }
                    if (updateMode == MetadataApplyMode.FULL) {
                        // The download location is imported with Basestation.LOCAL passed to the
                        // import.
                        AuditLocation downloadLocation = logic.importAuditLocation(metadata.getDownloadLocation(), Basestation.LOCAL, importCache);
                        if (matchingFile == null) {
                            PssUserOrGroup operator = logic.importDeviceOperatorMetadata(metadata.getOperator(), importCache);
                            PssUserOrGroup owner = logic.importDeviceOperatorMetadata(metadata.getOwner(), importCache);
                            matchingFile = new VideoFile(metadata, device, downloadLocation, operator, owner);
                            // A new record is fetched only if auto-import is on and the metadata
                            // says its content is complete.
                            autoFetchFile = autoImportNewFiles && metadata.isContentOkay();
                        } else {
                            matchingFile.updateFromMetadata(metadata, downloadLocation);
                            updated = true;
                            // FULL on an existing record is reached only when the metadata's
                            // content is okay, so auto-import needs no extra content check here.
                            autoFetchFile = autoImportNewFiles;
                        }

                        // Only replace the source videos when their URNs differ from the current ones.
                        if(metadata.getSourceVideoUrns() != null) {
                            List<String> currentUrns = new ArrayList<>();
                            List<VideoFile> currentSourceVideoFiles = matchingFile.getSourceVideoFiles();
                            if (currentSourceVideoFiles != null) {
                                // toList gives an unmodifiable list; it is only compared, never
                                // changed.
                                currentUrns = currentSourceVideoFiles.stream().map(VideoFile::getUrn).toList();
                            }

                            // List equality is order-sensitive: current [a, b] against metadata
                            // [b, a] counts as different and the links are rebuilt. URNs with no
                            // local record are dropped from the new list.
                            if(currentSourceVideoFiles == null || !metadata.getSourceVideoUrns().equals(currentUrns)) {
                                ArrayList<VideoFile> sourceVideoFiles = new ArrayList<>();
                                for (String urn : metadata.getSourceVideoUrns()) {
                                    VideoFile video = ctxt.db.videoFiles.getByUrn(urn);
                                    if (video != null) {
                                        sourceVideoFiles.add(video);
                                    }
                                }
                                matchingFile.setSourceVideoFiles(sourceVideoFiles);
                            }
                        }
                    }

                    if (updateMode == MetadataApplyMode.FULL || updateMode == MetadataApplyMode.INCREMENTAL) {
                        // The site, operator, transform, content flag, properties, digests,
                        // device, deletion times and trusted timestamps are each compared and set
                        // only on change, and each change sets updated.
                        Basestation site = logic.importBasestationMetadata(metadata.getSite(), importCache);
                        if (!ObjectUtil.areEqual(matchingFile.getSite(), site)) {
                            matchingFile.setSite(site);
                            updated = true;
                        }
                        // A null imported operator leaves the current one in place.
                        PssUserOrGroup operator = logic.importDeviceOperatorMetadata(metadata.getOperator(), importCache);
                        if (operator != null && !ObjectUtil.areEqual(matchingFile.getOperator(), operator)) {
                            matchingFile.setOperator(operator);
                            updated = true;
                        }
                        if (metadata.getTransform() != null && metadata.getTransform() != matchingFile.getTransform()) {
                            matchingFile.setTransform(metadata.getTransform());
                            updated = true;
                        }
                        // The content flag only moves from false to true here, never back.
                        if (metadata.isContentOkay() && !matchingFile.isContentOkay()) {
                            matchingFile.setContentOkay(true);
                            updated = true;
                        }
                        // updateProperties, updateDigests and updateTrustedTimestamp report
                        // whether they changed anything; |= keeps any earlier true.
                        updated |= matchingFile.updateProperties(convertCustomFieldMetadataMap(metadata.getCustomFieldsMap(), importCache));
                        updated |= matchingFile.updateDigests(metadata.getDigests());
                        Device updateDevice = VdsMetaDataUploadController.importDevice(logic, metadata.getDevice(), importCache);
                        if (updateDevice != null && !ObjectUtil.areEqual(updateDevice, matchingFile.getDevice())) {
                            matchingFile.setDevice(updateDevice);
                            updated = true;
                        }
                        // Both deletion times are copied together when either differs, including
                        // copying null values over set ones.
                        if (!DateUtil.areEqual(matchingFile.getDeletionTimeStamp(), metadata.getDeletionTimeStamp()) || !DateUtil.areEqual(matchingFile.getDeletionRequestTimeStamp(), metadata.getDeletionRequestTimeStamp())) {
                            updated = true;
                            matchingFile.setDeletionTimeStamp(metadata.getDeletionTimeStamp());
                            matchingFile.setDeletionRequestTimeStamp(metadata.getDeletionRequestTimeStamp());
                        }
                        updated |= matchingFile.updateTrustedTimestamp(metadata.getTrustedTimestamps());
                    }
                    // matchingFile is never null here: a null match can only become FULL, which
                    // creates it. A transient record is saved and counted as updated so a listener
                    // event is fired for it.
                    if (matchingFile.isTransient()) {
                        updatedVideoFiles.add(matchingFile);
                        ctxt.db.videoFiles.save(matchingFile);
                    } else if (updated) {
                        updatedVideoFiles.add(matchingFile);
                    }
                    // Auto-fetch failures are logged and swallowed so one failing video does not
                    // abort the rest of the batch.
                    if (autoFetchFile) {
                        try {
                            logic.findOrCreateVdsFootageExport(AuditSession.SYSTEM, matchingFile, false, null);
                        } catch (Exception e) {
                            LOG.error("Cannot auto-fetch footage %s: %s", matchingFile.getUrn(), e.getMessage());
                        }
                    }
                    if (matchingFile.isMultiFile()) {
                        // Multi-file asset lists are loaded before the context closes, because the
                        // returned objects are used outside it.
                        Hibernate.initialize(matchingFile.getFiles());
                    }
                    // A null placeholder keeps the result aligned with the input, which the
                    // assertion after the loop checks.
                    result.add(updateMode == MetadataApplyMode.NONE ? null : matchingFile);
                }
                prepVideoFilesForListener(ctxt, updatedVideoFiles);
                ctxt.commit();
            }
        }
        // Events fire after the context has closed and committed, one per saved or changed video.
        for (VideoFile videoFile : updatedVideoFiles) {
            listeners.fireVideoFileUpdated(videoFile);
        }
        assert (fileMetadata.size() == result.size());
        return result;
    }


    /**
     * Marks a video fetched from a site as complete and held locally. For multi-file videos it
     * resynchronizes the reserved size to the bytes copied and replaces the asset file set from
     * the supplied metadata. If the site account asks for it, a deletion job is queued for the
     * site copy. Returns the reloaded video, or null if it no longer exists.
     */
    public VideoFile updateVideoFileAfterVdsImport(VideoFile videoFile, VdsSiteAccount siteAccount, long bytesCopied, List<AssetFileMetadata> assetFileMetadata) {
        VideoFile video;
        synchronized(threadLocker.getLockForDeviceVideoFiles(videoFile.getDevice())) {
            try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
                video = ctxt.db.videoFiles.get(videoFile);
                if (video != null) {
                    video.setContentOkay(true);
                    video.setContentLocal(true);
                    // Resynchronize the recorded size with the bytes actually copied
                    if (video.isMultiFile()) {
                        // Example: a recorded size of 10,000 bytes with 10,240 copied updates the
                        // file space object to 10,240; equal sizes skip the call.
                        if (video.getSize() != bytesCopied) {
                            logic.reservationHelper().doUpdateFileSpaceObjectSize(ctxt, video, bytesCopied);
                        }
                        // Each metadata entry becomes a new AssetFile owned by the video;
                        // collecting into a set removes entries that AssetFile equality treats as
                        // duplicates.
                        Set<AssetFile> newFiles = assetFileMetadata.stream().map(m -> new AssetFile(video, m)).collect(Collectors.toSet());
                        // The existing collection is cleared and refilled in place rather than
                        // replaced with a new set object.
                        video.getFiles().clear();
                        video.getFiles().addAll(newFiles);
                    }
                    prepVideoFileForListener(ctxt, video);
                    if (siteAccount.getDeleteFootageAfterUpload()) {
                        // The deletion job is created in its own context and started after that
                        // context commits.
                        createVdsFootageDeletionJob(siteAccount, video);
                    }
                    ctxt.onCommit(() -> {
                        listeners.fireVideoFileUpdated(video);
                        logic.replicationLogic().recordNotifyableChangeAndNotifyVault();
                    });
                }
                // The incident logic is given the caller's object, not the reloaded one, and is
                // called even when the reload found nothing.
                logic.vdsIncidentLogic().videoFileImportedFromSite(videoFile);
                logic.recordingExportLogic().updateVideoFile(video);
                ctxt.commit();
            }
        }
        return video;
    }

    /**
     * Announces a video another worker has already stored: it is loaded read-only, prepared and
     * fired while the context is still open. An unknown id returns null and fires nothing.
     */
    public VideoFile videoFileAddedByGridDownloadWorker(Long videoId) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            VideoFile video = ctxt.db.videoFiles.get(videoId);
            if (video != null) {
                prepVideoFileForListener(ctxt, video);
                listeners.fireVideoFileUpdated(video);
            }
            return video;
        }
    }

    /**
     * Returns the record for a device and local name, creating a minimal one with only device and
     * name when none exists. Unlike most writers, the context is opened before the device monitor
     * is taken. A null device is allowed and only changes the log text.
     */
    public VideoFile saveOrGetVideoFileForLocalFileName(Device device, String localName, boolean fetchAssetFiles) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            VideoFile video;
            synchronized(threadLocker.getLockForDeviceVideoFiles(device)) {
                video = ctxt.db.videoFiles.find(device, localName, false, fetchAssetFiles);
                if (video == null) {
                    LOG.info("VidForFileName: Creating video: name=%s, deviceId=%s", localName, device == null ? "(no device)" : device.getLongId());
                    video = new VideoFile(device, localName, null, null, null, null);
                    ctxt.db.videoFiles.save(video);
                } else {
                    // ensure initialized, because we return this across a hibernate boundary
                    Hibernate.initialize(video.getFileSpace());
                    // Asset files are loaded only when asked for, as the lookup above was told the
                    // same flag.
                    if (fetchAssetFiles) {
                        Hibernate.initialize(video.getFiles());
                    }
                }
            }
            ctxt.commit();
            return video;
        }
    }

    /**
     * Completes a video after its download under the device lock: it resolves operator and owner,
     * start, end and recording times, builds bookmarks, stores media details, location, digests,
     * timestamps, signature result and asset info, updates the reserved size, audits the download
     * and quality test, and creates automatic shares. Notifications, auto export and grid notices
     * run on commit. Any failure is logged with the file name and rethrown.
     */
    public VideoFile updateVideoFileAfterDownload(VideoFile file,
                                                  AuditLocation downloadLocation,
                                                  Date downloadCompleteTime,
                                                  byte burnFlags,
                                                  boolean preRecording,
                                                  Date recordingStartTime,
                                                  Date fileStartTime,
                                                  boolean preferExistingVideoStartTime,
                                                  Long durationTicks,
                                                  Boolean endOfRecording,
                                                  int basestationIdentifier,
                                                  int recorderIdentifier,
                                                  int fieldTripIdentifier,
                                                  int recordingIdentifier,
                                                  UUID recordingUuid,
                                                  Integer index,
                                                  Integer prerecordSecs,
                                                  DeviceOperatorMetadata operatorMetadata,
                                                  int input,
                                                  int frameWidth,
                                                  int frameHeight,
                                                  VideoDar dar,
                                                  int ticksPerFrame,
                                                  SimpleTransformMatrix transform,
                                                  int videoCodec,
                                                  int audioCodec,
                                                  LogAuditComponents logAuditComponents,
                                                  Ternary hasFrameLoss,
                                                  Ternary hasAcceptableAudio,
                                                  GeoLocation location,
                                                  GeoFixEntry.GeoLocationSource locationSource,
                                                  List<BookmarkInfo> bookmarkInfos,
                                                  Long postBookmarkOffsetMillis,
                                                  long finalFileSize,
                                                  long prerecordTransition,
                                                  List<FileDigest> digests,
                                                  List<VideoFileTrustedTimestamp> trustedTimestamps,
                                                  Map<CustomField, Variant> mediaProps,
                                                  String assetInfo,
                                                  SignatureVerificationResultType signatureVerificationResult,
                                                  Runnable onCommitCallback,
                                                  DockControllerController dockController,
                                                  boolean routineRecording) {
        VideoFile video;
        synchronized(threadLocker.getLockForDeviceVideoFiles(file.getDevice())) {
            try {
                // getLocked() fetches the video and locks it in the database.
                try (PssHibernateThreadContext ctxt = getOuterContext()) {
                    video = ctxt.db.videoFiles.getLocked(file);
                    // A record missing from the database is not recreated: the caller's object is
                    // used as is for the audit, quality check and shares below, and none of the
                    // updates are applied.
                    if (video == null) {
                        LOG.warn("VideoFile %s not found in updateVideoFileAfterDownload", file.getId());
                        video = file;
                    } else {
                        // The operator comes from the file metadata, but a device operator
                        // override replaces it and also becomes the owner; a dock controller's
                        // auto-change owner then takes precedence for the owner only.
                        PssUserOrGroup operator = null;
                        if (operatorMetadata != null) {
                            operator = logic.importDeviceOperatorMetadata(operatorMetadata, new MetadataImportCache());
                        }
                        if (video.getDevice() != null) {
                            PssUserOrGroup override = logic.deviceLogic().getOperatorOverride(video.getDevice());
                            if (override != null) {
                                operator = override;
                                video.setOwner(override);
                            }
                        }
                        if (dockController != null && dockController.getAutoChangeOwner() != null) {
                            video.setOwner(dockController.getAutoChangeOwner());
                        }
                        if (recordingUuid == null) {
                            // Without an explicit UUID, the recording UUID is derived from the
                            // basestation, recorder, field trip and recording identifiers.
                            recordingUuid = VideoFile.createRecordingUuidFromIds(basestationIdentifier, recorderIdentifier, fieldTripIdentifier, recordingIdentifier);
                        }
                        Date startTimeStamp = null;
                        Date endTimeStamp = null;
                        // The file's start time wins unless the caller prefers the existing value
                        // and one exists; otherwise the stored start is kept; with neither, the
                        // current time is used and a warning is logged.
                        if (fileStartTime != null && (!preferExistingVideoStartTime || video.getStartTimeStamp() == null)) {
                            startTimeStamp = fileStartTime;
                        } else if (video.getStartTimeStamp() != null) {
                            startTimeStamp = video.getStartTimeStamp();
                        } else {
                            startTimeStamp = new Date();
                            LOG.warn("No timestamp for video %s, using %s", video.getUrn(), startTimeStamp);
                        }
                        Date recordingStartTimeForUpdate = null;
                        // The file's recording start is passed on only under the same rule;
                        // otherwise updateTimes receives null for it.
                        if (recordingStartTime != null && (!preferExistingVideoStartTime || video.getRecordingStartTimeStamp() == null)) {
                            recordingStartTimeForUpdate = recordingStartTime;
                        }
                        // Ticks divided by 90 give milliseconds, since 90000 ticks per second is
                        // 90 per millisecond. Example: 900000 ticks gives 10000 ms, an end time 10
                        // seconds after the start.
                        if (durationTicks != null) {
                            // Ticks are 90000 times per second...
                            endTimeStamp = new Date(startTimeStamp.getTime() + durationTicks.longValue() / 90L);
                        }
                        final String bookmarkConfig;
                        // Regular bookmarks carry a null post flag and the post bookmark carries
                        // true; when neither list nor post offset is supplied, the bookmark config
                        // passed to update is null.
                        if (bookmarkInfos != null || postBookmarkOffsetMillis != null) {
                            ArrayList<VideoBookmarkConfig> bookmarks = new ArrayList<>();
                            if (bookmarkInfos != null) {
                                addBookmarks(bookmarks, bookmarkInfos, null);
                            }
                            if (postBookmarkOffsetMillis != null) {
                                // The singleton list always holds exactly one post bookmark built
                                // from the offset, with no source or name and not a photo.
                                addBookmarks(bookmarks, CollectionUtil.singletonListOrEmpty(new BookmarkInfo(postBookmarkOffsetMillis, null, null, false)), true);
                            }
                            bookmarkConfig = VideoBookmarkConfig.toJson(bookmarks);
                        } else {
                            bookmarkConfig = null;
                        }
                        LOG.info("VidAfterDownload: Updating video: name=%s, duration=%s", video.getName(), durationTicks);
                        video.updateTimes(recordingStartTimeForUpdate, startTimeStamp, endTimeStamp, true, durationTicks);
                        // The operator is passed as the owner argument only when the video has no
                        // owner yet; otherwise null is passed.
                        video.update(operator, downloadLocation, endOfRecording, burnFlags, preRecording, recordingUuid, index, downloadCompleteTime,
                                     input, frameWidth, frameHeight, dar, ticksPerFrame, transform, videoCodec, audioCodec, hasFrameLoss,
                                     hasAcceptableAudio, video.getOwner() == null ? operator : null, bookmarkConfig, prerecordSecs, prerecordTransition, routineRecording);
                        video.setContentOkay(true);
                        video.setContentLocal(true);
                        if (mediaProps != null) {
                            // putAll merges the new media properties over the existing ones;
                            // properties not supplied are kept.
                            video.getProperties().putAll(mediaProps);
                        }
                        if (location != null) {
                            List<GeoFixEntry> newEntries = new ArrayList<>();
                            // A location with no stated source is recorded as EMBEDDED.
                            locationSource = locationSource == null ? GeoLocationSource.EMBEDDED : locationSource;
                            newEntries.add(new GeoFixEntry(locationSource, video, GeoFix.from(location)));
                            ctxt.db.geoFixEntries.mergeVideoFileEntries(video, newEntries);
                        }
                        if (digests != null) {
                            digests.forEach(video::addDigest);
                        }
                        if (trustedTimestamps != null) {
                            trustedTimestamps.forEach(video::addTrustedTimestamps);
                        }
                        if (signatureVerificationResult != null) {
                            video.setSignatureVerifyResult(signatureVerificationResult);
                        }
                        if (assetInfo != null) {
                            video.setAssetInfo(assetInfo);
                        }
                        // The reserved file space is set to the final file size from the download.
                        logic.reservationHelper().doUpdateFileSpaceObjectSize(ctxt, video, finalFileSize);
                        logic.recordingExportLogic().updateVideoFile(video);
                        prepVideoFileForListener(ctxt, video);
                        final VideoFile vf = video;
                        // On commit the caller's callback runs first, then the replication notice,
                        // listener events, the downloaded-video count, incident auto-creation,
                        // auto export and grid notification, in that order.
                        ctxt.onCommit(() -> {
                            if (onCommitCallback != null) {
                                onCommitCallback.run();
                            }
                            logic.replicationLogic().recordNotifyableChangeAndNotifyVault();
                            listeners.fireVideoFileUpdated(vf);
                            listeners.fireUpdateDownloadedVideoNotificationCount(vf, vf.getOwner(), false);
                            logic.incidentLogic().autoCreateIncidentFromVideoFile(vf);
                            if (!vf.isMultiFile()) {
                                // Auto export only applies to single-file videos
                                SettingsController settings = logic.settingsLogic().getSettings();
                                if (settings.isAutoExportAndLicensed() && vf.getMediaType() == VideoFileMediaType.VIDEO) {
                                    ExportJob job = FileExport.createAutoFileExportJob(logic, vf, settings.getAutoFileExportMode());
                                    logic.exportLogic().addExportJob(job, AuditSession.SYSTEM);
                                }
                            }
                            // Only a grid worker announces the new video to the grid.
                            if (logic.gridLogic().isWorker()) {
                                logic.gridLogic().notifyNewVideoFile(vf);
                            }
                        });
                    }
                    // The caller's audit template is logged for every call, including when the
                    // record was not found.
                    logic.auditLogic().logAudit(logAuditComponents.builder().withAffectedVideo(video), logAuditComponents.auditTemplateType(), logAuditComponents.args());
                    // A failed quality test adds a second audit entry under the system session,
                    // naming the video and its device.
                    if (QualityReport.videoFailsTest(video)) {
                        logic.auditLogic().logAudit(
                                AuditEntryBuilder.createWithSystemSession().withAffectedVideo(video).withSafeAffectedDevice(video.getDevice()), AuditTemplateType.VIDEO_FAILS_QUALITY_TEST,
                                QualityReport.getVideoAuditText(video));
                    }
                    // Automatic shares are created for any video with an owner, with no audit
                    // session.
                    if (video.getOwner() != null) {
                        createAutomaticVideoSharesForNew(video, null);
                    }
                    ctxt.commit();
                }
            } catch (Throwable t) {
                // The catch wraps the whole context, so commit failures are logged here too before
                // being rethrown unchanged.
                LOG.error(t, "Failed to update video '%s' after download", file.getName());
                throw t;
            }
        }
        return video;
    }

    /**
     * Appends one config per bookmark, copying offset, source and name and setting the given post
     * flag. The photo flag is only set to true, never false, so a non-photo keeps the config's
     * default. A null list adds nothing.
     */
    private void addBookmarks(ArrayList<VideoBookmarkConfig> currentBookmarks, List<BookmarkInfo> bookmarks, Boolean post) {
        if (bookmarks != null) {
            for (BookmarkInfo bookmark : bookmarks) {
                VideoBookmarkConfig bookmarkConfig = new VideoBookmarkConfig();
                bookmarkConfig.offsetMs = bookmark.getOffsetMs();
                bookmarkConfig.source = bookmark.getSource();
                bookmarkConfig.name = bookmark.getName();
                bookmarkConfig.post = post;
                if (bookmark.isPhoto()) {
                    bookmarkConfig.photo = true;
                }
                currentBookmarks.add(bookmarkConfig);
            }
        }
    }

    public VideoFile getVideoFile(long id) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            // Read-only lookup by primary key.
            return ctxt.db.videoFiles.get(id);
        }
    }

    public VideoFile getVideoFileFromUrn(String urn) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            // Read-only lookup by URN, the identifier used across replicated sites.
            return ctxt.db.videoFiles.getByUrn(urn);
        }
    }

    /**
     * The shim's URN is preferred over its id; with neither set, null is returned.
     */
    public VideoFile getVideoFile(VdsVideoFileShim shim) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            VideoFile video = null;
            if (shim.getUrn() != null) {
                video = ctxt.db.videoFiles.getByUrn(shim.getUrn());
            } else if (shim.getId() != null) {
                video = ctxt.db.videoFiles.get(shim.getId());
            }
            return video;
        }
    }

    /**
     * Returns null when the device id is unknown; otherwise the name is looked up for that device
     * without loading asset files.
     */
    public VideoFile getVideoFileFromDeviceAndName(String did, String name) {
        DeviceController device = logic.deviceLogic().findDeviceController(did);
        if (device == null) {
            return null;
        }
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.videoFiles.find(device.getDevice(), name, false, false);
        }
    }

    /**
     * Returns at once; deletion runs in a new thread named delete-vids. The listener is given the
     * task before the thread starts so it can track progress from the beginning.
     */
    public void deleteVideos(Collection<VideoFile> videos, LongTaskListener taskListener, AuditSession auditSession, LockOwner lockOwner) {
        // runs in a thread of its own
        DeleteVideosTask task = new DeleteVideosTask(logic, videos, auditSession, lockOwner);
        if (taskListener != null) {
            taskListener.setLongTask(task);
        }
        new Thread(task, "delete-vids").start();
    }

    public void reinstateVideoFiles(final List<VideoFile> deletedVideoFiles, final boolean inIncident, final AuditSession auditSession) {
        // Every element must pass VideoFile.filterDeletable; the list is compared with its own
        // filtered copy, and any mismatch throws before a context is opened.
        if (!deletedVideoFiles.equals(CollectionUtil.filter(VideoFile.filterDeletable, deletedVideoFiles))) {
            throw new IllegalArgumentException("List of 'deleted video files' includes non-deleted files");
        }
        try (PssHibernateThreadContext ctxt = getContext()) {
            for (VideoFile vf : deletedVideoFiles) {
                // Each video is reloaded, reinstated and audited, with the URN and whether it was
                // part of an incident in the text.
                final VideoFile videoFile = ctxt.db.videoFiles.get(vf);
                videoFile.reinstate();
                log(AuditLog.videoEvent(EventType.FOOTAGE_REINSTATE, auditSession, videoFile, videoFile.getDevice(),
                        "Reinstated video file (" + videoFile.getUrn() +")"+ (inIncident ? " as part of an incident." : ".")));
                prepVideoFileForListener(ctxt, videoFile);
                ctxt.onCommit(() -> listeners.fireVideoFileUpdated(videoFile));
            }
            // One replication notice is queued for the whole batch, after the per-video update
            // events.
            ctxt.onCommit(() -> {
                logic.replicationLogic().recordNotifyableChangeAndNotifyVault();
            });
            ctxt.commit();
        }
    }

    public void requestVideoFileDeletion(final List<VideoFile> videoFiles, final AuditSession auditSession) {
        // Every element must pass VideoFile.filterDeleted, checked the same way as in
        // reinstatement.
        if (!videoFiles.equals(CollectionUtil.filter(VideoFile.filterDeleted, videoFiles))) {
            throw new IllegalArgumentException("List of 'deleted video files' includes already deleted files");
        }

        // All videos in the batch get the same request timestamp.
        final Date now = new Date();
        try (PssHibernateThreadContext ctxt = getContext()) {
            for (VideoFile videoFile : videoFiles) {
                videoFile.setDeletionRequestTimeStamp(now);
                // The caller's objects are updated directly rather than reloaded first.
                ctxt.db.videoFiles.update(videoFile);
                prepVideoFileForListener(ctxt, videoFile);
                logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession).withAffectedVideo(videoFile).withSafeAffectedDevice(videoFile.getDevice()),
                        AuditTemplateType.FOOTAGE_DELETION_REQUEST, videoFile.getUrn());
            }
            // After commit each video is announced as deleted and removed from both notification
            // counts, then one replication notice follows.
            ctxt.onCommit(() -> {
                for (VideoFile videoFile : videoFiles) {
                    listeners.fireVideoFileDeleted(videoFile);
                    listeners.fireUpdateVideoNotificationCount(videoFile, null, null, null, null, true);
                    listeners.fireUpdateDownloadedVideoNotificationCount(videoFile, null, true);
                }
                logic.replicationLogic().recordNotifyableChangeAndNotifyVault();
            });
            ctxt.commit();
        }
    }

    /**
     * Applies restriction, owner and share changes, auditing each real change. Null arguments
     * leave that aspect alone. The previous owner is captured so the notification counts can be
     * moved from old to new owner.
     */
    public void editVideoFileSecurity(VideoFile vf, Boolean restrict, PssUserOrGroup owner, Collection<PssUserOrGroup> addShares, Collection<PssUserOrGroup> removeShares, AuditSession auditSession) {
        synchronized(threadLocker.getLockForDeviceVideoFiles(vf.getDevice())) {
            try (PssHibernateThreadContext ctxt = getContext()) {
                VideoFile videoFile = ctxt.db.videoFiles.get(vf);
                // Auditing and setting happen only when the restriction actually changes; the
                // audit event matches the new value.
                if (restrict != null && restrict != videoFile.isRestricted()) {
                    if (restrict) {
                        log(AuditLog.videoEditEvent(EventType.FOOTAGE_RESTRICT, auditSession, videoFile, null, "Marked video as restricted"));
                    } else {
                        log(AuditLog.videoEditEvent(EventType.FOOTAGE_UNRESTRICT, auditSession, videoFile, null, "Marked video as unrestricted"));
                    }
                    videoFile.setRestricted(restrict);
                }
                PssUserOrGroup previousOwner = videoFile.getOwner();
                // An owner change also stamps the last owner change time.
                if (owner != null && !owner.equals(previousOwner)) {
                    log(AuditLog.videoEditEvent(EventType.FOOTAGE_CHANGE_OWNER, auditSession, videoFile, ctxt.db.auditUsers.findOrCreate(owner, null), "Changed video owner to "+owner));
                    videoFile.setOwner(owner);
                    videoFile.setLastOwnerChangeTime(DateUtil.getNow());
                }
                if (addShares != null) {
                    for (PssUserOrGroup newUser : addShares) {
                        // put returns null only for a new share, so only new shares are audited;
                        // sharing again with an existing user replaces its share details without
                        // an audit entry.
                        if (videoFile.getShares().put(newUser, new ShareDetails(DateUtil.getNow())) == null) {
                            log(AuditLog.videoEditEvent(EventType.FOOTAGE_ADD_SHARE, auditSession, videoFile, ctxt.db.auditUsers.findOrCreate(newUser, null), "Shared video with "+newUser));
                        }
                    }
                }
                if (removeShares != null) {
                    for (PssUserOrGroup oldUser : removeShares) {
                        // Only shares that existed are audited as removed.
                        if (videoFile.getShares().remove(oldUser) != null) {
                            log(AuditLog.videoEditEvent(EventType.FOOTAGE_REMOVE_SHARE, auditSession, videoFile, ctxt.db.auditUsers.findOrCreate(oldUser, null), "Removed video share for "+oldUser));
                        }
                    }
                }
                prepVideoFileForListener(ctxt, videoFile);
                ctxt.onCommit(() -> {
                    listeners.fireVideoFileUpdated(videoFile);
                    listeners.fireUpdateVideoNotificationCount(videoFile, owner, previousOwner, addShares, removeShares, false);
                });
                ctxt.commit();
            }
        }
    }

    /**
     * Shares the video with each user or group configured for its owner, auditing each new share
     * with the given session, which callers here pass as null. Existing shares get fresh share
     * details but are not audited or counted. Only the new ones reach the notification count after
     * commit.
     */
    public void createAutomaticVideoSharesForNew(VideoFile videoFile, AuditSession auditSession) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            Set<PssUserOrGroup> addShares = new HashSet<>();
            for (PssUserOrGroup newUser : ctxt.db.pssUsersAndGroups.findCreateVideoSharesFor(videoFile.getOwner())) {
                if (videoFile.getShares().put(newUser, new ShareDetails(DateUtil.getNow())) == null) {
                    addShares.add(newUser);
                    getLogic().auditLogic().logAudit(AuditEntryBuilder.create(auditSession).withAffectedVideo(videoFile).withAffectedUserOrGroup(ctxt.db.auditUsers.findOrCreate(newUser, null)),
                            AuditTemplateType.FOOTAGE_ADD_SHARE_AUTO, newUser);
                }
            }
            ctxt.onCommit(() -> {
                listeners.fireUpdateVideoNotificationCount(videoFile, null, null, addShares, null, false);
            });
            ctxt.commit();
        }
    }


    /**
     * With editOriginal the new transform is composed with the stored one; otherwise it is applied
     * to the annotation config of the last preparation. A null or identity transform changes
     * nothing, but the listener event still fires.
     */
    public void editVideoFileTransform(VideoFile vf, boolean editOriginal, SimpleTransformMatrix transform, AuditSession auditSession) {
        synchronized(threadLocker.getLockForDeviceVideoFiles(vf.getDevice())) {
            try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
                VideoFile videoFile = ctxt.db.videoFiles.get(vf);
                if (transform != null && transform != SimpleTransformMatrix.IDENT) {
                    if (editOriginal) {
                        // The new transform is the first operand and the current one the second;
                        // the result is audited and stored only if it differs from the current
                        // transform.
                        transform = SimpleTransformMatrix.mult(transform, videoFile.getTransform());
                        if (transform != videoFile.getTransform()) {
                            log(AuditLog.videoEditEvent(EventType.VIDEO_UPDATE_TRANSFORM, auditSession, videoFile, null, "Changing video transform"));
                            videoFile.setTransform(transform);
                        }
                    } else {
                        List<PreparationConfig> preparations = PreparationConfig.fromJson(videoFile.getPreparationConfig());
                        // Without any preparations the transform is dropped; otherwise only the
                        // last preparation's annotation config is changed and the list is stored
                        // back as JSON.
                        if (preparations != null && !preparations.isEmpty()) {
                            AnnotationConfig config = preparations.get(preparations.size()-1).getAnnotationConfig();
                            log(AuditLog.videoEditEvent(EventType.VIDEO_UPDATE_TRANSFORM, auditSession, videoFile, null, "Changing video transform"));
                            config.applyTransform(transform);
                            videoFile.setPreparationConfig(PreparationConfig.toJson(preparations));
                        }
                    }
                }
                prepVideoFileForListener(ctxt, videoFile);
                ctxt.onCommit(() -> listeners.fireVideoFileUpdated(videoFile));
                ctxt.commit();
            }
        }
    }

    /**
     * Replaces the video's location fixes with one user-sourced fix, or clears them for a null
     * location. The audit text distinguishes setting, clearing and editing, and whether the old
     * data was a single fix or a track. Nothing is merged or audited when the lists already match.
     */
    public void editVideoFileLocation(VideoFile vf, GeoLocation location, AuditSession auditSession) {
        synchronized(threadLocker.getLockForDeviceVideoFiles(vf.getDevice())) {
            try (PssHibernateThreadContext ctxt = getContext()) {
                VideoFile videoFile = ctxt.db.videoFiles.get(vf);
                List<GeoFixEntry> newEntries = new ArrayList<>();
                if (location != null) {
                    newEntries.add(new GeoFixEntry(GeoLocationSource.USER, videoFile, GeoFix.from(location)));
                }
                List<GeoFixEntry> oldEntries = ctxt.db.geoFixEntries.find(videoFile, null);
                // The first old entry stands for the previous location, or for the start of a
                // track, in the audit text.
                GeoFixEntry oldLocation = oldEntries.isEmpty() ? null : oldEntries.get(0);
                if (!GeoFixEntry.listMatches(oldEntries, newEntries)) {
                    if (oldEntries.isEmpty()) {
                        log(AuditLog.videoEditEvent(EventType.FOOTAGE_SET_LOCATION, auditSession, videoFile, null, "Set location of video to "+location));
                    } else if (newEntries.isEmpty()) {
                        if (oldEntries.size() > 1) {
                            log(AuditLog.videoEditEvent(EventType.FOOTAGE_EDIT_LOCATION, auditSession, videoFile, null, "Clear location track of video (was track starting "+oldLocation+")"));
                        } else {
                            log(AuditLog.videoEditEvent(EventType.FOOTAGE_EDIT_LOCATION, auditSession, videoFile, null, "Clear location of video (was "+oldLocation+")"));
                        }
                    } else {
                        if (oldEntries.size() > 1) {
                            log(AuditLog.videoEditEvent(EventType.FOOTAGE_EDIT_LOCATION, auditSession, videoFile, null, "Edit location of video to "+location+" (was track starting  "+oldLocation+")"));
                        } else {
                            log(AuditLog.videoEditEvent(EventType.FOOTAGE_EDIT_LOCATION, auditSession, videoFile, null, "Edit location of video to "+location+" (was "+oldLocation+")"));
                        }
                    }
                    ctxt.db.geoFixEntries.mergeVideoFileEntries(videoFile, newEntries);
                }
                prepVideoFileForListener(ctxt, videoFile);
                ctxt.onCommit(() -> listeners.fireVideoFileUpdated(videoFile));
                ctxt.commit();
            }
        }
    }

    private void prepVideoFileForListener(PssHibernateThreadContext ctxt, VideoFile vf) {
        // Single-video form; the work is done by the collection version.
        prepVideoFilesForListener(ctxt, CollectionUtil.singletonListOrEmpty(vf));
    }

    /**
     * Prepare for call out to non-Hibernate thread listeners.
     */
    public void prepVideoFilesForListener(PssHibernateThreadContext ctxt, Collection<VideoFile> videoFiles) {
        // Lazy objects not initialized here fail with a lazy initialisation error when a listener accesses them.
        for (VideoFile vf : videoFiles) {
            // Shares, device, operator, owner, download location, properties and the location's
            // basestation are loaded so listeners outside the session can read them.
            Hibernate.initialize(vf.getShares());
            Hibernate.initialize(vf.getDevice());
            Hibernate.initialize(vf.getOperator());
            Hibernate.initialize(vf.getOwner());
            Hibernate.initialize(vf.getDownloadLocation());
            Hibernate.initialize(vf.getProperties());
            // The basestation is loaded only when there is a download location.
            if (vf.getDownloadLocation() != null) {
                Hibernate.initialize(vf.getDownloadLocation().getBasestation());
            }
        }
        // Incident counts are refreshed for the whole batch after the associations are loaded.
        ctxt.db.videoFiles.updateIncidentCounts(videoFiles);
    }

    /**
     * Walks every video from the given version number on, in one read-only context, and hands
     * metadata for each replicatable video to the processor. Others are skipped without notice.
     */
    public void processAllVideoMetadata(long startVersionNumber, MetadataBuilder metadataBuilder, QueryResultProcessor<VideoFileMetadata> processor)
    {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            ctxt.db.videoFiles.processAll(startVersionNumber, (VideoFile file) -> {
                if (file.isReplicatable()) {
                    VideoFileMetadata metaData = new VideoFileMetadata(file, metadataBuilder);
                    processor.process(metaData);
                }
            });
        }
    }

    public VideoFileMetadata getVideoMetadataForFootageCopy(VideoFile file, MetadataBuilder metadataBuilder)
    {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            // The video is reloaded by id so metadata is built from session-loaded state; a
            // non-replicatable video yields null.
            file = ctxt.db.videoFiles.get(file.getId());
            VideoFileMetadata metadata = null;
            if (file.isReplicatable()) {
                metadata = new VideoFileMetadata(file, metadataBuilder);
            }
            return metadata;
        }
    }

    /**
     * Unpaged search sorted by start time, newest first, excluding expunged videos, with no URN
     * filter. Null operator or device means no filter on that field.
     */
    public List<VideoFile> findVideos(Date startDate,
                                       Date endDate,
                                       PssUserOrGroup operator,
                                       Device device,
                                       Boolean incidentStatus,
                                       Boolean deleteRequested,
                                       boolean includeRemote) {
        PagedSearchResults<VideoFile> results = doFindVideosPaged(startDate, endDate, operator, device, null, false, incidentStatus, deleteRequested, includeRemote, null);
        return results.getResults();
    }

    private PagedSearchResults<VideoFile> doFindVideosPaged(Date startDate, Date endDate, PssUserOrGroup operator, Device device, PagedSearchSpec pageSpec, boolean includeExpunged, Boolean incidentStatus, Boolean deleteRequested, boolean includeRemote, String urn) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            VideoFileFilter filter = new VideoFileFilter();
            filter.start = startDate;
            filter.end = endDate;
            filter.operators = CollectionUtil.singletonListOrNull(operator);
            filter.devices = CollectionUtil.singletonListOrNull(device);
            filter.incidentStatus = incidentStatus;
            filter.includeRemote = includeRemote;
            filter.urn = urn;
            // deleteRequested TRUE passes 0 then 31, FALSE passes 31 then 0, and null passes 31
            // for both, so null does not filter on deletion requests.
            filter.visibility = new OwnedItemVisibility(null, Boolean.TRUE.equals(deleteRequested) ? 0 : 31, Boolean.FALSE.equals(deleteRequested) ? 0 : 31, includeExpunged);
            filter.includePreRecordings = true;
            return ctxt.db.videoFiles.find(filter, VideoFileSortOrder.STARTTIME_DESC, pageSpec);
        }
    }

    /**
     * Find other video files in the same recording. When <code>laterVideosOnly</code> is true,
     * the returned list contains only later videos of the same recording.
     */
    public List<VideoFile> findVideoFilesInSameRecording(VideoFile video, boolean laterVideosOnly) {
        // Delegates with non-downloaded videos excluded.
        return findVideoFilesInSameRecording(video, laterVideosOnly, false);
    }

    /**
     * Finds videos in the same recording, optionally including ones not yet downloaded.
     */
    public List<VideoFile> findVideoFilesInSameRecording(VideoFile video, boolean laterVideosOnly, boolean includeNonDownloaded) {
        // Videos without a recording identifier get no siblings. With laterVideosOnly the search
        // starts at the next index, for example index 3 searches from 4.
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            List<VideoFile> videos;
            if (video.hasRecordingIdentifier()) {
                videos = ctxt.db.videoFiles.findUnjoinedVideoFilesInSameRecording(video, laterVideosOnly ? Integer.valueOf(video.getIndex() + 1) : null, includeNonDownloaded);
            } else {
                videos = Collections.emptyList();
            }
            // When nothing is found and earlier videos were allowed, the requested video itself is
            // returned; with laterVideosOnly an empty list stays empty.
            if (videos.isEmpty() && !laterVideosOnly) {
                // include video that is asked for
                videos = CollectionUtil.list(ctxt.db.videoFiles.get(video));
            }
            // initialize lazy fields
            for (VideoFile vf : videos) {
                // Device and properties are loaded before returning, since the list is used after
                // the context closes.
                Hibernate.initialize(vf.getDevice());
                Hibernate.initialize(vf.getProperties());
            }
            return videos;
        }
    }

    /**
     * Returns the same videofiles only those which are associated with other videofiles.
     */
    public List<VideoFile> filterAssociatedVideos(List<VideoFile> videos) {
        // Only the ids are sent to the query; the result comes from the database, not from the
        // passed objects.
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.videoFiles.filterAssociatedVideos(VideoFileUtils.getIds(videos));
        }
    }

    /**
     * Queues a footage-delete export to the site, attributed to the system user, in its own
     * context; after commit it is announced and started under the system audit session.
     */
    private void createVdsFootageDeletionJob(VdsSiteAccount siteAccount, VideoFile videoFile) {
        VdsSiteExport siteExport = new VdsSiteExport(ExportProfileType.FOOTAGE_DELETE, AuditUser.SYSTEM_USER.getFullUsername(false), false);
        siteExport.setSite(siteAccount);
        siteExport.setVideoFile(videoFile);
        try (PssHibernateThreadContext ctxt = getContext()) {
            ctxt.db.vdsSiteExports.add(siteExport);
            ctxt.onCommit(() -> {
                listeners.fireVdsSiteExportUpdated(siteExport);
                logic.vdsLogic().initiateNewVdsSiteExportJob(siteExport, AuditSession.SYSTEM);
            });
            ctxt.commit();
        }
    }

    /**
     * Audits that playback was enabled, with the reason appended after a space when given, then
     * notifies listeners of the visit after commit.
     */
    public void videoPlaybackEnabled(VideoFile vf, PssVisit visit, String reason, AuditSession auditSession) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            String message = "Playback enabled" + (StringUtil.isEmpty(reason) ? "" : (" " + reason));
            log(AuditLog.videoEvent(EventType.VIDEO_PLAY_REASON, auditSession, vf, null, message));
            prepVideoFileForListener(ctxt, vf);
            ctxt.onCommit(() -> {
                    listeners.fireVideoFilePlaybackEnabled(vf, visit);
                });
            ctxt.commit();
        }
    }

    public SignatureVerificationResult reverifyVideoSignature(VideoFile vf) {
        // The device id is read from the caller's object before any reload.
        String did = vf.getDevice().getLongId();
        // Digests are loaded in a read-only context only when not already initialized; a video
        // deleted in the meantime gives a not-verified result.
        if (!Hibernate.isInitialized(vf.getDigests())) {
            try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
                vf = ctxt.db.videoFiles.get(vf);
                if (vf == null) {
                    // This video is deleted before we could check signature. Just return a "no information" result.
                    return SignatureVerificationResult.notVerified();
                }
                Hibernate.initialize(vf.getDigests());
            }
        }
        // Only a JWS wrapper digest stored at download-signature time is verified; without one the
        // result is not-verified.
        Digest jwsDigest = vf.findDigest(DigestType.JWS_WRAPPER, WhenCreated.DOWNLOAD_SIGNATURE);
        if (jwsDigest != null) {
            try {
                // The digest bytes are decoded as UTF-8 JSON into the wrapper, then the JWS is
                // checked against the footage-signing trust anchors with the size, device file
                // name, computed digest, device id and download time.
                VideoJwsSignatureWrapper jws = MetadataGsonBuilder.createSimpleGson().fromJson(new String(jwsDigest.digest, StandardCharsets.UTF_8), VideoJwsSignatureWrapper.class);
                if (jws != null) {
                    DownloadSignatureVerifier verifier = new DownloadSignatureVerifier(logic.certificateLogic().footageSigningCertLogic().getTrustAnchors());
                    return verifier.verifySignature(jws.jws, jws.size, jws.deviceFileName, jws.computedDigest, did, vf.getDownloadTimeStamp());
                }
            } catch (Throwable t) {
                // Any parse or verification exception becomes a VERIFICATION_ERROR result instead
                // of propagating.
                LOG.error(t, "Could not extract JWS from database");
                return SignatureVerificationResult.fail(SignatureVerificationResultType.VERIFICATION_ERROR, "Could not extract JWS from database");
            }
        }
        return SignatureVerificationResult.notVerified();
    }

    /**
     * Transient asset files are inserted, others updated, in one committed context.
     */
    public void saveAssetFile(AssetFile af) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            if (af.isTransient()) {
                ctxt.db.assetFiles.save(af);
            } else {
                ctxt.db.assetFiles.update(af);
            }
            ctxt.commit();
        }
    }


    public void deleteAssetFile(AssetFile af) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            // Deletes the asset file record in its own committed context.
            ctxt.db.assetFiles.delete(af);
            ctxt.commit();
        }
    }

    /**
     * Compares the SHA-256 digests supplied by the camera to the digests calculated on the server following download.
     *
     * @param videoFile the multi-file video file to check digests for.
     */
    public SignatureVerificationResult verifyVideoFileDeviceProvidedDigests(VideoFile videoFile) {
        // Only multi-file videos are checked; each asset's device-supplied SHA-256 is compared
        // with the one calculated at download.
        if (videoFile.isMultiFile()) {
            HashSet<AssetFile> wrongDigests = new HashSet<>();
            HashSet<AssetFile> missingProvidedDigests = new HashSet<>();
            HashSet<AssetFile> missingCalculatedDigests = new HashSet<>();
            try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
                VideoFile vf = ctxt.db.videoFiles.get(videoFile);
                // If no asset has a device digest at all, the check is skipped and no-signature is
                // returned.
                if (vf.getFiles().stream().noneMatch(af -> af.findAssetFileDigest(DigestType.SHA_256, WhenCreated.FROM_DEVICE) != null)) {
                    // There are no digests from the device so don't bother trying to check anything
                    return SignatureVerificationResult.noSignature();
                }
                for (AssetFile asset : vf.getFiles()) {
                    Digest provided = asset.findDigest(DigestType.SHA_256, WhenCreated.FROM_DEVICE);
                    if (provided != null && provided.digest != null) {
                        Digest calculated = asset.findDigest(DigestType.SHA_256, WhenCreated.DOWNLOAD);
                        if (calculated != null && calculated.digest != null) {
                            // Digests are compared byte by byte; a mismatch logs both values in
                            // hex.
                            if (!Arrays.areEqual(calculated.digest, provided.digest)) {
                                LOG.error("Video %s - asset %s: provided digest and calculated digest do not match. [provided=%s, calculated=%s]", videoFile.getName(), asset.getName(), StringUtil.toHex(provided.digest), StringUtil.toHex(calculated.digest));
                                wrongDigests.add(asset);
                            }
                        } else {
                            LOG.error("Video %s - asset %s: missing locally calculated SHA256 digest", videoFile.getName(), asset.getName());
                            missingCalculatedDigests.add(asset);
                        }
                    } else {
                        LOG.warn("Video %s - asset %s: missing device provided SHA256 digest", videoFile.getName(), asset.getName());
                        missingProvidedDigests.add(asset);
                    }
                }
            }
            // Priority is mismatch, then missing calculated digest, then missing provided digest.
            // Example: one mismatch and two missing calculated digests report only the mismatch as
            // FAIL_BAD_DIGEST.
            if (!wrongDigests.isEmpty()) {
                return getSignatureResultForDigestSet(wrongDigests, "different calculated and provided digest", SignatureVerificationResultType.FAIL_BAD_DIGEST);
            }
            if (!missingCalculatedDigests.isEmpty()) {
                return getSignatureResultForDigestSet(missingCalculatedDigests, "missing calculated digest", SignatureVerificationResultType.VERIFICATION_ERROR);
            }
            if (!missingProvidedDigests.isEmpty()) {
                // Some but not all digests were provided, so the check fails.
                // If none were provided at all, noSignature() was returned above.
                return getSignatureResultForDigestSet(missingProvidedDigests, "missing provided digest", SignatureVerificationResultType.NO_SIGNATURE);
            }
            // Every asset had both digests and all matched.
            return SignatureVerificationResult.success();
        }
        // NO_DIGEST isn't the correct state - this digest check is asset file based, and it's something quite different from the whole-file SHA256
        // that's done for a regular file!
        return SignatureVerificationResult.noSignature();
    }

    private static SignatureVerificationResult getSignatureResultForDigestSet(HashSet<AssetFile> assets, String message, SignatureVerificationResultType failureState) {
        // One asset names it, as in "Asset a.mp4 has a missing provided digest"; more give a
        // count, as in "3 assets have a ...".
        String msg = assets.size() == 1 ? String.format("Asset %s has a %s", assets.iterator().next().getName(), message) : String.format("%s assets have a %s", assets.size(), message);
        return SignatureVerificationResult.fail(failureState, msg);
    }

    public String getMetadataOverlayFormatForVideo(VideoFile vf) {
        // Each known device type returns its configured burn-in format, or the bundle's default
        // text when that setting is empty. An unknown type is logged and gives null, as does a
        // video with no parsed asset info.
        if (vf.getParsedAssetInfo() != null) {
            switch (vf.getParsedAssetInfo().getDeviceType()) {
                case V700:
                    return StringUtil.defaultIfEmpty(logic.getInitSettings().getV700VttBurninFormat(), logic.getServerBundle().getString(UiBundle.Key.DefaultV700Overlay));
                case M500:
                    return StringUtil.defaultIfEmpty(logic.getInitSettings().getM500VttBurninFormat(), logic.getServerBundle().getString(UiBundle.Key.DefaultM500Overlay));
                case M500E:
                    return StringUtil.defaultIfEmpty(logic.getInitSettings().getM500EVttBurninFormat(), logic.getServerBundle().getString(UiBundle.Key.DefaultM500EOverlay));
                case SVX:
                    return StringUtil.defaultIfEmpty(logic.getInitSettings().getSvxVttBurninFormat(), logic.getServerBundle().getString(UiBundle.Key.DefaultSvxOverlay));
                default:
                    LOG.error("Unknown device type '%s' for metadata overlay format", vf.getParsedAssetInfo().deviceType);
                    return null;
            }
        } else {
            return null;
        }
    }

    public List<VideoFile> findSpliceSubtitlesForVideo(VideoFile videoFile) {
        // If the burn flag is set, this video is a spliced subtitle file,
        // and its source videos are the videos the subtitles accompany.
        // Return that collection of source videos properly re-fetched
        ArrayList<VideoFile> splicedSubtitleVideoFiles = new ArrayList<>();
        // Bit 0x10 of the burn flags is tested; when it is clear an empty list is returned.
        if ((videoFile.getBurnFlags() & 0x10) != 0) {
            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                // The parent is reloaded so its source video list can be read inside this context.
                VideoFile parent = ctxt.db.videoFiles.get(videoFile);
                for (VideoFile source : parent.getSourceVideoFiles()) {
                    // get the VF fresh from the database
                    VideoFile file = getVideoFile(source.getId());
                    splicedSubtitleVideoFiles.add(file);
                }
            }
        }
        return splicedSubtitleVideoFiles;
    }
}
