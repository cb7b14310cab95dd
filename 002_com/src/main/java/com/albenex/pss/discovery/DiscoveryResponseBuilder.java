/*
 * Builds a comma-separated key=value string after a fixed prefix and returns it as text or bytes.
 * Keys containing '=' or ',' raise an Error, such characters in string values become '?', and null
 * values are skipped.
 */
package com.albenex.pss.discovery;

import com.albenex.pss.discovery.util.StringUtil;

public class DiscoveryResponseBuilder {

    private StringBuilder s;

    public DiscoveryResponseBuilder(String prefix) {
        s = new StringBuilder(prefix);
    }

    private DiscoveryResponseBuilder appendClean(String key, String value) {
        if (key.indexOf('=') != -1 || key.indexOf(',') != -1) {
            throw new Error("Invalid discovery key: " + key);
        }

        s.append(',');
        s.append(key);
        s.append('=');
        s.append(value);
        return this;
    }

    public DiscoveryResponseBuilder append(String key, String value) {
        if (value == null) return this;

        // Example: prefix "P", then append("a","x=1") and append("n",5), gives "P,a=x?1,n=5".
        return appendClean(key, value.replace('=', '?').replace(',', '?'));
    }

    public DiscoveryResponseBuilder append(String key, int value) {
        return appendClean(key, Integer.toString(value));
    }

    @Override
    public String toString() {
        return s.toString();
    }

    public byte[] getBytes() {
        return StringUtil.toUtf8(toString());
    }
}
