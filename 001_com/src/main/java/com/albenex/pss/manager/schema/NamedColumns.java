package com.albenex.pss.manager.schema;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.albenex.pss.util.StringUtil;

/**
 * A named, ordered list of a table's columns: the common part of primary keys, unique constraints
 * and indexes. Two of the same kind are equal when their names are; hasSameColumns compares the
 * columns.
 */
public class NamedColumns {

	final String name;
	final List<ColumnWithOrder> columns;

	public NamedColumns(String name) {
		// Starts empty and mutable; columns are added afterwards.
		this(name, new ArrayList<>());
	}

	public NamedColumns(String name, List<ColumnWithOrder> columns) {
		this.name = name;
		// The list is kept, not copied, so later changes to it show here.
		this.columns = columns;
	}

	public String getName() {
		return name;
	}

	/**
	 * The columns, without their order.
	 */
	public List<Column> getColumns() {
		return columns.stream().map(c -> c.column).collect(Collectors.toList());
	}

	/**
	 * The column list as SQL writes it, e.g. "(a, b desc)".
	 */
	public String getList() {
		return columns.stream().map(ColumnWithOrder::toString).collect(Collectors.joining(", ", "(", ")"));
	}

	/**
	 * Same columns in the same order and directions.
	 */
	public boolean hasSameColumns(NamedColumns other) {
		// Order and direction both count, by ColumnWithOrder.equals.
		return other != null && columns.equals(other.columns);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj == null || obj.getClass() != getClass()) return false;
		// The class check keeps an index and a constraint with the same name unequal. Columns are
		// not compared.
		return name.equals(((NamedColumns) obj).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	/**
	 * The quoted SQL name.
	 */
	@Override
	public String toString() {
		return StringUtil.sqlIdentifier(name);
	}
}
