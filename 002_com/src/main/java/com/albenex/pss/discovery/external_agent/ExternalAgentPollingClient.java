/*
 * Keeps an HTTP session between this agent and a server using Jetty clients. It logs in, registers
 * the agent's capabilities, creates an event feed and subscribes to it, then long-polls that feed
 * and hands each command to ExternalAgentLogic. One SessionState, guarded by this object's
 * monitor, gates every callback: a response is acted on only while the state still matches the
 * step that sent it, so late replies after a failure are ignored. Each request is tracked in
 * activeRequests; on a failure fatalErrorOccurred aborts them all, waits for the last one to
 * complete, then logs in again, possibly after a growing backoff.
 */
package com.albenex.pss.discovery.external_agent;

import com.albenex.pss.discovery.IntelligentChargerBase;
import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.external_agent.dto.CreateFeedRequestAdto;
import com.albenex.pss.discovery.external_agent.dto.CreateFeedResponseAdto;
import com.albenex.pss.discovery.external_agent.dto.CreateFieldTripAdto;
import com.albenex.pss.discovery.external_agent.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentStatusAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentType;
import com.albenex.pss.discovery.external_agent.dto.FeedEventAdto;
import com.albenex.pss.discovery.external_agent.dto.FeedEventSetAdto;
import com.albenex.pss.discovery.external_agent.dto.KeyAdto;
import com.albenex.pss.discovery.external_agent.dto.PssFirmwareAdto;
import com.albenex.pss.discovery.external_agent.dto.PssHardwareAdto;
import com.albenex.pss.discovery.ssh.json.ClockSync;
import com.albenex.pss.util.json.adapters.DateToTimestampTypeAdapter;
import com.albenex.pss.discovery.util.ExceptionUtil;
import com.albenex.pss.discovery.util.HttpUtil;
import com.albenex.pss.discovery.util.ThreadUtil;
import com.albenex.pss.discovery.util.Watchdog;
import com.albenex.pss.discovery.util.jetty.CancellableContentProvider;
import com.albenex.pss.discovery.util.json.JsonEnumAdapterFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentProvider;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.BufferingResponseListener;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.util.BufferUtil;

public class ExternalAgentPollingClient {
	/**
	 * IDLE has no session; TEST is a running speed test; SETUP covers the login, register,
	 * create-feed and subscribe chain; CONNECTED allows polling and other calls;
	 * AWAITING_REQUEST_COMPLETION waits for aborted requests to finish; BACKOFF waits for the
	 * retry timer.
	 */
	private enum SessionState {
		IDLE, TEST, SETUP, CONNECTED, AWAITING_REQUEST_COMPLETION, BACKOFF
	}

	public static Logger LOG = Log.makeLog();

	private final static String APPLICATION_JSON = "application/json";
	private final static String APPLICATION_OCTECT_STREAM = "application/octet-stream";
	private final static String AGENT_AUTH_URL = "/api/account/auth";
	private final static String FEED_URL = "/api/feeds";
	private final static String RESOURCE_URL = "/api/external";
	private final static String REGISTER_URL = RESOURCE_URL + "/register";
	private final static String SUBSCRIBE_URL = RESOURCE_URL + "/subscribe";
	private final static String STATUS_URL = RESOURCE_URL + "/status";
	private final static String KEYS_URL = RESOURCE_URL + "/keys";
	private final static String DEFAULT_KEY_URL = RESOURCE_URL + "/keys/default";
	private final static String FIELD_TRIP_URL = RESOURCE_URL + "/fieldtrip";
	private final static String TIME_ZONE_URL = RESOURCE_URL + "/timezone";
	private final static String RFID_URL = RESOURCE_URL + "/touchAssignScan";
	private final static String FIRMWARE_URL = RESOURCE_URL + "/firmware";
	private final static String CLOCK_SYNC_URL = "/api/time/sync";
	private final static String BLACK_HOLE_URL = "/api-upload/blackhole";
	/**
	 * Caps backoffTimeS, and is also the delay after a successful login before backoffTimeS is
	 * reset to 0.
	 */
	private static final int MAX_BACKOFF_TIME_SECONDS = 10;
	/**
	 * If no login succeeds within this time of the first login() call, connectTimeoutExpired is
	 * set and the backoff timer hands over to the dock controller instead of retrying.
	 */
	public static final int MAX_CONNECT_TIME_SECONDS = 2 * 60;
	private static final int DEFAULT_REQUEST_TIMEOUT_SECS = 20;
	/**
	 * Used as the feed poll timeout; the feed watchdog period derived from it is 7 * 80 / 4 = 140
	 * seconds.
	 */
	public static final int LONG_POLL_REQUEST_TIMEOUT_SECS = 80;
	public static final int VIDEO_UPLOAD_TIMEOUT_SECS = 6 * 60 * 60;
	private static final int IMG_DOWNLOAD_TIMEOUT_SECS = 6 * 60 * 60;
	/**
	 * 50 * 1024 * 1024 = 52,428,800 bytes of zeroes are sent by the speed test.
	 */
	private static final long SPEED_TEST_SIZE = 50 * 1024 * 1024;
	private static final long SPEED_TEST_TIMEOUT_SECS = 90;

