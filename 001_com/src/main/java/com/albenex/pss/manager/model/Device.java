/*
 * Maps one device to a database row as a JPA entity whose mapping annotations sit on the getters,
 * so persistence reads and writes its state through the getter/setter pairs rather than the
 * fields. A device is keyed by longId and randomId, both unique in the table; the public
 * constructor sets them and derives serialNumber from longId, while shortId, once set, takes
 * precedence for display. Most members are plain accessors. A few derive values: display and log
 * IDs, a directory name, a default SSH user, empty fallbacks for absent capabilities and errors,
 * and guarded updates to device type, firmware auto-upgrade and vehicle config.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.hibernate.StringArrayUserType;
import com.albenex.pss.manager.logic.device.SerialNumberUtil;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.Silo;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.time.Instant;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;
import org.hibernate.type.SqlTypes;

/**
 * The two unique constraints make longId and randomId each identify at most one row, so copying a
 * randomId onto a second persisted device breaks the insert or update.
 */
@Entity
@Table(uniqueConstraints = { @UniqueConstraint(columnNames = "longId"), @UniqueConstraint(columnNames = "randomId") })
public class Device extends SerializableHibernateEntity {

	private static final long serialVersionUID = -5053521721629850095L;

	// Returned by sshUser() whenever no SSH user has been stored.
	private final static String DEFAULT_SSH_USER = "root";

	// Orders devices by getDisplayId, so a device whose shortId and serialNumber are both null
	// makes compare throw NullPointerException. It is Serializable so that a serialized sorted
	// collection built with it can be restored.
	private static class DisplayIdComparator implements Comparator<Device>, Serializable {
		private static final long serialVersionUID = -6089356683630996944L;

		@Override
		public int compare(Device o1, Device o2) {
			return o1.getDisplayId().compareTo(o2.getDisplayId());
		}
	}

	// Holds no state, so one shared instance serves every caller.
	public static final DisplayIdComparator displayIdComparator = new DisplayIdComparator();

	private String longId;
	private String serialNumber;
	private String shortId;
	private int randomId;
	private PssUserOrGroup assignedOperator;
	private PssUserOrGroup assignedDefaultOwner;
	private DeviceProfile assignedDeviceProfile;
	private VehicleNetworkProfile assignedVehicleNetworkProfile;
	private boolean hasOperatorPairingMutex;
	private String sshUser;
	private ApiKey apiKey;
	// Starts as VISIBLE, so isVisible() is true for a new device until setDeleted changes it.
	private DeviceDeleted deleted = DeviceDeleted.VISIBLE;
	private String notes;
	private boolean touchAssignEnabled = true;
	private boolean firmwareAutoUpgradeEnabled = true;
	private DeviceImage firmwareAutoUpgradeTarget = null;
	private StaticIpAddressConfig staticIpAddressConfig;
	private Silo silo;

	// New devices start UNASSIGNED; the getter is @NotNull, so this must never be set to null
	// before validation.
	private DeviceAssignmentState assignmentState = DeviceAssignmentState.UNASSIGNED;

	private PssUserOrGroup userAffinity;
	private Instant userAffinityStartTime;

	private WifiProfile assignedWifiProfile;

	// A non-null value is what makes isPreAssigned() true; the other preAssign fields carry the
	// details.
	private Date preAssignTime;
	private WifiProfile preAssignWifiProfile;
	private PssUserOrGroup preAssignOperator;

	private DeviceAssignmentMode preAssignAssignmentMode;
	private AuditLocation location;
	private GeoFixEntryAdto geoFix;
	private DeviceConnectedState connectedState = DeviceConnectedState.NOT_CONNECTED;
	private Date firstSeenTime;
	private Date lastSeenTime;
	private AuditDeviceType deviceType = AuditDeviceType.UNKNOWN;
	private String hwRev;
	private String firmwareVersion;
	private Date deletedTime;
	/** set when this device is force unassigned from an operator */
	private Date forceUnassignTime;
	private Date notesChangedTime;
	private Instant vehicleConfigChangedTime;
	private int vehicleConfigChangeSequenceNumber;
	private String accessControlKeyDescription;
	private String accessControlKeyFingerprint;
	// Defaults to an empty string because its getter is @NotNull; the SIM identifier fields below
	// follow the same rule.
	private String wifiMacAddress = "";
	// May be null in the field; getCapabilities hides that by returning an empty array.
	private String[] capabilities;

