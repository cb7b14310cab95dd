/*
 * Builds status lists for grid workers and cores by merging the live controllers held by GridLogic
 * with the records stored in the database, and applies configuration edits to workers and to the
 * local core. Each list adds live entries first and records their IDs, then walks every stored
 * row, so a record already shown as live is not listed again as disconnected. A worker update
 * copies the stored worker before changing it, compares each field with the incoming data, audits
 * the difference against that copy and commits it in a single writable context.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.GridCore;
import com.albenex.pss.manager.model.GridWorker;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.PssWebApplicationException;
import com.albenex.pss.manager.webserver.api.dto.GridCoreAdto;
import com.albenex.pss.manager.webserver.api.dto.GridCoreStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.GridSummaryStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.GridWorkerAdto;
import com.albenex.pss.manager.webserver.api.dto.GridWorkerCoreAffinityAdto;
import com.albenex.pss.manager.webserver.api.dto.GridWorkerStatusAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles grid configuration logic.
 *   <ul>
 *     <li> Grid worker config updates
 *   </ul>
 */
public class GridConfigLogic
{
  private static final Log LOG = Log.makeLog();

  /**
   * Supplies the read-only and writable database contexts and the audit logic.
   */
  private final Logic logic;
  /**
   * Source of the live worker and standby core controllers, the node type, the core state and the
   * local core properties.
   */
  private final GridLogic gridLogic;

  GridConfigLogic(Logic logic, GridLogic gridLogic)
  {
    this.logic = logic;
    this.gridLogic = gridLogic;
  }

  GridSummaryStatusAdto getSummaryStatus()
  {
    GridSummaryStatusAdto result = new GridSummaryStatusAdto();
    result.nodeType = gridLogic.getNodeType();
    return result;
  }

