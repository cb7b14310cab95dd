/*
 * Wraps a list of tags; addTag creates the list on first use, so data stays null until then.
 */
package com.albenex.pss.manager.logic.ccvault.tag;

import java.util.ArrayList;
import java.util.List;

public class TagData {

    public List<Tag> data;

    public void addTag(final Tag tag) {
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        this.data.add(tag);
    }
}
