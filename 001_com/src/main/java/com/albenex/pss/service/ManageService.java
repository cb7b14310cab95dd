/*
 * Command-line configuration tool that parses options, runs exactly one action and drives a
 * running service through a remote interface. main supplies a ManageServiceEnvironment for the
 * remote lookup, the OS administrator check and console password input. run turns a
 * ManageServiceException into an exit code, and doRun picks the action. Most actions follow the
 * same order: check for an administrator, find the remote service, call initialiseServer, poll
 * waitForInitResult until the service is initialised or has failed, often check the initial setup
 * mode, then make one remote call and print its outcome. Exit code 0 means success; 1, 2 and 3
 * mark the failure paths each method documents.
 */
package com.albenex.pss.service;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.Authorisation;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.clientserver.ServiceStatus;
import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.logic.grid.GridStandbyStatus;
import com.albenex.pss.manager.logic.grid.GridWorkerConfigResult;
import com.albenex.pss.manager.logic.licence.PssLicenceStatus;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.InitialSetupMode;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.LogicImpl;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.util.SSLUtil;
import com.albenex.pss.manager.webserver.api.dto.SSLDetailAdto;
import com.albenex.pss.service.tfaencryption.EncryptingUserException;
import com.albenex.pss.service.tfaencryption.EncryptingUserSystemTransfer;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.ParseException;

/**
 * Configuration command line utility.
 */
public class ManageService {

