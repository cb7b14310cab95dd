/*
 * Turns one input record from a CSV line, a spreadsheet row or an SQL result set into user, group,
 * role, relationship or Wi-Fi data. Each process method reads a name column and looks up the
 * matching entry in the shared map by its lower-cased, trimmed name, so "Alice " and "alice"
 * resolve to the same entry. When no entry is found it builds a new one. The methods only read
 * from the map, so the returned entry is never put into it here. Cell values are read through
 * DataValidator.readValue, which receives this object and so can read from whichever source it
 * wraps. Problems are recorded on the shared State, with the line or row number.
 */
package com.albenex.pss.user.importer.tool.util;

import com.albenex.pss.user.importer.tool.errors.UserImportError;
import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.report.State;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroupName;
import com.albenex.pss.user.importer.tool.web.client.model.enums.WifiSecurity;
import com.albenex.pss.user.importer.tool.web.client.model.wifi.SignalThreshold;
import com.albenex.pss.user.importer.tool.web.client.model.wifi.StaticIpAddressConfig;
import com.albenex.pss.user.importer.tool.web.client.model.wifi.WifiNetwork;

import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;

import static com.albenex.pss.user.importer.tool.util.DataValidator.formatErrorAndFail;
import static com.albenex.pss.user.importer.tool.web.client.util.StringsUtil.isNullOrEmpty;
import static com.albenex.pss.user.importer.tool.web.client.util.StringsUtil.isNullOrWhiteSpace;
import static com.albenex.pss.user.importer.tool.web.client.util.StringsUtil.toLowerCaseAndTrim;

/**
 * Each instance wraps exactly one record. Only the source field set by the chosen constructor is
 * non-null; the other two stay null.
 */
public class ReaderUtil {

    /**
     * Shared import state that collects errors and supplies the configuration checked in
     * processWiFis.
     */
    private final State userImportState;
    private final ReaderType readerType;
    private String[] lineValues;
    private Row dataRow;
    private ResultSet resultSet;

    /**
     * Set only by the spreadsheet constructor and null for CSV and SQL input. It is passed as a
     * message prefix to isUserOrGroupNameEmpty.
     */
    private String sheetName;

    /**
     * Lets callers of getReaderType pick which of getLineValues, getDataRow or getResultSet holds
     * the data.
     */
    public enum ReaderType {
        CSV_READER,
        SPREADSHEET_READER,
        SQL_DATASOURCE_READER
    }

    public ReaderUtil(String[] lineValues, State userImportState) {
        readerType = ReaderType.CSV_READER;
        this.lineValues = lineValues;
        this.userImportState = userImportState;
    }

    public ReaderUtil(Row dataRow, State userImportState) {
        readerType = ReaderType.SPREADSHEET_READER;
        this.dataRow = dataRow;
        // For a row on a sheet named Users this gives "Sheet 'Users'. ".
        sheetName = "Sheet '" + dataRow.getSheet().getSheetName() + "'. ";
        this.userImportState = userImportState;
    }

    public ReaderUtil(ResultSet resultSet, State userImportState) {
        readerType = ReaderType.SQL_DATASOURCE_READER;
        this.resultSet = resultSet;
        this.userImportState = userImportState;
    }

