/*
 * Checked exception for M500E configuration generation failures. It carries one reason whose
 * string key is read through getExceptionReason.
 */
package com.albenex.pss.manager.logic.device;

public class M500EConfigGenerationException extends Exception {
	private static final long serialVersionUID = -6321783489388043585L;

	/**
	 * Each reason maps to a fixed string key, returned unchanged by getErrorType.
	 */
	public enum M500EConfigGenerationExceptionReason {
		NO_BOUNDARY_SERVICE_URL("m500EBootstrapQRCodeNoBoundaryServiceUrl"),
		NO_DEVICE_ID("m500EBootstrapQRCodeNoDeviceId"),
		INVALID_DEVICE_ID("m500EBootstrapQRCodeGenerationInvalidDeviceId"),
		QR_CODE_GENERATION_FAILURE("m500EBootstrapQRCodeGenerationFailed"),
		TOO_MANY_DEVICES("m500EBootstrapQRCodeTooManyDevices"),
		MULTIPLE_DEVICE_PROFILES("m500EBootstrapQRCodeMultipleDeviceProfiles");

		private final String errorType;

		M500EConfigGenerationExceptionReason(String errorType) {
			this.errorType = errorType;
		}

		public String getErrorType() {
			return this.errorType;
		}
	}

	private final M500EConfigGenerationExceptionReason reason;

	public M500EConfigGenerationException(M500EConfigGenerationExceptionReason reason) {
		this.reason = reason;
	}

	/**
	 * Returns the reason's string key rather than the enum constant.
	 */
	public String getExceptionReason() {
		return this.reason.getErrorType();
	}

}
