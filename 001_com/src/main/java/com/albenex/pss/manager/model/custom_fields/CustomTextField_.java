/*
 * Holds the JPA static metamodel for CustomTextField: the persistence provider fills these
 * volatile attribute handles at startup so Criteria queries can name numLines and maxLength with
 * type checking, while the string constants give the same attribute names for name-based access.
 */
package com.albenex.pss.manager.model.custom_fields;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CustomTextField.class)
public abstract class CustomTextField_ extends CustomField_ {

	/** @see com.albenex.pss.manager.model.custom_fields.CustomTextField#numLines */
	public static volatile SingularAttribute<CustomTextField, Integer> numLines;
	/** @see com.albenex.pss.manager.model.custom_fields.CustomTextField */
	public static volatile EntityType<CustomTextField> class_;
	/** @see com.albenex.pss.manager.model.custom_fields.CustomTextField#maxLength */
	public static volatile SingularAttribute<CustomTextField, Integer> maxLength;
	
	/** Property constants */
	public final static String NUM_LINES = "numLines";
	public final static String MAX_LENGTH = "maxLength";
}
