/*
 * Pairs a Result code with an optional message to report the outcome of a storage validation, with
 * OK as the only success state. The Result enum groups some failures into bad-path and
 * bad-permission sets. Equality and hashing both use the code and the message, so two results with
 * the same code but different messages are not equal.
 */
package com.albenex.pss.manager.model.validation;

import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;

public class ValidationResult implements Serializable {
    private static final long serialVersionUID = -4409457452801779470L;

    public final static String RESULT_OK = "OK";

    public static enum Result {
        OK,
        UPGRADE_REQUIRED,
        ERR_NO_DIR,
        ERR_CANNOT_CREATE_DIR,
        ERR_ROOT_NOT_DIR,
        ERR_DIR_IS_ROOT,
        ERR_NO_MARKER,
        ERR_MARKER_BELONGS_TO_ANOTHER_BASESTATION,
        ERR_CANNOT_WRITE,
        ERR_CANNOT_DELETE,
        ERR_CANNOT_CREATE_MARKER,

        // Failure related to StorageManagement and Filespace:
        ERR_FILESPACE_MISSING,
        NO_FILESPACE_IN_CATEGORY,
        ERR_CANNOT_START_DRIVER,

        ERR_ACCESSING,

        ERR_CANNOT_CLEANUP,

        // Server key file missing or contains wrong key for existing storage
        ERR_WRONG_KEY;

        /**
         * True only for the three codes meaning the configured path itself is unusable; every
         * other code, OK included, gives false.
         */
        public boolean isBadPath() {
            return this == ERR_NO_DIR || this == ERR_ROOT_NOT_DIR || this == ERR_DIR_IS_ROOT;
        }

        /**
         * Covers the four codes caused by failed create, write or delete operations; this set
         * shares no member with isBadPath.
         */
        public boolean isBadPermissions() {
            return this == ERR_CANNOT_CREATE_DIR || this == ERR_CANNOT_WRITE|| this == ERR_CANNOT_DELETE
                    || this == ERR_CANNOT_CREATE_MARKER;
        }
    }

    /**
     * Success results carry a null message rather than the RESULT_OK text.
     */
    public static ValidationResult success() {
        return new ValidationResult(Result.OK, null);
    }

    private Result result;

    private String resultMessage;

    public ValidationResult(Result result, String message) {
        this.result = result;
        this.resultMessage = message;
    }

    public Result getResult() {
        return result;
    }

    public boolean isSuccess() {
        return result == Result.OK;
    }

    /**
     * Any code other than OK counts as failure, UPGRADE_REQUIRED included.
     */
    public boolean isFail() {
        return result != Result.OK;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    @Override
    public String toString() {
        return String.format("ValidationResult: %s (message='%s')", result, StringUtil.defaultIfEmpty(resultMessage, ""));
    }

    @Override
    public int hashCode() {
        return ObjectUtil.hashCode(getClass(), this.result, this.resultMessage);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof ValidationResult) {
            ValidationResult s = (ValidationResult)o;
            // Codes are compared by identity because they are enum constants; messages go through
            // ObjectUtil.areEqual.
            return result == s.result
                    && ObjectUtil.areEqual(resultMessage, s.resultMessage);
        } else {
            return false;
        }
    }
}
