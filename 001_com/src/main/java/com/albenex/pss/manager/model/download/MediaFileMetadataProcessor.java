/*
 * Defines what a pipe processor reports about the media file it has seen: start time, location,
 * timing, codecs, frame geometry, bookmarks, PSS header and extra values.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.model.BookmarkInfo;
import com.albenex.pss.manager.model.DownloadedToStoredFileMapping;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.model.download.ByteProcessingPipe.PipeProcessor;
import com.albenex.pss.qbox.QBoxPssHeader;
import com.albenex.pss.util.Range;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface MediaFileMetadataProcessor extends PipeProcessor {

	Date getStartTime();

	GeoLocation getLocation();

	Range<Long> getCtsRange();

	long getDuration();

	Boolean getEndOfRecording();

	int getVideoCodec();

	int getAudioCodec();

	int getFrameWidth();

	int getFrameHeight();

	SimpleTransformMatrix getTransform();

	VideoDar getDar();

	int getTicksPerFrame();

	List<BookmarkInfo> getBookmarks();

	QBoxPssHeader getPssHeader();

	Map<String, Variant> getAdditionalInformation();

	/**
	 * The three defaults cover processors with nothing to add: the file is stored as downloaded,
	 * there is no prerecord transition, and data is not flagged as corrupt.
	 */
	default DownloadedToStoredFileMapping getFileMapping() {
		return DownloadedToStoredFileMapping.IDENTICAL;
	}

	default long getPrerecordTransition() {
		return 0;
	}

	default boolean hasCorruptData() {
		return false;
	}

}
