/*
 * Holds the connection details a device uses to reach an agent server: host, port, SSL flag, key,
 * secret and feed strategy. fromAdto builds an instance from the API transfer object and maps its
 * feed strategy option onto the local enum. Only the key and the secret can be changed after
 * construction.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.webserver.api.dto.AgentConfigurationAdto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

public class AgentConfiguration implements Serializable {

    private static final long serialVersionUID = 856576327587968817L;

    @Schema(description = "Hostname or IP of the agent server")
    String apiHost;
    @Schema(description = "Port of the agent server")
    Integer apiPort;
    @Schema(description = "True to use HTTPS when connecting to the agent server")
    Boolean apiSsl;
    @Schema(description = "The API key used to authenticate with the agent server")
    String apiKey;
    @Schema(description = "The API secret used to authenticate with the agent server")
    @JsonRedact
    String apiSecret;
    @Schema(description = "The feed strategy used by the device to receive data from the agent server")
    AgentFeedStrategy apiAgentFeedStrategy;

    public static enum AgentFeedStrategy {
        LONG_POLL, WEB_SOCKET
    }

    /**
     * No-argument constructor for instances whose fields are filled later, as by a deserializer.
     */
    protected AgentConfiguration() {

    }

    public AgentConfiguration(String apiHost, Integer apiPort, Boolean apiSsl, String apiKey, String apiSecret, AgentFeedStrategy apiAgentFeedStrategy) {
        this.apiHost = apiHost;
        this.apiPort = apiPort;
        this.apiSsl = apiSsl;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.apiAgentFeedStrategy = apiAgentFeedStrategy;
    }

    public String getApiHost() {
        return apiHost;
    }

    public Integer getApiPort() {
        return apiPort;
    }

    public Boolean getApiSsl() {
        return apiSsl;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public void setApiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
    }

    public AgentFeedStrategy getApiAgentFeedStrategy() {
        return apiAgentFeedStrategy;
    }

    public static AgentConfiguration fromAdto(AgentConfigurationAdto agent) {
        // Copies the host, port, SSL flag, key and secret unchanged, nulls included; only the feed
        // strategy is converted.
        return new AgentConfiguration(agent.apiHost, agent.apiPort, agent.apiSsl, agent.apiKey, agent.apiSecret, fromAgentFeedStrategyOption(agent.apiAgentFeedStrategy));
    }

    private static AgentFeedStrategy fromAgentFeedStrategyOption(AgentConfigurationAdto.AgentFeedStrategyOption option) {
        // Each known option maps to the enum constant of the same name, and any other option maps
        // to null. A null option makes the switch throw NullPointerException, so fromAdto needs a
        // non-null apiAgentFeedStrategy.
        return switch (option) {
            case LONG_POLL -> AgentFeedStrategy.LONG_POLL;
            case WEB_SOCKET -> AgentFeedStrategy.WEB_SOCKET;
            default -> null;
        };
    }

}
