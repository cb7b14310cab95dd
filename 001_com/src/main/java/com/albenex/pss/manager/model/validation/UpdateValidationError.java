/*
 * Holds one update validation failure as public final fields: a code, an area and a message
 * formatted at construction from a pattern and its arguments, which toString prints as area, then
 * code, then message.
 */
package com.albenex.pss.manager.model.validation;

import com.albenex.pss.util.StringUtil;

import java.io.Serializable;

public class UpdateValidationError implements Serializable {
    private static final long serialVersionUID = -6970840684144057328L;

    public static enum ValidationErrorCode {
        MISSING, INVALID, OTHER, OUT_OF_RANGE, NO_LIVE_FOOTAGE
    }

    public final ValidationErrorCode code;

    public final String area;

    public final String error;

    public UpdateValidationError(ValidationErrorCode code, String area, String error, Object ... args) {
        // These checks run only when the JVM has assertions enabled; otherwise null values are
        // stored as given.
        assert code != null;
        assert area != null;
        assert error != null;

        this.code = code;
        this.area = area;
        this.error = StringUtil.f(error, args);
    }

    @Override
    public String toString() {
        return String.format("Error[%s] %s : %s", area, code, error);
    }
}
