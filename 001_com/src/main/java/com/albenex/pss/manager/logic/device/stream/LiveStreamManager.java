/*
 * Keeps one lazily created stream controller per device, operator, CCTV output index and TVM
 * panel, and hands out their streams, wrapped in a permission-checking SecureAvStream whenever
 * permissions are supplied. A DeviceChangeListener registered in the constructor reacts to device,
 * configuration and wall changes: it updates existing controllers, creates device controllers that
 * an existing operator stream needs, refreshes secure streams and updates the operator cache.
 * initCodecs must run before device, operator or panel controllers can exist, because their
 * factories return null while blueScreen is unset; shutdown sets a flag that makes them return
 * null again. Passive Albenex streams are registered under random ids and later matched to
 * incoming web sockets, and streaming-state events are queued and delivered one at a time on the
 * executor.
 */
package com.albenex.pss.manager.logic.device.stream;

import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.avstream.AvStreamMetadata;
import com.albenex.pss.avstream.CachingStaticImageAvStream;
import com.albenex.pss.avstream.LiveViewAvStream;
import com.albenex.pss.avstream.SimpleLiveViewAvStream;
import com.albenex.pss.avstream.StaticImageStreamManager;
import com.albenex.pss.avstream.StaticImageWithMetadata;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.stream.StreamAllowedActions.StreamType;
import com.albenex.pss.manager.logic.device.stream.albenex.AlbenexStreamPassiveAvStream;
import com.albenex.pss.manager.logic.tvm.TvmPanel;
import com.albenex.pss.manager.logic.tvm.TvmWall;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.RtspOutput;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.PssThreadUtil;
import com.albenex.pss.util.StringUtil;
import com.google.common.io.Resources;

import io.netty.channel.EventLoopGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jetty.websocket.api.WebSocketListener;

public class LiveStreamManager implements AlbenexStreamRegistrationManager {
	private static final Log LOG = Log.makeLog();

	private final Logic logic;
	private final EventLoopGroup executor;
	private final DeviceChangeListener listener;

	// map of device id to its stream controller
	private final ConcurrentHashMap<String, DeviceAvStreamController> deviceStreams = new ConcurrentHashMap<>();
	/**
	 * Operator controllers keyed by user or group id; deviceUpdated reads this map without
	 * creating entries.
	 */
	private final ConcurrentHashMap<Long, OperatorAvStreamController> operatorStreams = new ConcurrentHashMap<>();
	/**
	 * CCTV output controllers keyed by one-based position in the RTSP output list, so the first
	 * configured output is key 1.
	 */
	private final ConcurrentHashMap<Integer, CctvOutputAvStreamController> cctvOutputs = new ConcurrentHashMap<>();
	/**
	 * Panel controllers keyed by panel index plus one, matching the lookup in wallUpdated.
	 */
	private final ConcurrentHashMap<Integer, TvmPanelAvStreamController> tvmPanelOutputs = new ConcurrentHashMap<>();
	/**
	 * Random ids from register mapped to passive streams, so acceptAlbenexStream can hand an
	 * incoming web socket to the right stream.
	 */
	private final ConcurrentHashMap<String, AlbenexStreamPassiveAvStream> streamIdToDevice = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<String, AvStreamBackChannelGroup> deviceStreamGroups = new ConcurrentHashMap<>();

	/**
	 * Every SecureAvStream that registered itself; all of them are refreshed when users, roles or
	 * the device silo change.
	 */
	private final Set<SecureAvStream> secureStreams = ConcurrentHashMap.newKeySet();

	/**
	 * Guarded by its own monitor rather than by this, so adding listeners never waits on
	 * controller creation.
	 */
	private final ArrayList<LiveStreamManagerStreamingListener> streamingListeners = new ArrayList<>();
	/**
	 * pendingEvents and firingEvents are both guarded by the pendingEvents monitor; firingEvents
	 * stays true while a doFireEvents task is scheduled or draining, so at most one drain task
	 * runs at a time.
	 */
	private final Queue<Runnable> pendingEvents = new LinkedList<>();
	private boolean firingEvents;

