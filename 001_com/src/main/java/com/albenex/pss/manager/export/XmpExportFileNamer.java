/*
 * Names an exported clip by rendering a FreeMarker template taken from the configured export
 * template directory. The template sees an XMP data model for the incident, the current time, two
 * freshly generated random UUIDs and the clip's index in the incident's clip list. The rendered
 * text is trimmed and ".mp4" is appended. Any failure in loading or processing the template is
 * wrapped in an IOException.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.export.xmp.XMPDataModel;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.rug.freemarker.FmLayout;

import freemarker.cache.FileTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class XmpExportFileNamer extends EvidenceExportFileNamer {
	/**
	 * The pattern ends in Z, so the time carries a numeric zone offset.
	 */
	private DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	private ExportTaskHelper helper;

	public XmpExportFileNamer(ExportTaskHelper helper) {
		super(helper.getIncident());
		this.helper = helper;
	}
	
	@Override
	public String getExportConvertedClipName(IncidentVideoClip jobSeg) throws IOException {
		Map<String, Object> data = new HashMap<>();
		XMPDataModel model = new XMPDataModel(helper, helper.getIncident(), null);
		data.put("model", model);
		
		data.put("time", isoFormat.format(new Date()));
		// New UUIDs on every call, so two calls for the same clip see different IDs.
		data.put("documentID", UUID.randomUUID().toString());
		data.put("instanceID", UUID.randomUUID().toString());
		// indexOf gives -1 when the clip is not in the incident's list.
		data.put("index", helper.getIncident().getClips().indexOf(jobSeg));

		// A new configuration is built on every call, so the template is loaded again each time.
		Configuration clipNameFMConfig = new Configuration(FmLayout.FREEMARKER_VERSION);
		StringWriter sw = new StringWriter();
		try {
		    clipNameFMConfig.setTemplateLoader(new FileTemplateLoader(
		    		new File(helper.getInitSettings().getExportTemplateDirectory())));
		    Template template = clipNameFMConfig.
		            getTemplate(helper.getInitSettings().getXmpExportClipNameTemplateFileName());
		    template.process(data, sw);
			return sw.toString().trim() + ".mp4";
		} catch (Exception e) {
			throw new IOException("Error processing xmp template", e);
		}
	}

}
