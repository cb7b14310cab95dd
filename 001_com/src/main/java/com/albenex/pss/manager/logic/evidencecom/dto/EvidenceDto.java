/*
 * Wraps one EvidenceDataDto with an untyped included list, so included entries stay plain Objects.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

import java.util.List;

public class EvidenceDto {

    public EvidenceDataDto data;
    public List<Object> included; // "included": []
}
