/*
 * Runs computer analysis jobs end to end against an S3 stub and an AWS stub from stubs/, started
 * as separate JVMs. The AWS SDK reaches them through the aws.endpointUrl system properties. The
 * stubs start once for the class: S3 first, since the AWS stub is given its URL, and then the
 * analysis bucket is created. The assisted redaction feature is switched on, and all of this is
 * undone after the tests. Each job test builds Logic mocks that serve a clip made by ffmpeg and
 * records the job on each updateAnalysisJob call. Two more tests check settings copies and that a
 * failed SQS notification is kept.
 */
package com.albenex.pss.manager.logic.computeranalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.logic.computeranalysis.aws.AWSAnalysisServiceManager;
import com.albenex.pss.manager.logic.computeranalysis.aws.AWSServiceFactory;
import com.albenex.pss.manager.logic.computeranalysis.sqs.SqsQueueNotificationWorker;
import com.albenex.pss.manager.logic.filestore.FileStoreTempAccess;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.ComputerAnalysisJob;
import com.albenex.pss.manager.model.ComputerAnalysisJob.AnalysisState;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.monitor.AppMonitor;
import com.albenex.pss.manager.webserver.api.dto.ComputerAnalysisConnectionParamsAdto;
import com.albenex.pss.util.ObjectUtil;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.DeleteMessageRequest;
import software.amazon.awssdk.services.sqs.model.Message;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageResponse;

/**
 * A computer analysis job as the scheduler's runner processes it (upload to S3, Elastic Transcoder
 * job with its SNS/SQS notifications, Rekognition person tracking), against the S3 and AWS
 * stand-ins of stubs/ started here on loopback ports and reached by the SDK's endpoint settings.
 */
class ComputerAnalysisProcessTest {

    /**
     * Static, so one folder serves both stubs for the whole class; the S3 stub keeps its data
     * under s3 and the AWS stub under aws.
     */
    @TempDir
    static Path data;

    /**
     * Every started stub process, destroyed after all tests.
     */
    private static final List<Process> stubs = new ArrayList<>();
    private static int s3Port;

