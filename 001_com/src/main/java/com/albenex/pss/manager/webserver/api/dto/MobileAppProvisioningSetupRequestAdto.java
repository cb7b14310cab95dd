/*
 * Request body naming the operator, the mobile app type and the authentication mode for
 * provisioning a mobile app; it has no logic.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.deviceprofile.MobileAppAuthMode;
import com.albenex.pss.manager.model.deviceprofile.MobileAppType;

public class MobileAppProvisioningSetupRequestAdto {
  public UserNameAdto operator;
  public MobileAppType mobileAppType;
  public MobileAppAuthMode authMode;
}
