/*
 * Finds devices an operator may take by touch assignment, narrowing the device logic's candidate
 * lists with the initiator's scope test. getAllDevicesInScope lists available in-scope devices
 * that meet charge criteria, while getNext hands docked in-scope devices of the operator's silo to
 * a TouchAssignDeviceEvaluator for one best choice and, when there is none, writes an audit entry
 * giving the reason.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.rfid.device.TouchAssignInitiator;

import java.util.List;
import java.util.stream.Collectors;

public class TouchAssignController {

    private Logic logic;

    public TouchAssignController(Logic logic) {
        this.logic = logic;
    }


    /**
     * Charge criteria are enforced for every device here, whereas in getNext the evaluator lets
     * some devices skip them.
     */
    public List<DeviceController> getAllDevicesInScope(TouchAssignInitiator<DeviceController> initiator, PssUserOrGroup operator, boolean operatorCanTouchAssignFreeDevices, boolean operatorCanFindAllocatedDevices) {
        return logic.deviceLogic().getAllDevicesAvailableForTouchAssignNow(operator, operatorCanTouchAssignFreeDevices, operatorCanFindAllocatedDevices)
                .stream()
                .filter(initiator::isDeviceInScope)
                .filter(d -> d.getChargeStatus().meetsChargeCriteria())
                .collect(Collectors.toList());
    }

    public DeviceController getNext(TouchAssignInitiator<DeviceController> initiator,
                                    PssUserOrGroup operator,
                                    boolean operatorCanTouchAssign,
                                    boolean operatorCanFindAllocatedDevices,
                                    boolean operatorCanAllocateNewDevices) {
        // Devices that are not available are still passed on, and the evaluator counts them as
        // busy for the audit message.
        List<DeviceController> devicesInScope = logic.deviceLogic().getDevicesInSilo(operator.getSilo()).stream()
                .filter(dc -> initiator.isDeviceInScope(dc) && dc.isDocked())
                .collect(Collectors.toList());
        TouchAssignDeviceEvaluator evaluator = new TouchAssignDeviceEvaluator(devicesInScope, operator, operatorCanTouchAssign, operatorCanFindAllocatedDevices, operatorCanAllocateNewDevices);
        DeviceController device = evaluator.findSuitableDevice();
        if (device != null) {
            return device;
        }
        // This must follow findSuitableDevice, because the template is built from the busy and
        // charge-failure records that call fills in; the entry is logged under a system session
        // and null is returned.
        AuditTemplateTypeWithArgs auditTemplateWithArgs = evaluator.getAuditTemplateWithArgs();
        logic.auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession(), auditTemplateWithArgs.getTemplateType(), auditTemplateWithArgs.getArgs().toArray());
        return null;
    }

}
