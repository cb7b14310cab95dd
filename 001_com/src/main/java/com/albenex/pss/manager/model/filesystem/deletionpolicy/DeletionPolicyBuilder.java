/*
 * Collects deletion settings through chained setters, each of which stores one value or map and
 * returns the same builder, and build() splits them into media, incident, export and audit-log
 * sub-policies wrapped in one DeletionPolicy. Every flag starts false, every seconds or years
 * count starts at zero, incident handling starts at never_delete with
 * IncidentDeleteRestriction.DEFAULT, and the category maps start empty. Some setters write the
 * same fields, so the last call wins: bookmarkPolicyAs against the two bookmark flag setters, and
 * each map-replacing method against its put-style counterpart.
 */
package com.albenex.pss.manager.model.filesystem.deletionpolicy;

import com.albenex.pss.manager.model.filesystem.DeletionPolicy;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * For creating a DeletionPolicy.
 */
public class DeletionPolicyBuilder {
	private boolean autoDeleteRecordingDate = false;
	private int keepForSecsAfterRecord = 0;
	private boolean autoDeleteOffloadDate = false;
	private int keepForSecsAfterDownload = 0;
	private boolean protectFootageAfterRemovedFromIncident = false;
	private int keepForSecsAfterRemovedFromIncident = 0;
	private boolean protectFootageAfterDeleteRequested = false;
	private int keepForSecsAfterDeleteRequested = 0;
	private boolean forceDeleteFootage = false;
	private int forceDeleteSecsAfterRecord = 0;
	private boolean autoDeleteExports = false;
	private int keepExportsForSecs = 0;
	private boolean keepNonExportedFootage = false;
	private boolean keepRecordingFootage = false;
	private boolean autoDeleteIncidentsUsesAdvancedConfig = false;
	private boolean enableBookmarkedDeletionPolicy = false;
	private boolean autoDeleteBookmarkedFootage = false;
	private int keepBookmarkedForSecsAfterRecord = 0;
	private boolean autoDeleteAuditLogs = false;
	private int keepAuditLogsForSecs = 0;
	private boolean autoAnnualDeleteAuditLogs = false;
	private int keepAuditLogsForAtLeastYears = 0;
	/**
	 * No method of this builder sets this field, so build() always passes the retention period of
	 * IncidentDeleteRestriction.DEFAULT as the incident policy's long period.
	 */
	private Duration incidentRetentionLongPeriod = IncidentDeleteRestriction.DEFAULT.retentionPeriod;
	private boolean notifyWhenIncidentsNearDeletion = false;
	private IncidentDeletionPolicy.ConfigurationType incidentConfigurationType = IncidentDeletionPolicy.ConfigurationType.never_delete;
	private IncidentDeleteRestriction incidentRetentionPeriod = IncidentDeleteRestriction.DEFAULT;
	/**
	 * Passed to the incident policy exactly as set, even when blank; only the media category below
	 * gets a fallback in build().
	 */
	private String selectedIncidentCategoryForProtection = "";
	private LinkedHashMap<String, Map<String, IncidentDeleteRestriction>> incidentCategorySpecificDeletionPolicies = new LinkedHashMap<>();
	private Map<String, IncidentDeleteRestriction> incidentCategoryDefaultDeletionPolicies = new LinkedHashMap<>();
	private boolean mediaCategoryProtectionEnabled = false;
	/**
	 * Must not be null, because build() calls isBlank on it; a blank value makes build() fall back
	 * to the first key of mediaCategorySpecificDeletionPolicies.
	 */
	private String mediaCategoryForProtection = "";
    /**
     * Insertion order matters here, because build() takes the first key when no media category is
     * selected.
     */
    private LinkedHashMap<String, Map<String, MediaCategoryRestriction>> mediaCategorySpecificDeletionPolicies = new LinkedHashMap<>();
    private Map<String, MediaCategoryRestriction> mediaCategoryDefaultDeletionPolicies = new LinkedHashMap<>();

    public DeletionPolicyBuilder autoDeleteRecordingDate(boolean autoDeleteRecordingDate) {
		this.autoDeleteRecordingDate = autoDeleteRecordingDate;
		return this;
	}

