/*
 * Keeps one DeviceController per device DID in a map and routes device work through it: loading
 * stored devices, creating controllers on demand, manual, touch and automatic assignment, returns,
 * API keys, vehicle registration and serial-number reconciliation, metadata import and QR
 * configuration output. Every read or write of the map synchronizes on the map itself, and public
 * lookups hand out copied lists so callers can iterate without holding that lock. The expected
 * order is construction, then initCodecs (codecs, then stored devices, then licences), then
 * logicInitComplete, and finally shutdown. On DB core nodes the constructor also starts
 * self-rescheduling background tasks that sweep all controllers. Config and basestation listeners
 * registered in the constructor push setting changes out to every controller.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.boundary.BoundaryService;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.logic.device.pss2.Pss2DeviceCapabilities;
import com.albenex.pss.manager.logic.device.stream.LiveStreamManager;
import com.albenex.pss.manager.logic.device.stream.LiveStreamRecordingManager;
import com.albenex.pss.manager.logic.onvif.OnvifLogic;
import com.albenex.pss.manager.logic.rfid.RfidLogic;
import com.albenex.pss.manager.logic.vds.BasestationController;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.metadata.DeviceMetadata;
import com.albenex.pss.manager.metadata.DeviceStateMetadata;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.metadata.VehicleConfigMetadata;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.ApiKeyRole;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceAssignmentAction;
import com.albenex.pss.manager.model.DeviceAssignmentMode;
import com.albenex.pss.manager.model.DeviceAssignmentState;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.DeviceStatusFilter;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.RtspOutput;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.TouchAssignChargeCriteria;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.deviceprofile.DeviceProfileConfiguration;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.Silo;
import com.albenex.pss.manager.rfid.device.TouchAssignInitiator;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileNameAdto;
import com.albenex.pss.manager.webserver.api.dto.VehicleNetworkProfileNameAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.AgentDeviceType;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.PssThreadUtil;
import com.albenex.pss.util.SimpleTracingExecutorService;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;

/**
 * Implements LogicListener so that logicInitComplete is called once the wider logic has finished
 * starting, which is then passed on to the external agent device manager.
 */
public class DeviceLogic extends BaseLogic implements Logic.LogicListener
{
   private static final Log LOG = Log.makeLog();

   /**
    * Delay in seconds between the end of one cleanupExpiredDeviceAttributes run and the start of
    * the next, because each run schedules the following one only after it finishes.
    */
   private static final int CLEANUP_GEO_LOCATION_INTERVAL_SECS = 60;

   /**
    * Pool handed to every DeviceController created here. It also runs the background sweeps and
    * the charge-criteria notifications, so slow work on it delays all of them.
    */
   private final ExecutorService devicePersistenceExecutor;
   /**
    * Null when the configured touch-assign pool size is zero. In that case touchAssignExecutor
    * falls back to the shared agent executor, and only a non-null service is shut down.
    */
   private final ExecutorService touchAssignExecutorService;
   private final Executor touchAssignExecutor;
   private final SimpleTracingExecutorService externalAgentExecutor;
   private final TouchAssignController touchAssignController;

   private final ExternalAgentDeviceManager externalAgentDeviceManager;
   private final ExternalAgentDownloadStreamManager agentDownloadStreamManager;
   private final LiveStreamManager liveStreamManager;
   private LiveStreamRecordingManager liveStreamRecordingManager;
   private final DeviceLicenceManager deviceLicenceManager;
   private final DeviceImageLogic imageLogic;
   private final DeviceImageAccessLogic imageAccess;
   private final MobileReportLogic mobileReportLogic;
   private final BluetoothPairingDbLogic btPairingDbLogic;
   /**
    * Registry of controllers keyed by device long ID. It holds at most one controller per DID
    * because every insert checks for an existing entry while the map's monitor is held.
    */
   private final Map<String, DeviceController> deviceControllersByDid = new HashMap<>();
   private final DeviceStatusControlLockManager deviceStatusControlLockManager;
   /**
    * Set once the stored devices have been wrapped, so a second initCodecs call does not load them
    * again.
    */
   private boolean loadedDbDevices;
   /**
    * Created lazily under this object's monitor and kept only in memory. findApiKeyByKey checks it
    * before the database.
    */
   private ApiKey agentConnectionServerDeviceApiKey;
   /**
    * Maps a device short ID to a username. getOperatorOverride resolves that username to a user.
    */
   private final Map<String, String> deviceOperatorOverrides;
   private final List<String> blacklistedGridDevices;
   /**
    * Seeded after stored devices load, at 20 above the highest vehicle sequence number, and then
    * handed out one value at a time by assignNextVehicleConfigChangeSeqNo.
    */
   private final AtomicInteger vehicleConfigSeqNoGenerator = new AtomicInteger( 0 );

   private MockDeviceMover mockDeviceMover;

   /**
    * Cached global profiles, pss2 for the VB family and pssx for VB_400, V500 and V200. Both are
    * built on first use under this object's monitor and stay until clearCachedGlobalProfiles
    * resets them.
    */
   private GlobalDeviceProfile pss2GlobalProfile;
   private GlobalDeviceProfile pssxGlobalProfile;

   /**
    * Latest affinity instant per user ID, written by updatedAffinity. Every controller receives
    * this same map during the periodic cleanup.
    */
   private final HashMap<Long, Instant> mostRecentUserAffinity = new HashMap<>();

   private final PssServerListener.ConfigChangeListener configListener;

   /**
    * Recomputed from settings when a config change flags touch-assign settings. The new value
    * replaces this one only when it differs by equals.
    */
   private TouchAssignChargeCriteria touchAssignChargeCriteria;

   private final PssServerListener.BasestationListener basestationListener;

   /**
    * Passes null for every optional collaborator, so each is built with its default and the
    * persistence pool is sized from the site settings.
    */
   public DeviceLogic( Logic logic, PssServerListenerSet listeners, SimpleTracingExecutorService externalAgentExecutor )
   {
      this( logic, listeners, externalAgentExecutor, null, null, null, null, null, null, null, null, null );
   }

   // Optional collaborators: a null argument falls back to a default instance
   DeviceLogic( Logic logic,
                PssServerListenerSet listeners,
                SimpleTracingExecutorService externalAgentExecutor,
                ExternalAgentDeviceManager ea,
                ExternalAgentDownloadStreamManager aeds,
                LiveStreamManager lsm,
                DeviceLicenceManager extraLicences,
                DeviceImageLogic dil,
                DeviceImageAccessLogic dialo,
                BluetoothPairingDbLogic bt,
                ExecutorService devicePersistExecutor,
                TouchAssignChargeCriteria tacc )
   {
      // Collaborators are built in a fixed order. Each injected argument replaces its default only
      // when it is non-null, and mobileReportLogic is always built here.
      super( logic, listeners );

      final InitSettings init = logic.getInitSettings();
      final SettingsController settings = logic.getSettings();

      // Runs inside the constructor, so an overriding subclass method runs before that subclass's
      // own field initialisers have executed.
      touchAssignController = createTouchAssignController();

      devicePersistenceExecutor = (devicePersistExecutor != null) ? devicePersistExecutor : createPersistenceExecutor();

      this.externalAgentExecutor = externalAgentExecutor;
      this.touchAssignExecutorService = createTouchAssignExecutorService();
      // With no dedicated pool, touch-assign work shares the external agent executor and is tagged
      // with the reason "touch-assign".
      this.touchAssignExecutor = (touchAssignExecutorService != null) ?
                                 touchAssignExecutorService : externalAgentExecutor.withReason( "touch-assign" );

      externalAgentDeviceManager = (ea != null) ? ea : new ExternalAgentDeviceManager( logic, externalAgentExecutor );
      agentDownloadStreamManager = (aeds != null) ? aeds : new ExternalAgentDownloadStreamManager( "/api-upload/agent/" );
      // Keeps each DeviceController linked to its agent controller. When an agent controller is
      // added, a DeviceController is found or created for its DID, which throws an Error off the
      // DB core if the DID is not stored. When one is removed, the link is dropped only if a
      // DeviceController is attached.
      externalAgentDeviceManager.addListener( new ExternalAgentDeviceManagerListener()
      {
         @Override
         public void deviceControllerRemoved( ExternalAgentDeviceController controller )
         {
            DeviceController dc = controller.getController();
            if( dc != null )
            {
               dc.detachExternalAgentController();
            }
         }

         @Override
         public void deviceControllerAdded( ExternalAgentDeviceController controller )
         {
            DeviceController dc = findOrAddDeviceController( controller.getDid() );
            dc.attachExternalAgentController( controller );
         }
      } );

      // The lock manager is owned by the grid logic and shared here, so
      // requestDeviceStatusControlLock delegates straight to it.
      deviceStatusControlLockManager = logic.gridLogic().getDeviceStatusControlLockManager();
      deviceOperatorOverrides = init.getVideoFileOperatorOverrides();
      blacklistedGridDevices = init.getBlacklistedGridDevices();

      liveStreamManager = (lsm != null) ? lsm : new LiveStreamManager( logic, listeners );
      // Built only when the live-stream recording feature is available. Otherwise the field stays
      // null, its getter returns null, and shutdown skips it.
      if( PssOptionalFeature.hasRecordLiveStream() )
         liveStreamRecordingManager = new LiveStreamRecordingManager( logic );
      deviceLicenceManager = (extraLicences != null) ? extraLicences : new DeviceLicenceManager( logic );
      imageLogic = (dil != null) ? dil : new DeviceImageLogic( logic, this, listeners, externalAgentExecutor );
      imageAccess = (dialo != null) ? dialo : new DeviceImageAccessLogic( logic, listeners );
      mobileReportLogic = new MobileReportLogic( this );
      btPairingDbLogic = (bt != null) ? bt : new BluetoothPairingDbLogic( logic, listeners );

      // Background work and mock movement run only on the DB core node. Other nodes get neither
      // the sweeps nor scheduled maintenance from this constructor.
      if( logic.gridLogic().isDbCore() )
      {
         if( init.getMockDeviceMovement() )
         {
            // Given getAllDevices as a supplier, so each movement step sees a fresh copy of the
            // current controllers instead of a list fixed at start-up.
            mockDeviceMover = new MockDeviceMover( this::getAllDevices,
                                                   init.getMockDeviceMovementFilter(),
                                                   init.getMockDeviceMovementStreamAvailFilter() );
            mockDeviceMover.start();
         }

         startBackgroundProcessingTask( "cleanup-geo-location",
                                        this::cleanupExpiredDeviceAttributes,
                                        CLEANUP_GEO_LOCATION_INTERVAL_SECS );
         // The deferred-save interval comes from init settings, so controllers' deferred changes
         // are persisted at most that many seconds after they are made.
         startBackgroundProcessingTask( "deferred-save-dcs",
                                        this::deferredSaveDeviceControllers,
                                        init.getDeferredDeviceSaveMaxTimeSecs() );

         // The maintenance manager is not kept in a field. It receives the enabled flag, the hour
         // and the callback that flags devices for maintenance.
         new DeviceMaintenanceManager( externalAgentExecutor,
                                       settings.isDeviceScheduledMaintenanceEnabled(),
                                       settings.getDeviceScheduledMaintenanceHour(),
                                       this::triggerScheduledDeviceMaintenance );
      }

      // An injected criteria object wins. Otherwise the value is read from the current settings.
      touchAssignChargeCriteria =
         (tacc != null) ? tacc : computeTouchAssignChargeCriteria();

      // Both listeners are kept in fields so that shutdown can pass the same objects to
      // removeServerListener.
      configListener = this::onConfigChanged;
      logic.addServerListener( configListener );
      basestationListener = this::onBasestationChanged;
      logic.addServerListener( basestationListener );
   }


   @Override
   public void logicInitComplete( Logic logic )
   {
      externalAgentDeviceManager.logicInitComplete( logic );
   }

   /**
    * Protected factory, so a subclass can supply a different touch-assign controller. It is called
    * from the constructor.
    */
   protected TouchAssignController createTouchAssignController()
   {
      return new TouchAssignController( logic );
   }

