package com.albenex.pss.manager.model.vds.customizer;

import com.albenex.pss.manager.model.WebServerConfig;

import java.util.Set;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.Request;

/**
 * Add an attribute to each request that contains the purposes of the connector it arrived on.
 */
@SuppressWarnings("unused")
public class AttachAddressPurposeCustomizer implements HttpConfiguration.Customizer {
    public static final String CONNECTOR_PURPOSE_HEADER_NAME = "CONNECTOR_PURPOSE";
    /**
     * The same set instance is attached to every request on the connector.
     */
    private final Set<WebServerConfig.AddressFunction> functions;

    public AttachAddressPurposeCustomizer(Set<WebServerConfig.AddressFunction> functions) {
        this.functions = functions;
    }

    /**
     * Attaches the purpose attribute.
     *
     * @param connector the connector that received the request.
     * @param config    the connector's HttpConfiguration.
     * @param request   the current request.
     */
    @Override
    public void customize(Connector connector, HttpConfiguration config, Request request) {
        // The name says header, but this sets a request attribute and no HTTP header.
        request.setAttribute(CONNECTOR_PURPOSE_HEADER_NAME, functions);
    }
}
