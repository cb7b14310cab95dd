/*
 * Lazily builds one Jetty WebSocketClient shared by every proxied WebSocket connection. The
 * accessor is synchronized, so concurrent first calls create only one client. Its settings come
 * from the config passed on that first call, and configs given on later calls are ignored. The
 * client is not started here; its first user starts it.
 */
package com.albenex.fips.websocket;

import com.albenex.fips.config.ServerStartupConfig;

import java.time.Duration;

import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingletonClient {
    private static final Logger LOG = LoggerFactory.getLogger(SingletonClient.class);

    private static WebSocketClient _client;

    public static synchronized WebSocketClient instance(ServerStartupConfig startupConfig) {
        if (_client == null) {
            _client = new WebSocketClient();
            _client.setMaxTextMessageSize(startupConfig.getMaxWsTextMessageSize());
            _client.setMaxBinaryMessageSize(startupConfig.getMaxWsBinaryMessageSize());
            _client.setIdleTimeout(Duration.ofMillis(startupConfig.getWsIdleTimeout()));
            // One start/stop timeout bounds both connecting to the target and stopping the client.
            _client.setConnectTimeout(startupConfig.getWsStartStopTimeout());
            _client.setStopTimeout(startupConfig.getWsStartStopTimeout());

            LOG.info(
                    String.format("Singleton WebSocketClient created with:" +
                                    "\nIdle timeout=%s ms" +
                                    "\nConnect timeout=%s ms" +
                                    "\nStop timeout=%s ms" +
                                    "\nMax text messages size=%s" +
                                    "\nMax binary message size=%s",
                            _client.getIdleTimeout().toMillis(),
                            _client.getConnectTimeout(),
                            _client.getStopTimeout(),
                            _client.getMaxTextMessageSize(),
                            _client.getMaxBinaryMessageSize()));

            //Stop the client on JVM shutdown, only once it has been created
            _client.setStopAtShutdown(true);
        }

        return _client;
    }
}
