/*
 * Accepts streams of type 0x06 and logs each of their payload units instead of decoding them.
 */
package com.albenex.pss.util.mpegts;

import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.nio.ByteBuffer;
import java.util.List;

public class TsPrivateDataDecoder implements TsStreamDecoderFactory {
    private static final Log LOG = Log.makeLog();

    @Override
    public TsStreamDecoder getRawStreamListener(short programNumber, ProgramDefinition map) {
        if (map.streamType == 0x06) {
            return new Decoder(map);
        } else {
            return null;
        }
    }

    private class Decoder implements TsStreamDecoder {
        /**
         * Stream type and ES info, built once per stream to prefix each log line.
         */
        String descr;

        public Decoder(ProgramDefinition map) {
            descr = map.streamType + " " + StringUtil.fromAsciiWithHex(map.esInfo);
        }

        @Override
        public void pesPayloadUnit(PacketizedElementaryStreamHeader header, ByteBuffer pesBuffer, List<Integer> frameNumbers) {
            // Units over 200 bytes are logged by size only; smaller ones are logged in full as
            // ASCII with hex.
            if (pesBuffer.remaining() > 200) {
                LOG.info("  %s %s %s", descr, header.pts, pesBuffer.remaining());
            } else {
                LOG.info("  %s %s %s", descr, header.pts, StringUtil.fromAsciiWithHex(IoUtil.toByteArray(pesBuffer)));
            }
        }
    }
}
