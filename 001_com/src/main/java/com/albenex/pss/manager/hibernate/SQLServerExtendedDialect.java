package com.albenex.pss.manager.hibernate;

import java.sql.Types;

import org.hibernate.boot.model.FunctionContributions;
import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.type.SqlTypes;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.boot.model.TypeContributions;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.type.descriptor.jdbc.LongVarcharJdbcType;
import org.hibernate.type.descriptor.sql.internal.DdlTypeImpl;

/**
 * SQL Server with the column types that the schema and its upgraders use, the ones SchemaValidator
 * accepts (bigint, int, smallint, float, bit, datetime2(3), nvarchar of a length or max,
 * varbinary(max)), and the two-argument bit_and function that the DAOs use in criteria queries.
 */
public class SQLServerExtendedDialect extends SQLServerDialect implements DialectWithColumnType {

	/**
	 * UuidUserType's own type code gets its column type here; the standard codes come from
	 * columnType through the superclass.
	 */
	@Override
	protected void registerColumnTypes(TypeContributions typeContributions, ServiceRegistry serviceRegistry) {
		// The superclass registers first, so the uniqueidentifier descriptor is added to the
		// standard ones.
		super.registerColumnTypes(typeContributions, serviceRegistry);
		typeContributions.getTypeConfiguration().getDdlTypeRegistry()
				.addDescriptor(new DdlTypeImpl(UuidUserType.TYPE_UUID, columnType(UuidUserType.TYPE_UUID), this));
	}

	@Override
	public String columnType(int typeCode) {
		// These names are the ones the schema uses; a type code that maps differently makes schema
		// validation fail.
		switch (typeCode) {
		case Types.BIT:
		case Types.BOOLEAN:
			return "bit";
		case Types.TINYINT:
		case Types.SMALLINT:
			return "smallint";
		case Types.INTEGER:
			return "int";
		case Types.BIGINT:
			return "bigint";
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return "float";
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
		case SqlTypes.TIMESTAMP_UTC:
			// Millisecond precision. Zoned and UTC timestamps are stored without an offset.
			return "datetime2(3)";
		case Types.TIME:
		case Types.TIME_WITH_TIMEZONE:
			return "time";
		case Types.CHAR:
		case Types.NCHAR:
		case Types.VARCHAR:
		case Types.NVARCHAR:
			// $l stands for the column's declared length, e.g. nvarchar(255).
			return "nvarchar($l)";
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
		case SqlTypes.LONG32VARCHAR:
		case SqlTypes.LONG32NVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			// Long and LOB character data all share nvarchar(max), with no length.
			return "nvarchar(max)";
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case SqlTypes.LONG32VARBINARY:
		case Types.BLOB:
			// All binary data, whatever its size, goes into varbinary(max).
			return "varbinary(max)";
		case UuidUserType.TYPE_UUID:
			return "uniqueidentifier";
		default:
			return super.columnType(typeCode);
		}
	}

	/**
	 * CLOB columns are nvarchar(max), plain character data, so the string functions of queries
	 * (lower, like) take them.
	 */
	@Override
	public void contributeTypes(TypeContributions typeContributions, ServiceRegistry serviceRegistry) {
		super.contributeTypes(typeContributions, serviceRegistry);
		// Only CLOB is remapped here; NCLOB and BLOB keep the superclass's handling.
		typeContributions.getTypeConfiguration().getJdbcTypeRegistry().addDescriptor(Types.CLOB, LongVarcharJdbcType.INSTANCE);
	}

	/**
	 * The schema and its upgraders have no check constraints, so none are written for enum columns.
	 */
	@Override
	public boolean supportsColumnCheck() {
		return false;
	}

	@Override
	public void initializeFunctionRegistry(FunctionContributions functionContributions) {
		super.initializeFunctionRegistry(functionContributions);
		// The same rendering as on PostgreSQL, so criteria queries using bit_and work on both
		// databases.
		functionContributions.getFunctionRegistry().registerPattern("bit_and", "(?1&?2)",
				functionContributions.getTypeConfiguration().getBasicTypeRegistry().resolve(StandardBasicTypes.LONG));
	}
}
