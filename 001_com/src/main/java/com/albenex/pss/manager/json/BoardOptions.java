/*
 * Holds a board's chassis type and the chassis types it may choose from, and reports whether that
 * choice is configurable. Configurability currently rests on the chassis-type check alone. The
 * static areEqual compares both fields and handles null arguments.
 */
package com.albenex.pss.manager.json;

import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Reported information about a WB's board options 
 */
public class BoardOptions implements Serializable {
	private static final long serialVersionUID = -6079802940120146423L;
	
	private String chassisType;
	private String[] chassisOptions;
	
	protected BoardOptions() {		
	}
	
	public BoardOptions(String chassisType) {
		this.chassisType = chassisType;
	}
	
	public BoardOptions(String [] chassisOptions, String chassisType) {
		this.chassisType = chassisType;
		this.chassisOptions = chassisOptions;
	}
	
	/**
	 * @return the chassisType
	 */
	public String getChassisType() {
		return chassisType;
	}
	
	/**
	 * @return the chassisOptions
	 */
	public String[] getChassisOptions() {
		return chassisOptions;
	}
	
	/**
	 * Returns true if the ChassisType option is configurable
	 */
	public boolean isChassisTypeConfigurable() {
		// Configurable needs a current type and at least two options; e.g. a type with options
		// ["A"] gives false, while ["A","B"] gives true.
		return this.chassisType != null && this.chassisOptions != null && this.chassisOptions.length > 1;
	}
	
	/**
	 * Returns true if any of the options available are configurable
	 */
	public boolean isConfigurable() {
		return isChassisTypeConfigurable();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Arrays.hashCode hashes the option contents and gives 0 for a null array.
		result = prime * result + Arrays.hashCode(chassisOptions);
		result = prime * result + ((chassisType == null) ? 0 : chassisType.hashCode());
		return result;
	}
	
	public static boolean areEqual(BoardOptions b1, BoardOptions b2) {
		// If either argument is null, the result is true only when both are null.
		if( b1 == null  ||  b2 == null )
			return b1 == b2;
		
		return StringUtil.areEqual(b1.chassisType, b2.chassisType)  &&
				Arrays.equals(b1.chassisOptions, b2.chassisOptions);
	}	
}
