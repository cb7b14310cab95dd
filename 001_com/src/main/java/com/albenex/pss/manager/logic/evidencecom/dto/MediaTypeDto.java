/*
 * Holds a video slot as a VideoTypeDto, which adds duration, and an other slot as a plain
 * MimeTypeDto.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class MediaTypeDto {

    public VideoTypeDto video;
    public MimeTypeDto other;
}
