/*
 * Copies one import task's file into an exclusive file-store location through a DownloadPipe and
 * reports the bytes written. The source is either a plain path or a zip entry. Single files go
 * through importMediaFile and multi-file assets through importAssetFile; the two differ only in
 * how the store file is opened and whether video info is returned. For referenced sources the
 * handler may first save a recovery record and move the source into the store. movedAtomically
 * carries that outcome into pipe creation and decides whether the source is deleted after
 * streaming, so one handler serves one task.
 */
package com.albenex.pss.importer;

import com.albenex.pss.importer.task.DownloadPipeImportTask;
import com.albenex.pss.manager.logic.download.DownloadPipe;
import com.albenex.pss.manager.logic.download.DownloadPipeState;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.util.FunctionUtil;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;

public class DownloadPipeHandler {
	
	private final static Log LOG = Log.makeLog();
	
	private final Logic logic;
	private final DownloadPipeImportTask task;
	/**
	 * Set by maybeMoveReferencedFile and read when the pipe is created, so the move has to happen
	 * before createDownloadPipe.
	 */
	private boolean movedAtomically;
	
	public DownloadPipeHandler(Logic logic, DownloadPipeImportTask task) {
		this.logic = logic;
		this.task = task;
	}

	
	public DownloadPipeState importMediaFile() throws Throwable {
		
		if (task.isMultiFileAsset()) {
			return importAssetFile();
		}

		final Device device = getDevice();
		final DeviceFile deviceFile = logic.importLogic().getDeviceFile(task.isOriginal(), task.getDeviceFileId());
		DownloadPipeState state;
		Path resourcePath = getResourcePath();

		try (final ExclusiveFileStoreFile file = logic.getExclusiveFileStoreFile(deviceFile)) {

			// A move is tried only when settings allow it, the task is a reference, the store
			// exposes a direct file and no conversion is needed. For example, a referenced file
			// that needs conversion is always copied, never moved.
			final boolean wantToMove = !logic.getInitSettings().getAssetImportReferencedCopyOnly()
					&& task.isReference() //
					&& file.getDirectAccessFile() != null
					&& (task.getConversionInfo() == null || !task.getConversionInfo().isConversionRequired());

			if (wantToMove) {
				resourcePath = maybeMoveReferencedFile(file, resourcePath);
			}

			final DownloadPipe downloadPipe = createDownloadPipe(device, file);
			stream(resourcePath, downloadPipe);

			// If the move did not succeed, the source was streamed as a copy, so it is removed
			// here once the store file exists.
			if (wantToMove && !movedAtomically) {
				deleteReferencedFile(file, resourcePath);
			}

			state = new DownloadPipeState(downloadPipe.getBytesWrittenToStorage(), downloadPipe.getVideoInfo(true));
		}
		
		return state;
	}	
	
	/**
	 * Same flow as importMediaFile, but the target is the task's file name inside an exclusive
	 * store directory, and no video info is returned.
	 */
	DownloadPipeState importAssetFile() throws Throwable {
		
		final Device device = getDevice();
		final DeviceFile deviceFile = logic.importLogic().getDeviceFile(task.isOriginal(), task.getDeviceFileId());
		DownloadPipeState state;
		Path resourcePath = getResourcePath();

		try (final ExclusiveFileStoreDir dir = logic.getExclusiveFileStoreDir(deviceFile);
				final ExclusiveFileStoreFile file = dir.file(task.getFilename())) {

			final boolean wantToMove = !logic.getInitSettings().getAssetImportReferencedCopyOnly()
					&& task.isReference() //
					&& file.getDirectAccessFile() != null
					&& (task.getConversionInfo() == null || !task.getConversionInfo().isConversionRequired());

			if (wantToMove) {
				resourcePath = maybeMoveReferencedFile(file, resourcePath);
			}

			final DownloadPipe downloadPipe = createDownloadPipe(device, file);
			stream(resourcePath, downloadPipe);

			if (wantToMove && !movedAtomically) {
				deleteReferencedFile(file, resourcePath);
			}

			state = new DownloadPipeState(downloadPipe.getBytesWrittenToStorage(), null);
		}
		
		return state;
	}	

	void deleteReferencedFile(ExclusiveFileStoreFile file, Path resourcePath) throws IOException {
		
		final File outputFile = file.getDirectAccessFile();
		// The source is deleted only if both the store copy and the source exist. A false result
		// from deleteIfExists is logged as a warning, not thrown.
		if (Files.exists(outputFile.toPath()) && Files.exists(resourcePath)) {
			// Just to be extra-extra careful, delete the original file if we've made a copy elsewhere
			if (Files.deleteIfExists(resourcePath)) {
				LOG.info("Deleted referenced source file %s", resourcePath);
			} else {
				LOG.warn("Failed to delete referenced source file %s", resourcePath);
			}
		}
	}

