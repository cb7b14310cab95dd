/*
 * Gives resource code access to the servlet context, request and response of the current call.
 */
package com.albenex.pss.manager.webserver.api;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface PssResourceContext {
    ServletContext getServletContext();
    HttpServletRequest getHttpRequest();
    HttpServletResponse getHttpResponse();
}
