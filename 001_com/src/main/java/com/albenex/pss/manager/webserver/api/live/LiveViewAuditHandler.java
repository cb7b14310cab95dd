/*
 * Audit handler for live view. It gives the base class the source AvStream, read again from the
 * context's stream on every call.
 */
package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.avstream.AbstractAvStreamAuditHandler;
import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;

public class LiveViewAuditHandler extends AbstractAvStreamAuditHandler
{
    private final LiveViewAvStreamContext streamContext;

    public LiveViewAuditHandler(Logic logic, LiveViewAvStreamContext streamContext, AuditSession auditSession, String description)
    {
        super(logic, auditSession, description);
        this.streamContext = streamContext;
    }

    @Override
    protected AvStream getStreamSource()
    {
        return this.streamContext.stream().getSrc();
    }

}
