package com.albenex.pss.i18n;

import com.albenex.pss.util.IoUtil;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads all translatable strings from the UI and generates a set of UI strings for
 * the requested English language variant.
 */
public class CreateEnVariantLocale {
    /**
     * Each argument names a target dialect case-insensitively; all are built from one source map.
     */
    public static void main(String[] args) {
        try {
            if (args.length == 0) {
                throw new Error("Specify locales from " + Arrays.deepToString(VarConWordMapping.VarConLanguage.values()));
            }
            // Extract original strings once, applying initial translation of terms
            LinkedHashMap<String, String> originalStrings = constructOriginalStringMap();
            for (String arg : args) {
                // valueOf throws IllegalArgumentException for unknown names, which is caught below
                // and causes exit code 1.
                VarConWordMapping.VarConLanguage l = VarConWordMapping.VarConLanguage.valueOf(arg.toUpperCase());
                if (l == null) {
                    throw new IOException("Unrecognized language " + arg + "; expected " + Arrays.deepToString(VarConWordMapping.VarConLanguage.values()));
                }
                LinkedHashMap<String, String> translatedStrings = translateStrings(originalStrings, l);
                makeUiBundle(translatedStrings, l);
            }
            // Exit status is 0 only if every requested locale was written.
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Assemble a map of original strings
     * @return Keyed strings
     */
    public static LinkedHashMap<String, String> constructOriginalStringMap() throws IOException {
        // Extract all strings from TypeScript definition file
        File stringsTs = ExtractWebStrings.findStringsTsFile();
        // Terms are applied to the web strings before they are merged with the bundle strings.
        ExtractWebStrings.WebStringResults webStrings = ExtractWebStrings.extractStrings(stringsTs);
        webStrings.applyTerms();
        UiBundle.Accessor en = UiBundle.getAccessor("en");
        // Original language strings (from en)
        // Web strings are prefixed to avoid collisions with UiBundle strings
        LinkedHashMap<String,String> allStrings = new LinkedHashMap<>();
        // UI web strings
        for (Map.Entry<String,String> e : webStrings.strings.entrySet()) {
            // Common keys should match existing non-web UiBundle entries
            if (!en.isCommonKeyWebName(e.getKey())) {
                // The prefixes "web_" and "login_" keep the three key sets from overwriting each
                // other in one map.
                allStrings.put("web_" + e.getKey(), e.getValue());
            }
        }
        // UiBundle strings
        for (UiBundle.Key key : UiBundle.Key.values()) {
            // Later puts override earlier ones, so a UiBundle key overrides a web_ key of the same
            // text.
            allStrings.put(key.name(), en.getString(key));
        }
        // Login strings
        for (String k : en.getLoginKeys().keySet()) {
            allStrings.put("login_" + k, en.getLoginKeys().get(k));
        }
        return allStrings;
    }

    /**
     * Translate all given strings from UK English to the given dialect, applying both auto-replacement and specific replacements
     * @param allStrings Input strings
     * @return All strings, translated as possible
     */
    public static LinkedHashMap<String, String> translateStrings(LinkedHashMap<String, String> allStrings, VarConWordMapping.VarConLanguage targetLanguage) throws IOException {
        LinkedHashMap<String,String> translatedStrings = new LinkedHashMap<>();
        // Translate between UK (source language) and the target language
        // Construct translator object
        VarConWordMapping mapping = new VarConWordMapping(VarConWordMapping.VarConLanguage.UK, targetLanguage);

        // Special case for US English
        switch (targetLanguage) {
            case US:
                // Convert incident -> event, incidents -> events
                mapping.addReplacement("incident","event");
                mapping.addReplacement("incidents","events");
                break;
            default:
        }

        // For each string, translate from original to translated and save any differences
        for (Map.Entry<String,String> e : allStrings.entrySet()) {
            String trans = mapping.translate(e.getValue());
            // Only strings that change are kept, so the output bundle holds just the overrides.
            if (!trans.equals(e.getValue())) {
                translatedStrings.put(e.getKey(), trans);
            }
        }

        // Special cases for US English
        switch (targetLanguage) {
            // Date and time formats are added even when translation left them unchanged.
            case US:
                // Dates
                translatedStrings.put("LongDateFormat", "MMMM DD YYYY");
                translatedStrings.put("ShortDateFormat", "MM/DD/YYYY");
                translatedStrings.put("LiveStreamRecordingBurninDateFormat", "MM/dd/yy h:mm:ss A z");
                translatedStrings.put("TimeFormat", "h:mm A");
                translatedStrings.put("TimeSecsFormat", "h:mm:ss A");
                translatedStrings.put("web_shortHumanDateFormat", "MMM Do");
            // The US case falls through to an empty default on purpose.
            default:
        }

        return translatedStrings;
    }

    /**
     * Writes out a YAML containing the given translated strings
     */
    private static void makeUiBundle(HashMap<String,String> strings, VarConWordMapping.VarConLanguage targetLanguage) throws IOException {
        // Create UiBundle_en_XX.yaml
        // Determine locale name for variant
        String localeName;
        switch (targetLanguage) {
            case US:
                localeName = "en_US";
                break;
            case AUS:
                localeName = "en_AU";
                break;
            case CANADA:
                localeName = "en_CA";
                break;
            default:
                // Only the US, AUS and CANADA languages have locale names; any other language
                // fails here.
                throw new IOException("Locale name unknown for " + targetLanguage);
        }
        // Create YAML
        String yaml = UiBundle.mapToYaml(strings, localeName);
        // Write it to src directory
        File targetYamlFile = new File(new File("src", CreateEnVariantLocale.class.getPackageName().replace('.', File.separatorChar)), "UiBundle_" + localeName + ".yaml");
        System.err.println("Writing file " + targetYamlFile);
        try (Writer w = IoUtil.utf8Writer(targetYamlFile)) {
            w.append(yaml);
        }
    }
}
