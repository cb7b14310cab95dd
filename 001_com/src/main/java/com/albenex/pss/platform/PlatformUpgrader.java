/*
 * Prepares a firmware upgrade that completes after a reboot, in one of two modes chosen by the
 * request. With no image file name it fetches the image header, the changed packages, the EFI
 * kernels and the upgrade script into a fresh temporary directory. Otherwise it checks the hashes
 * of a local image and a local verification tool, then extracts the upgrade script from the image.
 * In both modes the image's package tags are compared with the installed .pkg files, and
 * preparation stops early when nothing would change. The caller then reads the restart script and
 * arguments produced by the most recent upgrade call.
 */
package com.albenex.pss.platform;

import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.DeviceImage.DeviceImageType;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFileLoadMode;
import com.albenex.pss.manager.model.deviceImages.AlbenexDeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.ImageType;
import com.albenex.pss.manager.model.deviceImages.InvalidImageException;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.platform.changes.FirmwareUpgrade;
import com.albenex.pss.util.ContextLogger;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetch, verify and install system upgrade
 */
public class PlatformUpgrader {
    private static final Log LOG = Log.makeLog();
    
    /**
     * Only consulted when the platform has no package directory: a dry run then treats the
     * platform as having no installed packages instead of failing.
     */
    private boolean dryRun;
    private ContextLogger logger;
    private PlatformResourceAccessor resourceAccessor;
    private PlatformOutputProcessor outputProcessor;
    
    /**
     * Outputs of upgrade, left unset when no upgrade is needed; restartArgs is assigned before the
     * package comparison, so it can be set even when restartScript is not.
     */
    private File restartScript;
    private String[] restartArgs;
    
    /**
     * Lets fetchFile stream any remote resource into a file it opens, so each call site only
     * supplies the accessor call as a lambda.
     */
    private interface Fetcher {
        void fetch(OutputStream os) throws IOException;
    }
    
    
    public PlatformUpgrader(boolean dryRun, ContextLogger logger, PlatformResourceAccessor resourceAccessor, PlatformOutputProcessor outputProcessor) {
        this.dryRun           = dryRun;
        this.logger           = logger;
        this.resourceAccessor = resourceAccessor;
        this.outputProcessor  = outputProcessor;
    }
    
    
    /**
     * Validation failures here are thrown as java.lang.Error, so callers catching Exception will
     * not intercept them; the finally block still runs for them.
     */
    public void upgrade(FirmwareUpgrade request) throws IOException, InvalidImageException {
        if (request.imageType!=DeviceImageType.edge_controller) {
            throw new Error("Unsupported image type: "+request.imageType);
        }
        
        // Set up temporary directory
        File tmpDir = Files.createTempDirectory("ec-upgrade-parts").toFile();
        // Set only after the inner method returns, including its early "not required" return, so
        // the temporary directory is kept in both of those cases.
        boolean okay = false;
        try {
            // Fetch and verify requested image
            upgrade(request,tmpDir);
            okay = true;
        }
        finally {
            // On any failure the partially fetched parts are discarded and a failure status is
            // reported before the throwable propagates.
            if (!okay) {
                reportStatus("Upgrade failed");
                IoUtil.deleteDir(tmpDir);
            }
        }
    }
    
