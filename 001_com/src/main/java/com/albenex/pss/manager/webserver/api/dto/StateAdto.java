/*
 * Builds the per-visit state object that the web client receives. It has a top-level set of flags
 * and settings plus one nested section object per area: videos, incidents, exports, devices,
 * settings and so on. Each section is filled by its own init method from the visit's permissions,
 * the licensed optional features and the server settings. setupPublic fills what is known before
 * login, such as system info, locale, CSRF token, timeouts and special login mode. setupForLogin
 * fills every permission-driven section, and setupAnon only enables the feed. setupForLogin reads
 * fields that setupPublic assigns, notably productionMode, and the dashboard section reads the
 * already-initialised videos and incidents sections, so the order of calls matters.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.i18n.SpecialResourceBundleUtil;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.logic.VideoFileAllowedActions;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.ccaware.config.CCAwareConfig;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.device.DeviceAllowedActions;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.DistanceUnits;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.MapSettings;
import com.albenex.pss.manager.model.PendoAnalyticsSettings;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.TwoFactorAuthenticationType;
import com.albenex.pss.manager.model.VdsSettings;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.WifiNetwork;
import com.albenex.pss.manager.model.WifiNetworkBehaviour;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.filesystem.FileSpaceEncryptionKey;
import com.albenex.pss.manager.model.pendoanalytics.AnalyticsEnrolmentState;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserStats;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.IncidentAllowedActions;
import com.albenex.pss.manager.webserver.auth.LoginType;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.platform.PlatformInfo;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Sandbox;

import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Top-level state holder. Every nested section is created by a field initialiser, so each
 * section's init can be called without a null check. Most boolean flags stay false until
 * setupPublic or setupForLogin assigns them.
 */
public class StateAdto {
    /**
     * Dashboard tiles and options. Two of its flags are copied from the videos and incidents
     * sections rather than taken from permissions directly.
     */
    public static class StateDashboardAdto {
        public boolean canSeeHome;

        public boolean canSeeOwnedDevices;
        public boolean canSeeSupervisedDevices;
        public boolean canSeeVideos;
        public boolean canSeeIncidents;
        public boolean canSeePlatformStatus;
        public boolean allowChangeLanguage;
        public Settings.VideoDisplayMode dashboardVideoDisplayMode;

        public boolean checkForLicenceExpiry;
        public boolean canSeeScheduledDeletedVideos;

        /**
         * Reads videoAdto.canListMine, videoAdto.canSeeScheduledDeleted and
         * incidentsAdto.canListMine as they stand when called. Those sections must already be
         * initialised, or the dashboard hides videos and incidents. setupForLogin calls this after
         * videos.init and incidents.init for that reason.
         */
        public void init(final PssVisit visit, final StateVideosAdto videoAdto, final StateIncidentsAdto incidentsAdto, final Settings.VideoDisplayMode dashboardVideoDisplayMode, final boolean isGridCore) {
            canSeeHome = visit.allowLoggedInAccess();
            // Owned devices need both the dashboard permission and an actual user on the visit.
            // Supervised devices need the permission and at least one supervisee, so a user with
            // the permission but no supervisees gets false.
            canSeeOwnedDevices = visit.hasPermission(PssPermission.RECORDER_VIEW_ON_DASHBOARD_OWN) && visit.hasPssUser();
            canSeeSupervisedDevices = visit.hasPermission(PssPermission.RECORDER_VIEW_ON_DASHBOARD_SUPERVISED) && visit.hasSupervisees();
            canSeeVideos = videoAdto.canListMine;
            canSeeIncidents = incidentsAdto.canListMine;
            // Platform status needs two things: the operating system must report it as available,
            // and the visit must have permission to download the system log.
            canSeePlatformStatus = OsUtil.isPlatformStatusAvailable() && visit.hasPermission(PssPermission.DOWNLOAD_SYSTEM_LOG);
            allowChangeLanguage = visit.hasPermission(PssPermission.LANGUAGE_SELECT);
            this.dashboardVideoDisplayMode = dashboardVideoDisplayMode;
            // The licence expiry check is tied to the permission to view licences, so only visits
            // that can see licences are asked to check expiry.
            this.checkForLicenceExpiry = visit.hasPermission(PssPermission.LICENCES_VIEW);
            this.canSeeScheduledDeletedVideos = videoAdto.canSeeScheduledDeleted;
        }
    }

    /**
     * TVM mode flags. Two come from permissions; the rest are settings values that setupForLogin
     * reads from Settings and its InitSettings and passes in unchanged.
     */
    public static class StateTvmAdto {
        public boolean canView;
        public boolean canViewWall;
        public int maxEventAgeSeconds;
        public boolean showEventsPanel;
        public boolean showPreviewPanel;
        public boolean listShowLiveView;
        public boolean globalWallEnabled;
        public boolean userWallEnabled;

        /**
         * Only canView and canViewWall depend on the visit. The age limit and panel and wall
         * switches are stored as passed, so they are the same for every visit given the same
         * settings.
         */
        public void init(final PssVisit visit, final int maxEventAgeSeconds, final boolean showEventsPanel, final boolean showPreviewPanel, final boolean listShowLiveView, final boolean globalWallEnabled, final boolean userWallEnabled) {
            canView = visit.hasPermission(PssPermission.TVM_MODE);
            canViewWall = visit.hasPermission(PssPermission.TVM_WALL_VIEW);
            this.maxEventAgeSeconds = maxEventAgeSeconds;
            this.showEventsPanel = showEventsPanel;
            this.showPreviewPanel = showPreviewPanel;
            this.listShowLiveView = listShowLiveView;
            this.globalWallEnabled = globalWallEnabled;
            this.userWallEnabled = userWallEnabled;
        }
    }

    /**
     * Video list and search capabilities. Most list and search flags are gated by whether the
     * visit may use at least one display view (large, gallery, list or map).
     */
    public static class StateVideosAdto {
        public boolean canListMine;
        public boolean canListShared;
        public boolean canListSupervised;
        public boolean canSearch;
        public boolean canSeeDeleted;
        public boolean canBulkEdit;
        public boolean canBulkCreateIncident;
        public boolean canDoLargeFetch;
        public boolean canSearchByLocation;
        public boolean canSearchByOnlySharedVideos;
        public boolean canSearchWithAdvancedFilter;
        public boolean canSearchWithIncidents;
        public boolean canSearchByScheduledDeletionDate;
        public boolean canSearchByBookmarked;
        /**
         * Defaults to an empty string so that a section that was never initialised offers no
         * actions. init replaces it with the code string built by VideoFileAllowedActions.
         */
        public String allowedActions = "";
        public int bulkFetchLimit;
        public boolean showOldImportWarning;
        public boolean canControlQuality;
        public boolean canTakeScreenshot;
        public boolean canImport;
        public boolean canSeeOriginFilter;
        public boolean canSeeScheduledDeleted; // the Scheduled Deletion dashboard
        public boolean canSeeShared;
        public boolean canSeeOwned;
        public boolean canSeeOwnerFilter;
        public boolean canSeeOperatorFilter;
        public boolean canSeeMediaDurationFilter;
        public boolean canSeeDatesFilter;
        public boolean canSeeVideoId;
        public boolean canSeeRecordingId;
        public boolean canSeeOrigin;
        public boolean canListRestricted;
        public boolean canSuppressWatermarkInRedactor;
        public boolean canSeeLargeView;
        public boolean canSeeGalleryView;
        public boolean canSeeListView;
        public boolean canSeeMapView;
        public boolean canListRoutine;

        public boolean playWholeRecording;

        public Settings.VideoDisplayMode searchVideoDisplayMode;
        public VideoFileSortOrder searchVideoOrderByMode;

        // Saved Search Permissions and Settings
        public boolean canUseSavedSearch;
        public boolean canCreateSavedSearch;
        public boolean canEditSavedSearch;
        public boolean canDeleteSavedSearch;
        public boolean loadSaveSearch;

