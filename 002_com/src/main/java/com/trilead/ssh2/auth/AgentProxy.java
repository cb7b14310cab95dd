/*
 * Gives a collection of agent identities.
 */
package com.trilead.ssh2.auth;

import java.util.Collection;

public interface AgentProxy {

    Collection<AgentIdentity> getIdentities();

}
