/*
 * Resolves PdfTranslationField text from the client UI bundle and falls back to the field's
 * default when the key is absent. It then either strips the {0} placeholder or fills indexed
 * placeholders from the given parameters.
 */
package com.albenex.pss.manager.logic.pdf.auditlog;

import com.albenex.pss.i18n.UiBundle;

class PdfTranslatorImpl implements PdfTranslator{

    private final UiBundle.Accessor clientBundle;

    public PdfTranslatorImpl(UiBundle.Accessor clientBundle) {
        this.clientBundle = clientBundle;
    }

    @Override
    public String translate(PdfTranslationField fieldToTranslate) {
        // Only a found translation is stripped: "Media file={0}" becomes "Media file" and
        // "Incident {0}" becomes "Incident ". A fallback is returned exactly as stored.
        String translatedText = clientBundle.getWebKeys().get(fieldToTranslate.getUiFieldName());
        // Strip out any parameter placeholders
        return translatedText != null 
                ? translatedText.replace("={0}", "").replace("{0}", "")
                : fieldToTranslate.getDefaultValue();
    }

    @Override
    public String translateAndAddParams(PdfTranslationField fieldToTranslate, String... params) {
        String translatedText = clientBundle.getWebKeys().get(fieldToTranslate.getUiFieldName()) != null
                ? clientBundle.getWebKeys().get(fieldToTranslate.getUiFieldName()) 
                : fieldToTranslate.getDefaultValue();
        
        // Replace any indexed parameters in the translation with the parameters provided
        int index = 0;
        // Parameters replace {0}, {1}, ... by position; with the single parameter "25", {0}
        // becomes 25 and any {1} stays in the text.
        for (String param : params) {
            translatedText = translatedText.replace("{" + index + "}", param);
            index++;
        }
        return translatedText;
    }

}
