/*
 * JPA static metamodel for CustomTagListField; it adds no attributes to those of CustomField_.
 */
package com.albenex.pss.manager.model.custom_fields;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.StaticMetamodel;

@SuppressWarnings("unused")
@StaticMetamodel(CustomTagListField.class)
public abstract class CustomTagListField_ extends CustomField_
{
    public static volatile EntityType<CustomTagListField> class_;
}
