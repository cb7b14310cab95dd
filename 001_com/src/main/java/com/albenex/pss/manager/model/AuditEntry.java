/*
 * Records one audited event as a persistent entity in the audit_log table: when it happened, its
 * EventType, the acting AuditUser, the client string, and optional links to what it affected
 * (users or groups, a device, a video file URN, an incident held as basestation plus signature,
 * import/export and report job signatures, a digest and a location). The constructors take the
 * user and client from an AuditSession or from AuditEntryMetadata, falling back to the system user
 * and an empty client so the not-null columns get values. Mapping annotations sit on the getters,
 * and the @Transient setters turn domain objects into the stored keys. getDetailsReport and toCsv
 * build readable output from these fields, using getLocalizedValue to pick a per-locale
 * translation from auditLogTranslations and falling back to the stored English values.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity;
import com.albenex.pss.manager.metadata.AuditEntryMetadata;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.annotations.SerializedName;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.text.StringEscapeUtils;
import org.hibernate.annotations.JdbcType;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.descriptor.jdbc.IntegerJdbcType;

/**
 * The composite index puts eventType first, then timestamp, so it can help queries that fix an
 * event type and range over time; the second index covers lookups by the version column.
 */
@Entity
@Table(name = "audit_log", indexes = {
	    @Index(name = "audit_log_timestamp_multi_idx", columnList="eventType,timestamp,id,user_id,affected_user_id,old_affected_user_id,affected_device_id"),   
        @Index(name = "audit_log_version_idx", columnList="version")
	}
)
public class AuditEntry extends SerializableReplicatableHibernateEntity {
   
	// Fixed so serialized entries stay compatible with Java serialization when the class is
	// rebuilt, as long as the fields stay compatible.
	private static final long serialVersionUID = -5465518824930722656L;

	// Sorts null first, then by constant name alphabetically, not by declaration order; for
	// example DEVICE_DOCK sorts before LOGIN even though it is declared later.
	public static Comparator<EventType> eventTypeComparator = (EventType o1, EventType o2) -> {
		if (o1 == null && o2 == null) {
			return 0; 
		}
		if (o1 == null) {
			return -1; 
		}
		if (o2 == null) {
			return 1; 
		}
		return o1.name().compareTo(o2.name());
	};
	
	
	// getEventType maps this enum to an integer column, so each row holds a constant's ordinal;
	// new constants must only be appended at the end, because inserting or reordering would change
	// which event existing rows refer to. Gson writes and reads constants by name, so names matter
	// for JSON.
	public enum EventType {
	    APPLICATION_START, DOWNLOAD_CANCEL, DOWNLOAD_FILE_DOWNLOADED, FOOTAGE_COPY, FOOTAGE_PLAY,
	    FOOTAGE_MANAGE, FOOTAGE_DELETE, EXPORT_CREATE, EXPORT_UPDATE, EXPORT_RECONFIGURE, 
	    EXPORT_DELETE, EXPORT_COMPLETE, EXPORT_BURN_ISO, EXPORT_DELETE_ISO, DEVICE_RESET,
	    DEVICE_UPGRADE, DEVICE_ASSOCIATE, DEVICE_KEY_IMPORT, DEVICE_KEY_EXPORT, DEVICE_KEY_CHANGE, DEVICE_CONFIGURE,
        DEVICE_ASSIGN, DEVICE_CONNECT, SYSTEM_REMOVE_PARTIAL_DOWNLOAD, SYSTEM_QUARANTINE_DOWNLOAD, 
        /**
         * Constants built with true are marked as created on the recorder; all others use the
         * no-argument constructor and stay false.
         */
        RECORDER_USER_START(true), RECORDER_USER_STOP(true), RECORDER_USER_REVIEW(true),
        RECORDER_SYSTEM_STOP(true), RECORDER_SYSTEM_START(true), RECORDER_UPDATE_CLOCK(true), RECORDER_EVENT(true), 
        LOGIN, APPLICATION_SHUTDOWN, RECORDER_IN_FIELD(true), INCIDENT_CREATE, INCIDENT_EDIT, INCIDENT_DELETE,
        DEBUG_STATE_RECORDED, VDS_VIDEO_REQUEST, VDS_VIDEO_CREATE, VDS_VIDEO_CANCEL, VDS_VIDEO_DELETE,
        VDS_SITE_UPDATE, REPORT_CREATE, REPORT_UPDATE, REPORT_DELETE, EXPORT_PLAY_ISO, DELETION_POLICY_UPDATE, 
        LOGOFF, DEVICE_UPGRADE_COMPLETE, DEVICE_UPGRADE_FAILED, IMPORT_FILE_IMPORTED, IMPORT_FILE_METADATA,
        VIDEO_FAILS_QUALITY_TEST, FOOTAGE_DELETE_DUPLICATE, EXPORT_PLAY_MP4, EXPORT_DELETE_MP4, EXPORT_AUDIT_LOG,
        INCIDENT_VIEW, LOGIN_MODE_CHANGED, DEVICE_INFO, RECORDER_FILE_DIGEST(true), DOWNLOAD_FILE_DIGEST, FOOTAGE_CLIP_DIGEST, EXPORT_FILE_DIGEST,

