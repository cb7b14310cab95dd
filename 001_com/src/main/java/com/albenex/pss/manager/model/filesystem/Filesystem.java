package com.albenex.pss.manager.model.filesystem;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.clientserver.ServiceResource;
import com.albenex.pss.manager.logic.filestore.FileStoreFileSystemDriver;
import com.albenex.pss.manager.logic.filestore.FileStoreValidator;
import com.albenex.pss.manager.model.SessionLock;
import com.albenex.pss.manager.model.validation.ValidationResult;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.PssLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Owns the infrastructure directory, the temp and resource folders under it, and the map of
 * service file resources. The resource methods share one monitor through synchronized.
 */
public class Filesystem {
    
    private static final Log LOG = Log.makeLog();
    
    public static final String PSS_FILESYSTEM_MARKER = "_PSS_filesystem";
    
    /*  **************************************************************************************************************
    
        Folders hold various types of files.
        FileSpace is either a special folder somewhere in the root FileStore, or it is an external folder.
       
    */      
    
    // File Spaces are like special directories within the root file store directory.
    public enum FileSpaceCategory {
        FOOTAGE , EXPORTS, XXX_INFRASTRUCTURE, XXX_VDS, XXX_TASKS, REPORTS, BACKUPS, XXX_ATTACHMENTS, RESOURCES, REPORT_AUTO_COPY, IMPORT_TEMP ;
        
        public static final FileSpaceCategory[] INITIAL = { RESOURCES } ;
        /**
         * ALL leaves out the XXX_ categories and REPORT_AUTO_COPY, so code that walks ALL never
         * sees those values.
         */
        public static final FileSpaceCategory[] ALL = { FOOTAGE, EXPORTS, REPORTS, BACKUPS, RESOURCES, IMPORT_TEMP } ;
        
        /**
         * The default folder is the lower-cased enum name under the app data dir, e.g. IMPORT_TEMP
         * becomes "import_temp". Locale.ROOT keeps the result the same under any default locale.
         */
        public File defaultDir( File appDataDir ) { return new File( appDataDir, this.name().toLowerCase(Locale.ROOT) ) ; }
        /**
         * IMPORT_TEMP is hidden only while the asset import feature is not licensed. Every other
         * category is always visible.
         */
        public boolean isHidden() { return this == IMPORT_TEMP && !PssOptionalFeature.hasAssetImport(); }
        /**
         * REPORT_AUTO_COPY is the only category skipped by storage checks, and the only one
         * treated as unmanaged.
         */
        public boolean shouldCheckStorage() { return this != REPORT_AUTO_COPY; }
        public boolean isUnmanaged() { return this == REPORT_AUTO_COPY; }
    }
    
    // Parent locations for the above file spaces
    private File defaultFileSpaceParentDir;
    
    // Location specific directories in the root file store directory. 
    private File infrastructureDir;
    
    // == INITIALISATION ==
    
    public ValidationResult initialise( File infrastructureDir, File defaultFileSpaceParentDir, String customExportPath ) {
        // This is stored before the infrastructure dir is validated, so it is set even when
        // validation fails.
        this.defaultFileSpaceParentDir = defaultFileSpaceParentDir;
        if ( customExportPath != null ) {
            // A custom export path is created at once. If it cannot be made, IllegalStateException
            // escapes from initialise.
            customExportDir = checkDirExists( new File( customExportPath ) ) ;
        }
        return initialiseInfrastructureDir( infrastructureDir );
    }
    
    public File getDefaultFileSpaceParentDir() { return defaultFileSpaceParentDir; }

    private ValidationResult initialiseInfrastructureDir( File dir  ) {
        // infrastructureDir stays null unless the driver validation succeeds. Getters that build
        // paths on it rely on initialise having succeeded first.
        ValidationResult result = FileStoreValidator.validateDriver(new FileStoreFileSystemDriver(dir, null, 8192, true),
                                                                    null, true, true, false);
        if ( result.isSuccess() ) {
            this.infrastructureDir = dir;
            // Runs only after infrastructureDir is assigned, because the legacy logs path is
            // resolved against it.
            initialiseLegacyLoggingDir();
        }
        return result;
    }
           
