/*
 * Names which HLS playlist a request asks for: primary, video or audio.
 */
package com.albenex.pss.mediaserver;

public enum HlsPlaylistType
{
    PRIMARY, VIDEO, AUDIO;
}
