/*
 * JPA static metamodel for the embeddable condition: the persistence provider fills the volatile
 * attributes at startup for type-safe criteria queries, and the string constants hold the same
 * property names for name-based lookups.
 */
package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.manager.model.Variant;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CustomFieldCondition.class)
public abstract class CustomFieldCondition_ {

	public static volatile SingularAttribute<CustomFieldCondition, CustomField> field;
	public static volatile EmbeddableType<CustomFieldCondition> class_;
	public static volatile SingularAttribute<CustomFieldCondition, Variant> value;

	public static final String FIELD = "field";
	public static final String VALUE = "value";
}
