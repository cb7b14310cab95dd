/*
 * Provides the UI string bundle: a map-backed resource bundle keyed by the Key enum, plus three
 * side maps of web, login and ng strings and a set of date and time formatters for one locale.
 * Factory creates each bundle and routes every loaded key by its prefix into the right map.
 * allKeysSet then stamps an etag and applies the static override strings, while setParent links
 * the parent bundle, builds the formatters and copies in parent side-map entries this bundle
 * lacks. AccessorImpl is the read path, giving out strings, side maps, formatters and a
 * regenerated or stored YAML source. Static helpers choose a locale from a header or name, list
 * available locales, convert moment-style patterns to Java ones, and drive a console tool that
 * checks translation coverage or saves a locale as YAML.
 */
package com.albenex.pss.i18n;

import com.albenex.pss.manager.hibernate.LanguagePack;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.ui.components.UiMenuItem;
import com.albenex.pss.manager.webserver.api.dto.LocaleAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.core.EntityTag;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.function.Supplier;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Each instance holds one locale's strings. Enum-keyed values go through the base class's set, and
 * prefixed values go into the three side maps. The formatters stay null until setParent has run
 * finishSetup.
 */
public class UiBundle extends MapResourceBundle<UiBundle.Key> {

	private static final Log LOG = Log.makeLog();

	/**
	 * The fully qualified class name. It is the base name handed to the accessor superclass, and
	 * save turns it into a file path by replacing the dots with slashes.
	 */
	public static final String NAME = UiBundle.class.getName();

	/**
	 * Used in three places: as the accessor's fallback locale, as the second choice in
	 * getAccessor, and as one of the locales whose source YAML getSourceYaml rebuilds rather than
	 * reads.
	 */
	public static final String FALLBACK_LOCALE_NAME = "en";

	/**
	 * Set only in allKeysSet from the locale name and the current time in milliseconds, so it
	 * changes every time a bundle is loaded. It is null before that.
	 */
	private EntityTag etag;

	/**
	 * Holds values loaded under "web_" keys with the prefix stripped. finishSetup adds parent
	 * entries this bundle lacks and the four common format keys under lower-initial names, and
	 * allKeysSet adds bundle_language.
	 */
	HashMap<String, String> webKeys = new HashMap<>();

	/**
	 * loginKeys and ngKeys hold "login_" and "ng_" entries with the prefix removed. finishSetup
	 * tops them up from the parent, and the child's value is kept wherever both define a key.
	 */
	private HashMap<String, String> loginKeys = new HashMap<>();
	private HashMap<String, String> ngKeys = new HashMap<>();

	/**
	 * Static and shared by every bundle. The outer key is a locale name or "all", and each inner
	 * map holds raw keys with the same prefixes as loaded YAML. loadOverrideKeys replaces the
	 * whole map, and it is read only when a bundle reaches allKeysSet, so bundles built earlier
	 * keep the overrides they were built with.
	 */
	private static Map<String, Map<String, String>> overrideKeys = new HashMap<>();

	/**
	 * Read view given to UI code. In AccessorImpl the map getters return the bundle's own HashMap
	 * instances, not copies, so a caller that changes a returned map changes the bundle for
	 * everyone sharing it.
	 */
	public interface Accessor extends ResourceAccessor<Key> {
		public EntityTag getEtag();

		public HashMap<String, String> getWebKeys();

		public HashMap<String, String> getLoginKeys();

		public HashMap<String, String> getNgKeys();

		public InputStream getSourceYaml(HashMap<String, String> stringMap);

		public Locale getLocale();

		public String formatShortDate(LocalDate dt);

		public String formatShortDate(Date dt);

		public String formatDate(LocalDate dt);

		public String formatLongDateTimeSecs(Date dt);

		public String formatShortDateTime(Date date);

		public String formatTimeSecs(Date dt);

		public String formatTime(LocalTime time);

		boolean isCommonKeyWebName(String key);

	}

	/**
	 * Accessor that reads from the UiBundle loaded for its locale
	 */
	public static class AccessorImpl extends ResourceAccessorImpl<Key> implements Accessor {

		/**
		 * The superclass's resources field, cast once so the accessor can reach the side maps,
		 * etag, yamlSource and formatters, which exist only on UiBundle.
		 */
		private UiBundle uiBundle;

		public AccessorImpl(Locale locale) {
			// The Factory passed to super creates only UiBundle instances, which is what the cast
			// on the next line expects.
			super(NAME, locale, new Factory(), FALLBACK_LOCALE_NAME, UiBundle.Key.values());
			uiBundle = (UiBundle) resources;
		}

		@Override
		public Class<Key> getResourceKeyClass() {
			return Key.class;
		}

		@Override
		public EntityTag getEtag() {
			return uiBundle.etag;
		}

		@Override
		public HashMap<String, String> getLoginKeys() {
			return uiBundle.loginKeys;
		}

		@Override
		public HashMap<String, String> getWebKeys() {
			return uiBundle.webKeys;
		}

		@Override
		public HashMap<String, String> getNgKeys() {
			return uiBundle.ngKeys;
		}

		/**
		 * The source YAML for this language. The fallback and special locales have it
		 * generated from the given web strings and the loaded keys.
		 */
		@Override
		public InputStream getSourceYaml(HashMap<String, String> stringMap) {
			// For example, Locale.US gives "en_US". The fallback test below is an exact match on
			// "en", so en_US takes the stored-YAML branch unless it is a special locale name.
			String localeName = getLocale().toString();
			if (localeName.equals(FALLBACK_LOCALE_NAME) || SpecialResourceBundleUtil.isSpecialLocaleName(localeName)) {
				// LinkedHashMap keeps insertion order, so the YAML lists web strings first, then
				// every enum key in declaration order, then login and ng entries. It is declared
				// as HashMap because mapToYaml takes that type.
				HashMap<String, String> yamlMap = new LinkedHashMap<>();
				for (Map.Entry<String, String> e: stringMap.entrySet()) {
					// Web names that capitalise to a common format key are skipped because the
					// same values are written again below under their enum names. For example,
					// "shortDateFormat" is dropped, while "title" is written as "web_title".
					if (!isCommonKeyWebName(e.getKey())) {
						yamlMap.put("web_" + e.getKey(), e.getValue());
					}
				}
				for (UiBundle.Key k : UiBundle.Key.values()) {
					// getString goes through this accessor. check shows that it can throw
					// MissingResourceException for a key with no value, and here that exception
					// would escape getSourceYaml.
					yamlMap.put(k.toString(), getString(k));
				}
				for (String k : getLoginKeys().keySet()) {
					// The "login_" and "ng_" prefixes are the ones Factory.set routes on, so each
					// entry is labelled with the map it came from.
					yamlMap.put("login_" + k, getLoginKeys().get(k));
				}
				for (String k : getNgKeys().keySet()) {
					yamlMap.put("ng_" + k, getNgKeys().get(k));
				}
				// mapToYaml nests all entries under one top-level key named after the locale, and
				// the text is encoded as UTF-8 bytes for the stream.
				return new ByteArrayInputStream(mapToYaml(yamlMap, localeName).getBytes(StandardCharsets.UTF_8));
			} else {
				// Every other locale returns whatever the supplier stored by allKeysSet yields.
				return uiBundle.yamlSource.get();
			}
		}

		@Override
		public boolean isCommonKeyWebName(String key) {
			// Only the first letter is raised: "timeSecsFormat" becomes "TimeSecsFormat", which is
			// valid and common, so the result is true, while "okButtonText" becomes a valid key
			// that is not common, so the result is false. isValidKey is checked first because
			// getKey throws on unknown names.
			String possibleKeyName = StringUtil.capitalise(key);
			return isValidKey(possibleKeyName) && COMMON_KEYS.contains(uiBundle.getKey(possibleKeyName));
		}

		@Override
		public String formatShortDate(LocalDate dt) {
			// The LocalDate and LocalTime formatters return null for null input. The Date methods
			// below pass their argument straight to the formatter that finishSetup built.
			return dt != null ? dt.format(uiBundle.shortUtcDateFormat) : null;
		}

		@Override
		public String formatShortDate(Date dt) {
			return dt != null ? uiBundle.shortDateFormat.format(dt) : null;
		}

		@Override
		public String formatDate(LocalDate dt) {
			return dt != null ? dt.format(uiBundle.longUtcDateFormat) : null;
		}

		@Override
		public String formatLongDateTimeSecs(Date dt) {
			return uiBundle.longDateTimeSecsFormat.format(dt);
		}

		@Override
		public String formatShortDateTime(Date date) {
			return uiBundle.shortDateTimeFormat.format(date);
		}

		@Override
		public String formatTimeSecs(Date dt) {
			return uiBundle.timeSecsFormat.format(dt);
		}

		@Override
		public String formatTime(LocalTime time) {
			return time != null ? time.format(uiBundle.timeFormat) : null;
		}

	}

	/**
	 * Implemented by objects that render themselves as text using an Accessor.
	 */
	public interface Stringable extends I18nStringable<Key, Accessor> {
	}

	/**
	 * Supplies the key class so a subclass needs to implement only the rendering method.
	 */
	public abstract static class AbstractStringable implements Stringable {
		@Override
		public Class<Key> getResourceKeyClass() {
			return Key.class;
		}
	}

	/**
	 * Inside this file the name Exception refers to this class, which is why its superclass and
	 * the catch in mapToYaml spell out java.lang.Exception.
	 */
	public static class Exception extends java.lang.Exception implements Stringable {

		private static final long serialVersionUID = -6115184980958540553L;
		/**
		 * May be null. The constructor stores whatever it is given.
		 */
		private Key messageKey;

		public Exception(String message, Key messageKey) {
			super(message);
			this.messageKey = messageKey;
		}

