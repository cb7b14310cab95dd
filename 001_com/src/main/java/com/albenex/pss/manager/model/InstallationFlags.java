/*
 * Stores a set of yes/no markers and a few numeric values, persisted as a JPA entity, with a
 * reader and a writer for each. Each boolean starts false and changes only when its setter is
 * called. A caller can read a marker, act on it, then set it and save the entity so the new value
 * is there on later loads. The int, long and Long fields hold numbers rather than yes/no answers,
 * and the Long ones can also hold null. The class has no logic of its own: it only keeps what its
 * setters receive and returns it, so any order of checks or updates belongs to its callers.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.validation.constraints.NotNull;

/**
 * Marks the class for persistence. No field carries a mapping annotation, while four getters carry
 * Column annotations. Under JPA, those getter annotations take effect only with property access,
 * and the shown code leaves the access type to the superclass. Before moving any annotation
 * between a field and a getter, check which access type the superclass sets.
 */
@Entity
public class InstallationFlags extends SerializableHibernateEntity {

    /**
     * Fixed serialization version. Changing it makes instances serialized under the old value fail
     * to deserialize with an InvalidClassException, so keep it unless the serialized form is meant
     * to break.
     */
    private static final long serialVersionUID = -7469858913711306647L;
    /**
     * Every boolean here is a primitive, so a new instance reports false for each marker until its
     * setter is called. A database NULL cannot be stored in these fields, so the columns behind
     * them need a value in every row.
     */
    private boolean cleanOddDeletedVideoFiles;
    private boolean cleanIncident;
    private boolean filledInVideoFileEndTimes;
    private boolean missedUpgradersRun;
    private boolean passwordComplexity;
    private boolean populatedDeviceOperatorPermissions;
    private boolean markGeneratingReposrtAsFailed;
    private boolean sanitizedVideoFileTimes;
    private boolean defaultWebRoles;
    private boolean populatedCustomFieldValidators;
    private boolean populatedCustomFieldDefaults;
    private boolean deletedAttachmentFileSpaces;
    private boolean deletedDisabledRoles;
    private boolean reReplicatedUsers;
    /**
     * Plain int, so it starts at 0 and cannot be null. Its setter stores any int without a range
     * check, negatives included.
     */
    private int lastAutoGrantedPermission;
    private boolean addedDefaultX100X200ButtonAction;
    private boolean resetReportDatesToUtcMidnight;
    private boolean updatedPasswordHashes;
    private boolean setupExportProfiles;
    private boolean minimizedAuditLogChargerEvents;
    /**
     * A boxed Long, unlike the primitive long fields below. It starts as null and can be set back
     * to null, so callers must handle null before unboxing or they get a NullPointerException.
     */
    private Long auditLogChargerEventsLastProcessedDevice;
    private boolean cleanedOrphanedAttachedFiles;
    /**
     * Primitive long, so it starts at 0 and can never be null. A stored 0 and a value that was
     * never set look the same.
     */
    private long auditLogClientNameLastProcessedId;
    private boolean fillMissingIncidentSignatures;
    /**
     * Primitive long with the same 0 start as the field above. Its setter accepts any long, with
     * no check that the value only grows.
     */
    private long auditLogAuditLocationBasestationLastProcessedId;
    /**
     * Also defaults to false on construction. A new instance therefore reports no need for initial
     * setup until true is passed to its setter.
     */
    private boolean requiresInitialSetup;
    private boolean resentRecorderAdmin;
    private boolean reReplicateUserAppConfig;
    private boolean addedClearanceFileExportProfile;
    private boolean addCustomFieldUrlValidator;
    private boolean haveSetupRtspAuthMode;
    private boolean doneHwRevUpgrade;
    private boolean clearedDeviceAvailabiltyData;
    private boolean movedEmailProperties;
    private boolean movedDeviceMaintenanceProperties;
    private boolean removedGpsPoints;
    /**
     * Boxed Long like the charger-events field: null until set, and callers reading it must handle
     * null.
     */
    private Long gpsPointLastProcessedDeviceId;
    private boolean addedDefaultX100X200LedVibrate;
    private boolean oAuth2MappingSetup;
    private boolean changedConnectionLossRestartTime;
    private boolean checkedDefaultAlbenexColourScheme;
    private boolean oAuth2RealmMappingSetup;
    private boolean movedUseWebSockets;
    private boolean movedDownloadOldestFirst;
    private boolean movedAiRedactionSettings;
    private boolean fixRealmsSettingsConfig;
    private boolean modifyMediaFieldSummary;
    private boolean defaultMediaRoles;
    private boolean addDefaultEventCategoryFields;
    private boolean storeEncryptedVehicleAdminPassword;
    private boolean addDefaultVehicleRole;
    private boolean updatedExportJobPriorities;
    private boolean addedMultiCertificateInRealms;
    private boolean initialisedIncidentLabelField;
    private boolean encryptFileSpaceEncryptionKeys;
    /**
     * One of the four fields whose column name is given by an annotation on its getter rather than
     * left to a naming strategy.
     */
    private boolean v200DeviceProfileAudioDefaultCorrect;
    private boolean updatedRfidDefaultSettings;
    private boolean v200DeviceProfileIdleBehaviourCorrect;
    private boolean addOffloadDefaultsCustomMediaField;
    private boolean changeStatusMediaFieldColWidth;
    private boolean v500DeviceProfileMobileNetworkConnection;
    private boolean networkProfileUpdatePerNetworkStreamingAndOffloadFlags;

