package com.albenex.pss.manager.logic.incidents;

import com.albenex.pss.util.StringUtil;

import java.util.HashSet;

/**
 * A filter to determine if a video stream is part of a clip group (based on
 * comma separated names).
 *
 * E.g. the string "F1,F2A" will make {@link #matches(String)} "F1" and "F2A" match.  All other
 * streams will not match.
 */
public class MultiStreamClipFilter {
    private final HashSet<String> validStreams;
    private final boolean allMatch;

    /**
     * A lone "*" matches every stream. Any other string is split on commas, and each name is
     * trimmed and lower-cased, so matching ignores case and surrounding spaces. A null filter
     * string throws here.
     */
    public MultiStreamClipFilter(String filterString) {
        if (StringUtil.areEqual(filterString, "*")) {
            this.validStreams = null;
            this.allMatch = true;
        } else {
            this.validStreams = new HashSet<>();
            this.allMatch = false;
            for (String streamName : filterString.split(",")) {
                validStreams.add(streamName.trim().toLowerCase());
            }
        }
    }

    /** Is this video stream name part of the clip group? */
    public boolean matches(String streamName) {
        // A null stream name matches only when the filter is "*".
        return allMatch || ((streamName != null) && validStreams.contains(streamName.toLowerCase()));
    }
}