        /**
         * Derives every video flag from the visit, the settings controller and the values
         * setupForLogin passes in. The view flags are set first because the search and list flags
         * depend on them. The allowed-action string is built before the central-manager filter
         * runs.
         */
        public void init(final PssVisit visit, final SettingsController settings, final boolean isCentralManagementServer, final int bulkFetchLimit,
                         final boolean showOldImportWarning, final boolean playWholeRecording, final boolean canSeeOriginFilter, final boolean playbackWatermarkEnabled, final CustomFieldSet mediaFields,
                         final Settings.VideoDisplayMode searchVideoDisplayMode, final VideoFileSortOrder searchVideoOrderByMode, final InitSettings initSettings) {
            // This local variable shares its name with the allowedActions string field.
            // Unqualified uses below refer to this object, and this.allowedActions refers to the
            // field. It supplies both the action code string and the custom-field visibility
            // checks.
            final VideoFileAllowedActions allowedActions = VideoFileAllowedActions.getAllPossible(visit);

            this.canSeeLargeView = visit.hasPermission(PssPermission.VIDEO_LARGE_VIEW);
            this.canSeeGalleryView = visit.hasPermission(PssPermission.VIDEO_GALLERY_VIEW);
            this.canSeeListView = visit.hasPermission(PssPermission.VIDEO_LIST_VIEW);
            // The map view needs three things at once: the media-search-on-map preview feature
            // enabled, map support in settings, and the VIDEO_MAP_VIEW permission.
            this.canSeeMapView = settings.getPreviewFeaturesSettings().enableMediaSearchOnMap && settings.hasMapSupport() && visit.hasPermission(PssPermission.VIDEO_MAP_VIEW);
            // True when at least one of the four display views is allowed. For example, a visit
            // with VIDEO_SEARCH but none of the four view permissions gets canSearch false, and
            // every list flag below is false too.
            final var hasDisplayPermission = this.canSeeLargeView || this.canSeeGalleryView || this.canSeeListView || this.canSeeMapView;

            this.canSearch = visit.hasPermission(PssPermission.VIDEO_SEARCH) && hasDisplayPermission;
            // Listing own and shared videos also needs an actual user on the visit. Listing
            // supervised videos needs supervisees instead.
            this.canListMine = visit.hasPermission(PssPermission.VIDEO_LIST_OWNED) && visit.hasPssUser() && hasDisplayPermission;
            this.canListShared = visit.hasPermission(PssPermission.VIDEO_LIST_SHARED) && visit.hasPssUser() && hasDisplayPermission;
            this.canListSupervised = visit.hasPermission(PssPermission.VIDEO_LIST_SUPERVISED) && visit.hasSupervisees() && hasDisplayPermission;
            this.canSeeDeleted = VideoFileAllowedActions.canSeeDeleted(visit);
            this.canBulkEdit = visit.hasPermission(PssPermission.VIDEO_BULK_EDIT);
            // Bulk incident creation is an AND of five conditions: bulk edit is allowed, two
            // incident permissions are held, and the allowed-actions object permits adding to a
            // new incident. Losing any one of them turns it off.
            this.canBulkCreateIncident = this.canBulkEdit && visit.hasPermission(PssPermission.INCIDENT_CREATE_FROM_BULK) && visit.hasPermission(PssPermission.INCIDENT_USE_VIDEO_AS_EVIDENCE) && allowedActions.canAddToNewIncident();
            this.canDoLargeFetch = visit.hasPermission(PssPermission.VIDEO_FETCH_LARGE_UPLOAD);
            this.canSearchByLocation = visit.hasPermission(PssPermission.VIDEO_SEARCH_LOCATION);
            this.canSearchByOnlySharedVideos = visit.hasPermission(PssPermission.VIDEO_SEARCH_SHARED_ONLY);
            this.canSearchWithAdvancedFilter = visit.hasPermission(PssPermission.VIDEO_SEARCH_ADVANCED_FILTER);
            this.canSearchWithIncidents = PssOptionalFeature.hasIncidents();
            this.canSearchByScheduledDeletionDate = visit.hasPermission(PssPermission.VIDEO_SEARCH_SCHEDULED_DELETION_DATE);
            this.canSearchByBookmarked = visit.hasPermission(PssPermission.VIDEO_SEARCH_BOOKMARKED);
            this.canControlQuality = visit.hasPermission(PssPermission.VIDEO_CONTROL_QUALITY);
            this.canTakeScreenshot = visit.hasPermission(PssPermission.VIDEO_TAKE_SCREENSHOT);
            // Note the negation. The video import flag is true only when the asset import feature
            // is not licensed. When asset import is licensed, StateAssetImportsAdto.canImport
            // governs importing instead.
            this.canImport = !PssOptionalFeature.hasAssetImport() && visit.hasPermission(PssPermission.VIDEO_IMPORT);
            this.canSeeScheduledDeleted = visit.hasPermission((PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DASHBOARD));
            this.playWholeRecording = playWholeRecording;

            // Captures the full code string first, so that the central-manager filter below can
            // strip from it.
            this.allowedActions = allowedActions.asString();
            this.bulkFetchLimit = bulkFetchLimit;
            this.showOldImportWarning = showOldImportWarning;

            //the "f" action is only offered on a central manager
            if (!isCentralManagementServer) {
                // String.replace removes every occurrence of the character, so a string "aefg"
                // becomes "aeg". Any other code using that character would be removed as well.
                this.allowedActions = this.allowedActions.replace("f", "");
            }

            //the origin filter also requires the origin field to be visible
            this.canSeeOrigin = allowedActions.isVisibleCustomField(mediaFields.findSingletonField(CustomField.CustomFieldFieldType.MEDIA_ORIGIN));
            // The incoming setting is narrowed by field visibility. For example,
            // canSeeOriginFilter true but an invisible origin field gives false, and a visible
            // field with the setting false also gives false.
            this.canSeeOriginFilter = canSeeOriginFilter && this.canSeeOrigin;
            this.canSeeShared = visit.hasPermission(PssPermission.VIDEO_ACCESS_SHARED);
            this.canSeeOwned = visit.hasPermission(PssPermission.VIDEO_ACCESS_OWNED);
            this.canListRestricted = visit.hasPermission(PssPermission.VIDEO_LIST_RESTRICTED);
            this.canListRoutine = visit.hasPermission(PssPermission.VIDEO_LIST_ROUTINE);
            // Each filter flag follows the visibility of one singleton media field, looked up by
            // its field type in mediaFields and then checked against the allowed-actions object.
            this.canSeeOwnerFilter = allowedActions.isVisibleCustomField(mediaFields.findSingletonField(CustomField.CustomFieldFieldType.OWNER));
            this.canSeeOperatorFilter = allowedActions.isVisibleCustomField(mediaFields.findSingletonField(CustomField.CustomFieldFieldType.MEDIA_OPERATOR));
            this.canSeeMediaDurationFilter = allowedActions.isVisibleCustomField(mediaFields.findSingletonField(CustomField.CustomFieldFieldType.MEDIA_DURATION));
            this.canSeeDatesFilter = allowedActions.isVisibleCustomField(mediaFields.findSingletonField(CustomField.CustomFieldFieldType.MEDIA_START_TIME));
            this.canSeeVideoId = allowedActions.isVisibleCustomField(mediaFields.findSingletonField(CustomField.CustomFieldFieldType.MEDIA_VIDEO_ID));
            this.canSeeRecordingId = allowedActions.isVisibleCustomField(mediaFields.findSingletonField(CustomField.CustomFieldFieldType.MEDIA_RECORDING_ID));
            // playbackWatermarkEnabled is computed in setupForLogin from a non-null, enabled
            // watermark setting. Without it, the redactor toggle stays hidden whatever the
            // permission.
            this.canSuppressWatermarkInRedactor = playbackWatermarkEnabled && visit.hasPermission(PssPermission.REDACTOR_PLAYBACK_WATERMARK_TOGGLE);

            this.searchVideoDisplayMode = searchVideoDisplayMode;
            this.searchVideoOrderByMode = searchVideoOrderByMode;

            // Saved Search Permissions and Settings
            this.canUseSavedSearch = visit.hasPermission(PssPermission.VIDEO_USE_SAVED_SEARCH);
            this.canCreateSavedSearch = visit.hasPermission(PssPermission.VIDEO_CREATE_SAVED_SEARCH);
            this.canEditSavedSearch = visit.hasPermission(PssPermission.VIDEO_EDIT_SAVED_SEARCH);
            this.canDeleteSavedSearch = visit.hasPermission(PssPermission.VIDEO_DELETE_SAVED_SEARCH);
            // Taken from InitSettings rather than from a permission, so it is the same for every
            // visit.
            loadSaveSearch = initSettings.getVideoLoadSavedSearch();
        }
    }

    /**
     * Incident list, search and evidence capabilities. It also holds two action code strings: one
     * for incidents and one for clips.
     */
    public static class StateIncidentsAdto {
        public boolean canListMine;
        public boolean canListShared;
        public boolean canListSupervised;
        public boolean canSearch;
        public boolean canSeeDeleted;
        public String allowedActions = "";
        public String allowedClipActions = "";
        public boolean canCreate;
        public boolean canUseSingleVideoAsEvidence;
        public boolean canUseWholeRecordingAsEvidence;
        public boolean canUseSameOperatorFootageAsEvidence;
        public boolean canBulkEdit;
        public boolean canSeeOnlySharedIncidents;
        public boolean canSeeOnlyExternalLinks;
        public boolean canSearchWithAdvancedFilter;
        public boolean canUseSavedSearch;
        public boolean canCreateSavedSearch;
        public boolean canEditSavedSearch;
        public boolean canDeleteSavedSearch;
        public boolean showIncidentReports;
        public boolean groupClipsByRecording;
        public boolean canSeeShared;
        public boolean canSeeOwned;
        public boolean canSeeAssistedRedaction;
        public boolean canChangeExportPriority;
        public boolean canSeeTrackedClipExports;

        public boolean fastExport;

        /**
         * vdsCentreExists and isManagementServer are passed through to the action string builder.
         * setupForLogin supplies settings.getVdsConnectToServer() as vdsCentreExists and
         * settings.isCentralManager() as isManagementServer.
         */
        public void init(final PssVisit visit, final boolean vdsCentreExists, final boolean isManagementServer, final boolean groupIncidentClipsByRecording, final boolean isCalipsaConfigured, final boolean hasTrackingClipExportProfile, final InitSettings initSettings) {
            this.fastExport = initSettings.getIncidentFastExport();
            this.canSearch = visit.hasPermission(PssPermission.INCIDENT_SEARCH);
            // As with videos, listing own and shared incidents needs an actual user on the visit,
            // and listing supervised incidents needs supervisees. There is no display-view gate
            // here.
            this.canListMine = visit.hasPermission(PssPermission.INCIDENT_LIST_OWNED) && visit.hasPssUser();
            this.canListShared = visit.hasPermission(PssPermission.INCIDENT_LIST_SHARED) && visit.hasPssUser();
            this.canListSupervised = visit.hasPermission(PssPermission.INCIDENT_LIST_SUPERVISED) && visit.hasSupervisees();
            this.canSeeDeleted = IncidentAllowedActions.canSeeDeleted(visit);
            final IncidentAllowedActions incidentAllowedActions = IncidentAllowedActions.getAllPossible(visit);
            // One IncidentAllowedActions object, built from all actions possible for the visit,
            // produces both strings. The incident string is rendered with the first argument false
            // and the two server flags. The clip string comes from the same object.
            this.allowedActions = incidentAllowedActions.asString(false, vdsCentreExists, isManagementServer);
            this.allowedClipActions = incidentAllowedActions.getAllPossibleClipString();
            this.canCreate = visit.hasPermission(PssPermission.INCIDENT_CREATE_EMPTY);
            this.canUseSingleVideoAsEvidence = visit.hasPermission(PssPermission.INCIDENT_USE_VIDEO_AS_EVIDENCE);
            this.canUseWholeRecordingAsEvidence = visit.hasPermission(PssPermission.INCIDENT_USE_RECORDING_AS_EVIDENCE);
            this.canUseSameOperatorFootageAsEvidence = visit.hasPermission(PssPermission.INCIDENT_USE_SAME_OPERATOR_FOOTAGE_AS_EVIDENCE);
            this.canBulkEdit = visit.hasPermission(PssPermission.INCIDENT_BULK_EDIT);
            this.canSeeOnlySharedIncidents = visit.hasPermission(PssPermission.INCIDENT_SEARCH_ONLY_SHARED);
            this.canSeeOnlyExternalLinks = visit.hasPermission(PssPermission.INCIDENT_SEARCH_ONLY_EXTERNAL_LINK);
            this.canSearchWithAdvancedFilter = visit.hasPermission(PssPermission.INCIDENT_SEARCH_ADVANCED_FILTER);
            this.canUseSavedSearch = visit.hasPermission(PssPermission.INCIDENT_USE_SAVED_SEARCH);
            this.canCreateSavedSearch = visit.hasPermission(PssPermission.INCIDENT_CREATE_SAVED_SEARCH);
            this.canEditSavedSearch = visit.hasPermission(PssPermission.INCIDENT_EDIT_SAVED_SEARCH);
            this.canDeleteSavedSearch = visit.hasPermission(PssPermission.INCIDENT_DELETE_SAVED_SEARCH);
            // Incident reports follow only the licensed incidents feature. No permission is
            // checked here.
            this.showIncidentReports = PssOptionalFeature.hasIncidents();
            this.groupClipsByRecording = groupIncidentClipsByRecording;
            this.canSeeShared = visit.hasPermission(PssPermission.INCIDENT_ACCESS_SHARED);
            this.canSeeOwned = visit.hasPermission(PssPermission.INCIDENT_ACCESS_OWNED);
            // Assisted redaction needs the analysis service configured plus any one of the three
            // AI redaction permissions (new, existing or cloned clips).
            this.canSeeAssistedRedaction = isCalipsaConfigured && (visit.hasPermission(PssPermission.INCIDENTCLIP_AI_REDACT_NEW) || visit.hasPermission(PssPermission.INCIDENTCLIP_AI_REDACT_EXISTING) || visit.hasPermission(PssPermission.INCIDENTCLIP_AI_REDACT_CLONED));
            this.canChangeExportPriority = visit.hasPermission(PssPermission.INCIDENT_CHANGE_EXPORT_PRIORITY);
            // Copied as passed. setupForLogin receives this value from its caller and does not
            // derive it from the visit.
            this.canSeeTrackedClipExports = hasTrackingClipExportProfile;
        }
    }

    /**
     * Export management flags. EXPORT_MANAGE_ALL widens both list flags, but they still need the
     * incidents licence and a user or supervisees.
     */
    public static class StateExportsAdto {
        public boolean canListMine;
        public boolean canListSupervised;
        public boolean canManageExports;
        public boolean canManageCceExports;

        public void init(final PssVisit visit) {
            boolean canManageAllExports = visit.hasPermission(PssPermission.EXPORT_MANAGE_ALL);
            // For example, a visit with EXPORT_MANAGE_ALL, an actual user and no supervisees gets
            // canListMine true and canListSupervised false. Without the incidents licence both are
            // false.
            this.canListMine = PssOptionalFeature.hasIncidents() && (canManageAllExports || visit.hasPermission(PssPermission.EXPORT_MANAGE_OWN)) && visit.hasPssUser();
            this.canListSupervised = PssOptionalFeature.hasIncidents() && (canManageAllExports || visit.hasPermission(PssPermission.EXPORT_MANAGE_SUPERVISED)) && visit.hasSupervisees();
            this.canManageExports = canManageAllExports;
            // CCE export management is permission-only and independent of the incidents licence.
            this.canManageCceExports = visit.hasPermission(PssPermission.MANAGE_CCE_EXPORT_VIEW);
        }
    }

    /**
     * Computer analysis management flags. All of them are gated by the assisted redaction licence.
     */
    public static class StateCompAnalysesAdto {
        public boolean canView;
        public boolean canManageOwn;
        public boolean canManageSupervised;
        public boolean canManageAll;

