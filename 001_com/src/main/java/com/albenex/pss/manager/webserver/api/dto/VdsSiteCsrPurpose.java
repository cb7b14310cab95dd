/*
 * Lists what a site signing request can be for, each with a readable description and a flag for
 * whether its key spec must be predefined.
 */
package com.albenex.pss.manager.webserver.api.dto;

public enum VdsSiteCsrPurpose {
	FOOTAGE_SIGNING_CA("footage signing CA"),
	DEVICE_VMA_CLIENT("device client certificate"),
	VMA_SIGNING("signing certificate");
	
	private final String description;
	
	VdsSiteCsrPurpose(String description) {
		this.description = description;
	}
	
	public String getDescription() {
		return description;
	}
	
	public boolean requiresPredefinedKeySpec() {
		// An exhaustive switch expression with no default, so adding a constant without a case
		// here stops compilation.
		return switch (this) {
		case FOOTAGE_SIGNING_CA -> true;
		case DEVICE_VMA_CLIENT -> false;
		case VMA_SIGNING -> true;
		};
	}
}
