/*
 * A Jetty HTTP proxy that points at the plain-HTTP outbound port of the local FIPS proxy. The HTTP
 * client sends its requests there, and the FIPS proxy passes them on as HTTPS.
 */
package com.albenex.pss.manager.logic.fips;

import java.net.URI;

import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.Origin;
import org.eclipse.jetty.http.HttpScheme;
import org.eclipse.jetty.io.ClientConnectionFactory;

class FIPSHttpProxy extends HttpProxy
{
    private final Origin.Address address;

    FIPSHttpProxy(int port)
    {
        super("localhost", port);
        address = new Origin.Address("localhost", port);
    }

    @Override
    public ClientConnectionFactory newClientConnectionFactory(ClientConnectionFactory connectionFactory)
    {
        // Returns the given factory without wrapping it, so connections to this proxy are made by
        // the destination's own factory instead of a proxy-specific one.
        return connectionFactory;
    }

    @Override
    public Origin.Address getAddress()
    {
        return address;
    }

    @Override
    public URI getURI()
    {
        return URI.create(new Origin(HttpScheme.HTTP.asString(), getAddress()).asString());
    }
}
