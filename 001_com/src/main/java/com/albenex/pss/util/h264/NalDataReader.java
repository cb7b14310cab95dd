/*
 * Reads an H.264 bitstream most significant bit first, including Exp-Golomb ue and se codes,
 * buffering up to 32 bits at a time from a big-endian ByteBuffer. curr holds the buffered word and
 * bitsLeft counts its unread low bits. Every bit read goes through getBits, which refills through
 * readMore only when the buffer is empty. Reading past the end throws IOException.
 */
package com.albenex.pss.util.h264;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NalDataReader {

    private ByteBuffer src;
    private int start;
    private int curr;
    private int bitsLeft;

    public NalDataReader(byte[] data) {
        this(ByteBuffer.wrap(data));
    }

    public NalDataReader(ByteBuffer bb) {
        src = bb;
        src.order(ByteOrder.BIG_ENDIAN);
        start = bb.position();
    }
    
    @Override
    public NalDataReader clone() {
        NalDataReader result = new NalDataReader(src.duplicate());
        result.curr = curr;
        result.bitsLeft = bitsLeft;
        return result;
    }

    public int getBit() throws IOException {
        return getBits(1);
    }

    public boolean getBitBool() throws IOException {
        return (getBits(1) != 0);
    }

    public boolean hasBits(int numBits) throws IOException {
        return bitsLeft+src.remaining()*8 >= numBits;
    }

    /**
     * Refills always start on a byte boundary, so align(8) moves to the next whole byte.
     */
    public void align(int bitMultiple) {
        bitsLeft -= (bitsLeft%bitMultiple);
    }

    /**
     * numBits must be 0 to 32. The mask clears bits above the ones requested, including stale
     * bytes left in curr by a short refill. A value split across refills is put together from the
     * remaining bits shifted up and the first new bits: with 3 left and 5 requested, the 3 bits
     * move left by 2 and are OR-ed with 2 new ones.
     */
    public int getBits(int numBits) throws IOException {
        if(numBits == 0) {
            return 0;
        }
        if(bitsLeft == 0) {
            readMore();
        }
        if(bitsLeft >= numBits) {
            int result = (curr >>> (bitsLeft-numBits)) & (-1 >>> (32-numBits));
            bitsLeft -= numBits;
            return result;
        }

        // value straddles the buffered word: take what is left, then refill
        int firstBits = bitsLeft;
        int result = getBits(firstBits) << (numBits - firstBits);
        readMore();
        // An empty or short refill at the end of the data lands here.
        if(bitsLeft < numBits - firstBits) {
            throw new IOException("Run out of bits");
        }
        result |= getBits(numBits - firstBits);
        return result;
    }

    /**
     * Reads from a clone, so this reader's buffer and position are unchanged.
     */
    public int peekBits(int numBits) throws IOException {
        return clone().getBits(numBits);
    }

    public long getBitsLong(int numBits) throws IOException {
        if(numBits <= 32) {
            return getBits(numBits) & 0xFFFFFFFFL;
        }
        // The high part is read first, then the low 32 bits, masked to stop sign extension.
        return (((long) getBits(numBits-32)) << 32) + (getBits(32) & 0xFFFFFFFFL);
    }

    public void skipBits(int numBits) throws IOException {
        // Chunks of 32 because getBits returns at most 32 bits.
        while(numBits>32) {
            getBits(32);
            numBits-=32;
        }

        getBits(numBits);
    }

    public void skipAll() {
        src.position(src.limit());
        bitsLeft = 0;
        curr = 0;
    }

    /**
     * Counts leading zero bits, then reads that many more: the value is 2^len plus those bits
     * minus 1, so 00101 gives (4|1)-1 = 4.
     */
    public int getUe() throws IOException {
        int len = 0;
        while(getBit() == 0) {
            len++;
        }
        if(len == 0) {
            return 0;
        }
        return (1 << len | getBits(len)) - 1;
    }

    public long getUeLong() throws IOException {
        int len = 0;
        while(getBit() == 0) {
            len++;
        }
        if(len == 0) {
            return 0;
        }
        return (1L << len | getBitsLong(len)) - 1;
    }

    /**
     * Maps ue 1, 2, 3, 4 to 1, -1, 2, -2: odd codes are positive and even ones negative.
     */
    public int getSe() throws IOException {
        int ue = getUe();
        if(ue == 0) {
            return 0;
        }
        if((ue & 1) != 0) {
            return (ue + 1) >>>1;
        }
        return -(ue >>> 1);
    }

    public byte[] getBytes(int numBytes) throws IOException {
        byte[] result = new byte[numBytes];
        for(int i=0;i<numBytes;i++)
            result[i] = (byte) getBits(8);
        return result;
    }

    private void readMore(){
        assert bitsLeft==0;
        // Takes a whole int when at least 4 bytes remain; near the end the last 1 to 3 bytes are
        // shifted in at the low end.
        if(src.remaining() >= 4) {
            curr = src.getInt();
            bitsLeft += 32;
        } else {
            while(src.remaining() > 0) {
                curr = (curr<<8) | (src.get() & 0xFF);
                bitsLeft += 8;
            }
        }
    }

    public int getBitsCount()
    {
        // Bits taken from src since construction, minus the bits still buffered.
        return ((src.position()-start)<<3)-bitsLeft;
    }

    public long getBitsLeft()
    {
        return src.remaining()*8+bitsLeft;
    }

    /**
     * Moves src back over the whole unread bytes still buffered, so its position ends just after
     * the last byte that bit reads consumed, fully or in part.
     */
    public ByteBuffer unbuffer() {
        if(bitsLeft>=8)
        {
            src.position(src.position()-(bitsLeft>>3));
        }
        return src;
    }
}
