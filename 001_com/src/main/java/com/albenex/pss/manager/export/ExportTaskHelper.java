/*
 * Supplies one export task with its job context: settings, the job, the incident and its video,
 * custom fields, UI text and progress. It also offers file and stream copying into the export
 * directory, temp files, logging, audit and timing metrics. Its default methods work out which
 * incident clips are redaction output, using the redaction projects the logic layer returns for an
 * incident. Other defaults find a clip's source device through short-lived read-only database
 * contexts and build the JSON metadata bytes attached to a task. The private helpers serve only
 * these defaults.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.export.OffsiteExportService;
import com.albenex.pss.manager.logic.filestore.FileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreTempAccess;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.model.calipsa.RedactionProjectRender;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface ExportTaskHelper {
    public InitSettings getInitSettings();
    public ExportJob getJob();
    public Incident getIncident();
    public VideoFile getVideo();
    public List<CustomField> getIncidentCustomFields();
    public Map<String,ExportJob.CustomFieldEntry> getCustomFieldValues();
    public UiBundle.Accessor getUiBundle();

    public ExportProgressMonitor getProgress();

    public void copyFileToExportDir(File sourceFile, String relativeDirectory, ExportFileType type, ExportArtefactMetadata metadata) throws IOException, InterruptedException;
    public void copyStreamToExportDir(InputStream inputStream, String relativeDirectory, String filename, ExportFileType type, long sizeEstimate, ExportArtefactMetadata metadata) throws IOException, InterruptedException;
    public void copyFileToExportDir(FileStoreFile fileStoreFile, String relativeDirectory, ExportFileType type, ExportArtefactMetadata metadata) throws IOException, InterruptedException;
    public File getExportTempFile(String prefix, String suffix);
    public File getNamedTempFile(String filename, boolean deleteOnExit);

    public Font getTitlePageFont();
    public String getDeviceOperatorDescription(PssUserOrGroup userOrGroup);
    public ExportOverlay getOverlay();
    public FileStoreTempAccess getOverlayTempAccess() throws IOException;
    public File copyBlankFrameFile() throws IOException;
    public void auditDigest(String digestTitle, Digest digest);
    public IncidentFieldSet getEvidenceExportFields();
    public Logic getLogic();
    public Date getRecordingStartTime(IncidentVideoClip clip);
    public Date getRecordingStartTime(VideoFile video);
    public void copyFileToArbitraryDir(FileStoreFile src, File destDir) throws IOException;
    public ExportTaskUploadHelper getUploadHelper();

    public void yield();
    public void registerInterruptibleTask(InterruptibleTask task);

    public void saveCCVaultIds();

    OriginalFile getOriginalFile(VideoFile video);

    public boolean shouldRunTaskEvenForSimulatedRun();

    public void log(String s);
    public void logError(String s);
    public void logTemplateError(String error);
    public void logFilenameTemplateError(String error);

    public void recordTaskTime(ExportTaskType exportTaskType, long taskTimeMilisecs, double taskWorkUnits);

    public void recordTargetResolution(Dimension targetResolution);


    TaskMetrics getTaskMetrics();

    boolean shouldUseHardwareAcceleration();

    String getAutoExportOutputPathTemplate();

    String getAutoExportOutputNameTemplate();

    void setOffsiteService(OffsiteExportService offsiteService);

    OffsiteExportService getOffsiteService();

    /**
     * True when the redaction logic returns at least one project for the incident. The other
     * redaction defaults call this first and skip all project work when it is false.
     */
    default boolean hasRedactionProject(long incidentId) {
        return !getLogic().calipsaRedactionLogic().getProjectsForIncident(incidentId).isEmpty();
    }

    /**
     * Removes each original clip that has at least one rendered redaction, and each composed clip,
     * leaving clips with no redacted form. Example: one project with original clip 5, a non-empty
     * render list and composed clip 9 yields the set {5, 9}, so clips 5, 7 and 9 reduce to just 7.
     * With no projects the incident's clips come back as they are, without the sorting the
     * filtered path applies.
     */
    default List<IncidentVideoClip> filterOutClipsThatHaveRedactions(Incident incident) {
        long incidentId = incident.getId();
        if (!hasRedactionProject(incidentId)) return incident.getClips();
        // A project with no renders still adds its composed clip if it has one. Stream.ofNullable
        // drops a null composed clip instead of failing on it.
        Set<Long> redactedClips = getStreamOfAllProjects(incidentId)
                .flatMap(project -> Stream.concat(
                                project.getRedactedClips().isEmpty() ? Stream.empty() : Stream.of(project.getOriginalClip().getId()),
                                Stream.ofNullable(project.getComposedClip()).map(IncidentVideoClip::getId))
                )
                .collect(Collectors.toCollection(HashSet::new));
        return filterOutRedactionsClipsListById(incident.getClips(), redactedClips);
    }

    /**
     * @param incidentId Incident ID for which we want to filter the clips
     * @param original The original list of clips that we process and out which we want to remove known redaction clips
     * @return List of IncidentVideoClips without any CVaults Redaction Clips
     */
    default List<IncidentVideoClip> filterOutRenderedRedactions(long incidentId, List<IncidentVideoClip> original) {
        // The early return hands back the caller's list itself, unsorted, rather than a filtered
        // copy.
        if (!hasRedactionProject(incidentId)) return original;
        // Collects the ids of every rendered redacted clip and of each composed clip that is not
        // the project's original. The result is the set of clips that redaction produced.
        HashSet<Long> redactionClips = getStreamOfAllRedactionClips(incidentId)
                .map(IncidentVideoClip::getId).collect(Collectors.toCollection(HashSet::new));
        return filterOutRedactionsClipsListById(original, redactionClips);
    }

    /**
     * A null composed clip is skipped. A composed clip equal to the original is kept out, so the
     * original source clip is never treated as redaction output.
     */
    private Stream<IncidentVideoClip> getStreamOfAllRedactionClips(long incidentId) {
        return getLogic().calipsaRedactionLogic().getProjectsForIncident(incidentId)
                .stream()
                .flatMap(p -> Stream.concat(
                        p.getRedactedClips().stream().map(RedactionProjectRender::getRedactedClip),
                        Stream.of(p.getComposedClip())
                                .filter(composedClip -> composedClip != null && !composedClip.equals(p.getOriginalClip()))
                ));
    }

    private Stream<RedactionProject> getStreamOfAllProjects(long incidentId){
        return getLogic().calipsaRedactionLogic().getProjectsForIncident(incidentId).stream();
    }

    /**
     * Keeps clips whose id is not in the set and orders them by start time, then by creation time.
     * Stream.toList returns an unmodifiable list, so callers cannot add to or remove from the
     * result.
     */
    private List<IncidentVideoClip> filterOutRedactionsClipsListById(List<IncidentVideoClip> original, Set<Long> filterOut) {
        return original.stream()
                .filter(clip -> !filterOut.contains(clip.getId()))
                .sorted(earliestFirst())
                .toList();
    }

    /**
     * Clips with the same start timestamp are ordered by creation timestamp, so the order is fixed
     * whenever creation times differ.
     */
    private static Comparator<IncidentVideoClip> earliestFirst() {
        return Comparator.comparing(IncidentVideoClip::getStartTimeStamp)
                .thenComparing(IncidentVideoClip::getCreationTimeStamp);
    }

    /**
     * Builds a map from each rendered redaction clip id to the original clip it came from. Only
     * non-redaction clips are walked, and a project is looked up for each one as an original. If
     * two originals listed the same render id, the later clip in start-time order would replace
     * the earlier in the map.
     */
    default Map<Long, IncidentVideoClip> mapRenderedRedactionClipIdsToOriginalClips(Incident incident) {
        if (!hasRedactionProject(incident.getId())) return Collections.emptyMap();
        Map<Long, IncidentVideoClip> redactionToOriginal = new HashMap<>();
        List<IncidentVideoClip> clips = filterOutRenderedRedactions(incident.getId(), incident.getClips());
        for (IncidentVideoClip originalClip : clips) getLogic()
                .calipsaRedactionLogic()
                .getProjectForOriginalVideoClip(incident.getId(), originalClip).ifPresent(project -> {
                    // This return leaves only the lambda, so an original with no renders adds
                    // nothing and the loop moves to the next clip.
                    if (project.getRedactedClips().isEmpty()) return;
                    project.getRedactedClips()
                            .stream()
                            .map(RedactionProjectRender::getRedactedClip)
                            .map(IncidentVideoClip::getId).forEach(id -> redactionToOriginal.put(id, originalClip));
                });
        return redactionToOriginal;
    }

    /**
     * If any of the clip's video files is AI-redacted, the device comes from that file's sources.
     * Otherwise the clip's own device is used.
     */
    default Device getSourceDeviceForClip(IncidentVideoClip clip) {
        Optional<VideoFile> redacted = lookForRedactedOriginal(clip);
        return redacted.isEmpty() ? clip.getDevice() : findDeviceForRedacted(clip, redacted.get());
    }

    private Device findDeviceForRedacted(IncidentVideoClip clip, VideoFile redacted) {
        // The video file is reloaded inside the context so its source list is read while the
        // context is open. Try-with-resources closes the context on return or exception. The first
        // source's device is used, and the clip's device is the fallback when there are no
        // sources.
        try(final PssHibernateThreadContext context = getLogic().getReadOnlyContext()) {
            return context.db.videoFiles.get(redacted).getSourceVideoFiles()
                    .stream()
                    .map(VideoFile::getDevice)
                    .findFirst().orElse(clip.getDevice());
        }
    }

    /**
     * The clip is reloaded in its own read-only context, and the first AI-redacted file in its
     * video list is returned, if any. findDeviceForRedacted then opens a second context.
     */
    private Optional<VideoFile> lookForRedactedOriginal(IncidentVideoClip clip) {
        try(final PssHibernateThreadContext context = getLogic().getReadOnlyContext()) {
            return context.db.incidentVideoClips.get(clip).getVideoFiles()
                    .stream()
                    .filter(VideoFile::isAiRedacted)
                    .findFirst();
        }
    }

    ExportTimecodeTrackElementsOverride getTimecodeTrackElementsForOverride();

    /**
     * The signature is always written. mediaUuid is added only when the settings enable it, the
     * incident has at least one clip and the job has a UUID. The result is, for example,
     * {"signature": ..., "mediaUuid": ...}.
     */
    default byte[] createMetadataContentForTask(Incident incident) {
        HashMap<String,String> exportMetadata = new HashMap<>();
            exportMetadata.put("signature", getJob().getSignature());

            if (getLogic().getInitSettings().generateMediaUuidForExportJobs() && !incident.getClips().isEmpty() && !Objects.isNull(getJob().getUuid())) {
                exportMetadata.put("mediaUuid", getJob().getUuid().toString());
            }

            return convertToBytes(exportMetadata);
    }

    /**
     * Serialises the string map to JSON with the simple Gson builder and encodes it as UTF-8
     * bytes, so non-ASCII values round-trip when read back as UTF-8.
     */
    default byte[] convertToBytes(Map<String,String> metadata) {
        return MetadataGsonBuilder.createSimpleGson().toJson(metadata).getBytes(StandardCharsets.UTF_8);
    }
    }
