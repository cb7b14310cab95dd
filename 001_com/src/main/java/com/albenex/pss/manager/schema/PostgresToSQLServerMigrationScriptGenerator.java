package com.albenex.pss.manager.schema;

import com.albenex.pss.util.Log;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.stream.Collectors;

public class PostgresToSQLServerMigrationScriptGenerator {
	private static final Log LOG = Log.makeLog();

	private StringBuffer migrationSql = new StringBuffer();
	private Schema schema = null;

	public PostgresToSQLServerMigrationScriptGenerator(Schema schema) {
		this.schema = schema;
	}

	public String generateMigrationSQL() throws SQLException {
		// use the database
		migrationSql.append("USE [pss]\n"
				+ "\n"
				+ "GO\n"
				+ "\n");

		// Session options for the statements that follow.
		migrationSql.append("SET QUOTED_IDENTIFIER ON\n"
				+ "GO\n"
				+ "SET ANSI_NULLS ON\n"
				+ "GO\n"
				+ "SET ANSI_PADDING ON\n"
				+ "GO\n"
				+ "SET ANSI_WARNINGS ON\n"
				+ "GO\n"
				+ "SET ARITHABORT ON\n"
				+ "GO\n"
				+ "SET CONCAT_NULL_YIELDS_NULL ON\n"
				+ "GO\n"
				+ "SET NUMERIC_ROUNDABORT OFF\n"
				+ "GO\n");
		
		// Helper function to convert utf8 data into utf16.
		migrationSql.append("/* Returns UTF-16 coded nvarchar string from a string of UTF-8 octets.\n"
				+ "   Note that while the input is passed in as a varchar, we are actually\n"
				+ "   treating each character as if it were a UTF-8 octet. To do this,\n"
				+ "   the number returned by ASCII() must be the value of the octet.\n"
				+ "   This, along with the PATINDEX() means that this function will\n"
				+ "   probably only work if the database collation uses CP1252 for varchar\n"
				+ "   and the collation on the value being passed in as @s uses CP1252 too.\n"
				+ "   This function is based on utf8to32b, pp 543-545 Unicode Demystified\n"
				+ "   by Richard Gillam (Addison-Wesley Professional, 2002).\n"
				+ "   Most erroneous UTF-8 octet sequences convert to U+FFFD, but non-shortest\n"
				+ "   sequences are allowed through.\n"
				+ "   The function fails if the returned UTF-16 would exceed 4000 code units.\n"
				+ "*/\n"
				+ "CREATE FUNCTION dbo.utf8_to_utf16a (@s varbinary(max))\n"
				+ "RETURNS nvarchar(max)\n"
				+ "BEGIN\n"
				+ "  IF @s IS NULL RETURN NULL\n"
				+ "  DECLARE @states binary(128)\n"
				+ "  SET @states =\n"
				+ "    -- 0 1 2 3 4 5 6 7 8 9 A B C D E F101112131415161718191A1B1C1D1E1F\n"
				+ "    0x00000000000000000000000000000000FFFFFFFFFFFFFFFF01010101020203FF +\n"
				+ "    0xFEFEFEFEFEFEFEFEFEFEFEFEFEFEFEFE0000000000000000FEFEFEFEFEFEFEFE +\n"
				+ "    0xFEFEFEFEFEFEFEFEFEFEFEFEFEFEFEFE0101010101010101FEFEFEFEFEFEFEFE +\n"
				+ "    0xFEFEFEFEFEFEFEFEFEFEFEFEFEFEFEFE0202020202020202FEFEFEFEFEFEFEFE\n"
				+ "  DECLARE @size int, @out nvarchar(max), @outp int, @q int, @state int, @mask int\n"
				+ "  SELECT @size = DATALENGTH(@s), @out = 0x, @outp = 0, @q = 1, @state = 0, @mask = 0\n"
				+ "  WHILE @q <= @size BEGIN\n"
				+ "    DECLARE @c int\n"
				+ "    SELECT @c = ASCII(SUBSTRING(@s, @q, 1)), @q = @q + 1,\n"
				+ "    @state = CAST(SUBSTRING(@states, 1 + @state*32 + @c/8, 1) AS int)\n"
				+ "    IF @state = 0 BEGIN\n"
				+ "    SET @outp = @outp + (@c & 0x7F)\n"
				+ "    IF @outp <= 0xFFFF\n"
				+ "        SET @out += NCHAR(@outp)\n"
				+ "    ELSE\n"
				+ "        SET @out += NCHAR(@outp / 0x400 + 0xD7C0) + NCHAR((@outp & 0x3FF) + 0xDC00)\n"
				+ "    SELECT @outp = 0, @mask = 0\n"
				+ "    END ELSE IF @state <= 3 BEGIN\n"
				+ "    IF @mask = 0 SET @mask = CAST(SUBSTRING(0x1F0F07, @state, 1) AS int)\n"
				+ "    SELECT @outp = (@outp + (@c & @mask)) * 0x40, @mask = 0x3F\n"
				+ "    END ELSE BEGIN\n"
				+ "    IF @state = 0xFE SET @q = @q - 1\n"
				+ "    SET @out += NCHAR(0xFFFD)\n"
				+ "   SET @outp = 0\n"
				+ "   SET @state = 0\n"
				+ "   SET @mask = 0\n"
				+ "    END\n"
				+ "  END\n"
				+ "  -- end of input is incomplete sequence:\n"
				+ "  IF @mask <> 0 SELECT @out = @out + NCHAR(0xFFFD)\n"
				+ "  RETURN @out\n"
				+ "END\n"
				+ "GO\n"
				+ "\n"
				+ "");

		// add Tables
		for (Table t : schema.tables.values()) {
			migrationSql.append(t.createTablesSql()).append("\n\nGO\n\n");
		}

		// add Primary Keys
		for (Table t : this.schema.tables.values()) {
			if (t.primaryKey != null) {
				migrationSql.append(t.primaryKey.createSql(t)).append("\n\nGO\n\n");
			}
		}

		addInsertStatements();

		// add Unique, FK and Index constraints
		for (Table t : this.schema.tables.values()) {
			for (Unique uc : t.uniqueConstraints.values()) {
				migrationSql.append(uc.createSql(t)).append("\n\nGO\n\n");
			}
			for (ForeignKey fkc : t.fkConstraints.values()) {
				migrationSql.append(fkc.createSql(t)).append("\n\nGO\n\n");
			}
			for (Index r : t.indexes.values()) {
				migrationSql.append(r.createSql()).append("\n\nGO\n\n");
			}
		}

		// add sequences
		for (Sequence q : schema.sequences.values()) {
			migrationSql.append(q.addSequenceSql()).append("\n\nGO\n\n");
		}

		alterSequences();

		migrationSql.append("DROP FUNCTION dbo.utf8_to_utf16a\n");

		return migrationSql.toString();
	}

