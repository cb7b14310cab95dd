/*
 * Sets up access to the application database: a connection pool, a Hibernate context over a fixed
 * set of registered entity, join and auxiliary classes, and one DAO object per data area. The
 * static initialiser fills those registration collections and builds the schema upgrade graph
 * through a shared builder cursor. The fingerprint, fingerprintWithUpgradeCheckpoint and
 * addUpgrader helpers extend the current chain, and joinUpgradeBranch opens side chains that are
 * joined back when their try-with-resources block closes. setup creates the pool, context and
 * instance, and releases both if any step fails. An instance can check or apply schema upgrades,
 * hold an optional database mutex, and shut down, releasing the mutex before the context and pool.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportMediaFile;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.importer.model.PssRecoveredImport;
import com.albenex.pss.manager.db.dao.ApiKeyDao;
import com.albenex.pss.manager.db.dao.ApnDao;
import com.albenex.pss.manager.db.dao.ApplicationInfoDao;
import com.albenex.pss.manager.db.dao.AssetFileDao;
import com.albenex.pss.manager.db.dao.AttachedFileDao;
import com.albenex.pss.manager.db.dao.AuditEntryDao;
import com.albenex.pss.manager.db.dao.AuditLanguagePackDao;
import com.albenex.pss.manager.db.dao.AuditLocationDao;
import com.albenex.pss.manager.db.dao.AuditLogTranslationDao;
import com.albenex.pss.manager.db.dao.AuditUserDao;
import com.albenex.pss.manager.db.dao.BackupFileDao;
import com.albenex.pss.manager.db.dao.BasestationDao;
import com.albenex.pss.manager.db.dao.BatteryStatusEventDao;
import com.albenex.pss.manager.db.dao.ChargeEntryDao;
import com.albenex.pss.manager.db.dao.ClearanceServiceAuthDao;
import com.albenex.pss.manager.db.dao.ComputerAnalysisDao;
import com.albenex.pss.manager.db.dao.ConfigurationDao;
import com.albenex.pss.manager.db.dao.CrsImportProgressDao;
import com.albenex.pss.manager.db.dao.CustomFieldDao;
import com.albenex.pss.manager.db.dao.CustomFieldValidatorDao;
import com.albenex.pss.manager.db.dao.CustomReportScheduleDao;
import com.albenex.pss.manager.db.dao.DaoProvider;
import com.albenex.pss.manager.db.dao.DashboardMessageDao;
import com.albenex.pss.manager.db.dao.DefaultDaoProvider;
import com.albenex.pss.manager.db.dao.DeletionStateDao;
import com.albenex.pss.manager.db.dao.DeviceAuxFileDao;
import com.albenex.pss.manager.db.dao.DeviceAvailabilityHistoryDao;
import com.albenex.pss.manager.db.dao.DeviceDao;
import com.albenex.pss.manager.db.dao.DeviceImageDao;
import com.albenex.pss.manager.db.dao.DeviceParIdentityDao;
import com.albenex.pss.manager.db.dao.DeviceProfileDao;
import com.albenex.pss.manager.db.dao.DockControllerDao;
import com.albenex.pss.manager.db.dao.DomainUserDao;
import com.albenex.pss.manager.db.dao.ExportJobDao;
import com.albenex.pss.manager.db.dao.ExportProfileDao;
import com.albenex.pss.manager.db.dao.ExportRecordingDao;
import com.albenex.pss.manager.db.dao.FileContainerDao;
import com.albenex.pss.manager.db.dao.FileSpaceDao;
import com.albenex.pss.manager.db.dao.GeoFixEntryDao;
import com.albenex.pss.manager.db.dao.GridCoreDao;
import com.albenex.pss.manager.db.dao.GridWorkerDao;
import com.albenex.pss.manager.db.dao.ImportJobDao;
import com.albenex.pss.manager.db.dao.ImportProfileDao;
import com.albenex.pss.manager.db.dao.IncidentDao;
import com.albenex.pss.manager.db.dao.IncidentSavedSearchDao;
import com.albenex.pss.manager.db.dao.IncidentVideoClipDao;
import com.albenex.pss.manager.db.dao.IncidentVideoFileRemovalDao;
import com.albenex.pss.manager.db.dao.InstallationFlagsDao;
import com.albenex.pss.manager.db.dao.KeyDao;
import com.albenex.pss.manager.db.dao.KeyManagementServiceConfigurationDao;
import com.albenex.pss.manager.db.dao.LanguagePackDao;
import com.albenex.pss.manager.db.dao.MovingFileSpaceObjectDao;
import com.albenex.pss.manager.db.dao.ObjectListDao;
import com.albenex.pss.manager.db.dao.OfficerPreferencesDao;
import com.albenex.pss.manager.db.dao.OriginalFileDao;
import com.albenex.pss.manager.db.dao.PasswordComplexityDao;
import com.albenex.pss.manager.db.dao.PendingFileSpaceDeletionDao;
import com.albenex.pss.manager.db.dao.PlatformPrivateKeyDao;
import com.albenex.pss.manager.db.dao.PssLicenceRecordDao;
import com.albenex.pss.manager.db.dao.PssRecoveredImportDao;
import com.albenex.pss.manager.db.dao.PssRoleDao;
import com.albenex.pss.manager.db.dao.PssUserDao;
import com.albenex.pss.manager.db.dao.PssUserOrGroupDao;
import com.albenex.pss.manager.db.dao.PssUserStatsDao;
import com.albenex.pss.manager.db.dao.RedactionProjectDao;
import com.albenex.pss.manager.db.dao.RedactionProjectRenderDao;
import com.albenex.pss.manager.db.dao.ReportJobDao;
import com.albenex.pss.manager.db.dao.ScheduledReportDao;
import com.albenex.pss.manager.db.dao.SelfServiceProfileDao;
import com.albenex.pss.manager.db.dao.ServiceUptimeRecordDao;
import com.albenex.pss.manager.db.dao.SettingsDao;
import com.albenex.pss.manager.db.dao.SiloDao;
import com.albenex.pss.manager.db.dao.StoredCertificateDao;
import com.albenex.pss.manager.db.dao.StoredPrivateKeyDao;
import com.albenex.pss.manager.db.dao.TemporaryAccessUrlDao;
import com.albenex.pss.manager.db.dao.ThemeResourceDao;
import com.albenex.pss.manager.db.dao.UserPairingProfileDao;
import com.albenex.pss.manager.db.dao.VdsSiteAccountDao;
import com.albenex.pss.manager.db.dao.VdsSiteBandwidthRuleDao;
import com.albenex.pss.manager.db.dao.VdsSiteConnectionHistoryDao;
import com.albenex.pss.manager.db.dao.VdsSiteExportDao;
import com.albenex.pss.manager.db.dao.VdsSiteReplicationStatusDao;
import com.albenex.pss.manager.db.dao.VehicleNetworkProfileDao;
import com.albenex.pss.manager.db.dao.VideoEdgeNvrDao;
import com.albenex.pss.manager.db.dao.VideoEdgeNvrFileDao;
import com.albenex.pss.manager.db.dao.VideoFileDao;
import com.albenex.pss.manager.db.dao.VideoFileSavedSearchDao;
import com.albenex.pss.manager.db.dao.WifiProfileDao;
import com.albenex.pss.manager.db.upgrade.AddAdminAnalyticsEnrolmentState;
import com.albenex.pss.manager.db.upgrade.AddAgencyId;
import com.albenex.pss.manager.db.upgrade.AddAiRedactionMigrationInstallationFlag;
import com.albenex.pss.manager.db.upgrade.AddAiRedactionSettings;
import com.albenex.pss.manager.db.upgrade.AddAnalyticsTrackingToUser;
import com.albenex.pss.manager.db.upgrade.AddAnnualAuditLogDeletionPolicyAndDeletionState;
import com.albenex.pss.manager.db.upgrade.AddApiKeySettings;
import com.albenex.pss.manager.db.upgrade.AddApn;
import com.albenex.pss.manager.db.upgrade.AddApnReplication;
import com.albenex.pss.manager.db.upgrade.AddAssetFileToImportMediaFile;
import com.albenex.pss.manager.db.upgrade.AddAssignedDefaultOwnerToDevice;
import com.albenex.pss.manager.db.upgrade.AddAssignedWifiProfileToDevice;
import com.albenex.pss.manager.db.upgrade.AddAuditLocationType;
import com.albenex.pss.manager.db.upgrade.AddAuditTranslationTables;
import com.albenex.pss.manager.db.upgrade.AddAutoFileMetadataFileToSettings;
import com.albenex.pss.manager.db.upgrade.AddAutoProvisioningSettings;
import com.albenex.pss.manager.db.upgrade.AddBasConfigurationToDockController;
import com.albenex.pss.manager.db.upgrade.AddBluetoothMacAddressRangeNotNullConstraint;
import com.albenex.pss.manager.db.upgrade.AddBoundaryServerListenAddressToSettings;
import com.albenex.pss.manager.db.upgrade.AddCCAwareConfigToSettings;
import com.albenex.pss.manager.db.upgrade.AddChecksumTypeToFileContainer;
import com.albenex.pss.manager.db.upgrade.AddCrsConfigToImportProfile;
import com.albenex.pss.manager.db.upgrade.AddCrsImportProgress;
import com.albenex.pss.manager.db.upgrade.AddCrsImportProgressTimestamp;
import com.albenex.pss.manager.db.upgrade.AddCryptographySettings;
import com.albenex.pss.manager.db.upgrade.AddCustomFieldAlwaysShow;
import com.albenex.pss.manager.db.upgrade.AddCustomFieldEventTagProperties;
import com.albenex.pss.manager.db.upgrade.AddCustomFieldMaxTextValue;
import com.albenex.pss.manager.db.upgrade.AddCustomFieldShowInTranscriptEditor;
import com.albenex.pss.manager.db.upgrade.AddCustomFieldTimeout;
import com.albenex.pss.manager.db.upgrade.AddCustomFieldValidatorType;
import com.albenex.pss.manager.db.upgrade.AddCvmReplicationConfiguration;
import com.albenex.pss.manager.db.upgrade.AddDataRangeStartAndEndTimestampColumnsToReportJob;
import com.albenex.pss.manager.db.upgrade.AddDefaultDeviceProfileToSettings;
import com.albenex.pss.manager.db.upgrade.AddDefaultOffloadDefaultsCustomField;
import com.albenex.pss.manager.db.upgrade.AddDefaultOwnerUsernameToSettings;
import com.albenex.pss.manager.db.upgrade.AddDefaultVehicleNetworkProfile;
import com.albenex.pss.manager.db.upgrade.AddDefaultVehicleRoleInstallationFlag;
import com.albenex.pss.manager.db.upgrade.AddDeviceAndVehicleNetworkProfilesToDevice;
import com.albenex.pss.manager.db.upgrade.AddDeviceGeoFix;
import com.albenex.pss.manager.db.upgrade.AddDeviceImageCapabilities;
import com.albenex.pss.manager.db.upgrade.AddDeviceMaintenanceSettings;
import com.albenex.pss.manager.db.upgrade.AddDeviceProfileAudioMuteUnmute;
import com.albenex.pss.manager.db.upgrade.AddDeviceProfileAudioProfile;
import com.albenex.pss.manager.db.upgrade.AddDeviceProfileCompanionAppDevAgentSettings;
import com.albenex.pss.manager.db.upgrade.AddDeviceProfileVideoOptimisationAndEncoder;
import com.albenex.pss.manager.db.upgrade.AddDeviceSecuritySettings;
import com.albenex.pss.manager.db.upgrade.AddDeviceSelfDiagnosedErrors;
import com.albenex.pss.manager.db.upgrade.AddDockControllerSettings;
import com.albenex.pss.manager.db.upgrade.AddDownloadOldestFilesFirst;
import com.albenex.pss.manager.db.upgrade.AddESimEidToDevice;
import com.albenex.pss.manager.db.upgrade.AddErrorRedactionProjectAckTimeToUserStats;
import com.albenex.pss.manager.db.upgrade.AddExportJobIdAndStreamIndexToRedactionProject;
import com.albenex.pss.manager.db.upgrade.AddExportJobIndex;
import com.albenex.pss.manager.db.upgrade.AddExportJobNonFilespaceDirNameAndCleanupAutoExportOutputPaths;
import com.albenex.pss.manager.db.upgrade.AddExportJobRetryFailedJobs;
import com.albenex.pss.manager.db.upgrade.AddExportProfileAccessControlListTable;
import com.albenex.pss.manager.db.upgrade.AddExportProfileAwaitConfirmation;
import com.albenex.pss.manager.db.upgrade.AddExportProfileHighPriorityCheckRequired;
import com.albenex.pss.manager.db.upgrade.AddExportProfileIncidentClipTracking;
import com.albenex.pss.manager.db.upgrade.AddExportProfileIncludeMetadataInMultiClipToZip;
import com.albenex.pss.manager.db.upgrade.AddExportProfileRetryFailedJobsOptions;
import com.albenex.pss.manager.db.upgrade.AddExportRecording;
import com.albenex.pss.manager.db.upgrade.AddExportRecordingEventCompletionTimeStamp;
import com.albenex.pss.manager.db.upgrade.AddExportRecordingVideoFileMulti;
import com.albenex.pss.manager.db.upgrade.AddFileSpaceThresholdsEnabled;
import com.albenex.pss.manager.db.upgrade.AddFirmwareAutoUpgradeTargetToDevice;
import com.albenex.pss.manager.db.upgrade.AddFirmwareCapabilitiesToDevice;
import com.albenex.pss.manager.db.upgrade.AddGridWorkerCcUploadersConfig;
import com.albenex.pss.manager.db.upgrade.AddIccidAndImeiToDevice;
import com.albenex.pss.manager.db.upgrade.AddIdToStoredPrivateKeyAndInstallationFlag;
import com.albenex.pss.manager.db.upgrade.AddImportCommitAndConfirmationFileTemplatesToImportProfile;
import com.albenex.pss.manager.db.upgrade.AddIncidentLabelFieldToSettings;
import com.albenex.pss.manager.db.upgrade.AddIncidentRetentionScheduledReportToDeletionSettings;
import com.albenex.pss.manager.db.upgrade.AddIncidentVideoClipStreamIndices;
import com.albenex.pss.manager.db.upgrade.AddInstallationFlagMediaFieldSummary;
import com.albenex.pss.manager.db.upgrade.AddInstallationFlagMediaStatusColumnWidth;
import com.albenex.pss.manager.db.upgrade.AddInstallationFlagOAuth2RealmMapping;
import com.albenex.pss.manager.db.upgrade.AddInstallationFlagsDefaultMediaRoles;
import com.albenex.pss.manager.db.upgrade.AddIpCameraConfigurationToVehicleNetworkProfile;
import com.albenex.pss.manager.db.upgrade.AddKeyManagementServiceConfigurationTable;
import com.albenex.pss.manager.db.upgrade.AddLastAccessedTimestampToRedactionProject;
import com.albenex.pss.manager.db.upgrade.AddLastExportErrorAckTimeToPssUserStats;
import com.albenex.pss.manager.db.upgrade.AddLocaleHelpFile;
import com.albenex.pss.manager.db.upgrade.AddM500DefaultLocaleToSettings;
import com.albenex.pss.manager.db.upgrade.AddMacAddressToConnectedDocks;
import com.albenex.pss.manager.db.upgrade.AddMapSettings;
import com.albenex.pss.manager.db.upgrade.AddMediaReferencedSourcePath;
import com.albenex.pss.manager.db.upgrade.AddMediaUuidToVideoFile;
import com.albenex.pss.manager.db.upgrade.AddMultiCertificateInRealms;
import com.albenex.pss.manager.db.upgrade.AddMultiClipToZipToExportProfile;
import com.albenex.pss.manager.db.upgrade.AddMultiFileAssets;
import com.albenex.pss.manager.db.upgrade.AddNewRadioTypesAndParConfigToDeviceProfile;
import com.albenex.pss.manager.db.upgrade.AddOfficerPreferencesReplication;
import com.albenex.pss.manager.db.upgrade.AddOfficerPreferencesToUser;
import com.albenex.pss.manager.db.upgrade.AddOffloadCustomDefaultsToDockController;
import com.albenex.pss.manager.db.upgrade.AddOffloadGroupsToDockController;
import com.albenex.pss.manager.db.upgrade.AddOffsiteServiceTypeToExportProfile;
import com.albenex.pss.manager.db.upgrade.AddOriginalFileDeviceNameIndex;
import com.albenex.pss.manager.db.upgrade.AddParGroupKey;
import com.albenex.pss.manager.db.upgrade.AddParGroupKeyEncrypted;
import com.albenex.pss.manager.db.upgrade.AddPdfAuditLogConfigurationToSettings;
import com.albenex.pss.manager.db.upgrade.AddPssUserUuidIndex;
import com.albenex.pss.manager.db.upgrade.AddRedactionProjectTables;
import com.albenex.pss.manager.db.upgrade.AddRedactionTimeToPssUserStats;
import com.albenex.pss.manager.db.upgrade.AddReportsDownloadFormatsToSetting;
import com.albenex.pss.manager.db.upgrade.AddRoleUuid;
import com.albenex.pss.manager.db.upgrade.AddRoutineRecordingColumnToVideoFile;
import com.albenex.pss.manager.db.upgrade.AddRtspBackChannelToSettings;
import com.albenex.pss.manager.db.upgrade.AddSearchVideoListSettings;
import com.albenex.pss.manager.db.upgrade.AddSerialNumberToDevice;
import com.albenex.pss.manager.db.upgrade.AddServerUseWebSocketFeeds;
import com.albenex.pss.manager.db.upgrade.AddShutdownOnDoneToSettings;
import com.albenex.pss.manager.db.upgrade.AddSourceVideoFilesToVideoFile;
import com.albenex.pss.manager.db.upgrade.AddTemporaryAccessUrlPassword;
import com.albenex.pss.manager.db.upgrade.AddThumbnailWatermarkSettings;
import com.albenex.pss.manager.db.upgrade.AddTimeZoneToDockController;
import com.albenex.pss.manager.db.upgrade.AddTvmSettings;
import com.albenex.pss.manager.db.upgrade.AddTvmSettingsGlobalUserWall;
import com.albenex.pss.manager.db.upgrade.AddUniqueAuthenticationIdIndex;
import com.albenex.pss.manager.db.upgrade.AddUrlToExportJob;
import com.albenex.pss.manager.db.upgrade.AddUsbTransferConfig;
import com.albenex.pss.manager.db.upgrade.AddUseOldestFirstInstallationFlag;
import com.albenex.pss.manager.db.upgrade.AddUserAuthenticationId;
import com.albenex.pss.manager.db.upgrade.AddUserRfidIdTable;
import com.albenex.pss.manager.db.upgrade.AddUserUserProperty;
import com.albenex.pss.manager.db.upgrade.AddUserUuid;
import com.albenex.pss.manager.db.upgrade.AddUuidToExportJob;
import com.albenex.pss.manager.db.upgrade.AddUuidToVehicleNetworkProfile;
import com.albenex.pss.manager.db.upgrade.AddV200DeviceProfileAudioDefaultInstallationFlag;
import com.albenex.pss.manager.db.upgrade.AddVehicleConfigLastReceivedVehicleConfigSeqNo;
import com.albenex.pss.manager.db.upgrade.AddVehicleConfigStateReplication;
import com.albenex.pss.manager.db.upgrade.AddVehicleFirmwareAutoUpgrade;
import com.albenex.pss.manager.db.upgrade.AddVehicleNetworkProfiles;
import com.albenex.pss.manager.db.upgrade.AddVideoContentLocal;
import com.albenex.pss.manager.db.upgrade.AddVideoDownloaderProtection;
import com.albenex.pss.manager.db.upgrade.AddVideoFileIndex;
import com.albenex.pss.manager.db.upgrade.AddVideoFileSavedSearchTable;
import com.albenex.pss.manager.db.upgrade.AddVideoFileTrustedTimestampTable;
import com.albenex.pss.manager.db.upgrade.AddVmaSecurityConfig;
import com.albenex.pss.manager.db.upgrade.AddWatermarkSettings;
import com.albenex.pss.manager.db.upgrade.AddWifiMacAddressToDevices;
import com.albenex.pss.manager.db.upgrade.AddWifiProfileLteEnabled;
import com.albenex.pss.manager.db.upgrade.AddWifiVehicleNetworkProfiles;
import com.albenex.pss.manager.db.upgrade.AddWirelessDockingFieldsToWifiProfileNetwork;
import com.albenex.pss.manager.db.upgrade.AutoFileExportTemplateToFreemarker;
import com.albenex.pss.manager.db.upgrade.AutoProvisioningSettingsToRealmsSettings;
import com.albenex.pss.manager.db.upgrade.ChangeCRSCallIdToString;
import com.albenex.pss.manager.db.upgrade.ChangeFileSpaceMaxBytesTolong;
import com.albenex.pss.manager.db.upgrade.ChangeSettingsShutdownOnDoneColumnName;
import com.albenex.pss.manager.db.upgrade.ConvertVehicleAdminPasswordHashToFull;
import com.albenex.pss.manager.db.upgrade.CreateDeviceParIdentity;
import com.albenex.pss.manager.db.upgrade.CreateOneOneMappingUniqueIndices;
import com.albenex.pss.manager.db.upgrade.DeviceProfileRefactor;
import com.albenex.pss.manager.db.upgrade.FixAutomaticExportJobs;
import com.albenex.pss.manager.db.upgrade.FixNotNullColumnsWithNewAnnotation;
import com.albenex.pss.manager.db.upgrade.FixRealmsSettingsConfiguration;
import com.albenex.pss.manager.db.upgrade.FixRenumberedGardaAuditEventTypes;
import com.albenex.pss.manager.db.upgrade.FixRenumberedRcmpAuditEventTypes;
import com.albenex.pss.manager.db.upgrade.FixUserPrincipalsTablePrimaryKeyName;
import com.albenex.pss.manager.db.upgrade.FixUserRfidIndexCase;
import com.albenex.pss.manager.db.upgrade.LoginModeToRealms;
import com.albenex.pss.manager.db.upgrade.MakeUserBleProfileTypeNotNull;
import com.albenex.pss.manager.db.upgrade.MakeVehicleNetworkProfilesReplicatable;
import com.albenex.pss.manager.db.upgrade.MakeVideoFileDigestEmbeddableAndAddToAssetFile;
import com.albenex.pss.manager.db.upgrade.MaybeSwapAuditUserAndAuditLocationIndexColumns;
import com.albenex.pss.manager.db.upgrade.MigrateLegacyHibernateIdAllocation;
import com.albenex.pss.manager.db.upgrade.MoveCustomFieldEnumValuesToConfig;
import com.albenex.pss.manager.db.upgrade.MoveEmapiAddressToWebServerConfig;
import com.albenex.pss.manager.db.upgrade.RefactorDeletionPolicy;
import com.albenex.pss.manager.db.upgrade.RefactorWebServerConfig;
import com.albenex.pss.manager.db.upgrade.RemoveBackupAvoidBusyTimes;
import com.albenex.pss.manager.db.upgrade.RemoveBasestationKeys;
import com.albenex.pss.manager.db.upgrade.RemoveCcPatrolCcVaultIntegration;
import com.albenex.pss.manager.db.upgrade.RemoveDeviceProfileAudioMutedAlarmColumns;
import com.albenex.pss.manager.db.upgrade.RemoveDockControllerSvnRevision;
import com.albenex.pss.manager.db.upgrade.RemoveDownloadProtocolFromSettings;
import com.albenex.pss.manager.db.upgrade.RemoveFieldTrips;
import com.albenex.pss.manager.db.upgrade.RemoveIvr;
import com.albenex.pss.manager.db.upgrade.RemoveLocaleHelpFileUniqueKeyConstraint;
import com.albenex.pss.manager.db.upgrade.RemoveOrderFromVideoAssets;
import com.albenex.pss.manager.db.upgrade.RemoveParGroupKeyFromSettings;
import com.albenex.pss.manager.db.upgrade.RemoveRemoteFilespaces;
import com.albenex.pss.manager.db.upgrade.RemoveReplicateAgencyIdSetting;
import com.albenex.pss.manager.db.upgrade.RemoveUserEmailNotificationFromScheduledReport;
import com.albenex.pss.manager.db.upgrade.RenameCompanionAppSettingsToMobileAppSettings;
import com.albenex.pss.manager.db.upgrade.RenameDCHPToDhcpInVehicleNetworkProfile;
import com.albenex.pss.manager.db.upgrade.RenameEnableRtspToEnableLiveStreamingInWifiProfile;
import com.albenex.pss.manager.db.upgrade.RenameEnableToUseAclFromExportProfile;
import com.albenex.pss.manager.db.upgrade.RenameM500DefaultLocaleSettingToWgDefaultLocale;
import com.albenex.pss.manager.db.upgrade.ResizeEnumerationsForHibernateUpdate;
import com.albenex.pss.manager.db.upgrade.SqlServerTinyIntToSmallIntConversion;
import com.albenex.pss.manager.db.upgrade.SupportCertificatesWithMultipleTypes;
import com.albenex.pss.manager.db.upgrade.UpdateAuditLogIndex;
import com.albenex.pss.manager.db.upgrade.UpdateAuditLogTranslationIndex;
import com.albenex.pss.manager.db.upgrade.UpdateNetworkProfileStreamingAndOffload;
import com.albenex.pss.manager.db.upgrade.UpdateUsernameLengthConstraint;
import com.albenex.pss.manager.db.upgrade.UserClaimEmailToAuthenticationId;
import com.albenex.pss.manager.db.upgrade.V200IdleBehaviour;
import com.albenex.pss.manager.db.upgrade.V500MobileNetworkConnectionFlag;
import com.albenex.pss.manager.hibernate.AppMutexAlreadyLockedException;
import com.albenex.pss.manager.hibernate.ApplicationInfo;
import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.hibernate.HibernateContext;
import com.albenex.pss.manager.hibernate.HibernateEntityBase;
import com.albenex.pss.manager.hibernate.HibernateJoinEntity;
import com.albenex.pss.manager.hibernate.LanguagePack;
import com.albenex.pss.manager.hibernate.Proxool;
import com.albenex.pss.manager.hibernate.SchemaCheckpoint;
import com.albenex.pss.manager.hibernate.SchemaCreateFailed;
import com.albenex.pss.manager.hibernate.SchemaInfo;
import com.albenex.pss.manager.hibernate.SchemaUpgradeFailed;
import com.albenex.pss.manager.hibernate.SerializableHibernateEntityBase;
import com.albenex.pss.manager.logic.crs.model.CrsImportProgress;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.Apn;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLanguagePack;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLogTranslation;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.BackupFile;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.BatteryStatusEvent;
import com.albenex.pss.manager.model.ChargeEntry;
import com.albenex.pss.manager.model.ClearanceServiceAuth;
import com.albenex.pss.manager.model.ComputerAnalysisData;
import com.albenex.pss.manager.model.ComputerAnalysisJob;
import com.albenex.pss.manager.model.Configuration;
import com.albenex.pss.manager.model.CustomReportSchedule;
import com.albenex.pss.manager.model.DashboardMessage;
import com.albenex.pss.manager.model.DeletionState;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceAuxFile;
import com.albenex.pss.manager.model.DeviceAvailabilityHistory;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.DeviceParIdentity;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DockController;
import com.albenex.pss.manager.model.DomainUser;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportRecording;
import com.albenex.pss.manager.model.FileSystemEntity;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.GridCore;
import com.albenex.pss.manager.model.GridWorker;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentSavedSearch;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.IncidentVideoFileRemoval;
import com.albenex.pss.manager.model.InstallationFlags;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.KeyManagementServiceConfiguration;
import com.albenex.pss.manager.model.MovingFileSpaceObject;
import com.albenex.pss.manager.model.OfficerPreferences;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.PendingFileSpaceDeletion;
import com.albenex.pss.manager.model.PlatformPrivateKey;
import com.albenex.pss.manager.model.ReplicatableVersionNumber;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.ServiceUptimeRecord;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.TemporaryAccessUrl;
import com.albenex.pss.manager.model.ThemeResource;
import com.albenex.pss.manager.model.UserPairingProfile;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.VideoEdgeNvr;
import com.albenex.pss.manager.model.VideoEdgeNvrFile;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileSavedSearch;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.model.calipsa.RedactionProjectRender;
import com.albenex.pss.manager.model.custom_fields.CustomBoolField;
import com.albenex.pss.manager.model.custom_fields.CustomComputedAutoDeleteField;
import com.albenex.pss.manager.model.custom_fields.CustomComputedField;
import com.albenex.pss.manager.model.custom_fields.CustomDateField;
import com.albenex.pss.manager.model.custom_fields.CustomEnumerationField;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldValidator;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.manager.model.custom_fields.CustomTextField;
import com.albenex.pss.manager.model.custom_fields.CustomTextListField;
import com.albenex.pss.manager.model.custom_fields.CustomTimestampField;
import com.albenex.pss.manager.model.custom_fields.CustomUrlField;
import com.albenex.pss.manager.model.filesystem.FileContainer;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.licence.PssLicenceRecord;
import com.albenex.pss.manager.model.monitor.DatabaseConfigurationWarning;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.selfservice.SelfServiceProfile;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserPrincipal;
import com.albenex.pss.manager.model.users.PssUserStats;
import com.albenex.pss.manager.model.users.Silo;
import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.model.vds.VdsSiteConnectionHistory;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.model.vds.VdsSiteReplicationStatus;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.ComposableUpgrader;
import com.albenex.pss.manager.schema.Upgrader;
import com.albenex.pss.manager.schema.UpgraderSet;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.hibernate.boot.model.relational.AuxiliaryDatabaseObject;

/**
 * All static state is built once when the class is initialised and is shared by every instance.
 * Instance state is limited to the pool, the Hibernate context, the DAO fields, the startup
 * warnings and the two mutex fields.
 */
