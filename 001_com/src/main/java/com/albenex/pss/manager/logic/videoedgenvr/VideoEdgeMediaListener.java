/*
 * Callback that tells its owner whether to stop receiving download notifications.
 */
package com.albenex.pss.manager.logic.videoedgenvr;

public interface VideoEdgeMediaListener {
    boolean videoDownloadedNotification();
}
