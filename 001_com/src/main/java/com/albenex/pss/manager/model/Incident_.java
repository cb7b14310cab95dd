/*
 * Static JPA metamodel for Incident, exposing each persistent attribute as a typed handle and as a
 * string name so criteria queries can filter, join and sort incidents. Single-valued, list and map
 * attributes are declared with their matching metamodel types, and these decide which joins a
 * query can build. The provider fills the volatile handles when the persistence unit starts. The
 * string constants are fixed at compile time.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity_;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.MapAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

/**
 * This subclass extends the metamodel for {@link com.albenex.pss.manager.model.Incident}.
 */
@StaticMetamodel(Incident.class)
public abstract class Incident_ extends SerializableReplicatableHibernateEntity_
{

    public static volatile SingularAttribute<Incident, PssUserOrGroup> owner;
    /**
     * Together with childIncidents this forms a reference from Incident to Incident, so queries
     * can walk from a child to its parent and back.
     */
    public static volatile SingularAttribute<Incident, Incident> parentIncident;
    /**
     * There are three separate Basestation handles: basestation, sourceBasestation and
     * copyOfBasestation. Each is its own attribute, so a query must pick the one for the relation
     * it means.
     */
    public static volatile SingularAttribute<Incident, Basestation> basestation;
    public static volatile ListAttribute<Incident, IncidentAttachment> attachments;
    public static volatile SingularAttribute<Incident, String> signature;
    public static volatile ListAttribute<Incident, IncidentVideoClip> clips;
    public static volatile SingularAttribute<Incident, IncidentSyncState> syncState;
    public static volatile SingularAttribute<Incident, String> compositeVideoConfig;
    public static volatile SingularAttribute<Incident, Date> deletionTimeStamp;
    public static volatile SingularAttribute<Incident, Basestation> sourceBasestation;
    public static volatile SingularAttribute<Incident, Date> lastOwnerChangeTime;
    public static volatile SingularAttribute<Incident, IncidentControlState> controlState;
    public static volatile SingularAttribute<Incident, Date> editTimeStamp;
    /**
     * A map attribute keyed by user or group with ShareDetails values, so a join on it can reach
     * both the key and the value of each share.
     */
    public static volatile MapAttribute<Incident, PssUserOrGroup, ShareDetails> shares;
    public static volatile SingularAttribute<Incident, Basestation> copyOfBasestation;
    public static volatile ListAttribute<Incident, Incident> childIncidents;
    public static volatile SingularAttribute<Incident, Boolean> restricted;
    public static volatile SingularAttribute<Incident, String> copyOfSignature;
    public static volatile SingularAttribute<Incident, GeoLocation> location;
    public static volatile SingularAttribute<Incident, Date> creationTimeStamp;
    public static volatile EntityType<Incident> class_;
    /**
     * A second map attribute, keyed by CustomField with Variant values, so queries can match
     * incidents on their custom field entries.
     */
    public static volatile MapAttribute<Incident, CustomField, Variant> properties;

    /**
     * These names must match the handles above one for one for queries that refer to attributes by
     * string.
     */
    public static final String OWNER = "owner";
    public static final String PARENT_INCIDENT = "parentIncident";
    public static final String BASESTATION = "basestation";
    public static final String ATTACHMENTS = "attachments";
    public static final String SIGNATURE = "signature";
    public static final String CLIPS = "clips";
    public static final String SYNC_STATE = "syncState";
    public static final String COMPOSITE_VIDEO_CONFIG = "compositeVideoConfig";
    public static final String DELETION_TIME_STAMP = "deletionTimeStamp";
    public static final String SOURCE_BASESTATION = "sourceBasestation";
    public static final String LAST_OWNER_CHANGE_TIME = "lastOwnerChangeTime";
    public static final String CONTROL_STATE = "controlState";
    public static final String EDIT_TIME_STAMP = "editTimeStamp";
    public static final String SHARES = "shares";
    public static final String COPY_OF_BASESTATION = "copyOfBasestation";
    public static final String CHILD_INCIDENTS = "childIncidents";
    public static final String RESTRICTED = "restricted";
    public static final String COPY_OF_SIGNATURE = "copyOfSignature";
    public static final String LOCATION = "location";
    public static final String CREATION_TIME_STAMP = "creationTimeStamp";
    public static final String PROPERTIES = "properties";
}
