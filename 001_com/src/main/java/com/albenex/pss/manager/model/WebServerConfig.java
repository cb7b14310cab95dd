/*
 * Holds a web server's listen addresses (where it binds) and public addresses (the URLs it
 * advertises), each tagged with a set of AddressFunction roles. Most lookups return the first
 * address in list order whose functions contain the wanted role, and fall back to the WEB role
 * when there is none. The ...OrFallback methods go further: with no WEB public address they build
 * one from a listen address, so they need at least one listen address. Static helpers build
 * http(s) and ws(s) URLs. upgradeFunction turns an older single function value into the current
 * function set during deserialisation.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.metadata.JsonElementUtil;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.UriUtil;
import com.google.gson.JsonElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class WebServerConfig implements Serializable
{
    /**
     * Roles an address can serve; an address carries a set of them, so one address may serve
     * several roles at once.
     */
    public enum AddressFunction { CLIENT_CERT_AUTH, WEB, DEVICE, CVM, EMAPI, PRIVATE }
    private static final long serialVersionUID = 8723728095761156633L;

    /**
     * Function set that upgradeFunction returns for addresses whose functions are missing and
     * whose old value is not CLIENT_CERT_AUTH.
     */
    public static EnumSet<AddressFunction> DEFAULT_FUNCTIONS = EnumSet.of(AddressFunction.WEB,
                                                                          AddressFunction.DEVICE, AddressFunction.CVM);
    /**
     * Lets Hibernate map a WebServerConfig value through JsonUserType, which is given the class to
     * convert to and from.
     */
    public static class WebServerConfigUserType extends JsonUserType<WebServerConfig>
    {
        public WebServerConfigUserType()
        {
            super(WebServerConfig.class);
        }
    }

    /**
     * Has no initializer, so it stays null unless set by getEmpty or by deserialisation; every
     * listen-address method streams it directly.
     */
    public List<ListenAddressConfig>   listenAddresses;
    public List<PublicAddressConfig>   publicAddresses = new ArrayList<>();

    /**
     * Leaves listenAddresses null; getEmpty builds an instance with both lists empty.
     */
    protected WebServerConfig() { }

    /**
     * With listen addresses [A{WEB}, B{DEVICE}], asking for DEVICE gives B and asking for CVM
     * gives A, the first entry. An empty list makes orElseThrow throw NoSuchElementException.
     */
    public ListenAddressConfig getDefaultListenAddressForFunction(AddressFunction f)
    {
        return listenAddresses.stream().filter(la -> la.functions.contains(f))
                                       .findFirst()
                                       .orElseGet(() -> listenAddresses.stream()
                                                                       .findFirst()
                                                                       .orElseThrow());
    }

    public List<ListenAddressConfig> getSslListenAddresses()
    {
        return listenAddresses.stream().filter(la -> la.useSsl).collect(Collectors.toList());
    }

    /**
     * Returns null when no public address has WEB; the CVM and device getters pass this null on.
     */
    public PublicAddressConfig getWebPublicAddress()
    {
        return getPublicAddressByFunction(AddressFunction.WEB).orElse(null);
    }

    public PublicAddressConfig getCvmPublicAddress()
    {
        return getPublicAddressByFunction(AddressFunction.CVM).orElseGet(() -> getWebPublicAddress());
    }

    /**
     * Unlike getCvmPublicAddress, this does not return null: it ends in
     * getWebPublicAddressOrFallback, which can build an address from the listen addresses.
     */
    public PublicAddressConfig getCvmPublicAddressOrFallback(){
        return getPublicAddressByFunction(AddressFunction.CVM).orElseGet(() -> getWebPublicAddressOrFallback());
    }

    public PublicAddressConfig getDevicePublicAddress()
    {
        return getPublicAddressByFunction(AddressFunction.DEVICE).orElseGet(() -> getWebPublicAddress());
    }

    public PublicAddressConfig getDevicePublicAddressOrFallback()
    {
        return getPublicAddressByFunction(AddressFunction.DEVICE).orElseGet(() -> getWebPublicAddressOrFallback());
    }

    /**
     * Uses the device address, or else the WEB address, and is false when both are missing.
     */
    public boolean hasNetworkReachableDevicePublicAddress()
    {
        PublicAddressConfig addr = getDevicePublicAddress();
        return addr != null && addr.isNetworkReachable();
    }

    /**
     * Checks roles in the order WEB, DEVICE, CVM, so a listen address tagged {DEVICE, CVM} gets
     * the device public address. A listen address with none of these three, such as EMAPI only,
     * gets the web address.
     */
    public PublicAddressConfig getPublicAddressForListenAddress(ListenAddressConfig listenAddress)
    {
        if (listenAddress.functions.contains(AddressFunction.WEB))
            return getWebPublicAddressOrFallback();
        else if (listenAddress.functions.contains(AddressFunction.DEVICE))
            return getDevicePublicAddressOrFallback();
        else if (listenAddress.functions.contains(AddressFunction.CVM))
            return getCvmPublicAddressOrFallback();
        else
            return getWebPublicAddressOrFallback();
    }

    private Optional<PublicAddressConfig> getPublicAddressByFunction(AddressFunction f)
    {
        return publicAddresses.stream().filter(pa -> pa.functions.contains(f)).findFirst();
    }

    /**
     * The built address is not added to publicAddresses, so each call with no WEB public address
     * builds a new object.
     */
    public PublicAddressConfig getWebPublicAddressOrFallback()
    {
        PublicAddressConfig defaultPublicAddress = getWebPublicAddress();
        if (defaultPublicAddress == null)
        {
            ListenAddressConfig listenAddressConfig = getDefaultListenAddressForFunction(AddressFunction.WEB);
            defaultPublicAddress = new PublicAddressConfig();
            // The listen address's function set is assigned, not copied, so changing the built
            // address's functions also changes the listen address.
            defaultPublicAddress.functions = listenAddressConfig.functions;
            // An empty listen host becomes "localhost", so getWebUri's empty-host case, which
            // returns "", is not reached here.
            defaultPublicAddress.url = getWebUri(StringUtil.defaultIfEmpty(listenAddressConfig.host, "localhost"),
                                                 listenAddressConfig.port,
                                                 listenAddressConfig.useSsl);
        }
        return defaultPublicAddress;
    }

    public Optional<String> getWebPublicUri()
    {
        PublicAddressConfig publicAddressConfig = getWebPublicAddress();
        return publicAddressConfig == null ? Optional.empty() : Optional.of(publicAddressConfig.url);
    }

    public Optional<String> getDevicePublicUri()
    {
        PublicAddressConfig publicAddressConfig = getDevicePublicAddress();
        return publicAddressConfig == null ? Optional.empty() : Optional.of(publicAddressConfig.url);
    }

    public ListenAddressConfig getEmapiListenAddressIfAny()
    {
        return listenAddresses.stream().filter(ListenAddressConfig::hasEmapiFunction).findFirst().orElse(null);
    }

    public List<ListenAddressConfig> getEmapiListenAddresses()
    {
        return listenAddresses.stream().filter(ListenAddressConfig::hasEmapiFunction).collect(Collectors.toList());
    }

    /**
     * Counts listen addresses whose functions lack EMAPI; an address tagged {WEB, EMAPI} does not
     * count.
     */
    public int getNonEmapiListenAddressCount()
    {
        return (int) listenAddresses.stream().filter(a -> !a.hasEmapiFunction()).count();
    }

    /**
     * Returns the port of the first EMAPI listen address in list order, or null when there is
     * none.
     */
    public Integer getEmapiListenAddressPort()
    {
        return getEmapiListenAddresses().stream().findFirst().map(ListenAddressConfig::getPort).orElse(null);
    }

    /**
     * Uses hasOnlyEmapiFunction, so a public address tagged {WEB, EMAPI} is not included here but
     * is counted by getNonEmapiOnlyPublicAddressCount.
     */
    public List<PublicAddressConfig> getEmapiOnlyPublicAddresses()
    {
        return publicAddresses.stream().filter(PublicAddressConfig::hasOnlyEmapiFunction).collect(Collectors.toList());
    }

    public int getNonEmapiOnlyPublicAddressCount()
    {
        return (int) publicAddresses.stream().filter(a -> !a.hasOnlyEmapiFunction()).count();
    }


    /**
     * Builds the copy with ObjectUtil.serialisedCopy and does not call super.clone.
     */
    @Override
    public WebServerConfig clone()
    {
        return ObjectUtil.serialisedCopy(this);
    }

    /**
     * Uses the simple Gson, while toString uses the pretty web-API Gson, so the two texts can
     * differ.
     */
    public String toJson()
    {
        return MetadataGsonBuilder.createSimpleGson().toJson(this);
    }

    public static WebServerConfig getEmpty()
    {
        WebServerConfig webConfig = new WebServerConfig();
        webConfig.listenAddresses = new ArrayList<>();
        webConfig.publicAddresses = new ArrayList<>();
        return webConfig;
    }

    public static String getWebUri(String serverHost, int port, boolean useSsl)
    {
        // An empty host gives "" rather than a URL that has only a scheme.
        if (StringUtil.isEmpty(serverHost)) return "";
        String uri = "http" + (useSsl ? "s" : "") + "://";
        if (serverHost.contains(":"))
          uri += "[" + serverHost + "]";
        else
          uri += serverHost;

        if (port != UriUtil.getDefaultHttpPort(useSsl)) uri += ":" + port;

        return uri;
    }

    public static String getWssUrl(String serverHost, int port, boolean useSsl)
    {
        if (StringUtil.isEmpty(serverHost))
        {
            return "";
        }
        String scheme;
        int defaultPort;
        if (!useSsl)
        {
            scheme = "ws";
            defaultPort = 80;
        }
        else
        {
            scheme = "wss";
            defaultPort = 443;
        }
        // A port of 0 is treated as unset and left out, just like the scheme's default port.
        String portString = (port == 0 || port == defaultPort) ? "" : (":" + port);
        return String.format("%s://%s%s", scheme, serverHost, portString);
    }

    /**
     * Compares only the two address lists, so list order matters: the same addresses in another
     * order are not equal.
     */
    @Override
    public boolean equals(Object o){
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WebServerConfig that = (WebServerConfig) o;
        return Objects.equals(listenAddresses, that.listenAddresses) &&
                Objects.equals(publicAddresses, that.publicAddresses);
    }

    @Override
    public int hashCode(){
        return Objects.hash(listenAddresses, publicAddresses);
    }

    @Override
    public String toString()
    {
        return JsonElementUtil.toString(MetadataGsonBuilder.createPrettyWebApiGson(false), this);
    }

    /**
     * Called with the newly parsed function set and the element holding the old single function. A
     * non-empty parsed set is returned unchanged and the old value is ignored.
     */
    public static Set<AddressFunction> upgradeFunction(Set<AddressFunction> deserializedFunctions,
                                                       JsonElement oldFunction)
    {
        if (deserializedFunctions == null || deserializedFunctions.isEmpty())
        {
            if (oldFunction != null)
            {
                try
                {
                    // An old value of "CLIENT_CERT_AUTH" gives {CLIENT_CERT_AUTH}. Any other enum
                    // name, such as "EMAPI", falls through to the defaults. A value that is not a
                    // string or not an enum name throws, and that error is swallowed.
                    AddressFunction old = AddressFunction.valueOf(oldFunction.getAsString());
                    if (old == AddressFunction.CLIENT_CERT_AUTH)
                        return EnumSet.of(AddressFunction.CLIENT_CERT_AUTH);
                }
                catch (Throwable e)
                {
                    // do nothing - return default
                }
            }
            // The shared DEFAULT_FUNCTIONS instance itself is returned, so callers receive the
            // same set object.
            return DEFAULT_FUNCTIONS;
        }
        return deserializedFunctions;
    }
}
