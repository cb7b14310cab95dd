/*
 * Fixes the database type to POSTGRES and prints every fingerprint PssDatabase supports, one per
 * line, in ascending string order.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.hibernate.DatabaseType;

import java.util.ArrayList;
import java.util.List;

public class GetSupportedDatabaseFingerprints {
  public static void main(String[] args) {
    DatabaseType.setDatabaseType(DatabaseType.POSTGRES);

    final List<String> fingerprints = new ArrayList<>(PssDatabase.getAllSupportedFingerprints());
    fingerprints.sort((s1, s2) -> s1.compareTo(s2));

    for (String f : fingerprints) {
      System.out.println(f);
    }
  }
}
