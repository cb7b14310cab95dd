/*
 * Builds export tasks for single pieces of footage and adds them to a shared ExportTaskCollection.
 * Each handler gets the destination name from the file namer and prefixes the incident folder name
 * unless the factory reports a non-relative path for the profile's template. It then queues a copy
 * of the footage and, where asked, copies of custom metadata rendered from a template and of a
 * video transcript. ExportTaskCollection.prepare reaches a task only through addTask or as the
 * generator of another task's input. The metadata and transcript tasks are never added directly;
 * only their outputs go to copy tasks.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.VideoFile;

import freemarker.template.Template;

import java.io.IOException;

public class ExportTaskFactoryHandlerHelper {

	private final ExportTaskCollection result;
	private final ExportTaskHelper helper;
	private final ExportTaskFactory factory;
	private final Incident incident;
	private final EvidenceExportFileNamer fileNamer;
	private final ExportProfile profile;


	public ExportTaskFactoryHandlerHelper(ExportTaskFactory factory, ExportTaskHelper helper, ExportTaskCollection result,
										  Incident incident, EvidenceExportFileNamer fileNamer, ExportProfile profile) {
		this.result = result;
		this.helper = helper;
		this.factory = factory;
		this.incident = incident;
		this.fileNamer = fileNamer;
		this.profile = profile;
	}


	void getConvertedVideoHandler(Template template, IncidentVideoClip clip, VideoFile video, ExportTempFile segment) throws IOException {

		// Per-video output is produced only when the job does not ask for a single file per clip.
		// getConvertedClipHandler covers the opposite case, so for any job at most one of the two
		// adds tasks.
		if (!helper.getJob().getEvidenceExportSingleFilePerClip()) {

			String convertedFootageFilename;
			// The folder name and file name are joined with plain concatenation. No separator is
			// added here, so any separator must come from the namer.
			if (factory.shouldUseNonRelativePath(profile.getConvertedFootageTemplate())) {
				convertedFootageFilename = fileNamer.addExportConvertedFileName(clip, video);
			}
			else {
				convertedFootageFilename = fileNamer.getIncidentFolderName() + fileNamer.addExportConvertedFileName(clip, video);
			}
			result.addTask(new CopyArtefactToExportDirTask(helper, segment, convertedFootageFilename, ExportFileType.MEDIA, ExportArtefactMetadata.fromClip(clip)));

			// Custom converted footage metadata
			if (template != null) {
				// Metadata is rendered only when a template is supplied; a null template adds no
				// metadata file.
				String filename = fileNamer.getExportConvertedMetadataFileName(clip, video);
				ExportTempFile metadataFile = new CreateCustomMetadataTask(helper, incident, clip, video, template, fileNamer, filename).getOutput();
				result.addTask(new CopyArtefactToExportDirTask(helper, metadataFile, filename, ExportFileType.TEXT));
			}

			// Video transcription for converted footage
			if (profile.getConvertedFootageTemplate().includeVideoTranscription) {
				String filename = fileNamer.getExportTranscriptionFilename(clip, video);
				CreateVideoTranscriptTask transcriptTask = new CreateVideoTranscriptTask(helper, incident, clip, filename);
				if (transcriptTask.hasTranscription() || transcriptTask.hasMetadata()) {
					result.addTask(new CopyArtefactToExportDirTask(helper, transcriptTask.getOutput(), filename, ExportFileType.TEXT, ExportArtefactMetadata.fromClip(clip)));
				}
			}
		}
	}


	void getConvertedClipHandler(Template template, IncidentVideoClip clip, ExportTempFile segment) throws IOException {

		// This is the single-file-per-clip case, where one converted file stands for the whole
		// clip instead of one file per video.
		if (helper.getJob().getEvidenceExportSingleFilePerClip()) {
			String convertedFootageFilename;
			if (factory.shouldUseNonRelativePath(profile.getConvertedFootageTemplate())) {
				convertedFootageFilename = fileNamer.addExportConvertedClipName(clip);
			}
			else {
				convertedFootageFilename = fileNamer.getIncidentFolderName() + fileNamer.addExportConvertedClipName(clip);
			}
			result.addTask(new CopyArtefactToExportDirTask(helper, segment, convertedFootageFilename, ExportFileType.MEDIA, ExportArtefactMetadata.fromClip(clip)));

			// Custom converted footage metadata
			if (template != null) {
				String filename = fileNamer.getExportConvertedMetadataFileName(clip);
				// Passing a null video makes the metadata describe the clip as a whole.
				ExportTempFile metadataFile = new CreateCustomMetadataTask(helper, incident, clip, null, template, fileNamer, filename).getOutput();
				result.addTask(new CopyArtefactToExportDirTask(helper, metadataFile, filename, ExportFileType.TEXT, ExportArtefactMetadata.fromClip(clip)));
			}

			// Video transcription for converted footage
			if (profile.getConvertedFootageTemplate().includeVideoTranscription) {
				String filename = fileNamer.getExportTranscriptionFilename(clip);
				CreateVideoTranscriptTask transcriptTask = new CreateVideoTranscriptTask(helper, incident, clip, filename);
				if (transcriptTask.hasTranscription() || transcriptTask.hasMetadata()) {
					result.addTask(new CopyArtefactToExportDirTask(helper, transcriptTask.getOutput(), filename, ExportFileType.TEXT, ExportArtefactMetadata.fromClip(clip)));
				}
			}
		}
	}


	/**
	 * Runs whatever the single-file setting is. The copy source is the original file when one is
	 * given, otherwise the video file itself.
	 */
	void getOriginalVideoFileHandler(Template template, VideoFile videoFile, OriginalFile originalFile) throws IOException {

		String originalFootageFilename;
		if (factory.shouldUseNonRelativePath(profile.getOriginalFootageTemplate())) {
			originalFootageFilename = fileNamer.addExportOriginalFileName(videoFile, originalFile);
		}
		else {
			originalFootageFilename = fileNamer.getIncidentFolderName() + fileNamer.addExportOriginalFileName(videoFile, originalFile);
		}

		result.addTask(new CopyFileSpaceObjectToExportDirTask(helper, (originalFile != null)? originalFile : videoFile, originalFootageFilename, ExportArtefactMetadata.fromVideo(videoFile, originalFile)));

		// Custom original footage metadata
		if (template != null) {
			String filename = fileNamer.getExportOriginalMetadataFileName(videoFile, originalFile);
			// Passing a null clip makes the metadata describe the video and its original file
			// rather than a clip.
			ExportTempFile metadataFile =   new CreateCustomMetadataTask(helper, incident, null, videoFile, template, fileNamer, filename).getOutput();
			result.addTask(new CopyArtefactToExportDirTask(helper, metadataFile, filename, ExportFileType.TEXT, ExportArtefactMetadata.fromVideo(videoFile, originalFile)));
		}

	}


	/**
	 * Runs regardless of the single-file setting. The device file itself is copied under the
	 * converted clip name, with no converted segment involved.
	 */
	void getConvertedClipForOriginalFileHandler(Template template, IncidentVideoClip clip, DeviceFile deviceFile) throws IOException {

		String convertedFootageFilename;
		if (factory.shouldUseNonRelativePath(profile.getConvertedFootageTemplate())) {
			convertedFootageFilename = fileNamer.addExportConvertedClipName(clip);
		}
		else {
			convertedFootageFilename = fileNamer.getIncidentFolderName() + fileNamer.addExportConvertedClipName(clip);
		}

		// The source is the device file object, not a temp file produced by another task.
		result.addTask(new CopyFileSpaceObjectToExportDirTask(helper, deviceFile, convertedFootageFilename, ExportArtefactMetadata.fromClip(clip)));

		// Custom converted footage metadata
		if (template != null) {
			String filename = fileNamer.getExportConvertedMetadataFileName(clip);
			ExportTempFile metadataFile = new CreateCustomMetadataTask(helper, incident, clip, null, template, fileNamer, filename).getOutput();
			// Metadata here carries the clip's artefact metadata, the same as the footage copy
			// above.
			result.addTask(new CopyArtefactToExportDirTask(helper, metadataFile, filename, ExportFileType.TEXT, ExportArtefactMetadata.fromClip(clip)));
		}

		// Video transcription for converted footage
		if (profile.getConvertedFootageTemplate().includeVideoTranscription) {
			String filename = fileNamer.getExportTranscriptionFilename(clip);
			CreateVideoTranscriptTask transcriptTask = new CreateVideoTranscriptTask(helper, incident, clip, filename);
			// As in the other handlers, a transcript file is added only when there is a
			// transcription or metadata to write.
			if (transcriptTask.hasTranscription() || transcriptTask.hasMetadata()) {
				result.addTask(new CopyArtefactToExportDirTask(helper, transcriptTask.getOutput(), filename, ExportFileType.TEXT, ExportArtefactMetadata.fromClip(clip)));
			}
		}
	}





}
