/*
 * Holds the run's configuration and a report built from it, so every caller sharing this object
 * reads and adds to the same report and error list.
 */
package com.albenex.pss.user.importer.tool.report;

import com.albenex.pss.user.importer.tool.config.Configuration;

public class State {

     private final Configuration configuration;
     private final UserImportReport userImportReport;

     public State(Configuration configuration) {
          this.configuration = configuration;
          this.userImportReport = new UserImportReport(configuration);
     }

     public Configuration getConfiguration() {
          return configuration;
     }

     public UserImportReport getUserImportReport() {
          return userImportReport;
     }

     public void addError(String errorMessage, boolean forceFail) {
          // Forwards to the report's error holder; forceFail is passed through unchanged and
          // handled there.
          getUserImportReport().getUserImportError().addError(errorMessage, forceFail);
     }

}
