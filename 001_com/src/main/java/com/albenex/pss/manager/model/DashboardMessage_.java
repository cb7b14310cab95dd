/*
 * JPA static metamodel for DashboardMessage, with a typed attribute handle and a name constant for
 * each persisted property, for use in criteria queries. The persistence provider fills the
 * volatile fields at startup, and they stay null until it does.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel (DashboardMessage.class)
public abstract class DashboardMessage_ extends SerializableReplicatableHibernateEntity_
{
    public static volatile SingularAttribute<DashboardMessage, String> link;
    public static volatile SingularAttribute<DashboardMessage, String> text;
    public static volatile SingularAttribute<DashboardMessage, Date> creationTimeStamp;
    public static volatile SingularAttribute<DashboardMessage, DashboardMessage.DashboardMessageType> type;
    public static volatile SingularAttribute<DashboardMessage, String> title;
    public static volatile SingularAttribute<DashboardMessage, Date> deletionTimeStamp;
    public static volatile EntityType<DashboardMessage> class_;
    // Typed Boolean for the canHide property, which the entity exposes through getCanHide.
    public static volatile SingularAttribute<DashboardMessage, Boolean> canHide;

    // These strings must match the getter-derived property names exactly, for example the capital
    // S in creationTimeStamp and deletionTimeStamp.
    public static final String LINK = "link";
    public static final String TEXT = "text";
    public static final String CREATION_TIME_STAMP = "creationTimeStamp";
    public static final String TYPE = "type";
    public static final String TITLE = "title";
    public static final String DELETION_TIME_STAMP = "deletionTimeStamp";
    public static final String CAN_HIDE = "canHide";
}