		@Override
		public String toString(Accessor resources) {
			// With no key, the result is Throwable.toString, which is the nested class name
			// followed by the raw message, untranslated.
			if (messageKey == null) {
				return toString();
			} else {
				return resources.getString(messageKey);
			}
		}

		@Override
		public Class<Key> getResourceKeyClass() {
			return Key.class;
		}

		public Key getResourceKey() {
			return messageKey;
		}

	}

	/**
	 * Package-private hooks used by the accessor superclass to create a bundle, fill it one key at
	 * a time, and signal when loading is done.
	 */
	static class Factory implements ResourceBundleFactory<UiBundle>{
		@Override
		public UiBundle create() {
			return new UiBundle();
		}

		@Override
		public void set(UiBundle resourceBundle, String key, String value) {
			// Prefixes are tested in this order and the stripped remainder becomes the side-map
			// key. For example, "web_title" stores "title" in webKeys, "login_banner" stores
			// "banner" in loginKeys, and "ng_menu" stores "menu" in ngKeys.
			if (key.startsWith("web_")) {
				resourceBundle.webKeys.put(key.substring(4, key.length()), value);
			} else if (key.startsWith("login_")) {
				resourceBundle.loginKeys.put(key.substring(6, key.length()), value);
			} else if (key.startsWith("ng_")) {
				resourceBundle.ngKeys.put(key.substring(3, key.length()), value);
			} else if (isValidKey(key)) {
				resourceBundle.set(key, value);
			}
		}

		/**
		 * Hands the bundle's private allKeysSet this factory so that override entries go through
		 * the same prefix routing as loaded keys.
		 */
		@Override
		public void allKeysSet(UiBundle resourceBundle, String localeName, Supplier<InputStream> yamlSource) {
			resourceBundle.allKeysSet(this, localeName, yamlSource);
		}
	}

	/**
	 * Pairs a Key with format arguments so a message can be built later against whichever locale
	 * renders it. It is marked Serializable.
	 */
	public interface MessageFormatArgs extends
			Serializable, ResourceMessageFormatArgs<Key> {}

	private static class MessageFormatArgsImpl extends ResourceMessageFormatArgsImpl<Key> implements MessageFormatArgs {

		private static final long serialVersionUID = -1868402056238406872L;

		public MessageFormatArgsImpl(Key key, Object[] args) {
			super(key, args);
		}
	}

	/**
	 * The four date and time pattern keys. finishSetup copies them into webKeys, and
	 * isCommonKeyWebName uses them to keep them from being written twice in generated YAML.
	 */
	private static final HashSet<Key> COMMON_KEYS = new HashSet<Key>();
	static {
		COMMON_KEYS.add(Key.LongDateFormat);
		COMMON_KEYS.add(Key.ShortDateFormat);
		COMMON_KEYS.add(Key.TimeFormat);
		COMMON_KEYS.add(Key.TimeSecsFormat);
	}

	/**
	 * Each constant's name is also its key string in YAML and overrides, because Factory.set and
	 * isValidKey match through valueOf. Renaming a constant stops existing files from supplying
	 * it. check, save and getSourceYaml walk values() in declaration order.
	 */
	public static enum Key {

		// generic button labels
		OkButtonText, CancelButtonText, CloseButtonText, YesButtonText, NoButtonText, HelpButtonText,
		AcceptButtonText, DeclineButtonText,

		// generic popup box labels
		ErrorBoxTitle, ExceptionErrorBoxTitle, ErrorBoxDefaultExceptionPrefix, ErrorBoxExceptionPrefixAndStackTrace,
		ShowDetail, HideDetail, FieldInvalidMessage, Success, Failed,

		// Device Names and Descriptions
		ExternalCameraName, InternalSensorName, GenericInputName,
		ExternalCameraDescription, InternalSensorDescription, GenericInputDescription,

		// device states and reasons
		DeviceLocationUSB,
		DeviceLocationUnknown,
		DeviceLocationSite,
		DeviceLocationLocal,
		DeviceStatusConnecting,
		DeviceStatusAuthenticating,
		DeviceStatusStarting,
		DeviceStatusDisconnecting,
		DeviceStatusAuthenticationFailure,
		DeviceStatusFactoryResetRequest,
		DeviceStatusFactoryResetRequestFailed,
		DeviceStatusFactoryResetRequested,
		DeviceStatusShareableKeyRequest,
		DeviceStatusShareableKeyError,
		DeviceStatusShareableKeySet,
		DeviceStatusUnknown,
		DeviceStatusWithNotes,
		DeviceStatusRecording,
		DeviceStatusWrongBasestation,
		DeviceStatusManagedByBasestation,
		DeviceStatusWrongKey,
		DeviceStatusNotAssociated,
		DeviceStatusUnconfigured,
		DeviceStatusInUse,
		DeviceStatusInUseUnknown,
		DeviceStatusDeleted,
		DeviceStatusAttached,
		DeviceStatusUpgrading,
		DeviceStatusAwaitingStartUp,
		DeviceStatusReadyForUse,
		DeviceStatusReadyForUseUnknown,
		DeviceStatusAwaitingOperatorAssignment,
		DeviceStatusReassingingOperator,
		DeviceStatusReassigningOperatorUnknown,
		DeviceStatusSessionError,
		DeviceStatusSessionIncompatibleVersion,
		UnknownDeviceOperatorName,
		DeviceStatusRequestAtBaseState,
		DeviceStatusRequestInFieldState,
		DeviceStatusAssociating,
		DeviceStatusAssociateError,
		DeviceStatusAssociated,
		DeviceStatusAllocated,
		DeviceStatusNewFirmwareBoot,
		DeviceStatusNew,
		DeviceStatusUnknownDeviceState,
		DeviceStatusDeviceShuttingDown,
		DeviceStatusFindingFiles,
		DeviceStatusFindingFilesError,
		DeviceStatusOutOfSpace,
		DeviceStatusOutOfSpaceSelfService,
		DeviceStatusBrokenFileSpace,
		DeviceStatusDownloadsFailed,
		DeviceStatusDownloadsFailedSelfService,
		DeviceStatusGeneratingCryptoKey,
		DeviceStatusSendingCryptoKey,
		DeviceStatusSendingCodecSettings,
		DeviceStatusSendingAssignedOperator,
		DeviceStatusSendingShortId,
		DeviceStatusReadingSdCardIds,
		DeviceStatusSendingTimeZone,
		DeviceStatusSynchronisingClock,
		DeviceStatusSteppingClock,
		DeviceStatusDownloadingPaused,
		DeviceStatusDownloadingFileQueued,
		DeviceStatusDownloadingFileStarting,
		DeviceStatusDownloadingFile,
		DeviceStatusDownloading,
		DeviceStatusBusy,
		DeviceStatusUnavailable,
		DeviceStatusError,
		DeviceStatusProcessingCompletedDownloads,
		DeviceStatusSaving,
		DeviceStatusCompletingDownloads,
		DeviceStatusBookmarkedRecordingInProgress,
		DeviceStatusAwaitingRecordingCompletion,
		DeviceStatusPausedForStreaming,
		DeviceStatusStreaming,
		DeviceStatusCannotConnectTunnel,
		DeviceStatusAwaitingTunnelPort,
		DeviceStatusIdleInUse,
		DeviceStatusIdleInUseUnknown,
		DeviceStatusRecovery,
		DeviceStatusAllocatedUnassigned,

		DeviceStatusUpgradeQueued,
		DeviceStatusUpgradeRequested,
		DeviceStatusUpgradeRequestFailed,
		DeviceStatusUpgradeImageSent,

		DeviceStatusSendingLegacyImage,
		DeviceStatusSendingRecoveryImage,
		DeviceStatusSendingFilesystemImage,
		DeviceStatusSendingBootstrapImage,
		DeviceStatusSendingVersionedLegacyImage,
		DeviceStatusSendingVersionedRecoveryImage,
		DeviceStatusSendingVersionedFilesystemImage,
		DeviceStatusSendingVersionedBootstrapImage,

		DeviceStatusUpgradeCheckingRecoveryImage,
		DeviceStatusUpgradeBadRecoveryImage,
		DeviceStatusUpgradeWritingRecoveryImage,
		DeviceStatusUpgradeBootingRecoveryImage,

		DeviceStatusUpgradeCheckingFilesystemArchive,
		DeviceStatusUpgradeBadFilesystemArchive,
		DeviceStatusUpgradeWritingFilesystem,
		DeviceStatusUpgradeAwaitingBootstrapImage,

		DeviceStatusUpgradeCheckingBootstrapImage,
		DeviceStatusUpgradeBadBootstrapImage,
		DeviceStatusUpgradeWritingBootstrapImage,
		DeviceStatusUpgradeBootingBootstrapImage,

		DeviceStatusUpgradeCheckingLegacyImage,
		DeviceStatusUpgradeBadLegacyImage,
		DeviceStatusUpgradeWritingLegacyImage,
		DeviceStatusUpgradeBootingLegacyImage,

		DeviceStatusUpgradeFetchingImageHeader,
		DeviceStatusUpgradeFetchingRecoveryImage,
		DeviceStatusUpgradeFetchingKernelImage,
		DeviceStatusUpgradeCheckingKernelImage,
		DeviceStatusUpgradeBadKernelImage,
		DeviceStatusUpgradeFetchingDtBinary,
		DeviceStatusUpgradeCheckingDtBinary,
		DeviceStatusUpgradeBadDtBinary,
		DeviceStatusUpgradeWritingKernelImage,

		DeviceStatusUpgradeFetchingPredownloadInfo,
		DeviceStatusUpgradeCheckingPredownloadInfo,
		DeviceStatusUpgradeBadPredownloadInfo,
		DeviceStatusUpgradeFetchingPredownloadSubimages,
		DeviceStatusUpgradeCheckingPredownloadSubimages,
		DeviceStatusUpgradeBadPredownloadSubimages,
		DeviceStatusUpgradeWritingPredownloadInfo,
		DeviceStatusUpgradeWritingPredownloadSubimages,

