/*
 * Gson model of the WatchGuard event metadata file, a JSON array of MetadataRow objects.
 * @SerializedName maps the file's capitalised keys onto the fields. The analyser reads each row's
 * time, devinfo product and checkpoint officer itself, and passes the whole row on for GPS and
 * audit handling.
 */
package com.albenex.pss.manager.logic.download;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

// Entire file is a JSON array of rows.
public class WatchguardEventMetadata {
  
  /**
   * Gson matches product strings to these constant names; the analyser maps them to device types
   * (V300 and VG700 to V700, M500 to M500, Merlin to M500E, MJAY to SVX).
   */
  enum MetadataProduct {
    V300, VG700, M500, Merlin, MJAY
  }
  
  /**
   * One array element; a row whose time is null is skipped entirely by the analyser.
   */
  public static class MetadataRow {
    /**
     * Parsed as a Date using the date handling of the Gson instance from MetadataGsonBuilder.
     */
    @SerializedName("Time")
    public Date time;
    @SerializedName("update")
    public MetadataUpdate update;
    @SerializedName("devinfo")
    public MetadataDevInfo devInfo;
    @SerializedName("checkpoint")
    public MetadataCheckpoint checkpoint;
  }
  
  /**
   * State changes reported by the device in this row: GPS readings, button states, live stream,
   * event state, dock, configuration and bookmarks.
   */
  public static class MetadataUpdate {
    @SerializedName("GpsLocation")
    public MetadataGpsLocation gpsLocation;
    @SerializedName("GpsSpeed")
    public MetadataGpsSpeed gpsSpeed;
    @SerializedName("BacklightBtn")
    public Boolean backlightBtn;
    @SerializedName("PowerBtn")
    public Boolean powerBtn;
    @SerializedName("RecordBtn")
    public Boolean recordBtn;
    @SerializedName("SelectBtn")
    public Boolean selectBtn;
    @SerializedName("LiveStreamStatus")
    public MetadataLiveStreamStatus liveStreamStatus;
    @SerializedName("EventState")
    public MetadataEventState eventState;
    @SerializedName("DockType")
    public String dockType;
    @SerializedName("Config")
    public MetadataConfig config;
    @SerializedName("Bookmark")
    public MetadataBookmark bookmark;
  }
  
  /**
   * Bookmark request details as reported by the device; the times are parsed like the row time.
   */
  public static class MetadataBookmark {
    @SerializedName("RequestTime")
    public Date requestTime;
    @SerializedName("BookmarkTime")
    public Date bookmarkTime;
    @SerializedName("Info")
    public String info;
    @SerializedName("Label")
    public String label;
    @SerializedName("Request")
    public String request;
    @SerializedName("Requester")
    public String requester;
    @SerializedName("Status")
    public String status;
  }
  
  /**
   * Device configuration; it appears both under "update" and under "checkpoint", and only the
   * checkpoint copy's Officer sets the event operator.
   */
  public static class MetadataConfig {
    @SerializedName("Reason")
    public String reason;
    @SerializedName("Version")
    public String version;
    @SerializedName("Officer")
    public String officer;
    @SerializedName("GUID")
    public String guid;
    @SerializedName("AlwaysRecordToStorage")
    public Boolean alwaysRecordToStorage;
    @SerializedName("AutoStartStopTriggers")
    public MetadataConfigAutoStartStopTriggers autoStartStopTriggers;
    @SerializedName("PreEventInSecs")
    public Integer preEventInSecs;
    @SerializedName("AllowCovert")
    public Boolean allowCovert;
    @SerializedName("DeviceId")
    public String deviceId;
    @SerializedName("AlertType")
    public String alertType;
    @SerializedName("GroupMemberStart")
    public Boolean groupMemberStart;
    @SerializedName("GroupMemberStop")
    public Boolean groupMemberStop;
    @SerializedName("UploadCriticalEventsOnly")
    public Boolean uploadCriticalEventsOnly;
    @SerializedName("PrimaryMicMode")
    public String primaryMicMode;
    @SerializedName("DeptId")
    public String deptId;
    @SerializedName("DeptName")
    public String deptName;
    @SerializedName("WiFiHotspots")
    public MetadataConfigWiFiHotspots wiFiHotspots;
  }
  
  /**
   * Settings for the conditions that start or stop recording automatically, e.g. speed and
   * wireless mic.
   */
  public static class MetadataConfigAutoStartStopTriggers {
    @SerializedName("ExcessiveSpeed")
    public Boolean excessiveSpeed;
    @SerializedName("PromptStopTime")
    public Boolean promptStopTime;
    @SerializedName("PromptStopTimeDelayInSecs")
    public Integer promptStopTimeDelayInSecs;
    @SerializedName("Speed")
    public Double speed;
    @SerializedName("WirelessMic")
    public Boolean WirelessMic;
  }
  
  public static class MetadataConfigWiFiHotspots {
    @SerializedName("ConnectForUpload")
    public String connectForUpload;
    @SerializedName("ConnectToCCAware")
    public String connectToCCAware;
    @SerializedName("EventTypesToUpload")
    public String eventTypesToUpload;
  }
  
  /**
   * Event status and details, with the requester and reason.
   */
  public static class MetadataEventState {
    @SerializedName("Details")
    public MetadataEventDetails details;
    @SerializedName("REID")
    public String reid;
    @SerializedName("Status")
    public String status;
  }
  
  public static class MetadataEventDetails {
    @SerializedName("Reason")
    public String reason;
    @SerializedName("Requester")
    public String requester;
  }
  
  public static class MetadataLiveStreamStatus {
    @SerializedName("CameraId")
    public String cameraId;
    @SerializedName("State")
    public String state;
    @SerializedName("Status")
    public String status;
    @SerializedName("Requester")
    public String requester;
    @SerializedName("Destination")
    public String destination;
    @SerializedName("Info")
    public String info;
  }
  
  /**
   * Location is kept as the raw string from the file.
   */
  public static class MetadataGpsLocation {
    @SerializedName("Location")
    public String location;
    @SerializedName("Quality")
    public MetadataGpsQuality quality;
    @SerializedName("Status")
    public String status;
  }
  
  /**
   * Speed in miles per hour, as the JSON key says.
   */
  public static class MetadataGpsSpeed {
    @SerializedName("MPH")
    public Double mph;
  }
  
  /**
   * Fix quality string, horizontal dilution of precision and satellite count.
   */
  public static class MetadataGpsQuality {
    @SerializedName("FixQuality")
    public String fixQuality;
    @SerializedName("HDOP")
    public Double hdop;
    @SerializedName("NumSat")
    public Integer numberOfSatellites;
  }
  
  /**
   * Package-private, so it is usable only by classes in this package, such as the analyser.
   */
  static class MetadataDevInfo {
    @SerializedName("BuildVersion") 
    public String buildVersion;
    @SerializedName("Product")
    public MetadataProduct product;
    @SerializedName("SerialNo")
    public String serialNumber;
    @SerializedName("Version")
    public String version;
  }
  
  // We identify the officer from here.
  static class MetadataCheckpoint {
    @SerializedName("Config")
    public MetadataConfig config;
  }
  
}
