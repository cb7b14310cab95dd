/*
 * JPA static metamodel for WifiNetworkWithBehaviour, which the persistence provider fills in at
 * startup. It exposes the network and behaviour attributes and their property names for criteria
 * queries.
 */
package com.albenex.pss.manager.model;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(WifiNetworkWithBehaviour.class)
public abstract class WifiNetworkWithBehaviour_
{
    public static volatile SingularAttribute<WifiNetworkWithBehaviour, WifiNetworkBehaviour> behaviour;
    public static volatile EmbeddableType<WifiNetworkWithBehaviour>                     class_;
    public static volatile SingularAttribute<WifiNetworkWithBehaviour, WifiNetwork>         network;
    public static final String BEHAVIOUR = "behaviour";
    public static final String NETWORK   = "network";
}
