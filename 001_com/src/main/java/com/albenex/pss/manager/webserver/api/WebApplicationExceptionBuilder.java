/*
 * A Spring component that builds JAX-RS exceptions with a given status and an optional plain
 * message body, or PssWebApplicationExceptions carrying a key and arguments.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Component
public class WebApplicationExceptionBuilder {

	public WebApplicationException build(Response.Status status, String errorMessage) {
		Response.ResponseBuilder builder = Response.status(status);
		// A null or empty message gives a response with the status and no entity.
		if (StringUtil.isNotEmpty(errorMessage)) {
			builder = builder.entity(errorMessage);
		}
		return new WebApplicationException(builder.build());
	}

	public PssWebApplicationException build(String key, Object...args) {
		return new PssWebApplicationException(key, args);
	}

	public WebApplicationException badRequest(String errorMessage) {
		return build(Response.Status.BAD_REQUEST, errorMessage);
	}

}