public class PssDatabase {

    /**
     * Entity classes passed to each HibernateContext built in this class, both in
     * getHibernateContext and in getSchemaCheckpoint. As a HashSet, adding a class twice has no
     * effect, and iteration does not follow the order of the add calls in the static block.
     */
    static final HashSet<Class<? extends HibernateEntityBase>> ENTITY_CLASSES = new HashSet<>();
    /**
     * Join-entity classes, passed to HibernateContext alongside the entity set. They are kept
     * apart from ENTITY_CLASSES, so the Serializable check in the static block never inspects
     * them.
     */
    static final HashSet<Class<? extends HibernateJoinEntity>> JOIN_CLASSES = new HashSet<>();
    /**
     * Extra database objects exposed as constants by DAO and model classes, handed to
     * HibernateContext with the entity classes. Being an ArrayList, it keeps the order of the add
     * calls and would keep a duplicate entry.
     */
    static final ArrayList<AuxiliaryDatabaseObject> AUXILLIARY_OBJECTS = new ArrayList<>();
    /**
     * The complete upgrade graph. It must be assigned before the first fingerprint call, because
     * that call reads it when the builder is still null. The upgrade checks, the forced downgrade
     * and the fingerprint queries all read this one object.
     */
    private static final UpgraderSet upgrader;
    /**
     * Context cached while running under JUnit, so later setup calls reuse it. It is assigned only
     * in getHibernateContext under JUnit, and it is closed and cleared by
     * forceUnsafeDowngradeToLastSchemaCheckpoint.
     */
    private static HibernateContext unitTest_cachedContext;

