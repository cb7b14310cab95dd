/*
 * Generates a Windows batch script that moves a schema from SQL Server to Postgres. Batch
 * variables set at the top of the script are referenced by every later line. Export commands write
 * one file per table into TEMPDATAPATH, and import commands read the same file name back. bcpWrap
 * and psqlWrap turn a SQL text into one command line each.
 */
package com.albenex.pss.manager.schema;

import java.sql.Types;

public class SQLServerToPostgresMigrationScriptGenerator {
	/**
	 * Built up by generateMigrationBatch; nothing clears it between calls.
	 */
	StringBuffer migrationBatch = new StringBuffer();
	private Schema schema = null;

	private String sqlServerHost;
	private String postgresHost;
	private String path;
	private String dbname;
	
	private static final String DEFAULT_HOST = "127.0.0.1";
	private static final String DEFAULT_PATH = "C:\\temp\\";
	private static final String DEFAULT_DBNAME = "pss";

	public SQLServerToPostgresMigrationScriptGenerator(Schema schema) {
		this(schema, DEFAULT_HOST, DEFAULT_HOST, DEFAULT_PATH, DEFAULT_DBNAME);
	}

	public SQLServerToPostgresMigrationScriptGenerator(Schema schema, String sqlServerHost, String postgresHost, String path, String dbname) {
		this.schema= schema;
		this.sqlServerHost = sqlServerHost;
		this.postgresHost = postgresHost;
		this.path = path;
		this.dbname = dbname;
	}	

	public String generateMigrationBatch() {
		/*
		 * Builds a Windows batch script that creates the Postgres tables and primary keys,
		 * exports the data from SQL Server with bcp and imports it with psql, then adds
		 * unique constraints, foreign keys, indexes and sequences set to the SQL Server values.
		 */
		migrationBatch.append("set SQLSERVERDBNAME=")
		.append(dbname).append("\n");
		// -T uses a trusted Windows login; the rem line below keeps a SQL-login alternative
		// disabled.
		migrationBatch.append("set SQLSERVERARGS=-S "+sqlServerHost+" -T\n");
		migrationBatch.append("rem set SQLSERVERARGS=-S " +sqlServerHost + " -U username -P password\n");
		migrationBatch.append("set BCP=bcp\n");
		migrationBatch.append('\n');
		// psql reads the password from this file instead of prompting.
		migrationBatch.append("set PGPASSFILE=%PROGRAMDATA%\\Albenex\\VideoManager\\data\\pgsql\\pss-pgpass.conf\n");
		migrationBatch.append("set POSTGRESARGS=-h "+postgresHost+" -p 9432\n");
		// The Postgres database name is fixed and is not taken from dbname.
		migrationBatch.append("set POSTGRESDBNAME=pss\n");
		migrationBatch.append("set POSTGRESUSERNAME=pss\n");
		migrationBatch.append("set PSQL=psql\n");
		migrationBatch.append('\n');
		migrationBatch.append("set TEMPDATAPATH=").append(path).append("\n");
		migrationBatch.append('\n');
		migrationBatch.append("mkdir %TEMPDATAPATH%\n");
		migrationBatch.append('\n');

		//add tables and primary keys
		for (Table t : schema.tables.values()) {
			// Newlines are removed because the whole statement must fit in one -c argument on one
			// batch line.
			migrationBatch.append(psqlWrap(t.createTablesSql().replaceAll("\n", ""))).append("\n");
		}
		for (Table t : this.schema.tables.values()) {
			if (t.primaryKey!=null) { 
				migrationBatch.append(psqlWrap(t.primaryKey.createSql(t))+"\n");
			}
		}

		// add data
		for (Table t : schema.getTables().values()) {
			// Every export runs before any import; the file path is TEMPDATAPATH plus the table
			// name, so path needs a trailing separator, e.g. C:\temp\ + orders gives
			// C:\temp\orders.
			migrationBatch.append(produceBcpExportCommand(t)).append("\n");
		}
		for (Table t : schema.getTables().values()) {
			migrationBatch.append(producePsqlImportCommand(t)).append("\n");
			migrationBatch.append("del %TEMPDATAPATH%").append(t.name).append("\n");
		}
		// Saves sequence names and current values to a file named sequences, loaded into
		// temp_seq_values further down.
		migrationBatch.append(bcpWrap("select name,current_value from %SQLSERVERDBNAME%.sys.sequences", "sequences")).append("\n");

		// add unique, fk and index constraints
		for (Table t : this.schema.tables.values()) {
			for (Unique uc : t.uniqueConstraints.values()) {
				migrationBatch.append(psqlWrap(uc.createSql(t))+"\n");
			}
			for (ForeignKey fkc : t.fkConstraints.values()) {
				migrationBatch.append(psqlWrap(fkc.createSql(t))+"\n");
			}
			for (Index r : t.indexes.values()) {
				migrationBatch.append(psqlWrap(r.createSql())+"\n");
			}
		}
		// Sets the sequences to the same values as the incoming db.
		migrationBatch.append(psqlWrap("create table temp_seq_values(name text, current_value bigint)")).append("\n");
		// Tab is the field separator that bcp character mode writes, and a double quote, escaped
		// for the command line, is the CSV quote.
		migrationBatch.append(psqlWrap("\\copy temp_seq_values from '%TEMPDATAPATH%sequences' with delimiter '\t' csv quote '\\\"' ")).append("\n");
		for (Sequence q : schema.sequences.values()){
			migrationBatch.append(psqlWrap(q.addSequenceSql())+"\n");
			StringBuilder sb =new StringBuilder( "select setval(");
			// For sequence s this gives select setval('s', (select current_value from
			// temp_seq_values where name like 's')).
			sb.append("'").append(q.name).append("', ")
			.append("(select current_value from temp_seq_values where name like ")
			.append("'").append(q.name).append("'))");
			migrationBatch.append(psqlWrap(sb.toString())).append("\n");
		}
		migrationBatch.append(psqlWrap("drop table temp_seq_values")).append("\n");
		migrationBatch.append("del %TEMPDATAPATH%sequences");
		
		return migrationBatch.toString();
	}

