package com.albenex.pss.manager.model.vds;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.Request;

/**
 * Jetty customizer that marks every request as secure.
 */
public class MarkRequestAsSecureCustomizer implements HttpConfiguration.Customizer {

    @Override
    public void customize(Connector connector, HttpConfiguration channelConfig, Request request) {
        // every request is treated as secure so that HSTS and the other
        // security headers are sent, even behind a non-SSL reverse proxy
        request.setSecure(true);
    }
    
}