        public void init(final PssVisit visit) {
            boolean optionalFeatureEnable = PssOptionalFeature.hasAssistedRedaction();
            // canManageAll is computed first because the supervised and own flags below read it as
            // an alternative to their own permission.
            canManageAll = optionalFeatureEnable && visit.hasPermission(PssPermission.COMPUTER_ANALYSIS_MANAGE_ALL);
            // For example, COMPUTER_ANALYSIS_MANAGE_ALL with no supervisees gives
            // canManageSupervised false but canManageOwn true if an actual user is present.
            // canView is then true through canManageOwn or canManageAll.
            canManageSupervised = optionalFeatureEnable && (canManageAll || visit.hasPermission(PssPermission.COMPUTER_ANALYSIS_MANAGE_SUPERVISED)) && visit.hasSupervisees();
            canManageOwn = optionalFeatureEnable && (canManageAll || visit.hasPermission(PssPermission.COMPUTER_ANALYSIS_MANAGE_OWN)) && visit.hasPssUser();
            canView = canManageOwn || canManageSupervised || canManageAll;
        }
    }

    /**
     * Asset import flags. They follow the same ALL/SUPERVISED/OWN widening pattern as computer
     * analyses, gated by the asset import licence, plus the chunked upload settings.
     */
    public static class StateAssetImportsAdto {
        public boolean canView;
        public boolean canManageOwn;
        public boolean canManageSupervised;
        public boolean canManageAll;
        public boolean canImport;
        public boolean chunkUploadsEnabled;
        public int maxConcurrentChunkUploads;

        public void init(final PssVisit visit, final InitSettings initSettings) {
            boolean optionalFeatureEnable = PssOptionalFeature.hasAssetImport();
            canManageAll = optionalFeatureEnable && visit.hasPermission(PssPermission.ASSET_IMPORT_MANAGE_ALL);
            canManageSupervised = optionalFeatureEnable && (canManageAll || visit.hasPermission(PssPermission.ASSET_IMPORT_MANAGE_SUPERVISED)) && visit.hasSupervisees();
            // canManageAll must be assigned before these two lines read it. canView is the OR of
            // the three management flags.
            canManageOwn = optionalFeatureEnable && (canManageAll || visit.hasPermission(PssPermission.ASSET_IMPORT_MANAGE_OWN)) && visit.hasPssUser();
            canView = canManageOwn || canManageSupervised || canManageAll;
            // Importing needs the licence and the ASSET_IMPORT permission but no management right.
            // A visit can therefore import without seeing the import list.
            canImport = optionalFeatureEnable && visit.hasPermission(PssPermission.ASSET_IMPORT);
            // The chunk upload switch and concurrency limit come from InitSettings and are
            // independent of the visit.
            chunkUploadsEnabled = initSettings.getAssetImportChunkUploadEnabled();
            maxConcurrentChunkUploads = initSettings.getAssetImportMaxConcurrentChunkUploads();
        }
    }

    /**
     * Report flags. Viewing and managing ordinary and scheduled reports use four separate
     * permissions, and the download formats follow server settings.
     */
    public static class StateReportsAdto {
        public boolean canView;
        public boolean canViewScheduled;
        public boolean canCreate;
        public boolean canCreateScheduled;
        public boolean canDownloadReportAsZip;
        public boolean canDownloadReportAsCsv;

        public void init(final PssVisit visit, final SettingsController settings) {
            this.canView = visit.hasPermission(PssPermission.REPORTS_VIEW);
            this.canCreate = visit.hasPermission(PssPermission.REPORTS_MANAGE);
            this.canViewScheduled = visit.hasPermission(PssPermission.SCHEDULED_REPORTS_VIEW);
            this.canCreateScheduled = visit.hasPermission(PssPermission.SCHEDULED_REPORTS_MANAGE);
            // The ZIP and CSV download options are read from the settings controller and do not
            // depend on the visit.
            this.canDownloadReportAsZip = settings.canDownloadReportAsZip();
            this.canDownloadReportAsCsv = settings.canDownloadReportAsCsv();
        }
    }

    /**
     * A single flag for listing the whole audit log.
     */
    public static class StateAuditLogsAdto {
        public boolean canListAll;

        public void init(final PssVisit visit) {
            this.canListAll = visit.hasPermission(PssPermission.AUDIT_VIEW_ALL);
        }
    }

    /**
     * Device list, bulk edit and provisioning capabilities, plus the device action code string.
     */
    public static class StateDevicesAdto {
        public boolean canSeeDevices;
        public boolean canSeeUnassigned;
        public boolean canSeeAllAssigned;
        public boolean canSeeAssignedToMe;
        public boolean canSeeSupervised;
        public boolean canBulkEditDevice;
        public boolean canBulkEditVehicle;
        public boolean canSeeRemoteDevice;
        public boolean canSeeRemoteVehicle;
        public boolean canSeeForgottenDevice;
        public boolean canSeeForgottenVehicle;
        public boolean canAccessPublicDeviceQrBootstrapCode;
        public boolean canNavigateToDeviceBootstrapQrCode;
        public boolean canPreAssign;
        public boolean showDeviceReports;
        public boolean showDeviceLiveStats;
        public boolean canSeeAllocated;
        public String allowedActions = "";

        /**
         * The only device flag set before login. setupPublic calls it with the QR code bootstrap
         * screen setting.
         */
        public void initPublic(final boolean showQrCodeBootstrapScreen) {
            this.canAccessPublicDeviceQrBootstrapCode = showQrCodeBootstrapScreen;
        }

        /**
         * isProductionMode is passed on to the device action builder. setupForLogin supplies its
         * own productionMode field here, which only setupPublic assigns.
         */
        public void init(final PssVisit visit, final boolean isCentralManagementServer, final boolean isProductionMode) {
            this.canSeeUnassigned = visit.hasPermission(PssPermission.RECORDER_VIEW_UNASSIGNED);
            this.canSeeAllAssigned = visit.hasPermission(PssPermission.RECORDER_VIEW_ALL_ASSIGNED);
            // Seeing devices assigned to oneself needs an actual user. Seeing supervised devices
            // needs supervisees.
            this.canSeeAssignedToMe = visit.hasPermission(PssPermission.RECORDER_VIEW_OWN) && visit.hasPssUser();
            this.canSeeSupervised = visit.hasPermission(PssPermission.RECORDER_VIEW_SUPERVISED) && visit.hasSupervisees();
            // Remote devices and vehicles are listed only on a central management server, whatever
            // the permission.
            this.canSeeRemoteDevice = visit.hasPermission(PssPermission.RECORDER_VIEW_REMOTE) && isCentralManagementServer;
            this.canSeeRemoteVehicle = visit.hasPermission(PssPermission.VEHICLE_VIEW_REMOTE) && isCentralManagementServer;
            this.canSeeForgottenDevice = visit.hasPermission(PssPermission.RECORDER_VIEW_FORGOTTEN);
            this.canSeeForgottenVehicle = visit.hasPermission(PssPermission.VEHICLE_VIEW_FORGOTTEN);
            // Allocated devices are visible when any of the three assigned-device flags is set.
            this.canSeeAllocated = this.canSeeAllAssigned || this.canSeeAssignedToMe || this.canSeeSupervised;
            // The device area appears if any listing flag is true. For example, a visit with only
            // RECORDER_VIEW_UNASSIGNED still gets canSeeDevices true.
            this.canSeeDevices = this.canSeeAllAssigned || this.canSeeAssignedToMe || this.canSeeSupervised || this.canSeeUnassigned || this.canSeeAllocated;
            this.canBulkEditDevice = visit.hasPermission(PssPermission.RECORDER_BULK_EDIT);
            this.canBulkEditVehicle = visit.hasPermission(PssPermission.VEHICLE_BULK_EDIT);
            this.canNavigateToDeviceBootstrapQrCode = visit.hasPermission(PssPermission.RECORDER_CONFIGURE_WITH_QR_CODE);
            // Pre-assignment needs three things: at least one of the three assign-scope
            // permissions, at least one of the three manual-assign permissions, and
            // RECORDER_PRE_ASSIGN itself.
            this.canPreAssign = visit.hasAnyPermission(PssPermission.RECORDER_ASSIGN_ALL, PssPermission.RECORDER_ASSIGN_OWN, PssPermission.RECORDER_ASSIGN_SUPERVISED)
                    && visit.hasAnyPermission(PssPermission.RECORDER_MANUAL_ASSIGN_SINGLE, PssPermission.RECORDER_MANUAL_ASSIGN_PERMANENT, PssPermission.RECORDER_MANUAL_ASSIGN_ALLOCATE)
                    && visit.hasPermission(PssPermission.RECORDER_PRE_ASSIGN);
            // Device reports and live stats both follow the devices licence alone.
            this.showDeviceReports = PssOptionalFeature.hasDevices();
            this.showDeviceLiveStats = PssOptionalFeature.hasDevices();

            // All device actions possible for this visit are rendered into one code string for the
            // client.
            final DeviceAllowedActions deviceAllowedActions = DeviceAllowedActions.getAllPossible(visit, isProductionMode);
            this.allowedActions = deviceAllowedActions.asString();
        }
    }

    /**
     * Dock controller flags: view, manage and bulk edit permissions, plus the RTA options.
     */
    public static class StateDockControllersAdto {
        public boolean canSee;
        public boolean canManage;
        public boolean canBulkEdit;
        public boolean canSeeRta;
        public boolean canConfigureRta;
        public boolean canSeeFeedStrategy;

        public void init(final PssVisit visit, final boolean dockPreviewShowFeedStrategy) {
            canSee = visit.hasPermission(PssPermission.DOCK_CONTROLLERS_VIEW);
            canManage = visit.hasPermission(PssPermission.DOCK_CONTROLLERS_MANAGE);
            canBulkEdit = visit.hasPermission(PssPermission.DOCK_CONTROLLERS_BULK_EDIT);
            // RTA visibility follows the BAS licence alone. Configuring it needs that licence plus
            // the BAS settings edit permission.
            canSeeRta = PssOptionalFeature.hasBas();
            canConfigureRta = canSeeRta && visit.hasPermission(PssPermission.DOCK_CONTROLLER_BAS_SETTINGS_EDIT);
            // Copied from the dock preview setting passed to setupForLogin.
            this.canSeeFeedStrategy = dockPreviewShowFeedStrategy;
        }
    }

    /**
     * Mandatory flows forced at login. The fields are Boolean objects and stay null, not false,
     * unless a condition below sets them. The one exception is the user analytics flag, which can
     * be set to false.
     */
    public static class StateSpecialLoginModeAdto {

        public Boolean mandatoryTFASetup;
        public Boolean mandatoryInitialSetup;
        public Boolean mandatoryCCVaultPairing;
        public Boolean mandatoryMustUseLocalAddress;
        public Boolean anotherServerRunning;
        public String localAddressUrl;
        public String ccVaultDeviceId;
        public Boolean mandatoryElevation;
        public Boolean mandatoryAdminAnalyticsAgreement;
        public Boolean mandatoryUserAnalyticsAgreement;

