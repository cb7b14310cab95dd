package com.albenex.pss.manager.logic.filestore;

/**
 * A fileref that indicates the file is not shared and should not be cached.
 */
public class ExclusiveFileStoreFileRef extends FileStoreFileRef {

	/**
	 * Kept for subclasses and frameworks that build the ref before its fields are set; public
	 * callers use the two-argument form.
	 */
	protected ExclusiveFileStoreFileRef() {
	}

	/**
	 * Creates a file ref which only exists in memory.
	 * @param fileSpaceId
	 * @param name
	 */
	public ExclusiveFileStoreFileRef(long fileSpaceId, String name) {
		super(fileSpaceId, name);
	}

}
