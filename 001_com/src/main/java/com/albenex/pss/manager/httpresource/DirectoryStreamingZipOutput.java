/*
 * Turns a locked file store directory into a zip for a JAX-RS response. Each file visited by
 * walkTree becomes one entry, and the optional info entry comes last. The directory is closed in a
 * finally block when writing ends, whether it succeeded or failed. The includeDirs flag chooses
 * between relative paths and bare file names for the entry names.
 */
package com.albenex.pss.manager.httpresource;

import com.albenex.pss.manager.logic.filestore.LockedFileStoreDir;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;

import org.eclipse.jetty.io.EofException;

/**
 * Streams the files of a locked directory as a zip and releases the directory
 * when done.
 */
public class DirectoryStreamingZipOutput extends AbstractStreamingZipOutput implements StreamingOutput, Closeable {
	private static final Log LOG = Log.makeLog();
	private final LockedFileStoreDir dir;
	/**
	 * When false, files with the same name in different subfolders get identical entry names.
	 */
	private final boolean includeDirs;

	public DirectoryStreamingZipOutput(final LockedFileStoreDir dir, final String password,
			final boolean includeDirs) {
		super(password);
		this.dir = dir;
		this.includeDirs = includeDirs;
	}

	@Override
	public void write(final OutputStream output) throws IOException, WebApplicationException {
		try (final var zos = new ZipOutputStream(output, password, StandardCharsets.UTF_8)) {
			// A lambda cannot throw a checked IOException or assign a local variable, so this
			// one-slot array carries the first error out of the walk.
			final IOException[] failure = new IOException[1];
			dir.walkTree(file -> {
				try {
					final String name = includeDirs ? dir.getRelativePath(file) : file.nameWithoutPath();
					zipParameters.setFileNameInZip(name);
					// The size comes from the store's reported length and is set before the entry
					// starts.
					zipParameters.setEntrySize(file.getLength());
					zos.putNextEntry(zipParameters);
					try (final var is = file.read()) {
						IoUtil.copyInputStreamToOutputStream(is, zos, 4096);
					}
					zos.closeEntry();
				} catch (final EofException e) {
					LOG.error("The file could not be written");
					failure[0] = e;
					return false;
				} catch (final IOException e) {
					LOG.error("Error sending zipped file: %s", e.getMessage());
					failure[0] = e;
					return false;
				}
				// Returning true keeps the walk going; a file that fails to copy ends the walk, and
				// its error is thrown below, outside the file store's walk.
				return true;
			});
			if (failure[0] != null) {
				throw failure[0];
			}
			// Written only if no file failed, so it always follows the last file entry.
			writeDownloadInfo(zos);
		} catch (final EofException e) {
			LOG.error("Error sending zipped file: %s", e.getMessage());
		} finally {
			// Releases the directory on success, on error and on disconnect alike.
			close();
		}
	}

	/**
	 * Also called at the end of write, so the lock is freed even if the caller never closes this
	 * object.
	 */
	@Override
	public void close() {
		IoUtil.close(dir);
	}

}
