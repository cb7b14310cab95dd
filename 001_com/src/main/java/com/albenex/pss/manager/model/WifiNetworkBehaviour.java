/*
 * Holds per-network behaviour switches for streaming, upload and docking, with a second set of the
 * same three for pss4. JPA embeds it in the owning row through property access, so it is read and
 * written through the getters and setters, and every flag is a non-null column.
 */
package com.albenex.pss.manager.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

@Embeddable
@Access(AccessType.PROPERTY)
public class WifiNetworkBehaviour implements Serializable
{
    private static final long serialVersionUID = 7162078026411111522L;
    private boolean streamingEnabled;
    private boolean uploadEnabled;
    private boolean dockingAllowed;
    private boolean pss4StreamingEnabled;
    private boolean pss4DockingAllowed;
    private boolean pss4UploadEnabled;

    /**
     * Defaults: streaming on, docking allowed, upload off, and all three pss4 switches off, so the
     * pss4 set starts out disabled even where the plain switch is on.
     */
    public WifiNetworkBehaviour()
    {
        streamingEnabled = true;
        uploadEnabled    = false;
        dockingAllowed   = true;
        pss4StreamingEnabled = false;
        pss4DockingAllowed   = false;
        pss4UploadEnabled    = false;
    }

    @Column(nullable = false)
    public boolean isStreamingEnabled()
    {
        return streamingEnabled;
    }

    public void setStreamingEnabled(boolean streamingEnabled)
    {
        this.streamingEnabled = streamingEnabled;
    }

    @Column(nullable = false)
    public boolean isUploadEnabled()
    {
        return uploadEnabled;
    }

    public void setUploadEnabled(boolean uploadEnabled)
    {
        this.uploadEnabled = uploadEnabled;
    }

    @Column(nullable = false)
    public boolean isDockingAllowed()
    {
        return dockingAllowed;
    }

    public void setDockingAllowed(boolean dockingAllowed)
    {
        this.dockingAllowed = dockingAllowed;
    }

    /**
     * The three pss4 columns have their names given here; the other three columns take names
     * derived from their properties.
     */
    @Column(nullable = false, name = "pss4_streaming_enabled")
    public boolean isPss4StreamingEnabled()
    {
        return pss4StreamingEnabled;
    }

    public void setPss4StreamingEnabled(boolean pss4StreamingEnabled)
    {
        this.pss4StreamingEnabled = pss4StreamingEnabled;
    }

    @Column(nullable = false, name = "pss4_docking_allowed")
    public boolean isPss4DockingAllowed()
    {
        return pss4DockingAllowed;
    }

    public void setPss4DockingAllowed(boolean pss4DockingAllowed)
    {
        this.pss4DockingAllowed = pss4DockingAllowed;
    }

    @Column(nullable = false, name = "pss4_upload_enabled")
    public boolean isPss4UploadEnabled()
    {
        return pss4UploadEnabled;
    }

    public void setPss4UploadEnabled(boolean pss4UploadEnabled)
    {
        this.pss4UploadEnabled = pss4UploadEnabled;
    }
}
