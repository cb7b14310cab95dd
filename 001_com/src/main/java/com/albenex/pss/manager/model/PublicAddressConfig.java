/*
 * Describes one public address of the server: an id, a URL and a set of address functions. The
 * nested user type lets Hibernate store it as JSON, and a Gson hook adjusts the function set after
 * loading. parse splits the URL into host, port and SSL flag, and isNetworkReachable builds on
 * parse to reject local hosts. Instances come from create, which fills the id. url must be set
 * before parse, isSsl or isNetworkReachable are called, because they read it without a null check.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.logic.audit.AuditIdentifier;
import com.albenex.pss.util.GsonObjectWithAdvancedSerialization;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.UriUtil;
import com.google.gson.JsonElement;

import java.io.Serializable;
import java.net.URI;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class PublicAddressConfig
    implements Serializable, GsonObjectWithAdvancedSerialization
{
    private static final long serialVersionUID = 8723728095761156533L;

    /**
     * Binds the generic JsonUserType to this class by passing its Class object.
     */
    public static class PublicAddressConfigUserType extends JsonUserType<PublicAddressConfig>
    {
        public PublicAddressConfigUserType()
        {
            super(PublicAddressConfig.class);
        }
    }

    @AuditIdentifier
    public String id;

    /**
     * Defaults to an empty set from Set.of, which cannot be modified, so callers must assign a new
     * set rather than add to it.
     */
    public Set<WebServerConfig.AddressFunction> functions = Set.of();
    public String url;

    protected PublicAddressConfig()
    {
    }


    public static PublicAddressConfig create(String defaultId)
    {
        PublicAddressConfig config = new PublicAddressConfig();
        // A null or empty id gives a random UUID with its dashes removed, which is 32 hex
        // characters. Any other value is used as given.
        config.id = StringUtil.isEmpty(defaultId) ? UUID.randomUUID().toString().replace("-", "") : defaultId;
        return config;
    }

    public static PublicAddressConfig create()
    {
        return create(null);
    }

    public ServerAddress parse()
    {
        URI webUri = URI.create(this.url);

        boolean ssl = "https".equalsIgnoreCase(webUri.getScheme());
        int port = webUri.getPort() > 0 ? webUri.getPort() : UriUtil.getDefaultHttpPort(ssl);

        return new ServerAddress(webUri.getHost(), port, ssl);
    }

    public boolean isNetworkReachable()
    {
        String deviceHost = parse().host;
        // Uses plain text tests on the host. "localhost" and any "127." address count as not
        // reachable, and so does a null host, for example from a URL with no authority part.
        return !(StringUtil.isEmpty(deviceHost) || deviceHost.equals("localhost") || deviceHost.equals("::1") || deviceHost.startsWith("127."));
    }

    public String getUrl()
    {
        return url;
    }

    public boolean isSsl()
    {
        // A case-sensitive prefix test, so only a lowercase "https:" matches.
        return this.url.startsWith("https:");
    }

    public boolean hasOnlyEmapiFunction()
    {
        // True only when the set is exactly {EMAPI}. A null set or any extra function gives false.
        return functions != null && functions.size() == 1 && functions.contains(WebServerConfig.AddressFunction.EMAPI);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        PublicAddressConfig that = (PublicAddressConfig) o;
        // All three fields take part, in the same way as hashCode, so two configs with the same
        // URL but different ids are not equal.
        return Objects.equals(id, that.id) && Objects.equals(functions, that.functions) && Objects.equals(url, that.url);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id, functions, url);
    }

    @Override
    public String toString()
    {
        return String.format("%s - [ID: %s] - %s [%s]", getClass().getName(), id,  url, functions.stream().map(Enum::name).collect(Collectors.joining(",")));
    }

    @Override
    public void afterGsonDeserialize(Set<String> deserializedFields, Map<String, JsonElement> skippedFields)
    {
        // Gson did not map the JSON field "function" to any field here. Its value, or null when
        // the key is absent, is passed with the loaded set to upgradeFunction, and the result
        // replaces functions.
        functions = WebServerConfig.upgradeFunction(functions, skippedFields.get("function"));
    }

}
