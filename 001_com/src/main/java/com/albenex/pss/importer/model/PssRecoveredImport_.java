/*
 * JPA static metamodel for PssRecoveredImport, filled by the persistence provider at startup so
 * criteria queries can name its four attributes with checked types. The String constants give the
 * same names as plain text.
 */
package com.albenex.pss.importer.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(PssRecoveredImport.class)
public abstract class PssRecoveredImport_ extends SerializableHibernateEntity_ {

	public static volatile SingularAttribute<PssRecoveredImport, Date> createdTimestamp;
	public static volatile SingularAttribute<PssRecoveredImport, Date> completedTimestamp;
	/**
	 * Typed as the nested RecoveredResources, so a criteria path on it refers to the whole wrapper
	 * object, not to single file names.
	 */
	public static volatile SingularAttribute<PssRecoveredImport, PssRecoveredImport.RecoveredResources> resources;
	public static volatile SingularAttribute<PssRecoveredImport, String> recoveryId;
	public static volatile EntityType<PssRecoveredImport> class_;

	public static final String CREATED_TIMESTAMP = "createdTimestamp";
	public static final String COMPLETED_TIMESTAMP = "completedTimestamp";
	public static final String RESOURCES = "resources";
	public static final String RECOVERY_ID = "recoveryId";

}
