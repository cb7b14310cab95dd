/*
 * Holds the text values for one tag category. addValue creates the list on first use and ignores a
 * value already stored; the value must be non-null, because value::equals is evaluated on it.
 */
package com.albenex.pss.manager.logic.ccvault2.request;

import java.util.ArrayList;
import java.util.List;

public class FileTextualTag {
    
    public String tagCategoryId;
    
    public List<String> textValues;

    public void addValue(final String value) {
        if (this.textValues == null) {
            this.textValues = new ArrayList<>();
        }
        if (this.textValues.stream().noneMatch(value::equals)) {
            this.textValues.add(value);
        }
    }

    public String getTagCategoryId() {
        return this.tagCategoryId;
    }
}