	/**
	 * Null until initCodecs; while null, the device, operator and panel factories return null and
	 * getBlueScreen returns null.
	 */
	private StaticImageStreamManager blueScreen;
	private final AtomicBoolean shutdown = new AtomicBoolean(false);

	/**
	 * Operator id to its current user or group, filled lazily by resolveOperator and refreshed
	 * only for ids already present.
	 */
	private final ConcurrentHashMap<Long, PssUserOrGroup> operatorCache = new ConcurrentHashMap<>();

    private final PssServerListenerSet listenerSet;

	public LiveStreamManager(Logic logic, PssServerListenerSet listenerSet) {
		this.logic = logic;
		this.listenerSet = listenerSet;
		executor = PssThreadUtil.newNioEventLoopGroup("liveStream");

		// Kept in a field so shutdown can remove the same instance.
		logic.addServerListener(listener = new DeviceChangeListener());

		addStreamingListener((cctvIndex, identifier, streaming) -> LOG.info("cctvInputStreamingStateChanged(%s, %s, %s)", cctvIndex, identifier, streaming));
	}

	public void initCodecs() {
		StaticImageWithMetadata img;
		try {
			// Loaded from the classpath next to this class; a read failure is logged and leaves
			// img null rather than aborting initialisation.
			final byte[] jpeg = Resources.asByteSource(Resources.getResource(getClass(), "blue_screen.jpg")).read();
			img = StaticImageWithMetadata.fromJpeg(jpeg, null);
		} catch (IOException e) {
			LOG.error(e, "Failed to fetch bluescreen image");
			img = null;
		}

		blueScreen = new StaticImageStreamManager(executor, logic.getCodecManager(), img);
		
		// Run once the executor and codecs are ready, so the controllers for the configured RTSP
		// outputs exist right after initialisation.
		updateCctvConfiguration();
	}

	/**
	 * The flag is set first so that any factory running concurrently returns null instead of
	 * adding a controller to a map being cleared. Only the device controllers get a shutdown call;
	 * the other maps are only emptied.
	 */
	public synchronized void shutdown() {
		shutdown.set(true);
		if (blueScreen != null) {
			blueScreen.shutdown();
		}

		
		for(DeviceAvStreamController controller : deviceStreams.values()) {
			controller.shutdown();
		}
		deviceStreams.clear();
		operatorStreams.clear();
		cctvOutputs.clear();
		tvmPanelOutputs.clear();
		streamIdToDevice.clear();
		logic.removeServerListener(listener);
		executor.shutdownGracefully();
	}

	public EventLoopGroup getExecutor() {
		return executor;
	}
	
	Logic getLogic() {
		return logic;
	}

	// method can return null
	public LiveViewAvStream getDeviceLiveViewStream(String did, UserPermissionProvider permissions, StreamType type) {
		// Null when the device is unknown, the manager is shut down or initCodecs has not run.
		final DeviceAvStreamController ldsc = getDeviceStreamController(did);
		return ldsc == null ? null : new SimpleLiveViewAvStream(secure(ldsc.getStream(), permissions, type));
	}

	// method can return null
	public AvStreamWithDeviceAndOperator getDeviceStream(String did, UserPermissionProvider permissions, StreamType type) {
		final DeviceAvStreamController ldsc = getDeviceStreamController(did);
		return ldsc == null ? null : secure(ldsc.getStream(), permissions, type);
	}

	// method can return null
	public AvStreamWithDeviceAndOperator getOperatorStream(long userId, UserPermissionProvider permissions, StreamType type) {
		final OperatorAvStreamController losc = getOperatorStreamController(userId);
		return losc == null ? null : secure(losc.getStream(), permissions, type);
	}

	// method can return null
	public AvStreamWithDeviceAndOperator getCctvOutputStream(int oneBasedIndex, UserPermissionProvider permissions, StreamType type) {
		final CctvOutputAvStreamController losc = getCctvOutputStreamController(oneBasedIndex);
		return losc == null ? null : secure(losc.getStream(), permissions, type);
	}