	/**
	 * capabilities which must be present on a device in order for it to proceed with a firmware upgrade and reboot
	 */
	private String[] requiredCapabilities;

	private boolean serviceRequired;
	private Date serviceRequiredStatusChangedTime;

	private DeviceSelfDiagnosedErrors selfDiagnosedErrors;

	private String iccid = "";
	private String imei1 = "";
	private String imei2 = "";
	private String eSimEid = "";
	private Set<DeviceParIdentity> parIdentities;

	// Only longId and randomId are taken; serialNumber is computed from longId here and shortId
	// stays null, so getDisplayId initially returns the serial number.
	public Device(String longId, int randomId) {
		this.longId = longId;
		this.randomId = randomId;
		this.serialNumber = SerialNumberUtil.getSerialNumberFromDid(this.longId);
	}

	// No-argument constructor for JPA to instantiate the entity before filling it through the
	// setters.
	protected Device() {
	}

	/**
	 * Returns a stable, unique identifier to identify the device.
	 */
	@Column(length = 255)
	@NotNull
	public String getLongId() {
		return this.longId;
	}

	/**
	 * Short ID of the device. May be null.
	 */
	@JdbcTypeCode(SqlTypes.CLOB)
	@NotNull
	public String getShortId() {
		return this.shortId;
	}

	/**
	 * Returns the random integer ID of the device.
	 */
	@NotNull
	public int getRandomId() {
		return this.randomId;
	}

	/**
	 * Returns the ID to use when showing this device to humans.
	 */
	@Transient
	public String getDisplayId() {
		// With shortId "A7" this returns "A7"; with shortId null and serial "SN100" it returns
		// "SN100".
		return (this.shortId != null) ? this.shortId : this.serialNumber;
	}

	@Transient
	public String getLogId() {
		// For serial "SN100" and shortId "A7" this gives "SN100/A7"; with no shortId it gives just
		// "SN100".
		return this.serialNumber + ((this.shortId != null) ? ("/" + this.shortId) : "");
	}

	@Column(length = 128)
	@NotNull
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Name to use when storing files related to this device.
	 */
	@Transient
	public String getDirName() {
		// Uses longId, not the display ID, so the directory name does not change when shortId is
		// set or changed.
		return getDeviceDirName(this.longId);
	}

	/**
	 * Works out what PSS dir to use for a device given its ID
	 *
	 * @param did
	 *            - device ID
	 * @return the value to use as a directory name
	 */
	public static String getDeviceDirName(String did) {
		// MAC addresses without uppercase letters only have the colons removed
		if (StringUtil.isMacAddress(did)) {
			String s = did.replace(":", "");
			if (!StringUtil.containsUppercase(s)) {
				return s;
			}
		}

		// Short names, 12-character hex names and names with unsafe characters are
		// sanitised and suffixed with a CRC32 of the original ID
		if (did.length() <= 4 || (did.length() == 12 && StringUtil.isHex(did)) || !FileUtil.areCharsDirNameSafe(did)) {
			return FileUtil.sanitizeDirName(did.toLowerCase(Locale.ROOT), "") + "_" + StringUtil.CRC32(did);
		}

		return did;

	}

	// Lazily fetched and optional, so this may return an uninitialised proxy, or null when no
	// default owner is set.
	@ManyToOne(fetch = FetchType.LAZY, optional = true)
	@JoinColumn(name = "assigned_default_owner_id")
	public PssUserOrGroup getAssignedDefaultOwner() {
		return assignedDefaultOwner;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "assigned_operator_id")
	public PssUserOrGroup getAssignedOperator() {
		return assignedOperator;
	}

