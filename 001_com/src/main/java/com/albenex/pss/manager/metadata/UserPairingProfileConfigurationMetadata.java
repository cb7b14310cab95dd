package com.albenex.pss.manager.metadata;

import java.util.List;

/**
 * The state of user pairing profile configuration as exported into JSON metadata file for transmission between servers.
 */
public class UserPairingProfileConfigurationMetadata
{

    /**
     * The sender's pairing profiles, one entry each.
     */
    private List<UserPairingProfileMetadata> pairingProfiles;
    /**
     * Null when this message does not complete a replication step.
     */
    private Long completesReplicationToVersion;

    protected UserPairingProfileConfigurationMetadata()
    {

    }

    public UserPairingProfileConfigurationMetadata(List<UserPairingProfileMetadata> pairingProfiles,
            Long completesReplicationToVersion)
    {
        this.pairingProfiles = pairingProfiles;
        this.completesReplicationToVersion = completesReplicationToVersion;
    }

    public List<UserPairingProfileMetadata> getPairingProfiles()
    {
        return pairingProfiles;
    }

    /**
     * For a replication from an alpha to a beta server, this indicates that the configuration following the
     * {@code getConfigVersion()} value up to and including the value returned by this method has been provided via this
     * message.
     * 
     * @return the server config version this config completes replication to, for a replication from an alpha to a beta
     *         server.
     */
    public Long getCompletesReplicationToVersion()
    {
        // Null means no completion point is claimed.
        return completesReplicationToVersion;
    }

}
