/*
 * A serializable record of one file or directory entry, holding either its size and modification
 * time or the error that stopped them being read.
 */
package com.albenex.pss.manager.util;

import java.io.Serializable;

public class FileInformation implements Serializable {

	private static final long serialVersionUID = -4761618599697220724L;
	private String name;
	private long size;
	private long lastModified;
	private boolean directory;

	private Throwable error;
	
	public FileInformation(String name, long size, long lastModified, boolean directory) {
		this.name = name;
		this.size = size;
		this.directory = directory;
		this.lastModified = lastModified;
	}
	
	public FileInformation(String name, boolean directory, Throwable error) {
		this.name = name;
		this.directory = directory;
		this.error = error;
		// Marks the time as unknown; size stays 0, so hasError tells callers which constructor was
		// used.
		this.lastModified = -1;
	}
	
	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}

	public boolean isDirectory() {
		return directory;
	}

	public Throwable getError() {
		return error;
	}
	
	public boolean hasError() {
		return error != null;
	}

	public long getLastModified() {
		return lastModified;
	}
		
	@Override
	public String toString() {
		// Error entries show the error message instead of the size.
		if (error != null)
			return String.format("%s (dir=%s), error=%s", name, directory, error.getMessage());
		else
			return String.format("%s (dir=%s), size=%s", name, directory, size);
	}
	
}
