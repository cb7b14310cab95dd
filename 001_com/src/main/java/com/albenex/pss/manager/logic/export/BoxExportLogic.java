package com.albenex.pss.manager.logic.export;

import com.box.sdk.BoxDeveloperEditionAPIConnection;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;
import com.box.sdk.BoxUser;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfileBoxConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implements Box specific logic for integration with the Box export service.
 * See also BoxExporter
 *
 */
public class BoxExportLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();

    /**
     * Files of 50 MiB (52428800 bytes) or more use the Box chunked upload.
     */
    private static final long BOX_LARGE_FILE_SIZE = 50 * 1024 * 1024;

    public BoxExportLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /**
     * Attempt to retrieve the service Account email from Box
     * This is used to inform the user of the account to share the
     * folder for export with.
     *
     * @param config - export profile
     * @return returns the service account
     * @throws BoxExportException if unable to retrieve the service account
     */
    public String getServiceAccountEmail(ExportProfileBoxConfig config) throws IOException {
        String serviceAccountEmail;
        try {
            try (BoxSession boxSession = new BoxSession(logic)) {
                BoxDeveloperEditionAPIConnection client = boxSession.startSession(config);

                // Get the service account details, then log them out of box
                BoxUser serviceAccountUser = BoxUser.getCurrentUser(client);
                BoxUser.Info serviceAccountInfo = serviceAccountUser.getInfo(new String[]{"login"});
                serviceAccountEmail = serviceAccountInfo.getLogin();
            }
        } catch (BoxExportException e) {
            LOG.error(e, "Failed to retrieve service account email from Box");
            throw e;
        }

        return serviceAccountEmail;
    }

    /**
     * Copies a {@link File} to the folder in Box. This method
     * opens a stream for the file and calls {@link #copyStreamToExportDir(BoxDeveloperEditionAPIConnection, ExportJob, InputStream, String, String, Long)}
     *
     * @param client
     *            - open connection to Box
     * @param job
     *            - associated export job
     * @param f
     *            - the file to copy
     * @param targetFileName
     *            - relative path of the file to create
     *
     * @throws IOException
     * @throws InterruptedException
     */
    public void copyFileToExportDir(BoxDeveloperEditionAPIConnection client, ExportJob job, File f, String targetFileName) throws IOException, InterruptedException {
        // The SHA-1 is computed first so it can be compared with Box's own file hash, letting an
        // identical file skip upload.
        String fileHash = DigestController.createSha1Digest(f);
        try (FileInputStream stream = new FileInputStream(f)) {
            copyStreamToExportDir(client, job, stream, targetFileName, fileHash, f.length());
        }
    }

    // Method is extracted so stubs can be made to replace the Box folder object
    BoxFolder instantiateBoxFolder(BoxDeveloperEditionAPIConnection client, String folderId) {
        return new BoxFolder(client, folderId);
    }

    /**
     * Copies a {@link InputStream} to the folder in Box
     * <p>
     * Note it's possible for a Box folder to store more than one file of the same name,
     * so there is some checking in to avoid duplicating files
     *
     * @param client
     *            - open connection to Box
     * @param job
     *            - associated export job
     * @param stream
     *            - the stream to copy
     * @param targetFileName
     *            - path of the file to create
     * @param fileHash
     *            - sha1 hash of the stream
     *
     * @throws IOException
     * @throws InterruptedException
     */
    public void copyStreamToExportDir(BoxDeveloperEditionAPIConnection client, ExportJob job, InputStream stream, String targetFileName, String fileHash) throws IOException, InterruptedException {
        // The file length is unknown (or inaccurate), so we cannot determine if it is a big file
        copyStreamToExportDir(client, job, stream, targetFileName, fileHash, null);
    }

    /**
     *
     * Copies a {@link InputStream} to the folder in Box
     * <p>
     * Note it's possible for a Box folder to store more than one file of the same name,
     * so there is some checking in to avoid duplicating files
     *
     * @param client
     *            - open connection to Box
     * @param job
     *            - associated export job
     * @param stream
     *            - the stream to copy
     * @param targetFileName
     *            - path of the file to create
     * @param fileHash
     *            - sha1 hash of the stream
     * @param fileSize
     *            - the size of the file in the stream (may be null)
     *
     * @throws IOException
     * @throws InterruptedException
     */
    public void copyStreamToExportDir(BoxDeveloperEditionAPIConnection client, ExportJob job, InputStream stream, String targetFileName, String fileHash, Long fileSize) throws IOException, InterruptedException {
        ExportProfileBoxConfig config = job.getProfile().asBoxConfig();

        BoxFolder parentFolder = instantiateBoxFolder(client, config.boxFolderId);
        BoxFolder targetFolder;

        // Without filename templates, files are placed in a folder named after the job signature
        if (job.getProfile().getConvertedFootageTemplate().useTemplateForFilename ||
                job.getProfile().getOriginalFootageTemplate().useTemplateForFilename ||
                job.getProfile().getExportMetadataTemplate().useTemplateForFilename) {
            targetFolder = parentFolder;
        } else {
            targetFolder = findOrCreateFolder(job.getSignature(), parentFolder);
        }

        String fileName = targetFileName;

        // With createIfNotFound set to true, resolveFile never returns null, so the check that
        // follows only guards against future changes.
        BoxFileLocation fileLocation = resolveFile(fileName, targetFolder, true);
        if (fileLocation != null) {
            targetFolder = fileLocation.parentFolder;
            fileName = fileLocation.fileName;
        }

        boolean doUpload = shouldUploadFile(job, fileName, targetFileName, fileHash, targetFolder);

        if (doUpload) {
            LOG.info(String.format("Creating file %s in Box", fileName));
            // A null size, as passed by the five-argument overload, always takes the plain upload
            // path.
            if (fileSize != null && fileSize >= BOX_LARGE_FILE_SIZE) {
                targetFolder.uploadLargeFile(stream, fileName, fileSize);
            } else {
                targetFolder.uploadFile(stream, fileName);
            }
        }
    }

    /**
     * Determines whether we should upload the target file, and inform the uploader
     * whether errors should be suppressed if the file already exists
     * <p>
     * Note: When we are building a folder structure based on the dynamic options, there's the possibility
     * (especially when we enable partial refresh) for files to exist in the correct location and if desired
     * we just shouldn't overwrite them
     *
     * @param job
     * @param fileName - filename without path
     * @param fullTargetFileName - full filename to file, including name
     * @param fileHash - sha1 hash of the file
     * @param targetFolder - the Box folder to associate the file
     * @return true if we should upload the file
     * @throws IOException
     */
    boolean shouldUploadFile(ExportJob job, String fileName, String fullTargetFileName, String fileHash, BoxFolder targetFolder) throws IOException {
        boolean doUpload = true;

        Iterable<BoxItem.Info> childItems = targetFolder.getChildren("date", BoxFolder.SortDirection.DESC);
        for (BoxItem.Info item : childItems) {
            if (item instanceof BoxFile.Info tmpFile) {
                if (StringUtil.areEqualIgnoringCase(tmpFile.getName(), fileName)) {
                    if (StringUtil.areEqual(tmpFile.getSha1(), fileHash)) {
                        // If we find a file matching name and hash then skip the upload
                        LOG.info("File already exists in Box.");
                        doUpload = false;
                        break;
                    } else {
                        // If we find a file matching name, but have a different hash
                        // then we should overwrite, or throw if overwrite option is not set
                        // and the job is new
                        if (!job.getProfile().getOverwriteExistingFiles() && !job.hasExportFile(fullTargetFileName)) {
                            throw new IOException("Target file already exists : " + fullTargetFileName);
                        } else {
                            LOG.info("Matching file name in Box, but wrong content. Deleting conflicting file.");
                            BoxFile file = tmpFile.getResource();
                            file.delete();
                            break;
                        }
                    }
                }
            }

        }

        return doUpload;
    }

    /**
     * Finds or creates a folder from the specified name, and under the provided parent
     *
     * @param folderName
     *            - the name of the folder to find
     * @param parentFolder
     *            - optional - the folder under which to look for the above folder
     * @return the found or created folder
     */
    public BoxFolder findOrCreateFolder(String folderName, BoxFolder parentFolder) {

        BoxFolder targetFolder = findFolder(folderName, parentFolder);
        if (targetFolder == null) {
            LOG.info(String.format("Creating folder %s in Box", folderName));

            // A null parentFolder throws here, because findFolder returns null without searching.
            var parentFolderInfo = parentFolder.createFolder(folderName);

            targetFolder = parentFolderInfo.getResource();
        }

        return targetFolder;
    }

    /**
     * Attempt to find a folder with the provided name.
     *
     * @param folderName
     *            - the name of the folder to find
     * @param parentFolder
     *            - optional - the folder under which to look for the above folder
     * @return the found folder or null
     */
    public BoxFolder findFolder(String folderName, BoxFolder parentFolder) {

        BoxFolder.Info folderInfo = null;

        if (parentFolder != null) {

            // This lists every child of the folder, so the cost grows with the folder's size.
            Iterable<BoxItem.Info> childItems = parentFolder.getChildren("date", BoxFolder.SortDirection.DESC);
            for (BoxItem.Info item : childItems) {
                if (item instanceof BoxFolder.Info tmpFolder) {
                    if (StringUtil.areEqualIgnoringCase(tmpFolder.getName(), folderName)) {
                        folderInfo = tmpFolder;
                        break;
                    }
                }
            }
        }

        if (folderInfo != null) {
            return folderInfo.getResource();
        }

        return null;
    }

    static class BoxFileLocation {
        final BoxFolder parentFolder;
        final String fileName;

        public BoxFileLocation(String fileName, BoxFolder parentFolder) {
            this.fileName = fileName;
            this.parentFolder = parentFolder;
        }
    }

    /**
     * Verifies or creates the full directory/filename path for the target filename
     *
     * @param fileName path/to/some/file.mp4
     * @param parentFolder - optional the parentFolder if we are searching below an existing folder
     * @param createIfNotFound - whether to create the directory structure if it doesn't exist
     * @return the folder and bare file name, or null if a folder on the path was not found
     */
    BoxFileLocation resolveFile(String fileName, BoxFolder parentFolder, boolean createIfNotFound) {

        // allow user to specify a file path e.g top1/sub/folder/final.mp4
        if (StringUtil.contains(fileName, '/', '\\')) {
            String[] directoryPaths = StringUtil.split(fileName, "\\/");
            for (int i = 0; i < directoryPaths.length; i++) {
                // Segments are trimmed, so " a / b.mp4" resolves to folder "a" and file "b.mp4".
                fileName = directoryPaths[i].trim();
                if (i + 1 < directoryPaths.length) {
                    if (createIfNotFound) {
                        parentFolder = findOrCreateFolder(fileName, parentFolder);
                    } else {
                        parentFolder = findFolder(fileName, parentFolder);
                        if (parentFolder == null) {
                            return null;
                        }
                    }
                }
            }
        }

        return new BoxFileLocation(fileName, parentFolder);
    }

    /**
     * Deletes the specified file from Box.
     *
     * @param client the Box API client
     * @param job the current job
     * @param targetFileName
     *            - full filepath of file to delete
     *
     * @throws IOException
     */
    public void deleteTargetFile(BoxDeveloperEditionAPIConnection client, ExportJob job, String targetFileName) throws IOException {
        // Get the parent folder (the root folder that is configured in the job profile)
        ExportProfileBoxConfig config = job.getProfile().asBoxConfig();
        BoxFolder parentFolder = instantiateBoxFolder(client, config.boxFolderId);
        BoxFolder targetFolder;

        // Resolve the export folder (where all files are placed in)
        // if the template is being used this will be the root folder,
        // if not then the folder is named after the job signature
        if (job.getProfile().getConvertedFootageTemplate().useTemplateForFilename ||
                job.getProfile().getOriginalFootageTemplate().useTemplateForFilename ||
                job.getProfile().getExportMetadataTemplate().useTemplateForFilename) {
            targetFolder = parentFolder;
        } else {
            // Only looks the folder up and never creates it, so a delete cannot create folders.
            targetFolder = findFolder(job.getSignature(), parentFolder);
        }

        // Bail out if there is no target folder
        if (targetFolder == null) {
            return;
        }

        // Find desired file, resolving any subfolders of the file name
        BoxFileLocation fileLocation = resolveFile(targetFileName, targetFolder, false);

        // Bail out if there is no file to delete
        if (fileLocation == null) {
            return;
        }

        boolean deleted = false;

        Iterable<BoxItem.Info> childItems = fileLocation.parentFolder.getChildren("date", BoxFolder.SortDirection.DESC);
        // Loop through all files in this folder and delete the requested file
        for (BoxItem.Info item : childItems) {
            if (item instanceof BoxFile.Info tmpFile) {
                // Deletes only the first match regardless of case, even when Box holds several
                // files with the same name.
                if (StringUtil.areEqualIgnoringCase(tmpFile.getName(), fileLocation.fileName)) {
                    BoxFile file = tmpFile.getResource();
                    file.delete();
                    deleted = true;
                    break;
                }
            }
        }

        if (deleted) {
            LOG.info("Deleted file : %s", targetFileName);
        }
    }
}
