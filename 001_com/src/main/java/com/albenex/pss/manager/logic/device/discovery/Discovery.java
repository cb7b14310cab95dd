/*
 * Finds devices and dock controllers over UDP and keeps a timed record of each one it sees. A
 * background "discovery" thread wakes every 10 to 15 seconds and makes sure there is one
 * DiscoverySocket thread per local discovery address. Each socket thread sends a hello to the
 * client ports, then parses the replies. Replies whose hw field starts with "icb" go to the
 * dock-controller handling, and all others go to the device handling. Each record in devices and
 * dockControllers owns a timeout task on deviceStatusExecutor, and each new discovery pushes that
 * task back. USB driver callbacks (updateDriverDeviceList) and ACS open requests share the devices
 * and acsDevices maps with the socket threads; where both locks are taken, acsDevices is locked
 * before devices. The knownSockets lock guards both knownSockets and deadSockets.
 */
package com.albenex.pss.manager.logic.device.discovery;

import com.albenex.pss.manager.comms.CommsServer;
import com.albenex.pss.manager.comms.DevagentOpenResponseAdto;
import com.albenex.pss.manager.comms.DiscoveredDevice;
import com.albenex.pss.manager.comms.DiscoveryDriverAdto;
import com.albenex.pss.manager.comms.UsbDriverAdto;
import com.albenex.pss.manager.comms.UsbDriverDevice;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerConfiguration;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerStatusUpdate;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.DeviceDiscoveryPath;
import com.albenex.pss.manager.model.LegacyUpgradeStatus;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.ShutDownInProgress;
import com.albenex.pss.manager.model.StaticNetworkOptions;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.util.Hostname;
import com.albenex.pss.manager.util.Ipv6Util;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DockControllerLocationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceLocationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.UsbLocationAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.PssThreadUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;

import jakarta.ws.rs.core.UriBuilder;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.apache.http.conn.util.InetAddressUtils;

public class Discovery {
	private static final Log LOG = Log.makeLog();

	/**
	 * Hellos go to this port on the remote side when no client ports are supplied; each
	 * DiscoverySocket binds locally to the server port below.
	 */
	private static final int ALBENEX_DISCOVERY_CLIENT_PORT = 9009;
	private static final int ALBENEX_DISCOVERY_SERVER_PORT = 9010;

	/**
	 * Used by send when an address has no client ports, and by UsbDriverPorts when no driver has
	 * registered a port outside multi mode.
	 */
	private static final Iterable<Integer> defaultClientPorts = Collections.singleton(ALBENEX_DISCOVERY_CLIENT_PORT);
	
	private static final int DISCOVERY_VERSION = 3;

	private static final String HELLO = "ALBENEX-PSS-HELLO,v=" + DISCOVERY_VERSION;

	/**
	 * Requested as the OS receive buffer of each socket; each packet is still read into a
	 * 1024-byte array in receive.
	 */
	private static final int RECV_BUFFER_SIZE = 1048576;
	
	private static final boolean LOG_RECV_STATS = false;  // debug

	/**
	 * Serves as both the socket read timeout, which ends each receive phase, and the minimum
	 * length of one send-and-receive cycle per socket.
	 */
	private static final int REPLY_WAIT_MS = 4000;
	/**
	 * transmitAndReceive sleeps FAILURE_DELAY_MS after a pass that leaves an error pending, and
	 * INTERFACE_SEARCH_DELAY_MS otherwise; INTERFACE_SEARCH_DELAY_MS is also the dock-controller
	 * timeout.
	 */
	private static final long FAILURE_DELAY_MS = 10000;
	private static final long INTERFACE_SEARCH_DELAY_MS = 15000;

	/**
	 * Put as the dock-controller did in USB ACS open responses, which have no real dock
	 * controller.
	 */
	public static final String FAKE_USB_ACS_DC_LOCATION_DID = "usb-acs-not-a-dc";

	private final Logic logic;
	private final PssServerListenerSet listeners;
	/**
	 * Keyed by the local address's getHostAddress text, which is also each socket's uniqueName;
	 * all access holds the knownSockets lock.
	 */
	private final Map<String, DiscoverySocket> knownSockets = new HashMap<>();
	/**
	 * Socket threads add themselves here as they exit; removeDeadSockets later drops them from
	 * knownSockets so that a later pass can make a new socket for the same address.
	 */
	private final List<DiscoverySocket> deadSockets = new ArrayList<>();
	/**
	 * Holds at most one unreported failure; socket threads and the discovery thread set it through
	 * setError, and transmitAndReceive takes and clears it in its finally block.
	 */
	private final AtomicReference<Throwable> error = new AtomicReference<Throwable>();
	private final AtomicBoolean shuttingDown = new AtomicBoolean();
	/**
	 * Non-null exactly while a discovery thread is registered; start claims it with compareAndSet,
	 * and shutDown clears it with getAndSet.
	 */
	private final AtomicReference<Thread> thread = new AtomicReference<Thread>();
	/**
	 * Keyed by DevicePath, whose equality uses only did, address and netIf; guarded by
	 * synchronized(devices).
	 */
	private final Map<DeviceDiscoveryPath, DeviceStatus> devices = new HashMap<>();
	private final Map<String, AcsDevice> acsDevices = new HashMap<>();
	/**
	 * Keyed by dock-controller did and guarded by synchronized(dockControllers);
	 * handleDeviceResponse looks entries up by a reply's icbMac value.
	 */
	private final Map<String, DockControllerDeviceStatus> dockControllers = new HashMap<>();
	/**
	 * Runs the timeout tasks of all status objects; only shutDown(true) stops it, so after
	 * shutDown(false) pending timeouts still fire.
	 */
	private final ScheduledExecutorService deviceStatusExecutor = PssThreadUtil.newTimeoutExecutor("discovery-timeout");
	/**
	 * A single counter for all sockets, read by getLatestSequenceNumberSent.
	 */
	private final AtomicLong sequenceNumber = new AtomicLong();
	private final CommsServer acsServer;
	/**
	 * Sent as bsId in every hello.
	 */
	private final String basestationId;
	private final boolean allowNetworkDeviceDiscovery;
	private final boolean allowOpenDcDeviceDiscovery;

	private final UsbDriverPorts usbDriverPorts = new UsbDriverPorts();

	/**
	 * Non-null only when both acsServer and a regex were given; it is matched against local
	 * addresses to pick the sockets that advertise the ACS port.
	 */
	private Pattern acsExtraNetworksPattern;

	/**
	 * Reads both discovery permissions once here, so later changes to the init settings do not
	 * affect this instance; an invalid regex fails here with Pattern.compile's exception.
	 */
	public Discovery(CommsServer acsServer, String acsExtraNetworksRegex, Logic logic, PssServerListenerSet listeners) {
		this.acsServer = acsServer;

		if(acsServer != null && acsExtraNetworksRegex != null)
			acsExtraNetworksPattern = Pattern.compile(acsExtraNetworksRegex);
			
		this.logic = logic;
		this.listeners = listeners;
		basestationId = Basestation.LOCAL.getRandomIdAsHex();

		allowNetworkDeviceDiscovery = this.logic.getInitSettings().allowNetworkDeviceDiscovery();
		allowOpenDcDeviceDiscovery = this.logic.getInitSettings().allowOpenDcDeviceDiscovery();
	}