        INCIDENT_REINSTATE, LOGIN_FAILED, FOOTAGE_UPLOADED, METADATA_UPLOADED, FOOTAGE_EXPORTED, FOOTAGE_DELETION_REQUEST,
        FOOTAGE_REINSTATE, FOOTAGE_ADDED_TO_INCIDENT, FOOTAGE_REMOVED_FROM_INCIDENT, PSS_USER_ADD, PSS_USER_DELETE, PSS_USER_UPDATE,
        OPERATOR_ADD, OPERATOR_DELETE, OPERATOR_UPDATE, PSS_ROLE_ADD, PSS_ROLE_DELETE, PSS_ROLE_UPDATE, DEVICE_VIEW_LIVE,
        PASSWORD_RESTRICTIONS_CHANGED, CHANGE_PASSWORD_FAILED, FOOTAGE_CHANGE_OWNER, FOOTAGE_RESTRICT, FOOTAGE_UNRESTRICT,
        FOOTAGE_ADD_SHARE, FOOTAGE_REMOVE_SHARE, INCIDENT_CHANGE_OWNER, INCIDENT_ADD_SHARE, INCIDENT_REMOVE_SHARE, FOOTAGE_SCREENSHOT,
        EXPORT_DOWNLOAD, REPORT_DOWNLOAD, FEATURE_LICENCE_UPDATE,
        FOOTAGE_SET_LOCATION, FOOTAGE_EDIT_LOCATION, DEVICE_RETURNED, FOOTAGE_EDIT_DEVICE, FOOTAGE_EDIT_OPERATOR, FOOTAGE_EDIT_TIMESTAMPS,
        EXPORT_ANON_SHARE, EXPORT_ANON_ACCESS, FOOTAGE_DOWNLOAD, EXPORT_DOWNLOAD_DIGEST, INCIDENT_COMMIT, INCIDENT_ANON_SHARE, INCIDENT_ANON_ACCESS,
        INCIDENT_RESTRICT, INCIDENT_UNRESTRICT, RECORDER_HUSH_MODE_ENABLED(true), RECORDER_HUSH_MODE_DISABLED(true), RECORDER_BOOKMARK(true),
        INCIDENT_ATTACHMENT_ADD, INCIDENT_ATTACHMENT_DELETE, INCIDENT_ATTACHMENT_DOWNLOAD,
        DASHBOARD_MESSAGES, BANDWIDTH_RULES, DEVICE_IMAGE_ADD, DEVICE_IMAGE_UPDATE, DEVICE_IMAGE_DELETE,
        INCIDENT_ATTACHMENT_RESTORE, TOUCH_ASSIGN_FAILED, DEVICE_KEY_DELETE, API_KEY_ADD, API_KEY_DELETE, API_KEY_UPDATE,
	    MIDDLEWARE_EVENT, DEVICE_DELETE, DEVICE_UNDELETE, INCIDENT_CREATE_CLONE, EXPORT_FAILED, INCIDENT_REJECT, INCIDENT_IMPORT,
	    RFID_SCAN_FAILED, RECORDED_FILE, THEME_RESOURCE_UPDATE, RECORDER_PRE_RECORD_USER_START(true), RECORDER_PRE_RECORD_USER_STOP(true),
	    SCHEDULED_REPORT_CREATE, SCHEDULED_REPORT_DELETE, SCHEDULED_REPORT_UPDATE,
	    VIDEO_UPDATE_TRANSFORM, FILESPACE_KEY_EXPORT, 
	    REPORT_FINISHED, DEVICE_ABANDON_DOWNLOADS, DEVICE_RETRY_DOWNLOADS,
	    VDS_ACCESS_SITE_WEB,
	    DEVICE_CONFIG_GENERATION, LIVE_VIEW_SHARE, LIVE_VIEW_ANON_ACCESS,
        DEVICE_FORCE_UNASSIGN, SILO_CREATE, SILO_UPDATE, SILO_DELETE, RTSP_LOGIN, RTSP_LOGIN_FAILED,
        AGREEMENT_CONFIRMED, AGREEMENT_BYPASSED, NOTIFICATION_SENT, NOTIFICATION_FAILED, NOTIFICATION_URL_USED,
        VIDEO_SEARCH, INCIDENT_SEARCH, AUDIT_SEARCH, DEVICE_PRE_ASSIGN, DEVICE_CANCEL_PRE_ASSIGN, DOCKCONTROLLER_DELETE,
        LICENCE_IMPORT, LICENCE_DELETE, API_KEY_LOGIN, DEVICE_DISCONNECT, DOCKCONTROLLER_CONNECT, DOCKCONTROLLER_DISCONNECT,
        INCIDENT_STATE_CHANGE_FROM_SITE, INCIDENT_STATE_CHANGE_FROM_CENTRE, 
        INCIDENT_SAVED_SEARCH_ADD, INCIDENT_SAVED_SEARCH_DELETE, INCIDENT_SAVED_SEARCH_EDIT,
        COMPUTER_ANALYSIS_CREATE, COMPUTER_ANALYSIS_UPDATE, COMPUTER_ANALYSIS_DELETE, 
        COMPUTER_ANALYSIS_COMPLETE, COMPUTER_ANALYSIS_FAILED, DOWNLOAD_ABANDONED, 
        FOOTAGE_EDIT_PROPERTIES, ASSET_IMPORT_CREATE, ASSET_IMPORT_COMPLETE, 
        ASSET_IMPORT_FAILED, ASSET_IMPORT, INCIDENT_CHILD_ADDED, 
        INCIDENT_CHILD_REMOVED, INCIDENT_CHILD_UPDATED, ASSET_IMPORT_DELETE,
        ASSET_IMPORT_UPDATE, FOOTAGE_VIEW, INCIDENT_DOWNLOADED, 
        ASSET_IMPORTED, DEVICE_REMOTE_START, DEVICE_REMOTE_STOP, 
        RECORDER_REMOTE_START(true), RECORDER_REMOTE_STOP(true), DEVICE_ALLOCATE, DEVICE_DEALLOCATE, 
        DEVICE_UNDOCK_UNASSIGNED, DEVICE_UNDOCK_POOL, DEVICE_UNDOCK_MASS, DEVICE_UNDOCK_ALLOCATED, DEVICE_UNDOCK_MANUAL, DEVICE_UNDOCK_PERMANENT,
        DEVICE_UNDOCK_UNASSIGNED_ALLOCATED, DEVICE_DOCK,
        GPIO_STATE_CHANGE, IVR_RECORDED_FILE_DIGEST, FOOTAGE_VERIFIED, FOOTAGE_VERIFICATION_FAILED,
        PSS_USER_GROUP_ADD, PSS_USER_GROUP_DELETE, PSS_USER_GROUP_UPDATE, ROLE_ELEVATION_FAILED,
        ROLE_ELEVATION, MOBILE_DEVICE_PROVISIONED, CRYPTO_KEY_RESET, EDGECONTROLLER_CONFIGURE,
        FOOTAGE_LIST_APP(true), FOOTAGE_VIEW_APP(true), FOOTAGE_EDIT_APP(true), FOOTAGE_PLAY_APP(true),
        VIDEO_PLAY_REASON, PSS_USER_SELF_SERVICE_CREATE_URL_CREATED, PSS_USER_SELF_SERVICE_RESET_URL_CREATED,
        PSS_USER_SELF_SERVICE_PASSWORD_RESET, PSS_USER_SELF_SERVICE_USER_CREATED, PSS_USER_PASSWORD_RESET_FAILED,
        PSS_USER_SELF_SERVICE_CREATION_FAILED, SELF_SERVICE_PASSWORD_RESET_ACCESS,
        FILE_SPACE_CREATED, FILE_SPACE_UPDATED, FILE_SPACE_DELETED,
        DEVICE_SERVICE_REQUIRED,
        ANTIVIRUS_SCAN,
        DOCKCONTROLLER_APPLY_BANDWIDTH_RULE, DOCKCONTROLLER_RESTART, DOCKCONTROLLER_CONFIGURE, DOCKCONTROLLER_APPLY_RFID_CONFIGURATION,
        GRID_WORKER_CONNECT, GRID_WORKER_DISCONNECT, RECOVERED_DEVICE_DATA, TOUCH_ASSIGN_NO_SUITABLE_DEVICES, AUDIT_DEFAULT,
        STORAGE_WARNING_UPDATED, DEVICE_SETTINGS_UPDATED,
        DEVICE_PROFILE_UPDATED, DEVICE_PROFILE_CREATED, DEVICE_PROFILE_DELETED,
        PLAYBACK_POLICY_UPDATED, SHARING_POLICY_UPDATED, WEB_SERVER_UPDATED, AUTO_FILE_EXPORT_UPDATED, VDS_CENTRAL_MANAGER_UPDATED,
        VDS_SITE_SETTINGS_UPDATED, AUTO_FETCH_SETTINGS_UPDATED, VDS_REPLICATION_SETTINGS_UPDATED,
        FIRMWARE_SETTINGS_UPDATED, BACKUP_SETTINGS_UPDATED, AUTHENTICATION_SETTINGS_UPDATED,
        WEB_LOGIN_SETTINGS_UPDATED, WEB_MAP_SETTINGS_UPDATED, TWO_FACTOR_AUTHENTICATION_SETTINGS_UPDATED,
        SHAREABLE_KEY_UPDATED, WIFI_PROFILE_UPDATED, WIFI_PROFILE_CREATED, WIFI_PROFILE_DELETED,
        REPORT_SETTINGS_UPDATED, RTSP_SETTINGS_UPDATED, EXPORT_SETTINGS_UPDATED,
        LOCALE_SETTINGS_UPDATED, PLAYER_SETTINGS_UPDATED, IVR_SETTINGS_UPDATED,
        /**
         * Gson writes this constant as MOBILE_APP_SETTINGS_UPDATED but also accepts
         * COMPANION_APP_SETTINGS_UPDATED when reading, so JSON using the other name still maps
         * here.
         */
        CC_PATROL_SETTINGS_UPDATED, CC_SETTINGS_UPDATED, @SerializedName(value="MOBILE_APP_SETTINGS_UPDATED", alternate = "COMPANION_APP_SETTINGS_UPDATED") MOBILE_APP_SETTINGS_UPDATED,
        USER_IMPORT_SETTINGS_UPDATED, VIDEO_LIST_SETTINGS_UPDATED, CLEARANCE_AUTH_SETTINGS_UPDATED, 
        COMPUTER_ANALYSIS_SETTINGS_UPDATED, THUMBNAIL_EXPRESSION_SETTINGS_UPDATED, 
        ROLE_ELEVATION_SETTINGS_UPDATED, TIMECODE_TRACK_SETTINGS_UPDATED, 
        STREAMING_SERVER_CONFIG_UPDATED, EMAIL_PROPERTIES_UPDATED, SELF_SERVICE_SETTINGS_UPDATED, 
        REALM_SETTINGS_UPDATED, AUTO_INCIDENT_CREATION_SETTINGS_UPDATED, ANTIVIRUS_SETTINGS_UPDATED, 
        /**
         * The alternate name lets Gson read JSON written with GRID_MASTER_SETTINGS_UPDATED into
         * this constant, while it always writes the value name.
         */
        IMPORT_EXPORT_CONFIG_UPDATED, @SerializedName(value="GRID_CORE_SETTINGS_UPDATED", alternate = "GRID_MASTER_SETTINGS_UPDATED") GRID_CORE_SETTINGS_UPDATED, 
        PREVIEW_FEATURES_UPDATED, EXPORT_PROFILE_UPDATED, EXPORT_PROFILE_CREATED, EXPORT_PROFILE_DELETED,
        PASSWORD_COMPLEXITY_SETTINGS_UPDATED, CUSTOM_FIELD_UPDATED, CUSTOM_FIELD_CREATED, CUSTOM_FIELD_DELETED,
        IMPORT_PROFILE_UPDATED, IMPORT_PROFILE_CREATED, IMPORT_PROFILE_DELETED, THEME_CONFIG_UPDATED,
        LOGIN_BY_EMAIL, REPORT_RETRY, SITE_CREATE, SITE_UPDATE,
        PSS_ROLE_EXPORT, SELF_SERVICE_SETTINGS_EXPORT, USER_IMPORT_LOG_DOWNLOAD,
        DEVICE_PROFILE_EXPORTED, IVR_SETTINGS_EXPORTED, WIFI_PROFILE_EXPORTED, STREAMING_SERVER_CONFIG_EXPORT,
        EXPORT_PROFILE_EXPORTED, CUSTOM_FIELD_EXPORTED, IMPORT_PROFILE_EXPORTED, DOWNLOAD_SYSTEM_LOG,
        IMPORT_EXPORT_CONFIG_EXPORTED, LOCALE_YAML_DOWNLOADED, DELETION_POLICY_DOWNLOADED, CUSTOM_REPORT_SCHEDULE_EXPORTED,
        SSL_CA_CERT_DOWNLOADED, CUSTOM_FIELD_XML_EXPORTED, DOCKCONTROLLER_CONFIG_DOWNLOADED, DOCKCONTROLLER_LOG_DOWNLOADED,
        ENCRYPTED_RECOVERY_DOWNLOADED, GRID_WORKER_LOGS_DOWNLOADED, MACHINE_INFO_DOWNLOADED, PLATFORM_CHANGE_RESULTS_DOWNLOADED, THEME_RESOURCE_EXPORTED,
        /**
         * The same alternate-name rule applies to GRID_CORE_CONFIG_CHANGE, reading
         * GRID_MASTER_CONFIG_CHANGE as well.
         */
        NOMINATED_API_KEY, GROUP_INCIDENT_CLIPS_BY_RECORDING, CLIP_CAPTIONS_EXPORTED, GRID_WORKER_CONFIG_CHANGE, @SerializedName(value="GRID_CORE_CONFIG_CHANGE", alternate = "GRID_MASTER_CONFIG_CHANGE") GRID_CORE_CONFIG_CHANGE,
        /**
         * Both annotated constants here accept their master-form names on read: GRID_MASTER_FORGET
         * and GRID_WORKER_CONVERT_TO_MASTER.
         */
        GRID_WORKER_FORGET, @SerializedName(value="GRID_CORE_FORGET", alternate = "GRID_MASTER_FORGET") GRID_CORE_FORGET, @SerializedName(value="GRID_WORKER_CONVERT_TO_CORE", alternate = "GRID_WORKER_CONVERT_TO_MASTER")  GRID_WORKER_CONVERT_TO_CORE, DOWNLOAD_DEVICE_LOGS,
        /**
         * The alternate name here is the earlier master form of this event, so Gson
         * reads that name into this constant.
         */
        @SerializedName(value="GRID_CORE_LOGS_DOWNLOADED", alternate = "GRID_MASTER_LOGS_DOWNLOADED") GRID_CORE_LOGS_DOWNLOADED, USERS_SIMPLE_EXPORTED, VIDEO_SIGNATURE_CHECK_FAILURE, VIDEO_SIGNATURE_CHECK_SUCCESS,
        VM_CERT_DOWNLOADED, VIDEO_SIGNATURE_DOWNLOADED, DEVICE_SIGNING_CERTIFICATE_CREATED, VM_CERT_IMPORTED, VM_CERT_DELETED,
        VM_CERT_CREATED_MANUAL, VM_CERT_CREATED_AUTO, SITE_VMCA_CERTIFICATE_CREATED, APPLICATION_RESTART, ADVANCED_SETTINGS_UPDATED, 
        REDIRECT_SYSTEM_CONFIGURATION_UPDATED, IMPORT_EXPORT_CONFIG_IMPORTED, EXPORT_PROFILE_ADD_ACCESS_CONTROL_LIST, EXPORT_PROFILE_REMOVE_ACCESS_CONTROL_LIST,
        LOCALE_ADDED, LOCALE_DELETED, LOCALE_UPDATED, API_KEY_SETTINGS_UPDATED, AUDIT_LOGS_DELETED, LOCALE_HELP_ADDED, LOCALE_HELP_DELETED, LOCALE_HELP_UPDATED, DEVICE_SECURITY_UPDATED, VEHICLE_NETWORK_PROFILE_UPDATED,
        VEHICLE_NETWORK_PROFILE_CREATED, VEHICLE_NETWORK_PROFILE_DELETED, BOUNDARY_SERVICE_UPDATED, VEHICLE_CREATE, VEHICLE_CONFIG_DOWNLOAD, VEHICLE_NETWORK_PROFILE_EXPORTED, VEHICLE_CONFIGURE,
        CRYPTOGRAPHY_UPDATED, VEHICLE_CLEAR_SERIAL, DOCKCONTROLLER_SETTINGS, DOCKCONTROLLER_RTA_CONFIGURE, DOCKCONTROLLER_RTA_DISABLE, CRS_EMPTY_CALL_SKIPPED, TVM_SETTINGS_UPDATED, EXPORT_RECORDING_CREATED, EXPORT_RECORDING_UPDATED, EXPORT_RECORDING_COMPLETED,
        EXPORT_RECORDING_METADATA_UPDATED, DEVICE_CONFIG_DOWNLOAD, EXPORT_RECORDING_ANNOTATIONS_UPDATED, FOOTAGE_PREPARE_ANNOTATION, TIMEZONE_SETTINGS_UPDATED, RATF_CREATE_EVENT, RATF_CREATE_EVENT_FAIL,
        DEVICE_STATE_CAPTURE_REQUEST, EXPORT_AWAITING_CONFIRMATION, ASSET_AUTO_IMPORT_ERROR_GENERATING_CONFIRMATION_FILES, CUSTOM_FIELD_TABLE_ORDER_UPDATED, CUSTOM_FIELD_MOBILE_FIELDS_UPDATED, CRYPTO_KEY_EXPORT,
        DOCKCONTROLLER_DOCK_CHANGE_REQUEST_DOWNLOADED, APN_CREATED, APN_UPDATED, APN_DELETED, DEVICE_LOW_BATTERY_SHUTDOWN, DEVICE_UNDOCK_ESIM_PROVISION, DEVICE_ESIM_PROVISION_SUCCESS, DEVICE_ESIM_PROVISION_FAILURE, SITE_DELETE,
        REDACTION_PROJECT_CREATE, REDACTION_PROJECT_UPDATE, REDACTION_PROJECT_DELETE, REDACTION_PROJECT_SEARCH, REDACTION_PROJECT_DELETE_FAILED, REDACTION_PROJECT_RENDER, 
        USB_TRANSFER_SETTINGS_UPDATED, REDACTION_PROJECT_COMPOSITION, USB_TRANSFER_ECMS_CONFIG_DOWNLOAD, USB_TRANSFER_AGENT_CONFIG_DOWNLOAD, INCIDENT_SETTINGS_UPDATED, REDACTION_PROJECT_EXPORT_DELETE, 
        REDACTION_PROJECT_EXPORT_DELETE_FAILED, CRYPTSHARE_EXPORT_COMPLETED, CRYPTSHARE_EXPORT_FAILED, CRYPTSHARE_SENT_EMAIL, CRYPTSHARE_SEND_EMAIL_FAILED, EVIDENCE_COM_EVIDENCE_UPLOADED, EVIDENCE_COM_EVIDENCE_FAILED, 
        EXPORT_AUTO_RETRY, EXPORT_AUTO_RETRY_LIMIT_REACHED, WATERMARK_SETTINGS_UPDATED, RECORDER_ALARMS_MUTED(true), RECORDER_ALARMS_UNMUTED(true), REDACTION_PLAYBACK_WATERMARK_SUPPRESSED, DEVICE_RESTART, DEVICE_MAINTENANCE,
        ASSET_TIMESTAMP_CREATE, DOWNLOAD_FILE_TRUSTED_TIMESTAMP_CREATED, AI_REDACTION_SETTINGS_UPDATED, VMA_CERT_CREATED_MANUAL, VMA_CERT_CREATED_AUTO, VMA_CERT_IMPORTED, INCIDENT_ACCESS_REASON, GOLIVE_AUDIO_STARTED, GOLIVE_AUDIO_ENDED,
        GOLIVE_AUDIO_FAILED, AUDIT_LOCALE_ADDED, AUDIT_LOCALE_DELETED, AUDIT_LOCALE_UPDATED, AUDIT_LOCALE_ENABLED, FOOTAGE_TRUSTED_TIMESTAMP_VERIFIED, FOOTAGE_TRUSTED_TIMESTAMP_FAILED, DEVICE_MAINTENANCE_REQUIRED, 
        TRUSTED_TIMESTAMP_CERT_DOWNLOADED, TRUSTED_TIMESTAMP_CERT_IMPORTED, TRUSTED_TIMESTAMP_CERT_DELETED, THUMBNAIL_WATERMARK_SETTINGS_UPDATED, 
        DEVICE_ESCALATION_STARTED, DEVICE_ESCALATION_STOPPED, AUTO_PROVISIONING_SETTINGS_UPDATED, AUROR_EXPORT_COMPLETED, 
        MEDIA_SAVED_SEARCH_ADD, MEDIA_SAVED_SEARCH_DELETE, MEDIA_SAVED_SEARCH_EDIT, VMA_CLIENT_CERTIFICATE_CREATED, AUDIT_LOCALE_YAML_DOWNLOADED, SERVER_TRUST_ANCHOR_IMPORT, SERVER_TRUST_ANCHOR_DELETE, SERVER_TRUST_ANCHOR_DOWNLOAD, VMA_SECURITY_UPDATED,
		CLIENT_TRUST_ANCHOR_IMPORT, CLIENT_TRUST_ANCHOR_DELETE, CLIENT_TRUST_ANCHOR_DOWNLOAD, VEHICLE_CONFIG_QR_CODE_GENERATED, JUSTIZBOX_EXPORT_COMPLETED,
		JUSTIZBOX_SENT_EMAIL, JUSTIZBOX_SEND_EMAIL_FAILED, VMA_CLIENT_CERTIFICATE_DELETED, RFID_SETTINGS_UPDATED, ROUTINE_RECORDING_STARTED, ROUTINE_RECORDING_PAUSED,
		ROUTINE_RECORDING_RESUMED, VMA_SIGNING_CERTIFICATE_CREATED, DOWNLOAD_FILE_OFFLOAD_DEFAULTS_ADDED, MSI_PORTAL_SETTINGS_UPDATED, DOCK_TEST_ADDRESS,
		PENDO_SETTINGS_UPDATED, PSS_USER_ANALYTICS_TRACKING_ID_SEARCH, DOWNLOAD_FILE_DOWNLOADED_FORCED
        ;

