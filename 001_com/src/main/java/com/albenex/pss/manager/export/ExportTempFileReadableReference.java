/*
 * Handle that gives a file-store view of an ExportTempFile; the released flag makes release
 * idempotent, so only the first call lowers the readable count.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;

public class ExportTempFileReadableReference extends ExportTempFileReference {

    private boolean released;

    public ExportTempFileReadableReference(ExportTempFile tempFile) {
        super(tempFile);
    }

    public LockedFileStoreFile getFile() {
        return tempFile.getFile();
    }

    @Override
    public void release() {
        if (!released) {
            released = true;
            tempFile.releaseRef(false);
        }
    }

}
