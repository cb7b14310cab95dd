/*
 * Obtains OAuth access tokens with the client-credentials grant. The constructor fixes the four
 * form fields once, and getAccessToken posts them as a form to the token endpoint, then turns the
 * JSON reply into an OAuthAccessToken. Results and failures reach the caller through the handler.
 */
package com.albenex.pss.manager.logic.ccvault2.service;

import com.albenex.pss.manager.logic.ccvault.CCVaultHttpClient;
import com.albenex.pss.manager.logic.ccvault.OAuthAccessToken;
import com.albenex.pss.manager.logic.ccvault.service.ServiceBase;
import com.albenex.pss.manager.logic.ccvault.service.TokenService;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.google.gson.annotations.SerializedName;

import org.eclipse.jetty.client.util.FormRequestContent;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.Fields;

public class TokenServiceImpl extends ServiceBase implements TokenService {
  /**
   * Shared by all token requests; it is filled once in the constructor and only read after that.
   */
  private final Fields fields = new Fields();

  public TokenServiceImpl(CCVaultHttpClient client, String clientId, String clientSecret, String clientScope) {
    super(client);
    fields.add("grant_type", "client_credentials");
    fields.add("scope", clientScope);
    fields.add("client_id", clientId);
    fields.add("client_secret", clientSecret);
  }

  @Override
  public void getAccessToken(
      ResultHandler<OAuthAccessToken> result) {
    client.clientRequest(
        HttpMethod.POST,
        "/as/token.oauth2",
        () -> new FormRequestContent(
            fields),
        null,
        (res) -> {
          if (res.failed()) {
            result.handle(AsyncResult.failedResult(res.cause()));
            return;
          }
          AuthToken token = null;
          try {
            // Any exception becomes a failed result, including a parse error and a null token from
            // an empty body.
            token = gson.fromJson(res.result().response, AuthToken.class);
            if (token == null) {
              throw new IllegalArgumentException("Cannot determine access token");
            }
          }
          catch (Exception err) {
            result.handle(AsyncResult.failedResult(err));
            return;
          }
          // Only access_token and expires_in go into OAuthAccessToken; token_type is parsed but
          // not passed on.
          result.handle(
              AsyncResult.succeededResult(new OAuthAccessToken(token.accessToken, token.expiresIn)));
        });
  }

  /**
   * Shape of the token endpoint's JSON reply, with snake_case keys mapped by SerializedName; a
   * missing expires_in leaves expiresIn at 0.
   */
  public static class AuthToken {
    @SerializedName("access_token")
    public String accessToken;
    @SerializedName("token_type")
    public String tokenType;
    @SerializedName("expires_in")
    public long expiresIn;
  }
}
