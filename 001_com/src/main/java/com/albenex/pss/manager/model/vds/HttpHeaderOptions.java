/*
 * Adds security response headers, mainly Content-Security-Policy, to servlet and JAX-RS responses,
 * and rebuilds the policies when settings change. The constructor reads the fixed values from the
 * init settings, and refresh() builds the policies and the Strict-Transport-Security value. That
 * refresh runs once at construction and again from configurationChanged for map, server, grid
 * core, analytics and portal changes. The servlet filter from getGlobalFilter adds transport
 * headers to secure requests only. addResponseHeaders chooses between three cases by request URL
 * and the HTML flag. addJaxRsResponseHeaders treats a response as HTML only by its media type.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.MapSettings;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.msiportal.PendoConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.MapSettingsAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.core.MultivaluedMap;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens for configuration changes so the policies can be rebuilt without a restart.
 */
public class HttpHeaderOptions implements PssServerListener.ConfigChangeListener {

    private static final Log LOG = Log.makeLog();

    /**
     * Matched as a substring anywhere in the full request URL, so a query string containing this
     * name also selects the tracking-worker policy.
     */
    private static final String ANNO_TRACKING_WORKER_RESOURCE = "anno-tracking-worker.html";

    private final InitSettings initSettings;
    private final SettingsController settings;
    private final PendoConfigAdto pendoConfig;

    // clickjacking
    private final String frameOptions;

    // strict transport security
    private String strictTransportSecurity;

    // certificate transparency
    private final String certificateTransparency;

    // connect-src websocket entry built from the public address
    private String connectSrcWsPublicAddressEntry;
    // whether the connect-src-ws header should include the address of the public address only
    private final boolean connectSrcWsPublicAddressOnly;

    // content security policy for web ui
    private String contentSecurityPolicy;
    /**
     * Policy for the tracking-worker page; refresh always leaves it non-null.
     */
    private String atwContentSecurityPolicy;
    /**
     * Policy for HTML served through JAX-RS; refresh always leaves it non-null.
     */
    private String helpAndReportsCsp;
    /**
     * True only when the web UI policy was built here, no websocket policy is configured and
     * connectSrcWsPublicAddressOnly is false.
     */
    private boolean appendRequestHostnameWsEntryToConnectSrc;
    /**
     * First listen address with the CLIENT_CERT_AUTH function, kept only when no public address
     * has that function; its URL is appended per request.
     */
    private ListenAddressConfig clientCertAuthListenAddress;

    /**
     * Frame options, certificate transparency and the public-address-only flag are read once here
     * and never refreshed; everything else is rebuilt by refresh().
     */
    public HttpHeaderOptions(Logic logic) {
        super();
        initSettings = logic.getInitSettings();
        this.settings = logic.getSettings();
        pendoConfig = logic.pendoAnalyticsLogic().getPendoConfig();
        frameOptions = StringUtil.trimToNull(initSettings.getHttpFrameOptions());
        certificateTransparency = StringUtil.trimToNull(initSettings.getHttpCertificateTransparency());
        connectSrcWsPublicAddressOnly = initSettings.getHttpCspConnectSrcPublicAddressOnly();
        refresh();
    }

    /**
     * Adds headers before passing the request down the chain. strictTransportSecurity is read on
     * every request, so a refreshed value applies at once.
     */
    public Filter getGlobalFilter() {
        return new HttpFilter() {

            @Override
            protected void doFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
                    throws IOException, ServletException {
                // isSecure decides this; behind a connector customizer that marks every request
                // secure, these headers are sent on all requests.
                if (req.isSecure()) {
                    if (strictTransportSecurity != null) {
                        res.addHeader("Strict-Transport-Security", strictTransportSecurity);
                    }
                    if (certificateTransparency != null) {
                        res.addHeader("Expect-CT", certificateTransparency);
                    }
                }
                super.doFilter(req, res, chain);
            }
        };
    }

