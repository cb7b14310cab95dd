/*
 * Describes one address a web server listens on: host, port, the functions served there, and the
 * SSL settings (protocol policy, certificate, certificate forwarding, CRL check). Instances are
 * stored as JSON through the nested Hibernate user type and are built only through create(), which
 * guarantees an id. getUri and getFormattedUrl render the address and leave out the port when it
 * matches the scheme's default. The Gson hooks rebuild functions from a skipped "function" value
 * and restore the protocol policy when the JSON does not set one.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.logic.audit.AuditField;
import com.albenex.pss.manager.logic.audit.AuditIdentifier;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.util.GsonObjectWithAdvancedSerialization;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.UriUtil;
import com.google.gson.JsonElement;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

@SuppressWarnings("squid:S2160")
public class ListenAddressConfig implements Serializable, GsonObjectWithAdvancedSerialization {
    private static final long serialVersionUID = 8723728095761156633L;

    @AuditIdentifier
    public String id;

    /**
     * Defaults to an empty immutable set, so a new config serves no functions until a set is
     * assigned.
     */
    public Set<WebServerConfig.AddressFunction> functions = Set.of();

    public String host;
    public int port;

    public boolean useSsl;
    public SecureProtocolPolicy secureProtocolPolicy = SecureProtocolPolicy.PROVIDER_DEFAULT;
    public boolean useCertificateForwarding;
    @AuditField(ignore = true)
    public VdsCertificate certificate;
    public boolean crlCheck;

    public static class ListenAddressConfigUserType extends JsonUserType<ListenAddressConfig> {
        public ListenAddressConfigUserType() {
            super(ListenAddressConfig.class);
        }
    }

    /**
     * Hidden so that callers go through create(), which always assigns an id.
     */
    protected ListenAddressConfig() {
    }

    public static ListenAddressConfig create(String defaultId) {
        ListenAddressConfig config = new ListenAddressConfig();
        // A null or empty defaultId gets a random UUID with its dashes removed, which is a
        // 32-character hex id.
        config.id = StringUtil.isEmpty(defaultId) ? UUID.randomUUID().toString().replace("-", "") : defaultId;
        return config;
    }

    public static ListenAddressConfig create() {
        return create(null);
    }

    public int getPort() {
        return port;
    }

    public String getFormattedUrl(String hostname) {
        String portString = port != UriUtil.getDefaultHttpPort(useSsl) ? ":" + port : "";
        return String.format("%s://%s%s", useSsl ? "https" : "http", hostname, portString);
    }

    public String getUri() {
        String uri = "http" + (useSsl ? "s" : "") + "://";

        // An empty host is shown as "(any)" instead of a hostname.
        if (StringUtil.isEmpty(host)) {
            uri += "(any)";
        } else if (host.contains(":")) {
            uri += "[" + host + "]";
        } else {
            uri += host;
        }
        if (port != UriUtil.getDefaultHttpPort(useSsl)) {
            uri += ":" + port;
        }
        return uri;
    }

    public boolean hasEmapiFunction() {
        return functions != null && functions.contains(WebServerConfig.AddressFunction.EMAPI);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final ListenAddressConfig that = (ListenAddressConfig) o;
        // equals compares every field. hashCode uses a subset of those fields, so two equal
        // configs still produce the same hash.
        return port == that.port &&
                useSsl == that.useSsl &&
                Objects.equals(secureProtocolPolicy, that.secureProtocolPolicy) &&
                useCertificateForwarding == that.useCertificateForwarding &&
                Objects.equals(id, that.id) &&
                Objects.equals(host, that.host) &&
                Objects.equals(functions, that.functions) &&
                Objects.equals(certificate, that.certificate) &&
                crlCheck == that.crlCheck;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, host, port, useSsl, secureProtocolPolicy, functions, certificate);
    }

    @Override
    public void beforeGsonDeserialize() {
        // Sets the protocol policy to its default before the JSON is applied, so a value present
        // in the JSON overrides it.
        this.secureProtocolPolicy = SecureProtocolPolicy.PROVIDER_DEFAULT;
    }

    @Override
    public void afterGsonDeserialize(Set<String> deserializedFields, Map<String, JsonElement> skippedFields) {
        // skippedFields holds JSON keys that match no field. get returns null when there is no
        // "function" key, and WebServerConfig.upgradeFunction merges any such value into
        // functions.
        this.functions = WebServerConfig.upgradeFunction(functions, skippedFields.get("function"));

        // When the JSON did not set the policy, it is forced back to PROVIDER_DEFAULT in case
        // deserialization left another value.
        if (!deserializedFields.contains("secureProtocolPolicy")) {
            this.secureProtocolPolicy = SecureProtocolPolicy.PROVIDER_DEFAULT;
        }
    }

    @Override
    public String toString() {
        return String.format("%s - [ID: %s] - %s://%s:%s [%s]",
                this.getClass().getSimpleName(),
                id,
                useSsl ? "https" : "http",
                host,
                port,
                functions.stream().map(Enum::name).collect(Collectors.joining(",")));
    }
}
