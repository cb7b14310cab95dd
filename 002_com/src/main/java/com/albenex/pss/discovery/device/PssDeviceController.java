/*
 * Manages one device over SSH through a connection state machine. Discovery requests repeat every
 * 3 seconds until the device answers. The reply's key fingerprints then choose a path: connect
 * directly with the basestation key, or fetch keys from the agent, install a shareable key,
 * associate, and then connect. Once connected, clock sync runs hourly and battery polling every 5
 * minutes; client details and capabilities are written, and a field trip is set up before the
 * device is sent to base and marked ready. Public operations are queued on the executor and run in
 * synchronized handlers that do nothing unless CONNECTED. Every failure goes through handleError,
 * which disconnects, marks the device not ready and normally restarts discovery.
 */
package com.albenex.pss.discovery.device;

import com.albenex.pss.discovery.DiscoveryResponse;
import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.PssFileType;
import com.albenex.pss.discovery.discovery.Discovery;
import com.albenex.pss.discovery.external_agent.AgentServerTime;
import com.albenex.pss.discovery.external_agent.ExternalAgentLogic;
import com.albenex.pss.discovery.external_agent.ExternalAgentPollingClient;
import com.albenex.pss.discovery.external_agent.dto.CreateFieldTripAdto;
import com.albenex.pss.discovery.external_agent.dto.DeviceOperatorMetadata;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceMetadataAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.discovery.external_agent.dto.KeyAdto;
import com.albenex.pss.discovery.external_agent.dto.PssAssignMetadataAdto;
import com.albenex.pss.discovery.ssh.Associate;
import com.albenex.pss.discovery.ssh.FileInfo;
import com.albenex.pss.discovery.ssh.JsonConnection;
import com.albenex.pss.discovery.ssh.ListRemoteFiles;
import com.albenex.pss.discovery.ssh.MoveFile;
import com.albenex.pss.discovery.ssh.RemoveRemoteFile;
import com.albenex.pss.discovery.ssh.SetShareableKey;
import com.albenex.pss.discovery.ssh.SshConnection;
import com.albenex.pss.discovery.ssh.WriteClientIpAddress;
import com.albenex.pss.discovery.ssh.WriteRemoteFile;
import com.albenex.pss.discovery.ssh.json.BatteryStatus;
import com.albenex.pss.discovery.ssh.json.ClockSyncClientState;
import com.albenex.pss.discovery.ssh.json.ClockSyncStatus;
import com.albenex.pss.discovery.ssh.json.DeviceCapability;
import com.albenex.pss.discovery.ssh.json.DeviceCapabilityConfiguration;
import com.albenex.pss.discovery.ssh.json.JsonHandler;
import com.albenex.pss.discovery.ssh.json.ReassignConfiguration;
import com.albenex.pss.discovery.ssh.json.ReassignConfigurationResponse;
import com.albenex.pss.discovery.ssh.json.SetDate;
import com.albenex.pss.discovery.ssh.json.TouchAssignEnable;
import com.albenex.pss.discovery.util.IoUtil;
import com.albenex.pss.discovery.util.LatchedFuture;
import com.albenex.pss.discovery.util.OsUtil;
import com.albenex.pss.discovery.util.StringUtil;
import com.albenex.pss.discovery.util.ThreadUtil;
import com.albenex.pss.discovery.util.jetty.CancellableDeferredContentProvider;
import com.trilead.ssh2.crypto.Base64;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.util.Callback;

public class PssDeviceController extends BaseDeviceController implements DeviceController
{
	public static final Logger LOG = Log.makeLog();
	/**
	 * Passed as both timeout arguments of SshConnection.connect.
	 */
	public static final int SSH_CONNECT_TIMEOUT_MS = 15000;

	private static final String PSS_FILE_PREFIX = "PSS-";
	private static final String PSS_OUTPUT_DIR = "/tmp/media";
	/**
	 * These three files live in /tmp on the device and are written by writeClientDetails each time
	 * a session opens.
	 */
	private static final String PSS_BASESTATION_IP_FILE = "/tmp/" + PSS_FILE_PREFIX + "basestation-ip";
	private static final String PSS_BASESTAION_USER_FILE = "/tmp/" + PSS_FILE_PREFIX + "basestation-user";
	private static final String PSS_BASESTAION_HOST_FILE = "/tmp/" + PSS_FILE_PREFIX + "basestation-host";
	private static final String PSS_VIDEO_PATH = PSS_OUTPUT_DIR + "/video";
	private static final String PSS_LOG_FILENAME = "PSS-event-log";
	private static final String PSS_LOG_FILE = PSS_OUTPUT_DIR + "/" + PSS_LOG_FILENAME;
	/**
	 * Glob that matches the live event log and its rotated copies, which carry a numeric suffix.
	 */
	private static final String PSS_LOG_FILES = PSS_LOG_FILE + "*";
	private static final String PSS_FIELDTRIP_METADATA_FILENAME_PREFIX = "PSS-fieldtrip-";
	private static final String PSS_FIELDTRIP_METADATA_FILE_PREFIX = PSS_OUTPUT_DIR + "/" + PSS_FIELDTRIP_METADATA_FILENAME_PREFIX;
	/**
	 * Glob for field trip metadata files directly under the output directory.
	 */
	private static final String PSS_FIELDTRIP_METADATA_FILES = PSS_FIELDTRIP_METADATA_FILE_PREFIX + "*";
	public static final String PSS_OPERATOR_FILE = PSS_OUTPUT_DIR + "/" + PSS_FILE_PREFIX + "operator";
	private static final String PSS_TIMEZONE_OFFSET_FILE = PSS_OUTPUT_DIR + "/" + PSS_FILE_PREFIX + "timezone-offset";
	/**
	 * Index files with this suffix sit in the video directory and are skipped without a log line
	 * when listing.
	 */
	private static final String PII_OUTPUT_FILE_SUFFIX = ".pii";

