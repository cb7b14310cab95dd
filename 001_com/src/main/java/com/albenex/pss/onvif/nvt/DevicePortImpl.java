/*
 * Serves the ONVIF device-management SOAP operations for the encoder that OnvifLogic resolves from
 * each incoming request. Most operations only log the call, prefixed with the caller's agent, and
 * then return null, an empty string or nothing. Operations that answer with data build ONVIF
 * schema objects from the encoder, the per-request encoder profile, the JVM clock and the host's
 * network interfaces. The one piece of state that writes and reads share lives in the profile:
 * setScopes stores configurable scopes, and getScopes lists them after the fixed ones.
 * getCapabilities and getServices build every service address by appending a fixed path suffix to
 * a public base address, and clients use those addresses to reach the other services.
 */
package com.albenex.pss.onvif.nvt;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.logic.onvif.OnvifLogic;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.NetworkUtil;

import jakarta.annotation.Resource;
import jakarta.jws.WebService;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.ws.BindingType;
import jakarta.xml.ws.Holder;
import jakarta.xml.ws.WebServiceContext;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import org.onvif.ver10.device.wsdl.Device;
import org.onvif.ver10.device.wsdl.DeviceServiceCapabilities;
import org.onvif.ver10.device.wsdl.GetDot11Capabilities;
import org.onvif.ver10.device.wsdl.GetDot11CapabilitiesResponse;
import org.onvif.ver10.device.wsdl.GetEndpointReference;
import org.onvif.ver10.device.wsdl.GetEndpointReferenceResponse;
import org.onvif.ver10.device.wsdl.GetSystemUrisResponse;
import org.onvif.ver10.device.wsdl.ObjectFactory;
import org.onvif.ver10.device.wsdl.Service;
import org.onvif.ver10.device.wsdl.StorageConfiguration;
import org.onvif.ver10.device.wsdl.StorageConfigurationData;
import org.onvif.ver10.schema.AttachmentData;
import org.onvif.ver10.schema.BackupFile;
import org.onvif.ver10.schema.BinaryData;
import org.onvif.ver10.schema.Capabilities;
import org.onvif.ver10.schema.CapabilitiesExtension;
import org.onvif.ver10.schema.CapabilityCategory;
import org.onvif.ver10.schema.Certificate;
import org.onvif.ver10.schema.CertificateInformation;
import org.onvif.ver10.schema.CertificateStatus;
import org.onvif.ver10.schema.CertificateWithPrivateKey;
import org.onvif.ver10.schema.DNSInformation;
import org.onvif.ver10.schema.Date;
import org.onvif.ver10.schema.DateTime;
import org.onvif.ver10.schema.DeviceCapabilities;
import org.onvif.ver10.schema.DeviceIOCapabilities;
import org.onvif.ver10.schema.DiscoveryMode;
import org.onvif.ver10.schema.Dot11AvailableNetworks;
import org.onvif.ver10.schema.Dot11Status;
import org.onvif.ver10.schema.Dot1XConfiguration;
import org.onvif.ver10.schema.DynamicDNSInformation;
import org.onvif.ver10.schema.DynamicDNSType;
import org.onvif.ver10.schema.EventCapabilities;
import org.onvif.ver10.schema.FactoryDefaultType;
import org.onvif.ver10.schema.HostnameInformation;
import org.onvif.ver10.schema.IOCapabilities;
import org.onvif.ver10.schema.IPAddress;
import org.onvif.ver10.schema.IPAddressFilter;
import org.onvif.ver10.schema.IPv4Configuration;
import org.onvif.ver10.schema.IPv4NetworkInterface;
import org.onvif.ver10.schema.LocationEntity;
import org.onvif.ver10.schema.MediaCapabilities;
import org.onvif.ver10.schema.MediaCapabilitiesExtension;
import org.onvif.ver10.schema.NTPInformation;
import org.onvif.ver10.schema.NetworkCapabilities;
import org.onvif.ver10.schema.NetworkGateway;
import org.onvif.ver10.schema.NetworkHost;
import org.onvif.ver10.schema.NetworkInterface;
import org.onvif.ver10.schema.NetworkInterfaceInfo;
import org.onvif.ver10.schema.NetworkInterfaceSetConfiguration;
import org.onvif.ver10.schema.NetworkProtocol;
import org.onvif.ver10.schema.NetworkProtocolType;
import org.onvif.ver10.schema.NetworkZeroConfiguration;
import org.onvif.ver10.schema.OnvifVersion;
import org.onvif.ver10.schema.PrefixedIPv4Address;
import org.onvif.ver10.schema.ProfileCapabilities;
import org.onvif.ver10.schema.RealTimeStreamingCapabilities;
import org.onvif.ver10.schema.RecordingCapabilities;
import org.onvif.ver10.schema.RelayLogicalState;
import org.onvif.ver10.schema.RelayOutput;
import org.onvif.ver10.schema.RelayOutputSettings;
import org.onvif.ver10.schema.RemoteUser;
import org.onvif.ver10.schema.ReplayCapabilities;
import org.onvif.ver10.schema.Scope;
import org.onvif.ver10.schema.ScopeDefinition;
import org.onvif.ver10.schema.SearchCapabilities;
import org.onvif.ver10.schema.SecurityCapabilities;
import org.onvif.ver10.schema.SetDateTimeType;
import org.onvif.ver10.schema.SupportInformation;
import org.onvif.ver10.schema.SystemCapabilities;
import org.onvif.ver10.schema.SystemDateTime;
import org.onvif.ver10.schema.SystemLog;
import org.onvif.ver10.schema.SystemLogType;
import org.onvif.ver10.schema.SystemLogUriList;
import org.onvif.ver10.schema.Time;
import org.onvif.ver10.schema.TimeZone;
import org.onvif.ver10.schema.User;

