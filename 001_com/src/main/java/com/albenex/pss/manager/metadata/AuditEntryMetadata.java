/*
 * Flattens an AuditEntry into a metadata record. Plain values such as timestamp, event type, text,
 * client, digest and signatures are copied directly. Users, basestations, the device, the location
 * and the translations are converted through the supplied MetadataBuilder. The incident reference
 * is split into its basestation and its signature, and the getters return the stored values
 * unchanged.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.IncidentReference;

import java.util.Date;
import java.util.List;

public class AuditEntryMetadata {
  private Date timestamp;
  private AuditEntry.EventType eventType;
  private String text;
  private AuditUserMetadata user;
  private AuditUserMetadata affectedUser;
  private AuditUserMetadata oldAffectedUser;
  private BasestationMetadata basestation;
  private String client;
  private Digest digest;
  private String affectedVideoFileUrn;
  private String affectedExportJobSignature;
  private DeviceMetadata affectedDevice;
  private BasestationMetadata affectedIncidentBasestation;
  private String affectedIncidentSignature;
  private String affectedReportJobSignature;
  private AuditLocationMetadata location;
  private List<AuditLogTranslationMetadata> auditLogTranslations;

  protected AuditEntryMetadata() {
  }

  /**
   * Both entry and metadataBuilder are dereferenced, so neither may be null.
   */
  public AuditEntryMetadata(AuditEntry entry, MetadataBuilder metadataBuilder) {
    this.timestamp = entry.getTimestamp();
    this.eventType = entry.getEventType();
    this.text = entry.getText();
    // Each of the three user slots goes through the builder separately, and the builder decides
    // what a null user becomes.
    this.user = metadataBuilder.getAuditUserMetadata(entry.getUser());
    this.affectedUser = metadataBuilder.getAuditUserMetadata(entry.getAffectedUser());
    this.oldAffectedUser = metadataBuilder.getAuditUserMetadata(entry.getOldAffectedUser());
    this.basestation = metadataBuilder.getBasestationMetadata(entry.getBasestation());
    this.client = entry.getClient();
    // The Digest model object is stored as the same reference the entry returns, not converted
    // into a metadata type.
    this.digest = entry.getDigest();
    this.affectedVideoFileUrn = entry.getAffectedVideoFileUrn();
    // The entry's import/export job signature is stored under the field
    // affectedExportJobSignature.
    this.affectedExportJobSignature = entry.getAffectedImportExportJobSignature();
    this.affectedDevice = metadataBuilder.getDeviceMetadata(entry.getAffectedDevice());
    // Without an incident reference both incident fields stay null. With one, its basestation is
    // converted through the builder and its signature is copied.
    IncidentReference ir = entry.getAffectedIncidentReference();
    if (ir != null) {
      this.affectedIncidentBasestation = metadataBuilder.getBasestationMetadata(ir.basestation);
      this.affectedIncidentSignature = ir.signature;
    }
    this.affectedReportJobSignature = entry.getAffectedReportJobSignature();
    this.location = metadataBuilder.getAuditLocationMetadata(entry.getLocation());
    // Translations are converted as a whole list by the builder, not one entry at a time here.
    this.auditLogTranslations = metadataBuilder.getAuditLogTranslationsMetadata(entry.getAuditLogTranslations());
  }

  public Date getTimestamp() { return timestamp; }
  public AuditEntry.EventType getEventType() { return eventType; }
  public String getText() { return text; }
  public AuditUserMetadata getUser() { return user; }
  public AuditUserMetadata getAffectedUser() { return affectedUser; }
  public AuditUserMetadata getOldAffectedUser() { return oldAffectedUser; }
  public BasestationMetadata getBasestation() { return basestation; }
  public String getClient() { return client; }
  public Digest getDigest() { return digest; }
  public String getAffectedVideoFileUrn() { return affectedVideoFileUrn; }
  public String getAffectedExportJobSignature() { return affectedExportJobSignature; }
  public DeviceMetadata getAffectedDevice() { return affectedDevice; }
  public BasestationMetadata getAffectedIncidentBasestation() { return affectedIncidentBasestation; }
  public String getAffectedIncidentSignature() { return affectedIncidentSignature; }
  public String getAffectedReportJobSignature() { return affectedReportJobSignature; }
  public AuditLocationMetadata getLocation() { return location; }
  public List<AuditLogTranslationMetadata> getAuditLogTranslations() { return auditLogTranslations; }
}
