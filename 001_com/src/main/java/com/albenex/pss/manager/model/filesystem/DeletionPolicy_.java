/*
 * Declares the JPA static metamodel for DeletionPolicy, typed as an embeddable. The persistence
 * provider fills in each static attribute when the persistence unit starts, so the attributes are
 * null before then. The string constants give the same attribute names for code that refers to
 * attributes by name. Attribute names follow the flat properties that DeletionPolicy exposes, such
 * as autoDeleteFootage, not the four sub-policy objects it stores.
 */
package com.albenex.pss.manager.model.filesystem;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel (DeletionPolicy.class)
public abstract class DeletionPolicy_ {

  // The volatile modifier lets threads that read these values later see what the provider wrote
  // during startup. The type arguments record each property's Java type, Boolean or Integer, so
  // criteria queries built from them are type-checked at compile time.
  public static volatile SingularAttribute<DeletionPolicy, Boolean> forceDeleteFootage;
  public static volatile SingularAttribute<DeletionPolicy, Integer> forceDeleteSecsAfterRecord;
  public static volatile SingularAttribute<DeletionPolicy, Integer> keepBookmarkedForSecsAfterRecord;
  public static volatile SingularAttribute<DeletionPolicy, Integer> keepAuditLogsForSecs;
  public static volatile SingularAttribute<DeletionPolicy, Integer> keepForSecsAfterDeleteRequested;
  public static volatile SingularAttribute<DeletionPolicy, Boolean> autoDeleteExports;
  public static volatile SingularAttribute<DeletionPolicy, Boolean> enableBookmarkedDeletionPolicy;
  public static volatile SingularAttribute<DeletionPolicy, Integer> keepForSecsAfterDownload;
  public static volatile SingularAttribute<DeletionPolicy, Boolean> autoDeleteAuditLogs;
  public static volatile SingularAttribute<DeletionPolicy, Integer> keepForSecsAfterRemovedFromIncident;
  public static volatile SingularAttribute<DeletionPolicy, Boolean> keepNonExportedFootage;
  public static volatile SingularAttribute<DeletionPolicy, Boolean> autoDeleteBookmarkedFootage;
  public static volatile SingularAttribute<DeletionPolicy, Integer> keepExportsForSecs;
  public static volatile SingularAttribute<DeletionPolicy, Boolean> autoDeleteFootage;
  public static volatile SingularAttribute<DeletionPolicy, Boolean> keepRecordingFootage;
  public static volatile SingularAttribute<DeletionPolicy, Boolean> autoDeleteIncidents;
  public static volatile SingularAttribute<DeletionPolicy, Boolean> notifyWhenIncidentsNearDeletion;
  public static volatile SingularAttribute<DeletionPolicy, Integer> keepForSecsAfterRecord;
  public static volatile SingularAttribute<DeletionPolicy, Integer> keepAuditLogsForAtLeastYears;
  // Describes DeletionPolicy itself as an embeddable type; the provider sets it together with the
  // attributes.
  public static volatile EmbeddableType<DeletionPolicy> class_;
  public static volatile SingularAttribute<DeletionPolicy, Boolean> autoAnnualDeleteAuditLogs;

  // Each constant must spell exactly the matching attribute name above, because a misspelled name
  // passed to a by-name lookup is caught only at runtime, not at compile time.
  public static final String FORCE_DELETE_FOOTAGE = "forceDeleteFootage";
  public static final String FORCE_DELETE_SECS_AFTER_RECORD = "forceDeleteSecsAfterRecord";
  public static final String KEEP_BOOKMARKED_FOR_SECS_AFTER_RECORD = "keepBookmarkedForSecsAfterRecord";
  public static final String KEEP_AUDIT_LOGS_FOR_SECS = "keepAuditLogsForSecs";
  public static final String KEEP_FOR_SECS_AFTER_DELETE_REQUESTED = "keepForSecsAfterDeleteRequested";
  public static final String AUTO_DELETE_EXPORTS = "autoDeleteExports";
  public static final String ENABLE_BOOKMARKED_DELETION_POLICY = "enableBookmarkedDeletionPolicy";
  public static final String KEEP_FOR_SECS_AFTER_DOWNLOAD = "keepForSecsAfterDownload";
  public static final String AUTO_DELETE_AUDIT_LOGS = "autoDeleteAuditLogs";
  public static final String KEEP_FOR_SECS_AFTER_REMOVED_FROM_INCIDENT = "keepForSecsAfterRemovedFromIncident";
  public static final String KEEP_NON_EXPORTED_FOOTAGE = "keepNonExportedFootage";
  public static final String AUTO_DELETE_BOOKMARKED_FOOTAGE = "autoDeleteBookmarkedFootage";
  public static final String KEEP_EXPORTS_FOR_SECS = "keepExportsForSecs";
  public static final String AUTO_DELETE_FOOTAGE = "autoDeleteFootage";
  public static final String KEEP_RECORDING_FOOTAGE = "keepRecordingFootage";
  public static final String AUTO_DELETE_INCIDENTS = "autoDeleteIncidents";
  public static final String NOTIFY_WHEN_INCIDENTS_NEAR_DELETION = "notifyWhenIncidentsNearDeletion";
  public static final String KEEP_FOR_SECS_AFTER_RECORD = "keepForSecsAfterRecord";
  public static final String KEEP_AUDIT_LOGS_FOR_AT_LEAST_YEARS = "keepAuditLogsForAtLeastYears";
  public static final String AUTO_ANNUAL_DELETE_AUDIT_LOGS = "autoAnnualDeleteAuditLogs";

}
