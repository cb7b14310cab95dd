package com.albenex.pss.manager.model;

public enum IncidentControlState {
	
	SITE, LOCAL, CENTRE, GONE;
	
	/**
	 * @param hasCentre whether there is a Centre
	 * @return true when state is SITE, or when state is LOCAL and there is a Centre.
	 */
	public boolean hasChangeableState(boolean hasCentre) {
		// GONE and CENTRE never allow changes, and LOCAL does only when there is a centre.
		return 	equals(SITE) // Sites able to make changes 
				||
				(hasCentre && equals(LOCAL)); // Those with a centre able to make changes if doing so locally.
	}
	
}
