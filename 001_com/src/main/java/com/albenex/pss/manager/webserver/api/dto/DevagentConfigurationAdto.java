/*
 * Holds the connection settings of a device agent: host, basestation id, port, SSL flag and API
 * key and secret. The class is Serializable and compares by value over all six fields.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.io.Serializable;
import java.util.Objects;

public class DevagentConfigurationAdto implements Serializable {
    /**
     * Fixes the serialization version so Java serialization does not derive one from the class
     * shape.
     */
    private static final long serialVersionUID = -657098145094789223L;
    public String hostname;
    public String basestationId;
    public int port;
    public boolean useSsl;
    public String apiKey;
    public String apiSecret;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance never compares equal.
        if (o == null || getClass() != o.getClass()) return false;
        DevagentConfigurationAdto that = (DevagentConfigurationAdto) o;
        return port == that.port &&
                useSsl == that.useSsl &&
                Objects.equals(hostname, that.hostname) &&
                Objects.equals(basestationId, that.basestationId) &&
                Objects.equals(apiKey, that.apiKey) &&
                Objects.equals(apiSecret, that.apiSecret);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares.
        return Objects.hash(hostname, basestationId, port, useSsl, apiKey, apiSecret);
    }
}
