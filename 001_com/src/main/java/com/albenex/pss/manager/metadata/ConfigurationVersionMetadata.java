/*
 * Captures, for one site, a hash or a database high-water mark for each configuration element,
 * plus site identity fields, so that two copies can be compared element by element. The full
 * constructor fills every element from a Configuration and two certificate chains. The no-argument
 * constructor leaves every element null. Each element carries its own compat number, read through
 * getCompat, which treats a null compat as 1. reset keeps the object but puts in a new central id
 * and blanks each element's hash or max version, skipping any element that is null.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.model.Configuration;
import com.albenex.pss.manager.model.UserPairingProfile;
import com.albenex.pss.platform.PlatformInfo;
import com.albenex.pss.util.TimeZoneUtil;
import com.google.gson.annotations.SerializedName;

/**
 * Version information about the PSS configuration: a hash or a maximum database version for each
 * configuration element, together with the compatibility version it was produced with.
 */
public class ConfigurationVersionMetadata {
    public String siteSchemaFingerprint;
    public String siteVersion;

    public PlatformInfo platformInfo;
    public Integer proxyVersion;
    public String timeZoneId;
    public boolean supportsDeleteFootageAfterUpload;
    public boolean supportsEstateReplication;

    public HashVersion centralId;          // compat 1
    public HashVersion keyConfiguration;
    public HashVersion estateAuth;

    /**
     * Gson reads and writes this field under the key companionAppConfigPolicy, not the Java field
     * name, so renaming the field leaves the JSON unchanged but changing the annotation does not.
     */
    @SerializedName("companionAppConfigPolicy")
    public HashVersion mobileAppConfigPolicy;

    public HashVersion roles;

    public DbMaxVersion users;             // max version compat 3

    public HashVersion passwordComplexity;
    public HashVersion deviceProfiles;
    public HashVersion wifiProfiles;
    public HashVersion vehicleNetworkProfiles;

    public HashVersion customFields;           // compat 18

    public HashVersion videoDeletionPolicy;
    public HashVersion reportDeletionPolicy;
    public HashVersion exportDeletionPolicy;

    public HashVersion incidentDeletionPolicy; // compat 2

    public HashVersion cvmLicences;
    public HashVersion cvmLicenceValidation;

    public HashVersion deviceImages;
    public HashVersion playbackReasonPolicy;

    public DbMaxVersion userPairingProfiles;

    public HashVersion importProfiles;
    public HashVersion exportProfiles;

    public HashVersion autoIncidentCreation;

    public HashVersion auditLogsDeletionPolicy;

    public HashVersion vmCaIssuer;

    public HashVersion agencyId;

    public DbMaxVersion vehicleConfigs;
    public DbMaxVersion officerPreferences;

    public HashVersion cvmReplicationConfiguration;

    public HashVersion apns;

    public HashVersion vmaSigningKeyIssuer;

    /**
     * An element whose state is identified by a content hash. compat records the format version
     * the hash was produced with.
     */
    public static class HashVersion
    {
        public String hash;
        public Integer compat;

        protected HashVersion() {}
        public HashVersion(String hashVal, Integer compatIn) {
            hash = hashVal;
            compat = compatIn;
        }

        /**
         * Unboxes compat with a default: centralId, built with a null compat, reports 1, while
         * roles, built with 2, reports 2.
         */
        public int getCompat() {
            return (compat == null) ? 1 : compat;
        }
    }

    /**
     * An element whose state is identified by the highest database version number seen rather than
     * by a hash. It uses the same rule that a null compat means 1.
     */
    public static class DbMaxVersion
    {
        public Long maxVersion;
        public Integer compat;

        protected DbMaxVersion() {}
        public DbMaxVersion(Long maxVersion, Integer compat) {
            this.maxVersion = maxVersion;
            this.compat = compat;
        }

        public int getCompat() {
            return (compat == null) ? 1 : compat;
        }
    }

    /**
     * Every element starts null here. reset copes with that because it checks each element before
     * touching it, apart from centralId, which it always replaces.
     */
    public ConfigurationVersionMetadata() {}

