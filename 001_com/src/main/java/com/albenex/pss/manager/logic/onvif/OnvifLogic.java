/*
 * Runs the ONVIF and RTSP service of the manager, but only when this node is the database core. It
 * reads settings and builds one OnvifEncoder that carries every RTSP output slot. It then creates
 * the WS-Security interceptors and the SOAP port objects, and hands them to the web service layer
 * through getters. Settings changes reach update(), which stops and restarts the service on a
 * background thread; updateLock ensures only one such thread runs, with at most one more update
 * waiting. Recording queries map output list positions (index i becomes recording number i + 1) to
 * devices or operators, then read footage time ranges from the database.
 */
package com.albenex.pss.manager.logic.onvif;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.device.stream.LiveStreamManagerStreamingListener;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.RtspOutput;
import com.albenex.pss.manager.model.RtspOutputIp;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.VdsSettings;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.model.monitor.OnvifStartupFailWarning;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.RtspOutputAdto;
import com.albenex.pss.manager.webserver.api.dto.RtspOutputIpAdto;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.onvif.nvt.DeviceIoPortImpl;
import com.albenex.pss.onvif.nvt.DevicePortImpl;
import com.albenex.pss.onvif.nvt.EventPortImpl;
import com.albenex.pss.onvif.nvt.Media2PortImpl;
import com.albenex.pss.onvif.nvt.MediaPortImpl;
import com.albenex.pss.onvif.nvt.OnvifEncoder;
import com.albenex.pss.onvif.nvt.OnvifEncoderProfile;
import com.albenex.pss.onvif.nvt.OnvifEventSubscription;
import com.albenex.pss.onvif.nvt.OnvifRecording;
import com.albenex.pss.onvif.nvt.OnvifRecordingPeriod;
import com.albenex.pss.onvif.nvt.OnvifRecordingSummary;
import com.albenex.pss.onvif.nvt.OnvifSearchFactory;
import com.albenex.pss.onvif.nvt.OnvifTrackType;
import com.albenex.pss.onvif.nvt.PullPointSubscriptionPortImpl;
import com.albenex.pss.onvif.nvt.RecordingPortImpl;
import com.albenex.pss.onvif.nvt.RecordingUtil;
import com.albenex.pss.onvif.nvt.ReplayPortImpl;
import com.albenex.pss.onvif.nvt.SearchPortImpl;
import com.albenex.pss.onvif.nvt.SubscriptionManagerPortImpl;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.NetworkUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.UriUtil;
import com.albenex.pss.util.xml.JaxbUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.handler.MessageContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.apache.cxf.binding.soap.SoapHeader;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.headers.Header;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.jaxb.JAXBDataBinding;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;
import org.apache.wss4j.common.ConfigurationConstants;
import org.apache.wss4j.common.ext.WSPasswordCallback;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.engine.WSSecurityEngineResult;
import org.apache.wss4j.dom.handler.RequestData;
import org.apache.wss4j.dom.processor.Processor;
import org.onvif.ver20.media.wsdl.MediaProfile;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Service state here is written by the Onvif-update thread and read by the port objects and
 * listeners, so several fields change together after each update run.
 */
public class OnvifLogic extends BaseLogic {

  private static final Log LOG = Log.makeLog();

  /**
   * Device types left out of the device media profiles built in getMedia2Profiles.
   */
  EnumSet<AuditDeviceType> EXCLUDED_DEVICE_TYPES = EnumSet.of(
      AuditDeviceType.UNKNOWN, AuditDeviceType.OTHER, AuditDeviceType.SOURCE);

  // configuration
  private boolean onvifEnabled = false;
  /**
   * Replaced by configure() at the start of each update; it holds the ONVIF port and, once
   * createEncoders has run, the encoder config.
   */
  private OnvifConfigDto config = null;

  /**
   * Keyed by 1-based output number, so key 1 holds the config named Output-001; replaced on each
   * createEncoders call.
   */
  private Map<Integer, OnvifConfigDto.OnvifStreamConfigDto> rtspStreamConfigMap;

  // service status
  private boolean rtspEnabled;
  /**
   * This field and the ones after it are set by the update thread after the new encoder is built,
   * and read by the address helpers.
   */
  private String listenHost;
  private boolean listenSsl;
  private int rtspPort;

  /**
   * True when the settings' multi-device mode is anything but OFF; only then are the configured
   * output IPs passed to the encoder.
   */
  private boolean multiDeviceModeEnabled;
  private String publicHost;
  /**
   * Address advertised when no output IPs are configured; chosen in update from the INI override,
   * a specific IPv4 listen host, an IPv4 public host or the preferred base address, in that order.
   */
  private String publicIpAddress;
  private boolean publicSsl;

  /**
   * Loaded from the INI RTSP IP mappings in initialise; addresses missing from it map to
   * themselves.
   */
  private Map<String,String> internalToExternalMappings;
  /**
   * Inverse of internalToExternalMappings; Collectors.toMap throws IllegalStateException if two
   * internal addresses share one external address, so the mapping values must be distinct.
   */
  private Map<String,String> externalToInternalMappings;

  /**
   * Public URL of the web application, taken from the web public address config on each update.
   */
  private String webAppUrl;

  /**
   * Both interceptors are set in startService, and are null when the authenticator needs no user
   * authentication.
   */
  private WSS4JInInterceptor wssIn;
  private WSS4JOutInterceptor wssOut;

  //Encoder transports the RTSP stream.
  private OnvifEncoder encoder;

  // service components
  private DevicePortImpl devicePort = null;
  /**
   * Port objects are created anew on each successful startService and stay null until the first
   * one.
   */
  private MediaPortImpl mediaPort = null;
  private DeviceIoPortImpl deviceIoPort = null;
  private EventPortImpl eventPort = null;
  private PullPointSubscriptionPortImpl pullPointSubscriptionPort;
  private SubscriptionManagerPortImpl subscriptionManagerPort;
  private SearchPortImpl searchPort = null;
  private ReplayPortImpl replayPort = null;
  private RecordingPortImpl recordingPort = null;
  private Media2PortImpl media2Port = null;

  // components
  private OnvifEventSubManager eventSubManager = new OnvifEventSubManager();
  /**
   * Started in startService and stopped in stopServices together with the event subscription
   * manager.
   */
  private OnvifSearchFactory searchFactory = new OnvifSearchFactory(this);
  /**
   * Created only on the database core; resetChannelAssignmentManager does nothing while it is
   * null.
   */
  private OnvifChannelAssignmentManager channelAssignmentManager;

  // startup control
  private Runnable activeUpdate = null;
  /**
   * activeUpdate is the runnable on the running update thread; queuedUpdate holds only the latest
   * pending one, so a burst of settings changes collapses into one extra run.
   */
  private Runnable queuedUpdate = null;
  /**
   * Guards activeUpdate and queuedUpdate; the stream and recording listeners also hold it while
   * they call the encoder.
   */
  private Object updateLock = new Object();

