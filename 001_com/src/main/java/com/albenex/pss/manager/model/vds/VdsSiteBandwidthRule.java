/*
 * Persists a named bandwidth rule whose rate limit profile is stored as JSON through the nested
 * user type. A rule is soft-deleted by stamping a deletion time, not by removing the row. update
 * copies every state field from another instance. isModifiedVersionOf compares two instances with
 * the same id to decide whether the deletion state or the profile has changed.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.util.ObjectUtil;

import jakarta.persistence.Entity;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.util.Date;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

@Entity
public class VdsSiteBandwidthRule extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	private String name;
	private Date deletionTimeStamp;
	private VdsRateLimitProfile rateLimitProfile;
	private boolean bandwidthGroup;
	private boolean slow;

	@JdbcTypeCode(Types.CLOB)
	@NotNull
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}


	/**
	 * Returns the bare name, so a rule whose name is not yet set prints as null.
	 */
	@Override
	public String toString() {
		return name;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getDeletionTimeStamp() {
		return deletionTimeStamp;
	}

	public void setDeletionTimeStamp(Date deletionTimeStamp) {
		this.deletionTimeStamp = deletionTimeStamp;
	}

	/**
	 * Deletion is signalled only by a non-null timestamp. delete sets it to now, and update can
	 * clear it again by copying a null from the other rule.
	 */
	@Transient
	public boolean isDeleted() {
		return deletionTimeStamp != null;
	}

	@NotNull
	@Type(VdsRateLimitProfileUserType.class)
	public VdsRateLimitProfile getRateLimitProfile() {
		return rateLimitProfile;
	}

	public void setRateLimitProfile(VdsRateLimitProfile rateLimitProfile) {
		this.rateLimitProfile = rateLimitProfile;
	}

	/**
	 * Maps VdsRateLimitProfile to a column through JsonUserType. cloneObject copies the profile
	 * with its own clone method and passes null through unchanged.
	 */
	public static class VdsRateLimitProfileUserType extends JsonUserType<VdsRateLimitProfile> {
		public VdsRateLimitProfileUserType() {
			super(VdsRateLimitProfile.class);
		}

		@Override
		protected VdsRateLimitProfile cloneObject(VdsRateLimitProfile obj) {
			return obj != null ? obj.clone() : null;
		}
	}

	public boolean getSlow()
	{
		return slow;
	}

	public void setSlow(boolean slow)
	{
		this.slow = slow;
	}

	public boolean getBandwidthGroup()
	{
		return bandwidthGroup;
	}

	public void setBandwidthGroup(boolean bandwidthGroup)
	{
		this.bandwidthGroup = bandwidthGroup;
	}

	@Transient
	public void update(VdsSiteBandwidthRule rule) {
		name = rule.name;
		deletionTimeStamp = rule.deletionTimeStamp;
		rateLimitProfile = rule.rateLimitProfile;
		bandwidthGroup = rule.bandwidthGroup;
		slow = rule.slow;
	}

	@Transient
	public void delete() {
		deletionTimeStamp = new Date();
	}

	/**
	 * True only when both rules share an id and either the deletion state differs or
	 * ObjectUtil.areEqual finds the profiles different. For example, a rule with id 7 that is only
	 * renamed or has slow toggled compares false, while the same rule after delete compares true
	 * against its undeleted copy.
	 */
	@Transient
	public boolean isModifiedVersionOf(VdsSiteBandwidthRule rule) {
		return rule != null && ObjectUtil.areEqual(id, rule.getId()) &&
			(isDeleted() != rule.isDeleted()
			|| !ObjectUtil.areEqual(rateLimitProfile, rule.getRateLimitProfile()));
	}
}