/**
 * Publishes this class as the DevicePort of DeviceService, described by the device-management WSDL
 * on the classpath. The BindingType value selects SOAP 1.2 over HTTP, so requests, responses and
 * faults use SOAP 1.2 envelopes.
 */
@WebService(serviceName = "DeviceService", portName = "DevicePort", targetNamespace = "http://www.onvif.org/ver10/device/wsdl", wsdlLocation = "wsdl/ver10/device/wsdl/devicemgmt.wsdl", endpointInterface = "org.onvif.ver10.device.wsdl.Device")
@BindingType(value = "http://www.w3.org/2003/05/soap/bindings/HTTP/")
public class DevicePortImpl implements Device {
    /**
     * One logger shared by all instances. Every operation writes to it through logMethod.
     */
    private static final Log LOG = Log.makeLog().suppressDups();
    /**
     * The categories answered when the client sends no filter or an empty one, and the set that
     * replaces ALL in a filter. getCapabilities only reads this shared static set or copies it and
     * never modifies it in place, so repeated calls always start from the same three categories.
     */
    private static final EnumSet<CapabilityCategory> SUPPORTED_CAPABILITY_CATEGORIES = EnumSet.of(
            CapabilityCategory.DEVICE,
            CapabilityCategory.EVENTS, CapabilityCategory.MEDIA);

    /**
     * Injected by the JAX-WS runtime. It gives access to the current call, so the servlet request,
     * the agent and the encoder are read through it on every operation rather than stored.
     */
    @Resource
    WebServiceContext context;

    /**
     * Supplies the encoder, the per-request profile, the public host and base addresses. Every
     * operation that builds data dereferences it.
     */
    private final OnvifLogic service;

    /**
     * No-argument form for the container. It leaves service null, so only an instance built with
     * the other constructor can answer the data-building operations.
     */
    public DevicePortImpl() {
        this(null);
    }

    /**
     * Resolves the HTTP servlet request behind the current SOAP call from the injected context.
     * The profile lookup and the base-address lookups use it to tell which interface and address
     * the client reached.
     */
    private HttpServletRequest getRequest() {
        return OnvifLogic.getRequest(context);
    }

    /**
     * Holds the OnvifLogic for the life of the endpoint instance. Nothing else in this class is
     * set at construction.
     */
    public DevicePortImpl(OnvifLogic service) {
        this.service = service;
    }

    /**
     * Resolves the profile for the current request each time it is called. Nothing is cached here,
     * so two calls arriving on different requests can get different profiles, and with them
     * different scopes, MACs and addresses.
     */
    private OnvifEncoderProfile encoderProfile() {
        return service.getEncoderProfile(getRequest());
    }

    /**
     * Builds the log line as "[agent]." followed by msg and passes args to LOG.info alongside it,
     * so the %s markers in msg line up with args. For example, logMethod("setScopes(%s)", list)
     * logs under "[agent].setScopes(%s)" with the list as its argument.
     */
    private void logMethod(String msg, Object... args) {
        LOG.info("[" + OnvifLogic.getAgent(context) + "]." + msg, args);
    }

    /**
     * The JAX-WS mapping returns the response's several parts through Holder out-parameters, and
     * the response is built from their values after this method returns.
     */
    @Override
    public void startFirmwareUpgrade(Holder<String> uploadUri, Holder<Duration> uploadDelay,
            Holder<Duration> expectedDownTime) {
        logMethod("startFirmwareUpgrade");

        // Answers with an empty upload URI and no delay or expected downtime. No upload location
        // is created.
        uploadUri.value = "";
        uploadDelay.value = null;
        expectedDownTime.value = null;
    }

    @Override
    public NetworkZeroConfiguration getZeroConfiguration() {
        logMethod("getZeroConfiguration");
        return null;
    }

    @Override
    public void deleteGeoLocation(List<LocationEntity> location) {
        logMethod("deleteGeoLocation");
    }

    /**
     * Always reports client certificate mode as off. setClientCertificateMode only logs, so
     * nothing can change this answer.
     */
    @Override
    public boolean getClientCertificateMode() {
        logMethod("getClientCertificateMode");
        return false;
    }

    @Override
    public void setClientCertificateMode(boolean enabled) {
        logMethod("setClientCertificateMode");
    }

    @Override
    public void setRemoteDiscoveryMode(DiscoveryMode remoteDiscoveryMode) {
        logMethod("setRemoteDiscoveryMode");
    }

    /**
     * Only logs the users. getUsers keeps returning null whatever is sent here.
     */
    @Override
    public void createUsers(List<User> user) {
        logMethod("createUsers(%s)", user);
    }

    @Override
    public NTPInformation getNTP() {
        logMethod("getNTP");
        return null;
    }

    @Override
    public void loadCertificateWithPrivateKey(List<CertificateWithPrivateKey> certificateWithPrivateKey) {
        logMethod("loadCertificateWithPrivateKey(%s)", certificateWithPrivateKey);
    }

    @Override
    public void setUser(List<User> user) {
        logMethod("setUser(%s)", user);
    }

    /**
     * The only write operation here that changes state. It hands the client's list to the current
     * request's profile, and getScopes later reads it back as the CONFIGURABLE entries.
     */
    @Override
    public void setScopes(List<String> scopes) {
        logMethod("setScopes(%s)", scopes);
        // The scopes land on whichever profile matches this request. A later request that resolves
        // to another profile will not see them.
        OnvifEncoderProfile profile = encoderProfile();
        profile.setConfigurableScopes(scopes);
    }

    @Override
    public NetworkGateway getNetworkDefaultGateway() {
        logMethod("getNetworkDefaultGateway");
        return null;
    }

