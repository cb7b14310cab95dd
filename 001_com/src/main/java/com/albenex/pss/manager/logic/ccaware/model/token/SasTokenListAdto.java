package com.albenex.pss.manager.logic.ccaware.model.token;

import java.util.List;

/**
 * Holds the list of SAS objects returned for a token request.
 */
public class SasTokenListAdto {
    /**
     * Tenant and the SAS objects granted for it; SasToken expects sasObjects to be non-empty.
     */
    public String tenantId;
    public List<SasObjectAdto> sasObjects;

}
