/*
 * Encodes a 64x48 test pattern with the JDK's JPEG writer and cuts out its quantization tables and
 * entropy-coded scan. The scan is wrapped in RTP packets with RFC 2435 headers and fed to
 * JpegDepacketizer. The listener stores each rebuilt frame's bytes and the last reported video
 * metadata in fields, which each test reads after its packets. Frames are compared by their
 * decoded pixels, since only the scan and the tables travel and the depacketizer must rebuild the
 * JPEG headers around them.
 */
package com.albenex.pss.manager.webserver.rtsp.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.avstream.timing.NoopTimestampConditioner;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.webserver.rtsp.RtpDepacketizerListener;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.junit.jupiter.api.Test;

/**
 * A JPEG made by the JDK's baseline encoder (4:2:0, standard Huffman tables) is sent as RFC 2435
 * RTP packets; the rebuilt frame must decode to the same pixels as the original.
 */
class JpegDepacketizerTest {

    /**
     * WIDTH/8 and HEIGHT/8 go into one-byte header fields, so both sizes must be multiples of 8,
     * here giving 8 and 6.
     */
    private static final int WIDTH = 64, HEIGHT = 48;

    /**
     * Filled by the listener. JUnit makes a new instance for each test, so they start empty.
     */
    private final List<byte[]> frames = new ArrayList<>();
    private VideoStreamMetadata reported;

