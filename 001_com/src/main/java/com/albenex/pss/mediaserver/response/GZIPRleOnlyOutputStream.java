/*
 * Produces a gzip stream whose deflate data holds only two kinds of block: stored blocks for
 * arbitrary bytes, and fixed-Huffman blocks that encode a run of one byte value as one literal
 * followed by distance-1 back references. Construction writes the gzip header at once, write and
 * writeRepeated may then be called in any order, and close appends an empty final block and the
 * CRC-32/length trailer. Output is staged in a 32 KB little-endian buffer that is handed to the
 * ByteBufferOutputStream when it fills, while large payloads go to the sink directly. Bits are
 * packed LSB-first in a 32-bit accumulator that must be flushed before any byte-aligned write.
 * Consecutive literal writes extend the open stored block by patching its LEN/NLEN in the buffer,
 * which stays valid only until the buffer is sent or a Huffman block is written.
 */
package com.albenex.pss.mediaserver.response;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

/**
 * Simple GZIP-format compression in RFC1951 format using only runs of repeating bytes for compression. 
 * 
 * This attempts to create a GZIP stream that is best compressed for large runs of repeating bytes with
 * minimal overhead for other data (where the data is mainly random bytes).
 *
 */
public class GZIPRleOnlyOutputStream implements Closeable {

    private static final int GZIP_MAGIC      = 0x8b1f;

    /**
     * The trailer holds the CRC-32 followed by the uncompressed length, each as four little-endian
     * bytes.
     */
    private static final int TRAILER_SIZE    = 8;

    /**
     * Capacity of each staging buffer; a payload that still does not fit after topping up the
     * current buffer bypasses staging.
     */
    private static final int BUFFER_SIZE     = 32768;
    
    /**
     * Largest value the 16-bit LEN field of a stored block can hold, so longer literal data is
     * split across several blocks.
     */
    private static final int MAX_LITERAL_BLOCK_SIZE = 65535;
    
    // GZIP member header (RFC 1952):
    //
    //    +---+---+---+---+---+---+---+---+---+---+
    //    |ID1|ID2|CM |FLG|     MTIME     |XFL|OS |
    //    +---+---+---+---+---+---+---+---+---+---+
    //
    // CM 8 is "deflate". No flags, modification time, extra flags or OS are set.
    private static final byte[] HEADER = new byte[] {
            (byte) GZIP_MAGIC,          // Magic number (short)
            (byte) (GZIP_MAGIC >> 8),   // Magic number (short)
            Deflater.DEFLATED,          // Compression method (CM)
            0,                          // Flags (FLG)
            0,                          // Modification time MTIME (int)
            0,                          // Modification time MTIME (int)
            0,                          // Modification time MTIME (int)
            0,                          // Modification time MTIME (int)
            0,                          // Extra flags (XFL)
            0,                          // Operating system (OS)
    };

    private final CRC32 crc = new CRC32();
    private final ByteBufferOutputStream os;
    private ByteBuffer buff;
    /**
     * Input byte count for the trailer's ISIZE field; int overflow wraps, which matches ISIZE
     * being the length modulo 2^32.
     */
    private int totalUncompressedBytes;
    /**
     * Length of the stored block still open for extension, or 0 when no block can be extended.
     */
    private int currentLiteralBlockSize;
    /**
     * Position in buff of the open block's four-byte LEN/NLEN header, which is rewritten as the
     * block grows.
     */
    private int literalLenOffset;
    
    /**
     * Bit accumulator filled from bit 0 upward in deflate bit order; numPartialBits counts the
     * valid bits and is reset as soon as it reaches 32.
     */
    private int partialBits;
    private int numPartialBits;

    /**
     * The first staging buffer must exist before the ten-byte gzip header can be staged, so the
     * stream is ready for data on return.
     */
    public GZIPRleOnlyOutputStream(ByteBufferOutputStream os) throws IOException {
        this.os = os;
        pushBuff(true);
        writeRawBytesAligned(ByteBuffer.wrap(HEADER));
        crc.reset();
    }
    
