/*
 * Decodes an MPEG transport stream that is fed one packet at a time, and hands reassembled
 * elementary-stream payloads to per-stream decoders. decodeTsPacket strips the 4-byte header and
 * any adaptation field, then routes the rest by PID through streamParsersByPid, which starts with
 * only a PAT parser on PID 0. The PAT parser registers program map parsers. Each of those
 * registers one ElementaryStreamParser per listed stream and a no-op parser for the PCR PID, so a
 * stream's packets are decoded only after its tables have arrived. Elementary parsers buffer
 * packets until the next PES start that carries a PTS, then pass the joined buffer on, so flush()
 * must be called after the last packet to deliver what is still buffered.
 */
package com.albenex.pss.util.mpegts;

import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.h264.NalDataReader;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class TsDecoder {
    private static final Log LOG = Log.makeLog();
    /**
     * Every accepted packet must begin with this byte; decodeTsPacket drops any packet that does
     * not.
     */
    private static final byte SYNC_BYTE = 'G';

    /**
     * Stream decoders report each new stream here; the listener returned receives that stream's
     * frames.
     */
    public interface TsDecoderListener {
        TsVideoStreamDecoderListener newVideoStream(VideoStreamMetadata metadata, long pts);

        TsAudioStreamDecoderListener newAudioStream(AudioStreamMetadata metadata, long pts);
    }


    public interface TsVideoStreamDecoderListener {
        /**
         * frame holds length-prefixed NAL units; in TsH264Decoder, idr is set when any of them is
         * an IDR slice.
         */
        void videoFrame(long pts, ByteBuffer frame, boolean idr);
    }

    public interface TsAudioStreamDecoderListener {
        void audioFrame(long pts, ByteBuffer frame);
    }

    /**
     * Per-PID handler; decodeTsPacket calls parsePacket with the packet positioned just past the
     * TS header and the adaptation field.
     */
    private abstract class StreamParser {
        /**
         * Last continuity counter seen on this PID, null until the first packet; it is used only
         * for the gap warning.
         */
        Integer continuity;

        abstract void parsePacket(boolean payloadUnitStartIndicator, ByteBuffer packet) throws IOException;

        /**
         * Does nothing by default; only elementary stream parsers hold buffered data to deliver.
         */
        protected void flush() {
        }
    }

    /**
     * Reads every packet on its PID as a fresh PAT section, whatever the payload unit start flag
     * says, and registers a ProgramMapParser for each PMT PID it lists.
     */
    private class PatParser extends StreamParser {

        @Override
        public void parsePacket(boolean payloadUnitStartIndicator, ByteBuffer packet) throws IOException {
            NalDataReader reader = new NalDataReader(packet);

            // The first byte is the pointer field: the number of bytes to skip before the section
            // begins.
            int skipByte = reader.getBits(8);
            reader.skipBits(skipByte * 8);

            int tableId = reader.getBits(8);
            // A missing section syntax indicator abandons only this packet; parsers registered
            // earlier stay.
            if (!reader.getBitBool()) {
                LOG.warn("Section syntax indicator should be 1 for Program Association Table");
                return;
            }
            reader.skipBits(3);
            int sectionLength = reader.getBits(12);

            int transportStreamId = reader.getBits(16);
            reader.skipBits(2);
            int versionNumber = reader.getBits(5);
            boolean currentNextIndicator = reader.getBitBool();
            int sectionNumber = reader.getBits(8);
            int lastSectionNumber = reader.getBits(8);
            // sectionLength counts the bytes after its own field. The 5 header bytes read above
            // plus the 4-byte CRC make 9, and each program entry is 4 bytes, so sectionLength 13
            // gives (13 - 9) / 4 = 1 entry.
            for (int i = 0; i < (sectionLength - 9) / 4; i++) {
                short programNumber = (short) reader.getBits(16);
                reader.skipBits(3);
                int pid = reader.getBits(13);
                // computeIfAbsent keeps an existing parser, and its continuity state, when the
                // same PAT repeats.
                if (programNumber != 0) {
                    // PMT PID
                    streamParsersByPid.computeIfAbsent(pid, x -> new ProgramMapParser(programNumber));
                } else {
                    // Entries with program number 0 are skipped, so no parser is registered for
                    // their PID.
                    LOG.info("program_number=0 not supported in PAT");
                }
            }
        }
    }

    /**
     * Parses a PMT section and registers parsers for its elementary streams and its PCR PID;
     * programNumber comes from the PAT entry, not from the section.
     */
    private class ProgramMapParser extends StreamParser {
        short programNumber;

        public ProgramMapParser(short programNumber) {
            this.programNumber = programNumber;
        }

        @Override
        void parsePacket(boolean payloadUnitStartIndicator, ByteBuffer packet) throws IOException {
            NalDataReader reader = new NalDataReader(packet);
            // Pointer field, as in the PAT.
            int skip = reader.getBits(8);
            reader.skipBits(skip * 8);
            int tableId = reader.getBits(8);
            reader.skipBits(4);
            int sectionLength = reader.getBits(12);

            int programNumber2 = reader.getBits(16);

            reader.skipBits(2);
            int versionNumber = reader.getBits(5);
            boolean currentNextIndicator = reader.getBitBool();
            int sectionNumber = reader.getBits(8);
            int lastSectionNumber = reader.getBits(8);
            reader.skipBits(3);
            int pcrPid = reader.getBits(13);
            reader.skipBits(4);
            int programInfoLength = reader.getBits(12);
            // Program-level descriptors are skipped whole so that the stream loop starts at the
            // first entry.
            if (programInfoLength > 0) {
                LOG.warn("Program Map Section Program Info parsing not implemented, this section has %s bytes of program info", programInfoLength);
                reader.skipBits(programInfoLength * 8);
            }
            // The 13 bytes are the 9 fixed header bytes after the length field plus the 4-byte
            // CRC. With sectionLength 23 and no program info, remaining is 10, which gives two
            // entries with empty ES info.
            int remaining = sectionLength - 13 - programInfoLength;
            // Each entry takes at least 5 bytes (type, PID and ES info length), so fewer remaining
            // bytes means only the CRC is left.
            while (remaining >= 5) {
                ProgramDefinition map = new ProgramDefinition();
                map.streamType = reader.getBits(8);
                reader.skipBits(3);
                map.elementaryPid = reader.getBits(13);
                reader.skipBits(4);
                int esInfoLength = reader.getBits(12);
                map.esInfo = reader.getBytes(esInfoLength);
                // A PID that is already registered keeps its parser, so a repeated PMT does not
                // reset buffered stream data.
                streamParsersByPid.computeIfAbsent(map.elementaryPid, pid -> {
                    ElementaryStreamParser result = new ElementaryStreamParser(programNumber, map);
                    LOG.info("Stream listener for pid:%s prog:%s type:0x%x inf:%s -> %s", map.elementaryPid, programNumber, map.streamType, map.esInfo.length, result.streamListener);
                    return result;
                });
                remaining -= 5 + map.esInfo.length;
            }
            // The PCR PID only needs an entry so its packets are not logged as unexpected; it is
            // registered after the streams, so a stream that carries the PCR keeps its parser.
            streamParsersByPid.computeIfAbsent(pcrPid, pid -> {
                NullStreamParser result = new NullStreamParser();
                LOG.info("PCR PID %s", pid);
                return result;
            });
        }
    }

    /**
     * Accepts and discards packets on PIDs that only need to be known, such as the PCR PID.
     */
    private class NullStreamParser extends StreamParser {
        @Override
        void parsePacket(boolean payloadUnitStartIndicator, ByteBuffer packet) throws IOException {
        }
    }

    /**
     * Rebuilds the PES packets of one elementary stream from TS packets and delivers each payload
     * unit to the TsStreamDecoder chosen for its stream type; packets and frameNumbers are
     * parallel lists with one entry per buffered TS packet.
     */
    private class ElementaryStreamParser extends StreamParser {
        /**
         * Header of the unit being collected; while it is null, continuation packets are dropped.
         */
        PacketizedElementaryStreamHeader payloadUnitHeader;
        ArrayList<ByteBuffer> packets = new ArrayList<>();
        ArrayList<Integer> frameNumbers = new ArrayList<>();

        /**
         * Null when no factory accepts the stream type; the parser then ignores every packet.
         */
        TsStreamDecoder streamListener;

        public ElementaryStreamParser(short programNumber, ProgramDefinition map) {
            streamListener = getStreamDecoder(programNumber, map);
        }

        @Override
        public void parsePacket(boolean payloadUnitStartIndicator, ByteBuffer packet) throws IOException {
            if (streamListener == null) {
                return;
            }
            if (payloadUnitStartIndicator) {
                PacketizedElementaryStreamHeader newHeader = parsePesPacketStart(packet);
                // An invalid start discards everything buffered, including a unit not yet
                // delivered; the packet itself is still appended, but flush drops it because the
                // header is null.
                if (newHeader == null) {
                    payloadUnitHeader = null;
                    packets.clear();
                    frameNumbers.clear();
                } else if (!newHeader.hasPts) {
                } else {
                    // Only a start that carries a PTS delivers the previous unit and replaces the
                    // header; a start without a PTS falls through to be appended to the unit in
                    // progress under its earlier header.
                    flush();
                    payloadUnitHeader = newHeader;
                }
                // parsePesPacketStart has left the packet positioned after the PES header, so only
                // payload bytes are buffered.
                addPacket(packet);
            } else {
                // Continuation packets that arrive before any valid start are dropped.
                if (payloadUnitHeader != null) {
                    addPacket(packet);
                }
            }
        }

        @Override
        public void flush() {
            if (packets.isEmpty()) return;
            // Joins the remaining bytes of each buffered packet; three packets with 170, 184 and
            // 184 bytes left give a 538-byte buffer, and put consumes the source buffers.
            int totalPesPacketSize = packets.stream().mapToInt(Buffer::remaining).sum();
            ByteBuffer pesBuffer = ByteBuffer.allocate(totalPesPacketSize);
            for (ByteBuffer p : packets) {
                pesBuffer.put(p);
            }
            pesBuffer.flip();
            packets.clear();
            // A unit without a header is dropped, but frameNumbers is still cleared so that both
            // lists stay aligned.
            if (payloadUnitHeader != null) {
                streamListener.pesPayloadUnit(payloadUnitHeader, pesBuffer, frameNumbers);
            }
            frameNumbers.clear();
        }

        /**
         * Returns the parsed header with packet positioned at the payload, or null when the start
         * code or the header is malformed.
         */
        private PacketizedElementaryStreamHeader parsePesPacketStart(ByteBuffer packet) throws IOException {
            // The start code must be 00 00 01; if the first two bytes are not zero, the third is
            // never read. On failure the position moves to the limit, so this packet adds no
            // bytes.
            if (packet.getShort() != 0 || packet.get() != 1) {
                LOG.warn("Invalid pes packet prefix");
                packet.position(packet.limit());
                return null;
            }
            PacketizedElementaryStreamHeader header = new PacketizedElementaryStreamHeader();
            header.streamId = packet.get() & 255;
            // Masked to unsigned; a length of zero is accepted, and only nonzero lengths are
            // traced.
            header.packetLength = packet.getShort() & 0xFFFF;
            if (header.packetLength > 0) {
                LOG.trace("Packet length is %s", header.packetLength);
            }

            // These stream IDs carry no optional header, so their payload starts right after the
            // length field.
            if (header.streamId == 0b10111100 /*program_stream_map*/
                    || header.streamId == 0b10111110 /*padding_stream*/
                    || header.streamId == 0b10111111 /*private_stream_2*/
                    || header.streamId == 0b11110000 /*ECM*/
                    || header.streamId == 0b11110001 /*EMM*/
                    || header.streamId == 0b11111111 /*program_stream_directory*/
                    || header.streamId == 0b11110010 /*DSMCC*/
                    || header.streamId == 0b11111000 /*H.222.1 type E*/
            ) {

            } else {
                int remaining;
                NalDataReader reader = new NalDataReader(packet);
                if (reader.getBits(2) != 0b10) {
                    LOG.warn("Invalid PES packet header, exiting...");
                    reader.skipAll();
                    return null;
                }
                header.pesScramblingControl = reader.getBits(2);
                header.pesPriority = reader.getBitBool();
                header.dataAlignmentIndicator = reader.getBitBool();
                header.copyright = reader.getBitBool();
                header.originalOrCopy = reader.getBitBool();
                header.ptsDtsFlags = reader.getBits(2);
                header.escrFlag = reader.getBitBool();
                header.esRateFlag = reader.getBitBool();
                header.dsmTrickModeFlag = reader.getBitBool();
                header.additionalCopyInfoFlag = reader.getBitBool();
                header.pesCrcFlag = reader.getBitBool();
                header.pesExtensionFlag = reader.getBitBool();
                header.pesHeaderDataLength = reader.getBits(8);

                // remaining counts the header-data bits not yet consumed. Each parsed field
                // subtracts its size and the rest is skipped at the end; with pesHeaderDataLength
                // 5 and only a PTS, 40 - 40 leaves 0.
                remaining = header.pesHeaderDataLength * 8;

                if (header.ptsDtsFlags == 0b00) {
                    // nop
                } else if (header.ptsDtsFlags == 0b01) {
                    // nop
                } else if (header.ptsDtsFlags == 0b10) {
                    // A wrong prefix here only logs, so the header ends up without a PTS and
                    // parsePacket appends its unit to the previous one.
                    if (reader.getBits(4) != 0b0010) {
                        LOG.warn("Expected PTS_DTS_flags: 0010");
                    } else {
                        // The 33-bit PTS is split 3/15/15 around marker bits. ptsA and ptsB are
                        // long so the 30-bit shift cannot overflow an int; A=1, B=0, C=5 gives
                        // 1073741829.
                        long ptsA = reader.getBits(3);
                        reader.skipBits(1); // marker bit
                        long ptsB = reader.getBits(15);
                        reader.skipBits(1); // marker bit
                        int ptsC = reader.getBits(15);
                        reader.skipBits(1); // marker bit
                        header.hasPts = true;
                        header.pts = ptsA << 30 | ptsB << 15 | ptsC;
                        remaining -= 40;
                    }
                } else if (header.ptsDtsFlags == 0b11) {
                    // With both flags set, a PTS (prefix 0011) and a DTS (prefix 0001) follow, 40
                    // bits each, and a wrong prefix on either rejects the whole header.
                    if (reader.getBits(4) != 0b0011) {
                        LOG.warn("Expected PTS_DTS_flags: 0010");
                        return null;
                    }
                    long ptsA = reader.getBits(3);
                    reader.skipBits(1); // marker bit
                    long ptsB = reader.getBits(15);
                    reader.skipBits(1); // marker bit
                    int ptsC = reader.getBits(15);
                    header.hasPts = true;
                    header.pts = ptsA << 30 | ptsB << 15 | ptsC;
                    reader.skipBits(1); // marker bit

                    // DTS
                    if (reader.getBits(4) != 0b0001) {
                        LOG.warn("Expected flags: 0001");
                        return null;
                    }
                    long dtsA = reader.getBits(3);
                    reader.skipBits(1); // marker bit
                    long dtsB = reader.getBits(15);
                    reader.skipBits(1); // marker bit
                    int dtsC = reader.getBits(15);
                    header.hasDts = true;
                    header.dts = dtsA << 30 | dtsB << 15 | dtsC;
                    reader.skipBits(1); // marker bit
                    remaining -= 80;

                }
                if (header.escrFlag) {
                    // The 48-bit ESCR is skipped without being parsed.
                    reader.skipBits(48);
                    remaining -= 48;
                }
                if (header.esRateFlag) {
                    reader.skipBits(1); // marker bit
                    header.esRate = reader.getBits(22);
                    reader.skipBits(1); // marker bit
                    remaining -= 24;
                }
                if (header.dsmTrickModeFlag) {
                    header.trickModeControl = reader.getBits(3);
                    // Every trick mode value skips the same 5 bits, so this field always takes 8
                    // bits.
                    switch (header.trickModeControl) {
                        case 0b000:
                            reader.skipBits(5);
                            break;
                        case 0b001:
                            reader.skipBits(5);
                            break;
                        case 0b010:
                            reader.skipBits(5);
                            break;
                        case 0b011:
                            reader.skipBits(5);
                            break;
                        case 0b100:
                            reader.skipBits(5);
                            break;
                        default:
                            reader.skipBits(5);
                            break;
                    }
                    remaining -= 8;
                }
                if (header.additionalCopyInfoFlag) {
                    reader.skipBits(1); // marker bit
                    header.additionalCopyInfo = reader.getBits(7);
                    remaining -= 8;
                }
                if (header.pesCrcFlag) {
                    header.previousPesPacketCrc = reader.getBits(16);
                    remaining -= 16;
                }
                if (header.pesExtensionFlag) {
                    PesExtensions pesExtensions = new PesExtensions();
                    // Four flags, 3 reserved bits, then the second extension flag: 8 bits in all.
                    pesExtensions.privateDataFlag = reader.getBitBool();
                    pesExtensions.packHeaderFieldFlag = reader.getBitBool();
                    pesExtensions.programPacketSequenceCounterFlag = reader.getBitBool();
                    pesExtensions.pStdBufferFlag = reader.getBitBool();
                    reader.skipBits(3);
                    header.pesExtensions = pesExtensions;
                    header.pesExtensions.pesExtensionFlag2 = reader.getBitBool();
                    remaining -= 8;
                    if (pesExtensions.privateDataFlag) {
                        // PES private data is a fixed 16 bytes.
                        for (int i = 0; i < 16; i++) {
                            pesExtensions.pesPrivateData[i] = (byte) reader.getBits(8);
                            remaining -= 8;
                        }
                    }
                    if (pesExtensions.packHeaderFieldFlag) {
                        pesExtensions.packFieldLength = reader.getBits(8);
                        remaining -= 8;
                    }
                    if (pesExtensions.programPacketSequenceCounterFlag) {
                        reader.skipBits(1); // marker bit
                        pesExtensions.programPacketSequenceCounter = reader.getBits(7);
                        reader.skipBits(1); // marker bit
                        pesExtensions.mpeg1Mpeg2Identifier = reader.getBitBool();
                        pesExtensions.originalStuffLength = reader.getBits(6);

                        remaining -= 16;
                    }
                    if (pesExtensions.pStdBufferFlag) {
                        // A wrong marker in the P-STD buffer field rejects the header.
                        if (reader.getBits(2) != 0b01) {
                            LOG.warn("Expected 01 in P-STD buffer");
                            return null;
                        }
                        pesExtensions.pStdBufferScale = reader.getBitBool();
                        pesExtensions.pStdBufferSize = reader.getBits(13);
                        remaining -= 16;
                    }
                    if (pesExtensions.pesExtensionFlag2) {
                        reader.skipBits(1); // marker bit
                        pesExtensions.pesExtensionFieldLength = reader.getBits(7);
                        remaining -= 8;
                        // Extension field bytes are skipped one at a time, and each is deducted
                        // from remaining.
                        for (int i = 0; i < pesExtensions.pesExtensionFieldLength; i++) {
                            reader.skipBits(8);
                            remaining -= 8;
                        }
                    }
                    header.pesExtensions = pesExtensions;
                }
                // Skips whatever header data is left, such as stuffing bytes.
                reader.skipBits(remaining);
                reader.unbuffer();
            }
            if (header.streamId == 0b10111100 /*program_stream_map*/
                    || header.streamId == 0b10111111 /*private_stream_2*/
                    || header.streamId == 0b11110000 /*ECM*/
                    || header.streamId == 0b11110001 /*EMM*/
                    || header.streamId == 0b11111111 /*program_stream_directory*/
                    || header.streamId == 0b11110010 /*DSMCC*/
                    || header.streamId == 0b11111000 /*H.222.1 type E*/
            ) {

            } else if (header.streamId == 0b10111110 /*padding_stream*/) {
                // Padding payload is discarded by moving to the limit, so the buffered packet
                // contributes nothing.
                packet.position(packet.limit());
            } else {
                // pes packet
            }
            return header;
        }

        /**
         * Tags the packet with the decoder-wide number of the TS packet being decoded, keeping
         * frameNumbers aligned with packets.
         */
        void addPacket(ByteBuffer packet) {
            frameNumbers.add(frameNumber);
            packets.add(packet);
        }
    }

    /**
     * Maps each PID to its parser. PAT and PMT parsers add entries while decoding runs, and
     * decodeTsPacket drops packets whose PID has no entry.
     */
    private HashMap<Integer, StreamParser> streamParsersByPid = new HashMap<>();

    /**
     * getStreamDecoder tries these in order, and the first non-null decoder wins.
     */
    private ArrayList<TsStreamDecoderFactory> decoderFactories = new ArrayList<>();

    public TsDecoder(TsDecoderListener listener) {
        // Only PID 0 is known at first; every other parser is added as tables are parsed.
        streamParsersByPid.put(0, new PatParser());
        decoderFactories.add(new TsH264Decoder(listener));
        decoderFactories.add(new TsAdtsAudioDecoder(listener));
    }

    /**
     * Counts calls to decodeTsPacket, including dropped and failed packets, because the increment
     * sits in finally.
     */
    int frameNumber;

    /**
     * Reads packet from its current position. An elementary parser may keep the buffer until its
     * unit is flushed, so callers should not reuse it before then.
     */
    public void decodeTsPacket(ByteBuffer packet) {
        try {
            if (SYNC_BYTE != packet.get()) {
                LOG.info("Packet did not start with sync byte, ignoring packet.");
                return;
            }
            // 0x4000 is the payload unit start indicator and the low 13 bits are the PID; the sign
            // that getShort gives is harmless because of the masks.
            int flagsAndPid = packet.getShort();
            boolean payloadUnitStartIndicator = (flagsAndPid & 0x4000) != 0;
            int pid = flagsAndPid & 0x1FFF;
            byte scramblingAndContinuity = packet.get();
            // Bits 5-4 are the adaptation field control and the low 4 bits the continuity counter;
            // the scrambling bits are ignored.
            int adaptionFieldControl = (scramblingAndContinuity >> 4) & 0b11;
            int continuityCounter = scramblingAndContinuity & 0b1111;
            StreamParser parser = streamParsersByPid.get(pid);
            if (parser == null) {
                LOG.info("PID %s -> unexpected", pid);
                return;
            }
            Integer previousContinuity = parser.continuity;
            // Previous 3 then current 5 warns, as does a repeated 4 after 4; a counter of 0 never
            // warns, so the wrap from 15 to 0 passes.
            if (previousContinuity != null && previousContinuity != continuityCounter - 1 && continuityCounter > 0) {
                LOG.warn("Missing a packet: pid=%s, previous=%s, current=%s", pid, previousContinuity, continuityCounter);
            }
            parser.continuity = continuityCounter;
            // Values 2 and 3 mean an adaptation field follows; its first byte is its length, and
            // the whole field is skipped without being parsed.
            if (adaptionFieldControl == 2 || adaptionFieldControl == 3) {
                int adaptionFieldLength = packet.get() & 0xFF;
                // An oversized length drops the packet, though the continuity counter has already
                // been updated.
                if (adaptionFieldLength > packet.remaining()) {
                    LOG.warn("Adaptation field length %s exceeds packet, ignoring packet.", adaptionFieldLength);
                    return;
                }
                packet.position(packet.position() + adaptionFieldLength);
            }
            parser.parsePacket(payloadUnitStartIndicator, packet);
        } catch (IOException | BufferUnderflowException e) {
            // Running out of data mid-packet drops only this packet; parser state built from
            // earlier packets remains.
            LOG.error(e, "Data reader ran out of bits to read unexpectedly.");
        } finally {
            frameNumber++;
        }
    }

    /**
     * Without this call a buffered unit is delivered only when the next start with a PTS arrives
     * on its PID.
     */
    public void flush() {
        for (StreamParser parser : streamParsersByPid.values()) {
            parser.flush();
        }
    }

    /**
     * Returns null when no factory accepts the stream type in map.
     */
    private TsStreamDecoder getStreamDecoder(short programNumber, ProgramDefinition map) {
        TsStreamDecoder result = null;
        for (TsStreamDecoderFactory listener : decoderFactories) {
            result = listener.getRawStreamListener(programNumber, map);
            if (result != null) {
                break;
            }
        }
        return result;
    }
}