	private ExternalAgentLogic logic;
	private ScheduledExecutorService executor;
	private Watchdog watchdog;
	private Gson gson;
	private HttpClient client;
	private HttpClient bulkHttpClient;
	private String url;

	/**
	 * Id of the next feed event to ask for; set to 1 when a feed is created and replaced by the
	 * server's nextId after each poll.
	 */
	private int nextId;
	private String feedId;
	/**
	 * Builds a path that newRequest appends to url; for feedId "abc" and id 3 this gives
	 * "/api-feeds/abc/events/3".
	 */
	private static final String FEED_EVENT_URL(String feedId, int id) {
		return "/api-feeds/" + feedId + "/events/" + id;
	}
	/**
	 * Key used to pick this agent's event out of the FeedEventSetAdto data map.
	 */
	private int subscriptionId;
	private SessionState sessionState = SessionState.IDLE; // protected by
															// synchronising on this
	private boolean loggedIn = false; // protected by synchronisation
	private boolean loginAttempted = false; // protected by synchronisation
	private boolean wantConnection = false; // Indicates that we want to be
											// connected - tries to reconnect if
											// connection is lost, or connection
											// failed.
	private boolean needBackoff = false; // protected by synchronising on this
	/**
	 * Grows by one on each backoff up to MAX_BACKOFF_TIME_SECONDS, and is reset to 0 by
	 * resetBackoffTimer once a login has lasted that long.
	 */
	private int backoffTimeS;
	/**
	 * System.nanoTime of the latest fatal error, shared by every instance because it is static; 0
	 * means no failure yet.
	 */
	private static long lastFailure;
	/**
	 * Pending task that resets backoffTimeS; fatalErrorOccurred cancels it so a short-lived
	 * session keeps its backoff.
	 */
	private ScheduledFuture<?> resetBackoffTimerTask;
	/**
	 * Non-null while a connect attempt is being timed; cancelled and cleared by a successful
	 * login, so login() starts a new timer only for a new series of attempts.
	 */
	private ScheduledFuture<?> connectTimerTask;
	private boolean connectTimeoutExpired;

	/**
	 * Every request created through setupRequest until its completion callback runs;
	 * fatalErrorOccurred aborts all of them.
	 */
	private HashSet<Request> activeRequests = new HashSet<Request>();

	/**
	 * Only stores collaborators and builds the Gson instance; no request is sent until login() or
	 * speedTest() is called.
	 */
	public ExternalAgentPollingClient(ExternalAgentLogic logic, HttpClient client, HttpClient bulkHttpClient,
			ScheduledExecutorService executor, Watchdog wdog, String url) {
		LOG.info(String.format("Connecting to URL %s", url));
		this.logic = logic;
		this.client = client;
		this.bulkHttpClient = bulkHttpClient;
		this.executor = executor;
		this.watchdog = wdog;
		this.url = url;

		gson = createGson();
	}

	/**
	 * The enum adapter factory, the Date timestamp adapter and the ClockSync client adapter apply
	 * to every JSON body this class writes or reads.
	 */
	public Gson createGson() {
		return new GsonBuilder()
				.registerTypeAdapterFactory(new JsonEnumAdapterFactory())
				.registerTypeAdapter(Date.class, new DateToTimestampTypeAdapter())
				.registerTypeAdapter(ClockSync.class, new ClockSync.ClientAdapter())
				.create();
	}

	/**
	 * True only between a successful subscribe and the next fatal error.
	 */
	public boolean isConnected() {
		return (sessionState == SessionState.CONNECTED);
	}

	public synchronized boolean isLoggedIn() {
		return loggedIn;
	}

