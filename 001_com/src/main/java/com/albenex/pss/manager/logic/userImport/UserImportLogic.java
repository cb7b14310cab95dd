package com.albenex.pss.manager.logic.userImport;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.ApiKeyRole;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.UserImportSettings;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.UserImportSettingsAdto.UserImportDefaultAdto;
import com.albenex.pss.manager.webserver.api.dto.UserImportSettingsAdto.UserImportFileDataAdto;
import com.albenex.pss.manager.webserver.api.dto.UserImportStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.UserImportStatusAdto.UserImportResult;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.PssLog;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;
import com.albenex.pss.util.process.TailCaptureFilterFactory;
import com.albenex.pss.util.xml.JaxbUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Logic for running the user import tool (as an external process)
 */
public class UserImportLogic extends BaseLogic {

  private final static Log LOG = Log.makeLog();

  /**
   * Ends with the separator so that sub-folder names can be appended directly.
   */
  private final static String USER_IMPORT_FOLDER = "user-import-data" + File.separator;
  private final static String USER_IMPORT_CONFIG_FOLDER = USER_IMPORT_FOLDER + "config";
  private final UserImportStatusAdto status = new UserImportStatusAdto();
  private final UserImportScheduler userImportScheduler;
  private final UserImportSettingsListener settingsListener;
  /**
   * Read and written by the worker thread as well as by run, which holds the instance lock.
   */
  private boolean lastRunWasError; // next run is delayed by 10 seconds after an error
  /**
   * Set by stop and cleared in the worker's finally block; it stops an error from being recorded
   * during cancellation.
   */
  private boolean interrupted;
  /**
   * Null when no run is in progress; the worker resets it to null when it ends.
   */
  private Thread runningThread;
  private boolean canIntegrateUserImportTool;

  public UserImportLogic(Logic logic, PssServerListenerSet listeners) {
    super(logic, listeners);

    userImportScheduler = new UserImportScheduler(logic);
    settingsListener = new UserImportSettingsListener();
    logic.addServerListener(settingsListener);
  }

  /**
   * Initialise logic using provided user import settings
   *
   * @param userImportSettings settings DTO object
   */
  public void initialise(UserImportSettings userImportSettings) {
    // Whether the tool exists is checked once here; canIntegrateUserImportTool is not re-evaluated
    // later.
    String app = OsUtil.getExternalAppPath("user_import_tool");
    File cwd = new File(app);
    if (cwd.exists()) {
      canIntegrateUserImportTool = true;
      LOG.info("User Import Tool " + app + " is available. Enabling integration.");
      // Schedules are only set up when the tool exists and scheduling is enabled.
      if (userImportSettings.userImportSchedule != null && userImportSettings.userImportSchedule.enabled) {
        reevaluateSchedules(userImportSettings);
      }
    } else {
      canIntegrateUserImportTool = false;
      LOG.info("User Import Tool " + app + " is not available. Disabling integration.");
    }
  }

  public void shutdown() {
    // The listener is removed first so a config change cannot reschedule while the scheduler is
    // shutting down.
    logic.removeServerListener(settingsListener);
    userImportScheduler.shutdown();
    stop();
  }

  public void stop() {
    if (runningThread != null) {
      // The flag is set before interrupting, so the worker's catch block sees it and does not
      // record the cancellation as an error.
      interrupted = true;
      runningThread.interrupt();
    }
  }

