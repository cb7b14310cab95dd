/*
 * Keeps a file digest's raw bytes, its digest type and its WhenCreated value, all copied from a
 * FileDigest and exposed read-only.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.FileDigest;

public class FileDigestMetadata {
    private Digest.DigestType type;

    private byte[] digest;

    private FileDigest.WhenCreated whenCreated;

    protected FileDigestMetadata() {
    }

    public FileDigestMetadata(final FileDigest videoFileDigest) {
        this.digest = videoFileDigest.getDigestBytes();
        this.type = videoFileDigest.getDigestType();
        this.whenCreated = videoFileDigest.getWhenCreated();
    }

    /**
     * Returns the stored array itself, not a copy, so changes made by a caller show up in this
     * object.
     */
    public byte[] getDigest() {
        return digest;
    }

    public Digest.DigestType getType() {
        return type;
    }

    public FileDigest.WhenCreated getWhenCreated() {
        return whenCreated;
    }
}
