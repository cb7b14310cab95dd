package com.albenex.pss.i18n;

import java.util.Arrays;
import java.util.Locale;

import org.eclipse.jetty.util.StringUtil;

public class LocaleUtil {

    /**
     * Converts locale names into {@link Locale}s, and returns null in the undefined case.
     * e.g. "zh_CN" -&gt; new Locale("zh","CN") 
     * @param name the locale to parse. null is permitted
     * @return the parsed locale, or null if name is null, empty or malformed
     */
    public static Locale valueOf(String name) {
        // Null and "" both give null.
        if (StringUtil.isEmpty(name)) {
            return null;
        }
        
        int firstSep = name.indexOf('_');
        if (firstSep == -1) {
            // Names without "_" but with "-" are parsed as BCP 47 tags, e.g. "en-GB"; plain names
            // like "fr" become language-only locales.
            if (name.indexOf('-') >= 0) {
                return Locale.forLanguageTag(name);
            } else {
                return new Locale(name);
            }
        } else if (firstSep == 0 || firstSep + 1 == name.length()) {
            return null;
        } else { 
            int secondSep = name.indexOf('_',firstSep + 1);
            if (secondSep == -1) {
                return new Locale(name.substring(0, firstSep), name.substring(firstSep + 1));
            } else if (secondSep == firstSep + 1 || secondSep + 1 == name.length()) {
                return null; 
            } else { 
                return new Locale(name.substring(0, firstSep), name.substring(firstSep + 1, secondSep), name.substring(secondSep+1));
            }
        }
    }
    
    private static final String[] NTSC_COUNTRY_CODES = { "AS", "AG", "AW", "BS", "BB", "BZ", "BM", "BO", "CA", "CL", "CO", "CR", "CU", "CW", "DM", "DO", "EC", "SV", "FJ", "GD", "GU", "GT", "GY", "HT", "HN", "JM", "JP", "KR", "MH", "MX", "FM", "MS", "MM", "NI", "PW", "PA", "PE", "PH", "PR", "WS", "KN", "LC", "VC", "SR", "TW", "TT", "US", "VE", "VN", "VI" };

    /**
     * Returns true if the country of <code>locale</code> is in the list of NTSC countries.
     * @param locale the locale or null
     * @return true if <code>locale</code> is non-null and its country is in the list
     */
    public static  boolean isNtscLocale(Locale locale) {
        if (locale == null) {
            return false;
        }
        // Locales without a country return "" here, which is not in the list, so they give false.
        String countryCode = locale.getCountry(); 
        return Arrays.asList(NTSC_COUNTRY_CODES).contains(countryCode);
    }

    /**
     * Returns true if <code>locale</code> is likely to be 60Hz.
     * 
     * @param locale the locale or null
     * @return true if <code>locale</code> is non-null and likely to use 60Hz mains frequency (i.e. NTSC, Saudi Arabia or Brazil)
     */
    public static boolean is60HzMainsFrequencyLocale(Locale locale) {
        if (locale == null) {
            return false;
        }
        
        // The country is compared case-sensitively, and Locale normally upper-cases it.
        return isNtscLocale(locale) || locale.getCountry().equals("SA") || locale.getCountry().equals("BR");
    }
}
