/*
 * Describes where an audited action happened as a basestation plus a location type, identifier and
 * display name. A second set of fields (ssid, usb flag, dock controller object, and the
 * controller's did and name) is consulted only when type is null. The getters derive type,
 * identifier and display name from those fields in a fixed order. Comparison against an
 * AuditLocation or another metadata instance goes through these getters and the basestation uuid.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLocationType;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.util.StringUtil;

public class AuditLocationMetadata extends ReferenceableMetadata {
  private BasestationMetadata basestation; 
  private AuditLocationType type;
  private String identifier;
  private String displayName;
  private Boolean usb;
  private String ssid;
  private DockControllerMetadata dockController;
  private String dockControllerDid;
  private String dockControllerName;

  protected AuditLocationMetadata() {
  }

  public AuditLocationMetadata(BasestationMetadata basestation, AuditLocationType type, String identifier, String displayName) {
    this.basestation = basestation;
    this.type = type;
    this.identifier = identifier;
    this.displayName = displayName;
  }

  /**
   * Sets type Unknown and the local basestation, leaving identifier and display name null.
   * BasestationMetadata stores no display name for a local basestation.
   */
  public static AuditLocationMetadata createGenericLocalLocation() {
    AuditLocationMetadata l = new AuditLocationMetadata();
    l.type = AuditLocationType.Unknown;
    l.basestation = new BasestationMetadata(Basestation.LOCAL);
    return l;
  }
  
  public BasestationMetadata getBasestation() { return basestation; }

  /**
   * An explicit type wins. Otherwise ssid gives WiFi, then a dock controller name or object gives
   * DockController, then a true usb flag gives Usb. For example, with type null, ssid set and usb
   * true, the result is WiFi.
   */
  public AuditLocationType getType() { 
    if (type != null) return type;
    if (ssid != null) return AuditLocationType.WiFi;
    if (dockControllerName != null || dockController != null) return AuditLocationType.DockController;
    if (usb != null && usb) return AuditLocationType.Usb;
    return AuditLocationType.Unknown;
  }

  /**
   * With an explicit type, the stored identifier is returned even if it is null. Otherwise the
   * order is ssid, then dockControllerDid, then the dock controller object's did.
   */
  public String getIdentifier() { 
    if (type != null) return identifier;
    if (ssid != null ) return ssid;
    if (dockControllerDid != null) return dockControllerDid;
    if (dockController != null) return dockController.getDid();
    return null;
  }

  /**
   * There is no ssid fallback here, so a WiFi location derived from ssid has a null display name.
   */
  public String getDisplayName() {
    if (type != null) return displayName;
    if (dockControllerName != null) return dockControllerName;
    if (dockController != null) return dockController.getShortId();
    return null;
  }

  /**
   * Two nulls count as the same and a single null as different; otherwise the check delegates to
   * isSameAs.
   */
  public static boolean areSame(AuditLocationMetadata alm, AuditLocation auditLocation) {
    if (alm != null && auditLocation != null) return alm.isSameAs(auditLocation);
    else return (alm == null) == (auditLocation == null);
  }

  public boolean isSameAs(AuditLocation auditLocation) {
    // A null basestation here matches only a null basestation on the other side. Otherwise
    // basestations are matched by uuid alone, not by random id or name.
    return auditLocation != null &&
            (this.basestation == null ? auditLocation.getBasestation() == null 
                    : auditLocation.getBasestation() != null && StringUtil.areEqual(basestation.getUuid(), auditLocation.getBasestation().getUuid())) &&
           this.getType() == auditLocation.getType() &&
           StringUtil.areEqual(this.getIdentifier(), auditLocation.getIdentifier()) && 
           StringUtil.areEqual(this.getDisplayName(), auditLocation.getDisplayName());
  }

  /**
   * Applies the same rules as the AuditLocation overload, but both sides use derived getter
   * values.
   */
  public boolean isSameAs(AuditLocationMetadata auditLocationMetadata) {
    return auditLocationMetadata != null &&
            (this.basestation == null ? auditLocationMetadata.getBasestation() == null
                    : auditLocationMetadata.getBasestation() != null && StringUtil.areEqual(basestation.getUuid(), auditLocationMetadata.getBasestation().getUuid())) &&
            this.getType() == auditLocationMetadata.getType() &&
            StringUtil.areEqual(this.getIdentifier(), auditLocationMetadata.getIdentifier()) &&
            StringUtil.areEqual(this.getDisplayName(), auditLocationMetadata.getDisplayName());
  }
}