    /**
     * Accessors mix is and get prefixes for booleans. JavaBeans introspection accepts both for a
     * boolean reader, so each pair still forms one property named after the text that follows the
     * prefix.
     */
    public boolean isCleanOddDeletedVideoFiles() {
        return cleanOddDeletedVideoFiles;
    }

    public void setCleanOddDeletedVideoFiles(boolean cleanOddDeletedVideoFiles) {
        this.cleanOddDeletedVideoFiles = cleanOddDeletedVideoFiles;
    }

    public boolean isCleanIncident() {
        return cleanIncident;
    }

    public void setCleanIncident(boolean cleanIncident) {
        this.cleanIncident = cleanIncident;
    }

    /**
     * Reader and writer are protected, so only this package and subclasses can call them.
     * Persistence providers can still use protected accessors under property access.
     */
    protected boolean getFilledInVideoFileEndTimes() {
        return filledInVideoFileEndTimes;
    }

    protected void setFilledInVideoFileEndTimes(boolean filledInVideoFileEndTimes) {
        this.filledInVideoFileEndTimes = filledInVideoFileEndTimes;
    }

    /**
     * Protected like the pair above, so code outside the package or class hierarchy cannot read or
     * change this marker.
     */
    protected boolean getMissedUpgradersRun() {
        return missedUpgradersRun;
    }

    protected void setMissedUpgradersRun(boolean missedUpgradersRun) {
        this.missedUpgradersRun = missedUpgradersRun;
    }

    /**
     * The reader is public but the writer is protected. Outside code can check this marker but
     * cannot change it directly.
     */
    public boolean isPasswordComplexity() {
        return passwordComplexity;
    }

    protected void setPasswordComplexity(boolean passwordComplexity) {
        this.passwordComplexity = passwordComplexity;
    }

    public boolean isPopulatedDeviceOperatorPermissions() {
        return populatedDeviceOperatorPermissions;
    }

    public void setPopulatedDeviceOperatorPermissions(boolean populatedDeviceOperatorPermissions) {
        this.populatedDeviceOperatorPermissions = populatedDeviceOperatorPermissions;
    }

    public boolean isMarkGeneratingReposrtAsFailed() {
        return markGeneratingReposrtAsFailed;
    }

    public void setMarkGeneratingReposrtAsFailed(boolean markGeneratingReposrtAsFailed) {
        this.markGeneratingReposrtAsFailed = markGeneratingReposrtAsFailed;
    }

    /**
     * Both accessors are protected. Under property access, making them public does not change the
     * mapping, but it does widen who can flip the marker.
     */
    protected boolean isSanitizedVideoFileTimes() {
        return sanitizedVideoFileTimes;
    }

