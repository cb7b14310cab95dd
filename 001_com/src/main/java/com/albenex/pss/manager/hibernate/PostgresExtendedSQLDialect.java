package com.albenex.pss.manager.hibernate;

import java.sql.Types;

import org.hibernate.boot.model.FunctionContributions;
import org.hibernate.dialect.PostgreSQLDialect;
import org.hibernate.type.SqlTypes;
import org.hibernate.type.StandardBasicTypes;

/**
 * PostgreSQL with the column type names that the schema and its upgraders use (int8, int4, int2,
 * float8, bool, timestamp without precision) and the two-argument bit_and function that the DAOs
 * use in criteria queries.
 */
public class PostgresExtendedSQLDialect extends PostgreSQLDialect implements DialectWithColumnType {

	@Override
	public String columnType(int typeCode) {
		switch (typeCode) {
		case Types.BIT:
		case Types.BOOLEAN:
			return "bool";
		case Types.TINYINT:
		case Types.SMALLINT:
			return "int2";
		case Types.INTEGER:
			return "int4";
		case Types.BIGINT:
			return "int8";
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return "float8";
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
		case Types.BLOB:
			return "bytea";
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return "text";
		default:
			return super.columnType(typeCode);
		}
	}

	@Override
	public void initializeFunctionRegistry(FunctionContributions functionContributions) {
		super.initializeFunctionRegistry(functionContributions);
		functionContributions.getFunctionRegistry().registerPattern("bit_and", "(?1&?2)",
				functionContributions.getTypeConfiguration().getBasicTypeRegistry().resolve(StandardBasicTypes.LONG));
	}
}