        /**
         * Not final, but only set from the constructor; false unless the constant passes true.
         */
        private boolean isCreatedOnRecorder;
        
        /**
         * Used by every constant declared without arguments, leaving isCreatedOnRecorder false.
         */
        private EventType() {
        }
        
	    private EventType(boolean isCreatedOnRecorder) {
            this.isCreatedOnRecorder = isCreatedOnRecorder;
        }

        public boolean isCreatedOnRecorder() {
            return isCreatedOnRecorder;
        }
        
        /**
         * True only for recorder-created events other than RECORDER_IN_FIELD: RECORDER_BOOKMARK
         * gives true, RECORDER_IN_FIELD gives false, and LOGIN gives false because it is not
         * created on the recorder.
         */
        public boolean isUserActingAsOperator() {
            return isCreatedOnRecorder && this != RECORDER_IN_FIELD;
        }
        
	    /**
	     * True for every event type except the two anonymous export events; getDetailsReport uses
	     * it to label a non-group affected user as Operator rather than AffectedUser.
	     */
	    public boolean isAffectedUserActingAsOperator() {
	        return this != EXPORT_ANON_SHARE && this != EXPORT_ANON_ACCESS;
	    }
	}
	
	// dd/MM/yyyy puts the day before the month, and ZZZZ appends the localized offset, such as
	// GMT+01:00, so readers can tell which zone the time is in.
	private static final DateTimeFormatter CSV_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss ZZZZ");
	
