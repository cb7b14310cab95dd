package com.albenex.pss.manager.logic.ccvault;

import com.albenex.pss.manager.logic.ccvault.service.AuditService;
import com.albenex.pss.manager.logic.ccvault.service.CommandCentralService;
import com.albenex.pss.manager.logic.ccvault.service.TokenService;
import com.albenex.pss.manager.logic.ccvault.service.UploadService;
import com.albenex.pss.manager.util.NotImplementedException;

/**
 * ServiceManager has the responsibility for managing all the PSGW microservices.
 */
public interface ServiceManager
{
    /**
     * Release microservice resources.
     */
    public void shutdown();

    /**
     * Accessor for the token service.
     * 
     * @return token service.
     * @throws Exception if unable to create service.
     */
    public TokenService tokenService()
        throws Exception;

    /**
     * Accessor for the audit service; unsupported unless overridden.
     * 
     * @return audit service.
     */
    public default AuditService auditService()
    {
        // Every call fails unless an implementation overrides it.
        throw new NotImplementedException();
    }

    /**
     * Accessor for the command and control service.
     * 
     * @return command control service.
     */
    public CommandCentralService commandCentralService();

    /**
     * Accessor for the specific version command and control service.
     * 
     * @param requestedVersion to create.
     * @return command control service.
     */
    public CommandCentralService commandCentralService(final int requestedVersion);

    /**
     * Accessor for the upload service.
     * 
     * @return upload service.
     */
    public UploadService uploadService();
}
