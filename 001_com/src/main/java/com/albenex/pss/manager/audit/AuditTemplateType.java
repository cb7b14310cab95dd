/*
 * Defines a fixed catalogue of audit message templates: each constant pairs one
 * AuditEntry.EventType with a pattern string whose numbered placeholders ({0}, {1}, ...) are
 * filled with caller-supplied values to produce the readable text of an audit entry. Many
 * constants share one event type, so the event type classifies the entry while the constant
 * chooses the wording, such as success versus failure or with versus without an optional detail.
 * The enum holds no mutable state: the constructor stores both values once per constant and the
 * two getters only return them. The patterns are written in java.text.MessageFormat syntax,
 * including doubled single quotes and {n,number,#} sub-formats, so a caller's argument list must
 * line up with each template's placeholder indexes.
 */
package com.albenex.pss.manager.audit;

import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntry.EventType;

/**
 * Declaration order fixes ordinal() and the order of values(), so inserting a constant mid-list
 * shifts the ordinal of every later constant while leaving name() unchanged. Constants are grouped
 * roughly by event-type prefix, but several near the end sit outside their group, so search by
 * event type rather than by position.
 */
public enum AuditTemplateType {
  /**
   * A bare "{0}" template hands the whole message to the caller. In MessageFormat a String
   * argument is inserted verbatim and not re-parsed, so braces or quotes inside it come through
   * unchanged. The same pass-through form is used by APPLICATION_RESTART, DELETION_POLICY_UPDATE,
   * DEBUG_STATE_RECORDED, LOGIN, SITE_DELETE and the verification and signature-check entries
   * further down.
   */
  ADVANCED_SETTINGS_UPDATED(EventType.ADVANCED_SETTINGS_UPDATED, "{0}"),
  /**
   * Fixed text with no placeholders. MessageFormat ignores any arguments beyond the highest index
   * a pattern uses, so a caller passing extra values here gets the same text.
   */
  AGREEMENT_BYPASSED(EventType.AGREEMENT_BYPASSED, "Administrator login bypassed user agreement"),
  AGREEMENT_CONFIRMED(EventType.AGREEMENT_CONFIRMED, "User agreed to user agreement"),
  /**
   * These two constants share one scan event type and differ only in the verb, so a reader tells
   * success from failure by the text alone. {0} is the file and {1} the result or reason, in the
   * same order for both.
   */
  ANTIVIRUS_SCAN_COMPLETED(EventType.ANTIVIRUS_SCAN, "OPSWAT scan for file {0} completed: {1}"),
  ANTIVIRUS_SCAN_FAILED(EventType.ANTIVIRUS_SCAN, "OPSWAT scan for file {0} failed: {1}"),
  /**
   * Eight constants file under API_KEY_ADD. They differ in how many values they take: none for the
   * plain creation, one for device, TVM, DockController, RTA and WITH_KEY, and two for the
   * auto-created and bootstrap forms.
   */
  API_KEY_ADD_CREATED(EventType.API_KEY_ADD, "Created API key"),
  API_KEY_ADD_AUTO_CREATED(EventType.API_KEY_ADD, "Auto created API key for {0} {1}"),
  API_KEY_ADD_DEVICE_AUTO_CREATED(EventType.API_KEY_ADD, "Auto created device API key {0}"),
  API_KEY_ADD_TVM_AUTO_CREATED(EventType.API_KEY_ADD, "Auto created TVM agent API key {0}"),
  API_KEY_ADD_BOOTSTRAP_CREATED(EventType.API_KEY_ADD, "Created {0} bootstrap API key {1}"),
  API_KEY_ADD_DOCK_CONTROLLER_AUTO_CREATED(EventType.API_KEY_ADD, "Auto created DockController API key {0}"),
  API_KEY_ADD_RTA_CREATED(EventType.API_KEY_ADD, "Created DockController RTA API key {0}"),
  API_KEY_ADD_CREATED_WITH_KEY(EventType.API_KEY_ADD, "Created API key, {0}"),
  /**
   * Five wordings share API_KEY_DELETE. Only the DockController variant takes an argument; the
   * replaced, RTA and expired forms are fixed text.
   */
  API_KEY_DELETE(EventType.API_KEY_DELETE, "Removed API key"),
  API_KEY_DELETE_REPLACED(EventType.API_KEY_DELETE, "API key replaced"),
  API_KEY_DELETE_RTA(EventType.API_KEY_DELETE, "Removed RTA api key"),
  API_KEY_DELETE_DOCK_CONTROLLER(EventType.API_KEY_DELETE, "Deleted API key for deleted DockController {0}"),
  API_KEY_DELETE_EXPIRED(EventType.API_KEY_DELETE, "API key expired"),
  /**
   * Both logins file under API_KEY_LOGIN but fill {1} differently: the key form names the key,
   * while the bearer form names the roles granted.
   */
  API_KEY_LOGIN(EventType.API_KEY_LOGIN, "API client {0} logged in with key {1}"),
  API_KEY_LOGIN_BEARER(EventType.API_KEY_LOGIN, "API (bearer) client {0} logged in with roles {1}"),
  API_KEY_UPDATE(EventType.API_KEY_UPDATE, "Updating API key"),
  /**
   * Four APN creation constants are chosen by which optional credentials exist. The user name is
   * always {3}, and the password never gets a placeholder; the text writes literal *** instead.
   * Doubled quotes render as single quotes, so mcc 234, mnc 15, apn "internet", user "bob" gives:
   * Created new APN mcc: '234', mnc: '15', apn: 'internet' user: 'bob'.
   */
  APN_CREATED(EventType.APN_CREATED, "Created new APN mcc: ''{0}'', mnc: ''{1}'', apn: ''{2}''"),
  APN_CREATED_USER(EventType.APN_CREATED, "Created new APN mcc: ''{0}'', mnc: ''{1}'', apn: ''{2}'' user: ''{3}''"),
  APN_CREATED_PASSWORD(EventType.APN_CREATED, "Created new APN mcc: ''{0}'', mnc: ''{1}'', apn: ''{2}'', password: ***"),
  APN_CREATED_USER_PASSWORD(EventType.APN_CREATED, "Created new APN mcc: ''{0}'', mnc: ''{1}'', apn: ''{2}'' user: ''{3}'', password: ***"),
  /**
   * The update family mirrors the creation family above with the same argument indexes: {0} mcc,
   * {1} mnc, {2} apn, {3} user, and a literal *** where a password applies.
   */
  APN_UPDATED(EventType.APN_UPDATED, "Updated APN with mcc: ''{0}'', mnc: ''{1}'', apn: ''{2}''"),
  APN_UPDATED_USER(EventType.APN_UPDATED, "Updated APN with mcc: ''{0}'', mnc: ''{1}'', apn: ''{2}'' user: ''{3}''"),
  APN_UPDATED_PASSWORD(EventType.APN_UPDATED, "Updated APN with mcc: ''{0}'', mnc: ''{1}'', apn: ''{2}'', password: ***"),
  APN_UPDATED_USER_PASSWORD(EventType.APN_UPDATED, "Updated APN with mcc: ''{0}'', mnc: ''{1}'', apn: ''{2}'' user: ''{3}'', password: ***"),
  APPLICATION_RESTART(EventType.APPLICATION_RESTART, "{0}"),
  /**
   * {0} runs straight into "Shutting down" with no space, so the argument must carry its own
   * separator. For example "[node1] " yields "[node1] Shutting down".
   */
  APPLICATION_SHUTDOWN(EventType.APPLICATION_SHUTDOWN, "{0}Shutting down"),
  /**
   * Unlike the shutdown template, a literal space follows {0}. The arguments ("[node1]", "v2")
   * give "[node1] Starting Application: v2".
   */
  APPLICATION_START(EventType.APPLICATION_START, "{0} Starting Application: {1}"),
  /**
   * The import lifecycle uses one event type per stage. Each template is fixed text, so details
   * about the import must be carried by the entry itself rather than the message.
   */
  ASSET_IMPORT_COMPLETE(EventType.ASSET_IMPORT_COMPLETE, "Import Completed"),
  ASSET_IMPORT_CREATE(EventType.ASSET_IMPORT_CREATE, "Import Created"),
  ASSET_IMPORT_FAILED(EventType.ASSET_IMPORT_FAILED, "Import Failed"),
  ASSET_IMPORT_UPDATE(EventType.ASSET_IMPORT_UPDATE, "Update"),
  /**
   * Three fixed wordings share ASSET_IMPORTED and tell an original of a converted asset, the
   * converted asset and a plain import apart.
   */
  ASSET_IMPORTED_ORIGINAL(EventType.ASSET_IMPORTED, "Imported original of converted asset"),
  ASSET_IMPORTED_CONVERTED(EventType.ASSET_IMPORTED, "Imported converted asset"),
  ASSET_IMPORTED(EventType.ASSET_IMPORTED, "Imported asset"),
  /**
   * A plain {0} given a Number is formatted with the locale's grouping separators, so 12345 prints
   * as "12,345" in an English locale. A plain {1} given a Date uses the locale's short date and
   * time style.
   */
  AUDIT_LOGS_DELETED(EventType.AUDIT_LOGS_DELETED, "Annual audit deletion deleted {0} audit log entries from before {1}"),
  /**
   * Each search has a pair: the NO_FILTERS constant is fixed text and the FILTERS constant takes
   * the filter description as {0}. The same pair appears for incidents, videos and redaction
   * projects. AUDIT_SEARCH_CANCELLED shares the event type but takes no argument.
   */
  AUDIT_SEARCH_NO_FILTERS(EventType.AUDIT_SEARCH, "Audit search: no filters"),
  AUDIT_SEARCH_FILTERS(EventType.AUDIT_SEARCH, "Audit search: {0}"),
  AUDIT_SEARCH_CANCELLED(EventType.AUDIT_SEARCH, "search cancelled"),
  /**
   * Create, update and delete share BANDWIDTH_RULES, so only the verb in the text tells the
   * operations apart. {0} names the rule.
   */
  BANDWIDTH_RULES_CREATE(EventType.BANDWIDTH_RULES, "Create {0}"),
  BANDWIDTH_RULES_UPDATE(EventType.BANDWIDTH_RULES, "Update {0}"),
  BANDWIDTH_RULES_DELETE(EventType.BANDWIDTH_RULES, "Delete {0}"),
  /**
   * The four password-change failure texts match those under LOGIN_FAILED, RTSP_LOGIN_FAILED and
   * ROLE_ELEVATION_FAILED, and a suspended-account variant is added for all four near the end of
   * the list. Because the wording is shared, the event type is what shows which operation failed.
   */
  CHANGE_PASSWORD_FAILED_CANNOT_AUTH_USER(EventType.CHANGE_PASSWORD_FAILED, "Cannot authenticate user: {0}"),
  CHANGE_PASSWORD_FAILED_USER_LOCKED(EventType.CHANGE_PASSWORD_FAILED, "User account is locked: {0}"),
  CHANGE_PASSWORD_FAILED_TEMP_PASSWORD_EXPIRED(EventType.CHANGE_PASSWORD_FAILED, "Cannot authenticate user; temporary password expired: {0}"),
  CHANGE_PASSWORD_FAILED_BAD_2FA(EventType.CHANGE_PASSWORD_FAILED, "Bad two factor authentication code: {0}"),
  CLIP_CAPTIONS_EXPORTED(EventType.CLIP_CAPTIONS_EXPORTED, "Captions file downloaded: {0}"),
  /**
   * {0} opens each analysis template as a prefix. The three update constants differ only in the
   * trailing word: Update, Retry or Unknown.
   */
  COMPUTER_ANALYSIS_FAILED(EventType.COMPUTER_ANALYSIS_FAILED, "{0}: {1}"),
  COMPUTER_ANALYSIS_UPDATE(EventType.COMPUTER_ANALYSIS_UPDATE, "{0} Update"),
  COMPUTER_ANALYSIS_UPDATE_RETRY(EventType.COMPUTER_ANALYSIS_UPDATE, "{0} Retry"),
  COMPUTER_ANALYSIS_UPDATE_UNKNOWN(EventType.COMPUTER_ANALYSIS_UPDATE, "{0} Unknown"),
  /**
   * {2,number,#} prints the duration with no grouping and no fraction digits. 3600 gives
   * "Duration: 3600" where a plain {2} would give "3,600", and 12.6 rounds to "13".
   */
  CRS_EMPTY_CALL_SKIPPED(EventType.CRS_EMPTY_CALL_SKIPPED, "Empty CRS call Id: {0} Start Time: {1} Duration: {2,number,#}"),
  CRYPTO_KEY_EXPORT(EventType.CRYPTO_KEY_EXPORT, "Export crypto.bin"),
  CRYPTO_KEY_RESET(EventType.CRYPTO_KEY_RESET, "Crypto key reset - all keys have been deleted"),
  /**
   * The three transfer templates put the transfer ID at {0} and the tracking ID at {1}. The
   * recipient is {2}, and the failure form adds the error as {3}.
   */
  CRYPTSHARE_EXPORT_COMPLETED(EventType.CRYPTSHARE_EXPORT_COMPLETED, "Transfer ID - {0} : Tracking ID - {1} : Export complete"),
  CRYPTSHARE_SEND_EMAIL_FAILED(EventType.CRYPTSHARE_SEND_EMAIL_FAILED, "Transfer ID - {0} : Tracking ID - {1} : Failed to send email to {2} : {3}"),
  CRYPTSHARE_SENT_EMAIL(EventType.CRYPTSHARE_SENT_EMAIL, "Transfer ID - {0} : Tracking ID - {1} : Sent email to {2}"),
  /**
   * The backslash-escaped double quotes are Java string escapes and print as plain quotes around
   * {1}. They need no MessageFormat quoting, unlike single quotes, which must be doubled.
   */
  CUSTOM_FIELD_DELETED(EventType.CUSTOM_FIELD_DELETED, "Deleted {0} custom field \"{1}\""),
  CUSTOM_FIELD_EXPORTED(EventType.CUSTOM_FIELD_EXPORTED, "Custom fields {0} exported"),
  /**
   * Takes four values, and the output begins with a space because the pattern does. Square
   * brackets are literal, so ("x", "y", "a, b", "b, a") gives " x y fields were: [a, b]. Now: [b,
   * a]."
   */
  CUSTOM_FIELD_TABLE_ORDER_UPDATED(EventType.CUSTOM_FIELD_TABLE_ORDER_UPDATED, " {0} {1} fields were: [{2}]. Now: [{3}]."),
  /**
   * Four dashboard message actions share one event type; only UPDATED takes a second value, the
   * bracketed content {1}.
   */
  DASHBOARD_MESSAGES_UPDATED(EventType.DASHBOARD_MESSAGES, "Updated {0}: [{1}]"),
  DASHBOARD_MESSAGES_HIDE(EventType.DASHBOARD_MESSAGES, "Hide {0}"),
  DASHBOARD_MESSAGES_DELETE(EventType.DASHBOARD_MESSAGES, "Delete {0}"),
  DASHBOARD_MESSAGES_CREATE(EventType.DASHBOARD_MESSAGES, "Create {0}"),
  DELETION_POLICY_UPDATE(EventType.DELETION_POLICY_UPDATE, "{0}"),
  DEBUG_STATE_RECORDED(EventType.DEBUG_STATE_RECORDED, "{0}"),
  DEVICE_ABANDON_DOWNLOADS(EventType.DEVICE_ABANDON_DOWNLOADS, "Downloads abandoned by user"),
  DEVICE_ALLOCATE(EventType.DEVICE_ALLOCATE, "Allocating device"),
  /**
   * Six placeholders, with {4} and {5} adjacent and no separator, so each optional suffix must
   * bring its own leading punctuation. ("D12", "Standard", 30, "1080p", ", note A", ", note B")
   * gives "Assigning Device (D12); Device profile: Standard (30fps @ 1080p), note A, note B". An
   * Integer frame rate of 1000 or more would print with grouping, such as "1,000fps".
   */
  DEVICE_ASSIGN(EventType.DEVICE_ASSIGN, "Assigning Device ({0}); Device profile: {1} ({2}fps @ {3}){4}{5}"),
  DEVICE_CANCEL_PRE_ASSIGN(EventType.DEVICE_CANCEL_PRE_ASSIGN, "Cancel Pre-Assign Device {0}"),
  /**
   * Two wordings share DEVICE_CONFIGURE: UPDATED records the new configuration, while the plain
   * form names the device being configured.
   */
  DEVICE_CONFIGURE_UPDATED(EventType.DEVICE_CONFIGURE, "Config updated to {0}."),
  DEVICE_CONFIGURE(EventType.DEVICE_CONFIGURE, "Configure Device {0}"),
  DEVICE_DEALLOCATE(EventType.DEVICE_DEALLOCATE, "Device Deallocated"),
  DEVICE_DELETE(EventType.DEVICE_DELETE, "Delete Device {0}"),
  DEVICE_FORCE_UNASSIGN(EventType.DEVICE_FORCE_UNASSIGN, "Device force unassigned from user {0}"),
  DEVICE_IMAGE_ADD(EventType.DEVICE_IMAGE_ADD, "\"{0}\" created."),
  DEVICE_IMAGE_DELETE(EventType.DEVICE_IMAGE_DELETE, "\"{0}\" deleted"),
  /**
   * "updated:" runs directly into {1}, so the change description supplies its own leading space.
   * FILE_SPACE_UPDATED and SILO_UPDATE use the same shape.
   */
  DEVICE_IMAGE_UPDATE(EventType.DEVICE_IMAGE_UPDATE, "\"{0}\" updated:{1}"),
  /**
   * DEVICE_KEY_EXPORT has a destination form taking {0} and a fixed "to web" form. Pick the one
   * that matches how the key left the system.
   */
  DEVICE_KEY_EXPORT(EventType.DEVICE_KEY_EXPORT, "Export Device Key to {0}"),
  DEVICE_KEY_EXPORT_TO_WEB(EventType.DEVICE_KEY_EXPORT, "Export Device Key to web"),
  DEVICE_KEY_IMPORT(EventType.DEVICE_KEY_IMPORT, "AddKey: {0}"),
  DEVICE_MAINTENANCE(EventType.DEVICE_MAINTENANCE, "Device maintenance {0}"),
  /**
   * Three values: {0} the device, then {1} and {2} separated by a literal comma and space.
   */
  DEVICE_PRE_ASSIGN(EventType.DEVICE_PRE_ASSIGN, "Pre-Assign Device {0} to {1}, {2}"),
  DEVICE_PROFILE_DELETED(EventType.DEVICE_PROFILE_DELETED, "Deleted device profile \"{0}\""),
  DEVICE_PROFILE_EXPORTED(EventType.DEVICE_PROFILE_EXPORTED, "Device profile: {0} exported to {1}"),
  DEVICE_REMOTE_START(EventType.DEVICE_REMOTE_START, "Remote recording start"),
  DEVICE_REMOTE_STOP(EventType.DEVICE_REMOTE_STOP, "Remote recording stop"),
  DEVICE_RESET(EventType.DEVICE_RESET, "Reset Device {0}"),
  DEVICE_RESTART(EventType.DEVICE_RESTART, "Restart device {0}"),
  DEVICE_RETRY_DOWNLOADS(EventType.DEVICE_RETRY_DOWNLOADS, "Downloads retried by user"),
  /**
   * Both returns file under DEVICE_RETURNED. AUTO is fixed text stating the operator never took
   * the device, which separates it from a normal return.
   */
  DEVICE_RETURNED_AUTO(EventType.DEVICE_RETURNED, "Device auto returned - not taken by operator"),
  DEVICE_RETURNED(EventType.DEVICE_RETURNED, "Device Returned"),
  DEVICE_SERVICE_REQUIRED(EventType.DEVICE_SERVICE_REQUIRED, "{0}"),
  /**
   * The # before the brace is literal text, and {0,number,#} prints the certificate number without
   * grouping. 4096 gives "certificate #4096" rather than "#4,096".
   */
  DEVICE_SIGNING_CERTIFICATE_CREATED(EventType.DEVICE_SIGNING_CERTIFICATE_CREATED, "Device footage signing certificate #{0,number,#} for {1} signed by VMCA {2}"),
  /**
   * Four constants share DEVICE_UPGRADE with different argument shapes. The two DockController
   * forms take the controller {0} and image {1}, WITH_IMAGE takes only the image, and WITH_DID
   * takes only the device id.
   */
  DEVICE_UPGRADE_DOCK_CONTROLLER_AUTO(EventType.DEVICE_UPGRADE, "Auto upgrading DockController {0} with image: {1}"),
  DEVICE_UPGRADE_WITH_IMAGE(EventType.DEVICE_UPGRADE, "Upgrading device with image: {0}"),
  DEVICE_UPGRADE_DOCK_CONTROLLER(EventType.DEVICE_UPGRADE, "Upgrading DockController {0} with image: {1}"),
  DEVICE_UPGRADE_WITH_DID(EventType.DEVICE_UPGRADE, "Device with DID {0} requested firmware upgrade"),
  /**
   * The completion pair splits on whether a firmware version is known: VERSION_UNKNOWN is fixed
   * text and WITH_VERSION takes it as {0}.
   */
  DEVICE_UPGRADE_COMPLETE_VERSION_UNKNOWN(EventType.DEVICE_UPGRADE_COMPLETE, "Device upgrade complete: version unknown"),
  DEVICE_UPGRADE_COMPLETE_WITH_VERSION(EventType.DEVICE_UPGRADE_COMPLETE, "Device upgrade complete: {0}"),
  DEVICE_UPGRADE_FAILED(EventType.DEVICE_UPGRADE_FAILED, "Device upgrade failed: {0}"),
  /**
   * Live-view starts have fixed device, user and RTSP forms. EXTRA lets the caller name the
   * initiator in {0}, and the same four-way split recurs for the GoLive audio entries.
   */
  DEVICE_VIEW_LIVE(EventType.DEVICE_VIEW_LIVE, "Device live view started"),
  DEVICE_VIEW_LIVE_USER(EventType.DEVICE_VIEW_LIVE, "User live view started"),
  DEVICE_VIEW_LIVE_RTSP(EventType.DEVICE_VIEW_LIVE, "RTSP live view played"),
  DEVICE_VIEW_LIVE_EXTRA(EventType.DEVICE_VIEW_LIVE, "{0} live view started"),

