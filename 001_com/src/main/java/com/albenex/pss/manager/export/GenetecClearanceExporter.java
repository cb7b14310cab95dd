/*
 * Creates one evidence record on a clearance service, uploads every entry of a video map to it as
 * resources, completes the evidence, and blocks the caller until that asynchronous chain ends.
 * exportVideoFile starts the chain. processExportFile walks the map's iterator one entry at a time
 * and starts the next upload only from the callback of the previous one, so uploads never overlap.
 * The callbacks share a latch, an error list and one checksum DTO with the waiting thread. Once
 * the latch opens, the first recorded error is rethrown as an ExportException.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.clearance.ClearanceService;
import com.albenex.pss.manager.logic.clearance.dto.CompleteEvidenceChecksumDto;
import com.albenex.pss.manager.logic.clearance.dto.CreateEvidenceDto;
import com.albenex.pss.manager.logic.clearance.dto.CreateResourceDto;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.FilenameUtils;

public class GenetecClearanceExporter {

	/**
	 * Receives printf-style messages about the outcome of each stage; the upload task passes its
	 * log's info method here.
	 */
	public interface Logger {
		public void log(String format,Object...objects);
	}
	private final Logic logic;
	private final ProgressMonitor progress;
	private final PssUserOrGroup owner;
	private final Logger logger;

	/**
	 * One item to upload. A non-null file is read directly; otherwise videoFile is opened through
	 * the locked file store. If locations is set and exists, it is uploaded as a second JSON
	 * resource.
	 */
	public static class ExportFile {
		File file;
		VideoFile videoFile;
		String name;
		Date startTimeStamp;
		Date endTimeStamp;
		ExportTempFile locations;
		Digest digest;

		ExportFile(
				VideoFile videoFile,
				File file,
				String name, Date startTimeStamp, Date endTimeStamp,
				ExportTempFile locations,
				Digest digest) {
			this.videoFile = videoFile;
			this.file = file;
			this.name = name;
			this.startTimeStamp = startTimeStamp;
			this.endTimeStamp = endTimeStamp;
			this.locations = locations;
			this.digest = digest;
		}
	}

	public GenetecClearanceExporter(Logic logic, ProgressMonitor progress, PssUserOrGroup owner, Logger logger) {
		this.logic = logic;
		this.progress = progress;
		this.owner = owner;
		this.logger = logger;
	}

	/**
	 * Blocks until this device's evidence is created, every video is uploaded and the evidence is
	 * completed, or until one of these steps fails. An empty map still creates and completes an
	 * evidence with no resources, because the iterator reports success at once.
	 */
	public void exportVideoFile(String identifier, String description, ClearanceService factory, Map<String, ExportFile> videos, Device device)
			throws InterruptedException {
		// Counted down once by whichever terminal outcome happens: creation fails, an upload
		// fails, or completion finishes either way.
		CountDownLatch latch = new CountDownLatch(1);

		// Filled from callback threads and read after await; only the first entry is thrown.
		List<Throwable> errors = new ArrayList<>();

		CreateEvidenceDto evidenceDto = new CreateEvidenceDto(identifier, description, device);
		// This single instance is handed to every resource upload and finally to
		// completeEvidenceCreation.
		CompleteEvidenceChecksumDto evidenceChecksumDto = new CompleteEvidenceChecksumDto("Sha256");
		logic.clearanceLogic().createEvidence(owner, factory, evidenceDto, evidenceResult -> {
			if (evidenceResult.failed()) {
				logger.log("Failed to create evidence : %s",evidenceResult.cause());
				errors.add(evidenceResult.cause());
				latch.countDown();
				return;
			} else {
				// Uploads follow the map's own iteration order; only processExportFile advances
				// this iterator.
				Iterator<Map.Entry<String, ExportFile>> iterator = videos.entrySet().iterator();
				processExportFile(latch, factory, evidenceResult.result().evidenceId, iterator,evidenceChecksumDto, fileExportResult -> {
					if (fileExportResult.failed()) {
						logger.log("Export failed while uploading videos : %s",fileExportResult.cause());
						errors.add(fileExportResult.cause());
						latch.countDown();
					} else {
						logic.clearanceLogic().completeEvidenceCreation(owner,factory,evidenceResult.result().evidenceId,evidenceChecksumDto,result -> {
							if (result.failed()) {
								logger.log("Failed to complete evidence : %s",result.cause());
								errors.add(result.cause());
							} else {
								logger.log("Evidence Completed OK.");
							}
							latch.countDown();
						});
					}
				});
			}
		});

		latch.await();
		if (!errors.isEmpty()) {
			throw new ExportException(errors.get(0));
		}
	}

	/**
	 * Uploads the iterator's next entry, then recurses from the upload callback to the following
	 * one. It reports success once the iterator is exhausted, or failure at the first exception or
	 * failed upload, after which nothing more is uploaded.
	 */
	private void processExportFile(CountDownLatch latch, ClearanceService factory, String evidenceId, Iterator<Map.Entry<String, ExportFile>> iterator, CompleteEvidenceChecksumDto evidenceChecksumDto, ResultHandler<Void> result) {
		if (iterator.hasNext()) {
			Map.Entry<String, ExportFile> entry = iterator.next();
			ExportFile exportFile = entry.getValue();

			CreateResourceDto videoResourceDto = new CreateResourceDto();
			videoResourceDto.name = exportFile.name;
			videoResourceDto.mimeType = "video/mp4";
			videoResourceDto.startTimeUtc = exportFile.startTimeStamp;
			videoResourceDto.endTimeUtc = exportFile.endTimeStamp;

			InputStream stream = null;
			LockedFileStoreFile file = null;
			try {
				// A local file wins; otherwise the video is fetched from the file store and kept
				// open until the upload callback closes it.
				if (exportFile.file != null) {
					stream = new FileInputStream(exportFile.file);
				} else {
					file = logic.getLockedFileStoreFile(exportFile.videoFile, true);
					stream = file.read();
				}

				// Progress advances once per video, before its upload starts.
				progress.nextStep();
				InputStream finalStream = stream;
				LockedFileStoreFile finalFile = file;
				logic.clearanceLogic().createAndUploadResource(owner, factory, evidenceId, videoResourceDto, finalStream, exportFile.digest, evidenceChecksumDto, videoResourceResult -> {
					try {
						// Closes the stream and store file before the result is examined, so both
						// are closed on success and on failure.
						IoUtil.close(finalStream, finalFile);
						if (videoResourceResult.failed()) {
							result.handle(AsyncResult.failedResult(videoResourceResult.cause()));
						} else {
							if (exportFile.locations != null && exportFile.locations.exists()) {
								InputStream geoStream = null;
								try {

									CreateResourceDto geoResourceDto = new CreateResourceDto();
									// E.g. a video named clip01.mp4 gets a location resource named
									// clip01.json.
									geoResourceDto.name = FilenameUtils.removeExtension(exportFile.name) + ".json";
									geoResourceDto.mimeType = "genetec/video-location";

									geoStream = exportFile.locations.getFile().read();

									InputStream finalGeoStream = geoStream;
									// The location file's SHA-256 is computed from its local copy,
									// apart from the stream opened for upload.
									Digest digest = DigestController.createDigestData(exportFile.locations.getLocalFile(), Digest.DigestType.SHA_256).get(0);
									logic.clearanceLogic().createAndUploadResource(owner, factory, evidenceId, geoResourceDto, geoStream, digest, evidenceChecksumDto, geoResourceResult -> {
										try {
											IoUtil.close(finalGeoStream);
											if (geoResourceResult.failed()) {
												result.handle(AsyncResult.failedResult(geoResourceResult.cause()));
											} else {
												// The next video starts only after the location
												// resource succeeded.
												processExportFile(latch, factory, evidenceId, iterator, evidenceChecksumDto, result);
											}
										} catch (Exception e) {
											result.handle(AsyncResult.failedResult(e));
										}
									});
								} catch (Exception e) {
									IoUtil.close(geoStream);
									result.handle(AsyncResult.failedResult(e));
								}
							} else {
								processExportFile(latch, factory, evidenceId, iterator, evidenceChecksumDto, result);
							}
						}
					} catch (Exception e) {
						result.handle(AsyncResult.failedResult(e));
					}
				});
			} catch (Exception e) {
				// Opening the stream or starting the upload threw; whatever was opened is closed
				// before reporting.
				IoUtil.close(stream, file);
				result.handle(AsyncResult.failedResult(e));
			}
		} else {
			// Iterator exhausted: every entry was uploaded, or the map was empty.
			result.handle(AsyncResult.succeededResult());
		}

	}




}
