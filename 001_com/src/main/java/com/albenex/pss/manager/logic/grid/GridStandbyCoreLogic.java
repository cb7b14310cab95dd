package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.logic.grid.GridStandbyStatus.GridStandbyCoreState;
import com.albenex.pss.manager.logic.grid.dto.CoreListUpdateMsg;
import com.albenex.pss.manager.logic.grid.dto.CorePropertiesUpdateMsg;
import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.StandbyAcceptMsg;
import com.albenex.pss.manager.logic.grid.dto.StandbyHelloMsg;
import com.albenex.pss.manager.model.GridCore;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.vds.VdsServerUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * The standby side of a core node: while another core node is active, this one connects to it as
 * a standby (STANDBY_HELLO), learns the header that proves the active node's requests, and follows
 * its messages. It tries the known core addresses in turn until one accepts it. When the active
 * node goes away without announcing a restart, this node restarts so that it can take over; when
 * a restart was announced, it waits for the active node to come back.
 */
public class GridStandbyCoreLogic {

	private static final Log LOG = Log.makeLog();

	/** Pause between rounds of connection attempts. */
	static final long RETRY_DELAY_MS = 10_000;
	/** How long a secondary core lets a primary core start first. */
	static final long SECONDARY_CORE_DELAY_MS = 10_000;
	/** How long to wait for an active node that announced a restart. */
	static final long AWAITED_RESTART_TIMEOUT_MS = 10 * 60_000;

	private final Logic logic;
	private final GridLogic gridLogic;
	private final ScheduledExecutorService executor;

	private final Object stateLock = new Object();
	private GridStandbyCoreState state = GridStandbyCoreState.INITIALISING;
	private String activeWsAddress;
	private String activeAuthHeader;
	private long waitingSince;
	private final Set<String> coreAddresses = new LinkedHashSet<>();

	private WebSocketClient client;
	private StandbySocket socket;
	private Thread keepAliveThread;
	private volatile boolean shutdown;

	GridStandbyCoreLogic(Logic logic, GridLogic gridLogic, ScheduledExecutorService executor) {
		this.logic = logic;
		this.gridLogic = gridLogic;
		this.executor = executor;
	}

	/**
	 * Starts looking for the active core node.
	 */
	void initialise() throws Exception {
		client = new WebSocketClient();
		// Messages of up to 16,000,000 bytes are accepted from the active node.
		client.setMaxBinaryMessageSize(16_000_000);
		client.start();
		synchronized (stateLock) {
			state = GridStandbyCoreState.CONNECTING;
		}
		// The search runs on the grid executor, so initialise() returns without waiting for a
		// connection.
		executor.execute(this::connectToActiveCore);
	}

	void shutdown() {
		// This is set first, so a running search stops and connectionLost neither restarts nor
		// reschedules.
		shutdown = true;
		if (keepAliveThread != null) {
			keepAliveThread.interrupt();
		}
		if (client != null) {
			try {
				client.stop();
			} catch (Exception e) {
				LOG.error(e, "Failed to stop standby web socket client");
			}
		}
	}

