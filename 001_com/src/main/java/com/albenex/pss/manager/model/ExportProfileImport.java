/*
 * Rebuilds a new ExportProfile from multipart text of the kind ExportProfileExport writes.
 * importProfile splits the text into lines and reads the boundary from a Content-Type line. It
 * then collects the body under each Content-Disposition header into the attachments map, keyed by
 * form name. createProfile decodes the "profile" part as JSON and then overlays the template
 * parts. The boundary, lines and attachments are instance state filled during importProfile, and
 * the map is not cleared between calls.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.webserver.api.ExportProfilesResource;
import com.albenex.pss.manager.webserver.api.dto.ExportProfileAdto;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cxf.attachment.ContentDisposition;

public class ExportProfileImport {

	private String boundary;
	/**
	 * Takes the text after boundary=, with an optional opening quote, up to a quote or semicolon;
	 * for example, boundary="abc"; x yields abc.
	 */
	private static final Pattern BOUNDARY_PATTERN = Pattern.compile("boundary=\"?([^\";]*)");
	private Map<String, String> attachments = new HashMap<>();
	private String[] lines;

	public ExportProfile importProfile(Logic logic, String multipartFormData) throws Throwable {
		ExportProfile profile = null;
		if (multipartFormData == null) {
			throw new IOException("No data");
		}

		// Accepts CRLF, CR or LF line endings alike; the separators are dropped from every line.
		lines = multipartFormData.split("\r\n|\r|\n");
		StringBuilder sb = new StringBuilder();

		int i = 0;
		while (i < lines.length) {
			String line = lines[i++];
			if (line.startsWith("Content-Type")) {
				boundary = boundaryFromContentType(line);
				// The text between the header and the first boundary line is read into sb and
				// discarded.
				i = readUntilBoundary(i, sb);
				continue;
			}
			if (line.startsWith("Content-Disposition")) {
				if (boundary == null) {
					throw new IOException("Missing Content-Type");
				}
				ContentDisposition contentDisposition = new ContentDisposition(line);
				String name = contentDisposition.getParameter("name");

				i = readUntilBoundary(i, sb);
				// If a form name appears twice, the first part is kept and later ones are ignored.
				attachments.putIfAbsent(name, sb.toString());
			}
		}

		// Lines that start with neither header are skipped.
		profile = createProfile();

		return profile;
	}

	private ExportProfile createProfile() throws Throwable {
		String json = attachments.get("profile");
		if (json == null) {
			throw new IOException("No profile data specified");
		}

		ExportProfileAdto profileAdto = MetadataGsonBuilder.createWebApiGson(true).fromJson(json,
				ExportProfileAdto.class);

		ExportProfile profile = new ExportProfile();
		ExportProfilesResource.setExportProfileFromAdto(profile, profileAdto);

		// The export metadata template has no filename part, so null makes setTemplates skip that
		// field.
		setTemplates(profile.getExportMetadataTemplate(), null, "exportMetadataFilenameTemplate",
				"exportMetadataContentTemplate");
		setTemplates(profile.getConvertedFootageTemplate(), "convertedFootageFilenameTemplate",
				"convertedFootageMetadataFilenameTemplate", "convertedFootageMetadataContentTemplate");
		setTemplates(profile.getOriginalFootageTemplate(), "originalFootageFilenameTemplate",
				"originalFootageMetadataFilenameTemplate", "originalFootageMetadataContentTemplate");

		return profile;
	}

	/**
	 * Each non-null key looks up its part and runs it through trimToNull; when the result is not
	 * null it replaces the template field, otherwise the value that came from the JSON stays.
	 */
	void setTemplates(ExportProfileTemplate template, String filenameTemplate, String metadataFilenameTemplate,
			String metadataContentTemplate) {
		if (filenameTemplate != null) {
			String data = StringUtil.trimToNull(attachments.get(filenameTemplate));
			if (data != null) {
				template.filenameTemplate = data;
			}
		}
		if (metadataFilenameTemplate != null) {
			String data = StringUtil.trimToNull(attachments.get(metadataFilenameTemplate));
			if (data != null) {
				template.metadataFilenameTemplate = data;
			}
		}
		if (metadataContentTemplate != null) {
			String data = StringUtil.trimToNull(attachments.get(metadataContentTemplate));
			if (data != null) {
				template.metadataContentTemplate = data;
			}
		}
	}

	/**
	 * Empties sb, skips one blank line, then appends each line plus '\n' until a line starts with
	 * the boundary. Returns the index after that line, or lines.length if no boundary follows. For
	 * example, the lines "", "{}", "", "---x" give sb "{}\n\n".
	 */
	int readUntilBoundary(int i, StringBuilder sb) {
		sb.setLength(0);
		i = skipBlank(i);
		while (i < lines.length) {
			String line = lines[i++];
			if (line.startsWith(boundary)) {
				return i;
			}
			sb.append(line).append('\n');
		}
		return i;
	}

	/**
	 * Skips at most one blank line, the one that separates part headers from the body.
	 */
	int skipBlank(int i) {
		if (i < lines.length) {
			if (StringUtil.isEmpty(lines[i].trim())) {
				return i + 1;
			}
		}
		return i;
	}

	String boundaryFromContentType(String contentType) {
		Matcher matcher = BOUNDARY_PATTERN.matcher(contentType);
		// Gives null when the header has no boundary parameter.
		return matcher.find() ? matcher.group(1) : null;
	}

}