	/**
	 * Must be called while not running; it clears shuttingDown first, so a Discovery that has been
	 * shut down can be started again.
	 */
	public void start() {
		assert !isRunning();

		shuttingDown.set(false);

		// Logs the interfaces once, then repeats discovery passes until shuttingDown is set; each
		// pass ends with a 10-second or 15-second sleep that shutDown's interrupt cuts short.
		final Thread localThread = new Thread(() -> {
			LOG.info("Discovery thread starting");

			try {
				logInterfaceInfo();
			} catch(Throwable e) {
				LOG.error(e, "Failed to log initial interface info");
			}

			while(!shuttingDown.get())
				transmitAndReceive();

			LOG.info("Discovery thread shutting down.");
		}, "discovery");

		// Only the thread that wins the compareAndSet is started; a newly built thread that loses
		// is thrown away.
		if(thread.compareAndSet(null, localThread))
			localThread.start();
		else {
			LOG.error("Discovery already running!");
			shuttingDown.set(true);
		}
	}

	/**
	 * With managerShuttingDown true, the timeout executor is stopped at once, so no pending device
	 * or dock-controller timeout runs afterwards. With false, records and their timeouts are kept.
	 */
	public void shutDown(boolean managerShuttingDown) {
		LOG.info("Discovery thread receiving shutdown");

		if(managerShuttingDown)
			deviceStatusExecutor.shutdownNow();

		// The flag is set before the interrupt, so a loop woken from its sleep sees shuttingDown
		// and exits, and transmitAndReceive skips error reporting.
		Thread localThread = thread.getAndSet(null);
		if(localThread != null) {
			shuttingDown.set(true);

			localThread.interrupt();

			try {
				localThread.join();
			} catch(InterruptedException e) {
				LOG.error(e, "Discovery thread join interrupted");
				Thread.currentThread().interrupt();
			}
		}

		// Runs after the join, and also when no thread was registered, so socket threads left by
		// an earlier run are stopped too; addDiscoverySocket refuses new sockets once shuttingDown
		// is set.
		removeAllSockets();
	}

	public boolean isRunning() {
		return thread.get() != null;
	}

