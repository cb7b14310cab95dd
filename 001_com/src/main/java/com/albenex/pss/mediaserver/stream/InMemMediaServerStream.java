/*
 * Serves reads from a byte array held in memory and records the lowest start offset and highest
 * end offset read since the last resetReadStats. Concurrent multiRead calls are queued in tasks so
 * that only one thread runs reads at a time, in arrival order. streamRead is handed to a
 * StreamReadAdapter that is given this stream.
 */
package com.albenex.pss.mediaserver.stream;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.util.Log;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.Executor;

public class InMemMediaServerStream implements MediaServerStream {
	private static final Log LOG = Log.makeLog();

	Executor executor;
	String name;
	byte[] file;
	/**
	 * These start at the extreme int values so that the first read's Math.min and Math.max replace
	 * them; resetReadStats restores them.
	 */
	int minReadOffset = Integer.MAX_VALUE;
	int maxReadOffset = Integer.MIN_VALUE;
	LinkedList<Runnable> tasks = new LinkedList<Runnable>();
	boolean runningTasks;

	public InMemMediaServerStream(Executor executor, String name, byte[] file) {
		this.executor = executor;
		this.name = name;
		this.file = file;
	}

	public void close() {
	}

	public void multiRead(long[] startOffsets, int[] lengths, int numReads, int baseReadIndex,
			MultiReadReceiver receiver, boolean fast, Metrics metrics) {
		runTask(() -> {
			for (int i = 0; i < numReads; i++) {
				int offset = (int) startOffsets[i];
				int length = lengths[i];
				minReadOffset = Math.min(minReadOffset, offset);
				if (file != null)
					maxReadOffset = Math.max(maxReadOffset, Math.min(file.length, offset + length));
				
				if (file == null)
					receiver.dataRead(i + baseReadIndex, null, false, "file not found");
				else if (offset >= file.length) {
					receiver.dataRead(i + baseReadIndex, ByteBuffer.allocate(0), true, null);
				} else {
					boolean isShort = false;
					// Example with a 100-byte file: offset 90 and length 20 gives a 10-byte buffer
					// flagged short and maxReadOffset 100, while offset 100 gives an empty buffer
					// flagged short.
					if (offset + length > file.length) {
						length = file.length - offset;
						isShort = true;
					}
					// The buffer wraps the shared array without copying it: its position is offset
					// and its limit is offset plus length.
					receiver.dataRead(i + baseReadIndex, ByteBuffer.wrap(file, offset, length), isShort, null);
				}
			}
		});
	}
	
	/**
	 * The first caller to find runningTasks false drains the queue on its own thread, including
	 * tasks that other threads add in the meantime; those threads only enqueue and return. The
	 * flag is cleared under the same lock as the empty poll, so a task added later starts a new
	 * drain.
	 */
	private void runTask(Runnable r) {
		synchronized (this) {
			this.tasks.add(r);
			if (runningTasks)
				return;
			runningTasks = true;
		}
		for(;;) {
			Runnable task;
			synchronized (this) {
				task = tasks.poll();
				if (task == null) {
					runningTasks = false;
					return;
				}
			}
			try {
				task.run();
			} catch (Throwable t) {
				LOG.error(t, "Error performing read");
			}
		}
	}

	public void streamRead(long startOffset, Long endOffset, StreamReadReceiver receiver, Metrics metrics) {
		StreamReadAdapter adapter = new StreamReadAdapter(this, startOffset, endOffset, receiver, metrics);
		adapter.readMore();
	}

	public String getHashKey() {
		return name;
	}

	public Executor getExecutor() {
		return executor;
	}

	public void streamSize(StreamSizeReceiver receiver, Metrics metrics) {
		receiver.getSize(file == null ? null : Long.valueOf(file.length));
	}

	public int getMinReadOffset() {
		return minReadOffset;
	}

	public int getMaxReadOffset() {
		return maxReadOffset;
	}
	
	public void resetReadStats() {
		minReadOffset = Integer.MAX_VALUE;
		maxReadOffset = Integer.MIN_VALUE;
	}

	/**
	 * Unlike streamSize, this needs a non-null array.
	 */
	public int getSize() {
		return file.length;
	}
}