   private ExecutorService createPersistenceExecutor()
   {
      // A missing or non-positive site value falls back to 10 threads. For example, a stored 0
      // gives 10, while a stored 4 gives a 4-thread work-stealing pool.
      Integer deviceSessionThreadPoolSize = logic.getSite().getDeviceSessionThreadPoolSize();
      if( (deviceSessionThreadPoolSize == null) || (deviceSessionThreadPoolSize < 1) )
         deviceSessionThreadPoolSize = 10;

      return PssThreadUtil.newWorkStealingPool( deviceSessionThreadPoolSize, "devPersist" );
   }


   private ExecutorService createTouchAssignExecutorService()
   {
      // Any non-zero configured size creates a dedicated work-stealing pool. Zero returns null,
      // and the constructor then uses the agent executor instead.
      return
         (logic.getInitSettings().getTouchAssignThreadPoolSize() != 0)
         ? PssThreadUtil.newWorkStealingPool( logic.getInitSettings().getTouchAssignThreadPoolSize(), "touchAssign" )
         : null;
   }

   /**
    * The last shutdown time is passed through to loadDbDevices. On the DB core it is used to clean
    * up each newly loaded controller's connected state.
    */
   public void initCodecs( Date lastShutdownTime )
   {
      // initialise codecs before loading the devices
      liveStreamManager.initCodecs();

      // now do normal device init
      loadDbDevices( lastShutdownTime );
      // Runs after the stored devices are in the registry.
      deviceLicenceManager.init();
   }


   /**
    * Removes both listeners first, so no config or basestation callback reaches controllers during
    * teardown. It then stops the helper managers and empties the registry, and finally calls
    * shutdown() on the executors without waiting for queued work.
    */
   public void shutdown()
   {
      LOG.info( "quit: terminating device controllers" );

      logic.removeServerListener( basestationListener );
      logic.removeServerListener( configListener );

      if( mockDeviceMover != null )
      {
         mockDeviceMover.stop();
         mockDeviceMover = null;
      }

      liveStreamManager.shutdown();

      if( liveStreamRecordingManager != null )
         liveStreamRecordingManager.shutdown();

      if( btPairingDbLogic != null )
         btPairingDbLogic.shutdown();

      imageLogic.shutdown();

      // The controllers are only dropped from the map here. Any background task still running
      // keeps working on the copy of the list it already took.
      deviceControllersByDid.clear();

      LOG.info( "quit: terminated device controllers" );
      externalAgentDeviceManager.shutdown();

      try
      {
         LOG.info( "shutting down agent executor" );
         // A failure here is logged and swallowed, so the persistence and touch-assign pools and
         // image access are still shut down afterwards.
         externalAgentExecutor.shutdown();
      }
      catch( Throwable t )
      {
         // log and carry on shutting down
         LOG.error( t, "Error shutting down agent executor complete" );
      }

      if( devicePersistenceExecutor != null )
      {
         LOG.info( "quit: stopping devicePersistenceExecutor" );
         devicePersistenceExecutor.shutdown();

         LOG.info( "quit: stopped devicePersistenceExecutor" );
      }

      if( touchAssignExecutorService != null )
      {
         LOG.info( "quit: stopping touchAssignExecutor" );
         touchAssignExecutorService.shutdown();

         LOG.info( "quit: stopped touchAssignExecutor" );
      }

      if( imageAccess != null )
         imageAccess.shutdown();
   }

   public ExternalAgentDeviceManager getExternalAgentDeviceManager()
   {
      return externalAgentDeviceManager;
   }

   public ExternalAgentDownloadStreamManager getAgentDownloadStreamManager()
   {
      return agentDownloadStreamManager;
   }

   public LiveStreamManager getLiveStreamManager()
   {
      return liveStreamManager;
   }

   public LiveStreamRecordingManager getLiveStreamRecordingManager()
   {
      return liveStreamRecordingManager;
   }

   public DeviceLicenceManager getLicenceManager()
   {
      return deviceLicenceManager;
   }

   public DeviceImageLogic images()
   {
      return imageLogic;
   }

   public DeviceImageAccessLogic imageAccess()
   {
      return imageAccess;
   }

   public MobileReportLogic mobileReports()
   {
      return mobileReportLogic;
   }

   public BluetoothPairingDbLogic btPairingDbLogic()
   {
      return btPairingDbLogic;
   }

   public Executor getTouchAssignExecutor()
   {
      return touchAssignExecutor;
   }

   /**
    * Returns the Device for a named source, creating it if needed. A DID that is already stored
    * with another audit type throws an Error instead of being converted.
    */
   public Device getSource( String sourceName )
   {
      String did = Device.makeSourceDid( sourceName );
      DeviceController dc = doFindOrAddDeviceController( did, true );

      if( !dc.isInDatabase() )
      {
         // The synchronous update batch writes the source setup before getDevice is returned.
         try( DeviceUpdateBatch b = dc.startSynchronousPersistUpdateBatch() )
         {
            dc.setupSource( sourceName );
         }
      }
      else if( dc.getAuditDeviceType() != AuditDeviceType.SOURCE )
      {
         throw new Error( "Source " + did + " has type " + dc.getAuditDeviceType() );
      }

      return dc.getDevice();
   }

   /**
    * Lookup only: this returns null when the device is neither registered nor stored, and never
    * creates a controller.
    */
   public DeviceController findDeviceController( Device device )
   {
      return doFindOrAddDeviceController( device.getLongId(), false );
   }

   public DeviceController findDeviceController( String did )
   {
      return doFindOrAddDeviceController( did, false );
   }

   /**
    * Checks run in order: DB core, then a free licence for the device type, then the name rules.
    * The registry lock is taken only after all three pass.
    */
   private DeviceController addVehicle( String serial, String vehicleName, AuditDeviceType deviceType )
      throws DeviceLicenceException
   {
      //Vehicle creation only possible on DB-Core
      if( !logic.gridLogic().isDbCore() )
         throw new Error( "Unable to create new vehicle" );

      if( !getLicenceManager().canAddDeviceType( deviceType ) )
         throw new DeviceLicenceException( String.format( "Using all available %s licences", deviceType ) );

      if( !isValidVehicleName( vehicleName ) )
         throw new Error( "Invalid vehicle name" );

      synchronized( deviceControllersByDid )
      {
         // The DID is built from the lower-cased name, using Locale.ROOT so the result does not
         // depend on the server's default locale. For example, "Truck 7" becomes "Vehicle-truck
         // 7", so names differing only in case share one DID.
         final String did = "Vehicle-" + vehicleName.toLowerCase( Locale.ROOT );

         // An existing controller that is not visible is reused and set up again under the same
         // DID. A visible one means the name is taken.
         DeviceController dc = deviceControllersByDid.get( did );
         if( dc == null )
         {
            Device device = new Device( did, 0 );
            dc = addDeviceControllerEntry( device );
         }
         else if( dc.isVisible() )
         {
            throw new Error( "Vehicle name already registered: " + vehicleName );
         }

         dc.setupNewVehicle( serial, vehicleName );
         return dc;
      }
   }

   /**
    * Check if the vehicle name is valid. Check against the following rules:
    * - Expect the vehicle name not to be an Empty String and to be at least 1 character
    * - Reject the vehicle name if it contains any non-printable characters
    * @param name Name of the vehicle that we wish to check validity of
    * @return true if the vehicle name is valid, false otherwise
    */
   public static boolean isValidVehicleName( String name )
   {
      if( StringUtil.isEmpty( name ) ) { return false; }

      // Character.isISOControl is true for U+0000–U+001F and U+007F–U+009F. So "Van\t1" is
      // rejected, while spaces and other printable characters are accepted.
      if( name.chars().anyMatch( i -> Character.isISOControl( i ) ) )
      {
         return false;
      }
      return true;
   }

   /**
    * Compares case-insensitively against the short IDs of visible controllers only, so a hidden
    * controller with the same name does not count.
    */
   public boolean hasActiveDeviceWithName( String name )
   {
      synchronized( deviceControllersByDid )
      {
         return deviceControllersByDid.values().stream()
                                      .anyMatch( dc -> dc.isVisible() && name.equalsIgnoreCase( dc.getShortId() ) );
      }
   }

   /**
    * Precondition: the caller holds the map's monitor, which is checked only when assertions are
    * enabled. The shutdown check runs after the controller is built but before the put, so if it
    * throws, nothing is registered.
    */
   private DeviceController addDeviceControllerEntry( Device device )
   {
      assert Thread.holdsLock( deviceControllersByDid ) : "addDeviceControllerEntry must be called within a synchronized( deviceControllersById ) block";
      DeviceController controller = new DeviceController( device, logic, listeners, devicePersistenceExecutor, externalAgentExecutor );
      throwIfShuttingDown();
      deviceControllersByDid.put( device.getLongId(), controller );
      return controller;
   }

   public DeviceController findOrAddDeviceController( String did )
   {
      return doFindOrAddDeviceController( did, true );
   }

   /**
    * The whole lookup, including the database read, runs under the map lock, so two threads asking
    * for the same unseen DID end up with one controller. Results: an existing entry is returned; a
    * stored device is wrapped; an unknown DID gets a new Device only when creation is allowed and
    * this is the DB core; it throws an Error off the DB core, and otherwise returns null.
    */
   private DeviceController doFindOrAddDeviceController( String did, boolean createIfNotInDb )
   {
      DeviceController controller;
      synchronized( deviceControllersByDid )
      {
         controller = deviceControllersByDid.get( did );
         if( controller == null )
         {
            LOG.info( "Device previously unseen this run: %s", did );
            Device device;
            try( PssHibernateThreadContext ctxt = getReadOnlyContext() )
            {
               device = ctxt.db.devices.find( did );
               if( device == null )
               {
                  if( createIfNotInDb )
                  {
                     LOG.info( "Device not in database: %s", did );

                     if( logic.gridLogic().isDbCore() )
                     {
                        device = new Device( did, 0 );
                     }
                     else
                     {
                        throw new Error( "Device " + did + " not in database" );
                     }
                  }
               }
            }

            // Reached with a null device only when creation was not requested. In that case
            // nothing is registered and null is returned.
            if( device != null )
            {
               controller = addDeviceControllerEntry( device );
            }
         }
      }
      return controller;
   }

   /**
    * Operator outputs match any controller whose assigned operator equals the output's operator.
    * If several match, findAny picks one of them. Device outputs are looked up without creation,
    * and any other output gives null.
    */
   public DeviceController findDeviceController( RtspOutput output )
   {
      DeviceController controller = null;
      if( output.isOperatorOutput() )
      {
         controller = getAllDevices().stream()
                                     .filter( c -> output.getOperator().equals( c.getAssignedOperator() ) )
                                     .findAny()
                                     .orElse( null );
      }
      else if( output.isDeviceOutput() )
      {
         controller = findDeviceController( output.getDevice() );
      }
      return controller;
   }

   /**
    * One-shot load of every stored device with its joined data. DIDs that already have a
    * controller are left as they are and are not added to newControllers, so only controllers
    * created here get their connected state cleaned up.
    */
   private void loadDbDevices( Date lastShutdownTime )
   {
      if( !loadedDbDevices )
      {
         ArrayList<DeviceController> newControllers = new ArrayList<>();

         try( PssHibernateThreadContext ctxt = getOuterContext( false ) )
         {
            List<Device> devices = ctxt.db.devices.findAllWithJoins();
            LOG.info( "Creating %s devices", devices.size() );

            for( Device device: devices )
            {
               // The type is corrected on the loaded entity before it is wrapped, and the context
               // is committed after the loop.
               fixIncorrectDeviceType( device );

               synchronized( deviceControllersByDid )
               {
                  DeviceController controller = deviceControllersByDid.get( device.getLongId() );
                  if( controller == null )
                  {
                     controller = new DeviceController( device, logic, listeners, devicePersistenceExecutor, externalAgentExecutor );
                     deviceControllersByDid.put( controller.getDid(), controller );
                     newControllers.add( controller );
                  }
               }
            }

            ctxt.commit();
         }

         loadedDbDevices = true;

         if( logic.gridLogic().isDbCore() )
         {
            // connected device state is only cleaned up on DB core nodes
            newControllers.forEach( dc -> dc.cleanupConnectedDeviceState( lastShutdownTime ) );
         }

         // Must follow the registry fill, because the seed is read from the vehicles now present
         // in the map.
         initVehicleConfigSeqNoGenerator();
      }
   }

