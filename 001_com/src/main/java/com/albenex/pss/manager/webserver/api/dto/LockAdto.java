package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

public class LockAdto {

  public String type;

  public List<Long> resources;

  public boolean read; // If true a read lock, otherwise a write.

  public Long timeout;

  public LockAdto() {
    // Nothing
  }

  /**
   * Adds timeout to the current clock time, e.g. a timeout of 5000 at clock 1000000 expires at
   * 1005000. A null timeout gives null: no expiry.
   */
  public Long getExpire() {
    return timeout == null ? null : timeout + System.currentTimeMillis();
  }
}
