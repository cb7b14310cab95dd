package com.albenex.pss.manager.logic.msiportal.service;

import com.albenex.pss.manager.logic.ccvault.OAuthAccessToken;
import com.albenex.pss.manager.model.MsiPortalSettings;
import com.albenex.pss.manager.model.msiportal.MsiPortalInfoAdto;
import com.albenex.pss.manager.model.msiportal.PendoConfigAdto;
import com.albenex.pss.manager.util.ResultHandler;

/**
 * Business logic for dealing with the MSI Portal service.
 */
public interface MsiPortalService {

    /**
     * Retrieves access token.
     */
    void getAccessToken(MsiPortalSettings cfg,
                        String secret,
                        ResultHandler<OAuthAccessToken> result);

    /**
     * Gets the portal info.
     */
    void getPortalInfo(MsiPortalSettings cfg,
                       OAuthAccessToken token,
                       ResultHandler<MsiPortalInfoAdto> result);

    /**
     * Gets the Pendo analytics config.
     */
    void getPendoConfig(MsiPortalSettings cfg,
                        OAuthAccessToken token,
                        ResultHandler<PendoConfigAdto> result);

}
