/*
 * Plain public-field holder for a licence status summary: enabled and incompatible features,
 * device licences, expiry and assurance dates, storage and import-user capacities with their used
 * amounts, and flags for which limits are breached.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.licence.auth.PssOptionalFeature;

import java.util.Date;
import java.util.List;

public class PssGlobalLicenceStatusAdto {
    public List<PssOptionalFeature> features;
    public List<PssOptionalFeature> incompatibleFeatures;
    public List<PssDeviceLicenceAdto> deviceLicences;
    public boolean showExpiryNotification;
    public Date pendingExpiryDate;
    public long objectStorageCapacity;
    public long assetImportUserCapacity;
    public Date softwareAssuranceEndDate;
    public boolean isConnect;
    public long objectStorageSpaceUsed;
    public long assetImportUserCapacityUsed;
    public boolean centralManagerBreach;
    public boolean streamingBreach;
    public boolean assetImportUserCapacityBreach;
}
