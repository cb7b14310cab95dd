/*
 * Prints the import summary before and after changes are sent and decides the exit code from
 * excluded records and recorded errors. The error holder is built from the configuration and also
 * supplies the dry-run flags that choose between prompting on standard input and exiting at once.
 * Callers set the synced count and bump the error count while processing; the post-send summary
 * reads both.
 */
package com.albenex.pss.user.importer.tool.report;

import com.albenex.pss.user.importer.tool.config.Configuration;
import com.albenex.pss.user.importer.tool.config.InternalConfiguration;
import com.albenex.pss.user.importer.tool.errors.UserImportError;
import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Collectors;

public class UserImportReport {

     private static final Log LOG = Log.makeLog();

     /**
      * One Scanner over System.in per report; only the dry-run prompt reads from it.
      */
     private final Scanner scanner = new Scanner(System.in);

     private final UserImportError userImportError;

     public UserImportReport(Configuration configuration) {
          userImportError = new UserImportError(configuration);
     }

     private int numRecordsSynced;
     /**
      * Changed only through the synchronized increment; it shapes the final message but not the
      * exit code, which uses the error list.
      */
     private int numRecordsWithErrors;

     /**
      * Lists every task with details, then excluded records and stats; outside dry-run mode it
      * returns so the caller goes on to send.
      */
     public void printUserImportReportSummaryBeforeSending(Map<String, UserOrGroupData> allUserOrGroupMapInvalidData,
                                                           List<Task> userImportTasks, String userStats) {

          boolean hasIncorrectValues = !allUserOrGroupMapInvalidData.isEmpty();

          LOG.info("User Import Tool will make the following changes:");
          userImportTasks.forEach(task -> task.getTaskDetails(LOG, true));

          if (hasIncorrectValues) {
               printImportData("DATA EXCLUDED FROM THE IMPORT", allUserOrGroupMapInvalidData);
          }

          if (userStats != null) {
               LOG.info(userStats);
          }

          // With prompts enabled the user decides; with prompts disabled the run ends here with
          // code 1 if any record was excluded or any error recorded, else 0.
          if (userImportError.getConfiguration().isDryRunMode()) {
               if (!userImportError.getConfiguration().isNoDryRunApplyPrompt()) {
                    promptMessage();
               } else if (hasIncorrectValues || !userImportError.getErrorList().isEmpty()) {
                    InternalConfiguration.logCodeAndExit(LOG, 1);
               } else {
                    InternalConfiguration.logCodeAndExit(LOG, 0);
               }
          }
     }

     public void printUserImportReportSummary(Map<String, UserOrGroupData> allUserOrGroupMapInvalidData,
                                              List<Task> userImportTasks, String userStats) {

          boolean hasIncorrectValues = !allUserOrGroupMapInvalidData.isEmpty();

          String reportMessage = "User Import Tool has finished ";
          // Either excluded records or a non-zero error count give the error form; zero errors but
          // one excluded record still reports errors.
          reportMessage += hasIncorrectValues || numRecordsWithErrors > 0 ? "but with errors. Please, see the log " +
                  "for more information." : "successfully.";

          LOG.info(reportMessage);
          LOG.info(numRecordsSynced + " users/groups have been processed.");

          userImportTasks.forEach(task -> task.getTaskDetails(LOG, false));

          if (hasIncorrectValues) {
               printImportData("DATA EXCLUDED FROM THE IMPORT", allUserOrGroupMapInvalidData);
          }

          // Exit code 1 means that we had incorrect values or errors
          if (hasIncorrectValues || !userImportError.getErrorList().isEmpty()) {
               InternalConfiguration.logCodeAndExit(LOG, 1);
          }

          // Stats are logged only after the exit-code check, so on the error path they follow the
          // exit call.
          if (userStats != null) {
               LOG.info(userStats);
          }
     }

     /**
      * Map keys are ignored; rows follow the map's iteration order.
      */
     private void printImportData(String title, Map<String, UserOrGroupData> allUserOrGroupMapInvalidData) {
          // Left-aligned columns: data padded to 100 characters, reasons to 32.
          final String dataFormat = "%-100s %-32s";
          final String separator = "------------";

          LOG.info("Printing additional information...");
          LOG.info("#####################################");
          LOG.info("### " + title + " ###");
          LOG.info("#####################################");

          // Title for the table
          LOG.info(dataFormat, separator, separator);
          LOG.info(dataFormat, "-  Data  -", "- Reason(s) -");
          LOG.info(dataFormat, separator, separator);

          // Printing
          allUserOrGroupMapInvalidData.forEach((key, value) -> printRecord(dataFormat, value));
     }

     private void printRecord(String dataFormat, UserOrGroupData userOrGroup) {
          // Reasons are the enum names joined by ', '; an empty reason set leaves the column
          // blank.
          String reasons = userOrGroup.getErrorReason().stream().map(Enum::toString).collect(Collectors.joining(", "));

          // We need to truncate the data if it exceeds the 100 characters
          LOG.info(dataFormat, StringsUtil.truncate(userOrGroup.printData(), 100), reasons);
     }

     /**
      * Answers are read as whitespace-separated tokens and compared ignoring case, so 'yes' is
      * rejected and asked again; running out of input at any point counts as 'n'.
      */
     private void promptMessage() {
          LOG.info("Would you like to continue and apply all the changes? Y/N: ");

          final String positiveValue = "y";
          final String negativeValue = "n";

          // Default value is "n"
          String userResponse = negativeValue;

          if (scanner.hasNext()) {
               userResponse = scanner.next();
               LOG.info("User response: " + userResponse);

               while (!userResponse.equalsIgnoreCase(positiveValue) &&
                       !userResponse.equalsIgnoreCase(negativeValue)) {
                    LOG.info("Incorrect value, please try again. Y/N: ");

                    if (scanner.hasNext()) {
                         userResponse = scanner.next();
                         LOG.info("User response: " + userResponse);
                    } else {
                         userResponse = negativeValue;
                    }
               }
          }

          // 'n' ends the run with code 0; 'y' returns so the caller goes on to send. Tokens
          // 'maybe' then 'Y' loop once and continue.
          if (userResponse.equalsIgnoreCase(negativeValue)) {
               LOG.info("Process cancelled by the user.");

               InternalConfiguration.logCodeAndExit(LOG, 0);
          }
     }

     /**
      * synchronized keeps increments from being lost when several threads count errors at once.
      */
     public synchronized void incrementNumRecordsWithErrors() {
          numRecordsWithErrors++;
     }

     // ---------------------------------------------------------------------------------------------------------------
     // Getter/Setter
     // ---------------------------------------------------------------------------------------------------------------

     public void setNumRecordsSynced(int numRecordsSynced) {
          this.numRecordsSynced = numRecordsSynced;
     }

     public UserImportError getUserImportError() {
          return userImportError;
     }

}
