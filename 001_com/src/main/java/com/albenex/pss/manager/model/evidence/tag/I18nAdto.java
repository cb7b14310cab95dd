/*
 * Localised names: the JSON "default" key maps to defaultLocale, plus translations.
 */
package com.albenex.pss.manager.model.evidence.tag;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class I18nAdto {
    @SerializedName("default") public String defaultLocale;
    public List<TranslationAdto> translations;
}
