/*
 * Collects the fields of one audit record through chained setters, then copies them into a new
 * AuditEntry in build(). The three static factories stamp the current time and choose the session:
 * the caller's session, none, or AuditSession.SYSTEM. Setters may be called in any order and the
 * last call to touch a field wins. Several setters that take an entity keep only its signature or
 * URN. build() passes the timestamp and session to the AuditEntry constructor and sets each
 * optional value only when it is non-null, so unset values leave the entry's own defaults.
 */
package com.albenex.pss.manager.audit;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.reports.ReportJob;

import java.util.Date;

/**
 * Builder class to construct new {@link AuditEntry}s, using defaults for most of
 * the available parameters. Each {@link AuditEntry} should set at least
 * {@link AuditEntry#getEventType()}, but other parameters are optional.
 * <p>
 * {@link #create(AuditSession)} should be used for actions performed by a user;
 * {@link #createWithoutSession()} for unauthorised actions; and
 * {@link #createWithSystemSession()} for system actions, such as media
 * processing.
 */
public class AuditEntryBuilder {

  // Fields copied as-is
  private Date timestamp;
  /**
   * Stays null for builders made by createWithoutSession() and is passed to the AuditEntry
   * constructor unchanged.
   */
  private AuditSession auditSession;
  private AuditEntry.EventType eventType;
  private String text;
  private AuditUser user;
  private AuditUser affectedUserOrGroup;
  private AuditUser oldAffectedUserOrGroup;
  private Basestation basestation;
  private String client;

  // Fields used to construct Digest instances
  private Digest.DigestType digestType;
  /**
   * Only the array reference is stored here, so later changes the caller makes to the array before
   * build() are seen.
   */
  private byte[] digestBytes;

  // Fields used to fetch other entities
  private String affectedVideoFileUrn;
  /**
   * Shared by withAffectedImportJob and withAffectedExportJob, so setting one kind of job replaces
   * the other's signature.
   */
  private String affectedImportExportJobSignature;
  private Device affectedDevice;
  private Basestation affectedIncidentBasestation;
  private String affectedIncidentSignature;
  private String affectedReportJobSignature;

  private AuditLocation location;

  /**
   * The timestamp is taken when the builder is created, not when build() runs, so a delay between
   * the two is not reflected unless withTimestamp is called.
   */
  public static AuditEntryBuilder create(AuditSession auditSession) {
    AuditEntryBuilder builder = new AuditEntryBuilder();
    builder.timestamp = new Date();
    builder.auditSession = auditSession;
    return builder;
  }

  /**
   * The session is left null, and the AuditEntry constructor receives null.
   */
  public static AuditEntryBuilder createWithoutSession() {
    AuditEntryBuilder builder = new AuditEntryBuilder();
    builder.timestamp = new Date();
    return builder;
  }

  public static AuditEntryBuilder createWithSystemSession() {
    AuditEntryBuilder builder = new AuditEntryBuilder();
    builder.timestamp = new Date();
    builder.auditSession = AuditSession.SYSTEM;
    return builder;
  }

  /**
   * A null incident clears both the incident signature and its basestation.
   */
  public AuditEntryBuilder withAffectedIncident(Incident incident) {
    this.affectedIncidentSignature = incident != null ? incident.getSignature() : null;
    this.affectedIncidentBasestation = incident != null ? incident.getBasestation() : null;
    return this;
  }

  /**
   * A non-null job also sets the incident fields from the job's incident, clearing them if that
   * incident is null. A null job clears only the job signature and leaves any earlier incident
   * fields in place.
   */
  public AuditEntryBuilder withAffectedExportJob(ExportJob affectedExportJob) {
    if (affectedExportJob != null) {
      withAffectedIncident(affectedExportJob.getIncident());
      this.affectedImportExportJobSignature = affectedExportJob.getSignature();

    } else {
      this.affectedImportExportJobSignature = null;
    }
    return this;
  }

  /**
   * Typically is only set explicitly if creating an {@link AuditEntry} in
   * the past, when the time of the action takes place is not "now".
   * Otherwise use the default where the entry is created when
   * {@link AuditEntryBuilder#create} or
   * {@link AuditEntryBuilder#createWithSystemSession()} is called.
   */
  public AuditEntryBuilder withTimestamp(Date timestamp) {
    this.timestamp = timestamp;
    return this;
  }

  /**
   * Writes the same field as withAffectedExportJob but leaves the incident fields untouched.
   */
  public AuditEntryBuilder withAffectedImportJob(ImportJob importJob) {
    this.affectedImportExportJobSignature = importJob == null ? null : importJob.getSignature();
    return this;
  }

  public AuditEntryBuilder withAffectedReportJob(ReportJob reportJob) {
    this.affectedReportJobSignature = reportJob == null ? null : reportJob.getSignature();
    return this;
  }

  public AuditEntryBuilder withEventType(AuditEntry.EventType eventType) {
    this.eventType = eventType;
    return this;
  }

  public AuditEntryBuilder withText(String text) {
    this.text = text;
    return this;
  }

