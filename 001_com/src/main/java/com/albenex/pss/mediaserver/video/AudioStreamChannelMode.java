package com.albenex.pss.mediaserver.video;

/**
 * Enumeration describing the channel mode of audio, i.e. what speaker
 * the audio will come out of.
 * Usually, audio comes out of both speakers, but one of the two speakers
 * may be attenuated to play back only the other channel.
 */

public enum AudioStreamChannelMode
{
    /*
     * Audio comes out of both speakers; the audio is passed through
     * without any modification.
     */
    NORMAL,

    /*
     * The audio channel comes out of the left speaker as usual,
     * but for the right speaker, all audio will be attenuated.
     */
    RIGHT_ATTENUATED,

    /*
     * Like the preceding case, but we're attenuating the left speaker
     * and using the right for playback like usual.
     */
    LEFT_ATTENUATED
}
