/*
 * Loads one clip-format text resource into a map from clip name to text and formats lookups
 * against it. loadIfRequired reloads the resource from the classpath once the given time-to-live
 * has passed since the last successful load. load parses the resource line by line and swaps in
 * the new map only at the end, so get sees either the old map or the complete new one. get returns
 * null until a load has succeeded and whenever a key is missing, and it applies MessageFormat only
 * when arguments are passed.
 */
package com.albenex.pss.rug.resources;

import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.media.ResourceLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

// Text files in the Clip format contain text segments identified by clips names.
//  E.g.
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
public class ClipFile {

    private static final Log LOG = Log.makeLog();
    
    private static final String COMMENT_PREFIX = "[[//";
    private static final String CLIP_TAG_PREFIX = "[[";
    private static final String CLIP_TAG_SUFFIX = "]]";
    /**
     * "]]=" marks clip text that sits on the same line as its tag.
     */
    private static final String CLIP_TAG_SAME_LINE_SUFFIX = CLIP_TAG_SUFFIX + "=";

    private final String resourcePath;
    private Map<String, String> clips;
    /**
     * A value of 0 makes the first loadIfRequired call load, for any ttl below the current time in
     * milliseconds.
     */
    private long lastLoadTime = 0;

    public ClipFile(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public String get(String key, Object... args) {
        if (clips == null) {
            return null;
        }
        String text = clips.get(key);
        // With no arguments the stored text comes back as written, so "{0} Body(ies)" keeps its
        // braces.
        if ((text != null) && (args.length > 0)) {
            try {
                text = text.replace("'", "''"); // Escape single quotes so MessageFormat keeps them as literal text.
                text = MessageFormat.format(text, args);
            } catch (Throwable t) { // NB: it does throw!
                String argString = StringUtil.join(args);
                LOG.error(t, "Error formating resource '%s' - '%s' - with args [%s]", key, text, argString);
                // The returned placeholder carries the key and the joined arguments, so a
                // formatting failure shows on the page instead of propagating.
                text = "{ERR:" + key + "(" + argString + ")}";
            }
        }
        return text;
    }

    public static String getBundleName(Class<?> clazz) {
        // For example, a class in com.albenex.pss.rug.resources gives
        // "com.albenex.pss.rug.resources.messages".
        return clazz.getPackage().getName() + ".messages";
    }

    public boolean loadIfRequired(long ttl) {
        // For example, with lastLoadTime 1000 and ttl 2000, a reload happens only once the clock
        // passes 3000. The return value says whether a load was attempted, not whether it
        // succeeded.
        boolean required = (lastLoadTime + ttl < System.currentTimeMillis());
        if (required) {
            InputStream is = null;
            try {
                is = ResourceLoader.getResourceInputStream(resourcePath);
                // A missing resource leaves both the map and lastLoadTime unchanged, so every
                // later call tries again.
                if (is != null) {
                    load(is);
                }
            } catch (IOException iox) {
                LOG.error(iox, "Error loading clipFile for resourcePath '%s'", resourcePath);
            } finally {
                IoUtil.close(is);
            }
        }
        return required;
    }

    private void load(InputStream in) throws IOException {
        Map<String, String> newClips = new HashMap<>();
        // No charset is given, so the resource is decoded with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        Clip currentClip = null;
        String line;
        int lineNumber = 1;
        while ((line = reader.readLine()) != null) {
            // This check must come before the tag check because "[[//" also starts with "[[".
            if (line.startsWith(COMMENT_PREFIX)) {
                // Ignore single line comments.
            } else if (line.startsWith(CLIP_TAG_PREFIX)) {
                // A new tag closes the clip being collected and stores it.
                if (currentClip != null) {
                    currentClip.addToClips(newClips);
                    currentClip = null;
                }
                // For "[[ok]]=OK", the search starts after "[[" and finds "]]" at index 4, which
                // gives the name "ok". "]]=" is also at index 4, so the text is "OK".
                int closeTagIndex = line.indexOf(CLIP_TAG_SUFFIX, CLIP_TAG_PREFIX.length());
                // After a malformed tag no clip is open, so the lines that follow are logged and
                // skipped until the next valid tag.
                if (closeTagIndex == -1) {
                    LOG.error("Invalid clip format - '%s'", line);
                } else {
                    String name = line.substring(CLIP_TAG_PREFIX.length(), closeTagIndex);
                    currentClip = new Clip(name);
                    // Handle single line format
                    int sameLineMark = line.indexOf(CLIP_TAG_SAME_LINE_SUFFIX, closeTagIndex);
                    if (sameLineMark != -1) {
                        String text = line.substring(sameLineMark + CLIP_TAG_SAME_LINE_SUFFIX.length());
                        // A tag with nothing after "]]=", or with no "=", starts a multi-line clip
                        // that collects the following lines.
                        if (StringUtil.isNotEmpty(text)) {
                            currentClip.addLine(text);
                        }
                    }
                }
            } else if (currentClip != null) {
                // Untagged lines, including blank ones, are added to the open clip. Leading and
                // trailing blank lines are removed later by the trim in addToClips.
                currentClip.addLine(line);
            } else if (!line.trim().isEmpty()) {
                LOG.info("Ignoring line outside of clip: %s", line);
            }
            lineNumber++;
        }
        // The last clip has no following tag to close it, so it is stored here after end of input.
        if (currentClip != null) {
            currentClip.addToClips(newClips);
        }
        lastLoadTime = System.currentTimeMillis(); // At end - if there are errors, keep trying.
        clips = newClips;
    }

    private class Clip {

        /**
         * Each line is prefixed with '\n', so lines "a" and "b" build "\na\nb". The trim on
         * storing drops the leading newline and gives "a\nb".
         */
        StringBuilder sb = new StringBuilder();
        String name;

        public Clip(String name) {
            this.name = name;
        }

        public void addLine(String line) {
            sb.append('\n').append(line);
        }

        public void addToClips(Map<String, String> newClips) {
            // If a name appears twice, the later clip replaces the earlier one in the map.
            newClips.put(name, sb.toString().trim());
        }
    }

    /**
     * Manual check that loads one resource, prints every clip and, when assertions are enabled,
     * checks that a 10-second TTL blocks an immediate reload while a TTL of 0 allows one.
     */
    public static final void main(String... args) throws IOException {
        ClipFile clipFile = new ClipFile("com/albenex/pss/ffs/resources/messages.txt");
        clipFile.loadIfRequired(10_000);

        for (String key : clipFile.clips.keySet()) {
            LOG.info("[START OF '%s']", key);
            LOG.info(clipFile.clips.get(key));
            LOG.info("[/END OF '%s']", key);
        }
        // Check the cache TTL works
        assert !clipFile.loadIfRequired(10_000);
        assert clipFile.loadIfRequired(0);
    }

}
