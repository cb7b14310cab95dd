/*
 * Wraps one CXF WebClient for JSON calls to a web API. The constructors set the transport, the
 * timeouts and optional Basic or Digest credentials; waitForServerReady polls a status endpoint,
 * initPublicSession obtains cookies and a CSRF token, and the get, post, put and delete methods
 * send requests. Every request rewrites the path, query or content type on that one client and
 * relies on headers set by earlier calls, so state carries from one call to the next and calls on
 * one instance should not overlap. Failures are logged at trace level with decoded response
 * details and then rethrown.
 */
package com.albenex.pss.user.importer.tool.web.client;

import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.model.CsrfTokenAdto;
import com.albenex.pss.user.importer.tool.web.client.reference.ApiUrls;

import com.albenex.pss.user.importer.tool.web.client.util.HttpCookies;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.cxf.BusFactory;
import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.ConduitInitiatorManager;
import org.apache.cxf.transport.http.HTTPTransportFactory;
import org.eclipse.jetty.http.HttpCookie;

public class HttpClientWrapper {

	private static final Log LOG = Log.makeLog();
	private static final String CSRF_KEY = "X-Pss-Csrf-Token";
	private WebClient client;

	public HttpClientWrapper(String url, int timeoutSecs) {
		setupClientConnection(url, timeoutSecs);
	}

	/**
	 * Digest auth is set on the conduit. Otherwise a Basic header is sent only when both key and
	 * secret are non-empty; for example, key "k" and secret "s" give "Basic " followed by the
	 * Base64 of "k:s". The sessionless header names whichever scheme was chosen.
	 */
	public HttpClientWrapper(String url, int timeoutSecs, String apiKey, String apiSecret, boolean sessionlessAuth, boolean useDigestAuth) {
		setupClientConnection(url, timeoutSecs);

		if (useDigestAuth) {
			AuthorizationPolicy authPolicy = new AuthorizationPolicy();
			authPolicy.setAuthorizationType("Digest");
			authPolicy.setUserName(apiKey);
			authPolicy.setPassword(apiSecret);
			WebClient.getConfig(client).getHttpConduit().setAuthorization(authPolicy);
		}
		else {
			if (apiKey.isEmpty() || apiSecret.isEmpty()) {
				// no authentication
			}
			else {
				String basicCredentials = Base64.getEncoder()
						.encodeToString((apiKey + ":" + apiSecret)
								.getBytes(StandardCharsets.UTF_8));
				client.header("Authorization", "Basic " + basicCredentials);
			}
		}
		
		if (sessionlessAuth) {
			client.header("X-Sessionless-Auth", useDigestAuth ? "Digest" : "Basic");
		}
	}

	private void setupClientConnection(String url, int timeoutSecs) {
		List<Object> providers = new ArrayList<>();
		providers.add(new GsonJsonProvider());

		// Register the HTTP conduit before creating the client
		setupCxfConduit();
		this.client = WebClient.create(url, providers);

		// Suppress CXF's own fault logging.
		WebClient.getConfig(this.client)
			.getBus()
			.getProperties()
			.put("org.apache.cxf.logging.FaultListener", new CustomFaultListener());

		client.type(MediaType.APPLICATION_JSON_TYPE);
		client.accept(MediaType.APPLICATION_JSON_TYPE);

		// With chunking off, request bodies are sent with a fixed length instead of in chunks.
		WebClient.getConfig(client).getHttpConduit().getClient().setAllowChunking(false);

		// Seconds become milliseconds for both timeouts, so 30 becomes 30000. The long literal
		// keeps the product from overflowing int.
		WebClient.getConfig(client).setSynchronousTimeout(timeoutSecs * 1000L);
		WebClient.getConfig(client).getHttpConduit().getClient().setReceiveTimeout(timeoutSecs * 1000L);
	}

