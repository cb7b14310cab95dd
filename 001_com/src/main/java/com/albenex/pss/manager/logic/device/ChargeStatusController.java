/*
 * Derives a device's simple web charge status from battery reports, a bad-battery battery id, dock
 * location and an optional remote status, and answers whether the battery meets the charge
 * criteria. Each setter stores its input, feeds the charge history where battery, dock or
 * bad-battery state changed, then calls updateStatus. updateStatus picks the status in this order:
 * remote status, then bad battery, then the history state combined with per-dock or global
 * criteria. While a minimum charge time is still running, updateStatus schedules a re-evaluation
 * for the moment it elapses, and a change found then is reported through the callback on the
 * executor.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.json.BatteryStatus;
import com.albenex.pss.manager.json.ChargedStatus;
import com.albenex.pss.manager.json.ChargerStatus;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.model.TouchAssignChargeCriteria;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.TracingExecutor;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public class ChargeStatusController {

    /**
     * Sentinel for "no status"; a null report is replaced by it, so batteryStatus itself is never
     * null.
     */
    private static final BatteryStatus UNKNOWN = new BatteryStatus(ChargerStatus.unknown);
    private static final long MS_PER_MINUTE = 60 * 1000;

    private final Supplier<TouchAssignChargeCriteria> globalCriteria;
    private final Runnable statusSpontaneouslyChanged;
    private final TracingExecutor executor;

    private BatteryStatus batteryStatus = UNKNOWN;
    /**
     * Keeps the latest report other than UNKNOWN, so it survives later unknown reports.
     */
    private BatteryStatus lastKnownBatteryStatus = UNKNOWN;
    private boolean badBattery;
    private ChargeHistoryController chargeHistory = new ChargeHistoryController();
    private boolean docked;
    private DockControllerController dockController;
    /**
     * When non-null this overrides all locally derived status in updateStatus.
     */
    private BatteryStatus.SimpleWebChargeStatus remoteStatus;

    /**
     * Set by updateStatus only when the history state is CHARGING or NOT_CHARGING_DOCKED and the
     * criteria are not yet met; it is null for every other status.
     */
    private ChargeCriteriaResult failedCriteriaResult;

    private BatteryStatus.SimpleWebChargeStatus status = BatteryStatus.SimpleWebChargeStatus.NotCharging;

    /**
     * Epoch millis at which the current minimum charge time is met, or 0 when no re-evaluation is
     * scheduled; compared against each new value to decide whether to reschedule.
     */
    private long criteriaChangeTime;
    private ScheduledFuture<?> criteriaChangeTask;

    /**
     * The executor and the callback may be null; scheduling and spontaneous notification are then
     * skipped.
     */
    public ChargeStatusController(Supplier<TouchAssignChargeCriteria> globalCriteria,
                                  Runnable statusSpontaneouslyChanged, TracingExecutor executor) {

        this.globalCriteria = globalCriteria;
        this.statusSpontaneouslyChanged = statusSpontaneouslyChanged;
        this.executor = executor;
    }

    /**
     * Returns true if either the percentage or the simple status changed, so a percentage-only
     * update from 40 to 41 still reports a change. An equal report returns false without touching
     * history or status.
     */
    public synchronized boolean setBatteryStatus(BatteryStatus newStatus) {

        if(newStatus == null) {
            newStatus = UNKNOWN;
        }

        if(ObjectUtil.areEqual(batteryStatus, newStatus)) {
            return false;
        }

        // Remember the most recent status that isn't unknown
        if(!UNKNOWN.equals(newStatus)) {
            lastKnownBatteryStatus = newStatus;
        }

        // A change in percentage is reported even if the simple status hasn't changed
        boolean batteryChargePercentChanged = batteryStatus.getPercentage() != newStatus.getPercentage();

        batteryStatus = newStatus;
        chargeHistory.update(batteryStatus, docked, badBattery);

        boolean simpleStatusChanged = updateStatus();

        return batteryChargePercentChanged || simpleStatusChanged;
    }

    public synchronized void setBatteryId(String batteryId) {

        // Only a battery id exactly equal to "*BB*" marks the battery bad; any other id, including
        // null, clears the flag.
        boolean badBattery = "*BB*".equals(batteryId);

        if(badBattery == this.badBattery) {
            return;
        }

        this.badBattery = badBattery;
        chargeHistory.update(batteryStatus, docked, badBattery);
        updateStatus();
    }

    public synchronized boolean setLocation(boolean docked, DockControllerController dockController, boolean clearRemoteStatus) {

        // Nothing changes when docked state and dock controller (compared by identity) are
        // unchanged and either no clearing was asked for or the remote status is already null.
        if(this.docked == docked && dockController == this.dockController &&
                (!clearRemoteStatus || remoteStatus == null)) {
            return false;
        }

        this.docked = docked;
        this.dockController = dockController;
        chargeHistory.update(batteryStatus, docked, badBattery);

        if(clearRemoteStatus) {
            remoteStatus = null;
        }

        return updateStatus();
    }

    /**
     * No equality short-cut: every call re-runs updateStatus, which also re-checks criteria
     * timing.
     */
    public synchronized boolean setRemoteStatus(BatteryStatus.SimpleWebChargeStatus remoteStatus) {

        this.remoteStatus = remoteStatus;

        return updateStatus();
    }

    public BatteryStatus.SimpleWebChargeStatus getRemoteStatus() {

        return remoteStatus;
    }

    /**
     * Re-evaluates only while docked and not Charged; the Charged status comes from the charge
     * history without consulting criteria. A resulting change is reported through the callback on
     * the executor.
     */
    public void chargeCriteriaChanged() {

        if(docked && status != BatteryStatus.SimpleWebChargeStatus.Charged) {
            asyncUpdateStatus();
        }
    }

    public BatteryStatus.SimpleWebChargeStatus getSimpleWebStatus() {

        return status;
    }

    public boolean isBatteryCharged() {

        BatteryStatus.SimpleWebChargeStatus status = this.status;
        return status == BatteryStatus.SimpleWebChargeStatus.Charged;
    }

    public ChargedStatus getChargedStatus() {

        return batteryStatus == null ? null : batteryStatus.getChargedStatus();
    }

    public long getChargeStartTime() {

        return chargeHistory.getChargeStartTime();
    }

    public long getChargeCompleteTime() {

        return chargeHistory.getChargeCompleteTime();
    }

    /**
     * Returns true for the same statuses for which checkMeetsChargeCriteria returns MET.
     */
    public boolean meetsChargeCriteria() {

        switch (status) {
            case Charged:
            case ChargingReady:
            case NotChargingDockedReady:
            case OldSite:
                return true;
            default:
                return false;
        }
    }

    public synchronized ChargeCriteriaResult checkMeetsChargeCriteria() {

        switch (status) {
            case Charged:
            case ChargingReady:
            case NotChargingDockedReady:
            case OldSite:
                return ChargeCriteriaResult.MET;
            case ChargingNotReady:
            case NotChargingDockedNotReady:
                // Returns null when the not-ready status came from a remote status, since no
                // failure result is computed in that branch.
                return failedCriteriaResult;
            case BadBattery:
                return ChargeCriteriaResult.BAD_BATTERY;
            default:
                return ChargeCriteriaResult.NOT_CHARGING;
        }
    }

    /**
     * Runs updateStatus under the lock and, if the status changed, hands the callback to the
     * executor instead of running it on this thread.
     */
    private synchronized void asyncUpdateStatus() {

        if (updateStatus() && executor != null && statusSpontaneouslyChanged != null) {
            executor.execute("update-charge-status", statusSpontaneouslyChanged);
        }
    }

    /**
     * Callers must hold the instance lock. Returns true only if the simple status changed; the
     * failure result is replaced on every call, even when the status stays the same.
     */
    private boolean updateStatus() {

        ChargeCriteriaResult newFailedCriteriaResult = null;
        long newCriteriaMetTime = 0;
        long now = 0;

        BatteryStatus.SimpleWebChargeStatus newStatus;

        if (remoteStatus != null) {
            newStatus = remoteStatus;

        } else if (badBattery) {
            newStatus = BatteryStatus.SimpleWebChargeStatus.BadBattery;

        } else {

            ChargeHistoryController.ChargeHistoryControllerState state = chargeHistory.getState();

            switch (chargeHistory.getState()) {
                case CHARGED:
                    newStatus = BatteryStatus.SimpleWebChargeStatus.Charged;
                    break;

                case CHARGING:
                case NOT_CHARGING_DOCKED:

                    TouchAssignChargeCriteria chargeCriteria = getCriteria();
                    // With a full charge required, a charging or docked battery never becomes
                    // Ready here; only the CHARGED history state leads to a met result.
                    if (chargeCriteria.fullChargeRequired) {
                        newStatus = (state == ChargeHistoryController.ChargeHistoryControllerState.CHARGING
                                ? BatteryStatus.SimpleWebChargeStatus.ChargingNotReady
                                : BatteryStatus.SimpleWebChargeStatus.NotChargingDockedNotReady);
                        newFailedCriteriaResult = ChargeCriteriaResult.needsFullBattery(chargeHistory.getChargeStartTime());
                    } else {
                        long chargeStartTime = chargeHistory.getChargeStartTime();
                        // Clamping now to the charge start keeps the later delay from exceeding
                        // the minimum charge time if the clock reads earlier than the start.
                        now = Math.max(chargeStartTime, DateUtil.currentTimeMillis());
                        // Example: start 1,000,000 ms with a 30 minute minimum gives a met time of
                        // 1,000,000 + 30 × 60,000 = 2,800,000 ms.
                        newCriteriaMetTime = chargeStartTime + chargeCriteria.minChargeTimeMins * MS_PER_MINUTE;

                        if (now < newCriteriaMetTime) {
                            newStatus = (state == ChargeHistoryController.ChargeHistoryControllerState.CHARGING
                                    ? BatteryStatus.SimpleWebChargeStatus.ChargingNotReady
                                    : BatteryStatus.SimpleWebChargeStatus.NotChargingDockedNotReady);
                            newFailedCriteriaResult = ChargeCriteriaResult.needsCharging(chargeCriteria.minChargeTimeMins,
                                    chargeStartTime);
                        } else {
                            newStatus = (state == ChargeHistoryController.ChargeHistoryControllerState.CHARGING
                                    ? BatteryStatus.SimpleWebChargeStatus.ChargingReady
                                    : BatteryStatus.SimpleWebChargeStatus.NotChargingDockedReady);
                            // Reset to 0 so any pending re-evaluation is cancelled below once the
                            // criteria are met.
                            newCriteriaMetTime = 0;
                        }
                    }
                    break;

                default:
                    newStatus = BatteryStatus.SimpleWebChargeStatus.NotCharging;
                    break;
            }
        }

        // If the criteria will be met in the future, schedule a re-evaluation of the status for that time.
        // Any previously scheduled task is cancelled when that time changes.
        if (criteriaChangeTime != newCriteriaMetTime) {

            criteriaChangeTime = newCriteriaMetTime;

            if (criteriaChangeTask != null) {
                criteriaChangeTask.cancel(false);
                criteriaChangeTask = null;
            }

            if (newCriteriaMetTime != 0 && executor != null) {
                // The extra millisecond makes the re-run see now at or past the met time, so it
                // yields Ready. Example: met time 2,800,000 and now 1,600,000 give a delay of
                // 1,200,001 ms.
                long msToChange = (1 + newCriteriaMetTime) - now;
                criteriaChangeTask = executor.schedule("charge-criteria-met", () -> {
                    // Clearing the stored time before re-evaluating lets updateStatus schedule
                    // again even if it computes the same met time.
                    criteriaChangeTask = null;
                    criteriaChangeTime = 0;
                    asyncUpdateStatus();
                }, msToChange, TimeUnit.MILLISECONDS);
            }
        }

        boolean statusChange = (status != newStatus);
        status = newStatus;
        failedCriteriaResult = newFailedCriteriaResult;
        return statusChange;
    }

    private TouchAssignChargeCriteria getCriteria() {

        // Read once into a local so the null check and the calls use the same controller.
        DockControllerController dc = dockController;
        // A dock controller's own criteria apply only when it does not use default device
        // settings; otherwise the global supplier is used.
        if (dc != null && !dc.useDefaultDeviceSettings()) {
            return dc.getTouchAssignChargeCriteria();
        }
        return globalCriteria.get();
    }

    public BatteryStatus getCurrentBatteryStatus() { return batteryStatus; }

    public BatteryStatus getLastKnownBatteryStatus() { return lastKnownBatteryStatus; }
}
