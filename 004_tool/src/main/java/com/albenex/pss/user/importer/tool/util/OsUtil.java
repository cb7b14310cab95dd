/*
 * Detects once, at class load, whether the JVM runs on Linux or Windows from the os.name property,
 * and exposes only the Windows check.
 */
package com.albenex.pss.user.importer.tool.util;

import java.util.Locale;

import org.eclipse.jetty.util.StringUtil;

public class OsUtil {
    
    private static enum Platform {
        Linux,
        Windows
    }

    public final static String OS_NAME;
    private static Platform platform;

    static {
        OS_NAME = System.getProperty("os.name");
        String upper;
        // A missing or empty os.name, or any other system, throws inside static initialisation, so
        // the first use of the class fails with ExceptionInInitializerError.
        if (StringUtil.isEmpty(OS_NAME)) {
            throw new UnsupportedOperationException("os.name is not defined");
        }
        // Locale.ROOT keeps the upper-casing independent of the default locale, so "Linux" becomes
        // "LINUX" and matches.
        upper = OS_NAME.toUpperCase(Locale.ROOT);
        if (upper.startsWith("LINUX")) {
            platform = Platform.Linux;
        } else if (upper.startsWith("WINDOWS")) {
            platform = Platform.Windows;
        } else {
            throw new UnsupportedOperationException("unsupported os.name: " + OS_NAME);
        }
    }
    
    public static boolean isWindows() {
        return platform == Platform.Windows;
    }

}
