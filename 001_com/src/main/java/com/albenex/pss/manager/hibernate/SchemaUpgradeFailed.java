/*
 * Exception for a failed schema upgrade. It carries the failure text under the SCHEMA_UPGRADE_FAIL
 * code, along with the application version and schema fingerprint that the upgrade started from.
 * Callers read those two values back through the getters below.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.manager.clientserver.ServerConnectionException;

public class SchemaUpgradeFailed extends ServerConnectionException {

  private static final long serialVersionUID = 1L;

  private String fromApplicationVersion;
  private String fromSchemaFingerprint;

  public SchemaUpgradeFailed(
          final String failure,
          final String fromApplicationVersion,
          final String fromSchemaFingerprint) {
    super(ConErr.SCHEMA_UPGRADE_FAIL, failure);
    this.fromApplicationVersion = fromApplicationVersion;
    this.fromSchemaFingerprint = fromSchemaFingerprint;
  }

  public String getFromApplicationVersion() {
    return fromApplicationVersion;
  }

  public String getFromSchemaFingerprint() {
    return fromSchemaFingerprint;
  }

}
