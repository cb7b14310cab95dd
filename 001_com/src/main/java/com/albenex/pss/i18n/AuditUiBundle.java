/*
 * Keeps a process-wide registry of audit translations per locale, built from language packs, and
 * answers lookups of translated event types and template texts. setLanguagePacks adds or replaces
 * entries but skips the default locale, while refreshAuditTranslations clears the registry first
 * so that packs no longer listed disappear. The default locale is instead described by
 * getAuditTranslationYamlForDefaultLocale, which generates its YAML from the enums. Lookups for a
 * locale that is not loaded return null or an empty collection.
 */
package com.albenex.pss.i18n;

import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLanguagePack;
import com.albenex.pss.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AuditUiBundle {
    // Map to contain audit-related translations for each locale
    // locale code -> AuditTranslation containing localized names of eventTypes and templateTypes
    private static Map<String, AuditTranslation> auditTranslations = new LinkedHashMap<>();

    // Default locale code
    public static final String DEFAULT_LOCALE = "en";
    private static final Log LOG = Log.makeLog();

    public static void setLanguagePacks(List<AuditLanguagePack> auditLanguagePacks) {
        for (AuditLanguagePack alp : auditLanguagePacks) {
            try {
                // The default locale is never stored here, so lookups for "en" find no entry.
                if (DEFAULT_LOCALE.equals(alp.getLanguagePack().getLocaleCode())) {
                    continue;
                }
                AuditTranslation auditTranslation = new AuditTranslation(alp.getLanguagePack().getLocaleCode(),
                        alp.getYaml());
                auditTranslations.put(alp.getLanguagePack().getLocaleCode(), auditTranslation);
            } catch (Exception e) {
                LOG.error(e, "Error while creating audit translation maps for locale %s", alp.getLanguagePack().getLocaleCode());
            }
        }
    }

    public static void refreshAuditTranslations(List<AuditLanguagePack> auditLanguagePacks) {
        // Clearing first drops locales whose packs are no longer in the list, and between these
        // two calls the registry is empty.
        auditTranslations.clear();
        setLanguagePacks(auditLanguagePacks);
    }

    /**
     * Returns an ordered list of all loaded locales
     */
    public static Collection<String> getAuditLocaleNames() {
        // Returns the live key set, not a copy, so it reflects later loads and clears.
        return auditTranslations.keySet();
    }

    /**
     * Returns all translations of audit event types for the given locale
     */
    public static Collection<String> getEventTypeTranslations(String localeName) {
        return auditTranslations.get(localeName) != null
                ? auditTranslations.get(localeName).getEventTypeTranslations().values()
                : Collections.emptyList();
    }

    public static String getEventTypeTranslation(String localeCode, String eventType) {
        return auditTranslations.get(localeCode) != null
                && auditTranslations.get(localeCode).getEventTypeTranslations() != null
                    ? auditTranslations.get(localeCode).getEventTypeTranslations().get(eventType)
                    : null;
    }

    public static String getAuditTemplateTranslation(String localeCode, String auditType) {
        return auditTranslations.get(localeCode) != null
                && auditTranslations.get(localeCode).getTemplateTranslations() != null
                    ? auditTranslations.get(localeCode).getTemplateTranslations().get(auditType)
                    : null;
    }

    // Return event type for given translation (using given locale)
    public static String getEventTypeForTranslation(String localeCode, String translation) {
        if (auditTranslations.get(localeCode) != null
                && auditTranslations.get(localeCode).getEventTypeTranslations() != null) {
            // Reverse lookup by linear scan. If several event types share the same translation,
            // the first one in the map's iteration order wins, and for a HashMap that order is not
            // defined.
            Optional<Map.Entry<String, String>> eventTypeWithTranslation = auditTranslations.get(localeCode)
                    .getEventTypeTranslations().entrySet()
                    .stream()
                    .filter(e -> ((e.getValue() != null) && (e.getValue().equals(translation))))
                    .findFirst();
            if (eventTypeWithTranslation.isPresent()) {
                return eventTypeWithTranslation.get().getKey();
            }
        }
        return null;
    }

    public static boolean isBuiltIn(String localeName) {
        // The comparison ignores case, so "EN" also counts as built in.
        for (String l : getBuiltInLocaleNames()) {
            if (l.equalsIgnoreCase(localeName)) {
                return true;
            }
        }
        return false;
    }

    public static String[] getBuiltInLocaleNames() {
        return new String[] { "en" };
    }

    public static InputStream getAuditTranslationYamlForDefaultLocale() {
        // Create YAML string from event types and templates in default locale ("en").
        String eventTypeYaml = Stream.of(AuditEntry.EventType.values())
                .map(enumValue -> "  eventType_" + enumValue.name() + ": " + enumValue.name())
                .collect(Collectors.joining("\n"));
        String auditTemplateTypeYaml = Stream.of(AuditTemplateType.values()).map(enumValue -> {
            String templateText = enumValue.getTemplateText();
            // Template text that contains an apostrophe is wrapped in double quotes and any other
            // text in single quotes, so for example User's login becomes "User's login".
            String formattedText = templateText.contains("'") ? "\"" + templateText + "\"" : "'" + templateText + "'";
            return "  text_" + enumValue.name() + ": " + formattedText;
        }).collect(Collectors.joining("\n"));
        // The result is en: followed by indented lines such as eventType_X: X and text_Y:
        // 'template', which is the same shape AuditTranslation parses.
        String yamlString = DEFAULT_LOCALE + ":\n" + eventTypeYaml + "\n" + auditTemplateTypeYaml;
        return new ByteArrayInputStream(yamlString.getBytes(StandardCharsets.UTF_8));
    }
}
