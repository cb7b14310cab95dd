package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * The files of an export job that have already been uploaded to the evidence store, by upload
 * file name, so that a retried job does not upload them again. Stored with the job as JSON.
 */
public class CCVaultUploadRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	private Set<String> completedFiles = new HashSet<>();

	public CCVaultUploadRecord() {
	}

	public boolean isCompleted(String fileName) {
		return completedFiles != null && completedFiles.contains(fileName);
	}

	public void markCompleted(String fileName) {
		// A null set is replaced on the first mark; isCompleted already treats it as empty.
		if (completedFiles == null) {
			completedFiles = new HashSet<>();
		}
		completedFiles.add(fileName);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// Equal when both records hold the same names. A null set does not equal an empty one.
		return Objects.equals(completedFiles, ((CCVaultUploadRecord) o).completedFiles);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(completedFiles);
	}

	/**
	 * Lets Hibernate read and write the record as JSON (see JsonUserType).
	 */
	public static class CCVaultUploadRecordUserType extends JsonUserType<CCVaultUploadRecord> {
		public CCVaultUploadRecordUserType() {
			super(CCVaultUploadRecord.class);
		}
	}
}
