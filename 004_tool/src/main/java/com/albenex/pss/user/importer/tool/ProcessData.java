/*
 * Carries out the analysis tasks against the remote API using a fixed-size thread pool.
 * processTasks groups the PENDING tasks by type and runs them in the phases CREATE, UPDATE,
 * UPDATE_RELATIONSHIP, DISABLE and DELETE. Each phase must finish before the next one starts, so
 * relationship updates see every entry that the create phase put into the shared server map. Each
 * handler moves its task through PROCESSING to SUCCESSFUL or ERROR and records failures in the
 * shared report instead of throwing. The maps and the report are used from pool threads.
 * processUserOrGroupBeforeImport is a separate step that runs on the calling thread.
 */
package com.albenex.pss.user.importer.tool;

import com.albenex.pss.user.importer.tool.errors.UserImportError;
import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.report.State;
import com.albenex.pss.user.importer.tool.report.Task;
import com.albenex.pss.user.importer.tool.report.TaskStatus;
import com.albenex.pss.user.importer.tool.report.TaskType;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.WebApiService;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ProcessData {

  private final boolean isAnonEnabled;
  private final WebApiService webApiClient;
  private final State userImportState;
  private static final Log LOG = Log.makeLog();

  public ProcessData(WebApiService webApiClient, State userImportState) {
    this.webApiClient = webApiClient;
    this.userImportState = userImportState;
    // Read once at construction; all log and error messages use it to decide whether names are
    // anonymised.
    this.isAnonEnabled = userImportState.getConfiguration().isAnonEnabled();
  }

  public void processTasks(
      List<Task> tasks,
      Map<String, UserOrGroupData> userOrGroupsMap,
      Map<String, UserOrGroup> vmUserOrGroupMap) {
    Integer maxThreads = userImportState.getConfiguration().getMaxUserProcessThreads();
    // A null setting gives 4 threads, zero or a negative value gives 1, and 8 gives 8.
    maxThreads = Math.max(1, (maxThreads == null ? 4 : maxThreads));

    ExecutorService pool = Executors.newFixedThreadPool(maxThreads);

    LOG.info("Processing tasks with %s threads.", maxThreads);

    // Creates come before relationship updates because relationships may point at newly created
    // entries. Task types not listed here are never run.
    final List<TaskType> processingOrder = Arrays.asList(
        TaskType.CREATE,
        TaskType.UPDATE,
        TaskType.UPDATE_RELATIONSHIP,
        TaskType.DISABLE,
        TaskType.DELETE);

    try {
      EnumMap<TaskType, List<Task>> byType = new EnumMap<>(TaskType.class);
      // Only PENDING tasks are queued, so NO_ACTION_REQUIRED and ERROR tasks never reach a phase.
      for (Task t : tasks) {
        if (t.getTaskStatus() == TaskStatus.PENDING) {
          byType.computeIfAbsent(t.getTaskType(), k -> new ArrayList<>()).add(t);
        }
      }

      for (TaskType type : processingOrder) {
        List<Task> batch = byType.getOrDefault(type, Collections.<Task>emptyList());
        if (batch.isEmpty()) {
          continue;
        }

        LOG.info("Starting phase %s with %d tasks.", type, batch.size());

        final List<Callable<Void>> callables = new ArrayList<>(batch.size());
        for (final Task task : batch) {
          callables.add(() -> {
            handleSingleTask(task, userOrGroupsMap, vmUserOrGroupMap);
            return null;
          });
        }

        try {
          // invokeAll blocks until every task of the phase has finished, which keeps the phases
          // from overlapping.
          List<Future<Void>> futures = pool.invokeAll(callables);
          for (Future<Void> f : futures) {
            // The futures are already done after invokeAll, so get returns at once. The loop only
            // turns an interruption into an abort.
            waitForTask(f);
          }
        } catch (InterruptedException e) {
          // Restores the interrupt flag before aborting the remaining phases; the finally block
          // still shuts the pool down.
          Thread.currentThread().interrupt();
          throw new RuntimeException("Task processing was interrupted", e);
        }
        LOG.info("Finished phase %s.", type);
      }
    } finally {
      // Lets running tasks finish, waits up to 60 seconds, then forces a stop. If the wait is
      // interrupted, it also forces a stop and sets the interrupt flag again.
      pool.shutdown();
      try {
        if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
          pool.shutdownNow();
        }
      } catch (InterruptedException e) {
        pool.shutdownNow();
        Thread.currentThread().interrupt();
      }
    }
  }

  private void waitForTask(Future<Void> f) {
    try {
      f.get();
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
      throw new RuntimeException("Task processing was interrupted", ie);
    } catch (ExecutionException ee) {
      // Should not happen because task bodies catch exceptions.
    }
  }

  private void handleSingleTask(
      Task task,
      Map<String, UserOrGroupData> userOrGroupsMap,
      Map<String, UserOrGroup> vmUserOrGroupMap) {
    // Re-checked here because the task status may have changed since the batch was built.
    if (task.getTaskStatus() != TaskStatus.PENDING) {
      return;
    }

    if (task.getTaskType() == TaskType.NO_CHANGE_NEEDED) {
      // nothing to do
      return;
    }

    // Both maps use the same key. An entry can be missing from both, for example after
    // updateUserOrGroupBeforeImport removed it on failure, and that case is reported as excluded.
    String key = task.getUserOrGroupName().getKeyIdentifier();
    UserOrGroupData tmpUserOrGroup = userOrGroupsMap.get(key);
    UserOrGroup tmpVmUserOrGroup = vmUserOrGroupMap.get(key);

    if (tmpUserOrGroup == null && tmpVmUserOrGroup == null) {
      task.setTaskStatus(TaskStatus.ERROR);
      userImportState.getUserImportReport().incrementNumRecordsWithErrors();
      userImportState.getUserImportReport().getUserImportError()
          .addError("User/group '" + task.getUserOrGroupName().getName()
              + "' excluded from the import. ", false);
      return;
    }

    // Catches what the handlers' own try blocks do not, such as failures in the logging they do
    // before those blocks. This keeps the error from escaping the pool thread.
    try {
      switch (task.getTaskType()) {
        case CREATE:
          // The server-side object here is the one the analysis stored for the new entry.
          createAndSendUserOrGroupWithoutRelationships(task, tmpVmUserOrGroup, vmUserOrGroupMap);
          break;
        case UPDATE:
          updateAndSendUserOrGroupWithoutRelationships(task, tmpVmUserOrGroup);
          break;
        case UPDATE_RELATIONSHIP:
          updateAndSendUserOrGroupWithRelationships(
              task,
              tmpUserOrGroup,
              tmpVmUserOrGroup,
              vmUserOrGroupMap);
          break;
        case DISABLE:
          disableUserOrGroup(task, tmpVmUserOrGroup);
          break;
        case DELETE:
          deleteUserOrGroup(task, tmpVmUserOrGroup);
          break;
        default:
          break;
      }
    } catch (Exception e) {
      task.setTaskStatus(TaskStatus.ERROR);
      userImportState.getUserImportReport().incrementNumRecordsWithErrors();
      userImportState.getUserImportReport().getUserImportError()
          .addError("Error processing '" + task.getUserOrGroupName().getName() + "': "
              + e.getMessage(), false);
    }
  }

  public void processUserOrGroupBeforeImport(
      Map<String, UserOrGroup> vmUsersGroupsToUpdate,
      Map<String, UserOrGroupData> userOrGroupsMap,
      Map<String, UserOrGroup> vmUserOrGroupMap) {
    // Only entries flagged REQUIRES_SERVER_UPDATE are sent, one after another on the calling
    // thread.
    vmUsersGroupsToUpdate.values().stream()
        .filter(ug -> ug.getErrorReason() == UserImportError.Code.REQUIRES_SERVER_UPDATE)
        .forEach(ug -> updateUserOrGroupBeforeImport(ug, userOrGroupsMap, vmUserOrGroupMap));
  }

  private void createAndSendUserOrGroupWithoutRelationships(
      Task task,
      UserOrGroup vmUserOrGroup,
      Map<String, UserOrGroup> vmUserOrGroupMap) {
    task.setTaskStatus(TaskStatus.PROCESSING);
    LOG.info("%s '%s'...", task.getTaskStatus(), vmUserOrGroup.anonymise(isAnonEnabled).getUserName());
    LOG.info(
        "  -> User/Group '%s' does not exist in VideoManager. Creating...",
        vmUserOrGroup.anonymise(isAnonEnabled).getUserName());
    try {
      UserOrGroup newUserOrGroup = webApiClient.createUserOrGroup(vmUserOrGroup);
      // Replaces the map entry with the object that createUserOrGroup returns, so the relationship
      // phase works with that object.
      vmUserOrGroupMap.put(newUserOrGroup.getKeyIdentifier(), newUserOrGroup);
      task.setTaskStatus(TaskStatus.SUCCESSFUL);
    } catch (Exception e) {
      task.setTaskStatus(TaskStatus.ERROR);
      userImportState.getUserImportReport().incrementNumRecordsWithErrors();
      userImportState.getUserImportReport().getUserImportError()
          .addError("  -> Unable to create user/group '"
              + vmUserOrGroup.anonymise(isAnonEnabled).getUserName() + "'. " + e, false);
      LOG.trace(e, e.getMessage());
    }
  }

  private void updateAndSendUserOrGroupWithoutRelationships(
      Task task,
      UserOrGroup vmUserOrGroup) {
    task.setTaskStatus(TaskStatus.PROCESSING);
    LOG.info("%s '%s'...", task.getTaskStatus(), vmUserOrGroup.anonymise(isAnonEnabled).getUserName());
    LOG.info(
        "  -> '%s' has changed. Sending change to VideoManager...",
        vmUserOrGroup.anonymise(isAnonEnabled).getUserName());
    try {
      webApiClient.updateUserOrGroup(vmUserOrGroup);
      task.setTaskStatus(TaskStatus.SUCCESSFUL);
    } catch (Exception e) {
      task.setTaskStatus(TaskStatus.ERROR);
      userImportState.getUserImportReport().incrementNumRecordsWithErrors();
      userImportState.getUserImportReport().getUserImportError()
          .addError("  -> Unable to update user/group '"
              + vmUserOrGroup.anonymise(isAnonEnabled).getUserName() + "'. " + e.getMessage(), false);
      LOG.trace(e, e.getMessage());
    }
  }

  private void updateAndSendUserOrGroupWithRelationships(
      Task task,
      UserOrGroupData userOrGroupData,
      UserOrGroup vmUserOrGroup,
      Map<String, UserOrGroup> vmUserOrGroupMap) {
    task.setTaskStatus(TaskStatus.PROCESSING);
    LOG.info("%s '%s'...", task.getTaskStatus(), vmUserOrGroup.anonymise(isAnonEnabled).getUserName());
    LOG.info(
        "  -> Updating relationships for user/group '" + vmUserOrGroup.anonymise(isAnonEnabled).getUserName()
            + "'...");
    try {
      // Relationships are resolved against the shared server map, which by this phase holds the
      // entries from the create phase.
      userOrGroupData.updateRelationshipsUserOrGroup(vmUserOrGroup, vmUserOrGroupMap);
      webApiClient.updateUserOrGroup(vmUserOrGroup);
      task.setTaskStatus(TaskStatus.SUCCESSFUL);
    } catch (Exception e) {
      task.setTaskStatus(TaskStatus.ERROR);
      userImportState.getUserImportReport().incrementNumRecordsWithErrors();
      userImportState.getUserImportReport().getUserImportError()
          .addError("  -> Unable to update user/group '"
              + vmUserOrGroup.anonymise(isAnonEnabled).getUserName() + "'. " + e.getMessage(), false);
      LOG.trace(e, e.getMessage());
    }
  }

  private void updateUserOrGroupBeforeImport(
      UserOrGroup vmUserOrGroup,
      Map<String, UserOrGroupData> userOrGroupsMap,
      Map<String, UserOrGroup> vmUserOrGroupMap) {
    LOG.info("Updating user/group '%s'...", vmUserOrGroup.anonymise(isAnonEnabled).getUserName());
    try {
      // On failure the entry is removed from both maps, so any later task for it is marked ERROR
      // in handleSingleTask.
      webApiClient.updateUserOrGroup(vmUserOrGroup);
    } catch (Exception e) {
      userOrGroupsMap.remove(vmUserOrGroup.getKeyIdentifier());
      vmUserOrGroupMap.remove(vmUserOrGroup.getKeyIdentifier());

      userImportState.getUserImportReport().incrementNumRecordsWithErrors();
      userImportState.getUserImportReport().getUserImportError()
          .addError("Unable to update user/group '"
              + vmUserOrGroup.anonymise(isAnonEnabled).getUserName() + "'. "
              + "Excluding from the import. " + e.getMessage(), false);
      LOG.trace(e, e.getMessage());
    }
  }

  private void disableUserOrGroup(Task task, UserOrGroup vmUserOrGroup) {
    try {
      task.setTaskStatus(TaskStatus.PROCESSING);
      LOG.info("%s '%s'...", task.getTaskStatus(), vmUserOrGroup.anonymise(isAnonEnabled).getUserName());
      LOG.info(
          "  -> User/Group '%s' does not appear in the new list. Disabling...",
          vmUserOrGroup.anonymise(isAnonEnabled).getUserName());
      // Before sending, disabling also clears the RFID to an empty string and sets the password to
      // null.
      vmUserOrGroup.setEnabled(false);
      vmUserOrGroup.setRfidId("");
      vmUserOrGroup.setPassword(null);
      webApiClient.updateUserOrGroup(vmUserOrGroup);
      task.setTaskStatus(TaskStatus.SUCCESSFUL);
    } catch (Exception e) {
      task.setTaskStatus(TaskStatus.ERROR);
      userImportState.getUserImportReport().incrementNumRecordsWithErrors();
      userImportState.getUserImportReport().getUserImportError()
          .addError("  -> Unable to disable user/group '"
              + vmUserOrGroup.anonymise(isAnonEnabled).getUserName() + "'. " + e.getMessage(), false);
      LOG.trace(e, e.getMessage());
    }
  }

  private void deleteUserOrGroup(Task task, UserOrGroup vmUserOrGroup) {
    try {
      task.setTaskStatus(TaskStatus.PROCESSING);
      LOG.info("%s '%s'...", task.getTaskStatus(), vmUserOrGroup.anonymise(isAnonEnabled).getUserName());
      LOG.info(
          "  -> User/Group '%s' does not appear in the new list. Deleting...",
          vmUserOrGroup.anonymise(isAnonEnabled).getUserName());
      webApiClient.deleteUserOrGroup(vmUserOrGroup);
      task.setTaskStatus(TaskStatus.SUCCESSFUL);
    } catch (Exception e) {
      task.setTaskStatus(TaskStatus.ERROR);
      userImportState.getUserImportReport().incrementNumRecordsWithErrors();
      userImportState.getUserImportReport().getUserImportError()
          .addError("  -> Unable to delete user/group '"
              + vmUserOrGroup.anonymise(isAnonEnabled).getUserName() + "'. " + e.getMessage(), false);
      LOG.trace(e, e.getMessage());
    }
  }
}
