/*
 * One feed event holding a list of agent commands.
 */
package com.albenex.pss.discovery.external_agent.dto;

import java.util.List;

public class FeedEventAdto {

  public List<ExternalAgentCommandAdto> agentCommands;

}
