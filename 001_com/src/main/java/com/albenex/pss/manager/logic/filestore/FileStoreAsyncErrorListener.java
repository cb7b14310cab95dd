package com.albenex.pss.manager.logic.filestore;

import java.io.IOException;

/**
 * Can be notified of write errors inside asynchronous file
 * writes.
 */
public interface FileStoreAsyncErrorListener {

	/**
	 * Called (possibly on another thread!) if a write attempt inside an
	 * asynchronous write fails.
	 * @param driver The filestore driver where the write failed.
	 * @param ex The IOException that was thrown.
	 * @param relativePath The file that was being written
	 */
	void asyncWriteError(FileStoreDriver driver, IOException ex, String relativePath) throws IOException;
}
