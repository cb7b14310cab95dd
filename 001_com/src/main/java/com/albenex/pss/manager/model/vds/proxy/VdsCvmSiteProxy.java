/*
 * Proxies browser HTTP requests arriving at the CVM to one connected site over its
 * VdsClientSession, and streams the site's responses back. Each incoming request becomes a
 * VdsCvmProxyRequest kept in requests by request id. When a request has data to send it calls
 * sendRequired, and queued requests are batched into one VdsProxyHttpData message, with at most
 * one send in flight. The site's answers arrive as a framed byte stream in handleSiteResult, where
 * SiteDataHandler splits them and routes each frame by request id. Replacing or losing the session
 * closes the proxy, finishing every open request.
 */
package com.albenex.pss.manager.model.vds.proxy;

import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.logic.vds.VdsClientEventResponse;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.logic.vds.VdsWebSessionSetupResult;
import com.albenex.pss.manager.metadata.AuditSessionMetadata;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.util.OnCloseExecutor;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.ByteBufferInputStream;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.util.Callback;

/** Class to manage proxying web access from CVM to an individual site. */
public class VdsCvmSiteProxy {
	private static final Log LOG = Log.makeLog();

	private final Logic logic;
	private final VdsSiteController site;
	/**
	 * Setting read once at construction; useCvmAppStatic can only be true when this is.
	 */
	private final boolean allowUseCvmAppStatic;

	private VdsClientSession session;
	private boolean useCvmAppStatic;

	/**
	 * Open requests keyed by request id, used to route response frames; entries are removed by
	 * requestComplete or by close.
	 */
	private final ConcurrentHashMap<Integer, VdsCvmProxyRequest> requests = new ConcurrentHashMap<>();

	/**
	 * Requests waiting for the next batch, guarded by this object's lock and swapped for a fresh
	 * list on each send.
	 */
	private ArrayList<VdsCvmProxyRequest> pendingRequests = new ArrayList<>();
	/**
	 * True while a sendProxyHttp call has not yet reported completion.
	 */
	private boolean sendOutstanding;

	/**
	 * For example, site id 42 gives "/site/42", the prefix used for the site's pages and
	 * redirects.
	 */
	private final String uriPathPrefix;

	public VdsCvmSiteProxy(Logic logic, VdsSiteController site) {
		this.logic = logic;
		this.allowUseCvmAppStatic = logic.getInitSettings().getWebProxyUseCvmAppStatic();
		this.site = site;
		uriPathPrefix = "/site/" + site.getId();
		setSession(site.getSession());
	}

	public boolean getUseCvmAppStatic() { return useCvmAppStatic; }
	public String getName() { return site.getName(); }
	public long getId() { return site.getId(); }
	public String getUriPathPrefix() { return uriPathPrefix; }

	/**
	 * Setting the same session again does nothing. Otherwise close runs first and finishes all
	 * requests of the old session before the new one is stored. useCvmAppStatic is then
	 * recomputed, and it is false for a null session because isSiteAtSameVersionAsCvm checks the
	 * session just set.
	 */
	public void setSession(VdsClientSession session) {
		synchronized (this) {
			if (session == this.session) return;
		}
		LOG.info("Site %s set session %s", site, session != null);
		close();
		synchronized (this) {
			this.session = session;
			useCvmAppStatic = allowUseCvmAppStatic && isSiteAtSameVersionAsCvm();
		}
	}

	public String getSiteIdentifier() { return site.getIdentifier(); }

	/**
	 * Returns false, without touching the response, when the site is not connected. Otherwise the
	 * request is registered under its id before start, so response frames for it can be found.
	 */
	public boolean handleClientRequest(
			HttpServletRequest httpRequest,
			HttpServletResponse httpResponse,
			VdsCvmSiteRequestData requestData)
			throws IOException {
		if (session == null) {
			LOG.info("handleClientRequest %s %s - no session to site", httpRequest.getMethod(), httpRequest.getPathInfo());
			return false;
		}
		VdsCvmProxyRequest req = new VdsCvmProxyRequest(this, httpRequest, httpResponse, requestData);
		requests.put(requestData.getRequestId(), req);
		req.start();
		return true;
	}

	/**
	 * Called by a request that has data to send. Queuing the same request twice before a send has
	 * no extra effect, and nothing is queued while disconnected.
	 */
	public void sendRequired(VdsCvmProxyRequest req) {
		synchronized (this) {
			if (session == null) return;
			if (!pendingRequests.contains(req)) pendingRequests.add(req);
		}
		sendNextEvent(false);
	}

	public void requestComplete(VdsCvmProxyRequest req) {
		requests.remove(req.requestData.getRequestId());
	}

	/**
	 * Clears the queue and drops the session under the lock, then finishes every open request,
	 * passing each one shared OnCloseExecutor that is closed after the loop.
	 */
	public void close() {
		synchronized (this) {
			sendOutstanding = false;
			pendingRequests.clear();
			session = null;
		}
		try (OnCloseExecutor executor = new OnCloseExecutor()) {
			for (VdsCvmProxyRequest req : requests.values()) req.finish(executor);
		}
		requests.clear();
	}

