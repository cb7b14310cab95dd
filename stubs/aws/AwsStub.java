/*
 * STAND-IN for the Amazon services that computer analysis uses (SNS, SQS, Elastic Transcoder, Rekognition person
 * tracking), for runs of com.albenex.pss.manager.logic.computeranalysis on a machine that cannot reach AWS. It is not
 * part of the product, and makes no detection of its own.
 *
 * A plain HTTP server on 127.0.0.1 (signatures are not checked) answering the calls that AWSAnalysisServiceManager,
 * AWSServiceFactory, AWSPersonTrackingProcessor and SqsQueueNotificationWorker make through the AWS SDK v2:
 *   SNS (query)           CreateTopic, Subscribe (protocol sqs); a topic delivers its notifications to the queues
 *                         subscribed to it, in the SNS envelope
 *   SQS (JSON 1.0)        CreateQueue, GetQueueAttributes (QueueArn), ReceiveMessage (long poll, 30 s visibility),
 *                         DeleteMessage
 *   Elastic Transcoder    POST/GET /2012-09-25/pipelines, DELETE /2012-09-25/pipelines/ID, POST /2012-09-25/jobs: the
 *                         inputs are read from the pipeline's input bucket, cut to their time spans, joined and fitted
 *                         to the preset's frame (the three generic presets the code names) by Debian's ffmpeg into an
 *                         H.264 MP4 in the output bucket; PROGRESSING, then COMPLETED or ERROR go to the pipeline's
 *                         notification topics
 *   Rekognition (JSON 1.1) StartPersonTracking, GetPersonTracking: the video is read from S3 and probed with ffprobe
 *                         (its VideoMetadata); no person is detected, so Persons is empty; the outcome goes to the
 *                         job's notification topic
 * S3 objects are read and written path-style through an S3 endpoint (stubs/s3/S3Stub.java).
 * The SDK reaches it by its own endpoint settings: -Daws.endpointUrl=http://127.0.0.1:PORT, with S3 on its own
 * endpoint: -Daws.endpointUrlS3=http://127.0.0.1:S3PORT.
 *
 * Usage: java -cp gson.jar AwsStub.java PORT S3_ENDPOINT WORK_FOLDER   (PORT 0 picks a free port; "PORT n" is printed)
 */

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps topics, queues, pipelines and tracking jobs only in memory, so they are all lost when the
 * process stops, and puts one fixed account number into every ARN it builds. Transcoding and
 * tracking run on a pool of two threads after the request has already been answered. Callers learn
 * their results only from notifications copied into the subscribed queues or, for tracking, from
 * GetPersonTracking. Unlike AWS, no IAM role, bucket policy or queue policy is consulted before a
 * job reads or writes S3 or before a topic delivers to a queue.
 */
public class AwsStub {
    private static final String ACCOUNT = "000000000000";
    private static final Gson GSON = new Gson();
    /** Frame of each Elastic Transcoder system preset that AWSTranscoderProfile names (generic 1080p, 720p, 480p 16:9). */
    private static final Map<String, int[]> PRESETS = Map.of(
            "1351620000001-000001", new int[]{1920, 1080},
            "1351620000001-000010", new int[]{1280, 720},
            "1351620000001-000020", new int[]{854, 480});

    private static final Map<String, List<String>> topics = new ConcurrentHashMap<>();
    private static final Map<String, List<Message>> queues = new ConcurrentHashMap<>();
    private static final Map<String, JsonObject> pipelines = new ConcurrentHashMap<>();
    private static final Map<String, JsonObject> trackingJobs = new ConcurrentHashMap<>();
    private static final ExecutorService jobs = Executors.newFixedThreadPool(2);
    private static final HttpClient http = HttpClient.newHttpClient();
    private static String s3;
    private static Path work;
    private static String base;

    private static class Message {
        final String id = UUID.randomUUID().toString();
        final String body;
        String receipt;
        long visibleAt;

        Message(String body) {
            this.body = body;
        }
    }

