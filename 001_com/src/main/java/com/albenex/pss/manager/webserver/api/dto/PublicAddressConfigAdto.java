/*
 * Copies a public address configuration (id, allowed address functions and URL) into a transfer
 * object.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.WebServerConfig;

import java.util.ArrayList;
import java.util.List;

public class PublicAddressConfigAdto
{
    protected PublicAddressConfigAdto() { }

    public PublicAddressConfigAdto(PublicAddressConfig publicAddressConfig)
    {
        this.id = publicAddressConfig.id;
        // Copying into a new list means later changes to the configuration's list do not show up
        // in this object.
        this.functions = new ArrayList<>(publicAddressConfig.functions);
        this.url = publicAddressConfig.url;
    }

    public String id;
    public List<WebServerConfig.AddressFunction> functions;
    public String url;
}