    /**
     * Reports the JVM's current time twice, once in its default zone and once in UTC, together
     * with a UTC-offset time zone string and the daylight-saving flag for that zone. It always
     * claims NTP as the time source, because setSystemDateAndTime only logs.
     */
    @Override
    public SystemDateTime getSystemDateAndTime() {
        logMethod("getSystemDateAndTime");
        SystemDateTime _return = new SystemDateTime();
        // Uses the JVM default zone. The local fields and the offset below both come from this one
        // reading, so they refer to the same instant.
        ZonedDateTime now = ZonedDateTime.now();
        // Shifts the same instant into UTC without changing it. For example, 14:30 at offset
        // +02:00 becomes 12:30 in UTC.
        ZonedDateTime utc = now.toOffsetDateTime().atZoneSameInstant(ZoneId.of("UTC"));
        DateTime localOnvifDateTime = getOnvifDateTime(now);
        DateTime utcOnvifDateTime = getOnvifDateTime(utc);

        // ZoneOffset prints UTC as "Z" rather than "+00:00". It is normalized so that the TZ
        // string always has the "UTC±hh:mm" shape.
        String offset = now.getOffset().toString();
        if (offset.equals("Z")) {
            offset = "+00:00";
        }

        TimeZone onvifTimeZone = new TimeZone();
        // For example, a +01:00 offset gives "UTC+01:00", and a UTC default zone gives
        // "UTC+00:00".
        onvifTimeZone.setTZ(String.format("UTC%s", offset));

        _return.setDateTimeType(SetDateTimeType.NTP);
        // Asks the zone's rules whether daylight saving is in force at this instant. A
        // fixed-offset zone such as UTC always yields false.
        _return.setDaylightSavings(now.getZone().getRules().isDaylightSavings(now.toInstant()));
        _return.setLocalDateTime(localOnvifDateTime);
        _return.setTimeZone(onvifTimeZone);
        _return.setUTCDateTime(utcOnvifDateTime);

        return _return;
    }

    /**
     * Copies the calendar fields of any Temporal that supports day, month, year, hour, minute and
     * second into an ONVIF DateTime. A Temporal without one of those fields makes get throw.
     * Fractions of a second are dropped: 14:05:09.750 becomes hour 14, minute 5, second 9.
     */
    private DateTime getOnvifDateTime(Temporal dateTime) {
        Date localOnvifDate = new Date();
        localOnvifDate.setDay(dateTime.get(ChronoField.DAY_OF_MONTH));
        localOnvifDate.setMonth(dateTime.get(ChronoField.MONTH_OF_YEAR));
        localOnvifDate.setYear(dateTime.get(ChronoField.YEAR));

        Time localOnvifTime = new Time();
        localOnvifTime.setHour(dateTime.get(ChronoField.HOUR_OF_DAY));
        localOnvifTime.setMinute(dateTime.get(ChronoField.MINUTE_OF_HOUR));
        localOnvifTime.setSecond(dateTime.get(ChronoField.SECOND_OF_MINUTE));

        DateTime onvifDateTime = new DateTime();
        onvifDateTime.setDate(localOnvifDate);
        onvifDateTime.setTime(localOnvifTime);
        return onvifDateTime;
    }

    @Override
    public void setNTP(boolean fromDHCP, List<NetworkHost> ntpManual) {
        logMethod("setNTP(%s, %s)", fromDHCP, ntpManual);
    }

    /**
     * Logs the request and returns false. No interface setting is changed.
     */
    @Override
    public boolean setNetworkInterfaces(String interfaceToken, NetworkInterfaceSetConfiguration networkInterface) {
        logMethod("setNetworkInterfaces(%s, %s)", interfaceToken, networkInterface);
        return false;
    }

    @Override
    public void setDPAddresses(List<NetworkHost> dpAddress) {
        logMethod("setDPAddresses(%s)", dpAddress);
    }

    @Override
    public DiscoveryMode getDiscoveryMode() {
        logMethod("getDiscoveryMode");
        return null;
    }

    @Override
    public SupportInformation getSystemSupportInformation() {
        logMethod("getSystemSupportInformation");
        return null;
    }

    @Override
    public void removeIPAddressFilter(IPAddressFilter ipAddressFilter) {
        logMethod("removeIPAddressFilter(%s)", ipAddressFilter);
    }

    /**
     * Only logs the requested settings. getSystemDateAndTime keeps reporting the JVM clock and
     * zone.
     */
    @Override
    public void setSystemDateAndTime(SetDateTimeType dateTimeType, boolean daylightSavings, TimeZone timeZone,
            DateTime utcDateTime) {
        logMethod("setSystemDateAndTime(%s, %s, %s, %s)", dateTimeType, daylightSavings, timeZone, utcDateTime);
    }

    @Override
    public void createDot1XConfiguration(Dot1XConfiguration dot1XConfiguration) {
        logMethod("createDot1XConfiguration(%s)", dot1XConfiguration);
    }

    @Override
    public BinaryData getAccessPolicy() {
        logMethod("getAccessPolicy");
        return null;
    }

    /**
     * Sets the system-log, backup and extension holders to null or empty values. No log or backup
     * location is produced.
     */
    @Override
    public void getSystemUris(Holder<SystemLogUriList> systemLogUris, Holder<String> supportInfoUri,
            Holder<String> systemBackupUri, Holder<GetSystemUrisResponse.Extension> extension) {
        logMethod("getSystemUris");

        systemLogUris.value = null;
        systemBackupUri.value = "";
        extension.value = null;
    }

    /**
     * Logs the requested items only. Scopes stored through setScopes stay on the profile.
     */
    @Override
    public void removeScopes(Holder<List<String>> scopeItem) {
        logMethod("removeScopes(%s)", scopeItem.value);
    }

    @Override
    public void loadCertificates(List<Certificate> nvtCertificate) {
        logMethod("loadCertificates(%s)", nvtCertificate);
    }

    @Override
    public DynamicDNSInformation getDynamicDNS() {
        logMethod("getDynamicDNS");
        return null;
    }

    @Override
    public List<Certificate> getCertificates() {
        logMethod("getCertificates");
        return null;
    }

