/*
 * Holds a remote file's name, size and modification time in seconds. Its comparator orders files
 * by the number parsed from the end of each name.
 */
package com.albenex.pss.discovery.ssh;

import com.albenex.pss.discovery.util.FileUtil;
import com.albenex.pss.util.ObjectUtil;

import java.util.Comparator;
import java.util.Date;

public class FileInfo {
	public final String name;
	public final long size;
	public final int mtime;

	public FileInfo(long size, int mtime, String name) {
		this.size = size;
		this.mtime = mtime;
		this.name = name;
	}

	public Date getLastModifiedTime() {
		// Multiplying by 1000L makes the product a long, so large second counts cannot overflow
		// int. For example, mtime 1000 gives 1,000,000 ms, and zero or negative gives null.
		return mtime>0? new Date(mtime*1000L) : null;
	}

	@Override
	public String toString() {
		return String.format("FileInfo[name=%s, size=%s, mtime=%s]", name, size, mtime);
	}

	public Integer parseSuffixNumber(Integer defaultIfNone) {
		return FileUtil.parseSuffixToInt(name, defaultIfNone, false);
	}

	/** order by the number suffix of the file name */
	public static final Comparator<FileInfo> SUFFIX_NUMBER_COMPARATOR = new Comparator<FileInfo>() {
		@Override
		public int compare(FileInfo f1, FileInfo f2) {
			// Names that yield no suffix number count as 0, so they sort alongside a suffix of 0.
			return ObjectUtil.compare(FileUtil.parseSuffixToInt(f1.name, 0, false), FileUtil.parseSuffixToInt(f2.name, 0, false));
		}
	};

}
