package com.albenex.pss.mediaserver.stream;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Converts the callbacks from a {@link MultiReadReceiver} to the callbacks
 * needed to feed the client's {@link StreamReadReceiver}.
 * 
 * Issues batches of chunked multiRead calls to the underlying stream and
 * bridges the gradual receipt of the read results into the calling pattern
 * expected by the client {@link StreamReadReceiver}: the data is delivered
 * in order through receiveData calls, each waiting for the previous one to
 * complete, followed by one finished call once all of the data has been
 * provided to the receiver.
 */
public class StreamReadAdapter implements MultiReadReceiver {
	private static final Log LOG = Log.makeLog();

	private final MediaServerStream source;
	private final long startOffset;
	private final Long endOffset;
	private int readIndex;
	private final int chunkSize;
	private final int maxReads;
	private final StreamReadReceiver receiver;
	private int outstandingReads;
	private final int minReads;
	
	private enum State {
		READING,
		FLUSHING_READS,
		READ_COMPLETE,
		FLUSHING_CALLBACKS,
		FLUSHING_ERROR,
		DONE
	}
	
	private State state = State.READING;
	private final ArrayDeque<Runnable> callbackQueue = new ArrayDeque<>();
	private boolean awaitingCallbackCompletion;
	
	private boolean callbackInvocationInProgress;

	private final Metrics metrics;

	
	/**
	 * Finds a minimum size (at least 'size') which is a multiple of 'i'
	 */
	int roundUp(int size, int i) {
		// Example: roundUp(5000, 4096) gives 9095 - 999 = 8096... adjSize 9095 minus 9095 % 4096
		// (903) = 8192.
		int adjSize = size + i - 1; 
		return adjSize - (adjSize % i);
	}
	
	public StreamReadAdapter(MediaServerStream source, long startOffset,
			Long endOffset, StreamReadReceiver receiver, Metrics metrics) {
		this.source = source;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		readIndex = 0;
		chunkSize = 4096;
		// 1 MiB / 4096 = 256, capped to 8 reads of 4096 bytes in flight at once.
		maxReads = Math.min(8, Math.max(1, (1024*1024) / chunkSize));
		// 8 / 4 = 2, so new batches are only issued when at least two slots are free.
		minReads = Math.max(1, maxReads / 4);
		this.receiver = receiver;
		this.metrics = metrics;
	}
	
	public synchronized void readMore() {
		if (state != State.READING)
			return;
		
		// Figure out how many reads to make 
		int numReads = maxReads - outstandingReads - callbackQueue.size();
		if (numReads < minReads)
			return;
		
		// Calculate offsets/lengths
		long[] offsets = new long[numReads];
		int[] lengths = new int[numReads];
		int startReadIndex = readIndex;
		for (int i=0; i<numReads; i++) {
			long offset = startOffset + ((long)chunkSize)*readIndex;
			readIndex++;
			offsets[i] = offset;
			lengths[i] = chunkSize;
			// The last chunk is trimmed to end at endOffset and no further batches are issued; a
			// chunk ending exactly at endOffset also ends reading.
			if (endOffset != null && (offset + chunkSize >= endOffset)) {
				lengths[i] = (int)(endOffset - offset);
				numReads = i+1;
				state = State.FLUSHING_READS;
				break;
			}
		}
		
		// Do read
		outstandingReads += numReads;
		// Called while holding the lock; startReadIndex lets dataRead map each result back to its
		// offset.
		source.multiRead(offsets, lengths, numReads, startReadIndex, this, false, metrics);
	}
	
