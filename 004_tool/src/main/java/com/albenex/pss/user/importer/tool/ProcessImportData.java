/*
 * Compares import records against the users, groups and roles already held by the server, then
 * analyses and applies the resulting changes. The entry method first loads the server users/groups
 * and roles and reports duplicates. It then prunes the input through validation, which also queues
 * server users whose RFID or authentication IDs must be freed. Next it has the analyser turn the
 * pruned input into tasks and prints a summary. Finally ProcessData pushes the queued server
 * updates before the tasks are run, and a final report is printed.
 */
package com.albenex.pss.user.importer.tool;

import com.albenex.pss.user.importer.tool.config.InternalConfiguration;
import com.albenex.pss.user.importer.tool.errors.UserImportError;
import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.report.State;
import com.albenex.pss.user.importer.tool.report.Task;
import com.albenex.pss.user.importer.tool.report.TaskType;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.WebApiService;
import com.albenex.pss.user.importer.tool.web.client.model.Role;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * Holds the web client used for all server calls, and the shared state that supplies configuration
 * and the report that collects every error message.
 */
public record ProcessImportData(WebApiService webApiClient, State userImportState) {

    private static final Log LOG = Log.makeLog();

    public void processUsersOrGroupsToImport(Map<String, UserOrGroupData> userOrGroupsMap,
                                             Map<String, UserOrGroupData> userOrGroupsIncorrectMap,
                                             boolean showStats) throws Exception {
        // Get the list of Users and Groups from the VideoManager
        List<UserOrGroup> vmUsersGroups = webApiClient.getUserGroupList();
        // The role-map and user-map collectors below use Collectors.toMap, which throws
        // IllegalStateException on a repeated key, so the duplicate checks run first and name each
        // repeated record in the report.
        checkForDuplicateUsersOrGroups(vmUsersGroups);

        // Get the list of Roles from the VideoManager
        List<Role> vmRoles = webApiClient.getRoleList();
        checkForDuplicateRoles(vmRoles);

        // Map the VideoManager roles by their key identifier
        Map<String, Role> vmRolesMap = vmRoles.stream().collect(Collectors.toMap(Role::getKeyIdentifier, r -> r));

        Map<String, UserOrGroup> vmUsersGroupsToUpdate = new HashMap<>();

        // Perform some checks before importing the data
        LOG.info("Running pre-checks on input data.");

        // Validation removes rejected entries from userOrGroupsMap and fills
        // vmUsersGroupsToUpdate, so both maps must be read only after this call.
        validateImportData(userOrGroupsMap, userOrGroupsIncorrectMap, vmRolesMap, vmUsersGroups, vmUsersGroupsToUpdate);

        // Tested after validation because the input may have been non-empty but had every entry
        // removed as a duplicate.
        if(userOrGroupsMap.isEmpty()) {
            userImportState.getUserImportReport().getUserImportError().addError("All users/groups have been omitted. Cannot continue. Please check the logs and fix the errors.", true);
        }

        LOG.info("Finished running pre-checks on input data.");

        // Analyse and import the data to VideoManager

        Analyser analyser = new Analyser(userImportState);

        ProcessData processData = new ProcessData(webApiClient, userImportState);

        // Built from the same objects that validation may have just changed, so the analyser sees
        // server users with their stripped RFID or authentication IDs.
        Map<String, UserOrGroup> vmUserOrGroupMap = vmUsersGroups.stream().collect(Collectors.toMap(UserOrGroup::getKeyIdentifier, vmu -> vmu));
        analyser.processUserImportData(userOrGroupsMap, vmUserOrGroupMap, vmRolesMap);

        List<Task> userImportTasks = analyser.getUserImportTasks();

        // Stays null unless stats are requested; with 3 creates, 1 update and 0 deletes the string
        // is "Stats::3::1::0::".
        String userStats = null;
        if (showStats) {
            userStats = "Stats::"
                        + analyser.countByTaskType(TaskType.CREATE)
                        + "::" + analyser.countByTaskType(TaskType.UPDATE)
                        + "::" + analyser.countByTaskType(TaskType.DELETE) + "::";
        }
        userImportState.getUserImportReport().printUserImportReportSummaryBeforeSending(userOrGroupsIncorrectMap, userImportTasks, userStats);

        // Process users/groups that would prevent data being updated in VideoManager
        processData.processUserOrGroupBeforeImport(vmUsersGroupsToUpdate, userOrGroupsMap, vmUserOrGroupMap);

        // Process user import
        processData.processTasks(userImportTasks, userOrGroupsMap, vmUserOrGroupMap);

        // Add to the report the number of records processed
        userImportState.getUserImportReport().setNumRecordsSynced(userOrGroupsMap.size());

        // Print the user import report
        userImportState.getUserImportReport().printUserImportReportSummary(userOrGroupsIncorrectMap, userImportTasks,userStats);
    }

