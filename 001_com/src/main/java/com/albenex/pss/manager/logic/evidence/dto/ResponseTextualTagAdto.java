/*
 * Textual tag for one category, with its display name, enabled flag and distinct text values.
 */
package com.albenex.pss.manager.logic.evidence.dto;

import java.util.ArrayList;
import java.util.List;

public class ResponseTextualTagAdto {
    public String tagCategoryId;
    public String displayName;
    public boolean isEnabled;
    public List<String> textValues;

    /**
     * Creates the list on first use and skips values already present by equals, so adding a, a, b
     * yields [a, b].
     */
    public void addValue(final String value) {
        if (textValues == null) {
            textValues = new ArrayList<>();
        }
        if (!textValues.contains(value)) {
            textValues.add(value);
        }
    }
}
