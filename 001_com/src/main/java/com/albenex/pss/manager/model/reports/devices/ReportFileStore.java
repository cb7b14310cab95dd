package com.albenex.pss.manager.model.reports.devices;

import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The directory in a file space that a report writes its files to, and its subdirectories. Keeps
 * count of the space the written files take, which becomes the report's size.
 */
public class ReportFileStore {

	/**
	 * The directory the report writes into; subdirectories get their own directory object but
	 * share the counter below.
	 */
	private final ExclusiveFileStoreDir dir;
	private final boolean useUtf8Bom;
	/**
	 * Shared with the subdirectories, so that the total covers them.
	 */
	private final AtomicLong spaceConsumed;

	public ReportFileStore(ExclusiveFileStoreDir dir, boolean useUtf8Bom) {
		this(dir, useUtf8Bom, new AtomicLong());
	}

	private ReportFileStore(ExclusiveFileStoreDir dir, boolean useUtf8Bom, AtomicLong spaceConsumed) {
		this.dir = dir;
		this.useUtf8Bom = useUtf8Bom;
		this.spaceConsumed = spaceConsumed;
	}

	public ReportFileStore createSubdir(String name) {
		// The subdirectory shares this store's counter and BOM setting, so files written there add
		// to the same total.
		return new ReportFileStore(dir.subdir(name), useUtf8Bom, spaceConsumed);
	}

	/**
	 * Whether the report's text files start with a byte order mark, for spreadsheet programs.
	 */
	public boolean getUseUtf8Bom() {
		return useUtf8Bom;
	}

	/**
	 * A writer of a new file in this directory, in UTF-8; the caller closes it.
	 */
	public Writer getUtf8Writer(String fileName) throws IOException {
		ExclusiveFileStoreFile file = dir.file(fileName);
		OutputStream os = file.write();
		return new OutputStreamWriter(new FilterOutputStream(os) {
			// Bytes that have passed through this stream; the file store turns the count into the
			// space the file takes.
			private long size;
			private boolean closed;

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				size++;
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				size += len;
			}

			@Override
			public void close() throws IOException {
				// Close can be reached more than once, from the writer and again from the caller;
				// the flag keeps the file from being counted twice.
				if (!closed) {
					closed = true;
					// The file is closed first and counted only if that succeeds; when the close
					// throws, nothing is added.
					super.close();
					spaceConsumed.addAndGet(file.getSpaceConsumedByFile(size));
				}
			}
		}, StandardCharsets.UTF_8);
	}

	/**
	 * The space that the files written so far take in the file space.
	 */
	public long getTotalSizeOnDisk() {
		return spaceConsumed.get();
	}
}
