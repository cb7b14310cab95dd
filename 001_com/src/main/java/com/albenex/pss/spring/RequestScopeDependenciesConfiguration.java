package com.albenex.pss.spring;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.webserver.api.PssResourceContext;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.function.Supplier;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.web.context.annotation.RequestScope;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/*
 * Beans scoped to the current request. The request and response are looked up
 * through RequestContextHolder in whichever thread is currently executing.
 *
 * This fails if the context holder has not been set up for the currently
 * executing thread.
 */
@Configuration
public class RequestScopeDependenciesConfiguration {

    /**
     * Created once per request, so every use within one request shares the same visit object.
     */
    @Bean
    @RequestScope
    PssVisit pssVisit() {
        return PssVisit.get(httpServletRequest(), false, false);
    }

    // Primary, so injections of PssResourceContext resolve to this request-scoped bean.
    @Primary
    @Bean
    @RequestScope
    PssResourceContext defaultPssResourceContext() {
        return new PssResourceContext() {
            public ServletContext getServletContext() {
                return httpServletRequest().getServletContext();
            }

            public HttpServletRequest getHttpRequest() {
                return httpServletRequest();
            }

            public HttpServletResponse getHttpResponse() {
                return httpServletResponse();
            }
        };
    }

    // Wrap in a provider method
    @Bean
    Supplier<PssResourceContext> pssResourceContextProvider() {
        // Callers that outlive a request can hold this supplier and get the context of whichever
        // request is current when they call it.
        return () -> defaultPssResourceContext();
    }

    @Bean
    @RequestScope
    AuditSession auditSession() {
        // The visit may be null, and then the audit entry user is passed as null.
        PssVisit visit = pssVisit();
        return AuditSession.from(visit == null ? null : visit.getAuditEntryUser(), httpServletRequest());

    }

    // Current request, from the thread's request attributes.
    private HttpServletRequest httpServletRequest() {
        // The cast assumes the attributes were bound by servlet request handling.
        ServletRequestAttributes attr = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        return attr.getRequest();
    }

    private HttpServletResponse httpServletResponse() {
        ServletRequestAttributes attr = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        return attr.getResponse();
    }
}
