/*
 * Creation result that splits annotations into two lists: those created and those rejected.
 */
package com.albenex.pss.manager.logic.evidence.dto;

import java.util.List;

public class AnnotationsCreationResponseAdto {
    public List<AnnotationCreationSuccessResponseAdto> successes;
    public List<AnnotationCreationErrorResponseAdto> errors;
}