    /**
     * Step order matters: the header check and restart arguments come first, then the package
     * comparison, which can return early, and only then the kernel and script fetches.
     */
    private void upgrade(FirmwareUpgrade request, File tmpDir) throws IOException, InvalidImageException {
        // Fetch and verify image header
        File imgFile;
        DeviceImageFileLoadMode loadMode;
        // Fetch mode is chosen purely by the absence of a local image file name; imgSha256 and the
        // verification tool fields are ignored in this mode.
        boolean fetch = (request.imgFileName==null);
        if (fetch) {
            reportStatus("Fetching image header");
            imgFile  = fetchFile(new File(tmpDir,"header"),os -> resourceAccessor.getUpgradeImageHeader(os,request.imageType,request.imageId));
            // Only the header is downloaded in fetch mode, so it is loaded as a header, not as a
            // full image.
            loadMode = DeviceImageFileLoadMode.HEADER_ALLOW_UNKNOWN;
        }
        else {
            reportStatus("Verifying image");
            imgFile  = verifyFileHash(request.imgFileName,request.imgSha256);
            // The local file is the full image, so its header is read from the full-image layout.
            loadMode = DeviceImageFileLoadMode.HEADER_OF_FULL_IMG_ALLOW_UNKNOWN;
        }
        AlbenexDeviceImageFile img = checkImageHeader(request.imageType,request.imageId,imgFile,loadMode);
        
        // Setup image verification and upgrade commands for restart script
        if (fetch) {
            // In fetch mode the restart script is pointed at the directory of fetched parts.
            restartArgs = new String[]{
                    "--srcdir",tmpDir.getAbsolutePath()
            };
        }
        else {
            // The verification tool must pass the same hash check as the image and also be
            // executable, otherwise an Error is thrown.
            File verify = verifyFileHash(request.verifyimgFileName,request.verifyimgSha256);
            if (!Files.isExecutable(verify.toPath())) {
                throw new Error("Image verification tool is not executable: "+verify);
            }
            restartArgs = new String[]{
                    "--img",imgFile.getAbsolutePath(),
                    verify.getAbsolutePath()
            };
        }
        
        // Get installed packages to compare to requested
        Map<String,PlatformPackage> pkgs = listInstalledPackages();
        
        // Compare required packages with those currently installed
        boolean upgradeRequired = false;
        // getRequiredPackages runs first and unconditionally because it removes every image
        // package from pkgs; whatever remains afterwards is what listDeletedPackages treats as
        // removals.
        if (getRequiredPackages(img,pkgs,fetch,tmpDir)) {
            upgradeRequired = true;
        }
        // Example: installed {a,b,c} and image {a,d}: d makes the first call return true, and b
        // and c remain in pkgs, so this call also returns true.
        if (listDeletedPackages(pkgs)) {
            upgradeRequired = true;
        }
        // Neither installs nor removals were found, so no kernel or script is fetched and
        // restartScript stays unset.
        if (!upgradeRequired) {
            logger.info("Already running firmware equivalent to requested version: "+img.getVersion());
            reportStatus("Upgrade not required");
            return;
        }
        
        // Fetch kernels
        if (fetch) {
            // Kernels are not fetched in local mode; only the script is extracted from the image.
            getKernels(img,tmpDir);
        }
        
        // Fetch or copy upgrade script
        File script = new File(tmpDir,"upgrade");
        if (fetch) {
            reportStatus("Fetching upgrade script");
            // The script is fetched into tmpDir/upgrade and becomes the file returned by
            // getRestartScript.
            restartScript = fetchFile(script,os -> resourceAccessor.getUpgradeSubImage(os,img.getFileType(),img.getId(),ImageType.script,"upgrade"));
        }
        else {
            reportStatus("Copying upgrade script");
            // Extracts the script subimage from the local image into tmpDir/upgrade.
            restartScript = copyUpgradeScript(imgFile,script);
        }
        logger.info("Upgrade preparation complete - system will reboot to perform upgrade");
        reportStatus("Restarting");
    }
    
    /**
     * Every progress message goes out as an upgrade_progress status through the output processor.
     */
    private void reportStatus(String desc) {
        PlatformChangeStatus status = new PlatformChangeStatus();
        status.type = PlatformChangeStatusType.upgrade_progress;
        status.desc = desc;
        outputProcessor.reportStatus(status);
    }
    
    /**
     * The stream is closed by try-with-resources before the file is returned; if the fetch throws,
     * the partial file stays in tmpDir, which the public upgrade deletes.
     */
    private File fetchFile(File tmpFile, Fetcher fetcher) throws IOException {
        try (FileOutputStream os = new FileOutputStream(tmpFile)) {
            fetcher.fetch(os);
            return tmpFile;
        }
    }
    
    /**
     * Files.createFile fails if the file already exists, so each tag's marker is created once in a
     * fresh directory.
     */
    private File touchFile(File tmpFile) throws IOException {
        Files.createFile(tmpFile.toPath());
        return tmpFile;
    }
    
    /**
     * The match is exact string equality, so the expected value must be in the same textual form
     * that the digest helper produces; a null expected hash always mismatches.
     */
    private File verifyFileHash(String fileName, String sha256) throws IOException {
        File file = resourceAccessor.getFile(fileName);
        String calculated = DigestController.createSha256Digest(file);
        if (!calculated.equals(sha256)) {
            throw new Error("Firmware file \""+fileName+"\" SHA-256 hash mismatch. Expected "+sha256+", calculated "+calculated);
        }
        return file;
    }
    
    /**
     * Checks in order that the file type and ID match the request and that the current hardware
     * revision is one the image lists; the first failing check throws an Error.
     */
    private AlbenexDeviceImageFile checkImageHeader(DeviceImageType type, String id, File file, DeviceImageFileLoadMode loadMode) throws IOException, InvalidImageException {
        // Load and validate image header
        DeviceImageFile dimg = DeviceImageFile.create(file,null,loadMode);
        if (type!=dimg.getFileType()) {
            throw new Error("Image type mismatch. Requested "+type+", got "+dimg.getFileType());
        }
        // The cast assumes an edge controller image file always loads as an AlbenexDeviceImageFile.
        AlbenexDeviceImageFile img = (AlbenexDeviceImageFile)dimg;
        if (!id.equals(img.getId())) {
            throw new Error("Image ID mismatch. Requested "+id+", got "+img.getId());
        }
        
        // Check hardware is compatible
        String hwRev = OsUtil.getPlatformHardwareRevision();
        // An unknown hardware revision (null) is treated as incompatible and reported as "Expected
        // null".
        if ((hwRev!=null)&&(img.matchHwRevision(hwRev))) {
            return img;
        }
        throw new Error(String.format("Image hardware revision mismatch. Expected %s, got %s",hwRev,StringUtil.cList(img.getHwRevisions())));
    }
    
