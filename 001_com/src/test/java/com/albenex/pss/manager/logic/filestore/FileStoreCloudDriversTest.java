package com.albenex.pss.manager.logic.filestore;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.filesystem.FileContainer;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The S3 and GCS drivers, as the driver factory makes them for a file space, against the stand-ins
 * of the two services in stubs/ (started here on loopback ports).
 */
class FileStoreCloudDriversTest {

    @TempDir
    static Path data;

    private static final List<Process> stubs = new ArrayList<>();
    private static int s3Port;
    private static int gcsPort;

    @TempDir
    Path tmp;

    private FileStoreDriverFactoryImpl factory;

    /**
     * Runs a stand-in (a single Java source file) with the JDK running the tests.
     *
     * @return the port it listens on.
     */
    private static int startStub(String source, Path dir) throws Exception {
        Path stubDir = Path.of(System.getProperty("user.dir")).toAbsolutePath().resolveSibling("stubs");
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process p = new ProcessBuilder(java, stubDir.resolve(source).toString(), "0", dir.toString()).redirectErrorStream(true).start();
        stubs.add(p);
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        if (line == null || !line.startsWith("PORT ")) {
            throw new IllegalStateException("Stand-in " + source + " did not start: " + line);
        }
        // Later output (errors) is passed on so that it never blocks the stand-in.
        Thread drain = new Thread(() -> out.lines().forEach(System.out::println));
        drain.setDaemon(true);
        drain.start();
        return Integer.parseInt(line.substring(5).trim());
    }

    @BeforeAll
    static void startStubs() throws Exception {
        s3Port = startStub("s3/S3Stub.java", data.resolve("s3"));
        gcsPort = startStub("gcs/GcsStub.java", data.resolve("gcs"));
    }

    @AfterAll
    static void stopStubs() {
        stubs.forEach(Process::destroy);
    }

    @BeforeEach
    void setUp() {
        Logic logic = mock(Logic.class);
        FileStorageLogic fileStorageLogic = mock(FileStorageLogic.class);
        when(logic.fileStorageLogic()).thenReturn(fileStorageLogic);
        InitSettings initSettings = mock(InitSettings.class);
        when(initSettings.getS3clientSelectors()).thenReturn(1);
        when(initSettings.getS3clientIdleTimeout()).thenReturn(30000L);
        when(initSettings.getS3clientMaxConnectionsPerDestination()).thenReturn(8);
        when(initSettings.getS3clientMaxRequestsQueuedPerDestination()).thenReturn(100);
        factory = new FileStoreDriverFactoryImpl(Executors.newSingleThreadScheduledExecutor(), logic, initSettings, tmp.resolve("tmp").toFile());
    }

    @AfterEach
    void tearDown() {
        factory.close();
    }

    private FileStoreDriver createDriver(FileContainer container) throws Exception {
        FileSpace fs = new FileSpace("spaces/footage", Filesystem.FileSpaceCategory.FOOTAGE, "FOOTAGE", 1000000000L, 1, container);
        FileStoreDriver driver = factory.createDriver(new FileStoreDriverSettings(fs, false), null);
        // A new file space: the bucket is created and marked as this server's.
        assertTrue(FileStoreValidator.validateDriver(driver, "me", true, true, false).isSuccess());
        return driver;
    }

    @Test
    void s3DriverStoresReadsListsAndDeletes() throws Exception {
        FileContainer c = new FileContainer();
        c.setType(FileContainer.FileContainerType.OBJECT_STORE_S3);
        c.setEndpoint("127.0.0.1:" + s3Port);
        c.setHttps(false);
        c.setBucketName("evidence");
        c.setKey("key");
        c.setSecret("secret");
        c.setChecksumType(FileContainer.ObjectStorageChecksumType.CRC32);
        FileStoreFileSystemDriverTest.roundTrip(createDriver(c));
    }

    @Test
    void gcsDriverStoresReadsListsAndDeletes() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String pem = "-----BEGIN PRIVATE KEY-----\\n" + Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                + "\\n-----END PRIVATE KEY-----\\n";
        String base = "http://127.0.0.1:" + gcsPort;
        FileContainer c = new FileContainer();
        c.setType(FileContainer.FileContainerType.OBJECT_STORE_GCP);
        c.setEndpoint(new GcpConnectionConfig(base, "project", "EU").asString());
        c.setHttps(true);
        c.setBucketName("evidence");
        c.setSecret("{\"type\":\"service_account\",\"project_id\":\"project\",\"private_key_id\":\"1\",\"private_key\":\"" + pem
                + "\",\"client_email\":\"pss@project.iam.gserviceaccount.com\",\"client_id\":\"1\",\"token_uri\":\"" + base + "/token\"}");
        FileStoreFileSystemDriverTest.roundTrip(createDriver(c));
    }
}
