/*
 * Runs automatic firmware upgrades of dock controllers, limited to a daily time window given in
 * seconds since local midnight. It gives the base class a window check, the per-target upgrade
 * step, a timeout handler and a maximum duration. A check that finds the time outside the window
 * caches that result and schedules a retry at the next window start; the retry clears the cache
 * and calls tryStartNextAutoUpgrade. An upgrade marks the controller as upgrading, asks its
 * external agent to flash the matching image, and reports the result to the controller and to
 * upgradeComplete.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerExternalAgentController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerStatusUpdate;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerTempState;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerUpgradeError;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.DeviceImagesResource;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.TracingExecutor;

import java.util.Calendar;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DcAutoUpgradeManager extends EstateAutoUpgradeManager<DockControllerController> {
    private static final Log LOG = Log.makeLog();

    // 30 minute max dc upgrade time.
    private static final int DC_MAX_UPGRADE_DURATION_SECONDS = 1800;

    private final Logic logic;

    /**
     * Window bounds in seconds of the day; equal values mean there is no restriction.
     */
    private int activeWindowStartTimeSeconds;
    private int activeWindowEndTimeSeconds;
    /**
     * Set while a retry is scheduled, so repeated checks skip the calendar work; cleared by that
     * retry or by a window change.
     */
    private boolean cachedOutsideWindow;

    private ScheduledFuture<?> checkWindowCallback;

    public DcAutoUpgradeManager(final TracingExecutor executor, final Logic logic) {
        // The concurrency limit comes from the init settings and is fixed for this manager, while
        // the window comes from the current settings and can be changed later through
        // updateActiveWindow.
        super(executor, logic.getInitSettings().getMaxSimultaneousDcUpgrades());
        this.logic = logic;

        // Load the initial configuration
        final SettingsController settings = logic.getSettings();
        this.activeWindowStartTimeSeconds = settings.getDcAutoUpgradeWindowStartTime();
        this.activeWindowEndTimeSeconds = settings.getDcAutoUpgradeWindowEndTime();
    }

    public void updateActiveWindow(final int startTime, final int endTime) {
        synchronized (mutex) {
            // End current callback
            if (activeWindowStartTimeSeconds != startTime || activeWindowEndTimeSeconds != endTime) {
                if (checkWindowCallback != null) {
                    checkWindowCallback.cancel(false);
                    checkWindowCallback = null;
                    cachedOutsideWindow = false;
                }
                activeWindowStartTimeSeconds = startTime;
                activeWindowEndTimeSeconds = endTime;
            }
        }
    }

    private boolean isInWindow(final long time) {
        // If already known to be outside the window, do not recheck until the
        // scheduled retry.
        if (cachedOutsideWindow) {
            if (OsUtil.RUNNING_IN_JUNIT) {
                LOG.info("System is not in upgrade window based on previous check");
            }
            return false;
        }

        // Calendar uses the default time zone, so the result is local wall-clock time; for example
        // 02:30:15 gives 2*3600+30*60+15 = 9015.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        final int secondOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60
                + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);

        final int secondsUntilNextWindow = secondsUntilNextWindow(secondOfDay, activeWindowStartTimeSeconds,
                activeWindowEndTimeSeconds);

        if (secondsUntilNextWindow == 0) {
            return true;
        }

        // Outside the window: caches that result and schedules a retry for the moment the window
        // next opens.
        outsideWindow(secondsUntilNextWindow);
        return false;
    }

    /**
     * Get time that we will enter the auto upgrade window after the current
     * time.
     */
    public static int secondsUntilNextWindow(final int secondOfDay, final int startOfWindow,
            final int endOfWindow) {
        // Same end and start time therefore no time range.
        if (startOfWindow == endOfWindow) {
            return 0;
        }

        // For an overnight window such as 22:00 to 06:00 (79200 to 21600), the end moves to
        // 108000, and times before the start move one day forward. So 03:00 (10800) becomes 97200,
        // which lies inside the window.
        final int dayInSeconds = 24 * 60 * 60;

        // Support overnight window
        final boolean isOvernight = endOfWindow < startOfWindow;
        final int normalizedEndOfWindow = isOvernight ? endOfWindow + dayInSeconds : endOfWindow;
        final int adjustedSecondOfDay = secondOfDay < startOfWindow && isOvernight ? secondOfDay + dayInSeconds
                : secondOfDay;

        // Both bounds are inclusive.
        final boolean isInWindow = adjustedSecondOfDay >= startOfWindow
                && adjustedSecondOfDay <= normalizedEndOfWindow;

        if (isInWindow) {
            return 0;
        }

        // Before current window
        if (adjustedSecondOfDay < startOfWindow) {
            // Only a same-day window can reach this branch, because shifted overnight times are
            // always past the start; for example window 7200..14400 at 3600 returns 3600.
            return startOfWindow - adjustedSecondOfDay;
        } else {
            // After current window, therefore until the start of the next
            // window.
            return startOfWindow + dayInSeconds - adjustedSecondOfDay;
        }
    }

    /**
     * Mark the auto upgrade as being outside of the window for the specified
     * number of seconds before trying again.
     */
    private void outsideWindow(final int secondsFor) {
        if (OsUtil.RUNNING_IN_JUNIT) {
            LOG.info("System is outside upgrade window for another %s seconds", secondsFor);
        }
        cachedOutsideWindow = true;
        // The handle is kept so that updateActiveWindow can cancel it. The cache is cleared before
        // tryStartNextAutoUpgrade, so that call checks the window again.
        checkWindowCallback = executor.schedule("retry-upgrade-in-window", () -> {
            cachedOutsideWindow = false;
            tryStartNextAutoUpgrade();
        }, secondsFor, TimeUnit.SECONDS);
    }

    @Override
    protected void doAutoUpgrade(final DockControllerController target) {
        // Safety check
        if (!target.isConnected() || !target.isUpgradeSupported()) {
            upgradeComplete(target.getDid());
            return;
        }

        try {
            // Chooses the image for the controller's hardware revision and its extra revisions;
            // any failure here falls to the catch below.
            final DeviceImage upgradeImage = logic.dockControllerLogic().getDockControllerImageForRevision(
                    target.getHardwareRevision(), target.getUpgradeExtraHwRevs());

            final DeviceImageFile imageFile = DeviceImagesResource.getDeviceImageFile(logic,
                    upgradeImage.getId());
            logic.auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession(),
                    AuditTemplateType.DEVICE_UPGRADE_DOCK_CONTROLLER_AUTO,
                    target, imageFile.getAuditLogDescription());

            final DockControllerStatusUpdate update = new DockControllerStatusUpdate(target.getDid());
            update.setTempState(DockControllerTempState.UPGRADING);
            // The controller is marked as upgrading before the firmware request goes out.
            target.update(update, true);

            final DockControllerExternalAgentController agent = target.getAgent();

            // Without an external agent the upgrade ends as DeviceNotReady.
            if (agent == null) {
                LOG.error("Non agent mode upgrade is unsupported");
                target.autoUpgradeComplete(DockControllerUpgradeError.DeviceNotReady.name());
                upgradeComplete(target.getDid());
            } else {
                // Completion is asynchronous: the callback passes the error's name, or null on
                // success, then calls upgradeComplete for the did it was given.
                agent.requestFirmwareUpdate(target.getDid(), imageFile, (did, error) -> {
                    target.autoUpgradeComplete(error == null ? null : error.name());
                    upgradeComplete(did);
                });
            }

            // Log if the auto upgrade fails.
        } catch (final Throwable t) {
            // Any throwable from lookup, audit or request is reported as a generic failure and
            // still calls upgradeComplete.
            LOG.error(t, "Failed to complete auto upgrade for dock controller: %s", target.getDid());
            target.autoUpgradeComplete("unknown error");
            upgradeComplete(target.getDid());
        }
    }

    @Override
    protected void upgradeTimedOut(final DockControllerController target) {
        // Only the controller is told here; this method does not call upgradeComplete.
        target.autoUpgradeComplete("timed out");
    }

    @Override
    protected boolean canUpgradeNow() {
        return isInWindow(DateUtil.currentTimeMillis());
    }

    @Override
    protected int getMaximumUpgradeDurationSeconds() {
        // 1800 seconds, or 30 minutes, for every dock controller upgrade.
        return DC_MAX_UPGRADE_DURATION_SECONDS;
    }

}
