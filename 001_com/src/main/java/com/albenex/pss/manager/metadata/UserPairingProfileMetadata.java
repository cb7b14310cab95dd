package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.UserPairingProfile;
import com.albenex.pss.manager.model.UserPairingType;

import java.time.Instant;

/**
 * Static description of a pairing profile from another device (e.g. Cloud).
 */
public class UserPairingProfileMetadata {

    private long centralId;
    private String username;
    private UserPairingType type;
    private String hostMacAddress;
    private String peripheralsConfigJson;
    private Instant editTimestamp;

    /**
     * No-argument constructor for frameworks that rebuild the object from serialized data; fields
     * stay null until filled.
     */
    protected UserPairingProfileMetadata(){}

    public UserPairingProfileMetadata(UserPairingProfile profile) {
        this.centralId = profile.getId();
        // Requires the profile to have a user; a profile with no user throws here.
        this.username = profile.getUser().getUsername();
        this.type = profile.getType();
        this.hostMacAddress = profile.getHostMacAddress();
        this.peripheralsConfigJson = profile.getPeripheralsConfigJson();
        this.editTimestamp = profile.getEditTimestamp();
    }

    /**
     * The ID of the {@link UserPairingProfile} on the central.
     */
    public long getCentralId() {
        return centralId;
    }

    /**
     * The name of this user.
     */
    public String getUsername() {
        return username;
    }

    public UserPairingType getType() {
        return type;
    }

    public String getHostMacAddress() {
        return hostMacAddress;
    }

    /**
     * A JSON string describing the peripheral configuration from the host device (e.g. audio profile).
     *
     */
    public String getPeripheralsConfigJson() {
        // A missing configuration reads as an empty JSON object, so callers can parse the result
        // without a null check.
        return peripheralsConfigJson == null ? "{}" : peripheralsConfigJson;
    }

    public Instant getEditTimestamp() {
        return editTimestamp;
    }
}