    /**
     * Three cases: the tracking-worker URL gets only its own policy plus nosniff; HTML responses
     * get frame, CSP, XSS and referrer headers; anything else gets only nosniff.
     */
    public void addResponseHeaders(HttpServletRequest request, HttpServletResponse response, boolean forHtml) {
        String url = request.getRequestURL().toString();
        if (url.contains(ANNO_TRACKING_WORKER_RESOURCE)) {
            response.addHeader("Content-Security-Policy", atwContentSecurityPolicy);
        } else if (forHtml) {
            // expected for html responses, but not for static resources!
            if (StringUtil.isNotEmpty(frameOptions)) {
                // setHeader replaces any earlier value rather than adding a second header.
                response.setHeader("X-Frame-Options", frameOptions);
            }
            String csp = contentSecurityPolicy;
            // Appends a websocket origin built from the host and port the client actually used. It
            // is skipped when that origin equals the public-address entry, to avoid listing it
            // twice.
            if (appendRequestHostnameWsEntryToConnectSrc && csp != null && request != null) {
                String requestWsConnectSrc = inferConnectSrcFromRequest(request);
                if (!StringUtil.areEqual(requestWsConnectSrc, connectSrcWsPublicAddressEntry)) {
                    csp = csp + " " + requestWsConnectSrc;
                }
            }
            // The listen address is formatted with the request's server name, so the client-cert
            // origin matches the host the browser used.
            if (csp != null && clientCertAuthListenAddress != null) {
                csp = csp + " " + clientCertAuthListenAddress.getFormattedUrl(request.getServerName());
            }
            if (!StringUtil.isEmpty(csp)) {
                response.setHeader("Content-Security-Policy", csp);
            }
            response.setHeader("X-XSS-Protection", "1; mode=block");
            response.setHeader("Referrer-Policy", "no-referrer");
        }

        response.setHeader("X-Content-Type-Options", "nosniff");
    }

    /**
     * Uses headers.add, which appends to any values already present rather than replacing them.
     */
    public void addJaxRsResponseHeaders(ContainerResponseContext response) {
        MultivaluedMap<String, Object> headers = response.getHeaders();

        Object contentType = headers.getFirst("Content-Type");
        // Parameters such as a charset are ignored, so only the media type itself decides whether
        // this counts as HTML.
        if (contentType != null && contentType.toString().split(";")[0].trim().equalsIgnoreCase("text/html")) {
            // expected for html responses, but not for static resources
            if (StringUtil.isNotEmpty(frameOptions)) {
                // Sends the fixed value SAMEORIGIN whenever a frame option is configured, whatever
                // that configured value is.
                headers.add("X-Frame-Options", "SAMEORIGIN");
            }
            String csp = helpAndReportsCsp;
            if (!StringUtil.isEmpty(csp)) {
                headers.add("Content-Security-Policy", csp);
            }
            headers.add("X-XSS-Protection", "1; mode=block");
            headers.add("Referrer-Policy", "no-referrer");
        }

        headers.add("X-Content-Type-Options", "nosniff");
    }

    private void refresh() {
        createContentSecurityPolicies();
        // Re-read on every refresh, unlike certificateTransparency, which is fixed in the
        // constructor.
        strictTransportSecurity = StringUtil.trimToNull(initSettings.getHttpStrictTransportSecurity());
    }

