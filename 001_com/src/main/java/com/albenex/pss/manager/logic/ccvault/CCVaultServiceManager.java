/*
 * Base for vault service managers. It builds a 12-thread scheduled executor at construction and
 * lazily creates one upload service around the HTTP client and that executor.
 * commandCentralService with an option is routed to the no-argument variant, and shutdown stops
 * the executor.
 */
package com.albenex.pss.manager.logic.ccvault;

import com.albenex.pss.manager.logic.ccvault.service.AuditService;
import com.albenex.pss.manager.logic.ccvault.service.CommandCentralService;
import com.albenex.pss.manager.logic.ccvault.service.TokenService;
import com.albenex.pss.manager.logic.ccvault.service.UploadService;
import com.albenex.pss.manager.logic.ccvault.service.UploadServiceImpl;
import com.albenex.pss.util.ThreadUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.jetty.client.HttpClient;

/**
 * Centralises access to the common services used to handle vault requests
 */
public abstract class CCVaultServiceManager implements ServiceManager
{
  protected final CCVaultHelper helper;

  /**
   * Created by initExecutor during construction. shutdown stops it and sets it to null.
   */
  protected ScheduledExecutorService executor;
  /**
   * Not assigned in this class. uploadService wraps whatever value it holds on the first call.
   */
  protected HttpClient               httpClient;

  protected TokenService           tokenServiceInstance;
  protected CommandCentralService  commandCentralService;

  private UploadService uploadService;
  protected AuditService auditService;

  public CCVaultServiceManager(CCVaultHelper helper)
  {
    this.helper = helper;
    initExecutor();
  }

  @Override
  public void shutdown()
  {
    if(executor != null)
    {
      executor.shutdownNow();
      executor = null;
    }
  }

  @Override
  public UploadService uploadService()
  {
    // Built once on the first call, capturing httpClient and executor as they are at that moment.
    // Later changes to either field are not picked up.
    if(uploadService == null)
      uploadService = new UploadServiceImpl(new CCVaultHttpClient(httpClient, null, executor));
    return uploadService;
  }

  public void initExecutor()
  {
    ThreadUtil.FixedThreadNamer threadNamer = new ThreadUtil.FixedThreadNamer("vault_service_client", false);
    ThreadUtil.NamedThreadFactory poolThreadFactory = new ThreadUtil.NamedThreadFactory(threadNamer, true, 0);
    // Twelve pooled threads, named through a fixed namer as vault_service_client.
    executor = Executors.newScheduledThreadPool(12, poolThreadFactory);
  }

  @Override
  public CommandCentralService commandCentralService(int option)
  {
    // The option is ignored, so every call returns the same service as commandCentralService().
    return commandCentralService();
  }
}