	// method can return null
	public AvStreamWithDeviceAndOperator getTvmPanelOutputStream(int identifier, UserPermissionProvider permissions, StreamType type) {
		final TvmPanelAvStreamController losc = getTvmPanelAvStreamController(identifier);
		return losc == null ? null : secure(losc.getStream(), permissions, type);
	}

	/**
	 * Creates the controller if it is absent, so a query alone can bring a CCTV output controller
	 * into existence.
	 */
	public boolean isCctvInputStreaming(int oneBasedIndex) {
		final CctvOutputAvStreamController losc = getCctvOutputStreamController(oneBasedIndex);
		return losc != null && losc.isStreaming();
	}

	public void addStreamingListener(LiveStreamManagerStreamingListener listener) {
		synchronized (streamingListeners) {
			streamingListeners.add(listener);
		}
	}

	public void removeStreamingListener(LiveStreamManagerStreamingListener listener) {
		synchronized (streamingListeners) {
			streamingListeners.remove(listener);
		}
	}

	/**
	 * Not synchronized, unlike the operator and CCTV getters, and relies on computeIfAbsent being
	 * atomic per key. A null from the factory stores nothing, so a later call tries again.
	 */
	public DeviceAvStreamController getDeviceStreamController(String did) {
		return deviceStreams.computeIfAbsent(did, this::createDeviceController);
	}

	private synchronized OperatorAvStreamController getOperatorStreamController(long operatorId) {
		return operatorStreams.computeIfAbsent(operatorId, this::createOperatorController);
	}

	private synchronized CctvOutputAvStreamController getCctvOutputStreamController(int oneBasedIndex) {
		return cctvOutputs.computeIfAbsent(oneBasedIndex, this::createCctvOutputController);
	}

	/**
	 * Lookup without creation, used where creating an operator controller would be a side effect.
	 */
	OperatorAvStreamController getOperatorStreamControllerIfExists(long operatorId) {
		return operatorStreams.get(operatorId);
	}

	private TvmPanelAvStreamController getTvmPanelAvStreamController(int panelId) {
		return tvmPanelOutputs.computeIfAbsent(panelId, this::createTvmPanelOutputController);
	}

	private TvmPanelAvStreamController getTvmPanelAvStreamControllerIfExists(Integer panelId) {
		return tvmPanelOutputs.get(panelId);
	}

	private DeviceAvStreamController createDeviceController(String did) {
		if (shutdown.get() || blueScreen == null) return null;
		final DeviceController dc = logic.deviceLogic().findDeviceController(did);
		if (dc == null) return null;

		return new DeviceAvStreamController(this, dc);
	}
	
	/**
	 * Runs inside computeIfAbsent on operatorStreams. Every device whose assigned operator has
	 * this id gets the new controller via setInitialOperator before the controller is stored in
	 * the map; those device controllers are created in a different map.
	 */
	private OperatorAvStreamController createOperatorController(long operatorId) {
		if (shutdown.get() || blueScreen == null) return null;

		final OperatorAvStreamController oc = new OperatorAvStreamController(this, operatorId);

		synchronized (this) {
			for(DeviceController dc : logic.deviceLogic().getAllDevices()) {
				final PssUserOrGroup operator = dc.getAssignedOperator();
				if (operator != null && operator.getId() == operatorId) {
					final DeviceAvStreamController device = getDeviceStreamController(dc.getDid());
					device.setInitialOperator(oc);
				}
			}
		}

		return oc;
	}

	/**
	 * Has no shutdown or blueScreen check, so CCTV output controllers can be created at any time;
	 * updateConfig runs before the controller becomes visible in the map.
	 */
	private CctvOutputAvStreamController createCctvOutputController(int oneBasedIndex) {
		final CctvOutputAvStreamController controller = new CctvOutputAvStreamController(this, oneBasedIndex);
		controller.updateConfig();
		return controller;
	}

	private TvmPanelAvStreamController createTvmPanelOutputController(int panelId) {
		if (shutdown.get() || blueScreen == null) return null;
		// Without TVM logic the panel controller is given a null wall.
		return new TvmPanelAvStreamController(this, logic.tvmLogic() != null ? logic.tvmLogic().getGlobalCctvWall() : null, panelId);
	}

