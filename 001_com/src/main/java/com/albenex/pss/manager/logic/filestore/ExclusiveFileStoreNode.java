package com.albenex.pss.manager.logic.filestore;

import java.io.Closeable;

/**
 * Operations available on FS nodes that are not shared between multiple actors
 */
public interface ExclusiveFileStoreNode extends Closeable {

	/**
	 * Deletes now. Node should not be used after deleting it.
	 */
	public void deleteNow();

}
