/*
 * Holds key-value metadata as Variants in a tree: each node has its own map plus two child lists,
 * one filled by create with trustedSource true and one with false. Lookups check the node's own
 * map, then the children in the list named trusted, then, unless trustedOnly is set, the extended
 * children, recursing depth-first. The getters turn a missing key into 0 or an empty string rather
 * than null.
 */
package com.albenex.pss.importer.metadata;

import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.util.StringUtil;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Metadata {
    public static final String DEFAULT_SIDECAR_SUFFIXES = "<filename>.{xmp,xml,properties,json,txt,pssdrecinf}";

    public static final String META_IMPORT_FILENAME = "import-import-filename"; // the import filename (e.g. 007.xxx)
    public static final String META_ORIGINAL_FILENAME = "import-original-filename"; // originalFilename (e.g. foo.xxx)
    public static final String META_FILENAME = "import-filename";
    public static final String META_FILE_SIZE = "import-file-size";
    public static final String META_OWNER = "import-owner";
    public static final String META_OPERATOR = "import-operator";
    public static final String META_START_TIME = "import-start-time";
    public static final String META_RESTRICTED = "import-restricted";
    public static final String META_END_TIME = "import-end-time";
    public static final String META_FILE_TIME = "import-file-time";
    public static final String META_SIGNATURE = "import-signature";
    public static final String META_REFERENCE_PATH = "import-reference-path";
    public static final String META_REFERENCE_FILESPACE = "import-reference-filespace";
    public static final String META_REFERENCE_DEVICE = "import-reference-device";
    public static final String META_VTT_ENTRIES = "import-vtt-entries";
    public static final String META_RECORDING_IDENTIFIER = "import-recording-identifier";
    public static final String META_REFERENCE_RECOVERY_PATH = "import-reference-recovery-path";
    public static final String META_REFERENCE_RECOVERY_SIGNATURE = "import-reference-recovery-signature";
    public static final String META_REFERENCE_SUBFOLDER_PATH = "import-reference-subfolder-path";

    /**
     * This node's own entries; a later put with the same key replaces the earlier value.
     */
    private final Map<String, Variant> data = new HashMap<>();
    /**
     * Children created with trustedSource true; get searches them whatever trustedOnly is.
     */
    private final List<Metadata> trusted = new ArrayList<>();
    /**
     * Children created with trustedSource false; only get with trustedOnly false, keySet and
     * containsPath look into them.
     */
    private final List<Metadata> extended = new ArrayList<>();

    /**
     * Creates and registers a child whose import filename is the path's last element, e.g.
     * /media/007.mp4 gives "007.mp4"; a path with no file name makes getFileName return null and
     * this line throw.
     */
    public Metadata create(Path path, boolean trustedSource) {
        Metadata metadata = new Metadata();
        metadata.put(META_IMPORT_FILENAME, path.getFileName().toString());
        if (trustedSource) {
            trusted.add(metadata);
        } else {
            extended.add(metadata);
        }
        return metadata;
    }

    public void put(String key, String value) {
        data.put(key, Variant.text(value));
    }

    public void putIfNotNull(String key, String value) {
        if (value != null) {
            data.put(key, Variant.text(value));
        }
    }

    /**
     * Numbers are stored as text, which getLong parses back.
     */
    public void put(String key, long value) {
        data.put(key, Variant.text(String.valueOf(value)));
    }

    public void put(String key, Variant variant) {
        data.put(key, new Variant(variant));
    }

    public void put(String key, LocalDate localDate) {
        data.put(key, Variant.date(localDate));
    }

    public boolean hasExtendedData() {
        return !extended.isEmpty();
    }

    /**
     * Searches only extended children, at any depth, for one whose import filename equals the
     * path's last element, e.g. a child made from /x/meta.json matches any path ending in
     * meta.json.
     */
    public boolean containsPath(Path path) {
        boolean contains = false;
        if (hasExtendedData()) {
            for (Metadata metadata : extended) {
                if (StringUtil.areEqual(path.getFileName().toString(), metadata.getString(META_IMPORT_FILENAME, false))) {
                    contains = true;
                    break;
                } else {
                    contains = metadata.containsPath(path);
                    if (contains) {
                        break;
                    }
                }
            }
        }
        return contains;
    }

    /**
     * Merges this node's keys with those of extended children, recursively; keys found only in
     * children of the list named trusted are left out.
     */
    public Set<String> keySet() {
        Set<String> keys = new HashSet<>(data.keySet());
        extended.forEach(metadata -> keys.addAll(metadata.keySet()));
        return keys;
    }

    /**
     * Example: if only an extended child holds "owner", get("owner", true) returns null and
     * get("owner", false) returns that child's value. trustedOnly is passed down, so it also
     * limits the search inside each child.
     */
    public Variant get(String key, boolean trustedOnly) {
        // Found it at our top-level?
        Variant value = data.get(key);
        if (value != null) {
            return value;
        }
        // Look through all of our trusted metadata children
        for (Metadata metadata : trusted) {
            value = metadata.get(key, trustedOnly);
            if (value != null) {
                return value;
            }
        }
        if (trustedOnly) {
            return null;
        }
        // Look through all of our extended metadata children
        for (Metadata metadata : extended) {
            value = metadata.get(key, trustedOnly);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns 0 both when the key is missing and when its text is not a whole number, so a stored
     * 0 looks the same as either case.
     */
    public long getLong(String key, boolean trustedOnly) {
        Variant value = get(key, trustedOnly);
        if (value != null) {
            try {
                return Long.parseLong(value.getText());
            } catch (NumberFormatException e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * A missing key or a variant without text gives an empty string, never null.
     */
    public String getString(String key, boolean trustedOnly) {
        Variant value = get(key, trustedOnly);
        if (value != null && value.getText() != null) {
            return value.getText();
        } else {
            return "";
        }
    }

}
