/*
 * Ordered list of filename and data pairs, appended one at a time by addEntry.
 */
package com.albenex.pss.discovery.external_agent.dto;

import java.util.ArrayList;
import java.util.List;

public class PssAssignMetadataAdto {

    /**
     * Entry is a non-static inner class, so creating one needs an enclosing PssAssignMetadataAdto,
     * which addEntry supplies.
     */
    public class Entry {
        public String filename;
        public String data;
        public Entry(String filename, String data) {
            this.filename = filename;
            this.data = data;
        }
    }

    public List<Entry> files = new ArrayList<Entry>();

    public void addEntry(String filename, String data) {
        files.add(new Entry(filename, data));
    }

}
