/*
 * Builds slash-separated path strings and wraps paths as File objects.
 */
package com.albenex.pss.discovery;

import java.io.File;

public class PathStringUtils {

    public static String join(String... paths) {
        StringBuilder sb = new StringBuilder();
        String r = null;
        for (String s : paths) {
            sb.append(s);
            if (!s.endsWith("/")) {
                sb.append('/');
            }
        }
        r = sb.toString();
        // Each part gets a trailing slash, then doubled slashes collapse; for example join("a",
        // "/b") builds "a//b/", which becomes "a/b/".
        while (r.contains("//")) {
            r = r.replace("//", "/");
        }
        return r;
    }

    public static File fromPath(String path) {

        return new File(path);

    }

}
