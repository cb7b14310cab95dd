/*
 * Reshapes audit_location into type, identifier and display_name columns in three stages. Before
 * restructuring, the derived values are saved into a temporary table while the old dock
 * controller, ssid and usb columns can still be read. The table is then restructured and
 * reindexed, with two old columns renamed and a default set for type. Afterwards the saved values
 * are copied back by id and the temporary table is dropped.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.AuditLocationType;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class AddAuditLocationType extends AbstractUpgrader {

    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
        super.doPreUpgradeOperations(sql);
        // The CASE order sets the priority, so a row with a dock controller id is DockController
        // even if it also has an ssid. For example, a row with a null did and ssid set becomes
        // WiFi, with its identifier taken from ssid. A row with all of them null and usb false
        // becomes Unknown, with a NULL identifier.
        sql.addExecute(D.selectIntoTemporaryTable(
                "audit_locations_tmp",
                "au.id, " +
                "CASE " +
                    "WHEN au.dock_controller_did IS NOT NULL THEN " + AuditLocationType.DockController.ordinal() + " " +
                    "WHEN au.ssid IS NOT NULL THEN " + AuditLocationType.WiFi.ordinal() + " " +
                    "WHEN au.usb" + D.isTrue() + " THEN " + AuditLocationType.Usb.ordinal() + " " +
                    "ELSE " + AuditLocationType.Unknown.ordinal() + " " +
                "END AS type, COALESCE(au.dock_controller_did, au.ssid) AS identifier, au.dock_controller_name AS display_name " // trailing space separates the appended FROM clause
        ) + "FROM audit_location au");
        sql.addExecute(D.updateTempTableStats("audit_locations_tmp"));
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        super.doPostUpgradeOperations(sql);
        String auditLocationsTmp = D.tmpTable("audit_locations_tmp");
        // Joins on id, so each row gets back the values computed for it in the pre-upgrade stage.
        sql.addExecute(
                "UPDATE audit_location " +
                "SET type = alt.type, identifier = alt.identifier, display_name = alt.display_name " +
                "FROM " + auditLocationsTmp + " alt " +
                "WHERE audit_location.id = alt.id"
        );
        sql.addExecute("DROP TABLE " + auditLocationsTmp);
    }

    @Override
    public String getRenamedColumnName(Table table, Column column) {
        // dock_controller_did becomes identifier and dock_controller_name becomes display_name.
        // ssid and usb return null here instead of a new name.
        if (column.namesMatch(table, "audit_location", "dock_controller_did")) {
            return "identifier";
        }
        else if (column.namesMatch(table, "audit_location", "dock_controller_name")) {
            return "display_name";
        }
        else if (column.namesMatch(table, "audit_location", "ssid")) {
            return null;
        }
        else if (column.namesMatch(table, "audit_location", "usb")) {
            return null;
        }
        return super.getRenamedColumnName(table, column);
    }

    @Override
    public String getNewColumnDefault(Table table, Column column) {
        // type defaults to Unknown's ordinal until the post-upgrade update writes each row's
        // derived type. The value depends on the declaration order of AuditLocationType.
        if (column.namesMatch(table, "audit_location", "type")) {
            return String.valueOf(AuditLocationType.Unknown.ordinal());
        }
        return super.getNewColumnDefault(table, column);
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables("audit_location");
    }

    @Override
    public String[] getNamesOfReindexedTables() {
        return namesOfReindexedTables("audit_location");
    }
}
