/*
 * Records one bad-battery report for a device at a given time, stored as a replicatable entity.
 * The nested enum turns a raw condition id into one of its four codes when these events are built.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.validation.constraints.NotNull;

import java.util.Date;
import java.util.Optional;

@Entity
public class BatteryStatusEvent extends SerializableReplicatableHibernateEntity {

	private static final long serialVersionUID = -6522753495365282459L;
	
	public enum BadBatteryId {
	  DB, BB, SB, UB;
	  
	  /**
	   * Matches only the exact asterisk-wrapped forms, so "*SB*" gives SB while "SB" or "*sb*"
	   * give empty; the null check comes first because a switch on a null String throws
	   * NullPointerException.
	   */
	  public static final Optional<BadBatteryId> mapIdToCode(String id) {
	  
	    if(id == null) {
	      return Optional.empty();
	    }
	    
	    switch(id) {
	      case "*DB*": return Optional.of(DB); 
	      case "*BB*": return Optional.of(BB); 
	      case "*SB*": return Optional.of(SB); 
	      case "*UB*": return Optional.of(UB); 
	    }
	    
	    return Optional.empty();
	  }
	  
	}

	private Device device;

	/** Time of the initial event */
	private Date timestamp;

	/** Which bad battery condition was reported */
	private BadBatteryId badBatteryId;

	/**
	 * Protected, so outside subclasses only Hibernate uses this empty form, and application code
	 * goes through the three-argument constructor.
	 */
	protected BatteryStatusEvent() {
		// Empty constructor for Hibernate
	}

	public BatteryStatusEvent(Device device, Date timestamp, BadBatteryId badBatteryId) {

		this.device = device;
		this.timestamp = timestamp;
		this.badBatteryId = badBatteryId;
	}

	/**
	 * A required link held in device_id and loaded lazily, so the Device is fetched only when it
	 * is first accessed.
	 */
	@NotNull
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "device_id", nullable = false)
	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	@NotNull
	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	@NotNull
	public BadBatteryId getBadBatteryId() {
		return this.badBatteryId;
	}

	public void setBadBatteryId(BadBatteryId badBatteryId) {
		this.badBatteryId = badBatteryId;
	}
}
