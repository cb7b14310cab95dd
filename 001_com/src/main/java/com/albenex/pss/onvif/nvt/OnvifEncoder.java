/*
 * Runs one ONVIF encoder as a set of SOAP web services that share a single HTTP port, and answers
 * the addressing, stream URI, event and capability questions those services ask. start() builds
 * one profile per configured RTSP output IP and installs a root redirect on the Jetty engine for
 * the listen address. It then creates the shared interceptors and namespace map and publishes each
 * service through startService, which attaches those interceptors to every endpoint. Incoming
 * requests are matched to a profile by domain name or local address, and RTSP URLs are built from
 * the request host or the profile's public IP, the RTSP port and a path for each stream kind.
 * stopServices cancels subscriptions, destroys the started servers, clears the interceptor
 * references and shuts the Jetty engine down.
 */
package com.albenex.pss.onvif.nvt;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.onvif.OnvifConfigDto;
import com.albenex.pss.manager.logic.onvif.OnvifLogic;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.onvif.topics.DeviceSourceTopic;
import com.albenex.pss.onvif.topics.VideoSourceTopic;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.handler.Handler;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.spi.Provider;
import jakarta.xml.ws.wsaddressing.W3CEndpointReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.regex.Matcher;

import javax.xml.namespace.QName;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.binding.soap.SoapFault;
import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.databinding.DataBinding;
import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.service.model.EndpointInfo;
import org.apache.cxf.transport.DestinationFactoryManager;
import org.apache.cxf.transport.http.HTTPTransportFactory;
import org.apache.cxf.transport.http_jetty.JettyHTTPDestination;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.onvif.ver10.device.wsdl.DeviceServiceCapabilities;
import org.onvif.ver10.device.wsdl.NetworkCapabilities;
import org.onvif.ver10.device.wsdl.SecurityCapabilities;
import org.onvif.ver10.device.wsdl.SystemCapabilities;
import org.onvif.ver10.media.wsdl.StreamingCapabilities;
import org.onvif.ver10.replay.wsdl.Capabilities;
import org.onvif.ver10.schema.AudioEncoding;
import org.onvif.ver10.schema.VideoEncoding;
import org.onvif.ver20.media.wsdl.Capabilities2;
import org.onvif.ver20.media.wsdl.MediaProfile;

/**
 * This Class represents a single Encoder.
 * It creates all its own services and manages its profiles.
 * An Encoder can be a valid ONVIF device on its own.
 */
public class OnvifEncoder {

    private static final Log LOG = Log.makeLog();

    /**
     * Owning ONVIF logic that this encoder delegates to for port implementation objects, listen
     * and public addresses, RTSP settings, stream configs and the event subscription registry.
     */
    private final OnvifLogic service;

    /**
     * Port on which every service of this encoder listens; each service is a path under the one
     * base address built from it.
     */
    private final int httpPort;
    /**
     * Encoder settings: the RTSP output IPs (one profile each), the RTSP output indices, the
     * outputs-per-IP count, the identifier and the display name.
     */
    private final OnvifConfigDto.OnvifEncoderConfigDto config;

    // data used to create service dependencies
    private InboundHeaderInterceptor inboundHeaderInterceptor = null;
    /**
     * These interceptor fields are filled by createServiceDependencies and read by startService,
     * so they must be set before any service is started.
     */
    private OutboundErrorHandlerInterceptor outboundErrorHandlerInterceptor = null;
    private OutboundXmlHackInterceptor outboundXmlHackInterceptor = null;
    /**
     * Prefix-to-namespace map handed to every endpoint as soap.env.ns.map; it is built and checked
     * for duplicates in createServiceDependencies.
     */
    private Map<String, String> namespacePrefixMap = null;
    /**
     * Both throttle interceptors hold the same bounded queue, and they are attached to the media
     * service only.
     */
    private ThrottledServiceIncomingInterceptor throttledServiceIncomingInterceptor = null;
    private ThrottledServiceOutgoingInterceptor throttledServiceOutgoingInterceptor = null;
    /**
     * Jetty engine behind the listen address, captured by addRootRedirectHandler and shut down by
     * stopServices.
     */
    private JettyHTTPServerEngine jettyEngine = null;

    /**
     * Profiles keyed by RTSP output IP address; a LinkedHashMap keeps configuration order, which
     * decides the fallback in getProfile and the search order in the event and token lookups.
     */
    private Map<String, OnvifEncoderProfile> profiles;

    /**
     * Profile built with a null IP, returned by getProfile only when no profiles are configured at
     * all.
     */
    private OnvifEncoderProfile dummyProfile;

    /**
     * Each server stays null until started; media2Service stays null unless the media2 setting is
     * on, and stopServices skips null entries.
     */
    private Server deviceService;
    private Server mediaService;
    private Server deviceIoService;
    private Server eventService;
    private Server pullPointSubscriptionService;
    private Server subscriptionManagerService;
    private Server searchService;
    private Server replayService;
    private Server recordingService;
    private Server media2Service;

    // Handlers are loaded only once and shared by all services, since duplicates
    // cause strange errors.
    private static List<Handler> sharedHandlers = new ArrayList<>();


    /**
     * Only stores its arguments; nothing is created, bound or listened on until start is called.
     */
    public OnvifEncoder(OnvifLogic service, int port, OnvifConfigDto.OnvifEncoderConfigDto config) {
        this.service = service;
        this.httpPort = port;
        this.config = config;
    }

    public boolean start() {
        LOG.info("Encoder[%s].start", getIdentifier());
        final long startTime = System.currentTimeMillis();
        // A fresh map on every start, so profiles from an earlier start do not survive.
        this.profiles = new LinkedHashMap<String, OnvifEncoderProfile>();

        createProfiles();

        Map<String, Object> endpointProperties = null;
        if (service.getLogic().getInitSettings().getOnvifUseEndpointProperties()) {
            // if we have / want these then tweak and collapse into the discovery properties
            endpointProperties = new HashMap<>();
            endpointProperties.put("ws-discovery-types", "{http://www.onvif.org/ver10/network/wsdl}NetworkVideoTransmitter");
            endpointProperties.put("ws-discovery-scopes", "onvif://www.onvif.org/type/video_encoder"
                    + " onvif://www.onvif.org/location/U.K."
                    + " onvif://www.onvif.org/hardware/" + getHardware()
                    + " onvif://www.onvif.org/name/" + getIdentifier().replace(" ", "-")
                    + " onvif://www.onvif.org/Profile/Streaming"
                    + " onvif://www.onvif.org/Profile/G ");
        }

        // Must run before the first startService: it creates the Jetty destination on the listen
        // address and adds the handler that redirects the bare root to the web app.
        addRootRedirectHandler(getListenBaseAddress(), service.getWebAppUrl());
        // The interceptors and namespace map have to exist before startService, which attaches
        // them to each endpoint it creates.
        createServiceDependencies();

        // Each service is published at the listen base address plus its name, all on httpPort; the
        // second argument is the port implementation object that serves its calls.
        pullPointSubscriptionService = startService("pull_point_subscription_service", service.getPullPointSubscriptionPort(), null);
        // Only the device service receives the discovery properties, which are null unless enabled
        // above.
        deviceService = startService("device_service", service.getDevicePort(), endpointProperties);
        mediaService = startService("device_media_service", service.getMediaPort(), null);
        deviceIoService = startService("device_io_service", service.getDeviceIoPort(), null);
        eventService = startService("device_event_service", service.getEventPort(), null);
        searchService = startService("search_service", service.getSearchPort(), null);
        replayService = startService("replay_service", service.getReplayPort(), null);
        recordingService = startService("recording_service", service.getRecordingPort(), null);
        // The Media2 service is optional and is only published when the init setting turns it on.
        if (service.getLogic().getInitSettings().getOnvifUseMedia2()) {
            media2Service = startService("media2_service", service.getMedia2Port(), null);
        }

        LOG.info("Encoder[%s].start complete in %sms.", getIdentifier(), System.currentTimeMillis() - startTime);

        return false;
    }

