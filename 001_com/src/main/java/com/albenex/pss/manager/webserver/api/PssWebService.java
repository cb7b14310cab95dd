package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.webserver.PssWadlGenerator;
import com.albenex.pss.manager.webserver.api.genetec.GenetecResource;
import com.albenex.pss.manager.webserver.api.settings.watermark.WatermarkSettingsResource;
import com.albenex.pss.manager.webserver.api.usbtransfer.UsbTransferAgentResource;
import com.albenex.pss.manager.webserver.auth.PssJaxrsInvokerOrchestrator;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;

/**
 * Describes PSS's web service: a set of global objects known as 'providers', which are the
 * general-purpose components of the web service framework, the invoker, and a set of 'root
 * resource classes', which the service is built out of.
 */
public class PssWebService {
  /**
   * These providers are registered globally, including both exception mappers.
   */
  public static final Class<?>[] PROVIDERS =
      new Class<?>[] {EscapedStringTextProvider.class, GsonJsonProvider.class,
          FileStoreFileProvider.class, ResponseHttpHeadersResponseFilter.class,
          PssWebApplicationExceptionMapper.class, PssFallbackExceptionMapper.class,
          PssWadlGenerator.class};

  /**
   * This is computed once at class load from PROVIDERS, so it matches that array.
   */
  public static final String PROVIDER_NAMES = classList(PROVIDERS);

  public static final String INVOKER_NAME = PssJaxrsInvokerOrchestrator.class.getName();

  /**
   * For example, true gives the invoker class name followed by "(verboseLogging=true)".
   */
  public static String getInvokerName(boolean verboseLogging) {
    return INVOKER_NAME + "(verboseLogging=" + verboseLogging + ")";
  }

  /**
   * @param externalAgent true = include resources for external agents
   * @param mainApi true = include resources for web/mobile clients logged in with an account on this
   *        VSM
   * @param productionMode true = include extra resources only in production mode
   * @param standbyMode true = include extra resources only in VSM standby mode
   * @return the class objects for PSS's selection of root resources based on those parameters.
   */
  public static Class<?>[] getRootResourceClasses(boolean externalAgent, boolean mainApi,
      boolean productionMode, boolean standbyMode) {

    // The order of additions sets the order of the returned array and of the comma-separated
    // names.
    ArrayList<Class<?>> classes = new ArrayList<Class<?>>();

    // always on
    classes.add(AccountResource.class);
    classes.add(FeedsResource.class);
    classes.add(TimeResource.class);
    classes.add(SupportResource.class);
    classes.add(ClientLogResource.class);
    classes.add(ServerPublicStatusResource.class);
    classes.add(ConnectionInfoResource.class);
    classes.add(MediaGroupsResource.class);
    classes.add(MediaSessionResource.class);

    // ExternalBasAgentResource depends on both externalAgent and the BAS licence feature.
    if (externalAgent) {
      classes.add(ExternalAgentResource.class);
      classes.add(CompanionAppAgentResource.class);
      if (PssOptionalFeature.hasBas()) {
        classes.add(ExternalBasAgentResource.class);
      }
    }

    if (productionMode) {
      classes.add(ProductionResource.class);
    }

    // Web and mobile client resources are added only for the main API; VideoEdgeNvrResource also
    // needs its licence feature.
    if (mainApi) {
      classes.add(VideoFilesResource.class);
      classes.add(IncidentsResource.class);
      classes.add(DevicesResource.class);
      classes.add(StateResource.class);
      classes.add(PssUsersResource.class);
      classes.add(RolesResource.class);
      classes.add(ExportsResource.class);
      classes.add(ExportRecordingsResource.class);
      classes.add(AuditLogsResource.class);
      classes.add(ReportsResource.class);
      classes.add(SettingsResource.class);
      classes.add(WatermarkSettingsResource.class);
      classes.add(VdsSiteAccountsResource.class);
      classes.add(VdsSiteExportsResource.class);
      classes.add(GridStatusResource.class);
      classes.add(DashboardMessagesResource.class);
      classes.add(AnonymousAccessUrlResource.class);
      classes.add(DockControllersResource.class);
      classes.add(ServerResource.class);
      classes.add(LiveStatsResource.class);
      classes.add(AppWarningsResource.class);
      classes.add(LocaleResource.class);
      classes.add(ThemeResourcesResource.class);
      classes.add(WebServerResource.class);
      classes.add(VdsHandlerResource.class);
      classes.add(PlatformResource.class);
      classes.add(GridFilesystemResource.class);
      classes.add(SilosResource.class);
      classes.add(BootstrapResource.class);
      classes.add(ComputerAnalysesResource.class);
      classes.add(LegalResource.class);
      classes.add(GenetecResource.class);
      classes.add(ImportProfileResource.class);
      classes.add(AssetImportsResource.class);
      classes.add(TvmWallsResource.class);
      classes.add(TvmEventsResource.class);
      classes.add(CCVaultV2Resource.class);
      // The feature is checked each time this method is called, so the result follows the current
      // licence.
      if (PssOptionalFeature.hasVideoEdgeNvr()) {
        classes.add(VideoEdgeNvrResource.class);
      }
      classes.add(PrivilegeElevationResource.class);
      classes.add(SelfServicesResource.class);
      classes.add(DemsMigrationResource.class);
      classes.add(NotificationsResource.class);
      classes.add(AnonAccessLinkResource.class);
      classes.add(CalipsaRedactionCallbackResource.class);
      classes.add(RedactionProjectsResource.class);
      classes.add(AuditLocaleResource.class);
      classes.add(UsbTransferAgentResource.class);
      classes.add(PendoAnalyticsResource.class);
    }

    if (standbyMode) {
      classes.add(StandbyModeResource.class);
    }

    // The toArray result is the array passed in here, because it is already sized to the list.
    Class<?>[] ret = new Class<?>[classes.size()];
    return classes.toArray(ret);
  }

  /**
   * This gives the same selection as getRootResourceClasses, returned as a comma-separated list of
   * names.
   */
  public static String getRootResourceClassNames(boolean externalAgent, boolean mainApi,
      boolean productionMode, boolean standbyMode) {
    return classList(getRootResourceClasses(externalAgent, mainApi, productionMode, standbyMode));
  }

  /**
   * @param classes is a class list
   * @return a comma separated list of the class names from those passed in
   */
  static String classList(Class<?>[] classes) {
    ArrayList<String> classNames = new ArrayList<>(classes.length);
    for (Class<?> cls : classes) {
      classNames.add(cls.getName());
    }
    return StringUtil.cList(classNames);
  }
}