        /**
         * Decodes the visit's special login mode bitmask, then works out the analytics agreement
         * prompts. The ccVaultDeviceId is only stored when the pairing bit is set.
         */
        public void init(final PssVisit visit, final SettingsController settingsController, final String ccVaultDeviceId) {
            // each bit of the special login mode enables one of the mandatory flows below
            final int specialLoginModeBitmask = visit.getSpecialLoginMode();
            // For example, a bitmask of 13 (8 + 4 + 1) sets mandatoryTFASetup,
            // mandatoryCCVaultPairing with the device id, and mandatoryMustUseLocalAddress. The 2,
            // 0x10 and 0x20 flags stay null. Each bit is tested independently, so the order of the
            // tests does not matter.
            if ((specialLoginModeBitmask & 1) != 0) {
                mandatoryTFASetup = true;
            }
            if ((specialLoginModeBitmask & 2) != 0) {
                mandatoryInitialSetup = true;
            }
            if ((specialLoginModeBitmask & 8) != 0) {
                mandatoryCCVaultPairing = true;
                this.ccVaultDeviceId = ccVaultDeviceId;
            }
            if ((specialLoginModeBitmask & 4) != 0) {
                final WebServerConfig wsc = settingsController.get().getWebServerConfig();
                final ListenAddressConfig lac = wsc.getDefaultListenAddressForFunction(WebServerConfig.AddressFunction.WEB);
                mandatoryMustUseLocalAddress = true;
                localAddressUrl = "http://localhost" + ":" + lac.port;
            }

            if ((specialLoginModeBitmask & 0x10) != 0) {
                mandatoryElevation = true;
            }

            if ((specialLoginModeBitmask & 0x20) != 0) {
                anotherServerRunning = true;
            }

            // Analytics prompts are only considered when analytics is enabled in settings and the
            // visit has a user. Otherwise both agreement flags stay null.
            if (settingsController.get().getPendoAnalyticsSettings().enabled && visit.hasPssUser()) {
                final AnalyticsEnrolmentState state = settingsController.get().getPendoAnalyticsSiteEnrolmentState();
                // The admin prompt needs four things: admin agreement required, the site enrolment
                // state still NotSpecified, an admin visit, and the permission to accept the
                // agreement.
                if (settingsController.get().getPendoAnalyticsSettings().adminAgreementRequired && state == AnalyticsEnrolmentState.NotSpecified) {
                    if (visit.isAdmin()) {
                        if (visit.hasPermission(PssPermission.PENDO_ANALYTICS_ACCEPT_AGREEMENT)) {
                            this.mandatoryAdminAnalyticsAgreement = true;
                        }
                    }
                }
                if (settingsController.get().getPendoAnalyticsSettings().userAgreementRequired) {
                    if (visit.getActualPssUser().getAnalyticsEnrolmentState() == AnalyticsEnrolmentState.NotSpecified) {
                        // Set only while this user's own enrolment state is NotSpecified. It is
                        // true when no admin agreement is required. When one is required, it is
                        // true only if the site state can gather data. For example, admin
                        // agreement required and site state NotSpecified gives false, assuming
                        // NotSpecified cannot gather data.
                        this.mandatoryUserAnalyticsAgreement = !settingsController.get().getPendoAnalyticsSettings().adminAgreementRequired || state.canGatherData();
                    }
                }
            }

        }
    }

    /**
     * Settings area flags. There is mostly one view flag and often one edit flag per settings
     * page, plus public address details and a few server-wide values.
     */
    public static class StateSettingsAdto {
        public boolean canSeeSites;
        public boolean canSeeGridStatus;
        public boolean canSeeGridConfig;
        public boolean canSeeAuditLog;
        public boolean canSeeSystemStatus;
        public boolean canSeeLiveStats;
        public boolean canSeeCentralManager;
        public boolean hasWebPublicAddress;
        public boolean hasDevicePublicAddress;
        public boolean hasCvmPublicAddress;
        public boolean hasEmapiPublicAddress;
        public String serverDevicePublicHost;
        public boolean serverDevicePublicSsl;
        public int serverDevicePublicPort;
        public WifiNetworkAdto templateWifiNetwork;
        /**
         * Filled from FileSpaceEncryptionKey.MAX_SUPPORTED_KEY_SIZE in init, so it is the same for
         * every visit.
         */
        public int maxCryptoKeySize;
        public boolean canExportFileSpaceKey;
        public boolean canSeePlatformChangeRequests;
        public boolean silosEnabled;
        public boolean canSeeNotifications;
        public TwoFactorAuthenticationType twoFactorAuthenticationType;
        public boolean objectStorageEnabled;
        public boolean gcpStorageEnabled;
        public boolean mediaSearchOnMapEnabled;
        public boolean elevationRequiresPassword;
        public TwoFactorAuthenticationType loginByEmailType;
        public String realmId;

        public boolean canSeeUsers;
        public boolean canSeeGroups;
        public boolean canCreateUsers;
        public boolean canCreateGroups;
        public boolean canReassignUsers;
        public boolean canSeeRoles;
        public boolean canEditRoles;
        public boolean canSeeSilos;
        public boolean canEditSilos;
        public boolean canSeeTwoFactorAuthentication;
        public boolean canEditTwoFactorAuthentication;
        public boolean canExportUsersAndGroups;
        public boolean canImportUsersAndGroups;
        public boolean canSeeLoginSettings;
        public boolean canSeeVideoList;
        public boolean canSeeMessages;
        public boolean canEditMessages;
        public boolean canSeeThemeResources;
        public boolean canEditThemeResources;
        public boolean canSeePlayer;
        public boolean canSeeLanguage;
        public boolean canSeeMaps;
        public boolean canSeeThumbnailSettings;
        public boolean canSeeIncidentUiSettings;
        public boolean canSeeOpenApiResources;
        public boolean canSeeApiKeyBearerSettings;
        public boolean showExperimentalUi;
        public boolean enableWgRemoteRecord;
        public boolean canSeeTvm;
        public boolean canSeeFirmwareSettings;
        public boolean canSeeDeviceImages;
        public boolean canEditDeviceImages;
        public boolean canSeeVehicleImages;
        public boolean canEditVehicleImages;
        public boolean canSeeDockControllerImages;
        public boolean canEditDockControllerImages;
        public boolean canSeeEdgeControllerImages;
        public boolean canEditEdgeControllerImages;
        public DeviceProfileFamily defaultDeviceProfileFamily;
        public boolean canSeeDeviceSettings;
        public boolean canSeeDeviceTimecodeTrackSettings;
        public boolean canSeeDockControllerSettings;
        public boolean canSeeDeviceProfiles;
        public boolean canImportDeviceProfiles;
        public boolean canEditDeviceProfiles;
        public boolean canSeeAccessControlKeyManagement;
        public boolean canEditAccessControlKeyManagement;
        public boolean canSeeDeviceCaCerts;
        public boolean canEditDeviceCaCerts;
        public int vmCertificateDefaultExpiryDays;
        public boolean canSeeDeviceSecurity;
        public boolean canSeeRfidSettings;
        public boolean canImportRemoteCertificate;
        public boolean canSeeStreaming;
        public boolean canSeeWifiProfiles;
        public boolean canEditWifiProfiles;
        public boolean canImportWifiProfiles;
        public boolean canSeeVehicleNetworkProfiles;
        public boolean canEditVehicleNetworkProfiles;
        public boolean canImportVehicleNetworkProfiles;
        public boolean canSeeApns;
        public boolean canEditApns;
        public boolean canSeeBandwidthRules;
        public boolean canEditBandwidthRules;
        public boolean canSeeAutoFetch;
        public boolean canSeeConfigurationReplication;
        public boolean canSeeSiteManager;
        public boolean canSeeClearance;
        public boolean canSeeStreamingServer;
        public boolean canSeeEmailProperties;
        public boolean canSeeDeletionPolicy;
        public boolean canSeeIncidentExports;
        public boolean canSeeFileExports;
        public boolean canSeeAutoIncidentCreation;
        public boolean canSeePasswordComplexity;
        public boolean canEditPasswordComplexity;
        public boolean canSeeReports;
        public boolean canSeeUserDefinedFields;
        public boolean canEditUserDefinedFields;
        public boolean canImportUserDefinedFields;
        public boolean canImportUserDefinedMediaFields;
        public boolean canSeeUserDefinedMediaFields;
        public boolean canEditUserDefinedMediaFields;
        public boolean isCCEVaultEnabled;
        public boolean canCreateUserDefinedMediaFields;
        public boolean canSeeUserDefinedPlaybackReasonFields;
        public boolean canEditUserDefinedPlaybackReasonFields;
        public boolean canSeeUserDefinedShareReasonFields;
        public boolean canEditUserDefinedShareReasonFields;
        public boolean canSeeUserDefinedAccessReasonFields;
        public boolean canEditUserDefinedAccessReasonFields;
        public boolean canSeeImportProfile;
        public boolean canEditImportProfile;
        public boolean canImportImportProfile;
        public boolean canSeeAntivirusPolicy;
        public boolean canSeeSharingPolicy;
        public boolean canSeePlaybackPolicy;
        public boolean canSeeUserDefinedCCVaultFields;
        public boolean canSeeMobileAppSettings;
        public boolean canSeeAIRedactionSettings;
        public boolean canSeeApiKeyManagement;
        public boolean canEditApiKeyManagement;
        public boolean canSeeUserImportToolSettings;
        public boolean canEditUserImportToolSettings;
        public int videosScheduledDeletedInSecs;
        public boolean canSeeCryptography;
        public boolean canSeeTrustedTimestampCertificatePolicy;
        public boolean canEditTrustedTimestampCertificatePolicy;
        public boolean canEditMsiPortalSettings;
        public boolean canSeePendoAnalyticsSettings;
        public boolean canEditPendoAnalyticsSettings;
        public boolean canSeeStorage;
        public boolean canEditStorage;
        public boolean canSeeWebServer;
        public boolean canEditWebServer;
        public boolean canSeeBackups;
        public boolean canInitiateImmediateBackup;
        public boolean canSeeLicences;
        public boolean canEditLicences;
        public boolean canSeeServerControls;
        public boolean canSeeAdvancedSettingsFile;
        public boolean canSeeSystemTimeZoneSettings;
        public boolean canSeeHealthCheckButton;
        public boolean canSeeImportExportConfig;
        public boolean canEditImportExportConfig;
        public boolean canSeeLicenceBreachWarnings;
        public boolean canSeeVmaCerts;
        public boolean canEditVmaCerts;
        public boolean canSeeClientServerCertificateAuth;
        public boolean canSeeServerTrustAnchors;
        public boolean canEditServerTrustAnchors;
        public boolean canSeeClientTrustAnchors;
        public boolean canEditClientTrustAnchors;
        public boolean canSeeComputerAnalysisSettings;
        public boolean canSeeAbout;
        public boolean canSeeAuthenticationSettings;
        public boolean canSeeCCVaultV2Config;
        public boolean canSeeCCAwareConfig;
        public boolean canSeeSelfServiceSettings;
        public boolean canImportSelfServiceSettings;
        public boolean canSeeDeviceUsbTransfer;
        public boolean chunkUploadsEnabled;
        public int maxConcurrentChunkUploads;
        public String offloadDefaultsIdentifier;


