/*
 * Asynchronous calls to the Iris API: set-up, posting a device position with an access token, and
 * logging in to get a token.
 */
package com.albenex.pss.manager.logic.iris;

import com.albenex.pss.manager.logic.iris.dto.Device;
import com.albenex.pss.manager.logic.iris.dto.IrisLogin;
import com.albenex.pss.manager.util.ResultHandler;

public interface IrisService {

    void initialise() throws Exception;

    void sendPosition(Device device, String token, ResultHandler<Void> result);

    void getAccessToken(IrisLogin login, ResultHandler<String> handler);

}
