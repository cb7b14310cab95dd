/*
 * JPA static metamodel for CustomBoolField, adding only the entity type to the inherited
 * CustomField_ attributes.
 */
package com.albenex.pss.manager.model.custom_fields;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Hibernate metamodel for CustomBoolField. 
 */
@StaticMetamodel(CustomBoolField.class)
public abstract class CustomBoolField_ extends CustomField_ {
	public static volatile EntityType<CustomBoolField> class_;
}
