/*
 * Queries Windows volume space and the all-users application data folder through JNA calls into
 * Kernel32 and Shell32, turning native failures into IOException. Each public File or Path
 * overload resolves the path to an absolute string and passes it to getDiskFreeSpace or
 * getDiskFreeSpaceEx. It then reads one value from the holder object that the native call filled.
 * Every query makes a fresh native call, and nothing is cached or shared between calls.
 */
package com.albenex.pss.manager.util;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.ShlObj;
import com.sun.jna.platform.win32.Shell32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

public class WindowsFileSystemUtil {

    private WindowsFileSystemUtil() {}

    /**
     * Holds the four out-parameters that GetDiskFreeSpace writes; its getters only mean something
     * after getDiskFreeSpace returns the object, because the native call is what fills the
     * references.
     */
    public static class DiskFreeSpace {

        public final WinDef.DWORDByReference sectorsPerCluster = new WinDef.DWORDByReference();
        public final WinDef.DWORDByReference bytesPerSector = new WinDef.DWORDByReference();
        public final WinDef.DWORDByReference numberOfFreeClusters = new WinDef.DWORDByReference();
        public final WinDef.DWORDByReference totalNumberOfClusters = new WinDef.DWORDByReference();

        /**
         * Multiplies as long, so 8 sectors per cluster times 512 bytes per sector gives 4096
         * bytes.
         */
        public long getBytesPerCluster() {
            return this.sectorsPerCluster.getValue().longValue() * this.bytesPerSector.getValue().longValue();
        }

        /**
         * Counts whole free clusters only, so 1000 free clusters of 4096 bytes give 4,096,000
         * bytes.
         */
        public long getFreeBytes() {
            return this.numberOfFreeClusters.getValue().longValue() * getBytesPerCluster();
        }

    }

    /**
     * Out-parameters of GetDiskFreeSpaceEx, which are already in bytes rather than clusters;
     * totalNumberOfBytes is filled but has no getter here.
     */
    public static class DiskFreeSpaceEx {
        public final WinNT.LARGE_INTEGER freeBytesAvailable = new WinNT.LARGE_INTEGER();
        public final WinNT.LARGE_INTEGER totalNumberOfBytes = new WinNT.LARGE_INTEGER();
        public final WinNT.LARGE_INTEGER totalNumberOfFreeBytes = new WinNT.LARGE_INTEGER();

        /**
         * Free space usable by the calling user, which the Windows API can report as lower than
         * the volume's total free space when quotas apply.
         */
        public long getFreeBytesAvailable() {
            return freeBytesAvailable.getValue();
        }

        public long getTotalNumberOfFreeBytes() {
            return totalNumberOfFreeBytes.getValue();
        }
    }

    public static long getBytesPerCluster(File path) throws IOException {
        return getBytesPerCluster(path.toPath());
    }

    public static long getBytesPerCluster(Path path) throws IOException {
        // A relative path is resolved against the working directory before the string reaches the
        // native call.
        final String fullPath = path.toAbsolutePath().toString();
        final DiskFreeSpace diskFreeSpace = getDiskFreeSpace(fullPath);
        return diskFreeSpace.getBytesPerCluster();
    }

    public static long getFreeBytes(File path) throws IOException {
        return getFreeBytes(path.toPath());
    }

    public static long getFreeBytes(Path path) throws IOException {
        final String fullPath = path.toAbsolutePath().toString();
        final DiskFreeSpace diskFreeSpace = getDiskFreeSpace(fullPath);
        return diskFreeSpace.getFreeBytes();
    }

    /**
     * Shared step for both cluster-based queries; it returns a filled holder or throws, never a
     * holder left unfilled by a failed call.
     */
    static DiskFreeSpace getDiskFreeSpace( final String path ) throws IOException {
        DiskFreeSpace diskFreeSpace = new DiskFreeSpace();
        final boolean result = Kernel32.INSTANCE.GetDiskFreeSpace( path,
                diskFreeSpace.sectorsPerCluster,
                diskFreeSpace.bytesPerSector,
                diskFreeSpace.numberOfFreeClusters,
                diskFreeSpace.totalNumberOfClusters
        );
        if (!result) {
            // The error code is read straight after the failed call, before any other native call
            // can replace it.
            final int errorCode = Kernel32.INSTANCE.GetLastError();
            // The code is printed as eight zero-padded hex digits, so error 3 appears as 00000003.
            throw new IOException(String.format("GetDiskFreeSpace( %s ) failed: %08x", path, errorCode));
        }
        return diskFreeSpace;
    }

    public static long getFreeBytesAvailable(File path) throws IOException {
        return getFreeBytesAvailable(path.toPath());
    }

    public static long getFreeBytesAvailable(Path path) throws IOException {
        final String fullPath = path.toAbsolutePath().toString();
        final DiskFreeSpaceEx diskFreeSpaceEx = getDiskFreeSpaceEx(fullPath);
        return diskFreeSpaceEx.getFreeBytesAvailable();
    }

    public static long getTotalNumberOfFreeBytes(File path) throws IOException {
        return getTotalNumberOfFreeBytes(path.toPath());
    }

    public static long getTotalNumberOfFreeBytes(Path path) throws IOException {
        final String fullPath = path.toAbsolutePath().toString();
        final DiskFreeSpaceEx diskFreeSpaceEx = getDiskFreeSpaceEx(fullPath);
        return diskFreeSpaceEx.getTotalNumberOfFreeBytes();
    }

    /**
     * Follows the same pattern as getDiskFreeSpace for the byte-based API: it fills the three
     * LARGE_INTEGER fields or throws IOException with the hex error code.
     */
    static DiskFreeSpaceEx getDiskFreeSpaceEx(final String path) throws IOException {
        DiskFreeSpaceEx diskFreeSpaceEx = new DiskFreeSpaceEx();
        final boolean result = Kernel32.INSTANCE.GetDiskFreeSpaceEx(path,
                diskFreeSpaceEx.freeBytesAvailable,
                diskFreeSpaceEx.totalNumberOfBytes,
                diskFreeSpaceEx.totalNumberOfFreeBytes
        );
        if (!result) {
            final int errorCode = Kernel32.INSTANCE.GetLastError();
            throw new IOException(String.format("GetDiskFreeSpaceEx( %s ) failed: %08x", path, errorCode));
        }
        return diskFreeSpaceEx;
    }

    /**
     * Returns the all-users application data folder; false tells Shell32 not to create the folder,
     * and a Win32Exception is rethrown as IOException so callers handle a single exception type.
     */
    public static String commonAppDataPath() throws IOException {
        try {
            return Shell32Util.getSpecialFolderPath(ShlObj.CSIDL_COMMON_APPDATA, false);
        } catch (final Win32Exception e) {
            throw new IOException("Failed to get common application data path", e);
        }
    }

}
