/*
 * Persists where an audit event took place: a required basestation, a location type, and up to two
 * 128-character strings whose meaning depends on the type. Static factories build an instance for
 * each type and decide which argument goes into identifier or displayName. The typed getters and
 * the toString variants read these values back by switching on type. A shared LOCAL instance
 * starts empty and is filled by setupLocalLocation from a stored location.
 * toString(UiBundle.Accessor) renders a localized label and adds the basestation name only for a
 * basestation other than the local one.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

@Entity
@Table(indexes = @Index(name = "audit_location_idx", columnList = "basestation_id,type,identifier,displayName"))
public class AuditLocation extends SerializableHibernateEntity {
    /**
     * Built with the no-argument constructor, so its type stays null until setupLocalLocation
     * runs; before that, the switch-based methods would throw NullPointerException on it.
     */
    public static final AuditLocation LOCAL = new AuditLocation();
    private static final int MAX_TEXT_LEN = 128;
    private static final long serialVersionUID = 4079466582502716867L;
    private Basestation basestation;
    private AuditLocationType type;
    private String identifier;
    private String displayName;

    /**
     * Needed by the persistence provider and used for LOCAL; it leaves every field null.
     */
    protected AuditLocation() {

    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "basestation_id", nullable = false)
    public Basestation getBasestation() {
        return basestation;
    }

    protected void setBasestation(Basestation basestation) {
        this.basestation = basestation;
    }

    @NotNull
    public AuditLocationType getType() {
        return type;
    }

    public void setType(AuditLocationType type) {
        this.type = type;
    }

    @Column(length = MAX_TEXT_LEN)
    public String getIdentifier() {
        return identifier;
    }

    protected void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Column(length = MAX_TEXT_LEN)
    public String getDisplayName() {
        return displayName;
    }

    protected void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Returns identifier only for DockController, because dockController() stores the controller's
     * DID there; every other type gives null.
     */
    @Transient
    public String getDockControllerDid() {
        if (type == AuditLocationType.DockController) {
            return identifier;
        }
        return null;
    }

    @Transient
    public String getDockControllerName() {
        if (type == AuditLocationType.DockController) {
            return displayName;
        }
        return null;
    }

    /**
     * TransferStation also keeps its station in identifier, so both types answer here. type must
     * be non-null, because switching on a null enum throws.
     */
    @Transient
    public String getDockControllerOrTransferStationDid() {
        switch (type) {
            case DockController:
            case TransferStation:
                return identifier;
            case Unknown:
            case Usb:
            case WiFi:
            case UsbBase:
            case Calipsa:
            default:
                return null;
        }
    }

    @Transient
    public String getDockControllerOrTransferStationName() {
        switch (type) {
            case DockController:
            case TransferStation:
                return displayName;
            case Unknown:
            case Usb:
            case WiFi:
            case UsbBase:
            case Calipsa:
            default:
                return null;
        }
    }

    /**
     * The assert runs only with assertions enabled; otherwise a null basestation is accepted here,
     * even though the join column is non-nullable.
     */
    public AuditLocation(Basestation basestation, AuditLocationType type, String identifier, String displayName) {
        assert basestation != null;
        this.basestation = basestation;
        this.type = type;
        this.identifier = identifier;
        this.displayName = displayName;
    }

    public static AuditLocation unknown(Basestation basestation) {
        return new AuditLocation(basestation, AuditLocationType.Unknown, null, null);
    }

    public static AuditLocation usb(Basestation basestation) {
        return new AuditLocation(basestation, AuditLocationType.Usb, null, null);
    }

    public static AuditLocation wifi(Basestation basestation, String ssid) {
        return new AuditLocation(basestation, AuditLocationType.WiFi, ssid, null);
    }

    /**
     * identifier gets the controller's DID and displayName gets its short ID.
     */
    public static AuditLocation dockController(Basestation basestation, DockController dockController) {
        return new AuditLocation(basestation, AuditLocationType.DockController, dockController.getDid(), dockController.getShortId());
    }

    /**
     * The station goes into identifier and the room into displayName, which toString() shows as
     * TransferStation/<room>.
     */
    public static AuditLocation transferStation(Basestation basestation, String transferStation, String transferStationRoom) {
        return new AuditLocation(basestation, AuditLocationType.TransferStation, transferStation, transferStationRoom);
    }

    public static AuditLocation usbBase(Basestation basestation, String identifier) {
        return new AuditLocation(basestation, AuditLocationType.UsbBase, identifier, null);
    }

    public static AuditLocation calipsa(Basestation basestation) {
        return new AuditLocation(basestation, AuditLocationType.Calipsa, null, null);
    }

    /**
     * Non-localized label: dock controllers and transfer stations show displayName, WiFi shows the
     * SSID from identifier, and Unknown and Calipsa fall back to the basestation display name, or
     * to unknown when there is no basestation.
     */
    @SuppressWarnings("checkstyle:FinalParameters")
    @Override
    public String toString() {
        switch (type) {
            case DockController:
                return "DockController/"+displayName;
            case TransferStation:
                return "TransferStation/"+displayName;
            case WiFi:
                return "WiFi/"+identifier;
            case Usb:
                return "USB";
            case UsbBase:
                return "USB Base";
            case Calipsa:
            case Unknown:
            default:
                if (basestation != null) {
                    return basestation.getDisplayName();
                } else {
                    return "unknown";
                }
        }
    }

    /**
     * Treats a missing basestation, an unsaved one, or one with the same id as Basestation.LOCAL
     * as local, and shows the bare location. Any other basestation goes through the
     * DeviceLocationSite format with its name plus the location, except Unknown and Calipsa, which
     * give the basestation name alone. The null check comes first, so getId() is never called on a
     * null basestation.
     */
    @Transient
    public String toString(UiBundle.Accessor ui) {
        if (basestation == null || basestation.isTransient()
                || Basestation.LOCAL.getId().longValue() == basestation.getId().longValue()) {
            switch (type) {
                case DockController:
                case TransferStation:
                    return displayName;
                case WiFi:
                case UsbBase:
                    return identifier;
                case Usb:
                    return ui.getString(UiBundle.Key.DeviceLocationUSB);
                // On a local basestation, Unknown shows the local-location text, while Calipsa
                // shows the unknown-location text.
                case Unknown:
                    return ui.getString(UiBundle.Key.DeviceLocationLocal);
                case Calipsa:
                default:
                    return ui.getString(UiBundle.Key.DeviceLocationUnknown);
            }
        } else {
            // remote basestation: prefix with its name
            switch (type) {
                case DockController:
                case TransferStation:
                    return ui.formatString(UiBundle.Key.DeviceLocationSite, basestation.getDisplayName(), displayName);
                case WiFi:
                case UsbBase:
                    return ui.formatString(UiBundle.Key.DeviceLocationSite, basestation.getDisplayName(), identifier);
                case Usb:
                    return ui.formatString(UiBundle.Key.DeviceLocationSite, basestation.getDisplayName(), ui.getString(UiBundle.Key.DeviceLocationUSB));
                case Unknown:
                case Calipsa:
                default:
                    return basestation.getDisplayName();
            }
        }
    }

    /**
     * Null-safe entry point: a missing location renders as the unknown-location text.
     */
    public static String toString(UiBundle.Accessor ui, AuditLocation location) {
        if (location == null) {
            return ui.getString(UiBundle.Key.DeviceLocationUnknown);
        } else {
            return location.toString(ui);
        }
    }

    /**
     * Copies type and both strings onto a new, unsaved instance that belongs to another
     * basestation.
     */
    @Transient
    public AuditLocation cloneWithBasestation(Basestation newBasestation) {
        return new AuditLocation(newBasestation, type, identifier, displayName);
    }

    /**
     * Copies basestation, id, version and type into LOCAL; identifier and displayName are not
     * copied, so LOCAL keeps them null. This must run before LOCAL is rendered or switched on.
     */
    public static void setupLocalLocation(AuditLocation location) {
        LOCAL.basestation = location.getBasestation();
        LOCAL.copyIdFrom(location);
        LOCAL.setVersion(location.getVersion());
        LOCAL.setType(location.getType());
    }

    /**
     * Case-sensitive substring match against identifier, then displayName, then the basestation
     * display name, returning true on the first hit. Example: the filter North matches any
     * location whose basestation name contains North.
     */
    public boolean matchesFilterString(String downloadLocation) {
        if (identifier != null && identifier.contains(downloadLocation)) {
            return true;
        }
        if (displayName != null && displayName.contains(downloadLocation)) {
            return true;
        }
        if (basestation != null && basestation.getDisplayName() != null && basestation.getDisplayName().contains(downloadLocation)) {
            return true;
        }
        return false;
    }
}
