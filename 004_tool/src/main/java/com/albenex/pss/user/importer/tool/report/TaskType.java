/*
 * The six kinds of action a task can record.
 */
package com.albenex.pss.user.importer.tool.report;

public enum TaskType {

     CREATE,
     UPDATE,
     UPDATE_RELATIONSHIP,
     DISABLE,
     DELETE,
     NO_CHANGE_NEEDED

}
