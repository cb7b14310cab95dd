/*
 * JPA static metamodel for CustomReportSchedule, giving typed attribute handles and property-name
 * constants for criteria queries. The persistence provider fills the volatile fields when it
 * starts up.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(CustomReportSchedule.class)
public abstract class CustomReportSchedule_ extends SerializableHibernateEntity_
{
    public static volatile SingularAttribute<CustomReportSchedule, String> name;
    public static volatile SingularAttribute<CustomReportSchedule, CustomReportConfiguration> customReportConfiguration;
    public static volatile EntityType<CustomReportSchedule> class_;
    public static volatile SingularAttribute<CustomReportSchedule, Date> deletionTimestamp;

    /**
     * These strings must match the property names that come from the entity's getters, so renaming
     * a getter means changing its constant too.
     */
    public static final String NAME = "name";
    public static final String CUSTOM_REPORT_CONFIGURATION = "customReportConfiguration";
    public static final String DELETION_TIMESTAMP = "deletionTimestamp";
}
