/*
 * Names a case by id plus a folder string; EvidenceCompletionRequestDto carries a list of these.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class CaseDto {

    public String id; // "8fe612089bfbc3019d22b76e041d4ceb"
    public String folder;
}
