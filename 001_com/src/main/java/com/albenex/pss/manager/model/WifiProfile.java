/*
 * A persisted WiFi profile: a named entity holding an ordered list of networks with their
 * behaviour, a separate behaviour and list position for the user's own network, streaming,
 * download and LTE flags, and free setting-override text. Deletion is soft: a timestamp is set
 * instead of the row going away, and isDeleted reads that timestamp. The uuid column is non-null,
 * and besides setUuid only incrementGlobalVersion fills it, giving a random UUID on its first
 * call. Several flags shown as getters marked @Transient are derived from the stored state and are
 * not columns.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.hibernate.UuidUserType;
import com.albenex.pss.manager.logic.audit.AuditField;
import com.albenex.pss.manager.logic.audit.AuditIdentifier;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.AttributeOverrides;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

@Entity
public class WifiProfile extends SerializableHibernateEntity
{
    private static final long serialVersionUID = 1L;
    /**
     * Marks the name for the audit code; the getter stores it as a non-null CLOB.
     */
    @AuditIdentifier
    private String name;
    private UUID uuid;
    /**
     * Stays null while the profile is live, and any non-null time means the profile counts as
     * deleted.
     */
    private Date deletionTimeStamp;
    private List<WifiNetworkWithBehaviour> networks;
    /**
     * Null means the user's own SSIDs are not used, and any value, including 0, turns them on.
     */
    private Integer userNetworkPosition;
    private boolean enableLiveStreaming;
    private boolean enableWifiDownload;
    private boolean streamingServerEnabled;
    /**
     * Built here because its getter is a non-null embedded value, so a new profile already has a
     * behaviour to persist.
     */
    private WifiNetworkBehaviour userNetworkBehaviour = new WifiNetworkBehaviour();
    /**
     * The constructor sets this to an empty string rather than null because the getter maps it as
     * a non-null CLOB.
     */
    private String settingOverrides;
    private boolean lteEnabled;

    /**
     * Incremented by incrementGlobalVersion.
     */
    @AuditField(ignore = true)
    private int globalVersion;

    /**
     * Default constructor. JavaBean conventions require a no-arg constructor.
     */
    public WifiProfile()
    {
        // With these defaults the streaming server is on, while live streaming, WiFi download and
        // LTE are off, there are no networks, and user SSIDs are unused.
        name = "";
        networks = new ArrayList<>();
        userNetworkPosition = null;
        settingOverrides = "";
        streamingServerEnabled = true;
        lteEnabled = false;
    }
    /**
     * Returns a profile with only the constructor defaults, the same as createDefault and
     * createDisable.
     */
    public static WifiProfile createDisabled()
    {
        return new WifiProfile();
    }
    @NotNull
    @JdbcTypeCode( Types.CLOB )
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }


    public Date getDeletionTimeStamp()
    {
        return deletionTimeStamp;
    }

    public void setDeletionTimeStamp(Date deletionTimeStamp)
    {
        this.deletionTimeStamp = deletionTimeStamp;
    }

    /**
     * Elements are stored in the wifi_profile_network table, keyed by wifi_profile_id, and the idx
     * column keeps the list order across loads.
     */
    @ElementCollection
    @JoinTable(name = "wifi_profile_network", joinColumns = @JoinColumn(name = "wifi_profile_id", nullable = false))
    @OrderColumn(name = "idx", nullable = false)
    public List<WifiNetworkWithBehaviour> getNetworks()
    {
        return networks;
    }

    public void setNetworks(List<WifiNetworkWithBehaviour> networks)
    {
        this.networks = networks;

    }

    /**
     * Clears and refills the current list instead of swapping the reference, so the list instance
     * already held by this entity stays the one in use.
     */
    public void replaceNetworks(List<WifiNetworkWithBehaviour> networks)
    {
        this.networks.clear();
        this.networks.addAll(networks);
    }

    public Integer getUserNetworkPosition()
    {
        return userNetworkPosition;
    }

    public void setUserNetworkPosition(Integer userNetworkPosition)
    {
        this.userNetworkPosition = userNetworkPosition;
    }

    public boolean getEnableLiveStreaming()
    {
        return enableLiveStreaming;
    }

    public void setEnableLiveStreaming(boolean enableLiveStreaming)
    {
        this.enableLiveStreaming = enableLiveStreaming;
    }

    @NotNull
    public boolean getEnableWifiDownload()
    {
        return enableWifiDownload;
    }

    public void setEnableWifiDownload(boolean enableWifiDownload)
    {
        this.enableWifiDownload = enableWifiDownload;
    }

    /**
     * Stored through the custom UuidUserType in a non-null column, so it must be set before the
     * row is written.
     */
    @Type(UuidUserType.class)
    @Column(nullable = false)
    public UUID getUuid()
    {
        return uuid;
    }

    public void setUuid(UUID uuid)
    {
        this.uuid = uuid;
    }

    /**
     * Gets the global version of this profile.
     *
     * @return the global version of this profile
     */
    public int getGlobalVersion()
    {
        return globalVersion;
    }

    public void setGlobalVersion(int globalVersion)
    {
        this.globalVersion = globalVersion;
    }

    /**
     * Checks if this profile has been deleted.
     *
     * @return true if profile has been deleted
     */
    @Transient
    public boolean isDeleted()
    {
        return deletionTimeStamp != null;
    }

    /**
     * Gives the same result as the constructor, with no extra settings applied.
     */
    public static WifiProfile createDefault()
    {
        return new WifiProfile();
    }

    public static WifiProfile createDisable()
    {
        return new WifiProfile();
    }

    @JdbcTypeCode( Types.CLOB )
    @NotNull
    public String getSettingOverrides()
    {
        return settingOverrides;
    }

    public void setSettingOverrides(String settingOverrides)
    {
        this.settingOverrides = settingOverrides;
    }

    public boolean getStreamingServerEnabled()
    {
        return streamingServerEnabled;
    }

    public void setStreamingServerEnabled(boolean streamingServerEnabled)
    {
        this.streamingServerEnabled = streamingServerEnabled;
    }

    @Override
    public String toString()
    {
        return name;
    }

    /**
     * For a new profile with no UUID and version 0, the first call sets a random UUID and makes
     * the version 1, and a second call keeps that UUID and makes it 2.
     */
    public void incrementGlobalVersion()
    {
        if(uuid == null){
            uuid = UUID.randomUUID();
        }
        ++globalVersion;
    }

    /**
     * Gives each flag of the user's network behaviour its own non-null column with a user_network_
     * prefix.
     */
    @Embedded
    @NotNull
    @AttributeOverrides({
        @AttributeOverride(name = "dockingAllowed", column = @Column(name = "user_network_docking_allowed", nullable = false)),
        @AttributeOverride(name = "uploadEnabled", column = @Column(name = "user_network_upload_enabled", nullable = false)),
        @AttributeOverride(name = "streamingEnabled", column = @Column(name = "user_network_streaming_enabled", nullable = false)),
        @AttributeOverride(name = "pss4StreamingEnabled", column = @Column(name = "user_network_pss4_streaming_enabled", nullable = false)),
        @AttributeOverride(name = "pss4DockingAllowed", column = @Column(name = "user_network_pss4_docking_allowed", nullable = false)),
        @AttributeOverride(name = "pss4UploadEnabled", column = @Column(name = "user_network_pss4_upload_enabled", nullable = false))
    })
    public WifiNetworkBehaviour getUserNetworkBehaviour()
    {
        return userNetworkBehaviour;
    }

    public void setUserNetworkBehaviour(WifiNetworkBehaviour userNetworkBehaviour)
    {
        this.userNetworkBehaviour = userNetworkBehaviour;
    }

    /**
     * True as soon as any position is set, so position 0 counts as using user SSIDs.
     */
    @Transient
    public boolean getUsesUserSsids()
    {
        return userNetworkPosition != null;
    }

    /**
     * True only when the list exists and holds at least one network, and a null list gives false.
     */
    @Transient
    public boolean getUsesIpConfig()
    {
        return networks != null && !networks.isEmpty();
    }

    public boolean isLteEnabled()
    {
        return lteEnabled;
    }

    public void setLteEnabled(boolean enabled)
    {
        lteEnabled = enabled;
    }

    /**
     * Uses the same test for at least one network as getUsesIpConfig, but reads the list without a
     * null check.
     */
    @Transient
    public boolean isSuitableForEsimProvisioning()
    {
        return !networks.isEmpty();
    }

}
