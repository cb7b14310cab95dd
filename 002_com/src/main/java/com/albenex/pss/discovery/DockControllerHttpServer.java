/*
 * Runs an embedded Jetty HTTP server for the dock controller on one connector at the given port,
 * using at most five daemon threads. Each request first reaches the inner handler. It dispatches
 * by method and path to the configuration, mass-storage logging, devagent-open, device-update,
 * startup-log and netinfo endpoints, and marks as handled only the requests it answers. Device
 * mode is set when there is no dock controller or configuration is disabled. In device mode a
 * servlet context for the device WebSocket is added after the inner handler, and /configure is not
 * served. Delayed work such as a reboot is scheduled on the shared executor, and start and stop
 * simply drive the Jetty server.
 */
package com.albenex.pss.discovery;

import com.albenex.pss.discovery.devagent.DevagentOpenRequestAdto;
import com.albenex.pss.discovery.devagent.DevagentOpenResponseAdto;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.device.PssDevice;
import com.albenex.pss.discovery.external_agent.AgentConfiguration;
import com.albenex.pss.discovery.external_agent.dto.DockControllerLocationAdto;
import com.albenex.pss.discovery.external_agent.websocket.DeviceWebSocketServlet;
import com.albenex.pss.discovery.util.HttpUtil;
import com.albenex.pss.discovery.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class DockControllerHttpServer {

    /**
     * Path of the device WebSocket servlet, which is mounted only in device mode.
     */
    private static final String DEVICE_WEBSOCKET_URL = "/devices/websocket";

    private static final String STARTUP_LOG_URL = "/startuplog";

    private static final String NETINFO_LOG_URL = "/netinfo";

    /**
     * Run by bare name, so ProcessBuilder resolves it through this process's PATH.
     */
    private static final String PSS_NETINFO_CMD = "pss-netinfo.sh";

    /**
     * JSON body of POST /mass_storage_logging, e.g. {"status":"started"}; Gson maps the status
     * string to the enum constant with the same name.
     */
    public static class MassStorageLoggingStatus {
        public enum LoggingStatus {
            started, stopped;
        }

        public LoggingStatus status;
    }

    private static Logger LOG = Log.makeLog();

    /**
     * The scheduler that is used for executing this class' events.
     */
    private ScheduledExecutorService executor;

    private IntelligentChargerBase dockController;

    /**
     * True when there is no dock controller or its configuration is disabled. It is fixed in the
     * constructor and decides both the bind address and whether the WebSocket handler is
     * installed.
     */
    private boolean deviceMode;

    private DeviceManager deviceManager;

    /**
     * May be null, in which case GET /startuplog answers 204.
     */
    private ByteArrayProvider startupLogProvider;

    private Server server;

    /**
     * Built in the constructor with the PssDevice adapter, so the device lists in PUT /update are
     * parsed through that adapter.
     */
    private Gson gson;

    /**
     * Serves the fixed endpoints; a request it does not mark as handled passes on to the next
     * handler in the list.
     */
    private class DockControllerHandler extends AbstractHandler {

        private void handlePost(String target, Request baseRequest, HttpServletRequest request,
                HttpServletResponse response) {
            // Because of the deviceMode test, /configure is skipped in device mode and falls
            // through the other path checks without being handled.
            if (target.equals("/configure") && !deviceMode) {
                // updating the configuration of the application.
                if (dockController.disableConfiguration()) {
                    // Answers 403 when configuration is disabled, without reading the body.
                    response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                    baseRequest.setHandled(true);
                    return;
                }

                try {
                    DockControllerConfiguration config = gson.fromJson(request.getReader(),
                            DockControllerConfiguration.class);

                    // Only a successful write leads to a reboot. The reboot runs on the executor 3
                    // seconds later, after this handler has returned with 200 set.
                    if (dockController.writeConfiguration(config)) {
                        // it's a success then we want to reboot
                        response.setStatus(HttpServletResponse.SC_OK);
                        executor.schedule(new Runnable() {
                            public void run() {
                                dockController.reboot();
                            }
                        }, 3, TimeUnit.SECONDS);
                    } else {
                        // 400 - Bad request, the configuration could not be written.
                        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    }
                } catch (IOException e) {
                    // 500 - Internal server error... This implies a problem with the server.
                    LOG.error(e);
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
                baseRequest.setHandled(true);
            } else
            if ("/mass_storage_logging".equals(target)) {
                try {
                    MassStorageLoggingStatus massStorageLogging = gson.fromJson(request.getReader(), MassStorageLoggingStatus.class);
                    // "started" enables logging at once and "stopped" disables it 2 seconds later
                    // on the executor. A missing or unrecognised status leaves the field null and
                    // gets 400.
                    if (massStorageLogging.status == MassStorageLoggingStatus.LoggingStatus.started) {
                        dockController.setMassStorageLogging(true);
                        response.setStatus(HttpServletResponse.SC_OK);
                    } else if (massStorageLogging.status == MassStorageLoggingStatus.LoggingStatus.stopped) {
                        executor.schedule(new Runnable() {
                            public void run() {
                                dockController.setMassStorageLogging(false);
                            }
                        }, 2, TimeUnit.SECONDS);
                        response.setStatus(HttpServletResponse.SC_OK);
                    } else {
                        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    }
                } catch (JsonSyntaxException | JsonIOException | IOException e) {
                    // Malformed JSON or a failed read is answered as a bad request rather than a
                    // server error.
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                }
                baseRequest.setHandled(true);
            } else if ("/devagent/open".equals(target)) {
                // The null check is needed because dockController may be null in device mode; a
                // controller that is not yet configured gets 403.
                if (dockController == null || !dockController.isConfigured()) {
                    response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                    baseRequest.setHandled(true);
                    return;
                }

                // Stays false through parsing and device lookup, so failures there give 400. Once
                // it is set, a failure while building or writing the reply gives 500.
                boolean requestOk = false;
                try {
                    final DevagentOpenRequestAdto openReq = gson.fromJson(request.getReader(),
                            DevagentOpenRequestAdto.class);
                    final String did = openReq.did;
                    final PssDevice device = deviceManager.findPssDevice(did);
                    if (device == null) {
                        // An unknown did becomes an IOException so it takes the same 400 path as a
                        // malformed request.
                        throw new IOException("devagent open request for unknown did: " + did);
                    }

                    requestOk = true;
                    response.setStatus(HttpServletResponse.SC_OK);
                    response.setHeader("Content-Type", "application/json");
                    // try-with-resources closes the writer, and with it the response output
                    // stream, once the JSON is written.
                    try (OutputStreamWriter rspWriter = new OutputStreamWriter(response.getOutputStream(),
                            StandardCharsets.UTF_8)) {
                        final AgentConfiguration agentConfiguration = dockController.getConfig()
                                .getAgentConfiguration();
                        // The reply points the device at the proxy on this host's interface
                        // address facing it and at the proxy port. It also carries the agent API
                        // host, port, SSL flag and credentials from the stored agent
                        // configuration.
                        final DevagentOpenResponseAdto openRsp = new DevagentOpenResponseAdto();

                        // Add the agent server connection details.
                        openRsp.connectHost = device.getInterfaceIp4Address().getHostAddress();
                        openRsp.connectPort = dockController.getDevagentProxyServerPort();
                        openRsp.serverHost = agentConfiguration.getApiHost();
                        openRsp.serverPort = agentConfiguration.getApiPortNumber();
                        openRsp.ssl = agentConfiguration.getApiSsl();
                        openRsp.apiKey = agentConfiguration.getApiKey();
                        openRsp.apiSecret = agentConfiguration.getApiSecret();

                        // add the dock controller details to the response
                        openRsp.dockController = DockControllerLocationAdto.create(dockController);

                        // Add additional fields to enable the proxy server.
                        openRsp.permissiveProxy = true;

                        // Write the response out to the device's agent.
                        gson.toJson(openRsp, DevagentOpenResponseAdto.class, rspWriter);
                    }
                } catch (JsonSyntaxException | JsonIOException | IOException e) {
                    LOG.error(e);
                    response.setStatus(
                            requestOk ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR : HttpServletResponse.SC_BAD_REQUEST);
                }
                baseRequest.setHandled(true);
            }
        }

        private void handlePut(String target, Request baseRequest, HttpServletRequest request,
                HttpServletResponse response) {
            // The body is a JSON array of devices, and the parsed list goes straight to the device
            // manager.
            if ("/update".equals(target)) {
                try {
                    deviceManager
                    .updatePssDevices(
                            gson.<List<PssDevice>> fromJson(request.getReader(), new TypeToken<List<PssDevice>>() {
                            }.getType()));
                    response.setStatus(HttpServletResponse.SC_OK);
                } catch (IOException e) {
                    // A failure to read the body gives 400; the request is still marked handled.
                    LOG.error(e);
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                }
                baseRequest.setHandled(true);
            }
        }

        private void handleGet(String target, Request baseRequest, HttpServletRequest request,
                HttpServletResponse response) {
            if (StringUtil.areEqual(STARTUP_LOG_URL, target)) {
                // Answers 204 No Content when there is no provider or it reports no bytes
                // available.
                if (startupLogProvider == null || !startupLogProvider.bytesAvailable()) {
                    response.setStatus(HttpServletResponse.SC_NO_CONTENT);
                    baseRequest.setHandled(true);
                    return;
                }

                // Try and write out the startup log if we have it.
                try (OutputStream os = response.getOutputStream()) {
                    os.write(startupLogProvider.getBytes());
                    response.setStatus(HttpServletResponse.SC_OK);
                } catch (IOException e) {
                    // A write failure is only logged; the request is still marked handled below.
                    LOG.error(e);
                }
                baseRequest.setHandled(true);
            } else if (StringUtil.areEqual(NETINFO_LOG_URL, target)) {
                try {
                    ProcessBuilder builder = new ProcessBuilder();
                    builder.command(PSS_NETINFO_CMD);
                    // Merges the script's stderr into stdout so both appear in the response.
                    builder.redirectErrorStream(true);
                    Process process = builder.start();
                    int total = 0;
                    int count;
                    byte[] buffer = new byte[4096];
                    try (OutputStream os = response.getOutputStream();
                            InputStream is = process.getInputStream()) {
                        // Copies the script output but stops after 4096 bytes in total. Example:
                        // reads of 3000 and then 3000 bytes give a total of 6000, so the second
                        // write is trimmed to 3000 - (6000 - 4096) = 1096 bytes. The total then
                        // reaches 4096, the loop ends, and any further output is left unread.
                        while (total < buffer.length && (count = is.read(buffer)) != -1) {
                            total += count;
                            if (total > buffer.length) {
                                count -= total - buffer.length;
                            }
                            os.write(buffer, 0, count);
                        }
                        response.setStatus(HttpServletResponse.SC_OK);
                    }
                } catch (IOException e) {
                    LOG.error("Error getting netinfo", e);
                }
                baseRequest.setHandled(true);
            }
        }

        @Override
        public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
                throws IOException, ServletException {
            // Logs the host part of the request URL together with the method, target and protocol
            // of every request.
            LOG.debug(new URL(request.getRequestURL().toString()).getHost() + ": " + request.getMethod() + " " + target
                    + " " + request.getProtocol());
            // Methods other than PUT, POST and GET are left unhandled for the next handler in the
            // list.
            if ("PUT".equals(request.getMethod())) {
                handlePut(target, baseRequest, request, response);
            } else if ("POST".equals(request.getMethod())) {
                handlePost(target, baseRequest, request, response);
            } else if ("GET".equals(request.getMethod())) {
                handleGet(target, baseRequest, request, response);
            }
        }
    }

    private Handler createDockControllerHandler() {
        return new DockControllerHandler();
    }

    private Handler createDeviceHandler(DeviceManager deviceManager, ScheduledExecutorService executor) {
        ServletContextHandler servletHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        servletHandler.setContextPath("/");
        servletHandler.addServlet(new ServletHolder(new DeviceWebSocketServlet(deviceManager, executor)),
                DEVICE_WEBSOCKET_URL);
        return servletHandler;
    }

    public DockControllerHttpServer(IntelligentChargerBase dockController, DeviceManager deviceManager,
            ByteArrayProvider startupLogProvider, ScheduledExecutorService executor, int port) {
        this.dockController = dockController;
        this.deviceManager = deviceManager;
        this.executor = executor;
        this.startupLogProvider = startupLogProvider;

        // deviceMode is derived once here and then read by both the connector setup and the
        // request handler.
        deviceMode = dockController == null || dockController.disableConfiguration();

        HttpUtil.initJetty();
        QueuedThreadPool threadPool = new QueuedThreadPool();
        threadPool.setDaemon(true);
        threadPool.setName(getClass().getSimpleName());
        // All work shares at most five pool threads, and being daemon threads they do not keep the
        // JVM alive.
        threadPool.setMaxThreads(5);
        server = new Server(threadPool);
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(deviceMode ? "::" : "0.0.0.0");
        connector.setPort(port);
        Connector[] connectors = { connector };
        server.setConnectors(connectors);

        // Order matters here. HandlerList tries handlers in turn until one marks the request
        // handled, so the dock controller handler always sees a request before the WebSocket
        // context does.
        HandlerList handlers = new HandlerList();
        handlers.addHandler(createDockControllerHandler());
        if (deviceMode) {
            handlers.addHandler(createDeviceHandler(deviceManager, executor));
        }
        server.setHandler(handlers);

        // Created in the constructor, before start can be called, so it is ready before any
        // request arrives.
        gson = new GsonBuilder().registerTypeAdapter(PssDevice.class, new PssDevice.Adapter()).create();
    }

    public void start() throws Exception {
        server.start();
    }

    public void stop() throws Exception {
        server.stop();
    }
}
