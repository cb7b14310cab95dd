/*
 * Receives a media source and a proxy web server so the implementer can set up a media session
 * cookie.
 */
package com.albenex.pss.manager.webserver.api;

public interface MediaGroupBatchCookieDirectiveTarget
{
    void setupMediaSessionCookie(MediaSource source, String webServerForProxy);
}
