/*
 * Window sizes for video and audio flow control, plus the audio resume threshold.
 */
package com.albenex.pss.manager.webserver.api.live;

public record LiveViewAvSettings(int videoWindowSize, int audioWindowSize, int audioLowerThreshold)
{
}
