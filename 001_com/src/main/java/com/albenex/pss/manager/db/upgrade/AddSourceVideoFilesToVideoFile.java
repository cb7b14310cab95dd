/*
 * Registers no default values, through the argument-less super call, and only reports
 * video_file_source_files as an added object.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddSourceVideoFilesToVideoFile extends SimpleUpgrader {
    public AddSourceVideoFilesToVideoFile() {
        super();
    }

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("video_file_source_files");
    }
}