	/**
	 * Runs only from IDLE and is ignored in any other state. It PUTs 50 MiB of zeroes and logs the
	 * rate; on success it starts the login that was wanted while the test held the session.
	 */
	public synchronized void speedTest() {
		switch (sessionState) {
		case IDLE:
			sessionState = SessionState.TEST;
			LOG.info("Speed test starting...");
			final long start = System.nanoTime();
			newRequest(BLACK_HOLE_URL)
				.method(HttpMethod.PUT.asString())
				.content(new ZeroesContentProvider(SPEED_TEST_SIZE), APPLICATION_OCTECT_STREAM)
				.timeout(SPEED_TEST_TIMEOUT_SECS, TimeUnit.SECONDS)
				.send(agentOnComplete(new Response.CompleteListener() {
					@Override
					public void onComplete(Result result) {
						long took = System.nanoTime() - start;
						// Guards the rate division against a zero elapsed time.
						if (took == 0) {
							took = 1;
						}
						synchronized (ExternalAgentPollingClient.this) {
							// succeeded is also false while wantConnection is false, because
							// checkResponse returns true only when a connection is wanted.
							boolean succeeded = checkResponseSuccess("speed test", result, SessionState.TEST);
							// A failed check may already have moved the state through
							// fatalErrorOccurred, so IDLE is restored only if the state is still
							// TEST.
							if (sessionState == SessionState.TEST) {
								sessionState = SessionState.IDLE;
							}
							if (succeeded) {
								// The product fits in a long (about 4.2e17). Example: if took is 4
								// s (4e9 ns), the rate is 8 * 52,428,800 / 4 = 104,857,600 bits/s.
								long bps = (1000000000L * 8 * SPEED_TEST_SIZE) / took;
								LOG.info("Speed test succeeded: " + bps + " bits/S");

								if (wantConnection) {
									login();
								}
							}
						}
					}
				}));

			break;

		default:
		}
	}

	/**
	 * Streams length zero bytes while reusing one 64 KiB buffer instead of holding the whole body
	 * in memory.
	 */
	private static class ZeroesContentProvider implements ContentProvider {
		private long length;

		public ZeroesContentProvider(long length) {
			this.length = length;
		}

		@Override
		public long getLength() {
			return length;
		}

		@Override
		public Iterator<ByteBuffer> iterator() {
			return new Iterator<ByteBuffer>() {
				private static final int CHUNK_SIZE = 64 * 1024;
				private long remaining = length;
				// A freshly allocated heap buffer is all zeroes and is never written, so every
				// chunk it serves stays zero.
				private ByteBuffer chunk = ByteBuffer.allocate(CHUNK_SIZE);

				@Override
				public boolean hasNext() {
					return remaining > 0;
				}

				@Override
				public ByteBuffer next() {
					// For 50 MiB this yields 800 full 65,536-byte chunks; for a length of 100,000
					// it yields 65,536 and then 34,464.
					int n = remaining > CHUNK_SIZE ? CHUNK_SIZE : (int) remaining;
					// Rewinding resets the position that the previous send consumed, and the limit
					// sets this chunk's size.
					chunk.rewind();
					chunk.limit(n);
					remaining -= n;
					return chunk;
				}

				@Override
				public void remove() {
				}
			};
		}
	}

	/**
	 * Only raises the flag; the backoff timer acts on it when it next decides whether to log in
	 * again.
	 */
	private Runnable connectTimeout = new Runnable() {
		@Override
		public void run() {
			LOG.info("Connect timeout");
			synchronized (ExternalAgentPollingClient.this) {
				connectTimeoutExpired = true;
			}
		}
	};

	/**
	 * Records that a connection is wanted and sends the auth POST only from IDLE. In any other
	 * state, a later return to IDLE (the end of a speed test, the backoff timer, or a fatal error
	 * with no backoff) calls login again because wantConnection is set.
	 */
	public synchronized void login() {
		wantConnection = true;
		loggedIn = false;

		if (connectTimerTask == null) {
			connectTimeoutExpired = false;
			connectTimerTask = executor.schedule(connectTimeout, MAX_CONNECT_TIME_SECONDS, TimeUnit.SECONDS);
		}

		switch (sessionState) {
		case IDLE:
			sessionState = SessionState.SETUP;

			LOG.trace("send login");
			// Removes every stored cookie, so the new login is not sent with an earlier session's
			// cookies.
			client.getCookieStore().removeAll();
			watchdog.kickPeriodically("agent-login", LONG_POLL_REQUEST_TIMEOUT_SECS);
			newRequest(AGENT_AUTH_URL).method(HttpMethod.POST.asString()).send(
					agentOnComplete(new Response.CompleteListener() {
						@Override
						public void onComplete(Result result) {
							handleLoginComplete(result);
						}
					}));
			break;

		default:
		}
	}

	/**
	 * Runs on the executor, ten seconds after a login, unless fatalErrorOccurred cancelled it
	 * first.
	 */
	private Runnable resetBackoffTimer = new Runnable() {
		@Override
		public void run() {
			backoffTimeS = 0;
		}
	};

	/**
	 * On success it keeps the state at SETUP and goes on to register. On failure checkResponse has
	 * already started recovery, and logic.connectionFailed is called only after the monitor is
	 * released.
	 */
	private void handleLoginComplete(Result result) {
		boolean connectionFailed = false;

		synchronized (ExternalAgentPollingClient.this) {
			if (checkResponseSuccess("login", result, SessionState.SETUP)) {
				LOG.info(String.format("Connected to URL %s", url));
				loggedIn = true;
				// The backoff is forgotten only if the session survives MAX_BACKOFF_TIME_SECONDS
				// without a fatal error.
				resetBackoffTimerTask =
					executor.schedule(resetBackoffTimer, MAX_BACKOFF_TIME_SECONDS, TimeUnit.SECONDS);
				if (connectTimerTask != null) {
					connectTimerTask.cancel(false);
					connectTimerTask = null;
				}
				connectTimeoutExpired = false;
				register();
			} else {
				connectionFailed = true;
				LOG.info(String.format("Failed to connect to URL %s, %s", url, result.getResponse().getStatus()));
			}
			// Set whether or not the login succeeded, so wasLoginAttempted reports that at least
			// one reply was handled.
			loginAttempted = true;
		}

		if (connectionFailed) {
			logic.connectionFailed();
		}
	}

