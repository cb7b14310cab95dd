/*
 * Aggregates an estate's configuration into one object of public fields, one for each
 * configuration area, alongside a few identifier and key-spec values. Every field can be left
 * null. SerializedName is a Gson annotation, so JSON field names follow the Java field names
 * except where it renames one.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;
import com.albenex.pss.platform.PlatformChangeRequestSubmission;
import com.google.gson.annotations.SerializedName;

public class ConfigurationMetadata {
    
    public String centralId;
    
    public KeyConfigurationMetadata keyConfiguration;
    public RoleConfigurationMetadata roles;
    public PasswordComplexityConfigurationMetadata passwordComplexity;
    
    public UserConfigurationMetadata users;
    
    public DeviceProfileConfigurationMetadata deviceProfiles;
    
    public WifiProfileConfigurationMetadata wifiProfiles;
    public VehicleNetworkProfileConfigurationMetadata vehicleNetworkProfiles;
    
    public CustomFieldsConfigurationMetadata customFields;
    
    /**
     * These four deletion policy types also appear as replace elements in ConfigMetadataXml.
     */
    public FootageDeletionPolicyConfigurationMetadata footageDeletionPolicy;
    public ReportsDeletionPolicyConfigurationMetadata reportDeletionPolicy;
    public ExportsDeletionPolicyConfigurationMetadata exportDeletionPolicy;
    public IncidentsDeletionPolicyConfigurationMetadata incidentDeletionPolicy;
    
    public CvmLicencesMetadata cvmLicences;
    public CvmLicenceValidationMetadata cvmLicenceValidation;
    
    public PlatformChangeRequestSubmission platformChangeRequest;
    
    public String timeZoneId;
    
    public DeviceImagesConfigurationMetadata deviceImages;
    
    /**
     * May hold the unavailable() form of CertificateConfigurationMetadata, whose lists are null.
     * Readers should therefore check isAvailable before walking them.
     */
    public CertificateConfigurationMetadata estateAuth;
    
    public PlaybackReasonPolicyConfigurationMetadata playbackReasonPolicy;

    /**
     * The JSON key stays companionAppConfigPolicy whatever the Java field is called. Changing the
     * annotation value would stop existing JSON under that key from reaching this field.
     */
    @SerializedName("companionAppConfigPolicy")
    public MobileAppConfigPolicyMetadata mobileAppConfigPolicy;

    public UserPairingProfileConfigurationMetadata userPairingProfileConfig;
    
    public ImportProfileConfigurationMetadata importProfiles;
    public ExportProfileConfigurationMetadata exportProfiles;
    
    public AutoIncidentCreationConfigurationMetadata autoIncidentCreation;
    
    public AuditLogsDeletionPolicyConfigurationMetadata auditLogsDeletionPolicy;
    
    public String agencyId;
    public VehicleConfigsMetadata vehicleConfigs;    
    public OfficerPreferencesConfigurationMetadata officerPreferences;
    public CvmReplicationConfigurationMetadata cvmReplicationConfiguration;
    public ApnConfigurationMetadata apnConfiguration; 
    
    /**
     * Both key specs share the GenerateKeySpecAdto type and are kept as separate fields, so each
     * can be set or left null on its own.
     */
    public GenerateKeySpecAdto createVmCaKeySpec;
    public GenerateKeySpecAdto createVmaSigningKeySpec;
}
