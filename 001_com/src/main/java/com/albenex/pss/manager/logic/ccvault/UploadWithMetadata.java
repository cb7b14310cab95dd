/*
 * Collects textual tags, tag value ids, case numbers and enumerated tags for an upload into one
 * FileMetadata. Each add method creates that FileMetadata on first use, so subclasses need no
 * setup before calling them.
 */
package com.albenex.pss.manager.logic.ccvault;

import com.albenex.pss.manager.logic.ccvault2.request.FileMetadata;

import java.util.Arrays;

public abstract class UploadWithMetadata {
	public FileMetadata metadata;

	public void addTextualTag(String id, String value) {
		if (metadata == null) metadata = new FileMetadata();
		metadata.addTextualTag(id, value);
	}

	public void addTagValueId(String id) {
		if (metadata == null) metadata = new FileMetadata();
		metadata.addTagValueId(id);
	}

	public void addCaseNumber(String caseNumber) {
		if (metadata == null) metadata = new FileMetadata();
		metadata.addCaseNumber(caseNumber);
	}

	/**
	 * Arrays.stream throws on a null array. Each element goes through addCaseNumber in array
	 * order.
	 */
	public void addCaseNumbers(String[] caseNumbers) {
		Arrays.stream(caseNumbers).forEach(this::addCaseNumber);
	}

	public void addEnumeratedTag(String id, String valueId) {
		if (metadata == null) metadata = new FileMetadata();
		metadata.addEnumeratedTagId(id, valueId);
	}
}