    /**
     * Reads the display name for every type, and the remaining attributes only for non-group
     * entries. It returns true when any value failed validation. Each failure also adds an error
     * on the state that names the line and the user. The default values map is passed to every
     * readValue call here, unlike the name reads in the process methods, which pass null.
     */
    public boolean updateUserGroupDataDefaults(int lineCounter, UserOrGroupData userOrGroupData,
                                               Map<String, Integer> headersList, Map<String, String> defaultValues) {
        boolean incorrectValue = false;

        userOrGroupData.setDisplayName(DataValidator.readValue("displayname", this, headersList, defaultValues));

        // Groups carry only a display name, so for a GROUP entry the method returns false without
        // reading any other column.
        if (userOrGroupData.getType() != UserOrGroup.PssUserType.GROUP) {
            userOrGroupData.setPassword(DataValidator.readValue("password", this, headersList, defaultValues));

            String enabled = DataValidator.readValue("enabled", this, headersList, defaultValues);
            // An empty result with a blank cell means the value was simply left unset and is not
            // an error. An empty result with a non-blank cell, such as "maybe", marks the row
            // incorrect.
            Optional<Boolean> valueChecked = DataValidator.checkBooleanValue("enabled", enabled, lineCounter, userOrGroupData, userImportState);
            if (valueChecked.isPresent())
                userOrGroupData.setEnabled(valueChecked.get());
            else if (!isNullOrWhiteSpace(enabled))
                incorrectValue = true;

            userOrGroupData.setEmail(DataValidator.readValue("email", this, headersList, defaultValues));
            // Validated after it is stored, so an invalid address stays on the entry, which is
            // only flagged.
            if (!ValidateUtil.validateEmailAddress(userOrGroupData.getEmail())) {
                incorrectValue = true;
                userImportState.addError("Line " + lineCounter + ": The email is not valid for user '" +
                        userOrGroupData.getUserName() + "'. Make sure you set a valid email", false);
            }

            String emailNotifications = DataValidator.readValue("emailnotifications", this, headersList, defaultValues);
            valueChecked = DataValidator.checkBooleanValue("email notification", emailNotifications, lineCounter, userOrGroupData, userImportState);
            // The flag is applied only when an email is present, whether it is true or false. For
            // example, "true" with a blank email adds an error and leaves the notification setting
            // untouched.
            if (valueChecked.isPresent()) {
                if (!isNullOrWhiteSpace(userOrGroupData.getEmail()))
                    userOrGroupData.setEmailNotification(valueChecked.get());
                else {
                    incorrectValue = true;
                    userImportState.addError("Line " + lineCounter + ": Could not find the email for user '" +
                            userOrGroupData.getUserName() + "'. Make sure you set the email when setting email notifications", false);
                }
            } else if (!isNullOrWhiteSpace(emailNotifications))
                incorrectValue = true;

            userOrGroupData.setMobile(DataValidator.readValue("mobile", this, headersList, defaultValues));
            if (!ValidateUtil.validateMobileNumber(userOrGroupData.getMobile())) {
                incorrectValue = true;
                userImportState.addError("Line " + lineCounter + ": The mobile number is not valid for user '" +
                        userOrGroupData.getUserName() + "'. The mobile number must be in full " +
                        "international number format (including country code). e.g. +449999999999", false);
            }

            String mobileNotification = DataValidator.readValue("mobilenotifications", this, headersList, defaultValues);
            valueChecked = DataValidator.checkBooleanValue("mobile notification", mobileNotification, lineCounter, userOrGroupData, userImportState);
            // Same rule as email notifications: a mobile number must be present before either true
            // or false is applied.
            if (valueChecked.isPresent()) {
                if (!isNullOrWhiteSpace(userOrGroupData.getMobile()))
                    userOrGroupData.setMobileNotification(valueChecked.get());
                else {
                    incorrectValue = true;
                    userImportState.addError("Line " + lineCounter + ": Could not find the mobile number for user '" +
                            userOrGroupData.getUserName() + "'. Make sure you set the mobile number when setting mobile notifications", false);
                }
            } else if (!isNullOrWhiteSpace(mobileNotification))
                incorrectValue = true;

            String rfid = DataValidator.readValue("touchassignid", this, headersList, defaultValues);
            // Even when the check fails, the value is still sanitised and stored on the next step.
            if (!DataValidator.isRfidValid(rfid)) {
                incorrectValue = true;
                userImportState.addError("Line " + lineCounter + ": Touch assign ID for user '" +
                        userOrGroupData.getUserName() + "' is not valid. Make sure individual " +
                        "IDs do not exceed 400 characters in length", true);
            }
            userOrGroupData.setRfidId(DataValidator.sanitiseRfid(rfid));
            userOrGroupData.setAuthenticationId(DataValidator.readValue("authenticationid", this, headersList, defaultValues));
            userOrGroupData.setUserProperty(DataValidator.readValue("userproperty", this, headersList, defaultValues));
        }

        return incorrectValue;
    }

