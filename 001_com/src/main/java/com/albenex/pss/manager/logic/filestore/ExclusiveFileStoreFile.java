/*
 * File node with exclusive access that writes, copies into and deletes the file named by name in
 * its store, and can also serve as the output file of a download pipe. Its ref, temp write access
 * and local factory all derive from that store and name.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.logic.download.DownloadPipeOutputFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ExclusiveFileStoreFile extends LockedFileStoreFile implements DownloadPipeOutputFile, ExclusiveFileStoreNode {

	ExclusiveFileStoreFile(FileStoreController store, String name, FileLockHolder lockHolder) {
		super(store, name, lockHolder);
	}
	
	@Override
	public FileStoreOutputStream write() throws IOException, FileStoreUnavailableException {
		return store.write(name);
	}
	
	public FileSpaceFileSize copyFrom(File srcFile) throws IOException {
		return store.copyFrom(name, srcFile);
	}
	
	public FileSpaceFileSize copyFrom(InputStream src) throws IOException {
		return store.copyFrom(name, src);
	}

	@Override
	public void deleteNow() {
		store.delete(name, false, false, lockHolder);
	}
	
	public boolean tryDelete() {
		return this.store.tryDelete(name, false) == null;
	}
	
	public ExclusiveFileStoreFileRef toExclusiveRef() {
		// The ref carries only the filespace id and the name, not the lock holder.
		return new ExclusiveFileStoreFileRef(store.getFileSpaceId(), name);
	}
	
	public FileStoreTempWriteAccess getTempAccessForWrite() throws IOException, FileStoreUnavailableException {
		// Gives write access through the store's temporary directory, bound to this file.
		return new FileStoreTempWriteAccess(store.getTmpDir(), this);
	}
	
	/**
	 * This does not take exclusive access as it does not conflict with
	 * attempts to delete it. 
	 */
	public static ExclusiveFileStoreFile createLocal(File file) {
		// Taking the absolute path first means a bare relative name still has a parent directory,
		// which becomes the store root, and the node's name is just the file name.
		return new ExclusiveFileStoreFile(FileStoreNodeUtil.makeServiceForLocal(file.getAbsoluteFile().getParentFile(), null), file.getName(), null);
	}

}
