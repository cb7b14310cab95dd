/*
 * DAO for the single SchemaInfo row, built on SingletonDAO.
 */
package com.albenex.pss.manager.hibernate;

public class SchemaInfoDAO extends SingletonDAO<SchemaInfo> {

  public SchemaInfoDAO() {
    super(SchemaInfo.class);
  }

}
