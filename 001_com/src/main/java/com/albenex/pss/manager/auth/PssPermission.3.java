package com.albenex.pss.manager.auth;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.hibernate.HibernateEntity;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

public enum PssPermission {
    ;

    public static LinkedHashMap<PssPermission, Predicate<Set<PssPermission>>> AUTO_GRANT_PERMISSIONS;

    private static HashSet<PssPermission> NON_RECORDER_ADMIN_PERMISSIONS;

    /**
     * The new permission is auto-granted to anyone already holding oldPermission. The assertion
     * only fires with assertions enabled; otherwise a second definition silently replaces the
     * first and keeps the original insertion position.
     */
    private static void splitFrom(PssPermission newPermission, PssPermission oldPermission) {
        Predicate<Set<PssPermission>> old = AUTO_GRANT_PERMISSIONS.put(newPermission, perms -> perms.contains(oldPermission));
        assert old == null : "Two definitions for permission " + newPermission;
    }

    /**
     * The new permission is auto-granted when at least one of oldPermissions is held. With no
     * oldPermissions it is never granted.
     */
    private static void addIfAny(PssPermission newPermission, PssPermission... oldPermissions) {
        Predicate<Set<PssPermission>> old = AUTO_GRANT_PERMISSIONS.put(newPermission, perms -> Stream.of(oldPermissions).anyMatch(oldPermission -> perms.contains(oldPermission)));
        assert old == null : "Two definitions for permission " + newPermission;
    }

    /**
     * The new permission is auto-granted only when every one of oldPermissions is held. With no
     * oldPermissions allMatch is true, so it is always granted.
     */
    private static void addIfAll(PssPermission newPermission, PssPermission... oldPermissions) {
        Predicate<Set<PssPermission>> old = AUTO_GRANT_PERMISSIONS.put(newPermission, perms -> Stream.of(oldPermissions).allMatch(oldPermission -> perms.contains(oldPermission)));
        assert old == null : "Two definitions for permission " + newPermission;
    }

    public static Set<PssPermission> getLoginPermissions() {
        // Returns a new mutable set on each call, so callers may change it.
        return new HashSet<>(Arrays.asList(LOGIN_MANAGER_WEBSITE, LOGIN_SWING_UI));
    }

    public static PssPermission fromDbOrdinal(int dbOrdinal) {
        // Returns null for an ordinal with no permission.
        return DB_ORDINAL_TO_PERMISSION.get(dbOrdinal);
    }

    public static List<PssPermission> getAdminPermissions() {
        // Admin permissions are all permissions outside AGENT_SPECIAL and NOTIFICATION_RECEIVE,
        // sorted by name, minus NON_RECORDER_ADMIN_PERMISSIONS.
        List<PssPermission> permissions = getPermissions(CollectionUtil.list(new PssPermissionCategory[]{PssPermissionCategory.AGENT_SPECIAL, PssPermissionCategory.NOTIFICATION_RECEIVE}));
        permissions.removeAll(NON_RECORDER_ADMIN_PERMISSIONS);
        return permissions;
    }

    /**
     * Filters the visible list from getPermissions(), so INTERNAL, AGENT_SPECIAL and REMOVED
     * permissions are never returned even when their category is asked for.
     */
    public static List<PssPermission> getCategoryPermissions(PssPermissionCategory... categories) {
        Collection<PssPermissionCategory> cats = Arrays.asList(categories);
        List<PssPermission> permissions = new ArrayList<>(values().length);
        for (PssPermission perm : getPermissions()) {
            if (cats.contains(perm.category)) {
              permissions.add(perm);
            }
        }
        return permissions;
    }

    public static List<PssPermission> getPermissions() {
        List<PssPermissionCategory> vis = CollectionUtil.list(new PssPermissionCategory[]{PssPermissionCategory.INTERNAL, PssPermissionCategory.AGENT_SPECIAL,
                PssPermissionCategory.REMOVED});
        return getPermissions(vis);
    }

