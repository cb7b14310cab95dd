/*
 * JPA static metamodel for DomainUser, giving typed handles to its username and domainname
 * attributes, filled in by the provider at startup, plus their names as string constants.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DomainUser.class)
public abstract class DomainUser_ extends SerializableHibernateEntity_
{
    public static volatile SingularAttribute<DomainUser, String> domainname;
    public static volatile EntityType<DomainUser> class_;
    public static volatile SingularAttribute<DomainUser, String> username;
    public static final String DOMAINNAME = "domainname";
    public static final String USERNAME = "username";
}
