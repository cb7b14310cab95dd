/*
 * JPA static metamodel for CustomFieldValidator, with provider-filled attribute handles and
 * matching name constants for criteria queries.
 */
package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CustomFieldValidator.class)
public abstract class CustomFieldValidator_ extends SerializableHibernateEntity_ {

	public static volatile SingularAttribute<CustomFieldValidator, String> name;
	public static volatile SingularAttribute<CustomFieldValidator, String> pattern;
	public static volatile SingularAttribute<CustomFieldValidator, String> description;
	/**
	 * type maps to the CustomFieldValidatorType enum, so criteria on it compare against constants
	 * rather than strings.
	 */
	public static volatile SingularAttribute<CustomFieldValidator, CustomFieldValidatorType> type;
	public static volatile EntityType<CustomFieldValidator> class_;

	public static final String NAME = "name";
	public static final String PATTERN = "pattern";
	public static final String DESCRIPTION = "description";
	public static final String TYPE = "type";
}