    /**
     * Fills the device identity parts of the response from product-wide values plus the hardware
     * string of the encoder behind this request.
     */
    @Override
    public void getDeviceInformation(Holder<String> manufacturer, Holder<String> model, Holder<String> firmwareVersion,
            Holder<String> serialNumber, Holder<String> hardwareId) {
        logMethod("getDeviceInformation");

        // Resolves the encoder through the injected context, so the hardware identifier matches
        // the device the client reached.
        OnvifEncoder device = service.getEncoder(context);
        encoderProfile();

        // Manufacturer, model and firmware come from Brand and Version and are the same for every
        // encoder. Only hardwareId varies per encoder.
        manufacturer.value = Brand.getCompanyShort();
        model.value = Brand.getManagerName();
        firmwareVersion.value = Version.desc(null);
        hardwareId.value = device.getHardware();
    }

    @Override
    public void setDiscoveryMode(DiscoveryMode discoveryMode) {
        logMethod("setDiscoveryMode(%s)", discoveryMode);
    }

    /**
     * Lists the fixed scopes first, then the profile's configurable ones.
     */
    @Override
    public List<Scope> getScopes() {
        logMethod("getScopes");
        OnvifEncoder encoder = service.getEncoder(context);
        OnvifEncoderProfile profile = encoderProfile();

        List<Scope> _return = new ArrayList<>();

        // Six fixed scope URIs. The hardware and name entries are built from the resolved encoder,
        // so they differ per device, while the type, location and profile entries are constant.
        String[] scopes = {
                "onvif://www.onvif.org/type/video_encoder",
                "onvif://www.onvif.org/location/U.K.",
                "onvif://www.onvif.org/hardware/" + encoder.getHardware(),
                "onvif://www.onvif.org/name/" + encoder.getDisplayName(),
                "onvif://www.onvif.org/Profile/Streaming",
                "onvif://www.onvif.org/Profile/G"
        };

        // Each fixed URI becomes a FIXED scope, so clients treat these entries as not changeable.
        for (String scopeValue : scopes) {
            Scope scope = new Scope();
            scope.setScopeDef(ScopeDefinition.FIXED);
            scope.setScopeItem(scopeValue);
            _return.add(scope);
        }

        // Appends the profile's configurable scopes in the order the profile returns them. For
        // example, a profile holding one scope yields seven entries, the last one CONFIGURABLE.
        for (String scopeValue : profile.getConfigurableScopes()) {
            Scope scope = new Scope();
            scope.setScopeDef(ScopeDefinition.CONFIGURABLE);
            scope.setScopeItem(scopeValue);
            _return.add(scope);
        }

        return _return;
    }

    @Override
    public Certificate createCertificate(String certificateID, String subject, XMLGregorianCalendar validNotBefore,
            XMLGregorianCalendar validNotAfter) {
        logMethod("createCertificate(%s, %s, %s, %s)", certificateID, subject, validNotBefore, validNotAfter);
        return null;
    }

    @Override
    public void setRemoteUser(RemoteUser remoteUser) {
        logMethod("setRemoteUser(%s)", remoteUser);
    }

    /**
     * Describes a single IPv4 interface. The host interface is chosen by IP address, and its MAC
     * and public address can be overridden by the profile.
     */
    @Override
    public List<NetworkInterface> getNetworkInterfaces() {
        logMethod("getNetworkInterfaces");
        OnvifEncoder device = service.getEncoder(context);
        OnvifEncoderProfile profile = encoderProfile();

        // First looks up the host interface that owns the profile's local IP. If none matches, it
        // falls back to the interface holding the local address the request arrived on.
        NetworkUtil.NetworkInterfaceDto info = NetworkUtil.getInterfaceFromIp(profile.getLocalIpAddress());
        if (info == null) {
            info = NetworkUtil.getInterfaceFromIp(getRequest().getLocalAddr());
        }

        // Defaults are the host interface's MAC and the encoder's public IP. The profile check
        // below can replace both.
        String macAddress = info.mac;
        String publicIpAddress = device.getPublicIpAddress();

        // If the profile has a MAC and a public IP, both are used. If it has a MAC but no public
        // IP, the MAC is blanked and no address is reported. If it has no MAC, the defaults stay.
        if (profile.getMac() != null) {
            if (profile.getPublicIpAddress() != null) {
                macAddress = profile.getMac();
                publicIpAddress = profile.getPublicIpAddress();
            } else {
                macAddress = "";
                publicIpAddress = null;
            }
        }

        NetworkInterfaceInfo niInfo = new NetworkInterfaceInfo();
        niInfo.setHwAddress(macAddress);
        niInfo.setMTU(info.mtu);
        niInfo.setName(info.name);

        PrefixedIPv4Address ip4dhcp = new PrefixedIPv4Address();
        ip4dhcp.setAddress(publicIpAddress);
        // The prefix length is fixed at 22 whatever the host's real mask is.
        ip4dhcp.setPrefixLength(22);

        IPv4Configuration ip4Config = new IPv4Configuration();
        // Always claims DHCP and places the address under FromDHCP rather than as a manual
        // address.
        ip4Config.setDHCP(true);
        ip4Config.setFromDHCP(ip4dhcp);

        IPv4NetworkInterface niIp4 = new IPv4NetworkInterface();
        niIp4.setEnabled(true);
        niIp4.setConfig(ip4Config);

        NetworkInterface ni = new NetworkInterface();
        ni.setEnabled(true);
        // The host interface name doubles as the ONVIF interface token.
        ni.setToken(info.name);
        ni.setInfo(niInfo);
        ni.setIPv4(niIp4);

        // Always a one-element list, so clients see exactly one interface.
        List<NetworkInterface> _return = new ArrayList<>();
        _return.add(ni);
        return _return;
    }

    @Override
    public void setNetworkDefaultGateway(List<String> iPv4Address, List<String> iPv6Address) {
        logMethod("setNetworkDefaultGateway(%s, %s)", iPv4Address, iPv6Address);
    }