    @SuppressWarnings("DuplicatedCode")
    private void validateImportData(Map<String, UserOrGroupData> userOrGroupsMap,
                                    Map<String, UserOrGroupData> userOrGroupsIncorrectMap,
                                    Map<String, Role> vmRolesMap, List<UserOrGroup> vmUsersGroups,
                                    Map<String, UserOrGroup> vmUsersGroupsToUpdate) {
        // With no input there is nothing to compare, and the no-input error is raised by the
        // caller.
        if (userOrGroupsMap.isEmpty()) {
            return;
        }

        // Create the list of users by RFID ID, or authentication ID, in the VideoManager
        Map<String, UserOrGroup> vmUsersByRFID = new HashMap<>();
        Map<String, UserOrGroup> vmUsersByAuthenticationId = new HashMap<>();
        // Indexes server users by each lower-cased RFID in their comma-separated list and by
        // lower-cased authentication ID. A repeated RFID is overwritten silently, so the last user
        // in list order wins. A repeated authentication ID is also overwritten, but it is reported
        // as well.
        for(UserOrGroup vmUser : vmUsersGroups){
            String rfidList = vmUser.getRfidId();
            if(!StringsUtil.isNullOrWhiteSpace(rfidList)){
                for(String rfid : rfidList.toLowerCase().trim().split("\\s*,\\s*")){
                    vmUsersByRFID.put(rfid, vmUser);
                }
            }
            String authenticationId = vmUser.getAuthenticationId();
            // Map.put returns the previous value, so a non-null result means another server user
            // already had this authentication ID.
            if(!StringsUtil.isNullOrWhiteSpace(authenticationId) && vmUsersByAuthenticationId.put(authenticationId.toLowerCase(), vmUser) != null){
                userImportState.getUserImportReport().getUserImportError().addError("There is a duplicate authentication ID with an existing user in VideoManager.", true);
            }
        }

        Set<String> uniqueRfIds = new HashSet<>();
        Set<String> uniqueAuthenticationIds = new HashSet<>();

        // Collect the roles used by the input data
        Set<Role> csvRoleNames = new HashSet<>();

        boolean isAnonEnabled = userImportState.getConfiguration().isAnonEnabled();
        String excludeExpression = userImportState.getConfiguration().getExcludeData();
        // The handle-missing-data setting decides whether a server user's authentication ID may be
        // stripped.
        InternalConfiguration.HandleMissingData handleMissingData = InternalConfiguration.getHandleMissingDataValue(userImportState.getConfiguration().getHandleMissingData());

        // AtomicBoolean is used because the lambdas below cannot assign local variables.
        AtomicBoolean hasDuplicateRfIds = new AtomicBoolean(false);
        AtomicBoolean hasDuplicateAuthIds = new AtomicBoolean(false);
        boolean terminateForRoles = false;

        // First pass, duplicates inside the input: whichever entry the map's iteration reaches
        // first claims an RFID or authentication ID, and each later entry using it is removed and
        // moved to the incorrect map.
        userOrGroupsMap.entrySet().removeIf(entry -> {
            boolean shouldRemove = false;
            UserOrGroupData userData = entry.getValue();

            // Roles are collected before any removal decision, so roles named by omitted users are
            // still checked against the server.
            csvRoleNames.addAll(userData.getRolenames());
            // Omit input users whose RFID or authentication ID is already used by another input user
            String rfidList = userData.getRfidId();
            // The "NO_VALUE" marker and blank values are not treated as IDs, so many users may
            // carry them without counting as duplicates.
            if (!StringsUtil.isNullOrWhiteSpace(rfidList) && !"NO_VALUE".equalsIgnoreCase(rfidList)) {
                for (String id : rfidList.toLowerCase().trim().split("\\s*,\\s*")) {
                    //add returns false if there is already an identical value
                    if (!uniqueRfIds.add(id)) {
                        userData.addErrorReason(UserImportError.Code.DUPLICATED);
                        userOrGroupsIncorrectMap.put(userData.getKeyIdentifier(), userData);
                        userImportState.getUserImportReport().getUserImportError().addError("User " + userData.getUserName()
                                + " has a matching RFID ID with another user. Please amend this. Omitting user from the user import.", false);
                        hasDuplicateRfIds.set(true);
                        shouldRemove = true;
                        // One duplicate is enough to omit the user. RFIDs earlier in the same list
                        // stay registered, so with "a,b" where only b is repeated, "a" is still
                        // counted as claimed.
                        break;
                    }
                }
            }

            // A user already omitted for its RFID does not register its authentication ID, so that
            // ID stays free for later entries.
            if(!shouldRemove) {
                String authenticationId = StringsUtil.trimToNull(userData.getAuthenticationId());
                if (authenticationId != null && !"NO_VALUE".equalsIgnoreCase(authenticationId)) {
                    // if list already contains authenticationId
                    if (!uniqueAuthenticationIds.add(authenticationId.toLowerCase())) {
                        userData.addErrorReason(UserImportError.Code.DUPLICATED);
                        userOrGroupsIncorrectMap.put(userData.getKeyIdentifier(), userData);
                        userImportState.getUserImportReport().getUserImportError().addError("User " + userData.getUserName()
                                + " has the same authentication ID (" + authenticationId
                                + ") as another user. Please amend this. Omitting user from the user import.", false);
                        hasDuplicateAuthIds.set(true);
                        shouldRemove = true;
                    }
                }
            }
            return shouldRemove;
        });

        // Second pass, conflicts with the server: the only input users checked are those kept by
        // the first pass, and a server user holding one of their IDs is queued for update with
        // that ID removed.
        userOrGroupsMap.forEach((key, userData) -> {
            String rfidList = userData.getRfidId();

            if (!StringsUtil.isNullOrWhiteSpace(rfidList)) {
                for (String rfid : rfidList.toLowerCase().trim().split("\\s*,\\s*")) {
                    // If there is already a user with this RFID ID then strip their RFID ID
                    UserOrGroup vmUserOrGroup = vmUsersByRFID.get(rfid);
                    // A matching key identifier means the server record is this same user, so its
                    // RFID is left in place.
                    if (vmUserOrGroup != null && !vmUserOrGroup.getKeyIdentifier().equals(userData.getKeyIdentifier())) {
                        LOG.warn("Stripping VideoManager user '" + vmUserOrGroup.anonymise(isAnonEnabled).getUserName() + "' of their current RFID '" + userData.anonymise(isAnonEnabled).getRfidId() + "', so that Input user '" + userData.anonymise(isAnonEnabled).getUserName() +"' can use it");
                        // Remove the old RfidId for the user
                        String replaced = removeRfidIdFromList(vmUserOrGroup.getRfidId(), rfid);
                        // This changes the server object shared with vmUsersGroups, so repeated
                        // strips of one user build up on the same object.
                        vmUserOrGroup.setRfidId(replaced);
                        vmUserOrGroup.setErrorReason(UserImportError.Code.REQUIRES_SERVER_UPDATE);
                        vmUsersGroupsToUpdate.put(vmUserOrGroup.getKeyIdentifier(), vmUserOrGroup);
                    }
                }
            }

            String authenticationId = userData.getAuthenticationId();
            if (!StringsUtil.isNullOrWhiteSpace(authenticationId)) {
                // If there is already a user with this authentication ID then strip their authentication ID
                UserOrGroup vmUserOrGroup = vmUsersByAuthenticationId.get(authenticationId.toLowerCase());
                // Strip the authentication ID if:
                //   - It's not DELETE mode, OR
                //   - The VideoManager user should be excluded, OR
                //   - The VideoManager user has the role set to be excluded
                if (vmUserOrGroup != null && !vmUserOrGroup.getKeyIdentifier().equals(userData.getKeyIdentifier())) {
                    // In DELETE mode, a server user not matched by the exclude expression keeps
                    // the ID in this step. Otherwise, or when its key or any of its roles matches
                    // the exclusion, the ID is freed here.
                    boolean stripAuthenticationId = (handleMissingData != InternalConfiguration.HandleMissingData.DELETE)
                            || Analyser.isDataExcluded(vmUserOrGroup.getKeyIdentifier(), excludeExpression)
                            || Analyser.isRoleListMatchedAnyValue(vmUserOrGroup.getRoles(), excludeExpression);

                    if(stripAuthenticationId){
                        LOG.warn("Stripping VideoManager user '" + vmUserOrGroup.anonymise(isAnonEnabled).getUserName() + "' of their current authentication ID '" + userData.anonymise(isAnonEnabled).getAuthenticationId() + "', so that Input user '" + userData.anonymise(isAnonEnabled).getUserName() +"' can use it");
                        // Remove the old VideoManager auth ID for the user
                        vmUserOrGroup.setAuthenticationId(null);
                        vmUserOrGroup.setErrorReason(UserImportError.Code.REQUIRES_SERVER_UPDATE);
                        vmUsersGroupsToUpdate.put(vmUserOrGroup.getKeyIdentifier(), vmUserOrGroup);
                    }
                }
            }

        });

        // Make sure there are no role names that don't exist in the VideoManager
        for(Role role : csvRoleNames){
            // Roles are matched by key identifier, not by display name.
            if(vmRolesMap.get(role.getKeyIdentifier()) == null){
                userImportState.getUserImportReport().getUserImportError().addError("Role '" + role.getName() + "' does not exist in VideoManager.", false);
                terminateForRoles = true;
            }
        }

        if(!hasDuplicateRfIds.get()){
            LOG.info("No duplicate RFID strings found...");
        }

        if(!hasDuplicateAuthIds.get()) {
            LOG.info("No duplicate authentication IDs found...");
        }

        LOG.info("Finished checking for role names in VideoManager...");
        LOG.info("Finished checking for RFID conflicts...");
        LOG.info("Finished checking for authentication ID conflicts...");

        // Raised only after the loop, so every missing role is listed before the final message,
        // which, like the other cannot-continue messages, passes true.
        if(terminateForRoles) {
            userImportState.getUserImportReport().getUserImportError().addError("One or more roles do not exist in VideoManager. User Import Tool cannot continue.", true);
        }
    }