    protected void setSanitizedVideoFileTimes(boolean sanitizedVideoFileTimes) {
        this.sanitizedVideoFileTimes = sanitizedVideoFileTimes;
    }

    public boolean isDefaultWebRoles() {
        return defaultWebRoles;
    }

    public void setDefaultWebRoles(boolean defaultWebRoles) {
        this.defaultWebRoles = defaultWebRoles;
    }

    /**
     * A get-prefixed reader on a primitive boolean. JavaBeans still derives the property name
     * populatedCustomFieldValidators from it.
     */
    public boolean getPopulatedCustomFieldValidators() {
        return populatedCustomFieldValidators;
    }

    /**
     * The parameter name differs from the field, but assignment goes through this., so nothing is
     * shadowed and the field gets the passed value.
     */
    public void setPopulatedCustomFieldValidators(boolean populated) {
        this.populatedCustomFieldValidators = populated;
    }

    public boolean getPopulatedCustomFieldDefaults() {
        return populatedCustomFieldDefaults;
    }

    public void setPopulatedCustomFieldDefaults(boolean populated) {
        this.populatedCustomFieldDefaults = populated;
    }

    public boolean getDeletedAttachmentFileSpaces() {
        return deletedAttachmentFileSpaces;
    }

    public void setDeletedAttachmentFileSpaces(boolean deletedAttachmentFileSpaces) {
        this.deletedAttachmentFileSpaces = deletedAttachmentFileSpaces;
    }

    @NotNull
    public boolean getDeletedDisabledRoles() {
        return deletedDisabledRoles;
    }

    public void setDeletedDisabledRoles(boolean deletedDisabledRoles) {
        this.deletedDisabledRoles = deletedDisabledRoles;
    }

    @NotNull
    public boolean getReReplicatedUsers() {
        return reReplicatedUsers;
    }

    public void setReReplicatedUsers(boolean reReplicatedUsers) {
        this.reReplicatedUsers = reReplicatedUsers;
    }

    /**
     * Returns the stored int unchanged, 0 when never set.
     */
    public int getLastAutoGrantedPermission() {
        return lastAutoGrantedPermission;
    }

    /**
     * Stores any int with no comparison against the current value. For example, passing 3 after 7
     * leaves 3.
     */
    public void setLastAutoGrantedPermission(int lastAutoGrantedPermission) {
        this.lastAutoGrantedPermission = lastAutoGrantedPermission;
    }

    /**
     * The reader and field name the two models together. The setter's parameter name lists only
     * one, but it still writes this same combined field.
     */
    public boolean getAddedDefaultX100X200ButtonAction() {
        return addedDefaultX100X200ButtonAction;
    }

    public void setAddedDefaultX100X200ButtonAction(boolean addedDefaultX100ButtonAction) {
        this.addedDefaultX100X200ButtonAction = addedDefaultX100ButtonAction;
    }

    public boolean getResetReportDatesToUtcMidnight() {
        return resetReportDatesToUtcMidnight;
    }

    public void setResetReportDatesToUtcMidnight(boolean resetReportDatesToUtcMidnight) {
        this.resetReportDatesToUtcMidnight = resetReportDatesToUtcMidnight;
    }

    public boolean getSetupExportProfiles() {
        return setupExportProfiles;
    }

    public void setSetupExportProfiles(boolean setupExportProfiles) {
        this.setupExportProfiles = setupExportProfiles;
    }

    public boolean getMinimizedAuditLogChargerEvents() {
        return minimizedAuditLogChargerEvents;
    }

    public void setMinimizedAuditLogChargerEvents(boolean minimizedAuditLogChargerEvents) {
        this.minimizedAuditLogChargerEvents = minimizedAuditLogChargerEvents;
    }

    /**
     * May return null, because the backing field is a boxed Long with no default.
     */
    public Long getAuditLogChargerEventsLastProcessedDevice() {
        return auditLogChargerEventsLastProcessedDevice;
    }

