/*
 * Upgrader driven by a fixed DefaultValueSet: a new column takes its default from the set when it
 * has one and otherwise from AbstractUpgrader, and the set's tables are reported as restructured.
 */
package com.albenex.pss.manager.schema;

public class SimpleUpgrader extends AbstractUpgrader {
    private DefaultValueSet defaults;

    public SimpleUpgrader(DefaultValueSet.DefaultValueEntry... entries) {
        defaults = new DefaultValueSet(entries);
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables(defaults.tables());
    }

    @Override
    public String getNewColumnDefault(Table table, Column column) {
        if (defaults.hasNewColumnDefault(table, column))
            return defaults.getNewColumnDefault(table, column);
        return super.getNewColumnDefault(table, column);
    }


}
