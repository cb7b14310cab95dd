/*
 * Models one node of an import tree: a file, directory or archive with its type, processing flags
 * and antivirus outcome. It also holds a Metadata store seeded with the import filename and, for
 * files, the size. Resources link upward through parent and downward through children, and keep a
 * separate references list. Tree queries such as isInZipContainer, isMultiFileAsset and
 * getMultiAssetRoot recurse up the parent chain. mergeMetadata folds import profile settings, file
 * filter settings and metadata-type references into this resource's Metadata, mandatory property
 * set and key map.
 */
package com.albenex.pss.importer.model;

import com.albenex.pss.importer.metadata.Metadata;
import com.albenex.pss.importer.model.ImportMediaFile.AntivirusResult;
import com.albenex.pss.importer.profile.FileFilterAdto;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.download.MediaFileConversionInfo;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.VideoDownloadInfo;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AssetResource {

    /**
     * Chooses which file of a media conversion this resource stands for; getDeviceFile picks the
     * original file only for ORIGINAL.
     */
    public enum ImportedResourceType {
        UNCHANGED, ORIGINAL, CONVERTED
    }

    /**
     * Groups the antivirus fields; its result starts as NOT_SCANNED, unlike the resource's own
     * antivirusResult, which starts as NO_ANTIVIRUS.
     */
    public static class AntiVirusDetails {

        public AntivirusResult antivirusResult = AntivirusResult.NOT_SCANNED;
        public boolean antivirusFailed;
        public String antivirusMessage;
        public AuditEntry antivirusAuditEntry;

    }

    // inherent
    private final Path path;
    /**
     * Can change after construction through setFilename, while the metadata keeps the
     * constructor's name under its own key.
     */
    private String filename;
    /**
     * Always assigned through setFileType, so it never holds UNKNOWN or PDF.
     */
    private PssFileType fileType;
    private final boolean dir;
    private boolean container;

    // intermediates
    private boolean shouldProcess;
    private boolean shouldImport;
    private MediaFileConversionInfo mediaConversion;
    private boolean mapped;
    private boolean computed;
    private boolean processed;
    private Device source;
    private boolean sidecar;
    private boolean multiAssetRoot;
    private Set<AssetFile> assetFiles;

    // integration
    private final Metadata metadata = new Metadata();
    private VideoDownloadInfo info;
    private AssetResource parent;
    /**
     * Children form the tree below this node and are added through addChildResource.
     */
    private List<AssetResource> children = new ArrayList<>();
    /**
     * Other resources whose metadata mergeMetadata may copy into this one.
     */
    private List<AssetResource> references = new ArrayList<>();
    private ImportMediaFile mediaFile;
    private FileFilterAdto fileFilter;
    /**
     * Null until mergeMetadata finds a key map in the profile or the file filter.
     */
    private Map<String, String> keyMap;
    /**
     * Union of the mandatory keys gathered by mergeMetadata; nothing here removes entries.
     */
    private Set<String> mandatoryProperties = new HashSet<>();
    private Incident incident;
    private final List<IncidentVideoClip> incidentVideoClips = new ArrayList<>();
    private String antivirusMessage;
    private AuditEntry antivirusAuditEntry;
    /**
     * isAntivirusFailed is derived from this value rather than stored separately.
     */
    private AntivirusResult antivirusResult = AntivirusResult.NO_ANTIVIRUS;

    // should downloaded resource be imported? original?
    private ImportedResourceType importedResourceType;
    // flag to identify resource was referenced
    private boolean referencedResource;

    /**
     * dir and filename are assigned before initMetadata because it reads both.
     */
    public AssetResource(AssetResource parent, Path path, String filename, PssFileType fileType, boolean dir, Long filesize) {
        this.parent = parent;
        this.path = path;
        this.filename = filename;
        setFileType(fileType);
        this.dir = dir;
        initMetadata(filesize);
    }

    void initMetadata(Long filesize) {

        // add basic properties
        metadata.put("import-import-filename", filename);
        // Directories and resources built without a size get no size entry; AssetDir and AssetZip
        // both pass null.
        if (!dir && filesize != null) {
            metadata.put("import-file-size", filesize.longValue());
        }

    }

    public Path getPath() {
        return path;
    }

    /**
     * Records the new name under "import-filename", while "import-import-filename" keeps the name
     * given at construction.
     */
    public void setFilename(String filename) {
        this.filename = filename;
        // use this filename as an info if original name could be read from file
        this.metadata.put("import-filename", filename);
    }

    public String getFilename() {
        return filename;
    }

    public ImportMediaFile getMediaFile() {
        return mediaFile;
    }

    public void setMediaFile(ImportMediaFile mediaFile) {
        this.mediaFile = mediaFile;
    }

    // getters and setters
    public boolean isDir() {
        return dir;
    }

    public boolean isContainer() {
        return container;
    }

    public void setContainer(boolean container) {
        this.container = container;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /**
     * Returns the scope that Metadata.create builds for the path; mergeMetadata uses the same call
     * for profile properties and references.
     */
    public Metadata createMetadata(Path path, boolean trustedSource) {
        return metadata.create(path, trustedSource);
    }

    public PssFileType getFileType() {
        return fileType;
    }

    public void setFileType(PssFileType fileType) {
        // Example: PDF and UNKNOWN both become DIGEST_ONLY, so getFileType never returns them;
        // every other type is kept as given.
        this.fileType = (fileType == PssFileType.UNKNOWN || fileType == PssFileType.PDF) ? PssFileType.DIGEST_ONLY : fileType;
    }

    public VideoDownloadInfo getInfo() {
        return info;
    }

    public void setInfo(VideoDownloadInfo info) {
        this.info = info;
    }

    public boolean shouldImport() {
        return shouldImport;
    }

    public void setShouldImport(boolean shouldImport) {
        this.shouldImport = shouldImport;
    }

    public boolean shouldProcess() {
        return shouldProcess;
    }

    public void setShouldProcess(boolean shouldProcess) {
        this.shouldProcess = shouldProcess;
    }

    public List<AssetResource> getChildren() {
        return children;
    }

    public List<AssetResource> getReferences() {
        return references;
    }

    public AssetResource getParent() {
        return parent;
    }

    public boolean isMetadata() {
        // A sidecar counts as metadata even when its file type does not, which lets mergeMetadata
        // copy its values.
        return fileType.isMetadata() || isSidecar();
    }

    public FileFilterAdto getFileFilter() {
        return fileFilter;
    }

    public void setFileFilter(FileFilterAdto fileFilter) {
        this.fileFilter = fileFilter;
    }

    public void addChildResource(AssetResource resource) {
        // Adding a child marks this resource as a container, and adding the same object twice is
        // ignored through the list's contains check.
        if (!container) {
            setContainer(true);
        }
        if (!children.contains(resource)) {
            children.add(resource);
        }
    }

    public Set<String> getMandatoryProperties() {
        return mandatoryProperties;
    }

    public Map<String, String> getKeyMap() {
        return keyMap;
    }

    public Incident getIncident() {
        return incident;
    }

    public void setIncident(Incident incident) {
        this.incident = incident;
    }

    public List<IncidentVideoClip> getIncidentVideoClips() {
        return incidentVideoClips;
    }

    public void addIncidentVideoClip(IncidentVideoClip incidentVideoClip) {
        this.incidentVideoClips.add(incidentVideoClip);
    }

    public AntivirusResult getAntivirusResult() {
        return antivirusResult;
    }

    public void setAntivirusResult(AntivirusResult antivirusResult) {
        this.antivirusResult = antivirusResult;
    }

    public boolean isAntivirusFailed() {
        // Derived from antivirusResult, so only setAntivirusResult(FAILED) makes this true.
        return antivirusResult == AntivirusResult.FAILED;
    }

    public String getAntivirusMessage() {
        return antivirusMessage;
    }

    public void setAntivirusMessage(String antivirusMessage) {
        this.antivirusMessage = antivirusMessage;
    }

    public AuditEntry getAntivirusAuditEntry() {
        return antivirusAuditEntry;
    }

    public void setAntivirusAuditEntry(AuditEntry antivirusAuditEntry) {
        this.antivirusAuditEntry = antivirusAuditEntry;
    }

    // merge metadata information
    public void mergeMetadata(ImportProfile importProfile, AssetResource global) {

        if (importProfile.getProfile().properties != null) {
            // Profile properties go into a scope under a fixed pseudo-path marked trusted;
            // getProfile must not return null here.
            Metadata profileMetadata = metadata.create(Paths.get("importProfile-properties-metadata"), true);
            importProfile.getProfile().properties.forEach((key, value) -> profileMetadata.put(key, value));
        }

        if (importProfile.getProfile().mandatory != null) {
            this.mandatoryProperties.addAll(importProfile.getProfile().mandatory);
        }

        if (fileFilter != null && fileFilter.mandatory != null) {
            this.mandatoryProperties.addAll(fileFilter.mandatory);
        }

        // Profile keys are copied first and file filter keys second, so the filter wins on a
        // shared key. Example: profile {a:x} and filter {a:y, b:z} give {a:y, b:z}. When neither
        // is present, keyMap keeps its earlier value.
        if (importProfile.getProfile().keyMap != null || (fileFilter != null && fileFilter.keyMap != null)) {
            keyMap = new HashMap<>();
            if (importProfile.getProfile().keyMap != null) {
                keyMap.putAll(importProfile.getProfile().keyMap);
            }
            if (fileFilter != null && fileFilter.keyMap != null) {
                keyMap.putAll(fileFilter.keyMap);
            }
        }

        for (AssetResource resource : references) {
            // Only references that are metadata files or sidecars are merged, and a reference
            // whose path the store already contains is skipped. A reference is trusted only when
            // it is the same object as global.
            if (resource.isMetadata()) {
                if (!metadata.containsPath(resource.path)) {
                    Metadata referenceMetadata = metadata.create(resource.path, global != null && resource == global);
                    for (String key : resource.metadata.keySet()) {
                        referenceMetadata.put(key, resource.metadata.get(key, false));
                    }
                    // A reference's mandatory keys are taken only when its metadata is merged.
                    this.mandatoryProperties.addAll(resource.mandatoryProperties);
                }
            }
        }

    }

    public boolean isInZipContainer() {
        if (parent != null) {
            // Asks each ancestor in turn. AssetZip overrides this to return true, so any resource
            // below an archive answers true.
            return parent.isInZipContainer();
        }
        return false;
    }

    public DeviceFile getDeviceFile() {
        // mediaFile must be set. ORIGINAL uses the original file; every other state, including
        // null, uses the video file.
        return isOriginalCopyOfConvertedAsset() ? mediaFile.getOriginalFile() : mediaFile.getVideoFile();
    }

    public boolean isOriginalCopyOfConvertedAsset() {
        return importedResourceType == ImportedResourceType.ORIGINAL;
    }

    public boolean isConverted() {
        return importedResourceType == ImportedResourceType.CONVERTED;
    }

    public void setImportedResourceType(ImportedResourceType importedResourceType) {
        this.importedResourceType = importedResourceType;
    }

    public MediaFileConversionInfo getMediaConversion() {
        return mediaConversion;
    }

    public void setMediaConversion(MediaFileConversionInfo conversion) {
        this.mediaConversion = conversion;
    }

    public boolean shouldProbeFileType() {
        // forceful or fileformat is media
        return (fileFilter != null && fileFilter.forceProbe != null) ? fileFilter.forceProbe : fileType.isMedia();
    }

    public boolean isRecoveryData() {
        return fileType == PssFileType.PSS_RECOVERY_DATA;
    }

    public void setReferencedResource(boolean referencedResource) {
        this.referencedResource = referencedResource;
    }

    public boolean isReferencedResource() {
        return referencedResource;
    }

    public boolean isMapped() {
        return mapped;
    }

    public void setMapped(boolean mapped) {
        this.mapped = mapped;
    }

    public boolean isComputed() {
        return computed;
    }

    public void setComputed(boolean computed) {
        this.computed = computed;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public Device getSource() {
        return source;
    }

    public void setSource(Device source) {
        this.source = source;
    }

    public boolean isSidecar() {
        return sidecar;
    }

    public void setSidecar(boolean sidecar) {
        this.sidecar = sidecar;
    }

    public boolean isMultiAssetRoot() {
        return multiAssetRoot;
    }

    public void setMultiAssetRoot(boolean multiAssetRoot) {
        this.multiAssetRoot = multiAssetRoot;
    }

    public boolean isMultiFileAsset() {
        // True when any ancestor is flagged as a multi-asset root. A flagged root itself does not
        // count unless one of its own ancestors is flagged.
        return parent != null && (parent.isMultiAssetRoot() || parent.isMultiFileAsset());
    }

    public AssetResource getMultiAssetRoot() {

        // Returns the nearest flagged root, starting with this resource itself, or null when
        // neither this resource nor any ancestor is flagged.
        if (multiAssetRoot) {
            return this;
        }
        else {
            if (parent != null) {
                return parent.getMultiAssetRoot();
            }
        }

        return null;

    }

    public Set<AssetFile> getAssetFiles() {
        return assetFiles;
    }

    public void setAssetFiles(Set<AssetFile> assetFiles) {
        this.assetFiles = assetFiles;
    }

}
