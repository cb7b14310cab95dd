/*
 * Describes, for every configuration metadata type, how it is set for configuration import and
 * which import modes it allows. The constructor walks all ConfigurationMetadataType values once.
 * It reads the current mode from the ImportExportConfig's replace and merge sets, and the allowed
 * modes from the two static sets REPLACE_TYPES and MERGE_TYPES. The entries come back sorted by
 * type, and the allowed actions are flattened to a string.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.ImportExportConfig;
import com.albenex.pss.manager.model.ImportExportConfigAllowedActions;
import com.albenex.pss.manager.model.Settings;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class ImportExportConfigAdto extends BaseSettingsAdto {
    
    /**
     * Types that allow the REPLACE import mode. A type may sit in both sets, in neither, or in
     * one.
     */
    public static final EnumSet<ImportExportConfig.ConfigurationMetadataType> REPLACE_TYPES =
            EnumSet.of(ImportExportConfig.ConfigurationMetadataType.DELETION_POLICY,
                    ImportExportConfig.ConfigurationMetadataType.PASSWORD_COMPLEXITY);
    /**
     * Types that allow the MERGE import mode.
     */
    public static final EnumSet<ImportExportConfig.ConfigurationMetadataType> MERGE_TYPES =
            EnumSet.of(ImportExportConfig.ConfigurationMetadataType.SHAREABLE_DEVICE_KEYS,
                    ImportExportConfig.ConfigurationMetadataType.ROLES,
                    ImportExportConfig.ConfigurationMetadataType.IMPORT_PROFILES,
                    ImportExportConfig.ConfigurationMetadataType.EXPORT_PROFILES,
                    ImportExportConfig.ConfigurationMetadataType.CUSTOM_FIELDS,
                    ImportExportConfig.ConfigurationMetadataType.DEVICE_PROFILES,
                    ImportExportConfig.ConfigurationMetadataType.WIFI_PROFILES,
                    ImportExportConfig.ConfigurationMetadataType.VN_PROFILES);
    
    /**
     * One metadata type with its configured import mode (null when none is set) and the modes it
     * allows.
     */
    public static class ImportConfigMetadataAdto {

        public enum ImportType {
            REPLACE, MERGE;
        }

        public ImportExportConfig.ConfigurationMetadataType type;
        public ImportType importType;
        /**
         * Final, yet a mutable EnumSet; the constructor stores the reference it is given.
         */
        public final EnumSet<ImportType> supportedImportTypes;

        ImportConfigMetadataAdto(ImportExportConfig.ConfigurationMetadataType type, ImportType importType, EnumSet<ImportType> supportedImportTypes) {
            this.type = type;
            this.importType = importType;
            this.supportedImportTypes = supportedImportTypes;
        }
    }
    
    public Set<ImportConfigMetadataAdto> configExportItems;
    public String allowedActions;

    /**
     * The base class receives the settings and the readOnly flag first; then the import and export
     * configuration is read from the same settings.
     */
    public ImportExportConfigAdto(Settings settings, boolean readOnly, ImportExportConfigAllowedActions allowedActions) {
        super(settings, readOnly);
        ImportExportConfig importExportConfig = settings.getImportExportConfig();

        configExportItems = Arrays.stream(ImportExportConfig.ConfigurationMetadataType.values())
                .map(type -> {
                    // The replace set is checked before the merge set, so a type listed in both
                    // shows REPLACE. A type listed in neither gets null.
                    ImportConfigMetadataAdto.ImportType importType =
                            importExportConfig.getReplace().contains(type) ? ImportConfigMetadataAdto.ImportType.REPLACE :
                                    importExportConfig.getMerge().contains(type) ? ImportConfigMetadataAdto.ImportType.MERGE :
                                            null;
                    // The allowed modes come only from the static sets, not from the stored
                    // config. ROLES gives {MERGE}, DELETION_POLICY gives {REPLACE}, and a type in
                    // neither set gives an empty set, even if the config names a mode for it.
                    EnumSet<ImportConfigMetadataAdto.ImportType> supportedTypes = EnumSet.noneOf(ImportConfigMetadataAdto.ImportType.class);
                    if (REPLACE_TYPES.contains(type)) {
                        supportedTypes.add(ImportConfigMetadataAdto.ImportType.REPLACE);
                    }
                    if (MERGE_TYPES.contains(type)) {
                        supportedTypes.add(ImportConfigMetadataAdto.ImportType.MERGE);
                    }
                    return new ImportConfigMetadataAdto(type, importType, supportedTypes);
                })
                .collect(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(t -> t.type))));

        this.allowedActions = allowedActions.asString();
    }


}
