/*
 * Looks up three special folder paths through a native library and caches each one in a static
 * field after its first successful lookup. Each public accessor holds one shared lock and checks
 * its cache. On a miss it builds a throwaway instance whose constructor makes the native call that
 * fills folderPath. The folder ids are static ints that are never assigned in Java code, so their
 * values come from the native initializer or stay 0.
 */
package com.albenex.pss.manager.util;

import java.io.FileNotFoundException;

public class ShGetFolderPath {

    // Initialize the native library and resolve the JNI IDs
    static {
        System.loadLibrary("shgfp");
        initIDsAndConstants();
    }

    private static native void initIDsAndConstants();

    private static int CSIDL_COMMON_APPDATA;
    private static int CSIDL_SYSTEM;
    private static int CSIDL_MYDOCUMENTS;

    private static String commonAppDataPath;
    private static String systemPath;
    private static String myDocumentsPath;
    /**
     * One lock guards all three caches, so lookups of different folders also wait on each other.
     */
    private static Object sync = new Object();

    private String folderPath;

    private ShGetFolderPath(int id) throws IllegalArgumentException, FileNotFoundException {
        try {
            native_sh_get_folder_path(id);
        } catch (IllegalArgumentException e) {
            // The rethrown exception keeps the native message and adds the folder id, while the
            // not-found case below replaces the message entirely.
            throw new IllegalArgumentException("SHGetFolderPath( " + id + " ): invalid id. Exception message: " + e.getMessage());
        } catch (FileNotFoundException e) {
            throw new FileNotFoundException("SHGetFolderPath( " + id + " ): no such folder");
        }
    }

    private native void native_sh_get_folder_path(int folderId) throws IllegalArgumentException, FileNotFoundException;

    public static String commonAppData() throws IllegalArgumentException, FileNotFoundException {
        synchronized (sync) {
            // A failed lookup throws before the assignment, which leaves the cache null so the
            // next call tries again.
            if (commonAppDataPath != null) {
                return commonAppDataPath;
            } else {
                commonAppDataPath = new ShGetFolderPath(CSIDL_COMMON_APPDATA).folderPath;
                return commonAppDataPath;
            }
        }
    }

    public static String system() throws IllegalArgumentException, FileNotFoundException {
        synchronized (sync) {
            if (systemPath != null) {
                return systemPath;
            } else {
                systemPath = new ShGetFolderPath(CSIDL_SYSTEM).folderPath;
                return systemPath;
            }
        }
    }

    public static String myDocuments() throws IllegalArgumentException, FileNotFoundException {
        synchronized (sync) {
            if (myDocumentsPath != null) {
                return myDocumentsPath;
            } else {
                myDocumentsPath = new ShGetFolderPath(CSIDL_MYDOCUMENTS).folderPath;
                return myDocumentsPath;
            }
        }
    }

    //  For testing only
    public static void main(String[] args) {
        try {
            System.out.println("CSIDL_COMMON_APPDATA=" + commonAppData());
            System.out.println("CSIDL_SYSTEM=" + system());
            System.out.println("CSIDL_MYDOCUMENTS=" + myDocuments());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
