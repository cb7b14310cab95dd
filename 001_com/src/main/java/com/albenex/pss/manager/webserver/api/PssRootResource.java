/*
 * Base class for top-level JAX-RS resources. The container injects the servlet context, request
 * and response, and the resource serves as its own PssResourceContext.
 */
package com.albenex.pss.manager.webserver.api;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.Context;

public class PssRootResource extends PssResource implements PssResourceContext {
    
    @Context
    ServletContext servletContext;
    
    @Context
    HttpServletRequest request;
    
    @Context
    HttpServletResponse response;
    
    public ServletContext getServletContext() {
        return servletContext;
    }
    
    public HttpServletRequest getHttpRequest() {
        return request;
    }
    
    public HttpServletResponse getHttpResponse() {
        return response;
    }
    
    @Override
    protected PssResourceContext getResourceContext() {
        return this;
    }

    public void setResourceContext(PssResourceContext context) {
        // Copies the three objects from another context and overwrites the injected ones. The
        // source context is not kept.
        this.servletContext = context.getServletContext();
        this.request = context.getHttpRequest();
        this.response = context.getHttpResponse();
    }
}
