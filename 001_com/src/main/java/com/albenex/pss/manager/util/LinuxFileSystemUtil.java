package com.albenex.pss.manager.util;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.platform.linux.LibC;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

/**
 * Specific utilities used on linux systems.
 */
public class LinuxFileSystemUtil {

    private LinuxFileSystemUtil() {
    }

    /**
     * Report the 'fragment size' for the filesystem mounted for the given path.
     *
     * @param path a path on the filesystem
     * @return the fragment size in bytes
     */
    public static long getFragmentSize(File path) throws IOException {
        return getFragmentSize(path.toPath());
    }

    public static String errorMessage(final int errno) {
        return CLibrary.INSTANCE.strerror(errno);
    }

    public static long getFragmentSize(Path path) throws IOException {
        final String fullPath = path.toAbsolutePath().toString();

        LibC.Statvfs stat = new LibC.Statvfs();
        if (CLibrary.INSTANCE.statvfs(fullPath, stat) != 0) {
            // errno is read straight after the failed call, before any other native call can
            // overwrite it.
            final int errno = Native.getLastError();
            throw new IOException(errorMessage(errno));
        }
        return stat.f_frsize.longValue();
    }

    public interface CLibrary extends LibC {
        /**
         * Loaded once, when the interface is first used. It binds strerror in addition to LibC's
         * statvfs.
         */
        CLibrary INSTANCE = Native.load(Platform.C_LIBRARY_NAME, CLibrary.class);

        String strerror(final int errno);
    }

}