		DeviceStatusUpgradeFetchingFilesystemImage,
		DeviceStatusUpgradeFetchingBootstrapImage,
		DeviceStatusUpgradeFetchingUimage,
		DeviceStatusUpgradeCheckingUimage,
		DeviceStatusUpgradeWritingUimage,
		DeviceStatusUpgradeBadUimage,
		DeviceStatusUpgradePercent,
		DeviceStatusUpgradeComplete,
		DeviceStatusOffloadRoamingIsolated,
		DeviceStatusOffloadRoamingIncompatible,
		DeviceStatusEsimProvisioning,
		DeviceStatusEsimProvisioningSuccess,
		DeviceStatusEsimProvisioningFail,
		DeviceStatusRestartRequest,
		DeviceStatusRestartRequestFailed,
		DeviceStatusRestartRequested,
		DeviceStatusLocked,
		DeviceStatusUntrusted,
		DeviceServiceRequiredEnabled,
		DeviceServiceRequiredStatus,


		// firmware update failure reasons
		DeviceUpgradeFailedMessage,
		DeviceUpgradeFailedBuiltInImageUnavailable,
		DeviceUpgradeFailedDeviceNotReady,
		DeviceUpgradeFailedBadImageLocal,
		DeviceUpgradeFailedImageAlreadyRunning,
		DeviceUpgradeAlreadyInProgress,
		DeviceUpgradeFailedDowngradeUnsupported,
		DeviceUpgradeFailedBadImageRemote,
		DeviceUpgradeFailedDeviceTooOld,
		DeviceUpgradeFailedIOError,
		DeviceUpgradeFailedBoot,
		DeviceUpgradeFailedDeviceUnsupported,
		DeviceUpgradeFailedDeviceIncompatibleImage,
		DeviceUpgradeFailedDeviceDowngradeNotAllowed,
		DeviceUpgradeFailedDeviceUpgradeNotAllowed,

		// file status
		DownloadStatusWaiting,
		DownloadStatusQueued,
		DownloadStatusPausing,
		DownloadStatusPaused,
		DownloadStatusReservingSpace,
		DownloadStatusDownloading,
		DownloadStatusAddPercentDone,
		DownloadStatusAnalysing,
		DownloadStatusUpdatingDatabase,
		DownloadStatusDeleting,
		DownloadStatusDone,
		DownloadStatusDeletingDuplicate,
		DownloadStatusDeletedDuplicate,
		DownloadStatusCancelling,
		DownloadStatusCancelled,
		DownloadDeviceStatusCancelled,
		DownloadStatusAbandoned,
		DownloadDeviceStatusAbandoned,

		// download abandon reasons
		DownloadAbandonCauseNoDiskSpace,
		DownloadAbandonCauseOld,
		DownloadAbandonCauseConnectionFailed,
		DownloadAbandonCauseConnectionTerminated,
		DownloadAbandonCauseError,
		DownloadAbandonFileSpaceError,
		DownloadAbandonDeferred,
		DownloadAbandonFileTooLarge,
		DownloadAbandonCancelling,

		// login dialog
		ConnectDialogTitle,
		SwitchUsersBanner,
		SwitchUsersIntro,
		LoginBanner,
		LoginUsernameLabel,
		LoginPasswordLabel,

		AdditionalAuthText,

		LoginLanguageLabel,
		LoadLanguageButtonText,
		LanguageFileDialogTitle,
		LanguageFileDialogFilterDescription,
		ConnectionAddressSummary,
		ServiceAddressLabel,
		NetworkAddressFieldPortLabel,
		NetworkAddressFieldSslLabel,
		ConnectButtonText,
		ExitButtonText,
		TryAgainButtonText,


		// banners and warnings
		AuthFailureBanner,
		AccountSuspendedBanner,
		AccountLockedBanner,
		ErrorConnectingBanner,
		ConnectionLostBanner,
		ConnectionTimeoutBanner,
		ServerInitFailedBanner,
		SchemaUpgradeFailureBanner,
		SchemaCreateFailBanner,
		ServerInitialisingBanner,
		ConnectionErrorBanner,

		// error messages
		AuthFailureText,
		AdditionalAuthFailureText,
		AccountSuspendedText,
		AccountLockedText,
		ErrorConnectingText,
		ConnectionLostText,
		ConnectionTimeoutText,
		ServerInitFailedText,
		SchemaUpgradeFailureText,
		SchemaCreateFailText,
		ServerInitialisingText,
		InfrastructureDirErrorText,
		FileSpaceDirErrorText,
		LoginErrorText,

		TemporaryPasswordExpiredText,

		LoginAccountNoPermissionErrorText,
		LoginGridWorkerErrorText,


		InitialSetupRequired,
		ServiceAddressChangedText,
		FirstTimeAuthFailText,
		IncompatibleConnectionText,
		MultipleLocalConnectionsText,
		MultipleRemoteConnectionsText,
		RestartRequiredText,
		ConnectionCancelled,
		InvalidServiceAddressTitle,
		InvalidServiceAddressMessage,
		AdditionalAuthUsernameField,

		// Logout dialog
		LogoutConfirmationTitle,
		LogoutConfirmationMessage,

		ConnectionHelpDialogTitle,
		ConnectionHelpDialogBanner,
		ExportLogFilesButtonText,
		ConnectionHelpReportHeader,
		ErrorConnectingExplanation,
		ConnectionLostExplanation,
		SchemaCreateFailExplanation,
		SchemaUpgradeFailExplanation,
		ServerInitFailedExplanation,
		ServiceInitialisingExplanation,
		ServiceConnectionFailedExplanation,
		ConnectionHelpReportSuggestionsHeader,

		RestartPCSuggestion,
		CheckServiceAddressSuggestion,
		ContactSupportSuggestion,
		TryConnectionAgainSuggestion,
		RestartDatabaseServiceSuggestion,
		WaitAndTryAgainSuggestion,
		RestartPCLaterSuggestion,

		ConnectionHelpReportVersionHeader,
		VersionInfoServiceHeader,
		VersionInfoClientHeader,

		// Home Page
		UserStatusInitialising,
		UserStatusLoggedOff,
		UserStatusLoggedOffToolTip,
		UserStatusLoggedOn,
		UserStatusLoggedOnToolTip,

		// Tabs
		HomeTabTitle,

		// Menu titles and items
		FileMenuTitle,
		SettingsMenuTitle,
		AdvancedMenuTitle,
		HelpMenuTitle,
		FileMenuItemChangeUser,
		FileMenuItemChangePassword,
		FileMenuItemLogout,
		FileMenuItemQuit,
		ChangePasswordErrorTitle,
		ChangePasswordErrorMessage,

		ChangePasswordDialogTitle,
		ChangePasswordIntro,
		CurrentPasswordLabel,
		NewPasswordLabel,
		ConfirmPasswordLabel,
		PasswordChangeNewPasswordError,

		LicenceDialogTitle,
		CopyrightNotice,
		UnknownTimestamp,
		UnknownProfile,
		BurnIsoActionText,
		/**
		 * These four pattern strings are read by finishSetup as moment-style patterns and
		 * converted to Java patterns. A value that fails to convert is logged and replaced with a
		 * fixed fallback pattern.
		 */
		LongDateFormat,
		ShortDateFormat,
		TimeFormat,
		TimeSecsFormat,
		LiveStreamRecordingBurninDateFormat,

		// yaml parser errors
		YamlParsingErrorDataType,
		YamlParsingErrorMapping,
		YamlParsingErrorFileFormat,


		// Export Media text
		ExportSeparator,
		ExportRecordingStart,
		ExportRecordingEnd,
		ExportRecordingBy,
		ExportRecordingId,
		ExportRecordingSource,
		ExportRecordingCreatedOn,
		ExportBy,
		ExportUnknown,
		ExportContainsNoFootage,

		// Media Stream errors
		StreamInvalidChannel,
		StreamUnassignedChannel,
		StreamRtspStreamNotFound,
		StreamInvalidRtspUrl,
		StreamDeviceNotStreaming,
		StreamDeviceNotAssigned,
		StreamOperatorNotAssigned,
		StreamNoVideoAvailable,
		StreamInterVideoDelay,
		StreamNoPermission,

		CentralProxyName,


		// login process
		LoginAuthFailed,
		LoginAccSuspended,
		LoginAccLocked,
		LoginInvalidUser,
		LoginAccNoPermission,
		LoginTempPasswordExpired,
		LoginPasswordReqChange,
		LoginVersionUpgrade,
		LoginNoRecorderAdminPassword,
		LoginServerProblem,
		LoginConnectionProblem,
		LoginTwoFactorAuthenticationRequired,
		LoginTwoFactorAuthenticationFailed,

		RtspServerName,
		RtspFailedToBindPort,
		RtspFailedToBindPortMessage,

		FileSpaceDisabledDueToLicenceBreach,
		SystemWarningLicenceSystemTitle,
		SystemWarningLicenceSystemDesc,

		CompAnalysisDefaultRekognitionName,
		CompAnalysisDefaultRekognitionDescription,
		CompAnalysisActivityInitialisation,
		CompAnalysisActivityUpload,
		CompAnalysisActivityTranscode,
		CompAnalysisActivityAnalysis,
		CompAnalysisError,
		CompAnalysisFailDescription,
		CompAnalysisFailTitle,

		ImportFailDescription,
		ImportFailTitle,
		ImportFailMaxRetries,
		ImportFailed,
		ImportAutoConfirmFilesFailedTitle,
		ImportAutoConfirmFilesFailedDescription,
		ImportAutoConfirmFilesFailed,