	/**
	 * Dropped unless the session is CONNECTED; a failed reply tears the session down through
	 * checkResponseSuccess.
	 */
	public synchronized void postStatus(ExternalAgentStatusAdto agentStatus) {
		if (sessionState != SessionState.CONNECTED) {
			LOG.trace("Tried to postStatus while sessionState = " + sessionState);
			return;
		}

		String json = gson.toJson(agentStatus);
		LOG.trace("Post status: " + json);
		newRequest(STATUS_URL)
			.method(HttpMethod.POST.asString())
			.content(new StringContentProvider(json), APPLICATION_JSON)
			.send(agentOnComplete(new Response.CompleteListener() {
				@Override
				public void onComplete(Result result) {
					synchronized (ExternalAgentPollingClient.this) {
						if (checkResponseSuccess("posting status", result, SessionState.CONNECTED)) {
							LOG.trace("Post status succeeded");
							logic.statusReceived();
						}
					}
				}
			}));
	}

	/**
	 * Chains itself: each successful reply issues the next poll before delivering the event, so
	 * polling continues until a reply fails or the state leaves CONNECTED.
	 */
	public void getCommands() {
		LOG.trace("get commands " + nextId);

		watchdog.kickPeriodically("agent-feed-get", 7 * LONG_POLL_REQUEST_TIMEOUT_SECS / 4);
		newRequest(FEED_EVENT_URL(feedId, nextId))
			.method(HttpMethod.GET.asString())
			.timeout(LONG_POLL_REQUEST_TIMEOUT_SECS, TimeUnit.SECONDS)
			.send(agentOnComplete(new BufferingResponseListener() {
				@Override
				public void onComplete(Result result) {
					FeedEventAdto adto = null;

					synchronized (ExternalAgentPollingClient.this) {
						if (checkResponseSuccess("getting commands", result, SessionState.CONNECTED)) {
							String content = getContentAsString();
							LOG.trace("Got feed event " + nextId + ": " + content);
							FeedEventSetAdto sadto = gson.fromJson(content, FeedEventSetAdto.class);
							// nextId is advanced before the next poll is issued, so that poll asks
							// for the following event.
							nextId = sadto.nextId;
							// Null when the event set holds nothing for this subscription; in that
							// case no command is delivered.
							adto = sadto.data.get(subscriptionId);
							getCommands();
						}
					}

					// Delivered after the monitor is released, so the logic can call back into
					// this client.
					if (adto != null) {
						logic.commandsReceived(adto);
					}
				}
			}));
	}

	public void upload(final int id, final String did, final CancellableContentProvider content,
			String uploadRelativeUrl) throws IOException {
		URI uploadUri;
		try {
			uploadUri = new URI(url).resolve(uploadRelativeUrl);
		} catch (URISyntaxException e) {
			throw new IOException("Invalid Upload URL " + uploadRelativeUrl + ": " + e.getMessage());
		}

		final Request uploadRequest = newBulkRequest(uploadUri)
			.timeout(VIDEO_UPLOAD_TIMEOUT_SECS, TimeUnit.SECONDS)
			.method(HttpMethod.PUT.toString())
			.content(content)
			.onRequestFailure(new Request.FailureListener() {
				@Override
				public void onFailure(Request request, Throwable failure) {
					// Logging and cancelling the content run on the executor rather than on the
					// request's failure callback thread.
					executor.execute(new ThreadUtil.NamedRunnable(new Runnable() {
							@Override
							public void run() {
								if (failure instanceof EOFException) {
									LOG.warn("upload terminated prematurely: " + failure);
								} else {
									LOG.error("upload request failed", failure);
								}
								content.cancel();
							}
						}, "file-put-" + did, true));
				}
			});

		Request inactivityRequest = uploadRequest;
		HttpUtil.setupContentInactivityTimeout(executor, inactivityRequest, "File upload", true, false);

		uploadRequest
			.send(agentOnComplete(did, new Response.CompleteListener() {
				@Override
				public void onComplete(Result result) {
					synchronized (ExternalAgentPollingClient.this) {
						LOG.info("file-put complete: status=" + result.getResponse().getStatus());

						// A valid check fails the session only on a state mismatch or a 401; other
						// HTTP errors still reach commandComplete.
						if (checkResponseValid("uploading file", result, SessionState.CONNECTED)) {
							logic.commandComplete(id, !content.isFailed()); // KLUDGE: Should check return value, for HTTP error
						}
					}
				}
			}));
	}

