/*
 * JPA static metamodel for AuditEntry. The typed attribute fields let criteria queries name
 * AuditEntry properties with compile-time types, and the string constants give the same property
 * names for code that builds paths by name. The JPA provider assigns the volatile static
 * attributes when the persistence unit starts, so they are null before then. Inherited attributes
 * come from SerializableReplicatableHibernateEntity_.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(AuditEntry.class)
@SuppressWarnings({ "checkstyle:StaticVariableName", "checkstyle:typename" })
public abstract class AuditEntry_ extends SerializableReplicatableHibernateEntity_ {
    public static volatile SingularAttribute<AuditEntry,String> affectedIncidentSignature;
    public static volatile SingularAttribute<AuditEntry,String> affectedImportExportJobSignature;
    public static volatile SingularAttribute<AuditEntry,Basestation> basestation;
    public static volatile SingularAttribute<AuditEntry,String> affectedVideoFileUrn;
    public static volatile SingularAttribute<AuditEntry,AuditUser> affectedUser;
    public static volatile SingularAttribute<AuditEntry,Basestation> affectedIncidentBasestation;
    public static volatile SingularAttribute<AuditEntry,Digest.DigestType> digestType;
    public static volatile SingularAttribute<AuditEntry,byte[]> digestBytes;
    public static volatile SingularAttribute<AuditEntry,AuditEntry.EventType> eventType;
    public static volatile SingularAttribute<AuditEntry,AuditUser> oldAffectedUser;
    public static volatile SingularAttribute<AuditEntry,Device> affectedDevice;
    public static volatile SingularAttribute<AuditEntry,String> affectedReportJobSignature;
    public static volatile SingularAttribute<AuditEntry,String> client;
    public static volatile SingularAttribute<AuditEntry,AuditLocation> location;
    public static volatile SingularAttribute<AuditEntry,String> text;
    public static volatile EntityType<AuditEntry> class_;
    public static volatile SingularAttribute<AuditEntry,AuditUser> user;
    public static volatile SingularAttribute<AuditEntry,Date> timestamp;
    // A list-valued association; unlike the singular attributes, it has no matching string
    // constant below.
    public static volatile ListAttribute<AuditEntry,AuditLogTranslation> auditLogTranslations;

    // Each constant holds the exact name of the attribute declared above under the same name, so
    // renaming an AuditEntry property means updating both.
    public static final String AFFECTED_INCIDENT_SIGNATURE = "affectedIncidentSignature";
    public static final String AFFECTED_IMPORT_EXPORT_JOB_SIGNATURE = "affectedImportExportJobSignature";
    public static final String BASESTATION = "basestation";
    public static final String AFFECTED_VIDEO_FILE_URN = "affectedVideoFileUrn";
    public static final String AFFECTED_USER = "affectedUser";
    public static final String AFFECTED_INCIDENT_BASESTATION = "affectedIncidentBasestation";
    public static final String DIGEST_TYPE = "digestType";
    public static final String DIGEST_BYTES = "digestBytes";
    public static final String EVENT_TYPE = "eventType";
    public static final String OLD_AFFECTED_USER = "oldAffectedUser";
    public static final String AFFECTED_DEVICE = "affectedDevice";
    public static final String AFFECTED_REPORT_JOB_SIGNATURE = "affectedReportJobSignature";
    public static final String CLIENT = "client";
    public static final String LOCATION = "location";
    public static final String TEXT = "text";
    public static final String USER = "user";
    public static final String TIMESTAMP = "timestamp";

}
