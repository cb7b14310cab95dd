/*
 * Wraps one TextNoteDto; EvidenceCompletionRequestDto sends a list of these.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class NoteDto {


    public TextNoteDto textNote; // "text-note": {
}