	private ExternalAgentLogic agentLogic;
	private Discovery discovery;
	private InetAddress address;

	/**
	 * Assignment progress as this controller sees it. REASSIGNED means the device accepted a
	 * reassign configuration. SHOULD_UNASSIGN records an unassign that is deferred until idle.
	 */
	private enum AssignState
	{
		UNKNOWN,
		ASSIGNED,
		REASSIGNED,
		SHOULD_UNASSIGN,
		UNASSIGNED
	}

	private SshConnection connection;

	/**
	 * Connection lifecycle. Every asynchronous handler compares against it, so callbacks that
	 * arrive after an error or shutdown are dropped.
	 */
	private enum State
	{
		INIT,
		AWAITING_DISCOVERY,
		CONNECTING,
		CONNECTED
	}

	private State state = State.INIT;
	private AssignState assignState = AssignState.UNKNOWN;
	/**
	 * Repeating discovery sender; it is non-null only while discovery is running.
	 */
	private ScheduledFuture<?> discoveryTask;
	/**
	 * Periodic session tasks (clock sync, battery poll); disconnect cancels all of them.
	 */
	private List<ScheduledFuture<?>> scheduledTasks = new ArrayList<ScheduledFuture<?>>();

	/**
	 * Result of the last rescan. getFile and deleteFile accept only names found here, and a
	 * successful delete removes the entry.
	 */
	List<ExternalAgentFileAdto> files = new ArrayList<ExternalAgentFileAdto>();

	/**
	 * Operator and auto-reassign flag come from the field trip metadata of a successful reassign;
	 * readMetadata reports them.
	 */
	private DeviceOperatorMetadata operator;
	private boolean reassign;
	/**
	 * Latest battery reading; it stays null until a poll succeeds.
	 */
	private BatteryStatus batteryStatus;

	public PssDeviceController(Device device, ExternalAgentLogic agentLogic, ScheduledExecutorService executor,
			InetAddress address, Discovery discovery)
	{
		super(device, executor);
		this.agentLogic = agentLogic;
		this.address = address;
		this.discovery = discovery;
	}

	/**
	 * Opens a fresh session authenticated as root with the key's text. On any failure the
	 * connection is closed before the exception is rethrown, so no half-open session is left
	 * behind. On success the caller owns the returned connection and must close it.
	 */
	private SshConnection doConnect(KeyAdto key, String why) throws IOException
	{
		String host = address.getHostAddress();
		LOG.info("Connecting to " + host + " for " + why);

		SshConnection connection = new SshConnection(host);
		try
		{
			connection.connect(null, SSH_CONNECT_TIMEOUT_MS, SSH_CONNECT_TIMEOUT_MS);
			if (!connection.authenticateWithPublicKey("root", key.keyText.toCharArray(), null))
				throw new IOException("Authentication failed.");
		}
		catch (IOException | RuntimeException e)
		{
			connection.close();
			throw e;
		}
		return connection;
	}

	/**
	 * Stops discovery and all periodic tasks with interruption, closes the session and goes back
	 * to INIT, which lets startDiscovery run again. It does not restart discovery itself.
	 */
	private void disconnect()
	{
		if (discoveryTask != null)
		{
			discoveryTask.cancel(true);
			discoveryTask = null;
		}
		for (ScheduledFuture<?> task : scheduledTasks)
		{
			task.cancel(true);
		}
		scheduledTasks.clear();
		if (connection != null)
		{
			connection.close();
			connection = null;
		}
		state = State.INIT;
		LOG.info("disconnected");
	}

	/**
	 * Common failure path: log the error, tear the session down, clear the device's ready flag,
	 * and restart discovery 10 seconds later. For example, an error while CONNECTED ends with
	 * discovery rescheduled. An error while AWAITING_DISCOVERY only stops it.
	 */
	private void handleError(String msg, Throwable e)
	{
		String err = "Error in state " + state + ": " + msg;
		if (e == null)
			LOG.error(err);
		else
			LOG.error(err, e);

		// Read before disconnect, because disconnect resets the state to INIT and the original
		// state would be lost.
		boolean restartDiscovery = state != State.AWAITING_DISCOVERY;
		disconnect();
		if (device.isReady())
			device.setReady(false);

		if (restartDiscovery)
			startDiscovery(10);
	}

	private void handleError(String msg)
	{
		handleError(msg, null);
	}

	/**
	 * Adapter that forwards discovery replies into the synchronized handler.
	 */
	private Discovery.OnDiscoveryResponse onDiscoveryResponse = new Discovery.OnDiscoveryResponse()
	{
		@Override
		public void onDiscoveryResponse(DiscoveryResponse discoveryResponse)
		{
			handleDiscoveryResponse(discoveryResponse);
		}
	};

	/**
	 * Only the first reply while AWAITING_DISCOVERY is acted on. Switching to CONNECTING makes
	 * later or duplicate replies return early.
	 */
	private synchronized void handleDiscoveryResponse(DiscoveryResponse discoveryResponse)
	{
		LOG.trace("Discovery response received");

		if (state != State.AWAITING_DISCOVERY)
			return;

		state = State.CONNECTING;
		// discoveryTask is set whenever the state is AWAITING_DISCOVERY, because startDiscovery
		// sets both under the same lock. Cancelling it stops further requests.
		discoveryTask.cancel(true);

		device.setShortId(discoveryResponse.shortId);
		device.setHardwareRevision(discoveryResponse.hardwareRevision);

		LOG.trace("Inspecting key");
		// A matching basestation fingerprint means the device already trusts this basestation.
		// With no shareable key, one is installed using the reset key. Otherwise the existing
		// shareable key is fetched and used to associate.
		if (StringUtil.areEqual(discoveryResponse.basestationKeyFingerprint, agentLogic.getBasestationKey().fingerprint))
			connect();
		else if (StringUtil.isEmpty(discoveryResponse.shareableKeyFingerprint))
			setDefaultShareableKey(discoveryResponse.resetKeyFingerprint);
		else
			getShareableKey(discoveryResponse.shareableKeyFingerprint);
	}

