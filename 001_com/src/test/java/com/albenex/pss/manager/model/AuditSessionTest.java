/*
 * Checks how AuditSession picks the client address it records. The result is the request's remote
 * address unless the proxy header carries the expected secret value, in which case the
 * X-Forwarded-For header is used instead.
 */
package com.albenex.pss.manager.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import jakarta.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class AuditSessionTest {

    /**
     * Builds a stubbed request with a fixed remote address and two fixed headers; passing null
     * leaves that header absent.
     */
    private static HttpServletRequest request(String remote, String proxySecret, String forwardedFor) {
        HttpServletRequest r = mock(HttpServletRequest.class);
        when(r.getRemoteAddr()).thenReturn(remote);
        when(r.getHeader("X-PSS-Proxy")).thenReturn(proxySecret);
        when(r.getHeader("X-Forwarded-For")).thenReturn(forwardedFor);
        return r;
    }

    @Test
    void theClientIsTheRemoteAddressUnlessOurOwnProxyForwardedTheRequest() {
        assertEquals("10.0.0.5", AuditSession.getClientName(request("10.0.0.5", null, "1.2.3.4")));
        assertEquals("10.0.0.5", AuditSession.getClientName(request("10.0.0.5", "guess", "1.2.3.4")));
        assertEquals("1.2.3.4", AuditSession.getClientName(request("127.0.0.1", AuditSession.LOCAL_PROXY_SECRET_VALUE, "1.2.3.4, 10.9.9.9")));
        assertEquals("10.0.0.5", AuditSession.from(null, request("10.0.0.5", null, null)).client);
    }
}