  /**
   * Each apply event has a CLEARED form with no argument and an APPLIED form naming the rule or
   * configuration in {0}.
   */
  DOCKCONTROLLER_APPLY_BANDWIDTH_RULE_CLEARED(EventType.DOCKCONTROLLER_APPLY_BANDWIDTH_RULE, "cleared bandwidth rule"),
  DOCKCONTROLLER_APPLY_BANDWIDTH_RULE_APPLIED(EventType.DOCKCONTROLLER_APPLY_BANDWIDTH_RULE, "applied bandwidth rule {0}"),
  DOCKCONTROLLER_APPLY_RFID_CONFIGURATION_CLEARED(EventType.DOCKCONTROLLER_APPLY_RFID_CONFIGURATION, "cleared RFID Configuration"),
  DOCKCONTROLLER_APPLY_RFID_CONFIGURATION_APPLIED(EventType.DOCKCONTROLLER_APPLY_RFID_CONFIGURATION, "applied RFID configuration {0}"),
  /**
   * The downloaded-file templates here name the saved file in {0} and share no event type with
   * each other.
   */
  DOCKCONTROLLER_CONFIG_DOWNLOADED(EventType.DOCKCONTROLLER_CONFIG_DOWNLOADED, "Downloaded dock controller configuration binary as {0}"),
  DOCKCONTROLLER_CONFIGURE(EventType.DOCKCONTROLLER_CONFIGURE, "configured [{0}]"),
  DOCKCONTROLLER_CONNECT(EventType.DOCKCONTROLLER_CONNECT, "DockController {0} connected"),
  /**
   * Lower-case fragments such as "deleted", "restart" and "configured [...]" carry no subject, so
   * the controller they refer to is not in the message text.
   */
  DOCKCONTROLLER_DELETE(EventType.DOCKCONTROLLER_DELETE, "deleted"),
  DOCKCONTROLLER_DISCONNECT(EventType.DOCKCONTROLLER_DISCONNECT, "DockController {0} disconnected"),
  DOCKCONTROLLER_DOCK_CHANGE_REQUEST_DOWNLOADED(EventType.DOCKCONTROLLER_DOCK_CHANGE_REQUEST_DOWNLOADED, "Downloaded dock controller factory reset change request as {0}"),
  DOCKCONTROLLER_LOG_DOWNLOADED(EventType.DOCKCONTROLLER_LOG_DOWNLOADED, "Dock Controller: {0} logged in {1}"),
  DOCKCONTROLLER_RESTART(EventType.DOCKCONTROLLER_RESTART, "restart"),
  DOCKCONTROLLER_RTA_CONFIGURE(EventType.DOCKCONTROLLER_RTA_CONFIGURE, "configured RTA bootstrap [{0}]"),
  DOCKCONTROLLER_RTA_DISABLE(EventType.DOCKCONTROLLER_RTA_DISABLE, "disabled RTA"),

