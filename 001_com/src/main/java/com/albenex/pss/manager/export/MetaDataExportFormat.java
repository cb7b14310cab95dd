/*
 * Holds the metadata file name and the JSON key names used in exported metadata, together with the
 * format version written and the lowest reader version the export requires.
 */
package com.albenex.pss.manager.export;

public class MetaDataExportFormat
{
   public static final String METADATA_FILE_NAME = "metadata.json";

   public static final String FORMAT_VERSION_NAME ="version";
   /**
    * Written under the "version" key; raise it whenever the layout of the keys below changes.
    */
   public static final int    FORMAT_VERSION = 1;

   public static final String MIN_SUPPORTED_FORMAT_VERSION_NAME = "requiredVersion";
   /**
    * Written under the "requiredVersion" key, so a reader older than this number can tell that it
    * cannot read the export.
    */
   public static final int    MIN_SUPPORTED_FORMAT_VERSION = 1;

   public static final String VERSION_WINDOW_NAME = "replicationVersionWindow";

   /**
    * Keys for the collections of exported records, one array per kind of record.
    */
   public static final String VIDEO_FILES_NAME = "videoFiles";
   public static final String INCIDENTS_NAME = "incidents";
   public static final String LOG_ENTRIES_NAME = "logEntries";
   public static final String GEO_LOCATION_ENTRIES_NAME = "geoLocationEntries";
   public static final String CHARGE_ENTRIES_NAME = "chargeEntries";
   public static final String USER_PAIRING_PROFILES_NAME = "pairingProfiles";
   public static final String OFFICER_PREFERENCES_NAME = "officerPreferences";
   }
