/*
 * Persists a VDS site account as a JPA entity, with its mapping annotations placed on the getters.
 * The account holds the site's basestation link, identifier, display name, state, footage options,
 * optional bandwidth rule and site secret. Credentials are never kept; only the string from
 * PasswordStorage is stored, and a password check hashes the offered credentials again and
 * compares the strings. The two update overloads merge incoming values field by field and report
 * whether anything changed. A state change made through them also stamps lastStateChangeTime.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.metadata.JsonRedactionAction;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Settings.AutoFetchFootageMode;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.PasswordStorage;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.util.Comparator;
import java.util.Date;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
public class VdsSiteAccount extends SerializableHibernateEntity {

	private static final long serialVersionUID = -5551801293986671889L;

	/**
	 * Orders by name with String.compareTo, so the order is case-sensitive and both accounts need
	 * a non-null name.
	 */
	public static final Comparator<VdsSiteAccount> NAME_COMPARATOR = new Comparator<VdsSiteAccount>() {
		@Override
		public int compare(VdsSiteAccount o1, VdsSiteAccount o2) {
			return o1.name.compareTo(o2.name);
		}
	};

	/**
	 * isDisabled is simply the negation of isEnabled, so a DELETED site, or one with no state,
	 * also counts as disabled.
	 */
	public enum VdsSiteState {
		/** Enabled sites can perform authenticated operations with the manager. */
		ENABLED,
		/** Disabled sites cannot perform any authenticated operations */
		DISABLED,
		/** Deleted sites should not be shown in manager UI, but can be revived */
		DELETED
	}

	private Basestation basestation;
	private String identifier;
	private String name;
	@JsonRedact(action = JsonRedactionAction.ELLIPSIS)
	private String passwordHash;
	private VdsSiteState state;
	private AutoFetchFootageMode autoFetchFootageMode;
	private boolean deleteFootageAfterUpload;

	private VdsSiteBandwidthRule bandwidthRule;

	@JsonRedact(action = JsonRedactionAction.HIDE)
	private byte[] siteSecret;
	/**
	 * Only the full update method sets this, on a real change of state; setState, setDeleted and
	 * both constructors leave it as it was.
	 */
	private Date lastStateChangeTime;

	public VdsSiteAccount() {
	}

	/**
	 * The password is hashed here and the credentials are dropped. The mode starts at DEFAULT, so
	 * computeAutoFetchFootageMode follows the caller's default until the mode is changed.
	 * deleteFootageAfterUpload starts false, and there is no bandwidth rule or site secret.
	 */
	public VdsSiteAccount(Basestation basestation, String identifier, String name, Credentials credentials, VdsSiteState state) {
		this();
		this.basestation = basestation;
		this.identifier = identifier;
		this.name = name;
		setPassword(credentials);
		this.state = state;
		this.autoFetchFootageMode = AutoFetchFootageMode.DEFAULT;
	}

	/**
	 * Copies the stored hash rather than hashing again, and shares the siteSecret array reference
	 * instead of cloning it. lastStateChangeTime is not copied and stays null.
	 */
	public VdsSiteAccount(VdsSiteAccount copyFrom) {
		this.basestation = copyFrom.basestation;
		this.identifier = copyFrom.identifier;
		this.name = copyFrom.name;
		this.passwordHash = copyFrom.passwordHash;
		this.state = copyFrom.state;
		this.autoFetchFootageMode = copyFrom.autoFetchFootageMode;
		this.deleteFootageAfterUpload = copyFrom.deleteFootageAfterUpload;
		this.bandwidthRule = copyFrom.bandwidthRule;
		this.siteSecret = copyFrom.siteSecret;
	}

	/**
	 * Maps the identifier as a CLOB and marks it not null for validation.
	 */
	@JdbcTypeCode(SqlTypes.CLOB)
	@NotNull
	public String getIdentifier() {
		return identifier;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "basestation_id", nullable = true)
	public Basestation getBasestation() {
		return basestation;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	@NotNull
	public String getPasswordHash() {
		return passwordHash;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	@NotNull
	public String getName() {
		return name;
	}

	public VdsSiteState getState() {
		return state;
	}

	public void setBasestation(Basestation basestation) {
		this.basestation = basestation;
	}

	protected void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setPasswordHash(String hash) {
		this.passwordHash = hash;
	}

	protected void setName(String name) {
		this.name = name;
	}

	public void setState(VdsSiteState state) {
		this.state = state;
	}

	@NotNull
	public AutoFetchFootageMode getAutoFetchFootageMode() {
		return autoFetchFootageMode;
	}

	public void setAutoFetchFootageMode(AutoFetchFootageMode autoFetchFootageMode) {
		this.autoFetchFootageMode = autoFetchFootageMode;
	}

	public boolean getDeleteFootageAfterUpload() {
		return deleteFootageAfterUpload;
	}

	public void setDeleteFootageAfterUpload(boolean deleteFootageAfterUpload) {
		this.deleteFootageAfterUpload = deleteFootageAfterUpload;
	}

	@ManyToOne(fetch = FetchType.LAZY, targetEntity = VdsSiteBandwidthRule.class)
	@JoinColumn(name = "bandwidth_rule")
	public VdsSiteBandwidthRule getBandwidthRule() {
		return bandwidthRule;
	}

	public void setBandwidthRule(VdsSiteBandwidthRule bandwidthRule) {
		this.bandwidthRule = bandwidthRule;
	}

	public byte[] getSiteSecret() {
		return siteSecret;
	}

	public void setSiteSecret(byte[] siteSecret) {
		this.siteSecret = siteSecret;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastStateChangeTime() {
		return this.lastStateChangeTime;
	}

	public void setLastStateChangeTime(Date lastStateChangeTime) {
		this.lastStateChangeTime = lastStateChangeTime;
	}

	public static String createPasswordHash(Credentials credentials) {
		return PasswordStorage.createPasswordHash(credentials);
	}

	@Transient
	public void setPassword(Credentials credentials) {
		setPasswordHash(createPasswordHash(credentials));
	}

	/**
	 * Hashes the offered credentials and compares the result with the stored string. A match
	 * therefore needs createPasswordHash to give the same string for the same credentials, and
	 * passwordHash must be non-null.
	 */
	@Transient
	public boolean isPasswordCorrect(Credentials credentials) {
		return passwordHash.equals(createPasswordHash(credentials));
	}

	@Transient
	public boolean isSiteSecretSet() {
		return siteSecret != null;
	}

	/**
	 * Copies the fields of the given account into this one, including its password hash.
	 * The basestation is only copied if updateBasestation is set.
	 *
	 * @return whether anything changed.
	 */
	@Transient
	public boolean update(VdsSiteAccount copyFrom, boolean updateBasestation) {
		// null is passed for the password so that the hashing branch is skipped. Both flags are
		// true, so a null bandwidth rule or site secret in copyFrom clears this account's value. A
		// null identifier, name, state or mode in copyFrom leaves the current value alone.
		boolean updated = update(copyFrom.basestation, updateBasestation, copyFrom.identifier, null, copyFrom.name, copyFrom.state,
									 copyFrom.autoFetchFootageMode, copyFrom.deleteFootageAfterUpload, true, copyFrom.bandwidthRule, true,
									 copyFrom.siteSecret);

		// The hashes are compared directly because copyFrom holds only a hash;
		// copyFrom.passwordHash must not be null.
		if (!copyFrom.passwordHash.equals(passwordHash)) {
			updated = true;
			this.passwordHash = copyFrom.passwordHash;
		}
		return updated;
	}

	/**
	 * Reference arguments follow a rule that null means keep the current value. The basestation,
	 * bandwidth rule and site secret have explicit flags because null is a real value for them.
	 * The result is true if at least one field changed.
	 */
	@Transient
	public boolean update(Basestation basestation, boolean updateBasestation, String identifier, Credentials newPassword, String name,
						  VdsSiteState newState, AutoFetchFootageMode autoFetchFootageMode, Boolean deleteFootageAfterUpload,
						  boolean setBandwidthRule, VdsSiteBandwidthRule bandwidthRule, boolean setSiteSecret, byte[] siteSecret) {
		boolean updated = false;
		if (updateBasestation && !ObjectUtil.areEqual(basestation, this.basestation)) {
			this.basestation = basestation;
			updated = true;
		}
		// This compares against the current identifier, so this.identifier must be non-null
		// whenever a new identifier is given.
		if (identifier != null && !this.identifier.equals(identifier)) {
			this.identifier = identifier;
			updated = true;
		}
		// The new hash is written only if it differs, so resetting the same password does not
		// count as a change.
		if (newPassword != null) {
			String newHash = createPasswordHash(newPassword);
			if (!newHash.equals(getPasswordHash())) {
				setPasswordHash(newHash);
				updated = true;
			}
		}
		if (name != null && !this.name.equals(name)) {
			this.name = name;
			updated = true;
		}
		// For example, ENABLED to DISABLED sets the state, stamps the current time and returns
		// true. Passing DISABLED again changes nothing and leaves the timestamp as it was.
		if (newState != null && newState != this.state) {
			this.state = newState;
			this.lastStateChangeTime = new Date();
			updated = true;
		}
		if (autoFetchFootageMode != null && autoFetchFootageMode != this.autoFetchFootageMode) {
			this.autoFetchFootageMode = autoFetchFootageMode;
			updated = true;
		}
		// A boxed Boolean lets null mean keep the current value, which a primitive boolean could
		// not express.
		if (deleteFootageAfterUpload != null && deleteFootageAfterUpload.booleanValue() != this.deleteFootageAfterUpload) {
			this.deleteFootageAfterUpload = deleteFootageAfterUpload;
			updated = true;
		}
		if (setBandwidthRule && !ObjectUtil.areEqual(bandwidthRule, this.bandwidthRule)) {
			this.bandwidthRule = bandwidthRule;
			updated = true;
		}
		if (setSiteSecret && !ObjectUtil.areEqual(siteSecret, this.siteSecret)) {
			this.siteSecret = siteSecret;
			updated = true;
		}

		return updated;
	}

	@Transient
	public boolean isEnabled() {
		return state == VdsSiteState.ENABLED;
	}

	@Transient
	public boolean isDisabled() {
		return !isEnabled();
	}

	@Transient
	public boolean isDeleted() {
		return state == VdsSiteState.DELETED;
	}

	/**
	 * Goes through setState, so lastStateChangeTime is not updated here.
	 */
	@Transient
	public void setDeleted() {
		setState(VdsSiteState.DELETED);
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Computes the effective auto-fetch-footage mode for this site.
	 *
	 * @param defaultMode The current setting of default auto-fetch-footage mode.
	 * @return the effective auto-fetch-footage mode for this site.
	 */
	public AutoFetchFootageMode computeAutoFetchFootageMode(AutoFetchFootageMode defaultMode) {
		// For example, a site set to DEFAULT returns whatever defaultMode is passed. Any other
		// stored mode is returned unchanged and ignores defaultMode.
		if (this.autoFetchFootageMode == AutoFetchFootageMode.DEFAULT)
			return defaultMode;
		return autoFetchFootageMode;
	}
}
