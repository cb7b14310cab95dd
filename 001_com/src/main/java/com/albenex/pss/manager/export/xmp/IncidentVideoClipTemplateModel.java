/*
 * Builds a template snapshot of one incident clip: device, timestamps, stream indexes with labels,
 * the clip's video files, and bookmarks parsed from the stored bookmark JSON. Video file models
 * are built eagerly, and each looks up its first geo fix through the supplied context, so that
 * context must be open during construction. The converted clip name, by contrast, is deferred in a
 * supplier and resolved only when a template asks for it. Stream labels come from the first video
 * file's parsed asset info, with a numbered fallback.
 */
package com.albenex.pss.manager.export.xmp;

import com.albenex.pss.manager.export.BookmarkConfig;
import com.albenex.pss.manager.export.EvidenceExportFileNamer;
import com.albenex.pss.manager.export.ExportTaskHelper;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.assetFiles.AssetInfo;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;

import freemarker.template.SimpleHash;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

public class IncidentVideoClipTemplateModel {
	private DeviceTemplateModel device;
	private Date startTimeStamp;
	private Date endTimeStamp;
	private String notes;
	private Date creationTimeStamp;
	private Date editTimeStamp;
	private String bookmarkConfig;
	private int videoStreamIndex;
	private String videoStreamName;
	private int audioStreamIndex;
	private String audioStreamName;
	private List<VideoFileTemplateModel> videoFiles;
	private VideoFileMediaType mediaType;
	private VideoFileTemplateModel.ThrowingSupplier<String> convertedClipName;
	private List<BookmarkTemplateModel> bookmarks;
	private int index;
	public IncidentVideoClipTemplateModel(IncidentVideoClip clip, PssHibernateThreadContext ctxt,
										  EvidenceExportFileNamer fileNamer, ExportTaskHelper helper, int index)
			throws IOException {
		// Stored exactly as the caller supplies it. This class does not derive it from the clip.
		this.index					= index;
		this.device 			    = new DeviceTemplateModel(clip.getDevice());
		this.startTimeStamp         = clip.getStartTimeStamp();
		this.endTimeStamp           = clip.getEndTimeStamp();
		this.notes                  = clip.getNotes();
		this.mediaType              = clip.getMediaType();
		this.creationTimeStamp      = clip.getCreationTimeStamp();
		this.editTimeStamp          = clip.getEditTimeStamp();
		this.videoStreamIndex       = clip.getVideoStreamIndex();
		this.videoStreamName        = formVideoStreamNameFor(clip);
		this.audioStreamIndex       = clip.getAudioStreamIndex();
		this.audioStreamName        = formAudioStreamNameFor(clip);
		this.bookmarkConfig			= clip.getBookmarkConfig();
		// The lambda captures clip and fileNamer and runs on every getConvertedClipName call, so
		// the path is worked out at render time, not at construction. With a null namer, or when
		// no converted file exists, it yields null.
		this.convertedClipName 		= () -> {
			if (fileNamer != null && fileNamer.hasConvertedFile(clip)) {
				return fileNamer.getRelativePathToExportMetadata(fileNamer.getExportConvertedClipName(clip));
			}
			return null;
		};

		// One model is built per VideoFile, in the clip's list order, each given its first geo fix
		// from ctxt.
		videoFiles = new ArrayList<>();
		for (VideoFile vf : clip.getVideoFiles()) {
			videoFiles.add(new VideoFileTemplateModel(vf, VideoFileTemplateModel.getFix(ctxt, vf), fileNamer, clip, helper));
		}

		// A null config leaves bookmarks null, which IncidentTemplateModel.addClip treats as
		// having no bookmarks. Otherwise each parsed entry becomes one name and start-time pair.
		if (bookmarkConfig != null) {
			List<BookmarkConfig> bookmarkConfigs = BookmarkConfig.fromJson(bookmarkConfig);
			if (bookmarks == null) {
				bookmarks = new ArrayList<>(bookmarkConfigs.size());
			}
			for (BookmarkConfig bookmark : bookmarkConfigs) {
				bookmarks.add(new BookmarkTemplateModel(bookmark.name, bookmark.startTime));
			}
		}
	}
	public DeviceTemplateModel getDevice() {
		return device;
	}
	public Date getStartTimeStamp() {
		return startTimeStamp;
	}
	public Date getEndTimeStamp() {
		return endTimeStamp;
	}
	public String getNotes() {
		return notes;
	}
	public Date getCreationTimeStamp() {
		return creationTimeStamp;
	}
	/**
	 * Clips carry no deletion time of their own, so this is always null.
	 */
	public Date getDeletionTimeStamp() {
		return null;
	}
	public Date getEditTimeStamp() {
		return editTimeStamp;
	}
	public String getBookmarkConfig() {
		return bookmarkConfig;
	}
	public List<VideoFileTemplateModel> getVideoFiles() {
		return videoFiles;
	}
	/**
	 * Only the first video file's custom fields are exposed. With no files, this returns null.
	 */
	public SimpleHash getCustomFields() {
		if (videoFiles != null && !videoFiles.isEmpty()) {
			return videoFiles.get(0).getCustomFields();
		}

		return null;
	}
	public SimpleHash getFields() {
		return getCustomFields();
	}
	public VideoFileMediaType getMediaType() {
		return mediaType;
	}
	public String getConvertedClipName() throws IOException {
		return convertedClipName.get();
	}
	public List<BookmarkTemplateModel> getBookmarks() {
		return bookmarks;
	}
	public int getVideoStreamIndex() {
		return videoStreamIndex;
	}
	public String getVideoStreamName() {
		return videoStreamName;
	}
	public int getAudioStreamIndex() {
		return audioStreamIndex;
	}
	public String getAudioStreamName() {
		return audioStreamName;
	}
	public int getIndex() {
		return index;
	}

	/**
	 * The asset label is used only when asset info exists, the stream at that index is non-null
	 * and the index is below the stream count. Otherwise the name falls back to a 1-based number,
	 * so index 0 gives "stream1" and index 2 gives "stream3".
	 */
	private static final String formVideoStreamNameFor(IncidentVideoClip clip) {
		int index = clip.getVideoStreamIndex();
		Optional<AssetInfo> video = findFirstVideoFileAssetInfoOrNothing(clip);
		
		if (!video.isEmpty()
			&& video.get().getVideoStream(index) != null
			&& index < video.get().videoStreams.size()) {
			return video.get().getVideoStream(index).label;
		}
		
		return "stream" + (index+1);
	}
	
	/**
	 * Uses the same rule as the video label, but with the audio streams of the same asset info.
	 */
	private static final String formAudioStreamNameFor(IncidentVideoClip clip) {
		int index = clip.getAudioStreamIndex();
		Optional<AssetInfo> video = findFirstVideoFileAssetInfoOrNothing(clip);
		
		if (!video.isEmpty()
			&& video.get().getAudioStream(index) != null
			&& index < video.get().audioStreams.size()) {
			return video.get().getAudioStream(index).label;
		}
		
		return "stream" + (index+1);
	}
	
	/**
	 * Only the first video file is consulted. The result is empty when the clip has no files or
	 * that file's parsed asset info is null.
	 */
	private static final Optional<AssetInfo> findFirstVideoFileAssetInfoOrNothing(IncidentVideoClip clip) {
		return clip.getVideoFiles().isEmpty()
			? Optional.empty()
			: Optional.ofNullable(clip.getVideoFiles().get(0).getParsedAssetInfo());
	}
}
