/*
 * Lists the frame packing choices: none, ZIP or NAKED.
 */
package com.albenex.pss.mediaserver;

public enum FramePackingMode
{
    NONE,

    ZIP,

    NAKED
}
