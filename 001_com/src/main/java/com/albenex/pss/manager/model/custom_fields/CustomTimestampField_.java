package com.albenex.pss.manager.model.custom_fields;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for CustomTimestampField; it has no attributes of its own.
 */
@StaticMetamodel(CustomTimestampField.class)
public abstract class CustomTimestampField_ extends CustomField_ {

	/** @see com.albenex.pss.manager.model.custom_fields.CustomTimestampField */
	public static volatile EntityType<CustomTimestampField> class_;
}
