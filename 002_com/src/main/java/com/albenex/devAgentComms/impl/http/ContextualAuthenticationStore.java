/*
 * Serves as the client-wide authentication store while credentials stay in each request's context.
 * A lookup can't see the request, so findAuthentication and findAuthenticationResult return
 * proxies that look up the real values later, in the authStore of the HttpClientContext attached
 * to the request given to authenticate or apply. Results from authenticate are wrapped in
 * ResultProxy, which records the store they came from, so they can be added to or removed from
 * that same store. Adding, removing or clearing Authentication objects here throws.
 */
package com.albenex.devAgentComms.impl.http;

import java.net.URI;

import org.eclipse.jetty.client.api.Authentication;
import org.eclipse.jetty.client.api.AuthenticationStore;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.util.Attributes;

public class ContextualAuthenticationStore implements AuthenticationStore {

    @Override
    public void addAuthentication(Authentication authentication) {
        throw new UnsupportedOperationException("Must add authentication via ContextHttpClient");
    }

    @Override
    public void removeAuthentication(Authentication authentication) {
        throw new UnsupportedOperationException("Must remove authentication via ContextHttpClient");
    }

    @Override
    public void clearAuthentications() {
        throw new UnsupportedOperationException("Must clear authentication via ContextHttpClient");
    }

    /**
     * Always returns a proxy, never null, even when no context has credentials for this type, URI
     * and realm; that is only settled in authenticate.
     */
    @Override
    public Authentication findAuthentication(String type, URI uri, String realm) {
        return new DeferredAuthenticationProxy(type, uri, realm);
    }

    @Override
    public void addAuthenticationResult(Authentication.Result result) {
        // Only ResultProxy instances, as returned by DeferredAuthenticationProxy.authenticate, are
        // expected here; any other Result type makes this cast throw ClassCastException.
        ResultProxy vr = (ResultProxy)result;
        vr.actualStore.addAuthenticationResult(vr.actualResult);
    }

    @Override
    public void removeAuthenticationResult(Authentication.Result result) {
        ResultProxy vr = (ResultProxy)result;
        vr.actualStore.removeAuthenticationResult(vr.actualResult);
    }

    /**
     * Has no effect, because stored results live in each context's authStore and not here.
     */
    @Override
    public void clearAuthenticationResults() {
    }

    @Override
    public Authentication.Result findAuthenticationResult(URI uri) {
        return new DeferredResultProxy(uri);
    }

    private class DeferredAuthenticationProxy implements Authentication {
        private String type;
        private URI uri;
        private String realm;

        private DeferredAuthenticationProxy(String type, URI uri, String realm) {
            this.type = type;
            this.uri = uri;
            this.realm = realm;
        }

        @Override
        public boolean matches(String type, URI uri, String realm) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Result authenticate(Request request, ContentResponse response, HeaderInfo headerInfo, Attributes context) {
            // The context comes from the request's attributes; with no context, no matching
            // Authentication, or no result from it, null is returned.
            HttpClientContext vcontext = HttpClientContext.getContext(request);
            if (vcontext != null)
            {
                Authentication auth = vcontext.authStore.findAuthentication(type, uri, realm);
                if (auth != null) {
                    Result realResult = auth.authenticate(request, response, headerInfo, context);
                    if (realResult != null) {
                        // Wrapping records vcontext.authStore, so a later addAuthenticationResult
                        // stores the real result in this same context.
                        return new ResultProxy(vcontext.authStore, realResult);
                    }
                }
            }
            return null;
        }
    }

    private class DeferredResultProxy implements Authentication.Result {
        private final URI uri;

        private DeferredResultProxy(URI uri) {
            this.uri = uri;
        }

        @Override
        public URI getURI() {
            return uri;
        }

        @Override
        public void apply(Request request) {
            HttpClientContext vcontext = HttpClientContext.getContext(request);
            if (vcontext != null)
            {
                // The lookup happens at apply time, so a result added to the context after this
                // proxy was made is still used; if none is found the request is left unchanged.
                Authentication.Result realResult = vcontext.authStore.findAuthenticationResult(uri);
                if (realResult != null) {
                    realResult.apply(request);
                }
            }
        }
    }

    /**
     * Pairs a real result with the store it is added to or removed from; getURI and apply pass
     * straight through to the real result.
     */
    private class ResultProxy implements Authentication.Result {
        public final AuthenticationStore actualStore;
        public final Authentication.Result actualResult;

        private ResultProxy(AuthenticationStore actualStore, Authentication.Result actualResult) {
            this.actualStore = actualStore;
            this.actualResult = actualResult;
        }

        @Override
        public URI getURI() {
            return actualResult.getURI();
        }

        @Override
        public void apply(Request request) {
            actualResult.apply(request);
        }
    }
}