	private Date timestamp;
	private EventType eventType;
	private String text;
	// The acting user; its join column is not nullable, which is why the session constructors fall
	// back to AuditUser.SYSTEM_USER.
	private AuditUser user;
	// May hold a group rather than a single user; getDetailsReport checks isGroup to choose the
	// label.
	private AuditUser affectedUserOrGroup;
	private AuditUser oldAffectedUserOrGroup;
	private Basestation basestation;
	private String client;
	// Stored together with digestBytes as the two halves of one Digest; getDigest rebuilds it only
	// when both are set.
	private Digest.DigestType digestType;
	private byte[] digestBytes;
	private String affectedVideoFileUrn;
	// One column shared by export and import jobs, so setAffectedExportJob and
	// setAffectedImportJob overwrite each other.
	private String affectedImportExportJobSignature;
	private Device affectedDevice;
	// Together with affectedIncidentSignature this identifies an incident; the transient setters
	// always set or clear the two as a pair.
	private Basestation affectedIncidentBasestation;
	private String affectedIncidentSignature;
	private String affectedReportJobSignature;
	private AuditLocation location;
	private List<AuditLogTranslation> auditLogTranslations;
	
	// No-argument constructor required by JPA to create instances when loading rows; protected so
	// application code uses the other constructors.
	protected AuditEntry() {
  	}
	
