/*
 * Writes String responses as text/plain after HTML4-escaping them, so "<b>" reaches the client as
 * "&lt;b&gt;". A resource method whose annotations declare text/plain as its only @Produces type
 * is left to another writer, and its text goes out unescaped.
 */
package com.albenex.pss.manager.webserver.api;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.cxf.jaxrs.provider.StringTextProvider;

@Provider
@Produces(MediaType.TEXT_PLAIN)
@Consumes(MediaType.TEXT_PLAIN)
public class EscapedStringTextProvider extends StringTextProvider {
	@Override
	public boolean isWriteable(final Class<?> type, final Type genericType, final Annotation[] annotations, final MediaType mt) {
		// Returning false here makes the JAX-RS runtime choose a different writer for this
		// response.
		return super.isWriteable(type, genericType, annotations, mt) && !resourceExplicitlyReturnsPlainText(annotations);
	}
	
	private boolean resourceExplicitlyReturnsPlainText(final Annotation[] annotations) {
		if (annotations != null) {
			for (final Annotation annotation : annotations) {
				if (annotation instanceof Produces) {
					final Produces produces = (Produces) annotation;
					// Only an exact single value matches. {text/plain, application/json} or
					// "text/plain;charset=UTF-8" are still escaped.
					if (produces.value().length == 1 && produces.value()[0].equals(MediaType.TEXT_PLAIN)) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	@Override
	public void writeTo(final String str, final Class<?> type, final Type genericType, final Annotation[] annotations,
			final MediaType mediaType, final MultivaluedMap<String, Object> httpHeaders, final OutputStream entityStream)
			throws IOException, WebApplicationException {
		super.writeTo(StringEscapeUtils.escapeHtml4(str), type, genericType, annotations, mediaType, httpHeaders, entityStream);
	}
}
