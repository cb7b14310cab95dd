/*
 * Request body for a factory reset, carrying whether the eSIM is deleted.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

public class FactoryResetAdto
{
    @Schema(description = "Should the eSIM be deleted during factory reset", defaultValue = "false")
    public boolean eSimDeletion;
    
    public FactoryResetAdto(boolean eSimDeletion)
    {
        this.eSimDeletion = eSimDeletion;
    }
    
    /**
     * Leaves eSimDeletion false, matching the schema default.
     */
    protected FactoryResetAdto()
    {
    }
}
