/*
 * Describes an RTSP output as an embeddable value mapped through its getters: an operator, a
 * device or a TVM panel index says what it shows, and an optional lock timestamp marks it locked
 * for a number of days. isLocked and getVideoFileFilter turn that state into a lock check and a
 * video query filter, while equality, hashing and clone cover all four fields.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.audit.AuditField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.ObjectUtil;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Embeddable;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An RTSP output, linked to an operator (a specific user), a device or a panel of a TVM
 * configuration, and optionally locked from a given time.
 */
@Embeddable
@Access(AccessType.PROPERTY)
public class RtspOutput implements Serializable {

	private static final long serialVersionUID = -3703217628518776728L;

	/**
	 * Audited in limited form; the Hibernate mapping for this link sits on getOperator, since
	 * property access reads the getters.
	 */
	@AuditField(limited = true)
	private PssUserOrGroup operator;
	
	private Device device;
	
	private Integer tvmPanelIndex;
	
	private Date lockedTimeStamp;
	
	/**
	 * No-argument constructor that JPA needs to build the embeddable when loading it.
	 */
	protected RtspOutput() {}
	
	public RtspOutput(PssUserOrGroup operator, Device device, Integer tvmPanelIndex, Date lockedTimeStamp) {
		this.operator = operator;
		this.device = device;
		this.tvmPanelIndex = tvmPanelIndex;
		this.lockedTimeStamp = lockedTimeStamp;
	}
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "operator_id")
	public PssUserOrGroup getOperator() { return operator; }
	public void setOperator(PssUserOrGroup operator) { this.operator = operator; }
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "device_id")
	public Device getDevice() { return device; }
	public void setDevice(Device device) { this.device = device; }
	
	public Integer getTvmPanelIndex() { return tvmPanelIndex; }
	public void setTvmPanelIndex(Integer tvmWallPanelIndex) { this.tvmPanelIndex = tvmWallPanelIndex; }
	
	@Temporal(value = TemporalType.TIMESTAMP)
	public Date getLockedTimeStamp() { return lockedTimeStamp; }
	public void setLockedTimeStamp(Date lockedTimeStamp) { this.lockedTimeStamp = lockedTimeStamp; }
	
	/**
	 * Marked transient so the property-access mapping does not treat these is-methods as columns.
	 */
	@Transient
	public boolean isOperatorOutput() { return operator != null; }
	
	@Transient
	public boolean isDeviceOutput() { return device != null; }
	
	@Transient
	public boolean isTvmPanelOutput() { return tvmPanelIndex != null; }
	
	/**
	 * Locked only when a timestamp is set and the current time is still before lockLimitDays days
	 * after it, as DateUtil.nDaysAfter computes in the default time zone and locale; with a limit
	 * of 3, a lock set at time T lapses three days after T.
	 */
	@Transient
	public boolean isLocked(int lockLimitDays) {
		return lockedTimeStamp != null
				&& DateUtil.isBefore(DateUtil.getNow(), DateUtil.nDaysAfter( lockedTimeStamp, lockLimitDays, TimeZone.getDefault(), Locale.getDefault()));
	}
	
	/**
	 * Builds a filter for available, local, non-pre-recorded videos between start and end from
	 * this output's device and operator, each left null when unset; the panel index plays no part,
	 * and restricted videos are included when nobody is logged in or the user holds
	 * VIDEO_PLAY_RESTRICTED.
	 */
	@Transient
	public VideoFileFilter getVideoFileFilter(Date start, Date end, UserPermissionProvider userPermissionProvider) {
		final VideoFileFilter filter = new VideoFileFilter();
		filter.availableOnly = true;
		filter.includeRemote = false;
		filter.includePreRecordings = false;
		filter.devices = (device == null) ? null : Collections.singletonList(getDevice());
		filter.operators = (operator == null) ? null : Collections.singletonList(getOperator());
		filter.start = start;
		filter.end = end;
		filter.includeRestricted = userPermissionProvider.getLoggedInUser() == null || userPermissionProvider.hasPermission(PssPermission.VIDEO_PLAY_RESTRICTED);
		filter.visibility = VideoFileFilter.getPermittedVideoFileVisibility(userPermissionProvider, true, false, 
				false, false, false, true);
		return filter;
	}
	
	/**
	 * Hashes the same four fields that equals compares, with null counting as 0, so equal outputs
	 * share a hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((device == null) ? 0 : device.hashCode());
		result = prime * result + ((operator == null) ? 0: operator.hashCode());
		result = prime * result + ((tvmPanelIndex == null) ? 0 : tvmPanelIndex.hashCode());
		result = prime * result + ((lockedTimeStamp == null) ? 0 : lockedTimeStamp.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final RtspOutput other = (RtspOutput) obj;
		if (!ObjectUtil.areEqual(device, other.device)) return false;
		if (!ObjectUtil.areEqual(operator, other.operator)) return false;
		if (!ObjectUtil.areEqual(tvmPanelIndex, other.tvmPanelIndex)) return false;
		if (!ObjectUtil.areEqual(lockedTimeStamp, other.lockedTimeStamp)) return false;
		return true;
	}
	
	/**
	 * Shallow copy: the new output shares the same operator, device, panel index and Date objects.
	 */
	@Override
	public RtspOutput clone() {
		return new RtspOutput(operator, device, tvmPanelIndex, lockedTimeStamp);
	}
	
}