	// sendRequired adds a request to the pending list and calls sendNextEvent, which sends the whole pending list to
	// the site. Only one send is outstanding at a time; when it completes, sendNextEvent is called again to send
	// whatever was queued in the meantime.
	private void sendNextEvent(boolean lastSendCompleted) {
		ArrayList<VdsCvmProxyRequest> sendRequests;
		VdsClientSession localSession;
		synchronized (this) {
			if (lastSendCompleted) {
				sendOutstanding = false;
			}
			if (sendOutstanding) return;
			if (pendingRequests.isEmpty() || session == null) return;
			sendOutstanding = true;
			// The pending list is handed off whole and replaced, so requests queued during this
			// send go into the next batch.
			sendRequests = pendingRequests;
			pendingRequests = new ArrayList<>();
			localSession = session;
		}
		VdsProxyHttpData proxyData = new VdsProxyHttpData();
		proxyData.requests = new ArrayList<>();
		for (VdsCvmProxyRequest req : sendRequests) req.addPendingData(proxyData);
		// The completion callback clears sendOutstanding and sends the next batch; if the send
		// cannot be started, the whole proxy is closed.
		if (!localSession.sendProxyHttp(proxyData, (event) -> sendNextEvent(true))) {
			close();
		}
	}

	/**
	 * Reads the site's response stream without blocking. The request goes async with timeout 0,
	 * which in the servlet API means no timeout, and bytes are pulled only while both the input
	 * and the data handler are ready.
	 */
	public void handleSiteResult(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
		ServletInputStream input = httpRequest.getInputStream();
		AsyncContext async = httpRequest.startAsync();
		async.setTimeout(0);
		input.setReadListener(new ReadListener() {
			// Set while handleChunkFilled runs, so a ready callback fired synchronously inside it
			// does not re-enter the read loop; the running loop carries on instead.
			boolean inCallback;

			SiteDataHandler dataHandler = new SiteDataHandler(this::siteDataHandlerReady);

			// Resumes reading after a content write completes and the handler is ready again.
			private synchronized void siteDataHandlerReady() {
				if (!inCallback) {
					try {
						onDataAvailable();
					} catch (IOException e) {
						onError(e);
					}
				}
			}

			@Override
			public synchronized void onDataAvailable() throws IOException {
				try {
					while (dataHandler.isReady() && input.isReady()) {
						ByteBuffer chunk = dataHandler.getNextChunkToFill();
						int bytesRead = input.read(chunk.array(), chunk.position(), chunk.remaining());
						// A read of zero or fewer bytes ends this pass; the container calls
						// onDataAvailable again when more data arrives.
						if (bytesRead <= 0) break;
						chunk.position(chunk.position()+bytesRead);
						// Only a completely filled chunk is handed on, so a header or body split
						// across reads is assembled first.
						if (!chunk.hasRemaining()) {
							inCallback = true;
							try {
								dataHandler.handleChunkFilled();
							} finally {
								inCallback = false;
							}
						}
					}
				} catch (Throwable t) {
					// Any failure ends the whole async exchange, not just one request.
					LOG.error(t, "Error handling response data");
					async.complete();
				}
			}

			@Override
			public void onAllDataRead() {
				httpResponse.setStatus(HttpServletResponse.SC_OK);
				async.complete();
			}

			@Override
			public void onError(Throwable failure) {
				async.complete();
			}
		});
	}

	/**
	 * Parses the site stream as frames. Each frame is an 8-byte big-endian header holding a 2-byte
	 * body length, a sequence byte, a flags byte and a 4-byte request id, followed by that many
	 * body bytes.
	 */
	private class SiteDataHandler implements ProxyConsts {
		private ByteBuffer header;
		private ByteBuffer data;
		/**
		 * False while a content write is in progress; reading pauses until the write's callback
		 * sets it back.
		 */
		private boolean ready = true;

		private final Runnable readyCallback;

		SiteDataHandler(Runnable readyCallback) {
			header = ByteBuffer.allocate(8);
			header.order(ByteOrder.BIG_ENDIAN);
			this.readyCallback = readyCallback;
		}

		public boolean isReady() {return ready;}

