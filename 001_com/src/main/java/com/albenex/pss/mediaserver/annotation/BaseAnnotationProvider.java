/*
 * Shared base for annotation providers that stores the audio channel mode and, once per setupAudio
 * call, derives a default audio redact command from it, so that subclasses can read both fields
 * when building per-frame results.
 */
package com.albenex.pss.mediaserver.annotation;

import com.albenex.pss.mediaserver.video.AudioStreamChannelMode;

public abstract class BaseAnnotationProvider implements MediaRequestAnnotationProvider
{
    protected String defaultAudioRedactCommand;
    protected AudioStreamChannelMode audioChannelMode;

    @Override
    public void setupAudio( AudioStreamChannelMode channelMode )
    {
        this.audioChannelMode = channelMode;
        this.defaultAudioRedactCommand = defaultAudioRedactCommand( channelMode );
    }

    /**
     * Maps RIGHT_ATTENUATED to "0" and LEFT_ATTENUATED to "1"; any other mode, including null,
     * yields null, which leaves the default command field null.
     */
    public static String defaultAudioRedactCommand( AudioStreamChannelMode channelMode )
    {
        String value = null;
        if ( channelMode == AudioStreamChannelMode.RIGHT_ATTENUATED )
        {
            value = "0";
        }
        else if ( channelMode == AudioStreamChannelMode.LEFT_ATTENUATED )
        {
            value = "1";
        }
        return value;
    }
}
