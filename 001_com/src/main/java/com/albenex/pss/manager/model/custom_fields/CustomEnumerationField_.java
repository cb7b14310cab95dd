package com.albenex.pss.manager.model.custom_fields;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * The Hibernate meta model for the CustomEnumerationField class.
 */
@StaticMetamodel(CustomEnumerationField.class)
public abstract class CustomEnumerationField_ extends CustomField_ {
	/**
	 * Assigned by the persistence provider at startup.
	 */
	public static volatile EntityType<CustomEnumerationField> class_;
}
