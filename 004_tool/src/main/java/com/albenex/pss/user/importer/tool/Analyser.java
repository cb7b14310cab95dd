/*
 * Compares the import records with the server's current users and groups, and builds the list of
 * tasks that the processing stage later carries out. processUserImportData runs two passes over
 * shared maps keyed by key identifier. The first pass walks the import data and produces one main
 * task per entry (CREATE, UPDATE or NO_CHANGE_NEEDED), plus an UPDATE_RELATIONSHIP task when
 * relationships differ. The second pass walks the server map and gives entries missing from the
 * import a DELETE, DISABLE or no-change task. The tasks collect in one instance list, which is
 * sorted by type at the end.
 */
package com.albenex.pss.user.importer.tool;

import com.albenex.pss.user.importer.tool.config.InternalConfiguration;
import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.report.State;
import com.albenex.pss.user.importer.tool.report.Task;
import com.albenex.pss.user.importer.tool.report.TaskStatus;
import com.albenex.pss.user.importer.tool.report.TaskType;
import com.albenex.pss.user.importer.tool.util.CollectionUtil;
import com.albenex.pss.user.importer.tool.util.MessageUtil;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.model.Role;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroupName;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Analyser {

  /**
   * Splits the exclude setting into alternatives; for example, "admin%,svc_%" gives two patterns.
   */
  private static final String SEPARATOR = ",";

  private static final Log LOG = Log.makeLog();

  private final State userImportState;
  /**
   * Filled by both passes and handed out as-is by getUserImportTasks, so callers work on this same
   * list.
   */
  private final List<Task> userImportTasks;

  public Analyser(State userImportState) {
    this.userImportState = userImportState;
    userImportTasks = new ArrayList<>();
  }

  /**
   * The order of the passes matters. The first pass puts newly built entries into
   * vmUserOrGroupMap, which is the caller's map. Those keys also exist in userOrGroupsMap, so the
   * second pass never treats them as missing.
   */
  public void processUserImportData(
      Map<String, UserOrGroupData> userOrGroupsMap,
      Map<String, UserOrGroup> vmUserOrGroupMap,
      Map<String, Role> vmRolesMap) {

    LOG.info("Analysing the input data against VideoManager...");
    processImportDataAgainstVideoManagerData(
        userOrGroupsMap,
        vmUserOrGroupMap,
        vmRolesMap);

    processVideoManagerDataAgainstImportData(
        userOrGroupsMap,
        vmUserOrGroupMap);

    // List.sort is stable, so tasks keep their insertion order within each type. Types are ordered
    // by TaskType's declaration order.
    sortTasksByType();

    LOG.info("Analysis completed. Please, check the summary.");
  }

  private void processImportDataAgainstVideoManagerData(
      Map<String, UserOrGroupData> userOrGroupsMap,
      Map<String, UserOrGroup> vmUserOrGroupMap,
      Map<String, Role> vmRolesMap) {

    userOrGroupsMap.forEach((userOrGroupNameKey, userOrGroup) -> {
      Task userImportTask = new Task();
      userImportTask.setTaskStatus(TaskStatus.PENDING);
      userImportTask.setUserOrGroupName(userOrGroup.getUserOrGroupName());

      UserOrGroup vmTmpUserOrGroup = vmUserOrGroupMap.get(userOrGroupNameKey);
      if (vmTmpUserOrGroup == null) {
        userImportTask.setTaskType(TaskType.CREATE);
        // The new entry is built without relationships; those are left to a separate
        // UPDATE_RELATIONSHIP task. It is stored in the server map so later lookups count it as
        // existing.
        vmTmpUserOrGroup = userOrGroup.toNewUserOrGroupWithoutRelationships(vmRolesMap);
        Task.addTaskDetailsWhenUserOrGroupIsCreated(userImportTask, userOrGroup);
        vmUserOrGroupMap.put(userOrGroupNameKey, vmTmpUserOrGroup);
      } else {
        // The task is passed in so that change details can be recorded on it. An unchanged entry
        // is marked NO_ACTION_REQUIRED, and ProcessData skips it because it only runs PENDING
        // tasks.
        boolean changed = userOrGroup.updateUserOrGroupToMatch(
            vmTmpUserOrGroup,
            vmRolesMap,
            userImportState.getConfiguration().isAnonEnabled(),
            userImportState.getConfiguration().isPreserveExistingWifiNetworks(),
            userImportTask);
        if (changed) {
          userImportTask.setTaskType(TaskType.UPDATE);
        } else {
          userImportTask.setTaskType(TaskType.NO_CHANGE_NEEDED);
          userImportTask.setTaskStatus(TaskStatus.NO_ACTION_REQUIRED);
        }
      }
      userImportTasks.add(userImportTask);

      // Runs for every import entry, new or existing, against the server-side object chosen above.
      checkIfUserOrGroupHasRelationships(
          userOrGroup,
          vmTmpUserOrGroup,
          userOrGroupsMap,
          vmUserOrGroupMap);
    });
  }

  private void processVideoManagerDataAgainstImportData(
      Map<String, UserOrGroupData> userOrGroupsMap,
      Map<String, UserOrGroup> vmUserOrGroupMap) {
    String handleMissingData = userImportState.getConfiguration().getHandleMissingData();

    // An empty import map returns early, so an empty or absent import never marks every server
    // entry for deletion or disabling.
    if (StringsUtil.isNullOrWhiteSpace(handleMissingData)
        || CollectionUtil.isMapNullOrEmpty(userOrGroupsMap)) {
      return;
    }

    String excludeExpression = userImportState.getConfiguration().getExcludeData();

    vmUserOrGroupMap.forEach((vmUserOrGroupKey, vmUserOrGroup) -> {
      UserOrGroupData tmpUserOrGroup = userOrGroupsMap.get(vmUserOrGroupKey);
      if (tmpUserOrGroup == null) {
        Task userImportTask = new Task();
        userImportTask.setTaskStatus(TaskStatus.PENDING);
        userImportTask.setUserOrGroupName(vmUserOrGroup.getUserOrGroupName());
        // An entry is excluded if its own key or any of its role keys matches the exclude
        // patterns. Excluded entries are recorded as no-change, so they are never touched.
        if (isDataExcluded(vmUserOrGroup.getKeyIdentifier(), excludeExpression)
            || isRoleListMatchedAnyValue(vmUserOrGroup.getRoles(), excludeExpression)) {
          userImportTask.setTaskType(TaskType.NO_CHANGE_NEEDED);
          userImportTask.setTaskStatus(TaskStatus.NO_ACTION_REQUIRED);
        } else {
          // Any value other than DELETE or DISABLE records a configuration error in the report.
          switch (InternalConfiguration.getHandleMissingDataValue(handleMissingData)) {
            case DELETE:
              userImportTask.setTaskType(TaskType.DELETE);
              break;
            case DISABLE:
              userImportTask.setTaskType(TaskType.DISABLE);
              break;
            default:
              userImportState.getUserImportReport().getUserImportError()
                  .addError("Could not understand value '" + handleMissingData + "'. "
                      + "Please, check your configuration and try again.", true);
              break;
          }
        }
        // Only server entries that are absent from the import data get a task here.
        userImportTasks.add(userImportTask);
      }
    });
  }

  /**
   * Adds an UPDATE_RELATIONSHIP task only when checkIfRelationshipsChanged reports a change. Each
   * of the five relationship lists is checked for names that exist in neither map.
   */
  private void checkIfUserOrGroupHasRelationships(
      UserOrGroupData userOrGroup,
      UserOrGroup vmUserOrGroup,
      Map<String, UserOrGroupData> userOrGroupsMap,
      Map<String, UserOrGroup> vmUserOrGroupMap) {

    Task updateRelationshipTask = new Task();
    boolean relationshipsChanged = userOrGroup.checkIfRelationshipsChanged(
        vmUserOrGroup,
        updateRelationshipTask);

    if (relationshipsChanged) {
      String userOrGroupName = userOrGroup.getUserName();
      boolean updatingRelationshipHasErrors = userOrGroupDoesNotExist(
          userOrGroupName,
          userOrGroup.getGroups(),
          userOrGroupsMap,
          vmUserOrGroupMap);

      // The call comes before the "||" so that every list is checked and every missing name is
      // reported. With the flag first, the "||" would short-circuit and skip the checks on the
      // later lists.
      updatingRelationshipHasErrors = userOrGroupDoesNotExist(
          userOrGroupName,
          userOrGroup.getAutoShareWithUsers(),
          userOrGroupsMap,
          vmUserOrGroupMap)
          || updatingRelationshipHasErrors;

      updatingRelationshipHasErrors = userOrGroupDoesNotExist(
          userOrGroupName,
          userOrGroup.getCreateVideoSharesFor(),
          userOrGroupsMap,
          vmUserOrGroupMap)
          || updatingRelationshipHasErrors;

      updatingRelationshipHasErrors = userOrGroupDoesNotExist(
          userOrGroupName,
          userOrGroup.getCreateIncidentSharesFor(),
          userOrGroupsMap,
          vmUserOrGroupMap)
          || updatingRelationshipHasErrors;

      updatingRelationshipHasErrors = userOrGroupDoesNotExist(
          userOrGroupName,
          userOrGroup.getSupervisedUsers(),
          userOrGroupsMap,
          vmUserOrGroupMap)
          || updatingRelationshipHasErrors;

      // An ERROR status keeps ProcessData from running this task, since it only runs PENDING ones.
      if (updatingRelationshipHasErrors) {
        updateRelationshipTask.setTaskStatus(TaskStatus.ERROR);
      } else {
        updateRelationshipTask.setTaskStatus(TaskStatus.PENDING);
      }
      updateRelationshipTask.setTaskType(TaskType.UPDATE_RELATIONSHIP);
      updateRelationshipTask.setUserOrGroupName(userOrGroup.getUserOrGroupName());
      userImportTasks.add(updateRelationshipTask);
    }
  }

  /**
   * Returns true if any name in the collection is missing from both maps; a null or empty
   * collection gives false. The loop does not stop at the first miss, so each missing name adds
   * its own error. Example: for groups [A, B], where A is only in the import and B is nowhere, one
   * error is added for B and the method returns true.
   */
  private boolean userOrGroupDoesNotExist(
      String userOrGroupName,
      Collection<UserOrGroupName> relationshipUserOrGroupNames,
      Map<String, UserOrGroupData> userOrGroupsMap,
      Map<String, UserOrGroup> vmUserOrGroupMap) {
    if (relationshipUserOrGroupNames == null || relationshipUserOrGroupNames.isEmpty()) {
      return false;
    }

    boolean userOrGroupIsNotInMap = false;
    for (UserOrGroupName relationshipUserOrGroupName : relationshipUserOrGroupNames) {
      if (userOrGroupsMap.get(relationshipUserOrGroupName.getKeyIdentifier()) == null
          && vmUserOrGroupMap.get(relationshipUserOrGroupName.getKeyIdentifier()) == null) {
        userImportState.getUserImportReport().getUserImportError()
            .addError(MessageUtil.userOrGroupHasErrors(
                userOrGroupName,
                "User or group '" + relationshipUserOrGroupName.getName()
                    + "' could not be found in the import data or in VideoManager."), false);
        userOrGroupIsNotInMap = true;
      }
    }
    return userOrGroupIsNotInMap;
  }

  private void sortTasksByType() {
    userImportTasks.sort(Comparator.comparing(Task::getTaskType));
  }

  protected static boolean isDataExcluded(String value, String excludeExpression) {
    // Both sides are lower-cased and trimmed, so matching ignores case and surrounding spaces. A
    // null or blank expression excludes nothing.
    excludeExpression = StringsUtil.toLowerCaseAndTrim(excludeExpression);
    if (StringsUtil.isNullOrWhiteSpace(excludeExpression)) {
      return false;
    }

    value = StringsUtil.toLowerCaseAndTrim(value);

    for (String expression : excludeExpression.split(SEPARATOR)) {
      // "%" becomes the regex ".*", and any other regex characters keep their regex meaning. For
      // example, "admin%" becomes "admin.*" and matches "Administrator".
      expression = expression.trim().replace("%", ".*");
      // String.matches needs the whole value to match, so "adm" on its own does not match
      // "administrator".
      if (value.matches(expression)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True if any role's key identifier matches the exclude patterns; an empty role collection gives
   * false.
   */
  protected static boolean isRoleListMatchedAnyValue(
      Collection<Role> roleCollection,
      String excludeExpression) {
    return roleCollection.stream()
        .anyMatch(r -> isDataExcluded(r.getKeyIdentifier(), excludeExpression));
  }

  public List<Task> getUserImportTasks() {
    return userImportTasks;
  }

  public long countByTaskType(TaskType taskType) {
    return userImportTasks.stream()
        .filter(t -> t.getTaskType() == taskType)
        .count();
  }
}