	/**
	 * A core node that is not the primary one gives the primary a head start on the database.
	 */
	void delayAcquiringDbMutexIfSecondaryCore() {
		GridCoreProperties properties = gridLogic.getCoreProperties();
		if (properties != null && !properties.getPrimary()) {
			LOG.info("Secondary core node: waiting %s ms before taking the database", SECONDARY_CORE_DELAY_MS);
			try {
				Thread.sleep(SECONDARY_CORE_DELAY_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	GridStandbyStatus getStandbyState() {
		synchronized (stateLock) {
			return new GridStandbyStatus(state, activeWsAddress);
		}
	}

	String getActiveWsAddress() {
		synchronized (stateLock) {
			return activeWsAddress;
		}
	}

	/**
	 * True for the header with which the active core node currently proves its requests.
	 */
	boolean isValidActiveAuthHeader(String auth) {
		synchronized (stateLock) {
			// A null header never matches, even while there is no active header.
			return auth != null && activeAuthHeader != null && auth.equals(activeAuthHeader);
		}
	}

	/**
	 * The addresses to try: those the active node sent, else those of the other core records.
	 */
	private List<String> getAddressesToTry() {
		synchronized (stateLock) {
			// Addresses sent by the active node take precedence over the database. They are copied
			// under the lock so the loop sees a stable list.
			if (!coreAddresses.isEmpty()) {
				return new ArrayList<>(coreAddresses);
			}
		}
		List<String> addresses = new ArrayList<>();
		Long ownId = gridLogic.getCoreId();
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			for (GridCore core : ctxt.db.gridCore.findAllWithWsAddresses()) {
				// This node's own record is skipped. If the own id is not known yet, every record
				// is tried.
				if (ownId == null || !ownId.equals(core.getId())) {
					addresses.add(core.getSanitisedWsAddress());
				}
			}
		} catch (Throwable t) {
			// A failed read yields an empty list. That round tries nothing and is retried after
			// the delay.
			LOG.error(t, "Cannot read the core node addresses");
		}
		return addresses;
	}

	private void connectToActiveCore() {
		if (shutdown) {
			return;
		}
		for (String address : getAddressesToTry()) {
			if (shutdown) {
				return;
			}
			try {
				StandbySocket candidate = new StandbySocket(address);
				URI uri = new URI(address).resolve(GridWebServer.PATH);
				LOG.info("Standby core connecting to %s", uri);
				// The connect waits up to RETRY_DELAY_MS and awaitAccept up to the same again, so
				// one address can take about 20 s.
				client.connect(candidate, uri, GridLogic.makeWebsocketUpgradeRequest(logic.getInitSettings().getGridWebsocketPassword()))
					.get(RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
				// The search stops at the first address that accepts, and that socket stays open.
				if (candidate.awaitAccept()) {
					return;
				}
				// A core that refuses is disconnected before the next address is tried.
				candidate.closeQuietly();
			} catch (Throwable t) {
				LOG.info("Standby core could not connect to %s: %s", address, t.getMessage());
			}
		}
		// The awaited-restart timeout is checked only after a full round has failed.
		if (checkAwaitedRestartExpired()) {
			return;
		}
		executor.schedule(this::connectToActiveCore, RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
	}

	/**
	 * Restarts this node when an awaited restart of the active node takes too long.
	 */
	private boolean checkAwaitedRestartExpired() {
		synchronized (stateLock) {
			// For example, when waiting started at time t, the restart happens only once now minus
			// t reaches 600,000 ms.
			if (state != GridStandbyCoreState.WAITING_FOR_RESTART || System.currentTimeMillis() - waitingSince < AWAITED_RESTART_TIMEOUT_MS) {
				return false;
			}
		}
		LOG.warn("Active core node did not come back from its restart; restarting to take over");
		logic.restart();
		return true;
	}

	private void accepted(StandbySocket acceptedSocket, StandbyAcceptMsg msg) {
		LOG.info("Standby core accepted by %s: %s", acceptedSocket.address, msg);
		synchronized (stateLock) {
			socket = acceptedSocket;
			state = GridStandbyCoreState.CONNECTED;
			activeWsAddress = acceptedSocket.address;
			activeAuthHeader = msg.activeAuthHeader;
		}
		try {
			Long ownId = gridLogic.getCoreId();
			GridCoreProperties properties = gridLogic.getCoreProperties();
			// The properties file is rewritten only when the id or the primary flag differs from
			// what the active node sent.
			if (ownId == null || ownId != msg.id || properties == null || properties.getPrimary() != msg.primary) {
				gridLogic.writeCoreSettingsFile(msg.id, msg.primary);
			}
		} catch (Exception e) {
			LOG.error(e, "Failed to store the core properties sent by the active core");
		}
		keepAliveThread = new Thread(new GridKeepAliveTask(acceptedSocket, GridKeepAliveTask.ACTIVE_KEEP_ALIVE_INTERVAL_MS), "grid-standby-keepalive");
		// A daemon thread, so the keep-alive does not keep the JVM running.
		keepAliveThread.setDaemon(true);
		keepAliveThread.start();
	}

	private void connectionLost(StandbySocket lostSocket) {
		boolean restart;
		synchronized (stateLock) {
			// Closes of candidates that were never accepted, or of a socket already replaced,
			// change nothing.
			if (lostSocket != socket) {
				return;
			}
			socket = null;
			activeAuthHeader = null;
			// An active node lost without warning makes this node restart and take over. After
			// ACTIVE_EXPECTED_RESTART the state is WAITING_FOR_RESTART, and this node keeps
			// searching until the timeout instead.
			restart = state == GridStandbyCoreState.CONNECTED;
			if (!restart) {
				state = GridStandbyCoreState.WAITING_FOR_RESTART;
			}
		}
		if (keepAliveThread != null) {
			keepAliveThread.interrupt();
		}
		// After shutdown there is neither a restart nor a retry.
		if (shutdown) {
			return;
		}
		if (restart) {
			LOG.warn("Lost the active core node at %s; restarting to take over", lostSocket.address);
			logic.restart();
		} else {
			executor.schedule(this::connectToActiveCore, RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * The connection to one candidate active core node.
	 */
	private class StandbySocket extends GridConnectToCoreSocket {
		private final String address;
		private final Object acceptLock = new Object();
		private Boolean acceptResult;

		StandbySocket(String address) {
			super(GridStandbyCoreLogic.this.logic, GridStandbyCoreLogic.this.gridLogic, (s, error, message) -> {
			}, address);
			this.address = address;
		}

		@Override
		public void onWebSocketConnect(Session session) {
			super.onWebSocketConnect(session);
			StandbyHelloMsg hello = new StandbyHelloMsg();
			hello.version = Version.getVdsReportedVersion();
			hello.coreId = gridLogic.getCoreId();
			hello.name = VdsServerUtil.guessPublicHost(null);
			GridCoreProperties properties = gridLogic.getCoreProperties();
			hello.primary = properties != null && properties.getPrimary();
			sendJson(GridMessageType.STANDBY_HELLO, hello);
		}

		@Override
		protected void handleMessage(GridMessageType messageType, ByteArrayInputStream bais) {
			switch (messageType) {
				case STANDBY_ACCEPT:
					StandbyAcceptMsg acceptMsg = decodeJson(StandbyAcceptMsg.class, bais);
					accepted(this, acceptMsg);
					// accepted() runs before the waiter wakes, so the state is already CONNECTED
					// when awaitAccept returns true.
					setAcceptResult(true);
					break;
				case WORKER_ACCEPT:
					// A core that is not active answers a hello with the active core's address only.
					setAcceptResult(false);
					break;
				case ACTIVE_EXPECTED_RESTART:
					LOG.info("Active core node %s announced a restart", address);
					synchronized (stateLock) {
						state = GridStandbyCoreState.WAITING_FOR_RESTART;
						// The awaited-restart timeout counts from this moment.
						waitingSince = System.currentTimeMillis();
					}
					break;
				case CORE_PROPERTIES_UPDATE:
					CorePropertiesUpdateMsg update = decodeJson(CorePropertiesUpdateMsg.class, bais);
					// The primary flag is stored only once this node knows its own id.
					Long id = gridLogic.getCoreId();
					if (id != null) {
						try {
							gridLogic.writeCoreSettingsFile(id, update.primary);
						} catch (Exception e) {
							LOG.error(e, "Failed to store the updated core properties");
						}
					}
					break;
				case CORE_LIST_UPDATE:
					CoreListUpdateMsg list = decodeJson(CoreListUpdateMsg.class, bais);
					if (list.wsAddresses != null) {
						synchronized (stateLock) {
							coreAddresses.clear();
							// The list replaces the earlier one rather than adding to it. Empty
							// entries are dropped, and the set keeps the order while discarding
							// duplicates.
							list.wsAddresses.stream().filter(a -> !StringUtil.isEmpty(a)).forEach(coreAddresses::add);
						}
					}
					break;
				default:
					// Keep-alive replies, licence changes and the like need nothing from a standby.
					bais.readAllBytes();
					break;
			}
		}

		@Override
		public void onWebSocketClose(int statusCode, String reason) {
			super.onWebSocketClose(statusCode, reason);
			// A close before any answer wakes awaitAccept with false.
			setAcceptResult(false);
			connectionLost(this);
		}

		@Override
		public void onWebSocketError(Throwable cause) {
			super.onWebSocketError(cause);
			setAcceptResult(false);
			connectionLost(this);
		}

		private void setAcceptResult(boolean result) {
			synchronized (acceptLock) {
				// The first result wins, and later calls are ignored.
				if (acceptResult == null) {
					acceptResult = result;
					acceptLock.notifyAll();
				}
			}
		}

		boolean awaitAccept() throws InterruptedException {
			long deadline = System.currentTimeMillis() + RETRY_DELAY_MS;
			synchronized (acceptLock) {
				while (acceptResult == null && System.currentTimeMillis() < deadline) {
					// At least 1 ms, because wait(0) would wait with no time limit.
					acceptLock.wait(Math.max(1, deadline - System.currentTimeMillis()));
				}
				// A timeout leaves the result null, which counts as refused.
				return Boolean.TRUE.equals(acceptResult);
			}
		}

		void closeQuietly() {
			if (session != null && session.isOpen()) {
				session.close();
			}
		}
	}
}
