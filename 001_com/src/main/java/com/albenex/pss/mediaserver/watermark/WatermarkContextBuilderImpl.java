/*
 * Builds watermark contexts for the current visit, formatting today's date and the current time
 * with the visit's client bundle.
 */
package com.albenex.pss.mediaserver.watermark;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDate;
import java.util.Date;
import java.util.UUID;

public class WatermarkContextBuilderImpl implements WatermarkContextBuilder {

    @Override
    public WatermarkContext build(HttpServletRequest request) {
        PssVisit visit = PssVisit.get(request, false, false);
        // When the request has no visit, the default context with empty strings is returned.
        return visit != null ? this.build(visit) : WatermarkContext.createDefault();
    }

    @Override
    public WatermarkContext build(PssVisit visit) {
        UiBundle.Accessor clientBundle = visit.getClientBundle();
        LocalDate date = LocalDate.now();
        // Each call generates a fresh random UUID as the signature.
        return new WatermarkContext(
                visit.getUsername(),
                clientBundle.formatShortDate(date),
                clientBundle.formatTimeSecs(new Date()),
                UUID.randomUUID().toString()
        );
    }

    @Override
    public WatermarkContext build(WatermarkContext context, PssVisit visit) {
        UiBundle.Accessor clientBundle = visit.getClientBundle();
        LocalDate date = LocalDate.now();
        // Keeps the username and signature from the given context but restamps the date and time,
        // so a context can be refreshed without its signature changing.
        return new WatermarkContext(
                context.username,
                clientBundle.formatShortDate(date),
                clientBundle.formatTimeSecs(new Date()),
                context.signature
        );
    }
}
