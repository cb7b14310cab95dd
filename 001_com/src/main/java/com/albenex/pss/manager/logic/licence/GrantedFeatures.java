package com.albenex.pss.manager.logic.licence;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.licence.model.PssDeviceLicenceGroup;
import com.albenex.pss.licence.model.PssDeviceLicenceType;
import com.albenex.pss.licence.model.PssLicenceGrant;
import com.albenex.pss.licence.util.EnumUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The set of special features which have been granted this manager.
 * This is the effective set, computed from the input set of licences.
 * <p>Some values are derived from multiple input licences, e.g. objectStorageCapacity.</p>
 */
public class GrantedFeatures implements Serializable {
    private static final Log LOG = Log.makeLog();
    private static final long serialVersionUID = 2659859292220086774l;

    /**
     * Which kinds of device licences have been granted.
     */
    public enum DeviceLicenceState {
        NO_DEVICE_LICENCES,
        /**
         * Only Connect device licences.
         */
        ONLY_CONNECT_DEVICE_LICENCES,
        /**
         * Standard or upgrade device licences.
         */
        STANDARD_DEVICE_LICENCES
    }

    /**
     * Holds only features that are currently active. While only Connect device licences apply, the
     * Connect-incompatible ones are kept in incompatibleFeatures instead.
     */
    public final HashSet<PssOptionalFeature> features = new HashSet<>();

    // Features which are incompatible with the connect licence type. If the current set of features
    // includes any of these, then the contents are moved to this "to be restored" list.
    public final HashSet<PssOptionalFeature> incompatibleFeatures = new HashSet<>();

    /**
     * The effective device licence counts, keyed by device licence group.
     */
    public final Map<PssDeviceLicenceGroup, PssDeviceLicenceCount> deviceLicences = new HashMap<>();
    /**
     * Device groups whose serialized name did not match any PssDeviceLicenceGroup, kept under the
     * raw name.
     */
    public final Map<String, PssDeviceLicenceCount> unknownDeviceLicences = new HashMap<>();

    public long objectStorageCapacity;

    // Number of asset import user licences, or -1 if there are infinite licences.
    public long assetImportUserCapacity;

    // number of dock controllers licensed for standalone BACnet domain (-1 = all)
    public int dockControllersLicensedForBas = 0;

    /**
     * The latest software assurance end date of the granted licences.
     */
    public Date softwareAssuranceEndDate;

    /**
     * The effective device licence state - are there only standard device licences, only Connect
     * device licences, or no device licences.
     */
    public DeviceLicenceState deviceLicenceState = DeviceLicenceState.NO_DEVICE_LICENCES;

    /**
     * Creates a GrantedFeatures from a licence grant.
     *
     * @param licence existing licence - if null then this licence is empty.
     * @param fromCvm is this licence sourced from a Control Manager (which replicates only
     *                some licence points)?
     */
    public GrantedFeatures(PssLicenceGrant licence, boolean fromCvm) {
        if (licence != null)
            addGrant(licence, fromCvm);
    }

    public GrantedFeatures() {}

    /**
     * Merges one grant into the accumulated totals and returns true if anything was added or
     * changed. A grant's devices always count as a change, even if no count moved.
     */
    public boolean addGrant(PssLicenceGrant grant, boolean fromCvm) {
        boolean result = false;

        if (grant.features != null) {
            for (String featureName : grant.features) {
                PssOptionalFeature feature = PssOptionalFeature.fromFeatureName(featureName);
                // From a Control Manager, unknown features and features not marked
                // replicateFromCvm are dropped silently. Only locally sourced unknown features are
                // logged.
                if (fromCvm && ((feature == null) || !feature.replicateFromCvm))
                    continue;
                if (feature == null) {
                    LOG.info("Ignoring unknown feature %s", featureName);
                    continue;
                }
                if (features.add(feature))
                    result = true;
            }
        }

        if (grant.getDevices() != null && !grant.getDevices().isEmpty()) {
            grant.getDevices().forEach((group, count) -> {
                try {
                    PssDeviceLicenceGroup g = EnumUtil.valueOfWithSerializedName(PssDeviceLicenceGroup.class, group);
                    // From a Control Manager, only groups that inherit from it are counted. The
                    // others are skipped without being recorded as unknown.
                    if (!fromCvm || g.inheritFromCvm()) {
                        deviceLicences.computeIfAbsent(g, (x) -> new PssDeviceLicenceCount())
                                .add(grant.type, count);
                    }
                } catch (final IllegalArgumentException e) {
                    unknownDeviceLicences.computeIfAbsent(group, (x) -> new PssDeviceLicenceCount())
                            .add(grant.type, count);
                }
            });
            // Runs once per grant with devices, not once per group, so the state reflects this
            // grant's type.
            evaluateDeviceLicenceType(grant.type);
            result = true;
        }

        // Knocks out or restores features after every grant, so a later Standard or Upgrade grant
        // brings back features that an earlier Connect-only state removed.
        applyKnockedOutFeatures(deviceLicenceState == DeviceLicenceState.ONLY_CONNECT_DEVICE_LICENCES);

        // Storage capacity is never taken from Control Manager grants.
        if (!fromCvm && (grant.objectStorageCapacity != null)) {
            objectStorageCapacity += grant.objectStorageCapacity;
            result = true;
        }

        // -1 means unlimited and is absorbing. Once set, later grants are ignored. For example, 5
        // + 3 gives 8, then a -1 grant gives -1, then a further 10 stays -1.
        if (grant.assetImportUserCapacity != null && assetImportUserCapacity != -1) {
            if (grant.assetImportUserCapacity == -1)
                assetImportUserCapacity = -1;
            else
                assetImportUserCapacity += grant.assetImportUserCapacity;
            result = true;
        }

        if (updateDcBasLicenseGrant(grant))
            result = true;

        if (updateSoftwareAssuranceEndDate(grant.softwareAssuranceEndDate))
            result = true;

        return result;
    }

