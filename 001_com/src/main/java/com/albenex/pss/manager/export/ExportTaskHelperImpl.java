/*
 * Base for export task helpers: it copies export artefacts into an exclusive output directory,
 * records each target name on the export job, keeps a running total of bytes written, and can
 * delete the recorded files after a failure. Temp files come from a per-helper counter or from
 * fixed names, and subclasses resolve both through getExportFile. The overlay, the overlay temp
 * access, the blank-frame copy and the incident custom field values are built lazily and cached
 * per helper, while the title font is shared by all helpers. Resources added to closeables are
 * released by close(), and task timings and target resolution are gathered in TaskMetrics.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.export.OffsiteExportService;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreOutputStream;
import com.albenex.pss.manager.logic.filestore.FileStoreTempAccess;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportJobExportFile;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.ThemeResource;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ExportTaskHelperImpl implements ExportTaskHelper, AutoCloseable {

    private static final Log LOG = Log.makeLog();

    /**
     * Classpath prefix of this package, e.g. "/com/albenex/pss/manager/export/", used to load
     * bundled resources.
     */
    private static final String RESOURCE_PREFIX = "/" + ExportTaskHelperImpl.class.getPackage().getName().replace('.', '/') + "/";
    private static final String BLANK_FRAME_SUFFIX = ".png";
    /**
     * Bundled PNG that copyBlankFrameFile copies out; it is resolved under this package's
     * classpath folder.
     */
    private static final String BLANK_FRAME_RESOURCE = RESOURCE_PREFIX + "audio-bkg.png";
    /**
     * Point size of the title font, applied once when the shared font is first built.
     */
    private static final int TEXT_SIZE = 23;
    /**
     * Appended to OsUtil.getRedactionFontDir() to locate the TrueType file for the title font.
     */
    private static final String PATH_TO_FONT = File.separator + "kurinto" + File.separator + "KurintoSans-Rg.ttf";

    /**
     * Null when the job has no output, in which case both copy-to-export-dir methods throw
     * IOException.
     */
    private ExclusiveFileStoreDir exportOutputDir;
    /**
     * Running total of what each copy adds to the output dir, as reported by the file store (size
     * on disk or space consumed).
     */
    private long exportOutputDirBytesWritten;

    /**
     * Created on first use by getOverlay and kept for the life of this helper.
     */
    private ExportOverlay overlay;
    private FileStoreTempAccess overlayAccess;
    /**
     * Cached blank-frame copy, created once by copyBlankFrameFile.
     */
    private File silenceFile;

    /**
     * Everything listed here is closed by close(); getOverlayTempAccess adds its access, and
     * subclasses may add more.
     */
    protected List<AutoCloseable> closeables = new ArrayList<>();

    private Map<String, ExportJob.CustomFieldEntry> customFieldValues;

    //guards lazy creation of the shared title font
    private static Object staticMutex = new Object();
    /**
     * Static, so one font object is shared by every helper; it is built once under staticMutex.
     */
    private static Font titleFont;

    /**
     * Per-helper counter for temp file names; it starts at 1 and goes up on every
     * getExportTempFile call.
     */
    private int tempNumber = 1;

    protected OffsiteExportService offsiteExportService;
    private TaskMetrics taskMetrics = new TaskMetrics();

    @Override
    public void close() {
        // Converts the list to an array so IoUtil.close receives every registered resource in one
        // call.
        IoUtil.close(closeables.toArray(new AutoCloseable[closeables.size()]));
    }

    public long getExportOutputDirBytesWritten() {
        return exportOutputDirBytesWritten;
    }

    public void setExportOutputDir(ExclusiveFileStoreDir exportOutputDir) {
        this.exportOutputDir = exportOutputDir;
    }

    @Override
    public void copyFileToExportDir(File f, String targetFileName, ExportFileType fileType, ExportArtefactMetadata metadata) throws IOException, InterruptedException {
        if (exportOutputDir == null) {
            throw new IOException("Export job should not contain output");
        }

        ExclusiveFileStoreFile targetFile = exportOutputDir.file(targetFileName);
        // Must run before trackExportedFile: once the name is tracked, hasExportFile would be true
        // and the check would always throw.
        maybeThrowIfTargetFileExists(targetFile, targetFileName);

        //Track any intermediate files that need cleaning up
        trackExportedFile(targetFileName);
        // copyFrom returns the copied file, and its size on disk is added to the running total.
        exportOutputDirBytesWritten += targetFile.copyFrom(f).getSizeOnDisk();
    }

    /**
     * Acts only when the profile uses external storage and must not overwrite. An existing target
     * that this job already tracks fails, for example a second artefact with the same name; an
     * existing target the job does not track is logged and the copy goes ahead.
     */
    void maybeThrowIfTargetFileExists(ExclusiveFileStoreFile targetFile, String targetFileName) throws IOException {
        ExportProfile profile = getJob().getProfile();
        if (profile.usesExternalStorage() && !profile.getOverwriteExistingFiles() && targetFile.exists()) {
            if (getJob().hasExportFile(targetFileName)) {
                throw new IOException("Target file already exists : " + targetFileName);
            }
            else {
                LOG.info("Overwriting export file from previous run : %s", targetFileName);
            }
        }
    }

    @Override
    public void copyStreamToExportDir(InputStream stream, String targetFileName, String fileHash, ExportFileType fileType, long size, ExportArtefactMetadata metadata) throws IOException, InterruptedException {
        // The outer try closes the caller's stream in every case, including when no output dir is
        // set or the target check throws.
        try {
            if (exportOutputDir == null) {
                throw new IOException("Export job should not contain output");
            }

            ExclusiveFileStoreFile targetFile = exportOutputDir.file(targetFileName);
            maybeThrowIfTargetFileExists(targetFile, targetFileName);

            try (FileStoreOutputStream fos = targetFile.write()) {
                // Tracked after the write stream opens but before any data is copied, so a partly
                // written file is still listed for deleteExportedFiles.
                trackExportedFile(targetFileName);
                IoUtil.copyInputStreamToOutputStream(stream, fos, 4096);
                exportOutputDirBytesWritten += fos.getSpaceConsumed();
            }
        }
        finally {
            stream.close();
        }
    }

    @Override
    public void copyFileToExportDir(FileStoreFile f, String targetFileName, ExportFileType fileType, ExportArtefactMetadata metadata) throws IOException, InterruptedException {
        // Uses a plain file copy when the store exposes a direct local file; otherwise it streams
        // the content with no hash.
        if (f.getDirectAccessFile() != null) {
            copyFileToExportDir(f.getDirectAccessFile(), targetFileName, fileType, metadata);
        }
        else {
            copyStreamToExportDir(f.read(), targetFileName, null, fileType, f.getLength(), metadata);
        }
    }

    @Override
    public Date getRecordingStartTime(IncidentVideoClip segment) {
        // A segment with no video files falls back to its own start timestamp; otherwise the start
        // of the whole recording of its first file is used.
        if (segment.getVideoFiles().size() == 0) {
            return segment.getStartTimeStamp();
        }
        return getRecordingStartTime(segment.getVideoFiles().get(0));
    }

    /**
     * A missing file is skipped, and a failed delete or an unavailable store is only logged, not
     * thrown.
     */
    public void deleteTargetFile(String targetFileName) throws IOException {
        ExclusiveFileStoreFile targetFile = exportOutputDir.file(targetFileName);
        try {
            if (targetFile.exists()) {
                if (targetFile.tryDelete()) {
                    LOG.info("Deleted file : %s", targetFileName);
                }
                else {
                    LOG.info("Unable to delete file : %s", targetFileName);
                }
            }
        }
        catch (FileStoreUnavailableException e) {
            LOG.info("Unable to delete file : %s : File store is unavailable?", targetFileName);
        }
    }

    /**
     * Derive the start time for the whole recording from the given video, using the first video in that recording.
     */
    @Override
    public Date getRecordingStartTime(VideoFile video) {
        List<VideoFile> recording = getLogic().videoLogic().findVideoFilesInSameRecording(video, false);
        Date recordingStartTime = null;
        if (recording.size() > 0) {
            recordingStartTime = recording.get(0).getStartTimeStamp();
        }
        // Falls back to the epoch, new Date(0), when no videos are found or the first one has no
        // start time.
        if (recordingStartTime == null) {
            recordingStartTime = new Date(0);
        }
        LOG.info("Found %d videos in this recording - using first, with startTime=%s", recording.size(), recordingStartTime);
        return recordingStartTime;
    }

    @Override
    public InitSettings getInitSettings() {
        return getLogic().getInitSettings();
    }

    @Override
    public UiBundle.Accessor getUiBundle() {
        return getLogic().getServerBundle();
    }

    @Override
    public String getDeviceOperatorDescription(PssUserOrGroup operator) {
        return getLogic().userAndGroupLogic().getDeviceOperatorDescription(operator);
    }

    private ExportOverlay createOverlay(AttachedFile attachment) {
        Logic logic = getLogic();
        return new ExportOverlay(logic, true, attachment);
    }

    @Override
    public ExportOverlay getOverlay() {
        // Built once per helper. When the job excludes the overlay, a disabled overlay with no
        // logic or image is used; otherwise it takes the theme's EXPORT_OVERLAY image, or null if
        // the theme has none.
        if (overlay == null) {
            Logic logic = getLogic();
            AttachedFile attachment = null; //might be null
            if (!getJob().getIncludeOverlay()) {
                overlay = new ExportOverlay(null, false, null);
            }
            else {
                ThemeResource resource = logic.themeResourceLogic().getResourceByType(ThemeResource.ThemeResourceType.EXPORT_OVERLAY);
                if (resource != null) {
                    attachment = resource.getImageFile();
                }
                overlay = createOverlay(attachment);
            }
        }
        return overlay;
    }

    @Override
    public FileStoreTempAccess getOverlayTempAccess() throws IOException {
        // Obtained once and registered in closeables so that close() releases it; later calls
        // reuse it.
        if (overlayAccess == null) {
            overlayAccess = getOverlay().getTempAccess();
            closeables.add(overlayAccess);
        }
        return overlayAccess;
    }

    @Override
    public Font getTitlePageFont() {
        // The font is static, so creation is locked across all helpers; the field is read after
        // the lock is released.
        synchronized (staticMutex) {
            if (titleFont == null) {
                setupFont();
            }
        }
        return titleFont;
    }

    /**
     * Loads the TrueType file from disk and derives a TEXT_SIZE-point version; any failure, such
     * as a missing or bad font file, is rethrown as an Error rather than a checked exception.
     */
    private void setupFont() {
        try {
            if (titleFont == null) {
                Font font = Font.createFont(Font.TRUETYPE_FONT, new File(OsUtil.getRedactionFontDir() + PATH_TO_FONT));
                Map<TextAttribute, Object> attributes = new HashMap<>();
                attributes.put(TextAttribute.SIZE, TEXT_SIZE);
                titleFont = font.deriveFont(attributes);
            }
        }
        catch (Exception e) {
            throw new Error(e);
        }
    }

    @Override
    public File copyBlankFrameFile() throws IOException {
        // Copied from the classpath once per helper into a numbered temp PNG; later calls return
        // the same file.
        if (this.silenceFile == null) {
            File silenceFile = getExportTempFile("blank-frame", BLANK_FRAME_SUFFIX);
            InputStream in;

            FileOutputStream fos = new FileOutputStream(silenceFile);
            try {
                in = getClass().getResource(BLANK_FRAME_RESOURCE).openStream();
                IoUtil.copyInputStreamToOutputStream(in, fos, 4096);
            }
            finally {
                IoUtil.close(fos);
            }
            this.silenceFile = silenceFile;
        }
        return this.silenceFile;
    }

    @Override
    public File getExportTempFile(String name, String suffix) {
        // The name is the counter plus a normalised suffix: with tempNumber 1, "png" and ".png"
        // both give "1.png" and an empty suffix gives "1", and the counter then becomes 2. An
        // existing file is treated as a fatal Error.
        File file = getExportFile(tempNumber++ + (StringUtil.isEmpty(suffix) ? "" : (suffix.startsWith(".") ? suffix : "." + suffix)));
        if (file.exists()) {
            throw new Error("Temp Export file already exists! " + file);
        }
        return file;
    }

    /*
    * In most cases should use getExportTempFile(); this is for temp files whose names must be known in advance.
    */
    @Override
    public File getNamedTempFile(String name, boolean shouldExist) {
        // shouldExist true requires an existing file and false requires none; a mismatch either
        // way raises an Error.
        File file = getExportFile(name);
        if (shouldExist) {
            if (!file.exists()) {
                throw new Error("Temp Export file is mising " + file);
            }
        }
        else if (file.exists()) {
            throw new Error("Temp Export file already exists! " + file);
        }

        return file;
    }

    @Override
    public void auditDigest(String fileName, Digest digest) {
        // Recorded without a user session and linked to this job and to the digest.
        getLogic().auditLogic().logAudit(AuditEntryBuilder.createWithoutSession().withAffectedExportJob(getJob()).withDigest(digest), AuditTemplateType.EXPORT_FILE_DIGEST, fileName, digest);
    }

    @Override
    public List<CustomField> getIncidentCustomFields() {
        return getLogic().customFieldsLogic().getCustomFields(CustomFieldFamily.INCIDENT_ALL, false);
    }

    @Override
    public Map<String, ExportJob.CustomFieldEntry> getCustomFieldValues() {
        // Built once per helper and only when an incident is present; with no incident this
        // returns null.
        if (customFieldValues == null && getIncident() != null) {
            customFieldValues = new HashMap<>();
            // The read-only context is closed by the try block once every field has been
            // evaluated.
            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
                DateFormat dfDateTimeShort = new SimpleDateFormat("yyyyMMdd-HHmmss");
                DateTimeFormatter dfDateShort = DateTimeFormatter.ofPattern("yyyyMMdd");

                Incident inc = ctxt.db.incidents.get(getIncident());
                CustomFieldSet fields = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL);
                // Deleted fields are evaluated too.
                for (CustomField field : fields.getFieldsIncludingDeleted()) {
                    Variant variant = fields.evaluate(inc, field, getUiBundle());
                    if (variant != null) {
                        String value = null;
                        String shortValue = null;
                        // Only the first non-null kind is used. Text and booleans have the same
                        // full and short form, while dates and timestamps get a localised full
                        // form and a compact short form (yyyyMMdd or yyyyMMdd-HHmmss).
                        if (variant.getText() != null) {
                            value = shortValue = variant.getText();
                        }
                        else if (variant.getDate() != null) {
                            value = getUiBundle().formatDate(variant.getDate());
                            shortValue = variant.getDate().format(dfDateShort);
                        }
                        else if (variant.getTimestamp() != null) {
                            value = getUiBundle().formatLongDateTimeSecs(variant.getTimestamp());
                            shortValue = dfDateTimeShort.format(variant.getTimestamp());
                        }
                        else if (variant.getBool() != null) {
                            value = shortValue = variant.getBool().toString();
                        }

                        // A variant with none of the four kinds set is skipped. Keys are
                        // lower-cased names, so two fields that differ only in case share one key
                        // and the later one wins.
                        if (value != null) {
                            customFieldValues.put(field.getName().toLowerCase(), new ExportJob.CustomFieldEntry(field, value, shortValue));
                        }
                    }
                }
            }
        }
        return customFieldValues;
    }

    @Override
    public void copyFileToArbitraryDir(FileStoreFile file, File dest) throws IOException {
        //ensure folder exists
        File parent = dest.getParentFile();
        // The result of mkdirs is ignored; the check that follows accepts a folder that already
        // existed and rejects a failed creation.
        parent.mkdirs();
        if (!parent.exists() || !parent.isDirectory()) {
            throw new IOException("Cannot copy " + file + " to " + dest + ": cannot create folder");
        }

        LOG.info("Copying '%s' to '%s'", file.getFileName(), dest);
        file.copyTo(dest);
    }

    /**
     * Subclasses decide where export temp files live, and both temp-file getters resolve names
     * through this.
     */
    protected abstract File getExportFile(String fileName);

    @Override
    public void saveCCVaultIds() {
        // Persists the current job state through updateExportJob.
        getLogic().exportLogic().updateExportJob(getJob(), null);
    }

    @Override
    public boolean shouldRunTaskEvenForSimulatedRun() {
        return true;
    }

    @Override
    public void logError(String s) {
        
    }

    @Override
    public void log(String s) {

    }
    @Override
    public void logTemplateError(String s) {

    }

    @Override
    public void logFilenameTemplateError(String s) {

    }

    /**
     * Adds each name only once and saves the job right away, so the stored job lists the file
     * before the copy methods write its data.
     */
    public void trackExportedFile(String target) {
        if (!getJob().hasExportFile(target)) {
            getJob().getExportFiles().add(ExportJobExportFile.forPath(target));
            getLogic().exportLogic().updateExportJob(getJob(), null);
        }
    }

    /**
     * Tries every tracked file and iterates over a copy, because entries are removed from the live
     * list inside the loop; a Throwable on one file is logged and the rest are still tried.
     */
    public void deleteExportedFiles() {
        if (!getJob().getExportFiles().isEmpty()) {
            LOG.info("Cleaning up after export failure.");
            List<ExportJobExportFile> list = new ArrayList<>(getJob().getExportFiles());
            for (ExportJobExportFile file : list) {
                try {
                    deleteTargetFile(file.getRelativePath());
                    //successfully removed file - remove from list so we don't try to remove it again
                    getJob().getExportFiles().remove(ExportJobExportFile.forPath(file.getRelativePath()));
                }
                catch (Throwable e) {
                    LOG.error(e, "Error attempting to delete : %s", file.getRelativePath());
                }
            }
        }
    }


    @Override
    public void recordTaskTime(ExportTaskType type, long elapsedTimeMs, double footageProcessedSecs) {
        // Times add up per task type: COPY 500 ms followed by COPY 300 ms stores 800 for COPY.
        taskMetrics.recordedTaskTime.merge(type, elapsedTimeMs, Long::sum);
        taskMetrics.footageProcessedSecs += footageProcessedSecs;
    }

    @Override
    public void recordTargetResolution(Dimension resolution) {
        // Keeps the largest resolution by pixel area: 1280x720 (921,600) is replaced by 1920x1080
        // (2,073,600), an equal area keeps the current value, and null is ignored.
        if (resolution != null) {
            if (taskMetrics.targetResolution != null) {
                int currentResolution = taskMetrics.targetResolution.width * taskMetrics.targetResolution.height;
                int newResolution = resolution.width * resolution.height;
                if (newResolution > currentResolution) {
                    taskMetrics.targetResolution = resolution;
                }
            }
            else {
                taskMetrics.targetResolution = resolution;
            }
        }
    }

    @Override
    public TaskMetrics getTaskMetrics() {
        return taskMetrics;
    }

    @Override
    public boolean shouldUseHardwareAcceleration() {
        return getLogic().exportLogic().isUsingExportHardwareAccelerate();
    }

    @Override
    public String getAutoExportOutputPathTemplate() {
        // Read from the current settings on each call rather than cached.
        return getLogic().getSettings().get().autoFileExportPath();
    }

    @Override
    public String getAutoExportOutputNameTemplate() {
        return getLogic().getSettings().get().autoFileExportName();
    }

    @Override
    public void setOffsiteService(OffsiteExportService service) {
        this.offsiteExportService = service;
    }

    @Override
    public OffsiteExportService getOffsiteService() {
        return this.offsiteExportService;
    }
}
