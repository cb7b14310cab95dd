package com.albenex.pss.licence.model;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.licence.util.EnumUtil;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contains the device and feature grants which is typically visible to the Licensee, i.e. unsigned so PSS must ensure its parrot-ing back a licence generated from the
 * validated scope and licence master.
 */
public class PssLicenceGrant {

    // 1.0 permitted device licence names, kept out of the enum
    private static final Set<String> VALID_10_0_DEVICE_LICENCE_NAMES = CollectionUtil.set("VIDEOBADGE", "VIDEOTAG", "IVR");

    /**
     * Used when siteOfflineDays is absent, so a missing value means 14 days, not CVM-only.
     */
    public static final int DEFAULT_CVM_LICENCE_VALID_DAYS = 14;

    public static final int INITIAL_LEVEL = 0;
    public static final int INCIDENT_LICENCE_EXPLICIT_LEVEL = 1;
    /**
     * New grants default to level 1, where "incidents" must be listed explicitly. Level 0 grants
     * get it added by applyImplicitGrants.
     */
    public static final int DEFAULT_LEVEL = INCIDENT_LICENCE_EXPLICIT_LEVEL;

    // JSON
    public int level;

    public List<String> features;

    // JSON (only support version 1.0)
    public Map<String, Integer> devices;

    // JSON (takes precedence over devices)
    public Map<String, Integer> devices2;

    // JSON
    public Long objectStorageCapacity;

    // JSON
    public Date softwareAssuranceEndDate;

    // JSON
    // Number of days before the PSS will consider the site offline.
    public Integer siteOfflineDays;



    // JSON - Connect feature/additional grants
    public PssDeviceLicenceType type;
    public Long assetImportUserCapacity;
    public Integer dockControllersLicensedForBas;

    /**
     * -1 means unlimited, so any check against capacity must treat -1 specially before comparing
     * counts.
     */
    public static final long UNLIMITED_ASSET_IMPORT_USER_CAPACITY = -1L;

    public static final int UNLIMITED_BAS_ENABLED_DOCK_CONTROLLERS = -1;

    public PssLicenceGrant() {
        this.type = PssDeviceLicenceType.STANDARD;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        // feature licences
        if (this.features != null && !this.features.isEmpty()) {
            sb.append("features " + StringUtil.cList(this.features));
        }

        // device licences
        if (this.getDevices() != null) {
            // show quantities
            this.getDevices().forEach((group, count) -> sb.append("; " + count + " " + PssDeviceLicenceGroupName.getDisplayName(group) + " licences"));
        }

        // BAS (Connect grant)
        if (this.dockControllersLicensedForBas != null) {
            sb.append(String.format("; %s licenses to enable RTA on Dock Controllers", this.dockControllersLicensedForBas));
        }

        // object storage
        if (this.objectStorageCapacity != null && this.objectStorageCapacity > 0) {
            sb.append("; " + this.objectStorageCapacity + " object storage");
        }

        // asset import user capacity (Connect grant)
        if (this.assetImportUserCapacity != null) {
            sb.append("; " + ((UNLIMITED_ASSET_IMPORT_USER_CAPACITY == this.assetImportUserCapacity) ? "unlimited" : this.assetImportUserCapacity) + " asset import users");
        }

        // assurance
        if (this.softwareAssuranceEndDate != null) {
            sb.append("; assurance until " + this.softwareAssuranceEndDate);
        }

        // days offline
        if (this.siteOfflineDays != null) {
            // A value of 0 means the site is CVM-only. It is not a zero-day limit.
            if (this.siteOfflineDays == 0) {
                // CVM only sites will not have grants replicated to them.
                sb.append("; cvm only");
            } else {
                sb.append("; " + siteOfflineDays + " offline days");
            }
        }

        if (sb.length() == 0) {
            sb.append("no grants"); // just in case
        }

        return sb.toString();
    }

    public Map<String, Integer> getDevices() {
        // An empty devices2 map still takes precedence and hides devices.
        if (this.devices2 != null) {

            // give precedence to V2 devices
            return this.devices2;
        }

        // fallback on V1 license
        return this.devices;
    }

    public void setDevices(Map<PssDeviceLicenceGroup, Integer> devices) {
        // Both maps are rebuilt, so entries from earlier calls are dropped. A null argument throws
        // NullPointerException after both maps have been cleared.
        this.devices2 = new HashMap<>();
        this.devices = new HashMap<>();

        for (Map.Entry<PssDeviceLicenceGroup, Integer> d : devices.entrySet()) {

            // update devices using old 1.0 grant names
            if (VALID_10_0_DEVICE_LICENCE_NAMES.contains(d.getKey().name())) {
                // Only VIDEOBADGE and VIDEOTAG exist in the enum, so only those reach the 1.0 map.
                this.devices.put(d.getKey().name(), d.getValue());
            }

            // update 2.0 devices using JSON serialized names
            this.devices2.put(EnumUtil.serializedNameOrName(d.getKey()), d.getValue());
        }
    }

    /** An CVM only site doesn't allow grants to be replicated to it */
    public boolean shouldReplicateToSite() {

        // CVM only sites will not have grants replicated to them
        if (getSiteOfflineDays() == 0) {
            return false;
        }

        // device grants
        if (this.getDevices() != null && !this.getDevices().isEmpty()) {
            return true;
        }

        // BAS (Connect grant)
        if (this.dockControllersLicensedForBas != null && this.dockControllersLicensedForBas != 0) {
            return true;
        }

        // software assurance
        if (this.softwareAssuranceEndDate != null) {
            return true;
        }

        // any feature
        if (this.features != null) {
            for (String fname : this.features) {

                // is the feature supported?
                final PssOptionalFeature f = PssOptionalFeature.fromFeatureName(fname);
                // Unknown feature names are skipped rather than counted as replicable.
                if (f != null && f.replicateFromCvm) {
                    return true;
                }
            }
        }

        // otherwise there's nothing to replicate
        return false;
    }

    public int getSiteOfflineDays() {
        if (this.siteOfflineDays == null) {
            return DEFAULT_CVM_LICENCE_VALID_DAYS;
        }

        return this.siteOfflineDays;
    }

    /** Any implied grants go here; called on ingest. */
    public void applyImplicitGrants() {
        // Add the "incidents" grant to earlier-level licences that grant asset import or devices
        if (this.level < INCIDENT_LICENCE_EXPLICIT_LEVEL &&
                this.features!=null && !this.features.contains("incidents")
            &&  (
                    (this.features.contains("assetimport"))
                    || (this.devices != null && !this.devices.isEmpty())
                    || (this.devices2 != null && !this.devices2.isEmpty())
                )
        ) {
            // This changes the list in place, so features must be a modifiable list, such as one
            // created by deserialisation.
            this.features.add("incidents");
        }

        // Example: a grant with "assetimport" and no capacity ends up with capacity -1, which
        // means unlimited.
        if (this.features != null && this.features.contains("assetimport") && this.assetImportUserCapacity == null) {
            //default is unlimited
            this.assetImportUserCapacity = UNLIMITED_ASSET_IMPORT_USER_CAPACITY;
        }
    }
}
