/*
 * Introduces export_recording.evidence_completion_time_stamp with a null default, then, after the
 * superclass's post-upgrade operations, adds an update that copies completion_time_stamp into it
 * on every row, since the statement has no where clause.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddExportRecordingEventCompletionTimeStamp extends SimpleUpgrader {

    public AddExportRecordingEventCompletionTimeStamp() {
        super(new DefaultValueSet.DefaultValueEntry("export_recording", "evidence_completion_time_stamp", null));

    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        super.doPostUpgradeOperations(sql);
        sql.addExecute("update export_recording set evidence_completion_time_stamp = completion_time_stamp");
    }
}
