/*
 * Runs a charging-dock controller from start-up to shutdown. The constructor reads the device
 * identity files and loads the stored configuration. When a configuration is present, it repairs
 * the Apache, networkd and wpa_supplicant setup, starts the API HTTP clients and the external
 * agent, and serves the management HTTP server. A saved configuration is only written to disk and
 * takes effect after a reboot. The held configuration being null or not decides open versus
 * configured mode for every getter and callback. Agent, button and storage callbacks end in
 * restart(), reboot() or factoryReset(), which all run shutdown() first.
 */
package com.albenex.pss.discovery;

import com.albenex.devAgentComms.impl.http.ContextHttpClient;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.external_agent.AgentConfiguration;
import com.albenex.pss.discovery.external_agent.AgentListener;
import com.albenex.pss.discovery.external_agent.ExternalAgentLogic;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentType;
import com.albenex.pss.discovery.external_agent.dto.NetworkAuthAdto;
import com.albenex.pss.discovery.external_agent.dto.SecurityOptionsAdto;
import com.albenex.pss.discovery.leds.LedController;
import com.albenex.pss.discovery.network.NetworkManager;
import com.albenex.pss.discovery.platform.Pssifd;
import com.albenex.pss.discovery.platform.Systemd;
import com.albenex.pss.discovery.ssh.json.WifiSecurity;
import com.albenex.pss.discovery.util.CrNlOutputStream;
import com.albenex.pss.discovery.util.FileUtil;
import com.albenex.pss.discovery.util.HttpUtil;
import com.albenex.pss.discovery.util.IoUtil;
import com.albenex.pss.discovery.util.NetworkUtil;
import com.albenex.pss.discovery.util.OsUtil;
import com.albenex.pss.discovery.util.ProcessCommand;
import com.albenex.pss.discovery.util.StaticNetworkOptions;
import com.albenex.pss.discovery.util.StringUtil;
import com.albenex.pss.discovery.util.Watchdog;
import com.albenex.pss.discovery.util.streams.RandomInputStream;
import com.albenex.pss.discovery.util.streams.XorInputStream;
import com.albenex.pss.discovery.util.streams.XorOutputStream;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.util.DigestAuthentication;

/**
 * Receives agent connection events and button events, and supplies identity, version and mode data
 * to the HTTP server and agent it creates.
 */
