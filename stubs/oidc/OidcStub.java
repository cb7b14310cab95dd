/*
 * STAND-IN for an OpenID Connect sign-in provider, for runs of the server's SSO login (OAuth2 realms,
 * com.albenex.pss.manager.logic.authentication.OAuth2Service) on a machine that cannot reach one. It is not part
 * of the product.
 *
 * A plain HTTP server on 127.0.0.1 whose issuer is http://127.0.0.1:PORT (the realm's issuerUrl). It makes an RSA
 * key pair at start, signs its ID tokens with it (RS256) and answers, from the data file given as argument:
 *   GET  /.well-known/openid-configuration   the provider metadata
 *   GET  /jwks                               the public key
 *   GET  /authorize                          no login page: 302 to redirect_uri?code=...&state=... for the user
 *                                            named by login_hint (preferred_username or sub), else the first user
 *   POST /token                              authorization_code grant, client_secret_basic; checks the client id and
 *                                            secret, the code and its redirect_uri; answers an opaque access token
 *                                            and an ID token holding iss, aud, exp, iat and the user's claims
 *   GET  /logout                             the end-session endpoint (200)
 * Anything else answers 404.
 *
 * Usage: java -cp gson.jar OidcStub.java PORT USERS.json
 * Data: {"clientId", "clientSecret", "users": [{"sub", ...claims put in the ID token, e.g. preferred_username,
 * name, groups}]}
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * main loads the data file, makes the RSA key pair and starts a loopback server whose one handler
 * dispatches by method and path. authorize stores the chosen user and redirect URI in codes under
 * a random code. token removes that entry, so each code works once, and signs the ID token with
 * the key that /jwks publishes under KEY_ID; the key and KEY_ID are new on each start.
 */
