/*
 * Moves the allowed_values JSON array of type-4 custom fields into a CustomFieldConfig JSON in the
 * config column and drops allowed_values from the mapping. The pre step parses each matching row
 * into the customFields map before custom_field is restructured. The post step then writes one
 * update per map entry through a binder, so both steps must run on the same instance, pre first.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.custom_fields.CustomFieldConfig;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MoveCustomFieldEnumValuesToConfig extends SimpleUpgrader {

  /**
   * Keyed by custom_field id; the value is the finished config JSON and each id appears once.
   */
  private final HashMap<Long, String> customFields = new HashMap<>();

  @Override
  public void doPreUpgradeOperations(final Sql sql) throws SQLException {
    super.doPreUpgradeOperations(sql);

    sql.addQuery("select id, display_name, allowed_values from custom_field where type = 4", rs -> {
      while (rs.next()) {
        final long fieldId = rs.getLong(1);
        final String fieldName = rs.getString(2);
        final String allowedValuesJson = rs.getString(3);

        // Rows whose allowed_values is null or not a JSON array get no entry, so their config is
        // left unchanged; malformed JSON makes JsonParser throw.
        if (allowedValuesJson != null) {
          final JsonElement object = JsonParser.parseString(allowedValuesJson);
          if (object != null && object.isJsonArray()) {
            final JsonArray allowedValues = object.getAsJsonArray();

            final CustomFieldConfig config = new CustomFieldConfig();
            config.labels = new HashMap<>();
            // The field's display_name becomes its only label, under "en".
            config.labels.put("en", fieldName);
            config.values = new ArrayList<>();
            // Example: ["red","blue"] gives two value entries, each using the string as its value
            // and as its "en" label.
            allowedValues.forEach(v -> {
              final String value = v.getAsString();

              final Map<String, String> map = new HashMap<>();
              map.put("en", value);

              final CustomFieldConfig.CustomFieldValueConfig valueConfig = new CustomFieldConfig.CustomFieldValueConfig(value, map, false);
              config.values.add(valueConfig);
            });

            final Gson gson = MetadataGsonBuilder.createSimpleGson();
            final String newConfigJson = gson.toJson(config);
            customFields.put(fieldId, newConfigJson);
          }
        }
      }

    });

  }

  @Override
  public void doPostUpgradeOperations(Sql sql) throws SQLException {
    super.doPostUpgradeOperations(sql);

    // The binder runs the statement once for each customFields entry, in HashMap iteration order.
    sql.addBindingUpdate("update custom_field set config = ? where id = ?", new Sql.Binder() {
      private Iterator<Map.Entry<Long, String>> customFieldsIterator;

      @Override
      public boolean next() {
        // The iterator is made lazily on the first next() call, so bind() relies on next() having
        // returned true just before it.
        if(customFieldsIterator == null) {
          customFieldsIterator = customFields.entrySet().iterator();
        }
        return customFieldsIterator.hasNext();
      }

      @Override
      public void bind(PreparedStatement st) throws SQLException {
        final Map.Entry<Long, String> entry = customFieldsIterator.next();
        st.setString(1, entry.getValue());
        st.setLong(2, entry.getKey());
      }
    });
  }

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    // Returns null for allowed_values, whose content now lives in config.
    if (column.namesMatch(table, "custom_field", "allowed_values")) {
      return null;
    }
    return super.getRenamedColumnName(table, column);
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("custom_field");
  }

}