   /**
    * Only stored types other than UNKNOWN, OTHER and SOURCE are re-checked against the hardware
    * revision. The stored type is replaced only when the derived type is specific and differs. For
    * example, a derived UNKNOWN leaves the stored type untouched.
    */
   private void fixIncorrectDeviceType( Device d )
   {
      if( (d.getDeviceType() != AuditDeviceType.UNKNOWN) && (d.getDeviceType() != AuditDeviceType.OTHER) &&
          (d.getDeviceType() != AuditDeviceType.SOURCE) )
      {
         AuditDeviceType adt = AuditDeviceType.fromHwRev( d.getHwRev(), null );

         if( (adt != AuditDeviceType.UNKNOWN) && (adt != AuditDeviceType.OTHER) && (adt != d.getDeviceType()) )
            d.safeSetDeviceType( adt );
      }
   }

   /**
    * Returns a copy taken under the lock. Later additions or removals do not show up in the
    * returned list.
    */
   public List<DeviceController> getAllDevices()
   {
      List<DeviceController> list;

      synchronized( deviceControllersByDid )
      {
         list = new ArrayList<>( deviceControllersByDid.values() );
      }
      return list;
   }

   public List<DeviceController> getAllVehicles()
   {
      List<DeviceController> devices = getAllDevices();
      return devices.stream().filter( DeviceController::isVehicle ).collect( Collectors.toList() );
   }

   public List<DeviceController> getAllNonVehicles()
   {
      List<DeviceController> devices = getAllDevices();
      return devices.stream().filter( device -> !device.isVehicle() ).collect( Collectors.toList() );
   }

   /**
    * A null silo means no silo restriction, so every device is returned. A non-null silo keeps
    * only devices whose silo equals it.
    */
   public List<DeviceController> getDevicesVisibleToSilo( Silo silo )
   {
      if( silo == null )
         return getAllDevices();

      return getDevicesInSilo( silo );
   }

   public List<DeviceController> getDevicesInSilo( Silo silo )
   {
      List<DeviceController> devices = getAllDevices();
      return devices.stream()
                    .filter( device -> ObjectUtil.areEqual( silo, device.getSilo() ) )
                    .collect( Collectors.toList() );
   }

   /**
    * Candidates are limited to the operator's silo first, then each controller decides from the
    * operator and the two permission flags.
    */
   public List<DeviceController> getAllDevicesAvailableForTouchAssignNow(
      PssUserOrGroup operator, boolean operatorCanTouchAssignFreeDevices, boolean operatorCanFindAllocatedDevices )
   {
      return getDevicesInSilo( operator.getSilo() )
         .stream()
         .filter( dc -> dc.isAvailableForTouchAssign(
            operator, operatorCanTouchAssignFreeDevices, operatorCanFindAllocatedDevices ) )
         .collect( Collectors.toList() );
   }

   /**
    * A null maxResults means no limit (Integer.MAX_VALUE). Stream.toList returns an unmodifiable
    * list, and its order follows the map's iteration order.
    */
   public List<DeviceController> findDevices( DeviceStatusFilter filter, Integer maxResults )
   {
      return getAllDevices().stream()
                            .filter( filter::matches )
                            .limit( maxResults == null ? Integer.MAX_VALUE : maxResults )
                            .toList();
   }

   /**
    * The audit entry is written before forget, while the controller still has its device and
    * location. Both happen in one synchronous batch inside a committed outer context.
    */
   public void deleteDevice( DeviceController controller, AuditSession auditSession )
   {
      try( PssHibernateThreadContext ctxt = getOuterContext( true ) )
      {
         try( DeviceUpdateBatch b = controller.startSynchronousPersistUpdateBatch() )
         {
            logic.auditLogic().logAudit( AuditEntryBuilder.create( auditSession )
                                                          .withSafeAffectedDevice( controller.getDevice() )
                                                          .withLocation( controller.getLastKnownDeviceLocation() ),
                                         AuditTemplateType.DEVICE_DELETE, controller.getDisplayId() );

            controller.forget();
         }
         ctxt.commit();
      }

      // When streaming is licensed and automatic RTSP channel assignment is off, outputs pointing
      // at the deleted device are unlinked. count() drives the stream so that peek clears every
      // matching output, and settings are saved as SYSTEM only when at least one was cleared.
      if( PssOptionalFeature.hasStreaming() && !getSettings().isRtspAutoChannelAssignmentEnabled() )
      {
         try( SettingsController.SettingsUpdateLock lockedSettings = getLogic().getSettings().lockForUpdate() )
         {
            Settings settings = lockedSettings.getNew();
            long count = settings.getRtspOutputs().stream().filter( OnvifLogic.isDevice( controller.getDevice() ) )
                                 .peek( o -> o.setDevice( null ) ).count();
            if( count > 0 )
               logic.settingsLogic().updateSettings( lockedSettings, AuditSession.SYSTEM );
         }
      }
   }

   /**
    * The pre-assign audit event and the controller change share one synchronous batch and one
    * committed context.
    */
   public void preAssignDevice( DeviceController controller,
                                PssUserOrGroup operator,
                                WifiProfile wifiProfile,
                                DeviceAssignmentMode assignmentMode,
                                AuditSession auditSession )
   {
      try( PssHibernateThreadContext ctxt = getOuterContext( true ) )
      {
         try( DeviceUpdateBatch b = controller.startSynchronousPersistUpdateBatch() )
         {
            log( AuditLog.deviceEvent( AuditEntry.EventType.DEVICE_PRE_ASSIGN,
                                       auditSession,
                                       controller.getDevice(),
                                       null,
                                       "Pre-Assign Device " + controller.getDisplayId() + " to " + operator.getUsername(),
                                       controller.getLastKnownDeviceLocation() ) );
            controller.preAssign( operator, wifiProfile, assignmentMode );
         }
         ctxt.commit();
      }
   }

   public void cancelPreAssignDevice( DeviceController controller, AuditSession auditSession )
   {
      try( PssHibernateThreadContext ctxt = getOuterContext( true ) )
      {
         try( DeviceUpdateBatch b = controller.startSynchronousPersistUpdateBatch() )
         {
            log( AuditLog.deviceEvent( AuditEntry.EventType.DEVICE_CANCEL_PRE_ASSIGN,
                                       auditSession,
                                       controller.getDevice(),
                                       null,
                                       "Cancel Pre-Assign Device " + controller.getDisplayId(),
                                       controller.getLastKnownDeviceLocation() ) );
            controller.cancelPreAssign();
         }
         ctxt.commit();
      }
   }


   /**
    * Manually assigns a device to an operator using the state derived from the given assignment mode.
    *
    * @param assignDeviceIntent The licence obtained by the caller for this assignment
    */
   public void assignDeviceOperator( DeviceController controller,
                                     PssUserOrGroup operator,
                                     DeviceProfile deviceProfile,
                                     boolean defaultDeviceProfile,
                                     WifiProfile wifiProfile,
                                     boolean defaultWifiProfile,
                                     DeviceAssignmentMode assignmentMode,
                                     AuditSession auditSession,
                                     AssignDeviceIntent assignDeviceIntent,
                                     boolean enablePairing )
   {
      // The target state comes from the assignment mode alone. The action is derived from the
      // controller's current state, so the same mode can lead to different actions on different
      // devices.
      DeviceAssignmentState newState = DeviceAssignmentState.computeManualAssignState( assignmentMode );
      DeviceAssignmentAction assignmentAction = controller.getAssignmentState().computeAction( newState );

      doAssignDevice( controller,
                      operator,
                      deviceProfile,
                      defaultDeviceProfile,
                      wifiProfile,
                      defaultWifiProfile,
                      newState,
                      auditSession,
                      assignDeviceIntent,
                      assignmentAction,
                      enablePairing );
   }

   /**
    * Returns a visible body worn device assigned (but not allocated) to the operator, or null if there is none.
    */
   private DeviceController hasDeviceAssigned( PssUserOrGroup operator )
   {
      DeviceStatusFilter filter = new DeviceStatusFilter( logic.getServerBundle(), DeviceStatusFilter.DeviceType.BW );
      filter.setOperators( Collections.singletonList( operator) );
      DeviceStatusFilter filterAllocated = new DeviceStatusFilter( logic.getServerBundle(), DeviceStatusFilter.DeviceType.BW );
      filterAllocated.allocated = true;

      for( DeviceController device: getAllDevices() )
      {
         if( filter.matches( device ) && device.isVisible() && !filterAllocated.matches( device ) )
            return device;
      }

      return null;
   }

   /**
    * Returns the first visible BW device allocated to the operator, in registry iteration order.
    */
   private DeviceController hasDeviceAllocated( PssUserOrGroup operator )
   {
      DeviceStatusFilter filter = new DeviceStatusFilter( logic.getServerBundle(), DeviceStatusFilter.DeviceType.BW );
      filter.setOperators( Collections.singletonList( operator) );
      filter.allocated = true;

      for( DeviceController device: getAllDevices() )
      {
         if( filter.matches( device ) && device.isVisible() )
            return device;
      }

      return null;
   }

