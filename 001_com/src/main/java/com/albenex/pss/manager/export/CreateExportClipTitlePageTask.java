/*
 * Lays out the text of a title page for one exported clip, either with a fixed layout or from a
 * FreeMarker template. The constructor takes the recording details from the clip when one is
 * given, and fills a data map with display strings in which missing values become the localized
 * "unknown" text. renderText is the entry point: it draws an optional frame and then chooses a
 * path. The fixed path measures every header label to find the widest, so all values start in one
 * column. The template path adds incident, clip and export job models to the same map, then
 * renders and parses the text through the base class helpers.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.export.xmp.ExportDataModel;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.util.StringUtil;

import freemarker.template.Template;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateExportClipTitlePageTask extends CreateTitlePageTask {

    private final IncidentVideoClip incidentClip;
    private String whoRecorded;
    private Date recordingStartTime;
    private Date recordingEndTime;
    private String recordingEquipmentName;
    private String  sourceName;
    private final String whoBurned;
    private final Date burnTime;
    private final String headerText;
    private final String clipNotes;
    private final boolean showTextRect;
    private final Template template;
    /**
     * Shared between the constructor and renderTextUsingTemplate. Each template render puts the
     * same three model keys again, overwriting the previous values.
     */
    private final Map<String, Object> data = new HashMap<>();
    
    public CreateExportClipTitlePageTask(
            ExportTaskHelper helper,
            IncidentVideoClip incidentClip,
            String whoBurned,
            Date burnTime,
            String headerText,
            String clipNotes,
            TargetVideoFormat targetFormat,
            boolean showTextRect,
            Template template) {
        super(helper, targetFormat);
        this.incidentClip = incidentClip;
        // With a null clip the five recording fields stay null and later show as unknown.
        if (incidentClip != null) {
            this.whoRecorded = helper.getDeviceOperatorDescription(incidentClip.getOperator());
            this.recordingStartTime = incidentClip.getStartTimeStamp();
            this.recordingEndTime = incidentClip.getEndTimeStamp();
            // The device's display id goes into exactly one of the two fields, depending on
            // isSource; the other stays null. That choice also picks the header label in
            // renderTextNoTemplate.
            this.recordingEquipmentName = incidentClip.getDevice().isSource() ? null : incidentClip.getDevice().getDisplayId();
            this.sourceName = incidentClip.getDevice().isSource() ? incidentClip.getDevice().getDisplayId() : null;
        }
        this.whoBurned = whoBurned;
        this.burnTime = burnTime;
        this.headerText = headerText;
        this.clipNotes = clipNotes;
        this.showTextRect = showTextRect;
        this.template = template;
        
        // This localized text stands in for each missing person or device name in the template
        // data.
        String unknown = uiBundle.getString(UiBundle.Key.ExportUnknown);
        this.data.put("recordingOwner", this.whoRecorded == null ? unknown : this.whoRecorded);
        this.data.put("recordingStartTime", formatTimestamp(this.recordingStartTime));
        this.data.put("recordingEndTime", formatTimestamp(this.recordingEndTime));
        this.data.put("recorderId", this.recordingEquipmentName == null ? unknown : this.recordingEquipmentName);
        this.data.put("sourceName", this.sourceName == null ? unknown : this.sourceName);
        this.data.put("exportOwner", this.whoBurned == null ? unknown : this.whoBurned);
        this.data.put("creationTimeStamp", formatTimestamp(this.burnTime));
        // videoIds and headerText both receive the header text, so a template can use either name.
        this.data.put("videoIds", headerText == null ? "" : headerText);
        this.data.put("headerText", headerText == null ? "" : headerText);
        // The notes are passed through StringUtil.shorten with 100, while fullClipNotes keeps the
        // unmodified text for templates that need all of it.
        this.data.put("clipNotes", clipNotes == null ? "" : StringUtil.shorten(clipNotes, 100));
        this.data.put("fullClipNotes", clipNotes == null ? "" : clipNotes);
        this.data.put("footerText", "");
        this.data.put("mediaName", this.targetFormat.getTargetMediaName());
    }

    @Override
    public void renderText(Graphics2D g, Font titleFont, boolean useTemplate) throws IOException {
        if (showTextRect) {
            // The frame sits 32 pixels inside each edge, since subtracting 64 from width and
            // height leaves 32 on both sides.
            g.drawRect(32, 32, EFFECTIVE_RENDER_RESOLUTION.width - 64, EFFECTIVE_RENDER_RESOLUTION.height - 64 );
        }

        if (useTemplate) {
            renderTextUsingTemplate(g, titleFont);
        }
        else {
            renderTextNoTemplate(g, titleFont);
        }
    }
    
    public void renderTextNoTemplate(Graphics2D g, Font titleFont) {
        
        // Vertical paragraph separation
        int gap = titleFont.getSize();
        // Text starts at the same 32-pixel top inset as the optional frame.
        int y = 32;
        
        // Write incident header   
        FontRenderContext frc = g.getFontRenderContext();
        if (headerText != null) {
            // This renderText overload draws the text starting at y and returns the y after it, so
            // each call continues below the previous one.
            y = renderText(g, frc, y, gap, this.headerText, titleFont);
            y += gap; 
        }
        
        // Get the maximum text layout header to make the value aligned
        float maxHeaderAdvance = 0.0f;
        List<ExportJob.CustomFieldEntry> titlePageFields = getTitlePageFields();
        List<TextLayout> customFieldHeaders = new ArrayList<TextLayout>();
        String sep = this.uiBundle.getString(UiBundle.Key.ExportSeparator);
        for (ExportJob.CustomFieldEntry entry : titlePageFields) {
            TextLayout header = new TextLayout(entry.field.getDisplayName() + sep, titleFont, frc);
            maxHeaderAdvance = Math.max(maxHeaderAdvance, header.getAdvance());
            customFieldHeaders.add(header);
        }
        TextLayout recordingStartHeader = new TextLayout(this.uiBundle.getString(UiBundle.Key.ExportRecordingStart), titleFont, frc); 
        maxHeaderAdvance = Math.max(maxHeaderAdvance, recordingStartHeader.getAdvance());
        TextLayout recordingEndHeader = new TextLayout(this.uiBundle.getString(UiBundle.Key.ExportRecordingEnd), titleFont, frc); 
        maxHeaderAdvance = Math.max(maxHeaderAdvance, recordingEndHeader.getAdvance());
        TextLayout recordedByHeader = new TextLayout(this.uiBundle.getString(UiBundle.Key.ExportRecordingBy), titleFont, frc); 
        maxHeaderAdvance = Math.max(maxHeaderAdvance, recordedByHeader.getAdvance());
        // The source label is used only when there is no recorder name but there is a source name;
        // otherwise the recorder id label is shown, including when both are missing.
        TextLayout recorderIdHeader = new TextLayout(this.uiBundle.getString(
            this.recordingEquipmentName == null && this.sourceName != null ? 
                UiBundle.Key.ExportRecordingSource : 
                UiBundle.Key.ExportRecordingId), titleFont, frc); 
        maxHeaderAdvance = Math.max(maxHeaderAdvance, recorderIdHeader.getAdvance());
        // The target media name is prefixed to the created-on label, so its width depends on the
        // target format.
        TextLayout burnDateHeader = new TextLayout(this.targetFormat.getTargetMediaName() + this.uiBundle.getString(UiBundle.Key.ExportRecordingCreatedOn), titleFont, frc); 
        maxHeaderAdvance = Math.max(maxHeaderAdvance, burnDateHeader.getAdvance());
        TextLayout burnByHeader = new TextLayout(this.uiBundle.getString(UiBundle.Key.ExportBy), titleFont, frc); 
        maxHeaderAdvance = Math.max(maxHeaderAdvance, burnByHeader.getAdvance());
      
        // Render custom fields, start and end times, who recorded, where
        for (int i = 0; i < customFieldHeaders.size(); i++) {
            y = renderField(g, customFieldHeaders.get(i), maxHeaderAdvance, y, titlePageFields.get(i).displayValue);
        }
        y = renderField(g, recordingStartHeader,  maxHeaderAdvance, y, formatTimestamp(this.recordingStartTime));
        y = renderField(g, recordingEndHeader,  maxHeaderAdvance, y, formatTimestamp(this.recordingEndTime));
        y += gap;
        y = renderField(g, recordedByHeader, maxHeaderAdvance, y, this.whoRecorded == null ? this.uiBundle.getString(UiBundle.Key.ExportUnknown) : this.whoRecorded);
        y += gap;
        // A recorder name takes precedence over a source name, which matches the label chosen
        // above.
        String src = this.recordingEquipmentName != null ? this.recordingEquipmentName : this.sourceName;
        y = renderField(g, recorderIdHeader, maxHeaderAdvance, y, src == null ? this.uiBundle.getString(UiBundle.Key.ExportUnknown) : src);
        y += gap;
        y = renderField(g, burnDateHeader, maxHeaderAdvance, y, formatTimestamp(this.burnTime));
        y = renderField(g, burnByHeader, maxHeaderAdvance, y, this.whoBurned == null ? this.uiBundle.getString(UiBundle.Key.ExportUnknown) : this.whoBurned);
        y += gap;
        // This path draws the full notes, not the shortened clipNotes value placed in the template
        // data.
        if (clipNotes != null) {
            y = renderText(g, frc, y, gap, this.clipNotes, titleFont);
        }

    }

    public void renderTextUsingTemplate(Graphics2D g, Font titleFont) throws IOException {

        // Model
        ExportDataModel exportDataModel = new ExportDataModel(
            this.helper,
                this.helper.getIncident(),
            this.incidentClip, 
            null,
            null,
            null,
            null);
        data.put("incident", exportDataModel.getIncident());
        data.put("clip", exportDataModel.getClip());
        data.put("exportJob", exportDataModel.getExportJob());

        // Generate text
        renderText(g, parseTemplateText(renderTemplate(this.data, this.template)), titleFont);
    }
    
    /**
     * Field order follows the configured title page field names. Names with no value are skipped,
     * and a null custom value map gives an empty list.
     */
    private List<ExportJob.CustomFieldEntry> getTitlePageFields() {
        List<ExportJob.CustomFieldEntry> titlePageFields = new ArrayList<ExportJob.CustomFieldEntry>();
        
        if (this.helper.getCustomFieldValues() != null) { 
            for (String fieldName : this.helper.getInitSettings().getExportTitlePageFieldNames()) {
                ExportJob.CustomFieldEntry entry = this.helper.getCustomFieldValues().get(fieldName);
                if (entry != null) {
                    titlePageFields.add(entry);
                }
            }
        }
        
        return titlePageFields;
    }


}
