/*
 * Static JPA metamodel for the licence record, giving typed attribute handles and matching name
 * constants for Criteria queries and string-based paths. The persistence provider fills the
 * volatile static fields when the persistence unit starts, so they are null until then. Each name
 * equals a property name derived from an entity getter, so renaming a getter means renaming the
 * matching field and constant here.
 */
package com.albenex.pss.manager.model.licence;

import com.albenex.pss.manager.hibernate.HibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(PssLicenceRecord.class)
public abstract class PssLicenceRecord_ extends HibernateEntity_
{
	public static volatile SingularAttribute<PssLicenceRecord, Boolean> fromCvm;
	public static volatile SingularAttribute<PssLicenceRecord, Date> invalidDate;
	public static volatile SingularAttribute<PssLicenceRecord, String> customerName;
	public static volatile SingularAttribute<PssLicenceRecord, String> cvmValidationInfo;
	public static volatile SingularAttribute<PssLicenceRecord, Date> expiryDate;
	public static volatile SingularAttribute<PssLicenceRecord, String> licenceEnvelope;
	public static volatile SingularAttribute<PssLicenceRecord, Boolean> expired;
	public static volatile SingularAttribute<PssLicenceRecord, String> licenceId;
	public static volatile SingularAttribute<PssLicenceRecord, Date> deletionDate;
	public static volatile SingularAttribute<PssLicenceRecord, Date> importDate;
	public static volatile SingularAttribute<PssLicenceRecord, String> rowHash;
	public static volatile SingularAttribute<PssLicenceRecord, PssLicenceRecord.LicenceValidityState> validity;

	/**
	 * Describes the whole entity type; like the attributes, the provider sets it at startup, and
	 * inherited attributes are declared in HibernateEntity_.
	 */
	public static volatile EntityType<PssLicenceRecord> class_;

	/**
	 * String forms of the attribute names, for where a path is built from a name, for example
	 * root.get(LICENCE_ID).
	 */
	public static final String FROM_CVM = "fromCvm";
	public static final String INVALID_DATE = "invalidDate";
	public static final String CUSTOMER_NAME = "customerName";
	public static final String CVM_VALIDATION_INFO = "cvmValidationInfo";
	public static final String EXPIRY_DATE = "expiryDate";
	public static final String LICENCE_ENVELOPE = "licenceEnvelope";
	public static final String EXPIRED = "expired";
	public static final String LICENCE_ID = "licenceId";
	public static final String DELETION_DATE = "deletionDate";
	public static final String IMPORT_DATE = "importDate";
	public static final String ROW_HASH = "rowHash";
	public static final String VALIDITY = "validity";
}