   /**
    * Flow: identify the operator and work out permissions, choose candidate devices, stop on a
    * system health error, take a licence per device, then notify the initiator and assign each
    * licensed device. Licence intents that are not handed on to an assignment are closed in the
    * outer finally block.
    */
   public void touchAssign( String rfid,
                            TouchAssignInitiator<DeviceController> touchInitiator,
                            String clientName )
      throws RfidLogic.ScanEventException
   {
      // Holds a licence intent per device. The entries still present when the method leaves are
      // the ones closed in the finally block.
      HashMap<DeviceController, AssignDeviceIntent> licensedAssignments = new HashMap<>();

      // Set only on the RFID path, by the assign-all permission. When set, the per-permission
      // checks below are skipped.
      boolean massAssign = false;
      boolean operatorCanAllocateNewDevices = false;
      try
      {
         // Find user who scanned their RFID tag
         long timeToFindUserMs;
         PssUserOrGroup deviceOperator;
         AuditUser auditableOperator;

         try( PssHibernateThreadContext ctxt = getOuterContext( false ) )
         {
            boolean operatorCanTouchAssign = true;
            boolean operatorCanFindAllocatedDevices = false;
            boolean operatorCanTouchAssignMultipleDevices = false;
            StringBuilder message = new StringBuilder();

            if( touchInitiator == null )
            {
               // -1 marks that no user lookup time was measured, and it is logged as such.
               timeToFindUserMs = -1;
               deviceOperator = ctxt.db.pssUsers.findUserByName( "Default Operator", false );
               if( deviceOperator == null )
               {
                  throw new RfidLogic.ScanEventException( "default operator is missing" );
               }
               else if( !deviceOperator.isEnabled() )
               {
                  throw new RfidLogic.ScanEventException( "default operator is disabled/deleted" );
               }

               // From here on the null-initiator path uses a TestTouchAssignInitiator, so the
               // later getStartTime, notify and wrapping calls have an object to work on.
               touchInitiator = new TestTouchAssignInitiator();

               PssSubject operatorSubject = logic.userAndGroupLogic().getSubject( deviceOperator );
               operatorCanTouchAssign = havePermission( operatorSubject, PssPermission.RECORDER_TOUCH_ASSIGN );
               operatorCanFindAllocatedDevices = havePermission( operatorSubject, PssPermission.RECORDER_TOUCH_ASSIGN_ALLOCATED );
               // Allocating new devices needs both the permission and the VDS connect-to-server
               // setting to be off.
               operatorCanAllocateNewDevices = havePermission( operatorSubject, PssPermission.RECORDER_TOUCH_ASSIGN_ALLOCATE_NEW_DEVICE ) &&
                                               !logic.getSettings().getVdsConnectToServer();
               operatorCanTouchAssignMultipleDevices = havePermission(
                  operatorSubject, PssPermission.RECORDER_TOUCH_ASSIGN_MULTI );
            }
            else
            {
               deviceOperator = getDeviceOperatorFromRfid( rfid );
               // Measured from the initiator's start to just after the RFID user lookup, and
               // reported in the success log.
               timeToFindUserMs = touchInitiator.getStartTime().until( DateUtil.getInstant(), ChronoUnit.MILLIS );

               if( deviceOperator == null )
               {
                  throw new RfidLogic.ScanEventException( touchInitiator, "no user matches this id", rfid );
               }
               else if( deviceOperator.getState() == PssUserOrGroup.PssUserState.DISABLED )
               {
                  throw new RfidLogic.ScanEventException( touchInitiator, "user is disabled", rfid, deviceOperator );
               }
               else
               {
                  // Perform the appropriate Touch Assign based on the Operator.
                  PssSubject operatorSubject = logic.userAndGroupLogic().getSubject( deviceOperator );
                  massAssign = havePermission( operatorSubject, PssPermission.RECORDER_TOUCH_ASSIGN_ALL );

                  if( !massAssign )
                  {
                     operatorCanFindAllocatedDevices = havePermission( operatorSubject,
                                                                       PssPermission.RECORDER_TOUCH_ASSIGN_ALLOCATED );
                     operatorCanAllocateNewDevices =
                        havePermission( operatorSubject,
                                        PssPermission.RECORDER_TOUCH_ASSIGN_ALLOCATE_NEW_DEVICE ) &&
                        !logic.getSettings().getVdsConnectToServer();
                     operatorCanTouchAssignMultipleDevices = havePermission(
                        operatorSubject, PssPermission.RECORDER_TOUCH_ASSIGN_MULTI );
                     // Touch assign counts as granted when either the single or the multi
                     // permission is held.
                     operatorCanTouchAssign = havePermission( operatorSubject,
                                                              PssPermission.RECORDER_TOUCH_ASSIGN ) ||
                                              operatorCanTouchAssignMultipleDevices;
                     if( !havePermission( operatorSubject, PssPermission.RECORDER_OPERATE ) )
                        throw new RfidLogic.ScanEventException( touchInitiator, "user does not have operate device permission",
                                                                rfid, deviceOperator );

                     // Rejected only when all four abilities are missing. Any one of them lets the
                     // scan go on to device selection.
                     if( !operatorCanTouchAssign &&
                         !operatorCanFindAllocatedDevices &&
                         !operatorCanAllocateNewDevices &&
                         !operatorCanTouchAssignMultipleDevices )
                     {
                        throw new RfidLogic.ScanEventException( touchInitiator, "user does not have touch assign permission",
                                                                rfid, deviceOperator );
                     }

                     // Check whether this operator already has a device assigned or allocated.
                     DeviceController assignedDevice = hasDeviceAssigned( deviceOperator );
                     DeviceController allocatedDevice = hasDeviceAllocated( deviceOperator );
                     boolean operatorHasADevice = (assignedDevice != null) || (allocatedDevice != null);
                     // An operator already holding any device may not allocate another. Without
                     // the multi permission they also may not touch assign, and the text naming
                     // their devices is later added to the "no devices available" error. For
                     // example: "D1 is assigned.D2 is allocated."
                     if( operatorHasADevice )
                     {
                        operatorCanAllocateNewDevices = false;
                     }
                     if( !operatorCanTouchAssignMultipleDevices )
                     {
                        if( operatorHasADevice )
                        {
                           operatorCanTouchAssign = false;
                        }
                        if( assignedDevice != null )
                        {
                           message.append( assignedDevice.getDisplayId() ).append( " is assigned." );
                        }
                        if( allocatedDevice != null )
                        {
                           message.append( allocatedDevice.getDisplayId() ).append( " is allocated." );
                        }
                     }
                  }
               }
            }

            try
            {
               List<DeviceController> deviceControllers;
               if( massAssign )
               {
                  // Mass assign takes every device in the initiator's scope. The combined
                  // single-or-multi flag decides whether free devices are included.
                  deviceControllers = touchAssignController.getAllDevicesInScope( touchInitiator,
                                                                                  deviceOperator,
                                                                                  (operatorCanTouchAssign ||
                                                                                   operatorCanTouchAssignMultipleDevices),
                                                                                  operatorCanFindAllocatedDevices );
               }
               else
               {
                  // getNext yields a single controller or none. It is wrapped into a list so the
                  // licence loop below treats both branches the same way.
                  deviceControllers = CollectionUtil.singletonListOrEmpty( touchAssignController.getNext( touchInitiator,
                                                                                                          deviceOperator,
                                                                                                          (operatorCanTouchAssign ||
                                                                                                           operatorCanTouchAssignMultipleDevices),
                                                                                                          operatorCanFindAllocatedDevices,
                                                                                                          operatorCanAllocateNewDevices ) );
               }

               // Checked before any licence is requested, so no licence intent is held when this
               // exception is thrown.
               if( logic.systemHealthCheckLogic().hasSystemError() )
                  throw new RfidLogic.ScanEventException( "System health check revealed an error. Cannot touch assign devices while the error is present." );

               // check / get licences
               for( DeviceController dc: deviceControllers )
               {
                  // A null intent means no licence is available for that device, and the device is
                  // skipped. The scan fails only if no device at all got a licence.
                  AssignDeviceIntent adi = deviceLicenceManager.tryGetLicenceToAssignDevice( dc );
                  if( adi != null )
                  {
                     licensedAssignments.put( dc, adi );
                  }
               }

               if( licensedAssignments.isEmpty() )
               {
                  throw new RfidLogic.ScanEventException( touchInitiator, "no devices available. " + message.toString(), rfid, deviceOperator );
               }

               // The audit user is resolved in the same context before it is committed, and then
               // reused for every assignment below.
               auditableOperator = ctxt.db.auditUsers.findOrCreate( deviceOperator, null );
            }
            finally
            {
               // Commit runs in finally, so the context is committed even when a
               // ScanEventException leaves the block.
               ctxt.commit();
            }
         }

         // for mass assign, wrap the initiator so it covers all licensed devices
         if( massAssign )
         {
            // Wrapped only after licensing, so the mass initiator covers exactly the licensed
            // devices and not every candidate.
            touchInitiator = new MassTouchAssignInitiator( touchInitiator, licensedAssignments.keySet() );
         }
         long totalTimeMs = touchInitiator.getStartTime().until( DateUtil.getInstant(), ChronoUnit.MILLIS );

         // Alright, let's assign this user to a device.
         LOG.info( "touchAssign(%s %s) (%s) success - device %s [%sms, %sms]",
                   touchInitiator.getName(),
                   rfid,
                   deviceOperator,
                   licensedAssignments.keySet().stream()
                                      .map( DeviceController::getDid )
                                      .collect( Collectors.joining( "," ) ),
                   timeToFindUserMs,
                   totalTimeMs );

         // This tells the initiator that the assignment was successful, so it can indicate success to the user.
         touchInitiator.notifyAssignSuccessful();

         for( Map.Entry<DeviceController, AssignDeviceIntent> entry: licensedAssignments.entrySet() )
         {
            DeviceController device = entry.getKey();
            // The allocate flag rechecks the VDS setting at this point. The new state depends on
            // each device's own current state, so devices can end up in different states.
            DeviceAssignmentState newState = device.getAssignmentState().computeTouchAssignedState( (operatorCanAllocateNewDevices &&
                                                                                                     !logic.getSettings().getVdsConnectToServer()),
                                                                                                    massAssign );
            DeviceAssignmentAction assignmentAction = device.getAssignmentState().computeAction( newState );

            doAssignDevice( device,
                            deviceOperator,
                            null,
                            true,
                            null,
                            true,
                            newState,
                            new AuditSession( auditableOperator, clientName ),
                            entry.getValue(),
                            assignmentAction,
                            true );
            // Called after doAssignDevice, so the controller already carries the new assignment
            // when it learns which initiator triggered it.
            device.touchAssignInitiated( touchInitiator );
         }
         // The intents now belong to the assignments made above. Clearing the map stops the
         // finally block from closing them.
         licensedAssignments.clear();
      }
      finally
      {
         // Reached with entries only when something failed before the clear. Every licence intent
         // taken during this call is then closed.
         for( AssignDeviceIntent adi: licensedAssignments.values() )
         {
            adi.close();
         }
      }
   }


   /**
    * Touch assigns a device for use in the Production Mode website results list.
    */
   public void productionMode_touchAssignDevice( DeviceController dc,
                                                 PssUserOrGroup deviceOperator,
                                                 TouchAssignInitiator<DeviceController> initiator,
                                                 AuditSession auditSession )
   {
      // Never allocates and is never a mass assign. A fresh AssignDeviceIntent with a null
      // argument is used, not one obtained from the licence manager.
      DeviceAssignmentState newState = dc.getAssignmentState().computeTouchAssignedState( false, false );
      DeviceAssignmentAction assignmentAction = dc.getAssignmentState().computeAction( newState );

      doAssignDevice( dc,
                      deviceOperator,
                      null,
                      true,
                      null,
                      true,
                      newState,
                      auditSession,
                      new AssignDeviceIntent( null ),
                      assignmentAction,
                      true );
      dc.touchAssignInitiated( initiator );
   }

   public boolean shouldAutoReturn( DeviceController deviceController )
   {
      // True only for Vrec-capable devices on a site with Vrec auto-return enabled.
      return Pss2DeviceCapabilities.isVrec( deviceController.getCapabilities() ) && getSite().isVrecAutoReturn();
   }

   public void maybeAutoAssign( DeviceController deviceController )
   {
      if( Pss2DeviceCapabilities.isVrec( deviceController.getCapabilities() ) &&
          getSite().isVrecAutoAssign() )
      {
         // The site's auto-reassign flag chooses the assignment: true gives a PERMANENT state and
         // action, false gives SINGLE_MANUAL with the SINGLE action.
         autoAssign( deviceController, getSite().getVrecDeviceOperator(), getSite().isVrecAutoReassign() );
      }
   }

   /**
    * Resolution order: the user's default for the family, then the family default, then, if
    * allowed, a "default" profile built by createDefault with the event category name. With the
    * fallback disabled, the result can be null.
    */
   public DeviceProfile selectDefaultProfile( PssUserOrGroup user,
                                              DeviceProfileFamily family,
                                              boolean fallbackToTransientDefault )
   {
      try( PssHibernateThreadContext ctxt = getReadOnlyContext() )
      {
         DeviceProfile defaultProfile = null;

         if( user != null )
            defaultProfile = ctxt.db.deviceProfiles.getDefaultProfileForUser( user, family );

         if( defaultProfile == null )
         {
            defaultProfile = ctxt.db.deviceProfiles.getFamilyDefaultProfile( family );
            if( (defaultProfile == null) && fallbackToTransientDefault )
               defaultProfile = DeviceProfile.createDefault(
                  "default", family, logic.customFieldsLogic().getEventCategory().getName() );
         }

         return defaultProfile;
      }
   }

   /**
    * The user argument is not consulted. Every caller gets the global default Wi-Fi profile.
    */
   public WifiProfile selectDefaultWifiProfile( PssUserOrGroup user )
   {
      return logic.getDefaultWifiProfile();
   }

   public void autoAssign( DeviceController deviceController,
                           String deviceOperatorName,
                           boolean autoReassign )
   {
      // Falls back to the user named "Default Operator" when no name is given or the named user is
      // not found.
      PssUserOrGroup deviceOperator = null;
      AuditUser auditableOperator;

      try( PssHibernateThreadContext ctxt = getReadOnlyContext() )
      {
         if( deviceOperatorName != null )
         {
            deviceOperator = ctxt.db.pssUsers.findUserByName( deviceOperatorName, false );
         }

         if( deviceOperator == null )
         {
            deviceOperator = ctxt.db.pssUsers.findUserByName( "Default Operator", false );
         }

         auditableOperator = ctxt.db.auditUsers.findOrCreate( deviceOperator, null );
      }

      // No licence intent is passed, unlike the touch-assign paths, and default device and Wi-Fi
      // profiles are allowed.
      doAssignDevice( deviceController,
                      deviceOperator,
                      null,
                      true,
                      null,
                      true,
                      autoReassign ? DeviceAssignmentState.PERMANENT : DeviceAssignmentState.SINGLE_MANUAL,
                      new AuditSession( auditableOperator, null ),
                      null,
                      autoReassign ? DeviceAssignmentAction.PERMANENT : DeviceAssignmentAction.SINGLE,
                      true );
   }

