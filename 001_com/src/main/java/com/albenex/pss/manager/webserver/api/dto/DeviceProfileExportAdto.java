/*
 * Wraps a device profile for export as JSON with a purpose marker, schema number and software
 * version, so an importer can recognise and check the file. The configuration is exported as a
 * JSON object built from the profile's parsed configuration.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class DeviceProfileExportAdto {
    /**
     * Purpose marker for files in the older format, kept separate from IMPORT_PURPOSE so the two
     * formats can be told apart.
     */
    public static String IMPORT_PURPOSE_PRE_15_2 = "deviceProfile";
    public static String IMPORT_PURPOSE = "deviceProfile2";
    public static int SCHEMA = 2;

    public int schema;
    public String swVersion;
    /**
     * Serialized under a leading-underscore key, which keeps the JSON key separate from the Java
     * field name.
     */
    @SerializedName("_import_purpose")
    public String importPurpose;
    public String name;
    public DeviceProfileFamily family;
    public JsonObject configuration;

    public DeviceProfileExportAdto() {}

    /**
     * Stamps the current purpose marker, schema 2 and the running software version, so every
     * export built this way is labelled as the newest format.
     */
    public DeviceProfileExportAdto(final DeviceProfile p) {
        this.name = p.getName();
        this.family = p.getFamily();
        this.configuration = p.getParsedConfiguration().toJsonObject();
        this.importPurpose = IMPORT_PURPOSE;
        this.schema = SCHEMA;
        this.swVersion = Version.getVdsReportedVersion();
    }
}
