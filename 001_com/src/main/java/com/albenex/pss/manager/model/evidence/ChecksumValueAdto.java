package com.albenex.pss.manager.model.evidence;

/**
 * Checksum data sent to ECV
 */
public class ChecksumValueAdto {

    /**
     * MD5 checksum value
     */
    public String md5;
    /**
     * SHA-256 checksum value
     */
    public String sha256;
}
