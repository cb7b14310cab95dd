package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.model.vds.VdsMessage;
import com.albenex.pss.manager.webserver.data.ExportRequest;

/**
 * Unit of work exchanged between CVM and DOCK.
 * 
 * To minimise incompatibilities in the structure of these jobs between CVM/DOCK
 * we avoid complex types, using Enums/Strings/ints and the parameter
 * methods of {@link VdsMessage}.
 */
public class VdsClientEvent extends VdsMessage
{
    /** @see #getPrePackObjectParam(String, Class) */
    public static final String EXPORT_REQUEST = "EXPORT_REQUEST";

    /** @see #getObjectParam(String, Class) */
    public static final String DELETION_REQUEST = "DELETION_REQUEST";

    /**
     * Constants are exchanged between CVM and DOCK, so renaming or removing one breaks the other
     * side; append new values at the end.
     */
    public enum VdsClientTaskType
    {
        CLOSE,
        SERVER_SESSION_CLOSING, // HTTP server session closing
        EXPORT,
        RETRY_EXPORT,
        EXPORT_JOB_DELETED,
        IMPORT_CONFIGURATION_METADATA,
        CHANGE_REQUEST,
        PROXY_HTTP,
        SETUP_WEB_SESSION,
        DELETE_FOOTAGE,
        UPDATE_SITE_DEVICE,
        UPDATE_SITE_DOCK_CONTROLLER,
        UPDATE_SITE_ESTATE_REPLICATION,
        UPDATE_SITE_INCIDENT,
        ENABLE_SITE_DEVICE_ASSIGNMENT,
        METADATA_AND_FOOTAGE_REPLICATION_IDLE, 
        AUTHENTICATION_REQUEST,
        METADATA_EXPORT_COMPLETE,
    };

    /** ID of the site that generated this request */
    private String siteIdentifier;

    /** ID used between CVM/DOCK to coordinate */
    private long id;
    
    /** CVM type of things we need to do */
    private VdsClientTaskType type;
    
    /** Expected response class - not serialised */
    private transient Class<? extends VdsClientEventResponse> responseClass;
    
    /** Result when complete */
    private VdsClientEventResponse result;

    /** Action run on completion - not serialised */  
    private transient VdsClientActionable completionAction; 
    
    /** Only for de-serialisation */
    protected VdsClientEvent()
    {
    }
    
    /**
     * Superclass constructor.
     * 
     * @param type Task type
     */
    protected VdsClientEvent(VdsSiteController site, VdsClientTaskType type, Class<? extends VdsClientEventResponse> responseClass)
    {
        this(site, type, responseClass, null);
    }
    
    /**
     * @param completionAction Optionally run this action on completion. Call complete/getResult to extract any results.
     */
    public VdsClientEvent(VdsSiteController site, VdsClientTaskType type, Class<? extends VdsClientEventResponse> responseClass, VdsClientActionable completionAction)
    {
        // A null site gives a null site identifier rather than failing.
        this.siteIdentifier = site == null ? null : site.getIdentifier();
        this.type = type;  
        // The id is a random non-negative value below Integer.MAX_VALUE; it is not guaranteed
        // unique, and setId can replace it.
        this.id = (long) (Math.random() * Integer.MAX_VALUE);
        this.responseClass = responseClass;
        this.completionAction = completionAction;
    }
    
    void setId(long id)
    {
        this.id = id;
    }
    
    void setType(VdsClientTaskType type)
    {
        this.type = type;
    }
    
    /**
     * Callback for completion.  Stores the result and runs the
     * completion action, if any.
     */
    public void complete(VdsClientEventResponse result)
    {
        // The result is stored before the completion action runs so the action can read it through
        // getResult.
        this.result = result;
        if (completionAction != null)
        {
            completionAction.action(this);
        }
    }
    
    public long getId()
    {
        return id;
    }
    
    public VdsClientTaskType getType()
    {
        return type;
    }

    public boolean hasResult()
    {
        return result != null;
    }
    
    public VdsClientEventResponse getResult()
    {
        return result;
    }

    public Class<? extends VdsClientEventResponse> getResponseClass()
    {
        return responseClass;
    }

    /**
     * Normally set for you, but you can override.
     */
    public void setResponseClass(Class<? extends VdsClientEventResponse> responseClass)
    {
        this.responseClass = responseClass;
    }
    
    @Override
    public String toString()
    {
        return String.format("VdsSiteJob[%s/%s/%s/status=%s]",
            siteIdentifier,
            type,
            id,
            hasResult());
    }

    /**
     * Create a request to delete a group of footage files from CVM's device card.
     */
    public static VdsClientEvent requestDeletion(VdsSiteController site, VdsFootageDeletionController.VdsFootageDeletionRequest deletionRequest)
    {
        // Deletion reuses the export result class as its expected response type.
        VdsClientEvent request = new VdsClientEvent(site, VdsClientTaskType.DELETE_FOOTAGE, VdsClientJobExportResult.class);
        request.setObjectParam(DELETION_REQUEST, deletionRequest);
        return request;
    }

    /**
     * Create an export job request for the site.  
     * @param exportRequest to get export out of CVM
     * @return the request
     */
    public static VdsClientEvent requestExport(VdsSiteController site, ExportRequest exportRequest)
    {
        VdsClientEvent request = new VdsClientEvent(site, VdsClientTaskType.EXPORT, VdsClientJobExportResult.class);
        request.setObjectParam(EXPORT_REQUEST, exportRequest);
        return request;
    }
    
    public int getMinSiteTransportVersion()
    {
        // Tells which transport version the site must support to handle this event; the minimum is
        // 1.
        switch (type)
        {
            case EXPORT:
                ExportRequest request = getPrePackObjectParam(EXPORT_REQUEST, ExportRequest.class);
                if (request != null)
                {
                    // The switch has only a default branch, so every export profile type returns
                    // 3; add cases here for types needing another version.
                    switch (request.getExportProfileType())
                    {
                        default:
                            // every export profile type needs version 3
                            return 3;
                    }
                }
                // An export with no request parameter falls through to version 1.
                break;
                
            default:
                // nothing requiring newer mapping
                break;
        }
        
        return 1;
    }
    
    public String getSiteIdentifier()
    {
        return siteIdentifier;
    }

}
