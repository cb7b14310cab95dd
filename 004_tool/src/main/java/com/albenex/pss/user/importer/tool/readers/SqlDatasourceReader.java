/*
 * Reads users, groups, roles, relationships and Wi-Fi networks from a JDBC connection into one
 * insertion-ordered map keyed by each record's key identifier. The caller hands over a connection,
 * calls connectAndReadData, then reads the result with getUserOrGroupsMap. Each query method
 * follows the same shape: skip a blank query, pass the result set and an empty header map to the
 * DataValidator, then give each row to a fresh ReaderUtil along with the shared map and store what
 * it returns. SQL failures during the run are recorded as errors on the shared State instead of
 * being thrown to the caller.
 */
package com.albenex.pss.user.importer.tool.readers;

import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.model.db.DatabaseMapping;
import com.albenex.pss.user.importer.tool.report.State;
import com.albenex.pss.user.importer.tool.util.DataValidator;
import com.albenex.pss.user.importer.tool.util.ReaderUtil;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SqlDatasourceReader {

    private static final Log LOG = Log.makeLog();

    /**
     * Shared with the DataValidator and with every ReaderUtil; it supplies the SQL configuration
     * and collects all errors.
     */
    private final State userImportState;
    private final DataValidator dataValidator;

    /**
     * Passed to processUserOrGroup by both the user and group readers, so the names it holds span
     * users and groups together.
     */
    private final Set<String> uniqueUserGroupNames = new HashSet<>();
    /**
     * A LinkedHashMap keeps first-insertion order; putting an existing key again replaces the
     * value without moving the entry.
     */
    private Map<String, UserOrGroupData> userOrGroupsMap = new LinkedHashMap<>();
    /**
     * Stays null until initialiseConnectionFromConfiguration is called, and while it is null
     * connectAndReadData does nothing.
     */
    private Connection connection = null;

    public SqlDatasourceReader(State userImportState) {
        this.userImportState = userImportState;
        this.dataValidator = new DataValidator(userImportState);
    }

    /**
     * Only stores the connection, without opening or testing it. connectAndReadData closes it
     * after a run with no SQLException.
     */
    public void initialiseConnectionFromConfiguration(Connection connection) {
        this.connection = connection;
    }

    public void connectAndReadData() {

        if (connection == null) {
            return;
        }

        try {
            // Default values go only to the user, group and Wi-Fi readers; roles and relationships
            // get none.
            Map<String, String> defaultValues = userImportState.getConfiguration().getSqlConnection().getDefaultValues();

            // Users and groups run first, so the map already holds them when the role,
            // relationship and Wi-Fi readers receive it.
            executeUserCommand(userImportState.getConfiguration().getSqlConnection().getUserSelectQuery(), defaultValues);

            executeGroupCommand(userImportState.getConfiguration().getSqlConnection().getGroupSelectQuery(), defaultValues);

            executeRoleCommand(userImportState.getConfiguration().getSqlConnection().getRoleSelectQuery());

            // Each relationship kind has its own query but the same reader; the Relationship value
            // tells processRelationships which link the rows describe.
            executeRelationshipsCommand(userImportState.getConfiguration().getSqlConnection().getMemberOfSelectQuery(), UserOrGroupData.Relationship.MEMBER_OF);
            executeRelationshipsCommand(userImportState.getConfiguration().getSqlConnection().getAutoshareSelectQuery(), UserOrGroupData.Relationship.AUTO_SHARE);
            executeRelationshipsCommand(userImportState.getConfiguration().getSqlConnection().getIncidentshareSelectQuery(), UserOrGroupData.Relationship.INCIDENT_SHARE);
            executeRelationshipsCommand(userImportState.getConfiguration().getSqlConnection().getVideoshareSelectQuery(), UserOrGroupData.Relationship.VIDEO_SHARE);
            executeRelationshipsCommand(userImportState.getConfiguration().getSqlConnection().getSupervisedSelectQuery(), UserOrGroupData.Relationship.SUPERVISES);

            executeWifiCommand(userImportState.getConfiguration().getSqlConnection().getWifiNetworkSelectQuery(), defaultValues);

            // Reached only when every query above finished without an SQLException.
            connection.close();

        } catch (SQLException e) {
            // The full stack trace goes only to the trace log; the recorded error carries just the
            // driver's message.
            LOG.trace(e, e.getMessage());
            userImportState.addError("There was an error reading the data from the database. Please, see the logs for more information. " + e.getMessage(), true);
        }
    }

    /**
     * Picks the row reader from the ImportType instead of from a dedicated method. Unlike the
     * typed methods below, it passes null default values and calls the relationship reader without
     * a Relationship.
     */
    public void executeCommand(String sqlCommand, DatabaseMapping.SelectQuery.ImportType importType) throws SQLException {
        LOG.info("Executing SQL command '" + sqlCommand + "'");
        LOG.info("Appending to '" + importType.toString() + "'...");

        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sqlCommand);
        ) {
            Map<String, Integer> headersList = new HashMap<>();

            // The same header map is then passed to every row's ReaderUtil call.
            dataValidator.checkIfHeadersExist(resultSet, headersList);

            while (resultSet.next()) {

                // ResultSet.getRow is 1-based, so the first row is passed on as 1.
                int rowCounter = resultSet.getRow();
                // A new ReaderUtil per row, built on the result set at its current cursor
                // position.
                ReaderUtil readerUtil = new ReaderUtil(resultSet, userImportState);
                // This empty record is what remains when no branch below matches.
                UserOrGroupData userOrGroupData = new UserOrGroupData();

                if (importType.isUsersData()) {
                    userOrGroupData = readerUtil.processUserOrGroup(
                            userOrGroupsMap,
                            uniqueUserGroupNames,
                            rowCounter,
                            UserOrGroup.PssUserType.USER,
                            null,
                            headersList
                    );

                } else if (importType.isGroupsData()) {
                    userOrGroupData = readerUtil.processUserOrGroup(
                            userOrGroupsMap,
                            uniqueUserGroupNames,
                            rowCounter,
                            UserOrGroup.PssUserType.GROUP,
                            null,
                            headersList
                    );

                } else if (importType.isRolesData()) {
                    userOrGroupData = readerUtil.processRoles(
                            userOrGroupsMap,
                            rowCounter,
                            headersList
                    );

                } else if (importType.isRelationshipsData()) {
                    userOrGroupData = readerUtil.processRelationships(
                            userOrGroupsMap,
                            rowCounter,
                            headersList
                    );

                } else if (importType.isUserWifiData()) {
                    userOrGroupData = readerUtil.processWiFis(
                            userOrGroupsMap,
                            rowCounter,
                            null,
                            headersList
                    );

                } else {
                    // The error is recorded and the loop moves on to the next row.
                    userImportState.addError("Column not recognised to process the import data", true);
                }

                // Whatever record the reader returns is stored under its key, replacing any entry
                // with the same key while keeping that entry's original position.
                userOrGroupsMap.put(userOrGroupData.getKeyIdentifier(), userOrGroupData);
            }
        }
    }

    /**
     * Reads user rows, with the configured default values, into the shared map.
     */
    protected void executeUserCommand(String userSqlCommand, Map<String, String> defaultValues) throws SQLException {

        // A null or whitespace-only query means this step is not configured and is skipped without
        // error.
        if (StringsUtil.isNullOrWhiteSpace(userSqlCommand)) {
            return;
        }

        LOG.info("Executing Users SQL command...");
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(userSqlCommand);
        ) {
            Map<String, Integer> headersList = new HashMap<>();
            dataValidator.checkIfHeadersExist(resultSet, headersList);

            while (resultSet.next()) {

                int rowCounter = resultSet.getRow();
                ReaderUtil readerUtil = new ReaderUtil(resultSet, userImportState);

                UserOrGroupData userOrGroupData = readerUtil.processUserOrGroup(
                        userOrGroupsMap,
                        uniqueUserGroupNames,
                        rowCounter,
                        UserOrGroup.PssUserType.USER,
                        defaultValues,
                        headersList
                );

                userOrGroupsMap.put(userOrGroupData.getKeyIdentifier(), userOrGroupData);
            }
        }
    }

    /**
     * Reads group rows the same way as users; sharing uniqueUserGroupNames means group names are
     * checked against the user names already read.
     */
    protected void executeGroupCommand(String groupSqlCommand, Map<String, String> defaultValues) throws SQLException {

        if (StringsUtil.isNullOrWhiteSpace(groupSqlCommand)) {
            return;
        }

        LOG.info("Executing Groups SQL command...");
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(groupSqlCommand);
        ) {
            Map<String, Integer> headersList = new HashMap<>();
            dataValidator.checkIfHeadersExist(resultSet, headersList);

            while (resultSet.next()) {

                int rowCounter = resultSet.getRow();
                ReaderUtil readerUtil = new ReaderUtil(resultSet, userImportState);

                UserOrGroupData userOrGroupData = readerUtil.processUserOrGroup(
                        userOrGroupsMap,
                        uniqueUserGroupNames,
                        rowCounter,
                        UserOrGroup.PssUserType.GROUP,
                        defaultValues,
                        headersList
                );

                userOrGroupsMap.put(userOrGroupData.getKeyIdentifier(), userOrGroupData);
            }
        }
    }

    /**
     * Reads role rows without default values and without the name set.
     */
    protected void executeRoleCommand(String roleSqlCommand) throws SQLException {

        if (StringsUtil.isNullOrWhiteSpace(roleSqlCommand)) {
            return;
        }

        LOG.info("Executing Roles SQL command...");
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(roleSqlCommand);
        ) {
            Map<String, Integer> headersList = new HashMap<>();
            dataValidator.checkIfHeadersExist(resultSet, headersList);

            while (resultSet.next()) {

                int rowCounter = resultSet.getRow();
                ReaderUtil readerUtil = new ReaderUtil(resultSet, userImportState);

                UserOrGroupData userOrGroupData = readerUtil.processRoles(userOrGroupsMap, rowCounter, headersList);

                userOrGroupsMap.put(userOrGroupData.getKeyIdentifier(), userOrGroupData);
            }
        }
    }

    /**
     * Reads one kind of relationship; it runs once per Relationship value, so a single call covers
     * only the rows of its own query.
     */
    protected void executeRelationshipsCommand(String relationshipSqlCommand, UserOrGroupData.Relationship relationship) throws SQLException {

        if (StringsUtil.isNullOrWhiteSpace(relationshipSqlCommand)) {
            return;
        }

        LOG.info("Executing " + relationship + " SQL command...");
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(relationshipSqlCommand);
        ) {
            Map<String, Integer> headersList = new HashMap<>();
            dataValidator.checkIfHeadersExist(resultSet, headersList);

            while (resultSet.next()) {

                int rowCounter = resultSet.getRow();
                ReaderUtil readerUtil = new ReaderUtil(resultSet, userImportState);

                UserOrGroupData userOrGroupData = readerUtil.processRelationships(userOrGroupsMap, rowCounter, headersList, relationship);

                userOrGroupsMap.put(userOrGroupData.getKeyIdentifier(), userOrGroupData);
            }
        }
    }

    /**
     * Reads Wi-Fi rows with the configured default values.
     */
    protected void executeWifiCommand(String wifiSqlCommand, Map<String, String> defaultValues) throws SQLException {

        if (StringsUtil.isNullOrWhiteSpace(wifiSqlCommand)) {
            return;
        }

        LOG.info("Executing Wifi Network SQL command...");
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(wifiSqlCommand);
        ) {
            Map<String, Integer> headersList = new HashMap<>();
            dataValidator.checkIfHeadersExist(resultSet, headersList);

            while (resultSet.next()) {

                int rowCounter = resultSet.getRow();
                ReaderUtil readerUtil = new ReaderUtil(resultSet, userImportState);

                UserOrGroupData userOrGroupData = readerUtil.processWiFis(userOrGroupsMap, rowCounter, defaultValues, headersList);

                userOrGroupsMap.put(userOrGroupData.getKeyIdentifier(), userOrGroupData);
            }
        } catch (NumberFormatException e) {
            userImportState.addError(e.getMessage() + ". Not a number.", true);
        }
    }

    /**
     * Returns the live map held by this reader, so later reads show through it.
     */
    public Map<String, UserOrGroupData> getUserOrGroupsMap() {
        return userOrGroupsMap;
    }

    /**
     * Later reads add to the map given here instead of the one held before.
     */
    public void setUserOrGroupsMap(Map<String, UserOrGroupData> userOrGroupsMap) {
        this.userOrGroupsMap = userOrGroupsMap;
    }

}
