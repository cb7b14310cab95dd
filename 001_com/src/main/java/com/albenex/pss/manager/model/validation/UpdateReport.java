package com.albenex.pss.manager.model.validation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts NOT_STARTED and only moves to INVALID through invalid(); nothing shown ever sets OK, so
 * callers must assign it.
 */
public class UpdateReport implements Serializable {
    public enum UpdateResult {
        NOT_STARTED, INVALID, OK
    }

    private static final long serialVersionUID = 4366902539992302554L;

    public UpdateResult result = UpdateResult.NOT_STARTED;

    public List<UpdateValidationError> errors = new ArrayList<>();

    /**
     * Records the error and marks the report INVALID; once invalid, a later error never restores
     * the state, and errors keep insertion order.
     */
    public void invalid(UpdateValidationError.ValidationErrorCode code, String area, String error, Object ... args) {
        errors.add(new UpdateValidationError(code, area, error, args));
        result = UpdateResult.INVALID;
    }

    /**
     * Return the first update validation error recorded, or null if empty
     *
     * @return Return the first update validation error recorded, or null if empty
     */
    public UpdateValidationError getFirstError() {
        return errors.isEmpty() ? null : errors.get(0);
    }

    /**
     * Return true if overall validation was <code>OK</code>
     *
     * @return Return true if overall validation was <code>OK</code>
     */
    public boolean isOk() {
        return result == UpdateResult.OK;
    }

    /**
     * Return true if overall validation is <code>OK</code> or <code>NOT_STARTED</code>
     *
     * @return Return true if overall validation is <code>OK</code> or <code>NOT_STARTED</code>
     */
    public boolean canContinue() {
        // NOT_STARTED counts as continuable, so a report with no errors lets work proceed.
        return result == UpdateResult.OK || result == UpdateResult.NOT_STARTED;
    }

}