		IntervalWithSeconds,
		IntervalWithMinutes,
		IntervalUnderASecond,

		StreamTvmPanelEmpty,
		StreamTvmPanelInvalid,

		ImportProfileDefaultName,
		ExportProfileReadyExpressionError,

		BuiltInFirmwareImageName,

		LoginOAuth2ServerProblem,

		LoginModeVideoManager,
		LoginModeVideoManagerAndWindows,
		LoginModeVideoManagerAndOAuth2,
		LoginModeWindows,
		LoginModeOAuth2,
		LoginTypePassthrough,
		LoginTypePublic,
		LoginTypeTemporary,
		LoginTypeSticky,
		LoginTypeApi,
		LoginAuthRealm,
		LoginNoEmail,
		LoginByEmailRequired,
		LoginByEmailWrongAddress,
		LoginByEmailNoPublicAddress,
		LoginInvalidRealm,
		LoginNoClientCert,
		LoginNoClientCertUrlRequested,
		LoginAuthRealmDefaultUsernamePasswordButtonLabel,
		LoginAuthRealmDefaultLocalButtonLabel,

		PasswordRuleMinimumLength,
		PasswordRuleRequiresLower,
		PasswordRuleRequiresUpper,
		PasswordRuleRequiresDigit,
		PasswordRuleRequiresSpecial,
		PasswordRuleDisallowUsername,
		PasswordRuleMaximumRepeat,
		PasswordRuleCheckPrevious,

		EmailPropertiesCryptoMissingError,

		DeletionPolicyChangeSummaryImmediate,
		DeletionPolicyDeletionDateExplanationDeleteRequested,
		DeletionPolicyDeletionDateExplanationIncidentDeleted,
		DeletionPolicyDeletionDateExplanationRemovedFromIncident,
		DeletionPolicyDeletionDateExplanationTimeSinceDownloaded,
		DeletionPolicyDeletionDateExplanationTimeSinceDownloadedNoDate,
		DeletionPolicyDeletionDateExplanationTimeSinceRecorded,
		DeletionPolicyDeletionDateExplanationTimeSinceRecordedNoDate,
		DeletionPolicyDeletionDateExplanationForcedDeletion,
		DeletionPolicyDeletionDateExplanationForcedDeletionNoDate,
		DeletionPolicyDeletionDateExplanationRecordingIncidentDeleted,
		DeletionPolicyDeletionDateExplanationRecordingRemovedFromIncident,
		DeletionPolicyDeletionDateExplanationAlreadyDeleted,
		DeletionPolicyDeletionDateExplanationRemoteFile,
		DeletionPolicyDeletionDateExplanationNoAutoDeletion,
		DeletionPolicyDeletionDateExplanationUsedInIncident,
		DeletionPolicyDeletionDateExplanationTimesUnknown,
		DeletionPolicyDeletionDateExplanationUnacknowledgedInNvr,
		DeletionPolicyDeletionDateExplanationAwaitingExport,
		DeletionPolicyDeletionDateExplanationConvertedFileDeleted,
		DeletionPolicyDeletionDateExplanationBookmarked,
		DeletionPolicyDeletionDateExplanationRecordingInIncident,
		DeletionPolicyDeletionDateExplanationUnknown,

		DeletionPolicyDeletionDateExplanationTimeSinceRecordedDetail,
		DeletionPolicyDeletionDateExplanationTimeSinceRecordedNoDateDetail,
		DeletionPolicyDeletionDateExplanationTimeSinceDownloadedDetail,
		DeletionPolicyDeletionDateExplanationTimeSinceDownloadedNoDateDetail,

		DeletionPolicyDeletionDateExplanationBookmark,
		DeletionPolicyDeletionDateExplanationCategory,
		DeletionPolicyDeletionDateExplanationUnknownCategory,

		DeletionPolicyIncidentDeletionDateExplanationTimeSinceCreation,
		DeletionPolicyIncidentDeletionDateExplanationTimeSinceCreationNoDate,
		DeletionPolicyIncidentDeletionDateExplanationTimeSinceUpdated,
		DeletionPolicyIncidentDeletionDateExplanationTimeSinceUpdatedNoDate,
		DeletionPolicyIncidentDeletionDateExplanationTimeSinceEarliestMediaStart,
		DeletionPolicyIncidentDeletionDateExplanationTimeSinceEarliestMediaStartNoDate,
		DeletionPolicyIncidentDeletionDateExplanationTimeSinceLatestMediaStart,
		DeletionPolicyIncidentDeletionDateExplanationTimeSinceLatestMediaStartNoDate,
		DeletionPolicyIncidentDeletionDateExplanationCalculatedByAutoDeleteField,

		DockControllerLocationLocal,
		DockControllerLocationUnknown,

		auditDefaultSettings,
		auditSetFromNull,

		GridWorkerConvertToCorePathUnreachable,
		GridWorkerConvertToCoreWriteFailed,
		GridWorkerConvertToCoreReadFailed,
		GridWorkerConvertToCoreUnknownError,
		GridWorkerConvertToCoreNoConfigFile,
		GridWorkerConvertToCoreTestFileMismatch,

		EmailTemplateFootageCategory,
		EmailTemplateExportsCategory,
		EmailTemplateBackupsCategory,

		DeviceDownloadFailWarningDeviceName,
		DeviceDownloadFailWarningFilesDescFootage, DeviceDownloadFailWarningFilesDescMetadata, DeviceDownloadFailWarningFilesDescMetadataVerbose,
		DeviceDownloadDiskSpaceWarningTitle, DeviceDownloadDiskSpaceWarningDescription,
		DeviceDownloadFailuresWarningTitle, DeviceDownloadFailuresWarningDescription,
		DeviceDownloadCommsWarningTitle, DeviceDownloadCommsWarningDescription,
		DeviceDownloadUnverifiedErrorTitle, DeviceDownloadUnverifiedErrorDescription,

		VdsClientFailWarningTitle, VdsClientFailWarningDescription, VdsClientFailWarningSyslogMessage,
		VdsFailWarningErrorStartingWebserverTitle, VdsFailWarningErrorStartingWebserverTitleArgs,
		VdsFailWarningUnknownHostTitle, VdsFailWarningBindErrorTitle,
		VdsFailWarningErrorStartingWebserverConfigDescription, VdsFailWarningErrorStartingWebserverSpecificAddressesConfigDescription,
		VdsFailWarningWebserverFailedStartTitle, VdsFailWarningWebserverFailedStartDescription,
		VdsFailWarningSyslogClearedMessage,	VdsFailWarningClientConnectDescription,
		VdsFailWarningFIPSProxyFailureTitle, VdsFailWarningFIPSProxyFailureDescription,
		VdsFailWarningFIPSProxyBindingFailureTitle, VdsFailWarningFIPSProxyBindingFailureDescription,

		VdsSiteCompatibilityWarningTitle, VdsSiteCompatibilityWarningDescription, VdsSiteCompatibilityWarningSyslogClearedMessage,
		VdsSiteCongestionWarningTitle, VdsSiteCongestionWarningDescription, VdsSiteCongestionWarningSyslogClearedMessage,

		FileStorageWarningFootageTitle,
		FileStorageWarningExportTitle,
		FileStorageWarningBackupTitle,
		FileStorageWarningDescription,

		VdsSiteSecretWarningTitle, VdsSiteSecretWarningDescription, VdsSiteSecretWarningSyslogClearedMessage,
		VdsTimeOffsetWarningTitle, VdsTimeOffsetWarningDescription, VdsTimeOffsetWarningSyslogClearedMessage,

		DeletionThreadFailWarningExportJobDescription, DeletionThreadFailWarningIncidentDescription, DeletionThreadFailWarningAttachmentDescription, DeletionThreadFailWarningAttachmentUnexpectedDescription,
		DeletionThreadFailWarningTitle, DeletionThreadFailWarningDescription, DeletionThreadFailWarningSyslogMessage, DeletionThreadFailWarningSyslogClearedMessage,

		SystemWarningCRSSystemTitle,
		SystemWarningCRSSystemDesc,

		TwoFactorAuthenticationWarningCreateKeyGenTitle, TwoFactorAuthenticationWarningCreateKeyGenDescription,
		TwoFactorAuthenticationWarningTimedPasswordTitle, TwoFactorAuthenticationWarningTimedPasswordDescription,

		GridWorkerWarningFrozenTitle, GridWorkerWarningFrozenDescription,

		NotificationWarningSmsServiceInitTitle,
		NotificationWarningSmsNotifyTitle,
		NotificationWarningEmailServiceInitTitle,
		NotificationWarningEmailNotifyTitle,
		NotificationWarningHttpServiceInitTitle,
		NotificationWarningHttpNotifyTitle,

		NotificationWarningDescription,

		CryptoKeyUnavailableWarningTitle,
		CryptoKeyUnavailableWarningDescription,
		CryptoKeyUnavailableWarningMissing,
		CryptoKeyUnavailableWarningInvalid,
		CryptoKeyUnavailableWarningUnknownPath,

		CompAnalysisStartupFailWarningAWSTitle, CompAnalysisStartupFailWarningAWSDescription,

		ExportFailWarningTitle, ExportFailWarningPermissionDescription, ExportFailWarningSyslogClearedMessage, ExportFailWarningPreviousSessionDescription, ExportFailWarningFilespaceUnavailableDescription, ExportFailWarningUploadNoSpaceDescription, ExportFailWarningUploadErrorDescription, ExportFailWarningVaultFullTitle, ExportFailWarningMessageFormatErrorTitle,
		ExportValidationErrorPathEmpty, ExportValidationErrorNameEmpty, ExportValidationErrorFileSeparator, ExportValidationErrorIllegalChars,
		ExportErrorWarningDescription,
		ExportFileNotFoundWarningError, ExportFileNotFoundWarningDescription, ExportFileNotFoundWarningUnknown,
		ExportFileSpaceBrokenWarningError, ExportFileSpaceBrokenWarningDescription,
		ExportFilesystemFullWarningError, ExportFilesystemFullWarningDescription,

