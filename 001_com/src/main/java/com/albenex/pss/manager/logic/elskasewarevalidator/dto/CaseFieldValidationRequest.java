/*
 * JSON request body for case validation, carrying the single case number field.
 */
package com.albenex.pss.manager.logic.elskasewarevalidator.dto;

public class CaseFieldValidationRequest {
    public String CaseNumber;

    public CaseFieldValidationRequest(String caseNumber) {
        CaseNumber = caseNumber;
    }
}