public class IntelligentChargerBase implements AgentListener,
                                                                ButtonController.ButtonListener {

    private static Logger LOG = Log.makeLog();

    public static final int  MAX_SUPPORTED_DEVICES  = 100;

    public static final int DISCOVERY_CLIENT_PORT = 9009;
    public static final int DISCOVERY_SERVER_PORT = 9010;

    /**
     * The RESET button must be held this many seconds before the scheduled factory reset runs.
     */
    private static final long FACTORY_RESET_BUTTON_HOLD_SECS = 5;
    private static final long POLL_IPV4_RATE_SECS = 2;
    private static final long POLL_STORAGE_RATE_MINS = 15;

    public static final File PSS_CONFIG_DIR             = OsUtil.getConfigDir();
    private static final File PSS_CONFIG_FILE           = new File(PSS_CONFIG_DIR, "configuration");
    private static final File LEGACY_PSS_CONFIG_FILE    = new File(PSS_CONFIG_DIR, "pss-icb-config");
    public static final File PSS_SERIAL_FILE            = new File("/run/icb/serial");
    public static final File PSS_DID_FILE               = new File("/run/icb/did");
    public static final File LEGACY_PSS_SERIAL_FILE     = new File(PSS_CONFIG_DIR, "pss-serial");
    private static final File PSS_HARDWARE_FILE         = new File("/run/icb/hwrev");
    private static final File RESTARTS_FILE             = new File("/run/icb/restarts");
    private static final File SERVER_ENDPOINT_FILE      = new File("/run/icb/server_endpoint");
    private static final File HTTP_SERVER_READY_FILE    = new File("/run/icb/.http-server-ready");
    private static final File WRITE_TEST_FILE           = new File("/var/log/icb-write-test");

    private static final File SYSTEMD_NETWORKD_CFG_DIR  = new File("/etc/systemd/network");
    private static final File SYSTEMD_NETWORKD_CFG_FILE = new File(SYSTEMD_NETWORKD_CFG_DIR, "10-eth0.network");
    private static final File WPA_SUPPLICANT_CFG_DIR  = new File("/etc/wpa_supplicant");
    private static final File WPA_SUPPLICANT_CFG_FILE = new File(WPA_SUPPLICANT_CFG_DIR, "wpa_supplicant-wired-eth0.conf");
    private static final String WPA_SUPPLICANT_SERVICE_NAME = "wpa_supplicant-wired@eth0.service";

    public static final File FIRMWARE_FILE = new File("/var/log/dock-controller.img");
    private static final String FIRMWARE_UPGRADE_INIT_CMD = "/sbin/upgrade-init.sh";

    private static final File APACHE_CFG_DIR            = new File("/etc/apache2");
    private static final File APACHE_CFG_FILE           = new File(APACHE_CFG_DIR, "apache2.conf");
    private static final File APACHE_CFG_TEMPLATE       = new File("/usr/lib/apache2/apache2.conf.in");

    private static final String DEFAULT_NETWORK_INTERFACE = "eth0";

    private static final String HARDWARE_PREFIX = "icb_";

    /**
     * Appended to the serial number to seed the keystream that XORs the configuration file;
     * changing it leaves existing files undecodable, so readConfiguration would fall back to open
     * mode.
     */
    private static final String ENTROPY = "3d3sIx#1";

    private static final int HTTP_MANAGEMENT_PORT = 8080;
    private static final int DEVAGENT_HTTP_PROXY_PORT = 8081;

    private DeviceManager deviceManager;
    private ExternalAgentLogic agent;

    private String did;
    private String serialNumber;
    private String hardwareRevision;
    private String svnUrlTail;
    private int svnRevision;
    private String imgUuid;
    /**
     * Null means open mode; it is set only by readConfiguration, so a newly written configuration
     * applies after restart.
     */
    private DockControllerConfiguration configuration;

    private ScheduledExecutorService executor;

    private HttpClient httpClient;
    private ContextHttpClient bulkHttpClient;

    private DockControllerHttpServer httpServer;

    private Gson gson = new GsonBuilder().create();

    private Watchdog watchdog;

    private LedController ledController;

    private Thread buttonControllerThread;
    private ButtonController buttonController;
    /**
     * Non-null only between a RESET press and its release, holding the pending factory-reset task
     * so the release can cancel it.
     */
    private ScheduledFuture<?> resetTaskFuture;

    IntelligentChargerBase(final String serial, final ScheduledExecutorService executor, final Watchdog watchdog, LedController ledController) {
        // Button listening starts before the did check, so the button thread is already running
        // even if retrieveDid throws.
        initialiseHardware();

        // Throws Error when the did file is empty, aborting construction.
        retrieveDid();

        this.executor = executor;
        this.watchdog = watchdog;
        this.ledController = ledController;

        // serialNumber must be set before readConfiguration, because findConfiguration seeds the
        // XOR keystream with it.
        this.serialNumber = serial;
        this.hardwareRevision = HARDWARE_PREFIX + FileUtil.readFile(PSS_HARDWARE_FILE);
        this.svnUrlTail = Version.getSvnUrlTail();
        this.svnRevision = Version.getSvnRevision();
        this.imgUuid = Version.getImgUuid();

        readConfiguration();

        deviceManager = new DeviceManager(executor);

        LOG.info("Version: " + svnUrlTail + " - " + svnRevision);
        if (imgUuid != null) {
            LOG.info("Firmware image UUID: " + imgUuid);
        }
        LOG.info("Running in " + (isConfigured() ? "configured" : "open") + " mode");

        // The upgrade repair runs first so Apache and networking files match the configuration
        // before the clients and agent start.
        if(isConfigured()) {
            checkUpgradeIncomplete();
            applySecurityOptions();
            initialiseConfiguredMode();
        }

        // The IPv4 LED check runs at once and then every 2 seconds; the storage check first runs
        // after 15 minutes and repeats every 15.
        executor.scheduleAtFixedRate(checkIpv4, 0, POLL_IPV4_RATE_SECS, TimeUnit.SECONDS);
        executor.scheduleAtFixedRate(checkStorage, POLL_STORAGE_RATE_MINS, POLL_STORAGE_RATE_MINS, TimeUnit.MINUTES);

        startHttpServer();

        try {
            // The ready marker is created even when startHttpServer logged a failure, since that
            // method catches its own exceptions.
            HTTP_SERVER_READY_FILE.createNewFile();
        } catch (IOException e) {
            LOG.error("Could not create file: " + HTTP_SERVER_READY_FILE);
        }

    }

    /**
     * Always recreates the endpoint file empty, then writes "host port" into it only when a
     * configuration is already held and the passed one validates. For example, host api.example
     * and port 443 give "api.example 443".
     */
    private void writeServerConfiguration(DockControllerConfiguration configuration) {
        try {
            FileUtil.deleteIfExists(SERVER_ENDPOINT_FILE.toPath());
            SERVER_ENDPOINT_FILE.createNewFile();
            if(this.configuration != null && ConfigurationValidator.isValid(configuration)) {
                AgentConfiguration config = configuration.getAgentConfiguration();

                FileWriter agentFile = new FileWriter(SERVER_ENDPOINT_FILE);
                agentFile.write(config.getApiHost()+" "+config.getApiPortNumber());
                agentFile.close();
             }
        } catch(Throwable e) {
            LOG.error("Could not create file: " + SERVER_ENDPOINT_FILE);
        }
    }

    /**
     * Leaves configuration null, and so open mode, when no file exists, the JSON fails to parse or
     * the validator rejects it; the endpoint file is rewritten in every case.
     */
    private void readConfiguration() {
        InputStream configurationFile;
        try {
            configurationFile = findConfiguration();
            if(configurationFile != null) {
                InputStreamReader reader = new InputStreamReader(configurationFile);
                DockControllerConfiguration configuration = gson.fromJson(reader, DockControllerConfiguration.class);
                if(ConfigurationValidator.isValid(configuration)) {
                    this.configuration = configuration;
                }
            }
        } catch (IOException | JsonSyntaxException e) {
            LOG.error("Failed to read configuration", e);
        }

        writeServerConfiguration(this.configuration);
    }

    /**
     * The button thread is created only when the controller reports hardware present; otherwise no
     * RESET events arrive and factory reset cannot be triggered by button.
     */
    private void initialiseHardware() {
    	buttonController = new ButtonController();
        if(buttonController.isAvailable()) {
	        buttonController.addListener(this);
	
	        // Start the button controller in its own thread
	        buttonControllerThread = new Thread(buttonController, "button-controller");
	        buttonControllerThread.start();
        }
    }

    /**
     * Firewall setup runs even if client or agent start then fails; in that case the configured
     * LED is not set.
     */
    private void initialiseConfiguredMode() {
        NetworkManager.configureFirewall();

        try {
            startHttpClients();
            startAgent();
            ledController.setConfigured(true);
        } catch (Exception e) {
            LOG.error("Failed to start configured mode.", e);
        }
    }

    /**
     * Lets the HTTP server offer the startup log only once an agent exists and has attempted
     * login, so in open mode it is never available.
     */
    private ByteArrayProvider startupLogProvider = new ByteArrayProvider() {
        public boolean bytesAvailable() {
            return agent != null && agent.wasLoginAttempted();
        }
        public byte[] getBytes() {
            return Log.getStartupLog();
        }
    };

    private void startHttpServer() {
        try {
            httpServer = new DockControllerHttpServer(this, deviceManager, startupLogProvider, executor, HTTP_MANAGEMENT_PORT);
            httpServer.start();
        } catch (Exception e) {
            LOG.error("Unable to start HttpServer...");
        }
    }

    public int getHttpServerPort() {
        return HTTP_MANAGEMENT_PORT;
    }

    public int getDevagentProxyServerPort() {
        return DEVAGENT_HTTP_PROXY_PORT;
    }

    /**
     * Starts sshd only when enableSSH is explicitly true; null options or a null flag leave it
     * alone. Pssifd defaults are restored either way.
     */
    private void applySecurityOptions() {
        SecurityOptionsAdto security = configuration.security;

        if(security != null && security.enableSSH != null && security.enableSSH) {
            try {
                Systemd.startUnit("sshd");
            } catch (IOException | InterruptedException e) {
                LOG.warn("failed to start sshd", e);
            }
        }

        Pssifd.restoreDefaults();
    }

    /**
     * Must run before startAgent, which receives both clients. API calls use digest auth with
     * realm "API Login" and the configured key and secret. The bulk client goes through the local
     * Apache proxy instead.
     */
    private void startHttpClients() throws Exception {
        AgentConfiguration agentConfiguration = configuration.getAgentConfiguration();

        DigestAuthentication digestAuth = new DigestAuthentication(new URI(
                agentConfiguration.getApiUrl()), "API Login", agentConfiguration.getApiKey(),
                agentConfiguration.getApiSecret());

        httpClient = HttpUtil.createHttpClient(executor, digestAuth);

        httpClient.start();
        HttpUtil.printSecurity(httpClient);
        bulkHttpClient = HttpUtil.createContextHttpClient(executor);

        HttpUtil.setProxy(bulkHttpClient, "127.0.0.1", DEVAGENT_HTTP_PROXY_PORT);

        bulkHttpClient.start();
    }

    /**
     * The connection test, login and RFID start run in that order; an exception at any step leaves
     * the later ones undone and is logged by initialiseConfiguredMode.
     */
    private void startAgent() throws Exception {
        agent = new ExternalAgentLogic(getAgentId(), configuration
                .getAgentConfiguration(), this, deviceManager, httpClient, bulkHttpClient,
                executor, watchdog, true);

        agent.addListener(this);
        agent.testConnection();
        agent.login();

        agent.startRfid();
    }

    /**
     * The legacy plain-text file wins when both exist, which is why writeConfiguration deletes it.
     * The current file is decoded by XOR with a keystream seeded from serial number plus ENTROPY.
     * It returns null when neither file exists.
     */
    private InputStream findConfiguration() throws FileNotFoundException {
        if(LEGACY_PSS_CONFIG_FILE.exists()) {
            LOG.warn("Reading legacy configuration");
            return new FileInputStream(LEGACY_PSS_CONFIG_FILE);
        }

        if(PSS_CONFIG_FILE.exists()) {
            FileInputStream fis = new FileInputStream(PSS_CONFIG_FILE);
            RandomInputStream ris = new RandomInputStream(serialNumber + ENTROPY, RandomInputStream.STREAM_OFFSET);
            return new XorInputStream(fis, ris);
        }

        return null;
    }

    private void retrieveDid() {
        this.did = FileUtil.readFile(PSS_DID_FILE);

        if(StringUtil.isEmpty(did)) {
            throw new Error("Unable to retrieve did.");
        }
    }

    /**
     * Lights the IPv4 LED from the presence of an IPv4 address on eth0.
     */
    private Runnable checkIpv4 = new Runnable() {
        public void run() {
            ledController.setIpv4(NetworkUtil.hasIpv4Address(DEFAULT_NETWORK_INTERFACE));
        }
    };

    /**
     * An atomic write of the current time checks that storage is still writable; any IOException
     * reboots the device.
     */
    private Runnable checkStorage = new Runnable() {
        public void run() {
            try {
                FileUtil.atomicWrite(WRITE_TEST_FILE, System.currentTimeMillis() + "\n");
            } catch (IOException e) {
                LOG.error("Storage test failed: Rebooting", e);
                reboot();
            }
        }
    };

    /**
     * Removes every file that makes the device configured, disables wpa_supplicant and re-enables
     * Pssifd forwarding, so the following reboot comes up in open mode.
     */
    private void deleteConfiguration() {
        FileUtil.deleteIfExists(PSS_CONFIG_FILE.toPath());
        FileUtil.deleteIfExists(LEGACY_PSS_CONFIG_FILE.toPath());
        FileUtil.deleteIfExists(APACHE_CFG_FILE.toPath());

        FileUtil.deleteIfExists(SYSTEMD_NETWORKD_CFG_FILE.toPath());
        FileUtil.deleteIfExists(WPA_SUPPLICANT_CFG_FILE.toPath());

        try {
            Systemd.disableUnit(WPA_SUPPLICANT_SERVICE_NAME);
        } catch (IOException | InterruptedException e) {
            LOG.error("failed to disable wpa_supplicant service", e);
        }

        Pssifd.configure(true);
    }

    /**
     * Returns false without touching any file when validation fails. Otherwise it writes the
     * network, wpa_supplicant and Apache files before the encrypted configuration, so a failure in
     * the last step can leave the first three updated.
     */
    public boolean writeConfiguration(final DockControllerConfiguration configuration) {
        try {
            // Make sure the configuration is valid
            if(!ConfigurationValidator.isValid(configuration)) {
                return false;
            }

            writeNetworkingConfig(configuration.getStaticNetworkOptions());
            writeWpaSupplicantConfig(configuration.networkAuth);
            writeApacheConfig(configuration);

            // write configuration file
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            RandomInputStream ris = new RandomInputStream(serialNumber + ENTROPY, RandomInputStream.STREAM_OFFSET);
            XorOutputStream xor = new XorOutputStream(baos, ris);

            // Closing the buffered stream flushes all bytes through the XOR stream into baos,
            // which must happen before toByteArray.
            try (BufferedOutputStream out = new BufferedOutputStream(xor)) {
                out.write(StringUtil.toUtf8(gson.toJson(configuration)));
            }

            FileUtil.atomicWrite(PSS_CONFIG_FILE, baos.toByteArray());
            // Deleting the legacy file stops findConfiguration from preferring it over the file
            // just written.
            Files.deleteIfExists(LEGACY_PSS_CONFIG_FILE.toPath());

            // Uses this.configuration as the null test, so in open mode the endpoint file is left
            // empty until the next start.
            writeServerConfiguration(configuration);

            // no further setup, wait for reboot to initialise configured mode
        } catch (IOException | InterruptedException e) {
            LOG.error("Failed to save new configuration", e);
            return false;
        }
        
        return true;
    }
    
    public void setMassStorageLogging(boolean logging) {
        ledController.setDumpingLogs(logging);
    }
    
    /**
     * Regenerates the expected Apache config and installs it when missing or different. It then
     * rewrites networkd settings if the file still asks for DHCP, and enables wpa_supplicant when
     * its file exists but the unit is disabled. The first IOException stops the remaining checks.
     */
    private void checkUpgradeIncomplete() {
        try {
            String apacheCfg = generateApacheConfig(configuration);

            // <!> upgrade
            if (!APACHE_CFG_FILE.exists()) {
                writeApacheConfig(apacheCfg);
                Systemd.enableUnit("apache2.service");
                Systemd.startUnit("apache2.service");
            } else if (!validateApacheConfig(apacheCfg)) {
                writeApacheConfig(apacheCfg);
                Systemd.restartUnit("apache2.service");
            }

            if (SYSTEMD_NETWORKD_CFG_FILE.exists() && FileUtil.readFile(SYSTEMD_NETWORKD_CFG_FILE).contains("DHCP=yes")) {
                writeNetworkingConfig(configuration.getStaticNetworkOptions());
                Systemd.restartUnit("systemd-networkd");
            }
            
            if (WPA_SUPPLICANT_CFG_FILE.exists() && !Systemd.isEnabled(WPA_SUPPLICANT_SERVICE_NAME)) {
                // <!> upgrade
                LOG.info("Enabling " + WPA_SUPPLICANT_SERVICE_NAME + " after upgrade");
                Systemd.enableUnit(WPA_SUPPLICANT_SERVICE_NAME);
                Systemd.startUnit(WPA_SUPPLICANT_SERVICE_NAME);
            }
        } catch (IOException | InterruptedException e) {
            LOG.error("Failed to upgrade configuration", e);
        }
    }

    /**
     * Only WPA2 PEAP/MSCHAPv2 produces a config file, with identity and keyText placed inside
     * quotes. Any other setting, or null auth, disables the unit and deletes the file.
     */
    private void writeWpaSupplicantConfig(NetworkAuthAdto auth) {
        try {
            if(auth != null && auth.security == WifiSecurity.wpa2_peap_mschapv2) {
                Systemd.enableUnit(WPA_SUPPLICANT_SERVICE_NAME);

                LOG.info("Writing wpa_supplicant config");

                FileUtil.atomicWrite(WPA_SUPPLICANT_CFG_FILE,
                        String.format("network={\n" +
                        "\tkey_mgmt=IEEE8021X\n" +
                        "\teap=PEAP\n" +
                        "\tproto=RSN\n" +
                        "\tpairwise=CCMP\n" +
                        "\tauth_alg=OPEN\n" +
                        "\tidentity=\"%s\"\n" +
                        "\tpassword=\"%s\"\n" +
                        "\tphase1=\"peaplabel=0\"\n" +
                        "\tphase2=\"auth=MSCHAPV2\"\n" +
                        "}\n", auth.identity, auth.keyText));
            } else {
                Systemd.disableUnit(WPA_SUPPLICANT_SERVICE_NAME);
                FileUtil.deleteIfExists(WPA_SUPPLICANT_CFG_FILE.toPath());
            }
        } catch (IOException | InterruptedException e) {
            LOG.error("Failed to write wpa_supplicant config", e);
        }
    }

    /**
     * Writes only when the systemd-networkd directory exists; an IOException returns before the
     * success message is logged.
     */
    private void writeNetworkingConfig(StaticNetworkOptions configuration) {
        LOG.info("Attempting to write new network settings");
        try {
            if(SYSTEMD_NETWORKD_CFG_DIR.exists()) {
                writeSystemdNetworkdConfig(configuration);
            } else {
                LOG.error("Network configuration system not recognised");
            }
        } catch (IOException e) {
            LOG.error("Failed to write network settings", e);
            return;
        }

        LOG.info("Network settings changed successfully");

    }

    private void writeSystemdNetworkdConfig(StaticNetworkOptions configuration) throws IOException {
        LOG.info("Writing " + SYSTEMD_NETWORKD_CFG_FILE);
        FileUtil.atomicWrite(SYSTEMD_NETWORKD_CFG_FILE, NetworkUtil.generateSystemdNetworkdConfig(configuration));
    }

    private void writeApacheConfig(DockControllerConfiguration configuration) throws FileNotFoundException, IOException, InterruptedException {
        writeApacheConfig(generateApacheConfig(configuration));
    }

    private void writeApacheConfig(String cfg) throws IOException {
        LOG.info("Writing " + APACHE_CFG_FILE);
        IoUtil.writeUtf8File(APACHE_CFG_FILE, cfg);
    }

    /**
     * The proxy listens on all addresses at DEVAGENT_HTTP_PROXY_PORT and forwards to the
     * configured API URL.
     */
    private String generateApacheConfig(DockControllerConfiguration configuration) throws IOException {
        AgentConfiguration ac = configuration.getAgentConfiguration();
        return generateApacheConfig("0.0.0.0", DEVAGENT_HTTP_PROXY_PORT, ac.getApiUrl(), ac.getApiSsl());
    }

    /**
     * Fills the template line by line. With ssl true, %COMMENT_OUT_IF_SSL% becomes "# " and
     * %COMMENT_OUT_IF_HTTP% becomes empty; with false or null it is the other way round. A did of
     * "aa:bb" gives the via host "DockController-aabb".
     */
    private String generateApacheConfig(String listenAddr, int listenPort, String serverUrl, Boolean ssl) throws IOException {

        StringBuilder cfg = new StringBuilder();
        try (BufferedReader r = IoUtil.utf8BufferedReader(APACHE_CFG_TEMPLATE)) {
            String line;
            while((line = r.readLine()) != null) {
                cfg.append(line
                        .replace("%VIA_HOST%", "DockController-" + did.replaceAll(":", ""))
                        .replace("%LISTEN_ADDR%", listenAddr)
                        .replace("%LISTEN_PORT%", listenPort + "")
                        .replace("%SERVER_URL%", serverUrl)
                        .replace("%COMMENT_OUT_IF_SSL%", Boolean.TRUE.equals(ssl) ? "# " : "")
                        .replace("%COMMENT_OUT_IF_HTTP%", Boolean.TRUE.equals(ssl) ? "" : "# ")
                        + "\n");
            }
        }

        return cfg.toString();
    }

    /**
     * The comparison is exact, so even a whitespace difference makes checkUpgradeIncomplete
     * rewrite the file and restart Apache.
     */
    private boolean validateApacheConfig(String expected_cfg) throws FileNotFoundException, IOException {
        String existing_cfg = IoUtil.readUtf8File(APACHE_CFG_FILE);

        // Any difference from the generated config counts as out of date
        if(! existing_cfg.equals(expected_cfg)) {
        	LOG.warn("Apache config out of date");
            return false;
        }

        return true;
    }
    
    /**
     * Keeps a restart counter in a runtime file; a missing or unparsable file counts as zero. A
     * count of 30 or more, or a failed counter write, reboots instead of restarting. For example,
     * a stored "30" writes 31 and reboots, while a missing file writes 1 and restarts.
     */
    public void agentConnectionTimeout() {
        LOG.warn("Agent connection timeout");
        
        int restarts;
        try {
            restarts = Integer.valueOf(FileUtil.readFile(RESTARTS_FILE));
            LOG.info("Previous restarts: " +restarts);
        }catch (Throwable e) {
            restarts = 0;
        }
        
        boolean reboot = restarts >= 30;
        try {
            FileUtil.atomicWrite(RESTARTS_FILE, (++restarts) + "\n");
        }
        catch (IOException e) {
            LOG.error("Failed to write to restarts file: rebooting", e);
            reboot = true;
        }
        
        if(reboot) {
            LOG.warn("Rebooting");
            reboot();
        }
        else {
            LOG.warn("Restarting");
            restart();
        }
        
    }

    /**
     * Tells the watchdog a restart is coming before shutting services down, so the outage is
     * expected.
     */
    public void reboot() {
        watchdog.expectRestart("reboot");
        ledController.setRebooting(true);
        shutdown();
        try {
            OsUtil.reboot();
        }
        catch (IOException e) {
            LOG.warn("Could not restart system.");
        }
    }

    /**
     * OsUtil.restart is delayed 150 ms on the executor, after shutdown has stopped the servers and
     * clients.
     */
    public void restart() {
        watchdog.expectRestart("restart");

        ledController.setRestarting(true);
        
        shutdown();
        
        executor.schedule(new Runnable() {
            public void run() {
                try {
                    OsUtil.restart();
                }
                catch (IOException e) {
                    LOG.warn("Could not restart program.");
                }
            }
        }, 150, TimeUnit.MILLISECONDS);
    }

    /**
     * Deletes the configuration and then reboots so the device starts in open mode.
     */
    private void factoryReset() {
        LOG.info("Factory reset requested.");

        deleteConfiguration();
        reboot();
    }

    /**
     * All four network components stop inside one try, so an exception from an earlier stop skips
     * the later ones. Device and LED shutdown always run.
     */
    public void shutdown() {
        try {
            if(agent != null) {
                agent.stop();
            }
            if(httpServer != null) {
                httpServer.stop();
            }
            if(httpClient != null) {
                httpClient.stop();
            }
            if(bulkHttpClient != null) {
                bulkHttpClient.stop();
            }
        } catch (Exception e) {
            LOG.warn(e);
        }
        
        deviceManager.shutDown();
        ledController.shutDown();
    }

    private Runnable resetTask = new Runnable() {
        public void run() {
            factoryReset();
        }
    };

    /**
     * Pressing RESET schedules the factory reset; a release within 5 seconds cancels it.
     */
    @Override
    public void buttonPressed(ButtonController.Button button) {
        if(button == ButtonController.Button.RESET) {
            resetTaskFuture = executor.schedule(resetTask, FACTORY_RESET_BUTTON_HOLD_SECS, TimeUnit.SECONDS);
        }
    }

    @Override
    public void buttonReleased(ButtonController.Button button) {
        if(button == ButtonController.Button.RESET) {
            if(resetTaskFuture != null) {
                // cancel(false) does not interrupt a reset that has already started.
                resetTaskFuture.cancel(false);
                resetTaskFuture = null;
            }
        }
    }

    public String getDid() {
        return did;
    }

    /**
     * For example, a did of "X1" gives "dock_controller-X1", assuming the enum constant prints its
     * name.
     */
    public String getAgentId() {
        return ExternalAgentType.dock_controller + "-" + did;
    }
    
    public String getShortId() {
        return isConfigured() ? configuration.getShortId() : serialNumber;
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    /**
     * Strips the "icb_" prefix and checks the revision. For example, "icb_e048a" becomes "e048a"
     * and gives 360000000; any other revision gives 100000000.
     */
    public Long getMaxUpload_bps() {
        String hwRev = hardwareRevision.substring(HARDWARE_PREFIX.length());
        if(hwRev.startsWith("e048")) {
            return 360000000l;
        }
        else {
            return 100000000l;
        }
    }

    public String getSvnUrlTail() {
        return svnUrlTail;
    }

    public int getSvnRevision() {
        return svnRevision;
    }

    public String getImgUuid() {
        return imgUuid;
    }

    public DockControllerConfiguration getConfig() {
        return configuration;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public boolean isConfigured() {
        return configuration != null;
    }

    public String getMode() {
        return isConfigured() ? "ASSOCIATED" : "OPEN";
    }

    public String getNetworkType() {
        return isConfigured() ? configuration.getNetworkType() : "DHCP";
    }

    public DeviceManager getDeviceManager() {
        return deviceManager;
    }

    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    /**
     * Network discovery runs only in open mode.
     */
    public boolean runNetworkDiscovery() {
        return !isConfigured();
    }

    public boolean disableConfiguration() {
        return isConfigured();
    }

    /**
     * The watchdog is kicked periodically so it keeps running while the upgrade script runs; the
     * restart expectation is set only after the script returns without throwing.
     */
    public void upgradeFirmware() throws IOException, InterruptedException {
        LOG.info("Initiating firmware upgrade");

        watchdog.kickPeriodically("firmware-upgrade", 600L);

        // no args
        OsUtil.runCmd(ProcessCommand.noArgs(FIRMWARE_UPGRADE_INIT_CMD));
        watchdog.expectRestart("firmware-upgrade-reboot");
    }

    /**
     * Lists every /var/log/syslog* file before zipping; an error while listing is thrown to the
     * caller, while zip errors are only logged. Each file becomes one entry, with line endings
     * converted by CrNlOutputStream.
     */
    public void writeLogsToOutputStream(OutputStream os) throws IOException {

        // read all syslog files to put into zip
        List<Path> files = new ArrayList<Path>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get("/var/log/"), "syslog*")) {
            for(Path p : stream) {
                files.add(p);
            }
        }

        try(ZipOutputStream zos = new ZipOutputStream(os)) {

            OutputStream out = new CrNlOutputStream(new BufferedOutputStream(zos));
            zos.setLevel(Deflater.BEST_SPEED);

            for(Path p : files) {
                zos.putNextEntry(new ZipEntry(p.getFileName().toString()));
                try (InputStream fis = Files.newInputStream(p)) {
                    IoUtil.copyInputStreamToOutputStream(fis, out, 8192);
                }
                // The buffer must be flushed before closeEntry, or bytes of this file would land
                // in the next entry.
                out.flush();
                zos.closeEntry();
            }

        } catch(IOException e) {
            LOG.error("Failed to create zip file for logs", e);
        }
    }

	@Override
	public void agentConnected() {
		// Deleting the restart counter means the next connection timeout counts from zero again.
		this.RESTARTS_FILE.delete();
		this.ledController.setConnected(true);
	}

    private void logIpInformation() {
        ProcessCommand cmd = ProcessCommand.noArgs("/usr/bin/pss-log-ipinfo.sh");

        try {
            OsUtil.runCmd(cmd);
        } catch (InterruptedException | IOException e) {
            LOG.info(String.format("Failed to log ip information: %s", e.getMessage()));
        }
    }

    /**
     * On a failed agent connection, runs a script to record IP information; a failure to run it is
     * only logged.
     */
    @Override
    public void agentConnectionFailed() {
        logIpInformation();
    }

	@Override
	public void agentDisconnected() {
		this.ledController.setConnected(false);
	}

    /**
     * Enables Pssifd forwarding in configured mode unless the security options explicitly set
     * allowDeviceForwarding to false; missing options count as allowed.
     */
    public void legacyDeviceDetected() {
        if(!isConfigured()) {
            return;
        }

        SecurityOptionsAdto security = configuration.security;
        if(security == null || security.allowDeviceForwarding == null || security.allowDeviceForwarding) {
            Pssifd.configure(true);
        }
    }

    /**
     * Restores Pssifd defaults once the last device disconnects, in configured mode only.
     */
    public void lastPssDeviceDisconnected() {
        if(!isConfigured()) {
            return;
        }

        Pssifd.restoreDefaults();
    }

}
