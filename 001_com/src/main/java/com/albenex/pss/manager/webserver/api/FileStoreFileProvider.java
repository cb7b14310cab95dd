/*
 * Streams a FileStoreReadable to the HTTP response as a JAX-RS body writer for octet-stream and
 * HTML, reporting progress when the readable supports it.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.filestore.FileStoreReadable;
import com.albenex.pss.manager.logic.filestore.FileStoreReadableWithProgress;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Progress;

import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.MessageBodyWriter;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Provide a body writer to write the contents of a file store readable object to the HTTP response.
 */
@Produces({MediaType.APPLICATION_OCTET_STREAM, MediaType.TEXT_HTML})
public class FileStoreFileProvider implements MessageBodyWriter<FileStoreReadable> {

	@Override
	public boolean isWriteable(Class<?> resultType, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return FileStoreReadable.class.isAssignableFrom(resultType);
	}

	@Override
	public long getSize(FileStoreReadable f, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// -1 leaves the size unknown to the runtime; writeTo sets Content-Length itself.
		return -1;
	}

	@Override
	public void writeTo(FileStoreReadable f, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream os) throws IOException, WebApplicationException {
		// Set before any body byte is written, while headers can still change.
		httpHeaders.putSingle("Content-Length", Long.toString(f.getLength()));
		try (InputStream is = f.read()) {
			Progress p = null;
			if (f instanceof FileStoreReadableWithProgress) {
				p = ((FileStoreReadableWithProgress) f).getProgress();
			}
			// Copies in 8192-byte chunks; the progress is null unless the readable provides one.
			IoUtil.copyInputStreamToOutputStream(is, os, 8192, p);

		} finally {
			// The readable itself is closed even when copying fails, after the input stream has
			// been closed.
			if (f instanceof Closeable) {
				IoUtil.close((Closeable) f);
			}
		}
	}
}