        /**
         * Derives every settings flag from the visit, the settings controller and the values
         * setupForLogin passes in. A few lines read flags assigned earlier in this same method, so
         * their relative order must be kept.
         */
        public void init(final PssVisit visit, final SettingsController settings, final boolean liveStatsEnabled, final boolean hasPlatformInfo, final boolean isCentralManagementServer, final TwoFactorAuthenticationType twoFactorAuthenticationType, final boolean canSeeHealthCheckButton, final boolean canIntegrateUserImportTool, final TwoFactorAuthenticationType loginByEmailType, final int vmCertificateDefaultExpiryDays, final boolean isCCVaultEnabled, final boolean canImportRemoteCertificate, final boolean vmaSecurityModeEnabled) {
            // A single Settings snapshot is taken and reused for the preview feature, device
            // profile, web server and init settings reads below.
            final Settings s = settings.get();
            // Users and groups are visible with either the supervised-scope or the all-scope view
            // permission.
            this.canSeeUsers = visit.hasPermission(PssPermission.USER_VIEW_SUPERVISED) || visit.hasPermission(PssPermission.USER_VIEW_ALL);
            this.canSeeGroups = visit.hasPermission(PssPermission.USER_GROUP_VIEW_SUPERVISED) || visit.hasPermission(PssPermission.USER_GROUP_VIEW_ALL);
            this.canCreateUsers = visit.hasPermission(PssPermission.USER_CREATE);
            this.canCreateGroups = visit.hasPermission(PssPermission.USER_GROUP_CREATE);
            this.canReassignUsers = visit.hasPermission(PssPermission.USER_REASSIGN);
            this.canSeeRoles = visit.hasPermission(PssPermission.ROLES_VIEW);
            this.canEditRoles = visit.hasPermission(PssPermission.ROLES_EDIT);
            // Silo viewing and editing both need the silos licence as well as their own
            // permission.
            this.canSeeSilos = PssOptionalFeature.hasSilos() && visit.hasPermission(PssPermission.SILOS_VIEW);
            this.canEditSilos = PssOptionalFeature.hasSilos() && visit.hasPermission(PssPermission.SILOS_EDIT);
            this.canSeeTwoFactorAuthentication = visit.hasPermission(PssPermission.TWO_FACTOR_AUTHENTICATION_SETTINGS_VIEW);
            this.canEditTwoFactorAuthentication = visit.hasPermission(PssPermission.TWO_FACTOR_AUTHENTICATION_SETTINGS_EDIT);
            // The user import tool settings need the caller's canIntegrateUserImportTool flag, the
            // user import tool licence and a permission. Importing users and groups needs only the
            // flag and its permission, not the licence.
            this.canSeeUserImportToolSettings = canIntegrateUserImportTool && PssOptionalFeature.hasUserImportTool() && visit.hasPermission(PssPermission.USER_IMPORT_TOOL_SETTINGS_VIEW);
            this.canEditUserImportToolSettings = canIntegrateUserImportTool && PssOptionalFeature.hasUserImportTool() && visit.hasPermission(PssPermission.USER_IMPORT_TOOL_SETTINGS_EDIT);
            this.canImportUsersAndGroups = canIntegrateUserImportTool && visit.hasPermission(PssPermission.USERS_GROUPS_IMPORT);
            this.canExportUsersAndGroups = visit.hasPermission(PssPermission.USERS_GROUPS_EXPORT);
            this.canSeeLoginSettings = visit.hasPermission(PssPermission.LOGIN_SETTINGS_VIEW);
            this.canSeeVideoList = visit.hasPermission(PssPermission.VIDEO_LIST_SETTINGS_VIEW);
            this.canSeeMessages = visit.hasPermission(PssPermission.MESSAGES_SETTINGS_VIEW);
            this.canEditMessages = visit.hasPermission(PssPermission.MESSAGES_SETTINGS_EDIT);
            this.canSeeThemeResources = visit.hasPermission(PssPermission.THEME_RESOURCES_VIEW);
            this.canEditThemeResources = visit.hasPermission(PssPermission.THEME_RESOURCES_EDIT);
            // The language page appears with either the language view permission or the audit log
            // language view permission.
            this.canSeeLanguage = visit.hasAnyPermission(PssPermission.LANGUAGE_VIEW, PssPermission.AUDIT_LOG_LANGUAGE_VIEW);
            this.canSeeMaps = visit.hasPermission(PssPermission.MAPS_SETTINGS_VIEW);
            this.canSeeThumbnailSettings = visit.hasPermission(PssPermission.THUMBNAIL_VIEW);
            this.canSeeIncidentUiSettings = visit.hasPermission(PssPermission.INCIDENT_UI_SETTINGS_VIEW);
            this.canSeeOpenApiResources = visit.hasPermission(PssPermission.OPENAPI_ACCESS);
            // These two values come from the preview feature settings and are the same for every
            // visit.
            this.showExperimentalUi = s.getPreviewFeatureSettings().enableExperimentalUi;
            this.enableWgRemoteRecord = s.getPreviewFeatureSettings().enableWgRemoteRecord;
            this.canSeeTvm = PssOptionalFeature.hasTvm() && visit.hasPermission(PssPermission.TVM_SETTINGS_VIEW);
            this.canSeeFirmwareSettings = visit.hasPermission(PssPermission.DEVICE_FIRMWARE_SETTINGS_VIEW);
            this.canSeeDeviceImages = visit.hasPermission(PssPermission.DEVICE_IMAGES_VIEW);
            this.canEditDeviceImages = visit.hasPermission(PssPermission.DEVICE_IMAGES_EDIT);
            this.canSeeVehicleImages = visit.hasPermission(PssPermission.VEHICLE_IMAGES_VIEW);
            this.canEditVehicleImages = visit.hasPermission(PssPermission.VEHICLE_IMAGES_EDIT);
            this.canSeeDockControllerImages = visit.hasPermission(PssPermission.DOCK_CONTROLLER_IMAGES_VIEW);
            this.canEditDockControllerImages = visit.hasPermission(PssPermission.DOCK_CONTROLLER_IMAGES_EDIT);
            // Edge controller images are only offered on a central management server.
            this.canSeeEdgeControllerImages = isCentralManagementServer && visit.hasPermission(PssPermission.EDGE_CONTROLLER_IMAGES_VIEW);
            this.canEditEdgeControllerImages = isCentralManagementServer && visit.hasPermission(PssPermission.EDGE_CONTROLLER_IMAGES_EDIT);
            this.defaultDeviceProfileFamily = s.getDefaultDeviceProfileFamily();
            this.canSeeDeviceSettings = visit.hasPermission(PssPermission.DEVICE_SETTINGS_VIEW);
            this.canSeeDeviceTimecodeTrackSettings = visit.hasPermission(PssPermission.DEVICE_TIMECODE_TRACK_VIEW);
            this.canSeeDockControllerSettings = visit.hasPermission(PssPermission.DOCK_CONTROLLER_SETTINGS_VIEW);
            this.canSeeDeviceProfiles = visit.hasPermission(PssPermission.DEVICE_PROFILES_VIEW);
            this.canImportDeviceProfiles = visit.hasPermission(PssPermission.DEVICE_PROFILE_IMPORT);
            this.canEditDeviceProfiles = visit.hasPermission(PssPermission.DEVICE_PROFILES_EDIT);
            this.canSeeAccessControlKeyManagement = visit.hasPermission(PssPermission.ACCESSKEY_VIEW);
            this.canEditAccessControlKeyManagement = visit.hasPermission(PssPermission.ACCESSKEY_EDIT);
            this.canSeeDeviceCaCerts = visit.hasPermission(PssPermission.FOOTAGE_SIGNING_CERTIFICATE_AUTHORITIES_VIEW);
            this.canEditDeviceCaCerts = visit.hasPermission(PssPermission.FOOTAGE_SIGNING_CERTIFICATE_AUTHORITIES_EDIT);
            this.vmCertificateDefaultExpiryDays = vmCertificateDefaultExpiryDays;
            // Uses DEVICE_SETTINGS_VIEW, the same permission as canSeeDeviceSettings above, so the
            // two flags are computed from one permission.
            this.canSeeDeviceSecurity = visit.hasPermission(PssPermission.DEVICE_SETTINGS_VIEW);
            this.canSeeRfidSettings = visit.hasPermission(PssPermission.RFID_SETTINGS_VIEW);
            this.canImportRemoteCertificate = canImportRemoteCertificate;
            // Streaming settings appear when either the RTSP server is enabled in settings or
            // streaming is licensed, and the visit holds the view permission.
            this.canSeeStreaming = (settings.isRtspServerEnabled() || PssOptionalFeature.hasStreaming()) && visit.hasPermission(PssPermission.STREAMING_SETTINGS_VIEW);
            this.canSeeWifiProfiles = visit.hasPermission(PssPermission.WIFI_PROFILES_VIEW);
            this.canEditWifiProfiles = visit.hasPermission(PssPermission.WIFI_PROFILES_EDIT);
            this.canImportWifiProfiles = visit.hasPermission(PssPermission.WIFI_PROFILE_IMPORT);
            this.canSeeVehicleNetworkProfiles = visit.hasPermission(PssPermission.VEHICLE_NETWORK_PROFILES_VIEW);
            this.canEditVehicleNetworkProfiles = visit.hasPermission(PssPermission.VEHICLE_NETWORK_PROFILES_EDIT);
            this.canImportVehicleNetworkProfiles = visit.hasPermission(PssPermission.VEHICLE_NETWORK_PROFILE_IMPORT);
            this.canSeeApns = visit.hasPermission(PssPermission.APN_VIEW);
            this.canEditApns = visit.hasPermission(PssPermission.APN_EDIT);
            this.canSeeBandwidthRules = visit.hasPermission(PssPermission.BANDWIDTH_RULES_VIEW);
            this.canEditBandwidthRules = visit.hasPermission(PssPermission.BANDWIDTH_RULES_EDIT);
            // Auto fetch and configuration replication are central-manager-only pages.
            this.canSeeAutoFetch = isCentralManagementServer && visit.hasPermission(PssPermission.AUTO_FETCH_SETTINGS_VIEW);
            this.canSeeConfigurationReplication = isCentralManagementServer && visit.hasPermission(PssPermission.CONFIGURATION_REPLICATION_SETTINGS_VIEW);
            this.canSeeSiteManager = visit.hasPermission(PssPermission.SITE_MANAGER_SETTINGS_VIEW);
            this.canSeeClearance = visit.hasPermission(PssPermission.CLEARANCE_SETTINGS_VIEW);
            this.canSeeStreamingServer = visit.hasPermission(PssPermission.STREAMING_SERVER_VIEW);
            // Email properties need the notification licence as well as the permission.
            this.canSeeEmailProperties = PssOptionalFeature.hasNotification() && visit.hasPermission(PssPermission.EMAIL_PROPERTIES_VIEW);
            this.canSeeDeletionPolicy = visit.hasPermission(PssPermission.DELETION_POLICY_VIEW);
            this.canSeeIncidentExports = visit.hasPermission(PssPermission.INCIDENT_EXPORTS_SETTINGS_VIEW);
            this.canSeeFileExports = visit.hasPermission(PssPermission.FILE_EXPORTS_SETTINGS_VIEW);
            // Auto incident creation needs both the media properties and the incidents licences
            // plus the permission.
            this.canSeeAutoIncidentCreation = PssOptionalFeature.hasMediaProps() && PssOptionalFeature.hasIncidents() && visit.hasPermission(PssPermission.AUTO_INCIDENT_CREATION_SETTINGS_VIEW);
            this.canSeePasswordComplexity = visit.hasPermission(PssPermission.PASSWORD_COMPLEXITY_VIEW);
            this.canEditPasswordComplexity = visit.hasPermission(PssPermission.PASSWORD_COMPLEXITY_EDIT);
            this.canSeeReports = visit.hasPermission(PssPermission.REPORTS_SETTINGS_VIEW);
            // Incident user-defined fields are gated by the incidents licence. The two import
            // flags below use only the edit permission.
            this.canSeeUserDefinedFields = PssOptionalFeature.hasIncidents() && visit.hasPermission(PssPermission.USER_DEFINED_FIELDS_CONFIG_VIEW);
            this.canEditUserDefinedFields = PssOptionalFeature.hasIncidents() && visit.hasPermission(PssPermission.USER_DEFINED_FIELDS_CONFIG_EDIT);
            this.canImportUserDefinedFields = visit.hasPermission(PssPermission.USER_DEFINED_FIELDS_CONFIG_EDIT);
            this.canImportUserDefinedMediaFields = visit.hasPermission(PssPermission.USER_DEFINED_FIELDS_CONFIG_EDIT);
            this.canSeeUserDefinedMediaFields = visit.hasPermission(PssPermission.USER_DEFINED_FIELDS_CONFIG_VIEW);
            this.canEditUserDefinedMediaFields = visit.hasPermission(PssPermission.USER_DEFINED_FIELDS_CONFIG_EDIT);
            this.isCCEVaultEnabled = isCCVaultEnabled;
            // Creating media fields needs the media properties licence and the edit permission,
            // and is turned off whenever the CC vault is enabled.
            this.canCreateUserDefinedMediaFields = PssOptionalFeature.hasMediaProps() && visit.hasPermission(PssPermission.USER_DEFINED_FIELDS_CONFIG_EDIT) && !isCCVaultEnabled;
            this.canSeeUserDefinedPlaybackReasonFields = visit.hasPermission(PssPermission.USER_DEFINED_FIELDS_CONFIG_VIEW);
            this.canEditUserDefinedPlaybackReasonFields = visit.hasPermission(PssPermission.USER_DEFINED_FIELDS_CONFIG_EDIT);
            this.canSeeUserDefinedShareReasonFields = visit.hasPermission(PssPermission.USER_DEFINED_FIELDS_CONFIG_VIEW);
            this.canEditUserDefinedShareReasonFields = visit.hasPermission(PssPermission.USER_DEFINED_FIELDS_CONFIG_EDIT);
            this.canSeeUserDefinedAccessReasonFields = visit.hasPermission(PssPermission.USER_DEFINED_FIELDS_CONFIG_VIEW);
            this.canEditUserDefinedAccessReasonFields = visit.hasPermission(PssPermission.USER_DEFINED_FIELDS_CONFIG_EDIT);
            this.canSeeImportProfile = visit.hasPermission(PssPermission.IMPORT_PROFILE_VIEW);
            this.canEditImportProfile = visit.hasPermission(PssPermission.IMPORT_PROFILE_EDIT);
            this.canImportImportProfile = visit.hasPermission(PssPermission.IMPORT_PROFILE_IMPORT);
            // The antivirus policy page appears when either antivirus is licensed or the OPSWAT
            // option is enabled in settings, and the visit has the view permission.
            this.canSeeAntivirusPolicy = (PssOptionalFeature.hasAntivirus() || settings.getAntivirusPolicySettings().opswatEnabled) && visit.hasPermission(PssPermission.ANTIVIRUS_POLICY_VIEW);
            this.canSeeSharingPolicy = visit.hasPermission(PssPermission.SHARING_POLICY_VIEW);
            this.canSeePlaybackPolicy = visit.hasPermission(PssPermission.PLAYBACK_POLICY_SETTINGS_VIEW);
            // Assigned false regardless of permissions or settings.
            this.canSeeUserDefinedCCVaultFields = false;
            this.canSeeMobileAppSettings = visit.hasPermission(PssPermission.MOBILE_APP_SETTINGS_VIEW);
            this.canSeeAIRedactionSettings = visit.hasPermission(PssPermission.AI_REDACTION_SETTINGS_VIEW);
            this.canSeeApiKeyManagement = visit.hasPermission(PssPermission.API_KEY_MANAGEMENT_VIEW);
            this.canEditApiKeyManagement = visit.hasPermission(PssPermission.API_KEY_MANAGEMENT_EDIT);
            // Read from the settings controller and passed to the client as a number of seconds.
            this.videosScheduledDeletedInSecs = settings.getVideosScheduledDeletedInSecs();
            this.canSeeApiKeyBearerSettings = visit.hasPermission(PssPermission.API_KEY_BEARER_SETTINGS_VIEW);
            this.canSeeCryptography = visit.hasPermission(PssPermission.CRYPTOGRAPHY_SETTINGS_VIEW);
            this.canSeeTrustedTimestampCertificatePolicy = visit.hasPermission(PssPermission.TRUSTED_TIMESTAMP_CA_POLICY_VIEW);
            this.canEditTrustedTimestampCertificatePolicy = visit.hasPermission(PssPermission.TRUSTED_TIMESTAMP_CA_POLICY_EDIT);
            this.canEditMsiPortalSettings = visit.hasPermission(PssPermission.MSI_PORTAL_SETTINGS_EDIT);
            // Both analytics settings flags need the analytics licence as well as their own
            // permission.
            this.canSeePendoAnalyticsSettings = PssOptionalFeature.hasPendoAnalytics() && visit.hasPermission(PssPermission.PENDO_ANALYTICS_SETTINGS_VIEW);
            this.canEditPendoAnalyticsSettings = PssOptionalFeature.hasPendoAnalytics() && visit.hasPermission(PssPermission.PENDO_ANALYTICS_SETTINGS_EDIT);
            this.canSeeStorage = visit.hasPermission(PssPermission.STORAGE_CONFIG_VIEW);
            this.canEditStorage = visit.hasPermission(PssPermission.STORAGE_CONFIG_EDIT);
            this.canSeeWebServer = visit.hasPermission(PssPermission.WEB_SERVER_SETTINGS_VIEW);
            this.canEditWebServer = visit.hasPermission(PssPermission.WEB_SERVER_SETTINGS_EDIT);
            this.canSeeBackups = visit.hasPermission(PssPermission.BACKUPS_SETTINGS_VIEW);
            this.canInitiateImmediateBackup = visit.hasPermission(PssPermission.BACKUPS_SETTINGS_INITIATE);
            this.canSeeLicences = visit.hasPermission(PssPermission.LICENCES_VIEW);
            this.canEditLicences = visit.hasPermission(PssPermission.LICENCES_EDIT);
            this.canSeeAdvancedSettingsFile = visit.hasPermission(PssPermission.ADVANCED_SETTINGS_FILE_VIEW);
            this.canSeeSystemTimeZoneSettings = visit.hasPermission(PssPermission.SYSTEM_TIME_ZONE_VIEW);
            // Server controls appear with either the restart permission or the permission to
            // submit platform change requests.
            this.canSeeServerControls = visit.hasPermission(PssPermission.SERVER_RESTART)
                    || visit.hasPermission(PssPermission.PLATFORM_CHANGE_REQUEST_SUBMIT);
            this.canSeeHealthCheckButton = canSeeHealthCheckButton;
            this.canSeeLicenceBreachWarnings = visit.hasPermission(PssPermission.DASHBOARD_NOTIFICATION_LICENCE_BREACH);
            // The site list needs a central management server and the VDS site list permission.
            this.canSeeSites = isCentralManagementServer && visit.hasPermission(PssPermission.VDS_SITE_LIST);
            this.canSeeGridStatus = visit.hasPermission(PssPermission.GRID_STATUS_VIEW);
            this.canSeeGridConfig = visit.hasPermission(PssPermission.GRID_CONFIG_VIEW);
            this.canSeeAuditLog = visit.hasPermission(PssPermission.AUDIT_VIEW_ALL);
            // Any one of the view, import or export permissions is enough to see the import/export
            // page. Editing needs its own permission.
            this.canSeeImportExportConfig = visit.hasPermission(PssPermission.IMPORT_EXPORT_CONFIG_VIEW)
                    || visit.hasPermission(PssPermission.IMPORT_EXPORT_CONFIG_IMPORT)
                    || visit.hasPermission(PssPermission.IMPORT_EXPORT_CONFIG_EXPORT);
            this.canEditImportExportConfig = visit.hasPermission(PssPermission.IMPORT_EXPORT_CONFIG_EDIT);
            // Only assigned when VMA security mode is enabled. Otherwise the flag keeps its
            // initial false on a freshly created section.
            if (vmaSecurityModeEnabled) {
                this.canSeeClientServerCertificateAuth = visit.hasPermission(PssPermission.VMA_CONFIGURATION_VIEW);
            }
            this.canSeeVmaCerts = visit.hasPermission(PssPermission.VMA_CERTIFICATE_AUTHORITIES_VIEW);
            this.canEditVmaCerts = visit.hasPermission(PssPermission.VMA_CERTIFICATE_AUTHORITIES_EDIT);
            this.canSeeServerTrustAnchors = visit.hasPermission(PssPermission.SERVER_TRUST_ANCHOR_VIEW);
            this.canEditServerTrustAnchors = visit.hasPermission(PssPermission.SERVER_TRUST_ANCHOR_EDIT);
            this.canSeeClientTrustAnchors = visit.hasPermission(PssPermission.CLIENT_TRUST_ANCHOR_VIEW);
            this.canEditClientTrustAnchors = visit.hasPermission(PssPermission.CLIENT_TRUST_ANCHOR_EDIT);
            // && binds tighter than ||, so this is: permission AND ((settings non-null AND
            // enabled) OR assisted redaction licensed). The null check stops the enabled read from
            // throwing when there are no computer analysis settings.
            this.canSeeComputerAnalysisSettings = visit.hasPermission(PssPermission.COMPUTER_ANALYSIS_SETTINGS_VIEW)
                    && ((settings.getComputerAnalysisSettings() != null && settings.getComputerAnalysisSettings().enabled
                    || PssOptionalFeature.hasAssistedRedaction()));
            this.canSeeAbout = visit.hasPermission(PssPermission.ABOUT_LEGAL_VIEW);
            this.canSeeAuthenticationSettings = visit.hasPermission(PssPermission.AUTHENTICATION_SETTINGS_VIEW);
            // Same shape as the computer analysis check: permission AND ((v2 config non-null AND
            // enabled) OR CC evidence recordings licensed).
            this.canSeeCCVaultV2Config = visit.hasPermission(PssPermission.CC_CONFIG_SETTINGS_VIEW) && ((settings.getCcVaultV2Config() != null && settings.getCcVaultV2Config().enabled
                    || PssOptionalFeature.hasCCEvidenceRecordings()));
            // Shares the CC config view permission with the v2 config flag. The enabled check on
            // the aware config is delegated to CCAwareConfig.isEnabled.
            this.canSeeCCAwareConfig = visit.hasPermission(PssPermission.CC_CONFIG_SETTINGS_VIEW) && ((CCAwareConfig.isEnabled(settings.getCcAwareConfig()) || PssOptionalFeature.hasCCAware()));
            // Self-service view and import both need the notification and self-service licences as
            // well as their own permission.
            this.canSeeSelfServiceSettings = visit.hasPermission(PssPermission.SELF_SERVICE_SETTINGS_VIEW) && PssOptionalFeature.hasNotification() && PssOptionalFeature.hasSelfService();
            this.canImportSelfServiceSettings = visit.hasPermission(PssPermission.SELF_SERVICE_SETTINGS_IMPORT) && PssOptionalFeature.hasNotification() && PssOptionalFeature.hasSelfService();
            this.canSeeDeviceUsbTransfer = visit.hasPermission(PssPermission.USB_TRANSFER_SETTINGS_VIEW);

            // Without a device public address the host, SSL and port fields keep their defaults:
            // null, false and 0. hasDevicePublicAddress stays false.
            final PublicAddressConfig devicePublicAddress = s.getWebServerConfig().getDevicePublicAddress();
            if (devicePublicAddress != null) {
                // The configured address is parsed into host, SSL flag and port, which are copied
                // into three separate fields for the client.
                final ServerAddress publicServerAddress = devicePublicAddress.parse();
                this.hasDevicePublicAddress = true;
                this.serverDevicePublicHost = publicServerAddress.host;
                this.serverDevicePublicSsl = publicServerAddress.useSsl;
                this.serverDevicePublicPort = publicServerAddress.port;
            }
            // The web and CVM addresses are flags for non-null values. The EMAPI flag is true when
            // the list of EMAPI-only addresses is non-empty.
            this.hasWebPublicAddress = s.getWebServerConfig().getWebPublicAddress() != null;
            this.hasCvmPublicAddress = s.getWebServerConfig().getCvmPublicAddress() != null;
            this.hasEmapiPublicAddress = !s.getWebServerConfig().getEmapiOnlyPublicAddresses().isEmpty();

            this.canSeeSystemStatus = visit.hasPermission(PssPermission.SYSTEM_STATUS_VIEW);
            // Live stats need the caller's liveStatsEnabled flag and the view permission.
            this.canSeeLiveStats = liveStatsEnabled && visit.hasPermission(PssPermission.VIEW_LIVE_STATS);
            // Built from a new WifiNetwork and a new WifiNetworkBehaviour, so the client gets a
            // network object holding constructor defaults.
            this.templateWifiNetwork = new WifiNetworkAdto(new WifiNetwork(), new WifiNetworkBehaviour(), true);
            this.maxCryptoKeySize = FileSpaceEncryptionKey.MAX_SUPPORTED_KEY_SIZE;
            this.canExportFileSpaceKey = visit.hasPermission(PssPermission.FILESPACE_EXPORT_KEY);
            // hasPlatformInfo is true when setupForLogin received a non-null PlatformInfo. Without
            // it, platform change requests stay hidden even with the permission.
            this.canSeePlatformChangeRequests = hasPlatformInfo && visit.hasPermission(PssPermission.PLATFORM_CHANGE_REQUEST_SUBMIT);
            // Reads canSeeWebServer, which was assigned earlier in this method. If that assignment
            // moved below this line, this flag would always be false. It also needs either central
            // manager mode or the central manager licence.
            this.canSeeCentralManager = canSeeWebServer && (settings.isCentralManager() || PssOptionalFeature.hasCentralManager());
            this.silosEnabled = PssOptionalFeature.hasSilos();
            this.canSeeNotifications = PssOptionalFeature.hasNotification();
            this.twoFactorAuthenticationType = twoFactorAuthenticationType;
            this.loginByEmailType = loginByEmailType;
            this.objectStorageEnabled = PssOptionalFeature.hasObjectStorage();
            this.gcpStorageEnabled = s.getPreviewFeatureSettings().enableGcpStorage;
            this.mediaSearchOnMapEnabled = s.getPreviewFeatureSettings().enableMediaSearchOnMap;
            // Passed through from the settings controller's escalation setting under the
            // client-facing name elevationRequiresPassword.
            this.elevationRequiresPassword = settings.getEscalationRequiresPassword();
            this.realmId = visit.getRealmId();

            // The attachment chunk upload values from InitSettings. They are separate from the
            // asset import chunk values in StateAssetImportsAdto.
            this.chunkUploadsEnabled = s.getInitSettings().getAttachmentChunkUploadEnabled();
            this.maxConcurrentChunkUploads = s.getInitSettings().geAttachmentMaxConcurrentChunkUploads();

            this.offloadDefaultsIdentifier = settings.getOffloadDefaultsIdentifier();
        }
    }

