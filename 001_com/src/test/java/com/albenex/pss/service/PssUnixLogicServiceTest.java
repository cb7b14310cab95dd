package com.albenex.pss.service;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.webserver.api.dto.InitialSetupAdto;
import com.albenex.pss.manager.webserver.api.dto.LoginRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.LoginResponseAdto;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the server the way its Linux service does (PssUnixLogicService start, in a JVM of its own,
 * with a temporary home directory for its settings and data and a temporary install root), does
 * first-run setup through /api/bootstrap, logs in, stops it with PssUnixLogicService stop and
 * starts it again on the same data. The managed PostgreSQL runs from Debian's binaries (system
 * property pss.test.pgBinDir) on a free port; as root it runs as the user postgres.
 */
class PssUnixLogicServiceTest {
	private static final String PG_BIN_DIR = System.getProperty("pss.test.pgBinDir", debianPgBinDir());
	private static final String BASE = "http://127.0.0.1:9080";
	private static final String ADMIN = "admin";
	private static final String PASSWORD = "Initial-Passw0rd!";
	private static final long START_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5);

	private final Gson gson = new Gson();

	@TempDir
	Path tmp;

	@Test
	@Timeout(value = 20, unit = TimeUnit.MINUTES)
	void startSetupLoginStopAndRestart() throws Exception {
		Path home = tmp.resolve("home");
		Path bin = install(tmp, freePort());

		Process server = service(home, bin, "start");
		try {
			awaitStarted(server);
			HttpClient client = client();

			InitialSetupAdto setup = new InitialSetupAdto();
			setup.agreedToLicense = true;
			setup.username = ADMIN;
			setup.password = PASSWORD;
			setup.storageLocation = tmp.resolve("storage").toString();
			HttpResponse<String> setupResponse = post(client, "/api/bootstrap/setup", setup, null);
			assertEquals(2, setupResponse.statusCode() / 100, setupResponse.body());
			// first-run setup is done once only
			assertEquals(403, post(client(), "/api/bootstrap/setup", setup, null).statusCode());

			assertTrue(login(client(), PASSWORD).success);
			LoginResponseAdto refused = login(client(), PASSWORD + "x");
			assertFalse(refused.success);

			stop(home, bin, server);

			// a second start accepts the schema and data of the first
			server = service(home, bin, "start");
			awaitStarted(server);
			assertTrue(login(client(), PASSWORD).success);
			stop(home, bin, server);
		} finally {
			if (server.isAlive()) {
				service(home, bin, "stop").waitFor(2, TimeUnit.MINUTES);
				if (!server.waitFor(2, TimeUnit.MINUTES))
					server.destroyForcibly();
			}
		}
	}

	/**
	 * A temporary install root (tmp/install, with the built-in device keys) and home (tmp/home) whose
	 * settings run the managed PostgreSQL on the given port; returns the install's bin folder.
	 */
	static Path install(Path tmp, int dbPort) throws Exception {
		Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rwxr-xr-x"));
		Path home = Files.createDirectories(tmp.resolve("home"));
		Path bin = Files.createDirectories(tmp.resolve("install/bin"));
		Path keys = Files.createDirectories(tmp.resolve("install/share/keys"));
		writeDemoKey(keys.resolve("id_rsa-demo"));
		writeDemoKey(keys.resolve("id_rsa-reset"));
		Path dataDir = Files.createDirectories(home.resolve(Brand.getConfigKeyProduct()));
		String settings = "database.pgsql.binDir=" + PG_BIN_DIR + "\ndatabase.port=" + dbPort + "\n";
		if ("root".equals(System.getProperty("user.name"))) {
			// PostgreSQL refuses to run as root: its cluster folder belongs to postgres
			settings += "database.pgsql.commandPrefix=runuser -u postgres --\n";
			Path cluster = Files.createDirectories(dataDir.resolve("pgsql"));
			UserPrincipalLookupService users = cluster.getFileSystem().getUserPrincipalLookupService();
			Files.setOwner(cluster, users.lookupPrincipalByName("postgres"));
			Files.getFileAttributeView(cluster, PosixFileAttributeView.class).setGroup(users.lookupPrincipalByGroupName("postgres"));
			Files.setPosixFilePermissions(cluster, PosixFilePermissions.fromString("rwx------"));
		}
		Files.writeString(dataDir.resolve(".pss"), settings);
		return bin;
	}

	/**
	 * The service's main class in a JVM of its own, run from the bin folder of a temporary install
	 * root (the server takes the parent of its working directory as install root).
	 */
	private Process service(Path home, Path bin, String command) throws IOException {
		List<String> cmd = new ArrayList<>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("--add-opens");
		cmd.add("java.base/java.lang=ALL-UNNAMED");
		cmd.add("--add-opens");
		cmd.add("java.base/java.time=ALL-UNNAMED");
		cmd.add("-Duser.home=" + home);
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(PssUnixLogicService.class.getName());
		cmd.add(command);
		return new ProcessBuilder(cmd).directory(bin.toFile()).inheritIO().start();
	}

	/**
	 * One of the install's built-in device keys (demonstration, reset), which the server reads at its start.
	 */
	private static void writeDemoKey(Path file) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		String pem = "-----BEGIN PRIVATE KEY-----\n"
				+ Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
				+ "\n-----END PRIVATE KEY-----\n";
		Files.writeString(file, pem);
	}

	/**
	 * The bin folder of the newest PostgreSQL that Debian's packages installed.
	 */
	private static String debianPgBinDir() {
		File[] versions = new File("/usr/lib/postgresql").listFiles(f -> f.getName().matches("\\d+"));
		if (versions == null || versions.length == 0)
			return "/usr/lib/postgresql/15/bin";
		Arrays.sort(versions, Comparator.comparingInt(f -> Integer.parseInt(f.getName())));
		return new File(versions[versions.length - 1], "bin").getPath();
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private void stop(Path home, Path bin, Process server) throws Exception {
		assertEquals(0, service(home, bin, "stop").waitFor());
		assertTrue(server.waitFor(2, TimeUnit.MINUTES), "the server did not stop");
	}

	private void awaitStarted(Process server) throws Exception {
		long end = System.currentTimeMillis() + START_TIMEOUT_MS;
		while (System.currentTimeMillis() < end) {
			if (!server.isAlive())
				fail("the server exited with " + server.exitValue());
			try {
				HttpResponse<String> status = client().send(HttpRequest.newBuilder(URI.create(BASE + "/api/server/public-status")).build(),
						HttpResponse.BodyHandlers.ofString());
				if (status.statusCode() == 200)
					return;
			} catch (IOException e) {
				// not listening yet
			}
			PssServerRemote service = PssLogicServiceUtil.findRmiService();
			if (service != null && service.getStatus().hasStartupFailed())
				fail("the server did not start: " + service.getServerInitialiseResult().getError().getMessage());
			Thread.sleep(1000);
		}
		fail("the server did not answer on " + BASE);
	}

	private LoginResponseAdto login(HttpClient client, String password) throws Exception {
		HttpResponse<String> session = client.send(HttpRequest.newBuilder(URI.create(BASE + "/api/account/init-public-session")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, session.statusCode(), session.body());
		String csrfToken = JsonParser.parseString(session.body()).getAsJsonObject().get("csrfToken").getAsString();

		LoginRequestAdto request = new LoginRequestAdto();
		request.userName = ADMIN;
		request.password = password;
		HttpResponse<String> response = post(client, "/api/account/login", request, csrfToken);
		assertEquals(200, response.statusCode(), response.body());
		return gson.fromJson(response.body(), LoginResponseAdto.class);
	}

	private HttpResponse<String> post(HttpClient client, String path, Object body, String csrfToken) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + path))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)));
		if (csrfToken != null)
			request.header("X-Pss-Csrf-Token", csrfToken);
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpClient client() {
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}
}
