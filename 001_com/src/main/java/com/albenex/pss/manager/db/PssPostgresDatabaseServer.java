package com.albenex.pss.manager.db;

import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.clientserver.ServerConnectionException.ConErr;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The PostgreSQL server that the program runs itself, with its cluster in the data folder it is
 * given (normally &lt;data dir&gt;/pgsql) and its password in the pgpass file that
 * {@link PasswordFileHelper} names. The binaries are those of {@link PgVersion#CURRENT} under the
 * install root, or those in the folder that the setting database.pgsql.binDir names (for instance
 * Debian's /usr/lib/postgresql/15/bin). A cluster of an older version is upgraded with pg_upgrade
 * when that version's binaries are installed.
 */
public class PssPostgresDatabaseServer implements PssDatabaseServer {
	private static final Log LOG = Log.makeLog();

	public static final String DB_NAME = "pss";
	public static final String DB_USER = "pss";
	/**
	 * How long waitUntilAccepting retries a connection after start: two minutes.
	 */
	private static final long START_TIMEOUT_MS = 120_000;

	/**
	 * The PostgreSQL versions whose clusters this program has run; the major version is what a
	 * cluster's PG_VERSION file holds.
	 */
	public enum PgVersion {
		PG_8_3("8.3"),
		PG_13("13"),
		PG_17("17");

		/**
		 * These binaries are used unless database.pgsql.binDir names others. A cluster is upgraded
		 * to whatever version the binaries report, not necessarily this one.
		 */
		public static final PgVersion CURRENT = PG_17;

		public final String majorVersion;

		PgVersion(String majorVersion) {
			this.majorVersion = majorVersion;
		}

		/**
		 * Null for a major version this program has never run.
		 */
		public static PgVersion forMajorVersion(String majorVersion) {
			for (PgVersion v : values()) {
				if (v.majorVersion.equals(majorVersion))
					return v;
			}
			return null;
		}
	}

	private final Site site;
	private final InitSettings initSettings;
	private final File dbDir;
	private final PssDatabaseServerConfig config = new PssDatabaseServerConfig();
	private Process serverProcess;
	private boolean newlyInstalled;
	private File upgradedFromDir;

	public PssPostgresDatabaseServer(Site site, InitSettings initSettings, File dbDir) {
		this.site = site;
		this.initSettings = initSettings;
		this.dbDir = dbDir;
	}

	/**
	 * Tries a connection with a full JDBC URL that holds the credentials, e.g.
	 * jdbc:postgresql://host:5432/pss?user=pss&amp;password=secret.
	 */
	public static void testConnection(String connectionString) throws SQLException {
		try (Connection connection = DriverManager.getConnection(connectionString)) {
			if (!connection.isValid(10))
				throw new SQLException("Connection to " + connection.getMetaData().getURL() + " is not valid");
		}
	}

	/**
	 * Creates the cluster when there is none, brings the configuration files up to date, upgrades
	 * a cluster of an older version and starts the server.
	 *
	 * @param loadDataPath unused by this server; a cluster that cannot be upgraded is reported
	 *                     with {@link VersionUpgradeFailed}
	 */
	@Override
	public void initialise(String loadDataPath) throws PssDbInitException, VersionUpgradeRequiredException, VersionUpgradeFailed {
		String binDir = getBinDir();
		try {
			config.commandPrefix = initSettings.getDbServerCommandPrefix();
			config.dbDir = dbDir;
			config.dbPort = initSettings.getDbPort();
			config.additionalAcceptAddresses = StringUtil.trimToNull(initSettings.getDbAdditionalAcceptAddresses());
			// The server listens on every address only when other hosts are allowed in. Otherwise
			// it is reachable only through localhost.
			config.listenAddresses = config.additionalAcceptAddresses == null ? "localhost" : "*";
			config.maxConnections = initSettings.getDbServerMaxConnections();
			config.suppressConfigFileUpdates = initSettings.getDbSuppressConfigFileUpdates();
			config.pgPass = PasswordFileHelper.getPgPassFile(initSettings);

			String binVersion = getBinariesMajorVersion(binDir);
			String dataVersion = getDataMajorVersion(dbDir);
			// No PG_VERSION file means no cluster. The new cluster keeps the password of an
			// existing pgpass file, so that file still matches.
			if (dataVersion == null) {
				createCluster(binDir, readOrCreatePassword());
			} else if (!dataVersion.equals(binVersion)) {
				upgradeCluster(dataVersion, binDir, binVersion);
			}

			// Runs after create or upgrade, so a new cluster gets these settings before its first
			// start.
			PostgresqlConf.update(config, true);
			PgHbaConf.update(config, PgHbaConf.Method.md5, true);
			startServer(binDir);
			// Only a cluster created here lacks the pss database. After an upgrade, pg_upgrade has
			// brought it across and newlyInstalled is false.
			if (newlyInstalled)
				createDatabase();
		} catch (IOException | SQLException e) {
			throw new PssDbInitException("Cannot start the database server in " + dbDir + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new PssDbInitException("Interrupted starting the database server", e);
		}
	}

	private String getBinDir() {
		String binDir = initSettings.getDbPgBinDir();
		if (StringUtil.isEmpty(binDir))
			return OsUtil.getPgBinDir(PgVersion.CURRENT);
		// Commands are built as binDir plus the program name, so the folder must end with a
		// separator.
		return binDir.endsWith(File.separator) ? binDir : binDir + File.separator;
	}

	/**
	 * "postgres (PostgreSQL) 15.14 (Debian 15.14-0+deb12u1)" gives "15"; before version 10 the
	 * major version has two parts, so "8.3.23" gives "8.3".
	 */
	static String parseMajorVersion(String versionOutput) {
		// The first word that starts with a digit is the version. Trailing non-digits are cut from
		// a part, so "16beta2" gives "16".
		String[] words = versionOutput.trim().split("\\s+");
		for (String word : words) {
			if (!word.isEmpty() && Character.isDigit(word.charAt(0))) {
				String[] parts = word.split("\\.");
				int major = Integer.parseInt(parts[0].replaceAll("\\D.*", ""));
				return major < 10 && parts.length > 1 ? major + "." + parts[1].replaceAll("\\D.*", "") : String.valueOf(major);
			}
		}
		throw new IllegalArgumentException("No version in \"" + versionOutput + "\"");
	}

	private String getBinariesMajorVersion(String binDir) throws IOException, InterruptedException, PssDbInitException {
		File postgres = new File(binDir, "postgres");
		// Either name passes, so the check holds where the program has an .exe suffix.
		if (!postgres.canExecute() && !new File(binDir, "postgres.exe").canExecute())
			throw new PssDbInitException("No PostgreSQL server program in " + binDir
					+ "; set database.pgsql.binDir in the advanced settings to the folder that holds it");
		return parseMajorVersion(run(List.of(binDir + "postgres", "--version"), true));
	}

	/**
	 * Null when the folder holds no cluster.
	 */
	static String getDataMajorVersion(File dataDir) throws IOException {
		File versionFile = new File(dataDir, "PG_VERSION");
		return versionFile.isFile() ? IoUtil.readUtf8File(versionFile).trim() : null;
	}

	private void createCluster(String binDir, String password) throws IOException, InterruptedException, PssDbInitException {
		LOG.info("Creating database cluster in %s", dbDir);
		// initdb creates the cluster folder itself, owned by the user it runs as.
		File parent = dbDir.getAbsoluteFile().getParentFile();
		if (!parent.isDirectory() && !parent.mkdirs())
			throw new PssDbInitException("Cannot create " + parent);
		// initdb reads the password from this file. It sits beside the cluster and is deleted even
		// when initdb fails.
		File pwFile = File.createTempFile("pss-pw", ".txt", parent);
		try {
			IoUtil.writeUtf8File(pwFile, password + "\n");
			// Readable by all, so initdb can read the file when the command prefix runs it as
			// another user.
			pwFile.setReadable(true, false);
			run(command(binDir + "initdb", "-D", dbDir.getAbsolutePath(), "-U", DB_USER, "--pwfile=" + pwFile.getAbsolutePath(),
					"-E", "UTF8", "--locale=C", "-A", "md5"), false);
		} finally {
			IoUtil.deleteFile(pwFile);
		}
		// An existing pgpass file is left as it is; its password is the one passed in.
		if (config.pgPass != null && !config.pgPass.isFile()) {
			new PgPassConf(password).write(config.pgPass);
			OsUtil.setPgPassPermissions(config.pgPass);
		}
		// Tells initialise to create the pss database once the server accepts connections.
		newlyInstalled = true;
	}

	/**
	 * The password of an existing pgpass file, which a cluster created before keeps using;
	 * otherwise a new random one.
	 */
	private String readOrCreatePassword() throws IOException {
		if (config.pgPass != null && config.pgPass.isFile())
			return PasswordFileHelper.readPasswordFromFile(config.pgPass);
		// 16 random bytes give a 32-character hex password.
		byte[] bytes = new byte[16];
		new SecureRandom().nextBytes(bytes);
		return HexFormat.of().formatHex(bytes);
	}

	/**
	 * Moves the old cluster aside, creates a new one and copies the data across with pg_upgrade,
	 * using the binaries of the old version under the install root.
	 */
	private void upgradeCluster(String dataVersion, String newBinDir, String binVersion)
			throws IOException, InterruptedException, PssDbInitException, VersionUpgradeFailed {
		PgVersion oldVersion = PgVersion.forMajorVersion(dataVersion);
		String oldBinDir;
		try {
			// An Error from looking up the old binaries counts the same as having none.
			oldBinDir = oldVersion == null ? null : OsUtil.getPgBinDir(oldVersion);
		} catch (Error e) {
			oldBinDir = null;
		}
		// pg_upgrade needs the old version's binaries. Without them the cluster is left in place
		// and the upgrade is refused.
		if (oldBinDir == null || !new File(oldBinDir, "pg_ctl").canExecute() && !new File(oldBinDir, "pg_ctl.exe").canExecute())
			throw new VersionUpgradeFailed(ConErr.PGDATA_UPGRADE_REQUIRED, "The database in " + dbDir + " is of PostgreSQL "
					+ dataVersion + ", which this installation (PostgreSQL " + binVersion + ") cannot upgrade");

		String password = readOrCreatePassword();
		// For example, pgsql is moved to pgsql-13. An existing folder of that name stops the
		// upgrade rather than being overwritten.
		File oldDir = new File(dbDir.getPath() + "-" + dataVersion);
		LOG.info("Upgrading database cluster %s from PostgreSQL %s to %s, keeping the old one in %s", dbDir, dataVersion, binVersion, oldDir);
		if (oldDir.exists() || !dbDir.renameTo(oldDir))
			throw new PssDbInitException("Cannot move " + dbDir + " to " + oldDir);
		// Same password as the old cluster, so the pgpass file still matches.
		createCluster(newBinDir, password);
		// createCluster set this, but the pss database comes from the old cluster, so initialise
		// must not create it.
		newlyInstalled = false;
		File workDir = dbDir.getParentFile();
		run(command(newBinDir + "pg_upgrade", "-b", oldBinDir, "-B", newBinDir, "-d", oldDir.getAbsolutePath(),
				"-D", dbDir.getAbsolutePath(), "-U", DB_USER), false, workDir);
		// Set only after pg_upgrade succeeded. finalizeUpgrade then analyzes the new cluster and
		// removes the old one.
		upgradedFromDir = oldDir;
	}

	private void startServer(String binDir) throws IOException, InterruptedException, SQLException, PssDbInitException {
		// -k puts the Unix socket in the cluster folder.
		List<String> options = Arrays.asList("-p", config.dbPort, "-k", dbDir.getAbsolutePath());
		File logFile = new File(dbDir, "server.log");
		// With pg_ctl the server runs detached and serverProcess stays null. Otherwise it is a
		// child process whose exit waitUntilAccepting can detect.
		if (OsUtil.getPgStartWithPgCtl(PgVersion.CURRENT)) {
			run(command(binDir + "pg_ctl", "start", "-w", "-D", dbDir.getAbsolutePath(), "-l", logFile.getAbsolutePath(),
					"-o", String.join(" ", options)), false);
		} else {
			List<String> cmd = command(binDir + "postgres", "-D", dbDir.getAbsolutePath());
			cmd.addAll(options);
			// Server output is appended to server.log, the same file pg_ctl's -l names.
			ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(logFile));
			serverProcess = pb.start();
		}
		waitUntilAccepting();
		LOG.info("Database server started on port %s, data in %s", config.dbPort, dbDir);
	}

	private void waitUntilAccepting() throws InterruptedException, SQLException, IOException, PssDbInitException {
		long end = System.currentTimeMillis() + START_TIMEOUT_MS;
		String password = PasswordFileHelper.readPasswordFromFile(config.pgPass);
		while (true) {
			try (Connection c = DriverManager.getConnection(localUrl("postgres"), DB_USER, password)) {
				// Any successful connection means the server accepts clients; the connection is
				// closed at once.
				return;
			} catch (SQLException e) {
				// A child server that has exited will never accept, so retrying stops at once.
				if (serverProcess != null && !serverProcess.isAlive())
					throw new PssDbInitException("The database server stopped with status " + serverProcess.exitValue()
							+ "; see " + new File(dbDir, "server.log"));
				// After the timeout, the last connection error is thrown.
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(250);
			}
		}
	}

	private String localUrl(String database) {
		return "jdbc:postgresql://localhost:" + config.dbPort + "/" + database;
	}

	private void createDatabase() throws SQLException, IOException {
		String password = PasswordFileHelper.readPasswordFromFile(config.pgPass);
		try (Connection c = DriverManager.getConnection(localUrl("postgres"), DB_USER, password);
				Statement s = c.createStatement()) {
			// template0, so the database gets UTF8 whatever template1's encoding is.
			s.executeUpdate("CREATE DATABASE " + DB_NAME + " OWNER " + DB_USER + " ENCODING 'UTF8' TEMPLATE template0");
		}
		LOG.info("Created database %s", DB_NAME);
	}

	/**
	 * A fast shutdown: open connections are rolled back and closed.
	 */
	@Override
	public void stopServer() {
		try {
			// pg_ctl stop serves both start modes. A failure is only logged, so shutdown carries
			// on.
			run(command(getBinDir() + "pg_ctl", "stop", "-w", "-m", "fast", "-D", dbDir.getAbsolutePath()), false);
		} catch (Exception e) {
			LOG.error(e, "Error stopping the database server");
		}
		if (serverProcess != null) {
			try {
				// A child server gets a minute to exit after pg_ctl before it is killed.
				if (!serverProcess.waitFor(60, TimeUnit.SECONDS))
					serverProcess.destroyForcibly();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			serverProcess = null;
		}
	}

	@Override
	public boolean isNewlyInstalled() {
		return newlyInstalled;
	}

	@Override
	public boolean requiredUpgradeFinalization() {
		return upgradedFromDir != null;
	}

	/**
	 * Brings the planner statistics of the upgraded cluster up to date and, unless the reindex
	 * after the upgrade failed, removes the old cluster.
	 */
	@Override
	public void finalizeUpgrade(boolean reindexFailed) throws PssDbInitException {
		if (upgradedFromDir == null)
			return;
		try {
			String password = PasswordFileHelper.readPasswordFromFile(config.pgPass);
			try (Connection c = DriverManager.getConnection(localUrl(DB_NAME), DB_USER, password);
					Statement s = c.createStatement()) {
				// pg_upgrade does not carry planner statistics across.
				s.execute("ANALYZE");
			}
		} catch (IOException | SQLException e) {
			throw new PssDbInitException("Cannot finish the database upgrade: " + e.getMessage(), e);
		}
		// The old cluster is kept as a fallback when the reindex failed.
		if (reindexFailed) {
			LOG.warn("Keeping the old database cluster %s as the reindex failed", upgradedFromDir);
		} else if (!IoUtil.deleteDir(upgradedFromDir)) {
			LOG.warn("Cannot remove the old database cluster %s", upgradedFromDir);
		}
		// Cleared, so a second call does nothing.
		upgradedFromDir = null;
	}

	/**
	 * The command with the configured prefix in front, e.g. "runuser -u postgres --" where the
	 * program runs as root, which PostgreSQL refuses.
	 */
	private List<String> command(String... args) {
		List<String> cmd = new ArrayList<>();
		if (StringUtil.isNotEmpty(config.commandPrefix))
			cmd.addAll(Arrays.asList(config.commandPrefix.trim().split("\\s+")));
		cmd.addAll(Arrays.asList(args));
		return cmd;
	}

	private static String run(List<String> cmd, boolean quiet) throws IOException, InterruptedException, PssDbInitException {
		return run(cmd, quiet, null);
	}

	private static String run(List<String> cmd, boolean quiet, File workDir) throws IOException, InterruptedException, PssDbInitException {
		// stderr is merged into the output so failures carry the error text. The output is read to
		// the end before waitFor, so a full pipe cannot stall the child. A null workDir means this
		// process's working folder.
		Process p = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		int status = p.waitFor();
		if (!quiet)
			LOG.info("%s: %s", String.join(" ", cmd), output.trim());
		if (status != 0)
			throw new PssDbInitException(String.join(" ", cmd) + " failed (" + status + "): " + output.trim());
		return output;
	}
}
