/*
 * Gives access to a service's server and a way to retry its startup.
 */
package com.albenex.pss.service;

public interface RestartableService {
    PssServerRemote server();

    void retryServerStartup();
}
