/*
 * Records one snapshot of device counts at an audit location, giving how many devices were busy,
 * charging, available and assigned at a timestamp. Rows come from the full constructor, or from
 * the public no-arg constructor plus setters. The location join is mandatory, and the timestamp is
 * validated as non-null.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.validation.constraints.NotNull;

import java.util.Date;

@Entity
public class DeviceAvailabilityHistory extends SerializableHibernateEntity {
    /**
     * Fixes the version of the serialized form for this serializable entity.
     */
    private static final long serialVersionUID = 7729551824402418181L;

    /**
     * Holds the AuditLocation entity itself, not an identifier, and loads it lazily through
     * audit_location_id.
     */
    private AuditLocation locationId;
	private Date timestamp;
	/**
	 * Primitive ints, so the counts are never null and default to 0 when only the no-arg
	 * constructor is used.
	 */
	private int numBusy, numCharging, numAvailable, numAssigned;

	public DeviceAvailabilityHistory() {
	}

    public DeviceAvailabilityHistory(AuditLocation locationId, Date timestamp, int numBusy, int numCharging, int numAvailable, int numAssigned) {
        this.locationId = locationId;
        this.timestamp = timestamp;
        this.numBusy = numBusy;
        this.numCharging = numCharging;
        this.numAvailable = numAvailable;
        this.numAssigned = numAssigned;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "audit_location_id", nullable = false)
	public AuditLocation getLocationId() {
		return locationId;
	}

	public void setLocationId(AuditLocation locationId) {
		this.locationId = locationId;
	}

	@NotNull
	@Temporal(TemporalType.TIMESTAMP)
	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public int getNumBusy() {
		return numBusy;
	}

	public void setNumBusy(int numBusy) {
		this.numBusy = numBusy;
	}

	public int getNumCharging() {
		return numCharging;
	}

	public void setNumCharging(int numCharging) {
		this.numCharging = numCharging;
	}

	public int getNumAvailable() {
		return numAvailable;
	}

	public void setNumAvailable(int numAvailable) {
		this.numAvailable = numAvailable;
	}

	public int getNumAssigned() {
		return numAssigned;
	}

	public void setNumAssigned(int numAssigned) {
		this.numAssigned = numAssigned;
	}
}
