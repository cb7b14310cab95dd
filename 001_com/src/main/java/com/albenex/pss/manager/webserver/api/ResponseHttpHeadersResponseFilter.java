package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.model.vds.HttpHeaderOptions;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.ext.Provider;

/**
 * Adds the security response headers (content type options, and for HTML frame options, content
 * security policy, XSS protection and referrer policy) that the web server's HTTP header settings
 * describe to every REST API response.
 */
@Provider
public class ResponseHttpHeadersResponseFilter implements ContainerResponseFilter {

    /** The servlet context attribute under which the web server keeps its header options. */
    public static final String HTTP_HEADER_OPTIONS_ATTRIBUTE = "PssResource-HttpHeaderOptions";

    @Context
    ServletContext servletContext;

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        HttpHeaderOptions options = (HttpHeaderOptions) servletContext.getAttribute(HTTP_HEADER_OPTIONS_ATTRIBUTE);
        if (options != null) {
            options.addJaxRsResponseHeaders(responseContext);
        }
    }
}
