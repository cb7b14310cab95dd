/*
 * Describes one audit UI language pack: whether it is enabled, its locale code, a readable display
 * name, and whether AuditUiBundle has it built in.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.i18n.AuditUiBundle;
import com.albenex.pss.i18n.LocaleUtil;
import com.albenex.pss.manager.hibernate.LanguagePack;

import java.util.Locale;

public class AuditLanguagePackAdto {
    public boolean enabled;

    public String localeName;

    public String localeDisplayName;

    /**
     * The initializer is always replaced by the lookup in the constructor.
     */
    public boolean isBuiltIn = false;

    public AuditLanguagePackAdto(boolean enabled, LanguagePack languagePack) {
        this.enabled = enabled;
        this.localeName = languagePack.getLocaleCode();
        Locale locale = LocaleUtil.valueOf(localeName);
        // Falls back to the raw code when LocaleUtil returns null; otherwise the language is named
        // in its own locale, e.g. a code resolving to French gives "français ( fr )".
        localeDisplayName =
                (locale == null) ? localeName : locale.getDisplayLanguage(locale) + " ( " + localeName + " )";
        isBuiltIn = AuditUiBundle.isBuiltIn(localeName);
    }
}
