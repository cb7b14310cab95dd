/*
 * Mutable per-frame output that an annotation provider fills with crop arguments, a redaction
 * command string and eq arguments.
 */
package com.albenex.pss.mediaserver.annotation;

import com.albenex.codecserver.FilterFrameInfo;

public class MediaFrameAnnotations
{
    public String cropArgs;
    public String redactCommandString;
    public FilterFrameInfo.FilterFrameEqArgs eqArgs;
}
