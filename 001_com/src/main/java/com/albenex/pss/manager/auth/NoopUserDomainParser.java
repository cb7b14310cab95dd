package com.albenex.pss.manager.auth;

/**
 * Trivial implementation of {@link UserDomainParser} which always returns the
 * same username, with no domain at all.
 */
public class NoopUserDomainParser implements UserDomainParser {
  private String username;

  /**
   * @param username Always return this value from {@link #getUsername()} with no
   *          processing applied, and always return null from {@link #getDomain()}.
   */
  public NoopUserDomainParser(String username) {
    // Null is allowed and is returned unchanged.
    this.username = username;
  }

  @Override
  public String getUsername() {
    return username;
  }

  @Override
  public String getDomain() {
    // Always null, whatever the username holds, so no domain part is ever split out.
    return null;
  }
}
