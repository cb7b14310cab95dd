/*
 * Starts the ONVIF services inside the test JVM through OnvifLogic and calls them over SOAP 1.2 as
 * a client would. publish mocks every setting the services read, constructs OnvifLogic, waits for
 * its start-up thread and only then fixes the base URL. Each test builds a proxy with client,
 * optionally carrying a WS-Security UsernameToken, and calls one service. The mocked values flow
 * straight into the answers: two outputs per IP give four profiles, and the RTSP port and codecs
 * make up the stream URI. stop shuts the services down and clears the test licence features.
 */
package com.albenex.pss.onvif.nvt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.device.stream.LiveStreamManager;
import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.logic.onvif.OnvifLogic;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.VdsSettings;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.monitor.AppMonitor;

import jakarta.xml.ws.Holder;
import jakarta.xml.ws.WebServiceException;
import jakarta.xml.ws.soap.SOAPBinding;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.security.auth.callback.CallbackHandler;

import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.jaxws.spi.ProviderImpl;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transport.http.HTTPException;
import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;
import org.apache.wss4j.common.ConfigurationConstants;
import org.apache.wss4j.common.ext.WSPasswordCallback;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.oasis_open.docs.wsn.b_2.Renew;
import org.oasis_open.docs.wsn.b_2.RenewResponse;
import org.oasis_open.docs.wsn.b_2.Unsubscribe;
import org.onvif.ver10.device.wsdl.Device;
import org.onvif.ver10.events.wsdl.CreatePullPointSubscription;
import org.onvif.ver10.events.wsdl.CreatePullPointSubscriptionResponse;
import org.onvif.ver10.events.wsdl.EventPortType;
import org.onvif.ver10.events.wsdl.ObjectFactory;
import org.onvif.ver10.events.wsdl.PullMessages;
import org.onvif.ver10.events.wsdl.PullPointSubscription;
import org.onvif.ver10.media.wsdl.Media;
import org.onvif.ver10.schema.Profile;
import org.onvif.ver10.schema.StreamSetup;
import org.onvif.ver10.schema.StreamType;
import org.onvif.ver10.schema.Transport;
import org.onvif.ver10.schema.TransportProtocol;
import org.onvif.ver10.schema.VideoEncoding;

/**
 * Publishes the ONVIF services the way the server does (OnvifLogic on a database core node, with
 * BASIC RTSP authentication) on a loopback port, and calls them with CXF client proxies built from
 * the service interfaces. Logic and its settings are mocks holding the server's values.
 */
class OnvifServicesTest {

    /**
     * Shared by all tests and shut down in stop.
     */
    private static OnvifLogic onvif;
    /**
     * Root URL of the services, ending in /onvif/; it is set only after start-up has finished.
     */
    private static String base;

