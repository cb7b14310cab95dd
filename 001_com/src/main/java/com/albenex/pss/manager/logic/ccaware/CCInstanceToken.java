/*
 * Pairs a SAS token with the instance it is handed out for.
 */
package com.albenex.pss.manager.logic.ccaware;

import com.albenex.pss.manager.logic.ccaware.model.token.SasToken;

public class CCInstanceToken {
	public CCInstance instance;
	public SasToken token;
	
	public CCInstanceToken(CCInstance instance, SasToken token) {
		this.instance = instance;
		this.token = token;
	}
}
