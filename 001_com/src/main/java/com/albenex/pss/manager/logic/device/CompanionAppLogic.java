/*
 * Serves a companion mobile app: it issues single-use provisioning codes, assembles the
 * per-operator settings bundle the app receives, and reads back media metadata files uploaded from
 * a device. Media custom fields with a companion-app order index become property templates, cached
 * in a list guarded by propertiesLock together with a short hash over that list, the SSL setting,
 * the default shareable key fingerprint and the dev-agent configuration. A server-config listener
 * rebuilds either the list and hash or only the hash when relevant settings change. The
 * constructor loads the templates before registering that listener, and shutdown removes it.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.customFields.CustomFieldCoercer;
import com.albenex.pss.manager.logic.customFields.CustomFieldCoercerOptions;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.ApiKeyRole;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceAuxFile;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.MobileAppSettings;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VdsSettings;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomBoolField;
import com.albenex.pss.manager.model.custom_fields.CustomComputedAutoDeleteField;
import com.albenex.pss.manager.model.custom_fields.CustomComputedField;
import com.albenex.pss.manager.model.custom_fields.CustomDateField;
import com.albenex.pss.manager.model.custom_fields.CustomEnumerationField;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldConfig;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.CustomFieldVisitor;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.manager.model.custom_fields.CustomTextField;
import com.albenex.pss.manager.model.custom_fields.CustomTextListField;
import com.albenex.pss.manager.model.custom_fields.CustomTimestampField;
import com.albenex.pss.manager.model.custom_fields.CustomUrlField;
import com.albenex.pss.manager.model.deviceprofile.MobileAppAuthMode;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.MobileAppAllowedActions;
import com.albenex.pss.manager.webserver.api.dto.CompanionAppSecurityConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.DevagentConfigurationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.BleCompanionAppAdvertisementPolicy;
import com.albenex.pss.manager.webserver.api.external_agent.dto.BleCompanionAppServiceSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.CompanionAppMediaPropertyTemplate;
import com.albenex.pss.manager.webserver.api.external_agent.dto.CompanionAppSslConfigAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.CompanionAppVideoMetadataAdto;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;

public class CompanionAppLogic extends BaseLogic {
    private final static Log LOG = Log.makeLog();
    /**
     * Lifetime of a provisioning code, counted from the moment its record is created, so a code
     * stays usable for five minutes.
     */
    private final static Duration ONE_SHOT_CODE_EXPIRY_TIME = Duration.ofMinutes(5);
    /**
     * Sent unchanged as the BLE information report rate in every bundle for an enabled operator.
     */
    static final Integer GPS_REPORT_RATE = 0;
    /**
     * Pending provisioning codes keyed by their random id; an entry leaves either when it is
     * resolved, which makes each code single use, or when garbageIds finds it expired.
     */
    private final ConcurrentHashMap<String, OneShotProvisioningData> oneShotIds = new ConcurrentHashMap<>();
    private final PssServerListener.PreprocessConfigChangeListener changeListener;
    /**
     * Templates in ascending companion-app order index; cleared, refilled and read only while
     * holding propertiesLock.
     */
    private final List<CompanionAppMediaPropertyTemplate> properties = new ArrayList<>();
    private final Object propertiesLock = new Object();
    /**
     * First ten hex characters of an MD5 over the hashed inputs, so it changes whenever any of
     * them changes; guarded by propertiesLock.
     */
    private String configHash;

    public CompanionAppLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
        reloadProperties(); // before configuring any listeners, for safe initialization
        // Custom field or site changes need the templates rebuilt, and reloadProperties recomputes
        // the hash too; the other four flags only affect hash inputs. onFinished runs on every
        // path, including when no flag is set.
        this.changeListener = (changes, onFinished) -> {
            if (changes.customFieldsUpdated || changes.vdsSiteSettingsUpdated) {
                reloadProperties();
            } else if (changes.mobileAppSettingsChanged
                    || changes.shareableKeysUpdated
                    || changes.streamingServerConfigChanged
                    || changes.vdsServerSettingsUpdated) {
                computeConfigHash();
            }
            onFinished.run();
        };
        this.listeners.addServerListener(changeListener);
    }

    /**
     * Unregisters the listener added by the constructor; until this runs, config changes keep
     * reaching this instance.
     */
    public void shutdown() {
        listeners.removeServerListener(changeListener);
    }

    /**
     * Purges expired codes first, then stores a secure random id with the operator and audit
     * session that resolveOneShotId will later hand back; the id itself is kept out of the log.
     */
    public String createProvisioningOneShotId(PssUserOrGroup operator, AuditSession auditSession) {
        garbageIds();
        String id = StringUtil.generateSecureRandom(20);
        oneShotIds.put(id, new OneShotProvisioningData(id, operator, auditSession));
        LOG.info("Created one shot provisioning code");
        return id;
    }

    /**
     * Purging before the lookup means an expired code returns null even if it was still in the
     * map; remove makes a second call with the same id return null as well.
     */
    public OneShotProvisioningData resolveOneShotId(String id) {
        garbageIds();
        LOG.info("Retrieving one shot provisioning code");
        return oneShotIds.remove(id);
    }

    /**
     * Drops every entry whose expiry time lies strictly before now; isExpired logs each expired
     * entry it finds.
     */
    private void garbageIds() {
        Instant now = DateUtil.getInstant();
        oneShotIds.values().removeIf(pd -> pd.isExpired(now));
    }

    /**
     * Keeps visible media fields with a non-negative companion-app order index, sorts them by that
     * index and labels them in the server locale; e.g. fields with indexes 2, -1 and 0 yield
     * templates for the 0 and 2 fields in that order. The whole rebuild holds propertiesLock, so
     * readers never see a half-built list.
     */
    public void reloadProperties() {
        synchronized (propertiesLock) {
            properties.clear();
            CustomFieldSet customFieldSet = logic.customFieldsLogic()
                    .getFieldSet(CustomFieldFamily.MEDIA);
            CFLocale locale = CFLocale.fromServerLocale(getLogic().getSettings().getServerLocale());
            List<CustomField> fields = customFieldSet.getVisibleFields().stream()
                    .filter(f -> f.getOrderIndexCompanionApp() >= 0)
                    .sorted(Comparator.comparing(CustomField::getOrderIndexCompanionApp))
                    .toList();
            fields.forEach(field -> {
                // not all fields have a companion app representation; skip those
                CompanionAppMediaPropertyTemplate template = CompanionAppMediaPropertyTemplateBuilder.build(field, locale);
                if (template != null) {
                    properties.add(template);
                }
            });
            // The hash is recomputed inside the lock because the list it digests was just
            // replaced; computeConfigHash takes the same lock again, which a Java monitor allows
            // for the thread that holds it.
            computeConfigHash();
        }
    }

    /**
     * Maps one custom field to the template the app renders, or to null when its type has no
     * companion-app form.
     */
    static class CompanionAppMediaPropertyTemplateBuilder {
        /**
         * Fills the common attributes, then the visitor sets the type flag and type-specific
         * limits and marks support. Bool, text, text list, enumeration and tag list fields are
         * supported; date, timestamp, URL, computed and computed auto-delete fields leave the flag
         * false, so the partly filled template is dropped and null returned.
         */
        static CompanionAppMediaPropertyTemplate build(CustomField customField, CFLocale locale) {
            // A mutable holder, because the anonymous visitor cannot assign a local variable of
            // the enclosing method.
            AtomicBoolean supportsField = new AtomicBoolean();
            CompanionAppMediaPropertyTemplate tp = new CompanionAppMediaPropertyTemplate();
            tp.name = customField.getName();
            tp.displayName = customField.getLabel(locale);
            tp.mandatory = customField.isMandatory();
            tp.timeout = customField.getTimeoutSafe();

            customField.access(new CustomFieldVisitor() {
                @Override
                public void visitCustomBoolField(CustomBoolField cf) {
                    tp.isCheckbox = true;
                    supportsField.set(true);
                }

                @Override
                public void visitCustomTextField(CustomTextField cf) {
                    tp.isText = true;
                    tp.numTextLines = cf.getNumLines();
                    tp.maxLength = cf.getMaxLength();
                    // Validators are optional; without one the three validator fields stay unset.
                    if (cf.getValidator() != null) {
                        tp.validatorName =  cf.getValidator().getName();
                        tp.validatorDescription =  cf.getValidator().getDescription();
                        tp.validatorPattern =  cf.getValidator().getPattern();
                    }
                    supportsField.set(true);
                }

                @Override
                public void visitCustomTextListField(CustomTextListField cf) {
                    tp.isTextList = true;
                    tp.maxItems = cf.getMaxItems();
                    tp.maxLength = cf.getMaxLength();
                    supportsField.set(true);
                }

                @Override
                public void visitCustomEnumerationField(CustomEnumerationField cf) {
                    tp.isEnumeration = true;
                    // Enumeration and tag list fields fill the same value, label and criticality
                    // fields and differ only in the flag they set.
                    tp.validValues = cf.getListValues();
                    tp.validValueLabels = cf.getListValueLabels(locale);
                    tp.validValueCriticalities = cf.getListValueCriticalities();
                    supportsField.set(true);
                }

                @Override
                public void visitCustomTagListField(CustomTagListField cf) {
                    tp.isTagList = true;
                    tp.validValues = cf.getListValues();
                    tp.validValueLabels = cf.getListValueLabels(locale);
                    tp.validValueCriticalities = cf.getListValueCriticalities();
                    supportsField.set(true);
                }

                @Override public void visitCustomDateField(CustomDateField customDateField) {
                    // not supported yet
                }

                @Override public void visitCustomTimestampField(CustomTimestampField customTimestampField) {
                    // not supported yet
                }

                @Override public void visitCustomUrlField(CustomUrlField customUrlField) {
                    // not supported yet
                }

                @Override public void visitCustomComputedField(CustomComputedField customComputedField) {
                    // not supported yet
                }

                // Left empty like the other unsupported types, so these fields also produce null.
                @Override public void visitCustomComputedAutoDeleteField(CustomComputedAutoDeleteField field) {
                }
            });
            CustomFieldConfig config = customField.getConfig();
            // Localized labels are added only for supported fields that have a config; the labels
            // map is copied into a new HashMap, while each value's label map below is added as is.
            if (supportsField.get() && config != null) {
                tp.localizedDisplayName = (config.labels != null) ? new HashMap<>(config.labels) : null;
                List<CustomFieldConfig.CustomFieldValueConfig> valueConfigs = config.values;
                // Value configs whose labels are null are skipped, so e.g. three value configs
                // with an unlabelled middle one give a list of two maps; with no value configs the
                // list stays unset.
                if (!CollectionUtil.isEmpty(valueConfigs)) {
                    tp.localizedValueValueLabels = new ArrayList<>();
                    valueConfigs.forEach(vc -> {
                        if (vc.labels != null) tp.localizedValueValueLabels.add(vc.labels);
                    });
                }
            }
            return supportsField.get() ? tp : null;
        }
    }

    /**
     * Concatenates the templates as JSON (skipped when the list is empty), an -ssl marker when the
     * app uses SSL, the default shareable key fingerprint or nokey, and the hash code of the
     * dev-agent configuration built without an operator. E.g. no templates, no SSL and no key
     * digest the text nokey followed by that hash code.
     */
    private void computeConfigHash() {
        synchronized (propertiesLock) {
            StringBuilder sb = new StringBuilder();
            if (!properties.isEmpty()) {
                MetadataGsonBuilder.createSimpleGson().toJson(properties, sb);
            }
            if (getLogic().getSettings().getMobileAppSettings().useSsl) {
                sb.append("-ssl");
            }
            Key dsk = getLogic().shareableKeyLogic().getDefaultShareableKey();
            sb.append(dsk == null ? "nokey" : dsk.getFingerprint());

            // hashcode must include changes to the devagent configuration
            sb.append(getDevAgentConfiguration(null).hashCode());

            // An MD5 hex digest is 32 characters; only the first 10 are kept.
            configHash = DigestUtils.md5Hex(sb.toString()).substring(0, 10);
        }
    }

    /**
     * Read under the lock so callers see the value from the latest completed computation.
     */
    public String getConfigHash() {
        synchronized (propertiesLock) {
            return configHash;
        }
    }

    /**
     * Returns a stored streaming server configuration as is when one exists, ignoring
     * operatorName. Otherwise builds one from the device public address or its fallback for SSL,
     * host and port, and adds API key and secret only when operatorName is given, which may create
     * and persist that key. A null name therefore never touches the API key table.
     */
    private DevagentConfigurationAdto getDevAgentConfiguration(String operatorName) {
        DevagentConfigurationAdto devAgentConfiguration = getLogic().getSettings().getStreamingServerConfig();
        if (devAgentConfiguration == null) {
            devAgentConfiguration = new DevagentConfigurationAdto();

            VdsSettings vdsSettings = getLogic().getSettings().vdsSettings();
            PublicAddressConfig publicAddressConfig = vdsSettings.getWebServerConfig()
                .getDevicePublicAddressOrFallback();
            ServerAddress publicServerAddress = publicAddressConfig.parse();

            devAgentConfiguration.useSsl = publicServerAddress.useSsl;
            devAgentConfiguration.hostname = publicServerAddress.host;
            devAgentConfiguration.port = publicServerAddress.port;

            if (operatorName != null) {
                ApiKey credentials = getApiKeyForCompanionApp(operatorName, true);
                devAgentConfiguration.apiKey = credentials.getKey();
                devAgentConfiguration.apiSecret = credentials.getSecret();
            }
        }
        return devAgentConfiguration;
    }

    /**
     * Builds the bundle for one operator name. The public key, a credential-free dev-agent
     * configuration and the client-certificate flag are always set; everything else needs an
     * existing operator whose permission string contains the letter a, and is otherwise left as
     * CompanionAppDeviceInfo initializes it.
     */
    public CompanionAppDeviceInfo getCompanionAppServerSettings(MobileAppAuthMode authMode, String operatorName) {
        PssUserOrGroup operator = logic.userAndGroupLogic().<PssUserOrGroup>findPssUser(operatorName);
        MobileAppSettings companionAppSettings = logic.getSettings().getMobileAppSettings();
        CompanionAppDeviceInfo info = new CompanionAppDeviceInfo();
        info.publicKeyOpaque = MetadataGsonBuilder.createSimpleGson()
                .toJson(Key.toKeyAdto(logic.shareableKeyLogic().getDefaultShareableKey(), false));
        // Credentials, which may create and persist a MobileApp API key, are added only for enabled operators.
        info.devAgentConfiguration = getDevAgentConfiguration(null);

        info.verifyClientCertificates = (authMode == MobileAppAuthMode.CLIENT_CERTIFICATE);

        if (operator != null) {
            MobileAppAllowedActions allowedActions = MobileAppAllowedActions.of(getLogic(), operator);
            info.permissions = allowedActions.asString();
            info.permissionToAllowStreaming = allowedActions.canUseAllowStreaming();
            // Enabled only for a non-null permission string containing a; e.g. ae enables and also
            // passes templates, while e alone enables nothing.
            info.enabled = info.permissions != null && info.permissions.contains("a");
            if (info.enabled) {
                // With no stored streaming configuration, this replaces the credential-free one
                // with one carrying the operator's API key and secret.
                info.devAgentConfiguration = getDevAgentConfiguration(operatorName);
                // Templates and hash are copied under one lock so the hash matches the list sent;
                // the templates go out only when the permissions contain e, the hash in either
                // case.
                synchronized (propertiesLock) {
                    if (info.permissions.contains("e")) {
                        info.properties.addAll(properties);
                    }
                    info.configHash = configHash;
                }
                // Next fetch time for the app: now plus the configured update interval.
                info.configUpdateTime = DateUtil.getInstant().plus(getLogic().getSettings().getCompanionAppDeviceUpdateInterval());

                // Any failure while loading certificates is rethrown as Error, aborting the whole
                // bundle rather than returning it without security data.
                try {
                    CertificateLogic certificateLogic = getLogic().certificateLogic();
                    StoredCertificateChain certChain = certificateLogic.compAppCertLogic().getEstateAuthDeviceServerCertificate(operator);
                    CompanionAppSecurityConfigAdto security = new CompanionAppSecurityConfigAdto();
                    security.estateAuthServerCertificate = certificateLogic.mkCertAdto(certChain);
                    security.estateTrustAnchors = certificateLogic.compAppCertLogic().getCompAppAuthCaTrustAnchors()
                            .stream()
                            .map(certificateLogic::mkTrustAnchorAdto)
                            .collect(Collectors.toList());
                    info.security = security;

                    // The SSL signing certificate is loaded and sent only when the app is set to
                    // use SSL.
                    if (companionAppSettings.useSsl) {
                        StoredCertificateChain sslCertChain = certificateLogic.compAppCertLogic().getAndroidSslSigningCertificate();
                        info.ssl = new CompanionAppSslConfigAdto();
                        info.ssl.sslSigningKey = certificateLogic.mkCertAdto(sslCertChain);
                    }

                } catch (Throwable t) {
                    throw new Error(t);
                }

                // BLE is always switched on for an enabled operator, with the report rate from
                // GPS_REPORT_RATE and the advertisement duration from the init settings.
                info.ble = new BleCompanionAppServiceSettingsAdto();
                info.ble.enable = true;
                info.ble.informationReportRate = GPS_REPORT_RATE;

                info.ble.advertisementPolicy = new BleCompanionAppAdvertisementPolicy();
                info.ble.advertisementPolicy.advertiseMs = logic.getInitSettings().getBleAdvertisementDurationMs();

                try {
                    // The estate BLE key goes out hex-encoded as the BLE secret together with its
                    // entity id; any failure becomes an Error as above.
                    byte[] estateBleKeyBytes = getLogic().certificateLogic().bleKeyLogic().getEstateBleKey();
                    info.ble.secret = StringUtil.toHex(estateBleKeyBytes);
                    info.estateKeyEntityId = getLogic().certificateLogic().bleKeyLogic().getEstateBleKeyId();
                } catch (Throwable t) {
                    throw new Error(t);
                }
                // The operator is identified over BLE by the hex form of their name hash.
                info.ble.uniqueUserId = StringUtil.toHex(getOperatorNameHash(operator));

                info.operatorName = operatorName;

                // Watermark configuration is passed only when both the companion-app option and
                // the global watermark setting are on.
                if (companionAppSettings.smartControlWatermarksEnabled &&
                        getLogic().getSettings().getWatermarkSettings().enabled) {
                    info.watermarkConfigOpaque = getLogic().getSettings().getWatermarkSettings().configuration;
                }
            }

        }
        return info;
    }

    /**
     * Yields the same permission string that getCompanionAppServerSettings stores in
     * info.permissions.
     */
    public String getAllowedActions(PssUserOrGroup operator) {
        return MobileAppAllowedActions.of(getLogic(), operator).asString();
    }

    /**
     * Pending provisioning record returned by resolveOneShotId; its expiry is fixed at
     * construction.
     */
    public static class OneShotProvisioningData {
        public String id;
        public PssUserOrGroup operator;
        public AuditSession auditSession;
        public Instant expiryTime;
        public OneShotProvisioningData(String id, PssUserOrGroup operator, AuditSession auditSession) {
            this.id = id;
            this.operator = operator;
            this.auditSession = auditSession;
            this.expiryTime = DateUtil.getInstant().plus(ONE_SHOT_CODE_EXPIRY_TIME);
        }

        /**
         * True only strictly after expiryTime, so at the exact expiry instant the code is still
         * valid; each true result is logged.
         */
        public boolean isExpired(Instant now) {
            boolean expired = now.isAfter(expiryTime);
            if (expired) LOG.info("One shot provisioning code expired");
            return expired;
        }
    }

    /**
     * Delegates by username, so operator must not be null.
     */
    public ApiKey getApiKeyForCompanionApp(PssUserOrGroup operator, boolean createIfNotFound) {
        return getApiKeyForCompanionApp(operator.getUsername(), createIfNotFound);
    }

    /**
     * Finds keys named MobileApp: plus the username and uses the first if several match. When none
     * exists and createIfNotFound is set, a MOBILE_APP key is created, saved and audited as
     * auto-created under the system session; otherwise null is returned. The commit runs on every
     * path, pure lookups included.
     */
    private ApiKey getApiKeyForCompanionApp(String username, boolean createIfNotFound) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            String name = "MobileApp: " + username;
            List<ApiKey> keys = ctxt.db.apiKeys.findByName(name);
            ApiKey key = null;
            if (!keys.isEmpty()) {
                key = keys.get(0);
            } else if (createIfNotFound) {
                key = new ApiKey(name, ApiKeyRole.MOBILE_APP, null, null, null, false);
                ctxt.db.apiKeys.save(key);
                logic.auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession(),
                        AuditTemplateType.API_KEY_ADD_AUTO_CREATED, name, key.generateKeyAuditMessage());
            }
            ctxt.commit();
            return key;
        }

    }

    /**
     * Reads a JSON metadata file uploaded from the device and converts its named values into media
     * custom field values. Returns null for a null name, a missing, undownloaded or deleted file,
     * a parse result without properties, or any read or parse error; otherwise a map that may be
     * empty.
     */
    public Map<CustomField, Variant> extractMediaPropsFromCompanionAppMetadata (Device device, String metadataFileName) {
        if (metadataFileName == null) return null;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            DeviceAuxFile auxFile = ctxt.db.deviceAuxFiles.find(device, metadataFileName);
            String err = null;
            // Checks run in this order, so only the first failing reason is logged.
            if (auxFile == null) {
                err = "not found";
            } else if (!auxFile.isContentOkay()) {
                err = "not downloaded";
            } else if (auxFile.getDeletionTimeStamp() != null) {
                err = "already deleted";
            }
            if (err != null) {
                LOG.warn("Did not extract video meta from %s/%s: %s", device, metadataFileName, err);
                return null;
            }
            try {
                // The file lock, stream and reader close in reverse order after parsing; content
                // is decoded as UTF-8.
                try (LockedFileStoreFile fsf = logic.getLockedFileStoreFile(auxFile);
                     InputStream is = fsf.read();
                     InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                    CompanionAppVideoMetadataAdto meta = MetadataGsonBuilder.createCompanionAppGson().fromJson(reader, CompanionAppVideoMetadataAdto.class);

                    if (meta != null && meta.properties != null) {
                        HashMap<CustomField, Variant> result = new HashMap<>();
                        CustomFieldSet fieldSet = logic.customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
                        for (CompanionAppVideoMetadataAdto.CompanionAppFieldValueAdto val : meta.properties) {
                            // Entries missing a name or value are skipped without a log; unknown
                            // field names are logged and skipped.
                            if (val.name != null && val.value != null) {
                                CustomField f = fieldSet.findField(val.name, true);
                                if (f == null) {
                                    LOG.info("Error extracting meta from %s/%s: field %s not found", device, metadataFileName, val.name);
                                } else {
                                    // A fresh coercer that keeps missing values is built per
                                    // entry; values it coerces to null stay out of the map.
                                    CustomFieldCoercerOptions options = new CustomFieldCoercerOptions().setKeepMissingValues(true);
                                    CustomFieldCoercer coercer = new CustomFieldCoercer(options);
                                    Variant v = coercer.coerceFromVariant(val.value.getVariant(), f, null);
                                    if (v != null) {
                                        result.put(f, v);
                                    }
                                }
                            }
                        }
                        LOG.info("Extracted meta from %s/%s: %s", device, metadataFileName, result);
                        return result;
                    }
                    return null;
                }
            } catch (Throwable e) {
                LOG.error(e, "Failed to read companion app file %s/%s", device, metadataFileName);
                return null;
            }
        }
    }

    /**
     * A null user passes a null name on to MobileAppSettingsWriter rather than failing here.
     */
    public byte[] getOperatorNameHash(PssUserOrGroup user) {
        return MobileAppSettingsWriter.getOperatorNameHash(user == null ? null : user.getUsername());
    }


}
