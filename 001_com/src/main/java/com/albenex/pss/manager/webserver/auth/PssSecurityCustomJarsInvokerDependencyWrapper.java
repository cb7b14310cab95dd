/*
 * Thin instance methods that forward to the static visit lookups, the DAO statement-timeout and
 * API-audit thread-locals, and the API-key authenticator factory, so a test can replace them with
 * a subclass or mock.
 */
package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.manager.db.dao.AuditEntryDao;
import com.albenex.pss.manager.hibernate.DAO;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

/**
 * Class intended to contain all static and DI based calls which otherwise prevent unit testing
 * of the primary {@link PssSecurityCustomJaxrsInvoker} class
 */
class PssSecurityCustomJarsInvokerDependencyWrapper
{
    @SuppressWarnings("static-method")
    VdsVisit vdsVisitGet(HttpServletRequest req)
    {
        return VdsVisit.get(req);
    }

    @SuppressWarnings("static-method")
    PssVisit pssVisitGet(HttpServletRequest req, boolean validateVisit, boolean verboseLogging)
    {
        return PssVisit.get(req, validateVisit, verboseLogging);
    }

    /**
     * The timeout is set on a thread-local, so it affects only the calling thread.
     */
    @SuppressWarnings("static-method")
    void daoSetThreadLocalStatementTimeoutSecs(Integer statementTimeoutSecs)
    {
        DAO.setThreadLocalStatementTimeoutSecs(statementTimeoutSecs);
    }

    /**
     * Paired with auditEntryGetThreadLocalApiAudit; both read or write the same per-thread audit
     * flag.
     */
    @SuppressWarnings("static-method")
    void auditEntrySetThreadLocalApiAudit(Boolean hasAudited)
    {
        AuditEntryDao.setThreadLocalApiAudit(hasAudited);
    }

    @SuppressWarnings("static-method")
    boolean auditEntryGetThreadLocalApiAudit()
    {
        return AuditEntryDao.getThreadLocalApiAudit();
    }

    /**
     * Passes forceDigestAuth straight through; the choice of authenticator is made entirely by
     * PssApiKeyAuthenticator.getAuthenticator.
     */
    @SuppressWarnings("static-method")
    PssApiKeyAuthenticator getPssApiKeyAuthenticator(ServletContext servletContext, HttpServletRequest request, boolean forceDigestAuth)
    {
        return PssApiKeyAuthenticator.getAuthenticator(servletContext, request, forceDigestAuth);
    }
}
