/*
 * Describes a tag's kind, default language, labels and allowed values. The add methods create
 * their list or map on first use, so these fields stay null until something is added.
 * getDefaultLabel looks up the label for default_lang and falls back to displayName.
 */
package com.albenex.pss.manager.logic.ccvault.tag;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagAttributes {

    public TagType type;

    /**
     * Gson reads and writes this field under the JSON name default-lang.
     */
    @SerializedName("default-lang")
    public String default_lang;

    // Fallback label when no label exists for the default language
    public String displayName;

    public Map<String, String> labels;

    public List<TagValue> values;

    public void addValue(final TagValue value) {
        if (this.values == null) {
            this.values = new ArrayList<>();
        }
        this.values.add(value);
    }

    public void addLabel(final String lang, final String label) {
        if (this.labels == null) {
            this.labels = new HashMap<>();
        }
        this.labels.put(lang, label);
    }

    /**
     * With labels null, or no label stored for default_lang, the result is displayName, which may
     * itself be null.
     */
    public String getDefaultLabel() {
        String label = null;
        if (this.labels != null) {
            label = this.labels.get(this.default_lang);
        }
        return (label != null ? label : this.displayName);
    }

    /**
     * Returns a new list even when values is null, so callers get an empty list instead of null.
     */
    public List<String> getValueIds() {
        final List<String> vals = new ArrayList<>();
        if (this.values != null) {
            for (final TagValue v : this.values) {
                vals.add(v.id);
            }
        }
        return vals;
    }
}
