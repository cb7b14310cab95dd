package com.albenex.pss.manager.logic.pdf.auditlog;

/**
 * A failure while building an audit log PDF; it ends the generation.
 */
public class PdfGenerationException extends RuntimeException {
    private static final long serialVersionUID = 6617391520553928105L;

    /**
     * Unchecked, so it passes up through the generation code without throws clauses until
     * something catches it.
     */
    public PdfGenerationException(String message) {
        super(message);
    }

    public PdfGenerationException(Throwable cause) {
        super(cause);
    }

    public PdfGenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}