    public static void main(String[] args) throws IOException {
        s3 = args[1].replaceAll("/+$", "");
        work = Path.of(args[2]);
        Files.createDirectories(work);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", AwsStub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("PORT " + server.getAddress().getPort());
        System.out.flush();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
            String path = ex.getRequestURI().getPath();
            String body;
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String region = region(ex);
            if (target != null && target.startsWith("AmazonSQS.")) {
                sqs(ex, target.substring(10), JsonParser.parseString(body).getAsJsonObject(), region);
            } else if (target != null && target.startsWith("RekognitionService.")) {
                rekognition(ex, target.substring(19), JsonParser.parseString(body).getAsJsonObject());
            } else if (path.startsWith("/2012-09-25/")) {
                transcoder(ex, ex.getRequestMethod(), path.substring(12), body, region);
            } else if (ex.getRequestMethod().equals("POST") && body.contains("Action=")) {
                sns(ex, form(body), region);
            } else {
                send(ex, 404, "text/plain", "Not found: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // SNS

    private static void sns(HttpExchange ex, Map<String, String> p, String region) throws IOException {
        String action = p.get("Action");
        switch (action) {
            case "CreateTopic" -> {
                String arn = "arn:aws:sns:" + region + ":" + ACCOUNT + ":" + p.get("Name");
                // Unlike SNS, the topic name is not checked for allowed characters or length, and
                // any attributes or tags sent with the request are ignored.
                topics.putIfAbsent(arn, new CopyOnWriteArrayList<>());
                snsResult(ex, action, "<TopicArn>" + esc(arn) + "</TopicArn>");
            }
            case "Subscribe" -> {
                List<String> subscribers = topics.get(p.get("TopicArn"));
                if (subscribers == null) {
                    snsError(ex, 404, "NotFound", "Topic does not exist");
                } else if (!"sqs".equals(p.get("Protocol"))) {
                    snsError(ex, 400, "InvalidParameter", "Only the sqs protocol is served");
                } else {
                    // The queue ARN is stored as given, without checking that the queue exists or
                    // that its policy lets the topic send to it, as SNS delivery requires.
                    String queueArn = p.get("Endpoint");
                    if (!subscribers.contains(queueArn)) {
                        subscribers.add(queueArn);
                    }
                    String id = UUID.nameUUIDFromBytes(queueArn.getBytes(StandardCharsets.UTF_8)).toString();
                    snsResult(ex, action, "<SubscriptionArn>" + esc(p.get("TopicArn") + ":" + id) + "</SubscriptionArn>");
                }
            }
            default -> snsError(ex, 400, "InvalidAction", "Not served: " + action);
        }
    }

    /** Delivers a notification to every queue subscribed to the topic, wrapped as SNS wraps it. */
    private static void publish(String topicArn, JsonObject message) {
        List<String> subscribers = topicArn == null ? null : topics.get(topicArn);
        if (subscribers == null) {
            System.out.println("No such topic, notification dropped: " + topicArn);
            return;
        }
        JsonObject envelope = new JsonObject();
        envelope.addProperty("Type", "Notification");
        envelope.addProperty("MessageId", UUID.randomUUID().toString());
        envelope.addProperty("TopicArn", topicArn);
        envelope.addProperty("Message", GSON.toJson(message));
        envelope.addProperty("Timestamp", Instant.now().toString());
        // The envelope carries SignatureVersion but, unlike SNS, no Signature, SigningCertURL or
        // UnsubscribeURL.
        envelope.addProperty("SignatureVersion", "1");
        for (String queueArn : subscribers) {
            // The queue is found by the last part of the ARN alone, so the region and account in
            // the subscribed ARN are not compared.
            List<Message> queue = queues.get(queueArn.substring(queueArn.lastIndexOf(':') + 1));
            if (queue != null) {
                synchronized (queue) {
                    queue.add(new Message(GSON.toJson(envelope)));
                    queue.notifyAll();
                }
            }
        }
    }

    private static void snsResult(HttpExchange ex, String action, String result) throws IOException {
        send(ex, 200, "text/xml", "<" + action + "Response xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\"><" + action + "Result>"
                + result + "</" + action + "Result><ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></"
                + action + "Response>");
    }

    private static void snsError(HttpExchange ex, int status, String code, String message) throws IOException {
        send(ex, status, "text/xml", "<ErrorResponse xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\"><Error><Type>Sender</Type><Code>"
                + code + "</Code><Message>" + esc(message) + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
    }

    // SQS

    private static void sqs(HttpExchange ex, String action, JsonObject req, String region) throws Exception {
        JsonObject res = new JsonObject();
        if (action.equals("CreateQueue")) {
            String name = req.get("QueueName").getAsString();
            // Attributes sent with CreateQueue, such as VisibilityTimeout or a policy, are
            // ignored, and every queue uses the 30-second visibility timeout that is the SQS
            // default.
            queues.putIfAbsent(name, new ArrayList<>());
            res.addProperty("QueueUrl", base + "/" + ACCOUNT + "/" + name);
            json(ex, 200, "application/x-amz-json-1.0", res);
            return;
        }
        String url = req.has("QueueUrl") ? req.get("QueueUrl").getAsString() : "";
        String name = url.substring(url.lastIndexOf('/') + 1);
        List<Message> queue = queues.get(name);
        if (queue == null) {
            JsonObject error = new JsonObject();
            error.addProperty("__type", "com.amazonaws.sqs#QueueDoesNotExist");
            error.addProperty("message", "The specified queue does not exist.");
            json(ex, 400, "application/x-amz-json-1.0", error);
            return;
        }
        switch (action) {
            case "GetQueueAttributes" -> {
                JsonObject attributes = new JsonObject();
                // Only QueueArn is returned, whatever AttributeNames asks for, whereas SQS returns
                // each requested attribute.
                attributes.addProperty("QueueArn", "arn:aws:sqs:" + region + ":" + ACCOUNT + ":" + name);
                res.add("Attributes", attributes);
            }
            case "ReceiveMessage" -> {
                // MaxNumberOfMessages and WaitTimeSeconds are used without the range checks SQS
                // applies (1 to 10 and 0 to 20), and a VisibilityTimeout given in the request is
                // ignored.
                int max = req.has("MaxNumberOfMessages") ? req.get("MaxNumberOfMessages").getAsInt() : 1;
                long end = System.currentTimeMillis() + 1000L * (req.has("WaitTimeSeconds") ? req.get("WaitTimeSeconds").getAsInt() : 0);
                JsonArray messages = new JsonArray();
                synchronized (queue) {
                    for (;;) {
                        long now = System.currentTimeMillis();
                        for (Message m : queue) {
                            if (m.visibleAt <= now && messages.size() < max) {
                                m.receipt = UUID.randomUUID().toString();
                                m.visibleAt = now + 30000;
                                JsonObject o = new JsonObject();
                                o.addProperty("MessageId", m.id);
                                o.addProperty("ReceiptHandle", m.receipt);
                                o.addProperty("MD5OfBody", HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(m.body.getBytes(StandardCharsets.UTF_8))));
                                o.addProperty("Body", m.body);
                                messages.add(o);
                            }
                        }
                        if (messages.size() > 0 || now >= end) {
                            break;
                        }
                        queue.wait(Math.min(1000, end - now));
                    }
                }
                res.add("Messages", messages);
            }
            case "DeleteMessage" -> {
                String receipt = req.get("ReceiptHandle").getAsString();
                synchronized (queue) {
                    queue.removeIf(m -> receipt.equals(m.receipt));
                }
            }
            default -> {
                res.addProperty("__type", "com.amazonaws.sqs#InvalidAction");
                res.addProperty("message", "Not served: " + action);
                json(ex, 400, "application/x-amz-json-1.0", res);
                return;
            }
        }
        json(ex, 200, "application/x-amz-json-1.0", res);
    }

    // Elastic Transcoder

    private static void transcoder(HttpExchange ex, String method, String path, String body, String region) throws IOException {
        if (path.equals("pipelines") && method.equals("POST")) {
            // Unlike Elastic Transcoder, the pipeline body is stored without checking its name,
            // buckets or role, and its Role is never used.
            JsonObject pipeline = JsonParser.parseString(body).getAsJsonObject();
            String id = System.currentTimeMillis() + "-" + UUID.randomUUID().toString().substring(0, 6);
            pipeline.addProperty("Id", id);
            pipeline.addProperty("Arn", "arn:aws:elastictranscoder:" + region + ":" + ACCOUNT + ":pipeline/" + id);
            pipeline.addProperty("Status", "Active");
            pipelines.put(id, pipeline);
            JsonObject res = new JsonObject();
            res.add("Pipeline", pipeline);
            json(ex, 201, "application/json", res);
        } else if (path.equals("pipelines") && method.equals("GET")) {
            JsonArray list = new JsonArray();
            // All pipelines come back in one page: Ascending and PageToken are ignored and no
            // NextPageToken is returned.
            pipelines.values().forEach(list::add);
            JsonObject res = new JsonObject();
            res.add("Pipelines", list);
            json(ex, 200, "application/json", res);
        } else if (path.startsWith("pipelines/") && method.equals("DELETE")) {
            // The pipeline is removed even while its jobs are still running, where Elastic
            // Transcoder refuses with ResourceInUseException.
            if (pipelines.remove(path.substring(10)) == null) {
                etError(ex, 404, "ResourceNotFoundException", "The specified pipeline was not found");
            } else {
                json(ex, 202, "application/json", new JsonObject());
            }
        } else if (path.equals("jobs") && method.equals("POST")) {
            JsonObject job = JsonParser.parseString(body).getAsJsonObject();
            JsonObject pipeline = pipelines.get(job.get("PipelineId").getAsString());
            JsonArray outputs = job.getAsJsonArray("Outputs");
            if (pipeline == null) {
                etError(ex, 400, "ValidationException", "The specified pipeline was not found");
                return;
            }
            for (JsonElement output : outputs) {
                // Only the three presets in PRESETS are accepted, so any other system or custom
                // preset id is refused, and an output's thumbnail, watermark, caption and
                // encryption settings are ignored.
                if (!PRESETS.containsKey(output.getAsJsonObject().get("PresetId").getAsString())) {
                    etError(ex, 400, "ValidationException", "The specified preset was not found");
                    return;
                }
            }
            String id = System.currentTimeMillis() + "-" + UUID.randomUUID().toString().substring(0, 6);
            job.addProperty("Id", id);
            job.addProperty("Arn", "arn:aws:elastictranscoder:" + region + ":" + ACCOUNT + ":job/" + id);
            job.addProperty("Status", "Submitted");
            jobs.submit(() -> transcode(job, pipeline));
            JsonObject res = new JsonObject();
            res.add("Job", job);
            json(ex, 201, "application/json", res);
        } else {
            // A job cannot be read back, because a GET on jobs/ID lands here and answers
            // ValidationException, unlike ReadJob in Elastic Transcoder.
            etError(ex, 400, "ValidationException", "Not served: " + method + " " + path);
        }
    }

    private static void transcode(JsonObject job, JsonObject pipeline) {
        JsonObject notifications = pipeline.getAsJsonObject("Notifications");
        String id = job.get("Id").getAsString();
        Path dir = work.resolve("job-" + id);
        transcoderNotice(notifications, "Progressing", job, "PROGRESSING", null);
        try {
            Files.createDirectories(dir);
            JsonArray inputs = job.getAsJsonArray("Inputs");
            List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-nostdin", "-v", "error", "-y"));
            boolean audio = true;
            for (int i = 0; i < inputs.size(); i++) {
                JsonObject input = inputs.get(i).getAsJsonObject();
                Path file = dir.resolve("in" + i);
                get(pipeline.get("InputBucket").getAsString(), input.get("Key").getAsString(), file);
                JsonObject span = input.getAsJsonObject("TimeSpan");
                if (span != null && span.has("StartTime")) {
                    cmd.addAll(List.of("-ss", span.get("StartTime").getAsString()));
                }
                if (span != null && span.has("Duration")) {
                    cmd.addAll(List.of("-t", span.get("Duration").getAsString()));
                }
                cmd.addAll(List.of("-i", file.toString()));
                audio &= stream(probe(file), "audio") != null;
            }
            for (JsonElement o : job.getAsJsonArray("Outputs")) {
                JsonObject output = o.getAsJsonObject();
                int[] frame = PRESETS.get(output.get("PresetId").getAsString());
                StringBuilder filter = new StringBuilder();
                StringBuilder joined = new StringBuilder();
                for (int i = 0; i < inputs.size(); i++) {
                    filter.append(String.format("[%d:v:0]scale=%d:%d:force_original_aspect_ratio=decrease:force_divisible_by=2,"
                            + "pad=%d:%d:(ow-iw)/2:(oh-ih)/2,setsar=1[v%d];", i, frame[0], frame[1], frame[0], frame[1], i));
                    joined.append("[v").append(i).append(']').append(audio ? "[" + i + ":a:0]" : "");
                }
                // Each output gets the same joined video with only its frame changed, and the bit
                // rates and codec settings of the real presets are not reproduced.
                filter.append(joined).append("concat=n=").append(inputs.size()).append(":v=1:a=").append(audio ? 1 : 0).append("[v]").append(audio ? "[a]" : "");
                Path out = dir.resolve("out.mp4");
                List<String> run = new ArrayList<>(cmd);
                run.addAll(List.of("-filter_complex", filter.toString(), "-map", "[v]"));
                run.addAll(audio ? List.of("-map", "[a]", "-c:a", "aac") : List.of("-an"));
                run.addAll(List.of("-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p", "-movflags", "+faststart", out.toString()));
                exec(run);
                put(pipeline.get("OutputBucket").getAsString(), output.get("Key").getAsString(), out);
            }
            transcoderNotice(notifications, "Completed", job, "COMPLETED", null);
        } catch (Exception e) {
            e.printStackTrace();
            transcoderNotice(notifications, "Error", job, "ERROR", e.getMessage());
        } finally {
            delete(dir);
        }
    }

    /** The notification that Elastic Transcoder publishes on a job's state change. */
    private static void transcoderNotice(JsonObject notifications, String topic, JsonObject job, String state, String error) {
        JsonObject notice = new JsonObject();
        notice.addProperty("state", state);
        notice.addProperty("version", "2012-09-25");
        notice.addProperty("jobId", job.get("Id").getAsString());
        notice.addProperty("pipelineId", job.get("PipelineId").getAsString());
        if (error != null) {
            // errorCode is always 4000 here, whatever failed, whereas Elastic Transcoder reports a
            // code that matches the cause.
            notice.addProperty("errorCode", 4000);
            notice.addProperty("messageDetails", error);
        }
        notice.add("outputs", job.get("Outputs"));
        publish(notifications == null || !notifications.has(topic) ? null : notifications.get(topic).getAsString(), notice);
    }

    private static void etError(HttpExchange ex, int status, String type, String message) throws IOException {
        ex.getResponseHeaders().set("x-amzn-ErrorType", type);
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        json(ex, status, "application/json", error);
    }

    // Rekognition

    private static void rekognition(HttpExchange ex, String action, JsonObject req) throws IOException {
        switch (action) {
            case "StartPersonTracking" -> {
                JsonObject job = new JsonObject();
                // Unlike Rekognition, ClientRequestToken is ignored, so a repeated request starts
                // a second job instead of returning the first JobId.
                String id = UUID.randomUUID().toString().replace("-", "");
                job.addProperty("JobStatus", "IN_PROGRESS");
                trackingJobs.put(id, job);
                jobs.submit(() -> track(id, job, req));
                JsonObject res = new JsonObject();
                res.addProperty("JobId", id);
                json(ex, 200, "application/x-amz-json-1.1", res);
            }
            case "GetPersonTracking" -> {
                JsonObject job = trackingJobs.get(req.get("JobId").getAsString());
                if (job == null) {
                    JsonObject error = new JsonObject();
                    error.addProperty("__type", "ResourceNotFoundException");
                    error.addProperty("Message", "The job was not found");
                    json(ex, 400, "application/x-amz-json-1.1", error);
                } else {
                    synchronized (job) {
                        // The whole job is returned at once, because MaxResults, NextToken and
                        // SortBy are ignored, so no NextToken ever appears.
                        json(ex, 200, "application/x-amz-json-1.1", job);
                    }
                }
            }
            default -> {
                JsonObject error = new JsonObject();
                error.addProperty("__type", "InvalidParameterException");
                error.addProperty("Message", "Not served: " + action);
                json(ex, 400, "application/x-amz-json-1.1", error);
            }
        }
    }

    /** Reads and probes the video; no person is detected, so the job succeeds with an empty Persons list. */
    private static void track(String id, JsonObject job, JsonObject req) {
        JsonObject s3Object = req.getAsJsonObject("Video").getAsJsonObject("S3Object");
        Path file = work.resolve("track-" + id);
        JsonObject result = new JsonObject();
        try {
            get(s3Object.get("Bucket").getAsString(), s3Object.get("Name").getAsString(), file);
            JsonObject probe = probe(file);
            JsonObject video = stream(probe, "video");
            if (video == null) {
                throw new IOException("The video has no video stream");
            }
            String[] rate = video.get("avg_frame_rate").getAsString().split("/");
            JsonObject metadata = new JsonObject();
            metadata.addProperty("Codec", video.get("codec_name").getAsString());
            metadata.addProperty("DurationMillis", Math.round(probe.getAsJsonObject("format").get("duration").getAsDouble() * 1000));
            metadata.addProperty("Format", probe.getAsJsonObject("format").get("format_long_name").getAsString());
            metadata.addProperty("FrameRate", Double.parseDouble(rate[0]) / Math.max(1, Double.parseDouble(rate[1])));
            metadata.addProperty("FrameHeight", video.get("height").getAsInt());
            metadata.addProperty("FrameWidth", video.get("width").getAsInt());
            result.addProperty("JobStatus", "SUCCEEDED");
            result.add("VideoMetadata", metadata);
            result.add("Persons", new JsonArray());
        } catch (Exception e) {
            e.printStackTrace();
            result.addProperty("JobStatus", "FAILED");
            result.addProperty("StatusMessage", "Unable to read the video: " + e.getMessage());
        } finally {
            delete(file);
        }
        synchronized (job) {
            job.entrySet().clear();
            result.entrySet().forEach(e -> job.add(e.getKey(), e.getValue()));
        }
        JsonObject channel = req.getAsJsonObject("NotificationChannel");
        JsonObject notice = new JsonObject();
        notice.addProperty("JobId", id);
        notice.addProperty("Status", result.get("JobStatus").getAsString());
        // The notice carries no JobTag even when the request gave one, unlike Rekognition's
        // completion message.
        notice.addProperty("API", "StartPersonTracking");
        notice.addProperty("Timestamp", System.currentTimeMillis());
        JsonObject video = new JsonObject();
        video.addProperty("S3ObjectName", s3Object.get("Name").getAsString());
        video.addProperty("S3Bucket", s3Object.get("Bucket").getAsString());
        notice.add("Video", video);
        // The channel's RoleArn is not used, and the notice goes straight to the topic.
        publish(channel == null || !channel.has("SNSTopicArn") ? null : channel.get("SNSTopicArn").getAsString(), notice);
    }

    // helpers

    private static JsonObject probe(Path file) throws Exception {
        return JsonParser.parseString(exec(List.of("ffprobe", "-v", "error", "-show_streams", "-show_format", "-of", "json", file.toString()))).getAsJsonObject();
    }

    private static JsonObject stream(JsonObject probe, String type) {
        for (JsonElement s : probe.getAsJsonArray("streams")) {
            if (type.equals(s.getAsJsonObject().get("codec_type").getAsString())) {
                return s.getAsJsonObject();
            }
        }
        return null;
    }

    private static String exec(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException(cmd.get(0) + " failed: " + out.trim());
        }
        return out;
    }

    private static URI s3Uri(String bucket, String key) {
        StringBuilder sb = new StringBuilder(s3).append('/').append(URLEncoder.encode(bucket, StandardCharsets.UTF_8));
        for (String part : key.split("/", -1)) {
            sb.append('/').append(URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return URI.create(sb.toString());
    }

    private static void get(String bucket, String key, Path file) throws Exception {
        HttpResponse<Path> res = http.send(HttpRequest.newBuilder(s3Uri(bucket, key)).build(), HttpResponse.BodyHandlers.ofFile(file));
        if (res.statusCode() != 200) {
            throw new IOException("S3 GET " + bucket + "/" + key + ": HTTP " + res.statusCode());
        }
    }

    private static void put(String bucket, String key, Path file) throws Exception {
        HttpResponse<String> res = http.send(HttpRequest.newBuilder(s3Uri(bucket, key)).PUT(HttpRequest.BodyPublishers.ofFile(file)).build(),
                HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() != 200) {
            throw new IOException("S3 PUT " + bucket + "/" + key + ": HTTP " + res.statusCode() + " " + res.body());
        }
    }

    private static void delete(Path path) {
        try (var files = Files.walk(path)) {
            files.sorted((a, b) -> b.compareTo(a)).forEach(f -> f.toFile().delete());
        } catch (IOException e) {
            // already gone
        }
    }

    /** The region of the request's signing scope, e.g. "Credential=KEY/20240101/eu-west-1/sqs/aws4_request". */
    private static String region(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Matcher m = Pattern.compile("Credential=[^/]+/\\d+/([^/]+)/").matcher(auth == null ? "" : auth);
        return m.find() ? m.group(1) : "us-east-1";
    }

    private static Map<String, String> form(String body) {
        Map<String, String> p = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void json(HttpExchange ex, int status, String type, JsonObject body) throws IOException {
        send(ex, status, type, GSON.toJson(body));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
