/*
 * Location snapshot naming a dock controller by its did, serial number and short id.
 */
package com.albenex.pss.discovery.external_agent.dto;

import com.albenex.pss.discovery.IntelligentChargerBase;

public class DockControllerLocationAdto {

  public String did;
  public String serial;
  public String shortId;

  /**
   * Reads each getter once at call time, so later changes to dc do not show in the snapshot; a
   * null dc throws on the first getter.
   */
  public static DockControllerLocationAdto create(IntelligentChargerBase dc) {
    DockControllerLocationAdto loc = new DockControllerLocationAdto();
    loc.did = dc.getDid();
    loc.serial = dc.getSerialNumber();
    loc.shortId = dc.getShortId();
    return loc;
  }

}
