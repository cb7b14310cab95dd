/*
 * Answers API-key requests with HTTP Digest. authenticate parses the Authorization header into
 * DigestCredentials, checks the realm, has useNonce accept the nonce, then passes the credentials
 * as the Secret to apiKeyLogin. On any failure it returns a 401 whose challenge carries a fresh
 * nonce from newNonce. The nonces map is shared by all requests: newNonce records and prunes
 * entries, and useNonce locks one entry's array while it advances that nonce's count.
 */
package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.manager.webserver.api.dto.AuthRequestAdto;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.http.HttpHeader;

/**
 * HTTP Digest login (RFC 7616 with MD5, qop=auth) for API keys: the key is the user name and its
 * secret the password. Nonces are issued by this authenticator and accepted for a limited time,
 * each nonce count once.
 */
public class PssApiKeyDigestAuthenticator extends PssApiKeyAuthenticator {

    /**
     * 5 * 60 * 1000 = 300000 ms; a nonce older than this is refused and dropped when the next
     * nonce is issued.
     */
    static final long NONCE_MAX_AGE_MS = 5 * 60 * 1000;

    private final SecureRandom random = new SecureRandom();
    /** Issued nonces to their issue time and the highest nonce count seen. */
    private final Map<String, long[]> nonces = new ConcurrentHashMap<>();

    public PssApiKeyDigestAuthenticator(String realm, Logic logic) {
        super(realm, logic);
    }

    @Override
    public WebServerController.LoginResult authenticate(HttpServletRequest request,
            AuthCallback callback,
            AuthRequestAdto authRequestAdto) {
        // Set only when the header parsed and the realm matched but useNonce refused the nonce;
        // the challenge then adds stale=true, telling the client to retry with the new nonce.
        boolean stale = false;
        String auth = getAuthenticationScheme(request);
        if (auth != null && auth.startsWith("Digest")) {
            DigestCredentials credentials = DigestCredentials.parse(auth, request.getMethod());
            // A header that parse rejects, or one for another realm, falls through to a challenge
            // without stale.
            if (credentials != null && realm.equals(credentials.realm)) {
                if (useNonce(credentials, System.currentTimeMillis())) {
                    // The credentials object is the Secret whose matches method checks the
                    // response; a null result falls through to the 401 challenge.
                    WebServerController.LoginResult result = apiKeyLogin(callback, credentials.username, credentials, request, authRequestAdto);
                    if (result != null) {
                        return result;
                    }
                } else {
                    stale = true;
                }
            }
        }

        // Failed to auth using digest auth, respond with a 401 challenge and a new nonce
        return WebServerController.LoginResult.loginReauthRequired(Response.status(Response.Status.UNAUTHORIZED)
                .header(HttpHeader.WWW_AUTHENTICATE.asString(), challenge(stale))
                .build());
    }

    String challenge(boolean stale) {
        // Every challenge issues and records a new nonce, stale or not.
        return "Digest realm=\"" + realm + "\", qop=\"auth\", algorithm=MD5, nonce=\"" + newNonce(System.currentTimeMillis()) + "\""
                + (stale ? ", stale=true" : "");
    }

    String newNonce(long now) {
        // Expired entries are removed only here; useNonce checks the age itself, so an expired
        // entry still in the map is refused.
        nonces.entrySet().removeIf(e -> now - e.getValue()[0] > NONCE_MAX_AGE_MS);
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String nonce = StringUtil.toHex(bytes);
        // The count slot starts at 0, so the first request using qop needs nc of at least 1, e.g.
        // "00000001".
        nonces.put(nonce, new long[]{now, 0});
        return nonce;
    }

    /**
     * True when the nonce was issued here, is not too old, and (with qop) its count is higher
     * than any seen before, so a captured request can't be replayed.
     */
    boolean useNonce(DigestCredentials credentials, long now) {
        long[] issued = nonces.get(credentials.nonce);
        if (issued == null || now - issued[0] > NONCE_MAX_AGE_MS) {
            return false;
        }
        if (credentials.qop == null) {
            return true;
        }
        long nc;
        try {
            // nc is hexadecimal: "0000000a" parses to 10, and a value that is not hex rejects the
            // request.
            nc = Long.parseLong(credentials.nc, 16);
        } catch (NumberFormatException e) {
            return false;
        }
        // Two requests on the same nonce may arrive together; locking the entry makes compare and
        // store one step, so of two with the same nc only one passes.
        synchronized (issued) {
            if (nc <= issued[1]) {
                return false;
            }
            issued[1] = nc;
        }
        return true;
    }

