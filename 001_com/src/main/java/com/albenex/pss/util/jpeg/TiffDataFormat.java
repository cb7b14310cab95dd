/*
 * Lists the data formats a TIFF or Exif field can use, each carrying the size in bytes of one
 * component; for example, one RATIONAL_U component takes 8 bytes.
 */
package com.albenex.pss.util.jpeg;

public enum TiffDataFormat {

    UNDEFINED_1(1),
    INT8_U(1),
    STRING(1),
    INT16_U(2),
    INT32_U(4),
    RATIONAL_U(8),
    INT8_S(1),
    UNDEFINED_2(1),
    INT16_S(2),
    INT32_S(4),
    RATIONAL_S(8),
    SINGLE(4),
    DOUBLE(8),
    UNKNOWN_EXIF(4),
    ;

    private int componentSizeBytes;

    private TiffDataFormat(int componentSizeBytes) {
        this.componentSizeBytes = componentSizeBytes;
    }

    public int getComponentSizeBytes() {
        return componentSizeBytes;
    }

}
