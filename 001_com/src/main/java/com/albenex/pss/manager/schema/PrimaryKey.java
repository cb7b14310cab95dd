/*
 * Describes a named primary key over ordered columns and renders the ALTER TABLE statement that
 * adds it.
 */
package com.albenex.pss.manager.schema;

import java.util.List;

public class PrimaryKey extends NamedColumns {
	public PrimaryKey(String name, List<ColumnWithOrder> columns) {
		super(name, columns);
	}

	String createSql(Table table) {
		return "alter table "+table +" add constraint "+this+ " primary key "+getList();
	}
}
