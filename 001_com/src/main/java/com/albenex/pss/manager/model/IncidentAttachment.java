/*
 * Embeddable link from an incident to an AttachedFile, mapped through its getters. Soft deletion
 * is marked by a non-null deletion timestamp.
 */
package com.albenex.pss.manager.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Embeddable;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.util.Date;

@Embeddable
@Access(AccessType.PROPERTY)
public class IncidentAttachment implements Serializable {

	private static final long serialVersionUID = 1L;

	private AttachedFile attachedFile;

	private Date deletionTimeStamp;

	public Date getDeletionTimeStamp() {
		return deletionTimeStamp;
	}

	public void setDeletionTimeStamp(Date deletionTimeStamp) {
		this.deletionTimeStamp = deletionTimeStamp;
	}

	/**
	 * Loaded lazily and required by the join column. Only detach cascades to the file, so
	 * persisting or removing an attachment leaves the file row untouched.
	 */
	@ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.DETACH)
	@JoinColumn(name = "attached_file_id", nullable = false)
	public AttachedFile getAttachedFile() {
		return attachedFile;
	}

	public void setAttachedFile(AttachedFile attachedFile) {
		this.attachedFile = attachedFile;
	}

	@Transient
	public boolean isDeleted() {
		return deletionTimeStamp != null;
	}

	/**
	 * Reads the file's original name, so it needs attachedFile to be set and, for a lazy proxy, an
	 * open session to load it.
	 */
	@Transient
	public String getDescription() {
		return attachedFile.getOriginalFileName();
	}
}
