package com.albenex.pss.manager.logic.vds.csr;

/**
 * Thrown when a CSR signer is unable to sign a given CSR.
 */
public class VdsCsrSignerException extends Exception
{
    /**
     * Fixed so that serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = 3132460026716891603L;

    public VdsCsrSignerException(String message)
    {
        super(message);
    }
}
