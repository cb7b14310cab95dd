/*
 * Reads and checks user-import input from four kinds of source: CSV line arrays, Apache POI
 * spreadsheet rows, JDBC result sets, and JSON or LDAP attributes. Problems go to a shared State
 * object, through the instance field or a State argument on the static methods. The header checks
 * fill a map from normalised header name to column index. The readValue and getSanitisedList
 * dispatchers then use that map, choosing the CSV, spreadsheet or SQL overload from the
 * ReaderUtil's reader type, so headers must be processed before any row is read. Errors whose
 * messages say the tool cannot continue are passed with true; record-level errors that also set an
 * error reason on the UserOrGroupData are passed with false.
 */
package com.albenex.pss.user.importer.tool.util;

import com.albenex.pss.user.importer.tool.config.InternalConfiguration;
import com.albenex.pss.user.importer.tool.errors.UserImportError;
import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.report.State;
import com.albenex.pss.user.importer.tool.util.azure.RequestManager;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.model.Role;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroupName;
import com.albenex.pss.user.importer.tool.web.client.model.enums.WifiSecurity;
import com.albenex.pss.user.importer.tool.web.client.model.wifi.StaticIpAddressConfig;
import com.albenex.pss.user.importer.tool.web.client.model.wifi.WifiNetwork;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;
import com.albenex.pss.user.importer.tool.web.client.util.WifiKey;
import com.google.common.base.CharMatcher;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;

/**
 * Instance methods report into the State given at construction, while static methods need the
 * State passed in, so both styles write to whatever State the caller supplies.
 */
public class DataValidator {

    /**
     * Receives every error raised by the instance methods; the constructor stores the caller's
     * object, so errors land wherever that caller reads them.
     */
    private final State userImportState;
    /**
     * Plain comma used by getSanitisedList; whitespace around each item is removed afterwards by
     * trimming, not by the split itself.
     */
    private static final String SEPARATOR = ",";
    private static final Log LOG = Log.makeLog();

    /**
     * Regex that swallows whitespace on both sides of a comma, so "a , b" splits into "a" and "b"
     * without a separate trim.
     */
    public static final String COMMA_PATTERN = "\\s*,\\s*";
    /**
     * Per-entry length limit: isRfidValid rejects entries longer than this, and sanitiseRfid
     * truncates to it.
     */
    public static final int MAX_RFID_LEN = 400;

    public DataValidator(State userImportState) {
        this.userImportState = userImportState;
    }

    /**
     * Maps the type column case-insensitively: null, empty, "u" and "user" give USER, while "g"
     * and "group" give GROUP. The value is not trimmed, so " u" falls to the default branch. There
     * the record gets INCORRECT_VALUE and null is returned, so callers must handle a null type.
     */
    public UserOrGroup.PssUserType checkDataType(
            String columnName, String value, int lineCounter, UserOrGroupData userOrGroupData) {

        if (value == null) {
            return UserOrGroup.PssUserType.USER;
        } else {
            switch (value.toLowerCase()) {
                case "u":
                case "user":
                case "":
                    return UserOrGroup.PssUserType.USER;
                case "g":
                case "group":
                    return UserOrGroup.PssUserType.GROUP;
                default:
                    userOrGroupData.addErrorReason(UserImportError.Code.INCORRECT_VALUE);
                    userImportState.addError("Line " + lineCounter +
                                    ": Could not understand value '" + value + "' for column '" + columnName
                                    + "'. Please use 'u' or 'g'.",
                            false);
                    return null;
            }
        }
    }

    /**
     * Blank input returns an empty Optional, meaning the value is not provided. An unrecognised
     * value also returns empty, but it adds INCORRECT_VALUE to the record, so only the error
     * reasons tell "absent" from "invalid". A null lineNumber drops the "Line n: " prefix from the
     * message.
     */
    public static Optional<Boolean> checkBooleanValue(String columnName, String value, Integer lineNumber,
            UserOrGroupData userOrGroupData, State userImportState) {
        if (StringsUtil.isNullOrWhiteSpace(value)) {
            return Optional.empty();
        } else {
            switch (value.toLowerCase()) {
                case "true":
                case "t":
                case "y":
                case "yes":
                case "1":
                    return Optional.of(true);
                case "false":
                case "f":
                case "n":
                case "no":
                case "0":
                    return Optional.of(false);
                default:
                    String lineNumberMessage = lineNumber == null ? "" : ("Line " + lineNumber + ": ");
                    userOrGroupData.addErrorReason(UserImportError.Code.INCORRECT_VALUE);
                    userImportState.addError(lineNumberMessage + "Could not understand '" + columnName
                                    + "' column value '" + value + "'. Please, use 'true' or 'false'.",
                            false);
                    return Optional.empty();
            }
        }
    }

    /**
     * Convenience overload that passes no extra prefix text to the full version.
     */
    public static boolean checkDuplicateUserGroupNames(Set<String> uniqueUserGroupNames, int lineCounter,
                                                       String userGroupName, UserOrGroupData userOrGroupData,
                                                       State userImportState) {

        return checkDuplicateUserGroupNames(uniqueUserGroupNames, lineCounter, userGroupName,
                userOrGroupData, userImportState, null);
    }

