/*
 * Keeps thumbnail data as an untyped Object.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class ThumbnailsDto {

    public Object data;
}
