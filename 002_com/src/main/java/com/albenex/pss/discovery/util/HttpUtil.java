/*
 * Builds Jetty HTTP clients with shared defaults, and adds helpers that act on a client or a
 * single request. Both factory methods create an HTTP/1.1 transport with one selector and an SSL
 * context factory from getSslContextFactory. They then apply the same connect and idle timeouts
 * and hand the caller's ScheduledExecutorService to the client as its executor. createHttpClient
 * also routes Jetty's timed tasks through that executor via ConfigurableScheduler. The clients are
 * returned unstarted, so callers start them before sending requests, and
 * setupContentInactivityTimeout registers listeners on a request, so it belongs before that
 * request is sent.
 */
package com.albenex.pss.discovery.util;

import com.albenex.devAgentComms.impl.http.ContextHttpClient;
import com.albenex.pss.discovery.Log;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.log4j.Logger;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.ProxyConfiguration;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.http.HttpClientTransportOverHTTP;
import org.eclipse.jetty.client.util.DigestAuthentication;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.Scheduler;

public class HttpUtil{
    public static Logger LOG = Log.makeLog();


	/**
	 * Timeouts are kept in seconds and converted to milliseconds where they are applied, e.g. 20
	 * becomes 20000 ms.
	 */
	private static final int DEFAULT_CONNECT_TIMEOUT_SECS = 20;
	private static final int CONNECTION_IDLE_TIMEOUT = 90;
	/**
	 * Serves as both the first delay and the period of the stall check, so a stall is caught
	 * between 30 and 60 seconds after the last chunk: content at 31 s sets the flag, the check at
	 * 60 s clears it, and the check at 90 s aborts.
	 */
	private static final int REQUEST_PROGRESS_CHECK_INTERVAL_SECS = 30;
	
	/**
	 * Adapts a ScheduledExecutorService to Jetty's Scheduler so the client's timed tasks run on
	 * the caller's executor instead of a scheduler the client would build itself; no lifecycle
	 * hooks are overridden, so starting or stopping the client leaves the executor running.
	 */
	private static class ConfigurableScheduler extends AbstractLifeCycle implements Scheduler {

        private ScheduledExecutorService executor;

        public ConfigurableScheduler(ScheduledExecutorService executor) {
			this.executor = executor;
		}

		@Override
        public Task schedule(Runnable task, long delay, TimeUnit units) {
            // Each Jetty task maps one to one onto an executor task, and the future is wrapped
            // only so Jetty can cancel it.
            ScheduledFuture<?> result = executor.schedule(task, delay, units);
            return new ScheduledFutureTask(result);
        }

        private class ScheduledFutureTask implements Task {

            private final ScheduledFuture<?> scheduledFuture;

            public ScheduledFutureTask(ScheduledFuture<?> scheduledFuture){
                this.scheduledFuture = scheduledFuture;
            }

            @Override
            public boolean cancel() {
                // false means a task that is already running is not interrupted; the result is
                // false when the task has already run or was cancelled.
                return scheduledFuture.cancel(false);
            }
        }

    }

