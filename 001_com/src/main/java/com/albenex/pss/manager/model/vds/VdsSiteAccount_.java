/*
 * Static JPA metamodel for VdsSiteAccount, one entry for each persisted property. The persistence
 * provider fills the volatile attribute fields when the persistence unit starts, so they are null
 * before then. Criteria queries use them for type-checked paths, and the string constants give the
 * same property names as plain text. Inherited attributes come from the parent metamodel class.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Settings;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(VdsSiteAccount.class)
public abstract class VdsSiteAccount_ extends SerializableHibernateEntity_ {

	/**
	 * The second type parameter of each attribute matches its getter's return type;
	 * deleteFootageAfterUpload appears boxed as Boolean.
	 */
	public static volatile SingularAttribute<VdsSiteAccount, VdsSiteBandwidthRule> bandwidthRule;
	public static volatile SingularAttribute<VdsSiteAccount, Basestation> basestation;
	public static volatile SingularAttribute<VdsSiteAccount, Boolean> deleteFootageAfterUpload;
	public static volatile SingularAttribute<VdsSiteAccount, byte[]> siteSecret;
	public static volatile SingularAttribute<VdsSiteAccount, String> name;
	public static volatile SingularAttribute<VdsSiteAccount, String> passwordHash;
	public static volatile SingularAttribute<VdsSiteAccount, Settings.AutoFetchFootageMode> autoFetchFootageMode;
	public static volatile SingularAttribute<VdsSiteAccount, Date> lastStateChangeTime;
	public static volatile SingularAttribute<VdsSiteAccount, String> identifier;
	public static volatile SingularAttribute<VdsSiteAccount, VdsSiteAccount.VdsSiteState> state;
	public static volatile EntityType<VdsSiteAccount> class_;

	/**
	 * These names must match the JavaBean property names derived from the getters, since the
	 * mapping is on properties.
	 */
	public static final String BANDWIDTH_RULE = "bandwidthRule";
	public static final String BASESTATION = "basestation";
	public static final String DELETE_FOOTAGE_AFTER_UPLOAD = "deleteFootageAfterUpload";
	public static final String SITE_SECRET = "siteSecret";
	public static final String NAME = "name";
	public static final String PASSWORD_HASH = "passwordHash";
	public static final String AUTO_FETCH_FOOTAGE_MODE = "autoFetchFootageMode";
	public static final String LAST_STATE_CHANGE_TIME = "lastStateChangeTime";
	public static final String IDENTIFIER = "identifier";
	public static final String STATE = "state";

}
