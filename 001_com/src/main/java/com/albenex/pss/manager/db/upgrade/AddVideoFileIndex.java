/*
 * Its single override names video_file as the one table for the AbstractUpgrader base to reindex.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddVideoFileIndex extends AbstractUpgrader {

    @Override
    public String[] getNamesOfReindexedTables() {
        return super.namesOfReindexedTables("video_file");
    }

}
