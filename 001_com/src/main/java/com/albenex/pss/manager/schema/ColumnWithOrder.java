package com.albenex.pss.manager.schema;

/**
 * A column of an index, key or unique constraint, and whether it is in descending order.
 */
public class ColumnWithOrder {

	public final Column column;
	public final boolean desc;

	public ColumnWithOrder(Column column, boolean desc) {
		this.column = column;
		this.desc = desc;
	}

	/**
	 * Equal to the same column in the same order, and also to the bare Column itself, so that a
	 * list of these can be intersected with a list of columns (see SchemaDiff).
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		// Against a bare Column the direction is ignored.
		if (obj instanceof Column) return column.equals(obj);
		if (!(obj instanceof ColumnWithOrder)) return false;
		ColumnWithOrder other = (ColumnWithOrder) obj;
		return desc == other.desc && column.equals(other.column);
	}

	@Override
	public int hashCode() {
		// Hashes by column alone, so values equal to a bare Column, or differing only in
		// direction, share a hash.
		return column.hashCode();
	}

	/**
	 * As it is written in SQL, e.g. "name desc".
	 */
	@Override
	public String toString() {
		return column + (desc ? " desc" : "");
	}
}
