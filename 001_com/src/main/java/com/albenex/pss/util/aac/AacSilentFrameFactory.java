package com.albenex.pss.util.aac;

import java.io.ByteArrayOutputStream;

/**
 * Raw AAC frames (raw_data_block, 14496-3 4.4.2.1) that decode to silence: every channel element
 * carries a long window with no scale factor bands, so no spectral data.
 */
public class AacSilentFrameFactory {

    private static final int ID_SCE = 0;
    private static final int ID_CPE = 1;
    private static final int ID_LFE = 3;
    private static final int ID_END = 7;

    /** The syntactic elements of each channelConfiguration (14496-3 Table 1.19). */
    private static final int[][] ELEMENTS = {
        null,
        { ID_SCE },
        { ID_CPE },
        { ID_SCE, ID_CPE },
        { ID_SCE, ID_CPE, ID_SCE },
        { ID_SCE, ID_CPE, ID_CPE },
        { ID_SCE, ID_CPE, ID_CPE, ID_LFE },
        { ID_SCE, ID_CPE, ID_CPE, ID_CPE, ID_LFE },
    };

    /**
     * A silent frame for the stream, or null where none can be made: a channel layout from a
     * program config element, SBR/PS (which needs extension data), or an object type other than
     * AAC Main, LC or LTP.
     */
    public static byte[] findFrame(Mpeg4AudioConfig config) {
        // Object types 1, 2 and 4 are AAC Main, LC and LTP. Only these use the plain element
        // syntax written below.
        boolean plainAac = config.object_type == 1 || config.object_type == 2 || config.object_type == 4;
        // chan_config 0, meaning a program config element, and values past the table have no fixed
        // element list.
        if (!plainAac || config.sbr || config.ps || config.chan_config < 1 || config.chan_config >= ELEMENTS.length) {
            return null;
        }
        BitWriter w = new BitWriter();
        // Instance tags are counted per element id, so channel config 5 gives CPE tags 0 and 1.
        int[] tags = new int[8];
        for (int id : ELEMENTS[config.chan_config]) {
            w.write(id, 3);
            w.write(tags[id]++, 4); // element_instance_tag
            if (id == ID_CPE) {
                // With a common window, the two channels share the single ics_info written next.
                w.write(1, 1); // common_window
                writeIcsInfo(w);
                w.write(0, 2); // ms_mask_present
                writeIcs(w, false);
                writeIcs(w, false);
            } else {
                writeIcs(w, true);
            }
        }
        // ID_END closes the raw_data_block. Byte alignment follows in toByteArray.
        w.write(ID_END, 3);
        return w.toByteArray();
    }

    /** ics_info: long window, no bands, no prediction. */
    private static void writeIcsInfo(BitWriter w) {
        w.write(0, 1); // ics_reserved_bit
        w.write(0, 2); // window_sequence ONLY_LONG_SEQUENCE
        w.write(0, 1); // window_shape
        // max_sfb 0 means no section or scale factor data follows, so every spectral coefficient
        // is zero.
        w.write(0, 6); // max_sfb
        w.write(0, 1); // predictor_data_present
    }

    /** individual_channel_stream; its own ics_info unless the CPE shares one (common_window). */
    private static void writeIcs(BitWriter w, boolean withIcsInfo) {
        w.write(0, 8); // global_gain
        if (withIcsInfo) {
            writeIcsInfo(w);
        }
        // All three flags are zero, so they are written as one 3-bit field.
        w.write(0, 3); // pulse_data_present, tns_data_present, gain_control_data_present
    }

    private static class BitWriter {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int bits;

        void write(int value, int n) {
            for (int i = n - 1; i >= 0; i--) {
                // Bits go in most significant first, the order the AAC bitstream uses.
                current = (current << 1) | ((value >>> i) & 1);
                if (++bits == 8) {
                    out.write(current);
                    current = 0;
                    bits = 0;
                }
            }
        }

        byte[] toByteArray() {
            if (bits > 0) {
                // The last byte is padded with zero bits, so 11 bits written become 2 bytes.
                write(0, 8 - bits); // byte alignment
            }
            return out.toByteArray();
        }
    }
}
