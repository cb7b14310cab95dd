/*
 * Simulates a fleet of dock controllers and body devices against one server, to load-test how it
 * handles many agents at once. A JSON config read in run decides how many docks and devices to
 * create, which recorded files each device uploads, and which periodic actions run. All agents
 * share one single-thread scheduled executor, one HTTP client and one WebSocket client, which
 * fireAtWill builds before any agent starts. Live video streaming runs in this process or in a
 * child JVM that re-enters run with three arguments and calls startStreaming. Stream statistics
 * collect in shared lists that printDockStates averages.
 */
package com.albenex.pss.manager.webserver.testclient;

import com.albenex.devAgent.DevAgent;
import com.albenex.devAgent.DevAgentAdditionalCommandHandler;
import com.albenex.devAgent.DevAgentConfig;
import com.albenex.devAgent.DevAgentDevice;
import com.albenex.devAgent.DevAgentDeviceChargeStatus;
import com.albenex.devAgent.DevAgentDeviceConfig;
import com.albenex.devAgent.DevAgentDeviceListener;
import com.albenex.devAgent.DevAgentDeviceSetupConfig;
import com.albenex.devAgent.DevAgentFactory;
import com.albenex.devAgent.DevAgentFile;
import com.albenex.devAgent.DevAgentListener;
import com.albenex.devAgent.DevAgentLogger;
import com.albenex.devAgent.impl.dto.ExternalAgentHardwareDto;
import com.albenex.pss.manager.logic.device.stream.AudioBackStreamStartDto;
import com.albenex.pss.manager.logic.device.stream.albenex.AlbenexStreamRxMessageDto;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerConfiguration;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AgentConfiguration;
import com.albenex.pss.manager.util.NMEAParser;
import com.albenex.pss.manager.util.SecurityUtil;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceStreamState;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceUiSchemaVersionAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DiscoveryAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DockControllerLocationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceLocationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssBleCapabilitiesAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssDeviceMode;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssFirmwareAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssHardwareAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssWirelessCapabilitiesAdto;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import jakarta.ws.rs.core.UriBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.HttpClientTransport;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.http.HttpClientTransportOverHTTP;
import org.eclipse.jetty.client.util.ByteBufferRequestContent;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.websocket.client.WebSocketClient;

public class LowOrbitAgentCannon
{
    private static final Log LOG = Log.makeLog();

    /**
     * Gives the base name of each device's generated files: date, a literal T, then hours, minutes
     * and seconds with no separators, then milliseconds. Because it has no colons, the value can
     * go into file names.
     */
    private static final DateTimeFormatter DT_FORMAT =
        new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd")
            .appendLiteral('T')
            .appendPattern("HHmmss.SSS")
            .toFormatter();

    /**
     * Kept static so that startLiveStreaming can pass the same config file path to a child JVM;
     * run sets it before any agent exists.
     */
    private static String configPath;

    /**
     * Shared by the RFID scheduler and the staggered start. Both run on the single executor
     * thread, so calls never overlap.
     */
    Random random = new Random();
    private final LoacConfig config;
    private final URI serverUri;
    /**
     * One thread runs every agent's scheduling, the periodic jobs and the stream source resets. A
     * slow task here therefore delays all the others.
     */
    private ScheduledExecutorService executor;
    /**
     * Every agent wraps this one client in its own LoacDevAgentHttpClient, so all agents share its
     * connection pool and thread limits.
     */
    public  ContextHttpClient httpClient;
    /**
     * Read once and shared by every ByteFile video of every device; getContent wraps the array
     * without copying, so no device holds its own copy.
     */
    private byte[] videoData;
    /**
     * Cursor into the agent list for makeAgentsWork. It carries over between runs so that each
     * minute picks up where the last one stopped.
     */
    private int index = 0;
    private WebSocketClient wsClient;
    private byte[] streamData;
    /**
     * Each list gets one entry per stream report from AlbenexStreamClient. printDockStates
     * averages each list over all reports so far.
     */
    private final ArrayList<Double> vFpsList = new ArrayList<>();
    private final ArrayList<Double> aFpsList = new ArrayList<>();
    private final ArrayList<Long> vDurationList = new ArrayList<>();
    private final ArrayList<Long> aDurationList = new ArrayList<>();
    private final ArrayList<Long> vDropList = new ArrayList<>();
    private final ArrayList<Long> aDropList = new ArrayList<>();

    public LowOrbitAgentCannon(LoacConfig config, URI serverUri)
    {
        this.config = config;
        this.serverUri = serverUri;
    }