    private void createContentSecurityPolicies() {
        // A complete policy from the init settings is used as is. The whole block below builds one
        // only when none is configured.
        String csp = initSettings.getHttpContentSecurityPolicy();
        boolean inferWsCspEntries = false;
        if (csp == null) {
            Settings s = settings.get();
            WebServerConfig webServerConfig = s.getWebServerConfig();
            // Each source list falls back to a value computed from the current map, grid core and
            // analytics settings when the init setting is empty.
            String fontPolicy = StringUtil.defaultIfEmpty(initSettings.getHttpContentSecurityFontPolicy(), getFontPolicy());
            String mediaPolicy = initSettings.getHttpContentSecurityMediaPolicy(settings.getGridCoreSettings().calculateCsp());
            String mappingPolicy = StringUtil.defaultIfEmpty(initSettings.getHttpContentSecurityMappingPolicy(), getMappingPolicy());
            String pendoPolicy = StringUtil.defaultIfEmpty(initSettings.getPendoContentSecurityPolicy(), getPendoPolicy());
            String websocketPolicy = initSettings.getHttpContentSecurityWebsocketPolicy();
            String connectSrcCertAuthPublicAddressEntry = buildPublicAddressCertAuthPolicy(webServerConfig);
            if (StringUtil.isEmpty(connectSrcCertAuthPublicAddressEntry)) {
                // A public address with CLIENT_CERT_AUTH goes into connect-src statically. Without
                // one, the first matching listen address is remembered and added per request
                // instead.
                clientCertAuthListenAddress = webServerConfig.listenAddresses.stream()
                        .filter(la -> la.functions.contains(WebServerConfig.AddressFunction.CLIENT_CERT_AUTH))
                        .findFirst().orElse(null);
            } else {
                clientCertAuthListenAddress = null;
            }
            if (StringUtil.isEmpty(websocketPolicy)) {
                // Websocket entries are inferred only when no websocket policy is configured; the
                // public-address entry becomes the static websocket source.
                inferWsCspEntries = !connectSrcWsPublicAddressOnly;
                connectSrcWsPublicAddressEntry = buildPublicAddressWebsocketPolicy();
                websocketPolicy = connectSrcWsPublicAddressEntry;
            }
            boolean isProviderGoogle = settings.getMapsProvider() == MapSettings.MapProvider.GOOGLE || settings.getMapsLookupProvider() == MapSettings.MapProvider.GOOGLE;
            // Inline styles are allowed only when maps are supported and a GOOGLE provider is in
            // use for display or lookup.
            String styleInline = (settings.hasMapSupport() && isProviderGoogle) ? "'unsafe-inline' " : "";
            String imgSrc = "'self' data: blob: " + mappingPolicy + " " + mediaPolicy + " " + pendoPolicy;
            String mediaSrc = "'self' data: blob: " + mediaPolicy;
            String scriptSrc = "'self' " + (isProviderGoogle ? mappingPolicy : "") + " " + pendoPolicy;
            String workerSrc = "'self' " + mappingPolicy;
            String styleSrc = "'self'  " + styleInline + (isProviderGoogle ? mappingPolicy : "") + " " + fontPolicy;
            String fontSrc = "'self' " + fontPolicy;
            String frameSrc = "'self' " + mediaPolicy;
            String connectSrc = "'self' " + mappingPolicy + " " + mediaPolicy + " " + websocketPolicy + " " + connectSrcCertAuthPublicAddressEntry + " " + pendoPolicy;
            String formAction = "'self'";
            String frameAncestor = "";
            if (StringUtil.isNotEmpty(initSettings.getHttpContentSecurityFrameAncestorPolicy())) {
                frameAncestor = "frame-ancestors " + initSettings.getHttpContentSecurityFrameAncestorPolicy() + "; ";
            }
            // Empty source lists leave extra spaces, which CSP treats as separators.
            // frame-ancestors appears only when configured, and connect-src comes last so
            // request-time entries can be appended to it.
            csp = "default-src 'none'; img-src " + imgSrc + "; media-src " + mediaSrc + "; script-src " + scriptSrc + "; worker-src " + workerSrc + "; style-src " + styleSrc + "; font-src " + fontSrc + "; form-action " + formAction + "; frame-src " + frameSrc + "; " + frameAncestor + "connect-src " + connectSrc + " ";
        }
        contentSecurityPolicy = csp;
        appendRequestHostnameWsEntryToConnectSrc = inferWsCspEntries;
        String atwTrackCsp = initSettings.getAnnoTrackingWorkerContentSecurityPolicy();
        if (atwTrackCsp == null) {
            // The worker page gets script-src with 'unsafe-eval' and is framable only by the same
            // origin.
            String scriptSrc = "'self' 'unsafe-eval' ";
            String frameAncestors = "'self' ";
            atwTrackCsp =
                    "default-src 'none';  script-src " + scriptSrc + ";  frame-ancestors " + frameAncestors + ";";
        }
        atwContentSecurityPolicy = atwTrackCsp;

        // The local shadows the field until it is stored below.
        String helpAndReportsCsp = initSettings.getHelpAndReportsContentSecurityPolicy();
        if (helpAndReportsCsp == null) {
            // default policy when none is configured
            helpAndReportsCsp = "default-src 'none'; img-src 'self'; media-src 'none'; " +
            "script-src 'self' 'unsafe-inline'; worker-src 'none'; " +
            "style-src 'self' 'unsafe-inline'; font-src 'self'; form-action 'none'; " +
            "frame-src 'self'; connect-src 'self'";
        }
        this.helpAndReportsCsp = helpAndReportsCsp;

        // Logs the three policies actually in force after each refresh.
        LOG.info("changed content-security-policy: %s (infer ws entries: %s), atw=%s, jaxrs=%s",
                csp, appendRequestHostnameWsEntryToConnectSrc, atwTrackCsp, helpAndReportsCsp);
    }

