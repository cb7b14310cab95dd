/*
 * Reports a grid standby core state together with the activeWsAddress string.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.grid.GridStandbyStatus;

public class StandbyStatusAdto {
    public GridStandbyStatus.GridStandbyCoreState state;
    public String activeWsAddress;
}
