/*
 * Produces assignment report rows by replaying device audit events in one pass. runReport hands
 * this object to the DAO twice: first to gather in-field events, which addDeviceInFieldEvent
 * queues, then to stream events through nextReportRow. Each event updates its device's
 * DeviceTrack. An in-field event inside the period opens a DeviceReport, which is then completed
 * by a later at-base event (end date) and a location event (end location). Reports leave a FIFO
 * queue only from its head once ready, so rows come out in the order they were opened. Whatever is
 * left at the end is flushed, ready or not.
 */
package com.albenex.pss.manager.model.reports.userassignment;

import com.albenex.pss.manager.db.dao.AuditEntryDao;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;

/**
 * Builds a report of device assignments from audit events. Each 'in field'
 * event within the report period starts a report row, which is completed by
 * later 'at base' and location events for the same device.
 */
public class AssignmentReport {
   /**
    * Marks an id that is known to be absent, as opposed to null, which means not yet known. The
    * DeviceReport accessors turn it back into null for output.
    */
   static final Number NULL_ID = Integer.MAX_VALUE;

   // Pending in-field events, consumed as the event stream passes their timestamps.
   private final LinkedList<DeviceEvent> devicesInField = new LinkedList<>();
   // Per-device tracking state, keyed by device id.
   private final HashMap<Long, DeviceTrack> deviceTracks = new HashMap<>();
   /**
    * Per device, the reports still waiting for an end location; each is removed once it is ready.
    */
   private final HashMap<Long, LinkedList<DeviceReport>> wantsLocationDeviceReports = new HashMap<>();
   /**
    * Rows are emitted only from the head, so a report that is not yet ready holds back every
    * report queued after it.
    */
   private final LinkedList<DeviceReport> reportQueue = new LinkedList<>();
   private final AuditEntryDao auditEntryDao;
   //report's start and end date, as provided by the user.
   public final Date reportStartDate;
   public final Date reportEndDate;
   private final QueryResultProcessor<AssignmentReportRow> consumer;

   /**
    * Report which lists device assignments between the given server-local
    * dates, both inclusive.
    */
   public AssignmentReport(AuditEntryDao auditEntryDao, LocalDate startServerLocal, LocalDate endServerLocal, QueryResultProcessor<AssignmentReportRow> consumer) {
      this.auditEntryDao = auditEntryDao;
      // Set report filter dates in general java.util.Date(s)
      reportStartDate = DateUtil.fromServerLocalDate(startServerLocal);
      // Need to adjust the end date as local to the server so that we capture all
      // events that occurred *during* this day.
      reportEndDate = DateUtil.fromServerLocalDate(endServerLocal.plusDays(1));
      this.consumer = consumer;
   }

   /**
    * The order matters: in-field events must be queued before the stream starts, so that
    * addAnyDeviceStillInFieldEvents can merge them by timestamp. The final cleanup then emits
    * everything left over.
    */
   public void runReport() {
      // Collect the device in-field events.
      auditEntryDao.getAssignmentReportDeviceInFieldEvents(this);
      auditEntryDao.iterateAssignmentReportRows(this);
      cleanupOutstandingDeviceReports(reportEndDate, consumer);
   }

   /**
    * Process the next event. Returns true once all queued reports have been
    * written and the event lies after the report end date.
    */
   public boolean nextReportRow(DeviceEvent nextModelObject) {
      // An in-field event that opened no report skips the flush for this step.
      if (processEvent(nextModelObject)) {
         return false;
      }
      while (!reportQueue.isEmpty() && reportQueue.peek().isReady()) {
         consumer.process(reportQueue.pop().reportRow());
      }
      // Returns true only when nothing is queued and the event lies past the period end.
      return reportQueue.isEmpty() && nextModelObject.timestamp.after(reportEndDate);
   }

