package com.albenex.pss.coding;

/**
 * Golomb-style coding algorithm
 */
public class GolombCoding {
    private final int divisor;
    private final int b;
    private final int c;

    /**
     * Prepare the algorithm with the given positive integer
     * @param divisor Desired divisor for the most frequently occurring integer to be coded, strictly positive
     */
    public GolombCoding(int divisor) {
        this.divisor = divisor;
        // b is floor(log2(divisor)) and c counts remainders coded in b bits. For divisor 5, b is 2
        // and c is 8 - 5 = 3, so remainders 0-2 use 2 bits and 3-4 use 3 bits.
        this.b = (int)(Math.log(divisor) / Math.log(2));
        this.c = ((int)Math.pow(2, b + 1)) - divisor;
    }

    /**
     * Encodes the given value and writes it to the given bit writer
     * @param writer
     * @param value
     * @return number of bits written
     */
    public int encode(BitWriter writer, int value) {
        // Values are assumed non-negative; a negative value gives a negative quotient and
        // remainder.
        int quotient = value / divisor;
        int remainder = value % divisor;
        // Encode remainder with b bits or b+1 bits depending on value
        int rStart = remainder;
        int rLength = b;
        if (remainder >= c) {
            // Shifting by c keeps long codes apart from short ones. For divisor 5, remainder 3 is
            // written as 6 (110) in 3 bits.
            rStart += c;
            rLength += 1;
        }
        // Total encoded length: quotient, plus zero, plus remainder
        int size = quotient + 1 + rLength;
        // Write ones for unary code of quotient
        for (int i = 0; i < quotient; ++i) {
            writer.writeNext(true);
        }
        // Write zero to mark end of quotient
        writer.writeNext(false);
        // Write remainder using all the bits we allotted
        for (int i = 0; i < rLength; i++) {
            writer.writeNext((rStart & (1 << (rLength - i - 1))) != 0);
        }
        return size;
    }

    /**
     * Read the next value from the input bit stream;
     * @param reader
     * @return decoded integer retrieved from the bit stream
     */
    public int decode(BitReader reader) {
        // The quotient must be read before the remainder, since both come from the same stream in
        // order.
        return decodeQuotient(reader) * divisor + decodeRemainder(reader);
    }

    /**
     * Extract quotient from the input bit stream
     * @param reader
     * @return quotient estimate
     */
    private static int decodeQuotient(BitReader reader) {
        int value = 0;
        // A stream ending inside the unary run yields the ones counted so far.
        while (reader.hasMore() && reader.readNext()) {
            value++;
        }
        return value;
    }

    /**
     * Extract remainder from the input bit stream
     * @param reader
     * @return remainder estimate
     */
    private int decodeRemainder(BitReader reader) {
        // Eliminate special case of zero bits: remainder not encoded
        if (b == 0) {
            // With b 0 and divisor 1, the remainder is always 0. Divisor 1 gives c 1, so the
            // encoder writes one bit for remainder 0, which this skips.
            return 0;
        }
        int r = 0;
        int length = 0;
        // The target length grows to b+1 once the first b bits reach c or more.
        while (reader.hasMore() && length < (r < c ? b : b + 1)) {
            r <<= 1;
            if (reader.readNext()) {
                r |= 0b1;
            }
            length++;
        }
        return (length == b + 1) ? r - c : r;
    }
}
