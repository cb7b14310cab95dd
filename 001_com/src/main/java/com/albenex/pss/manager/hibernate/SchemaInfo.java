/*
 * JPA entity holding one schema fingerprint string, mapped as a non-null CLOB column named
 * fingerprint. The package-private no-argument constructor is for Hibernate, and the public one
 * sets the fingerprint for a new row.
 */
package com.albenex.pss.manager.hibernate;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
public class SchemaInfo extends HibernateEntity {

  public static final String SCHEMA_INFO_TABLE_NAME = "schema_info";

  private String fingerprint;

  @JdbcTypeCode(SqlTypes.CLOB)
  @Column(name = "fingerprint", nullable = false)
  public String getFingerprint() {
    return fingerprint;
  }

  protected void setFingerprint(String fingerprint) {
    this.fingerprint = fingerprint;
  }

  SchemaInfo() {
  }

  public SchemaInfo(final String fingerprint) {
    this.fingerprint = fingerprint;
  }

}
