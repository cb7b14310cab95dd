/*
 * One client playback: attach a listener, then close it when done.
 */
package com.albenex.pss.manager.webserver.rtsp.datasource;

public interface RtspDataStream {
  void setListener(RtspDataStreamListener listener);

  void close();

  void requestSync();

  boolean isFlowControlled();
}