		FileDeletionFailureModifiedDeletion,
		FileDeletionFailureUnexpected,

		BackupThreadFailWarningTitle, BackupThreadFailWarningDescription, BackupThreadFailWarningProblemFileDescription,

		OnvifAutoChannelAssignmentSpaceWarningTitle, OnvifAutoChannelAssignmentSpaceWarningDescription,
		OnvifAutoChannelAssignmentStartupFailedWarningTitle, OnvifAutoChannelAssignmentStartupFailedWarningDescription,
		OnvifStartupFailWarningTitle, OnvifStartupFailWarningPublicHostAddressDescription,
		OnvifStartupFailWarningAddressInUseTitle, OnvifStartupFailWarningAddressInUseDescription,
		OnvifStartupFailWarningErrorTitle, OnvifStartupFailWarningErrorDescription,

		RTSPServerWarningTitle, RTSPServerWarningNoWorkersDescription, RTSPServerWarningStartFailureDescription,

		SystemHealthCheckWarningWarningTitle, SystemHealthCheckWarningErrorTitle,
		SystemHealthCheckWarningDefaultMessage, SystemHealthCheckWarningMessage,

		RemoteWarningTitle, RemoteWarningDescription,
		FileSpaceWarningTitle, FileSpaceWarningBadPathTitle, FileSpaceWarningBadPermissionsTitle,
		FileSpaceWarningDescription,

		CCVaultUploadSystemWarningTitle, CCVaultUploadSystemWarningRecordingsDescription,

		DatabaseConnectionStringWarningTitle, DatabaseConnectionStringWarningDescription,

		// Report strings
		ReportDays, ReportAny, ReportStartDate, ReportNoStartDate, ReportEndDate, ReportNoEndDate, ReportUsername,
		ReportLocation, ReportTimestamp, ReportDayStartsAt,

		ReportType, ReportName, ReportSignature, ReportDate, ReportUser, ReportState, ReportStartSite, ReportEndSite,
		ReportStartLocation, ReportEndLocation, ReportBadgeId,
		ReportStartTime, ReportEndTime, ReportDuration,

		ReportDisplayName,

		ReportAuditEntryTitle, ReportAuditEntryAffectedDevice, ReportAuditEntryEventTypes, ReportAuditEntryVideoUrn,
		ReportAuditEntryMessage, ReportAuditEntryClient, ReportAuditEntryServer, ReportAuditEntryIncident, ReportAuditEntryFileHash,

		ReportAuditAffectedVideo, ReportAuditAffectedText, ReportAuditAffectedDetails,

		ReportBatteryAuditTitle, ReportBatteryAuditDevice, ReportBatteryAuditEventDate, ReportBatteryAuditEventType, ReportBatteryAuditSummary,

		ReportScotRailDetailedUserMonitoringDockController, ReportScotRailDetailedUserMonitoringUser,

		ReportDeviceFieldTripTitle, ReportDeviceFieldTripInField,
		ReportScotRailEstateOverviewDockController,
		ReportScotRailEstateOverviewCamerasDrawn,
		ReportScotRailEstateOverviewMinCamerasAvailable,
		ReportScotRailEstateOverviewMaxCamerasAvailable,

		ReportIncidentsMetadataId,
		ReportIncidentsMetadataIncidentCreated, ReportIncidentsMetadataLastEdited, ReportIncidentsMetadataOtherFields,
		ReportIncidentsMetadataRecordedBy,

		ReportIncidentsSummaryIncidentId,
		ReportIncidentsSummaryNumberOfClips,
		ReportIncidentsSummaryOwner,

		ReportOperatorActivityOperatorId,
		ReportOperatorActivityEvidential30SecondsTo5Minutes,
		ReportOperatorActivityEvidential5MinutesTo15Minutes,
		ReportOperatorActivityEvidential15MinutesTo30Minutes,
		ReportOperatorActivityEvidential30MinutesTo40Minutes,
		ReportOperatorActivityEvidentialOver40Minutes,
		ReportOperatorActivityNonEvidential30SecondsTo5Minutes,
		ReportOperatorActivityNonEvidential5MinutesTo15Minutes,
		ReportOperatorActivityNonEvidential15MinutesTo30Minutes,
		ReportOperatorActivityNonEvidential30MinutesTo40Minutes,
		ReportOperatorActivityNonEvidentialOver40Minutes,
		ReportOperatorActivityTotalNumberOfRecordings,
		ReportOperatorActivityTotalNumberOfEvidentialRecordings,
		ReportOperatorActivityTotalLengthOfRecordings,
		ReportOperatorActivityCountOfCamerasBookedOut,
		ReportOperatorRecorderSummaryTitle,
		ReportOperatorRecorderSummaryOperatorName,
		ReportOperatorRecorderSummaryDeviceNumber,
		ReportOperatorRecorderSummaryNumberOfVideos,
		ReportOperatorRecorderSummaryTimeOfFirstVideo,
		ReportOperatorRecorderSummaryTimeOfLastVideo,
		ReportOperatorRecorderSummaryNumberOfVideosLess20Secs,
		ReportOperatorRecorderSummaryPercentageOfVideosLess20Secs,

		ReportScotRailOverviewUserMonitorRfidSerialNumber,
		ReportScotRailOverviewUserMonitorCameraAssignment,
		ReportScotRailOverviewUserMonitorCameraRecord,

		ReportAssignmentTitle,

		ReportEquipmentTitle,
		ReportEquipmentCreatedAt,
		ReportEquipmentSerialNumber,
		ReportEquipmentIdentityOrCustomStatus,
		ReportEquipmentFirstSeen,
		ReportEquipmentLastSeen,
		ReportEquipmentLastConnectedFrom,
		ReportEquipmentLastSubLocation,
		ReportEquipmentLastSoftwareVersion,
		ReportEquipmentLastState,
		ReportEquipmentAdditionalInfo,
		ReportEquipmentHardwareStatus,
		ReportEquipmentLatitude,
		ReportEquipmentLongitude,
		ReportEquipmentLastGeoLocation,
		ReportEquipmentICCID,
		ReportEquipmentIMEI1,
		ReportEquipmentIMEI2,
		ReportEquipmentESimEID,
		ReportEquipmentEthernetMacAddress,
		ReportEquipmentWifiMacAddress,

		ReportUserExportPassword, ReportUserExportRfid, ReportUserExportBleMacAddress, ReportUserExportRoles,

		ReportUserExportFullUserSection, ReportUserExportFullEnabled, ReportUserExportFullEmail, ReportUserExportFullEmailNotifications,
		ReportUserExportFullMobile, ReportUserExportFullMobileNotifications, ReportUserExportFullTouchAssignId,
		ReportUserExportFullAuthenticationId, ReportUserExportFullUserProperty,

		ReportUserExportFullGroupSection, ReportUserExportFullGroupName, ReportUserExportFullDisplayName,

		ReportUserExportFullRolesSection, ReportUserExportFullUserOrGroup, ReportUserExportFullRoleName,

		ReportUserExportFullRelationshipsSection, ReportUserExportFullUserOrGroup1, ReportUserExportFullRelationship, ReportUserExportFullUserOrGroup2,

		ReportUserExportFullWifisSection, ReportUserExportFullSsid, ReportUserExportFullSecurityType, ReportUserExportFullIdentity,
		ReportUserExportFullPasswordOrKey, ReportUserExportFull24HzOnly, ReportUserExportFull5HzOnly, ReportUserExportFullUseStaticIp,
		ReportUserExportFullIp, ReportUserExportFullNetworkMask, ReportUserExportFullGateway, ReportUserExportFullDnsServer1, ReportUserExportFullDnsServer2,
		ReportUserExportFullSignalThreshold, ReportUserExportFullSignalPercent, ReportUserExportFullSignalThresholdTime, ReportUserExportFullHiddenNetwork,

		ReportUsersSummaryTitle,
		ReportUsersSummaryUserId,
		ReportUsersSummaryDaysAssignedWithRecording,
		ReportUsersSummaryDaysAssignedWithoutRecording,
		ReportUsersSummaryDaysNotAssigned,
		ReportUsersSummaryDaysLoggedIn,
		ReportUsersSummaryDaysNotLoggedIn,

		ReportVideosTitle,
		ReportVideosUrn,
		ReportVideosRecordingIdentifier,
		ReportVideosRecordingRecordingIndex,
		ReportVideosQuality,
		ReportVideosDataSizeMb,
		ReportVideosBookmarked,
		ReportVideosInIncident,
		ReportVideosDeleted,
		ReportVideosSha256,