    /**
     * Uses the same rule as assetImportUserCapacity, where -1 means all dock controllers and is
     * never added to.
     */
    private boolean updateDcBasLicenseGrant(PssLicenceGrant envelope) {
        if (envelope.dockControllersLicensedForBas != null && dockControllersLicensedForBas != -1) {
            if (envelope.dockControllersLicensedForBas == -1)
                dockControllersLicensedForBas = -1;
            else
                dockControllersLicensedForBas += envelope.dockControllersLicensedForBas;
            return true;
        }
        return false;
    }

    /**
     * @param knockOutOnlyConnectFeatures if true then knock out features which are not applicable
     *                                    with only-connect device licences.
     */
    private void applyKnockedOutFeatures(boolean knockOutOnlyConnectFeatures) {
        // Moves rather than deletes, so that the features can be restored if the state later stops
        // being Connect-only.
        if (knockOutOnlyConnectFeatures) {
            HashSet<PssOptionalFeature> knockOut = new HashSet<>(features);
            knockOut.retainAll(LicenceEvaluatorImpl.NON_CONNECT_FEATURES);
            if (!knockOut.isEmpty()) {
                incompatibleFeatures.addAll(knockOut);
                features.removeAll(knockOut);
            }
        } else if (!incompatibleFeatures.isEmpty()) {
            // restore any incompatible features.
            features.addAll(incompatibleFeatures);
            incompatibleFeatures.clear();
        }
    }

    private void evaluateDeviceLicenceType(PssDeviceLicenceType type) {
        // Standard or Upgrade always wins. Connect sets the Connect-only state only if no device
        // licences were seen yet, so it never downgrades the Standard state.
        if ((type == PssDeviceLicenceType.STANDARD) || (type == PssDeviceLicenceType.UPGRADE))
            deviceLicenceState = DeviceLicenceState.STANDARD_DEVICE_LICENCES;
        else if ((deviceLicenceState == DeviceLicenceState.NO_DEVICE_LICENCES) && (type == PssDeviceLicenceType.CONNECT))
            deviceLicenceState = DeviceLicenceState.ONLY_CONNECT_DEVICE_LICENCES;
    }

    /**
     * Updates the device licence state for an expired Connect grant.
     *
     * @param grant an expired licence grant.
     */
    public void addExpiredGrant(PssLicenceGrant grant) {
        // Expired Connect grants still affect the state, but add no counts or features. Expired
        // grants of other types are ignored here.
        if ((grant.getDevices() != null && !grant.getDevices().isEmpty())
            && (grant.type == PssDeviceLicenceType.CONNECT))
        {
            evaluateDeviceLicenceType(grant.type);
        }
    }

