/*
 * Static JPA metamodel for StoredCertificateTypeMapping. It gives criteria queries a typed
 * certificateType attribute and its property name as a string.
 */
package com.albenex.pss.manager.model.security;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(StoredCertificateTypeMapping.class)
public abstract class StoredCertificateTypeMapping_  {


	/**
	 * Left null until the persistence provider initialises the metamodel.
	 */
	public static volatile SingularAttribute<StoredCertificateTypeMapping, StoredCertificateType> certificateType;

	public static final String CERTIFICATE_TYPE = "certificateType";
}