    /**
     * Returns an empty string when no web public address is configured. Otherwise the parsed host,
     * port and SSL flag are turned into a URL by WebServerConfig.getWssUrl.
     */
    private String buildPublicAddressWebsocketPolicy() {
        Settings s = settings.get();
        WebServerConfig webServerConfig = s.getWebServerConfig();
        PublicAddressConfig publicAddressConfig = webServerConfig.getWebPublicAddress();
        if (publicAddressConfig == null) {
            return "";
        }
        ServerAddress publicAddress = publicAddressConfig.parse();
        return WebServerConfig.getWssUrl(publicAddress.host, publicAddress.port, publicAddress.useSsl);
    }
    
    /**
     * Returns the stored url of the first public address with the CLIENT_CERT_AUTH function,
     * unchanged, or an empty string.
     */
    private String buildPublicAddressCertAuthPolicy(WebServerConfig webServerConfig) {
        String certAuthConnectSrc = "";
        PublicAddressConfig publicAddressConfig = webServerConfig.publicAddresses.stream()
                        .filter(pa -> pa.functions.contains(WebServerConfig.AddressFunction.CLIENT_CERT_AUTH))
                        .findFirst().orElse(null);
        if (publicAddressConfig != null) {
            certAuthConnectSrc = publicAddressConfig.url;
        }
        return certAuthConnectSrc;
    }

    private String inferConnectSrcFromRequest(HttpServletRequest request) {
        String scheme = request.getScheme().toLowerCase();
        String webSocketScheme = "";
        int defaultPort = -1;

        if (scheme.equals("http")) {
            webSocketScheme = "ws";
            defaultPort = 80;
        }
        if (scheme.equals("https")) {
            webSocketScheme = "wss";
            defaultPort = 443;
        }
        int port = request.getServerPort();
        String portString = port == defaultPort ? "" : ":" + port;
        return String.format("%s://%s%s", webSocketScheme, request.getServerName(), portString);
    }

