/*
 * Authentication store installed on the shared client that holds no credentials itself and defers
 * each lookup to the HttpClientContext attached to the request in progress. findAuthentication and
 * findAuthenticationResult return proxies that carry only the lookup keys. When Jetty later calls
 * authenticate or apply, the proxy reads the context from the request and forwards the call to
 * that context's own store. Results produced by a context store are wrapped in ResultProxy, so
 * adding or removing them reaches the store they came from.
 */
package com.albenex.pss.manager.webserver.testclient;

import java.net.URI;

import org.eclipse.jetty.client.api.Authentication;
import org.eclipse.jetty.client.api.Authentication.Result;
import org.eclipse.jetty.client.api.AuthenticationStore;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.util.Attributes;

public class ContextualAuthenticationStore implements AuthenticationStore {

	/**
	 * Credentials belong to each context's authStore, so adding, removing or clearing them on this
	 * shared store throws UnsupportedOperationException.
	 */
	@Override public void addAuthentication(Authentication authentication) { throw new UnsupportedOperationException("Must add authentication via ContextHttpClient"); }
	public void removeAuthentication(Authentication authentication) { throw new UnsupportedOperationException("Must remove authentication via ContextHttpClient"); }
	@Override public void clearAuthentications() { throw new UnsupportedOperationException("Must clear authentication via ContextHttpClient"); }

	/**
	 * A proxy is returned for every lookup, even when no context holds a matching authentication;
	 * the actual match is resolved later in authenticate.
	 */
	@Override public Authentication findAuthentication(String type, URI uri, String realm) {
		return new DeferredAuthenticationProxy(type, uri, realm);
	}

	@Override
	public void addAuthenticationResult(Result result) {
		// Only ResultProxy instances are accepted; a result of any other type fails this cast with
		// ClassCastException.
		ResultProxy vr = (ResultProxy) result;
		vr.actualStore.addAuthenticationResult(vr.actualResult);
	}

	@Override
	public void removeAuthenticationResult(Result result) {
		ResultProxy vr = (ResultProxy) result;
		vr.actualStore.removeAuthenticationResult(vr.actualResult);
	}

	/**
	 * Results live in each context's store, which cannot be reached here without a request, so
	 * clearing does nothing.
	 */
	@Override
	public void clearAuthenticationResults() {
		// Nothing we can do
	}

	@Override
	public Result findAuthenticationResult(URI uri) {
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

		public boolean matches(String type, URI uri, String realm) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public Result authenticate(Request request, ContentResponse response, HeaderInfo headerInfo, Attributes context) {
			// Returns null when the request has no context, the context has no matching
			// authentication, or that authentication produces no result.
			HttpClientContext vcontext = HttpClientContext.getContext(request);
			if (vcontext != null) {
				Authentication auth = vcontext.authStore.findAuthentication(type, uri, realm);
				if (auth != null) {
					Result realResult = auth.authenticate(request, response, headerInfo, context);
					if (realResult != null) {
						// The wrapper remembers the owning context store, so
						// addAuthenticationResult later stores the result there.
						return new ResultProxy(vcontext.authStore, realResult);
					}
				}
			}
			return null;
		}
	}

	/**
	 * Stands in for a cached result by URI; apply looks up the real result in the request's
	 * context and does nothing if none is found.
	 */
	private class DeferredResultProxy implements Result {
		private final URI uri;

		private DeferredResultProxy(URI uri) {
			this.uri = uri;
		}

		@Override public URI getURI() { return uri; }

		@Override public void apply(Request request) {
			HttpClientContext vcontext = HttpClientContext.getContext(request);
			if (vcontext != null) {
				Result realResult = vcontext.authStore.findAuthenticationResult(uri);
				if (realResult != null) {
					realResult.apply(request);
				}
			}
		}
	}

	private class ResultProxy implements Result {
		public final AuthenticationStore actualStore;
		public final Result actualResult;

		private ResultProxy(AuthenticationStore actualStore, Result actualResult) {
			this.actualStore = actualStore;
			this.actualResult = actualResult;
		}

		@Override public URI getURI() { return actualResult.getURI(); }
		@Override public void apply(Request request) { actualResult.apply(request); }
	}
}