    /**
     * Accepts null, which resets the field to its initial state.
     */
    public void setAuditLogChargerEventsLastProcessedDevice(Long auditLogChargerEventsLastProcessedDevice) {
        this.auditLogChargerEventsLastProcessedDevice = auditLogChargerEventsLastProcessedDevice;
    }

    public boolean getUpdatedPasswordHashes() {
        return updatedPasswordHashes;
    }

    public void setUpdatedPasswordHashes(boolean updatedPasswordHashes) {
        this.updatedPasswordHashes = updatedPasswordHashes;
    }

    /**
     * Protected pair. The setter's parameter name is shorter than the field's but writes the same
     * orphaned-files field.
     */
    protected boolean getCleanedOrphanedAttachedFiles() {
        return cleanedOrphanedAttachedFiles;
    }

    protected void setCleanedOrphanedAttachedFiles(boolean cleanedAttachedFiles) {
        this.cleanedOrphanedAttachedFiles = cleanedAttachedFiles;
    }

    /**
     * Returns 0 until a value is stored, since the field is a primitive long.
     */
    public long getAuditLogClientNameLastProcessedId() {
        return auditLogClientNameLastProcessedId;
    }

    /**
     * Stores the value as given. No check keeps it from going backwards or negative.
     */
    public void setAuditLogClientNameLastProcessedId(long auditLogClientNameLastProcessedId) {
        this.auditLogClientNameLastProcessedId = auditLogClientNameLastProcessedId;
    }

    public boolean getFillMissingIncidentSignatures() {
        return fillMissingIncidentSignatures;
    }

    /**
     * The parameter name drops the word Missing, but the value lands in
     * fillMissingIncidentSignatures.
     */
    public void setFillMissingIncidentSignatures(boolean fillIncidentSignatures) {
        this.fillMissingIncidentSignatures = fillIncidentSignatures;
    }

    /**
     * Primitive long reader, 0 by default, so a caller cannot tell never set from set to 0.
     */
    public long getAuditLogAuditLocationBasestationLastProcessedId() {
        return auditLogAuditLocationBasestationLastProcessedId;
    }

    /**
     * Plain assignment, no validation, the same as the other numeric setters in this class.
     */
    public void setAuditLogAuditLocationBasestationLastProcessedId(long auditLogAuditLocationBasestationLastProcessedId) {
        this.auditLogAuditLocationBasestationLastProcessedId = auditLogAuditLocationBasestationLastProcessedId;
    }

    /**
     * Returns false for a new instance, because the field is a primitive boolean.
     */
    public boolean getRequiresInitialSetup() {
        return requiresInitialSetup;
    }

    public void setRequiresInitialSetup(boolean requiresInitialSetup) {
        this.requiresInitialSetup = requiresInitialSetup;
    }

    /**
     * Protected accessors, like the other restricted pairs, limit changes to this package and
     * subclasses.
     */
    protected boolean isResentRecorderAdmin() {
        return resentRecorderAdmin;
    }

    protected void setResentRecorderAdmin(boolean resentRecorderAdmin) {
        this.resentRecorderAdmin = resentRecorderAdmin;
    }

    public boolean isReReplicateUserAppConfig() {
        return reReplicateUserAppConfig;
    }

    public void setReReplicateUserAppConfig(boolean reReplicateUserAppConfig) {
        this.reReplicateUserAppConfig = reReplicateUserAppConfig;
    }

    public boolean getAddedClearanceFileExportProfile() {
        return addedClearanceFileExportProfile;
    }

    public void setAddedClearanceFileExportProfile(boolean addedClearanceFileExportProfile) {
        this.addedClearanceFileExportProfile = addedClearanceFileExportProfile;
    }

    public boolean getAddCustomFieldUrlValidator() {
        return addCustomFieldUrlValidator;
    }

    public void setAddCustomFieldUrlValidator(boolean addCustomFieldUrlValidator) {
        this.addCustomFieldUrlValidator = addCustomFieldUrlValidator;
    }

    public boolean getHaveSetupRtspAuthMode() {
        return haveSetupRtspAuthMode;
    }

    public void setHaveSetupRtspAuthMode(boolean haveSetupRtspAuthMode) {
        this.haveSetupRtspAuthMode = haveSetupRtspAuthMode;
    }

