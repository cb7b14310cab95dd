package com.albenex.pss.manager.model;

import com.albenex.pss.manager.export.BookmarkSource;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.util.Log;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * One bookmark in a video file's bookmark list, stored as JSON in VideoFile.bookmarkConfig: its
 * offset from the start of the file and where it came from. A "post" bookmark is the one added
 * after the recording; a "recording" bookmark marks the whole recording as bookmarked; a "photo"
 * bookmark has a photo taken with it.
 */
public class VideoBookmarkConfig {

	private static final Log LOG = Log.makeLog();

	public long offsetMs;
	public BookmarkSource source;
	public String name;
	public String description;
	/**
	 * Boxed so that an absent flag stays null in the JSON and reads as not set.
	 */
	public Boolean post;
	public Boolean photo;
	public Boolean recording;

	/**
	 * The bookmark list of a video whose whole recording is bookmarked.
	 */
	public static final String BOOKMARKED_RECORDING = toJson(List.of(recordingBookmark()));

	private static VideoBookmarkConfig recordingBookmark() {
		VideoBookmarkConfig bookmark = new VideoBookmarkConfig();
		bookmark.recording = true;
		return bookmark;
	}

	/**
	 * The bookmarks in the JSON, or an empty (mutable) list when there are none or they can't be
	 * read.
	 */
	public static List<VideoBookmarkConfig> fromJson(String bookmarks) {
		try {
			// Null or blank text gives an empty list without a warning.
			if (bookmarks != null && !bookmarks.isBlank()) {
				Gson gson = MetadataGsonBuilder.createAnnotationConfigGson();
				List<VideoBookmarkConfig> list = gson.fromJson(bookmarks, new TypeToken<List<VideoBookmarkConfig>>() {}.getType());
				// Gson returns null for the JSON text "null".
				if (list != null) {
					// Copied into an ArrayList so that callers can add and remove bookmarks.
					return new ArrayList<>(list);
				}
			}
		} catch (RuntimeException e) {
			// Bad JSON is logged with its text and read as no bookmarks.
			LOG.warn("Failed to decode video bookmarks: %s", bookmarks);
		}
		return new ArrayList<>();
	}

	/**
	 * The JSON of the bookmarks; null for none.
	 */
	public static String toJson(List<VideoBookmarkConfig> bookmarks) {
		// An empty list is stored as null, which fromJson reads back as an empty list.
		if (bookmarks == null || bookmarks.isEmpty()) {
			return null;
		}
		return MetadataGsonBuilder.createAnnotationConfigGson().toJson(bookmarks);
	}
}
