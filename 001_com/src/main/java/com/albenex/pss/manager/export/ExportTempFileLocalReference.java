/*
 * Handle that gives raw File access to an ExportTempFile; the released flag makes release
 * idempotent, so only the first call lowers the local count.
 */
package com.albenex.pss.manager.export;

import java.io.File;

public class ExportTempFileLocalReference extends ExportTempFileReference {
    private boolean released;

    public ExportTempFileLocalReference(ExportTempFile tempFile) {
        super(tempFile);
    }

    public File getLocalFile() {
        return tempFile.getLocalFile();
    }

    @Override
    public void release() {
        if (!released) {
            released = true;
            tempFile.releaseRef(true);
        }
    }

}