	// Tables copied in chunks of rows rather than in a single insert.
	private boolean isChunkedInsertTable(String tableName) {
		return tableName.equals("audit_log");
	}

	private void alterSequences() throws SQLException {
		for (Sequence q : schema.sequences.values()) {
			migrationSql.append(
					// Read the sequence's last value and increment from Postgres, then restart the SQL Server sequence after it.
					"DECLARE @next bigint, @inc bigint\n"
							+ "SELECT @next=last_value, @inc=increment FROM "
							+ "OPENQUERY(POSTG, 'select r.last_value, s.increment from information_schema.sequences s, "
							+ q.name + " r where s.sequence_name=''" + q.name + "''')\n"
							+ "DECLARE @sql varchar(2000)\n"
							+ "SET @sql = 'alter sequence dbo." + q.name + " restart with '+cast((@next+@inc) as varchar(30))\n"
							+ "exec(@sql)\n\nGO\n\n");
		}
	}

	static final int COLUMNS_PER_OPEN_QUERY = 14;

	public void addInsertStatements() throws SQLException {
		for (Table t : this.schema.tables.values()) {
			if (isChunkedInsertTable(t.name)) {
				String insertStatement = buildInsertQuery(t, " where id > @@STARTID@@ order by id limit 10000")
						.replace("'", "''")
						.replace("@@STARTID@@", "'+cast(@startid as varchar(30))+'");

				migrationSql.append("declare @startid bigint\n"
						+ "declare @maxid bigint\n"
						+ "select @maxid = maxid "
						+ "from openquery(POSTG, 'select max(id) as maxid from " + t.name + "' )\n"
						+ "while 1 = 1 begin\n"
						+ "select @startid = ISNULL( max(id), -1 ) from " + t.name + " where id <= cast(@maxid as varchar(30))\n"
						+ "declare @psql varchar(max) = '" + insertStatement + "'\n"
						+ "\n"
						+ "exec(@psql)\n"
						+ "if @@ROWCOUNT = 0 OR @@ERROR <> 0 BREAK;\n"
						+ "end\n"
						+ "\n");
			} else {
				String insertStatement = buildInsertQuery(t, "");
				migrationSql.append(insertStatement).append("\n\nGO\n\n");
			}
		}
	}