	// The user and client come from the session when one is given; a null session or null user
	// gives SYSTEM_USER, and a null client gives "", so both not-null columns have values. The
	// basestation is not set here, and its join column is not nullable, so it must be set with
	// setBasestation before the entry is saved.
	public AuditEntry(Date timestamp, EventType eventType, AuditSession auditSession, String text) {
		this.timestamp = timestamp;
		this.eventType = eventType;
		this.text = text;
		if (auditSession != null) {
			user = auditSession.user;
			client = auditSession.client;
		}
		if (user == null) {
			user = AuditUser.SYSTEM_USER;
		}
		if (client == null) {
			client = "";
		}
	}
	
	// Leaves eventType and text unset; both are @NotNull, so they must be set with setEventType
	// and setText before saving.
	public AuditEntry(Date timestamp, AuditSession auditSession) {
		this.timestamp = timestamp;
		if (auditSession != null) {
			user = auditSession.user;
			client = auditSession.client;
		}
		if (user == null) {
			user = AuditUser.SYSTEM_USER;
		}
		if (client == null) {
			client = "";
		}
	}
	
	public AuditEntry(Basestation basestation, AuditUser user, AuditUser affectedUserOrGroup, AuditUser oldAffectedUserOrGroup, 
			Device affectedDevice, Basestation affectedIncidentBasestation, 
			AuditEntryMetadata metadata, AuditLocation location) {
		
		// Reads every event detail from metadata, so metadata must not be null; unlike the session
		// constructors, user is taken exactly as passed, with no system-user fallback.
		this.timestamp = metadata.getTimestamp();
		this.eventType = metadata.getEventType();
		this.user = user;
		this.text = metadata.getText();
		this.client = metadata.getClient();
		// Only the client gets a default here; an empty string keeps the not-null client column
		// filled.
		if (this.client == null) {
			this.client = "";
		}
		this.basestation = basestation;
		this.affectedUserOrGroup = affectedUserOrGroup;
		this.oldAffectedUserOrGroup = oldAffectedUserOrGroup;
		// setDigest splits the Digest into its type and bytes, and a null digest clears both.
		setDigest(metadata.getDigest());
		this.affectedVideoFileUrn = metadata.getAffectedVideoFileUrn();
		this.affectedImportExportJobSignature = metadata.getAffectedExportJobSignature(); // here we combine the import and export
		this.affectedDevice = affectedDevice;
		this.affectedIncidentBasestation = affectedIncidentBasestation;
		this.affectedIncidentSignature = metadata.getAffectedIncidentSignature();
		this.affectedReportJobSignature = metadata.getAffectedReportJobSignature();
		this.location = location;
	}

