/*
 * Feeds a byte range of a file to the Jetty HTTP client as request content. The constructor
 * requires a regular, readable file and clamps the range to the file. The offset is capped at the
 * file size, and the length is capped at the bytes after that offset. For example, a 100-byte file
 * with offset 150 and length 20 gives offset 100 and length 0. Each subscription opens its own
 * channel on its first produceContent call and seeks to the offset. It then emits one buffer per
 * call until the range is sent, and closes the channel on the last chunk or on failure.
 */
package com.albenex.devAgent.impl;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.AbstractRequestContent;
import org.eclipse.jetty.util.BufferUtil;
import org.eclipse.jetty.util.IO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathRangeContentProvider extends AbstractRequestContent {

	private static final Logger LOG = LoggerFactory.getLogger(PathRangeContentProvider.class);

	private final Path	filePath;
	private final int	bufferSize;
	private final long	offset;
	private final long	length;

	public PathRangeContentProvider (Path filePath, long offset, Long length) throws IOException {
		this(filePath, offset, length, 4096);
	}

	public PathRangeContentProvider (Path filePath, long offset, Long length, int bufferSize) throws IOException {
		this("application/octet-stream", filePath, offset, length, bufferSize);
	}

	public PathRangeContentProvider (String contentType, long offset, Long length, Path filePath) throws IOException {
		this(contentType, filePath, offset, length, 4096);
	}

	public PathRangeContentProvider (String contentType, Path filePath, long offset, Long length, int bufferSize) throws IOException {
		super(contentType);
		if (!Files.isRegularFile(filePath)) {
			throw new NoSuchFileException(filePath.toString());
		}
		if (!Files.isReadable(filePath)) {
			throw new AccessDeniedException(filePath.toString());
		}
		this.filePath = filePath;
		long fileLength = Files.size(filePath);
		offset = Math.min(offset, fileLength);
		this.offset = offset;
		long actualLength = fileLength-offset;
		// A null length means up to the end of the file; for example, a 1000-byte file at offset
		// 200 gives 800, or 500 when length is 500.
		if (length != null) {
			actualLength = Math.min(actualLength, length.longValue());
		}
		this.length = actualLength;
		this.bufferSize = bufferSize;
	}

	@Override
	public long getLength() {
		return length;
	}

	@Override
	protected Request.Content.Subscription newSubscription (Request.Content.Consumer consumer, boolean emitInitialContent) {
		return new SubscriptionImpl(consumer, emitInitialContent);
	}

	private class SubscriptionImpl extends AbstractSubscription {

		/**
		 * Each subscription keeps its own direct buffer and its own countdown of bytes still to
		 * send, starting at the clamped length.
		 */
		private final ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
		private SeekableByteChannel channel;
		private long remaining = length;

		private SubscriptionImpl (Request.Content.Consumer consumer, boolean emitInitialContent) {
			super(consumer, emitInitialContent);
		}

		@Override
		protected boolean produceContent (Producer producer) throws IOException {
			// The channel is opened on the first call rather than when the subscription is
			// created.
			if (channel == null) {
				channel = Files.newByteChannel(filePath, StandardOpenOption.READ);
				if (offset>0) {
					channel.position(offset);
				}
				if (LOG.isDebugEnabled()) {
					LOG.debug("Opened file {}", filePath);
				}
			}
			buffer.clear();

			// Never read past the end of the requested range
			if (buffer.remaining () > remaining) {
				buffer.limit((int) remaining);
			}

			int read = channel.read(buffer);
			// Switches the buffer from filling to draining, so the producer sees the bytes just
			// read, starting at position 0.
			BufferUtil.flipToFlush(buffer, 0);

			if (LOG.isDebugEnabled()) {
				LOG.debug("Read {} bytes from {}", read, filePath);
			}

			// A channel that returns end of stream means the file ended before the range
			// was sent.
			if (read < 0) {
				throw new EOFException("EOF reached for " + filePath);
			}

			if (read > 0) {
				remaining -= read;
			}

			// The chunk is marked last once the countdown reaches zero, and the channel is closed
			// before that final chunk is handed over.
			boolean last = remaining <= 0;
			if (last) {
				IO.close(channel);
			}

			return producer.produce(buffer, last, null);
		}

		@Override
		public void fail (Throwable failure) {
			// Closing here as well means an aborted send does not leave the file channel open.
			super.fail(failure);
			IO.close(channel);
		}
	}
}