	// Mapped to column has_operator_ble_mac and non-nullable, so renaming the property does not
	// move the column.
	@Column(name = "has_operator_ble_mac", nullable = false)
	public boolean getHasOperatorPairingMutex() {
		return hasOperatorPairingMutex;
	}

	public void setHasOperatorPairingMutex(boolean hasOperatorPairingMutex) {
		this.hasOperatorPairingMutex = hasOperatorPairingMutex;
	}

	// Persistence accessor that returns the raw stored value, possibly null; callers needing a
	// usable user name go through sshUser().
	@JdbcTypeCode(SqlTypes.CLOB)
	protected String getSshUser() {
		return this.sshUser;
	}

	// Has no "get" prefix, so it is not treated as a mapped property; it substitutes
	// DEFAULT_SSH_USER for a null stored value.
	public String sshUser() {
		return this.sshUser != null ? this.sshUser : DEFAULT_SSH_USER;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "api_key_id")
	public ApiKey getApiKey() {
		return apiKey;
	}

	public void setAssignedDefaultOwner(PssUserOrGroup assignedDefaultOwner) {
		this.assignedDefaultOwner = assignedDefaultOwner;
	}

	public void setAssignedOperator(PssUserOrGroup assignedOperator) {
		this.assignedOperator = assignedOperator;
	}

	public void setApiKey(ApiKey apiKey) {
		this.apiKey = apiKey;
	}

	// Protected so only persistence and subclasses can change the key; unlike the constructor,
	// this does not recompute serialNumber.
	protected void setLongId(String longId) {
		this.longId = longId;
	}

	public void setShortId(String shortId) {
		this.shortId = shortId;
	}