    @Override
    public void setStorageConfiguration(StorageConfiguration storageConfiguration) {
        logMethod("setStorageConfiguration(%s)", storageConfiguration);
    }

    @Override
    public boolean setHostnameFromDHCP(boolean fromDHCP) {
        logMethod("setHostnameFromDHCP(%s)", fromDHCP);
        return false;
    }

    @Override
    public void setSystemFactoryDefault(FactoryDefaultType factoryDefault) {
        logMethod("setSystemFactoryDefault(%s)", factoryDefault);
    }

    @Override
    public void deleteUsers(List<String> username) {
        logMethod("deleteUsers(%s)", username);
    }

    @Override
    public String upgradeSystemFirmware(AttachmentData firmware) {
        logMethod("upgradeSystemFirmware(%s)", firmware);
        return "";
    }

    /**
     * Only logs. getScopes is unaffected, because only setScopes writes to the profile.
     */
    @Override
    public void addScopes(List<String> scopeItem) {
        logMethod("addScopes(%s)", scopeItem);
    }

    @Override
    public void setRelayOutputSettings(String relayOutputToken, RelayOutputSettings properties) {
        logMethod("setRelayOutputSettings(%s, %s)", relayOutputToken, properties);
    }

    @Override
    public List<Dot1XConfiguration> getDot1XConfigurations() {
        logMethod("getDot1XConfigurations");
        return null;
    }

    /**
     * Like startFirmwareUpgrade, it answers through the holders with an empty URI and no expected
     * downtime.
     */
    @Override
    public void startSystemRestore(Holder<String> uploadUri, Holder<Duration> expectedDownTime) {
        logMethod("startSystemRestore");

        uploadUri.value = "";
        expectedDownTime.value = null;
    }

    @Override
    public void setHostname(String name) {
        logMethod("setHostname(%s)", name);
    }

    @Override
    public IPAddressFilter getIPAddressFilter() {
        logMethod("getIPAddressFilter");
        return null;
    }

    @Override
    public RemoteUser getRemoteUser() {
        logMethod("getRemoteUser");
        return null;
    }

    @Override
    public String sendAuxiliaryCommand(String auxiliaryCommand) {
        logMethod("sendAuxiliaryCommand(%s)", auxiliaryCommand);
        return "";
    }

    /**
     * Fetches the encoder without passing the context, unlike the per-request lookups elsewhere.
     * It returns the same device-capabilities source that getServices embeds when capabilities are
     * requested.
     */
    @Override
    public DeviceServiceCapabilities getServiceCapabilities() {
        logMethod("getServiceCapabilities");

        return service.getEncoder().getDeviceCapabilities();
    }

    @Override
    public void addIPAddressFilter(IPAddressFilter ipAddressFilter) {
        logMethod("addIPAddressFilter(%s)", ipAddressFilter);
    }

    @Override
    public List<CertificateStatus> getCertificatesStatus() {
        logMethod("getCertificatesStatus");
        return null;
    }

    @Override
    public BinaryData getPkcs10Request(String certificateID, String subject, BinaryData attributes) {
        logMethod("getPkcs10Request(%s, %s, %s)", certificateID, subject, attributes);
        return null;
    }

    /**
     * Returns an empty DNSInformation object rather than null, so the response carries an element
     * with no content.
     */
    @Override
    public DNSInformation getDNS() {
        logMethod("getDNS");

        return new DNSInformation();
    }

    @Override
    public List<StorageConfiguration> getStorageConfigurations() {
        logMethod("getStorageConfigurations");
        return null;
    }

    @Override
    public SystemLog getSystemLog(SystemLogType logType) {
        logMethod("getSystemLog(%s)", logType);
        return null;
    }

    @Override
    public List<NetworkHost> getDPAddresses() {
        logMethod("getDPAddresses");
        return null;
    }

    @Override
    public void setRelayOutputState(String relayOutputToken, RelayLogicalState logicalState) {
        logMethod("setRelayOutputState(%s, %s)", relayOutputToken, logicalState);
    }

    @Override
    public void restoreSystem(List<BackupFile> backupFiles) {
        logMethod("restoreSystem(%s)", backupFiles);
    }

    @Override
    public DiscoveryMode getRemoteDiscoveryMode() {
        logMethod("getRemoteDiscoveryMode");
        return null;
    }

    @Override
    public void setDNS(boolean fromDHCP, List<String> searchDomain, List<IPAddress> dnsManual) {
        logMethod("setDNS(%s, %s, %s)", fromDHCP, searchDomain, dnsManual);
    }

    @Override
    public CertificateInformation getCertificateInformation(String certificateID) {
        logMethod("getCertificateInformation(%s)", certificateID);
        return null;
    }

    @Override
    public List<LocationEntity> getGeoLocation() {
        logMethod("getGeoLocation");
        return null;
    }

    @Override
    public String systemReboot() {
        logMethod("systemReboot");
        return "";
    }

    /**
     * Always reports the hostname as coming from DHCP. The name is the public host from
     * OnvifLogic, not the machine's own hostname.
     */
    @Override
    public HostnameInformation getHostname() {
        logMethod("getHostname");

        HostnameInformation _return = new HostnameInformation();
        _return.setFromDHCP(true);
        _return.setName(service.getPublicHost());

        return _return;
    }

    @Override
    public List<User> getUsers() {
        logMethod("getUsers");
        return null;
    }

    @Override
    public void deleteDot1XConfiguration(List<String> dot1XConfigurationToken) {
        logMethod("deleteDot1XConfiguration(%s)", dot1XConfigurationToken);
    }

    @Override
    public List<RelayOutput> getRelayOutputs() {
        logMethod("getRelayOutputs");
        return null;
    }

