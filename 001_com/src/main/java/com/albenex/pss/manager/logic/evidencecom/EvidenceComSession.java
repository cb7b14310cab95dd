/*
 * Holds the state of one export job's connection to the evidence service: the service instance,
 * its config, the OAuth token and owner id set after login, a priority used for display, and a
 * closed flag. The service methods read the token from here, so setToken must be called before any
 * authenticated request. Closing the session also closes the service and its HTTP client.
 */
package com.albenex.pss.manager.logic.evidencecom;

import com.albenex.pss.manager.logic.evidencecom.dto.TokenResponseDto;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfileEvidenceComConfig;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.time.Instant;

public class EvidenceComSession {

    private static final Log LOG = Log.makeLog();
    
    private final ExportJob exportJob;
    private final EvidenceComService service;
    private final ExportProfileEvidenceComConfig config;
    /**
     * Taken from DateUtil.getInstant() once at construction and never changed, so it records when
     * the session was opened.
     */
    private final Instant creationTimestamp;
    /**
     * Only set through setPriority and read by getPriority and toString; it stays null until set.
     */
    private ExportJob.ExportJobPriority priority;
    /**
     * Null until setToken is called; every authenticated service call dereferences it.
     */
    private TokenResponseDto token;
    private String ownerId;
    private boolean closed;
    
    public EvidenceComSession(ExportJob exportJob, EvidenceComService service, ExportProfileEvidenceComConfig config) {
        this.exportJob = exportJob;
        this.service = service;
        this.config = config;
        this.creationTimestamp = DateUtil.getInstant();
    }
    
    public void setToken(TokenResponseDto token) {
        this.token = token;
    }
    
    public EvidenceComService getService() {
        return service;
    }
    
    public ExportProfileEvidenceComConfig getConfig() {
        return config;
    }
    
    public TokenResponseDto getToken() {
        return token;
    }
    
    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }
    
    public String getOwnerId() {
        return this.ownerId;
    }
    
    @Override
    public String toString() {
        // A null export job is shown as "n/a" so the session can still be logged.
        return "EvidenceComSession{job=" + (exportJob != null ? exportJob.getSignature() : "n/a") + ", priority=" + priority + "}";
    }

    public Instant getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setPriority(ExportJob.ExportJobPriority priority) {
        this.priority = priority;
    }

    public ExportJob.ExportJobPriority getPriority() {
        return priority;
    }
    
    public ExportJob getExportJob() {
        return exportJob;
    }

    public void close() throws IOException {
        LOG.info("Closing Evidence session %s", this);
        // The flag is set before service.close(), so isClosed() reports true even if closing the
        // service throws.
        closed = true;
        service.close();
    }

    public boolean isClosed() {
        return closed;
    }
}
