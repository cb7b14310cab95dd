/*
 * A CalipsaException subtype built from a message, a message and cause, or a CalipsaExceptionDto
 * such as CalipsaUtil.exceptionDtoFromJson produces from an error body.
 */
package com.albenex.pss.manager.logic.calipsa;

import com.albenex.pss.manager.logic.calipsa.dto.CalipsaExceptionDto;

public class CalipsaTimedOutException extends CalipsaException {

    private static final long serialVersionUID = -6937216389670549299L;

    public CalipsaTimedOutException(String s) {
        super(s);
    }

    public CalipsaTimedOutException(String s, Throwable cause) {
        super(s, cause);
    }

    public CalipsaTimedOutException(CalipsaExceptionDto calipsaExceptionDto) {
        super(calipsaExceptionDto);
    }

}
