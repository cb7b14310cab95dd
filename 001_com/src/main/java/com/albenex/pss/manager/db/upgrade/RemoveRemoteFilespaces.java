/*
 * Points each video file's site_id at a basestation id directly instead of through its site file
 * space, and removes file spaces whose basestation is not local. Before the restructure it
 * captures, under two names, video-to-basestation pairs and remote file space ids. Afterwards it
 * fills video_file.site_id from the first set, clears and deletes the remote file spaces using the
 * second, and drops both sets. file_space and video_file are both restructured and reconstrained.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class RemoveRemoteFilespaces extends SimpleUpgrader {

    public RemoveRemoteFilespaces() {
        // Registers a null default for video_file.site_id. The post-upgrade update later fills
        // that column for matched rows.
        super(new DefaultValueSet.DefaultValueEntry("video_file", "site_id", null));
    }

    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
        // This is an inner join, so a video file whose site_file_space_id matches no file space is
        // not captured, and its site_id is not touched later.
        sql.addExecute(D.selectIntoTemporaryTable("video_site_ids", "vf.id, fs.basestation_id") + "from video_file vf join file_space fs on vf.site_file_space_id = fs.id ");
        sql.addExecute(D.updateTempTableStats("video_site_ids"));
        // Only file spaces whose basestation has is_local false are captured here.
        sql.addExecute(D.selectIntoTemporaryTable("remote_filespace_ids", "fs.id") + "from file_space fs join basestation bs on fs.basestation_id = bs.id where bs.is_local" + D.isFalse());
        sql.addExecute(D.updateTempTableStats("remote_filespace_ids"));
        super.doPreUpgradeOperations(sql);
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        // Each video_file row takes the basestation_id paired with its id in video_site_ids.
        sql.addExecute("update video_file set site_id = basestation_id "
        	+ "from " + D.tmpTable("video_site_ids") + " ids where ids.id = video_file.id");
        // References from video_file are cleared before the file_space rows are deleted, so no
        // video file is left pointing at a deleted id.
        sql.addExecute("update video_file set file_space_id = null where file_space_id in (select id from " + D.tmpTable("remote_filespace_ids") + ")");
        sql.addExecute("delete from file_space where id in (select id from " + D.tmpTable("remote_filespace_ids") + ")");
        // Both captured sets are dropped only after every statement that reads them.
        sql.addExecute("drop table " + D.tmpTable("video_site_ids"));
        sql.addExecute("drop table " + D.tmpTable("remote_filespace_ids"));
        super.doPostUpgradeOperations(sql);
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
        return super.namesOfRestructuredTables("file_space", "video_file");
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return super.namesOfReconstrainedTables("file_space", "video_file");
    }

    @Override
    public String getRenamedColumnName(Table table, Column column) {
        // The two source columns of the captured data, video_file.site_file_space_id and
        // file_space.basestation_id, get null instead of new names.
        if (column.namesMatch(table, "video_file", "site_file_space_id")) {
            return null;
        } else if (column.namesMatch(table, "file_space", "basestation_id")) {
            return null;
        } else {
            return super.getRenamedColumnName(table, column);
        }
    }
}
