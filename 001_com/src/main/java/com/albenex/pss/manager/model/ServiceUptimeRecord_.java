/*
 * JPA static metamodel for ServiceUptimeRecord. The provider fills the volatile handles when it
 * starts, and the string constant names the same attribute for string-based criteria, so it must
 * match the entity property.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.HibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(ServiceUptimeRecord.class)
public abstract class ServiceUptimeRecord_ extends HibernateEntity_ {
	public static volatile SingularAttribute<ServiceUptimeRecord, Date> lastKnownServiceUpTime;
	public static volatile EntityType<ServiceUptimeRecord> class_;
	public static final String LAST_KNOWN_SERVICE_UP_TIME= "lastKnownServiceUpTime";
}
