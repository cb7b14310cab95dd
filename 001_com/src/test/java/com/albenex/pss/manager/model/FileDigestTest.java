package com.albenex.pss.manager.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FileDigestTest {

    @Test
    void storedDigestsAreEqualByContentSoAListFindsThem() {
        List<FileDigest> digests = new ArrayList<>();
        digests.add(new FileDigest(FileDigest.WhenCreated.DOWNLOAD, Digest.DigestType.MD5, new byte[] { 9 }));
        FileDigest same = new FileDigest(FileDigest.WhenCreated.DOWNLOAD, Digest.DigestType.MD5, new byte[] { 9 });
        FileDigest otherPoint = new FileDigest(FileDigest.WhenCreated.DOWNLOAD_ORIGINAL, Digest.DigestType.MD5, new byte[] { 9 });
        assertEquals(0, digests.indexOf(same));
        assertEquals(-1, digests.indexOf(otherPoint));
        assertNotEquals(digests.get(0), new FileDigest(FileDigest.WhenCreated.DOWNLOAD, Digest.DigestType.MD5, new byte[] { 8 }));
    }
}
