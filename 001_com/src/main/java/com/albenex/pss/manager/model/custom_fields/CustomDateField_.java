/*
 * JPA static metamodel for CustomDateField, adding the range flag and the entity type.
 */
package com.albenex.pss.manager.model.custom_fields;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Hibernate metamodel definition for the CustomDateField class. 
 */
@StaticMetamodel(CustomDateField.class)
public abstract class CustomDateField_ extends CustomField_ {
	public static volatile SingularAttribute<CustomDateField, Boolean> searchedByRange;
	public static volatile EntityType<CustomDateField> class_;

	/**
	 * Property name for the range flag, for queries keyed by string.
	 */
	public static final String SEARCHED_BY_RANGE = "searchedByRange";
}
