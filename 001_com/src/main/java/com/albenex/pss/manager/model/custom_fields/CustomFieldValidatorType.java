/*
 * Kinds of custom-field validator, with a forgiving parser.
 */
package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.util.StringUtil;

public enum CustomFieldValidatorType {
	
	PATTERN, ADVANCED;
	
	/**
	 * Upper-cases before lookup, so "advanced" gives ADVANCED; empty or unknown input gives
	 * PATTERN.
	 */
	public static CustomFieldValidatorType fromValue(String value) {
		if(StringUtil.isEmpty(value)) {
			return CustomFieldValidatorType.PATTERN;
		}
		try {
			return CustomFieldValidatorType.valueOf(value.toUpperCase());
		}catch (Throwable e) {
			return CustomFieldValidatorType.PATTERN;
		}
		
	}
}
