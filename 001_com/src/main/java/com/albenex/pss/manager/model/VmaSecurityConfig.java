/*
 * Security settings for the VMA, stored as a JSON column through the nested user type. They hold
 * an enabled flag and separate server and client strictness modes, both defaulting to OPEN.
 * Equality, hashing and toString cover all three fields.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;

import java.io.Serializable;
import java.util.Objects;

public class VmaSecurityConfig implements Serializable {

    /**
     * Only passes the class to JsonUserType, which handles converting the object to and from its
     * column.
     */
    public static class VmaSecurityConfigUserType extends JsonUserType<VmaSecurityConfig> {
        public VmaSecurityConfigUserType() {
            super(VmaSecurityConfig.class);
        }
    }

    private static final long serialVersionUID = 7786960189051807880L;

    public enum VmaSecurityMode {
        OPEN,
        TRIAL,
        NORMAL,
        STRICT;
    }

    private static final VmaSecurityMode DEFAULT_STRICTNESS = VmaSecurityMode.OPEN;

    public boolean enabled;
    public VmaSecurityMode serverStrictness = DEFAULT_STRICTNESS;
    public VmaSecurityMode clientStrictness = DEFAULT_STRICTNESS;

    @Override
    public boolean equals(Object o) {
        // The pattern match accepts subclasses, and null falls through to false.
        if (o instanceof VmaSecurityConfig that) {
            return enabled == that.enabled && serverStrictness == that.serverStrictness && clientStrictness == that.clientStrictness;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, serverStrictness, clientStrictness);
    }

    @Override
    public String toString() {
        return "VmaSecurityConfig{" + "enabled=" + enabled + ", server strictness=" + serverStrictness + ", client strictness=" + clientStrictness
                + '}';
    }

    /**
     * Checks only the two modes and ignores enabled: for example, server OPEN with client TRIAL
     * gives true, while both OPEN gives false.
     */
    public boolean isShowVerificationStatus() {
        return serverStrictness != VmaSecurityConfig.VmaSecurityMode.OPEN || clientStrictness != VmaSecurityConfig.VmaSecurityMode.OPEN;
    }

}
