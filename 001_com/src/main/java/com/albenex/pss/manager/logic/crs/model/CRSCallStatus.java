/*
 * Integer codes for a call's import state: new, succeeded or failed.
 */
package com.albenex.pss.manager.logic.crs.model;

public class CRSCallStatus {
	public static final int IMPORT_NEW = 0;
	public static final int IMPORT_SUCCESS = 1;
	public static final int IMPORT_FAIL = 2;
	
}
