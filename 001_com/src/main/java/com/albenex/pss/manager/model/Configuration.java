/*
 * Keeps one row recording how far this site's replication from its central manager has got, as
 * plain getters and setters that the persistence layer maps column by column. An empty hash string
 * and a null version number both mean the section has not been taken yet. A new object and every
 * reset start from that state. Before the stored hashes are used, resetIfFingerprintsAreInvalid
 * should be called with the current schema fingerprint, because it is the only step that drops
 * hashes made under another schema. Between resets, the setters change one section's mark without
 * touching the others.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

/**
 * What this site last took from its central manager (one row): the central's basestation id, the
 * hash of each configuration section and the highest version of each replicated table, so that
 * only the sections that differ are replicated again. The hashes are only valid for the schema
 * they were made with; a new schema fingerprint clears them.
 */
@Entity
@Table(name = "configuration")
public class Configuration extends SerializableHibernateEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Has no NotNull constraint, unlike the hash columns, so it may be null, for example in a row
	 * built through the JPA constructor before any fingerprint is set.
	 */
	private String schemaFingerprint;
	/**
	 * These start as an empty string rather than null so that a new row already meets the NotNull
	 * constraints on their getters. The empty string is also the value that reset writes back.
	 */
	private String centralBasestationId = "";
	private String keyConfigurationHash = "";
	private String estateAuthConfigurationHash = "";
	private String mobileAppConfigPolicyHash = "";
	private String roleConfigurationHash = "";
	private String passwordComplexityHash = "";
	private String deviceProfilesHash = "";
	private String wifiProfilesHash = "";
	private String vehicleNetworkProfilesHash = "";
	private String customFieldsHash = "";
	private String footageDeletionPolicyHash = "";
	private String reportsDeletionPolicyHash = "";
	private String exportsDeletionPolicyHash = "";
	private String incidentsDeletionPolicyHash = "";
	private String cvmLicencesHash = "";
	private String cvmLicenceValidationHash = "";
	private String deviceImagesHash = "";
	private String playbackReasonPolicyHash = "";
	private String importProfilesHash = "";
	private String exportProfilesHash = "";
	private String autoIncidentCreationHash = "";
	private String auditLogsDeletionPolicyHash = "";
	/**
	 * Not a hash, and neither reset method clears it, so the agency id survives a change of
	 * central or schema.
	 */
	private String agencyId = "";
	private String cvmReplicationConfigurationHash = "";
	private String apnsHash = "";
	/**
	 * The three Long marks are null when nothing has been received yet, and reset returns them to
	 * null. The vehicle sequence number is a primitive, so its empty state is 0 instead.
	 */
	private Long lastUserVersionNumber;
	private Long lastUserPairingVersionNumber;
	private Long lastOfficerPreferencesVersionNumber;
	private long lastReceivedVehicleConfigSeqNo;
	/**
	 * Kept alongside cvmReplicationConfigurationHash, but reset only empties the hash and leaves
	 * this object as it was.
	 */
	private CvmReplicationConfiguration cvmReplicationConfiguration;

	/**
	 * For JPA.
	 */
	protected Configuration() {
	}

	/**
	 * The central id stays an empty string and every hash stays empty until a reset or the setters
	 * fill them in, so a new site starts with every section not taken.
	 */
	public Configuration(String schemaFingerprint) {
		this.schemaFingerprint = schemaFingerprint;
	}

	/**
	 * Starts replication afresh from the given central: every section is taken again.
	 */
	public void reset(String centralBasestationId, String schemaFingerprint) {
		// The central id and the fingerprint are written together with the clearing below, so
		// after this call no hash from an earlier central or schema remains.
		this.centralBasestationId = centralBasestationId;
		this.schemaFingerprint = schemaFingerprint;
		keyConfigurationHash = "";
		estateAuthConfigurationHash = "";
		mobileAppConfigPolicyHash = "";
		roleConfigurationHash = "";
		passwordComplexityHash = "";
		deviceProfilesHash = "";
		wifiProfilesHash = "";
		vehicleNetworkProfilesHash = "";
		customFieldsHash = "";
		footageDeletionPolicyHash = "";
		reportsDeletionPolicyHash = "";
		exportsDeletionPolicyHash = "";
		incidentsDeletionPolicyHash = "";
		cvmLicencesHash = "";
		cvmLicenceValidationHash = "";
		deviceImagesHash = "";
		playbackReasonPolicyHash = "";
		importProfilesHash = "";
		exportProfilesHash = "";
		autoIncidentCreationHash = "";
		auditLogsDeletionPolicyHash = "";
		cvmReplicationConfigurationHash = "";
		apnsHash = "";
		// Null rather than 0 for the Long marks, matching their state in a new object.
		lastUserVersionNumber = null;
		lastUserPairingVersionNumber = null;
		lastOfficerPreferencesVersionNumber = null;
		lastReceivedVehicleConfigSeqNo = 0;
	}

	/**
	 * Clears the hashes when they were made under another schema.
	 */
	public void resetIfFingerprintsAreInvalid(String schemaFingerprint) {
		// Example: a stored fingerprint of "A" and a current one of "B" call reset with the
		// unchanged central id, so the hashes empty and the fingerprint becomes "B". With "B" on
		// both sides nothing changes.
		if (!StringUtil.areEqual(this.schemaFingerprint, schemaFingerprint)) {
			// Passes the field itself, so only the fingerprint and the replication marks change,
			// not which central this site follows.
			reset(centralBasestationId, schemaFingerprint);
		}
	}

	/**
	 * Empties just the two licence hashes, so they again read as not taken while every other
	 * section keeps its mark.
	 */
	public void resetCvmLicences() {
		cvmLicencesHash = "";
		cvmLicenceValidationHash = "";
	}

	/**
	 * Clears the estate authentication hash; true when there was one.
	 */
	public boolean resetEstateAuth() {
		// Example: a hash of "abc" gives true and leaves an empty string. A hash that is already
		// empty gives false and stays empty, so the result tells the caller whether anything was
		// actually cleared.
		boolean changed = !StringUtil.isEmpty(estateAuthConfigurationHash);
		estateAuthConfigurationHash = "";
		return changed;
	}

	/**
	 * Stored as a CLOB, like the other string columns here, so fingerprint and hash lengths are
	 * not limited to a fixed column size.
	 */
	@JdbcTypeCode(Types.CLOB)
	public String getSchemaFingerprint() {
		return schemaFingerprint;
	}

	/**
	 * Protected, so code outside this package and subclasses can change the fingerprint only
	 * through the constructor or the reset methods.
	 */
	protected void setSchemaFingerprint(String schemaFingerprint) {
		this.schemaFingerprint = schemaFingerprint;
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getCentralBasestationId() {
		return centralBasestationId;
	}

	/**
	 * Protected for the same reason: outside this package and subclasses, the central id changes
	 * only through reset, together with the clearing of every hash.
	 */
	protected void setCentralBasestationId(String centralBasestationId) {
		this.centralBasestationId = centralBasestationId;
	}

	/**
	 * Set to 0 by reset, which is also its value in a new object.
	 */
	public long getLastReceivedVehicleConfigSeqNo() {
		return lastReceivedVehicleConfigSeqNo;
	}

	public void setLastReceivedVehicleConfigSeqNo(long lastReceivedVehicleConfigSeqNo) {
		this.lastReceivedVehicleConfigSeqNo = lastReceivedVehicleConfigSeqNo;
	}

	/**
	 * Mapped through its own Hibernate user type rather than as a column per field.
	 */
	@Type(CvmReplicationConfiguration.CvmReplicationConfigurationUserType.class)
	public CvmReplicationConfiguration getCvmReplicationConfiguration() {
		return cvmReplicationConfiguration;
	}

	public void setCvmReplicationConfiguration(CvmReplicationConfiguration cvmReplicationConfiguration) {
		this.cvmReplicationConfiguration = cvmReplicationConfiguration;
	}

	/**
	 * Validation rejects a null hash, while the setter accepts any value. An empty string, not
	 * null, is therefore the "not taken" value, as the field defaults and reset use.
	 */
	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getKeyConfigurationHash() {
		return keyConfigurationHash;
	}

	public void setKeyConfigurationHash(String keyConfigurationHash) {
		this.keyConfigurationHash = keyConfigurationHash;
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getEstateAuthConfigurationHash() {
		return estateAuthConfigurationHash;
	}

	public void setEstateAuthConfigurationHash(String estateAuthConfigurationHash) {
		this.estateAuthConfigurationHash = estateAuthConfigurationHash;
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getMobileAppConfigPolicyHash() {
		return mobileAppConfigPolicyHash;
	}

	public void setMobileAppConfigPolicyHash(String mobileAppConfigPolicyHash) {
		this.mobileAppConfigPolicyHash = mobileAppConfigPolicyHash;
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getRoleConfigurationHash() {
		return roleConfigurationHash;
	}

	public void setRoleConfigurationHash(String roleConfigurationHash) {
		this.roleConfigurationHash = roleConfigurationHash;
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getPasswordComplexityHash() {
		return passwordComplexityHash;
	}

	public void setPasswordComplexityHash(String passwordComplexityHash) {
		this.passwordComplexityHash = passwordComplexityHash;
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getDeviceProfilesHash() {
		return deviceProfilesHash;
	}

	public void setDeviceProfilesHash(String deviceProfilesHash) {
		this.deviceProfilesHash = deviceProfilesHash;
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getWifiProfilesHash() {
		return wifiProfilesHash;
	}

	public void setWifiProfilesHash(String wifiProfilesHash) {
		this.wifiProfilesHash = wifiProfilesHash;
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getVehicleNetworkProfilesHash() {
		return vehicleNetworkProfilesHash;
	}

	public void setVehicleNetworkProfilesHash(String vehicleNetworkProfilesHash) {
		this.vehicleNetworkProfilesHash = vehicleNetworkProfilesHash;
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getCustomFieldsHash() {
		return customFieldsHash;
	}

	public void setCustomFieldsHash(String customFieldsHash) {
		this.customFieldsHash = customFieldsHash;
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getFootageDeletionPolicyHash() {
		return footageDeletionPolicyHash;
	}

	public void setFootageDeletionPolicyHash(String footageDeletionPolicyHash) {
		this.footageDeletionPolicyHash = footageDeletionPolicyHash;
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getReportsDeletionPolicyHash() {
		return reportsDeletionPolicyHash;
	}

	public void setReportsDeletionPolicyHash(String reportsDeletionPolicyHash) {
		this.reportsDeletionPolicyHash = reportsDeletionPolicyHash;
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getExportsDeletionPolicyHash() {
		return exportsDeletionPolicyHash;
	}

	public void setExportsDeletionPolicyHash(String exportsDeletionPolicyHash) {
		this.exportsDeletionPolicyHash = exportsDeletionPolicyHash;
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getIncidentsDeletionPolicyHash() {
		return incidentsDeletionPolicyHash;
	}

	public void setIncidentsDeletionPolicyHash(String incidentsDeletionPolicyHash) {
		this.incidentsDeletionPolicyHash = incidentsDeletionPolicyHash;
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getCvmLicencesHash() {
		return cvmLicencesHash;
	}

	public void setCvmLicencesHash(String cvmLicencesHash) {
		this.cvmLicencesHash = cvmLicencesHash;
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getCvmLicenceValidationHash() {
		return cvmLicenceValidationHash;
	}

	public void setCvmLicenceValidationHash(String cvmLicenceValidationHash) {
		this.cvmLicenceValidationHash = cvmLicenceValidationHash;
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getDeviceImagesHash() {
		return deviceImagesHash;
	}

	public void setDeviceImagesHash(String deviceImagesHash) {
		this.deviceImagesHash = deviceImagesHash;
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getPlaybackReasonPolicyHash() {
		return playbackReasonPolicyHash;
	}

	public void setPlaybackReasonPolicyHash(String playbackReasonPolicyHash) {
		this.playbackReasonPolicyHash = playbackReasonPolicyHash;
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getImportProfilesHash() {
		return importProfilesHash;
	}

	public void setImportProfilesHash(String importProfilesHash) {
		this.importProfilesHash = importProfilesHash;
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getExportProfilesHash() {
		return exportProfilesHash;
	}

	public void setExportProfilesHash(String exportProfilesHash) {
		this.exportProfilesHash = exportProfilesHash;
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getAutoIncidentCreationHash() {
		return autoIncidentCreationHash;
	}

	public void setAutoIncidentCreationHash(String autoIncidentCreationHash) {
		this.autoIncidentCreationHash = autoIncidentCreationHash;
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getAuditLogsDeletionPolicyHash() {
		return auditLogsDeletionPolicyHash;
	}

	public void setAuditLogsDeletionPolicyHash(String auditLogsDeletionPolicyHash) {
		this.auditLogsDeletionPolicyHash = auditLogsDeletionPolicyHash;
	}

	/**
	 * Carries the same NotNull and CLOB mapping as the hashes, but as noted at the field, neither
	 * reset method empties it.
	 */
	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getAgencyId() {
		return agencyId;
	}

	public void setAgencyId(String agencyId) {
		this.agencyId = agencyId;
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getCvmReplicationConfigurationHash() {
		return cvmReplicationConfigurationHash;
	}

	/**
	 * Pairs with the stored CvmReplicationConfiguration; reset empties this hash but keeps that
	 * object.
	 */
	public void setCvmReplicationConfigurationHash(String cvmReplicationConfigurationHash) {
		this.cvmReplicationConfigurationHash = cvmReplicationConfigurationHash;
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getApnsHash() {
		return apnsHash;
	}

	public void setApnsHash(String apnsHash) {
		this.apnsHash = apnsHash;
	}

	/**
	 * Null means no user version has been recorded since the last reset or creation.
	 */
	public Long getLastUserVersionNumber() {
		return lastUserVersionNumber;
	}

	public void setLastUserVersionNumber(Long lastUserVersionNumber) {
		this.lastUserVersionNumber = lastUserVersionNumber;
	}

	public Long getLastUserPairingVersionNumber() {
		return lastUserPairingVersionNumber;
	}

	public void setLastUserPairingVersionNumber(Long lastUserPairingVersionNumber) {
		this.lastUserPairingVersionNumber = lastUserPairingVersionNumber;
	}

	public Long getLastOfficerPreferencesVersionNumber() {
		return lastOfficerPreferencesVersionNumber;
	}

	public void setLastOfficerPreferencesVersionNumber(Long lastOfficerPreferencesVersionNumber) {
		this.lastOfficerPreferencesVersionNumber = lastOfficerPreferencesVersionNumber;
	}
}
