/*
 * Base for handles on an ExportTempFile; each subclass implements release to give back its own
 * count, and the optional flag is only stored here for callers.
 */
package com.albenex.pss.manager.export;

public abstract class ExportTempFileReference {

    protected ExportTempFile tempFile;
    private boolean optional;

    public ExportTempFileReference(ExportTempFile tempFile) {
        this.tempFile = tempFile;
    }

    public ExportTempFile getTempFile() {
        return tempFile;
    }

    public abstract void release();

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }
}
