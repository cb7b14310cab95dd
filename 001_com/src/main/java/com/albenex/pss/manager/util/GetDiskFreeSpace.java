/*
 * Reads the cluster layout and free-cluster count of the volume that holds a directory through a
 * native library, then derives byte sizes from them. The constructor makes two native calls in
 * order. The first resolves the volume path, and the second queries that volume. The native code
 * writes its results into the fields marked output, which the getters and main then read.
 */
package com.albenex.pss.manager.util;

import java.io.File;
import java.io.IOException;

public class GetDiskFreeSpace {

    static {
        // The library must load before initIDs or any other native method runs, and a load failure
        // surfaces when the class is first initialized.
        System.loadLibrary("gdfs");
        initIDs();
    }

    private static native void initIDs();

    private String volumePath;             //  output
    private long sectorsPerCluster;        //  output
    private long bytesPerSector;           //  output
    private long numberOfFreeClusters;     //  output
    private long totalNumberOfClusters;    //  output

    public GetDiskFreeSpace(File dir) throws IOException {
        // The volume path lookup is given the directory with a trailing separator
        native_get_volume_path_name(dir.getPath() + File.separator);
        // volumePath must already be set by the previous call; this call fills the sector and
        // cluster fields.
        native_get_disk_free_space(volumePath);
    }

    private native void native_get_volume_path_name(String path) throws IOException;

    private native void native_get_disk_free_space(String volume) throws IOException;

    public long getBytesPerCluster() {
        return sectorsPerCluster * bytesPerSector;
    }

    public long getFreeBytes() {
        // Example: 1000 free clusters of 8 sectors × 512 bytes give 1000 × 4096 = 4,096,000 bytes.
        return numberOfFreeClusters * getBytesPerCluster();
    }

    //  For testing only
    public static void main(String[] args) {
        try {
            GetDiskFreeSpace gdfs = new GetDiskFreeSpace(new File(args[0]));
            System.out.println("GetDiskFreeSpace( " + args[0] + " ):");
            System.out.println("  volume = " + gdfs.volumePath);
            System.out.println("  sectorsPerCluster = " + gdfs.sectorsPerCluster);
            System.out.println("  bytesPerSector = " + gdfs.bytesPerSector);
            System.out.println("  numberOfFreeClusters = " + gdfs.numberOfFreeClusters);
            System.out.println("  totalNumberOfClusters = " + gdfs.totalNumberOfClusters);
            System.out.println("  bytesPerCluster = " + gdfs.getBytesPerCluster());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