   /**
    * Checks for an existing key, then checks again inside a synchronous update batch, so callers
    * racing past the first check do not each create a key. A new key is named "devagent-" plus the
    * DID, saved, linked to the controller and audited before commit.
    */
   public ApiKey getCurrentDeviceApiKey( DeviceController controller )
   {
      ApiKey key = controller.getApiKey();

      if( key == null )
      {
         // create the api key for the device agent
         try( PssHibernateThreadContext ctxt = getContext() )
         {
            Device device = controller.getDevice();
            try( DeviceUpdateBatch du = controller.startSynchronousPersistUpdateBatch() )
            {
               key = controller.getApiKey();
               if( key == null )
               {
                  key = new ApiKey( "devagent-" +
                                    controller.getDid(),
                                    ApiKeyRole.CAMERA_AGENT,
                                    null,
                                    null,
                                    null,
                                    false );
                  ctxt.db.apiKeys.save( key );
                  controller.setApiKey( key );
                  logic.auditLogic().logAudit( AuditEntryBuilder.createWithSystemSession().withAffectedDevice( device ),
                                               AuditTemplateType.API_KEY_ADD_DEVICE_AUTO_CREATED,
                                               key.generateKeyAuditMessage() );
               }
            }
            ctxt.commit();
         }
      }
      else
      {
         // api key on device is lazy-loaded. If it has not been loaded in the current transaction then it is not initialized, so
         // initialize it here
         if( !Hibernate.isInitialized( key ) )
         {
            try( PssHibernateThreadContext ctxt = getReadOnlyContext() )
            {
               ctxt.db.apiKeys.refresh( key );
               Hibernate.initialize( key );
            }
         }
      }

      return key;
   }

   /**
    * Holds the same monitor as the synchronized global-profile methods, so those calls wait on
    * each other.
    */
   public ApiKey getAgentConnectionServerDeviceApiKey()
   {
      synchronized( this )
      {
         if( agentConnectionServerDeviceApiKey == null )
         {
            agentConnectionServerDeviceApiKey = new ApiKey( "devagent-acs",
                                                            ApiKeyRole.CAMERA_AGENT,
                                                            null,
                                                            null,
                                                            null,
                                                            false );
         }
         return agentConnectionServerDeviceApiKey;
      }
   }

   public ApiKey createStreamingServerApiKey()
   {
      try( PssHibernateThreadContext ctxt = getContext() )
      {
         // A local SimpleDateFormat is used because instances of that class are not thread-safe.
         // The pattern puts the time before the day, month and year.
         DateFormat dateFormat = new SimpleDateFormat( "HHmmss-ddMMyyyy" );
         Date date = new Date();
         ApiKey key = new ApiKey( "tvmagent-" +
                                  dateFormat.format( date ),
                                  ApiKeyRole.TVM_AGENT,
                                  null,
                                  null,
                                  null,
                                  false );
         ctxt.db.apiKeys.save( key );
         logic.auditLogic().logAudit( AuditEntryBuilder.createWithSystemSession(),
                                      AuditTemplateType.API_KEY_ADD_TVM_AUTO_CREATED,
                                      key.generateKeyAuditMessage() );
         ctxt.commit();
         return key;
      }
   }

   /**
    * The in-memory ACS key is compared first. A null argument fails that equals check and goes on
    * to the database lookup.
    */
   public ApiKey findApiKeyByKey( String key )
   {
      ApiKey acsKey = getAgentConnectionServerDeviceApiKey();

      if( acsKey.getKey().equals( key ) )
         return acsKey;

      try( PssHibernateThreadContext ctxt = getReadOnlyContext() )
      {
         return ctxt.db.apiKeys.findByKey( key );
      }
   }

   public List<ApiKey> findApiKeyByPrefix( String prefix )
   {
      try( PssHibernateThreadContext ctxt = getReadOnlyContext() )
      {
         return ctxt.db.apiKeys.findByPrefix( prefix );
      }
   }

   /**
    * Fills in defaults, writes audit events and commits, and only then calls
    * controller.assignDevice. The committed audit entries therefore come before the state change.
    * For an ALLOCATE-only action the device profile may stay null.
    */
   private void doAssignDevice( DeviceController controller,
                                PssUserOrGroup operator,
                                DeviceProfile deviceProfile,
                                boolean defaultDeviceProfile,
                                WifiProfile wifiProfile,
                                boolean defaultWifiProfile,
                                DeviceAssignmentState newAssignmentState,
                                AuditSession auditSession,
                                AssignDeviceIntent assignDeviceIntent,
                                DeviceAssignmentAction assignmentAction,
                                boolean enablePairing )
   {
      boolean acquireOperatorPairingMutex = false;

      try( PssHibernateThreadContext ctxt = getContext() )
      {
         // pick the default profile when none was given, unless only allocating
         if( (deviceProfile == null) && (assignmentAction != DeviceAssignmentAction.ALLOCATE) )
         {
            deviceProfile = selectDefaultProfile( operator, controller.getCapabilities().getFamily(), true );
            defaultDeviceProfile = true;
         }

         // A default Wi-Fi profile is chosen only when none was given, defaults are allowed, and
         // the device reports Wi-Fi.
         if( (wifiProfile == null) && defaultWifiProfile && controller.getCapabilities().hasWifi() )
            wifiProfile = selectDefaultWifiProfile( operator );

         Device device = ctxt.db.devices.find( controller.getDid() );
         AuditUser auditableOperator = ctxt.db.auditUsers.findOrCreate( operator, null );

         // ALLOCATE_AND_ASSIGN writes both the allocate event here and the assign event below.
         if( (assignmentAction == DeviceAssignmentAction.ALLOCATE) ||
             (assignmentAction == DeviceAssignmentAction.ALLOCATE_AND_ASSIGN) )
         {
            log( AuditLog.deviceEvent( AuditEntry.EventType.DEVICE_ALLOCATE,
                                       auditSession,
                                       device,
                                       auditableOperator,
                                       "Allocating device",
                                       controller.getAuditLocation() ) );
         }

         if( assignmentAction != DeviceAssignmentAction.ALLOCATE )
         {
            DeviceProfileConfiguration parsedConfiguration = deviceProfile.getParsedConfiguration();
            DeviceController bleMacBlocker = null;

            // The operator pairing mutex is taken only when pairing is enabled, the profile asks
            // for it, the device supports BLE pairing, and no other visible device of this
            // operator already holds it. Its holder is named in the audit text.
            if( enablePairing && parsedConfiguration.requiresOperatorPairingMutex()
                              && controller.getCapabilities().supportBlePairing() )
            {
               bleMacBlocker = findDeviceWithOperatorPairingMutex( operator.getId(), controller );
               acquireOperatorPairingMutex = (bleMacBlocker == null);
            }

            // The audit text is built from the state, profile name, frame rate, resolution,
            // optional Wi-Fi name and pairing outcome. For example: "Assigning Device (PERMANENT);
            // Device profile: Std (30fps @ 1080p); with pairing".
            log( AuditLog.deviceEvent( AuditEntry.EventType.DEVICE_ASSIGN,
                                       auditSession,
                                       device,
                                       auditableOperator,
                                       "Assigning Device (" + newAssignmentState + "); " +
                                       "Device profile: " + deviceProfile.getName() +
                                       " (" +
                                       parsedConfiguration.getFrameRate() +
                                       "fps @ " +
                                       parsedConfiguration.getVideoResolution() +
                                       ")" +
                                       ((wifiProfile == null) ? "" : ("; Wifi profile: " + wifiProfile.getName())) +
                                       (acquireOperatorPairingMutex ? "; with pairing" :
                                        (bleMacBlocker != null) ? "; no pairing (paired with " + bleMacBlocker.getShortId() + ")" : ""),
                                       controller.getAuditLocation() ) );
         }

         ctxt.commit();
      }

      controller.assignDevice( operator,
                               newAssignmentState,
                               deviceProfile,
                               defaultDeviceProfile,
                               acquireOperatorPairingMutex,
                               wifiProfile,
                               defaultWifiProfile,
                               assignDeviceIntent,
                               assignmentAction );
   }

   /**
    * A manual return of an allocated device is audited as a deallocation. Every other return is
    * audited as returned. Both cases then request the return to base.
    */
   public void returnDevice( DeviceController controller, boolean wasReturnedManually, AuditSession auditSession )
   {
      if( wasReturnedManually && controller.isAllocated() )
         logic.auditLogic().logAudit( AuditEntryBuilder.create( auditSession )
                                                       .withSafeAffectedDevice( controller.getDevice() )
                                                       .withLocation( controller.getAuditLocation() ),
                                      AuditTemplateType.DEVICE_DEALLOCATE );
      else
         logic.auditLogic().logAudit( AuditEntryBuilder.create( auditSession )
                                                       .withSafeAffectedDevice( controller.getDevice() )
                                                       .withLocation( controller.getAuditLocation() ),
                                      AuditTemplateType.DEVICE_RETURNED );

      controller.requestReturnToBase( false, true, wasReturnedManually );
   }

   /**
    * Only controllers whose session status is BrokenFileSpace get their downloads retried.
    */
   public void retryBrokenFileSpaceDownloads()
   {
      for( DeviceController deviceController: deviceControllers() )
      {
         DeviceStatus.Session sessionStatus = deviceController.getSessionStatus();

         if( sessionStatus != null && sessionStatus == DeviceStatus.Session.BrokenFileSpace )
            deviceController.retryDownloads( null );
      }
   }


   public void retryDownloads()
   {
      for( DeviceController controller: deviceControllers() )
      {
         controller.retryDownloads( null );
      }
   }


   /**
    * Callback for the scheduled maintenance manager. It flags every controller whose device type
    * requires maintenance.
    */
   private void triggerScheduledDeviceMaintenance()
   {
      getAllDevices().stream()
                     .filter( DeviceController::deviceTypeRequiresMaintenance )
                     .forEach( DeviceController::flagForScheduledMaintenance );
   }

   private PssUserOrGroup getDeviceOperatorFromRfid( String rfid )
   {
      try( PssHibernateThreadContext ctxt = getReadOnlyContext() )
      {
         return ctxt.db.pssUsers.find( null, null, rfid, false, true );
      }
   }

   /**
    * Same copied snapshot as getAllDevices, exposed as an Iterable for the internal loops.
    */
   private Iterable<DeviceController> deviceControllers()
   {
      List<DeviceController> cons;
      synchronized( deviceControllersByDid )
      {
         cons = new ArrayList<>( deviceControllersByDid.values() );
      }
      return cons;
   }

   /**
    * Request the lock on changing the status/configuration of a device.
    *
    * @param did               The device DID that we want to take the lock for
    * @param agentId           Identifier of the agent that holds the lock
    * @param description       A textual description of the why the lock is being acquired
    * @param interruptExisting If true then if the lock is currently held it will be forcibly taken, otherwise
    *                          it is counted as a failure
    */
   public DeviceStatusControlLock requestDeviceStatusControlLock( String did,
                                                                  String agentId,
                                                                  String description,
                                                                  boolean interruptExisting )
   {
      return deviceStatusControlLockManager.requestLock( did, agentId, description, interruptExisting );
   }

   /**
    * Every controller that advertises the deleted key's fingerprint is told about the deletion.
    */
   public void shareableKeyDeleted( Key key )
   {
      for( DeviceController dc: deviceControllers() )
      {
         if( ObjectUtil.areEqual( key.getFingerprint(), dc.getAdvertisedShareableKeyFingerprint() ) )
         {
            dc.shareableKeyDeleted();
         }
      }
   }


   /**
    * Returns null when the device's short ID has no override or an empty one. Otherwise it returns
    * the result of the user lookup by that name.
    */
   public PssUserOrGroup getOperatorOverride( Device device )
   {
      PssUserOrGroup operator = null;
      String override = deviceOperatorOverrides.get( device.getShortId() );
      if( !StringUtil.isEmpty( override ) )
      {
         try( PssHibernateThreadContext ctxt = getReadOnlyContext() )
         {
            operator = ctxt.db.pssUsers.findUserByName( override, true );
         }
      }
      return operator;
   }