    /**
     * Maps each readable .pkg file in the platform package directory to its tag; the returned
     * HashMap is mutated by the later comparison steps.
     */
    private Map<String,PlatformPackage> listInstalledPackages() throws IOException {
        File pkgDir = OsUtil.getPlatformPkgDir();
        if (pkgDir==null) {
            if (dryRun) {
                LOG.warn("Pretending no packages installed for dry-run on non-managed platform");
                return Collections.emptyMap();
            }
            throw new Error("Cannot upgrade non-managed platform");
        }
        
        Map<String,PlatformPackage> pkgs = new HashMap<>();
        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(pkgDir.toPath())) {
            for (Path p: dirStream) {
                if (p.toString().endsWith(".pkg")) {
                    try {
                        PlatformPackage pkg = new PlatformPackage(p.toFile());
                        // A duplicate tag throws an Error, which is not an Exception, so it
                        // escapes the catch below and aborts the whole listing.
                        boolean added = (pkgs.put(pkg.getTag(),pkg)==null);
                        if (!added) {
                            throw new Error("Duplicate packages found!");
                        }
                    }
                    catch (Exception e) {
                        // Packages that fail to load are logged and left out, so their tags count
                        // as not installed and would be installed again if the image lists them.
                        LOG.error(e,"Ignoring unreadable package file: %s",p);
                    }
                }
            }
        }
        return pkgs;
    }
    
    /**
     * In fetch mode each image package tag gets a file tmpDir/pkg/<tag>.cpio.xz: a fetched archive
     * if the tag is not installed, or an empty marker if it already is.
     */
    private boolean getRequiredPackages(AlbenexDeviceImageFile img, Map<String,PlatformPackage> pkgs, boolean fetch, File tmpDir) throws IOException {
        boolean changesRequired = false;
        File pkgDir = null;
        if (fetch) {
            // Make package file directory
            pkgDir = new File(tmpDir,"pkg");
            Files.createDirectory(pkgDir.toPath());
        }
        
        // Find packages that are involved in the upgrade
        for (String tag: img.getSubimgTags(ImageType.pkg)) {
            File pkg = null;
            if (fetch) {
                pkg = new File(pkgDir,tag+".cpio.xz");
            }
            
            // Removing the tag here is what leaves only packages absent from the image in pkgs for
            // listDeletedPackages.
            if (pkgs.remove(tag)==null) {
                // Package will be installed
                changesRequired = true;
                logger.info("Package will be installed: "+tag);
                
                if (fetch) {
                    // Get package file
                    reportStatus("Fetching package: "+tag);
                    fetchFile(pkg,os -> resourceAccessor.getUpgradeSubImage(os,img.getFileType(),img.getId(),ImageType.pkg,tag));
                }
            }
            else {
                if (fetch) {
                    // Create a package file of zero length to denote no need to install
                    touchFile(pkg);
                }
            }
        }
        
        return changesRequired;
    }
    
    /**
     * Logs each package left over from getRequiredPackages and reports whether any remain.
     */
    private boolean listDeletedPackages(Map<String,PlatformPackage> pkgs) {
        boolean changesRequired = !pkgs.isEmpty();
        for (PlatformPackage pkg: pkgs.values()) {
            logger.info("Package will be removed: "+pkg);
        }
        return changesRequired;
    }
    
    /**
     * Only EFI platforms are handled: each efi subimage tag is fetched to tmpDir/efi/<tag>.efi;
     * any other platform throws UnsupportedOperationException.
     */
    private void getKernels(AlbenexDeviceImageFile img, File tmpDir) throws IOException {
        if (OsUtil.isPlatformEFI()) {
            // Create efi dir
            File efiDir = null;
            efiDir = new File(tmpDir,"efi");
            Files.createDirectory(efiDir.toPath());
            
            // Fetch efi kernels
            for (String tag: img.getSubimgTags(ImageType.efi)) {
                reportStatus("Fetching kernel: "+tag);
                fetchFile(new File(efiDir,tag+".efi"),os -> resourceAccessor.getUpgradeSubImage(os,img.getFileType(),img.getId(),ImageType.efi,tag));
            }
        }
        else {
            throw new UnsupportedOperationException("Upgrade of non-EFI systems not implemented");
        }
    }
    
    /**
     * The image stays locked while it is fully loaded and its script read; the streams close
     * before the lock is released, and data is copied in 4096-byte chunks.
     */
    private File copyUpgradeScript(File imgFile, File script) throws IOException, InvalidImageException {
        try (LockedFileStoreFile lockedImg = LockedFileStoreFile.createLocal(imgFile)) {
            // Verify image content
            DeviceImageFile dif = DeviceImageFile.create(imgFile,null,DeviceImageFileLoadMode.FULL_ALLOW_UNKNOWN);
            
            // Get upgrade script image
            try (   InputStream  is = ((AlbenexDeviceImageFile)dif).getData(ImageType.script,"upgrade").read(lockedImg);
                    OutputStream os = new FileOutputStream(script) ) {
                // Extract script
                IoUtil.copyInputStreamToOutputStream(is,os,4096);
                return script;
            }
        }
    }
    
    
    /**
     * Null until an upgrade call has prepared a restart.
     */
    public File getRestartScript() {
        return restartScript;
    }
    
    public String[] getRestartArgs() {
        return restartArgs;
    }
}
