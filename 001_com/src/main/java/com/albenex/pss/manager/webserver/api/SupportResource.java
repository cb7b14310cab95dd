package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.importer.RecoveryImportProcessor;
import com.albenex.pss.importer.RecoveryImportProcessor.CreateRecoveryAdto;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.device.BluetoothPairingDbLogic;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.DeviceController.DeviceRestartReason;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController.Mode;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerLogic;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerStatusUpdate;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.logic.grid.QuickGridLogic;
import com.albenex.pss.manager.logic.rfid.RfidLogic.ScanEventException;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntry.EventType;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Configuration;
import com.albenex.pss.manager.model.CvmReplicationConfiguration;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceDeleted;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.DeviceStatus.Disconnected;
import com.albenex.pss.manager.model.GeoFix;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.UserPairingType;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoBookmarkConfig;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.rfid.device.TouchAssignInitiator;
import com.albenex.pss.manager.webserver.OpenApiGroup;
import com.albenex.pss.manager.webserver.api.PssOpenApiResource.PssScanner;
import com.albenex.pss.manager.webserver.api.dto.GpsDevGeneratorAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.mediaserver.PlayQualityCodecMapping;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.common.base.MoreObjects;
import com.google.gson.JsonParser;

import io.swagger.v3.core.util.Yaml;
import io.swagger.v3.jaxrs2.integration.JaxrsOpenApiContextBuilder;
import io.swagger.v3.oas.integration.OpenApiConfigurationException;
import io.swagger.v3.oas.integration.OpenApiContextLocator;
import io.swagger.v3.oas.integration.SwaggerConfiguration;
import io.swagger.v3.oas.integration.api.OpenApiContext;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.output.StringBuilderWriter;
import org.springframework.stereotype.Controller;

/**
 * The support API.
 */
@Controller
@PssPermissionRequired(PssPermission.DOWNLOAD_SYSTEM_LOG)
@Path("/support")
public class SupportResource extends PssRootResource
{
	private static final Log LOG = Log.makeLog();
	
	/**
	 * Triggers the task to delete old data.
	 * It can be called by the dev page to manually free up space.
	 */
	@POST
	@PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
	@Path("/applyDeletionPolicy")
	public void applyDeletionPolicy()
	{
		try
		{
			getLogic().purgeDeletionThread();
		}
		catch (InterruptedException e)
		{
			throw new WebApplicationException(Response.serverError().entity("Deletion interrupted").build());
		}
	}
	
	/** Generic confirmation body for dev page requests. */
	public static class ConfirmAdto
	{
		public String confirm;
		
		public boolean isConfirmed()
		{
			// e.g., "yes", "yessir"
			return ((confirm != null) && (confirm.toLowerCase().startsWith("y")));
		}
	}
	
	/** Confirm body for cancel-all-downloads. */
	public static class CancelDownloadsConfirmAdto extends ConfirmAdto
	{
		public boolean mediaOnly;
	}
	
