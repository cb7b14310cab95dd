package com.albenex.pss.manager.logic.calipsa;

import com.albenex.pss.manager.logic.calipsa.dto.CalipsaExceptionDto;
import com.albenex.pss.util.StringUtil;

/**
 * Base class for exceptions in the Calipsa package.
 */
public class CalipsaException extends Exception {

    /**
     * Error Codes and diagnostic codes will be set when the Exception
     * is thrown as a result of a request that returned an error response
     * from the Calipsa API.
     */
    private String code;
    private String diagnosticCode;

    private static final long serialVersionUID = -7603568641329886179L;

    public CalipsaException(CalipsaExceptionDto exceptionDto) {
        super(StringUtil.isNotEmpty(exceptionDto.message) ? exceptionDto.message : "");
        this.code = exceptionDto.code;
        this.diagnosticCode = exceptionDto.diagnosticCode;
    }

    public CalipsaException(String message) {
        super(message);
    }

    public CalipsaException(String message, String code) {
        super(message);
        this.code = code;
    }

    public CalipsaException(String message, Throwable e) {
        super(message, e);
    }

    /**
     * Puts the code and diagnostic code before the message, leaving out any that are empty. For
     * example: "Code: 401 Diagnostic Code: X msg".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        if (StringUtil.isNotEmpty(this.code)) {
            sb.append("Code: ").append(this.code).append(" ");
        }

        if (StringUtil.isNotEmpty(this.diagnosticCode)) {
            sb.append("Diagnostic Code: ").append(this.diagnosticCode).append(" ");
        }

        sb.append(getMessage());

        return sb.toString();
    }

    public String getErrorCode() {
        return this.code;
    }

    public String getDiagnosticCode() {
        return this.diagnosticCode;
    }
}
