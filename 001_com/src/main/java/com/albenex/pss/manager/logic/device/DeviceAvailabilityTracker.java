/*
 * Counts, on each call to collectAvailabilityData, how many connected, docked devices at each
 * location are available, charging, assigned or busy, keeping one sample per location per call.
 * Once the clock passes nextReportTime, saveDeviceAvailabilityHistory marks samples outside the
 * current five-minute window or near a dock controller outage as ignored. It then writes one
 * history row per location under a single commit and prunes old samples, after which the three
 * report times advance together.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.DeviceAvailabilityHistory;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class calculates counts of the number of docked devices per location that are available, busy, assigned,
 * or on charge each sample period to provide historical data about the state of the system.
 */
public class DeviceAvailabilityTracker {
    
    private static final Log LOG = Log.makeLog();

    private static final int INTERVAL = 5; //in min
    private static final int PERIOD = INTERVAL*60; //in sec
    private static final int BLACKOUT_FORWARD = 30;//in sec
    private static final int BLACKOUT_BACKWARD = 60;//in sec

    private final Logic logic;

    /**
     * Samples per location in collection order, which the blackout passes rely on; lists are
     * pruned but never removed, so a location with no recent devices keeps an empty list.
     */
    final Map<AuditLocation, List<AvailabilityTrackerData>> trackerDatasByLocation;
    LocalDateTime nextReportTime;
    LocalDateTime startReportTime;
    LocalDateTime endReportTime;

    public DeviceAvailabilityTracker(Logic logic){
        this.logic = logic;
        nextReportTime = calculateNextReportTime(LocalDateTime.now(ZoneOffset.UTC));
        endReportTime = nextReportTime.minusSeconds(BLACKOUT_BACKWARD);
        startReportTime = endReportTime.minusSeconds(PERIOD);
        trackerDatasByLocation = new HashMap<>();
    }

    private LocalDateTime calculateNextReportTime(LocalDateTime dateTime) {
        // Rounds the minute up to a multiple of five and drops the seconds, and a minute already
        // on a boundary moves to the next one. For 10:07:30 minutes is 10, giving 10:11:00; for
        // 10:10:20 it is 15, giving 10:16:00; minute 58 gives 60, which plusMinutes rolls into the
        // next hour.
        int minutes = (int)Math.ceil(dateTime.getMinute()/((double)INTERVAL))*INTERVAL;
        if (minutes == dateTime.getMinute()) {
            minutes += INTERVAL;
        }
        // The extra 60 seconds lets samples just after the window end be collected before the
        // report, so an outage starting then can still blank the window's last minute.
        return dateTime.truncatedTo(ChronoUnit.HOURS).plusMinutes(minutes).plusSeconds(BLACKOUT_BACKWARD);
    }

    protected void saveDeviceAvailabilityHistory(){
        LOG.trace("Device Availability Save");
        // All locations are saved under one commit, and pruning runs only after that commit
        // returns, so an exception leaves the samples in place.
        try(PssHibernateThreadContext ctxt = logic.getContext()){
            getTrackerDataByLocation().forEach((location, datas) -> {
                invalidateTrackerData(datas);
                var availabilityHistory = constructDeviceAvailabilityHistory(location, datas);
                if (availabilityHistory != null) {
                    ctxt.db.deviceAvailabilities.save(availabilityHistory);
                }
            });
            ctxt.commit();
            this.tidyUpAvailabilityTracker();
        }
    }

    protected void invalidateTrackerData(List<AvailabilityTrackerData> trackerDatas) {
        LocalDateTime invalidTime = null;
        for(AvailabilityTrackerData data : trackerDatas) {
            // Recomputed on every save, because samples retained from the previous window are
            // judged again against the new bounds.
            data.ignoreData = false;

            if(data.timestamp.isBefore(startReportTime) || data.timestamp.isAfter(endReportTime)) {
                data.ignoreData = true;
            }

            if(!data.dcEnabled) {
                invalidTime = data.timestamp;
            }

            // A sample with its dock controller down, and every sample less than 30 seconds after
            // it, is ignored; an outage sample at 10:07:00 blanks 10:07:00 up to but not including
            // 10:07:30.
            if(invalidTime != null && !data.timestamp.isBefore(invalidTime) && data.timestamp.isBefore(invalidTime.plusSeconds(BLACKOUT_FORWARD))){
                data.ignoreData = true;
            }
        }
        for(int i = trackerDatas.size() - 1; i >= 0; i--)
        {
            // second pass runs backwards to also ignore samples taken shortly before a dock controller outage
            AvailabilityTrackerData data = trackerDatas.get(i);
            if(!data.dcEnabled) {
                invalidTime = data.timestamp;
            }

            // Here the range is the 60 seconds up to and including the outage sample: with an
            // outage at 10:07:00, samples after 10:06:00 through 10:07:00 are ignored.
            if(invalidTime != null && !data.timestamp.isAfter(invalidTime) && data.timestamp.isAfter(invalidTime.minusSeconds(BLACKOUT_BACKWARD))){
                data.ignoreData = true;
            }
        }
    }