    /**
     * Server and product facts for the client. A few of them are available before login through
     * initPublic, and the rest are filled by init.
     */
    public static class StateSystemInfoAdto {
        public String appName;
        public String appVersion;
        public String databaseFingerprint;
        public String copyrightNotice;
        public String locale;
        public List<PssOptionalFeature> licensedFeatures;
        public boolean isConnectToServer;
        public boolean isCentralVideoManager;
        public boolean isUsingExternalDatabase;
        public boolean sqlServer;
        public boolean externalPostgresServer;
        public boolean isArch64;
        public String osName;
        public long maxMemory;
        public String serverDateTime;
        public boolean isGridCore;
        public boolean isSandboxingEnabled;

        /**
         * Starts with the product name, empty version and fingerprint strings, and an empty
         * feature list that init later appends to.
         */
        public StateSystemInfoAdto() {
            this.appName = Brand.getProductName();
            this.appVersion = "";
            this.databaseFingerprint = "";
            this.licensedFeatures = new ArrayList<>();
        }

        /**
         * Called by setupPublic before login. It reads isUsingExternalDatabase, which setupPublic
         * assigns on the line before this call.
         */
        public void initPublic(final PssVisit visit) {
            // A null session locale becomes "UNSET". Otherwise the locale is followed by the
            // bundle's language name in the JVM default locale, for example "de (German)".
            if (visit.getLocale() == null) {
                locale = "UNSET";
            } else {
                locale = visit.getLocale() + " (" + visit.getClientBundle().getLocale().getDisplayLanguage() + ")";
            }
            this.sqlServer = DatabaseType.get() == DatabaseType.SQLSERVER;
            // Depends on isUsingExternalDatabase already being set. If that field were still
            // false, an external Postgres server would be reported as false. The value set later
            // by init does not recompute this flag.
            this.externalPostgresServer = this.isUsingExternalDatabase && DatabaseType.get() == DatabaseType.POSTGRES;
            this.copyrightNotice = Version.getCopyrightNotice(visit.getClientBundle());
        }

