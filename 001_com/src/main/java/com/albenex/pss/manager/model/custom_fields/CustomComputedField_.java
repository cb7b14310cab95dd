/*
 * JPA static metamodel for CustomComputedField, with typed handles on the expression, the
 * link-text expression and the URL flag.
 */
package com.albenex.pss.manager.model.custom_fields;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CustomComputedField.class)
public abstract class CustomComputedField_ extends CustomField_ {
	
	public static volatile SingularAttribute<CustomComputedField, String> expression;
	public static volatile SingularAttribute<CustomComputedField, String> urlDisplayTextExpression;
	/**
	 * Exposed as Boolean even though the entity property is a primitive boolean.
	 */
	public static volatile SingularAttribute<CustomComputedField, Boolean> asUrl;
	public static volatile EntityType<CustomComputedField> class_;
	
	/**
	 * Property names matching the attributes above, for string-based query building.
	 */
	public static final String EXPRESSION = "expression";
	public static final String URL_DISPLAY_TEXT_EXPRESSION = "urlDisplayTextExpression";
	public static final String AS_URL = "asUrl";
	

}
