/*
 * Reads and updates the thumbnail settings as a sub-resource. A GET returns the current settings,
 * marked read-only for callers without edit permission. A PUT first parses each non-blank
 * thumbnail expression for audio, PDF and other media against the MEDIA custom field set. It then
 * stores all three expressions with the watermark flag and returns a fresh read.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.incident.ExpressionParser;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.watermarks.ThumbnailWatermarkSettings;
import com.albenex.pss.manager.webserver.api.dto.ThumbnailSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

@PssPermissionRequired(PssPermission.THUMBNAIL_VIEW)
public class ThumbnailSettingsResource extends PssSubResource {

    public ThumbnailSettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public ThumbnailSettingsAdto getThumbnailSettings() {
        boolean readOnly = !hasPermission(PssPermission.THUMBNAIL_EDIT);
        return SettingsResource.withLocked(this, s -> new ThumbnailSettingsAdto(s, readOnly));
    }

    @PUT
    @PssPermissionRequired(PssPermission.THUMBNAIL_EDIT)
    public ThumbnailSettingsAdto updateThumbnailSettings(ThumbnailSettingsAdto adto) {
        if (adto == null) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        // The field set lets expressions refer to media custom fields during parsing.
        CustomFieldSet fieldSet = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
        try {
            // Whitespace-only expressions skip parsing, but the untrimmed value is still stored
            // below.
            if (StringUtil.isNotEmpty(StringUtil.trimToEmpty(adto.thumbnailExpressionAudio))) {
                // The field filter here returns true for every argument, so every field in the set
                // is accepted.
                ExpressionParser.parse(adto.thumbnailExpressionAudio, fieldSet, __ -> true, ExpressionParser.ProcessType.MEDIA_COMPUTED_FIELD_DISPLAY_TEXT,  getLocale());
            }
            if (StringUtil.isNotEmpty(StringUtil.trimToEmpty(adto.thumbnailExpressionPdf))) {
                ExpressionParser.parse(adto.thumbnailExpressionPdf, fieldSet, __ -> true, ExpressionParser.ProcessType.MEDIA_COMPUTED_FIELD_DISPLAY_TEXT,  getLocale());
            }
            if (StringUtil.isNotEmpty(StringUtil.trimToEmpty(adto.thumbnailExpressionOther))) {
                ExpressionParser.parse(adto.thumbnailExpressionOther, fieldSet, __ -> true, ExpressionParser.ProcessType.MEDIA_COMPUTED_FIELD_DISPLAY_TEXT,  getLocale());
            }
        } catch (ExpressionException e) {
            // A parse error carries its message and annotated source under the
            // errorThumbnailExpression key.
            throw new PssWebApplicationException("errorThumbnailExpression", e.getMessage(), e.getAnnotatedSource());
        }
        // All three expressions are stored even when blank, with the watermark flag wrapped as
        // watermark settings.
        SettingsResource.updateSettings(this, adto, settings -> settings.updateThumbnailExpressions(adto.thumbnailExpressionAudio, adto.thumbnailExpressionPdf, adto.thumbnailExpressionOther, ThumbnailWatermarkSettings.of(adto.thumbnailWatermarkEnabled)));
        return getThumbnailSettings();
    }

}
