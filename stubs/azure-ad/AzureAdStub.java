/*
 * STAND-IN for Azure Active Directory (the sign-in service and the Graph API), for runs of the user import tool
 * on a machine that cannot reach Microsoft's services. It is not part of the product.
 *
 * It is an HTTPS proxy on 127.0.0.1: the tool's JVM is started with https.proxyHost/https.proxyPort pointing at it
 * and a trust store holding its certificate (see run.sh). Tunnels to the configured authority host
 * (login.microsoftonline.com) and to graph.microsoft.com are answered here, from the tenant data file given as
 * argument:
 *   GET  /common/discovery/instance            instance discovery of the sign-in library
 *   POST /{tenant}/oauth2/v2.0/token           client-credentials login, checks tenant, client id and secret
 *   GET  /v1.0/groups                          the groups ($select honoured)
 *   GET  /v1.0/groups/{id}/members             the members of a group, as directory objects
 *   POST /v1.0/directoryObjects/microsoft.graph.getByIds  users and groups by id ($select honoured)
 * Anything else answers 404.
 *
 * Usage: java -cp gson.jar AzureAdStub.java PORT KEYSTORE.p12 KEYSTORE_PASSWORD TENANT_DATA.json
 * Tenant data: {"tenant", "clientId", "clientSecret", "users": [{"id", ...}], "groups": [{"id", ..., "members": [ids]}]}
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class AzureAdStub {

    private final JsonObject tenant;

    AzureAdStub(JsonObject tenant) {
        this.tenant = tenant;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, args[2].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, args[2].toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        AzureAdStub stub = new AzureAdStub(JsonParser.parseString(Files.readString(Path.of(args[3]))).getAsJsonObject());
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Azure AD stand-in listening on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> stub.serve(socket, tls)).start();
            }
        }
    }

    /** One proxy connection: CONNECT host:443, then HTTP requests inside the TLS tunnel until the client closes. */
    private void serve(Socket socket, SSLContext tls) {
        try (socket) {
            InputStream raw = socket.getInputStream();
            String connect = readLine(raw);
            while (!readLine(raw).isEmpty()) {
                // proxy request headers are not needed
            }
            if (connect == null || !connect.startsWith("CONNECT ")) {
                socket.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            String host = connect.split(" ")[1].split(":")[0];
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, host, socket.getPort(), true);
            ssl.setUseClientMode(false);
            InputStream in = ssl.getInputStream();
            OutputStream out = ssl.getOutputStream();
            String requestLine;
            while ((requestLine = readLine(in)) != null && !requestLine.isEmpty()) {
                Map<String, String> headers = new HashMap<>();
                String line;
                while (!(line = readLine(in)).isEmpty()) {
                    int colon = line.indexOf(':');
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
                byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                String[] parts = requestLine.split(" ");
                System.out.println(host + " " + parts[0] + " " + parts[1]);
                String[] response = handle(host, parts[0], parts[1], new String(body, StandardCharsets.UTF_8));
                byte[] bytes = response[1].getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.1 " + response[0] + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                        + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(bytes);
                out.flush();
            }
        } catch (IOException e) {
            // the client closed the tunnel
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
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

    private String[] handle(String host, String method, String target, String body) {
        String path = target.split("\\?")[0];
        Map<String, String> query = decodeForm(target.contains("?") ? target.substring(target.indexOf('?') + 1) : null);
        String tenantId = tenant.get("tenant").getAsString();
        if (path.equals("/common/discovery/instance")) {
            JsonObject metadata = new JsonObject();
            metadata.addProperty("preferred_network", host);
            metadata.addProperty("preferred_cache", host);
            JsonArray aliases = new JsonArray();
            aliases.add(host);
            metadata.add("aliases", aliases);
            JsonObject discovery = new JsonObject();
            discovery.addProperty("tenant_discovery_endpoint", "https://" + host + "/" + tenantId + "/v2.0/.well-known/openid-configuration");
            discovery.addProperty("api-version", "1.1");
            JsonArray list = new JsonArray();
            list.add(metadata);
            discovery.add("metadata", list);
            return new String[]{"200 OK", discovery.toString()};
        }
        // Only the tenant id from the file is accepted in the token path, not a domain name of the
        // tenant as Azure AD also allows, and grant_type and scope are not checked.
        if (method.equals("POST") && path.equals("/" + tenantId + "/oauth2/v2.0/token")) {
            Map<String, String> form = decodeForm(body);
            if (!tenant.get("clientId").getAsString().equals(form.get("client_id"))
                    || !tenant.get("clientSecret").getAsString().equals(form.get("client_secret"))) {
                return new String[]{"401 Unauthorized", "{\"error\":\"invalid_client\",\"error_description\":\"Invalid client credentials\"}"};
            }
            String token = UUID.randomUUID().toString();
            return new String[]{"200 OK", "{\"token_type\":\"Bearer\",\"expires_in\":3599,\"ext_expires_in\":3599,\"access_token\":\"" + token + "\"}"};
        }
        String select = query.get("$select");
        JsonArray value = new JsonArray();
        if (method.equals("GET") && path.equals("/v1.0/groups")) {
            tenant.getAsJsonArray("groups").forEach(g -> value.add(view(g.getAsJsonObject(), "group", select)));
        } else if (method.equals("GET") && path.matches("/v1\\.0/groups/[^/]+/members")) {
            find(path.split("/")[3]).getAsJsonArray("members").forEach(id -> {
                JsonObject member = find(id.getAsString());
                if (member != null) {
                    value.add(view(member, typeOf(member), select));
                }
            });
        } else if (method.equals("POST") && path.equals("/v1.0/directoryObjects/microsoft.graph.getByIds")) {
            // The optional types filter of getByIds is ignored, so every matching user or group is
            // returned.
            JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("ids").forEach(id -> {
                JsonObject object = find(id.getAsString());
                if (object != null) {
                    value.add(view(object, typeOf(object), select));
                }
            });
        } else {
            // Graph answers an unknown path with an error object, but here the body is an empty
            // JSON object.
            return new String[]{"404 Not Found", "{}"};
        }
        JsonObject page = new JsonObject();
        page.add("value", value);
        return new String[]{"200 OK", page.toString()};
    }

    private JsonObject find(String id) {
        for (String kind : new String[]{"users", "groups"}) {
            for (JsonElement e : tenant.getAsJsonArray(kind)) {
                if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private String typeOf(JsonObject object) {
        return tenant.getAsJsonArray("groups").contains(object) ? "group" : "user";
    }

    /** The object as Graph returns it: its type, and only the selected properties when $select is given. */
    private static JsonObject view(JsonObject object, String type, String select) {
        JsonObject view = new JsonObject();
        view.addProperty("@odata.type", "#microsoft.graph." + type);
        Set<String> selected = select == null ? null : new HashSet<>(Arrays.asList(select.split(",")));
        object.entrySet().stream()
                .filter(e -> !e.getKey().equals("members") && (selected == null || selected.contains(e.getKey())))
                .forEach(e -> view.add(e.getKey(), e.getValue()));
        return view;
    }
}
