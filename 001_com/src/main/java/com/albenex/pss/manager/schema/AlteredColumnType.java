package com.albenex.pss.manager.schema;

import com.albenex.pss.manager.hibernate.DaoSqlDialect;

import java.sql.Types;
import java.util.function.Supplier;

/**
 * Defines how a change in column type should be handled.
 */
public class AlteredColumnType {

  private static final DaoSqlDialect DIALECT = new DaoSqlDialect();
  /**
   * Equality and hashing use only table and column, so two instances that differ in type or
   * usingSql are treated as equal.
   */
  final Table               table;
  final Column              column;
  final int                 type;
  /**
   * Held as a Supplier so that dialect-dependent names are looked up only when getTypeName is
   * called, not when the object is constructed.
   */
  private final Supplier<String> typeName;
  final String              usingSql;


  /**
   * Creates the object containing type change information for the
   * specified column.
   * @param column the column whose type has changed
   * @param type the new type code; can be obtained from SQL's Types
   * @param typeName the new SQL type name
   * @param usingSql the SQL that will be used when converting the column; may be <code>null</code>
   */
  public AlteredColumnType(final Table table, final Column column, final int type, final Supplier<String> typeName,
      final String usingSql) {
    // These are checked only when assertions are enabled; without them a null passes and fails
    // later in equals, hashCode or getTypeName.
    assert table != null;
    assert column != null;
    assert typeName != null;
    this.table = table;
    this.column = column;
    this.type = type;
    this.typeName = typeName;
    this.usingSql = usingSql;
  }
  
  public AlteredColumnType(final Table table, final Column column, final int type, final String typeName,
      final String usingSql) {
    // Wraps a fixed name in a Supplier that returns the same value on every call.
    this(table, column, type, () -> typeName, usingSql);
  }

  public String getTypeName() {
    return typeName.get();
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj instanceof AlteredColumnType) {
      final AlteredColumnType other = (AlteredColumnType) obj;
      return table.equals(other.table) && column.equals(other.column);
    }
    return false;
  }


  @Override
  public int hashCode() {
    return table.hashCode() ^ column.hashCode();
  }

  /**
   * Convenience class for text columns.
   */
  public static class Text extends AlteredColumnType {

    public Text(final Table table, final Column column, final String usingSql) {
      super(table, column, Types.VARCHAR, "text", usingSql);
    }

    public Text(final Table table, final Column column) {
      this(table, column, null);
    }
  }

  public static class BigInt extends AlteredColumnType {

    public BigInt(final Table table, final Column column, final String usingSql) {
      super(table, column, Types.BIGINT, () -> DIALECT.bigInt(), usingSql);
    }

    public BigInt(final Table table, final Column column) {
      this(table, column, null);
    }
  }

  /**
   * Convenience class for integers.
   */
  public static class Int extends AlteredColumnType {

    public Int(final Table table, final Column column, final String usingSql) {
      super(table, column, Types.INTEGER, () -> DIALECT._int(), usingSql);
    }

    public Int(final Table table, final Column column) {
      this(table, column, null);
    }
  }

  public static class SmallInt extends AlteredColumnType {

    public SmallInt(final Table table, final Column column, final String usingSql) {
      super(table, column, Types.SMALLINT, () -> DIALECT._smallInt(), usingSql);
    }

    public SmallInt(final Table table, final Column column) {
      this(table, column, null);
    }
  }

  /**
   * Convenience class for boolean columns.
   */
  public static class Bool extends AlteredColumnType {

    public Bool(final Table table, final Column column, final String usingSql) {
      // Booleans are reported with the BIT type code, and the SQL name comes from the dialect.
      super(table, column, Types.BIT, () -> DIALECT.bool(), usingSql);
    }

    public Bool(final Table table, final Column column) {
      this(table, column, null);
    }
  }

  /**
   * Convenience class for date columns.
   */
  public static class Date extends AlteredColumnType {

    public Date(final Table table, final Column column, final String usingSql) {
      // The literal "date" is used unchanged on every dialect.
      super(table, column, Types.DATE, "date", usingSql);
    }

    public Date(final Table table, final Column column) {
      this(table, column, null);
    }
  }
}
