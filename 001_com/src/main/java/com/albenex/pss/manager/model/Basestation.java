/*
 * Persists one basestation as a JPA entity mapped through its getters, and keeps a shared LOCAL
 * instance that stands for the local basestation without being stored as a row. The full
 * constructor fills in defaults so the not-null text columns start valid, while the no-argument
 * constructor is left for Hibernate to populate. On start, setupLocalBasestation copies the
 * identity of a loaded row into LOCAL, so code that reads or compares against LOCAL sees the
 * stored values.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.util.Date;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * The uuid column must be unique across rows; the table constraint enforces this, and nothing in
 * this class checks it.
 */
@Entity
@Table(uniqueConstraints={@UniqueConstraint(columnNames={"uuid"})} )

public class Basestation extends SerializableHibernateEntity {

	private static final long serialVersionUID = 3500304934235381600L;

	/** Fake place holder for the local current instance (which we don't want stored directly in the DB) */
	public static final Basestation LOCAL = new Basestation();

	// The important bit
	
	private int randomId;
	
	private String uuid;
			
	private boolean local;

	private boolean wrongUuid;

	// Optional/admin
	private String name;

	private BasestationType basestationType;

	// Optional/auto-discovered
	private String serialNumber;

	// Optional/auto-discovered
	private Date firstSeenTime;
	
	// Optional/auto-discovered
	private Date lastSeenTime;
	
	private boolean connected;
	
	// Optional/auto-discovered
	private String softwareVersion;
	
	private AuditLocation location;

	// randomId doubles as the fallback display name: a name that StringUtil.isEmpty reports as
	// empty becomes the eight-digit hex form, so randomId 255 gives "000000ff" and -1 gives
	// "ffffffff".
	public Basestation(int randomId, String uuid, boolean local, boolean wrongUuid, String name) {

		this.randomId = randomId;
		this.uuid = uuid;
		this.local = local;
		this.wrongUuid = wrongUuid;
		this.name = StringUtil.isEmpty(name) ? getRandomIdAsHex() : name;
		// Blank strings rather than null, because the getters for these two columns are marked
		// not-null; the type starts as UNKNOWN, the state of a station that has not been connected
		// to.
		this.serialNumber = "";
		this.softwareVersion = "";
		this.basestationType = BasestationType.UNKNOWN;
	}

	// Leaves every field at its Java default (null references, zero, false), and LOCAL is also
	// built through this constructor.
	public Basestation() {
		// Empty constructor for hibernate
	}

	@NotNull
	public int getRandomId() {
		return randomId;
	}

	public void setRandomId(int randomId) {
		this.randomId = randomId;
	}

	@Column(length = 255)
	@NotNull
	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	// Stored in the column is_local, but the property name stays "local" for queries.
	@NotNull
	@Column(name = "is_local")
	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	@NotNull
	public boolean isWrongUuid() {
		return wrongUuid;
	}

	public void setWrongUuid(boolean wrongUuid) {
		this.wrongUuid = wrongUuid;
	}

	// The field name backs the property displayName, so queries use displayName, and the value is
	// stored as a CLOB.
	@JdbcTypeCode(Types.CLOB)
	@NotNull
	public String getDisplayName() {
		return name;
	}

	public void setDisplayName(String name) {
		this.name = name;
	}

	@NotNull
	public BasestationType getBasestationType() {
		return basestationType;
	}

	public void setBasestationType(BasestationType basestationType) {
		this.basestationType = basestationType;
	}

	/**
	 * The (not unique) serial number of this basestation, when set. May be blank.
	 */
	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getSerialNumber() {
		return serialNumber;
	}

	// The assert only runs when assertions are enabled; with them off, a null gets through to the
	// not-null constraint instead.
	public void setSerialNumber(String serialNumber) {
		assert serialNumber != null;
		this.serialNumber = serialNumber;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getFirstSeenTime() {
		return firstSeenTime;
	}

	public void setFirstSeenTime(Date firstSeenTime) {
		this.firstSeenTime = firstSeenTime;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastSeenTime() {
		return lastSeenTime;
	}

	public void setLastSeenTime(Date lastSeenTime) {
		this.lastSeenTime = lastSeenTime;
	}

	public boolean getConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	/**
	 * The software version last reported by this basestation, when set. May be blank.
	 */
	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getSoftwareVersion() {
		return softwareVersion;
	}

	public void setSoftwareVersion(String softwareVersion) {
		assert softwareVersion != null;
		this.softwareVersion = softwareVersion;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "audit_location_id", nullable = true)
	public AuditLocation getLocation() {
		return location;
	}

	public void setLocation(AuditLocation location) {
		this.location = location;
	}

	// Transient, so Hibernate does not map this derived value as a column; it gives eight
	// zero-padded lowercase hex digits.
	@Transient
	public String getRandomIdAsHex() {
		try {
			return String.format("%08x", getRandomId());
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Called on PSS start to setup the pseudo-basestation containing the local basestation ID
	 * @param local 
	 */
	@Transient
	public static void setupLocalBasestation(Basestation local) {
		// Only randomId, uuid, name, id and version are copied, and local is forced to true
		// whatever the source holds; fields such as serialNumber, basestationType or location on
		// LOCAL keep their defaults.
		LOCAL.randomId = local.randomId;
		LOCAL.uuid = local.uuid;
		LOCAL.local = true;
		LOCAL.name = local.name;
		LOCAL.copyIdFrom(local);
		LOCAL.setVersion(local.getVersion());
	}
}
