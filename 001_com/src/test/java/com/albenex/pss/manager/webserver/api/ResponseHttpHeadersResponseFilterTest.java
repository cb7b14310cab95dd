/*
 * Checks which security headers ResponseHttpHeadersResponseFilter adds. filtered runs the filter
 * on a response with a given Content-Type, using a servlet context stub that returns the given
 * options under the filter's attribute name. HTML replies get frame, referrer, XSS and content
 * security policy headers along with X-Content-Type-Options, JSON gets only that one, and null
 * options add nothing.
 */
package com.albenex.pss.manager.webserver.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.HttpHeaderOptions;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The filter adds the headers of the HttpHeaderOptions that the web server keeps in the servlet
 * context, built here from init settings with their default values.
 */
class ResponseHttpHeadersResponseFilterTest {

    private static Map<String, List<Object>> filtered(HttpHeaderOptions options, String contentType) {
        ResponseHttpHeadersResponseFilter filter = new ResponseHttpHeadersResponseFilter();
        // The filter reads its options from servletContext, so that field is set to a stub before
        // filter is called.
        filter.servletContext = mock(ServletContext.class);
        when(filter.servletContext.getAttribute(ResponseHttpHeadersResponseFilter.HTTP_HEADER_OPTIONS_ATTRIBUTE)).thenReturn(options);
        MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
        headers.putSingle("Content-Type", contentType);
        ContainerResponseContext response = mock(ContainerResponseContext.class);
        when(response.getHeaders()).thenReturn(headers);
        filter.filter(mock(ContainerRequestContext.class), response);
        // Content-Type is dropped afterwards so the returned map holds only what the filter added
        // and can be compared whole.
        headers.remove("Content-Type");
        return headers;
    }

    @Test
    void htmlGetsTheBrowserPoliciesAndEveryResponseNoSniff() {
        InitSettings init = mock(InitSettings.class);
        when(init.getHttpFrameOptions()).thenReturn("SAMEORIGIN");
        when(init.getHttpContentSecurityPolicy()).thenReturn("default-src 'self'");
        // Deep stubs let HttpHeaderOptions reach through logic without each object being stubbed;
        // only getInitSettings gets a real answer.
        Logic logic = mock(Logic.class, RETURNS_DEEP_STUBS);
        when(logic.getInitSettings()).thenReturn(init);
        HttpHeaderOptions options = new HttpHeaderOptions(logic);

        Map<String, List<Object>> html = filtered(options, "text/html");
        assertEquals(List.of("nosniff"), html.get("X-Content-Type-Options"));
        assertEquals(List.of("SAMEORIGIN"), html.get("X-Frame-Options"));
        assertEquals(List.of("no-referrer"), html.get("Referrer-Policy"));
        assertEquals(List.of("1; mode=block"), html.get("X-XSS-Protection"));
        // The policy sent begins with default-src 'none'; img-src 'self'; instead of the text
        // getHttpContentSecurityPolicy returns, and only that beginning is compared.
        assertTrue(html.get("Content-Security-Policy").get(0).toString().startsWith("default-src 'none'; img-src 'self';"));

        // Map equality shows a JSON reply gets X-Content-Type-Options and no other header.
        assertEquals(Map.of("X-Content-Type-Options", List.of("nosniff")), filtered(options, "application/json"));
        // Before the web server has set its options, nothing is added
        assertEquals(Map.of(), filtered(null, "text/html"));
    }
}