    /**
     * Detects repeated names case-insensitively by adding the lowercased name to the caller's set.
     * Set.add returns false only when the name is already there. The first occurrence is therefore
     * accepted and later ones are flagged DUPLICATED, so the same set must be reused across all
     * rows. Example: "Alice" then "alice" flags the second row. extraInformation, when given, is
     * prepended before "Line n".
     */
    public static boolean checkDuplicateUserGroupNames(Set<String> uniqueUserGroupNames, int lineCounter,
                                                       String userGroupName, UserOrGroupData userOrGroupData,
                                                       State userImportState, String extraInformation) {

        if (!uniqueUserGroupNames.add(userGroupName.toLowerCase())) {
            userOrGroupData.addErrorReason(UserImportError.Code.DUPLICATED);
            userImportState.addError((extraInformation == null ? "" : extraInformation) +
                            "Line " + lineCounter + ": Name '" + userGroupName +
                            "' appears more than once in the input file. Omitting records from the user import data.",
                    false);
            return true;
        }
        return false;
    }

    /**
     * Builds the presence map for the 19 user/group columns, all false. Keys are in the lowercase,
     * space-free form that toLowerCaseTrimAndRemoveSpaces produces, matching what
     * setColumnPresenceValues writes.
     */
    public Map<String, Boolean> initialiseColumnPresenceValues() {
        Map<String, Boolean> tmpPresentColumns = new HashMap<>();
        tmpPresentColumns.put("type", false);
        tmpPresentColumns.put("username", false);
        tmpPresentColumns.put("groupname", false);
        tmpPresentColumns.put("displayname", false);
        tmpPresentColumns.put("password", false);
        tmpPresentColumns.put("enabled", false);
        tmpPresentColumns.put("email", false);
        tmpPresentColumns.put("emailnotifications", false);
        tmpPresentColumns.put("mobile", false);
        tmpPresentColumns.put("mobilenotifications", false);
        tmpPresentColumns.put("touchassignid", false);
        tmpPresentColumns.put("authenticationid", false);
        tmpPresentColumns.put("userproperty", false);
        tmpPresentColumns.put("rolename", false);
        tmpPresentColumns.put("memberof", false);
        tmpPresentColumns.put("autoshare", false);
        tmpPresentColumns.put("videoshare", false);
        tmpPresentColumns.put("incidentshare", false);
        tmpPresentColumns.put("supervises", false);

        return tmpPresentColumns;
    }

    /**
     * CSV header check: each header is normalised and its array index is recorded. Blank and
     * repeated headers are reported with true. Unlike the spreadsheet and SQL variants, this one
     * does not call setColumnPresenceValues, so unknown header names are not rejected here.
     */
    public void checkIfHeadersExist(String[] headers, Map<String, Integer> headersList) {
        for (int i = 0; i < headers.length; i++) {
            if (!StringsUtil.isNullOrWhiteSpace(headers[i])) {
                String formattedHeader = StringsUtil.toLowerCaseTrimAndRemoveSpaces(headers[i]);
                // Only the first occurrence keeps its index; a later duplicate is reported and
                // leaves the stored index unchanged.
                if (headersList.get(formattedHeader) == null) {
                    headersList.put(formattedHeader, i);
                } else {
                    userImportState.addError("Header '" + headers[i] + "' is duplicated. User Import Tool " +
                            "cannot continue, please make sure the format is correct and try again.", true);
                }
            } else {
                userImportState.addError("Header is empty. User Import Tool cannot continue, please make sure " +
                        "the format is correct and try again.", true);
            }
        }
    }

    /**
     * Spreadsheet header check over cells from getFirstCellNum up to, but excluding,
     * getLastCellNum, which POI defines as one past the last cell. Missing or blank header cells
     * are skipped silently, unlike the CSV and SQL variants, which report them. Each recognised
     * header is marked in presentColumns, and unknown names are reported by
     * setColumnPresenceValues.
     */
    public void checkIfColumnsExist(Row headerRow, Map<String, Boolean> presentColumns,
                                    Map<String, Integer> headersList) {

        for (int i = headerRow.getFirstCellNum(); i < headerRow.getLastCellNum(); i++) {
            String header = headerRow.getCell(i) == null ? null : headerRow.getCell(i).getStringCellValue();
            if (!StringsUtil.isNullOrWhiteSpace(header)) {
                String formattedHeader = StringsUtil.toLowerCaseTrimAndRemoveSpaces(header);
                if (headersList.get(formattedHeader) == null) {
                    setColumnPresenceValues(formattedHeader, presentColumns);
                    // Stores the cell's own column index, which equals i because the cell was
                    // fetched at i.
                    headersList.put(formattedHeader, headerRow.getCell(i).getColumnIndex());
                } else {
                    userImportState.addError("Header '" + header + "' is duplicated. User Import Tool " +
                            "cannot continue, please make sure the format is correct and try again.", true);
                }
            }
        }
    }

