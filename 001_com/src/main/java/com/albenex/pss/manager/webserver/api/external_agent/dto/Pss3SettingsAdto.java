/*
 * Groups AV settings and device UI timeouts into the settings payload for Pss3 devices.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.uifsm.DeviceUiTimeouts;

public class Pss3SettingsAdto {

  public Pss3AvSettingsAdto av;
  public DeviceUiTimeouts ui;

}
