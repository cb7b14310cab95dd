/*
 * Plays mu-law audio frames on the local sound output. The constructor opens and starts an 8 kHz,
 * 16-bit, mono, signed, little-endian PCM line, or throws at once if no such line is available.
 * writeFrame expands each mu-law byte into one little-endian PCM sample and passes the buffer to
 * write.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.util.Log;

import io.netty.buffer.ByteBuf;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class RtspStreamLineOutPlayer {
    private final Log LOG = Log.makeLog();
    public final SourceDataLine pcmLine;

    public RtspStreamLineOutPlayer() {

        final AudioFormat pcmFormat = new AudioFormat(8_000, 16, 1, true, false);

        try {
            LOG.info("Opening audio line for backchannel playback");
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, pcmFormat);
            pcmLine = (SourceDataLine)AudioSystem.getLine(info);
            pcmLine.open(pcmFormat);
            pcmLine.start();
        } catch (LineUnavailableException e) {
            throw new RuntimeException("Failed to open audio line", e);
        }
    }

    /**
     * When the line is missing or closed, the data is dropped but the full length is still
     * reported as written. Otherwise SourceDataLine.write may block until the line has room.
     */
    public int write(byte[] b, int off, int len) {
        if (pcmLine != null && pcmLine.isOpen()) {
            return pcmLine.write(b, off, len);
        } else {
            return len;
        }
    }

    public void writeFrame(RtspFrameMeta meta, ByteBuf frame) {
        // Reading from a duplicate leaves the caller's frame reader index unchanged.
        ByteBuf copy = frame.duplicate();
        int len = copy.readableBytes();
        byte[] ulaw = new byte[len];
        copy.readBytes(ulaw);

        // Each mu-law byte yields one 16-bit sample, so the output is twice the input length; for
        // example, 160 bytes become 320.
        byte[] pcmBytes = new byte[len * 2];
        int idx = 0;
        for (byte u : ulaw) {
            short pcm = muLawToPcm(u);
            // little-endian
            pcmBytes[idx++] = (byte)(pcm & 0xFF);
            pcmBytes[idx++] = (byte)((pcm >> 8) & 0xFF);
        }

        write(pcmBytes, 0, pcmBytes.length);
    }

    // Expands one mu-law byte to a 16-bit linear PCM sample
    private static short muLawToPcm(byte ulawByte) {
        // Mu-law bytes are stored bit-inverted. For example, 0xFF inverts to 0x00, which gives
        // sign 0, exponent 0 and mantissa 0, so the sample is 132 minus 132, which is 0.
        ulawByte ^= 0xffffffff;
        int sign = ulawByte & 0x80;
        int exponent = (ulawByte & 0x70) >> 4;
        int mantissa = ulawByte & 0x0F;

        // The largest positive code, inverted to 0x7F, gives ((15<<3)+132)<<7 = 32256, and then
        // 32124 after the subtraction.
        int sample = ((mantissa << 3) + 0x84) << exponent;
        sample -= 0x84;

        return (short)((sign == 0) ? sample : -sample);
    }
}
