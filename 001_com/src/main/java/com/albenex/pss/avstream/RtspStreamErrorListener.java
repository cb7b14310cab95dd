/*
 * Callback for stream failures, reported either as an exception with a message or as a structured
 * stream error.
 */
package com.albenex.pss.avstream;

import com.albenex.pss.manager.webserver.rtsp.AvStreamError;

public interface RtspStreamErrorListener {
    public void errorNotification(Throwable ex, String err);
    public void errorNotification(AvStreamError error);
}