    public boolean getDoneHwRevUpgrade() {
        return doneHwRevUpgrade;
    }

    public void setDoneHwRevUpgrade(boolean doneHwRevUpgrade) {
        this.doneHwRevUpgrade = doneHwRevUpgrade;
    }

    /**
     * The reader, setter and field all share the same spelling, so JavaBeans pairs them as one
     * property.
     */
    public boolean isClearedDeviceAvailabiltyData() {
        return clearedDeviceAvailabiltyData;
    }

    public void setClearedDeviceAvailabiltyData(boolean clearedDeviceAvailabiltyData) {
        this.clearedDeviceAvailabiltyData = clearedDeviceAvailabiltyData;
    }

    public boolean isMovedEmailProperties() {
        return movedEmailProperties;
    }

    public void setMovedEmailProperties(boolean movedEmailProperties) {
        this.movedEmailProperties = movedEmailProperties;
    }

    public boolean isMovedDeviceMaintenanceProperties() {
        return movedDeviceMaintenanceProperties;
    }

    public void setMovedDeviceMaintenanceProperties(boolean movedDeviceMaintenanceProperties) {
        this.movedDeviceMaintenanceProperties = movedDeviceMaintenanceProperties;
    }

    public boolean isRemovedGpsPoints() {
        return removedGpsPoints;
    }

    public void setRemovedGpsPoints(boolean removedGpsPoints) {
        this.removedGpsPoints = removedGpsPoints;
    }

    /**
     * May return null. It is the second boxed Long in the class, next to the charger-events device
     * value.
     */
    public Long getGpsPointLastProcessedDeviceId() {
        return gpsPointLastProcessedDeviceId;
    }

    /**
     * Passing null clears the stored value back to its starting state.
     */
    public void setGpsPointLastProcessedDeviceId(Long gpsPointLastProcessedDeviceId) {
        this.gpsPointLastProcessedDeviceId = gpsPointLastProcessedDeviceId;
    }

    public boolean getAddedDefaultX100X200LedVibrate() {
        return addedDefaultX100X200LedVibrate;
    }

    public void setAddedDefaultX100X200LedVibrate(boolean addedDefaultX100X200LedVibrate) {
        this.addedDefaultX100X200LedVibrate = addedDefaultX100X200LedVibrate;
    }

    /**
     * JavaBeans drops the is prefix from isoAuth2MappingSetup and leaves oAuth2MappingSetup, which
     * matches the field name, so the reader pairs with setoAuth2MappingSetup.
     */
    public boolean isoAuth2MappingSetup() {
        return oAuth2MappingSetup;
    }

    /**
     * After dropping set, the name leaves oAuth2MappingSetup, the same property as the reader
     * above, even though the parameter is named differently.
     */
    public void setoAuth2MappingSetup(boolean setupOAuth2Mapping) {
        this.oAuth2MappingSetup = setupOAuth2Mapping;
    }

    public boolean isChangedConnectionLossRestartTime() {
        return changedConnectionLossRestartTime;
    }

    public void setChangedConnectionLossRestartTime(boolean changedConnectionLossRestartTime) {
        this.changedConnectionLossRestartTime = changedConnectionLossRestartTime;
    }

    public boolean isCheckedDefaultAlbenexColourScheme() {
        return checkedDefaultAlbenexColourScheme;
    }

    public void setCheckedDefaultAlbenexColourScheme(boolean checkedDefaultAlbenexColourScheme) {
        this.checkedDefaultAlbenexColourScheme = checkedDefaultAlbenexColourScheme;
    }

    /**
     * Follows the same is plus lowercase-o pattern as the reader above. It resolves to the
     * property oAuth2RealmMappingSetup.
     */
    public boolean isoAuth2RealmMappingSetup() {
        return oAuth2RealmMappingSetup;
    }

    /**
     * Pairs with the reader above through the shared oAuth2RealmMappingSetup property name. The
     * parameter name does not affect this.
     */
    public void setoAuth2RealmMappingSetup(boolean setupOAuth2RealmMapping) {
        this.oAuth2RealmMappingSetup = setupOAuth2RealmMapping;
    }

