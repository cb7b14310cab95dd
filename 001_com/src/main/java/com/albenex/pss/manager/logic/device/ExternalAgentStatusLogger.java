/*
 * Logs status reports from an external agent while holding back repetitive incremental ones.
 * logStatus sorts each report: a single-device report that carries only a location or only an
 * upgrade status goes to that device's DeviceLogState, a single-dock report that carries only an
 * upgrade status goes to its DockLogState, and every other report is logged in full. The
 * per-device and per-dock states live in concurrent maps keyed by did and are created on first
 * use. A task scheduled in the constructor periodically writes out the counts of location updates
 * that have been hidden for too long.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.metadata.JsonElementUtil;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDockAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentStatusAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.UpgradeState;
import com.albenex.pss.manager.webserver.api.external_agent.dto.UpgradeStatusAdto;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.TracingExecutor;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class ExternalAgentStatusLogger {

    private static final Log LOG = Log.makeLog();
    /**
     * Compared with the key set of a serialized device or dock status, so a report matches only
     * when exactly these keys, and no others, are present.
     */
    private static final Set<String> GEO_UPDATE_FIELD_NAMES = CollectionUtil.set("did",
        "geoLocation");
    private static final Set<String> UPGRADE_UPDATE_FIELD_NAMES = CollectionUtil.set("did",
        "upgradeStatus");


    private class DeviceLogState {

        String did;
        /**
         * Despite the name, this is the time the last location line was written; it starts the
         * relog window and becomes null after a flush.
         */
        Instant firstGeoUpdateTime;

        UpgradeState lastUpgradeState;

        // number of hidden updates since first location update
        int hiddenGeoUpdates;

        DeviceLogState(String did) {
            this.did = did;
        }

        public synchronized void logGeoUpdate(ExternalAgentDeviceAdto deviceStatus) {

            Instant now = DateUtil.getInstant();

            // Example with a relog interval of 60 s: updates at 0, 20, 40 and 70 s log at 0, hide
            // 20 and 40 (count 2), then at 70 log the location with hid 2 since the 0 s time and
            // reset. An update at exactly 60 s is still hidden because isAfter is strict.
            if (!limitLocationLogging
                || (firstGeoUpdateTime == null || now.isAfter(
                firstGeoUpdateTime.plusSeconds(deviceLocationRelogSecs)))
            ) {

                if (this.hiddenGeoUpdates == 0) {

                    LOG.info("%s location: %s",
                        did,
                        gson.toJson(deviceStatus.geoLocation));
                } else {

                    LOG.info("%s location: %s (hid %s since %s)",
                        did,
                        gson.toJson(deviceStatus.geoLocation),
                        hiddenGeoUpdates,
                        firstGeoUpdateTime);
                }
                this.firstGeoUpdateTime = now;
                this.hiddenGeoUpdates = 0;
            } else {

                this.hiddenGeoUpdates++;
            }
        }

        public synchronized void logUpgradeUpdate(ExternalAgentDeviceAdto deviceStatus) {

            // Only the state is compared, so while limiting is on, upgrade reports that differ in
            // other fields but keep the same state are not logged.
            if (!limitUpgradeLogging
                || lastUpgradeState != deviceStatus.upgradeStatus.getState()) {

                LOG.info("%s upgrade: %s",
                    did,
                    gson.toJson(deviceStatus.upgradeStatus));
                lastUpgradeState = deviceStatus.upgradeStatus.getState();
            }
        }

        public synchronized void flushLogging(Instant flushIfOlderThan) {

            // hiddenGeoUpdates only grows while firstGeoUpdateTime is set, so the time is non-null
            // here. A null threshold forces the flush, and clearing the time makes the next
            // location update log at once.
            if (hiddenGeoUpdates > 0
                && (flushIfOlderThan == null || firstGeoUpdateTime.isBefore(flushIfOlderThan))) {

                LOG.info("%s location: hid %s since %s",
                    did,
                    hiddenGeoUpdates,
                    firstGeoUpdateTime);
                hiddenGeoUpdates = 0;
                firstGeoUpdateTime = null;
            }
        }

        public synchronized void logNotIncrementalUpgrade() {

            lastUpgradeState = null;
        }
    }

    private class DockLogState {

        String did;
        UpgradeStatusAdto lastUpgradeStatus;

        public DockLogState(String did) {
            this.did = did;
        }

        public void logUpgradeUpdate(ExternalAgentDockAdto dockStatus) {

            // With limiting on, only a status unequal to the stored one gets here. Either way, a
            // status whose flags and stepKey match the stored one is stored but not logged; a
            // first status, or a change to or from null, is logged.
            if (!limitUpgradeLogging
                || !ObjectUtil.areEqual(lastUpgradeStatus, dockStatus.upgradeStatus)) {

                boolean suppressLogging = false;
                UpgradeStatusAdto newUpgradeStatus = dockStatus.upgradeStatus;
                if (lastUpgradeStatus != null && newUpgradeStatus != null
                    && StringUtil.areEqual(lastUpgradeStatus.flags, newUpgradeStatus.flags)
                    && StringUtil.areEqual(lastUpgradeStatus.stepKey, newUpgradeStatus.stepKey)) {
                    suppressLogging = true;
                }
                lastUpgradeStatus = newUpgradeStatus;

                if (!suppressLogging) {
                    LOG.info("%s upgrade: %s",
                        did,
                        gson.toJson(dockStatus.upgradeStatus));
                }
            }
        }
    }

    private final ConcurrentHashMap<String, DeviceLogState> deviceStates = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, DockLogState> dockStates = new ConcurrentHashMap<>();
    private boolean limitLocationLogging;
    private int deviceLocationRelogSecs;
    private int deviceLocationLogFlushSecs;
    private final boolean limitUpgradeLogging;
    private Gson gson;

    ExternalAgentStatusLogger(InitSettings initSettings, TracingExecutor executor) {

        this.limitLocationLogging = initSettings.getLimitDeviceLocationLogging();
        this.deviceLocationRelogSecs = initSettings.getDeviceLocationRelogIntervalSecs();
        this.deviceLocationLogFlushSecs = initSettings.getDeviceLocationLogFlushIntervalSecs();
        this.limitUpgradeLogging = initSettings.getLimitDeviceUpgradeLogging();
        this.gson = MetadataGsonBuilder.createWebApiGson(false);

        int flushCheckIntervalSecs = initSettings.getDeviceLocationFlushCheckSecs();

        // Initial delay and period are both the check interval; with 30 s, the first sweep runs 30
        // s after construction and each later one 30 s after the previous sweep ends.
        executor.scheduleWithFixedDelay(
            "flush-logging",
            () -> {
                flushAllLogging();
            },
            flushCheckIntervalSecs,
            flushCheckIntervalSecs,
            TimeUnit.SECONDS);
    }

    public void flushLogging(String did) {

        DeviceLogState state = deviceStates.get(did);
        if (state != null) {
            state.flushLogging(null);
        }
    }

    private void flushAllLogging() {

        // A device's hidden count is written only if its window started before now minus the flush
        // interval; with 300 s, a window opened at t=0 is flushed by the first sweep after t=300
        // s.
        Instant flushIfOlderThan = DateUtil.getInstant().minusSeconds(deviceLocationLogFlushSecs);

        deviceStates.values().forEach(s -> s.flushLogging(flushIfOlderThan));
    }

    public void logStatus(ExternalAgentStatusAdto status) {

        if (status == null) {
            return;
        }

        // The status is serialized once up front so that the key set of a single entry can be
        // compared with the field name sets.
        JsonObject el = gson.toJsonTree(status).getAsJsonObject();
        boolean noDeviceStatuses =
            (status.deviceStatuses == null || status.deviceStatuses.isEmpty());
        boolean noDockStatuses =
            (status.dockStatuses == null || status.dockStatuses.isEmpty());
        boolean noCommands =
            (status.commandResponses == null || status.commandResponses.isEmpty());

        // check if we have a single device
        if (status.deviceStatuses != null && status.deviceStatuses.size() == 1
            && noDockStatuses) {

            ExternalAgentDeviceAdto deviceStatus = status.deviceStatuses.get(0);

            if (deviceStatus != null) {

                DeviceLogState state =
                    deviceStates.computeIfAbsent(
                        deviceStatus.did,
                        key -> new DeviceLogState(key));

                // Only reports with no command responses and with a sequence number count as
                // incremental and may be throttled.
                if ((status.commandResponses == null || status.commandResponses.isEmpty())
                    && status.lastSequenceNumber != null
                ) {

                    JsonObject deviceStatusJo =
                        el.get("deviceStatuses")
                            .getAsJsonArray().get(0)
                            .getAsJsonObject();

                    // The upgrade check comes first and returns; any other incremental report
                    // clears the stored upgrade state before the location check.
                    if (deviceStatusJo.keySet().equals(UPGRADE_UPDATE_FIELD_NAMES)) {

                        state.logUpgradeUpdate(deviceStatus);
                        return;
                    } else {

                        state.logNotIncrementalUpgrade();
                    }

                    if (deviceStatusJo.keySet().equals(GEO_UPDATE_FIELD_NAMES)) {

                        state.logGeoUpdate(deviceStatus);
                        return;
                    }
                }

                // Any report that is not throttled first flushes the hidden location count, so
                // that line appears before the full status logged below.
                state.flushLogging(null);
            }
        } else if (status.dockStatuses != null && status.dockStatuses.size() == 1
            && noDeviceStatuses && noCommands) {

            ExternalAgentDockAdto dockStatus = status.dockStatuses.get(0);

            if (dockStatus != null) {

                DockLogState state = dockStates
                    .computeIfAbsent(dockStatus.did, key -> new DockLogState(key));

                JsonObject dockStatusJson =
                    el.get("dockStatuses")
                        .getAsJsonArray().get(0)
                        .getAsJsonObject();

                // A dock report with any other keys falls through and is logged in full.
                if (dockStatusJson.keySet().equals(UPGRADE_UPDATE_FIELD_NAMES)) {

                    state.logUpgradeUpdate(dockStatus);
                    return;
                }
            }
        }

        // Reached for reports with several entries, mixed device and dock reports, dock reports
        // with command responses, null entries and any single report that is not incremental.
        LOG.info("status: %s", JsonElementUtil.toString(gson, status));
    }
}