    private File customExportDir;

    
    // = Resources =
    
    // These are special purpose filespaces used to return data objects by resource id.
    
    private Map<String,ServiceResource.ServiceFileResource> serviceFileResources = new HashMap<>();
    
    /**
     * The resources folder is created on demand, so the first resource works on a fresh store.
     */
    private File getResourceFile( String signature ) throws IOException {
        File folder = getResourcesDir() ;
        mkdirs( folder ) ;
        return new File( folder, signature ) ;
    }
    
    public synchronized ServiceResource.ServiceFileResource createServiceFileResource( String name, File file ) throws IOException {
        ServiceResource.ServiceFileResource resource ;
        String signature = null ;
        // Loops until a signature is not in the map and, when the file is generated here, no file
        // of that name exists on disk.
        while( signature == null ) {
            // Generate random signature and check it
            String s = ServiceResource.createServiceResourceSignature();
            if ( !serviceFileResources.containsKey( s ) ) {
                if ( file == null ) {
                    // If there isn't already a file then map a new one
                    file = getResourceFile( s );
                    if ( !file.exists() ) {
                        // Got an unused file signature
                        signature = s ; // to exit loop
                        // A generated file is removed on JVM exit. A file supplied by the caller
                        // is never marked for deletion.
                        file.deleteOnExit(); // Clean up on exit
                    }
                    // else repeat loop and make new random signature
                }
                else {
                    // Caller supplied file - only the signature needs to be unique
                    signature = s;
                }
            }
            // else repeat loop and make new random signature
        }
        // Register temp server resource
        resource = new ServiceResource.ServiceFileResource( signature, name, file );
        serviceFileResources.put( signature, resource );
        LOG.info( "Created %s", resource );
        return resource;
    }


    /**
     * Throws NullPointerException when the signature is not registered, since get returns null.
     * The name parameter is not used.
     */
    public synchronized ServiceResource.ServiceFileResource findServiceFileResource( String signature, String name, boolean mustExist ) {
        ServiceResource.ServiceFileResource resource = serviceFileResources.get( signature );
        File file = resource.getFile();
        if ( mustExist && !file.exists() ) {
                // Returns null only when mustExist is set and the backing file has gone.
                LOG.error( "findServiceResource - no file for ServiceFileResource: " + file ) ;
            // File deleted or something wrong with ServiceFileResource
            return null;
        }
        return resource;
    }

    public synchronized ServiceResource.ServiceResourceChunk getServiceResourceChunk( ServiceResource.ServiceFileResource serviceResource, int offset, int length ) {
    // Return a byte[] from this serviceResource, starting at an offset of the underlying file.
    // Always return a result - error details returned via the chunk object if necessary.
        File file = serviceResource.getFile();
        if ( !file.exists() ) {
            return ServiceResource.ServiceResourceChunk.makeFail( "No file found for service resource: %s", serviceResource.getSignature() ) ;
        }
        long fileLength = file.length();
        // An offset equal to the file length passes this check and gives an empty chunk of 0
        // bytes.
        if ( fileLength < offset ) {
            return ServiceResource.ServiceResourceChunk.makeFail( "OutOfRange - offset=%s, file length=%s", offset, fileLength ) ;
        }
        InputStream is = null;
        try {
        try {
            // Try to open the file and fill chunk byte array
            is = new com.albenex.pss.util.FileInputStream( file );
            // Clamps to the bytes left after the offset. For example, a 100-byte file read at
            // offset 90 with length 50 gives 10 bytes.
            long maxBytes = Math.min( length, file.length() - offset );
            byte[] data = IoUtil.readBytes( (int) maxBytes, is, offset, true );
            // A chunk read from offset 0 is flagged as the first chunk.
            return new ServiceResource.ServiceResourceChunk(data, (int)maxBytes, offset == 0);
        }
        catch ( IOException iox ) {
            LOG.error( iox, "Error reading bytes from %s", serviceResource );
            return ServiceResource.ServiceResourceChunk.makeFail( "Error reading bytes from serviceResource: %s", serviceResource.getSignature() ) ;
            
        }
        } finally { IoUtil.close( is ) ; }
    }
    
