/*
 * Builds SQL fragments (type names, literals, predicates, date arithmetic, locking, paging and
 * sequence access) as strings, so the same query text can be assembled for either DatabaseType.
 * Most methods read DatabaseType.get() on every call and pick the SQLSERVER or POSTGRES spelling.
 * The result therefore follows whichever type is set globally or for the current thread at that
 * moment, and an unset type raises an Error. Arguments are spliced into the returned text
 * unquoted, so callers pass ready SQL expressions, column names or literals. Composite helpers
 * such as boolValue, limit, timestampCast and adjustedTime reuse the simpler ones, and
 * adjustedTime also asks SimpleTimeZoneDatabaseFactory for per-period offsets over a date range.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.manager.incident.DateAddExpression;
import com.albenex.pss.manager.webserver.api.external_agent.dto.SimpleTimeZoneDatabaseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.SimpleTimeZoneDatabaseFactory;
import com.albenex.pss.util.StringUtil;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.TimeZone;

public class DaoSqlDialect {

    /**
     * Suffix that turns a boolean column into a predicate. SQLSERVER compares the bit with 1,
     * while POSTGRES returns an empty string because a bool column is already a condition.
     * Example: "active" + isTrue() gives "active = 1" or "active".
     */
    public String isTrue() {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return " = 1";
            case POSTGRES:
                return "";
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }

    /**
     * Unlike isTrue, both branches need an explicit comparison, and both results are padded with
     * spaces on each side.
     */
    public String isFalse() {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return " = 0 ";
            case POSTGRES:
                return " = false ";
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }

    /**
     * Row-lock clause placed after the query. It is empty for SQLSERVER, which locks through the
     * lock() table hint instead, so a query that includes both fragments gets exactly one lock
     * form. Example: pgLock("t") gives "for update of t" on POSTGRES.
     */
    public String pgLock(String tableAlias) {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return "";
            case POSTGRES:
                return "for update of " + tableAlias;
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }

    /**
     * Table hint placed after a table reference; it is empty on POSTGRES and is the counterpart of
     * pgLock.
     */
    public String lock() {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return "WITH (UPDLOCK)";
            case POSTGRES:
                return "";
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }

    /**
     * Adds a constant number of seconds to a timestamp expression. Zero returns the expression
     * untouched and without reading the database type, which keeps adjustedTime from wrapping zero
     * offsets. Example with "t" and 30: SQLSERVER "DATEADD(second,30,t)", POSTGRES "t + interval
     * '30' second ". Negative counts follow the same path and subtract.
     */
    public String addSeconds(String timeStampName, int seconds) {
        if (seconds == 0) {
            return timeStampName;
        }
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return "DATEADD(second,"+seconds+","+timeStampName+")";
            case POSTGRES:
                return timeStampName+" + interval '" + seconds+"' second ";
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }

    /**
     * Same as addSeconds(String, int), for a count held in a long that may exceed the int range.
     */
    public String addLongSeconds(String timeStampName, long seconds) {
        if (seconds == 0) {
            return timeStampName;
        }
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return "DATEADD(second,"+seconds+","+timeStampName+")";
            case POSTGRES:
                return timeStampName+" + interval '" + seconds+"' second ";
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }

    /**
     * Adds amount units of datePart to date. The datePart's toString is inserted as the unit word
     * in both dialects, so it must read as a valid unit for both. POSTGRES multiplies a one-unit
     * interval, so amount may be any numeric expression: date "d" with amount "3" gives "((d) +
     * (3) * interval '1 <unit>')".
     */
    public String dateAdd(String date, DateAddExpression.DatePart datePart, String amount) {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return "DATEADD(" + datePart + "," + amount + "," + date + ")";
            case POSTGRES:
                return "((" + date + ") + (" + amount + ") * interval '1 " + datePart + "')";
            default:
                throw new Error("Unsupported database type " + DatabaseType.get());
        }
    }

    /**
     * Variant that takes the seconds as SQL text, such as a column. There is no zero shortcut
     * here. POSTGRES multiplies a one-second interval because an expression cannot sit inside an
     * interval string literal.
     */
    public String addSeconds(String timeStampName, String val) {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return "DATEADD(second,"+val+","+timeStampName+")";
            case POSTGRES:
                return timeStampName+"  + ("+val+" * interval '1 second')";
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }

    /**
     * Same pattern as addSeconds(String, String), using a year unit.
     */
    public String addYears(String timeStampName, String val) {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return "DATEADD(year,"+val+","+timeStampName+")";
            case POSTGRES:
                return timeStampName + "  + (" + val + " * interval '1 year')";
            default:
                throw new Error("Unsupported database type " + DatabaseType.get());
        }
    }

    /**
     * Shorthand for limitWithOffset with offset "0".
     */
    public String limit(String count) {
        return limitWithOffset(count, "0");
    }

    /**
     * Paging clause appended at the end of a query. The SQLSERVER OFFSET ... FETCH form is only
     * valid after an ORDER BY, so the query needs one there. Example: count "10" with offset "20"
     * gives "OFFSET 20 ROWS FETCH NEXT (10) ROWS ONLY" or "limit 10 offset 20".
     */
    public String limitWithOffset(String count, String offset) {
        return switch (DatabaseType.get()) {
            case SQLSERVER -> "OFFSET " + offset + " ROWS FETCH NEXT (" + count + ") ROWS ONLY";
            case POSTGRES -> "limit " + count + " offset " + offset;
        };
    }

    /**
     * Boolean literal for use as a value; SQLSERVER uses the bit 1, with a leading space.
     */
    public String _true() {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return " 1";
            case POSTGRES:
                return "true";
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }

    /**
     * Counterpart of _true; SQLSERVER uses the bit 0.
     */
    public String _false() {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return " 0";
            case POSTGRES:
                return "false";
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }

    public String boolValue(boolean value) {
        return value? _true() : _false();
    }

    /**
     * Case-insensitive LIKE. SQLSERVER lowers both sides and declares backslash as the escape
     * character. That matches the backslash escape POSTGRES uses by default for LIKE and ILIKE, so
     * the same escaped pattern works on both.
     */
    public String ilike(String val, String match) {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return "lower(" + val + ") like lower(" + match + ") escape '\\'";
            case POSTGRES:
                return val + " ilike " + match;
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }

    /**
     * Plain LIKE; SQLSERVER again names backslash as the escape character, so patterns escaped for
     * POSTGRES carry over.
     */
    public String like(String val, String match) {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return val + " like " + match + " escape '\\'";
            case POSTGRES:
                return val + " like " + match;
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }

    /**
     * Largest of several scalar expressions. SQLSERVER builds it from max over a VALUES row set
     * (see evalAggregateFunctionOnScalarExpressions), while POSTGRES calls greatest on a comma
     * list.
     */
    public String greatest(String... vals) {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return evalAggregateFunctionOnScalarExpressions(vals, "max");
            case POSTGRES:
                return "greatest("+StringUtil.cList(vals)+")";
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }

    /**
     * Smallest of several expressions, mirroring greatest with min.
     */
    public String least(String... vals) {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return evalAggregateFunctionOnScalarExpressions(vals, "min");
            case POSTGRES:
                return "least("+StringUtil.cList(vals)+")";
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }

    /**
     * Wraps the expressions in a one-column derived table and applies the aggregate to it; max and
     * min skip NULL rows. Example: {"a","b"} with "max" gives "(select max(qq) from (values
     * (a),(b)) as value(qq))". A single expression is returned as is, with no subquery.
     */
    private String evalAggregateFunctionOnScalarExpressions(String[] vals, String agFunc) {
        if (vals.length==1) {
            return vals[0];
        }
        var sb = new StringBuilder("(select ");
        sb.append(agFunc);
        sb.append("(qq) from (values ");
        for (int i=0; i<vals.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('(');
            sb.append(vals[i]);
            sb.append(')');
        }
        sb.append(") as value(qq))");

        return sb.toString();
    }

    /**
     * Null-safe equality: true when both sides are null or when they are equal. SQLSERVER spells
     * this out by hand, so each column text appears twice in the result.
     */
    public String notDistinct(String col1, String col2) {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return "( ( "+col1+" is null and "+col2+" is null) or "+col1+" = "+col2+")";
            case POSTGRES:
                return col1+" is not distinct from "+col2;
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }

    /**
     * Null-safe inequality, the opposite of notDistinct: true when exactly one side is null, or
     * when both are non-null and differ. In the SQLSERVER expansion, two nulls leave every branch
     * false or unknown.
     */
    public String distinct(String col1, String col2) {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return "( ( " + col1 + " is null and " + col2 + " is not null) or ( " + col2+ " is null and "+col1+" is not null) or " + col1 + " <> " + col2 + ")";
            case POSTGRES:
                return col1+" is distinct from "+col2;
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }

    /**
     * Type names for DDL and casts. DialectAwareSimpleAuxiliaryDatabaseObject substitutes this
     * one, _int and timestamp into its create and drop SQL.
     */
    public String bigInt() {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return "bigint";
            case POSTGRES:
                return "int8";
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }

    public String _int() {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return "int";
            case POSTGRES:
                return "int4";
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }

    public String _smallInt() {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return "smallint";
            case POSTGRES:
                return "int2";
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }

    public String _float() {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return "float";
            case POSTGRES:
                return "float8";
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }

    public String uuid() {
        return switch (DatabaseType.get()) {
            case SQLSERVER -> "uniqueidentifier";
            case POSTGRES -> "uuid";
            default -> throw new Error("Unsupported database type "+DatabaseType.get());
        };
    }

    /**
     * Call that generates a random UUID value in SQL, for use in inserts or column defaults.
     */
    public String newUuid() {
        return switch (DatabaseType.get()) {
            case SQLSERVER -> "NEWID()";
            case POSTGRES -> "gen_random_uuid()";
            default -> throw new Error("Unsupported database type "+DatabaseType.get());
        };
    }

    /**
     * SQLSERVER uses datetime2 with three fractional-second digits (millisecond precision);
     * POSTGRES uses timestamp without time zone.
     */
    public String timestamp() {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return "datetime2(3)";
            case POSTGRES:
                return "timestamp";
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }

    public String bool() {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return "bit";
            case POSTGRES:
                return "bool";
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }

    /**
     * Returns the same names as _smallInt.
     */
    public String smallInt() {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return "smallint";
            case POSTGRES:
                return "int2";
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }

    /**
     * Follows timestamp(), so the cast target matches the column type used in DDL.
     */
    public String timestampCast(String date) {
        return "cast("+date+" as "+timestamp()+")";
    }

    /**
     * Both forms drop the time of day.
     */
    public String dateCast(String date) {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return "cast("+date+" as date)";
            case POSTGRES:
                return "date("+date+")";
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }

    /**
     * Casts the expression to a timestamp, then shifts it by the offsets reported for the range,
     * using direction -1. The range runs from rangeStart at midnight up to, but not including, the
     * midnight after rangeEnd, so the whole last day is covered.
     */
    public String adjustedTimestampCast(String date, LocalDate rangeStart, LocalDate rangeEnd) {
        if (rangeStart == null) {
            throw new IllegalArgumentException("adjustedTimestampCast requires rangeStart");
        }
        if (rangeEnd == null) {
            throw new IllegalArgumentException("adjustedTimestampCast requires rangeEnd");
        }
        return adjustedTime(timestampCast(date), rangeStart.atStartOfDay(), rangeEnd.plusDays(1).atStartOfDay(),-1);
    }

    /**
     * Shifts the raw expression with direction +1, the opposite sign of adjustedTimestampCast, and
     * only then truncates to a date. A shift that crosses midnight therefore moves the value to
     * the neighbouring day.
     */
    public String adjustedDateCast(String date, LocalDate rangeStart, LocalDate rangeEnd) {
        if (rangeStart == null) {
            throw new IllegalArgumentException("adjustedDateCast requires rangeStart");
        }
        if (rangeEnd == null) {
            throw new IllegalArgumentException("adjustedDateCast requires rangeEnd");
        }
        return dateCast(adjustedTime(date, rangeStart.atStartOfDay(), rangeEnd.plusDays(1).atStartOfDay(),1));
    }

    /**
     * Applies the offsets that SimpleTimeZoneDatabaseFactory returns for the range, each
     * multiplied by direction and added as seconds through addSeconds. One entry gives a plain
     * addition. Several entries give a CASE in which each entry except the last adds "when date <
     * its end then shifted date", tested in list order, and the last entry is the else branch for
     * every later value. Example with two entries: "case when (d < 'E0') then d+o0 else d+o1 end".
     * The else branch reads the last entry, so at least one entry is needed.
     */
    public String adjustedTime(String date, LocalDateTime rangeStart, LocalDateTime rangeEnd, int direction) {
        if (rangeStart == null) {
            throw new IllegalArgumentException("adjustedTime requires rangeStart");
        }
        if (rangeEnd == null) {
            throw new IllegalArgumentException("adjustedTime requires rangeEnd");
        }
        SimpleTimeZoneDatabaseAdto db = SimpleTimeZoneDatabaseFactory.create(rangeStart, rangeEnd);
        if (db.entries.size() == 1) {
            return addSeconds(date,  (direction * db.entries.get(0).offset) );
        } else {
            // Entry ends are epoch milliseconds, rendered in UTC as 'yyyy-MM-dd HH:mm:ss' string
            // literals, so the bounds compare as UTC wall-clock times.
            var f = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            var sb = new StringBuilder("case ");
            for (int i=0;i< db.entries.size()-1; i++) {
                SimpleTimeZoneDatabaseAdto.Entry entry = db.entries.get(i);
                String formattedEndDate = f.format(new Date(entry.end));
                sb.append(String.format( " when (%s < '%s') then %s ", date, formattedEndDate, addSeconds(date,  (direction *  entry.offset) )));
            }
            sb.append(String.format( " else %s ", addSeconds(date, (direction * db.entries.get(db.entries.size()-1).offset ))));
            sb.append("end ");
            return sb.toString();
        }
    }

    /**
     * Name of the exponent function, padded with spaces so it can sit directly before an argument
     * list.
     */
    public String power() {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return " power ";
            case POSTGRES:
                return " pow ";
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }

    /**
     * Renders an integer as eight hex digits. POSTGRES applies to_hex and left-pads with zeros, so
     * 255 gives "000000ff". SQLSERVER casts to a 4-byte binary and converts that to an 8-character
     * string.
     */
    public String intToPaddedHex(String column) {
        return switch(DatabaseType.get()) {
            case SQLSERVER -> "convert( nvarchar(8), cast( " + column + " as varbinary(4) ), 2 )";
            case POSTGRES -> "lpad(to_hex("+column+"),8,'0')";
            default -> throw new Error("Unsupported database type "+DatabaseType.get());
        };
    }

    /**
     * Start of a statement that creates a temp table from a query. Both forms end with a space so
     * the caller can append the FROM clause and the rest. SQLSERVER names the table with a #
     * prefix, which tmpTable and updateTempTableStats add again when referring to it.
     */
    public String selectIntoTemporaryTable(String tableName, String columns) {
        return switch(DatabaseType.get()) {
            case SQLSERVER -> "select " + columns + " into #" + tableName + " ";
            case POSTGRES -> "create temporary table "+ tableName + " as select " + columns + " ";
            default -> throw new Error("Unsupported database type "+DatabaseType.get());
        };
    }

    /**
     * Name to use when referring to a table created by selectIntoTemporaryTable.
     */
    public String tmpTable(String tableName) {
        return switch(DatabaseType.get()) {
            case SQLSERVER -> "#" + tableName;
            case POSTGRES -> tableName;
            default -> throw new Error("Unsupported database type "+DatabaseType.get());
        };
    }

    /**
     * Refreshes the planner statistics of a temp table, for use after it has been filled.
     */
    public String updateTempTableStats(String tableName) {
        return switch(DatabaseType.get()) {
            case SQLSERVER -> "update statistics #" + tableName;
            case POSTGRES -> "analyze " + tableName;
            default -> throw new Error("Unsupported database type "+DatabaseType.get());
        };
    }

    /**
     * Expression that consumes the next value of a sequence; POSTGRES passes the name as a string
     * literal.
     */
    public String nextSequenceValue(String seqName) {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return "next value for "+seqName;
            case POSTGRES:
                return "nextval('"+seqName+"')";
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }

    public String string() {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return "nvarchar(max)";
            case POSTGRES:
                return "text";
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }

    /**
     * POSTGRES ignores len and always returns text; only SQLSERVER limits the length.
     */
    public String string(int len) {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return "nvarchar("+len+")";
            case POSTGRES:
                return "text";
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }

    /**
     * Correlated join to a subquery or table function. POSTGRES needs the dummy "on true"
     * condition, which cross apply does not take.
     */
    public String joinLateral(String rhs) {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return "cross apply " + rhs;
            case POSTGRES:
                return "join lateral " + rhs + " on true";
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }

    /**
     * Current time in UTC in both dialects. POSTGRES converts now() to a timestamp without time
     * zone, so it compares directly with timestamp columns.
     */
    public String now() {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return "SYSUTCDATETIME()";
            case POSTGRES:
                return "(now() at time zone 'utc')";
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }

    /**
     * Reports whether the bool() column type is a true boolean; it is false for the SQLSERVER bit.
     */
    public boolean bitIsBool() {
        return switch (DatabaseType.get()) {
            case SQLSERVER -> false;
            case POSTGRES -> true;
            default -> throw new Error("Unsupported database type "+DatabaseType.get());
        };
    }

    /**
     * Extension after the last dot, so "a.tar.gz" gives "gz". SQLSERVER reverses the string, takes
     * the part before the first dot and reverses it back, returning '' when there is no dot.
     * POSTGRES extracts the regex group \.([^\.]*)$ and yields NULL when there is no dot.
     */
    public String filenameExt(String column) {
        return switch (DatabaseType.get()) {
            case SQLSERVER -> "case when "+column+" like '%.%' then reverse(left(reverse("+column+"), charindex('.', reverse("+column+")) - 1)) else '' end";
            case POSTGRES -> "substring("+column+" from '\\.([^\\.]*)$')";
            default -> throw new Error("Unsupported database type "+DatabaseType.get());
        };
    }

    /**
     * On SQLSERVER, len does not count trailing spaces; on POSTGRES, length counts them for text.
     */
    public String strLen(String arg) {
        return switch (DatabaseType.get()) {
            case SQLSERVER -> "len("+arg+")";
            case POSTGRES -> "length("+arg+")";
            default -> throw new Error("Unsupported database type "+DatabaseType.get());
        };
    }

    /**
     * USING clause for an ALTER COLUMN TYPE that turns a bool column into an integer. SQLSERVER
     * returns null, so callers must check for null before appending.
     */
    public String boolToEnum(String column) {
        return switch (DatabaseType.get()) {
            case SQLSERVER -> null;
            case POSTGRES -> "USING "+column+"::integer";
            default -> throw new Error("Unsupported database type "+DatabaseType.get());
        };
    }

    /**
     * SQLSERVER flips a bit with bitwise ~; POSTGRES uses logical NOT.
     */
    public String invertBool(String column) {
        return switch (DatabaseType.get()) {
            case SQLSERVER -> "~"+column;
            case POSTGRES -> "NOT "+column;
            default -> throw new Error("Unsupported database type "+DatabaseType.get());
        };
    }

    /**
     * Reads the value the sequence would hand out next (current value plus increment) without
     * consuming it. The name is spliced into both an identifier and a string literal, so it must
     * be a bare name with no quoting. POSTGRES reads last_value from the sequence relation itself.
     */
    public String getSequenceNextValue(String sequenceName) {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return "(select (cast(current_value as bigint) + cast(increment as bigint)) from sys.sequences where name = '"+sequenceName+"')";
            case POSTGRES:
                return "(select (r.last_value + cast (s.increment as int8)) from information_schema.sequences s, "+sequenceName+" r where s.sequence_name='"+sequenceName+"')";
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }

    /**
     * SQLSERVER addresses the sequence in the dbo schema; POSTGRES calls setval with the name as a
     * literal.
     */
    public String setSequenceNextValue(String sequenceName, String value) {
        switch (DatabaseType.get()) {
            case SQLSERVER:
                return "alter sequence dbo."+sequenceName+" restart with "+value;
            case POSTGRES:
                return "select setval('"+sequenceName+"', "+value+")";
            default:
                throw new Error("Unsupported database type "+DatabaseType.get());
        }
    }


    public boolean useIndicesForUniqueNullableColumns() {
        return switch (DatabaseType.get()) {
            case SQLSERVER -> true;
            case POSTGRES -> false;
            default -> throw new Error("Unsupported database type "+DatabaseType.get());
        };
    }

    /**
     * Expands a JSON array column into one row per element, named resultAlias. SQLSERVER returns a
     * full query with its own FROM over arraySourceTable and a CROSS APPLY OPENJSON. POSTGRES
     * returns only a select list with a set-returning function and does not use arraySourceTable,
     * so the FROM must come from the caller.
     */
    public String jsonArrayIntoElements(String arraySourceColumn, String arraySourceTable, String resultAlias) {
        return switch (DatabaseType.get()) {
            case SQLSERVER -> """
                SELECT
                    tags.value AS %s
                FROM
                    %s
                CROSS APPLY
                    OPENJSON(%s) AS tags
                """.formatted(resultAlias, arraySourceTable, arraySourceColumn);
            case POSTGRES -> "SELECT jsonb_array_elements_text(" + arraySourceColumn + "::jsonb) AS " + resultAlias;
        };
    }
}
