/*
 * Reports free and total byte counts for the location of a directory using a native library. The
 * constructor makes one native call that writes the three output fields, which the getters and
 * main then read.
 */
package com.albenex.pss.manager.util;

import java.io.File;
import java.io.IOException;

public class GetDiskFreeSpaceEx {

    static {
        // Loading the library before initIDs is required, since no native method can be linked
        // earlier.
        System.loadLibrary("gdfsex");
        initIDs();
    }

    private static native void initIDs();

    private long freeBytesAvailable;        //  output
    private long totalNumberOfBytes;        //  output
    private long totalNumberOfFreeBytes;    //  output

    public GetDiskFreeSpaceEx(File dir) throws IOException {
        // Unlike GetDiskFreeSpace, the directory path is passed as is, with no trailing separator
        // added.
        native_get_disk_free_space_ex(dir.getPath());
    }

    private native void native_get_disk_free_space_ex(String volume) throws IOException;

    public long getFreeBytesAvailable() {
        return freeBytesAvailable;
    }

    public long getTotalNumberOfFreeBytes() {
        return totalNumberOfFreeBytes;
    }

    //  For testing only
    public static void main(String[] args) {
        try {
            GetDiskFreeSpaceEx gdfsex = new GetDiskFreeSpaceEx(new File(args[0]));
            System.out.println("GetDiskFreeSpaceEx( " + args[0] + " ):");
            System.out.println("  freeBytesAvailable = " + gdfsex.freeBytesAvailable);
            System.out.println("  totalNumberOfBytes = " + gdfsex.totalNumberOfBytes);
            System.out.println("  totalNumberOfFreeBytes = " + gdfsex.totalNumberOfFreeBytes);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
