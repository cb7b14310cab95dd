/*
 * Renders FreeMarker export templates against a data map for one video file and checks that the
 * rendered text is a usable path. parseTemplate builds the map through createTemplateData, renders
 * the template and validates the result. Template or I/O failures are logged through the helper
 * and become an empty string. Path failures propagate to the caller with the template description
 * added.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.export.xmp.ExportDataModel;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.util.TemplateUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.FileUtil;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

public class ExportTemplateHelper {

	public static String parseTemplate(
			ExportTaskHelper helper,
			VideoFile video,
			String template,
			String templateDescription) {
		try {
			// No file name or path exists yet when parsing a template, so both are passed as null
			// to the export model.
			Map<String,Object> data = createTemplateData(helper, video, null, null);
			String renderedValue = TemplateUtil.renderTemplate(data, TemplateUtil.createMetadataTemplate("auto export", template));
			try {
				FileUtil.verifyTemplatePathValid(template, renderedValue);
			} catch (InvalidPathException e) {
				// InvalidPathException is unchecked and not an IOException, so this escapes the
				// outer catch and reaches the caller, with a message such as "Error with
				// <description>: <cause>".
				throw new InvalidPathException(renderedValue, "Error with " + templateDescription + ": " + e.getMessage());
			}
			return renderedValue;
		} catch (IOException | TemplateException ex) {
			helper.logTemplateError(ex.getMessage());
			// An empty string signals failure; the error has already been logged through the
			// helper.
			return "";
		}
	}

	public static Map<String,Object> createTemplateData(
			ExportTaskHelper helper,
			VideoFile videoFile,
			String filename,
			String filePath) throws IOException {
		HashMap<String, Object> data = new HashMap<>();
		ExportDataModel exportDataModel = new ExportDataModel(helper, null, null, videoFile, null, filename, filePath);
		data.put("export", exportDataModel);
		// Templates always find an operator value: "unknown" stands in when the video has none.
		data.put("operator", exportDataModel.getVideoFile().getOperator() == null ? "unknown" : exportDataModel.getVideoFile().getOperator());
		// The recording start is formatted in the system default zone with the shared export
		// date-time format.
		data.put("recordingDateTime", FileExport.DATE_TIME_DF.format(helper.getRecordingStartTime(videoFile).toInstant().atZone(ZoneId.systemDefault())));
		// The render time is taken from DateUtil and written as ISO-8601 with zone offset.
		data.put("time", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(DateUtil.getNow().toInstant().atZone(ZoneId.systemDefault())));
		return data;
	}

}