  /**
   * Seven values; the % after {3} and "bps" after {6} are literal. A plain {3} given a Double
   * shows at most three fraction digits, so 33.333333 prints as "33.333%", and a speed of 2500000
   * prints as "2,500,000bps".
   */
  DOWNLOAD_ABANDONED(EventType.DOWNLOAD_ABANDONED, "Video download abandoned: {0} (cause: {1}, transferred: {2} ({3}%), time: {4}, elapsed: {5}, speed: {6}bps)"),
  DOWNLOAD_CANCEL(EventType.DOWNLOAD_CANCEL, "Cancelling download"),
  DOWNLOAD_DEVICE_LOGS(EventType.DOWNLOAD_DEVICE_LOGS, "Download Device logs: {0}"),
  DOWNLOAD_FILE_DIGEST(EventType.DOWNLOAD_FILE_DIGEST, "Digest: {0}"),
  /**
   * Only the size uses {1,number,#}, so 1048576 prints as "1048576". The speed {4} is a plain
   * placeholder and gets locale grouping. The push and snapshot constants below file under the
   * same DOWNLOAD_FILE_DOWNLOADED type with fewer values.
   */
  DOWNLOAD_FILE_DOWNLOADED(EventType.DOWNLOAD_FILE_DOWNLOADED, "Video download complete: {0} (size: {1,number,#}, time: {2}, elapsed: {3}, speed: {4}bps)"),
  DOWNLOAD_DEVICE_AUX_FILE_PUSHED(EventType.DOWNLOAD_FILE_DOWNLOADED, "Device aux file push upload complete: {0} (size: {1,number,#})"),
  DOWNLOAD_VIDEO_FILE_PUSHED(EventType.DOWNLOAD_FILE_DOWNLOADED, "Video file push upload complete: {0} (size: {1,number,#})"),
  DOWNLOAD_FILE_DOWNLOADED_SNAPSHOT(EventType.DOWNLOAD_FILE_DOWNLOADED, "Snapshot {0} downloaded for video {1}"),
  DOWNLOAD_FILE_OFFLOAD_DEFAULTS_ADDED(EventType.DOWNLOAD_FILE_OFFLOAD_DEFAULTS_ADDED, "Assigned offload defaults: {0}"),
  /**
   * Takes the same five values in the same order as DOWNLOAD_FILE_DOWNLOADED and differs only in
   * how the size is parenthesised.
   */
  DOWNLOAD_FILE_DOWNLOADED_COMPLETE(EventType.DOWNLOAD_FILE_DOWNLOADED, "Video download complete: {0} ((size: {1,number,#}), time: {2}, elapsed: {3}, speed: {4}bps)"),
  /**
   * This form files under its own FORCED event type and adds a sixth value, {5}, naming who forced
   * the download.
   */
  DOWNLOAD_FILE_DOWNLOADED_FORCED(EventType.DOWNLOAD_FILE_DOWNLOADED_FORCED, "Forced video download complete: {0} (size: {1,number,#}, time: {2}, elapsed: {3}, speed: {4}bps, forced by: {5}"),
  DOWNLOAD_SYSTEM_LOG(EventType.DOWNLOAD_SYSTEM_LOG, "Download System logs: {0}"),
  EVIDENCE_COM_EVIDENCE_FAILED(EventType.EVIDENCE_COM_EVIDENCE_FAILED, "{0}"),
  EVIDENCE_COM_EVIDENCE_UPLOADED(EventType.EVIDENCE_COM_EVIDENCE_UPLOADED, "{0}"),
  /**
   * Anonymous-access templates come in pairs: the _USING_URL_FOR form appends one extra value
   * after the others. The failure pair goes from none to {0}, and the access pair from {0} to {0}
   * and {1}. Incident, password-reset and live-view access follow the same scheme.
   */
  EXPORT_ANON_ACCESS_DOWNLOAD_FAILED(EventType.EXPORT_ANON_ACCESS, "Download failed - share expired"),
  EXPORT_ANON_ACCESS_DOWNLOAD_FAILED_USING_URL_FOR(EventType.EXPORT_ANON_ACCESS, "Download failed - share expired (using URL for {0})"),
  EXPORT_ANON_ACCESS_VIA_SHARED_URL(EventType.EXPORT_ANON_ACCESS, "Accessing export {0} via shared URL"),
  EXPORT_ANON_ACCESS_VIA_SHARED_URL_USING_URL_FOR(EventType.EXPORT_ANON_ACCESS, "Accessing export {0} via shared URL (using URL for {1})"),
  /**
   * The share creation takes three values: {0} the share, {1} the expiry and {2} the path. Updated
   * takes the share and the changes, and delete takes the share only.
   */
  EXPORT_ANON_SHARE_CREATE(EventType.EXPORT_ANON_SHARE, "Create {0}: expires {1}, path:{2}"),
  EXPORT_ANON_SHARE_UPDATED(EventType.EXPORT_ANON_SHARE, "Updated {0}: Changed {1}"),
  EXPORT_ANON_SHARE_DELETE(EventType.EXPORT_ANON_SHARE, "Delete {0}"),
  /**
   * The backoff is a plain {0}, so a number of 1000 or more gains grouping. 3600 prints as "after
   * 3,600 second backoff".
   */
  EXPORT_AUTO_RETRY(EventType.EXPORT_AUTO_RETRY, "Automatic retry of failed export job after {0} second backoff"),
  EXPORT_AUTO_RETRY_LIMIT_REACHED(EventType.EXPORT_AUTO_RETRY_LIMIT_REACHED, "Automatic retry limit of {0} reached for failed job"),
  EXPORT_AWAITING_CONFIRMATION(EventType.EXPORT_AWAITING_CONFIRMATION, "Export generated; awaiting confirmation: {0}"),
  /**
   * Both completion wordings share EXPORT_COMPLETE. Use the CONFIRMATION_RECEIVED form when the
   * export followed the awaiting-confirmation step logged by the template above.
   */
  EXPORT_COMPLETE_CONFIRMATION_RECEIVED(EventType.EXPORT_COMPLETE, "Export complete (confirmation received): {0}"),
  EXPORT_COMPLETE(EventType.EXPORT_COMPLETE, "Export complete: {0}"),
  EXPORT_CREATE_AUTO(EventType.EXPORT_CREATE, "Auto create export job: {0} {1}"),
  /**
   * Three values, with the priority {2} placed before the literal word "priority".
   */
  EXPORT_CREATE_ADD_JOB(EventType.EXPORT_CREATE, "Add Export Job: {0} {1} at {2} priority"),
  EXPORT_DELETE(EventType.EXPORT_DELETE, "Delete: {0}"),
  EXPORT_DOWNLOAD_DIGEST(EventType.EXPORT_DOWNLOAD_DIGEST, "Download digest {0} {1}"),
  EXPORT_FAILED(EventType.EXPORT_FAILED, "Export Failed: {0}: {1}"),
  EXPORT_FILE_DIGEST(EventType.EXPORT_FILE_DIGEST, "File {0} digest: {1}"),
  EXPORT_PROFILE_ADD_ACCESS_CONTROL_LIST(EventType.EXPORT_PROFILE_ADD_ACCESS_CONTROL_LIST, "Added {0} to access control list for {1}"),
  EXPORT_PROFILE_DELETED(EventType.EXPORT_PROFILE_DELETED, "Deleted export profile \"{0}\""),
  EXPORT_PROFILE_EXPORTED(EventType.EXPORT_PROFILE_EXPORTED, "Export profile: {0} as {1}"),
  EXPORT_PROFILE_REMOVE_ACCESS_CONTROL_LIST(EventType.EXPORT_PROFILE_REMOVE_ACCESS_CONTROL_LIST, "Removed {0} from access control list for {1}"),
  /**
   * The recording templates all open with "Recording: {0} ({1})" except CREATED, which takes only
   * {0}. UPDATED adds the old and new state as {2} and {3} around a literal arrow.
   */
  EXPORT_RECORDING_ANNOTATIONS_UPDATED(EventType.EXPORT_RECORDING_ANNOTATIONS_UPDATED, "Recording: {0} ({1}) : {2}"),
  EXPORT_RECORDING_COMPLETED(EventType.EXPORT_RECORDING_COMPLETED, "Recording: {0} ({1})"),
  EXPORT_RECORDING_CREATED(EventType.EXPORT_RECORDING_CREATED, "Recording: {0}"),
  EXPORT_RECORDING_METADATA_UPDATED(EventType.EXPORT_RECORDING_METADATA_UPDATED, "Recording: {0} ({1}) : {2}"),
  EXPORT_RECORDING_UPDATED(EventType.EXPORT_RECORDING_UPDATED, "Recording: {0} ({1}) State: {2} -> {3}"),
  /**
   * Four constants share EXPORT_UPDATE. ACTION_UNKNOWN takes the action name as {0} and the detail
   * as {1}, while the others fix the verb and take only {0}.
   */
  EXPORT_UNDELETE(EventType.EXPORT_UPDATE, "Undelete: {0}"),
  EXPORT_UPDATE(EventType.EXPORT_UPDATE, "Update: {0}"),
  EXPORT_RETRY(EventType.EXPORT_UPDATE, "Retry: {0}"),
  EXPORT_ACTION_UNKNOWN(EventType.EXPORT_UPDATE, "{0}: {1}"),

  FILE_SPACE_CREATED(EventType.FILE_SPACE_CREATED, "{0} created"),
  /**
   * {1} is appended straight after "deleted", so any extra detail must start with its own space or
   * punctuation.
   */
  FILE_SPACE_DELETED(EventType.FILE_SPACE_DELETED, "{0} deleted{1}"),
  FILE_SPACE_UPDATED(EventType.FILE_SPACE_UPDATED, "{0} updated:{1}"),
  FILESPACE_KEY_EXPORT(EventType.FILESPACE_KEY_EXPORT, "Export key for filespace: {0}"),
  /**
   * Manual and automatic sharing share FOOTAGE_ADD_SHARE; only the leading word "Automatically"
   * distinguishes them.
   */
  FOOTAGE_ADD_SHARE(EventType.FOOTAGE_ADD_SHARE, "Shared video with {0}"),
  FOOTAGE_ADD_SHARE_AUTO(EventType.FOOTAGE_ADD_SHARE, "Automatically shared video with {0}"),
  /**
   * Three wordings share FOOTAGE_ADDED_TO_INCIDENT. The composed-clip form takes a project as {0},
   * while the other two take the video as {0} and the incident as {1}.
   */
  FOOTAGE_ADDED_TO_INCIDENT_COMPOSED_CLIP(EventType.FOOTAGE_ADDED_TO_INCIDENT, "Added composed clip for project {0}"),
  FOOTAGE_ADDED_TO_INCIDENT_REINSATETED(EventType.FOOTAGE_ADDED_TO_INCIDENT, "Video ({0}) in reinstated incident ({1})"),
  FOOTAGE_ADDED_TO_INCIDENT(EventType.FOOTAGE_ADDED_TO_INCIDENT, "Video ({0}) added to incident ({1})."),
  FOOTAGE_CHANGE_OWNER(EventType.FOOTAGE_CHANGE_OWNER, "Changed video owner to {0}"),
  /**
   * Four deletion wordings: the _REASON variants insert the reason as {0} and move the file to
   * {1}, so switching between a plain and a reason form also means shifting the arguments.
   */
  FOOTAGE_DELETE_VIDEO_FILE(EventType.FOOTAGE_DELETE, "Delete VideoFile entry, file={0}"),
  FOOTAGE_DELETE_DEVICE(EventType.FOOTAGE_DELETE, "Delete device file, file={0}"),
  FOOTAGE_DELETE_VIDEO_FILE_REASON(EventType.FOOTAGE_DELETE, "Delete VideoFile entry ({0}), file={1}"),
  FOOTAGE_DELETE_DEVICE_REASON(EventType.FOOTAGE_DELETE, "Delete {0} DeviceFile entry, file={1}"),
  FOOTAGE_DELETE_DUPLICATE(EventType.FOOTAGE_DELETE_DUPLICATE, "Deleting previously downloaded footage from device"),
  FOOTAGE_DELETION_REQUEST(EventType.FOOTAGE_DELETION_REQUEST, "Video file deletion requested: {0}."),
  FOOTAGE_DOWNLOAD(EventType.FOOTAGE_DOWNLOAD, "Download file"),
  FOOTAGE_DOWNLOAD_FOR_NVR(EventType.FOOTAGE_DOWNLOAD, "Download video file for nvr"),
  FOOTAGE_EDIT_DEVICE(EventType.FOOTAGE_EDIT_DEVICE, "Edited video device to {0} (was {1})"),
  /**
   * Four location edits are chosen by whether the new value is cleared and whether the old value
   * was a track. The clear forms take only the old value, and the edit forms take new {0} then old
   * {1}.
   */
  FOOTAGE_EDIT_LOCATION_CLEAR_TRACK(EventType.FOOTAGE_EDIT_LOCATION, "Clear location track of video (was track starting {0})"),
  FOOTAGE_EDIT_LOCATION_CLEAR(EventType.FOOTAGE_EDIT_LOCATION, "Clear location of video (was {0})"),
  FOOTAGE_EDIT_LOCATION_WAS_TRACK(EventType.FOOTAGE_EDIT_LOCATION, "Edit location of video to {0} (was track starting {1})"),
  FOOTAGE_EDIT_LOCATION(EventType.FOOTAGE_EDIT_LOCATION, "Edit location of video to {0} (was {1})"),
  FOOTAGE_EDIT_OPERATOR(EventType.FOOTAGE_EDIT_OPERATOR, "Edited video operator to {0} (was {1})"),
  FOOTAGE_EDIT_PROPERTIES(EventType.FOOTAGE_EDIT_PROPERTIES, "Edited video properties {0}"),
  FOOTAGE_EDIT_TIMESTAMPS(EventType.FOOTAGE_EDIT_TIMESTAMPS, "Edited video start time to {0} (was {1})"),
  FOOTAGE_EXPORTED(EventType.FOOTAGE_EXPORTED, "Exporting file {0}"),
  FOOTAGE_PLAY_VIDEO_DEMO_RTSP(EventType.FOOTAGE_PLAY, "Play video file (demo rtsp)"),
  FOOTAGE_PLAY_VIEW(EventType.FOOTAGE_PLAY, "View Video File"),
  FOOTAGE_PLAY_RTSP(EventType.FOOTAGE_PLAY, "Play video file (rtsp)"),
  FOOTAGE_PREPARE_ANNOTATION_CREATED(EventType.FOOTAGE_PREPARE_ANNOTATION, "Created a prepared annotation"),
  FOOTAGE_PREPARE_ANNOTATION_UPDATED(EventType.FOOTAGE_PREPARE_ANNOTATION, "Updated a prepared annotation"),
  /**
   * Takes the file as {0}. The constant that follows shares FOOTAGE_REINSTATE and appends its {1}
   * directly after the closing parenthesis.
   */
  FOOTAGE_REINSTATE_MANUALLY_UNDELTED(EventType.FOOTAGE_REINSTATE, "File {0} manually undeleted"),
  // 0 - what is being reinstated. 1 - deleted by
  FOOTAGE_REINSTATE(EventType.FOOTAGE_REINSTATE, "Reinstated video file ({0}){1}"),
  FOOTAGE_REMOVE_SHARE(EventType.FOOTAGE_REMOVE_SHARE, "Removed video share for {0}"),
  /**
   * Both removal wordings take the video {0} and incident {1}. VIDEO_REMOVED states the incident
   * itself was deleted.
   */
  FOOTAGE_REMOVED_FROM_INCIDENT_VIDEO_REMOVED(EventType.FOOTAGE_REMOVED_FROM_INCIDENT, "Video ({0}) was in deleted incident ({1})"),
  FOOTAGE_REMOVED_FROM_INCIDENT(EventType.FOOTAGE_REMOVED_FROM_INCIDENT, "Video ({0}) removed from incident ({1})."),
  FOOTAGE_RESTRICT(EventType.FOOTAGE_RESTRICT, "Marked video as restricted"),
  FOOTAGE_SCREENSHOT(EventType.FOOTAGE_SCREENSHOT, "Screen shot downloaded"),
  FOOTAGE_SCREENSHOT_FOR(EventType.FOOTAGE_SCREENSHOT, "Screen shot downloaded for {0}"),
  FOOTAGE_SET_LOCATION(EventType.FOOTAGE_SET_LOCATION, "Set location of video to {0}"),
  FOOTAGE_UNRESTRICT(EventType.FOOTAGE_UNRESTRICT, "Marked video as unrestricted"),
  FOOTAGE_UPLOADED(EventType.FOOTAGE_UPLOADED, "Uploaded file {0} from site {1}"),
  FOOTAGE_VIEW(EventType.FOOTAGE_VIEW, "View file"),

