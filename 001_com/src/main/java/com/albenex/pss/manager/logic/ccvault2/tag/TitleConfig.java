/*
 * An id and display-name pair used in the configuration's titles list.
 */
package com.albenex.pss.manager.logic.ccvault2.tag;

public class TitleConfig {
  public String id;
  public String displayName;
}
