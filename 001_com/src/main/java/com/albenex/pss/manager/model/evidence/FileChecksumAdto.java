/*
 * One uploaded file's path, name, id and its MD5/SHA-256 checksums.
 */
package com.albenex.pss.manager.model.evidence;

public class FileChecksumAdto {
    public String path;
    public String name;
    public String id;
    public ChecksumValueAdto checksum;
}