  /**
   * Grid templates each have their own event type. DISCONNECT places {0} and {1} after "because"
   * with only a space between them.
   */
  GRID_CORE_FORGET(EventType.GRID_CORE_FORGET, "Forgetting grid core {0}"),
  GRID_WORKER_CONNECT(EventType.GRID_WORKER_CONNECT, "Grid worker connected {0}"),
  GRID_WORKER_CONVERT_TO_CORE(EventType.GRID_WORKER_CONVERT_TO_CORE, "Converting grid worker {0} to a standby core node"),
  GRID_WORKER_DISCONNECT(EventType.GRID_WORKER_DISCONNECT, "Grid worker disconnected because {0} {1}"),
  GRID_WORKER_FORGET(EventType.GRID_WORKER_FORGET, "Forgetting grid worker {0}"),
  GRID_WORKER_LOGS_DOWNLOADED(EventType.GRID_WORKER_LOGS_DOWNLOADED, "Download logs for worker {0} as {1}"),

  /**
   * The exported-config constants are chosen by which lists exist: both lists use {1} and {2}, a
   * single list uses {1}, and SYSTEM takes only the file name. The doubled quotes print one single
   * quote each side of the name.
   */
  IMPORT_EXPORT_CONFIG_EXPORTED_REPLACABLE_AND_MERGABLE(EventType.IMPORT_EXPORT_CONFIG_EXPORTED, "Exported system config file ''{0}'' containing replaceable configurations: {1} and mergable configurations: {2}"),
  IMPORT_EXPORT_CONFIG_EXPORTED_REPLACABLE(EventType.IMPORT_EXPORT_CONFIG_EXPORTED, "Exported system config file ''{0}'' containing replaceable configurations: {1}"),
  IMPORT_EXPORT_CONFIG_EXPORTED_MERGABLE(EventType.IMPORT_EXPORT_CONFIG_EXPORTED, "Exported system config file ''{0}'' containing mergable configurations: {1}"),
  IMPORT_EXPORT_CONFIG_EXPORTED_SYSTEM(EventType.IMPORT_EXPORT_CONFIG_EXPORTED, "Exported system config file ''{0}'' containing"),
  /**
   * Replace and merge outcomes share IMPORT_EXPORT_CONFIG_IMPORTED; each takes the configuration
   * name as {0}, and the wording alone shows success or failure.
   */
  IMPORT_EXPORT_CONFIG_IMPORTED_REPLACED(EventType.IMPORT_EXPORT_CONFIG_IMPORTED, "Replaced {0} successfully."),
  IMPORT_EXPORT_CONFIG_IMPORTED_NOT_REPLACED(EventType.IMPORT_EXPORT_CONFIG_IMPORTED, "{0} could not be replaced."),
  IMPORT_EXPORT_CONFIG_IMPORTED_MERGED(EventType.IMPORT_EXPORT_CONFIG_IMPORTED, "Merged {0} successfully."),
  IMPORT_EXPORT_CONFIG_IMPORTED_NOT_MERGED(EventType.IMPORT_EXPORT_CONFIG_IMPORTED, "{0} could not be merged."),
  /**
   * The size uses {1,number,#}, so it prints without grouping separators.
   */
  IMPORT_FILE_IMPORTED(EventType.IMPORT_FILE_IMPORTED, "Video import complete: {0} (size: {1,number,#}"),

  IMPORT_PROFILE_DELETED(EventType.IMPORT_PROFILE_DELETED, "Deleted import profile \"{0}\""),
  IMPORT_PROFILE_EXPORTED(EventType.IMPORT_PROFILE_EXPORTED, "Export import profile: {0} as {1}"),

  /**
   * {1} follows {0} with no separator, so any extra text supplies its own spacing. The AUTO
   * variant takes only the recipient.
   */
  INCIDENT_ADD_SHARE(EventType.INCIDENT_ADD_SHARE, "Shared incident with {0}{1}"),
  INCIDENT_ADD_SHARE_AUTO(EventType.INCIDENT_ADD_SHARE, "Automatically shared incident with {0}"),

  INCIDENT_ANON_ACCESS_CUSTOM(EventType.INCIDENT_ANON_ACCESS, "Accessing custom incident {0} via shared URL"),
  INCIDENT_ANON_ACCESS_CUSTOM_USING_URL_FOR(EventType.INCIDENT_ANON_ACCESS, "Accessing custom incident {0} via shared URL (using URL for {1})"),
  INCIDENT_ANON_ACCESS(EventType.INCIDENT_ANON_ACCESS, "Accessing incident {0} via shared URL"),
  INCIDENT_ANON_ACCESS_USING_URL_FOR(EventType.INCIDENT_ANON_ACCESS, "Accessing incident {0} via shared URL (using URL for {1})"),

  /**
   * Takes three values, {0} share, {1} expiry and {2} path, like the export share creation above.
   */
  INCIDENT_ANON_SHARE_CREATE(EventType.INCIDENT_ANON_SHARE, "Create {0}: expires {1} , path:{2}"),
  INCIDENT_ANON_SHARE_UPDATE(EventType.INCIDENT_ANON_SHARE, "Updated {0}: Changed {1}"),
  INCIDENT_ANON_SHARE_DELETE(EventType.INCIDENT_ANON_SHARE, "Delete {0}"),

  INCIDENT_ATTACHMENT_ADD(EventType.INCIDENT_ATTACHMENT_ADD, "Added attachment {0}"),
  INCIDENT_ATTACHMENT_DELETE(EventType.INCIDENT_ATTACHMENT_DELETE, "Removed attachment {0}"),
  INCIDENT_ATTACHMENT_DOWNLOAD(EventType.INCIDENT_ATTACHMENT_DOWNLOAD, "Downloaded attachment {0}"),
  INCIDENT_ATTACHMENT_RESTORE(EventType.INCIDENT_ATTACHMENT_RESTORE, "Restored attachment {0}"),

  /**
   * INCIDENT_CHANGE_OWNER_VIDEO_AS_BULK files under FOOTAGE_CHANGE_OWNER despite its INCIDENT_
   * prefix, so a filter on incident owner changes will not find it. The two bulk wordings take no
   * arguments.
   */
  INCIDENT_CHANGE_OWNER(EventType.INCIDENT_CHANGE_OWNER, "Changed incident owner to {0}"),
  INCIDENT_CHANGE_OWNER_AS_BULK(EventType.INCIDENT_CHANGE_OWNER, "Changing incident owner as part of bulk reassign"),
  INCIDENT_CHANGE_OWNER_VIDEO_AS_BULK(EventType.FOOTAGE_CHANGE_OWNER, "Changing video owner as part of bulk reassign"),

  INCIDENT_CHILD_ADDED(EventType.INCIDENT_CHILD_ADDED, "Incident {0} added to incident ({1})."),
  INCIDENT_CHILD_REMOVED(EventType.INCIDENT_CHILD_REMOVED, "Incident {0} deleted from incident ({1})."),
  INCIDENT_CHILD_UPDATED(EventType.INCIDENT_CHILD_UPDATED, "Incident {0} updated in incident ({1})."),
  /**
   * Incident lifecycle templates put the incident in parentheses as {0} and append a free-form
   * detail after it. CREATE_CLONE inserts the source as {1} and moves the detail to {2}.
   */
  INCIDENT_COMMIT(EventType.INCIDENT_COMMIT, "Committed incident ({0}). {1}"),
  INCIDENT_CREATE(EventType.INCIDENT_CREATE, "Incident created ({0}). {1}"),
  INCIDENT_CREATE_CLONE(EventType.INCIDENT_CREATE_CLONE, "Incident ({0}) cloned from ({1}). {2}"),
  /**
   * Deletion picks REASON when a reason is given, filling {1}, and otherwise NO_REASON with fixed
   * "no reason" text.
   */
  INCIDENT_DELETE_REASON(EventType.INCIDENT_DELETE, "Deleted incident ({0}): {1}"),
  INCIDENT_DELETE_NO_REASON(EventType.INCIDENT_DELETE, "Deleted incident ({0}): no reason"),
  INCIDENT_DOWNLOADED(EventType.INCIDENT_DOWNLOADED, "Incident imported from device ({0}). {1}"),
  INCIDENT_EDIT(EventType.INCIDENT_EDIT, "Updated incident ({0}): {1}"),
  INCIDENT_IMPORT(EventType.INCIDENT_IMPORT, "Incident imported ({0}) {1}"),
  INCIDENT_REINSTATE(EventType.INCIDENT_REINSTATE, "Reinstated incident ({0})."),
  INCIDENT_REMOVE_SHARE(EventType.INCIDENT_REMOVE_SHARE, "Removed incident share for {0}"),
  INCIDENT_RESTRICT(EventType.INCIDENT_RESTRICT, "Marked video as restricted"),
  /**
   * Three saved-search wordings by what is present: name, category and filters use {0} to {2};
   * name and category use {0} and {1}; name and filters put the filters in {1}.
   */
  INCIDENT_SAVED_SEARCH_ADD_IN_CATEGORY_WITH_FILTER(EventType.INCIDENT_SAVED_SEARCH_ADD, "Saved incident search ''{0}'' in ''{1}'' with filters: [{2}]"),
  INCIDENT_SAVED_SEARCH_ADD_IN(EventType.INCIDENT_SAVED_SEARCH_ADD, "Saved incident search ''{0}'' in ''{1}''"),
  INCIDENT_SAVED_SEARCH_ADD_WITH_FILTERS(EventType.INCIDENT_SAVED_SEARCH_ADD, "Saved incident search ''{0}'' with filters: [{1}]"),
  INCIDENT_SAVED_SEARCH_DELETE(EventType.INCIDENT_SAVED_SEARCH_DELETE, "Deleted incident search ''{0}''"),
  INCIDENT_SAVED_SEARCH_EDIT(EventType.INCIDENT_SAVED_SEARCH_EDIT, "Modified incident search ''{0}'' [ {1}]"),
  INCIDENT_SEARCH_NO_FILTERS(EventType.INCIDENT_SEARCH, "Incident search: no filters"),
  INCIDENT_SEARCH_FILTERS(EventType.INCIDENT_SEARCH, "Incident search: {0}"),
  /**
   * The centre and site state changes use separate event types, and only the centre form takes a
   * value.
   */
  INCIDENT_STATE_CHANGE_FROM_CENTRE(EventType.INCIDENT_STATE_CHANGE_FROM_CENTRE, "incident is {0}"),
  INCIDENT_STATE_CHANGE_FROM_SITE(EventType.INCIDENT_STATE_CHANGE_FROM_SITE, "incident is local"),

