/*
 * Describes one table column by name, JDBC type code, SQL type name and nullability, and turns it
 * into DDL for Postgres or SQL Server. When a column is added, its default comes from the upgrader
 * chain; if one is given, the column is added with that default so existing rows get it, and the
 * default is dropped again afterwards. Identity, ordering and hashing use the name only.
 */
package com.albenex.pss.manager.schema;

import com.albenex.pss.manager.hibernate.DaoSqlDialect;
import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.util.StringUtil;

import java.sql.SQLException;
import java.sql.Types;

public class Column implements Comparable<Column> {

  private static final DaoSqlDialect DIALECT = new DaoSqlDialect();
  String     name;
  int        type;
  String     typeName;
  boolean    nullable;
  

  /**
   * Result of getColumnDescription: the column clause for alter table add, and whether it carries
   * a default that must later be dropped.
   */
  public static class ColumnDescription {
    public String sql;
    public boolean hasDefault;
  }
  
  
  public Column(final String name, final int type, final String typeName, final boolean nullable) {
    this.name = name;
    this.type = type;
    this.typeName = typeName;
    this.nullable = nullable;
  }


  public String createSql() {
    // toString supplies the name through StringUtil.sqlIdentifier; ' not null' is appended only
    // for non-nullable columns.
    final StringBuffer sql = new StringBuffer(this + " " + typeName);
    if (!nullable) {
      sql.append(" not null");
    }
    return sql.toString();
  }


  public String createSqlWithoutNullability() {
    return this + " " + typeName;
  }


  public boolean isNullable() {
    return nullable;
  }


  public void add(final Sql sql, final Table table, final Upgrader upgrader) throws SQLException {
    final ColumnDescription description = getColumnDescription(table, upgrader);
    sql.addExecute("alter table " + table + " add " + description.sql);
    // The default only serves to fill existing rows; dropping it afterwards leaves the column with
    // no default.
    if (description.hasDefault) {
      removeDefaultConstraints(sql, table);
    }
  }


  public ColumnDescription getColumnDescription(final Table table, final Upgrader upgrader) {
    final ColumnDescription description = new ColumnDescription();
    try {
      // An UnsupportedOperationException from the chain, when no upgrader defines this column, is
      // not caught here.
      final String defaultValue = upgrader.getNewColumnDefault(table, this);
      if (defaultValue != null) {
        description.sql = createSql() + " default " + defaultValue;
        // Postgres fills existing rows from the default as written, SQL Server needs 'with values'
        // for that, and any other database type fails with Error.
        switch (DatabaseType.get()) {
          case POSTGRES:
            break;
          case SQLSERVER:
            description.sql += " with values";
            break;
          default:
            throw new Error("Need incantation to cause new column to be populated with default value");
        }
        description.hasDefault = true;
      } else {
        description.sql = createSql();
      }
      return description;
    } catch (final IllegalArgumentException e) {
      throw new Error("No default value provided for new column " + table.name + "." + name, e);
    }
  }


  public void removeDefaultConstraints(final Sql sql, final Table table) {
    switch (DatabaseType.get()) {
      case POSTGRES:
        sql.addExecute("alter table " + table + " alter " + this + " drop default");
        break;
      case SQLSERVER:
        // SQL Server gives default constraints generated names, so the batch looks the name up in
        // sys.default_constraints by table and column and drops it through dynamic SQL.
        sql.addExecute("declare @sql nvarchar(max); set @sql = ''; SELECT @sql+='ALTER TABLE " + table + " DROP " +
            "CONSTRAINT ' + (SELECT dc.name from sys.default_constraints dc join sys.columns sc  on " +
            "dc.parent_object_id = sc.object_id and dc.parent_column_id = sc.column_id  where sc.object_id = " +
            "OBJECT_ID('" + table + "') and  sc.name = '" + name + "'); EXEC sp_executesql @sql;");
        break;
      default:
        throw new Error("Please don't make removal of default constraints this hard for " + DatabaseType.get());
    }
  }


  @Override
  public String toString() {
    return StringUtil.sqlIdentifier(name);
  }


  @Override
  public boolean equals(final Object obj) {
    // Only the name is compared, so columns differing in type or nullability are equal; hashCode
    // and compareTo follow the same rule.
    return (obj instanceof Column && ((Column) obj).name.equals(name));
  }


  public String getName() {
    return name;
  }


  public String getTypeName() {
    return typeName;
  }


  @Override
  public int hashCode() {
    return name.hashCode();
  }


  @Override
  public int compareTo(final Column o) {
    return name.compareTo(o.name);
  }


  public String genericNewColumnDefault() {
    // E.g. a non-nullable VARCHAR gets '' and a nullable one null, while INTEGER and SMALLINT get
    // 0 whatever their nullability; a null result means the column is added with no default.
    switch (type) {
      case Types.NVARCHAR:
      case Types.VARCHAR:
        if (nullable) {
          return null;
        }
        return "''";

      case Types.BIT:
        return DIALECT._false();

      case Types.BIGINT:
        if (nullable) {
          return null;
        }
        return "0";

      case Types.VARBINARY:
      case Types.BINARY:
        return null;

      case Types.INTEGER:
        return "0";

      case Types.SMALLINT:
        return "0";

      case Types.DOUBLE:
        return "0.0";

      case Types.TIME:
        return null;

      case Types.TIMESTAMP:
        if (nullable) {
          return null;
        }
        return DIALECT.now();

      case Types.OTHER:
        return null;

      case Types.ARRAY:
        return null;

      default:
        // When reached through getColumnDescription, this becomes an Error naming the column.
        throw new IllegalArgumentException("No default for " + type);
    }
  }


  public boolean namesMatch(final Table table, final String tableName, final String columnName) {
    // Exact, case-sensitive comparison on both names.
    return table.name.equals(tableName) && name.equals(columnName);
  }


  public void setNullable(boolean nullable) {
    // Changes later createSql output but not equality, which rests on the name.
    this.nullable = nullable;
  }
}
