package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Index;
import com.albenex.pss.manager.schema.Schema;
import com.albenex.pss.manager.schema.Table;

/**
 * Reindexes audit_user and audit_location only when audit_user_idx differs between the old and new
 * schema.
 */
public class MaybeSwapAuditUserAndAuditLocationIndexColumns extends AbstractUpgrader {

  @Override
  public String[] getNamesOfReindexedTables() {
    // Did we swap audit_user_idx?
    Index oldIndex = findIndex(oldSchema, "audit_user", "audit_user_idx");
    Index newIndex = findIndex(newSchema, "audit_user", "audit_user_idx");
    if (!areSameIndex(oldIndex, newIndex)) {
      // Will get swapped: I could be clever and figure out which I need to reindex here but it's just not worth it.
      // Probably not a big waste to just reindex both.
      return namesOfReindexedTables("audit_user", "audit_location");
    } else {
      return super.getNamesOfReindexedTables();
    }
  }

  private Index findIndex(Schema schema, String tableName, String indexName) {
    Table table = schema.getTables().get(tableName);
    return table != null ? table.getIndexes().get(indexName) : null;
  }

  private boolean areSameIndex(Index i1, Index i2) {
    // Two missing indexes count as the same; one missing and one present counts as different.
    if (i1 == null || i2 == null) {
      return i1 == i2;
    } else {
      return i1.isSameIndex(i2);
    }
  }
}
