package com.albenex.pss.manager.logic.filestore;

import java.util.Objects;

/**
 * A reference to a file by file space id and path, which can be passed on (as in media DTOs) and
 * resolved again through a FileStoreFileRefResolver.
 */
public class FileStoreFileRef {

    public long fileSpaceId;
    public String filePath;

    /**
     * For frameworks that fill in the fields after construction.
     */
    protected FileStoreFileRef() {
    }

    public FileStoreFileRef(long fileSpaceId, String filePath) {
        this.fileSpaceId = fileSpaceId;
        this.filePath = filePath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match keeps equals symmetric: a subclass never equals a plain reference with
        // the same fields.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        FileStoreFileRef r = (FileStoreFileRef) o;
        // Paths compare as plain strings, so "/a" and "a" are different references even though the
        // drivers map both to one file.
        return fileSpaceId == r.fileSpaceId && Objects.equals(filePath, r.filePath);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so references work as map and set keys.
        return Objects.hash(fileSpaceId, filePath);
    }

    @Override
    public String toString() {
        // E.g. space 3 and path "a/b.mp4" print as "3:a/b.mp4".
        return fileSpaceId + ":" + filePath;
    }
}
