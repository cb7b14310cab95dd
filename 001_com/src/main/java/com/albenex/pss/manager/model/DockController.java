/*
 * Persists one dock controller, keyed by a unique did, and merges status reports into it. The main
 * entry point is update, which applies each non-null field of a DockControllerStatusUpdate, keeps
 * dependent fields consistent, and returns whether anything changed. Hardware revision, raw
 * revision and dock type are kept in step by setHardwareRevision, updateRawHardwareRevision and
 * the hwRev branch of update. BAS fields are merged last by updateBasState, whose helpers also
 * clear related fields. The offload defaults map serves as both the custom-field properties and
 * the offload defaults.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerStatusUpdate;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldHolder;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapKeyJoinColumn;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(uniqueConstraints=@UniqueConstraint(columnNames="did"))
public class DockController extends SerializableHibernateEntity implements CustomFieldHolder {
    private static final Log LOG = Log.makeLog();
    private static final long serialVersionUID = -2151670054204091282L;
    /**
     * Prefix that a raw hardware revision carries in front of the plain revision.
     * setHardwareRevision adds it, and updateRawHardwareRevision strips it.
     */
    private static String RAW_HW_REV_PREFIX = "icb_";

    private String did;
    /**
     * New controllers start visible; update can change this only through status.deleted.
     */
    private DeviceDeleted deleted = DeviceDeleted.VISIBLE;
    private String shortId;
    private String serial;
    private String macAddress;
    private DockControllerController.Mode mode;
    private VdsSiteBandwidthRule bandwidthRule;
    private boolean highPriority;
    public String useRfidReaderFrom;
    public boolean useDefaultDeviceSettings;
    /**
     * Holds both touch-assign settings; the two bean properties read from and rebuild this one
     * object.
     */
    public TouchAssignChargeCriteria touchAssignChargeCriteria = TouchAssignChargeCriteria.NONE;
    private String svnUrlTail;
    private String hardwareRevision;
    private String rawHardwareRevision;
    /** This will be set to GENERIC, not NULL, if it's unknown */
    private DockControllerController.DockType type = DockControllerController.DockType.GENERIC;
    private AuditLocation location;
    private boolean connected;
    private Date firstSeenTime;
    private Date lastSeenTime;
    private Date deletedTime;
    private PssUserOrGroup autoChangeOwner;
    /**
     * Initialised empty so update can put entries without a null check; it is also the map
     * returned by getProperties.
     */
    private Map<CustomField, Variant> offloadDefaults = new HashMap<>();

    private boolean basEnabled;
    private boolean basKeyInstalled;
    private DockControllerBasState basState;
    private Date basBootstrapRequestTime;
    private Date basDisableRequestTime;

    /**
     * Dock's time zone; never null, empty when unknown.
     */
    private String timeZone = "";

    protected DockController() {
    }

    /**
     * Application-side constructor; unlike the protected no-arg one, it turns on
     * useDefaultDeviceSettings.
     */
    public DockController(String did) {
        this.did = did;
        useDefaultDeviceSettings = true;
    }

    @Column(length=255)
	@NotNull
    public String getDid() {
        return did;
    }
    protected void setDid(String did) {
        this.did = did;
    }

	@NotNull
	public DeviceDeleted getDeleted() {
		return deleted;
	}
	protected void setDeleted(DeviceDeleted deleted) {
		this.deleted = deleted;
	}

    @JdbcTypeCode(SqlTypes.CLOB)
    public String getShortId() {
        return shortId;
    }

    public void setShortId(String shortId) {
        this.shortId = shortId;
    }

	@JdbcTypeCode(SqlTypes.CLOB)
    public String getSerial() {
        return serial;
    }
    protected void setSerial(String serial) {
        this.serial = serial;
    }

    public DockControllerController.Mode getMode() {
        return mode;
    }

    protected void setMode(DockControllerController.Mode mode) {
        this.mode = mode;
    }

    @JdbcTypeCode(SqlTypes.CLOB)
    public String getSvnUrlTail() {
        return svnUrlTail;
    }
    protected void setSvnUrlTail(String svnUrlTail) {
        this.svnUrlTail = svnUrlTail;
    }

    @JdbcTypeCode(SqlTypes.CLOB)
    @NotNull
    public String getTimeZone() {
        return timeZone;
    }

    /**
     * Sets the time-zone. If null, sets it to empty string.
     *
     * @param tz timezone. Null means empty string.
     */
    public void setTimeZone(String tz) {
        this.timeZone = ((tz == null) ? "" : tz);
    }

    /**
     * Bandwidth rule; optional.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "bandwidth_rule_id", nullable = true)
    public VdsSiteBandwidthRule getBandwidthRule() {
        return bandwidthRule;
    }

    public void setBandwidthRule(VdsSiteBandwidthRule bandwidthRule) {
        this.bandwidthRule = bandwidthRule;
    }

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "location_id", nullable = true)
	public AuditLocation getLocation() {
		return location;
	}

	public void setLocation(AuditLocation location) {
		this.location = location;
	}

	public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getFirstSeenTime() {
        return firstSeenTime;
    }

    public void setFirstSeenTime(Date firstSeenTime) {
        this.firstSeenTime = firstSeenTime;
    }

    /**
     * @return time at which the connected flag last changed, or the last-seen time reported in a status update
     */
    @Temporal(TemporalType.TIMESTAMP)
    public Date getLastSeenTime() {
        return lastSeenTime;
    }

    public void setLastSeenTime(Date lastSeenTime) {
        this.lastSeenTime = lastSeenTime;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getDeletedTime() {
        return deletedTime;
    }

    public void setDeletedTime(Date deletedTime) {
        this.deletedTime = deletedTime;
    }

    @JdbcTypeCode(SqlTypes.CLOB)
    public String getHardwareRevision() {
        return hardwareRevision;
    }

    /**
     * Besides storing the revision, derives the raw form and the dock type. For example "X" gives
     * raw "icb_X" and the type DockType.forHwRevision reports for "X", or GENERIC if none.
     */
    public void setHardwareRevision(String hardwareRevision) {
        this.hardwareRevision = hardwareRevision;
		this.rawHardwareRevision = RAW_HW_REV_PREFIX + hardwareRevision;

        type = getTypeForHwRevision(hardwareRevision);
    }

    @NotNull
    public boolean getHighPriority() {
        return highPriority;
    }

    public void setHighPriority(boolean highPriority) {
        this.highPriority = highPriority;
    }

    @JdbcTypeCode(SqlTypes.CLOB)
    public String getUseRfidReaderFrom() {
        return useRfidReaderFrom;
    }
    protected void setUseRfidReaderFrom(String useRfidReaderFrom) {
        this.useRfidReaderFrom = useRfidReaderFrom;
    }

    @NotNull
    public boolean getUseDefaultDeviceSettings() {
        return useDefaultDeviceSettings;
    }
    public void setUseDefaultDeviceSettings(boolean useDefaultDeviceSettings) {
        this.useDefaultDeviceSettings = useDefaultDeviceSettings;
    }

    @NotNull
    public boolean getTouchAssignFullBatteryRequired() {
        return touchAssignChargeCriteria.fullChargeRequired;
    }
    public void setTouchAssignFullBatteryRequired(boolean touchAssignFullBatteryRequired) {
        // Builds a new criteria object that keeps the current minimum charge time and replaces
        // only the full-charge flag.
        touchAssignChargeCriteria = new TouchAssignChargeCriteria(touchAssignFullBatteryRequired, touchAssignChargeCriteria.minChargeTimeMins);
    }

    @NotNull
    public int getTouchAssignMinChargeTimeMinutes() {
        return touchAssignChargeCriteria.minChargeTimeMins;
    }
    public void setTouchAssignMinChargeTimeMinutes(int touchAssignMinChargeTimeMinutes) {
        // Builds a new criteria object that keeps the current full-charge flag and replaces only
        // the minimum time.
        touchAssignChargeCriteria = new TouchAssignChargeCriteria(touchAssignChargeCriteria.fullChargeRequired, touchAssignMinChargeTimeMinutes);
    }

    @JdbcTypeCode(SqlTypes.CLOB)
    public String getMacAddress() {
        return macAddress;
    }
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Stored in its own join table, one row per custom field. BatchSize lets Hibernate load up to
     * 64 controllers' maps in one query.
     */
    @ElementCollection(fetch = FetchType.LAZY)
    @JoinTable(name = "dock_controller_offload_defaults",  joinColumns = @JoinColumn(name = "dock_controller_id", nullable = false))
    @MapKeyJoinColumn(name = "custom_field_id")
    @BatchSize(size = 64)
    public Map<CustomField, Variant> getOffloadDefaults() {
        return offloadDefaults;
    }

    public void setOffloadDefaults(Map<CustomField, Variant> offloadDefaults) {
        this.offloadDefaults = offloadDefaults;
    }

    @Transient
    public TouchAssignChargeCriteria getTouchAssignChargeCriteria() {
        return touchAssignChargeCriteria;
    }

    @Transient
    private void updateRawHardwareRevision(String rawHardwareRevision) {
        // A null raw revision leaves all three revision fields unchanged.
        if (rawHardwareRevision == null) {
            return;
        }

		// A value without the prefix is still accepted; it is only logged and used whole as the
		// plain revision.
		String hardwareRevision = rawHardwareRevision; 
		if (hardwareRevision.startsWith(RAW_HW_REV_PREFIX)) {
			hardwareRevision = hardwareRevision.substring(RAW_HW_REV_PREFIX.length());
		} else {
			LOG.warn("discovery hwRev did not start with \"%s\": \"%s\"", RAW_HW_REV_PREFIX, hardwareRevision);
		}
		
		DockControllerController.DockType type = getTypeForHwRevision(hardwareRevision);
		// Both branches only log. The change is applied below either way, whether the plain
		// revision or just the derived type differs.
		if ((this.hardwareRevision != null) && !this.hardwareRevision.equals(hardwareRevision)) {
			LOG.warn("%s: hwrev/type changed from %s/%s to %s/%s", this.did, this.hardwareRevision, this.type, hardwareRevision, type); 
		} else if ((this.type != null) && (this.type != type)) {
			LOG.warn("%s: hwrev/type changed from %s/%s to %s/%s", this.did, this.hardwareRevision, this.type, hardwareRevision, type); 
		}
		
		this.hardwareRevision = hardwareRevision;
		this.rawHardwareRevision = rawHardwareRevision;
		this.type = type;
    }

    @Transient
    public DockControllerController.DockType getType() {
        return type;
    }

    /**
     * Returns true if any field changed. For most fields, a null in the status means "no change",
     * so a partial update leaves the rest alone. Order matters where later branches overwrite
     * earlier ones.
     */
    public boolean update(DockControllerStatusUpdate status) {
        boolean updated = false;
        if ((status.serial != null) && !StringUtil.areEqual(this.serial, status.serial)) {
            this.serial = status.serial;
            updated = true;
        }
        if ((status.shortId != null) && !StringUtil.areEqual(this.shortId, status.shortId)) {
            this.shortId = status.shortId;
            updated = true;
        }
        if ((status.macAddress != null) && !StringUtil.areEqual(this.macAddress, status.macAddress)) {
            this.macAddress = status.macAddress;
            updated = true;
        }
        if ((status.svnUrlTail != null) && !StringUtil.areEqual(this.svnUrlTail, status.svnUrlTail)) {
            this.svnUrlTail = status.svnUrlTail;
            updated = true;
        }
        if ((status.timeZone != null) && !StringUtil.areEqual(this.timeZone, status.timeZone)) {
            this.timeZone = status.timeZone;
            updated = true;
        }
        if ((status.mode != null) && (this.mode != status.mode)) {
            this.mode = status.mode;
            updated = true;
        }
		// Runs before the hwRev branch. If both are sent, the hwRev branch wins and sets the raw
		// revision back to null.
		if ((status.rawHardwareRevision != null) && !StringUtil.areEqual(this.rawHardwareRevision, status.rawHardwareRevision)) {
			updateRawHardwareRevision(status.rawHardwareRevision);
			updated = true;
		}
        // A plain revision from the status discards any stored raw revision and re-derives the
        // type.
        if ((status.hwRev != null) && !StringUtil.areEqual(this.hardwareRevision, status.hwRev)) {
        	this.hardwareRevision = status.hwRev;
        	this.rawHardwareRevision = null;
        	this.type = getTypeForHwRevision(status.hwRev);
            updated = true;
        }
        // Checked after both revision branches, so an explicit type in the status overrides the
        // type derived from the revision.
        if ((status.type != null) && (this.type != status.type)) {
            this.type = status.type;
            updated = true;
        }
        // Uses a separate flag rather than a null check so that a null rule can be set. The field
        // is assigned even when equal, and only a difference counts as an update.
        if (status.setBandwidthRule) {
            if (!ObjectUtil.areEqual(status.bandwidthRule, bandwidthRule)) {
                updated = true;
            }
            bandwidthRule = status.bandwidthRule;
        }
        if ((status.highPriority != null) && (status.highPriority != highPriority)) {
            highPriority = status.highPriority;
            updated = true;
        }
        // Also gated by a flag, so null is a valid new value for useRfidReaderFrom.
        if (status.setRfidConfig && !Objects.equals(status.useRfidReaderFrom, useRfidReaderFrom)) {
            useRfidReaderFrom = status.useRfidReaderFrom;
            updated = true;
        }
        // Only a change of the connected flag stamps lastSeenTime. firstSeenTime is set the first
        // time the dock is reported connected.
        if (status.connected != null) {
            boolean statusConnected = status.connected.booleanValue();
            if (statusConnected != connected) {
                connected = statusConnected;
                lastSeenTime = new Date();
                if (statusConnected && (firstSeenTime == null)) {
                    firstSeenTime = new Date();
                }
                updated = true;
            }
        }
		if ((status.location != null) && !ObjectUtil.areEqual(status.location, location)) {
			location = status.location;
			updated = true;
		}
        // Any differing deleted state is taken, except ELSEWHERE to FORGOTTEN, which is ignored.
        // Moving to FORGOTTEN stamps deletedTime now, and any other state clears it.
        if ((status.deleted != null) && (status.deleted != deleted) && ((deleted != DeviceDeleted.ELSEWHERE) || (status.deleted != DeviceDeleted.FORGOTTEN))) {
            deleted = status.deleted;
            if (deleted == DeviceDeleted.FORGOTTEN) {
                deletedTime = new Date();
            } else {
                deletedTime = null;
            }
            updated = true;
        }
        // Runs after the deleted branch, so an explicit deletion time from the status replaces the
        // time stamped or cleared just above.
        if ((status.deletionTime != null) && !DateUtil.areEqual(deletedTime, status.deletionTime)) {
            deletedTime = status.deletionTime;
            updated = true;
        }
        // firstSeenTime only moves earlier. For example, a stored time of 10:00 and a reported
        // 09:00 gives 09:00, while a reported 11:00 is ignored.
        if ((status.firstSeen != null) && ((firstSeenTime == null) || DateUtil.isBefore(status.firstSeen, firstSeenTime))) {
            firstSeenTime = status.firstSeen;
            updated = true;
        }
        // Runs after the connected branch, so a reported last-seen time overrides the time stamped
        // there.
        if ((status.lastSeen != null) && !DateUtil.areEqual(lastSeenTime, status.lastSeen)) {
            lastSeenTime = status.lastSeen;
            updated = true;
        }
		if ((status.useDefaultDeviceSettings != null) && (status.useDefaultDeviceSettings.booleanValue() != this.useDefaultDeviceSettings)) {
			this.useDefaultDeviceSettings = status.useDefaultDeviceSettings;
			updated = true;
		}
        if ((status.touchAssignChargeCriteria != null) && !ObjectUtil.areEqual(status.touchAssignChargeCriteria, this.touchAssignChargeCriteria)) {
            this.touchAssignChargeCriteria = status.touchAssignChargeCriteria;
            updated = true;
        }
        if ((status.autoChangeOwner != null) && !ObjectUtil.areEqual(status.autoChangeOwner, autoChangeOwner)) {
            // CLEAR_USER is compared by identity as a marker, because a null owner in the status
            // means "no change". Receiving the marker clears the owner.
            autoChangeOwner = (status.autoChangeOwner == DockControllerStatusUpdate.CLEAR_USER) ? null : status.autoChangeOwner;
            updated = true;
        }

        // Merges entry by entry: keys missing from the status keep their value, and no entry is
        // ever removed here.
        if (status.offloadDefaults != null) {
            for (Map.Entry<CustomField, Variant> entry : status.offloadDefaults.entrySet()) {
                if (!ObjectUtil.areEqual(entry.getValue(), offloadDefaults.get(entry.getKey()))) {
                    offloadDefaults.put(entry.getKey(), entry.getValue());
                    updated = true;
                }
            }
        }

        // Always evaluated, even when nothing above changed.
        updated |= updateBasState(status);

        return updated;
    }
    private boolean updateBasState(DockControllerStatusUpdate status) {

        // A null basState also passes the first test, because Unknown.equals(null) is false. Once
        // reset, the BAS fields in this status are not applied.
        if (!DockControllerBasState.Unknown.equals(basState) && DockControllerController.Mode.OPEN.equals(status.mode) && basEnabled) {
            // Returning to open mode resets the BAS state to unknown
            basState = DockControllerBasState.Unknown;
            return true;
        }

        // Uses the non-short-circuit | so that every helper runs and applies its field, even after
        // an earlier one returns true.
        return isBasStateUpdated(status)
                | isBootstrapTimeUpdated(status)
                | isDisableRequestTimeUpdated(status)
                | isEnabledStateUpdated(status)
                | isKeyInstalledStateUpdated(status);
    }

    private boolean isBasStateUpdated(DockControllerStatusUpdate status) {
        if ((status.basState != null) && !ObjectUtil.areEqual(status.basState, basState)) {
            basState = status.basState;
            // Incompatible and AuthFailed report hasApiKey true, but they are matched here first,
            // so they clear the key flag rather than set it.
            if (basState == DockControllerBasState.Disabled
                    || basState == DockControllerBasState.NotConfigured
                    || basState == DockControllerBasState.Incompatible
                    || basState == DockControllerBasState.AuthFailed) {
                basKeyInstalled = false;
                basDisableRequestTime = null;
            } else if (basState.hasApiKey()) {
                basKeyInstalled = true;
                basBootstrapRequestTime = null;
            }
            return true;
        }
        return false;
    }

    private boolean isBootstrapTimeUpdated(DockControllerStatusUpdate status) {
        if ((status.basBootstrapRequestTime != null) && (((status.basBootstrapRequestTime == DockControllerStatusUpdate.CLEAR_DATE) && (basBootstrapRequestTime != null)) || !DateUtil.areEqual(basBootstrapRequestTime, status.basBootstrapRequestTime))) {
            // CLEAR_DATE is compared by identity as a marker that clears the stored time, because
            // null means "no change".
            if (status.basBootstrapRequestTime == DockControllerStatusUpdate.CLEAR_DATE) {
                basBootstrapRequestTime = null;
            } else {
                // A new bootstrap request cancels any pending disable request and marks BAS
                // disabled.
                basBootstrapRequestTime = status.basBootstrapRequestTime;
                basDisableRequestTime = null;
                basEnabled = false;
            }
            return true;
        }
        return false;
    }

    private boolean isDisableRequestTimeUpdated(DockControllerStatusUpdate status) {
        if ((status.basDisableRequestTime != null) && (((status.basDisableRequestTime == DockControllerStatusUpdate.CLEAR_DATE) && (basDisableRequestTime != null)) || !DateUtil.areEqual(basDisableRequestTime, status.basDisableRequestTime))) {
            if (status.basDisableRequestTime == DockControllerStatusUpdate.CLEAR_DATE) {
                basDisableRequestTime = null;
            } else {
                // A new disable request cancels any pending bootstrap request; basEnabled is left
                // as is.
                basDisableRequestTime = status.basDisableRequestTime;
                basBootstrapRequestTime = null;
            }
            return true;
        }
        return false;
    }

    private boolean isEnabledStateUpdated(DockControllerStatusUpdate status) {
        if ((status.basEnabled != null) && (status.basEnabled.booleanValue() != basEnabled)) {
            basEnabled = status.basEnabled;
            // Enabling BAS clears a pending disable request; disabling leaves the request times
            // untouched.
            if (basEnabled) {
                basDisableRequestTime = null;
            }
            return true;
        }
        return false;
    }

    private boolean isKeyInstalledStateUpdated(DockControllerStatusUpdate status) {
        if ((status.basKeyInstalled != null) && (status.basKeyInstalled.booleanValue() != basKeyInstalled)) {
            basKeyInstalled = status.basKeyInstalled;
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // Either part prints as "null" when unset, for example "null[abc]".
        return shortId + "[" + did + "]";
    }

    /**
     * Never returns null: an unrecognised revision, logged at trace level, falls back to GENERIC.
     */
    private DockControllerController.DockType getTypeForHwRevision(String hardwareRevision) {
        DockControllerController.DockType type = DockControllerController.DockType.forHwRevision(hardwareRevision);
        if (type == null) {
            LOG.trace("%s: unrecognised hardware revision: %s", did, hardwareRevision);
            type = DockControllerController.DockType.GENERIC;
        }
        return type;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "auto_change_owner_id")
    public PssUserOrGroup getAutoChangeOwner() {
        return autoChangeOwner;
    }
    public void setAutoChangeOwner(PssUserOrGroup autoChangeOwner) {
       this.autoChangeOwner = autoChangeOwner;
    }

    public DockControllerBasState getBasState() {
        return basState;
    }
    public void setBasState(DockControllerBasState basState) {
        this.basState = basState;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getBasBootstrapRequestTime() {
        return basBootstrapRequestTime;
    }
    public void setBasBootstrapRequestTime(Date basBootstrapRequestTime) {
        this.basBootstrapRequestTime = basBootstrapRequestTime;
    }

    @NotNull
    public boolean getBasEnabled() {
        return basEnabled;
    }
    public void setBasEnabled(boolean basEnabled) {
        this.basEnabled = basEnabled;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getBasDisableRequestTime() {
        return basDisableRequestTime;
    }
    public void setBasDisableRequestTime(Date basDisableRequestTime) {
        this.basDisableRequestTime = basDisableRequestTime;
    }
    
    @NotNull
    public boolean getBasKeyInstalled() {
        return basKeyInstalled;
    }
    public void setBasKeyInstalled(boolean basKeyInstalled) {
        this.basKeyInstalled = basKeyInstalled;
    }

	@Override
	@Transient
	public Map<CustomField, Variant> getProperties() {		
		// Custom-field values for this holder are the offload defaults map itself, so changes
		// through either view affect the same entries.
		return getOffloadDefaults();
	}

	@Override
	@Transient
	public Variant getDerivedValue(CustomField f) {
		// This holder reports no derived values, no deletion stamp, no restriction and no owner.
		return null;
	}

	@Override
	@Transient
	public Date getCfDeletionTimeStamp() {
		return null;
	}

	@Override
	@Transient
	public boolean isRestricted() {
		return false;
	}

	@Override
	@Transient
	public PssUserOrGroup getOwner() {
		return null;
	}
}