	/**
	 * Ignored unless INIT. The first request goes out after initialDelaySecs, and each later one 3
	 * seconds after the previous run finishes.
	 */
	public synchronized void startDiscovery(int initialDelaySecs)
	{
		if (state != State.INIT)
			return;

		state = State.AWAITING_DISCOVERY;
		discoveryTask = executor.scheduleWithFixedDelay(new Runnable()
		{
			@Override
			public void run()
			{
				sendDiscoveryRequest();
			}
		}, initialDelaySecs, 3, TimeUnit.SECONDS);
	}

	/**
	 * Send failures are only logged; the repeating task simply tries again on its next run.
	 */
	private synchronized void sendDiscoveryRequest()
	{
		if (state != State.AWAITING_DISCOVERY)
			return;

		try
		{
			LOG.trace("Sending discovery request");
			discovery.sendRequest(address, onDiscoveryResponse);
		}
		catch (IOException e)
		{
			LOG.error(e);
		}
	}

	/**
	 * First step of a two-step asynchronous chain: reset key, then default shareable key. Each
	 * step's callback re-enters a synchronized handler.
	 */
	private void setDefaultShareableKey(final String resetKeyFingerprint)
	{
		LOG.trace("Requesting reset key: " + resetKeyFingerprint);
		agentLogic.requestKey(resetKeyFingerprint, new ExternalAgentPollingClient.RequestKeyCallback()
		{
			@Override
			public void onKeyRetrieved(final KeyAdto resetKey)
			{
				handleResetKeyRetrieved(resetKeyFingerprint, resetKey);
			}
		}, getDid());
	}

	/**
	 * The state check drops a key that arrives after an error or shutdown has already reset the
	 * controller.
	 */
	private synchronized void handleResetKeyRetrieved(String resetKeyFingerprint, final KeyAdto resetKey)
	{
		if (state != State.CONNECTING)
			return;

		if (resetKey == null)
		{
			handleError("reset key not found: " + resetKeyFingerprint);
			return;
		}

		LOG.trace("Requesting default shareable key");
		agentLogic.requestDefaultKey(new ExternalAgentPollingClient.RequestKeyCallback()
		{
			@Override
			public void onKeyRetrieved(KeyAdto shareableKey)
			{
				handleDefaultKeyRetrieved(resetKey, shareableKey);
			}
		}, getDid());
	}

	/**
	 * A short-lived session authenticated with the reset key installs the default shareable key.
	 * try-with-resources closes that session before associate opens its own session with the
	 * shareable key.
	 */
	private synchronized void handleDefaultKeyRetrieved(final KeyAdto resetKey, final KeyAdto shareableKey)
	{
		if (state != State.CONNECTING)
			return;

		if (shareableKey == null)
		{
			handleError("default key not found");
			return;
		}

		try (SshConnection connection = doConnect(resetKey, "set-shareable-key"))
		{
			new SetShareableKey(connection, shareableKey).run();
		}
		catch (IOException | InterruptedException e)
		{
			handleError("set-shareable-key", e);
			return;
		}

		associate(shareableKey);
	}

	/**
	 * Asynchronous lookup of the key that the device already holds; the result goes to
	 * handleShareableKeyRetrieved.
	 */
	private void getShareableKey(final String fingerprint)
	{
		LOG.trace("Requesting shareable key: " + fingerprint);
		agentLogic.requestKey(fingerprint, new ExternalAgentPollingClient.RequestKeyCallback()
		{
			@Override
			public void onKeyRetrieved(KeyAdto key)
			{
				handleShareableKeyRetrieved(fingerprint, key);
			}
		}, getDid());
	}

	/**
	 * A missing key is treated as a connection failure, so discovery restarts.
	 */
	private synchronized void handleShareableKeyRetrieved(String fingerprint, KeyAdto key)
	{
		if (state != State.CONNECTING)
			return;

		if (key != null)
			associate(key);
		else
			handleError("Key not found: " + fingerprint);
	}

	/**
	 * Called only from synchronized handlers. A temporary session authenticated with the given key
	 * runs Associate, passing the basestation key, the local host name and "root". Only after that
	 * succeeds does connect open the long-lived session with the basestation key.
	 */
	private void associate(KeyAdto key)
	{
		try (SshConnection connection = doConnect(key, "associate"))
		{
			new Associate(connection, true, agentLogic.getBasestationKey(), InetAddress.getLocalHost().getHostName(), "root")
					.run();
		}
		catch (IOException | InterruptedException e)
		{
			handleError("associate", e);
			return;
		}

		connect();
	}

	/**
	 * Runs with the monitor held. The state becomes CONNECTED before the periodic tasks are
	 * scheduled with zero delay. Those tasks check CONNECTED and block on the monitor until this
	 * setup finishes. If getSetCaps fails, it resets the state itself, and the field trip callback
	 * started by setupReassign then finds the state is not CONNECTED and does nothing.
	 */
	private void connect()
	{
		try
		{
			// Any leftover session is closed, so only one long-lived connection is ever held.
			if (connection != null)
			{
				LOG.error("Connection already exists! Closing");
				connection.close();
				connection = null;
			}
			connection = doConnect(agentLogic.getBasestationKey(), "session");
			state = State.CONNECTED;
			scheduledTasks.add(executor.scheduleAtFixedRate(syncDateTime, 0, 1, TimeUnit.HOURS));
			scheduledTasks.add(executor.scheduleAtFixedRate(pollChargeStatus, 0, 5, TimeUnit.MINUTES));
			writeClientDetails();
			getSetCaps();
			setupReassign();
		}
		catch (IOException | InterruptedException e)
		{
			handleError("connect", e);
		}
	}

