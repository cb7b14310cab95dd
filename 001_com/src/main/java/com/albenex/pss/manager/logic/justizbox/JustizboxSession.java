/*
 * Holds the state of one Justizbox export session: the bearer token and its expiry, the transfer
 * id, the files registered so far and a closed flag. setToken stores a token response,
 * setTransferId stores the id of the created transfer, and addFile records each registered file
 * under its server file id. The service and the export config are kept here for the code that
 * drives the session. Closing marks the session closed and closes its service.
 */
package com.albenex.pss.manager.logic.justizbox;

import com.albenex.pss.manager.logic.justizbox.dto.FileInitResponseDto;
import com.albenex.pss.manager.logic.justizbox.dto.FileMetadataDto;
import com.albenex.pss.manager.logic.justizbox.dto.FileStatusResponseDto;
import com.albenex.pss.manager.logic.justizbox.dto.TokenResponseDto;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfileJustizboxConfig;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.util.Base64;

public class JustizboxSession {

    private static final Log LOG = Log.makeLog();

    private final ExportJob exportJob;
    private final JustizboxService service;
    private final ExportProfileJustizboxConfig config;
    private final Instant creationTimestamp;

    private String token;
    private Instant validUntil;
    private String transferId;
    private boolean closed;

    /**
     * getFiles returns this list directly, so callers share the live list.
     */
    private List<FileStatusResponseDto> files = new ArrayList<>();

    public JustizboxSession(ExportJob exportJob, JustizboxService service, ExportProfileJustizboxConfig config) {
        this.exportJob = exportJob;
        this.service = service;
        this.config = config;
        creationTimestamp = DateUtil.getInstant();
    }

    public boolean isValid() {
        // setToken must be called first, because while validUntil is null Instant.isBefore throws
        // NullPointerException. A token checked exactly at its expiry instant counts as invalid.
        return DateUtil.getInstant().isBefore(validUntil);
    }

    public String getToken() {
        return token;
    }

    public String getBase64EncodedToken() {
        // Encodes the token text as UTF-8 bytes in Base64 without line breaks, for use in the
        // Bearer header. setToken must be called first.
        return Base64.encodeBase64StringUnChunked(token.getBytes(StandardCharsets.UTF_8));
    }

    public Instant getValidUntil() {
        return validUntil;
    }

    public void setToken(TokenResponseDto token) {
        this.token = token.token;
        // Replaces the token and its expiry together; validUntil is parsed from the response's
        // text form.
        this.validUntil = DateUtil.parseDateTime(token.validUntil);
    }

    public JustizboxService getService() {
        return service;
    }

    public ExportProfileJustizboxConfig getConfig() {
        return config;
    }

    public Instant getCreationTimestamp() {
        return creationTimestamp;
    }

    public String getTransferId() {
        return transferId;
    }

    public void setTransferId(String transferId) {
        this.transferId = transferId;
    }

    public void close() throws IOException {
        LOG.info("Closing Justizbox session %s", this);
        closed = true;
        // The service may be null. The closed flag is set before the service is closed, so it
        // stays set even if service.close throws.
        if (service != null) service.close();
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public String toString() {
        return "JustizboxSession{" + "job=" + (exportJob != null ? exportJob.getSignature() : "n/a") + '}';
    }

    public void addFile(FileInitResponseDto result, FileMetadataDto metadata) {
        files.add(new FileStatusResponseDto(result.fileId, metadata));
    }

    public List<FileStatusResponseDto> getFiles() {
        return files;
    }

}