    /**
     * Builds the SSL context factory shared by both client factories: it limits the enabled cipher
     * suites to the listed names and installs an SSLContext built from the trust manager array
     * below.
     */
    private static SslContextFactory getSslContextFactory()
			throws NoSuchAlgorithmException, KeyManagementException {
		SslContextFactory ssl = new SslContextFactory(true);
		ssl.setIncludeCipherSuites("SSL_RSA_WITH_RC4_128_MD5", 
				"SSL_RSA_WITH_RC4_128_SHA", 
				"TLS_RSA_WITH_AES_128_CBC_SHA256",
                "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",
                "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256",
                "TLS_RSA_WITH_AES_128_CBC_SHA",
                "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
                "TLS_DHE_DSS_WITH_AES_128_CBC_SHA", 
                "TLS_RSA_WITH_AES_128_GCM_SHA256", 
                "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", 
                "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256", 
                "SSL_RSA_WITH_3DES_EDE_CBC_SHA", 
                "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", 
                "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", 
                "TLS_EMPTY_RENEGOTIATION_INFO_SCSV"); 
		//allow anything

		TrustManager[] trustManager = new TrustManager[] { new X509ExtendedTrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}
			
			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			}
			
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			}
			
			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
			}
			
			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
			}
			
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
			}
			
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
			}
		} };
		try {
			// The context is created for the protocol the factory is configured with; the null key
			// managers and null SecureRandom passed to init make JSSE pick its defaults for those.
			SSLContext context = SSLContext.getInstance(ssl.getProtocol());
			context.init(null, trustManager, null);
			ssl.setSslContext(context);
			return ssl;
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
		    // Algorithm and key-management failures are logged and rethrown unchanged; both
		    // callers then wrap them in IOException.
		    LOG.error("Error on creting SSLContextFactory", e);
			throw e;
		}
	}
    

	/**
	 * Shared by both factory methods so both client kinds get identical timeouts, 20000 ms to
	 * connect and 90000 ms idle, and run their work on the caller's executor.
	 */
	private static void applyDefaultClientConfiguration(HttpClient httpClient, ScheduledExecutorService executor) {
		httpClient.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_SECS * 1000);
		httpClient.setIdleTimeout(CONNECTION_IDLE_TIMEOUT * 1000);
		httpClient.setExecutor(executor);
	}


		/**
		 * Returns an unstarted client; digest credentials, when given, go into the client's
		 * authentication store so Jetty can answer digest challenges with them, and any failure
		 * while building is rethrown as IOException.
		 */
		public static HttpClient createHttpClient(ScheduledExecutorService executor, DigestAuthentication digestAuthentication) throws Exception {
		initJetty();
        try {
            HttpClient httpClient = new HttpClient(new HttpClientTransportOverHTTP(1), getSslContextFactory());
            // Set before the client starts, so the client's timeouts are scheduled on the caller's
            // executor.
            httpClient.setScheduler(new ConfigurableScheduler(executor));
            applyDefaultClientConfiguration(httpClient, executor);

            if (digestAuthentication != null) {
                httpClient.getAuthenticationStore().addAuthentication(digestAuthentication);
            }
            
            return httpClient;
		} catch (Exception e) {
			throw new IOException("Can't start HTTP client", e);
		}
	}

	/**
	 * Differs from createHttpClient by building a ContextHttpClient, allowing up to 128
	 * connections per destination and strict event ordering, and by setting neither a scheduler
	 * nor digest authentication; failures are likewise wrapped in IOException.
	 */
	public static ContextHttpClient createContextHttpClient(ScheduledExecutorService executor) throws Exception {
        try {
            ContextHttpClient httpClient = new ContextHttpClient(new HttpClientTransportOverHTTP(1), getSslContextFactory());
            httpClient.setMaxConnectionsPerDestination(128);
            httpClient.setStrictEventOrdering(true);
            applyDefaultClientConfiguration(httpClient, executor);
            return httpClient;
		} catch (Exception e) {
			throw new IOException("Can't start HTTP client", e);
		}
	}

	
    /**
     * Builds a throwaway SSLEngine from the client's factory only to read the protocols and cipher
     * suites it enables; that engine is never used for a connection.
     */
    public static void printSecurity(HttpClient httpClient) {
		SslContextFactory sslContextFactory = httpClient.getSslContextFactory();
		SSLEngine engine = sslContextFactory.newSSLEngine();
		LOG.info("SSL: provider="+sslContextFactory.getSslContext().getProvider().getName()+
		         ",protocols="+StringUtil.cList(engine.getEnabledProtocols())+
		         ",cipherSuites="+StringUtil.cList(engine.getEnabledCipherSuites()));
	}

	public static void initJetty() {
	}

	/**
	 * Replaces rather than appends: the client's live proxy list is cleared first, so afterwards
	 * the given host and port is the only proxy.
	 */
	public static void setProxy(HttpClient client, String host, int port) {
		List<ProxyConfiguration.Proxy> proxies = client.getProxyConfiguration().getProxies();
		proxies.clear();
		proxies.add(new HttpProxy(host, port));
	}

	/**
	 * Watches one request for a stalled transfer: index 0 of progress records request body content
	 * and index 1 records response body content, content listeners set the flags, and an executor
	 * task checks them on a fixed schedule; upload and download choose which directions are
	 * watched, and with both false the task never aborts.
	 */
	public static void setupContentInactivityTimeout(ScheduledExecutorService executor, final Request httpRequest, final String operation, final boolean upload, final  boolean download) {
		final boolean[] progress = new boolean[] { false, false };
		final ScheduledFuture<?> checker = executor.scheduleAtFixedRate(
				new ThreadUtil.NamedRunnable(new Runnable() {
					@Override
					public void run() {
						// A watched direction with no content since the previous check aborts the
						// request with an IOException naming the operation, e.g. "upload has been
						// stuck for 30 seconds".
						if ((!progress[0] && upload) || (!progress[1] && download))
							httpRequest.abort(new IOException(operation + " has been stuck for " + REQUEST_PROGRESS_CHECK_INTERVAL_SECS + " seconds"));
						// Flags are cleared after every check, so each window must see fresh
						// content to count as progress.
						if (progress[0]) {
							progress[0] = false;
						}
						if (progress[1]) {
							progress[1] = false;
						}
					}
				}, "agent-content-inactivity-checker", true), REQUEST_PROGRESS_CHECK_INTERVAL_SECS, REQUEST_PROGRESS_CHECK_INTERVAL_SECS, TimeUnit.SECONDS);

		httpRequest.onRequestContent(new ThreadUtil.NamedRequestContentListener(new Request.ContentListener() {
			@Override
			public void onContent(Request request, ByteBuffer content) {
				progress[0] = true;
			}
		}, "agent-content-activity-up", true));
		httpRequest.onResponseContent(new ThreadUtil.NamedResponseContentListener(new Response.ContentListener() {
			@Override
			public void onContent(Response response, ByteBuffer content) {
				progress[1] = true;
			}
		}, "agent-content-activity-down", true));
		httpRequest.onComplete(new ThreadUtil.NamedResponseCompleteListener(new Response.CompleteListener() {
			@Override
			public void onComplete(Result result) {
				// Completion, whether successful or failed, stops the checker; true interrupts it
				// if it happens to be running at that moment.
				checker.cancel(true);
			}
		}, "agent", true));
	}
}
