/*
 * Receives a source's stream metadata and the reason text when the source closes.
 */
package com.albenex.pss.manager.webserver.rtsp.datasource;

import com.albenex.pss.manager.webserver.rtsp.RtspRange;

public interface RtspDataSourceListener {
  void streamMeta(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, RtspRange range);

  void sourceClosed(String reason);
}
