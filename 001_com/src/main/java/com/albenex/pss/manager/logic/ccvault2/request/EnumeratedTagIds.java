/*
 * Groups selected value ids under one tag category; addValueId creates the list on first use and
 * keeps duplicates, unlike FileTextualTag.addValue.
 */
package com.albenex.pss.manager.logic.ccvault2.request;

import java.util.ArrayList;
import java.util.List;

public class EnumeratedTagIds {
    
    public String tagCategoryId;
    
    public List<String> valueIds;

    public void addValueId(final String id) {
        if (this.valueIds == null) {
            this.valueIds = new ArrayList<>();
        }
        this.valueIds.add(id);
    }

    public String getTagCategoryId() {
        return this.tagCategoryId;
    }
}
