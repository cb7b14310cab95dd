/*
 * Gathers the parts of a device audit entry and then builds it. A builder is obtained from the
 * package-level factory entryWith, which fixes the device, timestamp and detail. Chained calls
 * then set the rest, and each returns the same builder. formEvent hands everything to
 * AuditLog.deviceEvent together with the given session. isToBeLogged, isOperatorEvent,
 * shouldIncludeAffectedUser and getEventOperator only read back what was set. formEvent itself
 * uses neither the two flags nor the event operator.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.logic.DownloadFileName;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.StringUtil;

import java.util.Date;

public class DeviceLogFileAuditEntryBuilder
{
   private final String detail;
   private final Date timestamp;
   private final Device device;
   private String entryFileName;
   /**
    * Starts null and stays so until withEventType is called; suppressEvent sets it back to null,
    * so whichever of the two is called last decides isToBeLogged.
    */
   private AuditEntry.EventType eventType;
   private Digest digest = null;
   private boolean isOperatorEvent = false;
   private boolean includeAffectedOperator = false;
   private PssUserOrGroup eventOperator = null;
   private AuditUser affectedUser = null;
   /**
    * Set only inside formEvent, and only when a log video file name is present; otherwise it keeps
    * its earlier value, which is null unless a previous formEvent set it.
    */
   private String videoFileUrn = null;

   public DeviceLogFileAuditEntryBuilder withLogVideoFile(String filename)
   {
      this.entryFileName = filename;
      return this ;
   }

   public DeviceLogFileAuditEntryBuilder suppressEvent()
   {
      this.eventType = null;
      return this;
   }

   public DeviceLogFileAuditEntryBuilder withEventType(AuditEntry.EventType eventType)
   {
      this.eventType = eventType;
      return this;
   }

   public DeviceLogFileAuditEntryBuilder withDigest(Digest digest) {
      this.digest = digest;
      return this;
   }

   public DeviceLogFileAuditEntryBuilder isToBeAnOperatorEvent() {
      this.isOperatorEvent = true;
      return this;
   }

   public DeviceLogFileAuditEntryBuilder willIncludeAffectedOperator() {
      this.includeAffectedOperator = true;
      return this;
   }

   public DeviceLogFileAuditEntryBuilder withEventOperator(PssUserOrGroup eventOperator) {
      this.eventOperator = eventOperator;
      return this;
   }

   public DeviceLogFileAuditEntryBuilder withAffectedUser(AuditUser auditUser) {
      this.affectedUser = auditUser;
      return this;
   }

   public boolean isToBeLogged() {
      return eventType != null;
   }

   public boolean isOperatorEvent() {
      return isOperatorEvent;
   }

   public boolean shouldIncludeAffectedUser() {
      return includeAffectedOperator;
   }

   private DeviceLogFileAuditEntryBuilder(Device device,
                                          Date timestamp, String detail) {
      this.device = device;
      this.timestamp = timestamp;
      this.detail = detail;
   }

   /**
    * The action text given here is stored as the entry's detail; the constructor is private, so
    * this factory is the only way to obtain a builder.
    */
   static DeviceLogFileAuditEntryBuilder entryWith(Device device, Date timestamp, String action) {
      return new DeviceLogFileAuditEntryBuilder(device, timestamp, action);
   }

   /**
    * Does not consult isToBeLogged, so eventType is passed to AuditLog.deviceEvent even when it is
    * null.
    */
   public AuditEntry formEvent(AuditSession session)
   {
      // A non-empty log file name is first turned into a download file name and then, together
      // with the device, into the URN of the video file the entry refers to.
      if (StringUtil.isNotEmpty(entryFileName)) {
         videoFileUrn = VideoFile.generateUrn(device, DownloadFileName.fromDeviceFileName(entryFileName));
      }
      return AuditLog.deviceEvent(timestamp, eventType, session, affectedUser, device,
                           videoFileUrn, detail, digest);
   }

   public PssUserOrGroup getEventOperator() {
      return eventOperator;
   }
}
