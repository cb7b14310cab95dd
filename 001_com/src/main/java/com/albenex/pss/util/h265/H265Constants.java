/*
 * NAL unit type codes for the three H.265 parameter-set kinds, shared by parsers.
 */
package com.albenex.pss.util.h265;

public class H265Constants
{
    public static final int NAL_TYPE_VPS = 0x20; // 32
    public static final int NAL_TYPE_SPS = 0x21; // 33
    public static final int NAL_TYPE_PPS = 0x22; // 34
}
