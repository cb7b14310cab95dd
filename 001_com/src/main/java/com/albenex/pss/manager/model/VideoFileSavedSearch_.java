/*
 * JPA static metamodel for VideoFileSavedSearch. The persistence provider fills these static
 * attributes at startup, so criteria queries can name the entity's attributes with type checking
 * instead of strings. The fields stay null until that happens, and their names must match the
 * entity's properties.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.custom_fields.CustomField;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(VideoFileSavedSearch.class)
public abstract class VideoFileSavedSearch_ extends SerializableHibernateEntity_ {
    public static volatile SingularAttribute<VideoFileSavedSearch, VideoFileFilter> filter;
    public static volatile SingularAttribute<VideoFileSavedSearch, Integer> positionInList;
    public static volatile SingularAttribute<VideoFileSavedSearch, CustomField.FieldPermGroup> permissionGroup;
    public static volatile SingularAttribute<VideoFileSavedSearch, String> name;
    public static volatile SingularAttribute<VideoFileSavedSearch, String> category;
    public static volatile EntityType<VideoFileSavedSearch> class_;
}
