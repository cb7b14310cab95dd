/*
 * Base Spring controller for agent endpoints, checking that the agentId a request names matches
 * the one stored in the HTTP session under "agentid".
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.device.ExternalAgentDeviceManager;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import org.springframework.stereotype.Controller;

@Controller
public class AgentResource extends PssRootResource {
  protected static final String AGENT_ID_SESSION_PROP = "agentid";

  protected ExternalAgentDeviceManager getDeviceManager() {
    return getLogic().deviceLogic().getExternalAgentDeviceManager();
  }

  protected void validateAgentId(String agentId) {
    // A null or empty agentId, or one that differs from the session value, gives a 400; with no
    // session the stored value is null, so every id fails.
    if (agentId==null || agentId.isEmpty()) {
      throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("No agentId").build());
    }
    if (!StringUtil.areEqual(agentId, getAgentIDFromSession())) {
      throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("Wrong agentId for session").build());
    }
  }

  protected String getAgentIDFromSession() {
    // getSession(false) never creates a session, so a request without one yields null.
    final HttpSession session = getHttpRequest().getSession(false);
    if (session!=null) {
      Object agentId = session.getAttribute(AGENT_ID_SESSION_PROP);
      if (agentId!=null) {
        return agentId.toString();
      }
    }
    return null;
  }
}
