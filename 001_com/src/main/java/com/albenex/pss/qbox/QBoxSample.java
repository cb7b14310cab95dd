package com.albenex.pss.qbox;

import com.albenex.pss.util.CommsByteBuffer;

/**
 * Sample header of a (packetised) sample: its address and size.
 */
public class QBoxSample implements QBoxConstants {

    // The absolute address of this sample
    long addr;
    // The size, in bytes, of the packetised data
    long size;


    public static QBoxSample parse(CommsByteBuffer buffer) {
        QBoxSample sample = new QBoxSample();
        sample.addr = buffer.getUnsignedInt();
        sample.size = buffer.getUnsignedInt();
        return sample;
    }

    public String toDump() {
        // Both values are printed as 8-digit hex.
        return String.format(" sa:%08x ss:%08x", addr, size);
    }
}
