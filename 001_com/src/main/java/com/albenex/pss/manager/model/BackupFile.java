/*
 * A database record for one backup file, such as a PostgreSQL dump or an incident file list. It
 * takes part in file-space accounting through FileSpaceObject. The constructor stamps the creation
 * time. The space and size stay empty until setFileSpaceAllocation sets both together. The
 * complete flag both is persisted and answers isFileSpaceObjectComplete.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.HibernateEntity;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.util.DateUtil;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.util.Date;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
public class BackupFile extends HibernateEntity implements FileSpaceObject {

	public static enum BackupFileType {
		POSTGRES_DATABASE, INCIDENT_FILE_LIST
	}

	private String name;
	private BackupFileType backupFileType;
	private Date creationTimeStamp;
	private FileSpace fileSpace;
	private Long size;
	private boolean complete;

	protected BackupFile() {
	}

	public BackupFile(final String name, final BackupFileType backupFileType) {
		this.name = name;
		this.backupFileType = backupFileType;
		// The time is taken once at construction, not when the row is saved.
		this.creationTimeStamp = DateUtil.getNow();
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getName() {
		return name;
	}

	protected void setName(final String name) {
		this.name = name;
	}

	@NotNull
	public BackupFileType getBackupFileType() {
		return backupFileType;
	}

	protected void setBackupFileType(final BackupFileType backupFileType) {
		this.backupFileType = backupFileType;
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(final boolean complete) {
		this.complete = complete;
	}

	@Override
	@Transient
	public boolean isFileSpaceObjectComplete() {
		return complete;
	}

	@NotNull
	public Date getCreationTimeStamp() {
		return creationTimeStamp;
	}

	public void setCreationTimeStamp(final Date creationTimeStamp) {
		this.creationTimeStamp = creationTimeStamp;
	}

	@Override
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "file_space_id", nullable = true)
	public FileSpace getFileSpace() {
		return fileSpace;
	}

	protected void setFileSpace(final FileSpace fileSpace) {
		this.fileSpace = fileSpace;
	}

	@Override
	public Long getSize() {
		return size;
	}

	protected void setSize(final Long size) {
		this.size = size;
	}

	@Override
	@Transient
	public Filesystem.FileSpaceCategory getFileSpaceCategory() {
		return Filesystem.FileSpaceCategory.BACKUPS;
	}

	@Override
	@Transient
	public void setFileSpaceAllocation(final FileSpace fileSpace, final Long size) {
		this.fileSpace = fileSpace;
		this.size = size;
	}

	@Override
	@Transient
	public boolean isStoredAsDirectory() {
		// A backup is always a single file, never a directory.
		return false;
	}

	@Override
	@Transient
	public String getPath() {
		return name;
	}

	@Override
	@Transient
	public FileSpaceObjectType getFileSpaceObjectType() {
		return FileSpaceObjectType.BACKUP_FILE;
	}

}
