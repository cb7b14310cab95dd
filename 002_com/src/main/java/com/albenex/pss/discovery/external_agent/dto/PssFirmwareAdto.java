/*
 * Firmware identity given by an SVN URL tail, revision number and image UUID.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class PssFirmwareAdto {

  public String svnUrlTail;
  public Integer svnRevision;
  public String imgUuid;

}
