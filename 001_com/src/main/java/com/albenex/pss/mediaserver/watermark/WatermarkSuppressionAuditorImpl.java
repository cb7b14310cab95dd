/*
 * Writes one system-session audit entry of type REDACTION_PLAYBACK_WATERMARK_SUPPRESSED whose
 * message names the context's user and playback signature. String.format prints "null" for a
 * missing username or signature, so the entry is still written.
 */
package com.albenex.pss.mediaserver.watermark;

import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;

public class WatermarkSuppressionAuditorImpl implements WatermarkSuppressionAuditor {

    private final Logic logic;

    public WatermarkSuppressionAuditorImpl(Logic logic) {
        this.logic = logic;
    }

    @Override
    public void auditWatermarkSuppression(WatermarkContext watermarkContext) {
        final String msg = String.format("Username: %s, playback signature: %s", watermarkContext.username, watermarkContext.signature);
        logic.log(AuditLog.event(AuditSession.SYSTEM, AuditEntry.EventType.REDACTION_PLAYBACK_WATERMARK_SUPPRESSED, msg));
    }
}
