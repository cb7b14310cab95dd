/*
 * Result of one CRS poll: the phone and radio calls found.
 */
package com.albenex.pss.manager.logic.crs.model;

import java.util.ArrayList;

public class CRSMetadata {

	public ArrayList<PhoneCall> phoneCalls;
	public ArrayList<RadioCall> radioCalls;

}