    /**
     * Handles a definition row for a user or a group. The name column depends on pssUserType:
     * username for USER and groupname for anything else. The name is read with null defaults, so
     * it comes only from the row. An existing entry, possibly a placeholder from another method,
     * is reused; otherwise a fresh one is created. Any INCORRECT_VALUE mark is added once, however
     * many fields failed.
     */
    public UserOrGroupData processUserOrGroup(Map<String, UserOrGroupData> userOrGroupsMap, Set<String> uniqueUserGroupNames,
                                              int rowCounter, UserOrGroup.PssUserType pssUserType, Map<String, String> defaultValues,
                                              Map<String, Integer> headersList) {

        String userOrGroupName;
        if (pssUserType == UserOrGroup.PssUserType.USER) {
            if (!DataValidator.headerExist(headersList, "username"))
                formatErrorAndFail(rowCounter, "Header 'User name' not found", userImportState);
            userOrGroupName = DataValidator.readValue("username", this, headersList, null);
        } else {
            if (!DataValidator.headerExist(headersList, "groupname"))
                formatErrorAndFail(rowCounter, "Header 'Group name' not found", userImportState);
            userOrGroupName = DataValidator.readValue("groupname", this, headersList, null);
        }

        DataValidator.isUserOrGroupNameEmpty(userOrGroupName, rowCounter, userImportState, sheetName);

        UserOrGroupData userOrGroupData = userOrGroupsMap.get(toLowerCaseAndTrim(userOrGroupName));
        if (userOrGroupData == null)
            userOrGroupData = new UserOrGroupData();

        // processRoles, processRelationships and processWiFis mark entries they had to create with
        // NOT_FOUND. A definition row for that name clears the mark.
        userOrGroupData.getErrorReason().remove(UserImportError.Code.NOT_FOUND);
        // The type must be set before updateUserGroupDataDefaults, which branches on it to skip
        // user-only fields for groups.
        userOrGroupData.setType(pssUserType);
        userOrGroupData.setUserName(userOrGroupName);

        boolean incorrectValue = DataValidator.checkDuplicateUserGroupNames(uniqueUserGroupNames, rowCounter,
                userOrGroupData.getUserName(), userOrGroupData, userImportState);

        incorrectValue = (incorrectValue || updateUserGroupDataDefaults(rowCounter, userOrGroupData, headersList, defaultValues));

        // Any roles already on the entry are replaced with a fresh set, whereas processRoles adds
        // to the existing ones.
        if (DataValidator.headerExist(headersList, "rolename")) {
            userOrGroupData.setRolenames(new HashSet<>());

            // The role range runs from the rolename column to the last header index. For example,
            // rolename at index 5 with 8 headers gives the bounds 5 and 7, so every column from
            // rolename onward is read as a role.
            Integer lastHeaderIdx = headersList.size() - 1;
            Integer roleValuesIdx = headersList.get("rolename");
            Set<String> rolenames = DataValidator.getSanitisedList(this, roleValuesIdx, lastHeaderIdx);
            userOrGroupData.getRolenames().addAll(DataValidator.convertToRolesSet(rolenames));
        }

        if (incorrectValue)
            userOrGroupData.addErrorReason(UserImportError.Code.INCORRECT_VALUE);

        return userOrGroupData;
    }

    /**
     * Adds roles to a user or group named in the userorgroup column. The roles are read from the
     * rolename column onward, with the same bounds as in processUserOrGroup. A name not yet in the
     * map gets a new entry that has only the name and NOT_FOUND set.
     */
    public UserOrGroupData processRoles(Map<String, UserOrGroupData> userOrGroupsMap, int rowCounter, Map<String, Integer> headersList) {
        Integer userOrGroupColumnIdx = headersList.get("userorgroup");
        if (userOrGroupColumnIdx != null && DataValidator.headerExist(headersList, "rolename")) {
            String userGroupName = DataValidator.readValue("userorgroup", this, headersList, null);
            DataValidator.isUserOrGroupNameEmpty(userGroupName, rowCounter, userImportState, sheetName);
            UserOrGroupData userOrGroupData = userOrGroupsMap.get(toLowerCaseAndTrim(userGroupName));

            if (userOrGroupData == null) {
                userOrGroupData = new UserOrGroupData();
                userOrGroupData.setUserName(userGroupName);
                userOrGroupData.addErrorReason(UserImportError.Code.NOT_FOUND);
            }

            // Entries created elsewhere may not have a role set yet, so one is created before
            // adding to it.
            if (userOrGroupData.getRolenames() == null)
                userOrGroupData.setRolenames(new HashSet<>());

            Integer lastHeaderIdx = headersList.size()-1;
            Integer roleValuesIdx = headersList.get("rolename");
            Set<String> rolenames = DataValidator.getSanitisedList(this, roleValuesIdx, lastHeaderIdx);
            userOrGroupData.getRolenames().addAll(DataValidator.convertToRolesSet(rolenames));

            // Roles are merged into whatever the entry already holds, so several rows for one name
            // add up.
            return userOrGroupData;
        } else
            formatErrorAndFail(rowCounter, "The headers 'UserOrGroup' or 'Role Names' could not be found", userImportState);

        // Reached only through the else branch, when a required header is missing.
        return null;
    }

