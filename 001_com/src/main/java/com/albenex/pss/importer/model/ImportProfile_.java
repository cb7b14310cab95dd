/*
 * JPA static metamodel for the ImportProfile entity, giving criteria queries type-checked handles
 * to its attributes. The persistence provider fills the volatile attribute fields when the
 * persistence unit starts, so they read null before then. The String constants hold the same
 * attribute names for places that take a plain name.
 */
package com.albenex.pss.importer.model;

import com.albenex.pss.importer.profile.ImportProfileAdto;
import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ImportProfile.class)
public abstract class ImportProfile_ extends SerializableHibernateEntity_ {

	public static volatile SingularAttribute<ImportProfile, String> authKey;
	public static volatile SingularAttribute<ImportProfile, String> commitFilePathTemplate;
	/**
	 * profile is typed as ImportProfileAdto, so a criteria path on it yields that type, not a
	 * string.
	 */
	public static volatile SingularAttribute<ImportProfile, ImportProfileAdto> profile;
	public static volatile SingularAttribute<ImportProfile, String> name;
	public static volatile SingularAttribute<ImportProfile, String> confirmFileTemplate;
	public static volatile SingularAttribute<ImportProfile, String> description;
	public static volatile SingularAttribute<ImportProfile, Boolean> automatic;
	public static volatile SingularAttribute<ImportProfile, String> secret;
	/**
	 * class_ is the entity type itself, filled in together with the attributes.
	 */
	public static volatile EntityType<ImportProfile> class_;
	public static volatile SingularAttribute<ImportProfile, String> confirmFilePathTemplate;

	/**
	 * Each constant equals the name of the attribute field above it, so name-based lookups reach
	 * the same property as the typed handles.
	 */
	public static final String AUTH_KEY = "authKey";
	public static final String COMMIT_FILE_PATH_TEMPLATE = "commitFilePathTemplate";
	public static final String PROFILE = "profile";
	public static final String NAME = "name";
	public static final String CONFIRM_FILE_TEMPLATE = "confirmFileTemplate";
	public static final String DESCRIPTION = "description";
	public static final String AUTOMATIC = "automatic";
	public static final String SECRET = "secret";
	public static final String CONFIRM_FILE_PATH_TEMPLATE = "confirmFilePathTemplate";

}
