/*
 * Reports devices to the CCAware service and relays its stream commands back to them. Device
 * presence, location and camera/microphone status are built into event requests and sent with an
 * event-hub SAS token, which per-resource token managers obtain using OAuth access tokens held per
 * device type. Replies to stream commands go through service-bus handlers, one per instance key
 * and looked up per device id. Config, licence and crypto-key callbacks clear cached state and
 * re-run initialise on the shared executor. Each asynchronous request registers a
 * CCVaultController so that shutdown can stop it; its pending callbacks then fail with a
 * ShutdownException.
 */
package com.albenex.pss.manager.logic.ccaware;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.export.CCVaultController;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.ccaware.config.CCAwareConfig;
import com.albenex.pss.manager.logic.ccaware.device.CCAwareDeviceProxy;
import com.albenex.pss.manager.logic.ccaware.device.CCAwareDeviceProxyFactory;
import com.albenex.pss.manager.logic.ccaware.device.CCAwareDeviceProxyListener;
import com.albenex.pss.manager.logic.ccaware.device.CCAwareDeviceStateReplicator;
import com.albenex.pss.manager.logic.ccaware.model.CCAwareDeviceType;
import com.albenex.pss.manager.logic.ccaware.model.command.StreamCommandReponseType;
import com.albenex.pss.manager.logic.ccaware.model.event.AwareCameraAdto;
import com.albenex.pss.manager.logic.ccaware.model.event.AwareDeviceAdto;
import com.albenex.pss.manager.logic.ccaware.model.event.AwareDeviceLiveStreamingAdto;
import com.albenex.pss.manager.logic.ccaware.model.event.AwareDeviceLiveStreamingStatusAdto;
import com.albenex.pss.manager.logic.ccaware.model.event.AwareDeviceRecordingAdto;
import com.albenex.pss.manager.logic.ccaware.model.event.AwareDeviceRecordingStatusAdto;
import com.albenex.pss.manager.logic.ccaware.model.event.AwareDeviceRequestAdto;
import com.albenex.pss.manager.logic.ccaware.model.event.AwareLocationTelemetryAdto;
import com.albenex.pss.manager.logic.ccaware.model.event.AwareMicrophoneAdto;
import com.albenex.pss.manager.logic.ccaware.model.event.AwarePresenceEventAdto;
import com.albenex.pss.manager.logic.ccaware.model.event.AwareTelemetryExtensionAdto;
import com.albenex.pss.manager.logic.ccaware.model.event.DevicePresenceType;
import com.albenex.pss.manager.logic.ccaware.model.event.MessageType;
import com.albenex.pss.manager.logic.ccaware.model.event.SourceType;
import com.albenex.pss.manager.logic.ccaware.model.event.UserPresenceType;
import com.albenex.pss.manager.logic.ccaware.model.token.AccessType;
import com.albenex.pss.manager.logic.ccaware.model.token.ResourceType;
import com.albenex.pss.manager.logic.ccaware.model.token.SasObjectAdto;
import com.albenex.pss.manager.logic.ccaware.model.token.SasTokenRequestAdto;
import com.albenex.pss.manager.logic.ccaware.servicebus.ServiceBusHandler;
import com.albenex.pss.manager.logic.ccvault.OAuthAccessToken;
import com.albenex.pss.manager.logic.ccvault.exception.WithBackoff;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.DeviceStreamAvailability;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.CountDownLatchWithShutdown;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceRecordingState;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceStreamState;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceCameraAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceMicrophoneAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;
import com.albenex.pss.util.http.ConfigurableScheduler;
import com.albenex.pss.util.http.HttpUtil;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpClientTransport;
import org.eclipse.jetty.client.http.HttpClientTransportOverHTTP;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Registers itself as a server listener in the constructor so that licence, configuration and
 * crypto-key changes reach it, and acts as the factory that builds a device proxy per
 * DeviceController.
 */
