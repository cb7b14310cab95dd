package com.albenex.pss.manager.logic.grid.dto;

/**
 * Distributed Message sent to Core introducing a new Boundary Service node
 */
public class BoundaryHelloMsg extends WorkerHelloMsg {
    /** true if Boundary Service is running on the same host as the Core. */
    public boolean localService;

    /**
     * No-arg constructor, kept for JSON decoding.
     */
    public BoundaryHelloMsg() {
    }

    @Override
    public String toString() {
        return "BoundaryHelloMsg ["
                + "version=" + version
                + ", workerId=" + workerId
                + ", hostname=" + hostname
                + ", existingBehaviour=" + existingBehaviour
                + ", coreCount=" + coreCount
                + ", coreWsAddress=" + coreWsAddress
                + ", local=" + localService
                + "]";
    }
}
