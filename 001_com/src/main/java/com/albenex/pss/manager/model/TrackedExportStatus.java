package com.albenex.pss.manager.model;

public enum TrackedExportStatus {
	NO, FAIL, YES;

	/**
	 * Only an exact, case-sensitive constant name maps to its value; any other name falls back to
	 * NO.
	 */
	public static TrackedExportStatus valueOfOrDefault(String status) {
		try {
			return TrackedExportStatus.valueOf(status);
		} catch (IllegalArgumentException e) {
			return TrackedExportStatus.NO;
		}
	}
}
