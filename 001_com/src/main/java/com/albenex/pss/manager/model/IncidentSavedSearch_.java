/*
 * JPA static metamodel for IncidentSavedSearch. The persistence provider fills the volatile
 * attribute fields when the persistence unit starts, for use in type-safe Criteria queries. The
 * string constants carry the same attribute names for string-based lookups. Each name must match
 * the entity's getter-based property, and extending SerializableHibernateEntity_ exposes the
 * inherited attributes.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.webserver.api.dto.IncidentFilterAdto;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(IncidentSavedSearch.class)
public abstract class IncidentSavedSearch_ extends SerializableHibernateEntity_ {

   public static volatile SingularAttribute<IncidentSavedSearch, IncidentFilterAdto> filter;
   public static volatile SingularAttribute<IncidentSavedSearch, Integer> positionInList;
   public static volatile SingularAttribute<IncidentSavedSearch, CustomField.FieldPermGroup> permissionGroup;
   public static volatile SingularAttribute<IncidentSavedSearch, String> name;
   public static volatile SingularAttribute<IncidentSavedSearch, String> category;
   public static volatile EntityType<IncidentSavedSearch> class_;

   public static final String FILTER = "filter";
   public static final String POSITION_IN_LIST = "positionInList";
   public static final String PERMISSION_GROUP = "permissionGroup";
   public static final String NAME = "name";
   public static final String CATEGORY = "category";

}