public class OidcStub {
    private static final String KEY_ID = UUID.randomUUID().toString();
    private static final Base64.Encoder B64URL = Base64.getUrlEncoder().withoutPadding();
    private static JsonObject data;
    private static KeyPair keyPair;
    private static String issuer;
    /** Codes given out at /authorize and not yet used: code -> {user, redirectUri}. */
    private static final Map<String, Object[]> codes = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        data = JsonParser.parseString(Files.readString(Path.of(args[1]))).getAsJsonObject();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", OidcStub::handle);
        server.start();
        issuer = "http://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("OIDC stand-in, issuer " + issuer);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            System.out.println(method + " " + path);
            // The metadata has no userinfo_endpoint, and that path answers 404, so claims reach
            // the client only through the ID token.
            if (method.equals("GET") && path.equals("/.well-known/openid-configuration")) {
                JsonObject metadata = new JsonObject();
                metadata.addProperty("issuer", issuer);
                metadata.addProperty("authorization_endpoint", issuer + "/authorize");
                metadata.addProperty("token_endpoint", issuer + "/token");
                metadata.addProperty("jwks_uri", issuer + "/jwks");
                metadata.addProperty("end_session_endpoint", issuer + "/logout");
                metadata.add("response_types_supported", array("code"));
                metadata.add("subject_types_supported", array("public"));
                metadata.add("id_token_signing_alg_values_supported", array("RS256"));
                send(exchange, 200, metadata);
            } else if (method.equals("GET") && path.equals("/jwks")) {
                RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
                JsonObject key = new JsonObject();
                key.addProperty("kty", "RSA");
                key.addProperty("kid", KEY_ID);
                key.addProperty("use", "sig");
                key.addProperty("alg", "RS256");
                key.addProperty("n", B64URL.encodeToString(unsigned(publicKey.getModulus())));
                key.addProperty("e", B64URL.encodeToString(unsigned(publicKey.getPublicExponent())));
                JsonObject keys = new JsonObject();
                keys.add("keys", new JsonArray());
                keys.getAsJsonArray("keys").add(key);
                send(exchange, 200, keys);
            } else if (method.equals("GET") && path.equals("/authorize")) {
                authorize(exchange, decodeForm(exchange.getRequestURI().getRawQuery()));
            } else if (method.equals("POST") && path.equals("/token")) {
                token(exchange, decodeForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (path.equals("/logout")) {
                // Any method reaches /logout, and it answers 200 with an empty JSON object; unlike
                // OpenID RP-initiated logout, it never redirects to a post_logout_redirect_uri.
                send(exchange, 200, new JsonObject());
            } else {
                send(exchange, 404, error("not_found", path));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        JsonObject user = null;
        String hint = query.get("login_hint");
        for (JsonElement u : data.getAsJsonArray("users")) {
            JsonObject o = u.getAsJsonObject();
            if (hint == null || hint.equals(string(o, "preferred_username")) || hint.equals(string(o, "sub"))) {
                user = o;
                break;
            }
        }
        // scope, nonce and code_challenge are never read; OpenID Connect requires a sent nonce to
        // come back in the ID token, and token never adds one.
        if (!data.get("clientId").getAsString().equals(query.get("client_id")) || query.get("redirect_uri") == null) {
            send(exchange, 400, error("invalid_request", "unknown client_id or no redirect_uri"));
        } else if (!"code".equals(query.get("response_type"))) {
            send(exchange, 400, error("unsupported_response_type", "only code"));
        } else if (user == null) {
            send(exchange, 400, error("access_denied", "unknown user " + hint));
        } else {
            String code = UUID.randomUUID().toString();
            // Codes carry no expiry; each stays usable until token redeems it.
            codes.put(code, new Object[]{user, query.get("redirect_uri")});
            String location = query.get("redirect_uri") + (query.get("redirect_uri").contains("?") ? "&" : "?") + "code=" + code
                    + (query.get("state") != null ? "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8) : "");
            exchange.getResponseHeaders().add("Location", location);
            exchange.sendResponseHeaders(302, -1);
        }
    }

    private static void token(HttpExchange exchange, Map<String, String> form) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Only client_secret_basic is accepted: credentials sent as client_id and client_secret
        // form fields (the client_secret_post method) get 401, and a PKCE code_verifier is never
        // checked.
        String[] client = authorization != null && authorization.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)
                : new String[0];
        if (client.length != 2 || !data.get("clientId").getAsString().equals(URLDecoder.decode(client[0], StandardCharsets.UTF_8))
                || !data.get("clientSecret").getAsString().equals(URLDecoder.decode(client[1], StandardCharsets.UTF_8))) {
            send(exchange, 401, error("invalid_client", "Invalid client credentials"));
            return;
        }
        if (!"authorization_code".equals(form.get("grant_type"))) {
            send(exchange, 400, error("unsupported_grant_type", "only authorization_code"));
            return;
        }
        Object[] grant = form.get("code") == null ? null : codes.remove(form.get("code"));
        if (grant == null || !grant[1].equals(form.get("redirect_uri"))) {
            send(exchange, 400, error("invalid_grant", "unknown or used code, or another redirect_uri"));
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = ((JsonObject) grant[0]).deepCopy();
        claims.addProperty("iss", issuer);
        claims.addProperty("aud", data.get("clientId").getAsString());
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + 3600);
        JsonObject header = new JsonObject();
        header.addProperty("alg", "RS256");
        header.addProperty("typ", "JWT");
        header.addProperty("kid", KEY_ID);
        String signingInput = B64URL.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + B64URL.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
        JsonObject tokens = new JsonObject();
        tokens.addProperty("access_token", UUID.randomUUID().toString());
        tokens.addProperty("token_type", "Bearer");
        tokens.addProperty("expires_in", 3600);
        tokens.addProperty("id_token", signingInput + "." + B64URL.encodeToString(signature.sign()));
        send(exchange, 200, tokens);
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.getResponseHeaders().add("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static JsonObject error(String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return o;
    }

    private static JsonArray array(String value) {
        JsonArray a = new JsonArray();
        a.add(value);
        return a;
    }

    private static String string(JsonObject o, String name) {
        return o.has(name) ? o.get(name).getAsString() : null;
    }

    /** A big integer's magnitude without the sign byte, as JWK wants it. */
    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static Map<String, String> decodeForm(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }
}