    /**
     * Builds the whole simulated fleet and starts it: loads the media files, sizes and starts the
     * shared clients, creates docks and devices, then starts the agents and schedules the optional
     * periodic jobs. The method returns once the scheduling is done, while the agents keep running
     * on the executor and client threads.
     */
    private void fireAtWill() throws Exception
    {
        // The video file is read only when devices are configured to upload recordings.
        // createTestFiles depends on videoData being set whenever videos is above zero.
        if(config.device.videos > 0)
        {
            File file = new File(config.video.path);
            if(!file.exists())
            {
                throw new IOException("Video file '"+config.video.path+"' not found");
            }
            videoData = IoUtil.readFile(file);
            LOG.info("Video file %s is %s bytes long", file, videoData.length);
        }


        // Stream data is needed only when at least one device will report itself as available for
        // streaming.
        if (config.device.streamCount > 0)
        {
            File file = new File(config.video.streamPath);
            if(!file.exists())
            {
                throw new IOException("Video file '"+config.video.streamPath+"' not found");
            }
            streamData = IoUtil.readFile(file);
            LOG.info("Stream file %s is %s bytes long", file, streamData.length);
        }

        executor = new ScheduledThreadPoolExecutor(1);

        // Adds one selector per 50 simulated devices, and the thread pool gets 30 threads beyond
        // the selectors. Example: 120 devices give 1 + 120/50 = 3 selectors and 33 threads.
        int selectors = 1 + config.device.count/50;
        int maxThreads = selectors + 30;

        int maxConnectionsPerDest = 1 + config.device.count * 3;

        SslContextFactory.Client sslContextFactory = new SslContextFactory.Client();
        ClientConnector clientConnector = new ClientConnector();
        clientConnector.setSelectors(selectors);
        clientConnector.setSslContextFactory(sslContextFactory);
        HttpClientTransport transport = new HttpClientTransportOverHTTP(clientConnector);
        httpClient = new ContextHttpClient(transport);
        QueuedThreadPool threadPool = new QueuedThreadPool();
        threadPool.setMaxThreads(maxThreads);
        threadPool.setName("devAgent");
        httpClient.setExecutor(threadPool);
        httpClient.setMaxConnectionsPerDestination(maxConnectionsPerDest);
        httpClient.setMaxRequestsQueuedPerDestination(config.device.count*2+100);
        httpClient.setIdleTimeout(71000);
        httpClient.start();

        // Must be started before any agent can accept a WS_STREAM_CONNECT command, because
        // TestStreamer passes this client on to AlbenexStreamClient.
        wsClient = new WebSocketClient();
        wsClient.start();

        List<TestAgent> testAgents = new ArrayList<>();
        List<TestAgent> docks = new ArrayList<>();
        // dcCount numbers the docks from 1, and devIndex numbers devices from 1 within each dock.
        int dcCount = 1;
        TestDock dock = null;
        int devIndex = 1;
        String dockBaseDid = "";
        // Builds the list in dock-then-devices order. Example: baseDid "x", devicesPerDock 3,
        // count 5 gives x1_dc, x1_1d, x1_2d, x1_3d, x2_dc, x2_1d, x2_2d. Only index 0 gets a
        // logging dock and a logging device.
        for(int i = 0; i < config.device.count; i++)
        {
            // Opens a new dock every devicesPerDock devices, so the last dock may hold fewer
            // devices.
            if(i % config.device.devicesPerDock == 0)
            {
                dockBaseDid = config.device.baseDid+dcCount++;
                dock = new TestDock(dockBaseDid+"_dc", i == 0);
                testAgents.add(dock);
                docks.add(dock);
                devIndex = 1;
            }

            // The first streamCount devices in creation order are marked as able to stream.
            // Creating a device also attaches it to the current dock.
            TestDevice device = new TestDevice(dockBaseDid+"_"+devIndex++ +"d", config.device.type, dock, i == 0, i < config.device.streamCount);
            testAgents.add(device);
        }

        // Agents start only after the loop ends, so every dock already lists all of its
        // attachments when its setupAgent runs.
        if(config.feathering == null)
        {
            for(TestAgent testAgent : testAgents)
            {
                testAgent.start();
            }
        }
        else
        {
            // With feathering set, starting is spread over time in batches instead of all at once.
            // The first batch runs on the executor, not on the caller's thread.
            executor.execute(()->{
                startDevicesSteady(executor, testAgents, 0);
            });
        }

        // The first state report runs at once, then every logStateTimeSeconds.
        if(config.logStateTimeSeconds > 0)
        {
            executor.scheduleAtFixedRate(()->{
                printDockStates(testAgents);
            }, 0, config.logStateTimeSeconds, TimeUnit.SECONDS);
        }

        // Every minute, starting one minute in, about a tenth of the agents get sent to work; see
        // makeAgentsWork.
        if(config.device.doWork)
        {
            executor.scheduleAtFixedRate(()->{
                makeAgentsWork(testAgents);
            }, 1, 1, TimeUnit.MINUTES);
        }

        // The initial delay is given in seconds and is turned into milliseconds to match the unit
        // of frequencyMs. Example: 5 seconds and 250 ms give a first scan after 5000 ms and one
        // every 250 ms after that.
        if(config.device.rfidWork != null)
        {
            executor.scheduleAtFixedRate(()->{
                doRfidAssignments(docks, config.device.rfidWork);
            }, config.device.rfidWork.initialDelaySeconds * 1000L, config.device.rfidWork.frequencyMs, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Entry point for the child-process streaming mode, where fireAtWill never runs. It builds its
     * own executor and WebSocket client and loads the stream file before TestStreamer uses them.
     */
    private void startStreaming(String did) throws Exception
    {
        if(config.device.streamCount > 0)
        {
            executor = new ScheduledThreadPoolExecutor(1);
            wsClient = new WebSocketClient();
            wsClient.start();

            File file = new File(config.video.streamPath);
            if (!file.exists())
            {
                throw new IOException("Video file '" + config.video.streamPath + "' not found");
            }
            streamData = IoUtil.readFile(file);
            LOG.info("Stream file %s is %s bytes long", file, streamData.length);

            LOG.info("Starting streaming for device '%s' to URI: %s ...", did, serverUri);

            // Start streaming
            TestStreamer streamer = new TestStreamer(did, serverUri);
            streamer.start();
        }
        else
        {
            LOG.warn("No streams defined in the config");
        }
    }

    /**
     * Makes a rolling tenth of the agent list do work, wrapping past the end with modulo. Example:
     * 25 agents and index 0 touch entries 0 and 1, and index becomes 2. With fewer than 10 agents
     * the step is 0 and no agent is picked. Docks in the window are skipped, but they still use up
     * a slot.
     */
    private void makeAgentsWork(List<TestAgent> testAgents)
    {
        int agentSize = testAgents.size();
        for(int i = index; i < (index + agentSize/10); i++)
        {
            TestAgent agent = testAgents.get(i%agentSize);
            if(agent instanceof TestDevice)
            {
                ((TestDevice)agent).doWork();
            }
        }
        // Moves the cursor by the same step as the loop and keeps it inside the list, so the next
        // run starts just past this window.
        index = (index + agentSize/10) % agentSize;
    }

    /**
     * The list passed in holds docks only. Each run picks one dock at random and sends
     * simultaneousScans touch-assign requests from it. Each request names a random user ID in [0,
     * users) with idPrefix in front.
     */
    private void doRfidAssignments(List<TestAgent> testAgents, LoacConfig.LoacDeviceConfig.RfidWorkConfig rfidWorkConfig)
    {
        int number = random.nextInt(0, testAgents.size());
        TestAgent agent = testAgents.get(number);
        for(int j=0; j<rfidWorkConfig.simultaneousScans; j++)
        {
            int id = random.nextInt(0, rfidWorkConfig.users);
            agent.agent.sendTouchAssign(agent.agentId, rfidWorkConfig.idPrefix+id);
        }
    }

    /**
     * Starts agents in batches of feathering.count, beginning at index. It then schedules itself
     * for the next batch after a random delay between 0 and feathering.time milliseconds.
     */
    private void startDevicesSteady(ScheduledExecutorService executor, List<TestAgent> agents, int index)
    {
        assert config.feathering != null;

        LOG.info("Starting another %d devices", config.feathering.count);
        // The last batch is cut to the end of the list. Example: 250 agents and count 100 start
        // 0–99, then 100–199, then 200–249. At that point finalIndex equals the size and no
        // further batch is scheduled.
        int finalIndex = Math.min(index + config.feathering.count, agents.size());
        for(int i=index; i<finalIndex; i++)
        {
            agents.get(i).start();
        }
        if(agents.size() != finalIndex)
        {
            // recurse
            executor.schedule(()->{
                startDevicesSteady(executor, agents, finalIndex);
            }, random.nextInt(config.feathering.time), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Last state reported by an agent's listener callbacks. A device moves to IDLE when the server
     * reports it idle.
     */
    enum AgentState
    {
        CONNECTED, CONNECTING, DISCONNECTED, IDLE
    }

    /**
     * Base for simulated docks and devices. It owns one DevAgent, builds that agent's config, and
     * tracks its connection state. Subclasses change the agent through the configureAgent and
     * setupAgent hooks.
     */
    class TestAgent implements DevAgentListener
    {
        String agentId;
        boolean log;
        DevAgent agent;
        /**
         * Stays null until the first connection callback, and printDockStates counts no agent in
         * that state. It is written by agent callbacks and read on the executor thread.
         */
        AgentState state = null;

        TestAgent(String agentId, boolean log)
        {
            this.agentId = agentId;
            this.log = log;
        }

        /**
         * The order matters: the agent is created, the shared config is filled in, the subclass
         * adds its own fields in configureAgent, the config is applied, devices are registered in
         * setupAgent, and only then does the agent start. Each call creates a fresh DevAgent.
         */
        public void start()
        {
            // Only the agents created with log=true, the first dock and the first device, write
            // library output; all others use the discarding logger.
            agent = DevAgentFactory.createAgent(executor, log ? new Logger(agentId) : new NullLogger(), this);

            DevAgentConfig agentConfig = new DevAgentConfig();
            agentConfig.server = serverUri;
            agentConfig.apiKey = config.key;
            agentConfig.apiSecret = config.secret;
            agentConfig.did = agentId;
            // Each agent gets its own wrapper around the shared HTTP client, tagged with its ID
            // and logging flag.
            agentConfig.httpClient = new LoacDevAgentHttpClient(httpClient, executor, agentId, log);
            agentConfig.additionalCapabilities = CollectionUtil.list("ws_stream", "rfid");
            // Lets the server send WS_STREAM_CONNECT, which goes to handleLiveStream. It matches
            // the ws_stream capability announced on the line above.
            agentConfig.additionalCommands = Map.of("WS_STREAM_CONNECT", this::handleLiveStream);

            configureAgent(agentConfig);

            agent.configure(agentConfig);

            setupAgent();

            agent.start();
        }

        /**
         * Turns the command's uri into a WebSocket URI, starts streaming to it and reports the
         * result through the callback. A missing uri or any exception reports false.
         */
        void handleLiveStream(DevAgentDevice device, DevAgentDeviceListener listener, JsonObject cmd, DevAgentAdditionalCommandHandler.AdditionalCommandCompleteCallback callback)
        {
            JsonElement uriEl = cmd.get("uri");
            if(uriEl == null)
            {
                LOG.error("No live stream URI provided in WS_STREAM_CONNECT command");
                callback.commandComplete(false);
            }
            else
            {
                try
                {
                    URI streamUri = new URI(uriEl.getAsString());
                    URI wsUri;
                    // An absolute stream URI keeps its host and path, and only the scheme changes:
                    // https becomes wss and any other scheme becomes ws.
                    if(streamUri.isAbsolute())
                    {
                        wsUri = UriBuilder.fromUri(streamUri)
                            .scheme(StringUtil.areEqual("https", streamUri.getScheme()) ? "wss" : "ws")
                            .build();
                    }
                    else
                    {
                        wsUri = UriBuilder.fromUri(serverUri.resolve(streamUri))
                            .scheme(StringUtil.areEqual("https", serverUri.getScheme()) ? "wss" : "ws")
                            .build();
                    }
                    startLiveStreaming(wsUri);
                    callback.commandComplete(true);
                }
                catch(Throwable t)
                {
                    LOG.error(t, "Failed to start live streaming");
                    callback.commandComplete(false);
                }
            }
        }

        /**
         * Sends the stream either to a child JVM or to an in-process TestStreamer. The child runs
         * this class's main with the config path, agent ID and URI, which is run's three-argument
         * path.
         */
        void startLiveStreaming(URI uri) throws Exception
        {
            if(config.streamInSeparateProcess)
            {
                LOG.info("Launching streaming in a separate process...");
                // Uses the same Java executable and classpath as the current process, so the child
                // runs the same code.
                String javaCommand = ProcessHandle.current().info().command().orElseThrow();
                String classpath = System.getProperty("java.class.path");
                ProcessCommand launchCommand = ProcessCommand.withArgs(javaCommand,
                    "-cp", classpath,
                    LowOrbitAgentCannon.class.getName(),
                    configPath,
                    agentId,
                    uri.toString());
                ProcessUtils.execBackground(launchCommand);
            }
            else
            {
                LOG.info("Launching streaming...");
                // The in-process path reuses this instance's shared executor and WebSocket client.
                TestStreamer streamer = new TestStreamer(agentId, uri);
                streamer.start();
            }
        }

        /**
         * Empty by default. TestDock overrides it to describe itself as a dock controller.
         */
        protected void configureAgent(DevAgentConfig config)
        {
        }

        protected void setupAgent()
        {

        }

        /**
         * Called by DevAgent as the connection changes. The last value stays until the next event.
         */
        @Override
        public void agentConnecting()
        {
            state = AgentState.CONNECTING;
        }

        @Override
        public void agentConnected()
        {
            state = AgentState.CONNECTED;
        }

        @Override
        public void agentDisconnected()
        {
            state = AgentState.DISCONNECTED;
        }
    }

    /**
     * A simulated dock controller that registers one DevAgent device for each attached TestDevice.
     * It answers device requests with fixed outcomes.
     */
    class TestDock extends TestAgent implements DevAgentDeviceListener
    {
        List<Attachment> devices = new ArrayList<>();
        /**
         * JSON location naming this dock. Each attached TestDevice reports it through setLocation.
         */
        String locationOpaque;

        TestDock(String did, boolean log)
        {
            super(did, log);

            // The DID, serial and short ID are all built from the dock's agent ID.
            ExternalAgentDeviceLocationAdto location = new ExternalAgentDeviceLocationAdto();
            location.dockController = new DockControllerLocationAdto();
            location.dockController.did = agentId;
            location.dockController.serial = agentId;
            location.dockController.shortId = "sid: "+ agentId;

            Gson gson = MetadataGsonBuilder.createWebApiGson(false);
            locationOpaque = gson.toJson(location);
        }

        /**
         * Marks the agent as a dock controller. The opaque payload is built from a dock
         * configuration whose host, port, HTTPS flag and API key come from the server URI and
         * agent config.
         */
        @Override
        protected void configureAgent(DevAgentConfig config)
        {
            ExternalAgentAdto dto = new ExternalAgentAdto();
            dto.hardware = new PssHardwareAdto();
            dto.hardware.did = agentId;
            dto.hardware.hardwareRevision = "e048A";
            dto.firmware = new PssFirmwareAdto();
            dto.firmware.svnUrlTail = "V14.0.0-delta";
            dto.dockControllerConfiguration = new DockControllerConfiguration("Short "+agentId,
                null,
                new AgentConfiguration(serverUri.getHost(), serverUri.getPort(), StringUtil.areEqual("https", serverUri.getScheme()), config.apiKey, "", AgentConfiguration.AgentFeedStrategy.LONG_POLL),
                null, null, null);

            config.agentType = "dock_controller";
            config.agentOpaque = MetadataGsonBuilder.createWebApiGson(false).toJson(dto);
        }

        /**
         * Runs after configure and before start, when every attachment has already been added by
         * the TestDevice constructors.
         */
        @Override
        protected void setupAgent()
        {
            for(Attachment attachment : devices)
            {
                DevAgentDeviceSetupConfig config = new DevAgentDeviceSetupConfig();
                config.deviceType = "pss4";
                config.did = attachment.device.agentId;
                // The dock's copies of its devices skip authentication. Their custom status marks
                // them as discovered.
                config.skipAuth = true;
                config.customStatusHandler = new LoacStatusHandler(dto ->
                {
                    dto.discovery = new DiscoveryAdto();
                    dto.discovery.mode = PssDeviceMode.discovered;
                });

                DevAgentDevice device = agent.createDevice(config, this);
                // Reports the dock's short ID; all other config values are left null.
                device.setConfigInfo("sid: "+ agentId, null, null, null, null, null);
                device.setCustomStatus(new Object());

                agent.addDevice(device);
            }
        }

        /**
         * Deletion always succeeds and no custom config is supplied.
         */
        @Override
        public void deleteFile(DevAgentDevice device, DevAgentFile file, Runnable callback)
        {
            callback.run();
        }

        @Override
        public void readCustomConfig(DevAgentDevice device, ReadCustomConfigCallback callback)
        {
            callback.gotConfig(null);
        }

        /**
         * New config is accepted without being stored.
         */
        @Override
        public void setFullConfig(DevAgentDevice device, DevAgentDeviceConfig newConfig, DeviceFullConfigCallback callback)
        {
            callback.configSuccessful();
        }

        @Override
        public void deviceIdle(DevAgentDevice device, Runnable callback)
        {
            callback.run();
        }

        /**
         * Upgrades are always reported as failed and factory resets as refused.
         */
        @Override
        public void upgradeRequested(DevAgentDevice device, String firmwareImageId, UpgradeRequestedCallback callback)
        {
            callback.upgradeFailed();
        }

        @Override
        public void factoryResetRequested(DevAgentDevice device, FactoryResetRequestedCallback callback)
        {
            callback.resetRefused();
        }
    }

    /**
     * Links a TestDevice to its dock's device list. The device adds it when constructed.
     */
    class Attachment
    {
        TestDevice device;

        public Attachment(TestDevice device)
        {
            this.device = device;
        }
    }
    /**
     * A plain Gson used to build the JSON trees that TestDevice puts into its status.
     */
    Gson gson = new Gson();

    /**
     * A simulated body device. It reports fixed hardware and firmware, uploads generated video,
     * GPS and event-log files, and remembers the config the server pushes to it.
     */
    class TestDevice extends TestAgent implements DevAgentDeviceListener
    {
        DevAgentDevice device;
        String configOpaque;
        /**
         * The opaque config values start as null. setFullConfig updates them, and they are sent
         * back through setConfigInfo only when setupAgent runs.
         */
        String assignmentOpaque;
        String publicKeyOpaque;
        TestDock dock;
        /**
         * Set for the first streamCount devices. It decides whether the status advertises wsStream
         * as available.
         */
        boolean streaming;
        DeviceType deviceType;

        /**
         * Pairs each model with the hardware revision and UI layout values that setupAgent
         * reports.
         */
        public enum DeviceType
        {
            VB400("E070B", "VB400"),
            V500("E081F", "V500");

            private final String hardwareRevision;
            private final String uiLayout;
            DeviceType(String hardwareRevision, String uiLayout)
            {
                this.hardwareRevision = hardwareRevision;
                this.uiLayout = uiLayout;
            }
        }

        /**
         * Attaches itself to the dock straight away, so the dock has to be constructed first.
         */
        TestDevice(String did, DeviceType deviceType, TestDock dock, boolean log, boolean streaming)
        {
            super(did, log);
            Attachment attachment = new Attachment(this);
            dock.devices.add(attachment);
            this.dock = dock;
            this.streaming = streaming;
            this.deviceType = deviceType;
        }

        /**
         * Builds a base hardware object when the status has none. setupAgent then overwrites its
         * uiLayout and hardwareRevision with the device type's values.
         */
        private JsonObject createHardwareAdto(String hardwareRevision)
        {
            ExternalAgentHardwareDto adto = new ExternalAgentHardwareDto();
            adto.hardwareRevision = hardwareRevision;
            adto.uiLayout = "VB400";
            return gson.toJsonTree(adto).getAsJsonObject();

        }

        /**
         * Registers this device with its agent. It declares the type, DID, firmware and hardware
         * revision, and adds a status handler that fills in the hardware, firmware capabilities
         * and stream availability.
         */
        @Override
        protected void setupAgent()
        {
            DevAgentDeviceSetupConfig agentConfig = new DevAgentDeviceSetupConfig();
            agentConfig.deviceType = "pss4";
            agentConfig.did = agentId;
            agentConfig.firmwareId = "4343242";
            agentConfig.firmwareName = "V14.2.0-beta99";
            agentConfig.hardwareRevision = deviceType.hardwareRevision;
            // The handler runs on each status DTO. Missing hardware or firmware objects are
            // created before fields are added, so no add call hits a null.
            agentConfig.customStatusHandler = new LoacStatusHandler(dto ->{
                if(dto.hardware == null) dto.hardware = createHardwareAdto(agentConfig.hardwareRevision);
                dto.hardware.getAsJsonObject().add("uiLayout", new JsonPrimitive(deviceType.uiLayout));
                dto.hardware.getAsJsonObject().add("hardwareRevision", new JsonPrimitive(agentConfig.hardwareRevision));
                if(dto.firmware == null) dto.firmware = new JsonObject();

                PssWirelessCapabilitiesAdto wirelessCaps = new PssWirelessCapabilitiesAdto();
                wirelessCaps.ble = true;
                wirelessCaps.bluetooth = true;

                PssBleCapabilitiesAdto bleCaps = new PssBleCapabilitiesAdto();
                bleCaps.supportsParv2 = true;
                bleCaps.supportsParv1 = false;

                DeviceUiSchemaVersionAdto ver = new DeviceUiSchemaVersionAdto();
                ver.versionName = "UI_MODES";
                ver.capabilities = "";

                dto.firmware.getAsJsonObject().add("wirelessCaps", gson.toJsonTree(wirelessCaps));
                dto.firmware.getAsJsonObject().add("uiFsmSchemaSupport", gson.toJsonTree(CollectionUtil.list(ver)));
                dto.firmware.getAsJsonObject().add("bleCaps", gson.toJsonTree(bleCaps));
                // Only devices flagged as streaming advertise a WebSocket stream.
                if(streaming) dto.wsStream = DeviceStreamState.available;
            });

            device = agent.createDevice(agentConfig, this);
            // Reports any config values received earlier through setFullConfig; on first setup
            // they are all null.
            device.setConfigInfo(agentId, configOpaque, assignmentOpaque, publicKeyOpaque, null, null);
            device.setChargeStatus(DevAgentDeviceChargeStatus.CHARGING);
            device.setCustomStatus(new Object());
            // The dock's location JSON and the configured bandwidth are passed here. The first
            // flag is the inverse of streaming.
            device.setLocation(!streaming, 1, dock.locationOpaque, config.device.bandwidthPerDevice);
            // The files must be queued before addDevice registers the device.
            createTestFiles();

            agent.addDevice(device);
        }

        /**
         * Generates one device's upload files: optional GPS, videos laid back-to-back ending about
         * now, and an optional event log. It adds them all with one call.
         */
        private void createTestFiles()
        {
            // Videos spanning now backwards
            int totalVideoDuration = config.device.videos * config.video.length;
            int totalWaitDuration = (config.device.videos - 1) * config.video.timeBetweenVideos;
            int totalDuration = totalVideoDuration + totalWaitDuration;

            // Example: 3 videos of 60 s with 30 s gaps give 180 + 60 = 240 s. The first video then
            // starts 240 s ago, and the last one ends about now.
            ZonedDateTime start = ZonedDateTime.now().minusSeconds(totalDuration);
            // The file names use the current time, separate from start, as their common prefix.
            String baseName = ZonedDateTime.now().format(DT_FORMAT);
            List<DevAgentFile> files = new ArrayList<>();

            // The GPS track covers the whole span from the first video's start to now.
            if(config.gps) files.add(new ByteFile(baseName +".gps", makeGpsData(start, totalDuration), 0));

            StringBuilder eventLog = new StringBuilder();
            // Start and stop events go into the event log only when logs are configured and
            // createVideoEvents is set.
            boolean writeVideoEvents = config.logs != null && config.logs.createVideoEvents;

            ZonedDateTime index = start;
            for(int i=0; i<config.device.videos; i++)
            {
                // Every video uses the same shared bytes with flags 8, while the GPS and log files
                // use 0. Names are numbered from 1, for example base-1.mp4.
                ByteFile file = new ByteFile(baseName +"-"+(i+1)+".mp4", videoData, 8);

                file.startTime = Date.from(index.toInstant());
                file.duration = (double) config.video.length;

                files.add(file);
                if(writeVideoEvents)
                {
                    eventLog.append(mkLogLine(index, String.format("%s Recording started 00000000 00000000 00000000 00000000 0 2 Manual", file.name)));
                }

                // Moves the clock past this video and then past the gap, so each next video starts
                // length + timeBetweenVideos later.
                index = index.plusSeconds(config.video.length);
                if(writeVideoEvents)
                {
                    eventLog.append(mkLogLine(index, String.format("%s Recording stopped: Stop button pressed", file.name)));
                }

                index = index.plusSeconds(config.video.timeBetweenVideos);
            }

            // The event log is created whenever a logs section exists, even if no video events
            // were written.
            if(config.logs != null)
            {
                files.add(new ByteFile("PSS-event-log-" + baseName, makeLogData(start, eventLog), 0));
            }

            device.addFiles(files);
        }

        /**
         * Writes an operator line and then one block of NMEA sentences per second for
         * videoDurationSecs seconds, starting at startTime and moving by a random walk. A span of
         * 240 s gives 240 blocks.
         */
        private byte[] makeGpsData(ZonedDateTime startTime, int videoDurationSecs)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("OPERATOR {\"name\":\"Default Operator\",\"displayName\":\"\"}\r\n");

            ZonedDateTime time = startTime;
            // A null location makes move pick a random starting point and heading.
            LocationInfo location = move(null, 0);
            int stepSeconds = 1;

            for(int duration = 0; duration < videoDurationSecs;  duration+= stepSeconds)
            {
                appendGpsEntries(sb, time, location.lat, location.lon);

                time = time.plusSeconds(stepSeconds);
                location = move(location, stepSeconds * 1000);
            }

            return sb.toString().getBytes(StandardCharsets.US_ASCII);
        }

        /**
         * Either creates a starting point or advances loc in place by one step of interval
         * milliseconds. The step is 1e-8 × interval × 10 degrees, so one 1000 ms step moves 1e-4
         * degrees.
         */
        private static LocationInfo move(LocationInfo loc, long interval)
        {
            // The start is within ±0.025 degrees of a fixed point, with a random heading from 0 to
            // 360.
            if(loc == null)
            {
                loc = new LocationInfo();
                loc.lat = 55.95787 + randomDelta(0.025);
                loc.lon = -3.18706 + randomDelta(0.025);
                loc.direction = Math.random() * 360;
                loc.chanceOfChange = 0;
            }
            else
            {
                double stepPerTick = 0.00000001 * interval * 10; // random walk

                // The chance of turning grows each step when no turn happens. From 0 it rises to
                // the 0.1 floor, then 0.105, 0.11025 and so on, capped at 0.99. A turn changes the
                // heading by up to ±90 degrees and resets the chance to 0.
                if (loc.chanceOfChange >= Math.random())
                {
                    loc.direction = (loc.direction + randomDelta(90)) % 360;
                    loc.chanceOfChange = 0;
                }
                else
                {
                    loc.chanceOfChange = Math.min(0.99, Math.max(0.1, loc.chanceOfChange * 1.05));
                }

                double dLat = stepPerTick * Math.sin(Math.toRadians(loc.direction));
                double dLon = stepPerTick * Math.cos(Math.toRadians(loc.direction));

                // Latitude moves with the sine of the heading and longitude with the cosine.
                // Modulo keeps the values within ±90 and ±180.
                loc.lat = (loc.lat + dLat) % 90.0;
                loc.lon = (loc.lon + dLon) % 180.0;
            }
            return loc;
        }

        /**
         * Returns a uniform value in [-max, max). For example, max 90 gives a heading change
         * between -90 and +90 degrees.
         */
        private static double randomDelta(double max)
        {
            return (Math.random() * max * 2.0) - max;
        }

        /**
         * Mutable walk state that move updates in place and passes from one step to the next.
         */
        private static class LocationInfo
        {
            public double direction;
            public double chanceOfChange = 0.0;
            public double lat;
            public double lon;
        }

        /**
         * Writes one GPS block at a UTC time: a system-time line in epoch milliseconds, then GGA,
         * GLL and RMC sentences with the current position, plus fixed GSA, GSV and VTG lines.
         */
        private void appendGpsEntries(StringBuilder sb, ZonedDateTime time, double latDeg, double lonDeg)
        {
            time = time.withZoneSameInstant(ZoneId.of("UTC"));
            String tStr = time.format(NMEAParser.TIME_FORMATTER);
            String dStr = time.format(NMEAParser.DATE_FORMATTER);
            String[] lat = NMEAParser.toDegreeMinutes(latDeg, NMEAParser.LatLng.LAT);
            String[] lon = NMEAParser.toDegreeMinutes(lonDeg, NMEAParser.LatLng.LNG);

            sb.append(String.format("GGA-SYSTEM-TIME %s\r\n", time.toInstant().toEpochMilli()));
            // The format strings end in '*', and mkSentence appends the computed checksum after
            // it. The fixed lines below carry their own checksums.
            sb.append(mkSentence(String.format("$GPGGA,%s,%s,%s,%s,%s,1,6,1.19,45.5,M,49.6,M,,*", tStr, lat[0], lat[1], lon[0], lon[1])));
            sb.append(mkSentence(String.format("$GPGLL,%s,%s,%s,%s,%s,A,A*", lat[0], lat[1], lon[0], lon[1], tStr)));
            sb.append("$GPGSA,A,3,30,07,13,02,21,15,,,,,,,1.51,1.19,0.93*07\r\n$GPGSV,3,1,12,05,70,256,,30,64,153,33,07,56,077,32,13,37,259,19*78\r\n$GPGSV,3,2,12,02,18,216,16,09,14,088,,21,09,336,15,15,07,270,20*72\r\n$GPGSV,3,3,12,16,03,009,,28,03,147,,27,02,036,15,29,01,290,*7B\r\n");
            sb.append(mkSentence(String.format("$GPRMC,%s,A,%s,%s,%s,%s,0.65,137.86,%s,,,A*", tStr, lat[0], lat[1], lon[0], lon[1], dStr)));
            sb.append("$GPVTG,137.86,T,,M,0.65,N,1.20,K,A*36\r\n");
        }

        /**
         * Adds the NMEAParser checksum and a CRLF ending to a sentence that ends in '*'.
         */
        private String mkSentence(String sentence)
        {
            return sentence + NMEAParser.generateChecksum(sentence) + "\r\n";
        }

        /**
         * Adds the log lines to the video events already in sb. It writes an operator line at the
         * given time, then perDevice events cycling through five messages, each one followed by
         * three identical charger trace lines.
         */
        private byte[] makeLogData(ZonedDateTime now, StringBuilder sb)
        {
            sb.append(mkLogLine(now, " Current operator {\"name\":\"jordan\",\"displayName\":\"Jordan\"}"));
            int additionalEvents = config.logs.perDevice;

            // Events are one second apart, and the last one falls one second before the given
            // time. The trace lines start one second after it. Example: perDevice 7 puts events at
            // t-7 through t-1 and traces at t+1 through t+7.
            ZonedDateTime index = now.minusSeconds(additionalEvents);
            now = now.plusSeconds(1);

            for(int i=0; i<additionalEvents; i++)
            {
                // i % 5 picks the message, so the order repeats: at base, hush on, hush off, peer
                // assist, operator.
                int type = i%5;
                if(type == 0)
                {
                    sb.append(mkLogLine(index.plusSeconds(i), "At base"));
                }
                else if(type == 1)
                {
                    sb.append(mkLogLine(index.plusSeconds(i), "HUSH MODE ENABLED"));
                }
                else if(type == 2)
                {
                    sb.append(mkLogLine(index.plusSeconds(i), "HUSH MODE DISABLED"));
                }
                else if(type == 3)
                {
                    sb.append(mkLogLine(index.plusSeconds(i), "PEER ASSIST DEVICE ab:cd:ef:01:23:45"));
                }
                else
                {
                    sb.append(mkLogLine(index.plusSeconds(i), "CURRENT OPERATOR {\"name\":\"Jordan-Agent\", \"displayName\":\"Jordan Agent\"}"));
                }

                // charger trace lines after each event
                sb.append(mkLogLine(now, "Trace: charger_debug: model: bq24296, state: charged, uc-vbus: 1, cpu-vbus: 1, vbat: 4212mV, vbat_raw: 4191mV, percent: 100, temp: 35C, gg-current: 0mA, gg-power: 0mW, gg-vbat: 4215mV, regs: 3b 1b 10 00 bb 8c 9f 4b 74 00 20 "));
                sb.append(mkLogLine(now, "Trace: charger_debug: model: bq24296, state: charged, uc-vbus: 1, cpu-vbus: 1, vbat: 4212mV, vbat_raw: 4191mV, percent: 100, temp: 35C, gg-current: 0mA, gg-power: 0mW, gg-vbat: 4215mV, regs: 3b 1b 10 00 bb 8c 9f 4b 74 00 20 "));
                sb.append(mkLogLine(now, "Trace: charger_debug: model: bq24296, state: charged, uc-vbus: 1, cpu-vbus: 1, vbat: 4212mV, vbat_raw: 4191mV, percent: 100, temp: 35C, gg-current: 0mA, gg-power: 0mW, gg-vbat: 4215mV, regs: 3b 1b 10 00 bb 8c 9f 4b 74 00 20 "));

                now = now.plusSeconds(1);
            }

            return sb.toString().getBytes(StandardCharsets.US_ASCII);
        }

        /**
         * Each line starts with the event time in epoch seconds, followed by a fixed date-time
         * text and the message, and ends with CRLF.
         */
        private String mkLogLine(ZonedDateTime now, String msg)
        {
            return String.format("%s 01/01/2020 00:00:00 %s\r\n", now.toEpochSecond(), msg);
        }

        /**
         * Simulates a device leaving for a shift: it sends a touch assign, stops its agent, and
         * restarts that same agent one minute later on the shared executor. Devices whose agent or
         * device is not yet created are skipped.
         */
        public void doWork()
        {
            if(agent == null || device == null)
            {
                return;
            }
            LOG.info("%s has gone to do work", agentId);
            device.sendTouchAssign("fake-rfid");

            // agent.start() is called on the existing DevAgent rather than TestAgent.start, so
            // setupAgent and createTestFiles do not run again.
            agent.stop();
            executor.schedule(()->{
                LOG.info("%s has returned from work", agentId);
                agent.start();
            }, 1, TimeUnit.MINUTES);
        }

        public void touchAssign()
        {
            device.sendTouchAssign("fake-rfid");
        }

        @Override
        public void deleteFile(DevAgentDevice device, DevAgentFile file, Runnable callback)
        {
            callback.run();
        }

        @Override
        public void readCustomConfig(DevAgentDevice device, ReadCustomConfigCallback callback)
        {
            callback.gotConfig(null);
        }

        /**
         * Saves each opaque value that is not null and keeps the earlier value otherwise, then
         * reports success.
         */
        @Override
        public void setFullConfig(DevAgentDevice device, DevAgentDeviceConfig newConfig, DeviceFullConfigCallback callback)
        {
            if(newConfig.assignmentOpaque != null)
            {
                assignmentOpaque = newConfig.assignmentOpaque;
            }

            if(newConfig.configOpaque != null)
            {
                configOpaque = newConfig.configOpaque;
            }

            if(newConfig.shareableKeyPublicOpaque != null)
            {
                publicKeyOpaque = newConfig.shareableKeyPublicOpaque;
            }

            callback.configSuccessful();
        }

        /**
         * Marks the device IDLE after acknowledging. printDockStates counts this separately from
         * the connection states.
         */
        @Override
        public void deviceIdle(DevAgentDevice device, Runnable callback)
        {
            callback.run();
            state = AgentState.IDLE;
        }

        @Override
        public void upgradeRequested(DevAgentDevice device, String firmwareImageId, UpgradeRequestedCallback callback)
        {
            callback.upgradeFailed();
        }

        @Override
        public void factoryResetRequested(DevAgentDevice device, FactoryResetRequestedCallback callback)
        {
            callback.resetRefused();
        }
    }

    /**
     * Logs how many agents are in each state and the average of each stream statistic. A statistic
     * with no reports yet is shown as -1.0.
     */
    private void printDockStates(List<TestAgent> agents)
    {
        int connectedCount = 0;
        int connectingCount = 0;
        int disconnectedCount = 0;
        int idleCount = 0;
        for(TestAgent agent : agents)
        {
            // Agents that have not yet had a callback have a null state and are left out of all
            // four counts.
            if(agent.state != null)
            {
                switch(agent.state)
                {
                    case CONNECTED: connectedCount++; break;
                    case CONNECTING: connectingCount++; break;
                    case DISCONNECTED: disconnectedCount++; break;
                    case IDLE: idleCount++; break;
                }
            }
        }

        LOG.info("Agent States:");
        LOG.info("IDLE: %d", idleCount);
        LOG.info("CONNECTED: %d", connectedCount);
        LOG.info("CONNECTING: %d", connectingCount);
        LOG.info("DISCONNECTED: %d", disconnectedCount);

        // The duration and drop lists hold longs, but their averages are doubles and print through
        // %s.
        LOG.info("Streaming summary - vfps: %.2f, afps: %.2f, vdur: %s, adur: %s, vdrop: %s, adrop: %s",
                vFpsList.isEmpty() ? -1.0 : vFpsList.stream().mapToDouble(d->d).average().orElse(-1.0),
                aFpsList.isEmpty() ? -1.0 : aFpsList.stream().mapToDouble(d->d).average().orElse(-1.0),
                vDurationList.isEmpty() ? -1.0 : vDurationList.stream().mapToLong(l->l).average().orElse(-1.0),
                aDurationList.isEmpty() ? -1.0 : aDurationList.stream().mapToLong(l->l).average().orElse(-1.0),
                vDropList.isEmpty() ? -1.0 : vDropList.stream().mapToLong(l->l).average().orElse(-1.0),
                aDropList.isEmpty() ? -1.0 : aDropList.stream().mapToLong(l->l).average().orElse(-1.0));
    }

    /**
     * An in-memory upload file. Its size is the length of the array, and getContent serves the
     * bytes from any offset.
     */
    static class ByteFile extends DevAgentFile implements LoacDevAgentHttpClient.LoacDevAgentFile
    {
        byte[] content;

        public ByteFile(String name, byte[] content, int flags)
        {
            super(name, content.length, flags);
            this.content = content;
        }

        /**
         * Returns the bytes from offset to the end without copying. Example: a 1000-byte file at
         * offset 400 returns 600 bytes starting at byte 400.
         */
        @Override
        public Request.Content getContent(long offset)
        {
            return new ByteBufferRequestContent(ByteBuffer.wrap(content, (int)offset, (int)(content.length-offset)));
        }
    }

    /**
     * Writes library messages through this class's log, with the agent ID in front.
     */
    static class Logger implements DevAgentLogger
    {
        String agentId;

        public Logger(String agentId)
        {
            this.agentId = agentId;
        }

        @Override
        public void trace(String msg)
        {
            LOG.trace("%s: %s", agentId, msg);
        }

        @Override
        public void info(String msg)
        {
            LOG.info("%s: %s", agentId, msg);
        }

        @Override
        public void error(String msg)
        {
            LOG.error("%s: %s", agentId, msg);
        }

        @Override
        public void error(Throwable t, String msg)
        {
            LOG.error(t, "%s: %s", agentId, msg);
        }
    }

    /**
     * Discards every message. It is given to all agents created with log=false.
     */
    static class NullLogger implements DevAgentLogger
    {

        @Override
        public void trace(String msg)
        {
        }

        @Override
        public void info(String msg)
        {
        }

        @Override
        public void error(String msg)
        {
        }

        @Override
        public void error(Throwable t, String msg)
        {
        }

    }

    /**
     * Exits with run's result: 0 after the wait ends, 1 for an invalid config, 2 for bad
     * arguments. Any exception prints its stack trace and exits with 3.
     */
    public static void main(String[] args)
    {
        try
        {
            int result = run(args);
            System.exit(result);
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            System.exit(3);
        }
    }

    /**
     * One argument runs the full simulation against the config URL. Two arguments stream to the
     * given URI with agent ID n/a. Three arguments give the agent ID and URI, which is the form
     * startLiveStreaming uses when it launches the child process.
     */
    public static int run(String[] args) throws Throwable
    {
        // Security providers are set up before any HTTPS or WSS client is created.
        SecurityUtil.setupProviders();

        // Fewer than one or more than three arguments print the usage text and return 2.
        if(args.length < 1 || args.length > 3)
        {
            return usage();
        }

        // Saved statically so that a later child-process launch can point at the same config file.
        configPath = args[0];

        Gson gson = new Gson();
        LoacConfig config;
        try(FileReader fr = new FileReader(configPath))
        {
            config = gson.fromJson(fr, LoacConfig.class);
        }

        if(!config.validate())
        {
            return 1;
        }

        // When more than one argument is given, the last one overrides the config URL as the
        // server URI.
        String serverUrl = (args.length == 1) ? config.url : args[args.length-1];

        LowOrbitAgentCannon loac = new LowOrbitAgentCannon(config, new URI(serverUrl));

        if(args.length == 1)
        {
            loac.fireAtWill();
        }
        else
        {
            // With three arguments, args[1] is the agent ID.
            loac.startStreaming((args.length > 2) ? args[1] : "n/a");
        }

        // Parks the main thread on the instance monitor while the executor and client threads do
        // the work. This keeps the process alive.
        synchronized(loac)
        {
            loac.wait();
        }

        return 0;
    }

    private static int usage()
    {
        System.err.println("LowOrbitAgentCannon <configuration-path> [[agent-id] <live-streaming-uri>]");
        return 2;
    }

    /**
     * Streams the loaded stream file to one WebSocket URI for one agent, using the shared executor
     * and WebSocket client. It records statistics and saves any audio sent back.
     */
    class TestStreamer
    {
        private final String agentId;
        private final URI uri;

        public TestStreamer(String agentId, URI uri)
        {
            this.agentId = agentId;
            this.uri = uri;
        }

        /**
         * Builds the stream client, schedules repeated resets of its video source, then connects.
         */
        public void start() throws Exception
        {
            // Back-stream settings are passed on only when both the section and its stream list
            // are configured; otherwise null.
            List<AlbenexStreamRxMessageDto.AudioBackStream> audioBackStreams = (config.backStreamAudio != null && config.backStreamAudio.backStreams != null) ? config.backStreamAudio.backStreams : null;

            AlbenexStreamClient client = new AlbenexStreamClient(
                wsClient,
                executor,
                true,
                (vfps, afps, vSecs, aSecs, vDrops, aDrops)->{
                    // Each report adds one value to every list, so the six lists always have the
                    // same length.
                    vFpsList.add(vfps);
                    aFpsList.add(afps);
                    vDurationList.add(vSecs);
                    aDurationList.add(aSecs);
                    vDropList.add(vDrops);
                    aDropList.add(aDrops);
                },
                audioBackStreams,
                new DefaultAudioBackStreamHandler());

            // Background data
            executor.scheduleWithFixedDelay(()->{
                // A fresh source over the same bytes is set at once and again every streamLength-1
                // seconds, so the clip restarts about a second before it would end. Example:
                // streamLength 30 resets every 29 s.
                client.setSource(new LocalVideoFileAvStream(executor, null, agentId, ByteBuffer.wrap(streamData)));
            }, 0, config.video.streamLength-1, TimeUnit.SECONDS);

            client.connect(uri, 10);
        }

        /**
         * Writes received back-stream audio to one file at a time. All three callbacks lock on the
         * handler, so start, data and stop are serialized.
         */
        private class DefaultAudioBackStreamHandler implements AudioBackStreamHandler
        {
            /**
             * Null when no back stream is active. onStart opens it and onStop closes it and clears
             * it.
             */
            private FileOutputStream out;

            @Override
            public void onStart(List<AudioBackStreamStartDto> streams) throws IOException
            {
                synchronized (this)
                {
                    // A start while a file is open keeps the current file and logs an error
                    // instead of opening a second one.
                    if (out == null)
                    {
                        // The path pattern gets the current epoch milliseconds, so each stream
                        // gets its own file. Without a pattern a fixed file name is used.
                        String filePath = (config.backStreamAudio != null && config.backStreamAudio.filePathPattern != null) ? String.format(config.backStreamAudio.filePathPattern, new Date().getTime()) : "loac-audioBackStreamData.bin";
                        out = new FileOutputStream(filePath);
                    }
                    else
                    {
                        LOG.error("Received audio back streaming request while there is active stream");
                    }
                }
            }

            @Override
            public void onReceiveData(byte[] data, int offset, int len) throws IOException
            {
                synchronized (this)
                {
                    // Data arriving with no open file is logged and dropped.
                    if(out != null)
                    {
                        // Ignore EDX header - 12 bytes.
                        out.write(data, offset + 12, len - 12);
                    }
                    else
                    {
                        LOG.error("Received audio back stream data while not actively streaming");
                    }
                }
            }

            /**
             * Flushes and closes the file, then clears it so the next onStart can open a new one.
             * A stop with no open file does nothing.
             */
            @Override
            public void onStop(List<Integer> indices) throws IOException
            {
                synchronized (this)
                {
                    if(out != null)
                    {
                        out.flush();
                        out.close();
                        out = null;
                    }
                }
            }
        }
    }
}
