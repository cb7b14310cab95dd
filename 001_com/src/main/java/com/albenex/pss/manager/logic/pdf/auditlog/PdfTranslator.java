package com.albenex.pss.manager.logic.pdf.auditlog;

/**
 * Looks up PDF audit log labels, always falling back to the field's default text so a missing
 * translation never yields null.
 */
interface PdfTranslator {

    /**
     * Translate the given field from UI translations. Strip out any embedded
     * indexed parameters.
     * 
     * @param fieldToTranslate The field to translate. Each element of the enum
     * provides a default value in case no translation is available
     * @return The translated text without parameter placeholders.
     */
    String translate(PdfTranslationField fieldToTranslate);

    /**
     * Translate the given field from UI translations and replace any parameter
     * placeholders in the translation with the given parameters.
     * 
     * @param fieldToTranslate The field to translate. Each element of the enum
     * provides a default value in case no translation is available
     * @param params The parameters to stand in for the parameters in the
     * translation
     * @return The translated text with parameters replaced.
     */
    String translateAndAddParams(PdfTranslationField fieldToTranslate, String... params);

}
