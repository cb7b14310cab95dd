/*
 * Runs vault uploads for this server. It picks a licensed mode. When evidence recordings are
 * licensed and the V2 vault config is enabled, it builds a helper, token manager, upload service
 * and chunk scheduler. On database-core nodes it also builds a sync service and a repeating media
 * field resync. Most public methods forward to those objects, so they need an initialise that
 * reached the enabled path. Config changes and crypto key recovery rebuild everything with
 * shutdown followed by initialise, and registered controllers are shut down along with the class.
 */
package com.albenex.pss.manager.logic.ccvault;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.export.CCVaultChunkUploadScheduler;
import com.albenex.pss.manager.export.CCVaultController;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.ccvault.manifest.File;
import com.albenex.pss.manager.logic.ccvault.manifest.Hash;
import com.albenex.pss.manager.logic.ccvault.monitor.CCVaultServiceType;
import com.albenex.pss.manager.logic.ccvault.upload.Chunk;
import com.albenex.pss.manager.logic.ccvault.upload.UploadCompletionChecksum;
import com.albenex.pss.manager.logic.ccvault2.CCVaultV2Config;
import com.albenex.pss.manager.logic.ccvault2.FileMappedUpload;
import com.albenex.pss.manager.logic.ccvault2.request.FileData;
import com.albenex.pss.manager.logic.customFields.CustomFieldCoercer;
import com.albenex.pss.manager.logic.customFields.CustomFieldCoercerOptions;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.evidence.CCEvidenceRecordingsHelper;
import com.albenex.pss.manager.logic.evidence.dto.AnnotationsCreationResponseAdto;
import com.albenex.pss.manager.logic.evidence.dto.ListAssetsWithPriorityAdto;
import com.albenex.pss.manager.logic.evidence.dto.PatchAssetAdto;
import com.albenex.pss.manager.logic.evidence.dto.PriorityAssetIdsAdto;
import com.albenex.pss.manager.logic.evidence.dto.SearchPayloadAdto;
import com.albenex.pss.manager.logic.evidence.dto.SearchResponseAdto;
import com.albenex.pss.manager.logic.evidence.dto.VaultFileAdto;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.custom_fields.CustomBoolField;
import com.albenex.pss.manager.model.custom_fields.CustomEnumerationField;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.CustomFieldHolder;
import com.albenex.pss.manager.model.custom_fields.CustomFieldVisitor;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.manager.model.custom_fields.CustomTextField;
import com.albenex.pss.manager.model.evidence.EventUploadResponseAdto;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.CountDownLatchWithShutdown;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Receives configuration and crypto key events from the server listener set. initialise registers
 * it and shutdown removes it, so each restart re-registers it once.
 */
