/*
 * Issues the three HTTP calls behind CCAwareService through each instance's CCVaultHttpClient.
 * These are a client-credentials token request, a SAS token request authorized by that access
 * token, and an event post authorized by a SAS token. Responses are parsed with the shared Gson
 * from CCServiceBase. Every outcome reaches the caller's handler as an AsyncResult rather than
 * being thrown, including exceptions raised while building a request.
 */
package com.albenex.pss.manager.logic.ccaware;

import com.albenex.pss.manager.logic.ccaware.model.event.AwareDeviceRequestAdto;
import com.albenex.pss.manager.logic.ccaware.model.token.SasObjectAdto;
import com.albenex.pss.manager.logic.ccaware.model.token.SasToken;
import com.albenex.pss.manager.logic.ccaware.model.token.SasTokenListAdto;
import com.albenex.pss.manager.logic.ccaware.model.token.SasTokenRequestAdto;
import com.albenex.pss.manager.logic.ccvault.OAuthAccessToken;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.google.gson.annotations.SerializedName;

import org.eclipse.jetty.client.util.FormRequestContent;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.Fields;

public class CCAwareServiceImpl extends CCServiceBase implements CCAwareService {
	/**
	 * Gson target for the token endpoint's JSON, mapping snake_case keys to these fields;
	 * accessToken and expiresIn are handed to OAuthAccessToken.
	 */
	public static class AuthToken {
		@SerializedName("access_token")
		public String accessToken;
		@SerializedName("token_type")
		public String tokenType;
		@SerializedName("expires_in")
		public long expiresIn;
	}
	
	@Override
	public void getAccessToken(CCInstance instance, ResultHandler<OAuthAccessToken> result) {
		try {
			Fields fields = new Fields();
			fields.add("grant_type", "client_credentials");
			// The scope is the device type followed by .readwrite.
			fields.add("scope", instance.getClientScope());
			fields.add("client_id", instance.getClientId());
			// getClientSecret decrypts the stored value and can throw key or decryption
			// exceptions; the outer catch turns them into a failed result.
			fields.add("client_secret", instance.getClientSecret());

			instance.getClient().clientRequest(HttpMethod.POST, instance.getIdManagementUrl(), () -> new FormRequestContent(fields), null, res -> {
				if (res.failed()) {
					result.handle(AsyncResult.failedResult(res.cause()));
					return;
				}
				AuthToken token;
				try {
					token = gson.fromJson(res.result().response, AuthToken.class);
					// A null parse result, as Gson gives for an empty body, becomes a failure
					// instead of a null token.
					if (token == null) {
						throw new IllegalArgumentException("Cannot determine access token");
					}
				} catch (Exception e) {
					result.handle(AsyncResult.failedResult(e));
					return;
				}
				result.handle(AsyncResult.succeededResult(new OAuthAccessToken(token.accessToken, token.expiresIn)));
			});
		} catch (Throwable e) {
			result.handle(AsyncResult.failedResult(e));
		}
	}
	
	@Override
	public void getSasToken(CCInstance instance, SasTokenRequestAdto request, OAuthAccessToken token, ResultHandler<CCInstanceToken> result) {
		try {
			// Posts the JSON request with the access token. For service host H and device type T
			// the URL is H/mediafds/T/sasgen.
			instance.getClient().clientRequest(HttpMethod.POST,
					String.format("%s/mediafds/%s/sasgen", instance.getServiceHost(), instance.getDeviceType()),
					gson.toJson(request), token, res -> {
						if (res.failed()) {
							result.handle(AsyncResult.failedResult(res.cause()));
							return;
						}
						SasTokenListAdto tokenList;
						try {
							tokenList = gson.fromJson(res.result().response, SasTokenListAdto.class);
							if (tokenList == null) {
								throw new IllegalArgumentException("Cannot determine sas token list");
							}
						} catch (Exception e) {
							result.handle(AsyncResult.failedResult(e));
							return;
						}
						// The parsed list is wrapped in a SasToken and paired with the instance
						// that requested it.
						result.handle(AsyncResult.succeededResult(new CCInstanceToken(instance, new SasToken(tokenList))));
					});
		} catch (Throwable e) {
			result.handle(AsyncResult.failedResult(e));
		}
	}
	
	@Override
	public void sendEvent(CCInstance instance, AwareDeviceRequestAdto request, SasObjectAdto sasObject, ResultHandler<Void> result) {
		try {
			HttpFields.Mutable headers = HttpFields.build();
			// The SAS token string itself is the Authorization header value, so no access token is
			// passed to the request.
			headers.add("Authorization", sasObject.sasToken);
			
			instance.getClient().clientRequest(HttpMethod.POST,
					String.format("https://%s%s/%s/messages?timeout=60&api-version=2014-01",
							sasObject.resourceNamespace, sasObject.namespaceDomain, sasObject.resourceName),
					gson.toJson(request), headers, null, res -> {
						if (res.failed()) {
							result.handle(AsyncResult.failedResult(res.cause()));
							return;
						}
						// Only success matters; the response body is not read.
						result.handle(AsyncResult.succeededResult());
					});
		} catch (Throwable e) {
			result.handle(AsyncResult.failedResult(e));
		}
	}
}
