package com.albenex.pss.manager.schema;

import com.albenex.pss.manager.hibernate.DaoSqlDialect;
import com.albenex.pss.util.CollectionUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

/**
 * <p>DefaultValueSet class.</p>
 *
 */
public class DefaultValueSet {

	/**
	 * <p>DefaultValueEntry class.</p>
	 *
	 */
	public static class DefaultValueEntry {
		final String tableName;
		final String fieldName;
		Supplier<String> value;
		
		private DefaultValueEntry(String tableName,String fieldName) {
			this.tableName = tableName;
			this.fieldName = fieldName;
		}
		
		/**
		 * <p>Constructor for DefaultValueEntry.</p>
		 *
		 * @param tableName a {@link java.lang.String} object
		 * @param fieldName a {@link java.lang.String} object
		 * @param value a {@link java.lang.String} object
		 */
		public DefaultValueEntry(String tableName,String fieldName,String value) {
			this(tableName,fieldName);
			// Each value is held as a supplier so dialect-specific text is produced when asked
			// for, not when the set is built.
			this.value = ()->value;
		}

		/**
		 * <p>Constructor for DefaultValueEntry.</p>
		 *
		 * @param tableName a {@link java.lang.String} object
		 * @param fieldName a {@link java.lang.String} object
		 * @param value a long
		 */
		public DefaultValueEntry(String tableName,String fieldName,long value) {
			this(tableName,fieldName);
			// Long defaults are rendered as their decimal text, e.g. 5 gives "5".
			this.value = ()->""+value;
		}
		
		/**
		 * <p>Constructor for DefaultValueEntry.</p>
		 *
		 * @param tableName a {@link java.lang.String} object
		 * @param fieldName a {@link java.lang.String} object
		 * @param value a boolean
		 */
		public DefaultValueEntry(String tableName,String fieldName,boolean value) {
			this(tableName,fieldName);
			// Boolean literals differ between databases, so the dialect renders them.
			this.value = ()->new DaoSqlDialect().boolValue(value);			
		}
		
		/**
		 * <p>newUuid.</p>
		 *
		 * @param tableName a {@link java.lang.String} object
		 * @param fieldName a {@link java.lang.String} object
		 * @return a {@link com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry} object
		 */
		public static DefaultValueEntry newUuid(String tableName,String fieldName) {
			DefaultValueEntry e = new DefaultValueEntry(tableName,fieldName);
			e.value = ()->new DaoSqlDialect().newUuid();
			return e;
		}
		
		/**
		 * <p>newTimestampDefaultNow.</p>
		 *
		 * @param tableName a {@link java.lang.String} object
		 * @param fieldName a {@link java.lang.String} object
		 * @return a {@link com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry} object
		 */
		public static DefaultValueEntry newTimestampDefaultNow(String tableName,String fieldName) {
			DefaultValueEntry e = new DefaultValueEntry(tableName,fieldName);
			// Produces the dialect's current-time expression rather than a fixed timestamp.
			e.value = ()->new DaoSqlDialect().now();
			return e;
		}
		
	}

	private final List<DefaultValueEntry> entries;

	/**
	 * <p>Constructor for DefaultValueSet.</p>
	 *
	 * @param entries an array of {@link com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry} objects
	 */
	public DefaultValueSet(DefaultValueEntry... entries) {
		this.entries = CollectionUtil.list(entries);
	}

	/**
	 * <p>tables.</p>
	 *
	 * @return an array of {@link java.lang.String} objects
	 */
	public String[] tables() {
		// Duplicates collapse, so a table with several entries is listed once and order is not
		// kept.
		Set<String> restructured = new HashSet<>();
		for(DefaultValueEntry entry : entries ) {
			restructured.add(entry.tableName);
		}
		return CollectionUtil.toArray(String.class,restructured);
	}
	
	/**
	 * <p>getNewColumnDefault.</p>
	 *
	 * @param table a {@link com.albenex.pss.manager.schema.Table} object
	 * @param column a {@link com.albenex.pss.manager.schema.Column} object
	 * @return a {@link java.lang.String} object
	 */
	public String getNewColumnDefault(Table table,Column column) {
		// Throws NullPointerException when no entry matches; call hasNewColumnDefault first.
		return Objects.requireNonNull(findDefaultValueEntry(table,column)).value.get();
	}
	
	/**
	 * <p>hasNewColumnDefault.</p>
	 *
	 * @param table a {@link com.albenex.pss.manager.schema.Table} object
	 * @param column a {@link com.albenex.pss.manager.schema.Column} object
	 * @return a boolean
	 */
	public boolean hasNewColumnDefault(Table table,Column column) {
		DefaultValueEntry entry = findDefaultValueEntry(table,column);
		return entry != null;
	}
	

	private DefaultValueEntry findDefaultValueEntry(Table table, Column column) {
		for( DefaultValueEntry entry : entries ) {
			// The first matching entry wins if several name the same table and field.
			if( column.namesMatch(table,entry.tableName,entry.fieldName) ) {
				return entry;
			}
		}
		return null;
	}
}