  INCIDENT_UNRESTRICT(EventType.INCIDENT_UNRESTRICT, "Marked video as unrestricted"),
  INCIDENT_VIEW(EventType.INCIDENT_VIEW, "Incident viewed"),

  LICENCE_DELETE(EventType.LICENCE_DELETE, "Deleted licence {0}"),
  LICENCE_IMPORT(EventType.LICENCE_IMPORT, "Imported licence {0}"),

  /**
   * LOCALE_IMPORTED files under LOCALE_ADDED rather than its own type, so both default and
   * imported language files appear as additions.
   */
  LOCALE_ADDED(EventType.LOCALE_ADDED, "Adding default language file for locale {0}"),
  LOCALE_IMPORTED(EventType.LOCALE_ADDED, "Imported new language file for locale {0}"),
  LOCALE_DELETED(EventType.LOCALE_DELETED, "Deleted language file for locale {0}"),
  /**
   * {1} supplies the word that ends the sentence after "has been". The HELP_DELETED form fixes
   * that word and takes only the locale.
   */
  LOCALE_HELP_ADDED(EventType.LOCALE_HELP_ADDED, "Help file for the locale ''{0}'' has been {1}"),
  LOCALE_HELP_DELETED(EventType.LOCALE_HELP_DELETED, "Help file for the locale ''{0}'' has been deleted"),
  LOCALE_HELP_UPDATED(EventType.LOCALE_HELP_UPDATED, "Help file for the locale ''{0}'' has been {1}"),
  LOCALE_UPDATED(EventType.LOCALE_UPDATED, "Updated language file for locale {0}"),
  LOCALE_YAML_DOWNLOADED(EventType.LOCALE_YAML_DOWNLOADED, "Download Local Yaml: {0} as {1}"),

  //Login related
  LOGIN_INITIATED(EventType.LOGIN, "Login initiated by {0} user {1}"),
  /**
   * SSO login, restore and auto-provision file under LOGIN, while LOGIN_SSO_CREATED_USER files
   * under PSS_USER_ADD, so it reads as a user creation rather than a login.
   */
  LOGIN_SSO_LOGIN(EventType.LOGIN, "SSO Login for user {0}"),
  LOGIN_SSO_RESTORED_USER(EventType.LOGIN, "Recreated previously deleted SSO user : {0}"),
  LOGIN_SSO_AUTO_PROVISIONED_USER(EventType.LOGIN, "Auto-provisioned new SSO user : {0}"),
  LOGIN_SSO_CREATED_USER(EventType.PSS_USER_ADD, "Created new SSO user : {0}"),
  LOGIN_CERT_LOGIN(EventType.LOGIN, "Client Cert Login for user {0}"),
  /**
   * Each RTSP_ constant repeats the text of its LOGIN or LOGIN_FAILED counterpart under an RTSP
   * event type. Changing one wording without its twin makes the two streams differ.
   */
  LOGIN_FOR_USER_TFA(EventType.LOGIN, "Login for user {0} with TFA"),
  RTSP_LOGIN_FOR_USER_TFA(EventType.RTSP_LOGIN, "Login for user {0} with TFA"),
  LOGIN_CENTRAL_MANAGER_AUTO(EventType.LOGIN, "Auto site login via central manager"),
  LOGIN(EventType.LOGIN, "{0}"),
  LOGIN_FOR_USER(EventType.LOGIN, "Login for user {0}"),
  LOGIN_BY_EMAIL_FOR_USER(EventType.LOGIN, "login by email for user {0}"),
  RTSP_LOGIN_FOR_USER(EventType.RTSP_LOGIN, "Login for user {0}"),
  LOGIN_BY_EMAIL_SSO_FOR_USER(EventType.LOGIN, "SSO login by email for user {0}"),
  LOGIN_BY_EMAIL_TFA_FOR_USER(EventType.LOGIN, "Login by email with TFA for user {0}"),
  /**
   * Four values: {0} the kind of URL, {1} the user, {2} the expiry and {3} the path. The
   * self-service URL constants below take the same four in the same order.
   */
  LOGIN_BY_EMAIL(EventType.LOGIN_BY_EMAIL, "Create {0} url for {1}: expires {2}, path: {3}"),
  /**
   * Doubled quotes wrap {0}. LOGIN_FAILED_FQN_UNABLE_TO_MATCH_USERNAME and
   * LOGIN_FAILED_USERNAME_NO_MATCH have identical text and event type, so entries from the two
   * cannot be told apart once formatted.
   */
  LOGIN_FAILED_NO_PERMISSION(EventType.LOGIN_FAILED, "No permission for ''{0}'' user: {1}"),
  LOGIN_FAILED_FQN_UNABLE_TO_MATCH_USERNAME(EventType.LOGIN_FAILED, "Unable to match ''{0}'' to a username"),
  LOGIN_FAILED_FQN_UNABLE_TO_MATCH_AUTH_ID(EventType.LOGIN_FAILED, "Unable to match ''{0}'' to an authentication id"),
  LOGIN_FAILED_PASSTHROUGH_NO_PERMISSION(EventType.LOGIN_FAILED, "Passthrough user does not have permissions to login : {0}"),
  LOGIN_FAILED_USERNAME_NO_MATCH(EventType.LOGIN_FAILED, "Unable to match ''{0}'' to a username"),
  LOGIN_FAILED_USER_NO_PERMISSION(EventType.LOGIN_FAILED, "User does not have permissions to login : {0}"),
  RTSP_LOGIN_FAILED_USER_NO_PERMISSION(EventType.RTSP_LOGIN_FAILED, "User does not have permissions to login : {0}"),
  LOGIN_FAILED_PASSWORD_CHANGE_REQUIRED(EventType.LOGIN_FAILED, "Password change is required (too old): {0}"),
  RTSP_LOGIN_FAILED_PASSWORD_CHANGE_REQUIRED(EventType.RTSP_LOGIN_FAILED, "Password change is required (too old): {0}"),
  LOGIN_FAILED_TEMP_PASSWORD_MUST_CHANGE(EventType.LOGIN_FAILED, "Temporary password must be changed: {0}"),
  RTSP_LOGIN_FAILED_TEMP_PASSWORD_MUST_CHANGE(EventType.RTSP_LOGIN_FAILED, "Temporary password must be changed: {0}"),
  LOGIN_FAILED_CANNOT_AUTH(EventType.LOGIN_FAILED, "Cannot authenticate user: {0}"),
  RTSP_LOGIN_FAILED_CANNOT_AUTH(EventType.RTSP_LOGIN_FAILED, "Cannot authenticate user: {0}"),
  LOGIN_FAILED_USER_LOCKED(EventType.LOGIN_FAILED, "User account is locked: {0}"),
  RTSP_LOGIN_FAILED_USER_LOCKED(EventType.RTSP_LOGIN_FAILED, "User account is locked: {0}"),
  LOGIN_FAILED_NO_AUTH_TEMP_PASSWORD_EXPIRED(EventType.LOGIN_FAILED, "Cannot authenticate user; temporary password expired: {0}"),
  RTSP_LOGIN_FAILED_NO_AUTH_TEMP_PASSWORD_EXPIRED(EventType.RTSP_LOGIN_FAILED, "Cannot authenticate user; temporary password expired: {0}"),
  LOGIN_FAILED_BAD_2FA(EventType.LOGIN_FAILED, "Bad two factor authentication code: {0}"),
  RTSP_LOGIN_FAILED_BAD_2FA(EventType.RTSP_LOGIN_FAILED, "Bad two factor authentication code: {0}"),
  /**
   * LOGOFF and LOG_OUT share one event type and differ only in wording; both take the user as {0}.
   */
  LOGOFF(EventType.LOGOFF, "Logoff for user {0}"),
  LOG_OUT(EventType.LOGOFF, "Log out for user {0}"),

  METADATA_UPLOADED(EventType.METADATA_UPLOADED, "Uploaded metadata from site {0} {1}"),
  MOBILE_DEVICE_PROVISIONED(EventType.MOBILE_DEVICE_PROVISIONED, "Provisioned mobile app on {0} ({1})"),

  /**
   * Email and SMS failures take three values: notification kind, user, then address or number. The
   * service-unavailable forms take one value, and the HTTP form takes only the kind.
   */
  NOTIFICATION_FAILED_EMAIL(EventType.NOTIFICATION_FAILED, "Failed to send {0} notification by email: User {1}, Email {2}"),
  NOTIFICATION_FAILED_EMAIL_SRV_UNAVAILABLE(EventType.NOTIFICATION_FAILED, "Unable to send message. Email Service not available to user {0}"),
  NOTIFICATION_FAILED_SMS(EventType.NOTIFICATION_FAILED, "Failed to send {0} notification by SMS: User {1}, Mobile {2}"),
  NOTIFICATION_FAILED_SMS_SRV_UNAVAILABLE(EventType.NOTIFICATION_FAILED, "Unable to send message. SMS Service not available: {0}"),
  NOTIFICATION_FAILED_HTTP(EventType.NOTIFICATION_FAILED, "Failed to send {0} notification by http."),

  /**
   * The sent-notification templates mirror the failure ones. The email test form drops the user,
   * so the address moves to {1}.
   */
  NOTIFICATION_SENT_EMAIL(EventType.NOTIFICATION_SENT, "Sent {0} notification by email: User {1}, Email {2}"),
  NOTIFICATION_SENT_EMAIL_TEST(EventType.NOTIFICATION_SENT, "Sent {0} notification by email: Email {1}"),
  NOTIFICATION_SENT_SMS(EventType.NOTIFICATION_SENT, "Sent {0} notification by SMS: User {1}, Mobile {2}"),
  NOTIFICATION_SENT_HTTP(EventType.NOTIFICATION_SENT, "Sent {0} notification by http: {1}"),

  /**
   * Role templates share PSS_ROLE_UPDATE for general updates and for manual and automatic
   * permission changes. {0} is the role in literal double quotes and {1} the change.
   */
  PSS_ROLE_ADD(EventType.PSS_ROLE_ADD, "\"{0}\" created"),
  PSS_ROLE_DELETE(EventType.PSS_ROLE_DELETE, "\"{0}\" deleted"),
  PSS_ROLE_EXPORT(EventType.PSS_ROLE_EXPORT, "Exporting Role: {0} as {1}"),
  PSS_ROLE_UPDATE(EventType.PSS_ROLE_UPDATE, "\"{0}\" updated: {1}"),
  PSS_ROLE_UPDATE_PERMISSION_ADDED(EventType.PSS_ROLE_UPDATE, "\"{0}\" permission added: {1}"),
  PSS_ROLE_UPDATE_PERMISSION_REMOVED(EventType.PSS_ROLE_UPDATE, "\"{0}\" permission removed: {1}"),
  PSS_ROLE_UPDATE_PERMISSION_ADDED_AUTO(EventType.PSS_ROLE_UPDATE, "\"{0}\" permission auto added: {1}"),
  PSS_ROLE_UPDATE_PERMISSION_REMOVED_AUTO(EventType.PSS_ROLE_UPDATE, "\"{0}\" permission auto removed: {1}"),

  /**
   * Both reset failures take one value: an existing user for NOT_ENABLED and an address for
   * UNREGISTERED_ADDR.
   */
  PSS_USER_PASSWORD_RESET_FAILED_NOT_ENABLED(EventType.PSS_USER_PASSWORD_RESET_FAILED, "Password reset failed for {0} which is not an ENABLED user."),
  PSS_USER_PASSWORD_RESET_FAILED_UNREGISTERED_ADDR(EventType.PSS_USER_PASSWORD_RESET_FAILED, "Attempted password reset of unregistered address : {0}"),

