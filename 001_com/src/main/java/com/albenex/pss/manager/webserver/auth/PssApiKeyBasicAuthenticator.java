/*
 * Authenticates an API key sent as HTTP Basic credentials. It decodes the Base64 user:password
 * pair and uses the key name as the user and the password as the secret, compared by exact string
 * equality through apiKeyLogin. Any decoding failure or failed login yields a 401 carrying a Basic
 * challenge for the realm.
 */
package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.manager.webserver.api.dto.AuthRequestAdto;
import com.google.common.io.BaseEncoding;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.ArrayUtils;
import org.eclipse.jetty.http.HttpHeader;

public class PssApiKeyBasicAuthenticator extends PssApiKeyAuthenticator {

    public PssApiKeyBasicAuthenticator(String realm, Logic logic) {
        super(realm, logic);
    }

    
    @Override
    public WebServerController.LoginResult authenticate(HttpServletRequest request, 
            AuthCallback callback,
            AuthRequestAdto authRequestAdto) {
        
        String auth = request.getHeader(HttpHeader.AUTHORIZATION.asString());
        // Only the Authorization header is read here, so a credential sent in X-Sessionless-Auth
        // falls through to the challenge below.
        if (auth != null && auth.startsWith("Basic")) {
            try {
                // Skips the six characters of "Basic ". Guava's decode throws
                // IllegalArgumentException on malformed Base64, which the catch below turns into
                // the challenge.
                byte[] authBytes = BaseEncoding.base64().decode(auth.subSequence(6, auth.length()));
                // Splits at the first colon, so the password may itself contain colons. For
                // example, "k1:a:b" gives user "k1" and password "a:b".
                int colonIndex = ArrayUtils.indexOf(authBytes, (byte)':');
                if (colonIndex == -1) {
                    throw new IllegalArgumentException("Could not find colon in basic auth string");
                }
                // ISO-8859-1 maps each byte to exactly one char, so no input bytes are rejected.
                String user = new String(authBytes, 0, colonIndex, StandardCharsets.ISO_8859_1);
                String pass = new String(authBytes, colonIndex+1, authBytes.length-colonIndex-1, StandardCharsets.ISO_8859_1);
                // Here the lambda receives the stored secret, and it matches only if it equals the
                // decoded password.
                WebServerController.LoginResult result = apiKeyLogin(callback, user, secret -> secret.equals(pass), request, authRequestAdto);
                if(result != null) {
                    return result;
                }
            } catch (IllegalArgumentException e) {
                
            }
        }

        // Failed to auth using basic auth, respond with a 401 challenge
        return WebServerController.LoginResult.loginReauthRequired(Response.status(Response.Status.UNAUTHORIZED)
                        .header(HttpHeader.WWW_AUTHENTICATE.asString(), "Basic realm=\"" + realm + "\"")
                        .build());
    }

}