   /**
    * Returns true only for an in-field event that opened no report. The track is updated first so
    * that this event's own data feeds populateReport. Pending in-field events at or before this
    * timestamp are queued ahead of any report this event opens.
    */
   private boolean processEvent(DeviceEvent event) {
      Long deviceId = event.deviceId();
      DeviceTrack deviceTrack = deviceTracks.computeIfAbsent(deviceId, (d) -> new DeviceTrack(event.deviceId));
      deviceTrack.update(event);
      LinkedList<DeviceReport> locationReports = wantsLocationDeviceReports.computeIfAbsent(deviceId, (d) -> new LinkedList<>());
      addAnyDeviceStillInFieldEvents(event);
      if (event.isInFieldEvent()) {
         DeviceReport deviceReport = processInFieldEvent(event, deviceTrack, locationReports);
         if (deviceReport == null) {
            return true;
         }
      } else if (event.isLocationEvent()) {
         processLocationEvent(event, locationReports);
      }
      return false;
   }

   /**
    * Gives every waiting report without an end location this event's location, using NULL_ID when
    * the event has none. Because endLocationId() reads NULL_ID as null, a report given NULL_ID is
    * overwritten by the next location event. Reports that are then ready, meaning they also have
    * an end date, drop out of the list.
    */
   private void processLocationEvent(DeviceEvent event, LinkedList<DeviceReport> locationReports) {
      Number locationId = event.locationId != null ? event.locationId : NULL_ID;
      for (Iterator<DeviceReport> it = locationReports.iterator(); it.hasNext();) {
         DeviceReport next = it.next();
         if (next.endLocationId() == null) {
            next.endLocationId = locationId;
         }
         if (next.isReady()) {
            it.remove();
         }
      }
   }

   private DeviceReport processInFieldEvent(DeviceEvent event, DeviceTrack deviceTrack, LinkedList<DeviceReport> locationReports) {
      // Both bounds are inclusive: only timestamps strictly before the start or strictly after the
      // end are rejected.
      if (event.timestamp.before(reportStartDate) || event.timestamp.after(reportEndDate)) {
         return null;
      }
      DeviceReport deviceReport = new DeviceReport(event);
      if (deviceTrack.currentReport != null) {
         // A trip is already open for this device; ignore this event.
        return null;
      } else {
         // The trip start is set before the report is attached, so setTripStartTimestamp can
         // discard an older at-base event and promote an earlier ending event to the starting
         // event.
         deviceTrack.setTripStartTimestamp(event.timestamp);
         // Reports built here never carry start ids, so the DAO is asked for the device's start
         // event at this time.
         if (deviceReport.startBasestationId == null || deviceReport.startLocationId == null) {
            getStartEventForDevice(event.timestamp, deviceTrack);
         }
         deviceTrack.currentReport = deviceReport;
         // Fills the start ids from the track; an at-base event that survived
         // setTripStartTimestamp can close the report at once.
         deviceTrack.populateReport();
         locationReports.add(deviceReport);
         reportQueue.add(deviceReport);
         return deviceReport;
      }
   }

   /**
    * Leftover in-field events become reports that use their own base station. Everything in the
    * queue is then emitted regardless of readiness, so rows may lack an end.
    */
   private void cleanupOutstandingDeviceReports(Date reportEndDate, QueryResultProcessor<AssignmentReportRow> consumer) {
      while (!devicesInField.isEmpty()) {
         reportQueue.add(new DeviceReport(devicesInField.pop(), true));
      }
      while (!reportQueue.isEmpty()) {
         consumer.process(reportQueue.pop().reportRow());
      }
   }

   /**
    * Only the head is compared, so this relies on devicesInField being in timestamp order; equal
    * timestamps count as already reached. Reports queued here never get an end date and stay
    * queued until cleanup.
    */
   private void addAnyDeviceStillInFieldEvents(DeviceEvent event) {
      // Add a report for all devices that were in field before now.
      while (!devicesInField.isEmpty()
            && !devicesInField.peek().timestamp.after(event.timestamp)) {
         reportQueue.add(new DeviceReport(devicesInField.pop(), true));
      }
   }

