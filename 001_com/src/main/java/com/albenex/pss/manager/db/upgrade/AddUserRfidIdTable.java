/*
 * Moves user RFID ids from the pss_user.rfid_id text column into the new pss_user_rfid_id table,
 * one row per id. Before pss_user is restructured, non-empty values are copied to a temporary
 * table. Afterwards they are read back and split into sets, then batch-inserted through a binder
 * that walks the MultiSet filled by the query callback.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.util.MultiSet;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AddUserRfidIdTable extends AbstractUpgrader {

    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
        // Queued before the base pre-upgrade step, so the values are captured while pss_user still
        // has its rfid_id column.
        sql.addExecute(
            D.selectIntoTemporaryTable("tmp_rfid_ids", "id, rfid_id")
                + " from pss_user where rfid_id <> ''"
        );
        sql.addExecute(D.updateTempTableStats("tmp_rfid_ids"));
        super.doPreUpgradeOperations(sql);
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        final MultiSet<Long, String> userToRfidId = new MultiSet<>();

        sql.addQuery("select id, rfid_id from " + D.tmpTable("tmp_rfid_ids"), rs -> {
            userToRfidId.clear();
            while (rs.next()) {
                long userId = rs.getLong(1);
                String rfidIdStr = rs.getString(2);
                Set<String> rfidIdSet = PssUserOrGroup.splitRfidIds(rfidIdStr);
                // A value that splits into no ids adds nothing, and one that splits into two ids
                // gives that user two insert rows.
                if (!rfidIdSet.isEmpty())
                    userToRfidId.put(userId, rfidIdSet);
            }
        });

        sql.addExecute("drop table " + D.tmpTable("tmp_rfid_ids"));

        sql.addBindingExecute("insert into pss_user_rfid_id (pss_user_id, rfid_id) values (?, ?)", new Sql.Binder() {
            private Iterator<Map.Entry<Long, String>> iterator;

            @Override
            public boolean next() {
                // Built on the first next() call rather than when the binder is created, so it
                // walks whatever the query callback has put into the map by then.
                if (iterator == null) {
                    iterator = userToRfidId.flatEntryIterator();
                }
                return iterator.hasNext();
            }

            @Override
            public void bind(PreparedStatement st) throws SQLException {
                Map.Entry<Long, String> entry = iterator.next();
                st.setLong(1, entry.getKey());
                st.setString(2, entry.getValue());
            }
        });

        super.doPostUpgradeOperations(sql);
    }

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("pss_user_rfid_id");
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables("pss_user");
    }

    @Override
    public String getRenamedColumnName(Table table, Column column) {
        // Returns null for pss_user.rfid_id, as AddWatermarkSettings does for the columns it
        // drops; the values travel through the temporary table instead.
        if (column.namesMatch(table, "pss_user", "rfid_id"))
            return null;
        return super.getRenamedColumnName(table, column);
    }
}
