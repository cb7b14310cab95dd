/*
 * STAND-IN for the AI redaction service (Calipsa), for runs of com.albenex.pss.manager.logic.calipsa on a machine that
 * cannot reach it. It is not part of the product, and makes no detection of its own.
 *
 * A plain HTTP server on 127.0.0.1 answering what CalipsaHttpServiceImpl calls, in the forms its DTOs read; each call
 * must carry the tenant id and API key given on the command line (X-Tenant-Id, X-Api-Key), else 401:
 *   POST   /redaction/service/projects               create a project ({"projectID"}); its analysis then runs:
 *          the clip is fetched from the signed URL that the project's callbackVideoURL answers, probed with
 *          ffprobe, and QUEUED, PROCESSING, then COMPLETE (with the web app URL) or ERROR are posted to
 *          callbackAnalysisUpdateURL
 *   GET    /redaction/service/projects[?projectGroup=G], /redaction/service/projects/ID    projects
 *   DELETE /redaction/service/projects/ID
 *   GET    /redaction/service/projects/ID/exports[/EXPORT], DELETE .../exports/EXPORT     exports (renders)
 *   GET    /redaction/service/projects/ID/exports/EXPORT/video                            the rendered MP4 (Range)
 * and a plain web app in place of the service's editor:
 *   GET    /app/ID?access_token=T   checks the token at the project's callbackAuthorizationURL; if allowed, renders
 *          an export: the clip through Debian's ffmpeg with one fixed rule (a box in the middle of the frame, a
 *          third of its width and height, is blurred); QUEUED, WORKING, then COMPLETE (video URL, SHA-1) or ERROR
 *          are posted to callbackExportUpdateURL
 * Callbacks carry the tenant id and the project's callbacksAPIKey; a status update that can't be delivered is only
 * logged (the server also polls the project and its exports).
 *
 * Usage: java -cp gson.jar CalipsaStub.java PORT TENANT_ID API_KEY WORK_FOLDER   (PORT 0 picks one; "PORT n" is printed)
 * The server reaches it through the AI redaction settings: baseUrlCalipsaService http://127.0.0.1:PORT.
 */

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalipsaStub {
    private static final String PREFIX = "/redaction/service/projects";
    private static final Gson GSON = new Gson();
    private static final Map<String, JsonObject> projects = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, JsonObject>> exports = new ConcurrentHashMap<>();
    private static final ExecutorService work = Executors.newFixedThreadPool(2);
    private static final HttpClient http = HttpClient.newHttpClient();
    private static String tenant;
    private static String apiKey;
    private static Path root;
    private static String base;

    public static void main(String[] args) throws IOException {
        tenant = args[1];
        apiKey = args[2];
        root = Path.of(args[3]);
        Files.createDirectories(root);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", CalipsaStub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("PORT " + server.getAddress().getPort());
        System.out.flush();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String body;
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher m;
            if ((m = Pattern.compile("/app/([^/]+)").matcher(path)).matches()) {
                webApp(ex, m.group(1), query(ex.getRequestURI().getRawQuery()));
            } else if (!path.startsWith(PREFIX)) {
                error(ex, 404, "Not found");
            } else if (!tenant.equals(ex.getRequestHeaders().getFirst("X-Tenant-Id")) || !apiKey.equals(ex.getRequestHeaders().getFirst("X-Api-Key"))) {
                error(ex, 401, "Invalid tenant or API key");
            } else if (path.equals(PREFIX) && method.equals("POST")) {
                create(ex, JsonParser.parseString(body).getAsJsonObject());
            } else if (path.equals(PREFIX) && method.equals("GET")) {
                String group = query(ex.getRequestURI().getRawQuery()).get("projectGroup");
                JsonArray list = new JsonArray();
                projects.values().stream().filter(p -> group == null || group.equals(p.get("projectGroup").getAsString())).forEach(p -> list.add(copy(p)));
                send(ex, 200, "application/json", GSON.toJson(list));
            } else if ((m = Pattern.compile(PREFIX + "/([^/]+)(/exports(/([^/]+)(/video)?)?)?").matcher(path)).matches()) {
                JsonObject project = projects.get(m.group(1));
                Map<String, JsonObject> projectExports = exports.get(m.group(1));
                JsonObject export = m.group(4) == null || projectExports == null ? null : projectExports.get(m.group(4));
                if (project == null || (m.group(4) != null && export == null)) {
                    error(ex, 404, "Not found");
                } else if (method.equals("DELETE")) {
                    if (export != null) {
                        projectExports.remove(m.group(4));
                        Files.deleteIfExists(root.resolve(m.group(1)).resolve(m.group(4) + ".mp4"));
                    } else {
                        projects.remove(m.group(1));
                        exports.remove(m.group(1));
                        delete(root.resolve(m.group(1)));
                    }
                    send(ex, 204, null, "");
                } else if (m.group(5) != null) {
                    video(ex, root.resolve(m.group(1)).resolve(m.group(4) + ".mp4"));
                } else if (export != null) {
                    send(ex, 200, "application/json", toJson(export));
                } else if (m.group(2) != null) {
                    JsonArray list = new JsonArray();
                    projectExports.values().forEach(e -> list.add(copy(e)));
                    send(ex, 200, "application/json", GSON.toJson(list));
                } else {
                    send(ex, 200, "application/json", toJson(project));
                }
            } else {
                error(ex, 404, "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            error(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void create(HttpExchange ex, JsonObject request) throws IOException {
        String id = UUID.randomUUID().toString();
        JsonObject project = request.deepCopy();
        project.remove("videoDuration");
        project.addProperty("id", id);
        project.addProperty("status", "QUEUED");
        project.addProperty("progress", 0);
        project.addProperty("projectCreatedTimestamp", Instant.now().toString());
        projects.put(id, project);
        exports.put(id, new ConcurrentHashMap<>());
        work.submit(() -> analyse(id, project));
        JsonObject res = new JsonObject();
        res.addProperty("projectID", id);
        send(ex, 201, "application/json", GSON.toJson(res));
    }

    /** Fetches the clip from the signed URL that the server hands out, and checks that it holds video. */
    private static void analyse(String id, JsonObject project) {
        try {
            analysisUpdate(project, "QUEUED", 0, null);
            put(project, "analysisStartedTimestamp", Instant.now().toString());
            JsonObject video = JsonParser.parseString(callback(project, "callbackVideoURL", null)).getAsJsonObject();
            Path dir = Files.createDirectories(root.resolve(id));
            HttpResponse<Path> res = http.send(HttpRequest.newBuilder(URI.create(video.get("videoURL").getAsString())).build(),
                    HttpResponse.BodyHandlers.ofFile(dir.resolve("source")));
            if (res.statusCode() != 200) {
                throw new IOException("Fetching the video: HTTP " + res.statusCode());
            }
            analysisUpdate(project, "PROCESSING", 50, null);
            String streams = exec(List.of("ffprobe", "-v", "error", "-select_streams", "v", "-show_entries", "stream=codec_type", "-of", "csv=p=0", dir.resolve("source").toString()));
            if (!streams.contains("video")) {
                throw new IOException("The clip has no video");
            }
            put(project, "analysisCompletedTimestamp", Instant.now().toString());
            analysisUpdate(project, "COMPLETE", 100, base + "/app/" + id);
        } catch (Exception e) {
            e.printStackTrace();
            analysisUpdate(project, "ERROR", 0, null);
        }
    }

    private static void analysisUpdate(JsonObject project, String status, int progress, String webAppURL) {
        put(project, "status", status);
        put(project, "progress", progress);
        if (webAppURL != null) {
            put(project, "webAppURL", webAppURL);
        }
        JsonObject current = copy(project);
        JsonObject update = new JsonObject();
        update.addProperty("projectID", current.get("id").getAsString());
        for (String field : List.of("status", "progress", "projectCreatedTimestamp", "analysisStartedTimestamp", "analysisCompletedTimestamp", "webAppURL")) {
            if (current.has(field)) {
                update.add(field, current.get(field));
            }
        }
        notify(project, "callbackAnalysisUpdateURL", update);
    }

    /** The editor's place: a user who arrives with a valid access token gets an export rendered. */
    private static void webApp(HttpExchange ex, String id, Map<String, String> q) throws Exception {
        JsonObject project = projects.get(id);
        if (project == null || !"COMPLETE".equals(copy(project).get("status").getAsString())) {
            error(ex, 404, "No analysed project " + id);
            return;
        }
        JsonObject auth = new JsonObject();
        auth.addProperty("access_token", q.get("access_token"));
        auth.addProperty("projectID", id);
        JsonObject allowed;
        try {
            allowed = JsonParser.parseString(callback(project, "callbackAuthorizationURL", auth)).getAsJsonObject();
        } catch (IOException e) {
            error(ex, 401, "Not authorised: " + e.getMessage());
            return;
        }
        if (!allowed.get("allowed").getAsBoolean()) {
            error(ex, 401, "Not authorised");
            return;
        }
        JsonObject export = new JsonObject();
        String exportId = UUID.randomUUID().toString();
        export.addProperty("projectID", id);
        export.addProperty("exportID", exportId);
        export.addProperty("username", allowed.get("username").getAsString());
        export.addProperty("exportName", "Export " + (exports.get(id).size() + 1));
        export.addProperty("status", "QUEUED");
        export.addProperty("progress", 0);
        export.addProperty("exportStartedTimestamp", Instant.now().toString());
        exports.get(id).put(exportId, export);
        work.submit(() -> render(project, export));
        send(ex, 200, "text/plain", "Rendering export " + exportId + " of project " + id + " for " + export.get("username").getAsString() + "\n");
    }

    private static void render(JsonObject project, JsonObject export) {
        Path dir = root.resolve(project.get("id").getAsString());
        String exportId = export.get("exportID").getAsString();
        try {
            exportUpdate(project, export, "QUEUED", 0);
            exportUpdate(project, export, "WORKING", 10);
            Path out = dir.resolve(exportId + ".mp4");
            exec(List.of("ffmpeg", "-nostdin", "-v", "error", "-y", "-i", dir.resolve("source").toString(), "-filter_complex",
                    "[0:v:0]split[a][b];[b]crop=iw/3:ih/3:iw/3:ih/3,boxblur=20[blur];[a][blur]overlay=W/3:H/3[v]",
                    "-map", "[v]", "-map", "0:a:0?", "-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p", "-c:a", "aac",
                    "-movflags", "+faststart", out.toString()));
            double seconds = Double.parseDouble(exec(List.of("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", out.toString())).trim());
            put(export, "videoURL", base + PREFIX + "/" + project.get("id").getAsString() + "/exports/" + exportId + "/video");
            put(export, "videoChecksum", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(out))));
            put(export, "videoDuration", (int) Math.round(seconds));
            put(export, "startTime", 0);
            put(export, "stopTime", (int) Math.round(seconds * 1000));
            put(export, "exportCompletedTimestamp", Instant.now().toString());
            exportUpdate(project, export, "COMPLETE", 100);
        } catch (Exception e) {
            e.printStackTrace();
            put(export, "statusDescription", "Render failed: " + e.getMessage());
            exportUpdate(project, export, "ERROR", 0);
        }
    }

    private static void exportUpdate(JsonObject project, JsonObject export, String status, int progress) {
        put(export, "status", status);
        put(export, "progress", progress);
        notify(project, "callbackExportUpdateURL", copy(export));
    }

    /** A status update that can't be delivered is only logged: the state stays here, where the server polls it. */
    private static void notify(JsonObject project, String urlField, JsonObject update) {
        try {
            callback(project, urlField, update);
        } catch (Exception e) {
            System.out.println(urlField + " not delivered: " + e);
        }
    }

    /** Calls one of the project's callback URLs (GET without a body, else POST) and answers its body. */
    private static String callback(JsonObject project, String urlField, JsonObject body) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(project.get(urlField).getAsString()))
                .header("X-Tenant-Id", tenant)
                .header("X-Api-Key", project.get("callbacksAPIKey").getAsString());
        if (body != null) {
            req.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
        }
        HttpResponse<String> res = http.send(req.build(), HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() / 100 != 2) {
            throw new IOException(urlField + ": HTTP " + res.statusCode() + " " + res.body());
        }
        return res.body();
    }

    private static void video(HttpExchange ex, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            error(ex, 404, "Not rendered");
            return;
        }
        byte[] data = Files.readAllBytes(file);
        int start = 0, end = data.length - 1, status = 200;
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (m.matches()) {
            start = Integer.parseInt(m.group(1));
            end = m.group(2).isEmpty() ? end : Math.min(end, Integer.parseInt(m.group(2)));
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        }
        ex.getResponseHeaders().set("Content-Type", "video/mp4");
        ex.sendResponseHeaders(status, end - start + 1);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data, start, end - start + 1);
        }
    }

    private static String exec(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException(cmd.get(0) + " failed: " + out.trim());
        }
        return out;
    }

    private static void put(JsonObject o, String key, Object value) {
        synchronized (o) {
            if (value instanceof Number n) {
                o.addProperty(key, n);
            } else {
                o.addProperty(key, (String) value);
            }
        }
    }

    private static JsonObject copy(JsonObject o) {
        synchronized (o) {
            return o.deepCopy();
        }
    }

    private static String toJson(JsonObject o) {
        return GSON.toJson(copy(o));
    }

    private static void delete(Path path) {
        try (var files = Files.walk(path)) {
            files.sorted((a, b) -> b.compareTo(a)).forEach(f -> f.toFile().delete());
        } catch (IOException e) {
            // already gone
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String p : raw.split("&")) {
                int i = p.indexOf('=');
                q.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** An error body as the server's CalipsaExceptionDto reads it. */
    private static void error(HttpExchange ex, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", String.valueOf(status));
        error.addProperty("message", message);
        error.addProperty("diagnosticCode", "stub-" + status);
        if (status == 401) {
            ex.getResponseHeaders().set("WWW-Authenticate", "ApiKey realm=\"redaction\"");
        }
        send(ex, status, "application/json", GSON.toJson(error));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