		ReportManagementTitle, ReportManagementReportTime, ReportManagementReportRecordingsTotal,
		ReportManagementReportRecordingsLength, ReportManagementReportRecordingsMB,
		ReportManagementReportAvgRecordingLength, ReportManagementReportAvgRecordingMB,
		ReportManagementReportMediaItemsTotal, ReportManagementReportMediaItemsLength, ReportManagementReportMediaItemsMB,
		ReportManagementReportMediaDeletionsManual, ReportManagementReportMediaDeletionsPolicy, ReportManagementReportIncidents,
		ReportManagementReportExports, ReportManagementActiveDeviceOperators, ReportManagementActiveDevices,
		ReportManagementVideoTestFailures, ReportManagementDeviceKeyExports,
		ReportManagementHighLevelSummaryNumberOfCameras,
		ReportManagementHighLevelSummaryPercentageActiveCameras,
		ReportManagementHighLevelSummaryNumberOfAgents,
		ReportManagementHighLevelSummaryPercentageActiveAgents,
		ReportManagementHighLevelSummaryTotalDurationOfRecordings,
		ReportManagementHighLevelSummaryAverageRecordingTimePerCamera,
		ReportManagementHighLevelSummaryAverageSizeRecordingPerCamera,
		ReportManagementHighLevelSummaryTotalSizeRecordingsInMonth,
		ReportManagementHighLevelSummaryTotalSizeAutoDeletedFootageInMonth,
		ReportManagementHighLevelSummaryChangeInDiskOccupancyInMonth,
		ReportManagementHighLevelSummaryPercentageChangeInDiskOccupancyInMonth,
		ReportManagementHighLevelSummaryDiskSpaceSaturationPercentage,
		ReportManagementHighLevelSummaryVideosExportedLegal,
		ReportManagementHighLevelSummaryVideosExportedAdministrative,
		ReportManagementHighLevelSummaryVideosExportedEducational,
		ReportManagementHighLevelSummaryVideosExportedMonth1,
		ReportManagementHighLevelSummaryVideosExportedMonth2,
		ReportManagementHighLevelSummaryVideosExportedMonth3,
		ReportManagementHighLevelSummaryVideosExportedMonth4,
		ReportManagementHighLevelSummaryVideosExportedMonth5,
		ReportManagementHighLevelSummaryVideosExportedMonth6,

		ReportDeviceAvailabilityBusy,
		ReportDeviceAvailabilityCharging,
		ReportDeviceAvailabilityMinimumAvailable,
		ReportDeviceAvailabilityAssigned,

		AuditLogAdvancedSettingsUpdated,
		AuditLogRedirectSystemConfigurationEnabled,
		AuditLogRedirectSystemConfigurationDisabled,
		AuditLogApplicationRestart,

		FleetBatteryHealthReportName, FleetBatteryHealthStartDate, FleetBatteryHealthEndDate, FleetBatteryHealthReportTime,
		FleetBatteryHealthDeviceId, FleetBatteryHealthDeviceSerial, FleetBatteryHealthDeviceName, FleetBatteryHealthDeviceLastLocation,
		FleetBatteryHealthDeviceLastSubLocation, FleetBatteryHealthDeviceShutdownCount,

		ReportEvidenceComExportTitle,
		ReportEvidenceComExportReportTime,
		ReportEvidenceComExportExportOwner,
		ReportEvidenceComExportIncidentSignature,
		ReportEvidenceComExportStatus,
		ReportEvidenceComExportExportStartTime,
		ReportEvidenceComExportExportEndTime,
		ReportEvidenceComExportFileSize,
		ReportEvidenceComExportFailureReason,
		ReportEvidenceComExportUploadDuration,
		ReportEvidenceComExportDataTransferSpeed,
		ReportEvidenceComExportNumberOfSuccessfulTransfer,
		ReportEvidenceComExportNumberOfFailedTransfer,
		ReportEvidenceComExportPeakDemand,

		ReportIncidentRetentionIncidentScheduledDeletionTime,
		ReportIncidentRetentionIncidentLabel,
		ReportIncidentRetentionIncidentOwner,
		ReportIncidentRetentionIncidentId,

		SystemConfigTarget_SHAREABLE_DEVICE_KEYS,
		SystemConfigTarget_ROLES,
		SystemConfigTarget_PASSWORD_COMPLEXITY,
		SystemConfigTarget_DELETION_POLICY,
		SystemConfigTarget_IMPORT_PROFILES,
		SystemConfigTarget_EXPORT_PROFILES,
		SystemConfigTarget_CUSTOM_FIELDS,
		SystemConfigTarget_DEVICE_PROFILES,
		SystemConfigTarget_WIFI_PROFILES,

		AssetImportErrorSourceDirNotValid,
		AssetImportErrorFileTypeRequirements,
		AssetImportErrorUnableToOpenZipFile,
		AssetImportErrorFailedToReserveSpace,
		AssetImportErrorUnableToDetermineOwner,
		AssetImportErrorShutdownDuringImport,
		AssetImportErrorImportInterrupted,
		AssetImportErrorOwnerMustBeDefined,
		AssetImportErrorIncidentMissingAsset,
		AssetImportErrorProcessingRecoveryMedia,
		AssetImportErrorFailedRecoveredMedia,
		AssetImportErrorUnexpectedNullInfoResource,
		AssetImportErrorRequiredPropertyMissing,
		AssetImportErrorUnableToProcessRequiredProperty,
		AssetImportErrorInvalidProperyDateTimeFormat,
		AssetImportErrorNoOperatorRequiredProperty,
		AssetImportErrorExistingVideoResurrectFail,
		AssetImportErrorExistingOriginalVideoResurrectFail,
		AssetImportErrorComputingConversion,
		AssetImportErrorArchivePathNotSet,
		AssetImportErrorInvalidUserOwner,
		AssetImportErrorCreatingTempDir,
		AssetImportErrorConfigurationProblem,
		AssetImportErrorFileUpload,
		AssetImportErrorDuplicateFile,
		AssetImportErrorUnspecifiedFile,
		AssetImportErrorJobAbandoned,
		AssetImportErrorJobFailedTooManyTimes,
		AssetImportErrorAlreadyImported,
		AssetImportErrorUnableToProcessRecoveryZip,
		AssetImportErrorRecoveryFailedFiles,
		AssetImportErrorRecoveryUnableToProcess,
		AssetImportErrorRecoveryInvalidPublicFingerprint,
		AssetImportErrorRecoveryDecodingData,

		AssetImportErrorFilespaceMissing,
		AssetImportErrorFilespaceEvacuating,

		PasswordComplexityPrimary, PasswordComplexityAlternate, PasswordComplexityDisabled,
		PasswordComplexityTooShort, PasswordComplexityRecentlyChanged, PasswordComplexityNeedsLowercase,
		PasswordComplexityNeedsUppercase, PasswordComplexityNeedsNumber, PasswordComplexityNeedsSpecial,
		PasswordComplexityContainsUsername, PasswordComplexityRepeatingCharacters, PasswordComplexityReuseCurrent,
		PasswordComplexityReuseOld,

		VideoTranscriptHeaderMetadata, VideoTranscriptHeaderTranscript,
		VideoTranscriptTableHeaderTime, VideoTranscriptTableHeaderSpeaker, VideoTranscriptTableHeaderText,

		AuditCreateNewUserOrGroup,
		AuditUpdateUserOrGroup,
		AuditReinstateUserOrGroup,

		BoundaryServiceErrorTitle, BoundaryServiceErrorDescriptionStartup, BoundaryServiceErrorDescriptionGeneral,
		BoundaryServiceErrorDescriptionGrid, BoundaryServiceErrorDescriptionAgent, BoundaryServiceErrorDescriptionDatabase,
		BoundaryServiceErrorDescriptionDevice, BoundaryServiceErrorDescriptionUnknown,

		DefaultM500Overlay,
		DefaultM500EOverlay,
		DefaultV700Overlay,
		DefaultSvxOverlay,

		AuditCreateNewSite, AuditUpdateSite, AuditDeleteSite,

		CustomFieldValidationErrorNullValue, CustomFieldValidationErrorEmptyValue, CustomFieldValidationErrorInvalidValue,
		CustomFieldValidationErrorGeneral, CustomFieldValidationErrorInvalidCaseNumber,

		DeviceMaintenanceRequiredStatus,

		CheckFileSpaceErrorSamePath,
		CheckFileSpaceErrorInside,
		CheckFileSpaceErrorFailedInitMessage,
		CheckFileSpaceErrorFailedInit,
		CheckFileSpaceErrorNoActiveFootage,
		CheckFileSpaceErrorSizeTooSmall,
		CheckObjectStorageErrorTooBig,
		CheckStorageErrorTooBig,
		FileSpaceReportErrorParsingPath,
		FileSpaceReportErrorNotADirectory,
		FileSpaceReportErrorDirectoryNotFound,
		FileSpaceReportErrorFailedToValidateDir,
		FileSpaceReportErrorFailedToValidateSpace

		;

		/**
		 * Wraps this key and the given arguments. The varargs array becomes the argument list, and
		 * an empty call gives an empty array.
		 */
		public MessageFormatArgs addArgs(Object...args) {
			return new MessageFormatArgsImpl(this, args);
		}

		/**
		 * Same as addArgs with no arguments, for messages that take no parameters.
		 */
		public MessageFormatArgs noArgs() {
			return addArgs();
		}
	}

	/**
	 * Private, so within this file only Factory.create builds instances. The menu item property
	 * values are passed to the base class constructor.
	 */
	private UiBundle() {
		super(UiMenuItem.Property.values());
	}

