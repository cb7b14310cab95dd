/*
 * Persists an uploaded or generated file placed in a file space, such as an attachment, device
 * image, themed resource, help file or file chunk. A random identifier fixed at construction names
 * the file; the attachment type then decides both the storage path built from it and which file
 * space category it belongs to. Space allocation sets the file space and size together, a null
 * size meaning nothing is allocated yet, and the object counts as complete once its uploaded flag
 * is set.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.util.Date;
import java.util.UUID;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * The identifier column is unique and indexed, so lookups by identifier stay fast and two rows can
 * never share one.
 */
@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = "identifier"), indexes = @Index(name = "attached_file_identifier_idx", columnList = "identifier"))
public class AttachedFile extends SerializableReplicatableHibernateEntity implements FileSpaceObject {

	private static final long serialVersionUID = -2783041546933584373L;

	/**
	 * Each type chooses a path layout in getPath and a file space category in
	 * getFileSpaceCategory, so a new constant needs a case in both switches.
	 */
	public enum AttachmentType {
		ATTACHMENT,
		DEVICE_IMAGE,
		THEMED_RESOURCE,
		HELP_FILE,
		FILE_CHUNK;
	}

	private String originalFileName;

	private String identifier;

	private FileSpace fileSpace;
	private Long size; // null: unallocated
	private boolean uploaded;
	private Date creationTimeStamp;
	private AttachmentType attachmentType;

	/**
	 * Size stays null and uploaded stays false until set later; the creation time is taken from
	 * the clock now.
	 */
	public AttachedFile(String originalFileName, AttachmentType attachmentType) {
		this.originalFileName = originalFileName;
		this.identifier = generateIdentifier(); // need identifier at getPath time
		this.creationTimeStamp = new Date();
		this.attachmentType = attachmentType;
	}

	/**
	 * Used by the persistence provider, which sets every property afterwards, including the
	 * attachment type that getPath needs.
	 */
	protected AttachedFile() {
	}

	/**
	 * Only ATTACHMENT files sit under a folder, so an ATTACHMENT with identifier abc gives
	 * attachments/abc, while every other type gives just abc.
	 */
	@Transient
	@Override
	public String getPath() {
		// TODO: this should be a root app constant
		switch (attachmentType) {
			case ATTACHMENT: return "attachments/" + identifier;
			case FILE_CHUNK: return identifier;
			case DEVICE_IMAGE: return identifier;
			case THEMED_RESOURCE: return identifier;
			case HELP_FILE: return identifier;
		}
		// Reached only by an AttachmentType constant with no case above; a null attachment type
		// already throws NullPointerException at the switch.
		throw new Error("unknown attachment type");
	}

	@JdbcTypeCode(Types.CLOB)
	@NotNull
	public String getOriginalFileName() {
		return originalFileName;
	}

	public void setOriginalFileName(String fileName) {
		this.originalFileName = fileName;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getCreationTimeStamp() {
		return creationTimeStamp;
	}

	public void setCreationTimeStamp(Date timeStamp) {
		this.creationTimeStamp = timeStamp;
	}

	@Column(nullable = false, length = 255)
	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	@Column(nullable = true)
	@Override
	public Long getSize() {
		return size;
	}

	/**
	 * Lets callers add up sizes without null checks, so an unallocated file counts as 0 bytes.
	 */
	@Transient
	@Override
	public long safeGetSize() {
		return size == null ? 0 : size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	@NotNull
	public boolean isUploaded() {
		return uploaded;
	}

	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}

	@Override
	public String toString() {
		return "AttachedFile: " + identifier + " (" + originalFileName + ")";
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "file_space_id", nullable = true)
	@Override
	public FileSpace getFileSpace() {
		return fileSpace;
	}

	public void setFileSpace(FileSpace fileSpace) {
		this.fileSpace = fileSpace;
	}

	@Transient
	private static String generateIdentifier() {
		return UUID.randomUUID().toString();
	}

	/**
	 * ATTACHMENT files go to FOOTAGE space and every other type to RESOURCES.
	 */
	@Transient
	@Override
	public Filesystem.FileSpaceCategory getFileSpaceCategory() {
		switch (attachmentType) {
			case ATTACHMENT: return Filesystem.FileSpaceCategory.FOOTAGE;
			case FILE_CHUNK: return Filesystem.FileSpaceCategory.RESOURCES;
			case DEVICE_IMAGE: return Filesystem.FileSpaceCategory.RESOURCES;
			case THEMED_RESOURCE: return Filesystem.FileSpaceCategory.RESOURCES;
			case HELP_FILE: return Filesystem.FileSpaceCategory.RESOURCES;
		}
		throw new Error("unknown attachment type");
	}

	@Transient
	@Override
	public void setFileSpaceAllocation(FileSpace fileSpace, Long size) {
		this.fileSpace = fileSpace;
		this.size = size;
	}

	@Transient
	@Override
	public boolean isStoredAsDirectory() {
		return false;
	}

	protected void setAttachmentType(AttachmentType attachmentType) {
		this.attachmentType = attachmentType;
	}

	public AttachmentType getAttachmentType() {
		return attachmentType;
	}

	@Transient
	@Override
	public FileSpaceObjectType getFileSpaceObjectType() {
		return FileSpaceObjectType.ATTACHED_FILE;
	}

	/**
	 * Completion is exactly the uploaded flag; space allocation alone does not make the object
	 * complete.
	 */
	@Transient
	@Override
	public boolean isFileSpaceObjectComplete() {
		return isUploaded();
	}
}
