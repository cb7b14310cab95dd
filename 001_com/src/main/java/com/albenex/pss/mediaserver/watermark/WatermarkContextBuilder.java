/*
 * Produces a WatermarkContext from an HTTP request, from a visit, or by refreshing an existing
 * context for a visit.
 */
package com.albenex.pss.mediaserver.watermark;

import com.albenex.pss.manager.webserver.auth.PssVisit;

import jakarta.servlet.http.HttpServletRequest;

public interface WatermarkContextBuilder {

    public WatermarkContext build(HttpServletRequest request);
    public WatermarkContext build(PssVisit visit);
    public WatermarkContext build(WatermarkContext initial, PssVisit visit);

}