    /**
     * SQL header check. The presence map is a local throwaway, so calling setColumnPresenceValues
     * only serves to reject unknown column labels. Indexes stored here are JDBC's 1-based column
     * numbers, which is what readValue and getSanitisedList later pass to ResultSet.getString.
     * Column labels are used, so SQL aliases act as header names.
     */
    public void checkIfHeadersExist(ResultSet resultSet,
                                    Map<String, Integer> headersList) throws SQLException {

        Map<String, Boolean> presentColumns = new HashMap<>();
        ResultSetMetaData rsMetaData = resultSet.getMetaData();
        for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
            if (!StringsUtil.isNullOrWhiteSpace(rsMetaData.getColumnLabel(i))) {
                String formattedHeader = StringsUtil.toLowerCaseTrimAndRemoveSpaces(rsMetaData.getColumnLabel(i));
                if (headersList.get(formattedHeader) == null) {
                    setColumnPresenceValues(formattedHeader, presentColumns);
                    headersList.put(formattedHeader, i);
                } else {
                    userImportState.addError("Header '" + rsMetaData.getColumnLabel(i) +
                                    "' is duplicated. User Import Tool cannot continue, " +
                                    "please make sure the format is correct and try again.",
                            true);
                }
            } else {
                userImportState.addError("Header is empty. User Import Tool cannot continue, " +
                                "please make sure the format is correct and try again.",
                        true);
            }
        }
    }

    /**
     * Splits a comma-separated CSV field into a set of trimmed, non-blank values; a HashSet drops
     * duplicates and loses order. A null index or one beyond the line gives an empty set. If this
     * column is the last header column, trailing fields past it are absorbed too, because the CSV
     * split also cut the list itself. Example: headers type,username,memberof (max index 2) and
     * line u,bob,g1,g2 give g1 from index 2, then g2 from the extra field.
     */
    private static Set<String> getSanitisedList(String[] columns, Integer columnIdx,
                                                Integer maxColumnHeaderIndex) {

        if (columnIdx != null && columnIdx < columns.length) {
            String columnValue = StringsUtil.trimToEmpty(columns[columnIdx]);

            if (StringsUtil.isNullOrWhiteSpace(columnValue)) {
                return new HashSet<>();
            }

            Set<String> values = new HashSet<>();
            // Decided once, before the index variable is reused as the loop counter below.
            boolean isLastColumn = columnIdx.equals(maxColumnHeaderIndex);

            for (String value : columnValue.split(SEPARATOR)) {
                if (StringsUtil.isNullOrWhiteSpace(value)) {
                    continue;
                }

                values.add(StringsUtil.trimToEmpty(value));
            }

            // isLastColumn is part of the loop condition, so for any column except the last header
            // column this loop body never runs.
            for (columnIdx = columnIdx + 1; columnIdx < columns.length && isLastColumn; columnIdx++) {
                // if that was the last column, we have to add all the rest to the collection
                String value = StringsUtil.trimToEmpty(columns[columnIdx]);

                if (StringsUtil.isNullOrWhiteSpace(value)) {
                    continue;
                }

                values.add(value);
            }

            return values;
        }

        return new HashSet<>();
    }

    /**
     * Spreadsheet counterpart of the CSV version: cells are converted with getCellValueAsString,
     * and for the last header column every non-blank cell to its right is also added. Bounds use
     * getLastCellNum, so an index at or past the last cell gives an empty set.
     */
    private static Set<String> getSanitisedList(Row dataRow, Integer cellIdx,
                                                Integer maxColumnHeaderIndex) {

        if (cellIdx != null && cellIdx < dataRow.getLastCellNum()) {
            String stringCellValue = getCellValueAsString(dataRow.getCell(cellIdx));

            if (StringsUtil.isNullOrWhiteSpace(stringCellValue)) {
                return new HashSet<>();
            }

            Set<String> values = new HashSet<>();
            boolean isLastColumn = cellIdx.equals(maxColumnHeaderIndex);

            for (String value : stringCellValue.split(SEPARATOR)) {
                if (StringsUtil.isNullOrWhiteSpace(value)) {
                    continue;
                }
                values.add(StringsUtil.trimToEmpty(value));
            }

            for (cellIdx = cellIdx + 1; cellIdx < dataRow.getLastCellNum() && isLastColumn; cellIdx++) {
                // if that was the last column, we have to add all the rest to the collection
                stringCellValue = getCellValueAsString(dataRow.getCell(cellIdx));

                String value = StringsUtil.trimToEmpty(stringCellValue);
                if (StringsUtil.isNullOrWhiteSpace(value)) {
                    continue;
                }

                values.add(value);
            }

            return values;
        }

        return new HashSet<>();
    }

    /**
     * SQL version with no trailing-column absorption, since a result set column already holds the
     * whole list. A SQLException can only come from getString, before anything is added, so on
     * failure it is logged at trace level and an empty set is returned.
     */
    private static Set<String> getSanitisedList(ResultSet resultSet, Integer columnIdx) {

        Set<String> sanitisedValues = new HashSet<>();

        try {
            String values = StringsUtil.trimToNull(resultSet.getString(columnIdx));

            if (StringsUtil.isNullOrEmpty(values)) {
                return sanitisedValues;
            }

            sanitisedValues = new HashSet<>();
            for (String value : values.split(SEPARATOR)) {
                // Ignore/exclude empty strings
                if (StringsUtil.isNullOrWhiteSpace(value)) {
                    continue;
                }
                sanitisedValues.add(StringsUtil.trimToEmpty(value));
            }
        } catch (SQLException e) {
            LOG.trace(e, e.getMessage());
        }

        return sanitisedValues;
    }

    /**
     * Chooses the overload for the reader's current source. maxColumnHeaderIndex is ignored for
     * SQL, and a reader type outside the three cases yields an empty set.
     */
    public static Set<String> getSanitisedList(
            ReaderUtil readerUtil, Integer columnIdx, Integer maxColumnHeaderIndex) {

        Set<String> value = new HashSet<>();

        switch (readerUtil.getReaderType()) {
            case CSV_READER:
                value = getSanitisedList(
                        readerUtil.getLineValues(), columnIdx, maxColumnHeaderIndex);
                break;
            case SPREADSHEET_READER:
                value = getSanitisedList(
                        readerUtil.getDataRow(), columnIdx, maxColumnHeaderIndex);
                break;
            case SQL_DATASOURCE_READER:
                value = getSanitisedList(readerUtil.getResultSet(), columnIdx);
                break;
        }

        return value;
    }

    /**
     * Wraps each name in a Role, one per input name. Whether equal roles collapse depends on
     * Role's own equality.
     */
    public static Set<Role> convertToRolesSet(Collection<String> rolenames) {
        if (rolenames.isEmpty()) {
            return new HashSet<>();
        }

        Set<Role> roles = new HashSet<>();
        for (String rolename : rolenames) {
            roles.add(new Role(rolename));
        }
        return roles;
    }

    /**
     * Wraps each name in a UserOrGroupName; like the role conversion, it returns a fresh empty set
     * for empty input.
     */
    public static Set<UserOrGroupName> convertToUserOrGroupNameSet(Set<String> userOrGroupNames) {
        if (userOrGroupNames.isEmpty()) {
            return new HashSet<>();
        }

        Set<UserOrGroupName> usersOrGroups = new HashSet<>();
        for (String userOrGroupName : userOrGroupNames) {
            usersOrGroups.add(new UserOrGroupName(userOrGroupName));
        }
        return usersOrGroups;
    }

    /**
     * Parses the relationship column after lowercasing and removing spaces, so "Member Of" becomes
     * "memberof" and maps to MEMBER_OF. Both "supervise" and "supervises" map to SUPERVISES. Blank
     * or unknown values are reported with true and return UNKNOWN rather than null.
     */
    public static UserOrGroupData.Relationship getRelationship(String value, int lineNumber, State userImportState) {
        if(StringsUtil.isNullOrWhiteSpace(value)) {
            userImportState.addError("Line " + lineNumber + ": Invalid value for the column 'Relationship'. " +
                    "Make sure the syntax is correct", true);
            return UserOrGroupData.Relationship.UNKNOWN;
        }
        value = StringsUtil.toLowerCaseTrimAndRemoveSpaces(value);
        switch (value) {
            case "memberof":
                return UserOrGroupData.Relationship.MEMBER_OF;
            case "autoshare":
                return UserOrGroupData.Relationship.AUTO_SHARE;
            case "videoshare":
                return UserOrGroupData.Relationship.VIDEO_SHARE;
            case "incidentshare":
                return UserOrGroupData.Relationship.INCIDENT_SHARE;
            case "supervise":
            case "supervises":
                return UserOrGroupData.Relationship.SUPERVISES;
            default:
                userImportState.addError("Line " + lineNumber + ": Invalid value for the column 'Relationship'. " +
                        "Make sure the syntax is correct", true);
                return UserOrGroupData.Relationship.UNKNOWN;
        }
    }

    /**
     * Rejects any value containing U+FFFD, the Unicode replacement character left by undecodable
     * input, or any ISO control character such as tab or newline. It then calls logCodeAndExit
     * with code 2 instead of returning an error. Null and empty values pass.
     */
    public static void checkValidValue(String value) {
        if (StringsUtil.isNullOrEmpty(value)) {
            return;
        }
        if (value.contains("\uFFFD") || CharMatcher.javaIsoControl().matchesAnyOf(value)) {
            LOG.error("'" + value + "' has an incorrect format and cannot be processed. Please, amend the errors " +
                    "and try again.");
            InternalConfiguration.logCodeAndExit(LOG, 2);
        }
    }

    /**
     * Reads a trimmed CSV field, with blank treated as null. If the column is absent, out of range
     * or blank, it falls back to defaultValues under the same normalised column name. Example:
     * with no "enabled" column and a default of "enabled" to "true", the result is "true".
     */
    private static String readValue(String columnName, String[] values, Map<String, Integer> headersList,
                                    Map<String, String> defaultValues) {

        String value = null;
        Integer columnValueIdx = headersList.get(columnName);

        if (columnValueIdx != null && columnValueIdx < values.length) {
            value = StringsUtil.trimToNull(values[columnValueIdx]);
        }

        if (value == null && !CollectionUtil.isMapNullOrEmpty(defaultValues)) {
            value = StringsUtil.trimToNull(defaultValues.get(columnName));
        }

        return value;
    }

    /**
     * Spreadsheet counterpart: the cell is converted with getCellValueAsString, trimmed to null,
     * then the default is applied as in the CSV version.
     */
    private static String readValue(String columnName, Row dataRow, Map<String, Integer> headersList,
                                    Map<String, String> defaultValues) {

        String value = null;
        Integer cellIdx = headersList.get(columnName);

        if (cellIdx != null && cellIdx < dataRow.getLastCellNum()) {
            String stringCellValue = getCellValueAsString(dataRow.getCell(cellIdx));
            value = StringsUtil.trimToNull(stringCellValue);
        }

        if (value == null && !CollectionUtil.isMapNullOrEmpty(defaultValues)) {
            value = StringsUtil.trimToNull(defaultValues.get(columnName));
        }

        return value;
    }

    /**
     * SQL counterpart with no bounds check on the stored index. If getString throws, the exception
     * is logged at trace level and the default lookup inside the same try is skipped, so the
     * result is null.
     */
    private static String readValue(String columnName, ResultSet resultSet,
                                    Map<String, Integer> headersList, Map<String, String> defaultValues) {

        String value = null;

        try {
            Integer columnIdx;
            if ((columnIdx = headersList.get(columnName)) != null) {
                value = StringsUtil.trimToNull(resultSet.getString(columnIdx));
            }

            if (value == null && !CollectionUtil.isMapNullOrEmpty(defaultValues)) {
                value = StringsUtil.trimToNull(defaultValues.get(columnName));
            }
        } catch (SQLException e) {
            LOG.trace(e, e.getMessage());
        }

        return value;
    }

    /**
     * Single entry point used per column. Whatever is read, including a value from defaultValues,
     * passes through checkValidValue before being returned.
     */
    public static String readValue(
            String columnName, ReaderUtil readerUtil, Map<String, Integer> headersList,
            Map<String, String> defaultValues) {

        String value = null;
        switch (readerUtil.getReaderType()) {
            case CSV_READER:
                value = readValue(columnName, readerUtil.getLineValues(), headersList, defaultValues);
                break;
            case SPREADSHEET_READER:
                value = readValue(columnName, readerUtil.getDataRow(), headersList, defaultValues);
                break;
            case SQL_DATASOURCE_READER:
                value = readValue(columnName, readerUtil.getResultSet(), headersList, defaultValues);
                break;
        }

        checkValidValue(value);
        return value;
    }

    /**
     * Converts a POI cell to text: a null cell gives "". BOOLEAN and NUMERIC cells use
     * DataFormatter, so they read as the spreadsheet displays them. STRING cells are trimmed, and
     * formula cells are evaluated. Any other type, such as BLANK or ERROR, gives "".
     */
    public static String getCellValueAsString(Cell cell) {

        if (cell == null) {
            return "";
        }

        DataFormatter formatter = new DataFormatter();
        switch (cell.getCellType()) {
            case BOOLEAN:
            case NUMERIC:
                return formatter.formatCellValue(cell).trim();
            case STRING:
                return cell.getRichStringCellValue().getString().trim();
            case FORMULA:
                return parseCellFormula(cell);
            default:
                return "";
        }
    }

    /**
     * Evaluates the formula with a new evaluator built from the cell's workbook on each call.
     * Numeric results are cast to long, truncating decimals (12.7 gives "12"). This differs from
     * plain numeric cells, which keep their display format.
     */
    private static String parseCellFormula(Cell cell) {
        FormulaEvaluator evaluator = cell.getSheet().getWorkbook().getCreationHelper().createFormulaEvaluator();
        CellValue cellValue = evaluator.evaluate(cell);

        switch (cellValue.getCellType()) {
            case BOOLEAN:
                return cellValue.formatAsString();
            case NUMERIC:
                return String.valueOf((long) cellValue.getNumberValue());
            case STRING:
                return cellValue.getStringValue();
            default:
                return "";
        }
    }

    /**
     * Treats a row as empty when it is null, when getLastCellNum is zero or negative (POI returns
     * -1 for a row with no cells), or when every cell is missing or BLANK. A cell holding an empty
     * string is STRING type, so it makes the row non-empty.
     */
    public boolean isRowEmpty(Row row) {

        if (row == null) {
            return true;
        }

        if (row.getLastCellNum() <= 0) {
            return true;
        }

        for (int c = row.getFirstCellNum(); c < row.getLastCellNum(); c++) {
            Cell cell = row.getCell(c);
            if (cell != null && cell.getCellType() != CellType.BLANK) {
                return false;
            }
        }

        return true;
    }

    /**
     * The column name must already be in the normalised lowercase, space-free form used as map
     * keys.
     */
    public static boolean headerExist(Map<String, Integer> headersList, String columnName) {
        return headersList.get(columnName) != null;
    }

    /**
     * Whitelist of every accepted header across the user, relationship and wifi sheets; a match
     * marks the header present in the given map. Several keys, such as "ssid" or "userorgroup1",
     * are not in initialiseColumnPresenceValues, so they are added to the map here. Any other name
     * is reported with true.
     */
    private void setColumnPresenceValues(String headerColumn, Map<String, Boolean> presentColumns) {
        if (StringsUtil.isNullOrWhiteSpace(headerColumn)) {
            return;
        }

        switch (headerColumn) {
            case "type":
                presentColumns.put("type", true);
                break;
            case "username":
                presentColumns.put("username", true);
                break;
            case "groupname":
                presentColumns.put("groupname", true);
                break;
            case "userorgroup":
                presentColumns.put("userorgroup", true);
                break;
            case "displayname":
                presentColumns.put("displayname", true);
                break;
            case "password":
                presentColumns.put("password", true);
                break;
            case "enabled":
                presentColumns.put("enabled", true);
                break;
            case "email":
                presentColumns.put("email", true);
                break;
            case "emailnotifications":
                presentColumns.put("emailnotifications", true);
                break;
            case "mobile":
                presentColumns.put("mobile", true);
                break;
            case "mobilenotifications":
                presentColumns.put("mobilenotifications", true);
                break;
            case "touchassignid":
                presentColumns.put("touchassignid", true);
                break;
            case "authenticationid":
                presentColumns.put("authenticationid", true);
                break;
            case "userproperty":
                presentColumns.put("userproperty", true);
                break;
            case "rolename":
                presentColumns.put("rolename", true);
                break;
            case "memberof":
                presentColumns.put("memberof", true);
                break;
            case "autoshare":
                presentColumns.put("autoshare", true);
                break;
            case "videoshare":
                presentColumns.put("videoshare", true);
                break;
            case "incidentshare":
                presentColumns.put("incidentshare", true);
                break;
            case "supervises":
                presentColumns.put("supervises", true);
                break;
            case "userorgroup1":
                presentColumns.put("userorgroup1", true);
                break;
            case "relationship":
                presentColumns.put("relationship", true);
                break;
            case "userorgroup2":
                presentColumns.put("userorgroup2", true);
                break;
            case "ssid":
                presentColumns.put("ssid", true);
                break;
            case "securitytype":
                presentColumns.put("securitytype", true);
                break;
            case "identity":
                presentColumns.put("identity", true);
                break;
            case "passwordorkey":
                presentColumns.put("passwordorkey", true);
                break;
            case "24hzonly":
                presentColumns.put("24hzonly", true);
                break;
            case "5hzonly":
                presentColumns.put("5hzonly", true);
                break;
            case "usestaticip":
                presentColumns.put("usestaticip", true);
                break;
            case "ip":
                presentColumns.put("ip", true);
                break;
            case "networkmask":
                presentColumns.put("networkmask", true);
                break;
            case "gateway":
                presentColumns.put("gateway", true);
                break;
            case "dnsserver1":
                presentColumns.put("dnsserver1", true);
                break;
            case "dnsserver2":
                presentColumns.put("dnsserver2", true);
                break;
            case "signalthreshold":
                presentColumns.put("signalthreshold", true);
                break;
            case "signalpercent":
                presentColumns.put("signalpercent", true);
                break;
            case "signalthresholdtime":
                presentColumns.put("signalthresholdtime", true);
                break;
            case "hiddennetwork":
                presentColumns.put("hiddennetwork", true);
                break;
            case "unbrandedvideobadgeview":
                presentColumns.put("unbrandedvideobadgeview", true);
                break;
            case "node":
                presentColumns.put("node", true);
                break;
            default:
                userImportState.addError("Header '" + headerColumn + "' does not match with the format required. " +
                        "User Import Tool cannot continue, please make sure the format is correct and try again.", true);
                break;
        }
    }

    /**
     * Normalises the sheet name, then checks the user, group, role, relationship and user-wifi
     * sheet-name maps in turn. The || chain stops looking once one map has the name.
     */
    public boolean isSheetNameSupported(String sheetName) {
        final String sanitisedSheetName = StringsUtil.toLowerCaseTrimAndRemoveSpaces(sheetName);
        boolean sheetSupported = InternalConfiguration
                .SUPPORTED_USER_SECTIONS_SHEET_NAMES.get(sanitisedSheetName) != null;
        sheetSupported = sheetSupported || InternalConfiguration
                .SUPPORTED_GROUP_SECTIONS_SHEET_NAMES.get(sanitisedSheetName) != null;
        sheetSupported = sheetSupported || InternalConfiguration
                .SUPPORTED_ROLE_SECTIONS_SHEET_NAMES.get(sanitisedSheetName) != null;
        sheetSupported = sheetSupported || InternalConfiguration
                .SUPPORTED_RELATIONSHIP_SECTIONS_SHEET_NAMES.get(sanitisedSheetName) != null;
        sheetSupported = sheetSupported || InternalConfiguration
                .SUPPORTED_USER_WIFI_SECTIONS_SHEET_NAMES.get(sanitisedSheetName) != null;
        return sheetSupported;
    }

    /**
     * Convenience overload with no extra prefix text.
     */
    public static void isUserOrGroupNameEmpty(String userGroupName, Integer lineCounter, State userImportState) {
        isUserOrGroupNameEmpty(userGroupName, lineCounter, userImportState, null);
    }

    /**
     * Reports only, with no return value: a blank name logs the INCORRECT_VALUE code and adds an
     * error with true. Callers cannot learn the outcome from the return, only from the State. A
     * null lineCounter drops the line prefix.
     */
    public static void isUserOrGroupNameEmpty(String userGroupName, Integer lineCounter,
                                              State userImportState, String extraInformation) {
        if (StringsUtil.isNullOrWhiteSpace(userGroupName)) {
            String lineNumberMessage = lineCounter == null ? "" : "Line " + lineCounter + ": ";
            LOG.error(UserImportError.Code.INCORRECT_VALUE.toString());
            userImportState.addError((extraInformation == null ? "" : extraInformation) +
                            lineNumberMessage +
                            "User/group name is empty. Make sure all the users and groups are listed " +
                            "in the correct column.",
                    true);
        }
    }

    /**
     * For WPA-PSK and WPA2-PSK, the key must be 8 to 63 printable ASCII characters, the WPA
     * passphrase rule. It is checked untrimmed, so spaces count. For WPA2 PEAP-MSCHAPv2, the
     * trimmed identity and key go to WifiKey's validators. Other security types are not checked
     * here.
     */
    public static void validateWifiKey(WifiNetwork wifiNetwork, int lineNumber, State userImportState) {
        String errorMessage = "Line " + lineNumber + ": The password/key of the network '"
                + wifiNetwork.getSsid() + "' is not valid. " + "Please, amend the errors and try again.";

        if (WifiSecurity.wpa_psk.equals(wifiNetwork.getSecurity())
                || WifiSecurity.wpa2_psk.equals(wifiNetwork.getSecurity())) {

            if (wifiNetwork.getKeyText() == null
                    || wifiNetwork.getKeyText().length() < 8 || wifiNetwork.getKeyText().length() > 63
                    || !StringsUtil.isPrintableAscii(wifiNetwork.getKeyText())) {

                userImportState.addError(errorMessage, true);
            }

        } else if (WifiSecurity.wpa2_peap_mschapv2.equals(wifiNetwork.getSecurity())) {
            String identity = StringsUtil.trimToEmpty(wifiNetwork.getIdentity());
            String keyText = StringsUtil.trimToEmpty(wifiNetwork.getKeyText());

            if (!WifiKey.validateIdentity(identity) || !WifiKey.validatePassword(keyText)) {
                userImportState.addError(errorMessage, true);
            }
        }
    }

    /**
     * Checks the address, mask, gateway and both DNS servers in order. The first and second pass
     * false as the second argument, the rest true. The first address that throws skips the
     * remaining checks, so at most one error is recorded per call, with the exception's message.
     */
    public static void checkIfIPv4IsValid(StaticIpAddressConfig staticIpAddressConfig,
                                          int lineNumber, State userImportState) {
        // Verify IP details
        try {
            StringsUtil.isIPv4AddressValid(staticIpAddressConfig.getIp(), false);
            StringsUtil.isIPv4AddressValid(staticIpAddressConfig.getMask(), false);
            StringsUtil.isIPv4AddressValid(staticIpAddressConfig.getGateway(), true);
            StringsUtil.isIPv4AddressValid(staticIpAddressConfig.getDnsServer1(), true);
            StringsUtil.isIPv4AddressValid(staticIpAddressConfig.getDnsServer2(), true);
        } catch (StringsUtil.IpAddressParseException e) {
            userImportState.addError("Line " + lineNumber + ": " + e.getMessage() + ". User Import Tool cannot continue," +
                            " please make sure the format is correct and try again.",
                    true);
        }
    }

    /**
     * Blank input is valid. Otherwise every comma-separated entry must be at most MAX_RFID_LEN
     * characters, so a single overlong entry invalidates the whole value.
     */
    public static boolean isRfidValid(String rfid) {
        if (StringsUtil.isNullOrWhiteSpace(rfid)) {
            return true;
        }

        final String[] rfids = rfid.split(COMMA_PATTERN);
        return Arrays.stream(rfids).allMatch(r -> r.length() <= MAX_RFID_LEN);
    }

    /**
     * Normalises a comma list: split, sort, trim, drop blanks, truncate each entry to
     * MAX_RFID_LEN, uppercase, then join with "," without spaces. Sorting happens before
     * uppercasing, so order follows the original case. Example: "b, A,c" splits into b, A, c,
     * sorts to A, b, c, and gives "A,B,C".
     */
    public static String sanitiseRfid(String rfid) {
        if (StringsUtil.isNullOrWhiteSpace(rfid)) {
            return "";
        }

        final String[] rfids = rfid.split(COMMA_PATTERN);
        return Arrays.stream(rfids)
                .sorted()
                .map(String::trim)
                .filter(s -> !StringsUtil.isNullOrWhiteSpace(s))
                .map(s -> StringsUtil.truncate(s, MAX_RFID_LEN).toUpperCase())
                .collect(Collectors.joining(","));
    }

    /**
     * Counts true options and stops as soon as the count passes the threshold. Example: with
     * threshold 1, the options true, false, true give true at the third element. Each element is
     * unboxed, so none may be null.
     */
    public static boolean exceedsThreshold(int threshold, Boolean... enabledOptions) {
        int trueCnt = 0;
        for (Boolean option : enabledOptions) {
            if (option && ++trueCnt > threshold) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delegates the ID lookup to RequestManager and reports a missing ID with true.
     */
    public void checkIfAzureObjectHasId(JsonObject azureObject) {
        if (!RequestManager.isAzureObjectIdPresent(azureObject)) {
            userImportState.addError(
                    "ID could not be found. Please make sure you retrieve the ID in your request", true);
        }
    }

    /**
     * Checks an LDAP attribute set for the primary-key attribute with at least one value. An empty
     * key sets a message, but the lookup still runs, and a missing attribute replaces that
     * message. At most one error is added.
     */
    public void checkIfAttributesHaveId(Attributes attributes, String[] attributesId, String primaryKey) {
        String message = null;
        if (StringsUtil.isEmpty(primaryKey)) {
            message = "Primary key is empty";
        }
        // Check if the identifier column attribute is present
        final Attribute identifierAttribute = attributes.get(primaryKey);
        if (identifierAttribute == null || identifierAttribute.size() == 0) {
            message = "'" + primaryKey + "' could not be found in " + Arrays.toString(attributesId);
        }
        if (message != null) {
            userImportState.addError(message + ". Make sure the primary key is present.", true);
        }
    }

    /**
     * Returns null both when the member is missing and when it is JSON null; otherwise it returns
     * Gson's string form of the element.
     */
    public String getJsonValueAsString(JsonObject jsonObject, String memberName) {
        final JsonElement jsonElement = jsonObject.get(memberName);
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            return jsonElement.getAsString();
        }
        return null;
    }

    /**
     * Flattens nested objects into mappedJsonObject, joining keys with "_" under the given prefix.
     * For example, {"a":{"b":1}} with prefix "" adds "a_b" as "1". Array members are skipped, and
     * JSON nulls are kept as null properties. The target object is modified in place.
     */
    public void expandJsonObject(JsonObject jsonObject, String key, JsonObject mappedJsonObject) {
        jsonObject.entrySet().forEach(entry -> {
            if (entry.getValue() != null && !entry.getValue().isJsonArray()) {
                if (entry.getValue().isJsonObject()) {
                    expandJsonObject(
                            entry.getValue().getAsJsonObject(), key + entry.getKey() + "_", mappedJsonObject);
                } else if (entry.getValue().isJsonNull()) {
                    mappedJsonObject.addProperty(key + entry.getKey(), (String) null);
                } else {
                    mappedJsonObject.addProperty(key + entry.getKey(), entry.getValue().getAsString());
                }
            }
        });
    }

    /**
     * Walks the array and nested arrays, skipping null elements. Each element that is added
     * appends the mappedJsonObject instance itself. The list therefore holds repeated references
     * to one object, which collects the fields of every expanded element, with later keys
     * overwriting earlier ones.
     */
    public List<JsonObject> processJsonArray(
            JsonArray jsonArray, String key, JsonObject mappedJsonObject) {

        final List<JsonObject> mappedArrayValues = new ArrayList<>();

        jsonArray.forEach(jsonElement -> {
            if (jsonElement == null || jsonElement.isJsonNull()) {
                return;
            }
            if (jsonElement.isJsonArray()) {
                mappedArrayValues.addAll(
                        processJsonArray(jsonElement.getAsJsonArray(), key, mappedJsonObject));
            } else if (jsonElement.isJsonObject()) {
                expandJsonObject(jsonElement.getAsJsonObject(), key, mappedJsonObject);
                mappedArrayValues.add(mappedJsonObject);
            } else {
                mappedArrayValues.add(mappedJsonObject);
            }
        });

        return mappedArrayValues;
    }

    /**
     * Splits records by whether their error reasons are empty. Clean records are returned in a new
     * map, and records with any reason are added to the caller's invalid map. The input map is
     * left unchanged.
     */
    public static Map<String, UserOrGroupData> getValidData(
            Map<String, UserOrGroupData> userOrGroupMapData,
            Map<String, UserOrGroupData> userOrGroupMapInvalidData) {

        final Map<String, UserOrGroupData> userOrGroupMapValidData = userOrGroupMapData.entrySet().stream()
                .filter(entry -> entry.getValue().getErrorReason().isEmpty())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        userOrGroupMapInvalidData.putAll(
                userOrGroupMapData.entrySet().stream()
                        .filter(entry -> !entry.getValue().getErrorReason().isEmpty())
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));

        return userOrGroupMapValidData;
    }

    /**
     * Logs the FORMAT_ERROR code and adds a "Row n" error with true. The extra text is placed
     * between the fixed message and the closing sentence.
     */
    public static void formatErrorAndFail(int rowCounter, String additionalInformation, State userImportState) {
        LOG.error(UserImportError.Code.FORMAT_ERROR.toString());
        userImportState.addError("Row " + rowCounter +
                ": An error has occurred while reading data. " + additionalInformation +
                ". User Import cannot continue", true);
    }
}
