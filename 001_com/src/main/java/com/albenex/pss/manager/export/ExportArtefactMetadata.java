/*
 * Ties one exported artefact to the clip, video file and/or original file it came from, each
 * tagged with a random UUID reference. The static factories set one combination of sources, and
 * the has methods report which of them are present. Fields are set only by the factories and have
 * no setters.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.VideoFile;

import java.util.UUID;

public class ExportArtefactMetadata {
	private IncidentVideoClip incidentVideoClip;
	private VideoFile videoFile;
	private OriginalFile originalFile;
	/**
	 * A fresh random UUID per instance, so two metadata objects for the same file still have
	 * different references.
	 */
	private String reference;

	public static ExportArtefactMetadata fromClip(IncidentVideoClip clip) {
		ExportArtefactMetadata metadata = new ExportArtefactMetadata();
		metadata.incidentVideoClip = clip;
		metadata.reference = UUID.randomUUID().toString();
		return metadata;
	}

	public static ExportArtefactMetadata fromVideoFile(VideoFile file) {
		ExportArtefactMetadata metadata = new ExportArtefactMetadata();
		metadata.videoFile = file;
		metadata.reference = UUID.randomUUID().toString();
		return metadata;
	}

	public static ExportArtefactMetadata fromVideo(VideoFile file, OriginalFile originalFile) {
		ExportArtefactMetadata metadata = new ExportArtefactMetadata();
		metadata.videoFile = file;
		metadata.originalFile = originalFile;
		metadata.reference = UUID.randomUUID().toString();
		return metadata;
	}


	/**
	 * Carries only a reference, so every has method returns false.
	 */
	public static ExportArtefactMetadata empty() {
		ExportArtefactMetadata metadata = new ExportArtefactMetadata();
		metadata.reference = UUID.randomUUID().toString();
		return metadata;
	}

	public IncidentVideoClip getIncidentVideoClip() {
		return incidentVideoClip;
	}

	public boolean hasIncidentVideoClip() {
		return incidentVideoClip != null;
	}

	public VideoFile getVideoFile() {
		return videoFile;
	}

	public boolean hasVideoFile() {
		return videoFile != null;
	}

	public OriginalFile getOriginalFile() {
		return originalFile;
	}

	public boolean hasOriginalFile() {
		return originalFile != null;
	}


	public String getReference() {
		return reference;
	}
}