    static {
        // Runs once at class initialisation, in three phases: fill the registration collections,
        // enforce the Serializable rule, then build the upgrade graph. Static fields declared
        // textually after this block, such as LOG, are still null while it runs.
        ENTITY_CLASSES.add(SchemaInfo.class);
        ENTITY_CLASSES.add(Device.class);
        ENTITY_CLASSES.add(DockController.class);
        ENTITY_CLASSES.add(ExportJob.class);
        ENTITY_CLASSES.add(com.albenex.pss.manager.model.ExportProfile.class);
        ENTITY_CLASSES.add(CrsImportProgress.class);
        ENTITY_CLASSES.add(Key.class);
        ENTITY_CLASSES.add(Settings.class);
        ENTITY_CLASSES.add(VideoFile.class);
        ENTITY_CLASSES.add(AssetFile.class);
        ENTITY_CLASSES.add(Basestation.class);
        ENTITY_CLASSES.add(FileSpace.class);
        ENTITY_CLASSES.add(PendingFileSpaceDeletion.class);
        // The FileSpaceDao allocation table goes into the auxiliary list rather than the entity
        // set. It is added right after the two file-space entities and keeps that position in the
        // list.
        AUXILLIARY_OBJECTS.add(FileSpaceDao.ALLOCATION_TABLE);
        ENTITY_CLASSES.add(AuditEntry.class);
        ENTITY_CLASSES.add(AuditUser.class);
        ENTITY_CLASSES.add(AuditLocation.class);
        ENTITY_CLASSES.add(DomainUser.class);
        ENTITY_CLASSES.add(Incident.class);
        ENTITY_CLASSES.add(IncidentVideoClip.class);
        // IncidentVideoClip contributes two constants of its own as auxiliary objects, in addition
        // to being registered as an entity on the line above.
        AUXILLIARY_OBJECTS.add(IncidentVideoClip.DB_INDEX1);
        AUXILLIARY_OBJECTS.add(IncidentVideoClip.DB_INDEX2);
        ENTITY_CLASSES.add(VdsSiteAccount.class);
        ENTITY_CLASSES.add(VdsSiteExport.class);
        ENTITY_CLASSES.add(VdsSiteReplicationStatus.class);
        ENTITY_CLASSES.add(PssUserOrGroup.class);
        ENTITY_CLASSES.add(PssUserStats.class);
        // PssUserOrGroupDao contributes two auxiliary constants. They sit beside the
        // PssUserOrGroup and PssUserStats entities but are not entities themselves.
        AUXILLIARY_OBJECTS.add(PssUserOrGroupDao.AUTO_SHARE_USER_INDEX);
        AUXILLIARY_OBJECTS.add(PssUserOrGroupDao.UNIQUE_AUTH_ID_INDEX);
        ENTITY_CLASSES.add(PssRole.class);
        ENTITY_CLASSES.add(ReportJob.class);
        ENTITY_CLASSES.add(ApplicationInfo.class);
        // CustomField and each Custom*Field class are listed one by one. The set holds exactly the
        // classes added here, so a field class left out of this run is absent from every context
        // built by this class.
        ENTITY_CLASSES.add(CustomField.class);
        ENTITY_CLASSES.add(CustomTextField.class);
        ENTITY_CLASSES.add(CustomTextListField.class);
        ENTITY_CLASSES.add(CustomDateField.class);
        ENTITY_CLASSES.add(CustomTimestampField.class);
        ENTITY_CLASSES.add(CustomBoolField.class);
        ENTITY_CLASSES.add(CustomEnumerationField.class);
        ENTITY_CLASSES.add(CustomUrlField.class);
        ENTITY_CLASSES.add(CustomComputedField.class);
        ENTITY_CLASSES.add(CustomComputedAutoDeleteField.class);
        ENTITY_CLASSES.add(CustomTagListField.class);
        ENTITY_CLASSES.add(VdsSiteBandwidthRule.class);
        // Only the DATABASE_OBJECT constant of ReplicatableVersionNumber is registered, and it
        // goes in as an auxiliary object; the class itself is not put into the entity set.
        AUXILLIARY_OBJECTS.add(ReplicatableVersionNumber.DATABASE_OBJECT);
        ENTITY_CLASSES.add(InstallationFlags.class);
        ENTITY_CLASSES.add(VdsSiteConnectionHistory.class);
        ENTITY_CLASSES.add(Configuration.class);
        ENTITY_CLASSES.add(PasswordComplexity.class);
        ENTITY_CLASSES.add(TemporaryAccessUrl.class);
        ENTITY_CLASSES.add(ApiKey.class);
        ENTITY_CLASSES.add(CustomFieldValidator.class);
        ENTITY_CLASSES.add(AttachedFile.class);
        ENTITY_CLASSES.add(DashboardMessage.class);
        ENTITY_CLASSES.add(DeviceAuxFile.class);
        ENTITY_CLASSES.add(DeviceProfile.class);
        ENTITY_CLASSES.add(WifiProfile.class);
        ENTITY_CLASSES.add(DeviceImage.class);
        ENTITY_CLASSES.add(LanguagePack.class);
        ENTITY_CLASSES.add(GeoFixEntry.class);
        ENTITY_CLASSES.add(ThemeResource.class);
        ENTITY_CLASSES.add(ScheduledReport.class);
        ENTITY_CLASSES.add(FileContainer.class);
        ENTITY_CLASSES.add(MovingFileSpaceObject.class);
        ENTITY_CLASSES.add(PlatformPrivateKey.class);
        ENTITY_CLASSES.add(Silo.class);
        ENTITY_CLASSES.add(ServiceUptimeRecord.class);
        ENTITY_CLASSES.add(ClearanceServiceAuth.class);
        ENTITY_CLASSES.add(PssLicenceRecord.class);
        ENTITY_CLASSES.add(IncidentSavedSearch.class);
        ENTITY_CLASSES.add(BackupFile.class);
        ENTITY_CLASSES.add(ComputerAnalysisJob.class);
        ENTITY_CLASSES.add(ComputerAnalysisData.class);
        ENTITY_CLASSES.add(ChargeEntry.class);
        ENTITY_CLASSES.add(ImportProfile.class);
        ENTITY_CLASSES.add(ImportJob.class);
        ENTITY_CLASSES.add(ImportMediaFile.class);
        ENTITY_CLASSES.add(IncidentVideoFileRemoval.class);
        ENTITY_CLASSES.add(DeviceAvailabilityHistory.class);
        ENTITY_CLASSES.add(CustomReportSchedule.class);
        ENTITY_CLASSES.add(VideoEdgeNvrFile.class);
        ENTITY_CLASSES.add(VideoEdgeNvr.class);
        ENTITY_CLASSES.add(UserPairingProfile.class);
        ENTITY_CLASSES.add(OriginalFile.class);
        ENTITY_CLASSES.add(StoredCertificate.class);
        ENTITY_CLASSES.add(SelfServiceProfile.class);
        ENTITY_CLASSES.add(BatteryStatusEvent.class);
        ENTITY_CLASSES.add(GridWorker.class);
        ENTITY_CLASSES.add(PssRecoveredImport.class);
        ENTITY_CLASSES.add(GridCore.class);
        ENTITY_CLASSES.add(StoredPrivateKey.class);
        ENTITY_CLASSES.add(DeletionState.class);
        ENTITY_CLASSES.add(VehicleNetworkProfile.class);
        ENTITY_CLASSES.add(OfficerPreferences.class);
        ENTITY_CLASSES.add(ExportRecording.class);
        ENTITY_CLASSES.add(Apn.class);
        ENTITY_CLASSES.add(RedactionProject.class);
        ENTITY_CLASSES.add(RedactionProjectRender.class);
        ENTITY_CLASSES.add(KeyManagementServiceConfiguration.class);
        ENTITY_CLASSES.add(AuditLogTranslation.class);
        ENTITY_CLASSES.add(AuditLanguagePack.class);
        ENTITY_CLASSES.add(VideoFileSavedSearch.class);
        // RedactionProjectDao adds an auxiliary constant after the redaction entities have been
        // registered above. Its place in the list follows that insertion order.
        AUXILLIARY_OBJECTS.add(RedactionProjectDao.PROJECT_ID_INDEX);
        // PssUserPrincipal and FileSystemEntity go into JOIN_CLASSES. Because the loop below walks
        // ENTITY_CLASSES only, neither is checked for the Serializable rule.
        JOIN_CLASSES.add(PssUserPrincipal.class);
        JOIN_CLASSES.add(FileSystemEntity.class);
        ENTITY_CLASSES.add(DeviceParIdentity.class);
        // DeviceParIdentity is registered last among the entities, together with an auxiliary
        // constant from its DAO.
        AUXILLIARY_OBJECTS.add(DeviceParIdentityDao.DATABASE_SEQUENCE);

        // Each registered entity that implements Serializable must also extend
        // SerializableHibernateEntityBase; entities that are not Serializable pass unchecked.
        // Throwing an Error in a static initialiser aborts class initialisation, and later uses of
        // the class then fail with NoClassDefFoundError. For example, a Serializable entity that
        // extends only HibernateEntityBase stops startup here, and the message names that class.
        for (Class<?> cls : ENTITY_CLASSES) {
            if ((Serializable.class.isAssignableFrom(cls)) && (!SerializableHibernateEntityBase.class.isAssignableFrom(cls))) {
                throw new Error("A Serializable HibernateEntity must extend SerializableHibernateEntity; "
                        + cls.getName() + " does not");
            }
        }

        // The UpgraderSet is created with this class. Each chain built by the helpers below starts
        // from it, because fingerprint calls upgrader.fingerprint whenever the shared builder is
        // null.
        upgrader = new UpgraderSet(PssDatabase.class);

        // (An upgrader can be made up of multiple findbugs-safe inidividual upgraders)
        fingerprint("22e8c276f74a9832f2fb4bf3ff0d7397");
        // The first fingerprint call finds builder null and starts the main chain from the
        // UpgraderSet. From here on, each fingerprint records a known schema fingerprint in the
        // current chain, and each addUpgrader appends an upgrader after the most recent call.
        // Every addUpgrader passes a fresh instance, even when the same upgrader class appears
        // again later.
        addUpgrader(new AddDeviceProfileVideoOptimisationAndEncoder());
        fingerprint("3d0fa92ca6e44db28a93bf73b76478e6");
        addUpgrader(new AddAnnualAuditLogDeletionPolicyAndDeletionState());
        // Opens a side branch. joinUpgradeBranch saves the main builder and sets builder to null,
        // so the fingerprint inside starts a new chain from the UpgraderSet. The branch repeats
        // the upgrader that the main chain applied two steps earlier. When the block ends, close
        // joins it to the main builder as it stood after
        // AddAnnualAuditLogDeletionPolicyAndDeletionState.
        try (UpgraderCloseable ub = joinUpgradeBranch()) {
            fingerprint("0514350bc0cddc587c4b54fb087c5990");
            addUpgrader(new AddDeviceProfileVideoOptimisationAndEncoder());
        }
        fingerprint("8e33853a9a38cf0f4740053c33b0f2ab");
        addUpgrader(new AddExportProfileAccessControlListTable());
        fingerprint("597e2769c9e7fcfcd4dfb96898cb7c97");
        // Two upgraders follow this one fingerprint with no fingerprint between them. Several such
        // pairs and runs appear further down the main chain.
        addUpgrader(new AddInstallationFlagOAuth2RealmMapping());
        addUpgrader(new LoginModeToRealms());
        fingerprint("0af6b2852e36de06b5c1f66653e1d164");
        addUpgrader(new AddServerUseWebSocketFeeds());
        fingerprint("8eea227663afff33bb62b6b940a98369");
        addUpgrader(new AddDownloadOldestFilesFirst());
        fingerprint("627dc1d91c87435a5966596e7ed3ca3b");
        addUpgrader(new AddUseOldestFirstInstallationFlag());
        fingerprint("dff9528291ca8e59965c1df7f9060789");
        addUpgrader(new AddBluetoothMacAddressRangeNotNullConstraint());
        fingerprint("4669932605d63d8559d0c212f8e79ead");
        addUpgrader(new AddUserAuthenticationId());
        addUpgrader(new UserClaimEmailToAuthenticationId());
        fingerprint("e6fd8001243328c5e90af907fe382b95");
        addUpgrader(new AddApiKeySettings());
        fingerprint("fa64df2749f5367f1aa7db146536d61f");
        addUpgrader(new AddUniqueAuthenticationIdIndex());
        addUpgrader(new MaybeSwapAuditUserAndAuditLocationIndexColumns());
        fingerprint("122aed75b14ca94355225847db80411b");
        addUpgrader(new AddLocaleHelpFile());
        fingerprint("a1cea96a7611ce20c6b5388a476e003a");
        addUpgrader(new RemoveLocaleHelpFileUniqueKeyConstraint());
        fingerprint("fb8935ea78bfc057de44a18222313b8f");
        addUpgrader(new AddFileSpaceThresholdsEnabled());
        fingerprint("0caa4c0b3a46036244d454073b56f61e");
        addUpgrader(new AddNewRadioTypesAndParConfigToDeviceProfile());
        fingerprint("0fcf62862942ca9f623b61f87f190258");
        addUpgrader(new RenameEnableToUseAclFromExportProfile());
        fingerprint("b82b463cea297370b56be34cb4e077bb");
        addUpgrader(new FixRealmsSettingsConfiguration());
        fingerprint("7f159fda8b9eabd358f44f0d37e376eb");
        addUpgrader(new AddDeviceProfileCompanionAppDevAgentSettings());
        fingerprint("b9d26908b82a3a07d1a4e6e15bcb7cba");
        addUpgrader(new AddDeviceProfileAudioProfile());
        fingerprint("ad7ecb77e0ac83cf8b21be8764e00810");
        addUpgrader(new RemoveDockControllerSvnRevision());
        fingerprint("ce8a35da4c1aebcd191a8088b259c6df");
        addUpgrader(new AddDeviceProfileAudioMuteUnmute());
        // Joined after AddDeviceProfileAudioMuteUnmute. RemoveDeviceProfileAudioMutedAlarmColumns
        // is added to the graph only here; it appears nowhere on the main chain.
        try (UpgraderCloseable ub = joinUpgradeBranch()) {
            fingerprint("3bdb3358577c1ff6a7e4253508c5e97a");
            addUpgrader(new RemoveDeviceProfileAudioMutedAlarmColumns());
        }
        // The checkpoint variant records this fingerprint through
        // fingerprintWithUpgradeCheckpoint. It needs a non-null builder, so it follows the
        // ordinary fingerprints of the main chain. The static block uses it four times, each time
        // on the main chain.
        fingerprintWithUpgradeCheckpoint("b0cdbead8bddfc50f3e9302f42187e7d");
        // Four upgraders follow the checkpoint fingerprint back to back. The main chain's next
        // fingerprint comes only after the branch that follows them.
        addUpgrader(new AddMultiFileAssets());
        addUpgrader(new RemoveOrderFromVideoAssets());
        addUpgrader(new DeviceProfileRefactor());
        addUpgrader(new AddIncidentVideoClipStreamIndices());
        // This branch pairs its own fingerprints with single upgraders that the main chain applied
        // earlier, but in a different order: RemoveOrderFromVideoAssets comes first here, and the
        // audio and dock-controller steps come last. It joins the main chain after
        // AddIncidentVideoClipStreamIndices.
        try (UpgraderCloseable ub = joinUpgradeBranch()) {
            fingerprint("f94f0c4d6926631d515fcd5864687608");
            addUpgrader(new RemoveOrderFromVideoAssets());
            fingerprint("8ea5422a78220d07975de8eaeb1e3f9d");
            addUpgrader(new AddDeviceProfileCompanionAppDevAgentSettings());
            fingerprint("dba0baaaea70383b20e11072a2b27524");
            addUpgrader(new DeviceProfileRefactor());
            fingerprint("c3b3dc2945d74cf84a6f273f76bbbe5e");
            addUpgrader(new AddIncidentVideoClipStreamIndices());
            fingerprint("85c0c706ba63cd708308256c97895af9");
            addUpgrader(new AddDeviceProfileAudioProfile());
            fingerprint("85c0c706ba63cd708308256c97895af9");
            addUpgrader(new RemoveDockControllerSvnRevision());
        }
        fingerprint("eacace3c138da4a2bca89306300b0649");
        addUpgrader(new RenameEnableRtspToEnableLiveStreamingInWifiProfile());
        fingerprint("f7e5eeb55f5b650030b7f63170378d8d");
        addUpgrader(new AddCustomFieldShowInTranscriptEditor());
        // Joined after AddCustomFieldShowInTranscriptEditor. From its own starting fingerprint it
        // repeats the WiFi profile rename that the main chain applied just before.
        try (UpgraderCloseable ub = joinUpgradeBranch()) {
            fingerprint("6bb5a09e0f0ca5ab382efb0101399f4e");
            addUpgrader(new RenameEnableRtspToEnableLiveStreamingInWifiProfile());
        }
        fingerprint("a713f81796cfd97c9aed030cfe27fec5");
        addUpgrader(new AddSearchVideoListSettings());
        // From two fingerprints, this branch replays in main-chain order every upgrader from
        // AddDeviceProfileCompanionAppDevAgentSettings through
        // AddCustomFieldShowInTranscriptEditor, without the main chain's intermediate
        // fingerprints. It joins after AddSearchVideoListSettings, which it does not contain.
        try (UpgraderCloseable ub = joinUpgradeBranch()) {
            fingerprint("7ce615af61e9588aa7e53f50db232226");
            addUpgrader(new AddDeviceProfileCompanionAppDevAgentSettings());
            addUpgrader(new AddDeviceProfileAudioProfile());
            fingerprint("d5f2c6c2bd144903fa09181f8ddebd49");
            addUpgrader(new RemoveDockControllerSvnRevision());
            addUpgrader(new AddDeviceProfileAudioMuteUnmute());
            addUpgrader(new AddMultiFileAssets());
            addUpgrader(new RemoveOrderFromVideoAssets());
            addUpgrader(new DeviceProfileRefactor());
            addUpgrader(new AddIncidentVideoClipStreamIndices());
            addUpgrader(new RenameEnableRtspToEnableLiveStreamingInWifiProfile());
            addUpgrader(new AddCustomFieldShowInTranscriptEditor());
        }
        fingerprint("da3a1cfdc2f2989c4daa290f33e7bdfc");
        addUpgrader(new MoveCustomFieldEnumValuesToConfig());
        // Holds the same upgrader sequence as the previous branch under different fingerprints. It
        // is joined one step further along, after MoveCustomFieldEnumValuesToConfig.
        try (UpgraderCloseable ub = joinUpgradeBranch()) {
            fingerprint("4548c2abf8a8416c9e03d5cc7450b31b");
            addUpgrader(new AddDeviceProfileCompanionAppDevAgentSettings());
            addUpgrader(new AddDeviceProfileAudioProfile());
            fingerprint("3b8333bce727d1b9a4ef31443862e731");
            addUpgrader(new RemoveDockControllerSvnRevision());
            addUpgrader(new AddDeviceProfileAudioMuteUnmute());
            addUpgrader(new AddMultiFileAssets());
            addUpgrader(new RemoveOrderFromVideoAssets());
            addUpgrader(new DeviceProfileRefactor());
            addUpgrader(new AddIncidentVideoClipStreamIndices());
            addUpgrader(new RenameEnableRtspToEnableLiveStreamingInWifiProfile());
            addUpgrader(new AddCustomFieldShowInTranscriptEditor());
        }
        // The main chain resumes from the builder that the last close returned, so this
        // fingerprint follows the joined branch directly.
        fingerprint("e25514225cd7c10724f00ec2167b8509");
        addUpgrader(new AddDeviceSecuritySettings());
        fingerprint("11b97e884addd751f4022ad3883df32f");
        addUpgrader(new AddInstallationFlagMediaFieldSummary());
        fingerprint("375bee0c8b9aa4feaf717ba43b45ac50");
        addUpgrader(new AddInstallationFlagsDefaultMediaRoles());
        fingerprint("13975b778267cc769a2ab6f318183848");
        addUpgrader(new AddCustomFieldEventTagProperties());
        fingerprint("9e612fb946dff9e9f7a60ecf6e1ab173");
        addUpgrader(new AddDeviceSelfDiagnosedErrors());
        fingerprint("ce8c18667eb4dd3903c54d216d336998");
        // Three upgraders share this fingerprint. The branch below is joined after the last of
        // them, AutoFileExportTemplateToFreemarker.
        addUpgrader(new AddAutoFileMetadataFileToSettings());
        addUpgrader(new AddUserUserProperty());
        addUpgrader(new AutoFileExportTemplateToFreemarker());
        // Covers AddCustomFieldEventTagProperties, the AddUserUserProperty and
        // AutoFileExportTemplateToFreemarker pair, and AddDeviceSelfDiagnosedErrors. On the main
        // chain these came in a different order, with AddDeviceSelfDiagnosedErrors before the
        // pair. AddAutoFileMetadataFileToSettings is not repeated here.
        try (UpgraderCloseable ub = joinUpgradeBranch()) {
            fingerprint("d3d3763e5b6d658d569ccef3345d7c87");
            addUpgrader(new AddCustomFieldEventTagProperties());
            fingerprint("1d7178a4eb070f1277e5a3e2b3824014");
            addUpgrader(new AddUserUserProperty());
            addUpgrader(new AutoFileExportTemplateToFreemarker());
            fingerprint("1f8e91df098b9d90c12524171585f415");
            addUpgrader(new AddDeviceSelfDiagnosedErrors());
        }
        fingerprint("532e85cbd3a14d43bf3d2604f543476c");
        addUpgrader(new AddVehicleNetworkProfiles());
        fingerprint("df9ca33e2b292870cb3901c97c8b3ace");
        addUpgrader(new AddRoleUuid());
        fingerprint("ca019cf5bcd2966a5035064fd17e91bd");
        addUpgrader(new MakeVideoFileDigestEmbeddableAndAddToAssetFile());
        addUpgrader(new AddBoundaryServerListenAddressToSettings());
        // Applies AddBoundaryServerListenAddressToSettings first. From a second fingerprint it
        // then applies three upgraders that the main chain ran before that step, and it joins
        // after AddBoundaryServerListenAddressToSettings.
        try (UpgraderCloseable ub = joinUpgradeBranch()) {
            fingerprint("0c216a600c1f6783051bb5f04d7d106a");
            addUpgrader(new AddBoundaryServerListenAddressToSettings());
            fingerprint("d47e5e1eeff9b50a0f55afe8773025a9");
            addUpgrader(new AddDeviceSelfDiagnosedErrors());
            addUpgrader(new AddVehicleNetworkProfiles());
            addUpgrader(new AddRoleUuid());
        }
        fingerprint("76fa434a091e586f263e431157ca7c87");
        addUpgrader(new AddDeviceAndVehicleNetworkProfilesToDevice());
        fingerprint("1e8b36701bcdf13dfd05dd568c545a6e");
        addUpgrader(new RenameDCHPToDhcpInVehicleNetworkProfile());
        fingerprint("c9d3b68a7c925869219a74c694d72885");
        addUpgrader(new AddDefaultVehicleNetworkProfile());
        fingerprint("5b6c4c50c869d2900c8c03eca70f014a");
        addUpgrader(new AddCryptographySettings());
        fingerprint("7d5000dcd66931671e67c37d5e0561e2");
        addUpgrader(new AddSerialNumberToDevice());
        fingerprint("cc109f42f585dc1c6d5087be3058d233");
        addUpgrader(new ConvertVehicleAdminPasswordHashToFull());
        fingerprint("4bd848e9465f93166a906203793c7442");
        addUpgrader(new AddUserUuid());
        fingerprint("b49584a059f55352d34d4a27848464c8");
        addUpgrader(new AddCustomFieldTimeout());
        fingerprint("38295394097a1fac98464f5e4b64f110");
        addUpgrader(new AddTemporaryAccessUrlPassword());
        fingerprint("1416c5bd5b9e7df27b19113ea668b78d");
        addUpgrader(new AddOffloadGroupsToDockController());
        fingerprint("73a6b847dc6bf4ca039724b944702693");
        addUpgrader(new AddPssUserUuidIndex());
        fingerprint("faaabdb9986a1baf577648b0ece8ea23");
        addUpgrader(new AddOriginalFileDeviceNameIndex());
        // The branch's single step is a plain AbstractUpgrader instance rather than one of the
        // named upgraders. addUpgrader accepts it, so AbstractUpgrader is a concrete
        // ComposableUpgrader.
        try (UpgraderCloseable ub = joinUpgradeBranch()) {
            fingerprint("28df60e28eb757714ca5affa50e3ad8f");
            addUpgrader(new AbstractUpgrader());
        }
        fingerprint("25f7fb2c4fb1de9c8a91d7be48cb57d4");
        addUpgrader(new AddDefaultVehicleRoleInstallationFlag());
        fingerprint("161f92a3869539e90bd9cbcb1d0db633");
        addUpgrader(new AddOfficerPreferencesToUser());
        fingerprint("acc77115e0fb5eb2cf6169a89a42ba56");
        addUpgrader(new RefactorWebServerConfig());
        // Joined after RefactorWebServerConfig. It replays, each from a separate fingerprint, the
        // three named upgraders the main chain applied just before that step.
        try (UpgraderCloseable ub = joinUpgradeBranch()) {
            fingerprint("5ce4c5d642abb8323929a4502a063133");
            addUpgrader(new AddOriginalFileDeviceNameIndex());
            fingerprint("881f124eba8c58b7f7d8f9431d5ab47b");
            addUpgrader(new AddDefaultVehicleRoleInstallationFlag());
            fingerprint("8d876c756fdc4c7e03ab40b6e851dbca");
            addUpgrader(new AddOfficerPreferencesToUser());
        }
        fingerprint("c88d39c8b965246bb605fd131dbe1499");
        addUpgrader(new AddFirmwareAutoUpgradeTargetToDevice());
        fingerprint("094c515058fe74bb1b59eb1283f1ee14");
        addUpgrader(new AddM500DefaultLocaleToSettings());
        // Second checkpoint fingerprint. Like the first, it is recorded on the main builder,
        // between ordinary fingerprints.
        fingerprintWithUpgradeCheckpoint("6113b986fa646b924e4b35cae2de2986");
        addUpgrader(new MoveEmapiAddressToWebServerConfig());
        fingerprint("3fe450e848551023f05903c7ecf828c3");
        // AddDockControllerSettings and AddBasConfigurationToDockController share one fingerprint
        // and are applied in that order.
        addUpgrader(new AddDockControllerSettings());
        addUpgrader(new AddBasConfigurationToDockController());
        fingerprint("0cdc7da6d30b52f5d80a73cbea1d4f27");
        addUpgrader(new AddCrsConfigToImportProfile());
        fingerprint("96374dcd46f0cd3524f8b7aef3c484a8");
        addUpgrader(new AddCrsImportProgress());
        fingerprint("c28890f6ae3fc3369f84465bb3abbd43");
        addUpgrader(new AddCrsImportProgressTimestamp());
        fingerprint("e43c03f38e1b5c6454ba32174c6d4242");
        addUpgrader(new AddTvmSettings());
        addUpgrader(new RenameCompanionAppSettingsToMobileAppSettings());
        addUpgrader(new AddAssignedDefaultOwnerToDevice());
        // Joined after AddAssignedDefaultOwnerToDevice. It has three fingerprints: one for the
        // mobile-app settings rename, one for the default-owner step, and one followed by both CRS
        // import progress upgraders.
        try (UpgraderCloseable ub = joinUpgradeBranch()) {
            fingerprint("e26bc2d409ffa8208ef568a0e2112ab7");
            addUpgrader(new RenameCompanionAppSettingsToMobileAppSettings());
            fingerprint("80c5f59329e252b845ad2256e9205f80");
            addUpgrader(new AddAssignedDefaultOwnerToDevice());
            fingerprint("d1cbe9cdc4cc5f27beae4e87f3d2f065");
            addUpgrader(new AddCrsImportProgress());
            addUpgrader(new AddCrsImportProgressTimestamp());
        }
        fingerprint("f7cc02f2bf43e979d97536da1bcc09b8");
        addUpgrader(new AddExportRecording());
        // From a single fingerprint, this branch replays a subset of the main-chain upgraders from
        // AddVehicleNetworkProfiles to AddAssignedDefaultOwnerToDevice, in main-chain order. It
        // skips some, such as AddBoundaryServerListenAddressToSettings and
        // MoveEmapiAddressToWebServerConfig. It ends with an audit-event upgrader found only here
        // and joins after AddExportRecording.
        try (UpgraderCloseable ub = joinUpgradeBranch()) {
            fingerprint("15fd6775c1273c940a92e83244763a6a");
            addUpgrader(new AddVehicleNetworkProfiles());
            addUpgrader(new AddRoleUuid());
            addUpgrader(new MakeVideoFileDigestEmbeddableAndAddToAssetFile());
            addUpgrader(new AddDeviceAndVehicleNetworkProfilesToDevice());
            addUpgrader(new RenameDCHPToDhcpInVehicleNetworkProfile());
            addUpgrader(new AddDefaultVehicleNetworkProfile());
            addUpgrader(new AddCryptographySettings());
            addUpgrader(new AddSerialNumberToDevice());
            addUpgrader(new ConvertVehicleAdminPasswordHashToFull());
            addUpgrader(new AddUserUuid());
            addUpgrader(new AddCustomFieldTimeout());
            addUpgrader(new AddTemporaryAccessUrlPassword());
            addUpgrader(new AddOffloadGroupsToDockController());
            addUpgrader(new AddPssUserUuidIndex());
            addUpgrader(new AddOriginalFileDeviceNameIndex());
            addUpgrader(new AddDefaultVehicleRoleInstallationFlag());
            addUpgrader(new AddOfficerPreferencesToUser());
            addUpgrader(new RefactorWebServerConfig());
            addUpgrader(new AddFirmwareAutoUpgradeTargetToDevice());
            addUpgrader(new AddM500DefaultLocaleToSettings());
            addUpgrader(new AddDockControllerSettings());
            addUpgrader(new AddBasConfigurationToDockController());
            addUpgrader(new AddCrsConfigToImportProfile());
            addUpgrader(new AddCrsImportProgress());
            addUpgrader(new AddTvmSettings());
            addUpgrader(new RenameCompanionAppSettingsToMobileAppSettings());
            addUpgrader(new AddAssignedDefaultOwnerToDevice());
            addUpgrader(new FixRenumberedRcmpAuditEventTypes());
        }
        fingerprint("211db24ccb7704642df7b8378e19e8a5");
        addUpgrader(new AddGridWorkerCcUploadersConfig());
        // Third checkpoint fingerprint, placed on the main chain between
        // AddGridWorkerCcUploadersConfig and the locale-setting rename.
        fingerprintWithUpgradeCheckpoint("bcf3de85035aa6a6fe328aa4296cedf3");
        addUpgrader(new RenameM500DefaultLocaleSettingToWgDefaultLocale());
        fingerprint("1921f4f8c797f8fc27421a2125604786");
        addUpgrader(new AddExportJobIndex());
        fingerprint("1ce43d00acdf8f15d32fbbe30ece3b7c");
        addUpgrader(new RemoveFieldTrips());
        fingerprint("467df460a2e6349c86be198fbb552e45");
        addUpgrader(new AddAssignedWifiProfileToDevice());
        fingerprint("af5f0a85a16c451fc27e5c01f7a95b90");
        addUpgrader(new AddAgencyId());
        fingerprint("fb149e8e97aae3a6a313e4e146c4ccd7");
        addUpgrader(new AddCustomFieldMaxTextValue());
        fingerprint("e1cf37d9b102df441671d53c8f47adb2");
        addUpgrader(new AddExportRecordingVideoFileMulti());
        fingerprint("de5eea08c4dc09f65500ffdc810a17a8");
        addUpgrader(new AddVehicleFirmwareAutoUpgrade());
        fingerprint("df23bad424c60886bb611e6728e27cd4");
        addUpgrader(new AddDefaultOwnerUsernameToSettings());
        fingerprint("f53d2e34475e7c3b744421d2fb5480a1");
        addUpgrader(new AddVideoContentLocal());
        fingerprint("acaa7a11820313fe1973057f58713a13");
        addUpgrader(new AddCCAwareConfigToSettings());
        fingerprint("52feb11b5c705f0b58ea637d25873c67");
        addUpgrader(new AddUserRfidIdTable());
        fingerprint("9a52f1730f588a8a037d1cd08794dedc");
        addUpgrader(new RemoveRemoteFilespaces());
        fingerprint("63c7c39047e01420866ba8a963f9b410");
        addUpgrader(new AddUuidToVehicleNetworkProfile());
        fingerprint("291e2676a9edbdc8cbdd90b50653347c");
        addUpgrader(new FixUserRfidIndexCase());
        fingerprint("666c1ea5b5f2418df25dd8a43ff4c711");
        addUpgrader(new AddDeviceGeoFix());
        fingerprint("571777716655a7717a267a7cb8354418");
        // Two upgraders share this fingerprint. The following branch joins after the second of
        // them.
        addUpgrader(new AddTimeZoneToDockController());
        addUpgrader(new AddExportRecordingEventCompletionTimeStamp());
        // Its second step is the nested MakeNotNull upgrader of AddTimeZoneToDockController, not
        // the outer upgrader the main chain used. That step has its own fingerprint within the
        // branch.
        try (UpgraderCloseable ub = joinUpgradeBranch()) {
            fingerprint("0cd1bbe56c3e2bf6681bc093994f3f0f");
            addUpgrader(new AddExportRecordingEventCompletionTimeStamp());

            fingerprint("0eaa83ce25b39ad46452c8747a7f916d");
            addUpgrader(new AddTimeZoneToDockController.MakeNotNull());
        }
        fingerprint("da7223a722267cf2d4cb88c5ec930547");
        addUpgrader(new AddAuditLocationType());
        fingerprint("028be4ff5429aaa240191e51f2641963");
        // MakeVehicleNetworkProfilesReplicatable and FixAutomaticExportJobs run back to back under
        // one fingerprint.
        addUpgrader(new MakeVehicleNetworkProfilesReplicatable());
        addUpgrader(new FixAutomaticExportJobs());
        fingerprint("10beb0198d1f531a665d884988416607");
        addUpgrader(new AddUrlToExportJob());
        fingerprint("0fd9bb29140840de32269fee56385f3d");
        addUpgrader(new AddExportProfileAwaitConfirmation());
        fingerprint("a246a17c3b5a1abfd19241a756aab615");
        addUpgrader(new AddImportCommitAndConfirmationFileTemplatesToImportProfile());
        fingerprint("64ce729e7d930ea0eb74264b41828dd7");
        addUpgrader(new AddMultiCertificateInRealms());
        // This branch and the next one are opened one after the other with no main-chain call
        // between them. The second therefore saves the builder returned by the first join, and
        // both attach after AddMultiCertificateInRealms.
        try (UpgraderCloseable ub = joinUpgradeBranch()) {
            fingerprint("cd54c4588f61306d326cfc46058c3165");
            addUpgrader(new MakeVehicleNetworkProfilesReplicatable());
            addUpgrader(new FixAutomaticExportJobs());
            addUpgrader(new AddUrlToExportJob());
            addUpgrader(new AddExportProfileAwaitConfirmation());
            addUpgrader(new AddImportCommitAndConfirmationFileTemplatesToImportProfile());
        }
        // Starts with AddMultiCertificateInRealms, then from a second fingerprint replays a long
        // main-chain run from MakeVideoFileDigestEmbeddableAndAddToAssetFile to
        // AddImportCommitAndConfirmationFileTemplatesToImportProfile. The run is in main-chain
        // order but leaves out some steps, for example AddExportRecordingVideoFileMulti's
        // neighbour FixAutomaticExportJobs.
        try (UpgraderCloseable ub = joinUpgradeBranch()) {
            fingerprint("1ba0f91ff6c284636ffe8732a6489da9");
            addUpgrader(new AddMultiCertificateInRealms());

            fingerprint("4174f50410118a8806e562033ff0ad9d");
            addUpgrader(new MakeVideoFileDigestEmbeddableAndAddToAssetFile());
            addUpgrader(new AddDeviceAndVehicleNetworkProfilesToDevice());
            addUpgrader(new RenameDCHPToDhcpInVehicleNetworkProfile());
            addUpgrader(new AddDefaultVehicleNetworkProfile());
            addUpgrader(new AddCryptographySettings());
            addUpgrader(new AddSerialNumberToDevice());
            addUpgrader(new ConvertVehicleAdminPasswordHashToFull());
            addUpgrader(new AddUserUuid());
            addUpgrader(new AddCustomFieldTimeout());
            addUpgrader(new AddTemporaryAccessUrlPassword());
            addUpgrader(new AddOffloadGroupsToDockController());
            addUpgrader(new AddPssUserUuidIndex());
            addUpgrader(new AddOriginalFileDeviceNameIndex());
            addUpgrader(new AddDefaultVehicleRoleInstallationFlag());
            addUpgrader(new AddOfficerPreferencesToUser());
            addUpgrader(new AddFirmwareAutoUpgradeTargetToDevice());
            addUpgrader(new AddM500DefaultLocaleToSettings());
            addUpgrader(new MoveEmapiAddressToWebServerConfig());
            addUpgrader(new AddDockControllerSettings());
            addUpgrader(new AddBasConfigurationToDockController());
            addUpgrader(new AddCrsConfigToImportProfile());
            addUpgrader(new AddCrsImportProgress());
            addUpgrader(new AddCrsImportProgressTimestamp());
            addUpgrader(new AddTvmSettings());
            addUpgrader(new RenameCompanionAppSettingsToMobileAppSettings());
            addUpgrader(new AddAssignedDefaultOwnerToDevice());
            addUpgrader(new AddExportRecording());
            addUpgrader(new AddGridWorkerCcUploadersConfig());
            addUpgrader(new RenameM500DefaultLocaleSettingToWgDefaultLocale());
            addUpgrader(new AddExportJobIndex());
            addUpgrader(new RemoveFieldTrips());
            addUpgrader(new AddAssignedWifiProfileToDevice());
            addUpgrader(new AddAgencyId());
            addUpgrader(new AddCustomFieldMaxTextValue());
            addUpgrader(new AddExportRecordingVideoFileMulti());
            addUpgrader(new AddVehicleFirmwareAutoUpgrade());
            addUpgrader(new AddDefaultOwnerUsernameToSettings());
            addUpgrader(new AddVideoContentLocal());
            addUpgrader(new AddCCAwareConfigToSettings());
            addUpgrader(new AddUserRfidIdTable());
            addUpgrader(new RemoveRemoteFilespaces());
            addUpgrader(new AddUuidToVehicleNetworkProfile());
            addUpgrader(new FixUserRfidIndexCase());
            addUpgrader(new AddDeviceGeoFix());
            addUpgrader(new AddTimeZoneToDockController());
            addUpgrader(new AddExportRecordingEventCompletionTimeStamp());
            addUpgrader(new AddAuditLocationType());
            addUpgrader(new MakeVehicleNetworkProfilesReplicatable());
            addUpgrader(new AddUrlToExportJob());
            addUpgrader(new AddExportProfileAwaitConfirmation());
            addUpgrader(new AddImportCommitAndConfirmationFileTemplatesToImportProfile());
        }

        fingerprint("83ad3399cbf2a114444c43ae819824bf");
        addUpgrader(new AddVehicleConfigStateReplication());

        // Follows AddVehicleConfigStateReplication under the same fingerprint. The branch below
        // joins after it.
        addUpgrader(new AddVehicleConfigLastReceivedVehicleConfigSeqNo());
        // Inside this branch, two nested branches each save the branch's own builder and join back
        // into it, so their chains attach to this branch rather than to the main chain. The branch
        // then adds AddVehicleConfigStateReplication.Rename and joins the main chain after
        // AddVehicleConfigLastReceivedVehicleConfigSeqNo.
        try (UpgraderCloseable ub = joinUpgradeBranch()) {
            fingerprint("18abafb8cf498a76cfc20b4cb7c6e8c2");
            addUpgrader(new AddVehicleConfigLastReceivedVehicleConfigSeqNo.Rename());

            // Nested branch. At this point builder holds the outer branch's chain;
            // joinUpgradeBranch saves it and clears the cursor, so the inner fingerprint starts a
            // new chain. Closing ub2 joins it after the outer branch's Rename step.
            try (UpgraderCloseable ub2 = joinUpgradeBranch()) {
                fingerprint("92c146b96d378e055cb576f708cc04e8");
                addUpgrader(new AddVehicleConfigLastReceivedVehicleConfigSeqNo.Rename());
            }

            // A second nested branch. It saves the builder returned by the previous inner join, so
            // it attaches at that same point of the outer branch, with
            // AddVehicleConfigLastReceivedVehicleConfigSeqNo as its step.
            try (UpgraderCloseable ub2 = joinUpgradeBranch()) {
                fingerprint("d4089724c116d761b84b638bfe9d3823");
                addUpgrader(new AddVehicleConfigLastReceivedVehicleConfigSeqNo());
            }

            // Back on the outer branch's builder, which now includes both inner joins, so this
            // Rename is appended after them.
            addUpgrader(new AddVehicleConfigStateReplication.Rename());
        }
        fingerprint("5849b03a8b700da7b96e402189d8881d");
        addUpgrader(new RemoveReplicateAgencyIdSetting());
        fingerprint("22082d91f7f4411dd703b2b72cc6ba8c");
        addUpgrader(new AddWifiProfileLteEnabled());
        fingerprint("9dde188448e048571b478c13668c2f65");
        addUpgrader(new RemoveCcPatrolCcVaultIntegration());
        fingerprint("1c68ac41220ff023bd70736ce775d79f");
        addUpgrader(new AddOfficerPreferencesReplication());
        fingerprint("20b0156581e46b12934f94e475b0baca");
        addUpgrader(new RemoveBackupAvoidBusyTimes());
        fingerprint("555539e4d9c3e13f68821a5ad75b24bd");
        addUpgrader(new AddTvmSettingsGlobalUserWall());
        fingerprint("c514e92ee6b126e74f6dccf09f6793e1");
        // Six upgraders run in sequence under this one fingerprint before the next checkpoint
        // fingerprint is recorded.
        addUpgrader(new ResizeEnumerationsForHibernateUpdate());
        addUpgrader(new MigrateLegacyHibernateIdAllocation());
        addUpgrader(new CreateOneOneMappingUniqueIndices());
        addUpgrader(new FixUserPrincipalsTablePrimaryKeyName());
        addUpgrader(new SqlServerTinyIntToSmallIntConversion());
        addUpgrader(new MakeUserBleProfileTypeNotNull());
        fingerprintWithUpgradeCheckpoint("84f9f1b7ed46c838d919966ada3294e3");
        addUpgrader(new AddCvmReplicationConfiguration());
        fingerprint("1c4a4ade23da55535c9817fb0a13b569");
        addUpgrader(new AddExportJobNonFilespaceDirNameAndCleanupAutoExportOutputPaths());
        fingerprint("853ad27e27540ce36435f98a8f000037");
        // The APN upgrader and its nested Fix upgrader each follow their own fingerprint, so a
        // schema matching either one starts at the matching point.
        addUpgrader(new com.albenex.pss.manager.db.upgrade.AddApn());
        fingerprint("d6125e24ffab128507ba779588f94684");
        addUpgrader(new com.albenex.pss.manager.db.upgrade.AddApn.Fix());
        fingerprint("6ebd6717ef6758e8480a94902722b945");
        addUpgrader(new AddApnReplication());
        fingerprint("dfcdb4c82a57926a382e4d8c67442281");
        // ChangeCRSCallIdToString is followed by its nested Fix under a separate fingerprint, the
        // same pattern as AddApn.
        addUpgrader(new ChangeCRSCallIdToString());
        fingerprint("14af0a3788291cfaba879fe62c627883");
        addUpgrader(new ChangeCRSCallIdToString.Fix());
        fingerprint("4b58bff76a5905080d5886299e943942");
        addUpgrader(new AddIccidAndImeiToDevice());
        fingerprint("0338c2ff802b80bb0a20eca4f3ae6559");
        addUpgrader(new RemoveIvr());
        fingerprint("74c9e9e858ba82e007b7f080e255a036");
        addUpgrader(new AddMediaReferencedSourcePath());
        fingerprint("181dc935521a6b6745ddbcf845431a26");
        addUpgrader(new AddRedactionProjectTables());
        addUpgrader(new AddRedactionTimeToPssUserStats());
        fingerprint("37a2f2528ffc77e881bb3d2c63141ff5");
        addUpgrader(new ChangeFileSpaceMaxBytesTolong());
        fingerprint("83336a1fd1cf206c6f35644f5f89813f");
        addUpgrader(new AddErrorRedactionProjectAckTimeToUserStats());
        fingerprint("b55f628224723e174173bbdd668c3921");
        addUpgrader(new AddUsbTransferConfig());
        fingerprint("1f60dfc97c3dd56c7c1ce1417c97cc3a");
        addUpgrader(new AddExportJobIdAndStreamIndexToRedactionProject());
        fingerprint("ab1a34e6d2ad67275b6d0113516254db");
        addUpgrader(new RemoveDownloadProtocolFromSettings());
        fingerprint("a52d661d4930e9ac9838bae480a6d406");
        addUpgrader(new AddIncidentLabelFieldToSettings());
        fingerprint("9c56f478032cdd4a7117b46c869b5353");
        addUpgrader(new AddSourceVideoFilesToVideoFile());
        fingerprint("2188fa35151a29b63804fb2f434a5c82");
        addUpgrader(new FixRenumberedGardaAuditEventTypes());
        addUpgrader(new AddMultiClipToZipToExportProfile());
        fingerprint("4332750446d1c9203055711ed6551f9e");
        addUpgrader(new AddMediaUuidToVideoFile());
        fingerprint("829f63b7f11890b53c72153a4f744722");
        addUpgrader(new AddUuidToExportJob());
        fingerprint("6ce29c103115556e4762644e1c3f9afb");
        addUpgrader(new AddExportProfileIncludeMetadataInMultiClipToZip());
        fingerprint("26c325fe8f4fe220f598aa2a923aad3b");
        addUpgrader(new RemoveBasestationKeys());
        fingerprint("b24ad76f5d4bf2711a0015626c5a3ee5");
        addUpgrader(new AddESimEidToDevice());
        // Joined after AddESimEidToDevice, from its own fingerprint, and repeats
        // AddMultiClipToZipToExportProfile. The main chain applied that upgrader earlier, sharing
        // a fingerprint with the upgrader before it.
        try (UpgraderCloseable ignored = joinUpgradeBranch()) {
            fingerprint("c80f79b3bbba3eae4933a51113ad87ad");
            addUpgrader(new AddMultiClipToZipToExportProfile());
        }
        fingerprint("ea9747cd33e3ab5071de5b8d83da5456");
        addUpgrader(new AddMacAddressToConnectedDocks());
        fingerprint("c4fa8558c4b793ab52d196c663a15bfd");
        addUpgrader(new AddOffsiteServiceTypeToExportProfile());
        fingerprint("4866320ed346f0bc3bb4f729be259672");
        addUpgrader(new AddLastAccessedTimestampToRedactionProject());
        // Joined after AddLastAccessedTimestampToRedactionProject. From one fingerprint it replays
        // the three upgraders that the main chain applied under separate fingerprints.
        try (UpgraderCloseable ignored = joinUpgradeBranch()) {
            fingerprint("67bd811a931a1cbac78d78ede17f9e3b");
            addUpgrader(new AddMediaUuidToVideoFile());
            addUpgrader(new AddUuidToExportJob());
            addUpgrader(new AddExportProfileIncludeMetadataInMultiClipToZip());
        }

        // After a branch closes, builder holds the joined main chain, so this addUpgrader attaches
        // directly after the join without a fingerprint of its own.
        addUpgrader(new AddExportProfileHighPriorityCheckRequired());
        fingerprint("8582cd101ae9f33590759e6c3c8fb9b3");
        // Three upgraders share this fingerprint and are applied in the order listed.
        addUpgrader(new AddExportProfileRetryFailedJobsOptions());
        addUpgrader(new AddExportJobRetryFailedJobs());
        addUpgrader(new AddWatermarkSettings());
        fingerprint("eb9211bb0ad17735d6b49ec03e1c616f");
        addUpgrader(new AddVideoDownloaderProtection());
        fingerprint("df79d96bf64ed2a95555eb9c2c5a51d9");
        addUpgrader(new AddExportProfileIncidentClipTracking());
        fingerprint("4eca966fa80cb1e17b7ed260090c991a");
        addUpgrader(new AddVideoFileTrustedTimestampTable());
        fingerprint("71fb42ae0d22e0eea7005e568cde77d2");
        addUpgrader(new AddIdToStoredPrivateKeyAndInstallationFlag());
        fingerprint("c0f85a4d99c1ea2a04119692063c24bd");
        addUpgrader(new AddKeyManagementServiceConfigurationTable());
        fingerprint("1b6c14cc7e2bc451ce25401650692b96");
        // Three upgraders share this fingerprint. The branch below repeats the second and third,
        // then the two that came earlier on the main chain.
        addUpgrader(new AddAiRedactionSettings());
        addUpgrader(new UpdateUsernameLengthConstraint());
        addUpgrader(new AddDeviceMaintenanceSettings());
        // Joined after AddDeviceMaintenanceSettings. It splits its steps across three
        // fingerprints, the last covering the stored-private-key and key-management-configuration
        // upgraders together.
        try (UpgraderCloseable ignored = joinUpgradeBranch()) {
            fingerprint("e33d519c168aadea0554c45d52bd7711");
            addUpgrader(new UpdateUsernameLengthConstraint());

            fingerprint("46edc69b600c1c677140861b4a067d95");
            addUpgrader(new AddDeviceMaintenanceSettings());
            fingerprint("f1c1b156c6c5d54ec768a1fac4087424");
            addUpgrader(new AddIdToStoredPrivateKeyAndInstallationFlag());
            addUpgrader(new AddKeyManagementServiceConfigurationTable());
        }
        fingerprint("c11873f97c1c917a8a3792b9ef1888dd");
        addUpgrader(new AddAiRedactionMigrationInstallationFlag());
        fingerprint("890ab84f24120c76eab33bcfbe3939aa");
        addUpgrader(new AddAuditTranslationTables());
        fingerprint("859482505e4ae7c8eac2572ff0d47e72");
        addUpgrader(new AddCustomFieldValidatorType());
        fingerprint("d3ab6d366873f547bab87048bda5378e");
        addUpgrader(new AddParGroupKey());
        fingerprint("77633fa2ff1cf93e9a3413a239b4b831");
        addUpgrader(new AddPdfAuditLogConfigurationToSettings());
        fingerprint("21370182ca4365e68d3c2a178d45904c");
        addUpgrader(new AddShutdownOnDoneToSettings());
        fingerprint("b2d042e201e3369f148346b628ed67ac");
        addUpgrader(new ChangeSettingsShutdownOnDoneColumnName());
        fingerprint("7eba138016a3b8752d411cf010b52d3a");
        addUpgrader(new AddIncidentRetentionScheduledReportToDeletionSettings());
        fingerprint("4e0e83ad57ece1a7aeadf36da1c9b758");
        addUpgrader(new RemoveParGroupKeyFromSettings());
        addUpgrader(new AddParGroupKeyEncrypted());
        fingerprint("f4b9186ae77ea25323a8ac034b778b52");
        addUpgrader(new AddDataRangeStartAndEndTimestampColumnsToReportJob());
        fingerprint("a3d466b5322b2e195a63820a3dd73a9c");
        addUpgrader(new AddThumbnailWatermarkSettings());
        fingerprint("1a2b447f8f3b8866420f7fd5f17eca91");
        addUpgrader(new AddAutoProvisioningSettings());
        fingerprint("30c3c232802261be0480052508c4b429");
        addUpgrader(new AddVideoFileIndex());
        fingerprint("a565fe0bd8b54c5fc4013fd7fc3c657d");
        addUpgrader(new AutoProvisioningSettingsToRealmsSettings());
        fingerprint("75badd4f00a1105944f8f29dae24e930");
        addUpgrader(new AddIpCameraConfigurationToVehicleNetworkProfile());
        fingerprint("21619cc9433df0e7a4d5ddcd3a572428");
        addUpgrader(new RemoveUserEmailNotificationFromScheduledReport());
        fingerprint("1d2a05222d218a4a429564add0af8c47");
        addUpgrader(new AddLastExportErrorAckTimeToPssUserStats());
        fingerprint("c872276526da26b1da8addb1c4ba21e3");
        addUpgrader(new AddCustomFieldAlwaysShow());
        fingerprint("d6272996939c8b0d3474fa16a041da29");
        addUpgrader(new AddVideoFileSavedSearchTable());
        fingerprint("a7bd30c46b0beba01fc58b6bb3495b18");
        // Five upgraders run under this one fingerprint. The branch below joins after the last of
        // them, AddAssetFileToImportMediaFile.
        addUpgrader(new AddVmaSecurityConfig());
        addUpgrader(new AddV200DeviceProfileAudioDefaultInstallationFlag());
        addUpgrader(new AddReportsDownloadFormatsToSetting());
        addUpgrader(new AddWifiMacAddressToDevices());
        addUpgrader(new AddAssetFileToImportMediaFile());
        // Replays four of those five from their own fingerprints, plus AddCustomFieldAlwaysShow
        // and AddVideoFileSavedSearchTable from the main chain. It contains a nested branch of its
        // own.
        try (UpgraderCloseable ignored = joinUpgradeBranch()) {
            fingerprint("bbefa53da1392d8ed3222b6f0e9fa021");
            addUpgrader(new AddV200DeviceProfileAudioDefaultInstallationFlag());

            fingerprint("6b7898ddd7393e5b64cf89f7227c0e31");
            addUpgrader(new AddReportsDownloadFormatsToSetting());

            fingerprint("f950fae1dafb1d258e35aa9712d0b18e");
            addUpgrader(new AddWifiMacAddressToDevices());

            fingerprint("f59d8e4a89bb5a4c4a287ff6900817b9");
            addUpgrader(new AddCustomFieldAlwaysShow());

            addUpgrader(new AddAssetFileToImportMediaFile());

            // Nested branch joined into the outer branch immediately after the outer branch's own
            // AddAssetFileToImportMediaFile step. The outer branch then continues with the
            // fingerprint that follows.
            try (UpgraderCloseable ignoredInner = joinUpgradeBranch()) {
                fingerprint("525b521a934e699c8f6ef0a804933827");
                addUpgrader(new AddAssetFileToImportMediaFile());
            }

            fingerprint("8d1a8641f53b69d175f34839e1641e31");
            addUpgrader(new AddVideoFileSavedSearchTable());
        }
        fingerprint("4eeb5b2907b6d25907745a2b077a8755");
        addUpgrader(new AddDefaultDeviceProfileToSettings());
        fingerprint("f73413ba3e3c9ec64c16327e7ea3dc62");
        addUpgrader(new CreateDeviceParIdentity());
        fingerprint("72615d79721a12889f086f57b5530e19");
        addUpgrader(new AddRtspBackChannelToSettings());
        fingerprint("1dba2b51aaebb928629095df9858a3ac");
        // AddRfidSettings has no import, so it is resolved from this class's own package, unlike
        // the upgraders imported from the upgrade package.
        addUpgrader(new AddRfidSettings());
        fingerprint("cbfe6fc0a696e3efe78f9df7d24f3d24");
        addUpgrader(new SupportCertificatesWithMultipleTypes());
        // Joined after SupportCertificatesWithMultipleTypes. It repeats the RTSP back-channel and
        // RFID upgraders, and a nested branch attaches a further AddRfidSettings from another
        // fingerprint after the branch's own one.
        try (UpgraderCloseable ignored = joinUpgradeBranch()) {
            fingerprint("48a79c66a59c10109b29370eaf198597");
            addUpgrader(new AddRtspBackChannelToSettings());

            addUpgrader(new AddRfidSettings());

            try (UpgraderCloseable ignoredInner = joinUpgradeBranch()) {
                fingerprint("e9a6029530850333d15bf7e8568972f8");
                addUpgrader(new AddRfidSettings());
            }
        }
        fingerprint("ab71d083fe6132b2c1d3cfa82c0da3ba");
        addUpgrader(new FixNotNullColumnsWithNewAnnotation());
        fingerprint("5e7a1c8adc88fe4d47de850a92db420e");
        addUpgrader(new AddMapSettings());
        fingerprint("4ca02634c903d26c66a06fb14c6db972");
        addUpgrader(new AddRoutineRecordingColumnToVideoFile());
        fingerprint("005ced061ea3aaf8d4a704c93135dc21");
        addUpgrader(new AddOffloadCustomDefaultsToDockController());
        fingerprint("429177b0efb0e538f6dd8948eceac25a");
        addUpgrader(new AddWifiVehicleNetworkProfiles());
        fingerprint("c856b7d1a979066dfc6d00330d045d95");
        addUpgrader(new AddWirelessDockingFieldsToWifiProfileNetwork());
        fingerprint("be886f8f826ca99a09dc4b2a30e0740c");
        addUpgrader(new V200IdleBehaviour());
        fingerprint("71e290caea7da79c644323957feb4168");
        addUpgrader(new AddDefaultOffloadDefaultsCustomField());
        fingerprint("98965e46eff0f9c005a4e690882583b2");
        addUpgrader(new AddInstallationFlagMediaStatusColumnWidth());
        fingerprint("1f761ce3bbd807e89abee5f4570f009c");
        addUpgrader(new AddChecksumTypeToFileContainer());
        fingerprint("0dec3d25ce4937e11bbcfab772b03d16");
        addUpgrader(new AddMsiPortalSettings());
        fingerprint("00f684149b83c570446082b94b27782a");
        addUpgrader(new AddPendoAnalyticsSettings());
        fingerprint("67ef309f1a2cfc3034de1a900246aa68");
        addUpgrader(new AddAnalyticsTrackingToUser());
        fingerprint("edc8edb988a91eba2cfb4f28e7b81684");
        addUpgrader(new AddAdminAnalyticsEnrolmentState());
        fingerprint("c767b931323a6034426eb8d1060fb144");
        addUpgrader(new AddDeviceImageCapabilities());
        fingerprint("9c939316661533a1ca1517ccbbebeb00");
        addUpgrader(new UpdateAuditLogTranslationIndex());
        fingerprint("6af0c03baffe5691721ac21551c387f7");
        addUpgrader(new V500MobileNetworkConnectionFlag());
        fingerprint("efc1cbee9978d979eb6e890fb2727bef");
        addUpgrader(new AddFirmwareCapabilitiesToDevice());
        fingerprint("fe633024336ee75e4ffb6d5d2f2f5cae");
        addUpgrader(new RefactorDeletionPolicy());
        fingerprint("c8996462ac2f84fe295810b2da2c3045");
        addUpgrader(new UpdateAuditLogIndex());
        fingerprint("d30c5c6c8c312ac24f4bbc6b3c540e1f");
        addUpgrader(new UpdateNetworkProfileStreamingAndOffload());
        // Last fingerprint of the main chain, with no upgrader after it. Upgraders added below
        // this line would extend the chain from here.
        fingerprint("875bc6912b78683630e53f14666d10e6");
    }

