/*
 * Turns an export profile into one multipart/form-data text: a Content-Type header naming a random
 * boundary, then nine named parts. The first part is the profile as pretty-printed JSON, and the
 * other eight are the raw template strings of the three templates. The constructor clears the
 * profile's access control list before anything is serialized. buildMultipartFormData and
 * generateContent share the boundary and StringBuilder fields, so generateContent only works after
 * the boundary has been set.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.webserver.api.dto.ExportProfileAdto;
import com.google.gson.Gson;

import java.util.UUID;

public class ExportProfileExport {

	private ExportProfile profile;
	private String boundary;
	private Gson gson = MetadataGsonBuilder.createPrettyWebApiGson(true);
	private StringBuilder sb;

	public ExportProfileExport(ExportProfile profile) {
		this.profile = profile;
		this.profile.clearAccessControlList();
		sb = new StringBuilder();
	}

	public String buildMultipartFormData() {
		// The boundary carries its own trailing CRLF, so appending it once ends the Content-Type
		// header line, and each later append forms a complete delimiter line before a part.
		boundary = "---------------------------" + UUID.randomUUID().toString() + "\r\n";

		ExportProfileAdto profileAdto = ExportProfileAdto.forExport(profile);
		sb.append("Content-Type: multipart/form-data; boundary=").append(boundary);
		sb.append("\r\n");

		generateContent("profile", gson.toJson(profileAdto));
		generateContent("exportMetadataFilenameTemplate", profile.getExportMetadataTemplate().metadataFilenameTemplate);
		generateContent("exportMetadataContentTemplate", profile.getExportMetadataTemplate().metadataContentTemplate);
		generateContent("convertedFootageFilenameTemplate", profile.getConvertedFootageTemplate().filenameTemplate);
		generateContent("convertedFootageMetadataFilenameTemplate",
				profile.getConvertedFootageTemplate().metadataFilenameTemplate);
		generateContent("convertedFootageMetadataContentTemplate",
				profile.getConvertedFootageTemplate().metadataContentTemplate);
		generateContent("originalFootageFilenameTemplate", profile.getOriginalFootageTemplate().filenameTemplate);
		generateContent("originalFootageMetadataFilenameTemplate",
				profile.getOriginalFootageTemplate().metadataFilenameTemplate);
		generateContent("originalFootageMetadataContentTemplate",
				profile.getOriginalFootageTemplate().metadataContentTemplate);

		return sb.toString();
	}

	private void generateContent(String name, String data) {
		sb.append(boundary);
		sb.append("Content-Disposition: form-data; name=\"" + name + "\"\r\n");
		sb.append("\r\n");
		// A null template becomes an empty body, so all nine part names are still written.
		sb.append(data != null ? data : "");
		// The body is followed by a line break and then one blank line.
		sb.append("\r\n");
		sb.append("\r\n");
	}
}
