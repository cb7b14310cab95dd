/*
 * Records an operator awaiting assignment, with the assignment state and action and a pre-assigned
 * flag that defaults to false.
 */
package com.albenex.pss.manager.config;

import com.albenex.pss.manager.model.DeviceAssignmentAction;

public class PendingOperatorAssignmentCdto {

    public DeviceOperatorCdto           operator;
    public DeviceAssignmentStateCdto    assignmentState;
    public boolean                      preAssigned;
    public DeviceAssignmentAction       assignmentAction;

}
