/*
 * Audit handler for an RTSP session: it passes the logic, audit session and description to the
 * base class and supplies the stream from the RTSP data source.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.avstream.AbstractAvStreamAuditHandler;
import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspDataSource;

public class RtspAuditHandler extends AbstractAvStreamAuditHandler {
    private final RtspDataSource rtspDataSource;

    public RtspAuditHandler(Logic logic, RtspDataSource rtspDataSource, AuditSession auditSession, String description) {
        super(logic, auditSession, description);
        this.rtspDataSource = rtspDataSource;
    }

    @Override
    protected AvStream getStreamSource() {
        // The data source is asked on each call rather than once at construction.
        return rtspDataSource.getSource();
    }
}
