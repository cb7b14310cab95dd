/*
 * Gives read access to the uncompressed entries of a ZIP archive stored in another
 * MediaServerStream. The central directory is found by scanning the archive's tail for the END
 * record, following a ZIP64 locator when one sits before it. It is then parsed into a map from
 * entry name to size, compression method and data offset. The directory is loaded once and shared,
 * and withDirectory queues callers while the first load runs. Each ZipEntryStream resolves its
 * entry through that directory and turns entry-relative offsets into archive offsets on the
 * underlying stream.
 */
package com.albenex.pss.mediaserver.stream;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.video.dash.DashSegmentStreamProvider;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

/**
 * Gives random access (multiRead and streamRead) to the uncompressed entries
 * of a ZIP file held in a MediaServerStream.
 */
public class MediaZipStream implements DashSegmentStreamProvider {
	private static final Log LOG = Log.makeLog();

	private MediaServerStream stream;
	private Directory directory;
	private List<BiConsumer<Directory, String>> directoryConsumers;
	
	/**
	 * Fixed sizes in bytes of the END record, ZIP64 locator, ZIP64 END record, central header and
	 * local header; END_MAXLEN is the END record plus the largest possible archive comment.
	 */
	private static final int ENDHDR = 22;
	private static final int END_MAXLEN = 65557;
	private static final int ZIP64_LOCHDR = 20;
	private static final int ZIP64_ENDHDR = 56;
	private static final int CENHDR = 46;
	private static final int LOCHDR = 30;

	private class Entry {
		int size;
		int compressionMethod;
		long dataStartOffset;
		
		/**
		 * The data offset counts only the 30 fixed local-header bytes and the file name, so it is
		 * correct only when the local header has no extra field. Example: a header at 1000 with a
		 * 5-byte name gives data at 1035.
		 */
		public Entry(long locHeaderOffset, int guessedLocHeaderSize, int size, int compressionMethod) {
			this.size = size;
			this.compressionMethod = compressionMethod;
			this.dataStartOffset = locHeaderOffset + guessedLocHeaderSize;
		}
	}
	
	private class Directory {
		HashMap<String,Entry> entries = new HashMap<>();
		
		public void add(byte[] filename, int compressionMethod, int size, long locHeaderOffset, int guessedLocHeaderSize) {
			// Names are decoded as UTF-8, and a duplicate name replaces the earlier entry.
			String name = new String(filename,StandardCharsets.UTF_8);
			entries.put(name, new Entry(locHeaderOffset, guessedLocHeaderSize, size, compressionMethod));
		}
	}
	
	public MediaZipStream(MediaServerStream stream) {
		this.stream = stream;
	}

	public void close() throws IOException {
		stream.close();
	}
	
	@Override
	public MediaServerStream getSegmentStream(String filename, boolean isVideo) {
		return new ZipEntryStream(filename);
	}
	
	public MediaServerStream getStream(String filename) {
		return new ZipEntryStream(filename);
	}
	
	/**
	 * Passes the entry names ending with endsWith, or null and the error if the directory could
	 * not be loaded.
	 */
	public void findFilenames(String endsWith, BiConsumer<List<String>,String> asyncResult, Metrics metrics) {
		withDirectory((dir,err) -> {
			if (err != null)
				asyncResult.accept(null, err);
			else
				asyncResult.accept(dir.entries.keySet().stream().filter(k -> k.endsWith(endsWith)).collect(Collectors.toList()), null);			
		}, metrics);
	}
	
