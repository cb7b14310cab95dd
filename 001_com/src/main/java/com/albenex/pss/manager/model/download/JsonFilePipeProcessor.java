/*
 * Buffers a streamed file while passing each chunk on down the pipe. At end of stream it decodes
 * the buffered bytes as UTF-8 JSON into cls and gives the result to processObject. Oversized
 * input, parse errors and null results are only logged, not thrown.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.download.ByteProcessingPipe.DataChunk;
import com.albenex.pss.util.Log;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public abstract class JsonFilePipeProcessor<T> extends ByteProcessingPipe.AbstractPipeProcessor {

	private static final Log LOG = Log.makeLog();
	
	private final Class<T> cls;
	private final String description;
	
	protected final String fileName;
	private final int maxFileSize;
	
	private boolean tooLong;
	private long len;
	private ByteArrayOutputStream baos = new ByteArrayOutputStream();
	
	public JsonFilePipeProcessor(String fileName, int maxFileSize, Class<T> cls, String description) {
		this.fileName = fileName;
		this.maxFileSize = maxFileSize;
		this.cls = cls;
		this.description = description;
	}
	
	@Override
	public boolean offer(DataChunk chunk) throws IOException {
		len += chunk.getSize();
		 
		// The check is made before writing, so the chunk that crosses the limit is still buffered
		// whole. With maxFileSize 100 and 60-byte chunks, the first two chunks are kept (120
		// bytes) and only the third sets tooLong.
		if (baos.size() < maxFileSize) {
			baos.write(chunk.getData());
		} else {
			tooLong = true;
		}

		return super.offer(chunk);
	}
		
	@Override
	public void endOfChunks() throws IOException {
		// This runs before super.endOfChunks, so processObject sees the object before downstream
		// processors are told the stream has ended.
		processFile();
		super.endOfChunks();
	}

	private void processFile() {
		if (tooLong) {
			LOG.error("Ignoring %s %s - too long (%s > %s)", description, fileName, len, maxFileSize);
			return;
		}
		
		try {
			String fileStr = baos.toString(StandardCharsets.UTF_8.name());
			T jsonObj = MetadataGsonBuilder.createSimpleGson().fromJson(fileStr, cls);
			if (jsonObj != null) {
				processObject(jsonObj);
			} else {
				LOG.error("Parsing %s %s returns null", description, fileName);
			}
		} catch (JsonParseException | UnsupportedEncodingException e) {
			LOG.error(e, "Unable to parse %s: %s", description, fileName);
		}
	}
	
	protected abstract void processObject(T obj);
	
}
