/*
 * Builds the video and audio indexes for a PSS file by parsing qboxes from the start of its
 * stream. startLoadingIndex starts a QBoxStreamReader over the first part of the file and feeds
 * each qbox to an inner receiver. The receiver collects video and audio metadata, the PSS index
 * and the CRC flag, then calls createIndex. createIndex passes either precomputed indexes or an
 * error to qboxReadFinished, which closes the reader and reports through loadedIndex. Cached
 * indexes are stored and looked up by the stream's hash key.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.qbox.QBox;
import com.albenex.pss.qbox.QBoxMetaInfo;
import com.albenex.pss.qbox.QBoxNal;
import com.albenex.pss.qbox.QBoxPssIndex;
import com.albenex.pss.qbox.QBoxUtil;
import com.albenex.pss.util.Log;

import java.awt.Dimension;
import java.io.IOException;

public class PssFileVideoSource extends BaseIndexedFileVideoSource {
	
	// Amount of the file read up front when looking for the metadata and index qboxes.
	private static final int ESTIMATED_QBOX_META_END_OFFSET = 1050624;
	
	private static Log LOG = Log.makeLog();

	private QBoxStreamReader qboxReader;
	
	public PssFileVideoSource(MediaServerStream stream, VideoSourceExternalMetadata extMetadata) {
		super(stream, extMetadata);
	}
	
	@Override
	protected void startLoadingIndex(
			Metrics					metrics) {
		// Loading must start only once; a second call while a reader exists breaks this
		// precondition.
		assert qboxReader == null;
		
		startReadingQboxes();
	}
	
	@Override
	protected VideoFileIndexes readCachedIndexes() {
		return VideoFileIndexCache.getIndexes(stream.getHashKey());
	}
	
	@Override
	protected void writeCachedIndex(
			VideoFileIndexes indexes) {
		VideoFileIndexCache.putIndexes(stream.getHashKey(), indexes);		
	}

	private void startReadingQboxes() {
		try {
			LOG.info("Reading qboxes for %s", stream.getHashKey());
			qboxReader = new QBoxStreamReader(stream, new QBoxStreamReceiverImpl());
			qboxReader.startReading(0, ESTIMATED_QBOX_META_END_OFFSET);
		}
		catch (Throwable e) {
			LOG.error(e, "Error starting qbox stream reader");
			// A failed start goes through the same finishing path, so the base class still gets an
			// error instead of waiting forever.
			qboxReadFinished(null, null, "starting qbox stream reader: " + e.getMessage());
		}
	}

	private void qboxReadFinished(VideoFileVideoIndex videoIndex, VideoFileAudioIndex audioIndex, String error) {
		// Closing sets the reader's closed flag, so its parse loop stops handing out qboxes and
		// skips its final qboxStreamFinished call; this prevents a second report after createIndex
		// has finished.
		synchronized (this) {
			if (qboxReader != null) {
				qboxReader.close();
				qboxReader = null;
			}
		}

		// The "Reached EOF" text is used only when no index and no error were given.
		loadedIndex(new VideoFileIndexes(videoIndex, audioIndex, null),
				videoIndex == null  &&  audioIndex == null  &&  error == null ? "Reached EOF without finding index" : error, null);
	}
	
	/**
	 * Keeps state across qbox callbacks; an index is built once the metadata, the PSS index and
	 * the CRC status are all known.
	 */
	private class QBoxStreamReceiverImpl implements QBoxStreamReceiver {
		private VideoStreamMetadata	videoMeta;
		private AudioStreamMetadata	audioMeta;
		private QBoxPssIndex qboxIndex;
		/**
		 * A Boolean so that null can mean no qbox has yet shown whether CRCs are used.
		 */
		private Boolean qboxesUseCrcs;
		
		@Override
		public void receiveQbox(QBox qbox) {
			if (qbox.hasSampleMetaInfo()) {
				QBoxMetaInfo meta = qbox.getMetaInfo();
				if (meta.isVideo())
					parseVideoMeta(qbox.getHeader().getSampleStreamType(), qbox);
				else if (meta.isAudio())
					parseAudioMeta(qbox.getHeader().getSampleStreamType(), qbox);
				// The CRC flag is set here just before the check below, so that check need not
				// test it.
				qboxesUseCrcs = qbox.hasCrc32();
				if (qboxIndex != null  &&  videoMeta != null  &&  audioMeta != null)
					createIndex(); 
			}
			else if (qbox.isPssIndex()) {
				qboxIndex = qbox.getPssIndex();
				if (qboxIndex != null  &&  videoMeta != null  &&  audioMeta != null  &&  qboxesUseCrcs != null)
					createIndex();
			}
			else if (qbox.isVideo()  ||  qbox.isAudio()  ||  qbox.isPssFooter()) {
				qboxesUseCrcs = qbox.hasCrc32();
				createIndex();
			}
		}

		private void parseAudioMeta(int audioSampleStreamType, QBox metaQbox) {
			QBoxMetaInfo meta = metaQbox.getMetaInfo();
			audioMeta = new AudioStreamMetadata(
					QBoxUtil.getCodecFromSampleType(audioSampleStreamType),
					(int) meta.getSampleRate(), (int) meta.getSampleSize(), (int) meta.getChannels(), 
					null, null);
		}

		private void parseVideoMeta(int videoSampleStreamType, QBox metaQbox) {
			QBoxMetaInfo meta = metaQbox.getMetaInfo();
			byte[] codecBytes = null;
			// The data of the first NAL, if any, becomes the codec configuration bytes.
			if (metaQbox.getNals() != null  &&  metaQbox.getNals().size() > 0)
				codecBytes = metaQbox.getNals().get(0).getData();
			videoMeta = new VideoStreamMetadata(
					QBoxUtil.getCodecFromSampleType(videoSampleStreamType),
					new Dimension((int) meta.getWidth(), (int) meta.getHeight()), 
					null, 90000.0 / (double) meta.getFrameticks(), codecBytes);
		}
		
		private void createIndex() {
			
			// The checks run in order, so the first missing piece decides the error message.
			if (videoMeta == null  &&  audioMeta == null) 
				qboxReadFinished(null, null, "No audio/video metadata found in PSS file");
			else if (qboxIndex == null)
				qboxReadFinished(null, null, "No index in PSS file");
			else if (qboxesUseCrcs == null)
				qboxReadFinished(null, null, "Failed to determine CRC QBox status");
			else {
				try {
					// If one track has no metadata, that track gets an empty precomputed index
					// instead of null, so only real failures pass null.
					qboxReadFinished(
							videoMeta != null ? PrecomputedPssFileIndex.createVideo(videoMeta, null, qboxIndex, qboxesUseCrcs) : new PrecomputedVideoFileIndex.Video(null),
							audioMeta != null ? PrecomputedPssFileIndex.createAudio(audioMeta, null, qboxIndex, qboxesUseCrcs) : new PrecomputedVideoFileIndex.Audio(null),
							null);
				}
				catch (IOException e) {
					qboxReadFinished(null, null, e.getMessage());
				}
			}
		}
		
		@Override 
		public void qboxStreamFinished(
				String					error) {
			// Builds from whatever was gathered so far; the reader's error text is not passed on,
			// and createIndex's own checks report any missing pieces.
			createIndex();
		}
	}
}