	private class DeviceChangeListener implements PssServerListener.DeviceListener, PssServerListener.ConfigChangeListener, PssServerListener.TvmWallListener {
		@Override
		public void deviceUpdated(DeviceController controller) {
			synchronized (LiveStreamManager.this) {
				final DeviceAvStreamController lds = deviceStreams.get(controller.getDid());
				if (lds != null) {
					lds.deviceUpdated();
				}

				final PssUserOrGroup operator = controller.getAssignedOperator();
				if (operator != null) {
					final OperatorAvStreamController oasc = getOperatorStreamControllerIfExists(operator.getId());
					if (oasc != null && lds == null) {
						getDeviceStreamController(controller.getDid());
					}
				}
			}
		}

		@Override
		public boolean invokeAfterOtherListeners() {
			return true;
		}

		@Override
		public void configurationChanged(ConfigChangeInfo changes) {
			if (changes.rtspOutputsUpdated) {
				LOG.info("Updating RTSP inputs due to config change");
				updateCctvConfiguration();
			}
			if (changes.updatedUserOrGroupMap != null) {
				for(Map.Entry<Long, ConfigChangeInfo.UserChangeInfo> entry : changes.updatedUserOrGroupMap.entrySet()) {
					// Ids not yet cached are skipped; resolveOperator loads them from the database
					// on first use.
					if (operatorCache.containsKey(entry.getKey())) {
						// user was in cache, update the cache
						operatorCache.put(entry.getKey(), entry.getValue().ug);
					}
				}
			}
			if (changes.usersUpdated || changes.rolesUpdated) {
				secureStreams.forEach(SecureAvStream::refreshLater);
			}
		}

		@Override
		public void wallUpdated(TvmWall wall) {
			if (wall.isGlobalCctvWall()) {
				synchronized (LiveStreamManager.this) {
					for (TvmPanel panel : wall.getPanels()) {
						// Panel indexes are zero-based here, so panel 0 updates the controller
						// stored under key 1.
						final TvmPanelAvStreamController controller = getTvmPanelAvStreamControllerIfExists(panel.index + 1);
						if (controller != null) {
							controller.update(panel);
						}
					}
				}
			}
		}
	}

	void deviceSiloUpdated() {
		secureStreams.forEach(SecureAvStream::refreshLater);
	}

	private void updateCctvConfiguration() {
		// Existing controllers reread their config first; then keys 1 to size are created, so
		// three RTSP outputs produce keys 1, 2 and 3.
		cctvOutputs.values().forEach(o -> o.updateConfig());

		if (logic.getSettings().isRtspServerEnabledAndLicensed()) {
			final List<RtspOutput> outputs = logic.getSettings().getRtspOutputs();
			for (int i = 1; i <= outputs.size(); i++) {
				getCctvOutputStreamController(i);
			}
		}
	}

	public AvStream getBlueScreen(UiBundle.Key message) {
		if (blueScreen == null) return null;
		// The message key is looked up in the server bundle and the resulting text is passed to
		// the static image manager along with identity-transform metadata.
		return blueScreen.getStaticImageStream(logic.getServerBundle().getString(message), new AvStreamMetadata(true, SimpleTransformMatrix.IDENT));
	}

	public static boolean isBlueScreen(AvStream stream) {
		// Any CachingStaticImageAvStream counts as a blue screen, whatever message it shows.
		return stream instanceof CachingStaticImageAvStream;
	}

	CodecManager getCodecManager() {
		return logic.getCodecManager();
	}

	/**
	 * When the id is unknown or released, or its stream has no listener, a
	 * StopStreamingWebSocketListener is returned so the sender is told to stop.
	 */
	public WebSocketListener acceptAlbenexStream(String streamId) {
		final AlbenexStreamPassiveAvStream stream = streamIdToDevice.get(streamId);

		if (stream != null) {
			LOG.info("Receiving web socket for %s", streamId);
			final WebSocketListener listener = stream.getWebSocketListener();
			if (listener != null) {
				return listener;
			}
		}

		LOG.info("Forcing disconnect %s", streamId);
		return new StopStreamingWebSocketListener(executor, streamId);
	}

