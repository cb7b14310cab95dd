package com.albenex.pss.manager.logic.evidencecom.dto;

import java.util.List;

/**
 * Creation request plus the cases and notes sent when evidence is completed.
 */
public class EvidenceCompletionRequestDto extends EvidenceCreationRequestDto {

    public List<CaseDto> cases ;
                                 /* a case is a folder, not part
                                   of a manifest; the case dtos are
                                   added to the ingestion process, not
                                   the metadata */
    public List<NoteDto> notes ;
}
