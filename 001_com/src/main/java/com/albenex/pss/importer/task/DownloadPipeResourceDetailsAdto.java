/*
 * Flattens an AssetResource, its device and audit session into a carrier of public fields.
 * DownloadPipeImportTask reads those fields and places the whole object in its grid start message.
 * The static from fills it: it finds the enclosing zip by walking parent links and reads size,
 * filename and reference paths from the resource's metadata. It also converts the audit session
 * into the nested AuditSessionAdto, which holds just the client and user metadata.
 */
package com.albenex.pss.importer.task;

import com.albenex.pss.importer.PssRecoveryMetadataAdto;
import com.albenex.pss.importer.model.AssetResource;
import com.albenex.pss.importer.model.AssetZip;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.download.MediaFileConversionInfo;
import com.albenex.pss.manager.metadata.AuditUserMetadata;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Device;

public class DownloadPipeResourceDetailsAdto {

    public boolean inZip;

    public String zipPath;

    public String zipFilename;

    public String deviceId;

    public PssFileType fileType;

    public MediaFileConversionInfo conversionInfo;

    public long size;

    public String path;

    public String filename;

    public long deviceFileId;

    public boolean original;

    public PssRecoveryMetadataAdto recoveryMetadata;

    public AuditSessionAdto auditSession;

    public boolean isReference;

    public String referenceSourcePath;

    public String referenceRecoveryPath;

    public String referenceRecoveryImportJobSignature;

    public boolean isMultiFileAsset;

    public static DownloadPipeResourceDetailsAdto from(AssetResource resource,
                                                       Device device,
                                                       PssRecoveryMetadataAdto recoveryMetadata,
                                                       AuditSession auditSession) {
        DownloadPipeResourceDetailsAdto details = new DownloadPipeResourceDetailsAdto();
        details.inZip = resource.isInZipContainer();
        // The walk climbs to the nearest AssetZip ancestor. If none is found, zipPath and
        // zipFilename stay null even though inZip is true.
        if (details.inZip) {
            AssetResource parent = resource.getParent();
            while (parent != null) {
                if (parent instanceof AssetZip) {
                    details.zipPath = ((AssetZip) parent).getPathToZipFile().toString();
                    details.zipFilename = parent.getFilename();
                    break;
                }
                parent = parent.getParent();
            }
        }
        // A multi-file asset takes the id of its root's device file, not its own. A plain resource
        // without a device file gets -1.
        if (resource.isMultiFileAsset()) {
            details.deviceFileId = resource.getMultiAssetRoot().getDeviceFile().getId();
            details.isMultiFileAsset = true;
        } else {
            details.deviceFileId = resource.getDeviceFile() != null ? resource.getDeviceFile().getId() : -1L;
        }
        details.original = resource.isOriginalCopyOfConvertedAsset();
        // Without a device, deviceId stays null.
        details.deviceId = device != null ? device.getLongId() : null;
        details.conversionInfo = resource.getMediaConversion();
        details.size = resource.getMetadata().getLong("import-file-size", false);
        details.path = resource.getPath().toString();
        details.filename = resource.getMetadata().getString("import-filename", false);
        // Multi-file assets always get UNKNOWN here, whatever type the resource reports.
        details.fileType = resource.isMultiFileAsset() ? PssFileType.UNKNOWN : resource.getFileType();
        // The three reference fields are filled only for referenced resources; otherwise they stay
        // null and isReference stays false.
        if (resource.isReferencedResource()) {
            details.isReference = true;
            details.referenceSourcePath = resource.getMetadata().getString("import-reference-path", false);
            details.referenceRecoveryPath = resource.getMetadata().getString("import-reference-recovery-path", false);
            details.referenceRecoveryImportJobSignature = resource.getMetadata().getString("import-reference-recovery-signature", false);
        }
        details.recoveryMetadata = recoveryMetadata;
        // A null audit session leaves auditSession null instead of failing.
        if (auditSession != null) {
            details.auditSession = AuditSessionAdto.from(auditSession);
        }
        return details;
    }

    public static class AuditSessionAdto {

        public String client;

        public AuditUserMetadata auditUserMetadata;

        /**
         * Copies the client and wraps the session's user in a new AuditUserMetadata.
         */
        public static AuditSessionAdto from(AuditSession auditSession) {
            AuditSessionAdto adto = new AuditSessionAdto();
            adto.client = auditSession.client;
            adto.auditUserMetadata = new AuditUserMetadata(auditSession.user);
            return adto;
        }

    }
}