	Path maybeMoveReferencedFile(ExclusiveFileStoreFile file, Path resourcePath) throws Throwable {
		
		final File outputFile = file.getDirectAccessFile();
		
		try {

			// capture state that can be used to recover the import referenced file if its moved
			RecoveryFileReferenceAdto recoveryAdto = new RecoveryFileReferenceAdto();
			// The recovery record holds the store path and the job signature. It is saved before
			// anything moves, as the reference source path plus ".vmex", or the absolute resource
			// path plus ".vmex" when no reference source path is set.
			recoveryAdto.movedToPath = outputFile.getAbsolutePath();
			recoveryAdto.importJobSignature = task.getJob().getSignature();

			// saves recovery file next to the source
			logic.importLogic().saveReferencedRecoveryFile(Paths.get(String.format("%s.vmex", task.getReferenceSourcePath() == null ? resourcePath.toAbsolutePath() : task.getReferenceSourcePath())), recoveryAdto);
			
			final Path parentDir = outputFile.toPath().getParent();

			// A failure to create the parent directories throws an IOException that the catch
			// below logs, leaving the source where it was for copying.
			Files.createDirectories(parentDir);
			if (!Files.isDirectory(parentDir)) {
				throw new IOException("Failed to create directory " + parentDir);
			}
			
			// On success the returned path is the store file itself, so streaming then reads from
			// the store. On AtomicMoveNotSupportedException or any other IOException, the original
			// path is returned unchanged and the flag stays false.
			Files.move(resourcePath, outputFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
			movedAtomically = true;
			LOG.info("Moved file %s to %s", resourcePath, outputFile);
			resourcePath = outputFile.toPath();
			
		} catch (AtomicMoveNotSupportedException e) {
			 LOG.warn("Preferred atomic move failed. Copying file %s", resourcePath);
			 movedAtomically = false; // just making sure
		 } catch (IOException e) {
			 LOG.error(e, "Attempted move failed with error. Copying file %s", resourcePath);
			 movedAtomically = false; // just making sure
		 }

		return resourcePath;
	}

	Device getDevice() {
		
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			return ctxt.db.devices.find(task.getDeviceId());
		}
	}

	/**
	 * For a zip entry, the task path is resolved from the root of the zip's file system; otherwise
	 * it is used as a plain path.
	 */
	Path getResourcePath() throws Throwable {
		
		Path resourcePath = Paths.get(task.getPath());
		
		if (task.isInZip()) {
			final FileSystem zipFileSystem = logic.importLogic().getFileSystemForResource(Paths.get(task.getZipPath()), task.getZipFilename());
			resourcePath = zipFileSystem.getPath("/", task.getPath());
		}
		
		return resourcePath;
	}

	@SuppressWarnings("boxing")
	void stream(Path path, final DownloadPipe downloadPipe) throws IOException {
		LOG.info("Processing %s bytes for import %s", Files.size(path), task.getJob().getSignature());
		try (final InputStream in = Files.newInputStream(path)) {
			FunctionUtil.applyToStream(in, bytes -> {
				try {
					downloadPipe.feed(bytes);
					return true;
				} catch (Exception e) {
					throw new Error("Download error", e);
				}
			});
			downloadPipe.bytesExhausted();
		} finally {
			downloadPipe.shutdown();
		}
	}

	DownloadPipe createDownloadPipe(Device device, ExclusiveFileStoreFile file) throws Throwable {
		
		return DownloadPipe.create(task.getFileType(), task.getConversionInfo(), false, new Consumer<Long>() {
			
			// The first progress call only records the time; later calls log at most once every 10
			// seconds. With a total of 1000 and 250 transferred it logs 25%, and a total of zero
			// or less logs -1.
			private long lastLogMillis = 0;
			private final long total = task.getSize();
			
			@Override
			public void accept(Long transferred) {
				final long now = System.currentTimeMillis();
				if (lastLogMillis == 0) {
					lastLogMillis = now;
					return;
				}
				if (now - lastLogMillis >= 10000) {
					LOG.info("Processed %d%% of %s bytes for import %s", total > 0 ? (transferred * 100 / total) : -1, total, task.getJob().getSignature());
					lastLogMillis = now;
				}
			}
			
		}, n -> {
			// Bytes written to storage are also added to the live footage statistics.
			logic.getLiveStatsTracker().trackFootageBytesWritten(n);
		}, file, task.getSize(), null, null, logic, device, task.getFilename(), null, null, movedAtomically);
	}

	boolean isMovedAtomically() {
		return movedAtomically;
	}

}
