/*
 * Embeds a Wi-Fi network together with its behaviour switches as one JPA value, using property
 * access. The network's signal threshold fields are mapped to renamed signal_threshold_* columns,
 * and both parts are marked @NotNull for validation.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.audit.AuditIdentifier;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.AttributeOverride;
import jakarta.persistence.AttributeOverrides;
import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Embedded;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

@Embeddable
@Access(AccessType.PROPERTY)
public class WifiNetworkWithBehaviour implements Serializable
{
    private static final long serialVersionUID = 2964544897546088496L;
    @AuditIdentifier(innerId = true)
    private WifiNetwork          network;
    private WifiNetworkBehaviour behaviour;

    /**
     * No-argument constructor for JPA; it leaves both parts null until they are set.
     */
    protected WifiNetworkWithBehaviour()
    {
    }

    public WifiNetworkWithBehaviour(WifiNetwork network, WifiNetworkBehaviour behaviour)
    {
        this.network = network;
        this.behaviour = behaviour;
    }

    /**
     * The overrides rename the signal threshold columns so they do not clash within the owning
     * table. The names after "signalThreshold." must match SignalThreshold's attribute names, or
     * the override does not apply.
     */
    @NotNull
    @Embedded
    @AttributeOverrides({
                            @AttributeOverride(name = "signalThreshold.enabled",
                                               column = @Column(name = "signal_threshold_enabled", nullable = false)),
                            @AttributeOverride(name = "signalThreshold.signal_percent",
                                               column = @Column(name = "signal_threshold_percent", nullable = false)),
                            @AttributeOverride(name = "signalThreshold.time_s",
                                               column = @Column(name = "signal_threshold_time_s", nullable = false))
                        })
    public WifiNetwork getNetwork()
    {
        return network;
    }

    public void setNetwork(WifiNetwork network)
    {
        this.network = network;
    }

    @NotNull
    @Embedded
    public WifiNetworkBehaviour getBehaviour()
    {
        return behaviour;
    }

    public void setBehaviour(WifiNetworkBehaviour behaviour)
    {
        this.behaviour = behaviour;
    }
}