	public static boolean isValidKey(String key) {
		try {
			// Enum.valueOf never returns null, so this returns true for any exact constant name.
			// It throws IllegalArgumentException for unknown names, handled below, and
			// NullPointerException for a null key, which is not caught.
			return Key.valueOf(key) != null;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	protected Key getKey(String key) {
		// Throws IllegalArgumentException for names that are not constants, so callers such as
		// isCommonKeyWebName check isValidKey first.
		return Key.valueOf(key);
	}

	/**
	 * Accepts only a UiBundle as parent, then builds the date formats and
	 * merges the parent's web, login and ng keys.
	 */
	@Override
	public void setParent(ResourceBundle parent) {
		// Parents that are not UiBundle instances are ignored and the current parent stays.
		// getParent and the merge in finishSetup rely on the parent being a UiBundle.
		if (parent instanceof UiBundle) {
			this.parent = parent;
		}

		// Runs whether or not the parent was accepted, so the formatters are always built. It runs
		// after the assignment so that getString can resolve format keys through the parent and
		// the merge can see the parent's maps.
		finishSetup();
	}

	public UiBundle getParent() {
		// Returns null when there is no parent or the inherited field holds some other
		// ResourceBundle type.
		if (parent instanceof UiBundle) {
			return (UiBundle) parent;
		}
		return null;
	}




	private void allKeysSet(Factory factory, String localeName, Supplier<InputStream> yamlSource) {
		// For example, locale "fr" loaded at time 12345 gives the tag "fr-12345". Reloading the
		// same locale later gives a different tag.
		etag = new EntityTag(localeName + "-" + System.currentTimeMillis());
		// Kept for AccessorImpl.getSourceYaml, which returns this supplier's stream for locales
		// whose YAML it does not rebuild.
		this.yamlSource = yamlSource;
		// Apply the override localization strings for all locales, then for this one
		applyOverrideKeys(factory, "all");
		// Locale-specific entries are applied second, so in the side maps they replace an "all"
		// entry with the same key, because the later put wins.
		applyOverrideKeys(factory, localeName);
		// Written after the overrides so that an override of "web_bundle_language" cannot replace
		// the locale name reported to web clients.
		webKeys.put("bundle_language", localeName);
	}

	private void finishSetup() {
		// The full pattern joins two keys with a space. For example, "D MMMM YYYY" and "HH:mm:ss"
		// become "d MMMM yyyy HH:mm:ss". getString runs before the converter's try block, so a
		// missing key throws out of setParent instead of falling back.
		longDateTimeSecsFormat =
				createDateFormatFromMomentFormat(getString(Key.LongDateFormat.toString()) + " "
						+ getString(Key.TimeSecsFormat.toString()));

		shortDateTimeFormat =
				createDateFormatFromMomentFormat(getString(Key.ShortDateFormat.toString()) + " "
						+ getString(Key.TimeFormat.toString()));

		// These java.time formatters serve the LocalDate methods, while the DateUtil wrappers
		// serve the java.util.Date methods.
		longUtcDateFormat = createDateTimeFormatterFromMomentFormat(getString(Key.LongDateFormat.toString()));
		shortUtcDateFormat = createDateTimeFormatterFromMomentFormat(getString(Key.ShortDateFormat.toString()));

		timeSecsFormat = createDateFormatFromMomentFormat(getString(Key.TimeSecsFormat.toString()));

		// The only LocalTime formatter. Its fallback is HH:mm rather than the date-time fallback
		// used for the Date formats.
		timeFormat = createTimeFormatterFromMomentFormat(getString(Key.TimeFormat.toString()));

		shortDateFormat = createDateFormatFromMomentFormat(getString(Key.ShortDateFormat.toString()));

		// Take over the parent's keys that this bundle does not define
		final UiBundle parent = getParent();
		if (parent != null) {
			mergeKeys(webKeys, parent.webKeys);
			mergeKeys(loginKeys, parent.loginKeys);
			mergeKeys(ngKeys, parent.ngKeys);
		}

		// Expose the common date/time format keys as web keys
		for (Key key : COMMON_KEYS) {
			// For example, TimeFormat is stored as "timeFormat". These puts come after the merge,
			// so they replace any same-named web key, including one copied from the parent.
			// isCommonKeyWebName reverses the renaming.
			webKeys.put(StringUtil.uncapitalise(key.toString()), getString(key.name().toString()));
		}
	}
	/**
	 * The java.time fields hold immutable DateTimeFormatter instances, and the others wrap
	 * SimpleDateFormat patterns through DateUtil. All seven are assigned only in finishSetup.
	 */
	private DateTimeFormatter longUtcDateFormat;
	private DateTimeFormatter shortUtcDateFormat;

	private DateUtil.ThreadsafeSimpleDateFormat longDateTimeSecsFormat;
	private DateUtil.ThreadsafeSimpleDateFormat shortDateTimeFormat;

	private DateUtil.ThreadsafeSimpleDateFormat timeSecsFormat;
	private DateUtil.ThreadsafeSimpleDateFormat shortDateFormat;
	private DateTimeFormatter timeFormat;

	/**
	 * Assigned in allKeysSet and read by AccessorImpl.getSourceYaml for locales whose YAML is not
	 * generated.
	 */
	private Supplier<InputStream> yamlSource;

	private DateTimeFormatter createDateTimeFormatterFromMomentFormat(String momentFormat) {
		// Throwable catches both a bad pattern from DateTimeFormatter.ofPattern and a null pattern
		// reaching the converter. Either case is logged and gives an ISO-style date-only
		// formatter.
		try {
			String javaFormat = convertMomentDateTimeFormatToJava(momentFormat);
			return DateTimeFormatter.ofPattern(javaFormat);
		} catch (Throwable t) {
			LOG.error(t, "Invalid datetime format %s", momentFormat);
			return DateTimeFormatter.ofPattern("yyyy-MM-dd");
		}
	}

	private DateUtil.ThreadsafeSimpleDateFormat createDateFormatFromMomentFormat(String momentFormat) {
		try {
			String javaFormat = convertMomentDateTimeFormatToJava(momentFormat);
			return new DateUtil.ThreadsafeSimpleDateFormat(javaFormat);
		} catch (Throwable t) {
			LOG.error(t, "Invalid datetime format %s", momentFormat);
			// All four Date-based formats share this fallback, so a broken short date or time
			// pattern still prints a full date and time.
			return new DateUtil.ThreadsafeSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		}
	}

	private DateTimeFormatter createTimeFormatterFromMomentFormat(String momentFormat) {
		try {
			String javaFormat = convertMomentDateTimeFormatToJava(momentFormat);
			return DateTimeFormatter.ofPattern(javaFormat);
		} catch (Throwable t) {
			LOG.error(t, "Invalid datetime format %s", momentFormat);
			return DateTimeFormatter.ofPattern("HH:mm");
		}
	}

	/**
	 * Entries go through Factory.set, so overrides follow the same prefix rules as loaded YAML,
	 * and plain keys that are not Key constants are ignored. A locale with no override map is
	 * skipped.
	 */
	private void applyOverrideKeys(Factory factory, String localeName) {
		Map<String, String> languageOverrides = overrideKeys.get(localeName);
		if (languageOverrides != null) {
			for (Map.Entry<String,String> override : languageOverrides.entrySet()) {
				factory.set(this, override.getKey(), override.getValue());
			}
		}
	}

	/**
	 * Copies only absent keys, so the child keeps its own value. For example, if the child has
	 * title=A and the parent has title=B and help=C, the child ends with title=A and help=C.
	 */
	private void mergeKeys(Map<String, String> myKeys, Map<String, String> parentKeys) {
		for (Map.Entry<String, String> e: parentKeys.entrySet()) {
			if (!myKeys.containsKey(e.getKey())) {
				myKeys.put(e.getKey(), e.getValue());
			}
		}
	}

	public static String[] getBuiltInLocaleNames() {
		// Returns a new array on every call, so callers such as main may index or change it
		// without affecting anyone else.
		return new String[] {
			"en", "en_US"
		};
	}

	public static Locale validateImportedYaml(byte[] devBundleData) throws IOException {
		// Uses a fresh Factory, so imported YAML is parsed with the same prefix routing and the
		// same dropping of unknown keys as bundles that are loaded.
		return AccessorImpl.validateImportedYaml(devBundleData, new Factory());
	}

	public static boolean isOverridable(String localeName) {
		// Every locale except "en", matched in any case, can be overridden. For example, "EN"
		// returns false and "en_US" returns true.
		return !StringUtil.areEqualIgnoringCase(localeName, "en");
	}

	public static boolean isBuiltIn(String localeName) {
		// Built-in names match without regard to case, so "EN_us" is built in. Names not in the
		// list are still built in if they are special locale names.
		for (String l : getBuiltInLocaleNames()) {
			if (l.equalsIgnoreCase(localeName)) {
				return true;
			}
		}
		return SpecialResourceBundleUtil.isSpecialLocaleName(localeName);
	}

	public static List<LocaleAdto> getAvailableLocales(boolean onlyEnabled, boolean seeSpecialLocales) {
		List<LocaleAdto> availableLocales = new LinkedList<LocaleAdto>();
		// One entry per language pack. A pack counts as imported if it carries its own YAML, or
		// always when its locale is not built in.
		for (LanguagePack lang : AccessorImpl.getLanguagePacks()) {
			LocaleAdto adto = new LocaleAdto(lang.getLocaleCode());
			adto.setBuiltIn(isBuiltIn(lang.getLocaleCode()));
			adto.setHasHelpFile(lang.getHelpFile() != null);
			if (lang.getYaml() != null || !adto.isBuiltIn) {
				adto.setImported();
			}
			adto.enabled = lang.isEnabled();
			// Disabled packs are listed only when onlyEnabled is false.
			if (adto.enabled || !onlyEnabled) {
				availableLocales.add(adto);
			}
		}
		if (seeSpecialLocales) {
			// Special locales are added whenever seeSpecialLocales is true, regardless of
			// onlyEnabled, and are marked built in. Their enabled flag is left at whatever
			// LocaleAdto sets by default.
			for (String l: SpecialResourceBundleUtil.SPECIAL_LOCALES) {
				LocaleAdto adto = new LocaleAdto(l);
				adto.setBuiltIn(true);
				availableLocales.add(adto);
			}
		}
		return availableLocales;
	}

	public static void checkRootLocale() throws IOException{
		// For ROOT, check skips the translation comparison, so this fails only when some Key has
		// no value. It fails with an Error rather than an exception.
		if (!check(Locale.ROOT)) {
			throw new Error("UiBundle: Errors in ROOT Locale");
		}
	}

	/**
	 * Interactive console tool. It reads a locale number and then an action letter from standard
	 * input. Bad input, such as a non-numeric choice or an out-of-range index, ends up in the
	 * catch below as a printed stack trace.
	 */
	public static void main(String[] args) {
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
			String[] locales = getBuiltInLocaleNames();
			System.out.println("Choose a locale:");
			System.out.println(String.format("  %2d : ROOT", 0));
			for (int i = 0; i < locales.length; i++) {
				System.out.println(String.format("  %2d : %s - %s", i + 1, locales[i], locales[i]));
			}
			System.out.print("> ");
			// 0 selects ROOT, and n selects the nth built-in name. For example, 2 selects en_US.
			Integer choice = Integer.valueOf(r.readLine().trim());
			Locale locale;
			if (choice == 0) {
				locale = Locale.ROOT;
				System.out.println("Selected locale: ROOT");
			} else {
				locale = LocaleUtil.valueOf(locales[choice - 1]);
				System.out.println("Selected locale: " + locale + " - " + locale.getDisplayName());
			}
			System.out.println("Choose an action:");
			System.out.println("  c : check");
			System.out.println("  s : save YAML");
			System.out.print("> ");
			String action = r.readLine().trim();
			if ("c".equals(action)) {
				check(locale);
			} else if ("s".equals(action)) {
				save(locale);
			} else {
				System.out.println("Unrecognised action: " + action);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private static boolean check(Locale locale) {
		int translated = 0;
		int untranslated = 0;

		// Loading every key here shows which keys have no value for this locale, where getString
		// throws MissingResourceException.
		Accessor i18nRoot = new AccessorImpl(locale);

		DumperOptions dumperOptions = new DumperOptions();
		dumperOptions.setIndent(4);
		Yaml yaml = new Yaml(dumperOptions);

		boolean rootResourcesMissing = false;
		for (Key k : Key.values()) {
			try {
				i18nRoot.getString(k);
			} catch (MissingResourceException e) {
				// The header is printed once, before the first missing key. The label says ROOT
				// even when another locale is being checked.
				if (!rootResourcesMissing) {
					System.out.println("ROOT resources missing:");
				}
				// Missing keys are printed as YAML lines with a placeholder value so they can be
				// pasted into a file and filled in.
				printYamlEntry(yaml, k, "???");
				rootResourcesMissing = true;
			}
		}

		// The comparison runs only for locales other than ROOT, and only when no key is missing,
		// since getString would otherwise throw in the loop.
		if (!Locale.ROOT.equals(locale) && !rootResourcesMissing) {
			Accessor i18n = new AccessorImpl(locale);
			Accessor rootBundle = new AccessorImpl(Locale.ROOT);
			for (Key k : Key.values()) {
				String fallbackValue = rootBundle.getString(k);
				// A value equal to the ROOT text counts as untranslated. For example, with 10 keys
				// and 7 differing, this prints Translated 7/10 and Untranslated 3/10. Text that is
				// correctly identical in both languages is still counted here.
				if (fallbackValue.equals(i18n.getString(k))) {
					// The post-increment compares the old count, so the header prints only before
					// the first untranslated key.
					if (untranslated++ == 0) {
						System.out.println("Apparently untranslated text:");
					}
					printYamlEntry(yaml, k, fallbackValue);

				} else {
					translated++;
				}
			}
			System.out.println("Translated " + translated + "/" + Key.values().length);
			if (untranslated > 0) {
				System.out.println("Untranslated " + untranslated + "/" + Key.values().length);
			}
		}
		// True only when no key is missing and nothing is untranslated. For ROOT, untranslated
		// always stays 0.
		return !rootResourcesMissing && untranslated == 0;
	}

	private static void printYamlEntry(Yaml yaml, Key k, String value) {
		// Passing both key and value through the YAML dumper quotes any characters that YAML would
		// otherwise misread.
		System.out.println("  " + yamlString(yaml, k.toString()) + ": " + yamlString(yaml, value));
	}

	private static String yamlString(Yaml yaml, String value) {
		// The dumper ends its output with a newline, which is removed here so the key and value
		// can be joined on one line.
		return yaml.dump(value).replaceAll("\\n$", "");
	}

	private static void save(Locale locale) throws IOException {
		boolean isRoot = Locale.ROOT.equals(locale);
		// Only ROOT must pass check before saving. Other locales are saved even with missing or
		// untranslated keys.
		if (isRoot && !check(locale)) {
			System.out.println("Not saving ROOT locale due to errors");
		} else {
			// The path is relative to the working directory. For example, en_US is saved as
			// src/com/albenex/pss/i18n/UiBundle_en_US.yaml, and ROOT has no suffix.
			File file = new File("src/" + NAME.replaceAll("\\.", "/") + (isRoot ? "" : "_" + locale) + ".yaml");
			System.out.println("Saving " + (isRoot ? "ROOT" : locale) + " to " + file);

			Accessor i18nRoot = new AccessorImpl(Locale.ROOT);
			Accessor i18n = isRoot ? i18nRoot : new AccessorImpl(locale);

			// The ROOT accessor is passed along with the chosen locale's accessor, and the same
			// accessor is passed twice when saving ROOT.
			YamlResourceBundleUtil.save(locale, i18n, i18nRoot, Key.values(), FALLBACK_LOCALE_NAME, file);
		}
	}

	public static String mapToYaml(HashMap<String, String> stringMap, String localeName) {
		// The whole string map becomes the value of a single top-level key named after the locale.
		HashMap<String, HashMap<String, String>> yamlMap = new HashMap<String, HashMap<String,String>>();
		yamlMap.put(localeName, stringMap);
		DumperOptions options = new DumperOptions();
		// Turning off line splitting keeps each long value on one output line.
		options.setSplitLines(false);
		try (
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			Writer writer = IoUtil.utf8Writer(stream);
		) {
			Yaml yaml = new Yaml(options);
			yaml.dump(yamlMap, writer);
			return stream.toString(StandardCharsets.UTF_8);
		} catch (java.lang.Exception e) {
			// Any failure while dumping or encoding is turned into an Error carrying only the
			// original message.
			throw new Error("Error mapping to yaml : " + e.getMessage());
		}
	}

	private static String convertMomentDateTimeFormatToJava(String momentFormat) {
		// Each character is replaced in place, so the builder's indices stay aligned with the
		// input. Pattern letters not handled below, such as M, H, m and s, pass through unchanged.
		// For example, "DD/MM/YYYY" becomes "dd/MM/yyyy".
		StringBuilder sb = new StringBuilder(momentFormat);
		boolean quoting = false;
		for (int i = 0; i < momentFormat.length(); i++) {
			if (quoting) {
				// Text inside square brackets is left as it is, and only the closing bracket
				// becomes a quote. For example, "[at] h:mm A" becomes "'at' h:mm a".
				if (sb.charAt(i) == ']') {
					sb.setCharAt(i, '\'');
					quoting = false;
				}
			} else {
				switch (sb.charAt(i)) {
				case 'A':
					sb.setCharAt(i, 'a');
					break;
				case 'Y':
					sb.setCharAt(i, 'y');
					break;
				case 'D':
					sb.setCharAt(i, 'd');
					break;
				case 'o': // "Do" (day of month ordinal) becomes "dd"
					// The check reads the original string, because the D before it has already
					// been rewritten to d in the builder. For example, "Do MMM" becomes "dd MMM".
					if (i > 0 && momentFormat.charAt(i - 1) == 'D') {
						sb.setCharAt(i, 'd');
					}
					break;
				case '[':
					// An opening bracket with no closing one leaves a quote unclosed, which the
					// Java pattern parsers reject. The calling create method then logs the error
					// and uses its fallback.
					sb.setCharAt(i, '\'');
					quoting = true;
					break;
				}
			}
		}
		return sb.toString();
	}

	public static Accessor getUiBundleFromLocaleHeader(String localeHeader) {
		if (localeHeader == null) {
			return null;
		}
		// Header entries are tried in the order written, and quality weights are ignored.
		String[] localeHeaderBreakdown = localeHeader.split(",");
		for (String locale: localeHeaderBreakdown) {
			// For example, " fr-CA;q=0.8" becomes "fr_CA".
			String localeName = locale.split(";")[0].trim().replace("-", "_");
			while (true) {
				if (ResourceAccessorImpl.isSelectableNonSpecialLocaleName(localeName)) {
					return getAccessor(localeName);
				}
				int underscoreIndex = localeName.lastIndexOf('_');
				if (underscoreIndex == -1) {
					break;
				}
				// Drops the last underscore part and tries again. For example, "fr_CA" is retried
				// as "fr". Once no underscore is left, the next header entry is tried.
				localeName = localeName.substring(0, underscoreIndex);
			}
		}
		// Null means that no entry, or no shortened form of one, names a selectable locale.
		// Callers must then pick their own default.
		return null;
	}

	public static Accessor getAccessor(String localeName) {
		Locale l = null;

		if (localeName != null) {
			// A null name, or one that LocaleUtil cannot turn into a locale, falls back to "en"
			// and finally to Locale.ENGLISH, so this never returns null.
			l = LocaleUtil.valueOf(localeName);
		}
		if (l == null) {
			l = LocaleUtil.valueOf(FALLBACK_LOCALE_NAME);
		}
		if (l == null) {
			l = Locale.ENGLISH;
		}
		return new AccessorImpl(l);
	}

	public static void setLanguagePacks(List<LanguagePack> languagePacks) {
		ResourceAccessorImpl.setLanguagePacks(languagePacks);
		// Clears the JDK ResourceBundle cache for this class loader, so bundles cached from the
		// earlier packs are not returned by later ResourceBundle lookups.
		ResourceBundle.clearCache();
	}

	public static void loadOverrideKeys(InitSettings init)
	{
		ResourceBundle.clearCache();
		// The override map is replaced, not merged. Overrides are applied only in allKeysSet, so
		// bundles already created keep the old values until they are rebuilt.
		overrideKeys = init.getLocaleOverrides();
	}
}
