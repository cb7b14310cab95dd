package com.albenex.pss.manager.logic.ccvault;

/**
 * Metadata about a C-Vault upload.
 */
public class CCVaultUploadMetadata
{
    /**
     * FK to request.
     */
    public CCVaultRequest request;
    /**
     * Serial of the device that originated the upload.
     */
    public String deviceSerial;
    /**
     * User who started the upload.
     */
    public String user;
}