public class CCVaultLogic extends BaseLogic implements PssServerListener.ConfigChangeListener,
                                                             PssServerListener.CryptoKeyStateChangeListener
{
  private final Log LOG = Log.makeLog();

  static final int CONFIG_MAX_RETRIES = 30;

  /**
   * Synchronized list, so single add, remove and clear calls from different threads do not corrupt
   * it. shutdown shuts every entry down and then empties it.
   */
  private final List<CCVaultController> controllers = Collections.synchronizedList(new ArrayList<>());

  /**
   * Can be injected through the package constructor. Otherwise initialise creates it, and shutdown
   * nulls it so that the next initialise builds a fresh scheduler.
   */
  private CCVaultChunkUploadScheduler      uploadScheduler;
  private final CCVaultTagManager          tagManager;
  private ScheduledExecutorService         refreshExecutor;
  private ScheduledExecutorService         mediaResyncExecutor;
  /**
   * Shut down and cleared by shutdown when it is non-null.
   */
  public  CCVaultServiceManager            vaultServiceManager;
  private CCVaultTokenManager              tokenManager;
  private CCVaultSyncService               syncService;
  private CCVaultUploadService             uploadService;
  private CCVaultMode                      mode;
  private CCVaultHelper                    helper;
  /**
   * Used as the concurrency limit only when initialise has to create a new chunk scheduler.
   */
  private final int                        maxConcurrentChunks;
  /**
   * Read once in the constructor and not re-read on restart. It decides whether the sync service
   * and the media field resync loop are created.
   */
  private boolean                          isDbCore;

  /**
   * Set by shutdown and cleared by initialise. While it is set, registerController refuses new
   * controllers.
   */
  private boolean shutdown;

  public CCVaultLogic(Logic logic, PssServerListenerSet listeners)
  {
    // Takes the chunk concurrency limit from the init settings.
    this(logic, listeners, logic.getInitSettings().getCCVaultUploadMaxConcurrentChunks());
  }

  public CCVaultLogic(Logic logic, PssServerListenerSet listeners, int maxConcurrentChunks)
  {
    // Passes a null scheduler so that initialise creates one with the given limit.
    this(logic, listeners, new CCVaultTagManager(logic), null, maxConcurrentChunks);
  }

  /**
   * Package-visible so that a tag manager and chunk scheduler can be supplied directly instead of
   * being built here.
   */
  CCVaultLogic(Logic logic, PssServerListenerSet listeners, CCVaultTagManager tagManager, CCVaultChunkUploadScheduler uploadScheduler, int maxConcurrentChunks)
  {
    super(logic, listeners);
    this.uploadScheduler = uploadScheduler;
    this.tagManager = tagManager;
    this.maxConcurrentChunks = maxConcurrentChunks;

    this.isDbCore = logic.gridLogic().isDbCore();
  }

  /**
   * Returns V2_EVIDENCE_RECORDINGS when the evidence recordings feature is licensed. Otherwise it
   * returns null, which makes initialise leave the vault disabled.
   */
  public static CCVaultMode computeLicensedVaultMode()
  {
    if(PssOptionalFeature.hasCCEvidenceRecordings())
      return CCVaultMode.V2_EVIDENCE_RECORDINGS;
    else
      return null;
  }

  public void initialise()
  {
    // Mode, helper, sync service and the shutdown flag are reset first. If licensing or config
    // stops the setup part way, getMode then returns null and isEnabled returns false.
    CCVaultMode licensedMode = CCVaultLogic.computeLicensedVaultMode();
    mode = null;
    helper = null;
    syncService = null;
    shutdown = false;
    if(licensedMode != null)
    {
      // Registered before the config is checked. A disabled vault still receives config change
      // events, so a later config update can enable it through a restart.
      listeners.addServerListener(this);
      CCVaultV2Config vaultV2Config = logic.getSettings().getCcVaultV2Config();
      switch(licensedMode)
      {
        case V2_EVIDENCE_RECORDINGS:
          // The helper is built only when a V2 config exists and has enabled set. A missing config
          // counts as disabled.
          if(vaultV2Config != null && vaultV2Config.enabled)
            helper = new CCEvidenceRecordingsHelper(logic, this);
          if(helper == null)
          {
            LOG.info("CCVaultLogic not enabled: evr %s / enabled %s, core %s",
              PssOptionalFeature.hasCCEvidenceRecordings(), vaultV2Config != null && vaultV2Config.enabled, isDbCore);
            // Returning here leaves mode null and creates no executors or services.
            return;
          }
          break;
        default:
          // Guards against enum values that have no setup branch.
          throw new Error("Unknown mode " + licensedMode);
      }
      mode = licensedMode;
      LOG.info("CCVaultLogic mode selection : %s", mode);

      tokenManager  = new CCVaultTokenManager(helper);
      if(isDbCore)
      {
        // Two daemon threads named ccvault-refresh, handed to the sync service for its refresh
        // work; being daemons, they do not keep the JVM alive.
        refreshExecutor = Executors.newScheduledThreadPool(2, r -> {
          Thread thread = new Thread(r, "ccvault-refresh");
          thread.setDaemon(true);
          return thread;
        });
        syncService   = new CCVaultSyncService(helper, tokenManager, tagManager, refreshExecutor);
      }
      uploadService = new CCVaultUploadService(helper, tokenManager);
      // Keeps an injected scheduler, or one left from before. After shutdown it is null, so a new
      // one is made with maxConcurrentChunks.
      if(uploadScheduler == null)
        uploadScheduler = new CCVaultChunkUploadScheduler(maxConcurrentChunks);

      if(isDbCore)
      {
        if(PssOptionalFeature.hasCCEvidenceRecordings())
        {
          // Any existing resync executor is stopped before it is replaced, so two resync loops
          // never run at once.
          if(mediaResyncExecutor != null)
            mediaResyncExecutor.shutdownNow();
          mediaResyncExecutor = ThreadUtil.newSingleThreadScheduledExecutor("cc-media-resync", 0, false, false);
          // A delay of 0 makes the first helper refresh run at once on the resync thread.
          scheduleMediaFieldResync(0);
        }
        else
          helper.refresh();
      }
    }
  }

  /**
   * Each run refreshes the helper and then schedules the next run after the configured number of
   * seconds, giving a fixed-delay loop. If refresh throws, the next run is not scheduled.
   * shutdownNow on the executor ends the loop.
   */
  void scheduleMediaFieldResync(int delaySecs)
  {
    mediaResyncExecutor.schedule(() -> {
      helper.refresh();
      scheduleMediaFieldResync(logic.getInitSettings().getCCVaultMediaFieldResyncSecs());
    }, delaySecs, TimeUnit.SECONDS);
  }

  public CCVaultMode getMode()
  {
    return mode;
  }

  public CCVaultHelper getHelper()
  {
    return helper;
  }

  public void shutdown()
  {
    // Set first so that controllers cannot register while teardown is in progress.
    shutdown = true;

    // Executors stop before the helper is nulled, so pending resync or refresh tasks are dropped
    // rather than run against a cleared helper.
    if(mediaResyncExecutor != null)
    {
      mediaResyncExecutor.shutdownNow();
      mediaResyncExecutor = null;
    }

    if(refreshExecutor != null)
    {
      refreshExecutor.shutdownNow();
      refreshExecutor = null;
    }

    if(uploadScheduler != null)
    {
      uploadScheduler.shutdown();
      uploadScheduler = null;
    }

    // Each registered controller is shut down, then the list is emptied so a later initialise
    // starts with none.
    controllers.forEach(CCVaultController::shutdown);
    controllers.clear();

    if(vaultServiceManager != null)
    {
      vaultServiceManager.shutdown();
      vaultServiceManager = null;
    }

    listeners.removeServerListener(this);
    helper = null;
    syncService = null;
  }

  /**
   * Returns a default config when none is stored, so callers never get null.
   */
  public CCVaultV2Config getCCVaultV2Config(Settings s)
  {
    CCVaultV2Config config = s.getCcVaultV2Config();
    if(config == null)
      config = new CCVaultV2Config();
    return config;
  }

  public boolean canRefreshTags()
  {
    // True only on database-core nodes after an enabled initialise, since only those build the
    // sync service.
    return syncService != null;
  }

  public void refreshTags()
  {
    refreshTags(false);
  }

  /**
   * Asks the sync service to refresh only the TAGS service type. Returns false when there is no
   * sync service; otherwise it returns what the sync service reports.
   */
  public boolean refreshTags(boolean waitForResult)
  {
    if(syncService != null)
      return syncService.refreshTagsAndConfiguration(false, EnumSet.of(CCVaultServiceType.TAGS), waitForResult);
    return false;
  }

  /**
   * Only builds the controller. The caller must call registerController for shutdown to reach it.
   */
  public CCVaultController initVaultController(int count)
  {
    return new CCVaultController(count);
  }

  /**
   * Like the forwarding methods below, this needs uploadService, which is first built by an
   * initialise that reached the enabled path.
   */
  public void requestUpload(String incidentId, CCVaultUploadMetadata metadata, CCVaultServiceManager serviceManager, int retryCount, long backoffTime, CCVaultController controller, int option, ResultHandler<String> result)
  {
    uploadService.requestUpload(incidentId, metadata, serviceManager, retryCount, backoffTime, controller, option, result);
  }

  public void completeUpload(String completionUrl, UploadCompletionChecksum checksum, CCVaultServiceManager serviceManager, int retryCount, long backoffTime, CCVaultController controller, int option, ResultHandler<CompletionResponse> result)
  {
    uploadService.completeUpload(completionUrl, checksum, serviceManager, retryCount, backoffTime, controller, option, result);
  }

  public void verifyUpload(String completionUrl, UploadCompletionChecksum checksum, CCVaultServiceManager serviceManager, int retryCount, long backoffTime, CCVaultController controller, ResultHandler<CompletionResponse> result)
  {
    uploadService.verifyUpload(completionUrl, checksum, serviceManager, retryCount, backoffTime, controller, result);
  }

  public void evidenceEventUpload(CCVaultUploadMetadata metadata, CCVaultServiceManager serviceManager, CCVaultController controller, int retryCount, long backoffTime, ResultHandler<EventUploadResponseAdto> result)
  {
    uploadService.evidenceEventUpload(metadata, serviceManager, controller, retryCount, backoffTime, result);
  }

  public CCVaultChunkUploadScheduler getUploadScheduler()
  {
    return uploadScheduler;
  }

  /**
   * helper is null while the vault is disabled or shut down.
   */
  public FileMappedUpload mapUploadRequest(String json, String id)
  {
    return helper.mapUploadRequest(json, id);
  }

  @Override
  public void configurationChanged(ConfigChangeInfo changes)
  {
    // If Vault V2 config has changed, we want to restart this service.
    if(changes.ccVaultV2ConfigUpdated)
    {
      // Also runs when the update disables the vault. initialise then returns early and leaves the
      // helper unset.
      LOG.info("Restarting CCVaultLogic for config change");
      shutdown();
      initialise();
    }
  }

  @Override
  public void cryptoKeyRecovered()
  {
    // Rebuilds the token manager and services from scratch.
    LOG.info("Restarting CCVaultLogic after crypto key recovery");
    shutdown();
    initialise();
  }

  @Override
  public void cryptoKeyResetting(Runnable onDone)
  {
    // The settings change is made under the settings update lock. onDone runs only after
    // try-with-resources has released the lock, and it runs whether or not a V2 config existed.
    try(SettingsController.SettingsUpdateLock lockedSettings = getLogic().getSettings().lockForUpdate())
    {
      Settings settings = lockedSettings.getNew();
      CCVaultV2Config v2config = settings.getCcVaultV2Config();
      if(v2config != null)
      {
        // Disabling the config means any later initialise skips building the helper until the
        // vault is configured again.
        v2config.clientSecret = null;
        v2config.enabled = false;
        getLogic().settingsLogic().updateSettings(lockedSettings, null);
      }
    }
    onDone.run();
  }

  public String sanitizeName(String name)
  {
    return helper.sanitizeName(name);
  }

  public UploadCompletionChecksum checksumFromFileData(FileData file)
  {
    return helper.checksumFromFileData(file);
  }

  public void completeEvent(String evidenceId, CCVaultController controller, ResultHandler<Void> result)
  {
    // Uses the helper's own service manager and starts with retry count 0 and backoff 0.
    uploadService.completeEvent(evidenceId, helper.getVaultServiceManager(), controller, 0, 0, result);
  }

  public void uploadChunk(CCVaultServiceManager serviceManager, Chunk chunk, ChunkProvider chunkProvider, long backoffTime, CCVaultController controller, RequestAborter aborter, ResultHandler<Void> result)
  {
    // The retry count always starts at 0 here. Only the backoff comes from the caller.
    uploadService.uploadChunk(serviceManager, chunk, chunkProvider, 0, backoffTime, controller, aborter, result);
  }

  /**
   * If the controller has shut down, the result is failed with a ShutdownException and true is
   * returned so the caller stops. Otherwise it returns false and the result is left untouched.
   */
  public boolean shutdownCheck(CCVaultController controller, ResultHandler<?> result)
  {
    if(controller.hasShutdown())
    {
      LOG.info("Controller has shutdown. Failing result.");
      result.handle(AsyncResult.failedResult(new CountDownLatchWithShutdown.ShutdownException()));
      return true;
    }
    return false;
  }

  public void registerController(CCVaultController controller)
  {
    if(shutdown)
    {
      LOG.warn("Attempt to register controller after shutdown");
      return;
    }
    controllers.add(controller);
  }

  public void unregisterController(CCVaultController controller)
  {
    controllers.remove(controller);
  }

  /**
   * The whole file is read to compute SHA-256, stored as a lowercase hex string, and the size
   * comes from File.length. java.io.File is fully qualified because File here means the manifest
   * type.
   */
  File createManifestFile(String filename, java.io.File file) throws Exception
  {
    File manifestFile = new File();
    manifestFile.name = filename;
    manifestFile.size = file.length();
    byte[] hash = DigestUtils.digest(DigestUtils.getSha256Digest(), file);
    manifestFile.hash = new Hash(Hex.encodeHexString(hash));
    return manifestFile;
  }

  /**
   * Only logs the retry. It does not wait.
   */
  public void backoff(String step, long time)
  {
    LOG.info("Retrying %s again in %d seconds", step, time);
  }

  public void getToken(CCVaultController controller, ResultHandler<OAuthAccessToken> result)
  {
    // Token fetch uses the helper's service manager, starting at retry count 0.
    tokenManager.getAccessToken(helper.getVaultServiceManager(), 0, controller, result);
  }

  /**
   * Copies custom field values onto the upload payload. Values come from the incident's
   * INCIDENT_ALL fields when an incident is given, otherwise from the video file's MEDIA fields.
   * Each value goes out under the non-derived MEDIA field of the same name, and source fields with
   * no such MEDIA field are skipped. For example, an incident BOOL field Priority holding true,
   * matched to a MEDIA text field Priority, adds the textual tag Priority=True.
   */
  public void payloadAddTags(Incident incident, VideoFile videoFile, UploadWithMetadata payload, boolean asEnumerated)
  {
    // Collectors.toMap throws IllegalStateException if two non-derived MEDIA fields share a name.
    Map<String, CustomField> vaultFields = logic
      .customFieldsLogic()
      .getCustomFields(CustomFieldFamily.MEDIA, false)
      .stream()
      .filter(f -> !f.isDerived())
      .collect(Collectors.toMap(CustomField::getName, Function.identity()));

    Map<CustomField, Variant> properties = new HashMap<>();
    CustomFieldHolder customFieldHolder;
    CustomFieldFamily customFieldFamily;

    if(incident != null)
    {
      customFieldHolder = incident;
      customFieldFamily = CustomFieldFamily.INCIDENT_ALL;
    }
    else
    {
      customFieldHolder = videoFile;
      customFieldFamily = CustomFieldFamily.MEDIA;
    }

    CustomFieldSet fields = logic.customFieldsLogic().getFieldSet(customFieldFamily);

    for(CustomField field : fields.getUserDefinedFieldsIncludingDeleted())
    {
      if(field.isDeleted())
        continue;

      // Fields that evaluate to null are left out, so they produce no tags.
      Variant v = fields.evaluate(customFieldHolder, field, logic.getServerBundle());
      if(v != null)
        properties.putIfAbsent(field, v);
    }

    CustomFieldCoercerOptions options = new CustomFieldCoercerOptions().
        setVaultValueFormat(true);

    CustomFieldCoercer coercer = new CustomFieldCoercer(options);

    String mappedCaseNumberField = logic.getInitSettings().getCCVaultMappedCaseNumberField();

    if(mappedCaseNumberField  != null)
    {
      // At most one entry matches the configured case number field name. Its value is coerced to a
      // text array and added as case numbers.
      properties.entrySet()
              .stream()
              .filter(f -> StringUtil.areEqual(mappedCaseNumberField, f.getKey().getName()))
              .map(f -> coercer.coerceToTextArray(f.getKey(), f.getValue(), true, null))
              .findFirst()
              .ifPresent(payload::addCaseNumbers);
    }

    properties.forEach((incidentField, incidentValue) -> {
       CustomField vaultField = vaultFields.get(incidentField.getName());
       // The case number field is skipped here so it is not also sent as a tag.
       if(vaultField != null && (mappedCaseNumberField == null || !StringUtil.areEqual(mappedCaseNumberField, vaultField.getName())))
       {
         // Only text, tag list and enumeration vault fields get handling in this visitor.
         vaultField.access(new CustomFieldVisitor.CustomFieldSimpleVisitor()
         {
           @Override
           public void visitCustomTextField(CustomTextField vf)
           {
             if(incidentField.getValueType() == CustomField.CustomFieldValueType.BOOL)
             {
               Boolean value = CustomBoolField.value(incidentValue);
               // A BOOL source becomes "True" or "False". A null value gives "False".
               payload.addTextualTag(vaultField.getName(), value != null && value ? "True" : "False");
             }
             else
             {
               Variant coerced = coercer.coerce(incidentField, incidentValue, vaultField, null);
               if(coerced != null)
                 payload.addTextualTag(vaultField.getName(), coerced.getText());
             }
           }

           @Override
           public void visitCustomTagListField(CustomTagListField vf)
           {
             Variant coerced = coercer.coerce(incidentField, incidentValue, vaultField, null);
             if(coerced != null)
             {
               if(asEnumerated)
               {
                 // In enumerated form, each tag value becomes its own enumerated tag entry.
                 Stream.of(CustomTagListField.getTagValues(coerced)).forEach(v -> {
                   String id = vaultField.getName();
                   // Fields flagged as the event category are sent under the fixed id
                   // incident-type instead of their own name.
                   if(vaultField.getIsEventCategory())
                     id = "incident-type";
                   payload.addEnumeratedTag(id, v);
                 });
               }
               else
               {
                 // Without enumeration, only tag value ids are added.
                 Stream.of(CustomTagListField.getTagValues(coerced)).forEach(payload::addTagValueId);
               }
             }
           }

           @Override
           public void visitCustomEnumerationField(CustomEnumerationField vf)
           {
             Variant coerced = coercer.coerce(incidentField, incidentValue, vaultField, null);
             if(coerced != null)
             {
               String id = vaultField.getName();
               if(vaultField.getIsEventCategory())
                 id = "incident-type";
               payload.addEnumeratedTag(id, coerced.getText());
             }
           }
         });
       }
     }
    );

  }

  public void setUploadUser(VideoFile videoFile, ExportJob job, CCVaultUploadMetadata metadata)
  {
    CCVaultV2Config config = logic.getSettings().getCcVaultV2Config();
    // The configured user type selects the source of the user name. The operator-based choices set
    // null when the video file has no operator, and a type not listed leaves metadata.user
    // unchanged.
    switch(config.vaultUserType)
    {
      case MANUAL:
        metadata.user = config.vaultUser;
        break;
      case USER:
        metadata.user = job.getOwner().getUsername();
        break;
      case OPERATOR_USERNAME:
        metadata.user = videoFile.getOperator() != null ? videoFile.getOperator().getUsername() : null;
        break;
      case OPERATOR_EMAIL:
        metadata.user = videoFile.getOperator() != null ? videoFile.getOperator().getEmail() : null;
        break;
      case OPERATOR_AUTH_ID:
        metadata.user = videoFile.getOperator() != null ? videoFile.getOperator().getAuthenticationId() : null;
        break;
    }
  }

  public void evidenceSearch(SearchPayloadAdto searchPayload, CCVaultController controller, ResultHandler<SearchResponseAdto> result)
  {
    // Search uses the helper's service manager, with retry count and backoff of 0.
    uploadService.evidenceSearch(searchPayload, helper.getVaultServiceManager(), controller, 0, 0, result);
  }

  public void patchEvent(String evidenceId, PatchAssetAdto patch, CCVaultServiceManager service, CCVaultController controller, ResultHandler<VaultFileAdto> result)
  {
    // Unlike search and priorities, patching uses the service manager the caller passes in.
    uploadService.patchEvent(evidenceId, patch, service, controller, 0, 0, result);
  }

  public void getPriorities(ListAssetsWithPriorityAdto prioritiesPayload, CCVaultController controller, ResultHandler<PriorityAssetIdsAdto> result)
  {
    uploadService.getPriorities(prioritiesPayload, helper.getVaultServiceManager(), controller, 0, 0, result);
  }

  public void updateEventAnnotations(String evidenceId, CCVaultUploadMetadata metadata, CCVaultServiceManager service, CCVaultController controller, ResultHandler<AnnotationsCreationResponseAdto> result)
  {
    uploadService.updateEventAnnotations(evidenceId, metadata, service, controller, 0, 0, result);
  }

  public boolean isEnabled()
  {
    // False when the helper is missing, which is the case when disabled or shut down. Otherwise it
    // returns the helper's own flag.
    return helper != null && helper.isEnabled();
  }

  /**
   * Supplies the bytes of one chunk as a stream when uploadChunk needs them. Opening the stream
   * may throw IOException.
   */
  public interface ChunkProvider
  {
    InputStream openChunk() throws IOException;
  }
}