	// TIMESTAMP keeps both the date and the time of day from the java.util.Date.
	@Temporal(TemporalType.TIMESTAMP)
	@NotNull
	public Date getTimestamp() {
		return timestamp;
	}

	protected void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	
	// Stored as an integer, so the value saved is the constant's position in EventType.
	@NotNull
	@JdbcType(IntegerJdbcType.class)
	public EventType getEventType() {
		return eventType;
	}
	
	public void setEventType(EventType type) {
		eventType = type;
	}
	
	/**
	 * Returns the translated event type message for the locale, falling back to the enum name.
	 */
	public String getEventTypeNameForLocale(String localeCode) {
		// eventType.name() is evaluated before the lookup, so eventType must be set even when a
		// translation exists.
		return getLocalizedValue(localeCode, AuditLogTranslation::getEventTypeMessage, eventType.name());
	}
	
	// Mapped as a CLOB, so the text is not limited to a fixed-width string column.
	@JdbcTypeCode(Types.CLOB)
	@NotNull
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public String getTextForLocale(String localeCode) {
		// Falls back to the stored text when there is no usable translation for the locale.
		return getLocalizedValue(localeCode, AuditLogTranslation::getText, text);
	}

	// Returns defaultValue when the locale is null, exactly "en", or there are no translations.
	// Otherwise it returns the first translation whose locale code matches exactly; if that
	// translation's extracted value is null, defaultValue is used. For example, "de" with
	// translations for fr and de, where de has a null text, gives the stored text; "en-GB" does
	// not take the "en" shortcut and goes to the lookup.
	private String getLocalizedValue(String localeCode, Function<AuditLogTranslation, String> valueExtractor, String defaultValue) {
		if (localeCode == null || localeCode.equals("en") || CollectionUtil.isEmpty(auditLogTranslations)) {
			return defaultValue;
		}

		for (AuditLogTranslation translation : auditLogTranslations) {
			// The match is exact and case-sensitive, and the loop stops at the first match, so
			// later translations for the same locale are ignored.
			if (translation.getLanguageLocaleCode().equals(localeCode)) {
				String value = valueExtractor.apply(translation);
				return value == null ? defaultValue : value;
			}
		}
		return defaultValue;
	}
		