    /**
     * CRC update consumes the remaining bytes, so the position is restored for the same bytes to
     * be written as stored data; empty input returns early so that no zero-length stored block is
     * started.
     */
    public void write(ByteBuffer data) throws IOException {
        int len = data.remaining();
        if (len == 0) {
            return;
        }
        totalUncompressedBytes += len;
        int position = data.position();
        crc.update(data);
        data.position(position);
        writeLiteralBlockBytes(data);
    }
    
    /**
     * A negative count throws from the array allocation below. The fill array is capped at 8192
     * bytes and reused for the CRC: for 20000 repeats, two full updates cover 16384 bytes and one
     * partial update covers the other 3616.
     */
    public void writeRepeated(byte val, int numRepeats) throws IOException {
        if (numRepeats == 0) {
            return;
        }
        totalUncompressedBytes += numRepeats;
        byte[] bytes = new byte[Math.min(numRepeats, 8192)];
        Arrays.fill(bytes, val);
        int i = numRepeats;
        for (; i >= bytes.length; i -= bytes.length) {
            crc.update(bytes);
        }
        if (i > 0) {
            crc.update(bytes, 0, i);
        }
        // Below 8 the array holds exactly numRepeats bytes, so it is stored whole; longer runs
        // become a fixed Huffman block.
        if (numRepeats < 8) {
            writeLiteralBlockBytes(ByteBuffer.wrap(bytes));
        } else {
            writeFixedHuffmanBlock(val, numRepeats);
        }
    }
    
    /**
     * Ends the deflate data with an empty final block, where BFINAL 1 and BTYPE 01 packed
     * LSB-first give the value 3. After the trailer the buffer is sent and dropped, so a second
     * close returns at once.
     */
    @Override
    public void close() throws IOException {
        if (buff == null) {
            return;
        }
        
        // Write final block header with end-of-block marker:
        writeBits(3, 3);
        writeHuffmanSymbol(END_OF_BLOCK_SYMBOL, FIXED_BLOCK_CODES);
        // The trailer must start on a byte boundary, so the last partial byte is padded with zero
        // bits first.
        flushPartialByte();
        writeRawBytesAligned(createTrailer());
        pushBuff(false);
    }
    
    /**
     * Both fields are little-endian: the CRC-32 of all input, then the byte count.
     */
    private ByteBuffer createTrailer() throws IOException {
        ByteBuffer trailer = ByteBuffer.allocate(TRAILER_SIZE);
        trailer.order(ByteOrder.LITTLE_ENDIAN);
        trailer.putInt((int) crc.getValue());
        trailer.putInt(totalUncompressedBytes);
        trailer.flip();
        return trailer;
    }
    
    /**
     * Appends to the open stored block while it has room, and otherwise starts new stored blocks
     * of at most 65535 bytes, looping until all of bb is written.
     */
    private void writeLiteralBlockBytes(ByteBuffer bb) throws IOException {
        for (;;) {
            // Stored block: LEN followed by its one's complement NLEN; an open block is extended in place
            
            int writeLen;
            if (currentLiteralBlockSize > 0 && currentLiteralBlockSize < MAX_LITERAL_BLOCK_SIZE) {
                writeLen = Math.min(MAX_LITERAL_BLOCK_SIZE - currentLiteralBlockSize, bb.remaining());
                currentLiteralBlockSize += writeLen;
                // LEN goes in the low half and NLEN in the high half of the little-endian int; for
                // size 5 the bytes are 05 00 FA FF.
                buff.putInt(literalLenOffset, currentLiteralBlockSize | ((~currentLiteralBlockSize) << 16));
            } else {
                // BFINAL 0 with BTYPE 00 marks a stored block, whose LEN must then start on a byte
                // boundary.
                writeBits(0, 3);
                flushPartialByte();
                // The header must lie whole in one buffer so that a later extension can patch it
                // in place.
                if (buff.remaining() < 4) {
                    pushBuff(true);
                }
                writeLen = Math.min(MAX_LITERAL_BLOCK_SIZE, bb.remaining());
                literalLenOffset = buff.position();
                buff.putInt(writeLen | ((~writeLen) << 16));
                currentLiteralBlockSize = writeLen;
            }
            // The last chunk is written directly; otherwise a slice of writeLen bytes is written,
            // and bb is advanced by hand because the slice has its own position.
            if (writeLen == bb.remaining()) {
                writeRawBytesAligned(bb);
                return;
            }
            ByteBuffer chunk = bb.slice();
            chunk.limit(writeLen);
            writeRawBytesAligned(chunk);
            bb.position(bb.position() + writeLen);
        }
    }
    
