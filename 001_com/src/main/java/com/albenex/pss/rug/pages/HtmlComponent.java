/*
 * Base for request handlers that produce HTML and need localized text. res looks up a message in
 * the ordered list of bundle paths: first those of the subclass's package and its parent packages,
 * then those of HtmlComponent's own package chain, with the runtime class's simple name tried as a
 * key prefix. ClipMethod makes the same lookup callable from FreeMarker templates, and FmLayout
 * puts it into the model as "loc".
 */
package com.albenex.pss.rug.pages;

import com.albenex.pss.rug.RugRequestHandler;
import com.albenex.pss.rug.resources.ResUtil;
import com.albenex.pss.rug.util.Patterns;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.utility.DeepUnwrap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class HtmlComponent implements RugRequestHandler {

    /**
     * This stays null until the first getResourceBundleNames call and then holds the list for the
     * rest of the instance's life.
     */
    private List<String> resourceBundles = null;
    public final ClipMethod clipMethod = new ClipMethod();
    private Map<String, String> urlMappings = new HashMap<>();

    public void addUrlMapping(String name, String urlFormatString) {
        urlMappings.put(name, urlFormatString);
    }

    protected List<String> getResourceBundleNames() {
        if (resourceBundles == null) { // Not entirely thread safe, but good enough.
            List<String> names = new ArrayList<>();
            names.addAll(ResUtil.getBundleNames(getClass(), true));
            // The subclass's paths come first so its messages override shared ones. For a subclass
            // in com.albenex.pss.rug.pages.admin, every HtmlComponent path is already in the list,
            // so nothing is added.
            if (getClass() != HtmlComponent.class) {
                for (String path : ResUtil.getBundleNames(HtmlComponent.class, true)) {
                    if (!names.contains(path)) {
                        names.add(path);
                    }
                }
            }
            resourceBundles = names;
        }
        return resourceBundles;
    }

    public String res(String resourceName, Object... args) {
        // Because getClass() is the runtime subclass, a key "title" on ErrorPage404NotFound is
        // first tried as "ErrorPage404NotFound.title".
        return res(resourceName, getClass(), args);
    }
    
    protected String res(String resourceName, Class<?> clazz, Object... args) {
        return ResUtil.message(getResourceBundleNames(), resourceName, clazz, args);
    }

    /**
     * The first template argument is the message key, and the rest are unwrapped to plain Java
     * values and used as message-format arguments. A call with no arguments yields a visible
     * placeholder rather than an exception.
     */
    public class ClipMethod implements TemplateMethodModelEx {
        @Override
        public TemplateModel exec(List args) throws TemplateModelException {
            if (args.isEmpty()) {
                return new SimpleScalar("{{NO_RESOURCE_NAME_GIVEN}}");
            }
            // This sizing is valid only because the empty case already returned above.
            Object[] msgArgs = new Object[args.size() - 1];
            for (int i = 1; i < args.size(); i++) {
                msgArgs[i - 1] = DeepUnwrap.unwrap((TemplateModel) args.get(i));
            }
            // Cast assumes the first template argument unwraps to a plain string; anything else throws
            // ClassCastException.
            String resourceName = (String) DeepUnwrap.unwrap((TemplateModel) args.get(0));
            return new SimpleScalar(res(resourceName, msgArgs));
        }
    }

    protected static List<Pattern> patternList(String... patternStrings) {
        return Patterns.patternList(patternStrings);
    }

    protected static Pattern[] patterns(String... patternStrings) {
        return Patterns.patterns(patternStrings);
    }
}
