/*
 * Adds a duration, held as a long, to the inherited MIME type string.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class VideoTypeDto extends MimeTypeDto {

    public long duration;
}
