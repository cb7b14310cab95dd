/*
 * Parses a YAML language pack for one locale into two lookup maps: one of event-type names and one
 * of audit template texts. The public constructor loads and checks the YAML, while the
 * package-level one copies maps that are already built. The getters return the internal maps
 * themselves, so any change a caller makes shows up in later lookups.
 */
package com.albenex.pss.i18n;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class AuditTranslation {
    private final HashMap<String, String> eventTypeTranslations = new HashMap<>();
    private final HashMap<String, String> templateTranslations = new HashMap<>();

    public AuditTranslation(String localeLanguage, byte[] yamlSource) {
        setTranslations(localeLanguage, yamlSource);
    }

    AuditTranslation(HashMap<String, String> eventTypeTranslations, HashMap<String, String> templateTranslations) {
        this.eventTypeTranslations.putAll(eventTypeTranslations);
        this.templateTranslations.putAll(templateTranslations);
    }

    public HashMap<String, String> getEventTypeTranslations() {
        return eventTypeTranslations;
    }

    public HashMap<String, String> getTemplateTranslations() {
        return templateTranslations;
    }

    /**
     * Fills the eventTypeTranslations and templateTranslations HashMaps with
     * correctly-translated event types and audit entries for the given language
     */
    @SuppressWarnings("unchecked")
    private void setTranslations(String language, byte[] yamlStream) {
        if (yamlStream == null) {
            throw new IllegalArgumentException("YAML cannot be null");
        }
        InputStream is = new ByteArrayInputStream(yamlStream);
        // SafeConstructor builds only standard YAML types such as maps, lists and strings, not
        // arbitrary Java objects.
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
        HashMap<String, HashMap<String, String>> data = yaml.load(is);
        // The document must be a single mapping such as en_GB: {...}. Its one key is the locale
        // code, which must equal the requested language exactly, with case counted.
        if (data.size() != 1) {
            throw new IllegalArgumentException("YAML must contain exactly one top-level key");
        }
        String locale = data.keySet().iterator().next();
        if (!locale.equals(language)) {
            throw new IllegalArgumentException("Mismatch between YAML and audit language pack locale code");
        }
        Map<String, String> translation = data.get(locale);
        translation.forEach((key, value) -> {
            // Keys are sorted by prefix, so eventType_X is stored as event type X and text_Y as
            // template Y; keys with neither prefix are ignored.
            if (key.startsWith("eventType_")) {
                // strip off the leading prefix of eventType_ which is 10 characters
                eventTypeTranslations.put(key.substring(10), value);
            } else if (key.startsWith("text_")) {
                // strip off leading prefix of text_ which is 5 characters
                templateTranslations.put(key.substring(5),value);
            }
        });
    }
}
