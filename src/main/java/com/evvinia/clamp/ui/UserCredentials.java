/*
 * A value type pairing a username with a password. It can be built from a "username password" line
 * or from the two parts. equals and hashCode cover both fields, so List.contains finds a match
 * only when both are equal.
 */
package com.evvinia.clamp.ui;

public final class UserCredentials {

  private String username;
  private String password;

  /**
   * Splits on single spaces: "alice secret" gives alice and secret, extra tokens are ignored, and
   * a line with one token leaves both fields null.
   */
  public UserCredentials(final String line) {
    String[] strings;
    if ((strings = line.split(" ")).length > 1) {
      username = strings[0];
      password = strings[1];
    }
  }

  public UserCredentials(final String username, final String password) {
    this.username = username;
    this.password = password;
  }

  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((password == null) ? 0 : password.hashCode());
    result = prime * result + ((username == null) ? 0 : username.hashCode());
    return result;
  }

  @Override
  public final boolean equals(final Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // The class check makes equality exact-type only; the class is final, so no subclass can break
    // symmetry.
    if (getClass() != obj.getClass())
      return false;
    UserCredentials other = (UserCredentials) obj;
    if (password == null) {
      if (other.password != null)
        return false;
    } else if (!password.equals(other.password))
      return false;
    if (username == null) {
      if (other.username != null)
        return false;
    } else if (!username.equals(other.username))
      return false;
    return true;
  }

  private String getPassword() {
    return password;
  }

  private String getUsername() {
    return username;
  }

}
