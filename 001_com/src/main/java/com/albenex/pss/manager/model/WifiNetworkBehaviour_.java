/*
 * JPA static metamodel for WifiNetworkBehaviour, with attribute fields that the persistence
 * provider fills in for type-safe criteria queries. It covers streamingEnabled, uploadEnabled and
 * dockingAllowed, with string constants for their names.
 */
package com.albenex.pss.manager.model;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(WifiNetworkBehaviour.class)
public abstract class WifiNetworkBehaviour_
{
    public static volatile SingularAttribute<WifiNetworkBehaviour, Boolean> uploadEnabled;
    public static volatile SingularAttribute<WifiNetworkBehaviour, Boolean> dockingAllowed;
    public static volatile EmbeddableType<WifiNetworkBehaviour>             class_;
    public static volatile SingularAttribute<WifiNetworkBehaviour, Boolean> streamingEnabled;
    /**
     * These strings must match the property names in WifiNetworkBehaviour, or queries built from
     * them fail.
     */
    public static final String UPLOAD_ENABLED    = "uploadEnabled";
    public static final String DOCKING_ALLOWED   = "dockingAllowed";
    public static final String STREAMING_ENABLED = "streamingEnabled";
}
