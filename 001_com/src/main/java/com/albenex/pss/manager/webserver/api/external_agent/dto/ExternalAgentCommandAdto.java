/*
 * Models external agent commands in one mutable class whose fields form the union of every
 * command's payload. Each static factory starts from an empty instance, sets type and only the
 * fields that command needs, and leaves the rest null, so code reading a command should look only
 * at the fields that belong to its type. CommandType pairs each type with a fixed
 * retryOnDisconnect flag. toString turns a command into a short log line whose shape depends on
 * type, and the two private helpers supply the WebRTC camera and microphone text.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.logic.dockcontroller.DockControllerBasConfiguration;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerConfiguration;
import com.albenex.pss.manager.model.AgentConfiguration;
import com.albenex.pss.manager.model.VmaSecurityConfig;
import com.albenex.pss.manager.rfid.adto.RfidReaderConfigAdto;
import com.albenex.pss.manager.rfid.adto.RfidState;
import com.albenex.pss.manager.webserver.api.dto.DockControllerSettingsAdto;
import com.albenex.pss.util.StringUtil;

import java.util.Date;
import java.util.List;

public class ExternalAgentCommandAdto {

    /**
     * No factory sets id, so it stays 0 until a caller assigns it; it leads every toString line
     * except NULL CMD and the default case.
     */
    public int id;

    public CommandType type;

    /**
     * Set from the first argument of most factories; UpdateRfidState, RateLimit and SetRfidConfig
     * leave it null.
     */
    public String did;

    /**
     * Shared by Upload, Delete, SaveObject, GetFileSignature and FileUploadComplete.
     */
    public String file;

    /**
     * Only Upload sets it, and it may be null, in which case toString drops the :element part.
     */
    public String element;

    /**
     * Set by both Upload and UploadLogs.
     */
    public String url;

    /**
     * Upload boxes its long argument into this field; every other factory leaves it null.
     */
    public Long offset;

    /**
     * Only SaveObject fills it, with any object; SAVE_OBJECT has no toString case, so it is never
     * logged.
     */
    public Object aux_obj;

    /**
     * Only Assign sets it, and toString prints it after user=.
     */
    public ExternalAgentDeviceMetadataAdto metadata;

    public Boolean touchAssigning;

    public Boolean downloaded;

    /**
     * Only UpdateRfidState sets it, and that factory sets no did.
     */
    public RfidState rfidState;

    public String upgradeImageId;

    public DeviceConfigurationAdto deviceConfiguration;

    public RateLimitAdto rate;

    /**
     * Filled by ConfigureDockController and also by TestConnection, which puts only connection
     * settings in it.
     */
    public DockControllerConfiguration dcConfig;

    /**
     * Only WsStreamConnect sets this pair, fixing the delay at 1 and passing its timeoutSecs
     * through as retry_timeout_s.
     */
    public Integer retry_delay_s;   // seconds between retry attempts

    public Integer retry_timeout_s;  // amount of time to continue retrying before concluding that a command has failed

    /**
     * uri, camera and mic are set only by WsStreamConnect; camera and mic may be null and then
     * print as - in toString.
     */
    public String uri;

    public String camera;

    public String mic;

    /**
     * Only RecordControl sets it; toString does not print it.
     */
    public String auditInfo;

    public RfidReaderConfigAdto rfidConfig;

    /**
     * keySpec and purpose are set together by GenerateCertificate, but only purpose appears in
     * toString.
     */
    public GenerateKeySpecAdto keySpec;

    public GenerateCertificatePurpose purpose;

    public Boolean enable;  // used by setFipsMode()

    public DockControllerBasConfiguration dcBasConfig;

    public DockControllerSettingsAdto dcSettings;

    /**
     * Each WebRTC factory creates a new instance here, so two commands never share one.
     */
    public WebRtcCommandAdto webRtc;

    /**
     * Shares its name with the RatfCreate factory, which is the only code that fills it.
     */
    public RatfCreateCommandAdto RatfCreate;

    /**
     * Only FactoryReset sets it, from eSimDeletionRequired; toString leaves it out.
     */
    public Boolean deleteESim;

    /**
     * Only VmaEnroll sets it; toString leaves it out.
     */
    public String pem;

    public VmaSecurityConfig.VmaSecurityMode mode;

    /**
     * Leaves type null, so an instance made here prints as NULL CMD until type is assigned.
     */
    public ExternalAgentCommandAdto() {
    }

    /**
     * Each constant fixes its retryOnDisconnect flag at declaration, for example ASSIGN true and
     * UPLOAD false; within this class only the accessor reads it.
     */
    public enum CommandType {
        GET_DEVICE_CONFIGURATION(true),
        UPDATE_DEVICE_CONFIGURATION(true),
        UPLOAD(false),
        DELETE_FILE(false),
        DEVICE_IDLE(true),
        SAVE_OBJECT(true),
        ASSIGN(true),
        UNASSIGN(true),
        UPDATE_RFID_STATE(true),
        UPGRADE_FIRMWARE(false),
        RESTART(false),
        UPLOAD_LOGS(true),
        FACTORY_RESET(false),
        RATE_LIMIT(false),
        SET_DC_CONFIG(false),
        WS_STREAM_CONNECT(false),
        REC_CTL_START(true),
        REC_CTL_STOP(true),
        SET_RFID_CONFIG(false),
        GENERATE_CERTIFICATE(false),
        GET_FILE_SIGNATURE(false),
        GET_CERTIFICATES(true),
        FILE_UPLOAD_COMPLETE(true),
        SET_FIPS_MODE(false),
        GET_STATE_CAPTURE(false),
        SET_DC_BAS_CONFIG(false),
        DC_DISABLE_BAS(false),
        SET_DC_SETTINGS(false),
        WEB_RTC_INITIATE(false),
        WEB_RTC_SDP_ANSWER(false),
        WEB_RTC_STOP(false),
        GET_RATF_INTERVALS(false),
        RATF_CREATE(false),
        VMA_ENROLL(false),
        VMA_SET_SECURITY_MODE(false),
        CONNECTION_INFO_UPDATED(false),
        TEST_CONNECTION(false);

        /**
         * Set once per constant by the enum constructor and never changed afterwards.
         */
        private final boolean retryOnDisconnect;

        CommandType(boolean retryOnDisconnect) {
            this.retryOnDisconnect = retryOnDisconnect;
        }

        public boolean retryOnDisconnect() {
            return retryOnDisconnect;
        }
    }

    public static ExternalAgentCommandAdto GetDeviceConfiguration(String did) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.GET_DEVICE_CONFIGURATION;
        command.did = did;
        return command;
    }

    public static ExternalAgentCommandAdto UpdateDeviceConfiguration(String did, DeviceConfigurationAdto changes) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.UPDATE_DEVICE_CONFIGURATION;
        command.did = did;
        command.deviceConfiguration = changes;
        return command;
    }

    /**
     * Boxes offset with Long.valueOf; element may be null. Example: Upload("d1", "a.mp4", null,
     * "u", 0) with id 7 logs as 7 upload d1/a.mp4@0 -> u.
     */
    public static ExternalAgentCommandAdto Upload(String did, String file, String element, String url, long offset) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.UPLOAD;
        command.did = did;
        command.file = file;
        command.element = element;
        command.url = url;
        command.offset = Long.valueOf(offset);
        return command;
    }

    /**
     * downloaded is autoboxed into the Boolean field, so a DELETE_FILE command made here always
     * carries a non-null value.
     */
    public static ExternalAgentCommandAdto Delete(String did, String file, boolean downloaded) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.DELETE_FILE;
        command.did = did;
        command.file = file;
        command.downloaded = downloaded;
        return command;
    }

    /**
     * touchAssigning is autoboxed, so it is never null for an ASSIGN command made here.
     */
    public static ExternalAgentCommandAdto Assign(String did, ExternalAgentDeviceMetadataAdto metadata, boolean touchAssigning) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.ASSIGN;
        command.did = did;
        command.metadata = metadata;
        command.touchAssigning = touchAssigning;
        return command;
    }

    public static ExternalAgentCommandAdto Unassign(String did) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.UNASSIGN;
        command.did = did;
        return command;
    }

    /**
     * Builds a command with no did; its log line shows only the RfidState.
     */
    public static ExternalAgentCommandAdto UpdateRfidState(RfidState state) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.UPDATE_RFID_STATE;
        command.rfidState = state;
        return command;
    }

    public static ExternalAgentCommandAdto DeviceIdle(String did) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.DEVICE_IDLE;
        command.did = did;
        return command;
    }

    public static ExternalAgentCommandAdto SaveObject(String did, String file, Object aux_obj) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.SAVE_OBJECT;
        command.did = did;
        command.file = file;
        command.aux_obj = aux_obj;
        return command;
    }

    public static ExternalAgentCommandAdto UpgradeFirmware(String did, String imageId) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.UPGRADE_FIRMWARE;
        command.did = did;
        command.upgradeImageId = imageId;
        return command;
    }

    public static ExternalAgentCommandAdto ConfigureDockController(String did, DockControllerConfiguration config) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.SET_DC_CONFIG;
        command.did = did;
        command.dcConfig = config;
        return command;
    }

    public static ExternalAgentCommandAdto Restart(String did) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.RESTART;
        command.did = did;
        return command;
    }

    public static ExternalAgentCommandAdto UploadLogs(String did, String url) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.UPLOAD_LOGS;
        command.did = did;
        command.url = url;
        return command;
    }

    /**
     * The flag is stored in deleteESim but does not appear in the log line.
     */
    public static ExternalAgentCommandAdto FactoryReset(String did, boolean eSimDeletionRequired) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.FACTORY_RESET;
        command.did = did;
        command.deleteESim = eSimDeletionRequired;
        return command;
    }

    /**
     * A null kilobits chooses RateLimitAdto.disable() and any other value RateLimitAdto.kbit with
     * the unboxed number, so rate is never null for RATE_LIMIT and toString can read rate.enable
     * without a check.
     */
    public static ExternalAgentCommandAdto RateLimit(Long kilobits) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.RATE_LIMIT;
        command.rate = kilobits == null ? RateLimitAdto.disable() : RateLimitAdto.kbit(kilobits.longValue());
        return command;
    }

    /**
     * Example: WsStreamConnect("d1", "u", 30, "cam", null) gives retry_delay_s 1 and
     * retry_timeout_s 30, and with id 4 logs as 4 ws-stream-connect d1 u 30 cam -.
     */
    public static ExternalAgentCommandAdto WsStreamConnect(String did, String uri, int timeoutSecs, String camera, String mic) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.WS_STREAM_CONNECT;
        command.did = did;
        command.retry_delay_s = 1;
        command.retry_timeout_s = timeoutSecs;
        command.uri = uri;
        command.camera = camera;
        command.mic = mic;
        return command;
    }

    /**
     * One factory serves both recording commands: start true picks REC_CTL_START, false picks
     * REC_CTL_STOP.
     */
    public static ExternalAgentCommandAdto RecordControl(String did, boolean start, String auditInfo) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = start ? CommandType.REC_CTL_START : CommandType.REC_CTL_STOP;
        command.did = did;
        command.auditInfo = auditInfo;
        return command;
    }

    /**
     * Sets no did; the log line carries only id and set-rfid-config.
     */
    public static ExternalAgentCommandAdto SetRfidConfig(RfidReaderConfigAdto config) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.SET_RFID_CONFIG;
        command.rfidConfig = config;
        return command;
    }

    /**
     * purpose is logged but keySpec is not.
     */
    public static ExternalAgentCommandAdto GenerateCertificate(String did, GenerateCertificatePurpose purpose, GenerateKeySpecAdto keySpec) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.GENERATE_CERTIFICATE;
        command.did = did;
        command.purpose = purpose;
        command.keySpec = keySpec;
        return command;
    }

    public static ExternalAgentCommandAdto GetFileSignature(String did, String filename) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.GET_FILE_SIGNATURE;
        command.did = did;
        command.file = filename;
        return command;
    }

    public static ExternalAgentCommandAdto GetCertificates(String did) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.GET_CERTIFICATES;
        command.did = did;
        return command;
    }

    public static ExternalAgentCommandAdto FileUploadComplete(String did, String filename) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.FILE_UPLOAD_COMPLETE;
        command.did = did;
        command.file = filename;
        return command;
    }

    /**
     * enable is autoboxed, so toString prints true or false, never null.
     */
    public static ExternalAgentCommandAdto SetFipsMode(String did, boolean enable) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.SET_FIPS_MODE;
        command.did = did;
        command.enable = enable;
        return command;
    }

    public static ExternalAgentCommandAdto GetStateCapture(String did) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.GET_STATE_CAPTURE;
        command.did = did;
        return command;
    }

    public static ExternalAgentCommandAdto ConfigureDockControllerBasConfig(String did, DockControllerBasConfiguration config) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.SET_DC_BAS_CONFIG;
        command.did = did;
        command.dcBasConfig = config;
        return command;
    }

    public static ExternalAgentCommandAdto ConfigureDockControllerSettings(String did, DockControllerSettingsAdto settings) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.SET_DC_SETTINGS;
        command.did = did;
        command.dcSettings = settings;
        return command;
    }

    public static ExternalAgentCommandAdto DockControllerDisableBas(String did) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.DC_DISABLE_BAS;
        command.did = did;
        return command;
    }

    /**
     * GET_RATF_INTERVALS has no toString case, so it logs as its bare type name.
     */
    public static ExternalAgentCommandAdto RatfIntervals(String did) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.GET_RATF_INTERVALS;
        command.did = did;
        return command;
    }

    /**
     * Sets camera and microphones but no sdpAnswer; toString labels this type web-rtc-get-offer.
     */
    public static ExternalAgentCommandAdto WebRtcInitiate(String did, String cameraName, List<String> micNames) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.WEB_RTC_INITIATE;
        command.did = did;
        command.webRtc = new WebRtcCommandAdto();
        command.webRtc.cameraName = cameraName;
        command.webRtc.micNames = micNames;
        return command;
    }

    /**
     * The only WebRTC factory that fills sdpAnswer; the answer itself is not logged.
     */
    public static ExternalAgentCommandAdto WebRtcSdpAnswer(String did, String sdpAnswer, String cameraName, List<String> micNames) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.WEB_RTC_SDP_ANSWER;
        command.did = did;
        command.webRtc = new WebRtcCommandAdto();
        command.webRtc.sdpAnswer = sdpAnswer;
        command.webRtc.cameraName = cameraName;
        command.webRtc.micNames = micNames;
        return command;
    }

    public static ExternalAgentCommandAdto WebRtcStop(String did, String cameraName, List<String> micNames) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.WEB_RTC_STOP;
        command.did = did;
        command.webRtc = new WebRtcCommandAdto();
        command.webRtc.cameraName = cameraName;
        command.webRtc.micNames = micNames;
        return command;
    }

    /**
     * Wraps the given start and end in a new RatfCreateCommandAdto; RATF_CREATE falls to
     * toString's default case, so neither date is logged.
     */
    public static ExternalAgentCommandAdto RatfCreate(String did, Date start, Date end) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.RATF_CREATE;
        command.did = did;
        command.RatfCreate = new RatfCreateCommandAdto();
        command.RatfCreate.start = start;
        command.RatfCreate.end = end;
        return command;
    }

    public static ExternalAgentCommandAdto VmaEnroll(String did, String pemData) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.VMA_ENROLL;
        command.did = did;
        command.pem = pemData;
        return command;
    }

    public static ExternalAgentCommandAdto VmaSetSecurityMode(String did, VmaSecurityConfig.VmaSecurityMode securityMode) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.VMA_SET_SECURITY_MODE;
        command.did = did;
        command.mode = securityMode;
        return command;
    }

    public static ExternalAgentCommandAdto ConnectionInfoUpdate(String did) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.CONNECTION_INFO_UPDATED;
        command.did = did;
        return command;
    }

    /**
     * Puts apiHost, apiPort and apiSsl into an AgentConfiguration whose other three arguments are
     * null, then passes it as the third argument of a DockControllerConfiguration whose other
     * arguments are all null. The result goes into dcConfig, so TEST_CONNECTION reuses the dock
     * configuration field and toString prints it.
     */
    public static ExternalAgentCommandAdto TestConnection(String did, String apiHost, int apiPort, boolean apiSsl) {
        ExternalAgentCommandAdto command = new ExternalAgentCommandAdto();
        command.type = CommandType.TEST_CONNECTION;
        command.did = did;
        AgentConfiguration agentConfig = new AgentConfiguration(apiHost, apiPort, apiSsl, null, null, null);
        command.dcConfig = new DockControllerConfiguration(null, null, agentConfig, null, null, null);
        return command;
    }

    /**
     * Produces a one-line summary made of id, a short label and the fields that matter for the
     * type.
     */
    @Override
    public String toString() {
        // Must stay before the switch, since switching on a null enum throws NullPointerException.
        if (type == null)
            return "NULL CMD";

        switch (type) {
            case GET_DEVICE_CONFIGURATION:
                return id + " get-cfg " + did;
            case UPDATE_DEVICE_CONFIGURATION:
                // Calls toString on deviceConfiguration directly, so this case needs it non-null;
                // UpdateDeviceConfiguration stores whatever changes it was given.
                return id + " update-cfg " + did + ", cfg=" + deviceConfiguration.toString();
            case UPLOAD:
                // With element present the form becomes did/file:element@offset -> url, for
                // example d1/a.mp4:e@0 -> u.
                if (element == null)
                    return id + " upload " + did + "/" + file + "@" + offset + " -> " + url;
                else
                    return id + " upload " + did + "/" + file + ":" + element + "@" + offset + " -> " + url;
            case DELETE_FILE:
                return id + " delete " + did + "/" + file;
            case ASSIGN:
                // String concatenation prints a null metadata as null instead of failing.
                return id + " assign " + did + " user=" + metadata + ", touch=" + touchAssigning;
            case UNASSIGN:
                return id + " unassign " + did;
            case UPDATE_RFID_STATE:
                return id + " update-rfid-state " + rfidState;
            case DEVICE_IDLE:
                return id + " idle " + did;
            case UPGRADE_FIRMWARE:
                return id + " upgrade " + did + ", imageId=" + upgradeImageId;
            case RESTART:
                return id + " restart " + did;
            case UPLOAD_LOGS:
                return id + " upload-logs " + did + ", url=" + url;
            case FACTORY_RESET:
                return id + " factory-reset " + did;
            case RATE_LIMIT:
                // Reads rate without a null check, relying on RateLimit always setting it.
                return id + " rate-limit " + (rate.enable ? (rate.kilobits + "kbps") : "disable");
            case SET_DC_CONFIG:
                return id + " set-dc-config " + dcConfig;
            case SET_DC_BAS_CONFIG:
                return id + " set-dc-bas-config " + dcBasConfig;
            case SET_DC_SETTINGS:
                return id + " set-dc-settings " + dcSettings;
            case DC_DISABLE_BAS:
                return id + " dc-disable-bas ";
            case WS_STREAM_CONNECT:
                // A null camera or mic prints as -, so the later values keep their positions in
                // the line.
                return id + " ws-stream-connect " + did + " " + uri + " "
                        + retry_timeout_s
                        + " " + (camera == null ? "-" : camera)
                        + " " + (mic == null ? "-" : mic);
            case REC_CTL_START:
                return id + " rec-ctl-start " + did;
            case REC_CTL_STOP:
                return id + " rec-ctl-stop " + did;
            case SET_RFID_CONFIG:
                return id + " set-rfid-config";
            case GENERATE_CERTIFICATE:
                return id + " gen-certificate " + did + " " + purpose;
            case GET_FILE_SIGNATURE:
                return id + " get-file-signature " + did + " " + file;
            case GET_CERTIFICATES:
                return id + " gen-certificates " + did;
            case FILE_UPLOAD_COMPLETE:
                return id + " file-upload-complete " + did + " " + file;
            case SET_FIPS_MODE:
                return id + " set-fips-mode " + did + " " + enable;
            case GET_STATE_CAPTURE:
                return id + " get-state-capture " + did;
            case WEB_RTC_INITIATE:
                // The three WebRTC cases share helpers that print none when webRtc is absent.
                return id + " web-rtc-get-offer " + did + " " + getRtcCameraForToString() + " " + getRtcMicsForToString();
            case WEB_RTC_SDP_ANSWER:
                return id + " web-rtc-init-stream " + did + " " + getRtcCameraForToString() + " " + getRtcMicsForToString();
            case WEB_RTC_STOP:
                return id + " web-rtc-stop-stream " + did + " " + getRtcCameraForToString() + " " + getRtcMicsForToString();
            case VMA_ENROLL:
                return id + " vma-enroll " + did;
            case VMA_SET_SECURITY_MODE:
                return id + " vma-set-security-mode " + did + " " + mode;
            case CONNECTION_INFO_UPDATED:
                return id + " connection-info-update " + did;
            case TEST_CONNECTION:
                return id + " test-connection " + did + dcConfig;
            // Reached by SAVE_OBJECT, GET_RATF_INTERVALS and RATF_CREATE, which log as the bare
            // enum name with no id.
            default:
                return type.toString();
        }
    }

    /**
     * Gives none only when webRtc is absent; a present webRtc with a null cameraName returns null,
     * which concatenation prints as null.
     */
    private String getRtcCameraForToString() {
        if (webRtc == null) {
            return "none";
        }
        return webRtc.cameraName;
    }

    /**
     * Gives none when webRtc or its micNames list is missing; otherwise the list, even an empty
     * one, goes to StringUtil.listC with the separator arguments shown.
     */
    private String getRtcMicsForToString() {
        if (webRtc == null || webRtc.micNames == null) {
            return "none";
        }
        return StringUtil.listC(",",",", "", webRtc.micNames);
    }
}