	/**
	 * Hostname and user name are written only when they are known; the IP address file is always
	 * written.
	 */
	private void writeClientDetails() throws IOException, InterruptedException
	{
		String hostname = OsUtil.getHostname();
		if (hostname != null)
			new WriteRemoteFile(connection, PSS_BASESTAION_HOST_FILE, hostname.getBytes(StandardCharsets.UTF_8)).run();
		String username = System.getProperty("user.name");
		if (username != null)
			new WriteRemoteFile(connection, PSS_BASESTAION_USER_FILE, username.getBytes(StandardCharsets.UTF_8)).run();
		new WriteClientIpAddress(connection, PSS_BASESTATION_IP_FILE).run();
	}

	/**
	 * Both requests are sent before either reply is awaited. Each reply is then awaited for up to
	 * 3 seconds, and only when its request was reported as supported. The current configuration is
	 * merged with four capabilities switched on, and a null merge result skips the configure call.
	 */
	private void getSetCaps()
	{
		final LatchedFuture<DeviceCapability[]> deviceCaps = new LatchedFuture<>();
		final LatchedFuture<DeviceCapabilityConfiguration[]> capsConfig = new LatchedFuture<>();

		final JsonHandler handler = new JsonHandler()
		{
			@Override
			public void handleMessage(DeviceCapability[] deviceCapabilities)
			{
				deviceCaps.set(deviceCapabilities);
			}

			@Override
			public void handleMessage(DeviceCapabilityConfiguration[] capsConfiguration)
			{
				capsConfig.set(capsConfiguration);
			}
		};

		try (JsonConnection jsonConnection = new JsonConnection(getDid(), connection, handler))
		{
			jsonConnection.open();

			boolean capsSupported = jsonConnection.requestDeviceCapabilities();
			boolean configSupported = jsonConnection.requestCapsConfiguration();

			if (capsSupported)
				device.setCapabilities(deviceCaps.get(3, TimeUnit.SECONDS));

			if (configSupported)
			{
				DeviceCapabilityConfiguration[] current = capsConfig.get(3, TimeUnit.SECONDS);

				Map<DeviceCapability, Boolean> configured = new HashMap<>(4);
				configured.put(DeviceCapability.idle_suspend, true);
				configured.put(DeviceCapability.at_base_warning, true);
				configured.put(DeviceCapability.recontain_to_mp4, true);
				configured.put(DeviceCapability.mp4, true);

				DeviceCapabilityConfiguration[] updated = DeviceCapabilityConfiguration.merge(current, configured);
				if (updated != null)
					jsonConnection.capsConfigure(updated);
			}
		}
		catch (IOException | InterruptedException | ExecutionException | TimeoutException e)
		{
			handleError("capabilities", e);
		}
	}

	/**
	 * Asks the agent to create a field trip for this device; the outcome arrives asynchronously in
	 * handleFieldTripCreated.
	 */
	private void setupReassign()
	{
		agentLogic.createFieldTrip(device.getDid(), new ExternalAgentPollingClient.CreateFieldTripCallback()
		{
			@Override
			public void onFieldTripCreated(CreateFieldTripAdto fieldTrip)
			{
				handleFieldTripCreated(fieldTrip);
			}
		});
	}

	/**
	 * Sends the four field trip identifiers as a reassign configuration and waits up to 3 seconds
	 * for the answer. On acceptance the state becomes REASSIGNED and the operator and
	 * auto-reassign flag are kept. On rejection the state becomes UNASSIGNED. Either way the
	 * device is then returned to base and marked ready.
	 */
	private synchronized void handleFieldTripCreated(CreateFieldTripAdto fieldTrip)
	{
		if (state != State.CONNECTED)
			return;

		if (fieldTrip == null)
		{
			handleError("Could not create field trip.");
			return;
		}

		final LatchedFuture<ReassignConfigurationResponse> reassignResponse = new LatchedFuture<>();
		final JsonHandler handler = new JsonHandler()
		{
			@Override
			public void handleMessage(ReassignConfigurationResponse response)
			{
				reassignResponse.set(response);
			}
		};

		try (JsonConnection jsonConnection = new JsonConnection(getDid(), connection, handler))
		{
			jsonConnection.open();

			jsonConnection.reassignConfigure(new ReassignConfiguration(
					fieldTrip.basestationIdentifier,
					fieldTrip.deviceIdentifier,
					fieldTrip.fieldTripIdentifier,
					fieldTrip.uuid));

			ReassignConfigurationResponse response = reassignResponse.get(3, TimeUnit.SECONDS);
			if (!response.isSuccess())
			{
				assignState = AssignState.UNASSIGNED;
				LOG.warn("Failed to reassign device");
			}
			else
			{
				assignState = AssignState.REASSIGNED;
				operator = response.getFieldTripMetadata().getOperator();
				reassign = response.getFieldTripMetadata().getAutoReassign();
			}
		}
		catch (IOException | InterruptedException | ExecutionException | TimeoutException e)
		{
			handleError("reassign-configure", e);
			return;
		}

		returnToBase();
	}

	/**
	 * The device is marked ready only after the at-base state request has been written.
	 */
	private void returnToBase()
	{
		try
		{
			writeStateRequest(DeviceState.AtBase, null);
			LOG.info("at-base - ready");
			device.setReady(true);
		}
		catch (IOException | InterruptedException e)
		{
			handleError("return", e);
		}
	}

	/**
	 * Uses no JSON handler, because no reply is awaited.
	 */
	private void clearReassign() throws IOException, InterruptedException
	{
		try (JsonConnection jsonConnection = new JsonConnection(getDid(), connection))
		{
			jsonConnection.open();
			jsonConnection.reassignClear();
		}
	}

