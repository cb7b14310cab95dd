/*
 * JPA static metamodel for VdsSiteBandwidthRule: the persistence provider fills the volatile
 * attribute fields when it starts, and the string constants give the same attribute names for
 * lookups by name.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(VdsSiteBandwidthRule.class)
public abstract class VdsSiteBandwidthRule_ extends SerializableHibernateEntity_ {
	public static volatile SingularAttribute<VdsSiteBandwidthRule, Boolean> slow;
	public static volatile SingularAttribute<VdsSiteBandwidthRule, Boolean> bandwidthGroup;
	public static volatile SingularAttribute<VdsSiteBandwidthRule, VdsRateLimitProfile> rateLimitProfile;
	public static volatile SingularAttribute<VdsSiteBandwidthRule, String> name;
	public static volatile SingularAttribute<VdsSiteBandwidthRule, Date> deletionTimeStamp;
	public static volatile EntityType<VdsSiteBandwidthRule> class_;
	/**
	 * Each constant spells the property name taken from the entity's getter, so renaming a getter
	 * means changing the constant here too.
	 */
	public static final String SLOW = "slow";
	public static final String BANDWIDTH_GROUP = "bandwidthGroup";
	public static final String RATE_LIMIT_PROFILE = "rateLimitProfile";
	public static final String NAME = "name";
	public static final String DELETION_TIME_STAMP = "deletionTimeStamp";
}
