/*
 * Turns an RTSP server's 401 reply into an AuthResult that signs later requests. authenticate
 * reads every WWW-Authenticate header in order and returns the first Digest challenge that digest
 * can answer, else a Basic answer, else null. digest computes HA1 and a random client nonce once
 * per challenge. The returned lambda then computes HA2 and the response for each request it is
 * applied to. All applies of one digest AuthResult share a single nonce counter, so a new 401
 * needs a new authenticate call, which restarts the counter with a new client nonce.
 */
package com.albenex.pss.manager.webserver.rtsp;

import static com.albenex.pss.manager.webserver.auth.PssApiKeyDigestAuthenticator.md5Hex;
import static com.albenex.pss.manager.webserver.auth.PssApiKeyDigestAuthenticator.parseParams;

import com.albenex.pss.avstream.LocalVideoInputAuth;
import com.albenex.pss.util.StringUtil;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.rtsp.RtspHeaderNames;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers an RTSP server's 401 challenge with the input's credentials: Digest (RFC 2617, MD5,
 * with or without qop=auth) when the server offers it, else Basic.
 */
public class RtspAuthentication {
    /**
     * May be null, and then authenticate answers no challenge.
     */
    private final LocalVideoInputAuth auth;

    public RtspAuthentication(LocalVideoInputAuth auth) {
        this.auth = auth;
    }

    /**
     * Credentials that answer one challenge; apply puts them on each request sent after it.
     */
    public interface AuthResult {
        void apply(FullHttpRequest request);
    }

    /**
     * The credentials for the challenges of response, or null when there are no credentials or
     * no challenge that can be answered.
     */
    public AuthResult authenticate(FullHttpRequest request, FullHttpResponse response) {
        // A user name is required for both schemes; a null password is later hashed as an empty
        // string.
        if (auth == null || auth.userName == null) {
            return null;
        }
        List<String> challenges = response.headers().getAll(RtspHeaderNames.WWW_AUTHENTICATE);
        AuthResult basic = null;
        for (String challenge : challenges) {
            // The scheme is the first whitespace-separated token, lowercased, so "Digest
            // realm=..." and "DIGEST realm=..." both give "digest".
            String scheme = challenge.trim().split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
            if (scheme.equals("digest")) {
                // substring(6) drops the six letters of the scheme word from the trimmed
                // challenge, leaving only its parameters.
                AuthResult digest = digest(parseParams(challenge.trim().substring(6)));
                if (digest != null) {
                    // An answerable Digest challenge wins at once, even over a Basic challenge met
                    // earlier in the list.
                    return digest;
                }
            } else if (scheme.equals("basic")) {
                // The header is built once here and set unchanged on each request; a later Basic
                // challenge only replaces an equal answer.
                String header = auth.toBasicAuthHeader();
                basic = r -> r.headers().set(RtspHeaderNames.AUTHORIZATION, header);
            }
        }
        return basic;
    }

    private AuthResult digest(Map<String, String> params) {
        String realm = params.get("realm");
        String nonce = params.get("nonce");
        String algorithm = params.get("algorithm");
        // A missing algorithm means MD5; any other, such as SHA-256, makes this challenge
        // unanswerable, so the loop goes on.
        if (realm == null || nonce == null || (algorithm != null && !algorithm.equalsIgnoreCase("MD5"))) {
            return null;
        }
        String opaque = params.get("opaque");
        boolean qopAuth = false;
        String qop = params.get("qop");
        if (qop != null) {
            for (String q : qop.split(",")) {
                // For example, "auth,auth-int" gives true, while "auth-int" alone leaves it false
                // and the challenge is refused.
                qopAuth |= q.trim().equalsIgnoreCase("auth");
            }
            if (!qopAuth) {
                return null;
            }
        }
        final boolean useQop = qopAuth;
        // HA1 = MD5(user:realm:password) does not depend on the request, so it is computed once
        // per challenge.
        final String ha1 = md5Hex(auth.userName + ":" + realm + ":" + (auth.password == null ? "" : auth.password));
        byte[] cnonceBytes = new byte[8];
        new SecureRandom().nextBytes(cnonceBytes);
        // Eight random bytes give a 16-hex-digit client nonce, kept for every request signed with
        // this result.
        final String cnonce = StringUtil.toHex(cnonceBytes);
        // A one-element array lets the lambda increment a counter shared by every apply call.
        final int[] nc = {0};
        return request -> {
            String uri = request.uri();
            String ha2 = md5Hex(request.method().name() + ":" + uri);
            StringBuilder sb = new StringBuilder("Digest username=\"").append(auth.userName)
                    .append("\", realm=\"").append(realm)
                    .append("\", nonce=\"").append(nonce)
                    .append("\", uri=\"").append(uri).append("\"");
            if (useQop) {
                String ncValue;
                // The lock gives concurrent applies distinct counts; the first is "00000001".
                synchronized (nc) {
                    ncValue = String.format("%08x", ++nc[0]);
                }
                // With qop, response = MD5(HA1:nonce:nc:cnonce:auth:HA2).
                sb.append(", qop=auth, nc=").append(ncValue).append(", cnonce=\"").append(cnonce)
                        .append("\", response=\"").append(md5Hex(ha1 + ":" + nonce + ":" + ncValue + ":" + cnonce + ":auth:" + ha2)).append("\"");
            } else {
                // Without qop, the older form MD5(HA1:nonce:HA2) is used, with no nc or cnonce.
                sb.append(", response=\"").append(md5Hex(ha1 + ":" + nonce + ":" + ha2)).append("\"");
            }
            // The server's opaque value is sent back unchanged.
            if (opaque != null) {
                sb.append(", opaque=\"").append(opaque).append("\"");
            }
            request.headers().set(RtspHeaderNames.AUTHORIZATION, sb.toString());
        };
    }
}