	/**
	 * With a dock controller it registers as dock_controller with hardware, firmware,
	 * configuration and eleven capabilities; without one it registers as test with five
	 * capabilities. Success moves on to createFeed while still in SETUP.
	 */
	private void register() {
		ExternalAgentAdto info = new ExternalAgentAdto();
		info.agentId = logic.getAgentId();
		IntelligentChargerBase dockController = logic.getDockController();
		if (dockController != null) {
			PssHardwareAdto hardware = new PssHardwareAdto();
			hardware.did = dockController.getDid();
			hardware.serial = dockController.getSerialNumber();
			hardware.hardwareRevision = dockController.getHardwareRevision();
			hardware.maxUploadSpeed_bps = dockController.getMaxUpload_bps();

			PssFirmwareAdto firmware = new PssFirmwareAdto();
			firmware.svnUrlTail = dockController.getSvnUrlTail();
			firmware.svnRevision = dockController.getSvnRevision();
			firmware.imgUuid = dockController.getImgUuid();

			info.agentType = ExternalAgentType.dock_controller;
			info.agentCapabilities = new ExternalAgentCapability[] {
				ExternalAgentCapability.upload_file,
				ExternalAgentCapability.delete_file,
				ExternalAgentCapability.upload_idle,
				ExternalAgentCapability.assign,
				ExternalAgentCapability.rfid,
				ExternalAgentCapability.firmware_upgrade,
				ExternalAgentCapability.restart,
				ExternalAgentCapability.upload_logs,
				ExternalAgentCapability.rate_limit,
				ExternalAgentCapability.configure_dc,
				ExternalAgentCapability.upload_absolute_url
			};
			info.hardware = hardware;
			info.firmware = firmware;
			info.dockControllerConfiguration = dockController.getConfig();
		} else {
			info.agentType = ExternalAgentType.test;
			info.agentCapabilities = new ExternalAgentCapability[] {
				ExternalAgentCapability.upload_file,
				ExternalAgentCapability.delete_file,
				ExternalAgentCapability.upload_idle,
				ExternalAgentCapability.assign,
				ExternalAgentCapability.upload_absolute_url
			};
		}

		LOG.trace("register");
		watchdog.kickPeriodically("agent-register", LONG_POLL_REQUEST_TIMEOUT_SECS);
		newRequest(REGISTER_URL)
			.content(new StringContentProvider(gson.toJson(info)), APPLICATION_JSON)
			.method(HttpMethod.POST.asString())
			.send(agentOnComplete(new BufferingResponseListener() {
				@Override
				public void onComplete(Result result) {
					synchronized (ExternalAgentPollingClient.this) {
						if (checkResponseSuccess("registering agent", result, SessionState.SETUP)) {
							createFeed();
						}
					}
				}
			}));
	}

	/**
	 * Asks the server for a feed with minEventTimeMs of 1, stores the returned feedId, restarts
	 * event numbering at 1, then subscribes.
	 */
	private void createFeed() {
		LOG.trace("create feed");
		CreateFeedRequestAdto feedInfo = new CreateFeedRequestAdto();
		feedInfo.minEventTimeMs = 1;
		watchdog.kickPeriodically("agent-create-feed", LONG_POLL_REQUEST_TIMEOUT_SECS);
		newRequest(FEED_URL)
			.content(new StringContentProvider(gson.toJson(feedInfo)), APPLICATION_JSON)
			.method(HttpMethod.POST.asString())
			.send(agentOnComplete(new BufferingResponseListener() {
				@Override
				public void onComplete(Result result) {
					synchronized (ExternalAgentPollingClient.this) {
						if (checkResponseSuccess("creating feed", result, SessionState.SETUP)) {
							nextId = 1;
							String content = getContentAsString();
							CreateFeedResponseAdto adto = gson.fromJson(content, CreateFeedResponseAdto.class);
							feedId = adto.feedId;
							subscribe();
						}
					}
				}
			}));
	}

	/**
	 * Serialized by Gson as the subscribe body; Gson reads the package-private fields directly.
	 */
	public static class SubscriptionAdto {
		String agentId;
		String feedId;
	}

	/**
	 * Last setup step: the returned subscriptionId selects this agent's events from each poll, and
	 * only here does the state become CONNECTED and logic.connected get called.
	 */
	private void subscribe() {
		SubscriptionAdto subscription = new SubscriptionAdto();
		subscription.agentId = logic.getAgentId();
		subscription.feedId = feedId;

		LOG.trace("subscribe");
		watchdog.kickPeriodically("agent-subscribe", LONG_POLL_REQUEST_TIMEOUT_SECS);
		newRequest(SUBSCRIBE_URL)
			.method(HttpMethod.POST.asString())
			.content(new StringContentProvider(gson.toJson(subscription)), APPLICATION_JSON)
			.send(agentOnComplete(new BufferingResponseListener() {
				@Override
				public void onComplete(Result result) {
					synchronized (ExternalAgentPollingClient.this) {
						if (checkResponseSuccess("subscribing to feed", result, SessionState.SETUP)) {
							String content = getContentAsString();
							CreateSubscriptionResponseAdto adto = gson.fromJson(content, CreateSubscriptionResponseAdto.class);
							subscriptionId = adto.subscriptionId;

							sessionState = SessionState.CONNECTED;
							logic.connected();
						}
					}
				}
			}));
	}

