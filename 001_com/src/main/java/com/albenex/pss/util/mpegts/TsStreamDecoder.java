/*
 * Receives each reassembled PES payload unit with its header and per-packet numbers.
 */
package com.albenex.pss.util.mpegts;

import java.nio.ByteBuffer;
import java.util.List;

public interface TsStreamDecoder {
    void pesPayloadUnit(PacketizedElementaryStreamHeader header, ByteBuffer pesBuffer, List<Integer> frameNumbers);
}