    /**
     * The fields of a Digest Authorization header; matches checks the response against a secret.
     */
    static class DigestCredentials implements Secret {
        final String method;
        String username;
        String realm;
        String nonce;
        String uri;
        String qop;
        String nc;
        String cnonce;
        String response;

        DigestCredentials(String method) {
            this.method = method;
        }

        static DigestCredentials parse(String header, String method) {
            // authenticate has already checked that the header starts with "Digest", so cutting
            // that word off leaves only the parameters.
            Map<String, String> params = parseParams(header.substring("Digest".length()));
            DigestCredentials c = new DigestCredentials(method);
            c.username = params.get("username");
            c.realm = params.get("realm");
            c.nonce = params.get("nonce");
            c.uri = params.get("uri");
            c.qop = params.get("qop");
            c.nc = params.get("nc");
            c.cnonce = params.get("cnonce");
            c.response = params.get("response");
            String algorithm = params.get("algorithm");
            // A missing required field, or any algorithm other than MD5, gives null; an absent
            // algorithm counts as MD5.
            if (c.username == null || c.realm == null || c.nonce == null || c.uri == null || c.response == null
                    || (algorithm != null && !algorithm.equalsIgnoreCase("MD5"))) {
                return null;
            }
            // Only qop "auth" is accepted, and it needs nc and cnonce, since matches hashes both
            // in.
            if (c.qop != null && (!c.qop.equalsIgnoreCase("auth") || c.nc == null || c.cnonce == null)) {
                return null;
            }
            return c;
        }

        @Override
        public boolean matches(String secret) {
            if (secret == null) {
                return false;
            }
            // HA1 = MD5(user:realm:secret) and HA2 = MD5(method:uri); with qop the expected value
            // is MD5(HA1:nonce:nc:cnonce:qop:HA2), without it MD5(HA1:nonce:HA2).
            String ha1 = md5Hex(username + ":" + realm + ":" + secret);
            String ha2 = md5Hex(method + ":" + uri);
            String expected = qop == null
                    ? md5Hex(ha1 + ":" + nonce + ":" + ha2)
                    : md5Hex(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
            // The client's response is lowercased to match md5Hex's lowercase hex, and
            // MessageDigest.isEqual compares the bytes without stopping at the first difference.
            return MessageDigest.isEqual(expected.getBytes(StandardCharsets.ISO_8859_1),
                    response.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /**
     * The name=value pairs of a Digest header; values may be quoted (with backslash escapes).
     */
    public static Map<String, String> parseParams(String s) {
        Map<String, String> params = new HashMap<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            while (i < n && (s.charAt(i) == ',' || Character.isWhitespace(s.charAt(i)))) i++;
            int eq = s.indexOf('=', i);
            // With no further '=', parsing ends and the pairs read so far are returned.
            if (eq < 0) break;
            // Names are lowercased, so parse's lookups ignore the header's case.
            String name = s.substring(i, eq).trim().toLowerCase(Locale.ROOT);
            i = eq + 1;
            while (i < n && Character.isWhitespace(s.charAt(i))) i++;
            StringBuilder value = new StringBuilder();
            if (i < n && s.charAt(i) == '"') {
                i++;
                while (i < n && s.charAt(i) != '"') {
                    // A backslash makes the next character literal, so \" inside a quoted value
                    // does not end it.
                    if (s.charAt(i) == '\\' && i + 1 < n) i++;
                    value.append(s.charAt(i++));
                }
                // Steps past the closing quote; an unterminated value runs to the end of the
                // string.
                i++;
            } else {
                while (i < n && s.charAt(i) != ',') value.append(s.charAt(i++));
            }
            params.put(name, value.toString().trim());
        }
        return params;
    }

    public static String md5Hex(String s) {
        try {
            // Lowercase hex, so it compares byte for byte with the lowercased response in matches.
            return StringUtil.toHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1))).toLowerCase(Locale.ROOT);
        } catch (NoSuchAlgorithmException e) {
            // A JVM without MD5 turns the checked exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