		public void handleChunkFilled() throws IOException {
			// On the first fill only the header is complete. For a length of 5, a 5-byte body
			// buffer is made and the header stays at position 2 until the body fills. A length of
			// 0 means no body, so the frame is handled at once.
			if (data == null) {
				header.flip();
				int len = header.getShort() & 0xFFFF;
				if (len > 0) {
					data = ByteBuffer.allocate(len);
					return;
				}
			}
			byte seq = header.get();
			byte flags = header.get();
			int requestId = header.getInt();
			ByteBuffer dataBuf = data;
			// Resets the header for the next frame before this one is dispatched.
			header.position(0);
			header.limit(8);
			data = null;
			if (dataBuf != null) dataBuf.flip();
			VdsCvmProxyRequest req = requests.get(requestId);
			// Frames for unknown or finished requests, or frames that fail the request's sequence
			// check, are dropped.
			if (req == null || !req.responseCheckSeq(seq)) {
				LOG.info("ignore chunk for request %s", requestId);
				return;
			}
			// flag 1: data starts with the status code
			if ((flags & 1) != 0) {
				assert dataBuf != null : "data shouldn't be null if STATUS flag set";
				int statusCode = dataBuf.getInt();
				req.setResponseStatus(statusCode);
			}
			// flag 4: end of response
			boolean eof = (flags & 4) != 0;

			// flag 2: data holds headers rather than content
			if ((flags & 2) == 0 && dataBuf != null && dataBuf.hasRemaining()) {
				ready = false;
				// Both success and failure resume reading, so one failed write does not stall
				// other requests sharing the stream.
				req.addResponseContent(dataBuf, new Callback() {
					@Override
					public void succeeded() {
						ready = true;
						readyCallback.run();
					}

					@Override
					public void failed(Throwable x) {
						ready = true;
						readyCallback.run();
					}
				}, eof);
			} else {
				// Header frames hold UTF-8 "Name: value" lines. The name and value are split at
				// the first colon and trimmed, and lines without a colon are skipped.
				if (dataBuf != null && dataBuf.hasRemaining()) {
					try (BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteBufferInputStream(dataBuf), StandardCharsets.UTF_8))) {
						String line;
						while ((line = reader.readLine()) != null) {
							int colon = line.indexOf(':');
							if (colon != -1) {
								req.setResponseHeader(line.substring(0, colon).trim(), line.substring(colon+1).trim());
							}
						}
					}
				}
				// An end flag on a header-only or empty frame finishes the response with no
				// further content.
				if (eof) {
					req.finishResponseContent();
				}
			}
		}

		/**
		 * Returns the body buffer while one is being filled, otherwise the header.
		 */
		public ByteBuffer getNextChunkToFill() {
			return data != null ? data : header;
		}
	}

	/**
	 * Asks the site to set up a web session for the audited user, and stores the cookies it
	 * returns in the browser's HTTP session. The request is refused, with a LOGIN_FAILED audit
	 * entry, when user replication is off and the impersonated user is not an administrator. The
	 * method also returns false when the site is not connected or its answer is not ok.
	 */
	public boolean setupAuthorizedSessionForSite(Logic logic, HttpServletRequest httpRequest, AuditSession auditSession, PssVisit impersonateUser) {
		if (session == null) {
			LOG.info("Setup authenticated session for site %s failed - site is not connected", getSiteIdentifier());
			return false;
		}

		WebSessionSetupRequest req = new WebSessionSetupRequest();
		req.auditUser = new AuditSessionMetadata(auditSession);
		req.passthroughUser = logic.getSettings().getVdsReplicateUsers();
		req.sysAdmin = impersonateUser.isAdmin();
		req.urlPrefix = uriPathPrefix;
		if (!req.passthroughUser && !req.sysAdmin) {
			String message = String.format(
				"Did not setup authenticated session for site %s: user replication is disabled and user is not a sysadmin",
				getSiteIdentifier());
			LOG.info(message);
			logic.log(AuditLog.userEvent(AuditEntry.EventType.LOGIN_FAILED, auditSession, null, null, message));
			return false;
		}

		// Blocks for the site's answer, passing 6000 as the wait limit.
		VdsClientEventResponse response = session.setupSiteWebSession(req, 6000L);
		if (response.isOk()) {
			LOG.info("Setup authenticated session for site %s", getSiteIdentifier());
			logic.log(AuditLog.userEvent(AuditEntry.EventType.VDS_ACCESS_SITE_WEB, auditSession, null, null, "Accessing website for site "+getSiteIdentifier()));
			// Store the cookies received from the site.
			VdsCvmSiteProxyCookieStore cookieStore = VdsCvmSiteProxyCookieStore.getSiteCookieStore(httpRequest, getId(), true);
			VdsWebSessionSetupResult result = (VdsWebSessionSetupResult)response;
			if (result.cookies != null && cookieStore != null) {
				result.cookies.forEach((cookieString) -> {
					// One cookie string may hold several cookies. Each is stored by name, so a
					// later cookie replaces an earlier one with the same name.
					HttpCookie.parse(cookieString).forEach((cookie) -> cookieStore.cookies.put(cookie.getName(), cookie));
				});
			}
			return true;
		}

		return false;
	}

	/**
	 * Compares the site's reported version with the version this CVM reports; a disconnected site
	 * never matches.
	 */
	private boolean isSiteAtSameVersionAsCvm() {
		if (session == null) return false;
		return StringUtil.areEqual(site.getVersion(), Version.getVdsReportedVersion());
	}

	/** Rewrites a redirect URI sent by the site into one the CVM can send to the browser, by putting the
	 * site's path prefix in front of the redirect's path.
	 */
	public String getRedirectUri(String value) throws URISyntaxException {
		URI uri = new URI(value);
		return logic.getWebServerController().getRedirectUri(uriPathPrefix + uri.getPath());
	}
}