    public synchronized void appendServiceResourceChunk( ServiceResource.ServiceFileResource serviceResource, ServiceResource.ServiceResourceChunk chunk ) throws IOException {
   // Append a byte[] to this serviceResource.
        File file = serviceResource.getFile();
        // The first chunk truncates the file. Every later chunk is appended, so chunks must arrive
        // in order.
        OutputStream os = new com.albenex.pss.util.FileOutputStream( file, !chunk.isFirst() ) ;
        try {
            os.write( chunk.getData(), 0, chunk.getBytes() );
        }
        finally { IoUtil.close( os ); }
    }
    
    // NB: The same resource should NOT be deleted twice otherwise it may delete another file with the same file spec.
    public synchronized void deleteServiceResource( ServiceResource.ServiceFileResource serviceResource, boolean deleteFile ) {
        File file = serviceResource.getFile();
        if ( deleteFile && file.exists() ) {
            if ( file.delete() ) {
                LOG.info(  "Deleted %s", serviceResource ) ;
            }
            else {
                LOG.error( "Error deleting %s", serviceResource ) ;
            }
        }
        else {
            // This warning is also logged when deleteFile is false, even though the file exists.
            LOG.warn( "No file to delete for %s", serviceResource ) ;
        }      
        // Remove it from map as soon as it is deleted
        serviceFileResources.remove( serviceResource.getSignature() );
    }
    
    
    // = Temp Files =
    
    public File getAppTempDir() {
        File temp = new File( infrastructureDir, TEMP_DIR_NAME ) ;
        // Every call creates the temp folder if it is missing, and throws IllegalStateException if
        // that fails.
        return checkDirExists( temp ) ;
    }
    
    public File getTempExportDir() {
        // A custom export dir set in initialise replaces the app temp dir for exports.
        if ( customExportDir != null ) {
            return customExportDir ;
        }
        return getAppTempDir() ;
    }

    public File getDownloadTempDir() throws IOException {
        return checkDirIsValid( new File( getAppTempDir(), DOWNLOAD_DIR_NAME ) );
    }