    /**
     * Returns an empty string when maps are off. Otherwise it collects one origin string per
     * provider or lookup in use and joins them with spaces. GOOGLE as both provider and lookup
     * adds its hosts once.
     */
    private String getMappingPolicy() {
        MapSettingsAdto mapSettingsAdto = settings.getMapSettings();
        if (!mapSettingsAdto.useMaps) {
            return "";
        }
        List<String> urls = new ArrayList<String>();
        if (mapSettingsAdto.mapProvider == MapSettings.MapProvider.GOOGLE
                || mapSettingsAdto.mapLookupProvider == MapSettings.MapProvider.GOOGLE) {
            urls.add("https://maps.googleapis.com https://maps.gstatic.com");
        }
        if (mapSettingsAdto.mapProvider == MapSettings.MapProvider.OPEN_STREET_MAP) {
            // Cuts the tile URL before its first placeholder brace. A brace at position 0 or none
            // at all leaves the URL whole; getBaseUrl then reduces it to an origin.
            int index = mapSettingsAdto.osmTileServerUrl.indexOf("{");
            String urlWithoutPlaceholders = index > 0
                    ? mapSettingsAdto.osmTileServerUrl.substring(0, index)
                    : mapSettingsAdto.osmTileServerUrl;
            urls.add(getBaseUrl(urlWithoutPlaceholders));
        }
        if (mapSettingsAdto.mapLookupProvider == MapSettings.MapProvider.NOMINATIM) {
            urls.add(mapSettingsAdto.nominatimServerUrl);
        }
        if (mapSettingsAdto.mapProvider == MapSettings.MapProvider.GEOPORTAIL) {
            int index = mapSettingsAdto.geoportailTileServerUrl.indexOf("{");
            String urlWithoutPlaceholders = index > 0
                    ? mapSettingsAdto.geoportailTileServerUrl.substring(0, index)
                    : mapSettingsAdto.geoportailTileServerUrl;
            urls.add(getBaseUrl(urlWithoutPlaceholders));
        }
        if (mapSettingsAdto.mapLookupProvider == MapSettings.MapProvider.GEOPORTAIL) {
            urls.add("https://apiv4.geoportail.lu/fulltextsearch");
        }
        if (mapSettingsAdto.mapProvider == MapSettings.MapProvider.ARCGIS) {
            int index = mapSettingsAdto.arcGisTileServerUrl.indexOf("{");
            String urlWithoutPlaceholders = index > 0
                    ? mapSettingsAdto.arcGisTileServerUrl.substring(0, index)
                    : mapSettingsAdto.arcGisTileServerUrl;
            urls.add(getBaseUrl(urlWithoutPlaceholders));
        }
        return String.join(" ", urls);
    }

    /**
     * Font hosts are needed only when maps are on and GOOGLE is the display or lookup provider;
     * otherwise it returns an empty string.
     */
    private String getFontPolicy() {
        MapSettingsAdto mapSettingsAdto = settings.getMapSettings();
        if (!mapSettingsAdto.useMaps
                || !(mapSettingsAdto.mapProvider == MapSettings.MapProvider.GOOGLE
                || mapSettingsAdto.mapLookupProvider == MapSettings.MapProvider.GOOGLE)) {
            return "";
        }
        return "https://fonts.googleapis.com https://fonts.gstatic.com";
    }

    private String getPendoPolicy() {
        // Needs both the licensed feature and the enabled setting. Without a loaded config the
        // fixed hosts are used; with one, its cspUrls are used.
        if (PssOptionalFeature.hasPendoAnalytics() && settings.getPendoAnalyticsSettings().enabled) {
            return pendoConfig == null ? "https://cdn.pendo.io https://data.pendo.io" : pendoConfig.cspUrls;
        }
        return "";
    }

    @Override
    public void configurationChanged(ConfigChangeInfo changes) {
        // Any other kind of change leaves the cached headers as they are.
        if (changes.mapSettingsUpdated
                || changes.vdsServerSettingsUpdated
                || changes.gridCoreSettingsUpdated
                || changes.pendoAnalyticsSettingsChanged
                || changes.msiPortalSettingsChanged) {
            refresh();
        }
    }
    
    private String getBaseUrl(String urlString) {
        try {
            URL url = URI.create(urlString).toURL();
            if (url.getPort() == -1) {
                return url.getProtocol() + "://" + url.getHost() + "/";
            } else {
                return url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + "/";
            }
        } catch (Throwable e) {
            LOG.error(e, "An invalid URL was provided");
            return "";
        }
    }
}