        public void init(final PssVisit visit, final String databaseFingerprint, final VdsSettings vdsSettings, final boolean isCentralManagementServer,
                         final boolean isUsingExternalDatabase, final boolean isGridCore) {
            // Logged-in visits get the version description. Anonymous visits get null, which
            // replaces the empty default.
            this.appVersion = visit.isLoggedIn() ? Version.desc(null) : null;
            this.databaseFingerprint = databaseFingerprint;
            // addAll appends rather than replaces, so calling init twice on the same object would
            // list each enabled feature twice.
            this.licensedFeatures.addAll(PssOptionalFeature.getEnabledFeaturesList());
            this.isSandboxingEnabled = Sandbox.isSandboxingEnabled();
            this.isConnectToServer = vdsSettings.vdsConnectToServer();
            this.isCentralVideoManager = isCentralManagementServer;
            this.isUsingExternalDatabase = isUsingExternalDatabase;
            this.isArch64 = OsUtil.IS_ARCH_64;
            this.osName = OsUtil.OS_NAME;
            this.maxMemory = OsUtil.MAXIMUM_MEMORY_MB;
            // A new formatter is built on each call. The pattern gives date and time, a numeric
            // zone offset such as +0000, then the short zone name.
            this.serverDateTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ zz")).format(DateUtil.getNow());
            this.isGridCore = isGridCore;
        }
    }

    /**
     * Set by setupPublic to whether the visit has an actual user, not from a separate logged-in
     * check.
     */
    public boolean loggedIn;
    public boolean showHelp;
    public List<String> availableHelpLocales;
    public List<LocaleAdto> localeList;
    public UserNameAdto user;
    public StickyLoginStatusAdto.AutoLoginMode autoLogin;
    public String localAddressUrl;
    public String csrfToken;

    public boolean canChangeDisplayName;
    public String anonymousAccessRedirectPath;
    public boolean canSeeVerificationStatus;

    public SiloAdto silo;
    public boolean cvmPassthroughAuth;

    public Date previousLoginDate;
    public boolean canChangePassword;
    public boolean canViewUserWifiNetworks;
    public boolean canEditUserWifiNetworks;
    public boolean canProvisionMobileAppToSelf;
    public boolean canProvisionMobileApp;
    public boolean canProvisionCompanionApp;
    public boolean canDownloadAllWorkerLogs;
    public boolean canDownloadLogs;
    public boolean canDownloadAuditPdfLogs;
    public boolean canUsePendoAnalytics;
    public boolean canSeeAnalyticsUserEnrolmentState;
    public boolean canEditAnalyticsUserEnrolmentState;
    public AnalyticsEnrolmentState analyticsEnrolmentState;
    public boolean canSeeSearchByAnalyticsTrackingId;

    public boolean canProvisionVehicle;
    public boolean canSeeVehicle;

    /**
     * All sections exist from construction. A section whose init is never called keeps its default
     * false flags and empty strings.
     */
    public StateSystemInfoAdto systemInfo = new StateSystemInfoAdto();
    public StateDashboardAdto dashboard = new StateDashboardAdto();
    public StateVideosAdto videos = new StateVideosAdto();
    public StateIncidentsAdto incidents = new StateIncidentsAdto();
    public StateExportsAdto exports = new StateExportsAdto();
    public StateCompAnalysesAdto compAnalyses = new StateCompAnalysesAdto();
    public StateReportsAdto reports = new StateReportsAdto();
    public StateAuditLogsAdto auditLogs = new StateAuditLogsAdto();
    public StateSettingsAdto settings = new StateSettingsAdto();
    public StateDevicesAdto devices = new StateDevicesAdto();
    public StateDockControllersAdto dockControllers = new StateDockControllersAdto();
    public StateSpecialLoginModeAdto specialLoginMode = new StateSpecialLoginModeAdto();
    public StateAssetImportsAdto assetImports = new StateAssetImportsAdto();


    public boolean allowFeed;

    //all values in milliseconds
    public long ajaxTimeout;
    public long ajaxLongPollTimeout;
    public long sessionExpiryTime;

    public PlayQuality defaultPlayQuality;

    public boolean useMaps;
    public LocalTime scheduledReportTime;
    public MapSettings.MapProvider mapProvider;
    public MapSettings.MapProvider mapLookupProvider;
    public String googleMapsAPIKey;
    public String tileServerUrl;
    public String arcGisTileServerUrl;
    public Boolean arcGisAuthEnabled;
    public String nominatimServerUrl;
    public String nominatimApiKey;
    public GeoLocationAdto mapDefaultLocation;


    /**
     * Printing and copy-paste start disabled. Only setupForLogin clears them from permissions, so
     * a visit that only ran setupPublic keeps both disabled.
     */
    public boolean disablePrint = true;
    public boolean disableCopyPaste = true;

    public boolean developmentMode;
    public boolean productionMode;
    public String incidentNoun;
    public boolean devicesMayBeSources;
    public String sessionLocale;
    public String serverLocale;
    public DistanceUnits distanceUnits;

    public Map<String, String> playerKeyBinds;
    public Set<String> playerKeyBindsAlwaysPropagate;

    public boolean useWebSocketFeeds;

    public Object inCar = new Object();

    public StateTvmAdto tvm = new StateTvmAdto();

    /**
     * The roles that the current user can elevate using.
     */
    public List<PssRoleSummaryAdto> elevatedPrivilegeRoles;

    /**
     * The role that the current user has elevated to. Null if the user has not elevated.
     */
    public PssRoleSummaryAdto elevatedPrivilegeRole;

    /**
     * The time when the current elevated privileges will expire.
     */
    public Date privilegeTimeout;

    public LoginType loginType;

    public String wgDefaultLocale;

    public boolean canEditRoutineRecording;

    public boolean canSeeSvx;

    public boolean isPss4WirelessDockingEnabled;

    /**
     * Fills the state available before login, ending with the special login mode. It must run
     * before setupForLogin, which reads productionMode from here.
     */
    public void setupPublic(final PssVisit visit, final SettingsController settings, final int webServerAjaxTimeout, final boolean isDevelopmentMode, final boolean isProductionMode, final String incidentNoun,
                            final boolean isUsingExternalDatabase, final PlayQuality defaultPlayQuality, final String ccVaultDeviceId, final boolean showWebHelp, final List<String> availableHelpLocales, final List<LocaleAdto> localeList) {
        // Must precede systemInfo.initPublic, which reads this field to compute
        // externalPostgresServer.
        this.systemInfo.isUsingExternalDatabase = isUsingExternalDatabase;
        this.systemInfo.initPublic(visit);
        this.devices.initPublic(settings.getShowQrCodeBootstrapScreen());
        final PssUserOrGroup pssUser = visit.getActualPssUser();
        // loggedIn follows whether an actual user is attached, and the same user drives the
        // UserNameAdto choice below.
        this.loggedIn = pssUser != null;
        // Help is shown only when the brand includes web help and the caller's showWebHelp flag is
        // also true.
        this.showHelp = Brand.getIncludeWebHelp() && showWebHelp;
        this.availableHelpLocales = availableHelpLocales;
        this.localeList = localeList;
        this.csrfToken = visit.getCsrfToken();
        this.anonymousAccessRedirectPath = visit.getAndClearAnonymousAccessRedirectPath();
        if (pssUser != null) {
            // A logged-in visit gets a name object built from its user. Otherwise the name comes
            // from the audit entry user.
            this.user = new UserNameAdto(pssUser);
        } else {
            // minimal user when nobody is logged in
            this.user = new UserNameAdto(null, PssUserOrGroup.PssUserType.USER, visit.getAuditEntryUser().getUserName(),  null, false);
        }
        this.ajaxTimeout = webServerAjaxTimeout;
        // The long-poll timeout is one minute longer than the ajax timeout. For example, 30000 ms
        // gives 90000 ms.
        this.ajaxLongPollTimeout = ajaxTimeout + 60000;
        this.developmentMode = isDevelopmentMode;
        this.productionMode = isProductionMode;
        // For example, a 1,800,000 ms session timeout gives 300,000 ms, while a 120,000 ms timeout
        // is kept as is.
        this.sessionExpiryTime = Math.min(settings.getSessionTimeoutMs(), 5 * 60 * 1000); //Set to 5 minutes max
        this.sessionLocale = visit.getLocale();
        this.serverLocale = settings.getServerLocale();

        // For special locale names the incident noun is not set and stays null, so the client
        // falls back to whatever it uses without it.
        if (!SpecialResourceBundleUtil.isSpecialLocaleName(this.sessionLocale)) {
            this.incidentNoun = incidentNoun;
        }


        // For example, asset import licensed gives true. Without asset import, it is true only
        // when devices are not licensed.
        this.devicesMayBeSources = PssOptionalFeature.hasAssetImport() || !PssOptionalFeature.hasDevices();


        this.defaultPlayQuality = defaultPlayQuality;
        // Runs last, with the same settings controller and the CC vault device id passed to
        // setupPublic.
        specialLoginMode.init(visit, settings, ccVaultDeviceId);
    }