	public DeletionPolicyBuilder keepForSecsAfterRecord(int keepForSecsAfterRecord) {
		this.keepForSecsAfterRecord = keepForSecsAfterRecord;
		return this;
	}

	public DeletionPolicyBuilder autoDeleteOffloadDate(boolean autoDeleteOffloadDate) {
		this.autoDeleteOffloadDate = autoDeleteOffloadDate;
		return this;
	}

	/**
	 * Takes an offload period but stores it in keepForSecsAfterDownload, which build() passes as
	 * the fourth MediaDeletionPolicy argument.
	 */
	public DeletionPolicyBuilder keepForSecsAfterOffload(int keepForSecsAfterDownload) {
		this.keepForSecsAfterDownload = keepForSecsAfterDownload;
		return this;
	}

	public DeletionPolicyBuilder protectFootageAfterRemovedFromIncident(boolean protect) {
		this.protectFootageAfterRemovedFromIncident = protect;
		return this;
	}

	public DeletionPolicyBuilder keepForSecsAfterRemovedFromIncident(int keepForSecsAfterRemovedFromIncident) {
		this.keepForSecsAfterRemovedFromIncident = keepForSecsAfterRemovedFromIncident;
		return this;
	}

	public DeletionPolicyBuilder protectFootageAfterDeleteRequested(boolean protect) {
		this.protectFootageAfterDeleteRequested = protect;
		return this;
	}

	public DeletionPolicyBuilder keepForSecsAfterDeleteRequested(int keepForSecsAfterDeleteRequested) {
		this.keepForSecsAfterDeleteRequested = keepForSecsAfterDeleteRequested;
		return this;
	}

	public DeletionPolicyBuilder forceDeleteFootage(boolean forceDeleteFootage) {
		this.forceDeleteFootage = forceDeleteFootage;
		return this;
	}

	public DeletionPolicyBuilder forceDeleteSecsAfterRecord(int forceDeleteSecsAfterRecord) {
		this.forceDeleteSecsAfterRecord = forceDeleteSecsAfterRecord;
		return this;
	}

	public DeletionPolicyBuilder autoDeleteExports(boolean autoDeleteExports) {
		this.autoDeleteExports = autoDeleteExports;
		return this;
	}

	public DeletionPolicyBuilder keepExportsForSecs(int keepExportsForSecs) {
		this.keepExportsForSecs = keepExportsForSecs;
		return this;
	}

	public DeletionPolicyBuilder keepNonExportedFootage(boolean keepNonExportedFootage) {
		this.keepNonExportedFootage = keepNonExportedFootage;
		return this;
	}

	public DeletionPolicyBuilder keepRecordingFootage(boolean keepRecordingFootage) {
		this.keepRecordingFootage = keepRecordingFootage;
		return this;
	}

	/**
	 * Has an effect in build() only while incidentConfigurationType is still never_delete.
	 */
	public DeletionPolicyBuilder autoDeleteIncidentsUsesAdvancedConfig(boolean autoDeleteIncidentsUsesAdvancedConfig) {
		this.autoDeleteIncidentsUsesAdvancedConfig = autoDeleteIncidentsUsesAdvancedConfig;
		return this;
	}

	public DeletionPolicyBuilder incidentConfigurationType(IncidentDeletionPolicy.ConfigurationType configurationType) {
		this.incidentConfigurationType = configurationType;
		return this;
	}

	public DeletionPolicyBuilder notifyWhenIncidentsNearDeletion(boolean notifyWhenIncidentsNearDeletion) {
		this.notifyWhenIncidentsNearDeletion = notifyWhenIncidentsNearDeletion;
		return this;
	}

	public DeletionPolicyBuilder incidentRetentionPeriod(IncidentDeleteRestriction incidentRetentionPeriod) {
		this.incidentRetentionPeriod = incidentRetentionPeriod;
		return this;
	}

	public DeletionPolicyBuilder enableBookmarkedDeletionPolicy(boolean enableBookmarkedDeletionPolicy) {
		this.enableBookmarkedDeletionPolicy = enableBookmarkedDeletionPolicy;
		return this;
	}

