/*
 * Holds a MIME type string; VideoTypeDto extends it with a duration.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class MimeTypeDto {

    public String mimeType;
}
