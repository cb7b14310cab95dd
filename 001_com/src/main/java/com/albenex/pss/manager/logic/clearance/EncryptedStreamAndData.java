/*
 * Carries the stream to upload together with its encryption metadata JSON. Encryption is inferred
 * from that metadata alone, so a null value means the stream is plain.
 */
package com.albenex.pss.manager.logic.clearance;

import java.io.InputStream;

public class EncryptedStreamAndData {
    private InputStream stream;
    private String encryptionData;

    public InputStream getStream() {

        return stream;
    }

    public void setStream(InputStream stream) {
        this.stream = stream;
    }

    public boolean isEncrypted() {
        return encryptionData != null;
    }

    public String getEncryptionData() {
        return encryptionData;
    }

    public void setEncryptionData(String encryptionData) {
        this.encryptionData = encryptionData;
    }

}
