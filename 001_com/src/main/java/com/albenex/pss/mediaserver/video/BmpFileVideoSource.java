/*
 * Reads the first 138 bytes of the stream in a single multiRead and parses them as a BMP header.
 * The result goes to gotImageMetadata, either as still-image metadata or as an error message: a
 * missing read, a parse failure or any unexpected exception.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.mediainfo.VideoStreamMediaInfo;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.MultiReadReceiver;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.bmp.BmpHeaderParser;

import java.io.IOException;
import java.nio.ByteBuffer;

public class BmpFileVideoSource extends StillFileVideoSource {
  private static final Log LOG = Log.makeLog();

  public BmpFileVideoSource(MediaServerStream stream, VideoSourceExternalMetadata externalMetadata, VideoStreamMediaInfo mediaInfo) {
    super(stream, externalMetadata, mediaInfo);
  }

  @Override
  protected void fetchImageMetadata(Metrics metrics) {
    // The reader starts its read from its constructor, so creating it is enough.
    new MetadataReader(metrics);
  }

  private class MetadataReader implements MultiReadReceiver {
    private Metrics metrics;

    MetadataReader(Metrics metrics) {
      this.metrics = metrics;
      read();
    }

    private void read() {
      stream.multiRead(
              new long[] { 0 },
              new int[] { 138 },
              1, 0, this, false, this.metrics);
    }

    @Override
    public void dataRead(int tag, ByteBuffer data, boolean shortRead, String error) {
      try {
        // A read that returns no data without an error is reported as "No metadata found".
        if (data == null || error != null) {
          if (error == null) {
            error = "No metadata found";
          }
        } else {
          try {
            VideoStreamMetadata vsm = BmpHeaderParser.parse(data);
            gotImageMetadata(new StillImageMetadata(vsm, null), null);
            // Returning here means a successful parse does not also reach the error report below.
            return;
          } catch (IOException ex) {
            error = ex.getMessage();
          }
        }
      } catch (Throwable ex) {
        LOG.error(ex, "Error parsing BMP header");
        error = "Unexpected parsing error";
      }
      gotImageMetadata(null, error);
    }
  }
}