    /**
     * Returns a new mutable list sorted by COMPARE_NAME, so callers may remove from it.
     */
    private static List<PssPermission> getPermissions(Collection<PssPermissionCategory> excludedCategories) {
        List<PssPermission> permissions = new ArrayList<>(values().length);
        for (PssPermission perm : values()) {
            if (!excludedCategories.contains(perm.category)) {
                permissions.add(perm);
            }
        }
        Collections.sort(permissions, COMPARE_NAME);
        return permissions;
    }

    public static final Comparator<PssPermission> COMPARE_NAME;

    /**
     * Returns the auto-grant rules added after the given id, in the order they were defined. An id
     * of 0 means none were granted yet, so every rule is returned. Otherwise entries are skipped
     * up to and including the one whose dbOrdinal matches. For example, with keys of ordinals 10,
     * 20 and 30 and an argument of 20, only 30 is returned. An id matching no key returns an empty
     * map.
     */
    public static HashMap<PssPermission, Predicate<Set<PssPermission>>> getAutoGrantPermissionMap(int lastAutoGrantedPermissionId) {
        HashMap<PssPermission, Predicate<Set<PssPermission>>> result = new LinkedHashMap<>();
        boolean foundId = lastAutoGrantedPermissionId == 0;
        for (Map.Entry<PssPermission, Predicate<Set<PssPermission>>> entry : AUTO_GRANT_PERMISSIONS.entrySet()) {
            // Once the matching key is found, the flag stays true, so the matched entry itself is
            // skipped by the continue and everything after it is kept.
            if (!foundId) {
                foundId = (entry.getKey().dbOrdinal == lastAutoGrantedPermissionId);
                continue;
            }
            if (entry.getValue() != null) result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    public static int getLatestAutoGrantPermissionId() {
        // The last key in definition order is taken as the latest. This relies on
        // AUTO_GRANT_PERMISSIONS being a LinkedHashMap filled in order. An empty map makes get()
        // throw NoSuchElementException.
        return AUTO_GRANT_PERMISSIONS.keySet().stream().reduce((a, b) -> b).get().dbOrdinal;
    }

    public final int dbOrdinal;
    public final double displayOrder;
    private final String description;
    private final PssPermissionCategory category;
    private final PssPermissionAction action;
    private final PssPermissionRelationship relationship;
    private boolean advancedOnly;

    private static final HashMap<Integer, PssPermission> DB_ORDINAL_TO_PERMISSION;

    private static void makePermissionInCategoryAdvancedOnly(PssPermissionCategory category, boolean advancedOnly){
        for (PssPermission p : values()) {
            if (p.category == category) {
                p.advancedOnly = advancedOnly;
            }
        }
    }

    /**
     * Mutates shared enum state, so the result reflects the licence at the time of the call and
     * must be re-run if it changes. Order matters, because later assignments override earlier ones
     * for the same constant.
     */
    public static void setVisibilityBasedOnLicensedFeatures() {
        SETTINGS_MANAGE_ADVANCED.advancedOnly=true;

        boolean notificationsLicensed = PssOptionalFeature.hasNotification();
        makePermissionInCategoryAdvancedOnly(PssPermissionCategory.NOTIFICATION_RECEIVE, !notificationsLicensed);
        USER_EDIT_EMAIL_ALL.advancedOnly = !notificationsLicensed;
        USER_EDIT_EMAIL_SUPERVISED.advancedOnly = !notificationsLicensed;
        USER_EDIT_MOBILE_ALL.advancedOnly = !notificationsLicensed;
        USER_EDIT_MOBILE_SUPERVISED.advancedOnly = !notificationsLicensed;
        USER_TEST_EMAIL_NOTIFICATION_ALL.advancedOnly = !notificationsLicensed;
        USER_TEST_EMAIL_NOTIFICATION_SUPERVISED.advancedOnly = !notificationsLicensed;
        USER_TEST_MOBILE_NOTIFICATION_ALL.advancedOnly = !notificationsLicensed;
        USER_TEST_MOBILE_NOTIFICATION_SUPERVISED.advancedOnly = !notificationsLicensed;

        boolean silosLicensed = PssOptionalFeature.hasSilos();
        USER_EDIT_SILO_ALL.advancedOnly = !silosLicensed;
        SILOS_EDIT.advancedOnly = !silosLicensed;
        SILOS_VIEW.advancedOnly = !silosLicensed;

        boolean createCompositeClipsLicensed = PssOptionalFeature.hasCreateCompositeClips();
        INCIDENT_CREATE_COMPOSITE_CLONED.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_CREATE_COMPOSITE_EXISTING.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_CREATE_COMPOSITE_NEW.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_EDIT_COMPOSITE_CLONED.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_EDIT_COMPOSITE_EXISTING.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_EDIT_COMPOSITE_NEW.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_DELETE_COMPOSITE_CLONED.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_DELETE_COMPOSITE_EXISTING.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_DELETE_COMPOSITE_NEW.advancedOnly = !createCompositeClipsLicensed;

        boolean devicesLicensed = PssOptionalFeature.hasDevices();
        DEVICE_TIMECODE_TRACK_EDIT.advancedOnly = !devicesLicensed;
        DEVICE_TIMECODE_TRACK_VIEW.advancedOnly = !devicesLicensed;

        boolean streamingLicenced = PssOptionalFeature.hasStreaming();
        STREAMING_SETTINGS_VIEW.advancedOnly = !streamingLicenced;
        STREAMING_SETTINGS_EDIT.advancedOnly = !streamingLicenced;
        // The streaming server permissions stay advanced-only unless both streaming and devices
        // are licensed.
        STREAMING_SERVER_VIEW.advancedOnly = !streamingLicenced || !devicesLicensed;
        STREAMING_SERVER_EDIT.advancedOnly = !streamingLicenced || !devicesLicensed;

        boolean clearanceLicenced = PssOptionalFeature.hasClearance();
        CLEARANCE_SETTINGS_VIEW.advancedOnly = !clearanceLicenced || !streamingLicenced;
        CLEARANCE_SETTINGS_EDIT.advancedOnly = !clearanceLicenced || !streamingLicenced;

        boolean centralManagerLicenced = PssOptionalFeature.hasCentralManager();
        EDGE_CONTROLLER_IMAGES_VIEW.advancedOnly = !centralManagerLicenced;
        EDGE_CONTROLLER_IMAGES_EDIT.advancedOnly = !centralManagerLicenced;
        VIDEO_FETCH_OWNED.advancedOnly = !centralManagerLicenced;
        VIDEO_FETCH_SHARED.advancedOnly = !centralManagerLicenced;
        VIDEO_FETCH_SUPERVISED.advancedOnly = !centralManagerLicenced;
        VIDEO_FETCH_ALL.advancedOnly = !centralManagerLicenced;
        VIDEO_FETCH_LARGE_UPLOAD.advancedOnly = !centralManagerLicenced;

        boolean assistedRedactionLicensed = PssOptionalFeature.hasAssistedRedaction();
        COMPUTER_ANALYSIS_SETTINGS_VIEW.advancedOnly = !assistedRedactionLicensed;
        COMPUTER_ANALYSIS_SETTINGS_EDIT.advancedOnly = !assistedRedactionLicensed;
        // Runs after the two settings lines above, so it also covers any of them that fall in the
        // COMPUTER_ANALYSIS category.
        makePermissionInCategoryAdvancedOnly(PssPermissionCategory.COMPUTER_ANALYSIS, !assistedRedactionLicensed);
        INCIDENT_CREATE_COMPUTER_ANALYSES.advancedOnly = !assistedRedactionLicensed;
        INCIDENT_USE_COMPUTER_ANALYSES.advancedOnly = !assistedRedactionLicensed;

        boolean mediaFieldsLicensed = PssOptionalFeature.hasMediaProps();
        VIDEO_EDIT_CUSTOM_FIELD_ALL.advancedOnly = !mediaFieldsLicensed;
        VIDEO_EDIT_CUSTOM_FIELD_OWNED.advancedOnly = !mediaFieldsLicensed;
        VIDEO_EDIT_CUSTOM_FIELD_SUPERVISED.advancedOnly = !mediaFieldsLicensed;
        VIDEO_EDIT_CUSTOM_FIELD_SHARED.advancedOnly = !mediaFieldsLicensed;
        AUTO_INCIDENT_CREATION_SETTINGS_VIEW.advancedOnly = !mediaFieldsLicensed;
        AUTO_INCIDENT_CREATION_SETTINGS_EDIT.advancedOnly = !mediaFieldsLicensed;

        boolean assetImportLicensed = PssOptionalFeature.hasAssetImport();
        IMPORT_PROFILE_VIEW.advancedOnly = !assetImportLicensed;
        IMPORT_PROFILE_EDIT.advancedOnly = !assetImportLicensed;
        IMPORT_PROFILE_IMPORT.advancedOnly = !assetImportLicensed;
        IMPORT_PROFILE_EXPORT.advancedOnly = !assetImportLicensed;
        makePermissionInCategoryAdvancedOnly(PssPermissionCategory.ASSET_MANAGEMENT, !assetImportLicensed);

        boolean childIncidentsLicensed = PssOptionalFeature.hasNestedIncident();
        INCIDENT_CREATE_FROM_INCIDENT.advancedOnly = !childIncidentsLicensed;
        INCIDENT_ADD_TO_EXISTING_INCIDENT.advancedOnly = !childIncidentsLicensed;
        INCIDENT_ADD_TO_INCIDENT_OWNED.advancedOnly = !childIncidentsLicensed;
        INCIDENT_ADD_TO_INCIDENT_SHARED.advancedOnly = !childIncidentsLicensed;
        INCIDENT_ADD_TO_INCIDENT_SUPERVISED.advancedOnly = !childIncidentsLicensed;
        INCIDENT_ADD_TO_INCIDENT_ALL.advancedOnly = !childIncidentsLicensed;

        boolean tvmLicensed = PssOptionalFeature.hasTvm();
        TVM_SETTINGS_VIEW.advancedOnly = !tvmLicensed;
        TVM_SETTINGS_EDIT.advancedOnly = !tvmLicensed;
        makePermissionInCategoryAdvancedOnly(PssPermissionCategory.TVM, !tvmLicensed);

        boolean selfServiceLicensed = PssOptionalFeature.hasSelfService();
        SELF_SERVICE_SETTINGS_VIEW.advancedOnly = !selfServiceLicensed || !notificationsLicensed;
        SELF_SERVICE_SETTINGS_EDIT.advancedOnly = !selfServiceLicensed || !notificationsLicensed;
        SELF_SERVICE_SETTINGS_IMPORT.advancedOnly = !selfServiceLicensed || !notificationsLicensed;
        SELF_SERVICE_SETTINGS_EXPORT.advancedOnly = !selfServiceLicensed || !notificationsLicensed;

        boolean onvifPssAuthLicensed = PssOptionalFeature.hasOnvifPssAuth();
        RECORDER_VIEW_RTSP_OWNED.advancedOnly = !onvifPssAuthLicensed;
        RECORDER_VIEW_RTSP_SUPERVISED.advancedOnly = !onvifPssAuthLicensed;
        RECORDER_VIEW_RTSP_ALL.advancedOnly = !onvifPssAuthLicensed;

        boolean userImportToolLicensed = PssOptionalFeature.hasUserImportTool();
        USER_IMPORT_TOOL_SETTINGS_VIEW.advancedOnly = !userImportToolLicensed;
        USER_IMPORT_TOOL_SETTINGS_EDIT.advancedOnly = !userImportToolLicensed;

        boolean incidentsLicences = PssOptionalFeature.hasIncidents();
        // Overrides the media-fields-only values set earlier, so these two also require incidents
        // to be licensed.
        AUTO_INCIDENT_CREATION_SETTINGS_VIEW.advancedOnly = !incidentsLicences || !mediaFieldsLicensed;
        AUTO_INCIDENT_CREATION_SETTINGS_EDIT.advancedOnly = !incidentsLicences || !mediaFieldsLicensed;

        WIFI_PASSWORD_VIEW.advancedOnly=true;

        boolean apiKeyBearerAuthLicensed = PssOptionalFeature.hasApiKeyBearerAuth();
        API_KEY_BEARER_SETTINGS_VIEW.advancedOnly = !apiKeyBearerAuthLicensed;
        API_KEY_BEARER_SETTINGS_EDIT.advancedOnly = !apiKeyBearerAuthLicensed;

        boolean fipsLicensed = PssOptionalFeature.hasFips();
        CRYPTOGRAPHY_SETTINGS_VIEW.advancedOnly = !fipsLicensed;
        CRYPTOGRAPHY_SETTINGS_EDIT.advancedOnly = !fipsLicensed;

        boolean cceRecordingsLicensed = PssOptionalFeature.hasCCEvidenceRecordings();
        MANAGE_CCE_EXPORT_VIEW.advancedOnly = !cceRecordingsLicensed;

        boolean companionAppLicensed = PssOptionalFeature.hasCompanionApp();
        MOBILE_APP_ALLOW_STREAMING.advancedOnly = !devicesLicensed || !companionAppLicensed;
    }

    public PssPermissionCategory getCategory() {
        return category;
    }

    PssPermission(int dbOrdinal, String description, PssPermissionCategory category) {
        this(dbOrdinal, description, category, null, null, null);
    }

    PssPermission(int dbOrdinal, String description, PssPermissionCategory category, double displayOrder) {
        this(dbOrdinal, description, category, null, null, displayOrder);
    }

    PssPermission(int dbOrdinal, String description, PssPermissionCategory category, PssPermissionAction action, PssPermissionRelationship relationship) {
        this(dbOrdinal, description, category, action, relationship, null);
    }

    /**
     * An action and a relationship must be given together or not at all, because getDisplayOrder
     * uses relationship whenever action is non-null. The %MGR% placeholder is replaced during enum
     * initialisation, so Brand must answer by then.
     */
    PssPermission(int dbOrdinal, String description, PssPermissionCategory category, PssPermissionAction action, PssPermissionRelationship relationship, Double displayOrder) {
        assert ((action != null) == (relationship != null)) : "bad permissions " + dbOrdinal + " " + description;
        this.dbOrdinal = dbOrdinal;
        this.category = category;
        this.description = description.replace("%MGR%",Brand.getManagerName());
        this.action = action;
        this.relationship = relationship;
        // Without an explicit displayOrder, the dbOrdinal is used.
        this.displayOrder = displayOrder == null ? dbOrdinal : displayOrder;
    }

    public String getDescription() {
        return description;
    }

    public PssPermissionAction getAction() {
        return action;
    }

    public PssPermissionRelationship getRelationship() {
        return relationship;
    }

    /**
     * Sort key that groups by category first, with one million slots per category. Permissions
     * without an action sort after those with one, at 900000 plus displayOrder times 100. For
     * example, category ordinal 2 with displayOrder 5 gives 2900500, while action ordinal 3 with
     * relationship ordinal 1 gives 2000013. The action and relationship pairs stay distinct only
     * while relationship ordinals are below 4.
     */
    public int getDisplayOrder() {
        int result = category.ordinal() * 1000000;
        // The compound assignment silently narrows the double sum back to int, so any fraction of
        // displayOrder times 100 is dropped.
        if (action == null) result += 900000.0 + displayOrder * 100.0;
        else result += action.ordinal() * 4 + relationship.ordinal();
        return result;
    }

    @Override
    public String toString() {
        return getDescription();
    }

    /**
     * Builds SQL that grants the new permission to every principal holding any of the given existing
     * permissions, skipping principals that already have the new permission.
     */
    public static String upgradeSql(PssPermission newPermission, Collection<PssPermission> existingPermissionsWhichGrantNewPermission) {
        List<Integer> existingPermissionIds = new ArrayList<>();
        for (PssPermission existingPermission : existingPermissionsWhichGrantNewPermission) {
            existingPermissionIds.add(existingPermission.dbOrdinal);
        }
        // Adds one row per principal holding any of the existing permissions. The group by removes
        // duplicates when a principal holds several of them, and the not-in clause makes a re-run
        // insert nothing new.
        return "insert into permission (id, version, permission, principal) "
                + "select " + HibernateEntity.LEGACY_NEXT_HIBERNATE_ID_SQL() + ", 0, " + newPermission.dbOrdinal + ", principal from permission "
                + "where permission in (" + StringUtil.cList(existingPermissionIds) + ") "
                + "and principal not in (select principal from permission where permission = " + newPermission.dbOrdinal + ") "
                + "group by principal";
    }

    public boolean isAdvancedOnly() {
        return advancedOnly;
    }
}