  /**
   * The two URL-creation constants take the same four values as LOGIN_BY_EMAIL but file under
   * separate self-service event types.
   */
  PSS_USER_SELF_SERVICE_CREATE_URL_CREATED(EventType.PSS_USER_SELF_SERVICE_CREATE_URL_CREATED, "Create {0} url for {1}: expires {2}, path:{3}"),
  PSS_USER_SELF_SERVICE_CREATION_FAILED_EMAIL_NOT_MATCH_PROFILE(EventType.PSS_USER_SELF_SERVICE_CREATION_FAILED, "Email ''{0}'' does not match ''{1}'' configured profiles"),
  PSS_USER_SELF_SERVICE_CREATION_FAILED_ADDR_EXISTS(EventType.PSS_USER_SELF_SERVICE_CREATION_FAILED, "Attempt to register existing user with address {0}"),
  PSS_USER_SELF_SERVICE_PASSWORD_RESET(EventType.PSS_USER_SELF_SERVICE_PASSWORD_RESET, "Reset password for {0} )"),
  PSS_USER_SELF_SERVICE_RESET_URL_CREATED(EventType.PSS_USER_SELF_SERVICE_RESET_URL_CREATED, "Create {0} url for {1}: expires {2}, path:{3}"),
  PSS_USER_SELF_SERVICE_USER_CREATED(EventType.PSS_USER_SELF_SERVICE_USER_CREATED, "Created user {0} )"),

  /**
   * The success form takes start, end and the resulting REID. The two failure forms share one
   * event type, with the REASON variant adding {2} after a colon.
   */
  RATF_CREATE_EVENT(EventType.RATF_CREATE_EVENT, "Successful RATF Create request with start time {0}, end time {1} and resulting REID {2}"),
  RATF_CREATE_EVENT_FAIL(EventType.RATF_CREATE_EVENT_FAIL, "Unsuccessful RATF Create request with start time {0} and end time {1}"),
  RATF_CREATE_EVENT_FAIL_REASON(EventType.RATF_CREATE_EVENT_FAIL, "Unsuccessful RATF Create request with start time {0} and end time {1}: {2}"),

  RECORDED_FILE(EventType.RECORDED_FILE, "Recorded live file: {0}"),

  /**
   * Bookmark entries share RECORDER_BOOKMARK and take the bookmark as {0}; both patterns end in a
   * literal space.
   */
  RECORDER_BOOKMARK_UNKNOWN_EVENT(EventType.RECORDER_BOOKMARK, "Bookmark {0} : Unknown event "),
  RECORDER_BOOKMARK_DELETED(EventType.RECORDER_BOOKMARK, "Bookmark {0} deleted "),

  /**
   * Button press and release are fixed texts under one RECORDER_EVENT type. Only the dock-status
   * and livestreaming forms below take values.
   */
  RECORDER_EVENT_BACKLIGHT_BTN_PRESSED(EventType.RECORDER_EVENT, "Backlight button pressed"),
  RECORDER_EVENT_BACKLIGHT_BTN_RELEASED(EventType.RECORDER_EVENT, "Backlight button released"),
  RECORDER_EVENT_SELECT_BTN_PRESSED(EventType.RECORDER_EVENT, "Select button pressed"),
  RECORDER_EVENT_SELECT_BTN_RELEASED(EventType.RECORDER_EVENT, "Select button released"),
  RECORDER_EVENT_RECORD_BTN_PRESSED(EventType.RECORDER_EVENT, "Record button pressed"),
  RECORDER_EVENT_RECORD_BTN_RELEASED(EventType.RECORDER_EVENT, "Record button released"),
  RECORDER_EVENT_POWER_BTN_PRESSED(EventType.RECORDER_EVENT, "Power button pressed"),
  RECORDER_EVENT_POWER_BTN_RELEASED(EventType.RECORDER_EVENT, "Power button released"),
  RECORDER_EVENT_DOCK_STATUS_CHANGED(EventType.RECORDER_EVENT, "Dock status changed to {0}."),
  RECORDER_EVENT_LIVESTREAMING(EventType.RECORDER_EVENT, "Livestreaming to {0} in state {1} "),

  /**
   * START and STOP have identical text and differ only in event type. {1} follows {0} with no
   * separator.
   */
  RECORDER_USER_START(EventType.RECORDER_USER_START, "Recording status is {0}{1}"),
  RECORDER_USER_STOP(EventType.RECORDER_USER_STOP, "Recording status is {0}{1}"),

  /**
   * Three values, with the size in {2,number,#}, so 1048576 prints as "1048576".
   */
  RECOVERED_DEVICE_DATA(EventType.RECOVERED_DEVICE_DATA, "recovery id={0} filename={1} (size: {2,number,#})"),

  /**
   * {0} is the username and {1} the playback signature, joined by literal labels.
   */
  REDACTION_PLAYBACK_WATERMARK_SUPPRESSED(EventType.REDACTION_PLAYBACK_WATERMARK_SUPPRESSED, "Username: {0}, playback signature: {1}"),
  REDACTION_PROJECT_COMPOSITION(EventType.REDACTION_PROJECT_COMPOSITION, "Created composition clip for project {0} ({1})"),
  REDACTION_PROJECT_CREATE(EventType.REDACTION_PROJECT_CREATE, "Created project {0} on local VM"),
  /**
   * Two deletion wordings share REDACTION_PROJECT_DELETE and say where the project was removed.
   * The two failure constants share one failure type: the first adds the reason as {1}, and the
   * downstream form takes only the project.
   */
  REDACTION_PROJECT_DELETE_ON_REDACTION_SRV(EventType.REDACTION_PROJECT_DELETE, "Deleted redaction project {0} on redaction server"),
  REDACTION_PROJECT_DELETE_ON_LOCAL_VM(EventType.REDACTION_PROJECT_DELETE, "Deleted project {0} on local VM"),
  REDACTION_PROJECT_DELETE_FAILED(EventType.REDACTION_PROJECT_DELETE_FAILED, "Failed to delete project {0} on redaction server: {1}"),
  REDACTION_DOWN_STREAM_PROJECT_DELETE_FAILED(EventType.REDACTION_PROJECT_DELETE_FAILED, "Failed to delete downstream project {0} as Calipsa server details not configured"),

  REDACTION_PROJECT_EXPORT_DELETE(EventType.REDACTION_PROJECT_EXPORT_DELETE, "Deleted redaction render ({0}) for project {1} on redaction server"),
  REDACTION_PROJECT_EXPORT_DELETE_FAILED(EventType.REDACTION_PROJECT_EXPORT_DELETE_FAILED, "Failed to delete render ({0}) for project {1} on redaction server: {2}"),
  /**
   * {1} and {2} are joined by a literal dot. ("P1", "clip", "mp4") gives "Created redacted clip
   * for project P1 : clip.mp4".
   */
  REDACTION_PROJECT_RENDER(EventType.REDACTION_PROJECT_RENDER, "Created redacted clip for project {0} : {1}.{2}"),
  REDACTION_PROJECT_SEARCH_NO_FILTERS(EventType.REDACTION_PROJECT_SEARCH, "Redaction project search: no filters"),
  REDACTION_PROJECT_SEARCH_FILTERS(EventType.REDACTION_PROJECT_SEARCH, "Redaction project search: {0}"),

  REDIRECT_SYSTEM_CONFIGURATION_UPDATED(EventType.REDIRECT_SYSTEM_CONFIGURATION_UPDATED, "{0}"),

  /**
   * Three report-creation wordings share REPORT_CREATE: job only, job with fixed "filter: none",
   * or job with the filter as {1}.
   */
  REPORT_CREATE_ADD_JOB(EventType.REPORT_CREATE, "Add Report Job: {0}"),
  REPORT_CREATE_NO_FILTER(EventType.REPORT_CREATE, "Add Report Job: {0}; filter: none"),
  REPORT_CREATE_FILTER(EventType.REPORT_CREATE, "Add Report Job: {0}; filter: {1}"),
  REPORT_DELETE(EventType.REPORT_DELETE, "Report {0} deleted"),
  REPORT_DOWNLOAD(EventType.REPORT_DOWNLOAD, "Download Report Job: {0}"),
  REPORT_FINISHED(EventType.REPORT_FINISHED, "Report {0} {1}"),
  REPORT_RETRY(EventType.REPORT_RETRY, "Retry Report Job: {0}"),

  /**
   * Elevation start takes the user and role. The end form takes only the user, and the failure
   * forms reuse the shared login failure texts under ROLE_ELEVATION_FAILED.
   */
  ROLE_ELEVATION(EventType.ROLE_ELEVATION, "User {0} has elevated to {1} role."),
  ROLE_ELEVATION_ENDED(EventType.ROLE_ELEVATION, "User {0} ended role elevation"),
  ROLE_ELEVATION_FAILED_CANNOT_AUTH(EventType.ROLE_ELEVATION_FAILED, "Cannot authenticate user: {0}"),
  ROLE_ELEVATION_FAILED_ACCOUNT_LOCKED(EventType.ROLE_ELEVATION_FAILED, "User account is locked: {0}"),
  ROLE_ELEVATION_FAILED_TEMP_PASSWORD_EXPIRED(EventType.ROLE_ELEVATION_FAILED, "Cannot authenticate user; temporary password expired: {0}"),
  ROLE_ELEVATION_FAILED_BAD_2FA(EventType.ROLE_ELEVATION_FAILED, "Bad two factor authentication code: {0}"),

  /**
   * Both succeed under RTSP_LOGIN with fixed text, unlike the user-specific RTSP logins above that
   * name the user.
   */
  RTSP_LOGIN_GLOBAL_STREAMING(EventType.RTSP_LOGIN, "RTSP login succeeded with global streaming credentials"),
  RTSP_LOGIN_EXTRA_AUTH(EventType.RTSP_LOGIN, "RTSP login succeeded (extra auth)"),

  SCHEDULED_REPORT_CREATE(EventType.SCHEDULED_REPORT_CREATE, "Added scheduled report"),
  SCHEDULED_REPORT_DELETE(EventType.SCHEDULED_REPORT_DELETE, "Deleting scheduled report"),

  SELF_SERVICE_PASSWORD_RESET_ACCESS_USER_REGISTRATION(EventType.SELF_SERVICE_PASSWORD_RESET_ACCESS, "Accessing password reset for user registration : ''{0}''"),
  SELF_SERVICE_PASSWORD_RESET_ACCESS_USER_REGISTRATION_USING_URL_FOR(EventType.SELF_SERVICE_PASSWORD_RESET_ACCESS, "Accessing password reset for user registration : ''{0}'' (using URL for {1})"),
  SELF_SERVICE_PASSWORD_RESET_ACCESS(EventType.SELF_SERVICE_PASSWORD_RESET_ACCESS, "Accessing password reset for user {0}"),
  SELF_SERVICE_PASSWORD_RESET_ACCESS_USING_URL_FOR(EventType.SELF_SERVICE_PASSWORD_RESET_ACCESS, "Accessing password reset for user {0} (using URL for {1})"),

  SILO_CREATE(EventType.SILO_CREATE, "\"{0}\" created"),
  SILO_DELETE(EventType.SILO_DELETE, "\"{0}\" deleted"),
  SILO_UPDATE(EventType.SILO_UPDATE, "\"{0}\" updated:{1}"),

  SITE_DELETE(EventType.SITE_DELETE, "{0}"),
  /**
   * Each certificate template prints its number as #{0,number,#} without grouping. The _FOR_SITE
   * device form and the application and signing forms add a trailing {3} after the signer.
   */
  SITE_VMCA_CERTIFICATE_CREATED(EventType.SITE_VMCA_CERTIFICATE_CREATED, "Site VMCA certificate #{0,number,#} for site {1} ({2}) signed by VMCA {3}"),
  VMA_DEVICE_CLIENT_CERT_CREATED(EventType.VMA_CLIENT_CERTIFICATE_CREATED, "Device Client certificate #{0,number,#} for {1} signed by VMACA {2}"),
  VMA_DEVICE_CLIENT_CERT_CREATED_FOR_SITE(EventType.VMA_CLIENT_CERTIFICATE_CREATED, "Device Client certificate #{0,number,#} for {1} signed by VMACA {2} {3}"),
  VMA_APP_CLIENT_CERT_CREATED(EventType.VMA_CLIENT_CERTIFICATE_CREATED, "Application Client certificate #{0,number,#} for {1} signed by VMACA {2} {3}"),
  VMA_APP_CLIENT_CERT_DELETED(EventType.VMA_CLIENT_CERTIFICATE_DELETED, "Deleting Application Client certificate #{0,number,#} for {1} signed by VMACA {2} {3}"),
  VMA_SITE_SIGNING_CERT_CREATED(EventType.VMA_SIGNING_CERTIFICATE_CREATED, "VMA signing certificate #{0,number,#} for {1} signed by VMACA {2} {3}"),

  /**
   * Reset, create and update of a theme resource all file under THEME_RESOURCE_UPDATE; export has
   * its own type further down.
   */
  THEME_RESOURCE_RESET(EventType.THEME_RESOURCE_UPDATE, "\"{0}\" reset"),
  THEME_RESOURCE_CREATED(EventType.THEME_RESOURCE_UPDATE, "\"{0}\" created."),
  THEME_RESOURCE_UPDATED(EventType.THEME_RESOURCE_UPDATE, "\"{0}\" updated"),
  TIMEZONE_SETTINGS_UPDATED(EventType.TIMEZONE_SETTINGS_UPDATED, "System time zone changed from {0} to {1}"),