  /**
   * Kicks off the user import tool
   *
   * @param userImportSettings  settings DTO object
   * @param userImportToolApiKey API key object
   * @param dryRun              if <code>true</code> the tool will run in dry-run mode
   * @param optionalArgs        any optional arguments to pass as additional user import
   *                            tool command line arguments
   * @throws IOException                       Error handling configuration file
   * @throws SAXException                      Error handling config file
   * @throws TransformerException              Error handling config file
   * @throws ParserConfigurationException      Error handling config file
   * @throws UserImportUnsupportedFeature  configuration file includes unsupported feature
   */
  public synchronized void run(UserImportSettings userImportSettings, ApiKey userImportToolApiKey, boolean dryRun,
      String... optionalArgs)
      throws IOException, SAXException, TransformerException, ParserConfigurationException,
      UserImportUnsupportedFeature {
    // With no key, nothing runs and no status update is fired.
    if (userImportToolApiKey == null) {
      LOG.error("No suitable API Key found. Cannot run the User Import Tool");
      return;
    }
    if (runningThread != null) {
      LOG.warn("User Import Tool is already running");
      return;
    }
    // The config file is built on the caller's thread, so XML and feature errors reach the caller
    // and no worker is started.
    File configFile = getConfigurationFile(userImportSettings, userImportToolApiKey, dryRun);

    // A call made while an earlier worker is still running returns above, so only one worker
    // writes the config path at a time.
    runningThread = new Thread(() -> {
      try {
        if (lastRunWasError) {
          // Waits 10 * 1000 = 10000 ms, 10 seconds, after an error; an interrupt during this wait
          // ends up in the InterruptedException branch.
          Thread.sleep(10 * 1000);
          lastRunWasError = false;
        }
        // Checked under the same lock as stop, so a stop made during the delay stops the tool from
        // starting at all.
        synchronized (this) {
          if (interrupted) {
            return;
          }
        }

        status.execute(dryRun);
        listeners.fireUserImportStatusUpdated(status);

        // The config path must be the first argument; the optional arguments follow in the order
        // given.
        List<String> args = new ArrayList<>(Collections.singletonList(configFile.getAbsolutePath()));
        args.addAll(Arrays.asList(optionalArgs));
        UserImportExecutionResult executionResult = executeUserImportTool(args);

        // Exit code 1 means partial success and 2 means failure; every other code, including
        // negative ones, counts as success.
        switch (executionResult.exitCode) {
          case 1 -> status.completeExecution(UserImportResult.PARTIALLY_SUCCEEDED, executionResult.log, dryRun,
              executionResult.logTruncated);
          case 2 -> status.completeExecution(UserImportResult.FAILED, executionResult.log, dryRun,
              executionResult.logTruncated);
          default -> status.completeExecution(UserImportResult.SUCCEEDED, executionResult.log, dryRun,
              executionResult.logTruncated);
        }
      } catch (InterruptedException e) {
        LOG.warn("User Import Tool execution interrupted");
        status.completeExecution(UserImportResult.CANCELLED, null, dryRun, false);
      } catch (Throwable t) {
        synchronized (this) {
          if (!interrupted) {
            LOG.error(t, "Error running user import tool");
            status.failedExecution(t.getMessage());
            lastRunWasError = true;
          }
        }
      } finally {
        // Reset under the lock so a concurrent stop sees either the live thread or null.
        synchronized (this) {
          runningThread = null;
          interrupted = false;
        }
        // Fired even when the run failed or was cancelled, so listeners always receive the final
        // status.
        listeners.fireUserImportStatusUpdated(status);
      }
    });

    runningThread.setName("user-import-tool");

    runningThread.start();
  }

  private UserImportExecutionResult executeUserImportTool(List<String> args)
      throws IOException, InterruptedException {
    UserImportExecutionResult executionResult = new UserImportExecutionResult();
    String app = OsUtil.getExternalAppPath("user_import_tool");
    // The tool runs from its own folder, so relative paths inside it resolve there.
    File cwd = new File(app).getAbsoluteFile().getParentFile();

    LOG.info("Start %s in %s", app, cwd);

    TailCaptureFilterFactory stdOutCapture = new TailCaptureFilterFactory();
    TailCaptureFilterFactory stdErrCapture = new TailCaptureFilterFactory();

    ProcessCommand command = ProcessCommand.withArgs(app, args.toArray(new String[0]))
        .setDescription("user_import_tool");
    command.setWorkingDir(cwd);
    // An interrupt from stop also ends the external process instead of leaving it running.
    command.setTerminateOnInterruptedException(true);
    executionResult.exitCode = ProcessUtils.execForeground(command, new TailCaptureFilterFactory[]{stdOutCapture},
        new TailCaptureFilterFactory[]{stdErrCapture}, true, true, false);

    // Only a tail of stderr is kept as the log; stdout is captured but not used.
    executionResult.log = stdErrCapture.utf8();
    executionResult.logTruncated = stdErrCapture.isLogTruncated();
    LOG.info("User Import Tool execution complete - result=%s", executionResult.exitCode);
    return executionResult;
  }

  /**
   * reevaluate appropriate schedules handling enabling/disabling or loading and
   * applying scheduling hours
   *
   * @param userImportSettings user import settings DTO
   */
  public void reevaluateSchedules(UserImportSettings userImportSettings) {
    if (userImportSettings.userImportSchedule != null) {
      // An enabled schedule with no hours is cancelled; computeNextDelay would fail on an empty
      // list.
      if (userImportSettings.userImportSchedule.enabled && !userImportSettings.userImportSchedule.hoursOfDay.isEmpty()) {
        userImportScheduler.schedule(userImportSettings, getUserImportToolApiKey());
      } else {
        userImportScheduler.cancelScheduledTask();
      }
    }
  }