   private void getStartEventForDevice(Date timestamp, DeviceTrack deviceTrack) {
      DeviceEvent updateEvent = auditEntryDao.getStartEventForDevice(deviceTrack.deviceId, timestamp);
      // When no start event exists, a starting event at epoch with NULL_ID ids marks the start as
      // known absent, so the row shows nulls.
      if (updateEvent == null) {
         deviceTrack.lastDeviceStartingEvent = new EventLocation(new Date(0), NULL_ID, NULL_ID);
      } else {
         deviceTrack.update(updateEvent);
      }
   }

   public void addDeviceInFieldEvent(DeviceEvent event) {
      devicesInField.add(event);
   }

   /**
    * Simple wrapping for data extracted back from the database.
    */
   public static class DeviceEvent {
      public final String username;
      public final Number basestationId;
      public final String shortId;
      public final Date timestamp;
      public final Number deviceId;
      public final Number id;
      public final Number locationId;
      public final AuditEntry.EventType eventType;
      public final String text;
      /**
       * Cached once; evt is used as an index into this array, so its meaning follows the enum's
       * declaration order, and an out-of-range value throws ArrayIndexOutOfBoundsException.
       */
      static AuditEntry.EventType[] eventTypes = AuditEntry.EventType.values();
       
      DeviceEvent(String username, Number basestationId, String shortId, Date timestamp, Number deviceId, Number id, Number locationId, Number evt, String text) {
         this.username = username;
         this.basestationId = basestationId;
         this.shortId = shortId;
         this.timestamp = timestamp;
         this.deviceId = deviceId;
         this.id = id;
         this.locationId = locationId;
         if (evt != null) {
            eventType = eventTypes[evt.intValue()];
         } else {
            eventType = null;
         }
         this.text = text;
      }

      boolean isInFieldEvent() {
         // In-field events with no username count only when their text differs from this fixed
         // text.
         return eventType == AuditEntry.EventType.RECORDER_IN_FIELD && (username != null || !StringUtil.areEqual(text, "In field 00000000 00000000 00000000"));
      }

      boolean isLocationEvent() {
         return  eventType == AuditEntry.EventType.DEVICE_RETURNED
              || eventType == AuditEntry.EventType.DEVICE_INFO;
      }

      /**
       * Unboxes, so an event with a null device id throws NullPointerException here.
       */
      Long deviceId() {
         return deviceId.longValue();
      }

      @Override
      public String toString() {
         return username + " : "
               + basestationId + " : "
               + shortId + " : "
               + timestamp + " : "
               + deviceId + " : "
               + id + " : "
               + locationId + " : "
               + eventType + " : "
               + text;
      }

   }
   
   /**
    * A timestamped location with an optional base station; the two-argument form leaves the base
    * station null.
    */
   public static class EventLocation {
      final Date timestamp;
      final Number locationId;
      final Number basestationId;

      EventLocation(Date timestamp, Number locationId) {
         this(timestamp, locationId, null);
      }
      
      EventLocation(Date timestamp, Number locationId, Number basestationId) {
         this.timestamp = timestamp;
         this.locationId = locationId;
         this.basestationId = basestationId;
      }
   }

   /**
    * Tracks the events of a single device and fills in its current report.
    */
   public static class DeviceTrack {

      final Long deviceId;
      /**
       * The open trip's report, or null when no trip is open; while set, further in-field events
       * for the device are ignored.
       */
      DeviceReport currentReport;
      EventLocation lastDeviceStartingEvent;
      Date tripStartTimestamp;
      /**
       * A candidate end location seen at or after the trip start; if a later trip starts after it,
       * it becomes that trip's starting event.
       */
      EventLocation futureDeviceEndingEvent; 
      /**
       * An at-base event seen during a trip; populateReport uses it to close the current report.
       */
      EventLocation futureAtBaseEvent;