    /**
     * Reports each server user/group whose key identifier repeats an earlier one, then adds one
     * closing cannot-continue error if any were found.
     */
    private void checkForDuplicateUsersOrGroups(List<UserOrGroup> vmUsersOrGroups) {
        if(vmUsersOrGroups.isEmpty()){
            return;
        }
        boolean terminateProcess = false;
        Set<String> duplicateRecords = new HashSet<>();
        for(UserOrGroup userOrGroup : vmUsersOrGroups) {
            if (!duplicateRecords.add(userOrGroup.getKeyIdentifier())){
                userImportState.getUserImportReport().getUserImportError().addError("User/Group '" + userOrGroup.getUserName() + "' is duplicated in VideoManager.", false);
                terminateProcess = true;
            }
        }
        if(terminateProcess){
            userImportState.getUserImportReport().getUserImportError().addError("One or more users/groups are repeated in VideoManager. User Import Tool cannot continue.", true);
        }
    }

    /**
     * Same check as for users/groups, applied to role key identifiers.
     */
    private void checkForDuplicateRoles(List<Role> vmRoles) {
        if(vmRoles.isEmpty()){
            return;
        }
        boolean terminateProcess = false;
        Set<String> duplicateRecords = new HashSet<>();
        for(Role role : vmRoles) {
            if(!duplicateRecords.add(role.getKeyIdentifier())){
                userImportState.getUserImportReport().getUserImportError().addError("Role '" + role.getName() + "' is duplicated in VideoManager.", false);
                terminateProcess = true;
            }
        }
        if(terminateProcess){
            userImportState.getUserImportReport().getUserImportError().addError("One or more roles are repeated in VideoManager. User Import Tool cannot continue.", true);
        }
    }

    /**
     * Rebuilds a comma-separated RFID list without any entry equal to idToRemove, ignoring case
     * and surrounding spaces. Kept entries keep their original spacing.
     */
    private String removeRfidIdFromList(String list, String idToRemove){

        StringBuilder newString = new StringBuilder();

        // Splits on bare commas rather than the trimming pattern used elsewhere, which is why each
        // entry is trimmed only for the comparison.
        for (String s : list.split(",")) {
            // Entries may be padded with whitespace around the commas
            if (!StringsUtil.areEqual(s.trim().toLowerCase(), idToRemove.toLowerCase())) {
                // A comma is written only before the second and later kept entries, so removing
                // the first entry leaves no leading comma.
                if (!newString.isEmpty()) {
                    newString.append(",");
                }
                newString.append(s);
            }
        }

        return newString.toString();
    }
}
