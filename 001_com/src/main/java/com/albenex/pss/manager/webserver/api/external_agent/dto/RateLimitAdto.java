/*
 * Describes a rate limit as an enable flag plus a kilobit amount, built through the static
 * factories rather than public constructors.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * ADTO for transferring rate limit state
 */
public class RateLimitAdto {

    /**
     * Shared instance that every disable() call returns, with kilobits left null.
     */
    private static final RateLimitAdto DISABLE = new RateLimitAdto(false, null);

    public Long kilobits;

    public boolean enable;

    /**
     * Leaves enable false and kilobits null until the fields are set.
     */
    protected RateLimitAdto() {
    }

    private RateLimitAdto(boolean enable, Long kilobits) {
        this.enable = enable;
        this.kilobits = kilobits;
    }

    public static RateLimitAdto disable() {
        return DISABLE;
    }

    /**
     * Always sets enable true, e.g. kbit(512) gives kilobits 512.
     */
    public static RateLimitAdto kbit(long sz) {
        return new RateLimitAdto(true, sz);
    }

}
