package com.albenex.pss.service;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.clientserver.PssRmiClientServer;
import com.albenex.pss.manager.db.ChargeLogImport;
import com.albenex.pss.manager.db.ManageApiKeysTest;
import com.albenex.pss.manager.logic.report.ReportJobFactory;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.TimePeriod;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.mediaserver.MediaTestFiles;
import com.albenex.pss.platform.PlatformMonitor;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The server started in this JVM as its service starts it (PssUnixLogicService start: an install
 * root and a home of its own, its managed PostgreSQL on PSS_TEST_PG_PORT), with incidents and
 * imports licensed by this test's own call; after first-run setup, jobs through the REST API. The
 * server takes its install root from user.dir when its classes load, so this class needs a JVM of
 * its own (surefire reuses no forks).
 */
@Timeout(value = 3, unit = TimeUnit.MINUTES)
class ServerJobsTest {
	private static final String BASE = "http://127.0.0.1:9080";

	@TempDir
	static Path tmp;
	private static PssServerRemoteImpl server;
	private static final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	private static String csrfToken;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("user.home", tmp.resolve("home").toString());
		System.setProperty("user.dir", tmp.resolve("install/bin").toString());
		PssUnixLogicServiceTest.install(tmp, Integer.parseInt(System.getenv().getOrDefault("PSS_TEST_PG_PORT", "25432")));
		PssOptionalFeature.setUnitTestFeatures(PssOptionalFeature.IMPORT);
		PssLogicServiceUtil.initialiseSystemDependencies();
		PlatformMonitor.initialize();
		server = PssRmiClientServer.getInstance().initialisePssServer(new RmiSettings().getRmiServiceAddress(), new Site(), null);
		server.initialiseServer(null, false, false);
		while (server.getServerInitialiseResult() == null
				|| server.getServerInitialiseResult().result == PssServerRemoteImpl.ServerInitResult.InitResult.INITIALISING)
			Thread.sleep(500);
		assertEquals(PssServerRemoteImpl.ServerInitResult.InitResult.INITIALISED, server.getServerInitialiseResult().result);