	/**
	 * Runs callbacks one at a time in order: each waits for receiveDataComplete before the next
	 * starts. Reentrant calls only queue work for the outermost loop.
	 */
	private void runCallbacks(Runnable newCallback, boolean callbackCompleted, boolean finished) { 
		boolean firstLoop = true;
		try {
			while (true) {
				Runnable runThis;
				
				synchronized (this) {
					if (firstLoop) {
						if (state == State.DONE) {
							// If already transitioned to DONE then discard pending callbacks
							return;
						}
						if (finished) {
							state = State.FLUSHING_CALLBACKS;
						}
						if (callbackCompleted) {
							awaitingCallbackCompletion = false;
						}
						// A nested call only records state and queues; the outer loop picks the
						// callback up on its next pass.
						if (callbackInvocationInProgress) {
							// Called recursively. Queue the new callback for the outer loop to run.
							if (newCallback != null) {
								callbackQueue.add(newCallback);
							}
							return;
						}
						firstLoop = false;
					} else {
						// The previous callback has returned, so a nested call may now be handled
						// normally again.
						callbackInvocationInProgress = false;
					}
					
					if (newCallback != null) {
						if (awaitingCallbackCompletion || !callbackQueue.isEmpty()) { 
							callbackQueue.add(newCallback);
							return;
						}
						runThis = newCallback;
						newCallback = null;						
					} else {
						// Nothing runs until the receiver calls back; that call resumes the queue.
						if (awaitingCallbackCompletion) {
							// An awaited callback will trigger the creation of new callbacks
							return;
						}
						runThis = callbackQueue.poll();
						if (runThis == null) {
							// Queue drained.
							if (state == State.FLUSHING_CALLBACKS || state == State.FLUSHING_ERROR) {
								// finished has been delivered and the queue is empty, so later
								// callbacks are discarded.
								state = State.DONE;
							}
							return;
						}
					}
					awaitingCallbackCompletion = true;
					callbackInvocationInProgress = true;
				}
				
				try {
					runThis.run();
				} catch (Throwable t) {
					// Something has gone very wrong ... exception raised while executing a callback
					// Drain the callback queue and invoke a finished callback with the error
					LOG.error(t, "Error in read stream callback");
					synchronized (this) {
						awaitingCallbackCompletion = false;
						// A second failure while reporting an error stops everything instead of
						// looping.
						if (state == State.FLUSHING_ERROR) {
							// Error during handling of error
							state = State.DONE;
						}
						if (state == State.DONE) {
							callbackInvocationInProgress = false;
							return;
						}
						
						state = State.FLUSHING_ERROR;
						callbackQueue.clear();
						// Pending data is dropped and the error finish is delivered next.
						newCallback = () -> {
								receiver.finished(false, false, "Error during callback: " + t.getMessage());
						};
					}
				}
			}
		} finally {
			// Each pass may have freed read slots, so new reads are tried whenever callbacks
			// settle.
			readMore();
		}
	}

	/**
	 * Completion callback passed with each receiveData; stop discards queued data and reports
	 * finished with wasStopped true.
	 */
	private void invokeFinished(boolean stop) {
		if (stop) {
			synchronized (this) {
				if (state != State.FLUSHING_CALLBACKS)
					state = State.FLUSHING_CALLBACKS;
				callbackQueue.clear();
			}
			runCallbacks(() -> receiver.finished(false, true, null), true, true);
		} else {
			runCallbacks(null, true, false);
		}
	}
	
	@Override
	public void dataRead(int readIndex, ByteBuffer data, boolean isShort, String error) {
		boolean callFinished = false; 
		
		synchronized (this) {
			if (state != State.READING && state != State.FLUSHING_READS) {
				// If not expecting reads, then discard this (i.e. we stopped from a callback)
				return;
			}
			
			if (error != null) {
				// An error ends reading; results still in flight are dropped by the state check
				// above.
				outstandingReads = 0;
				state = State.READ_COMPLETE;
			}
			else {
				// A short read means end of stream, so outstanding reads are abandoned and
				// finished follows this data.
				if (isShort) {
					outstandingReads = 0;
					state = State.READ_COMPLETE;
					callFinished = true;
				} else {
					outstandingReads -= 1;
					// finished is only sent once the last read of the final batch arrives.
					if (outstandingReads == 0 && state == State.FLUSHING_READS) {
						state = State.READ_COMPLETE;
						callFinished = true;
					}
				}
			}
		}
		
		if (error != null) {
			runCallbacks(() -> receiver.finished(false, false, "Error reading stream: " + error), false, true);
			return;
		}
		
		// Empty buffers deliver nothing but still count as completed reads.
		if (data.hasRemaining()) {
			runCallbacks(() -> receiver.receiveData(startOffset + (long)readIndex*chunkSize, data, this::invokeFinished), false, false);
		}
		
		if (callFinished) {
			runCallbacks(() -> receiver.finished(isShort, false, null), false, true);
		}
	}
}
