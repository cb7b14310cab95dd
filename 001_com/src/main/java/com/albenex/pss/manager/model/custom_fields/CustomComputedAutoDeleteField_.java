/*
 * JPA static metamodel for CustomComputedAutoDeleteField, giving typed handles on its two
 * expression properties.
 */
package com.albenex.pss.manager.model.custom_fields;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CustomComputedAutoDeleteField.class)
public abstract class CustomComputedAutoDeleteField_ extends CustomField_ {
	
	public static volatile SingularAttribute<CustomComputedAutoDeleteField, String> filterExpression;
	public static volatile SingularAttribute<CustomComputedAutoDeleteField, String> dateExpression;
	public static volatile EntityType<CustomComputedAutoDeleteField> class_;
	
	/**
	 * Property names for the expression attributes, for queries or updates keyed by string rather
	 * than by the typed attributes.
	 */
	public static final String FILTER_EXPRESSION = "filterExpression";
	public static final String DATE_EXPRESSION = "dateExpression";
	

}
