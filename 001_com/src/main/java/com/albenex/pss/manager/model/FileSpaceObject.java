package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.IHibernateEntity;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;

import jakarta.persistence.Transient;

import java.util.Collections;
import java.util.List;

/**
 * Something stored in a file space: a video, an export, a report, a backup, an attachment, ...
 * Its path is relative to the root of its file space, and its size is what is reserved for it
 * there (null until space is allocated).
 */
public interface FileSpaceObject extends IHibernateEntity, FileSpaceReservable {

	/**
	 * Together with getFileSpaceObjectType, this names the object between processes.
	 */
	Long getId();

	void setId(Long id);

	String getPath();

	FileSpace getFileSpace();

	/**
	 * Null until space is allocated; see safeGetSize.
	 */
	Long getSize();

	/**
	 * The size, 0 while none is allocated.
	 */
	@Transient
	default long safeGetSize() {
		Long size = getSize();
		// Unboxing a null would throw, so an unallocated object counts as 0.
		return size == null ? 0 : size;
	}

	Filesystem.FileSpaceCategory getFileSpaceCategory();

	/**
	 * Records the space reserved for the object; a null file space releases it.
	 */
	void setFileSpaceAllocation(FileSpace fileSpace, Long size);

	/**
	 * An object stored as a directory may list its files through getDirectoryEntries.
	 */
	boolean isStoredAsDirectory();

	FileSpaceObjectType getFileSpaceObjectType();

	/**
	 * True once all of the object's content has been written.
	 */
	boolean isFileSpaceObjectComplete();

	/**
	 * Whether the object's directory has entries of its own (see getDirectoryEntries).
	 */
	@Transient
	default boolean hasDirectoryEntries() {
		// By default there are no entries, and getDirectoryEntries then gives an empty list.
		return false;
	}

	/**
	 * The files in the object's directory that are recorded with it.
	 */
	@Transient
	default List<FileSpaceObjectSubFile> getDirectoryEntries() {
		// An immutable empty list: callers must not add to what this returns.
		return Collections.emptyList();
	}
}
