/*
 * Reshapes video_file_digest, whose primary key moves to include an idx column, and adds a new
 * asset_file_digest table, with idx defaulting to 0 in both. Before the schema change, existing
 * digests are copied to a temporary table and video_file_digest is emptied. After it, they are
 * inserted back with fresh indexes and the temporary table is dropped.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class MakeVideoFileDigestEmbeddableAndAddToAssetFile extends SimpleUpgrader {
  public MakeVideoFileDigestEmbeddableAndAddToAssetFile() {
    super(
        new DefaultValueSet.DefaultValueEntry("video_file_digest", "idx", 0L),
        new DefaultValueSet.DefaultValueEntry("asset_file_digest", "idx", 0L));
  }

  @Override
  public String[] getNamesOfAddedObjects() {
    return namesOfAddedObjects("asset_file_digest");
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("video_file_digest");
  }

  @Override
  public String[] getNamesOfReconstrainedTables() {
    return namesOfReconstrainedTables("video_file_digest");
  }

  @Override
  public String[] getNamesOfReindexedTables() {
    return namesOfReindexedTables("video_file_digest");
  }

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    // id and version return null instead of the base mapping, so the pre step's temporary copy is
    // the only source the re-insert uses.
    if (column.namesMatch(table, "video_file_digest", "id") || column.namesMatch(table, "video_file_digest", "version")) {
      return null;
    }
    return super.getRenamedColumnName(table, column);
  }

  @Override
  public void doPreUpgradeOperations(Sql sql) throws SQLException {
    // Super runs first, then the copy and delete are added after whatever the base pre step
    // queues.
    super.doPreUpgradeOperations(sql);

    // We're rearranging the primary key, so just move all the digests into a temp table and re-seed the table.
    sql.addExecute(D.selectIntoTemporaryTable("old_video_file_digest", "*") + " from video_file_digest");
    // Indexing video_file_id on the copy serves the per-file partition and the correlated count in
    // the post step's insert.
    sql.addExecute("CREATE INDEX tmp_idx_video_file_id ON " + D.tmpTable("old_video_file_digest") + " (video_file_id)");
    sql.addExecute(D.updateTempTableStats("old_video_file_digest"));
    sql.addExecute("delete from video_file_digest");
  }

  @Override
  public void doPostUpgradeOperations(Sql sql) throws SQLException {
    super.doPostUpgradeOperations(sql);

    // The insert keeps only digests whose (video_file_id, when_created) pair is unique in the copy
    // and numbers them from 0 by when_created. Example: file 5 with digests at t1 < t2 < t3 gets
    // idx 0, 1 and 2, while two digests of one file sharing a when_created are both dropped.
    String tmpTable = D.tmpTable("old_video_file_digest");

    // And re-insert any surviving digests with new zero-based indexes.
    sql
        .addExecute("insert into video_file_digest ( digest_bytes, digest_type, when_created, video_file_id, idx ) ( "
            + " select d.digest_bytes, d.digest_type, d.when_created, d.video_file_id, "
            + "(row_number() over (partition by video_file_id order by when_created) - 1) from " + tmpTable + " d where "
            + "( select count(*) from " + tmpTable
            + " c where c.video_file_id = d.video_file_id and c.when_created = d.when_created) = 1)");
    // Dropped only after the insert has read from it.
    sql.addExecute("drop table " + tmpTable);
  }
}
