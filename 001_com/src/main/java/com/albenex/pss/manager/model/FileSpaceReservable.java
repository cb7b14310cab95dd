package com.albenex.pss.manager.model;

import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;

/**
 * Something that holds space in a file space of its category: the file store allocates the space
 * and records where and how much through setFileSpaceAllocation (a null file space releases it).
 */
public interface FileSpaceReservable {

	/**
	 * Decides which kind of file space the object may be placed in.
	 */
	Filesystem.FileSpaceCategory getFileSpaceCategory();

	/**
	 * A null file space releases the reservation. Otherwise size is the number of bytes held
	 * there.
	 */
	void setFileSpaceAllocation(FileSpace fileSpace, Long size);

	/**
	 * Null until space is allocated.
	 */
	FileSpace getFileSpace();

	/**
	 * The bytes reserved; null until space is allocated.
	 */
	Long getSize();
}
