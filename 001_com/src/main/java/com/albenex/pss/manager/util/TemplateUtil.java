/*
 * Builds FreeMarker templates from in-memory strings and renders them against a data map into a
 * string. It also checks template syntax, turning parse failures into a PssWebApplicationException
 * with a caller-given error key.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.manager.webserver.api.PssWebApplicationException;
import com.albenex.pss.rug.freemarker.FmLayout;
import com.albenex.pss.util.StringUtil;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class TemplateUtil
{
   /**
    * A null template returns null. Otherwise a new Configuration backed by a one-entry string
    * loader parses the text under the given name, and any failure is wrapped in a
    * RuntimeException.
    */
   public static Template createMetadataTemplate(String name, String template)
   {
      if (template != null)
      {
         try
         {
            StringTemplateLoader loader = new StringTemplateLoader();
            loader.putTemplate(name, template);

            Configuration config = new Configuration(FmLayout.FREEMARKER_VERSION);
            config.setDefaultEncoding(StandardCharsets.UTF_8.displayName());
            config.setTemplateLoader(loader);
            return config.getTemplate(name);
         }
         catch (Throwable e)
         {
            throw new RuntimeException(e);
         }
      }
      return null;
   }

   /**
    * Processing and IO errors propagate to the caller. Closing a StringWriter has no effect, so
    * the try-with-resources only scopes the writer.
    */
   public static String renderTemplate(Map<String, Object> data, Template template) throws TemplateException, IOException
   {
      try(StringWriter out = new StringWriter())
      {
         template.process(data, out);
         return out.toString();
      }
   }

   /**
    * Empty text counts as valid. FreeMarker's ParseException extends IOException, so syntax errors
    * reach this catch.
    */
   public static void validateTemplate(String name, String templateText, String errorKey)
   {
      try
      {
         if (StringUtil.isEmpty(templateText))
            return;
         new Template(name, templateText, null);
      }
      catch (IOException e)
      {
         throw new PssWebApplicationException(errorKey, e.getMessage());
      }
   }
}
