/*
 * Turns the integer login mode and the OAuth2 settings column of the settings table into realm
 * entries in the realms_settings JSON. doPreUpgradeOperations adds queries whose callbacks copy
 * the old mode, the OAuth2 text and the parsed realms into instance fields before settings is
 * restructured. doPostUpgradeOperations then uses those fields to fill in or append realms and
 * writes the JSON back. Both steps must run on the same instance, pre before post.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.OAuth2Settings;
import com.albenex.pss.manager.model.RealmSettings;
import com.albenex.pss.manager.model.RealmSettings.RealmAuthType;
import com.albenex.pss.manager.model.RealmSettings.RealmVisibilityType;
import com.albenex.pss.manager.model.RealmsSettings;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.manager.util.OsUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class LoginModeToRealms extends AbstractUpgrader {

  /**
   * Stays 0 if settings has no rows, which matches none of the mode constants below.
   */
  private int existingLoginMode;
  private String oauthSettings;
  private RealmsSettings existingRealmsSettings;

  // LoginMode legacy constants
  private static final int PSS = 1;
  private static final int WIN = 7;
  private static final int OAUTH2 = 8;
  private static final int PSS_OAUTH2 = 9;
  private static final int PSS_WIN = 10;

  @Override
  public void doPreUpgradeOperations(Sql sql) throws SQLException {
    sql.addQuery("select login_mode, o_auth2settings from settings", rs -> {
      // With several settings rows the last row's values win.
      while (rs.next()) {
        existingLoginMode = rs.getInt(1);
        oauthSettings = rs.getString(2);
      }
    });
    sql.addQuery("select realms_settings from settings", rs -> {
      if (rs.next()) {
        // Gson yields null for a null column, so a row without realms_settings leaves the field
        // null and the post step migrates nothing.
        existingRealmsSettings = MetadataGsonBuilder.createSimpleGson().fromJson(rs.getString(1), RealmsSettings.class);
      }
    });

    super.doPreUpgradeOperations(sql);
  }

  @Override
  public void doPostUpgradeOperations(Sql sql) throws SQLException {
    if (existingRealmsSettings != null) {
      existingRealmsSettings.realmsSettings.forEach(rs -> {
        // Only realms with no authType are touched; they become Windows realms, shown as STANDARD
        // only for modes 7 or 10.
        if (rs.authType == null) {
          rs.authType = RealmAuthType.WINDOWS_AUTH;

          rs.visibilityType = (existingLoginMode == WIN || existingLoginMode == PSS_WIN)
              ? RealmVisibilityType.STANDARD : RealmVisibilityType.HIDDEN;

          rs.usePassthroughLoginMatcher = true;
        }
      });

      // Example: no realms, mode 10 and Waffle supported gives one enabled, visible "local"
      // Windows realm.
      if (existingRealmsSettings.realmsSettings.isEmpty() && OsUtil.isWaffleAuthSupported()
          && (existingLoginMode == WIN || existingLoginMode == PSS_WIN)) {
        existingRealmsSettings.realmsSettings.add(
            createRealm(RealmAuthType.WINDOWS_AUTH, RealmVisibilityType.STANDARD, "local", null, null, null, true, true, null, true));
      }

      // The vm-local realm is always appended; it is STANDARD for modes 1, 9 and 10, so mode 8
      // gets it HIDDEN.
      existingRealmsSettings.realmsSettings.add(createRealm(RealmAuthType.VIDEO_MANAGER,
          existingLoginMode == PSS || existingLoginMode == PSS_WIN || existingLoginMode == PSS_OAUTH2 ? RealmVisibilityType.STANDARD
              : RealmVisibilityType.HIDDEN,
          "vm-local", null, null, null, false, true, null, true));

      // Only when the old o_auth2settings value was non-null; the realm is enabled and STANDARD
      // just for modes 8 or 9.
      if (oauthSettings != null) {
        existingRealmsSettings.realmsSettings
            .add(createRealm(RealmAuthType.OAUTH2,
                existingLoginMode == PSS_OAUTH2 || existingLoginMode == OAUTH2 ? RealmVisibilityType.STANDARD : RealmVisibilityType.HIDDEN,
                "m-azure", "Azure AD", null, null, false, false, null, existingLoginMode == PSS_OAUTH2 || existingLoginMode == OAUTH2));
      }

      // The update has no where clause, so every settings row receives the same JSON.
      PreparedStatement stmt = sql.addPreparedExecute("update settings set realms_settings = ?");
      stmt.setString(1, MetadataGsonBuilder.createSimpleGson().toJson(existingRealmsSettings));

    }
    super.doPostUpgradeOperations(sql);
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("settings");
  }

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    // login_mode returns null here instead of the base mapping; its value was read in the pre step
    // and now lives in the realms.
    if (column.namesMatch(table, "settings", "login_mode")) {
      return null;
    }
    return super.getRenamedColumnName(table, column);
  }

  /**
   * Copies each argument into a new RealmSettings unchanged.
   */
  private RealmSettings createRealm(RealmAuthType type, RealmVisibilityType visibility, String identifier, String name,
      String passthroughLoginMatcher, String passthroughLoginUsername, boolean usePassthroughLoginMatcher, boolean useLocalAuth,
      OAuth2Settings oAuth2Settings, boolean enabled) {
    RealmSettings rs = new RealmSettings();
    rs.authType = type;
    rs.visibilityType = visibility;
    rs.identifier = identifier;
    rs.name = name;
    rs.passthroughLoginMatcher = passthroughLoginMatcher;
    rs.passthroughLoginUsername = passthroughLoginUsername;
    rs.usePassthroughLoginMatcher = usePassthroughLoginMatcher;
    rs.enabled = enabled;
    rs.useLocalAuth = useLocalAuth;
    rs.oAuth2Settings = oAuth2Settings;
    return rs;
  }

}