	// Loaded lazily; user_id may not be null, which matches the constructors' system-user
	// fallback.
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name = "user_id", nullable = false) 
	public AuditUser getUser() {
		return user;
	}

	public void setUser(AuditUser user) {
		this.user = user;
	}
	
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name = "affected_user_id", nullable = true) 
	public AuditUser getAffectedUser() {
		return affectedUserOrGroup;
	}

	public void setAffectedUser(AuditUser affectedUser) {
		this.affectedUserOrGroup = affectedUser;
	}

	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name = "old_affected_user_id", nullable = true) 
	public AuditUser getOldAffectedUser() {
		return oldAffectedUserOrGroup;
	}

	public void setOldAffectedUser(AuditUser oldAffectedUser) {
		this.oldAffectedUserOrGroup = oldAffectedUser;
	}

	// Mapped as a CLOB and not null; the constructors replace a missing client with "".
	@JdbcTypeCode(Types.CLOB)
	@NotNull
	public String getClient() {
		return client;
	}
	
	public void setClient(String client) {
		this.client = client;
	}
	
	// Required join: an entry cannot be saved without a basestation.
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name = "basestation_id", nullable = false) 
	public Basestation getBasestation() {
		return basestation; 
	}
	
	public void setBasestation(Basestation basestation) {
		this.basestation = basestation;
	}

	@JdbcTypeCode(Types.CLOB) 
	public String getAffectedVideoFileUrn() {
		return affectedVideoFileUrn;
	}

	public void setAffectedVideoFileUrn(String urn) {
		this.affectedVideoFileUrn = urn;
	}

	@Transient
	public void setAffectedVideoFile(VideoFile videoFile) {
		if (videoFile == null) {
			affectedVideoFileUrn = null; 
		}
		else {
			affectedVideoFileUrn = videoFile.getUrn();
		}
	}

	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name = "affected_incident_basestation_id", nullable = true) 
	public Basestation getAffectedIncidentBasestation() {
		return affectedIncidentBasestation;
	}

	public void setAffectedIncidentBasestation(Basestation basestation) {
		this.affectedIncidentBasestation = basestation;
	}

	@JdbcTypeCode(Types.CLOB)   
	public String getAffectedIncidentSignature() {
		return affectedIncidentSignature;
	}

	public void setAffectedIncidentSignature(String signature) {
		this.affectedIncidentSignature = signature;
	}
	
	@Transient
	public IncidentReference getAffectedIncidentReference() {
		// Both parts must be present; with either missing it returns null, and each call builds a
		// new IncidentReference.
		if (affectedIncidentBasestation != null && affectedIncidentSignature != null) {
			return new IncidentReference(affectedIncidentBasestation, affectedIncidentSignature);
		}
		else {
			return null;
		}
	}
	
	@Transient
	public void setAffectedIncidentReference(IncidentReference ref) {
		if (ref == null) {
			affectedIncidentSignature = null;
			affectedIncidentBasestation = null;
		}
		else {
			affectedIncidentSignature = ref.signature;
			affectedIncidentBasestation = ref.basestation;
		}
	}
	
	@Transient
	public void setAffectedIncident(Incident incident) {
		if (incident == null) {
			affectedIncidentSignature = null;
			affectedIncidentBasestation = null;
		}
		else {
			affectedIncidentSignature = incident.getSignature();
			affectedIncidentBasestation = incident.getBasestation();
		}
	}
	
	@JdbcTypeCode(Types.CLOB) 
	public String getAffectedImportExportJobSignature() {
		return affectedImportExportJobSignature;
	}

	public void setAffectedImportExportJobSignature(String signature) {
		this.affectedImportExportJobSignature = signature;
	}

	@Transient
	protected void setAffectedExportJob(ExportJob exportJob) {
		this.affectedImportExportJobSignature = (exportJob == null ? null : exportJob.getSignature()); 
	}
	
	@Transient
	protected void setAffectedImportJob(ImportJob importJob) {
		this.affectedImportExportJobSignature = (importJob == null ? null : importJob.getSignature()); 
	}

	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name = "affected_device_id", nullable = true) 
	public Device getAffectedDevice() {
		return affectedDevice;
	}

	public void setAffectedDevice(Device device) {
		this.affectedDevice = device; 
	}
	
	@JdbcTypeCode(Types.CLOB) 
	public String getAffectedReportJobSignature() {
		return affectedReportJobSignature;
	}

	public void setAffectedReportJobSignature(String signature) {
		this.affectedReportJobSignature = signature;
	}

	@Transient
	public void setAffectedReportJob(ReportJob job) {
		this.affectedReportJobSignature = (job == null ? null : job.getSignature()); 
	}
	
	// Protected, persistence-facing half of the digest; callers use getDigest and setDigest
	// instead.
	@JdbcType(IntegerJdbcType.class)
	protected Digest.DigestType getDigestType() {
		return digestType;
	}
	
	@Column(unique = false)
	protected byte[] getDigestBytes() {
		return digestBytes;
	}
	
	@Transient
	public Digest getDigest() {
		if (digestType == null || digestBytes == null) {
			return null;
		}
		else {
			return new Digest(digestType, digestBytes);
		}
	}

	public void setDigestType(Digest.DigestType digestType) {
		this.digestType = digestType;
	}

	public void setDigestBytes(byte[] digestBytes) {
		this.digestBytes = digestBytes;
	}

    public void setLocation(AuditLocation location) {
        this.location = location;
    }

    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name = "audit_location_id", nullable = true)
    public AuditLocation getLocation() {
        return location;
    }
    // The audit_id join column lives on the translation rows. When the field is null, the getter
    // returns a fresh empty list that is not stored, so items added to it are not kept.
    @OneToMany(fetch=FetchType.LAZY)
    @JoinColumn(name = "audit_id")
    public List<AuditLogTranslation> getAuditLogTranslations() {
        return Optional.ofNullable(auditLogTranslations).orElse(new ArrayList<>());
    }
    
    public void setAuditLogTranslations(List<AuditLogTranslation> auditLogTranslationEntries) {
        this.auditLogTranslations = auditLogTranslationEntries;
    }
    
    @Transient
	public void setDigest(Digest digest) {
		if (digest == null) {
			 this.digestType = null;
			 this.digestBytes = null;
		}
		else {
			this.digestType = digest.type;
			this.digestBytes = digest.digest;
		}
	}

	@Transient
	public boolean hasUser() {
		return (user != null);
	}
	
	@Override
	public String toString() {
		// Gives "[client]:EVENT:user:device:text"; with no affected device the device part is
		// empty, for example "[console]:LOGIN:<user>::<text>".
		return "[" + client + "]:" + eventType + ":" + userString() + ":" + deviceString() + ":" + text;
	}

	private String userString() {
		// "?" stands in for a missing user so the string can still be built.
		return (user == null ? "?" : user.toString());
	}
	
	private String deviceString() {
		// Empty when no device is affected; otherwise the device's log id.
		return (affectedDevice == null ? "" : affectedDevice.getLogId());
	}
	
	@Transient
	public String getDetailsReport() {
		List<String> entities = new ArrayList<String>();
		
		if (affectedDevice != null) {
		    // A device marked as a source is labelled Source instead of Device.
		    if (affectedDevice.isSource()) {
		        entities.add("Source=" + affectedDevice.getDisplayId());
		    }
		    else {
		        entities.add("Device=" + affectedDevice.getDisplayId());
		    }
		}
		if (affectedImportExportJobSignature != null) {
			entities.add("Import/Export job=" + affectedImportExportJobSignature);
		}
		if (affectedVideoFileUrn != null) {
			entities.add("Video file=" + affectedVideoFileUrn);
		}
		if (affectedIncidentSignature != null) {
			entities.add("Incident=" + affectedIncidentSignature);
		}
		if (affectedReportJobSignature != null) {
			// The report job signature is labelled just "Signature".
			entities.add("Signature=" + affectedReportJobSignature);
		}
		if (affectedUserOrGroup != null) {
		    // A group gets AffectedGroup; otherwise Operator for most event types, or AffectedUser
		    // for EXPORT_ANON_SHARE and EXPORT_ANON_ACCESS; the value is getUserName.
		    entities.add((affectedUserOrGroup.isGroup() ? "AffectedGroup=" : (eventType.isAffectedUserActingAsOperator() ? "Operator=" : "AffectedUser=")) + affectedUserOrGroup.getUserName());
		}
		if (oldAffectedUserOrGroup != null) {
		    // Unlike the current affected user, the old one is shown with getFullUsername(true)
		    // and never labelled Operator.
		    entities.add((oldAffectedUserOrGroup.isGroup() ? "OldAffectedGroup=" : "OldAffectedUser=") + oldAffectedUserOrGroup.getFullUsername(true));
		}
		if (location != null) {
		    entities.add("Location=" + location.toString());
		}
		// Dereferences user, so user must be set; for an impersonated user its domain user name is
		// reported as the API key.
		if (user.getUserType() == AuditUser.UserType.IMPERSONATED_USER) {
			entities.add("API Key=" + user.getDomainUserName());
		}
		
		// An entry with nothing affected gives an empty string.
		return StringUtil.join(entities.toArray(),", ");
	}
	
	// Emits seven fields in order: client, server, timestamp, event type name, user, details,
	// text; the type name and text use the translation for localeCode. Each field is escaped, so a
	// details value like "Device=D1, Incident=S" is wrapped in quotes and stays one field.
	public String toCsv(String localeCode) {
		// Converted in the JVM's default zone, so the same entry prints different clock times on
		// servers in different zones; the appended offset keeps them comparable.
		String timestampWithTimeZone = CSV_TIMESTAMP_FORMATTER.format(ZonedDateTime.ofInstant(timestamp.toInstant(), ZoneId.systemDefault()));
		return String.format("%s,%s,%s,%s,%s,%s,%s",
			csv(client),
			csv(getServer()),
			csv(timestampWithTimeZone),
			csv(getEventTypeNameForLocale(localeCode)),
			csv(user.getFullUsername(false)),
			csv(getDetailsReport()),
			csv(getTextForLocale(localeCode))
		);
	}
	
	// Null becomes an empty field; otherwise escapeCsv quotes values that contain a comma, quote
	// or line break and doubles any embedded quotes.
	private String csv(Object value) {
		if (value == null) {
			return "";
		}
		else {
			return StringEscapeUtils.escapeCsv(value.toString());
		}
	}
	
    @Transient
    public String getServer() {
        if (basestation == null) {
            return null;
        }
        else {
            return basestation.getDisplayName();
        }
    }
    
}