	/**
	 * Binary columns become '\x' plus hex digits (convert style 2 omits 0x), the bytea hex form.
	 * Text columns are wrapped in double quotes with inner quotes doubled, so tabs and newlines
	 * survive the CSV import.
	 */
	private String produceBcpExportCommand(Table t) {
		StringBuilder sb = new StringBuilder("select ");
		for (Column c: t.columns.values()){
			switch (c.type) {
			case Types.BINARY:
				sb.append("'\\x'+convert( varchar(max), "+c.name+", 2 ),");
				break;
			case Types.LONGVARCHAR:
			case Types.VARCHAR:
				sb.append("'\\\"'+replace(").append(c.name).append(",'\\\"','\\\"\\\"')+'\\\"',");
				break;
			default:
				sb.append(c.name).append(",");
			}
		}
		//delete last comma
		sb.setLength(sb.length()-1);
		sb.append(" from ").append("%SQLSERVERDBNAME%.dbo.").append(t.name);
		return bcpWrap(sb.toString(), t.name);
	}

	private String bcpWrap(String command, String tablename){
		// %% yields a literal % so batch variables are expanded at run time; -c -C 65001 exports
		// characters as UTF-8.
		return  String.format("%%BCP%% \"%s\" queryout %%TEMPDATAPATH%%%s %%SQLSERVERARGS%% -k -c -C 65001",command,tablename);			
	}

	private String producePsqlImportCommand (Table t) {
		StringBuilder sb = new StringBuilder();
		// \copy reads the file on the machine running psql, the same place bcp wrote it.
		sb.append("\\copy ").append(t.name).append(" from ")
		.append("'%TEMPDATAPATH%")
		.append(t.name)
		.append("' with delimiter '\t' csv quote '\\\"' ")
		;
		return psqlWrap(sb.toString());
	}	

	private String psqlWrap(String command) {
		// Adds the semicolon and passes database and user as positional psql arguments; the
		// command sits inside double quotes, which is why quotes in commands are written as \".
		return String.format("%%PSQL%% %%POSTGRESARGS%% -c \"%s;\" %%POSTGRESDBNAME%% %%POSTGRESUSERNAME%%",command);
	}

}