    /**
     * Used when the relationship comes from a column of the record rather than being supplied by
     * the caller.
     */
    public UserOrGroupData processRelationships(Map<String, UserOrGroupData> userOrGroupsMap, int rowCounter,
                                                Map<String, Integer> headersList) {
        return processRelationships(userOrGroupsMap, rowCounter, headersList, null);
    }

    /**
     * Adds the names from the userorgroup2 column onward to one collection on the userorgroup1
     * entry, chosen by the relationship. A non-null relationshipFromSql is used as-is, and then no
     * relationship header is required.
     */
    public UserOrGroupData processRelationships(Map<String, UserOrGroupData> userOrGroupsMap, int rowCounter,
                                                Map<String, Integer> headersList,
                                                UserOrGroupData.Relationship relationshipFromSql) {

        if (!DataValidator.headerExist(headersList, "userorgroup1") ||
                (!DataValidator.headerExist(headersList, "relationship") && relationshipFromSql == null) ||
                !DataValidator.headerExist(headersList, "userorgroup2")) {
            formatErrorAndFail(rowCounter, "The headers names must match: 'UserOrGroup1', 'Relationship', and 'UserOrGroup2'",
                    userImportState);
        }

        String userGroupName = DataValidator.readValue("userorgroup1", this, headersList, null);

        DataValidator.isUserOrGroupNameEmpty(userGroupName, rowCounter, userImportState, sheetName);

        UserOrGroupData userOrGroupData = userOrGroupsMap.get(toLowerCaseAndTrim(userGroupName));
        if (userOrGroupData == null) {
            userOrGroupData = new UserOrGroupData();
            userOrGroupData.setUserName(userGroupName);
            userOrGroupData.addErrorReason(UserImportError.Code.NOT_FOUND);
        }

        UserOrGroupData.Relationship relationship;
        // The relationship column is read only when none was supplied.
        if (relationshipFromSql == null) {
            String relationshipValue = DataValidator.readValue("relationship", this, headersList, null);
            relationship = DataValidator.getRelationship(relationshipValue, rowCounter, userImportState);
        } else relationship = relationshipFromSql;

        Integer lastHeaderIdx = headersList.size() - 1;
        Integer userOrGroup2Idx = headersList.get("userorgroup2");
        // Bounds are the userorgroup2 index and the last header index, so every later column is
        // taken as a further second name.
        Set<String> userOrGroup2Names = DataValidator.getSanitisedList(this, userOrGroup2Idx, lastHeaderIdx);
        Set<UserOrGroupName> userOrGroup2Set = DataValidator.convertToUserOrGroupNameSet(userOrGroup2Names);

        // Each kind fills a different collection on the first entry. For example, MEMBER_OF with
        // Alice and Team A adds Team A to Alice's groups, and SUPERVISES adds the names to her
        // supervised users.
        switch (relationship) {
            case VIDEO_SHARE:
                userOrGroupData.getCreateVideoSharesFor().addAll(userOrGroup2Set);
                break;
            case INCIDENT_SHARE:
                userOrGroupData.getCreateIncidentSharesFor().addAll(userOrGroup2Set);
                break;
            case MEMBER_OF:
                userOrGroupData.getGroups().addAll(userOrGroup2Set);
                break;
            case SUPERVISES:
                userOrGroupData.getSupervisedUsers().addAll(userOrGroup2Set);
                break;
            case AUTO_SHARE:
                userOrGroupData.getAutoShareWithUsers().addAll(userOrGroup2Set);
                break;
            // Any other value is only recorded as an error, and the entry is still returned
            // without changes.
            default:
                userImportState.addError("Relationship '" + relationship + "' unsupported", true);
                break;
        }
        return userOrGroupData;
    }

