/*
 * Immutable pair of charging conditions, a full-charge flag and a minimum number of minutes,
 * compared by value; NONE asks for neither.
 */
package com.albenex.pss.manager.model;

public class TouchAssignChargeCriteria {
	public static final TouchAssignChargeCriteria NONE = new TouchAssignChargeCriteria(false, 0);
	
	public final boolean fullChargeRequired;
	public final int minChargeTimeMins;

	public TouchAssignChargeCriteria(boolean fullChargeRequired, int minChargeTime) {
		this.fullChargeRequired = fullChargeRequired;
		this.minChargeTimeMins = minChargeTime;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Minutes count toward the hash only when full charge is not required. For example,
		// (false, 30) gives (31+1237)*31+30 = 39338, while any (true, x) gives 1262. Equal objects
		// still hash alike, because equals compares both fields.
		result = prime * result + (fullChargeRequired ? 1231 : 1237);
		if(fullChargeRequired==false) {
			result = prime * result + minChargeTimeMins;
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TouchAssignChargeCriteria other = (TouchAssignChargeCriteria) obj;
		if (fullChargeRequired != other.fullChargeRequired)
			return false;
		if (minChargeTimeMins != other.minChargeTimeMins)
			return false;
		return true;
	}

	@Override
	public String toString() {
		if(fullChargeRequired) {
			return "full charge required";
		} else {
			return minChargeTimeMins+" mins required";
		}
	}
	
	
}