    public ConfigurationVersionMetadata(Configuration currentConfiguration, StoredCertificateChain vmCaCert,
            StoredCertificateChain vmaSigningCert, String localSchemaFingerprint) {

        siteVersion = Version.getVdsReportedVersion();
        siteSchemaFingerprint = localSchemaFingerprint;
        platformInfo = PlatformInfo.get();

        // For any instance built by this constructor, proxyVersion is fixed at 1 and both supports
        // flags are true. The no-argument constructor leaves proxyVersion null and the flags
        // false.
        proxyVersion = 1;
        timeZoneId = TimeZoneUtil.getZoneIdStringIfConfigurable();
        supportsDeleteFootageAfterUpload = true;
        supportsEstateReplication = true;

        // Elements given a null compat report 1 through getCompat. Explicit values, such as 2 for
        // roles, 14 for deviceProfiles and 18 for customFields, mark a later format for that
        // element alone.
        centralId = new HashVersion(currentConfiguration.getCentralBasestationId(), null);
        keyConfiguration = new HashVersion(currentConfiguration.getKeyConfigurationHash(), null);
        estateAuth = new HashVersion(currentConfiguration.getEstateAuthConfigurationHash(), null);
        mobileAppConfigPolicy = new HashVersion(currentConfiguration.getMobileAppConfigPolicyHash(), null);
        roles = new HashVersion(currentConfiguration.getRoleConfigurationHash(), Integer.valueOf(2));
        users = new DbMaxVersion(currentConfiguration.getLastUserVersionNumber(), Integer.valueOf(3));
        passwordComplexity = new HashVersion(currentConfiguration.getPasswordComplexityHash(), null);
        deviceProfiles = new HashVersion(currentConfiguration.getDeviceProfilesHash(), Integer.valueOf(14));
        wifiProfiles = new HashVersion(currentConfiguration.getWifiProfilesHash(), null);
        vehicleNetworkProfiles = new HashVersion(currentConfiguration.getVehicleNetworkProfilesHash(), null);
        customFields = new HashVersion(currentConfiguration.getCustomFieldsHash(), Integer.valueOf(18));
        videoDeletionPolicy = new HashVersion(currentConfiguration.getFootageDeletionPolicyHash(), Integer.valueOf(2));
        reportDeletionPolicy = new HashVersion(currentConfiguration.getReportsDeletionPolicyHash(), null);
        exportDeletionPolicy = new HashVersion(currentConfiguration.getExportsDeletionPolicyHash(), null);
        incidentDeletionPolicy = new HashVersion(currentConfiguration.getIncidentsDeletionPolicyHash(), Integer.valueOf(2));
        cvmLicences = new HashVersion(currentConfiguration.getCvmLicencesHash(), null);
        cvmLicenceValidation = new HashVersion(currentConfiguration.getCvmLicenceValidationHash(), null);
        deviceImages = new HashVersion(currentConfiguration.getDeviceImagesHash(), null);
        playbackReasonPolicy = new HashVersion(currentConfiguration.getPlaybackReasonPolicyHash(), null);
        // The compat here comes from a constant on UserPairingProfile rather than a literal, so it
        // follows that class.
        userPairingProfiles = new DbMaxVersion(currentConfiguration.getLastUserPairingVersionNumber(), UserPairingProfile.REPLICATION_COMPAT_VERSION);
        importProfiles = new HashVersion(currentConfiguration.getImportProfilesHash(), null);
        exportProfiles = new HashVersion(currentConfiguration.getExportProfilesHash(), null);
        autoIncidentCreation = new HashVersion(currentConfiguration.getAutoIncidentCreationHash(), null);
        auditLogsDeletionPolicy = new HashVersion(currentConfiguration.getAuditLogsDeletionPolicyHash(), null);
        // This hash is not taken from the Configuration but from the certificate chain. It is null
        // when the chain is null or holds fewer than two certificates.
        vmCaIssuer = new HashVersion(getStoredCertificateChainHash(vmCaCert), null);
        agencyId = new HashVersion(currentConfiguration.getAgencyId(), null);
        // vehicleConfigs uses the last received sequence number as its max version, not a version
        // number like users does.
        vehicleConfigs = new DbMaxVersion(currentConfiguration.getLastReceivedVehicleConfigSeqNo(), null);
        officerPreferences = new DbMaxVersion(currentConfiguration.getLastOfficerPreferencesVersionNumber(), null);
        cvmReplicationConfiguration = new HashVersion(currentConfiguration.getCvmReplicationConfigurationHash(), null);

        apns = new HashVersion(currentConfiguration.getApnsHash(), null);
        vmaSigningKeyIssuer = new HashVersion(getStoredCertificateChainHash(vmaSigningCert), null);
    }

