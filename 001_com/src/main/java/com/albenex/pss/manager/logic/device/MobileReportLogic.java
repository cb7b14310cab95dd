/*
 * Turns location reports from mobile companion devices into current positions and stored geo-fix
 * history for the device controllers of the reporting operator. handleMobileReport is synchronized
 * and keeps one record per mobile device id, so reports are processed one at a time and each
 * mobile keeps its own state. A record remembers the last operator name, the resolved user and the
 * end time of the last stored batch, so successive batches cover adjacent time ranges. For each
 * undocked controller of the user, it sets the current location from the newest fix and merges the
 * batch into the database, committing once for all controllers.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.GeoFix;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentGeoFixWithTimestampAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentMobileReportAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobileReportLogic {
    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final DeviceLogic deviceLogic;

    /**
     * Keyed by mobile device id and only touched inside the synchronized handleMobileReport.
     */
    private final Map<String, MobileDeviceRecord> records = new HashMap<>();

    public MobileReportLogic(DeviceLogic deviceLogic) {
        this.logic = deviceLogic.getLogic();
        this.deviceLogic = deviceLogic;
    }

    public synchronized void handleMobileReport(ExternalAgentMobileReportAdto report) {
        this.records
            .computeIfAbsent(report.deviceId, did -> new MobileDeviceRecord(did))
            .handleReport(report);
    }

    class MobileDeviceRecord {
        private final String mobileDeviceId;
        private String mobileUserName;
        private Date previousEndTime;
        private PssUserOrGroup user;

        public MobileDeviceRecord(String mobileDeviceId) {
            this.mobileDeviceId = mobileDeviceId;
        }

        public void handleReport(ExternalAgentMobileReportAdto report) {
            // The user is looked up again only when the operator name changes. A null or empty
            // name sets the user to null.
            boolean sameUserName = StringUtil.areEqual(report.operatorId, mobileUserName);
            if (!sameUserName) {
                mobileUserName = report.operatorId;

                PssUserOrGroup newUser = null;
                if (!StringUtil.isEmpty(mobileUserName)) {
                    newUser = logic.userAndGroupLogic().findPssUser(mobileUserName, true);
                }
                if (!ObjectUtil.areEqual(newUser, user)) {
                    user = newUser;
                }
            }

            if (report.gpsFixes != null) {
                // Fixes without a timestamp are dropped because they cannot be sorted or placed in
                // the batch range. An all-invalid list becomes null and skips storage.
                report.gpsFixes.removeIf(f -> (f.timestamp == null));
                if (report.gpsFixes.isEmpty()) {
                    report.gpsFixes = null;
                }
            }

            if (report.gpsFixes != null) {
                List<DeviceController> devices;
                // Without a resolved user no device gets updated, but previousEndTime still
                // advances below, so those fixes are not replayed later.
                if (user != null) {
                    devices = deviceLogic.findControllersForOperator(user.getId());
                } else {
                    devices = new ArrayList<>();
                }

                // Docked controllers are left out of both the current location and the stored
                // history.
                devices.removeIf(d -> d.isDocked());

                int numFixes = report.gpsFixes.size();
                // Sorting by timestamp makes index 0 and index numFixes - 1 the two ends of the
                // batch.
                report.gpsFixes.sort((f1, f2) -> DateUtil.compare(f1.timestamp, f2.timestamp));
                Date batchStartTime;
                // The first batch starts at its oldest fix. Later batches start 1 ms after the
                // previous end, so a previous end at 5000 ms gives a start of 5001 ms and ranges
                // do not overlap.
                if (previousEndTime == null) {
                    batchStartTime = previousEndTime = report.gpsFixes.get(0).timestamp;
                } else {
                    batchStartTime = DateUtil.plusMillis(previousEndTime, 1);
                }

                // The last GeoFix determines the most current location
                ExternalAgentGeoFixWithTimestampAdto lastFix = report.gpsFixes.get(numFixes - 1);
                Date batchEndTime = lastFix.timestamp;
                // This may be null, and then the current location is left unchanged while history
                // is still merged.
                GeoFixEntryAdto newLocation = GeoFixEntryAdto.fromExternalAgent(lastFix);
                LOG.info("Mobile record %s %s -> %s %s %s", mobileDeviceId, mobileUserName, user, StringUtil.cList(devices), newLocation);

                try (PssHibernateThreadContext ctxt = logic.getContext()) {
                    for (DeviceController dc: devices) {
                        if (newLocation != null) {
                            dc.setCurrentGeoFix(newLocation, false);
                        }

                        List<GeoFixEntry> geoEntries = new ArrayList<>();
                        for (ExternalAgentGeoFixWithTimestampAdto fix: report.gpsFixes) {
                            // Fixes without coordinates still count toward the batch range but are
                            // not stored.
                            if (fix.lat == null || fix.lng == null) {
                                // no point storing entries with no gps info
                                continue;
                            }
                            GeoFixEntry entry = new GeoFixEntry(GeoFixEntry.GeoLocationSource.MOBILE,
                                    dc.getDevice(),
                                    user,
                                    fix.timestamp,
                                    new GeoFix(fix.lat.doubleValue(), fix.lng.doubleValue(), fix.speed, fix.bearing));
                            geoEntries.add(entry);
                        }

                        // Entries are merged per controller over the whole batch range, even when
                        // geoEntries is empty.
                        ctxt.db.geoFixEntries.mergeEntries(dc.getDevice(), batchStartTime, batchEndTime, geoEntries);
                    }
                    // One commit covers every controller. The try-with-resources closes the
                    // context even when an exception occurs.
                    ctxt.commit();
                }

                // This runs only after a successful commit. A failure leaves previousEndTime
                // unchanged, so the next batch covers that range again.
                previousEndTime = batchEndTime;
            }
        }
    }
}