	protected void setRandomId(int randomId) {
		this.randomId = randomId;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	protected void setSshUser(String sshUser) {
		this.sshUser = sshUser;
	}

	@Override
	public String toString() {
		// Includes only the identifiers, e.g. "longId=abc123, shortId=A7", or "longId=abc123" when
		// shortId is null.
		StringBuffer s = new StringBuffer();
		s.append("longId=");
		s.append(longId);
		if (shortId != null) {
			s.append(", shortId=");
			s.append(shortId);
		}

		return s.toString();
	}

	@Column(name = "deleted", nullable = false)
	public DeviceDeleted getDeleted() {
		return deleted;
	}

	@Transient
	public boolean isVisible() {
		return this.deleted == DeviceDeleted.VISIBLE;
	}

	public void setDeleted(DeviceDeleted deleted) {
		this.deleted = deleted;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public boolean getTouchAssignEnabled() {
		return touchAssignEnabled;
	}

	public void setTouchAssignEnabled(boolean touchAssignEnabled) {
		this.touchAssignEnabled = touchAssignEnabled;
	}

	public boolean isFirmwareAutoUpgradeEnabled() {
		return firmwareAutoUpgradeEnabled;
	}

	public void setFirmwareAutoUpgradeEnabled(boolean firmwareAutoUpgradeEnabled) {
		this.firmwareAutoUpgradeEnabled = firmwareAutoUpgradeEnabled;
	}

	// Writes each setting only if it differs and reports whether anything changed. Enabled
	// unchanged and target moving from null to an image returns true; both unchanged returns false
	// and writes nothing. The target comparison goes through ObjectUtil.areEqual rather than
	// reference equality.
	public boolean updateFirmwareAutoUpgrade(boolean enabled, DeviceImage target) {
		boolean updated = false;

		if (enabled != this.firmwareAutoUpgradeEnabled) {
			setFirmwareAutoUpgradeEnabled(enabled);
			updated = true;
		}

		if (!ObjectUtil.areEqual(target, this.firmwareAutoUpgradeTarget)) {
			setFirmwareAutoUpgradeTarget(target);
			updated = true;
		}

		return updated;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "firmware_auto_upgrade_target_id", nullable = true)
	public DeviceImage getFirmwareAutoUpgradeTarget() {
		return this.firmwareAutoUpgradeTarget;
	}

	public void setFirmwareAutoUpgradeTarget(DeviceImage firmwareAutoUpgradeTarget) {
		this.firmwareAutoUpgradeTarget = firmwareAutoUpgradeTarget;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "audit_location_id", nullable = true)
	public AuditLocation getLocation() {
		return this.location;
	}

	public void setLocation(AuditLocation location) {
		this.location = location;
	}

	@Embedded
	public StaticIpAddressConfig getStaticIpAddressConfig() {
		return this.staticIpAddressConfig;
	}

	public void setStaticIpAddressConfig(StaticIpAddressConfig staticIpAddressConfig) {
		this.staticIpAddressConfig = staticIpAddressConfig;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "silo_id", nullable = true)
	public Silo getSilo() {
		return this.silo;
	}

	public void setSilo(Silo silo) {
		this.silo = silo;
	}

	// Derived only from preAssignTime, so clearing that time ends pre-assignment even if the
	// pre-assign operator or profile is still set.
	@Transient
	public boolean isPreAssigned() {
		return getPreAssignTime() != null;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getPreAssignTime() {
		return this.preAssignTime;
	}

	public void setPreAssignTime(Date preAssignTime) {
		this.preAssignTime = preAssignTime;
	}

	@ManyToOne(fetch = FetchType.LAZY, optional = true)
	@JoinColumn(name = "pre_assign_operator_id")
	public PssUserOrGroup getPreAssignOperator() {
		return this.preAssignOperator;
	}

	public void setPreAssignOperator(PssUserOrGroup operator) {
		this.preAssignOperator = operator;
	}

	@ManyToOne(fetch = FetchType.LAZY, optional = true)
	@JoinColumn(name = "pre_assign_wifi_profile_id")
	public WifiProfile getPreAssignWifiProfile() {
		return this.preAssignWifiProfile;
	}

	public void setPreAssignWifiProfile(WifiProfile profile) {
		this.preAssignWifiProfile = profile;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "wifi_profile_id", nullable = true)
	public WifiProfile getAssignedWifiProfile() {
		return this.assignedWifiProfile;
	}

	public void setAssignedWifiProfile(WifiProfile profile) {
		this.assignedWifiProfile = profile;
	}

	// The column is non-nullable, so a mode must be set before the device is persisted.
	@Column(name = "pre_assign_assignment_mode", nullable = false)
	public DeviceAssignmentMode getPreAssignAssignmentMode() {
		return this.preAssignAssignmentMode;
	}

	public void setPreAssignAssignmentMode(DeviceAssignmentMode assignmentMode) {
		this.preAssignAssignmentMode = assignmentMode;
	}

	@NotNull
	public DeviceConnectedState getConnectedState() {
		return connectedState;
	}

	public void setConnectedState(DeviceConnectedState connectedState) {
		this.connectedState = connectedState;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getFirstSeenTime() {
		return this.firstSeenTime;
	}

	public void setFirstSeenTime(Date ts) {
		this.firstSeenTime = ts;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastSeenTime() {
		return this.lastSeenTime;
	}

	public void setLastSeenTime(Date ts) {
		this.lastSeenTime = ts;
	}

	@NotNull
	public AuditDeviceType getDeviceType() {
		return this.deviceType;
	}

	@Transient
	public boolean isSource() {
		return this.deviceType == AuditDeviceType.SOURCE;
	}

	public void setDeviceType(AuditDeviceType deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * Sets the device type for this device, rejecting a change between a source and a non-source type.
	 */
	public void safeSetDeviceType(AuditDeviceType deviceType) {
		boolean existingTypeIsSource = this.deviceType == AuditDeviceType.SOURCE;
		boolean newTypeIsSource = deviceType == AuditDeviceType.SOURCE;
		if (existingTypeIsSource != newTypeIsSource) {
			throw new Error("Cannot convert device " + this.longId + " from " + this.deviceType + " to " + deviceType);
		}
		this.deviceType = deviceType;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	public String getHwRev() {
		return this.hwRev;
	}

	public void setHwRev(String hwRev) {
		this.hwRev = hwRev;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	public String getFirmwareVersion() {
		return this.firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getDeletedTime() {
		return this.deletedTime;
	}

	public void setDeletedTime(Date deletedTime) {
		this.deletedTime = deletedTime;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getForceUnassignTime() {
		return forceUnassignTime;
	}

	public void setForceUnassignTime(Date forceUnassignTime) {
		this.forceUnassignTime = forceUnassignTime;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getNotesChangedTime() {
		return notesChangedTime;
	}

	public void setNotesChangedTime(Date notesChangedTime) {
		this.notesChangedTime = notesChangedTime;
	}

	public Instant getVehicleConfigChangedTime() {
		return vehicleConfigChangedTime;
	}

	public void setVehicleConfigChangedTime(Instant vehicleConfigChangedTime) {
		this.vehicleConfigChangedTime = vehicleConfigChangedTime;
	}

	public int getVehicleConfigChangeSequenceNumber() {
		return vehicleConfigChangeSequenceNumber;
	}

	public void setVehicleConfigChangeSequenceNumber(int vehicleConfigChangeSequenceNumber) {
		this.vehicleConfigChangeSequenceNumber = vehicleConfigChangeSequenceNumber;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	public String getAccessControlKeyDescription() {
		return this.accessControlKeyDescription;
	}

	public void setAccessControlKeyDescription(String accessControlKeyDescription) {
		this.accessControlKeyDescription = accessControlKeyDescription;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	public String getAccessControlKeyFingerprint() {
		return this.accessControlKeyFingerprint;
	}

	public void setAccessControlKeyFingerprint(String accessControlKeyFingerprint) {
		this.accessControlKeyFingerprint = accessControlKeyFingerprint;
	}

	// Reads the other device's field directly; d must not be null. Because randomId is unique, the
	// two devices cannot both be stored with this value.
	public void copyRandomIdFrom(Device d) {
		this.randomId = d.randomId;
	}

	/**
	 * Creates a device ID for a source with a given name.
	 */
	public static String makeSourceDid(String sourceName) {
		// Prefixes the name, so "cam1" gives "source-cam1"; a null name gives "source-null" by
		// string concatenation.
		return "source-" + sourceName;
	}

	@NotNull
	public DeviceAssignmentState getAssignmentState() {
		return assignmentState;
	}

	public void setAssignmentState(DeviceAssignmentState assignmentState) {
		this.assignmentState = assignmentState;
	}

	public boolean isServiceRequired() {
		return serviceRequired;
	}

	public void setServiceRequired(boolean serviceRequired) {
		this.serviceRequired = serviceRequired;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getServiceRequiredStatusChangedTime() {
		return serviceRequiredStatusChangedTime;
	}

	public void setServiceRequiredStatusChangedTime(Date serviceRequiredStatusChangedTime) {
		this.serviceRequiredStatusChangedTime = serviceRequiredStatusChangedTime;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "user_affinity_id")
	public PssUserOrGroup getUserAffinity() {
		return userAffinity;
	}

	public void setUserAffinity(PssUserOrGroup userAffinity) {
		this.userAffinity = userAffinity;
	}

	public Instant getUserAffinityStartTime() {
		return userAffinityStartTime;
	}

	public void setUserAffinityStartTime(Instant userAffinityStartTime) {
		this.userAffinityStartTime = userAffinityStartTime;
	}

	@Type(DeviceSelfDiagnosedErrors.DeviceSelfDiagnosedErrorsUserType.class)
	public DeviceSelfDiagnosedErrors getSelfDiagnosedErrors() {
		// Lazily stores an empty error set through the setter, so this never returns null and
		// isMaintenanceRequired can read its errors directly.
		if (this.selfDiagnosedErrors == null) {
			setSelfDiagnosedErrors(new DeviceSelfDiagnosedErrors());
		}
		return this.selfDiagnosedErrors;
	}

	public void setSelfDiagnosedErrors(DeviceSelfDiagnosedErrors selfDiagnosedErrors) {
		this.selfDiagnosedErrors = selfDiagnosedErrors;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "device_profile_id", nullable = true)
	public DeviceProfile getAssignedDeviceProfile() {
		return assignedDeviceProfile;
	}

	public void setAssignedDeviceProfile(DeviceProfile assignedDeviceProfile) {
		this.assignedDeviceProfile = assignedDeviceProfile;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "vehicle_network_profile_id", nullable = true)
	public VehicleNetworkProfile getAssignedVehicleNetworkProfile() {
		return assignedVehicleNetworkProfile;
	}

	public void setAssignedVehicleNetworkProfile(VehicleNetworkProfile assignedVehicleNetworkProfile) {
		this.assignedVehicleNetworkProfile = assignedVehicleNetworkProfile;
	}

	@Type(GeoFixEntryAdto.GeoFixEntryAdtoUserType.class)
	public GeoFixEntryAdto getGeoFix() {
		return geoFix;
	}

	public void setGeoFix(GeoFixEntryAdto geoFix) {
		this.geoFix = geoFix;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	@NotNull
	public String getIccid() {
		return this.iccid;
	}

	public void setIccid(String value) {
		this.iccid = value;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	@NotNull
	public String getImei1() {
		return this.imei1;
	}

	public void setImei1(String value) {
		this.imei1 = value;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	@NotNull
	public String getImei2() {
		return this.imei2;
	}

	public void setImei2(String value) {
		this.imei2 = value;
	}

	/**
	 * Records a vehicle config change.
	 *
	 * @param changedTime
	 *            - time of the change; the current time is used if null
	 */
	public void vehicleConfigUpdated(Instant changedTime, int newSeqNo) {
		if (changedTime == null) {
			changedTime = DateUtil.getInstantMs();
		}
		this.vehicleConfigChangedTime = changedTime;
		this.vehicleConfigChangeSequenceNumber = newSeqNo;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	@NotNull
	public String getESimEid() {
		return this.eSimEid;
	}

	public void setESimEid(String eSimEid) {
		this.eSimEid = eSimEid;
	}

	@Transient
	public boolean isMaintenanceRequired(List<String> maintenanceCodes) {
		// True if any self-diagnosed error's code key appears in maintenanceCodes, e.g. codes
		// ["E1","E2"] match an error keyed "E2". With no errors or an empty list it is false.
		return this.getSelfDiagnosedErrors().errors.stream().anyMatch(e -> maintenanceCodes.contains(e.asCodeKey()));
	}

	// The inverse side of the relation, owned by DeviceParIdentity's device property, so editing
	// only this set does not change the stored association.
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "device")
	public Set<DeviceParIdentity> getParIdentities() {
		return parIdentities;
	}

	public void setParIdentities(Set<DeviceParIdentity> parIdentities) {
		this.parIdentities = parIdentities;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	@NotNull
	public String getWifiMacAddress() {
		return wifiMacAddress;
	}

	public void setWifiMacAddress(String wifiMacAddress) {
		this.wifiMacAddress = wifiMacAddress;
	}

	@Type(StringArrayUserType.class)
	public String[] getCapabilities() {
		// Never returns null; a null field yields a new empty array on each call. A non-null
		// result is the stored array itself, so writing into it changes this device's state.
		return Optional.ofNullable(capabilities).orElse(new String[] {});
	}

	public void setCapabilities(String[] capabilities) {
		this.capabilities = capabilities;
	}

	@Type(StringArrayUserType.class)
	public String[] getRequiredCapabilities() {
		// Same null handling as getCapabilities: a fresh empty array when none are stored,
		// otherwise the stored array itself.
		return Optional.ofNullable(requiredCapabilities).orElse(new String[] {});
	}

	public void setRequiredCapabilities(String[] upgradeRequiredSwCaps) {
		this.requiredCapabilities = upgradeRequiredSwCaps;
	}

}