    private JpegDepacketizer depacketizer() {
        // JPEG at 25 fps with no frame size given; the size is learned from the packets and comes
        // back through metadataUpdated.
        JpegDepacketizer d = new JpegDepacketizer(new VideoStreamMetadata(Codec.JPEG, null, null, 25.0, null), new NoopTimestampConditioner());
        d.setListener(new RtpDepacketizerListener() {
            @Override
            public void metadataUpdated(VideoStreamMetadata videoMeta, AudioStreamMetadata audioMeta) {
                reported = videoMeta;
            }

            @Override
            public void receiveFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
                frames.add(ByteBufUtil.getBytes(frame));
                // The bytes are copied out of the frame first, and then the frame meta is
                // released.
                frameMeta.release();
            }

            @Override
            public void streamSyncLost(String errorMessage) {
            }
        });
        return d;
    }

    private static byte[] encode(float quality) throws Exception {
        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < HEIGHT; y++)
            for (int x = 0; x < WIDTH; x++)
                img.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8 | ((x ^ y) * 4 & 0xff));
        ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam p = w.getDefaultWriteParam();
        // Explicit mode is needed for the quality setting to take effect.
        p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        p.setCompressionQuality(quality);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bos)) {
            w.setOutput(out);
            w.write(null, new IIOImage(img, null, null), p);
        }
        return bos.toByteArray();
    }

    private static int[] pixels(byte[] jpeg) throws Exception {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }

    /** The quantization tables (id order, zig-zag as in DQT) and the entropy-coded scan of a JPEG. */
    private static byte[][] split(byte[] jpeg) {
        // Room for two 64-byte tables, at offset id*64, so table ids 0 and 1 sit back to back as
        // the quantization header carries them.
        byte[] tables = new byte[128];
        // Starts after the two-byte SOI marker. Each segment is FF, a marker byte, and a 16-bit
        // length that counts itself but not the marker.
        int i = 2;
        while (true) {
            int marker = jpeg[i + 1] & 0xff;
            int len = ((jpeg[i + 2] & 0xff) << 8) | (jpeg[i + 3] & 0xff);
            if (marker == 0xDB) {
                // A DQT segment can hold several tables, each one Pq/Tq byte plus 64 entries, so
                // this stepping reads 8-bit tables only.
                for (int p = i + 4; p < i + 2 + len; p += 65) {
                    System.arraycopy(jpeg, p + 1, tables, (jpeg[p] & 0x0f) * 64, 64);
                }
            } else if (marker == 0xDA) {
                // The scan runs from the end of the SOS header to just before the two-byte EOI
                // marker at the end of the file.
                int start = i + 2 + len;
                return new byte[][]{tables, Arrays.copyOfRange(jpeg, start, jpeg.length - 2)};
            }
            i += 2 + len;
        }
    }

    /** RFC 3550 header + RFC 2435 main header (type 1 = 4:2:0) [+ quantization table header] + fragment. */
    private static ByteBuf packet(int seq, boolean marker, int offset, int q, byte[] tables, byte[] scan, int from, int to) {
        ByteBuf b = Unpooled.buffer();
        // RTP version 2 and payload type 26, with the marker bit only where asked; every packet of
        // the frame shares timestamp 9000 and SSRC 0x1234.
        b.writeByte(0x80).writeByte((marker ? 0x80 : 0) | 26).writeShort(seq).writeInt(9000).writeInt(0x1234);
        // The main header is type-specific 0, a 24-bit fragment offset into the scan, type 1, Q,
        // then the size in 8-pixel units.
        b.writeByte(0).writeMedium(offset).writeByte(1).writeByte(q).writeByte(WIDTH / 8).writeByte(HEIGHT / 8);
        // Only the first packet carries the quantization header: MBZ 0, precision 0 (8-bit), the
        // length, then the tables.
        if (tables != null) {
            b.writeByte(0).writeByte(0).writeShort(tables.length).writeBytes(tables);
        }
        return b.writeBytes(scan, from, to - from);
    }

    private void send(JpegDepacketizer d, int q, byte[] tables, byte[] scan, boolean dropMiddle) {
        // The scan is cut in thirds: a 3000-byte scan is sent as bytes 0-1000, 1000-2000 and
        // 2000-3000, each with its start as the offset.
        int a = scan.length / 3, b = 2 * scan.length / 3;
        d.handleData(packet(1, false, 0, q, tables, scan, 0, a));
        if (!dropMiddle) {
            d.handleData(packet(2, false, a, q, null, scan, a, b));
        }
        // Only this last packet has the marker bit set, which closes the frame.
        d.handleData(packet(3, true, b, q, null, scan, b, scan.length));
    }

    @Test
    void rebuildsFrameWithTablesSentInBand() throws Exception {
        byte[] original = encode(0.8f);
        byte[][] parts = split(original);
        // Q=255 sends the tables in band, so the rebuilt frame uses exactly the encoder's tables.
        send(depacketizer(), 255, parts[0], parts[1], false);

        assertEquals(1, frames.size());
        assertArrayEquals(pixels(original), pixels(frames.get(0)));
        // The reported size comes from the 8-pixel units in the header: 8 and 6 give 64x48.
        assertEquals(WIDTH, reported.frameSize.width);
        assertEquals(HEIGHT, reported.frameSize.height);
    }

    @Test
    void rebuildsFrameWithTablesFromQualityFactor() throws Exception {
        // Quality 0.5 gives the example tables unscaled, which Q=50 stands for.
        byte[] original = encode(0.5f);
        byte[][] parts = split(original);
        send(depacketizer(), 50, null, parts[1], false);

        assertEquals(1, frames.size());
        assertArrayEquals(pixels(original), pixels(frames.get(0)));
    }

    @Test
    void dropsFrameWithLostFragment() throws Exception {
        byte[][] parts = split(encode(0.8f));
        JpegDepacketizer d = depacketizer();
        // The middle third never arrives, so sequence numbers jump from 1 to 3 and the offsets
        // leave a hole; no frame may come out.
        send(d, 255, parts[0], parts[1], true);
        assertTrue(frames.isEmpty());

        // the next complete frame comes through
        d.handleData(packet(4, true, 0, 255, parts[0], parts[1], 0, parts[1].length));
        assertEquals(1, frames.size());
    }

    @Test
    void keepsFrameAcrossSequenceNumberWrap() throws Exception {
        byte[][] parts = split(encode(0.8f));
        byte[] scan = parts[1];
        int a = scan.length / 3, b = 2 * scan.length / 3;
        JpegDepacketizer d = depacketizer();
        // Sequence numbers 65535, 0 and 1 wrap the 16-bit counter and must still count as
        // consecutive.
        d.handleData(packet(65535, false, 0, 255, parts[0], scan, 0, a));
        d.handleData(packet(0, false, a, 255, null, scan, a, b));
        d.handleData(packet(1, true, b, 255, null, scan, b, scan.length));
        assertEquals(1, frames.size());
    }
}
