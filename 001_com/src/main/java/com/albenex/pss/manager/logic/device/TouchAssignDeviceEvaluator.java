/*
 * Chooses the best device for one touch-assign request and, when none qualifies, builds the audit
 * reason. findSuitableDevice walks the candidate list once, sorting each device into busy, failing
 * charge criteria or eligible, and keeps the eligible device that compareDevices ranks highest.
 * The busy set and failure map it fills are what getAuditTemplateWithArgs reads, so that call
 * depends on running findSuitableDevice first. Ranking goes through affinity, allocation to the
 * operator, charge state, firmware, recent RFID rejection and charge completion time in turn.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.json.ChargedStatus;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.FirmwareVersion;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class TouchAssignDeviceEvaluator {

    private static final long ONE_HOUR_MS = 3600L * 1000;

    private final List<DeviceController> devicesInScope;
    private final HashSet<DeviceController> busyDevices;
    private final HashMap<DeviceController, ChargeCriteriaResult> chargeCriteriaFailures;
    private final PssUserOrGroup operator;
    private final boolean operatorCanTouchAssignFreeDevices;
    private final boolean operatorCanFindAllocatedDevices;
    private final boolean operatorCanAllocateNewDevices;
    /**
     * Captured once so every rejection-expiry check during this evaluation uses the same one-hour
     * cutoff.
     */
    private final long now;

    /**
     * Highest-ranked eligible device so far; stays null when nothing is eligible.
     */
    private DeviceController best;

    public TouchAssignDeviceEvaluator(List<DeviceController> devicesInScope, PssUserOrGroup operator, boolean operatorCanTouchAssignFreeDevices, boolean operatorCanFindAllocatedDevices, boolean operatorCanAllocateNewDevices) {
        this.devicesInScope = devicesInScope;
        this.busyDevices = new HashSet<>(devicesInScope.size());
        this.chargeCriteriaFailures = new HashMap<>(devicesInScope.size());
        this.operator = operator;
        this.operatorCanTouchAssignFreeDevices = operatorCanTouchAssignFreeDevices;
        this.operatorCanFindAllocatedDevices = operatorCanFindAllocatedDevices;
        this.operatorCanAllocateNewDevices = operatorCanAllocateNewDevices;
        this.now = DateUtil.getNow().getTime();
    }

    public DeviceController findSuitableDevice() {
        for (DeviceController dc : devicesInScope) {
            // The free-device permission passed here is true if the operator may either
            // touch-assign free devices or allocate new ones.
            if (dc.isAvailableForTouchAssign(operator, operatorCanTouchAssignFreeDevices || operatorCanAllocateNewDevices, operatorCanFindAllocatedDevices)) {
                // Devices allowed to skip charge checks join the ranking straight away and are
                // never recorded as charge failures.
                if (canIgnoreChargeRequirements(dc)) {
                    if (deviceIsMoreSuitable(dc)) {
                        best = dc;
                    }
                    continue;
                }
                ChargeCriteriaResult chargeCriteriaResult = dc.getChargeStatus().checkMeetsChargeCriteria();
                if (chargeCriteriaResult.doesMeetCriteria()) {
                    if (deviceIsMoreSuitable(dc)) {
                        best = dc;
                    }
                } else {
                    chargeCriteriaFailures.put(dc, chargeCriteriaResult);
                }
            } else {
                busyDevices.add(dc);
            }

        }
        return best;
    }

    /**
     * A device replaces best only when compareDevices ranks it strictly higher, so among equal
     * devices the earliest in list order is kept.
     */
    private boolean deviceIsMoreSuitable(DeviceController dc) {
        if (best == null) {
            return true;
        }
        return compareDevices(best, dc) < 0;
    }

    private boolean canIgnoreChargeRequirements(DeviceController dc) {
        if (ObjectUtil.areEqual(operator, dc.getUserAffinity())) {
            // The user has affinity toward this device so the charge requirement is ignored.
            return true;
        }
        if (operatorCanAllocateNewDevices && dc.isAssignable(operator)) {
            return true;
        }
        return operatorCanFindAllocatedDevices && dc.isAllocated();
    }

    /**
     * Starts from the no-devices-docked template, which stays when the list is empty or when no
     * busy or charge-failing device was recorded. Arguments go in this order: busy count if any,
     * charge-failure count, display id of the failing device whose charge started earliest, then
     * for a charge-time failure its actual and required charging time. For example two busy
     * devices and one partially charged one give the partially-charged-with-devices-busy template
     * with arguments 2, 1, id, minutes, required time.
     */
    public AuditTemplateTypeWithArgs getAuditTemplateWithArgs() {
        AuditTemplateTypeWithArgs typeWithArgs = new AuditTemplateTypeWithArgs();
        typeWithArgs.setTemplateType(AuditTemplateType.TOUCH_ASSIGN_FAILED_NO_DEVICES_DOCKED);
        int devicesInScopeSize = devicesInScope.size();
        boolean isBusy = false;
        if (devicesInScopeSize > 0) {
            int busyDevicesCount = busyDevices.size();
            int chargeCriteriaFailureCount = chargeCriteriaFailures.size();
            if (busyDevicesCount > 0) {
                typeWithArgs.setTemplateType(AuditTemplateType.TOUCH_ASSIGN_FAILED_ALL_DEVICES_BUSY);
                typeWithArgs.addArg(busyDevices.size());
                isBusy = true;
            }
            if (chargeCriteriaFailureCount > 0) {
                typeWithArgs.addArg(chargeCriteriaFailureCount);
                // The map is non-empty here, so min finds an entry; the earliest charge start
                // marks the device that has been charging longest.
                Map.Entry<DeviceController, ChargeCriteriaResult> deviceChargingLongest = chargeCriteriaFailures.entrySet().stream()
                        .min(Comparator.comparingLong(e -> e.getValue().getChargeStartTime()))
                        .get();
                typeWithArgs.addArg(deviceChargingLongest.getKey().getDisplayId());
                if (deviceChargingLongest.getValue().getFailReason() == ChargeCriteriaResult.ChargeCriteriaFailReason.CHARGE_TIME_NOT_MET) {
                    typeWithArgs.setTemplateType(isBusy ? AuditTemplateType.TOUCH_ASSIGN_FAILED_NO_SUITABLE_DEVICES_IN_DOCK_BEST_DEVICE_PARTIALLY_CHARGED_WITH_DEVICES_BUSY : AuditTemplateType.TOUCH_ASSIGN_FAILED_NO_SUITABLE_DEVICES_IN_DOCK_BEST_DEVICE_PARTIALLY_CHARGED);
                    typeWithArgs.addArg(deviceChargingLongest.getValue().getActualChargingTimeMins());
                    typeWithArgs.addArg(deviceChargingLongest.getValue().getRequiredChargingTime());
                } else {
                    // Any other failure reason selects the full-charge templates and adds no
                    // charging times.
                    typeWithArgs.setTemplateType(isBusy ? AuditTemplateType.TOUCH_ASSIGN_FAILED_NO_SUITABLE_DEVICES_IN_DOCK_BEST_DEVICE_REQUIRING_FULL_CHARGE_WITH_DEVICES_BUSY : AuditTemplateType.TOUCH_ASSIGN_FAILED_NO_SUITABLE_DEVICES_IN_DOCK_BEST_DEVICE_REQUIRING_FULL_CHARGE);
                }
            }
        }
        return typeWithArgs;
    }

    /**
     * Positive when device1 ranks higher, negative when device2 does, 0 when every criterion ties;
     * each criterion counts only if all earlier ones tied.
     */
    int compareDevices(DeviceController device1, DeviceController device2) {
        int c;

        c = compareAffinity(device1, device2);
        if (c != 0) {
            return c;
        }
        c = compareAllocation(device1, device2);
        if (c != 0) {
            return c;
        }

        c = Boolean.compare(device1.getChargeStatus().isBatteryCharged(), device2.getChargeStatus().isBatteryCharged());
        if (c != 0) {
            return c;
        }
        // Both devices share one charged state here, so checking device1 covers both: among
        // uncharged devices the earlier charge start ranks higher, and among charged ones a full
        // status beats any other when both statuses are known.
        if (!device1.getChargeStatus().isBatteryCharged()) {
            c = -Long.compare(device1.getChargeStatus().getChargeStartTime(), device2.getChargeStatus().getChargeStartTime());
            if (c != 0) {
                return c;
            }
        } else if (device1.getChargeStatus().getChargedStatus() != null && device2.getChargeStatus().getChargedStatus() != null) {
            c = Boolean.compare(device1.getChargeStatus().getChargedStatus() == ChargedStatus.full,
                    device2.getChargeStatus().getChargedStatus() == ChargedStatus.full);
            if (c != 0) {
                return c;
            }
        }


        c = FirmwareVersion.comparePreferValid(device1.getFirmwareVersion(), device2.getFirmwareVersion());
        if (c != 0) {
            return c;
        }


        Long rejectionTimeStamp1 = getRejectionTimestamp(device1);
        Long rejectionTimeStamp2 = getRejectionTimestamp(device2);

        // A device with no recent rejection ranks above one with a rejection, and between two
        // rejected devices the older rejection ranks higher, so rejections at 10:00 and 10:30
        // favour the 10:00 device.
        c = Boolean.compare(rejectionTimeStamp1 == null, rejectionTimeStamp2 == null);
        if (c != 0) {
            return c;
        }
        if (rejectionTimeStamp1 != null) {
            c = Long.compare(rejectionTimeStamp2, rejectionTimeStamp1);
            if (c != 0) {
                return c;
            }
        }

        // Last tie-breaker: the earlier charge completion time ranks higher.
        return -Long.compare(device1.getChargeStatus().getChargeCompleteTime(), device2.getChargeStatus().getChargeCompleteTime());
    }

    /**
     * A device ranks higher when its affinity user equals this operator; a null affinity never
     * counts.
     */
    private int compareAffinity(DeviceController device1, DeviceController device2) {
        PssUserOrGroup affinityUser1 = device1.getUserAffinity();
        boolean device1affinity = affinityUser1 != null && ObjectUtil.areEqual(affinityUser1, operator);
        PssUserOrGroup affinityUser2 = device2.getUserAffinity();
        boolean device2affinity = affinityUser2 != null && ObjectUtil.areEqual(affinityUser2, operator);
        return Boolean.compare(device1affinity, device2affinity);
    }

    /**
     * Compares usernames as returned by getLowerUserName: a device allocated to the operator ranks
     * above one that is not, while two such devices, or two that are not, tie.
     */
    int compareAllocation(DeviceController device1, DeviceController device2) {
        boolean alloc1 = device1.getAssignmentState().isAllocated();
        boolean alloc2 = device2.getAssignmentState().isAllocated();
        // Having a device already assigned to you is better than an unallocated unassigned free device,
        // Having multiple devices allocated to you prioritises devices already in your hands.
        if (alloc2 && StringUtil.areEqual(PssUserOrGroup.getLowerUserName(operator.getUsername()), PssUserOrGroup.getLowerUserName(device2.getAssignedOperator()))) {
            if (alloc1 && StringUtil.areEqual(PssUserOrGroup.getLowerUserName(device2.getAssignedOperator()), PssUserOrGroup.getLowerUserName(device1.getAssignedOperator()))) {
                return 0;
            } else {
                return -1;
            }
        } else if (alloc1 && StringUtil.areEqual(PssUserOrGroup.getLowerUserName(operator.getUsername()), PssUserOrGroup.getLowerUserName(device1.getAssignedOperator()))) {
            return 1;
        }

        return 0;

    }

    /**
     * This is a lower is better test.
     */
    Long getRejectionTimestamp(DeviceController device) {
        // An expired timestamp is also cleared on the device itself, so later reads see none. With
        // now at 10:00 the cutoff is 09:00, so a rejection at 08:59 is dropped and one at exactly
        // 09:00 is kept.
        Long rejectionTimeStamp = device.getLastRfidUserRejectionTime();
        if (rejectionTimeStamp != null) {
            if (rejectionTimeStamp - (now - ONE_HOUR_MS) < 0) {
                // Expired after 1 hour.
                device.setLastRfidUserRejectionTime(null);
                rejectionTimeStamp = null;
            }
        }
        return rejectionTimeStamp;
    }

}