	public DeletionPolicyBuilder autoDeleteBookmarkedFootage(boolean autoDeleteBookmarkedFootage) {
		this.autoDeleteBookmarkedFootage = autoDeleteBookmarkedFootage;
		return this;
	}

	/**
	 * Sets both bookmark flags from the mode in one call; a later enableBookmarkedDeletionPolicy
	 * or autoDeleteBookmarkedFootage call overrides the matching half, and calling this afterwards
	 * overrides both.
	 */
	public DeletionPolicyBuilder bookmarkPolicyAs(BookmarkPolicyMode mode) {
		this.enableBookmarkedDeletionPolicy = mode.enableBookmarkedFootage;
		this.autoDeleteBookmarkedFootage = mode.autoDeleteBookmarkedFootage;
		return this;
	}

	public DeletionPolicyBuilder keepBookmarkedForSecsAfterRecord(int keepBookmarkedForSecsAfterRecord) {
		this.keepBookmarkedForSecsAfterRecord = keepBookmarkedForSecsAfterRecord;
		return this;
	}

	public DeletionPolicyBuilder autoDeleteAuditLogs(boolean autoDeleteAuditLogs) {
		this.autoDeleteAuditLogs = autoDeleteAuditLogs;
		return this;
	}

	public DeletionPolicyBuilder keepAuditLogsForSecs(int keepAuditLogsForSecs) {
		this.keepAuditLogsForSecs = keepAuditLogsForSecs;
		return this;
	}

	public DeletionPolicyBuilder autoAnnualDeleteAuditLogs(boolean autoAnnualDeleteAuditLogs) {
		this.autoAnnualDeleteAuditLogs = autoAnnualDeleteAuditLogs;
		return this;
	}

	public DeletionPolicyBuilder keepAuditLogsForAtLeastYears(int keepAuditLogsForAtLeastYears) {
		this.keepAuditLogsForAtLeastYears = keepAuditLogsForAtLeastYears;
		return this;
	}

	public DeletionPolicyBuilder selectedIncidentCategoryForProtection(String selectedIncidentCategoryForProtection) {
		this.selectedIncidentCategoryForProtection = selectedIncidentCategoryForProtection;
		return this;
	}

	/**
	 * Replaces the whole map with the caller's map object, so entries added earlier through
	 * withDeletionProtectionForIncidentCategory are dropped and later ones are put into the
	 * caller's map.
	 */
	public DeletionPolicyBuilder incidentCategorySpecificDeletionPolicies(LinkedHashMap<String, Map<String, IncidentDeleteRestriction>> incidentCategorySpecificDeletionPolicies) {
		this.incidentCategorySpecificDeletionPolicies = incidentCategorySpecificDeletionPolicies;
		return this;
	}

    /**
     * Adds or overwrites one custom field's protections in whichever map is current; a repeated
     * name keeps only the last protections.
     */
    public DeletionPolicyBuilder withDeletionProtectionForIncidentCategory(
        final String customFieldName, final Map<String, IncidentDeleteRestriction> protections) {
        incidentCategorySpecificDeletionPolicies.put(customFieldName, protections);
        return this;
    }

    /**
     * Keeps the caller's map object, so a later withDefaultDeletionPolicyForIncidentCategory puts
     * into it and needs it to be mutable.
     */
    public DeletionPolicyBuilder withDefaultDeletionPolicyForIncidentCategories(
        final Map<String, IncidentDeleteRestriction> protections) {
        incidentCategoryDefaultDeletionPolicies = protections;
        return this;
    }

    public DeletionPolicyBuilder withDefaultDeletionPolicyForIncidentCategory(
        String customFieldName, IncidentDeleteRestriction protection) {
        incidentCategoryDefaultDeletionPolicies.put(customFieldName, protection);
        return this;
    }

    public DeletionPolicyBuilder withMediaCategoryProtectionEnabled(boolean enabled) {
        mediaCategoryProtectionEnabled = enabled;
        return this;
    }

    public DeletionPolicyBuilder withMediaCategoryProtectionSelectedCategory(final String selectedCategory) {
        mediaCategoryForProtection = selectedCategory;
        return this;
    }