    /**
     * Builds the legacy capabilities answer for the requested categories. The extension block is
     * always added, and IMAGING, PTZ or ANALYTICS in the request makes the whole call fail.
     */
    @Override
    public org.onvif.ver10.schema.Capabilities getCapabilities(List<CapabilityCategory> categoryFilter) {
        logMethod("getCapabilities (category=" + categoryFilter + ")");

        // A null or empty filter means the three supported categories.
        EnumSet<CapabilityCategory> categories = SUPPORTED_CAPABILITY_CATEGORIES;
        if (categoryFilter != null && !categoryFilter.isEmpty()) {
            // EnumSet.copyOf would throw NullPointerException on a null element. This check turns
            // that case into an InvalidCapabilityCategory fault instead.
            if (categoryFilter.contains(null)) {
                throw Onvif.onvifFaultInvalidArg("InvalidCapabilityCategory");
            }

            // Copies into a fresh EnumSet. The list is known to be non-empty here, which copyOf
            // needs when given a plain collection, and duplicates collapse into one entry.
            categories = EnumSet.copyOf(categoryFilter);
            // ALL is replaced by the supported categories. For example, [ALL] becomes {DEVICE,
            // EVENTS, MEDIA}, and [ALL, PTZ] becomes those three plus PTZ, which then faults
            // below.
            if (categories.remove(CapabilityCategory.ALL)) {
                categories.addAll(SUPPORTED_CAPABILITY_CATEGORIES);
            }
        }

        OnvifEncoder encoder = service.getEncoder(context);
        OnvifEncoderProfile profile = encoderProfile();

        // Every XAddr below is this base with a suffix appended directly and no separator added,
        // so the base must already end with one.
        String baseAddr = encoder.getPublicBaseAddress(profile, getRequest());
        // The number of media profiles on this request's profile drives the profile and source
        // counts reported below.
        int nDevices = profile.getMediaProfiles().size();

        Capabilities _return = new Capabilities();
        // Device block with fixed network, system, IO and security flags. None of them are read
        // from the encoder.
        if (categories.contains(CapabilityCategory.DEVICE)) {
            NetworkCapabilities dcNetwork = new NetworkCapabilities();
            dcNetwork.setIPFilter(true);
            dcNetwork.setZeroConfiguration(true);
            dcNetwork.setIPVersion6(false);
            dcNetwork.setDynDNS(true);

            OnvifVersion supportedVersion = new OnvifVersion();
            // Advertises version 2.0 here, while getServices tags every service as 1.0.
            supportedVersion.setMajor(2);
            supportedVersion.setMinor(0);

            SystemCapabilities dcSystem = new SystemCapabilities();
            dcSystem.setDiscoveryResolve(true);
            dcSystem.setDiscoveryBye(true);
            dcSystem.setRemoteDiscovery(false);
            dcSystem.setSystemBackup(false);
            dcSystem.setSystemLogging(true);
            dcSystem.setFirmwareUpgrade(false);
            dcSystem.getSupportedVersions().add(supportedVersion);

            IOCapabilities dcIo = new IOCapabilities();
            dcIo.setInputConnectors(1);
            dcIo.setRelayOutputs(1);

            SecurityCapabilities dcSecurity = new SecurityCapabilities();
            dcSecurity.setTLS11(false);
            dcSecurity.setTLS12(false);
            dcSecurity.setOnboardKeyGeneration(true);
            dcSecurity.setAccessPolicyConfig(true);
            dcSecurity.setX509Token(false);
            dcSecurity.setSAMLToken(false);
            dcSecurity.setKerberosToken(false);
            dcSecurity.setRELToken(false);

            DeviceCapabilities deviceCapabilities = new DeviceCapabilities();
            deviceCapabilities.setXAddr(baseAddr + "device_service");
            deviceCapabilities.setNetwork(dcNetwork);
            deviceCapabilities.setSystem(dcSystem);
            deviceCapabilities.setIO(dcIo);
            deviceCapabilities.setSecurity(dcSecurity);

            _return.setDevice(deviceCapabilities);
        }

        // Points clients at the event service and advertises subscription-policy and pull-point
        // support.
        if (categories.contains(CapabilityCategory.EVENTS)) {
            EventCapabilities eventCapabilities = new EventCapabilities();
            eventCapabilities.setXAddr(baseAddr + "device_event_service");
            eventCapabilities.setWSSubscriptionPolicySupport(true);
            eventCapabilities.setWSPullPointSupport(true);
            eventCapabilities.setWSPausableSubscriptionManagerInterfaceSupport(false);
            _return.setEvents(eventCapabilities);
        }

        // These checks run after DEVICE and EVENTS are built, so a fault discards them. For
        // example, [DEVICE, IMAGING] yields a NoSuchService fault with no partial answer.
        if (categories.contains(CapabilityCategory.IMAGING)) {
            throw Onvif.onvifFaultNotSupported("NoSuchService");
        }

        if (categories.contains(CapabilityCategory.MEDIA)) {
            RealTimeStreamingCapabilities mediaStreaming = new RealTimeStreamingCapabilities();
            mediaStreaming.setRTPTCP(true);
            mediaStreaming.setRTPRTSPTCP(true);

            ProfileCapabilities profileCapabilities = new ProfileCapabilities();
            // Reports the profile's media-profile count as the maximum. For example, three media
            // profiles give 3.
            profileCapabilities.setMaximumNumberOfProfiles(nDevices);

            MediaCapabilitiesExtension mediaCapabilitiesExtension = new MediaCapabilitiesExtension();
            mediaCapabilitiesExtension.setProfileCapabilities(profileCapabilities);

            MediaCapabilities mediaCapabilities = new MediaCapabilities();
            mediaCapabilities.setXAddr(baseAddr + "device_media_service");
            mediaCapabilities.setStreamingCapabilities(mediaStreaming);
            mediaCapabilities.setExtension(mediaCapabilitiesExtension);
            _return.setMedia(mediaCapabilities);
        }

        // PTZ is never in the supported set, so it only reaches here when the client names it
        // explicitly.
        if (categories.contains(CapabilityCategory.PTZ)) {
            throw Onvif.onvifFaultNotSupported("NoSuchService");
        }

        if (categories.contains(CapabilityCategory.ANALYTICS)) {
            throw Onvif.onvifFaultNotSupported("NoSuchService");
        }

        // Attached whatever the filter is, so even a request for [EVENTS] returns the device IO,
        // search, recording and replay addresses.
        CapabilitiesExtension capabilitiesExtension = new CapabilitiesExtension();

        DeviceIOCapabilities deviceIO = new DeviceIOCapabilities();
        deviceIO.setXAddr(baseAddr + "device_io_service");
        // Video sources, audio sources and audio outputs all equal the media-profile count. For
        // example, 2 profiles give 2, 2 and 2, while video and relay outputs stay 0.
        deviceIO.setVideoSources(nDevices);
        deviceIO.setAudioSources(nDevices);
        deviceIO.setVideoOutputs(0);
        deviceIO.setAudioOutputs(nDevices);
        deviceIO.setRelayOutputs(0);
        capabilitiesExtension.setDeviceIO(deviceIO);

        SearchCapabilities search = new SearchCapabilities();
        search.setXAddr(baseAddr + "search_service");
        search.setMetadataSearch(false);
        capabilitiesExtension.setSearch(search);

        RecordingCapabilities recording = new RecordingCapabilities();
        recording.setXAddr(baseAddr + "recording_service");
        recording.setDynamicRecordings(false);
        recording.setDynamicTracks(false);
        recording.setReceiverSource(false);
        recording.setMediaProfileSource(true);
        // Recordings come from media profiles only. Dynamic recordings, dynamic tracks and
        // receiver sources are switched off.
        recording.setMaxStringLength(256);
        capabilitiesExtension.setRecording(recording);

        ReplayCapabilities replay = new ReplayCapabilities();
        replay.setXAddr(baseAddr + "replay_service");
        capabilitiesExtension.setReplay(replay);

        _return.setExtension(capabilitiesExtension);

        return _return;
    }

