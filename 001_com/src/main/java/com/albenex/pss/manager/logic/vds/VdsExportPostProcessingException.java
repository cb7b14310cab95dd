/*
 * Checked exception that pairs an ExportFailReason with a message and optional cause, so whoever
 * catches it can read the reason back through getExportFail().
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.export.ExportFailReason;

public class VdsExportPostProcessingException extends Exception
{
    private static final long serialVersionUID = 2974539627860201090L;

    private ExportFailReason fail;

    public VdsExportPostProcessingException(ExportFailReason fail, String message, Throwable cause)
    {
        super(message, cause);
        this.fail = fail;
    }

    public VdsExportPostProcessingException(ExportFailReason fail, String message)
    {
        super(message);
        this.fail = fail;
    }

    public ExportFailReason getExportFail()
    {
        return fail;
    }
}