	private void setupCxfConduit() {
		ConduitInitiatorManager conduitMgr = BusFactory.getDefaultBus().getExtension(ConduitInitiatorManager.class);
		conduitMgr.registerConduitInitiator("http://cxf.apache.org/transports/http", new HTTPTransportFactory());
	}

	/**
	 * Polls the public status endpoint about once a second for 20 seconds. Any exception or any
	 * status outside 200 to 299 counts as not ready and is retried, and once the deadline has
	 * passed the next failure raises an IOException. The client's path stays on the status URL
	 * afterwards.
	 */
	public void waitForServerReady() throws IOException {
		Date timeout = new Date(System.currentTimeMillis() + 20 * 1000);
		client.replacePath(ApiUrls.getPublicStatusUrl());
		while (true) {
			try {
				client.get();
				if (client.getResponse().getStatus() < 200 || client.getResponse().getStatus() > 299) {
					throw new IOException("Unexpected response from Public Status resource: " + client.getResponse().getStatus());
				}
				break;
			} catch (Exception e) {
				if (new Date().after(timeout)) {
					LOG.trace(e, e.getMessage());
					throw new IOException("Server failed to start within 20 seconds");
				}
				LOG.trace(e.getMessage());
				LOG.warn("Cannot communicate with the server. Trying again...");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
				}
			}
		}
	}

	/**
	 * Installs cookies from the client's last response. A csrfToken cookie replaces any earlier
	 * CSRF header value, while every other cookie is added as a further Cookie header without
	 * removing earlier ones.
	 */
	private void getNewCookies(WebClient client) {
		Map<String, HttpCookie> newCookies = HttpCookies.getCookies(client.getResponse());
		for (HttpCookie cookie : newCookies.values()) {
			LOG.trace("Installing cookie " + cookie.getName());
			if (cookie.getName().equals("csrfToken")) {
				if (client.getHeaders().get(CSRF_KEY) != null) {
					client.getHeaders().get(CSRF_KEY).clear();
				}
				client.header(CSRF_KEY, cookie.getValue());
			} else {
				client.header("Cookie", HttpCookies.asString(cookie));
			}
		}
	}

	/**
	 * A 404 is treated as no public session being offered and leaves the client untouched, while
	 * any other status outside 200 to 299 throws. On success the cookies are installed first, and
	 * then the token from the body, when present, replaces the CSRF header taken from a cookie.
	 */
	public void initPublicSession() {
		client.replacePath(ApiUrls.getInitPublicSessionUrl());
		Response responseInitial = client.get();
		if (responseInitial.getStatus() < 200 || responseInitial.getStatus() > 299) {
			if (responseInitial.getStatus() != 404) {
				throw new WebApplicationException(responseInitial);
			}
		} else {
			if (responseInitial.getStatus() != 404) {
				getNewCookies(client);
				// Use the CSRF token from the response body
				CsrfTokenAdto csrfTokenAdto = responseInitial.readEntity(CsrfTokenAdto.class);
				if (csrfTokenAdto.csrfToken != null) {
					client.replaceHeader(CSRF_KEY, csrfTokenAdto.csrfToken);
				}
			}
		}
	}
	
	public <T> T get(String path, Class<T> responseClass) {
		return get(path, "", responseClass);
	}

	public <T> T get(String path, String query, Class<T> responseClass) {
		// The query text appears in trace messages only when it is not blank.
		String queryParamMessage = StringsUtil.isNullOrWhiteSpace(query) ? "" : " with params: " + query;
		try {
			LOG.trace("Sending GET '" + path + "'" + queryParamMessage + " ...");
			client.replacePath(path);
			client.replaceQuery(query);
			return client.get(responseClass);
		} catch (Throwable t) {
			LOG.trace(t, "GET '" + path + "'" + queryParamMessage + " error: " + decodeError(t));
			throw t;
		}
	}

	public void post(String path, Object body) {
		try {
			setClientType(body);
			// Returns the client to its base address before the path is replaced.
			client.back(true);
			client.replacePath(path);
			client.post(body);
			// Cookies are installed before the status check, so even an error response can update
			// the cookies and CSRF header used by later calls.
			getNewCookies(client);
			if (client.getResponse().getStatus() < 200 || client.getResponse().getStatus() > 299) {
				throw new WebApplicationException(client.getResponse());
			}
			LOG.trace("POST gets response " + client.getResponse().getStatus());
		} catch (Throwable t) {
			LOG.trace(t, "POST '" + path + "' error: " + decodeError(t));
			throw t;
		}
	}

	public <T> T post(String path, Object body, Class<T> responseClass) {
		try {
			setClientType(body);
			client.replacePath(path);
			T result = client.post(body, responseClass);
			getNewCookies(client);
			if (client.getResponse().getStatus() < 200 || client.getResponse().getStatus() > 299) {
				throw new WebApplicationException(client.getResponse());
			}
			LOG.trace("POST gets response " + client.getResponse().getStatus());
			return result;
		} catch (Throwable t) {
			LOG.trace(t, "POST '" + path + "' error: " + decodeError(t));
			throw t;
		}
	}

	public void delete(String path) {
		try {
			// Passing null selects the JSON content type. Unlike post and put, delete does not
			// read cookies from the response.
			setClientType(null);
			client.replacePath(path);
			client.delete();
			if (client.getResponse().getStatus() < 200 || client.getResponse().getStatus() > 299) {
				throw new WebApplicationException(client.getResponse());
			}
			LOG.trace("DELETE gets response " + client.getResponse().getStatus());
		} catch (Exception e) {
			LOG.trace("DELETE '" + path + "' error: " + e.getMessage());
			throw e;
		}
	}

	protected void put(String path, Object body) {
		try {
			setClientType(body);
			client.replacePath(path);
			client.put(body);
			getNewCookies(client);
			if (client.getResponse().getStatus() < 200 || client.getResponse().getStatus() > 299) {
				throw new WebApplicationException(client.getResponse());
			}
			LOG.trace("PUT gets response " + client.getResponse().getStatus());
		} catch (Exception e) {
			// The error is decoded from the exception's own response, if it carries one.
			LOG.trace("PUT '" + path + "' error: " + decodeError(e));
			throw e;
		}
	}

	/**
	 * Chooses the request content type from the body. A File whose name ends in .xml in any case,
	 * such as "users.XML", goes as application/xml, any other File goes as
	 * application/octet-stream, and everything else, null included, goes as JSON.
	 */
	private void setClientType(Object body) {
		if (body instanceof File) {
			if (((File) body).getName().toLowerCase().endsWith(".xml")) {
				client.type("application/xml");
			} else {
				client.type("application/octet-stream");
			}
		} else {
			client.type(MediaType.APPLICATION_JSON_TYPE);
		}
	}

	/**
	 * Turns a WebApplicationException into lines giving its class, its message if not empty, the
	 * status, the content type and the body text, or "No response" when it carries none. Other
	 * throwables give their toString. Reading the body consumes the response entity, and a failure
	 * there is reported as "Cannot decode" instead of being thrown.
	 */
	private String decodeError(Throwable e) {
		if (e instanceof WebApplicationException) {
			WebApplicationException wae = (WebApplicationException) e;
			StringBuilder message = new StringBuilder();
			message.append("\n");
			message.append(e.getClass());
			message.append("\n");
			if (wae.getMessage() != null && !"".equals(wae.getMessage())) {
				message.append(wae.getMessage());
				message.append("\n");
			}
			Response response = wae.getResponse();
			if (response != null) {
				message.append("Status: ").append(response.getStatus());
				message.append("\n");
				message.append("Content-type: ").append(response.getMediaType());
				message.append("\n");

				try {
					message.append(response.readEntity(String.class));
					message.append("\n");
				} catch (Throwable x) {
					message.append("Cannot decode: ").append(x);
				}
			} else {
				message.append("No response");
			}
			return message.toString();
		} else {
			return e.toString();
		}
	}
}
