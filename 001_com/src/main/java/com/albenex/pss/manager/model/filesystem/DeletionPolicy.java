/*
 * Holds the retention and auto-deletion settings for media footage, incidents, exports and audit
 * logs as four sub-policy objects. Callers reach them through flat getters and setters, each of
 * which forwards to one of those objects. The nested user type lets Hibernate map the whole policy
 * through JsonUserType. Policies are compared through PolicyMatcher, copied through copyFrom or
 * clonePolicy, and turned into readable text through getSummary and summarizeDiff. Because the
 * four fields are final, setters and copyFrom change the existing sub-policy objects rather than
 * replacing them.
 */
package com.albenex.pss.manager.model.filesystem;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.AuditLogDeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.DeletionPolicyBuilder;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.ExportDeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.MediaCategoryRestriction;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.MediaDeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.PolicyMatcher;
import com.albenex.pss.util.ObjectUtil;

import java.io.Serializable;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import static java.util.stream.Collectors.joining;

public class DeletionPolicy implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Every accessor below dereferences these four parts, so none of them may be null; the
   * no-argument constructor gives each part its own defaults.
   */
  private final MediaDeletionPolicy media;
  private final IncidentDeletionPolicy incident;
  private final ExportDeletionPolicy export;
  private final AuditLogDeletionPolicy audit;

  /**
   * Binds DeletionPolicy to JsonUserType so a column holding this policy is mapped as JSON; the
   * public no-argument constructor lets Hibernate instantiate the type reflectively.
   */
  public static class DeletionPolicyUserType extends JsonUserType<DeletionPolicy> {

    public DeletionPolicyUserType () {
      super(DeletionPolicy.class);
    }
  }

  /**
   * Each part starts from whatever its own sub-policy no-argument constructor sets.
   */
  public DeletionPolicy () {
    this.media = new MediaDeletionPolicy();
    this.incident = new IncidentDeletionPolicy();
    this.export = new ExportDeletionPolicy();
    this.audit = new AuditLogDeletionPolicy();
  }

  /**
   * Keeps the given objects themselves, so later changes made through those references show up in
   * this policy. A null argument leaves that part null, and every accessor that forwards to it
   * will throw NullPointerException.
   */
  public DeletionPolicy(
      MediaDeletionPolicy media,
      IncidentDeletionPolicy incident,
      ExportDeletionPolicy export,
      AuditLogDeletionPolicy audit) {
    this.media = media;
    this.incident = incident;
    this.export = export;
    this.audit = audit;
  }

  /**
   * Copies values into the sub-policy objects this instance already owns instead of swapping
   * references, so anyone holding this policy or one of its parts sees the new values. A null
   * argument throws NullPointerException at the first field access. How deep the copy goes depends
   * on each sub-policy's own copyFrom.
   */
  public void copyFrom(DeletionPolicy policy) {
    this.media.copyFrom(policy.media);
    this.incident.copyFrom(policy.incident);
    this.audit.copyFrom(policy.audit);
    this.export.copyFrom(policy.export);
  }

  /**
   * Read-only: it reports the media part's isAutoDeleteConfigured result and has no setter of its
   * own.
   */
  public boolean getAutoDeleteFootage() {
    return media.isAutoDeleteConfigured();
  }

  public boolean getAutoDeleteRecordingDate() {
    return media.isAutoDeleteRecordingDate();
  }

  public void setAutoDeleteRecordingDate(boolean autoDeleteRecordingDate) {
    this.media.setAutoDeleteRecordingDate(autoDeleteRecordingDate);
  }

  public boolean getAutoDeleteOffloadDate() {
    return media.isAutoDeleteOffloadDate();
  }

  public void setAutoDeleteOffloadDate(boolean autoDeleteOffloadDate) {
    this.media.setAutoDeleteOffloadDate(autoDeleteOffloadDate);
  }

  /**
   * Returns the media part's protect-removed-from-incident flag, the same value that
   * setProtectFootageAfterRemovedFromIncident writes, even though the two accessors use different
   * property names.
   */
  public boolean getAutoDeleteFootageRemovedFromIncident() {
    return media.isProtectFootageRemovedFromIncident();
  }

  public void setProtectFootageAfterRemovedFromIncident(boolean autoDeleteFootageRemovedFromIncident) {
    this.media.setProtectFootageRemovedFromIncident(autoDeleteFootageRemovedFromIncident);
  }

  public boolean getWhetherToProtectFootageAfterDeletionRequest() {
    return media.isFootageProtectedAfterDeleteRequested();
  }

  public void setWhetherToProtectFootageAfterDeletionRequest(boolean protect) {
    this.media.setWhetherToProtectFootageAfterDeletionRequest(protect);
  }

  /**
   * Durations on the media, export and audit parts pass through here as whole seconds in an int,
   * with no conversion or range check at this level.
   */
  public int getKeepForSecsAfterRecord() {
    return media.getKeepForSecsAfterRecord();
  }

  public void setKeepForSecsAfterRecord(int keepForSecsAfterRecord) {
    this.media.setKeepForSecsAfterRecord(keepForSecsAfterRecord);
  }

  public int getKeepForSecsAfterDownload() {
    return media.getKeepForSecsAfterDownload();
  }

  public void setKeepForSecsAfterDownload(int keepForSecsAfterDownload) {
    this.media.setKeepForSecsAfterDownload(keepForSecsAfterDownload);
  }

  public int getKeepForSecsAfterRemovedFromIncident() {
    return media.getKeepForSecsAfterRemovedFromIncident();
  }

  public void setKeepForSecsAfterRemovedFromIncident(int keepForSecsAfterRemovedFromIncident) {
    this.media.setKeepForSecsAfterRemovedFromIncident(keepForSecsAfterRemovedFromIncident);
  }

  public boolean getForceDeleteFootage() {
    return media.isForceDeleteFootage();
  }

  public void setForceDeleteFootage(boolean forceDeleteFootage) {
    this.media.setForceDeleteFootage(forceDeleteFootage);
  }

  public int getForceDeleteSecsAfterRecord() {
    return media.getForceDeleteSecsAfterRecord();
  }

  public void setForceDeleteSecsAfterRecord(int forceDeleteSecsAfterRecord) {
    this.media.setForceDeleteSecsAfterRecord(forceDeleteSecsAfterRecord);
  }

  public int getKeepForSecsAfterDeleteRequested() {
    return media.getKeepForSecsAfterDeleteRequested();
  }

  public void setKeepForSecsAfterDeleteRequested(int keepForSecsAfterDeleteRequested) {
    this.media.setKeepForSecsAfterDeleteRequested(keepForSecsAfterDeleteRequested);
  }

  public boolean getAutoDeleteExports() {
    return export.isAutoDeleteExports();
  }

  public void setAutoDeleteExports(boolean autoDeleteExports) {
    this.export.setAutoDeleteExports(autoDeleteExports);
  }

  public int getKeepExportsForSecs() {
    return export.getKeepExportsForSecs();
  }

  public void setKeepExportsForSecs(int keepExportsForSecs) {
    this.export.setKeepExportsForSecs(keepExportsForSecs);
  }

  public boolean getKeepNonExportedFootage() {
    return media.isKeepNonExportedFootage();
  }

  public void setKeepNonExportedFootage(boolean keepNonExportedFootage) {
    this.media.setKeepNonExportedFootage(keepNonExportedFootage);
  }

  public boolean getKeepRecordingFootage() {
    return media.isKeepRecordingFootage();
  }

  public void setKeepRecordingFootage(boolean keepRecordingFootage) {
    this.media.setKeepRecordingFootage(keepRecordingFootage);
  }

  public IncidentDeletionPolicy.ConfigurationType getIncidentRetentionConfigurationType() {
    return incident.getConfigurationType();
  }

  public String getSelectedIncidentCategory() {
    return incident.getSelectedCategoryForProtection();
  }

  public void setSelectedIncidentCategory(String selected) {
    incident.setSelectedCategoryForProtection(selected);
  }

  public void setIncidentRetentionConfigurationType(IncidentDeletionPolicy.ConfigurationType newType) {
    incident.setConfigurationType(newType);
  }

  public Duration getIncidentRetentionLongPeriod() {
    return incident.getIncidentRetentionLongPeriod();
  }

  public void setIncidentRetentionLongPeriod(Duration incidentRetentionLongPeriod) {
    this.incident.setIncidentRetentionLongPeriod(incidentRetentionLongPeriod);
  }

  public LinkedHashMap<String, Map<String, IncidentDeleteRestriction>> getIncidentCategorySpecificDeletionPolicies() {
    return incident.getIncidentCategorySpecificDeletionProtections();
  }

  /**
   * Looks up the incident category currently selected for protection in the category-specific map.
   * When that category has no entry, the result is a new empty HashMap that is not stored
   * anywhere, so entries put into it are lost. For example, if the selected category "Theft" has
   * no entry in the map, the caller gets {} and the policy stays unchanged.
   */
  public Map<String, IncidentDeleteRestriction> getIncidentDeletionPolicyForSelectedCategory() {
    var selected = incident.getSelectedCategoryForProtection();
    return Optional
        .ofNullable(incident.getIncidentCategorySpecificDeletionProtections().get(selected))
        .orElse(new HashMap<>());
  }

  /**
   * Unlike the method above, this has no fallback: a selected category with no default restriction
   * yields null, so callers must check for it.
   */
  public IncidentDeleteRestriction getDefaultIncidentDeletionPolicyForSelectedCategory() {
    var selected = incident.getSelectedCategoryForProtection();
    return incident.getIncidentCategoryDefaultDeletionProtections().get(selected);
  }

  public void setIncidentCategorySpecificDeletionPolicies(
      LinkedHashMap<String, Map<String, IncidentDeleteRestriction>> newValue) {
    this.incident.setIncidentCategorySpecificDeletionProtections(newValue);
  }

  public Map<String, IncidentDeleteRestriction> getIncidentCategoryDefaultDeletionPolicies() {
    return incident.getIncidentCategoryDefaultDeletionProtections();
  }

  public void setIncidentCategoryDefaultDeletionPolicies(Map<String, IncidentDeleteRestriction> newValue) {
    this.incident.setIncidentCategoryDefaultDeletionProtections(newValue);
  }

  public IncidentDeleteRestriction getIncidentRetentionPeriod() {
    return incident.getIncidentRetentionPeriod();
  }

  public void setIncidentRetentionPeriod(IncidentDeleteRestriction newPeriod) {
    this.incident.setIncidentRetentionPeriod(newPeriod);
  }

  /**
   * True only when the incident configuration type is advanced_config. Because equals is called on
   * the stored type, a null configuration type throws NullPointerException rather than returning
   * false.
   */
  public boolean getIncidentRetentionDefinedByAutoDeleteField() {
    return incident.getConfigurationType().equals(IncidentDeletionPolicy.ConfigurationType.advanced_config);
  }

  /**
   * Reads the incident part's field directly, while the setter below goes through
   * setNotifyWhenIncidentsNearDeletion.
   */
  public boolean getNotifyWhenIncidentsNearDeletion() {
    return incident.notifyWhenIncidentsNearDeletion;
  }

  public void setNotifyWhenIncidentsNearDeletion(boolean notifyWhenIncidentsNearDeletion) {
    this.incident.setNotifyWhenIncidentsNearDeletion(notifyWhenIncidentsNearDeletion);
  }

  public int getKeepBookmarkedForSecsAfterRecord() {
    return media.getKeepBookmarkedForSecsAfterRecord();
  }

  public void setKeepBookmarkedForSecsAfterRecord(int keepBookmarkedForSecsAfterRecord) {
    this.media.setKeepBookmarkedForSecsAfterRecord(keepBookmarkedForSecsAfterRecord);
  }

  public LinkedHashMap<String, Map<String, MediaCategoryRestriction>> getMediaCategorySpecificDeletionPolicies() {
    return media.getMediaCategorySpecificDeletionPolicies();
  }

  public void setMediaCategorySpecificDeletionPolicies(
      LinkedHashMap<String, Map<String, MediaCategoryRestriction>> newValue) {
    this.media.setMediaCategorySpecificDeletionPolicies(newValue);
  }

  public Map<String, MediaCategoryRestriction> getMediaCategoryDefaultDeletionPolicies() {
    return media.getMediaCategoryDefaultDeletionPolicies();
  }

  public void setMediaCategoryDefaultDeletionPolicies(Map<String, MediaCategoryRestriction> newValue) {
    this.media.setMediaCategoryDefaultDeletionPolicies(newValue);
  }

  public boolean getAutoDeleteBookmarkedFootage() {
    return this.media.isAutoDeleteBookmarkedFootage();
  }

  public void setAutoDeleteBookmarkedFootage(boolean autoDeleteBookmarkedFootage) {
    this.media.setAutoDeleteBookmarkedFootage(autoDeleteBookmarkedFootage);
  }

  public boolean getEnableBookmarkedDeletionPolicy() {
    return this.media.isEnableBookmarkedFootage();
  }

  public void setEnableBookmarkedDeletionPolicy(boolean enableBookmarkedDeletionPolicy) {
    this.media.setEnableBookmarkedFootage(enableBookmarkedDeletionPolicy);
  }

  public boolean getAutoDeleteAuditLogs() {
    return audit.isAutoDeleteAuditLogs();
  }

  public void setAutoDeleteAuditLogs(boolean autoDeleteAuditLogs) {
    this.audit.setAutoDeleteAuditLogs(autoDeleteAuditLogs);
  }

  public int getKeepAuditLogsForSecs() {
    return audit.getKeepAuditLogsForSecs();
  }

  public void setKeepAuditLogsForSecs(int keepAuditLogsForSecs) {
    this.audit.setKeepAuditLogsForSecs(keepAuditLogsForSecs);
  }

  public int getKeepAuditLogsForAtLeastYears() {
    return audit.getKeepAuditLogsForAtLeastYears();
  }

  public void setKeepAuditLogsForAtLeastYears(int keepAuditLogsForAtLeastYears) {
    this.audit.setKeepAuditLogsForAtLeastYears(keepAuditLogsForAtLeastYears);
  }

  public boolean getAutoAnnualDeleteAuditLogs() {
    return audit.isAutoAnnualDeleteAuditLogs();
  }

  public void setAutoAnnualDeleteAuditLogs(boolean autoAnnualDeleteAuditLogs) {
    this.audit.setAutoAnnualDeleteAuditLogs(autoAnnualDeleteAuditLogs);
  }

  /**
   * The getter and setter use different names, but both act on the media part's protectByCategory
   * flag.
   */
  public boolean isMediaUsingCategoryProtectionAutoDeletion() {
    return this.media.isProtectByCategory();
  }

  public void setMediaUsingCategoryBasedAutoDeletion(boolean on) {
    this.media.setProtectByCategory(on);
  }

  public String getSelectedMediaCategory() {
    return this.media.getSelectedCategory();
  }

  public void setSelectedMediaCategory(String selected) {
    this.media.setSelectedCategory(selected);
  }

  /**
   * Each match method builds a fresh PolicyMatcher around this policy on every call and compares
   * only the named area against other. Two policies can therefore match for footage yet differ for
   * exports.
   */
  public boolean matchesFootagePolicy(DeletionPolicy other) {
    return PolicyMatcher.matcherFor(this).matchesFootagePolicy(other);
  }

  public boolean matchesExportsPolicy(DeletionPolicy other) {
    return PolicyMatcher.matcherFor(this).matchesExportsPolicy(other);
  }

  public boolean matchesIncidentsPolicy(DeletionPolicy other) {
    return PolicyMatcher.matcherFor(this).matchesIncidentsPolicy(other);
  }

  public boolean matchesAuditLogsPolicy(DeletionPolicy other) {
    return PolicyMatcher.matcherFor(this).matchesAuditLogsPolicy(other);
  }

  /**
   * Joins the four part summaries with newline characters in the fixed order media, incident,
   * export, audit; each part decides its own wording.
   */
  public String getSummary() {
    return (
        Stream.of(media.getSummary(), incident.getSummary(), export.getSummary(), audit.getSummary())
            .collect(joining("\n"))
    );
  }

  /**
   * The %n separators around "to" become the platform line separator, while the embedded summaries
   * keep their newline characters. On Windows the message therefore mixes both line endings.
   */
  public static String summarizeDiff(DeletionPolicy current, DeletionPolicy updated) {
    return "Deletion policies changed from [%s]%nto%n[%s]".formatted(current.getSummary(), updated.getSummary());
  }

  /**
   * Produces a separate instance via ObjectUtil.serialisedCopy, whereas copyFrom overwrites this
   * instance's parts in place.
   */
  public DeletionPolicy clonePolicy() {
    return ObjectUtil.serialisedCopy(this);
  }

  /**
   * Two policies are equal when all four parts are equal. The instanceof pattern also accepts
   * subclasses, and a null argument returns false.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (! (o instanceof DeletionPolicy that)) return false;
    return (
        Objects.equals(media, that.media) &&
        Objects.equals(export, that.export) &&
        Objects.equals(incident, that.incident) &&
        Objects.equals(audit, that.audit)
    );
  }

  /**
   * Hashes the same four parts that equals compares, so equal policies hash alike. Changing a part
   * changes the hash, so a policy must not be modified while it is a HashMap key or HashSet
   * element.
   */
  @Override
  public int hashCode() {
    return Objects.hash(media, export, incident, audit);
  }

  /**
   * Lays out the four parts under labelled headings in the order media, incident, export, audit,
   * each rendered by its own toString.
   */
  @Override
  public String toString() {
    return ("""
        DeletionPolicy{
        "========media========
        %s

        ========incident========
        %s

        ========export========
        %s

        ========audit========
        %s
        }""").formatted(media, incident, export, audit);
  }

  /**
   * Returns a fresh DeletionPolicyBuilder on every call, so builders are never shared between
   * callers.
   */
  public static DeletionPolicyBuilder builder() {
    return new DeletionPolicyBuilder();
  }
}
