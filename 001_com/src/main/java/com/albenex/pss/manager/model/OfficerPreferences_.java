/*
 * Static JPA metamodel for OfficerPreferences, giving typed attribute handles for criteria
 * queries; the persistence provider fills the volatile fields at startup, and until then they are
 * null.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntityBase_;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;

@StaticMetamodel(OfficerPreferences.class)
public abstract class OfficerPreferences_ extends SerializableHibernateEntityBase_
{

    public static volatile SingularAttribute<OfficerPreferences, String> data;
    public static volatile SingularAttribute<OfficerPreferences, Instant> editTimestamp;
    public static volatile SingularAttribute<OfficerPreferences, Long> id;
    public static volatile EntityType<OfficerPreferences> class_;
    public static volatile SingularAttribute<OfficerPreferences, Long> version;
    public static volatile SingularAttribute<OfficerPreferences, PssUserOrGroup> user;

    /**
     * Plain attribute names matching the handles above, for use where a string path is expected or
     * before the metamodel is initialised.
     */
    public static final String DATA = "data";
    public static final String EDIT_TIMESTAMP = "editTimestamp";
    public static final String ID = "id";
    public static final String VERSION = "version";
    public static final String USER = "user";

}
