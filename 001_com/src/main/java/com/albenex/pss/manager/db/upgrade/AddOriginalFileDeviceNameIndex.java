/*
 * Reports original_file as reindexed. On SQL Server only, it also changes original_file.name to
 * nvarchar(255) and lists the table as restructured; other databases get the base class's answers.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.AlteredColumnType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

import java.sql.Types;

public class AddOriginalFileDeviceNameIndex extends AbstractUpgrader {
    @Override
    public String[] getNamesOfReindexedTables() {
        return namesOfReindexedTables("original_file");
    }

    @Override
    public AlteredColumnType getAlteredColumnType(final Table table, final Column column) {
        if (DatabaseType.get() == DatabaseType.SQLSERVER && column.namesMatch(table, "original_file", "name")) {
            // nvarchar of 255 so can index
            return new AlteredColumnType(table, column, Types.NVARCHAR, "nvarchar(255)", null);
        }
        return super.getAlteredColumnType(table, column);
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
        // The restructure is listed only for SQL Server, matching the column type change that
        // getAlteredColumnType makes only there.
        return DatabaseType.get() == DatabaseType.SQLSERVER
            ? namesOfRestructuredTables("original_file")
            : super.getNamesOfRestructuredTables();
    }
}
