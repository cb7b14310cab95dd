/*
 * A note's text with a CreatedByDto for who wrote it and when.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class TextNoteDto {

    public String  note; // "text-note",
    public CreatedByDto createdBy; // "created-by": {
}
