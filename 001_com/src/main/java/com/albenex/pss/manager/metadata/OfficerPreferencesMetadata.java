/*
 * Flattened record of one user's preferences, holding the username, edit timestamp and a two-level
 * string map. Equality compares those three values.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.OfficerPreferences;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;

public class OfficerPreferencesMetadata
{
  private String username;
  private Instant editTimestamp;
  private Map<String, Map<String, String>> data;

  protected OfficerPreferencesMetadata() {
    // For GSON
  }

  public OfficerPreferencesMetadata(OfficerPreferences officerPreferences) {
    // The preferences must have a non-null user, or this line throws.
    this.username = officerPreferences.getUser().getUsername();
    this.editTimestamp = officerPreferences.getEditTimestamp();
    // Stores whatever map getData returns; no copy is made here.
    this.data = officerPreferences.getData();
  }

  public String getUsername() {
    return username;
  }
  public Instant getEditTimestamp() {
    return editTimestamp;
  }
  public Map<String, Map<String, String>> getData() {
    return data;
  }

  @Override
  public boolean equals( Object o ) {
    if (this == o) return true;
    // The getClass check means an instance of a subclass never equals an instance of this class.
    if (o == null || getClass() != o.getClass()) return false;
    OfficerPreferencesMetadata that = (OfficerPreferencesMetadata)o;
    // Objects.equals treats two nulls as equal, so records with missing fields can still match.
    return Objects.equals(username, that.username) &&
        Objects.equals(editTimestamp, that.editTimestamp) &&
        Objects.equals(data, that.data);
  }
}
