/*
 * Uploads the export files of one video to the evidence vault in batches and retries after
 * recoverable failures. resetTask builds the batch list through buildExportsList, which reads the
 * video, its asset files and its export recording, keeps files still to be uploaded and assigns
 * stream ids. It also adds three progress steps for each batch. doRun runs uploadFiles inside a
 * retry loop that rebuilds the list and its steps before every new attempt. interrupt sets a flag
 * that the loops check and shuts down the current exporter. exportsList is filled only by
 * resetTask, so initialise with a reset must run before doRun.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.logic.ccvault.CCVaultServiceManager;
import com.albenex.pss.manager.logic.ccvault.exception.AuthException;
import com.albenex.pss.manager.logic.ccvault.exception.HttpException;
import com.albenex.pss.manager.logic.ccvault.exception.TerminalException;
import com.albenex.pss.manager.logic.export.RecordingExportLogic;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.ExportRecording;
import com.albenex.pss.manager.model.ExportRecordingVideoFile;
import com.albenex.pss.manager.model.ExportRecordingVideoFile.ExportRecordingFileState;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.util.Log;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.hibernate.Hibernate;

import static com.albenex.pss.manager.model.ExportRecordingVideoFile.ExportRecordingFileState.EXPORT_CANCELLED;
import static com.albenex.pss.manager.model.ExportRecordingVideoFile.ExportRecordingFileState.EXPORT_FAILED;
import static com.albenex.pss.manager.model.ExportRecordingVideoFile.ExportRecordingFileState.QUEUED_FOR_EXPORT;

public class CCEvidenceMultiFileUploadTask extends CCExporterTask implements InterruptibleTask {
	/**
	 * Time to wait before retry upload
	 */
	private final static long WAIT_UNTIL_RETRY = 5 * 1000;

	/**
	 * States of a recording file that still needs uploading. Files in any other state are skipped
	 * whenever the list is built or rebuilt.
	 */
	private static final EnumSet<ExportRecordingFileState> RETRIABLE_STATES = EnumSet.of(
			QUEUED_FOR_EXPORT,
			EXPORT_CANCELLED,
			EXPORT_FAILED
	);

	/**
	 * Logger
	 */
	private static final Log LOG = Log.makeLog();

	/**
	 * Rough upload rate used to estimate the upload progress.
	 */
	public static final int UPLOAD_RATE = 111111;

	/**
	 * Flag showing that shutdown has been requested
	 */
	private boolean shutdown;

	/**
	 * List of files to upload at once
	 */
	private List<Map<String, ExportFile>> exportsList;

	/**
	 * Should we repeat on error
	 */
	private final boolean repeatOnError;

	/**
	 * The video file to export
	 */
	private VideoFile parentVideo;

	/**
	 * Per-file upload data built in buildFileTypesViaAssetFile; uploadFiles copies it into a
	 * CCVaultExporter.ExportFile. The one construction here passes a null exportVideoFileId.
	 */
	static class ExportFile {
		VideoFile videoFile;
		AssetFile assetFile;
		String name;
		String stream;
		long length;
		UUID exportVideoFileId;
		CCVaultExportFileType type;

		ExportFile(VideoFile videoFile, AssetFile assetFile, String name, String stream, long length, UUID exportVideoFileId, CCVaultExportFileType type) {
			this.videoFile = videoFile;
			this.assetFile = assetFile;
			this.name = name;
			this.stream = stream;
			this.length = length;
			this.exportVideoFileId = exportVideoFileId;
			this.type = type;
		}
	}

	public CCEvidenceMultiFileUploadTask(ExportTaskHelper helper) {
		super(helper);
		type = ExportTaskType.COPY;
		// Registration lets the helper reach interrupt while this task runs.
		helper.registerInterruptibleTask(this);
		// Always true here, so doRun always takes the retrying path.
		repeatOnError = true;
	}



	CCEvidenceMultiFileUploadTask initialise(VideoFile videoFile) {
		return initialise(videoFile,true);
	}

	/**
	 * With doReset false, only parentVideo changes and the existing batch list and progress steps
	 * are kept.
	 */
	CCEvidenceMultiFileUploadTask initialise(VideoFile videoFile,boolean doReset) {
		parentVideo = videoFile;
		if (doReset)  {
			resetTask();
		}
		return this;
	}

	void resetTask() {
		// Three steps are added per batch, so 4 batches give 12 steps. Callers that rebuild must
		// clear the old steps first, or the new ones are added after them.
		exportsList = buildExportsList();
		for (Map<String, ExportFile> exports : exportsList) {
			addProgressStep("Connect to evidence", 2000.0);
			long totalSize = exports.values().stream()
					.mapToLong(f -> f.length)
					.sum();
			addProgressStep("Uploading to evidence", 100, totalSize * 1000.0 / UPLOAD_RATE);
			addProgressStep("Completing with evidence", 100, 1000.0);
		}
	}

	@Override
	protected void doRun() throws Throwable {
		if (repeatOnError) {
			uploadFilesUntilFinished();
		} else {
			uploadFiles();
		}
	}

	/**
	 * Request shutdown of the service
	 */
	public void interrupt() {
		LOG.warn("Interrupting evidence multi file upload task for job : %s", helper.getJob().getSignature());
		shutdown = true;
		if (exporter != null) {
			exporter.shutdown();
		}
	}


	/**
	 * Retry upload files until finished (shutdown is requested)
	 */
	/*package*/ void uploadFilesUntilFinished() throws InterruptedException {
		// The loop ends on shutdown, on success or by throwing. Only HttpException-caused
		// ExportExceptions and other Throwables not listed below lead to another attempt.
		while (true) {
			if (shutdown) {
				LOG.warn("Shutdown detected during upload");
				return;
			}
			helper.yield();
			try {
				uploadFiles();
				// uploaded successfully
				return;
			} catch (ExportException e) {
				helper.yield();
				// Terminal and authentication failures are not retried.
				if ((e.getCause() instanceof TerminalException) ||  (e.getCause() instanceof AuthException)) {
					throw e;
				}

				if (e.getCause() instanceof HttpException) {
					if (e.getMessage() == null) {
						LOG.error(e, e.toString());
					} else {
						LOG.error(e.getMessage());
					}
				} else {
					// An ExportException with any cause other than HttpException also ends the
					// loop. Exceptions thrown inside this catch are not caught by the Throwable
					// catch below.
					throw e;
				}
			} catch (Throwable t) {
				helper.yield();
				// A bare TerminalException, such as the one uploadFiles throws when export is
				// disabled, or a NullPointerException ends the loop wrapped in ExportException.
				// Anything else, including the IllegalStateException for a missing service, is
				// logged and retried.
				if (t instanceof TerminalException || t instanceof NullPointerException) {
					throw new ExportException(t);
				}
				if (t.getMessage() == null) {
					LOG.error(t, t.toString());
				} else {
					LOG.error(t.getMessage());
				}
			}

			// Checked after every failed attempt. An Error is used, so the ExportException checks
			// in callers do not match it.
			if (helper.getLogic().ccVaultLogic().getHelper() == null) {
				// Evidence is offline do not try and retry upload
				throw new Error("Evidence is offline");
			}

			LOG.info("Retrying in %s ms (job: %s )", WAIT_UNTIL_RETRY, helper.getJob().getSignature());
			// Progress is reset and the steps cleared before resetTask re-reads the database.
			// Files that left RETRIABLE_STATES are dropped and the estimates are recomputed.
			// resetTask runs outside the try, so a failure while rebuilding ends the loop.
			resetProgress();
			getProgressSteps().clear();
			resetTask();
			waitUntilRetry();
		}
	}

	/**
	 * Wait until retry upload
	 * @throws InterruptedException
	 */
	/*package*/ void waitUntilRetry() throws InterruptedException {
		Thread.sleep(WAIT_UNTIL_RETRY);
	}

	/**
	 * Upload the files of the export list
	 * @throws Throwable ..
	 */
	/*package*/ void uploadFiles() throws Throwable {

		// A disabled vault gives a TerminalException, which the retry loop does not retry.
		if (!helper.getLogic().ccVaultLogic().isEnabled()) {
			throw new TerminalException("Recordings export is not enabled.");
		}

		CCVaultServiceManager service = helper.getLogic().ccVaultLogic().getHelper().getVaultServiceManager();
		if (service == null) {
			throw new IllegalStateException("Evidence Upload Service is not available. Is it configured?");
		}

		// A new exporter is made for each attempt and stored in the inherited field so that
		// interrupt can shut it down.
		exporter = createExporter(LOG::info);
		for (Map<String, ExportFile> entry: exportsList) {
			if(shutdown) {
				LOG.warn("Shutdown detected before files uploaded");
				return;
			}
			helper.yield();

			// The LinkedHashMap keeps the iteration order of the batch map, which is a HashMap.
			Map<String, CCVaultExporter.ExportFile> videos = new LinkedHashMap<>();
			for (Map.Entry<String, ExportFile> e : entry.entrySet()) {
				ExportFile ef = e.getValue();
				// The base name fills two constructor arguments, and the slots this task has no
				// data for get null.
				videos.put(e.getKey(), new CCVaultExporter.ExportFile(
						ef.videoFile,
						null,
						ef.name,
						null,
						null,
						ef.name,
						ef.length,
						ef.type,
						null,
						ef.assetFile,
						ef.stream
				));
			}
			// Batches are uploaded one after another. An exception ends the attempt, and a retry
			// starts again from the first batch of the rebuilt list.
			exporter.exportVideoFile(service, videos, this);
		}
	}


	/*package*/ List<Map<String, ExportFile>> buildExportsList() throws ExportException {
		LOG.info("Building export list for export job %s", helper.getJob().getSignature());
		List<Map<String, ExportFile>> uploadFileSets = new ArrayList<>();
		try {
			ExportRecording recording = null;
			Map<Long, AssetFile> assets = null;
			VideoFile video;
			// A missing video is terminal, so the retry loop does not retry it.
			if (parentVideo == null) {
				throw new TerminalException("Video is missing for export " + helper.getJob().getSignature());
			}
			// The read-only context closes at the end of this block, so the digests and device
			// that are used later are initialised inside it.
			try (PssHibernateThreadContext ctxt = helper.getLogic().getReadOnlyContext()) {
				video = ctxt.db.videoFiles.get(parentVideo);
				if (video != null) {
					// A deleted video, or one with no file space, cannot be exported and fails as
					// terminal.
					if  (video.getDeletionTimeStamp() != null || video.getFileSpace() == null) {
						throw new TerminalException(String.format("Video for export %s has been deleted : %s",helper.getJob().getSignature(),video.getName()));
					}

					// Assets are keyed by id for the lookup by video file id. A duplicate id makes
					// toMap throw, and the catch below wraps that.
					assets = video.getFiles().stream().collect(Collectors.toMap(SerializableHibernateEntity::getId, Function.identity()));
					assets.values().forEach(f -> { Hibernate.initialize(f.getDigests());});
					// If the video is not in the database, recording stays null and the check
					// below fails.
					recording = ctxt.db.exportRecordings.find(video, false);
					if (recording != null) {
						Hibernate.initialize(recording.getDevice());
					}
				}
			}
			if (recording == null) {
				throw new TerminalException("Cannot determine recording for evidence export");
			}

			DeviceProfileFamily family = recording.getDevice().getDeviceType().getDeviceFamily();

			Map<String, List<ExportFile>> filesByType = new HashMap<>();
			buildFileTypesViaAssetFile(recording, assets, filesByType, family, video);

			// Group the files into upload sets
			for (String type : filesByType.keySet()) {
				List<ExportFile> files = filesByType.get(type);
				switch (type) {
					case "mp4":


						// Wrapping in Optional lets files without a stream form their own group,
						// since groupingBy rejects null keys.
						Collection<List<ExportFile>> streamSplit = files.stream().collect(Collectors.groupingBy(s -> Optional.ofNullable(s.stream))).values();
						// Split based on stream Id, then into sets of up to 10 files
						for (List<ExportFile> splitFiles : streamSplit) {
							AtomicInteger counter = new AtomicInteger();
							// Index divided by 10 groups the files of one stream in tens, so 23
							// files give sets of 10, 10 and 3.
							Collection<List<ExportFile>> split = splitFiles.stream().collect(Collectors.groupingBy(s -> counter.getAndIncrement() / 10)).values();
							for (List<ExportFile> list : split) {
								// A set is keyed by file name, so two files with the same name in
								// one set leave only the last one.
								Map<String, ExportFile> set = new HashMap<>();
								for (ExportFile exportFile : list) {
									set.put(exportFile.name,exportFile);
								}
								uploadFileSets.add(set);
							}
						}
						break;
					default:
						// Others are uploaded one file per set
						for (ExportFile exportFile : files) {
							Map<String, ExportFile> set = new HashMap<>();
							set.put(exportFile.name,exportFile);
							uploadFileSets.add(set);
						}
						break;
				}

			}
		} catch (Throwable e) {
			// Every failure, including TerminalException, reaches the caller wrapped in
			// ExportException with the original as its cause.
			throw new ExportException("Problem building export list",e);
		}
		LOG.info("Completed build of export list for export job %s", helper.getJob().getSignature());
		return uploadFileSets;
	}

	/*package*/ void buildFileTypesViaAssetFile(ExportRecording recording, Map<Long,AssetFile> assets, Map<String,List<ExportFile>> filesByType, DeviceProfileFamily family, VideoFile video) {
		for (ExportRecordingVideoFile recordingVideoFile : recording.getVideoFiles().values()) {
			// Multi files, and files in a state outside RETRIABLE_STATES, are skipped.
			if (recordingVideoFile.isMulti() || !RETRIABLE_STATES.contains(recordingVideoFile.getState())) {
				// Multi or already uploaded file
				continue;
			}
			AssetFile asset = assets.get(recordingVideoFile.getVideoFileId());
			String filename = asset.getName();
			// The extension decides the file type and the grouping key; "Stream1/clip.mp4" gives
			// "mp4".
			String ext = FilenameUtils.getExtension(filename);
			CCVaultExportFileType type = CCVaultExportFileType.fromExt(ext);
			if (!RecordingExportLogic.isFileTypeSupportedForExport(type)) {
				LOG.warn("File type %s is not supported for export, skipping file %s", type, filename);
				continue;
			}
			String parent;
			// The name of the parent directory becomes the stream id only if it fully matches
			// STREAM_PATTERN. A top-level file has no parent, so "" is matched instead.
			Path parentPath = Paths.get(filename).getParent();
			if (parentPath != null) {
				parent = parentPath.getFileName().toString();
			} else {
				parent = "";
			}
			Matcher matcher = RecordingExportLogic.STREAM_PATTERN.matcher(parent);
			String streamId = matcher.matches() ? matcher.group() : null;
			boolean isAudio =  RecordingExportLogic.AUDIO_FILE_PATTERN.matcher(filename).matches();
			// The list for an extension is created only for files that pass the type check above.
			List<ExportFile> files = filesByType.computeIfAbsent(ext, v -> new ArrayList<>());

			// M500 drops the stream id of audio files so that they group with the other files that
			// have no stream. V700 replaces the directory-derived id: "Stream0" for mp4, mpd and
			// vtt, null for everything else. Other families keep the id from the directory.
			switch (family ) {
				case M500:

					if (isAudio) {
						streamId = null;
					}
					break;
				case V700:
					if (ext.equals("mp4")||ext.equals("mpd")||ext.equals("vtt")) {
						streamId = "Stream0";
					} else {
						streamId = null;
					}
					break;
			}

			// Only the base name is kept as the name, and the length comes from the asset size.
			ExportFile exportFile = new ExportFile(video, asset, FilenameUtils.getName(filename), streamId, asset.getSize(), null, type);
			files.add(exportFile);
		}
	}
}
