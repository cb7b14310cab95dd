/*
 * Holds a validation outcome in which the first warning wins. success() marks the result valid,
 * while setWarning records one ErrorAdto, clears valid and ignores any later calls.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class GridCoreValidationResultAdto {
	public boolean valid;
	public ErrorAdto warning;
	
	public void setWarning(String errorKey, String... errorArgs) {
		if(warning==null) {
			valid = false;
			warning = new ErrorAdto();
			warning.errorKey = errorKey;
			// With no arguments passed, errorArgs on the warning is left unset.
			if(errorArgs!=null && errorArgs.length>0) {
				warning.errorArgs = errorArgs;
			}
		}
	}
	
	public static GridCoreValidationResultAdto success() {
		GridCoreValidationResultAdto adto = new GridCoreValidationResultAdto();
		adto.valid=true;
		return adto;
	}
}
