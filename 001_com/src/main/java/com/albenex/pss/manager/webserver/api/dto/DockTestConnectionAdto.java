/*
 * Holds the host, port and SSL flag of a connection to test; port is a boxed Integer so it can be
 * left null.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class DockTestConnectionAdto {
    public String host;
    public Integer port;
    public boolean ssl;
    
    public DockTestConnectionAdto() { }
    
    public DockTestConnectionAdto(String host, Integer port, boolean ssl) {
        this.host = host;
        this.port = port;
        this.ssl = ssl;
    }
}