  // regex
  private Pattern groupPattern = null;

  /**
   * Set only when initialise runs on the database core.
   */
  private OnvifAuthenticator onvifAuthenticator;

  /**
   * Built in startService, and only when user authentication is required.
   */
  private SkipAuthInInterceptor skipAuthInInterceptor;

  /**
   * All ONVIF setup happens in initialise; on nodes that are not the database core the object
   * stays inert with onvifEnabled false.
   */
  public OnvifLogic(Logic logic, PssServerListenerSet listeners) {
    super(logic, listeners);
    initialise();
  }

  /**
   * Stops services only when initialise enabled ONVIF; an update thread that is still running is
   * not waited for.
   */
  public void shutdown() {
    if (onvifEnabled) {
      LOG.info("quit: terminating Onvif Logic");
      stopServices();
    }
  }

  // initialisation

  private void initialise() {
    // Only the database core node hosts the ONVIF service.
    if (logic.gridLogic().isDbCore()) {
      LOG.info("Initialising Onvif Logic");
      onvifEnabled = true;
      // rtspPort is seeded here and rewritten by each update run.
      this.rtspPort = logic.getSettings().getRtspPort();
      this.onvifAuthenticator = new OnvifAuthenticator(logic);
      internalToExternalMappings = logic.getInitSettings().getRtspIpMappings();
      // Builds the reverse lookup used by getMappedInternalIp.
      externalToInternalMappings = internalToExternalMappings.entrySet().stream().collect(
          Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
      // The authenticator and the mappings are set before this call because the update run uses
      // them; update returns at once and does the work on a background thread.
      update(logic.getSettings());
      // Later RTSP or VDS settings changes reach update through this listener.
      logic.addServerListener(new ChangeListener());
      // Passes live stream state changes on to the encoder while RTSP is running.
      logic.deviceLogic().getLiveStreamManager().addStreamingListener(new LiveStreamListener());
      if(logic.getInitSettings().getOnvifSendRecordingAvailableEvents()){
        //Only register to receive RecordingAvailableEvents if the INI setting for it is on.
        logic.addServerListener(new RecordingAvailableListener());
      }
      // Compiled once and handed out through getGroupPattern.
      this.groupPattern = Pattern.compile(getInitSettings().getRtspGroupRegex());
      channelAssignmentManager = new OnvifChannelAssignmentManager(logic);
    }
  }

  /**
   * Matches operator outputs bound to the given user; null outputs and outputs without an operator
   * never match.
   */
  public static Predicate<RtspOutput> isOperator(PssUserOrGroup user){
    return (p) -> p != null && p.isOperatorOutput() && p.getOperator() != null && p.getOperator().equals(user);
  }

  /**
   * Matches device outputs bound to the given device; null outputs and outputs without a device
   * never match.
   */
  public static Predicate<RtspOutput> isDevice(Device device){
    return (p) -> p != null && p.isDeviceOutput() && p.getDevice() != null && p.getDevice().equals(device);
  }

  /**
   * The manager is removed as a listener before it is re-initialised, so no config change reaches
   * it mid-reset. It is re-attached and synchronised with devices only while automatic channel
   * assignment is on, so with that setting off it stays detached.
   */
  public void resetChannelAssignmentManager() {
    if (channelAssignmentManager != null) {
      logic.removeServerListener(channelAssignmentManager);
      // initialise reports whether it changed anything, and that flag is passed on to
      // synchroniseWithDevices.
      boolean modified = channelAssignmentManager.initialise();
      if (getSettings().isRtspAutoChannelAssignmentEnabled()) {
        channelAssignmentManager.synchroniseWithDevices(modified);
        logic.addServerListener(channelAssignmentManager);
      }
    }
  }

  /**
   * Builds fixed Media2 profiles only when type is null, empty or contains ALL; any other type
   * list gives an empty result.
   */
  public List<MediaProfile> getMedia2Profiles(List<String> type) {
    List<MediaProfile> profiles = new ArrayList<>();
    if (type == null || type.isEmpty() || type.contains("ALL")) {
      if (logic.getInitSettings().getOnvifMediaUseOperatorProfiles()) {
        List<UserNameAdto> operators = logic.userAndGroupLogic().getUsersOrGroupsWithPermissions(
            PssUserOrGroup.PssUserType.USER, false, null, null, PssPermission.RECORDER_OPERATE);
        // The limit is applied before the skip below, so a skipped default operator still uses one
        // slot; with a maximum of 5 and the default among the first 5, at most 4 profiles result.
        operators.stream().limit(logic.getInitSettings().getOnvifMediaMaxOperatorProfiles()).forEach(op -> {
          // The built-in default operator never gets a profile.
          if (StringUtil.areEqual("Default Operator", op.name)) {
            return;
          }
          MediaProfile profile = new MediaProfile();
          String userId = "operator-" + op.name;
          profile.setName(userId);
          // token is the profile name plus a hash of the id and name
          profile.setToken(userId + ":" + hashIdentifier(op.id, op.name));
          profile.setFixed(true);
          profiles.add(profile);
        });
      }
      if (logic.getInitSettings().getOnvifMediaUseDeviceProfiles()) {
        // Excluded device types are filtered out before the limit, so they use no slots of the
        // maximum.
        logic.deviceLogic().getAllDevices().stream()
            .filter(Predicate.not(d -> EXCLUDED_DEVICE_TYPES.contains(d.getAuditDeviceType())))
            .limit(logic.getInitSettings().getOnvifMediaMaxDeviceProfiles()).forEach(dev -> {
              MediaProfile profile = new MediaProfile();
              String serial = dev.getSerialNumber();
              String deviceId = "device-" + serial;
              profile.setName(deviceId);
              // Same token form as operators: device id 7 with serial ABC gives device-ABC, a
              // colon, then the MD5 of the text 7:ABC.
              profile.setToken(deviceId + ":" + hashIdentifier(dev.getId(), serial));
              profile.setFixed(true);
              profiles.add(profile);
            });
      }
    }
    return profiles;
  }

  /**
   * Hashes the id and name joined by a colon as UTF-8; id 42 and name bob hash the text 42:bob. A
   * rename therefore changes the profile token.
   */
  public String hashIdentifier(long id, String name) {
    return DigestController.createMd5Digest((id + ":" + name).getBytes(StandardCharsets.UTF_8));
  }

  // listeners

  private class ChangeListener implements PssServerListener.ConfigChangeListener {
    @Override
    public void configurationChanged(ConfigChangeInfo changes) {
      // Only RTSP or VDS server settings changes rebuild the service; other changes touch only
      // authentication and operator outputs.
      if (changes.rtspSettingsUpdated || changes.vdsServerSettingsUpdated) {
        update(logic.getSettings());
      }
      // A roles change can affect any user, so the whole authentication cache is cleared; a change
      // to users alone updates just the listed entries.
      if (onvifAuthenticator.pssUserCanAuthenticateOnvif()) {
        if (changes.rolesUpdated) {
          onvifAuthenticator.clear();
        } else if (changes.usersUpdated) {
          onvifAuthenticator.update(changes.updatedUserOrGroupMap);
        }
      }

      if (changes.usersUpdated) {
        // Collects the users and groups in the change set that are now marked deleted.
        List<PssUserOrGroup> deletedUsers = changes.updatedUserOrGroupMap.values().stream()
            .map(uci -> uci.ug)
            .filter(PssUserOrGroup::isDeleted)
            .collect(Collectors.toCollection(() -> new ArrayList<>(changes.updatedUserOrGroupMap.size())));
        if (!deletedUsers.isEmpty()){
          // With automatic assignment the channel manager handles the deleted operators; otherwise
          // their outputs are unset directly in the stored settings.
          if(getSettings().isRtspAutoChannelAssignmentEnabled()){
            channelAssignmentManager.operatorsUpdated(deletedUsers);
          } else {
            // Settings are edited under the update lock, and the try block releases it whether or
            // not anything is saved.
            try(SettingsController.SettingsUpdateLock lockedSettings = logic.getSettings().lockForUpdate()) {
              Settings settings = lockedSettings.getNew();
              boolean configChanged = false;
              // found any users and removed them in the settings?
              for(PssUserOrGroup user : deletedUsers){
                // peek clears the operator on each matching output and count forces the stream to
                // run; a count above zero marks the settings changed. The output entry stays in
                // the list with no operator.
                configChanged |= settings.getRtspOutputs().stream().filter(isOperator(user))
                    .peek((o) -> o.setOperator(null)).count() > 0;
              }
              if (configChanged) {
                // Saved as a system action only when at least one output lost its operator.
                logic.settingsLogic().updateSettings(lockedSettings, AuditSession.SYSTEM);
              }
            }
          }

        }
      }
    }
  }

  /**
   * State changes are dropped while RTSP is off or no encoder exists.
   */
  private class LiveStreamListener implements LiveStreamManagerStreamingListener {
    @Override
    public void cctvInputStreamingStateChanged(int cctvIndex, String identifier, boolean streaming) {
      synchronized (updateLock) {
        if (rtspEnabled && encoder != null) {
          encoder.streamingStateChanged(cctvIndex, streaming);
        }
      }
    }
  }

  /**
   * Registered only when the recording-available INI setting is on.
   */
  private class RecordingAvailableListener implements PssServerListener.DownloadListener{
    @Override
    public void videoDownloadCompleted(VideoFile videoFile) {
      synchronized (updateLock) {
        if (rtspEnabled && encoder != null) {
          List<RtspOutput> outputs = getSettings().getRtspOutputs();
          // Output numbers are 1-based and follow list position, null entries included, so they
          // match the numbers used by recordingsForIps.
          int index = 1;
          for(RtspOutput output : outputs){
            // Announces the downloaded file's time range on every output bound to its device or
            // operator, so one file can reach several outputs.
            if (( output != null &&
                ( output.isDeviceOutput() && output.getDevice().equals(videoFile.getDevice()) ||
                ( output.isOperatorOutput() && output.getOperator().equals(videoFile.getOperator()) ))) ){
              encoder.recordingAvailable(index, videoFile.getStartTimeStamp(), videoFile.getEndTimeStamp(), null, false);
            }
            index++;
          }
        }
      }
    }
  }

  @SuppressWarnings("serial")
  static class SkipAuthInInterceptor extends AbstractPhaseInterceptor<Message> {

    private final SAXParserFactory saxParserFactory = JaxbUtil.createSecureSAXParserFactory();

    /**
     * One parser is shared by all requests, so handleMessage parses under a lock on it; if
     * creation failed it stays null and no request is marked.
     */
    private SAXParser saxParser;

    /**
     * Thrown by the handler to stop parsing once the decision is made; handleMessage catches and
     * ignores it.
     */
    static class SAXTerminatorException extends SAXException {
      private static final long serialVersionUID = -4787632145054320436L;
    }

    /**
     * When the parser gives no local name, returns the part of the qualified name after the first
     * colon, so s:Body becomes Body; a name without a colon is returned whole.
     */
    private static String localNameOf(String localName, String qName) {
      if (localName != null && !localName.isEmpty()) {
        return localName;
      }
      int colon = qName.indexOf(':');
      return colon >= 0 ? qName.substring(colon + 1) : qName;
    }

    public SkipAuthInInterceptor() {
      super(Phase.RECEIVE);
      try {
        saxParser = saxParserFactory.newSAXParser();
      } catch (ParserConfigurationException | SAXException e) {
        LOG.error("Unable to create sax parser for SkipAuthInInterceptor.");
      }
    }

    @Override
    public void handleMessage(final Message message) throws Fault {
      InputStream in = message.getContent(InputStream.class);
      if (in == null) {
        //most likely a GET request and will have no body.
        return;
      }

      // Holds up to 256 KiB in memory; CachedOutputStream writes larger bodies to a temporary
      // file.
      final CachedOutputStream out = new CachedOutputStream(256 * 1024L);
      final StringBuilder sb;

      // Cache the message stream so it can be read here and still be read again further down the chain.
      try {
        final InputStream originalIn = in;
        IOUtils.copy(in, out);
        // An empty body gets a fresh empty stream instead of the cache's stream.
        if (out.size() > 0)
          in = out.getInputStream();
        else
          in = new ByteArrayInputStream(new byte[0]);
        // The cached copy replaces the message's stream so later interceptors can read the whole
        // body again.
        message.setContent(InputStream.class, in);
        out.close();
        originalIn.close();

        // The size only pre-sizes the builder that receives the decoded text.
        int contentSize = (int) out.size();
        sb = new StringBuilder(contentSize + 128);
        // The body is decoded as UTF-8 for parsing.
        out.writeCacheTo(sb, "UTF-8");
      } catch (IOException e) {
        throw new Fault(e);
      }

      //parse the XML
      if (saxParser != null) {
        try {
          final InputSource inputSource = new InputSource(new StringReader(sb.toString()));
          synchronized (saxParser) {
          saxParser.parse(inputSource, new DefaultHandler() {
            // depth counts open elements: 1 is the Envelope, 2 its children such as Header and
            // Body, and 3 the operation elements inside Body.
            private int depth = 0;
            private boolean inBody = false;
            private int bodyChildCount = 0;
            private boolean bodyIsDateTimeRequest = false;

            @Override
            public void startElement(String uri, String localName, String qName, 
                Attributes attributes) throws SAXException {
              depth++;
              String name = localNameOf(localName, qName);
              // Any root other than Envelope ends parsing at once, so the request is not marked.
              if (depth == 1 && !"Envelope".equals(name)) {
                throw new SAXTerminatorException();
              } else if (depth == 2 && "Body".equals(name)) {
                inBody = true;
              } else if (depth == 3 && inBody) {
                bodyChildCount++;
                // True only while GetSystemDateAndTime is the first and so far only body child; a
                // second child sets it back to false.
                bodyIsDateTimeRequest = bodyChildCount == 1 && "GetSystemDateAndTime".equals(name);
              }
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
              // Closing Body ends the scan; depth is still 2 here because it is only decremented
              // after this check, and a Header closing at depth 2 is ignored because inBody is
              // still false.
              if (depth == 2 && inBody) {
                //Check the Body element in the Onvif GetSystemDateAndTime.
                if (bodyIsDateTimeRequest) {
                  // SECURITY_PROCESSED tells the WSS4J in-interceptor to skip its checks for this
                  // message.
                  message.put(WSS4JInInterceptor.SECURITY_PROCESSED, Boolean.TRUE);
                }
                throw new SAXTerminatorException();
              }
              depth--;
            }
          });
          }
        } catch (SAXTerminatorException stex) {
          //parsing terminated once we hit the Onvif Body Content we can skip auth for.
        } catch (SAXException | IOException e) {
          // Parse errors are only logged; the message goes on unmarked and so goes through normal
          // authentication.
          LOG.info("Message parse failed with error : %s", e.getMessage());
        }
      }
    }
  }

  /**
   * Reads the new values on the calling thread, then hands the stop and start work to a background
   * Onvif-update thread; only one such thread runs at a time.
   */
  public void update(SettingsController settings) {
    LOG.info("update(onvifEnabled=%s)", onvifEnabled);
    if (! onvifEnabled) {
      return;
    }

    // configure replaces config, which drops the previous encoder config, so createEncoders builds
    // it again.
    configure();

    VdsSettings vdsSettings = settings.vdsSettings();
    WebServerConfig webServerConfig = vdsSettings.getWebServerConfig();
    ListenAddressConfig listenAddressConfig = webServerConfig.getDefaultListenAddressForFunction(WebServerConfig.AddressFunction.WEB);
    PublicAddressConfig publicAddressConfig = webServerConfig.getWebPublicAddressOrFallback();

    // new settings
    boolean newEnabled = settings.isRtspServerEnabledAndLicensed();
    boolean newMultiDeviceModeEnabled = settings.getRtspMultiDeviceMode() != Settings.RtspMultiDeviceMode.OFF;
    String newListenHost = StringUtil.defaultsIfEmpty(config.listenHost, listenAddressConfig.host, "0.0.0.0");
    boolean newListenSsl = false;
    // The public host comes from the ONVIF config, else from the server's web public host, and may
    // stay empty.
    String newPublicHost = StringUtil.defaultsIfEmpty(config.publicHost, settings.serverWebPublicHostIfAny());
    boolean newPublicSsl = false;
    String newWebAppUrl = publicAddressConfig.url;
    int newPort = settings.getRtspPort();

    // configuration updater
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        try {
          LOG.info("update - running updater thread.");

          // old settings
          boolean oldEnabled = rtspEnabled;

          // clear any previous warnings.
          logic.getAppMonitor().clearWarning(new OnvifStartupFailWarning(null, null));

          // stop services
          if (oldEnabled) {
            LOG.info("update: stopping service (oldEnabled=%s, newEnabled=%s)", rtspEnabled, newEnabled);
            // The running service is stopped before any field changes, so the old encoder is never
            // mixed with new settings.
            stopServices();
          }
          rtspEnabled = newEnabled;
          multiDeviceModeEnabled = newMultiDeviceModeEnabled;

          if (rtspEnabled) {
            // With no public host and no configured output IPs there is no address to advertise,
            // so RTSP is turned off and a warning is raised; a later settings change retries.
            if (StringUtil.isEmpty(newPublicHost) && settings.getRtspOutputIps().isEmpty()) {
              LOG.error("Cannot start ONVIF service: Public Host address is not set.");
              logic.getAppMonitor().addWarning(new OnvifStartupFailWarning(
                  UiBundle.Key.OnvifStartupFailWarningTitle.noArgs(),
                  UiBundle.Key.OnvifStartupFailWarningPublicHostAddressDescription.noArgs()));
              rtspEnabled = false;
            } else {
              // work out the public ip address.
              publicIpAddress = OnvifLogic.this.getInitSettings().getOnvifPublicIp();
              if (publicIpAddress == null) {
                if (!"0.0.0.0".equals(newListenHost) && NetworkUtil.isIp4Address(newListenHost)) {
                  publicIpAddress = newListenHost;
                } else {
                  if ((settings.getRtspOutputIps().isEmpty()) && NetworkUtil.isIp4Address(newPublicHost)){
                    publicIpAddress = newPublicHost;
                  }
                  if (publicIpAddress == null) {
                    publicIpAddress = NetworkUtil.getPreferredBaseAddress();
                  }
                }
              }
            }
            LOG.info("Onvif public ip address is %s", publicIpAddress);
          }

          // Configured output IPs are used only in multi-device mode; otherwise createEncoders
          // builds one entry from the public IP.
          List<RtspOutputIp> outputIps = multiDeviceModeEnabled ? settings.getRtspOutputIps() : Collections.emptyList();
          // createEncoders reads publicIpAddress, so it has to run after that is worked out above.
          encoder = rtspEnabled ? createEncoders(settings.getRtspOutputs(), outputIps) : null;

          listenHost = newListenHost;
          listenSsl = newListenSsl;
          publicHost = newPublicHost;
          publicSsl = newPublicSsl;
          webAppUrl = newWebAppUrl;
          onvifAuthenticator.updateAuthSettings();
          rtspPort = newPort;

          // start services
          if (rtspEnabled) {
            LOG.info("update: starting service (oldEnabled=%s, newEnabled=%s, multiIp=%s)", oldEnabled, rtspEnabled, multiDeviceModeEnabled);
            // The channel assignment manager is reset after each successful start of the service.
            startService();
            resetChannelAssignmentManager();
          }

        } catch (final Throwable t) {
          LOG.error(t, "Error updating Onvif Service");
          if (rtspEnabled) {
            UiBundle.MessageFormatArgs errTitle;
            UiBundle.MessageFormatArgs errDescription;
            // A bind failure is recognised from its message text and reported with the listen host
            // and the ONVIF port.
            if (t.toString().contains("Address already in use")) {
              errTitle = UiBundle.Key.OnvifStartupFailWarningAddressInUseTitle.noArgs();
              errDescription = UiBundle.Key.OnvifStartupFailWarningAddressInUseDescription.addArgs(listenHost, config.port);
            } else {
              errTitle = UiBundle.Key.OnvifStartupFailWarningErrorTitle.noArgs();
              errDescription = UiBundle.Key.OnvifStartupFailWarningErrorDescription.noArgs();
            }
            logic.getAppMonitor().addWarning(new OnvifStartupFailWarning(errTitle, errDescription));
          }
        }

        // Runs whether or not the update failed, because every Throwable is caught above, so a
        // queued update always gets its turn.
        synchronized (updateLock) {
          // flag thread finished
          activeUpdate = null;
          // if we have a new one in the queue then swap and start the thread.
          if (queuedUpdate != null) {
            activeUpdate = queuedUpdate;
            queuedUpdate = null;
            // The queued update runs on a new thread of its own, not on this one.
            new Thread(activeUpdate, "Onvif-update").start();
          }
        }
      }
    };

