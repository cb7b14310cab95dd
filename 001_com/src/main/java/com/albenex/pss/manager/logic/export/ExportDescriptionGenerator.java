/*
 * Builds the default text describing an export by rendering a FreeMarker template with the
 * incident and export profile. The constructor chooses the template once. It uses a named file
 * from the configured template directory, or else the bundled exportDescription.ftl resource
 * registered under a fixed name. If that resource cannot be read, the literal template "export" is
 * used instead. Rendering errors fall back to "incident " plus the incident signature.
 */
package com.albenex.pss.manager.logic.export;

import com.albenex.pss.manager.export.xmp.IncidentTemplateModel;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.rug.freemarker.FmLayout;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import freemarker.cache.FileTemplateLoader;
import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.output.StringBuilderWriter;

public class ExportDescriptionGenerator {

  private Log LOG = Log.makeLog();

  private Configuration fmConfig = new Configuration(FmLayout.FREEMARKER_VERSION);
  /**
   * Holds either the configured file name or "exportName" for the bundled resource.
   */
  private String templateName;

  public ExportDescriptionGenerator(InitSettings initSettings) {

    // A failure here is only logged, so the bundled template below is used instead.
    try {
      String name = initSettings.getExportDescriptionTemplateFileName();
      if (!StringUtil.isEmpty(name)) {
        File templateDir = new File(initSettings.getExportTemplateDirectory());
        templateName = name;
        fmConfig.setTemplateLoader(new FileTemplateLoader(templateDir));
      }
    } catch (Throwable t) {
      LOG.error(t, "Failed to setup export description template from initsettings");
    }

    // Reached when no file name is configured or when the file loader could not be set.
    if (!fmConfig.isTemplateLoaderExplicitlySet()) {
      StringTemplateLoader templateLoader = new StringTemplateLoader();
      fmConfig.setTemplateLoader(templateLoader);

      templateName = "exportName";
      // Package path as a classpath resource directory, e.g. com.albenex.pss.manager.logic.export
      // becomes /com/albenex/pss/manager/logic/export.
      String path = "/" + ExportDescriptionGenerator.class.getPackage().getName().replace('.', '/');

      String templateSource;
      try {
        // If the resource is missing or unreadable, the literal text "export" becomes the
        // template, so rendering still yields a value.
        templateSource = IoUtil.readUtf8InputStream(ExportDescriptionGenerator.class.getResourceAsStream(path+"/exportDescription.ftl"));
      } catch (Throwable t) {
        LOG.error(t, "Failed to setup export description template from resource");
        templateSource = "export";
      }

      templateLoader.putTemplate(templateName, templateSource);
    }

  }

  public String getDefaultExportDescription(Incident incident, ExportProfile profile) {
    try {
      // A configured file that is missing or broken at render time lands in the catch below.
      Template template = fmConfig.getTemplate(templateName);

      Map<String, Object> data = new HashMap<>();
      data.put("incident", new IncidentTemplateModel(incident, null, null, 0, null));
      data.put("profile", profile);

      StringBuilderWriter exportDescription = new StringBuilderWriter();
      template.process(data, exportDescription);
      // Trimmed so that whitespace around the template output is not included in the description.
      return exportDescription.toString().trim();
    } catch (Throwable t) {
      LOG.error(t, "Failed to create default export description");
      // Fallback text for any rendering failure.
      return "incident " + incident.getSignature();
    }
  }

}
