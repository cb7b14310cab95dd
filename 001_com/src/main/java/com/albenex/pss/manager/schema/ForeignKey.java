package com.albenex.pss.manager.schema;

import com.albenex.pss.util.StringUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * <p>ForeignKey class.</p>
 *
 */
public class ForeignKey {

	/**
	 * <p>Constructor for ForeignKey.</p>
	 *
	 * @param schema a {@link com.albenex.pss.manager.schema.Schema} object
	 * @param name a {@link java.lang.String} object
	 * @param foreignKeyTable a {@link java.lang.String} object
	 * @param foreignKeyColumn a {@link java.lang.String} object
	 */
	public ForeignKey(Schema schema,String name,String foreignKeyTable,String foreignKeyColumn) {
		this.schema = schema;
		this.name = name;
		this.foreignKeyTable = foreignKeyTable;
		this.foreignKeyColumn = foreignKeyColumn;
	}
	
	/**
	 * <p>Constructor for ForeignKey.</p>
	 *
	 * @param schema a {@link com.albenex.pss.manager.schema.Schema} object
	 * @param fkConstraint a {@link com.albenex.pss.manager.schema.ForeignKey} object
	 */
	public ForeignKey(Schema schema,ForeignKey fkConstraint) {
		this(schema,fkConstraint.name,fkConstraint.foreignKeyTable,fkConstraint.foreignKeyColumn);
		// Reparenting is only for copying a key into a different schema; the same schema is
		// rejected.
		if( schema==fkConstraint.schema ){
			throw new IllegalArgumentException("Reparenting foreign key constraint to same schema!");
		}
	}

	Schema schema;
	
	String name;
	
	String foreignKeyTable;
	String foreignKeyColumn;
	
	/**
	 * <p>Getter for the field <code>name</code>.</p>
	 *
	 * @return a {@link java.lang.String} object
	 */
	public String getName() { return name; }
	
	/**
	 * <p>createSql.</p>
	 *
	 * @param table a {@link com.albenex.pss.manager.schema.Table} object
	 * @return a {@link java.lang.String} object
	 */
	public String createSql(Table table) {
		// The referenced table is qualified with this key's schema, and identifiers are quoted
		// through sqlIdentifier; toString supplies the constraint name.
		return "alter table "+table+" add constraint "+this+" foreign key ("+StringUtil.sqlIdentifier(foreignKeyColumn)+") references "+schema+"."+StringUtil.sqlIdentifier(foreignKeyTable);
	}
	
	@Override
	public String toString() {
		return StringUtil.sqlIdentifier(name);
	}

	@Override
	public boolean equals(Object obj) {
		if( this == obj ) return true;
		if( obj instanceof ForeignKey ) {
			ForeignKey fk = (ForeignKey) obj;
			// Equality is by name only, so keys with the same name but different columns compare
			// equal.
			return Objects.equals(fk.name,name);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return name.hashCode();
	}

	/**
	 * <p>reparent.</p>
	 *
	 * @param fkConstraints a {@link java.util.Collection} object
	 * @param schema a {@link com.albenex.pss.manager.schema.Schema} object
	 * @return a {@link java.util.Map} object
	 */
	public static Map<String, ForeignKey> reparent(Collection<ForeignKey> fkConstraints,Schema schema) {
		Map<String,ForeignKey> reparentedFkConstraints = new HashMap<>(fkConstraints.size());
		for(ForeignKey fkConstraint : fkConstraints)  {
			// Keyed by constraint name; a later key with the same name replaces an earlier one.
			reparentedFkConstraints.put(fkConstraint.name,new ForeignKey(schema,fkConstraint));
		}
		return reparentedFkConstraints;
	}

	/**
	 * <p>referencesSameColumn.</p>
	 *
	 * @param constraint a {@link com.albenex.pss.manager.schema.ForeignKey} object
	 * @return a boolean
	 */
	public boolean referencesSameColumn(ForeignKey constraint) {
		// Compares only the referenced table and column, not the constraint name.
		return foreignKeyTable.equals(constraint.foreignKeyTable) &&
				foreignKeyColumn.equals(constraint.foreignKeyColumn);
	}
	
	
	
}
