/*
 * Its single override names video_file_saved_search as the one object for the AbstractUpgrader
 * base to add.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddVideoFileSavedSearchTable extends AbstractUpgrader {

    @Override
    public String[] getNamesOfAddedObjects() {
        return super.namesOfAddedObjects("video_file_saved_search");
    }

}