    /**
     * Shared cursor for the static block's builder calls. It is declared after the block but has
     * no initialiser, so class initialisation does not reset it when it reaches this declaration.
     * Adding an initialiser here would overwrite the cursor after the graph had been built. It is
     * null between a branch opening and that branch's first fingerprint.
     */
    private static UpgraderSet.UpgraderBuilder builder;

    /**
     * Starts a new chain from the UpgraderSet when builder is null, which happens on the very
     * first call and on the first call inside each branch, because joinUpgradeBranch clears
     * builder. Otherwise it extends the current chain. Each builder method returns the builder to
     * continue from, so the result is stored back every time.
     */
    static void fingerprint(String fingerprint) {
        if (builder == null) {
            builder = upgrader.fingerprint(fingerprint);
        } else {
            builder = builder.fingerprint(fingerprint);
        }
    }

    /**
     * Unlike fingerprint, this cannot start a chain. With a null builder, as at the top of a
     * branch, it throws NullPointerException, which would abort class initialisation.
     */
    static void fingerprintWithUpgradeCheckpoint(String fingerprint) {
        builder = builder.fingerprintWithUpgradeCheckpoint(fingerprint);
    }

    /**
     * Appends to whatever chain the cursor holds, so a chain must already have been started by
     * fingerprint. That is why each branch in the static block opens with fingerprint rather than
     * addUpgrader.
     */
    static void addUpgrader(ComposableUpgrader upgrader) {
        builder = builder.addUpgrader(upgrader);
    }