	private String buildInsertQuery(Table t, String additionalCondition) {
		ArrayList<Column> columnList = new ArrayList<>(t.columns.values());
		String openQuerySql = buildOpenQuerySql(t, columnList, additionalCondition);
		// column to alias map, used for sub-queries
		HashMap<Column, String> columnToAliasPrefix = new HashMap<>();
		if( openQuerySql.length() < 7500) {
			for (Column c : columnList) {
				columnToAliasPrefix.put(c, "");
			}
		} else {
			if( t.getPrimaryKey() == null) {
				throw new Error( "No primary key on very large table " + t);
			}
			if( t.getPrimaryKey().columns.size() != 1) {
				throw new Error( "Composite primary key on very large table " + t);
			}
			Column pkColumn = t.getPrimaryKey().columns.get(0).column;
			openQuerySql = null;
			for( int i = 0; i < columnList.size(); i += COLUMNS_PER_OPEN_QUERY) {
				ArrayList<Column> columns = new ArrayList<>(columnList.subList( i, Math.min(i+COLUMNS_PER_OPEN_QUERY, columnList.size())));

				String alias = "qt"+i;
				for( Column c: columns) {
					columnToAliasPrefix.put(c, alias+".");
				}

				if( !columns.contains(pkColumn)) {
					columns.add(pkColumn);
				}
				String sql = buildOpenQuerySql(t, columns, additionalCondition);
				if( sql.length() > 7500) {
					LOG.info( "Subquery: %s", sql);
					throw new Error( "Subquery too big - need to reduce");
				}
				if( openQuerySql == null) {
					openQuerySql = sql + " "+alias;
				} else {
					openQuerySql += " INNER JOIN "+sql+" "+alias+" ON qt0."+pkColumn+" = "+alias+"."+pkColumn;
				}
			}
		}

		String insertSql = "insert into dbo."+t.name + " with (TABLOCK)\n"
				+ " ( " +t.columns.values().stream().map(Column::toString).collect(Collectors.joining(", ")) + " )\n"
				+ "select " +t.columns.values().stream().map( c -> {
					String col = (columnToAliasPrefix==null?"":columnToAliasPrefix.get(c)) + c;
					if( c.type == Types.VARCHAR || c.type == Types.NVARCHAR) {
						return "coalesce("+col+", "
								+ "cast(cast(cast("+col+"_l1 as varbinary(max)) as varchar(max)) collate SQL_Latin1_General_CP1_CI_AS as nvarchar(max)), "
								+ "dbo.utf8_to_utf16a("+col+"_raw)) as "+c;
					} else {
						return col;
					}
				}).collect(Collectors.joining(", ")) + " \n"
				+ "from "+openQuerySql;

		return insertSql;
	}

	private String buildOpenQuerySql(Table t, Collection<Column> columns, String additionalCondition) {
		String openQuerySql = "openquery( POSTG,'select "+columns.stream().map( c -> {
			String cName = c.toString();
			if( c.type == Types.VARCHAR || c.type == Types.NVARCHAR) {
				// Values shorter than 4000 characters are passed as text. Longer values are passed as bytes:
				// Latin-1 where every character fits, and UTF-8 for conversion with dbo.utf8_to_utf16a.
				return "case when length("+cName+")"+" < 4000 then "+cName+" else null end as "+cName+", "+
						"case when length("+cName+")"+" >= 4000 and "+cName+" similar to E''[\\u0001-\\u00ff]*'' then convert_to("+cName+", ''LATIN1'') else null end as "+cName+"_l1, "+
						" case when length("+cName+") >= 4000 then convert_to("+cName+", ''UTF8'') else null end as "+cName+"_raw" ;
			} else if( c.type == Types.TIMESTAMP) {
				return "case when "+c.toString()+" is null then null else greatest(least("+c.toString()+", ''9999-12-31 23:59:59.999''), ''0001-01-01 00:00:00'') end as "+c.toString();
			} else {
				return c.toString();
			}
		}).collect(Collectors.joining(", "))+" from "+t.name+additionalCondition+"')";
		return openQuerySql;
	}
}
