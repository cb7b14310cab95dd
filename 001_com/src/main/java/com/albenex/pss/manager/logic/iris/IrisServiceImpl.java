/*
 * Implements the Iris calls as JSON POSTs through IrisHttpClient. Each request serialises its DTO
 * with Gson. The callback turns transport failures, unparsable bodies and replies with success
 * false into failed results; otherwise it succeeds with the token or with no value. initialise
 * must run before either call, since it creates the client and Gson.
 */
package com.albenex.pss.manager.logic.iris;

import com.albenex.pss.manager.logic.iris.dto.Device;
import com.albenex.pss.manager.logic.iris.dto.IrisLogin;
import com.albenex.pss.manager.logic.iris.dto.IrisLoginResponse;
import com.albenex.pss.manager.logic.iris.dto.IrisResponse;
import com.albenex.pss.manager.logic.iris.http.IrisException;
import com.albenex.pss.manager.logic.iris.http.IrisHttpClient;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.http.HttpUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.eclipse.jetty.http.HttpMethod;

public class IrisServiceImpl implements IrisService {

    private final IrisLogic logic;
    private IrisHttpClient httpClient;
    private Gson gson;

    public IrisServiceImpl(IrisLogic logic) {
        this.logic = logic;
    }

    @Override
    public void initialise() throws Exception {
        initialise(
                new IrisHttpClient(
                        HttpUtil.getHttpClient(),
                        logic.getConfiguration().apiEndpoint,
                        logic.getExecutor()
                ));
    }

    /**
     * Package-private so a prepared client can be injected in place of the one built from
     * configuration.
     */
    void initialise(IrisHttpClient client) {
        gson = new GsonBuilder().disableHtmlEscaping().create();
        httpClient = client;
    }

    @Override
    public void getAccessToken(IrisLogin login, ResultHandler<String> result) {
        httpClient.clientRequest(
                HttpMethod.POST,
                "/login",
                gson.toJson(login),
                null,
                res -> {
                    if (res.failed()) {
                        result.handle(AsyncResult.failedResult(res.cause()));
                        return;
                    }
                    try {
                        IrisLoginResponse loginResponse = gson.fromJson(res.result(), IrisLoginResponse.class);
                        // An empty body parses to null, which throws here and becomes a failed
                        // result in the catch.
                        if (!loginResponse.success) {
                            // A refused login becomes an IrisException carrying the reply and
                            // status 401.
                            result.handle(AsyncResult.failedResult(new IrisException(loginResponse, 401)));
                            return;
                        }

                        result.handle(AsyncResult.succeededResult(loginResponse.token));
                    }
                    catch (Throwable e) {
                        result.handle(AsyncResult.failedResult(e));
                    }
                }
        );
    }

    @Override
    public void sendPosition(Device device, String token, ResultHandler<Void> result) {
        httpClient.clientRequest(
                HttpMethod.POST,
                "/sendPosition",
                gson.toJson(device),
                token,
                res -> {
                    if (res.failed()) {
                        result.handle(AsyncResult.failedResult(res.cause()));
                        return;
                    }
                    try {
                        IrisResponse response = gson.fromJson(res.result(), IrisResponse.class);
                        if (!response.success) {
                            // An unsuccessful position reply is wrapped with status 400; the
                            // tracker resets the token only when the failure is an
                            // IrisAuthException.
                            result.handle(AsyncResult.failedResult(new IrisException(response, 400)));
                            return;
                        }

                        result.handle(AsyncResult.succeededResult());
                    }
                    catch (Throwable e) {
                        result.handle(AsyncResult.failedResult(e));
                    }
                }
        );
    }

}