	private synchronized Request newRequest(String path) {
		return setupRequest(client.newRequest(url + path));
	}

	private synchronized Request newBulkRequest(URI uri) {
		return setupRequest(bulkHttpClient.newRequest(uri));
	}

	/**
	 * Each overload wraps the listener in a ThreadUtil named wrapper, labelled "agent" or "agent-"
	 * plus the did.
	 */
	private Response.CompleteListener agentOnComplete(Response.CompleteListener l) {
		return new ThreadUtil.NamedResponseCompleteListener(l, "agent", true);
	}

	private Response.CompleteListener agentOnComplete(String did, Response.CompleteListener l) {
		return new ThreadUtil.NamedResponseCompleteListener(l, "agent-" + did, true);
	}

	private Response.Listener agentOnComplete(Response.Listener.Adapter l) {
		return new ThreadUtil.NamedResponseAdapter(l, "agent", true);
	}

	private Response.Listener agentOnComplete(String did, Response.Listener.Adapter l) {
		return new ThreadUtil.NamedResponseAdapter(l, "agent-" + did, true);
	}

	/**
	 * Sets a 20-second default that callers may override afterwards, tracks the request, and adds
	 * a completion hook. When the last tracked request completes during
	 * AWAITING_REQUEST_COMPLETION, the hook returns to IDLE and calls fatalErrorOccurred again to
	 * schedule the reconnect.
	 */
	private Request setupRequest(Request req) {
		req.timeout(DEFAULT_REQUEST_TIMEOUT_SECS, TimeUnit.SECONDS);
		activeRequests.add(req);

		req.onComplete(agentOnComplete(new Response.CompleteListener() {
			@Override
			public void onComplete(Result result) {
				synchronized (ExternalAgentPollingClient.this) {
					activeRequests.remove(req);

					// If there is an error, we cancel all requests
					if ((sessionState == SessionState.AWAITING_REQUEST_COMPLETION)
							&& (activeRequests.size() == 0)) {
						sessionState = SessionState.IDLE;
						// Passes false because the backoff decision from the first call is already
						// held in needBackoff.
						fatalErrorOccurred(false);
					}
				}
			}
		}));

		return req;
	}

	/**
	 * Only 200 and 204 count as success; for example, a 201 or a transport failure with any status
	 * does not.
	 */
	private boolean isResponseSuccessful(Result result) {
		int status = result.getResponse().getStatus();
		return result.isSucceeded()
				&& ((status == HttpStatus.OK_200) || (status == HttpStatus.NO_CONTENT_204));
	}

	private boolean checkResponseSuccess(String operation, Result result, SessionState expectedState) {
		return checkResponse(operation, result, expectedState, true);
	}

	private boolean checkResponseValid(String operation, Result result, SessionState expectedState) {
		return checkResponse(operation, result, expectedState, false);
	}

	/**
	 * The order matters. A state mismatch returns false with no side effects. A 401 clears
	 * loggedIn and forces the success check. An unsuccessful reply starts recovery. Any other
	 * reply returns true only if a connection is wanted.
	 */
	private boolean checkResponse(String operation, Result result, SessionState expectedState, boolean failIfNotSuccessful) {
		if (sessionState != expectedState) {
			LOG.trace("Ignored " + operation + " response while in state " + sessionState);
			return false;
		}

		final int status = result.getResponse().getStatus();

		if (status == HttpStatus.UNAUTHORIZED_401) {
			loggedIn = false;
			failIfNotSuccessful = true;
		}

		if (failIfNotSuccessful && !isResponseSuccessful(result)) {
			String msg = "Error during " + operation;
			Throwable e = result.getFailure();
			if (e == null) {
				// The status is appended only when there is no exception to log.
				msg += ": " + status;
			}
			ExceptionUtil.log(LOG, msg, e);
			fatalErrorOccurred(true);
			return false;
		}

		if (wantConnection) {
			return true;
		}

		return false;
	}

	/**
	 * The window is max(1, backoffTimeS) + 1 seconds: 2 s when backoffTimeS is 0, and 11 s at the
	 * maximum of 10.
	 */
	private boolean hasRecentlyFailed() {
		long now = System.nanoTime();
		long recently = TimeUnit.NANOSECONDS.convert(Math.max(1, backoffTimeS) + 1, TimeUnit.SECONDS);
		return ((lastFailure > 0) && (now - lastFailure <= recently));
	}