	public String register(AlbenexStreamPassiveAvStream stream) {
		// Each registration gets a fresh 16-character signature, and the stream stays reachable
		// until release is called with it.
		final String id = StringUtil.generateSignature(16);
		streamIdToDevice.put(id, stream);

		return id;
	}

	public void release(String id) {
	  streamIdToDevice.remove(id);
  }

	/**
	 * Builds the path under which acceptAlbenexStream is expected to receive the web socket for
	 * this id.
	 */
	public String getUrlForId(String id) {
		return "/liveView/albenex-stream/" + id;
	}

	void fireCctvStreamingStateChanged(int cctvIndex, String identifier, boolean isStreaming) {
		synchronized (streamingListeners) {
			// Each listener gets its own queued event, so one throwing listener does not keep the
			// others from being called.
			streamingListeners.forEach(l -> fireEvent(() -> l.cctvInputStreamingStateChanged(cctvIndex, identifier, isStreaming)));
		}
	}

	void fireStreamControlsChanged(DeviceAvStreamController controller) {
	  listenerSet.fireDeviceAvStreamingControlsChanged(controller);
  }

	private void fireEvent(Runnable r) {
		synchronized (pendingEvents) {
			pendingEvents.add(r);
			if (!firingEvents) {
				firingEvents = true;
				executor.execute(this::doFireEvents);
			}
		}
	}

	/**
	 * Each event is run outside the lock so a listener can queue further events without blocking.
	 * firingEvents is cleared in the same locked step that finds the queue empty, so an event
	 * added afterwards always schedules a new drain task.
	 */
	private void doFireEvents() {
		while (true) {
			final Runnable r;
			synchronized (pendingEvents) {
				r = pendingEvents.poll();
				if (r == null) {
					firingEvents = false;
					return;
				}
			}

			try {
				r.run();
			} catch (Throwable t) {
				// Catching Throwable keeps the drain loop alive; otherwise firingEvents would stay
				// true and no later event would be delivered.
				LOG.error(t, "Error firing event");
			}
		}
	}

	private AvStreamWithDeviceAndOperator secure(SecurableAvStreamSwitch stream, UserPermissionProvider permissions, StreamType type) {
		// Without permissions the raw switch is returned and no viewing check applies.
		if (permissions == null) return stream;
		// The check is a supplier, so every evaluation builds a new StreamAllowedActions from the
		// current permissions.
		return new SecureAvStream(this, stream, () -> new StreamAllowedActions(stream, permissions).canView(type));
	}

	void registerSecureStream(SecureAvStream stream) {
		secureStreams.add(stream);
	}

	void unregisterSecureStream(SecureAvStream stream) {
		secureStreams.remove(stream);
	}

	public PssUserOrGroup resolveOperator(PssUserOrGroup staleOperator) {
		return staleOperator == null ? null : resolveOperator(staleOperator.getId());
	}

	/**
	 * Works out the canonical version of the operator from operatorId,
	 * as the operator held elsewhere may be stale.
	 * @param operatorId The operator we want
	 * @return The operator we have or null if operatorId is null
	 */
	public PssUserOrGroup resolveOperator(Long operatorId) {
		if (operatorId == null) return null;

		// The first lookup of an id loads it through a read-only context, which is closed
		// afterwards. If getById returns null, nothing is cached and the next call queries the
		// database again.
		return operatorCache.computeIfAbsent(operatorId, id -> {
			try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
				return ctxt.db.pssUsersAndGroups.getById(id, true);
			}
		});
	}

	/**
	 * Creates or reuses the device controller, which can be null when the device is unknown or
	 * before initCodecs.
	 */
	private AvStreamBackChannelGroup createAvStreamBackChannelGroup(String did) {
	  final DeviceAvStreamController controller = getDeviceStreamController(did);
	  return new AvStreamBackChannelGroup(controller);
  }

	public AvStreamBackChannelGroup getDeviceBackChannelStreamGroup(String did) {
	  // One back channel group per device id, kept until the map is cleared or the entry is
	  // removed.
	  return deviceStreamGroups.computeIfAbsent(did, this::createAvStreamBackChannelGroup);
  }
}
