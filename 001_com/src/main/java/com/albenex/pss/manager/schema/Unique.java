/*
 * Named column list whose createSql emits an alter table add constraint unique statement for a
 * given table.
 */
package com.albenex.pss.manager.schema;

import java.util.List;

public class Unique extends NamedColumns{
    public Unique(String name, List<ColumnWithOrder> columns) {
        super(name, columns);
    }

    String createSql(Table table) {
        return "alter table " + table + " add constraint " + this + " unique " + getList();
    }
}
