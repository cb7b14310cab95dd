package com.albenex.pss.manager.metadata;

import java.util.List;

/**
 * The state of user configuration as exported into JSON metadata file for transmission between servers.
 */
public class UserConfigurationMetadata
{
    /**
     * Entries for deleted users carry only identity and state, no roles or password data.
     */
    private List<UserOrGroupMetadata> users;
    /**
     * Null when this message does not complete a replication step.
     */
    private Long completesReplicationToVersion;

    protected UserConfigurationMetadata()
    {

    }

    public UserConfigurationMetadata(List<UserOrGroupMetadata> users, Long completesReplicationToVersion)
    {
        this.users = users;
        this.completesReplicationToVersion = completesReplicationToVersion;
    }

    public List<UserOrGroupMetadata> getUsers()
    {
        return users;
    }

    /**
     * For a replication from an alpha to a beta server, this indicates that the configuration following the {@code getConfigVersion()} value
     * up to and including the value returned by this method has been provided via this message.
     *
     * @return the server config version this config completes replication to, for a replication from an alpha to a beta server.
     */
    public Long getCompletesReplicationToVersion()
    {
        // Null means no completion point is claimed.
        return completesReplicationToVersion;
    }

}