    /**
     * Code table indexed by literal/length symbol; each code is stored bit-reversed so that the
     * LSB-first writer emits it in the most-significant-first order deflate uses for Huffman
     * codes.
     */
    static class HuffmanCodes {
        short[] hcodes = new short[286]; 
        byte[] hcodeLengths = new byte[286];
        int distanceCodeLength;
        
        void setCode(int symbol, int code, int numBits) {
            hcodes[symbol] = (short)flipBits(code, numBits);
            hcodeLengths[symbol] = (byte)numBits;
        }
    }
    
    /**
     * RFC 1951 fixed Huffman table, used for every Huffman block this class writes.
     */
    private static final HuffmanCodes FIXED_BLOCK_CODES;
    private static final HuffmanCodes MANUAL_BLOCK_CODES;
    private static final HuffmanCodes MANUAL_BLOCK_CODE_LENGTH_CODES;
    
    private static final short[] LEN_CODE_SYMBOLS;
    private static final byte[] LEN_CODE_EXTRA_BITS;
    private static final byte[] LEN_CODE_NUM_EXTRA_BITS;

    private static final int END_OF_BLOCK_SYMBOL = 256;

    static {
        // Symbols 0-143 get 8-bit codes, 144-255 get 9-bit codes, 256-279 get 7-bit codes and
        // 280-285 get 8-bit codes; distances use 5-bit codes.
        HuffmanCodes c = FIXED_BLOCK_CODES = new HuffmanCodes();
        for (int i = 0; i <= 143; i++) {
            c.setCode(i, 0b00110000 + i, 8);
        }
        for (int i = 144; i <= 255; i++) {
            c.setCode(i, 0b110010000 + (i - 144), 9);
        }
        for (int i = 256; i <= 279; i++) {
            c.setCode(i, i - 256, 7);
        }
        for (int i = 280; i <= 285; i++) {
            c.setCode(i, 0b11000000 + (i - 280), 8);
        }
        c.distanceCodeLength = 5;

        c = MANUAL_BLOCK_CODES = new HuffmanCodes();
        for (int i = 0; i <= 284; i++) {
            c.setCode(i, 0b1000000000 + i, 10);
        }
        // Length 258:
        c.setCode(285, 0, 1);
        c.distanceCodeLength = 1;
        
        c = MANUAL_BLOCK_CODE_LENGTH_CODES = new HuffmanCodes();
        c.setCode(10, 0b00, 2);
        c.setCode(11, 0b01, 2);
        c.setCode(17, 0b10, 2);
        c.setCode(18, 0b11, 2);

        // Maps a match length from 3 to 258 to its symbol and extra bits. numBits rises at 11, 19,
        // 35, 67 and 131, and extraBits counts up until it reaches 2^numBits, which moves to the
        // next symbol. So lengths 3-10 get symbols 257-264 with no extra bits, 11 and 12 share 265
        // with extra bit 0 or 1, and 227-257 share 284 with 5 extra bits. Length 258 is set
        // separately to 285 with no extra bits.
        LEN_CODE_SYMBOLS = new short[259];
        LEN_CODE_EXTRA_BITS = new byte[259];
        LEN_CODE_NUM_EXTRA_BITS = new byte[259];
        int symbol = 257;
        int numBits = 0;
        int extraBits = 0;
        for (int len = 3; len <= 257; len++) {
            if (len == 11 || len == 19 || len == 35 || len == 67 || len == 131) {
                numBits = (numBits + 1) % 6; 
            }
            LEN_CODE_SYMBOLS[len] = (short) symbol;
            LEN_CODE_EXTRA_BITS[len] = (byte) extraBits;
            LEN_CODE_NUM_EXTRA_BITS[len] = (byte) numBits;
            extraBits++;
            if ((extraBits >>> numBits) != 0) {
                extraBits = 0;
                symbol++;
            }
        }
        LEN_CODE_SYMBOLS[258] = 285;
    }
    