  /**
   * The canDelete flag only affects disconnected entries; live entries are built by their
   * controller from canViewConfig alone.
   */
  List<GridWorkerStatusAdto> getWorkerStatus(boolean canViewConfig, boolean canDelete) 
  {
    List<GridWorkerController> workers = gridLogic.workerListSnapshot();
    // Sorts the snapshot list itself, using the controllers' natural ordering, so live workers
    // come out in that order ahead of the disconnected ones.
    Collections.sort(workers);
    ArrayList<GridWorkerStatusAdto> result = new ArrayList<>();
    HashSet<Long> addedWorkers = new HashSet<>();
    for(GridWorkerController liveWorker : workers)
    {
      GridWorkerStatusAdto status = liveWorker.getWorkerStatus(canViewConfig);
      // A skipped worker's ID is not recorded, so if it has a stored row it is listed below as
      // disconnected.
      if(status == null)
      {
        continue;
      }

      result.add(status);
      addedWorkers.add(status.id);
    }

    // Fill in disconnected workers
    try(PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
    {
      List<GridWorker> allWorkers = ctxt.db.gridWorker.findAll();
      for(GridWorker gridWorker : allWorkers)
      {
        if(addedWorkers.contains(gridWorker.getId()))
        {
          continue;
        }

        result.add(GridWorkerStatusAdto.createDisconnected(gridWorker, canViewConfig, canDelete));
      }
    }

    return result;
  }

  /**
   * A live controller takes precedence; otherwise the stored row is reported as disconnected, and
   * null is returned when neither exists.
   */
  GridWorkerStatusAdto getWorkerStatus(long id, boolean canViewConfig, boolean canDelete)
  {
    GridWorkerController controller = gridLogic.getWorker(id);
    if(controller != null)
    {
      return controller.getWorkerStatus(canViewConfig);
    }

    try(PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
    {
      GridWorker worker = ctxt.db.gridWorker.find(Long.valueOf(id));
      return(worker == null) ? null : GridWorkerStatusAdto.createDisconnected(worker, canViewConfig, canDelete);
    }
  }

  /**
   * Entries come in a fixed order: the local core, then connected standby cores, then every stored
   * core not yet added.
   */
  List<GridCoreStatusAdto> getCoreStatus(boolean canViewConfig, boolean canEditConfig) 
  {
    ArrayList<GridCoreStatusAdto> result = new ArrayList<>();
    HashSet<Long> addedCores = new HashSet<>();

    GridCoreProperties coreProperties = gridLogic.getCoreProperties();
    // With no local core properties, no local entry is added and all cores come from standby
    // controllers and stored rows.
    if(coreProperties != null)
    {
      // Add local core
      GridCoreStatusAdto localStatus = new GridCoreStatusAdto();
      try(PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
      {
        // The result is used without a null check, so the properties ID must match a stored core
        // row.
        GridCore local = ctxt.db.gridCore.find(coreProperties.getId());
        localStatus.name = local.getName();
        localStatus.wsAddress = local.getWsAddress();
        localStatus.webAddress = local.getWebAddress();
      }
      localStatus.id = coreProperties.getId();
      localStatus.primary = coreProperties.getPrimary();
      localStatus.state = gridLogic.getCoreState();
      localStatus.canViewConfig = canViewConfig;
      result.add(localStatus);
      addedCores.add(localStatus.id);
    }

    // Add connected standby cores.
    List<GridStandbyCoreController> cores = gridLogic.standbyListSnapshot();
    for(GridStandbyCoreController liveCore : cores)
    {
      GridCoreStatusAdto status = liveCore.getStatus(canViewConfig);
      result.add(status);
      // The ID is taken from the controller rather than from the returned status.
      addedCores.add(liveCore.getId());
    }

    // Add disconnected cores.
    try(PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
    {
      for(GridCore gridCore : ctxt.db.gridCore.findAll())
      {
        if(addedCores.contains(gridCore.getId()))
        {
          continue;
        }

        // canEditConfig is only passed to disconnected entries.
        result.add(GridCoreStatusAdto.createDisconnected(gridCore, canViewConfig, canEditConfig));
      }
    }

    return result;
  }

  /**
   * The returned entities are read inside a read-only context that is closed before the caller
   * uses them.
   */
  List<GridCore> getCores()
  {
    try(PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
    {
      return ctxt.db.gridCore.findAll();
    }
  }

  /**
   * Saves only when the ID matches this core and the primary flag differs; for example, with
   * data.id 5, a local ID of 5 and primary changing from false to true, the flag is set and saved.
   * The core properties are dereferenced without a check, so they must be present.
   */
  void handleLocalCoreUpdate(GridCoreAdto data) throws IOException
  {
    GridCoreProperties coreProperties = gridLogic.getCoreProperties();
    if(data.id != coreProperties.getId().longValue())
    {
      return; // Not this core.
    }

    if(data.primary == coreProperties.getPrimary())
    {
      return;
    }

    coreProperties.setPrimary(data.primary);
    coreProperties.save();
  }

  /**
   * Commit an updated grid worker.
   *
   * @param id The ID of the worker to update
   * @param data The data to update
   * @param auditSession The session to use when auditing changes
   *
   * @return true if updated, false if no change.
   */
  boolean updateGridWorker(long id, GridWorkerAdto data, AuditSession auditSession)
  {
    boolean updated = false;

    try(PssHibernateThreadContext ctxt = logic.getContext())
    {
      // The worker is dereferenced without a check, so the ID must name an existing row.
      GridWorker worker = ctxt.db.gridWorker.find(id);
        
      Gson gson = MetadataGsonBuilder.createAuditGson();
      // Serialising and parsing with the audit Gson gives a separate copy of the pre-change state,
      // and it must be taken before any setter runs so the audit can diff old against new.
      GridWorker workerClone = gson.fromJson(gson.toJson(worker), GridWorker.class);

      if(!StringUtil.areEqual(worker.getName(), data.name))
      {
        worker.setName(data.name);
        updated = true;
      }
      if(worker.isEnabled() != data.enabled)
      {
        worker.setEnabled(data.enabled);
        updated = true;
      }
      if(worker.isMedia() != data.media)
      {
        worker.setMedia(data.media);
        updated = true;
      }
      if(!StringUtil.areEqual(worker.getMediaAddress(), data.mediaAddress))
      {
        worker.setMediaAddress(data.mediaAddress);
        updated = true;
      }
      if(worker.isDownload() != data.download)
      {
        worker.setDownload(data.download);
        updated = true;
      }
      if(!StringUtil.areEqual(worker.getDownloadAddress(), data.downloadAddress))
      {
        worker.setDownloadAddress(data.downloadAddress);
        updated = true;
      }
      if(worker.getDownloadLimit() != data.downloadLimit)
      {
        worker.setDownloadLimit(data.downloadLimit);
        updated = true;
      }
      if(worker.isExport() != data.export)
      {
        worker.setExport(data.export);
        updated = true;
      }
      if(worker.getExportRunners() != data.exportRunners)
      {
        worker.setExportRunners(data.exportRunners);
        updated = true;
      }
      if(worker.getCcUpload() != data.ccUpload)
      {
        worker.setCcUpload(data.ccUpload);
        updated = true;
      }
      if(worker.getCcUploadRunners() != data.ccUploadRunners)
      {
        worker.setCcUploadRunners(data.ccUploadRunners);
        updated = true;
      }
      if(worker.getExportHardwareAcceleration() != data.exportHardwareAcceleration)
      {
        worker.setExportHardwareAcceleration(data.exportHardwareAcceleration);
        updated = true;
      }
      if(worker.getCodecServers() != data.codecServers)
      {
        worker.setCodecServers(data.codecServers);
        updated = true;
      }
      if(!StringUtil.areEqual(worker.getWebUri(), data.workerGridWebUri))
      {
        worker.setWebUri(data.workerGridWebUri);
        updated = true;
      }
      if(worker.isImporter() != data.importer)
      {
        worker.setImporter(data.importer);
        updated = true;
      }
      if(worker.getImportProbeRunners() != data.importProbeRunners)
      {
        worker.setImportProbeRunners(data.importProbeRunners);
        updated = true;
      }
      if(worker.getImportPipeRunners() != data.importPipeRunners)
      {
        worker.setImportPipeRunners(data.importPipeRunners);
        updated = true;
      }

      // The non-short-circuit |= always runs the affinity update, so affinity changes are applied
      // even when an earlier field has already changed.
      updated |= updateWorkerCoreAffinity(ctxt, worker, data);

      if(updated)
      {
        // Outside JUnit an audit failure is only logged and the change still commits; under JUnit
        // it is rethrown before the commit.
        try
        {
          logic.auditLogic().auditDifference(
              workerClone, 
              worker, 
              auditSession,
              AuditEntry.EventType.GRID_WORKER_CONFIG_CHANGE);
        }
        catch(Throwable t)
        {
          LOG.error(t, "Failed to audit changes to grid worker.");
          if(OsUtil.RUNNING_IN_JUNIT)
          {
            throw t;
          }
        }
      }

      // Commits even when nothing changed.
      ctxt.commit();
    }
    return updated;
  }

  /**
   * Builds the set of cores the worker should be bound to from the entries marked true and
   * replaces the worker's set only if it differs; returns whether anything changed.
   */
  private static boolean updateWorkerCoreAffinity(PssHibernateThreadContext ctxt, GridWorker worker, GridWorkerAdto workerAdto)
  {
    boolean updated = false;

    if(worker.isUseAffinity() != workerAdto.useAffinity)
    {
      worker.setUseAffinity(workerAdto.useAffinity);
      updated = true;
    }

    // List of all cores that this worker should be connected to.
    HashSet<GridCore> cores = new HashSet<>();

    // A null affinity list leaves the target set empty, which clears any existing cores.
    if(workerAdto.affinity != null)
    {
      for(GridWorkerCoreAffinityAdto affinityAdto : workerAdto.affinity)
      {
        // Entries marked false are not added, which removes that core from the worker.
        if(affinityAdto.affinity == true)
        {
          GridCore core = ctxt.db.gridCore.find(Long.valueOf(affinityAdto.coreId));
          if(core == null)
          {
            // Throwing here leaves updateGridWorker before its commit is reached.
            throw new PssWebApplicationException("errorGridWorkerCoreAffinityUnknownCore", affinityAdto.coreName, affinityAdto.coreId);
          }
  
          cores.add(core);
        }
      }
    }

    Set<GridCore> currentCores = worker.getCores();
    // Replace the set if it has changed
    if(!cores.equals(currentCores))
    {
      worker.setCores(cores);
      updated = true;
    }

    return updated;
  }
}
