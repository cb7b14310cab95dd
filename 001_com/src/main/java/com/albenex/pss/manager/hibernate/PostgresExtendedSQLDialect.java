package com.albenex.pss.manager.hibernate;

import java.sql.Types;

import org.hibernate.boot.model.FunctionContributions;
import org.hibernate.boot.model.TypeContributions;
import org.hibernate.dialect.PostgreSQLDialect;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.type.SqlTypes;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.descriptor.jdbc.BlobJdbcType;
import org.hibernate.type.descriptor.jdbc.LongVarcharJdbcType;
import org.hibernate.type.descriptor.jdbc.NClobJdbcType;
import org.hibernate.type.descriptor.jdbc.spi.JdbcTypeRegistry;
import org.hibernate.type.descriptor.sql.internal.DdlTypeImpl;

/**
 * PostgreSQL with the column types that the schema and its upgraders use, the ones SchemaValidator
 * accepts (int8, int4, int2, float8, bool, text for all character data, timestamp without
 * precision, bytea), and the two-argument bit_and function that the DAOs use in criteria queries.
 */
public class PostgresExtendedSQLDialect extends PostgreSQLDialect implements DialectWithColumnType {

	/**
	 * UuidUserType's own type code gets its column type here; the standard codes come from
	 * columnType through the superclass.
	 */
	@Override
	protected void registerColumnTypes(TypeContributions typeContributions, ServiceRegistry serviceRegistry) {
		// The superclass registers first, so the uuid descriptor is added to the standard ones.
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
			return "bool";
		case Types.TINYINT:
		// PostgreSQL has no one-byte integer, so TINYINT also takes int2.
		case Types.SMALLINT:
			return "int2";
		case Types.INTEGER:
			return "int4";
		case Types.BIGINT:
			return "int8";
		case Types.REAL:
		// All floating types share float8, so a float property matches a double-precision column.
		case Types.FLOAT:
		case Types.DOUBLE:
			return "float8";
		// Zoned and UTC timestamps go into plain timestamp columns too, stored without an offset.
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
		case SqlTypes.TIMESTAMP_UTC:
			return "timestamp";
		case Types.TIME:
		case Types.TIME_WITH_TIMEZONE:
			return "time";
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case SqlTypes.LONG32VARBINARY:
		case Types.BLOB:
			return "bytea";
		case Types.CHAR:
		case Types.NCHAR:
		case Types.VARCHAR:
		case Types.NVARCHAR:
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
		case SqlTypes.LONG32VARCHAR:
		case SqlTypes.LONG32NVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return "text";
		case UuidUserType.TYPE_UUID:
			return "uuid";
		default:
			// Codes not listed keep the superclass's type.
			return super.columnType(typeCode);
		}
	}

	/**
	 * Character and binary LOBs live in text and bytea columns, so they are bound and read as plain
	 * strings and bytes, not as PostgreSQL large objects. CLOB columns count as plain character
	 * data, so the string functions of queries (lower, like) take them.
	 */
	@Override
	public void contributeTypes(TypeContributions typeContributions, ServiceRegistry serviceRegistry) {
		super.contributeTypes(typeContributions, serviceRegistry);
		JdbcTypeRegistry registry = typeContributions.getTypeConfiguration().getJdbcTypeRegistry();
		// CLOB maps to a long varchar type so it is bound and read as a plain string.
		registry.addDescriptor(Types.CLOB, LongVarcharJdbcType.INSTANCE);
		registry.addDescriptor(Types.NCLOB, NClobJdbcType.MATERIALIZED);
		// Materialized: the bytes go straight into the bytea column.
		registry.addDescriptor(Types.BLOB, BlobJdbcType.MATERIALIZED);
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
		// bit_and(flags, 4) is written as (flags&4) with a Long result, which is nonzero when that
		// bit is set.
		functionContributions.getFunctionRegistry().registerPattern("bit_and", "(?1&?2)",
				functionContributions.getTypeConfiguration().getBasicTypeRegistry().resolve(StandardBasicTypes.LONG));
	}
}
