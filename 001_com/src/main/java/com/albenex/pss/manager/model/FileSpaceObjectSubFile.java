package com.albenex.pss.manager.model;

/**
 * A file recorded inside the directory of a FileSpaceObject that is stored as a directory, with
 * its expected size.
 */
public interface FileSpaceObjectSubFile {

	/**
	 * The name of the file within the directory.
	 */
	String getName();

	/**
	 * The size the file is expected to have.
	 */
	long getSize();

	/**
	 * Whether the file's content was checked as complete and correct.
	 */
	boolean isContentOkay();
}
