/*
 * Defaults settings.rtsp_back_channel_audio_enabled to false and
 * settings.rtsp_back_channel_audio_codec to the ordinal of Settings.RtspAudioCodec.G711_ULAW, so
 * the codec is stored as its enum position.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddRtspBackChannelToSettings extends SimpleUpgrader {
    public AddRtspBackChannelToSettings() {
        super(new DefaultValueSet.DefaultValueEntry("settings", "rtsp_back_channel_audio_enabled", false),
              new DefaultValueSet.DefaultValueEntry("settings", "rtsp_back_channel_audio_codec", Settings.RtspAudioCodec.G711_ULAW.ordinal()));
    }
}