    // Starts a side branch; closing it joins the branch back onto the main upgrade chain
    static UpgraderCloseable joinUpgradeBranch() {
        // The current builder is copied into a local before the field is cleared, so the lambda
        // keeps the parent chain while the branch builds from scratch. The lambda reads builder
        // when close runs, which is then the branch's final builder, and writes the joined result
        // back. Example: main builder M, branch adds one fingerprint and one upgrader giving B;
        // close sets builder to M.joinUpgradeBranch(B).
        final UpgraderSet.UpgraderBuilder b = builder;
        builder = null;
        return () -> builder = b.joinUpgradeBranch(builder);
    }

    /**
     * Redeclares close without a throws clause, so the try-with-resources blocks in the static
     * initialiser need no catch. A static initialiser may not throw a checked exception, which
     * AutoCloseable.close declares.
     */
    static interface UpgraderCloseable extends AutoCloseable {

        @Override
        public void close();
    }

    /**
     * Initialised after the static block in textual order, so it is still null while that block
     * runs.
     */
    private static final Log LOG = Log.makeLog();

    /**
     * Public fingerprint constant; nothing in this class reads it.
     */
    public static final String EC_900_FINGERPRINT = "8e045f8d173142e0b5ec1fa4338bf467";
    /**
     * The pool and context belong to this instance. shutdown releases both, and the mutex holders
     * are built on this same pool.
     */
    public final Proxool connectionPool;
    public final HibernateContext hibernateContext;
    /**
     * DAO fields, each created in the constructor by the DaoProvider from its own class object.
     * All are final and public, so callers share these instances for the life of the PssDatabase.
     */
    public final SettingsDao settings;
    public final FileSpaceDao fileSpaces;
    public final ObjectListDao objectLists;
    public final PendingFileSpaceDeletionDao pendingFileSpaceDeletions;
    public final DeviceDao devices;
    public final DockControllerDao dockControllers;
    public final VideoFileDao videoFiles;
    public final AssetFileDao assetFiles;
    public final KeyDao keys;
    public final ExportJobDao exportJobs;
    public final ExportProfileDao exportProfiles;
    public final BasestationDao basestation;
    public final AuditEntryDao auditEntries;
    public final AuditUserDao auditUsers;
    public final AuditLocationDao auditLocation;
    public final DomainUserDao domainUsers;
    public final IncidentDao incidents;
    public final IncidentVideoClipDao incidentVideoClips;
    public final IncidentSavedSearchDao incidentSavedSearches;
    public final VdsSiteAccountDao vdsSiteAccounts;
    public final VdsSiteReplicationStatusDao vdsSiteReplicationStatus;
    public final VdsSiteExportDao vdsSiteExports;
    public final PssUserDao pssUsers;
    public final PssUserOrGroupDao pssUsersAndGroups;
    public final PssUserStatsDao pssUserStats;
    public final PssRoleDao pssRoles;
    public final DeviceProfileDao deviceProfiles;
    public final LanguagePackDao languagePacks;
    public final WifiProfileDao wifiProfiles;
    public final VehicleNetworkProfileDao vehicleNetworkProfiles;
    public final VdsSiteBandwidthRuleDao vdsSiteBandwidthRules;
    public final ReportJobDao reportJobs;
    public final ApplicationInfoDao applicationInfo;
    public final CustomFieldDao customFields;
    public final CustomFieldValidatorDao customFieldValidators;
    public final InstallationFlagsDao installationFlags;
    public final VdsSiteConnectionHistoryDao vdsSiteConnectionHistory;
    public final ConfigurationDao configuration;
    public final PasswordComplexityDao passwordComplexity;
    public final TemporaryAccessUrlDao temporaryAccessUrls;
    public final AttachedFileDao attachedFiles;
    public final ApiKeyDao apiKeys;
    public final DashboardMessageDao dashboardMessages;
    public final DeviceAuxFileDao deviceAuxFiles;
    public final DeviceImageDao deviceImages;
    public final GeoFixEntryDao geoFixEntries;
    public final ThemeResourceDao themeResources;
    public final ScheduledReportDao scheduledReports;
    public final FileContainerDao fileContainers;
    public final MovingFileSpaceObjectDao movingFileSpaceObjects;
    public final PlatformPrivateKeyDao platformPrivateKeys;
    public final SiloDao silos;
    public final ServiceUptimeRecordDao serviceUptimeRecord;
    public final ClearanceServiceAuthDao clearanceServiceAuths;
    public final PssLicenceRecordDao pssLicenceRecords;
    public final BackupFileDao backupFiles;
    public final ComputerAnalysisDao computerAnalysis;
    public final ChargeEntryDao chargeEntries;
    public final ImportProfileDao importProfiles;
    public final ImportJobDao importJobs;
    public final CrsImportProgressDao crsImportProgress;
    public final IncidentVideoFileRemovalDao incidentVideoFileRemovals;
    public final DeviceAvailabilityHistoryDao deviceAvailabilities;
    public final CustomReportScheduleDao customReportSchedules;
    public final VideoEdgeNvrFileDao videoEdgeNvrFiles;
    public final VideoEdgeNvrDao videoEdgeNvrs;
    public final UserPairingProfileDao bleProfileDao;
    public final OriginalFileDao originalFiles;
    public final StoredCertificateDao certificates;
    public final StoredPrivateKeyDao privateKeys;
    public final SelfServiceProfileDao selfServiceProfiles;
    public final BatteryStatusEventDao batteryStatusEvent;
    public final GridWorkerDao gridWorker;
    public final PssRecoveredImportDao pssRecoveredImports;
    public final GridCoreDao gridCore;
    public final DeletionStateDao deletionState;
    public final ExportRecordingDao exportRecordings;
    public final OfficerPreferencesDao officerPreferences;
    public final ApnDao apns;
    public final RedactionProjectDao redactionProjects;
    public final RedactionProjectRenderDao redactionProjectRenders;
    public final KeyManagementServiceConfigurationDao keyManagementServiceConfiguration;
    public final AuditLogTranslationDao auditLogTranslations;
    public final AuditLanguagePackDao auditLanguagePacks;
    public final DeviceParIdentityDao parIdentity;
    public final VideoFileSavedSearchDao videoFileSavedSearches;
    /**
     * When false, the mutex methods do nothing: tryAcquireDatabaseMutex returns true,
     * acquireDatabaseMutex returns without acquiring, and dbMutexHolder stays null.
     */
    private final boolean useAppMutex;