  VDS_ACCESS_SITE_WEB(EventType.VDS_ACCESS_SITE_WEB, "Accessing website for site {0}"),
  /**
   * Fixed text under VDS_SITE_UPDATE, with no placeholder for the site or rule.
   */
  VDS_SITE_UPDATE(EventType.VDS_SITE_UPDATE, "Cleared bandwidth rule (rule deleted)"),

  VEHICLE_CLEAR_SERIAL(EventType.VEHICLE_CLEAR_SERIAL, "Cleared vehicle serial number"),
  /**
   * Configure and the two create forms below all read "default owner {0}". Only the event type and
   * the trailing RETRY word on the retry form separate them.
   */
  VEHICLE_CONFIGURE(EventType.VEHICLE_CONFIGURE, "default owner {0}"),
  VEHICLE_NETWORK_PROFILE_DELETED(EventType.VEHICLE_NETWORK_PROFILE_DELETED, "Deleted vehicle network profile \"{0}\""),
  VEHICLE_NETWORK_PROFILE_EXPORTED(EventType.VEHICLE_NETWORK_PROFILE_EXPORTED, "Export vehicle network profile {0} as {1}"),

  VIDEO_FAILS_QUALITY_TEST(EventType.VIDEO_FAILS_QUALITY_TEST, "{0}"),
  /**
   * Playback pairs a REASON form taking {0} with a fixed NO_REASON form, both under
   * VIDEO_PLAY_REASON.
   */
  VIDEO_PLAY_REASON(EventType.VIDEO_PLAY_REASON, "Playback enabled {0}"),
  VIDEO_PLAY_NO_REASON(EventType.VIDEO_PLAY_REASON, "Playback enabled"),
  VIDEO_SEARCH_NO_FILTERS(EventType.VIDEO_SEARCH, "Video search: no filters"),
  VIDEO_SEARCH_FILTERS(EventType.VIDEO_SEARCH, "Video search: {0}"),
  /**
   * Three constants share the failure type: one fixed text for a signature that could not be
   * fetched, and one pass-through "{0}". Success is pass-through under its own type.
   */
  VIDEO_SIGNATURE_CHECK_FAILURE_FAILED_TO_RETRIVE(EventType.VIDEO_SIGNATURE_CHECK_FAILURE, "Failed to retrieve signature from device"),
  VIDEO_SIGNATURE_CHECK_FAILURE(EventType.VIDEO_SIGNATURE_CHECK_FAILURE, "{0}"),
  VIDEO_SIGNATURE_CHECK_SUCCESS(EventType.VIDEO_SIGNATURE_CHECK_SUCCESS, "{0}"),
  VIDEO_UPDATE_TRANSFORM(EventType.VIDEO_UPDATE_TRANSFORM, "Changing video transform"),

  /**
   * Auto-created certificates use fixed text, and manual creation, deletion and trust-root import
   * name the certificate. The chained-certificate form takes a count, which gets grouping as a
   * plain {0}.
   */
  VM_CERT_CREATED_AUTO(EventType.VM_CERT_CREATED_AUTO, "Created VMCA certificate for site, signed by CVM"),
  VM_CERT_CREATED_MANUAL(EventType.VM_CERT_CREATED_MANUAL, "Created VMCA certificate {0}"),
  VM_CERT_DELETED(EventType.VM_CERT_DELETED, "Deleted VMCA certificate {0}"),
  VM_CERT_IMPORTED(EventType.VM_CERT_IMPORTED, "Imported VMCA trust root {0}"),
  VM_CERT_IMPORTED_WITH_PRV_KEY(EventType.VM_CERT_IMPORTED, "Imported VMCA with private key"),
  VM_CERT_IMPORTED_WITH_PRV_KEY_AND_CHAINED_CERT(EventType.VM_CERT_IMPORTED, "Imported VMCA with private key and {0} chained certificates"),

  /**
   * Eight wordings share WEB_SERVER_UPDATED. The two four-value forms give the new DN, old DN, new
   * expiry and old expiry in that order, and the decode-failure form wraps {0} in brackets.
   */
  WEB_SERVER_UPDATED_CLIENT_CERT_REMOVED(EventType.WEB_SERVER_UPDATED, "Client SSL certificate removed"),
  WEB_SERVER_UPDATED_CLIENT_CERT_ADDED(EventType.WEB_SERVER_UPDATED, "Client SSL certificate added: {0}"),
  WEB_SERVER_UPDATED_NEW(EventType.WEB_SERVER_UPDATED, "new DN= {0} , old DN= {1} , new expiry= {2} , old expiry= {3}"),
  WEB_SERVER_UPDATED_FAILED_DECODE_PKCS12(EventType.WEB_SERVER_UPDATED, "unknown, failed to decode pkcs12 [{0}]"),
  WEB_SERVER_UPDATED_SERVER_CERT_REMOVED(EventType.WEB_SERVER_UPDATED, "Web server SSL certificate removed"),
  WEB_SERVER_UPDATED_SERVER_CERT_ADDED(EventType.WEB_SERVER_UPDATED, "Web server SSL certificate added : unknown, no certificates in file"),
  WEB_SERVER_UPDATED_CERT_ADDED(EventType.WEB_SERVER_UPDATED, "Web server SSL certificate added : DN={0}, expiry= {1}"),
  WEB_SERVER_UPDATED_CERT_UPDATED(EventType.WEB_SERVER_UPDATED, "Web server SSL certificate updated: new DN={0}, old DN={1}, new expiry= {2}, old expiry= {3}"),

  WIFI_PROFILE_DELETED(EventType.WIFI_PROFILE_DELETED, "Deleted WiFi profile \"{0}\""),
  WIFI_PROFILE_EXPORTED(EventType.WIFI_PROFILE_EXPORTED, "Export WiFi profile {0} as {1}"),

  /**
   * Live location access files under LIVE_VIEW_ANON_ACCESS, so it is counted with live-view
   * access. Each pair uses the _USING_URL_FOR scheme with {1} added.
   */
  LIVE_VIEW_ANON_ACCESS(EventType.LIVE_VIEW_ANON_ACCESS, "Accessing live view for device {0} via shared URL"),
  LIVE_VIEW_ANON_ACCESS_USING_URL_FOR(EventType.LIVE_VIEW_ANON_ACCESS, "Accessing live view for device {0} via shared URL (using URL for {1})"),
  LIVE_LOCATION_ANON_ACCESS(EventType.LIVE_VIEW_ANON_ACCESS, "Accessing live location for device {0} via shared URL"),
  LIVE_LOCATION_ANON_ACCESS_USING_URL_FOR(EventType.LIVE_VIEW_ANON_ACCESS, "Accessing live location for device {0} via shared URL (using URL for {1})"),

  VEHICLE_CREATE(EventType.VEHICLE_CREATE, "default owner {0}"),
  VEHICLE_CREATE_RETRY(EventType.VEHICLE_CREATE, "default owner {0} RETRY"),
  /**
   * These four are pass-through "{0}" templates, one per verification or trusted-timestamp event
   * type.
   */
  FOOTAGE_VERIFIED(EventType.FOOTAGE_VERIFIED, "{0}"),
  FOOTAGE_VERIFICATION_FAILED(EventType.FOOTAGE_VERIFICATION_FAILED, "{0}"),
  FOOTAGE_TRUSTED_TIMESTAMP_VERIFIED(EventType.FOOTAGE_TRUSTED_TIMESTAMP_VERIFIED, "{0}"),
  FOOTAGE_TRUSTED_TIMESTAMP_FAILED(EventType.FOOTAGE_TRUSTED_TIMESTAMP_FAILED, "{0}"),
  /**
   * Audit language-file templates take the locale. ENABLED adds the new enabled value as {1}, and
   * YAML_DOWNLOADED adds the file name.
   */
  AUDIT_LOCALE_ADDED(EventType.AUDIT_LOCALE_ADDED, "Imported new audit language file for locale {0}"),
  AUDIT_LOCALE_DELETED(EventType.AUDIT_LOCALE_DELETED, "Deleted audit language file for locale {0}"),
  AUDIT_LOCALE_UPDATED(EventType.AUDIT_LOCALE_UPDATED, "Updated audit language file for locale {0}"),
  AUDIT_LOCALE_ENABLED(EventType.AUDIT_LOCALE_ENABLED, "Updated audit language pack for locale {0}, enabled column set to {1}"),
  AUDIT_LOCALE_YAML_DOWNLOADED(EventType.AUDIT_LOCALE_YAML_DOWNLOADED, "Audit language file for locale {0} was downloaded as {1}"),
  /**
   * {0} is the HTTP method and {1} the accessing user.
   */
  NOMINATED_API_KEY(EventType.NOMINATED_API_KEY, "HTTP method: {0}, User accessing: {1}"),

  /**
   * Each lock reason has a group and a user form under PSS_USER_GROUP_UPDATE and PSS_USER_UPDATE,
   * and only the group forms end in a space. Update both forms when changing one.
   */
  PSS_USER_GROUP_UPDATE_ACCOUNT_LOCKED_TOO_MANY_ATTEMPTS(EventType.PSS_USER_GROUP_UPDATE, "User account was locked - too many failed login attempts: {0} "),
  PSS_USER_UPDATE_ACCOUNT_LOCKED_TOO_MANY_ATTEMPTS(EventType.PSS_USER_UPDATE, "User account was locked - too many failed login attempts: {0}"),
  PSS_USER_GROUP_UPDATE_ACCOUNT_LOCKED_TMP_PSWD_EXPIRED(EventType.PSS_USER_GROUP_UPDATE, "User account was locked - temporary password expired: {0} "),
  PSS_USER_UPDATE_ACCOUNT_LOCKED_TMP_PSWD_EXPIRED(EventType.PSS_USER_UPDATE, "User account was locked - temporary password expired: {0}"),
  /**
   * The suspended-account text is shared by four event types: login, RTSP login, password change
   * and role elevation.
   */
  LOGIN_FAILED_ACCOUNT_SUSPENDED(EventType.LOGIN_FAILED,"User account is suspended: {0}"),
  RTSP_LOGIN_FAILED_ACCOUNT_SUSPENDED(EventType.RTSP_LOGIN_FAILED,"User account is suspended: {0}"),
  CHANGE_PASSWORD_FAILED_ACCOUNT_SUSPENDED(EventType.CHANGE_PASSWORD_FAILED,"User account is suspended: {0}"),
  ROLE_ELEVATION_FAILED_ACCOUNT_SUSPENDED(EventType.ROLE_ELEVATION_FAILED, "User account is suspended: {0}"),
  /**
   * Every template from here to VM_CERT_DOWNLOADED reads "File downloaded: {0}". Only the event
   * type shows what was downloaded, so a constant added to this block needs a distinct event type
   * to be found.
   */
  VEHICLE_CONFIG_DOWNLOAD(EventType.VEHICLE_CONFIG_DOWNLOAD, "File downloaded: {0}"),
  DEVICE_CONFIG_DOWNLOAD(EventType.DEVICE_CONFIG_DOWNLOAD, "File downloaded: {0}"),

  GRID_CORE_LOGS_DOWNLOADED(EventType.GRID_CORE_LOGS_DOWNLOADED, "Download logs for standby core {0} as {1}"),
  CUSTOM_FIELD_XML_EXPORTED(EventType.CUSTOM_FIELD_XML_EXPORTED, "File downloaded: {0}"),
  MACHINE_INFO_DOWNLOADED(EventType.MACHINE_INFO_DOWNLOADED, "File downloaded: {0}"),
  SSL_CA_CERT_DOWNLOADED(EventType.SSL_CA_CERT_DOWNLOADED, "File downloaded: {0}"),
  PLATFORM_CHANGE_RESULTS_DOWNLOADED(EventType.PLATFORM_CHANGE_RESULTS_DOWNLOADED, "File downloaded: {0}"),
  USERS_SIMPLE_EXPORTED(EventType.USERS_SIMPLE_EXPORTED, "File downloaded: {0}"),
  CUSTOM_REPORT_SCHEDULE_EXPORTED(EventType.CUSTOM_REPORT_SCHEDULE_EXPORTED, "File downloaded: {0}"),
  SELF_SERVICE_SETTINGS_EXPORT(EventType.SELF_SERVICE_SETTINGS_EXPORT, "File downloaded: {0}"),
  DELETION_POLICY_DOWNLOADED(EventType.DELETION_POLICY_DOWNLOADED, "File downloaded: {0}"),
  STREAMING_SERVER_CONFIG_EXPORT(EventType.STREAMING_SERVER_CONFIG_EXPORT, "File downloaded: {0}"),
  USER_IMPORT_LOG_DOWNLOAD(EventType.USER_IMPORT_LOG_DOWNLOAD, "File downloaded: {0}"),
  ENCRYPTED_RECOVERY_DOWNLOADED(EventType.ENCRYPTED_RECOVERY_DOWNLOADED, "File downloaded: {0}"),
  THEME_RESOURCE_EXPORTED(EventType.THEME_RESOURCE_EXPORTED, "File downloaded: {0}"),
  TRUSTED_TIMESTAMP_CERT_DOWNLOADED(EventType.TRUSTED_TIMESTAMP_CERT_DOWNLOADED, "File downloaded: {0}"),
  USB_TRANSFER_ECMS_CONFIG_DOWNLOAD(EventType.USB_TRANSFER_ECMS_CONFIG_DOWNLOAD, "File downloaded: {0}"),
  USB_TRANSFER_AGENT_CONFIG_DOWNLOAD(EventType.USB_TRANSFER_AGENT_CONFIG_DOWNLOAD, "File downloaded: {0}"),
  VIDEO_SIGNATURE_DOWNLOADED(EventType.VIDEO_SIGNATURE_DOWNLOADED, "File downloaded: {0}"),
  VM_CERT_DOWNLOADED(EventType.VM_CERT_DOWNLOADED, "File downloaded: {0}"),

