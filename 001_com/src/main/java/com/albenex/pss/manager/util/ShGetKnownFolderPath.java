/*
 * Resolves four known folders through a native library, each identified by a fixed id string, and
 * can ask for the folder to be created. Every public call builds a new instance whose constructor
 * passes the id and a flag to the native method, then returns the folderPath that call filled.
 * Nothing is cached, so each call goes back to native code. Native exceptions are rethrown with
 * the readable folder name in the message.
 */
package com.albenex.pss.manager.util;

import java.io.FileNotFoundException;

public class ShGetKnownFolderPath {

    // Initialize the native library and resolve the JNI IDs
    static {
        System.loadLibrary("shgkfp");
        initIDsAndConstants();
    }

    private static native void initIDsAndConstants();

    // Resolves the known folder id and stores the result in folderPath
    private native void native_sh_get_known_folder_path(String folderId, int flag) throws IllegalArgumentException, FileNotFoundException, UnsupportedOperationException;


    private static final String FOLDERID_ProgramData = "{62AB5D82-FDC1-4DC3-A9DD-070D1D495D97}";
    private static final String FOLDERID_System = "{1AC14E77-02E7-4E5D-B744-2EB1AE5198B7}";
    private static final String FOLDERID_Downloads = "{374DE290-123F-4565-9164-39C4925E467B}";
    private static final String FOLDERID_Documents = "{FDD39AD0-238F-46AF-ADB4-6C85480369C7}";

    /**
     * This field is never assigned in Java code, so the create flag's value comes from the native
     * initializer or stays 0.
     */
    private static int KF_FLAG_CREATE;

    private String folderPath;

    private ShGetKnownFolderPath(String id, String name, boolean create) throws IllegalArgumentException, FileNotFoundException, UnsupportedOperationException {
        try {
            // A false create passes 0, meaning no flags, and true passes whatever KF_FLAG_CREATE
            // holds.
            native_sh_get_known_folder_path(id, create ? KF_FLAG_CREATE : 0);
        } catch (IllegalArgumentException e) {
            // Each rethrow names the folder, such as "Documents", instead of its id string, and
            // drops the native message.
            throw new IllegalArgumentException("SHGetFolderPath( " + name + " ): invalid id");
        } catch (FileNotFoundException e) {
            throw new FileNotFoundException("SHGetFolderPath( " + name + " ): no such folder");
        } catch (UnsupportedOperationException e) {
            // Unlike ShGetFolderPath, this lookup can also fail with
            // UnsupportedOperationException, and callers of every accessor must be ready for it.
            throw new UnsupportedOperationException("SHGetFolderPath( " + name + " ): API not supported");
        }
    }

    public static String programData(boolean create) throws IllegalArgumentException, FileNotFoundException, UnsupportedOperationException {
        return new ShGetKnownFolderPath(FOLDERID_ProgramData, "ProgramData", create).folderPath;
    }

    public static String system(boolean create) throws IllegalArgumentException, FileNotFoundException, UnsupportedOperationException {
        return new ShGetKnownFolderPath(FOLDERID_System, "System", create).folderPath;
    }

    public static String downloads(boolean create) throws IllegalArgumentException, FileNotFoundException, UnsupportedOperationException {
        return new ShGetKnownFolderPath(FOLDERID_Downloads, "Downloads", create).folderPath;
    }

    public static String documents(boolean create) throws IllegalArgumentException, FileNotFoundException, UnsupportedOperationException {
        return new ShGetKnownFolderPath(FOLDERID_Documents, "Documents", create).folderPath;
    }

    //  For testing only
    public static void main(String[] args) {
        try {
            // Passing false to each accessor keeps this check from asking for folders to be
            // created.
            System.out.println("FOLDERID_ProgramData=" + programData(false));
            System.out.println("FOLDERID_System=" + system(false));
            System.out.println("FOLDERID_Downloads=" + downloads(false));
            System.out.println("FOLDERID_Documents=" + documents(false));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
