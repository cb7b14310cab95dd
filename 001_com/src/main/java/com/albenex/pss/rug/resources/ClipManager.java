package com.albenex.pss.rug.resources;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.media.ResourceLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;

//[[//What is a clip line]]=Some text here
//[[ok]]=OK
//[[cancel]]=Cancel
//And now with explanatory comments:
//[[//Export]]
//[[export]]=Export
//    // Export modal dialog
//[[export.title]]=Export results as CSV
//[[export.dont_show]]=Don't export again!
//    // Export modal table
//[[export.table]]
//export table line 1
//export table line 2
//[[bodies.list]]={0} Body(ies)
public class ClipManager {
    
    private static final Log LOG = Log.makeLog();
    
    // Maps path of properties source to ClipFile
    private static Map<String, ClipFile> clipFiles = new ConcurrentHashMap<>();
    private static long timeToLive = 2_000;

    
    public static void setCacheTtl(long cacheTtl) {
        timeToLive = cacheTtl;
    }

    public static String getClip(Collection<String> paths, String key, Class<?> clazz, Object... args) {
        // A class-qualified key, e.g. "ErrorPage404NotFound.e404_title", is tried before the plain
        // key in each file.
        String fullKey = (clazz == null) ? null : String.format("%s.%s", clazz.getSimpleName(), key);
        String text = null;
        // Paths are searched in order; the first file holding either key wins.
        for (String path : paths) {
            ClipFile clipFile = clipFiles.get(path);
            // The static map is concurrent; concurrent callers may still create duplicate ClipFile
            // entries.
            if (clipFile == null) {
                clipFile = new ClipFile(path);
                clipFiles.put(path, clipFile);
            }
            clipFile.loadIfRequired(timeToLive);
            text = clipFile.get(fullKey, args);
            if (text == null) {
                text = clipFile.get(key, args);
            }
            if (text != null) {
                break;
            }
        }
        
        if (text == null) {
            LOG.warn("ResourceNotFound: '%s'", key);
            // Missing resources render as a visible marker, e.g. "{RES:ok()}", instead of null.
            text = "{RES:" + key + "(" + StringUtil.join(args) + ")}";
        }
        return text;
    }

    public static List<String> getClipPaths(Class<?> clazz, boolean existingOnly) {
        List<String> paths = new ArrayList<>();
        // Walks from the class package up to its top segment; e.g. a/b/c yields a/b/c, a/b and a
        // messages.res paths, most specific first.
        String fullPath = clazz.getPackage().getName().replace('.', '/');
        while (true) {
            String path = fullPath + "/messages.res";
            // With existingOnly, paths whose resource cannot be opened are skipped; the opened
            // stream is not closed here.
            if (!existingOnly || (ResourceLoader.getResourceInputStream(path) != null)) {
                paths.add(path);
            }
            int index = fullPath.lastIndexOf('/');
            if (index == -1) {
                break;
            }
            fullPath = fullPath.substring(0, index);
        }
        return paths;
    }
}
