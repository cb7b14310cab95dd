/*
 * Declares the operations of a media import: validating the importing user, collecting files for a
 * profile, creating and starting a job, reserving space, importing files, virus scanning,
 * extracting and updating metadata, computing conversions, post-processing, failing jobs and
 * cleaning up. Most steps receive the ImportManager driving the import. reserveSpace, importFiles
 * and computeRequiredConversion also take an ImportProgressHelper to report progress.
 */
package com.albenex.pss.importer;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.importer.model.AssetResource;
import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.importer.model.ImportTemp;
import com.albenex.pss.importer.opswat.OpswatConfigValidateResult;
import com.albenex.pss.importer.opswat.OpswatScanner;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public interface ImportService {

    PssUserOrGroup validateUser(ImportProfile profile, PssUserOrGroup user);

    /**
     * Like several methods here, declared to throw Throwable, so callers must handle errors as
     * well as exceptions.
     */
    AssetResource filesForProfile(Path root, ImportProfile profile, ImportManager importManager) throws Throwable;

    ImportJob initialiseImport(String title, ImportProfile profile, PssUserOrGroup importer, String deviceSerialNo, boolean isAutomatic, AuditSession auditSession, ImportTemp importTemp) throws Throwable;

    void startProcessing(ImportJob importJob);

    void reserveSpace(ImportJob importJob, List<AssetResource> resources, Device scanner, ImportManager importManager, ImportProgressHelper progressHelper) throws Throwable;

    void importFiles(ImportJob importJob, List<AssetResource> resources, Device scanner, ImportManager importManager, ImportProgressHelper progressHelper) throws Throwable;

    void applyUuidsToImportedMedia(List<AssetResource> resources) throws IOException;

    void updateMetadata(ImportJob importJob, List<AssetResource> resources, ImportManager importManager);

    void antivirusScan(AssetResource resources, ImportManager importManager) throws Throwable;

    OpswatConfigValidateResult validateOpswat();

    OpswatScanner.OpswatConnectionStateInfo getOpswatConnectionState();

    void extractMetadata(AssetResource asset, ImportManager importManager) throws Throwable;

    void mapReferences(AssetResource resource, ImportManager importManager);

    /**
     * Declares ImportManager.ImportError as a checked failure alongside I/O errors and
     * interruption.
     */
    void computeRequiredConversion(AssetResource resource, ImportManager importManager, ImportProgressHelper progressHelper) throws IOException, InterruptedException, ImportManager.ImportError;

    void failImportJob(ImportJob job, Throwable x, ImportManager importManager);

    /**
     * Overload with an extra kill flag; the shorter form leaves that choice to the implementation.
     */
    void failImportJob(ImportJob job, Throwable x, boolean kill, ImportManager importManager);

    void cleanupImports(ImportManager importManager);

    void postProcess(ImportJob importJob, ImportProfile profile, ImportManager importManager) throws IOException, UiBundle.Exception;

    void extractOwnerFromMetadata(ImportJob importJob, ImportManager importManager);

    void shutdown();

    void processTimestamp(ImportJob importJob, List<AssetResource> resources, ImportManager importManager) throws Throwable;

}
