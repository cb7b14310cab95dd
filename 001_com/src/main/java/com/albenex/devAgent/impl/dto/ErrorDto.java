package com.albenex.devAgent.impl.dto;

import java.util.Arrays;
import java.util.Objects;

/**
 * An error that the agent reports for a device, in the server's ErrorAdto form: an optional code
 * the server acts on, a message key, and the key's arguments.
 */
public class ErrorDto {

    public enum Code {
        MUTUAL_AUTH_FAILED
    }

    public Code errorCode;
    public String errorKey;
    public String[] errorArgs;

    /**
     * Calling with no trailing arguments stores an empty array; only an explicit null stores null.
     */
    public ErrorDto(Code errorCode, String errorKey, String... errorArgs) {
        this.errorCode = errorCode;
        this.errorKey = errorKey;
        this.errorArgs = errorArgs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ErrorDto)) {
            return false;
        }
        ErrorDto e = (ErrorDto) o;
        // The arguments are compared by content, so two errors built with equal argument lists are
        // equal.
        return errorCode == e.errorCode && Objects.equals(errorKey, e.errorKey) && Arrays.equals(errorArgs, e.errorArgs);
    }

    @Override
    public int hashCode() {
        // This hashes the same fields as equals, and Arrays.hashCode also works by content, so
        // equal errors hash alike.
        return Objects.hash(errorCode, errorKey) * 31 + Arrays.hashCode(errorArgs);
    }
}