	/**
	 * Connects the tool to the real process: the remote lookup, the OS login and administrator
	 * check, and console password reads. The process exit status is the value run returns, and any
	 * uncaught Throwable prints its stack trace and exits with 1.
	 */
	public static void main(String[] args) {
		try {
			ManageService manageService = new ManageService(System.out, System.err, new ManageServiceEnvironment() {
				@Override
				public PssServerRemote findRmiService() {
					return PssLogicServiceUtil.findRmiService();
				}

				@Override
				public boolean checkIsAdministrator() throws LoginException {
					// Logs in only if Authorisation requires it, then requires an OS administrator
					// subject. Otherwise it reports the subject and returns false, which
					// throwIfNotAdministrator turns into a message-less exit code 1.
					Subject subject = Authorisation.loginIfRequired();
					if (!Authorisation.isOsAdminSubject(subject)) {
						Authorisation.reportSubject(subject);
						System.err.println("Only admin users can use manage-service");
						return false;
					}
					return true;
				}

				@Override
				public String readPasswordAsString(String prompt) throws IOException {
					return IoUtil.readPasswordAsString(prompt);
				}
			});
			int result = manageService.run(args);
			System.exit(result);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Carries an exit code out of nested calls. run prints the message if there is one and returns
	 * exitCode, which defaults to 1. The constructors without a message are used where the reason
	 * has already been printed or reported.
	 */
	public static class ManageServiceException extends Exception {
		private static final long serialVersionUID = 1L;
		int exitCode = 1;

		public ManageServiceException() {
		}

		public ManageServiceException(String message) {
			super(message);
		}

		/**
		 * Sets only the exit code; the message stays null, so run prints nothing extra.
		 */
		public ManageServiceException(int exitCode) {
			this.exitCode = exitCode;
		}
	}

	/**
	 * Gathers the three outside interactions, so ManageService itself only touches out, err and
	 * this interface.
	 */
	public static interface ManageServiceEnvironment {
		PssServerRemote findRmiService();

		boolean checkIsAdministrator() throws LoginException;

		String readPasswordAsString(String prompt) throws IOException;
	}

	/**
	 * All text output goes through these two streams, not System.out or System.err directly,
	 * except stack traces printed with printStackTrace() and no argument.
	 */
	private PrintStream out;
	private PrintStream err;
	private ManageServiceEnvironment env;

	public ManageService(PrintStream out, PrintStream err, ManageServiceEnvironment dependencies) {
		this.out = out;
		this.err = err;
		this.env = dependencies;
	}

	public int run(String[] args) throws Throwable {
		try {
			return doRun(args);
		} catch (ManageServiceException e) {
			if (e.getMessage() != null) {
				err.println(e.getMessage());
			}
			return e.exitCode;
		}
	}

	private int doRun(String[] args) throws Throwable {
		// The instance is not kept; only the effect of constructing it is used.
		new InitSettings(false);

		// Initialise the licensed features before any option is processed.
		PssOptionalFeature.initLicencedFeatures(Collections.emptySet());

		// Process command line arguments here.
		ManageServiceOptions options = new ManageServiceOptions();
		CommandLine cmd;
		try {
			// A parse failure prints the reason and the usage text; the exit code is whatever
			// printUsage returns.
			cmd = options.parse(args);
		} catch (IllegalArgumentException | ParseException e) {
			out.println("Invalid options: " + e.getMessage());
			return options.printUsage(out);
		}

		// Deprecated options only produce a warning on err, and processing continues.
		options.logDeprecatedOption(cmd, err);

		// Options are tested in this fixed order and only the first match runs. If, for example,
		// both the status and createAdminUser options are given, only createAdminUser runs.
		if (cmd.hasOption(options.bootstrap)) {
			return bootstrap(cmd.getOptionValue(options.username), cmd.getOptionValue(options.password),
					cmd.hasOption(options.fixDirPermissions), cmd.getOptionValue(options.sqlServer),
					cmd.getOptionValue(options.postgresql),
					cmd.hasOption(options.encryptFileSpaces), cmd.getOptionValue(options.storageLocation),
					cmd.getOptionValue(options.fileSpaceCategorySizes));
		} else if (cmd.hasOption(options.createAdminUser)) {
			return createAdminUser(cmd.getOptionValue(options.createAdminUser));
		} else if (cmd.hasOption(options.listAddresses)) {
			return listWebServerAddresses();
		} else if (options.getConfigureWebServerPrimaryOptions().stream().anyMatch(o -> cmd.hasOption(o))) {
			// Tri-state value: true for enable, false for disable, null when neither flag is
			// given. If both flags are given, enable wins because it is tested first.
			Boolean certForwarding = null;
			if (cmd.hasOption(options.webServerEnableCertForwarding)) {
				certForwarding = true;
			} else if (cmd.hasOption(options.webServerDisableCertForwarding)) {
				certForwarding = false;
			}
			return configureWebServer(cmd.hasOption(options.configureWebServer), cmd.hasOption(options.resetWebServer),
					cmd.hasOption(options.addAddress), cmd.getOptionValue(options.editAddress),
					cmd.getOptionValue(options.removeAddress), cmd.getOptionValue(options.webServerPort),
					cmd.getOptionValue(options.webServerListenHost),
					cmd.hasOption(options.webServerEnableSSL), cmd.hasOption(options.webServerDisableSSL),
					cmd.hasOption(options.webServerDeleteSSLFile),
					cmd.hasOption(options.webServerEnableCRL), cmd.hasOption(options.webServerDisableCRL),
					certForwarding,
					cmd.getOptionValue(options.webServerListenFunction),
					cmd.getOptionValue(options.updateSslCert),
					cmd.getOptionValue(options.passphrase),
					cmd.getOptionValue(options.webServerPublicAddress),
					cmd.getOptionValue(options.webServerPublicFunction)
			);
		} else if (cmd.hasOption(options.status)) {
			return getStatus();
		} else if (cmd.hasOption(options.import2FA)) {
			return import2FA(cmd.getOptionValue(options.import2FA));
		} else if (cmd.hasOption(options.export2FA)) {
			// Either a user or a role must be supplied; export2A rejects the call when both are
			// empty.
			return export2A(cmd.getOptionValue(options.user),
							cmd.getOptionValue(options.role),
							cmd.getOptionValue(options.export2FA));
		} else if (cmd.hasOption(options.machineInfo)) {
			return getMachineInfo();
		} else if (cmd.hasOption(options.addLicence)) {
			return importLicence(cmd.getOptionValue(options.addLicence), cmd.getOptionValue(options.customerName));
		} else if (cmd.hasOption(options.createAdminCookie)) {
			return createAdminCookie();
		} else if (cmd.hasOption(options.configureWorker)) {
			return configureGridWorker(cmd.getOptionValue(options.configureWorker), cmd.getOptionValue(options.configureWorkerPassword));
		} else if (cmd.hasOption(options.clearWorker)) {
			return clearGridWorker();
		} else if (cmd.hasOption(options.disableLoginByEmail)) {
			// Inside this branch the argument is always true, because reaching it needs
			// disableLoginByEmail to be present.
			return updateLoginByEmailSettings(cmd.hasOption(options.disableLoginByEmail));
		} else if (cmd.hasOption(options.getEmailUrl)) {
			return getLoginEmailUrl(cmd.getOptionValue(options.getEmailUrl));
		} else if (cmd.hasOption(options.runConfigScript)) {
			// Non-option arguments left on the command line are passed through to the script.
			return runConfigScript(cmd.getOptionValue(options.runConfigScript), cmd.getArgs());
		} else if (cmd.hasOption(options.uploadHelpFile)) {
			// Expects two values, locale then path; uploadHelpFile checks that count.
			return uploadHelpFile(cmd.getOptionValues(options.uploadHelpFile));
		} else if (cmd.hasOption(options.deleteHelpFile)) {
			return deleteHelpFile(cmd.getOptionValue(options.deleteHelpFile));
		} else if (cmd.hasOption(options.enableFips) || cmd.hasOption(options.disableFips)) {
			// Both flags are passed so that enableFips can reject the case where both are given.
			return enableFips(cmd.hasOption(options.enableFips), cmd.hasOption(options.disableFips));
		} else if (cmd.hasOption(options.readVehicleAdminPassword)) {
			return readVehicleAdminPassword();
		}

		// The command line options have not provided instructions, how did
		// we get here?
		return options.printUsage(out);
	}

	/**
	 * Runs the environment's administrator check. A negative result ends the command with exit
	 * code 1 and no further message.
	 */
	private void throwIfNotAdministrator() throws LoginException, ManageServiceException {
		if (!env.checkIsAdministrator()) {
			throw new ManageServiceException();
		}
	}

	/**
	 * Exit codes: 0 when setup completes or the service is already set up, 3 when the service is
	 * not found or initialisation failed, 1 for invalid file space sizes, and a nonzero result
	 * from the external database setup is returned unchanged.
	 */
	private int bootstrap(String username, String password, boolean fixDirPermissions,
			final String sqlServerConnectionString, String postgresqlConnectionString, boolean encryptFileSpaces, String storageLocation, String fileSpaceCategorySizes) throws Exception {
		throwIfNotAdministrator();

		PssServerRemote serverRemote = env.findRmiService();
		if (serverRemote == null) {
			out.println("The service is not started");
		} else {
			// The only call in this class that passes true as the last argument; fixDirPermissions
			// is forwarded as the second argument.
			serverRemote.initialiseServer(null, fixDirPermissions, true);
			PssServerRemoteImpl.ServerInitResult initResult = waitForInitResult(serverRemote);
			if (initResult == null) {
				// A non-null setup mode means initial setup is still needed. A null mode means the
				// system is already set up, so the method only reports that the service started.
				if (serverRemote.getInitialSetupRequired() != null) {
					// When both connection strings are given, the SQL Server string wins. A zero
					// result falls through to creating the admin user; a nonzero result ends the
					// command with that code after the restart message.
					if (!StringUtil.isEmpty(sqlServerConnectionString)) {
						int result = serverRemote.setupInitialSystemForExternalDatabase(sqlServerConnectionString, false, DatabaseType.SQLSERVER);
						if (result != 0) {
							out.println("SQL Server database configured. Please wait until the server is restarted.");
							return result;
						}
					} else if (!StringUtil.isEmpty(postgresqlConnectionString)) {
						int result = serverRemote.setupInitialSystemForExternalDatabase(postgresqlConnectionString, false, DatabaseType.POSTGRES);
						if (result != 0) {
							out.println("PostgreSQL database configured. Please wait until the server is restarted.");
							return result;
						}
					}
					if (StringUtil.isEmpty(username)) {
						out.println("Please enter the username and password for the initial admin user.");
					} else if (StringUtil.isEmpty(password)) {
						out.println("Please enter the password for the initial admin user.");

					}
					// readPasswordAsString is also used for the username. The loop repeats until a
					// non-empty value is entered.
					while (StringUtil.isEmpty(username)) {
						username = env.readPasswordAsString("username: ");
					}
					// A non-empty password must be typed twice. A mismatch resets password to
					// null, so the loop asks again. An empty first entry re-prompts without asking
					// for confirmation.
					while (StringUtil.isEmpty(password)) {
						password = env.readPasswordAsString("password: ");
						if (!StringUtil.isEmpty(password)) {
							String password2 = env.readPasswordAsString("re-enter password: ");
							if (!password.equals(password2)) {
								out.println("passwords do not match");
								password = null;
							}
						}
					}

					// Parses "NAME=number,NAME=number". NAME must match a FileSpaceCategory
					// constant exactly, because valueOf is case-sensitive, and number must parse
					// as a long. An entry without '=' fails at index 1 and is reported as an
					// invalid value. A repeated NAME makes toMap throw IllegalStateException,
					// which the Throwable catch also turns into exit 1. A null argument gives a
					// null map.
					Map<Filesystem.FileSpaceCategory, Long> fileSpaceCategoryMap = null;
					try {
						fileSpaceCategoryMap = fileSpaceCategorySizes != null ?
							Arrays.stream(fileSpaceCategorySizes.split(","))
								.collect(Collectors.toMap(x -> {
									try {
										return Filesystem.FileSpaceCategory.valueOf(x.split("=")[0]);
									} catch (IllegalArgumentException e) {
										throw new IllegalArgumentException("Invalid file space category name: " + x);
									}
								}, x -> {
									try {
										return Long.valueOf(x.split("=")[1]);
									} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
										throw new IllegalArgumentException("Invalid file space category value: " + x);
									}
								})) : null;
					} catch (Throwable e) {
						out.println(e.getMessage());
						return 1;
					}
					// Now create the system
					serverRemote.completeInitialSetup(username, password, encryptFileSpaces, storageLocation, fileSpaceCategoryMap);

					out.println("Completed initial setup");
				} else {
					out.println("Service started");
				}
				return 0;
			}
		}
		// Reached when the service was not found or waitForInitResult reported a failure.
		return 3;
	}

	/**
	 * A missing service throws with a message. A failed initialisation throws without one, because
	 * waitForInitResult has already printed the error. Both end with exit code 1 through run.
	 */
	private PssServerRemote getPssServerRemote() throws Exception {
		PssServerRemote serverRemote = env.findRmiService();
		if (serverRemote == null) {
			throw new ManageServiceException("The service is not started.");
		}
		serverRemote.initialiseServer(null, false, false);
		PssServerRemoteImpl.ServerInitResult initResult = waitForInitResult(serverRemote);
		if (initResult == null) {
			return serverRemote;
		} else {
			throw new ManageServiceException();
		}
	}

	/**
	 * Returns null once the server reports INITIALISED, returns the result after printing its
	 * error on FAILED, and throws for any other state. It polls every 500 ms while INITIALISING
	 * and every 2000 ms while no result exists yet. There is no timeout, so it waits as long as
	 * the server keeps answering that way.
	 */
	private PssServerRemoteImpl.ServerInitResult waitForInitResult(PssServerRemote serverRemote) throws RemoteException, InterruptedException, Exception {
		LogicImpl.InitDetails initDetails = null;
		while (true) {
			PssServerRemoteImpl.ServerInitResult initResult = null;
			initResult = serverRemote.getServerInitialiseResult();
			if (initResult != null) {
				switch (initResult.result) {
					case INITIALISED:
						return null;
					case INITIALISING:
						// Comparing with equals prints each distinct progress message once instead
						// of on every poll.
						if (initResult.details != null && !initResult.details.equals(initDetails)) {
							initDetails = initResult.details;
							out.println(initDetails.getDisplayMsg());
						}
						// wait needs the monitor held. Nothing shown calls notify, so this acts as
						// a 500 ms pause.
						synchronized (this) { wait(500); }
						break;
					case FAILED:
						out.println(initResult.getError().getMessage());
						return initResult;
					default:
						throw new Exception(String.format("Something went wrong %s (%s)", initResult, initResult.details));
				}
			} else {
				synchronized (this) { wait(2000); }
			}
		}
	}

	/**
	 * The administrator check runs before the service is contacted. The generated password is
	 * printed to out together with the username. Returns 1 if the user cannot be created, 2 if no
	 * login URL is available or looking it up fails, and 0 otherwise.
	 */
	private int createAdminUser(String username) throws Exception {
		throwIfNotAdministrator();

		// The password comes from StringUtil.generateSignature(10) and is passed unchanged to
		// createAdminUser.
		String password = StringUtil.generateSignature(10);
		PssServerRemote serverRemote = getPssServerRemote();

		try {
			serverRemote.createAdminUser(new PssServiceAuditSession(), username, password);
		} catch (Exception e) {
			out.println(e.getMessage());
			return 1;
		}

		out.println(String.format("Created user %s with password %s", username, password));

		try {
			String normalLoginUrl = serverRemote.normalLoginUrl();
			if (StringUtil.isEmpty(normalLoginUrl)) {
				out.println("There is no user and password login available");
				return 2;
			}

			out.println("User and password login link: " + normalLoginUrl);
			out.println("Copy and paste the link to access the system.");
			// Everything is fine here, so return without exception.
			return 0;

		} catch (Exception e) {
			out.println(e.getMessage());
			return 2;
		}
	}

	private int listWebServerAddresses() throws Exception {
		PssServerRemote serverRemote = getPssServerRemote();
		doListAddresses(serverRemote);
		return 0;
	}

	/**
	 * Listen addresses get 1-based labels a1, a2 and so on; public addresses get p1, p2 and so on.
	 * Each listen line pads the URI to 29 characters and the functions to 15, then adds "(cf)"
	 * when certificate forwarding is on, the certificate summary or "-" when SSL is off, and the
	 * CRL text.
	 */
	private void doListAddresses(PssServerRemote serverRemote) throws RemoteException {
		WebServerConfig config = serverRemote.getWebServerSettings();

		out.println("Listen Addresses");
		out.println("----------------");
		for (int i = 0; i < config.listenAddresses.size(); ++i) {
			ListenAddressConfig listenAddress = config.listenAddresses.get(i);
			out.println(String.format("a%s %-29s %-15s %s %s %s", i + 1,
					listenAddress.getUri(),
					formatFunctions(listenAddress.functions),
					listenAddress.useCertificateForwarding ? "(cf)" : "",
					listenAddress.useSsl ? formatCert(listenAddress.certificate) : "-",
					formatCrlCheck(listenAddress)
			));
		}
		out.println("Public Addresses");
		out.println("----------------");
		for (int i = 0; i < config.publicAddresses.size(); ++i) {
			PublicAddressConfig publicAddress = config.publicAddresses.get(i);
			out.println(String.format("p%s %-50s %s", i + 1, publicAddress.url, formatFunctions(publicAddress.functions)));
		}
	}

	/**
	 * Shared static formatter; DateTimeFormatter is immutable, so sharing it is fine.
	 */
	private static DateTimeFormatter ymdFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	/**
	 * Any failure while reading the certificate details yields "?" instead of aborting the
	 * listing. The expiry instant is converted to a date in the system default time zone, so the
	 * printed day can differ between machines.
	 */
	private String formatCert(VdsCertificate certificate) {
		if (certificate == null) {
			return "-";
		} else {
			try {
				SSLDetailAdto detail = SSLUtil.getCertificateDetails(certificate);
				return String.format("CN=%s exp: %s",
						detail.subject.commonName,
						ymdFormat.format(LocalDate.ofInstant(detail.validTo.toInstant(), ZoneId.systemDefault())));
			} catch (Throwable t) {
				return "?";
			}
		}
	}

	/**
	 * The CRL setting is shown only for addresses that use client certificate authentication; all
	 * others get an empty string.
	 */
	private String formatCrlCheck(ListenAddressConfig listenAddress) {
		if (listenAddress.functions.contains(WebServerConfig.AddressFunction.CLIENT_CERT_AUTH)) {
			return listenAddress.crlCheck ? "CRL check: Yes" : "CRL check: No";
		}
		return "";
	}

	/**
	 * Lower-cases the enum names and sorts them, so the output does not depend on set iteration
	 * order. For example, the set containing only CLIENT_CERT_AUTH gives "client_cert_auth", and
	 * an empty set gives "".
	 */
	public static String formatFunctions(Set<WebServerConfig.AddressFunction> functions) {
		return functions.stream().map(f -> f.name().toLowerCase(Locale.ROOT)).sorted().collect(Collectors.joining(","));
	}

	/**
	 * The option values are handed to ManageServiceConfigureWebServer before the service is
	 * contacted. The updated address list is printed only when the configuration returns 0, and
	 * that result is returned as the exit code.
	 */
	private int configureWebServer(boolean legacyConfig, boolean resetConfig,
			boolean addAddress, String editAddress, String removeAddress,
			String port, String host,
			boolean enableSsl, boolean disableSsl, boolean deleteSslFile,
			boolean enableCrl, boolean disableCrl, Boolean certForwarding,
			String listenFunctions,
			String sslCertFile, String sslCertPassphrase,
			String publicWebAddress, String publicFunctions
			) throws Throwable {
		throwIfNotAdministrator();

		ManageServiceConfigureWebServer webConfig = new ManageServiceConfigureWebServer(env, out,
				legacyConfig, resetConfig,
				addAddress, editAddress, removeAddress,
				port, host,
				enableSsl, disableSsl, deleteSslFile,
				enableCrl, disableCrl, certForwarding,
				listenFunctions,
				sslCertFile, sslCertPassphrase,
				publicWebAddress, publicFunctions
				);

		PssServerRemote serverRemote = getPssServerRemote();
		int result = webConfig.configureWebServer(serverRemote);
		if (result == 0) {
			doListAddresses(serverRemote);
		}
		return result;
	}

	/**
	 * Exit code 0 when the service is running with no warnings, 1 when it has warnings, and 2 for
	 * every other case: not started, standby, setup required or failed initialisation.
	 */
	private int getStatus() throws Exception {
		final PssServerRemote serverRemote = env.findRmiService();
		if (serverRemote == null) {
			out.println("The service is not started.");
		} else {
			serverRemote.initialiseServer(null, false, false);
			PssServerRemoteImpl.ServerInitResult initResult = waitForInitResult(serverRemote);
			if (initResult == null) {
				InitialSetupMode setupMode = serverRemote.getInitialSetupRequired();
				if (setupMode == InitialSetupMode.NOT_PRIMARY_SERVER) {
					String message;
					GridStandbyStatus standbyStatus = serverRemote.getStandbyStatus();
					// Used by the CONNECTED and WAITING_FOR_RESTART messages; "none" replaces a
					// null address.
					String connectedTo = standbyStatus.activeWsAddress == null ? "none" : standbyStatus.activeWsAddress;
					switch (standbyStatus.state) {
						case INITIALISING:
							message = "initialising...";
							break;
						case CONNECTING:
							message = "attempting to connect to an active core node...";
							break;
						case CONNECTED:
							message = String.format("connected to an active core node at %s", connectedTo);
							break;
						case WAITING_FOR_RESTART:
							message = String.format("awaiting restart of recently active node at %s.", connectedTo);
							break;
						default:
							message = "unknown state";
							break;
					}
					out.println("The service is in standby mode: " + message);
				} else if (setupMode == null) {
					ServiceStatus status = serverRemote.getServiceStatus();
					out.println();
					// Uptime is held in nanoseconds and truncated to whole minutes. For example,
					// 150 seconds prints as 2 minutes.
					out.println("Uptime: " + TimeUnit.MINUTES.convert(status.uptime, TimeUnit.NANOSECONDS) + " minutes");
					out.println("Listen address: " + status.listenWebUri);
					out.println("Public address: " + status.publicWebUri);
					out.println("System warning count: " + status.warnings.size());
					out.println();
					status.warnings.forEach(w -> {
						// NOIGNORE:DEFAULT_LOCALE - Not a web request.
						out.println(UiBundle.getAccessor(null).formatString(w.getDescription()));
						out.println();
					});
					return (status.warnings.size() == 0) ? 0 : 1;
				} else {
					out.println("Initial setup is required.");
				}
			} else {
				// For a failed initialisation, the full stack trace goes to out, followed by the
				// message, which waitForInitResult has also printed.
				ServerConnectionException cause = initResult.getError();
				cause.printStackTrace(out);
				out.println(cause.getMessage());
			}
		}
		return 2;
	}

	private int getMachineInfo() throws Exception {
		final PssServerRemote serverRemote = getPssServerRemote();
		out.print(serverRemote.getLicensingMachineInfo());
		return 0;
	}

	/**
	 * getPssServerRemote runs before the file check, so a stopped service is reported before a
	 * missing file. The first addLicence call passes true and is used only to learn whether a
	 * customer name is needed. The second call passes false, and its status decides the exit code.
	 */
	private int importLicence(String path, String customerName) throws Exception {
		throwIfNotAdministrator();

		PssServerRemote serverRemote = getPssServerRemote();
		File p = new File(path);
		if (!p.exists()) {
			err.println("Cannot find file " + path);
			return 1;
		}
		String licenseEnvelope = IoUtil.readUtf8File(p);

		PssLicenceStatus status = serverRemote.addLicence(new PssServiceAuditSession(), licenseEnvelope, customerName, true);
		if (status.customerNameRequired && StringUtil.isEmpty(customerName)) {
			// The customer name is read with readPasswordAsString, like the other prompts.
			customerName = env.readPasswordAsString("Customer name: ");
		}
		status = serverRemote.addLicence(new PssServiceAuditSession(), licenseEnvelope, customerName, false);
		if (!status.valid) {
			err.println("Failed to import licence " + status.licenceId + ": " + status.invalidReason + " " + status.notApplicableReason);
			return 1;
		} else {
			out.println("Licence " + status.licenceId + " imported ");
			return 0;
		}
	}

	/**
	 * The argument count and the file are checked before the administrator check and before the
	 * service is contacted. The file length is sent separately from the stream, and
	 * try-with-resources closes the file after the upload call returns or throws.
	 */
	private int uploadHelpFile(String[] args) throws Exception {
		if (args.length != 2) {
			out.println("Must include locale and path to help file");
			return 1;
		}

		String locale = args[0];
		String path = args[1];
		File helpFile = new File(path);

		if (!helpFile.isFile()) {
			err.println("Cannot find file, or given path is not a file: " + helpFile.getAbsolutePath());
			return 1;
		}

		throwIfNotAdministrator();
		PssServerRemote serverRemote = getPssServerRemote();
		out.println(String.format("Uploading help file for locale '%s': %s...", locale, path));

		try (FileInputStream fis = new FileInputStream(path)) {
			serverRemote.uploadHelpFile(new PssServiceAuditSession(), locale, helpFile.getName(), helpFile.length(), new RemoteInputStreamImpl(fis));
			out.println("Help file uploaded.");
		}

		return 0;
	}

	/**
	 * No local check on the locale; the value is sent to the server as given.
	 */
	private int deleteHelpFile(String locale) throws Exception {
		throwIfNotAdministrator();
		PssServerRemote serverRemote = getPssServerRemote();
		out.println(String.format("Deleting help file for locale '%s'...", locale));
		serverRemote.deleteHelpFile(new PssServiceAuditSession(), locale);
		out.println("Help file deleted.");
		return 0;
	}

	/**
	 * print instead of println, so out receives exactly the cookie text with no trailing newline.
	 */
	private int createAdminCookie() throws Exception {
		throwIfNotAdministrator();
		PssServerRemote serverRemote = getPssServerRemote();
		String cookie = serverRemote.createAdminCookie(new PssServiceAuditSession());
		out.print(cookie);
		return 0;
	}

	/**
	 * Exit code 2 for an empty file name, a stopped service, failed initialisation, setup required
	 * or a failed decryption; 0 after the users are updated. The whole file is read into memory
	 * and decrypted with the typed passphrase, and the result is read as UTF-8 JSON.
	 */
	private int import2FA(String inputFileName) throws Exception {
		throwIfNotAdministrator();
		if (StringUtil.isEmpty(inputFileName)) {
			out.println("Import file name cannot be empty.");
			return 2;
		}

		final PssServerRemote serverRemote = env.findRmiService();
		if (serverRemote == null) {
			out.println("The service has not started.");
		} else {
			serverRemote.initialiseServer(null, false, false);
			PssServerRemoteImpl.ServerInitResult initResult = waitForInitResult(serverRemote);
			if (initResult == null) {
				InitialSetupMode setupMode = serverRemote.getInitialSetupRequired();
				if (setupMode == null) {
					String passPhrase = env.readPasswordAsString("Please type in passphrase:");
					byte[] encoded = Files.readAllBytes(Paths.get(inputFileName));
					EncryptingUserSystemTransfer userEncrypt = new EncryptingUserSystemTransfer();
					// init() runs before read, just as export2A calls it before writeOpen.
					userEncrypt.init();
					ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
					try {
						CipherInputStream is = userEncrypt.read(passPhrase, bais);
						String decryptedString = IoUtil.readUtf8InputStream(is);
						serverRemote.updateUsersFromJson(decryptedString);
						out.println("Updated users from list.");

						return 0;
					} catch (EncryptingUserException | IOException e) {
						out.println("Failed to decrypt. " + e.getMessage());
					}
				} else {
					out.println("Initial setup is required.");
				}
			} else {
				ServerConnectionException cause = initResult.getError();
				out.println(cause.getMessage());
			}
		}
		return 2;
	}

	/**
	 * The server's JSON for the given user or role is encrypted with the typed passphrase and
	 * written to exportFileName. Any exception in that block is printed through its toString and
	 * ends with exit code 2.
	 */
	private int export2A(String username, String role, String exportFileName) throws Exception {
		throwIfNotAdministrator();

		if (StringUtil.isEmpty(username) && StringUtil.isEmpty(role)) {
			out.println("You must specify either a user or a role to get users from");
			return 2;
		}

		final PssServerRemote serverRemote = env.findRmiService();
		if (serverRemote == null) {
			out.println("The service is not started.");
		} else {
			serverRemote.initialiseServer(null, false, false);
			PssServerRemoteImpl.ServerInitResult initResult = waitForInitResult(serverRemote);
			if (initResult == null) {
				InitialSetupMode setupMode = serverRemote.getInitialSetupRequired();
				if (setupMode == null) {
					try {
						String passPhrase = env.readPasswordAsString("Please type in passphrase:");
						String json = serverRemote.getTfaUsersJson(username, role);

						EncryptingUserSystemTransfer userTransfer = new EncryptingUserSystemTransfer();
						userTransfer.init();
						File file = new File(exportFileName);

						// Resources close in reverse order, so the cipher stream closes first.
						// Closing a CipherOutputStream writes its final block before the file
						// stream closes.
						try (FileOutputStream fos = new FileOutputStream(file);
								CipherOutputStream cos = userTransfer.writeOpen(passPhrase, fos);){
							cos.write(json.getBytes(StandardCharsets.UTF_8));
						}
						out.println("Created user list json file at " + exportFileName);
						return 0;
					} catch (Exception e) {
						out.println(e);
					}
				} else {
					out.println("Initial setup is required.");
				}
			} else {
				ServerConnectionException cause = initResult.getError();
				out.println(cause.getMessage());
			}
		}
		return 2;
	}

	private int configureGridWorker(String coreAddress, String password) throws Exception {
		throwIfNotAdministrator();

		if (coreAddress == null) {
			out.println("Configuring a grid worker requires a hostname or ws address for the grid core");
			return 1;
		}

		String wsAddress;
		if (coreAddress.startsWith("ws://") || coreAddress.startsWith("wss://")) {
			wsAddress = coreAddress;
		} else {
			wsAddress =  String.format("ws://%s:9532/", coreAddress);
		}

		final PssServerRemote serverRemote = env.findRmiService();
		if (serverRemote == null) {
			out.println("The service is not started");
		} else {
			serverRemote.initialiseServer(null, false, false);
			PssServerRemoteImpl.ServerInitResult initResult = waitForInitResult(serverRemote);
			// A failed initialisation prints nothing here beyond waitForInitResult's own message
			// and falls through to return 2.
			if (initResult == null) {
				GridWorkerConfigResult result = serverRemote.configureAsWorker(wsAddress, password);

				switch (result.type) {
					case SUCCESS:
						out.println("Service successfully configured as worker");
						return 0;

					case ALREADY_CONFIGURED_AS_WORKER:
						out.printf("Service is already part of a grid: %s\n", result.errorMessage);
						break;

					// Unlike ALREADY_CONFIGURED_AS_WORKER, this message also explains the steps
					// needed before the service can be configured as a worker.
					case SERVICE_ALREADY_SETUP:
						out.printf("VideoManager is already configured: %s\n" +
								"If you want to configure this service as a grid worker, you must stop the VideoManager service, then remove the service data folder, start the service, then configuring it as a worker again\n",
								result.errorMessage);
						break;

					default:
						out.printf("Error: %s\n", result.errorMessage);
				}
			}
		}

		return 2;
	}

	/**
	 * Follows the same steps as configureGridWorker but clears the worker settings. Every result
	 * other than SUCCESS ends with exit code 2.
	 */
	private int clearGridWorker() throws Exception {
		throwIfNotAdministrator();

		final PssServerRemote serverRemote = env.findRmiService();
		if (serverRemote == null) {
			out.println("The service is not started");
		} else {
			serverRemote.initialiseServer(null, false, false);
			PssServerRemoteImpl.ServerInitResult initResult = waitForInitResult(serverRemote);
			if (initResult == null) {
				GridWorkerConfigResult result = serverRemote.clearWorkerConfig();

				switch (result.type) {
					case SUCCESS:
						out.println("Grid worker settings successfully removed");
						return 0;

					case NOT_CONFIGURED_AS_WORKER:
						out.println("Service is not configured as a worker");
						break;

					default:
						out.printf("Error: %s\n", result.errorMessage);
				}
			}
		}

		return 2;
	}

	/**
	 * Exit code 0 when a link exists, 2 when the username is empty, the link is missing, the
	 * remote call throws, or the service is not ready. Initialisation errors go to err here, not
	 * out.
	 */
	private int getLoginEmailUrl(String username) throws Exception {
		throwIfNotAdministrator();

		if (StringUtil.isEmpty(username)) {
			out.println("You must specify the user");
			return 2;
		}

		final PssServerRemote serverRemote = env.findRmiService();
		if (serverRemote == null) {
			out.println("The service is not started.");
		} else {
			serverRemote.initialiseServer(null, false, false);
			PssServerRemoteImpl.ServerInitResult initResult = waitForInitResult(serverRemote);
			if (initResult == null) {
				InitialSetupMode setupMode = serverRemote.getInitialSetupRequired();
				if (setupMode == null) {
					try {
						String loginLink = serverRemote.getLoginEmailUrl(username);
						if (StringUtil.isEmpty(loginLink)) {
							out.println("The login link does not exist");
							return 2;
						} else {
							out.println("Login link: " + loginLink);
							out.println("Copy and paste the link in the browser where you requested the login.");
							return 0;
						}
					} catch (Exception e) {
						out.println(e);
					}
				} else {
					out.println("Initial setup is required.");
				}
			} else {
				ServerConnectionException cause = initResult.getError();
				err.println(cause.getMessage());
			}
		}
		return 2;
	}

	/**
	 * Sends the flag with an audit session once the service is initialised and set up. Any remote
	 * exception is printed and ends with exit code 2.
	 */
	private int updateLoginByEmailSettings(boolean disabled) throws Exception {
		throwIfNotAdministrator();

		final PssServerRemote serverRemote = env.findRmiService();
		if (serverRemote == null) {
			out.println("The service is not started.");
		} else {
			serverRemote.initialiseServer(null, false, false);
			PssServerRemoteImpl.ServerInitResult initResult = waitForInitResult(serverRemote);
			if (initResult == null) {
				InitialSetupMode setupMode = serverRemote.getInitialSetupRequired();
				if (setupMode == null) {
					try {
						serverRemote.updateLoginByEmailSettings(new PssServiceAuditSession(), disabled);
						out.println("Login by email settings updated.");
						return 0;
					} catch (Exception e) {
						out.println(e);
					}
				} else {
					out.println("Initial setup is required.");
				}
			} else {
				ServerConnectionException cause = initResult.getError();
				err.println(cause.getMessage());
			}
		}
		return 2;
	}

	/**
	 * The script file's existence is checked before the administrator check. The script runner's
	 * own return value becomes the exit code.
	 */
	private int runConfigScript(String path, String[] args) throws Exception {
		File file = new File(path);
		if (!file.exists()) {
			err.println("Cannot find configuration script: " + file.getAbsolutePath());
			return 1;
		}

		throwIfNotAdministrator();

		PssServerRemote serverRemote = getPssServerRemote();
		return new ConfigScriptRunner(file, serverRemote, args).run();
	}

	/**
	 * Both flags give exit code 1. Neither flag returns 0 without contacting the service.
	 * Otherwise the Boolean is sent to the server and the new state is printed.
	 */
	private int enableFips(boolean enable, boolean disable) throws Exception {
		throwIfNotAdministrator();

		if (enable && disable) {
			err.println("Cannot enable and disable FIPS-140-2 encryption at the same time.");
			return 1;
		}

		Boolean enableFips = enable ? Boolean.TRUE : disable ? Boolean.FALSE : null;
		if (enableFips == null) {
			return 0;
		}

		PssServerRemote serverRemote = getPssServerRemote();
		serverRemote.setEnabledFips(new PssServiceAuditSession(), enableFips);

		// printf with no line terminator, so the message ends without a newline.
		out.printf("FIPS-140-2 encryption has been %s.", enableFips ? "enabled" : "disabled");
		return 0;
	}

	/**
	 * The password returned by the server is printed to out. A failure in the remote call prints
	 * its stack trace through printStackTrace() to System.err, not to the err field, and ends with
	 * exit code 2.
	 */
	private int readVehicleAdminPassword() throws Exception {
		throwIfNotAdministrator();

		final PssServerRemote serverRemote = env.findRmiService();
		if (serverRemote == null) {
			out.println("The service is not started.");
		} else {
			serverRemote.initialiseServer(null, false, false);
			PssServerRemoteImpl.ServerInitResult initResult = waitForInitResult(serverRemote);
			if (initResult == null) {
				InitialSetupMode setupMode = serverRemote.getInitialSetupRequired();
				if (setupMode == null) {
					try {
						String decryptedPassword = serverRemote.getVehicleAdminPassword();
						out.println("Vehicle admin password: " + decryptedPassword);
						return 0;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					out.println("Initial setup is required.");
				}
			} else {
				ServerConnectionException cause = initResult.getError();
				err.println(cause.getMessage());
			}
		}
		return 2;
	}
}