    /**
     * Synchronised list, so warnings can be added and read from different threads.
     * getStartupWarnings hands out this list itself, not a copy. Under the usual
     * Collections.synchronizedList contract, iterating it needs the caller to lock on the list.
     */
    private final List<Warning> startupWarnings = Collections.synchronizedList(new LinkedList<>());

    /**
     * Null until a mutex is taken. shutdown releases it if it is present, and
     * afterDbServerUpgradeFinalize replaces it with a fresh holder.
     */
    private DatabaseMutexHolder dbMutexHolder;
    /**
     * Set only when tryAcquireDatabaseMutex finds the mutex held elsewhere. Nothing clears it, so
     * it keeps that name even after a later successful acquisition.
     */
    private String otherDbMutexHolderName;

    /**
     * Package-private, so instances normally come from setup, which passes a DefaultDaoProvider;
     * code in this package can supply another DaoProvider. The constructor stores the pool,
     * context and mutex flag and creates the DAOs.
     */
    PssDatabase(Proxool connectionPool,
            HibernateContext hibernateContext,
            DaoProvider daoProvider,
            boolean useAppMutex) {
        this.connectionPool = connectionPool;
        this.hibernateContext = hibernateContext;
        this.useAppMutex = useAppMutex;

        // Each final DAO field is assigned exactly once below. A new DAO field needs its createDao
        // call here, or the class will not compile. The call order need not match the order of the
        // field declarations.
        settings = daoProvider.createDao(SettingsDao.class);
        fileSpaces = daoProvider.createDao(FileSpaceDao.class);
        objectLists = daoProvider.createDao(ObjectListDao.class);
        pendingFileSpaceDeletions = daoProvider.createDao(PendingFileSpaceDeletionDao.class);
        devices = daoProvider.createDao(DeviceDao.class);
        dockControllers = daoProvider.createDao(DockControllerDao.class);
        videoFiles = daoProvider.createDao(VideoFileDao.class);
        assetFiles = daoProvider.createDao(AssetFileDao.class);
        keys = daoProvider.createDao(KeyDao.class);
        exportJobs = daoProvider.createDao(ExportJobDao.class);
        exportProfiles = daoProvider.createDao(ExportProfileDao.class);
        basestation = daoProvider.createDao(BasestationDao.class);
        auditEntries = daoProvider.createDao(AuditEntryDao.class);
        auditUsers = daoProvider.createDao(AuditUserDao.class);
        auditLocation = daoProvider.createDao(AuditLocationDao.class);
        domainUsers = daoProvider.createDao(DomainUserDao.class);
        incidents = daoProvider.createDao(IncidentDao.class);
        incidentVideoClips = daoProvider.createDao(IncidentVideoClipDao.class);
        incidentSavedSearches = daoProvider.createDao(IncidentSavedSearchDao.class);
        vdsSiteAccounts = daoProvider.createDao(VdsSiteAccountDao.class);
        vdsSiteReplicationStatus = daoProvider.createDao(VdsSiteReplicationStatusDao.class);
        vdsSiteExports = daoProvider.createDao(VdsSiteExportDao.class);
        pssUsers = daoProvider.createDao(PssUserDao.class);
        pssUsersAndGroups = daoProvider.createDao(PssUserOrGroupDao.class);
        pssUserStats = daoProvider.createDao(PssUserStatsDao.class);
        pssRoles = daoProvider.createDao(PssRoleDao.class);
        deviceProfiles = daoProvider.createDao(DeviceProfileDao.class);
        languagePacks = daoProvider.createDao(LanguagePackDao.class);
        wifiProfiles = daoProvider.createDao(WifiProfileDao.class);
        vdsSiteBandwidthRules = daoProvider.createDao(VdsSiteBandwidthRuleDao.class);
        reportJobs = daoProvider.createDao(ReportJobDao.class);
        applicationInfo = daoProvider.createDao(ApplicationInfoDao.class);
        customFields = daoProvider.createDao(CustomFieldDao.class);
        customFieldValidators = daoProvider.createDao(CustomFieldValidatorDao.class);
        installationFlags = daoProvider.createDao(InstallationFlagsDao.class);
        vdsSiteConnectionHistory = daoProvider.createDao(VdsSiteConnectionHistoryDao.class);
        configuration = daoProvider.createDao(ConfigurationDao.class);
        passwordComplexity = daoProvider.createDao(PasswordComplexityDao.class);
        temporaryAccessUrls = daoProvider.createDao(TemporaryAccessUrlDao.class);
        attachedFiles = daoProvider.createDao(AttachedFileDao.class);
        apiKeys = daoProvider.createDao(ApiKeyDao.class);
        dashboardMessages = daoProvider.createDao(DashboardMessageDao.class);
        deviceAuxFiles = daoProvider.createDao(DeviceAuxFileDao.class);
        deviceImages = daoProvider.createDao(DeviceImageDao.class);
        geoFixEntries = daoProvider.createDao(GeoFixEntryDao.class);
        themeResources = daoProvider.createDao(ThemeResourceDao.class);
        scheduledReports = daoProvider.createDao(ScheduledReportDao.class);
        fileContainers = daoProvider.createDao(FileContainerDao.class);
        movingFileSpaceObjects = daoProvider.createDao(MovingFileSpaceObjectDao.class);
        platformPrivateKeys = daoProvider.createDao(PlatformPrivateKeyDao.class);
        silos = daoProvider.createDao(SiloDao.class);
        serviceUptimeRecord = daoProvider.createDao(ServiceUptimeRecordDao.class);
        clearanceServiceAuths = daoProvider.createDao(ClearanceServiceAuthDao.class);
        pssLicenceRecords = daoProvider.createDao(PssLicenceRecordDao.class);
        backupFiles = daoProvider.createDao(BackupFileDao.class);
        computerAnalysis = daoProvider.createDao(ComputerAnalysisDao.class);
        chargeEntries = daoProvider.createDao(ChargeEntryDao.class);
        importProfiles = daoProvider.createDao(ImportProfileDao.class);
        importJobs = daoProvider.createDao(ImportJobDao.class);
        crsImportProgress = daoProvider.createDao(CrsImportProgressDao.class);
        incidentVideoFileRemovals = daoProvider.createDao(IncidentVideoFileRemovalDao.class);
        deviceAvailabilities = daoProvider.createDao(DeviceAvailabilityHistoryDao.class);
        customReportSchedules = daoProvider.createDao(CustomReportScheduleDao.class);
        videoEdgeNvrFiles = daoProvider.createDao(VideoEdgeNvrFileDao.class);
        videoEdgeNvrs = daoProvider.createDao(VideoEdgeNvrDao.class);
        bleProfileDao = daoProvider.createDao(UserPairingProfileDao.class);
        originalFiles = daoProvider.createDao(OriginalFileDao.class);
        certificates = daoProvider.createDao(StoredCertificateDao.class);
        privateKeys = daoProvider.createDao(StoredPrivateKeyDao.class);
        selfServiceProfiles = daoProvider.createDao(SelfServiceProfileDao.class);
        batteryStatusEvent = daoProvider.createDao(BatteryStatusEventDao.class);
        gridWorker = daoProvider.createDao(GridWorkerDao.class);
        pssRecoveredImports = daoProvider.createDao(PssRecoveredImportDao.class);
        gridCore = daoProvider.createDao(GridCoreDao.class);
        deletionState = daoProvider.createDao(DeletionStateDao.class);
        vehicleNetworkProfiles = daoProvider.createDao(VehicleNetworkProfileDao.class);
        exportRecordings = daoProvider.createDao(ExportRecordingDao.class);
        officerPreferences = daoProvider.createDao(OfficerPreferencesDao.class);
        apns = daoProvider.createDao(ApnDao.class);
        redactionProjects = daoProvider.createDao(RedactionProjectDao.class);
        redactionProjectRenders = daoProvider.createDao(RedactionProjectRenderDao.class);
        keyManagementServiceConfiguration = daoProvider.createDao(KeyManagementServiceConfigurationDao.class);
        auditLogTranslations = daoProvider.createDao(AuditLogTranslationDao.class);
        auditLanguagePacks = daoProvider.createDao(AuditLanguagePackDao.class);
        parIdentity = daoProvider.createDao(DeviceParIdentityDao.class);
        videoFileSavedSearches = daoProvider.createDao(VideoFileSavedSearchDao.class);
    }

