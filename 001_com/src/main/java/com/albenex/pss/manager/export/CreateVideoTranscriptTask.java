/*
 * Produces a PDF transcript for an incident video clip. The constructor picks the incident custom
 * fields that are shown in the transcript editor and allowed by the export's permission groups,
 * and it parses the clip's caption annotations. When the task runs, it fills one FreeMarker
 * template with a stylesheet, a metadata table and a timed caption table. openhtmltopdf then
 * renders that HTML into the PDF, which is written to the named temp file. hasTranscription and
 * hasMetadata tell callers whether either part has content.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.export.vtt.WebVttGenerator;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.rug.freemarker.FmLayout;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.vtt.WebVttCue;
import com.google.common.base.Strings;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import freemarker.cache.ClassTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;

public class CreateVideoTranscriptTask extends ExportTask {
    /**
     * Size estimate in bytes given to the transcript's ExportTempFile at construction.
     */
    public static final long ESTIMATED_TRANSCRIPT_FILE_SIZE = 20000;


    private static final Log LOG = Log.makeLog();
    private final Incident incident;
    private final IncidentVideoClip incidentClip;
    private final ExportTempFile transcriptFile;
    private final String filename;
    private final List<CustomField> transcriptionMetadata;
    private final AnnotationConfig.Annotation[] transcriptionCaptions;

    private static final String BLANK_CSS = "";

    /**
     * For example "com/albenex/pss/manager/export/"; class-loader resource lookups take no leading
     * slash, while RESOURCE_PREFIX adds one for template names and the base file URI.
     */
    private static final String PACKAGE_DERIVED_PATH = CreateVideoTranscriptTask.class.getPackage().getName().replace('.','/') + '/';
    private static final String RESOURCE_PREFIX = '/' + PACKAGE_DERIVED_PATH;

    /**
     * One configuration shared by every instance: templates load from the classpath root, use
     * square-bracket tags, and URL escaping uses UTF-8.
     */
    private static final Configuration cfg = new Configuration(FmLayout.FREEMARKER_VERSION);
    static {
        cfg.setTemplateLoader(new ClassTemplateLoader( CreateVideoTranscriptTask.class, "/" ));
        cfg.setTagSyntax(Configuration.SQUARE_BRACKET_TAG_SYNTAX);
        cfg.setURLEscapingCharset("UTF-8");
    }

    public CreateVideoTranscriptTask(ExportTaskHelper helper, Incident incident, IncidentVideoClip incidentClip,
            String filename) {
        super(helper);
        this.incident = incident;
        this.incidentClip = incidentClip;
        this.transcriptFile = new ExportTempFile(this, false, "Video transcription", ESTIMATED_TRANSCRIPT_FILE_SIZE, false);
        this.filename = filename;
        // Both init methods read helper, incident and incidentClip, so they must run after super
        // and the field assignments above.
        this.transcriptionMetadata = initTranscriptionMetadata();
        this.transcriptionCaptions = initTranscriptionCaptions();
    }

    public ExportTempFile getOutput() {
        return transcriptFile;
    }

    @Override
    protected void doRun() throws Throwable {
        generatePdf();
    }

    private void generatePdf() throws IOException, TemplateException {

        // Try-with-resources closes the PDF stream whether rendering succeeds or not; each failure
        // type is reported through the helper and then rethrown unchanged.
        try (OutputStream os = new FileOutputStream(transcriptFile.getNamedTargetFile(filename, false))) {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            builder.useFastMode();

            // The last character of the code-source path is dropped before RESOURCE_PREFIX, which
            // starts with '/', is appended; for a directory location ending in '/' this avoids a
            // doubled slash. The renderer resolves relative references in the HTML against this
            // base URI.
            String path = CreateVideoTranscriptTask.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            String baseDocumentUri = "file:" + path.substring(0, path.length() - 1)
                    + RESOURCE_PREFIX + "pdfGenerator/root.htm";

            builder.withHtmlContent(generatePdfTemplate(transcriptionCaptions), baseDocumentUri);
            builder.toStream(os);
            builder.run();
        } catch (IOException e) {
            helper.logError("There was a problem rendering the template file");
            throw e;
        } catch (TemplateException e) {
            helper.logTemplateError(e.getMessage());
            throw e;
        }
    }

    /**
     * The two parameter maps are merged with putAll, so their keys must stay distinct or the later
     * map would overwrite the earlier one.
     */
    private String generatePdfTemplate(AnnotationConfig.Annotation[] captions) throws IOException, TemplateException {
        UiBundle.Accessor uiBundle = helper.getUiBundle();
        Template pdfTemplate = getTemplate("transcriptionPdfTemplate");
        Map<String, Object> pdfTemplateParams = new HashMap<>();

        // Add stylesheet contents.
        pdfTemplateParams.put("stylesheet", loadStyleSheetFromCssFile(PACKAGE_DERIVED_PATH + "pdfGenerator" +
                "/transcription-pdf.css"));

        // Add metadata & transcription content.
        pdfTemplateParams.putAll(getMetadataTemplateParams(uiBundle));
        pdfTemplateParams.putAll(getTranscriptionTemplateParams(uiBundle, captions));

        Writer writer = new StringWriter();
        pdfTemplate.process(pdfTemplateParams, writer);
        return writer.toString();
    }


    /**
     * A missing stylesheet is logged and replaced by an empty string so the PDF still renders
     * unstyled; bytes are decoded with the platform default charset.
     */
    private String loadStyleSheetFromCssFile(String cssFilename) throws IOException {
        try (InputStream resource = CreateVideoTranscriptTask.class.getClassLoader()
                .getResourceAsStream(cssFilename)) {
            if (resource == null) {
                LOG.warn("Unable to load CSS stylesheet for PDF export from " + cssFilename);
                return BLANK_CSS;
            } else {
                return new String(resource.readAllBytes());
            }
        }
    }

    /**
     * Builds the metadata rows as fieldName/value pairs, turning each property to text by its
     * value type. Fields with no property, or whose text ends up empty, get no row.
     */
    private Map<String, Object> getMetadataTemplateParams(UiBundle.Accessor uiBundle) {
        CFLocale locale = CFLocale.fromServerLocale(helper.getLogic().getSettings().getServerLocale());

        List<Map<String, String>> tableParams = new ArrayList<>();
        for (CustomField field : transcriptionMetadata) {
            String value = "";
            Variant v = incident.getProperty(field);
            if (v != null) {
                switch (field.getValueType()) {
                case TEXT:
                case ENUMERATION:
                case URL:
                    value = v.getText();
                    break;

                case TAG_LIST:
                    // Tag values are joined into one string by StringUtil.cList.
                    String[] tags = CustomTagListField.getTagValues(v);
                    value = StringUtil.cList(tags);
                    break;

                case TIMESTAMP:
                    value = helper.getUiBundle().formatLongDateTimeSecs(v.getTimestamp());
                    break;
                case DATE:
                    value = helper.getUiBundle().formatDate(v.getDate());
                    break;
                case BOOL:
                    // A BOOL property with no value gives empty text, so the field is dropped
                    // below.
                    value = (v.getBool() != null) ? v.getBool().toString() : "";
                    break;
                // Value types not listed above leave the value empty, which also drops the field.
                default:
                    break;
                }
            }
            if (StringUtil.isEmpty(value)) {
                continue;
            }

            // The label in the server's locale is used, falling back to the field's name when that
            // label is empty.
            String fieldName = StringUtil.defaultIfEmpty(field.getLabel(locale), field.getName());
            Map<String, String> params = new HashMap<>();
            params.put("fieldName", fieldName);
            params.put("value", value);

            tableParams.add(params);
        }

        Map<String, Object> params = new HashMap<>();
        params.put("metadataTableHeaderMain",
                uiBundle.getString(UiBundle.Key.VideoTranscriptHeaderMetadata));
        params.put("metadataContents", tableParams);

        return params;
    }

    private Map<String, Object> getTranscriptionTemplateParams(UiBundle.Accessor uiBundle,
            AnnotationConfig.Annotation[] captions) {
        List<Map<String, String>> tableParams = new ArrayList<>();

        // Cues are derived from the caption annotations bounded by the clip duration; the voice
        // tag splits each cue's text into speaker and spoken text.
        WebVttGenerator generator = new WebVttGenerator(captions, incidentClip.getDurationInSeconds());
        for (WebVttCue cue : generator.getCues()) {
            WebVttCue.VoiceTag vt = WebVttCue.VoiceTag.from(cue.getText());

            // Worked example: startMs 3725042 gives 3725.042 s, hours 1, remainder 125.042,
            // minutes 2, seconds 5.042 and milliseconds 42, printed as "01:02:05.042". padStart
            // only pads, so 100 hours or more prints three digits.
            double seconds = cue.getStartMs() / 1000.0;
            int hours = (int) Math.floor(seconds / 3600);
            seconds = seconds - (hours * 60 * 60);
            int minutes = (int) Math.floor(seconds / 60);
            seconds = seconds - (minutes * 60);
            int milliseconds = (int) (cue.getStartMs() % 1000);

            String time = String.format("%s:%s:%s.%s", Strings.padStart("" + hours, 2, '0'),
                    Strings.padStart("" + minutes, 2, '0'), Strings.padStart("" + (int) seconds, 2, '0'),
                    Strings.padStart("" + milliseconds, 3, '0'));

            Map<String, String> params = new HashMap<>();
            params.put("time", time);
            // Speaker and text are HTML-escaped because the template output is parsed as HTML; the
            // time string holds only digits, colons and a dot.
            params.put("speaker", StringEscapeUtils.escapeHtml4(vt.speaker));
            params.put("text", StringEscapeUtils.escapeHtml4(vt.text));

            tableParams.add(params);
        }

        Map<String, Object> params = new HashMap<>();
        params.put("transcriptionHeaderMain",
                uiBundle.getString(UiBundle.Key.VideoTranscriptHeaderTranscript));
        params.put("transcriptionHeaderTime",
                uiBundle.getString(UiBundle.Key.VideoTranscriptTableHeaderTime));
        params.put("transcriptionHeaderSpeaker",
                uiBundle.getString(UiBundle.Key.VideoTranscriptTableHeaderSpeaker));
        params.put("transcriptionHeaderText",
                uiBundle.getString(UiBundle.Key.VideoTranscriptTableHeaderText));
        params.put("transcriptionContents", tableParams);
        return params;
    }

    /**
     * An empty or unparsable config yields an empty array, making hasTranscription false;
     * otherwise only CAPTION annotations are kept, in their config order.
     */
    private AnnotationConfig.Annotation[] initTranscriptionCaptions() {
        String annotationConfig = incidentClip.getAnnotationConfig();

        AnnotationConfig annoConfig = null;
        if (StringUtil.isNotEmpty(annotationConfig)){
            annoConfig = AnnotationConfig.parse(annotationConfig);
        }

        return (annoConfig != null) ? Arrays.stream(annoConfig.annotations)
                .filter(a -> a.type == AnnotationConfig.AnnotationType.CAPTION)
                .toArray(AnnotationConfig.Annotation[]::new)
                : new AnnotationConfig.Annotation[0];
    }

    /**
     * A field is kept only when it is shown in the transcript editor and its permission group is
     * among those allowed for the job's confidential-metadata choice.
     */
    private List<CustomField> initTranscriptionMetadata() {
        boolean includeConfidentialMetadata = helper.getJob().getIncludeConfidentialMetadata();
        Set<CustomField.FieldPermGroup> permGroups = helper.getLogic().getInitSettings()
                .getEvidentExportIncidentFieldPermGroups(includeConfidentialMetadata);
        return helper.getIncidentCustomFields().stream()
                .filter(cf -> cf.getShowInTranscriptEditor()
                        && permGroups.contains(cf.getPermissionGroup()))
                .collect(Collectors.toList());
    }

    public boolean hasTranscription() {
        return transcriptionCaptions.length > 0;
    }

    public boolean hasMetadata() {
        return transcriptionMetadata.size() > 0;
    }

    /**
     * Names resolve to an absolute path under this package, for example
     * "/com/albenex/pss/manager/export/name.ftl". Load failures are logged, then rethrown.
     */
    protected Template getTemplate(String name) throws IOException {
        String templateName = RESOURCE_PREFIX + name + ".ftl";
        try {
            return cfg.getTemplate(templateName);
        } catch (IOException iox) {
            LOG.error("Cannot load template '%s': %s", templateName, iox.getMessage());
            throw iox;
        }
    }
}