    private File checkDirExists(File dir) {
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("Failed to create directory " + dir.getPath());
        }
        return dir ;
    }
    
    private File checkDirIsValid(File dir) throws IOException {
        // Unlike checkDirExists, this also fails when the path exists but is a plain file, as long
        // as mkdirs then fails. It throws a checked IOException.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Failed to make temporary directory " + dir);
        }
        return dir;
    }

    public void purgeAppTempDir( Collection<String> preserveFolderNames ) {
        for ( File f : IoUtil.listSubdirs( getAppTempDir() ) ) {
            // Any subfolder whose name is not in the preserve set is deleted with all its
            // contents. An empty set clears every subfolder.
            if ( !preserveFolderNames.contains( f.getName() ) ) {
                if ( IoUtil.deleteDir( f ) ) {
                    LOG.info( "Deleted unused tmp folder %s", f.getName() );
                }
                else {
                    LOG.info( "Failed to deleted unused tmp folder %s", f.getName() );
                }
            }
        }
    }

    public File getVdsExportTempDir() {
        File temp = new File( infrastructureDir, VDS_EXPORT_TEMP_DIR_NAME ) ;
        if (!temp.exists() && !temp.mkdirs()) {
            throw new IllegalStateException("Failed to create directory " + temp.getPath());
        }
        return temp;
    }

    public void purgeVdsExportTempDir( Collection<String> preserveFolderNames ) {
        for ( File f : IoUtil.listSubdirs( getVdsExportTempDir() ) ) {
            if ( !preserveFolderNames.contains( f.getName() ) ) {
                if ( IoUtil.deleteDir( f ) ) {
                    LOG.info( "Deleted unused tmp folder %s", f.getName() );
                }
                else {
                    LOG.info( "Failed to deleted unused tmp folder %s", f.getName() );
                }
            }
        }
    }

    public File getWifiTempDir() {
        File temp = new File( getAppTempDir(), WIFI_PROFILE_TEMP_DIR_NAME ) ;
        return checkDirExists( temp ) ;
    }

    /**
     * The database and resources getters only build the path and never create the folder.
     */
    public File getPostgresDatabaseDir() {
        return new File( infrastructureDir, POSTGRES_DB_DIR_NAME ) ;
    }

    public File getSqlServerDatabaseDir() {
        return new File( infrastructureDir, SQLSERVER_DB_DIR_NAME ) ;
    }

    public File getResourcesDir() {
        return new File( infrastructureDir, RESOURCES_DIR_NAME ) ;
    }

    public File getThemeResourcesDir() {
        return new File( infrastructureDir, THEME_RESOURCES_DIR_NAME ) ;
    }


    // = Folders and Files =

    private static final String TEMP_DIR_NAME = "temp" ;
    private static final String DOWNLOAD_DIR_NAME = "downloadTmp" ; 
    private static final String POSTGRES_DB_DIR_NAME = "pgsql" ; 
    private static final String SQLSERVER_DB_DIR_NAME = "sqlserver" ;
    private static final String LEGACY_LOGS_DIR_NAME = "logs" ; 
    private static final String RESOURCES_DIR_NAME = "resources" ; 
    private static final String THEME_RESOURCES_DIR_NAME = "themeResources" ; 
    private static final String VDS_EXPORT_TEMP_DIR_NAME = "upload" ;
    private static final String WIFI_PROFILE_TEMP_DIR_NAME = "wifi" ;

    /**
     * A path that exists as a plain file is rejected, not silently accepted.
     */
    public static void mkdirs( File dir ) throws IOException {
        // Create server side folder for file store dir
        // Similar to File.mkdirs() but using NIO and throwing IOException with description
        if ( dir.exists() ) {
            if ( !dir.isDirectory() ) {
                throw new IOException( "PSS filesystem directory \"" + dir + "\" is not a directory" ) ;
            }
        }
        else {
            try {
                Files.createDirectories( dir.toPath() );
            } catch ( IOException e ) {
                throw new IOException( "Failed to create PSS filesystem directory \"" + dir + "\"", e ) ;
            }
        }
    }
    
    public void shutdown() {
        // Release locks on the file spaces in this file system. 
        List<File> folders = new ArrayList<>(1);
        if (infrastructureDir != null) {
            folders.add(infrastructureDir);
        }
        for (File folder : folders) {
            if (SessionLock.isLockedByMe( folder ) ) {
                SessionLock.release( folder );
            }
        }
    }

    // == Legacy logs directory handling ==

    // Clients may have legacy directory containing recent log files - in which case are they are probably still needed
    private void initialiseLegacyLoggingDir() {
        File legacyLoggingDir = new File(infrastructureDir, LEGACY_LOGS_DIR_NAME);
        if (legacyLoggingDir.isDirectory()) {
            // Recent logs keep the folder and register it with logging. Otherwise the whole folder
            // is deleted.
            if (legacyLoggingDirContainsRecentFiles(legacyLoggingDir)) {
                PssLog.addLegacyLoggingDir(legacyLoggingDir);
            } else {
                LOG.info("Deleting legacy logging dir %s", legacyLoggingDir.getAbsolutePath());
                if (!IoUtil.deleteDir(legacyLoggingDir)) {
                    LOG.error("Unable to delete legacy logging directory '%s'", legacyLoggingDir.getAbsolutePath());
                }
            }
        }
    }

    private boolean legacyLoggingDirContainsRecentFiles(File legacyLoggingDir) {
        // Check whether the legacy logs directory contains any log files modified within the last 30 days
        FileTime cutOff = FileTime.from(Instant.now().minus(30, ChronoUnit.DAYS));
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(legacyLoggingDir.toPath(), "*.log")) {
            for (Path logFile : stream) {
                FileTime logFileTime = Files.getLastModifiedTime(logFile);
                if (logFileTime.compareTo(cutOff) >= 0) {
                    LOG.info("Retaining legacy logging %s (%s)", logFile, logFileTime);
                    return true;
                }
            }
        } catch (IOException iox) {
            // Not expecting an error - if there is one then leave it
            LOG.error(iox, "Error checking legacy logging dir %s", legacyLoggingDir);
            // On error the folder is kept, because true prevents the deletion.
            return true;
        }
        return false;
    }
}
