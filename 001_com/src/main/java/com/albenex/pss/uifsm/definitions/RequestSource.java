package com.albenex.pss.uifsm.definitions;

/** Enum which indicates source of incoming requests. */
public enum RequestSource {
  /**
   * Separates requests made by the system from requests made by the user.
   */
  SYSTEM, // Non-user major state changes and events.
  USER    // User facing source.
}
