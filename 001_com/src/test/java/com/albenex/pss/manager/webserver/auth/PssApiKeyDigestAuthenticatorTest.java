/*
 * Runs API-key digest logins against mocked Logic, a mocked servlet context, and a PssDatabase
 * built by reflection around a DAO provider that serves only a mocked audit-user DAO. login()
 * sends a mocked POST through whichever authenticator PssApiKeyAuthenticator.getAuthenticator
 * picks. challenge() asserts the 401 and returns its header, and answer() has Jetty's
 * DigestAuthentication build the Authorization header from that challenge. Every login in a test
 * goes through the one authenticator set up in setUp, so a replayed header meets nonce state left
 * by the earlier login.
 */
package com.albenex.pss.manager.webserver.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.db.dao.AuditUserDao;
import com.albenex.pss.manager.db.dao.DaoProvider;
import com.albenex.pss.manager.hibernate.BaseDAO;
import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.hibernate.HibernateContext;
import com.albenex.pss.manager.hibernate.HibernateThreadContext.ThreadContextMode;
import com.albenex.pss.manager.hibernate.Proxool;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.ApiKeyRole;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.vds.WebServerController.LoginResult;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Constructor;
import java.net.URI;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Authentication;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.DigestAuthentication;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.AttributesMap;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * API-key digest login as the REST API runs it: the authenticator that the web server registers
 * is picked for a Digest header, and checks the answer that Jetty's digest client (which the
 * importer uses) computes from its challenge. Logic and the database are mocks.
 */
class PssApiKeyDigestAuthenticatorTest {

    private static final String KEY = "importer-key";
    private static final String SECRET = "s3cret";

    private final ServletContext servletContext = mock(ServletContext.class);
    private final AuditUser auditUser = mock(AuditUser.class);

    @BeforeEach
    void setUp() throws Exception {
        AuditUserDao auditUsers = mock(AuditUserDao.class);
        DaoProvider daos = new DaoProvider() {
            @Override
            public <T extends BaseDAO> T createDao(Class<T> daoClass) {
                // Only AuditUserDao is served, as the mock cast to the requested type; any other
                // DAO class gets null.
                return daoClass == AuditUserDao.class ? daoClass.cast(auditUsers) : null;
            }
        };
        // A database object with only the audit users' DAO; its class builds its SQL for a type
        DatabaseType.setDatabaseType(DatabaseType.POSTGRES);
        // The constructor is reached by reflection with setAccessible and given a null pool, a
        // null Hibernate context, the DAO provider and false.
        Constructor<PssDatabase> database = PssDatabase.class.getDeclaredConstructor(Proxool.class, HibernateContext.class,
                DaoProvider.class, boolean.class);
        database.setAccessible(true);
        PssDatabase db = database.newInstance(null, null, daos, false);
        // Deep stubs let the chain logic.deviceLogic().findApiKeyByKey be stubbed in one call.
        Logic logic = mock(Logic.class, RETURNS_DEEP_STUBS);
        // The thread context is a mock that still runs its real constructor with db, so whatever
        // that constructor builds from the database is in place.
        when(logic.getContext()).thenReturn(mock(PssHibernateThreadContext.class,
                withSettings().useConstructor(db, ThreadContextMode.REGULAR, false)));
        ApiKey key = new ApiKey("importer", ApiKeyRole.SUPER_AGENT, null, KEY, SECRET, true);
        when(logic.deviceLogic().findApiKeyByKey(KEY)).thenReturn(key);
        when(auditUsers.findOrCreateForApiKey(key)).thenReturn(auditUser);
        // The realm "API Login" is the same one answer() hands to DigestAuthentication.
        PssApiKeyAuthenticator digest = new PssApiKeyDigestAuthenticator("API Login", logic);
        // login() reaches the authenticator only through this context attribute.
        when(servletContext.getAttribute("PssResource-DigestAuthenticator")).thenReturn(digest);
    }

    /**
     * Each login is a POST from a fixed address on a WEB connector; only the Authorization header
     * changes from call to call.
     */
    private LoginResult login(String authorization) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getHeader("Authorization")).thenReturn(authorization);
        when(request.getMethod()).thenReturn("POST");
        when(request.getRemoteAddr()).thenReturn("10.0.0.9");
        when(request.getAttribute("CONNECTOR_PURPOSE")).thenReturn(EnumSet.of(WebServerConfig.AddressFunction.WEB));
        // The login endpoint asks for the digest authenticator whether or not a header came
        return PssApiKeyAuthenticator.getAuthenticator(servletContext, request, authorization == null)
                .authenticate(request, null, null);
    }

    /**
     * The header returned here is the Digest challenge that answer() parses.
     */
    private static String challenge(LoginResult result) {
        assertEquals(401, result.getAuthenticationResponse().getStatus());
        return result.getAuthenticationResponse().getHeaderString("WWW-Authenticate");
    }

    /** The Authorization header that Jetty's client answers the challenge with. */
    private static String answer(String challenge, String secret) throws Exception {
        Map<String, String> params = new HashMap<>();
        // The pattern reads name=value pairs after the word Digest, with or without quotes; a
        // value runs up to the next quote or comma, so realm="API Login" gives realm -> API Login.
        Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(challenge.substring("Digest".length()));
        while (m.find()) {
            params.put(m.group(1), m.group(2));
        }
        // This request only carries the computed header and is never sent.
        Request request = new HttpClient().newRequest("http://localhost/api/account/auth").method(HttpMethod.POST);
        // DigestAuthentication uses the key as the user name and the given secret, and computes
        // the answer for this POST from the parsed challenge; apply() then writes the
        // Authorization header.
        new DigestAuthentication(URI.create("http://localhost/api"), "API Login", KEY, secret)
                .authenticate(request, mock(ContentResponse.class),
                        new Authentication.HeaderInfo(HttpHeader.AUTHORIZATION, "Digest", params), new AttributesMap())
                .apply(request);
        return request.getHeaders().get(HttpHeader.AUTHORIZATION);
    }

    @Test
    void theKeysSecretLogsInOnceWhileAWrongSecretOrAReplayIsChallengedAgain() throws Exception {
        // The first login has no header and is challenged; the answer to that challenge is the
        // good header.
        String good = answer(challenge(login(null)), SECRET);
        LoginResult result = login(good);
        assertTrue(result.isSucceed());
        // The audit user in the result is the one the mocked DAO returns for the key.
        assertSame(auditUser, result.getAuthResult().getAuditUser());

        // The same header again: its nonce count is used up
        assertTrue(challenge(login(good)).contains("stale=true"));

        // A fresh challenge answered with a wrong secret fails, and its new challenge carries no
        // stale flag, unlike the replay above.
        LoginResult wrong = login(answer(challenge(login(null)), "guess"));
        assertFalse(wrong.isSucceed());
        assertFalse(challenge(wrong).contains("stale"));
    }
}