    /**
     * Creates a database access point.
     */
    public static PssDatabase setup(String host, String port, String database, String userName,
            String password, String connectionString, boolean useAppMutex, int maxConnections,
            int maxActiveTimeSecs) {
        // Both start null, so the finally block can release exactly what was created before a
        // failure.
        Proxool connectionPool = null;
        HibernateContext hibernateContext = null;
        // Set to true only once every step has succeeded. Any exception leaves it false, and the
        // finally block then cleans up while the exception still reaches the caller.
        boolean okay = false;
        try {
            LOG.info("Max proxool database connections set to " + maxConnections);
            // Pool named "pss". Connection details, the raw connection string and the two limits
            // are passed through unchanged.
            connectionPool = Proxool.findOrCreatePool("pss", host, port, database, userName, password, connectionString,
                    maxConnections, maxActiveTimeSecs);
            // Under JUnit this may return the context cached from an earlier setup, built on a
            // different pool, rather than a new one on the pool just obtained.
            hibernateContext = getHibernateContext(connectionPool);
            PssDatabase db = new PssDatabase(connectionPool, hibernateContext, new DefaultDaoProvider(), useAppMutex);

            // The name check runs only for SQL Server, because getNameFromConnectedDb uses the
            // T-SQL function DB_NAME() and bracketed alias syntax.
            if (DatabaseType.get().equals(DatabaseType.SQLSERVER)) {
                db.checkConfiguredAndActualDbNames(connectionString);
            }

            // Reached only if nothing above threw. A failure in pool creation, context building,
            // DAO creation or the name check leaves okay false.
            okay = true;
            return db;
        } finally {
            if (!okay) {
                releaseContextAndConnectionPool(hibernateContext, connectionPool);
            }
        }
    }

