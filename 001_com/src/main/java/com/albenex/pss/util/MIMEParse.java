package com.albenex.pss.util;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Parsing and comparison of MIME types such as "application/json; charset=UTF-8".
 */
public class MIMEParse
{
    private static class MimeType
    {
        String type;
        String subType;
        /**
         * A TreeMap compares equal whatever order the parameters came in.
         */
        Map<String, String> params = new TreeMap<>();
    }

    private static MimeType parse(String mimeType)
    {
        String[] parts = mimeType.split(";");
        String[] fullType = parts[0].trim().split("/", 2);
        MimeType result = new MimeType();
        result.type = fullType[0].trim().toLowerCase(Locale.ROOT);
        // A type without '/' gets an empty subtype, so "text" matches only another bare "text".
        result.subType = fullType.length > 1 ? fullType[1].trim().toLowerCase(Locale.ROOT) : "";
        for (int i = 1; i < parts.length; i++) {
            String[] param = parts[i].split("=", 2);
            // A parameter without '=' is dropped and takes no part in the comparison.
            if (param.length == 2) {
                String value = param[1].trim();
                // One pair of enclosing quotes is stripped, so charset="UTF-8" equals
                // charset=utf-8.
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
                    value = value.substring(1, value.length() - 1);
                // Values are lowercased as well as names, so the parameter comparison ignores case
                // throughout.
                result.params.put(param[0].trim().toLowerCase(Locale.ROOT), value.toLowerCase(Locale.ROOT));
            }
        }
        return result;
    }

    /**
     * True when the two have the same type and subtype (in any case); with compareParameters, their
     * parameters must be the same as well (names and values in any case, in any order). A null type
     * matches nothing.
     */
    public static boolean mimeTypesMatch(String mimeType1, String mimeType2, boolean compareParameters)
    {
        if (mimeType1 == null || mimeType2 == null)
            return false;
        MimeType m1 = parse(mimeType1);
        MimeType m2 = parse(mimeType2);
        return m1.type.equals(m2.type) && m1.subType.equals(m2.subType)
                && (!compareParameters || m1.params.equals(m2.params));
    }
}
