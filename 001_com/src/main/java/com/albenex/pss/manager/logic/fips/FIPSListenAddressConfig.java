/*
 * An immutable value copy of a ListenAddressConfig for the FIPS proxy. from copies the id, host
 * and port, and builds a new VdsCertificate from the source certificate's data, passphrase and
 * alias. equals and hashCode cover all four fields, so two configs are equal only when id, host,
 * port and certificate all match.
 */
package com.albenex.pss.manager.logic.fips;

import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.vds.VdsCertificate;

import java.util.Objects;

public class FIPSListenAddressConfig
{
    public final String hostname;
    public final int port;
    public final VdsCertificate certificate;
    public final String listenAddressId;

    private FIPSListenAddressConfig(String listenAddressId, String hostname, int port, VdsCertificate certificate)
    {
        this.hostname = hostname;
        this.port = port;
        this.certificate = certificate;
        this.listenAddressId = listenAddressId;
    }

    /**
     * Reads source.certificate directly, so a source whose certificate is null fails here with a
     * NullPointerException.
     */
    public static FIPSListenAddressConfig from(ListenAddressConfig source)
    {
        VdsCertificate copiedCert = new VdsCertificate(
                 source.certificate.getCertificate()
                , source.certificate.getPassphrase()
                , source.certificate.getAlias());

        return new FIPSListenAddressConfig(source.id, source.host, source.port, copiedCert);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        FIPSListenAddressConfig that = (FIPSListenAddressConfig) o;
        // The port is compared first as a primitive. The other three fields are compared with
        // equals called on this object's values, so those values must be non-null.
        return port == that.port
                && hostname.equals(that.hostname)
                && certificate.equals(that.certificate)
                && listenAddressId.equals(that.listenAddressId);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(hostname, port, certificate, listenAddressId);
    }
}
