/*
 * Builds seek indexes for an MP4/MOV file that is read through a MediaServerStream with
 * asynchronous reads. IndexLoader walks the top-level box headers, loads the moov box in full, and
 * after that also loads the moof boxes, parsing each one with mp4parser's IsoFile. It wraps each
 * track's sample table from moov in a MoovSampleIndexer. Each track run found in a moof adds a
 * MoofSampleIndexer, and these are chained into a CombinedSampleIndexer. populateIndex drains
 * every indexer into arrays for PrecomputedVideoFileIndex and hands the result to loadedIndex. The
 * moov location it finds is kept so createFormatMediaInfo can report it, and a later instance can
 * then read the moov directly; static dump helpers and main log box trees and check MPEG audio
 * frames.
 */
package com.albenex.pss.mediaserver.video;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.IsoTypeReader;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.CompositionTimeToSample;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.EditListBox;
import com.coremedia.iso.boxes.ItemLocationBox;
import com.coremedia.iso.boxes.MediaBox;
import com.coremedia.iso.boxes.MediaInformationBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.SampleSizeBox;
import com.coremedia.iso.boxes.SampleTableBox;
import com.coremedia.iso.boxes.SampleToChunkBox;
import com.coremedia.iso.boxes.StaticChunkOffsetBox;
import com.coremedia.iso.boxes.SyncSampleBox;
import com.coremedia.iso.boxes.TimeToSampleBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.UnknownBox;
import com.coremedia.iso.boxes.UserBox;
import com.coremedia.iso.boxes.fragment.MovieFragmentBox;
import com.coremedia.iso.boxes.fragment.SampleFlags;
import com.coremedia.iso.boxes.fragment.TrackExtendsBox;
import com.coremedia.iso.boxes.fragment.TrackFragmentBaseMediaDecodeTimeBox;
import com.coremedia.iso.boxes.fragment.TrackFragmentBox;
import com.coremedia.iso.boxes.fragment.TrackFragmentHeaderBox;
import com.coremedia.iso.boxes.fragment.TrackRunBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.mediainfo.VideoFormatMediaInfo;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.MultiReadReceiver;
import com.albenex.pss.util.ArithmeticOverflowException;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.NumberUtil;
import com.albenex.pss.util.mp3.MpegAudioFrameInfo;
import com.albenex.pss.util.mp4.Mp4BoxParser;
import com.albenex.pss.util.mp4.Mp4ParseUtil;
import com.albenex.pss.util.mp4.MyAvccBox;
import com.albenex.pss.util.mp4.MyMemoryDataSourceImpl;
import com.albenex.pss.util.mp4.MySampleDependencyTypeBox;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.boxes.apple.PixelAspectRationAtom;
import com.googlecode.mp4parser.boxes.mp4.AbstractDescriptorBox;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.BaseDescriptor;
import com.mp4parser.iso14496.part15.HevcConfigurationBox;
import com.mp4parser.iso14496.part15.HevcDecoderConfigurationRecord;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class Mp4FileVideoSource extends BaseIndexedFileVideoSource {

	/**
	 * Static, so one callback is shared by every instance; parseMovieAtom passes it the raw bytes
	 * in meta.pssHeaderQBox together with the stream's hash key, and only when both the bytes and
	 * the callback are non-null.
	 */
	private static BiConsumer<byte[], String> pssHeaderUserBoxProcessor;

	static {
		// Runs once when the class loads, before any instance parses a box.
		Mp4ParseUtil.setupAndCheckAssertions();
	}
	private static final Log LOG = Log.makeLog();

	/**
	 * Public and mutable; MoovSampleIndexer.getIndexEntryCount throws IOException once a track's
	 * entry count reaches this value.
	 */
	public static int MAX_INDEX_ENTRIES = 1152000;
	// largest single box that will be loaded
	public static int MAX_MOV_ATOM_SIZE = 32000000 / 2;
	
	// how many 256 byte reads to do to find moov atoms
	public enum Mp4BoxSearchDepth {
		SHORT(8),
		NORMAL(20),
		DEEP(50);

		/**
		 * Compared with IndexLoader.readCount, which counts every read callback, the full box
		 * loads included, not only the 256-byte probes.
		 */
		public final int maxReads;

		private Mp4BoxSearchDepth(int maxReads) {
			this.maxReads = maxReads;
		}
	}

	/**
	 * Defaults to at most 20 read callbacks before the search gives up, or before it stops
	 * scanning for fragments.
	 */
	private Mp4BoxSearchDepth searchDepth = Mp4BoxSearchDepth.NORMAL;
	/**
	 * Zero until known; parseBox overwrites both fields when it meets a moov box, and loadIndex
	 * uses them to skip the header scan.
	 */
	private long moovOffset;
	private int moovSize;

	/**
	 * A null mediaInfo, or null fields in it, leaves the moov location at zero, so loadIndex
	 * starts probing from the start of the file.
	 */
	public Mp4FileVideoSource(MediaServerStream stream, VideoSourceExternalMetadata externalMetadata, VideoFormatMediaInfo mediaInfo) {
		super(stream, externalMetadata);

		if(mediaInfo != null) {
			moovOffset = (mediaInfo.moovOffset != null) ? mediaInfo.moovOffset : 0;
			moovSize = (mediaInfo.moovSize != null) ? mediaInfo.moovSize : 0;
		}
	}

	public void setSearchDepth(Mp4BoxSearchDepth searchDepth) {
		this.searchDepth = searchDepth;
	}

	/**
	 * A fresh IndexLoader per load keeps its parse state separate; the result arrives later
	 * through loadedIndex, called from the read callbacks.
	 */
	@Override
	protected void startLoadingIndex(Metrics metrics) {
		IndexLoader loader = new IndexLoader(metrics);
		loader.loadIndex();
	}

	@Override
	protected VideoFileIndexes readCachedIndexes() {
		// Cached indexes are keyed by the stream's hash key, the same key writeCachedIndex stores
		// under.
		return VideoFileIndexCache.getIndexes(stream.getHashKey());
	}

	@Override
	protected void writeCachedIndex(VideoFileIndexes indexes) {
		VideoFileIndexCache.putIndexes(stream.getHashKey(), indexes);
	}

	public static void setPssHeaderUserBoxProcessor(BiConsumer<byte[], String> pssHeaderUserBoxProcessor) {
		Mp4FileVideoSource.pssHeaderUserBoxProcessor = pssHeaderUserBoxProcessor;
	}

	/**
	 * LOAD_BOX means the whole box must be read again from readOffset with loadBoxLength bytes;
	 * NEXT_BOX means the box was consumed; TOO_SHORT means a header did not fit in the buffer;
	 * ERROR means loadedIndex has already been given an error; FINISHED means the index was
	 * already delivered.
	 */
	private static enum ParseBoxResult {
		LOAD_BOX, NEXT_BOX, TOO_SHORT, ERROR, FINISHED
	};

	/**
	 * One index entry covers either a single sample or a run of merged samples: displayTime is in
	 * seconds, offset and length give the byte range in the file, and length is the sum over the
	 * whole run.
	 */
	private static class IndexEntry {
		double displayTime;
		boolean syncPoint;
		boolean disposable;
		long offset;
		int length;
	}

	/**
	 * The contract callers keep is to call getIndexEntryCount first and then getNextIndexEntry
	 * exactly that many times, in order; getTimebase is in ticks per second.
	 */
	private static interface SampleIndexer {
		public int getIndexEntryCount() throws IOException;
		public IndexEntry getNextIndexEntry() throws IOException;
		public long getTimebase();
	}

	/**
	 * Chains indexers end to end. entryCounts is filled only by getIndexEntryCount, so that must
	 * run before the first getNextIndexEntry, and the total is cached, so every append must come
	 * before the first count.
	 */
	private static class CombinedSampleIndexer implements SampleIndexer {
		List<SampleIndexer> indexers;
		List<Integer> entryCounts;
		/**
		 * Starting at -1 with nothing remaining makes the first call step onto indexer 0. The
		 * while loop skips indexers that have no entries: with counts [3,0,2], entries 1 to 3 come
		 * from the first indexer and entries 4 and 5 from the third.
		 */
		int i = -1;
		int remaining;
		Integer indexEntryCount;

		public CombinedSampleIndexer(SampleIndexer existing, SampleIndexer additional) {
			indexers = CollectionUtil.list(existing, additional);
		}

		public CombinedSampleIndexer append(SampleIndexer l) {
			indexers.add(l);
			return this;
		}

		public int getIndexEntryCount() throws IOException {
			if (indexEntryCount == null) {
				int total = 0;
				entryCounts = new ArrayList<>(indexers.size());
				for(SampleIndexer idx : indexers) {
					int cnt = idx.getIndexEntryCount();
					entryCounts.add(cnt);
					total += cnt;
				}

				indexEntryCount = total;
			}

			return indexEntryCount;
		}

		public IndexEntry getNextIndexEntry() throws IOException {
			while(remaining == 0) {
				i++;
				remaining = entryCounts.get(i);
			}

			IndexEntry e = indexers.get(i).getNextIndexEntry();
			remaining--;
			return e;
		}

		public long getTimebase() {
			// Only the first indexer's timebase is reported; parseMovieFragment builds each
			// appended MoofSampleIndexer with the existing index's timebase, so they agree.
			return indexers.get(0).getTimebase();
		}
	}

	/**
	 * With no existing indexer the new one is used alone; an existing CombinedSampleIndexer is
	 * changed in place rather than wrapped again.
	 */
	SampleIndexer append(SampleIndexer existing, SampleIndexer additional) {
		if(existing == null) {
			return additional;
		} else if(existing instanceof CombinedSampleIndexer) {
			return ((CombinedSampleIndexer)existing).append(additional);
		} else {
			return new CombinedSampleIndexer(existing, additional);
		}
	}

	/**
	 * Walks the classic sample tables (stsz, stco, stsc, stts, and stss, ctts and sdtp when
	 * present) with parallel cursors, all kept at the same sample. It yields one entry per sample,
	 * or, when combining is on, one entry per run of samples that have equal duration and size
	 * within one chunk.
	 */
	private static class MoovSampleIndexer implements SampleIndexer {
		SampleSizeBox sampleSizeBox;

		/**
		 * sampleIndex is zero-based, and samplePosition is the file offset of the sample at
		 * sampleIndex.
		 */
		long sampleCount;
		long sampleIndex;
		long samplePosition;

		List<TimeToSampleBox.Entry> sampleTimeEntries;
		int sampleTimeEntryIndex;
		long sampleTimeEntryRemainingSamples;
		long sampleTimeTicks;

		/**
		 * When the track has no ctts box, cttsOffset stays 0 and display time equals decode time.
		 */
		List<CompositionTimeToSample.Entry> cttsEntries;   // can be null
		int cttsIndex;
		int cttsEntryRemainingSamples;
		int cttsOffset;

		MySampleDependencyTypeBox sdts;

		long[] chunkOffsets;
		/**
		 * A null array means every sample is a sync point; the stored numbers are 1-based sample
		 * numbers, as getNextIndexEntry's comparison with sampleIndex + 1 shows.
		 */
		long[] syncSampleNumbers;   // can be null
		List<SampleToChunkBox.Entry> sampleToChunkEntries;

		/**
		 * chunkIndex is 1-based so that it can be compared directly with
		 * SampleToChunkBox.Entry.getFirstChunk.
		 */
		int chunkIndex;
		SampleToChunkBox.Entry sampleToChunkEntry;
		SampleToChunkBox.Entry nextSampleToChunkEntry;
		long samplesLeftInThisChunk;
		int sampleToChunkEntryIndex;
		int syncSampleNumberIndex;

		long timeBetweenSamples;
		long firstSamplePts;
		long ticksPerSec;
		long maxIndexEntryTicks;
		/**
		 * Zero means one entry per sample; a positive value is the stts delta, in ticks, that a
		 * sample must have before runs of samples may be merged.
		 */
		int combineSamplesTimeOffset;

		/**
		 * sampleCount is taken from the file's stsz before any replacement, so a synthetic size
		 * box never changes the sample count; a missing stsz, stco, stsc or stts box throws
		 * IOException.
		 */
		MoovSampleIndexer(SampleTableBox sampleTableBox, long firstSamplePts, long ticksPerSec, int combineSamplesTimeOffset, int fixedSampleSize, long maxIndexEntryTicks) throws IOException {
			this.firstSamplePts = firstSamplePts;
			this.ticksPerSec = ticksPerSec;
			this.combineSamplesTimeOffset = combineSamplesTimeOffset;
			this.maxIndexEntryTicks = maxIndexEntryTicks;

			sampleSizeBox = sampleTableBox.getSampleSizeBox();
			if (sampleSizeBox == null) {
				throw new IOException("SampleSizeBox not found");
			}

			sampleCount = sampleSizeBox.getSampleCount();			
			
			// The replacement box gives every sample fixedSampleSize bytes, so
			// getNumSamplesWithSameSize can merge samples and entry lengths become size × count.
			if(fixedSampleSize > 0 && sampleSizeBox.getSampleSize() != fixedSampleSize) {
				sampleSizeBox = new SampleSizeBox();
				sampleSizeBox.setSampleSize(fixedSampleSize);
			}

			ChunkOffsetBox chunkOffsetBox = sampleTableBox.getChunkOffsetBox();
			if (chunkOffsetBox == null) {
				throw new IOException("ChunkOffsetBox not found");
			}
			chunkOffsets = chunkOffsetBox.getChunkOffsets();

			SampleToChunkBox sampleToChunkBox = sampleTableBox.getSampleToChunkBox();
			if (sampleToChunkBox == null) {
				throw new IOException("SampleToChunkBox not found");
			}
			sampleToChunkEntries = sampleToChunkBox.getEntries();

			TimeToSampleBox timeToSampleBox = sampleTableBox.getTimeToSampleBox();
			if (timeToSampleBox == null) {
				throw new IOException("TimeToSampleBox not found");
			}
			sampleTimeEntries = timeToSampleBox.getEntries();

			SyncSampleBox syncSampleBox = sampleTableBox.getSyncSampleBox();
			if (syncSampleBox != null) {
				syncSampleNumbers = syncSampleBox.getSampleNumber();
			}

			CompositionTimeToSample ctts = sampleTableBox.getCompositionTimeToSample();
			if(ctts != null) {
				// With composition offsets present, combining is turned off so that each sample
				// keeps its own offset, because a merged entry has only one displayTime.
				this.combineSamplesTimeOffset = 0;
				cttsEntries = ctts.getEntries();
			}
			
			for(Box box : sampleTableBox.getBoxes()) {
				if(box instanceof MySampleDependencyTypeBox) {
					sdts = (MySampleDependencyTypeBox)box;
					break;
				}
			}

			// Puts every cursor at sample 0 now, so the object can be walked without a prior
			// count.
			reset();
		}

		@Override
		public long getTimebase() {
			return ticksPerSec;
		}

		/**
		 * Rewinds all cursors so the same tables can be walked twice, once to count and once to
		 * emit entries. sampleToChunkEntryIndex is 1 because it names the position of
		 * nextSampleToChunkEntry. An empty stts leaves timeBetweenSamples and the remaining count
		 * at their earlier values, which are zero on the first call.
		 */
		public void reset() {
			sampleIndex = 0;

			chunkIndex = 1;
			samplePosition = (chunkOffsets.length > 0) ? chunkOffsets[0] : 0;
			sampleToChunkEntry = (sampleToChunkEntries.size() > 0) ? sampleToChunkEntries.get(0) : null;
			nextSampleToChunkEntry = (sampleToChunkEntries.size() > 1) ? sampleToChunkEntries.get(1) : null;
			sampleToChunkEntryIndex = 1;
			samplesLeftInThisChunk = (sampleToChunkEntry == null) ? 0 : sampleToChunkEntry.getSamplesPerChunk();

			syncSampleNumberIndex = 0;

			sampleTimeEntryIndex = 0;
			if (sampleTimeEntries.size() > 0) {
				TimeToSampleBox.Entry sampleTimeEntry = sampleTimeEntries.get(sampleTimeEntryIndex++);
				timeBetweenSamples = sampleTimeEntry.getDelta();
				sampleTimeEntryRemainingSamples = sampleTimeEntry.getCount();
			}

			// firstSamplePts may be negative for video (minus the edit list media time), so early
			// samples can get negative display times.
			sampleTimeTicks = firstSamplePts;

			cttsIndex = 0;
			if (cttsEntries != null && cttsEntries.size() > 0) {
				CompositionTimeToSample.Entry cttsEntry = cttsEntries.get(cttsIndex++);
				cttsOffset = cttsEntry.getOffset();
				cttsEntryRemainingSamples = cttsEntry.getCount();
			}
		}

		/**
		 * Without combining, the count is simply the number of samples in stsz. With combining it
		 * comes from a dry run through the whole table, using the same step sizes
		 * getNextIndexEntry will use, and reset afterwards returns the cursors to sample 0;
		 * calling it partway through a walk would therefore rewind that walk.
		 */
		public int getIndexEntryCount() throws IOException {
			if(combineSamplesTimeOffset == 0) {
				// The test is >=, so a track with exactly MAX_INDEX_ENTRIES samples is rejected
				// too.
				if(sampleCount >= MAX_INDEX_ENTRIES) {
					throw new IOException("Index is too big " + sampleCount + "; max supported index entries is " + MAX_INDEX_ENTRIES);
				}
	
				return (int)sampleCount;
			} else {
				reset();
				int count = 0;
				while(hasMore()) {
					count++;
					advance(getNextIndexEntryNumSamples());
					
					if(count >= MAX_INDEX_ENTRIES) {
						throw new IOException("Index is too big; max supported index entries is " + MAX_INDEX_ENTRIES);
					}
				}
			
				reset();

				return count;
			}
		}

		private boolean hasMore() {
			return sampleIndex < sampleCount;
		}

		/**
		 * Narrows the run step by step: the remaining samples, then those within the current stts
		 * run whose delta equals the target, then constant size, then the current chunk, then the
		 * time cap. Example: 48000 ticks/s and a sample rate of 48000 give a target delta of 1 and
		 * a cap of 48000/20 = 2400 ticks; a 4000-sample chunk of delta-1 samples is cut to 2400
		 * samples, which is 50 ms.
		 */
		private long getNextIndexEntryNumSamples() throws IOException {
			long numSamples = (combineSamplesTimeOffset > 0) ? sampleCount - sampleIndex : 1;
			if(numSamples > 1) {
				numSamples = getNumSamplesWithConstantTimeOffset(numSamples);
				if(numSamples > 1) {
					numSamples = getNumSamplesWithSameSize(numSamples);
					if(numSamples > 1) {
						numSamples = getNumSamplesInThisChunk(numSamples);
						if(numSamples > 1 && numSamples * timeBetweenSamples > maxIndexEntryTicks) {
							// don't want an index entry that is too big
							if(timeBetweenSamples <= 0) {
								numSamples = 1;
							} else {
								numSamples = Math.max(1, maxIndexEntryTicks / timeBetweenSamples);
							}
						}
					}
				}
			}
			
			return numSamples;
		}

		/**
		 * Reads everything at the current cursors and only then advances. Sync and disposable are
		 * judged from the first sample of a merged run. Example: sampleTimeTicks 3000 plus
		 * cttsOffset 1500 at 90000 ticks/s gives a display time of 0.05 s.
		 */
		public IndexEntry getNextIndexEntry() throws IOException {
			long numSamples = getNextIndexEntryNumSamples();

			boolean syncPoint = (syncSampleNumbers == null) ||
					(syncSampleNumberIndex < syncSampleNumbers.length && syncSampleNumbers[syncSampleNumberIndex] == sampleIndex + 1);

			IndexEntry ie = new IndexEntry();
			try {
				ie.displayTime = (double) (sampleTimeTicks + cttsOffset) / ticksPerSec;
				ie.syncPoint = syncPoint;
				ie.disposable = (sdts != null) && sdts.isDisposable((int)sampleIndex);
				ie.offset = samplePosition;
				// The length is the first sample's size times the run length, which is correct
				// because runs longer than 1 occur only with constant size; a product beyond int
				// range becomes an IOException.
				ie.length = NumberUtil.safeToInt(sampleSizeBox.getSampleSizeAtIndex((int)sampleIndex) * numSamples);
			} catch(ArithmeticOverflowException e) {
				throw new IOException("Sample length is too big", e);
			}

			advance(numSamples);

			return ie;
		}

		/**
		 * Moves the time, ctts, chunk/position and sync cursors forward by numSamples. Reaching or
		 * passing the last sample only sets sampleIndex to sampleCount, because no further entry
		 * will be read. If stts runs out before sampleCount is reached, the next call meets a zero
		 * skip and throws.
		 */
		private void advance(long numSamples) throws IOException {
			// advance sampleTimeTicks and sampleTimeEntryRemainingSamples
			if(sampleIndex + numSamples >= sampleCount) {
				// reached the end, so short-circuit the process
				sampleIndex = sampleCount;
				return;
			} else {
				for(long timeSamplesLeft = numSamples; timeSamplesLeft > 0;) {
					long skip = Math.min(sampleTimeEntryRemainingSamples, timeSamplesLeft);
					if(skip <= 0) {
						throw new IOException("Sample time decode logic error");
					}
					
					sampleTimeEntryRemainingSamples -= skip;
					sampleTimeTicks += skip * timeBetweenSamples;
					if (sampleTimeEntryRemainingSamples == 0) {
						if(sampleTimeEntryIndex >= sampleTimeEntries.size()) {
							break;
						}
						TimeToSampleBox.Entry sampleTimeEntry = sampleTimeEntries.get(sampleTimeEntryIndex++);
						timeBetweenSamples = sampleTimeEntry.getDelta();
						sampleTimeEntryRemainingSamples = sampleTimeEntry.getCount();
					}
					timeSamplesLeft -= skip;
				}
			}

			// advance cttsIndex and cttsEntryRemainingSamples
			if(cttsEntries != null && cttsIndex < cttsEntries.size()) {
				for(long cttsSamplesLeft = numSamples; cttsSamplesLeft > 0;) {
					long skip = Math.min(cttsEntryRemainingSamples, cttsSamplesLeft);
					if(skip <= 0) {
						throw new IOException("Ctts decode logic error");
					}
					
					cttsEntryRemainingSamples -= skip;
					if(cttsEntryRemainingSamples == 0) {
						if(cttsIndex >= cttsEntries.size()) {
							// this should not happen
							cttsOffset = 0;
							break;
						}
						
						CompositionTimeToSample.Entry cttsEntry = cttsEntries.get(cttsIndex++);
						cttsOffset = cttsEntry.getOffset();
						cttsEntryRemainingSamples = cttsEntry.getCount();
					}
					cttsSamplesLeft -= skip;
				}
			}

			// advance chunks and samplePosition
			for(long chunkSamplesLeft = numSamples; chunkSamplesLeft > 0;) {				
				long skip = Math.min(samplesLeftInThisChunk, getNumSamplesWithSameSize(chunkSamplesLeft));
				if(skip <= 0) {
					throw new IOException("Sample offset decode logic error");
				}
				
				samplesLeftInThisChunk -= skip;
				if(samplesLeftInThisChunk == 0) {
					// go to next chunk
					chunkIndex++;
					if (nextSampleToChunkEntry != null && nextSampleToChunkEntry.getFirstChunk() == chunkIndex) {
						sampleToChunkEntry = nextSampleToChunkEntry;
						sampleToChunkEntryIndex++;
						nextSampleToChunkEntry = (sampleToChunkEntryIndex < sampleToChunkEntries.size()) ? sampleToChunkEntries.get(sampleToChunkEntryIndex) : null;
					}
					if (sampleToChunkEntry == null)
						throw new IOException("No sample to chunk entries");
					samplesLeftInThisChunk = sampleToChunkEntry.getSamplesPerChunk();
					if (chunkIndex - 1 >= chunkOffsets.length)
						throw new IOException("Too few chunk offsets");

					// chunkOffsets is zero-based while chunkIndex is 1-based, hence the minus one.
					samplePosition = chunkOffsets[chunkIndex - 1];					
				} else {
					samplePosition += sampleSizeBox.getSampleSizeAtIndex((int)sampleIndex) * skip;
				}
				
				chunkSamplesLeft -= skip;
				sampleIndex += skip;
			}

			// Skips the 1-based sync numbers that are at or below the number of samples consumed
			// so far, so the next comparison looks at the first sync sample still ahead.
			if (syncSampleNumbers != null) {
				while (syncSampleNumberIndex < syncSampleNumbers.length && syncSampleNumbers[syncSampleNumberIndex] <= sampleIndex) {
					syncSampleNumberIndex++;
				}
			}
		}

		/**
		 * Merging is allowed only while the current stts delta equals the target duration;
		 * otherwise the run is a single sample.
		 */
		private long getNumSamplesWithConstantTimeOffset(long max) {
			if(timeBetweenSamples == combineSamplesTimeOffset) {
				return Math.min(1 + sampleTimeEntryRemainingSamples, max);
			}
			
			return 1;
		}
		
		/**
		 * A positive constant size means stsz stores one size for all samples; zero means a
		 * per-sample list, so samples are taken one at a time.
		 */
		private long getNumSamplesWithSameSize(long max) {
			long constantSize = sampleSizeBox.getSampleSize();
			if(constantSize > 0) {
				return max;
			}
			
			return 1;
		}
		
		/**
		 * Zero samples left here can only come from reset finding an empty stsc table, so this
		 * throws instead of producing an empty run.
		 */
		private long getNumSamplesInThisChunk(long max) throws IOException {
			if (samplesLeftInThisChunk == 0)
				throw new IOException("No sample to chunk entries");

			return Math.min(max, samplesLeftInThisChunk);
		}
	}

	/**
	 * Indexes one trun of a movie fragment. The samples are taken as contiguous from the moof
	 * start plus the trun data offset, and pts starts at the tfdt base decode time and grows by
	 * each sample's duration. Flags are looked up in this order: per sample, first-sample flags
	 * for entry 0, tfhd default, trex default. Sizes and durations fall back only to tfhd
	 * defaults, and disposable is never set.
	 */
	private class MoofSampleIndexer implements SampleIndexer {
		long offset;
		long pts;

		TrackExtendsBox trex;
		TrackFragmentHeaderBox tfhd;
		
		TrackRunBox trun;
		List<TrackRunBox.Entry> entries;
		int i;

		long timebase;

		public MoofSampleIndexer(long moofOffset, TrackExtendsBox trex, TrackFragmentHeaderBox tfhd, TrackFragmentBaseMediaDecodeTimeBox tfdt, TrackRunBox trun, long timebase) {
			// moofOffset is readOffset at parse time, which is still the moof's own file offset,
			// because parseBox advances readOffset only after parsing.
			this.offset = moofOffset + trun.getDataOffset();
			this.trex = trex;
			this.tfhd = tfhd;
			this.pts = tfdt.getBaseMediaDecodeTime();

			this.trun = trun;

			this.timebase = timebase;

			entries = trun.getEntries();
		}

		public int getIndexEntryCount() throws IOException {
			return entries.size();
		}
		
		public IndexEntry getNextIndexEntry() throws IOException {
			TrackRunBox.Entry e = entries.get(i);

			SampleFlags flags;
			if(trun.isSampleFlagsPresent()) {
				flags = e.getSampleFlags();
			} else if(i == 0 && trun.isFirstSampleFlagsPresent()) {
				flags = trun.getFirstSampleFlags();
			} else if(tfhd.hasDefaultSampleFlags()) {
				flags = tfhd.getDefaultSampleFlags();
			} else {
				flags = trex.getDefaultSampleFlags();
			}

			long cttsOffset = trun.isSampleCompositionTimeOffsetPresent() ? e.getSampleCompositionTimeOffset() : 0;

			IndexEntry result = new IndexEntry();
			result.displayTime = (double) (pts + cttsOffset) / timebase;
			result.syncPoint = !flags.isSampleIsDifferenceSample();
			result.offset = offset;
			result.length = (int)(trun.isSampleSizePresent() ? e.getSampleSize() : tfhd.getDefaultSampleSize());

			pts += trun.isSampleDurationPresent() ? e.getSampleDuration() : tfhd.getDefaultSampleDuration();

			offset += result.length;
			i++;

			return result;
		}

		public long getTimebase() {
			return timebase;
		}
	}

	/**
	 * A callback-driven loop: every stream.multiRead reply comes back to dataRead, which parses
	 * box headers and then issues the next read, at readOffset, or delivers the result through
	 * loadedIndex. Boxes other than the one being searched for are skipped by header, and skipping
	 * a box that overruns the buffer costs one extra read.
	 */
	private class IndexLoader implements MultiReadReceiver {
		/**
		 * Probe size; one probe can take in the headers of several small boxes in a row.
		 */
		private static final int SMALL_READ_SIZE = 256;
		/**
		 * Caps each audio entry at ticksPerSec / 20 ticks, that is 50 ms of audio.
		 */
		private static final int MIN_AUDIO_FRAME_PER_SECOND = 20;

		/**
		 * Once true, shouldLoadBox stops looking for moov and loads moof boxes instead, and
		 * running out of data or read budget then ends in a successful load.
		 */
		boolean foundMovAtom;
		long readOffset;
		int loadBoxLength, readCount;
		/**
		 * Set from mvhd before any indexer is built, because getFirstSamplePts needs it to convert
		 * edit list durations.
		 */
		long movieTimebase;
		double duration;
		Double bitrate;
		Metrics metrics;

		Mp4TrackMetadataInfo meta = new Mp4TrackMetadataInfo();

		SampleIndexer videoIndex, audioIndex;

		public IndexLoader(Metrics metrics) {
			this.metrics = metrics;
		}

		/**
		 * With a known moov location the first read fetches exactly that box; otherwise it probes
		 * 256 bytes from the start of the file.
		 */
		public void loadIndex() {
			foundMovAtom = false;

			if(moovSize > 0) {
				readOffset = moovOffset;
				loadBoxLength = moovSize;
				stream.multiRead(new long[] {readOffset}, new int[] {loadBoxLength}, 1, 0, this, true, metrics);
			} else {
				readOffset = 0;
				stream.multiRead(new long[] {readOffset}, new int[] {SMALL_READ_SIZE}, 1, 0, this, true, metrics);
			}
		}

		@Override
		public void dataRead(int readIndex, ByteBuffer data, boolean isShort, String error) {
			if (error != null) {
				loadedIndex(null, "Error reading MOV atom: " + error, metrics);
				return;
			}

			readCount++;

			// A TOO_SHORT on the first box of a callback means not even one header fit into the
			// freshly read data, so no progress is possible.
			boolean firstBox = true;
			for(boolean parseMore = true; parseMore;) {
				ParseBoxResult parseBoxResult = parseBox(data);

				switch(parseBoxResult) {
				case ERROR: {
					return;
				}
				case LOAD_BOX: {
					stream.multiRead(new long[] {readOffset}, new int[] {loadBoxLength}, 1, 0, this, true, metrics);
					return;
				}
				case NEXT_BOX: {
					firstBox = false;
					// Parsing goes on only while a full 8-byte header still fits in the buffer.
					parseMore = (data.remaining() >= 8);
					break;
				}
				case TOO_SHORT: {
					// After moov, reaching the end of the readable data ends the scan for
					// fragments and the index is built from what has been found.
					if(foundMovAtom) {
						try {
							finishedSuccessfulLoad();
						} catch(Throwable e) {
							LOG.error(e, "Failed to load index: %s", e.getMessage());
							loadedIndex(null, "Error: " + e.getMessage(), metrics);
						}
						return;
					}

					// isShort means the stream returned fewer bytes than were asked for.
					if (isShort || firstBox) {
						loadedIndex(null, "too few byte read (read " + data.remaining() + " at offset " + readOffset + ")", metrics);
						return;
					}

					// readOffset was not advanced past the partial header, so the next probe reads
					// that header again in full.
					parseMore = false;
					break;
				}
				case FINISHED: return;
				}
			}

			// With moov found, hitting the budget stops the fragment scan, and any moof beyond it
			// is not indexed.
			if (readCount >= searchDepth.maxReads) {
				if(foundMovAtom) {
					try {
						finishedSuccessfulLoad();
					} catch(Throwable e) {
						LOG.error(e, "Failed to load index: %s", e.getMessage());
						loadedIndex(null, "Error: " + e.getMessage(), metrics);
					}
				} else {
					loadedIndex(null, "moov atom not found after " + searchDepth.maxReads + " reads", metrics);
				}
			} else {
				stream.multiRead(new long[] {readOffset}, new int[] {SMALL_READ_SIZE}, 1, 0, this, true, metrics);
			}
		}

		/**
		 * Reads a 32-bit size and a type. Size 1 means a 64-bit size follows, making a 16-byte
		 * header: a largesize of 1,000,000 gives contentSize 999,984. Size 0 is refused, and sizes
		 * 2 to 7 cannot even hold a header.
		 */
		private ParseBoxResult parseBox(ByteBuffer data) {
			if (data.remaining() < 8) {
				return ParseBoxResult.TOO_SHORT;
			}

			long size = IsoTypeReader.readUInt32(data);
			if (size < 8 && size > 1) {
				loadedIndex(null, "invalid box size at offset " + readOffset + " (box size = " + size + ")", metrics);
				return ParseBoxResult.ERROR;
			}
			String type = IsoTypeReader.read4cc(data);

			long contentSize;
			if (size == 1) {
				if (data.remaining() < 8) {
					return ParseBoxResult.TOO_SHORT;
				}
				size = IsoTypeReader.readUInt64(data);
				contentSize = size - 8 - 8;
			} else if (size == 0) {
				loadedIndex(null, "0 length " + type + " box unsupported (at offset " + readOffset + ")", metrics);
				return ParseBoxResult.ERROR;
			} else {
				contentSize = size - 8;
			}

			// Only moov before it is found, and only moof after that, are loaded; every other box
			// is skipped by its header.
			if (shouldLoadBox(type)) {
				try {
					// A negative size comes from a 64-bit size above Long.MAX_VALUE read as a
					// signed long.
					if (size < 0 || size > MAX_MOV_ATOM_SIZE) {
						throw new ArithmeticOverflowException("Box is " + size + ", maximum supported size is " + MAX_MOV_ATOM_SIZE);
					}
					loadBoxLength = (int)size;
					
					if(type.equals("moov")) {
						moovOffset = readOffset;
						moovSize = loadBoxLength;
					}

					// readOffset still points at the box header, so the LOAD_BOX read fetches the
					// whole box from its start.
					if (contentSize > data.remaining()) {
						// need to read the full box
						return ParseBoxResult.LOAD_BOX;
					}

					// A view ending at the box's last byte and rewound by the header length (8 or
					// 16), so IsoFile sees the complete box. Example: an 8-byte header read from
					// position 0 with contentSize 100 gives position 0 and limit 108.
					ByteBuffer boxData = data.duplicate();
					boxData.limit(boxData.position() + (int)contentSize);
					boxData.position(boxData.position() - (int)(size - contentSize));
					ParseBoxResult result = parseLoadedBox(boxData);
					if(result != ParseBoxResult.NEXT_BOX) {
						return result;
					}
				} catch(ArithmeticOverflowException e) {
					loadedIndex(null, "moov box is too big: " + e.getMessage(), metrics);
					return ParseBoxResult.ERROR;
				}
			}

			// Keeps readOffset at the file offset of the next box header. When the box runs past
			// the buffer, the buffer is emptied so the next probe starts at the next box.
			readOffset += size;
			if(data.remaining() >= contentSize) {
				data.position(data.position() + (int)contentSize);
			} else {
				data.position(data.limit());
			}

			return ParseBoxResult.NEXT_BOX;
		}

		private boolean shouldLoadBox(String type) {
			if(!foundMovAtom) {
				return "moov".equals(type);
			}

			return "moof".equals(type);
		}

		/**
		 * Only the first top-level box in the slice is examined. Any exception from IsoFile or
		 * from building indexers is reported through loadedIndex and returned as ERROR.
		 */
		private ParseBoxResult parseLoadedBox(ByteBuffer data) {
			try(IsoFile isoFile = new IsoFile(new MyMemoryDataSourceImpl(data.slice()), Mp4BoxParser.get())) {
				for(Box box : isoFile.getBoxes()) {
					if(box instanceof MovieBox) {
						return parseMovieAtom((MovieBox)box);
					}
					if(box instanceof MovieFragmentBox) {
						return parseMovieFragment((MovieFragmentBox)box);
					}
					throw new IOException("No movie box found");
				}

				throw new IOException("No box found");
			} catch(Throwable e) {
				LOG.error(e, "Failed to load index: %s", e.getMessage());
				loadedIndex(null, "Error: " + e.getMessage(), metrics);
				return ParseBoxResult.ERROR;
			}
		}

		/**
		 * The duration in seconds is the larger of the mvhd value and the longest track. Because
		 * mvhd duration and timescale are both long, the mvhd part is whole seconds: 95500 at 1000
		 * gives 95. Video indexes one entry per sample.
		 */
		private ParseBoxResult parseMovieAtom(MovieBox movieBox) throws IOException {
			LOG.trace("parseMovieAtom");

			foundMovAtom = true;

			meta.processMovieBox(movieBox);

			if(meta.pssHeaderQBox != null && pssHeaderUserBoxProcessor != null) {
				pssHeaderUserBoxProcessor.accept(meta.pssHeaderQBox, stream.getHashKey());
			}

			MovieHeaderBox movieHeaderBox = movieBox.getMovieHeaderBox();
			if(movieHeaderBox != null) {
				movieTimebase = movieHeaderBox.getTimescale();
				duration = movieHeaderBox.getDuration() / movieTimebase;
			}
			if(meta.maxTrackDuration > duration) {
				duration = meta.maxTrackDuration;
			}

			if(meta.videoMeta != null) {
				videoIndex = new MoovSampleIndexer(meta.videoSampleTableBox, getFirstSamplePts(meta.videoEditBox, meta.videoTicksPerSec, true), meta.videoTicksPerSec, 0, 0, 0);
				bitrate = meta.videoMeta.bps;
			}

			if(meta.audioMeta != null) {
				long maxIndexEntryTicks = meta.audioTicksPerSec / MIN_AUDIO_FRAME_PER_SECOND;
				// Combining is on only when the codec allows it and ticksPerSec is an exact
				// multiple of sampleRate. Example: 88200 ticks at 44100 Hz gives 2; 48000 ticks at
				// 44100 Hz gives 48000/44100 = 1, and 1 × 44100 ≠ 48000, so 0 and no combining.
				int combineSamplesTimeOffset = meta.audioMeta.codec.canCombineSamplesWhenSendingToLibAvCodec() &&
						(meta.audioTicksPerSec / meta.audioMeta.sampleRate) * meta.audioMeta.sampleRate == meta.audioTicksPerSec ? 
							(int)(meta.audioTicksPerSec / meta.audioMeta.sampleRate) : 0;

					int fixedSampleSize = (combineSamplesTimeOffset > 0) ? meta.audioMeta.codec.getFixedBytesPerSample(meta.audioMeta.channels) : 0;
					audioIndex = new MoovSampleIndexer(meta.audioSampleTableBox, getFirstSamplePts(meta.audioEditBox, meta.audioTicksPerSec, false), meta.audioTicksPerSec, combineSamplesTimeOffset, fixedSampleSize, maxIndexEntryTicks);
			}

			// A trex box for either track marks a fragmented file, so the scan goes on looking for
			// moof boxes; otherwise the index is complete now.
			if(meta.videoExtendsBox != null || meta.audioExtendsBox != null) {
				return ParseBoxResult.NEXT_BOX;
			} else {
				finishedSuccessfulLoad();
				return ParseBoxResult.FINISHED;
			}
		}

		/**
		 * Builds the video, audio and subtitle indexes in one go; exceptions propagate to the
		 * callers, which report them through loadedIndex.
		 */
		private void finishedSuccessfulLoad() throws IOException {
			loadedIndex(new VideoFileIndexes(createVideoIndex(), createAudioIndex(), createSubtitleIndexes(), meta.timeZone, meta.timecodeTrack), null, metrics);
		}

		/**
		 * Within each traf, a trun is used only if a tfhd and a tfdt came before it in box order.
		 * Its track id chooses the video or the audio chain, and readOffset is still this moof's
		 * file offset.
		 */
		private ParseBoxResult parseMovieFragment(MovieFragmentBox moof) {
			for(TrackFragmentBox traf : moof.getBoxes(TrackFragmentBox.class)) {
				TrackFragmentHeaderBox tfhd = null;
				TrackFragmentBaseMediaDecodeTimeBox tfdt = null;

				for(Box b : traf.getBoxes()) {
					if(b instanceof TrackFragmentHeaderBox) {
						tfhd = (TrackFragmentHeaderBox)b;
					} else if(b instanceof TrackFragmentBaseMediaDecodeTimeBox) {
						tfdt = (TrackFragmentBaseMediaDecodeTimeBox)b;
					} else if((b instanceof TrackRunBox) && (tfhd != null) && (tfdt != null)) {
						TrackRunBox trun = (TrackRunBox)b;

						if(meta.videoExtendsBox != null && tfhd.getTrackId() == meta.videoExtendsBox.getTrackId()) {
							videoIndex = append(videoIndex, new MoofSampleIndexer(readOffset, meta.videoExtendsBox, tfhd, tfdt, trun, videoIndex.getTimebase()));
						} else if(meta.audioExtendsBox != null && tfhd.getTrackId() == meta.audioExtendsBox.getTrackId()) {
							audioIndex = append(audioIndex, new MoofSampleIndexer(readOffset, meta.audioExtendsBox, tfhd, tfdt, trun, audioIndex.getTimebase()));
						}
					}
				}
			}

			return ParseBoxResult.NEXT_BOX;
		}

		public long getFirstSamplePts(EditListBox editListBox, long tickPerSec, boolean video) {
			// Adjust the PTS values. The first edit list entry, if any, provides the delay before playback
			// starts. If the delay is negative, we subtract it from the SampleTime values, but it's okay for
			// the display time to start at zero, so we don't need to do that.
			// Non-positive entries mean delay (either initial delay before the first sample is played
			// or repeated empty delays at the end) we just ignore
			if (editListBox != null && !editListBox.getEntries().isEmpty() && movieTimebase != 0) {
				EditListBox.Entry entry = editListBox.getEntries().get(0);
				if (entry.getMediaTime() >= 0) {
					return video ? -entry.getMediaTime() : 0;
				} else {
					long nextEntryOffset = 0;
					if (editListBox.getEntries().size() > 1) {
						for (int i = 1; i < editListBox.getEntries().size(); i++) {
							EditListBox.Entry nextEntry = editListBox.getEntries().get(i);
							if (nextEntry.getMediaTime() >= 0) {
								nextEntryOffset = nextEntry.getMediaTime();
								break;
							}
						}
					}
					long segmentDuration = entry.getSegmentDuration();
					// Example: a 500-unit empty edit at movie timescale 1000, a track at 90000
					// ticks/s and a next edit starting at media time 3000 give 500 × 90000 / 1000
					// − 3000 = 42000 ticks.
					return segmentDuration * tickPerSec / movieTimebase - nextEntryOffset;
				}
			} else {
				return 0;
			}
		}

		/**
		 * With no video track, or no indexer for it, this still returns an empty index carrying
		 * whatever metadata exists, possibly null.
		 */
		public VideoFileVideoIndex createVideoIndex() throws IOException {
			if(meta.videoMeta == null || videoIndex == null) {
				LOG.trace("No video track found");
				return new PrecomputedVideoFileIndex.Video(meta.videoMeta);
			}

			LOG.trace("Creating video index");

			PrecomputedVideoFileIndex.Video index = new PrecomputedVideoFileIndex.Video(meta.videoMeta);
			populateIndex(index, videoIndex, "video");

			return index;
		}

		public VideoFileAudioIndex createAudioIndex() throws IOException {
			if(meta.audioMeta == null || audioIndex == null) {
				LOG.info("No audio track found");
				return new PrecomputedVideoFileIndex.Audio(meta.audioMeta);
			}

			LOG.trace("Creating audio index");

			PrecomputedVideoFileIndex.Audio index = new PrecomputedVideoFileIndex.Audio(meta.audioMeta);
			populateIndex(index, audioIndex, "audio");

			return index;
		}

		/**
		 * Returns null when no subtitle index was built; entries are keyed by purpose, so a later
		 * track with the same purpose replaces an earlier one.
		 */
		private Map<SubtitleStreamPurpose, VideoFileSubtitleIndex> createSubtitleIndexes() throws IOException {
			Map<SubtitleStreamPurpose, VideoFileSubtitleIndex> result = null;

			for(Mp4TrackMetadataInfo.SubtitleInfo info : meta.subtitles) {
				VideoFileSubtitleIndex i = createSubtitleIndex(info);
				if(i != null) {
					if(result == null) {
						result = new HashMap<>();
					}

					result.put(info.purpose, i);
				}
			}

			return result;
		}

		private VideoFileSubtitleIndex createSubtitleIndex(Mp4TrackMetadataInfo.SubtitleInfo info) throws IOException {
			LOG.trace("Creating %s index", info.purpose);
			PrecomputedVideoFileIndex.Subtitle index = new PrecomputedVideoFileIndex.Subtitle(info.metadata);

			// Subtitle tracks are indexed one entry per sample, with no combining and no size cap.
			MoovSampleIndexer indexer = new MoovSampleIndexer(info.sampleTableBox, getFirstSamplePts(info.editBox, info.ticksPerSec, false), info.ticksPerSec, 0, 0, 0);
			populateIndex(index, indexer, "burnin");

			return index;
		}

		/**
		 * Counts first, which may run a dry pass, and then pulls exactly that many entries. Offset
		 * and length are packed into one long per entry. If any display time falls below the
		 * latest kept one, for example 0.0, 0.1 then 0.033, the frames count as reordered and
		 * decode-to-display offsets are derived, but only for indexes that accept them.
		 */
		private void populateIndex(PrecomputedVideoFileIndex vfi, SampleIndexer indexer, String type) throws IOException {
			int size = indexer.getIndexEntryCount();
			double[] timestamps = new double[size];
			long[] qboxPositionAndSizes = new long[size];
			byte[] flags = new byte[size];

			boolean reorderedFrames = false;
			double lastDisplayTime = -1.0;

			for(int i = 0; i < size; i++) {
				IndexEntry entry = indexer.getNextIndexEntry();

				timestamps[i] = entry.displayTime;
				flags[i] = (byte)(
						(entry.syncPoint ? 0x0b : 0x0) // ensure matches VSTF.FLAG_KEY_FRAME, FLAG_BWD_PRED constants
						| (entry.disposable ? 0x10 : 0x0) // ensure matches VSTF.FLAG_DISPOSABLE constant
						);
				qboxPositionAndSizes[i] = PrecomputedVideoFileIndex.encodePositionAndSize(entry.offset, entry.length);

				// identify out of order frames
				if(!reorderedFrames && entry.displayTime < lastDisplayTime) {
					reorderedFrames = true;
                } else {
                    lastDisplayTime = entry.displayTime;
                }
			}

			byte[] decodeToDisplayOffsets = null;
			if(reorderedFrames && vfi.acceptsDecodeToDisplayOffsets()) {
				decodeToDisplayOffsets = PrecomputedVideoFileIndex.fixArraysForComplexGop(timestamps, flags, size);
			}

			vfi.populate(duration, size, timestamps, qboxPositionAndSizes, flags, decodeToDisplayOffsets);
			LOG.trace("Created %s index: %s", type, vfi);
		}
	}

	/**
	 * Logs a box tree for debugging, recursing into containers. Each level stops after 31 boxes,
	 * and most tables show only their first 20 entries. A failure while dumping one box is logged
	 * and the next box is still tried.
	 */
	public static void dumpContainer(Container container, String indent) {
		int count = 0;
		for(Box box : container.getBoxes()) {
			try {
				LOG.info("%s%s %08x %08x %s", indent, box.getType(), box.getOffset(), box.getSize(), box.getClass().getName());
				try {
					LOG.info("%s  %s", indent, box.toString());
				} catch(Throwable t) {
					LOG.info("%s  %s (#toString->err)", indent, box.getClass());
				}

				if(box instanceof Container) {
					dumpContainer((Container)box, indent + "  ");
				}
				if(box instanceof VisualSampleEntry) {
					VisualSampleEntry vse = (VisualSampleEntry)box;
					LOG.info("%s  size=%sx%s frameCount=%s", indent, vse.getWidth(), vse.getHeight(), vse.getFrameCount());
				}
				if(box instanceof AbstractDescriptorBox) {
					AbstractDescriptorBox asd = (AbstractDescriptorBox)box;
					BaseDescriptor descriptor = asd.getDescriptor();
					LOG.info("%s  descriptor=%s", indent, descriptor);
				}
				if(box instanceof UserBox) {
					UserBox userBox = (UserBox)box;
					dumpBytes(indent + "  UT", userBox.getUserType());
					dumpBytes(indent + "  UD", userBox.getData());
				}
				if(box instanceof UnknownBox) {
					UnknownBox unknownBox = (UnknownBox)box;
					dumpBytes(indent + "  UT", unknownBox.getUserType());
					dumpBytes(indent + "  UD", unknownBox.getData());
				}
				if(box instanceof CompositionTimeToSample) {
					CompositionTimeToSample compositionTimes = (CompositionTimeToSample)box;
					List<CompositionTimeToSample.Entry> entries = compositionTimes.getEntries();
					for(int i = 0; i < Math.min(20, entries.size()); i++) {
						LOG.info("%s    %s %s", indent, entries.get(i).getOffset(), entries.get(i).getCount());
					}
				}
				if(box instanceof StaticChunkOffsetBox) {
					StaticChunkOffsetBox stco = (StaticChunkOffsetBox)box;
					long[] entries = stco.getChunkOffsets();
					for(int i = 0; i < Math.min(20, entries.length); i++) {
						LOG.info("%s    %08x", indent, entries[i]);
					}
				}
				if(box instanceof ItemLocationBox) {
					ItemLocationBox iloc = (ItemLocationBox)box;
					List<ItemLocationBox.Item> entries = iloc.getItems();
					for(int i = 0; i < Math.min(20, entries.size()); i++) {
						ItemLocationBox.Item item = entries.get(i);
						LOG.info("%s    %s", indent, item);
					}
				}
				if(box instanceof SampleToChunkBox) {
					SampleToChunkBox stsc = (SampleToChunkBox)box;
					for(int i = 0; i < Math.min(20, stsc.getEntries().size()); i++) {
						SampleToChunkBox.Entry entry = stsc.getEntries().get(i);
						LOG.info("%s    %s %s %s", indent, entry.getFirstChunk(), entry.getSampleDescriptionIndex(), entry.getSamplesPerChunk());
					}
				}
				if(box instanceof SampleSizeBox) {
					SampleSizeBox stsz = (SampleSizeBox)box;
					if(stsz.getSampleSizes() != null) {
						for(int i = 0; i < Math.min(20, stsz.getSampleSizes().length); i++) {
							LOG.info("%s    %s", indent, stsz.getSampleSizes()[i]);
						}
					}
				}
				if(box instanceof PixelAspectRationAtom) {
					PixelAspectRationAtom pasp = (PixelAspectRationAtom)box;
					LOG.info("%s  %sx%s", indent, pasp.gethSpacing(), pasp.getvSpacing());
				}
				if(box instanceof TimeToSampleBox) {
					TimeToSampleBox timeToSample = (TimeToSampleBox)box;
					List<TimeToSampleBox.Entry> entries = timeToSample.getEntries();

					int totalEntries = 0;
					for(int i = 0; i < Math.min(100, entries.size()); i++) {
						if(i < 20) {
							LOG.info("%s    %s %s", indent, entries.get(i).getCount(), entries.get(i).getDelta());
						}
						totalEntries += entries.get(i).getCount();
					}
					// The total sums the counts of only the first 100 stts entries.
					LOG.info("%s  Total count=%s", indent, totalEntries);
				}
				if(box instanceof MyAvccBox) {
					MyAvccBox avcBox = (MyAvccBox)box;
					byte[] extraData = avcBox.getBytes();
					dumpBytes(indent + "e ", extraData);
				}
				if(box instanceof HevcConfigurationBox) {
					HevcConfigurationBox hevcBox = (HevcConfigurationBox)box;
					HevcDecoderConfigurationRecord r = hevcBox.getHevcDecoderConfigurationRecord();
					byte[] extraData = new byte[r.getSize()];
					r.write(ByteBuffer.wrap(extraData));
					dumpBytes(indent + "e ", extraData);
				}
				if(box instanceof TrackExtendsBox) {
					TrackExtendsBox trex = (TrackExtendsBox)box;
					LOG.info("%s  trackId=%s defaultSdi=%s defaultDuration=%s defaultSize=%s defaultFlags=%s", indent,
							trex.getTrackId(), 
							trex.getDefaultSampleDescriptionIndex(),
							trex.getDefaultSampleDuration(),
							trex.getDefaultSampleSize(),
							trex.getDefaultSampleFlagsStr());
				}
				if(box instanceof TrackRunBox) {
					TrackRunBox trun = (TrackRunBox)box;
					List<TrackRunBox.Entry> entries = trun.getEntries();
					for(int i = 0; i < Math.min(100, entries.size()); i++) {
						if(i < 20) {
							LOG.info("%s    %s", indent, entries.get(i));
						}
					}
				}

				if(++count > 30) {
					LOG.info("%s[...]", indent);
					break;
				}
			} catch(Throwable t) {
				LOG.info("Error decoding box %s: %s", box.getType(), t.toString());
			}
		}
	}

	public static void dumpBytes(String indent, ByteBuffer data) {
		data = data.duplicate();  // don't change this buf pointer!

		byte[] bdata = new byte[data.remaining()];
		data.get(bdata, 0, data.remaining());
		dumpBytes(indent, bdata);
	}

	/**
	 * Prints 20 bytes per line as hex followed by the characters; bytes outside 32..127 show as
	 * spaces, and a short last line is padded so its character column lines up.
	 */
	public static void dumpBytes(String indent, byte[] data) {
		if(data == null) {
			return;
		}

		int charsPerLine = 20;

		for(int i = 0; i < data.length; i += charsPerLine) {
			byte[] lineData = Arrays.copyOfRange(data, i, Math.min(i + charsPerLine, data.length));

			StringBuffer sb = new StringBuffer();
			for(int j = 0; j < charsPerLine; j++) {
				if(j < lineData.length) {
					sb.append(String.format("%02x ", 0xff & lineData[j]));
				} else {
					sb.append("   ");
				}
			}

			for(int j = 0; j < charsPerLine; j++) {
				if(j < lineData.length) {
					char c = (char)(lineData[j] & 0xff);
					if(c >= 32 && c <= 127) {
						sb.append(c);
					} else {
						sb.append(' ');
					}
				} else {
					sb.append(' ');
				}
			}

			LOG.info("%s %s", indent, sb.toString());
		}
	}

	/**
	 * Debug entry point: args[0] is an MP4 path; it dumps the box tree and then checks the audio
	 * tracks, printing any error to stderr.
	 */
	public static void main(String[] args) {
		final File f = new File(args[0]);

		try(IsoFile isoFile = new IsoFile(new FileDataSourceImpl(f), Mp4BoxParser.get())) {
			LOG.info("Dumping MP4 " + args[0]);
			dumpContainer(isoFile, "  ");

			checkMp4Audio(isoFile, f);
		} catch(Throwable t) {
			System.err.println(t.getMessage());
			t.printStackTrace();
		}
	}

	/**
	 * Sorts each audio sample's first 4 bytes into three kinds: a parsable MPEG audio header whose
	 * frame size matches stsz, one whose size differs, or no header at all.
	 */
	enum FrameType { VALID, INVALID, WRONG_LEN };

	/**
	 * For each audio track, reads 4 bytes at every chunk offset and pairs chunk offset i with stsz
	 * sample size i. Consecutive results of the same kind are printed as one run, for example "10
	 * VALID 0 MPEG audio frames" when the kind changes.
	 */
	public static void checkMp4Audio(IsoFile isoFile, File f) throws IOException {
		try(RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			MovieBox moov = isoFile.getMovieBox();

			for (TrackBox trak : moov.getBoxes(TrackBox.class)) {
				MediaBox mdia = trak.getMediaBox();
				MediaInformationBox minf = mdia.getMediaInformationBox();
				SampleTableBox stbl = minf.getSampleTableBox();
				SampleDescriptionBox stsd = stbl.getSampleDescriptionBox();

				if(!(stsd.getSampleEntry() instanceof AudioSampleEntry)) {
					continue;
				}

				System.out.println("Checking audio track");

				ChunkOffsetBox co = stbl.getChunkOffsetBox();
				SampleSizeBox stsz = stbl.getSampleSizeBox();

				FrameType lastValid = FrameType.VALID;
				int expectedLen = 0;
				int count = 0;
				for(int i = 0; i < co.getChunkOffsets().length; i++) {
					long offset = co.getChunkOffsets()[i];
					long size = stsz.getSampleSizeAtIndex(i);

					raf.seek(offset);
					byte[] hdr = new byte[4];
					raf.readFully(hdr);
					ByteBuffer bb = ByteBuffer.wrap(hdr);

					MpegAudioFrameInfo finf = new MpegAudioFrameInfo();
					FrameType ft;
					if(finf.parse(bb.getInt())) {
						if(finf.frameSize == size) {
							ft = FrameType.VALID;
						} else {
							ft = FrameType.WRONG_LEN;
							expectedLen = finf.frameSize;
						}
					} else {
						ft = FrameType.INVALID;
					}

					if(ft != lastValid) {
						if(count > 0) {
							System.out.println(count + " " + lastValid + " " + expectedLen + " MPEG audio frames");
							count = 0;
						}

						lastValid = ft;
					}
					count++;
				}

				if(count > 0) {
					System.out.println(count + " " + lastValid + " MPEG audio frames");
				}
			}
		}
	}

	/**
	 * Returns the moov location only once it is known (moovSize > 0), so a later instance built
	 * with it can read the moov in a single request; otherwise it returns null.
	 */
	@Override
	protected VideoFormatMediaInfo createFormatMediaInfo() {
		if(moovSize > 0) {
			VideoFormatMediaInfo mi = new VideoFormatMediaInfo();
			mi.moovOffset = moovOffset;
			mi.moovSize = moovSize;
			return mi;
		}
		return null;
	}
}
