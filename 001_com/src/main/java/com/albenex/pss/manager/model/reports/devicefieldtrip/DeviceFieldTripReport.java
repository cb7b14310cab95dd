/*
 * Rebuilds device field trips, from an undock to a later ending event, using audit entries in a
 * date range. runReport streams the entries: undock events go to startFieldTrip, dock, delete,
 * force-unassign and reset go to endFieldTrip, and unassigned undocks only mark the device as
 * seen. After each routed entry, trips that have an end date move into finalTripRows. When the
 * stream ends, open trips are appended unfinished. Trips shorter than the configured minimum are
 * discarded when they end, if they were started by a permanent undock or belong to a V700 device.
 */
package com.albenex.pss.manager.model.reports.devicefieldtrip;

import com.albenex.pss.manager.db.dao.AuditEntryDao;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.DateUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceFieldTripReport {
  private final Logic logic;
  private final AuditEntryDao auditEntryDao;
  private final Date reportStartDate;
  private final Date reportEndDate;
  /**
   * Open trip per device. A row leaves this map when it ends, or when it is discarded as too
   * short.
   */
  private Map<Device, DeviceFieldTripRow> tripRowByDevice;
  /**
   * The result list. runReport returns this same list, not a copy.
   */
  private List<DeviceFieldTripRow> finalTripRows;

  /**
   * Devices already seen in the stream. For these, an end event never searches the database for an
   * earlier start.
   */
  private Set<Device> devicesHandled;

  public DeviceFieldTripReport(Logic logic, AuditEntryDao auditEntryDao, Date startDate, Date endDate) {
    this.logic = logic;
    this.auditEntryDao = auditEntryDao;
    reportStartDate = startDate;
    reportEndDate = endDate;
    tripRowByDevice = new HashMap<>();
    finalTripRows = new ArrayList<DeviceFieldTripRow>();
    devicesHandled = new HashSet<>();
  }

  List<DeviceFieldTripRow> runReport() {
    auditEntryDao.getDeviceFieldTripEntries(reportStartDate, reportEndDate, new QueryResultProcessor<AuditEntry>() {

      @Override
      public void process(AuditEntry result) {

        switch (result.getEventType()) {
        case DEVICE_UNDOCK_POOL:
        case DEVICE_UNDOCK_MASS:
        case DEVICE_UNDOCK_ALLOCATED:
        case DEVICE_UNDOCK_MANUAL:
        case DEVICE_UNDOCK_PERMANENT:
          startFieldTrip(result);
          break;
        case DEVICE_DOCK:
        case DEVICE_DELETE:
        case DEVICE_FORCE_UNASSIGN:
        case DEVICE_RESET:
          endFieldTrip(result);
          break;
        case DEVICE_UNDOCK_UNASSIGNED:
        case DEVICE_UNDOCK_UNASSIGNED_ALLOCATED:
          // These undocks start no trip. Marking the device stops a later end event from looking
          // back for a start before the report.
          devicesHandled.add(result.getAffectedDevice());
          break;
        default:
          // Not a field trip event
          return;
        }
        // Reached only for routed event types, because the default branch returns early. Moving
        // ended trips out here means the device's next undock starts a fresh row.
        finishCompletedReports();
      }
    });

    completeReport();

    return finalTripRows;
  }

  void startFieldTrip(AuditEntry entry) {
    devicesHandled.add(entry.getAffectedDevice());

    // A second undock with no end in between reuses the open row. The null checks below keep the
    // first undock's start details, but any permanent undock in the run sets the flag.
    tripRowByDevice.computeIfAbsent(entry.getAffectedDevice(), (x) -> new DeviceFieldTripRow());

    DeviceFieldTripRow tripRow = tripRowByDevice.get(entry.getAffectedDevice());
    if (entry.getEventType() == AuditEntry.EventType.DEVICE_UNDOCK_PERMANENT) {
      tripRow.startedByDeviceUndockPermanent = true;
    }

    if (tripRow.username == null && entry.getAffectedUser() != null) {
      tripRow.username = entry.getAffectedUser().getUserName();
    }

    if (tripRow.startBasestationId == null && entry.getBasestation() != null) {
      tripRow.startBasestationId = entry.getBasestation().getId();
    }

    if (tripRow.startLocationId == null && entry.getLocation() != null) {
      tripRow.startLocationId = entry.getLocation().getId();
    }

    if (tripRow.startDate == null) {
      tripRow.startDate = entry.getTimestamp();
    }

    if (tripRow.badgeId == null && entry.getAffectedDevice() != null) {
      tripRow.badgeId = entry.getAffectedDevice().getShortId();
    }
  }

  void endFieldTrip(AuditEntry entry) {
    // Only a device's first event in the stream, with no open row, triggers the lookback. This
    // catches trips that began before reportStartDate.
    if (!devicesHandled.contains(entry.getAffectedDevice()) && !tripRowByDevice.containsKey(entry.getAffectedDevice())) {
      // We have not started a field trip for this device in our result set.
      // Search the database to see if there is a corresponding field trip start event
      AuditEntry lastFieldTripEntry = auditEntryDao.getDeviceFieldTripStart(entry.getAffectedDevice(), entry.getTimestamp());
      if (lastFieldTripEntry != null) {
        switch (lastFieldTripEntry.getEventType()) {
        case DEVICE_UNDOCK_POOL:
        case DEVICE_UNDOCK_MASS:
        case DEVICE_UNDOCK_ALLOCATED:
        case DEVICE_UNDOCK_MANUAL:
        case DEVICE_UNDOCK_PERMANENT:
          startFieldTrip(lastFieldTripEntry);
          break;
        // The latest earlier field-trip entry is not an undock, so the device was not out, and
        // this end event adds no row.
        default:
          // last field trip event is not a field trip undock so not an unhandled field trip
          devicesHandled.add(entry.getAffectedDevice());
          return;
        }
      }
    }

    devicesHandled.add(entry.getAffectedDevice());
    // The row is null when the lookback found no earlier entry, or when the device's trip was
    // already ended or discarded.
    DeviceFieldTripRow tripRow = tripRowByDevice.get(entry.getAffectedDevice());
    if (tripRow == null) {
      return;
    }

    // && binds tighter than ||, so either short-trip test drops the trip. With a 10-minute
    // minimum, a permanent undock at 09:00 and a dock at 09:08 give 8 minutes, and no row is
    // produced.
    if (tripRow.startedByDeviceUndockPermanent && !undockPermanentReachesMinimumLength(tripRow.startDate, entry.getTimestamp()) ||
        entry.getAffectedDevice().getDeviceType() == AuditDeviceType.V700 && !v700UndockReachesMinimumLength(tripRow.startDate, entry.getTimestamp())) {
      tripRowByDevice.remove(entry.getAffectedDevice());
      return;
    }

    if (tripRow.username == null && entry.getAffectedUser() != null) {
      tripRow.username = entry.getAffectedUser().getUserName();
    }

    if (tripRow.endBasestationId == null && entry.getBasestation() != null) {
      tripRow.endBasestationId = entry.getBasestation().getId();
    }

    if (tripRow.endLocationId == null && entry.getLocation() != null) {
      tripRow.endLocationId = entry.getLocation().getId();
    }

    // The end fields are set only once, and finishCompletedReports then removes the row. Later end
    // events for the device therefore find no row.
    if (tripRow.endDate == null) {
      tripRow.endDate = entry.getTimestamp();
    }

    if (tripRow.badgeId == null && entry.getAffectedDevice() != null) {
      tripRow.badgeId = entry.getAffectedDevice().getShortId();
    }

    if (tripRow.duration == null) {
      tripRow.duration = durationString(tripRow.startDate, tripRow.endDate);
    }
  }

  void finishCompletedReports() {
    Iterator<DeviceFieldTripRow> tripIterator = tripRowByDevice.values().iterator();
    while (tripIterator.hasNext()) {
      DeviceFieldTripRow trip = tripIterator.next();
      // A trip counts as finished once it has an end date, whether or not the end event had a
      // basestation.
      if (trip.endDate != null) {
        finalTripRows.add(trip);
        tripIterator.remove();
      }
    }
  }

  boolean undockPermanentReachesMinimumLength(Date start, Date end) {
    // Integer division truncates, so 599 seconds counts as 9 minutes.
    long durationMinutes = DateUtil.secondsElapsed(start, end) / 60;
    return durationMinutes >= logic.getInitSettings().getDeviceUndockPermanentMinimumTripLengthMins();
  }

  boolean v700UndockReachesMinimumLength(Date start, Date end) {
    long durationMinutes = DateUtil.secondsElapsed(start, end) / 60;
    return durationMinutes >= logic.getInitSettings().getV700MinimumTripLengthMins();
  }

  /**
   * Formats the elapsed time as hours, minutes and seconds. For 3725 s: hours 1, minutes 62-60=2,
   * seconds 3725-3600-120=5, giving "01:02:05". Hours are not wrapped at 24, so 90000 s gives
   * "25:00:00".
   */
  String durationString(Date start, Date end) {
    long durationSeconds = DateUtil.secondsElapsed(start, end);

    Duration dur = Duration.ofSeconds(durationSeconds);
    long hours = dur.toHours();
    long minutes = dur.toMinutes() - (hours * 60);
    long seconds = dur.getSeconds() - (hours * 60 * 60) - (minutes * 60);

    return String.format("%02d:%02d:%02d", hours, minutes, seconds);
  }

  /**
   * Open trips keep a null endDate and duration. They come from HashMap values, so their order in
   * the result is unspecified.
   */
  void completeReport() {
    // Add any still in progress trips to the final list
    Iterator<DeviceFieldTripRow> tripIterator = tripRowByDevice.values().iterator();
    while (tripIterator.hasNext()) {
      DeviceFieldTripRow tripRow = tripIterator.next();
      finalTripRows.add(tripRow);
    }
  }

  /**
   * A non-static inner class, so each row keeps a reference to its report. Start fields are filled
   * by startFieldTrip, and end fields plus duration by endFieldTrip.
   */
  public class DeviceFieldTripRow {
    public String username;
    public Long startBasestationId;
    public Long endBasestationId;
    public Long startLocationId;
    public Long endLocationId;
    public String badgeId;
    public Date startDate;
    public Date endDate;
    public String duration;
    public boolean startedByDeviceUndockPermanent;
  }
}
