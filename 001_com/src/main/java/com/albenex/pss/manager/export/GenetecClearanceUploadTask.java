/*
 * Background export task that uploads prepared videos, grouped by device, to the clearance service
 * through GenetecClearanceExporter, with one evidence per device. The constructor registers file
 * references and progress steps for each file. doRun either uploads once or, for tasks built from
 * a single file, retries the whole upload every five seconds until it succeeds. uploadFiles
 * derives the evidence identifier and description from the helper's incident or video and computes
 * digests before handing each device's map to the exporter.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.clearance.ClearanceService;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GenetecClearanceUploadTask extends ExportTask {
	private static final long WAIT_UNTIL_RETRY = 5000;
	private static final Log LOG = Log.makeLog();

	/**
	 * Divisor for progress weights: a file of 3,333,330 bytes gets 3,333,330 * 1000 / 333,333 =
	 * 10000.0.
	 */
	public static final int UPLOAD_RATE = 333_333;

	private Map<Device, Map<String, ExportFile>> deviceVideos;

	/**
	 * Input prepared by callers; the two reference fields are filled by the task constructor, not
	 * by this one.
	 */
	static class ExportFile {
		ExportTempFile artefact;
		ExportTempFileLocalReference artefactReference;
		VideoFile videoFile;
		String name;
		Date startTimeStamp;
		Date endTimeStamp;
		ExportTempFile locations;
		ExportTempFileReadableReference locationReference;

		ExportFile(VideoFile videoFile, ExportTempFile artefact, String name, Date startTimeStamp, Date endTimeStamp, ExportTempFile locations) {
			this.videoFile = videoFile;
			this.artefact = artefact;
			this.name = name;
			this.startTimeStamp = startTimeStamp;
			this.endTimeStamp = endTimeStamp;
			this.locations = locations;
		}
	}

	/**
	 * Set true only by the single-file constructor; tasks built from a map are not retried.
	 */
	private boolean repeatOnError;

	public GenetecClearanceUploadTask(ExportTaskHelper helper, Device device, String fileName, ExportFile file) {
		this(helper, createDeviceVideos(device, fileName, file));
		this.repeatOnError = true;
	}

	private static Map<Device, Map<String, ExportFile>> createDeviceVideos(Device device, String fileName, ExportFile file) {
		Map<String, ExportFile> deviceMap = new HashMap<>();
		deviceMap.put(fileName, file);
		Map<Device, Map<String, ExportFile>> deviceVideos = new HashMap<>();
		deviceVideos.put(device, deviceMap);
		return deviceVideos;
	}

	public GenetecClearanceUploadTask(ExportTaskHelper helper, Map<Device, Map<String, ExportFile>> deviceVideos) {
		super(helper);
		this.deviceVideos = deviceVideos;

		// Each file gets a local reference to its artefact if it has one, and a progress step
		// weighted by the artefact's estimated size or else the video's size. A file with
		// locations also gets an optional readable reference to them.
		deviceVideos.values().stream().flatMap(m -> m.values().stream()).forEach(ef -> {
			if (ef.artefact != null) {
				ef.artefactReference = getLocalRef(ef.artefact);
			}

			long size = ef.artefact != null ? ef.artefact.getEstimatedSize() : ef.videoFile.safeGetSize();
			addProgressStep("Uploading to clearance", size * 1000.0 / UPLOAD_RATE);

			if (ef.locations != null) {
				ef.locationReference = getReadableRef(ef.locations);
				ef.locationReference.setOptional(true);
			}
		});

		// A fixed step weighted 500.0 follows all upload steps.
		addProgressStep("Connect to clearance", 500.0);
	}

	@Override
	protected void doRun() throws InterruptedException, IOException {
		if (repeatOnError) {
			uploadFilesUntilFinished();
		} else {
			uploadFiles();
		}
	}

	/**
	 * Any throwable, interruption included, is logged and followed by a progress reset and a 5000
	 * ms sleep. The whole upload then runs again, creating its evidences anew. After an
	 * InterruptedException the thread's interrupt flag is set again.
	 */
	private void uploadFilesUntilFinished() throws InterruptedException {
		boolean finished = false;
		while (!finished) {
			helper.yield();

			try {
				uploadFiles();
				finished = true;
			} catch (Throwable t) {
				helper.yield();
				LOG.error(t.getMessage());
				LOG.info("Retrying in %s ms (job: %s )",WAIT_UNTIL_RETRY,helper.getJob().getSignature());
				resetProgress();
				Thread.sleep(WAIT_UNTIL_RETRY);

				if (t instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	private void uploadFiles() throws InterruptedException {
		PssUserOrGroup owner = helper.getJob().getOwner();

		String identifier;
		String description;
		// With an incident, its signature and display name label the evidence. Otherwise the
		// video's recording identifier, or its URN when that is null, is the identifier, and the
		// URN is the description.
		if (helper.getIncident() != null) {
			Incident incident = helper.getIncident();
			identifier = incident.getSignature();
			description = incident.getDisplayName();
		} else {
			VideoFile videoFile = helper.getVideo();
			if (videoFile.getRecordingIdentifier() != null) {
				identifier = videoFile.getRecordingIdentifier().toString();
			} else {
				identifier = videoFile.getUrn();
			}
			description = videoFile.getUrn();
		}

		ClearanceService factory = helper.getLogic().clearanceLogic().getClearanceService(owner);

		GenetecClearanceExporter exporter = new GenetecClearanceExporter(helper.getLogic(),makeProgressMonitor(),owner,LOG::info);

		for (Map.Entry<Device, Map<String, ExportFile>> entry : deviceVideos.entrySet()) {
			Device device = entry.getKey();

			Map<String, GenetecClearanceExporter.ExportFile> videos = new HashMap<>();
			for (Map.Entry<String, ExportFile> e : entry.getValue().entrySet()) {
				ExportFile ef = e.getValue();

				// Without an artefact reference, file stays null and the exporter reads the video
				// from the file store.
				File file = ef.artefactReference == null ? null : ef.artefactReference.getLocalFile();
				Digest digest = null;
				// A local file gets a fresh SHA-256; otherwise the SHA-256 the video recorded at
				// download is looked up. A failure is only logged, and the upload goes on with a
				// null digest.
				try {
					if (file != null) {
						digest = DigestController.createDigestData(file, Digest.DigestType.SHA_256).get(0);
					} else {
						digest = ef.videoFile.findDigest(Digest.DigestType.SHA_256, FileDigest.WhenCreated.DOWNLOAD);
					}
				} catch (Throwable t) {
					LOG.error(t,"Unable to determine digest for video/file : %s",ef.name);
				}

				videos.put(e.getKey(),new GenetecClearanceExporter.ExportFile(
						ef.videoFile,
						file,
						ef.name, ef.startTimeStamp, ef.endTimeStamp,
						ef.locations,
						digest));
			}

			// Blocks per device, so devices upload one after another; the unchecked
			// ExportException from one device ends the loop.
			exporter.exportVideoFile(identifier, description, factory, videos, device);
		}
	}

}