    /**
     * Lists eight services in a fixed order: device, search, replay, recording, deviceIO, media,
     * media2 and events. Each address is the base address plus a suffix, and each entry optionally
     * carries its capabilities.
     */
    @Override
    public List<Service> getServices(boolean includeCapability) {
        logMethod("getServices(%s)", includeCapability);
        OnvifEncoderProfile profile = encoderProfile();
        // Derives the base address from the encoder's HTTP port, the profile and the request. This
        // differs from getCapabilities, which asks the encoder for its base address.
        String baseAddr = service.getPublicBaseAddress(service.getEncoder().getHttpPort(), profile, getRequest());
        List<Service> services = new ArrayList<>();

        // One version object is shared by all eight entries, so changing it would change every
        // entry, the ver20 media service included.
        OnvifVersion version = new OnvifVersion();
        version.setMajor(1);
        version.setMinor(0);

        Service s = new Service();
        s.setNamespace("http://www.onvif.org/ver10/device/wsdl");
        s.setXAddr(baseAddr + "device_service");
        s.setVersion(version);
        // Each namespace's own ObjectFactory wraps its capabilities as a JAXB element, so the
        // element carries that service's qualified name inside the Any slot.
        if (includeCapability) {
            Service.Capabilities capabilities = new Service.Capabilities();
            capabilities.setAny(
                    new ObjectFactory().createCapabilities(service.getEncoder().getDeviceCapabilities()));
            s.setCapabilities(capabilities);
        }

        services.add(s);

        s = new Service();
        s.setNamespace("http://www.onvif.org/ver10/search/wsdl");
        s.setXAddr(baseAddr + "search_service");
        s.setVersion(version);
        if (includeCapability) {
            Service.Capabilities capabilities = new Service.Capabilities();
            capabilities.setAny(
                    new org.onvif.ver10.search.wsdl.ObjectFactory()
                            .createCapabilities(service.getEncoder().getSearchCapabilities()));
            s.setCapabilities(capabilities);
        }

        services.add(s);

        s = new Service();
        s.setNamespace("http://www.onvif.org/ver10/replay/wsdl");
        s.setXAddr(baseAddr + "replay_service");
        s.setVersion(version);
        if (includeCapability) {
            Service.Capabilities capabilities = new Service.Capabilities();
            capabilities.setAny(
                    new org.onvif.ver10.replay.wsdl.ObjectFactory()
                            .createCapabilities(service.getEncoder().getReplayCapabilities()));
            s.setCapabilities(capabilities);
        }

        services.add(s);

        s = new Service();
        s.setNamespace("http://www.onvif.org/ver10/recording/wsdl");
        s.setXAddr(baseAddr + "recording_service");
        s.setVersion(version);
        if (includeCapability) {
            Service.Capabilities capabilities = new Service.Capabilities();
            capabilities.setAny(
                    new org.onvif.ver10.recording.wsdl.ObjectFactory()
                            .createCapabilities(service.getEncoder().getRecordingCapabilities()));
            s.setCapabilities(capabilities);
        }

        services.add(s);

        s = new Service();
        s.setNamespace("http://www.onvif.org/ver10/deviceIO/wsdl");
        s.setXAddr(baseAddr + "device_io_service");
        s.setVersion(version);
        if (includeCapability) {
            Service.Capabilities capabilities = new Service.Capabilities();
            capabilities.setAny(
                    new org.onvif.ver10.deviceio.wsdl.ObjectFactory()
                            .createCapabilities(service.getEncoder().getDeviceIOCapabilities()));
            s.setCapabilities(capabilities);
        }

        services.add(s);

        s = new Service();
        s.setNamespace("http://www.onvif.org/ver10/media/wsdl");
        s.setXAddr(baseAddr + "device_media_service");
        s.setVersion(version);
        if (includeCapability) {
            Service.Capabilities capabilities = new Service.Capabilities();
            capabilities.setAny(
                    new org.onvif.ver10.media.wsdl.ObjectFactory()
                            .createCapabilities(service.getEncoder().getMediaCapabilities()));
            s.setCapabilities(capabilities);
        }

        services.add(s);

        // The media2 entry uses the ver20 namespace and its own ObjectFactory but still carries
        // the shared 1.0 version.
        s = new Service();
        s.setNamespace("http://www.onvif.org/ver20/media/wsdl");
        s.setXAddr(baseAddr + "media2_service");
        s.setVersion(version);
        if (includeCapability) {
            Service.Capabilities capabilities = new Service.Capabilities();
            capabilities.setAny(
                    new org.onvif.ver20.media.wsdl.ObjectFactory()
                            .createCapabilities(service.getEncoder().getMedia2Capabilities()));
            s.setCapabilities(capabilities);
        }

        services.add(s);

        s = new Service();
        s.setNamespace("http://www.onvif.org/ver10/events/wsdl");
        s.setXAddr(baseAddr + "device_event_service");
        s.setVersion(version);
        if (includeCapability) {
            Service.Capabilities capabilities = new Service.Capabilities();
            capabilities.setAny(
                    new org.onvif.ver10.events.wsdl.ObjectFactory()
                            .createCapabilities(service.getEncoder().getEventCapabilities()));
            s.setCapabilities(capabilities);
        }

        services.add(s);

        return services;
    }