	/**
	 * Only a caller that finds neither a directory nor a waiting list starts the load; later
	 * callers join the list. The list is taken and cleared under the lock before the callbacks
	 * run, so a caller arriving afterwards sees the stored directory. On failure the directory
	 * stays null, so the next call starts a fresh load.
	 */
	private void withDirectory(BiConsumer<Directory,String> asyncResult, Metrics metrics) {
		boolean initiateRead = false;
		Directory d;
		synchronized (this) {
			d = directory;
			if (d == null) {
				if (directoryConsumers == null) {
					directoryConsumers = new ArrayList<>();
					initiateRead = true;
				}
				directoryConsumers.add(asyncResult);
			}
		}
		if (d != null)
			asyncResult.accept(d, null);
		else if (initiateRead) {
			findCentralDirectory((dir,err) -> {
				LOG.info("%s: loadDirectory: %s", stream.getHashKey(), dir == null ? err : "success");
				List<BiConsumer<Directory, String>> directoryConsumers;
				synchronized (this) {
					directoryConsumers = this.directoryConsumers;
					this.directoryConsumers = null;
					this.directory = dir;
				}
				if (directoryConsumers != null)
					for (BiConsumer<Directory,String> e : directoryConsumers)
						e.accept(dir, err);
			}, metrics);
		}
	}
	
	/*
	 * The END record lies within the last END_MAXLEN bytes of the ZIP file
	 */
	private void findCentralDirectory(BiConsumer<Directory,String> asyncResult, Metrics metrics) {
		stream.streamSize(ziplen -> {
			if (ziplen == null || ziplen <= 0)
				asyncResult.accept(null, "Size of stream unknown");
			else {
				// Example: for a 100000-byte archive, the tail read starts at 34443 and covers the
				// last 65557 bytes; a smaller archive is read whole.
				long readOffset = Math.max(0, ziplen - END_MAXLEN);
				int len = (int)(ziplen - readOffset);
				stream.multiRead(new long[] {readOffset}, new int[] {len}, 1, 0, (readIndex,data,isShort,error) -> {
					if (error != null || isShort)
						asyncResult.accept(null, error != null ? error : "failed to read end of ZIP");
					else {
						try {
							data = data.slice();
							// Scans backwards from the last position where a full END record fits,
							// looking for the P, K, 5, 6 signature.
							for (int pos = data.remaining() - ENDHDR; pos > data.position(); pos--) {
								if (data.get(pos) == 'P' && data.get(pos + 1) == 'K' && data.get(pos + 2) == 5
										&& data.get(pos + 3) == 6) {
									// The central directory size sits 12 bytes into END, after the
									// signature, disk numbers and entry counts. The offset field
									// that follows is skipped, and the directory is taken to end
									// where END starts.
									data.position(pos + 12);
									data.order(ByteOrder.LITTLE_ENDIAN);
									long cenlen = data.getInt() & 0xffffffffL;
									data.getInt();
									long endpos = readOffset + pos;
									long cenpos = endpos - cenlen;
									// With no room for a ZIP64 locator before END, the archive is
									// treated as plain ZIP.
									if (pos <= ZIP64_LOCHDR)
										loadCentralDirectory(cenpos, cenlen, asyncResult, metrics);
									else {
										// A ZIP64 locator just before END holds, at its offset 8,
										// the absolute position of the ZIP64 END record.
										int zip64pos = pos - ZIP64_LOCHDR;
										if (data.get(zip64pos) == 'P' && data.get(zip64pos + 1) == 'K' && data.get(zip64pos + 2) == 6 && data.get(zip64pos + 3) == 7) {
											data.position(zip64pos + 8);
											long end64pos = data.getLong();
											// If the ZIP64 END record lies inside the tail already
											// read, it is sliced out; otherwise it is fetched with
											// a second read.
											if (end64pos >= readOffset && end64pos + ZIP64_ENDHDR <= readOffset + len) {
												data.position((int) (end64pos - readOffset));
												data.limit(data.position() + ZIP64_ENDHDR);
												findCentralDirectory64(cenpos, cenlen, end64pos, data.slice(), asyncResult, metrics);
												return;
											}
											stream.multiRead(new long[] {end64pos}, new int[] {ZIP64_ENDHDR}, 1, 0, (readIndex2,data2,isShort2,error2) -> {
												if (error2 != null || isShort2)
													asyncResult.accept(null, error2 != null ? error2 : "failed to read ZIP64 END");
												else
													findCentralDirectory64(cenpos, cenlen, end64pos, data2.slice(), asyncResult, metrics); 
											}, false, metrics);											
										} else
											loadCentralDirectory(cenpos, cenlen, asyncResult, metrics);
									}
									return;
								}
							}
							asyncResult.accept(null, "failed to find END record in ZIP");
						} catch (Throwable t) {
							LOG.error(t, "Error parsing ZIP file END");
							asyncResult.accept(null, "failed to parse ZIP file END");
						}
					}
				}, false, metrics);
			}
		}, metrics);
	}

