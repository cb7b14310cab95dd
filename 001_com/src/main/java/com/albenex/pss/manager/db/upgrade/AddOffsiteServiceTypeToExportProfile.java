/*
 * Moves box settings of evidence-export profiles out of five export_profile columns into one JSON
 * value in offsite_service_config. The pre-upgrade hook reads those columns and stores a
 * serialized ExportProfileBoxConfig per profile id in boxProfiles. The post-upgrade hook binds one
 * UPDATE per stored entry, setting offsite_service_type to BOX and writing the JSON.
 * getRenamedColumnName returns null for each old column. Unmigrated profiles keep the constructor
 * defaults: type NONE and a null config.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.ExportProfileBoxConfig;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.OffsiteServiceType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AddOffsiteServiceTypeToExportProfile extends SimpleUpgrader {
    /**
     * These are the five box columns read by the pre-upgrade query; getRenamedColumnName answers
     * null for each of them.
     */
    private final static String[] DROPPED_EXPORT_PROFILE_COLUMNS = { "box_folder_id", "box_config_json", "box_email", "box_proxy_host", "box_proxy_port" };

    /**
     * Maps profile id to its ExportProfileBoxConfig JSON; the query callback writes it and the
     * post-upgrade binder reads it.
     */
    private final Map<Long, String> boxProfiles;

    public AddOffsiteServiceTypeToExportProfile() {
        super(new DefaultValueSet.DefaultValueEntry("export_profile", "offsite_service_config", null),
              new DefaultValueSet.DefaultValueEntry("export_profile", "offsite_service_type", OffsiteServiceType.NONE.ordinal()));
        this.boxProfiles = new HashMap<>();
    }

    @Override
    public void doPreUpgradeOperations(final Sql sql) throws SQLException {
        super.doPreUpgradeOperations(sql);

        final Gson gson = MetadataGsonBuilder.createSimpleGson();
        // Only rows whose type equals the EVIDENCE_EXPORT ordinal are read, so other profile types
        // never get a box config.
        sql.addQuery("SELECT id, box_folder_id, box_config_json, box_email, box_proxy_host, box_proxy_port FROM export_profile WHERE type = " + ExportProfileType.EVIDENCE_EXPORT.ordinal(),
                     rs -> {
                         while (rs.next()) {
                             final String folderId = rs.getString(2);
                             final String configJson = rs.getString(3);
                             // A row is migrated only when StringUtil.isNotEmpty accepts both
                             // folder id and config JSON. For example, a row with a folder id but
                             // a null config is skipped and stays NONE.
                             if (StringUtil.isNotEmpty(folderId) && StringUtil.isNotEmpty(configJson)) {
                                 final ExportProfileBoxConfig config = new ExportProfileBoxConfig();
                                 config.boxFolderId = folderId;
                                 config.boxConfigJson = configJson;
                                 config.boxEmail = rs.getString(4);
                                 config.boxProxyHost = rs.getString(5);
                                 config.boxProxyPort = rs.getInt(6);
                                 // getInt returns 0 for SQL NULL, so wasNull turns a missing proxy
                                 // port back into null rather than port 0.
                                 if (rs.wasNull()) config.boxProxyPort = null;
                                 final long id = rs.getLong(1);
                                 boxProfiles.put(id, gson.toJson(config));
                             }
                         }
                     });
    }

    @Override
    public void doPostUpgradeOperations(final Sql sql) throws SQLException {
        super.doPostUpgradeOperations(sql);
        sql.addBindingExecute("UPDATE export_profile SET offsite_service_type = ?, offsite_service_config = ? WHERE id = ?",
                              new Sql.Binder() {
                                  private Iterator<Map.Entry<Long, String>> iterator;

                                  @Override
                                  public boolean next() {
                                      // The iterator is created on the first next call; an empty
                                      // boxProfiles therefore binds no rows at all.
                                      if (iterator == null) iterator = boxProfiles.entrySet().iterator();
                                      return iterator.hasNext();
                                  }

                                  @Override
                                  public void bind(final PreparedStatement st) throws SQLException {
                                      // bind consumes the entry that the preceding next reported,
                                      // so the two calls must alternate once per row.
                                      final Map.Entry<Long, String> entry = iterator.next();
                                      st.setInt(1, OffsiteServiceType.BOX.ordinal());
                                      st.setString(2, entry.getValue());
                                      st.setLong(3, entry.getKey());
                                  }

                              });
    }

    @Override
    public String getRenamedColumnName(final Table table, final Column column) {
        for (final String droppedColumn : DROPPED_EXPORT_PROFILE_COLUMNS) {
            if (column.namesMatch(table, "export_profile", droppedColumn)) return null;
        }
        return super.getRenamedColumnName(table, column);
    }
}
