package com.albenex.pss.licence.auth;

import com.albenex.pss.util.CollectionUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** Optional features that can be controlled by licences. Some of these can be explicitly enabled, and some licenced. See #isEnabled. */
public enum PssOptionalFeature {
    /**
     * Constructor arguments are requiresRestart, replicateFromCvm, replicateToGridWorkers, then
     * one or more licence names. A name must not appear under two constants, because
     * fromFeatureName returns the first match in declaration order.
     */
    IMPORT(false, false, false, "import"),

    STREAMING(true, false, false, "streaming", "onvif"),
    SILOS(true, false, false, "silos"),
    NOTIFICATION(true, false, true, "notification"),
    OBJECT_STORAGE(false, false, false, "objectstorage"),
    CREATE_COMPOSITE_CLIPS(false, false, false, "compositeclips", "createcompositeclips"),
    ONVIF_PSS_AUTH(true, false, false, "onvifpssauth"),
    CLEARANCE(true, false, false, "clearance"),
    CENTRAL_MANAGER(false, false, false, "cvm"),
    MIDDLE_TIER(false, false, false, "middletier"),
    GRID(true, false, false, "grid"),
    ASSISTED_REDACTION(true, false, false, "assistedredaction"),
    RECORD_LIVE_STREAM(true, false, false, "liverecord"),
    MIDDLEWARE_EXPORT(true, false, false, "middlewareexport"),
    MEDIA_PROPERTIES(true, true, true, "mediaprops"),
    TVM(true, false, false, "tacticalvideomanager"),
    ASSET_IMPORT(true, true, true, "assetimport"),
    /**
     * Both spellings resolve to MEDIA_PREPARATIONS, so licences carrying either name keep working.
     */
    MEDIA_PREPARATIONS(true, false, false, "mediapreparations", "mediapreperations" /* misspelt alias */),
    NESTED_INCIDENTS(false, false, true, "nestedincidents"),
    DEVICES(true, false, false, "devices"),
    LEGACY_INCIDENT_ATTACHMENTS(true, false, false, "legacyincidentattachments"),
    VIDEO_EDGE_NVR(true, false, false, "videoedgenvr"),
    COMPANION_APP(false, true, false, "companionapp"),
    STREAMING_SERVER_EXPORT(false, false, false, "streamingserverexport"),
    SELF_SERVICE(false, false, false, "selfservice"),
    INCIDENTS(false, true, true, "incidents"),
    ANTIVIRUS(false, false, false, "antivirus"),
    USER_IMPORT_TOOL(false, false, false, "userimporttool"),
    APIKEY_BEARER_AUTH(true, false, false, "apikeybearerauth"),
    FIPS(true, true, true, "fips"),
    /** A backup assignment server. */
    BACKUP_ASSIGNMENT_SERVER(true, true, false, "bas"),
    CCEVIDENCE_RECORDINGS(true, false, true, "ccevidencerecordings"),
    CCAWARE(false, false, true, "ccaware"),
    ROUTINE_RECORDING(true, true, false, "routinerecording"),
    PENDO_ANALYTICS(true, true, false, "pendoanalytics"),
    ;

    /**
     * Enabled by the appliance configuration. Set by {@link #initEnabledFeatures(Set)}. Used by #hasX().
     */
    private static Set<PssOptionalFeature> enabledFeatures;
    /**
     * Enabled by the licence. Set by {@link #initLicencedFeatures(Set)}. Used by #hasX().
     */
    private static Set<PssOptionalFeature> licencedFeatures;

    // for use in unit tests only
    private static Set<PssOptionalFeature> unitTestFeatures;

    // if true this feature can only be enabled during service initialisation
    private final boolean requiresRestart;

    /** Whether this feature should have its enablement inherited from the CVM. */
    public final boolean replicateFromCvm;

    /** Whether this feature should have its enablement replicated to grid workers. */
    public final boolean replicateToGridWorkers;

    /**
     * Built once in the constructor and returned directly by getFeatureNames.
     */
    private List<String> licenseNames;

