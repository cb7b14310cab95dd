package com.albenex.pss.manager.auth;

import com.albenex.pss.manager.util.OsUtil;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Class to store mutable secure credential information, typically username and
 * password, but can also include a Windows domain, depending on authorisation
 * mechanism in use.
 *
 * You should call {@link #clear()} as soon as you are finished with this
 * object, to reduce the likelihood of the password being stored unsecurely.
 */
public class Credentials implements Serializable {
  private static final long serialVersionUID = 675929715575192658L;

  /**
   * Used by forNewUser and clear so the username is empty rather than null; toString shows
   * "anonymous" only for null.
   */
  private static final String EMPTY_USERNAME = "";

  /** The "empty" password. */
  private static final char[] EMPTY_PASSWORD = new char[0];

  private String username;
  private String domain;
  private char[] password;

  /**
   * Create a new Credentials instance for an application-level (i.e. not
   * operating-system level) user, with an empty username and empty password.
   */
  public static Credentials forNewUser() {
    // Username empty, not null, so toString shows an empty name rather than "anonymous".
    return new Credentials(EMPTY_USERNAME, null, EMPTY_PASSWORD);
  }

  /**
   * Create a new Credentials instance for an application-level (i.e. not
   * operating-system level) user.
   *
   * @param theUsername
   *          the username which might be null.
   * @param thePassword
   *          the password, which could be empty or even null.
   */
  public static Credentials forAppUser(String theUsername, char[] thePassword) {
    return new Credentials(theUsername, null, thePassword);
  }

  /**
   * Create a new Credentials instance just with a username, but no password
   */
  public static Credentials forAppUser(String theUsername) {
    return new Credentials(theUsername, null, null);
  }

  /**
   * Create an anonymous Credentials holding only a password, with no username.
   *
   * @param thePassword the password.
   * @return the new anonymous credentials.
   */
  public static Credentials forAnonymousAppUser(char[] thePassword) {
    return new Credentials(null, null, thePassword);
  }

  /**
   * Copy the username and domain of the given credentials, to return a new
   * credentials instance guaranteed to have its password cleared.
   *
   * @param credentials the credentials with or without password.
   * @return new credentials with only username and domain.
   */
  public static Credentials withClearPassword(Credentials credentials) {
    // Passing null skips copying the password, so the source's array is never shared or
    // overwritten here.
    Credentials newCredentials = new Credentials(credentials.username, credentials.domain, null);
    newCredentials.clearPassword();
    return newCredentials;
  }

  /**
   * @see #forAppUser(String, char[])
   */
  private Credentials(String username, String domain, char[] password) {
    this.username = username;
    this.domain = domain;
    // The caller's array is stored, not copied, so clearing either side wipes the other.
    this.password = password;
  }

  @Override
  protected void finalize() {
    // Last-chance wipe of the password when the object is collected; not guaranteed to run.
    overwritePassword();
  }

  public String getUsername() {
    return username;
  }

  public String getDomain() {
    return domain;
  }

  public char[] getPassword() {
    // Returns the internal array itself; overwriting it wipes this object's password.
    return password;
  }

  /**
   * Ensure that the password is set, clearing with empty char array if not yet
   * set.
   */
  public void ensurePasswordSet() {
    if (password == null) {
      clearPassword();
    }
  }

  /**
   * Clear only the password, ensuring it can not be viewed in a memory dump,
   * leaving it set to an empty char array.
   *
   * @see #clear()
   */
  public void clearPassword() {
    // Overwrite before dropping the reference so the old characters do not linger in memory.
    overwritePassword();
    this.password = EMPTY_PASSWORD;
  }

  /**
   * Overwrite the password in memory if set, by setting all characters to 'X'.
   * Does not set the password to null.
   */
  public void overwritePassword() {
    if (password != null) {
      // Characters are replaced in place; the length of the original password is kept.
      Arrays.fill(password, 'X');
    }
  }

  /**
   * Clear the username, the domain and password of this object.
   */
  public void clear() {
    this.username = EMPTY_USERNAME;
    this.domain = null;
    clearPassword();
  }

  @Override
  public String toString() {
    // Only a null username is shown as anonymous; an empty one stays empty.
    String username = this.username == null ? "anonymous" : this.username;
    return OsUtil.renderUserDomain(username, this.domain);
  }
}
