/*
 * Sub-source end events: video ended, audio ended, or whole source ended.
 */
package com.albenex.pss.manager.webserver.rtsp.datastream;

public enum RtspSubSourceStatusChange {

    VIDEO_EOF,
    AUDIO_EOF,
    EOF,
    ;
}