    /**
     * The second flag is stored as replicateFromCvm even though the parameter is named
     * inheritFromCvm.
     */
    private PssOptionalFeature(boolean requiresRestart, boolean inheritFromCvm, boolean replicateToGridWorkers, String... names) {
        this.requiresRestart = requiresRestart;
        this.replicateFromCvm = inheritFromCvm;
        this.replicateToGridWorkers = replicateToGridWorkers;
        licenseNames = CollectionUtil.list(names);
    }

    /** Returns list of names that can be used in a licence. */
    public List<String> getFeatureNames() {
        return licenseNames;
    }

    /** Enables/disables optional features based on argument. */
    public static void initEnabledFeatures( final Set<PssOptionalFeature> features) {
        // EnumSet.copyOf throws on an empty plain Collection because it cannot infer the element
        // type, so the empty case is handled separately. A null argument throws
        // NullPointerException here.
        if (features.isEmpty()) {
            enabledFeatures = EnumSet.noneOf(PssOptionalFeature.class);
        } else {
            // Copying the set means later changes to the caller's set do not affect the enabled
            // features.
            enabledFeatures = EnumSet.copyOf(features);
        }
    }

    /**
     * Sets the licenced features. A feature is only enabled if it is both licenced and enabled via {@link
     * #initEnabledFeatures(Set)}
     */
    public static void initLicencedFeatures( final Set<PssOptionalFeature> features) {
        // Same empty-set guard as initEnabledFeatures, since copyOf cannot handle an empty
        // non-EnumSet.
        if (features.isEmpty()) {
            licencedFeatures = EnumSet.noneOf(PssOptionalFeature.class);
        } else {
            licencedFeatures = EnumSet.copyOf(features);
        }
    }

    /**
     * Override features for use in unit tests. Incidents and asset import are always added. Remember to call {@link #clearUnitTestFeatures()} at the end
     * (if using the override).
     *
     * @param features optional features to set/replace for Unit tests, if null or empty only incidents and asset import are set.
     */
    public static void setUnitTestFeatures(PssOptionalFeature... features) {
        // This replaces any earlier override, then adds the two defaults. Calling it with
        // INCIDENTS already listed is harmless because the set ignores duplicates.
        setUnitTestFeaturesConnect(features);
        unitTestFeatures.add(INCIDENTS); // always included
        unitTestFeatures.add(ASSET_IMPORT); // always included
    }

    public static void clearUnitTestFeatures() {
        // Setting this to null makes isEnabled go back to the real enabled and licenced sets.
        unitTestFeatures = null;
    }

    /**
     * Use instead of {@link #setUnitTestFeatures(PssOptionalFeature...)} to prevent incidents and asset import from being implicitly added. Most unit tests should ideally
     * stub or mock features.
     */
    public static void setUnitTestFeaturesConnect(PssOptionalFeature... features) {
        if (features == null || features.length == 0) {
            unitTestFeatures = EnumSet.noneOf(PssOptionalFeature.class);
        } else {
            // EnumSet.of(first, rest) needs at least one element, and the empty case is handled
            // above. features[0] appears twice, which the set absorbs.
            unitTestFeatures = EnumSet.of(features[0], features);
        }
    }

    /** Whether optional feature is enabled in both config and licence. */
    private static boolean isEnabled(PssOptionalFeature feature) {
        // unit tests only
        if (unitTestFeatures != null) {
            // While an override is set, config and licence are ignored entirely.
            return unitTestFeatures.contains(feature);
        }

        // These checks run only with assertions on. Without them, calling before both init methods
        // gives a NullPointerException.
        assert enabledFeatures != null : "isEnabled called before features initialised.";
        assert licencedFeatures != null : "isEnabled called before licences initialised.";

        // A feature is on only when it is both enabled by configuration and present in the
        // licence.
        return enabledFeatures.contains(feature) && licencedFeatures.contains(feature);
    }

    public static boolean hasImport() {
        return isEnabled(IMPORT);
    }

    public static boolean hasTvm() {
        return isEnabled(TVM);
    }

    public static boolean hasStreaming() {
        return isEnabled(STREAMING);
    }

    public static boolean hasSilos() {
        return isEnabled(SILOS);
    }

    public static boolean hasNotification() {
        return isEnabled(NOTIFICATION);
    }