	private void findCentralDirectory64(long cenoff, long cenlen, long end64pos, ByteBuffer data, BiConsumer<Directory, String> asyncResult, Metrics metrics) {
		try {
			// The 64-bit central directory size is read from offset 40 of the ZIP64 END record.
			data.order(ByteOrder.LITTLE_ENDIAN);
			data.getLong(48);
			long cenlen64 = data.getLong(40);

			long cenpos = end64pos - cenlen;
			loadCentralDirectory(cenpos, cenlen64, asyncResult, metrics);
		} catch (Throwable t) {
			LOG.error(t, "Error parsing ZIP file END64");
			asyncResult.accept(null, "failed to parse ZIP file END64");
		}
	}

	private void loadCentralDirectory(long position, long size, BiConsumer<Directory, String> asyncResult, Metrics metrics) {
		// Directories over 4096 bytes are refused, so only archives with a small central directory
		// load.
		if (size > 4096 || size < 0)
			asyncResult.accept(null, "ZIP directory is too large: " + size);
		else {
			stream.multiRead(new long[] {position}, new int[] {(int)size}, 1, 0, (readIndex,data,isShort,error) -> {
				if (error != null || isShort)
					asyncResult.accept(null, error != null ? error : "failed to read ZIP64 END");
				else {
					try {
						data.order(ByteOrder.LITTLE_ENDIAN);
						Directory dir = new Directory();
						// Each pass reads one central header: the method at offset 10, the
						// uncompressed size at 24, the name, extra and comment lengths at 28 to
						// 32, the local header offset at 42, and the name at 46. Parsing stops at
						// the first other signature, or when no full header remains.
						while (data.remaining() > CENHDR && data.getInt() == 0x2014b50) {
							data.position(data.position() + 6);
							int compressionMethod = data.getShort();
							data.position(data.position() + 12);
							int uncompressedSize = data.getInt();
							int fileNameLength = data.getShort() & 0xffff;
							int efLength = data.getShort() & 0xffff;
							int commentLength = data.getShort() & 0xffff;
							data.position(data.position() + 8);
							long locHeaderOffset = data.getInt() & 0xffffffffL;
							byte[] filename = new byte[fileNameLength];
							data.get(filename);
							// An all-ones local offset means the real value is in a ZIP64 extra
							// field, which is not parsed, so the whole directory load fails.
							if (locHeaderOffset == 0xffffffffL)
								throw new IOException("Can't parse ZIP64 extensions, soz");
							dir.add(filename, compressionMethod, uncompressedSize, locHeaderOffset, fileNameLength + LOCHDR);
							// Skips the extra field and the comment to reach the next header.
							data.position(data.position() + efLength + commentLength);
						}
						asyncResult.accept(dir, null);
					} catch (Throwable t) {
						LOG.error(t, "Error parsing ZIP file CEN");
						asyncResult.accept(null, "failed to parse ZIP file CEN");
					}
				}
			}, false, metrics);
					
		}
	}
	
	/**
	 * Offsets passed to this stream are relative to the entry's data, and the entry is looked up
	 * on first use.
	 */
	class ZipEntryStream implements MediaServerStream {
		String filename;
		Entry entry;
		String err;
		
		public ZipEntryStream(String filename) {
			this.filename = filename;
		}
				
