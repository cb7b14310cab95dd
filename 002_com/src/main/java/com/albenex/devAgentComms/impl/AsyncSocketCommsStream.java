/*
 * Message stream over an asynchronous socket channel, in which each message is framed as a 4-byte
 * big-endian length followed by that many payload bytes. Reading is a chain of callbacks:
 * startReading fills the length buffer, allocates a payload buffer of that size, fills it, hands
 * it to the listener and then starts over, so one read is outstanding at a time. Writes are queued
 * as pairs of length-prefix and message buffers and drained one write at a time under the queue's
 * lock. A read or write failure, or end of stream, goes through streamError, which closes the
 * channel and tells the listener.
 */
package com.albenex.devAgentComms.impl;

import com.albenex.devAgent.DevAgentLogger;
import com.albenex.devAgentComms.DevAgentCommsMessageStream;
import com.albenex.devAgentComms.DevAgentCommsMessageStreamListener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

public class AsyncSocketCommsStream implements DevAgentCommsMessageStream {

	private AsynchronousSocketChannel socket;
	private DevAgentCommsMessageStreamListener listener;

	private int maxTxMessageSize;

	private int maxRxMessageSize;

	/**
	 * True while a socket write is in flight; changed under the writeQueue lock.
	 */
	private boolean writing;

	private Queue<ByteBuffer> writeQueue = new LinkedList<>();

	private boolean closed;

	private DevAgentLogger log;

	public AsyncSocketCommsStream(AsynchronousSocketChannel socket, int maxTxMessageSize, int maxRxMessageSize, DevAgentLogger log) throws IOException {

		this.socket = socket;

		this.maxTxMessageSize = maxTxMessageSize;
		this.maxRxMessageSize = maxRxMessageSize;

		this.log = log;
	}

	public void startReading() {

		final ByteBuffer lenBuff = ByteBuffer.allocate(4);
		lenBuff.order(ByteOrder.BIG_ENDIAN);

		fillBuffer(false, lenBuff, new Runnable() {
			@Override
			public void run() {

				try {
					lenBuff.flip();
					int len = lenBuff.getInt();
					// Accepted sizes are 16 to 1,000,000 bytes inclusive; any other value ends the
					// stream through streamError.
					if (len < 16 || len > 1000*1000) {
						throw new Exception("Invalid message size "+len);
					}

					final ByteBuffer payloadBuff = ByteBuffer.allocate(len);
					// Payload reads pass continuation true, so each one times out after 1500 ms
					// instead of waiting without limit.
					fillBuffer(true, payloadBuff, new Runnable() {
						@Override
						public void run() {
							payloadBuff.flip();
							DevAgentCommsMessageStreamListener l = listener;
							if (l != null) {
								l.receivedMessage(payloadBuff);
							}
							// Reading for the next frame is re-armed only after the current
							// payload has been delivered.
							startReading();
						}
					});
				} catch (Throwable error) {
					log.error(error, "error reading message");
					streamError(error);
				}
			}
		});
	}

	/**
	 * Reads repeatedly until bb is full, then runs onFinished on the completing thread. Once the
	 * stream is closed it returns without reading or calling back, which ends the chain.
	 */
	void fillBuffer(boolean continuation, final ByteBuffer bb, final Runnable onFinished) {

		if (closed) {
			return;
		}

		if (bb.hasRemaining()) {
			// Only the first read of a length prefix waits without limit; later reads of the same
			// frame, including the rest of the prefix, use the 1500 ms limit.
			long timeout = continuation ? 1500L : Long.MAX_VALUE;
			socket.read(bb, timeout, TimeUnit.MILLISECONDS, null, new CompletionHandler<Integer, Void>() {

				@Override
				public void completed(Integer result, Void attachment) {
					// A result of -1 means the peer closed the connection; it is reported as a
					// null error.
					if (result == -1) {
						streamError(null);
					} else {
						fillBuffer(true, bb, onFinished);
					}
				}

				@Override
				public void failed(Throwable exc, Void attachment) {
					streamError(exc);
				}
			});
		} else {
			onFinished.run();
		}
	}

	@Override
	public int getMaxMessageSize() {
		return maxTxMessageSize;
	}

	@Override
	public int getMaxUsbRxTransferSize() {
		return maxRxMessageSize;
	}

	@Override
	public void setListener(DevAgentCommsMessageStreamListener listener) {
		this.listener = listener;
	}

	@Override
	public void sendData(ByteBuffer message) {

		byte[] dataBytes = new byte[4];
		ByteBuffer data = ByteBuffer.wrap(dataBytes);
		data.order(ByteOrder.BIG_ENDIAN);
		// The prefix holds the message's remaining byte count at call time, e.g. a 100-byte
		// message gives 00 00 00 64.
		data.putInt(message.remaining());
		data.flip();

		synchronized(writeQueue) {
			if (closed) {
				return;
			}
			writeQueue.add(data);
			writeQueue.add(message);

			if (!writing) {
				writeMore();
			}
		}
	}

	/**
	 * Callers hold the writeQueue lock. A buffer stays at the head of the queue until it has no
	 * bytes left, so a partial write is continued from the completion handler; drained buffers are
	 * removed and the loop moves on.
	 */
	void writeMore() {
		while (!writing && !writeQueue.isEmpty()) {

			ByteBuffer msg = writeQueue.peek();
			if (msg.hasRemaining()) {
				writing = true;
				socket.write(msg, null, new CompletionHandler<Integer, Void>() {

					@Override
					public void completed(Integer result, Void attachment) {
						synchronized (writeQueue) {
							writing = false;
							if (!closed) {
								writeMore();
							}
						}
					}

					@Override
					public void failed(Throwable exc, Void attachment) {
						streamError(exc);
					}
				});
				return;
			}

			writeQueue.poll();
		}
	}

	/**
	 * A null throwable means a clean end of stream and reaches the listener as socket closed;
	 * otherwise the exception message is passed on.
	 */
	void streamError(Throwable t) {

		if (t == null) {
			log.info("Stream closed");
		} else {
			log.error(t, "Stream error");
		}
		close();
		if (listener != null) {
			listener.streamDisconnected(t==null ? "socket closed" : t.getMessage());
		}
	}

	@Override
	public void close() {

		// After the first call, repeat calls do nothing.
		if (closed) {
			return;
		}
		closed = true;
		AsynchronousSocketChannel s;
		try {
			s = socket;
			socket = null;
			log.info("Closing async socket comms stream");
			s.close();
		} catch (IOException e) {
			log.error(e, "Error closing socket");
		}
	}
}
