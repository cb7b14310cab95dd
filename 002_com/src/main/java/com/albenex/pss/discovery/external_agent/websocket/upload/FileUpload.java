/*
 * Collects uploaded bytes in memory and passes them as one string to the completion callback. That
 * happens once the expected total is reached or the upload is closed. Each offer writes its buffer
 * through a channel into the byte stream, reports success or failure to the chunk callback on the
 * executor, and then checks for completion. onComplete must be set before the last chunk or close,
 * since both call the callback directly.
 */
package com.albenex.pss.discovery.external_agent.websocket.upload;

import com.albenex.pss.discovery.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;

public class FileUpload implements Upload {
	
	private static final Logger LOG = Log.makeLog();
	
	public static interface OnUploadComplete {
		void onUploadComplete(String data);
	}

	private Executor executor;
	private ByteArrayOutputStream stream = new ByteArrayOutputStream();
	private WritableByteChannel channel = Channels.newChannel(stream);
	private OnUploadComplete completionCallback;
	private boolean closed;
	private long total;
	private long progress;

	public FileUpload(Executor executor, long total) {
		this.executor = executor;
		this.total = total;
	}

	@Override
	public void offer(ByteBuffer bytes, UploadCallback cb) {
		// Example: with total 10, chunks of 6 and 4 bytes give progress 6 and then 10, so the
		// second offer completes.
		progress += bytes.remaining();
		try {
			channel.write(bytes);
			executor.execute(() -> cb.succeeded());
			if(isComplete()) {
				completionCallback.onUploadComplete(stream.toString(StandardCharsets.UTF_8.name()));
			}
		} catch (IOException e) {
			executor.execute(() -> cb.failed(e));
		}
	}

	@Override
	public boolean isComplete() {
		return closed || progress >= total;
	}

	@Override
	public void close() {
		closed = true;
		completionCallback.onUploadComplete(stream.toString());
	}

	@Override
	public void onCancel(Runnable runnable) {
		//TODO: FileUpload does not yet support a cancel callback
		LOG.warn("onCancel not implemented for FileUpload"); 
	}
	
	public void onComplete(OnUploadComplete callback) {
		this.completionCallback = callback;
	}

}