	/**
	 * The ordinal is what is written to the device, so constant order is the wire format: AtBase
	 * is 3 and InField is 4. Inserting or reordering constants changes those numbers.
	 */
	private enum DeviceState
	{
		Unknown, StartingUp, ShuttingDown, AtBase, InField, Recovery, InFieldIgnoreReassign
	}

	/**
	 * Writes ASCII text: the ordinal, optionally followed by the field trip id as eight hex
	 * digits. For example, InField with id 26 gives "4 0x0000001a". The parameter shadows the
	 * connection state field.
	 */
	private void writeStateRequest(final DeviceState state, final Integer fieldTripIdentifier)
			throws IOException, InterruptedException
	{
		LOG.trace(getDid() + ": Writing state request " + state);

		byte[] asciiBytes = IoUtil.getAsciiBytes(new IoUtil.Printable()
		{
			@Override
			public void print(PrintWriter pw)
			{
				pw.print(state.ordinal());
				if (fieldTripIdentifier != null)
				{
					pw.print(String.format(" 0x%08x", fieldTripIdentifier));
				}
			}
		});

		new WriteRemoteFile(connection, PSS_OUTPUT_DIR + "/" + PSS_FILE_PREFIX + "state-request", asciiBytes).run();
	}

	/**
	 * Like the other public operations, this only queues work on the executor. If the controller
	 * is not CONNECTED when the work runs, the callback is never invoked.
	 */
	@Override
	public void readMetadata(final DeviceController.OnMetadata callback)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				handleReadMetadata(callback);
			}
		});
	}

	private synchronized void handleReadMetadata(DeviceController.OnMetadata callback)
	{
		if (state != State.CONNECTED)
			return;

		callback.onMetadata(new ExternalAgentDeviceMetadataAdto(operator, reassign));
	}

	/**
	 * Walks video, then video/more, then video/more/more and so on, for as long as a level
	 * contains a "more" entry. The device name is relative to the output directory and is also the
	 * HTTP path; the import name is the bare file name. For example, a file F in
	 * /tmp/media/video/more gives "video/more/F" and "F".
	 */
	private List<ExternalAgentFileAdto> findVideoFiles() throws IOException
	{
		String videoPath = PSS_VIDEO_PATH;
		List<ExternalAgentFileAdto> files = new ArrayList<ExternalAgentFileAdto>();

		// A "more" entry means further files live in a nested "more" directory
		boolean moreFound = false;
		do
		{
			if (moreFound)
			{
				videoPath += "/more";
				moreFound = false;
			}

			for (FileInfo f : new ListRemoteFiles(connection, videoPath + "/*").run().files)
			{
				// Adding one to the directory length also strips the separating slash.
				String fileName = f.name.substring(videoPath.length() + 1);

				if (PssFileType.fromFileName(fileName).isVideoFile())
				{
					String name = f.name.substring(PSS_OUTPUT_DIR.length() + 1);
					String importName = f.name.substring(videoPath.length() + 1);
					files.add(new ExternalAgentFileAdto(name, importName, f.size, 0));
				}
				else if (fileName.equals("more"))
				{
					moreFound = true;
				}
				else if (!isPssIndexFileName(fileName))
				{
					LOG.info("Ignoring file with unexpected file name [" + f.name + "]");
				}
			}
		}
		while (moreFound);

		return files;
	}

	/**
	 * The live log is expected to sort first with the suffix-number comparator. When it does, it
	 * is renamed to one past the last entry's suffix, so a closed file is reported instead of one
	 * still being written. For example, with PSS-event-log, .1 and .2 present, the live log is
	 * moved to PSS-event-log.3.
	 */
	private List<ExternalAgentFileAdto> findLogFiles() throws IOException, InterruptedException
	{
		List<ExternalAgentFileAdto> files = new ArrayList<ExternalAgentFileAdto>();
		List<FileInfo> logs = new ListRemoteFiles(connection, PSS_LOG_FILES).run().files;
		if (!logs.isEmpty())
		{
			Collections.sort(logs, FileInfo.SUFFIX_NUMBER_COMPARATOR);
			FileInfo latest = logs.get(0);
			if (latest.name.equals(PSS_LOG_FILE))
			{
				FileInfo last = logs.get(logs.size() - 1);
				int lastSequence = last.parseSuffixNumber(0);
				String suffix = "." + (lastSequence + 1);
				new MoveFile(connection, PSS_LOG_FILE, PSS_LOG_FILE + suffix).run();
				logs.remove(0);
				// Reuses the size and mtime under the new name, so the list matches the rename
				// without listing the directory again.
				logs.add(new FileInfo(latest.size, latest.mtime, latest.name + suffix));
			}
		}
		for (FileInfo f : logs)
		{
			String name = f.name.substring(PSS_OUTPUT_DIR.length() + 1);
			files.add(new ExternalAgentFileAdto(name, name, f.size, 0));
		}

		return files;
	}

	/**
	 * Field trip files are reported with the same name as both the device name and the import
	 * name.
	 */
	private List<ExternalAgentFileAdto> findFieldTripFiles() throws IOException
	{
		List<ExternalAgentFileAdto> files = new ArrayList<ExternalAgentFileAdto>();
		for (FileInfo f : new ListRemoteFiles(connection, PSS_FIELDTRIP_METADATA_FILES).run().files)
		{
			String name = f.name.substring(PSS_OUTPUT_DIR.length() + 1);
			files.add(new ExternalAgentFileAdto(name, name, f.size, 0));
		}
		return files;
	}

	@Override
	public void listFiles(final boolean rescan, final DeviceController.OnFiles callback)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				handleListFiles(rescan, callback);
			}
		});
	}

	/**
	 * Without rescan, the cached list is reported as it is. A rescan refills it in the order field
	 * trip files, logs, videos. If a step fails, handleError disconnects, but the finally block
	 * still reports whatever was gathered, which may be a partial list. The callback receives the
	 * cached list object itself.
	 */
	private synchronized void handleListFiles(boolean rescan, DeviceController.OnFiles callback)
	{
		if (state != State.CONNECTED)
			return;

		if (!rescan)
		{
			reportFiles(rescan, callback);
			return;
		}

		try
		{
			files.clear();
			files.addAll(findFieldTripFiles());
			files.addAll(findLogFiles());
			files.addAll(findVideoFiles());
		}
		catch (IOException | InterruptedException e)
		{
			handleError("list-files", e);
		}
		finally
		{
			reportFiles(rescan, callback);
		}
	}

	private void reportFiles(boolean rescan, DeviceController.OnFiles callback)
	{
		LOG.info("report-files: rescan=" + rescan + " count=" + files.size());
		for (ExternalAgentFileAdto f : files)
			LOG.info("file=" + f.deviceFile + " size=" + f.size);
		callback.onFiles(files);
	}

	/**
	 * Linear search by device name. It returns null for anything not seen in the last rescan.
	 */
	private ExternalAgentFileAdto getReportedFile(String file)
	{
		for (ExternalAgentFileAdto f : files)
		{
			if (f.deviceFile.equals(file))
				return f;
		}
		return null;
	}

	/**
	 * The operator name is written as UTF-8 to the operator file.
	 */
	private void writeOperator(String operator) throws IOException, InterruptedException
	{
		LOG.trace(getDid() + ": Writing operator " + operator);
		new WriteRemoteFile(connection, PSS_OPERATOR_FILE, StringUtil.toUtf8(operator)).run();
	}

	/**
	 * A reassigned device gets the offset through the JSON reassign update; any other device gets
	 * it in the timezone offset file.
	 */
	private void writeTimezone() throws IOException, InterruptedException
	{
		String timezoneOffset = AgentServerTime.getTimezoneOffset();

		LOG.trace(getDid() + ": Writing timezone " + timezoneOffset);
		if (assignState == AssignState.REASSIGNED)
		{
			try (JsonConnection jsonConnection = new JsonConnection(getDid(), connection))
			{
				jsonConnection.open();
				jsonConnection.reassignUpdateTimeZone(timezoneOffset);
			}
		}
		else
		{
			new WriteRemoteFile(connection, PSS_TIMEZONE_OFFSET_FILE, timezoneOffset.getBytes("UTF-8")).run();
		}
	}

	@Override
	public void assign(final ExternalAgentDeviceMetadataAdto metadata, final boolean advertise,
			final DeviceController.OnComplete complete, final DeviceController.OnError error)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				handleAssign(metadata, advertise, complete, error);
			}
		});
	}

	/**
	 * Enables touch assignment. A failure goes through handleError, which changes the state;
	 * handleAssign checks the state afterwards.
	 */
	private void advertiseAssignment()
	{
		LOG.trace("Advertising assignment");
		try (JsonConnection jsonConnection = new JsonConnection(getDid(), connection, null))
		{
			jsonConnection.open();
			jsonConnection.touchAssignEnable(new TouchAssignEnable(true, true));
		}
		catch (IOException | InterruptedException e)
		{
			handleError("touch-assign-enable", e);
		}
	}

	/**
	 * For a REASSIGNED device, the operator and metadata files are skipped, because the reassign
	 * already supplied them. This is why handleIdle may pass null metadata. Otherwise the operator
	 * is written, then each entry's Base64 data is decoded and written to its own path. complete
	 * must not be null; error may be null.
	 */
	private synchronized void handleAssign(ExternalAgentDeviceMetadataAdto metadata, boolean advertise,
			DeviceController.OnComplete complete, DeviceController.OnError error)
	{
		if (state != State.CONNECTED)
			return;

		LOG.trace(getDid() + ": Assign in state " + assignState);

		if (advertise)
		{
			advertiseAssignment();
			if (state != State.CONNECTED)
			{
				if (error != null)
					error.onError();
				return;
			}
		}

		try
		{
			if (assignState != AssignState.REASSIGNED)
			{
				writeOperator(metadata.operator.getName());

				for (PssAssignMetadataAdto.Entry entry : metadata.pss.files)
				{
					LOG.trace(getDid() + ": Writing file " + entry.filename);
					new WriteRemoteFile(connection, entry.filename, Base64.decode(entry.data.toCharArray())).run();
				}
			}

			writeTimezone();
			writeStateRequest(DeviceState.InField, null);
			// Set after the InField request, so it also replaces REASSIGNED; later timezone writes
			// then use the file.
			assignState = AssignState.ASSIGNED;
			LOG.trace(getDid() + ": Device assigned");
			complete.onComplete();
		}
		catch (IOException | InterruptedException e)
		{
			handleError("assign", e);
			if (error != null)
				error.onError();
		}
	}

	@Override
	public void unassign(final DeviceController.OnComplete complete, final DeviceController.OnError error)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				handleUnassign(complete, error);
			}
		});
	}

	/**
	 * An unassign of a REASSIGNED device is only recorded as SHOULD_UNASSIGN and is carried out on
	 * the next idle. Any other state clears the reassign configuration and sends the device to
	 * base. When called from idle with SHOULD_UNASSIGN, this second branch runs.
	 */
	private synchronized void handleUnassign(DeviceController.OnComplete complete, DeviceController.OnError error)
	{
		if (state != State.CONNECTED)
			return;

		try
		{
			if (assignState == AssignState.REASSIGNED)
			{
				assignState = AssignState.SHOULD_UNASSIGN;
			}
			else
			{
				assignState = AssignState.UNASSIGNED;
				clearReassign();
				writeStateRequest(DeviceState.AtBase, null);
			}
			complete.onComplete();
		}
		catch (IOException | InterruptedException e)
		{
			handleError("unassign", e);
			if (error != null)
				error.onError();
		}
	}

	@Override
	public void getFile(final String file, final long offset, final Long length,
			final DeviceController.OnUploadStarted uploadStarted, final DeviceController.OnError error)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				handleGetFile(file, offset, length, uploadStarted, error);
			}
		});
	}

	/**
	 * The file must have been reported by a rescan. An offset at or past the reported size gets an
	 * already-closed, empty buffer. Otherwise an asynchronous HTTP GET streams from the device
	 * into the buffer, and the buffer is handed over at once, before any data arrives, so the lock
	 * is released quickly. error must not be null.
	 */
	private synchronized void handleGetFile(String file, long offset, Long length,
			DeviceController.OnUploadStarted uploadStarted, DeviceController.OnError error)
	{
		if (state != State.CONNECTED)
			return;

		ExternalAgentFileAdto reportedFile = getReportedFile(file);
		if (reportedFile == null)
		{
			LOG.error("get-file unknown: " + file);
			error.onError();
			return;
		}

		long size = reportedFile.size;
		if (offset >= size)
		{
			LOG.info("get-file delivering 0 bytes: " + file + " offset=" + offset + " length=" + length + " size=" + size);

			CancellableDeferredContentProvider buffer = new CancellableDeferredContentProvider();
			buffer.close();
			uploadStarted.onUploadStarted(buffer);
			return;
		}

		// Used only for logging. Without a length, it is everything from offset to the reported
		// size.
		final long remaining = length != null ? length : size - offset;
		LOG.info("file-get starting: " + file + " offset=" + offset + " length=" + length + " size=" + size + " remaining="
				+ remaining);

		final CancellableDeferredContentProvider buffer = new CancellableDeferredContentProvider();
		final AtomicInteger bytesOfferred = new AtomicInteger();

		final Request request = agentLogic.getHttpClient().newRequest(
				"http://" + address.getHostAddress() + "/" + file);

		// For example, offset 100 with length 50 sends "bytes=100-149"; offset 100 with no length
		// sends the open-ended "bytes=100-".
		if (offset > 0 || length != null)
		{
			StringBuilder range = new StringBuilder();
			range.append("bytes=");
			range.append(offset);
			range.append('-');
			if (length != null)
				range.append(offset + length - 1);
			request.header("Range", range.toString());

			// A range request must be answered with Content-Range. A response without it may be
			// the whole file, which the consumer would wrongly read as starting at offset, so the
			// buffer is failed and the request is aborted.
			request.onResponseHeaders(new ThreadUtil.NamedResponseHeadersListener(
					new Response.HeadersListener()
					{
						@Override
						public void onHeaders(Response response)
						{
							HttpField contentRange = response.getHeaders().getField(HttpHeader.CONTENT_RANGE);
							if (contentRange == null)
							{
								String msg = "file-get: Expected Content-Range header in response to Range request.";
								LOG.error(msg);
								buffer.close(true);
								request.abort(new Exception(msg));
							}
						}
					}, "file-get-headers-" + getDid(), true));
		}

		// Only 200 and 206 are accepted; any other status fails the buffer and aborts the request.
		request.onResponseBegin(new ThreadUtil.NamedResponseBeginListener(
				new Response.BeginListener()
				{
					@Override
					public void onBegin(Response response)
					{
						int status = response.getStatus();
						if (status != HttpStatus.OK_200 && status != HttpStatus.PARTIAL_CONTENT_206)
						{
							String msg = "file-get: bad status: " + status;
							LOG.error(msg);
							buffer.close(true);
							request.abort(new Exception(msg));
						}
						else
						{
							LOG.info("file-get: status=" + status);
						}
					}
				}, "file-get-begin" + getDid(), true));

		// Each HTTP chunk is released only when the buffer completes the offered content, so a
		// slow consumer slows the download. The byte count is taken when content is offered, not
		// when it is delivered, and it is used only in the final log line.
		request.onResponseContentAsync(new ThreadUtil.NamedResponseAsyncContentListener(
				new Response.AsyncContentListener()
				{
					@Override
					public void onContent(Response response, ByteBuffer content, final Callback callback)
					{
						int n = content.remaining();
						buffer.offer(content, new Callback()
						{
							@Override
							public void succeeded()
							{
								try
								{
									callback.succeeded();
								}
								catch (Throwable e)
								{
								}
							}

							@Override
							public void failed(Throwable e)
							{
								callback.failed(e);
							}
						});
						bytesOfferred.addAndGet(n);
					}
				}, "file-get-content-" + getDid(), true));

		// Cancellation by the consumer aborts the HTTP request.
		buffer.onCancel(new ThreadUtil.NamedRunnable(
				new Runnable()
				{
					@Override
					public void run()
					{
						request.abort(new IOException("Cancelled."));
					}
				}, "file-get-cancel+" + getDid(), true));

		request.send(new ThreadUtil.NamedResponseCompleteListener(
				new Response.CompleteListener()
				{
					@Override
					public void onComplete(Result result)
					{
						Throwable failure = result.getFailure();
						// Closing with the failure flag lets the consumer tell a complete download
						// from a broken one.
						buffer.close(failure != null);
						String offered = "bytesOfferred=" + bytesOfferred.get() + "/" + remaining;
						if (failure == null)
							LOG.info("file-get complete: " + offered);
						else
							LOG.error("file-get failed: " + offered + " failure=" + failure);
					}
				}, "file-get-" + getDid(), true));

		uploadStarted.onUploadStarted(buffer);
	}

	@Override
	public void deleteFile(final String file, final DeviceController.OnComplete callback, final DeviceController.OnError error)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				handleDeleteFile(file, callback, error);
			}
		});
	}

	/**
	 * A name missing from the cache counts as already deleted and completes normally. On success,
	 * the cache entry is removed so the file cannot be fetched again.
	 */
	private synchronized void handleDeleteFile(String file, DeviceController.OnComplete callback,
			DeviceController.OnError error)
	{
		if (state != State.CONNECTED)
			return;

		ExternalAgentFileAdto reportedFile = getReportedFile(file);
		if (reportedFile == null)
		{
			LOG.error("delete-file unknown: " + file);
			callback.onComplete();
			return;
		}

		try
		{
			String remoteFile = PSS_OUTPUT_DIR + "/" + file;
			LOG.info("remove-remote-file: " + remoteFile);
			new RemoveRemoteFile(connection, remoteFile, true).run();
			files.remove(reportedFile);
			callback.onComplete();
		}
		catch (IOException | InterruptedException e)
		{
			handleError("delete: " + file, e);
			error.onError();
		}
	}

	/**
	 * Scheduled hourly by connect.
	 */
	private Runnable syncDateTime = new Runnable()
	{
		@Override
		public void run()
		{
			handleSyncDateTime();
		}
	};

	/**
	 * Enables clock sync and waits up to 10 seconds for a status. disabled and unknown count as
	 * not synchronised, and synchronised counts as success. Other states set nothing, so the wait
	 * runs on to its timeout. The date is forced with SetDate when enabling is unsupported, the
	 * answer is false, or the wait times out. Other failures go to handleError.
	 */
	private synchronized void handleSyncDateTime()
	{
		if (state != State.CONNECTED)
			return;

		LOG.trace(getDid() + ": Synchronising date/time");

		final LatchedFuture<Boolean> synchronised = new LatchedFuture<>();
		JsonHandler handler = new JsonHandler()
		{
			@Override
			public void handleMessage(ClockSyncStatus clockSyncStatus)
			{
				ClockSyncClientState s = clockSyncStatus.getState();
				switch (s)
				{
				case disabled:
					synchronised.set(false);
					break;
				case synchronised:
					synchronised.set(true);
					break;
				case unknown:
					LOG.warn("Unrecognised clock sync state " + s + ": disabling");
					synchronised.set(false);
					break;
				default:
					break;
				}
			}
		};
		try (JsonConnection jsonConnection = new JsonConnection(getDid(), connection, handler))
		{
			jsonConnection.open();

			if (!jsonConnection.clockSyncEnable()
					|| !synchronised.get(10, TimeUnit.SECONDS).booleanValue())
			{
				forceDateTime();
			}
		}
		catch (TimeoutException e)
		{
			forceDateTime();
		}
		catch (InterruptedException | IOException | ExecutionException e)
		{
			handleError("clock-sync", e);
			return;
		}
	}

	/**
	 * Reports its own failure through handleError instead of throwing.
	 */
	private void forceDateTime()
	{
		LOG.trace(getDid() + ": Forcing date/time");
		try
		{
			new SetDate(connection).run();
		}
		catch (IOException | InterruptedException e)
		{
			handleError("set-date", e);
		}
	}

	/**
	 * Scheduled every 5 minutes by connect.
	 */
	private Runnable pollChargeStatus = new Runnable()
	{
		@Override
		public void run()
		{
			handlePollChargeStatus();
		}
	};

	/**
	 * Waits up to 3 seconds for a reading. If the device reports battery status as unsupported,
	 * the previous value is kept.
	 */
	private synchronized void handlePollChargeStatus()
	{
		if (state != State.CONNECTED)
			return;

		final LatchedFuture<BatteryStatus> status = new LatchedFuture<>();
		JsonHandler handler = new JsonHandler()
		{
			@Override
			public void handleMessage(BatteryStatus newStatus)
			{
				status.set(newStatus);
			}
		};
		try (JsonConnection jsonConnection = new JsonConnection(getDid(), connection, handler))
		{
			jsonConnection.open();

			if (jsonConnection.batteryStatusEnable())
			{
				BatteryStatus newStatus = status.get(3, TimeUnit.SECONDS);
				if (batteryStatus == null || !batteryStatus.equals(newStatus))
				{
					batteryStatus = newStatus;
				}
			}
		}
		catch (IOException | TimeoutException | InterruptedException | ExecutionException e)
		{
			handleError("battery-status", e);
		}
	}

	/**
	 * Device updates are only logged.
	 */
	@Override
	public void updateDevice(Device device)
	{
		LOG.info(getDid() + ": Unexpected device update");
	}

	public static boolean isPssIndexFileName(String fileName)
	{
		return fileName.endsWith(PII_OUTPUT_FILE_SUFFIX);
	}

	@Override
	public void idle(final DeviceController.OnComplete complete)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				handleIdle(complete);
			}
		});
	}

	/**
	 * Carries out deferred assignment work. A pending unassign runs without an error callback, and
	 * a reassigned device is assigned with no metadata and no advertising. Calling the other
	 * synchronized handlers is fine, because Java monitors are re-entrant.
	 */
	private synchronized void handleIdle(DeviceController.OnComplete complete)
	{
		if (state != State.CONNECTED)
			return;

		if (assignState == AssignState.SHOULD_UNASSIGN)
			handleUnassign(complete, null);
		else if (assignState == AssignState.REASSIGNED)
			handleAssign(null, false, complete, null);
		else
			complete.onComplete();
	}

	@Override
	public void shutdown()
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				handleShutdown();
			}
		});
	}

	/**
	 * Only disconnects: discovery is not restarted and the device's ready flag is left as it is.
	 */
	private synchronized void handleShutdown()
	{
		disconnect();
	}

	/**
	 * Returns null until the first successful battery poll.
	 */
	@Override
	public synchronized BatteryStatus getBatteryStatus()
	{
		return batteryStatus;
	}
}