    private void writeFixedHuffmanBlock(byte val, int numRepeats) throws IOException {
        // Huffman data now follows the last stored block, so that block's LEN can no longer be
        // extended.
        currentLiteralBlockSize = 0;
        writeBits(2, 3); // 01b: Fixed Huffman block
        writeRepeatedHuffmanData(val, numRepeats, FIXED_BLOCK_CODES);
    }
    
    /**
     * Emits val once as a literal and copies it with distance-1 back references. The loop emits
     * length 258 only while more than 260 remain, so at least 3 are left afterwards; 259 or 260
     * are split into 3 plus 256 or 257. For 1000 repeats the output is one literal, three 258s and
     * then 225. Needs at least 4 repeats, which the threshold of 8 ensures.
     */
    private void writeRepeatedHuffmanData(byte val, int numRepeats, HuffmanCodes hcodes) throws IOException {
        writeHuffmanSymbol(val & 0xff, hcodes);
        numRepeats--;
        for (; numRepeats > 260; numRepeats -= 258) {
            writeHuffmanSymbol(285, hcodes);
            writeBits(0, hcodes.distanceCodeLength);
        }
        if (numRepeats > 258) {
            writeBackRef(3, hcodes);
            numRepeats -= 3;
        }
        writeBackRef(numRepeats, hcodes);
        writeHuffmanSymbol(END_OF_BLOCK_SYMBOL, hcodes);
    }
    
    /**
     * Length symbol, then its extra bits as a plain LSB-first value, then an all-zero distance
     * code, which means distance 1.
     */
    private void writeBackRef(int length, HuffmanCodes hcodes) throws IOException {
        assert length >= 3 && length <= 258;
        writeHuffmanSymbol(LEN_CODE_SYMBOLS[length], hcodes);
        byte numExtraBits = LEN_CODE_NUM_EXTRA_BITS[length];
        if (numExtraBits > 0) {
            writeBits(LEN_CODE_EXTRA_BITS[length], numExtraBits);
        }
        writeBits(0, hcodes.distanceCodeLength);
    }

    /**
     * Flip a given range of bits of input
     * 
     * @param bits input bits
     * @param numBits number of right-hand bits to flip
     * @return output bits; flipped, with any remaining bits from beyond bits arg cleared
     */
    private static int flipBits(int bits, int numBits) {
        // Swaps ever larger bit groups to reverse the low 16 bits, then shifts right so only
        // numBits remain; for example 0x30 over 8 bits becomes 0x0C00 and then 0x0C.
        bits = ((bits & 0x5555) << 1) | ((bits & 0xaaaa) >>> 1);
        bits = ((bits & 0x3333) << 2) | ((bits & 0xcccc) >>> 2);
        bits = ((bits & 0x0f0f) << 4) | ((bits & 0xf0f0) >>> 4);
        bits = ((bits & 0x00ff) << 8) | ((bits & 0xff00) >>> 8);
        return bits >>> (16 - numBits);
    }

    private void writeHuffmanSymbol(int symbol, HuffmanCodes hcodes) throws IOException {
        writeBits(hcodes.hcodes[symbol], hcodes.hcodeLengths[symbol]);
    }
    
    /**
     * When the value does not fit the accumulator, the low bitsLeft bits complete the current word
     * and the rest start the next. bitsLeft is then below numBits, so the mask shift stays under
     * 32.
     */
    private void writeBits(int bits, int numBits) throws IOException {
        int bitsLeft = Integer.SIZE - numPartialBits;
        if (numBits <= bitsLeft) {
            doWriteBits(bits, numBits);
        } else {
            doWriteBits(bits & ((1 << bitsLeft) - 1), bitsLeft);
            doWriteBits(bits >>> bitsLeft, numBits - bitsLeft);
        }
    }
    
