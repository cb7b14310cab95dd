/*
 * Builds a Schema model from SQL DDL text by recursive descent over a TokenStream. createSchema
 * makes an empty Schema, and load walks the text one statement at a time, dispatching on the
 * leading keyword to handlers for CREATE TABLE, INDEX and SEQUENCE, ALTER TABLE and DATABASE, SET,
 * DROP and USE. Every handler reads from the shared tokens field, which is set only while load
 * runs, and builds tables, columns, keys, unique constraints, indexes and sequences against the
 * shared schema field. Indexes, ALTER TABLE and foreign keys with a referenced column list look
 * tables up by name, so those tables must be created earlier in the same text. Any failure
 * surfaces as SchemaBuildFailed.
 */
package com.albenex.pss.manager.schema.parser;

import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.ColumnType;
import com.albenex.pss.manager.schema.ColumnWithOrder;
import com.albenex.pss.manager.schema.ForeignKey;
import com.albenex.pss.manager.schema.Index;
import com.albenex.pss.manager.schema.PrimaryKey;
import com.albenex.pss.manager.schema.Schema;
import com.albenex.pss.manager.schema.Sequence;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.manager.schema.Unique;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SchemaParser {

    /**
     * Keyword constants compared with peekNaked() or peek() results; being static final String
     * literals, they can serve as switch case labels.
     */
    private static final String ASC = "ASC";
    private static final String ADD = "ADD";
    private static final String ALTER = "ALTER";
    private static final String BY = "BY";
    private static final String CACHE = "CACHE";
    private static final String CYCLE = "CYCLE";
    private static final String MIN_VALUE = "MINVALUE";
    private static final String MAX_VALUE = "MAXVALUE";
    private static final String CASCADE = "CASCADE";
    private static final String CHECK = "CHECK";
    private static final String CLUSTERED = "CLUSTERED";
    private static final String CONSTRAINT = "CONSTRAINT";
    private static final String CREATE = "CREATE";
    private static final String DATABASE = "DATABASE";
    private static final String DEFAULT = "DEFAULT";
    private static final String DESC = "DESC";
    private static final String DROP = "DROP";
    private static final String EXISTS = "EXISTS";
    private static final String FOR = "FOR";
    private static final String FOREIGN = "FOREIGN";
    private static final String IF = "IF";
    private static final String INCREMENT = "INCREMENT";
    private static final String INDEX = "INDEX";
    private static final String KEY = "KEY";
    private static final String MAX = "MAX";
    private static final String NO = "NO";
    private static final String NOCHECK = "NOCHECK";
    private static final String NONCLUSTERED = "NONCLUSTERED";
    private static final String NOT = "NOT";
    private static final String NULL = "NULL";
    private static final String ON = "ON";
    private static final String ONLY = "ONLY";
    private static final String PRIMARY = "PRIMARY";
    private static final String REFERENCES = "REFERENCES";
    private static final String REPLICATION = "REPLICATION";
    private static final String SEQUENCE = "SEQUENCE";
    private static final String SET = "SET";
    private static final String START = "START";
    private static final String TABLE = "TABLE";
    private static final String UNIQUE = "UNIQUE";
    private static final String USE = "USE";
    private static final String USING = "USING";
    private static final String WHERE = "WHERE";
    private static final String WITH = "WITH";

    /**
     * Target of every parsed object; tables, sequences and indexes are built against this schema.
     */
    final Schema schema;
    /**
     * Non-null only while load runs, and shared by all parse methods instead of being passed
     * along.
     */
    TokenStream tokens;

    public SchemaParser(Schema schema) {
        this.schema = schema;
    }

    /**
     * Each call uses a fresh Schema and parser, so no state carries over between calls.
     */
    public static Schema createSchema(String sql, String schemaName) throws Exception {
        Schema schema = new Schema(schemaName);
        SchemaParser parser = new SchemaParser(schema);
        parser.load(sql);
        return schema;
    }

    private void load(String sqlReader) throws Exception {
        try {
            tokens = new TokenStream(sqlReader);
            try {
                // After each statement one trailing "," or ";" is consumed, so statements may be
                // separated by either or by nothing.
                while (tokens.startStatement(true)) {
                    parseOneStatement();
                    if (tokens.peek().equals(",") || tokens.peek().equals(";")) {
                        tokens.advance();
                    }
                }
            } finally {
                // Cleared even on failure, so the stream does not outlive the load.
                tokens = null;
            }
        } catch (Throwable e) {
            throw new SchemaBuildFailed(e.getMessage() + "\r\nin file ? ");
        }
    }

    void parseOneStatement() throws Exception {
        switch (tokens.peekNaked()) {
            case CREATE:
                parseCreateStatement();
                break;

            case ALTER:
                // Capture is stopped here and for CREATE TABLE and INDEX, but not for CREATE
                // SEQUENCE.
                tokens.stopCapture();
                parseAlterStatement();
                break;

            case SET:
                tokens.stopCapture();
                parseSetStatement();
                break;

            case DROP:
            case USE:
                // "DROP DATABASE" and "USE" ignored
                tokens.captureToEndOfBatch();
                break;

            default:
                throw tokens.unexpectedToken(CREATE, ALTER, SET, DROP, USE);
        }
    }

    void parseSetStatement() throws Exception {
        tokens.expect(SET);
        tokens.pushParsingObject("set statement");
        tokens.popParsingObject();
    }

    void parseCreateStatement() throws Exception {
        tokens.expect(CREATE);
        switch (tokens.peekNaked()) {
            case TABLE:
                tokens.stopCapture();
                parseCreateTable();
                break;

            case INDEX:
            case UNIQUE:
            case CLUSTERED:
            case NONCLUSTERED:
                tokens.stopCapture();
                parseCreateIndex();
                break;

            case SEQUENCE:
                parseCreateSequence();
                break;

            default:
                throw tokens.unexpectedToken(TABLE,
                    INDEX, UNIQUE, CLUSTERED, NONCLUSTERED, SEQUENCE);
        }
    }

    /**
     * The table is built against the schema with its bare name; the owner part of the identifier
     * is used only in the parsing label.
     */
    void parseCreateTable() throws Exception {
        tokens.expect(TABLE);
        OwnerAndName tableName = readGlobalObjectIdentifier();
        tokens.pushParsingObject("table " + tableName);
        Table table = new Table(schema, tableName.getName());
        parseBracketedCommaSeparatedList(() -> parseTableObject(table));
        tokens.popParsingObject();
    }

    void parseBracketedCommaSeparatedList(ParseListItemDelegate parseItemDelegate) throws Exception {
        parseBracketedCommaSeparatedList(tokens, parseItemDelegate);
    }

    /**
     * Does nothing when the next token is not "(", so an optional list such as column type
     * arguments may be absent. Once opened, at least one item is parsed, and after each item only
     * ")" ends the list or "," continues it; for "(a, b)" the delegate runs twice.
     */
    void parseBracketedCommaSeparatedList(TokenStream tokens, ParseListItemDelegate parseItemDelegate) throws Exception {
        if (tokens.peek().equals("(")) {
            tokens.expectOperator("(");
            boolean reachedEnd = false;
            while (!reachedEnd) {
                parseItemDelegate.parseItem();
                switch (tokens.peek()) {
                    case ")":
                        tokens.advance();
                        reachedEnd = true;
                        break;

                    case ",":
                        tokens.advance();
                        break;

                    default:
                        throw tokens.unexpectedToken(")");
                }
            }
        }
    }

    public void parseColumnTypeArguments(TokenStream stream, ColumnType type) throws Exception {
        parseBracketedCommaSeparatedList(stream, () -> configureColumnType(stream, type));
    }

    /**
     * Each argument sets the length or the max flag: VARCHAR(255) gives length 255, VARCHAR(MAX)
     * sets max; anything else is an error.
     */
    void configureColumnType(TokenStream stream, ColumnType type) throws Exception {
        if (stream.peekType() == SqlTokenType.NumericLiteral) {
            type.setLength(stream.readInt());
        } else if (stream.peekNaked().equals(MAX)) {
            type.setMax(true);
            stream.advance();
        } else {
            throw stream.unexpectedToken("<number>", MAX);
        }
    }

    void parseTableObject(Table table) throws Exception {
        // Table-level constraint keywords go to parseConstraint with no column; any other token
        // starts a column definition.
        switch (tokens.peekNaked()) {
            case CONSTRAINT:
            case PRIMARY:
            case UNIQUE:
            case CHECK:
            case FOREIGN:
            case DEFAULT:
                parseConstraint(table, null);
                break;
            default:
                table.addColumn(parseTableColumn(table));
                break;
        }
    }

    Column parseTableColumn(Table table) throws Exception {
        String columnName = tokens.readColumnName();
        // Duplicate names are rejected before the type is read, using the columns already added to
        // this table.
        if (table.findColumn(columnName) != null) {
            throw tokens.syntaxError("Duplicate column '" + columnName + "' found in table");
        }
        tokens.pushParsingObject("column " + table + "." + columnName);
        ColumnType type = ColumnType.parseColumnTypes(tokens);
        parseColumnTypeArguments(tokens, type);
        // The column is only returned here; the caller adds it to the table after all its
        // modifiers are parsed.
        Column column = new Column(columnName, type.getType(), type.getName(), true);
        boolean reachedEnd = false;
        // Modifiers may appear in any order and repeat; the loop ends at the first token that is
        // not one, typically "," or ")", which the enclosing list loop then handles.
        while (!reachedEnd) {
            switch (tokens.peekNaked()) {
                case CONSTRAINT:
                case DEFAULT:
                case PRIMARY:
                case FOREIGN:
                case UNIQUE:
                case CHECK:
                    parseConstraint(table, column);
                    break;

                case NULL:
                    tokens.advance();
                    break;

                case NOT:
                    tokens.advance();
                    // NOT FOR REPLICATION is consumed without changing the column; only NOT NULL
                    // clears nullability.
                    if (FOR.equals(tokens.peek())) {
                        tokens.expect(FOR);
                        tokens.expect(REPLICATION);
                        break;
                    }
                    tokens.expect(NULL);
                    column.setNullable(false);
                    break;

                default:
                    reachedEnd = true;
            }
        }
        tokens.popParsingObject();
        return column;
    }

    void parseCreateSequence() throws Exception {
        tokens.expect(SEQUENCE);
        String sequenceName = tokens.readIdentifier();
        // Defaults when no option is given: start 1, increment 1, cache 0, no cycle and no min or
        // max bound.
        long start = 1;
        long incrementBy = 1;
        long cache = 0;
        boolean keepGoing = true;
        boolean cycle = false;
        Long minValue = null;
        Long maxValue = null;

        // Options are read in any order until an unrecognised keyword; a repeated option
        // overwrites the earlier value. For "START WITH 100 INCREMENT BY 5" start becomes 100 and
        // incrementBy 5.
        do {
            switch (tokens.peekNaked()) {
                case INCREMENT:
                    tokens.advance();
                    if (StringUtil.areEqual(BY, tokens.peekNaked())) {
                        tokens.advance();
                    }
                    incrementBy = tokens.readLong();
                    break;

                case START:
                    tokens.advance();
                    if (StringUtil.areEqual(WITH, tokens.peekNaked())) {
                        tokens.advance();
                    }
                    start = tokens.readLong();
                    break;

                case CACHE:
                    tokens.advance();
                    cache = tokens.readLong();
                    break;

                case NO:
                    // NO and the word after it, such as NO CYCLE or NO MINVALUE, are skipped, so
                    // the defaults stay as they are.
                    tokens.advance();
                    tokens.advance();
                    break;

                case CYCLE:
                    cycle = true;
                    tokens.advance();
                    break;

                case MIN_VALUE:
                    tokens.advance();
                    minValue = tokens.readLong();
                    break;

                case MAX_VALUE:
                    tokens.advance();
                    maxValue = tokens.readLong();
                    break;


                default:
                    keepGoing = false;
            }
        } while (keepGoing);
        // The Sequence is built against the schema and the reference is not kept here.
        new Sequence(schema, sequenceName, start, incrementBy, cache, cycle, minValue, maxValue);
    }

    void parseCreateIndex() throws Exception {
        boolean unique = false;
        boolean foundIndexWord = false;
        // Prefix words may come in any order before INDEX; UNIQUE sets the flag and CLUSTERED or
        // NONCLUSTERED are accepted but not recorded.
        while (!foundIndexWord) {
            switch (tokens.peekNaked()) {
                case UNIQUE:
                    tokens.advance();
                    unique = true;
                    break;

                case INDEX:
                    tokens.advance();
                    foundIndexWord = true;
                    break;

                case CLUSTERED:
                case NONCLUSTERED:
                    tokens.advance();
                    break;

                default:
                    throw tokens.unexpectedToken(UNIQUE, INDEX, CLUSTERED, NONCLUSTERED);
            }
        }

        String indexName = tokens.readIdentifier();
        tokens.pushParsingObject("index " + indexName);
        tokens.expect(ON);
        String tableName = tokens.readIdentifier();
        // The table must already be in the schema, otherwise an "Unknown table" syntax error is
        // raised.
        Table table = findByName(tableName);
        if (USING.equals(tokens.peekNaked())) {
            // USING and the one method word after it are skipped without being recorded.
            tokens.advance();
            tokens.advance();
        }
        parseIndexColumn(table, indexName, unique);
        tokens.popParsingObject();
    }

    void parseAlterStatement() throws Exception {
        tokens.expect(ALTER);
        switch (tokens.peekNaked()) {
            case TABLE:
                parseAlterTableStatement();
                break;

            case DATABASE:
                parseAlterDatabaseStatement();
                break;

            default:
                throw tokens.unexpectedToken(TABLE, DATABASE);
        }
    }

    void parseAlterDatabaseStatement() throws Exception {
        tokens.pushParsingObject("alter database");
        tokens.expect(DATABASE);
        // The database name is read and discarded; nothing is recorded in the schema.
        tokens.readIdentifier();
        tokens.popParsingObject();
    }

    void parseAlterTableStatement() throws Exception {
        tokens.expect(TABLE);
        if (ONLY.equals(tokens.peekNaked())) {
            tokens.advance();
        }
        if (IF.equals(tokens.peekNaked())) {
            tokens.advance();
            tokens.expect(EXISTS);
        }
        // ONLY and IF EXISTS are optional prefixes; the named table must already exist in the
        // schema.
        Table table = findByName(tokens.readIdentifier());
        tokens.pushParsingObject("alter table " + table.getName());
        if (WITH.equals(tokens.peek())) {
            tokens.expect(WITH);
            tokens.expect(NOCHECK);
        }
        // Exactly one constraint follows ADD per ALTER TABLE statement.
        tokens.expect(ADD);
        parseConstraint(table, null);
        tokens.popParsingObject();
    }

    /**
     * With columnForConstraint null the constraint is table-level and reads its own bracketed
     * column list; with a column it is a column-level constraint on that one column. The parsing
     * label uses the constraint name, or the next keyword when unnamed.
     */
    public void parseConstraint(Table table, Column columnForConstraint) throws Exception {
        String constraintName = null;

        if (tokens.peekNaked().equals(CONSTRAINT)) {
            tokens.expect(CONSTRAINT);
            constraintName = tokens.readConstraintName();
        }
        tokens.pushParsingObject("constraint " + (constraintName == null ? tokens.peekNaked() : constraintName) +
            " on " + table + (columnForConstraint != null ? "." + columnForConstraint : ""));
        switch (tokens.peek()) {
            case PRIMARY:
                tokens.advance();
                tokens.expect(KEY);
                // An unnamed primary key is named after the table, for example "orders_pkey" for
                // table orders.
                constraintName = constraintName == null ? table.getName() + "_pkey" : constraintName;
                // Raised for a second key whether either one is column-level or table-level.
                if (table.getPrimaryKey() != null) {
                    throw tokens.syntaxError("Two primary keys defined for table " +
                        table + ": " + table.getPrimaryKey() + " and " + constraintName);
                }
                if (columnForConstraint == null) {
                    parsePrimaryKeyConstraint(constraintName, table);
                } else {
                    // A column-level key covers just this column in ascending order.
                    PrimaryKey key = new PrimaryKey(constraintName,
                        CollectionUtil.singletonListOrEmpty(new ColumnWithOrder(columnForConstraint, false)));
                    table.setPrimaryKey(key);
                }
                break;

            case FOREIGN:
                tokens.advance();
                tokens.expect(KEY);
                // Foreign key names are stored lowercased, unlike other constraint names. An
                // unnamed one is named once its columns are known.
                parseForeignKeyConstraint(schema, constraintName == null ? null : constraintName.toLowerCase(), table, columnForConstraint);
                break;

            case UNIQUE:
                tokens.advance();
                if (columnForConstraint != null) {
                    List<ColumnWithOrder> columns = CollectionUtil.singletonListOrEmpty(new ColumnWithOrder(columnForConstraint, false));
                    constraintName = getNameForUniqueConstraint(constraintName, table, columns);
                    Unique un = new Unique(constraintName, columns);
                    table.addUnique(un);
                } else {
                    parseUniqueConstraint(constraintName, table);
                }
                break;

            case DEFAULT:
                parseDefaultConstraint();
                break;

            case CHECK:
                // The schema holds no check constraints, so the bracketed condition is skipped.
                tokens.advance();
                tokens.expect("(");
                for (int depth = 1; depth > 0 && tokens.peekType() != SqlTokenType.Eof; tokens.advance()) {
                    // Nested brackets change the depth, and the for-update advance also consumes
                    // the closing ")" once depth reaches 0. For "(a > (b + 1))" depth goes 1, 2,
                    // 1, 0 and parsing resumes after the last ")"; end of input also stops the
                    // loop.
                    depth += "(".equals(tokens.peek()) ? 1 : ")".equals(tokens.peek()) ? -1 : 0;
                }
                break;

            default:
                throw tokens.unexpectedToken(PRIMARY, FOREIGN, UNIQUE, CHECK, DEFAULT);
        }
        tokens.popParsingObject();
    }

    String getNameForUniqueConstraint(String name, Table table, List<ColumnWithOrder> columns) {
        // A given name is returned as is. An unnamed one joins the table and column names with
        // underscores, is truncated with a limit of 64 - 5 = 59, and gets "_key"; table users with
        // column email gives "users_email_key".
        if (name == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(table.getName());
            for (ColumnWithOrder col : columns) {
                sb.append("_");
                sb.append(col.column.getName());
            }
            name = StringUtil.truncate(sb, 64 - 5) + "_key";
        }
        return name;
    }

    void parseForeignKeyConstraint(Schema schema, String name, Table table, Column columnForConstraint) throws Exception {
        String foreignKeyColumn;
        if (columnForConstraint != null) {
            foreignKeyColumn = columnForConstraint.getName();
        } else {
            // A multi-column foreign key list is joined with commas, for example (a, b) becomes
            // "a,b".
            foreignKeyColumn = parseForeignKeyColumnName();
        }
        // For table Orders with columns "a,b" the derived name is "orders_a_b_fkey", lowercased
        // like a given name.
        if (name == null) {
            name = (table.getName() + "_" + foreignKeyColumn.replace(",", "_") + "_fkey").toLowerCase();
        }
        tokens.expect(REFERENCES);
        String foreignKeyTable = tokens.readIdentifier();
        // The key records the referenced table only by name and is added before the referenced
        // column list is read.
        table.addFk(new ForeignKey(schema, name, foreignKeyTable, foreignKeyColumn));
        // Only when a referenced column list is given must the referenced table exist, and each
        // listed column must exist in it; the names are checked but not stored.
        if ("(".equals(tokens.peekNaked())) {
            parseColumnNames(findByName(foreignKeyTable));
        }
        // Each referential action must be ON, one keyword such as DELETE or UPDATE, then CASCADE;
        // repeats are allowed.
        while (tokens.peekNaked().equals(ON)) {
            tokens.advance();
            tokens.readKeyword();
            tokens.expect(CASCADE);
        }
    }

    void parsePrimaryKeyConstraint(String constraintName, Table table) throws Exception {
        // Listed columns must already be declared in the table, so the constraint has to follow
        // those column definitions.
        PrimaryKey key = new PrimaryKey(constraintName, parseColumnNamesWithOrder(table));
        table.setPrimaryKey(key);
    }

    void parseUniqueConstraint(String constraintName, Table table) throws Exception {
        List<ColumnWithOrder> columns = parseColumnNamesWithOrder(table);
        constraintName = getNameForUniqueConstraint(constraintName, table, columns);
        Unique unique = new Unique(constraintName, columns);
        table.addUnique(unique);
    }

    void parseIndexColumn(Table table, String name, boolean unique) throws Exception {
        List<ColumnWithOrder> columns = parseColumnNamesWithOrder(table);
        String filter = null;
        // The optional WHERE clause becomes the index filter; it stays null when absent.
        if (tokens.peekNaked().equals(WHERE)) {
            tokens.advance();
            filter = WhereClauseNormalizer.parseWhereClause(tokens);
        }
        Index index = new Index(table, name, columns, unique, filter);
        table.addIndex(index);
    }

    void parseColumnNames(Table table) throws Exception {
        // Each call passes a new list, so the names are only checked against the table and not
        // collected.
        parseBracketedCommaSeparatedList(() -> parseColumnName(table, new ArrayList<>()));
    }

    void parseColumnName(Table table, List<Column> columnList) throws Exception {
        String name = tokens.readColumnName();
        Column column = table.findColumn(name);
        if (column == null) {
            throw tokens.syntaxError("Column '" + name + "' not found in table '" + table + "'");
        }
        columnList.add(column);
    }

    List<ColumnWithOrder> parseColumnNamesWithOrder(Table table) throws Exception {
        List<ColumnWithOrder> columns = new ArrayList<>();
        parseBracketedCommaSeparatedList(() -> parseColumnNameWithOrder(table, columns));
        return columns;
    }

    void parseColumnNameWithOrder(Table table, List<ColumnWithOrder> columnList) throws Exception {
        String name = tokens.readColumnName();
        Column column = table.findColumn(name);
        if (column == null) {
            throw tokens.syntaxError("Column '" + name + "' not found in table '" + table + "'");
        }

        // Ascending is the default; an explicit ASC is consumed with no effect.
        boolean desc = false;
        if (tokens.peekNaked().equals(ASC)) {
            tokens.read();
        } else if (tokens.peekNaked().equals(DESC)) {
            tokens.read();
            desc = true;
        }
        columnList.add(new ColumnWithOrder(column, desc));
    }

    String parseForeignKeyColumnName() throws Exception {
        StringBuilder result = new StringBuilder();
        parseBracketedCommaSeparatedList(() -> parseColumnName(result));
        return result.toString();
    }

    /**
     * Names are appended with a comma separator and are not checked against any table.
     */
    void parseColumnName(StringBuilder result) throws Exception {
        if (result.length() > 0) {
            result.append(",");
        }
        result.append(tokens.readColumnName());
    }

    void parseDefaultConstraint() throws Exception {
        // One token after DEFAULT is skipped as the value; an immediately following "()" is
        // consumed too, so a call like getdate() is taken whole. The value is not stored on the
        // column.
        tokens.expectAndThenStartCapture(DEFAULT);
        tokens.advance();
        if ("(".equals(tokens.peekNaked())) {
            tokens.advance();
            tokens.expect(")");
        }
    }

    OwnerAndName readGlobalObjectIdentifier() throws Exception {
        return tokens.readGlobalObjectName();
    }

    Table findByName(String name) throws Exception {
        Table table = null;
        // Scans every entry with an exact, case-sensitive key match instead of a keyed lookup.
        for (Map.Entry<String, Table> entry : schema.getTables().entrySet()) {
            if (name.equals(entry.getKey())) {
                table = entry.getValue();
            }
        }
        if (table == null) {
            throw tokens.syntaxError("Unknown table " + name);
        }
        return table;
    }

    /**
     * Lets list item parsers be lambdas that throw checked exceptions, which Runnable does not
     * allow.
     */
    public interface ParseListItemDelegate {
        void parseItem() throws Exception;
    }

}