    /**
     * Evaluates these device licence counts against the global licence state, and knocks out or
     * restores features according to the global device licence state.
     *
     * @param globalGrantedFeatures the total set of global licences.
     * @param oldGlobalGrantedFeatures the previous set of global licences, null if not computed.
     */
    public void evaluateFromGlobal(GrantedFeatures globalGrantedFeatures, GrantedFeatures oldGlobalGrantedFeatures) {
        // Groups are only completed from the global licences when this object already holds device
        // licences. Features are knocked out or restored either way.
        if (!deviceLicences.isEmpty()) {
            // True only when a previous evaluation was Connect-only and the new global state is
            // Standard, which means the import has switched from Connect to Standard.
            boolean licenceImportDisablesConnectLicences = (oldGlobalGrantedFeatures != null)
                                                           && (oldGlobalGrantedFeatures.deviceLicenceState
                                                               == DeviceLicenceState.ONLY_CONNECT_DEVICE_LICENCES)
                                                           && (globalGrantedFeatures.deviceLicenceState
                                                               == DeviceLicenceState.STANDARD_DEVICE_LICENCES);

            for (PssDeviceLicenceGroup group : globalGrantedFeatures.deviceLicences.keySet()) {
                PssDeviceLicenceCount countObject = deviceLicences.computeIfAbsent(group,x -> new PssDeviceLicenceCount());
                countObject.evaluateFromGlobalCount(
                    globalGrantedFeatures,
                    group,
                    licenceImportDisablesConnectLicences,
                    oldGlobalGrantedFeatures != null
                );
            }
        }
        applyKnockedOutFeatures(globalGrantedFeatures.deviceLicenceState == DeviceLicenceState.ONLY_CONNECT_DEVICE_LICENCES);
    }

    /**
     * Device counts are cloned per entry, but unknownDeviceLicences shares its
     * PssDeviceLicenceCount objects with the original. incompatibleFeatures is not copied.
     */
    @Override public GrantedFeatures clone() {
        GrantedFeatures result = new GrantedFeatures();
        result.features.addAll(features);
        result.deviceLicences.putAll(
                deviceLicences.entrySet().stream().collect(Collectors.toMap(
                        Map.Entry::getKey, e -> e.getValue().clone()
                ))
        );
        result.unknownDeviceLicences.putAll(unknownDeviceLicences);
        result.objectStorageCapacity = objectStorageCapacity;
        result.assetImportUserCapacity = assetImportUserCapacity;
        result.dockControllersLicensedForBas = dockControllersLicensedForBas;
        result.softwareAssuranceEndDate = softwareAssuranceEndDate;
        result.deviceLicenceState = deviceLicenceState;
        return result;
    }

    private boolean updateSoftwareAssuranceEndDate(Date grantSoftwareAssuranceEndDate) {
        // Keeps the latest end date. A null from the grant never clears an existing date.
        if ((grantSoftwareAssuranceEndDate != null)
            && ((softwareAssuranceEndDate == null)
                || DateUtil.isAfter(grantSoftwareAssuranceEndDate, softwareAssuranceEndDate)))
        {
            softwareAssuranceEndDate = grantSoftwareAssuranceEndDate;
            return true;
        }
        return false;
    }

    public void addAutograntedFeature(PssOptionalFeature feature) {
        // Granting CCEVIDENCE_RECORDINGS always grants MEDIA_PROPERTIES as well.
        switch (feature) {
            case CCEVIDENCE_RECORDINGS:
                features.add(PssOptionalFeature.MEDIA_PROPERTIES);
                break;
        }

        features.add(feature);
        // Re-applied so that an autogranted feature that is incompatible with Connect is moved
        // aside at once.
        applyKnockedOutFeatures(deviceLicenceState == DeviceLicenceState.ONLY_CONNECT_DEVICE_LICENCES);
    }

    /**
     * Gives the effective device licence count per device licence group.
     *
     * @return the effective licence.
     */
    public Map<PssDeviceLicenceGroup, Integer> getEvaluatedDeviceLicences() {
        return getEvaluatedLicences(deviceLicences);
    }

    /**
     * Returns the effective device licence counts - standard licence count if not licensed only
     * with Connect licences, or Connect licence count otherwise.
     *
     * @return the effective licence.
     */
    private <T> Map<T, Integer> getEvaluatedLicences(Map<T, PssDeviceLicenceCount> source) {
        // Values are taken from the Connect count only in the Connect-only state, and from the
        // effective Standard count otherwise.
        if (deviceLicenceState != DeviceLicenceState.ONLY_CONNECT_DEVICE_LICENCES) {
            return source.entrySet().stream().collect(Collectors.toMap(
                    Map.Entry::getKey, e -> e.getValue().effectiveStandardLicenceCount
            ));
        }

        return source.entrySet().stream().collect(Collectors.toMap(
                Map.Entry::getKey, e -> e.getValue().connectLicenceCount
        ));
    }
}
