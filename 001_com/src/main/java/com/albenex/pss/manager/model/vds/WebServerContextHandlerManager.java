/*
 * Builds the Jetty handler chain for the web server. The result is a HandlerList that offers each
 * request first to a BlockHttpTraceHandler and then to one servlet context, which maps static
 * files, media, app pages, upload and feed endpoints, and a CXF JAX-RS API to fixed path prefixes.
 * The constructor reads the worker and external-agent flags once and registers the shared
 * HttpHeaderOptions as a server listener, and shutdown unregisters it. createWebserverHandler sets
 * process-wide media limits, wires the media servlet, and stores shared objects as context
 * attributes for the API resources. Worker nodes get no app UI, anonymous-access, live-view,
 * dispatch or site-proxy mappings.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VdsSettings;
import com.albenex.pss.manager.model.vds.proxy.VdsCvmProxyServlet;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.PssCentralDispatch;
import com.albenex.pss.manager.webserver.PssOpenApiFeature;
import com.albenex.pss.manager.webserver.PssThemeRedirectServlet;
import com.albenex.pss.manager.webserver.PssWebRootServlet;
import com.albenex.pss.manager.webserver.PssWebServlet;
import com.albenex.pss.manager.webserver.TempFileAccessServlet;
import com.albenex.pss.manager.webserver.TempMediaAccessServlet;
import com.albenex.pss.manager.webserver.api.MediaGroupBatchImpl;
import com.albenex.pss.manager.webserver.api.PssGeneralExceptionMapper;
import com.albenex.pss.manager.webserver.api.PssWebAnonymousAccessServlet;
import com.albenex.pss.manager.webserver.api.PssWebService;
import com.albenex.pss.manager.webserver.api.PssWebServiceFeedServlet;
import com.albenex.pss.manager.webserver.api.PssWebServiceWebSocketFeedServlet;
import com.albenex.pss.manager.webserver.api.PssWebUploadServlet;
import com.albenex.pss.manager.webserver.api.ResponseHttpHeadersResponseFilter;
import com.albenex.pss.manager.webserver.api.live.LiveViewServlet;
import com.albenex.pss.manager.webserver.auth.PssApiKeyBasicAuthenticator;
import com.albenex.pss.manager.webserver.auth.PssApiKeyBearerAuthenticator;
import com.albenex.pss.manager.webserver.auth.PssApiKeyDigestAuthenticator;
import com.albenex.pss.mediaserver.MediaServlet;
import com.albenex.pss.mediaserver.PssMediaRequestResourceProvider;
import com.albenex.pss.mediaserver.RequestLimiter;
import com.albenex.pss.mediaserver.TimecodeTrackMetadataBuilder;
import com.albenex.pss.mediaserver.TimecodeTrackMetadataBuilderImpl;
import com.albenex.pss.mediaserver.response.PassthroughHelper;
import com.albenex.pss.mediaserver.timecode.TimecodeTrackElementMapperImpl;
import com.albenex.pss.mediaserver.video.Mp4FileVideoSource;
import com.albenex.pss.mediaserver.watermark.WatermarkSuppressionAuditorImpl;
import com.albenex.pss.micrometer.MicrometerMetricsFeatureBuilder;
import com.albenex.pss.spring.ApplicationContextHolder;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.mp4.Mp4ParseUtil;

import jakarta.servlet.DispatcherType;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.feature.AbstractPortableFeature;
import org.apache.cxf.feature.DelegatingFeature;
import org.apache.cxf.jaxrs.servlet.CXFNonSpringJaxrsServlet;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.io.MappedByteBufferPool;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.DoSFilter;
import org.eclipse.jetty.util.StringUtil;
import org.eclipse.jetty.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.springframework.web.filter.RequestContextFilter;

public class WebServerContextHandlerManager
{
    private static final Log LOG = Log.makeLog();
    /**
     * Source of every setting, store and service used below; the handler built here is only as
     * current as what it returns at build time.
     */
    private final Logic logic;
    /**
     * Both flags are read once in the constructor, so a later settings change does not alter which
     * servlets or API resources are mapped.
     */
    private final boolean isExternalAgentServer;
    private final boolean isWorker;
    /**
     * Assigned anew by each createWebserverHandler call; setContextHandlerAttributes writes
     * through this field, so it must run after that assignment.
     */
    private ServletContextHandler contextHandler;
    /**
     * Stays null unless the platform supports the codec server, which is what
     * setupMediaServletIfPossible tests before wiring it.
     */
    private MediaServlet mediaServlet;    
    /**
     * One instance is shared by the global filter, the static servlets, the root servlet and a
     * context attribute, so header policy changes reach all of them; shutdown sets it to null.
     */
    private HttpHeaderOptions httpHeaderOptions;
    
    /**
     * Built once and handed to the media servlet in setupMediaServletIfPossible.
     */
    private final TimecodeTrackMetadataBuilder timecodeTrackMetadataBuilder;

    public WebServerContextHandlerManager(Logic logic)
    {
        this.logic = logic;
        
        this.httpHeaderOptions = new HttpHeaderOptions( logic );
        // Registered so the header options receive server events; shutdown removes the same
        // instance.
        logic.addServerListener( httpHeaderOptions );
        VdsSettings vdsSettings = logic.getSettings().vdsSettings();
        isExternalAgentServer = vdsSettings.isExternalAgentServer();
        isWorker = vdsSettings.isWorker();
        this.timecodeTrackMetadataBuilder = new TimecodeTrackMetadataBuilderImpl( new TimecodeTrackElementMapperImpl() );
    }

    public void shutdown()
    {
        // The null check makes a second shutdown call a no-op.
        if( httpHeaderOptions != null ) {
            logic.removeServerListener( httpHeaderOptions );
            httpHeaderOptions = null;
        }
    }

    /**
     * Each call creates a fresh context and replaces the contextHandler field; the given session
     * handler replaces the context's default one.
     */
    public Handler createWebserverHandler(SessionHandler sessionManager)
    {
        String path = "/";
        final InitSettings initSettings = logic.getInitSettings();
        String webResourceDirectory = initSettings.getWebServerFileRoot();
        String themeResourcesPath = logic.themeResourceLogic().getThemeResourcesDir().toString();

        contextHandler = new ServletContextHandler( ServletContextHandler.SESSIONS );
        contextHandler.setSessionHandler( sessionManager );
        
        HandlerList result = new HandlerList();
                
        // Added before the context, so HandlerList offers every request to it first and stops once
        // a handler marks the request handled.
        result.addHandler(new BlockHttpTraceHandler());
        
        // Registered for REQUEST dispatch only, so forwards, includes and error dispatches skip
        // this filter and the header filter below.
        contextHandler.addFilter( UriValidatorFilter.class, "/*", EnumSet.of( DispatcherType.REQUEST ));
        contextHandler.addFilter( new FilterHolder( httpHeaderOptions.getGlobalFilter() ), "*", EnumSet.of(DispatcherType.REQUEST));
        
        ErrorHandler errorHandler = new ErrorHandler();
        // One init setting controls both whether error pages name the servlet and whether they
        // show stack traces.
        errorHandler.setShowServlet( initSettings.getShowWebServerExceptionStackTraces() );
        errorHandler.setShowStacks( initSettings.getShowWebServerExceptionStackTraces() );
        contextHandler.setErrorHandler( errorHandler );
        
        

        // Explicit mappings for web font extensions, so the static servlets send these content
        // types for such files.
        MimeTypes mimeTypes = new MimeTypes();
        mimeTypes.addMimeMapping("eot", "application/vnd.ms-fontobject");
        mimeTypes.addMimeMapping("otf", "application/font-sfnt");
        mimeTypes.addMimeMapping("ttf", "application/font-sfnt");
        mimeTypes.addMimeMapping("woff", "application/font-woff");
        mimeTypes.addMimeMapping("woff2", "application/font-woff2");
        contextHandler.setMimeTypes(mimeTypes);

        // Context-wide base; the static servlets below override it with their own resourceBase
        // init parameter.
        contextHandler.setResourceBase(webResourceDirectory);

        if (OsUtil.isCodecServerSupported())
        {
            Mp4ParseUtil.setupAndCheckAssertions();
            // These are static fields, so the values apply process-wide, not just to this context.
            MediaServlet.SLUG_REQUEST_MS = initSettings.getMediaRequestSlugMs();
            PassthroughHelper.init(initSettings.getMediaRequestH264PassthroughFlags());
            // The current field value is passed as the default, so if nothing is configured the
            // built-in limit is kept.
            Mp4FileVideoSource.MAX_MOV_ATOM_SIZE = initSettings.getMaxMp4MovAtomSize(Mp4FileVideoSource.MAX_MOV_ATOM_SIZE);
            Mp4FileVideoSource.MAX_INDEX_ENTRIES = initSettings.getMaxMp4IndexEntries(Mp4FileVideoSource.MAX_INDEX_ENTRIES);
            if (MediaServlet.SLUG_REQUEST_MS > 0)
            {
                LOG.warn("Slugging all media requests by %sms", MediaServlet.SLUG_REQUEST_MS);
            }

            mediaServlet = new SecureMediaServlet();
            ServletHolder pssWebUncachedStaticHolder = new ServletHolder(mediaServlet);
            contextHandler.addServlet(pssWebUncachedStaticHolder, "/media/*");
            // Must follow the assignment above, otherwise the null check inside skips all media
            // setup.
            setupMediaServletIfPossible();
        }
        
        // Set whether or not media is supported, since it is a static flag read elsewhere.
        MediaGroupBatchImpl.USE_COOKIE_SECURITY = initSettings.useCookieSecurityForMediaRequests();

        // pss-web static resources that must never be cached
        DefaultServlet pssWebUncachedStaticServlet = new SecureDefaultServlet( httpHeaderOptions );

        // With pathInfoOnly only the part after the mapping is resolved under pss-web, e.g.
        // /app-static/uncached/js/a.js serves <root>/pss-web/js/a.js.
        ServletHolder pssWebUncachedStaticHolder = new ServletHolder(pssWebUncachedStaticServlet);
        pssWebUncachedStaticHolder.setInitParameter("acceptRanges", "true");
        pssWebUncachedStaticHolder.setInitParameter("dirAllowed", "false");
        pssWebUncachedStaticHolder.setInitParameter("pathInfoOnly", "true");
        pssWebUncachedStaticHolder.setInitParameter("resourceBase", new File(webResourceDirectory, "pss-web").getPath());
        pssWebUncachedStaticHolder.setInitParameter("cacheControl", "max-age=0, no-cache, no-store");
        pssWebUncachedStaticHolder.setInitParameter("gzip", "true");
        pssWebUncachedStaticHolder.setInitParameter("etags", "true");
        contextHandler.addServlet(pssWebUncachedStaticHolder, "/app-static/uncached/*");


        HtmlNonceServlet htmlNonceServlet = new HtmlNonceServlet( webResourceDirectory );

        ServletHolder htmlNonceHolder = new ServletHolder( htmlNonceServlet );
        htmlNonceHolder.setInitParameter("cacheControl", "max-age=0, no-cache, no-store");
        // An exact mapping wins over prefix mappings in servlet path matching, so this one file
        // goes to HtmlNonceServlet instead of the uncached default servlet.
        contextHandler.addServlet(htmlNonceHolder, "/app-static/uncached/index.html");
        
        DefaultServlet pssWebStaticServlet = new SecureDefaultServlet( httpHeaderOptions );

        ServletHolder pssWebStaticStaticHolder = new ServletHolder( pssWebStaticServlet );
        pssWebStaticStaticHolder.setInitParameter("acceptRanges", "true");
        pssWebStaticStaticHolder.setInitParameter("dirAllowed", "false");
        pssWebStaticStaticHolder.setInitParameter("pathInfoOnly", "true");
        pssWebStaticStaticHolder.setInitParameter("resourceBase", new File(webResourceDirectory, "pss-web").getPath());
        pssWebStaticStaticHolder.setInitParameter("cacheControl", "max-age=0");
        pssWebStaticStaticHolder.setInitParameter("gzip", "true");
        pssWebStaticStaticHolder.setInitParameter("etags", "true");
        // The longer prefix wins, so /app-static/uncached/... still reaches the no-store servlet;
        // everything else under /app-static/ comes here from the same pss-web directory.
        contextHandler.addServlet(pssWebStaticStaticHolder, "/app-static/*");
        
        PssThemeRedirectServlet pssWebThemeContentHeaderServlet = new PssThemeRedirectServlet();
        ServletHolder pssWebThemeContentHeaderHolder = new ServletHolder( pssWebThemeContentHeaderServlet );
        contextHandler.addServlet( pssWebThemeContentHeaderHolder, "/app-theme/*" );        

        DefaultServlet pssWebConfigServlet = new SecureDefaultServlet( httpHeaderOptions );

        ServletHolder pssWebConfigHolder = new ServletHolder( pssWebConfigServlet );
        pssWebConfigHolder.setInitParameter("acceptRanges", "true");
        pssWebConfigHolder.setInitParameter("dirAllowed", "false");
        pssWebConfigHolder.setInitParameter("pathInfoOnly", "true");
        // Serves the theme directory directly, with the path canonicalized by resourceBase.
        pssWebConfigHolder.setInitParameter("resourceBase", resourceBase( themeResourcesPath ));
        pssWebConfigHolder.setInitParameter("cacheControl", "max-age=0");
        pssWebConfigHolder.setInitParameter("gzip", "true");
        pssWebConfigHolder.setInitParameter("etags", "true");
        contextHandler.addServlet( pssWebConfigHolder, "/app-theme-raw/*" );


        if( ! isWorker ) {
            PssWebServlet pssWebAppServlet = new PssWebServlet();
            ServletHolder pssWebAppHolder = new ServletHolder(pssWebAppServlet);
            contextHandler.addServlet(pssWebAppHolder, "/app/*");
    
    
            // Catch-all path: exact and longer prefix mappings take precedence, so only requests
            // no other mapping claims reach the root servlet.
            contextHandler.addServlet( new ServletHolder( new PssWebRootServlet( httpHeaderOptions ) ), "/*" );
    
            // One holder under four prefixes means all four share a single servlet instance.
            ServletHolder anonHolder = new ServletHolder( new PssWebAnonymousAccessServlet() );
            contextHandler.addServlet( anonHolder, "/access/*" );
            contextHandler.addServlet( anonHolder, "/incident/*" );
            contextHandler.addServlet( anonHolder, "/custom/*" );
            contextHandler.addServlet( anonHolder, "/download/*" );
    
            ServletHolder liveViewHolder = new ServletHolder( new LiveViewServlet() );
            contextHandler.addServlet( liveViewHolder, "/liveView/*" );
        }

        contextHandler.addServlet( new ServletHolder( new PssWebUploadServlet() ), "/api-upload/*" );

        contextHandler.addServlet( new ServletHolder( new PssWebServiceFeedServlet() ), "/api-feeds/*" );
        
        contextHandler.addServlet( new ServletHolder( new PssWebServiceWebSocketFeedServlet() ), "/api-ws-feeds/*" );

        // The configurator runs when the context starts and installs a buffer pool only if none is
        // already set, so an existing pool is kept.
        JettyWebSocketServletContainerInitializer.configure( contextHandler, (servletContext, container) ->
        {
            if( servletContext.getAttribute( "jetty.websocket.bufferPool" ) == null )
                servletContext.setAttribute( "jetty.websocket.bufferPool",
                                             new MappedByteBufferPool( -1, -1, logic.getInitSettings().getWebSocketFeedMaxBufferHeapSize() * 1024L * 1024L, -1L ) );
        } );

        contextHandler.addServlet( new ServletHolder( new TempFileAccessServlet() ), "/media-stream/*" );
        contextHandler.addServlet( new ServletHolder( new TempMediaAccessServlet() ), "/rmedia/*" );

        boolean webApiVerbose = initSettings.getVerboseWebApiLogging();        

        // Resource objects come from Spring as singletons rather than being created per request by
        // CXF.
        CXFNonSpringJaxrsServlet jaxrsServlet = new CXFNonSpringJaxrsServlet( getWebResourcesSingletons() );
        // A new bus for this servlet, so the exception mapper and features set here are not shared
        // with the default bus.
        Bus bus = BusFactory.newInstance().createBus();
        bus.setProperty("javax.ws.rs.ext.ExceptionMapper", new PssGeneralExceptionMapper());
        // Make all files >128K be temp files
        bus.setProperty( "attachment-memory-threshold", 128000L );

        bus.setFeatures( createFeatures( initSettings ) );
        jaxrsServlet.setBus( bus );
        ServletHolder jaxrsHolder = new ServletHolder( jaxrsServlet );

        jaxrsHolder.setInitParameter( "jaxrs.providers", PssWebService.PROVIDER_NAMES );
        // The invoker name depends on the verbose flag.
        jaxrsHolder.setInitParameter( "jaxrs.invoker", PssWebService.getInvokerName(webApiVerbose ) );
        jaxrsHolder.setInitParameter( "jaxrs.static.subresources", "true" );
        jaxrsHolder.setName("api");
        jaxrsHolder.setForcedPath("api");
        // Runs before the /api mapping is added and before the context starts, so API resources
        // see these attributes from the first request.
        setContextHandlerAttributes();
        
        contextHandler.addServlet( jaxrsHolder, "/api/*" );

        // The DoSFilter is mapped to the exact login path only; other API calls are not throttled
        // by it.
        if( initSettings.isLoginPageAccessThrottled() )
        {
            FilterHolder dosFilterHolder = new FilterHolder( DoSFilter.class );
            dosFilterHolder.setInitParameter( "maxRequestsPerSec", String.valueOf( initSettings.getLoginPageThrottleMaxRequestsPerSec() ) );
            dosFilterHolder.setInitParameter( "delayMs", String.valueOf( initSettings.getLoginPageThrottleDelayResponseMs() ) );
            // Whitelist is set only when non-empty, so an empty setting leaves DoSFilter with no
            // whitelist.
            if( !StringUtil.isEmpty( initSettings.getLoginPageThrottleIpWhitelist() ) )
                dosFilterHolder.setInitParameter( "ipWhiteList", initSettings.getLoginPageThrottleIpWhitelist() );
            
            contextHandler.addFilter( dosFilterHolder, "/api/account/login", EnumSet.of( DispatcherType.REQUEST ) );
        }
        // Covers all dispatcher types so Spring's request context is also bound during forwards,
        // includes and error dispatches.
        contextHandler.addFilter( RequestContextFilter.class, "/*", EnumSet.allOf (DispatcherType.class));
        
        if( webApiVerbose )
        {
            // Init parameters are read when the servlet initializes at context start, so setting
            // them after the holder is mapped still takes effect.
            jaxrsHolder.setInitParameter( "jaxrs.inInterceptors", "org.apache.cxf.interceptor.LoggingInInterceptor" );
            jaxrsHolder.setInitParameter( "jaxrs.outInterceptors", "org.apache.cxf.interceptor.LoggingOutInterceptor" );
        }

        if( ! isWorker ) {
            contextHandler.addServlet( new ServletHolder( new PssCentralDispatch( logic ) ), "/vds/*" );
            contextHandler.addServlet( new ServletHolder( new VdsCvmProxyServlet() ), "/site/*" );
        }


        contextHandler.setContextPath( path );
        
        result.addHandler(contextHandler);
        
        return result;
    }
    
    /**
     * OpenAPI support is always installed; Micrometer metrics are added only when enabled in
     * settings.
     */
    private List<DelegatingFeature<? extends AbstractPortableFeature>> createFeatures( InitSettings initSettings )
    {
        return initSettings.isMicrometerMetricsFeatureEnabled()
                ? List.of( new PssOpenApiFeature(), MicrometerMetricsFeatureBuilder.createDefault() )
                : List.of( new PssOpenApiFeature() );
    }

    /**
     * Picks the root resource classes from four flags (external agent, not worker, production
     * mode, standby) and resolves each one to its Spring bean; the Set collapses duplicate beans.
     */
    private Set<Object> getWebResourcesSingletons()
    {
        // get from spring
        return Arrays.stream( PssWebService.getRootResourceClasses(
                isExternalAgentServer,
                !isWorker,
                logic.productionMode(),
                logic.gridLogic().isStandbyMode() ) ).map( ApplicationContextHolder::getBean ).collect( Collectors.toSet() );
    }
    
    /**
     * Authenticators and shared objects are published under fixed attribute names for the API
     * resources; digest and bearer authenticators are always present, basic only when enabled.
     */
    private void setContextHandlerAttributes()
    {
        contextHandler.setAttribute( "PssResource-Logic", logic );
        contextHandler.setAttribute( ResponseHttpHeadersResponseFilter.HTTP_HEADER_OPTIONS_ATTRIBUTE, httpHeaderOptions );
        contextHandler.setAttribute( "PssResource-DigestAuthenticator", new PssApiKeyDigestAuthenticator( "API Login", logic ) );
        if( logic.getInitSettings().getApiKeyWithBasicAuthEnabled() )
            contextHandler.setAttribute( "PssResource-BasicAuthenticator", new PssApiKeyBasicAuthenticator( "API Login", logic ) );
        contextHandler.setAttribute( "PssResource-BearerAuthenticator", new PssApiKeyBearerAuthenticator( "API Login", logic ) );
    }

    /**
     * Canonical form resolves ".." and symbolic links; if that fails with IOException the
     * unresolved path is used instead of failing the whole build.
     */
    private String resourceBase(String path)
    {
        File f = new File( path );
        try
        {
            return f.getCanonicalPath();
        }
        catch( IOException e )
        {
            return f.getPath();
        }
    }
    
    /**
     * Does nothing when mediaServlet is null, i.e. when the codec server is unsupported.
     */
    private void setupMediaServletIfPossible()
    {
        if (mediaServlet != null)
        {
            final InitSettings initSettings = logic.getInitSettings();
            PssMediaRequestResourceProvider provider =
                    new PssMediaRequestResourceProvider(
                            logic.gridLogic().getReadableMediaResourceStore(),
                            logic.getFileStoreFileRefResolver(),
                            new WatermarkSuppressionAuditorImpl(logic),
                            initSettings);

            // A null limiter is passed on when rate limiting is disabled, with separate limits for
            // thumbnails and playback when it is enabled.
            RequestLimiter limiter = null;
            if (initSettings.getMediaServerRateLimitEnabled())
            {
                limiter = new RequestLimiter(
                            initSettings.getMediaServerRateLimitThumbs(), 
                            initSettings.getMediaServerRateLimitPlayback());
            }
            mediaServlet.setup( 
                logic.getCodecManager(),
                provider,
                logic.getLiveStatsTracker(),
                logic.gridLogic().getNodeName(),
                limiter,
                timecodeTrackMetadataBuilder);
            
            // The local media session handler is added only when the codec manager reports
            // workers.
            if (logic.getCodecManager().hasWorkers())
            {
                logic.gridLogic().getMediaSessionRequestHandler().addLocalHandler();
            }
        }
    }
}