   public List<String> getBlacklistedGridDeviceNames()
   {
      return blacklistedGridDevices;
   }

   /**
    * Null when the device has neither a controller nor a stored record, because the lookup does
    * not create one.
    */
   public AuditLocation getAuditLocation( Device device )
   {
      DeviceController controller = findDeviceController( device );
      if( controller != null )
      {
         return controller.getAuditLocation();
      }
      else
      {
         return null;
      }
   }

   /**
    * Expiry is the configured minutes times 60, so for example 15 minutes gives 900 seconds. Key
    * and secret sizes are both 8, older keys are kept, and the audit message is "device".
    */
   public ApiKey createBootstrapApiKey( String serial, Silo silo, AuditSession auditSession )
   {
      return createBootstrapApiKey( serial,
                                    silo,
                                    auditSession,
                                    ApiKeyRole.CAMERA_AGENT,
                                    (getInitSettings().getBootstrapKeyExpiryTimeMins() * 60),
                                    8,
                                    8,
                                    false,
                                    "device" );
   }

   public ApiKey createBootstrapApiKey( String serialOrDid,
                                        Silo silo,
                                        AuditSession auditSession,
                                        ApiKeyRole apiKeyRole,
                                        int expiryTimeSeconds,
                                        Integer keySize,
                                        Integer secretSize,
                                        boolean clearPreviousKeys,
                                        String message )
   {
      // The key name is the prefix plus the current epoch milliseconds, so each call gets a
      // different name under the same prefix.
      long now = DateUtil.getNow().toInstant().toEpochMilli();
      String keyPrefix = getBootstrapPrefix( serialOrDid );
      ApiKey bootstrapKey = new ApiKey( keyPrefix + now, apiKeyRole, null, keySize, secretSize );

      // Zero or a negative number of seconds leaves the key without an expiry. For example, 900
      // gives an expiry of now plus 900000 ms.
      if( expiryTimeSeconds > 0 )
      {
         bootstrapKey.setExpiryTimeStamp( new Date( now + TimeUnit.SECONDS.toMillis( expiryTimeSeconds ) ) );
      }
      bootstrapKey.setSilo( silo );

      // Older keys are found by prefix and deleted before the new key is saved, so the new key
      // cannot be caught by its own prefix match. The list is copied before the read-only context
      // closes.
      if( clearPreviousKeys )
      {
         List<ApiKey> keys;
         try( PssHibernateThreadContext ctxt = getReadOnlyContext() )
         {
            keys = new ArrayList<>( ctxt.db.apiKeys.findByPrefix( keyPrefix ) );
         }

         if( !keys.isEmpty() )
         {
            deleteApiKeys( keys, auditSession, "API key replaced" );
         }
      }

      try( PssHibernateThreadContext ctxt = getContext() )
      {
         ctxt.db.apiKeys.save( bootstrapKey );
         ctxt.commit();
      }

      logic.auditLogic().logAudit( AuditEntryBuilder.create( auditSession ),
                                   AuditTemplateType.API_KEY_ADD_BOOTSTRAP_CREATED,
                                   message,
                                   bootstrapKey.generateKeyAuditMessage() );

      return bootstrapKey;
   }

   /**
    * The trailing dash keeps prefixes apart. For example, "SN1" gives "bootstrap-SN1-", which does
    * not match keys created for "SN12".
    */
   public String getBootstrapPrefix( String serialOrDid )
   {
      return "bootstrap-" + serialOrDid + "-";
   }

   /**
    * The cache returns the same Device for repeated metadata within one import. A DID that is not
    * stored is created from the metadata, as a source when so marked, with its short ID set and
    * marked as elsewhere, all in one synchronous batch.
    */
   public Device doImportDeviceMetadata( DeviceMetadata deviceMetadata, MetadataImportCache importCache )
   {
      if( deviceMetadata == null )
         return null;

      Device device = importCache.deviceMap.get( deviceMetadata );
      if( device == null )
      {
         String did = deviceMetadata.getLongId();
         DeviceController dc = findOrAddDeviceController( did );
         if( !dc.isInDatabase() )
         {
            LOG.info( "Does not exist device with LongId '%s', create it", did );
            try(DeviceUpdateBatch b = dc.startSynchronousPersistUpdateBatch())
            {
               if( deviceMetadata.isSource() )
                  dc.setDeviceAsSource();

               dc.setShortIdInDatabase( deviceMetadata.getShortId() );

               dc.setElsewhere();
            }
         }

         device = dc.getDevice();
         importCache.deviceMap.put( deviceMetadata, device );
      }
      return device;
   }

   public void handleSiteDeviceStateMetadata( List<DeviceStateMetadata> devices,
                                              VdsClientSession session,
                                              MetadataImportCache importCache )
   {
      // Entries without device metadata or with an empty long ID are skipped. Every other entry
      // gets a controller, which is created if needed.
      for( DeviceStateMetadata dsm: devices )
      {
         DeviceMetadata dm = dsm.device;
         if( (dm != null) && !StringUtil.isEmpty( dm.getLongId() ) )
         {
            DeviceController dc = findOrAddDeviceController( dm.getLongId() );
            dc.handleSiteDeviceStateMetadata( dsm, session, importCache );
         }
      }
   }

   public void expireReplicatedEstateInfoForOfflineSites()
   {
      for( DeviceController dc: getAllDevices() )
      {
         dc.expireReplicatedEstateInfoIfSiteOffline();
      }
   }

   public TouchAssignController getTouchAssignController()
   {
      return touchAssignController;
   }

   /**
    * Only visible controllers count. Hidden ones with the same operator are left out.
    */
   public List<DeviceController> findControllersForOperator( long operatorId )
   {
      List<DeviceController> dcs;

      synchronized( deviceControllersByDid )
      {
         dcs = new ArrayList<>();
         for( DeviceController dc: deviceControllersByDid.values() )
         {
            PssUserOrGroup operator = dc.getAssignedOperator();
            if( (operator != null) && (operator.getId() == operatorId) && dc.isVisible() )
            {
               dcs.add( dc );
            }
         }
      }

      return dcs;
   }

   /**
    * An empty or null serial returns an empty list at once. Otherwise hidden controllers are
    * included as well.
    */
   public List<DeviceController> findControllersForSerial( String serialNumber )
   {
      if( StringUtil.isEmpty( serialNumber ) )
      {
         return new ArrayList<>();
      }

      List<DeviceController> dcs;
      synchronized( deviceControllersByDid )
      {
         dcs = new ArrayList<>();
         for( DeviceController dc: deviceControllersByDid.values() )
         {
            if( serialNumber.equals( dc.getSerialNumber() ) )
            {
               dcs.add( dc );
            }
         }
      }

      return dcs;
   }

   /**
    * Check if any devices other than ignoreDevice have the pairing mutex for this operator
    *
    * @param operatorId   user id for operator assigned to device
    * @param ignoreDevice device to be ignored
    * @return Device controller where the operator is currently paired, or null if no other device has the mutex
    */
   public DeviceController findDeviceWithOperatorPairingMutex( long operatorId, DeviceController ignoreDevice )
   {
      // The ignored device is compared by identity. Invisible devices never count as holding the
      // mutex.
      synchronized( deviceControllersByDid )
      {
         for( DeviceController dc: deviceControllersByDid.values() )
         {
            PssUserOrGroup operator = dc.getAssignedOperator();
            if( (operator != null) && (operator.getId() == operatorId) && dc.isVisible() )
            {
               if( (dc != ignoreDevice) && dc.getHasOperatorPairingMutex() )
                  return dc;
            }
         }
      }

      return null;
   }

   /**
    * Waits on the agent executor, then runs the task on the persistence pool. The finally block
    * schedules the next run even after an error, so the interval is measured from the end of each
    * run and the chain keeps going.
    */
   private void startBackgroundProcessingTask( String reason, Runnable task, int frequencySeconds )
   {
      // reschedules itself after each run
      externalAgentExecutor.schedule( reason,
                                      () -> devicePersistenceExecutor.execute( () ->
                                      {
                                         try
                                         {
                                            task.run();
                                         }
                                         catch( Throwable t )
                                         {
                                            LOG.error( t, "Error in background device processing" );
                                         }
                                         finally
                                         {
                                            startBackgroundProcessingTask( reason, task, frequencySeconds );
                                         }
                                      } ),
                                      frequencySeconds,
                                      TimeUnit.SECONDS );
   }

   void cleanupExpiredDeviceAttributes()
   {
      // Geo fixes older than the configured expiry are dropped. For example, an expiry of 600
      // seconds gives a cutoff of now minus 600000 ms.
      long expiryTime = DateUtil.currentTimeMillis() -
                        (getInitSettings().getDeviceGeoLocationExpiryTimeSecs() * 1000);
      // With long field trips enabled, affinity is kept for the maximum shift length. For example,
      // 720 minutes puts the earliest shift start 12 hours back; without it, the cutoff is now.
      Instant earliestShiftStart = getSettings().isShiftLongFieldTrips()
                                   ? DateUtil.getInstant().minus( getSettings().getMaxShiftTimeMinutes(), ChronoUnit.MINUTES )
                                   : DateUtil.getInstant();

      Instant busyStatusExpiry = DateUtil.getInstantMs().minus(
         logic.getInitSettings().getDeviceBusyExpiryTimeSecs(), ChronoUnit.SECONDS );

      for( DeviceController dc: deviceControllers() )
      {
         dc.cleanupExpiredGeoFix( expiryTime );
         dc.checkForExpiredUserAffinity( earliestShiftStart, mostRecentUserAffinity );
         dc.checkBusyMissing( busyStatusExpiry );
      }
   }

   /**
    * Each controller persists its deferred changes only if it has any. This runs at the configured
    * deferred-save interval.
    */
   private void deferredSaveDeviceControllers()
   {
      deviceControllers().forEach( dc -> dc.persistDeferredDeviceChangesIfAny() );
   }

   public synchronized GlobalDeviceProfile getGlobalProfile( DeviceController dc )
   {
      return getGlobalProfile( dc.getCapabilities().getFamily() );
   }

   /**
    * VB and the VB_400/V500/V200 group each share one cached profile built from current settings.
    * Any other family gets a fresh profile with no restart time and both flags false, and it is
    * never cached.
    */
   public synchronized GlobalDeviceProfile getGlobalProfile( DeviceProfileFamily family )
   {
      switch( family )
      {
      case VB:
         if( pss2GlobalProfile == null )
         {
            pss2GlobalProfile = new GlobalDeviceProfile( null,
                                                         getSettings().getPartialCharge(),
                                                         getSettings().getShutdownWhenCharged() );
         }
         return pss2GlobalProfile;

      case VB_400:
      case V500:
      case V200:
         if( pssxGlobalProfile == null )
         {
            Settings s = getSettings().get();
            // The connection-loss restart time is applied only when devices are expected to have
            // connectivity while on the charger. Otherwise it is null.
            pssxGlobalProfile = new GlobalDeviceProfile( s.isDeviceExpectConnectivityOnCharger()
                                                         ? s.getDeviceConnectionLossRestartTime()
                                                         : null,
                                                         s.getPartialChargeBattery(),
                                                         s.isShutdownWhenCharged() );
         }
         return pssxGlobalProfile;

      default:
         return new GlobalDeviceProfile( null, false, false );
      }
   }

   /**
    * The next getGlobalProfile call rebuilds each profile from the settings current at that
    * moment.
    */
   public synchronized void clearCachedGlobalProfiles()
   {
      pss2GlobalProfile = null;
      pssxGlobalProfile = null;
   }

   /**
    * Uses the device's profile family, so devices in the same family share one hash.
    */
   public Integer getGlobalProfileHash( DeviceController dc )
   {
      return getGlobalProfile( dc ).hash;
   }

   public Integer getGlobalProfileHash( DeviceProfileFamily family )
   {
      GlobalDeviceProfile gdp = getGlobalProfile( family );
      return (gdp == null) ? null : gdp.hash;
   }

   public void clearAllAffinity()
   {
      for( DeviceController dc: logic.deviceLogic().getAllDevices() )
         dc.clearUserAffinity( "clearing all affinity in system" );
   }