      DeviceTrack(Number deviceId) {
         this.deviceId = deviceId.longValue();
      }

      void populateReport() {
         if (currentReport == null) {
            return;
         }
         // Only start ids that are still null are filled, so ids set earlier are kept.
         if (lastDeviceStartingEvent != null) {
            if (currentReport.startBasestationId == null) {
               currentReport.startBasestationId = lastDeviceStartingEvent.basestationId;
            }
            if (currentReport.startLocationId == null) {
               currentReport.startLocationId = lastDeviceStartingEvent.locationId;
            }
         }
         // An 'At base' event during the trip closes the current report.
         if (tripStartTimestamp != null) {
            if (futureAtBaseEvent!= null) {
               if (currentReport.endDate == null) {
                  currentReport.endDate = futureAtBaseEvent.timestamp;
                  currentReport.endBasestationId = futureAtBaseEvent.basestationId;
                  // This runs while currentReport is still set; the nested populateReport skips
                  // this block because the trip timestamp is already null.
                  setTripStartTimestamp(null);
                  currentReport = null;
               }
            } 
         }
      }

      void update(DeviceEvent event) {
         // Event types not listed here, including in-field events, only re-run populateReport.
         switch (event.eventType) {
            case DEVICE_INFO:
            case DEVICE_ASSIGN:
            case DEVICE_DISCONNECT:
            case DEVICE_UNDOCK_ALLOCATED:
            case DEVICE_UNDOCK_MANUAL:
            case DEVICE_UNDOCK_MASS:
            case DEVICE_UNDOCK_PERMANENT:
            case DEVICE_UNDOCK_POOL:
            case DEVICE_UNDOCK_UNASSIGNED:
            case DEVICE_UNDOCK_UNASSIGNED_ALLOCATED:
               deviceInfoUpdate(event);
               break;
            case DEVICE_RETURNED:
            case DEVICE_CONNECT:
            case DEVICE_DOCK:
               // These events record a candidate end location with no base station.
               futureDeviceEndingEvent = new EventLocation(event.timestamp, event.locationId);
               break;
            case RECORDER_EVENT:
               if (StringUtil.areEqual(event.text, "At base")) {
                  deviceAtBaseUpdate(event);
               }
               break;
         }
         populateReport();
      }

      private void deviceAtBaseUpdate(DeviceEvent event) {
         if (tripStartTimestamp != null) {
            futureAtBaseEvent = new EventLocation(event.timestamp, event.locationId, event.basestationId);
         }
      }
      
      // Events before the trip start give the starting location; later ones a possible ending location.
      private void deviceInfoUpdate(DeviceEvent event) {
         // For a trip starting at t=10: an event at t=5 becomes the starting event and clears any
         // ending candidate; one at t=10 becomes both, the starting copy without a base station;
         // one at t=15 becomes only the ending candidate.
         if (tripStartTimestamp == null || tripStartTimestamp.after(event.timestamp)) {
            lastDeviceStartingEvent = new EventLocation(
                  event.timestamp,
                  event.locationId != null ? event.locationId : NULL_ID,
                  event.basestationId);
            futureDeviceEndingEvent = null;
         } else if (tripStartTimestamp.equals(event.timestamp)) {
            lastDeviceStartingEvent = new EventLocation(
                  event.timestamp, 
                  event.locationId != null ? event.locationId : NULL_ID);
            futureDeviceEndingEvent = new EventLocation(event.timestamp, event.locationId);
         } else {
            futureDeviceEndingEvent = new EventLocation(event.timestamp, event.locationId, event.basestationId);
         }
      }