    @BeforeAll
    static void publish() throws Exception {
        // Turns on the licence features for tests; stop clears them again.
        PssOptionalFeature.setUnitTestFeatures();
        int port;
        // Binding port 0 lets the OS choose a free port, and the socket is closed so the services
        // can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        InitSettings init = mock(InitSettings.class);
        when(init.getOnvifPort()).thenReturn(port);
        when(init.getOnvifPublicIp()).thenReturn("127.0.0.1");
        // Two RTSP outputs per IP, which yields the two Output tokens the profile test expects.
        when(init.getRtspOutputsPerIp()).thenReturn(2);
        when(init.getRtspGroupRegex()).thenReturn("(.*)");
        when(init.getOnvifMediaPortMaxRequests()).thenReturn(8);
        when(init.getOnvifUseEndpointProperties()).thenReturn(true);
        when(init.getOnvifUseMedia2()).thenReturn(true);

        SettingsController settings = mock(SettingsController.class);
        when(settings.isRtspServerEnabledAndLicensed()).thenReturn(true);
        // BASIC RTSP authentication with a configured user and password; the clients below send
        // the same password in their tokens to the SOAP services.
        when(settings.getRtspAuthMode()).thenReturn(Settings.RtspAuthMode.BASIC);
        when(settings.getRtspServerUser()).thenReturn("admin");
        when(settings.getRtspServerPass()).thenReturn("secret");
        // Port 8554 and the MPEG4 and AAC codecs reappear in the RTSP URI checked by
        // aStreamSetupAsClientsSendItGetsTheRtspUri, and MPEG4 also sets the profiles' video
        // encoding.
        when(settings.getRtspPort()).thenReturn(8554);
        when(settings.getRtspMultiDeviceMode()).thenReturn(Settings.RtspMultiDeviceMode.OFF);
        when(settings.getRtspVideoCodec()).thenReturn(Settings.RtspVideoCodec.MPEG4);
        when(settings.getRtspAudioCodec()).thenReturn(Settings.RtspAudioCodec.AAC);
        when(settings.getRtspChannelAssignmentMode()).thenReturn(Settings.RtspChannelAssignmentMode.ASSIGNED_OPERATOR);
        when(settings.serverWebPublicHostIfAny()).thenReturn("127.0.0.1");
        when(settings.getRtspOutputs()).thenReturn(List.of());
        when(settings.getRtspOutputIps()).thenReturn(List.of());
        // The listen and public addresses both point at loopback and are returned for whatever
        // function the web server config is asked about.
        ListenAddressConfig listen = ListenAddressConfig.create();
        listen.host = "127.0.0.1";
        PublicAddressConfig web = PublicAddressConfig.create();
        web.url = "http://127.0.0.1/";
        WebServerConfig webServer = mock(WebServerConfig.class);
        VdsSettings vds = mock(VdsSettings.class);
        when(settings.vdsSettings()).thenReturn(vds);
        when(vds.getWebServerConfig()).thenReturn(webServer);
        when(webServer.getDefaultListenAddressForFunction(any())).thenReturn(listen);
        when(webServer.getWebPublicAddressOrFallback()).thenReturn(web);

        // plain mocks only: the services start on another thread while this one goes on
        Logic logic = mock(Logic.class);
        GridLogic grid = mock(GridLogic.class);
        // Reports this node as a database core node, the case in which the server publishes the
        // services.
        when(grid.isDbCore()).thenReturn(true);
        when(logic.gridLogic()).thenReturn(grid);
        DeviceLogic devices = mock(DeviceLogic.class);
        when(devices.getLiveStreamManager()).thenReturn(mock(LiveStreamManager.class));
        when(logic.deviceLogic()).thenReturn(devices);
        when(logic.getAppMonitor()).thenReturn(mock(AppMonitor.class));
        when(logic.getSettings()).thenReturn(settings);
        when(logic.getInitSettings()).thenReturn(init);

        onvif = new OnvifLogic(logic, null);
        // the services start on the "Onvif-update" thread
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("Onvif-update".equals(t.getName())) {
                t.join(120_000);
            }
        }
        base = "http://127.0.0.1:" + port + "/onvif/";
    }

    @AfterAll
    static void stop() {
        if (onvif != null) {
            onvif.shutdown();
        }
        PssOptionalFeature.clearUnitTestFeatures();
    }

    private static <T> T client(Class<T> type, String address, String password) {
        // Defaults to a digest password, the only form the refusal test shows being accepted.
        return client(type, address, password, "PasswordDigest");
    }

    private static <T> T client(Class<T> type, String address, String password, String passwordType) {
        JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
        factory.setServiceClass(type);
        factory.setAddress(address);
        // ONVIF services use SOAP 1.2, so the proxy must send SOAP 1.2 envelopes.
        factory.setBindingId(SOAPBinding.SOAP12HTTP_BINDING);
        T port = type.cast(factory.create());
        // A null password sends no WS-Security header at all, which the refusal test uses for an
        // unauthenticated call.
        if (password != null) {
            Map<String, Object> props = new HashMap<>();
            // Adds a UsernameToken for user admin with the given password type; the callback hands
            // WSS4J the password when the token is built.
            props.put(ConfigurationConstants.ACTION, ConfigurationConstants.USERNAME_TOKEN);
            props.put(ConfigurationConstants.USER, "admin");
            props.put(ConfigurationConstants.PASSWORD_TYPE, passwordType);
            props.put(ConfigurationConstants.PW_CALLBACK_REF,
                    (CallbackHandler) callbacks -> ((WSPasswordCallback) callbacks[0]).setPassword(password));
            ClientProxy.getClient(port).getOutInterceptors().add(new WSS4JOutInterceptor(props));
        }
        return port;
    }

    private static void getDeviceInformation(Device device, Holder<String> manufacturer, Holder<String> model) {
        // GetDeviceInformation returns five values (manufacturer, model, firmware version, serial
        // number and hardware id); only the first two are kept.
        device.getDeviceInformation(manufacturer, model, new Holder<>(), new Holder<>(), new Holder<>());
    }

    @Test
    void deviceInformationAndProfilesAnswerWithTheServersValues() {
        Holder<String> manufacturer = new Holder<>();
        Holder<String> model = new Holder<>();
        getDeviceInformation(client(Device.class, base + "device_service", "secret"), manufacturer, model);
        // The expected manufacturer and model come from Brand, not from the mocks.
        assertEquals(Brand.getCompanyShort(), manufacturer.value);
        assertEquals(Brand.getManagerName(), model.value);

        // two outputs per IP, each with a live and a replay profile, in the configured codec
        List<Profile> profiles = client(Media.class, base + "device_media_service", "secret").getProfiles();
        // Outputs are numbered from 001, and each live profile is followed by its replay profile
        // with the suffix -r.
        assertEquals(List.of("Output-001", "Output-001-r", "Output-002", "Output-002-r"),
                profiles.stream().map(Profile::getToken).collect(Collectors.toList()));
        assertEquals(VideoEncoding.MPEG_4, profiles.get(0).getVideoEncoderConfiguration().getEncoding());
    }

    @Test
    void aStreamSetupAsClientsSendItGetsTheRtspUri() {
        StreamSetup setup = new StreamSetup();
        setup.setStream(StreamType.RTP_UNICAST);
        Transport transport = new Transport();
        transport.setProtocol(TransportProtocol.RTSP);
        setup.setTransport(transport);
        assertEquals("rtsp://127.0.0.1:8554/output.a-aac.v-mpeg4/1",
                client(Media.class, base + "device_media_service", "secret").getStreamUri(setup, "Output-001").getUri());
    }

    @Test
    void requestsWithoutValidCredentialsAreRefusedExceptTheClockQuery() {
        // the right password in plain text is refused too: tokens must carry a digest
        for (Device device : List.of(client(Device.class, base + "device_service", "wrong"),
                client(Device.class, base + "device_service", null),
                client(Device.class, base + "device_service", "secret", "PasswordText"))) {
            WebServiceException refused = assertThrows(WebServiceException.class,
                    () -> getDeviceInformation(device, new Holder<>(), new Holder<>()));
            // the security fault goes out as HTTP 400 (ter:NotAuthorized), not as a 500 fault
            assertEquals(400, ((HTTPException) refused.getCause()).getResponseCode());
        }
        // clients read the device clock before they can build a password digest
        assertNotNull(client(Device.class, base + "device_service", null).getSystemDateAndTime().getUTCDateTime());
    }

    @Test
    void aPullPointSubscriptionIsCreatedAndRenewed() throws Exception {
        CreatePullPointSubscription request = new CreatePullPointSubscription();
        // PT10S is an ISO 8601 duration of 10 seconds from now.
        request.setInitialTerminationTime(new ObjectFactory().createCreatePullPointSubscriptionInitialTerminationTime("PT10S"));
        CreatePullPointSubscriptionResponse created = client(EventPortType.class, base + "device_event_service", "secret")
                .createPullPointSubscription(request);
        // Converts the W3C endpoint reference into CXF's internal form to read its address string.
        String address = ProviderImpl.convertToInternal(created.getSubscriptionReference()).getAddress().getValue();
        // Each subscription gets its own address: the pull point service with an s query
        // parameter.
        assertTrue(address.startsWith(base + "pull_point_subscription_service?s="), address);

        PullPointSubscription subscription = client(PullPointSubscription.class, address, "secret");
        Renew renew = new Renew();
        // 60 s against the initial 10 s, so the new termination time must fall after the one first
        // granted.
        renew.setTerminationTime("PT60S");
        RenewResponse renewed = subscription.renew(renew);
        assertNotNull(renewed);
        assertTrue(renewed.getTerminationTime().compare(created.getTerminationTime()) > 0);

        // an address that names no subscription is not renewed
        PullPointSubscription unknown = client(PullPointSubscription.class,
                base + "pull_point_subscription_service?s=" + UUID.randomUUID(), "secret");
        assertThrows(WebServiceException.class, () -> unknown.renew(renew));
    }

    @Test
    void aPullAfterUnsubscribingIsAnsweredAtOnce() throws Exception {
        CreatePullPointSubscription request = new CreatePullPointSubscription();
        request.setInitialTerminationTime(new ObjectFactory().createCreatePullPointSubscriptionInitialTerminationTime("PT10S"));
        CreatePullPointSubscriptionResponse created = client(EventPortType.class, base + "device_event_service", "secret")
                .createPullPointSubscription(request);
        PullPointSubscription subscription = client(PullPointSubscription.class,
                ProviderImpl.convertToInternal(created.getSubscriptionReference()).getAddress().getValue(), "secret");
        // Removes the subscription; the pull below still goes to the same address.
        subscription.unsubscribe(new Unsubscribe());

        // the subscription can no longer be renewed, so the pull is answered at once
        ((HTTPConduit) ClientProxy.getClient(subscription).getConduit()).getClient().setReceiveTimeout(15_000);
        assertNotNull(subscription.pullMessages(new PullMessages()));
    }
}