    @Override
    public void setNetworkProtocols(List<NetworkProtocol> networkProtocols) {
        logMethod("setNetworkProtocols(%s)", networkProtocols);
    }

    @Override
    public StorageConfiguration getStorageConfiguration(String token) {
        logMethod("getStorageConfiguration(%s)", token);
        return null;
    }

    @Override
    public void loadCACertificates(List<Certificate> caCertificate) {
        logMethod("loadCACertificates(%s)", caCertificate);
    }

    @Override
    public Dot1XConfiguration getDot1XConfiguration(String dot1XConfigurationToken) {
        logMethod("getDot1XConfiguration(%s)", dot1XConfigurationToken);
        return null;
    }

    @Override
    public void setGeoLocation(List<LocationEntity> location) {
        logMethod("setGeoLocation(%s)", location);
    }

    @Override
    public void setDot1XConfiguration(Dot1XConfiguration dot1XConfiguration) {
        logMethod("setDot1XConfiguration(%s)", dot1XConfiguration);
    }

    @Override
    public void setIPAddressFilter(IPAddressFilter ipAddressFilter) {
        logMethod("setIPAddressFilter(%s)", ipAddressFilter);
    }

    /**
     * Reports HTTP and RTSP as enabled, each with the single port the encoder behind this request
     * uses.
     */
    @Override
    public List<NetworkProtocol> getNetworkProtocols() {
        logMethod("getNetworkProtocols");
        OnvifEncoder device = service.getEncoder(context);
        encoderProfile();

        NetworkProtocol np = new NetworkProtocol();
        np.setEnabled(true);
        np.setName(NetworkProtocolType.HTTP);
        np.getPort().add(device.getHttpPort());

        NetworkProtocol npRtsp = new NetworkProtocol();
        npRtsp.setEnabled(true);
        npRtsp.setName(NetworkProtocolType.RTSP);
        npRtsp.getPort().add(device.getRtspPort());

        List<NetworkProtocol> _return = new ArrayList<>();
        _return.add(np);
        _return.add(npRtsp);

        return _return;
    }

    @Override
    public String createStorageConfiguration(StorageConfigurationData storageConfiguration) {
        logMethod("createStorageConfiguration(%s)", storageConfiguration);
        return "";
    }

    @Override
    public List<Dot11AvailableNetworks> scanAvailableDot11Networks(String interfaceToken) {
        logMethod("scanAvailableDot11Networks(%s)", interfaceToken);
        return null;
    }

    @Override
    public void setAccessPolicy(BinaryData policyFile) {
        logMethod("setAccessPolicy(%s)", policyFile);
    }

    @Override
    public void deleteCertificates(List<String> certificateID) {
        logMethod("deleteCertificates(%s)", certificateID);
    }

    @Override
    public String getWsdlUrl() {
        logMethod("getWsdlUrl");
        return "";
    }

    @Override
    public void deleteStorageConfiguration(String token) {
        logMethod("deleteStorageConfiguration(%s)", token);
    }

    @Override
    public GetDot11CapabilitiesResponse getDot11Capabilities(GetDot11Capabilities parameters) {
        logMethod("getDot11Capabilities(%s)", parameters);
        return null;
    }

    @Override
    public void setZeroConfiguration(String interfaceToken, boolean enabled) {
        logMethod("setZeroConfiguration(%s, %s)", interfaceToken, enabled);
    }

    @Override
    public GetEndpointReferenceResponse getEndpointReference(GetEndpointReference parameters) {
        logMethod("getEndpointReference(%s)", parameters);
        return null;
    }

    @Override
    public void setCertificatesStatus(List<CertificateStatus> certificateStatus) {
        logMethod("setCertificatesStatus(%s)", certificateStatus);
    }

    @Override
    public Dot11Status getDot11Status(String interfaceToken) {
        logMethod("getDot11Status(%s)", interfaceToken);
        return null;
    }

    @Override
    public void setDynamicDNS(DynamicDNSType type, String name, Duration ttl) {
        logMethod("setDynamicDNS(%s, %s, %s)", type, name, ttl);
    }

    /**
     * Returns null. No backup files are produced, matching SystemBackup being advertised as false
     * in getCapabilities.
     */
    @Override
    public List<BackupFile> getSystemBackup() {
        logMethod("getSystemBackup");
        return null;
    }

    @Override
    public List<Certificate> getCACertificates() {
        logMethod("getCACertificates");
        return null;
    }

}