   public List<DeviceController> getDevicesWithAffinityToUser( long userId )
   {
      return getAllDevices().stream()
                            .filter( dc -> (dc.getUserAffinity() != null) &&
                                           (dc.getUserAffinity().getId() == userId) )
                            .collect( Collectors.toList() );
   }

   /**
    * Records the most recent affinity time stamp for a user
    */
   public void updatedAffinity( long userId, Instant time )
   {
      LOG.info( "updating affinity %s %s", userId, time );
      mostRecentUserAffinity.put( userId, time );
   }

   public TouchAssignChargeCriteria getGlobalTouchAssignChargeCriteria()
   {
      return touchAssignChargeCriteria;
   }

   /**
    * Charge criteria are recomputed only when flagged. When they change, every controller is
    * notified on the persistence pool. Any changed profile list makes each controller recheck its
    * assigned profiles, and a security update re-signals the status of connected controllers.
    */
   private void onConfigChanged( ConfigChangeInfo cci )
   {
      if( cci.globalTouchAssignSettingsChanged )
      {
         TouchAssignChargeCriteria newTouchAssignChargeCriteria = computeTouchAssignChargeCriteria();
         if( !newTouchAssignChargeCriteria.equals( touchAssignChargeCriteria ) )
         {
            touchAssignChargeCriteria = newTouchAssignChargeCriteria;
            devicePersistenceExecutor.execute(
               () -> getAllDevices().forEach( dc -> dc.getChargeStatus().chargeCriteriaChanged() ) );
         }
      }

      if( (cci.updatedDeviceProfiles != null) ||
          (cci.updatedVehicleNetworkProfiles != null) ||
          (cci.updatedWifiProfiles != null) )
      {
         deviceControllers()
            .forEach( dc -> dc.checkForAssignedProfileChanges( cci ) );
      }

      if( (cci.vmaSecurityUpdated) )
      {
         getAllDevices().stream()
                        .filter( DeviceController::isConnected )
                        .forEach( DeviceController::deviceStatusChanged );
      }
   }

   /**
    * Local basestations are ignored. For a remote one, each device located there, by current
    * location or else last known location, has its basestation display name updated in memory.
    */
   private void onBasestationChanged( BasestationController basestationController )
   {
      Basestation updatedBasestation = basestationController.getBasestation();

      if( updatedBasestation.isLocal() )
         return;

      for( DeviceController deviceController: deviceControllers() )
      {
         AuditLocation location = deviceController.getCurrentDeviceLocation();
         if( location == null )
            location = deviceController.getLastKnownDeviceLocation();

         if( (location != null) && location.getBasestation().getId().equals( updatedBasestation.getId() ) )
         {
            location.getBasestation().setDisplayName( updatedBasestation.getDisplayName() );
         }
      }
   }

   private TouchAssignChargeCriteria computeTouchAssignChargeCriteria()
   {
      Settings s = getSettings().get();
      return new TouchAssignChargeCriteria( s.isTouchAssignFullBatteryRequired(),
                                            s.getTouchAssignMinChargeTimeMinutes() );
   }

   /**
    * Create a new M500 device.
    */
   public DeviceController initialiseM500( String deviceName,
                                           String serialNumber,
                                           DeviceProfile deviceProfile,
                                           VehicleNetworkProfile vehicleNetworkProfile,
                                           PssUserOrGroup operator,
                                           PssUserOrGroup defaultOwner,
                                           AuditSession auditSession )
      throws DeviceLicenceException
   {
      // mark the new vehicle as disconnected until the agent connects
      DeviceController device = addVehicle( serialNumber, deviceName, AuditDeviceType.M500 );
      device.getStatus().setDisconnectedStatus( DeviceStatus.Disconnected.New );

      // Hardware info and the vehicle assignment, audited as VEHICLE_CREATE, are written together
      // in one synchronous batch.
      try( DeviceUpdateBatch batch = device.startSynchronousPersistUpdateBatch() )
      {
         device.setHardwareInfo( "WG-FourK360", AgentDeviceType.m500, null, null, null, null, null, null );
         device.setVehicleAssignment( deviceProfile,
                                      vehicleNetworkProfile,
                                      operator,
                                      defaultOwner,
                                      AuditEntry.EventType.VEHICLE_CREATE,
                                      auditSession,
                                      null );
      }

      return device;
   }

   /**
    * Create a new M500E device.
    */
   public DeviceController initialiseM500E( String deviceName,
                                            String serialNumber,
                                            DeviceProfile deviceProfile,
                                            VehicleNetworkProfile vehicleNetworkProfile,
                                            PssUserOrGroup operator,
                                            PssUserOrGroup defaultOwner,
                                            AuditSession auditSession )
      throws DeviceLicenceException
   {
      // mark the new vehicle as disconnected until the agent connects
      DeviceController device = addVehicle( serialNumber, deviceName, AuditDeviceType.M500E );
      device.getStatus().setDisconnectedStatus( DeviceStatus.Disconnected.New );

      try( DeviceUpdateBatch batch = device.startSynchronousPersistUpdateBatch() )
      {
         device.setHardwareInfo( "WG-M200", AgentDeviceType.m500e, null, null, null, null, null, null );
         device.setVehicleAssignment( deviceProfile,
                                      vehicleNetworkProfile,
                                      operator,
                                      defaultOwner,
                                      AuditEntry.EventType.VEHICLE_CREATE,
                                      auditSession,
                                      null );
      }

      return device;
   }

   /**
    * An unknown key string does nothing. A found key goes through deleteApiKeys with the default
    * audit message.
    */
   public void deleteApiKey( String key, AuditSession auditSession )
   {
      ApiKey apiKey;
      try( var ctxt = logic.getReadOnlyContext() )
      {
         apiKey = ctxt.db.apiKeys.findByKey( key );
      }

      if( apiKey != null )
      {
         deleteApiKeys( List.of( apiKey ), auditSession, null );
      }
   }

   /**
    * Each deleted key is audited, using "Removed API key" when no message is given. The
    * config-change event carries a copy of the list and is fired only once the commit succeeds.
    */
   public void deleteApiKeys( List<ApiKey> keys, AuditSession auditSession, String message )
   {
      if( !keys.isEmpty() )
      {
         try( var ctxt = logic.getContext() )
         {
            ctxt.db.apiKeys.delete( keys,
                                    key ->
                                       logic.log( AuditLog.apiKeyEvent( AuditEntry.EventType.API_KEY_DELETE,
                                                                        auditSession,
                                                                        (message != null) ? message :
                                                                        "Removed API key",
                                                                        key ) ) );
            ConfigChangeInfo changes = new ConfigChangeInfo();
            changes.apiKeyDeleted = true;
            changes.deletedApiKeys = new ArrayList<>( keys );
            ctxt.onCommit( () -> getLogic().fireConfigurationChanged( changes ) );
            ctxt.commit();
         }
      }
   }

   /**
    * Names of the selectable device and vehicle network profiles, returned together by
    * getVehicleProfileOptions.
    */
   public static class VehicleProfileOptions
   {
      public List<DeviceProfileNameAdto> deviceProfiles;
      public List<VehicleNetworkProfileNameAdto> vehicleNetworkProfiles;
   }

   /**
    * Device profiles are limited to the capabilities' family, while every vehicle network profile
    * is listed. Both lists are unmodifiable.
    */
   public VehicleProfileOptions getVehicleProfileOptions( DeviceCapabilities capabilities )
   {
      VehicleProfileOptions options = new VehicleProfileOptions();
      try( PssHibernateThreadContext ctxt = logic.getReadOnlyContext() )
      {
         options.deviceProfiles = ctxt.db.deviceProfiles
            .getProfilesByFamily( capabilities.getFamily() ).stream()
            .map( DeviceProfileNameAdto::new )
            .collect( Collectors.toUnmodifiableList() );
         options.vehicleNetworkProfiles = ctxt.db.vehicleNetworkProfiles.getProfiles().stream()
                                                                        .map( VehicleNetworkProfileNameAdto::new )
                                                                        .collect( Collectors.toUnmodifiableList() );
      }
      return options;
   }

   /**
    * Find a vehicle DeviceController whose serial number matches, or failing that one with the same short name and
    * no serial number. A match is given the serial number, made visible and returns its DID.
    * <p>
    * If there is no match and unknown vehicles are allowed, a new vehicle is registered and its ID returned.
    * Otherwise null is returned.
    */
   public String reconcileVehicleToDid( String serialNumber, String vehicleName )
   {
      DeviceController match = null;
      // find if we have vehicle with same serial, or one with the same vehicleName and empty serial
      for( DeviceController dc: getAllVehicles() )
      {
         if( dc.isForgotten() )
         {
            continue;
         }

         String dcSerial = dc.getSerialNumber();
         if( StringUtil.areEqual( dcSerial, serialNumber ) )
         {
            match = dc;
            break;
         }

         if( StringUtil.areEqual( dc.getShortId(), vehicleName ) && StringUtil.isEmpty( dcSerial ) )
         {
            match = dc;
         }
      }

      // The match takes the incoming serial and is made visible. A stored record is forced only if
      // it does not exist yet.
      if( match != null )
      {
         match.setSerialNumber( serialNumber );
         match.makeVisible();

         if( !match.isInDatabase() )
         {
            match.forceDbDeviceRecordCreation();
         }

         return match.getDid();
      }

      // New vehicles are created only when unknown vehicles are allowed and the configured
      // operator group exists and may operate vehicles. A licence shortage returns null instead of
      // failing.
      if( getInitSettings().getAllowUnknownVehicles() )
      {
         try
         {
            String defaultOperatorName = getInitSettings().getUnknownVehicleOperator();
            PssUserOrGroup defaultOperator = logic.userAndGroupLogic().findPssGroup( defaultOperatorName, false );

            if( defaultOperator == null )
            {
               LOG.error(
                  "Unable to create record for new connecting M500 %s [%s], operator group \"%s\" does not exist",
                  vehicleName,
                  serialNumber,
                  defaultOperatorName );
               return null;
            }

            PssSubject operatorSubject = logic.userAndGroupLogic().getSubject( defaultOperator );
            if( !logic.roleLogic().havePermission( operatorSubject, PssPermission.VEHICLE_OPERATE ) )
            {
               LOG.error(
                  "Unable to create record for new connecting M500 %s [%s], operator group \"%s\" does not have permission to operate vehicles",
                  vehicleName,
                  serialNumber,
                  defaultOperatorName );
               return null;
            }

            LOG.info( "Creating record for discovered M500 not seen in database: %s [%s]",
                      vehicleName,
                      serialNumber );

            DeviceController dc = initialiseUnknownVehicle( serialNumber, vehicleName, defaultOperator );
            dc.forceDbDeviceRecordCreation();
            return dc.getDid();
         }
         catch( DeviceLicenceException e )
         {
            LOG.warn( "Not enough licenses to add connecting M500, ignoring connection" );
            return null;
         }
      }

      LOG.warn( "Ignoring connection from unknown M500: %s [%s]", vehicleName, serialNumber );
      return null;
   }

   /**
    * The default M500 profile is looked up without the transient fallback, so it may be null. The
    * site's default vehicle network profile is used, and the vehicle is created under the SYSTEM
    * session.
    */
   private DeviceController initialiseUnknownVehicle( String serialNumber, String vehicleName, PssUserOrGroup defaultOperator )
      throws DeviceLicenceException
   {
      DeviceProfile defaultDeviceProfile =
         logic.deviceLogic().selectDefaultProfile( null, DeviceProfileFamily.M500, false );

      VehicleNetworkProfile defaultVehicleNetworkProfile = logic.getDefaultVehicleNetworkProfile();

      return initialiseM500( vehicleName,
                             serialNumber,
                             defaultDeviceProfile,
                             defaultVehicleNetworkProfile,
                             defaultOperator,
                             null,
                             AuditSession.SYSTEM );
   }

