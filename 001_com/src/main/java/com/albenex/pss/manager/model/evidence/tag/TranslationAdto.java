package com.albenex.pss.manager.model.evidence.tag;

/**
 * This i18n property can be used to instruct tags/tag categories to be 
 * translated into different languages
 */
public class TranslationAdto {

    /** Language ISO code */
    public String isoCode;

    /**
     * Text to display
     */
    public String displayName;

    /**
     * No-argument constructor used for deserialisation.
     */
    @SuppressWarnings("unused") protected TranslationAdto() {
    }

    public TranslationAdto(String isoCode, String displayName) {
        this.isoCode = isoCode;
        this.displayName = displayName;
    }
}
