/*
 * Gson model for one entry of a stream's JSON sync "Intervals" array. The analyser requires start
 * before stop, while offset appears only in toString, used in error messages.
 */
package com.albenex.pss.manager.logic.download;

import com.google.gson.annotations.SerializedName;

import java.time.Instant;

public class WatchguardEventSyncInterval {

  @SerializedName("Offset")
  public String offset;
  @SerializedName("Start")
  public Instant start;
  @SerializedName("Stop")
  public Instant stop;

  @Override
  public String toString() {
    return String.format("WgEventSyncInterval{ offset:%s, start:%s, stop:%s }", offset, start, stop);
  }

}
