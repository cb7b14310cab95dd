/*
 * Copies one locked file store file to a response stream in 4096-byte chunks, then releases the
 * file through close.
 */
package com.albenex.pss.manager.httpresource;

import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import jakarta.ws.rs.core.StreamingOutput;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.jetty.io.EofException;

/**
 * Wraps a LockedFileStoreFile as a StreamingOutput.
 */
public class StreamingFileOutput implements StreamingOutput, Closeable {
	private static final Log LOG = Log.makeLog();
	private LockedFileStoreFile file;

	public StreamingFileOutput(final LockedFileStoreFile file) {
		this.file = file;
	}

	@Override
	public void close() {
		IoUtil.close(file);
	}

	@Override
	public void write(final OutputStream output) throws IOException {
		try (final InputStream fis = file.read()) {
			IoUtil.copyInputStreamToOutputStream(fis, output, 4096);
		} catch (final EofException e) {
			LOG.error("The file could not be written");
		} finally {
			// Releases the file after every write attempt, whether it succeeded or failed.
			close();
		}

	}

}
