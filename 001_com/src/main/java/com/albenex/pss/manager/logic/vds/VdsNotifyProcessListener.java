package com.albenex.pss.manager.logic.vds;

/**
 * Receives events from VdsNotifyProcess, always on its notify thread.
 */
public interface VdsNotifyProcessListener {
    // Some change has happened which is about to be replicated to the Vault
    void replicationWillHappenSoon();
}
