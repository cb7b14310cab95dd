/*
 * Mutable holder that carries a received JWS file signature together with the locally computed
 * digest and its type, the downloaded-to-stored file mapping, an offset, the device file name, a
 * download identifier and a size, so they pass between steps as one object.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileSignatureJws;

public class VideoJwsSignatureWrapper {
    public ExternalAgentFileSignatureJws jws;
    public Digest.DigestType computedDigestType;
    public byte[] computedDigest;
    public DownloadedToStoredFileMapping digestMapping;
    /**
     * A boxed Integer, so it can be null where no offset applies, unlike size.
     */
    public Integer originalOffset;
    public String deviceFileName;
    public String downloadDid;
    public long size;

    /**
     * Left for reflective construction; the fields then start as null, and size as 0.
     */
    @SuppressWarnings("unused")
    protected VideoJwsSignatureWrapper() {}

    public VideoJwsSignatureWrapper(
            ExternalAgentFileSignatureJws jws,
            Digest.DigestType computedDigestType,
            byte[] computedDigest,
            DownloadedToStoredFileMapping digestMapping,
            Integer originalOffset,
            String deviceFileName,
            String downloadDid,
            long size
    ) {
        this.jws = jws;
        this.computedDigestType = computedDigestType;
        this.computedDigest = computedDigest;
        this.digestMapping = digestMapping;
        this.originalOffset = originalOffset;
        this.deviceFileName = deviceFileName;
        this.downloadDid = downloadDid;
        this.size = size;
    }
}
