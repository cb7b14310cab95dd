/*
 * JPA static metamodel for ThemeResource, filled by the persistence provider at startup. It gives
 * typed handles and name strings for the name, resource type and image file properties, for
 * criteria queries such as finding the resource for a theme slot. Names must match the entity
 * properties.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.HibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ThemeResource.class)
public abstract class ThemeResource_ extends HibernateEntity_
{
	public static volatile SingularAttribute<ThemeResource, AttachedFile> imageFile;
	public static volatile SingularAttribute<ThemeResource, String> name;
	public static volatile EntityType<ThemeResource> class_;
	public static volatile SingularAttribute<ThemeResource, ThemeResource.ThemeResourceType> resourceType;

	public static final String IMAGE_FILE = "imageFile";
	public static final String NAME = "name";
	public static final String RESOURCE_TYPE = "resourceType";

}