		@Override
		public void multiRead(long[] startOffsets, int[] lengths, int numReads, int baseReadIndex,
				MultiReadReceiver receiver, boolean fast, Metrics metrics) {
			// If the lookup fails, a single dataRead at baseReadIndex carries the error.
			withEntry((entry,err) -> {
				if (err != null)
					receiver.dataRead(baseReadIndex, null, false, err);
				else {
					int[] newLengths = null;
					for (int i = 0; i < numReads; i++) {
						// Lengths that run past the entry end are cut. Example: for a 1000-byte
						// entry, a 200-byte read at 900 becomes 100 bytes, and the receiver sees
						// it as short because the length changed; a read at 1200 gets length 0.
						if (lengths[i] + startOffsets[i] > entry.size) {
							if (newLengths == null)
								newLengths = Arrays.copyOf(lengths, numReads);
							newLengths[i] = Math.max((int)(entry.size - startOffsets[i]), 0);
						}
						// Offsets are shifted inside the caller's array itself, turning them into
						// archive offsets.
						startOffsets[i] += entry.dataStartOffset;
					}
					if (newLengths != null) {
						int[] alens = newLengths;
						// A base index of 0 lets readIndex index alens and lengths directly;
						// baseReadIndex is added back before the receiver is called.
						stream.multiRead(startOffsets, alens, numReads, 0, (readIndex,data,isShort,error) ->
							receiver.dataRead(baseReadIndex + readIndex, data, isShort || alens[readIndex] != lengths[readIndex], error),
							fast, metrics);
					} else
						stream.multiRead(startOffsets, lengths, numReads, baseReadIndex, receiver, fast, metrics);
				}
			}, metrics);
		}

		@Override
		public void streamRead(long startOffset, Long endOffset, StreamReadReceiver receiver, Metrics metrics) {
			withEntry((entry,err) -> {
				if (err != null)
					receiver.finished(false, false, err);
				else {
					long offset = entry.dataStartOffset;
					// The target end is capped at the entry size; with no endOffset, the rest of
					// the entry is read.
					long targetEndOffset = endOffset == null ? entry.size : Math.min(entry.size, endOffset.longValue());
					stream.streamRead(startOffset + offset, targetEndOffset + offset, new StreamReadReceiver() {
						@Override
						public void receiveData(long fileOffset, ByteBuffer data, ReceiveDataCompleteCallback callback) {
							// Archive offsets are turned back into entry-relative ones.
							receiver.receiveData(fileOffset - offset, data, callback);
						}
						@Override
						public void finished(boolean eof, boolean stopped, String error) {
							// Reaching the entry's end counts as end of file even when the archive
							// continues past it.
							receiver.finished(eof || targetEndOffset == entry.size, stopped, error);
						}
						
					}, metrics);
					
				}
			}, metrics);
		}

		@Override
		public String getHashKey() {
			// Joining the archive's key with the entry name gives each entry of one archive its
			// own key.
			return stream.getHashKey() + '/' + filename;
		}

		@Override
		public Executor getExecutor() {
			return stream.getExecutor();
		}

		@Override
		public void streamSize(StreamSizeReceiver receiver, Metrics metrics) {
			withEntry((entry,err) -> receiver.getSize(entry == null ? null : Long.valueOf(entry.size)), metrics);
		}

		@Override
		public void close() {
		}
			
		/**
		 * The found entry, or the error, is kept in fields, so only the first call waits for the
		 * directory. Entries with a non-zero compression method are rejected because their bytes
		 * are served exactly as stored.
		 */
		private void withEntry(BiConsumer<Entry, String> entryConsumer, Metrics metrics) {
			if (entry == null && err == null)
				MediaZipStream.this.withDirectory((dir,err) -> {
					if (err != null)
						this.err = err;
					else {
						entry = dir.entries.get(filename);
						if (entry == null)
							this.err = err = "file " + filename + " not found in ZIP";
						else if (entry.compressionMethod != 0)
							this.err = err = "cannot read compressed file " + filename;
					}
					entryConsumer.accept(entry, err);
				}, metrics);
			else
				entryConsumer.accept(entry, err);
		}
	}	
}
