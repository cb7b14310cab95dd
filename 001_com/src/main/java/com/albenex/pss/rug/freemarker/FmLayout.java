/*
 * Renders FreeMarker templates from the classpath into the servlet response. Templates are found
 * either by a class name or by a caller's package plus a file name, and all lookups go through one
 * shared static Configuration that uses square-bracket tag syntax. render copies the context heap
 * into a model map and adds defaults only for keys the heap does not already hold. It processes
 * the template into a string, then writes that string as UTF-8 HTML, closes the response stream
 * and returns a handled result.
 */
package com.albenex.pss.rug.freemarker;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.rug.RugHandleContext;
import com.albenex.pss.rug.pages.HtmlComponent;
import com.albenex.pss.rug.pages.PageHandleResult;

import freemarker.cache.ClassTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.DefaultObjectWrapperBuilder;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.Version;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class FmLayout {

    /**
     * Both the Configuration and DEFAULT_OBJECT_WRAPPER are built with this version, so they
     * follow the same FreeMarker compatibility level.
     */
    public static final Version FREEMARKER_VERSION = new Version(2, 3, 24);
    public static final DefaultObjectWrapper DEFAULT_OBJECT_WRAPPER = new DefaultObjectWrapperBuilder(FREEMARKER_VERSION)
                    .build();

    /**
     * There is one Configuration for the whole class, so templates loaded through getTemplate are
     * cached by FreeMarker and shared by all callers.
     */
    private static Configuration cfg = new Configuration(FREEMARKER_VERSION);
    
    static {
        // The loader is rooted at the classpath root, so template names are full resource paths
        // such as com/albenex/pss/rug/pages/error_page.ftl.
        cfg.setTemplateLoader(new ClassTemplateLoader(FmLayout.class, "/"));
        // Templates must write directives as [#if] rather than <#if>.
        cfg.setTagSyntax(Configuration.SQUARE_BRACKET_TAG_SYNTAX);
        cfg.setURLEscapingCharset("UTF-8");
    }
    
    public static PageHandleResult render(
            RugHandleContext context, 
            HtmlComponent htmlComponent) 
            throws IOException, TemplateException {
        return render(
                getTemplate(htmlComponent.getClass()), 
                context, 
                htmlComponent);
    }

    public static Template getTemplate(Object caller, String name) throws IOException {
        // The caller's runtime class decides the folder: a caller in com.albenex.pss.rug.pages
        // asking for "error_page.ftl" gets com/albenex/pss/rug/pages/error_page.ftl, and a
        // subclass in another package looks in its own package.
        String templateName = caller.getClass().getPackage().getName().replace('.', '/');
        templateName = templateName + "/" + name;
        return getTemplate(templateName);
    }

    public static Template getTemplate(String name) throws IOException {
        return cfg.getTemplate(name);
    }

    public static Template getTemplate(Class<?> clazz) throws IOException {
        // For example, com.albenex.pss.rug.pages.ErrorPage404NotFound maps to
        // com/albenex/pss/rug/pages/ErrorPage404NotFound.ftl.
        String templateName = clazz.getName().replace('.', '/') + ".ftl";
        return getTemplate(templateName);
    }
    
    public static Template createFromString(String templateName, String template) throws IOException {
         return new Template(templateName, new StringReader(template), cfg);
    }

    public static PageHandleResult render(
            Template template, 
            RugHandleContext context, 
            HtmlComponent htmlComponent) 
            throws TemplateException, IOException {
        // The heap is copied so the defaults below never change the context, and any value the
        // heap already holds takes precedence over a default.
        Map<String, Object> values = new HashMap<>(context.getHeap());
        if (!values.containsKey("loggedIn")) {
            values.put("loggedIn",  context.isLoggedIn());
        }
        if (!values.containsKey("title")) {
            values.put("title", "Web application");
        }
        if (!values.containsKey("visit")) {
            values.put("visit", context.getVisit());
        }
        if (!values.containsKey("loc")) {
            // "loc" exposes the component's ClipMethod, so a template can call loc("key", args) to
            // get localized text.
            values.put("loc", htmlComponent.clipMethod);
        }
        if (!values.containsKey("brandCompanyUrl")) {
            values.put("brandCompanyUrl", Brand.getCompanyUrl());
        }
        if (!values.containsKey("brandCompanyShort")) {
            values.put("brandCompanyShort", Brand.getCompanyShort());
        }
        StringWriter page = new StringWriter();
        // The whole page is rendered into memory first, so a template error throws before any
        // header or byte reaches the response.
        template.process(values, page);
        String pageHtml = page.toString();

        HttpServletResponse res = context.getResponse();
        res.setContentType("text/html");
        res.setCharacterEncoding("UTF-8");

        OutputStream out = res.getOutputStream();
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        writer.write(pageHtml);
        // Closing the writer flushes it and closes the servlet stream. The response is then
        // finished, which is why a handled result, not content, is returned.
        writer.close();
        return PageHandleResult.handled();
    }
}
