package com.albenex.pss.discovery.external_agent.dto;

import com.albenex.pss.discovery.DockControllerConfiguration;
import com.albenex.pss.discovery.util.json.JsonEnumUnrecognisedDefault;

public class ExternalAgentCommandAdto {

  /**
   * REMOVED and RETURNED both count as success, but they also change the touch assigning state.
   */
  public static enum RfidState {
    SUCCESS,
    FAIL,
    REMOVED, // Success, but also remove device from list and tell the test TouchOrigin that it is no
             // longer assigning
    RETURNED // Success, but also force tell the test TouchOrigin that it is now assigning
  }

  /**
   * Any command type the receiver does not recognise decodes as unrecognised instead of failing,
   * so new types can be added without breaking older readers.
   */
  @JsonEnumUnrecognisedDefault("unrecognised")
  public static enum CommandType {
    /**
     * This value must stay so the annotation above can name it as the default.
     */
    unrecognised,
    UPLOAD,
    DELETE_FILE,
    ASSIGN,
    UNASSIGN,
    DEVICE_IDLE,
    UPDATE_RFID_STATE,
    UPGRADE_FIRMWARE,
    RESTART,
    UPLOAD_LOGS,
    RATE_LIMIT,
    SET_DC_CONFIG
  }

  /// ALL commands
  public int id;
  /** The command type */
  public CommandType type;

  /// Command specific
  /** UPLOAD, DELETE_FILE: the affected device */
  public String did;
  /** UPLOAD, DELETE_FILE: the affected file */
  public String file;
  /** UPLOAD: non-PSS URL to upload, or null to force download from PSS */
  public String url;
  /** UPLOAD: download offset, else null */
  public Long offset;
  /** ASSIGN: touch-only metadata for assigned device, or null */
  public ExternalAgentDeviceMetadataAdto metadata;
  /** ASSIGN: TOUCH-ONLY: true if 'partial' (touch assign not complete), false if 'completed',
   * or null for vanilla PSS
   */
  public Boolean touchAssigning;
  /** UNASSIGN: PSS feed receives an 'assign' that has this 'true', or a 'unassign' when this is 'false' */
  public Boolean downloaded;
  /** UNASSIGN: PSS feed receives state value depending on this */
  public RfidState rfidState;
  /** UPGRADE_FIRMWARE: The image ID of the firmware to flash */
  public String upgradeImageId;
  /** RATE_LIMIT: The new rate limit settings */
  public RateLimitAdto rate;
  /** SET_DC_CONFIG: New dock controller configuration to be updated. */
  public DockControllerConfiguration dcConfig;

}
