/*
 * Replaces the boolean settings columns watermark_signature and watermark_username_and_datetime
 * with a JSON watermark_settings column. The pre-upgrade query converts the old flags through
 * createNewWatermarkSettings into the newWatermarkSettings field. The restructure defaults the new
 * column to empty settings and returns null for the old names. The post-upgrade update then writes
 * the field's JSON into every settings row, so both phases must run on one instance in that order.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.metadata.ConfigGsonBuilder;
import com.albenex.pss.manager.model.watermarks.WatermarkProfileConfig;
import com.albenex.pss.manager.model.watermarks.WatermarkSettings;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.manager.util.SqlUtil;
import com.google.gson.Gson;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AddWatermarkSettings extends AbstractUpgrader {

    private static final Gson GSON = ConfigGsonBuilder.createSimpleGson();

    private WatermarkSettings newWatermarkSettings;

    private static final String[] DROPPED_WATERMARK_COLUMNS = {
        "watermark_signature",
        "watermark_username_and_datetime"
    };
    private static final String SETTINGS_TABLE_NAME = "settings";


    @Override
    public final void doPreUpgradeOperations(Sql sql) throws SQLException {
        sql.addQuery(
            "select watermark_signature, watermark_username_and_datetime from settings",
            rs -> {
                // Each row overwrites the field, so with several settings rows the last one read
                // wins; with no rows the field stays null.
                while (rs.next()) {
                    boolean hasSignature = rs.getBoolean(1);
                    boolean hasUsernameAndDatetime = rs.getBoolean(2);
                    newWatermarkSettings = createNewWatermarkSettings(hasSignature, hasUsernameAndDatetime);
                }
            }
        );
        super.doPreUpgradeOperations(sql);
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables(SETTINGS_TABLE_NAME);
    }

    @Override
    public String getNewColumnDefault(Table table, Column column) {
        if (column.namesMatch(table, SETTINGS_TABLE_NAME, "watermark_settings")) {
            // An empty WatermarkSettings serves only as the column default; the converted flags
            // replace it in the post-upgrade update.
            return SqlUtil.sqlString(GSON.toJson(new WatermarkSettings()));
        }
        return super.getNewColumnDefault(table, column);
    }

    @Override
    public final void doPostUpgradeOperations(Sql sql) throws SQLException {
        PreparedStatement stmt = sql.addPreparedExecute(
            "update settings set watermark_settings = ?"
        );
        // The JSON is built when this method is called, not when the statement runs, so the
        // pre-upgrade query must already have filled the field; a null field serializes as the
        // text null.
        stmt.setString(1, GSON.toJson(newWatermarkSettings));
        super.doPostUpgradeOperations(sql);
    }

    @Override
    public String getRenamedColumnName(Table table, Column column) {
        // Returns null for either listed column instead of a new name; all other columns fall
        // through to the base class.
        for (String droppedColumn : DROPPED_WATERMARK_COLUMNS) {
            if (column.namesMatch(table, SETTINGS_TABLE_NAME, droppedColumn)) {
                return null;
            }
        }
        return super.getRenamedColumnName(table, column);
    }

    /*
        Converts the old signature and username/datetime watermark flags into a single text watermark config.
        An enabled configuration is only added to the config on upgrade if one or more feature was enabled.
    */
    public static WatermarkSettings createNewWatermarkSettings(boolean hasSignature, boolean hasUsernameAndDateTime) {
        WatermarkSettings settings = new WatermarkSettings();
        // For example, signature alone gives one TEXT entry with [{signature}], both flags give
        // [{signature}, {username}, {date} {time}], and neither flag leaves enabled false with no
        // configuration set.
        settings.enabled = hasSignature || hasUsernameAndDateTime;
        if (settings.enabled) {
            // The text list is a mutable ArrayList because the add and addAll calls below append
            // to it in place.
            WatermarkProfileConfig.WatermarkConfig watermarkConfig = new WatermarkProfileConfig.WatermarkConfig(
                WatermarkProfileConfig.WatermarkConfigType.TEXT,
                // use small, opaque, black style
                new WatermarkProfileConfig.WatermarkConfigStyle(WatermarkProfileConfig.WatermarkConfigFontSize.SMALL, "#000000", 100, 0),
                WatermarkProfileConfig.WatermarkConfigPosition.TOP_LEFT,
                new ArrayList<>()
            );
            if (hasSignature) {
                watermarkConfig.text().add("{signature}");
            }
            if (hasUsernameAndDateTime) {
                watermarkConfig.text().addAll(List.of("{username}", "{date} {time}"));
            }
            settings.setConfiguration(new WatermarkProfileConfig(List.of(watermarkConfig)));
        }
        return settings;
    }
}
