/*
 * Holds whether source bitrate limiting is on and its maximum bitrate.
 */
package com.albenex.pss.mediaserver.codec;

public record PlaybackSourceBitrateOptions(boolean enable, int maxBitrate)  {

}
