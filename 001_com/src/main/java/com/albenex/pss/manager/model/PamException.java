/*
 * Checked exception reporting a failed PAM script by its path and a reason code.
 */
package com.albenex.pss.manager.model;

public class PamException extends Exception
{
    public enum PamExceptionReason
    {
        FILE_DOES_NOT_EXIST,
        FILE_NOT_READABLE,
        FILE_NOT_EXECUTABLE,
        SCRIPT_BAD_RESPONSE,
    }
    private static final long serialVersionUID = -6896034180871024040L;
    private String pamScript;
    /**
     * This field is separate from Throwable's cause, so getCause() does not return it; read it
     * through getExceptionReason.
     */
    private PamExceptionReason cause;

    public PamException(String pamScript, PamExceptionReason cause)
    {
        setExceptionReason(cause);
        this.pamScript = pamScript;
    }

    public void setExceptionReason(PamExceptionReason cause)
    {
        this.cause = cause;
    }

    public PamExceptionReason getExceptionReason()
    {
        return this.cause;
    }

    public String getPamScript()
    {
        return pamScript;
    }
    
}