      void setTripStartTimestamp(Date tripStartTimestamp) {
         this.tripStartTimestamp = tripStartTimestamp;
         if (tripStartTimestamp != null) {
            // Drops an at-base event that DateUtil.isAfter places before the new trip start.
            if (futureAtBaseEvent != null && DateUtil.isAfter(tripStartTimestamp, futureAtBaseEvent.timestamp)) {
               futureAtBaseEvent = null;
            }
            // An ending event strictly before the trip start marks where the device sat, so it
            // becomes the starting event.
            if (futureDeviceEndingEvent != null && tripStartTimestamp.after(futureDeviceEndingEvent.timestamp)) {
               lastDeviceStartingEvent = futureDeviceEndingEvent;
               futureDeviceEndingEvent = null;
            }
         } else {
            // Ending a trip also forgets its at-base event.
            futureAtBaseEvent = null;
         }
         populateReport();
      }

   }

   public static class DeviceReport {

      final String username;
      final String badgeId;
      final Date startDate;
      Number startBasestationId;
      Number endBasestationId;
      Number startLocationId;
      Number endLocationId;
      Date endDate;//end-date only set when we can detect this. 

      DeviceReport(DeviceEvent deviceEvent) {
         this(deviceEvent, false);
      }

      /**
       * The true form is used for reports of devices still in the field, which take their start
       * base station from the event itself instead of from the track.
       */
      DeviceReport(DeviceEvent deviceEvent, boolean setBasestationId) {
         this.username = deviceEvent.username;
         this.badgeId = deviceEvent.shortId;
         this.startDate = deviceEvent.timestamp;
         if (setBasestationId) {
            this.startBasestationId = deviceEvent.basestationId;
         }
      }

      /**
       * NULL_ID start ids and end location come out as null.
       */
      AssignmentReportRow reportRow() {
         return new AssignmentReportRow(username, startBasestationId(), endBasestationId, startLocationId(), endLocationId(), badgeId, startDate, endDate);
      }

      boolean isReady() {
         return endDate != null && endLocationId != null;
      }

      /**
       * Because NULL_ID reads as null here, processLocationEvent treats such an end location as
       * unset.
       */
      Number endLocationId() {
         return !Objects.equals(endLocationId, NULL_ID) ? endLocationId : null;
      }

      Number startLocationId() {
         return !Objects.equals(startLocationId, NULL_ID) ? startLocationId : null;
      }

      Number startBasestationId() {
         return !Objects.equals(startBasestationId, NULL_ID) ? startBasestationId : null;
      }

   }

   public static class AssignmentReportRow {

      public final String username;
      public final Long startBasestationId;
      public final Long endBasestationId;
      public final Long startLocationId;
      public final Long endLocationId;
      public final String badgeId;
      public final Date startDate;
      public final Date endDate;
      public final String duration;

      AssignmentReportRow(String userfullname, Number startBasestationId, Number endBasestationId, Number startLocationId, Number endLocationId, String badgeId, Date startDate, Date endDate) {
         this.username = userfullname;
         this.startBasestationId = startBasestationId == null ? null : startBasestationId.longValue();
         this.endBasestationId = endBasestationId == null ? null : endBasestationId.longValue();
         this.startLocationId = startLocationId == null ? null : startLocationId.longValue();
         this.endLocationId = endLocationId == null ? null : endLocationId.longValue();
         this.badgeId = badgeId;
         this.startDate = startDate;
         this.endDate = endDate;
         // Open rows measure their duration up to the current time, so the output depends on when
         // the report runs.
         if (endDate != null) {
            duration = getDurationString(startDate, endDate);
         } else {
            duration = getDurationString(startDate, new Date());
         }
      }

   }

   /**
    * Example: 3725 seconds gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3600 - 120 = 5 seconds, so
    * "01:02:05". Hours do not wrap at 24, so 90000 seconds gives "25:00:00".
    */
   private static String getDurationString(Date start, Date end) {
      long duration = DateUtil.secondsElapsed(start, end);
      Duration dur = Duration.ofSeconds(duration);
      long hours = dur.toHours();
      long minutes = dur.toMinutes() - hours * 60;
      long seconds = dur.getSeconds() - hours * 60 * 60 - minutes * 60;
      return String.format("%02d:%02d:%02d", hours, minutes, seconds);
   }
}
