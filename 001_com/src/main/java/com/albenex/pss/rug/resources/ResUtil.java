/*
 * Static front for message lookup used by HtmlComponent. Bundle names and messages are delegated
 * to ClipManager, whose paths are messages.res files from a class's package up to the top-level
 * package. format wraps String.format and returns the text unchanged when formatting throws.
 */
package com.albenex.pss.rug.resources;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.Collection;
import java.util.List;

public class ResUtil {
    
    private static final Log LOG = Log.makeLog();
    
    public static void setCacheTtl(long cacheTtl) {
        ClipManager.setCacheTtl(cacheTtl);
    }
    
    public static String format(String text, Object... args) {
        // Empty text returns "" without calling String.format.
        if (StringUtil.isEmpty(text)) {
            return "";
        }
        try {
            return String.format(text, args);
        } catch (Throwable t) { // NB: it does throw!
            LOG.error(t, "Error formatting text '%s' with args (%s)", text, StringUtil.join(args, ","));
            // For example, format("%d", "x") throws inside String.format, so "%d" is returned as
            // it is.
            return text;
        }
    }

    public static String message(Collection<String> paths, String key, Class<?> clazz, Object... args) {
        return ClipManager.getClip(paths, key, clazz, args);
    }
    
    /**
     * For a class in com.albenex.pss.rug.pages, the candidates are
     * com/albenex/pss/rug/pages/messages.res, then com/albenex/pss/rug/messages.res and so on up
     * to com/messages.res. With existingOnly set, only resources that can be opened are kept.
     */
    public static List<String> getBundleNames(Class<?> clazz, boolean existingOnly) {
        return ClipManager.getClipPaths(clazz, existingOnly);
    }
}