  public AuditEntryBuilder withUser(AuditUser user) {
    this.user = user;
    return this;
  }

  public AuditEntryBuilder withAffectedUserOrGroup(AuditUser affectedUserOrGroup) {
    this.affectedUserOrGroup = affectedUserOrGroup;
    return this;
  }

  public AuditEntryBuilder withOldAffectedUserOrGroup(AuditUser oldAffectedUserOrGroup) {
    this.oldAffectedUserOrGroup = oldAffectedUserOrGroup;
    return this;
  }

  public AuditEntryBuilder withBasestation(Basestation basestation) {
    this.basestation = basestation;
    return this;
  }

  public AuditEntryBuilder withClient(String client) {
    this.client = client;
    return this;
  }

  public AuditEntryBuilder withDigestType(Digest.DigestType digestType) {
    this.digestType = digestType;
    return this;
  }

  public AuditEntryBuilder withDigestBytes(byte[] digestBytes) {
    this.digestBytes = digestBytes;
    return this;
  }

  public AuditEntryBuilder withAffectedDevice(Device affectedDevice) {
    this.affectedDevice = affectedDevice;
    return this;
  }

  /**
   * A transient device is stored as null, so build() leaves the entry's device unset.
   * Non-transient devices are kept as given.
   */
  public AuditEntryBuilder withSafeAffectedDevice(Device affectedDevice) {
    this.affectedDevice = affectedDevice == null ? null : // No device
        affectedDevice.isTransient() ? null : // Device should no longer exist
            affectedDevice; // Ok
    return this;
  }

  /**
   * Overwrites the basestation set by withAffectedIncident or withAffectedExportJob, so the call
   * order decides which value is used.
   */
  public AuditEntryBuilder withAffectedIncidentBasestation(Basestation affectedIncidentBasestation) {
    this.affectedIncidentBasestation = affectedIncidentBasestation;
    return this;
  }

  /**
   * Overwrites the signature set by withAffectedIncident or withAffectedExportJob, so the call
   * order decides which value is used.
   */
  public AuditEntryBuilder withAffectedIncidentSignature(String affectedIncidentSignature) {
    this.affectedIncidentSignature = affectedIncidentSignature;
    return this;
  }

  public AuditEntryBuilder withAffectedReportJobSignature(String affectedReportJobSignature) {
    this.affectedReportJobSignature = affectedReportJobSignature;
    return this;
  }

  public AuditEntryBuilder withLocation(AuditLocation location) {
    this.location = location;
    return this;
  }

  /**
   * The digest must not be null, or the field access throws. Both fields are copied even when
   * null, replacing earlier withDigestType or withDigestBytes values.
   */
  public AuditEntryBuilder withDigest(Digest digest) {
    this.digestType = digest.type != null ? digest.type : null;
    this.digestBytes = digest.digest != null ? digest.digest : null;
    return this;
  }

  public AuditEntryBuilder withAffectedVideo(VideoFile affectedVideoFile) {
    this.affectedVideoFileUrn = affectedVideoFile == null ? null : affectedVideoFile.getUrn();
    return this;
  }

  /**
   * Build a new {@link AuditEntry} with all of the values set.
   */
  public AuditEntry build() {
    // The timestamp can be null here if withTimestamp(null) was called.
    AuditEntry entry = new AuditEntry(this.timestamp, this.auditSession);
    // Event type and text are always set, even when null, unlike the guarded fields below.
    entry.setEventType(eventType);
    entry.setText(text);
    if (user != null) {
      entry.setUser(this.user);
    }
    if (affectedUserOrGroup != null) {
      entry.setAffectedUser(this.affectedUserOrGroup);
    }
    if (oldAffectedUserOrGroup != null) {
      entry.setOldAffectedUser(this.oldAffectedUserOrGroup);
    }
    if (basestation != null) {
      entry.setBasestation(this.basestation);
    }
    if (client != null) {
      entry.setClient(this.client);
    }
    // Type and bytes are checked separately, so an entry can receive one without the other.
    if (digestType != null) {
      entry.setDigestType(this.digestType);
    }
    if (digestBytes != null) {
      entry.setDigestBytes(digestBytes);
    }
    if (affectedVideoFileUrn != null) {
      entry.setAffectedVideoFileUrn(affectedVideoFileUrn);
    }
    if (affectedImportExportJobSignature != null) {
      entry.setAffectedImportExportJobSignature(affectedImportExportJobSignature);
    }
    if (affectedDevice != null) {
      entry.setAffectedDevice(affectedDevice);
    }
    if (affectedIncidentBasestation != null) {
      entry.setAffectedIncidentBasestation(this.affectedIncidentBasestation);
    }
    if (affectedIncidentSignature != null) {
      entry.setAffectedIncidentSignature(affectedIncidentSignature);
    }
    if (affectedReportJobSignature != null) {
      entry.setAffectedReportJobSignature(affectedReportJobSignature);
    }
    if (location != null) {
      entry.setLocation(location);
    }
    return entry;
  }
}
