/*
 * Replaces hibernate_sequence with hibernate_sequence2, carrying the old counter forward. The pre
 * step reads the old sequence's next value into a field before the old object is removed, and the
 * post step seeds the new sequence from it.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class MigrateLegacyHibernateIdAllocation extends AbstractUpgrader {
  private long nextValue;

  @Override
  public String[] getNamesOfRemovedObjects() {
    return namesOfRemovedObjects("hibernate_sequence");
  }

  @Override
  public String[] getNamesOfAddedObjects() {
    return namesOfAddedObjects("hibernate_sequence2");
  }

  @Override
  public void doPreUpgradeOperations(Sql sql) throws SQLException {
    super.doPreUpgradeOperations(sql);

    sql.addQuery("select " + D.getSequenceNextValue("hibernate_sequence") + " as next_value", rs -> {
      if (rs.next()) {
        nextValue = rs.getLong(1);
      }
    });
  }

  @Override
  public void doPostUpgradeOperations(Sql sql) throws SQLException {
    // Start the new sequence well past any value the old sequence may have handed out.
    long newNextValue = (nextValue * 11) + 1 + 20;
    // Example: nextValue 100 sets the new sequence to 100 * 11 + 1 + 20 = 1121; if the query
    // returned no row, nextValue stays 0 and the start is 21.
    sql.addExecute(D.setSequenceNextValue("hibernate_sequence2", "" + newNextValue));

    super.doPostUpgradeOperations(sql);
  }
}