    private void createProfiles() {
        // The dummy profile is made on every start, even when real profiles exist.
        this.dummyProfile = new OnvifEncoderProfile(this, null);

        // One profile per configured RTSP output IP, keyed by its address; a repeated address
        // replaces the earlier profile but keeps the earlier position in the LinkedHashMap.
        config.rtspOutputIps.forEach(ip -> {
            profiles.put(ip.getAddress(), new OnvifEncoderProfile(this, ip));
        });

    }

    /**
     * Create the objects used by some or all of the services we create.
     */
    void createServiceDependencies() {

        inboundHeaderInterceptor = new InboundHeaderInterceptor();
        outboundErrorHandlerInterceptor = new OutboundErrorHandlerInterceptor();
        outboundXmlHackInterceptor = new OutboundXmlHackInterceptor();
        // The incoming and outgoing throttles share this queue, whose capacity is the max-requests
        // setting. The incoming one puts an entry and blocks when full; the outgoing one removes
        // it. With capacity 4, four media calls run at once and a fifth waits until one response
        // is marshalled. A setting below 1 makes the ArrayBlockingQueue constructor throw
        // IllegalArgumentException.
        ArrayBlockingQueue<String> queue = new ArrayBlockingQueue<String>(
                service.getLogic().getInitSettings().getOnvifMediaPortMaxRequests());
        throttledServiceIncomingInterceptor = new ThrottledServiceIncomingInterceptor(queue);
        throttledServiceOutgoingInterceptor = new ThrottledServiceOutgoingInterceptor(queue);

        // Prefixes used for the SOAP envelope namespaces; each prefix and each namespace may
        // appear only once, which the loop below checks.
        String[][] prefixes = {
                {"wsa",     "http://www.w3.org/2005/08/addressing"},
                {"SOAP-ENV", "http://www.w3.org/2003/05/soap-envelope"},
                {"xm",      "http://www.w3.org/2005/05/xmlmime"},
                {"xop",     "http://www.w3.org/2004/08/xop/include"},
                {"xsd",     "http://www.w3.org/2001/XMLSchema"},
                {"xsi",     "http://www.w3.org/2001/XMLSchema-instance"},
                {"wsnt",    "http://docs.oasis-open.org/wsn/b-2"},
                {"wsse",    "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd"},
                {"tds",     "http://www.onvif.org/ver10/device/wsdl"},
                {"tev",     "http://www.onvif.org/ver10/events/wsdl"},
                {"ter",     "http://www.onvif.org/ver10/error"},
                {"tns1",    "http://www.onvif.org/ver10/topics"},
                {"trt",     "http://www.onvif.org/ver10/media/wsdl"},
                {"tt",      "http://www.onvif.org/ver10/schema"},
                {"tse",     "http://www.onvif.org/ver10/search/wsdl"},
                {"trc",     "http://www.onvif.org/ver10/recording/wsdl"},
                {"trp",     "http://www.onvif.org/ver10/replay/wsdl"},
                {"tr2",     "http://www.onvif.org/ver20/media/wsdl"},
                {"tnsaxis", "http://www.axis.com/2009/event/topics"}
        };
        namespacePrefixMap = new HashMap<>();
        for (String[] prefPair : prefixes) {
            // The namespace check runs first, so a repeated namespace is reported even under a new
            // prefix; a non-null result from put means the prefix was already taken. Both throw
            // Error, which catch blocks for Exception do not catch.
            if (namespacePrefixMap.values().contains(prefPair[1]))
                throw new Error("Duplicate namespace path: " + prefPair[1]);
            if (namespacePrefixMap.put(prefPair[0], prefPair[1]) != null)
                throw new Error("Duplicate namespace prefix: " + prefPair[0]);
        }
    }

    /**
     * Clears the header, fault, xml interceptor and namespace references; the throttle
     * interceptors and their queue remain until createServiceDependencies replaces them.
     */
    private void deleteServiceDependencies() {
        inboundHeaderInterceptor = null;
        outboundErrorHandlerInterceptor = null;
        outboundXmlHackInterceptor = null;
        namespacePrefixMap = null;
    }

    void addRootRedirectHandler(String onvifServerRoot, String webAppRoot) {
        try {

            // Annoyingly, we can't access the jetty server handler chain until cxf has started a server on the same port.
            // To get round this, we do most of the work needed to kick off our
            // first jetty server process, then retrieve our new jetty HTTP engine, inject our extra handler, then kick off the server process for real.

            EndpointInfo endpointInfo = new EndpointInfo();
            // The endpoint info only carries the root address, which is enough for CXF to choose
            // and create the HTTP destination.
            endpointInfo.setAddress(onvifServerRoot);

            Bus bus = BusFactory.getDefaultBus();
            // Sets the DataBinding property on the process-wide default bus, so the setting is
            // seen by everything else that uses that bus, not only by this encoder.
            bus.setProperty(DataBinding.class.getName(), MyJaxBDataBinding.class);

            DestinationFactoryManager dfm = bus.getExtension(DestinationFactoryManager.class);

            // The cast assumes an http address. A destination already registered for this path,
            // for example from an earlier start on the same port, is removed so a new one is
            // created here.
            HTTPTransportFactory df = (HTTPTransportFactory) dfm.getDestinationFactoryForUri(onvifServerRoot);
            if (df.getRegistry().getDestinationForPath(endpointInfo.getAddress()) != null) {
                df.getRegistry().removeDestination(endpointInfo.getAddress());
            }
            // Creating the destination is what gives access to the Jetty engine for the port; the
            // engine is kept for stopServices.
            JettyHTTPDestination destination = (JettyHTTPDestination) df.getDestination(endpointInfo, bus);
            jettyEngine = (JettyHTTPServerEngine) destination.getEngine();

            List<org.eclipse.jetty.server.Handler> handlers = jettyEngine.getHandlers();

            // An engine with no handler list gets an empty list installed first, so the redirect
            // handler is added to the list the engine actually holds.
            if (handlers == null) {
                jettyEngine.setHandlers(handlers = new ArrayList<org.eclipse.jetty.server.Handler>());
            }
            // Only the targets "" and "/" are redirected, to the web app URL. The handler never
            // marks the request handled, so every request still goes on to the other handlers.
            handlers.add(new AbstractHandler() {
                @Override
                public void handle(String target, Request baseRequest, HttpServletRequest request,
                        HttpServletResponse response) throws IOException, ServletException {
                    if ("".equals(target) || "/".equals(target)) {
                        response.sendRedirect(webAppRoot);
                    }
                }
            });
        } catch (Throwable t) {
            // Any failure, Errors included, is rethrown as a RuntimeException, so start stops
            // before a single service has been published.
            throw new RuntimeException("Error adding Root Handler", t);
        }
    }

