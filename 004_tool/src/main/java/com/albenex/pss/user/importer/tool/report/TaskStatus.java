/*
 * The five states a task's status can take.
 */
package com.albenex.pss.user.importer.tool.report;

public enum TaskStatus {

     PENDING,
     PROCESSING,
     SUCCESSFUL,
     ERROR,
     NO_ACTION_REQUIRED

}