  /**
   * Get an appropriate API key (if defined) for executing user import
   *
   * @return API key with USER_IMPORT_TOOL role if exists, null otherwise
   */
  private ApiKey getUserImportToolApiKey() {
    try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
      var apiKeys = ctxt.db.apiKeys.filterByApiRole(ApiKeyRole.USER_IMPORT_TOOL);
      // Returns the first key with the USER_IMPORT_TOOL role; if there are several, which one
      // comes first depends on filterByApiRole.
      for (var apiKey : apiKeys) {
        // return first found
        return apiKey;
      }
    }

    // none suitable found
    return null;
  }

  /**
   * Load/parse XML file contents into XML document
   *
   * @param xml String representation of XML data
   * @return parsed XML data as XML Document
   * @throws ParserConfigurationException Error handling config file
   * @throws IOException                  Error handling config file
   * @throws SAXException                 Error handling config file
   */
  public Document loadXmlFromString(String xml)
      throws ParserConfigurationException, IOException, SAXException {
    // Uses JaxbUtil's secure factory rather than a default DocumentBuilderFactory.
    DocumentBuilderFactory factory = JaxbUtil.createSecureDocumentBuilderFactory();
    DocumentBuilder builder = factory.newDocumentBuilder();
    InputSource is = new InputSource(new StringReader(xml));
    return builder.parse(is);
  }

  /**
   * Create element in the specified document, with text set using specified value
   *
   * @param configuration document in which the element is created
   * @param tagName       name to be used to tag newly added element
   * @param value         value to be added along with the element
   * @return new element created in the document
   */
  private Element createElement(Document configuration, String tagName, String value) {
    Element element = configuration.createElement(tagName);
    // A null value is appended to the document as given.
    element.appendChild(configuration.createTextNode(value));
    return element;
  }

  /**
   * Set/override configuration values based on default values and system settings
   *
   * @param configuration        document holding configuration
   * @param config               user import settings to be added to the document
   * @param userImportToolApiKey API key used by the user import tool
   * @param dryRun               if <code>true</code> configuration for use with dry-run
   *                             mode
   * @throws UserImportUnsupportedFeature unsupported by PAM configuration
   */
  private void setConfigurationValues(Document configuration, UserImportSettings config,
      ApiKey userImportToolApiKey, boolean dryRun) throws UserImportUnsupportedFeature {

    // detect if unsupported features are used
    var rootElement = configuration.getDocumentElement();
    // The status is set to FAILED and fired before throwing, so listeners see the rejection even
    // though the run never starts.
    if (isFeatureNotSupported(rootElement, "sqlConnection")) {
      status.completeExecution(UserImportResult.FAILED, "SQL connections are not supported", dryRun, false);
      listeners.fireUserImportStatusUpdated(status);
      throw new UserImportUnsupportedFeature("SQL connections are not supported");
    }

    // These elements are always appended, even if the user's XML already has them, so the document
    // can contain duplicates.
    rootElement.appendChild(createElement(configuration, "apiUrl", getLogic().getWebServerController().getLoopbackUri()));
    rootElement.appendChild(createElement(configuration, "apiKey", userImportToolApiKey.getKey()));
    rootElement.appendChild(createElement(configuration, "apiSecret", userImportToolApiKey.getSecret()));
    rootElement.appendChild(createElement(configuration, "digestAuthEnabled", "true"));
    rootElement.appendChild(createElement(configuration, "dryRunMode", String.valueOf(dryRun)));
    rootElement.appendChild(
        createElement(configuration, "logPath", PssLog.getUserImportLogFolder().getAbsolutePath() + File.separator));
    rootElement.appendChild(createElement(configuration, "noDryRunApplyPrompt", "true"));

    // apply default values only when the element is not specified at all
    if (rootElement.getElementsByTagName("disableAuditLogging").getLength() == 0) {
      rootElement.appendChild(createElement(configuration, "disableAuditLogging", "true"));
    }
    if (rootElement.getElementsByTagName("maxErrorsAllowed").getLength() == 0) {
      // don't stop the whole import on any problems
      rootElement.appendChild(createElement(configuration, "maxErrorsAllowed", "-1"));
    }

    sanitiseFromSettings(configuration, rootElement, config);
  }

  /**
   * Combine supplied configuration with setting defaults based on hardcoded DTO
   * configuration object
   *
   * @param configuration XML configuration
   * @param rootElement   XML configuration root element
   * @param config        User import settings DTO
   */
  private void sanitiseFromSettings(Document configuration, Element rootElement, UserImportSettings config) {
    // Searches the whole document, so a matching tag at any depth counts as present.
    if (configuration.getElementsByTagName("handleMissingData").getLength() == 0) {
      // set default from settings
      rootElement.appendChild(createElement(configuration, "handleMissingData", config.handleMissingData));
    }
    if (configuration.getElementsByTagName("excludeData").getLength() == 0) {
      // set default from settings
      rootElement.appendChild(createElement(configuration, "excludeData", config.excludeData));
    }

    // "hardcoded" object model for files element
    Element files = configuration.createElement("files");
    for (UserImportFileDataAdto fileAdto : config.files) {
      Element fileData = configuration.createElement("file");
      fileData.appendChild(createElement(configuration, "path", fileAdto.path));

      Element defaultValues = configuration.createElement("defaults");

      // add if specified
      if (fileAdto.defaultValues != null) {
        for (UserImportDefaultAdto defaultAdto : fileAdto.defaultValues) {
          Element defaultValue = createElement(configuration, "default", defaultAdto.value);
          defaultValue.setAttribute("column", defaultAdto.column);
          defaultValues.appendChild(defaultValue);
        }
      }

      fileData.appendChild(defaultValues);
      files.appendChild(fileData);
    }

    rootElement.appendChild(files);
  }

  /**
   * Generate configuration file locally required for running user import tool
   *
   * @param configuration document of XML configuration
   * @return handler for configuration file generated
   * @throws FileNotFoundException exception thrown on no output XML file created
   * @throws TransformerException  Error handling config file
   */
  private File generateConfigurationFile(Document configuration)
      throws FileNotFoundException, TransformerException {
    File configDir = new File(OsUtil.getAppDataDir(), USER_IMPORT_CONFIG_FOLDER);
    //noinspection ResultOfMethodCallIgnored
    configDir.mkdirs();

    // The path is fixed, so each run overwrites the previous config, which includes the API
    // secret.
    File configFile = new File(configDir, "config.xml");

    Transformer transformer = JaxbUtil.createSecureTransformerFactory().newTransformer();
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    StreamResult streamResult = new StreamResult(configFile);
    transformer.transform(new DOMSource(configuration), streamResult);

    return configFile;
  }

  /**
   * @param userImportSettings systems settings DTO
   * @param userImportToolApiKey API key of type USER_IMPORT_TOOL
   * @param dryRun             <code>true</code> when generating file for dry-run
   *                           execution
   * @return XML file with loaded configuration
   * @throws IOException                  Configuration file error
   * @throws SAXException                 Configuration file error
   * @throws ParserConfigurationException Configuration file error
   * @throws TransformerException         Configuration file error
   * @throws UserImportUnsupportedFeature unsupported feature
   */
  private File getConfigurationFile(UserImportSettings userImportSettings, ApiKey userImportToolApiKey,
      boolean dryRun) throws IOException, SAXException, ParserConfigurationException, TransformerException,
      UserImportUnsupportedFeature {
    // Parse, then complete, then write: an unsupported feature stops the process before any file
    // is written.
    Document configuration = loadXmlFromString(userImportSettings.configuration);
    setConfigurationValues(configuration, userImportSettings, userImportToolApiKey, dryRun);
    return generateConfigurationFile(configuration);
  }

  /**
   * @return Getter for the execution status of user import tool
   */
  public UserImportStatusAdto getStatus() {
    return status;
  }

  /**
   * @return flag indicating whether UI should enable UserImportLogic
   */
  public boolean canIntegrateUserImportTool() {
    return canIntegrateUserImportTool;
  }

  /**
   * Checks for existence of passed key under the passed XML element
   *
   * @param rootElement root element of xml document
   * @param key         key to check for
   * @return true if the key is present
   */
  private boolean isFeatureNotSupported(Element rootElement, String key) {
    // True when the tag appears anywhere under the root; the name describes what the caller does
    // with the result.
    return rootElement.getElementsByTagName(key).getLength() != 0;
  }

  /**
   * Make a listener which can handle config change events
   */
  private class UserImportSettingsListener implements PssServerListener.ConfigChangeListener {

    @Override
    public void configurationChanged(ConfigChangeInfo changes) {
      if (changes.userImportSettingsChanged) {
        // The hours are updated, cancelling the pending task if they changed, before schedules are
        // re-evaluated.
        userImportScheduler.updateHoursOfDay(logic.getSettings().getUserImportToolSettings());
        reevaluateSchedules(logic.getSettings().getUserImportToolSettings());
      }
    }
  }

  /**
   * Util class for holding results of user import tool execution
   */
  private static class UserImportExecutionResult {

    public int exitCode;
    public String log;
    public boolean logTruncated;
  }
}