	/** Cancel all (media) downloads. */
	@POST
	@PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
	@Path("/cancelAllDownloads")
	public void cancelAllDownloads(CancelDownloadsConfirmAdto data)
	{
		if ((data == null) || (!data.isConfirmed()))
		{
			throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("Must confirm with 'yes'").build());
		}
		LOG.info("Cancelling ALL downloads requested by user %s", getAuditSession());
		int count = 0;
		for (DownloadImpl download : getLogic().getDownloadManager().getDownloads())
		{
			// Ignore non-media downloads if we should cancel media only
			if ((data.mediaOnly) && (!download.isMedia()))
			{
				continue;
			}
			
			// Ignore downloads that are already in a terminal state
			if (download.getState().isTerminal())
			{
				continue;
			}

			download.getDeviceController().cancelDownload(download, getAuditSession());
			count++;
		}
		LOG.info("Cancelled %s downloads", count);
	}

	/** Delete old dock controllers that are disconnected & in open mode. */
	@POST
	@PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
	@Path("/deleteOldDockControllers")
	public void deleteOldDockControllers(ConfirmAdto data)
	{
		if ((data == null) || (!data.isConfirmed()))
		{
			throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("Must confirm with 'yes'").build());
		}

		LOG.info("Deleting all open & disconnected dock controllers requested by user %s", getAuditSession());
		
		int count = 0;
		
		// Collect the list first rather than deleting while iterating the live collection.
		List<DockControllerController> dockControllers = getLogic().dockControllerLogic().getAllDockControllers()
			.stream()
			.filter(dc -> (!dc.isConnected()) && (dc.getMode() == Mode.OPEN))
			.toList();
		
		for (DockControllerController dc : dockControllers)
		{
			getLogic().dockControllerLogic().delete(dc, getAuditSession());
			count++;
		}
		
		LOG.info("Deleted %s dock controllers", count);
	}

	/** Create fake dock controllers for testing. */
	public static class CreateFakeDockControllersAdto
	{
		public String startDid;
		public int count;
		public String prefix;
		public String hwRev;
	}
	
	@POST
	@Path("/createFakeDockControllers")
	@PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
	public void createFakeDockControllers(CreateFakeDockControllersAdto data)
	{
		if (data.startDid != null)
		{
			data.startDid = StringUtil.trimToNull(data.startDid.replace(":", ""));
		}
		
		// startDid is checked after colons are removed, so both "aabbcc" and "aa:bb:cc" are
		// accepted. count is limited to 1 through 1000.
		if ((data.startDid == null) || (data.startDid.length() != 6) || (data.count < 1) || (data.count > 1000))
		{
			throw badRequest("Bad parameters");
		}
		
		int startId;
		try
		{
			// Six hex digits always fit in an int, at most 0xffffff, so only characters that are
			// not hex can fail here.
			startId = Integer.parseInt(data.startDid, 16);
		}
		catch (NumberFormatException nx)
		{
			throw badRequest("startDid must be 6-digit hex number.");
		}

		data.prefix = StringUtil.trimToNull(data.prefix);
		
		LOG.info("createFakeDockControllers: creating %s DCs starting at serial number %s", data.count, data.startDid);

		DockControllerLogic dcLogic = getLogic().dockControllerLogic();
		
		for (int i = 0; i < data.count; i++)
		{
			// toHexString drops leading zeros, so serials are padded back to 6 digits. For
			// example, 0x0000ab becomes "0000ab".
			String serial = Integer.toHexString(startId);
			while (serial.length() < 6)
			{
				serial = "0" + serial;
			}
			
			// The serial becomes the last three octets of the did. For example, "0a1b2c" gives
			// 00:c0:d4:0a:1b:2c.
			String did = "00:c0:d4:" + serial.substring(0, 2) + ":" + serial.substring(2, 4) + ":" + serial.substring(4, 6);
			// With prefix "X" the short id is "X-0a1b2c". A blank prefix was trimmed to null, so
			// no dash is added.
			String shortId = (data.prefix == null ? "" : (data.prefix + "-")) + serial;
			
			LOG.info("createFakeDockControllers: creating %s / '%s'", did, shortId);
			
			DockControllerStatusUpdate update = new DockControllerStatusUpdate(did);
			update.serial = serial;
			update.shortId = shortId;
			update.connected = false;
			update.mode = Mode.OPEN;
			update.hwRev = data.hwRev;
			update.deleted = DeviceDeleted.VISIBLE;
			// Each controller is created disconnected and in open mode, which is exactly what
			// deleteOldDockControllers removes.
			dcLogic.findOrAddDockController(update, "dev-tool");
			// Counting up can go past ffffff, giving a 7-digit serial. Only its first 6 digits are
			// used in the did, so dids can repeat.
			startId++;
		}
	}
	
	/** The parameters to overriding the codec. */
	public static class CodecSettingsAdto
	{
		/** The codec setting overrides. */
		public String overrides;
	}
	
	/**
	 * Change the codec settings.
	 * @param newCodecSettings The new codec settings.
	 */
	@POST
	@PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
	@Path("/codecSettingsOverrides")
	public void tweakCodecSettings(CodecSettingsAdto newCodecSettings)
	{
		if (newCodecSettings != null)
		{
			PlayQualityCodecMapping.addOverrides(newCodecSettings.overrides);
		}
	}
	
	/**
	 * The logfile resource.
	 * @return The logfile resource.
	 */
	@Path("/logfile")
	public SupportLogFileResource getLogFile()
	{
		return new SupportLogFileResource(getResourceContext(), null, false);
	}
	
	/** Add GPS entries for testing. */
	@POST
	@Path("gpsCreate")
	@PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
	public void createGps(GpsDevGeneratorAdto adto)
	{
		Logic logic = getLogic();
		PssUserOrGroup operator = logic.userAndGroupLogic().findPssUser(adto.operator);
		// The null check comes after this call, so if the id cannot be matched, sanitizeDevices
		// decides whether to return null or throw.
		Device device = sanitizeDevices(Collections.singletonList(adto.deviceId), true).get(0);
		adto.method = StringUtil.defaultIfEmpty(adto.method, "random").toUpperCase();
		boolean fixed = adto.method.equalsIgnoreCase("FIXED");
		if (device == null)
		{
			throw new WebApplicationException(Response.serverError().entity("Device not found").build());
		}
		// Each tick moves about 0.00001 degrees per second of interval. An interval of 10 gives
		// steps of 0.0001 degrees.
		double stepPerTick = 0.00001 * adto.interval;
		double lat = adto.latitude;
		double lon = adto.longitude;
		List<GeoFixEntry> gpsPositions = new ArrayList<>();
		
		long startTime = adto.startTime.getTime();
		long endTime = adto.endTime.getTime();

		// The FIXED method keeps heading 0, so only longitude grows. Any other method starts at a
		// random heading and may turn.
		int angle = fixed ? 0 : (int)(Math.random() * 360.0);
		double chanceOfChange = 0.0;
		// An end time at or before the start time produces no fixes.
		for (long time = startTime; time < endTime; time += adto.interval * 1000L)
		{
			// Have a % chance of changing the angle
			boolean changeDirection = !fixed && Math.random() < chanceOfChange;
	
	        if (changeDirection)
	        {
	        	// The turn is between -30 and +29 degrees. Java's % can give a negative angle,
	        	// which sin and cos still handle.
	        	angle = (angle + (int)(Math.random() * 60.0) - 30) % 360;
	        	chanceOfChange = 0.0;
	        }
	        else
	        {
	        	// The longer you go in the same direction, the higher the chance of
	        	// turning.
	        	chanceOfChange = Math.min(0.99, Math.max(0.1, chanceOfChange * 1.1));
	        }
	        
	        // Increment the position.
	        // Do not wrap the coordinates.
	        double dLat = stepPerTick * Math.sin(Math.toRadians(angle));
	        double dLon = stepPerTick * Math.cos(Math.toRadians(angle));
	        lat += dLat;
	        lon += dLon;
	        
	        gpsPositions.add(new GeoFixEntry(
	        	GeoFixEntry.GeoLocationSource.USER,
	        	device,
	        	operator,
	        	new Date(time),
	        	new GeoFix(lat, lon)));
		}
		
        try (PssHibernateThreadContext ctxt = logic.getContext())
        {
        	// mergeEntries is given the whole time window, so fixes already stored in that window
        	// may be affected, not only new ones added.
        	ctxt.db.geoFixEntries.mergeEntries(device, adto.startTime, adto.endTime, gpsPositions);
    		ctxt.commit();
        }
	}
	
	/**
	 * Creates a SQL Server migration script for the database.
	 * @return The SQL script.
	 */
	@GET
	@Path("sqlMigrationScript")
	@Produces(MediaType.TEXT_PLAIN)
	@PssPermissionRequired(PssPermission.SETTINGS_MANAGE_ADVANCED)
	public String createMigrationScript()
	{
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
		{
			PssDatabase db = ctxt.db;

			StringBuilderWriter sw = new StringBuilderWriter();
			try
			{
				db.hibernateContext.createMigrationScript(sw, DatabaseType.SQLSERVER);
			}
			catch (Exception e)
			{
				LOG.error(e, "Failed to create migration script");
				throw new WebApplicationException(Response.serverError().entity(e.getMessage()).build());
			}
			
			return sw.toString();
		}
	}
	
	/**
	 * Creates a PostgreSQL migration script for the database.
	 * @return The SQL script.
	 */
	@GET
	@Path("postgresMigrationScript")
	@Produces(MediaType.TEXT_PLAIN)
	@PssPermissionRequired(PssPermission.SETTINGS_MANAGE_ADVANCED)
	public String createPostgresMigrationScript()
	{
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
		{
			PssDatabase db = ctxt.db;

			StringBuilderWriter sw = new StringBuilderWriter();
			try
			{
				db.hibernateContext.createMigrationScript(sw, DatabaseType.POSTGRES);
			}
			catch (Exception e)
			{
				LOG.error(e, "Failed to create Postgres migration script");
				throw new WebApplicationException(Response.serverError().entity(e.getMessage()).build());
			}
			
			return sw.toString();
		}
	}

	/**
	 * Returns a list of {@code [xr] <path>} indicating which files are currently locked, and how.
	 * @return A list of locks.
	 */
	@GET
	@Path("file-locks")
	@PssPermissionRequired(PssPermission.SETTINGS_MANAGE_ADVANCED)
	public List<String> getFileLocks()
	{
		ArrayList<String> locks = new ArrayList<>();
		// Each lock is listed as "x <path>" when the flag is true and "r <path>" otherwise.
		getLogic().fileStorageLogic().debugEnumLocks((l, e) -> locks.add((e ? "x " : "r ") + l));
		return locks;
	}
	
	/** A basestation and the site it is paired to, if any. */
	public static class BasestationAdto
	{
		/** The id. */
		public Long id;
		
		/** The name. */
		public String name;
		
		/** The random id as hex. */
		public String randomId;
		
		/** The UUID. */
		public String uuid;
		
		/** The site name, if paired. */
		public String site;
		
		/** Instantiates a new basestation adto. */
		BasestationAdto()
		{
			// default
		}
		
		/**
		 * Instantiates a new basestation adto.
		 *
		 * @param b the basestation
		 * @param a the paired site, or null
		 */
		BasestationAdto(Basestation b, VdsSiteAccount a)
		{
			id = b.getId();
			name = b.getDisplayName();
			randomId = b.getRandomIdAsHex();
			uuid = b.getUuid();
			// A deleted site is reported the same as having no site.
			site = ((a == null) || a.isDeleted()) ? null : a.getName();
		}
	}
	
	/**
	 * Get the basestations in the PDB.
	 *
	 * @return the basestations
	 */
	@GET
	@Path("basestations")
	@PssPermissionRequired(PssPermission.SETTINGS_MANAGE_ADVANCED)
	public List<BasestationAdto> getBasestations()
	{
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
		{
			return ctxt.db.basestation.findAll().stream()
				.map(b -> {
					VdsSiteAccount a = ctxt.db.vdsSiteAccounts.findForBasestation(b);
					return new BasestationAdto(b, a);
				})
				.collect(Collectors.toList());
		}
	}
	
	/**
	 * Rename a non-local basestation.
	 *
	 * @param adto the basestation data
	 */
	@POST
	@Path("set-basestation-name")
	@PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
	public void setBasestationName(BasestationAdto adto)
	{
		if (adto == null)
		{
			throw noData();
		}
		if (adto.id == null)
		{
			throw badRequest("No id");
		}
		if (StringUtil.isEmpty(adto.name))
		{
			throw badRequest("No name");
		}
		
		try (PssHibernateThreadContext ctxt = getLogic().getContext())
		{
			Basestation b = new Basestation();
			b.setId(adto.id);
			// The basestation is looked up by a stub that carries only the id.
			b = ctxt.db.basestation.get(b);
			if (b == null)
			{
				throw badRequest("Unknown basestation id");
			}
			if (b.isLocal())
			{
				throw badRequest("Can't rename local basestation");
			}
			VdsSiteAccount a = ctxt.db.vdsSiteAccounts.findForBasestation(b);
			// A basestation that belongs to a deleted site can still be renamed.
			if ((a != null) && !a.isDeleted())
			{
				throw badRequest("Can't rename basestation for existing site '" + a.getName() + "'");
			}
			
			b.setDisplayName(adto.name);
			ctxt.commit();
		}
	}
	
	/** Parameters for firmware cycling thread. */
	public static class CycleFirmwareAdto
	{
		/** The expected duration. */
		Integer minutes;
		
	}
	
	/**
	 * Start a new thread to cycle the firmware image versions for all device types.
	 * 
	 * @param adto the duration
	 */
	@POST
	@Path("cycleDefaultFirmwareImages")
	@PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
	public void cycleDefaultFirmwareImages(CycleFirmwareAdto adto)
	{
		// A missing duration is passed on as 0.
		deviceLogic().images().cycleDefaultFirmwareImages(MoreObjects.firstNonNull(adto.minutes, 0));
	}
	
	/**
	 * Get the codec worker status.
	 *
	 * @return The codec worker stat
	 */
	@GET
	@Path("codecWorkers/status")
	@PssPermissionRequired(PssPermission.SETTINGS_MANAGE_ADVANCED)
	public List<String> getCodecWorkers()
	{
		return getLogic().getCodecManager().getStatusString();
	}
	
	/** The request for the free all command. */
	public static class FreeCodecRequestAdto
	{
		public boolean encoder;
		public boolean decoder;
		public boolean filter;
	}
	
	/**
	 * Ask for the idle codec contexts of the requested kinds to be freed.
	 *
	 * @param req Which kinds of context to free
	 */
	@POST
	@Path("codecWorkers/freeAllIdleContexts")
	@PssPermissionRequired(PssPermission.SETTINGS_MANAGE_ADVANCED)
	public void freeIdleCodecWorkerContexts(FreeCodecRequestAdto req)
	{
		LOG.info("Free contexts: e:%s d:%s f:%s", req.encoder, req.decoder, req.filter);
		// Each context is checked as a decoder first, then as an encoder, and anything else counts
		// as a filter. A context that is both follows the decoder flag.
		getLogic().getCodecManager().freeIdleContexts(c -> c.isDecoder() ? req.decoder : (c.isEncoder() ? req.encoder : req.filter));
	}
	
	/** The rfid to scan. */
	public static class FakeTouchAssignAdto
	{
		public String rfid;
	}
	
	/**
	 * Fake a touch assign.
	 *
	 * @param data the rfid to scan
	 */
	@POST
	@PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
	@Path("/fakeTouchAssign")
	public void fakeTouchAssign(FakeTouchAssignAdto data)
	{
		if (data == null)
		{
			throw noData();
		}
		if (data.rfid == null)
		{
			throw badRequest("no rfid");
		}
		
		try
		{
			Instant now = DateUtil.getInstant();
			getLogic().deviceLogic().touchAssign(data.rfid, new TouchAssignInitiator<DeviceController>() {

				@Override
				public String getName()
				{
					return "dev page";
				}

				@Override
				public Instant getStartTime()
				{
					return now;
				}

				@Override
				public boolean isDeviceInScope(DeviceController device)
				{
					// Every device counts as in scope for this initiator.
					return true;
				}

				@Override
				public long getCollectBadgeTimeoutMs()
				{
					// The badge collection timeout is fixed at 15 seconds.
					return 15000;
				}

				@Override
				public boolean isLocal()
				{
					return false;
				}

				@Override
				public void notifyAssignSuccessful()
				{
					LOG.info("fake touch assign successful");
				}

				@Override
				public void notifyFailed()
				{
					LOG.info("fake touch assign failed");
				}

				@Override
				public void notifyBadgeRemoved(DeviceController device)
				{
					LOG.info("fake touch assign badge removed");
				}

				@Override
				public void notifyBadgeReturned(DeviceController device)
				{
					LOG.info("fake touch assign badge returned");
				}

				@Override
				public void notifySuccess()
				{
					LOG.info("fake touch assign success");
				}
				
			}, getClientName());
		}
		catch (ScanEventException e)
		{
			throw badRequest("scan exception: " + e.getMessage());
		}
	}
	
	public static class QuickGridSetupAdo
	{
		/** The number of workers to create. */
		public int workerCount;
		
		/** Whether to overwrite the existing config. */
		public boolean overwriteConfig;
	}
	
	/**
	 * Set up the quick grid config.
	 *
	 * @param data the grid setup
	 */
	@POST
	@PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
	@Path("/setupQuickGrid")
	public void fakeTouchAssign(QuickGridSetupAdo data)
	{
		// A worker count of 0 passes this check.
		if ((data == null) || (data.workerCount < 0))
		{
			throw badRequest("bad data");
		}

		if (!PssOptionalFeature.hasGrid())
		{
			throw badRequest("grid not licensed");
		}
		
		try
		{
			QuickGridLogic.setupConfig(getLogic(), data.workerCount, data.overwriteConfig);
		}
		catch (IOException e)
		{
			LOG.error(e, "Error setting up grid");
			throw badRequest("Error setting up grid: " + e.getMessage());
		}
	}
	
	public static class QuickGridWorkerAdo
	{
		/** The worker slot, starting from 1. */
		public int worker;
		
		/** Whether to enable or disable the worker. */
		public boolean enable;
	}
	
	/**
	 * Update the state on a quick grider worker.
	 *
	 * @param data the request data
	 */
	@POST
	@PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
	@Path("/updateQuickGridWorker")
	public void updateQuickGridWorkerState(QuickGridWorkerAdo data)
	{
		if ((data == null) || (data.worker <= 0))
		{
			throw badRequest("bad data");
		}

		if (getLogic().gridLogic().quickGrid() == null)
		{
			throw badRequest("quick grid not running");
		}
		
		// Convert to 0-based
		getLogic().gridLogic().quickGrid().setState(data.worker - 1, data.enable);
	}
	
	/** Settings used to create dummy reports. */
	public static class CreateFakeReportAdto
	{
		/** The type of report to create. */
		public ReportType reportType;
		
		/** The number of reports to create. */
		public int count;
	}
	
	/**
	 * Create dummy reports.
	 *
	 * @param data the settings
	 */
	@POST
	@PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
	@Path("/create-fake-reports")
	public void createFakeReports(CreateFakeReportAdto data)
	{
		if (data == null)
		{
			throw noData();
		}
		LocalDate today = LocalDate.now();
		LocalDate yesterday = today.minusDays(1);
		
		for (int i = 0; i < data.count; i++)
		{
			ReportJob job = new ReportJob("dev-created-report", data.reportType, yesterday, today, null, null, null);
			// Each job covers yesterday to today in the server's default time zone.
			getLogic().reportLogic().addReportJob(job, null, AuditSession.SYSTEM);
		}
	}
	
	/**
	 * Test call to throw an exception.
	 */
	@GET
	@PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
	@Path("/throw-exception")
	public void createFakeReports()
	{
		throw new NullPointerException();
	}

	public static class CreateFakeBlePairingAdto
	{
		String username;
		
		UserPairingType type;

		String peripheralConfigJson;
	}
	
	/**
	 * Create dummy Bluetooth / BLE pairing.
	 *
	 * @param data the settings
	 */
	@POST
	@PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
	@Path("/create-fake-ble-pairing")
	public void createBlePairing(CreateFakeBlePairingAdto data)
	{
		PssUserOrGroup user;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
		{
			// The user lookup uses its own read-only context, which is closed before the pairing
			// is saved.
			user = ctxt.db.pssUsersAndGroups.findByName(data.username, true);
		}
		if (user == null)
		{
			throw new PssWebApplicationException("errorUnknownUser");
		}
		BluetoothPairingDbLogic btLogic = getLogic().deviceLogic().btPairingDbLogic();
		
		// A null type throws NullPointerException here, before the default branch can run.
		switch (data.type)
		{
			case BLE:
				btLogic.saveBlePairingDatabase(false, user, JsonParser.parseString(data.peripheralConfigJson).getAsJsonObject());
				break;
			case BLUETOOTH:
				btLogic.saveBluetoothPairingDatabase(user, JsonParser.parseString(data.peripheralConfigJson).getAsJsonObject());
				break;
			default:
				throw badRequest("Invalid pairing type");
		}
	}

	/**
	 * Clear the last assigned user for all devices.
	 *
	 * @param data the dev data
	 */
	@POST
	@PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
	@Path("/clear-all-user-affinity")
	public void clearAllUserAffinity(ConfirmAdto data)
	{
		if ((data == null) || (!data.isConfirmed()))
		{
			throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("Must confirm with 'yes'").build());
		}

		LOG.info("Clearing all user affinity");
		
		getLogic().deviceLogic().clearAllAffinity();
	}
	
	/**
	 * Create an encrypted recovery ZIP file for a source device.
	 * @param data the URL-encoded Data.
	 */
	@POST
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
	@Path("/create-encrypted-recovery-zip")
	public Response createEncryptedRecoveryZip(@FormParam("data") String data)
	{
		if (data == null)
		{
			LOG.error("Missing recovery creation data");
			throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("Missing data").build());
		}
		CreateRecoveryAdto adto;
		
		try
		{
			adto = MetadataGsonBuilder.createSimpleGson().fromJson(data, CreateRecoveryAdto.class);
		}
		catch (Exception e)
		{
			LOG.error("Invalid recovery creation data");
			throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("Invalid data").build());
		}
		// A count of 0 or less is raised to 1, so at least one item is always generated.
		adto.count = Math.max(1, adto.count);
		
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
		{
			List<Device> devices = ctxt.db.devices.findByDisplayId(adto.sourceSerial);
			if (devices.isEmpty())
			{
				LOG.error("Source device does not exist for recovery creation");
				throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("Source device does not exist").build());
			}

			// If several devices share the display id, the first one found is used.
			adto.device = devices.get(0);
			
			UserPermissionProvider provider = getVisitOrImpersonateUserProvider(null);
			
			adto.filter = new VideoFileFilter.Builder(provider, getLogic().getServerBundle())
				.setDevices(Collections.singletonList(adto.device))
				.setIncludeNoLocation(true)
				.build();  // Create a filter filtering for videos linked to this device...
			// The visibility is widened so the count includes every user's vids, not only those
			// the caller can see.
			adto.filter.visibility = OwnedItemVisibility.FILTER_INCLUDE_ALL; // ...and include vids belonging to ALL users.
			int videoFilesCount = ctxt.db.videoFiles.findCount(adto.filter);  // Find count of all matching vids...
			if (videoFilesCount == 0)
			{
				LOG.error("No videos for source device for recovery creation");
				throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("No videos for source device").build());
			}

			if (!StringUtil.isEmpty(adto.accessControlKey))
			{
				List<Key> shareableKeys = getLogic().shareableKeyLogic().getShareableKeys(false);
				// The key is matched against key descriptions, ignoring case.
				if (shareableKeys.stream()
					.noneMatch(key -> StringUtil.areEqualIgnoringCase(adto.accessControlKey, key.getDescription())))
				{
					LOG.error("Access key not found for recovery creation");
					throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("Access key not found").build());
				}
			}
		}
		
		// The timestamp used for the generated files
		Date timestamp = DateUtil.getNow();
		Logic logic = getLogic();
		
		// The zip is written only when the response body is streamed. By then the read-only
		// context above is closed, so the generator uses its own database access through logic.
		StreamingOutput output = outputStream -> 
		{
			try (ZipOutputStream zos = new ZipOutputStream(outputStream))
			{
				RecoveryImportProcessor.generateRecoveryZip(logic, zos, adto, timestamp);
			}
		};
		
		return createFileDownloadResponse(output,
			"generated_recovery_files_" + new SimpleDateFormat("yyyyMMddHHmmss").format(timestamp) + ".zip",
			AuditTemplateType.ENCRYPTED_RECOVERY_DOWNLOADED);
	}
	
	public static class CreateFakeAuditLogsAdto
	{
		public int count;
	}
	
	/**
	 * Create a load of random audit entries.
	 * @param data The data.
	 */
	@POST
	@Path("/randomAuditLogs")
	@PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
	public void createRandomAuditLogs(CreateFakeAuditLogsAdto data)
	{
		if (data == null)
		{
			throw noData();
		}
		AuditEntry.EventType[] eventsAll = AuditEntry.EventType.values();
		
		for (int i = 0; i < data.count; i++)
		{
			// Get a random one of the system event types.
			long randomIdx = ThreadLocalRandom.current().nextLong(eventsAll.length);
			// Picks a uniformly random event type: nextLong(bound) gives an index in [0, length),
			// and skipping that many elements yields it, so the orElse fallback is reached only if
			// values() is empty, where the array access would itself throw.
			EventType randomEvent = Arrays.stream(eventsAll).skip(randomIdx).findFirst().orElse(eventsAll[0]);
			
			getLogic().log(AuditLog.event(getAuditSession(), randomEvent, "Randomly generated event"));
		}
	}
	
	/**
	 * Manually stop the boundary service.
	 */
	@POST
	@Path("/boundary-service-stop")
	@PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
	public void stopBoundaryService()
	{
		getLogic().gridLogic().coreLogic().dev_manualStop();
	}
	
	/**
	 * Manually start the boundary service.
	 */
	@POST
	@Path("/boundary-service-start")
	@PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
	public void startBoundaryService()
	{
		getLogic().gridLogic().coreLogic().dev_manualStart();
	}
	
	public static class VehicleConnectRequestAdto
	{
		public String name;
		public String serial;
		public boolean connect;
		public boolean disconnect;
	}
	
	public static class VehicleConnectResultAdto
	{
		public String did;
	}
	
	/**
	 * Reconcile a vehicle serial and name into a did.  Optionally do a connect and/or disconnect using
	 * the real code.
	 *
	 * @param data the request data
	 * @return the vehicle connect result
	 */
	@POST
	@PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
	@Path("/vehicle-connect")
	public VehicleConnectResultAdto vehicleConnect(VehicleConnectRequestAdto data)
	{
		if (data == null) throw noData();
		if (StringUtil.isEmpty(data.name)) throw badRequest("No name");
		if (StringUtil.isEmpty(data.serial)) throw badRequest("No serial");
		String did = getLogic().deviceLogic().reconcileVehicleToDid(data.serial, data.name);
		
		if (did == null) throw badRequest("Did not resolve to a vehicle");

		if (data.connect || data.disconnect)
		{
			DeviceController dc = getLogic().deviceLogic().findDeviceController(did);
			if (dc == null) throw badRequest("Resolved to did " + did + " but no DC found");
			
			if (data.connect)
			{
				AuditLocation location;
				try (PssHibernateThreadContext ctxt = getLogic().getContext())
				{
					// The location row must be committed before the controller refers to it, which
					// is why it gets its own short write context.
					location = ctxt.db.auditLocation.findOrCreate(AuditLocation.unknown(Basestation.LOCAL));
					ctxt.commit();
				}
				dc.setCurrentDeviceLocation(location, null, false);
				dc.getStatus().setSessionStatus(DeviceStatus.Session.Connecting, false);
				dc.persistDeviceChangesIfAny();
			}
			
			// Sending connect and disconnect together simulates a full round trip.
			if (data.connect && data.disconnect)
			{
				try
				{ 
					// The short pause keeps a connect and the disconnect that follows it from
					// landing at the same instant.
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{ 
					/* ignore */
				}
			}
			
			if (data.disconnect)
			{
				dc.setCurrentDeviceLocation(null, null, false);
				dc.getStatus().setDisconnectedStatus(Disconnected.InUse);
				// The disconnect reason is set first so that restoring the disconnected status
				// uses InUse.
				dc.getStatus().restoreDisconnectedStatus(true);
			}
		}
		
		VehicleConnectResultAdto result = new VehicleConnectResultAdto();
		result.did = did;
		return result;
	}
	
	/**
	 * Get the replicated CVM configuration from the current configuration.
	 * @return CVM replication configuration, or null if there is no current configuration.
	 */
	@GET
	@Path("cvm-replication-configuration")
	@PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
	public CvmReplicationConfiguration getCvmReplicationConfiguration()
	{
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
		{
			Configuration replicated = ctxt.db.configuration.getCurrentConfiguration();
			
			// Returns null, which means an empty response, when there is no current configuration.
			if (replicated == null) return null;
			
			return replicated.getCvmReplicationConfiguration();
		}
	}
	
	public static class DeviceRestartRequestAdto
	{
		public String did;
	}

	/**
	 * Request a restart of the device.
	 * @param data The DID data.
	 */
	@POST
	@PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
	@Path("/device-restart")
	public void deviceRestart(DeviceRestartRequestAdto data)
	{
		if (data == null) throw badRequest("No data");
		if (StringUtil.isEmpty(data.did)) throw badRequest("No DID");
		DeviceController dc = getLogic().deviceLogic().findDeviceController(data.did);
		if (dc == null) throw badRequest("No DeviceController for did: " + data.did);
		
		dc.requestRestart(getAuditSession(), DeviceRestartReason.API);
		
	}
	
	public static class DeviceEscalateRequestAdto
	{
		public String did;
		
		/** If true set into escalation, otherwise come out of escalation. */
		public boolean escalate;
	}

	/**
	 * Put a device into live escalation state.
	 *
	 * @param data The DID data.
	 */
	@POST
	@PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
	@Path("/escalate-device")
	public void escalateDevice(DeviceEscalateRequestAdto data)
	{
		if (data == null) throw badRequest("No data");
		if (StringUtil.isEmpty(data.did)) throw badRequest("No DID");
		DeviceController dc = getLogic().deviceLogic().findDeviceController(data.did);
		if (dc == null) throw badRequest("No DeviceController for did: " + data.did);
		
		dc.devHackEscalationState(data.escalate);
	}
	
	/**
	 * Find the {@code OpenApiContext} for the given group and return it, creating it if it
	 * doesn't already exist.
	 *
	 * @param group the group
	 * @return the found open api context
	 */
	private OpenApiContext findOrCreateOpenApiContext(OpenApiGroup group)
	{
		OpenApiContext context = OpenApiContextLocator.getInstance().getOpenApiContext(group.name());
		// Contexts are cached by group name in the locator, so the configuration and Info are
		// built only on the first request for each group.
		if (context == null)
		{
			SwaggerConfiguration config = new SwaggerConfiguration();
			config.setUserDefinedOptions(PssScanner.createUserDefinedOptions(group));
			config.setScannerClass(PssScanner.class.getName());
			config.setPrettyPrint(true);
			config.setOpenAPI(new OpenAPI());
			
			try
			{
				context = new JaxrsOpenApiContextBuilder<>()
						.openApiConfiguration(config)
						.ctxId(group.name())
						.buildContext(true);
			}
			catch (OpenApiConfigurationException e)
			{
				throw new RuntimeException(e);
			}
			
			Info info = new Info()
					.title(group.getDescription())
					.version(Version.getVdsReportedVersion());
			// The title and version are set on the configuration's OpenAPI model after the build,
			// so they appear in what context.read() returns.
			config.getOpenAPI().setInfo(info);
		}
		return context;
	}
	
	// Post model
	private static class CreateOpenApiDownloadAdto
	{
		OpenApiGroup group;
	}
	
	/**
	 * Download OpenAPI YAML for a specific {@code OpenApiGroup}.
	 *
	 * @param data Recieved formdata
	 * @return YAML Streaming Output
	 */
	@POST
	@PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces("application/yaml")
	@Path("/download-openapi")
	public Response downloadOpenApi(@FormParam("data") String data)
	{
		// A missing form field or an unknown group leaves the model or group null, and the
		// group.name() calls below then throw.
		CreateOpenApiDownloadAdto model = MetadataGsonBuilder.createSimpleGson().fromJson(data, CreateOpenApiDownloadAdto.class);
		
		OpenApiGroup group = model.group;
		OpenApiContext context = findOrCreateOpenApiContext(group);
		
		StreamingOutput output = outputStream -> 
			Yaml.mapper().writeValue(outputStream, context.read());

		// Filename: vmex_{lowercase group name}_openapi.yaml
		String filename = String.format("vmex_%s_openapi.yaml", group.name().toLowerCase());
		
		return createFileDownloadResponse(output, filename, null);
	}

	/**
	 * Request for the fake vids + incidents.
	 */
	public static class FakeVidsIncidentsRequestAdto
	{
		/** The start date. */
		public String startDate;
		
		/** The end date. */
		public String endDate;
		
		/** The total vid count. */
		public int totalVids;

		/** The number of vids per incident, or 0. */
		public int vidsPerIncident;

		/** The media properties to set (comma separated name=value, enumeration or tag list fields). */
		public String mediaProperties;

		/** The incident properties to set (comma separated name=value, enumeration or tag list fields). */
		public String incidentProperties;

		/** Should we add bookmarks? */
		public boolean addBookmark;
	}

	/**
	 * Generate fake vids and incidents.
	 *
	 * @param data Request body
	 */
	@POST
	@PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
	@Path("/fake-vids-incidents")
	public void fakeVidsAndIncidents(FakeVidsIncidentsRequestAdto data)
	{
		//region Validation and args parse

		if (data == null) throw badRequest("No data");
		if (StringUtil.isEmpty(data.startDate)) throw badRequest("No start date");
		if (data.totalVids <= 0) throw badRequest("Requires a positive vids count");

		Instant start;
		try
		{
			// Accept a date-only value like 2025-01-01 as midnight UTC.
			if (data.startDate.length() == 10) data.startDate += "T00:00:00Z";
			start = Instant.parse(data.startDate);
		}
		catch (DateTimeParseException e)
		{
			throw badRequest("Bad start date");
		}

		Instant end;
		if (!StringUtil.isEmpty(data.endDate))
		{
			try
			{
				// See start date.
				if (data.endDate.length() == 10) data.endDate += "T00:00:00Z";
				end = Instant.parse(data.endDate);
			}
			catch (DateTimeParseException e)
			{
				throw badRequest("Bad end date");
			}

			if (end.isBefore(start)) throw badRequest("End date before start date");
		}
		else
		{
			// Default - now
			end = DateUtil.getInstant();
		}

		// toMinutes truncates, so a range shorter than one minute counts as zero and is rejected
		// below.
		long totalMinutes = Duration.between(start, end).toMinutes();
		if (totalMinutes <= 0) throw badRequest("End date must be after start date");
		// Each vid needs its own whole minute; otherwise vids would share start times and the
		// minute step would be zero.
		if (totalMinutes < data.totalVids) throw badRequest("Not enough time range for the number of vids");

		// Spread the vids across the time range in whole minutes
		long minuteStep = totalMinutes / data.totalVids;
		// The earlier check that totalMinutes is at least totalVids already makes the step at
		// least 1, so this is only a floor.
		if (minuteStep <= 0) minuteStep = 1;

		Map<CustomField, Variant> mediaCustomFields = null;
		if (!StringUtil.isEmpty(data.mediaProperties))
		{
			String[] props = data.mediaProperties.split(",");
			for (String prop : props)
			{
				String[] kv = prop.split("=");
				if (kv.length != 2 || StringUtil.isEmpty(kv[0])) throw badRequest("Bad media property: " + prop);

				// The field set is looked up again for each property.
				var fieldSet = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
				// A null map is created lazily on the first valid property, so a missing or empty
				// property string leaves the field map null and nothing is set.
				mediaCustomFields = getCustomFieldVariantMap(mediaCustomFields, kv, fieldSet);
			}
		}

		Map<CustomField, Variant> incidentCustomFields = null;
		if (!StringUtil.isEmpty(data.incidentProperties))
		{
			String[] props = data.incidentProperties.split(",");
			for (String prop : props)
			{
				String[] kv = prop.split("=");
				if (kv.length != 2 || StringUtil.isEmpty(kv[0])) throw badRequest("Bad incident property: " + prop);

				var fieldSet = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL);
				incidentCustomFields = getCustomFieldVariantMap(incidentCustomFields, kv, fieldSet);
			}
		}

		// A short id shared by all vid names and incident signatures from this request,
		// so data created by different requests can be told apart.
		String sessionId = UUID.randomUUID().toString().substring(0, 8);

		List<DeviceController> devices = getLogic().deviceLogic().getAllDevices();
		int deviceCount = devices.size();
		if (deviceCount == 0) throw badRequest("No devices in system");

		PssUserOrGroup owner = getVisit().getActualPssUser();

		//endregion

		// Create vids!
		// One-second recordings spread across all devices, starting at the start date
		int incIndex = 0;
		for (long i = 0; i < data.totalVids; i++)
		{
			// Vids are shared round-robin across devices. With 3 devices, vids 0, 1, 2, 3 go to
			// devices 0, 1, 2, 0.
			DeviceController deviceController = devices.get((int)(i % deviceCount));
			Device device = deviceController.getDevice();

			// Spread the start across minutes
			Instant vidTime = start.plus(Duration.ofMinutes(i * minuteStep));
			Date startTime = Date.from(vidTime);
			Date endTime = Date.from(vidTime.plus(Duration.ofSeconds(1)));

			// Need a unique timestamp in the filename!
			String name = String.format("VID-%s-%s-%s-%05d.mp4", sessionId, device.getDisplayId(), vidTime.toString().replace(":", "_"), i);

			var videoFile = new VideoFile(device, name, null, startTime, endTime, owner, false, null, 0, 0, null);
			videoFile.setOwner(owner);
			videoFile.setContentOkay(true);
			videoFile.setContentLocal(true);

			// Set an explicit duration & codec
			videoFile.setDuration(1);
			videoFile.setVideoCodec(2);

			videoFile.setRecordingIdentifier(UUID.randomUUID());

			if (data.addBookmark)
			{
				videoFile.setBookmarkConfig(VideoBookmarkConfig.BOOKMARKED_RECORDING);
			}

			if (mediaCustomFields != null) videoFile.setProperties(mediaCustomFields);

			try
			{
				// Save the vid first, then add it to an incident.
				getLogic().videoLogic().saveVideoFile(videoFile);
				// Space is reserved only after the save, so the vid already has its persisted
				// identity when the reservation is made.
				getLogic().reserveSpaceForDeviceFile(videoFile, 1, DateUtil.getNow());

				// Reload the saved vid to get its latest version.
				videoFile = getLogic().videoLogic().getVideoFile(videoFile.getId());

				// Create an incident for every vidsPerIncident-th vid
				if (data.vidsPerIncident > 0 && i % data.vidsPerIncident == 0)
				{
					// incIndex counts from 1 and is shared across the whole loop, so signatures
					// run sessionId00001, sessionId00002, and so on.
					String sig = String.format("%s%05d", sessionId, ++incIndex);
					try (PssHibernateThreadContext ctxt = getLogic().getContext())
					{
						Incident incident = new Incident(sig, owner, null);
						// Assumes an incident "title" custom field exists. get(0) throws if find
						// returns an empty list, and the catch below turns that into a 500.
						incident.getProperties().put(
							ctxt.db.customFields.find(CustomFieldFamily.INCIDENT_ALL, "title").get(0),
							Variant.text("Generated Incident " + sig));

						if (incidentCustomFields != null)
						{
							incident.getProperties().putAll(incidentCustomFields);
						}

						// Build the incident clip for this vid.
						var incidentVideoClip = new IncidentVideoClip(
							device,
							new Date(),
							new Date(),
							Arrays.asList(videoFile),
							0,
							0);

						incident.getClips().add(incidentVideoClip);

						getLogic().updateIncident(incident, null, AuditSession.SYSTEM, null, null, null);
						ctxt.commit();
					}
				}
			}
			catch (Exception e)
			{
				LOG.error(e, "Error creating fake vid");
				// The first failure stops the loop, but vids and incidents created before it stay
				// in place.
				throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity("Error creating fake vid: " + e.getMessage()).build());
			}
		}
	}

	/**
	 * Adds the given enumeration or tag list field value to a custom field map.
	 * @param customFieldsMap A custom fields to variant mapping.
	 * @param kv The field name & value
	 * @param fieldSet The family field set.
	 * @return A custom fields to variant mapping.
	 */
	private Map<CustomField, Variant> getCustomFieldVariantMap(Map<CustomField, Variant> customFieldsMap, String[] kv, CustomFieldSet fieldSet)
	{
		CustomField field = fieldSet.findField(kv[0], false);
		// Only enumeration and tag-list fields are accepted; any other type is rejected here.
		if (!field.isEnumeration() && !field.isTagList())
		{
			throw badRequest("Can only set enumeration or tag list fields: " + kv[0]);
		}
		// Sanity check input, enumerations and tag lists are stored by label
		if (field.isEnumeration() || field.isTagList())
		{
			// getValueLabel returns null when the value is not a known choice, which turns into a
			// 400. The label is what gets stored.
			String value = field.getConfig().getValueLabel(kv[1], null);
			if (value == null) throw badRequest("Bad enumeration value for field " + kv[0] + ": " + kv[1]);

			if (customFieldsMap == null) customFieldsMap = new HashMap<>();
			// A repeated field name overwrites the earlier value, so the last one in the list
			// wins.
			customFieldsMap.put(field, Variant.text(value));
		}
		return customFieldsMap;
	}
}
