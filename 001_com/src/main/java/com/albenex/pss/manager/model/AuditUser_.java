/*
 * JPA static metamodel for AuditUser, listing only the four persisted discriminator attributes.
 * The persistence provider fills the volatile fields at startup. The string constants give the
 * same attribute names for queries written by name.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(AuditUser.class)
public abstract class AuditUser_ extends SerializableHibernateEntity_ {
	public static volatile SingularAttribute<AuditUser, String> domainUserName;
	public static volatile SingularAttribute<AuditUser, String> domain;
	public static volatile SingularAttribute<AuditUser, AuditUser.UserType> userType;
	public static volatile SingularAttribute<AuditUser, String> userName;
	public static volatile EntityType<AuditUser> class_;

	public static final String DOMAIN_USER_NAME = "domainUserName";
	public static final String DOMAIN = "domain";
	public static final String USER_TYPE = "userType";
	public static final String USER_NAME = "userName";
}