		assertEquals(2, call("POST", "/api/bootstrap/setup", "{\"agreedToLicense\":true,\"username\":\"admin\",\"password\":\"Initial-Passw0rd!\",\"storageLocation\":\""
				+ tmp.resolve("storage") + "\"}").statusCode() / 100);
		csrfToken = json("GET", "/api/account/init-public-session", null).get("csrfToken").getAsString();
		assertTrue(json("POST", "/api/account/login", "{\"userName\":\"admin\",\"password\":\"Initial-Passw0rd!\"}").get("success").getAsBoolean());
		csrfToken = json("GET", "/api/state/csrf-token", null).get("csrfToken").getAsString();
	}

	@AfterAll
	static void stop() {
		if (server != null)
			server.shutdownNow();
		PssOptionalFeature.clearUnitTestFeatures();
	}

	@Test
	void anImportCreatesItsDevice() throws Exception {
		importVideo("DEV-NEW", "new.mp4", true);
		// the device is stored: an import that may not create one finds it
		importVideo("DEV-NEW", "next.mp4", false);
	}

	@Test
	void reportsReachReadyOneAfterTheOther() throws Exception {
		JsonObject options = json("GET", "/api/reports/create", null);
		// a device with a state event in the report's range, through the admin tool that imports them
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(options.get("startDate").getAsLong() + 86400000L));
		Path audit = Files.writeString(tmp.resolve("audit.csv"), "Timestamp,Type,Affected device,Text\n" + day + " 10:00:00,RECORDER_EVENT,100001,Shut down (user)\n");
		ManageApiKeysTest.run(tmp.resolve("home"), ChargeLogImport.class, 0, "-a", audit.toString());
		String dates = ",\"startDate\":" + options.get("startDate") + ",\"endDate\":" + options.get("endDate") + "}";
		long first = json("POST", "/api/reports/create", "{\"reportType\":\"MANAGEMENT\"" + dates).get("id").getAsLong();
		long second = json("POST", "/api/reports/create", "{\"reportType\":\"VIDEOS\"" + dates).get("id").getAsLong();
		long devices = json("POST", "/api/reports/create", "{\"reportType\":\"DEVICES\"" + dates).get("id").getAsLong();
		long sites = json("POST", "/api/reports/create", "{\"reportType\":\"SITES\"" + dates).get("id").getAsLong();
		long equipment = json("POST", "/api/reports/create", "{\"reportType\":\"EQUIPMENT\"" + dates).get("id").getAsLong();
		for (long id : new long[] {first, second, devices, sites, equipment}) {
			String status;
			while ((status = json("GET", "/api/reports/" + id, null).get("status").getAsString()).equals("QUEUED") || status.equals("GENERATING"))
				Thread.sleep(500);
			assertEquals("READY", status);
		}
		assertEquals(200, call("GET", "/api/reports/" + second + "/csv", null).statusCode());
		for (long id : new long[] {devices, sites})
			assertEquals(200, call("GET", "/api/reports/" + id + "/view/report.html", null).statusCode());
		assertTrue(call("GET", "/api/reports/" + devices + "/view/logs_00c0d4100001.html", null).body().contains("RECORDER_EVENT</td><td>SHUT DOWN (USER)"));
		assertTrue(call("GET", "/api/reports/" + equipment + "/csv", null).body().contains("CENTRAL"));
	}

	@Test
	void aMonthlyReportRunAtMonthEndCoversAllItsMonths() {
		ScheduledReport scheduled = new ScheduledReport();
		scheduled.setType(ReportType.DEVICE_FIELD_TRIP);
		scheduled.setFreqDayOfMonth(31);
		scheduled.setReportPeriod(new TimePeriod(TimePeriod.Period.MONTH, 3));
		scheduled.setNextPeriodEnd(LocalDateTime.of(2026, 4, 1, 0, 0));
		scheduled.setReportTime(LocalTime.of(2, 0));
		ReportJob job = new ReportJobFactory().createScheduledReport(scheduled, UiBundle.getAccessor("en"));
		assertEquals(LocalDateTime.of(2026, 1, 1, 2, 0).atZone(ZoneId.systemDefault()).toInstant(), job.getDataRangeStart());
	}

	@Test
	void anAuditReportForAnUnknownUserListsNoEntries() throws Exception {
		long id = json("POST", "/api/reports/create", "{\"reportType\":\"AUDIT_ENTRIES\",\"config\":\"{\\\"username\\\":\\\"nobody\\\"}\"}").get("id").getAsLong();
		String status;
		while ((status = json("GET", "/api/reports/" + id, null).get("status").getAsString()).equals("QUEUED") || status.equals("GENERATING"))
			Thread.sleep(500);
		assertEquals("READY", status);
		String csv = call("GET", "/api/reports/" + id + "/csv", null).body();
		assertTrue(csv.contains("No user with name nobody"), csv);
	}

	@Test
	void anIncidentIsMadeFromTwoVideosAndCloned() throws Exception {
		File mp4 = MediaTestFiles.mp4(tmp);
		String query = "";
		for (String name : new String[] {"a.mp4", "b.mp4"}) {
			long id = importVideo("DEV-INC", name, true);
			assertEquals(200, send("PUT", "/api-upload/video/" + id, BodyPublishers.ofFile(mp4.toPath())).statusCode());
			query += "&videoId=" + id;
		}
		JsonObject incident = json("POST", "/api/incidents", json("GET", "/api/incidents/template?" + query.substring(1), null).toString());
		assertFalse(incident.get("signature").getAsString().isEmpty());
		Set<Long> clips = clipIds(incident);
		assertEquals(2, clips.size());

		long id = incident.get("id").getAsLong();
		JsonObject clone = json("POST", "/api/incidents", json("GET", "/api/incidents/template?incidentId=" + id, null).toString());
		assertNotEquals(id, clone.get("id").getAsLong());
		assertEquals(2, clipIds(clone).size());
		assertFalse(clipIds(clone).removeAll(clips), "the clone's clips are its own");
		assertEquals(clips, clipIds(json("GET", "/api/incidents/" + id, null)));
	}

	@Test
	void aChunkedImportWithoutTheFileHashIsRefused() throws Exception {
		// the admin may also import (permission 1450)
		JsonObject admin = json("GET", "/api/users/" + json("GET", "/api/state/current", null).getAsJsonObject("user").get("id"), null);
		admin.getAsJsonArray("roles").add(json("POST", "/api/roles", "{\"name\":\"importer\",\"permissions\":[{\"id\":1450}]}"));
		json("PUT", "/api/users/" + admin.get("id"), admin.toString());
		// the hash under "value", a name the request does not read
		assertEquals(400, call("POST", "/api/imports/chunker", "{\"profileName\":\"Default\",\"files\":[{\"id\":\"f1\",\"name\":\"a.mp4\",\"size\":10,"
				+ "\"checksum\":{\"algorithm\":\"sha256\",\"value\":\"" + "0".repeat(64) + "\"}}]}").statusCode());
	}

	@Test
	void anOptionalFieldWithNoValuePassesItsValidator() throws Exception {
		json("POST", "/api/incidents/customFields/validators", "{\"validatorName\":\"digits\",\"validatorPattern\":\"[0-9]+\",\"validatorDescription\":\"Digits\"}");
		// the validator is registered once the changed configuration is seen
		while (call("POST", "/api/incidents/customFields/validate", "{\"validatorId\":\"digits\",\"value\":{\"text\":\"12\"}}").statusCode() != 200)
			Thread.sleep(200);
		assertTrue(json("POST", "/api/incidents/customFields/validate", "{\"validatorId\":\"digits\",\"mandatory\":false}").get("valid").getAsBoolean());
	}

	@Test
	void anImportProfileWithAFieldLeftNullIsSaved() throws Exception {
		json("POST", "/api/import-profiles", "{\"name\":\"no timezone\",\"automatic\":false,\"profile\":\"{\\\"timezone\\\":null}\"}");
	}

	@Test
	void savedReplicationSettingsAreReturned() throws Exception {
		JsonObject settings = json("GET", "/api/settings/configuration-replication", null);
		settings.addProperty("replicateRoles", true);
		settings.addProperty("replicateUsers", true);
		JsonObject saved = json("PUT", "/api/settings/configuration-replication", settings.toString());
		assertTrue(saved.has("replicateUsers") && saved.get("replicateUsers").getAsBoolean(), saved.toString());
	}

	@Test
	void aSavedSearchMovesToTheEndOfItsCategory() throws Exception {
		String search = "{\"category\":\"moves\",\"permissionGroup\":{\"id\":0},\"filter\":{\"includeUnbookmarked\":true,\"includeLive\":true,\"includeNoLocation\":true},\"name\":";
		JsonObject first = json("POST", "/api/videos/savedSearch", search + "\"first\"}");
		json("POST", "/api/videos/savedSearch", search + "\"second\"}");
		int count = 0;
		for (JsonElement category : JsonParser.parseString(call("GET", "/api/videos/savedSearch/categorised", null).body()).getAsJsonArray())
			count += category.getAsJsonObject().getAsJsonArray("searches").size();
		first.addProperty("positionInList", count);
		assertEquals(count - 1, json("PUT", "/api/videos/savedSearch/" + first.get("id"), first.toString()).get("positionInList").getAsInt());
	}

	@Test
	void aStoredMapClientSecretIsNotSentBack() throws Exception {
		JsonObject settings = json("GET", "/api/settings/map", null);
		settings.addProperty("arcGisClientSecret", "map-secret");
		assertNotEquals("map-secret", json("PUT", "/api/settings/map", settings.toString()).get("arcGisClientSecret").getAsString());
	}

	@Test
	void aSupervisorSeesNoDeviceAffinityOfAUserTheyDoNotSupervise() throws Exception {
		// a role with login (1) and the supervised view and clear of device affinity (1526, 1527)
		long role = json("POST", "/api/roles", "{\"name\":\"affinity\",\"permissions\":[{\"id\":1},{\"id\":1526},{\"id\":1527}]}").get("id").getAsLong();
		json("POST", "/api/users", "{\"type\":\"USER\",\"username\":\"supervisor\",\"password\":\"Sup-Passw0rd!xyz\",\"enabled\":true,\"roles\":[{\"id\":" + role + "}]}");
		long other = json("POST", "/api/users", "{\"type\":\"USER\",\"username\":\"unsupervised\",\"password\":\"Uns-Passw0rd!xyz\",\"enabled\":true,\"roles\":[]}").get("id").getAsLong();
		// the supervisor's own session
		CookieManager cookies = new CookieManager();
		HttpClient supervisor = HttpClient.newBuilder().cookieHandler(cookies).build();
		String token = JsonParser.parseString(supervisor.send(HttpRequest.newBuilder(URI.create(BASE + "/api/account/init-public-session")).build(),
				HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject().get("csrfToken").getAsString();
		supervisor.send(HttpRequest.newBuilder(URI.create(BASE + "/api/account/login")).header("Content-Type", "application/json").header("X-Pss-Csrf-Token", token)
				.POST(BodyPublishers.ofString("{\"userName\":\"supervisor\",\"password\":\"Sup-Passw0rd!xyz\"}")).build(), HttpResponse.BodyHandlers.ofString());
		token = cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("csrfToken")).findFirst().orElseThrow().getValue();
		assertEquals(403, supervisor.send(HttpRequest.newBuilder(URI.create(BASE + "/api/users/" + other + "/device-affinity")).header("Content-Type", "application/json")
				.header("X-Pss-Csrf-Token", token).POST(BodyPublishers.ofString("[]")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
	}

	@Test
	void testingAnUnsavedDefaultExportProfileKeepsTheStoredDefault() throws Exception {
		String profile = "{\"type\":\"VIDEO_MP4\",\"isDefault\":true,\"name\":";
		long id = json("POST", "/api/exports/profiles", profile + "\"stored\"}").get("id").getAsLong();
		json("POST", "/api/exports/profiles/ectest", profile + "\"tested\"}");
		assertTrue(json("GET", "/api/exports/profiles/" + id, null).get("isDefault").getAsBoolean());
	}

	@Test
	void aChunkedAttachmentFailingItsWholeFileChecksumCanBeUploadedAgain() throws Exception {
		byte[] data = "hello chunk world\n".getBytes(StandardCharsets.UTF_8);
		JsonObject attachment = json("POST", "/api/settings/device-images/create-attachment", "{\"fileName\":\"a.txt\",\"size\":" + data.length
				+ ",\"chunked\":true,\"chunkSha256\":\"" + "0".repeat(64) + "\"}");
		long id = attachment.get("id").getAsLong();
		JsonObject info = attachment.getAsJsonObject("chunkInfo");
		String chunk = "/api-upload/chunk/" + info.get("fileId").getAsString() + "/"
				+ info.getAsJsonArray("chunks").get(0).getAsJsonObject().get("chunkId").getAsString() + "/attachment/" + id;
		// the chunk matches its own MD5, the whole file not the SHA-256 given above
		assertEquals(400, client.send(HttpRequest.newBuilder(URI.create(BASE + chunk)).header("X-Pss-Csrf-Token", csrfToken)
				.header("Content-MD5", HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data)))
				.PUT(BodyPublishers.ofByteArray(data)).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
		assertEquals(200, send("PUT", "/api-upload/attachment/" + id, BodyPublishers.ofByteArray(data)).statusCode());
	}

	private static long importVideo(String device, String fileName, boolean createDevice) throws Exception {
		return json("POST", "/api/videos/import", "{\"deviceLongId\":\"" + device + "\",\"createDeviceIfMissing\":" + createDevice
				+ ",\"fileName\":\"" + fileName + "\"}").get("videoFileId").getAsLong();
	}

	private static Set<Long> clipIds(JsonObject incident) {
		Set<Long> ids = new HashSet<>();
		for (JsonElement clip : incident.getAsJsonArray("clips"))
			ids.add(clip.getAsJsonObject().get("id").getAsLong());
		return ids;
	}

	private static JsonObject json(String method, String path, String body) throws Exception {
		HttpResponse<String> response = call(method, path, body);
		assertEquals(200, response.statusCode(), method + " " + path + ": " + response.body());
		return JsonParser.parseString(response.body()).getAsJsonObject();
	}

	private static HttpResponse<String> call(String method, String path, String body) throws Exception {
		return send(method, path, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
	}

	private static HttpResponse<String> send(String method, String path, BodyPublisher body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + path)).header("Content-Type", "application/json").method(method, body);
		if (csrfToken != null)
			request.header("X-Pss-Csrf-Token", csrfToken);
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
