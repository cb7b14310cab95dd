/*
 * Holds the Iris connection settings copied from InitSettings: the enabled flag, endpoint, login
 * credentials and domain, the token refresh period and the minimum location update interval.
 */
package com.albenex.pss.manager.logic.iris.dto;

import com.albenex.pss.manager.model.InitSettings;

public class IrisConfiguration
{
    /**
     * Values are read once here, so later changes to the settings object are not seen.
     */
    public IrisConfiguration(InitSettings settings)
    {
        this.enabled = settings.getIrisEnabled();
        this.apiEndpoint = settings.getIrisApiEndpoint();
        this.username = settings.getIrisLoginUsername();
        this.password = settings.getIrisLoginPassword();
        this.domain = settings.getIrisLoginDomain();
        this.tokenRefreshMins = settings.getIrisTokenRefreshMins();
        this.locationMinUpdateSecs = settings.getIrisLocationMinUpdateSecs();
    }

    public boolean enabled;
    public String apiEndpoint;
    public String username;
    public String password;
    public String domain;
    public int tokenRefreshMins;
    public int locationMinUpdateSecs;
}
