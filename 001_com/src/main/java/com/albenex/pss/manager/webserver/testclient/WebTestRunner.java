/*
 * Base for web load-test scenarios: each pass builds a JSON REST client for the API and a Jetty
 * HttpClient for media, logs in, runs the subclass's run, and then tears both clients down. The
 * API helpers share one WebClient. They replace its path, turn any status outside 200–299 into a
 * WebApplicationException, and copy response cookies back into the client so later calls carry the
 * session and CSRF header. mediaGet blocks until an asynchronous GET finishes and returns how many
 * body bytes arrived. Clients and cookies are per-instance state, so each concurrent user needs
 * its own instance from makeClone.
 */
package com.albenex.pss.manager.webserver.testclient;

import com.albenex.pss.manager.webserver.api.GsonJsonProvider;
import com.albenex.pss.manager.webserver.api.dto.LoginRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.LoginResponseAdto;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.GenericType;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.NewCookie;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.cxf.jaxrs.client.WebClient;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpClientTransport;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.http.HttpClientTransportOverHTTP;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public abstract class WebTestRunner {
	protected final static Log LOG = Log.makeLog();
	/**
	 * Gives the media connector a single selector thread.
	 */
	private static final int MAX_SELECTORS = 1;
	
	private String server;
	private String user;
	private String password;
	
	/**
	 * Must be called before runWithSetup, because createClients and login read these fields.
	 */
	public void setup(String server, String user, String password) {
		this.server = server;
		this.user = user;
		this.password = password;
		
	}
	
	/**
	 * createClients, login and run go in that order; any Throwable is logged and followed by a
	 * five-second pause, and cleanup always runs, so no failure reaches the caller.
	 */
	public void runWithSetup() {
		try {
			//	Set up the client.
			createClients();
			login();
		
			//	Run
			run();
			LOG.info("Finished run");
		} catch (Throwable t) {
			LOG.error(t, "Fatal error in test runner");
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
		} finally {
			try {
				cleanup();
			} catch (Throwable t) {
				LOG.error(t, "Fatal error during cleanup");
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}
			}
		}
	}
	
	WebClient apiClient;
	HttpClient mediaClient;
	private final Map<String, Cookie> apiCookies = new LinkedHashMap<>();
	
	protected void createClients() throws Throwable {
		apiClient = WebClient.create("http://" + server, CollectionUtil.<Object>list(new GsonJsonProvider()));
		// API calls are given a 15000 ms synchronous timeout.
		WebClient.getConfig(apiClient).setSynchronousTimeout(15000);
		apiClient.type(MediaType.APPLICATION_JSON_TYPE);
		apiClient.accept(MediaType.APPLICATION_JSON_TYPE);
		
		//	Create client, using the specified number of selectors.
        ClientConnector clientConnector = new ClientConnector();
        clientConnector.setSelectors(MAX_SELECTORS);
        HttpClientTransport transport = new HttpClientTransportOverHTTP(clientConnector);
        mediaClient = new HttpClient(transport);
        
        // The pool is started here and given to the client, which then allows up to 4 threads and
        // 2 connections per destination.
        QueuedThreadPool threadPool = new QueuedThreadPool();
        threadPool.setMaxThreads(4);
        threadPool.setName("MediaClient");
        threadPool.start();
        mediaClient.setExecutor(threadPool);
        
        mediaClient.setMaxConnectionsPerDestination(2);
        mediaClient.start();
	}
	
	protected void login() throws Throwable {
		LoginRequestAdto request = new LoginRequestAdto();
		request.userName = user;
		request.password = password;
		// A response with success false throws, so run is skipped; a successful post installs the
		// session cookies for the calls that follow.
		LoginResponseAdto response = apiPost("/api/account/login", request, LoginResponseAdto.class);
		if (!response.success) {
			throw new Exception("Login failed for user " + user);
		}
	}
	
	protected abstract void run() throws Throwable;
	
	/**
	 * Each step checks for null, so cleanup also works after a partial createClients; clearing
	 * apiCookies means the next pass starts a fresh session.
	 */
	protected void cleanup() {
		if (apiClient != null) {
			apiClient.close();
		}
		apiClient = null;
		apiCookies.clear();
		
		if (mediaClient != null) {
			try {
				mediaClient.stop();
			} catch (Exception e) {
				LOG.error(e, "Error stopping media client");
			}
			// The thread pool was created by createClients, so it is stopped here as well before
			// the client is destroyed.
			if (mediaClient.getExecutor() instanceof QueuedThreadPool) {
				try {
					((QueuedThreadPool)mediaClient.getExecutor()).stop();
				} catch (Exception e) {
					LOG.error(e, "Error stopping media client thread pool");
				}
			}
			mediaClient.destroy();
		}
		mediaClient = null;
	}
	
	public abstract WebTestRunner makeClone();
	
	//	Get from API
	protected <T> T apiGet(String path, Class<T> responseClass) throws Throwable {
        try {
	        LOG.error("A GET %s", path);
			// The same WebClient serves every call, so the path is replaced and any query from an
			// earlier call is cleared.
			apiClient.replacePath(path);
			apiClient.replaceQuery("");
			T result = apiClient.get(responseClass);
			installCookies();
			
			return result;
        } catch (Throwable t) {
        	LOG.error("A GET %s error: %s", path, decodeApiError(t));
 			throw t;
        }
	}
	
	//	Get from API
	protected <T> T apiGet(String path, GenericType<T> responseClass) throws Throwable {
        try {
	        LOG.error("A GET %s", path);
			apiClient.replacePath(path);
			apiClient.replaceQuery("");
			T result = apiClient.get(responseClass);
			installCookies();
			
			return result;
        } catch (Throwable t) {
        	LOG.error("A GET %s error: %s", path, decodeApiError(t));
 			throw t;
        }
	}
	
	//	Get from API with query
	protected <T> T apiGet(String path, String query, GenericType<T> responseClass) throws Throwable {
        try {
	        LOG.error("A GET %s?%s", path, query);
			apiClient.replacePath(path);
			// Here the query replaces any earlier one, so "page=2" gives path?page=2.
			apiClient.replaceQuery(query);
			T result = apiClient.get(responseClass);
			installCookies();
			
			return result;
        } catch (Throwable t) {
        	LOG.error("A GET %s error: %s", path, decodeApiError(t));
 			throw t;
        }
	}
	
	//	Get from API with query
	protected <T> T apiGet(String path, String query, Class<T> responseClass) throws Throwable {
        try {
	        LOG.error("A GET %s?%s", path, query);
			apiClient.replacePath(path);
			apiClient.replaceQuery(query);
			T result = apiClient.get(responseClass);
			installCookies();
			
			return result;
        } catch (Throwable t) {
        	LOG.error("A GET %s?%s error: %s", path, query, decodeApiError(t));
 			throw t;
        }
	}
	
	protected void apiPost(String path) throws Throwable {
		// Posts with a null body.
		apiPost(path, null);
	}
	
	protected void apiPost(String path, Object body) throws Throwable {
        try {
	        LOG.error("A POST %s", path);
	        
			apiClient.replacePath(path);
			apiClient.post(body);
			// The status is checked so any response outside 200–299, such as 302 or 401, becomes a
			// WebApplicationException that carries the response for decodeApiError.
			if (apiClient.getResponse().getStatus() < 200 || apiClient.getResponse().getStatus() > 299) {
				throw new WebApplicationException(apiClient.getResponse());
			}
			LOG.info("A POST gets response %s", apiClient.getResponse().getStatus());
			
			installCookies();
        } catch (Throwable t) {
        	LOG.error("A POST %s error: %s", path, decodeApiError(t));
 			throw t;
        }
	}
	
	protected <T> T apiPost(String path, Object body, Class<T> responseClass) throws Throwable {
        try {
	        LOG.error("A POST %s", path);
	        
			apiClient.replacePath(path);
			// Same status rule as the body-only post, but the decoded entity is returned when the
			// status is 2xx.
			T result = apiClient.post(body, responseClass);
			if (apiClient.getResponse().getStatus() < 200 || apiClient.getResponse().getStatus() > 299) {
				throw new WebApplicationException(apiClient.getResponse());
			}
			
			LOG.info("A POST gets response %s", apiClient.getResponse().getStatus());
			
			installCookies();
			
			return result;
        } catch (Throwable t) {
        	LOG.error("A POST %s error: %s", path, decodeApiError(t));
 			throw t;
        }
	}
	
	protected void apiPut(String path, Object body) throws Throwable {
        try {
	        LOG.error("A PUT %s", path);
	        
			apiClient.replacePath(path);
			apiClient.put(body);
			if (apiClient.getResponse().getStatus() < 200 || apiClient.getResponse().getStatus() > 299) {
				throw new WebApplicationException(apiClient.getResponse());
			}
			LOG.info("PUT gets response %s", apiClient.getResponse().getStatus());
			
			installCookies();
        } catch (Throwable t) {
        	LOG.error("A PUT %s error: %s", path, decodeApiError(t));
 			throw t;
        }
	}
	
	//	Get from MEDIA
	protected long mediaGet(String url, String accepts, String query) throws Throwable {
		//	Do an async GET, collecting the content length as we go...
		Object lock = new Object();
		// One-element arrays act as mutable holders that the anonymous listeners can update; each
		// content chunk adds its remaining byte count.
		long contentLength[] = new long[1];
		Result result[] = new Result[1];

        // The lock is held from before send until wait releases it, so onComplete cannot store the
        // result and notify before this thread is waiting.
        synchronized (lock) {
			if (!StringUtil.isEmpty(query)) {
				url += "?" + query;
			}
			LOG.error("M GET %s", url);
			
			final Request r = mediaClient.newRequest(url)
				.timeout(30, TimeUnit.SECONDS)
				.onResponseContent(new Response.ContentListener() {
					@Override
					public void onContent(Response response, ByteBuffer content) {
						contentLength[0] += content.remaining();
					}
				})
				.method(HttpMethod.GET)
			;
			
			r.scheme("http");
			
			if (accepts != null) {
				r.accept(accepts);
			}
			
			StopWatch stopWatch = new StopWatch();
			stopWatch.start();
			
			r.send(new Response.CompleteListener() {
				@Override
				public void onComplete(Result r) {
					synchronized (lock) {
						result[0] = r;
						lock.notifyAll();
					}
				}
			});
			
			// wait releases the lock and returns once onComplete has stored the result under the
			// same lock.
			lock.wait();
			stopWatch.stop();
			
			// A failure, including the 30-second timeout, is only logged; the caller still gets
			// the bytes counted before it.
			if (result[0].isSucceeded()) {
				LOG.info("M GET complete: status: %s, rx: %s, time: %sms", result[0].getResponse().getStatus(), contentLength[0], stopWatch.getTime());
			} else {
				LOG.info("M GET failed: %s", result[0].getFailure());
			}
			
			return contentLength[0];
		}
	}
	
	protected void apiDelete(String path) throws Throwable {
        try {
	        LOG.error("DELETE %s", path);
	        
			apiClient.replacePath(path);
			apiClient.delete();
			if (apiClient.getResponse().getStatus() < 200 || apiClient.getResponse().getStatus() > 299) {
				throw new WebApplicationException(apiClient.getResponse());
			}
			LOG.info("DELETE gets response %s", apiClient.getResponse().getStatus());
			
			installCookies();
        } catch (Throwable t) {
        	LOG.error("DELETE %s error: %s", path, decodeApiError(t));
 			throw t;
        }
	}

	private void installCookies() {
		// The csrfToken cookie becomes the X-Pss-Csrf-Token header. Other cookies go into
		// apiCookies by name, where a newer value replaces an older one, and the Cookie header is
		// rebuilt from the whole map.
		Map<String, NewCookie> newCookies = apiClient.getResponse().getCookies();
		
		if (newCookies != null) {
			for (NewCookie cookie : newCookies.values()) {
				LOG.info("Installing cookie %s", cookie.getName());
				if (cookie.getName().equals("csrfToken")) {
					apiClient.replaceHeader("X-Pss-Csrf-Token", cookie.getValue());
				} else {
					apiCookies.put(cookie.getName(), cookie.toCookie());
					// Removing the header first keeps already-sent cookies from being repeated
					// when the map is added again.
					apiClient.replaceHeader("Cookie", null);
					for (Cookie c : apiCookies.values()) {
						apiClient.cookie(c);
					}
				}
			}
		}
	}
	
	private String decodeApiError(Throwable e) {
		// For a WebApplicationException the text lists the class, message, status, media type and
		// body, one per line; a body that cannot be read is noted inline. Any other Throwable uses
		// its toString.
		if (e instanceof WebApplicationException) {
			WebApplicationException wae = (WebApplicationException)e;
			StringBuilder message = new StringBuilder();
			message.append("\n");
			message.append(e.getClass());
			message.append("\n");
			if (!StringUtil.isEmpty(wae.getMessage())) {
				message.append(wae.getMessage());
				message.append("\n");
			}
			
			jakarta.ws.rs.core.Response response = wae.getResponse();
			if (response != null) {
				message.append("Status: " + response.getStatus());
				message.append("\n");
				
				message.append("Content-type: " + response.getMediaType());
				message.append("\n");
				
				try {
					message.append(response.readEntity(String.class));
					message.append("\n");
				} catch (Throwable x) {
					message.append("Cannot decode: " + x.toString());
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