public class CCAwareLogic extends BaseLogic
                          implements PssServerListener.DynamicLicenceStateListener,
                                     PssServerListener.ConfigChangeListener,
                                     PssServerListener.CryptoKeyStateChangeListener,
                                     CCAwareDeviceProxyFactory {

  private static final Log LOG = Log.makeLog();

  /**
   * Shared by the HTTP client, the service-bus handlers and the periodic device updates; a full
   * service shutdown stops it and sets it to null.
   */
  protected ScheduledExecutorService executor;

  /**
   * One manager per device type, created by initialise when the integration is enabled and dropped
   * by reset, so lookups find nothing until initialise has run again.
   */
  private final Map<CCAwareDeviceType, CCAccessTokenManager> accessTokenManagers = new ConcurrentHashMap<>();
  /**
   * Keyed by resource type, access type and device serial joined with hyphens, so each device gets
   * its own manager for each resource/access pair.
   */
  private final Map<String, CCSasTokenManager> sasTokenManagers = new ConcurrentHashMap<>();
  private final CCAwareService tokenService;
  private final CCAwareDeviceStateReplicator deviceStateReplicator;

  /**
   * Keyed by device serial; an entry expires after 120 minutes without access, so getInstance can
   * return null for a device that was idle that long.
   */
  private final Cache<String, CCInstance> instanceCache;
  /**
   * Every entry holds the same settings object, read lazily by getConfig and dropped by reset or a
   * crypto-key reset so the next read picks up current settings.
   */
  private final Map<String, CCAwareConfig> configs = new ConcurrentHashMap<>();
  /**
   * Handlers keyed by instance key; the second map points each device id at its instance's handler
   * and is what the send methods use to reach a device.
   */
  private final Map<String, ServiceBusHandler> serviceBusHandlers = new ConcurrentHashMap<>();
  private final Map<String, ServiceBusHandler> deviceServiceBusHandlers = new ConcurrentHashMap<>();

  /**
   * Guarded by synchronizing on the list itself; holds the controllers of requests still in flight
   * so shutdown can stop them.
   */
  private final List<CCVaultController> controllers= new ArrayList<>();

  /**
   * Created on first use by getHttpClient under lock and reused afterwards.
   */
  private HttpClient httpClient;
  private final Object lock = new Object();

  private boolean ccAwareIntegrationEnabled;
  private String ccAwareApiTokenName;
  /**
   * Read by updateDevice to decide whether battery and cellular signal telemetry go into each
   * event.
   */
  public boolean ccAwareReportSignalAndBattery;
  /**
   * Set only when initialise finds the integration enabled; every device event from updateDevice
   * is sent for this agency.
   */
  private String ccAwareDefaultAgencyId;

  /**
   * Uses the default token service and a new executor.
   */
  public CCAwareLogic(Logic logic, PssServerListenerSet listeners) {
    this(logic, listeners, null, null);
  }

  /**
   * A null token service or executor is replaced with the default service or a new 12-thread pool.
   */
  public CCAwareLogic(Logic logic, PssServerListenerSet listeners, CCAwareService tokenService, ScheduledExecutorService executor) {
    super(logic, listeners);
    this.tokenService = tokenService != null ? tokenService : new CCAwareServiceImpl();
    this.executor = executor != null ? executor : initExecutor();
    this.instanceCache = Caffeine.newBuilder().expireAfterAccess(120, TimeUnit.MINUTES).build();
    this.deviceStateReplicator = new CCAwareDeviceStateReplicator(logic, this);
    listeners.addServerListener(this);
  }

  /**
   * Re-reads init settings on every call. The integration counts as enabled only when the config
   * is enabled and the licence has the CCAware feature. On enable it creates a token manager for
   * every device type and starts the state replicator. On a change from enabled to disabled it
   * calls shutdown(false), which stops in-flight requests and the replicator but keeps the
   * executor and listener, so a later call can enable it again.
   */
  public void initialise() {
    ccAwareApiTokenName = getLogic().getInitSettings().getCCAwareApiTokenName();
    ccAwareReportSignalAndBattery = getLogic().getInitSettings().getCCAwareReportSignalAndBattery();

    CCAwareConfig config = getLogic().getSettings().getCcAwareConfig();

    boolean wasEnabled = ccAwareIntegrationEnabled;
    ccAwareIntegrationEnabled = CCAwareConfig.isEnabled(config) && PssOptionalFeature.hasCCAware();

    if (ccAwareIntegrationEnabled) {
      LOG.info("CCAware active");
      ccAwareDefaultAgencyId = config.agencyId;

      Arrays.stream(CCAwareDeviceType.values()).forEach(t -> accessTokenManagers.put(t, new CCAccessTokenManager(this)));

      deviceStateReplicator.start();
    } else if (wasEnabled) {
      LOG.info("CCAware inactive.");
      shutdown(false);
    }
  }

  /**
   * Clears every cache at once, but initialise runs later on the executor, so isEnabled keeps its
   * old value until that task runs.
   */
  public synchronized void reset() {
    instanceCache.invalidateAll();
    configs.clear();
    sasTokenManagers.clear();
    accessTokenManagers.clear();

    executor.execute(this::initialise);
  }

  @Override
  public void configurationChanged(ConfigChangeInfo changes) {
    // Changes to other parts of the configuration are ignored.
    if (changes.ccAwareConfigChanged) {
      reset();
    }
  }

  @Override
  public void licensedFeaturesChanged() {
    // Resets only when the licence disagrees with the current state; for example, enabled with the
    // feature now unlicensed leads to initialise computing false and shutting down.
    if (PssOptionalFeature.hasCCAware() != ccAwareIntegrationEnabled) reset();
  }

  @Override
  public void cryptoKeyResetting(Runnable onDone) {
    // onDone runs before the configs are cleared; the next getConfig then reads the settings
    // again.
    onDone.run();
    configs.clear();
  }

  /**
   * Synchronized so that concurrent callers for a new agency id read and store the settings only
   * once.
   */
  synchronized CCAwareConfig getConfig(String agencyId) {
    CCAwareConfig config = configs.get(agencyId);
    if (config == null) {
      // The same settings apply to every agency; they are only read when not yet in the map
      config = getLogic().getSettings().getCcAwareConfig();
      configs.put(agencyId, config);
    }

    return config;
  }

  /**
   * With serviceShutdown false, only the in-flight controllers and the replicator stop; true also
   * stops the executor and removes the server listener.
   */
  public void shutdown(boolean serviceShutdown) {

    synchronized (controllers) {
      controllers.forEach(CCVaultController::shutdown);
      controllers.clear();
    }

    if (null != deviceStateReplicator) deviceStateReplicator.shutdown();

    if (null != executor && serviceShutdown) {
      executor.shutdownNow();
      executor = null;
    }

    if (serviceShutdown) logic.removeServerListener(this);
  }

  /**
   * Clamps a delay to the range 0 to 600 seconds, e.g. 900 becomes 600 and -5 becomes 0.
   */
  long backoff(long seconds, String step) {
    return Math.max(0, Math.min(seconds, 600L));
  }

  /**
   * Doubles the delay up to a 600-second cap, starting at 2 when given 0: 0 gives 2, 2 gives 4,
   * 300 gives 600, 400 gives 600 after clamping, and negative input gives 0.
   */
  long nextBackoffTime(long seconds) {
    long time = 0;

    if (seconds < 600L) {
      time = seconds == 0 ? 2L : seconds * 2L;
      time = Math.min(Math.max(time, 0), 600L);
    } else {
      time = 600L;
    }

    return time;
  }

  /**
   * The config is used only when the instance is first created; later calls for the same serial
   * return the cached instance unchanged.
   */
  synchronized CCInstance getOrCreateInstance(Device device, CCAwareConfig config) {
    return instanceCache.get(device.getSerialNumber(), k -> new CCInstance(this, device, config));
  }

  synchronized CCInstance getInstance(Device device) {
    return instanceCache.getIfPresent(device.getSerialNumber());
  }

  /**
   * Returns true after failing the result with a ShutdownException, telling the caller to stop
   * before doing more work.
   */
  boolean shutdownCheck(CCVaultController controller,  ResultHandler<?> result) {
    if (controller.hasShutdown()) {
      result.handle(AsyncResult.failedResult(new CountDownLatchWithShutdown.ShutdownException()));
      return true;
    }

    return false;
  }

  void getAccessToken(CCInstance instance, CCVaultController controller,  ResultHandler<OAuthAccessToken> result) {
    // Starts the manager's request with a backoff of 0.
    accessTokenManagers.get(instance.getDeviceType()).getAccessToken(instance, 0, controller, result);
  }

  void getAccessToken(CCInstance instance,  ResultHandler<OAuthAccessToken> result) {
    // Calls the token service directly, without a per-type manager or a controller.
    tokenService.getAccessToken(instance, result);
  }

  /**
   * Fails at once if the integration is disabled or no config is found. Otherwise it resolves the
   * device's cached instance and runs the request under a fresh controller. The controller is
   * removed before the caller's handler runs.
   */
  public void getSasToken(DeviceController device, String agencyId, ResourceType rt, AccessType at,  ResultHandler<CCInstanceToken> result) {
    if (!isEnabled()) {
      result.handle(AsyncResult.failedResult(new UnsupportedOperationException("CCAware integration is disabled")));
      return;
    }

    CCAwareConfig config = getConfig(agencyId);

    if (null == config) {
      result.handle(AsyncResult.failedResult(new IllegalStateException("Unable to determine aware configuration")));
      return;
    }

    CCInstance instance = getOrCreateInstance(device.getDevice(), config);

    // Registered so that shutdown can stop this request while it is pending.
    CCVaultController controller = new CCVaultController();
    registerController(controller);

    getSasToken(instance, rt, at, controller, res -> {
      unregisterController(controller);

      if (res.failed()) {
        result.handle(AsyncResult.failedResult(res.cause()));
      } else {
        result.handle(AsyncResult.succeededResult(res.result()));
      }
    });
  }

  void unregisterController(CCVaultController controller) {
    synchronized (controllers) {
      controllers.remove(controller);
    }
  }

  void registerController(CCVaultController controller) {
    synchronized (controllers) {
      controllers.add(controller);
    }
  }

  /**
   * Same wrapping as the device variant, but for an existing instance and without the enabled or
   * config checks.
   */
  public void getSasToken(CCInstance instance, ResourceType rt, AccessType at,  ResultHandler<CCInstanceToken> result) {
    CCVaultController controller = new CCVaultController();
    registerController(controller);

    getSasToken(instance, rt, at, controller, res -> {
      unregisterController(controller);

      if (res.failed()) {
        result.handle(AsyncResult.failedResult(res.cause()));
      } else {
        result.handle(AsyncResult.succeededResult(res.result()));
      }
    });
  }

  void getSasToken(CCInstance instance, ResourceType rt, AccessType at, CCVaultController controller, ResultHandler<CCInstanceToken> result) {
    // Reuses the manager for this resource, access and serial, creating it on first use, and
    // starts with a backoff of 0.
    sasTokenManagers
      .computeIfAbsent(String.format("%s-%s-%s", rt, at, instance.getDevice().getSerialNumber()), k -> new CCSasTokenManager(this))
      .getSasToken(instance, rt, at, 0, controller, result);
  }

  void getSasToken(CCInstance instance, ResourceType rt, AccessType at, OAuthAccessToken token, ResultHandler<CCInstanceToken> result) {
    // Builds the actual token request: the tenant is the instance's agency id and the token name
    // comes from the init settings.
    SasTokenRequestAdto request = new SasTokenRequestAdto();
    request.tenantId = instance.getAgencyId();
    request.addTokenRequest(rt, at, ccAwareApiTokenName);

    tokenService.getSasToken(instance, request, token, result);
  }


  ScheduledExecutorService initExecutor() {
    ThreadUtil.FixedThreadNamer threadNamer = new ThreadUtil.FixedThreadNamer("cc_aware_client", false);
    ThreadUtil.NamedThreadFactory poolThreadFactory = new ThreadUtil.NamedThreadFactory(threadNamer, true, 0);
    // Pool of 12 threads named "cc_aware_client", also used as the HTTP client's executor and
    // scheduler.
    return Executors.newScheduledThreadPool(12, poolThreadFactory);
  }

  /**
   * Builds the Jetty client once under the lock, with one selector and the SSL factory from
   * HttpUtil, both running on the shared executor. If it fails to start, the field is reset to
   * null so the next call tries again, and the error is wrapped in an IOException.
   */
  HttpClient getHttpClient() throws IOException {
      synchronized (lock) {
          if (httpClient == null) {
              try {
                  SslContextFactory.Client sslContextFactory = HttpUtil.createClientSslContextFactory();
                  ClientConnector clientConnector = new ClientConnector();
                  clientConnector.setSelectors(1);
                  clientConnector.setSslContextFactory(sslContextFactory);
                  HttpClientTransport transport = new HttpClientTransportOverHTTP(clientConnector);
                  httpClient = new HttpClient(transport);
                  httpClient.setExecutor(executor);
                  httpClient.setScheduler(new ConfigurableScheduler(executor));
                  httpClient.setIdleTimeout(HttpUtil.CLIENT_IDLE_TIMEOUT);
                  httpClient.start();
              } catch (Exception e) {
                  httpClient = null;
                  throw new IOException("Can't start HTTP client", e);
              }
          }
      }
      return httpClient;
  }

  public boolean isEnabled() {
    return ccAwareIntegrationEnabled;
  }

  public void devicePresent(DeviceController device) {
    updateDevice(device, MessageType.PRESENCE, true, null, null);
  }

  public void deviceNotPresent(DeviceController device) {
    updateDevice(device, MessageType.PRESENCE, false, null, null);
  }

  public void deviceLocation(DeviceController device) {
    // Only PRESENCE events use the presence flag, so false here has no effect.
    updateDevice(device, MessageType.LOCATION, false, null, null);
  }

  public void cameraStatusUpdate(DeviceController device, List<AwareCameraAdto> cameras, List<AwareMicrophoneAdto> mics) {
    updateDevice(device, MessageType.CAMERASTATUS, false, cameras, mics);
  }

  /**
   * Works only after addMessageListener has mapped this device id to a handler; otherwise it fails
   * at once without sending.
   */
  public void sendSdpOffer(DeviceController device, String cameraId, String sdpOffer, ResultHandler<Void> resultHandler) {
    ServiceBusHandler handler = deviceServiceBusHandlers.get(device.getDid());
    if (handler == null) {
      resultHandler.handle(AsyncResult.failedResult(new IllegalStateException("Device not configured correctly. Message send not available.")));
      return;
    }
    LOG.info("Sending sdpoffer for device %s", device.getDid());
    handler.sendMessage(StreamCommandReponseType.SdpOffer, device.getSerialNumber(), cameraId, sdpOffer, resultHandler);
  }

  /**
   * Sends the same CommandResponse "OK" as sendStreamStopped; only the log line tells the two
   * apart.
   */
  void sendStreamInitiated(DeviceController device, String cameraId, ResultHandler<Void> resultHandler) {
    ServiceBusHandler handler = deviceServiceBusHandlers.get(device.getDid());
    if (handler == null) {
      resultHandler.handle(AsyncResult.failedResult(new IllegalStateException("Device not configured correctly. Message send not available.")));
      return;
    }
    LOG.info("Sending stream initiated for device %s", device.getDid());
    handler.sendMessage(StreamCommandReponseType.CommandResponse, device.getSerialNumber(), cameraId, "OK", resultHandler);
  }

  void sendStreamStopped(DeviceController device, String cameraId, ResultHandler<Void> resultHandler) {
    ServiceBusHandler handler = deviceServiceBusHandlers.get(device.getDid());
    if (handler == null) {
      resultHandler.handle(AsyncResult.failedResult(new IllegalStateException("Device not configured correctly. Message send not available.")));
      return;
    }
    LOG.info("Sending stream stopped for device %s", device.getDid());
    handler.sendMessage(StreamCommandReponseType.CommandResponse, device.getSerialNumber(), cameraId, "OK", resultHandler);
  }

  void sendStreamError(DeviceController device, String cameraId, ResultHandler<Void> resultHandler) {
    ServiceBusHandler handler = deviceServiceBusHandlers.get(device.getDid());
    if (handler == null) {
      resultHandler.handle(AsyncResult.failedResult(new IllegalStateException("Device not configured correctly. Message send not available.")));
      return;
    }
    // The error sent always carries these fixed source and message strings.
    String source = "source";
    String message = "message";
    LOG.info("Sending stream error for device %s", device.getDid());
    handler.sendError(source, message, device.getSerialNumber(), cameraId, resultHandler);
  }

  /**
   * Builds one event request with the client id taken from the device family and the reporting
   * time set to now. Only the section matching the message type is filled. The event is sent for
   * the default agency, and the outcome is only logged, so callers never learn whether it failed.
   */
  void updateDevice(DeviceController device, MessageType messageType, boolean isPresent, List<AwareCameraAdto> cameras, List<AwareMicrophoneAdto> mics) {
    com.albenex.pss.manager.logic.evidence.dto.Device.DeviceType deviceType =
            com.albenex.pss.manager.logic.evidence.dto.Device.typeFromDeviceProfileFamily(device.getDevice().getDeviceType().getDeviceFamily());

    AwareDeviceRequestAdto request = new AwareDeviceRequestAdto();
    request.clientId = deviceType;
    request.serialNumber = device.getSerialNumber();
    request.deviceReportingTime = DateUtil.getNow();
    request.messageType = messageType;

    if (ccAwareReportSignalAndBattery) {
      request.telemetryDataExtension = new AwareTelemetryExtensionAdto();
      request.telemetryDataExtension.batteryLevel = device.getBatteryPercentage();
      request.telemetryDataExtension.cellularSignalStrength = device.getCellularStrengthPercentage();
    }

    switch (messageType) {
      case LOCATION:
        // The location object is attached even without a current fix, in which case it carries no
        // coordinates.
        request.locationTelemetry = new AwareLocationTelemetryAdto();
        GeoFixEntryAdto geofix = device.getCurrentGeoFix();
        if (geofix != null) {
          request.locationTelemetry.sourceTime = geofix.timeStamp;
          request.locationTelemetry.source = SourceType.gps;
          request.locationTelemetry.latitude = geofix.lat;
          request.locationTelemetry.longitude = geofix.lng;
        }
        break;
      case PRESENCE:
        request.presenceEvent = new AwarePresenceEventAdto();
        // User presence is always reported as logged on; only device presence follows the flag.
        request.presenceEvent.userPresence = UserPresenceType.loggedOn;
        request.presenceEvent.devicePresence = isPresent ? DevicePresenceType.PRESENT : DevicePresenceType.NOTPRESENT;
        if (device.getAssignedOperator() != null)
          request.presenceEvent.officerEmail = device.getAssignedOperator().getEmail();
        request.presenceEvent.clientId = deviceType;
        break;
      case CAMERASTATUS:
        // Empty lists are left unset, so a device without microphones sends no mics field.
        if (cameras !=null &&  !cameras.isEmpty()) request.cameras = cameras;
        if (mics !=null &&  !mics.isEmpty()) request.mics = mics;
        break;
    }

    // The controller covers the whole send, including any backoff retries, and is removed when the
    // final result arrives.
    CCVaultController controller = new CCVaultController();
    registerController(controller);

    sendDeviceEvent(device, ccAwareDefaultAgencyId, request, 0, controller, res -> {
        unregisterController(controller);

        if (res.failed()) {
          LOG.error(res.cause(), "Error sending aware event %s for device %s", messageType, device.getDid());
        } else {
          LOG.info("Sent aware event %s for device %s. OK", messageType, device.getDid());
        }
    });
  }

  /**
   * Each attempt checks for shutdown before and after fetching an event-hub send token. The token
   * fetch goes through the public getSasToken, so it repeats the enabled check and registers its
   * own controller. On success it makes sure a service-bus handler exists for the instance, sets
   * the customer id and sends the event, then passes the outcome to handleSendEventResult.
   */
  void sendDeviceEvent(DeviceController device, String agencyId, AwareDeviceRequestAdto request, long backoffTime, CCVaultController controller, ResultHandler<Void> result) {

    if (shutdownCheck(controller, result)) return;

    getSasToken(device, agencyId, ResourceType.eventhub, AccessType.send, tokenResult -> {

      if (shutdownCheck(controller, result)) return;

      if (tokenResult.failed()) {
        result.handle(AsyncResult.failedResult(tokenResult.cause()));
        return;
      }

      CCInstanceToken instanceToken = tokenResult.result();

      // Only the first SAS object is used, matching the single token entry that the request asks
      // for.
      SasObjectAdto sasObject = instanceToken.token.getToken().sasObjects.get(0);
      // Called for its side effect: creating the handler makes it available to later
      // addMessageListener calls.
      getOrCreateServiceBusHandler(instanceToken.instance);
      request.customerId = instanceToken.instance.getCustomerId();

      tokenService.sendEvent(instanceToken.instance, request, sasObject, res -> handleSendEventResult(device, agencyId, request, backoffTime, controller, result, res));
    });
  }

  /**
   * A failure carrying WithBackoff is retried after a delay. The first retry uses the exception's
   * default delay, and each later retry doubles it. For example, a default of 3 waits 3 s and
   * retries with 6, then waits 6 s and retries with 12, up to 600. Any other failure, or a failure
   * to schedule the retry, ends the request.
   */
  void handleSendEventResult(DeviceController device, String agencyId, AwareDeviceRequestAdto request, long backoffTime, CCVaultController controller, ResultHandler<Void> result, AsyncResult<Void> res) {
    if (shutdownCheck(controller, result)) {
      return;
    }

    if (res.failed()) {
      Throwable cause = res.cause();

      if (cause instanceof WithBackoff) {
        long time = backoffTime == 0 ? ((WithBackoff) cause).defaultBackoff() : backoffTime;

        try {
          controller.schedule(() -> sendDeviceEvent(device, agencyId, request, nextBackoffTime(time), controller, result), backoff(time, "Send ccaware device event"), TimeUnit.SECONDS);
        } catch (Throwable e) {
          result.handle(AsyncResult.failedResult(e));
        }
      } else {
        result.handle(AsyncResult.failedResult(cause));
      }

      return;
    }

    result.handle(AsyncResult.succeededResult());
  }

  synchronized ServiceBusHandler getOrCreateServiceBusHandler(CCInstance instance) {
    // Synchronized with computeIfAbsent so that each instance key gets exactly one handler.
    return serviceBusHandlers.computeIfAbsent(instance.getKey(), k -> new ServiceBusHandler(this, executor, instance));
  }

  public ScheduledExecutorService getExecutor() {
    return executor;
  }

  /**
   * Needs a cached instance, which exists only after a token was fetched for this device and
   * before it expired; otherwise it returns false and nothing is registered. Records the
   * device-id-to-handler mapping used by the send methods.
   */
  public boolean addMessageListener(DeviceController device, CCAwareDeviceProxyListener listener) {
    CCInstance instance = getInstance(device.getDevice());
    if (instance != null) {
      ServiceBusHandler handler = getOrCreateServiceBusHandler(instance);
      deviceServiceBusHandlers.put(device.getDid(), handler);
      handler.addMessageListener(device, listener);
      return true;
    }
    return false;
  }

  /**
   * Removes the listener and the device mapping only while the instance is still cached and its
   * handler exists.
   */
  public void removeMessageListener(DeviceController device) {
    CCInstance instance = getInstance(device.getDevice());
    if (instance != null) {
      ServiceBusHandler handler = serviceBusHandlers.get(instance.getKey());
      if (handler != null) {
        handler.removeMessageListener(device);
        deviceServiceBusHandlers.remove(device.getDid());
      }
    }
  }

  @Override
  public CCAwareDeviceProxy createDeviceProxy(DeviceController dc, CCAwareDeviceProxyListener listener) {

    devicePresent(dc);
    deviceLocation(dc);

    addMessageListener(dc,  listener);

    final ScheduledFuture<?> cameraStatusFuture = createCameraStatusUpdateSchedule(dc);
    final ScheduledFuture<?> devicePresenceFuture = createDevicePresenceSchedule(dc);

    return createCCAwareDeviceProxy(dc, cameraStatusFuture, devicePresenceFuture);
  }

  ScheduledFuture<?> createCameraStatusUpdateSchedule(DeviceController dc) {
    // Fixed delay, so each status update starts 15 seconds after the previous one finished; the
    // first runs immediately.
    return executor.scheduleWithFixedDelay(
            () -> cameraStatusUpdate(dc, buildCameraAdtos(dc, true), buildMicAdtos(dc, true)),
            0, 15, TimeUnit.SECONDS);
  }

  ScheduledFuture<?> createDevicePresenceSchedule(DeviceController dc) {
    // The presence heartbeat first runs after 60 seconds and then 90 seconds after each run
    // finishes.
    return executor.scheduleWithFixedDelay(
            () -> devicePresent(dc),
            60,
            90,
            TimeUnit.SECONDS);
  }

  public CCAwareDeviceProxy createCCAwareDeviceProxy(DeviceController dc, ScheduledFuture<?> cameraStatusFuture, ScheduledFuture<?> devicePresenceFuture) {
    return new CCAwareDeviceProxyImpl(this, dc, cameraStatusFuture, devicePresenceFuture);
  }

  /**
   * With no connected cameras, it reports one camera named after the device short id. Its
   * streaming flag is true when the device's stream availability is WEBRTC, and its recording flag
   * follows isRecording. Otherwise it reports each camera, streaming only when its state is
   * available and it is active.
   */
  static List<AwareCameraAdto> buildCameraAdtos(DeviceController dc, boolean isOn) {
    List<ExternalAgentDeviceCameraAdto> cameras = dc.getConnectedCameras();

    if ((cameras ==  null) || cameras.isEmpty()) {
      return List.of(buildCameraAdto(dc.getShortId(), isOn,
              dc.getStreamAvailability() == DeviceStreamAvailability.WEBRTC,
              dc.isRecording()));
    }

    return cameras
            .stream()
            .map(cam -> buildCameraAdto(cam.name, isOn,
                    cam.streamingState == DeviceStreamState.available && cam.streamingActive,
                    cam.recordingState == DeviceRecordingState.recording))
            .collect(Collectors.toList());
  }

  /**
   * Returns an empty list when there are no microphones, which updateDevice then leaves out of the
   * request.
   */
  public static List<AwareMicrophoneAdto> buildMicAdtos(DeviceController dc, boolean isOn) {
    List<ExternalAgentDeviceMicrophoneAdto> mics = dc.getConnectedMics();

    if ((mics ==  null) || mics.isEmpty()) {
      return new ArrayList<>();
    }

    return mics
            .stream()
            .map(mic -> buildMicAdto(mic.name, isOn,
                    mic.streamingState == DeviceStreamState.available && mic.streamingActive,
                    mic.recordingState == DeviceRecordingState.recording,
                    mic.muted))
            .collect(Collectors.toList());
  }

  private static AwareCameraAdto buildCameraAdto(String name, boolean isOn, boolean streamingActive, boolean recordingActive) {
    AwareCameraAdto camera = new AwareCameraAdto();
    updateAwareDeviceAdto(camera, name, isOn, streamingActive, recordingActive);
    return camera;
  }

  private static AwareMicrophoneAdto buildMicAdto(String name, boolean isOn, boolean streamingActive, boolean recordingActive, boolean muted) {
    AwareMicrophoneAdto mic = new AwareMicrophoneAdto();
    updateAwareDeviceAdto(mic, name, isOn, streamingActive, recordingActive);
    // Only microphones carry the muted flag; the shared fields are set by updateAwareDeviceAdto.
    mic.isMuted = muted;
    return mic;
  }

  /**
   * Fills the fields that cameras and microphones share. Streaming is always marked capable and
   * time-stamped now, and each call creates fresh nested objects.
   */
  private static void updateAwareDeviceAdto(AwareDeviceAdto device, String name, boolean isOn, boolean streamingActive, boolean recordingActive) {

    device.isOn = isOn;
    device.name = name;
    device.liveStreaming = new AwareDeviceLiveStreamingAdto();
    device.liveStreaming.streamingStatus = new AwareDeviceLiveStreamingStatusAdto();
    device.liveStreaming.streamingStatus.isActive = streamingActive;
    device.liveStreaming.streamingStatus.isCapable = true;
    device.liveStreaming.streamingStatus.time = DateUtil.getNow();

    device.recording = new AwareDeviceRecordingAdto();
    device.recording.recording = new AwareDeviceRecordingStatusAdto();
    device.recording.recording.isActive = recordingActive;
  }
}