    public void stopServices() {
        // cancel all subscriptions
        service.subs().cancelEventSubscriptions();

        // now stop the services
        for (Server server : new Server[]{deviceService, mediaService, deviceIoService, eventService, pullPointSubscriptionService, subscriptionManagerService,
                searchService, replayService, recordingService, media2Service}) {
            if (server != null) {
                try {
                    server.destroy();
                    server = null;

                } catch (Throwable t) {
                    LOG.error(t, "Error stopping service");
                }
            }
        }

        // Interceptor references are cleared only after every server is destroyed.
        deleteServiceDependencies();

        // following methods are the only way I can find of shutting down a server.
        // It is based on the assumption that only one server is running on the jetty server.
        if (jettyEngine != null) {
            // we need to add a dummy handler so that the server can still find the appropriate ContextHandlerCollection
            injectFakeHandler();
            // Shutdown runs after the fake handler is in place; the handler list is then emptied,
            // removing the root redirect handler, and the engine reference is dropped so a later
            // start captures an engine again.
            jettyEngine.shutdown();
            jettyEngine.setHandlers(new ArrayList<>());
            jettyEngine = null;
        }
    }

    /**
     * When we shutdown our services, the jetty server engine throws us an exception since it relies on the existence of a ContextHandlerCollection
     * to know which individual service to shutdown. We fix that by adding a dummy handler.
     */
    private void injectFakeHandler() {
        // Every ContextHandlerCollection directly inside the server's top-level handler collection
        // gets its contexts replaced by a single no-op handler, which is what the shutdown looks
        // for.
        HandlerCollection handlerCollection = jettyEngine != null && jettyEngine.getServer() != null ? (HandlerCollection)jettyEngine.getServer().getHandler() : new HandlerCollection();
        for (org.eclipse.jetty.server.Handler handler: handlerCollection.getHandlers()) {
            if (handler instanceof ContextHandlerCollection) {
                AbstractHandler fakeHandler = new AbstractHandler() {
                    @Override
                    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

                    }
                };
                ((ContextHandlerCollection) handler).setHandlers(new org.eclipse.jetty.server.Handler[]{fakeHandler});
            }
        }

    }

    public int[] getRtspOutputs() {
        // Returns the configured array itself, so callers share it with this encoder and
        // getDeviceConfig.
        return config.rtspOutputs;
    }

    public OnvifEncoderProfile getMappedProfile(HttpServletRequest request) {
        // Gives the same profile as getProfile for the request.
        return getProfile(request);
    }

    public OnvifEncoderProfile getProfile(HttpServletRequest request) {
        OnvifEncoderProfile profile = null;
        if (service.getRtspMultiDeviceMode() == Settings.RtspMultiDeviceMode.MULTI_DOMAIN) {
            // In multi domain mode, the first point of call is to validate that the domain name is actually something we recognise.
            // If it's not, we might as well stop trying really.
            Matcher matcher = service.getGroupPattern().matcher(request.getServerName());
            // find accepts a match anywhere in the server name, not only one covering the whole
            // name.
            if (matcher.find()) {
                profile = profiles.get(matcher.group(1));
            }
        }
        // Go the simple route.
        if (profile == null) {
            profile = profiles.get(request.getLocalAddr());
            if (profile == null) {
                // Any configured profile beats the dummy, so the warning below is only logged when
                // the map is empty.
                if (!profiles.isEmpty()) {
                    return profiles.values().iterator().next();
                }
                LOG.warn("Requested address %s / %s not configured...", request.getServerName(), request.getLocalAddr());
                profile = dummyProfile;
            }
        }
        return profile;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public String getDisplayName() {
        return config.displayName;
    }

    public String getIdentifier() {
        return config.identifier;
    }

    public int getOutputsPerIp() {
        return config.outputsPerIp;
    }

    public String getPublicIpAddress() {
        return service.getPublicIpAddress();
    }

    public String getPublicHost() {
        return service.getPublicHost();
    }

    public int getRtspPort() {
        return service.getRtspPort();
    }

    public String getHardware() {
        // Also used for the hardware scope in the discovery properties built by start.
        return Brand.getManagerName();
    }

    /**
     * @return a base local ListenAddress for this encoder, e.g. "http://localhost:6678/"
     */
    public String getListenBaseAddress() {
        // The owning logic builds the address from this encoder's HTTP port; services are
        // published at this address plus their name.
        return service.getListenBaseAddress(getHttpPort());
    }

    /**
     * @return combination of getPublicIpAddress() and httpPort for this encoder, e.g. "http://local.server.ip:6678/"
     */
    public String getPublicBaseAddress() {
        return service.getPublicBaseAddress(getHttpPort());
    }

    /**
     * @return combination of getPublicIpAddress() and httpPort for this encoder, e.g. "http://local.server.ip:6678/"
     */
    public String getPublicBaseAddress(OnvifEncoderProfile profile, HttpServletRequest request) {
        // The profile and request let the owning logic pick the host per request, unlike the
        // one-argument form.
        return service.getPublicBaseAddress(getHttpPort(), profile, request);
    }

    public String getRtspAddress(int rtspOutput, AudioEncoding audioEncoding, VideoEncoding videoEncoding, OnvifEncoderProfile profile, HttpServletRequest request) {
        String base = "rtsp://" +
                (service.getRtspMultiDeviceMode() == Settings.RtspMultiDeviceMode.MULTI_DOMAIN
                    ? request.getServerName()
                    : profile.getPublicIpAddress())
                        + ":" + service.getRtspPort() + "/output";
        if (audioEncoding == AudioEncoding.AAC) {
            base += ".a-aac";
        }
        if (videoEncoding == VideoEncoding.MPEG_4) {
            base += ".v-mpeg4";
        }
        return base + "/" + rtspOutput;
    }

    public String getRtspReplayAddress(int rtspOutput, OnvifEncoderProfile profile, HttpServletRequest request) {
        String base = "rtsp://" +
                (service.getRtspMultiDeviceMode() == Settings.RtspMultiDeviceMode.MULTI_DOMAIN
                    ? request.getServerName()
                    : profile.getPublicIpAddress())
                        + ":" + service.getRtspPort() + "/onvif-replay";
        return base + "/" + rtspOutput;
    }

    public String getRtspOperatorAddress(String user, AudioEncoding audioEncoding, VideoEncoding videoEncoding, OnvifEncoderProfile profile, HttpServletRequest request) {
        String base = "rtsp://" +
                (service.getRtspMultiDeviceMode() == Settings.RtspMultiDeviceMode.MULTI_DOMAIN
                    ? request.getServerName()
                    : profile.getPublicIpAddress())
                        + ":" + service.getRtspPort() + "/operator";
        if (audioEncoding == AudioEncoding.AAC) {
            base += ".a-aac";
        }
        if (videoEncoding == VideoEncoding.MPEG_4) {
            base += ".v-mpeg4";
        }
        return base + "/" + user;
    }

    public String getRtspDeviceAddress(String did, AudioEncoding audioEncoding, VideoEncoding videoEncoding, OnvifEncoderProfile profile, HttpServletRequest request) {
        String base = "rtsp://" +
                (service.getRtspMultiDeviceMode() == Settings.RtspMultiDeviceMode.MULTI_DOMAIN
                    ? request.getServerName()
                    : profile.getPublicIpAddress())
                        + ":" + service.getRtspPort() + "/devices";
        if (audioEncoding == AudioEncoding.AAC) {
            base += ".a-aac";
        }
        if (videoEncoding == VideoEncoding.MPEG_4) {
            base += ".v-mpeg4";
        }
        return base + "/" + did;
    }

    /**
     * getPublicBaseAddress() + serviceName
     */
    public String getPublicServicePath(String serviceName) {
        // The published service URL, which is also set as the endpoint's published URL in
        // startService.
        return getPublicBaseAddress() + serviceName;
    }

    /**
     * getPublicBaseAddress(profile, request) + serviceName
     */
    public String getPublicServicePath(String serviceName, OnvifEncoderProfile profile, HttpServletRequest request) {
        return getPublicBaseAddress(profile, request) + serviceName;
    }

    /**
     * starts a service.
     *
     * @param serviceName name of the service, appended to the listen base address
     * @param servicePortImpl the service implementation
     * @param endpointProperties optional endpoint properties
     */
    Server startService(String serviceName, Object servicePortImpl, Map<String, Object> endpointProperties) {
        // The listen address and the published address differ: the server binds to the first,
        // while getPublicServicePath gives the URL that the service reports to clients.
        final String serviceAddress = getListenBaseAddress() + serviceName;
        LOG.info("Encoder[%s].startService(%s) listening on %s", getIdentifier(), serviceName, serviceAddress);
        final long startTime = System.currentTimeMillis();

        // insert additional classes into context to handle incoming xml elements
        if (endpointProperties == null) {
            // A null map is replaced with a new one; a map passed by the caller is changed in
            // place by the two puts below.
            endpointProperties = new HashMap<String, Object>();
        }
        // The topic classes are added to the JAXB context so incoming xml holding them can be
        // bound; the namespace map stored next is null if createServiceDependencies has not run.
        endpointProperties.put("jaxb.additionalContextClasses", new Class[]{VideoSourceTopic.class, DeviceSourceTopic.class});
        endpointProperties.put("soap.env.ns.map", namespacePrefixMap);

        // create JAX-WS server factory
        JaxWsServerFactoryBean svrFactory = new JaxWsServerFactoryBean();
        // Each factory gets its own copy of the single shared handler list.
        svrFactory.addHandlers(getSharedHandlers());
        // The service class is taken from the implementation object's runtime class, and that one
        // object serves every call to the endpoint.
        svrFactory.setServiceClass(servicePortImpl.getClass());
        svrFactory.setServiceBean(servicePortImpl);

        svrFactory.setProperties(endpointProperties);
        svrFactory.setAddress(serviceAddress);
        // Clients see the public service path, which can differ from the listen address the server
        // binds to.
        svrFactory.setPublishedEndpointUrl(getPublicServicePath(serviceName));
        svrFactory.getServiceFactory().setPopulateFromClass(true);

        // create server
        final Server server = svrFactory.create();

        final Endpoint endpoint = server.getEndpoint();
        // In-interceptors are added in this order: header fix, optional skip-auth, optional WS
        // in-interceptor, then for media only the throttle; CXF still runs them by phase.
        endpoint.getInInterceptors().add(inboundHeaderInterceptor);

        if (service.getSkipAuthInInterceptor() != null) {
            // find any skip guid based and add it in
            endpoint.getInInterceptors().add(service.getSkipAuthInInterceptor());
        }

        if (service.getWsInInterceptor() != null) {
            endpoint.getInInterceptors().add(service.getWsInInterceptor());
        }
        // Fault rewriting sits on the fault chain only, and the xml rewrite on the normal out
        // chain only.
        endpoint.getOutFaultInterceptors().add(outboundErrorHandlerInterceptor);
        endpoint.getOutInterceptors().add(outboundXmlHackInterceptor);

        // The service throttle: only a limited number of requests are allowed through the interceptor
        // at any one time.  It is applied to the media service only.
        if (StringUtil.areEqual("device_media_service", serviceName)) {
            endpoint.getInInterceptors().add(throttledServiceIncomingInterceptor);
            endpoint.getOutInterceptors().add(throttledServiceOutgoingInterceptor);
            endpoint.getOutFaultInterceptors().add(throttledServiceOutgoingInterceptor);
        }

        if (service.getWsOutInterceptor() != null) {
            endpoint.getOutInterceptors().add(service.getWsOutInterceptor());
        }

        // useful debug stuff
        QName eName = endpoint.getEndpointInfo().getName();
        QName sName = endpoint.getEndpointInfo().getService().getName();

        LOG.info("Encoder[%s].startService %s / %s started in %sms", getIdentifier(), eName, sName, System.currentTimeMillis() - startTime);

        return server;
    }

    public List<MediaProfile> getMedia2Profiles(List<String> type) {
        return service.getMedia2Profiles(type);
    }


    public String getMedia2StreamUri(String protocol, String profileToken, OnvifEncoderProfile onvifEncoderProfile, HttpServletRequest request) {
        // Only the RTSP protocol and a token of the form prefix:hash, with at least two
        // colon-separated parts, are handled; every failed check returns null instead of throwing.
        if (!StringUtil.areEqual("RTSP", protocol)) {
            return null;
        }
        if (StringUtil.isEmpty(profileToken)) {
            return null;
        }
        String[] bits = profileToken.split(":");
        if (bits.length < 2) {
            return null;
        }
        if (bits[0].startsWith("operator-")) {
            // Checking the token is correct is probably a good idea.
            String name = bits[0].substring(9);
            if (StringUtil.isEmpty(name)) {
                return null;
            }
            PssUserOrGroup user = service.getLogic().userAndGroupLogic().findPssUser(name);
            if (user == null) {
                return null;
            }
            // The second token part must equal hashIdentifier of the user's id and username; with
            // "operator-op1:abc" the hash for op1 must be abc.
            String identifier = service.getLogic().onvifLogic().hashIdentifier(user.getId(), user.getUsername());
            if (!StringUtil.areEqual(identifier, bits[1])) {
                return null;
            }
            // Codecs come from the global RTSP settings, not from any single stream config.
            VideoEncoding vid = getVideoEncoding(service.getLogic().getSettings().getRtspVideoCodec());
            AudioEncoding aud = getAudioEncoding(service.getLogic().getSettings().getRtspAudioCodec());
            return getRtspOperatorAddress(name, aud, vid, onvifEncoderProfile, request);
        } else if (bits[0].startsWith("device-")) {
            // Checking the token is correct is probably a good idea.
            String serial = bits[0].substring(7);
            if (StringUtil.isEmpty(serial)) {
                return null;
            }
            List<DeviceController> devices = service.getLogic().deviceLogic().findControllersForSerial(serial);
            if (devices == null || devices.isEmpty()) {
                return null;
            }
            // Only the first controller found for the serial is checked against the hash.
            DeviceController device = devices.get(0);
            String identifier = service.getLogic().onvifLogic().hashIdentifier(device.getId(), device.getSerialNumber());
            if (!StringUtil.areEqual(identifier, bits[1])) {
                return null;
            }
            VideoEncoding vid = getVideoEncoding(service.getLogic().getSettings().getRtspVideoCodec());
            AudioEncoding aud = getAudioEncoding(service.getLogic().getSettings().getRtspAudioCodec());
            return getRtspDeviceAddress(serial, aud, vid, onvifEncoderProfile, request);
        } else {
            // unknown prefix, ignore
            return null;
        }
    }

    /**
     * Rewrites the first content-type value before the SOAP layer reads it, mapping malformed
     * action URIs listed below onto the forms the services accept.
     */
    private static class InboundHeaderInterceptor extends AbstractPhaseInterceptor<Message> {

        public InboundHeaderInterceptor() {
            super(Phase.RECEIVE);   // after TRANSPORT (we don't need SOAPTransport so let's only process the transport headers)
        }

        @Override
        public void handleMessage(Message message) throws Fault {
            /*
             <soap:Body>
                <tns1:GetAudioSourceConfigurations xmlns:tns1="http://www.onvif.org/ver10/media/wsdl"/>
            </soap:Body>

            NVT content type is:  "http://www.onvif.org/ver10/media/wsdlGetAudioSourceConfigurations/"
                       *should* be: "http://www.onvif.org/ver10/media/wsdl/GetAudioSourceConfigurations"

            NVC content type is:        "http://www.onvif.org/ver10/deviceIO/wsdl/GetVideoSources"
                       *should* be:     "http://www.onvif.org/ver10/deviceio/wsdl/GetVideoSources"

             */
            Map<String, List<String>> headers = (Map<String, List<String>>) message.get(Message.PROTOCOL_HEADERS);
            if (headers != null) {
                // Only the first value under the key "content-type" is examined and replaced.
                List<String> contentTypes = headers.get("content-type");
                if (contentTypes != null && contentTypes.size() > 0) {
                    String contentType = contentTypes.get(0);
                    if (contentType != null) {
                        // legalize deviceIO
                        String newContentType = contentType.replace("http://www.onvif.org/ver10/deviceIO", "http://www.onvif.org/ver10/deviceio");
                        newContentType = newContentType.replace("http://www.onvif.org/ver10/events/wsdl/GetEventProperties", "http://www.onvif.org/ver10/events/wsdl/EventPortType/GetEventPropertiesRequest");
                        newContentType = newContentType.replace("http://www.onvif.org/ver10/events/wsdl/PullMessages", "http://www.onvif.org/ver10/events/wsdl/PullPointSubscription/PullMessagesRequest");
                        newContentType = newContentType.replace("http://www.onvif.org/ver10/events/wsdl/SetSynchronizationPoint", "http://www.onvif.org/ver10/events/wsdl/PullPointSubscription/SetSynchronizationPointRequest");
                        newContentType = newContentType.replace("http://www.onvif.org/ver10/events/wsdl/CreatePullPointSubscription", "http://www.onvif.org/ver10/events/wsdl/EventPortType/CreatePullPointSubscriptionRequest");

                        newContentType = newContentType.replace("http://www.onvif.org/ver10/media/wsdlGetVideoSources/", "http://www.onvif.org/ver10/media/wsdl/GetVideoSources");
                        newContentType = newContentType.replace("http://www.onvif.org/ver10/media/wsdlGetProfile/", "http://www.onvif.org/ver10/media/wsdl/GetProfile");
                        newContentType = newContentType.replace("http://www.onvif.org/ver10/media/wsdlGetAudioSourceConfigurations/", "http://www.onvif.org/ver10/media/wsdl/GetAudioSourceConfigurations");
                        newContentType = newContentType.replace("http://www.onvif.org/ver10/media/wsdlGetVideoSourceConfigurationOptions/", "http://www.onvif.org/ver10/media/wsdl/GetVideoSourceConfigurationOptions");

                        // Headers and CONTENT_TYPE are only rewritten when a replacement changed
                        // something, and both are set so later interceptors see the same value.
                        if (!contentType.equals(newContentType)) {
                            // replace the header with the corrected one
                            LOG.info("Correcting incorrect soap header details: old='%s', new='%s'", contentType, newContentType);
                            contentTypes.set(0, newContentType);
                            headers.put("content-type", contentTypes);
                            message.put(Message.PROTOCOL_HEADERS, headers);
                            message.put(Message.CONTENT_TYPE, newContentType);
                        }
                    }
                }
            }
        }
    }

    /**
     * An interceptor that limits how many incoming requests are processed at the same time.
     * Note that this does not apply to other service calls, for instance descriptive calls,
     * though they could perhaps be limited in another way.
     */
    public class ThrottledServiceIncomingInterceptor extends AbstractPhaseInterceptor<Message> {

        /**
         * Same queue object as the outgoing interceptor holds; its capacity is the number of calls
         * allowed at once.
         */
        private final ArrayBlockingQueue<String> queue;

        public ThrottledServiceIncomingInterceptor(ArrayBlockingQueue<String> queue) {
            // PRE_INVOKE takes the slot right before the service method runs.
            super(Phase.PRE_INVOKE);
            this.queue = queue;
        }

        @Override
        public void handleMessage(Message message) throws Fault {
            // this blocks while the queue is full
            try {
                // put blocks this request thread while the queue holds as many entries as its
                // capacity. If the wait is interrupted, the error is logged and the call goes on
                // without an entry.
                queue.put("");
            } catch (InterruptedException e) {
                LOG.error(e, "Error while attempt to throttle service");
            }
        }
    }

    /*
     * This is associated with the ThrottledServiceIncomingInterceptor.  Since we rely on a queue with a fixed size, if we
     * don't remove elements here, then we will end up blocking the jetty thread forever
     * on inbound.
     */
    public class ThrottledServiceOutgoingInterceptor extends AbstractPhaseInterceptor<Message> {

        private final ArrayBlockingQueue<String> queue;

        public ThrottledServiceOutgoingInterceptor(ArrayBlockingQueue<String> queue) {
            // MARSHAL_ENDING frees the slot once the response or fault has been marshalled.
            super(Phase.MARSHAL_ENDING);
            this.queue = queue;
        }

        @Override
        public void handleMessage(Message message) throws Fault {
            // this will throw an exception if we call it on an empty queue
            try {
                // remove takes out one entry; on an empty queue it throws NoSuchElementException,
                // which is logged and ignored, so the count never drops below zero.
                queue.remove();
            } catch (NoSuchElementException e) {
                // We may have had more events issued than there are objects on the queue.
                LOG.warn("Service throttle attempted to remove extra.");
            }
        }
    }

    public class OutboundErrorHandlerInterceptor extends AbstractPhaseInterceptor<Message> {

        public OutboundErrorHandlerInterceptor() {
            // Runs before marshalling, so the changed status code and subcode reach the written
            // fault.
            super(Phase.POST_LOGICAL); // <-- after transformation but before marshaling
        }

        @Override
        public void handleMessage(Message message) throws Fault {
            // if exception then rewrite the fault
            if (message instanceof SoapMessage) {
                // Only SOAP messages whose content holds a SoapFault are touched, and each such
                // fault is logged with its cause's message when there is a cause; other faults
                // keep their code.
                Exception t = ((SoapMessage) message).getContent(Exception.class);
                if (t instanceof SoapFault) {
                    SoapFault fault = (SoapFault) t;

                    LOG.error("%s : %s", fault.getMessage(), (fault.getCause() != null ? fault.getCause().getMessage() : ""));
                    if (WSSecurityException.SECURITY_ERROR.equals(fault.getSubCode())) {
                        // report security errors as a 400 NotAuthorized fault
                        fault.setStatusCode(400);
                        fault.setSubCode(new QName("http://www.onvif.org/ver10/error", "NotAuthorized"));
                    }
                }
            }
        }
    }

    /**
     * The ONVIF specifications use inconsistent xml formats on service calls.
     * Since the JAXB specs are hard-coded with JAXB annotations we can't edit without clever work involving layers
     * of inheritance and annotations, the actual xml text of the outbound message is processed instead.
     */
    public class OutboundXmlHackInterceptor extends MessageChangeInterceptor {

        /**
         * Built on first use by transforms() and reused for every message after that.
         */
        private DumbXmlTransform[] transforms = null;

        public OutboundXmlHackInterceptor() {
            super();
        }

        @Override
        protected String changeOutboundMessage(String xml) {
            // The transform list is passed in, but doTransformMessage reads the list from
            // transforms() itself.
            return doTransformMessage(xml, transforms());
        }

        /**
         * changedXml carries the latest text into each transform, while xml is set to null and
         * only updated when a transform returns non-null text. The method therefore returns the
         * last non-null output, or null when every transform returned null.
         */
        private String doTransformMessage(String xml, DumbXmlTransform[] transforms) {
            String changedXml = xml;
            xml = null;
            for (DumbXmlTransform t : transforms()) {
                String tmp = t.apply(changedXml);
                if (tmp != null) {
                    changedXml = tmp;
                    xml = tmp;
                }
            }
            return xml;
        }

        private DumbXmlTransform[] transforms() {
            // Created once on the first call; later calls return the same array.
            if (transforms == null) {
                transforms = new DumbXmlTransform[]{
                        // note: these are case sensitive
                        DumbXmlTransform.replace("<SubscriptionReference>", "<tev:SubscriptionReference>"),
                        DumbXmlTransform.replace("</SubscriptionReference>", "</tev:SubscriptionReference>"),
                        DumbXmlTransform.replace("<TopicNamespaceLocation>", "<tev:TopicNamespaceLocation>"),
                        DumbXmlTransform.replace("</TopicNamespaceLocation>", "</tev:TopicNamespaceLocation>"),
                        DumbXmlTransform.replace("<MessageContentFilterDialect>", "<tev:MessageContentFilterDialect>"),
                        DumbXmlTransform.replace("</MessageContentFilterDialect>", "</tev:MessageContentFilterDialect>"),
                        DumbXmlTransform.replace("<MessageContentSchemaLocation>", "<tev:MessageContentSchemaLocation>"),
                        DumbXmlTransform.replace("</MessageContentSchemaLocation>", "</tev:MessageContentSchemaLocation>"),

                        // patterns
                        DumbXmlTransform.replacePattern("SOAP-ENV:Header", "(<\\/?)Action", "$1wsa:Action"),
                        DumbXmlTransform.replacePattern("tev:PullMessagesResponse", "(<\\/?)(CurrentTime|TerminationTime)", "$1tev:$2"),
                        DumbXmlTransform.replacePattern("tev:GetServiceCapabilitiesResponse", "(<\\/?)(Capabilities)", "$1tev:$2"),
                };
            }
            return transforms;
        }

        @Override
        protected String changeInboundMessage(String currentEnvelope) {
            // Inbound messages are not changed; every inbound call returns null.
            return null;
        }
    }

    /**
     * Fetch the handlers we need for our service calls. The shared handlers are created only once,
     * so no duplicated handlers are added.
     *
     * @return a copy of the shared handler list
     */
    private List<Handler> getSharedHandlers() {
        // Locks the static list so two encoders starting at once add the handler only once; the
        // one handler is built with five header QNames.
        synchronized(sharedHandlers) {
            // don't blindly add else we get more / duplicates
            if (sharedHandlers.isEmpty()) {
                sharedHandlers.add(new IgnoredMustUnderstandHeadersHandler(
                                new QName("http://www.w3.org/2005/08/addressing", "Action"),
                                new QName("http://www.w3.org/2005/08/addressing", "To"),
                                new QName("http://www.w3.org/2006/05/addressing/wsdl", "Action"),
                                new QName("http://www.w3.org/2006/05/addressing/wsdl", "To"),
                                new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security")
                ));
            }
        }
        // The copy is taken after the lock; the list only ever goes from empty to one entry.
        return new ArrayList<>(sharedHandlers);
    }

    /**
     * Fetch event subscription using info in the supplied context.
     */
    public OnvifEventSubscription getEventSubscription(WebServiceContext context) {
        // retrieve subscription id from the context
        MessageContext mc = context.getMessageContext();
        // The subscription id is read from the s query parameter that
        // registerPullPointEventSubscription puts on the reference URL.
        HttpServletRequest req = (HttpServletRequest) mc.getOrDefault(MessageContext.SERVLET_REQUEST, null);
        String sub = req.getParameter("s");
        if (StringUtil.isEmpty(sub)) {
            return null;
        }

        // A value that is not a UUID makes UUID.fromString throw IllegalArgumentException.
        UUID subUuid = UUID.fromString(sub);

        // find the subscription
        OnvifEventSubscription evSub = service.subs().getEventSubscription(subUuid);
        if (evSub == null) {
            // An unknown id, such as an expired one, yields null, the same as a missing parameter.
            LOG.info("getEventSubscription: no sub for uuid %s (perhaps expired?)", subUuid);
            return null;
        }
        return evSub;
    }

    /**
     * Register and give back a subscription reference for the supplied sub
     */
    public W3CEndpointReference registerPullPointEventSubscription(OnvifEventSubscription sub, OnvifEncoderProfile profile, HttpServletRequest request ) {
        String url = getPublicServicePath("pull_point_subscription_service", profile, request) + "?s=" + sub.uuid;

        LOG.info("registerPullPointEventSubscription(%s) - url=%s", sub.uuid, url);

        // Only the address is given; every other part of the reference is null.
        sub.setSubscriptionReference(
                Provider.provider().createW3CEndpointReference(url, null, null, null, null, null, null, null, null));

        // The reference is set before registering, so the registry receives a subscription that
        // already has it.
        service.subs().registerEventSubscription(sub);

        return sub.getSubscriptionReference();
    }

    public void streamingStateChanged(int cctvIndex, boolean streaming) {
        // send an event to show streaming status
        OnvifConfigDto.OnvifStreamConfigDto config = service.getRtspStreamConfig(cctvIndex);
        if (config == null) {
            return;
        }

        String identifier = config.identifier;
        // The event goes to the first profile, in configuration order, whose media profiles
        // include the stream's identifier; if none does, nothing is sent.
        for (OnvifEncoderProfile profile : profiles.values()) {
            if (profile.getMediaProfile(identifier) != null) {
                submitEvent(profile, OnvifEventSubscription.OnvifEvent.startStopRecordEvent(streaming, identifier), null);
                break;
            }
        }
    }

    /**
     * Called when a recording has been finalised and made available to clients.
     *
     * @param cctvIndex index of the media stream
     * @param startTimestamp event start
     * @param endTimestamp event end
     * @param initial true if this is the first initial, look-back response
     */
    public void recordingAvailable(int cctvIndex, Date startTimestamp, Date endTimestamp, OnvifEventSubscription sub, boolean initial) {
        // send an event to show recording availability
        OnvifConfigDto.OnvifStreamConfigDto config = service.getRtspStreamConfig(cctvIndex);
        // An unknown stream index returns without sending anything.
        if (config == null) {
            return;
        }

        String identifier = config.identifier;
        // Same profile choice as streamingStateChanged; the optional sub is passed on so an
        // initial event can go to that one subscription.
        for (OnvifEncoderProfile profile : profiles.values()) {
            if (profile.getMediaProfile(identifier) != null) {
                submitEvent(profile, OnvifEventSubscription.OnvifEvent.recordingAvailableEvent(identifier, startTimestamp, endTimestamp, initial), sub);
                break;
            }
        }
    }

    /**
     * Submits an event to the event subscriptions.
     *
     * @param event the event
     * @param sub optional (for initial) subscription to pull the event to.
     */
    public void submitEvent(OnvifEncoderProfile profile, OnvifEventSubscription.OnvifEvent event, OnvifEventSubscription sub) {
        // Delivery, and the meaning of a null sub, is left to the subscription registry.
        service.subs().submitEvent(event, profile, sub);
    }

    public String getRtspDisplayName(int rtspOutput) {
        return service.getRtspDisplayName(rtspOutput);
    }

    public String getRtspIdentifier(int rtspOutput) {
        return service.getRtspIdentifier(rtspOutput);
    }

    /**
     * Only MPEG4 maps to MPEG-4; every other codec is reported as H.264. The stream config for the
     * output must exist.
     */
    public VideoEncoding getVideoEncoding(int rtspOutput) {
        switch (service.getRtspStreamConfig(rtspOutput).videoCodec) {
            case MPEG4:
                return VideoEncoding.MPEG_4;
            default:
                return VideoEncoding.H_264;
        }
    }

    /**
     * Same mapping as the index form, applied to a codec taken from the settings.
     */
    public VideoEncoding getVideoEncoding(Settings.RtspVideoCodec codec) {
        switch (codec) {
            case MPEG4:
                return VideoEncoding.MPEG_4;
            default:
                return VideoEncoding.H_264;
        }
    }

    /**
     * Reads the stream config for the output, which must exist.
     */
    public int getAudioChannels(int rtspOutput) {
        return service.getRtspStreamConfig(rtspOutput).getAudioChannels();
    }

    /**
     * Only G711_ULAW maps to G.711; every other codec is reported as AAC. The stream config for
     * the output must exist.
     */
    public AudioEncoding getAudioEncoding(int rtspOutput) {
        switch (service.getRtspStreamConfig(rtspOutput).audioCodec) {
            case G711_ULAW:
                return AudioEncoding.G_711;
            default:
                return AudioEncoding.AAC;
        }
    }

    /**
     * Same mapping as the index form, applied to a codec taken from the settings.
     */
    public AudioEncoding getAudioEncoding(Settings.RtspAudioCodec codec) {
        switch (codec) {
            case G711_ULAW:
                return AudioEncoding.G_711;
            default:
                return AudioEncoding.AAC;
        }
    }

    public int getAudioSampleRate(int rtspOutput) {
        return service.getRtspStreamConfig(rtspOutput).getAudioSampleRate();
    }

    public int getAudioBitRate(int rtspOutput) {
        return service.getRtspStreamConfig(rtspOutput).getAudioBitRate();
    }

    public OnvifConfigDto.OnvifStreamConfigDto getDeviceConfig(String deviceId) {
        // Scans this encoder's outputs in order and returns the first stream config whose
        // identifier equals deviceId, or null. Inside the loop the local config shadows the field;
        // the output array was read from the field before that.
        for (int rtspOutput : config.rtspOutputs) {
            OnvifConfigDto.OnvifStreamConfigDto config = service.getRtspStreamConfig(rtspOutput);
            if (config.identifier.equals(deviceId)) {
                return config;
            }
        }
        return null;
    }

    public String getVideoSourceTokenForDid(String did) {
        // The first profile, in configuration order, that knows the device id supplies the token;
        // null if none does.
        for (OnvifEncoderProfile profile : profiles.values()) {
            String token = profile.getVideoSourceTokenForDid(did);
            if (token != null) {
                return token;
            }
        }
        return null;
    }

    public String getVideoSourceConfigTokenForDid(String did) {
        // The first profile, in configuration order, that knows the device id supplies the token;
        // null if none does.
        for (OnvifEncoderProfile profile : profiles.values()) {
            String token = profile.getVideoSourceConfigTokenForDid(did);
            if (token != null) {
                return token;
            }
        }
        return null;
    }

    /**
     * @param address incoming calling address
     * @return the "block" that we'll use for each encoder when assigning encoder profile device indices.
     */
    public int getBlock(String address) {
        // TODO: 'getBlock' should translate addresses
        return 0;
    }

    public String getMappedExternalIp(String address) {
        return service.getMappedExternalIp(address);
    }

    public String getMappedInternalIp(String address) {
        return service.getMappedInternalIp(address);
    }

    public Capabilities getReplayCapabilities() {
        // Replay supports forward playback only, over RTP/RTSP/TCP.
        Capabilities capabilities = new Capabilities();
        capabilities.setReversePlayback(false);
        capabilities.setRTPRTSPTCP(true);
        return capabilities;
    }

    public org.onvif.ver10.recording.wsdl.Capabilities getRecordingCapabilities() {
        org.onvif.ver10.recording.wsdl.Capabilities capabilities = new org.onvif.ver10.recording.wsdl.Capabilities();
        capabilities.setDynamicRecordings(false);
        capabilities.setDynamicTracks(false);
        capabilities.setMaxRate(700.0f);
        capabilities.setMaxRecordingJobs(0); // no recording jobs
        // Advertises as many recordings as outputs per IP, with fixed rate, no dynamic recordings
        // or tracks and no metadata.
        capabilities.setMaxRecordings(config.outputsPerIp);
        capabilities.setMetadataRecording(false);
        capabilities.setOptions(false);

        List<String> encodings = capabilities.getEncoding();
        // These four names match the codecs that getAudioEncoding and getVideoEncoding can return.
        encodings.add("G711");
        encodings.add("AAC");
        encodings.add("MPEG4");
        encodings.add("H264");
        return capabilities;
    }

    public org.onvif.ver10.search.wsdl.Capabilities getSearchCapabilities() {
        org.onvif.ver10.search.wsdl.Capabilities capabilities = new org.onvif.ver10.search.wsdl.Capabilities();
        // Neither metadata search nor general start events are advertised.
        capabilities.setMetadataSearch(false);
        capabilities.setGeneralStartEvents(false);
        return capabilities;
    }

    public org.onvif.ver10.deviceio.wsdl.Capabilities getDeviceIOCapabilities() {
        org.onvif.ver10.deviceio.wsdl.Capabilities capabilities = new org.onvif.ver10.deviceio.wsdl.Capabilities();
        // Video sources, audio sources and audio outputs each equal outputsPerIp; no video or
        // relay outputs are advertised.
        capabilities.setVideoSources(config.outputsPerIp);
        capabilities.setAudioSources(config.outputsPerIp);
        capabilities.setVideoOutputs(0);
        capabilities.setAudioOutputs(config.outputsPerIp);
        capabilities.setRelayOutputs(0);
        return capabilities;
    }

    public DeviceServiceCapabilities getDeviceCapabilities() {
        // A fixed capability set; nothing here depends on configuration or on the request.
        DeviceServiceCapabilities capabilities = new DeviceServiceCapabilities();

        // network capabilities
        NetworkCapabilities dcNetwork = new NetworkCapabilities();
        dcNetwork.setIPFilter(true);
        dcNetwork.setZeroConfiguration(true);
        dcNetwork.setIPVersion6(false);
        dcNetwork.setDynDNS(true);

        // system capabilities
        SystemCapabilities dcSystem = new SystemCapabilities();
        dcSystem.setDiscoveryResolve(true);
        dcSystem.setDiscoveryBye(true);
        dcSystem.setRemoteDiscovery(false);
        dcSystem.setSystemBackup(false);
        dcSystem.setSystemLogging(true);
        dcSystem.setFirmwareUpgrade(false);

        // security capabilities
        SecurityCapabilities dcSecurity = new SecurityCapabilities();
        dcSecurity.setTLS11(false);
        dcSecurity.setTLS12(false);
        dcSecurity.setOnboardKeyGeneration(true);
        dcSecurity.setAccessPolicyConfig(true);
        dcSecurity.setX509Token(false);
        dcSecurity.setSAMLToken(false);
        dcSecurity.setKerberosToken(false);
        dcSecurity.setRELToken(false);

        // The three groups are only attached at the end; none of the other fields of the
        // capabilities object are set here.
        capabilities.setNetwork(dcNetwork);
        capabilities.setSecurity(dcSecurity);
        capabilities.setSystem(dcSystem);

        return capabilities;
    }

    public org.onvif.ver10.media.wsdl.Capabilities getMediaCapabilities() {
        // Streaming over RTP/TCP and RTP/RTSP/TCP without non-aggregate control; the profile limit
        // equals outputsPerIp.
        org.onvif.ver10.media.wsdl.Capabilities capabilities = new org.onvif.ver10.media.wsdl.Capabilities();
        StreamingCapabilities streamingCapabilities = new StreamingCapabilities();
        streamingCapabilities.setRTPTCP(true);
        streamingCapabilities.setRTPRTSPTCP(true);
        streamingCapabilities.setNonAggregateControl(false);
        org.onvif.ver10.media.wsdl.ProfileCapabilities profileCapabilities = new org.onvif.ver10.media.wsdl.ProfileCapabilities();
        profileCapabilities.setMaximumNumberOfProfiles(config.outputsPerIp);

        capabilities.setStreamingCapabilities(streamingCapabilities);
        capabilities.setProfileCapabilities(profileCapabilities);
        return capabilities;
    }

    public org.onvif.ver10.events.wsdl.Capabilities getEventCapabilities() {
        org.onvif.ver10.events.wsdl.Capabilities capabilities = new org.onvif.ver10.events.wsdl.Capabilities();
        // Subscription policy and pull points are advertised; pausable subscription managers are
        // not.
        capabilities.setWSSubscriptionPolicySupport(true);
        capabilities.setWSPullPointSupport(true);
        capabilities.setWSPausableSubscriptionManagerInterfaceSupport(false);
        return capabilities;
    }

    public Capabilities2 getMedia2Capabilities() {
        // Mirrors the media capabilities with RTSP streaming on and the profile limit equal to
        // outputsPerIp.
        Capabilities2 capabilities = new Capabilities2();
        org.onvif.ver20.media.wsdl.StreamingCapabilities streamingCapabilities = new org.onvif.ver20.media.wsdl.StreamingCapabilities();
        streamingCapabilities.setRTSPStreaming(true);
        streamingCapabilities.setRTPRTSPTCP(true);
        streamingCapabilities.setNonAggregateControl(false);
        org.onvif.ver20.media.wsdl.ProfileCapabilities profileCapabilities = new org.onvif.ver20.media.wsdl.ProfileCapabilities();
        profileCapabilities.setMaximumNumberOfProfiles(config.outputsPerIp);

        capabilities.setStreamingCapabilities(streamingCapabilities);
        capabilities.setProfileCapabilities(profileCapabilities);
        return capabilities;
    }

    public boolean backChannelSupportEnabled() {
        // Delegates to the owning logic, which decides whether back-channel support is on.
        return service.backChannelSupportEnabled();
    }

}
