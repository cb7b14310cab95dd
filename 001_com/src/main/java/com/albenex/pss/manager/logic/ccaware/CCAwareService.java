package com.albenex.pss.manager.logic.ccaware;

import com.albenex.pss.manager.logic.ccaware.model.event.AwareDeviceRequestAdto;
import com.albenex.pss.manager.logic.ccaware.model.token.SasObjectAdto;
import com.albenex.pss.manager.logic.ccaware.model.token.SasTokenRequestAdto;
import com.albenex.pss.manager.logic.ccvault.OAuthAccessToken;
import com.albenex.pss.manager.util.ResultHandler;

/**
 * Asynchronous calls to the remote service. Each callback receives either a result or a failure
 * cause.
 */
public interface CCAwareService {
	/**
	 * Requests an OAuth access token for the instance.
	 */
	void getAccessToken(CCInstance instance, ResultHandler<OAuthAccessToken> callback);
	
	/**
	 * Requests a SAS token using the given access token.
	 */
	void getSasToken(CCInstance instance, SasTokenRequestAdto request, OAuthAccessToken token, ResultHandler<CCInstanceToken> callback);
	
	/**
	 * Sends an event using the given SAS token data.
	 */
	void sendEvent(CCInstance instance, AwareDeviceRequestAdto request, SasObjectAdto tokenData, ResultHandler<Void> result);
}