    /**
     * A get-prefixed boolean reader. The next three pairs are declared in a different order from
     * their fields, which does not affect the mapping.
     */
    public boolean getMovedUseWebSockets() {
        return movedUseWebSockets;
    }

    public void setMovedUseWebSockets(boolean movedUseWebSockets) {
        this.movedUseWebSockets = movedUseWebSockets;
    }

    public boolean getMovedAiRedactionSettings() {
        return movedAiRedactionSettings;
    }

    public void setMovedAiRedactionSettings(boolean movedAiRedactionSettings) {
        this.movedAiRedactionSettings = movedAiRedactionSettings;
    }

    public boolean getMovedDownloadOldestFirst() {
        return movedDownloadOldestFirst;
    }

    public void setMovedDownloadOldestFirst(boolean movedDownloadOldestFirst) {
        this.movedDownloadOldestFirst = movedDownloadOldestFirst;
    }

    public boolean isFixRealmsSettingsConfig() {
        return fixRealmsSettingsConfig;
    }

    public void setFixRealmsSettingsConfig(boolean fixRealmsSettingsConfig) {
        this.fixRealmsSettingsConfig = fixRealmsSettingsConfig;
    }

    public boolean isModifyMediaFieldSummary() {
        return modifyMediaFieldSummary;
    }

    public void setModifyMediaFieldSummary(boolean modifyMediaFieldSummary) {
        this.modifyMediaFieldSummary = modifyMediaFieldSummary;
    }

    public boolean isChangeStatusMediaFieldColWidth() {
        return changeStatusMediaFieldColWidth;
    }

    public void setChangeStatusMediaFieldColWidth(boolean changeStatusMediaFieldColWidth) {
        this.changeStatusMediaFieldColWidth = changeStatusMediaFieldColWidth;
    }

    public boolean isDefaultMediaRoles() {
        return defaultMediaRoles;
    }

    public void setDefaultMediaRoles(boolean defaultMediaRoles) {
        this.defaultMediaRoles = defaultMediaRoles;
    }

    public boolean isAddDefaultEventCategoryFields() {
        return addDefaultEventCategoryFields;
    }

    public void setAddDefaultEventCategoryFields(boolean addDefaultEventCategoryFields) {
        this.addDefaultEventCategoryFields = addDefaultEventCategoryFields;
    }

    public boolean isStoreEncryptedVehicleAdminPassword() {
        return storeEncryptedVehicleAdminPassword;
    }

    public void setStoreEncryptedVehicleAdminPassword(boolean storeEncryptedVehicleAdminPassword) {
        this.storeEncryptedVehicleAdminPassword = storeEncryptedVehicleAdminPassword;
    }

    public boolean isAddDefaultVehicleRole() {
        return addDefaultVehicleRole;
    }

    public void setAddDefaultVehicleRole(boolean addDefaultVehicleRole) {
        this.addDefaultVehicleRole = addDefaultVehicleRole;
    }

    public boolean hasUpdatedExportJobPriorities() {
        return updatedExportJobPriorities;
    }

    /**
     * Plain setter for the export-job-priorities marker, whose reader above uses a has prefix
     * instead of is or get.
     */
    public void setUpdatedExportJobPriorities(boolean updatedExportJobPriorities) {
        this.updatedExportJobPriorities = updatedExportJobPriorities;
    }

    public boolean isAddedMultiCertificateInRealms() {
        return addedMultiCertificateInRealms;
    }

    public void setAddedMultiCertificateInRealms(boolean addedMultiCertificateInRealms) {
        this.addedMultiCertificateInRealms = addedMultiCertificateInRealms;
    }

    public boolean isInitialisedIncidentLabelField() {
        return initialisedIncidentLabelField;
    }

    public void setInitialisedIncidentLabelField(boolean initialisedIncidentLabelField) {
        this.initialisedIncidentLabelField = initialisedIncidentLabelField;
    }

    public boolean isEncryptFileSpaceEncryptionKeys() {
        return encryptFileSpaceEncryptionKeys;
    }

