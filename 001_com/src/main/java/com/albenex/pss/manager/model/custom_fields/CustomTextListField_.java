/*
 * Holds the JPA static metamodel for CustomTextListField: the provider assigns these volatile
 * handles at startup so Criteria queries can refer to maxItems and maxLength with type checking,
 * and the string constants carry the same attribute names for name-based access.
 */
package com.albenex.pss.manager.model.custom_fields;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CustomTextListField.class)
public abstract class CustomTextListField_ extends CustomField_ {

	/** @see com.albenex.pss.manager.model.custom_fields.CustomTextListField#maxItems */
	public static volatile SingularAttribute<CustomTextListField, Integer> maxItems;
	/** @see com.albenex.pss.manager.model.custom_fields.CustomTextListField */
	public static volatile EntityType<CustomTextListField> class_;
	/** @see com.albenex.pss.manager.model.custom_fields.CustomTextListField#maxLength */
	public static volatile SingularAttribute<CustomTextListField, Integer> maxLength;
	
	/** Property constants */
	public final static String MAX_ITEMS = "maxItems";
	public final static String MAX_LENGTH = "maxLength";
}