   /**
    * Every ID given must resolve, or the problem is logged and null returned. Vehicles also need a
    * network profile and may name a default owner, while other devices may name a Wi-Fi profile.
    */
   public DeviceAssignmentInfo populateAssignmentInfo( boolean vehicle,
                                                       long assignedOperatorId,
                                                       long deviceProfileId,
                                                       Long defaultOwnerId,
                                                       Long wifiProfileId,
                                                       Long vehicleNetworkProfileId )
   {
      try( PssHibernateThreadContext ctxt = logic.getReadOnlyContext() )
      {
         PssUserOrGroup assignedOperator = ctxt.db.pssUsersAndGroups.getById( assignedOperatorId, false );
         if( assignedOperator == null )
         {
            LOG.error( "Assigned operator ID %s not recognised, could not populate assignment info", assignedOperatorId );
            return null;
         }

         DeviceProfile deviceProfile = ctxt.db.deviceProfiles.get( deviceProfileId );
         if( deviceProfile == null )
         {
            LOG.error( "Device Profile ID %s not recognised, could not populate assignment info", deviceProfileId );
            return null;
         }

         if( vehicle )
         {
            VehicleNetworkProfile vehicleNetworkProfile = ctxt.db.vehicleNetworkProfiles.get( vehicleNetworkProfileId );

            if( vehicleNetworkProfile == null )
            {
               LOG.error( "Vehicle Network Profile ID %s not recognised, could not populate assignment info",
                          vehicleNetworkProfileId );
               return null;
            }

            PssUserOrGroup defaultOwner = null;
            if( defaultOwnerId != null )
            {
               defaultOwner = ctxt.db.pssUsersAndGroups.getById( defaultOwnerId, false );

               if( defaultOwner == null )
               {
                  LOG.error( "Default Owner ID %s not recognised, could not populate assignment info", defaultOwnerId );
                  return null;
               }
            }

            return DeviceAssignmentInfo.forVehicle( assignedOperator,
                                                    defaultOwner,
                                                    deviceProfile,
                                                    vehicleNetworkProfile );
         }
         else
         {
            WifiProfile wifiProfile = null;
            if( wifiProfileId != null )
            {
               wifiProfile = ctxt.db.wifiProfiles.get( wifiProfileId );
               if( wifiProfile == null )
               {
                  LOG.error( "Wifi Profile ID %s not recognised, could not populate assignment info", wifiProfileId );
                  return null;
               }
            }

            return DeviceAssignmentInfo.forBwc( assignedOperator,
                                                deviceProfile,
                                                wifiProfile );
         }
      }
   }

   /**
    * Values already on the device are reused when their UUID or name matches, which avoids a
    * lookup. A value that cannot be resolved is logged at info level and stays null in the result.
    */
   public DeviceAssignmentInfo resolveVehicleConfigMetadata( Device device, VehicleConfigMetadata config )
   {
      try( var ctxt = logic.getReadOnlyContext() )
      {
         PssUserOrGroup assignedOperator = resolveUserOrGroup( device, "assigned operator",
                                                               device.getAssignedOperator(),
                                                               config.operator );

         PssUserOrGroup defaultOwner = resolveUserOrGroup( device, "default owner",
                                                           device.getAssignedDefaultOwner(),
                                                           config.defaultOwner );

         DeviceProfile deviceProfile = null;
         if( config.profile != null )
         {
            if( (device.getAssignedDeviceProfile() != null) &&
                device.getAssignedDeviceProfile().getUuid().equals( config.profile ) )
            {
               deviceProfile = device.getAssignedDeviceProfile();
            }
            else
            {
               deviceProfile = ctxt.db.deviceProfiles.findByUuid( config.profile );
               if( deviceProfile == null )
               {
                  LOG.info( "Could not find device profile %s configured for device %s",
                            config.profile,
                            device );
               }
            }
         }

         VehicleNetworkProfile vnp = null;
         if( config.vnProfile != null )
         {
            if( (device.getAssignedVehicleNetworkProfile() != null) &&
                device.getAssignedVehicleNetworkProfile().getUuid().equals( config.vnProfile ) )
            {
               vnp = device.getAssignedVehicleNetworkProfile();
            }
            else
            {
               vnp = ctxt.db.vehicleNetworkProfiles.findByUuid( config.vnProfile );
               if( vnp == null )
               {
                  LOG.info( "Could not find vn profile %s configured for device %s",
                            config.vnProfile,
                            device );
               }
            }
         }

         return DeviceAssignmentInfo.forVehicle( assignedOperator,
                                                 defaultOwner,
                                                 deviceProfile,
                                                 vnp );
      }
   }

   /**
    * Returns null for an empty name. A case-insensitive match with the existing user is returned
    * as is. Otherwise it returns the result of a name lookup, logging when nothing is found.
    */
   private PssUserOrGroup resolveUserOrGroup( Device device, String reason, PssUserOrGroup existing, String username )
   {
      if( StringUtil.isEmpty( username ) )
      {
         return null;
      }

      String lowerName = PssUserOrGroup.getLowerUserName( username );

      if( (existing != null) && lowerName.equals( PssUserOrGroup.getLowerUserName( existing ) ) )
      {
         return existing;
      }

      try( PssHibernateThreadContext ctxt = logic.getReadOnlyContext() )
      {
         PssUserOrGroup user = ctxt.db.pssUsersAndGroups.findByName( username, null, true );

         if( user == null )
         {
            LOG.info( "Could not find %s %s configured for device %s",
                      reason,
                      username,
                      device );
         }

         return user;
      }
   }

   /**
    * When a replicated vehicle has been updated, check that it does not clash with another vehicle.
    */
   public boolean tryResolveSerialNumberClashesForReplicatedVehicle( DeviceController replicatedDc, DeviceStateMetadata dsm )
   {
      // Each other non-forgotten vehicle with the same serial is checked in turn. The first one
      // with a better claim stops the loop and returns false; serials already cleared stay
      // cleared. Otherwise each clashing vehicle's serial is set to "".
      for( DeviceController dc: this.getAllVehicles() )
      {
         if( StringUtil.areEqual( dsm.vehicleConfig.serial, dc.getSerialNumber() ) &&
             (dc != replicatedDc) &&
             !dc.getDevice().getDeleted().isForgotten() )
         {
            if( doesClashingVehicleHaveBetterClaimToSerialNumber( dc.getDevice(), dsm ) )
            {
               // The other vehicle has a better claim, so don't claim the serial number
               return false;
            }

            LOG.info( "Clearing serial number for %s (%s), since %s config is more recent",
                      dc.getDid(),
                      dsm.serialNumber,
                      replicatedDc.getDid() );

            dc.setSerialNumber( "" );
         }
      }

      return true;
   }

   /**
    * Given a clashing vehicle, compare the config change times and deduce if it's more likely that the other vehicle
    * should own this serial number
    */
   private boolean doesClashingVehicleHaveBetterClaimToSerialNumber( Device clashingVehicle, DeviceStateMetadata dsm )
   {
      assert dsm.vehicleConfig != null;
      // check vehicle is connected
      if( clashingVehicle.getConnectedState().isLocallyConnected() ) { return true; }

      // if the replicated config has no change time, reject the change
      if( dsm.vehicleConfig.changeTime == null ) { return true; }

      // if clashing device has no change time, accept this one
      if( clashingVehicle.getVehicleConfigChangedTime() == null ) { return false; }

      // Compare config change times (tie break on last seen time)
      int c = clashingVehicle.getVehicleConfigChangedTime().compareTo( dsm.vehicleConfig.changeTime );
      if( c != 0 ) { return c > 0; }

      // If vehicleInfo's device is connected and config change times match
      if( dsm.connected ) { return false; }

      // If we have no last seen, clear serial
      if( clashingVehicle.getLastSeenTime() == null ) { return false; }

      // If we have last seen, but vehicleInfo's device doesn't, clear serial
      if( dsm.lastSeen == null ) { return true; }

      // Clear serial of vehicle who wasn't seen first
      c = DateUtil.compare( clashingVehicle.getLastSeenTime(), dsm.lastSeen );
      return c >= 0;
   }

   /**
    * For example, vehicles with sequence numbers 7 and 3 give a seed of 27, and no vehicles at all
    * gives 1.
    */
   private void initVehicleConfigSeqNoGenerator()
   {
      // Start the generator above the highest sequence number of the known vehicles
      vehicleConfigSeqNoGenerator.set(
         getAllVehicles().stream().mapToInt( v -> v.getVehicleConfigChangeSequenceNumber() + 20 ).max().orElse( 1 ) );
   }

   /**
    * Returns the current value, then advances it. A seed of 27 hands out 27, then 28, and so on,
    * and concurrent callers never get the same value.
    */
   public int assignNextVehicleConfigChangeSeqNo()
   {
      return vehicleConfigSeqNoGenerator.getAndIncrement();
   }


   /**
    * Needs between 1 and 10 IDs and a public boundary URI. IDs that are not visible M500E vehicles
    * are dropped, and the call fails only if none remain. All remaining vehicles must share
    * exactly one assigned device profile.
    */
   public String generateM500EConfigurationQRCode( List<String> deviceIds, AuditSession auditSession )
      throws M500EConfigGenerationException
   {
      if( deviceIds.isEmpty() )
      {
         LOG.error( "Empty device list given" );
         throw new M500EConfigGenerationException( M500EConfigGenerationException.M500EConfigGenerationExceptionReason.NO_DEVICE_ID );
      }

      if( deviceIds.size() > 10 )
      {
         LOG.error( "Too many devices given" );
         throw new M500EConfigGenerationException( M500EConfigGenerationException.M500EConfigGenerationExceptionReason.TOO_MANY_DEVICES );
      }

      M500EBootstrapConfig configData = new M500EBootstrapConfig();

      configData.agencyId = getSettings().getAgencyId();

      URI boundaryServicePublicUri = BoundaryService.getPublicUri(
         logic.getSettings().get().getWebServerConfig() );
      if( boundaryServicePublicUri == null )
      {
         LOG.error( "No public boundary service address defined" );
         throw new M500EConfigGenerationException( M500EConfigGenerationException.M500EConfigGenerationExceptionReason.NO_BOUNDARY_SERVICE_URL );
      }
      configData.backendServerDomainName = boundaryServicePublicUri.getHost();
      // URI.getPort gives -1 when the URI has no explicit port, and that value is written as the
      // string "-1".
      configData.backendServerPort = String.valueOf( boundaryServicePublicUri.getPort() );

      List<DeviceController> deviceControllers = getAllVehicles().stream()
                                                                 .filter( dc -> deviceIds.contains( dc.getDid() ) )
                                                                 .filter( dc -> dc.isVisible() &&
                                                                                dc.getAuditDeviceType() ==
                                                                                AuditDeviceType.M500E )
                                                                 .toList();

      if( deviceControllers.isEmpty() )
      {
         LOG.error( "No devices found for the given deviceId list" );
         throw new M500EConfigGenerationException( M500EConfigGenerationException.M500EConfigGenerationExceptionReason.INVALID_DEVICE_ID );
      }

      int assignedDeviceProfilesSize = deviceControllers.stream()
                                                        .map( DeviceController::getAssignedDeviceProfile )
                                                        .collect( Collectors.toSet() )
                                                        .size();
      if( assignedDeviceProfilesSize != 1 )
      {
         LOG.error( "Multiple device profiles assigned to the devices" );
         throw new M500EConfigGenerationException( M500EConfigGenerationException.M500EConfigGenerationExceptionReason.MULTIPLE_DEVICE_PROFILES );
      }

      configData.deviceIdList = deviceControllers.stream().map( DeviceController::getShortId ).toList();

      // The DNS server is read from the first vehicle's profile, which the earlier check makes the
      // same as every other vehicle's profile.
      configData.dnsServer1 = deviceControllers.get( 0 ).getAssignedDeviceProfile().getParsedConfiguration().m500e.dnsServer;

      // The audit entry lists the short IDs, joined with commas, that go into the payload.
      logic.auditLogic().logAudit( AuditEntryBuilder.create( auditSession ),
                                   AuditTemplateType.VEHICLE_CONFIG_QR_CODE_GENERATED,
                                   String.join( ",", configData.deviceIdList ) );

      Gson gson = MetadataGsonBuilder.createSimpleGsonWithUppercase();
      return gson.toJson( configData );
   }

   /**
    * Payload serialised to JSON by generateM500EConfigurationQRCode.
    */
   private static class M500EBootstrapConfig
   {
      public UUID agencyId;
      public String backendServerDomainName;
      public String backendServerPort;
      public String dnsServer1;
      public List<String> deviceIdList;
   }

}
