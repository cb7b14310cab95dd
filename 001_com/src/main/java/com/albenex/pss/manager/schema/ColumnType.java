package com.albenex.pss.manager.schema;

import com.albenex.pss.manager.hibernate.DaoSqlDialect;
import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.schema.parser.TokenStream;

import java.sql.Types;

/**
 * <p>ColumnType class.</p>
 *
 */
public class ColumnType {

	private static final DaoSqlDialect dialect = new DaoSqlDialect();

	int type;
	String name;
	boolean max;
	Integer precision;
	Integer scale;
	Integer length;


	/**
	 * <p>Constructor for ColumnType.</p>
	 *
	 * @param type the JDBC type code
	 * @param name the SQL type name
	 */
	public ColumnType(int type,String name) {
		this.type = type;
		this.name = name;
	}
	
	/**
	 * <p>parseColumnTypes.</p>
	 *
	 * @param _tokens a {@link com.albenex.pss.manager.schema.parser.TokenStream} object
	 * @return a {@link com.albenex.pss.manager.schema.ColumnType} object
	 * @throws java.lang.Exception if any.
	 */
	public static ColumnType parseColumnTypes(TokenStream _tokens) throws Exception {
		// Each branch reads the current token as the type name and advances past it; an
		// unrecognised token throws an Error rather than a checked exception.
		ColumnType type;
		switch( _tokens.peek() ) {
			case "int":
			case "integer":
			case "int4":
				// Int, smallint, bigint, bit, bool and float spellings are stored under the
				// dialect's name, so aliases like "int4" and "integer" collapse to one name.
				type = new ColumnType(Types.INTEGER,dialect._int());
				_tokens.advance();
				break;
			case "tinyint":
				type = new ColumnType(Types.TINYINT,_tokens.peek());
				_tokens.advance();
				break;
			case "smallint":
			case "int2":
				type = new ColumnType(Types.SMALLINT,dialect.smallInt());
				_tokens.advance();
				break;
			case "bigint":
			case "int8":
				type = new ColumnType(Types.BIGINT,dialect.bigInt());
				_tokens.advance();
				break;
			case "datetime":
			case "datetime2":
			case "timestamp":
				type = new ColumnType(Types.TIMESTAMP,_tokens.peek());
				_tokens.advance();
				skipWithoutTimeZone(_tokens);
				break;
			case "varchar":
				type = new ColumnType(Types.VARCHAR,_tokens.peek());
				_tokens.advance();
				break;
			case "nvarchar":
				type = new ColumnType(Types.NVARCHAR,_tokens.peek());
				_tokens.advance();
				break;
			case "text":
				// Text maps to VARCHAR only on Postgres and to LONGVARCHAR elsewhere, so
				// comparisons of type codes depend on the database in use.
				type = new ColumnType(DatabaseType.get()==DatabaseType.POSTGRES ? Types.VARCHAR : Types.LONGVARCHAR,_tokens.peek());
				_tokens.advance();
				break;
			case "text[]":
				type = new ColumnType(Types.LONGNVARCHAR,_tokens.peek());
				_tokens.advance();
				break;
			case "bit":
				type = new ColumnType(Types.BIT,dialect.bool());
				_tokens.advance();
				break;
			case "varbinary":
				type = new ColumnType(Types.VARBINARY,_tokens.peek());
				_tokens.advance();
				break;
			case "bool":
			case "boolean":
				type = new ColumnType(Types.BIT,dialect.bool());
				_tokens.advance();
				break;
			case "bytea":
				type = new ColumnType(Types.BINARY,_tokens.peek());
				_tokens.advance();
				break;
			case "date":
				type = new ColumnType(Types.DATE,_tokens.peek());
				_tokens.advance();
				skipWithoutTimeZone(_tokens);
				break;
			case "uuid":
				type = new ColumnType(Types.OTHER,_tokens.peek());
				_tokens.advance();
				break;
			case "uniqueidentifier":
				type = new ColumnType(Types.CHAR,_tokens.peek());
				_tokens.advance();
				break;
			case "time":
				type = new ColumnType(Types.TIME,_tokens.peek());
				_tokens.advance();
				skipWithoutTimeZone(_tokens);
				break;
			case "float":
			case "float8":
				type = new ColumnType(Types.DOUBLE,dialect._float());
				_tokens.advance();
				break;
			// Matched case-sensitively, unlike the lowercase names above; the next token must be
			// "PRECISION" or parsing fails.
			case "DOUBLE":
				try {
					_tokens.advance();
					_tokens.expect("PRECISION");
					type = new ColumnType(Types.DOUBLE, dialect._float());
				} catch( Exception e ) {
					throw new Error(e);
				}
				break;
			default:
				throw new Error("Unknown type "+_tokens.peek());
		}

		// A trailing "[]" wraps whatever base type was parsed into an ARRAY whose name gets "[]"
		// appended, e.g. "int" becomes the dialect int name plus "[]".
		if( "[".equals(_tokens.peekNaked()) ) {
			_tokens.advance();
			_tokens.expect("]");
			type = new ColumnType(Types.ARRAY,type.name+"[]");
		}
		
		return type;
	}

	/**
	 * Consumes an optional "WITHOUT TIME ZONE" suffix; any other following token is left in place.
	 */
	private static void skipWithoutTimeZone(TokenStream _tokens) throws Exception {
		if( "WITHOUT".equals(_tokens.peekUpper()) ) {
			_tokens.advance();
			_tokens.expect("TIME");
			_tokens.expect("ZONE");
		}
	}

	/**
	 * <p>Getter for the field <code>type</code>.</p>
	 *
	 * @return a int
	 */
	public int getType() {
		return type;
	}
	
	/**
	 * <p>getName.</p>
	 *
	 * @return a {@link java.lang.String} object
	 */
	public String getName() {
		// Length or max is shown as a suffix, e.g. "varchar" with length 50 gives "varchar(50)",
		// with max set gives "varchar(max)". Max wins over length.
		if( length != null || max ) {
			return name + "(" + (max ? "max" : length) + ")";
		}
		return name;
	}

	/**
	 * <p>isMax.</p>
	 *
	 * @return a boolean
	 */
	public boolean isMax() {
		return max;
	}

	/**
	 * <p>Setter for the field <code>max</code>.</p>
	 *
	 * @param max a boolean
	 */
	public void setMax(boolean max) {
		this.max = max;
	}

	/**
	 * <p>Getter for the field <code>scale</code>.</p>
	 *
	 * @return a {@link java.lang.Integer} object
	 */
	public Integer getScale() {
		return scale;
	}

	/**
	 * <p>Setter for the field <code>scale</code>.</p>
	 *
	 * @param scale a {@link java.lang.Integer} object
	 */
	public void setScale(Integer scale) {
		this.scale = scale;
	}

	/**
	 * <p>Getter for the field <code>length</code>.</p>
	 *
	 * @return a {@link java.lang.Integer} object
	 */
	public Integer getLength() {
		return length;
	}

	/**
	 * <p>Setter for the field <code>length</code>.</p>
	 *
	 * @param length a {@link java.lang.Integer} object
	 */
	public void setLength(Integer length) {
		this.length = length;
	}

}
