/*
 * Reads server_locale before settings is restructured and gives the new default-locale column the
 * literal 'en_US'. After restructuring, it overwrites that column with
 * Settings.calculateWGDefaultLocale(serverLocale). The column may be named m500_default_locale or
 * wg_default_locale, and both the default and the update accept either name.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class AddM500DefaultLocaleToSettings extends AbstractUpgrader {

    /**
     * Set by the pre-upgrade query from the first settings row only; it stays null when settings
     * has no rows, and the binder then passes that null on.
     */
    private String serverLocale;

    @Override
    public void doPreUpgradeOperations(final Sql sql) throws SQLException {
        super.doPreUpgradeOperations(sql);

        sql.addQuery("select server_locale from settings", rs -> { if (rs.next()) serverLocale = rs.getString(1); });
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables("settings");
    }

    @Override
    public String getNewColumnDefault(Table table, Column column) {
        return column.namesMatch(table, "settings", "m500_default_locale") ||
               column.namesMatch(table, "settings", "wg_default_locale")   //Backwards compatibility
                ? "'en_US'"
                : super.getNewColumnDefault(table, column);
    }

    @Override
    public void doPostUpgradeOperations(final Sql sql) throws SQLException {
        super.doPostUpgradeOperations(sql);

        // Looks in the new schema, not the old one, so the update names whichever of the two
        // columns exists after restructuring.
        String columnName = newSchema.getTables().get("settings").findColumn("m500_default_locale") != null ?
                "m500_default_locale" : "wg_default_locale";
        sql.addBindingUpdate("update settings set " + columnName + " = ?", new Sql.OneShotBinder() {
            @Override
            public void bind(PreparedStatement st) throws SQLException {
                st.setString(1, Settings.calculateWGDefaultLocale(serverLocale));
            }
        });
    }
}