    /**
     * The only effect is allowing the feed. setupForLogin sets the same flag.
     */
    public void setupAnon() {
        this.allowFeed = true;
    }

    /**
     * Fills every permission-driven section for a logged-in visit. It initialises videos and
     * incidents before the dashboard and reads productionMode, so setupPublic should already have
     * run on this object.
     */
    public void setupForLogin(final PssUserStats pssUserStats,
                              final PssVisit visit,
                              final String databaseFingerprint,
                              final boolean isGridCore,
                              final SettingsController settings,
                              final VdsSettings vdsSettings,
                              final boolean liveStatsEnabled,
                              final int bulkFetchLimit,
                              final boolean showOldImportWarning,
                              final Map<String, String> playerKeyBinds,
                              final Set<String> playerKeyBindsAlwaysPropagate,
                              final PlatformInfo platformInfo,
                              final boolean isUsingExternalDatabase,
                              final Settings.VideoDisplayMode dashboardVideoDisplayMode,
                              final Settings.VideoDisplayMode searchVideoDisplayMode,
                              final VideoFileSortOrder searchVideoOrderByMode,
                              final TwoFactorAuthenticationType twoFactorAuthenticationType,
                              final boolean canSeeHealthCheckButton,
                              final boolean playWholeRecordingFromVideoList,
                              final boolean useWebSocketFeeds,
                              final boolean canSeeVideoOriginFilter,
                              final boolean canIntegrateUserImportTool,
                              final boolean isArcGisAuthEnabled,
                              final TwoFactorAuthenticationType loginByEmailType,
                              final int vmCertificateDefaultExpiryDays,
                              final CustomFieldSet mediaFields,
                              final String wgDefaultLocale,
                              final boolean isCCVaultEnabled,
                              final boolean isCalipsaConfigured,
                              final boolean hasTrackingClipExportProfile,
                              final boolean canImportRemoteCertificate,
                              final boolean dockPreviewShowFeedStrategy,
                              final boolean vmaSecurityModeEnabled) {

        final PssUserOrGroup pssUser = visit.getActualPssUser();
        // A silo is attached only when silos are licensed and the visit has an actual user.
        // Otherwise the field stays null.
        if (PssOptionalFeature.hasSilos() && pssUser != null) {
            this.silo = SiloAdto.of(pssUser.getSilo());
        }

        this.allowFeed = true;

        this.cvmPassthroughAuth = visit.isCvmPassthroughAuth();

        // Computed once and passed to system info, videos, incidents, settings and devices, so all
        // sections agree on the server role.
        final boolean isCentralManagementServer = settings.isCentralManager();
        // Watermarking counts as enabled only when the watermark settings exist and are enabled. A
        // null settings object gives false rather than throwing.
        final boolean playbackWatermarkEnabled = settings.getWatermarkSettings() != null && settings.getWatermarkSettings().enabled;

        // Null when no user stats were passed.
        this.previousLoginDate = pssUserStats != null ? pssUserStats.getPreviousLoginDate() : null;
        // Changing the password needs an actual user who logged on with a password. Other logon
        // methods give false.
        this.canChangePassword = pssUser != null && visit.getAuditEntryUser().getLoggedOnWithPassword();
        this.systemInfo.init(visit, databaseFingerprint, vdsSettings, isCentralManagementServer, isUsingExternalDatabase, isGridCore);

        // Must run before dashboard.init, which copies canListMine and canSeeScheduledDeleted from
        // this section.
        videos.init(visit, settings, isCentralManagementServer, bulkFetchLimit, showOldImportWarning, playWholeRecordingFromVideoList, canSeeVideoOriginFilter, playbackWatermarkEnabled, mediaFields, searchVideoDisplayMode, searchVideoOrderByMode, settings.get().getInitSettings());

        // The VDS connect-to-server setting is passed in as the vdsCentreExists argument of the
        // incident init.
        incidents.init(visit, settings.getVdsConnectToServer(), isCentralManagementServer, settings.getGroupIncidentClipsByRecording(), isCalipsaConfigured, hasTrackingClipExportProfile, settings.get().getInitSettings());

        exports.init(visit);
        compAnalyses.init(visit);
        assetImports.init(visit, settings.get().getInitSettings());
        reports.init(visit, settings);
        auditLogs.init(visit);
        // The settings parameter shadows the settings field, so this. is needed to reach the
        // section object. The parameter is passed in as the controller.
        this.settings.init(visit, settings, liveStatsEnabled, platformInfo != null, isCentralManagementServer, twoFactorAuthenticationType, canSeeHealthCheckButton, canIntegrateUserImportTool, loginByEmailType, vmCertificateDefaultExpiryDays, isCCVaultEnabled, canImportRemoteCertificate, vmaSecurityModeEnabled);
        this.dashboard.init(visit, this.videos, this.incidents, dashboardVideoDisplayMode, isGridCore);
        // productionMode here is the field set by setupPublic, not a parameter. If setupPublic has
        // not run it is false.
        devices.init(visit, isCentralManagementServer, productionMode);
        dockControllers.init(visit, dockPreviewShowFeedStrategy);

        this.playerKeyBinds = playerKeyBinds;
        this.playerKeyBindsAlwaysPropagate = playerKeyBindsAlwaysPropagate;
        this.autoLogin = visit.getAutoLogin();
        final Settings s = settings.get();
        final MapSettings m = s.getMapSettings();
        this.useMaps = m.useMaps;
        this.mapProvider = m.mapProvider;
        this.mapLookupProvider = m.mapLookupProvider;
        this.googleMapsAPIKey = m.mapsApiKey;
        this.nominatimServerUrl = m.nominatimServerUrl;
        this.nominatimApiKey = m.nominatimApiKey;
        // GEOPORTAIL uses its own tile URL. Every other provider gets the OSM tile URL, and the
        // ArcGIS URL is sent separately on the next line.
        this.tileServerUrl = m.mapProvider == MapSettings.MapProvider.GEOPORTAIL ? m.geoportailTileServerUrl : m.osmTileServerUrl;
        this.arcGisTileServerUrl = m.arcGisTileServerUrl;
        this.arcGisAuthEnabled = isArcGisAuthEnabled;
        this.mapDefaultLocation = m.mapDefaultLocation;
        this.distanceUnits = m.distanceUnits;

        // TVM settings are read partly from Settings and partly from its InitSettings before being
        // handed to the section.
        tvm.init(visit, s.getInitSettings().getTvmEventMaxAgeSeconds(), s.getShowTvmEventsPanel(), s.getInitSettings().getShowTvmPreviewPanel(), s.getInitSettings().getTvmListShowLiveView(), s.getTvmGlobalWallEnabled(), s.getTvmUserWallEnabled());
        // The permissions grant printing and copying, so the stored disable flags are their
        // negations.
        this.disablePrint = !visit.hasPermission(PssPermission.WEB_UI_PRINT);
        this.disableCopyPaste = !visit.hasPermission(PssPermission.WEB_UI_COPY);
        this.scheduledReportTime = settings.getScheduledReportTime();

        this.canViewUserWifiNetworks = pssUser != null && visit.hasPermission(PssPermission.ACCOUNT_WIFI_NETWORKS_VIEW);
        this.canEditUserWifiNetworks = pssUser != null && visit.hasPermission(PssPermission.ACCOUNT_WIFI_NETWORKS_EDIT);
        this.canProvisionMobileAppToSelf = pssUser != null && visit.hasPermission((PssPermission.MOBILE_APP_PROVISION_SELF));
        // Provisioning others' apps needs an actual user and either the supervised or the all
        // permission. The companion app flag on the next line depends on this result.
        this.canProvisionMobileApp = pssUser != null && (visit.hasPermission((PssPermission.MOBILE_APP_PROVISION_SUPERVISED)) || visit.hasPermission((PssPermission.MOBILE_APP_PROVISION_ALL)));
        this.canProvisionCompanionApp = PssOptionalFeature.hasCompanionApp() && this.canProvisionMobileApp;
        this.canDownloadLogs = visit.hasPermission(PssPermission.DOWNLOAD_SYSTEM_LOG);
        this.canDownloadAuditPdfLogs = visit.hasPermission((PssPermission.DOWNLOAD_PDF_LOG));
        // Downloading all worker logs needs both the log download right and a grid core server.
        this.canDownloadAllWorkerLogs = this.canDownloadLogs && isGridCore;

        this.canProvisionVehicle = visit.hasPermission((PssPermission.VEHICLE_EDIT));
        this.canSeeVehicle = visit.hasPermission((PssPermission.VEHICLE_VIEW));

        final PendoAnalyticsSettings pendoAnalyticsSettings = settings.get().getPendoAnalyticsSettings();
        // All analytics fields are set only when analytics is both licensed and enabled. Otherwise
        // they stay false and the enrolment state stays null.
        if (PssOptionalFeature.hasPendoAnalytics() && pendoAnalyticsSettings.enabled) {
            this.canUsePendoAnalytics = true;
            // The user sees the enrolment state only if a user agreement is required and settings
            // allow seeing it. Editing additionally needs the edit setting.
            this.canSeeAnalyticsUserEnrolmentState = pendoAnalyticsSettings.userAgreementRequired && pendoAnalyticsSettings.userCanSeeAnalyticsEnrolmentState;
            this.canEditAnalyticsUserEnrolmentState = this.canSeeAnalyticsUserEnrolmentState && pendoAnalyticsSettings.userCanEditAnalyticsEnrolmentState;
            // The enrolment state is left null when no actual user is attached to the visit.
            this.analyticsEnrolmentState = pssUser != null ? pssUser.getAnalyticsEnrolmentState() : null;
            this.canSeeSearchByAnalyticsTrackingId = visit.hasPermission(PssPermission.USER_SEARCH_ANALYTICS_TRACKING_ID);
        }

        this.useWebSocketFeeds = useWebSocketFeeds;

        PssLoggedInUser liUser = visit.getLoggedInUser();
        // Elevation roles are filled only when a logged-in user exists. Without one, both the list
        // and the elevated role stay null.
        if (liUser != null) {
            this.elevatedPrivilegeRoles = liUser.getRolesRequiringElevation().stream().map(PssRoleSummaryAdto::new).collect(Collectors.toList());
            this.elevatedPrivilegeRole = (liUser.getElevatedRole() == null) ? null : new PssRoleSummaryAdto(liUser.getElevatedRole());
        }
        // Read from the visit regardless of whether a logged-in user exists.
        this.privilegeTimeout = visit.getElevationTimeout();
        this.loginType = visit.getLoginType();
        this.canChangeDisplayName = pssUser != null && visit.hasPermission(PssPermission.USER_CHANGE_DISPLAY_NAME);
        this.wgDefaultLocale = wgDefaultLocale;
        // Verification status is shown only when the VMA security config exists and has it
        // switched on.
        this.canSeeVerificationStatus = settings.getVmaSecurityConfig() != null && settings.getVmaSecurityConfig().isShowVerificationStatus();
        this.isPss4WirelessDockingEnabled = settings.get().getInitSettings().isPss4WirelessDockingEnabled();
        // Routine recording editing follows the licence alone, with no permission check.
        this.canEditRoutineRecording = PssOptionalFeature.hasRoutineRecording();
        this.canSeeSvx = settings.get().getInitSettings().isSvxEnabled();
    }

}