  /**
   * Escalation start and stop use separate event types and fixed text.
   */
  DEVICE_ESCALATION_STARTED(EventType.DEVICE_ESCALATION_STARTED, "Device operator has started escalation"),
  DEVICE_ESCALATION_STOPPED(EventType.DEVICE_ESCALATION_STOPPED, "Device operator has stopped escalation"),

  /**
   * GoLive audio follows the live-view pattern: DEVICE and USER are fixed, and EXTRA names the
   * initiator as {0}. In the dropped forms the reason is {0} for DEVICE and USER but {1} for
   * EXTRA.
   */
  GOLIVE_AUDIO_STARTED_DEVICE(EventType.GOLIVE_AUDIO_STARTED, "Device GoLive audio started"),
  GOLIVE_AUDIO_STARTED_USER(EventType.GOLIVE_AUDIO_STARTED, "User GoLive audio started"),
  GOLIVE_AUDIO_STARTED_EXTRA(EventType.GOLIVE_AUDIO_STARTED, "{0} GoLive audio started"),
  GOLIVE_AUDIO_ENDED_DEVICE(EventType.GOLIVE_AUDIO_ENDED, "Device GoLive audio stopped"),
  GOLIVE_AUDIO_ENDED_USER(EventType.GOLIVE_AUDIO_ENDED, "User GoLive audio stopped"),
  GOLIVE_AUDIO_ENDED_EXTRA(EventType.GOLIVE_AUDIO_ENDED, "{0} GoLive audio stopped"),
  GOLIVE_AUDIO_FAILED_DEVICE(EventType.GOLIVE_AUDIO_FAILED, "Device GoLive audio dropped: {0}"),
  GOLIVE_AUDIO_FAILED_USER(EventType.GOLIVE_AUDIO_FAILED, "User GoLive audio dropped: {0}"),
  GOLIVE_AUDIO_FAILED_EXTRA(EventType.GOLIVE_AUDIO_FAILED, "{0} GoLive audio dropped: {1}"),

  AUROR_EXPORT_COMPLETED(EventType.AUROR_EXPORT_COMPLETED, "Auror export completed : ID {0} : AppUrl : {1}"),

  /**
   * Trust anchor import and delete take the certificate {0}, the detail {1} in parentheses and the
   * signer {2}. The download forms take only {0}, and server and client anchors use separate event
   * types.
   */
  SERVER_TRUST_ANCHOR_IMPORT(EventType.SERVER_TRUST_ANCHOR_IMPORT, "Server trust anchor certificate {0} ({1}) signed by {2} imported"),
  SERVER_TRUST_ANCHOR_DELETE(EventType.SERVER_TRUST_ANCHOR_DELETE, "Server trust anchor certificate {0} ({1}) signed by {2} deleted"),
  SERVER_TRUST_ANCHOR_DOWNLOAD(EventType.SERVER_TRUST_ANCHOR_DOWNLOAD, "Server trust anchor certificate {0} downloaded"),
  CLIENT_TRUST_ANCHOR_IMPORT(EventType.CLIENT_TRUST_ANCHOR_IMPORT, "Client trust anchor certificate {0} ({1}) signed by {2} imported"),
  CLIENT_TRUST_ANCHOR_DELETE(EventType.CLIENT_TRUST_ANCHOR_DELETE, "Client trust anchor certificate {0} ({1}) signed by {2} deleted"),
  CLIENT_TRUST_ANCHOR_DOWNLOAD(EventType.CLIENT_TRUST_ANCHOR_DOWNLOAD, "Client trust anchor certificate {0} downloaded"),
  DEVICE_MAINTENANCE_REQUIRED(EventType.DEVICE_MAINTENANCE_REQUIRED, "Device maintenance required : {0}"),

  /**
   * Import names the certificate by thumbprint and subject, while deletion takes only the
   * thumbprint.
   */
  TRUSTED_TIMESTAMP_CERT_IMPORTED(EventType.TRUSTED_TIMESTAMP_CERT_IMPORTED, "Trusted timestamp certificate imported, thumbprint: {0}, subject: {1}"),
  TRUSTED_TIMESTAMP_CERT_DELETED(EventType.TRUSTED_TIMESTAMP_CERT_DELETED, "Trusted timestamp certificate deleted, thumbprint: {0}"),
  RFID_SCAN_FAILED(EventType.RFID_SCAN_FAILED, "{0}"),

  /**
   * Both constants have identical text and both file under PSS_USER_ADD, so the output does not
   * show whether a user or a group was created.
   */
  PSS_CERT_USER_ADD(EventType.PSS_USER_ADD, "Created new Client Cert user : {0}"),
  PSS_CERT_USER_GROUP_ADD(EventType.PSS_USER_ADD, "Created new Client Cert user : {0}"),
  /**
   * User and group variants sit in pairs under PSS_USER_UPDATE and PSS_USER_GROUP_UPDATE. The
   * removal forms take the member as {0} and the deleted role, group or silo as {1}.
   */
  PSS_USER_GROUP_DELETE(EventType.PSS_USER_GROUP_DELETE, "{0} deleted"),
  PSS_USER_DELETE(EventType.PSS_USER_DELETE, "{0} deleted"),
  PSS_USER_GROUP_UPDATE_REMOVED_FROM_DELETED_ROLE(EventType.PSS_USER_GROUP_UPDATE, "{0} removed from deleted role {1}"),
  PSS_USER_UPDATE_REMOVED_FROM_DELETED_ROLE(EventType.PSS_USER_UPDATE, "{0} removed from deleted role {1}"),
  PSS_USER_GROUP_UPDATE_REMOVED_FROM_DELETED_GROUP(EventType.PSS_USER_GROUP_UPDATE, "{0} removed from deleted {1}"),
  PSS_USER_UPDATE_REMOVED_FROM_DELETED_GROUP(EventType.PSS_USER_UPDATE, "{0} removed from deleted {1}"),
  PSS_USER_GROUP_UPDATE_REMOVED_FROM_DELETED_SILO(EventType.PSS_USER_GROUP_UPDATE, "{0} removed from deleted silo \"{1}\""),
  PSS_USER_UPDATE_REMOVED_FROM_DELETED_SILO(EventType.PSS_USER_UPDATE, "{0} removed from deleted silo \"{1}\""),
  PSS_USER_GROUP_PASSWORD_HASH_UPDATED(EventType.PSS_USER_GROUP_UPDATE, "{0} updated: passwordHashUpdated: true"),
  PSS_USER_PASSWORD_HASH_UPDATED(EventType.PSS_USER_UPDATE, "{0} updated: passwordHashUpdated: true"),
  PSS_USER_GROUP_UPDATE_SENDING_PASSWORD_CHANGE_TO_CENTRAL_VM(EventType.PSS_USER_GROUP_UPDATE, "{0} sending password change to central video manager"),
  PSS_USER_UPDATE_SENDING_PASSWORD_CHANGE_TO_CENTRAL_VM(EventType.PSS_USER_UPDATE, "{0} sending password change to central video manager"),
  PSS_USER_UPDATE_USERNAME(EventType.PSS_USER_UPDATE, "{0} updated: {1}"),
  PSS_USER_GROUP_UPDATE_USERNAME(EventType.PSS_USER_GROUP_UPDATE, "{0} updated: {1}"),
  /**
   * The touch-assign family shares TOUCH_ASSIGN_NO_SUITABLE_DEVICES, and each _WITH_DEVICES_BUSY
   * form adds the busy count first, shifting the others by one. With args (2, 3, "D7", 45, 60) the
   * partial-charge busy form prints "No devices available. Docked device summary: 2 busy, 3
   * charging. Best device: D7 charging (45 mins). Required charge: 60 mins."
   */
  TOUCH_ASSIGN_FAILED_NO_DEVICES_DOCKED(EventType.TOUCH_ASSIGN_NO_SUITABLE_DEVICES, "No devices available."),
  TOUCH_ASSIGN_FAILED_ALL_DEVICES_BUSY(EventType.TOUCH_ASSIGN_NO_SUITABLE_DEVICES, "No devices available. Docked device summary: {0} busy."),
  // 0 docked devices busy, 1 docked devices charging, 2 best device id, 3 best device charge level, 4 charge level required
  TOUCH_ASSIGN_FAILED_NO_SUITABLE_DEVICES_IN_DOCK_BEST_DEVICE_PARTIALLY_CHARGED_WITH_DEVICES_BUSY(EventType.TOUCH_ASSIGN_NO_SUITABLE_DEVICES,
    "No devices available. Docked device summary: {0} busy, {1} charging. Best device: {2} charging ({3} mins). Required charge: {4} mins."),
  // 0 docked devices charging, 1 best device id, 2 best device charge level, 3 charge level required
  TOUCH_ASSIGN_FAILED_NO_SUITABLE_DEVICES_IN_DOCK_BEST_DEVICE_PARTIALLY_CHARGED(EventType.TOUCH_ASSIGN_NO_SUITABLE_DEVICES,
    "No devices available. Docked device summary: {0} charging. Best device: {1} charging ({2} mins). Required charge: {3} mins."),
  // 0 docked devices busy, 1 docked devices charging, 2 best device id
  TOUCH_ASSIGN_FAILED_NO_SUITABLE_DEVICES_IN_DOCK_BEST_DEVICE_REQUIRING_FULL_CHARGE_WITH_DEVICES_BUSY(EventType.TOUCH_ASSIGN_NO_SUITABLE_DEVICES,
    "No devices available. Docked device summary: {0} busy, {1} charging. Best device: {2} charging. Required charge: full."),
  // 0 docked devices charging, 1 best device id
  TOUCH_ASSIGN_FAILED_NO_SUITABLE_DEVICES_IN_DOCK_BEST_DEVICE_REQUIRING_FULL_CHARGE(EventType.TOUCH_ASSIGN_NO_SUITABLE_DEVICES,
    "No devices available. Docked device summary: {0} charging. Best device: {1} charging. Required charge: full."),
  /**
   * {0} lists the devices the QR code was generated for.
   */
  VEHICLE_CONFIG_QR_CODE_GENERATED(EventType.VEHICLE_CONFIG_QR_CODE_GENERATED, "Generated QR code for devices: {0}"),
  /**
   * These transfer templates put the transfer ID at {0} with no tracking ID, so the recipient is
   * {1} and the error {2}, one index lower than the three-value transfer templates above.
   */
  JUSTIZBOX_EXPORT_COMPLETED(EventType.JUSTIZBOX_EXPORT_COMPLETED, "Transfer ID - {0} : Export complete"),
  JUSTIZBOX_SEND_EMAIL_FAILED(EventType.JUSTIZBOX_SEND_EMAIL_FAILED, "Transfer ID - {0} : Failed to send email to {1} : {2}"),
  JUSTIZBOX_SENT_EMAIL(EventType.JUSTIZBOX_SENT_EMAIL, "Transfer ID - {0} : Sent email to {1}"),
  /**
   * The final constant ends with a semicolon, which must stay after whichever constant is last for
   * the fields and methods below to compile.
   */
  PSS_USER_ANALYTICS_TRACKING_ID_SEARCH(EventType.PSS_USER_ANALYTICS_TRACKING_ID_SEARCH, "User search by analytics tracking UUID: {0}");
  
  /**
   * Set once by the constructor; several constants share one value here.
   */
  private final AuditEntry.EventType eventType;
  /**
   * The MessageFormat pattern for this constant; any literal apostrophe added to it must be
   * written as two single quotes.
   */
  private final String templateText;

  /**
   * Java calls this once per constant when the enum class initialises, and it cannot be called
   * from anywhere else. Neither value is checked, so a null passed here would reach the getters as
   * is.
   */
  AuditTemplateType(EventType eventType, String templateText) {
    this.eventType = eventType;
    this.templateText = templateText;
  }

  /**
   * Returns the category the entry files under; several constants can return the same value.
   */
  public EventType getEventType() {
    return eventType;
  }

  /**
   * Returns the raw pattern with its placeholders unfilled. In MessageFormat, an index with no
   * matching argument stays in the output as literal text, such as "{1}".
   */
  public String getTemplateText() {
    return templateText;
  }
}
