/*
 * Exception for a failed schema creation, reported under the SCHEMA_CREATE_FAIL code with the
 * message of the causing SQLException.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.manager.clientserver.ServerConnectionException;

import java.sql.SQLException;

public class SchemaCreateFailed extends ServerConnectionException {

  private static final long serialVersionUID = 1L;

  public SchemaCreateFailed(final SQLException cause) {
    super(ConErr.SCHEMA_CREATE_FAIL, cause.getMessage());
  }

}
