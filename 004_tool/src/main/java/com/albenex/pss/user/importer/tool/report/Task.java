/*
 * Records one planned or performed change to a user or group: the action, the affected name, its
 * status and free-text details. Two static helpers build the wifi-network part of the details: one
 * writes it into the task, the other returns it for the caller to store. getTaskDetails and
 * toString render these fields for the log, the first as a framed block that can include the
 * details.
 */
package com.albenex.pss.user.importer.tool.report;

import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.util.CollectionUtil;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroupName;
import com.albenex.pss.user.importer.tool.web.client.model.wifi.WifiNetwork;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.util.Comparator;
import java.util.Set;
import java.util.stream.Collectors;

public class Task {

     private TaskType taskType;

     private UserOrGroupName userOrGroupName;

     private TaskStatus taskStatus;

     private String details;

     // ---------------------------------------------------------------------------------------------------------------
     // Task details section
     // ---------------------------------------------------------------------------------------------------------------

     public static void addTaskDetailsWhenUserOrGroupIsCreated(Task task, UserOrGroupData userOrGroupData) {
          Set<WifiNetwork> userOrGroupWifiNetwork = userOrGroupData.getWifiNetworks();

          // A null or empty network set leaves the details untouched, so a created task without
          // networks carries no wifi text.
          if (CollectionUtil.isListNullOrEmpty(userOrGroupWifiNetwork)) {
               return; // nothing to do.
          }

          // Append to any details already present
          String previousDetails = task.getDetails() == null ? "" : task.getDetails() + "\n";
          // Sorting by SSID keeps the text stable whatever the set order; each network needs a
          // non-null SSID, as Comparator.comparing throws on a null key. Two networks print as '
          // -> [a, b]', each shown by its own toString.
          String newValue = " -> " + userOrGroupWifiNetwork.stream().sorted(Comparator.comparing(WifiNetwork::getSsid))
                  .collect(Collectors.toList());

          // Example: details 'X' become 'X' + newline + 'The following wifi networks will be added
          // -> [...]'; with null details the sentence starts the text.
          String changes = previousDetails + "The following wifi networks will be added" + newValue;

          task.setDetails(changes);
     }

     /**
      * Returns the text without storing it, so the caller must set it on the task; the first list
      * is the existing record's networks, unsorted.
      */
     public static String getTaskDetailsWhenWifiNetworkIsUpdated(Task task, UserOrGroup vmUserOrGroup, UserOrGroupData userOrGroupData) {
          String previousDetails = task.getDetails() == null ? "" : task.getDetails();
          Set<WifiNetwork> previousWifiNetworks = userOrGroupData.getWifiNetworks();

          // previousWifiNetworks holds the incoming data's networks; a null set prints as '[]'.
          String newValue =
                  " -> " + (previousWifiNetworks == null ? "[]" : previousWifiNetworks.stream()
                                  .sorted(Comparator.comparing(WifiNetwork::getSsid))
                                  .collect(Collectors.toList()));

          // No newline is inserted after existing details, so the sentence follows them directly.
          return previousDetails + "The following wifi networks will be updated "
                  + vmUserOrGroup.getWifiNetworks() + newValue;
     }

     // ---------------------------------------------------------------------------------------------------------------
     // Getter/Setters
     // ---------------------------------------------------------------------------------------------------------------

     public TaskType getTaskType() {
          return taskType;
     }

     public void setTaskType(TaskType taskType) {
          this.taskType = taskType;
     }

     public UserOrGroupName getUserOrGroupName() {
          return userOrGroupName;
     }

     public void setUserOrGroupName(UserOrGroupName userOrGroupName) {
          this.userOrGroupName = userOrGroupName;
     }

     public TaskStatus getTaskStatus() {
          return taskStatus;
     }

     public void setTaskStatus(TaskStatus taskStatus) {
          this.taskStatus = taskStatus;
     }

     public String getDetails() {
          return details;
     }

     public void setDetails(String details) {
          this.details = details;
     }

     /**
      * Builds one multi-line string and logs it in a single call, keeping the block together;
      * userOrGroupName must be set or the name lookup throws.
      */
     public void getTaskDetails(Log log, boolean showDetails) {
          String taskDetails = "\n";

          taskDetails += "#################################\n";
          taskDetails += "User/Group: '" + userOrGroupName.getName() + "'\n";
          taskDetails += "Action: " + taskType + "\n";
          taskDetails += "Status: " + taskStatus + "\n";

          // The pre-send summary passes true and the post-send one false, so details appear only
          // before sending.
          if (showDetails && !StringsUtil.isNullOrEmpty(details)) {
               taskDetails += "############ DETAILS ############\n";
               taskDetails += details + "\n";
          }

          taskDetails += "#################################";

          log.info(taskDetails);
     }

     @Override
     public String toString() {
          return "User/Group: '" + userOrGroupName.getName() + "', Action: " + taskType + ", Status: " + taskStatus;
     }

}
