package com.albenex.pss.manager.schema;

import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.util.ObjectUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Index class.</p>
 *
 */
public class Index extends NamedColumns {

	/**
	 * <p>Constructor for Index.</p>
	 *
	 * @param table a {@link com.albenex.pss.manager.schema.Table} object
	 * @param name a {@link java.lang.String} object
	 * @param columns a {@link java.util.List} object
	 * @param unique a boolean
	 * @param filter a {@link java.lang.String} object
	 */
	public Index(Table table,String name,List<ColumnWithOrder> columns,boolean unique,String filter) {
		super(name,columns);
		this.table = table;
		this.unique = unique;
		this.filter = filter;
	}
	
	/**
	 * <p>Constructor for Index.</p>
	 *
	 * @param table a {@link com.albenex.pss.manager.schema.Table} object
	 * @param index a {@link com.albenex.pss.manager.schema.Index} object
	 */
	public Index(Table table,Index index) {
		this(table,index.name,index.columns,index.unique,index.filter);
		// Reparenting is only for copying into another schema; a table in the same schema is
		// rejected.
		if( table.schema==index.table.schema ) {
			throw new IllegalArgumentException("Reparenting index to table in same schema!");
		}
	}
	
	Table table;
	boolean unique;
	String filter;

	/**
	 * <p>createSql.</p>
	 *
	 * @return a {@link java.lang.String} object
	 */
	public String createSql() {
		// A filter adds a where clause, making a partial index.
		return "create " + (unique?"unique ":"") + "index " + this + " on " + table + " " + getList() + (filter==null?"":" where "+filter);
	}
	
	/**
	 * <p>isUnique.</p>
	 *
	 * @return a boolean
	 */
	public boolean isUnique() {
		return unique;
	}

	/**
	 * <p>Getter for the field <code>filter</code>.</p>
	 *
	 * @return a {@link java.lang.String} object
	 */
	public String getFilter() {
		return filter;
	}

	/**
	 * <p>dropSql.</p>
	 *
	 * @return a {@link java.lang.String} object
	 */
	public String dropSql() {
		String s;
		switch( DatabaseType.get() ) {
			case POSTGRES:
				// Postgres drops the index by schema-qualified name; SQL Server needs the owning
				// table.
				s = "drop index " + table.schema + "." + this;
				break;
			case SQLSERVER:
				s = "drop index " + this + " ON " + table.schema + "." + table.getName();
				break;
			default:
				// Only Postgres and SQL Server are handled; any other database type throws.
				throw new IncompatibleClassChangeError();
		}
		return s;
	}

	/**
	 * <p>isSameIndex.</p>
	 *
	 * @param otherIndex a {@link com.albenex.pss.manager.schema.Index} object
	 * @return a boolean
	 */
	public boolean isSameIndex(Index otherIndex) {
		// Unlike equals, this ignores the name and table and compares columns, uniqueness and
		// filter.
		return hasSameColumns(otherIndex) && this.unique == otherIndex.unique && ObjectUtil.areEqual(this.filter,otherIndex.filter);
	}

	/**
	 * <p>reparent.</p>
	 *
	 * @param indexes a {@link java.util.Collection} object
	 * @param table a {@link com.albenex.pss.manager.schema.Table} object
	 * @return a {@link java.util.Map} object
	 */
	public static Map<String,Index> reparent(Collection<Index> indexes,Table table) {
		Map<String,Index> reparentedIndexes = new HashMap<>(indexes.size());
		for(Index index : indexes) {
			reparentedIndexes.put(index.name,new Index(table,index));
		}
		return reparentedIndexes;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if( obj == this ) { return true; }
		if( obj instanceof Index ) {
			Index index = (Index) obj;

			// Equal indexes must belong to equal tables as well as match the base comparison.
			return index.table.equals(this.table) && super.equals(obj);
		}
		return false;
	}
	
	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return super.hashCode() + table.hashCode();
	}

}
