/*
 * Adds video_file.content_local with a default of false, and sets it to true for files whose
 * content is already stored on a local basestation. Their ids are captured in a temporary table
 * before the base pre-upgrade step. They are applied, and the table dropped, before the base
 * post-upgrade step.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddVideoContentLocal extends SimpleUpgrader {

    public AddVideoContentLocal() {
        super(
            new DefaultValueSet.DefaultValueEntry("video_file", "content_local", false)
        );
    }

    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
        // Selects files with content_okay true on a file space of a basestation that passes the
        // is_local test, leaving out any file with a vds_site_export row in the PROCESSING state.
        sql.addExecute(
            D.selectIntoTemporaryTable("video_content_local_ids", "id") +
            "from video_file where " +
            "  content_okay " + D.isTrue() + " and " +
            "  file_space_id in (" +
            "    select fs.id " +
            "    from file_space fs " +
            "    where fs.basestation_id in (" +
            "      select bs.id from basestation bs where is_local " + D.isTrue() +
            "    )" +
            "  ) and " +
            "  id not in (" +
            "    select video_file_id " +
            "    from vds_site_export " +
            "    where state = " + VdsSiteExport.VdsSiteExportState.PROCESSING.ordinal() +
            "  )"
        );
        sql.addExecute(D.updateTempTableStats("video_content_local_ids"));
        super.doPreUpgradeOperations(sql);
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        String tmpTable = D.tmpTable("video_content_local_ids");
        // Runs before the base post-upgrade step, and before the temporary table it reads is
        // dropped.
        sql.addExecute("update video_file set content_local = " + D._true() + " where id in (select id from " + tmpTable + ")");
        sql.addExecute("drop table " + tmpTable);
        super.doPostUpgradeOperations(sql);
    }
}
