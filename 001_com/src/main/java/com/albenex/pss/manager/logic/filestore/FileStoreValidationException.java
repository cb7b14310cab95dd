package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.validation.ValidationResult;

/**
 * A file store failed a check of its root; carries the validation result to report.
 */
public class FileStoreValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ValidationResult.Result result;

    public FileStoreValidationException(ValidationResult.Result result, String message) {
        super(message);
        this.result = result;
    }

    /**
     * A new result is built on each call from the code and the message given to the constructor.
     */
    public ValidationResult getValidationResult() {
        return new ValidationResult(result, getMessage());
    }
}