    /**
     * Starts stubs/args[0] as a single-file Java program with Gson on the class path and the rest
     * of args as its arguments, and returns the port it prints. The process is recorded before its
     * output is read, so stopStubs still ends it when start-up fails.
     */
    private static int startStub(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                Path.of(Gson.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString()));
        // The stubs folder is found beside the working folder.
        cmd.add(Path.of(System.getProperty("user.dir")).toAbsolutePath().resolveSibling("stubs").resolve(args[0]).toString());
        cmd.addAll(List.of(args).subList(1, args.length));
        // Errors are merged into the output, so a start-up error becomes the first line and shows
        // in the exception below.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        stubs.add(p);
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        // No line at all, or one that does not start with PORT, means the stub did not start.
        if (line == null || !line.startsWith("PORT ")) {
            throw new IllegalStateException("Stand-in " + args[0] + " did not start: " + line);
        }
        // later output is passed on, until the stand-in is stopped
        Thread drain = new Thread(() -> {
            try {
                out.lines().forEach(System.out::println);
            } catch (UncheckedIOException e) {
                // stopped
            }
        });
        drain.setDaemon(true);
        drain.start();
        // For example, a first line of PORT 41234 gives 41234.
        return Integer.parseInt(line.substring(5).trim());
    }

    @BeforeAll
    static void startStubs() throws Exception {
        // Port 0 lets each stub choose a free port.
        s3Port = startStub("s3/S3Stub.java", "0", data.resolve("s3").toString());
        // Started second because it is given the S3 stub's URL.
        int awsPort = startStub("aws/AwsStub.java", "0", "http://127.0.0.1:" + s3Port, data.resolve("aws").toString());
        // A PUT on /analysis creates the bucket that the settings' input params name, before any
        // upload; the response body is discarded.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + s3Port + "/analysis"))
                .PUT(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding());
        // SDK clients built after this go to the stubs: the general endpoint to the AWS stub, and
        // S3 to its own stub.
        System.setProperty("aws.endpointUrl", "http://127.0.0.1:" + awsPort);
        System.setProperty("aws.endpointUrlS3", "http://127.0.0.1:" + s3Port);
        // The feature is enabled for these tests only and cleared in stopStubs.
        PssOptionalFeature.setUnitTestFeatures(PssOptionalFeature.ASSISTED_REDACTION);
    }

    @AfterAll
    static void stopStubs() {
        // Cleared so later test classes run without the feature or the stub endpoints.
        PssOptionalFeature.clearUnitTestFeatures();
        System.clearProperty("aws.endpointUrl");
        System.clearProperty("aws.endpointUrlS3");
        stubs.forEach(Process::destroy);
    }

    /**
     * Settings for all tests: enabled, with one shared input and output bucket, key, secret,
     * region and the role ARNs for the transcoder and for Rekognition.
     */
    private static ComputerAnalysisSettings settings() {
        ComputerAnalysisSettings settings = new ComputerAnalysisSettings();
        settings.enabled = true;
        settings.sharesInOutParams = true;
        // Bucket analysis and path vm; the transcoded object's name contains vm_transcoded, which
        // singleClipIsTrimmedToJob looks for.
        settings.inputParams = new ComputerAnalysisConnectionParamsAdto("analysis", "vm");
        settings.apiKey = "key";
        settings.apiSecret = "secret";
        settings.region = "eu-west-1";
        settings.transcoderRoleArn = "arn:aws:iam::000000000000:role/transcoder";
        settings.rekognitionRoleArn = "arn:aws:iam::000000000000:role/rekognition";
        return settings;
    }

    /**
     * Every settings change copies the settings; an unchanged copy is no change of the service's
     * configuration (which would purge its remote data), a new path is.
     */
    @Test
    void settingsCopyIsUnchanged() {
        ComputerAnalysisSettings settings = settings();
        // A serialised round trip must give an equal object.
        ComputerAnalysisSettings copy = ObjectUtil.serialisedCopy(settings);
        assertEquals(settings, copy);
        assertFalse(settings.regionBucketOrPathChanged(copy));
        copy.inputParams.path = "other";
        assertTrue(settings.regionBucketOrPathChanged(copy));
    }

    @Test
    void transcodedClipIsAnalysed() throws Throwable {
        Path clip = data.resolve("clip.mp4");
        // A 2-second 640x360 clip at 25 fps in MPEG-4 part 2. -y overwrites an earlier file, and
        // -nostdin keeps ffmpeg from reading the test's input.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc2=size=640x360:rate=25",
                "-t", "2", "-c:v", "mpeg4", clip.toString()).inheritIO().start();
        // ffmpeg must exit with 0 before the job uses the file.
        assertEquals(0, ffmpeg.waitFor());

        ComputerAnalysisSettings settings = settings();
        // A fixed start; the end is 2000 ms later, matching the clip's 2 seconds.
        Date start = new Date(1_700_000_000_000L);
        Date end = new Date(start.getTime() + 2000);
        VideoFile video = mock(VideoFile.class);
        when(video.getName()).thenReturn("clip.mp4");
        when(video.getStartTimeStamp()).thenReturn(start);
        when(video.getEndTimeStamp()).thenReturn(end);
        when(video.getFrameHeight()).thenReturn(360);
        ComputerAnalysisJob job = new ComputerAnalysisJob(start, end, null, List.of(video), ComputerAnalysisJob.AnalysisType.PERSON_TRACKING, null, null);
        // A random signature per run; it ends up in the names of the job's files in S3.
        job.setSignature(UUID.randomUUID());
        // an MPEG-4 part 2 clip is transcoded before the analysis
        job.setRequiresTranscoding(true);

        Logic logic = mock(Logic.class);
        ComputerAnalysisLogic analysisLogic = mock(ComputerAnalysisLogic.class);
        when(logic.computerAnalysisLogic()).thenReturn(analysisLogic);
        when(logic.getServerBundle()).thenReturn(UiBundle.getAccessor(null));
        when(logic.getAppMonitor()).thenReturn(mock(AppMonitor.class));
        // The clip is served through the chain of locked file, temp access and local file that the
        // job reads from.
        LockedFileStoreFile locked = mock(LockedFileStoreFile.class);
        FileStoreTempAccess access = mock(FileStoreTempAccess.class);
        when(logic.getLockedFileStoreFile(video)).thenReturn(locked);
        when(locked.getTempAccessTakingLock()).thenReturn(access);
        when(access.getLocalFile()).thenReturn(clip.toFile());
        List<AnalysisState> states = new ArrayList<>();
        // Each job update records the state at that moment and returns the job; the list of states
        // is what the test asserts.
        doAnswer(call -> {
            states.add(job.getState());
            return job;
        }).when(analysisLogic).updateAnalysisJob(any(), any());
        // A real manager with the real service factory, so the SDK calls go to the stubs.
        AWSAnalysisServiceManager manager = new AWSAnalysisServiceManager(logic, settings, new AWSServiceFactory());
        when(analysisLogic.getAnalysisServiceManager()).thenReturn(manager);

        try {
            // By the time processJob returns, the job has passed through every state that is
            // checked below.
            new ComputerAnalysisProcess(logic, job, mock(JobRunProgressListener.class)).processJob();
        } finally {
            // Shut down in finally, so the manager's resources do not outlive a failed run.
            manager.shutdown();
        }

        // Seven updates in this order, with SUCCEEDED recorded twice; the job's error message is
        // the failure text.
        assertEquals(List.of(AnalysisState.UPLOADING, AnalysisState.UPLOADED, AnalysisState.TRANSCODING, AnalysisState.READY,
                AnalysisState.ANALYSING, AnalysisState.SUCCEEDED, AnalysisState.SUCCEEDED), states, String.valueOf(job.getErrorMessage()));
        // no person was detected in the clip
        assertEquals("[]", job.getAnalysisData());
    }

    /**
     * A job on part of a single clip has the clip transcoded to the job's own span, not from the
     * job's start to the clip's end.
     */
    @Test
    void singleClipIsTrimmedToJob() throws Throwable {
        // A 4-second clip, so a trim to one second can be told apart from a run to the clip's end.
        Path clip = data.resolve("long.mp4");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc2=size=640x360:rate=25",
                "-t", "4", "-c:v", "mpeg4", clip.toString()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());

        // The same fixed start as the first job test; the clip ends 4000 ms later.
        Date clipStart = new Date(1_700_000_000_000L);
        VideoFile video = mock(VideoFile.class);
        when(video.getName()).thenReturn("long.mp4");
        when(video.getStartTimeStamp()).thenReturn(clipStart);
        when(video.getEndTimeStamp()).thenReturn(new Date(clipStart.getTime() + 4000));
        when(video.getFrameHeight()).thenReturn(360);
        // the job covers the second second of the clip
        ComputerAnalysisJob job = new ComputerAnalysisJob(new Date(clipStart.getTime() + 1000), new Date(clipStart.getTime() + 2000), null,
                List.of(video), ComputerAnalysisJob.AnalysisType.PERSON_TRACKING, null, null);
        // The signature picks out this job's transcoded file among the objects in the bucket.
        job.setSignature(UUID.randomUUID());
        job.setRequiresTranscoding(true);

        Logic logic = mock(Logic.class);
        ComputerAnalysisLogic analysisLogic = mock(ComputerAnalysisLogic.class);
        when(logic.computerAnalysisLogic()).thenReturn(analysisLogic);
        when(logic.getServerBundle()).thenReturn(UiBundle.getAccessor(null));
        when(logic.getAppMonitor()).thenReturn(mock(AppMonitor.class));
        LockedFileStoreFile locked = mock(LockedFileStoreFile.class);
        FileStoreTempAccess access = mock(FileStoreTempAccess.class);
        when(logic.getLockedFileStoreFile(video)).thenReturn(locked);
        when(locked.getTempAccessTakingLock()).thenReturn(access);
        when(access.getLocalFile()).thenReturn(clip.toFile());
        // the transcoded video is measured once it is ready, before the job's clean-up deletes it
        List<Double> durations = new ArrayList<>();
        // At the update made in state READY, the transcoded file is probed for its duration; every
        // other update only returns the job.
        doAnswer(call -> {
            if (job.getState() == AnalysisState.READY) {
                // The S3 stub keeps the bucket's objects as files under s3/analysis. The
                // transcoded one is picked by vm_transcoded and the job's signature, and findFirst
                // throws when it is absent.
                try (Stream<Path> files = Files.list(data.resolve("s3").resolve("analysis"))) {
                    Path out = files.filter(f -> f.getFileName().toString().contains("vm_transcoded")
                            && f.getFileName().toString().contains(job.getSignature().toString())).findFirst().orElseThrow();
                    Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                            out.toString()).start();
                    // With csv=p=0, ffprobe prints only the duration number, which is parsed after
                    // trimming the newline.
                    durations.add(Double.parseDouble(new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim()));
                }
            }
            return job;
        }).when(analysisLogic).updateAnalysisJob(any(), any());
        AWSAnalysisServiceManager manager = new AWSAnalysisServiceManager(logic, settings(), new AWSServiceFactory());
        when(analysisLogic.getAnalysisServiceManager()).thenReturn(manager);

        try {
            new ComputerAnalysisProcess(logic, job, mock(JobRunProgressListener.class)).processJob();
        } finally {
            manager.shutdown();
        }

        assertEquals(AnalysisState.SUCCEEDED, job.getState(), String.valueOf(job.getErrorMessage()));
        // READY is reached once, so exactly one measurement was taken.
        assertEquals(1, durations.size());
        // About 1 second, within 0.2, which is the job's span from +1000 to +2000 ms; a transcode
        // from the job's start to the clip's end would give about 3.
        assertEquals(1.0, durations.get(0), 0.2);
    }

    /**
     * A notification that a handler fails on stays on the queue to come again, and the other
     * handlers still get it.
     */
    @Test
    void failedNotificationIsKept() {
        // The worker polls this mock for messages and deletes through it.
        SqsClient sqs = mock(SqsClient.class);
        SqsQueueNotificationWorker worker = new SqsQueueNotificationWorker(sqs, "queue");
        Message message = Message.builder().messageId("1").receiptHandle("r").body("{\"jobId\":\"job\",\"state\":\"COMPLETED\"}").build();
        // The first poll returns the one message. The second shuts the worker down and returns
        // nothing, so run ends after one round.
        when(sqs.receiveMessage(any(ReceiveMessageRequest.class))).thenReturn(ReceiveMessageResponse.builder().messages(message).build())
                .thenAnswer(call -> {
                    worker.shutdown();
                    return ReceiveMessageResponse.builder().build();
                });
        List<String> handled = new ArrayList<>();
        // The first handler fails on every notification.
        worker.addHandler(notification -> {
            throw new IllegalStateException("database unavailable");
        });
        // The second handler records the job id it is given.
        worker.addHandler(notification -> handled.add(notification.getJobId()));

        // Runs on the test thread until the second poll stops it.
        worker.run();

        // The second handler still received the notification, with the job id taken from the
        // message body.
        assertEquals(List.of("job"), handled);
        // The message is never deleted, so it stays on the queue.
        verify(sqs, never()).deleteMessage(any(DeleteMessageRequest.class));
    }
}
