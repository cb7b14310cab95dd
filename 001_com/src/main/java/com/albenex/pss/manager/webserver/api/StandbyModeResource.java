/*
 * Publishes the grid standby state and the active web server address through a GET at
 * standby-status that needs no login, copying both fields from the grid logic's standby status
 * into a DTO.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.grid.GridStandbyStatus;
import com.albenex.pss.manager.webserver.api.dto.StandbyStatusAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.springframework.stereotype.Controller;

@Controller
@PssPermissionRequired(type = ApiAuthType.PUBLIC)
public class StandbyModeResource extends PssRootResource {

	@Path("standby-status")
	@GET
	public StandbyStatusAdto getSummaryStatus() {
		StandbyStatusAdto adto = new StandbyStatusAdto();
		GridStandbyStatus status = getLogic().gridLogic().getStandbyStatus();
		adto.state = status.state;
		adto.activeWsAddress = status.activeWsAddress;
		return adto;
	}
}
