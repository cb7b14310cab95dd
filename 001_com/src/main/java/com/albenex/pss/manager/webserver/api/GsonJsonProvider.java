/*
 * Reads and writes JAX-RS message bodies as UTF-8 JSON through Gson, and leaves byte arrays and
 * stream-like types to other providers. On input, the subtype x-json-with-refs switches to a
 * reference-aware Gson. On output, a VdsResponse is packed first, text/html is wrapped in a pre
 * block with the HTML Gson, and a JsonPObject becomes a "var name=...;" script statement.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.json.Transport;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;
import jakarta.ws.rs.ext.MessageBodyReader;
import jakarta.ws.rs.ext.MessageBodyWriter;
import jakarta.ws.rs.ext.Provider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * A Gson implementation of a JSON message provider.
 *
 */
@Provider
@Produces({MediaType.APPLICATION_JSON, "text/json", MediaType.TEXT_HTML,
		"application/javascript"})
@Consumes({MediaType.APPLICATION_JSON, "text/json", GsonJsonProvider.JSON_WITH_REFS})
public class GsonJsonProvider implements MessageBodyWriter<Object>, MessageBodyReader<Object> {

    // Static, so every provider instance packs VdsResponse objects with this one Transport.
    private static final Transport TRANSPORT = new Transport();

	// Listed in @Consumes; readFrom checks only the subtype of the incoming media type, not this
	// full string.
	public static final String JSON_WITH_REFS = "application/x-json-with-refs";

	/** A Gson object used for non-HTML output */
	private Gson gson = MetadataGsonBuilder.createWebApiGson(false);
	
	/** A Gson object used for HTML output */
	private Gson gsonHtml = MetadataGsonBuilder.createWebApiGson(true);
	
	public boolean isReadable(Class<?> argType, Type genericType,
			Annotation[] annotations, MediaType mediaType) {

		/*
		 * If the intention is to leave readability to another provider,
		 * e.g. byte[] or InputStream - return false.
		 */
		if (byte[].class.isAssignableFrom(argType)
				|| InputStream.class.isAssignableFrom(argType)) {
			return false;
		}

		// Every other class is claimed, so this provider reads any body type not excluded above.
		return true;
	}

	public boolean isWriteable(Class<?> resultType, Type genericType,
			Annotation[] annotations, MediaType mediaType) {

		/*
		 * If the intention is to leave writeability to another provider,
		 * e.g. byte[] or Reader - return false.
		 */
		if (byte[].class.isAssignableFrom(resultType)
				|| InputStream.class.isAssignableFrom(resultType)
				|| File.class.isAssignableFrom(resultType)
				|| Reader.class.isAssignableFrom(resultType)
				|| StreamingOutput.class.isAssignableFrom(resultType)) {
			return false;
		}

		return true;
	}

	public Object readFrom(Class<Object> type, Type genericType,
			Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
			throws IOException {

		Gson g = gson;
		// A new reference-aware Gson is built on each such request instead of reusing one
		// instance.
		if ("x-json-with-refs".equals(mediaType.getSubtype())) {
			g = MetadataGsonBuilder.createRefGson();
		}
		try (Reader streamReader = IoUtil.utf8Reader(entityStream)) {
			Type jsonType;
			// Prefers the generic type when it differs, so a body declared as List<Foo> yields Foo
			// elements rather than the untyped maps Gson makes for a raw List.
			if (type.equals(genericType)) {
				jsonType = type;
			} else {
				jsonType = genericType;
			}
			try {
				return g.fromJson(streamReader,
						jsonType);
			} catch (JsonSyntaxException jsonException) {
				// Passes no explicit response, so the standard default of status 500 applies to
				// malformed JSON.
				throw new WebApplicationException(jsonException);
			} catch (NumberFormatException numberFormatException) {
				// Number parse failures become a 400 whose body carries the parser message.
				throw new WebApplicationException(
						Response
								.status(Response.Status.BAD_REQUEST)
								.entity(
										"Number format error: "
												+ numberFormatException
														.getMessage()).build());
			}
		}
	}

	@Override
	public long getSize(Object object, Class<?> type, Type genericType,
			Annotation[] annotations, MediaType mediaType) {
		// Returning -1 reports the length as unknown, so no Content-Length is computed in advance.
		return -1;
	}

	public void writeTo(Object object, Class<?> type, Type genericType,
			Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders,
			OutputStream entityStream) throws IOException,
			WebApplicationException {
		try (Writer writer = IoUtil.utf8Writer(entityStream)) {
			// MediaType equality includes parameters, so text/html with a charset parameter does
			// not get the HTML wrapper.
			boolean html = mediaType.equals(MediaType.TEXT_HTML_TYPE);
			boolean isJsonP = JsonPObject.class
					.isAssignableFrom(object.getClass());
			if (html) {
				writer.append("<html><body><pre>");
			}
			// Packing changes the object before serialization; a TransportException surfaces as an
			// IOException.
			if (object instanceof VdsResponse) {
			    try {
                    ((VdsResponse) object).packBeforeSending(TRANSPORT, Transport.VERSION);
                } catch (Transport.TransportException e) {
                    throw new IOException(e);
                }
			}
			Type jsonType;
			if (isJsonP) {
				JsonPObject jsonP = (JsonPObject) object;
				// The wrapper's declared type does not describe the resource, so the runtime class
				// is used; a null resource produces "var name=null;".
				object = jsonP.resource;
				if (object != null) {
					jsonType = object.getClass();
				} else {
					jsonType = null;
				}
				writer.append("var ").append(jsonP.variableName).append("=");
			} else if (type.equals(genericType)) {
				jsonType = type;
			} else {
				jsonType = genericType;
			}
			// A null non-JSONP object writes an empty body, apart from the HTML wrapper when html
			// is set.
			if (object == null) {
				if (isJsonP) {
					writer.append("null");
				}
			} else {
				(html ? gsonHtml : gson).toJson(object, jsonType, writer);
			}			
			if (isJsonP) {
				writer.append(";");
			}
			if (html) {
				writer.append("</pre></body></html>");
			}
		}
	}
}
