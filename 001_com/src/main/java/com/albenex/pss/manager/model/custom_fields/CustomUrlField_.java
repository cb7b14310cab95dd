/*
 * Holds the JPA static metamodel for CustomUrlField, with only the entity type handle that the
 * persistence provider fills.
 */
package com.albenex.pss.manager.model.custom_fields;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CustomUrlField.class)
public abstract class CustomUrlField_ extends CustomField_ {

	/** @see com.albenex.pss.manager.model.custom_fields.CustomUrlField */
	public static volatile EntityType<CustomUrlField> class_;
}