    /**
     * Under JUnit, the first context built is cached and returned to every later caller, whatever
     * pool is passed in. Outside JUnit, each call builds a new context over the given pool.
     */
    private static HibernateContext getHibernateContext(Proxool connectionPool) {
        if (OsUtil.RUNNING_IN_JUNIT && unitTest_cachedContext != null) {
            // Unit tests reuse the cached context
            return unitTest_cachedContext;
        }
        // Built from the three static registration collections, so everything the static block
        // registered is mapped by this context.
        final HibernateContext hibernateContext = new HibernateContext(connectionPool, ENTITY_CLASSES, AUXILLIARY_OBJECTS, JOIN_CLASSES);
        if (OsUtil.RUNNING_IN_JUNIT) {
            unitTest_cachedContext = hibernateContext;
        }
        return hibernateContext;
    }

    /**
     * Returns the name that SQL Server reports for the current database, or an empty string if the
     * query yields no row or anything fails. Every Throwable is logged and swallowed, so a failed
     * lookup does not abort setup; the caller then simply skips the comparison.
     */
    private static String getNameFromConnectedDb(PssDatabase db) {
        String nameFromDb = "";
        try {
            try (PreparedStatement s = db.connectionPool.getConnection().prepareStatement(
                    "SELECT DB_NAME() AS [CURRENT]")) {
                try (ResultSet rs = s.executeQuery()) {
                    if (rs.next()) {
                        // The alias is written [CURRENT] but read as "current". Column-label
                        // lookup in JDBC ResultSet ignores case, so both refer to the same column.
                        nameFromDb = rs.getString("current");
                    }
                }
            }
        } catch (Throwable t) {
            LOG.error("Unable to retrieve name from DB: " + t.getMessage());
        }
        return nameFromDb;
    }

    /**
     * Returns the fingerprints collected by the UpgraderSet from the static block's calls, on both
     * the main chain and the branches.
     */
    public static Set<String> getAllSupportedFingerprints() {
        return upgrader.getAllFingerprints();
    }

    /**
     * Read from the UpgraderSet built in the static block, so its value depends only on the
     * registration order there.
     */
    public static String getFinalFingerprint() {
        return upgrader.getFinalFingerprint();
    }

    /**
     * Finds the final database schema checkpoint
     *
     * @return The final database schema checkpoint
     * @throws Exception
     */
    public static SchemaCheckpoint getSchemaCheckpoint() throws Exception {
        // Builds its own one-connection pool named "pss" with fixed arguments and a fresh
        // HibernateContext over the same static registrations. It never uses the JUnit cache. It
        // reads the checkpoint and closes that context's session factory before returning.
        final Proxool connectionPool = Proxool.findOrCreatePool("pss", "host", "999", "no-db", "no-user", "no-password",
                "", 1, 1);
        final HibernateContext ctxt = new HibernateContext(connectionPool, ENTITY_CLASSES, AUXILLIARY_OBJECTS, JOIN_CLASSES);
        final SchemaCheckpoint checkpoint = ctxt.getSchemaCheckpoint();
        ctxt.closeSessionFactory();
        return checkpoint;
    }

    /**
     * Either argument may be null, as when setup fails part-way. The session factory stays open
     * under JUnit because getHibernateContext hands the same cached context to the next setup. A
     * Throwable from releasing the pool is logged rather than thrown; from inside setup's finally
     * block it would otherwise replace the exception already propagating.
     */
    private static void releaseContextAndConnectionPool(HibernateContext hibernateContext, Proxool connectionPool) {
        if (hibernateContext != null && !OsUtil.RUNNING_IN_JUNIT) {
            hibernateContext.closeSessionFactory();
        }
        if (connectionPool != null) {
            try {
                connectionPool.release();
            } catch (Throwable t) {
                LOG.error(t, "Error trying to shut down Proxool.");
            }
        }
    }

    /**
     * Compares the database named in the connection string with the one the server reports. When
     * they differ, it logs a warning and records a startup warning, but it does not throw.
     */
    void checkConfiguredAndActualDbNames(String connectionString) {
        final String actualName = getNameFromConnectedDb(this);
        Optional<String> connectionStringDbName
                = PssSqlServerDatabaseServer.dbNameFromConnectionString(connectionString);

        // No warning is raised when the connection string names no database or the lookup returned
        // empty, since there is then nothing to compare.
        if (connectionStringDbName.isPresent()
                && StringUtil.isNotEmpty(actualName)
                && !StringUtil.areEqual(actualName, connectionStringDbName.get())) {
            // The leading %s chooses the wording. Example: configured PSS and actual pss, if
            // areEqual treats them as different, gives " Case m" and so " Case mismatch between
            // ...". Configured PSS and actual Archive gives "M" and so "Mismatch between ...".
            LOG.warn("%sismatch between the configured SqlServer database name %s and connected database name %s",
                    actualName.equalsIgnoreCase(connectionStringDbName.get()) ? " Case m" : "M",
                    actualName,
                    connectionStringDbName.get());
            // The warning gets the configured name first and the actual name second, the reverse
            // of the order in the log message above.
            startupWarnings.add(DatabaseConfigurationWarning.connectionStringWarning(connectionStringDbName.get(), actualName));
        }
    }

    /**
     * Returns the live synchronised list, so callers see warnings added later and can modify it.
     */
    public List<Warning> getStartupWarnings() {
        return startupWarnings;
    }

    public String getOtherDbMutexHolderName() {
        return otherDbMutexHolderName;
    }

    /**
     * Releases the mutex holder while connectionPool is still open, since the holder was created
     * on that pool. It then closes the context and pool through the same helper that setup uses on
     * failure. dbMutexHolder is not cleared here.
     */
    public void shutdown() {
        if (dbMutexHolder != null) {
            dbMutexHolder.release();
        }
        releaseContextAndConnectionPool(hibernateContext, connectionPool);
    }

    /**
     * Only logs. The matching after-call reacquires the mutex once the server restart is over.
     */
    public void beforeDbServerUpgradeFinalize() {
        LOG.info("## Database restarting - connection pool may log errors");
    }

    /**
     * Acts only when a holder exists: it releases the old holder and clears the field before
     * reacquiring. If reacquisition throws, dbMutexHolder stays null and shutdown has nothing to
     * release. With no holder, for example when useAppMutex is false, it only logs.
     */
    public void afterDbServerUpgradeFinalize(Runnable failureHandler, int mutexKeepAliveSeconds)
            throws AppMutexAlreadyLockedException, SQLException {
        LOG.info("## Database restart complete");
        if (dbMutexHolder != null) {
            dbMutexHolder.release();
            dbMutexHolder = null;

            LOG.error("Reacquiring DB mutex after DB upgrade...");
            acquireDatabaseMutex(failureHandler, mutexKeepAliveSeconds);
        }
    }

    /**
     * Closes and clears the JUnit cache first, so the next getHibernateContext builds a new
     * context. It then asks this instance's context to downgrade, passing the static upgrade graph
     * and the supplied downgrader.
     */
    public void forceUnsafeDowngradeToLastSchemaCheckpoint(final Upgrader downgrader)
            throws SchemaUpgradeFailed, SQLException, IOException {
        if (unitTest_cachedContext != null) {
            unitTest_cachedContext.closeSessionFactory();
        }
        unitTest_cachedContext = null;
        hibernateContext.forceUnsafeDowngradeToLastSchemaCheckpoint(upgrader, downgrader);
    }

    /**
     * The context compares the database against the static upgrade graph, with newDbServerInstall
     * passed through. When the caller may not change the schema, throwIfUpgradeRequired is called,
     * so in that mode a needed upgrade surfaces as an exception rather than a returned result.
     */
    public UpgradeRequirements getUpgradeRequirements(boolean newDbServerInstall, boolean canModifyDatabaseSchema)
            throws SQLException, SchemaUpgradeFailed {
        UpgradeRequirements requirements = hibernateContext.checkIfUpgradeRequired(upgrader, newDbServerInstall);

        if (!canModifyDatabaseSchema) {
            requirements.throwIfUpgradeRequired();
        }

        return requirements;
    }

    /**
     * Returns false without touching the database when neither upgradeRequired nor createRequired
     * is set. Otherwise it passes the same requirements to the context and returns true once that
     * call completes; failures propagate to the caller.
     */
    public boolean createOrUpgradeSchema(final UpgradeRequirements requirements)
            throws SchemaUpgradeFailed, SchemaCreateFailed, SQLException {
        if (!(requirements.upgradeRequired || requirements.createRequired)) {
            return false;
        }

        hibernateContext.createOrUpgradeSchema(requirements);
        return true;
    }

    /**
     * Non-throwing form for a held lock. It returns true when the mutex is disabled or now held.
     * It returns false when another holder owns it, recording that holder's name, or "another
     * server" when the exception reports none. An SQLException still propagates.
     */
    public boolean tryAcquireDatabaseMutex(Runnable failureHandler, int mutexKeepAliveSeconds)
            throws SQLException {
        if (!useAppMutex) {
            return true;
        }
        try {
            dbMutexHolder = new DatabaseMutexHolder(connectionPool, failureHandler, mutexKeepAliveSeconds);
            return true;
        } catch (AppMutexAlreadyLockedException e) {
            otherDbMutexHolderName = StringUtil.defaultIfEmpty(e.getHolder(), "another server");
            return false;
        }
    }

    /**
     * Throwing form. A mutex held elsewhere surfaces as AppMutexAlreadyLockedException instead of
     * a false result. When useAppMutex is false it does nothing.
     */
    public void acquireDatabaseMutex(Runnable failureHandler, int mutexKeepAliveSeconds)
            throws AppMutexAlreadyLockedException, SQLException {
        if (useAppMutex) {
            dbMutexHolder = new DatabaseMutexHolder(connectionPool, failureHandler, mutexKeepAliveSeconds);
        }
    }

    /**
     * Delegates to the context with null for both arguments. What is recorded for those nulls is
     * decided inside HibernateContext.
     */
    public void updateApplicationVersionInfo() throws SQLException {
        hibernateContext.updateApplicationVersionInfo(null, null);
    }
}
