/*
 * Command-line diagnostic that prints the free and usable space for the path given as the first
 * argument. It reports the figures from File, from three WindowsFileSystemUtil queries and from
 * StorageSpaceChecker side by side for comparison. Any failure, including a missing argument, is
 * caught and its stack trace printed.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.manager.model.filesystem.StorageSpaceChecker;

import java.io.File;

public class DiskSpaceTest {
    public static void main(String[] args) {
        try {
            String path = args[0];
            File file = new File(path);

            System.out.println("File.getFreeSpace()                            : " + render(file.getFreeSpace()));
            System.out.println("File.getUsableSpace()                          : " + render(file.getUsableSpace()));

            System.out.println("GetDiskFreeSpace.getFreeBytes()                : " + render(WindowsFileSystemUtil.getFreeBytes(file)));
            System.out.println("GetDiskFreeSpaceEx.getFreeBytesAvailable()     : " + render(WindowsFileSystemUtil.getFreeBytesAvailable(file)));
            System.out.println("GetDiskFreeSpaceEx.getTotalNumberOfFreeBytes() : " + render(WindowsFileSystemUtil.getTotalNumberOfFreeBytes(file)));

            System.out.println("StorageSpaceChecker.getUsableSpace()           : " + render(StorageSpaceChecker.getUsableSpace(file)));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints the raw byte count right-aligned in 16 characters, then binary units to two decimals.
     * For example, 1073741824 gives "1048576.00 KiB 1024.00 MiB 1.00 GiB 0.00 TiB".
     */
    private static String render(long bytes) {
        return String.format("%16s [%.2f KiB %.2f MiB %.2f GiB %.2f TiB]", bytes, (double) bytes / 1024.0, (double) bytes / (1024.0 * 1024),
                (double) bytes / (1024.0 * 1024 * 1024), (double) bytes / (1024.0 * 1024 * 1024 * 1024));
    }
}
