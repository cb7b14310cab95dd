/*
 * Wraps a file download that an external agent pushes back to the server as a blocking
 * InputStream, which reconnects when a stream stalls, fails or ends early. A reader thread blocks
 * in waitForInputStream until handleReadRequestResult, called through the pending read request,
 * hands over a stream or an error. The object's monitor guards all state, and wait/notifyAll link
 * the two sides. Each read advances readOffset, so every new request resumes where the last stream
 * stopped. Any failure sets done and error, and the reader gets that error as an IOException.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jetty.server.JettyServletUtil;

/** This input stream will automatically attempt to restart connections
 * if the client times out on receiving bytes. */
public class ExternalAgentDownloadInputStream extends InputStream {
	
	/**
	 * Progress deadline of 180000 ms; it restarts whenever a read delivers at least one byte, and
	 * it only matters while a request is pending.
	 */
	private static final long TIMEOUT_MS = 180 * 1000;
	/**
	 * Backoff grows linearly with attempts since the last progress: the first two requests go out
	 * at once, the third after 500 ms, the fourth after 1000 ms.
	 */
	private static final long BACKOFF_PER_ATTEMPT_MS = 500;
	private static final Log LOG = Log.makeLog();

	private final ExternalAgentDownloadStreamManager streamManager;
	private final DownloadInitiator downloadInitiator;
	/**
	 * Resume point: it starts at the caller's offset and each new request asks for data from here.
	 */
	private long readOffset;
	private long expectedLength;
	private FileReadRequest readRequest;
	private InputStream stream;
	private boolean anyBytesReadWithThisStream;
	private Runnable streamFinishedCallback;
	private boolean done;
	private String error;
	private long timeout;
	private int attempts = 0;

	public interface DownloadInitiator {
		void initiateFileRead(FileReadRequest readRequest);
	}

	public ExternalAgentDownloadInputStream(ExternalAgentDownloadStreamManager streamManager, DownloadInitiator downloadInitiator, long readOffset, long expectedLength) {
		this.streamManager = streamManager;
		this.downloadInitiator = downloadInitiator;
		this.readOffset = readOffset;
		this.expectedLength = expectedLength;
		timeout = System.currentTimeMillis() + TIMEOUT_MS;
	}

	public synchronized void shutdown() {
		if (!done) {
			fatalError("Shutting down");
		}
	}

	@Override
	public synchronized int read() throws IOException {
		while (waitForInputStream()) {
			try {
				int result = stream.read();
				// Maps the single-byte result to a count of 1 or -1 so bytesRead can track the
				// offset.
				if (!bytesRead(result == -1 ? -1 : 1)) {
					// Stream ended before all bytes were read - request a new one
					continue;
				}
				return result;
			} catch (IOException e) {
				handleIoException(e);
			}
		}
		return -1;
	}

	@Override
	public synchronized int read(byte[] b) throws IOException {
		while (waitForInputStream()) {
			try {
				int result = stream.read(b);
				if (!bytesRead(result)) {
					continue;
				}
				return result;
			} catch (IOException e) {
				handleIoException(e);
			}
		}
		return -1;
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		while (waitForInputStream()) {
			try {
				int result = stream.read(b, off, len);
				if (!bytesRead(result)) {
					continue;
				}
				return result;
			} catch (IOException e) {
				handleIoException(e);
			}
		}
		return -1;
	}

	@Override
	public synchronized void close() {
		if (!done) {
			fatalError(null);
		}
	}

	/**
	 * Returns true when a stream is ready and false at a clean end, and throws if an error was
	 * recorded. The wait runs to just past the deadline, so the loop always re-checks the timeout
	 * after a silent stall.
	 */
	private boolean waitForInputStream() throws IOException {
		try {
			while (!done) {
				if (this.stream != null) {
					return true;
				}
				if (this.readRequest != null) {
					long now = System.currentTimeMillis();
					if (now > timeout) {
						fatalError("No progress made in " + (TIMEOUT_MS / 1000) + " seconds");
					} else {
						wait(timeout - now + 10);
					}
				} else {
					if (attempts > 1) {
						Thread.sleep((attempts - 1) * BACKOFF_PER_ATTEMPT_MS);
					}
					++attempts;
					// There is no request created, so create a new one
					this.readRequest = new StreamManagerFileReadRequest(streamManager, readOffset,
							this::handleReadRequestResult);
					downloadInitiator.initiateFileRead(readRequest);
				}
			}
		} catch (InterruptedException e) {
			fatalError("Read interrupted");
			// Restores the interrupt flag after recording the failure, so callers further up still
			// see the interrupt.
			Thread.currentThread().interrupt();
		}

		if (error != null) {
			throw new IOException(error);
		} else {
			return false;
		}
	}

	/**
	 * Returns false when the caller must loop for a new stream. For example, with expectedLength
	 * 1000, a stream that ends at 600 after delivering bytes returns false, and the next request
	 * starts at 600.
	 */
	private boolean bytesRead(int read) {
		if (read == -1) {
			closeCurrentInputStream(false);
			// A stream that ended early is retried only if it delivered something. An empty stream
			// ends the download with an error, which stops endless reconnects.
			if (readOffset < expectedLength && anyBytesReadWithThisStream) {
				return false;
			} else if (readOffset < expectedLength) {
				fatalError("Stream ended after " + readOffset + " of " + expectedLength + " bytes");
				return false;
			} else {
				done = true;
				return true;
			}
		}
		// A zero-byte read neither resets the deadline nor the backoff.
		if (read > 0) {
			timeout = System.currentTimeMillis() + TIMEOUT_MS;
			attempts = 0;
			anyBytesReadWithThisStream = true;
		}
		readOffset += read;
		return true;

	}

	/**
	 * The exception is not rethrown. The socket is killed, and the read loop then asks for a new
	 * stream from the current offset.
	 */
	private void handleIoException(IOException e) {
		closeCurrentInputStream(true);
	}

	/**
	 * The finished callback runs at most once per stream because it is cleared afterwards; its
	 * exceptions are only logged.
	 */
	private void closeCurrentInputStream(boolean killSocket) {
		if (stream != null && killSocket) {
			JettyServletUtil.nukeConnectionAssociatedWithServletRequestInputStream(stream);
		}
		IoUtil.close(stream);
		stream = null;
		if (streamFinishedCallback != null) {
			try {
				streamFinishedCallback.run();
			} catch (Throwable t) {
				LOG.error(t, "Error calling upload handler finishedCallback");
			}
			streamFinishedCallback = null;
		}
	}

	/**
	 * A null error, as used by close, marks the stream done without an error, so reads return -1.
	 * notifyAll wakes a reader blocked in waitForInputStream.
	 */
	private void fatalError(String error) {
		closeCurrentInputStream(true);
		done = true;
		this.error = error;
		if (readRequest != null) {
			readRequest.close(null);
		}
		notifyAll();
	}

	private synchronized boolean handleReadRequestResult(FileReadRequest req, String fatalError, InputStream stream, Runnable finishedCallback) {
		// Results from a superseded request, or results that arrive after done, are refused with
		// false.
		if (readRequest != req || done) {
			return false;
		}
		readRequest = null;
		if (fatalError != null) {
			this.error = fatalError;
			this.done = true;
		} else {
			// Store the stream for pickup by the reader
			if (stream != null) {
				this.stream = stream;
				this.anyBytesReadWithThisStream = false;
				this.streamFinishedCallback = finishedCallback;
			}
		}
		notifyAll();
		return true;
	}

}
