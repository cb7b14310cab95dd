/*
 * Static JPA metamodel for StoredCertificate, with one attribute per persistent property for typed
 * criteria queries. The persistence provider fills these attributes in when it initialises, and
 * each string constant names a property for use in query paths.
 */
package com.albenex.pss.manager.model.security;

import com.albenex.pss.manager.hibernate.HibernateEntity_;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;

@StaticMetamodel(StoredCertificate.class)
public abstract class StoredCertificate_ extends HibernateEntity_  {


	public static volatile SingularAttribute<StoredCertificate, Instant> expiryDate;

	public static volatile SingularAttribute<StoredCertificate, StoredPrivateKey> privateKey;

	public static volatile SingularAttribute<StoredCertificate, Instant> createdDate;

	public static volatile SingularAttribute<StoredCertificate, Instant> recordCreatedDate;

	public static volatile SingularAttribute<StoredCertificate, byte[]> certificate;

	public static volatile SingularAttribute<StoredCertificate, String> thumbprint;

	public static volatile SingularAttribute<StoredCertificate, Instant> withdrawnDate;

	/**
	 * A set attribute whose elements are StoredCertificateTypeMapping embeddables. A query joins
	 * through it to filter on certificateType.
	 */
	public static volatile SetAttribute<StoredCertificate, StoredCertificateTypeMapping> types;

	/**
	 * The entity type itself, used as the root when building criteria queries over certificates.
	 */
	public static volatile EntityType<StoredCertificate> class_;

	public static volatile SingularAttribute<StoredCertificate, PssUserOrGroup> user;

	/**
	 * Refers back to the same entity type, so a query can join a certificate to its issuer.
	 */
	public static volatile SingularAttribute<StoredCertificate, StoredCertificate> issuer;

	public static final String EXPIRY_DATE = "expiryDate";
	public static final String PRIVATE_KEY = "privateKey";
	public static final String CREATED_DATE = "createdDate";
	public static final String RECORD_CREATED_DATE = "recordCreatedDate";
	public static final String CERTIFICATE = "certificate";
	public static final String THUMBPRINT = "thumbprint";
	public static final String WITHDRAWN_DATE = "withdrawnDate";
	public static final String TYPE = "type";
	public static final String USER = "user";
	public static final String ISSUER = "issuer";
}
