/*
 * Holds account-level metadata for Pendo analytics: identity, deployment, licensed counts per
 * device family, storage totals and firmware versions. The constructor presets application to a
 * fixed product name, and cloneInto copies every field from one instance into another in place.
 */
package com.albenex.pss.manager.model.pendoanalytics;

import java.util.ArrayList;
import java.util.List;

public class PendoAccountMetadataAdto {

    public String id;
    public String application;
    public String accountId;
    public String accountName;
    public String accountFqdn;
    public String accountVmVersion;
    public String accountHostingLocation;
    public String accountCountryDataOrigin;
    public String accountTier;
    public String deploymentType;
    public boolean isGrid;
    public String segment;
    public List<String> licensedFeatures;

    public int licensedDevicesVB200_300_400;
    public int licensedDevicesVT50_100;
    public int licensedDevicesBodyWorn;
    public int licensedDevicesM500;
    public int licensedDevicesVSeries;

    public double objectStorageCapacity;
    public String softwareAssuranceEndDate;
    public String mediaUsers;
    public long totalFootageStored;
    public long totalMediaInSystem;
    public List<String> deviceFirmwareVersions;

    /**
     * Every new instance starts with this application value; all other fields stay null, false or
     * zero until set.
     */
    public PendoAccountMetadataAdto() {
        this.application = "VideoManager EX";
    }

    /**
     * No-op when either argument is null; otherwise each field is assigned in turn, so a newly
     * added field must also be copied here.
     */
    public static void cloneInto(PendoAccountMetadataAdto source, PendoAccountMetadataAdto target) {
        if (source == null || target == null) return;

        target.id = source.id;
        target.accountId = source.accountId;
        target.accountName = source.accountName;
        target.accountFqdn = source.accountFqdn;
        target.accountVmVersion = source.accountVmVersion;
        target.accountHostingLocation = source.accountHostingLocation;
        target.accountCountryDataOrigin = source.accountCountryDataOrigin;
        target.accountTier = source.accountTier;
        target.deploymentType = source.deploymentType;
        target.isGrid = source.isGrid;
        target.segment = source.segment;
        // A non-null source list is copied into a new mutable ArrayList, which accepts null
        // elements, whereas a null one becomes an unmodifiable List.of(); code that adds to
        // target.licensedFeatures must allow for both.
        target.licensedFeatures = source.licensedFeatures != null ? new ArrayList<>(source.licensedFeatures) : List.of();
        target.licensedDevicesVB200_300_400 = source.licensedDevicesVB200_300_400;
        target.licensedDevicesVT50_100 = source.licensedDevicesVT50_100;
        target.licensedDevicesBodyWorn = source.licensedDevicesBodyWorn;
        target.licensedDevicesM500 = source.licensedDevicesM500;
        target.licensedDevicesVSeries = source.licensedDevicesVSeries;
        target.objectStorageCapacity = source.objectStorageCapacity;
        target.softwareAssuranceEndDate = source.softwareAssuranceEndDate;
        target.mediaUsers = source.mediaUsers;
        target.totalFootageStored = source.totalFootageStored;
        target.totalMediaInSystem = source.totalMediaInSystem;
        target.deviceFirmwareVersions = source.deviceFirmwareVersions != null ? new ArrayList<>(source.deviceFirmwareVersions) : List.of();
        // Copied last and without a null check, so it overwrites the constructor default; a source
        // whose application was set to null leaves the target null too.
        target.application = source.application;
    }
}
