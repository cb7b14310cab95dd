/*
 * Plain holder for the Pendo API key, script URL and cspUrls strings.
 */
package com.albenex.pss.manager.model.msiportal;

public class PendoConfigAdto {

    public String apiKey;
    public String cspUrls;
    public String scriptUrl;

}
