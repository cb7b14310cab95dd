/*
 * Reads blocks of a file through an AsynchronousFileChannel that is opened on the first multiRead
 * and closed once no multiRead is waiting to deliver. Each multiRead gets a MyCompletionHandler,
 * and handlers are chained through lastHandler and next. Receivers are therefore called in
 * multiRead call order, and in index order within one call, even though the channel completes
 * reads in any order. When a handler has delivered every result, finished starts the next handler,
 * or closes the channel if there is none.
 */
package com.albenex.pss.mediaserver.stream;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.CompletionHandler;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class MediaServerAsyncFileChannel implements MediaServerStream {
	private static final HashSet<? extends OpenOption> OPEN_OPTIONS = new HashSet<>();
	private static final Log LOG = Log.makeLog();

	private Path path;
	private ExecutorService executor;
	private String key;
	private AsynchronousFileChannel channel;
	/**
	 * This is the tail of the handler chain, and it is null when nothing is waiting to deliver.
	 * That is also when finished closes the channel.
	 */
	private MyCompletionHandler lastHandler;
	/**
	 * Set by close, so that a later multiRead reports an error instead of reopening the file.
	 */
	private boolean closed;

	public MediaServerAsyncFileChannel(Path path, ExecutorService executor) {
		this.path = path;
		this.executor = executor;
		this.key = "file:" + path.toAbsolutePath();
	}

	@Override
	public Executor getExecutor() {
		return executor;
	}

	public String toString() {
		// Uses only the last path element, or "?" for a path with no elements.
		return path.getNameCount() > 0 ? path.getName(path.getNameCount() - 1).toString() : "?";
	}
	
	@Override
	public String getHashKey() {
		return key;
	}

	public void close() {
		synchronized (this) {
			closed = true;
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException e) {
					LOG.error(e, "Error closing file %s", path);
				}
				channel = null;
			}
		}
	}

	public void multiRead(long[] startOffsets, int[] lengths, int numReads, int baseReadIndex,
			MultiReadReceiver receiver, boolean fast, Metrics metrics) {
		ByteBuffer[] buffers = new ByteBuffer[numReads];
		MyCompletionHandler handler;
		synchronized (this) {
			// A new handler may respond at once only if no earlier multiRead is still delivering.
			// Otherwise it waits until the previous handler's finished calls start.
			handler = new MyCompletionHandler(startOffsets, lengths, numReads, baseReadIndex, buffers, receiver,
					lastHandler == null);
			if (lastHandler != null)
				lastHandler.append(handler);
			lastHandler = handler;
			if (numReads == 0 && handler.canRespond) {
				// No reads to wait for and no earlier multiRead pending, so finish now.
				handler.finished();
				return;
			}
			// The channel is opened under the lock so concurrent calls share one channel. An open
			// failure is reported as read 0 on the executor; because errorIndex is then 0, every
			// read of this call is reported with that error.
			if (channel == null) {
				try {
					if (closed)
						throw new IOException("Stream closed");
					channel = AsynchronousFileChannel.open(path, OPEN_OPTIONS, executor);
				} catch (IOException e) {
					this.executor.execute(new Runnable() {
						@Override
						public void run() {
							handler.failed(e, Integer.valueOf(0));
						}
					});
					return;
				}
			}
		}
		for (int i = 0; i < numReads; i++) {
			buffers[i] = ByteBuffer.allocate(lengths[i]);
			// The Integer attachment carries the read index, which the handler uses to find its
			// buffer and slot.
			channel.read(buffers[i], startOffsets[i], Integer.valueOf(i), handler);
		}
	}

	@Override
	public void streamRead(long startOffset, Long endOffset, StreamReadReceiver receiver, Metrics metrics) {
		StreamReadAdapter adapter = new StreamReadAdapter(this, startOffset, endOffset, receiver, metrics);
		adapter.readMore();
	}

	@Override
	public void streamSize(StreamSizeReceiver receiver, Metrics metrics) {
		Long size = null;
		try {
			// A size that cannot be read is logged and passed to the receiver as null.
			size = Files.size(path);
		} catch (IOException e) {
			LOG.error(e, "Cannot get size of %s", path);
		}
		receiver.getSize(size);
	}

	/*
	 * Collects the completions of one multiRead, which may arrive in any
	 * order, and passes them to the receiver in index order. Handlers are
	 * chained so that each multiRead responds only after the previous one.
	 */
	public class MyCompletionHandler implements CompletionHandler<Integer, Integer> {
		final long[] startOffsets;
		final int[] lengths;
		final int numReads;
		final int baseReadIndex;
		final ByteBuffer[] buffers;
		final MultiReadReceiver receiver;
		/**
		 * False until every earlier handler has finished; until then, completions are only
		 * recorded.
		 */
		boolean canRespond;
		/**
		 * Index of the next result to deliver; results leave strictly in this order.
		 */
		int responseIndex = 0;
		/**
		 * This is -1 until a read fails, and afterwards only moves down, since completions above
		 * it are dropped. That index and every later one are reported with error.
		 */
		int errorIndex = -1;
		String error;
		final boolean[] gotResponse;
		MyCompletionHandler next;

		public MyCompletionHandler(long[] startOffsets, int[] lengths, int numReads, int baseReadIndex,
				ByteBuffer[] buffers, MultiReadReceiver receiver, boolean canRespond) {
			this.startOffsets = startOffsets;
			this.lengths = lengths;
			this.numReads = numReads;
			this.baseReadIndex = baseReadIndex;
			this.buffers = buffers;
			this.receiver = receiver;
			this.gotResponse = new boolean[numReads];
			this.canRespond = canRespond;
		}

		public void append(MyCompletionHandler handler) {
			this.next = handler;
		}

		@Override
		public void completed(Integer result, Integer attachment) {
			int index = attachment.intValue();
			synchronized (this) {
				if (errorIndex != -1 && index > errorIndex)
					return;
				gotResponse[index] = true;
				ByteBuffer buffer = buffers[index];
				// Flips the buffer so its remaining bytes are those the channel read; fewer than
				// requested later marks the result as short.
				buffer.limit(buffer.position());
				buffer.position(0);
				// Only the completion matching responseIndex delivers; a later index that arrives
				// early waits for sendResponses to pick it up.
				if (canRespond && index == responseIndex) {
					// I am the right buffer, so just notify calling code
				} else
					return;
			}
			sendResponses(false);
		}

		@Override
		public void failed(Throwable exc, Integer attachment) {
			int index = attachment.intValue();
			synchronized (this) {
				if (errorIndex != -1 && index > errorIndex)
					return;
				gotResponse[index] = true;
				errorIndex = index;
				error = "Read error at position " + startOffsets[index] + ": " + exc.getClass().getName() + " "
						+ exc.getMessage();
				if (canRespond && index == responseIndex) {
					// it's me, so just notify callers
				} else
					return;
			}
			sendResponses(true);
		}

		/**
		 * Delivers responseIndex, then each following index whose result has already arrived.
		 * Example with three reads completing in the order 2, 0, 1: read 2 is only recorded, read
		 * 0 delivers 0 and stops at the missing 1, and read 1 delivers 1, then 2, and calls
		 * finished. Once responseIndex reaches errorIndex, that index and all later ones are
		 * reported with the error.
		 */
		private void sendResponses(boolean inError) {
			boolean finished = false;
			while (!finished) {
				if (inError)
					receiver.dataRead(responseIndex + baseReadIndex, null, false, error);
				else {
					ByteBuffer buffer = buffers[responseIndex];
					boolean isShort = buffer.remaining() < lengths[responseIndex];
					// A receiver exception on success is logged, so the remaining indices and the
					// next handler still run.
					try {
						receiver.dataRead(responseIndex + baseReadIndex, buffer, isShort, null);
					} catch (Throwable t) {
						LOG.error(t, "Error in multiRead callback at offset %d", startOffsets[responseIndex]);
					}
				}
				synchronized (this) {
					responseIndex++;
					if (responseIndex == numReads)
						finished = true;
					else if ((errorIndex == -1 || responseIndex < errorIndex)
							&& !gotResponse[responseIndex])
						return;
					else
						inError = errorIndex != -1 && responseIndex >= errorIndex;
				}
			}
			finished();
		}

		/**
		 * When this handler is the tail, lastHandler becomes null and the channel is closed, with
		 * close errors ignored; the next multiRead then reopens it. The following handler, if any,
		 * is started outside the lock.
		 */
		private void finished() {
			MyCompletionHandler startMe;
			synchronized (MediaServerAsyncFileChannel.this) {
				if (lastHandler == this)
					lastHandler = next;
				startMe = next;
				if (lastHandler == null && channel != null) {
					try {
						channel.close();
					} catch (IOException e) {
					}
					channel = null;
				}
			}
			if (startMe != null)
				startMe.start();
		}

		/**
		 * Runs when the previous handler finishes. A handler with no reads finishes at once.
		 * Otherwise it delivers now only if read 0 has already completed or failed; if not, the
		 * later completion of index 0 delivers by itself, because canRespond is now set.
		 */
		private void start() {
			boolean finished;
			boolean inError;
			synchronized (this) {
				if (canRespond)
					return;
				canRespond = true;
				finished = numReads == 0;
				if (!finished && errorIndex != 0 && !gotResponse[0])
					return;
				inError = errorIndex == 0;
			}
			if (finished)
				finished();
			else
				sendResponses(inError);
		}
	}
}
