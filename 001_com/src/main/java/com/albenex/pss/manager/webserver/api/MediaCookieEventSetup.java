/*
 * Captures the cookie setup directive that a media source builds for a proxy web server, for
 * sending on as an event string.
 */
package com.albenex.pss.manager.webserver.api;

public class MediaCookieEventSetup implements MediaGroupBatchCookieDirectiveTarget
{
    private String cookieSetup;
    
    @Override
    public void setupMediaSessionCookie(MediaSource source, String proxyWebServer)
    {
        // A null source leaves any earlier directive in place; if none was set, toEventString
        // returns null.
        if (source != null)
        {
            cookieSetup = source.getCookieSetupDirective(proxyWebServer);
        }
    }
    
    public String toEventString()
    {
        return cookieSetup;
    }
}
