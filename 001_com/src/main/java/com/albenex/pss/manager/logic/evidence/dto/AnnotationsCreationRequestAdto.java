/*
 * Request body listing the annotations to create. addAnnotation creates the list on its first call
 * and then appends in call order; duplicates and nulls are kept.
 */
package com.albenex.pss.manager.logic.evidence.dto;

import com.albenex.pss.manager.logic.ccvault.CCVaultRequest;

import java.util.ArrayList;
import java.util.List;

public class AnnotationsCreationRequestAdto implements CCVaultRequest {
	public List<AnnotationRequestAdto> annotations;

	public void addAnnotation(AnnotationRequestAdto annotation) {
		if (annotations == null) {
			annotations = new ArrayList<>();
		}
		annotations.add(annotation);
	}
}