	/**
	 * Cancels the backoff reset, marks the session lost, and tells the logic. It then either
	 * aborts the active requests and waits, or schedules a backoff retry, or logs in again at
	 * once.
	 */
	private synchronized void fatalErrorOccurred(boolean needBackoffIfNotLoggedIn) {
		if (resetBackoffTimerTask != null) {
			resetBackoffTimerTask.cancel(true);
			resetBackoffTimerTask = null;
		}

		// Allow complete failure if we were logged in, but otherwise infinite
		// re-try needs backing off
		if ((needBackoffIfNotLoggedIn && !loggedIn) || hasRecentlyFailed()) {
			needBackoff = true;
		}

		lastFailure = System.nanoTime();
		loggedIn = false;
		logic.disconnected();

		if (activeRequests.size() > 0) {
			LOG.trace("Terminating " + activeRequests.size() + " requests");
			sessionState = SessionState.AWAITING_REQUEST_COMPLETION;

			// In order to stop tasks, we cancel each request, and then
			// wait for callback. When we have callback for all requests
			// we can re-connect after a backoff. This way, we should not get
			// threads working on stale data after we've been evicted
			ArrayList<Request> reqs = new ArrayList<Request>(activeRequests);
			for (Request req : reqs) {
				req.abort(new IOException("An error has occurred - cancelling all requests"));
			}
		} else if (needBackoff) {
			// Successive backoffs wait 1, 2, 3 and so on up to 10 seconds, until resetBackoffTimer
			// runs after a stable login.
			if (backoffTimeS < MAX_BACKOFF_TIME_SECONDS) {
				backoffTimeS++;
			}
			LOG.trace("Starting backoff timer: " + backoffTimeS + "S");
			sessionState = SessionState.BACKOFF;
			needBackoff = false;
			watchdog.kickPeriodically("agent-backoff", backoffTimeS + 60);
			executor.schedule(new ThreadUtil.NamedRunnable(
					new Runnable() {
						@Override
						public void run() {
							synchronized (ExternalAgentPollingClient.this) {
								// If anything moved the state away from BACKOFF meanwhile, the
								// timer does nothing.
								if (sessionState == SessionState.BACKOFF) {
									sessionState = SessionState.IDLE;
									if (wantConnection) {
										// After the connect timeout, a dock controller is told
										// about it instead of a retry; with no dock controller,
										// login continues.
										if (connectTimeoutExpired) {
											IntelligentChargerBase dc = logic.getDockController();
											if (dc != null) {
												dc.agentConnectionTimeout();
												return;
											}
										}

										login();
									}
								}
							}
						}
					},
					"agent-backoff-timer", true), backoffTimeS, TimeUnit.SECONDS);
		} else {
			sessionState = SessionState.IDLE;
			if (wantConnection) {
				login();
			}
		}
	}

	/**
	 * The callback runs once per completed reply, with null unless the state is CONNECTED, a
	 * connection is wanted and the status is 200. A 401 also tears down the session.
	 */
	public void requestKey(String fingerprint, final RequestKeyCallback callback, String did) {
		LOG.trace("request key");

		newRequest(KEYS_URL + "/" + fingerprint)
			.method(HttpMethod.GET)
			.send(agentOnComplete(did, new BufferingResponseListener() {
				@Override
				public void onComplete(Result result) {
					synchronized (ExternalAgentPollingClient.this) {
						KeyAdto key = null;

						if (checkResponseValid("requesting shareable key", result, SessionState.CONNECTED)) {
							if (result.getResponse().getStatus() == HttpStatus.OK_200) {
								key = gson.fromJson(getContentAsString(), KeyAdto.class);
							}
						}

						callback.onKeyRetrieved(key);
					}
				}
			}));
	}

	public interface RequestKeyCallback {
		void onKeyRetrieved(KeyAdto key);
	}

	/**
	 * Same flow as requestKey, but for the server's default key.
	 */
	public void requestDefaultKey(final RequestKeyCallback callback, String did) {
		LOG.trace("request default key");

		newRequest(DEFAULT_KEY_URL)
			.method(HttpMethod.GET)
			.send(agentOnComplete(did, new BufferingResponseListener() {
				@Override
				public void onComplete(Result result) {
					synchronized (ExternalAgentPollingClient.this) {
						KeyAdto key = null;

						if (checkResponseValid("requesting default key", result, SessionState.CONNECTED)) {
							if (result.getResponse().getStatus() == HttpStatus.OK_200) {
								key = gson.fromJson(getContentAsString(), KeyAdto.class);
							}
						}

						callback.onKeyRetrieved(key);
					}
				}
			}));
	}

	public interface CreateFieldTripCallback {
		void onFieldTripCreated(CreateFieldTripAdto fieldTrip);
	}

