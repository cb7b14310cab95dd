package com.albenex.pss.discovery.ssh.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Arrays;

/**
 * Lists device capabilities, each with a human-readable description that toString returns. A Gson
 * deserializer turns unrecognised capability names into unknown, a static helper tests an array
 * for one capability, and the Checker interface lets other objects answer capability queries.
 */
public enum DeviceCapability
{ unknown("Unknown"),
  mp2("MPEG audio layer II"),
  idle_suspend("Use low power mode when idle"),
  at_base_warning("Sound alarm & power off if disconnected when not assigned"),
  vinput_internal_sensor("Internal video sensor"),
  vinput_external_camera("External video camera"),
  prerecord("Pre-recording"),
  fps_30("30 fps"),
  no_video_key("No video key"),
  vstd_656p("656p capture"),
  vstd_1056x720("1056x720 capture"),
  recontain_to_mp4("Recontain to MP4 on download"),
  mp4("Record in MP4 format");
  
  private final String description;
  
  private DeviceCapability(String description)
  { this.description = description; }
  
  public String toString()
  { return description; }
  
  /**
   * Formats through each constant's toString, so the output shows descriptions such as [30 fps,
   * Pre-recording] rather than constant names; a null array prints as null.
   */
  public static String toString(DeviceCapability deviceCapabilities[])
  { return Arrays.toString(deviceCapabilities); }

  public static interface Checker
  { boolean hasCapability(DeviceCapability cap); }
  
  public static class Adapter implements JsonDeserializer<DeviceCapability>
  { public DeviceCapability deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    { DeviceCapability deviceCapability;
      // Matches the JSON string against constant names, not descriptions: "fps_30" gives fps_30,
      // while "30 fps" gives unknown.
      try { deviceCapability = DeviceCapability.valueOf(json.getAsString()); }
      catch (IllegalArgumentException e)
      { deviceCapability = unknown; }
      return deviceCapability;
    }
  }
  
  /**
   * A null array counts as having no capabilities; contains compares by equals, which for enum
   * constants is identity.
   */
  public static boolean hasCapability(DeviceCapability deviceCapabilities[], DeviceCapability capability)
  { return deviceCapabilities != null && Arrays.asList(deviceCapabilities).contains(capability); }
}