    /**
     * bits must have no set bits above numBits because they are ORed in; a full word is stored
     * little-endian, so the earliest bits land in the first byte.
     */
    private void doWriteBits(int bits, int numBits) throws IOException {
        partialBits |= (bits << numPartialBits);
        numPartialBits += numBits;
        if (numPartialBits == Integer.SIZE) {
            if (buff.remaining() < 4) {
                pushBuff(true);
            }
            buff.putInt(partialBits);
            numPartialBits = 0;
            partialBits = 0;
        }
    }
    
    /**
     * Emits pending bits a byte at a time, low byte first, with the last byte padded with zeros;
     * numPartialBits can end negative, hence the reset.
     */
    private void flushPartialByte() throws IOException {
        while (numPartialBits > 0) {
            if (buff.remaining() == 0) {
                pushBuff(true);
            }
            buff.put((byte)partialBits);
            partialBits >>>= 8;
            numPartialBits -= 8;
        }
        numPartialBits = 0;
    }

    /**
     * The bit accumulator must already be flushed. A payload larger than the space left first tops
     * up the current buffer, which is then sent. If the rest still exceeds a fresh buffer, it goes
     * straight to the sink, and order is kept because staging is empty at that point.
     */
    private void writeRawBytesAligned(ByteBuffer bb) throws IOException {
        int dstSpace = buff.remaining();
        if (dstSpace == 0) {
            pushBuff(true);
            dstSpace = buff.remaining();
        }
        int srcLen = bb.remaining();
        if (srcLen > dstSpace && buff.position() != 0) {
            ByteBuffer firstBit = bb.slice();
            firstBit.limit(dstSpace);
            bb.position(bb.position() + dstSpace);
            buff.put(firstBit);
            srcLen -= dstSpace;
            pushBuff(true);
            dstSpace = buff.remaining();
        }
        if (srcLen <= dstSpace) {
            buff.put(bb);
        } else {
            os.writeBuffer(bb);
        } 
    }

    /**
     * Sending the staged bytes closes the open stored block for extension, since its header is no
     * longer in memory. A new little-endian buffer is made only when createNew is set, which close
     * does not set.
     */
    private void pushBuff(boolean createNew) throws IOException {
        if (buff != null && buff.position() > 0) {
            currentLiteralBlockSize = 0;
            buff.flip();
            os.writeBuffer(buff);
            buff = null;
        }
        if (buff == null && createNew) {
            buff = ByteBuffer.allocate(BUFFER_SIZE);
            buff.order(ByteOrder.LITTLE_ENDIAN);
        }
    }
    
    /**
     * Demo: writes two short strings, a 1000-byte run and another string through this class to one
     * file, then writes the same run with GZIPOutputStream at level 1 to a second file.
     */
    public static void main(String[] args) {
        try {
            byte[] hello = "hello".getBytes(StandardCharsets.UTF_8);
            byte[] data = new byte[1000];
            Arrays.fill(data, (byte)100);
            try (FileChannel fc = FileChannel.open(Paths.get("c:\\temp\\xxx.txt.gz"), 
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
                GZIPRleOnlyOutputStream os = new GZIPRleOnlyOutputStream(buff -> fc.write(buff))) {
                os.write(ByteBuffer.wrap(hello));
                os.write(ByteBuffer.wrap(hello));
                os.writeRepeated((byte)100, data.length);
                os.write(ByteBuffer.wrap(hello));
            }
            try (FileOutputStream fos = new FileOutputStream("c:\\temp\\xxx2.txt.gz");
                GZIPOutputStream os = new GZIPOutputStream(fos) {{def.setLevel(1);}}) {
                os.write(data);
            }
        } catch (Throwable t) {
            System.err.println("Error: " + t.getMessage());
            t.printStackTrace();
        }
    }
}