    public static boolean hasCreateCompositeClips() {
        return isEnabled(CREATE_COMPOSITE_CLIPS);
    }

    public static boolean hasObjectStorage() {
        return isEnabled(OBJECT_STORAGE);
    }

    public static boolean hasOnvifPssAuth() {
        return isEnabled(ONVIF_PSS_AUTH);
    }

    public static boolean hasClearance() {
        return isEnabled(CLEARANCE);
    }

    public static boolean hasCentralManager() {
        return isEnabled(CENTRAL_MANAGER);
    }

    public static boolean hasMiddleTier() {
        return isEnabled(MIDDLE_TIER);
    }

    public static boolean hasGrid() {
        return isEnabled(GRID);
    }

    public static boolean hasAssistedRedaction() {
        return isEnabled(ASSISTED_REDACTION);
    }

    public static boolean hasRecordLiveStream() {
        return isEnabled(RECORD_LIVE_STREAM);
    }

    public static boolean hasMiddlewareExport() {
        return isEnabled(MIDDLEWARE_EXPORT);
    }

    public static boolean hasMediaProps() {
        return isEnabled(MEDIA_PROPERTIES);
    }

    public static boolean hasAssetImport() {
        return isEnabled(ASSET_IMPORT);
    }

    public static boolean hasMediaPreparations() {
        return isEnabled(MEDIA_PREPARATIONS);
    }

    public static boolean hasNestedIncident() {
        return isEnabled(NESTED_INCIDENTS);
    }

    public static boolean hasDevices() {
        return isEnabled(DEVICES);
    }

    public static boolean hasLegacyIncidentAttachments() {
        return isEnabled(LEGACY_INCIDENT_ATTACHMENTS);
    }

    public static boolean hasVideoEdgeNvr() {
        return isEnabled(VIDEO_EDGE_NVR);
    }

    public static boolean hasCompanionApp() {
        return isEnabled(COMPANION_APP);
    }

    public static boolean hasStreamingServerExport() {
        return isEnabled(STREAMING_SERVER_EXPORT);
    }

    public static boolean hasSelfService() {
        return isEnabled(SELF_SERVICE);
    }

    public static boolean hasIncidents() {
        return isEnabled(INCIDENTS);
    }

    public static boolean hasAntivirus() {
        return isEnabled(ANTIVIRUS);
    }

    public static boolean hasUserImportTool() {
        return isEnabled(USER_IMPORT_TOOL);
    }

    public static boolean hasApiKeyBearerAuth() {
        return isEnabled(APIKEY_BEARER_AUTH);
    }

    public static boolean hasFips() {
        return isEnabled(FIPS);
    }

    public static boolean hasBas() {
        return isEnabled(BACKUP_ASSIGNMENT_SERVER);
    }

    public static boolean hasCCEvidenceRecordings() {
        return isEnabled(CCEVIDENCE_RECORDINGS);
    }

    public static boolean hasCCAware() {
        return isEnabled(CCAWARE);
    }

    public static boolean hasRoutineRecording() {
        return isEnabled(ROUTINE_RECORDING);
    }

    public static boolean hasPendoAnalytics() {
        return isEnabled(PENDO_ANALYTICS);
    }

    public static List<PssOptionalFeature> getEnabledFeaturesList() {
        // This is a snapshot taken at call time, in declaration order, so later init calls do not
        // change a list already returned.
        return Collections.unmodifiableList(Arrays.stream(PssOptionalFeature.values()).filter(PssOptionalFeature::isEnabled).collect(Collectors.toList()));
    }

    /** Looks up a feature by any of its licence names; null if none matches. */
    public static PssOptionalFeature fromFeatureName(String featureName) {
        for (PssOptionalFeature f : values()) {
            // The match is exact and case-sensitive, so "Import" does not match "import".
            if (f.licenseNames.contains(featureName)) {
                return f;
            }
        }
        // Callers must handle null for unknown names, such as features from a newer licence.
        return null;
    }

    public boolean getRequiresRestart() {
        // This depends only on configuration, not the licence. It throws NullPointerException if
        // initEnabledFeatures has not been called.
        return enabledFeatures.contains(this) && requiresRestart;
    }
}
