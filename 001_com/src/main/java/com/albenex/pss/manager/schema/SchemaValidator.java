/*
 * Checks a Schema against rules for the current DatabaseType and collects every violation as a
 * readable string instead of stopping at the first. Type checking looks up each column's type name
 * in a per-database allow-list, where binary and bounded nvarchar types are accepted only for
 * listed table and column pairs or for indexed columns. Name checking requires table, column,
 * index, unique-constraint and foreign-key names to be lower case. An empty result means no
 * violation was found.
 */
package com.albenex.pss.manager.schema;

import com.albenex.pss.manager.hibernate.DatabaseType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SchemaValidator {


    /**
     * Type checks run before name checks, so type messages come first in the returned list.
     */
    public static List<String> validateSchema(Schema s) {
        List<String> errs = new ArrayList<>();
        checkTypesValid(s, errs);
        checkNamesValid(s, errs);
        return errs;

    }

    private static void checkTypesValid(Schema s, List<String> errs) {
        for (Table t : s.getTables().values()) {
            for (Column c : t.getColumns().values()) {
                if (!isValidType(t,c)) {
                    // E.g. a column notes of type json in table device on PostgreSQL gives
                    // "Invalid type device.notes json".
                    errs.add("Invalid type " + t.getName() + "." + c.getName() + " " + c.getTypeName());
                }
            }
        }
    }

    private static void checkNamesValid(Schema s, List<String> errs) {
        for (Table t : s.getTables().values()) {
            checkNameValid(t.getName(), t, errs);
            for (Column c : t.getColumns().values()) {
                checkNameValid(c.getName(), c, errs);
            }
            for (Index i: t.getIndexes().values()) {
                checkNameValid(i.getName(), i, errs);
            }
            for (Unique u: t.getUniqueConstraints().values()) {
                checkNameValid(u.getName(), u, errs);
            }
            if (t.getPrimaryKey() != null)
                checkNameValid(t.getName(), t, errs);
            for (ForeignKey fk: t.getFkConstraints().values()) {
                checkNameValid(fk.getName(), fk, errs);
            }
        }
    }

    private static void checkNameValid(String name, Object schemaObject, List<String> errs) {
        // Locale.ROOT keeps the result independent of the JVM default locale, e.g. "Device" fails
        // and "device" passes; the message uses the object's toString.
        if (!name.equals(name.toLowerCase(Locale.ROOT)))
            errs.add(schemaObject + " name is not lower case");
    }




    @SuppressWarnings("SelectionToEnum")
    private static boolean isValidType(Table t, Column c) {
        String type = c.getTypeName();
        switch (DatabaseType.get()) {
            case POSTGRES: {
                switch (type) {
                    case "int8":
                    case "int4":
                    case "bool":
                    case "float8":
                    case "text":
                    case "timestamp":
                    case "int2":
                    case "date":
                    case "time":
                    case "uuid":
                        return true;
                    case "bytea":
                        return isLegitBinaryColumn(t, c);
                    default:
                        return false;
                }
            }
            case SQLSERVER: {
                switch (type) {
                case "bigint":
                case "int":
                case "bit":
                case "float":
                case "nvarchar(max)":
                case "datetime2(3)":
                case "smallint":
                case "date":
                case "time":
                case "uniqueidentifier":
                    return true;
                case "varbinary(max)":
                    return isLegitBinaryColumn(t, c);
                case "nvarchar(400)":
                case "nvarchar(255)":
                case "nvarchar(254)":
                case "nvarchar(128)":
                case "nvarchar(2048)":
                case "nvarchar(17)":
                case "nvarchar(3)":
                    return isLegitVarcharNonMaxColumn(t, c);
                default:
                    return false;
                }
            }
            default:
                // Any other database type is an Error, not a validation message.
                throw new Error("unknown database type");
        }
    }

    /** Columns that are allowed to hold binary data. */
    private static boolean isLegitBinaryColumn(Table t, Column c) {
        // Most entries pass a table name and a column name to namesMatch; ssid is accepted by
        // column name in any table.
        return c.namesMatch(t, "settings", "web_logo")
                || c.name.equals("ssid")
                || c.namesMatch(t, "audit_log", "digest_bytes")
                || c.namesMatch(t, "permission", "principal")
                || c.namesMatch(t, "language_pack", "yaml")
                || c.namesMatch(t, "audit_language_pack", "yaml")
                || c.namesMatch(t, "settings", "vds_certificate_bytes")
                || c.namesMatch(t, "settings", "vds_certificate_passphrase")
                || c.namesMatch(t, "vds_site_account", "site_secret")
                || c.namesMatch(t, "ccvault_config", "tls_key")
                || c.namesMatch(t, "ccvault_config", "signing_key")
                || c.namesMatch(t, "video_file_digest", "digest_bytes")
                || c.namesMatch(t, "asset_file_digest", "digest_bytes")
                || c.namesMatch(t, "private_key", "scrambled_private_key")
                || c.namesMatch(t, "certificate", "certificate")
                || c.namesMatch(t, "video_file_trusted_timestamp", "trusted_timestamp_request")
                || c.namesMatch(t, "video_file_trusted_timestamp", "trusted_timestamp_response")
                ;
    }

    /** Columns that are allowed to use a bounded nvarchar length. */
    private static boolean isLegitVarcharNonMaxColumn(Table t, Column c) {
        // Checked in order: a primary-key, unique or indexed column passes first; every column of
        // charge_log is accepted by table name alone, and the rest must match a table and column
        // pair.
        return isIndexColumn(t, c)
                        || c.namesMatch(t, "pss_role", "name")
                        || t.name.equals("charge_log")
                        || c.namesMatch(t, "video_file", "original_name")
                        || c.namesMatch(t, "video_file", "asset_info")
                        || c.namesMatch(t, "asset_file", "name")
                        || c.namesMatch(t, "user_ble_profile", "host_mac_address")
                        || c.namesMatch(t, "pss_user", "authentication_id")
                        || c.namesMatch(t, "device", "serial_number")
                        || c.namesMatch(t, "export_recording", "evidence_id")
                        || c.namesMatch(t, "pss_user_rfid_id", "rfid_id")
                        || c.namesMatch(t, "audit_log_translation", "event_type_message")
                        || c.namesMatch(t, "audit_log_translation", "language_locale_code")
                    ;
    }

    /**
     * Whether the column is part of the primary key, a unique constraint or an index.
     */
    private static boolean isIndexColumn(Table t, Column c) {
        // Membership uses contains on each constraint's column collection, so it depends on how
        // Column defines equality.
        if (t.getPrimaryKey() != null && t.getPrimaryKey().getColumns().contains(c)) return true;
        if (t.getUniqueConstraints().values().stream().anyMatch(u -> u.getColumns().contains(c)))
            return true;
        if (t.getIndexes().values().stream().anyMatch(i -> i.getColumns().contains(c))) return true;
        return false;
    }

}