    public void setEncryptFileSpaceEncryptionKeys(boolean encryptFileSpaceEncryptionKeys) {
        this.encryptFileSpaceEncryptionKeys = encryptFileSpaceEncryptionKeys;
    }

    /**
     * Fixes the column name as v200_device_profile_audio_default_correct, so renaming the property
     * does not rename the column while the annotation is in effect.
     */
    @Column(name = "v200_device_profile_audio_default_correct")
    public boolean isV200DeviceProfileAudioDefaultCorrect() {
        return v200DeviceProfileAudioDefaultCorrect;
    }

    /**
     * The setter carries no annotation. Under property access, JPA reads mapping metadata from the
     * getter only.
     */
    public void setV200DeviceProfileAudioDefaultCorrect(boolean v200DeviceProfileAudioDefaultCorrect) {
        this.v200DeviceProfileAudioDefaultCorrect = v200DeviceProfileAudioDefaultCorrect;
    }

    public boolean getUpdatedRfidDefaultSettings() {
        return updatedRfidDefaultSettings;
    }

    public void setUpdatedRfidDefaultSettings(boolean updatedRfidDefaultSettings) {
        this.updatedRfidDefaultSettings = updatedRfidDefaultSettings;
    }

    /**
     * Explicit column name, kept stable across property renames like the v200 audio column above.
     */
    @Column(name = "v200_device_profile_idle_behaviour_correct")
    public boolean isV200DeviceProfileIdleBehaviourCorrect() {
        return v200DeviceProfileIdleBehaviourCorrect;
    }

    /**
     * The parameter name describes an update rather than the field, but the assignment writes
     * v200DeviceProfileIdleBehaviourCorrect.
     */
    public void setV200DeviceProfileIdleBehaviourCorrect(boolean updateV200DeviceProfileIdleBehaviour) {
        this.v200DeviceProfileIdleBehaviourCorrect = updateV200DeviceProfileIdleBehaviour;
    }

    /**
     * Plain get-prefixed reader with no column annotation, so its column name comes from whatever
     * naming the persistence setup applies by default.
     */
    public boolean getAddOffloadDefaultsCustomMediaField() {
        return addOffloadDefaultsCustomMediaField;
    }

    public void setAddOffloadDefaultsCustomMediaField(boolean addOffloadDefaultsCustomMediaField) {
        this.addOffloadDefaultsCustomMediaField = addOffloadDefaultsCustomMediaField;
    }

    /**
     * Pins the column name for this v500 marker, the third getter in the class with an explicit
     * Column annotation.
     */
    @Column(name = "v500_device_profile_mobile_network_connection")
    public boolean isV500DeviceProfileMobileNetworkConnection() {
        return v500DeviceProfileMobileNetworkConnection;
    }

    /**
     * Stores the flag as given, with no link to the v200 markers or to any other field.
     */
    public void setV500DeviceProfileMobileNetworkConnection(boolean v500DeviceProfileMobileNetworkConnection) {
        this.v500DeviceProfileMobileNetworkConnection = v500DeviceProfileMobileNetworkConnection;
    }

    /**
     * The fourth and last explicit column name in the class. It spells out the full property name
     * in snake case, so the column stays fixed even if the accessors are renamed.
     */
    @Column(name = "network_profile_update_per_network_streaming_and_offload_flags")
    public boolean isNetworkProfileUpdatePerNetworkStreamingAndOffloadFlags() {
        return networkProfileUpdatePerNetworkStreamingAndOffloadFlags;
    }

    /**
     * The last setter, a plain assignment like the rest. When adding a new marker, add the field,
     * a reader and a writer in the same style, and add a Column annotation if the column name must
     * stay fixed.
     */
    public void setNetworkProfileUpdatePerNetworkStreamingAndOffloadFlags(boolean networkProfileUpdatePerNetworkStreamingAndOffloadFlags) {
        this.networkProfileUpdatePerNetworkStreamingAndOffloadFlags = networkProfileUpdatePerNetworkStreamingAndOffloadFlags;
    }
}