	/**
	 * Sends the did as a JSON string, so "D1" becomes "\"D1\"". The callback receives null on any
	 * outcome other than a valid 200 reply.
	 */
	public void createFieldTrip(String did, final CreateFieldTripCallback callback) {
		LOG.trace("create new field trip");

		newRequest(FIELD_TRIP_URL)
			.method(HttpMethod.POST)
			.content(new StringContentProvider(gson.toJson(did)), APPLICATION_JSON)
			.send(agentOnComplete(did, new BufferingResponseListener() {
				@Override
				public void onComplete(Result result) {
					CreateFieldTripAdto fieldTrip = null;

					if (checkResponseValid("creating new field trip", result, SessionState.CONNECTED)) {
						if (result.getResponse().getStatus() == HttpStatus.OK_200) {
							fieldTrip = gson.fromJson(getContentAsString(), CreateFieldTripAdto.class);
						}
					}

					callback.onFieldTripCreated(fieldTrip);
				}
			}));
	}

	/**
	 * Posts a new ClockSync and passes the offset and round-trip time computed from the reply to
	 * AgentServerTime; any other outcome only logs an error.
	 */
	public void syncTime() {
		LOG.trace("Sychronising clock");
		newRequest(CLOCK_SYNC_URL)
			.method(HttpMethod.POST)
			.content(new StringContentProvider(gson.toJson(new ClockSync())), APPLICATION_JSON)
			.send(agentOnComplete(new BufferingResponseListener() {
				@Override
				public void onComplete(Result result) {
					if (checkResponseValid("synchronising clock", result, SessionState.CONNECTED)) {
						if (result.getResponse().getStatus() == HttpStatus.OK_200) {
							ClockSync s = gson.fromJson(getContentAsString(), ClockSync.class);
							long offset = s.getOffset();
							long roundTripTime = s.getRoundTripTime();
							LOG.info("Agent clock: offset(" + offset + "ms), round-trip(" + roundTripTime + "ms)");
							AgentServerTime.setOffset(offset, roundTripTime);
							return;
						}
					}
					LOG.error("Clock sync failed");
				}
			}));
	}

	/**
	 * Does not check the session state: any 200 reply's body is parsed as a JSON string and stored
	 * as the time-zone offset.
	 */
	public void getTimeZone() {
		LOG.trace("get timezone");
		newRequest(TIME_ZONE_URL)
			.method(HttpMethod.GET)
			.send(agentOnComplete(new BufferingResponseListener() {
				@Override
				public void onComplete(Result result) {
					if (result.getResponse().getStatus() == HttpStatus.OK_200) {
						AgentServerTime.setTimezoneOffset(gson.fromJson(getContentAsString(), String.class));
					}
				}
			}));
	}

	public class TouchAssignDataAdto {
		public String agentId;
		public String input;

		public TouchAssignDataAdto(String agent, String value) {
			agentId = agent;
			input = value;
		}
	}

	/**
	 * Dropped while not logged in; a failed reply tears the session down through
	 * checkResponseSuccess.
	 */
	public synchronized void touchAssignScan(String value) {
		LOG.trace("touch assign scan");
		if (!loggedIn) {
			return;
		}
		newRequest(RFID_URL)
			.method(HttpMethod.POST)
			.content(new StringContentProvider(gson.toJson(new TouchAssignDataAdto(logic.getAgentId(), value))), APPLICATION_JSON)
			.send(agentOnComplete(new BufferingResponseListener() {
				@Override
				public void onComplete(Result result) {
					synchronized (ExternalAgentPollingClient.this) {
						checkResponseSuccess("touch assign scan", result, SessionState.CONNECTED);
					}
				}
			}));
	}

	public synchronized boolean wasLoginAttempted() {
		return loginAttempted;
	}

	/**
	 * Streams each body chunk into os as it arrives and passes the final Result to the caller's
	 * listener. The stream is not closed here.
	 */
	public void getFirmware(String imageId, final OutputStream os, final Response.CompleteListener onComplete) {
		LOG.info("Fetching firmware: " + imageId);

		Request firmwareRequest = newRequest(FIRMWARE_URL + '/' + imageId)
			.method(HttpMethod.GET)
			.timeout(IMG_DOWNLOAD_TIMEOUT_SECS, TimeUnit.SECONDS);

		Request inactivityRequest = firmwareRequest;
		HttpUtil.setupContentInactivityTimeout(executor, inactivityRequest, "Firmware image download", false, true);

		firmwareRequest.send(agentOnComplete(new Response.Listener.Adapter() {
			@Override
			public void onContent(Response response, ByteBuffer content) {
				try {
					BufferUtil.writeTo(content, os);
				} catch (IOException e) {
					// A write failure aborts the response, so the caller's onComplete sees a
					// failed Result.
					response.abort(e);
				}
			}

			@Override
			public void onComplete(Result result) {
				onComplete.onComplete(result);
			}
		}));
	}
}
