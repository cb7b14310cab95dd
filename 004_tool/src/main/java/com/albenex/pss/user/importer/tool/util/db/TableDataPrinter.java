/*
 * Renders a whole ResultSet as one text table and writes it to the info log. A first pass over the
 * rows measures the widest label or value of each column and builds a format string from those
 * widths. The header and the rows are then formatted with it. The result set must be scrollable,
 * because the data pass rewinds it with beforeFirst.
 */
package com.albenex.pss.user.importer.tool.util.db;

import com.albenex.pss.user.importer.tool.util.log.Log;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class TableDataPrinter {

    private static final Log LOG = Log.makeLog();

    public static void printTableData(ResultSet resultSet) throws SQLException {
        String recordsToBePrinted = "";
        String format = getColumnsFormat(resultSet);

        recordsToBePrinted += buildTableHeader(resultSet, format);
        recordsToBePrinted += buildTableData(resultSet, format);

        LOG.info(recordsToBePrinted);
    }

    private static String buildTableHeader(ResultSet resultSet, String format) throws SQLException {
        ResultSetMetaData rsMetaData = resultSet.getMetaData();
        String[] headers = new String[rsMetaData.getColumnCount()];
        for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
            headers[i - 1] = rsMetaData.getColumnLabel(i);
        }

        // A 32-dash rule, left-justified in a 64-character field with a line break before and
        // after, separates the log line prefix from the headers.
        String tableHeader = String.format("%n%-64s%n", "--------------------------------");
        tableHeader += String.format(format, (Object[]) headers);

        return tableHeader;
    }

    private static String buildTableData(ResultSet resultSet, String format) throws SQLException {
        ResultSetMetaData rsMetaData = resultSet.getMetaData();
        String[] data = new String[rsMetaData.getColumnCount()];
        StringBuilder tableData = new StringBuilder();
        // getColumnsFormat has already moved the cursor past the last row, so without this rewind
        // no data rows would be printed.
        resultSet.beforeFirst();
        while (resultSet.next()) {
            for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
                data[i - 1] = resultSet.getString(i);
            }
            tableData.append(String.format(format, (Object[]) data));
        }

        return tableData.toString();
    }

    private static String getColumnsFormat(ResultSet resultSet) throws SQLException {
        Map<Integer, Integer> columnLengths = new HashMap<>();
        ResultSetMetaData rsMetaData = resultSet.getMetaData();
        for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
            columnLengths.putIfAbsent(i, 0);
            if (columnLengths.get(i) < rsMetaData.getColumnLabel(i).length()) {
                columnLengths.put(i, rsMetaData.getColumnLabel(i).length());
            }
        }

        while (resultSet.next()) {
            for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
                columnLengths.putIfAbsent(i, 0);
                // Null values are skipped when measuring, so they never widen a column.
                if (resultSet.getString(i) != null && columnLengths.get(i) < resultSet.getString(i).length()) {
                    columnLengths.put(i, resultSet.getString(i).length());
                }
            }
        }

        StringBuilder formatString = new StringBuilder();
        // Example: labels ID and NAME with values 7 and Alice give widths 2 and 5, and so the
        // format "| %-2s | %-5s |%n".
        columnLengths.forEach((key, value) -> formatString.append("| %-").append(value).append("s "));
        formatString.append("|%n");

        return formatString.toString();
    }
}
