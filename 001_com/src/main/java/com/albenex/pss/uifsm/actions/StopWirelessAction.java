/*
 * Builds a stop_wireless Action that holds the request source as its enum constant name, so the
 * source must not be null.
 */
package com.albenex.pss.uifsm.actions;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.definitions.RequestSource;

public class StopWirelessAction extends Action {
	public String requestSource;

	public StopWirelessAction(RequestSource requestSource) {
		super("stop_wireless");
		
		this.requestSource = requestSource.name();
	}

}
