/*
 * Base type for platform change requests. Each subclass reports the capabilities it needs and
 * applies itself by calling the visitor overload for its own type.
 */
package com.albenex.pss.platform.changes;

import com.albenex.pss.platform.PlatformCapability;
import com.albenex.pss.platform.PlatformChangeException;
import com.albenex.pss.platform.PlatformChangeVisitor;

import java.util.Set;

/**
 * Change to apply to the platform
 */
public abstract class PlatformChange {
    public String desc;
    /**
     * Boxed, so a deserialised change may carry null here rather than false.
     */
    public Boolean okayToSkipIfUnrecognised;
    
    protected PlatformChange(String desc, boolean okayToSkipIfUnrecognised) {
        this.desc = desc;
        this.okayToSkipIfUnrecognised = okayToSkipIfUnrecognised;
    }
    
    /** Constructor for deserialisation */
    protected PlatformChange() {
        // Ok
    }
    
    public abstract Set<PlatformCapability> getRequiredCapabilities();
    public abstract void apply(PlatformChangeVisitor visitor) throws PlatformChangeException;
}