    public DeletionPolicyBuilder withDeletionProtectionForMediaCategory(
        final String customFieldName, final Map<String, MediaCategoryRestriction> protections) {
        mediaCategorySpecificDeletionPolicies.put(customFieldName, protections);
		return this;
	}

    /**
     * Replaces the whole map, dropping entries added earlier through
     * withDeletionProtectionForMediaCategory; later puts go into this map object.
     */
    public DeletionPolicyBuilder withDeletionProtectionForMediaCategories(
        LinkedHashMap<String, Map<String, MediaCategoryRestriction>> protections) {
        mediaCategorySpecificDeletionPolicies = protections;
        return this;
	}

	public DeletionPolicyBuilder withDefaultDeletionProtectionForMediaCategory(String customFieldName, MediaCategoryRestriction protection) {
		mediaCategoryDefaultDeletionPolicies.put(customFieldName, protection);
		return this;
	}
	
	/**
	 * Keeps the caller's map object, so a later withDefaultDeletionProtectionForMediaCategory puts
	 * into it and needs it to be mutable.
	 */
	public DeletionPolicyBuilder withDefaultDeletionProtectionForMediaCategories(Map<String, MediaCategoryRestriction> protections) {
		mediaCategoryDefaultDeletionPolicies = protections;
		return this;
	}

	/**
	 * Changes no field, so it can be called more than once; each call constructs four new
	 * sub-policies and a new DeletionPolicy.
	 */
	public DeletionPolicy build() {
		// The media category passed on is mediaCategoryForProtection unless it is blank (empty or
		// whitespace only); then it is the first key of mediaCategorySpecificDeletionPolicies in
		// insertion order, or "" if that map is empty. Example: with no category selected and keys
		// added as "Type" then "Zone", the result is "Type".
		final MediaDeletionPolicy media = new MediaDeletionPolicy(
				keepForSecsAfterRecord,
				keepForSecsAfterRemovedFromIncident,
				keepForSecsAfterDeleteRequested,
				keepForSecsAfterDownload,
				forceDeleteFootage,
				forceDeleteSecsAfterRecord,
				keepNonExportedFootage,
				keepRecordingFootage,
				enableBookmarkedDeletionPolicy,
				autoDeleteBookmarkedFootage,
				keepBookmarkedForSecsAfterRecord,
				autoDeleteRecordingDate,
				autoDeleteOffloadDate,
				protectFootageAfterRemovedFromIncident,
				protectFootageAfterDeleteRequested,
				mediaCategoryProtectionEnabled,
                (mediaCategoryForProtection.isBlank())
                    ? mediaCategorySpecificDeletionPolicies.keySet().stream()
                          .findFirst()
                          .orElse("")
                    : mediaCategoryForProtection,
				mediaCategorySpecificDeletionPolicies,
				mediaCategoryDefaultDeletionPolicies);
		// The advanced-config flag upgrades only never_delete: flag true with type never_delete
		// gives advanced_config, while flag false or any other type passes
		// incidentConfigurationType through unchanged. The second argument is always false.
		final IncidentDeletionPolicy incident = new IncidentDeletionPolicy(
				autoDeleteIncidentsUsesAdvancedConfig && IncidentDeletionPolicy.ConfigurationType.never_delete.equals(incidentConfigurationType) ?
							IncidentDeletionPolicy.ConfigurationType.advanced_config : incidentConfigurationType,
				false,
				selectedIncidentCategoryForProtection,
				incidentCategorySpecificDeletionPolicies,
				incidentCategoryDefaultDeletionPolicies,
				incidentRetentionLongPeriod,
				incidentRetentionPeriod,
				notifyWhenIncidentsNearDeletion);
		// Export and audit values are passed through exactly as set.
		final ExportDeletionPolicy export = new ExportDeletionPolicy(
				autoDeleteExports,
				keepExportsForSecs);

		final AuditLogDeletionPolicy audit = new AuditLogDeletionPolicy(
				autoDeleteAuditLogs,
				keepAuditLogsForSecs,
				autoAnnualDeleteAuditLogs,
				keepAuditLogsForAtLeastYears);
		return new DeletionPolicy(media, incident, export, audit);
	}
}
