/*
 * Callback receiving cumulative bytes written and the expected total size.
 */
package com.albenex.pss.manager.logic.calipsa.download;

public interface ProgressListener {

    void onProgressChanged(long bytesWritten, long totalSize);
}
