/*
 * Moves the per-setting columns of device_profile into a single JSON configuration column during a
 * schema upgrade. Before the restructure, doPreUpgradeOperations reads every row while the old
 * columns still exist. For each row it picks a converter by the family ordinal and splits
 * setting_overrides into JSON and plain lines. It then stores the serialised configuration in the
 * configs map, keyed by row id. After the restructure, doPostUpgradeOperations writes each stored
 * string into the new column through a binding update and blanks device_profiles_hash. The map is
 * the only state carried between the two phases, so both must run on the same instance, pre before
 * post.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.DeviceBluetoothRadioType;
import com.albenex.pss.manager.model.DeviceLedPatternSettings;
import com.albenex.pss.manager.model.DeviceModeSettings;
import com.albenex.pss.manager.model.DeviceProfileAudioCodec;
import com.albenex.pss.manager.model.DeviceProfileAudioProfile;
import com.albenex.pss.manager.model.DeviceProfileButtonTiming;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.DeviceProfileIdleBehaviour;
import com.albenex.pss.manager.model.DeviceProfileVideoEncoder;
import com.albenex.pss.manager.model.DeviceProfileVideoOptimisation;
import com.albenex.pss.manager.model.DeviceProfileVideoResolution;
import com.albenex.pss.manager.model.RecordingAlarmSettings;
import com.albenex.pss.manager.model.deviceprofile.BwDeviceProfileConfiguration;
import com.albenex.pss.manager.model.deviceprofile.DeviceProfileConfiguration;
import com.albenex.pss.manager.model.deviceprofile.MobileAppType;
import com.albenex.pss.manager.model.deviceprofile.VB400DeviceProfileConfiguration;
import com.albenex.pss.manager.model.deviceprofile.VBDeviceProfileConfiguration;
import com.albenex.pss.manager.model.deviceprofile.VTDeviceProfileConfiguration;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GesturesAdto;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DeviceProfileRefactor extends SimpleUpgrader
{
    /**
     * Filled only by the pre-upgrade query, with one entry per device_profile row mapping its id
     * to the JSON text; a HashMap, so the order of the later updates is unspecified.
     */
    private final Map<Long, String> configs = new HashMap<>();
    /**
     * Created lazily by the binder's first next() call and reset to null at the start of
     * doPostUpgradeOperations, so each run walks the whole map from its start.
     */
    private Iterator<Map.Entry<Long, String>> configIterator;

    /**
     * Registers the SQL literal '{}' as the default for device_profile.configuration, the column
     * the post-upgrade binding update then fills row by row.
     */
    public DeviceProfileRefactor() {
        super(
            new DefaultValueSet.DefaultValueEntry("device_profile", "configuration", "'{}'")
        );
    }

    /**
     * Names device_profile as the only table whose structure this upgrader changes.
     */
    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables("device_profile");
    }

    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException
    {
        // Copied once outside the loop because values() builds a new array on each call; the
        // family column holds an ordinal, and any value outside this array throws
        // ArrayIndexOutOfBoundsException.
        DeviceProfileFamily[] deviceProfileFamilies = DeviceProfileFamily.values();

        // Runs while the old columns still exist, which is why the conversion happens in the
        // pre-upgrade step and its results must wait in configs until after the restructure.
        sql.addQuery("select * from device_profile", rs ->
        {
            while(rs.next()) {
                // An ordinal of 0 selects the first declared DeviceProfileFamily constant, 1 the
                // second, and so on.
                DeviceProfileFamily family = deviceProfileFamilies[rs.getInt("family")];

                // Only the one family field that matches the row is set; the others keep whatever
                // the DeviceProfileConfiguration constructor leaves in them.
                DeviceProfileConfiguration configuration = new DeviceProfileConfiguration();

                switch(family) {
                    case VB_400: configuration.vb400 = deviceProfileRowToVB400Configuration(rs); break;
                    case VB: configuration.vb = deviceProfileRowToVBConfiguration(rs); break;
                    case VT: configuration.vt = deviceProfileRowToVTConfiguration(rs); break;
                    case BW: configuration.bw = deviceProfileRowToBWConfiguration(rs); break;
                    // GENERIC has no columns of its own, so an empty placeholder object is stored
                    // just to mark the family field as present.
                    case GENERIC: configuration.generic = new Object(); break;

                    // Any other family stores no family-specific settings, only the overrides
                    // below.
                    default: break;
                }

                String settingOverrides = rs.getString("setting_overrides");

                // wasNull reports on the most recently read column, so it must come straight after
                // the getString above; a SQL NULL leaves both override fields unset instead of
                // calling the parser with null.
                if(!rs.wasNull()) {
                    // Element 0 holds the joined json= values and element 1 the remaining
                    // key=value lines, as built by parseSettingOverrides.
                    String[] settings = parseSettingOverrides(settingOverrides);
                    configuration.jsonOverrides = settings[0];
                    configuration.settingsOverrides = settings[1];
                }

                // Serialised now rather than at write-back, so the map holds plain strings that
                // the binder can bind directly.
                configs.put(rs.getLong("id"), configuration.toJsonString());
            }
        });

        // Called after this class's query has been added to the same Sql, so the rows are read
        // before any pre-upgrade work that the superclass queues.
        super.doPreUpgradeOperations(sql);
    }

    /**
     * Starts from VB400DeviceProfileConfiguration.getDefault() so fields missing from older
     * schemas keep their defaults; enum columns hold ordinals into each enum's values() array, and
     * JDBC getInt/getBoolean give 0/false for SQL NULL.
     */
    private VB400DeviceProfileConfiguration deviceProfileRowToVB400Configuration(ResultSet rs) throws SQLException
    {
        // A new Gson is built on each call, so once per VB_400 row.
        Gson gson = MetadataGsonBuilder.createSimpleGson();

        VB400DeviceProfileConfiguration config = VB400DeviceProfileConfiguration.getDefault();

        // Each enum lookup indexes values() by the stored ordinal; an ordinal past the end of the
        // enum throws and aborts the whole query callback.
        config.videoResolution = DeviceProfileVideoResolution.values()[rs.getInt("video_resolution")];
        config.videoOptimisation = DeviceProfileVideoOptimisation.values()[rs.getInt("video_optimisation")];
        config.videoEncoder = DeviceProfileVideoEncoder.values()[rs.getInt("video_encoder")];
        config.frameRate = rs.getInt("frame_rate");
        config.recordAudio = rs.getBoolean("record_audio");

        // Reading a column that is not in the result set throws SQLException, so the guard lets
        // older databases without it upgrade, leaving the getDefault() value in place.
        if(oldSchema.getTables().get("device_profile").findColumn("audio_initially_muted") != null) {
            // Only read when the old schema has this column
            config.audioInitiallyMuted = rs.getBoolean("audio_initially_muted");
        }

        config.audioCodec = DeviceProfileAudioCodec.values()[rs.getInt("audio_codec")];
        config.maxRecordingFileDurationSeconds = rs.getInt("max_recording_file_duration_seconds");
        config.alarmOnStorageFull = rs.getBoolean("alarm_on_storage_full");
        config.alarmOnLowBattery = rs.getBoolean("alarm_on_low_battery");
        config.alarmOnStartStopRecording = rs.getBoolean("alarm_on_start_stop_recording");
        config.alarmWhileRecordingPeriod = rs.getInt("alarm_while_recording_period");
        config.hushModeAlarmsEnabled = rs.getBoolean("hush_mode_alarms_enabled");
        config.hideAllLeds = rs.getBoolean("hide_all_leds");
        config.frontLedsEnabled = rs.getBoolean("front_leds_enabled");
        config.usbLedsEnabled = rs.getBoolean("usb_leds_enabled");
        config.suspendLedEnabled = rs.getBoolean("suspend_led_enabled");
        config.usbBuzzerEnabled = rs.getBoolean("usb_buzzer_enabled");
        config.prerecordLedEnabled = rs.getBoolean("prerecord_led_enabled");
        // Gson returns null for a null JSON string, so a NULL column sets this field to null
        // rather than keeping the default.
        config.ledPatternSettings = gson.fromJson(rs.getString("led_pattern_settings"), DeviceLedPatternSettings.class);
        config.recordingAlarmSettings = gson.fromJson(rs.getString("recording_alarm_settings"), RecordingAlarmSettings.class);
        config.burnInDateTime = rs.getBoolean("burn_in_date_time");
        config.overwriteFootageWhenFull = rs.getBoolean("overwrite_footage_when_full");
        config.prerecordSeconds = rs.getInt("prerecord_seconds");
        config.gpsEnabled = rs.getBoolean("gps_enabled");
        config.prerecordAudio = rs.getBoolean("prerecord_audio");
        config.streamingOnly = rs.getBoolean("streaming_only");
        config.prerecordVideo = rs.getBoolean("prerecord_video");
        config.postrecordSeconds = rs.getInt("postrecord_seconds");
        config.allowRecordingInHushMode = rs.getBoolean("allow_recording_in_hush_mode");
        config.idleOffSinceChargerSecs = rs.getInt("idle_off_since_charger_secs");
        config.idleBehaviour = DeviceProfileIdleBehaviour.values()[rs.getInt("idle_behaviour")];
        config.yaHolsterAwareCount = rs.getInt("ya_holster_aware_count");
        config.yaHolsterAwarePool = rs.getBoolean("ya_holster_aware_pool");
        config.parEnabled = rs.getBoolean("par_enabled");
        config.parDelaySeconds = rs.getInt("par_delay_seconds");
        config.parBeaconTimeoutMs = rs.getInt("par_beacon_timeout_ms");
        config.parSensitivityRangeRssi = rs.getInt("par_sensitivity_range_rssi");

        // The old boolean becomes the MobileAppType choice: true gives COMPANION_APP with the OS
        // fixed to "ANDROID", and false gives NONE with companionAppOs left at its default.
        boolean compAppEnabled = rs.getBoolean("companion_app_enabled");

        if(compAppEnabled) {
            config.mobileAppEnabled = MobileAppType.COMPANION_APP;
            config.companionAppOs = "ANDROID";
        }
        else {
            config.mobileAppEnabled = MobileAppType.NONE;
        }

        // These companion flags are copied whatever the enabled state above, so a disabled app
        // still carries its old sub-settings.
        config.companionAppBluetooth = rs.getBoolean("companion_app_bluetooth");
        config.companionAppEnableAgentLocation = rs.getBoolean("companion_app_enable_agent_location");
        config.companionAppEnableAgentLiveStream = rs.getBoolean("companion_app_enable_agent_live_stream");
        config.suppressRecordingMs = rs.getInt("suppress_recording_ms");

        // Same guard as audio_initially_muted: without the column, audioProfile keeps the
        // getDefault() value.
        if(oldSchema.getTables().get("device_profile").findColumn("audio_profile") != null) {
            // Only read when the old schema has this column
            config.audioProfile = DeviceProfileAudioProfile.values()[rs.getInt("audio_profile")];
        }

        config.deviceModeSettings = gson.fromJson(rs.getString("device_mode_settings"), DeviceModeSettings.class);
        // Hold and double-click timing share the DeviceProfileButtonTiming enum, each indexed by
        // its own stored ordinal.
        config.holdTiming = DeviceProfileButtonTiming.values()[rs.getInt("hold_timing")];
        config.doubleClickTiming = DeviceProfileButtonTiming.values()[rs.getInt("double_click_timing")];
        config.gestures = gson.fromJson(rs.getString("gestures"), GesturesAdto.class);
        // For example, a stored 1 selects the second declared DeviceBluetoothRadioType constant.
        config.bluetoothRadioType = DeviceBluetoothRadioType.values()[rs.getInt("bluetooth_radio_type")];
        config.radioEmergencyActivatesRecordings = rs.getBoolean("radio_emergency_activates_recordings");
        return config;
    }

    /**
     * Builds the VB settings from a plain constructor rather than a default factory, so any field
     * not read here keeps its constructor value; this family has enhancedNightVision and
     * audioConsentRequired, which VB_400 does not read.
     */
    private VBDeviceProfileConfiguration deviceProfileRowToVBConfiguration(ResultSet rs) throws SQLException
    {
        // As in the VB_400 converter, the JSON columns below become null when the column is NULL.
        Gson gson = MetadataGsonBuilder.createSimpleGson();

        VBDeviceProfileConfiguration config = new VBDeviceProfileConfiguration();

        config.videoResolution = DeviceProfileVideoResolution.values()[rs.getInt("video_resolution")];
        config.frameRate = rs.getInt("frame_rate");
        config.enhancedNightVision = rs.getBoolean("enhanced_night_vision");
        config.recordAudio = rs.getBoolean("record_audio");
        config.alarmOnStorageFull = rs.getBoolean("alarm_on_storage_full");
        config.alarmOnLowBattery = rs.getBoolean("alarm_on_low_battery");
        config.alarmOnStartStopRecording = rs.getBoolean("alarm_on_start_stop_recording");
        config.alarmWhileRecordingPeriod = rs.getInt("alarm_while_recording_period");
        config.hushModeAlarmsEnabled = rs.getBoolean("hush_mode_alarms_enabled");
        config.hideAllLeds = rs.getBoolean("hide_all_leds");
        config.frontLedsEnabled = rs.getBoolean("front_leds_enabled");
        config.usbLedsEnabled = rs.getBoolean("usb_leds_enabled");
        config.suspendLedEnabled = rs.getBoolean("suspend_led_enabled");
        config.usbBuzzerEnabled = rs.getBoolean("usb_buzzer_enabled");
        config.prerecordLedEnabled = rs.getBoolean("prerecord_led_enabled");
        config.ledPatternSettings = gson.fromJson(rs.getString("led_pattern_settings"), DeviceLedPatternSettings.class);
        config.recordingAlarmSettings = gson.fromJson(rs.getString("recording_alarm_settings"), RecordingAlarmSettings.class);
        config.burnInDateTime = rs.getBoolean("burn_in_date_time");
        config.overwriteFootageWhenFull = rs.getBoolean("overwrite_footage_when_full");
        config.prerecordSeconds = rs.getInt("prerecord_seconds");
        config.gpsEnabled = rs.getBoolean("gps_enabled");
        config.audioConsentRequired = rs.getBoolean("audio_consent_required");
        config.prerecordAudio = rs.getBoolean("prerecord_audio");
        config.streamingOnly = rs.getBoolean("streaming_only");
        config.idleOffSinceChargerSecs = rs.getInt("idle_off_since_charger_secs");
        config.deviceModeSettings = gson.fromJson(rs.getString("device_mode_settings"), DeviceModeSettings.class);
        config.gestures = gson.fromJson(rs.getString("gestures"), GesturesAdto.class);
        return config;
    }

    /**
     * VT rows carry only three flags; NULL values read as false.
     */
    private VTDeviceProfileConfiguration deviceProfileRowToVTConfiguration(ResultSet rs) throws SQLException
    {
        VTDeviceProfileConfiguration config = new VTDeviceProfileConfiguration();

        config.streamingOnly = rs.getBoolean("streaming_only");
        config.recordAudio = rs.getBoolean("record_audio");
        config.burnInDateTime = rs.getBoolean("burn_in_date_time");
        return config;
    }

    /**
     * BW keeps just the server string, which stays null when the column is NULL.
     */
    private BwDeviceProfileConfiguration deviceProfileRowToBWConfiguration(ResultSet rs) throws SQLException
    {
        BwDeviceProfileConfiguration config = new BwDeviceProfileConfiguration();

        config.externalAppServer = rs.getString("external_app_server");
        return config;
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException
    {
        // Reset before anything is queued so that a second run of this method starts a new pass
        // over configs instead of reusing an exhausted iterator.
        configIterator = null;
        // The superclass's post-upgrade work is queued before the update below, so the new
        // configuration column is written after it.
        super.doPostUpgradeOperations(sql);

        // The binder is driven by repeated next()/bind() calls, one statement per map entry; an
        // empty map gives no updates at all.
        sql.addBindingUpdate("update device_profile set configuration = ? where id = ?", new Sql.Binder()
        {
            @Override
            public boolean next() {
                // The iterator cannot be created earlier because configs is only filled when the
                // queued pre-upgrade query actually runs.
                if(configIterator == null) {
                    configIterator = configs.entrySet().iterator();
                }
                return configIterator.hasNext();
            }

            @Override
            public void bind(PreparedStatement stmt) throws SQLException
            {
                // Consumes the entry that the preceding next() confirmed exists; calling bind
                // without next would throw NoSuchElementException once the map is exhausted.
                Map.Entry<Long, String> entry = configIterator.next();
                // Parameter indexes follow the placeholder order in the SQL: 1 is the
                // configuration text and 2 is the row id.
                stmt.setLong(2, entry.getKey());
                stmt.setString(1, entry.getValue());
            }
        });

        // Blanks the stored profile hash in every row of the configuration table after the per-row
        // updates are queued.
        sql.addExecute("update configuration set device_profiles_hash = ''");
    }

    // --------------------------------------------------------------------------------------------
    // Static config parsing
    // --------------------------------------------------------------------------------------------

    private static String[] parseSettingOverrides(String settingOverrides)
    {
        // Splits the override text line by line into json= values and all other key=value lines.
        // For example, the text "json={\"a\":1}\nfoo=bar\njson=\nnoequals" gives "{\"a\":1}\n" and
        // "foo=bar\n"; the empty json value and the line without '=' are dropped.
        String settingOverridesWithoutJson = "";
        String jsonOverrides = "";

        try {
            // The caller passes only non-null text, having checked wasNull, because a StringReader
            // over null throws NullPointerException.
            try(BufferedReader reader = new BufferedReader(new StringReader(settingOverrides))) {

                String line;

                while((line = reader.readLine()) != null) {

                    // Only the first '=' splits the line, so a value may itself contain '='
                    // characters.
                    int equalsIndex = line.indexOf('=');

                    if(equalsIndex != -1) {

                        String key = line.substring(0, equalsIndex);
                        String value = line.substring(equalsIndex + 1);

                        // The key must equal "json" exactly, with no trimming or case folding, so
                        // " json" or "JSON" lines are kept as ordinary settings.
                        if("json".equals(key)) {
                            // An empty json value adds nothing, so repeated blank json= lines
                            // leave no stray newlines.
                            if(!StringUtil.isEmpty(value)) {
                                jsonOverrides += value + '\n';
                            }
                            continue;
                        }

                        // The whole original line is kept, with every line ending normalised to a
                        // single '\n'.
                        settingOverridesWithoutJson += line + '\n';
                    }
                }

                return new String[] { jsonOverrides, settingOverridesWithoutJson };

            }
        } catch(IOException e) {
            // Reading from an in-memory StringReader does not do real I/O, so this checked
            // exception is rethrown unchecked rather than declared.
            throw new Error(e);
        }
    }

    /**
     * Returns null for each listed old device_profile column instead of deferring to the
     * superclass; the settings those columns held were already captured in configs. Every other
     * column, including the same names in other tables, goes through super.getRenamedColumnName.
     */
    @Override
    public String getRenamedColumnName(Table table, Column column)
    {
        // Each check matches on both table and column name, so the order of these lines does not
        // change the result.
        if(column.namesMatch(table, "device_profile", "companion_app_enable_agent_live_stream"))               return null;
        if(column.namesMatch(table, "device_profile", "companion_app_bluetooth"))                               return null;
        if(column.namesMatch(table, "device_profile", "front_leds_enabled"))                                    return null;
        if(column.namesMatch(table, "device_profile", "external_app_server"))                                   return null;
        if(column.namesMatch(table, "device_profile", "companion_app_enabled"))                                 return null;
        if(column.namesMatch(table, "device_profile", "idle_behaviour"))                                        return null;
        if(column.namesMatch(table, "device_profile", "alarm_on_low_battery"))                                  return null;
        if(column.namesMatch(table, "device_profile", "gestures"))                                              return null;
        if(column.namesMatch(table, "device_profile", "hush_mode_alarms_enabled"))                              return null;
        if(column.namesMatch(table, "device_profile", "setting_overrides"))                                     return null;
        if(column.namesMatch(table, "device_profile", "suspend_led_enabled"))                                   return null;
        if(column.namesMatch(table, "device_profile", "overwrite_footage_when_full"))                           return null;
        if(column.namesMatch(table, "device_profile", "par_enabled"))                                           return null;
        if(column.namesMatch(table, "device_profile", "alarm_on_start_stop_recording"))                         return null;
        if(column.namesMatch(table, "device_profile", "led_pattern_settings"))                                  return null;
        if(column.namesMatch(table, "device_profile", "usb_leds_enabled"))                                      return null;
        if(column.namesMatch(table, "device_profile", "par_beacon_timeout_ms"))                                 return null;
        if(column.namesMatch(table, "device_profile", "recording_alarm_settings"))                              return null;
        if(column.namesMatch(table, "device_profile", "record_audio"))                                          return null;
        if(column.namesMatch(table, "device_profile", "streaming_only"))                                        return null;
        if(column.namesMatch(table, "device_profile", "prerecord_seconds"))                                     return null;
        if(column.namesMatch(table, "device_profile", "usb_buzzer_enabled"))                                    return null;
        if(column.namesMatch(table, "device_profile", "video_resolution"))                                      return null;
        if(column.namesMatch(table, "device_profile", "par_delay_seconds"))                                     return null;
        if(column.namesMatch(table, "device_profile", "ya_holster_aware_count"))                                return null;
        if(column.namesMatch(table, "device_profile", "audio_consent_required"))                                return null;
        if(column.namesMatch(table, "device_profile", "prerecord_led_enabled"))                                 return null;
        if(column.namesMatch(table, "device_profile", "suppress_recording_ms"))                                 return null;
        if(column.namesMatch(table, "device_profile", "par_sensitivity_range_rssi"))                            return null;
        if(column.namesMatch(table, "device_profile", "frame_rate"))                                            return null;
        if(column.namesMatch(table, "device_profile", "ya_holster_aware_pool"))                                 return null;
        if(column.namesMatch(table, "device_profile", "gps_enabled"))                                           return null;
        if(column.namesMatch(table, "device_profile", "prerecord_video"))                                       return null;
        if(column.namesMatch(table, "device_profile", "enhanced_night_vision"))                                 return null;
        if(column.namesMatch(table, "device_profile", "alarm_while_recording_period"))                          return null;
        if(column.namesMatch(table, "device_profile", "companion_app_enable_agent_location"))                   return null;
        if(column.namesMatch(table, "device_profile", "burn_in_date_time"))                                     return null;
        if(column.namesMatch(table, "device_profile", "hide_all_leds"))                                         return null;
        if(column.namesMatch(table, "device_profile", "max_recording_file_duration_seconds"))                   return null;
        if(column.namesMatch(table, "device_profile", "prerecord_audio"))                                       return null;
        if(column.namesMatch(table, "device_profile", "alarm_on_storage_full"))                                 return null;
        if(column.namesMatch(table, "device_profile", "idle_off_since_charger_secs"))                           return null;
        if(column.namesMatch(table, "device_profile", "device_mode_settings"))                                  return null;
        if(column.namesMatch(table, "device_profile", "radio_emergency_activates_recordings"))                  return null;
        if(column.namesMatch(table, "device_profile", "video_optimisation"))                                    return null;
        if(column.namesMatch(table, "device_profile", "allow_recording_in_hush_mode"))                          return null;
        if(column.namesMatch(table, "device_profile", "audio_codec"))                                           return null;
        if(column.namesMatch(table, "device_profile", "ble_radio_smart_ready"))                                 return null;
        if(column.namesMatch(table, "device_profile", "bluetooth_radio_type"))                                  return null;
        if(column.namesMatch(table, "device_profile", "double_click_timing"))                                   return null;
        if(column.namesMatch(table, "device_profile", "hold_timing"))                                           return null;
        if(column.namesMatch(table, "device_profile", "postrecord_seconds"))                                    return null;
        if(column.namesMatch(table, "device_profile", "video_encoder"))                                         return null;
        if(column.namesMatch(table, "device_profile", "audio_profile"))                                         return null;
        if(column.namesMatch(table, "device_profile", "audio_initially_muted"))                                 return null;
        return super.getRenamedColumnName(table, column);
    }
}
