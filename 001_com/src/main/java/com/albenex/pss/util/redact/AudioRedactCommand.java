/*
 * Holds one audio channel-map code per instance. The constructor and clear both reset it to the
 * channel mode's default. Each addRedaction overwrites it, so the last effect added wins and the
 * time arguments do not affect the result. toRedactCommandArgs falls back to "c" when no code is
 * set.
 */
package com.albenex.pss.util.redact;

import com.albenex.pss.mediaserver.annotation.BaseAnnotationProvider;
import com.albenex.pss.mediaserver.video.AudioStreamChannelMode;

public class AudioRedactCommand implements AudioRedactionBuffer {
    private String chanMap;
    private AudioStreamChannelMode channelMode;

    public AudioRedactCommand(AudioStreamChannelMode channelMode) {
        this.channelMode = channelMode;
        this.chanMap = BaseAnnotationProvider.defaultAudioRedactCommand(channelMode);
    }

    public boolean hasRedactions() {
        return chanMap != null;
    }

    public String toRedactCommandArgs() {
        return chanMap != null ? chanMap : "c";
    }

    @Override
    public void addRedaction(RedactFilterEffect redactionEffect, double startTime, Double endTime) {

        switch (redactionEffect) {
        case AUDIO_MUTE:
            chanMap = "x";
            break;
        case AUDIO_STREAM2:
            // Only the two attenuated modes change the map; with any other mode the current code
            // is kept as it is.
            if (channelMode == AudioStreamChannelMode.RIGHT_ATTENUATED) chanMap = "1";
            if (channelMode == AudioStreamChannelMode.LEFT_ATTENUATED) chanMap = "0";
            break;
        case AUDIO_BEEP:
            chanMap = "b";
            break;
        default:
            break;
        }
    }

    @Override
    public void clear() {
        chanMap = BaseAnnotationProvider.defaultAudioRedactCommand(channelMode);
    }
}
