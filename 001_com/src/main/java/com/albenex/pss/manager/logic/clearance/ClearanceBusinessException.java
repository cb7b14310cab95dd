/*
 * Carries an error reported by the Clearance service as a checked exception with a readable
 * message.
 */
package com.albenex.pss.manager.logic.clearance;

import com.albenex.pss.manager.logic.clearance.dto.ClearanceExceptionDto;
import com.albenex.pss.util.StringUtil;

public class ClearanceBusinessException extends Exception {

	private static final long serialVersionUID = 5438707366226427537L;

	public ClearanceBusinessException(ClearanceExceptionDto exceptionDto) {
		// Example: code null, errorCode "E7", message "bad" and data null give the message "E7
		// bad"; a non-null code is used in place of errorCode.
		super((exceptionDto.code != null ? exceptionDto.code : exceptionDto.errorCode) + (StringUtil.isNotEmpty(exceptionDto.message) ? " " + exceptionDto.message : "") + (exceptionDto.data != null ? " - " + exceptionDto.data.toString() : ""));
	}

}
