/*
 * Static JPA metamodel for VdsSiteReplicationStatus. The persistence provider fills in the
 * volatile SingularAttribute fields and class_ at startup. They give type-checked references to
 * the last metadata import time, the base station and the latest imported version number for
 * Criteria queries. Attributes shared with other entities come from HibernateEntity_.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.hibernate.HibernateEntity_;
import com.albenex.pss.manager.model.Basestation;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(VdsSiteReplicationStatus.class)
public abstract class VdsSiteReplicationStatus_ extends HibernateEntity_ {

	public static volatile SingularAttribute<VdsSiteReplicationStatus, Date> lastMetadataImportTime;
	public static volatile SingularAttribute<VdsSiteReplicationStatus, Basestation> basestation;
	public static volatile SingularAttribute<VdsSiteReplicationStatus, Long> lastMetadataImportLatestVersionNumber;

	public static volatile EntityType<VdsSiteReplicationStatus> class_;

	/**
	 * Each constant must spell the same name as its attribute field, so string-based queries and
	 * joins resolve to the same property.
	 */
	public static final String LAST_METADATA_IMPORT_TIME = "lastMetadataImportTime";
	public static final String BASESTATION = "basestation";
	public static final String LAST_METADATA_IMPORT_LATEST_VERSION_NUMBER = "lastMetadataImportLatestVersionNumber";
}
