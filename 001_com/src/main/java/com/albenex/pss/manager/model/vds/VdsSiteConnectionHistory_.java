/*
 * JPA static metamodel for VdsSiteConnectionHistory, whose typed attributes the persistence
 * provider fills at startup; names follow the getters, so the start time appears as startDate
 * rather than startTimeStamp.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(VdsSiteConnectionHistory.class)
public abstract class VdsSiteConnectionHistory_ extends SerializableHibernateEntity_ {
	public static volatile SingularAttribute<VdsSiteConnectionHistory, VdsSiteAccount> vdsSiteAccount;
	public static volatile SingularAttribute<VdsSiteConnectionHistory, Long> bytes;
	public static volatile EntityType<VdsSiteConnectionHistory> class_;
	public static volatile SingularAttribute<VdsSiteConnectionHistory, Date> startDate;
	/**
	 * String forms of the same attribute names, for queries written by name.
	 */
	public static final String VDS_SITE_ACCOUNT = "vdsSiteAccount";
	public static final String BYTES = "bytes";
	public static final String START_DATE = "startDate";
}
