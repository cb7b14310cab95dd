/*
 * Rewrites HTML one line at a time for serving through a proxy. Root-relative href and src values
 * gain uriPrefix, a vmSiteName string gets the configured site name, vmCsrfToken gets the given
 * token, and usingVmProxy is set to true. Each line gets at most one of these rewrites, checked in
 * that order. The foundCsrfToken flag carries across lines, so results depend on the order of
 * lines within the stream an instance processes.
 */
package com.albenex.pss.manager.model.vds.proxy;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlProxyContentProcessor extends LineBasedContentProcessor {
    private static final Pattern URL_PATTERN = Pattern.compile("((?:href|src)\\s*=\\s*\")(/[^\"]*)(\")");
    private static final Pattern SITE_NAME_PATTERN = Pattern.compile("(vmSiteName\\s*=\\s*\")([^\"]*)(\")");
    private static final Pattern USING_SITE_PROXY_PATTERN = Pattern.compile("(usingVmProxy\\s*=\\s*)(false|!1)");
    private static final Pattern CSRF_TOKEN_PATTERN = Pattern.compile("(vmCsrfToken\\s*=\\s*\")([^\"]*)(\")");

    private String uriPrefix;
    private boolean useCvmAppStatic;
    private String quotedSiteName;
    private String csrfToken;
    private boolean foundCsrfToken;

    HtmlProxyContentProcessor(ProxyContentProcessor output, String uriPrefix, boolean useCvmAppStatic, String siteName, String csrfToken) {
        super(output);
        this.uriPrefix = uriPrefix;
        this.useCvmAppStatic = useCvmAppStatic;
        // Escapes backslashes first and then double quotes, so the name can sit inside a
        // double-quoted JavaScript string; for example, a"b\c becomes a\"b\\c.
        this.quotedSiteName = siteName.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"");
        this.csrfToken = csrfToken;
    }

    @Override
    protected String processLine(final String _line) {
        String line = _line;
        Matcher mUrl = URL_PATTERN.matcher(line);
        if (mUrl.find()) {
            String url = mUrl.group(2);
            // Binds as (app-static and useCvmAppStatic) or app-theme, and the choice uses only the
            // first match. For example, "/app-static/main.js" stays unchanged when useCvmAppStatic
            // is set, but "/app-static/site-proxy.js" gets the prefix.
            if (isAppStaticPathServableFromCvm(url) && useCvmAppStatic || url.startsWith("/app-theme/")) {
                return line;
            }
            line = mUrl.replaceAll("$1" + uriPrefix + "$2$3");
        } else {
            Matcher mSiteName = SITE_NAME_PATTERN.matcher(line);
            if (mSiteName.find()) {
                // $2 is dropped, so the site name replaces the existing value.
                line = mSiteName.replaceAll("$1" + Matcher.quoteReplacement(quotedSiteName) + "$3");

                // If we didn't find a reference to the vmCsrfToken variable we need to hook into the $.cookie function so it can return the proper value
                if (!foundCsrfToken) {
                    // Wraps $.cookie so that the key csrfToken returns the token and every other
                    // call goes to the original function.
                    line += "; var oc=$.cookie; $.cookie=function(k,v,o) { return k === 'csrfToken'?'" + csrfToken + "':oc.call(this,k,v,o); };\n";
                }
            } else {
                Matcher mCsrf = CSRF_TOKEN_PATTERN.matcher(line);
                if (mCsrf.find()) {
                    foundCsrfToken = true;
                    line = mCsrf.replaceAll("$1" + csrfToken + "$3");
                } else {
                    Matcher mUsingProxy = USING_SITE_PROXY_PATTERN.matcher(line);
                    if (mUsingProxy.find()) {
                        line = mUsingProxy.replaceAll("$1true");
                    }
                }
            }
        }
        return line;
    }

    private boolean isAppStaticPathServableFromCvm(String url) {
        return url.startsWith("/app-static/") && !url.contains("site-proxy") && !url.contains("login.min");
    }
}