    // An update that arrives while one is running replaces any earlier queued one, so three quick
    // changes during one run lead to just one more run using the latest settings.
    synchronized (updateLock) {
      // queue update to run after updater thread finished
      if (activeUpdate == null) {
        activeUpdate = runnable;
        new Thread(runnable, "Onvif-update").start();
      } else {
        LOG.info("update: queueing service update.");
        queuedUpdate = runnable;
      }
    }
  }

  /**
   * Builds a stream config for each output slot and one encoder config covering them all, then
   * creates the OnvifEncoder on the ONVIF port.
   */
  private OnvifEncoder createEncoders(List<RtspOutput> rtspOutputs, List<RtspOutputIp> rtspOutputIps) {
    // create the default encoder to feed each rtsp output
    OnvifConfigDto.OnvifDeviceVideoCodec vCodec = logic.getSettings().getRtspVideoCodec().getOnvifCodec();
    OnvifConfigDto.OnvifDeviceAudioCodec aCodec = logic.getSettings().getRtspAudioCodec().getOnvifCodec();
    rtspStreamConfigMap = new HashMap<>();

    int outputsPerIp = getInitSettings().getRtspOutputsPerIp();
    // In OFF mode there are at least outputsPerIp slots: 3 outputs at 8 per IP give 8. In
    // multi-device modes the output count is rounded up to whole IP blocks: 10 outputs at 4 per IP
    // give 10 + (4 - 2) = 12.
    int count = getRtspMultiDeviceMode() == Settings.RtspMultiDeviceMode.OFF ?
        // Outputs per IP should be at least equal to the numbers of camera or operators that are currently setup.
        Math.max(rtspOutputs.size(), outputsPerIp):
        rtspOutputs.size() +
            (rtspOutputs.size() % outputsPerIp != 0 ? outputsPerIp - (rtspOutputs.size() % outputsPerIp) : 0);
    for(int i = 0; i < count; i++){
      // Names are 1-based and zero-padded, so index 0 becomes Output-001, which is also used as
      // the display name.
      String name = String.format("Output-%03d", i + 1);
      OnvifConfigDto.OnvifStreamConfigDto dConfig = new OnvifConfigDto.OnvifStreamConfigDto(name, vCodec, aCodec);
      dConfig.displayName = name;
      rtspStreamConfigMap.put(i + 1, dConfig);
    }

    // Empty when count is zero, for example with no outputs in a multi-device mode.
    if(!rtspStreamConfigMap.isEmpty()){
      OnvifConfigDto.OnvifEncoderConfigDto eConfig = new OnvifConfigDto.OnvifEncoderConfigDto();
      eConfig.identifier = Brand.getManagerName();
      eConfig.displayName = eConfig.identifier + " [" + OsUtil.getMachineName() + "]";
      // Output numbers 1 to count, in ascending order.
      eConfig.rtspOutputs = rtspStreamConfigMap.keySet().stream().mapToInt(i->i).sorted().toArray();
      // In OFF mode one IP carries every slot, so outputsPerIp equals count.
      eConfig.outputsPerIp = (getRtspMultiDeviceMode() == Settings.RtspMultiDeviceMode.OFF ? count : outputsPerIp);
      if (rtspOutputIps.isEmpty()) {
        // With no configured IPs, a single entry on the public IP covers indexes 0 to min(count,
        // outputsPerIp) - 1; 12 slots at 12 per IP give 0 to 11.
        eConfig.rtspOutputIps = Collections.singletonList(new RtspOutputIp(getPublicIpAddress(),
            null, 0, Math.min(count, eConfig.outputsPerIp) - 1, null));
      } else {
        // copy the configured list rather than sharing it.
        eConfig.rtspOutputIps = new ArrayList<>(rtspOutputIps);
      }
      LOG.info("Creating single Encoder for all RTSP outputs (%s)", StringUtil.join(eConfig.rtspOutputs, ","));
      config.encoder = eConfig;
    }

    // config.encoder stays null when no slots were built, and then no new encoder is created.
    if(config.encoder != null){
      encoder = new OnvifEncoder(this, config.port, config.encoder);
    }
    return encoder;
  }

  /**
   * Returns false and starts nothing when no encoder was built. Otherwise it starts the event and
   * search components, sets up authentication, creates every port, and starts the encoder last.
   */
  private boolean startService() {
    LOG.info("startService: hasUsername=%s, encoder count=%s", onvifAuthenticator.hasUsername(), (encoder == null) ? 0 : 1);
    if (encoder == null) {
      LOG.info("startService: No Encoders");
      return false;
    }

    eventSubManager.start();
    searchFactory.start();

    if (onvifAuthenticator.requiresUserAuthentication()) {
      this.skipAuthInInterceptor = new SkipAuthInInterceptor();
      final CallbackHandler passwordHandler = new CallbackHandler() {
        @Override
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
          // The authenticator checks the username token against the first callback.
          onvifAuthenticator.authenticate((WSPasswordCallback)callbacks[0]);
        }
      };

      final Map<String,Object> wssInProps = new HashMap<>();
      wssInProps.put(ConfigurationConstants.ACTION, ConfigurationConstants.USERNAME_TOKEN);
      Map<QName, Object> wssInProcessorMap = new HashMap<>();
      // Timestamp elements are accepted without checks by a processor that returns no results.
      wssInProcessorMap.put(WSConstants.TIMESTAMP, new Processor() {
        @Override
        public List<WSSecurityEngineResult> handleToken(Element elem, RequestData request)
            throws WSSecurityException {
          return new ArrayList<>();
        }
      });
      wssInProps.put(WSS4JInInterceptor.PROCESSOR_MAP, wssInProcessorMap);
      // Incoming username tokens must use password digests, and BSP compliance checks are off.
      wssInProps.put(ConfigurationConstants.PASSWORD_TYPE, "PasswordDigest");
      wssInProps.put(ConfigurationConstants.IS_BSP_COMPLIANT, "false");
      wssInProps.put(ConfigurationConstants.PW_CALLBACK_REF, passwordHandler);
      this.wssIn = new WSS4JInInterceptor(wssInProps);

      final Map<String,Object> wssOutProps = new HashMap<>();
      wssOutProps.put(ConfigurationConstants.ACTION, ConfigurationConstants.USERNAME_TOKEN);
      wssOutProps.put(ConfigurationConstants.PASSWORD_TYPE, "PasswordDigest");
      // Outgoing messages carry a username token for the authenticator's username or its default.
      wssOutProps.put(ConfigurationConstants.USER, onvifAuthenticator.getUsernameOrDefault());
      wssOutProps.put(ConfigurationConstants.IS_BSP_COMPLIANT, "false");
      wssOutProps.put(ConfigurationConstants.PW_CALLBACK_REF, passwordHandler);
      // The outgoing security header is not marked mustUnderstand.
      wssOutProps.put(ConfigurationConstants.MUST_UNDERSTAND, "false");
      this.wssOut = new WSS4JOutInterceptor(wssOutProps);
    } else {
      this.wssIn = null;
      this.wssOut = null;
    }

    // create services
    pullPointSubscriptionPort = new PullPointSubscriptionPortImpl(this);
    devicePort = new DevicePortImpl(this);
    mediaPort = new MediaPortImpl(this);
    deviceIoPort = new DeviceIoPortImpl(this);
    eventPort = new EventPortImpl(this);
    subscriptionManagerPort = new SubscriptionManagerPortImpl();
    searchPort = new SearchPortImpl(this);
    replayPort = new ReplayPortImpl(this);
    recordingPort = new RecordingPortImpl(this);
    media2Port = new Media2PortImpl(this);

    // The encoder is started only after every port exists.
    encoder.start();

    return true;
  }

  public OnvifEventSubManager subs() {
    return eventSubManager;
  }

  /**
   * Only the components and the encoder stop; port objects and interceptors stay in place.
   * Clearing encoder makes the listeners skip their calls.
   */
  private void stopServices() {
    eventSubManager.stop();
    searchFactory.stop();

    if(encoder != null){
      encoder.stopServices();
      encoder = null;
    }
  }

  //Services

  public SkipAuthInInterceptor getSkipAuthInInterceptor() {
    return skipAuthInInterceptor;
  }

  /**
   * Null when user authentication is not required.
   */
  public WSS4JInInterceptor getWsInInterceptor() {
    return wssIn;
  }

  public WSS4JOutInterceptor getWsOutInterceptor() {
    return wssOut;
  }

  public DevicePortImpl getDevicePort() {
    return devicePort;
  }

  public MediaPortImpl getMediaPort() {
    return mediaPort;
  }

  public DeviceIoPortImpl getDeviceIoPort() {
    return deviceIoPort;
  }

  public PullPointSubscriptionPortImpl getPullPointSubscriptionPort() {
    return pullPointSubscriptionPort;
  }

  public EventPortImpl getEventPort() {
    return eventPort;
  }

  public SubscriptionManagerPortImpl getSubscriptionManagerPort() {
    return subscriptionManagerPort;
  }

  public SearchPortImpl getSearchPort() {
    return searchPort;
  }

  public ReplayPortImpl getReplayPort() {
    return replayPort;
  }

  public RecordingPortImpl getRecordingPort() {
    return recordingPort;
  }

  public Media2PortImpl getMedia2Port() {
    return media2Port;
  }

  // getters

  public int getRtspPort() {
    return rtspPort;
  }

  /**
   * False on nodes that are not the database core, whatever the setting says.
   */
  public boolean isRtspHistoricFootageEnabled() {
    return onvifEnabled && logic.getSettings().isRtspHistoricFootageEnabled();
  }

  public String getListenHost() {
    return listenHost;
  }

  public String getPublicHost() {
    return publicHost;
  }

  public String getPublicIpAddress() {
    return publicIpAddress;
  }

  public String getWebAppUrl() {
    return webAppUrl;
  }

  /**
   * Builds recordings for the IP's output range, fills each with its footage period for the user,
   * and keeps only those with footage; each recording costs up to two database queries.
   */
  public List<OnvifRecording> getRecordings(RtspOutputIp outputIp, String username) {
    List<OnvifRecording> recordings = recordingsForIps(outputIp, null);
    recordings.forEach((recording) -> populateRecording(recording, username));
    return recordings.stream().filter(OnvifRecordingPeriod::hasFootage).collect(Collectors.toList());
  }

  /**
   * A null provider means no user context, so restricted footage is included and visibility covers
   * every non-deleted item. A provider with no logged-in user also gets restricted footage.
   */
  private VideoFileFilter getVideoFileFilter(UserPermissionProvider userPermissionProvider) {
    VideoFileFilter filter = new VideoFileFilter();
    filter.availableOnly = true;
    filter.includeRemote = false;
    filter.includePreRecordings = false;
    filter.operatorsOrDevices = true;
    filter.includeRestricted = userPermissionProvider != null ?
        (userPermissionProvider.getLoggedInUser() == null ||
          userPermissionProvider.hasPermission(PssPermission.VIDEO_PLAY_RESTRICTED)) : true;
    filter.visibility = userPermissionProvider != null ?
        VideoFileFilter.getPermittedVideoFileVisibility(userPermissionProvider, true, false, false, false, false, true) :
        OwnedItemVisibility.FILTER_INCLUDE_NON_DELETED;
    return filter;
  }

  /**
   * Sets the start time from the earliest matching file and the end time from the latest-starting
   * one; with no visible files the recording is left unchanged.
   */
  public void populateRecording(OnvifRecording recording, String username) {
    try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {

      VideoFileFilter filter = getVideoFileFilter(onvifAuthenticator.getUserPermissionProvider(username));
      if(recording.isDevice()){
        filter.devices = Collections.singletonList(recording.getDevice());
      } else {
        filter.operators = Collections.singletonList(recording.getOperator());
      }
      // A page of one row with no total count is enough, since only the first row of each sort
      // order is used.
      PagedSearchSpec pageSpec = new PagedSearchSpec(0, 1);
      pageSpec.setFetchTotalCount(false);
      PagedSearchResults<VideoFile> results = ctxt.db.videoFiles.find(filter, VideoFileSortOrder.STARTTIME_ASC, pageSpec);
      if(!results.getResults().isEmpty()){
        populateRecordingPeriod(recording, ctxt, filter, pageSpec, results);
      }
    }
  }

  /**
   * Takes the start from the first row of the ascending results, then re-queries in descending
   * start order with the same filter and page and takes the end time of that first row. Setting
   * fetch-total-count to false here also clears the count request from getRecordingSummary.
   */
  private void populateRecordingPeriod(OnvifRecordingPeriod range, PssHibernateThreadContext ctxt,
      VideoFileFilter filter,PagedSearchSpec pageSpec, PagedSearchResults<VideoFile> results) {
    range.setStartTime(results.getResults().get(0).getStartTimeStamp().getTime());
    pageSpec.setFetchTotalCount(false);
    results = ctxt.db.videoFiles.find(filter, VideoFileSortOrder.STARTTIME_DESC, pageSpec);
    if(results.getResults() != null && !results.getResults().isEmpty()){
      range.setEndTime(results.getResults().get(0).getEndTimeStamp().getTime());
    }
  }

  /**
   * Puts every device and operator in the IP's range into one filter, so the period spans all of
   * them. The recording count is the number of bound outputs, not files, and stays unset when no
   * file is visible.
   */
  public OnvifRecordingSummary getRecordingSummary(RtspOutputIp outputIp, String username) {
    try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
      OnvifRecordingSummary summary = new OnvifRecordingSummary();
      VideoFileFilter filter = getVideoFileFilter(onvifAuthenticator.getUserPermissionProvider(username));
      List<RtspOutput> outputs = getSettings().getRtspOutputs();
      int outputCount = 0;
      // Clamped to the last configured output: assigned 0 to 7 with 5 outputs scans indexes 0 to
      // 4, and a start past the end scans nothing.
      int maxOutput = Math.min(outputIp.getAssignedEnd(), outputs.size() - 1);
      for(int i = outputIp.getAssignedStart(); i <= maxOutput; i++){
        RtspOutput output = outputs.get(i);
        PssUserOrGroup operator;
        if(output != null){
          // A device takes precedence, so an output with both a device and an operator is counted
          // once, as a device.
          if(output.getDevice() != null){
            if(filter.devices == null) filter.devices = new ArrayList<>();
            filter.devices.add(output.getDevice());
            outputCount++;
          } else if((operator = output.getOperator()) != null){
            if(filter.operators == null) filter.operators = new ArrayList<>();
            filter.operators.add(operator);
            outputCount++;
          }
        }
      }
      if(outputCount > 0){
        PagedSearchSpec pageSpec = new PagedSearchSpec(0, 1);
        pageSpec.setFetchTotalCount(true);
        PagedSearchResults<VideoFile> results = ctxt.db.videoFiles.find(filter,
            VideoFileSortOrder.STARTTIME_ASC, pageSpec);
        if(!results.getResults().isEmpty()){
          summary.setRecordingCount(outputCount);
          populateRecordingPeriod(summary, ctxt, filter, pageSpec, results);
        }
      }
      return summary;
    }
  }

  // note: does not populate recording periods or footage
  public List<OnvifRecording> recordingsForIps(RtspOutputIp outputIp, EnumSet<OnvifTrackType> trackTypes) {
    List<OnvifRecording> recordings = new ArrayList<>();
    List<RtspOutput> outputs = getSettings().getRtspOutputs();

    int maxOutput = Math.min(outputIp.getAssignedEnd(), outputs.size() - 1);
    for(int i = outputIp.getAssignedStart(); i <= maxOutput; i++){
      RtspOutput output = outputs.get(i);
      PssUserOrGroup operator;
      OnvifRecording recording = null;

      if(output != null) {
        if(output.getDevice() != null){
          // Recording numbers are the output index plus one, matching the 1-based output numbers
          // used elsewhere.
          recording = new OnvifRecording(i + 1, null, output.getDevice(), trackTypes);
        } else if((operator = output.getOperator()) != null){
          recording = new OnvifRecording(i + 1, operator, null, trackTypes);
        }
        if(recording != null){
          recordings.add(recording);
        }
      }
    }
    return recordings;
  }

  // return an Onvif recording, or null if the token does not map to an assigned output
  public OnvifRecording getRecording(String token, String username) {
    String id = RecordingUtil.idFromRecordingToken(token);
    OnvifTrackType trackType = RecordingUtil.trackTypeFromRecordingToken(token);
    int channel = 0;
    try {
      // Token ids are 1-based, so id 3 maps to output index 2; a non-numeric id gives null.
      channel = Integer.parseInt(id) - 1;
    } catch (NumberFormatException e) {
      return null;
    }

    List<RtspOutput> outputs = getSettings().getRtspOutputs();
    // Out-of-range ids, including 0 and negative values, give null.
    if(!(channel >= 0 && channel < outputs.size())) return null;

    RtspOutput output = outputs.get(channel);
    if(output == null) return null;

    if(output.getOperator() == null && output.getDevice() == null) return null;

    // A token without a track type passes null track types, the same as recordingsForIps called
    // with null.
    OnvifRecording recording = new OnvifRecording(channel + 1, output.getOperator(), output.getDevice(),
        trackType != null ? EnumSet.of(trackType) : null);
    populateRecording(recording, username);
    return recording;
  }

  public String getListenRootAddress(Integer port) {
    // Built from the current listen host; listenSsl is always false after an update.
    return UriUtil.toUri(getListenHost(), this.listenSsl, port) + "/";
  }

  public String getPublicRootAddress(Integer port) {
    return UriUtil.toUri(getPublicHost(), this.publicSsl, port) + "/";
  }

  public String getPublicRootAddress(Integer port, OnvifEncoderProfile profile) {
    return UriUtil.toUri(profile.getPublicIpAddress(), this.publicSsl, port) + "/";
  }

  public String getPublicRootAddress(Integer port, OnvifEncoderProfile profile, HttpServletRequest request) {
    // In MULTI_DOMAIN mode the host name the client used in its request is sent back, so each
    // domain sees its own name; other modes use the profile's IP.
    return UriUtil.toUri(getRtspMultiDeviceMode() == Settings.RtspMultiDeviceMode.MULTI_DOMAIN ?
        request.getServerName() : profile.getPublicIpAddress(), this.publicSsl, port) + "/";
  }

  public String getListenBaseAddress(Integer port) {
    return getListenRootAddress(port) + "onvif/";
  }

  public String getPublicBaseAddress(Integer port) {
    return getPublicRootAddress(port) + "onvif/";
  }

  public String getPublicBaseAddress(Integer port, OnvifEncoderProfile profile, HttpServletRequest request) {
    return getPublicRootAddress(port, profile, request) + "onvif/";
  }

  public OnvifEncoder getEncoder(WebServiceContext context) {
    return encoder;
  }

  public OnvifEncoder getEncoder(){
    return encoder;
  }
  public static HttpServletRequest getRequest(WebServiceContext context) {
    // Reads the servlet request that the JAX-WS message context stores for this call.
    return (HttpServletRequest) context.getMessageContext().get(MessageContext.SERVLET_REQUEST);
  }

  public static String getAgent(WebServiceContext context) {
    HttpServletRequest req = getRequest(context);
    // A missing or empty User-Agent becomes UnknownAgent.
    String agent = StringUtil.defaultIfEmpty(req.getHeader("User-Agent"), "UnknownAgent");
    if (agent.startsWith("Avigilon"))
      agent = "Avigilon"; // simplify for agents such as "Avigilon Control Center"
    return agent;
  }

  public OnvifConfigDto.OnvifStreamConfigDto getRtspStreamConfig(int rtspOutput) {
    // Keys are the 1-based output numbers set by createEncoders.
    return rtspStreamConfigMap.get(rtspOutput);
  }

  public String getRtspDisplayName(int rtspOutput) {
    return getRtspStreamConfig(rtspOutput).displayName;
  }

  public String getRtspIdentifier(int rtspOutput) {
    return getRtspStreamConfig(rtspOutput).identifier;
  }

  // components

  public OnvifSearchFactory search()
  {
    return searchFactory;
  }

  // primitive helpers

  public void configure() {
    // A fresh config holding only the ONVIF port from the INI settings; createEncoders adds the
    // encoder config later.
    OnvifConfigDto config = new OnvifConfigDto();
    config.port = logic.getInitSettings().getOnvifPort();
    this.config = config;
  }

  /**
   * Returns true when the server is null or was stopped and destroyed without error, and false
   * when either call throws; errors are logged, not rethrown.
   */
  public boolean stopService(Server service) {
    if (service != null) {
      try {
        service.stop();
        service.destroy();
        return true;
      } catch (final Throwable t) {
        LOG.error(t, "Error stopping service");
      }
    } else {
      return true;
    }
    return false;
  }

  // SoapHeader

  public static SoapHeader addSoapActionHeader(WebServiceContext context, String action) {
    return addSoapActionHeader(context.getMessageContext(), action);
  }

  public static SoapHeader addSoapActionHeader(MessageContext mc, String action) {
    // Adds a WS-Addressing Action header marked mustUnderstand, so the receiver has to process it.
    SoapHeader header = addSoapHeader(mc, makeSoapHeader(new QName("http://www.w3.org/2005/08/addressing", "Action"), action));
    header.setMustUnderstand(true);
    return header;
  }

  public static void addSoapToHeader(WebServiceContext context, String servicePath) {
    // Adds a WS-Addressing To header with the service path, not marked mustUnderstand.
    addSoapHeader(context, makeSoapHeader(new QName("http://www.w3.org/2005/08/addressing", "To"), servicePath));
  }

  public static SoapHeader addSoapHeader(WebServiceContext context, QName qName, String value) {
    return addSoapHeader(context, makeSoapHeader(qName, value));
  }

  public static SoapHeader addSoapHeader(WebServiceContext context, SoapHeader header) {
    return addSoapHeader(context.getMessageContext(), header);
  }

  @SuppressWarnings("unchecked")
  public static SoapHeader addSoapHeader(MessageContext mc, SoapHeader header) {
    // The header list is created on first use and stored in the context, so later calls append to
    // the same list.
    List<SoapHeader> headers = (List<SoapHeader>) mc.get(Header.HEADER_LIST);
    if (headers == null)
      mc.put(Header.HEADER_LIST, headers = new ArrayList<SoapHeader>());
    headers.add(header);
    return header;
  }

  @SuppressWarnings("rawtypes")
  private static SoapHeader makeSoapHeader(QName qName, String value) {
    try {
      // A JAXB binding for String writes the value as the header's text; a binding failure is
      // wrapped as an unchecked exception.
      return new SoapHeader(qName, value, new JAXBDataBinding(new Class[]{String.class}));
    } catch (JAXBException e) {
      throw new RuntimeException("Error in JAXB binding", e);
    }
  }

  public String getMappedInternalIp(String address){
    // An address with no mapping comes back unchanged.
    String mappedAddress = externalToInternalMappings.get(address);
    if(mappedAddress == null) mappedAddress = address;
    return mappedAddress;
  }

  public String getMappedExternalIp(String address){
    String mappedAddress = internalToExternalMappings.get(address);
    if(mappedAddress == null) mappedAddress = address;
    return mappedAddress;
  }

  public Pattern getGroupPattern() {
    return groupPattern;
  }

  public Settings.RtspMultiDeviceMode getRtspMultiDeviceMode() {
    return logic.getSettings().getRtspMultiDeviceMode();
  }

  public OnvifEncoderProfile getEncoderProfile(HttpServletRequest request){
    // Resolves the profile the encoder maps to this request, then has the authenticator check it
    // before returning it.
    OnvifEncoderProfile profile = this.encoder.getMappedProfile(request);
    this.onvifAuthenticator.authenticateProfile(profile);
    return profile;
  }

  public void sendInitialEvents(OnvifEventSubscription subscription){
    // Needs both INI settings on; then one recording-available event per output, numbered from 1,
    // is sent to the given subscription.
    if(logic.getInitSettings().getOnvifSendRecordingAvailableEvents() &&
        logic.getInitSettings().getOnvifSendInitEventOnStartup()){
      //Send the current available recordings on startup.
      List<RtspOutput> outputs = getSettings().getRtspOutputs();
      for (int i = 0; i < outputs.size(); i++) {
        encoder.recordingAvailable(i + 1, null, null, subscription, true);
      }
    }
  }

  public List<RtspOutputAdto> getRtspOutputs(Settings settings){
    // One DTO per output slot in list order; null slots become empty DTOs so positions stay
    // aligned with output numbers.
    List<RtspOutputAdto> outputAdtos = new ArrayList<>();
    try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
      for(RtspOutput output : settings.getRtspOutputs()){
        RtspOutputAdto adto = new RtspOutputAdto();
        if(output == null) {
          outputAdtos.add(adto);
        } else {
          // The checks are independent, so an output of several kinds fills several DTO fields.
          if (output.isOperatorOutput()) {
            adto.operator = new UserNameAdto(ctxt.db.pssUsers.get(output.getOperator()));
          }
          if (output.isDeviceOutput()) {
            adto.device = ctxt.db.devices.get(output.getDevice()).getDisplayId();
          }
          if (output.isTvmPanelOutput()) {
            adto.tvmPanelIndex = output.getTvmPanelIndex();
          }
          outputAdtos.add(adto);
        }
      }
    }
    return outputAdtos;
  }

  RtspOutputIpAdto buildRtspOutputIpAdto(RtspNetworkInterface iface, int outputsPerIp, int blockIndex) {
    // Delegates to OnvifRtspUtil with the interface, the block size and the block index.
    return OnvifRtspUtil.buildRtspOutputIpAdto(iface, outputsPerIp, blockIndex);
  } 

  public boolean backChannelSupportEnabled() {
    // Read from the live settings on every call.
    return logic.getSettings().isRtspBackChannelAudioEnabled();
  }
}
