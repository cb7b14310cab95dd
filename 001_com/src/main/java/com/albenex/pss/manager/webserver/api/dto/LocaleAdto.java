/*
 * Describes one locale for the API. It sets display names and flags for three special names and
 * for ordinary locales, and builds a string of action letters that the setters then add to or
 * strip. The second constructor starts with no letters. equals compares every field, including the
 * action letters.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.i18n.LocaleUtil;

import java.util.Locale;
import java.util.Objects;

public class LocaleAdto {
    public String localeName;
    public String localeDisplayName;
    public String localeServerSelectName;
    public boolean isImported = false;
    public boolean isBuiltIn = false;
    public boolean isServer = false;
    public boolean isClient = false;
    public boolean devOnly = false;
    public boolean advancedOnly = false;
    public boolean hasHelpFile = false;
    public String allowedActions;
    public boolean enabled;

    public LocaleAdto(String localeName) {
        // The action letters start as "c". The final result is "c" for key and q, "cd" for xl, and
        // "cdh" for any other name.
        StringBuilder allowedActions = new StringBuilder("c");
        this.localeName = localeName;
        // The name must be non-null, since equals is called on it.
        if (localeName.equals("key")) {
            localeDisplayName = "Key (displays the key for a string as its value)";
            localeServerSelectName = "Key";
            advancedOnly = true;
        }
        else if (localeName.equals("q")) {
            localeDisplayName = "Q (displays Q as the value for all strings)";
            localeServerSelectName = "Q";
            devOnly = true;
        }
        else if (localeName.equals("xl")) {
            localeDisplayName = "XL (displays all strings doubled in size)";
            localeServerSelectName = "XL";
            devOnly = true;
            allowedActions.append("d");
        }
        else {
            Locale locale = LocaleUtil.valueOf(localeName);
            // If LocaleUtil finds no locale, the raw name is shown. Otherwise the language is
            // named in its own language, followed by the name in spaced parentheses, as "Name ( fr
            // )".
            localeDisplayName = locale == null ? localeName :
                    locale.getDisplayLanguage(locale) + " ( " + localeName + " )";
            localeServerSelectName = localeDisplayName;
            allowedActions.append("dh");
        }
        this.allowedActions = allowedActions.toString();
    }

    /**
     * This constructor ignores id and starts allowedActions as an empty string.
     */
    public LocaleAdto(Long id, String localeName) {
        this.localeName = localeName;
        this.allowedActions = "";
        isImported = false;
    }

    /**
     * It appends "Xx", so calling it twice doubles the letters.
     */
    public void setImported() {
        this.isImported = true;
        this.allowedActions += "Xx";
    }

    public void setBuiltIn(boolean isBuiltIn) {
        this.isBuiltIn = isBuiltIn;
    }

    public void setServer(boolean server) {
        this.isServer = server;
        // The lowercase x is removed whatever the argument, and the uppercase X stays because
        // replace is case-sensitive. For example, "cdh" after setImported is "cdhXx", then "cdhX"
        // after this.
        allowedActions = allowedActions.replace("x", "");
    }

    public void setClient(boolean client) {
        this.isClient = client;
        // Every "c" is removed whatever the argument.
        allowedActions = allowedActions.replace("c", "");
    }

    public void setHasHelpFile(boolean hasHelpFile) {
        this.hasHelpFile = hasHelpFile;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocaleAdto that = (LocaleAdto) o;
        return isImported == that.isImported && isBuiltIn == that.isBuiltIn && isServer == that.isServer
                && isClient == that.isClient && devOnly == that.devOnly && advancedOnly == that.advancedOnly
                && hasHelpFile == that.hasHelpFile && enabled == that.enabled && Objects.equals(localeName, that.localeName)
                && Objects.equals(localeDisplayName, that.localeDisplayName)
                && Objects.equals(localeServerSelectName, that.localeServerSelectName)
                && Objects.equals(allowedActions, that.allowedActions);
    }

    @Override
    public String toString() {
        return "LocaleAdto{" +
                "localeName='" + localeName + '\'' +
                ", localeDisplayName='" + localeDisplayName + '\'' +
                ", localeServerSelectName='" + localeServerSelectName + '\'' +
                ", isImported=" + isImported +
                ", isBuiltIn=" + isBuiltIn +
                ", isServer=" + isServer +
                ", isClient=" + isClient +
                ", devOnly=" + devOnly +
                ", advancedOnly=" + advancedOnly +
                ", hasHelpFile=" + hasHelpFile +
                ", allowedActions='" + allowedActions + '\'' +
                ", enabled=" + enabled +
                '}';
    }
}
