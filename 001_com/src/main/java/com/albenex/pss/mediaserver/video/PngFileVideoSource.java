/*
 * Reads a PNG image through the stream in chunks of up to 65536 bytes and feeds each chunk to a
 * PngParser. Once the parser needs no more data, or reading stops, it reports either still-image
 * metadata or an error through gotImageMetadata. The inner reader keeps the running offset, parser
 * and metadata between callbacks. Each dataRead call either requests the next chunk or ends the
 * process by reporting.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.mediainfo.VideoStreamMediaInfo;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.MultiReadReceiver;
import com.albenex.pss.util.png.BasicPngMetadata;
import com.albenex.pss.util.png.InvalidFormatException;
import com.albenex.pss.util.png.PngParser;

import java.awt.Dimension;
import java.nio.ByteBuffer;

public class PngFileVideoSource extends StillFileVideoSource
{
    public PngFileVideoSource(MediaServerStream stream, VideoSourceExternalMetadata overallStreamMetadata,
                              VideoStreamMediaInfo mediaInfo) { super(stream, overallStreamMetadata, mediaInfo); }

    @Override
    protected void fetchImageMetadata(Metrics metrics) { new MetadataReader(metrics); }

    private class MetadataReader implements MultiReadReceiver
    {
        /**
         * Byte offset of the next read; it grows by the full length of each chunk received, not by
         * how much of it the parser used.
         */
        long offset = 0;
        BasicPngMetadata metadata = new BasicPngMetadata();
        PngParser parser = new PngParser(metadata, null);
        Metrics metrics;

        MetadataReader(Metrics metrics) { this.metrics = metrics; read(); }

        /**
         * Requests a single range of 65536 bytes starting at offset; the data comes back through
         * dataRead on this reader.
         */
        private void read() {stream.multiRead(new long[] {offset}, new int[] {65536}, 1, 0, this, false, metrics);}

        @Override
        public void dataRead(int readIndex, ByteBuffer data, boolean isShort, String error)
        {
            // Any exception, including one thrown from gotImageMetadata, is turned into a generic
            // error report.
            try
            {
                if (data != null)
                {
                    // An empty chunk counts as an error, so the next step does not request the
                    // same offset again.
                    if (data.remaining() == 0) error = "No data read";
                    offset += data.remaining();

                    try { parser.parse(data); }
                    catch (InvalidFormatException e) { error = e.getMessage(); }
                }

                // Reading continues only while the parser wants more, the last chunk was full and
                // nothing failed; a short or null read ends parsing.
                if (parser.wantData() && !isShort && data != null && error == null)
                {
                    read();
                }
                else if ((metadata.getWidth() > 0) && (metadata.getHeight() > 0) && (metadata.getPixelFormat() != null))
                {
                    // This branch is reached even when an error was recorded: if width, height and
                    // pixel format were already parsed, the metadata is reported and the error is
                    // dropped.
                    VideoStreamMetadata vsm = new VideoStreamMetadata(Codec.PNG, new Dimension(metadata.getWidth(),
                            metadata.getHeight()), null, 1,null);
                    vsm.setPixelFormat(metadata.getPixelFormat(), metadata.getRange());
                    StillImageMetadata sim = new StillImageMetadata(vsm, null);
                    gotImageMetadata(sim, null);
                }
                else
                {
                    // A generic message is used when the data simply ran out before the header
                    // fields were found.
                    if (error == null) error = "No metadata found";
                    gotImageMetadata(null, error);
                }
            }
            catch (Throwable e) { gotImageMetadata(null, "Unexpected parsing error"); }
        }
    }
}
