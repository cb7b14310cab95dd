/*
 * Reads one byte range of a MediaServerStream through a single multiRead and parses it into
 * qboxes. Each qbox goes to a QBoxStreamReceiver, followed by one qboxStreamFinished call with any
 * read or parse error. close sets a flag that stops further delivery and suppresses that final
 * call.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.MultiReadReceiver;
import com.albenex.pss.qbox.MalformedQBoxException;
import com.albenex.pss.qbox.QBox;
import com.albenex.pss.qbox.QBoxReader;
import com.albenex.pss.util.ByteBufferInputStream;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

public class QBoxStreamReader implements Closeable, MultiReadReceiver {
	
	private static Log LOG = Log.makeLog();
	
	private final MediaServerStream 		stream;
	private final QBoxStreamReceiver		receiver;
	private boolean							closed;
	/**
	 * Stays null unless reading or parsing threw.
	 */
	private String							readError;
	
	public QBoxStreamReader(
			MediaServerStream				stream,
			QBoxStreamReceiver				receiver) {
		assert stream != null;
		assert receiver != null;
		this.stream = stream;
		this.receiver = receiver;
	}
	
	public synchronized void startReading(
			int								offset, 
			int								stopOffsetHint) {
		// Issues a single read from offset 0 of stopOffsetHint bytes, with this object as the
		// callback; the offset argument is not used.
		stream.multiRead(new long[] { 0 }, new int[] { stopOffsetHint }, 1, 0, this, true, null);
	}

	@Override
	public synchronized void close() {
		closed = true;
	}
	
	@Override
	public void dataRead(
			int 							readIndex, 
			ByteBuffer 						data, 
			boolean 						isShort, 
			String 							error) {
		try {
			assert data == null  ||  data.hasArray();
			try (QBoxReader reader = new QBoxReader(new ByteBufferInputStream(data))) {
				QBox qb;
				// Stops when the stream runs out of qboxes or when the receiver has closed this
				// reader during a callback.
				while (!closed  &&  (qb = reader.readQBox()) != null) {
					try {
						receiver.receiveQbox(qb);
					}
					catch (Throwable t) {
						LOG.error(t, "Calling QBoxStreamReader.receiver.receiveQbox()");
					}
				}
			}
		}
		catch (IOException | MalformedQBoxException e) {
			// Chooses the stream's error text first, then the exception message, then the
			// exception class name.
			this.readError = StringUtil.defaultIfEmpty(
					StringUtil.defaultIfEmpty(error, e.getMessage()), 
					e.getClass().getName());
		}
		finally {
			// Runs after success or failure, but not once closed.
			if (!closed)
				receiver.qboxStreamFinished(readError);
		}
	}
}
