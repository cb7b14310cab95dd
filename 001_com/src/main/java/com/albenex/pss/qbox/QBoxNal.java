/*
 * Represents one media unit from a QBox stream, tagged with a codec code (1 AAC, 2 H.264, 3
 * MPEG-4, 4 G.711, 5 JPEG, 6 MP2, 7 from parseH265). Each parse factory records the unit's length
 * and moves the CommsByteBuffer past the unit, either copying its bytes into data or skipping
 * them. H.264 and H.265 units also take a unit type from their first byte, which the predicates
 * and toDump read back.
 */
package com.albenex.pss.qbox;

import com.albenex.pss.util.CommsByteBuffer;

public class QBoxNal implements QBoxConstants {
    
    private long len;
    private int nalType;
    private int unitType;
    private byte[] data;
    
    
    private QBoxNal(int nalType) {
        this.nalType = nalType;
    }
            
    public boolean isAacNal() {
        return nalType == 1;
    }
    
    public boolean isG711Nal() {
        return nalType == 4;
    }
    
    public boolean isMP2Nal() {
        return nalType == 6;
    }
    
    public boolean isH264Nal() {
        return nalType == 2;
    }
    
    public boolean isMpeg4Nal() {
        return nalType == 3;
    }
    
    public boolean isJpegNal() {
        return nalType == 5;
    }

    /**
     * For codes 2 and 7 the length was read from the buffer as a prefix, so 4 is added to cover
     * it: a stored len of 500 reports 504.
     */
    public int getByteLength() {
        switch(nalType) {
        case 2 : 
        case 7 : return 4 + (int) len;
        default : return (int)len;
        }
    }
    
    public byte[] getData() {
        return data;
    }
    
    public static QBoxNal mkNal(long len, int type,int unitType,byte[] data) {
        QBoxNal nal = new QBoxNal(type);
        nal.len = len;
        nal.unitType = unitType;
        nal.data = data;
        return nal;
    }

    /**
     * len is the space the caller has for the whole unit, including the length word, hence the
     * subtraction of 4. Data is kept only when keepNal is set and the declared length fits;
     * otherwise at most the remaining space is skipped. For example, len 100 with a declared 120
     * becomes 96, skips 96 and leaves data null.
     */
    public static QBoxNal parseAac(long len,CommsByteBuffer buffer, boolean keepNal) {
        QBoxNal nal = new QBoxNal(1);
        nal.len = buffer.getUnsignedInt();
        len -= 4;
        if(len >= nal.len && keepNal) {
            nal.data = buffer.getBytes((int)nal.len);
        } else {
            buffer.skip(Math.min((int)nal.len,(int)len));
        }
        return nal;
    }

    public static QBoxNal parseG711(long len,CommsByteBuffer buffer) {
        QBoxNal nal = new QBoxNal(4);
        nal.len = len;
        buffer.skip((int)nal.len);
        return nal;
    }

    public static QBoxNal parseMP2(long len,CommsByteBuffer buffer) {
        QBoxNal nal = new QBoxNal(6);
        nal.len = len;
        buffer.skip((int)nal.len);
        return nal;
    }

    /**
     * Units shorter than 1000 are copied in full; longer ones keep only the first byte for the
     * unit type and skip the other len - 1, so data stays null. The low five bits give the type: a
     * first byte of 0x65 yields 5, which isH264IdrSlice tests for.
     */
    public static QBoxNal parseH264(CommsByteBuffer buffer) {
        QBoxNal nal = new QBoxNal(2);
        nal.len = buffer.getUnsignedInt();
        if(nal.len < 1000) {
            nal.data = buffer.getBytes((int)nal.len);
            nal.unitType = nal.data[0] & 0x1F;
        } else {
            nal.unitType = buffer.getSignedByte() & 0x1F;
            buffer.skip((int)(nal.len - 1));
        }
        return nal;
    }

    public static QBoxNal parseH265(CommsByteBuffer buffer) {
        QBoxNal nal = new QBoxNal(7);
        nal.len = buffer.getUnsignedInt();
        if(nal.len < 1000) {
            nal.data = buffer.getBytes((int)nal.len);
            nal.unitType = (nal.data[0] >> 1) & 0x3F;
        } else {
            // Shift binds tighter than the mask, so this equals the (b >> 1) & 0x3F of the other
            // branch; the mask also drops sign extension, and 0x40 gives 32.
            nal.unitType = buffer.getSignedByte() >> 1 & 0x3F;
            buffer.skip((int)(nal.len - 1));
        }
        return nal;
    }

    public static QBoxNal parseMpeg4(long len,CommsByteBuffer buffer) {
        return parseMpeg4(len,buffer,false);
    }
    public static QBoxNal parseMpeg4(long len,CommsByteBuffer buffer,boolean keepNal) {
        QBoxNal nal = new QBoxNal(3);
        nal.len = len;
        if(keepNal) {
            nal.data = buffer.getBytes((int)nal.len);
        } else {
            buffer.skip((int)nal.len);
        }
        return nal;
    }

    public static QBoxNal parseJpeg(long len,CommsByteBuffer buffer) {
        QBoxNal nal = new QBoxNal(5);
        nal.len = len;
        buffer.skip((int)nal.len);
        return nal;        
    }
    

    public boolean isH264IdrSlice() {
        return isH264Nal() && unitType==  5;
    }
    
    public String toDump() {
        String s;
        if(isAacNal()) {
            s = String.format(" AAC:%d",len);
        } else if(isG711Nal()) {
            s = String.format(" G711:%d",len);
        } else if(isMP2Nal()) {
            s = String.format(" MP2:%d",len);
        } else if(isMpeg4Nal()) {
            s = String.format(" MPG4:%d",len);
        } else if(isJpegNal()) {
            s = String.format(" JPEG:%d",len);
        } else if(unitType<QBOX_NAL_UNIT_TYPES.length) {
            s = String.format(" NAL_%s:%d",QBOX_NAL_UNIT_TYPES[unitType],len);
        } else {
            s = String.format(" NAL_%d:%d",unitType,len);
        }
        return s;
    }
}
