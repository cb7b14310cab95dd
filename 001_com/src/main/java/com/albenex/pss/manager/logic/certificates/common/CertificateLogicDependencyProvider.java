/*
 * Supplies certificate logic with its collaborators: the connection info service is fixed at
 * construction, while one CertificateWebRequestHelper is created on first request and then reused.
 */
package com.albenex.pss.manager.logic.certificates.common;

import com.albenex.pss.manager.logic.certificates.connectioninfo.ConnectionInfoService;

public class CertificateLogicDependencyProvider {
    
    private CertificateWebRequestHelper certificateWebRequestHelper;
    private final ConnectionInfoService connectionInfoService;
    
    public CertificateLogicDependencyProvider(ConnectionInfoService connectionInfoService) {
        this.connectionInfoService = connectionInfoService;
    }
    
    public CertificateWebRequestHelper getWebRequestHelper() {
        // The helper is created on the first call only; every later call returns that same
        // instance.
        if(certificateWebRequestHelper == null) {
            certificateWebRequestHelper = new CertificateWebRequestHelper();
        }
        return certificateWebRequestHelper;
    }
    
    public ConnectionInfoService getConnectionInfoService() {
        return connectionInfoService;
    }
    
}