    /**
     * Returns the thumbprint of certs.get(1). A null chain, or a chain of zero or one
     * certificates, gives null. For example, a two-certificate chain yields the thumbprint of its
     * second entry.
     */
    private static String getStoredCertificateChainHash(StoredCertificateChain vmCaCert) {
        if (vmCaCert != null && vmCaCert.certs.size() >= 2) {
            // Thumbprint of the second certificate in the chain
            return vmCaCert.certs.get(1).getThumbprint();
        }
        return null;
    }

    /**
     * Changes each element in place, so the existing HashVersion and DbMaxVersion objects keep
     * their compat values and only their hash or max version changes. Elements that are null stay
     * null. The order of the steps does not matter because each step touches one element.
     */
    public void reset(String centralId) {
        // Sets the new central id and clears the stored versions
        this.centralId = new HashVersion(centralId, null);
        if (keyConfiguration != null) {
            this.keyConfiguration.hash = "";
        }
        if (estateAuth != null) {
            this.estateAuth.hash = "";
        }
        if (mobileAppConfigPolicy != null) {
            this.mobileAppConfigPolicy.hash = "";
        }
        if (roles != null) {
            this.roles.hash = "";
        }
        if (passwordComplexity != null) {
            this.passwordComplexity.hash = "";
        }
        if (deviceProfiles != null) {
            this.deviceProfiles.hash = "";
        }
        if (wifiProfiles != null) {
            this.wifiProfiles.hash = "";
        }
        if (vehicleNetworkProfiles != null) {
            this.vehicleNetworkProfiles.hash = "";
        }
        // users and userPairingProfiles are emptied to null, while vehicleConfigs and
        // officerPreferences below are set to 0. A reader has to handle both markers.
        if (users != null) {
            this.users.maxVersion = null;
        }
        if (customFields != null) {
            this.customFields.hash = "";
        }
        if (videoDeletionPolicy != null) {
            this.videoDeletionPolicy.hash = "";
        }
        if (reportDeletionPolicy != null) {
            this.reportDeletionPolicy.hash = "";
        }
        if (exportDeletionPolicy != null) {
            this.exportDeletionPolicy.hash = "";
        }
        if (incidentDeletionPolicy != null) {
            this.incidentDeletionPolicy.hash = "";
        }
        if (cvmLicences != null) {
            this.cvmLicences.hash = "";
        }
        if (cvmLicenceValidation != null) {
            this.cvmLicenceValidation.hash = "";
        }
        if (deviceImages != null) {
            this.deviceImages.hash = "";
        }
        if (playbackReasonPolicy != null) {
            this.playbackReasonPolicy.hash = "";
        }
        if (userPairingProfiles != null) {
            this.userPairingProfiles.maxVersion = null;
        }
        if (importProfiles != null) {
            this.importProfiles.hash = "";
        }
        if (exportProfiles != null) {
            this.exportProfiles.hash = "";
        }
        if (autoIncidentCreation != null) {
            this.autoIncidentCreation.hash = "";
        }
        if (auditLogsDeletionPolicy != null) {
            this.auditLogsDeletionPolicy.hash = "";
        }
        if (agencyId != null) {
            this.agencyId.hash = "";
        }
        // This resets to 0 rather than null, so a reader still gets a number for vehicleConfigs
        // and officerPreferences after a reset.
        if (vehicleConfigs != null) {
            this.vehicleConfigs.maxVersion = 0L;
        }
        if (officerPreferences != null) {
            this.officerPreferences.maxVersion = 0L;
        }
        if (cvmReplicationConfiguration != null) {
            this.cvmReplicationConfiguration.hash = "";
        }
        if (apns != null) {
            this.apns.hash = "";
        }
        // The two certificate-derived hashes are blanked too, even though they come from the
        // chains and not from the Configuration.
        if (vmCaIssuer != null) {
            this.vmCaIssuer.hash = "";
        }
        if (vmaSigningKeyIssuer != null) {
            this.vmaSigningKeyIssuer.hash = "";
        }
    }
}
