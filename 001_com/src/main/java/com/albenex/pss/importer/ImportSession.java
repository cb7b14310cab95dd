package com.albenex.pss.importer;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportTemp;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.StringUtil;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * The session information for the upload
 */
public class ImportSession {

    /** The file id of the session file */
    public String id;

    /** The files in the session or with resumable flow the files once uploaded */
    public List<ImportFile> files = new ArrayList<ImportFile>();

    /** The source directory for the import */
    public String sourceDir;

    /** The import profile id*/
    public long profileId;

    /** The import is completed */
    private boolean readyForImport;

    /** The import has been done*/
    private boolean imported;

    /** The devices owner */
    public PssUserOrGroup owner;

    /** The metadata field values */
    public Map<CustomField, Variant> metadataFields;

    /** The temporary storage associated with the import */
    public ImportTemp importTemp;
    
    /** The import job if it has been started */
    public ImportJob importJob;
    
    /** If the import is cancelled */
    public boolean cancelled;

    /** Whether the session should be kept alive with pings (or will timeout quickly if not) */
    public boolean keepAlive;

    /** Import multi-asset upload **/
    public boolean multiAsset;

    /** Import multi-asset upload event id **/
    public String multiAssetEventId;
    
    /**
     * Add a file
     * 
     * @param id the id of the file
     */
    public void addFile(String id) {
        // A bare file is neither uploaded nor has a reference path, so it keeps the session not
        // ready until marked uploaded.
        ImportFile importFile = new ImportFile();
        importFile.id = id;
        files.add(importFile);
    }

    /**
     * Add a file
     *
     * @param id the id of the file
     * @param filename filename
     * @param referencePath reference path
     * @param deviceId  device id
     * @param targetFileSpacePath target file space path
     * @param recordingId recording id
     * @param recoveryMovedToPath recovery moved to path
     * @param recoveryImportJobSignature recovery import job signature
     * @param subFolder sub folder
     * @param eventId event id
     */
    public void addFile(String id, String filename, String referencePath, String deviceId, String targetFileSpacePath, String recordingId, String recoveryMovedToPath, String recoveryImportJobSignature, String subFolder, String eventId) {
        ImportFile importFile = new ImportFile();
        importFile.id = id;
        importFile.referencePath = referencePath;
        importFile.deviceId = deviceId;
        importFile.targetFileSpacePath = targetFileSpacePath;
        // Path.of throws on a null referencePath, so this overload requires one.
        importFile.originalName = Path.of(referencePath).getFileName().toString();
        // Reference files count as uploaded at once, and mappedName and alias both take the given
        // filename.
        importFile.uploaded = true;
        importFile.mappedName = filename;
        importFile.alias = filename;
        importFile.recordingId = recordingId;
        importFile.recoveryMovedToPath = recoveryMovedToPath;
        importFile.recoveryImportJobSignature = recoveryImportJobSignature;
        importFile.subFolder = subFolder;
        importFile.eventId = eventId;
        files.add(importFile);
    }

    /**
     * Check if the session is completed
     * @return if all files have been uploaded
     */
    public boolean isReadyForImport() {
        // Once true, readyForImport is latched and never cleared, even if files are added or the
        // session is cancelled later.
        synchronized (this) {
            // An empty file list counts as all uploaded, so an empty session becomes ready.
            if (!readyForImport && allFilesUploaded() && !imported && !cancelled) {
                readyForImport = true;
            }
            return readyForImport;
        }
    }

    /**
     * Check if all files are uploaded.
     * 
     * @return all files uploaded
     */
    public boolean allFilesUploaded() {
        synchronized (this) {
            for (ImportFile file : files) {
                // A file counts as done if either it was uploaded or it points at a reference
                // path.
                if (!file.uploaded && file.referencePath == null) {
                    return false;
                }
            }
            return true;            
        }
    }

    /**
     * Get an ImportFile by name
     * 
     * @param name the file name 
     * @return the file or null
     */
    public ImportFile get(String name) {
        // Not synchronized, unlike the upload checks; the first file whose id matches wins, and a
        // null name matches a file with a null id.
        for (ImportFile file : files) {
            if (StringUtil.areEqual(name, file.id)) {
                return file;
            }
        }
        return null;  
    }

    /**
     * Get the import jobs signature
     *
     * @return the import job signature or null
     */
    public String getImportJobSignature() {
        if (importJob != null) {
            return importJob.getSignature();
        }
        return null;
    }

    /**
     * Has the import started
     * @return started import
     */
    public boolean startedImport() {
        return imported;
    }

    /**
     * Set the import process as started if isReadyForImport
     * and the import hasn't been started
     * @return the import process has been started
     */
    public boolean doImport() {
        // Readiness is checked first, then the flag is tested and set under the lock, so only one
        // caller ever gets true.
        if (isReadyForImport()) {
            synchronized (this) {
                if (!imported) {
                    imported = true;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Get a list of the file mappings for the session
     * @return the mapped name and uploaded file
     */
    public Map<String, ImportFile> fileMappings() {
        // Files without a mapped name are left out; when two files share a mapped name, the later
        // one in the list wins.
        Map<String, ImportFile> map = new HashMap<>();
        for (ImportFile file : files) {
            if (file.mappedName != null) {
                map.put(file.mappedName, file);
            }
        }
        return map;
    }

    /**
     * The import file class
     */
    public static class ImportFile {

        /** The file id */
        public String id;

        /** If the file has been uploaded */
        public boolean uploaded;

        /** The original name of the file */
        public String originalName;

        /** The mapped name of the file */
        public String mappedName;

        /** The last modified time of the file */
        public Long lastModified;

        /** The reference path to the file */
        public String referencePath;

        /** The alias name for the mapped file */
        public String alias;

        /** The device id */
        public String deviceId;

        /** The target file space path */
        public String targetFileSpacePath;

        /** The recording id */
        public String recordingId;

        /** The sub folder */
        public String subFolder;

        /** The recovery moved to path */
        public String recoveryMovedToPath;

        /** The recovery import job signature */
        public String recoveryImportJobSignature;

        /** The event id */
        public String eventId;
    }
}
