/*
 * Kinds of external agent: dock controller, PSS or test.
 */
package com.albenex.pss.discovery.external_agent.dto;

public enum ExternalAgentType {
  dock_controller,
  pss,
  test
}