	/**
	 * Runs one pass: it creates any missing sockets, then in finally reports the pending error,
	 * whether it came from this pass or from a socket thread. The early returns still pass through
	 * finally, so every pass ends with a report-and-sleep step.
	 */
	private void transmitAndReceive() {
		try {
			try {
				findNewDiscoverySockets();
			} catch(InterruptedException e) {
				if(shuttingDown.get())
					LOG.info("Shutting down");
				else
					setError(e);
				Thread.currentThread().interrupt();
				return;
			} catch(Throwable e) {
				LOG.error(e, "Received error in findNewDiscoverySockets()");
				setError(e);
				return;
			}
		} finally {
			Throwable e = error.getAndSet(null);
			if(e != null) {
				// SilentException failures (bind or send problems) and errors seen during shutdown
				// are only logged; only other errors reach listeners.
				if(!(e instanceof SilentException) && !shuttingDown.get()) {
					LOG.error(e, "Discovery error");
					listeners.fireError(new Error("Discovery error: " + e.getMessage(), e));
				} else
					LOG.error(e, "Silent exception");

				if(!shuttingDown.get()) {
					try {
						Thread.sleep(FAILURE_DELAY_MS);
					} catch(InterruptedException e2) {
						Thread.currentThread().interrupt();
					}
				}
			} else if(!shuttingDown.get()) {
				try {
					Thread.sleep(INTERFACE_SEARCH_DELAY_MS);
				} catch(InterruptedException e2) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * Tries every discovery address from the site and USB driver ports. A SilentException on one
	 * address does not skip the rest; the first one is rethrown at the end, so the pass takes the
	 * 10-second error delay.
	 */
	private void findNewDiscoverySockets() throws Throwable {
		SilentException silent = null;
		for(DiscoveryAddresses.DiscoveryAddress addr : DiscoveryAddresses.getDiscoveryAddresses(logic.getSite(), usbDriverPorts)) {
			try {
				addDiscoverySocket(addr.localLinkLocalAddr, addr.remoteAddr, addr.remoteAddrStr, addr.clientPorts);
			} catch(SilentException e) {
				if(silent == null)
					silent = e;
			}
		}
		if(silent != null)
			throw silent;
	}

	/**
	 * Caller must hold the knownSockets lock; it drops finished socket threads so that
	 * addDiscoverySocket sees no socket for their address and makes a new one.
	 */
	private void removeDeadSockets() {
		for(DiscoverySocket deadSocket : deadSockets)
			knownSockets.remove(deadSocket.uniqueName);

		deadSockets.clear();
	}

	/**
	 * Repeats until knownSockets is empty: it takes a snapshot, stops and interrupts every socket,
	 * and joins them. Each thread adds itself to deadSockets as it exits, so the next round's
	 * removeDeadSockets removes it, and any socket added meanwhile is caught by a later round.
	 */
	private void removeAllSockets() {
		while(true) {
			final HashSet<DiscoverySocket> sockets;
			synchronized(knownSockets) {
				removeDeadSockets();
				sockets = new HashSet<>(knownSockets.values());
			}

			if(sockets.isEmpty())
				break;

			for(DiscoverySocket sock : sockets) {
				sock.requestStop();
				sock.interrupt();
			}

			for(DiscoverySocket sock : sockets) {
				try {
					sock.join();
				} catch(InterruptedException e) {
					LOG.error(e, "Discovery socket %s: join interrupted", sock);
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * Keeps the first error; a second error that arrives before the first is consumed is only
	 * logged, wrapped in an Error, and is not reported to listeners.
	 */
	private void setError(Throwable e) {
		if(!error.compareAndSet(null, e)) {
			final Error x = new Error(e);
			x.fillInStackTrace();
			LOG.error(x, "Error already set");
			
		}
	}

	/**
	 * Keeps one socket per local address. If the existing socket sends to a different remote
	 * address, it is only stopped here; its replacement is made on a later pass, after the old
	 * thread has ended and been removed as dead. A BindException, for example when the server port
	 * is already taken on that address, becomes a SilentException.
	 */
	private void addDiscoverySocket(InetAddress localAddress, InetAddress remoteAddress, String remoteAddrStr, Iterable<Integer> clientPorts)
			throws SocketException, SilentException {
		synchronized(knownSockets) {
			// Checked under the lock so that no socket is added after removeAllSockets has started
			// draining.
			if(shuttingDown.get()) return;

			removeDeadSockets();

			String key = localAddress.getHostAddress();
			DiscoverySocket sock = knownSockets.get(key);

			if(sock == null) {
				Integer acsPort = getAcsPort(localAddress);
				String acsDiag = acsPort != null ? ", advertising ACS port " + acsPort : "";
				LOG.info("Discovery listening on " + localAddress.getHostAddress() + " & sending to " + remoteAddress.getHostAddress() + acsDiag);
				try {
					// Binds the server port on this one local address; the 4000 ms timeout makes
					// receive throw SocketTimeoutException when replies stop.
					DatagramSocket socket = new DatagramSocket(ALBENEX_DISCOVERY_SERVER_PORT, localAddress);
					socket.setSoTimeout(REPLY_WAIT_MS);
					socket.setReceiveBufferSize(RECV_BUFFER_SIZE);
					sock = new DiscoverySocket(socket, remoteAddress, remoteAddrStr, clientPorts, key, acsPort);
					knownSockets.put(key, sock);
					// Started while the lock is held; the thread's own finally block takes the
					// same lock only when it exits.
					sock.start();
				} catch(BindException e) { throw new SilentException(e); }
			} else if(!sock.remoteAddr.equals(remoteAddress)) {
				LOG.error("Removing existing discovery socket listening on " + localAddress.getHostAddress() + " sending to "
						+ sock.remoteAddr.getHostAddress() + " not " + remoteAddress.getHostAddress());
				sock.requestStop();
			}
		}
	}

	/**
	 * Matches the whole textual host address and is false when no pattern is configured.
	 */
	private boolean isAcsExtraNetwork(InetAddress localAddress) {
		return acsExtraNetworksPattern != null && acsExtraNetworksPattern.matcher(localAddress.getHostAddress()).matches();
	}

	/**
	 * Returns the ACS server port only for local addresses on the extra networks and only when
	 * that port is positive; otherwise it returns null, and hellos from that socket carry no acs
	 * field. acsServer cannot be null here, because the pattern exists only when acsServer was
	 * given.
	 */
	public Integer getAcsPort(InetAddress localAddress) {
		if(this.isAcsExtraNetwork(localAddress)) {
			int acsPort = acsServer.getPort();
			if(acsPort > 0)
				return acsPort;
		}

		return null;
	}

	/**
	 * Gives the n value of the most recent hello from any socket, or 0 before the first one.
	 */
	public synchronized long getLatestSequenceNumberSent() {
		return sequenceNumber.get();
	}

	/**
	 * One thread per local address that owns its DatagramSocket. It loops: send hellos, read
	 * replies until the read times out, then wait so that a cycle lasts at least REPLY_WAIT_MS.
	 */
	private class DiscoverySocket extends Thread {

		public final DatagramSocket socket;
		public final InetAddress remoteAddr;
		public final String uniqueName;
		public final AtomicBoolean stopRequested = new AtomicBoolean();

		private final Iterable<Integer> clientPorts;

		private final Integer acsPort;
		private int pktsReceived;
		private int bytesReceived;

		public DiscoverySocket(DatagramSocket socket, InetAddress remoteAddr, String remoteAddrStr,
					Iterable<Integer> clientPorts, String uniqueName, Integer acsPort) {
			// Uses no thread group, no Runnable (run is overridden), a placeholder name and a
			// requested 256 KiB stack. The real name needs getId, which is only available after
			// super has run.
			super(null, null, "?", 256 * 1024L);
			setName(getId() + "-discovery-" + uniqueName);
			this.socket = socket;
			this.remoteAddr = remoteAddr;
			this.clientPorts = clientPorts;
			this.uniqueName = uniqueName;
			this.acsPort = acsPort;
		}

		/**
		 * The flag is set before the socket is closed, so the SocketException that close causes in
		 * a blocked receive is treated as a normal stop, not an error.
		 */
		public void requestStop() {
			stopRequested.set(true);
			socket.close();
		}

		@Override
		public void run() {
			try {
				// Per cycle, for example: replies arrive for 1500 ms and then 4000 ms of silence
				// trigger the timeout, so elapsed is 5500 ms and there is no sleep. The sleep
				// happens only when the receive phase ended in under 4000 ms with no stop
				// requested.
				mainloop:
				while(!stopRequested.get()) {
					// transmit
					pktsReceived = 0;
					bytesReceived = 0;
					send(socket, remoteAddr);

					// receive
					final long receiveStart = System.currentTimeMillis();
					long receiveEnd;
					try {
						while(!stopRequested.get())
							receive(socket);
					} catch(SocketTimeoutException e) {
					} catch(SocketException e) {
						// Closed with a stop requested is the normal way out; any other socket
						// error is reported, and the thread ends and leaves its address to be
						// rebuilt on a later pass.
						if(socket.isClosed() && stopRequested.get())
							break mainloop;
						setError(e);
						break mainloop;
					} finally {
						receiveEnd = System.currentTimeMillis();
					}
					if(LOG_RECV_STATS)
						LOG.debug("pkts=%s bytes=%s time=%.3fs", pktsReceived, bytesReceived, (receiveEnd - receiveStart) * 0.001);
					long receiveElapsed = receiveEnd - receiveStart;
					if(!stopRequested.get() && receiveElapsed < REPLY_WAIT_MS)
						Thread.sleep(REPLY_WAIT_MS - receiveElapsed);
				}
			} catch(SilentException e) {
			} catch(InterruptedException e) {
				if(!stopRequested.get())
					setError(e);
				Thread.currentThread().interrupt();
			} catch(Throwable e) {
				setError(e);
			} finally {
				// Whatever the exit path, the socket ends up closed and the thread is put on
				// deadSockets; removeDeadSockets and removeAllSockets depend on this.
				if(socket.isClosed())
					LOG.info("Socket closed");
				else {
					LOG.info("Socket closing");
					socket.close();
				}
				synchronized(knownSockets) {
					deadSockets.add(this);
				}
			}
		}

		private void send(DatagramSocket s, InetAddress remoteAddress) throws SilentException {
			// One counter is shared by all sockets and advances once per hello, not once per port.
			// A hello looks like "ALBENEX-PSS-HELLO,v=3,n=42,bsId=...", with ",acs=<port>" added
			// when an ACS port is advertised.
			final long n = sequenceNumber.incrementAndGet();
			String hello = HELLO + ",n=" + n + ",bsId=" + basestationId;
			if(acsPort != null)
				hello += ",acs=" + acsPort;
			final byte[] buffer = StringUtil.toUtf8(hello);
			// The same bytes go to each port. When clientPorts is the UsbDriverPorts instance, the
			// ports are read again on every send; a failure on one port skips the ports after it.
			for(Integer port: clientPorts == null ? defaultClientPorts : clientPorts) {
				try {
					s.send(new DatagramPacket(buffer, buffer.length, remoteAddress, port));
				} catch(IOException e) { throw new SilentException(e); }
			}
		}

		/**
		 * Blocks for one packet; any datagram longer than 1024 bytes is cut to that length. The
		 * counters feed only the optional receive statistics.
		 */
		private void receive(DatagramSocket s) throws IOException {
			final DatagramPacket rp = new DatagramPacket(new byte[1024], 1024);
			s.receive(rp);
			long rcvTime = System.currentTimeMillis();
			++pktsReceived;
			bytesReceived += rp.getLength();
			InetAddress address = rp.getAddress();
			if(address instanceof Inet6Address) {
				Inet6Address a6 = (Inet6Address)address;
				if(a6.isLinkLocalAddress() && !a6.getHostAddress().contains("%")) {
					// attach the scope id to link-local addresses that lack one
					int scopeId = a6.getScopeId();
					// A scope id of 0 means none is known, and the address is then left unchanged.
					if(scopeId != 0)
						address = Inet6Address.getByAddress(null, a6.getAddress(), scopeId);
				}
			}
			// Decoded as UTF-8; the address's toString form labels the source in parse logs.
			final String reply = new String(rp.getData(), 0, rp.getLength(), StandardCharsets.UTF_8);
			final DiscoveryResponse response = DiscoveryResponse.parse(reply, address.toString(), rcvTime);
			// Replies without a did are dropped.
			if(response == null)
				return;
			// Replies with a null hw field also go to the device handling.
			if(response.hardwareRevision != null && response.hardwareRevision.startsWith("icb"))
				handleDockControllerResponse(response, address, rcvTime);
			else
				handleDeviceResponse(response, address, rcvTime, uniqueName);
		}

		@Override
		public String toString() {
			return "Discovery Socket: " + uniqueName  + " (active=" + !stopRequested.get() + ")"; 
		}
	}

	/**
	 * Parsed form of one reply, "did,key=value,...". A field keeps its default unless its key
	 * appears with a non-empty value, and when a key repeats the later value wins.
	 */
	public static class DiscoveryResponse {
		private final String source;
		private final long rcvTime;

		String did = null;
		public DiscoverySequenceNo sequenceNo;
		Integer bootId = null;
		Integer seq = null;
		public String shortId = null;
		public String hardwareRevision = null;
		public String hwIds = null;
		public String svnUrlTail = null;
		public Integer svnRevision = null;
		public String imgUuid = null;
		public String mcrVer = null;
		public Integer mcrCaps = null;
		boolean devagent = false;
		public String tacwk = null;
		public String tacHost = null;
		public String resetKeyFingerprint = null;
		public String resetKeyCapabilities = null;
		public String shareableKeyFingerprint = null;
		public String shareableKeyDescription = null;
		public String shareableKeyCapabilities = null;
		public String basestationKeyFingerprint = null;
		String basestationIp = null;
		String basestationUuid = null;
		public String basestationHost = null;
		String basestationUser = null;
		public boolean requestDisconnect = false;
		public LegacyUpgradeStatus upgradeStatus = LegacyUpgradeStatus.Unknown;
		boolean usbAttached = false;
		Integer sshPort = null;
		Integer httpPort = null;
		Integer videoPort = null;
		Integer ntpInPort = null;
		Integer rtspLivePort = null;
		String rtspLivePath = null;
		Codec rtspLiveVcodec = null;
		String netIf = null;
		public Long reqN = null;
		public Boolean rec = null;
		String icbMac = null;
		String serialNumber = null;
		DockControllerController.Mode dockControllerMode = null;
		DockControllerConfiguration.NetworkingType networkingType = null;
		String staticIp = null;
		String netmask = null;
		String gateway = null;
		String primaryDns = null;
		String secondaryDns = null;
		String agentId = null;
		String apiHost = null;
		Integer apiPort = null;
		Boolean apiSsl = null;
		String apiKey = null;
		
		/**
		 * Returns null when the did is empty, for example for an empty reply or one that starts
		 * with a comma.
		 */
		public static DiscoveryResponse parse(String reply, String source, long rcvTime) {
			final DiscoveryResponse response = new DiscoveryResponse(reply, source, rcvTime);
			if(StringUtil.isEmpty(response.did))
				return null;
			return response;
		}

		private DiscoveryResponse(String reply, String source, long rcvTime) {
			this.source = source;
			this.rcvTime = rcvTime;
			parseResponse(reply);
		}

		/**
		 * The did is the text before the first comma, or the whole reply if there is no comma. For
		 * "D1,id=abc,seq=5" the did is "D1" and pair parsing starts at index 2. sequenceNo is
		 * built only after a non-empty did.
		 */
		private void parseResponse(String reply) {
			final int length = reply.length();
			int i = reply.indexOf(',');
			did = reply.substring(0, i == -1 ? length : i);
			if(did.isEmpty()) {
				LOG.warn("No DID found in discovery reply packet from " + source + " : " + reply);
				return;
			}
			parseKeyValues(reply, length, i);
			sequenceNo = DiscoverySequenceNo.get(bootId, seq, source, rcvTime);
		}

		/**
		 * i is the index of the comma before the next pair. Trace for "D1,id=abc,seq=5": i=2, j=5,
		 * key "id", i=9, value "abc"; then j=13, key "seq", i=-1, value "5", and the loop ends. A
		 * value may contain '=' but not ','. If no '=' follows, parsing stops with an error log.
		 */
		private void parseKeyValues(String reply, int length, int i) {
			while(i != -1) {
				final int j = reply.indexOf('=', i + 1);
				if(j == -1) {
					LOG.error("Invalid post-did data in discovery packet from " + source + " : " + reply);
					break;
				}
				final String key = reply.substring(i + 1, j);
				i = reply.indexOf(',', j + 1);
				final String value = reply.substring(j + 1, i == -1 ? length : i);
				boolean recognised = false;

				// A pair with an empty key or value is skipped and logged at trace level as
				// unrecognised.
				if(!key.isEmpty() && !value.isEmpty()) {
					//noinspection IfCanBeSwitch
					if(key.equals("bootId")) {
						// For numeric keys, a value that does not parse sets the field to null,
						// even if an earlier pair had set it, and is logged as unrecognised.
						if((bootId = Discovery.parseInt(value)) != null)
							recognised = true;
					} else if(key.equals("seq")) {
						if((seq = Discovery.parseInt(value)) != null)
							recognised = true;
					} else if(key.equals("id")) {
						shortId = value;
						recognised = true;
					} else if(key.equals("hw")) {
						hardwareRevision = value;
						recognised = true;
					} else if(key.equals("hwIds")) {
						hwIds = value;
						recognised = true;
					} else if(key.equals("svnUrlTail")) {
						svnUrlTail = value;
						recognised = true;
					} else if(key.equals("svnRevision")) {
						if((svnRevision = Discovery.parseInt(value)) != null)
							recognised = true;
					} else if(key.equals("imgUuid")) {
						imgUuid = value;
						recognised = true;
					} else if(key.equals("mcrVer")) {
						mcrVer = value;
						recognised = true;
					} else if(key.equals("mcrCaps")) {
						if((mcrCaps = Discovery.parseInt(value)) != null)
							recognised = true;
					} else if(key.equals("devagent") && value.equals("y")) {
						devagent = true;
						recognised = true;
					} else if(key.equals("tacwk")) {
						tacwk = value;
						recognised = true;
					} else if(key.equals("tacHost")) {
						tacHost = value;
						recognised = true;
					} else if(key.equals("rkFpt")) {
						resetKeyFingerprint = value;
						recognised = true;
					} else if(key.equals("rkCaps")) {
						resetKeyCapabilities = value;
						recognised = true;
					} else if(key.equals("skFpt")) {
						shareableKeyFingerprint = value;
						recognised = true;
					} else if(key.equals("skDesc")) {
						shareableKeyDescription = value;
						recognised = true;
					} else if(key.equals("skCaps")) {
						shareableKeyCapabilities = value;
						recognised = true;
					} else if(key.equals("bsFpt")) {
						basestationKeyFingerprint = value;
						recognised = true;
					} else if(key.equals("bsIp")) {
						basestationIp = value;
						recognised = true;
					} else if(key.equals("bsUuid")) {
						basestationUuid = value;
						recognised = true;
					} else if(key.equals("bsHost")) {
						basestationHost = value;
						recognised = true;
					} else if(key.equals("bsUser")) {
						basestationUser = value;
						recognised = true;
					} else if(key.equals("disconnect") && value.equals("please")) {
						requestDisconnect = true;
						recognised = true;
					} else if(key.equals("upgrade") && value.equals("ready")) {
						upgradeStatus = LegacyUpgradeStatus.Ready;
						recognised = true;
					} else if(key.equals("upgrade") && value.equals("busy")) {
						upgradeStatus = LegacyUpgradeStatus.Busy;
						recognised = true;
					} else if(key.equals("usb") && value.equals("y")) {
						usbAttached = true;
						recognised = true;
					} else if(key.equals("sshPort")) {
						if((sshPort = Discovery.parseInt(value)) != null)
							recognised = true;
					} else if(key.equals("httpPort")) {
						if((httpPort = Discovery.parseInt(value)) != null)
							recognised = true;
					} else if(key.equals("videoPort")) {
						if((videoPort = Discovery.parseInt(value)) != null)
							recognised = true;
					} else if(key.equals("ntpInPort")) {
						if((ntpInPort = Discovery.parseInt(value)) != null)
							recognised = true;
					} else if(key.equals("rtspLivePort")) {
						if((rtspLivePort = Discovery.parseInt(value)) != null)
							recognised = true;
					} else if(key.equals("rtspLivePath")) {
						rtspLivePath = value;
						recognised = true;
					} else if(key.equals("rtspLiveVcodec")) {
						rtspLiveVcodec = Codec.forName(value);
						recognised = true;
					} else if(key.equals("netIf")) {
						netIf = value;
						recognised = true;
					} else if(key.equals("reqn")) {
						if((reqN = Discovery.parseLong(value)) != null)
							recognised = true;
					} else if(key.equals("rec")) {
						// rec and apiSsl are recognised with any value; only "y" gives true.
						rec = value.equals("y");
						recognised = true;
					} else if(key.equals("icbMac")) {
						icbMac = value;
						recognised = true;
					} else if(key.equals("serial")) {
						serialNumber = value;
						recognised = true;
					} else if(key.equals("dcMode") && value.equals(DockControllerController.Mode.OPEN.toString())) {
						dockControllerMode = DockControllerController.Mode.OPEN;
						recognised = true;
					} else if(key.equals("nwType") && value.equals("DHCP")) {
						networkingType = DockControllerConfiguration.NetworkingType.DHCP;
						recognised = true;
					} else if(key.equals("nwType") && value.equals("STATIC")) {
						networkingType = DockControllerConfiguration.NetworkingType.STATIC;
						recognised = true;
					} else if(key.equals("staticIp")) {
						staticIp = value;
						recognised = true;
					} else if(key.equals("netmask")) {
						netmask = value;
						recognised = true;
					} else if(key.equals("gateway")) {
						gateway = value;
						recognised = true;
					} else if(key.equals("primaryDns")) {
						primaryDns = value;
						recognised = true;
					} else if(key.equals("secondaryDns")) {
						secondaryDns = value;
						recognised = true;
					} else if(key.equals("agentId")) {
						agentId = value;
						recognised = true;
					} else if(key.equals("apiHost")) {
						apiHost = value;
						recognised = true;
					} else if(key.equals("apiPort")) {
						if((apiPort = Discovery.parseInt(value)) != null)
							recognised = true;
					} else if(key.equals("apiSsl")) {
						apiSsl = value.equals("y");
						recognised = true;
					} else if(key.equals("apiKey")) {
						apiKey = value;
						recognised = true;
					}
				}
				if(!recognised)
					LOG.trace("Unrecognised key-value [" + key + "=" + value + "] in post-did data in discovery packet from "
							+ source + " : " + reply);
			}
		}
	}

	/**
	 * A reply from the IPv4 or IPv6 loopback address counts as local, and as USB if it also
	 * reports usb=y. Replies from devices behind an open dock controller are kept only if that
	 * controller is already in dockControllers. The reply then refreshes or creates the record for
	 * its path.
	 */
	private void handleDeviceResponse(DiscoveryResponse response, InetAddress address, long rcvTime, String threadUniqueName) {
		try {
			final boolean local = Hostname.LOCALHOST6_ADDRESS.equals(address) || Hostname.LOCALHOST_ADDRESS.equals(address);
			final boolean usb = response.usbAttached && local;
			DockControllerController dockController = null;
			if(response.icbMac != null) {  // ICB MAC is only sent by open-dock DCs
				synchronized(dockControllers) {
					final DockControllerDeviceStatus dcStatus = dockControllers.get(response.icbMac);
					if(dcStatus != null) {
						dockController = dcStatus.dc;
					}
				}

				if(dockController == null) {
					LOG.warn("Ignoring discovery packet from device on unknown open-mode dock controller: did=%s, icbMac=%s",
							response.did, response.icbMac);
					return;
				}
			}
			// With an ACS server, USB devices that run devagent are left to ACS and are not
			// tracked here.
			if(usb && acsServer != null && response.devagent) {
				// ignore devices already on ACS
				return;
			}

			// Devices behind a dock controller depend only on allowOpenDcDeviceDiscovery.
			// Otherwise, with network discovery off, replies that name a netIf are dropped, while
			// management-interface replies (no netIf) are kept.
			if(dockController != null) {
				if(!allowOpenDcDeviceDiscovery)
					return;
			} else if(!allowNetworkDeviceDiscovery && response.netIf != null)
				return;

			final DeviceDiscoveryPath path = new DevicePath(response.did, address, response.netIf, true, false, usb, null, null, dockController);
			synchronized(devices) {
				DeviceStatus status = devices.get(path);
				if(status == null) {
					// A local reply never creates a record; it can only refresh one that already
					// exists with the same did, address and netIf, such as a driver-listed USB
					// path. Address treats the two loopback addresses as equal.
					if(local) return;
					// UDP-found devices expire 15000 ms after their last reply and are then
					// removed from devices.
					status = new DeviceStatus(path, response.did, rcvTime, 15000L, true);
					devices.put(path, status);
				} else
					status.setLastDiscoveryTime(rcvTime);
			}
		} catch(ShutDownInProgress e) {
			LOG.warn("Ignoring discovery of " + response.did + " during shutdown");
		}
	}

	/**
	 * Returns null for anything Integer.valueOf rejects, including values outside the int range
	 * such as "3000000000".
	 */
	private static Integer parseInt(String value) {
		try {
			return Integer.valueOf(value);
		} catch(NumberFormatException e) {
			return null;
		}
	}

	private static Long parseLong(String value) {
		try {
			return Long.valueOf(value);
		} catch(NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Builds a status update from the reply. Static network options are made only when staticIp is
	 * present; the other fields are passed on as parsed and may be null.
	 */
	private void handleDockControllerResponse(DiscoveryResponse response, InetAddress address, long rcvTime) {
		StaticNetworkOptions addressOptions = (response.staticIp != null) ? new StaticNetworkOptions(
				response.staticIp, response.netmask, response.gateway, response.primaryDns, response.secondaryDns) : null;

		final DockControllerStatusUpdate newDc = new DockControllerStatusUpdate(response.did);
		newDc.setConnected(true, false);
		newDc.setDeviceInfo(response.shortId, response.serialNumber, response.hardwareRevision, null, response.dockControllerMode);
		newDc.setAssociation(response.basestationUuid, response.basestationHost);
		newDc.setConfig(response.networkingType, addressOptions,
				response.agentId, response.apiHost, response.apiPort, response.apiSsl, response.apiKey);
		newDc.setSoftware(response.svnUrlTail, response.imgUuid);
		newDc.setCapabilities(true, false, false, false);
		
		discoveredDockController(newDc, "udp-discovery", address, rcvTime);
	}

	/**
	 * Stores the reply address in the v4 or v6 slot by type. findOrAddDockController and the map
	 * update run under the dockControllers lock, so a timeout for the same did cannot run in
	 * between. A known controller's timeout is pushed back; a new one gets a 15000 ms timeout. The
	 * return value is not used by handleDockControllerResponse.
	 */
	private DockControllerController discoveredDockController(DockControllerStatusUpdate newDc, String path, InetAddress address, long rcvTime) {
		if(address instanceof Inet6Address)
			newDc.ipV6Address = address;
		else if(address instanceof Inet4Address)
			newDc.ipV4Address = address;

		DockControllerController dockController;
		synchronized(dockControllers) {
			dockController = logic.dockControllerLogic().findOrAddDockController(newDc, path);
			
			DockControllerDeviceStatus status = dockControllers.get(dockController.getDid());
			if(status == null) {
				status = new DockControllerDeviceStatus(dockController, rcvTime, path);
				dockControllers.put(dockController.getDid(), status);
			} else
				status.setLastDiscoveryTime(rcvTime);
		}
		
		return dockController;
	}

	/**
	 * Called from a status's own timeout task; it only removes the map entry, whose task has
	 * already fired.
	 */
	private void deviceTimeout(DeviceDiscoveryPath path) {
		synchronized(devices) {
			devices.remove(path);
		}
	}

	/**
	 * Discovery ports registered per USB driver name. The instance is handed to DiscoveryAddresses
	 * as an Iterable, and send reads it again on every hello. The ConcurrentHashMap allows updates
	 * while socket threads iterate.
	 */
	private static class UsbDriverPorts implements Iterable<Integer> {
		private final Map<String, Integer> map = new ConcurrentHashMap<>();
		private boolean multiMode;

		public void setMultiMode(boolean multiMode) {
			this.multiMode = multiMode;
		}

		@Override
		public Iterator<Integer> iterator() {
			// Outside multi mode, an empty map gives the default port 9009, and a non-empty map
			// logs a warning and still yields its ports. In multi mode only registered ports are
			// yielded, so none when the map is empty.
			if(!multiMode) {
				if(map.isEmpty())
					return defaultClientPorts.iterator();
				else
					LOG.warn("Unexpected multiple USB drivers");
			}
			return map.values().iterator();
		}

		/**
		 * A null port removes the driver's entry, so the driver then gets no hellos.
		 */
		public void update(final String driver, final Integer port) {
			LOG.info("USB driver %s: added discoveryPort: %s", driver, port);
			if(port == null)
				map.remove(driver);
			else
				map.put(driver, port);
		}

		public void clear(final String driver) {
			final Integer port = map.remove(driver);
			if(port != null)
				LOG.info("USB driver %s: removed discoveryPort: %s", driver, port);
		}
	}

	public void usbDriversSetMultiMode(boolean enabled) {
		usbDriverPorts.setMultiMode(enabled);
	}

	/**
	 * Drivers that report no pssUsb data leave the registered ports unchanged.
	 */
	public void updateDriverInstanceData(DiscoveryDriverAdto driver) {
		if(driver.pssUsb != null)
			this.updateUsbDriverInstanceData(driver.driver, driver.pssUsb);
	}

	private void updateUsbDriverInstanceData(String driver, UsbDriverAdto usb) {
		usbDriverPorts.update(driver, usb.discoveryMulticastServerPort);
	}

	public void usbDriverProcessExited(String driver) {
		usbDriverPorts.clear(driver);
	}

	/**
	 * A USB device that has been handed to ACS. It keeps the driver data for repeated open
	 * requests and the driver name for removal checks in updateDriverDeviceList.
	 */
	private static class AcsDevice {
		public final String usbDriver;
		public final UsbDriverDevice pssUsb;

		public AcsDevice(String usbDriver, UsbDriverDevice pssUsb) {
			this.usbDriver = usbDriver;
			this.pssUsb = pssUsb;
		}

		public boolean matchesUsbDriver(final String driver) {
			return StringUtil.areEqual(driver, this.usbDriver);
		}
	}

	/**
	 * Compares the complete device list from one driver at one address with what is known. Listed
	 * dids refresh their path and take the new pssUsb; known dids that are missing are marked
	 * removed, or disconnected if they are with ACS; new dids become USB records. If the list
	 * repeats a did, the last entry wins.
	 */
	public void updateDriverDeviceList(final String driver, final DiscoveredDevice[] driverDevices, final long when, final InetAddress address, final String threadUniqueName) {
		final Map<String, DiscoveredDevice> driverDeviceMap = new HashMap<>(driverDevices.length);
		for(final DiscoveredDevice driverDevice : driverDevices)
			driverDeviceMap.put(driverDevice.getDid(), driverDevice);

		final List<DeviceStatus> removed;
		final List<String> acsRemoved;
		// Same lock order as handleUsbAgentConnectionServerOpenRequest: acsDevices, then devices.
		synchronized(acsDevices) {
			synchronized(devices) {
				removed = new ArrayList<>(devices.size());
				acsRemoved = new ArrayList<>(acsDevices.size());
				for(final DeviceStatus e : devices.values()) {
					if(e.path instanceof DevicePath) {
						DevicePath path = (DevicePath)e.path;
						if(path.matchesAddress(address) && path.matchesUsbDriver(driver)) {
							DiscoveredDevice device = driverDeviceMap.remove(e.did);
							if(device == null)
								removed.add(e);
							else {
								e.setLastDiscoveryTime(when);
								path.pssUsb = device.getPssUsb();
							}
						}
					}
				}
				// A did already handed to ACS is taken out of driverDeviceMap here, so the loop
				// below does not add it back to devices.
				acsDevices.forEach((acsDid, acsDevice) -> {
					if(acsDevice.matchesUsbDriver(driver) && driverDeviceMap.remove(acsDid) == null)
						acsRemoved.add(acsDid);
				});
				for(String did : acsRemoved)
					acsDevices.remove(did);

				for(final DiscoveredDevice device : driverDeviceMap.values()) {
					// Driver-listed devices get no netIf, are not full-data, detach explicitly and
					// are USB.
					DevicePath path = new DevicePath(device.getDid(), address, null, false, true, true, driver, device.getPssUsb(), null);
					// removeOnTimeout false: these records stay until a later list leaves them
					// out. A timeout alone only logs and reschedules.
					DeviceStatus status = new DeviceStatus(path, device.getDid(), when, 15000L, false);
					devices.put(path, status);
				}
			}
		}
		// Runs after both locks are released. setRemoved schedules an immediate timeout, which
		// removes the record through deviceTimeout; ACS disconnects are reported outside the locks
		// too.
		for(final DeviceStatus status : removed)
			status.setRemoved();
		for(final String did : acsRemoved)
			logic.deviceLogic().getExternalAgentDeviceManager().usbAgentConnectionServerDeviceDisconnected(did);
	}

	/**
	 * The local address the ACS connection came in on decides the answer: extra-network addresses
	 * get the network answer, and all others get the USB answer.
	 */
	public DevagentOpenResponseAdto handleAgentConnectionServerOpenRequest(String did, InetAddress localAddress, InetAddress remoteAddress) {
		if(this.isAcsExtraNetwork(localAddress))
			return this.handleNetworkAgentConnectionServerOpenRequest(did, remoteAddress);
		else
			return this.handleUsbAgentConnectionServerOpenRequest(did, remoteAddress);
	}
	/**
	 * On the first open, the device must have a driver-listed record with proxy IP and a positive
	 * proxy port. The record is moved from devices into acsDevices and its timeout is cancelled.
	 * Later opens reuse the stored driver data. Returns null for an unknown device or missing
	 * driver data.
	 */
	private DevagentOpenResponseAdto handleUsbAgentConnectionServerOpenRequest(String did, InetAddress address) {
		final UsbDriverDevice pssUsb;
		AcsDevice acsDevice;
		synchronized(acsDevices) {
			synchronized(devices) {
				acsDevice = acsDevices.get(did);
				if(acsDevice == null) {
					// Probe key only: lookup uses did, address and netIf. With netIf null, only
					// management-interface paths match, and a loopback address matches either
					// loopback form.
					DevicePath matchingPath = new DevicePath(did, address, null, false, true, true, null, null, null);
					DeviceStatus status = devices.get(matchingPath);
					if(status == null) {
						LOG.warn("ACS open: %s/%s: unknown device", did, address.getHostAddress());
						return null;
					}

					DeviceDiscoveryPath path = status.path;
					pssUsb = path.getPssUsb();
					if(pssUsb == null || pssUsb.outgoingProxyIp == null || pssUsb.agentProxyPort <= 0) {
						LOG.warn("ACS open: %s/%s: no driver data", did, address.getHostAddress());
						return null;
					}
					
					devices.remove(path);
					status.dispose();

					acsDevice = new AcsDevice(path.getUsbDriver(), pssUsb);
					acsDevices.put(did, acsDevice);
				} else {
					pssUsb = acsDevice.pssUsb;
				}
			}
		}

		// Points the device at the driver's proxy over plain http with the ACS device API key. The
		// location is marked as USB, with the fake dock-controller did.
		DevagentOpenResponseAdto rsp = new DevagentOpenResponseAdto();
		rsp.serverHost = pssUsb.outgoingProxyIp;
		rsp.serverPort = pssUsb.agentProxyPort;
		rsp.ssl = false;
		final ApiKey apiKey = logic.deviceLogic().getAgentConnectionServerDeviceApiKey();
		rsp.apiKey = apiKey.getKey();
		rsp.apiSecret = apiKey.getSecret();
		rsp.permissiveProxy = false;
		rsp.location = new ExternalAgentDeviceLocationAdto();
		rsp.location.usb = new UsbLocationAdto();
		rsp.dockController = new DockControllerLocationAdto();
		rsp.dockController.did = FAKE_USB_ACS_DC_LOCATION_DID;
		final String proxyUrl = buildUsbProxyUri(rsp.ssl, rsp.serverHost, rsp.serverPort);
		rsp.connectionInfo = this.logic.connectionInfoService().getConnectionInfo(proxyUrl);
		LOG.info("ACS open: %s/%s%s%s: returning %s:%s USB", did, address.getHostAddress(),
				acsDevice.usbDriver == null ? "" : "/",
				acsDevice.usbDriver == null ? "" : acsDevice.usbDriver,
				rsp.serverHost, rsp.serverPort);
		return rsp;
	}

	private static String buildUsbProxyUri(boolean ssl, String host, int port) {
		// IPv6 literals must be bracketed in a URI
		String hostForUri = InetAddressUtils.isIPv6Address(host) ? String.format("[%s]", host) : host;
		return UriBuilder.newInstance().scheme(ssl ? "https" : "http").host(hostForUri).port(port).build().toString();
	}

	/**
	 * Tells the device to reuse the IP it reached ACS on, with the private endpoint port. Returns
	 * null when that port is not positive.
	 */
	private DevagentOpenResponseAdto handleNetworkAgentConnectionServerOpenRequest(String did, InetAddress address) {
		DevagentOpenResponseAdto rsp = new DevagentOpenResponseAdto();
		rsp.serverHostUseAcsIp = true;
		rsp.serverPort = this.logic.getWebServerController().getPrivateEndpointListenPort();
		if(rsp.serverPort <= 0) {
			LOG.warn("ACS open: %s/%s: no tunnel end-point port", did, address.getHostAddress());
			return null;
		}
		rsp.ssl = false;
		final ApiKey apiKey = logic.deviceLogic().getAgentConnectionServerDeviceApiKey();
		rsp.apiKey = apiKey.getKey();
		rsp.apiSecret = apiKey.getSecret();
		rsp.permissiveProxy = false;
		LOG.info("ACS open: %s/%s: returning %s:%s Network", did, address.getHostAddress(), "<use-acs-ip>", rsp.serverPort);
		return rsp;
	}

	/**
	 * Wraps a non-null InetAddress so that IPv4 and IPv6 loopback compare equal. hashCode gives
	 * IPv4 loopback the IPv6 loopback's hash, so equal objects hash alike.
	 */
	private static class Address {
		private final InetAddress addr;

		public Address(InetAddress addr) {
			if(addr == null) throw new IllegalArgumentException("addr must not be null");
			this.addr = addr;
		}

		@Override
		public boolean equals(Object obj) {
			if(obj == this)
				return true;
			if(obj instanceof Address) {
				Address other = (Address)obj;
				return addr.equals(other.addr)
						|| Hostname.LOCALHOST_ADDRESS.equals(addr)  && Hostname.LOCALHOST6_ADDRESS.equals(other.addr)
						|| Hostname.LOCALHOST6_ADDRESS.equals(addr) && Hostname.LOCALHOST_ADDRESS.equals(other.addr);
			}
			return false;
		}

		@Override
		public int hashCode() {
			return Hostname.LOCALHOST_ADDRESS.equals(addr) ? Hostname.LOCALHOST6_ADDRESS.hashCode() : addr.hashCode();
		}

		@Override
		public String toString() {
			return addr.getHostAddress();
		}

		public InetAddress getAddress() {
			return addr;
		}
	}

	/**
	 * Key of the devices map. Equality and hashCode use only did, address and netIf, so two paths
	 * that differ only in driver, flags or dock controller are the same key. pssUsb may change
	 * while the path is a key because it is not part of equality.
	 */
	private static class DevicePath implements DeviceDiscoveryPath {
		private final String did;
		private final Address address;
		private final String netIf;
		private final boolean fullData;
		private final boolean detachExplicit;
		private final String usbDriver;
		private final DockControllerController dc;
		private final boolean isUsb;

		private UsbDriverDevice pssUsb;

		public DevicePath(final String did, final InetAddress address, final String netIf, final boolean fullData, final boolean detachExplicit,
						  final boolean usb, final String usbDriver, final UsbDriverDevice pssUsb, final DockControllerController dc) {
			if(StringUtil.isEmpty(did)) throw new IllegalArgumentException("did must not be empty");
			if(address == null) throw new IllegalArgumentException("address must not be null");
			this.did = did;
			this.address = new Address(address);
			this.netIf = netIf;
			this.fullData = fullData;
			this.detachExplicit = detachExplicit;
			this.usbDriver = usbDriver;
			this.pssUsb = pssUsb;
			this.dc = dc;
			this.isUsb = usb;
		}

		@Override
		public boolean equals(Object obj) {
			if(this == obj) return true;
			if(obj instanceof DevicePath) {
				final DevicePath dp = (DevicePath)obj;
				return did.equals(dp.did) && address.equals(dp.address) && StringUtil.areEqual(netIf, dp.netIf);
			}
			return false;
		}

		@Override
		public int hashCode() {
			return did.hashCode() + address.hashCode() + (netIf == null ? 0 : netIf.hashCode());
		}

		@Override
		public String toString() {
			// For example, "D1/mgmt/<address>/attach/usb/detatches" for a driver-less USB path
			// without a netIf.
			return did + "/" + (netIf == null ? "mgmt" : netIf) + "/" + address + "/" + (fullData ? "full" : "attach")
					+ "/" + (dc != null ? "DC " + dc.getShortId() : getUsbDescription()) + "/" + (detachExplicit ? "detatches" : "times-out");
		}

		private String getUsbDescription() {
			if(!this.isUsb) return "network";
			return usbDriver != null ? usbDriver : "usb";
		}

		@Override
		public InetAddress getAddress() {
			return address.getAddress();
		}

		/**
		 * A null address never matches; loopback forms match each other through Address.equals.
		 */
		public boolean matchesAddress(InetAddress address) {
			return address != null && this.address.equals(new Address(address));
		}

		@Override
		public boolean isFromManagementInterface() {
			return netIf == null;
		}

		@Override
		public boolean providesFullDiscoveryData() {
			return fullData;
		}

		@Override
		public boolean isDetachExplicit() {
			return detachExplicit;
		}

		@Override
		public boolean isUsb() {
			return this.isUsb;
		}

		@Override
		public String getUsbDriver() {
			return usbDriver;
		}

		public boolean matchesUsbDriver(final String driver) {
			return StringUtil.areEqual(driver, usbDriver);
		}

		@Override
		public UsbDriverDevice getPssUsb() {
			return pssUsb;
		}

		@Override
		public DockControllerController getDockController() {
			return dc;
		}

		@Override
		public boolean isManagementAccessExclusive() {
			return this.isUsb;
		}
	}

	/**
	 * Base of the device and dock-controller records. It keeps the time of the last discovery and
	 * one scheduled timeout task on deviceStatusExecutor, which runs through threadRenamer with
	 * this object as the namer. Except in constructors, reschedule is reached only from
	 * synchronized methods or blocks of this object.
	 */
	private abstract class AbstractDeviceStatus implements Runnable, ThreadUtil.ThreadNamer {
		private final ThreadUtil.ThreadRenamingRunnable threadRenamer = new ThreadUtil.ThreadRenamingRunnable(this, this);
		String threadNameSuffix;
		protected long timeoutMs;
		private long lastDiscoveryTime;
		private ScheduledFuture<?> task;

		public AbstractDeviceStatus(String threadNameSuffix, long timeoutMs, long discoveryTime) {
			this.threadNameSuffix = "-discovery-timeout-" + threadNameSuffix;
			this.timeoutMs = timeoutMs;
			this.lastDiscoveryTime = discoveryTime;
		}

		protected void reschedule() {
			// The delay is the timeout minus the time since the last discovery. For example, 15000
			// ms with the last reply 3000 ms ago gives 12000 ms; a negative delay runs the task at
			// once.
			this.reschedule(timeoutMs - (System.currentTimeMillis() - lastDiscoveryTime));
		}

		protected void reschedule(long ms) {
			// cancel(false) fails when the task has already run, is running or was cancelled; then
			// nothing new is scheduled, so a timeout already under way is not followed by another.
			if(task != null) {
				// don't reschedule a task that can no longer be cancelled
				if(!task.cancel(false)) return;
			}
			task = deviceStatusExecutor.schedule(threadRenamer, ms, TimeUnit.MILLISECONDS);
		}

		@Override
		public String getThreadName() {
			return Thread.currentThread().getId() + threadNameSuffix;
		}

		@Override
		public void run() {
			timeout();
		}

		protected abstract void timeout();

		public synchronized void setLastDiscoveryTime(long discoveryTime) {
			// Equal or older times are ignored, so a packet handled out of order cannot bring the
			// timeout forward.
			if(discoveryTime > this.lastDiscoveryTime) {
				this.lastDiscoveryTime = discoveryTime;
				this.reschedule();
			}
		}

		/**
		 * Cancels without interrupting a timeout that is running; after this a later reschedule
		 * would start a new task.
		 */
		public synchronized void dispose() {
			if(task != null) {
				task.cancel(false);
				task = null;
			}
		}
	}

	/**
	 * removeOnTimeout is true for UDP-found devices and false for driver-listed ones; removed is
	 * set when a driver list leaves the device out.
	 */
	private class DeviceStatus extends AbstractDeviceStatus {
		private final String did;
		private final DeviceDiscoveryPath path;
		private final boolean removeOnTimeout;
		private boolean removed;

		public DeviceStatus(DeviceDiscoveryPath path, String did, long discoveryTime, long timeoutMs, boolean removeOnTimeout) {
			super(did, timeoutMs, discoveryTime);
			this.did = did;
			this.path = path;
			this.removeOnTimeout = removeOnTimeout;
			reschedule();
		}

		@Override
		public void timeout() {
			synchronized(this) {
				// A driver-listed device that times out without being removed is kept: this logs
				// and waits another full timeoutMs.
				if(!removed && !removeOnTimeout) {
					LOG.error("Unexpected discovery timeout");
					reschedule(timeoutMs);
					return;
				}
			}
			// Called after this object's lock is released, so this lock is never held while
			// waiting for devices. updateDriverDeviceList takes these locks in the other order:
			// devices, then setLastDiscoveryTime.
			deviceTimeout(this.path);
		}

		public synchronized void setRemoved() {
			removed = true;
			// A zero delay makes the timeout run as soon as the executor can, and removed makes it
			// drop the record.
			reschedule(0);		
		}

		@Override
		public String toString() {
			return path.toString();
		}
	}

	/**
	 * Removes the record and informs dock-controller logic under the same lock as
	 * discoveredDockController, so a discovery of the same did comes wholly before or wholly after
	 * the timeout.
	 */
	private void dockControllerTimeout(DockControllerController dockController, String path) {
		synchronized(dockControllers) {
			dockControllers.remove(dockController.getDid());
			logic.dockControllerLogic().dockControllerTimedOut(dockController.getDid(), path);
		}
	}
	
	class DockControllerDeviceStatus extends AbstractDeviceStatus {
		private final DockControllerController dc;
		private final String path;

		public DockControllerDeviceStatus(DockControllerController dc, long discoveryTime, String path) {
			// Dock controllers expire INTERFACE_SEARCH_DELAY_MS (15000 ms) after their last reply.
			super("dc-" + dc.getDid(), INTERFACE_SEARCH_DELAY_MS, discoveryTime);
			this.dc = dc;
			this.path = path;
			reschedule();
		}

		@Override
		public void timeout() {
			dockControllerTimeout(dc, path);
		}
	}

	/**
	 * Marks bind and send failures that are logged without an error event to listeners; the real
	 * failure is the cause.
	 */
	private static class SilentException extends Exception {
		private static final long serialVersionUID = 1L;

		public SilentException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * Logs every interface's index, names, state and addresses. IPv6 addresses are tagged as
	 * loopback, link-local, Teredo or ISATAP. It runs once at thread start and from main.
	 */
	private static void logInterfaceInfo() throws SocketException {
		Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
		while(e.hasMoreElements()) {
			NetworkInterface i = e.nextElement();
			LOG.info("interface:");
			LOG.info("  index=%s", i.getIndex());
			LOG.info("  name=%s", i.getName());
			LOG.info("  displayName=%s", i.getDisplayName());
			LOG.info("  up=%s", i.isUp());
			LOG.info("  virtual=%s", i.isVirtual());
			Enumeration<InetAddress> ae = i.getInetAddresses();
			while(ae.hasMoreElements()) {
				InetAddress a = ae.nextElement();
				String line = "  inet-address=" + a.getHostAddress();
				if(a instanceof Inet6Address) {
					Inet6Address a6 = (Inet6Address)a;
					if(a6.isLoopbackAddress()) line += " [Loopback]";
					if(a6.isLinkLocalAddress()) line += " [LinkLocal]";
					if(Ipv6Util.isTeredoAddress(a6)) line += " [Teredo]";
					if(Ipv6Util.isIsatapAddress(a6)) line += " [ISATAP]";
				}
				LOG.info(line);
			}
			for(InterfaceAddress ie : i.getInterfaceAddresses()) {
				LOG.info("  interface-address: %s", ie);
			}
		}
	}

	/**
	 * Standalone entry point that only prints the interface information; failures go to standard
	 * error.
	 */
	public static void main(String[] args) {
		try {
			logInterfaceInfo();
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}
}
