package com.albenex.pss.util;

import com.albenex.pss.manager.clientserver.ServiceResource;
import com.albenex.pss.service.PssServiceResourceFetchRemote;

import java.io.File;

/**
 * Static facade that forwards every call to one PssLogDelegate, created when this class loads.
 */
public class PssLog {
    
    /**
     * Different types of service resource logs.
     */
    public enum LogType {
        /**
         * Selects which kind of service resource createServiceResource builds.
         */
        PSS_LOG,                    // Main PSS log files
        USER_IMPORT_LOG,            // Temporary logs created during User Import.
        SD_CARDS_INFO               // Information about SD Cards.
    }
    
    /** Folder holding user import logs. */
    static final String USER_IMPORT_FOLDER = "user-import-data";
    /** SD Card info file name. */
    public static final String SD_CARDS_INFO_FILE_NAME = "sd-cards.csv"; 
    
    /** Temporary service resource created for user import logs. */
    public static final String USER_IMPORT_SERVICE_RESOURCE = "user-import-logs";
        
    /**
     * Shared by all callers. Call initialiseLogging before using the other methods and shutdown at
     * the end.
     */
    private static PssLogDelegate delegate = new PssLogDelegate();
    
    /**
     * Initialise logging.
     */
    public static void initialiseLogging() {
        delegate.initialiseLogging();
    }
    
    public static void shutdown() {
        delegate.shutdown();
    }
    
    public static String getLogEntries(PssServiceResourceFetchRemote serviceResourceFetch) {
        return delegate.getLogEntries(serviceResourceFetch);
    }

    public static ServiceResource.ServiceLogResource createServiceResource(String filename, LogType logType) {
        return delegate.createServiceResource(filename, logType);
    }
    
    /**
     * Find service log resource corresponding to item signature.
     * May only be a temporary log file.
     * @param signature
     * @return Resource
     */
    public static ServiceResource findServiceLogResource(String signature) {
        return delegate.findServiceLogResource(signature);
    }
        
    public static ServiceResource.ServiceResourceChunk getServiceLogChunk(ServiceResource.ServiceLogResource resource, int chunkNumber) {
        return delegate.getServiceLogChunk(resource, chunkNumber);
    }
   
    public static void deleteServiceResource(ServiceResource.ServiceLogResource logResource) {
        delegate.deleteServiceResource(logResource);
    }
    
    /**
     * Add a folder holding older logs.
     * @param file
     */
    public static void addLegacyLoggingDir(File file) {
        delegate.addLegacyLoggingDir(file);
    }
    
    /**
     * Get the folder holding user import logs.
     * @return File
     */
    public static File getUserImportLogFolder() {
        return delegate.getUserImportLogFolder();
    }
}
