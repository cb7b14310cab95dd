/*
 * Holds one file space category's used and maximum byte counts.
 */
package com.albenex.pss.manager.logic.filestore;

public class FileStorageBytes {

	public long usedBytes;
	public long maxBytes;

}
