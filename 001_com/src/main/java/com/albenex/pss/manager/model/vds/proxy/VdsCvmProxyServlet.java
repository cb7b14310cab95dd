/*
 * Servlet entry point for proxied site requests, accepted on the WEB and CVM address functions.
 * After the address-function check it answers 503 when no VDS logic exists. It answers 404 unless
 * the central-manager feature is available and enabled in settings. Otherwise it passes the
 * request and response on to the VDS proxy manager.
 */
package com.albenex.pss.manager.model.vds.proxy;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.webserver.PssHttpServlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class VdsCvmProxyServlet extends PssHttpServlet {
    private static final long serialVersionUID = -6080708126686653628L;
    
    public VdsCvmProxyServlet() {
        super(new WebServerConfig.AddressFunction[]{WebServerConfig.AddressFunction.WEB, WebServerConfig.AddressFunction.CVM});
    }
    
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (rejectIfWrongFunction(request, response)) return;
        
        var logic = getLogic();
        var vdsLogic = logic.vdsLogic();
        if (vdsLogic == null) response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        else if (!PssOptionalFeature.hasCentralManager() || !logic.getSettings().isCentralManager()) response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        else {
            vdsLogic.getProxyManager().handleServletRequest(request, response);
        }
    }
    
    
}