    /**
     * Builds the history record for a location from its non-ignored samples, or null if there are none.
     * @param location the location the samples belong to
     * @param trackerDatas the samples collected for the location
     */
    protected DeviceAvailabilityHistory constructDeviceAvailabilityHistory(AuditLocation location, List<AvailabilityTrackerData> trackerDatas){
        // Starting at Integer.MAX_VALUE lets the first kept sample set it, so the row stores the
        // lowest available count, while busy, charging and assigned come from the last kept
        // sample; kept counts of 4, 2, 3 store 2.
        int available = Integer.MAX_VALUE;
        DeviceAvailabilityHistory availability = null;
        for(AvailabilityTrackerData x : trackerDatas){
            if(!x.ignoreData) {
                if(availability == null) {
                    availability = new DeviceAvailabilityHistory();
                    availability.setLocationId(location);
                    availability.setTimestamp(Date.from(endReportTime.toInstant(ZoneOffset.UTC)));
                }
                availability.setNumBusy(x.busy);
                availability.setNumCharging(x.charging);
                availability.setNumAssigned(x.assigned);
                if (x.available<available){
                    available = x.available;
                }
            }
        }
        if(availability != null) {
            availability.setNumAvailable(available);
        }
        return availability;
    }

    void tidyUpAvailabilityTracker(){

        // Samples from the last 30 seconds of the window just reported stay, so the next forward
        // pass can still blank early samples of the next window after an outage there. This runs
        // before the window advances, so endReportTime is still the old end.
        LocalDateTime cutOffTime = endReportTime.minusSeconds(BLACKOUT_FORWARD);

        trackerDatasByLocation.forEach((location, devices) -> {
            Iterator<AvailabilityTrackerData> availabilityTrackerIterator = devices.iterator();
            while (availabilityTrackerIterator.hasNext()) {
                var x = availabilityTrackerIterator.next();
                if(x.timestamp.isBefore(cutOffTime)){
                    availabilityTrackerIterator.remove();
                }
            }
        });
    }

    public void collectAvailabilityData(){
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        List<DeviceController> dControllers = logic.deviceLogic().getAllDevices();

        HashMap<AuditLocation, AvailabilityTrackerData> tdata = new HashMap<>();

        dControllers.forEach(device -> {
            // Devices that are disconnected, undocked or without a location are not counted, and a
            // location with no qualifying device gets no sample this call.
            if(!device.isConnected() || !device.isDocked()){
                return;
            }

            AuditLocation  location = device.getAuditLocation();
            if(location != null) {
                // The first qualifying device at a location creates the call's sample, appends it
                // to the location's list and sets dcEnabled from its dock controller; later
                // devices there only add to its counts.
                AvailabilityTrackerData trackerData = tdata.computeIfAbsent(location, (l) -> {
                    var newData =  new AvailabilityTrackerData(location, now, 0, 0, 0, 0, isDeviceLocationConnected(device));
                    var deviceDatas = trackerDatasByLocation.computeIfAbsent(l, (q) -> new ArrayList<AvailabilityTrackerData>());
                    deviceDatas.add(newData);
                    return newData;
                });
                updateTrackerData(trackerData, device);
            }
        });
        if (now.isAfter(nextReportTime)) {
            this.saveDeviceAvailabilityHistory();
            // Derived from the previous report time rather than from now, so reports stay on the
            // five-minute grid.
            nextReportTime = calculateNextReportTime(nextReportTime);
            endReportTime = nextReportTime.minusSeconds(BLACKOUT_BACKWARD);
            startReportTime = endReportTime.minusSeconds(PERIOD);
        }
    }

    private void updateTrackerData(AvailabilityTrackerData trackerData, DeviceController controller) {
        // Each device lands in exactly one bucket: free for touch assign and charged enough is
        // available, free but not charged is charging, otherwise assigned if it has an operator,
        // else busy.
        if(controller.isUnallocatedAvailableForTouchAssignNow()){
            if(controller.getChargeStatus().meetsChargeCriteria()){
                trackerData.available ++;
            }
            else {
                trackerData.charging ++;
            }
        }
        else if(controller.getAssignedOperator() != null) {
            trackerData.assigned++;
        }
        else {
            trackerData.busy++;
        }
    }

    boolean isDeviceLocationConnected(DeviceController controller) {
        AuditLocation location = controller.getAuditLocation();
        // No dock controller id, or an id that finds no controller, counts as enabled; only a
        // known, disconnected controller triggers the blackout.
        if(StringUtil.isEmpty(location.getDockControllerDid())){
            return true;
        }
        DockControllerController dcc = logic.dockControllerLogic().findDockController(location.getDockControllerDid());
        return dcc == null || dcc.isConnected();
    }

    public static class AvailabilityTrackerData{

        public AuditLocation location;
        public LocalDateTime timestamp;
        public int available;
        public int busy;
        public int assigned;
        public int charging;
        public boolean dcEnabled;
        public boolean ignoreData;

        public AvailabilityTrackerData(AuditLocation location, LocalDateTime timestamp, Integer available, Integer busy, Integer assigned, Integer charging, boolean dcEnabled) {
            this.location = location;
            this.timestamp = timestamp;
            this.available = available;
            this.busy = busy;
            this.assigned = assigned;
            this.charging = charging;
            this.dcEnabled = dcEnabled;
            this.ignoreData = false;
        }
    }

    Map<AuditLocation, List<AvailabilityTrackerData>> getTrackerDataByLocation() {
        return trackerDatasByLocation;
    }
}
