/*
 * Moves the EMAPI listen address from the boundary_service columns of settings into the
 * listenAddresses list of the web_server_config JSON. The pre step builds a default address and,
 * if the old schema has those columns, overwrites host and port from them before settings is
 * restructured. The post step reads the stored config and adds that address unless an EMAPI
 * address or a clashing port is already there.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.util.StringUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.EnumSet;

import org.apache.commons.lang3.mutable.MutableObject;

public class MoveEmapiAddressToWebServerConfig extends AbstractUpgrader {

  /**
   * Set in the pre step and read later inside the post step's binder.
   */
  private ListenAddressConfig emapiListenAddress;

  @Override
  public void doPreUpgradeOperations(final Sql sql) throws SQLException {
    // These defaults are kept when the old settings table lacks boundary_service_listen_address.
    emapiListenAddress = ListenAddressConfig.create();
    emapiListenAddress.host = "";
    emapiListenAddress.port = 9082;
    emapiListenAddress.useSsl = true;
    emapiListenAddress.certificate = VdsCertificate.EMPTY_CERTIFICATE;
    emapiListenAddress.functions = EnumSet.of(WebServerConfig.AddressFunction.EMAPI);
    if (oldSettingsHasBsListenAddress()) {
      sql.addQuery("select boundary_service_listen_address, boundary_service_listen_port from settings", rs -> {
        if (rs.next()) {
          // A blank or whitespace host becomes null, and a SQL NULL port reads as 0 through
          // getInt.
          emapiListenAddress.host = StringUtil.trimToNull(rs.getString(1));
          emapiListenAddress.port = rs.getInt(2);
        }
      });
    }

    super.doPreUpgradeOperations(sql);
  }

  @Override
  public String getRenamedColumnName(final Table table, final Column column) {
    if (column.namesMatch(table, "settings", "boundary_service_listen_address")
        || column.namesMatch(table, "settings", "boundary_service_listen_port")) {
      return null;
    }
    return super.getRenamedColumnName(table, column);
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    // Settings is restructured only when the old columns exist and need dropping.
    if (oldSettingsHasBsListenAddress()) {
      return namesOfRestructuredTables("settings");
    }
    return super.getNamesOfRestructuredTables();
  }

  private boolean oldSettingsHasBsListenAddress() {
    return oldSchema.getTables().get("settings").findColumn("boundary_service_listen_address") != null;
  }

  @Override
  public void doPostUpgradeOperations(final Sql sql) throws SQLException {
    final MutableObject<String> configStr = new MutableObject<>();
    // A missing settings row falls back to "{}", so the binder still parses an empty config.
    sql.addQuery("select web_server_config from settings", rs -> {
      if (rs.next()) {
        configStr.setValue(rs.getString(1));
      } else {
        configStr.setValue("{}");
      }
    });

    // The config is parsed inside bind, after the query callback has filled configStr.
    sql.addBindingUpdate("update settings set web_server_config = ?", new Sql.OneShotBinder() {
      @Override
      public void bind(PreparedStatement st) throws SQLException {
        final WebServerConfig config = JsonUserType.GSON.fromJson(configStr.getValue(), WebServerConfig.class);
        // Example: a config that already listens on port 9082 with no EMAPI entry keeps its list
        // unchanged when the migrated port is also 9082.
        if (emapiListenAddress != null && config.getEmapiListenAddressIfAny() == null
            && !config.listenAddresses.stream().anyMatch(la -> la.port == emapiListenAddress.port)) {
          config.listenAddresses.add(emapiListenAddress);
        }
        final String newConfig = JsonUserType.GSON.toJson(config);
        st.setString(1, newConfig);
      }
    });

    super.doPostUpgradeOperations(sql);
  }
}