    /**
     * Builds one WifiNetwork from the row and appends it to the named entry, so several rows for
     * one name give several networks. Unlike the name, every network field is read with the
     * default values. Boolean fields follow the same blank-versus-invalid rule as in
     * updateUserGroupDataDefaults.
     */
    public UserOrGroupData processWiFis(Map<String, UserOrGroupData> userOrGroupsMap, int rowCounter,
                                        Map<String, String> defaultValues, Map<String, Integer> headersList) {

        if (!DataValidator.headerExist(headersList, "userorgroup") || !DataValidator.headerExist(headersList, "ssid"))
            formatErrorAndFail(rowCounter, "The headers names must match: 'UserOrGroup' and 'SSID'", userImportState);

        boolean incorrectValue = false;
        String userGroupName = DataValidator.readValue("userorgroup", this, headersList, null);

        DataValidator.isUserOrGroupNameEmpty(userGroupName, rowCounter, userImportState, sheetName);

        UserOrGroupData userOrGroupData = userOrGroupsMap.get(toLowerCaseAndTrim(userGroupName));
        if (userOrGroupData == null) {
            userOrGroupData = new UserOrGroupData();
            userOrGroupData.setUserName(userGroupName);
            userOrGroupData.addErrorReason(UserImportError.Code.NOT_FOUND);
        }

        WifiNetwork wifiNetwork = new WifiNetwork();
        wifiNetwork.setSsid(DataValidator.readValue("ssid", this, headersList, defaultValues));

        WifiSecurity wifiSecurity = WifiSecurity.parseWifiSecurityValue(DataValidator.readValue("securitytype", this, headersList, defaultValues));
        wifiNetwork.setSecurity(wifiSecurity);
        wifiNetwork.setIdentity(DataValidator.readValue("identity", this, headersList, defaultValues));
        wifiNetwork.setKeyText(DataValidator.readValue("passwordorkey", this, headersList, defaultValues));
        // Runs only after security, identity and key have been set on the network it receives.
        DataValidator.validateWifiKey(wifiNetwork, rowCounter, userImportState);

        String only24Hz = DataValidator.readValue("24hzonly", this, headersList, defaultValues);
        // The 2.4 GHz-only option sets the ignore-5 GHz flag, and the 5 GHz-only option below sets
        // the ignore-2.4 GHz flag.
        Optional<Boolean> valueChecked = DataValidator.checkBooleanValue("2.4 GHz only", only24Hz, rowCounter, userOrGroupData, userImportState);
        if (valueChecked.isPresent())
            wifiNetwork.setIgnore5xxxMhz(valueChecked.get());
        else if (!isNullOrWhiteSpace(only24Hz))
            incorrectValue = true;

        String only5Hz = DataValidator.readValue("5hzonly", this, headersList, defaultValues);
        valueChecked = DataValidator.checkBooleanValue("5 GHz only", only5Hz, rowCounter, userOrGroupData, userImportState);
        if (valueChecked.isPresent())
            wifiNetwork.setIgnore24xxMhz(valueChecked.get());
        else if (!isNullOrWhiteSpace(only5Hz))
            incorrectValue = true;


        // Both options true is reported as an error, but the network is still added with both
        // flags set.
        if (wifiNetwork.isIgnore24xxMhz() && wifiNetwork.isIgnore5xxxMhz())
            userImportState.addError("Row " + rowCounter + ": 2.4 GHz and 5 GHz cannot be 'true' at the same time.", true);

        String useStaticIp = DataValidator.readValue("usestaticip", this, headersList, defaultValues);
        valueChecked = DataValidator.checkBooleanValue("Use static IP", useStaticIp, rowCounter, userOrGroupData, userImportState);
        // Static IP fields are read only when the flag is true. A false or blank flag leaves the
        // network without a static configuration. The else branch checks isEmpty because a present
        // false is valid.
        if (valueChecked.isPresent() && valueChecked.get()) {
            StaticIpAddressConfig staticIpAddressConfig = new StaticIpAddressConfig();
            staticIpAddressConfig.setIp(DataValidator.readValue("ip", this, headersList, defaultValues));
            staticIpAddressConfig.setMask(DataValidator.readValue("networkmask", this, headersList, defaultValues));
            staticIpAddressConfig.setGateway(DataValidator.readValue("gateway", this, headersList, defaultValues));
            staticIpAddressConfig.setDnsServer1(DataValidator.readValue("dnsserver1", this, headersList, defaultValues));
            staticIpAddressConfig.setDnsServer2(DataValidator.readValue("dnsserver2", this, headersList, defaultValues));

            DataValidator.checkIfIPv4IsValid(staticIpAddressConfig, rowCounter, userImportState);

            wifiNetwork.setStaticIpConfig(staticIpAddressConfig);
        } else if (valueChecked.isEmpty() && !isNullOrWhiteSpace(useStaticIp))
            incorrectValue = true;

        String useSignalThreshold = DataValidator.readValue("signalthreshold", this, headersList, defaultValues);
        valueChecked = DataValidator.checkBooleanValue("Signal Threshold", useSignalThreshold, rowCounter, userOrGroupData, userImportState);
        // A threshold object is attached only when the flag is true, and it is always created
        // enabled. Blank percent or time values leave those settings unset.
        if (valueChecked.isPresent() && valueChecked.get()) {
            SignalThreshold signalThreshold = new SignalThreshold();
            signalThreshold.setEnabled(true);

            String signalValue = DataValidator.readValue("signalpercent", this, headersList, defaultValues);
            if (!isNullOrEmpty(signalValue)) {
                // A non-numeric value makes Integer.parseInt throw a NumberFormatException, which
                // is not caught here.
                int signalPercent = Integer.parseInt(signalValue);
                signalThreshold.setSignalPercent(signalPercent);
            }

            String signalTimeSValue = DataValidator.readValue("signalthresholdtime", this, headersList, defaultValues);
            if (!isNullOrEmpty(signalTimeSValue)) {
                int signalTimeS = Integer.parseInt(signalTimeSValue);
                signalThreshold.setTimeS(signalTimeS);
            }

            wifiNetwork.setSignalThreshold(signalThreshold);
        } else if (valueChecked.isEmpty() && !isNullOrWhiteSpace(useSignalThreshold))
            incorrectValue = true;

        String hiddenNetwork = DataValidator.readValue("hiddennetwork", this, headersList, defaultValues);
        valueChecked = DataValidator.checkBooleanValue("Hidden Network", hiddenNetwork, rowCounter, userOrGroupData, userImportState);
        if (valueChecked.isPresent())
            wifiNetwork.setHidden(valueChecked.get());
        else if (!isNullOrWhiteSpace(hiddenNetwork))
            incorrectValue = true;

        String mobileAppNetwork = DataValidator.readValue("unbrandedvideobadgeview", this, headersList, defaultValues);
        valueChecked = DataValidator.checkBooleanValue("Unbranded VideoBadge View", mobileAppNetwork, rowCounter, userOrGroupData, userImportState);
        if (valueChecked.isPresent())
            wifiNetwork.setMobileAppNetwork(valueChecked.get());
        else if (!isNullOrWhiteSpace(mobileAppNetwork))
            incorrectValue = true;

        // The group check for flattened imports runs before the new network is appended.
        if (userImportState.getConfiguration().isFlattenGroups())
            FlatHandler.checkIfGroupsAreInWifiSection(userOrGroupData);

        userOrGroupData.getWifiNetworks().add(wifiNetwork);

        if (incorrectValue)
            userOrGroupData.addErrorReason(UserImportError.Code.INCORRECT_VALUE);

        return userOrGroupData;
    }

    public ReaderType getReaderType() {
        return readerType;
    }

    /**
     * Non-null only for CSV_READER; getDataRow and getResultSet likewise match their own reader
     * type.
     */
    public String[] getLineValues() {
        return lineValues;
    }

    public Row getDataRow() {
        return dataRow;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }
}
