/*
 * Defines a source of RTSP media: a listener is attached first, then play opens per-client streams
 * for a range, identity and audio and video wants, and close releases the source. The defaults add
 * no SDP attributes and return no underlying stream and no back-channel group.
 */
package com.albenex.pss.manager.webserver.rtsp.datasource;

import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.manager.logic.device.stream.AvStreamBackChannelGroup;
import com.albenex.pss.manager.webserver.rtsp.RtspIdentity;
import com.albenex.pss.manager.webserver.rtsp.RtspRange;
import com.albenex.pss.manager.webserver.rtsp.sdp.SdpMedia;

public interface RtspDataSource {
  void close();

  String getName();

  void setListener(RtspDataSourceListener listener);

  RtspDataStream play(RtspRange range,
      RtspIdentity identity,
      boolean wantAudio,
      boolean wantVideo)
      throws InvalidRangeException;

  boolean isLive();

  default void applyMediaAttributes(SdpMedia media) {}

  default AvStream getSource() {
    return null;
  }

  default AvStreamBackChannelGroup getBackChannelGroup() {
    return null;
  }
}
